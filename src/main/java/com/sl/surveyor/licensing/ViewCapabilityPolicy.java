/*
 * Maps license capabilities to bundled Views (keyed by category and name), to functions (by name
 * and by class), to premium metric paths and to risk Library scripts; the static block builds
 * every table once into read-only collections. requireViewExecution first checks VIEW_EXECUTE,
 * then the bundled View's own capabilities, then walks each input function tree depth-first. Each
 * function is matched against a fixed class or name capability; if neither matches, a
 * name-specific rule resolves the function's properties from its PropertyDefs or from the shared
 * context map to decide what it needs. The catalog methods return booleans from allows instead of
 * calling requireCapability. Metric checks lower-case the path and strip a leading "/system:"
 * before lookup.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.impl.ArimaFunction;
import com.sl.surveyor.functions.impl.DasGenerateAutoPredictPoliciesFunction;
import com.sl.surveyor.functions.impl.DasGenerateDailyJobsFunction;
import com.sl.surveyor.functions.impl.DasStartDailyRunFunction;
import com.sl.surveyor.functions.impl.DasStoreUIDataControllerFunction;
import com.sl.surveyor.functions.impl.ForecastingFunction;
import com.sl.surveyor.functions.impl.KpiCalculateChargebackAllocationFunction;
import com.sl.surveyor.functions.impl.KpiCalculateChargebackUtilizationFunction;
import com.sl.surveyor.functions.impl.KpiCalculateEfficiencyFunction;
import com.sl.surveyor.functions.impl.KpiCalculateReclamationFunction;
import com.sl.surveyor.functions.impl.LinearProjectionFunction;
import com.sl.surveyor.functions.impl.ModelExportFunction;
import com.sl.surveyor.functions.impl.ProphetFunction;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
Checks the license capabilities required by bundled Views, functions, premium
metrics and Library scripts.
*/
public final class ViewCapabilityPolicy {
	/**
	 * These names must equal ViewCategory names exactly, because bundled-View keys are built from
	 * them and compared case-sensitively.
	 */
	private static final String DAS_RETRIEVAL_CATEGORY = "DAS Retrieval Scripts";
	private static final String DASHBOARD_ANALYSIS_CATEGORY = "Dashboard Analysis";
	private static final String ALERTS_CATEGORY = "Alerts";
	private static final String STORAGE_CATEGORY = "Storage";
	private static final String SYSTEM_CATEGORY = "System";
	private static final String DAS_UTILITIES_CATEGORY = "Utilities";

	/**
	 * Keyed by viewKey(category, name); every capability in a View's set is required. A View named
	 * in two addView calls gets both capabilities, as "Service EC2 Migration Assistant" does with
	 * KPI_RIGHTSIZING and KPI_PRICING.
	 */
	private static final Map<String, Set<LicenseCapability>> BUNDLED_VIEW_CAPABILITIES;
	/**
	 * Consulted both for catalog visibility and as the name-based fallback in
	 * fixedFunctionCapability.
	 */
	private static final Map<String, LicenseCapability> FUNCTION_CAPABILITIES;
	/**
	 * Lookups walk up the superclass chain, so subclasses of a listed class inherit its
	 * capability.
	 */
	private static final Map<Class<?>, LicenseCapability> FUNCTION_CLASS_CAPABILITIES;
	/**
	 * Keys are lower-case and have no "/system:" prefix, because requiredMetricCapability
	 * lower-cases the path and strips that prefix before its exact lookup.
	 */
	private static final Map<String, LicenseCapability> DAS_PREMIUM_METRICS;
	/**
	 * Matched by exact, case-sensitive path, both for catalog visibility and for the "scripting"
	 * function.
	 */
	private static final Set<String> RISK_LIBRARY_SCRIPTS;

