/*
 * Checks where report generators write their output and how mail content is built. The cases are
 * CSV output to several locations, an HTML page at a named relative location, a PDF attached to a
 * mail, and written images turned into inline parts. Tests that call startReport set the
 * application home to a WEB-INF under the temporary directory and clear it again in finally, so no
 * later test sees it.
 */
package com.sl.surveyor.publisher.repgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportGeneratorOutputTest
{
	@TempDir
	File dir;

	/**
	 * Returns a report instance named sales at the given location with empty inputs; it starts
	 * with no messages, so any message counted later comes from the generator.
	 */
	private ReportEventInstance instance(String location)
	{
		ReportEventInstance rei = new ReportEventInstance(new ArrayList<EventMessage>());
		rei.setFileName("sales");
		rei.setLocation(location);
		rei.setInputs("");
		return rei;
	}

	/**
	 * The output goes to every location, each under the file name it ends with.
	 */
	@Test
	void fileOutputToEveryLocation() throws Exception
	{
		File a = new File(dir, "a/sales.csv");
		File b = new File(dir, "b/other.csv");
		// Two locations are joined by ';'. Because b ends with other.csv, that copy is written
		// under that name and not under sales.
		ReportEventInstance rei = instance(a.getPath() + ";" + b.getPath());
		CsvReportGenerator g = new CsvReportGenerator(rei);
		App.setAppHome(new File(dir, "WEB-INF"));
		try
		{
			g.startReport();
		}
		finally
		{
			App.setAppHome(null);
		}
		g.prepareOutput();
		PdfReportGenerator.saveToReportDirs(g, "x,y\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("x,y\n", new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
		assertEquals("x,y\n", new String(Files.readAllBytes(b.toPath()), StandardCharsets.UTF_8));
		// Two messages are expected after the output is written to the two locations.
		assertEquals(2, rei.getMessages().size());
		// lastSegment also splits on backslashes, so it gives the file name from a Windows path.
		assertEquals("sales.pdf", PdfReportGenerator.lastSegment("C:\\out\\sales.pdf"));
	}

	/**
	 * An HTML destination naming a file: the page is written at that location, under that name.
	 */
	@Test
	void htmlOutputToNamedFile() throws Exception
	{
		ReportEventInstance rei = instance("reports/x/daily.html");
		// buildOutputText is overridden to return a fixed page, so only the path that writes the
		// page is tested.
		HtmlReportGenerator g = new HtmlReportGenerator(rei)
		{
			@Override
			protected String buildOutputText(ReportSchedule rs, String inputs, Date baseDate)
			{
				return "<html><body>daily</body></html>";
			}
		};
		App.setAppHome(new File(dir, "WEB-INF"));
		try
		{
			g.startReport();
			g.prepareOutput();
			g.getHtml(null, "");
		}
		finally
		{
			App.setAppHome(null);
		}
		assertEquals("reports/x/daily.html", rei.getLocation());
		// The relative location resolves against the parent of the app home, here dir, and the
		// location itself stays unchanged.
		File page = new File(dir, rei.getLocation());
		assertEquals("<html><body>daily</body></html>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * A report e-mailed as a file: a plain-text note first (what the e-mail list looks at), then
	 * the attachment, which can be read more than once.
	 */
	@Test
	void attachmentMail() throws Exception
	{
		byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
		Multipart mp = SurveyorEmailReportGenerator.attachmentContent(instance(""), pdf, ".pdf", "application/pdf");
		assertEquals(2, mp.getCount());
		assertTrue(mp.getBodyPart(0).getContentType().startsWith("text/plain"), mp.getBodyPart(0).getContentType());
		BodyPart file = mp.getBodyPart(1);
		assertEquals("sales.pdf", file.getFileName());
		assertTrue(file.getDataHandler().getContentType().startsWith("application/pdf"));
		// Reading twice checks that the data handler gives a fresh stream each time.
		for (int i = 0; i < 2; i++)
		{
			try (InputStream in = file.getDataHandler().getInputStream())
			{
				assertEquals("%PDF-1.4", IOUtils.toString(in, StandardCharsets.US_ASCII));
			}
		}
	}

	/**
	 * The images a written HTML report refers to by bare name become inline parts.
	 */
	@Test
	void writtenImagesInline() throws Exception
	{
		Files.write(new File(dir, "image_0.png").toPath(), new byte[] { 1 });
		List<File> images = new ArrayList<File>();
		String html = SurveyorWeblinkHtmlReportGenerator.replaceWrittenImages(
				"<img src='image_0.png'/><img src=\"image_1.png\"/><img src='image_0.png'/>", dir, images);
		// Only image_0.png exists in dir, so both references to it become cid:image0 with their
		// quotes kept, and the file is listed once; image_1.png is left as written.
		assertEquals("<img src='cid:image0'/><img src=\"image_1.png\"/><img src='cid:image0'/>", html);
		assertEquals(1, images.size());
	}
}
