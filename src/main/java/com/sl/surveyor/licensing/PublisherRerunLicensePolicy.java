/*
 * Admits a scheduled report run under a single license authorization. The public entry resolves
 * and loads the schedule's View, then captures an authorization from it. The package-level
 * overload builds an evaluation context from the instance inputs and runs the schedule and View
 * capability checks inside a scope opened on that authorization. It then records the report's
 * provenance and returns the same authorization, so callers keep using the snapshot that admitted
 * the run.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the current-license admission used by publisher execution and re-run paths.
 */
public final class PublisherRerunLicensePolicy {

    private PublisherRerunLicensePolicy() {
    }

    public static LicenseExecutionAuthorization requireExecution(ReportEventInstance instance,
            ReportSchedule schedule) {

        // A missing schedule or View id fails here with IllegalStateException, not the
        // IllegalArgumentException thrown by the overload.
        if (schedule == null || schedule.getViewId() == null) {
            throw new IllegalStateException("The report schedule or its View is unavailable.");
        }

        ViewInfo view = App.getViews().getViewWithCategory(schedule.getViewId());
        if (view == null) {
            throw new IllegalStateException("The scheduled View is unavailable.");
        }

        // Loading comes before capture(view), so the authorization snapshot is taken from the View
        // in its loaded state.
        App.getViews().loadView(view, false);
        return requireExecution(instance, schedule, view, LicenseExecutionAuthorization.capture(view));
    }

    /**
     * Admits the schedule and the View under one authorization snapshot, then captures the report's
     * provenance with that same authorization.
     */
    static LicenseExecutionAuthorization requireExecution(ReportEventInstance instance,
            ReportSchedule schedule, ViewInfo view, LicenseExecutionAuthorization capability) {

        if (instance == null || schedule == null || view == null || capability == null) {
            throw new IllegalArgumentException("A report instance, schedule, View, and authorization are required.");
        }

        // Null inputs count as empty, and empty inputs skip buildEvalContext, so the context holds
        // only the view and category keys added below.
        String inputs = instance.getInputs() == null ? "" : instance.getInputs();
        Map<String, Object> context = inputs.length() == 0
                ? new HashMap<String, Object>()
                : ServletUtils.buildEvalContext(view, inputs);
        context.put("view", view.getName());
        if (view.getCategory() != null) {
            context.put("category", view.getCategory().getName());
        }

        // The scope lives for the admission checks only.
        try (LicenseExecutionAuthorization.Scope entitlementScope = capability.openScope()) {
            // Both checks run while the scope is open; if either throws, the exception leaves this
            // method and no provenance is captured.
            KpiSchedulePolicy.requireExecutionAllowed(schedule, capability);
            ViewCapabilityPolicy.requireViewExecution(view, context, capability);
        }

        // Provenance is captured after the scope closes, using the same capability, so the
        // recorded evidence reflects the authorization that admitted the run.
        StoredReportProvenance.capture(instance, schedule, view, capability);
        return capability;
    }
}
