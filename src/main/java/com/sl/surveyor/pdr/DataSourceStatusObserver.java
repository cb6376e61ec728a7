/*
 * Observes datasource status events and, in DAS mode only, writes the new status of the datasource
 * into an App DB table. Each update opens its own connection, makes sure the table exists, and
 * then replaces the one row for this DAS and that datasource. removeDasDataSourceStatus clears all
 * rows of this DAS. SQL failures are logged, not thrown, so status events never fail because of
 * the table.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.datastorage.AppDatabaseConnector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * In DAS mode, records the status of each datasource of this DAS in the App DB table
 * das_datasource_status (das_name, datasource_name, status, updated), one row per datasource, so
 * that the status of all DAS instances can be seen in one place. The table is created when
 * missing.
 */
public class DataSourceStatusObserver implements Observer
{
	private static final Logger logger = Logger.getLogger(DataSourceStatusObserver.class);

	static final String TABLE = "das_datasource_status";
	private static final String CREATE = "CREATE TABLE " + TABLE
			+ " (das_name VARCHAR(255) NOT NULL, datasource_name VARCHAR(255) NOT NULL, status VARCHAR(32) NOT NULL, updated BIGINT NOT NULL)";

	/**
	 * Fixed at construction; every row this instance writes or deletes is keyed by it.
	 */
	private final String dasName;

	public DataSourceStatusObserver(String dasName)
	{
		this.dasName = dasName;
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Other notifications from the same Observable, and any event outside DAS mode, are
		// ignored.
		if (!(arg instanceof DatasourceStatusEvent) || !App.isDas())
		{
			return;
		}
		DatasourceStatusEvent ev = (DatasourceStatusEvent) arg;
		Datasource ds = ev.getSource();
		// Without a datasource or a new status there is nothing to key or record.
		if (ds == null || ev.getNewStatus() == null)
		{
			return;
		}
		try (Connection c = AppDatabaseConnector.getConnection())
		{
			// Checked on every event, so the table is created on the first use after it goes
			// missing.
			ensureTable(c);
			try (PreparedStatement del = c.prepareStatement("DELETE FROM " + TABLE + " WHERE das_name = ? AND datasource_name = ?");
					PreparedStatement ins = c.prepareStatement("INSERT INTO " + TABLE
							+ " (das_name, datasource_name, status, updated) VALUES (?, ?, ?, ?)"))
			{
				del.setString(1, dasName);
				del.setString(2, ds.getName());
				// Delete followed by insert keeps at most one row per DAS and datasource, whatever
				// rows were there before.
				del.executeUpdate();
				ins.setString(1, dasName);
				ins.setString(2, ds.getName());
				ins.setString(3, ev.getNewStatus().name());
				// The update time is stored as epoch milliseconds, which is why the column is
				// BIGINT.
				ins.setLong(4, System.currentTimeMillis());
				ins.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			// the App DB itself may be the datasource that went offline
			logger.debug("Unable to record the status of " + ds.getName() + ": " + e.getMessage());
		}
	}

	/** Delete the status rows of this DAS. */
	public void removeDasDataSourceStatus()
	{
		try (Connection c = AppDatabaseConnector.getConnection())
		{
			ensureTable(c);
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE das_name = ?"))
			{
				ps.setString(1, dasName);
				ps.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			// Logged at warn, unlike update's debug, since removal is an explicit request.
			logger.warn("Unable to remove the datasource status of " + dasName + ": " + e.getMessage());
		}
	}

	private static void ensureTable(Connection c) throws SQLException
	{
		DatabaseMetaData md = c.getMetaData();
		// getTables matches the name as the database stores it, and some databases fold unquoted
		// names to upper case, so both spellings are tried before creating the table.
		for (String name : new String[] { TABLE, TABLE.toUpperCase() })
		{
			try (ResultSet rs = md.getTables(null, null, name, new String[] { "TABLE" }))
			{
				if (rs.next())
				{
					return;
				}
			}
		}
		try (Statement st = c.createStatement())
		{
			st.executeUpdate(CREATE);
		}
	}
}
