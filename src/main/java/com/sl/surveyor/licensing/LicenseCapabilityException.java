/*
 * Reports that the current edition lacks one capability, with a message naming the capability, the
 * edition and every edition that would qualify. Callers that catch a general exception use find or
 * rethrowIfPresent to dig this one out of a wrapped cause chain, then read its capability and
 * edition.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.utils.UnlicensedException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Explains that an edition lacks one specific capability.
 */
public final class LicenseCapabilityException extends UnlicensedException {
    private static final long serialVersionUID = 1L;

    public static final String ERROR_CODE = "LICENSE_CAPABILITY_REQUIRED";

    private final LicenseCapability capability;
    private final ProductEdition currentEdition;

    public LicenseCapabilityException(LicenseCapability capability, ProductEdition currentEdition) {
        this(capability, currentEdition, null);
    }

    public LicenseCapabilityException(LicenseCapability capability, ProductEdition currentEdition, String detail) {
        // buildMessage runs before the null check because super must come first, so it copes with
        // a null capability; the constructor then still rejects that null. A null edition is
        // stored as UNLICENSED.
        super(buildMessage(capability, currentEdition, detail));
        if (capability == null) {
            throw new IllegalArgumentException("Capability is required");
        }
        this.capability = capability;
        this.currentEdition = currentEdition == null ? ProductEdition.UNLICENSED : currentEdition;
    }

    private static String buildMessage(LicenseCapability capability, ProductEdition currentEdition, String detail) {
        if (capability == null) {
            return "A licensed capability is required.";
        }

        // For KPI_RISK and a null edition, the text reads "KPI_RISK is not included in Unlicensed.
        // Eligible editions: ", then the eligible display names in enum order separated by commas,
        // a period, and any trimmed, non-blank detail.
        ProductEdition effectiveCurrent = currentEdition == null ? ProductEdition.UNLICENSED : currentEdition;
        StringBuilder message = new StringBuilder();
        message.append(capability.name())
                .append(" is not included in ")
                .append(effectiveCurrent.getDisplayName())
                .append(". Eligible editions: ");

        // The counter goes up on every pass, so only the first name is written without a leading
        // separator.
        int editionIndex = 0;
        for (ProductEdition edition : capability.getEligibleEditions()) {
            if (editionIndex++ > 0) {
                message.append(", ");
            }
            message.append(edition.getDisplayName());
        }
        message.append('.');

        if (detail != null && detail.trim().length() > 0) {
            message.append(' ').append(detail.trim());
        }
        return message.toString();
    }

    public String getErrorCode() {
        return ERROR_CODE;
    }

    public LicenseCapability getCapability() {
        return capability;
    }

    public LicenseCapability getRequiredCapability() {
        return capability;
    }

    public ProductEdition getCurrentEdition() {
        return currentEdition;
    }

    public Set<ProductEdition> getEligibleEditions() {
        return capability.getEligibleEditions();
    }

    /**
     * Follows getCause from the given throwable inward and returns the first match, or null. The
     * identity set stops the walk when a cause chain loops back on itself.
     */
    public static LicenseCapabilityException find(Throwable throwable) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        for (Throwable current = throwable; current != null && visited.add(current); current = current.getCause()) {
            if (current instanceof LicenseCapabilityException) {
                return (LicenseCapabilityException) current;
            }
        }
        return null;
    }

    public static void rethrowIfPresent(Throwable throwable) {
        LicenseCapabilityException exception = find(throwable);
        if (exception != null) {
            // Throws the found instance itself rather than a wrapper, so its message and stack
            // trace are kept. Because no throws clause is declared, its superclass must be
            // unchecked.
            throw exception;
        }
    }
}
