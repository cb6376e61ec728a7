/*
 * Serializes one or more report origins into a versioned text value and parses it back. The first
 * line is the version tag, followed by one line per origin: the source edition name, a comma, and
 * the origin's license evidence in unpadded URL-safe Base64. The evidence format itself is built
 * and checked by StoredReportProvenance. Capturing rejects an incomplete origin with an exception,
 * while parsing turns any malformed value into an empty list.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.publisher.ReportEventInstance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Versioned encoding of stored-output email origins: one line per origin holding the source
 * edition and its Base64-encoded license evidence.
 */
public final class StoredEmailProvenance {

    /**
     * The first line must equal this exactly for parse to accept a value.
     */
    private static final String VERSION = "v3";
    /**
     * Edition name and encoded evidence; neither enum names nor the URL-safe Base64 alphabet
     * contain a comma, so splitting on ',' is unambiguous.
     */
    private static final int FIELD_COUNT = 2;

    private StoredEmailProvenance() {
    }

    /** Captures the current stored-content evidence, or returns null when there is none. */
    public static String captureCurrentViewExecution() {
        LicenseExecutionAuthorization.StoredContentEvidence evidence =
                LicenseExecutionAuthorization.currentStoredContentEvidence();
        // No current stored-content evidence gives null, letting callers skip provenance rather
        // than fail.
        if (evidence == null) {
            return null;
        }
        // A throwaway instance carries the edition and evidence so the list encoder and its
        // validation are reused.
        ReportEventInstance instance = new ReportEventInstance();
        instance.setOriginEdition(evidence.getEdition().name());
        instance.setOriginLicenseEvidence(StoredReportProvenance.encodeEvidence(
                evidence.getModuleScope(), evidence.getCapabilities()));
        return capture(instance);
    }

    public static String capture(ReportEventInstance instance) {
        return capture(Collections.singletonList(instance));
    }

    /** Captures an ordered snapshot. The list is consumed immediately and not retained. */
    public static String capture(List<ReportEventInstance> instances) {
        if (instances == null || instances.isEmpty()) {
            throw new IllegalArgumentException("At least one report origin is required.");
        }
        StringBuilder encoded = new StringBuilder(VERSION);
        for (ReportEventInstance instance : instances) {
            // sourceEdition accepts a null instance, so computing it before the null check is
            // harmless; an unknown or UNLICENSED edition also yields null and is rejected.
            ProductEdition edition = StoredReportProvenance.sourceEdition(instance);
            if (instance == null || !instance.hasLicenseEvidence() || edition == null
                    || StoredReportProvenance.licenseEvidence(instance) == null) {
                throw new IllegalStateException("Report origin provenance is incomplete.");
            }
            // Each origin adds one line, so two origins give three lines: the version tag, then
            // two edition,evidence lines.
            encoded.append('\n')
                    .append(edition.name())
                    .append(',')
                    .append(encode(instance.getOriginLicenseEvidence()));
        }
        return encoded.toString();
    }

    /** Returns the origins in order, or an empty list for any missing or malformed value. */
    static List<ReportEventInstance> parse(String value) {
        if (value == null) {
            return Collections.emptyList();
        }
        // The -1 limit keeps trailing empty strings, so a trailing newline leaves an empty last
        // line that fails the field count instead of being dropped.
        String[] lines = value.split("\\n", -1);
        if (lines.length < 2 || !VERSION.equals(lines[0])) {
            return Collections.emptyList();
        }
        List<ReportEventInstance> instances = new ArrayList<>(lines.length - 1);
        try {
            for (int line = 1; line < lines.length; line++) {
                String[] fields = lines[line].split(",", -1);
                // An empty line, or a line with an extra comma, splits into a count other than
                // two.
                if (fields.length != FIELD_COUNT) {
                    return Collections.emptyList();
                }
                // An unknown name throws IllegalArgumentException, which is caught below together
                // with Base64 decoding errors.
                ProductEdition sourceEdition = ProductEdition.valueOf(fields[0]);
                if (sourceEdition == ProductEdition.UNLICENSED) {
                    return Collections.emptyList();
                }
                ReportEventInstance instance = new ReportEventInstance();
                instance.setOriginEdition(sourceEdition.name());
                instance.setOriginLicenseEvidence(decode(fields[1]));
                // The decoded evidence must parse and its module scope must match the edition,
                // otherwise the whole value is rejected rather than a partial list returned.
                if (StoredReportProvenance.licenseEvidence(instance) == null) {
                    return Collections.emptyList();
                }
                instances.add(instance);
            }
            return instances;
        } catch (IllegalArgumentException iae) {
            return Collections.emptyList();
        }
    }

    private static String encode(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Provenance fields cannot be null.");
        }
        // Unpadded URL-safe Base64 keeps the field free of the comma and newline separators the
        // format uses.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        // Characters outside the URL-safe alphabet throw IllegalArgumentException, which parse
        // turns into an empty list.
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
