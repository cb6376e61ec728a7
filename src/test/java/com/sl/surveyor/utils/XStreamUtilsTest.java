/*
 * Checks the XStreamUtils helpers on a real XStream: a field written as an attribute, camelCase
 * fields aliased to hyphenated names, and COWArrayListConverter keeping the CopyOnWriteArrayList
 * type through a write-and-read round trip.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.XStream;

class XStreamUtilsTest
{
	static class Lib
	{
		String createdDate = "today";
		String detailDescription = "d";
		CopyOnWriteArrayList<String> children = new CopyOnWriteArrayList<String>();
	}

	@Test
	void attributesHyphenatedNamesAndCopyOnWriteLists()
	{
		XStream x = new XStream();
		// XStream's security framework rejects types it has not been told to allow, so both
		// classes are allowed before fromXML is called.
		x.allowTypes(new Class[] { Lib.class, CopyOnWriteArrayList.class });
		x.alias("lib", Lib.class);
		x.registerConverter(new COWArrayListConverter(x.getMapper()));
		XStreamUtils.useAttributesFor(x, Lib.class, "createdDate");
		// createdDate gets both the attribute and the alias, which gives created-date="today" on
		// the root element.
		XStreamUtils.aliasFieldsCamelCaseToHyphenated(x, Lib.class, "createdDate", "detailDescription");
		Lib lib = new Lib();
		lib.children.add("a");

		String xml = x.toXML(lib);
		assertTrue(xml.startsWith("<lib created-date=\"today\">"), xml);
		assertTrue(xml.contains("<detail-description>d</detail-description>"), xml);

		Lib back = (Lib) x.fromXML(xml);
		assertEquals("today", back.createdDate);
		// The class is compared exactly, since the converter must rebuild a CopyOnWriteArrayList
		// and not some other List.
		assertEquals(CopyOnWriteArrayList.class, back.children.getClass());
		assertEquals("a", back.children.get(0));
	}
}
