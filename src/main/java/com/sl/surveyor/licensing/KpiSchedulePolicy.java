/*
 * Decides which license capabilities a stored report schedule needs, based on its exact name, and
 * applies that decision in two ways: isEffectivelyEnabled answers yes or no from the process-wide
 * entitlements, while requireExecutionAllowed throws through an execution authorization. Both
 * first demand VIEW_SCHEDULE and VIEW_PUBLISH, then the capability mapped to the schedule name, if
 * there is one. getFirstRunInputOverrides supplies one input preset for the health schedule's
 * first run.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.Licensing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps stored schedule names to the license capabilities they require.
 */
public final class KpiSchedulePolicy {
    private static final String KPI_HEALTH_SCHEDULE = "KPI Health Scheduler";

    /**
     * Built once in the static block and wrapped read-only. Lookups are exact and case-sensitive,
     * so a renamed schedule drops out of the map and needs nothing beyond the two base
     * capabilities.
     */
    private static final Map<String, LicenseCapability> SCHEDULE_CAPABILITIES;

    static {
        Map<String, LicenseCapability> capabilities = new HashMap<String, LicenseCapability>();

        capabilities.put("Datasource Refresh", LicenseCapability.VIEW_EXECUTE);
        capabilities.put("Generate Groups Kubernetes Cluster", LicenseCapability.VIEW_EXECUTE);
        capabilities.put("Generate Groups VMware Cluster", LicenseCapability.VIEW_EXECUTE);
        capabilities.put("Advanced Alert Email Scheduler", LicenseCapability.VIEW_EXECUTE);
        capabilities.put("Advanced Alert SNMP Scheduler", LicenseCapability.VIEW_EXECUTE);
        capabilities.put("Basic Alert Email Scheduler", LicenseCapability.VIEW_EXECUTE);
        capabilities.put("Basic Alert SNMP Scheduler", LicenseCapability.VIEW_EXECUTE);

        capabilities.put("KPI Alert Email Scheduler", LicenseCapability.KPI_HEALTH);
        capabilities.put("KPI Alert SNMP Scheduler", LicenseCapability.KPI_HEALTH);
        capabilities.put("KPI Engine Chargeback Allocation Scheduler", LicenseCapability.KPI_CHARGEBACK);
        capabilities.put("KPI Engine Chargeback Utilization Scheduler", LicenseCapability.KPI_CHARGEBACK);

        capabilities.put("KPI Engine Efficiency Scheduler", LicenseCapability.KPI_RIGHTSIZING);
        capabilities.put("KPI Engine Reclamation Scheduler", LicenseCapability.KPI_RECLAMATION);
        capabilities.put("KPI Engine System Count Scheduler", LicenseCapability.KPI_SYSTEM_COUNT);
        capabilities.put("KPI Health Scheduler", LicenseCapability.KPI_HEALTH);
        capabilities.put("KPI Risk Scheduler", LicenseCapability.KPI_RISK);

        SCHEDULE_CAPABILITIES = Collections.unmodifiableMap(capabilities);
    }

    private KpiSchedulePolicy() {
    }

    /**
     * Returns null for a null or unmapped name, and callers treat null as no extra requirement.
     * For example, "KPI Risk Scheduler" yields KPI_RISK, while "Daily Sales" yields null.
     */
    public static LicenseCapability getRequiredCapability(String scheduleName) {
        return SCHEDULE_CAPABILITIES.get(scheduleName);
    }

    public static Map<String, Object> getFirstRunInputOverrides(ReportSchedule schedule) {
        // Only the health schedule gets an override; every other name, and a null schedule, get an
        // empty map. Both results are immutable, so a caller must copy one before adding entries.
        if (schedule != null && KPI_HEALTH_SCHEDULE.equals(schedule.getName())) {
            return Collections.<String, Object>singletonMap("interval", "Last 24 Hours");
        }
        return Collections.emptyMap();
    }

    public static boolean isEffectivelyEnabled(ReportSchedule schedule) {
        if (schedule == null || !schedule.isEnabled()) {
            return false;
        }

        // Reads the process-wide entitlements rather than any thread-bound authorization, so an
        // open Scope does not change this answer.
        LicenseEntitlements entitlements = Licensing.getEntitlements();
        if (!entitlements.hasCapability(LicenseCapability.VIEW_SCHEDULE)
                || !entitlements.hasCapability(LicenseCapability.VIEW_PUBLISH)) {
            return false;
        }

        LicenseCapability required = getRequiredCapability(schedule.getName());
        // A schedule mapped to KPI_RISK, checked against entitlements that lack KPI_RISK, returns
        // false even when it is enabled and both base capabilities are present.
        return required == null || entitlements.hasCapability(required);
    }

    public static void requireExecutionAllowed(ReportSchedule schedule) {
        // Uses the thread's active authorization, or a fresh capture when no Scope is open.
        requireExecutionAllowed(schedule, LicenseExecutionAuthorization.current());
    }

    public static void requireExecutionAllowed(ReportSchedule schedule, LicenseExecutionAuthorization authorization) {
        if (schedule == null) {
            throw new IllegalArgumentException("A schedule is required.");
        }
        if (authorization == null) {
            throw new IllegalArgumentException("Execution authorization is required.");
        }

        // The order matters. The base capabilities are checked first, so the exception names the
        // first one missing. Each call also records its capability in any active requirement
        // collectors, even when it then throws.
        authorization.requireCapability(LicenseCapability.VIEW_SCHEDULE);
        authorization.requireCapability(LicenseCapability.VIEW_PUBLISH);

        LicenseCapability required = getRequiredCapability(schedule.getName());
        if (required != null) {
            authorization.requireCapability(required);
        }
    }
}
