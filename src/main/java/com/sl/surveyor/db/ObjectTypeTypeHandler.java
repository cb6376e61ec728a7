/*
 * MyBatis handler that writes an object type as its path and reads a path back through
 * toObjectType. All three read methods share toObjectType, and NameToObjectTypeHandler also calls
 * it for its member_type column.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

import com.sl.surveyor.App;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;

/**
 * Stores an object type as VARCHAR, its path. A path is read back as the type of the loaded
 * hierarchy, else as one of the built-in types, else as an unavailable type keeping the path.
 */
public class ObjectTypeTypeHandler extends BaseTypeHandler<ObjectType>
{
	/**
	 * Fallback types, matched by exact path when the data layer has no type for that path, for
	 * example before any hierarchy is loaded.
	 */
	private static final ObjectType[] BUILT_IN = { ObjectType.SYSTEM, ObjectType.INSTANCE, ObjectType.GROUP,
			ObjectType.MIXED, ObjectType.UNKNOWN };

	@Override
	public void setParameter(PreparedStatement ps, int i, ObjectType parameter, JdbcType jdbcType)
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
	public void setNonNullParameter(PreparedStatement ps, int i, ObjectType parameter, JdbcType jdbcType)
			throws SQLException
	{
		ps.setString(i, parameter.getPath());
	}

	@Override
	public ObjectType getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		return toObjectType(rs.getString(columnName));
	}

	@Override
	public ObjectType getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		return toObjectType(rs.getString(columnIndex));
	}

	@Override
	public ObjectType getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		return toObjectType(cs.getString(columnIndex));
	}

	/**
	 * The type with the given path: from the loaded hierarchy, else a built-in type, else an
	 * unavailable type keeping the path; null for a null path.
	 */
	public static ObjectType toObjectType(String path)
	{
		if (path == null)
		{
			return null;
		}
		DataLayer data = App.getData();
		// Checked first, so a loaded type wins over a built-in type with the same path. When
		// App.getData() is null or has no types yet, the built-ins are still tried.
		if (data != null && data.getObjectTypes() != null)
		{
			ObjectType type = data.getObjectTypes().getByPath(path);
			if (type != null)
			{
				return type;
			}
		}
		for (ObjectType type : BUILT_IN)
		{
			// The comparison is exact and case-sensitive.
			if (type.getPath().equals(path))
			{
				return type;
			}
		}
		// A fresh instance is made on each call, so two reads of the same unknown path give two
		// different objects that share the path.
		return new UnavailableObjectType(path);
	}
}
