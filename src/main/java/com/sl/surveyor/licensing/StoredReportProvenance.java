/*
 * Records on a ReportEventInstance where its stored output came from: the View id, category, name
 * and body fingerprint, the schedule name, the source edition, and an evidence string of the
 * stored-content capabilities the run needed. Capture builds that capability list by replaying the
 * schedule and View policy checks inside an authorization scope while a requirement scope collects
 * each capability requested. licenseEvidence parses and validates the string, and
 * RuntimeCapabilityCapture reopens collection from the stored set so later requirements are merged
 * and written back by refresh. Evidence has the form version|moduleScope|sorted,comma,names.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds stored email/dashboard output to the source View identity, the source edition and the
 * license capabilities its execution required.
 */
public final class StoredReportProvenance {

    /**
     * First field of every evidence string; licenseEvidence rejects any other value.
     */
    private static final String EVIDENCE_VERSION = "v1";

    private StoredReportProvenance() {
    }

    public static void capture(ReportEventInstance instance, ReportSchedule schedule, ViewInfo view) {
        capture(instance, schedule, view, LicenseExecutionAuthorization.current());
    }

    /** Captures with an authorization built from the entitlements of the given edition. */
    static void capture(ReportEventInstance instance, ReportSchedule schedule, ViewInfo view,
            ProductEdition sourceEdition) {
        // Records provenance under the given edition's entitlements instead of the current
        // authorization.
        capture(instance, schedule, view, new LicenseExecutionAuthorization(
                LicenseEntitlements.forEdition(sourceEdition, 1L)));
    }

    static void capture(ReportEventInstance instance, ReportSchedule schedule, ViewInfo view,
            LicenseExecutionAuthorization policy) {

        // A null policy leaves sourceEdition null, which captureIdentity rejects with
        // IllegalArgumentException before getModuleScope is reached.
        ProductEdition sourceEdition = policy == null ? null
                : policy.getEntitlements().getEdition();
        captureIdentity(instance, schedule, view, sourceEdition);
        // Evidence is written only after identity succeeds; if a replayed check throws, the
        // identity fields are already set but the evidence is left unchanged.
        instance.setOriginLicenseEvidence(encodeEvidence(sourceEdition.getModuleScope(),
                collectRequiredCapabilities(instance, schedule, view, policy)));
    }

    /**
     * Captures source identity with an empty capability set; no capability requirements are
     * collected.
     */
    public static void captureDisabledTarget(ReportEventInstance instance, ReportSchedule schedule,
            ViewInfo view) {
        // The edition comes from the current authorization, so the evidence still names the
        // running license's module scope while recording no capabilities.
        ProductEdition sourceEdition = LicenseExecutionAuthorization.current()
                .getEntitlements()
                .getEdition();
        captureIdentity(instance, schedule, view, sourceEdition);
        instance.setOriginLicenseEvidence(encodeEvidence(sourceEdition.getModuleScope(),
                EnumSet.noneOf(LicenseCapability.class)));
    }

    private static void captureIdentity(ReportEventInstance instance, ReportSchedule schedule,
            ViewInfo view, ProductEdition sourceEdition) {

        // Every identity field must be present and the edition licensed; any gap rejects the
        // capture before a field is written.
        if (instance == null || schedule == null || view == null || schedule.getViewId() == null
                || schedule.getName() == null || view.getName() == null || view.getCategory() == null
                || view.getCategory().getName() == null || sourceEdition == null
                || sourceEdition == ProductEdition.UNLICENSED) {
            throw new IllegalArgumentException("A report instance, schedule, and categorized View are required.");
        }

        // Computed before any setter, so a missing body leaves the instance untouched.
        String bodyHash = LicenseExecutionAuthorization.fingerprintViewBody(view);
        if (bodyHash == null) {
            throw new IllegalStateException("The report View executable body is unavailable.");
        }

        // The View id comes from the schedule, while category and name come from the resolved
        // ViewInfo.
        instance.setOriginViewId(schedule.getViewId());
        instance.setOriginViewCategory(view.getCategory().getName());
        instance.setOriginViewName(view.getName());
        instance.setOriginViewHash(bodyHash);
        instance.setOriginScheduleName(schedule.getName());
        instance.setOriginEdition(sourceEdition.name());
    }

