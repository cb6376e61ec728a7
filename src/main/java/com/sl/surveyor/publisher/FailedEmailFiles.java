package com.sl.surveyor.publisher;

import com.sl.surveyor.App;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Owns resolution of opaque failed-email file names beneath the internal email directory.
 */
public final class FailedEmailFiles {
    /**
     * Matches the 64-character width that InternalDatabaseSchemaUpgrade ensures for
     * EMAIL.FILENAME.
     */
    static final int MAX_FILE_NAME_LENGTH = 64;
    private static final Pattern GENERATED_FILE_NAME = Pattern.compile("failed-[A-Za-z0-9_-]+\\.mail");
    /** Older numeric names, accepted for reading and deletion but never used for new writes. */
    private static final Pattern LEGACY_FILE_NAME = Pattern.compile("[0-9]+\\.mail");

    private FailedEmailFiles() {
    }

    /** Creates a new opaque file beneath the given directory, retrying with a fresh name on collision. */
    static CreatedFile createForWrite(File emailDirectory) throws IOException {
        // Retries are bounded: after 32 collisions an IOException is thrown instead of looping.
        for (int attempt = 0; attempt < 32; attempt++) {
            // A generated name is 7 + 36 + 5 = 48 characters. That is within MAX_FILE_NAME_LENGTH,
            // and it matches GENERATED_FILE_NAME because UUID text uses only hex digits and
            // hyphens.
            String fileName = "failed-" + UUID.randomUUID().toString() + ".mail";
            try {
                return createForWrite(emailDirectory, fileName);
            } catch (FileAlreadyExistsException alreadyExists) {
                // A UUID collision is unlikely; try again with another name.
            }
        }
        throw new IOException("Unable to allocate a retained failed-email file.");
    }

    /** Atomically creates an exact opaque file reference, rejecting any collision or symbolic-link substitution. */
    static CreatedFile createForWrite(File emailDirectory, String fileName) throws IOException {
        // Legacy numeric names can be read and deleted but are refused here, so new files always
        // use the generated form.
        if (!isGeneratedFileName(fileName)) {
            throw invalidReference();
        }
        File output = resolve(emailDirectory, fileName);
        // CREATE_NEW checks and creates in one step. Any existing entry at this name, including a
        // symbolic link, raises FileAlreadyExistsException, which the generating overload turns
        // into a retry.
        OutputStream stream = Files.newOutputStream(
                output.toPath(),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS);
        return new CreatedFile(output, new BufferedOutputStream(stream));
    }

    /** Opens stored failed-email bytes beneath the default application-home directory. */
    public static InputStream open(String fileName) throws IOException {
        return open(defaultEmailDirectory(), fileName);
    }

