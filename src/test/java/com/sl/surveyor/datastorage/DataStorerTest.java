/*
 * Exercises DataStorer against an in-memory Derby database inside one transaction. An object type
 * gets an id only when creation is asked for, and then keeps that id. An object is looked up or
 * inserted under that type id, and its stored properties are rewritten to match the object's
 * current property map. The props helper reads das_object_properties directly, so the test checks
 * the stored rows rather than trusting the storer's own answers.
 */
package com.sl.surveyor.datastorage;

import static org.junit.jupiter.api.Assertions.*;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataStorerTest
{
	@Test
	void storesTypesObjectsAndProperties() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:datastorer;create=true"))
		{
			// All writes stay in one transaction, which is committed only after the last check.
			c.setAutoCommit(false);
			DataStorer ds = new DataStorer();
			ObjectType system = AppDatabaseDatasource.buildObjectType("/system");
			assertEquals(ObjectType.SYSTEM, system);
			assertNull(ds.getObjectTypeId(c, system, false));
			Integer typeId = ds.getObjectTypeId(c, system, true);
			assertEquals(typeId, ds.getObjectTypeId(c, system, true));

			AnObject a = new AnObject("a", system);
			assertNull(ds.getObjectId(c, typeId, system, a, false, false));
			a.setProperty("os", "linux");
			Integer id = ds.getObjectId(c, typeId, system, a, true, true);
			assertEquals(id, ds.getObjectId(c, typeId, system, new AnObject("a", system), true, false));
			assertEquals(Map.of("os", "linux"), props(c, id));
			a.removeProperty("os");
			a.setProperty("cpus", 4);
			// With false and then true as the last two arguments, the existing row is found and
			// its properties are replaced: the os row disappears and the cpus row appears.
			ds.getObjectId(c, typeId, system, a, false, true);
			assertEquals(Map.of("cpus", "4"), props(c, id));

			// a child object brings its parent along
			ObjectType instance = AppDatabaseDatasource.buildObjectType("/system/instance");
			AnObject child = new AnObject("i1", instance, new AnObject("b", system));
			// Only the child is created explicitly, yet the next assertion finds parent b without
			// creating it, so storing the child stored its parent too.
			Integer childId = ds.getObjectId(c, ds.getObjectTypeId(c, instance, true), instance, child, true, false);
			assertNotNull(childId);
			assertNotNull(ds.getObjectId(c, typeId, system, new AnObject("b", system), false, false));
			c.commit();
		}
	}

	private static Map<String, String> props(Connection c, int id) throws Exception
	{
		Map<String, String> ret = new HashMap<>();
		try (Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT name, value FROM das_object_properties WHERE object_id = " + id))
		{
			while (rs.next())
			{
				// Values are read with getString, which is why the integer property 4 is expected
				// back as the text "4".
				ret.put(rs.getString(1), rs.getString(2));
			}
		}
		return ret;
	}
}
