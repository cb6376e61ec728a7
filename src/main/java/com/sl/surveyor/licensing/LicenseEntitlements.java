/*
 * Holds one edition, an optional source product code, a read-only capability set and a generation
 * number, all fixed at construction. forEdition derives the set from the edition's eligibility
 * lists, while forCapabilities lets package code supply any set. Checks go through hasCapability,
 * or through requireCapability, which throws LicenseCapabilityException carrying this edition.
 */
package com.sl.surveyor.licensing;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable effective capability set derived from one edition generation.
 */
public final class LicenseEntitlements {
    private final ProductEdition edition;
    private final String sourceProductCode;
    private final Set<LicenseCapability> capabilities;
    private final long generation;

    private LicenseEntitlements(ProductEdition edition, String sourceProductCode,
                                Set<LicenseCapability> capabilities, long generation) {
        if (edition == null) {
            throw new IllegalArgumentException("Edition is required");
        }
        this.edition = edition;
        this.sourceProductCode = sourceProductCode;
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so null and
        // empty input take the noneOf branch. Copying also keeps later changes to the caller's set
        // from showing here.
        EnumSet<LicenseCapability> copy = capabilities == null || capabilities.isEmpty()
                ? EnumSet.noneOf(LicenseCapability.class)
                : EnumSet.copyOf(capabilities);
        this.capabilities = Collections.unmodifiableSet(copy);
        this.generation = generation;
    }

    public static LicenseEntitlements forEdition(ProductEdition edition, long generation) {
        return forEdition(edition, null, generation);
    }

    public static LicenseEntitlements forEdition(ProductEdition edition, String sourceProductCode, long generation) {
        if (edition == null) {
            throw new IllegalArgumentException("Edition is required");
        }
        return new LicenseEntitlements(edition, sourceProductCode, LicenseCapability.capabilitiesFor(edition), generation);
    }

    static LicenseEntitlements forCapabilities(ProductEdition edition, Set<LicenseCapability> capabilities, long generation) {
        return new LicenseEntitlements(edition, null, capabilities, generation);
    }

    public ProductEdition getEdition() {
        return edition;
    }

    public String getSourceProductCode() {
        return sourceProductCode;
    }

    public Set<LicenseCapability> getCapabilities() {
        return capabilities;
    }

    public long getGeneration() {
        return generation;
    }

    /**
     * A null capability counts as not held instead of failing.
     */
    public boolean hasCapability(LicenseCapability capability) {
        return capability != null && capabilities.contains(capability);
    }

    public void requireCapability(LicenseCapability capability) {
        if (!hasCapability(capability)) {
            throw new LicenseCapabilityException(capability, edition);
        }
    }

    /**
     * Keeps the edition, product code and generation while dropping every capability. An instance
     * that is already empty is returned as is, since it has nothing to drop.
     */
    public LicenseEntitlements withoutCapabilities() {
        if (capabilities.isEmpty()) {
            return this;
        }
        return new LicenseEntitlements(edition, sourceProductCode,
                EnumSet.noneOf(LicenseCapability.class), generation);
    }

    @Override
    public String toString() {
        return edition.getDisplayName() + " " + capabilities;
    }
}
