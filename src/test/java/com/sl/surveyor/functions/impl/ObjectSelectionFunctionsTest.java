/*
 * Tests the in, selector and property functions against a data layer faked by a dynamic proxy. The
 * proxy holds three hosts with disks c and d each. setUp builds the object-type tree, the hosts,
 * the disk map, the proxy and a JavaScript engine, and it puts a Cache into the context under
 * "__cache". tearDown clears the App-wide data layer and engine so later tests start without them.
 * loopItems runs an in function and reduces its objects to paths so lists can be compared.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.utils.FunctionUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** in, selector and property over an in-memory data layer of hosts with disks. */
class ObjectSelectionFunctionsTest
{
	private final Map<String, Object> ctx = new HashMap<String, Object>();
	/**
	 * The type tree is root, then host, then disk, so a disk's object-type path is "/host/disk".
	 */
	private final ObjectType root = new ObjectType("", null);
	private final ObjectType host = new ObjectType("host", root);
	private final ObjectType disk = new ObjectType("disk", host);
	private final List<AnObject> hosts = new ArrayList<AnObject>();
	/**
	 * Each host maps to its own two disks, and the proxy's getAllObjects answers from this map by
	 * parent.
	 */
	private final Map<AnObject, List<AnObject>> disks = new HashMap<AnObject, List<AnObject>>();

	@BeforeEach
	void setUp() throws Exception
	{
		ContainerFunctionsTest.ensureConfig();
		for (String name : new String[] { "web1", "web2", "db1" })
		{
			AnObject h = new AnObject(name, host);
			// The role is the first two letters of the name: "we" for web1 and web2, "db" for db1.
			h.setProperty("role", name.substring(0, 2));
			hosts.add(h);
			disks.put(h, Arrays.asList(new AnObject("c", disk, h), new AnObject("d", disk, h)));
		}
		// Only the methods named here answer: getTopLevelObjects returns the hosts for the host
		// type and an empty list for any other type. hashCode and equals use identity so the proxy
		// can be compared and used as a key, and every other method returns null.
		App.setDataLayer((DataLayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataLayer.class },
				(proxy, m, args) -> {
					switch (m.getName())
					{
						case "getObjectTypes":
							return root;
						case "getTopLevelObjects":
							return args[0] == host ? hosts : Collections.emptyList();
						case "getAllObjects":
							return disks.get(args[0]);
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == args[0];
						default:
							return null;
					}
				}));
		// Selector filter conditions such as role == 'db' are evaluated by this engine.
		App.setJSEngine(new ScriptEngineManager().getEngineByName("nashorn"));
		Cache cache = new Cache();
		ctx.put("__cache", cache);
	}

	@AfterEach
	void tearDown()
	{
		App.setDataLayer(null);
		App.setJSEngine(null);
	}

	/**
	 * inLoop is passed straight to getObjectsToLoopOver. The cases below show it decides whether
	 * $iterator can be resolved.
	 */
	private List<String> loopItems(String inXml, boolean inLoop) throws Exception
	{
		List<String> ret = new ArrayList<String>();
		for (Object o : ((InFunction) FunctionUtils.getOuterFunction(inXml)).getObjectsToLoopOver(ctx, inLoop))
		{
			ret.add(((AnObject) o).getPath());
		}
		return ret;
	}

	@Test
	void inListsTheObjectsItsSelectorsChooseLevelByLevel() throws Exception
	{
		// Each selector narrows one level: hosts matching web* give web1 and web2, and of their
		// disks only c. With no selectors every disk is listed, host by host in list order.
		assertEquals(List.of("web1/c", "web2/c"), loopItems("<in type='disks' object-type='/host/disk'>"
				+ "<selector name='host' match='web*'/><selector name='disk' match='c'/></in>", false));
		assertEquals(List.of("db1"), loopItems("<in type='hosts' object-type='/host'><selector name='host' filter=\"role == 'db'\"/></in>", false));
		assertEquals(List.of("web1/c", "web1/d", "web2/c", "web2/d", "db1/c", "db1/d"),
				loopItems("<in type='disks' object-type='/host/disk'/>", false));

		// inside a loop, $iterator names the enclosing loop's object
		ctx.put("host", hosts.get(1));
		assertEquals(List.of("web2/c", "web2/d"),
				loopItems("<in type='disks' object-type='/host/disk'><selector name='host' match='$iterator'/></in>", true));
		// Here ctx "host" is web2, so $iterator yields that one host. Outside a loop the same list
		// throws.
		assertEquals(List.of("web2"), loopItems("<in type='hosts' object-type='/host' list='$iterator'/>", true));
		assertThrows(EvaluationException.class, () -> loopItems("<in type='hosts' object-type='/host' list='$iterator'/>", false));
	}

	@Test
	void inListsTheInstancesOfItsDataInputWithTheirSeries() throws Exception
	{
		// Two series tied to web1's disks are stored in the cache under "busy", which the load
		// function in the in element reads.
		SeriesArray perDisk = new SeriesArray("busy");
		for (AnObject d : disks.get(hosts.get(0)))
		{
			Series s = ContainerFunctionsTest.series(d.getName() + " busy", 5);
			s.setObject(d);
			perDisk.add(s);
		}
		((Cache) ctx.get("__cache")).put("busy", perDisk);
		List<Object> items = new ArrayList<Object>(
				((InFunction) FunctionUtils.getOuterFunction("<in type='instances'><load key='busy'/></in>")).getObjectsToLoopOver(ctx, false));
		assertEquals(2, items.size());
		assertEquals("web1/c", ((AnObject) items.get(0)).getPath());
		// Each instance carries the series it came from as its "series" property.
		assertEquals("c busy", ((Series) ((AnObject) items.get(0)).getProperty("series")).getName());
	}

	@Test
	void propertyGivesTheMatchingPropertyOfTheCurrentObject() throws Exception
	{
		ctx.put("object", hosts.get(2));
		// hosts.get(2) is db1 with role "db", so 'd*' matches and the result keeps the object.
		// Against "db", 'we*' matches nothing, so the result has no data.
		PropertyData pd = (PropertyData) FunctionUtils.getOuterFunction("<property name='role' value='d*'/>").evaluate(ctx);
		assertEquals(Map.of("role", "db"), pd.getProps());
		assertSame(hosts.get(2), pd.getObject());
		assertFalse(FunctionUtils.getOuterFunction("<property name='role' value='we*'/>").evaluate(ctx).hasData());
	}
}
