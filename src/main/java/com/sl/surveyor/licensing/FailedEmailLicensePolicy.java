/*
 * Authorizes viewing and retrying a failed Publisher email. Publication rights are required first,
 * then every origin parsed from the record's stored provenance must pass the archived-report
 * origin checks. A record with no provenance, or whose provenance yields no origins, is treated as
 * unresolved and denied unless the edition permits legacy output.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.ReportEventInstance;

import java.util.List;

/** Authorizes failed-output viewing and retry from historical stored content. */
public final class FailedEmailLicensePolicy {
	private FailedEmailLicensePolicy() {
	}

	/** Uses the current execution authorization. */
	public static void requireAccess(EmailRecord record) {
		requireAccess(record, LicenseExecutionAuthorization.current());
	}

	static void requireAccess(EmailRecord record, LicenseExecutionAuthorization authorization) {
		if (record == null || authorization == null) {
			throw new IllegalArgumentException("A failed email and execution authorization are required.");
		}
		authorization.requireCapability(LicenseCapability.VIEW_PUBLISH,
				"Viewing and retrying Publisher email requires publication rights.");
		// Provenance takes precedence, and bare origin ids never authorize anything.
		if (record.getOriginProvenance() != null) {
			List<ReportEventInstance> origins = StoredEmailProvenance.parse(record.getOriginProvenance());
			if (origins.isEmpty()) {
				denyUnresolved(authorization);
				return;
			}
			for (ReportEventInstance origin : origins) {
				ArchivedReportAccessPolicy.requireOriginContentAccess(origin, authorization);
			}
			return;
		}
		if (record.getOriginEventInstanceId() == null && record.getOriginEventGroupId() == null) {
			denyUnresolved(authorization);
			return;
		}
		// Origin ids without provenance are not treated as proof of origin.
		denyUnresolved(authorization);
	}

	private static void denyUnresolved(LicenseExecutionAuthorization authorization) {
		// Passing null routes to denyUnresolvedOrigin, which throws unless the current edition
		// allows unresolved legacy output.
		ArchivedReportAccessPolicy.requireOriginContentAccess(null, authorization);
	}
}
