/*
 * Displays one stored e-mail body in an iframe. Both constructors only record what to show.
 * onCreate builds an AMedia from it: HTML when a multipart was given, otherwise PDF when the
 * content type mentions pdf, otherwise text. cleanup drops that media from the iframe. For HTML,
 * buildHtml inlines the images of the later parts as base64 data URIs, so the frame needs no
 * separate requests for them.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.ui.SurveyorWindow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;

import org.zkoss.util.media.AMedia;
import org.zkoss.zul.Iframe;

/**
 * Shows the content of a stored e-mail: a plain-text or PDF part, or an HTML mail (its first part
 * with the images of the other parts shown in place). The content is read in {@link #onCreate()}.
 */
public class EmailContentWindow extends SurveyorWindow
{
	private static final long serialVersionUID = 1L;

	/**
	 * Group 1 is the Content-ID after "cid:", ending at a quote, whitespace, '>' or ')', so it
	 * works inside attributes and in CSS url(...).
	 */
	private static final Pattern CID_PATTERN = Pattern.compile("cid:([^\"'\\s>)]+)");

	private final BodyPart bodyPart;

	private final String contentType;

	private final Multipart multipart;

	private Iframe contentFrame;

	/** A plain-text ("text/plain") or PDF ("application/pdf") part. */
	public EmailContentWindow(BodyPart bp, String contentType)
	{
		super(title(bp), "normal", true);
		this.bodyPart = bp;
		this.contentType = contentType;
		this.multipart = null;
	}

	/** An HTML mail: the HTML is the first part, its images the other parts. */
	public EmailContentWindow(Multipart mp)
	{
		super("Email Content", "normal", true);
		this.bodyPart = null;
		this.contentType = "text/html";
		this.multipart = mp;
	}

	private static String title(BodyPart bp)
	{
		try
		{
			// A failing getFileName and a missing file name both give the default title.
			return bp.getFileName() != null ? bp.getFileName() : "Email Content";
		}
		catch (MessagingException e)
		{
			return "Email Content";
		}
	}

	@Override
	public void onCreate() throws Exception
	{
		super.onCreate();
		setWidth("800px");
		setHeight("600px");
		setSizable(true);
		setMaximizable(true);
		setPosition("center");

		AMedia media;
		if (multipart != null)
		{
			media = new AMedia("email.html", "html", "text/html;charset=UTF-8", buildHtml());
		}
		else if (contentType.contains("pdf"))
		{
			media = new AMedia(getTitle(), "pdf", "application/pdf", readBytes(bodyPart));
		}
		else
		{
			// The bytes are decoded with the part's declared charset (UTF-8 when none is declared)
			// and then served as UTF-8. An unknown charset name makes onCreate throw.
			String text = new String(readBytes(bodyPart), charsetOf(bodyPart));
			media = new AMedia("email.txt", "txt", "text/plain;charset=UTF-8", text);
		}
		contentFrame = new Iframe();
		contentFrame.setWidth("100%");
		contentFrame.setHeight("100%");
		contentFrame.setContent(media);
		contentFrame.setParent(this);
	}

	/** The HTML of the first part, with each "cid:" image reference replaced by its data. */
	private String buildHtml() throws MessagingException, IOException
	{
		BodyPart htmlPart = multipart.getBodyPart(0);
		Object content = htmlPart.getContent();
		// Content already parsed to a String is used as is; anything else is read raw and decoded
		// with the part's charset.
		String html = content instanceof String ? (String) content : new String(readBytes(htmlPart), charsetOf(htmlPart));

		Map<String, String> dataUris = new HashMap<String, String>();
		for (int i = 1; i < multipart.getCount(); i++)
		{
			BodyPart part = multipart.getBodyPart(i);
			String[] ids = part.getHeader("Content-ID");
			if (ids == null || ids.length == 0)
			{
				continue;
			}
			// Angle brackets around the header value are stripped, so a Content-ID of "<img1@x>"
			// matches "cid:img1@x" in the HTML.
			String cid = ids[0].trim().replaceAll("^<|>$", "");
			// Only the media type is kept; "image/png; name=a.png" gives "image/png".
			String type = part.getContentType() == null ? "application/octet-stream" : part.getContentType().split(";")[0].trim();
			dataUris.put(cid, "data:" + type + ";base64," + Base64.getEncoder().encodeToString(readBytes(part)));
		}
		Matcher m = CID_PATTERN.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String uri = dataUris.get(m.group(1));
			// Ids with no matching part keep their original "cid:..." text. quoteReplacement stops
			// a '$' or '\' in the text from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(uri != null ? uri : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static byte[] readBytes(BodyPart part) throws MessagingException, IOException
	{
		try (InputStream in = part.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static String charsetOf(BodyPart part) throws MessagingException
	{
		String type = part.getContentType();
		if (type != null)
		{
			// Matches charset=utf-8 or charset="utf-8" in any letter case and returns the value
			// without quotes.
			Matcher m = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
			if (m.find())
			{
				return m.group(1);
			}
		}
		return StandardCharsets.UTF_8.name();
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		if (contentFrame != null)
		{
			contentFrame.setContent(null);
		}
	}
}
