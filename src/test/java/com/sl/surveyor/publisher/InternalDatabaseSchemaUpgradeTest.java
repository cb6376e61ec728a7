/*
 * Checks that the stored-output schema upgrade on an in-memory Derby database widens or adds the
 * needed columns, creates the owner table, and changes nothing when it runs a second time. The
 * schema is compared as text, one line per column and index.
 */
package com.sl.surveyor.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;

class InternalDatabaseSchemaUpgradeTest
{
	@Test
	void addsStoredOutputColumnsAndTableOnce() throws SQLException
	{
		EmbeddedDataSource ds = new EmbeddedDataSource();
		// The memory: prefix keeps the database in RAM, and "create" makes it on first connect.
		ds.setDatabaseName("memory:upgrade");
		ds.setCreateDatabase("create");
		try (Connection c = ds.getConnection(); Statement s = c.createStatement())
		{
			// These minimal tables stand for an older schema; email.filename is 32 wide here and
			// is expected to grow to 64.
			s.executeUpdate("CREATE TABLE event_instance (id INT PRIMARY KEY)");
			s.executeUpdate("CREATE TABLE email (id INT PRIMARY KEY, filename VARCHAR(32))");
		}
		InternalDatabaseSchemaUpgrade.ensureStoredOutputProvenance(ds);
		String before = describe(ds);
		// Running the upgrade a second time must not add columns or indexes, so the description
		// stays the same.
		InternalDatabaseSchemaUpgrade.ensureStoredOutputProvenance(ds);
		assertEquals(before, describe(ds));
		// Derby stores unquoted names in upper case, hence the upper-case checks.
		assertTrue(before.contains("EVENT_INSTANCE.ORIGIN_LICENSE_EVIDENCE:1024"), before);
		assertTrue(before.contains("EMAIL.FILENAME:64"), before);
		assertTrue(before.contains("PUBLISHED_OUTPUT_OWNER.CANONICAL_LOCATION_KEY:1024"), before);
	}

	private static String describe(EmbeddedDataSource ds) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		try (Connection c = ds.getConnection())
		{
			DatabaseMetaData md = c.getMetaData();
			// APP is Derby's default schema when no user is given, so the tables created above
			// live there.
			try (ResultSet rs = md.getColumns(null, "APP", null, null))
			{
				while (rs.next())
					sb.append(rs.getString("TABLE_NAME")).append('.').append(rs.getString("COLUMN_NAME")).append(':')
						.append(rs.getInt("COLUMN_SIZE")).append('\n');
			}
			// Listing the owner table's indexes makes a duplicate index created by a second run
			// show up in the comparison.
			try (ResultSet rs = md.getIndexInfo(null, "APP", "PUBLISHED_OUTPUT_OWNER", false, false))
			{
				while (rs.next())
					sb.append(rs.getString("INDEX_NAME")).append('\n');
			}
		}
		return sb.toString();
	}
}