    private static Set<LicenseCapability> collectRequiredCapabilities(ReportEventInstance instance,
            ReportSchedule schedule, ViewInfo view, LicenseExecutionAuthorization policy) {

        // Starts empty; the requirement scope below adds each capability the checks ask for.
        EnumSet<LicenseCapability> required = EnumSet.noneOf(LicenseCapability.class);
        // Same context building as the publisher admission path, so the checks replay against the
        // inputs the run used.
        String inputs = instance.getInputs() == null ? "" : instance.getInputs();

        Map<String, Object> context = inputs.length() == 0
                ? new HashMap<String, Object>()
                : ServletUtils.buildEvalContext(view, inputs);
        context.put("view", view.getName());
        if (view.getCategory() != null) {
            context.put("category", view.getCategory().getName());
        }

        // Both scopes close at the end of the block in reverse order, so requirements are recorded
        // only while the two checks run; a failing check propagates and nothing is returned.
        try (LicenseExecutionAuthorization.Scope entitlementScope = policy.openScope();
                LicenseExecutionAuthorization.RequirementScope requirementScope =
                        LicenseExecutionAuthorization.collectRequirements(required)) {
            KpiSchedulePolicy.requireExecutionAllowed(schedule, policy);
            ViewCapabilityPolicy.requireViewExecution(view, context, policy);
        }
        // May hold capabilities that are not stored-content requirements; encodeEvidence filters
        // them out.
        return required;
    }

    /**
     * Encodes the module scope and the sorted names of the stored-content capabilities, so set
     * iteration order cannot alter a persisted value.
     */
    static String encodeEvidence(ProductEdition.ModuleScope moduleScope, Set<LicenseCapability> capabilities) {
        // NONE is refused here as licenseEvidence refuses it when parsing, keeping every written
        // value readable.
        if (moduleScope == null || moduleScope == ProductEdition.ModuleScope.NONE || capabilities == null) {
            throw new IllegalArgumentException("A source module scope and capability set are required.");
        }

        List<String> names;
        // Iterating a Collections.synchronizedSet, as used by RuntimeCapabilityCapture, requires
        // holding its lock, so the copy is made inside it.
        synchronized (capabilities) {
            names = new ArrayList<>(capabilities.size());
            for (LicenseCapability capability : capabilities) {
                // Null entries and non-stored-content capabilities are dropped.
                if (capability != null && capability.isStoredContentRequirement()) {
                    names.add(capability.name());
                }
            }
        }
        // Sorting fixes the output; a set of B and A in any order encodes as v1|SCOPE|A,B, with
        // SCOPE the module scope name.
        Collections.sort(names);

        StringBuilder encoded = new StringBuilder(EVIDENCE_VERSION)
                .append('|')
                .append(moduleScope.name())
                .append('|');
        // An empty list still leaves the trailing separator, as in v1|SCOPE|, which later splits
        // into three fields with an empty last one.
        for (int index = 0; index < names.size(); index++) {
            if (index > 0) {
                encoded.append(',');
            }
            encoded.append(names.get(index));
        }
        return encoded.toString();
    }

