/*
 * Deletes aged rows from the KPI tables of the app database for one chosen KPI type and reports
 * how many rows went, as HTML. evaluateEx checks the caller's rights, turns each day-count
 * property into a cutoff time through getDays, and then dispatches on kpi-type to one per-type
 * method. Each per-type method calls deleteData once per table: first the type's own table or
 * tables, then the Run and Log tables narrowed to that type by an extra AND clause, and for Health
 * and Risk also KpiByGroup and KpiBySystem. Every deleteData call commits in its own transaction,
 * so tables already purged stay purged if a later call fails.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.KpiResultAccessPolicy;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class KpiDeleteDataFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(KpiStoreDataFunction.class);
	private final ViewLogger viewLogger = getViewLogger();
	public static final String PROP_DEF_KPI_TYPE = "kpi-type";
	public static final String KPI_TYPE_HEALTH = "Health";
	public static final String KPI_TYPE_RISK = "Risk";
	public static final String KPI_TYPE_EFFICIENCY = "Efficiency";
	public static final String KPI_TYPE_CHARGEBACK = "Chargeback";
	public static final String KPI_TYPE_RECLAMATION = "Reclamation";
	public static final String KPI_TYPE_SYSTEM_COUNT = "System Count";
	
	/**
	 * Option list that KpiDeleteDataFunctionDef offers for kpi-type; it holds the six values that
	 * evaluateEx dispatches on.
	 */
	public static final String[] KPI_TYPES_ALL = {KPI_TYPE_HEALTH, KPI_TYPE_RISK, KPI_TYPE_EFFICIENCY, KPI_TYPE_CHARGEBACK,
			KPI_TYPE_RECLAMATION, KPI_TYPE_SYSTEM_COUNT};

	public static final String PROP_DEF_KPI_DAYS_KEEP = "kpi-days-keep";
	public static final String PROP_DEF_DAYS_KPI_BY_GROUP = "kpi-by-group";
	public static final String PROP_DEF_DAYS_KPI_BY_SYSTEM = "kpi-by-system";
	public static final String PROP_DEF_DAYS_LOG = "log";
	public static final String PROP_DEF_DAYS_RUN = "run";
	public static final String NAME = "kpi-delete-data";

	public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");	
	
	public KpiDeleteDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	/**
	 * This function deletes data from the KPI tables in the app database.
	 */
	@Override
	public Data evaluateEx(@SuppressWarnings("rawtypes") Map evalContext) throws EvaluationException
	{
		// Runs before any property is read, so a caller without execution rights fails before
		// anything is deleted.
		ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
		
		// This is the HTML output for the user
		Html html = new Html(NAME);
		
		// The KPI type to be deleted
		String kpiType = getPropObject(PROP_DEF_KPI_TYPE, evalContext).toString();
		// The delete right is checked for this exact type before any cutoff is computed or any
		// DELETE is issued.
		KpiResultAccessPolicy.requireDeleteType(kpiType, LicenseExecutionAuthorization.fromContext(evalContext));
		// kpi-days-keep is the base cutoff, and each per-table count left unset falls back to it
		// below; with keep=2 and log=30, Log keeps 30 days while every other table keeps 2.
		Integer kpiKeepDays = getPropInteger(PROP_DEF_KPI_DAYS_KEEP, evalContext);
		DateTime kpiKeepDateTime = getDays(kpiKeepDays);
		
		DateTime kpiByGroupDateTime = getDays(getPropInteger(PROP_DEF_DAYS_KPI_BY_GROUP, evalContext));
		if (null == kpiByGroupDateTime)
		{
			kpiByGroupDateTime = kpiKeepDateTime;
		}
		DateTime kpiBySystemDateTime = getDays(getPropInteger(PROP_DEF_DAYS_KPI_BY_SYSTEM, evalContext));
		if (null == kpiBySystemDateTime)
		{
			kpiBySystemDateTime = kpiKeepDateTime;
		}
		DateTime runDateTime = getDays(getPropInteger(PROP_DEF_DAYS_RUN, evalContext));
		if (null == runDateTime)
		{
			runDateTime = kpiKeepDateTime;
		}		
		DateTime logDateTime = getDays(getPropInteger(PROP_DEF_DAYS_LOG, evalContext));
		if (null == logDateTime)
		{
			logDateTime = kpiKeepDateTime;
		}
		// Matching is exact and case-sensitive; a value outside the six constants deletes nothing
		// and returns the empty Html.
		if (KPI_TYPE_HEALTH.equals(kpiType))
		{
			deleteHealth(html, kpiKeepDateTime, kpiByGroupDateTime, kpiBySystemDateTime, runDateTime, logDateTime);
		}
		else if (KPI_TYPE_RISK.equals(kpiType))
		{
			deleteRisk(html, kpiKeepDateTime, kpiByGroupDateTime, kpiBySystemDateTime, runDateTime, logDateTime);
		}		
		else if (KPI_TYPE_EFFICIENCY.equals(kpiType))
		{
			deleteEfficiency(html, kpiKeepDateTime, runDateTime, logDateTime);
		}		
		else if (KPI_TYPE_CHARGEBACK.equals(kpiType))
		{
			deleteChargeback(html, kpiKeepDateTime, runDateTime, logDateTime);
		}
		else if (KPI_TYPE_RECLAMATION.equals(kpiType))
		{
			deleteReclamation(html, kpiKeepDateTime, runDateTime, logDateTime);
		}		
		else if (KPI_TYPE_SYSTEM_COUNT.equals(kpiType))
		{
			deleteSystemCount(html, kpiKeepDateTime, runDateTime, logDateTime);
		}		
		return html;
	}
		
	private void deleteHealth(Html html, DateTime healthDateTime, DateTime kpiByGroupDateTime,
			DateTime kpiBySystemDateTime, DateTime runDateTime, DateTime logDateTime) throws EvaluationException
	{		
		deleteData("Health", "Time", html, "", healthDateTime, "");
		
		// The clause is appended verbatim after the time placeholder, so it must begin with AND.
		String sqlAndClause = "AND \"Type\" = 'UnHealthy' ";
		deleteData("KpiByGroup", "Time", html, sqlAndClause, kpiByGroupDateTime, "");
		deleteData("KpiBySystem", "Time", html, sqlAndClause, kpiBySystemDateTime, "");
		
		sqlAndClause = "AND \"RunType\" = 'Health' ";
		// Run and Log are filtered on TimeStorage rather than Time and are narrowed to the Health
		// run type.
		deleteData("Run", "TimeStorage", html, sqlAndClause, runDateTime, "");
		deleteData("Log", "TimeStorage", html, sqlAndClause, logDateTime, "");
	}
	

	/**
	 * Same sequence as deleteHealth, with AtRisk rows in the group and system tables and Risk runs
	 * in Run and Log.
	 */
	private void deleteRisk(Html html, DateTime riskDateTime, DateTime kpiByGroupDateTime,
			DateTime kpiBySystemDateTime, DateTime runDateTime, DateTime logDateTime) throws EvaluationException
	{		
		deleteData("Risk", "Time", html, "", riskDateTime, "");
		
		String sqlAndClause = "AND \"Type\" = 'AtRisk' ";
		deleteData("KpiByGroup", "Time", html, sqlAndClause, kpiByGroupDateTime, "");
		deleteData("KpiBySystem", "Time", html, sqlAndClause, kpiBySystemDateTime, "");
		
		sqlAndClause = "AND \"RunType\" = 'Risk' ";
		deleteData("Run", "TimeStorage", html, sqlAndClause, runDateTime, "");
		deleteData("Log", "TimeStorage", html, sqlAndClause, logDateTime, "");
	}
	
	/**
	 * Types without group or system breakdown take only the keep, run and log cutoffs.
	 */
	private void deleteEfficiency(Html html, DateTime efficiencyDateTime, DateTime runDateTime, DateTime logDateTime) throws EvaluationException
	{		
		deleteData("Efficiency", "Time", html, "", efficiencyDateTime, "");
		
		String sqlAndClause = "AND \"RunType\" = 'Efficiency' ";
		deleteData("Run", "TimeStorage", html, sqlAndClause, runDateTime, "");
		deleteData("Log", "TimeStorage", html, sqlAndClause, logDateTime, "");
	}	
	
	/**
	 * chargebackDateTime carries the kpi-days-keep cutoff used for the Reclamation table.
	 */
	private void deleteReclamation(Html html, DateTime chargebackDateTime, DateTime runDateTime, DateTime logDateTime) throws EvaluationException
	{		
		deleteData("Reclamation", "Time", html, "", chargebackDateTime, "");
		
		String sqlAndClause = "AND \"RunType\" = 'Reclamation'";
		deleteData("Run", "TimeStorage", html, sqlAndClause, runDateTime, "");
		deleteData("Log", "TimeStorage", html, sqlAndClause, logDateTime, "");
	}

	private void deleteSystemCount(Html html, DateTime systemCountDateTime, DateTime runDateTime, DateTime logDateTime) throws EvaluationException
	{		
		deleteData("SystemCount", "Time", html, "", systemCountDateTime, "");
		// Both system count tables share the same cutoff.
		deleteData("SystemCountDetails", "Time", html, "", systemCountDateTime, "");
		
		String sqlAndClause = "AND \"RunType\" = 'SystemCount'";
		deleteData("Run", "TimeStorage", html, sqlAndClause, runDateTime, "");
		deleteData("Log", "TimeStorage", html, sqlAndClause, logDateTime, "");		
	}
	
	private void deleteChargeback(Html html, DateTime chargebackDateTime, DateTime runDateTime, DateTime logDateTime) throws EvaluationException
	{		
		deleteData("Chargeback", "Time", html, "", chargebackDateTime, "");
		
		// The parentheses keep the OR inside the AND, so the time condition applies to both run
		// types.
		String sqlAndClause = "AND (\"RunType\" = 'ChargebackAllocation' OR \"RunType\" = 'ChargebackUtilization')";
		deleteData("Run", "TimeStorage", html, sqlAndClause, runDateTime, "");
		deleteData("Log", "TimeStorage", html, sqlAndClause, logDateTime, "");
	}	
	
	/**
	 * Builds a DELETE from the table and column names as quoted identifiers and binds the cutoff
	 * as the only parameter; rows at or before the cutoff go. For Run with the Health clause the
	 * SQL reads DELETE FROM "Run" WHERE "TimeStorage" <= ? AND "RunType" = 'Health' ;
	 */
	private void deleteData(String table, String timeField, Html html, String sqlAndClause, DateTime dateTime, String log) throws EvaluationException
	{
		String sql = "DELETE FROM \"" + table + "\" WHERE \"" + timeField + "\" <= ? " + sqlAndClause + ";";	
		if(viewLogger.isDebugEnabled())
		{
			viewLogger.debug(sql);
		}		
		
		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			// Each call opens its own connection to the configured KPI datasource.
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			// With auto-commit off, the delete is either committed whole or rolled back in the
			// catch.
			conn.setAutoCommit(false);
						
			ps = conn.prepareStatement(sql);
			// The cutoff is bound as epoch milliseconds, so the time columns are compared as
			// millisecond counts.
			ps.setLong(1, dateTime.getMillis());
			
			int rowCount = ps.executeUpdate();
			conn.commit();
			
			// Appends one line per table to the report; the log argument follows the table name.
			html.addText("Removed " + rowCount + " rows of data older than " + simpleDateFormat.format(dateTime.toDate()) + " from " + table + " " + log + "<br>");
		}
		catch (SQLException e)
		{
			// No connection to roll back if opening it failed
			if (conn != null)
			{
				try
				{
					conn.rollback();
				}
				catch (SQLException e1)
				{
					logger.error("Unable to perform rollback", e1);
				}
			}
			logger.error(e);
			// The SQLException is logged here and not attached, so callers see only the failing
			// SQL text.
			throw new EvaluationException(this, "The function " + getName() + " was unable to perform transaction " + sql);
		}
		finally {
			
			// Runs on success and failure alike, closing the statement before the connection.
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Returns null when days is null, which evaluateEx reads as a request to use the keep cutoff.
	 * Otherwise it floors the current time to the hour and subtracts whole days: called at 14:37
	 * with days=2, it yields 14:00 two days earlier, and days=0 yields the start of the current
	 * hour.
	 */
	private DateTime getDays(Integer days)
	{
		DateTime result = null;
		if (null != days)
		{
			DateTime date = (new DateTime()).hourOfDay().roundFloorCopy();
			result = date.minusDays(days);
		}
		return result;
	}
	
}
