/*
 * Decides whether stored report output may be viewed under the current license. Every path first
 * requires the View_Browse capability, then checks each resolved originating event instance
 * against the license evidence recorded with it. Locations are expanded into storage aliases and
 * resolved to owners through an OriginResolver, and for some formats the first location must
 * resolve to its own owner. When no origin can be proven, access is denied unless the current
 * edition permits unresolved legacy output.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.PublishedOutputOwnership;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Central fresh-entitlement authorization for stored report artifacts. */
public final class ArchivedReportAccessPolicy {
	/**
	 * Upper bound on the number of locations in one request; a larger request is rejected before
	 * any lookup.
	 */
	private static final int MAX_LOCATION_GROUPS = 64;

	/** Test seam for the origin resolver. Production uses App-backed lookups. */
	interface OriginResolver {
		ReportEventInstance findEventInstance(List<List<String>> locationGroups);

		/**
		 * Returning null by default sends each group on to findEventInstance.
		 */
		default ReportEventInstance findPublishedOutputOwner(List<String> locationAliases) {
			return null;
		}
	}

	private ArchivedReportAccessPolicy() {
	}

	/** Requires both current View_Browse and the archived result's origin capability. */
	public static void requireAccess(ReportEventInstance instance) {
		requireAccess(instance, LicenseExecutionAuthorization.current());
	}

	/**
	 * Resolves the owners of the given published-output locations and authorizes every
	 * successful origin found. Some formats require the first location to resolve
	 * to its own owner.
	 */
	public static void requireLocationAccess(List<String> locationCandidates) {
		List<List<String>> groups = new ArrayList<>();
		// Null, empty or oversized input, or any location without storage aliases, throws at once
		// rather than being treated as unresolved, so the legacy allowance never applies to it.
		if (locationCandidates == null || locationCandidates.isEmpty()
				|| locationCandidates.size() > MAX_LOCATION_GROUPS) {
			throw new UnverifiedStoredOutputException();
		}
		for (String location : locationCandidates) {
			List<String> aliases = locationAliases(location);
			if (aliases.isEmpty()) {
				throw new UnverifiedStoredOutputException();
			}
			groups.add(aliases);
		}
		// The exact-origin rule is chosen from the first raw location, not from its aliases.
		requireLocationAccess(groups, LicenseExecutionAuthorization.current(), new AppOriginResolver(),
				requiresExactOrigin(locationCandidates.get(0)));
	}

	/** Test seam taking an explicit resolver. */
	static void requireLocationAccess(List<List<String>> locationCandidates,
			LicenseExecutionAuthorization authorization, OriginResolver resolver) {
		// This entry point decides the exact-origin rule from the first alias of the first group.
		requireLocationAccess(locationCandidates, authorization, resolver,
				requiresExactOrigin(firstLocation(locationCandidates)));
	}

	private static void requireLocationAccess(List<List<String>> locationCandidates,
			LicenseExecutionAuthorization authorization, OriginResolver resolver, boolean exactOriginRequired) {
		// The base capability is checked before any lookup, so an unlicensed caller fails without
		// touching the store.
		requireBaseAccess(authorization);
		boolean foundOwner = false;
		boolean foundExactOwner = false;
		if (locationCandidates != null) {
			for (int candidateIndex = 0; candidateIndex < locationCandidates.size(); candidateIndex++) {
				List<String> aliases = locationCandidates.get(candidateIndex);
				// Each group is tried first as a published output, then as a single-group
				// event-instance lookup.
				ReportEventInstance instance = resolver.findPublishedOutputOwner(aliases);
				if (instance == null) {
					instance = resolver.findEventInstance(Arrays.asList(aliases));
				}
				if (instance != null) {
					foundOwner = true;
					if (candidateIndex == 0) {
						foundExactOwner = true;
					}
					// A resolved owner whose run did not complete or succeed throws, even under
					// editions that allow legacy output.
					if (instance.getStatus() != ReportEventInstanceStatus.completed
							&& instance.getStatus() != ReportEventInstanceStatus.success) {
						throw new UnverifiedStoredOutputException();
					}
					// Every resolved owner must pass, not just one, and any failure aborts the
					// whole request.
					requireAccessAfterBase(instance, authorization);
				}
			}
		}
		// Example: for [reports/index.html, logo.png] where only logo.png resolves, foundOwner is
		// true but foundExactOwner is false. Because the first location ends in index.html, the
		// request goes to denyUnresolvedOrigin.
		if (!foundOwner || (exactOriginRequired && !foundExactOwner)) {
			denyUnresolvedOrigin(authorization);
		}
	}

