/*
 * Maps MetaGroup objects to rows of meta_groups with plain JDBC. Each call opens its own
 * connection and closes it through try-with-resources. SQLExceptions are wrapped in DBException,
 * naming the builder where there is one. Each write commits explicitly only when the connection is
 * not in auto-commit mode.
 */
package com.sl.surveyor.group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import com.sl.surveyor.db.DBException;

/**
 * Stores group builders in the meta_groups table of the internal database (plain JDBC).
 */
public class MetaGroupStore
{
	/**
	 * The column order must match the parameter indexes in setValues and the result indexes in
	 * loadAll, where id comes first as index 1.
	 */
	private static final String COLUMNS = "name, member_type, property_name, condition_expr, scheduled, parent_group_id";

	private final DataSource ds;

	public MetaGroupStore(DataSource ds)
	{
		this.ds = ds;
	}

	public List<MetaGroup> loadAll()
	{
		List<MetaGroup> ret = new ArrayList<MetaGroup>();
		try (Connection c = ds.getConnection();
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select id, " + COLUMNS + " from meta_groups order by id"))
		{
			while (rs.next())
			{
				// Result indexes are shifted by one because of the leading id. scheduled is stored
				// as an int, and any nonzero value is true.
				MetaGroup mg = new MetaGroup(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6) != 0);
				mg.setId(rs.getInt(1));
				int parent = rs.getInt(7);
				// getInt returns 0 for SQL null, so wasNull tells a null parent (the root) apart
				// from a stored 0.
				mg.setParentGroupId(rs.wasNull() ? null : parent);
				ret.add(mg);
			}
		}
		catch (SQLException e)
		{
			throw new DBException("Unable to load the group builders", e);
		}
		return ret;
	}

	/** Inserts the builder and sets its id. */
	public void insert(MetaGroup mg)
	{
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("insert into meta_groups (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS))
		{
			setValues(ps, mg);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys())
			{
				// The first generated key becomes the builder's new id.
				keys.next();
				mg.setId(keys.getInt(1));
			}
			commit(c);
		}
		catch (SQLException e)
		{
			throw new DBException("Unable to store the group builder " + mg.getName(), e);
		}
	}

	public void update(MetaGroup mg)
	{
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("update meta_groups set name = ?, member_type = ?, property_name = ?, "
						+ "condition_expr = ?, scheduled = ?, parent_group_id = ? where id = ?"))
		{
			setValues(ps, mg);
			// Index 7 is the where clause, after the six columns that setValues fills.
			ps.setInt(7, mg.getId());
			ps.executeUpdate();
			commit(c);
		}
		catch (SQLException e)
		{
			throw new DBException("Unable to store the group builder " + mg.getName(), e);
		}
	}

	public void deleteAll()
	{
		try (Connection c = ds.getConnection(); Statement s = c.createStatement())
		{
			s.executeUpdate("delete from meta_groups");
			commit(c);
		}
		catch (SQLException e)
		{
			throw new DBException("Unable to delete the group builders", e);
		}
	}

	private static void setValues(PreparedStatement ps, MetaGroup mg) throws SQLException
	{
		ps.setString(1, mg.getName());
		ps.setString(2, mg.getMemberTypePath());
		ps.setString(3, mg.getPropertyName());
		// Nulls are set with an explicit SQL type because setNull needs one; the condition goes in
		// as a CLOB.
		if (mg.getCondition() == null)
			ps.setNull(4, Types.CLOB);
		else
			ps.setString(4, mg.getCondition());
		// true is stored as 1 and false as 0, matching the nonzero test in loadAll.
		ps.setInt(5, mg.isScheduled() ? 1 : 0);
		if (mg.getParentGroupId() == null)
			ps.setNull(6, Types.INTEGER);
		else
			ps.setInt(6, mg.getParentGroupId());
	}

	private static void commit(Connection c) throws SQLException
	{
		if (!c.getAutoCommit())
		{
			c.commit();
		}
	}
}