	static {
		// Mutable staging map; addView merges into it and immutableViewPolicies freezes a copy at
		// the end.
		Map<String, Set<LicenseCapability>> viewPolicies = new HashMap<String, Set<LicenseCapability>>();
		addView(viewPolicies, ALERTS_CATEGORY, LicenseCapability.KPI_HEALTH,
			"KPI Alert Email", "KPI Alert Email Scheduler",
			"KPI Alert SNMP", "KPI Alert SNMP Scheduler");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_HEALTH,
			"KPI Engine Health", "KPI Engine Health Scheduler",
			"KPI Get Results By Group", "KPI Get Results By System",
			"KPI Get Thresholds", "KPI Setup Sequence");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_SYSTEM_COUNT,
			"KPI Engine System Count", "KPI Engine System Count Scheduler");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_RISK,
			"KPI Engine Risk", "KPI Engine Risk Scheduler");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_RIGHTSIZING,
			"KPI Engine Efficiency", "KPI Engine Efficiency Scheduler",
			"KPI Get Efficiency Results By Group", "KPI Get Efficiency Results By System");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_RECLAMATION,
			"KPI Engine Reclamation", "KPI Engine Reclamation Scheduler",
			"KPI Get Reclamation Results By Group", "KPI Get Reclamation Results By System",
			"KPI Get Reclamation Results By Top", "KPI Get Reclamation Results By Total");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_CHARGEBACK,
			"KPI Engine Chargeback Allocation", "KPI Engine Chargeback Allocation Scheduler",
			"KPI Engine Chargeback Utilization", "KPI Engine Chargeback Utilization Scheduler",
			"KPI Get Chargeback Results By Group", "KPI Get Chargeback Results By System",
			"KPI Get Chargeback Results Summary");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.KPI_PRICING,
			"KPI Custom Pricing Predefined Add", "KPI Custom Pricing Predefined Delete",
			"KPI Custom Pricing Predefined Get", "KPI Custom Pricing Predefined Update",
			"KPI Custom Pricing Undefined Get", "KPI Custom Pricing Undefined Update");
		addView(viewPolicies, DAS_RETRIEVAL_CATEGORY, LicenseCapability.MODEL_EXPORT,
			"Discover CPU Types", "Discover IO Types", "Get WLVM Data",
			"Select Representative Time", "Select Representative Time By Group");
		addView(viewPolicies, DAS_UTILITIES_CATEGORY, LicenseCapability.KPI_CHARGEBACK,
			"Generate Groups Chargeback");
		addView(viewPolicies, DAS_UTILITIES_CATEGORY, LicenseCapability.KPI_PRICING,
			"Store Pricing Amazon", "Store Pricing Azure", "Store Pricing Google");
		addView(viewPolicies, DAS_UTILITIES_CATEGORY, LicenseCapability.KPI_SYSTEM_COUNT,
			"License Report");
		addView(viewPolicies, DASHBOARD_ANALYSIS_CATEGORY, LicenseCapability.KPI_HEALTH,
			"Service Health");
		addView(viewPolicies, DASHBOARD_ANALYSIS_CATEGORY, LicenseCapability.KPI_RIGHTSIZING,
			"Service Cost Savings",
			"Service Kubernetes Resource Optimization");
		addView(viewPolicies, DASHBOARD_ANALYSIS_CATEGORY, LicenseCapability.KPI_RISK,
			"Service Prediction Analytic Model");
		addView(viewPolicies, STORAGE_CATEGORY, LicenseCapability.FORECASTING,
			"Application Analysis (AutoPredict)", "Controller Capacity Details",
			"System Capacity Details", "System Capacity Details by Group",
			"Test System Discovery",
			"VMware Application Analysis (AutoPredict)");
		addView(viewPolicies, SYSTEM_CATEGORY, LicenseCapability.MODEL_EXPORT,
			"Multiple Systems Model Export", "Single System Model Export");
		addView(viewPolicies, SYSTEM_CATEGORY, LicenseCapability.FORECASTING,
			"Historical Server Health (AutoPredict)",
			"Predicted Response Time (AutoPredict)", "Predicted Response Time (Compat)",
			"Predicted Server Health (AutoPredict)",
			"Predicted System Utilization (AutoPredict)",
			"Predicted System Utilization (Compat)", "Risk Evaluation (AutoPredict)",
			"System Health Calendar (AutoPredict)", "Virtualization Headroom");
		addView(viewPolicies, SYSTEM_CATEGORY, LicenseCapability.KPI_RECLAMATION,
			"Excess Capacity");
		addView(viewPolicies, SYSTEM_CATEGORY, LicenseCapability.KPI_RIGHTSIZING,
			"Service EC2 Migration Assistant");
		// Same key as the previous call, so addView adds KPI_PRICING to the existing set instead
		// of replacing it.
		addView(viewPolicies, SYSTEM_CATEGORY, LicenseCapability.KPI_PRICING,
			"Service EC2 Migration Assistant");
		BUNDLED_VIEW_CAPABILITIES = immutableViewPolicies(viewPolicies);

		Map<String, LicenseCapability> functions =
			new HashMap<String, LicenseCapability>();
		Map<Class<?>, LicenseCapability> functionClasses =
			new HashMap<Class<?>, LicenseCapability>();
		// Each call registers the capability under both the function name and the class.
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"linear-projection", LinearProjectionFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"forecasting", ForecastingFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"prophet", ProphetFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"arima", ArimaFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"das-start-daily-run", DasStartDailyRunFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"das-generate-daily-jobs", DasGenerateDailyJobsFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"das-store-uidata-controller", DasStoreUIDataControllerFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.FORECASTING,
			"das-generate-autopredict-policies",
			DasGenerateAutoPredictPoliciesFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.MODEL_EXPORT,
			"model-export", ModelExportFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.KPI_RIGHTSIZING,
			"kpi-calculate-efficiency", KpiCalculateEfficiencyFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.KPI_RECLAMATION,
			"kpi-calculate-reclamation", KpiCalculateReclamationFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.KPI_CHARGEBACK,
			"kpi-calculate-chargeback-allocation",
			KpiCalculateChargebackAllocationFunction.class);
		addFunction(functions, functionClasses, LicenseCapability.KPI_CHARGEBACK,
			"kpi-calculate-chargeback-utilization",
			KpiCalculateChargebackUtilizationFunction.class);
		FUNCTION_CAPABILITIES = Collections.unmodifiableMap(functions);
		FUNCTION_CLASS_CAPABILITIES = Collections.unmodifiableMap(functionClasses);

		Map<String, LicenseCapability> metrics =
			new HashMap<String, LicenseCapability>();
		// A path listed in more than one add call keeps only the capability from the last call,
		// since add overwrites.
		add(metrics, LicenseCapability.KPI_HEALTH,
			"/autocalc/cpu/health score",
			"/autocalc/filesystem/health score",
			"/autocalc/filesystem/health score by file system",
			"/autocalc/io/health score", "/autocalc/memory/health score",
			"/health score");
		add(metrics, LicenseCapability.KPI_RISK,
			"/autocalc/cpu/daily risk projections by service",
			"/autocalc/cpu/risk projection", "/autocalc/cpu/days to risk",
			"/autocalc/cpu/risk score",
			"/autocalc/filesystem/risk projection",
			"/autocalc/filesystem/days to risk",
			"/autocalc/filesystem/risk score",
			"/autocalc/filesystem/days to full by file system",
			"/autocalc/io/daily risk projections by service",
			"/autocalc/io/risk score", "/autocalc/io/risk projection",
			"/autocalc/io/days to risk", "/risk score", "/days to risk",
			"/risk projection");
		add(metrics, LicenseCapability.KPI_RIGHTSIZING,
			"/autocalc/cpu/efficiency score",
			"/autocalc/cpu/efficiency thresholds by service",
			"/efficiency score");
		DAS_PREMIUM_METRICS = Collections.unmodifiableMap(metrics);

		Set<String> riskScripts = new HashSet<String>();
		riskScripts.add("/KPI/CPU Risk Projection");
		riskScripts.add("/KPI/IO Risk Projection");
		riskScripts.add("/KPI/CPU Peak Daily Max");
		riskScripts.add("/KPI/IO Peak Daily Max");
		RISK_LIBRARY_SCRIPTS = Collections.unmodifiableSet(riskScripts);
	}

	/**
	 * Static-only holder; never instantiated.
	 */
	private ViewCapabilityPolicy() {
	}

	/**
	Authorises a View, its bundled-View capabilities and every function in its
	input trees.
	*/
	public static void requireViewExecution(ViewInfo view, Map<String, Object> context,
			LicenseExecutionAuthorization authorization) {
		// Null View and null authorization are rejected before any capability is checked.
		if (view == null) {
			throw new IllegalArgumentException("View is required");
		}
		if (authorization == null) {
			throw new IllegalArgumentException("Execution authorization is required");
		}
		// Order matters: the general View capability is checked first, then the bundled-View set,
		// then every function. The same context map is passed down so property resolution sees the
		// run's values.
		authorization.requireCapability(LicenseCapability.VIEW_EXECUTE,
			"View execution is not licensed.");
		requireBundledView(view, context, authorization);
		// Each top-level input is walked together with all of its descendants.
		for (Function input : view.getInputs()) {
			requireFunctionTree(input, context, authorization);
		}
	}

	/**
	Authorises a single Function, including the resolved metric, forecasting,
	scripting and KPI values it uses. Nested inputs are not inspected.
	*/
	public static void requireFunctionExecution(Function function, Map<String, Object> context) {
		// Authorization comes from the context. Unlike the View path, only this function is
		// checked and its inputs are not walked.
		requireFunction(function, context, LicenseExecutionAuthorization.fromContext(context));
	}

	/**
	Returns whether a function should be shown in the function catalog.
	*/
	public static boolean isFunctionVisibleInCatalog(String functionName) {
		return isFunctionVisibleInCatalog(functionName,
			LicenseExecutionAuthorization.current());
	}

	/**
	 * Package-private overload that takes the authorization explicitly. A null name or null
	 * authorization means hidden. The fixed table is tried before the special names.
	 */
	static boolean isFunctionVisibleInCatalog(String functionName,
			LicenseExecutionAuthorization authorization) {
		if (functionName == null || authorization == null) {
			return false;
		}
		LicenseCapability capability = FUNCTION_CAPABILITIES.get(functionName);
		if (capability != null) {
			return authorization.allows(capability);
		}
		// These two have no fixed capability; they are shown when any KPI capability is allowed.
		if ("kpi-store-data".equals(functionName) ||
				"kpi-delete-data".equals(functionName)) {
			return hasAnyKpiCapability(authorization);
		}
		// Shown when either health or risk is allowed, matching the two capabilities
		// requireFileSystemKpi can ask for.
		if ("das-filesystem-health-and-risk".equals(functionName)) {
			return authorization.allows(LicenseCapability.KPI_HEALTH) ||
				authorization.allows(LicenseCapability.KPI_RISK);
		}
		// Functions not named in any rule are always visible.
		return true;
	}

	/**
	Returns whether a Library script may be shown under the current license;
	risk scripts require the KPI risk capability.
	*/
	public static boolean isLibraryScriptVisibleInCatalog(String path) {
		if (path == null) {
			return false;
		}
		// Non-risk paths are visible without any capability check; only the four risk scripts need
		// KPI_RISK.
		return !RISK_LIBRARY_SCRIPTS.contains(path) ||
			LicenseExecutionAuthorization.current().allows(LicenseCapability.KPI_RISK);
	}

	/**
	Authorises access to a metric path that maps to a premium capability.
	*/
	public static void requireMetricAccess(String metricPath,
			LicenseExecutionAuthorization authorization) {
		if (authorization == null) {
			throw new IllegalArgumentException("Execution authorization is required");
		}
		// A null capability means the path is null or not premium, and nothing is required.
		LicenseCapability capability = requiredMetricCapability(metricPath);
		if (capability != null) {
			authorization.requireCapability(capability,
				"Premium metric data are not available under the current license.");
		}
	}

	/**
	Authorises a metric by its path, qualified with its object type's path when
	it has one.
	*/
	public static void requireMetricAccess(Metric metric,
			LicenseExecutionAuthorization authorization) {
		if (authorization == null) {
			throw new IllegalArgumentException("Execution authorization is required");
		}
		// A null metric needs nothing, but a null authorization is still rejected first.
		if (metric == null) {
			return;
		}
		String path = metric.getPath();
		// Example: object type path "/System" and metric path "/risk score" give "/System:/risk
		// score". After lower-casing and stripping the prefix this becomes "/risk score", which
		// maps to KPI_RISK.
		String qualified = metric.getObjectType() == null ? path :
			metric.getObjectType().getPath() + ":" + path;
		requireMetricAccess(qualified, authorization);
	}

	/**
	 * A null child is skipped. Checks run pre-order, so a parent is checked before its inputs, and
	 * the recursion depth equals the tree depth.
	 */
	private static void requireFunctionTree(Function function, Map<String, Object> context,
			LicenseExecutionAuthorization authorization) {
		if (function == null) {
			return;
		}
		requireFunction(function, context, authorization);
		for (Function child : function.getInputs()) {
			requireFunctionTree(child, context, authorization);
		}
	}

	private static void requireFunction(Function function, Map<String, Object> context,
			LicenseExecutionAuthorization authorization) {
		// A fixed capability decides alone; the name-specific rules below are skipped for these
		// functions.
		LicenseCapability fixed = fixedFunctionCapability(function);
		if (fixed != null) {
			require(authorization, fixed, function);
			return;
		}

		String name = function.getName();
		// Forecasting is needed only for a positive projection. "12" parses to 12.0 and requires
		// it; "0.5" has intValue 0 and does not; an unparseable value yields null and requires
		// nothing.
		if ("trendline".equals(name)) {
			Number projection = asNumber(resolveProperty(function, "projection", context));
			if (projection != null && projection.intValue() > 0) {
				require(authorization, LicenseCapability.FORECASTING, function);
			}
		} else if ("kpi-store-data".equals(name)) {
			requireKpiStore(function, context, authorization);
		} else if ("kpi-delete-data".equals(name)) {
			requireKpiDelete(function, context, authorization);
		} else if ("das-filesystem-health-and-risk".equals(name)) {
			requireFileSystemKpi(function, context, authorization);
		} else if ("get-data".equals(name) || "get-group-data".equals(name)) {
			requireMetric(function, "metric", context, authorization);
		} else if ("get-object-data".equals(name)) {
			requireMetric(function, "object-metric", context, authorization);
		} else if ("get-instance-data".equals(name)) {
			requireMetric(function, "instance-metric", context, authorization);
		} else if ("scripting".equals(name)) {
			// The script may be a SurveyorLibrary object or a plain path string; any other value
			// becomes null, which matches no risk script.
			Object raw = resolveProperty(function, "library-script", context);
			String path = raw instanceof SurveyorLibrary ? ((SurveyorLibrary) raw).getPath() :
				raw instanceof String ? (String) raw : null;
			if (RISK_LIBRARY_SCRIPTS.contains(path)) {
				require(authorization, LicenseCapability.KPI_RISK, function);
			}
		}
	}

	private static void requireMetric(Function function, String propertyId,
			Map<String, Object> context, LicenseExecutionAuthorization authorization) {
		// If resolution yields nothing, the Metric stored on the property is used, whatever its
		// mode, so a Metric set on the function is still checked.
		Object resolved = resolveProperty(function, propertyId, context);
		if (resolved == null) {
			PropertyDef property = function.getProperty(propertyId);
			if (property != null && property.getPropertyValue() instanceof Metric) {
				resolved = property.getPropertyValue();
			}
		}
		// A Metric is checked by its object-type-qualified path; any other value is checked
		// through its toString, and null requires nothing.
		if (resolved instanceof Metric) {
			requireMetricAccess((Metric) resolved, authorization);
		} else {
			requireMetricAccess(asString(resolved), authorization);
		}
	}

	private static void requireKpiStore(Function function, Map<String, Object> context,
			LicenseExecutionAuthorization authorization) {
		// The KPI type comes from the function_result property; KpiResultAccessPolicy decides what
		// storing that type requires.
		String type = asString(resolveProperty(function, "function_result", context));
		KpiResultAccessPolicy.requireStoreType(type, authorization);
	}

	private static void requireKpiDelete(Function function, Map<String, Object> context,
			LicenseExecutionAuthorization authorization) {
		// The type to delete comes from the kpi-type property and is checked by
		// KpiResultAccessPolicy.
		String type = asString(resolveProperty(function, "kpi-type", context));
		KpiResultAccessPolicy.requireDeleteType(type, authorization);
	}

	private static void requireFileSystemKpi(Function function,
			Map<String, Object> context, LicenseExecutionAuthorization authorization) {
		String result = asString(resolveProperty(function, "function_result", context));
		// The two health results need KPI_HEALTH and any other non-null result needs KPI_RISK.
		// Comparison is case-sensitive, and a null result requires nothing.
		if ("Health Score".equals(result) || "Health Score by File System".equals(result)) {
			require(authorization, LicenseCapability.KPI_HEALTH, function);
		} else if (result != null) {
			require(authorization, LicenseCapability.KPI_RISK, function);
		}
	}

	private static void requireBundledView(ViewInfo view,
			Map<String, Object> context, LicenseExecutionAuthorization authorization) {
		ViewCategory category = view.getCategory();
		// An unsaved View gets the placeholder category "[unsaved]", which matches no key, so no
		// bundled capabilities apply.
		String categoryName = category == null ? "[unsaved]" : category.getName();
		String name = view.getName();
		Set<LicenseCapability> required =
			BUNDLED_VIEW_CAPABILITIES.get(viewKey(categoryName, name));
		// These two Views serve both health and risk results, so one extra capability is chosen
		// from the display filter. The stored set is read-only and shared, so a copy is made
		// before adding to it.
		if (required != null && DAS_RETRIEVAL_CATEGORY.equals(categoryName) &&
				("KPI Get Results By Group".equals(name) ||
				"KPI Get Results By System".equals(name))) {
			required = EnumSet.copyOf(required);
			required.add(capabilityForHealthRiskFilter(context));
		}
		// Views not in the table need nothing beyond VIEW_EXECUTE.
		if (required != null) {
			for (LicenseCapability capability : required) {
				authorization.requireCapability(capability,
					"View '" + categoryName + "/" + name +
					"' requires this capability.");
			}
		}
	}

	private static LicenseCapability capabilityForHealthRiskFilter(
			Map<String, Object> context) {
		// Example: a filter of "AtRisk" lower-cases to "atrisk" and needs KPI_RISK. A null
		// context, a missing filter or any other value falls back to KPI_HEALTH.
		String filter = context == null ? null : asString(context.get("display_filter"));
		if (filter != null && filter.toLowerCase(Locale.ENGLISH).contains("atrisk")) {
			return LicenseCapability.KPI_RISK;
		}
		return LicenseCapability.KPI_HEALTH;
	}

	/**
	 * If the function has no such property, the id is read straight from the context. A PRESET
	 * uses its stored value, except that Unavailable counts as empty and a "$iterator" Metric is
	 * replaced by the context's "metric" entry. PROMPT and PICK_LIST read the context by property
	 * id.
	 */
	private static Object resolveProperty(Function function, String id,
			Map<String, Object> context) {
		PropertyDef property = function.getProperty(id);
		if (property == null) {
			return context == null ? null : context.get(id);
		}

		Object value = null;
		if (property.getMode() == PropertyMode.PRESET) {
			value = property.getPropertyValue();
			if (value instanceof Unavailable) {
				value = null;
			} else if (value instanceof Metric &&
					"$iterator".equals(((Metric) value).getName())) {
				value = context == null ? null : context.get("metric");
			}
		} else if ((property.getMode() == PropertyMode.PROMPT ||
				property.getMode() == PropertyMode.PICK_LIST) &&
				context != null) {
			value = context.get(property.getId());
		}
		// A required property still empty after its mode rule is read from the context as a second
		// chance, which covers empty PRESET values. After that, the default value applies.
		if (value == null && property.isRequired() && context != null) {
			value = context.get(property.getId());
		}
		if (value == null) {
			value = property.getDefaultValue();
		}
		return value;
	}

	/**
	 * Strings are parsed with Double.valueOf, so "3" becomes 3.0; text that fails to parse gives
	 * null instead of an exception.
	 */
	private static Number asNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				return Double.valueOf((String) value);
			} catch (NumberFormatException ignored) {
				return null;
			}
		}
		return null;
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * A null path needs nothing. The rules are tried in order: any path containing "/autopredict/"
	 * needs forecasting; the workload_set resources segment needs model export; anything else goes
	 * through an exact table lookup.
	 */
	private static LicenseCapability requiredMetricCapability(String path) {
		if (path == null) {
			return null;
		}
		String value = path.toLowerCase(Locale.ENGLISH);
		if (value.contains("/autopredict/")) {
			return LicenseCapability.FORECASTING;
		}
		if (value.contains("/system/workload_set:/resources")) {
			return LicenseCapability.MODEL_EXPORT;
		}
		// Only one leading prefix is removed. Example: "/System:/autocalc/cpu/risk score" becomes
		// "/autocalc/cpu/risk score", which maps to KPI_RISK, and the unqualified path matches the
		// same entry.
		String systemPrefix = "/system:";
		if (value.startsWith(systemPrefix)) {
			value = value.substring(systemPrefix.length());
		}
		return DAS_PREMIUM_METRICS.get(value);
	}

	/**
	 * Every function-level check shares this single message.
	 */
	private static void require(LicenseExecutionAuthorization authorization,
			LicenseCapability capability, Function function) {
		authorization.requireCapability(capability,
			"A protected View function requires this capability.");
	}

	private static boolean hasAnyKpiCapability(
			LicenseExecutionAuthorization authorization) {
		return KpiResultAccessPolicy.hasAnyKpiCapability(authorization);
	}

	/**
	 * put overwrites, so the last capability given for a path wins.
	 */
	private static void add(Map<String, LicenseCapability> target,
			LicenseCapability capability, String... paths) {
		for (String path : paths) {
			target.put(path, capability);
		}
	}

	/**
	 * Both maps receive the same capability, so name lookups and class lookups agree.
	 */
	private static void addFunction(Map<String, LicenseCapability> names,
			Map<Class<?>, LicenseCapability> classes, LicenseCapability capability,
			String name, Class<? extends Function> functionClass) {
		names.put(name, capability);
		classes.put(functionClass, capability);
	}

	private static LicenseCapability fixedFunctionCapability(Function function) {
		// The class chain is walked up to Object and the first match wins. Only if no class
		// matches is the function name tried.
		Class<?> type = function.getClass();
		while (type != null) {
			LicenseCapability capability = FUNCTION_CLASS_CAPABILITIES.get(type);
			if (capability != null) {
				return capability;
			}
			type = type.getSuperclass();
		}
		return FUNCTION_CAPABILITIES.get(function.getName());
	}

	private static void addView(Map<String, Set<LicenseCapability>> target,
			String category, LicenseCapability capability, String... names) {
		for (String name : names) {
			String key = viewKey(category, name);
			// The EnumSet is created the first time a key is seen; later calls for the same key
			// add to it, so capabilities accumulate.
			Set<LicenseCapability> capabilities = target.get(key);
			if (capabilities == null) {
				capabilities = EnumSet.noneOf(LicenseCapability.class);
				target.put(key, capabilities);
			}
			capabilities.add(capability);
		}
	}

	private static String viewKey(String category, String name) {
		// The NUL separator keeps different pairs apart: ("A", "B C") and ("A B", "C") produce
		// different keys.
		return category + '\0' + name;
	}

	private static Map<String, Set<LicenseCapability>> immutableViewPolicies(
			Map<String, Set<LicenseCapability>> source) {
		Map<String, Set<LicenseCapability>> result =
			new HashMap<String, Set<LicenseCapability>>();
		for (Map.Entry<String, Set<LicenseCapability>> entry : source.entrySet()) {
			Set<LicenseCapability> capabilities = entry.getValue();
			// Each set is copied into its own EnumSet and wrapped read-only, so later changes to
			// the staging map cannot reach the published table. A null or empty set becomes an
			// empty set.
			result.put(entry.getKey(), Collections.unmodifiableSet(capabilities != null &&
				!capabilities.isEmpty() ? EnumSet.copyOf(capabilities) :
				EnumSet.noneOf(LicenseCapability.class)));
		}
		return Collections.unmodifiableMap(result);
	}
}
