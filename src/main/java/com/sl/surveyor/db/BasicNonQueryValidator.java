/*
 * Lets the Tomcat JDBC pool check a connection with Connection.isValid instead of running a query;
 * the pool builds it by class name through its public no-argument constructor.
 */
package com.sl.surveyor.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.pool.Validator;

/**
 * Validates pooled connections through the driver's own check instead of a validation query.
 * Named by class in the pool properties (DBUtils).
 */
public class BasicNonQueryValidator implements Validator
{
	static final int TIMEOUT_SECONDS = 5;

	public BasicNonQueryValidator()
	{
	}

	@Override
	public boolean validate(Connection connection, int validateAction)
	{
		try
		{
			// validateAction is ignored, so every kind of pool check uses the same test with a
			// 5-second limit.
			return connection.isValid(TIMEOUT_SECONDS);
		}
		catch (SQLException e)
		{
			// A failing check reports the connection as invalid instead of throwing.
			return false;
		}
	}
}
