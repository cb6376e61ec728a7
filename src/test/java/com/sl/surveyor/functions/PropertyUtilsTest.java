/*
 * Tests PropertyUtils, which converts property values to stored strings and back by numeric type
 * code. References are resolved through a static Resolver that is installed before each test and
 * cleared after it, so no test sees another's resolver. This resolver knows one metric tree under
 * ObjectType.SYSTEM, the object host1 and the datasource ds1. Its unavailable method returns null,
 * yet the tests still expect Unavailable placeholders for unknown references when the last
 * argument is true.
 */
package com.sl.surveyor.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;

public class PropertyUtilsTest
{
	/**
	 * A three-level tree metrics/cpu/busy; the root's object type is set in installResolver so
	 * that busy is written and found as "/system:/cpu/busy".
	 */
	private final Metric root = new Metric("metrics");
	private final Metric busy = new Metric("busy", new Metric("cpu", root));
	private final AnObject host = new AnObject("host1", ObjectType.SYSTEM);
	private final Named datasource = () -> "ds1";

	@BeforeEach
	public void installResolver()
	{
		root.setObjectType(ObjectType.SYSTEM);
		PropertyUtils.setResolver(new PropertyUtils.Resolver()
		{
			@Override
			public Object find(int type, ObjectType ot, String name)
			{
				switch (type)
				{
					case PropertyDef.TYPE_METRIC:
						// Metric names are looked up as paths below root, and only for the SYSTEM
						// type.
						return ot == ObjectType.SYSTEM ? root.getByPath(name) : null;
					case PropertyDef.TYPE_OBJECT:
						return ot == ObjectType.SYSTEM && name.equals("host1") ? host : null;
					case PropertyDef.TYPE_DATASOURCES:
						return name.equals("ds1") ? datasource : null;
					default:
						return null;
				}
			}

			@Override
			public Unavailable unavailable(int type, String name)
			{
				return null;
			}
		});
	}

	@AfterEach
	public void removeResolver()
	{
		PropertyUtils.setResolver(null);
	}

	@Test
	public void scalarValues()
	{
		// Surrounding spaces are trimmed, so " 12 " gives 12, and an empty string gives null
		// instead of an error.
		assertEquals(12, PropertyUtils.toObject("n", 1, " 12 ", false));
		assertEquals(1.5, PropertyUtils.toObject("d", 2, "1.5", false));
		assertEquals(Boolean.TRUE, PropertyUtils.toObject("b", 8, "TRUE", false));
		assertNull(PropertyUtils.toObject("n", 1, "", false));
		assertThrows(InvalidPropertyException.class, () -> PropertyUtils.toObject("n", 1, "x", true));
		// "TRUE" is accepted but "yes" is rejected, and a non-number "x" is rejected, when the
		// last argument is true.
		assertThrows(InvalidPropertyException.class, () -> PropertyUtils.toObject("b", 8, "yes", true));

		Date d = new Date(1234567890000L);
		String enc = PropertyUtils.toString("", 18, d);
		// The encoding of a Date with type 18 decodes to an equal Date, and a plain year-month-day
		// string is also accepted, parsed as local midnight.
		assertEquals(d, PropertyUtils.toObject("", 18, enc, false));
		assertEquals(new Date(2024 - 1900, 0, 31), PropertyUtils.toObject("", 18, "2024-01-31", false));
		// Array elements are trimmed and joined with commas, so {"a", " b"} becomes "a,b"; null
		// writes as an empty string.
		assertEquals("a,b", PropertyUtils.toString("", 14, new String[] { "a", " b" }));
		assertEquals("", PropertyUtils.toString("", 6, null));
	}

