/*
 * Writes groups and their member records through the MyBatis GroupMapper, opening one SqlSession
 * per call and closing it in a finally block. insert and update write the group row and its member
 * rows in one session and commit once at the end. A dynamic group is stored with its condition and
 * no member rows. A static group gets one member row per non-group child, keyed by name and type.
 * Subgroups are never member rows; they are stored as groups of their own that point to a parent
 * id.
 */
package com.sl.surveyor.group;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

import com.sl.surveyor.data.AnObject;

/**
 * Stores groups and their member objects in the internal database through GroupMapper. Subgroups are
 * linked by their parent id; deleting a group deletes its subgroups, members and property values
 * with it (ON DELETE CASCADE).
 */
public class GroupStore
{
	/**
	 * Supplies a fresh session for each call; no session is kept between calls.
	 */
	private final SqlSessionFactory ssFactory;

	public GroupStore(SqlSessionFactory ssFactory)
	{
		this.ssFactory = ssFactory;
	}

	/** Every stored group, with its parentId set and no members yet. */
	public List<AnGroupImpl> loadAll()
	{
		// Reads need no commit; the session is only closed.
		SqlSession session = ssFactory.openSession();
		try
		{
			return session.getMapper(GroupMapper.class).selectGroups();
		}
		finally
		{
			session.close();
		}
	}

	public List<GroupMemberRecord> loadMembers()
	{
		SqlSession session = ssFactory.openSession();
		try
		{
			return session.getMapper(GroupMapper.class).selectMembers();
		}
		finally
		{
			session.close();
		}
	}

	/** Inserts the group with its member objects and sets its id; returns the id. */
	public int insert(AnGroupImpl group, Integer parentId)
	{
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupMapper mapper = session.getMapper(GroupMapper.class);
			// The kind of row depends on the class: a dynamic group passes its condition, and a
			// static one passes null and gets member rows instead.
			boolean dynamic = group instanceof AnDynamicGroup;
			mapper.insertGroup(group, parentId, dynamic, dynamic ? ((AnDynamicGroup) group).getCondition() : null);
			if (!dynamic)
			{
				// Runs after insertGroup so that group.getId() holds the new id that the member
				// rows refer to.
				insertMembers(mapper, group);
			}
			// One commit covers the group row and all of its member rows together.
			session.commit();
			return group.getId();
		}
		finally
		{
			session.close();
		}
	}

	/** Rewrites the group's row and replaces its stored member objects by its current ones. */
	public void update(AnGroupImpl group, Integer parentId)
	{
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupMapper mapper = session.getMapper(GroupMapper.class);
			boolean dynamic = group instanceof AnDynamicGroup;
			mapper.updateGroup(group, parentId, dynamic ? ((AnDynamicGroup) group).getCondition() : null);
			// Old member rows are deleted for both kinds, so a dynamic group keeps none and a
			// static one has all of its rows written anew.
			mapper.deleteMembers(group.getId());
			if (!dynamic)
			{
				insertMembers(mapper, group);
			}
			session.commit();
		}
		finally
		{
			session.close();
		}
	}

	private static void insertMembers(GroupMapper mapper, AnGroupImpl group)
	{
		for (AnObject o : group.getChildren())
		{
			// Subgroups are skipped here because they are linked by their own parent id.
			if (!(o instanceof AnGroup))
			{
				mapper.insertMember(new GroupMemberRecord(group.getId(), o.getName(), o.getType()));
			}
		}
	}

	/** Deletes the group and, with it, its subgroups. */
	public void delete(int id)
	{
		SqlSession session = ssFactory.openSession();
		try
		{
			session.getMapper(GroupMapper.class).deleteGroup(id);
			session.commit();
		}
		finally
		{
			session.close();
		}
	}
}
