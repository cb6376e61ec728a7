/*
 * MyBatis handler that writes a java.util.Date as BIGINT epoch milliseconds and reads such a
 * column back into a new Date, keeping SQL NULL as null in both directions.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores dates as BIGINT milliseconds since the epoch; NULL stays null both ways.
 */
public class LongDateTypeHandler extends BaseTypeHandler<Date>
{
	@Override
	public void setParameter(PreparedStatement ps, int i, Date parameter, JdbcType jdbcType) throws SQLException
	{
		if (parameter == null)
		{
			// NULL is bound with BIGINT as its SQL type, the same type that the non-null path
			// writes.
			ps.setNull(i, Types.BIGINT);
		}
		else
		{
			setNonNullParameter(ps, i, parameter, jdbcType);
		}
	}

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Date parameter, JdbcType jdbcType)
			throws SQLException
	{
		ps.setLong(i, parameter.getTime());
	}

	@Override
	public Date getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		// getLong returns 0 for SQL NULL, so wasNull is checked after the read; without that check
		// a NULL column would read as a Date of 0 milliseconds instead of null.
		long millis = rs.getLong(columnName);
		return rs.wasNull() ? null : new Date(millis);
	}

	@Override
	public Date getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		long millis = rs.getLong(columnIndex);
		return rs.wasNull() ? null : new Date(millis);
	}

	@Override
	public Date getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		long millis = cs.getLong(columnIndex);
		return cs.wasNull() ? null : new Date(millis);
	}
}
