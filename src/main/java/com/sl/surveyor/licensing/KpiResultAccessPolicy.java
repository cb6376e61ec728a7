/*
 * Gates KPI results by license capability, using a fixed table that links each KPI feature to its
 * capability and to the run, status, store and delete type strings its data use. A static
 * initializer builds lookup maps for run and status types from that table, while store and delete
 * types are found by scanning it. Callers check single values, take authorized snapshots of table
 * rows, build an SQL filter of permitted run types or list visible status components. Unknown
 * values raise IllegalArgumentException, and missing capabilities fail through
 * LicenseExecutionAuthorization.requireCapability.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.data.TableData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Gates displayed/cached KPI result families to their authorizing capability. */
public final class KpiResultAccessPolicy {

	/**
	 * Insertion order follows the enum, so the SQL predicate lists values in feature order.
	 */
	private static final Map<String, LicenseCapability> RUN_TYPE_CAPABILITIES;
	private static final Map<String, LicenseCapability> STATUS_TYPE_CAPABILITIES;

	private enum KpiFeature {
		/**
		 * The columns are the capability, the status component (null when the feature has none),
		 * then the run, status, store and delete type strings. Matching is exact and
		 * case-sensitive.
		 */
		HEALTH(LicenseCapability.KPI_HEALTH, "Health",
				list("Health"), list("UnHealthy"),
				list("Health"), list("Health")),
		SYSTEM_COUNT(LicenseCapability.KPI_SYSTEM_COUNT, null,
				list("SystemCount"), list(),
				list("System Count", "System Count Details"), list("System Count")),
		RISK(LicenseCapability.KPI_RISK, "Risk",
				list("Risk"), list("AtRisk"),
				list("Risk"), list("Risk")),
		RIGHTSIZING(LicenseCapability.KPI_RIGHTSIZING, "Efficiency",
				list("Efficiency"), list(),
				list("Efficiency"), list("Efficiency")),
		RECLAMATION(LicenseCapability.KPI_RECLAMATION, "Reclamation",
				list("Reclamation"), list(),
				list("Reclamation"), list("Reclamation")),
		CHARGEBACK(LicenseCapability.KPI_CHARGEBACK, "Chargeback",
				list("ChargebackAllocation", "ChargebackUtilization"), list(),
				list("Chargeback"), list("Chargeback")),
		/**
		 * Pricing has only store types, so requireStoreType is the only check that can match it.
		 */
		PRICING(LicenseCapability.KPI_PRICING, null, list(), list(),
				list("Pricing Amazon", "Pricing Google", "Pricing Custom",
						"Pricing Azure", "Pricing Azure Locations", "Pricing Azure Families"),
				list());

		private final LicenseCapability capability;
		private final String statusComponent;
		private final List<String> runTypes;
		private final List<String> statusTypes;
		private final List<String> storeTypes;
		private final List<String> deleteTypes;

		KpiFeature(LicenseCapability capability, String statusComponent, List<String> runTypes,
				List<String> statusTypes, List<String> storeTypes, List<String> deleteTypes) {
			this.capability = capability;
			this.statusComponent = statusComponent;
			this.runTypes = runTypes;
			this.statusTypes = statusTypes;
			this.storeTypes = storeTypes;
			this.deleteTypes = deleteTypes;
		}
	}

	static {
		Map<String, LicenseCapability> runTypes = new LinkedHashMap<>();
		Map<String, LicenseCapability> statusTypes = new LinkedHashMap<>();
		// A value listed by two features throws IllegalStateException during class initialization,
		// so each run or status type maps to exactly one capability.
		for (KpiFeature feature : KpiFeature.values()) {
			addValues(runTypes, feature.runTypes, feature.capability);
			addValues(statusTypes, feature.statusTypes, feature.capability);
		}
		RUN_TYPE_CAPABILITIES = Collections.unmodifiableMap(runTypes);
		STATUS_TYPE_CAPABILITIES = Collections.unmodifiableMap(statusTypes);
	}

