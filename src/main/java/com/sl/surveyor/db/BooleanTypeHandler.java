/*
 * A MyBatis type handler that maps a Java Boolean to a SMALLINT column.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores booleans as SMALLINT 1 (true) or 0 (false); any other number reads as true and NULL as
 * false.
 */
public class BooleanTypeHandler extends BaseTypeHandler<Boolean>
{
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Boolean parameter, JdbcType jdbcType)
			throws SQLException
	{
		// MyBatis calls this only for non-null values; BaseTypeHandler writes nulls itself.
		ps.setShort(i, (short) (parameter.booleanValue() ? 1 : 0));
	}

	@Override
	public Boolean getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		// The NULL-as-false result comes from getInt returning 0 for SQL NULL.
		return Boolean.valueOf(rs.getInt(columnName) != 0);
	}

	@Override
	public Boolean getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		// The same rule applies by column index, and below for the output parameters of callable
		// statements.
		return Boolean.valueOf(rs.getInt(columnIndex) != 0);
	}

	@Override
	public Boolean getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		return Boolean.valueOf(cs.getInt(columnIndex) != 0);
	}
}