	private static String firstLocation(List<List<String>> locationCandidates) {
		if (locationCandidates == null || locationCandidates.isEmpty() || locationCandidates.get(0) == null
				|| locationCandidates.get(0).isEmpty()) {
			return null;
		}
		return locationCandidates.get(0).get(0);
	}

	static boolean requiresExactOrigin(String location) {
		if (location == null) {
			return false;
		}
		// Backslashes become slashes and case is folded, so Reports\Q1\INDEX.HTML becomes
		// reports/q1/index.html and matches.
		String lower = location.replace('\\', '/').toLowerCase(Locale.ENGLISH);
		// These artifacts must resolve to their own owner; other formats may be
		// authorized through any resolved candidate.
		return lower.endsWith("/index.html") || lower.equals("index.html")
				|| lower.endsWith(".pdf") || lower.endsWith(".doc") || lower.endsWith(".csv");
	}

	/** Delegates to the storage aliases of PublishedOutputOwnership. */
	public static List<String> locationAliases(String location) {
		return PublishedOutputOwnership.locationAliases(location);
	}

	/** Test seam taking an explicit authorization. */
	static void requireAccess(ReportEventInstance instance, LicenseExecutionAuthorization authorization) {
		requireBaseAccess(authorization);
		requireAccessAfterBase(instance, authorization);
	}

	private static void requireBaseAccess(LicenseExecutionAuthorization authorization) {
		if (authorization == null) {
			throw new IllegalArgumentException("Execution authorization is required");
		}
		authorization.requireCapability(LicenseCapability.VIEW_BROWSE,
				"Archived report access is not licensed.");
	}

	private static void requireAccessAfterBase(ReportEventInstance instance,
			LicenseExecutionAuthorization authorization) {
		requireOriginContentAccess(instance, authorization);
	}

	/** Verifies the origin module scope and capability evidence. */
	static void requireOriginContentAccess(ReportEventInstance instance,
			LicenseExecutionAuthorization authorization) {
		if (authorization == null) {
			throw new IllegalArgumentException("Execution authorization is required");
		}
		// The return after each denyUnresolvedOrigin call matters: that method returns normally
		// for permissive editions, and going on would read provenance that is not there.
		if (instance == null || !instance.hasLicenseEvidence()) {
			denyUnresolvedOrigin(authorization);
			return;
		}
		ProductEdition sourceEdition = StoredReportProvenance.sourceEdition(instance);
		StoredReportProvenance.LicenseEvidence evidence = StoredReportProvenance.licenseEvidence(instance);
		ProductEdition currentEdition = authorization.getEntitlements().getEdition();
		// The current edition's module scope must contain the scope recorded at creation. After
		// that, every capability recorded then is required now.
		if (sourceEdition == null || evidence == null
				|| !currentEdition.getModuleScope().contains(evidence.getModuleScope())) {
			denyUnresolvedOrigin(authorization);
			return;
		}
		for (LicenseCapability capability : evidence.getCapabilities()) {
			authorization.requireCapability(capability,
					"The archived report requires a capability recorded when it was created.");
		}
	}

	private static void denyUnresolvedOrigin(LicenseExecutionAuthorization authorization) {
		// Permissive editions return here silently, so callers must not assume a throw.
		if (authorization.getEntitlements().getEdition().allowsUnresolvedLegacyStoredOutput()) {
			return;
		}
		throw new UnverifiedStoredOutputException();
	}

	/**
	 * The production resolver, which sends both lookups to App.getScheduleStore().
	 */
	private static final class AppOriginResolver implements OriginResolver {
		@Override
		public ReportEventInstance findEventInstance(List<List<String>> locationGroups) {
			return App.getScheduleStore().findLatestEventInstanceAttemptByLocationGroups(locationGroups);
		}

		@Override
		public ReportEventInstance findPublishedOutputOwner(List<String> locationAliases) {
			return App.getScheduleStore().findPublishedOutputOwner(locationAliases);
		}
	}
}
