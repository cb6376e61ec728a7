/*
 * Holds a tree of SurveyorLibrary nodes that XStream reads from and writes to one XML file, and
 * compiles script nodes into Groovy classes. Every change follows the same path: the published
 * tree is copied, the change is applied to the copy, and the copy is written to a temporary file,
 * read back to check it and renamed over the old file after a backup of the previous contents is
 * made. Only then is the new state copied into the existing published nodes, so callers that hold
 * rootLibrary or its nodes see the change in place. Synchronized methods guard the shared XStream
 * instance and the tree, while the compiled-class cache has its own lock on the map and is cleared
 * after each saved change.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.functions.impl.ScriptingFunctionInterface;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.COWArrayListConverter;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.XStreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Contains the libraries and a method for saving the libraries back to the file.
 */
public class LibrariesFile {
    private final static Logger logger = Logger.getLogger(LibrariesFile.class);

    /**
     * Shared by the static compileCode, so it cannot depend on instance state.
     */
    private static final String MUST_IMPLEMENT_INTERFACE = "The provided script must implement the interface " + ScriptingFunctionInterface.class.getSimpleName();

    /**
     * Configured once in initXstream. Every read, save, import and export in this class goes
     * through it, so changing its aliases or permissions changes the on-disk and export format
     * together.
     */
    private final XStream xstream;
    /**
     * Already absolute. The temporary, backup and new files are all created in its parent
     * directory.
     */
    private final File libraryFile;
    /** The (top-level) library.  It always references the same library instance; saved changes are copied into
     * that instance in place.
     */
    private volatile SurveyorLibrary rootLibrary;
    /**
     * Maps a node's path to its compiled class. Because the key is the path, a node whose code
     * changes under the same path keeps its old class until removeScriptClass runs or a mutation
     * clears the map. Access synchronizes on the map itself rather than on this object.
     */
    private Map<String, Class<? extends ScriptingFunctionInterface>> scriptClasses;
    /**
     * One loader is shared by every compilation here, with this class's loader as its parent.
     */
    private GroovyClassLoader loader;

    public LibrariesFile(File libraryFile) throws IOException {
        this(libraryFile, new XStream());
    }

    /**
     * initXstream must run before the file is read or written, because the permissions and aliases
     * it sets decide how the XML is parsed. NOFOLLOW_LINKS makes a dangling symbolic link count as
     * existing, so it goes to readLibrariesFile, which rejects it, instead of being overwritten. A
     * missing file gets a new root named "libraries" that is saved at once.
     */
    LibrariesFile(File libraryFile, XStream xstream) throws IOException {
        this.libraryFile = libraryFile.getAbsoluteFile();
        loader = buildClassLoader(getClass().getClassLoader());
        this.xstream = xstream;
        scriptClasses = new HashMap<>();
        initXstream();
        final Path libraryPath = this.libraryFile.toPath();
        if (!Files.exists(libraryPath, LinkOption.NOFOLLOW_LINKS)) {
            rootLibrary = new SurveyorLibrary("libraries");
            saveNewFile(rootLibrary);
        } else {
            rootLibrary = readLibrariesFile(this.libraryFile);
        }
    }

    private SurveyorLibrary readLibrariesFile(final File file) throws IOException {
        // Passes true so that load errors for the main file mention a recovery backup if a
        // readable one exists.
        return readLibrariesFile(file, true);
    }

