/*
 * MyBatis handler that stores a report delivery option as the enum constant's name and parses it
 * back through ReportOption.getEnum, keeping SQL NULL as null.
 */
package com.sl.surveyor.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

import com.sl.surveyor.publisher.ReportTarget.ReportOption;

/**
 * Stores a report delivery option as VARCHAR, its constant name, the same form the schedule
 * export writes.
 */
public class ReportOptionTypeHandler extends BaseTypeHandler<ReportOption>
{
	@Override
	public void setParameter(PreparedStatement ps, int i, ReportOption parameter, JdbcType jdbcType)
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
	public void setNonNullParameter(PreparedStatement ps, int i, ReportOption parameter, JdbcType jdbcType)
			throws SQLException
	{
		// Uses name() rather than toString(), so the stored text is the constant name however the
		// enum renders itself.
		ps.setString(i, parameter.name());
	}

	@Override
	public ReportOption getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		return toOption(rs.getString(columnName));
	}

	@Override
	public ReportOption getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		return toOption(rs.getString(columnIndex));
	}

	@Override
	public ReportOption getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		return toOption(cs.getString(columnIndex));
	}

	private static ReportOption toOption(String s)
	{
		// Null is handled here, so getEnum only ever receives a column value that was present;
		// what it returns for text matching no constant depends on getEnum.
		return s == null ? null : ReportOption.getEnum(s);
	}
}
