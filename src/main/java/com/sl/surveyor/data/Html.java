/*
 * Holds a page as separate head and body strings that can be appended to. getText joins them into
 * one document and setText splits a document again. The page can point at the Data it presents,
 * and it counts as holding data only when its body is non-empty. Rendering in a view uses the body
 * alone, and copies share the recorded data.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML document in two parts: the head section (scripts, styles) and the body section. A finished
 * view yields one of these.
 */
public class Html extends Data
{
	private static final long serialVersionUID = 1L;

	/**
	 * Matches across lines and ignores case; the head match is lazy, so it ends at the first
	 * </head>.
	 */
	private static final Pattern HEAD = Pattern.compile("(?is)<head[^>]*>(.*?)</head>");
	/**
	 * The body match is greedy, so it reaches the last </body> and keeps any nested closing tag
	 * inside the body.
	 */
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

	private String headSection;
	private String bodySection;
	private Data data;

	/** A named document with no head and no body yet. */
	public Html(String name)
	{
		super(name);
	}

	public Html(String name, AnObject object, Interval interval, String headSection, String bodySection)
	{
		super(name);
		setObject(object);
		setInterval(interval);
		this.headSection = headSection;
		this.bodySection = bodySection;
	}

	/** A copy of the other document with its attributes. */
	public Html(Html other)
	{
		super(other.getName());
		setAttributes(other);
		headSection = other.headSection;
		bodySection = other.bodySection;
		// The presented data is shared, not copied.
		data = other.data;
	}

	public String getHeadSection()
	{
		return headSection;
	}

	public void setHeadSection(String headSection)
	{
		this.headSection = headSection;
	}

	/** Append to the head section. */
	public void addHeadSection(String head)
	{
		if (head == null)
		{
			return;
		}
		// Starts the section when none exists yet.
		headSection = headSection == null ? head : headSection + head;
	}

	public String getBodySection()
	{
		return bodySection;
	}

	public void setBodySection(String bodySection)
	{
		this.bodySection = bodySection;
	}

	/** Append to the body section. */
	public void addText(String text)
	{
		bodySection = bodySection == null ? text : bodySection + text;
	}

	/** The whole document, head and body. */
	public String getText()
	{
		return "<html><head>" + (headSection == null ? "" : headSection) + "</head><body>"
				+ (bodySection == null ? "" : bodySection) + "</body></html>";
	}

	/**
	 * Replace the whole document. The head and body sections are taken from its head and body
	 * elements; text without a body element becomes the body.
	 */
	public void setText(String text)
	{
		Matcher head = HEAD.matcher(text);
		// Without a head element the head becomes empty, replacing any earlier head.
		headSection = head.find() ? head.group(1) : "";
		Matcher body = BODY.matcher(text);
		// "<p>x</p>" has no body element, so the whole text "<p>x</p>" becomes the body.
		bodySection = body.find() ? body.group(1) : text;
	}

	/** Record the data that this document presents. */
	public void setData(Data data)
	{
		this.data = data;
	}

	/** The data this document presents; the document itself if none was recorded. */
	public Data getData()
	{
		return data != null ? data : this;
	}

	@Override
	public int size()
	{
		// Gives one for a non-empty body and 0 otherwise; a head alone does not count as data.
		return bodySection == null || bodySection.isEmpty() ? 0 : 1;
	}

	@Override
	public Html copy()
	{
		return new Html(this);
	}

	@Override
	public String toString(ViewLogger vl)
	{
		// Only the body is returned, without the head section.
		return bodySection == null ? "" : bodySection;
	}
}
