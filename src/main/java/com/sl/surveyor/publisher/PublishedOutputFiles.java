/*
 * Deletes and cleans report output stored by the Publisher while keeping each deletion inside the
 * reports directory unless the stored location is explicitly absolute. A stored location is
 * classified as absolute or relative for the host platform; relative ones resolve against the web
 * root. Paths that resolve below the reports root are canonicalised and deleted, and their empty
 * parents are pruned up to the root. Absolute paths elsewhere are deleted without recursion. For
 * an HTML report the whole index.html directory is cleared except PDF, DOC and CSV sidecars.
 * Failures are mostly logged, and callers learn the outcome from the boolean result.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Owns the file-system safety boundary for Surveyor-published report output. Stored locations may be absolute or
 * relative, but every managed location must resolve below the Publisher reports directory before it is deleted.
 */
public final class PublishedOutputFiles {
    private static final Logger logger = Logger.getLogger(PublishedOutputFiles.class);

    private PublishedOutputFiles() {
    }

    /**
     * Removes the contents of the managed HTML output directory while retaining generated document sidecars.
     * Nested directories are rejected rather than recursively removed.
     */
    public static void cleanHtmlOutputDirectory(File outputDirectory) throws IOException {
        // The preflight runs first so that a nested directory aborts the clean before any file is
        // removed. Both calls reject a directory that does not resolve strictly below the reports
        // root.
        preflightHtmlOutputDirectory(outputDirectory);
        File directory = requireReportsChild(outputDirectory);
        if (!directory.exists()) {
            return;
        }

        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Unable to inspect Publisher HTML output: " + directory);
        }
        for (File child : children) {
            if (!isPreservedDocumentSidecar(child)) {
                Path childPath = child.toPath();
                // Deleting a symbolic link removes only the link, never its target.
                Files.deleteIfExists(childPath);
                // The check does not follow links, so a dangling link that survived deletion still
                // counts as present and raises the error.
                if (Files.exists(childPath, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unable to remove stale Publisher HTML output: " + child);
                }
            }
        }
    }

