/*
 * Finds or creates rows for object types, objects and their properties on a connection the caller
 * supplies, by selecting first and inserting only what is missing. getObjectId climbs the parent
 * chain recursively, resolving each parent's type and row first so the child's parent_id is known,
 * and can then rewrite the object's property rows. Every public call first runs ensureTables,
 * whose result is remembered per instance, and every lookup goes through selectId.
 */
package com.sl.surveyor.datastorage;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes object types, objects and their properties into the App DB, where the App DB datasource
 * discovers them: das_object_types (id, path), das_objects (id, type_id, name, parent_id) and
 * das_object_properties (object_id, name, value). Missing tables are created. The caller owns the
 * connection and its transaction.
 */
public class DataStorer
{
	private static final Logger logger = Logger.getLogger(DataStorer.class);

	static final String TYPES_TABLE = "das_object_types";
	static final String OBJECTS_TABLE = "das_objects";
	static final String PROPERTIES_TABLE = "das_object_properties";

	/**
	 * Each entry holds a table name and the statement that creates it; ids are identity columns,
	 * so inserts leave them out.
	 */
	private static final String[][] TABLES = {
			{ TYPES_TABLE, "CREATE TABLE " + TYPES_TABLE
					+ " (id INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, path VARCHAR(1024) NOT NULL)" },
			{ OBJECTS_TABLE, "CREATE TABLE " + OBJECTS_TABLE
					+ " (id INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, type_id INTEGER NOT NULL, name VARCHAR(1024) NOT NULL, parent_id INTEGER)" },
			{ PROPERTIES_TABLE, "CREATE TABLE " + PROPERTIES_TABLE
					+ " (object_id INTEGER NOT NULL, name VARCHAR(1024) NOT NULL, value VARCHAR(4000))" } };

	/**
	 * Kept per instance, so each new DataStorer checks the catalog once and then skips the check.
	 */
	private boolean tablesChecked;

	/**
	 * The id of the type (by path); with create a missing type is added, else null is returned for
	 * it.
	 */
	public Integer getObjectTypeId(Connection c, ObjectType type, boolean create) throws SQLException
	{
		ensureTables(c);
		Integer id = selectId(c, "SELECT id FROM " + TYPES_TABLE + " WHERE path = ?", type.getPath());
		if (id == null && create)
		{
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TYPES_TABLE + " (path) VALUES (?)"))
			{
				ps.setString(1, type.getPath());
				ps.executeUpdate();
			}
			// After the insert, the new id is read back with the same select rather than taken
			// from generated keys.
			id = selectId(c, "SELECT id FROM " + TYPES_TABLE + " WHERE path = ?", type.getPath());
		}
		return id;
	}

	/**
	 * The id of the object of that type, name and parent. With create a missing object (and its
	 * missing parents) is added, else null is returned for it. With updateProps the stored
	 * properties of the object are replaced by its present ones (null values left out).
	 */
	public Integer getObjectId(Connection c, Integer objectTypeId, ObjectType type, AnObject o, boolean create, boolean updateProps)
			throws SQLException
	{
		ensureTables(c);
		Integer parentId = null;
		AnObject parent = o.getParent();
		// An object whose parent has no type is stored at the top level, with parent_id NULL.
		if (parent != null && parent.getType() != null)
		{
			Integer parentTypeId = getObjectTypeId(c, parent.getType(), create);
			// Without create, a parent whose type or row is missing makes the whole lookup return
			// null, since no child row could point at it.
			parentId = parentTypeId == null ? null : getObjectId(c, parentTypeId, parent.getType(), parent, create, false);
			if (parentId == null)
			{
				return null;
			}
		}
		// With parent 7 the query ends in parent_id = ? and takes three parameters; with no parent
		// it ends in parent_id IS NULL and takes two.
		String select = "SELECT id FROM " + OBJECTS_TABLE + " WHERE type_id = ? AND name = ? AND "
				+ (parentId == null ? "parent_id IS NULL" : "parent_id = ?");
		Integer id = selectId(c, select, objectTypeId, o.getName(), parentId);
		if (id == null && create)
		{
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + OBJECTS_TABLE + " (type_id, name, parent_id) VALUES (?, ?, ?)"))
			{
				ps.setInt(1, objectTypeId);
				ps.setString(2, o.getName());
				if (parentId == null)
				{
					ps.setNull(3, java.sql.Types.INTEGER);
				}
				else
				{
					ps.setInt(3, parentId);
				}
				ps.executeUpdate();
			}
			id = selectId(c, select, objectTypeId, o.getName(), parentId);
			logger.debug("Stored " + type.getPath() + " object " + o.getName() + " as " + id);
		}
		// Properties are written for found and newly created objects alike, but only for the
		// object itself, because parents are looked up with updateProps false.
		if (id != null && updateProps)
		{
			storeProperties(c, id, o.getProperties());
		}
		return id;
	}

	private void storeProperties(Connection c, int objectId, Map<String, Object> props) throws SQLException
	{
		// All old rows are deleted first, so a property missing from the new map disappears, and
		// an empty or null map just clears them.
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + PROPERTIES_TABLE + " WHERE object_id = ?"))
		{
			ps.setInt(1, objectId);
			ps.executeUpdate();
		}
		if (props == null || props.isEmpty())
		{
			return;
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + PROPERTIES_TABLE + " (object_id, name, value) VALUES (?, ?, ?)"))
		{
			for (Map.Entry<String, Object> e : props.entrySet())
			{
				// Null values are left out, so a property set to null is removed rather than
				// stored.
				if (e.getValue() != null)
				{
					ps.setInt(1, objectId);
					ps.setString(2, e.getKey());
					// Values are stored as text, for example 42 as "42".
					ps.setString(3, String.valueOf(e.getValue()));
					ps.addBatch();
				}
			}
			ps.executeBatch();
		}
	}

	private static Integer selectId(Connection c, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			int i = 1;
			for (Object p : params)
			{
				// A null parameter is skipped without using up a placeholder, which matches the IS
				// NULL form having one fewer ?: type 3, name a and no parent bind positions 1 and
				// 2 only.
				if (p != null)
				{
					ps.setObject(i++, p);
				}
			}
			try (ResultSet rs = ps.executeQuery())
			{
				// If duplicates exist, the first matching row wins.
				return rs.next() ? rs.getInt(1) : null;
			}
		}
	}

	private void ensureTables(Connection c) throws SQLException
	{
		if (tablesChecked)
		{
			return;
		}
		DatabaseMetaData md = c.getMetaData();
		for (String[] t : TABLES)
		{
			if (!tableExists(md, t[0]))
			{
				try (Statement st = c.createStatement())
				{
					st.executeUpdate(t[1]);
				}
				logger.info("Created App DB table " + t[0]);
			}
		}
		tablesChecked = true;
	}

	static boolean tableExists(DatabaseMetaData md, String table) throws SQLException
	{
		// The name is tried both as given and in upper case, for catalogs that store unquoted
		// names in upper case.
		for (String name : new String[] { table, table.toUpperCase() })
		{
			try (ResultSet rs = md.getTables(null, null, name, new String[] { "TABLE" }))
			{
				if (rs.next())
				{
					return true;
				}
			}
		}
		return false;
	}
}
