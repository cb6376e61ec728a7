package com.sl.surveyor.db;

import com.sl.util.Pair;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource40;
import org.apache.ibatis.executor.BatchResult;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;

/**
 * Static helpers for the embedded Derby database and Tomcat JDBC pools. The close, commit and
 * rollback helpers never throw SQLException; they log the chain at WARN and carry on. Cleanup code
 * can therefore call them unconditionally, including with null.
 */
public class DBUtils {
    
    private static final Logger logger = Logger.getLogger(DBUtils.class);
    
    /////////////////////////////////////////////////////////
    /// EMBEDDED DATA SOURCE //////////////////////////////
    ///////////////////////////////////////////////////////
    
    /**
     * Gets a data source for an embedded Derby database.
     * @param internalDBDir Directory containing the database.
     * @param create Whether to attempt to create database if it doesn't exist.
     * @param user Database user.
     * @return EmbeddedDataSource40
     */
    public static DataSource getEmbeddedDataSource(File internalDBDir, boolean create, String user) {
        EmbeddedDataSource40 ds = new EmbeddedDataSource40();
        ds.setDatabaseName(internalDBDir.getPath());
        // Derby creates the database only when given "create". With null, connecting to a
        // directory that holds no database fails instead.
        ds.setCreateDatabase(create ? "create" : null);
        ds.setUser(user);
        return ds;
    }
    
    /**
     * Backs up a datasource to disk. The datasource must be an embedded Derby datasource.
     * @param ds Embedded Derby DataSource linked to source database
     * @param backupDir File path to where database should be copied
     * @throws SQLException
     */
    public static void backupDataSource(DataSource ds, File backupDir) throws SQLException
    {
        Connection conn = ds.getConnection();
        try {
            // Derby's system procedure copies the live database into backupDir while the database
            // stays online. The connection is closed in finally whatever happens.
            CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
            cs.setString(1, backupDir.getAbsolutePath());
            cs.execute();
            cs.close();
        } finally {
            closeResource(conn, logger);
        }
    }
    
    public static void restoreDataSource(File srcDir, File destDir){
        EmbeddedDataSource40 ds = new EmbeddedDataSource40();
        ds.setDatabaseName(destDir.getPath());
        // Connecting with restoreFrom makes Derby replace the database at destDir with the backup
        // at srcDir. A failure is logged and rethrown as DBException, so callers can tell
        // whether the restore happened.
        ds.setConnectionAttributes("restoreFrom=" + srcDir.getAbsolutePath());
        Connection conn = null;
        try {
            conn = ds.getConnection();
        } catch (SQLException e) {
            String msg = "Problems encountered during internal DB restore.";
            logger.error(msg, e);
            throw new DBException(msg, e);
        } finally {
            closeResource(conn, logger);
        }
    }
    
    
    /////////////////////////////////////////////////////////
    /// POOLED DATA SOURCES /////////////////////////////////
    ///////////////////////////////////////////////////////
    
    /**
     * Wraps an unpooled data source with a Tomcat jdbc connection pool.
     * @param unpooledDataSource Unpooled data source to wrap.
     * @param props Configuration properties.
     * @return Pooled data source
     * @throws SQLException
     */
    public static DataSource getPooledDataSource(DataSource unpooledDataSource, Properties props)
            throws SQLException {
        // The pool takes its settings from props but draws physical connections from
        // unpooledDataSource rather than opening its own driver connections.
        PoolConfiguration poolProps = DataSourceFactory.parsePoolProperties(props);
        org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource(poolProps);
        ds.setDataSource(unpooledDataSource);
        return ds;
    }
    
