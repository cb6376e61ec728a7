package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.LibraryEditCodeEvent;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.DesktopRemovedEvent;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;

/**
 * GUI for editing {@link SurveyorLibrary}s.
 */
public class LibraryProperties extends GenericForwardComposer implements
        Observer {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory
            .getLogger(LibraryProperties.class);

    /**
     * When a desktop is removed, releases all code edit marks it still holds,
     * so that the code button becomes available again elsewhere.
     */
    static {
        Events.addEventListener(DesktopRemovedEvent.class, new Observer() {

            @Override
            public void update(Observable o, Object arg) {
                stopEditing(((DesktopRemovedEvent) arg).getSource());
            }
        });
    }

    /**
     * Libraries that are currently being edited. Concurrent users of the web UI
     * must not access code at the same time. Only code editing is guarded.
     */
    private static final ConcurrentMap<SurveyorLibrary, Desktop> activeEdits = new ConcurrentHashMap<SurveyorLibrary, Desktop>();

    public static final String LIBRARY_PROP = "library";

    private Label pathLabel;

    private Textbox nameTB;

    private Label libraryTypeLabel;

    private Textbox descriptionTB;

    private Button codeB;

    private Textbox authorTB;

    private Textbox companyTB;

    private Textbox versionTB;

    private Label createdLabel;

    private Label lastModifiedLabel;

    private Label lastModifiedByLabel;

    private Label refCountLabel;

    private SurveyorLibrary library;

    private String code;

    /**
     * <code>true</code> while saveChanges runs for new code from the code
     * editor of this window.
     */
    private boolean codeEdited;

    private String detailDesc;

    private DesktopObserver dObs;

    /**
     * @param library
     *            the library
     * @return <code>true</code> if the library's code is being edited on any
     *         desktop
     */
    private static boolean isBeingEdited(SurveyorLibrary library) {
        return activeEdits.containsKey(library);
    }

    /**
     * Attempts to mark the library as edited if it is not already held by
     * a desktop.
     * @param library
     *            the library
     * @param desktop
     *            the requesting desktop. Must not be <code>null</code>
     * @return <code>true</code> if code was previously not marked as active and
     *         could be locked by current desktop
     */
    private static boolean startEditing(SurveyorLibrary library, Desktop desktop) {
        // putIfAbsent is atomic, so when two desktops click at the same time only one gets the
        // edit mark.
        return activeEdits.putIfAbsent(library, desktop) == null;
    }

    /**
     * Removes the edit mark on the library.
     * @param library
     *            the library
     * @return the desktop that previously had edited the library or
     *         <code>null</code> if there was no such desktop
     */
    private static Desktop stopEditing(SurveyorLibrary library) {
        // Removes the mark no matter which desktop holds it.
        return activeEdits.remove(library);
    }

    /**
     * Release locks that a desktop holds.
     * @param desktop
     *            the desktop whose edit marks are removed
     */
    private static void stopEditing(Desktop desktop) {
        Iterator<Map.Entry<SurveyorLibrary, Desktop>> iter = activeEdits.entrySet()
                .iterator();
        Map.Entry<SurveyorLibrary, Desktop> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            // Identity comparison. Removing through the iterator of a ConcurrentHashMap is allowed
            // while other threads change the map.
            if (entry.getValue() == desktop) {
                iter.remove();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable o, Object arg) {
        // Called through the DesktopObserver for every LibraryEditCodeEvent, so the code button
        // follows edits started or finished on other desktops.
        codeB.setDisabled(isBeingEdited(library));
    }

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        // The library must be passed under LIBRARY_PROP and must have a parent, or the following
        // lines throw.
        library = (SurveyorLibrary) arg.get(LIBRARY_PROP);
        dObs = new DesktopObserver(desktop, this);
        Events.addEventListener(LibraryEditCodeEvent.class, dObs);
        SurveyorLibrary parent = library.getParent();
        // The library's own name is left out so that keeping the current name passes the
        // constraint, while sibling names are rejected.
        Collection<String> existingNames = new ArrayList<String>(parent.size());
        for (SurveyorLibrary lib : parent) {
            if (lib != library) {
                existingNames.add(lib.getName());
            }
        }
        nameTB.setConstraint(new NameConstraint(existingNames, Arrays
                .asList(new String[] { "/" }), null));
        // Same monitor as in saveChanges, so the fields are read from one consistent state.
        synchronized (library) {
            pathLabel.setValue("Path: " + library.getPath());
            nameTB.setValue(library.getName());
            descriptionTB.setValue(library.getDescription());
            ZKUtils.addChangeModifier(descriptionTB, null);
            // Only leaves carry code and the other metadata; folders show just path, name and
            // description.
            if (library.isLeaf()) {
                code = library.getCode();
                codeB.setDisabled(isBeingEdited(library));
                detailDesc = library.getDetailDescription();
                libraryTypeLabel.setValue(library.getType().name());
                authorTB.setValue(library.getAuthor());
                ZKUtils.addChangeModifier(authorTB, null);
                companyTB.setValue(library.getCompany());
                ZKUtils.addChangeModifier(companyTB, null);
                if (library.getVersion() != null) {
                    versionTB.setValue(library.getVersion());
                }
                ZKUtils.addChangeModifier(versionTB, "onChange");
                createdLabel
                        .setValue(library.getCreatedDate() != null ? library
                                .getCreatedDate().toString() : null);
                lastModifiedLabel
                        .setValue(library.getModifiedDate() != null ? library
                                .getModifiedDate().toString() : null);
                lastModifiedByLabel.setValue(library.getModifiedBy());
                String attribName = library.getType() == SurveyorLibrary.LibraryType.script ? "library-script"
                        : "library-template";
                String xpathExpr = String.format("//*[@%s=\"%s\"]",
                        attribName, library.getPath());
                refCountLabel.setValue(Integer.toString(App.getViews()
                        .countMatches(xpathExpr)));
            }
        }
    }

    /**
     * Tidy up on closing properties for a library.
     * @param ev
     *            the event
     */
    public void onClose$libraryProps(Event ev) {
        logger.debug("Closing libraryProps.");
        // Without this the observer would stay registered after the window closes.
        Events.removeEventListener(LibraryEditCodeEvent.class, dObs);
    }

    /**
     * Displays template/script code in a non-editable window.
     * @param ev
     *            the button click
     * @throws SuspendNotAllowedException
     * @throws InterruptedException
     */
    public void onClick$viewCodeB(Event ev) throws SuspendNotAllowedException,
            InterruptedException {
        ZKUtils.buildLibraryViewer(library);
    }

    /**
     * Opens a textbox that allows users to edit a template or script code.
     * @param ev
     *            the button click
     * @throws Exception
     */
    public void onClick$codeB(Event ev) throws Exception {
        // If any desktop already holds the mark, the click does nothing.
        if (startEditing(library, desktop)) {
            String newContent;
            try {
                // The editor starts from the published code, which another desktop may have changed.
                code = library.getCode();
                // START makes other open property windows disable their code button via update.
                Events
                        .throwEventAsynch(new LibraryEditCodeEvent(library,
                                LibraryEditCodeEvent.Type.START, desktop));
                newContent = (library.getType() == SurveyorLibrary.LibraryType.script ? ZKUtils
                        .buildGroovyEditor(code, false, true) : ZKUtils
                        .buildTextEditor(code));
                // A null result from the editor is treated like no change.
                if (newContent != null) {
                    // Unchanged content is not saved, so no update event is thrown.
                    if (!Utils.equals(code, newContent)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("New code contents for "
                                    + library.getPath());
                        }
                        code = newContent;
                        codeEdited = true;
                        try {
                            saveChanges();
                        } finally {
                            codeEdited = false;
                        }
                    }
                }
            } finally {
                // Runs even when the editor or the save throws, so the mark is always released and
                // the FINISH event re-enables the buttons elsewhere.
                stopEditing(library);
                codeB.setDisabled(isBeingEdited(library));
                Events.throwEventAsynch(new LibraryEditCodeEvent(library,
                        LibraryEditCodeEvent.Type.FINISH, desktop));
            }
        }
    }

    /**
     * Opens an editor that allows changing the detail description for a
     * library.
     * @param ev
     *            the button click event
     * @throws Exception
     */
    public void onClick$detailDescB(Event ev) throws Exception {
        String newContent = ZKUtils.buildTextEditor(detailDesc);
        if (newContent != null) {
            if (!Utils.equals(newContent, detailDesc)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("New detailed description for "
                            + library.getPath());
                }
                detailDesc = newContent;
                saveChanges();
            }
        }
    }

    public void onChange$nameTB(Event ev) throws Exception {
        saveChanges();
    }

    public void onChange$descriptionTB(Event ev) throws Exception {
        saveChanges();
    }

    public void onChange$authorTB(Event ev) throws Exception {
        saveChanges();
    }

    public void onChange$companyTB(Event ev) throws Exception {
        saveChanges();
    }

    public void onChange$versionTB(Event ev) throws Exception {
        saveChanges();
    }

    /**
     * <ul>
     * <li>updates <code>library</code> in the libraries file and saves it</li>
     * <li>removes the cached script class if script code has changed</li>
     * <li>if the name has changed, updates the views referencing the old
     * path</li>
     * <li>throws a {@link SurveyorLibraryEvent}</li>
     * </ul>
     * 
     * @throws Exception
     */
    public void saveChanges() throws Exception {
        LibrariesFile libFile = App.getSurveyorLibraries();
        String oldPath = library.getPath();
        SurveyorLibrary tempLib;
        // A library without type is a folder; only name and description apply to it.
        if (library.getType() == null) {
            tempLib = new SurveyorLibrary(nameTB.getValue());
        } else {
            synchronized (library) {
                tempLib = new SurveyorLibrary(nameTB.getValue(), library
                        .getType(), versionTB.getValue(), authorTB.getValue(),
                        companyTB.getValue(), detailDesc, code);
            }
            // Reset only after the values are taken into tempLib.
            ZKUtils.resetChangeModifier(authorTB, companyTB, versionTB);
        }
        tempLib.setDescription(descriptionTB.getValue());
        ZKUtils.resetChangeModifier(descriptionTB);
        // Views referencing the old path only need updating when the path
        // changes.
        Collection<ViewInfo> views = Collections.emptyList();
        // The references must be looked up under the old path before the entry is renamed; for
        // other changes no views need touching.
        if (!Utils.equals(oldPath, tempLib.getPath())) {
            views = UIUtils.findReferencesInViews(library.getType(), oldPath);
        }
        /*
         * Lock the libraries file while comparing with and updating the
         * published entry.
         */
        String editedPath = oldPath;
        SurveyorLibrary editedState = tempLib;
        Collection<String> changes;
        // Comparing and updating under the file's monitor keeps two desktops from saving the same
        // entry at once.
        synchronized (libFile) {
            SurveyorLibrary publishedLibrary = libFile.getLibraries()
                    .getByPath(editedPath);
            // Thrown when the entry was renamed or removed elsewhere since this window read its
            // path.
            if (publishedLibrary == null) {
                throw new IllegalStateException(
                        "The library entry changed while its editor was open: "
                                + editedPath);
            }
            // Unless this save carries code from the editor, the published code is kept.
            if (library.getType() != null && !codeEdited) {
                code = publishedLibrary.getCode();
                editedState = new SurveyorLibrary(tempLib.getName(), tempLib
                        .getType(), tempLib.getVersion(), tempLib.getAuthor(),
                        tempLib.getCompany(), tempLib.getDetailDescription(),
                        code);
                editedState.setDescription(tempLib.getDescription());
            }
            // An unchanged state returns early: no save, no log entry, no event.
            if (!wouldChange(publishedLibrary, editedState)) {
                return;
            }
            changes = changedProperties(publishedLibrary, editedState);
            // The field is replaced by the entry returned from the file, so the following steps
            // use the new path.
            library = libFile.updateAndSave(editedPath, editedState);
        }
        if (!changes.isEmpty()) {
            if (changes.contains("code")
                    && library.getType() == SurveyorLibrary.LibraryType.script) {
                libFile.removeScriptClass(library);
            }
            SurveyorLibraryEvent slEvent;
            // A rename wins: when the name and other properties change together, only a renamed
            // event is thrown.
            if (changes.contains("name")) {
                for (ViewInfo vi : views) {
                    App.getViews().updateView(vi);
                }
                ZKUtils.logUserAction("rename library", oldPath + " to "
                        + library.getPath());
                slEvent = SurveyorLibraryEvent
                        .getRenamed(library, oldPath);
            } else {
                ZKUtils.logUserAction("update library properties", library
                        .getPath());
                slEvent = SurveyorLibraryEvent.getUpdated(library);
            }
            Events.throwEventAsynch(slEvent);
        }
    }

    /**
     * Must agree with changedProperties. Name and description count for every entry, the remaining
     * fields only for leaves; a folder with the same name and description never changes.
     */
    private static boolean wouldChange(SurveyorLibrary existing,
            SurveyorLibrary proposed) {
        if (Utils.equals(existing.getName(), proposed.getName())
                && Utils.equals(existing.getDescription(), proposed
                        .getDescription())) {
            if (existing.isLeaf()) {
                return !Utils.equals(existing.getDetailDescription(), proposed
                        .getDetailDescription())
                        || !Utils.equals(existing.getAuthor(), proposed
                                .getAuthor())
                        || !Utils.equals(existing.getCompany(), proposed
                                .getCompany())
                        || !Utils.equals(existing.getVersion(), proposed
                                .getVersion())
                        || !Utils.equals(existing.getCode(), proposed.getCode());
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The names collected here are the keys saveChanges checks, e.g. "name" and "code".
     */
    private static Collection<String> changedProperties(
            SurveyorLibrary existing, SurveyorLibrary proposed) {
        Collection<String> changes = new ArrayList<String>();
        if (!Utils.equals(existing.getName(), proposed.getName())) {
            changes.add("name");
        }
        if (!Utils.equals(existing.getDescription(), proposed.getDescription())) {
            changes.add("description");
        }
        if (existing.isLeaf()) {
            if (!Utils.equals(existing.getDetailDescription(), proposed
                    .getDetailDescription())) {
                changes.add("detailDescription");
            }
            if (!Utils.equals(existing.getAuthor(), proposed.getAuthor())) {
                changes.add("author");
            }
            if (!Utils.equals(existing.getCompany(), proposed.getCompany())) {
                changes.add("company");
            }
            if (!Utils.equals(existing.getVersion(), proposed.getVersion())) {
                changes.add("version");
            }
            if (!Utils.equals(existing.getCode(), proposed.getCode())) {
                changes.add("code");
            }
        }
        return changes;
    }
}
