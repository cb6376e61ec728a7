/*
 * Each test builds a function tree from XML with FunctionUtils.getOuterFunction and evaluates it
 * against a context whose "__cache" entry holds the data that load elements fetch by key. The
 * fixtures add two three-point hourly series, cpu with values 10, 50, 30 and mem with 1, 2, 3.
 * Annotations travel on the series and are read back with ChartFunction.annotationsOf. chart
 * writes a PNG to the temp directory and links to it from its HTML. ichart emits an inline script
 * configuration instead.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.utils.FunctionUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** annotation, chart, ichart and table-format over data held in the evaluation cache. */
class ChartFunctionsTest
{
	private final Map<String, Object> ctx = new HashMap<String, Object>();
	private final Cache cache = new Cache();

	@BeforeEach
	void setUp() throws Exception
	{
		ContainerFunctionsTest.ensureConfig();
		ctx.put("__cache", cache);
		cache.put("cpu", ContainerFunctionsTest.series("cpu", 10, 50, 30));
		cache.put("mem", ContainerFunctionsTest.series("mem", 1, 2, 3));
	}

	@Test
	void annotationMarksTheChosenPointOfEverySeries() throws Exception
	{
		Series s = (Series) FunctionUtils.getOuterFunction("<annotation text='peak' point='max'><load key='cpu'/></annotation>").evaluate(ctx);
		List<AnnotateFunction.Annotation> a = ChartFunction.annotationsOf(s);
		assertEquals(1, a.size());
		// point='max' picks 50, the second point of cpu, so the annotation takes the date of
		// getAt(1).
		assertEquals(50, a.get(0).getValue());
		assertEquals(s.getAt(1).getDate(), a.get(0).getDate());
		assertEquals("peak", a.get(0).getText());
		s = (Series) FunctionUtils.getOuterFunction("<annotation text='start' point='first'><load key='mem'/></annotation>").evaluate(ctx);
		// point='first' picks mem's first value, 1.
		assertEquals(1, ChartFunction.annotationsOf(s).get(0).getValue());
	}

	@Test
	void chartWritesAServedImageOfItsSeries() throws Exception
	{
		Html h = (Html) FunctionUtils.getOuterFunction("<chart title='Load' size='300x200' type='line,bar' use-secondary-axis='1' scales='0..100,0..'>"
				+ "<annotation text='peak' point='max'><load key='cpu'/></annotation><load key='mem'/></chart>").evaluate(ctx);
		// The pattern captures the file name from the image src; it must start with "public-" and
		// end in ".png", and the width and height attributes must echo size='300x200'.
		Matcher m = Pattern.compile("src=\"servlet/DisplayChart\\?filename=(public-[\\w.-]+\\.png)\" width=\"300\" height=\"200\"")
				.matcher(h.getBodySection());
		assertTrue(m.find(), h.getBodySection());
		// The image is read from java.io.tmpdir and deleted in finally, so repeated runs do not
		// leave files behind.
		File png = new File(System.getProperty("java.io.tmpdir"), m.group(1));
		try
		{
			BufferedImage img = ImageIO.read(png);
			assertEquals(300, img.getWidth());
			assertEquals(200, img.getHeight());
		}
		finally
		{
			png.delete();
		}
		cache.put("table", new TableData("table"));
		// Table data is not accepted as chart input, so evaluation throws
		// UnsupportedInputException.
		assertThrows(UnsupportedInputException.class, () -> FunctionUtils.getOuterFunction("<chart><load key='table'/></chart>").evaluate(ctx));
	}

	@Test
	void ichartWritesTheHighchartsConfiguration() throws Exception
	{
		// Setting this context flag to "true" is what makes the output contain the float:left
		// style checked below.
		ctx.put(IChartFunction.CHART_INTERACTIVE_FLOAT, "true");
		String body = ((Html) FunctionUtils.getOuterFunction("<ichart title='Load' type='line,bar' use-secondary-axis='1'>"
				+ "<annotation text='peak' point='max'><load key='cpu'/></annotation><load key='mem'/></ichart>").evaluate(ctx)).getBodySection();
		assertTrue(body.contains("class=\"ichart\"") && body.contains("float:left") && body.contains("Highcharts.chart("), body);
		// The first type, line, goes with cpu on axis 0; the second, 'bar', comes out as 'column'
		// for mem on axis 1; points are [epoch milliseconds, value] pairs starting at the series
		// helper's base time.
		assertTrue(body.contains("{name:'cpu',type:'line',yAxis:0,data:[[1700000000000,10],"), body);
		assertTrue(body.contains("{name:'mem',type:'column',yAxis:1,"), body);
		assertTrue(body.contains("text:'peak'"), body);
	}

	@Test
	void tableFormatRendersTheChosenColumnsInTheirFormats() throws Exception
	{
		TableData t = new TableData("t");
		t.addColumn("name", String.class);
		t.addColumn("n", Double.class);
		t.addRow(Arrays.asList("a<b", 1234.5));
		cache.put("t", t);
		Html h = (Html) FunctionUtils.getOuterFunction(
				"<table-format columns='n,name' number-format='#,##0.0' style='grid'><load key='t'/></table-format>").evaluate(ctx);
		// Columns follow the columns attribute, n before name. Numbers are right-aligned and
		// formatted with number-format; the expected text uses the same DecimalFormat, so the
		// default locale's separators match. Text is HTML-escaped, so "a<b" becomes "a&lt;b". The
		// style attribute becomes the table's class.
		assertEquals("<table class=\"grid\"><thead><tr><th>n</th><th>name</th></tr></thead><tbody><tr><td style=\"text-align:right\">"
				+ new DecimalFormat("#,##0.0").format(1234.5) + "</td><td>a&lt;b</td></tr></tbody></table>", h.getBodySection());
		// Asking for a column the table lacks throws EvaluationException.
		assertThrows(EvaluationException.class,
				() -> FunctionUtils.getOuterFunction("<table-format columns='x'><load key='t'/></table-format>").evaluate(ctx));
	}
}
