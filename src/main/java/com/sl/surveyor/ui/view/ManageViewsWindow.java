package com.sl.surveyor.ui.view;

import com.sl.security.Roles;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Column;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Label;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow {
	private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);

	private static final String COMMON_TAB_SELECTED = "commonTabSelected";
	private static final String PREVIEW_WINDOW_PREFIX = "preview_";
	private static final String LOCK_ICON = "/images/lock.gif";
	private static final String FATAL_OVERLAY_ICON = "/images/fatal_overlay.png";
	private static final String WARN_ICON = "/images/Alert or Warning 1 16 n p.png";

	private static final long serialVersionUID = 1L;

	private static Map<PropertyMode, String> modeTips = new HashMap<PropertyMode, String>();

	ResourceBundle propsBundle = ResourceBundle.getBundle("functionProperties");
	Map<Object, Treeitem> treeItemMap = new HashMap<Object, Treeitem>();
	Treechildren rootTC;
	Menu functionPasteMenu;
	Menuitem viewPreviewMI, viewSaveMI, viewPasteMI, viewRevertMI;
	private Menuitem fileRenameCategoryMI, fileSaveAllMI, fileImportMI, fileExportMI, reviewMI;
	Menuitem functionMoveUpMI, functionMoveDownMI, functionDeleteMI, functionCutMI, functionCopyMI;
	private Menuitem acquireLockMI;
	Toolbarbutton newB, saveB, viewPreviewB, viewXmlB, deleteB;
	private Menu fileNewMenu;

	private boolean authorMode;

	Tree viewTree;

	LayoutRegion north, west, center, propertyEditor;
	private LayoutRegion viewTreeRegion, authoringRegion;
	Radiogroup northRG;
	Hbox northHB;
	Listbox addFuncLB;
	Html funcHtml;
	Menupopup categoryTreePopup;
	Menuitem categoryPasteMI;
	Window thisWindow;
	private Menu functionAddMenu;
	private Menupopup addMenuPopup;
	Menuitem disabledFunctionAddMenu = new Menuitem("Add");
	private Popup viewStats;
	private Label lastModifiedL, lastRunL, runCountL, minimumL, averageL, maximumL;
	private Column functionPropertyNameColumn;
	private static final String REVIEWMODE_FULL = "full";
	private static final String REVIEWMODE_QUICK = "quick";
	private String reviewMode = REVIEWMODE_FULL;
	private List<Row> functionPropertyRows;
	private DesktopObserver dObs;
	private LayoutRegion problemPanel;

	LibrariesFile librariesFile;
	SurveyorLibrary library;

	private static final String RICH_TEXT_EDITOR_WARNING = "Using the rich text editor in Internet Explorer may cause Velocity code in templates to be lost. "
			+ "Would you still like to open the rich text editor?";

	Observer newViewObserver = new Observer() {
		public void update(Observable o, Object mapObj) {
			// Checked first so that without the authoring capability nothing is created or added
			// to the tree.
			requireAuthoring();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) mapObj;
			ViewCategory vc = (ViewCategory) map.get("category");
			ViewInfo newViewInfo = vc.createUnsavedView((String) map.get("text"));
			// The new view starts disabled and unsaved; the category's tree item is found by the
			// category object itself.
			newViewInfo.setEnabled(false);
			// Set newly created view date to current time.
			newViewInfo.setChangedOn(new Date());
			Treeitem catTreeItem = treeItemMap.get(vc);

			addViewToCategoryTreeItem(newViewInfo, catTreeItem);
		}
	};

	Observer renameCategoryObserver = new Observer() {
		public void update(Observable o, Object mapObj) {
			requireAuthoring();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) mapObj;
			ViewCategory vc = (ViewCategory) map.get("category");
			// Capture the old name before setName, because the role rename and the CategoryEvent
			// both need it.
			String oldName = vc.getName();
			String newName = (String) map.get("text");
			vc.setName(newName);
			App.getViews().updateCategory(vc);
			Treeitem ti = treeItemMap.get(vc);
			// Detach the old tree item so the renamed category is inserted afresh rather than
			// shown twice.
			ti.setParent(null);
			updateTreeWithNewCategory(vc, true);

			CategoryEvent ce = new CategoryEvent(vc, thisWindow);
			ce.setRename(true);
			ce.setOldName(oldName);
			Roles roles = Roles.getInstance();
			roles.renameCategoryName(oldName, newName);
			Events.throwEventAsynch(ce);

			ZKUtils.logUserAction("rename category", oldName + "to" + newName);
		}
	};

	private Menuitem autoExpandMI;

	static {
		modeTips.put(PropertyMode.UNSET, "This has no value and will not appear as an input.");
		modeTips.put(PropertyMode.PROMPT,
				"This will be prompted for. The input will be initialized with the specified value.");
		modeTips.put(PropertyMode.PRESET, "This has been defined with the specified value.");
		modeTips.put(PropertyMode.PICK_LIST, "This will limit the user to one of the specified list items.");
		modeTips.put(PropertyMode.USER, "This will prompt the user for its value.");
	}

	public static boolean hasLicensedAccess() {
		return Licensing.hasCapability(LicenseCapability.VIEW_BROWSE)
				|| Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR)
				|| Licensing.hasCapability(LicenseCapability.VIEW_IMPORT)
				|| Licensing.hasCapability(LicenseCapability.VIEW_EXPORT);
	}

	private static void requireLicensedAccess() {
		// Use the specific Views capability in the thrown exception.
		if (!hasLicensedAccess()) {
			Licensing.requireCapability(LicenseCapability.VIEW_BROWSE);
		}
	}

	private static void requireAuthoring() {
		Licensing.requireCapability(LicenseCapability.VIEW_AUTHOR);
	}

	/**
	 * The licence is checked again on top of authorMode at each call.
	 */
	private boolean isAuthoringEnabled() {
		return authorMode && Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR);
	}

	private void initializeLicensedMode() {
		// Authoring mode follows the VIEW_AUTHOR capability alone; browse, import and export only
		// affect individual controls.
		authorMode = Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR);
		configureLicensedMode();
	}

	@Override
	public void onCreate() throws Exception {
		super.onCreate();
		// The privilege and licence checks come before any wiring, so an unlicensed user never
		// gets a populated window.
		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_VIEWS);
		requireLicensedAccess();
		thisWindow = this;
		fileNewMenu = (Menu) getFellow("fileNewMenu");
		fileRenameCategoryMI = (Menuitem) getFellow("fileRenameCategoryMI");
		fileSaveAllMI = (Menuitem) getFellow("fileSaveAllMI");
		fileImportMI = (Menuitem) getFellow("fileImportMI");
		fileExportMI = (Menuitem) getFellow("fileExportMI");
		reviewMI = (Menuitem) getFellow("reviewMI");
		newB = (Toolbarbutton) getFellow("newB");
		saveB = (Toolbarbutton) getFellow("saveB");
		autoExpandMI = (Menuitem)getFellow("autoExpandMI");
		viewPreviewB = (Toolbarbutton) getFellow("viewPreviewB");
		viewXmlB = (Toolbarbutton) getFellow("viewXmlB");
		deleteB = (Toolbarbutton) getFellow("deleteB");
		viewTree = (Tree) getFellow("viewTree");
		rootTC = (Treechildren) getFellow("rootTC");
		viewTreeRegion = (LayoutRegion) getFellow("viewTreeRegion");
		authoringRegion = (LayoutRegion) getFellow("authoringRegion");
		northHB = (Hbox) getFellow("northHB");
		northRG = (Radiogroup) getFellow("northRG");
		north = (LayoutRegion) getFellow("north");
		west = (LayoutRegion) getFellow("west");
		center = (LayoutRegion) getFellow("center");
		propertyEditor = (LayoutRegion) getFellow("propertyEditor");
		problemPanel = (LayoutRegion) getFellow("problemPanel");
		addFuncLB = (Listbox) getFellow("addFuncLB");
		funcHtml = (Html) getFellow("funcHtml");

		categoryTreePopup = (Menupopup) getFellow("categoryTreePopup");
		categoryPasteMI = (Menuitem) getFellow("categoryPasteMI");
		viewPreviewMI = (Menuitem) getFellow("viewPreviewMI");
		viewStats = (Popup) getFellow("viewStats");
		lastModifiedL = (Label) getFellow("lastModifiedL");
		lastRunL = (Label) getFellow("lastRunL");
		runCountL = (Label) getFellow("runCountL");
		minimumL = (Label) getFellow("minimumL");
		averageL = (Label) getFellow("averageL");
		maximumL = (Label) getFellow("maximumL");

		// Must run after the fellows are looked up, because configureLicensedMode changes those
		// components.
		initializeLicensedMode();

		// populate the tree with the various views
		List<ViewCategory> sortedCats = new ArrayList<ViewCategory>();
		sortedCats.addAll(App.getViews().getCategories());
		Collections.sort(sortedCats, UIUtils.VEIW_CATEGORY_COMPARATOR);
		for (ViewCategory c : sortedCats) {
			createCategoryTreeNode(c).setParent(rootTC);
		}
		// Only the exact string "true" turns auto-expand on.
		if ("true".equals(App.getConfig().getCombinedProps().get("views.autoexpand")))
			autoExpandMI.setChecked(true);

		if (authorMode) {
			Map<String, Collection<String>> funcCats = App.getConfig().getFunctionCategories();
			// "All" uses the wildcard pattern and is selected initially, so the function list
			// starts unfiltered.
			addRadio("All", Collections.singleton("*"), northRG).setSelected(true);
			for (Map.Entry<String, Collection<String>> entry : funcCats.entrySet()) {
				addRadio(entry.getKey(), entry.getValue(), northRG);
			}
			addRadio("Scripting", Collections.<String> emptyList(), northRG);
			showFilteredFunctions();

			// add any global pop ups
			if (getFellowIfAny("functionTreePopup") == null) {
				appendChild(createFunctionTreePopup());
				appendChild(createViewTreePopup());
			}
		}

		// Handler failures are logged, warning with the message and debug with the stack trace,
		// and not rethrown.
		Observer eventObserver = new Observer() {
			public void update(Observable o, Object arg) {
				if (arg instanceof CategoryEvent) {
					try {
						handleEvent((CategoryEvent) arg);
					} catch (IOException e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
				} else if (arg instanceof ViewEvent) {
					try {
						handleEvent((ViewEvent) arg);
					} catch (IOException e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
				} else if (arg instanceof LockEvent) {
					try {
						handleEvent((LockEvent) arg);
					} catch (SuspendNotAllowedException e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					} catch (InterruptedException e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
				}
			}
		};
		dObs = new DesktopObserver(getDesktop(), eventObserver);
		addEventListeners(dObs);
		// reset the window position when the client info changes
		addEventListener("onClientInfo", new EventListener() {

			public void onEvent(Event event) throws Exception {
				setPosition(null);
			}

		});

		viewStats.addEventListener("onOpen", new EventListener() {

			public void onEvent(Event event) throws Exception {
				// The popup may open with nothing selected, so stats are filled only for a
				// selection.
				if (viewTree.getSelectedItem() != null)
					populateViewStats(viewTree.getSelectedItem().getValue());
			}
		});

		deleteB.addEventListener("onClick", new EventListener() {

			public void onEvent(Event event) throws Exception {
				deleteOnclick();
			}
		});

		addFuncLB.addEventListener("onSelect", new EventListener() {
			public void onEvent(Event event) throws Exception {
				showFunctionDescription(addFuncLB.getSelectedItem());
			}
		});

		disabledFunctionAddMenu.setDisabled(true);
		librariesFile = App.getSurveyorLibraries();
		library = librariesFile.getLibraries();

	}

	private void configureLicensedMode() {
		boolean canBrowse = Licensing.hasCapability(LicenseCapability.VIEW_BROWSE);
		boolean canExecute = Licensing.hasCapability(LicenseCapability.VIEW_EXECUTE);
		boolean canImport = Licensing.hasCapability(LicenseCapability.VIEW_IMPORT);
		boolean canExport = Licensing.hasCapability(LicenseCapability.VIEW_EXPORT);

		fileNewMenu.setVisible(authorMode);
		fileRenameCategoryMI.setVisible(authorMode);
		fileSaveAllMI.setVisible(authorMode);
		reviewMI.setVisible(authorMode);
		newB.setVisible(authorMode);
		saveB.setVisible(authorMode);
		deleteB.setVisible(authorMode);
		// Import and export are both hidden and disabled, so an unlicensed item stays inactive
		// even if shown by other means.
		fileImportMI.setVisible(canImport);
		fileImportMI.setDisabled(!canImport);
		fileExportMI.setVisible(canExport);
		fileExportMI.setDisabled(!canExport);
		viewPreviewMI.setVisible(canExecute);
		viewPreviewB.setVisible(canExecute);
		viewXmlB.setVisible(canBrowse);
		// Without authoring the editing region is hidden by style and the tree takes the full
		// width.
		authoringRegion.setStyle(authorMode ? "padding:0px" : "display:none;padding:0px");
		viewTreeRegion.setSize(authorMode ? "35%" : "100%");

		if (!authorMode) {
			setTitle("Manage Views");
		}
	}

	/**
	 * CANCEL stops the event and keeps the window open; NO lets it close without saving; YES saves
	 * each modified view and then lets it close.
	 */
	public void exitClicked(Event event) throws InterruptedException {
		Set<ViewInfo> modifiedViews = getModifiedViews();
		if (!modifiedViews.isEmpty()) {
			int response = Messagebox.show("Do you wish to save changes to modified views?", "Exit?", Messagebox.YES
					| Messagebox.NO | Messagebox.CANCEL, "z-messagebox-icon z-messagebox-question");
			if (response == Messagebox.CANCEL) {
				event.stopPropagation();
			} else if (response == Messagebox.YES) {
				for (ViewInfo v : modifiedViews) {
					saveView(v);
				}
			}
		}
	}

	@Override
	public void onClose() {
		// Preview windows get their own onClose first, so they are closed along with this window.
		for (PreviewWindow w : getPreviewWindows()) {
			org.zkoss.zk.ui.event.Events.sendEvent(new Event("onClose", w));
		}
		super.onClose();
	}

	@Override
	public void cleanup() {
		super.cleanup();

		// dObs is null when onCreate failed before registering the observer.
		if (dObs != null) {
			Events.removeEventListener(dObs);
		}
		for (PreviewWindow w : getPreviewWindows()) {
			w.cleanup();
		}
		getAttributes().clear();

		// Release only locks this window holds on view-store views, and broadcast a lock ViewEvent
		// so other windows refresh their lock markers.
		for (Object o : treeItemMap.keySet()) {
			if (o instanceof ViewInfo) {
				ViewInfo vi = (ViewInfo) o;
				if (vi.isFromViewstore()) {
					WindowLock lock = App.getViews().getLock(vi);
					if (lock.isLockedByMe(this)) {
						lock.unlock();

						// send event to refresh lock on the tree
						ViewEvent ve = new ViewEvent(vi, this);
						ve.setLock(true);
						Events.throwEventAsynch(ve);

					}
				}
			}
		}

	}

	@Override
	public void destroy() {
		// Destroy goes through the same close path, so preview windows are closed here too.
		onClose();
	}

	private void addEventListeners(DesktopObserver obs) {
		Events.addEventListener(CategoryEvent.class, obs);
		Events.addEventListener(ViewEvent.class, obs);
		Events.addEventListener(LockEvent.class, obs);
	}

	/**
	 * For a non-empty label each entry is trimmed and appended after a comma to the radio's
	 * current value; an empty label keeps only the last entry, untrimmed. An empty collection, as
	 * for "Scripting", leaves the value unset.
	 */
	private Radio addRadio(String label, Collection<String> csv, Radiogroup rg) {
		final Radio r = new Radio(label);
		r.setStyle("padding:2px 3px");
		for (String s : csv) {
			if (label.length() == 0)
				r.setValue(s);
			else
				r.setValue(r.getValue() + "," + s.trim());
		}
		r.setParent(rg);
		return r;
	}

	/**
	 * Each entry is a glob where only "*" is widened, to ".*"; any other regex characters keep
	 * their regex meaning. matches() needs the whole name to fit, so "chart*" matches "chartBar"
	 * but not "mychart". A name matching several patterns is added once per pattern.
	 */
	Collection<String> filterFunctions(String[] strs) {
		List<String> ret = new ArrayList<String>();
		for (String pat : strs) {
			pat = StringUtils.strReplace(pat, "*", ".*");
			Pattern p = Pattern.compile(pat);
			for (String funcName : FunFactory.functions.keySet()) {
				// "ichart" and names the capability policy hides from the catalog never appear,
				// whatever the pattern.
				if (funcName.equals("ichart") || !ViewCapabilityPolicy.isFunctionVisibleInCatalog(funcName))
					continue;
				Matcher m = p.matcher(funcName);
				if (m.matches()) {
					ret.add(funcName);
				}
			}
		}
		return ret;
	}

}