	private KpiResultAccessPolicy() {
	}

	public static boolean hasCapability(LicenseCapability capability) {
		return LicenseExecutionAuthorization.hasCapability(capability);
	}

	public static boolean hasAnyKpiCapability(LicenseExecutionAuthorization authorization) {
		requireAuthorization(authorization);
		for (KpiFeature feature : KpiFeature.values()) {
			// Returns at the first feature whose capability is allowed.
			if (authorization.allows(feature.capability)) {
				return true;
			}
		}
		return false;
	}

	/** Requires the Risk capability for an at-risk display filter. */
	public static void requireRiskForDisplayFilter(Object displayFilter) {
		// Matching uses the lowercased toString, so filters rendering as AtRisk or ATRISK both
		// require Risk.
		if (displayFilter != null && displayFilter.toString().toLowerCase(Locale.ENGLISH).contains("atrisk")) {
			LicenseExecutionAuthorization.current().requireCapability(LicenseCapability.KPI_RISK,
					"Risk results are not available under the current license.");
		}
	}

	public static void requireRunType(String runType) {
		requireRunType(runType, LicenseExecutionAuthorization.current());
	}

	public static void requireRunType(String runType, LicenseExecutionAuthorization authorization) {
		requireValue(runType, RUN_TYPE_CAPABILITIES, "RunType", authorization);
	}

	public static void requireStatusType(String statusType) {
		requireValue(statusType, STATUS_TYPE_CAPABILITIES, "status Type",
				LicenseExecutionAuthorization.current());
	}

	/** Snapshots the rows so later changes to the data cannot change authorization. */
	public static List<List<?>> snapshotRunTypeRows(TableData data, int columnIndex,
			LicenseExecutionAuthorization authorization) {
		return snapshotRows(data, columnIndex, RUN_TYPE_CAPABILITIES, "RunType", authorization);
	}

	public static List<List<?>> snapshotStatusRows(TableData data, int columnIndex,
			LicenseExecutionAuthorization authorization) {
		return snapshotRows(data, columnIndex, STATUS_TYPE_CAPABILITIES, "status Type", authorization);
	}

	/**
	 * Maps a storage family to the licensed capability required to use it.
	 * Shared by group/system result types accept either Health or Risk.
	 */
	public static void requireStoreType(String storeType, LicenseExecutionAuthorization authorization) {
		requireAuthorization(authorization);
		// These two shared store types pass with either Health or Risk. When neither is allowed,
		// the Health requirement is raised so that the denial comes from requireCapability.
		if ("KPI By Group".equals(storeType) || "KPI By System".equals(storeType)) {
			if (authorization.allows(LicenseCapability.KPI_HEALTH)
					|| authorization.allows(LicenseCapability.KPI_RISK)) {
				return;
			}
			authorization.requireCapability(LicenseCapability.KPI_HEALTH,
					"Shared KPI result storage requires Health or Risk.");
			return;
		}
		requireFeatureValue(storeType, true, "store type", authorization);
	}

	/** Maps a result delete type to its capability. */
	public static void requireDeleteType(String deleteType, LicenseExecutionAuthorization authorization) {
		requireFeatureValue(deleteType, false, "delete type", authorization);
	}

	/** SQL predicate restricting RunType to the licensed values. */
	public static String getAllowedRunTypesSqlCondition() {
		List<String> allowed = new ArrayList<>();
		// Example: with only Health and Risk allowed, the result is "RunType" IN
		// ('Health','Risk'); with none allowed, 1 = 0 matches no rows.
		for (Map.Entry<String, LicenseCapability> entry : RUN_TYPE_CAPABILITIES.entrySet()) {
			if (hasCapability(entry.getValue())) {
				allowed.add(entry.getKey());
			}
		}
		if (allowed.isEmpty()) {
			return "1 = 0";
		}
		StringBuilder predicate = new StringBuilder("\"RunType\" IN (");
		for (int index = 0; index < allowed.size(); index++) {
			if (index > 0) {
				predicate.append(',');
			}
			predicate.append('\'').append(allowed.get(index)).append('\'');
		}
		return predicate.append(')').toString();
	}