    /**
     * Checks that the managed HTML output directory can be cleaned. Regular files and symbolic links may be removed;
     * nested directories are rejected.
     */
    public static void preflightHtmlOutputDirectory(File outputDirectory) throws IOException {
        File directory = requireReportsChild(outputDirectory);
        if (!directory.exists()) {
            return;
        }
        if (!directory.isDirectory()) {
            throw new IOException("Publisher HTML output is not a directory: " + directory);
        }
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Unable to inspect Publisher HTML output: " + directory);
        }
        for (File child : children) {
            if (isPreservedDocumentSidecar(child)) {
                continue;
            }
            // A link to a directory is allowed, because the clean removes only the link; a real
            // subdirectory would need recursive removal, which is never done.
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                throw new IOException("Refusing to clean nested Publisher output directory: " + child);
            }
        }
    }

    /**
     * Deletes a published output. Relative locations outside the reports directory are refused; absolute external
     * locations are deleted without traversing nested directories.
     *
     * @param location the possibly absolute or relative location stored with the event instance.
     * @return {@code true} when the output was deleted or did not exist.
     */
    public static boolean deletePublishedOutput(String location) {
        // Any location that ReportTarget does not classify as a file is refused outright with
        // false.
        if (!new ReportTarget(location).isFile()) {
            return false;
        }
        // A relative location is joined to the web root after its forward slashes become the host
        // separator; for example, on Windows 'reports/x/index.html' becomes 'reports\x\index.html'
        // under the web root.
        boolean configuredAbsolute = isAbsoluteLocationForPlatform(location, File.separatorChar == '\\');
        File webRoot = App.getWebRoot();
        String fileLocation = StringUtils.strReplace(location, "/", File.separator);
        File output = new File(fileLocation);
        if (!configuredAbsolute) {
            output = new File(webRoot, fileLocation);
        }

        boolean managedOutput;
        try {
            // This throws when the path names the reports root itself or escapes it through a
            // link; such a location is logged and refused rather than treated as external.
            managedOutput = isPublisherReportsChild(output);
            if (managedOutput) {
                output = requireReportsChild(output);
            }
        }
        catch(IOException ex) {
            logger.warn("Unable to normalize Publisher output deletion path: " + location, ex);
            return false;
        }
        // A relative location that lands outside the reports directory is refused, so only a
        // configured absolute path reaches external deletion.
        if (!managedOutput) {
            if (!configuredAbsolute) {
                logger.warn("Refusing to treat a relative Publisher output as external: " + location);
                return false;
            }
            return deleteExternalPublishedOutput(output, location);
        }

        // A missing managed output counts as already deleted.
        if (!output.exists()) {
            // The report may have been deleted manually therefore there is no point to check it there.
            logger.debug("Location for report doesn't exist: " + location);
            return true;
        }
        // For a single non-HTML file, a failed delete is only logged; the result reports whether
        // the file is gone, after empty parents up to the reports root have been pruned.
        if (!output.getName().equalsIgnoreCase("index.html")) {
            // Not an HTML report, just delete the file and move on.
            try {
                Files.deleteIfExists(output.toPath());
            }
            catch(IOException e) {
                logger.warn("Unable to delete Publisher output: " + output, e);
            }
            logger.debug("deleting event location=" + output);

            removeParentsIfEmpty(output.getParentFile());
            return !output.exists();
        }

        // HTML report located at reports/FilePath/index.html
        File primaryFile = output;
        // An HTML report owns its whole parent directory. That directory is cleared except for
        // sidecars, and it is removed only once it is empty.
        File directory = output.getParentFile();
        logger.debug("deleting event location=" + location);
        logger.debug("deleting event path=" + directory.getPath());
        try {
            cleanHtmlOutputDirectory(directory);
        }
        catch(IOException ex) {
            logger.warn("Unable to delete Publisher HTML output: " + directory, ex);
        }
        // If sidecars remain, the directory and its parents stay, yet the result can still be true
        // because only index.html is checked.
        File[]files = directory.listFiles();
        if (files != null && files.length == 0) {
            try {
                Files.deleteIfExists(directory.toPath());
            }
            catch(IOException e) {
                logger.warn("Unable to delete empty Publisher report directory: " + directory, e);
            }
        }

        removeParentsIfEmpty(directory.getParentFile());
        return !primaryFile.exists();
    }

    /**
     * External output is never pruned upward or removed recursively. For index.html, only regular
     * files and links directly beside it are deleted, and sidecars are kept. A nested directory, a
     * failed delete or a surviving entry makes the result false, and the parent directory itself
     * is kept.
     */
    private static boolean deleteExternalPublishedOutput(File output, String location) {
        Path outputPath = output.toPath();
        if (!Files.exists(outputPath, LinkOption.NOFOLLOW_LINKS)) {
            logger.debug("External location for report doesn't exist: " + location);
            return true;
        }
        if (!output.getName().equalsIgnoreCase("index.html")) {
            try {
                Files.deleteIfExists(outputPath);
            } catch(IOException e) {
                logger.warn("Unable to delete external Publisher output: " + output, e);
            }
            return !Files.exists(outputPath, LinkOption.NOFOLLOW_LINKS);
        }

        File directory = output.getParentFile();
        // The parent must be a real directory and not a link, so a link cannot redirect the clean
        // to some other place.
        if (directory == null || Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory()) {
            logger.warn("Refusing to traverse external Publisher output parent: " + directory);
            return false;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            logger.warn("Unable to inspect external Publisher output: " + directory);
            return false;
        }
        boolean complete = true;
        for (File child : children) {
            if (isPreservedDocumentSidecar(child)) {
                continue;
            }
            Path childPath = child.toPath();
            if (Files.isSymbolicLink(childPath) || child.isFile()) {
                try {
                    Files.deleteIfExists(childPath);
                } catch(IOException e) {
                    complete = false;
                    logger.warn("Unable to delete external Publisher HTML output: " + child, e);
                }
                if (Files.exists(childPath, LinkOption.NOFOLLOW_LINKS)) {
                    complete = false;
                }
            } else {
                complete = false;
            }
        }
        return complete && !Files.exists(outputPath, LinkOption.NOFOLLOW_LINKS);
    }

    /** Classifies a stored report location as absolute for the given platform. */
    static boolean isAbsoluteLocationForPlatform(String location, boolean windows) {
        if (location == null || location.length() == 0) {
            return false;
        }
        if (!windows) {
            return new File(location).isAbsolute();
        }
        String normalized = location.replace('\\', '/');
        return normalized.startsWith("//")
                || (normalized.length() >= 3
                && Character.isLetter(normalized.charAt(0))
                && normalized.charAt(1) == ':'
                && normalized.charAt(2) == '/');
    }

    /** Classifies a stored report location using the host platform on which the artifact is managed. */
    public static boolean isAbsoluteLocation(String location) {
        return isAbsoluteLocationForPlatform(location, File.separatorChar == '\\');
    }

    /**
     * Canonical resolution follows links, so the check applies to the real target. Path.startsWith
     * compares whole name elements, so 'reports2' is not inside 'reports'. The root itself is
     * rejected, and the canonical form is returned for later use.
     */
    static File requireReportsChild(File candidate) throws IOException {
        if (candidate == null) {
            throw new IOException("Publisher output path is required.");
        }
        File reportsRoot = App.getPublisherReportsDir().getCanonicalFile();
        File canonicalCandidate = candidate.getCanonicalFile();
        Path rootPath = reportsRoot.toPath();
        if (canonicalCandidate.equals(reportsRoot) || !canonicalCandidate.toPath().startsWith(rootPath)) {
            throw new IOException("Publisher output is outside the reports directory: " + candidate);
        }
        return canonicalCandidate;
    }

    /**
     * Returns whether a candidate resolves below the reports directory, failing when it names the reports root or
     * when a lexically managed path escapes the reports directory once resolved.
     */
    public static boolean isPublisherReportsChild(File candidate) throws IOException {
        // The path is compared twice: lexically after normalising, and canonically after following
        // links. A path that looks inside the root but resolves outside throws instead of
        // returning false, so it cannot fall through to external deletion. A path that looks
        // outside but resolves inside returns true and is handled as managed.
        if (candidate == null) {
            return false;
        }
        File lexicalRoot = App.getPublisherReportsDir().getAbsoluteFile();
        Path lexicalRootPath = lexicalRoot.toPath().normalize();
        Path lexicalCandidatePath = candidate.getAbsoluteFile().toPath().normalize();
        if (lexicalCandidatePath.equals(lexicalRootPath)) {
            // The reports root itself must never be replaced or deleted as an output.
            throw new IOException("Publisher HTML output cannot replace the reports root.");
        }
        boolean lexicalInside = lexicalCandidatePath.startsWith(lexicalRootPath);

        File reportsRoot = App.getPublisherReportsDir().getCanonicalFile();
        File canonicalCandidate = candidate.getCanonicalFile();
        if (canonicalCandidate.equals(reportsRoot)) {
            throw new IOException("Publisher HTML output cannot replace the reports root.");
        }
        boolean canonicalInside = canonicalCandidate.toPath().startsWith(reportsRoot.toPath());
        if (lexicalInside && !canonicalInside) {
            throw new IOException("Managed Publisher output escapes the reports directory: " + candidate);
        }
        return canonicalInside;
    }

    /**
     * Only regular files that are not links and end in .pdf, .doc or .csv in any case are kept; a
     * link with such a name is still deleted.
     */
    private static boolean isPreservedDocumentSidecar(File child) {
        if (Files.isSymbolicLink(child.toPath()) || !child.isFile()) {
            return false;
        }
        String name = child.getName().toLowerCase(Locale.ENGLISH);
        return name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".csv");
    }

    /**
     * Walks upward from the given directory, deleting each empty one. It stops at the reports
     * root, on leaving it, at the first non-empty, unreadable or undeletable directory, or at the
     * file-system root. Normalisation errors are logged and not thrown.
     */
    public static void removeParentsIfEmpty(File directory) {
        if (directory == null) {
            return;
        }
        try {
            File reportsRoot = App.getPublisherReportsDir().getCanonicalFile();
            File current = directory.getCanonicalFile();
            Path rootPath = reportsRoot.toPath();
            while (!current.equals(reportsRoot) && current.toPath().startsWith(rootPath)) {
                File[]files = current.listFiles();
                if (files == null || files.length != 0 || !current.delete()) {
                    break;
                }

                current = current.getParentFile();
                if (current == null) {
                    break;
                }
            }
        }
        catch(IOException ex) {
            logger.warn("Unable to normalize Publisher parent cleanup path: " + directory, ex);
        }
    }
}
