/*
 * Prepares a datasource's PostgreSQL database in two steps: through the postgres maintenance
 * database it creates the target database if it is missing, then it connects to the target and
 * runs the prefix's setup script there. connect is shared by both steps and decodes an encrypted
 * password; getConnection simply defers to DriverManager, which the static block has made aware of
 * the web application's drivers.
 */
package com.sl.surveyor.database;

import com.sl.surveyor.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Creates the PostgreSQL databases of the capacity-management datasources (KPI, service) and
 * their tables. The tables are made by the script com/sl/surveyor/database/&lt;sqlPrefix&gt;.sql on
 * the class path, which only creates what is missing, so setup can run on every start.
 */
public class DatabaseSetup
{
	private static final Logger logger = Logger.getLogger(DatabaseSetup.class);

	static
	{
		// In a servlet container DriverManager does not look among the web application's own
		// libraries: the drivers there register themselves once loaded.
		for (java.sql.Driver driver : java.util.ServiceLoader.load(java.sql.Driver.class, DatabaseSetup.class.getClassLoader()))
		{
			logger.debug("JDBC driver " + driver.getClass().getName());
		}
	}

	private DatabaseSetup()
	{
	}

	/**
	 * Create the database if it is missing and run the script of the prefix in it. The password may
	 * be stored encrypted ("ENC:"). Problems are logged.
	 */
	public static void postgreSQL(String sqlPrefix, String dsName, String host, int port, String database, String user, String password)
	{
		try
		{
			// The target may not exist yet, so this first connection goes to the postgres
			// database, which a PostgreSQL server has by default.
			try (Connection c = connect(host, port, "postgres", user, password))
			{
				createDatabase(c, database);
			}
			// The script is read before the second connection is opened, so a missing script fails
			// without touching the new database.
			String script = readScript(sqlPrefix);
			try (Connection c = connect(host, port, database, user, password); Statement st = c.createStatement())
			{
				// The whole script goes in one execute call, so it may hold several
				// semicolon-separated statements.
				st.execute(script);
			}
			logger.info("Database " + database + " of datasource " + dsName + " is set up");
		}
		catch (Exception e)
		{
			// Every failure, whether a missing driver, a missing script or a wrong password, ends
			// here and is only logged, so callers get no sign that setup failed.
			logger.error("Unable to set up the database " + database + " of datasource " + dsName + " on " + host + ":" + port, e);
		}
	}

	/**
	 * A new connection to the PostgreSQL database; the password may be stored encrypted ("ENC:").
	 */
	public static Connection connect(String host, int port, String database, String user, String password) throws Exception
	{
		// Only a value starting with ENC: is decrypted, and the whole string including the prefix
		// is passed to decryptUsingAes; null or plain passwords are used as given.
		String pw = password != null && password.startsWith("ENC:") ? StringUtils.decryptUsingAes(password) : password;
		return DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + database, user, pw);
	}

	/** A new connection through DriverManager, once the web application's drivers are registered. */
	public static Connection getConnection(String url, Properties info) throws SQLException
	{
		return DriverManager.getConnection(url, info);
	}

	/** Create the database unless it exists. */
	static void createDatabase(Connection c, String database) throws SQLException
	{
		// The name is bound as a parameter against pg_database, so the lookup needs no quoting.
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
		{
			ps.setString(1, database);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					// An existing database is left as it is, which keeps repeated setup runs
					// harmless.
					return;
				}
			}
		}
		// Embedded double quotes are doubled, so my"db becomes "my""db"; because the name is
		// quoted, it keeps its case exactly.
		try (Statement st = c.createStatement())
		{
			// a name cannot be a parameter; it is quoted as an identifier
			st.executeUpdate("CREATE DATABASE \"" + database.replace("\"", "\"\"") + "\"");
		}
		logger.info("Created database " + database);
	}

	/** The text of the setup script of the prefix. */
	static String readScript(String sqlPrefix) throws IOException
	{
		String name = sqlPrefix + ".sql";
		// A name without a leading slash resolves against this class's package, so prefix x reads
		// com/sl/surveyor/database/x.sql; the bytes are decoded as UTF-8.
		try (InputStream in = DatabaseSetup.class.getResourceAsStream(name))
		{
			if (in == null)
			{
				throw new IOException("No database setup script " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