	public static List<String> getVisibleStatusComponents() {
		List<String> components = new ArrayList<>();
		for (KpiFeature feature : KpiFeature.values()) {
			// Features without a status component, System Count and Pricing, never appear.
			if (feature.statusComponent != null && hasCapability(feature.capability)) {
				components.add(feature.statusComponent);
			}
		}
		return Collections.unmodifiableList(components);
	}

	/** Returns immutable row snapshots. */
	private static List<List<?>> snapshotRows(TableData data, int columnIndex,
			Map<String, LicenseCapability> capabilities, String label, LicenseExecutionAuthorization authorization) {
		if (data == null) {
			throw new IllegalArgumentException("KPI data are required");
		}
		List<List<?>> snapshot = new ArrayList<>();
		Iterator<List<?>> rows = data.iterator();
		while (rows.hasNext()) {
			List<?> row = rows.next();
			// Every row must contain the column, so one short row aborts the whole snapshot.
			if (columnIndex < 0 || columnIndex >= row.size()) {
				throw new IllegalArgumentException("Missing KPI " + label + " column");
			}
			List<Object> copy = new ArrayList<>(row.size());
			copy.addAll(row);
			if (columnIndex >= copy.size()) {
				throw new IllegalArgumentException("Missing KPI " + label + " column");
			}
			Object value = copy.get(columnIndex);
			// A null cell looks up a null key, which is absent, so it fails as an unknown value.
			// Any unauthorized row aborts the snapshot, and no partial result is returned.
			requireValue(value == null ? null : value.toString(), capabilities, label, authorization);
			// Each copied row and the outer list are wrapped as unmodifiable, so the returned data
			// is exactly what was authorized.
			snapshot.add(Collections.unmodifiableList(copy));
		}
		return Collections.unmodifiableList(snapshot);
	}

	private static void requireFeatureValue(String value, boolean store, String label,
			LicenseExecutionAuthorization authorization) {
		requireAuthorization(authorization);
		for (KpiFeature feature : KpiFeature.values()) {
			// The first feature listing the value decides the capability. A null or unlisted value
			// falls through to the unknown-value exception.
			List<String> values = store ? feature.storeTypes : feature.deleteTypes;
			if (values.contains(value)) {
				authorization.requireCapability(feature.capability, "KPI " + label + " requires this capability.");
				return;
			}
		}
		throw new IllegalArgumentException("Unknown KPI " + label + ": " + value);
	}

	private static void requireValue(String value, Map<String, LicenseCapability> capabilities, String label,
			LicenseExecutionAuthorization authorization) {
		requireAuthorization(authorization);
		// An unknown value, including null, throws IllegalArgumentException before any capability
		// check.
		LicenseCapability capability = capabilities.get(value);
		if (capability == null) {
			throw new IllegalArgumentException("Unknown KPI " + label + ": " + value);
		}
		authorization.requireCapability(capability, "KPI " + label + " data require this capability.");
	}

	private static List<String> list(String... values) {
		return Collections.unmodifiableList(Arrays.asList(values));
	}

	private static void addValues(Map<String, LicenseCapability> destination, Iterable<String> values,
			LicenseCapability capability) {
		for (String value : values) {
			// put returns the earlier mapping, so a non-null result means another feature already
			// claimed the value.
			if (destination.put(value, capability) != null) {
				throw new IllegalStateException("Duplicate KPI policy value: " + value);
			}
		}
	}

	private static void requireAuthorization(LicenseExecutionAuthorization authorization) {
		if (authorization == null) {
			throw new IllegalArgumentException("Execution authorization is required");
		}
	}
}
