/*
 * Checks BooleanTypeHandler and LongDateTypeHandler on an in-memory Derby table. The table is
 * created before each test and dropped after it, so every test starts with an empty t. Rows are
 * written through the handlers' setParameter. They are read back through the handlers, both by
 * column label and by index, and also as raw column values to pin down the stored form.
 */
package com.sl.surveyor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The handlers against embedded Derby, with the column types of the internal schema: booleans
 * as SMALLINT, dates as BIGINT milliseconds.
 */
class TypeHandlersTest
{
	/**
	 * Opened per test in open and closed in close; the shared in-memory database name means the
	 * table must be dropped, or the next CREATE TABLE would fail.
	 */
	private Connection c;

	@BeforeEach
	void open() throws SQLException
	{
		c = DriverManager.getConnection("jdbc:derby:memory:typehandlers;create=true");
		try (Statement s = c.createStatement())
		{
			s.execute("CREATE TABLE t (id INT, flag SMALLINT, stamp BIGINT)");
		}
	}

	@AfterEach
	void close() throws SQLException
	{
		try (Statement s = c.createStatement())
		{
			s.execute("DROP TABLE t");
		}
		c.close();
	}

	private void insert(int id, Boolean flag, Date stamp) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?, ?)"))
		{
			ps.setInt(1, id);
			// The flag is set to NULL first, and only a non-null flag is then written through the
			// handler, so row 3 keeps SQL NULL in that column.
			ps.setNull(2, java.sql.Types.SMALLINT);
			if (flag != null)
			{
				new BooleanTypeHandler().setParameter(ps, 2, flag, null);
			}
			// The date handler is also given null for rows 2 and 3; the test expects those rows to
			// read back as null.
			new LongDateTypeHandler().setParameter(ps, 3, stamp, null);
			ps.executeUpdate();
		}
	}

	@Test
	void booleansAndDatesRoundTrip() throws SQLException
	{
		Date when = new Date(1700000000123L);
		insert(1, true, when);
		insert(2, false, null);
		insert(3, null, null);
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT id, flag, stamp FROM t ORDER BY id"))
		{
			BooleanTypeHandler b = new BooleanTypeHandler();
			LongDateTypeHandler d = new LongDateTypeHandler();
			assertTrue(rs.next());
			assertTrue(b.getResult(rs, "flag"));
			assertEquals(when, d.getResult(rs, "stamp"));
			// The raw column holds the Date's getTime milliseconds unchanged, here 1700000000123.
			assertEquals(when.getTime(), rs.getLong("stamp"));
			assertTrue(rs.next());
			assertFalse(b.getResult(rs, 2));
			assertNull(d.getResult(rs, 3));
			assertTrue(rs.next());
			// Row 3's NULL flag comes back as false, not null, so callers cannot tell a missing
			// flag from false.
			assertFalse(b.getResult(rs, "flag"), "NULL reads as false");
		}
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT flag FROM t WHERE id = 1"))
		{
			rs.next();
			// true is stored as the SMALLINT 1.
			assertEquals(1, rs.getInt(1));
		}
	}
}
