package com.sl.surveyor.licensing;

import com.sl.surveyor.utils.Licensing;

/**
 * Centralizes license admission for schedule and publishing administration.
 */
public final class ScheduleAdministrationPolicy {

    private ScheduleAdministrationPolicy() {
    }

    public static void requireMutation() {
        admitMutation();
    }

    /**
     * Always applies the live-license checks. The returned permit shows the check passed.
     */
    public static MutationPermit admitMutation() {
        return LIVE_USER_ADMINISTRATION.admitScheduleMutation();
    }

    public static void requirePublishingMutation() {
        admitPublishingMutation();
    }

    public static MutationPermit admitPublishingMutation() {
        return LIVE_USER_ADMINISTRATION.admitPublishingMutation();
    }

    /**
     * Callers that need a context object get the shared live instance. The constructor is private,
     * so only these two contexts exist.
     */
    public static MutationContext liveUserAdministration() {
        return LIVE_USER_ADMINISTRATION;
    }

    /**
     * Returns a context for internal maintenance that admits mutations without requiring a live
     * license.
     */
    public static MutationContext trustedInternalMaintenance() {
        // Every admit method on this context returns a permit without calling Licensing.
        return TRUSTED_INTERNAL_MAINTENANCE;
    }

    /** Administration policy that either requires or skips live-license checks. */
    public static final class MutationContext {
        private final boolean requireLiveLicense;

        private MutationContext(boolean requireLiveLicense) {
            this.requireLiveLicense = requireLiveLicense;
        }

        public void requireScheduleMutation() {
            admitScheduleMutation();
        }

        public void requirePublishingMutation() {
            admitPublishingMutation();
        }

        public void requireScheduleImportMutation() {
            admitScheduleImportMutation();
        }

        public MutationPermit admitScheduleMutation() {
            // Only the live context consults Licensing. Otherwise a permit is returned
            // unconditionally.
            if (requireLiveLicense) {
                Licensing.requireCapability(LicenseCapability.VIEW_SCHEDULE);
            }
            return new MutationPermit();
        }

        public MutationPermit admitPublishingMutation() {
            if (requireLiveLicense) {
                // Publishing needs both VIEW_PUBLISH and VIEW_SCHEDULE, not either one.
                Licensing.requireCapability(LicenseCapability.VIEW_PUBLISH);
                // Schedule capability is required as well.
                Licensing.requireCapability(LicenseCapability.VIEW_SCHEDULE);
            }
            return new MutationPermit();
        }

        /** Import requires the same admission as a publishing mutation. */
        public MutationPermit admitScheduleImportMutation() {
            return admitPublishingMutation();
        }
    }

    /**
     * Evidence that an administration context admitted a mutation; only this class can create it.
     */
    public static final class MutationPermit {
        private MutationPermit() {
        }
    }

    /**
     * The shared contexts hold no mutable state, so one instance of each serves all callers.
     */
    private static final MutationContext LIVE_USER_ADMINISTRATION = new MutationContext(true);
    private static final MutationContext TRUSTED_INTERNAL_MAINTENANCE = new MutationContext(false);
}
