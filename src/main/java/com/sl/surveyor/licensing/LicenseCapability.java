/*
 * Lists every capability with the editions allowed to use it, and derives an edition's full
 * capability set from those lists. The eight VIEW_ capabilities go to each edition from
 * allProducts and are marked as not being stored-content requirements. The rest name their
 * editions directly and are marked as stored-content requirements through the shorter constructor.
 * Eligible sets are built once in the constructors and never change.
 */
package com.sl.surveyor.licensing;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Product capability vocabulary and the editions each capability may use.
 */
public enum LicenseCapability {
    VIEW_BROWSE(false, allProducts()),
    VIEW_EXECUTE(false, allProducts()),
    VIEW_AUTHOR(false, allProducts()),
    VIEW_IMPORT(false, allProducts()),
    VIEW_EXPORT(false, allProducts()),
    VIEW_SCHEDULE(false, allProducts()),
    VIEW_PUBLISH(false, allProducts()),
    VIEW_API_EXECUTE(false, allProducts()),

    FORECASTING(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    MODEL_EXPORT(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    CAPACITY_PLANNING(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    KPI_HEALTH(ProductEdition.SURVEYOR, ProductEdition.SERVER_INSIGHT, ProductEdition.FORESIGHT),
    KPI_SYSTEM_COUNT(ProductEdition.SURVEYOR, ProductEdition.SERVER_INSIGHT, ProductEdition.FORESIGHT),
    KPI_RISK(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    KPI_RIGHTSIZING(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    KPI_RECLAMATION(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    KPI_CHARGEBACK(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT),
    KPI_PRICING(ProductEdition.SURVEYOR, ProductEdition.FORESIGHT);

    private final Set<ProductEdition> eligibleEditions;
    private final boolean storedContentRequirement;

    /**
     * Constants that pass only editions take this path, so their storedContentRequirement is true.
     */
    LicenseCapability(ProductEdition... eligibleEditions) {
        this(true, eligibleEditions);
    }

    LicenseCapability(boolean storedContentRequirement, ProductEdition... eligibleEditions) {
        // Rejects an empty list, then drops UNLICENSED and rejects again if nothing remains. As a
        // result no capability is ever available to UNLICENSED, and a constant listing only
        // UNLICENSED would fail enum initialization.
        if (eligibleEditions == null || eligibleEditions.length == 0) {
            throw new IllegalArgumentException("At least one eligible edition is required");
        }
        EnumSet<ProductEdition> editions = EnumSet.noneOf(ProductEdition.class);
        Collections.addAll(editions, eligibleEditions);
        editions.remove(ProductEdition.UNLICENSED);

        if (editions.isEmpty()) {
            throw new IllegalArgumentException("At least one licensed edition is required");
        }
        this.eligibleEditions = Collections.unmodifiableSet(editions);
        this.storedContentRequirement = storedContentRequirement;
    }

    public Set<ProductEdition> getEligibleEditions() {
        return eligibleEditions;
    }

    /**
     * A null edition gives false rather than an exception.
     */
    public boolean isAvailableTo(ProductEdition edition) {
        return edition != null && eligibleEditions.contains(edition);
    }

    public boolean isStoredContentRequirement() {
        return storedContentRequirement;
    }

    /**
     * Walks values() in declaration order and keeps each capability whose set holds the edition;
     * the early return for UNLICENSED gives the same result the loop would. For example, an
     * edition named only by allProducts gets exactly the eight VIEW_ capabilities.
     */
    static EnumSet<LicenseCapability> capabilitiesFor(ProductEdition edition) {
        EnumSet<LicenseCapability> capabilities = EnumSet.noneOf(LicenseCapability.class);
        if (edition == null || edition == ProductEdition.UNLICENSED) {
            return capabilities;
        }
        for (LicenseCapability capability : values()) {
            if (capability.isAvailableTo(edition)) {
                capabilities.add(capability);
            }
        }
        return capabilities;
    }

    /**
     * Returns a new array on each call, holding every edition except UNLICENSED.
     */
    private static ProductEdition[] allProducts() {
        return new ProductEdition[] {
                ProductEdition.AA_FOR_INTERMAPPER,
                ProductEdition.SURVEYOR,
                ProductEdition.SERVER_INSIGHT,
                ProductEdition.FORESIGHT
        };
    }
}
