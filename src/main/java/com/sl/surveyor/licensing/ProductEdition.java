package com.sl.surveyor.licensing;

/**
 * Product edition carried by an entitlement.
 */
public enum ProductEdition {
    /**
     * NONE scope means this edition neither contains nor is contained by any scope.
     */
    UNLICENSED("Unlicensed", ModuleScope.NONE),

    /** Limited to the InterMapper module scope. */
    AA_FOR_INTERMAPPER("Intermapper Advanced Reporting", ModuleScope.INTERMAPPER_ONLY),

    SURVEYOR("Surveyor", ModuleScope.ALL),
    SERVER_INSIGHT("Intermapper Server Insight", ModuleScope.ALL),
    FORESIGHT("Intermapper Foresight", ModuleScope.ALL);

    private final String displayName;
    private final ModuleScope moduleScope;

    ProductEdition(String displayName, ModuleScope moduleScope) {
        this.displayName = displayName;
        this.moduleScope = moduleScope;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ModuleScope getModuleScope() {
        return moduleScope;
    }

    public boolean requiresIntermapperModuleScope() {
        return moduleScope == ModuleScope.INTERMAPPER_ONLY;
    }

    /** Allows every module scope. */
    public boolean allowsAllModules() {
        return moduleScope == ModuleScope.ALL;
    }

    /**
     * Allows stored output whose content has no module evidence; only SURVEYOR and FORESIGHT do.
     */
    public boolean allowsUnresolvedLegacyStoredOutput() {
        // SERVER_INSIGHT is excluded even though its scope is ALL.
        return this == SURVEYOR || this == FORESIGHT;
    }

    public enum ModuleScope {
        NONE,
        INTERMAPPER_ONLY,
        ALL;

        /**
         * @param source module scope required by the content
         * @return true when this scope covers the given scope
         */
        boolean contains(ModuleScope source) {
            // NONE contains nothing and is contained by nothing, including itself. ALL contains
            // INTERMAPPER_ONLY and ALL, and INTERMAPPER_ONLY contains only itself.
            if (source == null || source == NONE || this == NONE) {
                return false;
            }
            return this == ALL || this == source;
        }
    }
}
