/*
 * Drives a ZK window that shows the application's library store as a tree, guarded by a privilege
 * check for editing libraries, and lets the user create, copy, paste, move, delete, export, import
 * and extract entries. Each action changes the store through LibrariesFile's save methods and then
 * throws a SurveyorLibraryEvent asynchronously. The tree is mostly not edited by the action
 * itself; it changes when the event reaches update, which adds, removes, re-inserts or rebuilds
 * tree items. Every tree item holds its SurveyorLibrary as its value, and items are matched to
 * libraries by reference identity. The copy clipboard is an attribute on the composed component,
 * and the centre panel shows a properties page for the selected non-root entry.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.TreeNodeComparator;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Center;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

/**
 * Library window for managing library entries.
 */
public class ManageLibrariesWindow extends SurveyorForwardComposer implements Observer {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ManageLibrariesWindow.class);

	/**
	 * Read once when the class loads, from Template.groovy in the application home, and used as
	 * the starting code of every new script entry; if reading fails the error is logged and new
	 * scripts start with empty code.
	 */
	private static final String defaultScript;
	static {
		String tempVal;
		try {
			tempVal = FileUtils.loadFromFile(new File(App.getAppHome(), "Template.groovy"));
		} catch (IOException e) {
			tempVal = "";
			logger.error("Unable to find default scripting template.", e);
		}
		// Assigned through a local so that the final static field is set exactly once, whichever
		// branch of the try ran.
		defaultScript = tempVal;
	}

	public static final String TREE_MODEL = "treeModel";
	/**
	 * Argument key under which the selected library is handed to the properties, move, export and
	 * import pages.
	 */
	public static final String LIB_ARG = "library";

	private Tree libraryTree;
	private Center mainPanel;
	/**
	 * Enabled or disabled each time their popup opens, depending on whether the clipboard
	 * attribute is set.
	 */
	private Menuitem pastePopupFolderMI, pastePopupLeafMI; // for dynamic enabling

	/**
	 * The application-wide store of libraries; move and extract also synchronize on it while they
	 * check or plan changes.
	 */
	private LibrariesFile libFile;
	/**
	 * Registered for library events when the window is composed and removed again when it closes,
	 * so a closed window stops receiving them.
	 */
	private DesktopObserver dObs;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// The privilege check is attached before the store is read or any listener is registered.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_LIBRARIES);
		libFile = App.getSurveyorLibraries();

		// Library events thrown by this or any other window are expected to reach update through
		// this observer, which is bound to this desktop.
		dObs = new DesktopObserver(desktop, this);
		Events.addEventListener(SurveyorLibraryEvent.class, dObs);

		rebuildTree();
	}

	/**
	 * Discards every tree item and the properties page, then builds the whole tree again from the
	 * store with the root open and all descendants closed; used at compose time and on import
	 * events.
	 */
	private void rebuildTree() {
		libraryTree.getTreechildren().getChildren().clear();
		buildPropertiesPanel(null);

		createTreeNode(libFile.getLibraries(), true).setParent(libraryTree.getTreechildren());
	}

	/**
	 * Create the tree item for the library and all its children.
	 * 
	 * @param lib the library object
	 * 
	 * @param open whether the tree item should be expanded
	 * 
	 * @return the tree item for the input <tt>lib</tt>
	 */
	public static Treeitem createTreeNode(SurveyorLibrary lib, boolean open) {

		// The popup context is chosen from the node kind: leaves get the leaf popup and folders
		// the folder popup, and the root overrides either with the root popup.
		Treeitem catTI = new Treeitem();
		catTI.setContext(lib.isLeaf() ? "libraryLeafPopup" : "libraryFolderPopup");
		if (lib.isRoot()) {
			catTI.setContext("libraryRootPopup");
		}
		// The library object itself is stored here; findTreeitem, update and getSelected later
		// find items by comparing this value by identity.
		catTI.setValue(lib);
		catTI.setOpen(open);

		Treerow folderTR = new Treerow();
		folderTR.setParent(catTI);
		folderTR.setStyle("white-space: nowrap");
		Treecell folderTCell = new Treecell(lib.getName());
		folderTCell.setParent(folderTR);
		if (lib.isRoot()) {
			// The root's own name is not shown; its row always reads "Libraries".
			folderTCell.setLabel("Libraries");
		}
		folderTCell.setImage(LibraryTreeitemRenderer.IMAGES_BY_TYPE.get(lib.getType()));

		if (!lib.isLeaf()) {
			Treechildren folderTC = new Treechildren();
			folderTC.setParent(catTI);

			// Children are sorted in a new list with TreeNodeComparator, so the tree shows them in
			// comparator order without reordering the library's own collection.
			List<SurveyorLibrary> sortedChildren = new ArrayList<SurveyorLibrary>(lib.getChildren());
			Collections.sort(sortedChildren, new TreeNodeComparator());

			for (SurveyorLibrary child : sortedChildren) {
				// Descendants are always built closed, so only the top call's open flag has
				// effect; for a root holding folder A with leaf b, the root is open while A and b
				// are closed.
				createTreeNode(child, false).setParent(folderTC);
			}
		}
		return catTI;
	}

	/**
	 * User selects a tree item.
	 */
	public void onSelect$libraryTree(Event ev) throws Exception {
		// A selection change rebuilds the properties panel; a cleared selection passes null and so
		// leaves the panel empty.
		buildPropertiesPanel(libraryTree.getSelectedItem());
	}

	/**
	 * Build the properties panel for the tree item or {@code null} for no entry.
	 * 
	 * @param selectedItem the tree node
	 */
	private void buildPropertiesPanel(Treeitem selectedItem) {
		// Any existing page is sent onClose (posted, so it runs later) and removed before a new
		// one is made; only the first child of the panel is handled.
		SurveyorLibrary currentValue = selectedItem != null ? (SurveyorLibrary) selectedItem.getValue() : null;
		if (!mainPanel.getChildren().isEmpty()) {
			Component firstChild = mainPanel.getFirstChild();
			org.zkoss.zk.ui.event.Events.postEvent("onClose", firstChild, null);
			mainPanel.removeChild(firstChild);
		}

		// The root and an empty selection get no properties page; any other entry gets
		// library_properties.zul with the library under LIB_ARG.
		if (currentValue != null && !currentValue.isRoot()) {
			Map<String, Object> arg = new HashMap<String, Object>();
			arg.put(LIB_ARG, currentValue);
			Executions.createComponents("library_properties.zul", mainPanel, arg);
		}
	}

	/**
	 * User clicks the move folder menu item.
	 */
	public void onClick$movePopupFolderMI(Event ev) throws Exception {
		// Folder and leaf move items both go through moveClicked, which acts on the current
		// selection.
		moveClicked();
	}

	/**
	 * User clicks the paste pop-up menu item.
	 */
	public void onClick$pastePopupFolderMI(Event ev) throws Exception {
		// All three paste items share pasteClicked, which pastes into the selected folder or into
		// the folder holding the selected leaf.
		pasteClicked();
	}

	/**
	 * User clicks the paste pop-up menu item.
	 */
	public void onClick$pastePopupRootFolderMI(Event ev) throws Exception {
		pasteClicked();
	}

	/**
	 * User clicks the new folder menu item.
	 */
	public void onClick$newFolderMI(Event ev) throws Exception {
		newClicked(false);
	}

	/**
	 * User clicks the new entry menu item.
	 */
	public void onClick$newEntryMI(Event ev) throws Exception {
		newClicked(true);
	}

	/**
	 * User clicks the export menu item.
	 */
	public void onClick$exportMI(Event ev) throws Exception {
		exportClicked();
	}

	/**
	 * User clicks the import menu item.
	 */
	public void onClick$importMI(Event ev) throws Exception {
		importClicked();
	}

	/**
	 * User clicks the extract templates menu item.
	 */
	public void onClick$extractTemplatesMI(Event ev) throws Exception {
		extractTemplatesClicked();
	}

	/**
	 * User clicks the extract script menu item.
	 */
	public void onClick$extractScriptsMI(Event ev) throws Exception {
		extractScriptsClicked();
	}

	/**
	 * User clicks the new folder button.
	 */
	public void onClick$newFolderB(Event ev) throws Exception {
		newClicked(false);
	}

	/**
	 * User clicks the new entry button.
	 */
	public void onClick$newEntryB(Event ev) throws Exception {
		newClicked(true);
	}

	/**
	 * User clicks the delete button.
	 */
	public void onClick$deleteB(Event ev) throws Exception {
		deleteClicked();
	}

	/**
	 * User clicks the new folder pop-up menu item.
	 */
	public void onClick$newFolderPopupMI(Event ev) throws Exception {
		newClicked(false);
	}

	/**
	 * User clicks the expand pop-up menu item.
	 */
	public void onClick$expandPopupMI(Event ev) throws Exception {
		expandTree();
	}

	/**
	 * User clicks the expand pop-up menu item.
	 */
	public void onClick$expandRootPopupMI(Event ev) throws Exception {
		expandTree();
	}

	/**
	 * User clicks the new entry pop-up menu item.
	 */
	public void onClick$newEntryPopupMI(Event ev) throws Exception {
		newClicked(true);
	}

	/**
	 * User clicks the new entry pop-up menu item.
	 */
	public void onClick$newRootEntryPopupMI(Event ev) throws Exception {
		newClicked(true);
	}

	/**
	 * User clicks the new folder pop-up menu item.
	 */
	public void onClick$newRootFolderPopupMI(Event ev) throws Exception {
		newClicked(false);
	}

	/**
	 * User clicks the export pop-up menu item.
	 */
	public void onClick$exportPopupFolderMI(Event ev) throws Exception {
		exportClicked();
	}

	/**
	 * User clicks the delete pop-up menu item.
	 */
	public void onClick$deletePopupFolderMI(Event ev) throws Exception {
		deleteClicked();
	}

	/**
	 * User clicks the move leaf menu item.
	 */
	public void onClick$movePopupLeafMI(Event ev) throws Exception {
		moveClicked();
	}

	/**
	 * User clicks the copy pop-up menu item.
	 */
	public void onClick$copyPopupLeafMI(Event ev) throws Exception {
		copyClicked();
	}

	/**
	 * User clicks the paste pop-up menu item.
	 */
	public void onClick$pastePopupLeafMI(Event ev) throws Exception {
		pasteClicked();
	}

	/**
	 * User clicks the export menu item.
	 */
	public void onClick$exportPopupLeafMI(Event ev) throws Exception {
		exportClicked();
	}

	/**
	 * User clicks the delete pop-up menu item.
	 */
	public void onClick$deletePopupLeafMI(Event ev) throws Exception {
		deleteClicked();
	}

	// //// LIFE CYCLE EVENTS
	public void onClose$manageLibraries(Event ev) {
		// On close the properties page receives onClose through sendEvent, which handles it at
		// once instead of queuing it as buildPropertiesPanel does.
		if (!mainPanel.getChildren().isEmpty()) {
			Component firstChild = mainPanel.getFirstChild();
			org.zkoss.zk.ui.event.Events.sendEvent(new Event("onClose", firstChild));
		}

		// The return value says whether the observer was still registered; it is only logged.
		boolean removed = Events.removeEventListener(SurveyorLibraryEvent.class, dObs);
		if (logger.isDebugEnabled()) {
			logger.debug("Library event listener removed on close: " + removed);
		}
	}

	public void onOpen$libraryFolderPopup(Event ev) {
		// Paste is offered only after copyClicked has stored something; the clipboard is never
		// cleared in this class, so one copy can be pasted many times.
		pastePopupFolderMI.setDisabled(self.getAttribute("clipboard") == null);
	}

	public void onOpen$libraryLeafPopup(Event ev) {
		pastePopupLeafMI.setDisabled(self.getAttribute("clipboard") == null);
	}

	// ////// END LIFE CYCLE EVENTS

	/**
	 * Open a modal window to create a new library entry.
	 * 
	 * @param leaf whether the new entry should be a leaf
	 */
	private void newClicked(boolean leaf) throws SuspendNotAllowedException, InterruptedException, IOException {

		// fetch the parent folder from the current selection
		Treeitem selectedItem = libraryTree.getSelectedItem();
		// With no selection the new entry goes under the root; a selected leaf is replaced by its
		// parent folder, and the tree item moves up with it so the folder item is the one opened
		// later.
		SurveyorLibrary parent = selectedItem == null ? libFile.getLibraries() : (SurveyorLibrary) selectedItem.getValue();

		if (parent.isLeaf()) {
			parent = parent.getParent();
			selectedItem = selectedItem.getParentItem();
		}

		Map<String, Object> args = new HashMap<>(1);
		args.put("parent", parent);
		args.put("leaf", leaf);

		// The modal dialog receives the parent and the leaf flag and reports its result as the
		// window attributes name and type; a null name means nothing is created.
		Window w = (Window) Executions.createComponents("manage_libraries_new.zul", null, args);
		w.setTitle(leaf ? "New Entry" : "New Folder");
		ZKUtils.doModal(w);

		String name = (String) w.getAttributes().get("name");
		SurveyorLibrary.LibraryType type = (SurveyorLibrary.LibraryType) w.getAttributes().get("type");
		if (name != null) {
			// Only script entries are seeded with the default template code; templates and other
			// types start with null code.
			String code = type == SurveyorLibrary.LibraryType.script ? defaultScript : null;
			// A null type from the dialog means a folder, built from its name alone; otherwise the
			// entry records the build number and current user.
			SurveyorLibrary child = type == null ? new SurveyorLibrary(name) : new SurveyorLibrary(name, type,
					CurrentVersion.getBuildNumber(), ZKUtils.getUserName(), null, null, code);

			String parentPath = parent.getPath();
			// The entry returned by the store replaces the local one, so the event and the log
			// refer to the stored object.
			child = libFile.addAndSave(parentPath, child);

			if (selectedItem != null) {
				// The target folder is opened so the child that update inserts will be visible.
				selectedItem.setOpen(true);
			}

			// The tree item for the new entry is not made here; update inserts it when this added
			// event arrives.
			Events.throwEventAsynch(SurveyorLibraryEvent.getAdded(child));
			if (leaf) {
				ZKUtils.logUserAction("create library", child.getPath() + " type=" + type);
			} else {
				ZKUtils.logUserAction("create library folder", child.getPath());
			}
		}
	}

	/**
	 * Add the selected node to the clipboard attribute.
	 */
	private void copyClicked() {
		Treeitem selectedItem = libraryTree.getSelectedItem();
		if (selectedItem != null) {
			// The library object itself is stored, not a copy, so paste uses its state at paste
			// time; with nothing selected the clipboard keeps its old value.
			self.setAttribute("clipboard", selectedItem.getValue());
		}
	}

	/**
	 * Paste the clipboard contents into the current position.
	 */
	private void pasteClicked() throws IOException {
		// Reaching here with an empty clipboard only logs a warning, which can happen from the
		// root popup whose paste item is not disabled here.
		SurveyorLibrary clipboardLib = (SurveyorLibrary) self.getAttribute("clipboard");
		if (clipboardLib == null) {
			logger.warn("Nothing in clipboard to paste.");
			return;
		}

		Treeitem selectedItem = libraryTree.getSelectedItem();
		// The target folder is resolved as in newClicked: the root with no selection, or the
		// folder holding a selected leaf.
		SurveyorLibrary parent = selectedItem == null ? libFile.getLibraries() : (SurveyorLibrary) selectedItem.getValue();
		if (parent.isLeaf()) {
			parent = parent.getParent();
		}

		String parentPath = parent.getPath();
		SurveyorLibrary clipboardEntry = clipboardLib;
		// The target is looked up again by path in the live store; if it no longer exists the
		// paste fails with an IOException instead of adding to a stale folder.
		SurveyorLibrary publishedParent = libFile.getLibraries().getByPath(parentPath);

		if (publishedParent == null) {
			throw new IOException("The selected library folder changed before paste completed.");
		}

		// copy the clipboard entry under a name unique within the target folder
		SurveyorLibrary newCopy = new SurveyorLibrary(clipboardEntry);
		newCopy.setName(publishedParent.getUniqueChildName(clipboardEntry.getName()));

		// parent is read back from the stored copy so the debug and user-action logs name the
		// folder the store actually used.
		SurveyorLibrary copy = libFile.addAndSave(parentPath, newCopy);
		parent = copy.getParent();
		if (logger.isDebugEnabled()) {
			logger.debug("Pasted " + copy.getName() + " into " + parent);
		}

		Events.throwEventAsynch(SurveyorLibraryEvent.getAdded(copy));

		ZKUtils.logUserAction("paste library", "Pasted " + copy.getName() + " into " + parent);
	}

	/**
	 * Delete the selected node.
	 */
	private void deleteClicked() throws IOException, InterruptedException, JDOMException {
		Treeitem selectedItem = libraryTree.getSelectedItem();
		if (selectedItem == null) {
			return;
		}
		SurveyorLibrary selectedLib = (SurveyorLibrary) selectedItem.getValue();
		// The root can never be deleted; a null value on the selected item is treated the same
		// way.
		if (selectedLib == null || selectedLib.isRoot()) {
			Messagebox.show("The top-level item cannot be deleted", "Delete Library", Messagebox.OK, Messagebox.ERROR);
			return;
		}

		// References are grouped by a string key, and under each key by view, with the property
		// definitions that point at the library.
		Map<String, Map<ViewInfo, Set<PropertyDef>>> viewPropMaps = UIUtils.findReferencesInViews(selectedLib);
		int answer;

		// With no references the user only confirms; any answer but YES keeps the entry.
		if (viewPropMaps.isEmpty()) {

			answer = Messagebox.show("Are you sure you wish to delete '" + selectedLib.getName() + "'?", "Delete From Library",
					Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
			if (answer != Messagebox.YES) {
				return;
			}

		} else {
			// Views are collected into a set so a view referenced under several keys is listed
			// once in the references dialog.
			Collection<ViewInfo> views = new HashSet<ViewInfo>();
			for (Map<ViewInfo, Set<PropertyDef>> viewPropMap : viewPropMaps.values()) {
				views.addAll(viewPropMap.keySet());
			}

			Map<String, Object> args = Collections.singletonMap("views", (Object) views);

			Window w = (Window) Executions.createComponents("library_references.zul", null, args);
			ZKUtils.doModal(w);

			// without confirmation from the references dialog the entry is kept
			if (w.getAttribute("OK") == null) {
				return;
			}

			Collection<ViewInfo> failedViews = new HashSet<ViewInfo>();
			for (Map.Entry<String, Map<ViewInfo, Set<PropertyDef>>> entry : viewPropMaps.entrySet()) {
				// Each key's references are pointed at an UnavailableLibrary built from that key;
				// views whose lock could not be taken are gathered.
				failedViews.addAll(makeReferencesUnavailable(new UnavailableLibrary(entry.getKey()), entry.getValue()));
			}

			// If any view was locked the entry stays, even though the other views were already
			// changed and saved; the message names the locked views so the user can retry.
			if (!failedViews.isEmpty()) {
				Collection<String> failedViewNames = new ArrayList<String>(failedViews.size());
				for (ViewInfo view : failedViews) {
					failedViewNames.add(view.getName());
				}
				Messagebox.show("The library entry cannot be deleted. " + "It has been removed from all views except "
						+ failedViewNames + " which are locked for edit. " + "Please try again later.");
				return;
			}
		}

		ZKUtils.logUserAction("delete library", selectedLib.getPath());

		// The path is read before removal; the store returns the removed library, whose script
		// class is then dropped, and the removed event makes update detach its tree item.
		String selectedPath = selectedLib.getPath();
		SurveyorLibrary removedLibrary = libFile.removeAndSave(selectedPath);
		libFile.removeScriptClass(removedLibrary);

		Events.throwEventAsynch(SurveyorLibraryEvent.getRemoved(removedLibrary));
	}

	/**
	 * Make views with the given library references unavailable. If any views cannot be updated (due
	 * to locking) they are returned.
	 */
	private Set<ViewInfo> makeReferencesUnavailable(Unavailable substitute, Map<ViewInfo, Set<PropertyDef>> viewPropMap) {

		// For each view a lock is tried for this window and user; when it is taken every listed
		// property is set to the substitute, the lock is released in finally, and an update
		// ViewEvent is thrown. With three views and one locked, two are changed and saved and the
		// locked one is returned.
		Set<ViewInfo> failedLockViews = new HashSet<ViewInfo>();
		Set<ViewInfo> changedViews = new HashSet<ViewInfo>();
		for (Map.Entry<ViewInfo, Set<PropertyDef>> entry : viewPropMap.entrySet()) {
			ViewInfo v = entry.getKey();
			WindowLock lock = App.getViews().getLock(v);
			if (lock.tryLock(window, ZKUtils.getUserName())) {
				try {
					for (PropertyDef pd : entry.getValue()) {
						pd.setPropertyValue(substitute);
					}
					changedViews.add(v);
				} finally {
					lock.unlock();
				}

				ViewEvent ve = new ViewEvent(v, window);
				ve.setUpdate(true);
				Events.throwEventAsynch(ve);

			} else {
				failedLockViews.add(v);
			}
		}

		// Changed views are saved only after the loop, once all their locks have been released.
		for (ViewInfo vi : changedViews) {
			App.getViews().updateView(vi);
		}

		return failedLockViews;
	}

	/**
	 * Expand all nodes recursively from the current selection.
	 */
	private void expandTree() {
		Treeitem selectedItem = libraryTree.getSelectedItem();
		if (selectedItem != null) {
			// Expands every node below the selected one; with nothing selected nothing happens.
			ZKUtils.expandAll(selectedItem, true);
		}
	}

	/**
	 * Ask the user for a folder and move the selected entry into it.
	 */
	private void moveClicked() throws Exception {
		Treeitem selectedItem = libraryTree.getSelectedItem();
		if (selectedItem == null) {
			return;
		}

		Map<String, Object> args = new HashMap<String, Object>();
		SurveyorLibrary selectedLib = (SurveyorLibrary) selectedItem.getValue();
		args.put(LIB_ARG, selectedLib);

		// The move dialog returns the destination as the folderPath attribute; null means the user
		// cancelled and nothing changes.
		Window w = (Window) Executions.createComponents("manage_libraries_move.zul", null, args);
		ZKUtils.doModal(w);

		String folderPath = (String) w.getAttribute("folderPath");
		if (folderPath != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Request to move '" + selectedLib + "' to '" + folderPath + "'");
			}
			// The old path is kept because the move changes the entry's path, and the moved event
			// needs the old one.
			final String oldPath = selectedLib.getPath();
			// Referencing views are found by type and old path before the move, so they can be
			// saved again afterwards.
			Collection<ViewInfo> views = UIUtils.findReferencesInViews(selectedLib.getType(), selectedLib.getPath());

			// check that source and destination still exist and the name is free in the destination
			synchronized (libFile) {
				SurveyorLibrary currentLibrary = libFile.getLibraries().getByPath(oldPath);
				SurveyorLibrary targetFolder = libFile.getLibraries().getByPath(folderPath);

				if (currentLibrary == null || targetFolder == null) {
					throw new IOException("The selected library entry or destination changed before the move completed.");
				} else if (targetFolder.get(currentLibrary.getName()) != null) {
					Messagebox.show("Error: An item called '" + currentLibrary.getName() + "' already exists in that folder",
							"Move Library", Messagebox.OK, Messagebox.ERROR);
					return;
				}
			}

			selectedLib = libFile.moveAndSave(oldPath, folderPath);

			// Each view found earlier is saved again through the view store after the move.
			for (ViewInfo vi : views) {
				App.getViews().updateView(vi);
			}

			Events.throwEventAsynch(SurveyorLibraryEvent.getMoved(selectedLib, oldPath));
		}
	}

	private void exportClicked() throws SuspendNotAllowedException, InterruptedException {
		// With no selection the export page receives no library argument.
		Map<String, Object> args = new HashMap<String, Object>();
		Treeitem selectedItem = libraryTree.getSelectedItem();
		if (selectedItem != null) {
			SurveyorLibrary scriptLibrary = (SurveyorLibrary) selectedItem.getValue();
			args.put(LIB_ARG, scriptLibrary);
		}

		Window w = (Window) Executions.createComponents("manage_libraries_export.zul", null, args);
		ZKUtils.doModal(w);
	}

	/**
	 * Import libraries from an uploaded ZIP, PKG or XML file.
	 */
	private void importClicked() throws SuspendNotAllowedException, InterruptedException, IOException {

			try {
				FileValidationService fileValidator = FileValidationService.getInstance();
				
				Media media = Fileupload.get("Select a libraries file for import  ",
						"Import Libraries", true);
				
				if (media == null) {
					return; // User cancelled
				}
				
				// Validate based on file extension
				String extension = FilenameUtils.getExtension(media.getName()).toLowerCase();						
				
				if ("zip".equals(extension) || "pkg".equals(extension)) {
					// Handle both ZIP and PKG files using secure processing
					try {
						// The extracted entries are used only to check that the archive holds
						// library content; the store later parses the uploaded bytes again.
						Map<String, byte[]> extractedFiles = fileValidator.processAndValidateZipUpload(media);
						
						// Validate ZIP contains library content
						if (!containsLibraryContent(extractedFiles)) {
							Messagebox.show("The uploaded file does not contain valid library content.", 
									"Invalid Library Package", Messagebox.OK, Messagebox.ERROR);
							return;
						}
						
						// The upload is written to a temporary file from memory or from its
						// stream, then read back as bytes for the store to parse.
						File tempFile = fileValidator.createSecureTempFile("lib_import", ".zip");
						try {
							try (FileOutputStream fos = new FileOutputStream(tempFile)) {
								if (media.inMemory()) {
									fos.write(media.getByteData());
								} else {
									IOUtils.copy(media.getStreamData(), fos);
								}
							}
							
							SurveyorLibrary rootLibrary = libFile.getRootLibraryFromZippedBytes(Files.readAllBytes(tempFile.toPath()));

							Map<String, Object> args = new HashMap<String, Object>();
							args.put(LIB_ARG, rootLibrary);
							
							// The import page gets the parsed root and, unless cancelled, returns
							// the chosen libraries and an overwrite flag as window attributes.
							Window w = (Window) Executions.createComponents("manage_libraries_import.zul", null, args);
							ZKUtils.doModal(w);

							if (!ZKUtils.isCancelled(w, "libraries")) {
								SurveyorLibrary selectedRoot = (SurveyorLibrary) w.getAttribute("libraries");
								boolean overwrite = (Boolean) w.getAttribute("overwrite");

								// The chosen libraries are merged into the store and saved, with
								// overwrite deciding how existing entries are treated.
								libFile.mergeAndSave(selectedRoot, overwrite);
								
								// Set secure permissions on imported file
								java.io.File librariesFile = new java.io.File(App.getAppHome(), "libraries.xml");
								if (librariesFile.exists()) {
									fileValidator.setSecurePermissions(librariesFile);
								}

								ZKUtils.logUserAction("import library", "importing libraries root is " + selectedRoot.getPath());
								// The imported event makes update rebuild the whole tree.
								Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
							}
						} finally {
							// The temporary file is removed whether the dialog was cancelled, the
							// merge succeeded or an exception was thrown.
							if (tempFile.exists()) {
								tempFile.delete();
							}
						}
					} catch (SecurityException ex) {
						// A SecurityException from validation is logged and shown to the user, and
						// nothing is imported.
						logger.error("Security violation during library import", ex);
						Messagebox.show("Security error: " + ex.getMessage(), "Import Libraries", 
								Messagebox.OK, Messagebox.ERROR);
						return;
					}

				} else if ("xml".equals(extension)) {
					// Handle XML files using secure processing
					try {
						// The validated XML bytes are decoded with the platform default charset
						// and parsed from a reader.
						byte[] xmlData = fileValidator.processAndValidateXmlUpload(media);
						
						File tempFile = fileValidator.createSecureTempFile("lib_import", ".xml");
						try {
							java.nio.file.Files.write(tempFile.toPath(), xmlData);
						
							SurveyorLibrary rootLibrary = libFile.getRootLibraryFromStringReader(
									new StringReader(new String(xmlData)));

							Map<String, Object> args = new HashMap<String, Object>();
							args.put(LIB_ARG, rootLibrary);
							
							Window w = (Window) Executions.createComponents("manage_libraries_import.zul", null, args);
							ZKUtils.doModal(w);

							if (!ZKUtils.isCancelled(w, "libraries")) {
								SurveyorLibrary selectedRoot = (SurveyorLibrary) w.getAttribute("libraries");
								boolean overwrite = (Boolean) w.getAttribute("overwrite");

								libFile.mergeAndSave(selectedRoot, overwrite);
								
								// Set secure permissions on imported file
								java.io.File librariesFile = new java.io.File(App.getAppHome(), "libraries.xml");
								if (librariesFile.exists()) {
									fileValidator.setSecurePermissions(librariesFile);
								}

								ZKUtils.logUserAction("import library", "importing libraries root is " + selectedRoot.getPath());
								Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
							}
						} finally {
							if (tempFile.exists()) {
								tempFile.delete();
							}
						}
					} catch (SecurityException ex) {
						logger.error("Security violation during library import", ex);
						Messagebox.show("Security error: " + ex.getMessage(), "Import Libraries", 
								Messagebox.OK, Messagebox.ERROR);
						return;
					}

				} else {
					// Only zip, pkg and xml extensions are accepted.
					Messagebox.show("Invalid file format detected. Please select a valid file for upload.", 
							"File Type Error", Messagebox.OK, Messagebox.ERROR);
					return;
				}

			} catch (Exception e) {
				// InterruptedException is rethrown; every other failure is logged and shown in a
				// message box.
				if (e instanceof InterruptedException) {
					throw (InterruptedException) e;
				}
				logger.error("Error while importing libraries", e);
				Messagebox.show(e.getMessage(), "Error While Importing Libraries", Messagebox.OK, Messagebox.ERROR);
			}
	}
	
	/**
	 * Check if the ZIP file contains library content
	 */
	private boolean containsLibraryContent(Map<String, byte[]> files) {
		// Look for a libraries file or a scripts or templates entry
		return files.containsKey("libraries.xml") || 
			   files.containsKey("library.xml") ||
			   files.containsKey("scripts") ||
			   files.containsKey("templates");
	}

	private ByteArrayOutputStream readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			ret.write(buf, 0, len);
		}
		ret.close();
		return ret;
	}

	/**
	 * Extract all inline template functions to libraries.
	 */
	private void extractTemplatesClicked() throws Exception {
		extractLibraryEntries(SurveyorLibrary.LibraryType.template);
	}

	/**
	 * Extract all inline script functions to libraries.
	 */
	private void extractScriptsClicked() throws Exception {
		extractLibraryEntries(SurveyorLibrary.LibraryType.script);
	}

	private void extractLibraryEntries(SurveyorLibrary.LibraryType type) throws Exception {
		// A TreeSet keeps the messages sorted and drops duplicates.
		TreeSet<String> msgs = new TreeSet<String>(); // any errors generated while extracting
		boolean changesMade = false;
		boolean librariesAdded = false;
		// Scanning, planning, saving the new folder and the second pass all run while holding the
		// libFile monitor.
		synchronized (libFile) {
			SurveyorLibrary originalRoot = libFile.getLibraries();
			// The planner is given the result of copy(true), while the existing entries of the
			// requested type are read from the live root.
			SurveyorLibrary candidateRoot = originalRoot.copy(true);

			Collection<SurveyorLibrary> libraries = new ArrayList<SurveyorLibrary>();
			SurveyorLibrary.getLeafNodes(originalRoot, type, libraries);
			Map<String, String> codeToPath = new HashMap<String, String>();
			// Maps each existing entry's trimmed code to its path; entries with null code are
			// skipped, and when two entries trim to the same code the later one in iteration order
			// wins.
			for (SurveyorLibrary libraryEntry : libraries) {
				String code = libraryEntry.getCode();
				if (code != null) {
					codeToPath.put(code.trim(), libraryEntry.getPath());
				}
			}

			Collection<ViewCategory> categories;

			// Scripts are matched against views found with "code" and templates against views
			// found with "template"; any other type fails at once.
			if (type == SurveyorLibrary.LibraryType.script) {
				categories = App.getViews().findViews("code", false);
			} else if (type == SurveyorLibrary.LibraryType.template) {
				categories = App.getViews().findViews("template", false);
			} else {
				throw new IllegalArgumentException("Unknown library type: " + type);
			}

			// The first pass only plans: the planner walks all functions and may build a folder of
			// new entries for inline code.
			LibrariesPlanningHandler planner = new LibrariesPlanningHandler(codeToPath, type, candidateRoot);
			UIUtils.processAllFunctions(window, categories, planner, msgs);

			// add the planned folder at the top level
			if (planner.getFolder() != null) {
				// A planned folder is added at the top level and saved before the second pass, so
				// the live libraries it uses include the new entries.
				SurveyorLibrary newFolder = planner.getFolder();
				libFile.addAndSave("/", newFolder);
				librariesAdded = true;
			}

			// process the views again against the saved libraries
			if (planner.hasInlineCode()) {
				changesMade = UIUtils.processAllFunctions(window, categories, new LibrariesFunctionHandler(codeToPath, type,
						libFile.getLibraries()), msgs);
			}
		}
		// The info box appears only when nothing was changed, added or reported; otherwise an
		// imported event refreshes the tree if anything changed, and any problems are listed one
		// per line.
		if (!changesMade && !librariesAdded && msgs.isEmpty()) {
			Messagebox.show("No inline items were found to extract into the library.", "No Items To Extract", Messagebox.OK,
					Messagebox.INFORMATION);
		} else {
			if (changesMade || librariesAdded) {
				Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
			}
			if (!msgs.isEmpty()) {
				StringBuilder sb = new StringBuilder("Problems occurred while extracting:");
				for (String msg : msgs) {
					sb.append('\n');
					sb.append(msg);
				}

				Messagebox.show(sb.toString(), "Problems Extracting", Messagebox.OK, Messagebox.EXCLAMATION);
			}
		}
	}

	////// 'OBSERVER' PATTERN START

	@Override
	public void update(Observable o, Object arg) {

		// Every event is assumed to be a SurveyorLibraryEvent; the library it carries is compared
		// by identity with tree item values.
		SurveyorLibraryEvent event = (SurveyorLibraryEvent) arg;
		SurveyorLibrary lib = event.getLibrary();

		if (event.isAdded()) {

			// An added entry is inserted in order under the tree item of its parent.
			addLibraryToFolderTI(lib, findTreeitem(lib.getParent()));

		} else if (event.isRemoved()) {

			// A removed entry clears the properties panel if it was selected and then has its item
			// detached.
			Treeitem libTI = findTreeitem(lib);
			if (getSelected() == lib) {
				buildPropertiesPanel(null);
			}
			libTI.setParent(null);

		} else if (event.isUpdated() || event.isRenamed() || event.isMoved()) {

			// All items are searched by identity; a renamed or moved entry's item is replaced by a
			// fresh one under its current parent, keeping its selection state, while a plain
			// update leaves the tree as it is.
			for (Treeitem ti : libraryTree.getItems()) {
				if (ti.getValue() == lib) {
					// a renamed or moved entry is re-inserted at its new place
					if (event.isRenamed() || event.isMoved()) {
						ti.setParent(null);
						Treeitem newTI = addLibraryToFolderTI(lib, findTreeitem(lib.getParent()));
						newTI.setSelected(ti.isSelected());
					}
					break;
				}
			}
			// The properties page is rebuilt for the selected entry so it shows the updated
			// values.
			if (getSelected() == lib) {
				buildPropertiesPanel(libraryTree.getSelectedItem());
			}

		} else if (event.isImported()) {
			// An import rebuilds everything; rebuildTree already clears the properties panel.
			rebuildTree();
			buildPropertiesPanel(null);
		}
	}

	private Treeitem addLibraryToFolderTI(SurveyorLibrary lib, Treeitem folderTI) {

		// find a proper alphabetical place to insert
		Treeitem other = null;
		// The new item is built open; its descendants, if any, come from createTreeNode closed.
		Treeitem newTI = createTreeNode(lib, true);
		TreeNodeComparator comp = new TreeNodeComparator();
		for (Component c : folderTI.getTreechildren().getChildren()) {
			Treeitem ti = (Treeitem) c;
			// The first existing child that compares equal to or after the new library becomes the
			// insertion point; with children a and c, inserting b stops at c, and if none
			// qualifies other stays null and insertBefore appends at the end.
			if (comp.compare((SurveyorLibrary) ti.getValue(), lib) > -1) {
				other = ti;
				break;
			}
		}

		folderTI.getTreechildren().insertBefore(newTI, other);

		return newTI;
	}

	/**
	 * Returns the value of the selected item, or null when nothing is selected.
	 */
	SurveyorLibrary getSelected() {
		SurveyorLibrary ret = null;
		if (libraryTree.getSelectedItem() != null) {
			ret = (SurveyorLibrary) libraryTree.getSelectedItem().getValue();
		}
		return ret;
	}

	/**
	 * Searches every descendant item by identity; returns null when no item holds this exact
	 * object.
	 */
	Treeitem findTreeitem(SurveyorLibrary lib) {
		for (Treeitem ti : libraryTree.getTreechildren().getItems()) {
			if (ti.getValue() == lib) {
				return ti;
			}
		}

		return null;
	}

}
