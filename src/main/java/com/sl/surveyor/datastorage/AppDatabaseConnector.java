/*
 * Looks a datasource up by name in the application's data registry, insists that it is a
 * SqlDatasource, and hands back a fresh connection from it; the no-argument form does the same for
 * the datasource configured as the App DB.
 */
package com.sl.surveyor.datastorage;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.SqlDatasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * JDBC connections to the databases behind the application's SQL datasources (the App DB, AMDB,
 * KPI and service databases), opened with the datasource's own connection settings. The caller
 * sets the auto-commit mode and closes the connection.
 */
public class AppDatabaseConnector
{
	private AppDatabaseConnector()
	{
	}

	/** A new connection to the database of the named datasource. */
	public static Connection getConnection(String datasourceName) throws SQLException
	{
		// A missing or non-SQL datasource is reported as SQLException, so callers handle every
		// failure, a bad name included, as a database error.
		Datasource ds = App.getData().getDatasourceByName(datasourceName);
		if (ds == null)
		{
			throw new SQLException("The datasource \"" + datasourceName + "\" does not exist");
		}
		if (!(ds instanceof SqlDatasource))
		{
			throw new SQLException("The datasource \"" + datasourceName + "\" is not a database datasource");
		}
		return ((SqlDatasource) ds).createConnectionDirectly();
	}

	/** A new connection to the App DB (the datasource named by das.appdb.datasource.name). */
	public static Connection getConnection() throws SQLException
	{
		return getConnection(App.getConfig().getAppDBDatasourceName());
	}
}
