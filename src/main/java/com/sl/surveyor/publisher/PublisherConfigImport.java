/*
 * Flattens the XML of an old publisher config into key/value pairs and keeps only the keys listed
 * in KEPT_KEYS. importConfig parses the input, then walks each child of the root with collect.
 * collect builds dotted keys depth-first and hands each candidate key to put, which does the
 * filtering. The returned LinkedHashMap keeps document order; a key met twice keeps the place of
 * its first occurrence but the last value.
 */
package com.sl.surveyor.publisher;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the publisher config.xml of old backups. Its mail server and publisher settings now live
 * in user.properties, so they are returned as the user.properties entries Config reads.
 * <p>
 * A setting's key is the path of element names below the root, joined by '.', with a final
 * attribute name for attribute values: for example
 * {@code <config><mail><server host="smtp.example.com"/></mail></config>} gives
 * {@code mail.server.host=smtp.example.com}, and {@code <publisher><publishing><url>x</url>}
 * gives {@code publisher.publishing.url=x}. Keys Config does not read are dropped.
 */
public class PublisherConfigImport
{
	/**
	 * Only these keys survive; any element or attribute whose dotted path is not listed is
	 * silently dropped, so a new setting has to be added here to be imported.
	 */
	private static final Set<String> KEPT_KEYS = new HashSet<String>(Arrays.asList("mail.server.host",
			"mail.server.port", "mail.server.user", "mail.server.password", "mail.server.from", "mail.server.starttls",
			"mail.server.ssl", "mail.server.enabled", "publisher.export.target", "publisher.export.delivery.option",
			"publisher.export.report.format", "publisher.export.file.name", "publisher.server.share",
			"publisher.publishing.url", "publisher.archived.report.login"));

	/**
	 * @throws JDOMException when the file is not well-formed XML
	 */
	public Map<String, String> importConfig(Reader in) throws JDOMException, IOException
	{
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs from restored files
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(in);
		Map<String, String> props = new LinkedHashMap<String, String>();
		// The root's own name and attributes are skipped, so keys start at its children:
		// <config><mail> gives keys beginning with mail.
		for (Object child : doc.getRootElement().getChildren())
		{
			collect((Element) child, "", props);
		}
		return props;
	}

	private void collect(Element elem, String parentKey, Map<String, String> props)
	{
		// Attribute keys add the attribute name to the element path: host on <server> under <mail>
		// gives mail.server.host.
		String key = parentKey + elem.getName();
		for (Object a : elem.getAttributes())
		{
			Attribute attr = (Attribute) a;
			put(key + "." + attr.getName(), attr.getValue(), props);
		}
		List<?> children = elem.getChildren();
		// Text is taken only from leaf elements; an element with children adds only its attributes
		// and descendants, and whitespace-only text adds nothing.
		if (children.isEmpty())
		{
			String text = elem.getTextTrim();
			if (text.length() > 0)
			{
				put(key, text, props);
			}
		}
		for (Object child : children)
		{
			collect((Element) child, key + ".", props);
		}
	}

	private static void put(String key, String value, Map<String, String> props)
	{
		if (KEPT_KEYS.contains(key))
		{
			props.put(key, value);
		}
	}
}
