/*
 * Records one row per KPI run in the Run table of the KPI datasource. Each public method fixes a
 * run-type label and forwards the times and system counts to insertOrUpdateData. That method
 * checks the label with KpiResultAccessPolicy, then upserts and commits the row in its own
 * transaction. SQL failures are rolled back and logged, not rethrown.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.licensing.KpiResultAccessPolicy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class KpiRun {
    private static final Logger logger = Logger.getLogger(KpiRun.class);

    /**
     * timeStart, timeEnd and timeStorage must be non-null, since they are stored as epoch
     * milliseconds. Every run-type method below takes this same parameter list.
     */
    public static void health(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "Health", systemsAnalyzed, systemsInGroup, group, complete);
    }

    public static void risk(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "Risk", systemsAnalyzed, systemsInGroup, group, complete);
    }

    public static void efficiency(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "Efficiency", systemsAnalyzed, systemsInGroup, group, complete);
    }

    public static void chargebackAllocation(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "ChargebackAllocation", systemsAnalyzed, systemsInGroup, group, complete);
    }

    public static void chargebackUtilization(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "ChargebackUtilization", systemsAnalyzed, systemsInGroup, group, complete);
    }

    public static void reclamation(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "Reclamation", systemsAnalyzed, systemsInGroup, group, complete);
    }

    public static void systemCount(Date timeStart, Date timeEnd, Date timeStorage, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        insertOrUpdateData(timeStart, timeEnd, timeStorage, "SystemCount", systemsAnalyzed, systemsInGroup, group, complete);
    }

    private static void insertOrUpdateData(Date timeStart, Date timeEnd, Date timeStorage, String runType, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {
        // The check runs before any connection is opened, so a rejected run type costs no database
        // work, and whatever requireRunType throws reaches the caller unchanged.
        KpiResultAccessPolicy.requireRunType(runType);
        // Rows are keyed on storage time, run type and group. Recording Health twice for the same
        // group and storage time replaces the first run's times, counts and Complete flag instead
        // of adding a row.
        String sql = "INSERT INTO \"Run\" (\"TimeStart\", \"TimeEnd\", \"TimeStorage\", \"RunType\", \"SystemsAnalyzed\", \"SystemsInGroup\", \"Group\", \"Complete\") VALUES (?, ?, ?, ?::\"RunType\", ?, ?, ?, ?)\nON CONFLICT (\"TimeStorage\", \"RunType\", \"Group\") DO UPDATE SET \"TimeStart\" = EXCLUDED.\"TimeStart\", \"TimeEnd\" = EXCLUDED.\"TimeEnd\", \"TimeStorage\" = EXCLUDED.\"TimeStorage\", \"RunType\" = EXCLUDED.\"RunType\", \"SystemsAnalyzed\" = EXCLUDED.\"SystemsAnalyzed\", \"SystemsInGroup\" = EXCLUDED.\"SystemsInGroup\", \"Group\" = EXCLUDED.\"Group\", \"Complete\" = EXCLUDED.\"Complete\";";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
            // Only one statement is sent, but auto-commit is off so the catch block can still roll
            // it back.
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sql);

            ps.setLong(1, timeStart.getTime());
            ps.setLong(2, timeEnd.getTime());
            ps.setLong(3, timeStorage.getTime());
            // The SQL casts the label to the database RunType enum, so a label the enum lacks
            // fails there as a SQLException.
            ps.setString(4, runType);
            ps.setInt(5, systemsAnalyzed);
            ps.setInt(6, systemsInGroup);
            ps.setString(7, group);
            ps.setBoolean(8, complete);

            ps.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                logger.error("Unable to perform rollback", e1);
            }

            // The caller is not told; a failed write shows only in this log entry.
            logger.error(e);
        } finally {
            DBUtils.closeResource(ps, logger);
            DBUtils.closeResource(conn, logger);
        }

    }

}
