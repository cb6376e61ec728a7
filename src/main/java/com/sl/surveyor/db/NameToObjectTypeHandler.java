/*
 * MyBatis handler that writes a group member as its name. On a read it finds the row's member type
 * and then looks up the object of that type in the application data layer. Reads through a
 * ResultSet go through toObject, which falls back to an unavailable object whenever a step fails.
 * Reads through a CallableStatement skip the lookup and always give an unavailable object without
 * a type.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;

/**
 * Stores an object (a group member) as VARCHAR, its name. When read, the name is resolved in the
 * data layer against the object type held in the column {@value #MEMBER_TYPE_COLUMN} of the same
 * row; a name that cannot be resolved (no such column, no data layer yet, no such object) reads
 * as an unavailable object of that name, and of that type when the row has one. Used from mapper
 * XML under its alias.
 */
public class NameToObjectTypeHandler extends BaseTypeHandler<AnObject>
{
	/**
	 * Column label, matched case-insensitively against every column in the current row's metadata.
	 */
	static final String MEMBER_TYPE_COLUMN = "member_type";

	public NameToObjectTypeHandler()
	{
	}

	@Override
	public void setParameter(PreparedStatement ps, int i, AnObject parameter, JdbcType jdbcType)
			throws SQLException
	{
		if (parameter == null)
		{
			ps.setNull(i, Types.VARCHAR);
		}
		else
		{
			setNonNullParameter(ps, i, parameter, jdbcType);
		}
	}

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, AnObject parameter, JdbcType jdbcType)
			throws SQLException
	{
		ps.setString(i, parameter.getName());
	}

	@Override
	public AnObject getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		return toObject(rs.getString(columnName), rs);
	}

	@Override
	public AnObject getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		return toObject(rs.getString(columnIndex), rs);
	}

	@Override
	public AnObject getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		String name = cs.getString(columnIndex);
		return name == null ? null : new UnavailableAnObject(name);
	}

	/**
	 * Scans all columns rather than one fixed index, so any select that includes a member_type
	 * column works. When the label repeats, a later match overrides an earlier one.
	 */
	private static AnObject toObject(String name, ResultSet rs) throws SQLException
	{
		if (name == null)
		{
			return null;
		}
		String typePath = null;
		ResultSetMetaData md = rs.getMetaData();
		for (int c = 1; c <= md.getColumnCount(); c++)
		{
			if (MEMBER_TYPE_COLUMN.equalsIgnoreCase(md.getColumnLabel(c)))
			{
				typePath = rs.getString(c);
			}
		}
		if (typePath == null)
		{
			return new UnavailableAnObject(name);
		}
		// Resolved the same way as a stored type column, so an unknown path gives an unavailable
		// type rather than null.
		ObjectType type = ObjectTypeTypeHandler.toObjectType(typePath);
		DataLayer data = App.getData();
		// The lookup uses the lowercased name, while the fallback keeps the name as stored; for
		// example "Web01" is looked up as "web01" and, if missing, stays "Web01".
		AnObject obj = data == null ? null : data.getObject(type, name.toLowerCase());
		return obj != null ? obj : new UnavailableAnObject(name, type);
	}
}
