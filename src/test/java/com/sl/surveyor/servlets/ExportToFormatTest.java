/*
 * Exports one fixed HTML report to CSV, Word, Excel and PDF input. CSV keeps only the data table's
 * cells. The other formats keep the markup but turn relative and root-relative links into absolute
 * URLs against BASE. Each export builds its own report, so the calls don't share state.
 */
package com.sl.surveyor.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Text;

class ExportToFormatTest
{
	private static final String BASE = "http://host:8080/surveyor/";

	/**
	 * The outer table only wraps the data table, and the header has a cell spanning two columns.
	 * The cells hold a comma and double quotes, the image src is relative, the stylesheet href is
	 * root-relative and the anchor href is a fragment.
	 */
	private static Html report()
	{
		Html html = new Html("report", null, null, "<link href=\"/surveyor/style/css/report.css\" rel=\"stylesheet\">",
				"<table><tr><td>"
						+ "<table><tr><th>Name</th><th colspan=\"2\">Value</th></tr>"
						+ "<tr><td>a, b</td><td>say \"hi\"</td><td>3</td></tr></table>"
						+ "</td></tr></table>"
						+ "<img src=\"servlet/DisplayChart?filename=public-1.png\"><a href=\"#top\">top</a>");
		html.setProperty("page-orientation", "landscape");
		return html;
	}

	@Test
	void csvHoldsTheDataTables()
	{
		Text csv = ExportToFormat.getCsvOutput(report());
		// The outer wrapper table yields no rows. The colspan-2 header gives "Value" plus an empty
		// column, and lines end with CRLF. "a, b" is quoted for its comma, and the quotes in say
		// "hi" are doubled inside quotes.
		assertEquals("Name,Value,\r\n\"a, b\",\"say \"\"hi\"\"\",3\r\n", csv.getText());
	}

	@Test
	void officeAndExcelDocumentsUseAbsoluteUrls() throws Exception
	{
		Text word = ExportToFormat.getOfficeOutput(report(), BASE);
		String doc = word.getText();
		assertTrue(doc.contains("xmlns:w=\"urn:schemas-microsoft-com:office:word\""), doc);
		// The relative src resolves against BASE, the root-relative href resolves against its host
		// and port, and the "#top" fragment is left as it is.
		assertTrue(doc.contains("src=\"http://host:8080/surveyor/servlet/DisplayChart?filename=public-1.png\""), doc);
		assertTrue(doc.contains("href=\"http://host:8080/surveyor/style/css/report.css\""), doc);
		assertTrue(doc.contains("href=\"#top\""), doc);
		// The page-orientation property set on the report carries over to the exported text.
		assertEquals("landscape", word.getProperty("page-orientation"));

		String excel = ExportToFormat.getExcelOutput(report(), BASE).getText();
		assertTrue(excel.contains("xmlns:x=\"urn:schemas-microsoft-com:office:excel\""), excel);
		assertTrue(excel.contains("<th>Name</th>"), excel);

		String pdf = IOUtils.toString(ExportToFormat.getPDFOutputReader(report(), BASE));
		assertTrue(pdf.contains("src=\"http://host:8080/surveyor/servlet/DisplayChart?filename=public-1.png\""), pdf);
	}
}
