/*
 * Writes log records to the KPI datasource as one batched upsert in a single transaction. store
 * gets a row snapshot of the input table from KpiResultAccessPolicy under the current licence
 * authorization, and insertOrUpdateData binds each eight-column row to the Log insert and commits
 * them together. SQL errors are rolled back and logged, not thrown, so a caller cannot tell a
 * failed write from a successful one.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.licensing.KpiResultAccessPolicy;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class KpiLog {
    private static final Logger logger = Logger.getLogger(KpiLog.class);

    public static void store(TableData dataInput) {
        LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.current();
        // Each returned row must hold two Dates and then six Strings, in Log column order; any
        // other shape fails with a cast or index exception while binding.
        List<List<?>> rows = KpiResultAccessPolicy.snapshotRunTypeRows(dataInput, 4, authorization);
        insertOrUpdateData(rows);
    }

    private static void insertOrUpdateData(List<List<?>> rows) {
        // The conflict target is every column and the update writes the same values back, so
        // sending an identical record again keeps one row instead of failing the batch.
        String sql = "INSERT INTO \"Log\" (\"Time\", \"TimeStorage\", \"Group\", \"System\", \"RunType\", \"ComponentType\", \"LogLevel\", \"Message\") VALUES (?, ?, ?, ?, ?::\"RunType\", ?::\"ComponentType\", ?::\"LogLevel\", ?)\nON CONFLICT (\"Time\", \"TimeStorage\", \"Group\", \"System\", \"RunType\", \"ComponentType\", \"LogLevel\", \"Message\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"TimeStorage\" = EXCLUDED.\"TimeStorage\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"RunType\" = EXCLUDED.\"RunType\", \"ComponentType\" = EXCLUDED.\"ComponentType\", \"LogLevel\" = EXCLUDED.\"LogLevel\", \"Message\" = EXCLUDED.\"Message\" ;";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
            // Auto-commit is off so every row is written at commit, or none are after the rollback
            // below.
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sql);

            for (List<?> row : rows) {
                Date time = (Date) row.get(0);
                Date timeStorage = (Date) row.get(1);
                String group = (String) row.get(2);
                String system = (String) row.get(3);
                String runType = (String) row.get(4);
                String componentType = (String) row.get(5);
                String logLevel = (String) row.get(6);
                String message = (String) row.get(7);
                // Times are stored as epoch milliseconds. A null time or system throws
                // NullPointerException, which the SQLException handler does not catch, but finally
                // still closes the statement and connection.
                ps.setLong(1, time.getTime());
                ps.setLong(2, timeStorage.getTime());
                ps.setString(3, group);
                // System names are lower-cased so the same system written in different case gives
                // the same conflict key.
                ps.setString(4, system.toLowerCase());
                ps.setString(5, runType);
                ps.setString(6, componentType);
                ps.setString(7, logLevel);
                ps.setString(8, message);
                ps.addBatch();
            }

            ps.executeBatch();
            conn.commit();
        } catch (SQLException e) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                logger.error("Unable to perform rollback", e1);
            }

            logger.error(e);
        } finally {
            DBUtils.closeResource(ps, logger);
            DBUtils.closeResource(conn, logger);
        }

    }
}
