/*
 * Writes the rows of one upstream table into the KPI datasource, picking the target table from the
 * function_result property. evaluateEx checks view and license capability, evaluates the single
 * input, sends it to one private store method and returns the same input object. Each store method
 * reads columns by fixed row position and binds them to a PostgreSQL INSERT ... ON CONFLICT DO
 * UPDATE. It queues every row in one batch and commits once, with autocommit off, on a connection
 * obtained for that call, rolling back on failure. Four public static methods edit the
 * PricingCustomInstances and PricingCustomUndefined tables directly, behind the same Pricing
 * Custom license check, and rethrow SQLException as it is.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.licensing.KpiResultAccessPolicy;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * function kpi-store-data.
 */
public class KpiStoreDataFunction extends SimpleFunction {
	/**
	 * Shared by instance and static methods. Failures are logged here before being rethrown, and
	 * rollback failures are logged without replacing the exception that caused them.
	 */
	private static final Logger logger = Logger.getLogger(KpiStoreDataFunction.class);
	/**
	 * Function name returned by getName and built into the validation and evaluation error
	 * messages.
	 */
	public static final String NAME = "kpi-store-data";
	/**
	 * Property key whose value, turned into a string, selects the store branch in evaluateEx. It
	 * is compared case-sensitively with the TYPE_ constants below.
	 */
	public static final String PROP_DEF_FUNCTION_RESULT = "function_result";	
	/**
	 * Store type values. evaluateEx passes the property string to
	 * KpiResultAccessPolicy.requireStoreType before it compares that string against these
	 * constants, and the static Pricing Custom methods pass TYPE_PRICING_CUSTOM directly.
	 */
	public static final String TYPE_HEALTH = "Health";
	public static final String TYPE_RISK = "Risk";
	public static final String TYPE_PRICING_AMAZON = "Pricing Amazon";
	public static final String TYPE_PRICING_GOOGLE = "Pricing Google";
	public static final String TYPE_PRICING_CUSTOM = "Pricing Custom";
	public static final String TYPE_PRICING_AZURE = "Pricing Azure";
	public static final String TYPE_PRICING_AZURE_LOC = "Pricing Azure Locations";
	public static final String TYPE_PRICING_AZURE_FAMILY = "Pricing Azure Families";
	public static final String TYPE_EFFICIENCY = "Efficiency";
	public static final String TYPE_CHARGEBACK = "Chargeback";
	public static final String TYPE_RECLAMATION = "Reclamation";
	public static final String TYPE_SYSTEM_COUNT = "System Count";
	public static final String TYPE_SYSTEM_COUNT_DETAILS = "System Count Details";
	public static final String TYPE_KPI_BY_GROUP = "KPI By Group";
	public static final String TYPE_KPI_BY_SYSTEM = "KPI By System";
	/**
	 * Holds all fifteen type constants, in an order that differs from their declarations. A value
	 * that passes the license check but matches no branch in evaluateEx is returned without being
	 * stored anywhere.
	 */
	public static final String[] TYPES_ALL = {TYPE_HEALTH, TYPE_RISK, TYPE_PRICING_AMAZON, TYPE_PRICING_GOOGLE, TYPE_PRICING_CUSTOM, TYPE_KPI_BY_GROUP, TYPE_KPI_BY_SYSTEM, TYPE_EFFICIENCY, TYPE_CHARGEBACK, TYPE_RECLAMATION, TYPE_PRICING_AZURE, TYPE_PRICING_AZURE_LOC, TYPE_PRICING_AZURE_FAMILY, TYPE_SYSTEM_COUNT, TYPE_SYSTEM_COUNT_DETAILS};
	/**
	 * Passes inputs, properties and definition to SimpleFunction unchanged. The only input this
	 * function reads later is inputs.get(0).
	 */
	public KpiStoreDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * The checks come before the input is evaluated, so a store type that is refused never
	 * triggers upstream evaluation. With zero inputs, inputs.get(0) throws
	 * IndexOutOfBoundsException, and an input that is not TableData throws ClassCastException.
	 * Both land in the same catch and come out as the same EvaluationException. Any inputs after
	 * the first are ignored.
	 */
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
		// Whatever object the property holds is compared by its toString text, so a non-String
		// value matches a branch only if that text equals a constant exactly.
		String storeType = getPropObject(PROP_DEF_FUNCTION_RESULT, evalContext).toString();
		LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.fromContext(evalContext);
		// The license check uses the authorization taken from the evaluation context. The static
		// methods below take theirs from LicenseExecutionAuthorization.current() instead.
		KpiResultAccessPolicy.requireStoreType(storeType, authorization);
		TableData dataInput = null;
		try {
			dataInput = (TableData)inputs.get(0).evaluate(evalContext, getViewLogger());
		} catch (Exception ex) {
			// LicenseCapabilityException.rethrowIfPresent gets the first chance to rethrow.
			// Whatever it does not rethrow is replaced by an EvaluationException built without the
			// original exception as its cause.
			LicenseCapabilityException.rethrowIfPresent(ex);
			throw new EvaluationException(this, "The function " + getName() + " requires one TableData input");
		}
		// Exact, case-sensitive matching, and at most one store method runs. For example, a
		// property value of "pricing amazon" in lower case equals no constant, so nothing is
		// written and the input is still returned.
		if(storeType.equals(TYPE_PRICING_AMAZON)) {
			storePricingAmazon(dataInput);
		} else if(storeType.equals(TYPE_PRICING_GOOGLE)) {
			storePricingGoogle(dataInput);
		} else if(storeType.equals(TYPE_PRICING_CUSTOM)) {
			storePricingCustom(dataInput);
		} else if(storeType.equals(TYPE_PRICING_AZURE)) {
			storePricingAzure(dataInput);
		}
		else if(storeType.equals(TYPE_PRICING_AZURE_LOC)) {
			storePricingAzureLocations(dataInput);
		}
		else if(storeType.equals(TYPE_PRICING_AZURE_FAMILY)) {
			storePricingAzureFamilies(dataInput);
		} else if(storeType.equals(TYPE_HEALTH)) {
			storeHealth(dataInput);
		} else if(storeType.equals(TYPE_RISK)) {
			storeRisk(dataInput);
		} else if(storeType.equals(TYPE_KPI_BY_GROUP)) {
			// These two tables receive the rows returned by
			// KpiResultAccessPolicy.snapshotStatusRows rather than the raw input rows, so their
			// store methods take a plain List of rows. The value returned at the end is still the
			// original dataInput.
			storeKpiByGroup(
				KpiResultAccessPolicy.snapshotStatusRows(dataInput, 4, authorization));
		} else if(storeType.equals(TYPE_KPI_BY_SYSTEM)) {
			storeKpiBySystem(
				KpiResultAccessPolicy.snapshotStatusRows(dataInput, 5, authorization));
		} else if(storeType.equals(TYPE_EFFICIENCY)) {
			storeEfficiency(dataInput);
		} else if(storeType.equals(TYPE_CHARGEBACK)) {
			storeChargeback(dataInput);
		} else if(storeType.equals(TYPE_RECLAMATION)) {
			storeReclamation(dataInput);
		} else if(storeType.equals(TYPE_SYSTEM_COUNT)) {
			storeSystemCount(dataInput);
		} else if(storeType.equals(TYPE_SYSTEM_COUNT_DETAILS)) {
			storeSystemCountDetails(dataInput);
		}
		// Each store method logs its failures and rethrows them unchecked, so a failed write
		// does not return the input. Exceptions other than SQLException escape from the
		// store methods that catch only SQLException.
		return dataInput;
	}

	/**
	 * The message is a WARN, not an error. At run time evaluateEx itself fails when there are no
	 * inputs and reads only the first when there are several.
	 */
	@Override
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		if(inputs.size() != 1) {
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,
					getName() + " requires one input."
					, this));
		}	
	}
	
	/**
	 * Row layout: Date time, five Integer counts, then the metric and interval Strings. The
	 * conflict key is Time alone, so the table holds one row per timestamp, and a later store at
	 * the same millisecond overwrites every count along with metric and interval. The catch here
	 * takes any Exception, so a ClassCastException or a null count that fails unboxing in setInt
	 * is also rolled back, logged and wrapped.
	 */
	private void storeSystemCountDetails(TableData dataInput) {
		String sql = "INSERT INTO \"SystemCountDetails\" (\"Time\", \"LicensingCountBasedLimit\", \"LicensingSystemCount\", \"SystemCountHasData\", \"SystemCountNoData\", \"SystemCountTotal\", \"Metric\", \"Interval\") VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"LicensingCountBasedLimit\" = EXCLUDED.\"LicensingCountBasedLimit\", \"LicensingSystemCount\" = EXCLUDED.\"LicensingSystemCount\", \"SystemCountHasData\" = EXCLUDED.\"SystemCountHasData\", \"SystemCountNoData\" = EXCLUDED.\"SystemCountNoData\", \"SystemCountTotal\" = EXCLUDED.\"SystemCountTotal\", \"Metric\" = EXCLUDED.\"Metric\", \"Interval\" = EXCLUDED.\"Interval\" ;";
		// Declared outside the try so that the finally block can close whatever was opened, even
		// when the failure happens partway through.
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			// With autocommit off, all queued rows commit or roll back together, so one bad row
			// leaves the table as it was before the call.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			// Columns are read by position, so the upstream column order must match the INSERT
			// list. Columns after index 7 are never read.
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				Integer licensingCountBasedLimit = (Integer)row.get(1);
				Integer licensingSystemCount = (Integer)row.get(2);
				Integer systemCountHasData = (Integer)row.get(3);
				Integer systemCountNoData = (Integer)row.get(4);
				Integer systemCountTotal = (Integer)row.get(5);
				String metric = (String)row.get(6);
				String interval = (String)row.get(7);
				// Time is stored as epoch milliseconds. For example, a Date of
				// 1970-01-01T00:00:01Z binds 1000.
				ps.setLong(1, time.getTime());
				ps.setInt(2, licensingCountBasedLimit);
				ps.setInt(3, licensingSystemCount);
				ps.setInt(4, systemCountHasData);
				ps.setInt(5, systemCountNoData);
				ps.setInt(6, systemCountTotal);
				ps.setString(7, metric);
				ps.setString(8, interval);
				// This only queues the row; nothing reaches the database until executeBatch. The
				// queued statements run in order, so two rows with the same Time end with the
				// later row's values.
				ps.addBatch();
			}
			ps.executeBatch();
			// Commit happens only after the whole batch has succeeded. An exception from
			// executeBatch skips it and goes straight to the rollback.
			conn.commit();
		} catch (Exception ex) {
			try {
				if (null != conn) {
					// conn is null only when getConnection itself failed, and then there is
					// nothing to roll back.
					conn.rollback();
				}
			} catch (SQLException ex1) {
				// A rollback failure is logged but not thrown, so the exception wrapped below is
				// still the original one.
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			// The method declares no checked exceptions, so the failure is wrapped in an unchecked
			// exception that keeps it as the cause.
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			// The statement is closed before its connection, on the success path and the failure
			// path alike.
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Row layout: Date time, then system, datasources, platform and os Strings, and a Boolean
	 * hasData. The conflict key is Time plus System, so each system has one row per timestamp, and
	 * rerunning the same snapshot updates rows instead of duplicating them.
	 */
	private void storeSystemCount(TableData dataInput) {
		String sql = "INSERT INTO \"SystemCount\" (\"Time\", \"System\", \"Datasources\", \"Platform\", \"OS\", \"HasData\") VALUES (?, ?, ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\", \"System\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"System\" = EXCLUDED.\"System\", \"Datasources\" = EXCLUDED.\"Datasources\", \"Platform\" = EXCLUDED.\"Platform\", \"OS\" = EXCLUDED.\"OS\", \"HasData\" = EXCLUDED.\"HasData\" ;";
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String system = (String)row.get(1);
				String datasources = (String)row.get(2);
				String platform = (String)row.get(3);
				String os = (String)row.get(4);
				Boolean hasData = (Boolean)row.get(5);
				ps.setLong(1, time.getTime());
				ps.setString(2, system);
				ps.setString(3, datasources);
				ps.setString(4, platform);
				// os may be missing, and setStringOrNull then binds SQL NULL. hasData, by
				// contrast, must be non-null because setBoolean unboxes it.
				setStringOrNull(ps, 5, os);
				ps.setBoolean(6, hasData);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Row layout: time, group, system, platform, nullable Integer CPU and memory configuration,
	 * reclamation type, Long interval hours and interval name. The conflict key is Time, Group and
	 * System, so a system listed under two groups keeps two rows per timestamp.
	 */
	private void storeReclamation(TableData dataInput) {
		String sql = "INSERT INTO \"Reclamation\" (\"Time\", \"Group\", \"System\", \"Platform\", \"CpuConfiguration\", \"MemoryConfiguration\", \"ReclamationType\", \"IntervalHours\", \"IntervalName\" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\", \"Group\", \"System\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"Platform\" = EXCLUDED.\"Platform\", \"CpuConfiguration\" = EXCLUDED.\"CpuConfiguration\", \"MemoryConfiguration\" = EXCLUDED.\"MemoryConfiguration\", \"ReclamationType\" = EXCLUDED.\"ReclamationType\", \"IntervalHours\" = EXCLUDED.\"IntervalHours\", \"IntervalName\" = EXCLUDED.\"IntervalName\";";
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String group = (String)row.get(1);
				String system = (String)row.get(2);
				String platform = (String)row.get(3);
				Integer cpuConfiguration = (Integer)row.get(4);
				Integer memoryConfiguration = (Integer)row.get(5);
				String reclamationType = (String)row.get(6);
				// Index 7 must hold a Long. An Integer there throws ClassCastException, which the
				// catch-all in this method rolls back and wraps.
				Long intervalHours = (Long)row.get(7);
				String intervalName = (String)row.get(8);
				ps.setLong(1, time.getTime());
				ps.setString(2, group);
				ps.setString(3, system);
				ps.setString(4, platform);
				// The CPU and memory configuration may be missing and are bound as SQL INTEGER
				// NULL. intervalHours, bound with setLong, must be present.
				setIntOrNull(ps, 5, cpuConfiguration);
				setIntOrNull(ps, 6, memoryConfiguration);
				ps.setString(7, reclamationType);
				ps.setLong(8, intervalHours);
				ps.setString(9, intervalName);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Fifteen columns: time, cost center, group, system, module, instance, nullable CPU and memory
	 * configuration, Double utilization, hourly cost and chargeback cost, type, Integer chargeback
	 * hours, Long interval hours and interval name. The conflict key is Time, CostCenter, Group,
	 * System and ChargebackType. Two rows that differ only in Module or Instance therefore land on
	 * one row, and the later one wins.
	 */
	private void storeChargeback(TableData dataInput) {
		String sql = "INSERT INTO \"Chargeback\" (\"Time\", \"CostCenter\", \"Group\", \"System\", \"Module\", \"Instance\", \"CpuConfiguration\", \"MemoryConfiguration\", \"CpuUtilization\", \"HourlyCost\", \"ChargebackCost\", \"ChargebackType\", \"ChargebackHours\", \"IntervalHours\", \"IntervalName\" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\", \"CostCenter\", \"Group\", \"System\", \"ChargebackType\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"CostCenter\" = EXCLUDED.\"CostCenter\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"Module\" = EXCLUDED.\"Module\", \"Instance\" = EXCLUDED.\"Instance\", \"CpuConfiguration\" = EXCLUDED.\"CpuConfiguration\", \"MemoryConfiguration\" = EXCLUDED.\"MemoryConfiguration\", \"CpuUtilization\" = EXCLUDED.\"CpuUtilization\", \"HourlyCost\" = EXCLUDED.\"HourlyCost\", \"ChargebackCost\" = EXCLUDED.\"ChargebackCost\", \"ChargebackType\" = EXCLUDED.\"ChargebackType\", \"ChargebackHours\" = EXCLUDED.\"ChargebackHours\", \"IntervalHours\" = EXCLUDED.\"IntervalHours\", \"IntervalName\" = EXCLUDED.\"IntervalName\";";
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String costCenter = (String)row.get(1);
				String group = (String)row.get(2);
				String system = (String)row.get(3);
				String module = (String)row.get(4);
				String instance = (String)row.get(5);
				Integer cpuConfiguration = (Integer)row.get(6);
				Integer memoryConfiguration = (Integer)row.get(7);
				Double cpuUtilization = (Double)row.get(8);
				Double hourlyCost = (Double)row.get(9);
				Double chargebackCost = (Double)row.get(10);
				String chargebackType = (String)row.get(11);
				Integer chargebackHours = (Integer)row.get(12);
				Long intervalHours = (Long)row.get(13);
				String intervalName = (String)row.get(14);
				ps.setLong(1, time.getTime());
				ps.setString(2, costCenter);
				ps.setString(3, group);
				ps.setString(4, system);
				ps.setString(5, module);
				ps.setString(6, instance);
				// Only these two numeric columns accept null. The three Doubles and both hour
				// values are unboxed by their setters.
				setIntOrNull(ps, 7, cpuConfiguration);
				setIntOrNull(ps, 8, memoryConfiguration);
				ps.setDouble(9, cpuUtilization);
				ps.setDouble(10, hourlyCost);
				ps.setDouble(11, chargebackCost);
				ps.setString(12, chargebackType);
				// chargebackHours has to be an Integer and intervalHours a Long at their
				// positions. Any other boxed type fails at the casts above.
				ps.setInt(13, chargebackHours);
				ps.setLong(14, intervalHours);
				ps.setString(15, intervalName);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Row layout: time, group, system, module, instance, pricing type, configuration type and
	 * Double price. The conflict key is every column except Price, so a repeated run at the same
	 * timestamp only refreshes the price.
	 */
	private void storeEfficiency(TableData dataInput) {
		// The ?::"PricingType" and ?::"ConfigurationType" casts convert the bound strings to those
		// database types on the server. A string the type does not accept fails the batch with an
		// SQLException, which is then rolled back.
		String sql = "INSERT INTO \"Efficiency\" (\"Time\", \"Group\", \"System\", \"Module\", \"Instance\", \"PricingType\", \"ConfigurationType\", \"Price\") VALUES (?, ?, ?, ?, ?, ?::\"PricingType\", ?::\"ConfigurationType\", ?)\n" +
				"ON CONFLICT (\"Time\", \"Group\", \"System\", \"Module\", \"Instance\", \"PricingType\", \"ConfigurationType\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"Module\" = EXCLUDED.\"Module\", \"Instance\" = EXCLUDED.\"Instance\", \"PricingType\" = EXCLUDED.\"PricingType\", \"ConfigurationType\" = EXCLUDED.\"ConfigurationType\", \"Price\" = EXCLUDED.\"Price\";";
		
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String group = (String)row.get(1);
				String system = (String)row.get(2);
				String module = (String)row.get(3);
				String instance = (String)row.get(4);
				String pricingType = (String)row.get(5);
				String configurationType = (String)row.get(6);
				Double price = (Double)row.get(7);
				ps.setLong(1, time.getTime());
				ps.setString(2, group);
				ps.setString(3, system);
				ps.setString(4, module);
				ps.setString(5, instance);
				ps.setString(6, pricingType);
				ps.setString(7, configurationType);
				ps.setDouble(8, price);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Row layout: time, provider type, pricing type, price per CPU and price per memory GB. Time
	 * lies outside the conflict key while both prices are in it, so storing the same tuple again
	 * only refreshes Time, while a changed price adds a new row. For example, (A, X, 0.05, 0.01)
	 * stored twice gives one row, and a later (A, X, 0.06, 0.01) adds a second.
	 */
	private void storePricingCustom(TableData dataInput) {
		String sql = "INSERT INTO \"PricingCustom\" (\"Time\", \"CustomProviderType\", \"PricingType\", \"PricePerCPU\", \"PricePerMemoryGB\") VALUES (?, ?::\"CustomProviderType\", ?::\"PricingType\", ?, ?)\n" +
				"ON CONFLICT (\"CustomProviderType\", \"PricingType\", \"PricePerCPU\", \"PricePerMemoryGB\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"CustomProviderType\" = EXCLUDED.\"CustomProviderType\", \"PricingType\" = EXCLUDED.\"PricingType\", \"PricePerCPU\" = EXCLUDED.\"PricePerCPU\", \"PricePerMemoryGB\" = EXCLUDED.\"PricePerMemoryGB\";";

		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String customProviderType = (String)row.get(1);
				String pricingType = (String)row.get(2);
				Double pricePerCPU = (Double)row.get(3);
				Double pricePerMemoryGB = (Double)row.get(4);
				ps.setLong(1, time.getTime());
				ps.setString(2, customProviderType);
				ps.setString(3, pricingType);
				ps.setDouble(4, pricePerCPU);
				ps.setDouble(5, pricePerMemoryGB);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Every column is rewritten, and Time is set to the current clock. A null Integer, Double or
	 * Boolean argument throws on unboxing; that is not an SQLException, so it skips the rollback
	 * and logging. An Id that matches no row updates nothing and raises no error. Like the store
	 * methods, this method rethrows SQL failures to the caller after rollback, here unwrapped.
	 */
	public static void updatePricingCustomInstances(String label, String providerType, Integer cpuNumber, Integer memoryNumber, Double price, Boolean available, Integer Id) throws SQLException  {
		// The license check comes before any connection is opened. It uses
		// LicenseExecutionAuthorization.current() because this static method receives no
		// evaluation context.
		KpiResultAccessPolicy.requireStoreType(TYPE_PRICING_CUSTOM, LicenseExecutionAuthorization.current());
		String sql = "UPDATE \"PricingCustomInstances\" SET \"Time\" = ?, \"Label\" = ?, \"CustomProviderType\" = ?::\"CustomProviderType\", " +
				"\"CpuNumber\" = ?, \"MemoryNumber\" = ?, \"Price\" = ?, \"Available\" = ? WHERE \"Id\" = ?";

		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			// Autocommit off keeps this single update inside an explicit commit, which pairs with
			// the rollback path below.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			// Time comes from the local clock at call time, in epoch milliseconds, not from the
			// caller.
			ps.setLong(1, (new Date()).getTime());
			ps.setString(2, label);
			ps.setString(3, providerType);
			ps.setInt(4, cpuNumber);
			ps.setInt(5, memoryNumber);
			ps.setDouble(6, price);
			ps.setBoolean(7, available);
			ps.setInt(8, Id);
			// addBatch followed at once by executeBatch sends just this one statement. An Id that
			// matches nothing changes no rows, and the update counts are not checked.
			ps.addBatch();
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			// Rethrown unwrapped, so the caller receives the original SQLException after it has
			// been logged and rolled back.
			throw ex;
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * A plain INSERT with no ON CONFLICT, so a row that breaks a table constraint fails with an
	 * SQLException that is rolled back and rethrown. Id is never bound, so its value is left to
	 * the table definition. The Integer, Double and Boolean arguments are unboxed by their
	 * setters, so a null throws NullPointerException before the statement runs.
	 */
	public static void insertPricingCustomInstances(String label, String providerType, Integer cpuNumber, Integer memoryNumber, Double price, Boolean available) throws SQLException  {
		KpiResultAccessPolicy.requireStoreType(TYPE_PRICING_CUSTOM, LicenseExecutionAuthorization.current());
		String sql = "INSERT INTO \"PricingCustomInstances\" (\"Time\", \"Label\", \"CustomProviderType\", \"CpuNumber\", \"MemoryNumber\", \"Price\", \"Available\") VALUES (?, ?, ?::\"CustomProviderType\", ?, ?, ?, ?)";
		
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			// As in the update, Time is the current clock in epoch milliseconds.
			ps.setLong(1, (new Date()).getTime());
			ps.setString(2, label);
			ps.setString(3, providerType);
			ps.setInt(4, cpuNumber);
			ps.setInt(5, memoryNumber);
			ps.setDouble(6, price);
			ps.setBoolean(7, available);
			ps.addBatch();
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw ex;
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	/**
	 * The license check runs first and then the null check, both before any connection is opened.
	 * An Id that matches no row deletes nothing and returns normally, because the count from
	 * executeUpdate is not examined.
	 */
	public static void deletePricingCustomInstance(Integer id) throws SQLException {
		KpiResultAccessPolicy.requireStoreType(TYPE_PRICING_CUSTOM, LicenseExecutionAuthorization.current());
		if (id == null) {
			throw new IllegalArgumentException("Pricing instance Id is required");
		}
		String sql = "DELETE FROM \"PricingCustomInstances\" WHERE \"Id\" = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			// setInt unboxes id, which the check above has already guaranteed is non-null.
			ps.setInt(1, id);
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException ex) {
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException rollbackEx) {
					logger.error("Unable to perform rollback", rollbackEx);
				}
			}
			logger.error(ex);
			throw ex;
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Updates every row whose CustomProviderType equals providerType after the cast, which may be
	 * several rows or none. The Double arguments are unboxed, so a null price throws before the
	 * statement runs.
	 */
	public static void updatePricingCustomUndefined(String label, String providerType, Double pricePerCpu, Double pricePerMemoryGb) throws SQLException  {
		KpiResultAccessPolicy.requireStoreType(TYPE_PRICING_CUSTOM, LicenseExecutionAuthorization.current());
		String sql = "UPDATE \"PricingCustomUndefined\" SET \"Label\"=?, \"PricePerCPU\"=?, \"PricePerMemoryGB\"=?, \"Time\"=? WHERE \"CustomProviderType\" = ?::\"CustomProviderType\"";
		
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);				
			ps.setString(1, label);
			ps.setDouble(2, pricePerCpu);
			ps.setDouble(3, pricePerMemoryGb);
			// The placeholders do not follow column order: Time is the fourth and providerType, in
			// the WHERE clause, the fifth. Adding a SET column means renumbering providerType.
			ps.setLong(4, (new Date()).getTime());
			ps.setString(5, providerType);
			ps.addBatch();
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw ex;
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Row layout: time, region, instance, Double CPU and memory, usage type, CPU price and memory
	 * price. The conflict key leaves out Time and both prices. A new price for the same region,
	 * instance, size and usage type therefore overwrites the old one instead of adding another
	 * row.
	 */
	private void storePricingGoogle(TableData dataInput) {
		String sql = 
				"INSERT INTO \"PricingGoogle\" (\"Time\", \"Region\", \"Instance\", \"CPU\", \"Memory\", \"UsageType\", \"CPUPrice\", \"MemoryPrice\") VALUES (?, ?, ?, ?, ?, ?::\"UsageType\", ?, ?)\n" +
				"ON CONFLICT (\"Region\", \"Instance\", \"CPU\", \"Memory\", \"UsageType\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Region\" = EXCLUDED.\"Region\", \"Instance\" = EXCLUDED.\"Instance\", \"CPU\" = EXCLUDED.\"CPU\", \"Memory\" = EXCLUDED.\"Memory\", \"UsageType\" = EXCLUDED.\"UsageType\", \"CPUPrice\" = EXCLUDED.\"CPUPrice\", \"MemoryPrice\" = EXCLUDED.\"MemoryPrice\";";
		
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String region = (String)row.get(1);
				String instance = (String)row.get(2);
				Double cpu = (Double)row.get(3);
				Double memory = (Double)row.get(4);
				String usageType = (String)row.get(5);
				Double cpuPrice = (Double)row.get(6);
				Double memoryPrice = (Double)row.get(7);
				// Every Double here is unboxed by setDouble, so each of the five numeric columns
				// must be present in every row.
				ps.setLong(1, time.getTime());
				ps.setString(2, region);
				ps.setString(3, instance);
				ps.setDouble(4, cpu);
				ps.setDouble(5, memory);
				ps.setString(6, usageType);
				ps.setDouble(7, cpuPrice);
				ps.setDouble(8, memoryPrice);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Ten columns: time, instance, Double CPU, memory, IO and network, operating system, pricing
	 * type, Double price and location. The conflict key is every column except Time and Price, so
	 * a rerun replaces the price for a given instance shape, operating system, pricing type and
	 * location.
	 */
	private void storePricingAmazon(TableData dataInput) {
		String sql = "INSERT INTO \"PricingAmazon\" (\"Time\", \"Instance\", \"CPU\", \"Memory\", \"IO\", \"Network\", \"OperatingSystem\", \"PricingType\", \"Price\", \"Location\") VALUES (?, ?, ?, ?, ?, ?, ?, ?::\"PricingType\", ?, ?)\n" +
				"ON CONFLICT (\"Instance\", \"CPU\", \"Memory\", \"IO\", \"Network\", \"OperatingSystem\", \"PricingType\", \"Location\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Instance\" = EXCLUDED.\"Instance\", \"CPU\" = EXCLUDED.\"CPU\", \"Memory\" = EXCLUDED.\"Memory\", \"IO\" = EXCLUDED.\"IO\", \"OperatingSystem\" = EXCLUDED.\"OperatingSystem\", \"PricingType\" = EXCLUDED.\"PricingType\", \"Price\" = EXCLUDED.\"Price\", \"Network\" = EXCLUDED.\"Network\", \"Location\" = EXCLUDED.\"Location\";";

		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String instance = (String)row.get(1);
				Double cpu = (Double)row.get(2);
				Double memory = (Double)row.get(3);
				Double io = (Double)row.get(4);
				Double network = (Double)row.get(5);
				String operatingSystem = (String)row.get(6);
				String pricingType = (String)row.get(7);
				Double price = (Double)row.get(8);
				String location = (String)row.get(9);
				ps.setLong(1, time.getTime());
				ps.setString(2, instance);
				ps.setDouble(3, cpu);
				ps.setDouble(4, memory);
				ps.setDouble(5, io);
				ps.setDouble(6, network);
				ps.setString(7, operatingSystem);
				// Bound as a string and cast to the PricingType database type by the
				// ?::"PricingType" in the SQL.
				ps.setString(8, pricingType);
				ps.setDouble(9, price);
				ps.setString(10, location);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * No Time column. Name is the conflict key, so each name maps to one MeterRegion, and a later
	 * row with the same name replaces it. Both values go through toString, so any non-null object
	 * type is accepted.
	 */
	private void storePricingAzureLocations(TableData dataInput) {
		String sql = "INSERT INTO \"PricingAzureLocations\" (\"Name\", \"MeterRegion\") VALUES (?, ?)\n" +
				"ON CONFLICT (\"Name\") DO UPDATE SET \"Name\" = EXCLUDED.\"Name\", \"MeterRegion\" = EXCLUDED.\"MeterRegion\";";

		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while (tRows.hasNext()) {
				TableRow row = (TableRow) tRows.next();
				// "Name",         "MeterRegion"                        
				String Name = row.get(0).toString();
				String MeterRegion = row.get(1).toString();

				ps.setString(1, Name);
				ps.setString(2, MeterRegion);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * MeterSubCategory is the conflict key, and a later row with the same subcategory replaces its
	 * Type. As with the locations, both cells go through toString.
	 */
	private void storePricingAzureFamilies(TableData dataInput) {
		String sql = "INSERT INTO \"PricingAzureFamilies\" (\"MeterSubCategory\", \"Type\") VALUES (?, ?)\n" +
				"ON CONFLICT (\"MeterSubCategory\") DO UPDATE SET \"MeterSubCategory\" = EXCLUDED.\"MeterSubCategory\", \"Type\" = EXCLUDED.\"Type\";";

		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while (tRows.hasNext()) {
				TableRow row = (TableRow) tRows.next();
				//MeterSubCategory, Type
				String MeterSubCategory = row.get(0).toString();
				String Type = row.get(1).toString();
				ps.setString(1, MeterSubCategory);
				ps.setString(2, Type);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Seventeen columns. Every cell except Time, CPU and Memory_GiB is read through toString, so
	 * those cells may hold any non-null type, while CPU and Memory_GiB must be Doubles and Time a
	 * Date. The conflict key is Size, OperatingSystem, PricingType, MeterRegion, CPU and
	 * Memory_GiB.
	 */
	private void storePricingAzure(TableData dataInput) {
		String sql = 
			"INSERT INTO \"PricingAzure\" (\"Time\", \"Type\", \"Size\", \"OperatingSystem\", \"PricingType\", \"MeterCategory\", \"MeterId\", \"MeterName\", \"MeterRates\", \"MeterRegion\", \"MeterStatus\", \"MeterSubCategory\", \"MeterTags\", \"Unit\", \"IncludedQuantity\", \"CPU\", \"Memory_GiB\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
			"ON CONFLICT (\"Size\", \"OperatingSystem\", \"PricingType\", \"MeterRegion\", \"CPU\", \"Memory_GiB\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Size\" = EXCLUDED.\"Size\", \"OperatingSystem\" = EXCLUDED.\"OperatingSystem\", \"PricingType\" = EXCLUDED.\"PricingType\", \"MeterCategory\" = EXCLUDED.\"MeterCategory\", \"MeterId\" = EXCLUDED.\"MeterId\", \"MeterName\" = EXCLUDED.\"MeterName\", \"MeterRates\" = EXCLUDED.\"MeterRates\", \"MeterRegion\" = EXCLUDED.\"MeterRegion\", \"MeterStatus\" = EXCLUDED.\"MeterStatus\", \"MeterSubCategory\" = EXCLUDED.\"MeterSubCategory\", \"MeterTags\" = EXCLUDED.\"MeterTags\", \"Unit\" = EXCLUDED.\"Unit\", \"IncludedQuantity\" = EXCLUDED.\"IncludedQuantity\", \"CPU\" = EXCLUDED.\"CPU\", \"Memory_GiB\" = EXCLUDED.\"Memory_GiB\";";
		
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				// "Time",      "Type",   "Size",      "OperatingSystem", "PricingType","MeterCategory","MeterId", "MeterName",   "MeterRates", "MeterRegion","MeterStatus","MeterSubCategory",           "MeterTags", "Unit",      "IncludedQuantity",                       "CPU" "Memory_GiB"
				Date Time = (Date)row.get(0);
				// "Type",                   
				String Type = row.get(1).toString();
				// "Size",                   
				String Size = row.get(2).toString();
				// "OperatingSystem",                 
				String OperatingSystem = row.get(3).toString();
				// "PricingType",                
				String PricingType = row.get(4).toString();
				// "MeterCategory",            
				String MeterCategory = row.get(5).toString();
				// "MeterId",                   
				String MeterId = row.get(6).toString();
				// "MeterName",                   
				String MeterName = row.get(7).toString();
				// "MeterRates",                
				String MeterRates = row.get(8).toString();
				// "MeterRegion",               
				String MeterRegion = row.get(9).toString();
				// "MeterStatus",                
				String MeterStatus = row.get(10).toString();
				// "MeterSubCategory",          
				String MeterSubCategory = row.get(11).toString();
				// "MeterTags",                  
				String MeterTags = row.get(12).toString();
				// "Unit",                       
				String Unit = row.get(13).toString();
				// "IncludedQuantity", 
				String IncludedQuantity = row.get(14).toString();
				// "CPU"        
				Double CPU = (Double)row.get(15);
				// "Memory_GiB" 
				Double Memory_GiB = (Double)row.get(16); 
				// Placeholders 1 to 17 follow the INSERT column list. MeterRates, MeterTags and
				// IncludedQuantity are bound as strings whatever their type in the input.
				ps.setLong(1, Time.getTime());
				ps.setString(2, Type);
				ps.setString(3, Size);
				ps.setString(4, OperatingSystem);
				ps.setString(5, PricingType);
				ps.setString(6, MeterCategory);
				ps.setString(7, MeterId);
				ps.setString(8, MeterName);
				ps.setString(9, MeterRates);
				ps.setString(10, MeterRegion);
				ps.setString(11, MeterStatus);
				ps.setString(12, MeterSubCategory);
				ps.setString(13, MeterTags);
				ps.setString(14, Unit);
				ps.setString(15, IncludedQuantity);
				ps.setDouble(16, CPU);
				ps.setDouble(17, Memory_GiB);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Row layout: time, group, system, health type and Double score. System is lowercased before
	 * binding, so "Web01" and "web01" at the same time, group and type share one key, and the
	 * later score wins.
	 */
	private void storeHealth(TableData dataInput) {
		// Unlike the other pricing and KPI writes, only HealthType is cast on the server, through
		// ?::"HealthType".
		String sql = "INSERT INTO \"Health\" (\"Time\", \"Group\", \"System\", \"HealthType\", \"HealthScore\") VALUES (?, ?, ?, ?::\"HealthType\", ?)\n" +
				"ON CONFLICT (\"Time\", \"Group\", \"System\", \"HealthType\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"HealthType\" = EXCLUDED.\"HealthType\", \"HealthScore\" = EXCLUDED.\"HealthScore\" ;";
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String group = (String)row.get(1);
				String system = (String)row.get(2);
				String type = (String)row.get(3);
				Double score = (Double)row.get(4);
				ps.setLong(1, time.getTime());
				ps.setString(2, group);
				ps.setString(3, system.toLowerCase());
				ps.setString(4, type);
				ps.setDouble(5, score);				
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Row layout: time, group, system, risk type, an ArrayList of Double projections, Double days
	 * to risk, Date peak time and Double growth rate. System is lowercased as in storeHealth, and
	 * the conflict key is Time, Group, System and RiskType.
	 */
	private void storeRisk(TableData dataInput) {
		String sql = "INSERT INTO \"Risk\" (\"Time\", \"Group\", \"System\", \"RiskType\", \"RiskProjection\", \"DaysToRisk\", \"TimePeakDailyMax\", \"GrowthRate\") VALUES (?, ?, ?, ?::\"RiskType\", ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\", \"Group\", \"System\", \"RiskType\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"RiskType\" = EXCLUDED.\"RiskType\", \"RiskProjection\" = EXCLUDED.\"RiskProjection\", \"DaysToRisk\" = EXCLUDED.\"DaysToRisk\", \"TimePeakDailyMax\" = EXCLUDED.\"TimePeakDailyMax\", \"GrowthRate\" = EXCLUDED.\"GrowthRate\" ;";
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = dataInput.iterator();
			while(tRows.hasNext()) {
				TableRow row = (TableRow)tRows.next();
				Date time = (Date)row.get(0);
				String group = (String)row.get(1);
				String system = (String)row.get(2);
				String type = (String)row.get(3);
				@SuppressWarnings("unchecked")
				ArrayList<Double> riskProjections = (ArrayList<Double>)row.get(4);
				// Builds a PostgreSQL float8 array from the list on the same connection, one array
				// for each row. A null list throws on toArray, before anything is bound.
				Array riskProjectionsArray = conn.createArrayOf("float8", riskProjections.toArray());
				Double daysToRisk = (Double)row.get(5);
				Date timePeakDailyMax = (Date)row.get(6);
				Double growthRate = (Double)row.get(7);
				ps.setLong(1, time.getTime());
				ps.setString(2, group);
				ps.setString(3, system.toLowerCase());
				ps.setString(4, type);
				ps.setArray(5, riskProjectionsArray);
				ps.setDouble(6, daysToRisk);
				// The peak time, like Time, is stored as epoch milliseconds and must be non-null
				// here, unlike in storeKpiBySystem, where it is optional.
				ps.setLong(7, timePeakDailyMax.getTime());
				ps.setDouble(8, growthRate);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Rows are the plain Lists returned by snapshotStatusRows. Layout: time, Integer systems
	 * analyzed, Integer systems in group, group, type and a nullable Integer count. The conflict
	 * key is Time, Group and Type.
	 */
	private void storeKpiByGroup(List<List<?>>  rows) {
		String sql = "INSERT INTO \"KpiByGroup\" (\"Time\", \"SystemsAnalyzed\", \"SystemsInGroup\", \"Group\", \"Type\", \"Count\") VALUES (?, ?, ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\", \"Group\", \"Type\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"SystemsAnalyzed\" = EXCLUDED.\"SystemsAnalyzed\", \"SystemsInGroup\" = EXCLUDED.\"SystemsInGroup\", \"Group\" = EXCLUDED.\"Group\", \"Type\" = EXCLUDED.\"Type\", \"Count\" = EXCLUDED.\"Count\";";

		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = rows.iterator();
			while(tRows.hasNext()) {
				List<?> row = tRows.next();
				Date time = (Date)row.get(0);
				Integer systemsAnalyzed = (Integer)row.get(1);
				Integer systemsInGroup = (Integer)row.get(2);
				String group = (String)row.get(3);
				String type = (String)row.get(4);
				Integer count = (Integer)row.get(5);
				ps.setLong(1, time.getTime());
				ps.setInt(2, systemsAnalyzed);
				ps.setInt(3, systemsInGroup);
				ps.setString(4, group);
				ps.setString(5, type);
				// Count alone may be missing and is bound as SQL INTEGER NULL. The other two
				// Integers are unboxed by setInt.
				setIntOrNull(ps, 6, count);

				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
		
	/**
	 * Eleven columns: time, analyzed, in group, group, system, type, count, component, values,
	 * peak date and growth rate. The conflict key is Time, Group, System and Type, with System
	 * lowercased, so systems whose names differ only in case merge into one row.
	 */
	private void storeKpiBySystem(List<List<?>> rows) {
		String sql = "INSERT INTO \"KpiBySystem\" (\"Time\", \"SystemsAnalyzed\", \"SystemsInGroup\", \"Group\", \"System\", \"Type\", \"Count\", \"Component\", \"Values\" , \"TimePeakDailyMax\", \"GrowthRate\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
				"ON CONFLICT (\"Time\", \"Group\", \"System\", \"Type\") DO UPDATE SET \"Time\" = EXCLUDED.\"Time\", \"SystemsAnalyzed\" = EXCLUDED.\"SystemsAnalyzed\", \"SystemsInGroup\" = EXCLUDED.\"SystemsInGroup\", \"Group\" = EXCLUDED.\"Group\", \"System\" = EXCLUDED.\"System\", \"Type\" = EXCLUDED.\"Type\", \"Count\" = EXCLUDED.\"Count\", \"Component\" = EXCLUDED.\"Component\", \"Values\" = EXCLUDED.\"Values\", \"TimePeakDailyMax\" = EXCLUDED.\"TimePeakDailyMax\", \"GrowthRate\" = EXCLUDED.\"GrowthRate\" ;";
		Connection conn = null;
		PreparedStatement ps  = null;
		try {
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			Iterator<List<?>> tRows = rows.iterator();
			while(tRows.hasNext()) {
				List<?> row = tRows.next();
				Date time = (Date)row.get(0);
				Integer systemsAnalyzed = (Integer)row.get(1);
				Integer systemsInGroup = (Integer)row.get(2);
				String group = (String)row.get(3);
				String system = (String)row.get(4);
				String type = (String)row.get(5);
				Integer count = (Integer)row.get(6);
				String component = (String)row.get(7);
				String values = (String)row.get(8);
				Date timePeakDailyMaxDate = (Date)row.get(9);
				Double growthRate = (Double)row.get(10);

				// The optional peak Date becomes epoch milliseconds only when it is present. That
				// lets setLongOrNull bind SQL BIGINT NULL for a missing date instead of
				// dereferencing null.
				Long timePeakDailyMaxTime = null;
				if (null != timePeakDailyMaxDate) {
					timePeakDailyMaxTime = timePeakDailyMaxDate.getTime();
				}

				// The first six columns are required, because setInt unboxes the counts and
				// system.toLowerCase dereferences system. The last five may be null.
				ps.setLong(1, time.getTime());
				ps.setInt(2, systemsAnalyzed);
				ps.setInt(3, systemsInGroup);
				ps.setString(4, group);
				ps.setString(5, system.toLowerCase());
				ps.setString(6, type);
				setIntOrNull(ps, 7, count);
				setStringOrNull(ps, 8, component);
				setStringOrNull(ps, 9, values);
				setLongOrNull(ps, 10, timePeakDailyMaxTime);
				setDoubleOrNull(ps, 11, growthRate);
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			try {
				if (null != conn) {
					conn.rollback();
				}
			} catch (SQLException ex1) {
				logger.error("Unable to perform rollback", ex1);
			}
			logger.error(ex);
			throw new IllegalStateException("Unable to store KPI data", ex);
		} finally {
			DBUtils.closeResource(ps, logger);
			DBUtils.closeResource(conn, logger);
		}
	}

	/**
	 * Binds value, or SQL NULL with an explicit VARCHAR type when value is null. It is used for
	 * optional text columns such as OS, Component and Values.
	 */
	private static void setStringOrNull(PreparedStatement ps, int column, String value) throws SQLException {
		if (null != value) {
			ps.setString(column, value);
		} else {
			ps.setNull(column, java.sql.Types.VARCHAR);
		}
	}

	/**
	 * Null becomes SQL NULL typed INTEGER, so optional counts and configurations never reach
	 * setInt's unboxing.
	 */
	private static void setIntOrNull(PreparedStatement ps, int column, Integer value) throws SQLException {
		if (null != value) {
			ps.setInt(column, value);
		} else {
			ps.setNull(column, java.sql.Types.INTEGER);
		}
	}

	/**
	 * Null becomes SQL NULL typed BIGINT. storeKpiBySystem uses it for the peak time in epoch
	 * milliseconds.
	 */
	private static void setLongOrNull(PreparedStatement ps, int column, Long value) throws SQLException {
		if (null != value) {
			ps.setLong(column, value);
		} else {
			ps.setNull(column, java.sql.Types.BIGINT);
		}
	}

	/**
	 * Null becomes SQL NULL typed DOUBLE. storeKpiBySystem uses it for growth rate, which every
	 * other store method binds with a plain setDouble.
	 */
	private static void setDoubleOrNull(PreparedStatement ps, int column, Double value) throws SQLException {
		if (null != value) {
			ps.setDouble(column, value);
		} else {
			ps.setNull(column, java.sql.Types.DOUBLE);
		}
	}

}
