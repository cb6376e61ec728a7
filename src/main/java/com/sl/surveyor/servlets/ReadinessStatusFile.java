/*
 * Reports whether the surveyor has started by keeping a small status file at an absolute path,
 * taken from a system property or else an environment variable. resolvePath checks the configured
 * value. clear deletes any earlier status, and publish writes READY or FAILED to a temporary file
 * in the same directory, syncs it, and moves it atomically onto the target. Before touching the
 * disk, clear and publish both check the parent chain and the target, and both do nothing when the
 * path is null, meaning no status file is configured.
 */
package com.sl.surveyor.servlets;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class ReadinessStatusFile {
    static final String SYSTEM_PROPERTY = "surveyor.readiness.file";
    static final String ENVIRONMENT_VARIABLE = "SURVEYOR_READINESS_FILE";
    static final String READY = "READY\n";
    static final String FAILED = "FAILED\n";

    private ReadinessStatusFile() {
    }

    static Path configuredPath() throws IOException {
        return resolvePath(System.getProperty(SYSTEM_PROPERTY),
                System.getenv(ENVIRONMENT_VARIABLE));
    }

    /**
     * A system property with non-blank text wins, otherwise the environment value is used, and
     * null is returned when both are null or blank. For example (" ", "/run/surveyor/ready")
     * yields /run/surveyor/ready. "status" fails as relative, "/run/../ready" fails because
     * normalizing it gives "/ready", and "/" fails for lacking a parent or file name.
     */
    static Path resolvePath(String systemProperty, String environmentValue) throws IOException {
        String configuredValue = trimToNull(systemProperty);
        if (configuredValue == null) {
            configuredValue = trimToNull(environmentValue);
        }
        if (configuredValue == null) {
            return null;
        }

        Path configuredPath;
        try {
            configuredPath = Paths.get(configuredValue);
        } catch (RuntimeException e) {
            throw new IOException("Invalid Surveyor readiness status path '"
                    + configuredValue + "'.", e);
        }
        if (!configuredPath.isAbsolute()) {
            throw new IOException("Surveyor readiness status path must be absolute: '"
                    + configuredValue + "'.");
        }
        Path normalizedPath = configuredPath.normalize();
        if (!normalizedPath.equals(configuredPath)) {
            throw new IOException("Surveyor readiness status path must not contain '.' or '..': '"
                    + configuredValue + "'.");
        }
        if (normalizedPath.getParent() == null || normalizedPath.getFileName() == null) {
            throw new IOException("Surveyor readiness status path must name a file: '"
                    + configuredValue + "'.");
        }
        return normalizedPath;
    }

    static void clear(Path statusFile) throws IOException {
        if (statusFile == null) {
            return;
        }

        // Removing a status left from an earlier run means none stands while initialization is in
        // progress, and a missing file is not an error.
        validateParent(statusFile);
        validateReplaceableTarget(statusFile);
        Files.deleteIfExists(statusFile);
    }

    static void publish(Path statusFile, String status) throws IOException {
        if (statusFile == null) {
            return;
        }
        // Only the two constants pass, and null is rejected too because equals returns false for
        // it.
        if (!READY.equals(status) && !FAILED.equals(status)) {
            throw new IllegalArgumentException("Unsupported Surveyor readiness status.");
        }

        Path parent = validateParent(statusFile);
        validateReplaceableTarget(statusFile);
        // The temporary file sits beside the target so the move stays on one file system, and its
        // name starts with the target's, e.g. ready.status.<random>.tmp.
        Path temporaryFile = Files.createTempFile(parent,
                statusFile.getFileName().toString() + ".status.", ".tmp");
        boolean moved = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryFile.toFile())) {
                output.write(status.getBytes(StandardCharsets.UTF_8));
                output.flush();
                // Forcing the bytes to disk before the move means the file that appears under the
                // target name already holds the complete status.
                output.getFD().sync();
            }

            try {
                Files.move(temporaryFile, statusFile, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                moved = true;
            } catch (AtomicMoveNotSupportedException e) {
                throw new IOException("Unable to atomically publish Surveyor readiness status file '"
                        + statusFile + "'.", e);
            }
        } finally {
            // A failure in writing, syncing or moving leaves the temporary file behind, so it is
            // deleted here; after a successful move it no longer exists under that name.
            if (!moved) {
                Files.deleteIfExists(temporaryFile);
            }
        }
    }

    private static Path validateParent(Path statusFile) throws IOException {
        Path parent = statusFile.getParent();
        // The parent must itself be a directory rather than a link to one, and no directory on the
        // way to it may be a symbolic link.
        if (parent == null || !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)
                || containsSymbolicLink(parent)) {
            throw new IOException("Surveyor readiness status directory is unavailable or unsafe: '"
                    + parent + "'.");
        }
        return parent;
    }

    private static boolean containsSymbolicLink(Path path) {
        // Rebuilds the path one component at a time from the root, so /srv/run is checked as /srv
        // and then /srv/run. isSymbolicLink does not follow links, so each prefix is judged on its
        // own, and a relative path starts from its first component.
        Path current = path.getRoot();
        for (Path component : path) {
            current = current == null ? component : current.resolve(component);
            if (Files.isSymbolicLink(current)) {
                return true;
            }
        }
        return false;
    }

    private static void validateReplaceableTarget(Path statusFile) throws IOException {
        // Without following links, a dangling link counts as present and is treated as a link to
        // replace, while an absent target needs no check.
        if (!Files.exists(statusFile, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // A symbolic link at the target is replaced itself, not followed.
        if (!Files.isSymbolicLink(statusFile)
                && !Files.isRegularFile(statusFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Surveyor readiness status path is not a replaceable file: '"
                    + statusFile + "'.");
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
