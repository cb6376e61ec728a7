// Part of the stand-in for the maker's com.sl.security library: reads and writes its XML files in the app home.
package com.sl.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.sl.surveyor.App;

/** One XML file in App.getAppHome(), re-read whenever it changed on disk (for example after a restore). */
class XmlFile
{
	private final String fileName;
	private long stamp = Long.MIN_VALUE;

	XmlFile(String fileName)
	{
		this.fileName = fileName;
	}

	/** The file, or null while the app home is unknown. */
	File file()
	{
		return inAppHome(fileName);
	}

	/** That file of App.getAppHome(), or null while the app home is unknown. */
	static File inAppHome(String name)
	{
		File home = App.getAppHome();
		return home == null ? null : new File(home, name);
	}

	/** True when the file changed (or appeared or vanished) since the last call. */
	boolean changed()
	{
		File f = file();
		long now = f == null || !f.isFile() ? -1 : f.lastModified() * 31 + f.length();
		if (now == stamp)
			return false;
		stamp = now;
		return true;
	}

	void forceReload()
	{
		stamp = Long.MIN_VALUE;
	}

	/** The root element of the file, or null when there is no file. */
	Element read() throws IOException
	{
		File f = file();
		if (f == null || !f.isFile())
			return null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(f).getDocumentElement();
		}
		catch (SAXException | ParserConfigurationException e)
		{
			throw new IOException("Cannot read " + f + ": " + e.getMessage(), e);
		}
	}

	static Document newDocument()
	{
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return db.newDocument();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Writes the document to the file (through a temporary file, so a failed write leaves the old file). */
	void write(Document doc) throws IOException
	{
		File f = file();
		if (f == null)
			throw new IOException("The application home is not set; cannot write " + fileName);
		File tmp = new File(f.getParentFile(), fileName + ".tmp");
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(doc), new StreamResult(tmp));
		}
		catch (Exception e)
		{
			throw new IOException("Cannot write " + f + ": " + e.getMessage(), e);
		}
		java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		changed();
	}

	static List<Element> children(Element parent, String tag)
	{
		List<Element> ret = new ArrayList<Element>();
		if (parent == null)
			return ret;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				ret.add((Element) n);
		}
		return ret;
	}

	static Element child(Element parent, String tag)
	{
		List<Element> l = children(parent, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The trimmed attribute value, or null when missing or blank. */
	static String attr(Element e, String name)
	{
		String v = e.getAttribute(name).trim();
		return v.isEmpty() ? null : v;
	}

	static String text(Element e)
	{
		return e.getTextContent() == null ? "" : e.getTextContent().trim();
	}

	/** Appends a child element holding the text, and returns it. */
	static Element addText(Element parent, String tag, String text)
	{
		Element e = parent.getOwnerDocument().createElement(tag);
		e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
