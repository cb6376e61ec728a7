/*
 * Checks two publisher settings sources: the startup delay, read from user.properties in a home
 * directory, and the import of a legacy config.xml into user.properties entries.
 */
package com.sl.surveyor.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;

import org.jdom.JDOMException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublisherConfigTest
{
	@Test
	void startupDelay(@TempDir File home) throws Exception
	{
		// The temporary home has no user.properties yet, so the delay falls back to 5 minutes.
		assertEquals(5, new PublisherConfig(home).getStartupDelayMins());
		// A fresh PublisherConfig is built after the file is written, and its delay comes from the
		// file's entry.
		Files.write(new File(home, "user.properties").toPath(), "publisher.startup.delay.mins=2\n".getBytes());
		assertEquals(2, new PublisherConfig(home).getStartupDelayMins());
	}

	/**
	 * An old backup's config.xml gives the user.properties entries of the settings Config reads.
	 */
	@Test
	void legacyConfigImport() throws Exception
	{
		Map<String, String> props = new PublisherConfigImport().importConfig(new StringReader(
				"<config><mail><server host='smtp.example.com' port='2525' colour='red'/></mail>"
				+ "<publisher><publishing><url> https://reports.example.com </url></publishing></publisher></config>"));
		// The mail server's host and port become dotted keys, the colour attribute is absent, and
		// the spaces around the URL are trimmed. The expected string also fixes the map's
		// iteration order.
		assertEquals("{mail.server.host=smtp.example.com, mail.server.port=2525, "
				+ "publisher.publishing.url=https://reports.example.com}", props.toString());
		// An unclosed root element fails with JDOMException instead of giving an empty map.
		assertThrows(JDOMException.class, () -> new PublisherConfigImport().importConfig(new StringReader("<config>")));
	}
}