    /**
     * Create data source with connection pool suitable for Surveyor's internal Derby DB. Optionally
     * tests a connection to confirm it is working.
     * @param dbDir Directory containing database
     * @param testConnection Whether to test a connection from the resulting pool
     * @param user Database user
     * @return Pooled data source
     * @throws DBException if connection properties can't be set or if testing connection fails
     */
    public static DataSource getPooledDataSource(File dbDir, boolean testConnection, String user)
            throws DBException {
        // create is false here, so dbDir must already hold a database; the pool never creates one.
        DataSource ds = getEmbeddedDataSource(dbDir, false, user);
        Properties dbProps = new Properties();
        // Three connections are opened up front, and BasicNonQueryValidator checks each one as it
        // is borrowed. With minIdle 0, every idle connection may be evicted after 2700000 ms,
        // which is 45 minutes. suspectTimeout is in seconds, so 1800 flags a connection held out
        // for 30 minutes. Connections start in auto-commit mode, and the ConnectionState
        // interceptor tracks state such as auto-commit.
        dbProps.setProperty("initialSize", "3");
        dbProps.setProperty("testOnBorrow","true");
        dbProps.setProperty("minIdle", "0");
        dbProps.setProperty("suspectTimeout", "1800");
        dbProps.setProperty("minEvictableIdleTimeMillis", "2700000");
        dbProps.setProperty("validatorClassName", BasicNonQueryValidator.class.getName());
        dbProps.setProperty("defaultAutoCommit", "true");
        dbProps.setProperty("jdbcInterceptors", "ConnectionState");
        
        // Get a Tomcat connection pool datasource for the Derby data source
        try {
            ds = getPooledDataSource(ds, dbProps);
        } catch (SQLException e) {
            String msg = "Unable to build pooled internal data source.";
            logger.error(msg);
            logSQLExceptionChain(e, logger, Level.ERROR);
            throw new DBException(msg, e);
        }
        
        // Test that connection is working
        if (testConnection) {
            try {
                // Borrowing and returning one connection proves the pool can reach the database.
                // Because testOnBorrow is set, the validator also runs on it.
                Connection connection = ds.getConnection();
                connection.close();
            } catch (SQLException e) {
                String msg = "Problems occurred while getting or closing test connection.";
                logger.warn(msg, e);
                // The pool is closed before throwing so its initial connections do not stay open
                // behind a pool the caller never receives.
                destroyDataSource(ds, "failed internal");
                throw new DBException(msg, e);
            }
        }
        
        return ds;
    }
    
    
    /////////////////////////////////////////////////////////
    /// ERROR HANDLING /////////////////////////////////////
    ///////////////////////////////////////////////////////
    
    /**
     * Log a chain of SQLExceptions
     * @param sqle SQLException to log.
     * @param logger Logger to log to.
     * @param logLevel Logger level at which to log the exception messages.
     */
    public static void logSQLExceptionChain(SQLException sqle, Logger logger, Level logLevel) {
        while (sqle != null) {
            logger.log(logLevel, "---SQLException Caught---");
            logger.log(logLevel, "SQLState: " + sqle.getSQLState());
            logger.log(logLevel, "Severity: " + sqle.getErrorCode());
            logger.log(logLevel, "Message:  " + sqle.getMessage());
            // Each link's stack trace goes only to DEBUG, whatever logLevel is. The "Severity"
            // lines above carry the vendor error code.
            logger.debug("", sqle);
            sqle = sqle.getNextException();
        }
    }
    
    public static void logSQLWarningChain(SQLWarning warning, Logger logger, Level logLevel) {
        while (warning != null) {
            logger.log(logLevel, "---SQLWarning Found---");
            logger.log(logLevel, "SQLState: " + warning.getSQLState());
            logger.log(logLevel, "Severity: " + warning.getErrorCode());
            logger.log(logLevel, "Message:  " + warning.getMessage());
            warning = warning.getNextWarning();
        }
    }
    
    /**
     * Looks for given SQLState code in the exception chain.
     * @param e SQLException
     * @param sqlState SQLState to search for.
     * @return Whether the SQLState was found in the chain
     */
    public static boolean checkForSQLState(SQLException e, String sqlState) {
        boolean foundState = false;
        while (e != null) {
            // Links with a null SQLState are skipped. A null sqlState argument never matches, so
            // the result is false.
            if (e.getSQLState() != null && e.getSQLState().equals(sqlState)) {
                foundState = true;
                break;
            }
            e = e.getNextException();
        }
        return foundState;
    }
    
    
    /////////////////////////////////////////////////////////
    /// CONNECTION MANAGEMENT //////////////////////////////
    ///////////////////////////////////////////////////////
    
