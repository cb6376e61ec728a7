/*
 * Fixes which entitlements apply to one report or schedule run and records which capabilities that
 * run asked for. capture creates an instance, openScope or activate makes it current on a thread,
 * and current or a context map under CONTEXT_KEY finds it again. Each capability check tests the
 * entitlements and adds the capability to two collectors: the per-thread set opened by
 * collectRequirements and the run's shared requirement sink. currentStoredContentEvidence later
 * reads the sink together with the edition and its module scope, and fingerprintViewBody hashes a
 * view's inputs.
 */
package com.sl.surveyor.licensing;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.Licensing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Capability snapshot bound to one report or schedule execution context.
 *
 * <p>The snapshot is held per thread while a {@link Scope} is open, and may also be passed through an
 * execution context map under {@link #CONTEXT_KEY}.</p>
 */
public final class LicenseExecutionAuthorization {
    public static final String CONTEXT_KEY = "__surveyor_license_execution_authorization";

    /**
     * CURRENT holds the thread's active authorization, and REQUIRED_CAPABILITIES holds the
     * collector opened by the innermost RequirementScope. Only restore and RequirementScope.close
     * clear them, so scopes must be closed on the thread that opened them.
     */
    private static final ThreadLocal<LicenseExecutionAuthorization> CURRENT =
            new ThreadLocal<LicenseExecutionAuthorization>();
    private static final ThreadLocal<Set<LicenseCapability>> REQUIRED_CAPABILITIES =
            new ThreadLocal<Set<LicenseCapability>>();

    private final LicenseEntitlements entitlements;
    /**
     * Shared with nested captures and possibly read from other threads, which is why capture
     * builds a synchronized set. When null, this run records nothing beyond the thread collector.
     */
    private final Set<LicenseCapability> requirementSink;

    LicenseExecutionAuthorization(LicenseEntitlements entitlements) {
        this(entitlements, null);
    }

    private LicenseExecutionAuthorization(LicenseEntitlements entitlements,
                                          Set<LicenseCapability> requirementSink) {
        if (entitlements == null) {
            throw new IllegalArgumentException("Entitlements are required");
        }
        this.entitlements = entitlements;
        this.requirementSink = requirementSink;
    }

    public static LicenseExecutionAuthorization capture(ViewInfo view) {
        // A nested capture reuses the outer run's entitlements and sink, so a sub-report sees the
        // same license snapshot and its requirements land in the parent's set; only a top-level
        // capture reads Licensing. A new sink is created only when a view is given and none is
        // inherited, so capture() with no parent has no sink.
        LicenseExecutionAuthorization parent = CURRENT.get();
        LicenseEntitlements entitlements = parent == null
                ? Licensing.getEntitlements()
                : parent.getEntitlements();
        Set<LicenseCapability> requirementSink = parent == null ? null : parent.requirementSink;
        if (view != null && requirementSink == null) {
            requirementSink = Collections.synchronizedSet(EnumSet.noneOf(LicenseCapability.class));
        }
        return new LicenseExecutionAuthorization(entitlements, requirementSink);
    }

    public static LicenseExecutionAuthorization capture() {
        return capture(null);
    }

    /**
     * A non-null entry of any other type under the key is ignored, and the thread's authorization
     * is used instead.
     */
    public static LicenseExecutionAuthorization fromContext(Map<String, Object> context) {
        if (context != null) {
            Object value = context.get(CONTEXT_KEY);
            if (value instanceof LicenseExecutionAuthorization) {
                return (LicenseExecutionAuthorization) value;
            }
        }
        return current();
    }

    public static LicenseExecutionAuthorization current() {
        LicenseExecutionAuthorization authorization = CURRENT.get();
        // Without an open Scope, each call returns a fresh snapshot that is not activated and has
        // no sink, so repeated calls can see different entitlements.
        return authorization == null ? capture() : authorization;
    }

    /**
     * Unlike requireCapability, both overloads record the capability only when it is allowed, so a
     * failed optional check leaves no requirement behind.
     */
    public static boolean hasCapability(LicenseCapability capability) {
        LicenseExecutionAuthorization authorization = current();
        boolean allowed = authorization.allows(capability);
        if (allowed) {
            authorization.recordRequirement(capability);
        }
        return allowed;
    }

    public static boolean hasCapability(Map<String, Object> context, LicenseCapability capability) {
        LicenseExecutionAuthorization authorization = fromContext(context);
        boolean allowed = authorization.allows(capability);
        if (allowed) {
            authorization.recordRequirement(capability);
        }
        return allowed;
    }

    public static void requireCurrentCapability(LicenseCapability capability) {
        current().requireCapability(capability);
    }

    public Scope openScope() {
        return new Scope(this);
    }

    public static LicenseExecutionAuthorization activate(LicenseExecutionAuthorization authorization) {
        // Returns the previous value so the caller can pass it to restore. A null argument clears
        // the thread slot instead of storing null.
        LicenseExecutionAuthorization previous = CURRENT.get();
        if (authorization == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(authorization);
        }
        return previous;
    }

    public static void restore(LicenseExecutionAuthorization previous) {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    public LicenseEntitlements getEntitlements() {
        return entitlements;
    }

    public boolean allows(LicenseCapability capability) {
        return entitlements.hasCapability(capability);
    }

    public void requireCapability(LicenseCapability capability) {
        requireCapability(capability, null);
    }

    /**
     * Records the capability before testing it, so a denied capability still appears in the
     * collected requirements.
     */
    public void requireCapability(LicenseCapability capability, String detail) {
        recordRequirement(capability);
        if (!allows(capability)) {
            throw new LicenseCapabilityException(capability, entitlements.getEdition(), detail);
        }
    }

    private void recordRequirement(LicenseCapability capability) {
        Set<LicenseCapability> required = REQUIRED_CAPABILITIES.get();
        if (required != null && capability != null) {
            required.add(capability);
        }
        // The identity check skips a second add when the sink and the thread collector are the
        // same set; a null capability goes to neither.
        if (requirementSink != null && requirementSink != required && capability != null) {
            requirementSink.add(capability);
        }
    }

    LicenseExecutionAuthorization withRequirementSink(Set<LicenseCapability> requirementSink) {
        return new LicenseExecutionAuthorization(entitlements, requirementSink);
    }

    static StoredContentEvidence currentStoredContentEvidence() {
        LicenseExecutionAuthorization authorization = CURRENT.get();
        // Returns no evidence when there is no current authorization with a sink, or when the
        // edition is UNLICENSED or its module scope is NONE.
        if (authorization == null || authorization.requirementSink == null) {
            return null;
        }
        ProductEdition edition = authorization.entitlements.getEdition();
        ProductEdition.ModuleScope moduleScope = edition.getModuleScope();
        if (edition == ProductEdition.UNLICENSED || moduleScope == ProductEdition.ModuleScope.NONE) {
            return null;
        }
        EnumSet<LicenseCapability> requirements = EnumSet.noneOf(LicenseCapability.class);
        // The copy must be made under the set's own lock because iterating a synchronized set is
        // not itself synchronized. The result is an immutable snapshot.
        synchronized (authorization.requirementSink) {
            requirements.addAll(authorization.requirementSink);
        }
        return new StoredContentEvidence(edition, moduleScope, Collections.unmodifiableSet(requirements));
    }

    static RequirementScope collectRequirements(Set<LicenseCapability> required) {
        if (required == null) {
            throw new IllegalArgumentException("A required-capability collection is required");
        }
        return new RequirementScope(required);
    }

    static String fingerprintViewBody(ViewInfo view) {
        if (view == null || !view.isLoaded()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash covers only the inputs' XML, in the order getInputs returns them, and
            // nothing else from the view, so reordering the inputs changes the result.
            for (Function input : view.getInputs()) {
                digest.update(input.toXml("").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking turns the signed byte into a value from 0 to 255, so byte -1 becomes ff
                // rather than a negative number; the 32 digest bytes give 64 hex characters.
                hex.append(String.format("%02x", Integer.valueOf(value & 0xff)));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        } catch (RuntimeException e) {
            // A view whose inputs cannot be serialized has no fingerprint.
            return null;
        }
    }

    public static final class Scope implements AutoCloseable {
        private final LicenseExecutionAuthorization previous;
        private boolean closed;

        /**
         * Activation happens in the constructor, so the authorization is current as soon as
         * openScope returns; open it in try-with-resources.
         */
        private Scope(LicenseExecutionAuthorization authorization) {
            this.previous = LicenseExecutionAuthorization.activate(authorization);
        }

        @Override
        public void close() {
            // Closing twice restores only once. Nested scopes must be closed in the reverse order
            // of opening, because each one restores the authorization it replaced.
            if (!closed) {
                LicenseExecutionAuthorization.restore(previous);
                closed = true;
            }
        }
    }

    static final class RequirementScope implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body, so this captures the outer
         * collector before it is replaced.
         */
        private final Set<LicenseCapability> previous = REQUIRED_CAPABILITIES.get();
        private final Set<LicenseCapability> required;
        private boolean closed;

        private RequirementScope(Set<LicenseCapability> required) {
            this.required = required;
            REQUIRED_CAPABILITIES.set(required);
        }

        @Override
        public void close() {
            if (!closed) {
                // On close, a nested collector's contents are merged into the outer one, so an
                // enclosing RequirementScope also sees what the inner one gathered. The outer
                // collector is then reinstated, or the slot is cleared if there was none.
                if (previous != null && previous != required) {
                    previous.addAll(required);
                }
                if (previous == null) {
                    REQUIRED_CAPABILITIES.remove();
                } else {
                    REQUIRED_CAPABILITIES.set(previous);
                }
                closed = true;
            }
        }
    }

    /**
     * Immutable snapshot of a run's edition, module scope and requested capabilities.
     */
    static final class StoredContentEvidence {
        private final ProductEdition edition;
        private final ProductEdition.ModuleScope moduleScope;
        private final Set<LicenseCapability> capabilities;

        private StoredContentEvidence(ProductEdition edition,
                                      ProductEdition.ModuleScope moduleScope,
                                      Set<LicenseCapability> capabilities) {
            this.edition = edition;
            this.moduleScope = moduleScope;
            this.capabilities = capabilities;
        }

        ProductEdition getEdition() {
            return edition;
        }

        ProductEdition.ModuleScope getModuleScope() {
            return moduleScope;
        }

        Set<LicenseCapability> getCapabilities() {
            return capabilities;
        }
    }
}
