/*
 * Wraps each mapper call in its own SqlSession, opened from the factory and closed in finally.
 * Single-row writes open the session with autocommit. replaceProperties uses a manual session, so
 * the delete and all inserts commit together; on failure they are dropped when the session closes
 * uncommitted.
 */
package com.sl.surveyor.group;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * Stores the group property definitions and the groups' values for them through
 * GroupPropertyMapper. Deleting a definition deletes its values (ON DELETE CASCADE).
 */
public class GroupPropertyStore
{
	private final SqlSessionFactory ssFactory;

	public GroupPropertyStore(SqlSessionFactory ssFactory)
	{
		this.ssFactory = ssFactory;
	}

	public List<GroupPropertyDefRecord> loadDefinitions()
	{
		// Reads need no commit, so a default session is used.
		SqlSession session = ssFactory.openSession();
		try
		{
			return session.getMapper(GroupPropertyMapper.class).selectDefs();
		}
		finally
		{
			session.close();
		}
	}

	public List<GroupPropertyRecord> loadProperties()
	{
		SqlSession session = ssFactory.openSession();
		try
		{
			return session.getMapper(GroupPropertyMapper.class).selectProperties();
		}
		finally
		{
			session.close();
		}
	}

	/** Inserts the definition and sets its id. */
	public void insertDefinition(GroupPropertyDefRecord def)
	{
		SqlSession session = ssFactory.openSession(true);
		try
		{
			session.getMapper(GroupPropertyMapper.class).insertDef(def);
		}
		finally
		{
			session.close();
		}
	}

	public void updateDefinition(GroupPropertyDefRecord def)
	{
		SqlSession session = ssFactory.openSession(true);
		try
		{
			session.getMapper(GroupPropertyMapper.class).updateDef(def);
		}
		finally
		{
			session.close();
		}
	}

	public void deleteDefinition(int id)
	{
		SqlSession session = ssFactory.openSession(true);
		try
		{
			session.getMapper(GroupPropertyMapper.class).deleteDef(id);
		}
		finally
		{
			session.close();
		}
	}

	/** Replaces every stored value by the given ones in one transaction. */
	public void replaceProperties(List<GroupPropertyRecord> values)
	{
		// Not autocommit: without the commit below nothing is kept, and an exception before it
		// leaves the old values in place.
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupPropertyMapper mapper = session.getMapper(GroupPropertyMapper.class);
			// An empty list therefore clears every value.
			mapper.deleteAllProperties();
			for (GroupPropertyRecord r : values)
			{
				mapper.insertProperty(r);
			}
			session.commit();
		}
		finally
		{
			session.close();
		}
	}
}
