/*
 * Checks ZKUtils.loadRequestedView with a view store built once in an internal test database and
 * installed on App. The store holds the enabled view "Hello" and the disabled view "Off", both in
 * the category "Demo". launch turns a query into a parameter map and records each call of the
 * launch action. It swallows the exception that the message box throws without a browser, so a
 * view that is not launched shows up as an empty list.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.InternalTestDb;
import com.sl.surveyor.report.store.DBViewCategory;
import com.sl.surveyor.report.store.DBViewInfo;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.report.store.ViewStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The launch of a stored view from a URL's query (dashboards page and admin desktop):
 * ZKUtils.loadRequestedView hands a found, enabled view with its inputs to the launch action, and
 * launches nothing for a missing or disabled view (it shows a message box instead, which needs a
 * browser).
 */
class LaunchViewFromUrlTest
{
	@BeforeAll
	static void store() throws Exception
	{
		// The store is backed by a test database named "launch" and mapped to the four view and
		// category classes and ViewMapper.
		ViewStore store = new ViewStore(InternalTestDb.sessions(InternalTestDb.create("launch", true), ViewCategory.class,
				ViewInfo.class, DBViewInfo.class, DBViewCategory.class, ViewMapper.class));
		ViewCategory cat = store.createCategory("Demo");
		store.create(new ViewInfo("Hello"), cat);
		ViewInfo off = new ViewInfo("Off");
		off.setEnabled(false);
		store.create(off, cat);
		// Installing the store on App is how loadRequestedView finds Hello and Off.
		App.setViews(store);
	}

	/**
	 * Each pair is split on '='. Values are not URL-decoded, and a pair without '=' would throw
	 * ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
	 */
	private static List<Object[]> launch(String query)
	{
		Map<String, String[]> params = new HashMap<String, String[]>();
		for (String pair : query.split("&"))
			params.put(pair.split("=")[0], new String[] { pair.split("=")[1] });
		List<Object[]> launched = new ArrayList<Object[]>();
		try
		{
			// The action records view, category, inputs and run, and ignores maximize.
			ZKUtils.loadRequestedView(params, (view, category, inputs, run, maximize) -> launched
					.add(new Object[] { view, category, inputs, run }));
		}
		catch (RuntimeException | InterruptedException noBrowserForTheMessageBox)
		{
		}
		return launched;
	}

	@Test
	void aStoredViewIsLaunchedWithTheOtherParametersAsItsInputs()
	{
		List<Object[]> launched = launch("category=Demo&view=Hello&run=true&limit=5");
		assertEquals(1, launched.size());
		assertEquals("Hello", ((ViewInfo) launched.get(0)[0]).getName());
		assertEquals("Demo", launched.get(0)[1]);
		Map<?, ?> inputs = (Map<?, ?>) launched.get(0)[2];
		assertEquals("5", inputs.get("limit"));
		// view, category and run are taken out of the inputs, and only the other parameters such
		// as limit remain.
		assertFalse(inputs.containsKey("view") || inputs.containsKey("category") || inputs.containsKey("run"));
		assertTrue((Boolean) launched.get(0)[3]);
		assertFalse((Boolean) launch("category=Demo&view=Hello").get(0)[3], "run defaults to false");
	}

	@Test
	void aMissingOrDisabledViewIsNotLaunched()
	{
		assertTrue(launch("category=Demo&view=Nope&run=true").isEmpty());
		// The view exists, but not in the category "Other", so it is not found.
		assertTrue(launch("category=Other&view=Hello").isEmpty());
		assertTrue(launch("category=Demo&view=Off&run=true").isEmpty());
	}
}
