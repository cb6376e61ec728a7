/*
 * Checks how ObjectSelector picks the objects a view works on when it runs outside a ZK execution.
 * A three-level type chain (root, host, disk) and a DataLayer proxy serve three hosts, each with
 * disks c and d; the proxy is set on App and cleared after every test. The cases show selectors
 * narrowing level by level, objects chosen directly taking precedence over selectors, and when
 * isSelectorRequired turns true.
 */
package com.sl.surveyor.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SelectorFunction.SelectorType;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The choice of objects a view makes while it runs (no ZK execution), as get-object-data asks for it. */
class ObjectSelectorTest
{
	/**
	 * The root's name is empty and disk's parent is host, so a disk's path reads host/disk, for
	 * example web1/c.
	 */
	private final ObjectType root = new ObjectType("", null);
	private final ObjectType host = new ObjectType("host", root);
	private final ObjectType disk = new ObjectType("disk", host);

	@AfterEach
	void tearDown()
	{
		App.setDataLayer(null);
	}

	@Test
	void selectorsChooseTheObjectsLevelByLevel() throws Exception
	{
		// A Config read from two empty streams is installed only when none is set, leaving a
		// config from an earlier test in place.
		if (App.getConfig() == null)
		{
			App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0])));
		}
		final List<AnObject> hosts = new ArrayList<AnObject>();
		final Map<AnObject, List<AnObject>> disks = new HashMap<AnObject, List<AnObject>>();
		for (String name : new String[] { "web1", "web2", "db1" })
		{
			AnObject h = new AnObject(name, host);
			hosts.add(h);
			disks.put(h, Arrays.asList(new AnObject("c", disk, h), new AnObject("d", disk, h)));
		}
		// The proxy answers two methods: top-level objects of a type, and all objects under a
		// given host; every other method returns null.
		App.setDataLayer((DataLayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataLayer.class },
				(proxy, m, args) -> {
					switch (m.getName())
					{
						case "getTopLevelObjects":
							// Only the host type has top-level objects; any other type gets an
							// empty list.
							return args[0] == host ? hosts : Collections.emptyList();
						case "getAllObjects":
							// The map is keyed by host, so an object that is not one of the three
							// hosts gets null.
							return disks.get(args[0]);
						default:
							return null;
					}
				}));

		// host MATCH web* keeps web1 and web2, dropping db1, then disk MATCH c keeps disk c of
		// each, giving web1/c and web2/c in host order.
		ObjectSelector sel = new ObjectSelector(Collections.<AnObject>emptySet(), disk, Arrays.asList(
				new SelectorFunction("host", SelectorType.MATCH, "web*"), new SelectorFunction("disk", SelectorType.MATCH, "c")),
				false, null, null, null, null);
		assertFalse(sel.isSelectorRequired());
		sel.init();
		assertEquals(Arrays.asList("web1/c", "web2/c"), paths(sel.getSelectedObjects()));

		// chosen objects win over the selectors
		sel = new ObjectSelector(Collections.singleton(disks.get(hosts.get(2)).get(1)), disk,
				Collections.singleton(new SelectorFunction("host", SelectorType.MATCH, "web*")), false, null, null, null, null);
		sel.init();
		// db1/d comes back even though the web* selector alone would exclude db1.
		assertEquals(Arrays.asList("db1/d"), paths(sel.getSelectedObjects()));

		assertFalse(new ObjectSelector(Collections.<AnObject>emptySet(), disk, null, false, null, null, null, null).isSelectorRequired());
		// A selector whose pattern is AnObject.ITERATOR_NAME makes a selector required, while a
		// null selector list does not.
		assertTrue(new ObjectSelector(Collections.<AnObject>emptySet(), host, Collections.singleton(
				new SelectorFunction("host", SelectorType.MATCH, AnObject.ITERATOR_NAME)), false, null, null, null, null).isSelectorRequired());
	}

	private static List<String> paths(Collection<AnObjectInterface> objects)
	{
		List<String> ret = new ArrayList<String>();
		for (AnObjectInterface o : objects)
		{
			ret.add(((AnObject) o).getPath());
		}
		return ret;
	}
}