    public static void closeResource(Connection connection, Logger logger) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.warn("Problems closing db connection.");
            logSQLExceptionChain(e, logger, Level.WARN);
        }
    }
    
    public static void closeResource(Connection connection, Boolean autoCommit, Logger logger) {
        try {
            // Commits only when the caller passes Boolean.FALSE and the connection is still open
            // and in manual-commit mode; null skips the commit. The finally block closes the
            // connection even if the commit fails.
            if (connection != null && autoCommit != null && autoCommit == false
                    && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            logger.warn("Problems committing db connection.");
            logSQLExceptionChain(e, logger, Level.WARN);
        } finally {
            closeResource(connection, logger);
        }
    }
    
    public static void closeResource(Statement statement, Logger logger) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            logger.warn("Problems closing db statement.");
            logSQLExceptionChain(e, logger, Level.WARN);
        }
    }
    
    public static void closeResource(ResultSet resultSet, Logger logger) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            logger.warn("Problems closing db ResultSet.");
            logSQLExceptionChain(e, logger, Level.WARN);
        }
    }
    
    
    /////////////////////////////////////////////////////////
    /// DATA SOURCE AND DB SHUTDOWN ////////////////////////
    ///////////////////////////////////////////////////////
    
    public static void destroyDataSource(DataSource dataSource, String dsLabel) {
        if (dataSource != null) {
            if (dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource) {
                // close(true) closes every pooled connection, including those still borrowed.
                logger.info("Shutting down " + dsLabel + " DataSource.");
                ((org.apache.tomcat.jdbc.pool.DataSource) dataSource).close(true);
            } else if (dataSource instanceof EmbeddedDataSource40) {
                // An unpooled embedded source is released by shutting down its whole database.
                shutdownDatabase(((EmbeddedDataSource40) dataSource).getDatabaseName());
            } else {
                logger.warn("Unable to shutdown unpooled DataSource " + dsLabel);
            }
        }
    }
    
    public static void shutdownDatabase(String dbName) {
        // Ignore shutdown report return value
        shutdownDatabaseAndReport(dbName);
    }
    
    // Shuts down the Derby database and reports whether shutdown was normal. If the database name
    // is an empty string, all databases will be shut down.
    public static boolean shutdownDatabaseAndReport(String dbName) {
        boolean gotSQLExc = false;
        Connection connection = null;
        try {
            // Derby reports a successful shutdown by throwing SQLException: XJ015 for the
            // system-wide shutdown and 08006 for a single database. Obtaining a connection without
            // an exception means no shutdown happened. A null dbName throws NullPointerException,
            // which is not caught here.
            if ("".equals(dbName)) {
                connection = DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } else {
                EmbeddedDataSource40 dataSource = new EmbeddedDataSource40();
                dataSource.setDatabaseName(dbName);
                if (dbName.startsWith("memory:")) {
                    // In-memory databases are dropped rather than shut down, which discards their
                    // contents. Derby reports a successful drop with 08006 as well.
                    dataSource.setConnectionAttributes("drop=true");
                } else {
                    dataSource.setShutdownDatabase("shutdown");
                }
                connection = dataSource.getConnection();
            }
        } catch (SQLException se) {
            gotSQLExc =
                    ("".equals(dbName) && "XJ015".equals(se.getSQLState()))
                    ||
                    ("08006".equals(se.getSQLState()));
        } finally {
            closeResource(connection, logger);
        }
        
        // The name is changed only for the log text; the result comes from the exception check
        // above.
        dbName = dbName.equals("") ? "All" : dbName;
        if (!gotSQLExc) {
            logger.warn("Database '" + dbName + "' did not shut down normally");
        } else {
            logger.info("Database '" + dbName + "' shut down normally");
        }
        // true means Derby reported a normal shutdown.
        return gotSQLExc;
    }
    
    
    /////////////////////////////////////////////////////////
    /// TRANSACTION MANAGEMENT /////////////////////////////
    ///////////////////////////////////////////////////////
    
    public static void rollback(Connection connection, Logger logger) {
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException e) {
            logger.warn("Problems rolling back db connection.");
            logSQLExceptionChain(e, logger, Level.WARN);
        }
    }
    
    
    /////////////////////////////////////////////////////////////////////
    /// RANDOM SQL STUFF /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    
    /**
     * Runs given query and reports whether it can run. If the query appears to run,
     * the connection is closed and null is returned. If the query does not run correctly,
     * the Statement object is closed (if possible) and the Connection
     * object from the query is RETURNED but NOT CLOSED so that the returned Connection
     * can be inspected for further troubleshooting.
     * @param dataSource
     * @param testQuery
     * @return Connection that encountered problems on the test query.
     */
    public static Connection runTestQuery(DataSource dataSource, String testQuery) {
        Connection connection = null;
        Statement statement = null;
        
        // Get connection
        try {
            connection = dataSource.getConnection();
            // Manual-commit mode makes the test query run in a transaction that is committed only
            // if it succeeds.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            String msg = "Problems getting db connection.";
            logger.warn(msg);
            logSQLExceptionChain(e, logger, Level.ERROR);
            // getConnection may fail before connection is assigned, and closeResource accepts
            // null. DBException is unchecked, as this method declares no exceptions.
            closeResource(connection, logger);
            throw new DBException(msg, e);
        }
        
        // Create statement
        try {
            statement = connection.createStatement();
        } catch (SQLException e) {
            String msg = "Problems creating db statement.";
            logger.warn(msg);
            logSQLExceptionChain(e, logger, Level.WARN);
            closeResource(connection, logger);
            throw new DBException(msg, e);
        }
        
        // Run test query
        try {
            statement.execute(testQuery);
            connection.commit();
        } catch (SQLException e) {
            // Ownership passes to the caller, who must close the returned connection. It is still
            // in manual-commit mode and nothing has been rolled back. The exception chain is
            // logged at TRACE only.
            logger.info("Problem executing test query, returning live connection.");
            logSQLExceptionChain(e, logger, Level.TRACE);
            closeResource(statement, logger);
            return connection;
        }
        
        // Close the connection
        closeResource(statement, logger);
        closeResource(connection, logger);
        return null;
    }
    
    public static String booleanToYNString(boolean flag) {
        return flag ? "Y" : "N";
    }
    
    public static boolean stringToBoolean(String value) {
        // Only an exact "Y" is true; "y", "N", null and anything else give false.
        return "Y".equals(value);
    }
    
    /**
     * Evaluates batch result codes. EXECUTE_FAILED counts as failure; SUCCESS_NO_INFO
     * codes are not added to the row count.
     * @return Pair containing a flag for whether all codes indicate success, and the
     * number of affected rows according to the batch. If flag for success is false, the
     * affected row count value is null.
     */
    public static Pair<Boolean, Integer> processBatchResultCodes(BatchResult result) {
        // Delegates using the update counts MyBatis collected for the batch.
        return processBatchResultCodes(result.getUpdateCounts());
    }
    
    /**
     * Evaluates batch result codes. EXECUTE_FAILED counts as failure; SUCCESS_NO_INFO
     * codes are not added to the row count.
     * @return Pair containing a flag for whether all codes indicate success, and the
     * number of affected rows according to the batch. If flag for success is false, the
     * affected row count value is null.
     */
    public static Pair<Boolean, Integer> processBatchResultCodes(int[] batchCodes) {
        // For example, codes {2, SUCCESS_NO_INFO, 3} give (TRUE, 5). {1, EXECUTE_FAILED, 4} stops
        // at the failure and gives (FALSE, null). An empty array gives (TRUE, 0).
        int affectedRows = 0;
        for (int batchCode : batchCodes) {
            if (batchCode == Statement.EXECUTE_FAILED) {
                return new Pair<Boolean, Integer>(Boolean.FALSE, null);
            }
            if (batchCode != Statement.SUCCESS_NO_INFO) {
                // Normal counter
                affectedRows += batchCode;
            }
        }
        return new Pair<Boolean, Integer>(Boolean.TRUE, affectedRows);
    }
    
    public static Statement createStatement(Connection conn, Integer fetchSize)
            throws SQLException {
        Statement statement = conn.createStatement();
        // null keeps the driver's default fetch size.
        if (fetchSize != null) {
            statement.setFetchSize(fetchSize);
        }
        return statement;
    }
    
}
