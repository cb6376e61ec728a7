// Stand-in for org.zefer.pd4ml.PD4ML (commercial HTML-to-PDF converter, not served): hands on to jsoup and openhtmltopdf.
package org.zefer.pd4ml;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Renders (tag-soup) HTML to PDF. Page size and insets are in points; the HTML width, when set, is
 * the width in CSS pixels the HTML is laid out in, scaled to fit between the insets.
 */
public class PD4ML
{
	/** CSS pixels to points, as openhtmltopdf lays out (96 px per inch). */
	private static final float PT_PER_PX = 0.75f;

	private Dimension pageSize = new Dimension(595, 842);
	private Insets pageInsets = new Insets(54, 54, 54, 54);
	private int htmlWidth;

	public PD4ML()
	{
	}

	public static String getVersion()
	{
		return "PD4ML stand-in on openhtmltopdf 1.0.10";
	}

	public void setPageSize(Dimension size)
	{
		pageSize = new Dimension(size);
	}

	public void setPageInsets(Insets insets)
	{
		pageInsets = (Insets) insets.clone();
	}

	public void setHtmlWidth(int width)
	{
		htmlWidth = width;
	}

	public void render(Reader html, OutputStream pdf) throws IOException
	{
		render(html, pdf, null);
	}

	/** Writes the PDF to the stream and closes it; relative resources resolve against base. */
	public void render(Reader html, OutputStream pdf, URL base) throws IOException
	{
		try (OutputStream out = pdf)
		{
			StringWriter text = new StringWriter();
			html.transferTo(text);
			String baseUri = base == null ? "" : base.toExternalForm();
			org.w3c.dom.Document doc = new W3CDom().fromJsoup(Jsoup.parse(text.toString(), baseUri));

			float contentWidth = pageSize.width - pageInsets.left - pageInsets.right;
			// Lay out on a page enlarged by 1/scale so the content area is htmlWidth px wide, then scale back.
			float scale = htmlWidth > 0 && contentWidth > 0 ? contentWidth / (htmlWidth * PT_PER_PX) : 1f;
			addPageStyle(doc, scale);

			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.withW3cDocument(doc, baseUri);
			try (PdfBoxRenderer renderer = builder.buildPdfRenderer())
			{
				renderer.layout();
				renderer.createPDFWithoutClosing();
				PDDocument pdfDoc = renderer.getPdfDocument();
				if (scale != 1f)
					scalePages(pdfDoc, scale);
				pdfDoc.save(out);
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException("Cannot render the HTML as PDF: " + e.getMessage(), e);
		}
	}

	/** Puts the page size and margins first in the head, so the document's own @page rules still win. */
	private void addPageStyle(org.w3c.dom.Document doc, float scale)
	{
		String css = "@page { size: " + pt(pageSize.width / scale) + " " + pt(pageSize.height / scale) + "; margin: "
				+ pt(pageInsets.top / scale) + " " + pt(pageInsets.right / scale) + " " + pt(pageInsets.bottom / scale) + " "
				+ pt(pageInsets.left / scale) + "; }";
		Element style = doc.createElement("style");
		style.setAttribute("type", "text/css");
		style.setTextContent(css);
		Node head = doc.getElementsByTagName("head").item(0);
		if (head == null)
		{
			head = doc.createElement("head");
			doc.getDocumentElement().insertBefore(head, doc.getDocumentElement().getFirstChild());
		}
		head.insertBefore(style, head.getFirstChild());
	}

	private static String pt(float v)
	{
		return v + "pt";
	}

	private void scalePages(PDDocument doc, float scale) throws IOException
	{
		for (PDPage page : doc.getPages())
		{
			try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.PREPEND, false))
			{
				cs.transform(Matrix.getScaleInstance(scale, scale));
			}
			PDRectangle box = page.getMediaBox();
			page.setMediaBox(new PDRectangle(box.getWidth() * scale, box.getHeight() * scale));
			page.setCropBox(null);
		}
	}
}
