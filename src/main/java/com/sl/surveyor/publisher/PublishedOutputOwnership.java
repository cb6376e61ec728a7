/*
 * Serializes work on published output locations within one process by mapping every spelling of a
 * location to one of a fixed pool of lock stripes. lock expands each location through
 * locationAliases into its raw, absolute, canonical and web-root-relative forms, normalizes each
 * with normalizePhysicalKey and hashes it to a stripe, so two callers naming the same file by
 * different paths contend on the same lock. The stripes are shared static state, and the returned
 * Scope must be closed on the thread that called lock, because a ReentrantLock can only be
 * unlocked by the thread holding it.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-local, fixed-size set of lock stripes keyed by output location.
 */
public final class PublishedOutputOwnership {
    /**
     * Fixed pool: unrelated locations can hash to the same stripe and then wait on each other, but
     * memory never grows with the number of locations.
     */
    private static final int STRIPE_COUNT = 64;
    /**
     * Upper bound for any location, alias or key; longer inputs get no aliases and longer keys
     * normalize to null, so they take no stripe.
     */
    private static final int MAX_PERSISTED_LOCATION_LENGTH = 1024;
    private static final ReentrantLock[] LOCKS = new ReentrantLock[STRIPE_COUNT];

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new ReentrantLock();
        }
    }

    private PublishedOutputOwnership() {
    }

    /**
     * Acquires the stripes of all aliases of the given locations in sorted order
     * and returns a scope that releases them in reverse order.
     */
    public static Scope lock(final String... locations) {
        // A set, so a stripe reached through several aliases is locked only once; null or empty
        // input yields a Scope holding no locks.
        Set<Integer> stripeSet = new LinkedHashSet<Integer>();
        if (locations != null) {
            for (String location : locations) {
                for (String alias : locationAliases(location)) {
                    String key = normalizePhysicalKey(alias);
                    if (key != null) {
                        // Masking the sign bit keeps the remainder in 0..63; a hash of -5 becomes
                        // 2147483643, which is stripe 59.
                        stripeSet.add((key.hashCode() & Integer.MAX_VALUE) % STRIPE_COUNT);
                    }
                }
            }
        }
        List<Integer> stripes = new ArrayList<Integer>(stripeSet);
        // Every caller takes stripes in the same ascending order, so two threads needing
        // overlapping stripes cannot each hold one the other is waiting for.
        Collections.sort(stripes);
        for (Integer stripe : stripes) {
            LOCKS[stripe.intValue()].lock();
        }
        return new Scope(stripes);
    }

    public static List<String> locationAliases(final String location) {
        LinkedHashSet<String> aliases = new LinkedHashSet<String>();
        // A value containing ';' gets no aliases; ';' is the separator
        // ReportEventInstance.getLocations splits stored locations on.
        if (location == null || location.length() == 0 || location.length() > MAX_PERSISTED_LOCATION_LENGTH || location.indexOf(';') >= 0) {
            return new ArrayList<String>(aliases);
        }
        addBoundedAlias(aliases, location);
        try {
            // Without an app home there is no web root, so only the raw form and the canonical
            // form are collected.
            if (App.getAppHome() == null) {
                addBoundedAlias(aliases, new File(location).getCanonicalPath());
                return new ArrayList<String>(aliases);
            }
            File lexicalWebRoot = App.getWebRoot().getAbsoluteFile();
            File canonicalWebRoot = lexicalWebRoot.getCanonicalFile();
            // Only paths starting with reports/ are taken relative to the web root; any other
            // relative path resolves against the process working directory.
            File lexicalCandidate = location.startsWith("reports/")
                ? new File(lexicalWebRoot, location).getAbsoluteFile()
                : new File(location).getAbsoluteFile();
            File canonicalCandidate = lexicalCandidate.getCanonicalFile();
            addBoundedAlias(aliases, lexicalCandidate.getPath());
            addBoundedAlias(aliases, canonicalCandidate.getPath());
            addBoundedAlias(aliases, canonicalLocationKey(location));
            addWebRootRelativeAlias(aliases, lexicalWebRoot, lexicalCandidate);
            addWebRootRelativeAlias(aliases, canonicalWebRoot, canonicalCandidate);
        } catch (IOException ignore) {
        }
        // If canonical resolution throws, the aliases gathered before the failure are still
        // returned, so at least the raw form takes a stripe.
        return new ArrayList<String>(aliases);
    }

    private static void addWebRootRelativeAlias(final Set<String> aliases, final File webRoot, final File candidate) {
        // Appending the separator stops a sibling such as /srv/webroot2 from matching a web root
        // of /srv/webroot; a candidate /srv/webroot/reports/a.html yields the alias
        // reports/a.html.
        String prefix = webRoot.getPath() + File.separator;
        if (candidate.getPath().startsWith(prefix)) {
            String relative = candidate.getPath().substring(prefix.length()).replace(File.separatorChar, '/');
            if (relative.startsWith("reports/")) addBoundedAlias(aliases, relative);
        }
    }

    private static void addBoundedAlias(final Set<String> aliases, final String alias) {
        if (alias != null && alias.length() > 0 && alias.length() <= MAX_PERSISTED_LOCATION_LENGTH) {
            aliases.add(alias);
        }
    }

    public static String canonicalLocationKey(final String location) {
        if (location == null || location.length() == 0) return null;
        File candidate = new File(location);
        // Relative paths resolve against the web root only when an app home exists; otherwise they
        // resolve against the working directory.
        if (!candidate.isAbsolute() && App.getAppHome() != null) {
            candidate = new File(App.getWebRoot(), location);
        }
        try {
            return normalizePhysicalKey(candidate.getCanonicalPath());
        } catch (IOException ioex) {
            // When canonicalization fails, the absolute but unresolved path is used, so a key is
            // still produced.
            return normalizePhysicalKey(candidate.getAbsolutePath());
        }
    }

    private static String normalizePhysicalKey(final String value) {
        return normalizeLocationKeyForPlatform(value, File.separatorChar == '\\');
    }

    /**
     * Takes the platform as a flag instead of reading File.separatorChar, so either rule set can
     * be called on any host; with windows true, C:\Out\A.html becomes c:/out/a.html.
     */
    static String normalizeLocationKeyForPlatform(final String value, final boolean windows) {
        // Unify separators; on Windows also fold case. Over-long keys yield null.
        String normalized = value.replace('\\', '/');
        if (windows) normalized = normalized.toLowerCase(Locale.ENGLISH);
        return normalized.length() <= MAX_PERSISTED_LOCATION_LENGTH ? normalized : null;
    }

    /**
     * Holds the stripes taken by lock for use with try-with-resources.
     */
    public static final class Scope implements AutoCloseable {
        private final List<Integer> stripes;
        private boolean closed;

        private Scope(final List<Integer> stripes) {
            this.stripes = stripes;
        }

        @Override
        public void close() {
            // A repeat close returns early, because unlocking again would release holds the thread
            // took elsewhere, or throw if it holds none.
            if (closed) {
                return;
            }
            for (int i = stripes.size() - 1; i >= 0; i--) {
                LOCKS[stripes.get(i).intValue()].unlock();
            }
            closed = true;
        }
    }
}