    static LicenseEvidence licenseEvidence(ReportEventInstance instance) {

        // Null or empty evidence means no provenance and yields null rather than an exception.
        if (instance == null || instance.getOriginLicenseEvidence() == null
                || instance.getOriginLicenseEvidence().length() == 0) {
            return null;
        }

        // The -1 limit keeps the empty third field of an evidence string with no capabilities.
        String[] evidenceFields = instance.getOriginLicenseEvidence().split("\\|", -1);
        if (evidenceFields.length != 3 || !EVIDENCE_VERSION.equals(evidenceFields[0])) {
            return null;
        }

        final ProductEdition.ModuleScope moduleScope;
        try {
            moduleScope = ProductEdition.ModuleScope.valueOf(evidenceFields[1]);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // A NONE module scope is never valid evidence.
        if (moduleScope == ProductEdition.ModuleScope.NONE) {
            return null;
        }
        ProductEdition sourceEdition = sourceEdition(instance);
        // The evidence scope must equal the scope of the instance's recorded edition, so evidence
        // cannot be paired with another edition.
        if (sourceEdition == null || sourceEdition.getModuleScope() != moduleScope) {
            return null;
        }

        EnumSet<LicenseCapability> capabilities = EnumSet.noneOf(LicenseCapability.class);
        String previous = null;
        try {
            // An empty third field is a valid empty capability set.
            if (evidenceFields[2].length() > 0) {
                // Each name must be non-empty and strictly greater than the one before, so A,B
                // passes while A,A, B,A or a doubled comma give null.
                for (String name : evidenceFields[2].split(",", -1)) {
                    // Names must be in the strictly sorted form emitted by encodeEvidence.
                    if (name.length() == 0 || (previous != null && previous.compareTo(name) >= 0)) {
                        return null;
                    }
                    // Both mapped names resolve to FORECASTING, and the set keeps it once.
                    LicenseCapability capability = storedCapability(name);
                    if (!capability.isStoredContentRequirement()) {
                        return null;
                    }
                    capabilities.add(capability);
                    previous = name;
                }
            }
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The set is read-only, so callers copy it before adding requirements.
        return new LicenseEvidence(moduleScope, Collections.unmodifiableSet(capabilities));
    }

    /** Maps two legacy capability names to FORECASTING; other names resolve directly. */
    private static LicenseCapability storedCapability(String name) {
        if ("INTERMAPPER_FORECASTING".equals(name) || "LINEAR_PROJECTION".equals(name)) {
            return LicenseCapability.FORECASTING;
        }
        // Any other unknown name throws IllegalArgumentException, which licenseEvidence turns into
        // null.
        return LicenseCapability.valueOf(name);
    }

    public static RuntimeCapabilityCapture captureRuntimeRequirements(ReportEventInstance instance) {
        // Missing or invalid evidence is an error here, whereas licenseEvidence returns null.
        LicenseEvidence evidence = licenseEvidence(instance);
        if (evidence == null) {
            throw new IllegalStateException("Stored-output license evidence is unavailable.");
        }
        return new RuntimeCapabilityCapture(instance, evidence);
    }

    /**
     * Owns one requirement-recording scope and one authorization scope. Requirements are collected
     * into a synchronized set, starting from the stored evidence, and refresh() writes them back to
     * the instance.
     */
    public static final class RuntimeCapabilityCapture implements AutoCloseable {

        private final ReportEventInstance instance;
        private final ProductEdition.ModuleScope moduleScope;
        private final Set<LicenseCapability> requirements;
        private final LicenseExecutionAuthorization.RequirementScope scope;
        private final LicenseExecutionAuthorization.Scope authorizationScope;

        private RuntimeCapabilityCapture(ReportEventInstance instance, LicenseEvidence evidence) {
            this.instance = instance;
            moduleScope = evidence.getModuleScope();
            // EnumSet.copyOf rejects an empty collection that is not an EnumSet, and the evidence
            // set is an unmodifiable wrapper, so the empty case builds a typed empty set.
            EnumSet<LicenseCapability> initial = evidence.getCapabilities().isEmpty()
                    ? EnumSet.noneOf(LicenseCapability.class)
                    : EnumSet.copyOf(evidence.getCapabilities());
            // Shared by the authorization's requirement sink and the requirement scope;
            // encodeEvidence locks on it when reading.
            requirements = Collections.synchronizedSet(initial);
            // The authorization scope opens first and closes last in close(), so requirements keep
            // reaching the sink while the requirement scope is open.
            authorizationScope = LicenseExecutionAuthorization.current()
                    .withRequirementSink(requirements)
                    .openScope();
            scope = LicenseExecutionAuthorization.collectRequirements(requirements);
        }

        public void refresh() {
            // Can run repeatedly while the scopes are open; each call rewrites the evidence with
            // every requirement seen so far, filtered and sorted.
            instance.setOriginLicenseEvidence(encodeEvidence(moduleScope, requirements));
        }

        @Override
        public void close() {
            // Closes in reverse of the opening order.
            scope.close();
            authorizationScope.close();
        }
    }

    /**
     * Parsed evidence: a module scope that is never NONE and a read-only set of stored-content
     * capabilities.
     */
    static final class LicenseEvidence {

        private final ProductEdition.ModuleScope moduleScope;
        private final Set<LicenseCapability> capabilities;

        private LicenseEvidence(ProductEdition.ModuleScope moduleScope,
                Set<LicenseCapability> capabilities) {
            this.moduleScope = moduleScope;
            this.capabilities = capabilities;
        }

        ProductEdition.ModuleScope getModuleScope() {
            return moduleScope;
        }

        Set<LicenseCapability> getCapabilities() {
            return capabilities;
        }
    }

    /**
     * A missing, unknown or UNLICENSED edition all give null, so callers treat the three alike as
     * absent.
     */
    static ProductEdition sourceEdition(ReportEventInstance instance) {
        if (instance == null || instance.getOriginEdition() == null) {
            return null;
        }
        try {
            ProductEdition edition = ProductEdition.valueOf(instance.getOriginEdition());
            return edition == ProductEdition.UNLICENSED ? null : edition;
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

}