    /**
     * Checks run in order: symbolic link, regular file, size, parse, root type. The flag is false
     * for backup and temporary files, so their error messages do not go looking for a backup of
     * their own.
     */
    private SurveyorLibrary readLibrariesFile(final File file, final boolean advertiseBackup) throws IOException {
        final File absoluteFile = file.getAbsoluteFile();
        final Path path = absoluteFile.toPath();
        if (Files.isSymbolicLink(path)) {
            // -1 marks an unknown size; invalidLibrariesFile prints it as "size unavailable".
            throw invalidLibrariesFile(absoluteFile, -1L, "is a symbolic link, which is not supported", null, advertiseBackup);
        }
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw invalidLibrariesFile(absoluteFile, -1L, "is not a regular file", null, advertiseBackup);
        }
        final long size;
        try {
            size = Files.size(path);
        } catch (IOException e) {
            throw new IOException("Unable to read libraries file '" + absoluteFile.getPath() + "' (size unavailable).", e);
        }
        // An empty file, such as one from a truncated write, is reported as empty rather than as
        // an XStream parse failure.
        if (size == 0L) {
            throw invalidLibrariesFile(absoluteFile, size, "is empty", null, advertiseBackup);
        }
        final Object libraries;
        try (FileInputStream input = new FileInputStream(absoluteFile)) {
            // An IOException from the stream becomes a plain read error without the backup hint.
            // Any RuntimeException from XStream, including a type refused by the permissions, is
            // reported as an invalid or corrupt file.
            libraries = xstream.fromXML(input);
        } catch (IOException e) {
            throw new IOException("Unable to read libraries file '" + absoluteFile.getPath()
                + "' (size " + size + " bytes).", e);
        } catch (RuntimeException e) {
            throw invalidLibrariesFile(absoluteFile, size,
                "is invalid or corrupt", e, advertiseBackup);
        }
        // Also rejects a document whose root deserializes to null or to any type other than
        // SurveyorLibrary.
        if (!(libraries instanceof SurveyorLibrary)) {
            throw invalidLibrariesFile(absoluteFile, size,
                "does not contain a Surveyor library tree", null, advertiseBackup);
        }
        return (SurveyorLibrary) libraries;
    }

    /**
     * For example, size 0 and reason "is empty" give "Unable to load libraries file '<path>': file
     * is empty (size 0 bytes)." The backup sentence is added only when advertiseBackup is true and
     * the backup itself parses.
     */
    private IOException invalidLibrariesFile(final File file, final long size, final String reason,
            final Throwable cause, final boolean advertiseBackup) {
        String message = "Unable to load libraries file '" + file.getAbsolutePath()
            + "': file " + reason + " (" + (size < 0L ? "size unavailable" : "size " + size + " bytes") + ").";
        final File backupFile = advertiseBackup ? getValidBackupFile(file) : null;
        if (backupFile != null) {
            message += " A recovery backup exists at '" + backupFile.getAbsolutePath() + "'.";
        }
        message += " Restore a known-good libraries.xml before restarting Data Analytics.";
        return cause == null ? new IOException(message) : new IOException(message, cause);
    }

    private File getBackupFile(final File file) {
        // The backup sits beside the file with ".backup" appended, e.g. libraries.xml becomes
        // libraries.xml.backup.
        return new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".backup");
    }

    /**
     * Returns the backup only if it is a regular, non-link file that fully loads as a library
     * tree. Otherwise it returns null, logging a warning when parsing fails, so error messages
     * never point at an unusable backup.
     */
    private File getValidBackupFile(final File file) {
        final File backupFile = getBackupFile(file);
        final Path backupPath = backupFile.toPath();
        if (!Files.isRegularFile(backupPath, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(backupPath)) {
            return null;
        }
        try {
            readLibrariesFile(backupFile, false);
            return backupFile;
        } catch (IOException e) {
            logger.warn("Ignoring invalid libraries recovery backup '" + backupFile + "'.", e);
            return null;
        }
    }

    private void initXstream() {
        // Allows null, primitives, String and any type under the com.sl.surveyor and java.util
        // packages. A file naming any other type fails in fromXML and surfaces as an invalid-file
        // error.
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {String.class});
        xstream.allowTypesByWildcard(new String[] {"com.sl.surveyor.**", "java.util.**"});

        xstream.registerConverter(new COWArrayListConverter(xstream.getMapper()));
        // name and description become XML attributes, and TreeNode children are written inline
        // without a wrapper element.
        XStreamUtils.useAttributesFor(xstream, TreeNode.class, "name", "description");
        xstream.addImplicitCollection(TreeNode.class, "children");

        // SurveyorLibrary gets its own inline-children mapping and attribute list, on top of those
        // declared for TreeNode.
        xstream.addImplicitCollection(SurveyorLibrary.class, "children");
        XStreamUtils.useAttributesFor(xstream, SurveyorLibrary.class, "author", "company", "createdDate", "modifiedBy",
                        "modifiedDate", "type", "version");

        // Root and child elements are named "library". The listed fields get aliased element names
        // through XStreamUtils.
        xstream.alias("library", SurveyorLibrary.class);
        XStreamUtils.aliasFieldsCamelCaseToHyphenated(xstream, SurveyorLibrary.class, "createdDate", "detailDescription",
                                            "modifiedBy", "modifiedDate");
    }

    /**
     * Always the same instance for the life of this object, because mutations copy their results
     * into it rather than replacing it.
     */
    public SurveyorLibrary getLibraries() {
        return rootLibrary;
    }

    /**
     * You just need to pass the zipped bytes, like it downloads when manually doing libraries export from the
     * web client.
     * If you try to load anything else besides files that came from {@link #makeExportStream(Collection)} then it may blow up. 
     * @param zippedBytes - the bytes that came from {@link #makeExportStream(Collection)}
     * @return A library tree.  If the collection passed into {@link #makeExportStream(Collection)} was full children of the root node, then this library tree
     * will look exactly the same, only it is not the same instance (i.e., it is copy) of the libraries.  Do not modify it!
     * @throws Exception when the zip does not contain libraries.xml
     */
    public synchronized SurveyorLibrary getRootLibraryFromZippedBytes(final byte[] zippedBytes) throws Exception {
        // Synchronized because it uses the shared XStream instance. The entry name must be exactly
        // "libraries.xml", as written by makeExportStream.
        final Map<String, byte[]> zip = FileUtils.unzipToMap(zippedBytes);
        final byte[] libraryFile = zip.get("libraries.xml");
        if (libraryFile == null) {
            throw new Exception("Could not find libraries.xml");
        }
        // Unlike readLibrariesFile, this path does no size or root-type check: an XStream failure
        // propagates as a runtime exception, and a non-library root gives a ClassCastException.
        return (SurveyorLibrary) xstream.fromXML(new ByteArrayInputStream(libraryFile));
    }

    /**
     * @param reader a StringReader that points to a parseable libraries file.
     * @return a library tree.
     * Do not modify this library
     */
    public synchronized SurveyorLibrary getRootLibraryFromStringReader(final StringReader reader) {
        // Uses the same shared XStream configuration and cast as the zipped path, with no further
        // validation.
        return (SurveyorLibrary) xstream.fromXML(reader);
    }


    /**
     * Creates a zipped export stream containing libraries.xml and version.properties.
     * @param libraries - the ones to be exported
     */
    public synchronized InputStream makeExportStream(Collection<SurveyorLibrary> libraries) throws IOException {
        // The whole archive is built in memory. The XML is encoded as UTF-8 under the same entry
        // name that getRootLibraryFromZippedBytes looks up.
        final String libraryString = makeExportString(libraries);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final ZipOutputStream zipOut = new ZipOutputStream(bout);

        FileUtils.addZipEntry(zipOut, "libraries.xml", libraryString.getBytes("UTF-8"));
        FileUtils.addZipEntry(zipOut, "version.properties", CurrentVersion.getVersioning());
        // Closing finishes the zip structure; the bytes are taken only after this, so the returned
        // stream holds a complete archive.
        zipOut.close();
        return new ByteArrayInputStream(bout.toByteArray());
    }

    public synchronized int mergeAndSave(final SurveyorLibrary importTree, final boolean overwrite)
            throws IOException {
        if (importTree == null) {
            throw new IllegalArgumentException("An imported library tree is required.");
        }
        // Counts leaves of the import tree that are absent from the published tree, or all leaves
        // when overwrite is set. It is worked out before the merge runs. For example, 3 imported
        // leaves with 1 already present give 2 without overwrite and 3 with it.
        int count = 0;
        for (final SurveyorLibrary library : importTree.getAllNodes()) {
            if (library.isLeaf() && (rootLibrary.getByPath(library.getPath()) == null || overwrite)) {
                ++count;
            }
        }
        // The merge runs on the candidate copy, so if mergeInTree or the save throws, the
        // published tree and the file are left as they were and no count is returned.
        this.<Void>mutateAndSave(new LibraryMutation<Void>() {
            @Override
            public Void apply(final SurveyorLibrary candidate) {
                candidate.mergeInTree(importTree, overwrite);
                return null;
            }
        });
        return count;
    }

    public synchronized SurveyorLibrary updateAndSave(final String path,
            final SurveyorLibrary state) throws IOException {
        // Rejected before any copy is made, so bad arguments never cause disk work.
        if (path == null || state == null) {
            throw new IllegalArgumentException("A library path and replacement state are required.");
        }
        return this.<SurveyorLibrary>mutateAndSave(new LibraryMutation<SurveyorLibrary>() {
            @Override
            public SurveyorLibrary apply(final SurveyorLibrary candidate) {
                // The path is resolved in the candidate copy. If it no longer exists, the
                // IllegalStateException aborts before anything is written. mutateAndSave returns
                // the published node that matches current, not the candidate.
                final SurveyorLibrary current = candidate.getByPath(path);
                if (current == null) {
                    throw new IllegalStateException("The library entry changed while its editor was open: " + path);
                }
                current.updateState(state);
                return current;
            }
        });
    }

    public synchronized SurveyorLibrary addAndSave(final String parentPath,
            final SurveyorLibrary child) throws IOException {
        if (child == null) {
            throw new IllegalArgumentException("A library entry is required.");
        }
        // stagedChild is taken from the argument before the mutation, and a further copy(true) of
        // it is added to the candidate.
        final SurveyorLibrary stagedChild = child.copy(true);
        return this.<SurveyorLibrary>mutateAndSave(new LibraryMutation<SurveyorLibrary>() {
            @Override
            public SurveyorLibrary apply(final SurveyorLibrary candidate) {
                final SurveyorLibrary parent = candidate.getByPath(parentPath);
                if (parent == null) {
                    throw new IllegalStateException("The selected library folder changed.");
                }
                // This node has no entry in publishedByCandidate, so publishCandidate adopts this
                // very instance into the published tree, and mutateAndSave returns it unchanged.
                final SurveyorLibrary candidateChild = stagedChild.copy(true);
                parent.add(candidateChild);
                return candidateChild;
            }
        });
    }

    public synchronized SurveyorLibrary removeAndSave(final String path) throws IOException {
        return this.<SurveyorLibrary>mutateAndSave(new LibraryMutation<SurveyorLibrary>() {
            @Override
            public SurveyorLibrary apply(final SurveyorLibrary candidate) {
                final SurveyorLibrary current = candidate.getByPath(path);
                // The root cannot be removed because it has no parent to remove it from. After
                // publishing, the returned published node is no longer in its old parent's child
                // list.
                if (current == null || current.isRoot()) {
                    throw new IllegalStateException("The selected library entry changed.");
                }
                current.getParent().remove(current);
                return current;
            }
        });
    }

    public synchronized SurveyorLibrary moveAndSave(final String path,
            final String destinationPath) throws IOException {
        return this.<SurveyorLibrary>mutateAndSave(new LibraryMutation<SurveyorLibrary>() {
            @Override
            public SurveyorLibrary apply(final SurveyorLibrary candidate) {
                // Both paths are resolved against the same candidate tree before the move. The
                // moved node keeps its mapping to its published original, so publishCandidate
                // reattaches that same published instance under the destination.
                final SurveyorLibrary current = candidate.getByPath(path);
                final SurveyorLibrary destination = candidate.getByPath(destinationPath);
                if (current == null || destination == null) {
                    throw new IllegalStateException("The selected library entry or destination changed.");
                }
                current.moveTo(destination);
                return current;
            }
        });
    }

    /**
     * apply receives a private copy of the whole tree. Throwing a runtime exception from it aborts
     * the save and leaves the published tree untouched.
     */
    private interface LibraryMutation<T> {
        T apply(SurveyorLibrary candidate);
    }

    /**
     * The order matters. The change is applied to a copy, saved, and only published once the save
     * has succeeded, so memory never shows a state the file does not hold. The script cache is
     * then cleared because paths or code may have changed. A SurveyorLibrary result is swapped for
     * its published counterpart when one exists.
     */
    private synchronized <T> T mutateAndSave(final LibraryMutation<T> mutation) throws IOException {
        if (mutation == null) {
            throw new IllegalArgumentException("A library mutation is required.");
        }
        // Keyed by reference, so two nodes that compare equal still map to their own originals.
        final Map<SurveyorLibrary, SurveyorLibrary> publishedByCandidate =
            new IdentityHashMap<SurveyorLibrary, SurveyorLibrary>();
        final SurveyorLibrary candidate = copyForMutation(rootLibrary, publishedByCandidate);
        final T candidateResult = mutation.apply(candidate);
        saveToDisk(candidate);
        publishCandidate(rootLibrary, candidate, publishedByCandidate);
        synchronized (scriptClasses) {
            scriptClasses.clear();
        }
        if (candidateResult instanceof SurveyorLibrary) {
            final SurveyorLibrary publishedResult = publishedByCandidate.get(candidateResult);
            if (publishedResult != null) {
                return (T) publishedResult;
            }
        }
        return candidateResult;
    }

    /**
     * Recursively copies the tree, depth-first, recording each candidate-to-original pair.
     * copy(false) copies the node alone; its children are then replaced with recursively made
     * copies. Recursion depth equals tree depth.
     */
    private SurveyorLibrary copyForMutation(final SurveyorLibrary published,
            final Map<SurveyorLibrary, SurveyorLibrary> publishedByCandidate) {
        final SurveyorLibrary candidate = published.copy(false);
        publishedByCandidate.put(candidate, published);
        final List<SurveyorLibrary> candidateChildren = new ArrayList<SurveyorLibrary>(published.size());
        for (final SurveyorLibrary child : published) {
            candidateChildren.add(copyForMutation(child, publishedByCandidate));
        }
        candidate.replacePersistedChildren(candidateChildren);
        return candidate;
    }

    /**
     * Copies each candidate's persisted state into its published original and rebuilds the
     * published child list in candidate order. Published children missing from the candidate are
     * dropped; unmapped candidates are adopted as they are. For example, published [A, B] with
     * candidate [A', C] becomes [A, C], with A updated from A'.
     */
    private void publishCandidate(final SurveyorLibrary published,
            final SurveyorLibrary candidate,
            final Map<SurveyorLibrary, SurveyorLibrary> publishedByCandidate) {
        published.copyPersistedState(candidate);
        final List<SurveyorLibrary> publishedChildren = new ArrayList<SurveyorLibrary>(candidate.size());
        for (final SurveyorLibrary candidateChild : candidate) {
            SurveyorLibrary publishedChild = publishedByCandidate.get(candidateChild);
            if (publishedChild == null) {
                publishedChild = candidateChild;
            } else {
                publishCandidate(publishedChild, candidateChild, publishedByCandidate);
            }
            publishedChildren.add(publishedChild);
        }
        published.replacePersistedChildren(publishedChildren);
    }

    /**
     * Rewrites the current published tree through the same checked, backed-up replacement that
     * mutations use.
     */
    public synchronized void saveToDisk() throws IOException {
        saveToDisk(rootLibrary);
    }

    private void saveToDisk(final SurveyorLibrary librariesToSave) throws IOException {
        final File absoluteLibraryFile = libraryFile.getAbsoluteFile();
        final File parentFile = absoluteLibraryFile.getParentFile();
        // The parent directory must exist, because the temporary file is created there; keeping it
        // on the same filesystem is what lets the rename be atomic.
        if (parentFile == null || !parentFile.isDirectory()) {
            throw new IOException("Unable to save libraries file '" + absoluteLibraryFile.getPath()
                + "': parent directory is unavailable.");
        }
        validateReplaceableFile(absoluteLibraryFile, "libraries file");
        // If the file has gone since validation, it is created fresh with no backup and no
        // metadata copy.
        if (!Files.exists(absoluteLibraryFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            saveNewFile(librariesToSave);
            return;
        }
        final Path temporaryFile = Files.createTempFile(parentFile.toPath(),
            absoluteLibraryFile.getName() + ".", ".tmp");
        boolean moved = false;
        try {
            // Ownership and permissions are copied onto the empty temporary file first, so an
            // owner or group mismatch fails before any content is written.
            copyFileMetadata(absoluteLibraryFile.toPath(), temporaryFile);
            try (FileOutputStream output = new FileOutputStream(temporaryFile.toFile());
                    Writer writer = new OutputStreamWriter(output, "UTF-8")) {
                // The declaration states UTF-8 to match the writer's encoding.
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                xstream.toXML(librariesToSave, writer);
                writer.flush();
                // Flushing the writer and then syncing the descriptor puts the bytes on the device
                // before the file can be renamed into place.
                output.getFD().sync();
            }
            // The temporary file must parse back into a library tree, or the save stops here.
            readLibrariesFile(temporaryFile.toFile(), false);
            // The current file must also still load. If it does not, an IOException is thrown, and
            // neither the backup nor the file is replaced.
            readLibrariesFile(absoluteLibraryFile);
            // The backup is made before the rename, so it holds the contents that were on disk
            // before this save.
            publishBackup(absoluteLibraryFile, getBackupFile(absoluteLibraryFile));
            moveAtomically(temporaryFile, absoluteLibraryFile.toPath(), "libraries file");
            moved = true;
            // Makes the rename durable. A failure here is only logged, because the file has
            // already been replaced.
            syncDirectory(parentFile.toPath());
            logger.debug("Libraries file saved.");
        } finally {
            // On any failure the temporary file is removed. A failed delete is only logged, so the
            // original exception still propagates.
            if (!moved) {
                try {
                    Files.deleteIfExists(temporaryFile);
                } catch (IOException e) {
                    logger.warn("Unable to delete temporary libraries file '" + temporaryFile + "'.", e);
                }
            }
        }
    }

    /**
     * Same write, sync and verify sequence as saveToDisk, but with no metadata copy and no backup,
     * since there is no previous file.
     */
    private void saveNewFile(final SurveyorLibrary librariesToSave) throws IOException {
        final File absoluteLibraryFile = libraryFile.getAbsoluteFile();
        final File parentFile = absoluteLibraryFile.getParentFile();
        if (parentFile == null || !parentFile.isDirectory()) {
            throw new IOException("Unable to save libraries file '" + absoluteLibraryFile.getPath()
                + "': parent directory is unavailable.");
        }
        final Path temporaryFile = Files.createTempFile(parentFile.toPath(),
            absoluteLibraryFile.getName() + ".", ".tmp");
        boolean moved = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryFile.toFile());
                    Writer writer = new OutputStreamWriter(output, "UTF-8")) {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                xstream.toXML(librariesToSave, writer);
                writer.flush();
                output.getFD().sync();
            }
            readLibrariesFile(temporaryFile.toFile(), false);
            try {
                // Only ATOMIC_MOVE is requested, without REPLACE_EXISTING.
                // FileAlreadyExistsException, where the platform raises it, is reported as a
                // concurrent creation.
                Files.move(temporaryFile, absoluteLibraryFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                throw new IOException("Unable to atomically create libraries file '"
                    + absoluteLibraryFile.getAbsolutePath() + "'.", e);
            } catch (FileAlreadyExistsException e) {
                throw new IOException("Libraries file '" + absoluteLibraryFile.getAbsolutePath()
                    + "' was created concurrently; it was left unchanged.", e);
            }
            moved = true;
            syncDirectory(parentFile.toPath());
        } finally {
            if (!moved) {
                try {
                    Files.deleteIfExists(temporaryFile);
                } catch (IOException e) {
                    logger.warn("Unable to delete temporary libraries file '" + temporaryFile + "'.", e);
                }
            }
        }
    }

    /**
     * Copies the current file byte for byte into a temporary file beside the backup. It keeps the
     * source's metadata, syncs, checks that the copy parses, and then atomically replaces the
     * backup. A symbolic-link or non-regular backup path is refused first.
     */
    private void publishBackup(final File sourceFile, final File backupFile) throws IOException {
        validateReplaceableFile(backupFile, "libraries backup");
        final Path temporaryBackup = Files.createTempFile(backupFile.getParentFile().toPath(),
            backupFile.getName() + ".", ".tmp");
        boolean moved = false;
        try {
            copyFileMetadata(sourceFile.toPath(), temporaryBackup);
            try (FileInputStream input = new FileInputStream(sourceFile);
                    FileOutputStream output = new FileOutputStream(temporaryBackup.toFile())) {
                // The 8192-byte buffer is only the copy chunk size and has no effect on the
                // result.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                output.getFD().sync();
            }
            readLibrariesFile(temporaryBackup.toFile(), false);
            moveAtomically(temporaryBackup, backupFile.toPath(), "libraries backup");
            moved = true;
            syncDirectory(backupFile.getParentFile().toPath());
        } finally {
            if (!moved) {
                try {
                    Files.deleteIfExists(temporaryBackup);
                } catch (IOException e) {
                    logger.warn("Unable to delete temporary libraries backup '" + temporaryBackup + "'.", e);
                }
            }
        }
    }

    /**
     * No non-atomic fallback is tried. If the filesystem cannot rename atomically, the wrapped
     * IOException leaves the destination as it was.
     */
    private void moveAtomically(final Path source, final Path destination,
            final String description) throws IOException {
        try {
            Files.move(source, destination,
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            throw new IOException("Unable to atomically replace " + description + " '"
                + destination.toAbsolutePath() + "'; the existing file was left unchanged.", e);
        }
    }

    private void validateReplaceableFile(final File file, final String description) throws IOException {
        final Path path = file.toPath();
        // A missing path is acceptable, since there is nothing to replace.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Unable to replace " + description + " '"
                + file.getAbsolutePath()
                + "': symbolic links are not supported; the existing target was left unchanged.");
        }
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Unable to replace " + description + " '"
                + file.getAbsolutePath()
                + "': the path is not a regular file; the existing target was left unchanged.");
        }
    }

    /**
     * Ownership is never changed, only compared. The temporary file belongs to the running
     * process, so an existing file owned by another user or POSIX group blocks every save. POSIX
     * permissions and ACLs are copied where the filesystem supports them. Each check is skipped
     * when either file lacks that attribute view.
     */
    private void copyFileMetadata(final Path source, final Path destination) throws IOException {
        final FileOwnerAttributeView sourceOwner = Files.getFileAttributeView(
            source, FileOwnerAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        final FileOwnerAttributeView destinationOwner = Files.getFileAttributeView(
            destination, FileOwnerAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (sourceOwner != null && destinationOwner != null) {
            final UserPrincipal expectedOwner = sourceOwner.getOwner();
            final UserPrincipal actualOwner = destinationOwner.getOwner();
            if (!expectedOwner.equals(actualOwner)) {
                throw new IOException("Unable to preserve libraries file ownership: existing file owner '"
                    + expectedOwner + "' differs from the service-created temporary file owner '"
                    + actualOwner + "'. Ensure libraries.xml is owned by the Data Analytics service account.");
            }
        }
        final PosixFileAttributeView sourceView = Files.getFileAttributeView(
            source, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        final PosixFileAttributeView destinationView = Files.getFileAttributeView(
            destination, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (sourceView != null && destinationView != null) {
            if (!sourceView.readAttributes().group().equals(destinationView.readAttributes().group())) {
                throw new IOException("Unable to preserve libraries file group ownership. Ensure libraries.xml "
                    + "is owned by the Data Analytics service account and group.");
            }
            // The source was already checked not to be a symbolic link, so reading through it
            // reads the file itself.
            final Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(source);
            Files.setPosixFilePermissions(destination, permissions);
        }

        final AclFileAttributeView sourceAcl = Files.getFileAttributeView(
            source, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        final AclFileAttributeView destinationAcl = Files.getFileAttributeView(
            destination, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (sourceAcl != null && destinationAcl != null) {
            destinationAcl.setAcl(sourceAcl.getAcl());
        }
    }

    private void syncDirectory(final Path directory) {
        // Runs only where a POSIX view exists, since opening and forcing a directory is not
        // expected to work elsewhere. Errors are only logged because the rename has already taken
        // effect.
        if (Files.getFileAttributeView(directory, PosixFileAttributeView.class) == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException e) {
            logger.warn("Unable to synchronize libraries directory metadata for '"
                + directory + "' after an atomic rename.", e);
        }
    }

    /**
     * Creates an exportstring that when written out looks exactly like one you'd get from the web client.  You could
     * then plop it into a libraries.xml file and be happy
     * @param libraries - the ones to be exported
     */
    public synchronized String makeExportString(Collection<SurveyorLibrary> libraries) {
        // Builds a fresh tree from the published root and the chosen libraries. Unlike a saved
        // file, the string has no XML declaration.
        return xstream.toXML(rootLibrary.buildNewTree(libraries));
    }

    public Class<? extends ScriptingFunctionInterface> getScriptClass(SurveyorLibrary script) {
        // Compiling under the map's lock means concurrent lookups of the same missing path compile
        // it only once.
        synchronized (scriptClasses) {
            Class<? extends ScriptingFunctionInterface> scriptClass = scriptClasses.get(script.getPath());
            if (scriptClass == null) {
                scriptClass = putScriptClass(script);
            }
            return scriptClass;
        }
    }

    /**
     * Compiles the code in the library into a class file and adds it to the scriptClasses map so {@link #getScriptClass(SurveyorLibrary)}
     * will reference it.
     * @param script - the script library (node) from which to compile the classes
     * @return the class
     * @throws IllegalArgumentException when the library type is not appropriate,
     * or when the code can't be parsed.
     */
    private  Class<? extends ScriptingFunctionInterface> putScriptClass(SurveyorLibrary script) {
        // The caller must hold the scriptClasses lock. A node that is not of script type is
        // rejected before compiling.
        if (script.getType() != SurveyorLibrary.LibraryType.script) {
            throw new IllegalArgumentException("Scripts must be of type " + SurveyorLibrary.LibraryType.script);
        }
        List<EventMessage> messages = new ArrayList<>(4);
        // On failure, the collected messages become the IllegalArgumentException text, and nothing
        // is cached.
        Class<? extends ScriptingFunctionInterface> clazz = compileCode(script.getCode(), loader, messages);
        if (clazz == null) {
            throw new IllegalArgumentException(EventMessage.toString(messages));
        }
        scriptClasses.put(script.getPath(), clazz);
        return clazz;
    }

    /**
     * The next getScriptClass for this path will recompile from the node's current code.
     */
    public void removeScriptClass(SurveyorLibrary script) {
        synchronized (scriptClasses) {
            scriptClasses.remove(script.getPath());
        }
    }

    /**
     * Scripts compiled with this loader can use the classes of com.sl.surveyor.data and the listed
     * types without import statements. The parent loader gives them access to application classes.
     */
    public static GroovyClassLoader buildClassLoader(ClassLoader parent) {
        final CompilerConfiguration compConfig = new CompilerConfiguration();
        final ImportCustomizer imports = new ImportCustomizer();
        imports.addStarImports(new String[] {"com.sl.surveyor.data"});
        imports.addImports(new String[] {"com.sl.surveyor.functions.EvaluationException",
                                            "com.sl.surveyor.functions.Function",
                                            "com.sl.surveyor.functions.PropertyDef",
                                            "com.sl.surveyor.functions.impl.ScriptingFunctionAdapter",
                                            "com.sl.surveyor.functions.PropertyUtils",
                                            "com.sl.surveyor.log.EventMessage",
                                                    "com.sl.surveyor.log.ValidationMessage"});
        compConfig.addCompilationCustomizers(new CompilationCustomizer[] {imports});
        final GroovyClassLoader loader = new GroovyClassLoader(parent, compConfig);
        return loader;
    }

    /**
     * Compiles the code into a class.
     * @param code
     * @param loader
     * @param messages - if it fails, messages will contain the reasons
     * @return the class that can be instantiated, or null if it can't be
     */
    public static Class<? extends ScriptingFunctionInterface>  compileCode(String code, GroovyClassLoader loader, Collection<EventMessage> messages) {
        Class<?> scriptClass = null;
            try {
                // A class is accepted only if it parses, implements ScriptingFunctionInterface and
                // can be instantiated with no arguments. Each rejection adds an ERROR message and
                // returns null.
                scriptClass = loader.parseClass(code);
                if (scriptClass == null || !ScriptingFunctionInterface.class.isAssignableFrom(scriptClass)) {
                    messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), MUST_IMPLEMENT_INTERFACE));
                    return null;
                }
                if (!hasNoArgConstructor(scriptClass, messages)) {
                    return null;
                }
                return (Class<? extends ScriptingFunctionInterface>) scriptClass;
            } catch (MultipleCompilationErrorsException e) {
                // Non-syntax compilation errors only reach the debug log, so messages can be empty
                // even when null is returned.
                for (Object item : e.getErrorCollector().getErrors()) {
                    // only syntax errors are reported as messages
                    if (item instanceof SyntaxErrorMessage) {
                        SyntaxException cause = ((SyntaxErrorMessage)item).getCause();
                        messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), cause.getMessage(), cause));
                    }
                }
                logger.debug("Compilation Errors", e);
                return null;
            }
    }

    /**
     * The test creates and discards one instance, so the script's constructor runs at compile
     * time. An exception it throws is not caught here and reaches the caller.
     */
    private static boolean hasNoArgConstructor(Class<?> scriptClass, Collection<EventMessage> messages) {
        try {
            // instantiating is the simplest check for a usable no-arg constructor
            scriptClass.newInstance();
            return true;
        } catch (InstantiationException e) {
            messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), "Error when testing no-arg constructor."));
        } catch (IllegalAccessException e) {
            messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), "Unable to access no-arg constructor."));
        }
        return false;
    }
}