    static InputStream open(File emailDirectory, String fileName) throws IOException {
        // The regular-file check rejects links, directories and special files, and the open also
        // passes NOFOLLOW_LINKS.
        Path message = requireRegularFile(resolve(emailDirectory, fileName)).toPath();
        return Files.newInputStream(message, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
    }

    /** Reads a retained failed-email file's exact byte count without following a symbolic link. */
    public static long size(String fileName) throws IOException {
        return size(defaultEmailDirectory(), fileName);
    }

    static long size(File emailDirectory, String fileName) throws IOException {
        // Attributes of the entry itself are read, so a symbolic link reports as a link and is
        // rejected below.
        Path message = resolve(emailDirectory, fileName).toPath();
        BasicFileAttributes attributes = Files.readAttributes(message, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            // Do not disclose whether an invalid reference exists as a directory or special file.
            throw unavailableContent();
        }
        return attributes.size();
    }

    /**
     * Removes an exact regular retained file from the default application-home directory without following a link.
     *
     * @return {@code true} when a regular file was removed; {@code false} when no file exists.
     */
    public static boolean delete(String fileName) throws IOException {
        return delete(defaultEmailDirectory(), fileName);
    }

    static boolean delete(File emailDirectory, String fileName) throws IOException {
        File message = resolve(emailDirectory, fileName);
        Path path = message.toPath();
        // Checked without following links, so a dangling link counts as present. It is then
        // rejected by requireRegularFile rather than reported as absent.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        requireRegularFile(message);
        // Returns false if the file vanished after the checks above.
        return Files.deleteIfExists(path);
    }

    /** Validates a retained reference without requiring that its content is currently present. */
    static void validateStoredName(String fileName) throws IOException {
        // Runs the full name, path and link checks against the default directory and throws the
        // same invalid-reference error on failure.
        resolve(defaultEmailDirectory(), fileName);
    }

    /**
     * Resolves a stored name to a file directly beneath the email directory, rejecting absolute paths, traversal and
     * symbolic links.
     */
    static File resolve(File emailDirectory, String fileName) throws IOException {
        if (emailDirectory == null || !isStoredFileName(fileName)) {
            throw invalidReference();
        }

        String normalizedName = fileName.replace('\\', '/');
        // Absolute forms are rejected on every host: platform-absolute paths, UNC-style "//", and
        // drive forms such as "C:\x.mail", which normalizes to "C:/x.mail".
        if (new File(fileName).isAbsolute()
                || normalizedName.startsWith("//")
                || (normalizedName.length() >= 3
                && Character.isLetter(normalizedName.charAt(0))
                && normalizedName.charAt(1) == ':'
                && normalizedName.charAt(2) == '/')) {
            throw invalidReference();
        }

        // Lexical check: after normalizing, the candidate's parent must be exactly the root. The
        // name is therefore a direct child, never the root itself or a nested entry.
        File lexicalRoot = emailDirectory.getAbsoluteFile();
        File lexicalCandidate = new File(lexicalRoot, fileName).getAbsoluteFile();
        Path rootPath = lexicalRoot.toPath().normalize();
        Path candidatePath = lexicalCandidate.toPath().normalize();
        if (!rootPath.equals(candidatePath.getParent())) {
            throw invalidReference();
        }

        // Both sides are canonical, so an email directory reached through a link is still
        // accepted, but the final entry itself must not be a symbolic link. The canonical path is
        // returned, so callers act on the resolved location.
        File canonicalRoot = emailDirectory.getCanonicalFile();
        File canonicalCandidate = lexicalCandidate.getCanonicalFile();
        if (!canonicalRoot.equals(canonicalCandidate.getParentFile())
                || Files.isSymbolicLink(lexicalCandidate.toPath())) {
            throw invalidReference();
        }
        return canonicalCandidate;
    }

    /** Returns whether a name is an exact canonical name generated by Surveyor. */
    static boolean isGeneratedFileName(String fileName) {
        // Null yields false, and the length limit is applied before the pattern.
        return fileName != null
                && fileName.length() <= MAX_FILE_NAME_LENGTH
                && GENERATED_FILE_NAME.matcher(fileName).matches();
    }

    /** Returns whether a name is generated by Surveyor or has the legacy numeric form. */
    static boolean isStoredFileName(String fileName) {
        return isGeneratedFileName(fileName)
                || (fileName != null
                && fileName.length() <= MAX_FILE_NAME_LENGTH
                && LEGACY_FILE_NAME.matcher(fileName).matches());
    }

    /**
     * Holds the created file together with its buffered stream. The receiver must close it to
     * flush and release the stream; closing never removes the file.
     */
    static final class CreatedFile implements Closeable {
        private final File file;
        private final OutputStream output;

        private CreatedFile(File file, OutputStream output) {
            this.file = file;
            this.output = output;
        }

        File getFile() {
            return file;
        }

        OutputStream getOutputStream() {
            return output;
        }

        @Override
        public void close() throws IOException {
            // Closing the buffered stream flushes pending bytes before the file stream closes.
            output.close();
        }
    }

    /** Confirms that an existing internal reference is an ordinary file rather than a symbolic link or special file. */
    private static File requireRegularFile(File message) throws IOException {
        Path path = message.toPath();
        // Missing entries, links, directories and special files all fail this test and get the
        // same error.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw unavailableContent();
        }
        return message;
    }

    private static File defaultEmailDirectory() {
        return new File(App.getAppHome(), "emails");
    }

    /** Uses one non-distinguishing message to avoid revealing filesystem details or retained content. */
    private static IOException invalidReference() {
        return new IOException("Invalid retained failed-email file reference.");
    }

    /** Presents missing, directory, and special files identically. */
    private static IOException unavailableContent() {
        return new IOException("Retained failed-email content is unavailable.");
    }
}
