/*
 * Brings an existing internal database up to the schema that stored-output provenance needs,
 * changing only what is missing or too small. One connection is opened and shared by every step,
 * and every step probes the JDBC metadata first, so repeated calls leave an upgraded schema as it
 * is. When a change statement fails, the step probes again and succeeds silently if the wanted
 * state now exists, which lets another opener run the same upgrade at the same time. Metadata
 * lookups pass upper-case names because standard SQL stores unquoted identifiers such as those in
 * the DDL in upper case.
 */
package com.sl.surveyor.publisher;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public final class InternalDatabaseSchemaUpgrade {
    private InternalDatabaseSchemaUpgrade() {
    }

    /**
     * A null data source fails before any connection is taken. Columns are added first, then the
     * FILENAME capacity is checked, and the owner table, sequence and index come last. Any
     * SQLException that is not absorbed by a step's re-probe stops the remaining steps and
     * propagates; the changes already made are left in place.
     */
    public static void ensureStoredOutputProvenance(DataSource dataSource) throws SQLException {
        if (dataSource == null) {
            throw new IllegalArgumentException("The internal data source is required.");
        }
        try (Connection connection = dataSource.getConnection()) {
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_VIEW_ID", "INT");
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_VIEW_CATEGORY", "VARCHAR(255)");
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_VIEW_NAME", "VARCHAR(255)");
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_VIEW_HASH", "VARCHAR(64)");
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_SCHEDULE_NAME", "VARCHAR(255)");
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_EDITION", "VARCHAR(32)");
            ensureColumn(connection, "EVENT_INSTANCE", "ORIGIN_LICENSE_EVIDENCE", "VARCHAR(1024)");
            ensureColumn(connection, "EMAIL", "ORIGIN_EVENT_INSTANCE_ID", "INT");
            ensureColumn(connection, "EMAIL", "ORIGIN_EVENT_GROUP_ID", "INT");
            ensureColumn(connection, "EMAIL", "ORIGIN_PROVENANCE", "CLOB");
            ensureColumn(connection, "EMAIL", "ORIGIN_EDITION", "VARCHAR(32)");
            // This step only ever widens the column and never narrows it.
            ensureVarcharCapacity(connection, "EMAIL", "FILENAME", FailedEmailFiles.MAX_FILE_NAME_LENGTH);
            ensurePublishedOutputOwnerTable(connection);
        }
    }

    private static void ensurePublishedOutputOwnerTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            try {
                // The sequence is created on every call without a probe; only the one SQL state
                // checked below is swallowed, and any other failure is rethrown.
                statement.executeUpdate("CREATE SEQUENCE published_output_owner_seq");
            } catch (SQLException ex) {
                if (!"X0Y68".equals(ex.getSQLState())) {
                    throw ex;
                }
            }
            // A newly created table already includes canonical_location_key, so the later column
            // check finds it and skips the backfill.
            if (!hasTable(connection, "PUBLISHED_OUTPUT_OWNER")) {
                statement.executeUpdate("CREATE TABLE published_output_owner ("
                        + "location_key VARCHAR(1024) PRIMARY KEY, "
                        + "canonical_location_key VARCHAR(1024) NOT NULL, "
                        + "owner_event_instance_id INT NOT NULL, "
                        + "owner_status VARCHAR(14) NOT NULL, "
                        + "origin_edition VARCHAR(32), "
                        + "origin_license_evidence VARCHAR(1024), "
                        + "claim_generation BIGINT NOT NULL)");
            }
        }
        // Tables created before canonical_location_key existed get it with an empty-string
        // default, so NOT NULL holds for existing rows. Those rows are then backfilled: a row with
        // location_key 'a/b' gets canonical_location_key 'a/b'.
        if (!hasColumn(connection, "PUBLISHED_OUTPUT_OWNER", "CANONICAL_LOCATION_KEY")) {
            ensureColumn(connection, "PUBLISHED_OUTPUT_OWNER", "CANONICAL_LOCATION_KEY", "VARCHAR(1024) DEFAULT '' NOT NULL");
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("UPDATE published_output_owner SET canonical_location_key = location_key WHERE canonical_location_key = ''");
            }
        }
        ensureIndex(connection, "PUBLISHED_OUTPUT_OWNER_EVENT_GENERATION_IDX",
                "CREATE INDEX published_output_owner_event_generation_idx ON published_output_owner (owner_event_instance_id, claim_generation)");
    }

    /**
     * Probes first, and after a failed CREATE probes again, so a failure counts only when the
     * index is still absent.
     */
    private static void ensureIndex(Connection connection, String indexName, String createSql) throws SQLException {
        if (hasIndex(connection, indexName)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(createSql);
        } catch (SQLException ex) {
            if (!hasIndex(connection, indexName)) {
                throw ex;
            }
        }
    }

    private static void ensureColumn(Connection connection, String tableName, String columnName, String definition)
            throws SQLException {
        if (hasColumn(connection, tableName, columnName)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + tableName + " ADD " + columnName + " " + definition);
        } catch (SQLException ex) {
            // Another opener may complete the same additive migration between the probe and the statement.
            if (!hasColumn(connection, tableName, columnName)) {
                throw ex;
            }
        }
    }

    private static void ensureVarcharCapacity(Connection connection, String tableName, String columnName,
            int minimumLength) throws SQLException {
        // A result of -1 means the column was not found, and nothing is changed. For example, a
        // FILENAME size of 32 against a minimum of 64 is altered to VARCHAR(64); a size of 255 is
        // left alone.
        int currentLength = columnSize(connection, tableName, columnName);
        if (currentLength < 0 || currentLength >= minimumLength) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName
                    + " SET DATA TYPE VARCHAR(" + minimumLength + ")");
        } catch (SQLException ex) {
            // The failure is rethrown only when the column is still narrower than required after
            // the attempt.
            if (columnSize(connection, tableName, columnName) < minimumLength) {
                throw ex;
            }
        }
    }

    private static int columnSize(Connection connection, String tableName, String columnName) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet columns = metadata.getColumns(null, null, tableName, columnName)) {
            // Only the first matching metadata row is read.
            return columns.next() ? columns.getInt("COLUMN_SIZE") : -1;
        }
    }

    private static boolean hasColumn(Connection connection, String tableName, String columnName) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet columns = metadata.getColumns(null, null, tableName, columnName)) {
            return columns.next();
        }
    }

    private static boolean hasTable(Connection connection, String tableName) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Views and other object types are excluded, so only a real table satisfies the check.
        try (ResultSet tables = metadata.getTables(null, null, tableName, new String[] { "TABLE" })) {
            return tables.next();
        }
    }

    private static boolean hasIndex(Connection connection, String indexName) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // The lookup is fixed to the PUBLISHED_OUTPUT_OWNER table. Passing unique=false returns
        // non-unique indexes as well as unique ones, and names are compared without regard to
        // case.
        try (ResultSet indexes = metadata.getIndexInfo(null, null, "PUBLISHED_OUTPUT_OWNER", false, false)) {
            while (indexes.next()) {
                if (indexName.equalsIgnoreCase(indexes.getString("INDEX_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
