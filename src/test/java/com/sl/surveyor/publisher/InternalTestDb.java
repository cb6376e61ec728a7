/*
 * Builds in-memory Derby databases from the application's init script, and MyBatis session
 * factories over them, for tests in this package. create runs the script and an optional job
 * sequence in one transaction, and sessions registers type handlers, aliases and mappers in a
 * fixed order.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.db.BooleanTypeHandler;
import com.sl.surveyor.db.LongDateTypeHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.derby.tools.ij;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.TypeHandler;

/**
 * An in-memory internal database made the way App makes a new one: derbyInit.sql in one
 * transaction, then job_id_seq; and a MyBatis set-up like App's.
 */
public final class InternalTestDb
{
	/**
	 * The path is relative to the working directory, so tests must run from the project root.
	 */
	public static final String SCRIPT = "src/main/webapp/WEB-INF/classes/derbyInit.sql";

	private InternalTestDb()
	{
	}

	/** withJobSequence false leaves out job_id_seq, as a restore does until the jobs are back. */
	public static EmbeddedDataSource create(String name, boolean withJobSequence) throws Exception
	{
		EmbeddedDataSource ds = new EmbeddedDataSource();
		// The nanoTime suffix gives every call a fresh database, so tests with the same name never
		// share data.
		ds.setDatabaseName("memory:" + name + System.nanoTime());
		ds.setCreateDatabase("create");
		try (Connection c = ds.getConnection(); InputStream in = new FileInputStream(SCRIPT))
		{
			// With autocommit off, the script and the sequence commit together or not at all.
			c.setAutoCommit(false);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// runScript returns the number of failed statements; the captured output holds their
			// text for the exception.
			if (ij.runScript(c, in, "UTF-8", out, "UTF-8") > 0)
			{
				throw new SQLException(out.toString("UTF-8"));
			}
			if (withJobSequence)
			{
				c.createStatement().executeUpdate("CREATE SEQUENCE job_id_seq AS BIGINT START WITH 1");
			}
			c.commit();
		}
		return ds;
	}

	/** Items: type handler instances, classes to alias by simple name, and mappers (added last). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static SqlSessionFactory sessions(DataSource ds, Object... items)
	{
		Configuration config = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
		// boolean and Date columns use the project's handlers before any item is added.
		config.getTypeHandlerRegistry().register(boolean.class, new BooleanTypeHandler());
		config.getTypeHandlerRegistry().register(Date.class, new LongDateTypeHandler());
		for (Object item : items)
		{
			if (item instanceof TypeHandler)
			{
				// Any item that is not a TypeHandler must be a Class, or the cast fails.
				config.getTypeHandlerRegistry().register((TypeHandler) item);
			}
			else if (!((Class<?>) item).isInterface())
			{
				config.getTypeAliasRegistry().registerAlias((Class<?>) item);
			}
		}
		// A second pass adds the mappers last, so the aliases and handlers their mappings name are
		// already registered.
		for (Object item : items)
		{
			if (item instanceof Class && ((Class<?>) item).isInterface())
			{
				config.addMapper((Class<?>) item);
			}
		}
		return new SqlSessionFactoryBuilder().build(config);
	}
}
