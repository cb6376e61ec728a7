/*
 * Merges the Html items of an array into one Html document: item heads are joined, item bodies are
 * joined with an optional separator between them, and items that are not Html are skipped. The
 * separator flag is carried into copies, and the text view shows only the merged body.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

/** An array of HTML documents, shown one after the other. */
public class HtmlArray extends Array
{
	private static final long serialVersionUID = 1L;

	/** Put between the bodies unless the separator is turned off. */
	public static final String SEPARATOR = "<hr/>";

	private boolean htmlSeparator = true;

	public HtmlArray(String name)
	{
		super(name);
	}

	@Override
	public Class<? extends Data> getItemType()
	{
		return Html.class;
	}

	/** Whether a separator is put between the documents. */
	public void setHTMLSeparator(boolean separator)
	{
		htmlSeparator = separator;
	}

	/** One document: the heads of the items joined, and their bodies joined (with separators). */
	public Html toHtml()
	{
		Html ret = new Html(getName());
		ret.setAttributes(this);
		StringBuilder head = new StringBuilder();
		StringBuilder body = new StringBuilder();
		// first stays true until an Html item has been seen, so the separator only goes between
		// items and never before the first; e.g. three Html items give body1<hr/>body2<hr/>body3.
		boolean first = true;
		for (Data item : getItems())
		{
			if (!(item instanceof Html))
			{
				continue;
			}
			Html h = (Html) item;
			if (h.getHeadSection() != null)
			{
				head.append(h.getHeadSection());
			}
			if (!first && htmlSeparator)
			{
				body.append(SEPARATOR);
			}
			if (h.getBodySection() != null)
			{
				body.append(h.getBodySection());
			}
			first = false;
		}
		ret.setHeadSection(head.toString());
		ret.setBodySection(body.toString());
		return ret;
	}

	@Override
	public HtmlArray copy()
	{
		// super.copy() must return an HtmlArray for this cast; the flag is set here so the copy
		// separates bodies the same way.
		HtmlArray ret = (HtmlArray) super.copy();
		ret.htmlSeparator = htmlSeparator;
		return ret;
	}

	@Override
	public String toString(ViewLogger vl)
	{
		return toHtml().getBodySection();
	}
}
