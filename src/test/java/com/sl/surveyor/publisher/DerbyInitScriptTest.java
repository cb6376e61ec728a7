package com.sl.surveyor.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DerbyInitScriptTest
{
	/**
	 * A new database has the tables App requires, and the upgrades App runs on each start find
	 * their columns present.
	 */
	@Test
	void newDatabaseHasTheFinalSchema() throws Exception
	{
		DataSource ds = InternalTestDb.create("init", true);
		InternalDatabaseSchemaUpgrade.ensureStoredOutputProvenance(ds);
		try (Connection c = ds.getConnection(); Statement s = c.createStatement())
		{
			for (String table : new String[] { "GROUPS", "GROUP_PROPERTY_DEF", "GROUP_PROPERTIES", "SCHEDULE", "S_VIEW" })
			{
				s.executeQuery("SELECT 1 FROM " + table + " WHERE 1=0").close();
			}
			assertThrows(SQLException.class, () -> s.executeUpdate("ALTER TABLE schedule_target ADD title_name VARCHAR(255)"));
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM published_output_owner"))
			{
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		}
	}
}
