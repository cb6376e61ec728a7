// Stand-in for com.aspose.words.Document (Aspose.Words, commercial, not served): HTML read with jsoup into an Apache POI XWPF document.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.jsoup.Jsoup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/** A word-processing document made from HTML, in one A4 section; saved as .docx. */
public class Document
{
	/** A4 in twips */
	static final int PAGE_WIDTH = 11906;
	static final int PAGE_HEIGHT = 16838;
	static final int MARGIN = 1440;

	private final XWPFDocument doc = new XWPFDocument();
	private XWPFFooter footer;

	/** Reads HTML (UTF-8) with the options' base URI and resource callback. */
	public Document(InputStream html, LoadOptions options) throws Exception
	{
		// This always decodes HTML as UTF-8. Aspose instead detects the format or takes the load
		// format and encoding from LoadOptions, which this stub does not read.
		byte[] bytes = html.readAllBytes();
		String base = options.getBaseUri();
		load(bytes, "UTF-8", base == null ? "" : base, options.getResourceLoadingCallback());
	}

	/** Reads an HTML file (its charset from a BOM or meta tag, else UTF-8); relative resources resolve against the file. */
	public Document(String fileName) throws Exception
	{
		// Only HTML is read here. Aspose's file constructor also opens DOC, DOCX and other
		// formats, which this stub refuses as binary with FileCorruptedException.
		File f = new File(fileName).getAbsoluteFile();
		load(Files.readAllBytes(f.toPath()), null, f.toURI().toString(), null);
	}

	private void load(byte[] bytes, String charset, String base, IResourceLoadingCallback callback) throws Exception
	{
		if (!isText(bytes))
			throw new FileCorruptedException("The input is not an HTML document", null);
		org.jsoup.nodes.Document html;
		try
		{
			html = Jsoup.parse(new ByteArrayInputStream(bytes), charset, base);
		}
		catch (IOException | RuntimeException e)
		{
			throw new FileCorruptedException("The HTML cannot be read: " + e.getMessage(), e);
		}
		CTSectPr sect = doc.getDocument().getBody().addNewSectPr();
		CTPageSz sz = sect.addNewPgSz();
		sz.setW(BigInteger.valueOf(PAGE_WIDTH));
		sz.setH(BigInteger.valueOf(PAGE_HEIGHT));
		sz.setOrient(STPageOrientation.PORTRAIT);
		CTPageMar mar = sect.addNewPgMar();
		BigInteger margin = BigInteger.valueOf(MARGIN);
		mar.setTop(margin);
		mar.setBottom(margin);
		mar.setLeft(margin);
		mar.setRight(margin);
		mar.setHeader(BigInteger.valueOf(720));
		mar.setFooter(BigInteger.valueOf(720));
		mar.setGutter(BigInteger.ZERO);
		new HtmlImporter(doc, callback).importBody(html);
	}

	/** Text (also UTF-16 with a BOM), not binary: no NUL bytes. */
	private static boolean isText(byte[] b)
	{
		if (b.length >= 2 && ((b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) || (b[0] == (byte) 0xFF && b[1] == (byte) 0xFE)))
			return true;
		for (byte x : b)
		{
			if (x == 0)
				return false;
		}
		return true;
	}

	/** The tables of the document (NodeType.TABLE), in document order; deep includes tables in cells. */
	public NodeCollection getChildNodes(int nodeType, boolean deep)
	{
		// Aspose returns nodes of any NodeType; this stub handles only tables.
		if (nodeType != NodeType.TABLE)
			throw new IllegalArgumentException("Unknown node type " + nodeType);
		List<Table> ret = new ArrayList<Table>();
		collectTables(doc.getDocument().getBody(), deep, ret);
		return new NodeCollection(ret);
	}

	private static void collectTables(XmlObject container, boolean deep, List<Table> into)
	{
		for (XmlObject o : Table.blocks(container))
		{
			if (!(o instanceof CTTbl))
				continue;
			into.add(new Table((CTTbl) o));
			if (deep)
			{
				for (CTRow tr : ((CTTbl) o).getTrList())
				{
					for (CTTc tc : tr.getTcList())
						collectTables(tc, true, into);
				}
			}
		}
	}

	/** Writes the document; SaveFormat.DOCX is the only format. */
	public void save(OutputStream out, int saveFormat) throws Exception
	{
		// Aspose saves many formats, such as PDF and DOC; this stub writes DOCX only.
		if (saveFormat != SaveFormat.DOCX)
			throw new IllegalArgumentException("Unknown save format " + saveFormat);
		endCellsWithParagraphs(doc.getDocument().getBody());
		doc.write(out);
	}

	/** Word wants every cell to end with a paragraph. */
	private static void endCellsWithParagraphs(XmlObject container)
	{
		for (XmlObject o : Table.blocks(container))
		{
			if (!(o instanceof CTTbl))
				continue;
			for (CTRow tr : ((CTTbl) o).getTrList())
			{
				for (CTTc tc : tr.getTcList())
				{
					endCellsWithParagraphs(tc);
					List<XmlObject> blocks = Table.blocks(tc);
					if (blocks.isEmpty() || !(blocks.get(blocks.size() - 1) instanceof CTP))
						tc.addNewP();
				}
			}
		}
	}

	CTSectPr section()
	{
		return doc.getDocument().getBody().getSectPr();
	}

	XWPFFooter footer()
	{
		if (footer == null)
			footer = doc.createFooter(org.apache.poi.wp.usermodel.HeaderFooterType.DEFAULT);
		return footer;
	}

	/** The first paragraph of the body, made when the body starts with something else. */
	CTP firstParagraph()
	{
		CTBody body = doc.getDocument().getBody();
		List<XmlObject> blocks = Table.blocks(body);
		if (!blocks.isEmpty() && blocks.get(0) instanceof CTP)
			return (CTP) blocks.get(0);
		if (blocks.isEmpty())
			return body.addNewP();
		try (XmlCursor c = blocks.get(0).newCursor())
		{
			c.beginElement(HtmlImporter.W_P);
			c.toParent();
			return (CTP) c.getObject();
		}
	}
}