	@Test
	public void references()
	{
		// A metric is written as its root's object-type path, a colon, then its path below the
		// root.
		assertEquals("/system:/cpu/busy", PropertyUtils.toString("", 6, busy));
		assertSame(busy, PropertyUtils.toObject("metric", 6, "/system:/cpu/busy", false));
		// an unknown metric stays a placeholder that is written back unchanged
		Object missing = PropertyUtils.toObject("metric", 6, "/system:/cpu/gone", true);
		assertTrue(missing instanceof Unavailable);
		assertEquals("/system:/cpu/gone", PropertyUtils.toString("", 6, missing));
		assertThrows(InvalidPropertyException.class, () -> PropertyUtils.toObject("metric", 6, "/system:/cpu/gone", false));

		assertSame(host, PropertyUtils.toObject("object", 45, "/system:host1", false));
		assertEquals("/system:host1", PropertyUtils.toString("", 45, host));
		// "$iterator" gives an object flagged as the iterator, which writes back as the same
		// token.
		AnObject it = (AnObject) PropertyUtils.toObject("object", 45, "$iterator", false);
		assertTrue(it.isIterator());
		assertEquals("$iterator", PropertyUtils.toString("", 45, it));

		@SuppressWarnings("unchecked")
		List<AnObject> objs = (List<AnObject>) PropertyUtils.toObject("objects", 24, "/system:host1,/system:other", true);
		assertSame(host, objs.get(0));
		assertTrue(objs.get(1) instanceof Unavailable);
		assertEquals("/system:host1,/system:other", PropertyUtils.toString("", 24, objs));

		assertSame(ObjectType.SYSTEM, PropertyUtils.toObject("object-type", 22, "/system", false));
		assertTrue(PropertyUtils.toObject("object-type", 22, "/nosuch", true) instanceof Unavailable);

		// Unlike object lists, an unknown datasource "gone" is dropped rather than kept as a
		// placeholder, so only "ds1" is written back; the space after the comma is trimmed.
		Collection<?> dss = (Collection<?>) PropertyUtils.toObject("datasources", 40, "ds1, gone", true);
		assertEquals(Arrays.asList(datasource), Arrays.asList(dss.toArray()));
		assertEquals("ds1", PropertyUtils.toString("", 40, dss));
	}

	@Test
	public void pickListsRoundTrip()
	{
		PropertyDef metricPd = new PropertyDef("metric", PropertyDef.TYPE_METRIC, true, true);
		// A leading "*" marks the default entry, "label=value" is keyed by its label, and a bare
		// value is keyed by its own text; toEnumString reproduces the input exactly.
		PropEnum pe = PropEnum.createEnum(metricPd, "*CPU=/system:/cpu/busy,/system:/cpu/gone");
		assertEquals("CPU", pe.getDefault());
		assertSame(busy, pe.getValues().get("CPU"));
		assertTrue(pe.getValues().get("/system:/cpu/gone") instanceof Unavailable);
		assertEquals("*CPU=/system:/cpu/busy,/system:/cpu/gone", pe.toEnumString());

		PropertyDef textPd = new PropertyDef("text", PropertyDef.TYPE_STRING, true, false);
		PropEnum texts = new PropEnum();
		texts.add("a,b", "x=y");
		texts.add("plain", "plain");
		String s = texts.toEnumString();
		// Commas and equals signs inside labels and values are escaped with a backslash, and an
		// entry whose label equals its value is written once, so "plain" appears alone.
		assertEquals("a\\,b=x\\=y,plain", s);
		PropEnum back = PropEnum.createEnum(textPd, s);
		assertEquals(texts.getValues(), back.getValues());
		assertEquals(texts, back);

		// replaceValue finds the entry whose value is "x=y" and gives it the new value under the
		// same label "a,b".
		back.replaceValue("x=y", "z");
		assertEquals("z", back.getValues().get("a,b"));
		PropEnum named = new PropEnum();
		named.setName("__summary");
		PropEnum other = new PropEnum();
		other.setName("__summary");
		other.add("x", "y");
		// Two PropEnums named "__summary" compare equal even though only one of them has entries.
		assertEquals(named, other);
	}
}
