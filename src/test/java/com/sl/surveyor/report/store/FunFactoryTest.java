/*
 * Checks the view function layer: parsing view XML into a Function tree, writing it back
 * unchanged, FunFactory rejecting unknown functions and properties, and evaluating a small tree
 * against a cache. VIEW's exact text, spaces and newlines included, is what toXml must reproduce.
 * The configuration is installed once before all tests because the function definitions read it.
 */
package com.sl.surveyor.report.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.NoSuchPropertyException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.functions.impl.Cache;
import com.sl.surveyor.functions.impl.GetDataFunction;
import com.sl.surveyor.functions.impl.SummarizeSeriesFunction;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.FunctionUtils;

public class FunFactoryTest
{
	/**
	 * _variables makes "type" a variable. The "prompt:" prefix makes summary-type a prompted
	 * property, and the CDATA holds the inline variable's value.
	 */
	private static final String VIEW = "<summarize-series id=\"s1\" type=\"total\" unique=\"type\" _variables=\"type\">\n"
			+ "  <get-data metric=\"/system:/cpu/busy\" object=\"/system:host1\" object-type=\"/system\" summary-type=\"prompt:3600\" />\n"
			+ "  <variable name=\"x\" value=\"@inline\">\n"
			+ "<![CDATA[1 + 1]]>\n"
			+ "  </variable>\n"
			+ "</summarize-series>\n";

	@BeforeAll
	static void installConfig() throws Exception
	{
		// the function definitions read the application's configuration when they load
		if (App.getConfig() == null)
			App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void viewXmlIsParsedIntoAFunctionTreeAndWrittenBack() throws Exception
	{
		Function f = FunctionUtils.getOuterFunction(VIEW);
		assertTrue(f instanceof SummarizeSeriesFunction);
		assertEquals("s1", f.getId());
		PropertyDef type = f.getProperty("type");
		assertEquals(PropertyMode.PRESET, type.getMode());
		// A property's id joins its name and its function's id with '@'.
		assertEquals("type@s1", type.getId());
		assertTrue(type.isVariable());

		Function getData = f.getInputs().get(0);
		assertTrue(getData instanceof GetDataFunction);
		// no data layer is running, so the references stay as placeholders
		assertTrue(getData.getProperty("metric").getPropertyValue() instanceof Unavailable);
		assertEquals(PropertyMode.PROMPT, getData.getProperty("summary-type").getMode());
		// The CDATA body becomes the variable's value without the surrounding newlines and spaces.
		assertEquals("1 + 1", f.getInputs().get(1).getPropertyValue("value"));

		// The text survives three paths unchanged: direct output, a reparse of the output, and a
		// copy.
		assertEquals(VIEW, f.toXml());
		assertEquals(VIEW, FunctionUtils.getOuterFunction(f.toXml()).toXml());
		assertEquals(VIEW, f.copy().toXml());
	}

	@Test
	public void unknownFunctionsAndPropertiesAreRejected() throws Exception
	{
		List<EventMessage> messages = new ArrayList<EventMessage>();
		List<Function> none = new ArrayList<Function>();
		// An unknown function name gives null, not an exception.
		assertNull(FunFactory.getFunction("no-such-function", none, new String[0], messages));
		NoSuchPropertyException e = assertThrows(NoSuchPropertyException.class,
				() -> FunFactory.getFunction("load", none, new String[] { "key=a", "bogus=1" }, messages));
		assertEquals("bogus", e.getName());
		assertThrows(NoSuchPropertyException.class,
				() -> FunFactory.getFunction("get-data", none, new String[] { "maxdays=many" }, messages));
		// Through the XML parser, the same bogus attribute surfaces as a JDOMException.
		assertThrows(JDOMException.class, () -> FunctionUtils.getOuterFunction("<load key='a' bogus='1' />"));
	}

	@Test
	public void aSmallViewEvaluates() throws Exception
	{
		Cache cache = new Cache();
		cache.put("a", series("a", 1, 2));
		cache.put("b", series("b", 10, 20));
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("__cache", cache);
		Function f = FunctionUtils.getOuterFunction("<summarize-series type='total'><load key='a' /><load key='b' /></summarize-series>");

		// The total is taken point by point: 1+10 = 11 at the first hour and 2+20 = 22 at the
		// second.
		Series total = (Series) f.evaluate(ctx, new ViewLogger());
		assertEquals(2, total.size());
		assertEquals(11.0, total.getFirst().getValue(), 1e-9);
		assertEquals(22.0, total.getLast().getValue(), 1e-9);
		// Evaluation leaves the context as it found it, holding only __cache.
		assertEquals(Collections.singletonMap("__cache", cache), ctx);
	}

	/**
	 * Two points, at one hour and two hours after the epoch, so the two series line up.
	 */
	private static Series series(String name, double v1, double v2)
	{
		Series s = new Series(name);
		s.addOrUpdate(new Date(3600000L), v1);
		s.addOrUpdate(new Date(7200000L), v2);
		return s;
	}
}
