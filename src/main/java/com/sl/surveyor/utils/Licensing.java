/*
 * Holds the process-wide license state as one immutable RuntimeState snapshot, swapped atomically,
 * and answers entitlement, edition, validity and expiry queries from it. Calls that change the key
 * validate it, increment the generation counter and publish a new snapshot under STATE_LOCK,
 * nested inside INTERMAPPER_ENFORCEMENT_LOCK. Queries re-validate the active key once its last
 * check is five minutes old. For a valid edition that requires Intermapper module scope, a worker
 * deactivates every module except the configured one; for an edition that allows all modules,
 * those modules are restored. Until that work finishes for the current generation, entitlements
 * are reported without capabilities, and live publications hold a read lock that makes state
 * transitions wait.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseEntitlements;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.ui.LicenseEvent;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

	/**
	 * Static-only holder. The lock order is INTERMAPPER_ENFORCEMENT_LOCK, then STATE_LOCK, then
	 * the write side of LIVE_PUBLICATION_LOCK. Every path that takes more than one of these takes
	 * them in that order.
	 */
	public final class Licensing {
		private static final Logger logger = Logger.getLogger(Licensing.class.getName());

		/**
		 * Guards generation, the three non-volatile scope and restoration markers, and every call
		 * to publishState. Each caller of publishState holds this lock.
		 */
		private static final Object STATE_LOCK = new Object();
		/**
		 * Serializes key changes with module deactivation and restoration work, so a worker never
		 * edits modules while a transition is half done.
		 */
		private static final Object INTERMAPPER_ENFORCEMENT_LOCK = new Object();
		/** Fair lock fencing live publications against license state transitions. */
		private static final ReentrantReadWriteLock LIVE_PUBLICATION_LOCK =
		        new ReentrantReadWriteLock(true);
		/**
		 * Entitlements admitted for the publication running on this thread. While set,
		 * getEntitlements returns them without refreshing or publishing state, which would
		 * otherwise throw under the read lock.
		 */
		private static final ThreadLocal<LicenseEntitlements> LIVE_PUBLICATION_ENTITLEMENTS =
		        new ThreadLocal<LicenseEntitlements>();
		/**
		 * Five minutes in milliseconds; a snapshot checked at least this long ago is re-validated
		 * on the next query.
		 */
		private static final long LICENSE_CHECK_INTERVAL = 300000L;
		/**
		 * Returned by getEntitlements and getEdition before init, so no refresh or module work
		 * runs without a key file and product name.
		 */
		private static final LicenseEntitlements PRE_INITIALIZATION_ENTITLEMENTS = LicenseEntitlements.forEdition(ProductEdition.UNLICENSED, "UNINITIALIZED", 0);

		/**
		 * Starts unlicensed with generation 0 and checkedAt 0. A checkedAt of 0 never counts as
		 * fresh.
		 */
		private static final AtomicReference<RuntimeState> STATE = new AtomicReference<>(RuntimeState.unlicensed(0, 0));

		private static volatile File keyFile;
		private static volatile String thisProductName;
		private static volatile Date thisProductBuildDate;
		private static volatile boolean initialized;
		/**
		 * Monotonic counter; only incremented under STATE_LOCK. Each published snapshot for a new
		 * key gets a new value, and scope and restoration work compares against it to detect
		 * staleness.
		 */
		private static long generation;

		private static final TimeSource DEFAULT_TIME_SOURCE = new TimeSource() {
			@Override
			public long currentTimeMillis() {
				return System.currentTimeMillis();
			}
		};

		private static volatile TimeSource timeSource = DEFAULT_TIME_SOURCE;

		private static volatile int systemCount;

		private static volatile int duplicateCount;

		/**
		 * Always an unmodifiable set or the shared empty set; see setSystemCount.
		 */
		private static volatile Set<String> duplicateSystems = Collections.emptySet();

		private static final LicenseEventPublisher DEFAULT_EVENT_PUBLISHER = new LicenseEventPublisher() {
			@Override
			public void publish(LicenseEvent event) {
				Events.throwOrderedEventAsynch(event);
			}
		};

		private static volatile LicenseEventPublisher eventPublisher = DEFAULT_EVENT_PUBLISHER;

		private static final InterMapperScopeEnforcer DEFAULT_INTERMAPPER_SCOPE_ENFORCER = new InterMapperScopeEnforcer() {
			@Override
			public boolean schedule(final long scheduledGeneration, final Runnable completion) {
				// Returning false tells ensureInterMapperScope nothing was queued, so it clears
				// its in-progress marker and a later query can try again.
				if (App.getData() == null || App.getWorkerService() == null) {
					return false;
				}

				try {
					App.getWorkerService().execute(new Runnable() {
						@Override
						public void run() {
							boolean succeeded = false;
							try {
								// Runs on the worker thread. The serialized wrapper re-checks the
								// generation under INTERMAPPER_ENFORCEMENT_LOCK before and after
								// the work, so a key change while the task is queued makes it a
								// no-op returning false.
								succeeded = runSerializedInterMapperScopeEnforcement(scheduledGeneration, new Runnable() {
									@Override
									public void run() {
										enforceInterMapperModuleScope(scheduledGeneration);
									}
								});
							} catch (RuntimeException e) {
								logger.error("Unable to enforce " + ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + " module scope", e);
							}
							// Success marks the generation complete and may publish a ready event.
							// Failure only clears the in-progress marker, so the next
							// getEntitlements or isValid call reschedules.
							if (succeeded) {
								completion.run();
							} else {
								failInterMapperScopeEnforcement(scheduledGeneration);
							}
						}
					});
					return true;
				} catch (RuntimeException e) {
					logger.warn("Unable to schedule " + ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + " module enforcement", e);
					return false;
				}
			}

			@Override
			public boolean scheduleRestoration(final long scheduledGeneration, final Runnable completion) {
				if (App.getData() == null || App.getWorkerService() == null) {
					return false;
				}
				try {
					App.getWorkerService().execute(new Runnable() {
						@Override
						public void run() {
							boolean succeeded = false;
							try {
								// Restoration succeeds only if the generation is still current and
								// no deactivated modules remain afterward.
								succeeded = runSerializedInterMapperModuleRestoration(scheduledGeneration);
							} catch (RuntimeException e) {
								logger.error("Unable to restore modules after Intermapper license scoping", e);
							}
							if (succeeded) {
								completion.run();
							} else {
								failInterMapperModuleRestoration(scheduledGeneration);
							}
						}
					});
					return true;
				} catch (RuntimeException e) {
					logger.warn("Unable to schedule restoration of Intermapper-scoped modules", e);
					return false;
				}
			}
		};

		private static volatile InterMapperScopeEnforcer interMapperScopeEnforcer = DEFAULT_INTERMAPPER_SCOPE_ENFORCER;
		/**
		 * These markers hold a generation number, or -1 for none. The in-progress marker
		 * de-duplicates scheduling; the completed marker is what isInterMapperScopeReady checks.
		 */
		private static long interMapperScopeInProgressGeneration = -1;
		private static long interMapperScopeCompletedGeneration = -1;
		private static long interMapperRestorationInProgressGeneration = -1;
		/**
		 * Set for the duration of scope work itself, so isAllModuleScopeReady reports not ready
		 * even for an edition that allows all modules. Volatile because it is read without
		 * STATE_LOCK.
		 */
		private static volatile long interMapperScopeWorkerGeneration = -1;

		private Licensing() {
			// Prevent instantiation
		}

		/**
		 * Must run before any key can be validated; createAndValidate throws IllegalStateException
		 * until it has. It publishes a fresh unlicensed state with a new generation, which cancels
		 * any pending scope work.
		 */
		public static void init(File newKeyFile, String thisProdName, Date buildDate) {
			synchronized (STATE_LOCK) {
				keyFile = newKeyFile;
				thisProductName = thisProdName;
				thisProductBuildDate = copyDate(buildDate);
				initialized = true;
				RuntimeState next = RuntimeState.unlicensed(++generation, now());
				publishState(next);
			}
		}

		public static boolean isInitialized() {
			return initialized;
		}

		/**
		 * Unlike applyLicense, failures are logged rather than thrown. The state becomes
		 * unlicensed under a new generation, and the event's expired flag is set only when the
		 * failure was an ExpiredDateException.
		 */
		public static void setLicense(String key) {
			RuntimeState published = null;
			synchronized (INTERMAPPER_ENFORCEMENT_LOCK) {
				synchronized (STATE_LOCK) {
					try {
						License candidate = createAndValidate(key);
						RuntimeState next = validState(candidate, ++generation, now());
						publishState(next);
						publishLicenseEvent(true, false);
						published = next;
					} catch (Exception e) {
						logger.warn("Unable to load configured license: " + safeMessage(e));
						RuntimeState next = RuntimeState.unlicensed(++generation, now());
						publishState(next);
						publishLicenseEvent(false, isExpirationFailure(e));
					}
				}
			}
			// Module work is started outside both locks. The scheduling and worker paths take the
			// locks themselves, and a failed key has no module state to ensure.
			if (published != null) {
				ensureModuleState(published);
			}
		}

		/**
		 * Throws on an invalid key without touching the published state, because the generation is
		 * only incremented after validation succeeds.
		 */
		public static License applyLicense(String key)
				throws ExpiredDateException, InvalidKeyException, UnlicensedHostException, UnsupportedProductException {
			RuntimeState next;
			synchronized (INTERMAPPER_ENFORCEMENT_LOCK) {
				synchronized (STATE_LOCK) {
					License candidate = createAndValidate(key);
					next = validState(candidate, ++generation, now());
					publishState(next);
					publishLicenseEvent(true, false);
				}
			}
			ensureModuleState(next);
			return next.license;
		}

		/**
		 * Validates only. No generation is consumed and no state or event is published.
		 */
		public static License validateLicense(String key)
				throws ExpiredDateException, InvalidKeyException, UnlicensedHostException, UnsupportedProductException {
			synchronized (STATE_LOCK) {
				return createAndValidate(key);
			}
		}

		/**
		 * The key is written durably before the new state is published. If setInstallKeyDurably
		 * throws IOException, the running state and generation stay exactly as they were.
		 */
		public static License applyLicenseAndPersist(String key, Config configuration)
				throws ExpiredDateException, InvalidKeyException, UnlicensedHostException, UnsupportedProductException, IOException {
			if (configuration == null) {
				throw new IllegalStateException("Application configuration is unavailable");
			}
			RuntimeState next;
			synchronized (INTERMAPPER_ENFORCEMENT_LOCK) {
				synchronized (STATE_LOCK) {
					License candidate = createAndValidate(key);
					configuration.setInstallKeyDurably(key);
					next = validState(candidate, ++generation, now());
					publishState(next);
					publishLicenseEvent(true, false);
				}
			}
			ensureModuleState(next);
			return next.license;
		}

		/**
		 * A configured key that differs from the active one is rejected without any state change.
		 * With no active license, the key is treated as new and gets a new generation.
		 */
		public static License revalidateConfiguredLicense(String configuredKey)
				throws ExpiredDateException, InvalidKeyException, UnlicensedHostException, UnsupportedProductException {
			License candidate;
			RuntimeState next;
			synchronized (STATE_LOCK) {
				RuntimeState observed = STATE.get();
				boolean matchingActiveKey = observed.license != null && sameKey(observed.license.getKey(), configuredKey);
				if (observed.license != null && !matchingActiveKey) {
					throw new InvalidKeyException("The configured license does not match the active license.");
				}
				try {
					// Besides the normal validation, EVAL and TERM keys are checked against this
					// time, so an expired term fails here even if createAndValidate passes.
					long validationTime = now();
					candidate = createAndValidate(configuredKey);
					validateRuntimeExpiration(candidate, validationTime);
					/* Revalidating the active key keeps its generation, so module
					 * scope work already tied to that generation stays current. */
					long stateGeneration = matchingActiveKey ? observed.licensedEntitlements.getGeneration() : ++generation;
					next = validState(candidate, stateGeneration, validationTime);
					publishState(next);
					// An event is sent only on a transition from invalid or unlicensed to valid;
					// re-confirming an already valid key is silent.
					if (!observed.valid || observed.license == null) {
						publishLicenseEvent(true, false);
					}
				} catch (InvalidKeyException e) {
					invalidateMatchingActiveLicense(observed, matchingActiveKey, e);
					throw e;
				} catch (UnsupportedProductException e) {
					invalidateMatchingActiveLicense(observed, matchingActiveKey, e);
					throw e;
				} catch (RuntimeException e) {
					invalidateMatchingActiveLicense(observed, matchingActiveKey, e);
					throw e;
				}
			}
			ensureModuleState(next);
			return candidate;
		}

		/**
		 * Only the active key can be invalidated. The snapshot keeps its license and generation
		 * but becomes invalid, and an event is sent only if it was valid before.
		 */
		private static void invalidateMatchingActiveLicense(RuntimeState observed, boolean matchingActiveKey, Exception failure) {
			if (!matchingActiveKey) {
				return;
			}
			RuntimeState invalid = observed.withValidation(false, now());
			publishState(invalid);
			if (observed.valid) {
				publishLicenseEvent(false, isExpirationFailure(failure));
			}
		}

		private static boolean sameKey(String first, String second) {
			// Surrounding whitespace is ignored. A null on either side never matches, so a null
			// configured key against an active license is rejected as a mismatch.
			return first != null && second != null && first.trim().equals(second.trim());
		}

		/**
		 * Each call re-reads the key file, and validation receives a copy of the build date so the
		 * stored date cannot be modified through it.
		 */
		private static License createAndValidate(String key) throws InvalidKeyException, UnlicensedHostException,
		        UnsupportedProductException {
			if (!initialized) {
				throw new IllegalStateException("Licensing has not been initialized");
			}
			License candidate = License.createLicense(key, keyFile, thisProductName);
			candidate.validate(thisProductName, copyDate(thisProductBuildDate));
			return candidate;
		}

		private static RuntimeState validState(License license, long stateGeneration, long checkedAt) {
			ProductEdition edition = resolveEdition(license);
			LicenseEntitlements licensedEntitlements = LicenseEntitlements.forEdition(edition, license.getSourceProductCode(), stateGeneration);
			return new RuntimeState(license, licensedEntitlements, true, checkedAt);
		}

		private static ProductEdition resolveEdition(License license) {
			if (license == null) {
				return ProductEdition.UNLICENSED;
			}
			return resolveEdition(license.getSourceProductCode(), license.isElraTia(), license.isVCMEnterprise());
		}

		/**
		 * Package-visible for direct testing. For example, elraTia=false with "TQ" gives SURVEYOR,
		 * elraTia=true with "VCM" and enterprise=true gives FORESIGHT, and elraTia=true with "TQ"
		 * gives UNLICENSED.
		 */
		static ProductEdition resolveEdition(String sourceProductCode, boolean elraTia, boolean enterprise) {
			if (!elraTia) {
				return "TQ".equals(sourceProductCode) ? ProductEdition.SURVEYOR : ProductEdition.UNLICENSED;
			}
			if ("VCI".equals(sourceProductCode)) {
				return ProductEdition.AA_FOR_INTERMAPPER;
			}
			if ("VCM".equals(sourceProductCode)) {
				return enterprise ? ProductEdition.FORESIGHT : ProductEdition.SERVER_INSIGHT;
			}
			return ProductEdition.UNLICENSED;
		}

		private static void publishState(RuntimeState next) {
			// A thread holding the read lock cannot take the write lock of a
			// ReentrantReadWriteLock and would block forever, so the attempt is refused instead.
			if (LIVE_PUBLICATION_LOCK.getReadHoldCount() > 0) {
				throw new IllegalStateException("A license transition cannot run inside a live publication callback.");
			}
			LIVE_PUBLICATION_LOCK.writeLock().lock();
			try {
				RuntimeState previous = STATE.getAndSet(next);
				boolean interMapperScope = isValidInterMapperState(next);
				// The global flag mirrors only a valid Intermapper-scoped edition; an invalid
				// Intermapper snapshot sets it to false.
				App.isInterMapper.set(interMapperScope);
				if (!interMapperScope) {
					interMapperScopeInProgressGeneration = -1;
					interMapperScopeCompletedGeneration = -1;
				}
				else if (!isValidInterMapperState(previous) ||
						previous.licensedEntitlements.getGeneration() != next.licensedEntitlements.getGeneration()) {
					interMapperScopeInProgressGeneration = -1;
					interMapperScopeCompletedGeneration = -1;
				}
				// A pending restoration is dropped when the new state is invalid, is
				// Intermapper-scoped, or has a new generation. Its worker will then find
				// isCurrentRestorationGeneration false and stop.
				if (!next.valid || interMapperScope ||
						previous.licensedEntitlements.getGeneration() != next.licensedEntitlements.getGeneration()) {
					interMapperRestorationInProgressGeneration = -1;
				}
			}
			finally {
				LIVE_PUBLICATION_LOCK.writeLock().unlock();
			}
		}

		private static boolean isValidInterMapperState(RuntimeState state) {
			return state != null && state.valid && state.licensedEntitlements.getEdition().requiresIntermapperModuleScope();
		}

		/**
		 * Double-checked: a lock-free fast path returns a fresh or unlicensed snapshot, and the
		 * check is repeated under STATE_LOCK so only one thread re-validates a stale snapshot.
		 */
		private static RuntimeState refreshValidationIfNeeded() {
			if (!initialized) {
				return STATE.get();
			}

			RuntimeState observed = STATE.get();
			long validationTime = now();
			if (observed.license == null || observed.isFresh(validationTime)) {
				return observed;
			}

			boolean validityChanged = false;
			boolean expirationFailure = false;
			synchronized (STATE_LOCK) {
				observed = STATE.get();
				validationTime = now();
				if (observed.license == null || observed.isFresh(validationTime)) {
					return observed;
				}

				RuntimeState refreshed;
				try {
					// Re-validation keeps the existing generation, so scope work already done for
					// this key stays valid. Only the validity flag and checkedAt can change.
					validateRuntimeExpiration(observed.license, validationTime);
					License candidate = License.createLicense(observed.license.getKey(), keyFile, thisProductName);
					candidate.validate(thisProductName, copyDate(thisProductBuildDate));
					refreshed = validState(candidate, observed.licensedEntitlements.getGeneration(), validationTime);
				} catch (Exception e) {
					refreshed = observed.withValidation(false, validationTime);
					expirationFailure = isExpirationFailure(e);
					logger.warn("The active license did not pass periodic validation: " + safeMessage(e));
				}
				validityChanged = observed.valid != refreshed.valid;
				publishState(refreshed);
				// An event is sent only when validity flips. A failing re-check of an already
				// invalid snapshot just refreshes checkedAt, so it is not retried again for five
				// minutes.
				if (validityChanged) {
					publishLicenseEvent(refreshed.valid, expirationFailure);
				}
				return refreshed;
			}
		}

		public static LicenseEntitlements getEntitlements() {
			LicenseEntitlements publicationEntitlements = LIVE_PUBLICATION_ENTITLEMENTS.get();
			if (publicationEntitlements != null) {
				return publicationEntitlements;
			}
			if (!initialized) {
				return PRE_INITIALIZATION_ENTITLEMENTS;
			}
			// Every query re-validates if stale and nudges module scope or restoration scheduling.
			// Callers therefore drive retries of failed background work.
			RuntimeState current = refreshValidationIfNeeded();
			ensureModuleState(current);
			return effectiveEntitlements(current);
		}

		public static LicenseEntitlements getEffectiveEntitlements() {
			return getEntitlements();
		}

		private static LicenseEntitlements effectiveEntitlements(RuntimeState current) {
			// The edition stays visible, but capabilities are withheld while scope or restoration
			// work for this generation is unfinished.
			return isModuleStateReady(current) ? current.effectiveEntitlements : current.effectiveEntitlements.withoutCapabilities();
		}

		private static boolean isModuleStateReady(RuntimeState current) {
			return isInterMapperScopeReady(current) && isAllModuleScopeReady(current);
		}

		private static boolean isAllModuleScopeReady(RuntimeState current) {
			// Only valid editions that allow all modules wait for restoration. Every other state
			// counts as ready here.
			if (current == null || !current.valid || !current.licensedEntitlements.getEdition().allowsAllModules()) {
				return true;
			}
			if (interMapperScopeWorkerGeneration >= 0) {
				return false;
			}
			DataLayer dataLayer = App.getData();
			// With no data layer there is nothing to restore, which counts as ready.
			return dataLayer == null || dataLayer.getModulesDeactivatedForInterMapperScope().isEmpty();
		}

		private static boolean isInterMapperScopeReady(RuntimeState current) {
			if (!isValidInterMapperState(current)) {
				return true;
			}
			// The completed marker is not volatile and is written under STATE_LOCK, so it is read
			// under the same lock. The latest snapshot must also still carry the queried
			// generation.
			synchronized (STATE_LOCK) {
				RuntimeState latest = STATE.get();
				long stateGeneration = current.licensedEntitlements.getGeneration();
				return isValidInterMapperState(latest) && latest.licensedEntitlements.getGeneration() == stateGeneration &&
						interMapperScopeCompletedGeneration == stateGeneration;
			}
		}

		public static boolean hasCapability(LicenseCapability capability) {
			return getEntitlements().hasCapability(capability);
		}

		public static void requireCapability(LicenseCapability capability) {
			getEntitlements().requireCapability(capability);
		}

		public static ProductEdition getEdition() {
			if (!initialized) {
				return PRE_INITIALIZATION_ENTITLEMENTS.getEdition();
			}
			return refreshValidationIfNeeded().licensedEntitlements.getEdition();
		}

		public static String getEditionDisplayName() {
			return getEdition().getDisplayName();
		}

		@Deprecated
		public static boolean isInterMapper() {
			// Returns false before init even if a test edition has been installed, because
			// initialized is checked explicitly.
			RuntimeState current = initialized ? refreshValidationIfNeeded() : STATE.get();
			return initialized && current.valid && current.licensedEntitlements.getEdition().requiresIntermapperModuleScope();
		}

		public static boolean isModuleAllowed(String moduleName) {
			RuntimeState current = initialized ? refreshValidationIfNeeded() : STATE.get();
			// Any state that is not a valid Intermapper edition allows every module name,
			// including null. Otherwise only the configured Intermapper module name passes.
			if (!isValidInterMapperState(current)) {
				return true;
			}
			Config configuration = App.getConfig();
			return moduleName != null && configuration != null && moduleName.equals(configuration.getInterMapperModuleName());
		}

		public static void requireModuleAllowed(String moduleName) {
			if (!isModuleAllowed(moduleName)) {
				throw new IllegalStateException("Module '" + moduleName + "' is not available with " +
						ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + ".");
			}
		}

		/**
		 * Executes an operation while holding the lock that serializes license
		 * transitions and Intermapper module-scope work.
		 */
		public static <T> T runWithModuleScopeLock(Callable<T> operation) throws Exception {
			if (operation == null) {
				throw new IllegalArgumentException("A module-scope operation is required.");
			}
			// Callers must not already hold STATE_LOCK, since every other path takes this lock
			// first. The lock is reentrant, so the operation may itself apply a license.
			synchronized (INTERMAPPER_ENFORCEMENT_LOCK) {
				return operation.call();
			}
		}

		/**
		 * Runs a publication with the entitlements admitted for the given
		 * capability; license transitions wait until the publication returns.
		 */
		public static <T> T runWithLivePublicationLease(LicenseCapability capability,
		        Callable<T> publication) throws Exception {
			if (capability == null) {
				throw new IllegalArgumentException("A publication capability is required.");
			}
			if (publication == null) {
				throw new IllegalArgumentException("A publication operation is required.");
			}
			LicenseEntitlements admitted;
			// Retry loop. Entitlements are computed before the read lock is taken; then the
			// snapshot's effective entitlements are compared by identity. If a transition
			// published a new snapshot in between, the lock is released and the loop starts again.
			for (;;) {
				admitted = getEntitlements();
				// Throws before any lock is taken when the capability is missing, so a denied
				// publication never blocks transitions.
				admitted.requireCapability(capability);
				LIVE_PUBLICATION_LOCK.readLock().lock();
				if (STATE.get().effectiveEntitlements == admitted) {
					break;
				}
				LIVE_PUBLICATION_LOCK.readLock().unlock();
			}

			// Nested leases on one thread restore the outer lease's entitlements on exit, and the
			// read lock is reentrant for the same thread.
			LicenseEntitlements previous = LIVE_PUBLICATION_ENTITLEMENTS.get();
			LIVE_PUBLICATION_ENTITLEMENTS.set(admitted);
			try {
				return publication.call();
			}
			finally {
				if (previous == null) {
					LIVE_PUBLICATION_ENTITLEMENTS.remove();
				}
				else {
					LIVE_PUBLICATION_ENTITLEMENTS.set(previous);
				}
				LIVE_PUBLICATION_LOCK.readLock().unlock();
			}
		}

		public static boolean mayRestoreInterMapperScopedModules() {
			RuntimeState current = initialized ? refreshValidationIfNeeded() : STATE.get();
			// True only for a valid edition that allows all modules; this is the condition under
			// which restoration may run.
			return initialized && current.valid && current.licensedEntitlements.getEdition().allowsAllModules();
		}

		@Deprecated
		public static boolean isVCMEnterprise() {
			RuntimeState current = initialized ? refreshValidationIfNeeded() : STATE.get();
			return initialized && current.valid && current.license != null && current.license.isVCMEnterprise();
		}

		public static License getLicense() {
			return STATE.get().license;
		}

		/**
		 * Valid also requires module state to be ready, so a freshly applied Intermapper key reads
		 * as invalid until the scope worker completes.
		 */
		public static boolean isValid() {
			if (!initialized) {
				return false;
			}
			RuntimeState current = refreshValidationIfNeeded();
			if (current.valid) {
				ensureModuleState(current);
			}
			return current.valid && isModuleStateReady(current);
		}

		/**
		 * Both steps check the edition themselves, so calling this for any state is harmless: at
		 * most one of them schedules work.
		 */
		private static void ensureModuleState(RuntimeState current) {
			ensureInterMapperScope(current);
			ensureInterMapperModuleRestoration(current);
		}

		private static void ensureInterMapperScope(RuntimeState current) {
			synchronized (STATE_LOCK) {
				RuntimeState latest = STATE.get();
				long stateGeneration = current.licensedEntitlements.getGeneration();
				// Nothing is scheduled for a snapshot that has already been replaced. The caller
				// may hold an older state than the one currently published.
				if (!current.valid || latest.licensedEntitlements.getGeneration() != stateGeneration || !latest.valid ||
						!latest.licensedEntitlements.getEdition().requiresIntermapperModuleScope()) {
					return;
				}
				if (interMapperScopeInProgressGeneration == stateGeneration) {
					return;
				}
				if (interMapperScopeCompletedGeneration == stateGeneration) {
					return;
				}

				// The marker is claimed before scheduling, so a concurrent query does not queue a
				// second worker for the same generation.
				interMapperScopeInProgressGeneration = stateGeneration;
				try {
					final long scheduledGeneration = stateGeneration;
					boolean scheduled = interMapperScopeEnforcer.schedule(scheduledGeneration, new Runnable() {
						@Override
						public void run() {
							completeInterMapperScopeEnforcement(scheduledGeneration);
						}
					});
					// The marker is reset only if it still names this generation, because a
					// transition may already have reset it in publishState.
					if (!scheduled && interMapperScopeInProgressGeneration == stateGeneration) {
						interMapperScopeInProgressGeneration = -1;
					}
				} catch (RuntimeException e) {
					if (interMapperScopeInProgressGeneration == stateGeneration) {
						interMapperScopeInProgressGeneration = -1;
					}
					logger.warn("Unable to schedule " + ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + " module enforcement", e);
				}
			}
		}

		private static void completeInterMapperScopeEnforcement(long completedGeneration) {
			boolean publishReadyEvent = false;
			synchronized (STATE_LOCK) {
				// A completion for a replaced generation is ignored. The ready event is sent once
				// per generation, even if this method is called twice for it.
				if (interMapperScopeInProgressGeneration == completedGeneration && isCurrentInterMapperGeneration(completedGeneration)) {
					interMapperScopeInProgressGeneration = -1;
					publishReadyEvent = interMapperScopeCompletedGeneration != completedGeneration;
					interMapperScopeCompletedGeneration = completedGeneration;
				}
			}
			if (publishReadyEvent) {
				publishLicenseEvent(true, false);
			}
		}

		private static void failInterMapperScopeEnforcement(long failedGeneration) {
			synchronized (STATE_LOCK) {
				if (interMapperScopeInProgressGeneration == failedGeneration) {
					interMapperScopeInProgressGeneration = -1;
				}
			}
		}

		/**
		 * Returns true only if the generation was current both before and after the work. For
		 * stale or failed work it returns false, and the caller clears the in-progress marker.
		 */
		private static boolean runSerializedInterMapperScopeEnforcement(long scheduledGeneration, Runnable work) {
			boolean workStarted = false;
			try {
				synchronized (INTERMAPPER_ENFORCEMENT_LOCK) {
					if (!isCurrentInterMapperGeneration(scheduledGeneration)) {
						return false;
					}
					workStarted = true;
					// Set inside the lock and cleared in finally, so isAllModuleScopeReady never
					// sees a worker marker left over after an exception.
					interMapperScopeWorkerGeneration = scheduledGeneration;
					try {
						work.run();
						return isCurrentInterMapperGeneration(scheduledGeneration);
					} finally {
						interMapperScopeWorkerGeneration = -1;
					}
				}
			} finally {
				// This finally runs after INTERMAPPER_ENFORCEMENT_LOCK is released. That lets
				// reconcile take STATE_LOCK without inverting the lock order.
				if (workStarted && !isCurrentInterMapperGeneration(scheduledGeneration)) {
					reconcileModuleStateAfterStaleScopeWork(scheduledGeneration);
				}
			}
		}

		/**
		 * Called after scope work whose generation went stale while it ran, so the
		 * module state of the current generation is scheduled again.
		 */
		private static void reconcileModuleStateAfterStaleScopeWork(long staleGeneration) {
			RuntimeState current = STATE.get();
			try {
				ensureModuleState(current);
			} catch (RuntimeException e) {
				logger.error("Unable to reconcile module state after stale Intermapper scope generation " +
						staleGeneration, e);
			}
		}

		/** Test hook that runs scope work through the serialized enforcement path. */
		static void runInterMapperScopeWorkForTests(long scheduledGeneration, Runnable work) {
			runSerializedInterMapperScopeEnforcement(scheduledGeneration, work);
		}

		private static void enforceInterMapperModuleScope(long scheduledGeneration) {
			DataLayer dataLayer = App.getData();
			Config configuration = App.getConfig();
			if (dataLayer == null || configuration == null) {
				throw new IllegalStateException("Module data is unavailable for Intermapper scope enforcement.");
			}

			try {
				// Iterates over a snapshot of the modules, because the check below expects
				// deactivated modules to leave getModules().
				for (Module module : new ArrayList<Module>(dataLayer.getModules().values())) {
					// A key change mid-loop stops deactivation immediately and skips persisting.
					// The caller sees the stale generation and reports failure.
					if (!isCurrentInterMapperGeneration(scheduledGeneration)) {
						return;
					}
					String moduleName = module.getName();
					if (!moduleName.equals(configuration.getInterMapperModuleName())) {
						logger.debug("Deactivating module for " + ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + " scope: " + moduleName);
						dataLayer.deactivateModuleForInterMapperScope(module);
					}
				}
				dataLayer.persistModuleActivationState();
				// After persisting, any remaining module other than the configured one is treated
				// as a failure, so completion is never recorded while extra modules are active.
				for (String activeModuleName : dataLayer.getModules().keySet()) {
					if (!activeModuleName.equals(configuration.getInterMapperModuleName())) {
						throw new IllegalStateException("Module remained active after Intermapper scope enforcement: " + activeModuleName);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Unable to enforce " + ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + " module scope", e);
			}
		}

		private static void ensureInterMapperModuleRestoration(RuntimeState current) {
			DataLayer dataLayer = App.getData();
			// Lock-free pre-check to avoid taking STATE_LOCK on every query when nothing is
			// waiting to be restored. It is repeated under the lock below.
			if (!isCurrentRestorationGeneration(current.licensedEntitlements.getGeneration()) ||
					dataLayer == null || dataLayer.getModulesDeactivatedForInterMapperScope().isEmpty()) {
				return;
			}
			synchronized (STATE_LOCK) {
				long stateGeneration = current.licensedEntitlements.getGeneration();
				if (!isCurrentRestorationGeneration(stateGeneration) ||
						interMapperRestorationInProgressGeneration == stateGeneration) {
					return;
				}
				interMapperRestorationInProgressGeneration = stateGeneration;
				try {
					final long scheduledGeneration = stateGeneration;
					boolean scheduled = interMapperScopeEnforcer.scheduleRestoration(
							scheduledGeneration, new Runnable() {
						@Override
						public void run() {
							completeInterMapperModuleRestoration(scheduledGeneration);
						}
					});
					if (!scheduled && interMapperRestorationInProgressGeneration == stateGeneration) {
						interMapperRestorationInProgressGeneration = -1;
					}
				} catch (RuntimeException e) {
					if (interMapperRestorationInProgressGeneration == stateGeneration) {
						interMapperRestorationInProgressGeneration = -1;
					}
					logger.warn("Unable to schedule restoration of Intermapper-scoped modules", e);
				}
			}
		}

		private static boolean runSerializedInterMapperModuleRestoration(long scheduledGeneration) {
			synchronized (INTERMAPPER_ENFORCEMENT_LOCK) {
				if (!isCurrentRestorationGeneration(scheduledGeneration)) {
					return false;
				}
				DataLayer dataLayer = App.getData();
				if (dataLayer == null) {
					return false;
				}
				try {
					dataLayer.restoreModulesDeactivatedForInterMapperScope();
					dataLayer.persistModuleActivationState();
				} catch (Exception e) {
					throw new IllegalStateException("Unable to restore modules after Intermapper license scoping", e);
				}
				// Succeeds only if the generation is still current and the data layer reports no
				// modules left deactivated for scope.
				return isCurrentRestorationGeneration(scheduledGeneration) &&
						dataLayer.getModulesDeactivatedForInterMapperScope().isEmpty();
			}
		}

		private static void completeInterMapperModuleRestoration(long completedGeneration) {
			boolean publishReadyEvent = false;
			synchronized (STATE_LOCK) {
				if (interMapperRestorationInProgressGeneration == completedGeneration &&
						isCurrentRestorationGeneration(completedGeneration)) {
					interMapperRestorationInProgressGeneration = -1;
					publishReadyEvent = true;
				}
			}
			// The event is sent only when restoration finishes while no Intermapper scope work is
			// pending, so listeners are told the full module state is ready.
			if (publishReadyEvent && isModuleStateReady(STATE.get())) {
				publishLicenseEvent(true, false);
			}
		}

		private static void failInterMapperModuleRestoration(long failedGeneration) {
			synchronized (STATE_LOCK) {
				if (interMapperRestorationInProgressGeneration == failedGeneration) {
					interMapperRestorationInProgressGeneration = -1;
				}
			}
		}

		private static boolean isCurrentRestorationGeneration(long scheduledGeneration) {
			RuntimeState current = STATE.get();
			return current.valid && current.licensedEntitlements.getGeneration() == scheduledGeneration &&
					current.licensedEntitlements.getEdition().allowsAllModules();
		}

		/**
		 * Startup path. Scope enforcement runs synchronously on the calling thread instead of
		 * through the enforcer, and is skipped if this generation has already completed.
		 */
		public static void onDataLayerAvailable() {
			if (!initialized || App.getData() == null) {
				return;
			}
			RuntimeState current = refreshValidationIfNeeded();
			final long stateGeneration = current.licensedEntitlements.getGeneration();
			if (!isCurrentInterMapperGeneration(stateGeneration)) {
				return;
			}
			boolean succeeded = false;
			synchronized (STATE_LOCK) {
				if (interMapperScopeCompletedGeneration == stateGeneration) {
					return;
				}
				// Overwrites any marker so that completeInterMapperScopeEnforcement accepts this
				// run's result for the generation.
				interMapperScopeInProgressGeneration = stateGeneration;
			}
			try {
				succeeded = runSerializedInterMapperScopeEnforcement(stateGeneration, new Runnable() {
					@Override
					public void run() {
						enforceInterMapperModuleScope(stateGeneration);
					}
				});
			} catch (RuntimeException e) {
				logger.error("Unable to establish Intermapper module scope during startup", e);
			}
			if (succeeded) {
				completeInterMapperScopeEnforcement(stateGeneration);
			} else {
				failInterMapperScopeEnforcement(stateGeneration);
			}
		}

		/**
		 * Startup counterpart for restoration. It runs synchronously when the current valid
		 * edition allows all modules and some modules are still deactivated for scope.
		 */
		public static void onDataLayerStarted() {
			if (!initialized || App.getData() == null) {
				return;
			}
			RuntimeState current = refreshValidationIfNeeded();
			final long stateGeneration = current.licensedEntitlements.getGeneration();
			if (!isCurrentRestorationGeneration(stateGeneration) ||
					App.getData().getModulesDeactivatedForInterMapperScope().isEmpty()) {
				return;
			}
			boolean succeeded = false;
			synchronized (STATE_LOCK) {
				interMapperRestorationInProgressGeneration = stateGeneration;
			}
			try {
				succeeded = runSerializedInterMapperModuleRestoration(stateGeneration);
			} catch (RuntimeException e) {
				logger.error("Unable to restore Intermapper-scoped modules during startup", e);
			}
			if (succeeded) {
				completeInterMapperModuleRestoration(stateGeneration);
			} else {
				failInterMapperModuleRestoration(stateGeneration);
			}
		}

		private static boolean isCurrentInterMapperGeneration(long scheduledGeneration) {
			RuntimeState current = STATE.get();
			return current.valid && current.licensedEntitlements.getGeneration() == scheduledGeneration &&
					current.licensedEntitlements.getEdition().requiresIntermapperModuleScope();
		}

		/**
		 * Publishing failures are logged at debug level and swallowed, so a broken listener cannot
		 * abort a license transition that has already been published.
		 */
		private static void publishLicenseEvent(boolean licensed, boolean expired) {
			LicenseEvent event = new LicenseEvent();
			event.setLicensed(licensed);
			event.setExpired(expired);
			try {
				eventPublisher.publish(event);
			} catch (RuntimeException e) {
				logger.debug("Unable to publish license event", e);
			}
		}

		private static boolean isExpirationFailure(Exception e) {
			return e instanceof ExpiredDateException;
		}

		private static String safeMessage(Exception e) {
			String message = e.getMessage();
			// Falls back to the exception's simple class name when the message is null or blank,
			// so log lines always name a cause.
			return message == null || message.trim().length() == 0 ? e.getClass().getSimpleName() : message;
		}

		private static Date copyDate(Date date) {
			return date == null ? null : new Date(date.getTime());
		}

		/**
		 * Every time comparison in this class goes through here, so a test time source controls
		 * freshness and expiry checks.
		 */
		private static long now() {
			return timeSource.currentTimeMillis();
		}

		private static void validateRuntimeExpiration(License license, long validationTime) {
			// Only EVAL and TERM keys expire at runtime here. A FULL key's date is handled by
			// isExpired and getLicenseForDisplay and does not invalidate the state.
			if (license == null || ("EVAL".equals(license.getType()) == false &&
					"TERM".equals(license.getType()) == false)) {
				return;
			}

			Date expirationDate = license.getExpires();
			if (expirationDate != null && expirationDate.before(new Date(validationTime))) {
				ExpiredDateException expired = new ExpiredDateException();
				expired.setExpiryDate(expirationDate);
				throw expired;
			}
		}

		   /**
		    * Returns the reason that the current License is expired.
		    *
		    * @return The current reason the license is expired.
		    */
		   public static String getExpiredReason()
		   {
		      String expiredLicReason = "";
		      License productLicense = getLicense();

		      if(productLicense == null)
		      {
		         expiredLicReason = "No License Found.";
		      }
		      else
		      {
		         // Reasons are checked in priority order: pending Intermapper setup, pending
		         // restoration, build date, then date checks by license type.
		         RuntimeState current = initialized ? refreshValidationIfNeeded() : STATE.get();
		         if (isValidInterMapperState(current) && !isInterMapperScopeReady(current)) {
		            expiredLicReason = ProductEdition.AA_FOR_INTERMAPPER.getDisplayName() + " license setup is still in progress.";
		         } else if (current.valid && current.licensedEntitlements.getEdition().allowsAllModules() && !isAllModuleScopeReady(current)) {
		            expiredLicReason = "Licensed module restoration is still in progress.";
		         }
		         else if(thisProductBuildDate != null && thisProductBuildDate.after(new Date(now())))
		         {
		            expiredLicReason = "License has expired.";
		         }
		         else if("EVAL".equals(productLicense.getType()) || "TERM".equals(productLicense.getType()))
		         {
		            if(productLicense.isExpired())
		            {
		               expiredLicReason = "Your Evaluation License has Expired.";
		            }
		         }
		         else if("FULL".equals(productLicense.getType()))
		         {
		            Date expires = productLicense.getExpires();
		            if(expires != null && thisProductBuildDate != null && expires.before(thisProductBuildDate))
		            {
		               expiredLicReason = "Your license agreement does not permit you to run this product version.";
		            }
		         }

		         if(expiredLicReason.isEmpty())
		         {
		            expiredLicReason = "Error - License should be valid, please contact support.";  //this should only happen if there's something wrong with this method, tell the user to contact support
		         }
		      }

		      return expiredLicReason;
		   }

		   /**
		    * Returns the system limit allowed by the license limit, for use with count based licensing
		    */
		   public static int getCountBasedLimit()
		   {
		      // With no license the result is -1. Otherwise it is the license's own count, with no
		      // validity check.
		      int ret = -1; //If the license doesn't exist, return -1
		      License license = getLicense();
		      if(license != null){
		         ret = license.getCount();
		      }

		      return ret;
		   }

		/** Returns the current system count. */
		public static int getSystemCount() {
			return systemCount;
		}

		   /** Returns the current duplicate system count. */
		   public static int getDuplicateCount()
		   {
		      return duplicateCount;
		   }

		   /** Returns the current duplicate systems. */
		   public static Set<String> getDuplicateSystems() {
			   return duplicateSystems;
		   }

		   public static void setSystemCount(int newSystemCount, int newDuplicateCount, Set<String> newDuplicateSystems) {
			   systemCount = newSystemCount;
			   duplicateCount = newDuplicateCount;
			   // Null or empty input maps to the shared empty set. Otherwise a copy is wrapped as
			   // unmodifiable, so later changes to the caller's set are not seen.
			   duplicateSystems = newDuplicateSystems == null || newDuplicateSystems.isEmpty()
			           ? Collections.<String>emptySet()
			           : Collections.unmodifiableSet(new HashSet<String>(newDuplicateSystems));
		   }

		   /**
		    * Returns true if there is no valid License, or if the current full
		    * License's expiration date has passed.
		    *
		    * @return Whether the current License is expired.
		    */
		public static boolean isExpired() {
			if (!initialized) {
				return true;
			}
			RuntimeState current = refreshValidationIfNeeded();
			if (!current.valid) {
				return true;
			}
			License license = current.license;
			if (license == null) {
				return true;
			}
			// Once the state is valid, only a FULL key can read as expired, by its date. EVAL and
			// TERM expiry makes the state invalid during re-validation instead.
			if ("FULL".equals(license.getType())) {
				Date expirationDate = license.getExpires();
				return expirationDate != null && expirationDate.before(new Date(now()));
			}
			return false;
		}

		/**
		 * Returns a text description of the current License's status: Maintained until date,
		 * no expiration date, or expired notice.
		 */
		public static String getLicenseForDisplay() {
			RuntimeState current = initialized ? refreshValidationIfNeeded() : STATE.get();
			if (!initialized || !current.valid || current.license == null) {
				return getResourceBundleText("license.none_string");
			}

			License license = current.license;
			Date expirationDate = license.getExpires();
			// For a FULL key, a missing date, a past date and a future date each select their own
			// message. Every other type goes straight to the until message.
			if ("FULL".equals(license.getType())) {
				if (expirationDate == null) {
					return getResourceBundleText("license.support_no_expiration");
				}
				if (expirationDate.before(new Date(now()))) {
					return getResourceBundleText("license.support_expired");
				}
				return getResourceBundleText("license.until", formatDate(expirationDate));
			}
			return getResourceBundleText("license.until", formatDate(expirationDate));
		}

		private static String getResourceBundleText(String key, String... args) {
			// The bundle is looked up on each call. args fill the MessageFormat placeholders, so
			// the date goes into {0}.
			ResourceBundle messages = ResourceBundle.getBundle("messages");
			return MessageFormat.format(messages.getString(key), (Object[]) args);
		}

		private static String formatDate(Date date) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			return dateFormat.format(date);
		}

	   interface LicenseEventPublisher {
			void publish(LicenseEvent event);
		}

	   interface TimeSource {
			long currentTimeMillis();
		}

	interface InterMapperScopeEnforcer {
			boolean schedule(long scheduledGeneration, Runnable completion);

			/**
			 * The default returns false, so an enforcer that only implements schedule simply never
			 * restores. The in-progress restoration marker is cleared each time.
			 */
			default boolean scheduleRestoration(long generation, Runnable completion) {
				return false;
			}
		}

		static void setEventPublisherForTests(LicenseEventPublisher publisher) {
			eventPublisher = publisher == null ? DEFAULT_EVENT_PUBLISHER : publisher;
		}

		static void setInterMapperScopeEnforcerForTests(InterMapperScopeEnforcer enforcer) {
			interMapperScopeEnforcer = enforcer == null ? DEFAULT_INTERMAPPER_SCOPE_ENFORCER : enforcer;
		}

	   /** Test hook for exercising time-dependent validation without changing the system clock. */
	   static void setTimeSourceForTests(TimeSource source) {
	      timeSource = source == null ? DEFAULT_TIME_SOURCE : source;
	   }

		static void installEditionForTests(ProductEdition edition) {
			synchronized (STATE_LOCK) {
				// Installs a valid snapshot with a null license and a new generation. It bypasses
				// key validation but still runs the normal marker resets in publishState.
				RuntimeState next = new RuntimeState(null, LicenseEntitlements.forEdition(edition, "TEST", ++generation), true, now());
				publishState(next);
			}
		}

		static void resetForTests() {
			synchronized (STATE_LOCK) {
				initialized = false;
				keyFile = null;
				thisProductName = null;
				thisProductBuildDate = null;
				generation = 0;
				eventPublisher = DEFAULT_EVENT_PUBLISHER;
				interMapperScopeEnforcer = DEFAULT_INTERMAPPER_SCOPE_ENFORCER;
				timeSource = DEFAULT_TIME_SOURCE;
				interMapperScopeInProgressGeneration = -1;
				interMapperScopeCompletedGeneration = -1;
				interMapperRestorationInProgressGeneration = -1;
				interMapperScopeWorkerGeneration = -1;
				systemCount = 0;
				duplicateCount = 0;
				duplicateSystems = Collections.emptySet();
				LIVE_PUBLICATION_ENTITLEMENTS.remove();
				// Publishes generation 0 with checkedAt 0, matching the initial STATE, so the next
				// snapshot published after init is never mistaken for fresh or current.
				publishState(RuntimeState.unlicensed(0, 0));
			}
		}

		/**
		 * Immutable snapshot replaced as a whole. licensedEntitlements records what the key
		 * grants; effectiveEntitlements is what callers may use.
		 */
		private static final class RuntimeState {
			private final License license;
			private final LicenseEntitlements licensedEntitlements;
			private final LicenseEntitlements effectiveEntitlements;
			private final boolean valid;
			private final long checkedAt;

			private RuntimeState(License license, LicenseEntitlements licensedEntitlements, boolean valid, long checkedAt) {
				this.license = license;
				this.licensedEntitlements = licensedEntitlements;
				// An invalid snapshot keeps the licensed source product code and generation but
				// reduces the edition to UNLICENSED, so generation comparisons still work after
				// invalidation.
				this.effectiveEntitlements = valid ? licensedEntitlements : LicenseEntitlements.forEdition(
						ProductEdition.UNLICENSED, licensedEntitlements.getSourceProductCode(), licensedEntitlements.getGeneration());
				this.valid = valid;
				this.checkedAt = checkedAt;
			}

			private static RuntimeState unlicensed(long stateGeneration, long checkedAt) {
				return new RuntimeState(null, LicenseEntitlements.forEdition(ProductEdition.UNLICENSED, stateGeneration), false, checkedAt);
			}

			/**
			 * Keeps the license and generation and changes only validity and check time; this is
			 * how periodic checks and invalidation avoid starting a new generation.
			 */
			private RuntimeState withValidation(boolean newValidity, long newCheckedAt) {
				return new RuntimeState(license, licensedEntitlements, newValidity, newCheckedAt);
			}

			private boolean isFresh(long now) {
				long age = now - checkedAt;
				// Example: checkedAt 1000 gives fresh up to now 300999; at 301000 the age is
				// 300000 and it is stale. A clock moving backward or a checkedAt of 0 also counts
				// as stale.
				return checkedAt > 0 && age >= 0 && age < LICENSE_CHECK_INTERVAL;
			}
		}
	}
