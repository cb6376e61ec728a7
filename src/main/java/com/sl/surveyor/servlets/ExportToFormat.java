/*
 * Every output starts from parse, which reads the HTML with jsoup, turns off pretty printing and
 * rewrites src and href as absolute URLs. PDF gets the rewritten document as a reader. Word and
 * Excel also get Office namespaces, a settings comment and a UTF-8 meta in the head. CSV instead
 * reads the tables of the body, and every Text result takes the name and attributes of the source
 * Html.
 */
package com.sl.surveyor.servlets;

import java.io.StringReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Text;

/**
 * Turns the HTML output of a view into the documents of the export formats. Links and images are
 * made absolute against the base URL of the Surveyor web application, so the documents still
 * find them when opened elsewhere.
 */
public final class ExportToFormat
{
	/**
	 * A conditional comment that Office applications read and browsers ignore; it opens the
	 * document in print view at 100% zoom.
	 */
	private static final String WORD_SETTINGS = "[if gte mso 9]><xml><w:WordDocument><w:View>Print</w:View>"
			+ "<w:Zoom>100</w:Zoom></w:WordDocument></xml><![endif]";

	private static final String EXCEL_SETTINGS = "[if gte mso 9]><xml><x:ExcelWorkbook><x:ExcelWorksheets>"
			+ "<x:ExcelWorksheet><x:Name>Sheet1</x:Name><x:WorksheetOptions><x:DisplayGridlines/></x:WorksheetOptions>"
			+ "</x:ExcelWorksheet></x:ExcelWorksheets></x:ExcelWorkbook></xml><![endif]";

	private ExportToFormat()
	{
	}

	/**
	 * The whole HTML document with absolute URLs, for the PDF engine.
	 */
	public static StringReader getPDFOutputReader(Html html, String baseUrl)
	{
		Document doc = parse(html.getText(), baseUrl);
		return new StringReader(doc.outerHtml());
	}

	/**
	 * A Word (HTML) document of the head and body sections. The result carries the properties of
	 * the HTML, such as the page orientation.
	 */
	public static Text getOfficeOutput(Html html, String baseUrl)
	{
		String head = html.getHeadSection() == null ? "" : html.getHeadSection();
		String body = html.getBodySection() == null ? "" : html.getBodySection();
		// Rebuilt from the sections so that a missing head or body becomes empty instead of null
		// text.
		Document doc = parse("<html><head>" + head + "</head><body>" + body + "</body></html>", baseUrl);
		Element root = doc.child(0);
		root.attr("xmlns:o", "urn:schemas-microsoft-com:office:office");
		root.attr("xmlns:w", "urn:schemas-microsoft-com:office:word");
		root.attr("xmlns", "http://www.w3.org/TR/REC-html40");
		doc.head().prependChild(new Comment(WORD_SETTINGS));
		// The meta is prepended after the settings comment, so it ends up first in the head.
		addCharset(doc);
		return toText(html, doc.outerHtml());
	}

	/**
	 * An Excel (HTML) workbook of the whole document; Excel shows its tables as a worksheet.
	 */
	public static Text getExcelOutput(Html html, String baseUrl)
	{
		Document doc = parse(html.getText(), baseUrl);
		// child(0) is the html root; a doctype in the text is a node, not an element, so it does
		// not shift the index.
		Element root = doc.child(0);
		root.attr("xmlns:o", "urn:schemas-microsoft-com:office:office");
		root.attr("xmlns:x", "urn:schemas-microsoft-com:office:excel");
		root.attr("xmlns", "http://www.w3.org/TR/REC-html40");
		doc.head().prependChild(new Comment(EXCEL_SETTINGS));
		addCharset(doc);
		return toText(html, doc.outerHtml());
	}

	/**
	 * The tables of the body as CSV, one line per row and an empty line between tables. Tables
	 * that only lay out other tables are skipped, and a cell spanning several columns is followed
	 * by empty cells.
	 */
	public static Text getCsvOutput(Html html)
	{
		String source = html.getBodySection() != null ? html.getBodySection() : html.getText();
		Document doc = Jsoup.parseBodyFragment(source == null ? "" : source);
		StringBuilder sb = new StringBuilder();
		for (Element table : doc.select("table"))
		{
			// getElementsByTag includes the table itself, so a count above 1 means the table holds
			// other tables; only innermost tables are written.
			if (table.getElementsByTag("table").size() > 1)
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append("\r\n");
			}
			for (Element row : table.select("tr"))
			{
				boolean first = true;
				for (Element cell : row.children())
				{
					// Only direct td and th children count, so other elements in a row add no
					// columns.
					if (!cell.tagName().equals("td") && !cell.tagName().equals("th"))
					{
						continue;
					}
					int span = 1;
					try
					{
						// Zero or negative colspans are raised to 1.
						span = Math.max(1, Integer.parseInt(cell.attr("colspan").trim()));
					}
					catch (NumberFormatException e)
					{
						// no or bad colspan: one column
					}
					// Example: a cell "Q1" with colspan 3 followed by "x" gives Q1,,,x, with the
					// text in the first slot and empty slots after it.
					for (int i = 0; i < span; i++)
					{
						if (!first)
						{
							sb.append(',');
						}
						first = false;
						if (i == 0)
						{
							sb.append(csvEscape(cell.text()));
						}
					}
				}
				sb.append("\r\n");
			}
		}
		return toText(html, sb.toString());
	}

	static String csvEscape(String value)
	{
		// Quotes only when needed, doubling inner quotes: a"b becomes "a""b".
		if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
		{
			return '"' + value.replace("\"", "\"\"") + '"';
		}
		return value;
	}

	/**
	 * Parses the HTML and makes every src and href absolute against the base URL; anchors and
	 * values that cannot be resolved stay as they are.
	 */
	private static Document parse(String text, String baseUrl)
	{
		Document doc = Jsoup.parse(text == null ? "" : text, baseUrl == null ? "" : baseUrl);
		// No pretty printing, so whitespace is written as parsed rather than re-indented.
		doc.outputSettings().prettyPrint(false);
		if (baseUrl != null)
		{
			for (String attr : new String[] { "src", "href" })
			{
				for (Element e : doc.select("[" + attr + "]"))
				{
					String value = e.attr(attr).trim();
					// Empty values and in-page anchors such as "#top" stay relative, so they keep
					// pointing into the exported document.
					if (value.isEmpty() || value.startsWith("#"))
					{
						continue;
					}
					String abs = e.absUrl(attr);
					// absUrl returns "" when a value cannot be resolved against the base, and the
					// original value then stays.
					if (!abs.isEmpty())
					{
						e.attr(attr, abs);
					}
				}
			}
		}
		return doc;
	}

	private static void addCharset(Document doc)
	{
		doc.head().prependElement("meta").attr("http-equiv", "Content-Type").attr("content", "text/html; charset=UTF-8");
	}

	private static Text toText(Html html, String content)
	{
		Text ret = new Text(html.getName());
		ret.setAttributes(html);
		ret.setText(content);
		return ret;
	}
}
