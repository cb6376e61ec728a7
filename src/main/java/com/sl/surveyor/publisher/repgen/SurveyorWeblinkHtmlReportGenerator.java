/*
 * Publishes the report as HTML through HtmlReportGenerator and then e-mails about it. Without
 * attach, endReport sends only a links message through sendLinkEmail; with attach, it takes the
 * written output, inlines its stylesheets, turns its on-disk image references into inline parts
 * and puts a links block into the report. The static helpers directUrl, publicUrl and
 * sendLinkEmail are shared with the CSV, PDF and Word weblink generators, which pass their own
 * bytes, suffix and type.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Publishes a report as HTML files, then e-mails a link to it. With attach, the e-mail holds the
 * report itself, with the links above it.
 */
public class SurveyorWeblinkHtmlReportGenerator extends HtmlReportGenerator
{
	private final EmailServer smtp;
	private final boolean attach;

	public SurveyorWeblinkHtmlReportGenerator(ReportEventInstance rei, EmailServer smtp, boolean attach)
	{
		super(rei);
		this.smtp = smtp;
		this.attach = attach;
	}

	@Override
	protected void endReport() throws Exception
	{
		if (!attach)
		{
			sendLinkEmail(this, smtp, rei, null, null, null);
			return;
		}
		// Only the first location is linked, and the instance must have at least one, or the index
		// throws.
		String loc = rei.getLocations()[0];
		MimeMessage m = SurveyorEmailReportGenerator.newMessage(smtp, rei);
		String text = StringUtils.embedCSSIntoHtml(getOutputText());
		List<File> images = new ArrayList<File>();
		// Image names are resolved against the first report directory only.
		text = replaceWrittenImages(text, getReportDirs().get(0), images);
		// The links block is inserted after the images are replaced, so its own markup is never
		// scanned by the image pattern.
		text = insertHtmlBlock(text, buildReportLinksHtml(directUrl(this, loc), publicUrl(this, loc)));
		MimeMultipart mp = new MimeMultipart("related");
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text, "UTF-8", "html");
		mp.addBodyPart(body);
		StringUtils.attachFiles(images, "image", "image/png", mp);
		m.setContent(mp);
		sendAndLog(m);
		// Uses the same wording as the plain e-mail generator rather than the link wording, since
		// the report itself is in the body.
		rei.addMessage(EventMessage.Type.INFO, "The report has been e-mailed to " + rei.getEmailDestination() + ".");
	}

	/**
	 * Points the bare image names of the written report (such as src='image_0.png') at inline
	 * parts cid:image0, cid:image1, ... and collects the image files of dir in that order.
	 */
	static String replaceWrittenImages(String html, File dir, List<File> images)
	{
		// Each whole match is replaced by a complete src='...' attribute, so a match must span the
		// attribute and group 2 must be the bare file name.
		Matcher m = IMAGE_FILE_PATTERN.matcher(html);
		StringBuffer sb = new StringBuffer();
		// Remembers each name's replacement so an image referenced twice is attached once:
		// image_0.png, image_1.png, image_0.png give cid:image0, cid:image1, cid:image0 and two
		// files.
		Map<String, String> replaced = new HashMap<String, String>();
		while (m.find())
		{
			String name = m.group(2);
			String replacement = replaced.get(name);
			if (replacement == null)
			{
				File image = new File(dir, name);
				if (!image.isFile())
				{
					// A name with no file in dir keeps its original text, because the skipped
					// match is copied by the next appendReplacement or appendTail; it takes no
					// number and is not cached, so it is checked again at each occurrence.
					continue;
				}
				// The number is the list size before adding, so ids count from 0 in order of first
				// appearance and equal the file's index in images.
				replacement = "src='cid:image" + images.size() + "'";
				images.add(image);
				replaced.put(name, replacement);
			}
			m.appendReplacement(sb, replacement);
		}
		// Copies the text after the last match, including any skipped matches there.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The link that opens the report through this server's login, or the location itself when it
	 * is not in the web reports folder.
	 */
	static String directUrl(AbstractSurveyorReportGenerator g, String loc) throws UnknownHostException
	{
		return g.isWebReportDir(loc) ? buildLocalLoginReportUrl(App.getConfig().getHostName(), loc) : loc;
	}

	/**
	 * The link through the organization's publishing URL; "" when the location is not in the web
	 * reports folder.
	 */
	static String publicUrl(AbstractSurveyorReportGenerator g, String loc) throws UnknownHostException
	{
		if (!g.isWebReportDir(loc))
		{
			return "";
		}
		// Combines the configured publishing URL, the first value of getProtocolAndPort and the
		// host name, all read from the configuration on every call.
		return buildPublicReportUrl(App.getConfig().getPublisherPublishingUrl(),
				App.getConfig().getProtocolAndPort().getFirst(), App.getConfig().getHostName(), loc);
	}

	/**
	 * Sends the e-mail with the links to the report at the instance's first location, and the
	 * given file attached when it is not null.
	 */
	static void sendLinkEmail(AbstractSurveyorReportGenerator g, EmailServer smtp, ReportEventInstance rei,
			byte[] attachment, String suffix, String type) throws Exception
	{
		String loc = rei.getLocations()[0];
		MimeMessage m = SurveyorEmailReportGenerator.newMessage(smtp, rei);
		// Plain mixed multipart: this message has no inline images, only the HTML body and an
		// optional file.
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		// For a location outside the web reports folder, the body builder gets the location
		// itself, an empty public link and false.
		body.setText(g.buildWeblinkEmailBodyHtml(directUrl(g, loc), publicUrl(g, loc), g.isWebReportDir(loc)),
				"UTF-8", "html");
		mp.addBodyPart(body);
		if (attachment != null)
		{
			// The suffix and type are read only here, so callers without an attachment may pass
			// null for both, as endReport does.
			mp.addBodyPart(SurveyorEmailReportGenerator.attachmentPart(attachment, rei.getFileName() + suffix, type));
		}
		m.setContent(mp);
		g.sendAndLog(m);
		// Added only after sendAndLog returns without throwing.
		rei.addMessage(EventMessage.Type.INFO, "A link to the report has been e-mailed to " + rei.getEmailDestination() + ".");
	}
}
