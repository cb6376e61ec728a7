/*
 * Implements the window where users browse view categories, views and the function trees inside
 * each view, and, when licensed to author, edit function properties, rearrange functions and save
 * views. The tree is built lazily: categories at creation, views when a category opens, and
 * function nodes when a view opens. treeItemMap links every model object to its Treeitem, so
 * handlers can walk from a function up to its view or category. Every edit goes through
 * setChanged, which takes the view's lock before anything is modified. Saves go to the view store
 * and are followed by ViewEvent or CategoryEvent broadcasts, and the same events from other
 * windows arrive through a DesktopObserver and update this window's local copies. onCreate must
 * run first because it looks up every component field and fixes authorMode from the licence.
 */
package com.sl.surveyor.ui.view;

import com.sl.security.Roles;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Named;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.source.Datasource.Status;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.impl.AnnotateFunction;
import com.sl.surveyor.functions.impl.AnnotateFunctionDef;
import com.sl.surveyor.functions.impl.AppendFunctionDef;
import com.sl.surveyor.functions.impl.ChartFunction;
import com.sl.surveyor.functions.impl.ClauseGeneratorFunctionDef;
import com.sl.surveyor.functions.impl.DasStartDailyRunFunctionDef;
import com.sl.surveyor.functions.impl.DoFunction;
import com.sl.surveyor.functions.impl.DoFunctionDef;
import com.sl.surveyor.functions.impl.ElseFunction;
import com.sl.surveyor.functions.impl.ElseFunctionDef;
import com.sl.surveyor.functions.impl.ElseIfFunction;
import com.sl.surveyor.functions.impl.ElseIfFunctionDef;
import com.sl.surveyor.functions.impl.ForEachFunction;
import com.sl.surveyor.functions.impl.GetDataFunctionDef;
import com.sl.surveyor.functions.impl.GetGroupDataFunctionDef;
import com.sl.surveyor.functions.impl.GetInstanceDataFunctionDef;
import com.sl.surveyor.functions.impl.GetObjectDataFunction;
import com.sl.surveyor.functions.impl.GetSpreadsheetDataFunction;
import com.sl.surveyor.functions.impl.GetSpreadsheetDataFunctionDef;
import com.sl.surveyor.functions.impl.IChartFunction;
import com.sl.surveyor.functions.impl.IfFunction;
import com.sl.surveyor.functions.impl.IfFunctionDef;
import com.sl.surveyor.functions.impl.InFunction;
import com.sl.surveyor.functions.impl.InFunctionDef;
import com.sl.surveyor.functions.impl.LoadFunction;
import com.sl.surveyor.functions.impl.LoopFunction;
import com.sl.surveyor.functions.impl.LoopFunctionDef;
import com.sl.surveyor.functions.impl.PropertyFunction;
import com.sl.surveyor.functions.impl.PropertyFunctionDef;
import com.sl.surveyor.functions.impl.ReportWriterFunction;
import com.sl.surveyor.functions.impl.SaveFunction;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunctionDef;
import com.sl.surveyor.functions.impl.TemplateFunction;
import com.sl.surveyor.functions.impl.ThenFunction;
import com.sl.surveyor.functions.impl.ThenFunctionDef;
import com.sl.surveyor.functions.impl.VariableFunction;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.UnavailableAnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.UnavailableInterval;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.JobStats;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.LibrarySelector;
import com.sl.surveyor.ui.MessageWindow;
import com.sl.surveyor.ui.MetricSelector;
import com.sl.surveyor.ui.ObjectTypeSelector;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;
import com.sl.surveyor.ui.spreadsheet.FileOpenDialog;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.TimeFormatter;
import com.sl.util.Pair;
import com.sl.util.Utils;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.MinimizeEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Bandbox;
import org.zkoss.zul.Bandpopup;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Separator;
import org.zkoss.zul.SimpleConstraint;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timebox;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;
import org.zkoss.zul.impl.NumberInputElement;

/**
 * Holds the state shared by all handlers: the tree-item map, component references looked up in
 * onCreate, the current property rows and the review mode. Most handlers read the tree's current
 * selection rather than taking arguments, so they assume the selection is the item the user
 * right-clicked or chose.
 */
public class ManageViewsWindow extends SurveyorWindow {
	private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);

	private static final String COMMON_TAB_SELECTED = "commonTabSelected";
	/**
	 * Attribute keys of open preview windows start with this text; getPreviewWindowId builds such
	 * keys and getPreviewWindows collects every attribute whose key starts with it.
	 */
	private static final String PREVIEW_WINDOW_PREFIX = "preview_";
	private static final String LOCK_ICON = "/images/lock.gif";
	private static final String FATAL_OVERLAY_ICON = "/images/fatal_overlay.png";
	private static final String WARN_ICON = "/images/Alert or Warning 1 16 n p.png";

	private static final long serialVersionUID = 1L;

	/**
	 * Tooltip text for each property mode, filled by the static block and read when a row is built
	 * and again when its mode changes; a mode with no entry gets a null tooltip.
	 */
	private static Map<PropertyMode, String> modeTips = new HashMap<PropertyMode, String>();

	/**
	 * Resource bundle passed to UIUtils.getPropertyDesc to find the help text shown in each
	 * property name's popup.
	 */
	ResourceBundle propsBundle = ResourceBundle.getBundle("functionProperties");
	/**
	 * Maps each category, view and function object to its Treeitem. Every node creator registers
	 * its object here, and every removal path must drop the entries, because getView,
	 * getCategoryOf, navigateTo and the icon updaters find items only through this map. Keys use
	 * the objects' own equals and hashCode.
	 */
	Map<Object, Treeitem> treeItemMap = new HashMap<Object, Treeitem>();
	/**
	 * Children of this node are only category items; getAvailableCategories and
	 * getCategoryTreeitem cast every child's value to ViewCategory.
	 */
	Treechildren rootTC;
	Menu functionPasteMenu;
	Menuitem viewPreviewMI, viewSaveMI, viewPasteMI, viewRevertMI;
	private Menuitem fileRenameCategoryMI, fileSaveAllMI, fileImportMI, fileExportMI, reviewMI;
	Menuitem functionMoveUpMI, functionMoveDownMI, functionDeleteMI, functionCutMI, functionCopyMI;
	private Menuitem acquireLockMI;
	Toolbarbutton newB, saveB, viewPreviewB, viewXmlB, deleteB;
	private Menu fileNewMenu;

	/**
	 * Fixed once from the VIEW_AUTHOR capability during onCreate; decides whether context menus,
	 * drop targets and authoring controls exist at all, while isAuthoringEnabled also rechecks the
	 * licence at the time of use.
	 */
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
	/**
	 * Self reference usable inside anonymous listeners; it is the event source compared against in
	 * handleEvent and the owner passed to lock checks.
	 */
	Window thisWindow;
	private Menu functionAddMenu;
	private Menupopup addMenuPopup;
	/**
	 * Greyed placeholder that the function popup swaps in where the real Add menu sits whenever
	 * the selected function allows no additions, and swaps out again when it does.
	 */
	Menuitem disabledFunctionAddMenu = new Menuitem("Add");
	private Popup viewStats;
	private Label lastModifiedL, lastRunL, runCountL, minimumL, averageL, maximumL;
	private Column functionPropertyNameColumn;
	private static final String REVIEWMODE_FULL = "full";
	private static final String REVIEWMODE_QUICK = "quick";
	/**
	 * "full" lists every property in the grid; "quick" hides unset properties. reviewClicked
	 * switches it and createFunctionPropertyGrid compares against the literal "full".
	 */
	private String reviewMode = REVIEWMODE_FULL;
	/**
	 * Rows of the property grid now on screen, each carrying its PropertyDef in the "prop"
	 * attribute. Rebuilt by showPropertiesPanel and searched by updateDependentProperties and the
	 * id-row rebuild to find a row by its property.
	 */
	private List<Row> functionPropertyRows;
	/**
	 * Kept so cleanup can unregister the same observer from the event bus.
	 */
	private DesktopObserver dObs;
	private LayoutRegion problemPanel;

	/**
	 * Loaded at the end of onCreate; library is replaced after an import merges new entries, so
	 * later path lookups see them.
	 */
	LibrariesFile librariesFile;
	SurveyorLibrary library;

	private static final String RICH_TEXT_EDITOR_WARNING = "Using the rich text editor in Internet Explorer may cause Velocity code in templates to be lost. "
			+ "Would you still like to open the rich text editor?";

	/**
	 * Called by CreateViewWindow with a map holding the chosen "category" and the typed "text".
	 * The view is created unsaved, so it lives only in this window until saveView creates it in
	 * the store.
	 */
	Observer newViewObserver = new Observer() {
		public void update(Observable o, Object mapObj) {
			requireAuthoring();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) mapObj;
			ViewCategory vc = (ViewCategory) map.get("category");
			ViewInfo newViewInfo = vc.createUnsavedView((String) map.get("text"));
			// A new view starts hidden from end users; handleViewOnCheckEvent refuses to show it
			// until it has been saved.
			newViewInfo.setEnabled(false);
			// Set newly created view date to current time.
			newViewInfo.setChangedOn(new Date());
			// The category item may be closed; addViewToCategoryTreeItem then opens it instead of
			// inserting a single node.
			Treeitem catTreeItem = treeItemMap.get(vc);

			addViewToCategoryTreeItem(newViewInfo, catTreeItem);
		}
	};

	/**
	 * Called by RenameCategoryWindow with "category" and the new "text". The store is updated
	 * first, then the tree node is rebuilt, then other windows and the role table are told the old
	 * and new names.
	 */
	Observer renameCategoryObserver = new Observer() {
		public void update(Observable o, Object mapObj) {
			requireAuthoring();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) mapObj;
			ViewCategory vc = (ViewCategory) map.get("category");
			String oldName = vc.getName();
			String newName = (String) map.get("text");
			vc.setName(newName);
			App.getViews().updateCategory(vc);
			Treeitem ti = treeItemMap.get(vc);
			// The old item is detached before a fresh item is created; createCategoryTreeNode
			// replaces the map entry for the same category, and updateTreeWithNewCategory inserts
			// it at its alphabetical place and selects it.
			ti.setParent(null);
			updateTreeWithNewCategory(vc, true);

			// The event carries the old name because receiving windows look the category up by
			// name, and under the old name they still hold it.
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

	/**
	 * True when any one of the four view capabilities is held, so a user with only import or only
	 * export can still open the window.
	 */
	public static boolean hasLicensedAccess() {
		return Licensing.hasCapability(LicenseCapability.VIEW_BROWSE)
				|| Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR)
				|| Licensing.hasCapability(LicenseCapability.VIEW_IMPORT)
				|| Licensing.hasCapability(LicenseCapability.VIEW_EXPORT);
	}

	/**
	 * Returns without effect when hasLicensedAccess holds; otherwise it asks for the browse
	 * capability.
	 */
	private static void requireLicensedAccess() {
		// Use the specific Views capability in the thrown exception.
		if (!hasLicensedAccess()) {
			Licensing.requireCapability(LicenseCapability.VIEW_BROWSE);
		}
	}

	/**
	 * Called at the start of every mutating handler and again after modal dialogs return, so the
	 * check also covers the moment the change is applied.
	 */
	private static void requireAuthoring() {
		Licensing.requireCapability(LicenseCapability.VIEW_AUTHOR);
	}

	/**
	 * Both the creation-time mode and the current licence must allow authoring; the properties
	 * panels return early when this is false.
	 */
	private boolean isAuthoringEnabled() {
		return authorMode && Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR);
	}

	/**
	 * configureLicensedMode reads authorMode, so the flag must be set first.
	 */
	private void initializeLicensedMode() {
		authorMode = Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR);
		configureLicensedMode();
	}

	@Override
	public void onCreate() throws Exception {
		super.onCreate();
		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_VIEWS);
		requireLicensedAccess();
		// Set before anything else uses it; the anonymous observers and lock calls rely on it.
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

		// Must follow the getFellow calls because configureLicensedMode changes the visibility of
		// the components just bound.
		initializeLicensedMode();

		// populate the tree with the various views
		List<ViewCategory> sortedCats = new ArrayList<ViewCategory>();
		// Only category nodes are created here, each closed; their views are built by the onOpen
		// listener in createCategoryTreeNode.
		sortedCats.addAll(App.getViews().getCategories());
		Collections.sort(sortedCats, UIUtils.VIEW_CATEGORY_COMPARATOR);
		for (ViewCategory c : sortedCats) {
			createCategoryTreeNode(c).setParent(rootTC);
		}
		// The "views.autoexpand" setting must be exactly "true"; the menu item's checked state
		// later decides whether function nodes open expanded when a view is opened or pasted into.
		if ("true".equals(App.getConfig().getCombinedProps().get("views.autoexpand")))
			autoExpandMI.setChecked(true);

		if (authorMode) {
			Map<String, Collection<String>> funcCats = App.getConfig().getFunctionCategories();
			// The "All" radio matches every function through the "*" pattern; the configured
			// categories follow, and "Scripting" carries no patterns because showFilteredFunctions
			// lists script libraries for it instead.
			addRadio("All", Collections.singleton("*"), northRG).setSelected(true);
			for (Map.Entry<String, Collection<String>> entry : funcCats.entrySet()) {
				addRadio(entry.getKey(), entry.getValue(), northRG);
			}
			addRadio("Scripting", Collections.<String> emptyList(), northRG);
			// Runs after the radios exist because it reads the selected radio; "All" was just
			// selected.
			showFilteredFunctions();

			// add any global pop ups
			if (getFellowIfAny("functionTreePopup") == null) {
				appendChild(createFunctionTreePopup());
				appendChild(createViewTreePopup());
			}
		}

		// Dispatches by event class to the matching handleEvent; their IOException,
		// SuspendNotAllowedException and InterruptedException are logged and not rethrown, so one
		// failed update does not stop later events.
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
		// The observer is registered for the three event classes that other windows broadcast, and
		// removed again in cleanup.
		dObs = new DesktopObserver(getDesktop(), eventObserver);
		addEventListeners(dObs);
		// reset the window position when the client info changes
		addEventListener("onClientInfo", new EventListener() {

			public void onEvent(Event event) throws Exception {
				setPosition(null);
			}

		});

		// Fills the statistics popup only when it opens, with whatever tree item is selected then;
		// populateViewStats ignores anything that is not a view.
		viewStats.addEventListener("onOpen", new EventListener() {

			public void onEvent(Event event) throws Exception {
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

		// The placeholder keeps the Add entry visible but unusable for functions that accept no
		// children.
		disabledFunctionAddMenu.setDisabled(true);
		librariesFile = App.getSurveyorLibraries();
		// The root library is kept so imports can resolve library paths against it.
		library = librariesFile.getLibraries();

	}

	/**
	 * Shows authoring controls only in author mode; import and export are both hidden and disabled
	 * when not licensed; preview needs the execute capability and the XML viewer the browse
	 * capability.
	 */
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
		fileImportMI.setVisible(canImport);
		fileImportMI.setDisabled(!canImport);
		fileExportMI.setVisible(canExport);
		fileExportMI.setDisabled(!canExport);
		viewPreviewMI.setVisible(canExecute);
		viewPreviewB.setVisible(canExecute);
		viewXmlB.setVisible(canBrowse);
		// Without authoring, the editing region is hidden by style and the tree region takes the
		// full width.
		authoringRegion.setStyle(authorMode ? "padding:0px" : "display:none;padding:0px");
		viewTreeRegion.setSize(authorMode ? "35%" : "100%");

		// In author mode the title already on the window is kept.
		if (!authorMode) {
			setTitle("Manage Views");
		}
	}

	/**
	 * Asks only when some loaded view has unsaved changes. CANCEL stops the exit event from
	 * propagating; NO continues without saving; YES saves each view in turn, and saveView may
	 * itself show a dialog or decline, after which the exit still continues.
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
		for (PreviewWindow w : getPreviewWindows()) {
			org.zkoss.zk.ui.event.Events.sendEvent(new Event("onClose", w));
		}
		super.onClose();
	}

	@Override
	public void cleanup() {
		super.cleanup();

		if (dObs != null) {
			Events.removeEventListener(dObs);
		}
		for (PreviewWindow w : getPreviewWindows()) {
			w.cleanup();
		}
		// The preview windows are read from the attributes, so the attributes are cleared only
		// after those windows have been cleaned up.
		getAttributes().clear();

		for (Object o : treeItemMap.keySet()) {
			if (o instanceof ViewInfo) {
				ViewInfo vi = (ViewInfo) o;
				// Only views that came from the store can carry a lock.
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
		onClose();
	}

	/**
	 * The same observer handles all three event kinds; it filters by class itself.
	 */
	private void addEventListeners(DesktopObserver obs) {
		Events.addEventListener(CategoryEvent.class, obs);
		Events.addEventListener(ViewEvent.class, obs);
		Events.addEventListener(LockEvent.class, obs);
	}

	/**
	 * Builds a filter radio whose value holds a comma-separated list of function-name patterns.
	 * With a non-empty label each entry is trimmed and appended after a comma to the radio's
	 * current value; the empty-label branch overwrites the value, so only the last entry is kept,
	 * untrimmed.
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
	 * Turns each pattern into a regular expression by replacing "*" with ".*", so "get-*" matches
	 * "get-data" but not "table"; other regex characters pass through unchanged. Every pattern is
	 * matched against all registered function names, so a name matched by two patterns is listed
	 * twice. "ichart" and names the capability policy hides are never offered.
	 */
	Collection<String> filterFunctions(String[] strs) {
		List<String> ret = new ArrayList<String>();
		for (String pat : strs) {
			pat = StringUtils.strReplace(pat, "*", ".*");
			Pattern p = Pattern.compile(pat);
			for (String funcName : FunFactory.functions.keySet()) {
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


    /**
     * Refills the function palette for the selected filter radio. Each item's value is an XML
     * snippet; dropping the item on the tree parses that snippet with
     * FunctionUtils.getOuterFunction, so the snippet decides the new function's initial structure
     * and properties.
     */
    public void showFilteredFunctions()
    {
        // Items are removed one at a time from the front until none remain.
        while (addFuncLB.getItemCount() > 0)
            addFuncLB.removeItemAt(0);

        Radio filterItem = northRG.getSelectedItem();

        // The Scripting radio lists script libraries instead of matching function names.
        if (filterItem.getLabel().equals("Scripting"))
        {
            buildScriptLI(App.getSurveyorLibraries().getLibraries());
            return;
        }

        Map<String, FunctionDef> funcMap = FunFactory.functions;

        String radioValue = (String) filterItem.getValue();
        // The radio's value is split on commas into the patterns built by addRadio.
        Collection<String> matches = filterFunctions(radioValue.split(","));

        for (String funcName : matches)
        {
            FunctionDef funcDef = funcMap.get(funcName);

            // don't offer starting a daily run when running as surveyor, nor the nested clause functions
            if (funcDef instanceof DasStartDailyRunFunctionDef && App.isSurveyor()
                    || funcDef instanceof ThenFunctionDef
                    || funcDef instanceof ElseFunctionDef
                    || funcDef instanceof ElseIfFunctionDef
                    || funcDef instanceof InFunctionDef
                    || funcDef instanceof ClauseGeneratorFunctionDef
                    || funcDef instanceof AppendFunctionDef
                    || funcDef instanceof DoFunctionDef)
                continue;

            Listitem li;
            // If and loop are offered as ready-made skeletons with their clause children. The
            // drop-as-parent code depends on a loop's do clause being its second input and an if's
            // then clause being its first.
            if (funcDef instanceof IfFunctionDef)
                li = new Listitem("if-then-else", "<if><then /><else /></if>");

            else if (funcDef instanceof LoopFunctionDef)
                li = new Listitem("loop-in-do", "<loop collapse-content='true'><in type='group' /><do /></loop>");

            else if (funcDef instanceof GetDataFunctionDef || funcDef instanceof GetGroupDataFunctionDef || funcDef instanceof GetInstanceDataFunctionDef)
            {
                List<ObjectType> types = new ArrayList<ObjectType>();
                types = App.getData().getObjectTypes().getChildren();
                if (types.isEmpty())
                    li = new Listitem(funcName, "<" + funcName + " />");
                else if (types.size() == 1)
                {
                    ObjectType type = types.get(0);
                    li = new Listitem(funcName, "<" + funcName + " object-type='/" + type.getName() + "' />");
                }
                else if (types.contains(ObjectType.SYSTEM))
                    li = new Listitem(funcName, "<" + funcName + " object-type='prompt:/system' />");
                else
                {
                    ObjectType type = types.get(0);
                    li = new Listitem(funcName, "<" + funcName + " object-type='prompt:/" + type.getName() + "' />");
                }
            }
            else
                li = new Listitem(funcName, "<" + funcName + " />");

            li.setParent(addFuncLB);

            // The drag type must match the droppable lists set on tree cells: a view cell accepts
            // only "function" and "data-function", so property and annotation items can be dropped
            // only on function cells that list those types.
            if (funcDef instanceof PropertyFunctionDef)
                li.setDraggable("property");
            else if (funcDef instanceof SimpleDataFunctionDef || funcDef instanceof GetSpreadsheetDataFunctionDef)
                li.setDraggable("data-function");
            else if (funcDef instanceof AnnotateFunctionDef)
                li.setDraggable("annotation");
            else
                li.setDraggable("function");

            // Deprecated functions stay available but are shown in red with the reason as tooltip.
            if ( funcDef.getDeprecationMessage() != null )
            {
            	li.setTooltiptext("Deprecated: " + funcDef.getDeprecationMessage()) ;
            	((Listcell)li.getFirstChild()).setStyle("color:red");
            }
        }
    }



    /**
     * Lists every script leaf under the root library, sorted by name ignoring case, as scripting
     * items whose XML names the library path. Libraries the capability policy hides are skipped.
     */
    private void buildScriptLI(SurveyorLibrary rootLibrary)
    {
        List<SurveyorLibrary> libs = new ArrayList<SurveyorLibrary>();
        SurveyorLibrary.getLeafNodes(rootLibrary, SurveyorLibrary.LibraryType.script, libs);
        Collections.sort(libs, new Comparator<SurveyorLibrary>() {
            public int compare(SurveyorLibrary o1, SurveyorLibrary o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (SurveyorLibrary lib : libs)
        {
            if (!ViewCapabilityPolicy.isLibraryScriptVisibleInCatalog(lib.getPath()))
                continue;
            Listitem li = new Listitem(lib.getName(), "<scripting library-script=\"" + lib.getPath() + "\" />");
            li.setParent(addFuncLB);
            li.setDraggable("function");
            li.setTooltiptext(lib.getPath());

            String detailDescription = lib.getDetailDescription();
            if (!StringUtils.isEmpty(detailDescription))
            {
                // The stored description lets showFunctionDescription skip the documentation-file
                // lookup; a library without a detail description falls back to the generic
                // scripting page.
                li.setAttribute("description", detailDescription);
            }
            else
                li.setAttribute("description", getFunctionDescription("scripting"));
        }
    }



    /**
     * Builds a single-row select box for a property; displayItems and values are parallel lists
     * and must be the same length. The initial value is the current value in preset or prompt
     * mode, otherwise the default. A non-null iteratorValue adds a "$iterator" checkbox that
     * replaces the list when checked.
     */
    HtmlBasedComponent getPropertySelectBox(final PropertyDef pd, List<String> displayItems, List<?> values, Object iteratorValue)
    {
        final boolean isIterable = iteratorValue != null;
        HtmlBasedComponent ret = null;
        Object value = null;
        if (pd.isPreset() || pd.isPrompt())
            value = pd.getPropertyValue();
        else if (pd.getDefaultValue() != null)
            value = pd.getDefaultValue();

        // In prompt mode a selection only updates the value the prompt starts with; in other modes
        // it becomes the property value.
        final boolean changingValue = !pd.isPrompt();

        final Listbox lb = new Listbox();
        lb.setMold("select");
        lb.setRows(1);
        lb.setStyle("border: 1px solid #E3E3E3");

        for (int i = 0; i < displayItems.size(); i++)
        {
            Listitem li = new Listitem(displayItems.get(i), values.get(i));
            if (values.get(i) != null)
                li.setTooltiptext(values.get(i).toString());

            li.setParent(lb);

            // cater for preselection of either string or IntervalDefinition
            if (li.getValue() instanceof String && ((String) li.getValue()).equalsIgnoreCase((String) value))
                li.setSelected(true);
            else if (li.getValue() instanceof IntervalDefinition && ((IntervalDefinition) li.getValue()).isIterator()
                     && value instanceof IntervalDefinition && ((IntervalDefinition) value).isIterator())
                li.setSelected(true);
            else if (value != null && value.equals(li.getValue()))
                li.setSelected(true);
        }

        // When nothing matched, the first item is shown selected; the property itself is unchanged
        // until the user actually picks an item.
        if ( lb.getSelectedIndex() == -1 && lb.getItemCount() > 0 )
        	lb.setSelectedIndex(0);

        if ( lb.getSelectedIndex() != -1 )
        {
        	Object selValue = lb.getSelectedItem().getValue();
        	// The tooltip shows a Named value's name, otherwise the value's own text.
        	if ( selValue instanceof Named )
        		selValue = ((Named)selValue).getName();
        	lb.setTooltiptext(selValue.toString());
        }

        // Every selection writes through setNewPropertyValue; the tooltip is then set to the name
        // of a Named value, or cleared for other values.
        lb.addEventListener("onSelect", new EventListener() {

            public void onEvent(Event event) throws Exception
            {
                Object selValue = lb.getSelectedItem().getValue();

                setNewPropertyValue(pd, changingValue, selValue);

        		String tooltipStr = "";

        		if ( selValue instanceof Named )
        			tooltipStr = ((Named)selValue).getName();

        		lb.setTooltiptext(tooltipStr);
            }
        });

        if (isIterable)
        {
            final Vbox vb = new Vbox();
            vb.setHflex("true");
            Checkbox iteratorCB = new Checkbox("$iterator");
            if (value != null)
            {
                // The box starts checked when the current value's text is "$iterator" or the value
                // is an interval flagged as an iterator.
                boolean checked = value.toString().equals("$iterator");
                // interval definitions can act as iterators too
                checked = checked || (value instanceof IntervalDefinition && ((IntervalDefinition) value).isIterator());
                iteratorCB.setChecked(checked);
            }

            iteratorCB.setParent(vb);
            iteratorCB.addEventListener("onCheck", new EventListener() {

                public void onEvent(Event event) throws Exception
                {
                    CheckEvent ce = (CheckEvent) event;

                    // Checking stores the iterator value; unchecking stores the listed selection,
                    // which requires at least one item. On failure the message is shown and the
                    // box is checked again, so the property keeps the iterator.
                    try {
                        if (ce.isChecked())
                            setNewPropertyValue(pd, changingValue, iteratorValue);
                        else
                        {
                            if (lb.getItemCount() == 0)
                                throw new IllegalArgumentException("Cannot preset this property when no items have been discovered.");
                            // A list built while the box was checked was never attached, so it is
                            // attached on the first uncheck.
                            if (lb.getParent() == null)
                                lb.setParent(vb);
                            setNewPropertyValue(pd, changingValue, lb.getSelectedItem().getValue());
                        }

                        // The list is visible exactly when the iterator box is unchecked.
                        lb.setVisible(!ce.isChecked());

                    }
                    catch (IllegalArgumentException iae)
                    {
                        Messagebox.show(iae.getMessage(), "Error Setting Property", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                        ((Checkbox) ce.getTarget()).setChecked(true);
                    }
                }
            });

            // The list is attached only when the property is not already an iterator.
            if (!iteratorCB.isChecked())
                lb.setParent(vb);
            ret = vb;
        }
        else
            ret = lb;

        return ret;
    }



    /**
     * Shared write path for select boxes. setChanged runs first and takes the view's lock, so a
     * lock held elsewhere throws before the property is touched. After the write the view is
     * revalidated and the problem list refreshed for the function.
     */
    private void setNewPropertyValue(final PropertyDef pd, final boolean changingValue, final Object newValue)
            throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        setChanged(pd.getFunction());

        if (changingValue)
        {
            // Non-prompt path: the value is stored, rows of dependent properties are rebuilt, and
            // the tree label is refreshed because key properties appear in it.
            pd.setPropertyValue(newValue);
            updateDependentProperties(pd);

            updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
        }
        else
        {
            // Prompt path: the mode stays PROMPT with the new initial value, and the function is
            // told so it can react.
            pd.moveToMode(PropertyMode.PROMPT, newValue);
            pd.getFunction().propertyChanged(pd);
        }

        revalidateView(pd.getFunction());
        showProblemsPanel(pd.getFunction());
    }



    /**
     * Clears the property editor except its Caption children; the index advances only past
     * captions, so every other child is removed even as the list shrinks. The preview, XML and
     * delete buttons are disabled and the problem list is dropped, leaving a blank state that each
     * showPropertiesPanel variant builds on.
     */
    void removeAnyFunctionProperties()
    {
        int i = 0;
        while (propertyEditor.getChildren().size() > i)
        {
            Component child = propertyEditor.getChildren().get(i);
            if (child instanceof Caption)
                i++;
            else
                propertyEditor.removeChild(child);
        }

        viewPreviewB.setDisabled(true);
        // The XML button always follows the preview button's disabled state.
        viewXmlB.setDisabled(viewPreviewB.isDisabled());
        viewPreviewMI.setDisabled(true);

        deleteB.setDisabled(true);

        if (problemPanel.getChildren().size() > 0)
            problemPanel.getFirstChild().setParent(null);
    }



    /**
     * Builds one tab per property group. Grids are created lazily the first time a tab is
     * selected, and the choice of the "common" tab is remembered in a window attribute so the next
     * function opens on the same kind of tab.
     */
    void showPropertiesPanel(final Function f) throws IOException
    {
        if (!isAuthoringEnabled())
            return;

        removeAnyFunctionProperties();

        viewPreviewB.setDisabled(false);
        viewXmlB.setDisabled(viewPreviewB.isDisabled());
        viewPreviewMI.setDisabled(false);

        functionPropertyRows = new ArrayList<Row>();

        Tabbox tabbox = new Tabbox();
        tabbox.setParent(propertyEditor);
        tabbox.setHeight("100%");

        Tabs tabs = new Tabs();
        tabs.setParent(tabbox);

        Tabpanels tabpanels = new Tabpanels();

        Map<String, Collection<PropertyDef>> gp = f.getGroupedProperties();

        for (Map.Entry<String, Collection<PropertyDef>> e : gp.entrySet())
        {
            final Tab tab = new Tab(e.getKey());
            tab.setParent(tabs);
            tab.setAttribute("props", e.getValue());
            tab.addEventListener("onSelect", new EventListener() {

                public void onEvent(Event event) throws Exception
                {
                    Tabpanel tp = tab.getLinkedPanel();
                    if (tp != null && tp.getChildren().isEmpty())
                        createFunctionPropertyGrid(e.getValue()).setParent(tp);
                    // The key written here is the same one read below to restore the tab.
                    setAttribute("commonTabSelected", tab.getLabel().equals("common"));
                }
            });

            Tabpanel tabpanel = new Tabpanel();
            tabpanel.setStyle("padding:0px");
            tabpanel.setParent(tabpanels);
        }

        Boolean commonTabSelected = (Boolean) getAttribute("commonTabSelected");
        if (commonTabSelected == null)
            commonTabSelected = Boolean.FALSE;
        // When the common tab was last in use, the second tab is selected, otherwise the first.
        Tab tab = (Tab) tabs.getChildren().get(commonTabSelected ? 1 : 0); // restore the "common" tab if it was selected last

        tab.setSelected(true);
        // Selecting a tab in code fires no listener, so onSelect is posted; it runs after this
        // method returns, when the panels are attached and the tab's linked panel can be found.
        org.zkoss.zk.ui.event.Events.postEvent("onSelect", tab, null);

        // Panels are attached after all tabs so each tab links to the panel at its own position.
        tabpanels.setParent(tabbox);

        showFunctionDescription(f);
        showProblemsPanel(f);
    }



    /**
     * A scripting function with a library shows that library's detail description; otherwise, or
     * when that is null, the documentation page for the function name is used.
     */
    private void showFunctionDescription(Function f)
    {
        String funcDesc = null;

        if (f instanceof ScriptingFunction)
        {
            SurveyorLibrary lib = (SurveyorLibrary) f.getPropertyValue("library-script");
            if (lib != null)
                funcDesc = lib.getDetailDescription();
        }

        funcHtml.setContent(funcDesc != null ? funcDesc : getFunctionDescription(f.getName()));
    }



    /**
     * Script library items carry their own description attribute; other items look up the page for
     * their label.
     */
    private void showFunctionDescription(Listitem funcItem)
    {
        String funcName = funcItem.getLabel();
        String funcDesc = (String) funcItem.getAttribute("description");

        if (funcDesc == null)
            funcDesc = getFunctionDescription(funcName);

        funcHtml.setContent(funcDesc != null ? funcDesc : "");
    }

    /**
     * Loads docs/<label>.html under the application home, so the "if-then-else" item reads
     * if-then-else.html. Any failure is swallowed and "No description available" returned, so the
     * result is never null.
     */
    private String getFunctionDescription(String functionLabel)
    {
        String desc = null;
        File docdir = new File(App.getAppHome(), "docs");
        try {
            desc = FileUtils.loadFromFile(new File(docdir, functionLabel + ".html"));
        }
        catch (Exception e) {}
        if (desc == null)
            desc = "No description available";
        return desc;
    }



    /**
     * Builds the five-column grid whose widths are 25, 45, 18, 6 and 6 percent. Each row is added
     * to functionPropertyRows so later updates can find it, and quick review mode skips unset
     * properties.
     */
    private Grid createFunctionPropertyGrid(Collection<PropertyDef> props) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        requireAuthoring();
        Grid grid = new Grid();
        grid.setVflex("true");

        Columns cols = new Columns();
        cols.setParent(grid);

        cols.setSizable(true);

        functionPropertyNameColumn = new Column("Property");
        functionPropertyNameColumn.setParent(cols);
        functionPropertyNameColumn.setWidth("25%");

        // Ascending order puts optional before required, higher sort order before lower, unset
        // before set, and names in reverse; the descending comparator negates all of this. With
        // descending order a required "metric" sorts above an optional "label", and among equals
        // the lower sort order and then the alphabetically first name come first.
        class MyRowComparator implements Comparator<Row>
        {
            boolean asc;
            public MyRowComparator(boolean a) { this.asc = a; }
            public int compare(Row r1, Row r2)
            {
                int ret = 0;
                PropertyDef p1 = (PropertyDef)r1.getValue();
                PropertyDef p2 = (PropertyDef)r2.getValue();

                if ( p1.isRequired() != p2.isRequired() )
                	ret = p1.isRequired()?1:-1;
                else if ( p1.getSortOrder() != p2.getSortOrder() )
                {
                    // Subtraction is used as the comparison result; sort orders are small numbers.
                    ret = p2.getSortOrder()-p1.getSortOrder();
                }
                else if ( p1.isSet() != p2.isSet() )
                {
                    ret = p1.isSet()?1:-1;
                }
                else
                {
                    ret = p2.getName().compareTo(p1.getName());
                }

                // swap the compare outcome for the descending sort
                if (!asc)
                    ret *= -1;

                return ret;
            }
        }

        Comparator<Row> asc = new MyRowComparator(true);
        Comparator<Row> dsc = new MyRowComparator(false);

        functionPropertyNameColumn.setSortAscending(asc);
        functionPropertyNameColumn.setSortDescending(dsc);

        Column c = new Column("Value");
        c.setParent(cols);
        c.setWidth("45%");

        c = new Column("Input Mode");
        c.setWidth("18%");
        c.setParent(cols);

        c = new Column("Unq");
        c.setWidth("6%");
        c.setParent(cols);

        c = new Column("Var");
        c.setWidth("6%");
        c.setParent(cols);

        Rows gRows = new Rows();
        gRows.setParent(grid);

        for (PropertyDef pd : props)
        {
            // Quick mode hides properties that have no value and will not prompt.
            if (!reviewMode.equals("full"))
            {
                if (pd.isUnset())
                    continue;
            }

            Row row = createPropertyEditorRow(pd);
            row.setParent(gRows);
            functionPropertyRows.add(row);
        }

        // sort with required properties at top
        functionPropertyNameColumn.sort(false);

        return grid;
    }

	/**
	 * Builds one grid row: name, value editor, input-mode controls, unique checkbox and variable
	 * checkbox. The order is relied upon: changePropertyMode replaces child 1 and reads child 2 as
	 * the mode box. The row's value feeds the sort comparator and its "prop" attribute feeds row
	 * lookups.
	 */
	Row createPropertyEditorRow(final PropertyDef pd) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		requireAuthoring();

		Row row = new Row();

		row.setValue(pd);

		/* Name */
		Hbox nameBox = new Hbox();
		nameBox.setAlign("center");
		String pdName = pd.getName();
		// Handle rename from "summary-type" to "point-size"
		if (pdName.equalsIgnoreCase("summary-type")) {
			pdName = "point-size";
		}
		Label propLabel = new Label(pdName);
		if (pd.isRequired()) {
			propLabel.setStyle("font-weight:bold");
		}
		propLabel.setParent(nameBox);
		// The help popup gets the id "function:property" and is placed in the name box; the name
		// label refers to it by that id as its tooltip.
		String desc = UIUtils.getPropertyDesc(pd, propsBundle);
		if (desc != null) {
			String popupId = pd.getFunction().getName() + ":" + pdName;
			Popup popup = new Popup();
			popup.setWidth("400px");
			popup.setStyle("background:lightyellow");
			popup.setId(popupId);
			Html html = new Html(desc);
			html.setParent(popup);
			Label label = new Label();
			label.setTooltip(popup);
			propLabel.setTooltip(popupId);
			popup.setParent(nameBox);
		}
		// The "+" marker and bold name both show a required property.
		if (pd.isRequired()) {
			Label l = new Label("+");
			l.setTooltiptext("This is a required property.");
			l.setParent(nameBox);
		}
		nameBox.setParent(row);

		/* Value/editor */
		Component widget = createPropertyEditorCell(pd);
		widget.setParent(row);

		/* Property mode */
		Hbox modeHB = new Hbox();
		modeHB.setAlign("center");
		modeHB.setParent(row);
		modeHB.setWidth("97%");
		Label typeL = new Label(pd.getMode().getDisplayName());
		typeL.setTooltiptext(modeTips.get(pd.getMode()));
		if (!pd.isPromptable() && pd.isRequired()) {
			// Not promptable and required, can't change mode
			// Just make an empty label to fill up the row
			new Label("").setParent(modeHB);
		} else {
			Button typeB = new Button("", "/images/recycle.png");
			typeB.setParent(modeHB);
			typeB.setTooltiptext("Change property mode");
			typeB.setSclass("imageButton");
			typeB.setStyle("padding-bottom:2px;");
			Collection<PropertyMode> validModes = pd.getValidModes();
			if (validModes.size() == 1) {
				// No options available, remove button
				typeB.setParent(null);
			} else if (validModes.size() == 2) {
				// Two possible options - just toggle button
				typeB.setTooltiptext("Change to a " + getNextModeDisplayName(pd) + " input");
				typeB.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event ev) throws Exception {
						// Each click moves to pd.getNextValidMode(), so with two valid modes the
						// button toggles between them.
						changePropertyMode(pd, row, typeL, typeB, pd.getNextValidMode());
					}
				});
			} else {
				// Multitude of property mode options... display menu of entries
				rebuildPropertyChangePopup(pd, row, modeHB, typeL, typeB, validModes);
			}
		}
		// The mode label is added after the button so the button sits on its left.
		typeL.setParent(modeHB);

		/* Unique-id indicator */
		Checkbox unqCB = new Checkbox("");
		// The box shows the inverse of the shared flag: checked means the property is never
		// shared.
		unqCB.setChecked(!pd.isShared());
		if (pd.isShared()) {
			unqCB.setTooltiptext("This property may be shared with other properties of the same name");
		} else {
			unqCB.setTooltiptext("This property will never be shared with other function properties of the same name");
		}
		if (pdName.equals("id")) // id is always unique
			unqCB.setDisabled(true); 
		// Making a property unique while the function's id is unset also presets a generated id
		// and rebuilds the id row at its position, so the new id is visible at once.
		unqCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event ev) throws Exception {
				CheckEvent event = (CheckEvent)ev;
				setChanged(pd.getFunction());
				pd.setShared(!event.isChecked());
				
				PropertyDef idProp = pd.getFunction().getProperties().get("id");
				if (event.isChecked() && (idProp.getMode() == PropertyMode.UNSET)) {
					idProp.moveToMode(PropertyMode.PRESET, generateUniqueFunctionId(pd.getFunction()));

					// Rebuild the id row in place
					Rows rowsParent = null;
					// A copy is iterated because the list is changed inside the loop.
					for (Row propRow: new ArrayList<Row>(functionPropertyRows)) {
						if (propRow.getAttribute("prop") == idProp) {
							rowsParent = (Rows)propRow.getParent();
							int rowIndex = rowsParent.getChildren().indexOf(propRow);
							propRow.setParent(null);
							functionPropertyRows.remove(propRow);
							Row newRow = createPropertyEditorRow(idProp);
							functionPropertyRows.add(newRow);
							// The row keeps its index when rows remain at or after that index; a
							// row that was last is reinserted at the top instead.
							if (rowIndex <= rowsParent.getChildren().size()-1) {
								rowsParent.insertBefore(newRow, rowsParent.getChildren().get(rowIndex));
							} else {
								rowsParent.insertBefore(newRow, rowsParent.getChildren().get(0));
							}
							break;
						}
					}
				}
			}
		});
		unqCB.setParent(row);

		Checkbox varCB = new Checkbox("");
		varCB.setChecked(pd.isVariable());
		varCB.setTooltiptext("Whether this property will be available as a report variable");
		varCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event ev) throws Exception {
				CheckEvent event = (CheckEvent)ev;
				setChanged(pd.getFunction());
				pd.setVariable(event.isChecked());
			}
		});
		varCB.setParent(row);

		// Row lookups read this attribute, so every row built here can be found by its
		// PropertyDef.
		row.setAttribute("prop", pd);
		return row;
	}

	/**
	 * Rebuilds the mode menu after each mode change so the current mode is never offered. Any
	 * earlier menu stored in the "popup" attribute is detached first. With two or fewer valid
	 * modes no menu is built, because the button toggles instead.
	 */
	private void rebuildPropertyChangePopup(final PropertyDef pd, final Row row, Hbox modeHB, 
			final Label typeL, final Button typeB, Collection<PropertyMode> validModes) {

		if (typeB.getAttribute("popup") != null) {
			((Component)typeB.getAttribute("popup")).setParent(null);
		}

		if (validModes.size() <= 2)
			return;

		// Add menu
		Menupopup popup = new Menupopup();
		popup.setParent(modeHB);
		typeB.setPopup(popup);
		typeB.setAttribute("popup", popup);

		// Add menu items
		for (final PropertyMode pm: validModes) {
			if (pm != pd.getMode()) {
				Menuitem mi = new Menuitem(pm.getDisplayName());
				mi.setParent(popup);
				// The item value holds the enum constant's name, turned back into a mode with
				// valueOf on click.
				mi.setValue(pm + "");
				mi.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event ev) throws Exception {
						String newModeStr = ((Menuitem)ev.getTarget()).getValue();
						PropertyMode newMode = PropertyMode.valueOf(newModeStr);
						changePropertyMode(pd, row, typeL, typeB, newMode);
					}
				});
			}
		}
	}

	/**
	 * Lower-cased so the tooltip reads "Change to a prompt input" style text.
	 */
	private String getNextModeDisplayName(PropertyDef pd) {
		return pd.getNextValidMode().getDisplayName().toLowerCase();
	}

	/**
	 * Walks the function tree depth first from a view or function and adds each non-null id to
	 * ret, so the result holds every id in that subtree.
	 */
	Set<String> findIds(Object funcParent, Set<String> ret) {
		Iterator<Function> it = null;
		if (funcParent instanceof ViewInfo) {
			it = ((ViewInfo)funcParent).getInputs().iterator();
		} else {
			it = ((Function)funcParent).getInputs().iterator();
		}
		while (it.hasNext()) {
			Function f = it.next();
			String funcId = (String)f.getPropertyValue("id");
			if (funcId != null)
				ret.add(funcId);
			findIds(f, ret);
		}
		return ret;
	}

	/**
	 * Builds an id from the function name with spaces and dashes turned into underscores, avoiding
	 * every id already used in the view. For "get-data" the result is "get_data"; if taken,
	 * "get_data2", then "get_data3" and so on.
	 */
	String generateUniqueFunctionId(Function f) {
		// Get avoid list
		Set<String> ids = findIds(getView(f), new HashSet<String>());

		String FunctionName = f.getName();
		// Trim and replace spaces and dashes by underscores
		FunctionName = FunctionName.trim();
		FunctionName = FunctionName.replaceAll(" ", "_");
		FunctionName = FunctionName.replaceAll("-", "_");

		if (!ids.contains(FunctionName)) {
			return FunctionName;
		}

		//  Add counter to it
		int count = 2;
		String genName = FunctionName + count;
		while (ids.contains(genName)) {
			count++;
			genName = FunctionName + count;
		}

		return genName;
	}

	/**
	 * Shows a pick list's name, or its values as text when it has no name, in a read-only box with
	 * an Edit button that opens the pick-list editor as a modal window.
	 */
	HtmlBasedComponent getEnumCell(final PropertyDef pd) {
		Hbox ret = new Hbox();

		// Pick list name or values
		Textbox enumTB = new Textbox();
		enumTB.setParent(ret);
		enumTB.setDisabled(true);
		PropEnum propEnum = (PropEnum)pd.getPropertyValue();
		if (propEnum.getName() != null) {
			enumTB.setValue(propEnum.getName());
		} else {
			enumTB.setValue(propEnum.toEnumString());
		}

		Space space = new Space();
		space.setWidth("1px");
		space.setParent(ret);

		// Add edit button for the pick list
		Button enumB = new Button("Edit");
		enumB.setParent(ret);
		enumB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event e) throws SuspendNotAllowedException, InterruptedException, IOException {
				// Pick lists for typed properties need a preset object-type; any other object-type
				// mode stops the edit with an error.
				requireAuthoring();
				Map<String, Object> vars = new HashMap<String, Object>();
				PropertyDef otPD = pd.getFunction().getProperty("object-type");
				if (otPD != null) {
					if (otPD.isPreset()) {
						vars.put("object-type", otPD.getPropertyValue());
					} else {
						// Pick list not allowed here
						Messagebox.show("object-type must be preset if pick-lists are required", "Error changing mode", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
						return;
					}
				}
				PropEnum pe = (PropEnum)pd.getPropertyValue();
				// The enum is given the preset object type before editing.
				if (otPD != null)
					pe.setObjectType((ObjectType)otPD.getPropertyValue());
				vars.put("enum", pe);
				vars.put("edit-global", Boolean.FALSE);
				vars.put("title", "Define a Pick List for the property: " + pd.getName());
				vars.put("type", pd.getType());
				vars.put("options", pd.getOptions());
				Window enumWindow = (Window)Executions.createComponents("manage_enums_edit.zul", 
						null, vars);
				ZKUtils.doModal(enumWindow);
				if (!ZKUtils.isCancelled(enumWindow, "enum")) {
					requireAuthoring();
					// The property moves to pick-list mode with the edited enum as soon as the
					// editor returns without cancelling.
					pd.moveToMode(PropertyMode.PICK_LIST, enumWindow.getAttribute("enum"));

					// Set text box
					Object obj = pd.getPropertyValue();
					String newVal = null;
					if (obj instanceof IntervalDefinition) {
						newVal = ((IntervalDefinition)obj).getName();
					} else if (obj instanceof Metric) {
						newVal = ((Metric)obj).getName();
					} else if (obj instanceof AnObject) {
						newVal = ((AnObject)obj).getName();
					} else if (obj instanceof PropEnum) {
						if (((PropEnum)obj).getName() != null) {
							newVal = ((PropEnum)obj).getName();
						} else {
							newVal = ((PropEnum)obj).toEnumString();
							// An unnamed enum's value text has a backslash-comma plus following
							// spaces turned into a plain comma, so "a\, b" displays as "a,b".
							newVal = newVal.replaceAll("[\\\\],[\\s]*", ",");
						}
					}

					// The property already holds the new pick list; the view is marked changed and
					// revalidated only when the displayed text differs.
					if ((enumTB.getValue() != null) && (!enumTB.getValue().equals(newVal))) {
						setChanged(pd.getFunction());
						enumTB.setValue(newVal);
						revalidateView(pd.getFunction());
						showProblemsPanel(pd.getFunction());
					}
				}
			}
		});
		// Open the editor straight away for an undefined pick list
		if ((propEnum.getValues().size() == 1) && propEnum.getValues().keySet().iterator().next().equals("_Undefined")) {
			org.zkoss.zk.ui.event.Events.postEvent("onClick", enumB, null);
		}

		return ret;
	}


	/**
	 * Chooses the value editor by mode and type. Unset properties get an empty box; the branches
	 * below handle each type, and each change handler follows the same path: setChanged, store the
	 * value, refresh the tree label, revalidate and refresh the problem list.
	 */
	HtmlBasedComponent createPropertyEditorCell(final PropertyDef pd) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		requireAuthoring();
		HtmlBasedComponent widget = null;
		// a required property that is neither preset nor promptable is switched to preset mode
		if ( ( ! pd.isPreset() ) && ( ! pd.isPromptable() ) && pd.isRequired()) pd.moveToMode(PropertyMode.PRESET);

		// an "instance" property offering "<discover>" gets its options cleared
		if (pd.getName().equalsIgnoreCase("instance") && pd.getOptions()!=null && pd.getOptions().contains("<discover>")) {
			pd.unsetOptions();
		}


		
		Object cell;
		if (pd.isUnset()) {
			cell = new Hbox();			
		} else {
			// Summary values display the keys of the "__summary" enum and store its values; a
			// value outside that enum gets an extra selected item labelled from the "summary.tag."
			// property, falling back to the value's text.
			if (pd.getType() == PropertyDef.TYPE_SUMMARY) {
				final PropEnum summEnum = PropertyDef.getEnum("__summary");
				final Map<String, Object> summEnumValues = summEnum.getValues();
				if (pd.isSet()) {
					cell = getPropertySelectBox(pd, new ArrayList<String>(summEnumValues.keySet()), new ArrayList<Object>(summEnumValues.values()), null);
					final Object value = pd.getPropertyValue();
					if (! summEnum.containsValue(value)) {
						// a value outside the known summary values gets its own selected item
						final Listitem li = new Listitem(App.getProperties().getProperty("summary.tag." + value, value.toString()), value);
						li.setParent((Component)cell);
						li.setSelected(true);
					}
				} else {
					cell = new Hbox();
				}
			} else if (pd.isPicklist()) {
				cell = getEnumCell(pd);
			} else if (((pd.getType() == PropertyDef.TYPE_OPTION) || (pd.getType() == PropertyDef.TYPE_CHOICE)) && pd.getOptions() != null) {
				List<String> names = new ArrayList<String>(pd.getOptions());
				List<?> values = new ArrayList<Object>(pd.getOptions());
				cell = getPropertySelectBox(pd, names, values, null);
			} else if (pd.getType() == PropertyDef.TYPE_SPREADSHEET) {
				Hbox hb = new Hbox();
				final Textbox tb = new Textbox((String)pd.getPropertyValue());
				tb.setHflex("true");
				tb.setParent(hb);
				tb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event e2) throws IOException {
						inputBoxChanged(pd, (InputElement)e2.getTarget());
					};
				});
				Button fileButton = new Button("", "/images/Folder Open Flat 16 n p.png");
				fileButton.setSclass("imageButton");
				fileButton.setStyle("padding-bottom:2px;");
				fileButton.setTooltiptext("Select a spreadsheet from the filesystem");
				fileButton.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						Window w = new FileOpenDialog(SpreadsheetUtils.getTopDir(), null, "/images/Insert Table 16 n p8.png");
						w.setPage(getPage());
						ZKUtils.doModal(w);
						File f = (File)w.getAttribute("file");
						if (f != null) {
							String path = SpreadsheetUtils.toPath(f);
							if (!path.equals(tb.getValue())) {
								tb.setValue(path);
								org.zkoss.zk.ui.event.Events.postEvent("onChange", tb, null);
							}
						}
					}
				});
				fileButton.setParent(hb);
				cell = hb;
			} else if ((pd.getType() == PropertyDef.TYPE_LIBRARY_SCRIPT) || (pd.getType() == PropertyDef.TYPE_LIBRARY_TEMPLATE)) {
				// The library type follows the property type: script properties list script
				// libraries, template properties list template libraries.
				final SurveyorLibrary.LibraryType libType = (pd.getType() == PropertyDef.TYPE_LIBRARY_SCRIPT ? SurveyorLibrary.LibraryType.script : SurveyorLibrary.LibraryType.template);
				final SurveyorLibrary rootLib = App.getSurveyorLibraries().getLibraries();
				final LibrarySelector libSel = new LibrarySelector((SurveyorLibrary)pd.getPropertyValue(), rootLib, libType);
				libSel.init();
				libSel.setParent(widget);
				libSel.setWidth("200px");
				// A library change may alter which other properties apply, so dependent rows are
				// rebuilt; reflection failures while doing so are only logged.
				libSel.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
					@Override
					public void onEvent(Event event) throws IOException {
						setChanged(pd.getFunction());
						pd.setPropertyValue(libSel.getSelectedObject());
						try {
							updateDependentProperties(pd);
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						} catch (ClassNotFoundException e) {
							ManageViewsWindow.logger.warn("Problem in library selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (InstantiationException e) {
							ManageViewsWindow.logger.warn("Problem in library selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (IllegalAccessException e) {
							ManageViewsWindow.logger.warn("Problem in library selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						}
					}
				});
				cell = libSel;
			} else if ((pd.getType() == PropertyDef.TYPE_BOOLEAN)) {
				final List<String> names = new ArrayList<String>();
				final List<Boolean> vals = new ArrayList<Boolean>();
				names.add("true");
				vals.add(Boolean.TRUE);
				names.add("false");
				vals.add(Boolean.FALSE);
				cell = getPropertySelectBox(pd, names, vals, null);
			} else if (pd.getType() == PropertyDef.TYPE_TEXT) {
				cell = new Hbox();			
				Button b = new Button("Edit...");
				b.setParent((Component)cell);
				b.addEventListener("onClick", new EventListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onEvent(Event e) throws InterruptedException, IOException {
						final String propVal = (String)pd.getPropertyValue();
						final String text = ZKUtils.buildTextEditor(propVal);
						if ((text != null) && (!Utils.equals(propVal, text))) {
							setChanged(pd.getFunction());
							pd.setPropertyValue(text);
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						}
					}
				});
			} else if (pd.getType() == PropertyDef.TYPE_INTEGER || (pd.getType() == PropertyDef.TYPE_DOUBLE)) {
				NumberInputElement input = null;
				InputElement element;
				// Integer properties use an Intbox and double properties a Doublebox; the stored
				// value is shown only when the property is set.
				if (pd.getType() == PropertyDef.TYPE_INTEGER) {
					element = new Intbox();
				} else {
					element = new Doublebox();
				}
				cell = element;
				if (pd.isSet()) {
					((NumberInputElement)element).setRawValue(pd.getPropertyValue());
				}				
				((NumberInputElement)element).addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event e2) throws IOException {
						inputBoxChanged(pd, (InputElement)e2.getTarget());
					};
				});
			} else if ((pd.getType() == PropertyDef.TYPE_DATE)) {
				// Date and time are edited in two boxes that share one value; a change in either
				// combines both into the stored date.
				cell = new Hbox();			
				final Datebox datebox = new Datebox();
				datebox.setValue((Date)pd.getPropertyValue());
				final Timebox timebox = new Timebox();
				timebox.setValue((Date)pd.getPropertyValue());
				datebox.setParent((Component)cell);
				timebox.setParent((Component)cell);
				EventListener changeEL = new EventListener(){
					public void onEvent(Event e) throws IOException {
						setChanged(pd.getFunction());
						pd.setPropertyValue(ZKUtils.combineDate(datebox, timebox));
						updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
						revalidateView(pd.getFunction());
						showProblemsPanel(pd.getFunction());
					};
				};
				datebox.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, changeEL);
				timebox.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, changeEL);
			} else if (pd.getType() == PropertyDef.TYPE_INTERVAL) {
				final List<String> names = new ArrayList<String>();
				final List<IntervalDefinition> vals = new ArrayList<IntervalDefinition>();
				for (IntervalDefinition ivl: UIUtils.getSortedIntervals()) {
					names.add(ivl.getName());
					vals.add(ivl);
				}
				// Intervals are listed in sorted order, and the extra iterator interval lets the
				// property iterate over intervals.
				cell = getPropertySelectBox(pd, names, vals, new IntervalDefinition("interval_iterator", "$iterator", new Date(), new Date(), true));
			} else if (pd.getType() == PropertyDef.TYPE_GROUP) {
				final List<String> names = new ArrayList<String>();
				final List<AnGroup> vals = new ArrayList<AnGroup>();
				Groups groups = App.getGroups();
				Boolean showMixedObj = (Boolean)pd.getFunction().getPropertyValue("show-mixed-groups"); 
				final boolean showMixed = (showMixedObj != null ? showMixedObj : true);
				// Groups are listed in their natural order, skipping the root group and exclusion
				// groups. Mixed groups are hidden only when show-mixed-groups is false, which
				// defaults to true when absent; other groups appear only when their member type
				// equals the property's object type.
				for (AnGroup g : new TreeSet<AnGroup>(groups.getGroups())) {
					if ((g == groups.getRootGroup()) || g.isExclusion()) continue;
					if ((!showMixed) && (g.getMemberType() == ObjectType.MIXED)) continue;
					// only mixed groups and groups whose member type matches the property's object type
					if ((g.getMemberType() != ObjectType.MIXED) && (!g.getMemberType().equals(pd.getObjectType()))) continue;

					names.add(g.getName());
					vals.add(g);
				}
				cell = getPropertySelectBox(pd, names, vals, new AnGroupImpl(-1, "$iterator"));
			} else if ((pd.getType() == PropertyDef.TYPE_OPTIONS) && (pd.getOptions() != null)) {
				Bandbox bb = new Bandbox();
				bb.setHflex("true");
				bb.setButtonVisible(false);
				if (pd.isSet()) bb.setValue((String)pd.getPropertyValue());

				Bandpopup bp = new Bandpopup();
				bp.setHeight("150px");
				bp.setWidth("250px");
				bp.setParent(bb);			
				final Listbox lb = new Listbox();
				lb.setParent(bp);
				lb.setMultiple(true);
				lb.setCheckmark(true);

				// An unset property leaves the box empty, which splits into one empty entry that
				// matches no option.
				String[] selectedOptsStrings = bb.getValue().split(",");
				List<String> selectedOpts = new ArrayList<String>(selectedOptsStrings.length);
				for (String s: selectedOptsStrings) selectedOpts.add(s.toLowerCase());

				for (String optValue: (Set<String>)pd.getOptions()) {
					Listitem li = new Listitem(optValue.toLowerCase());
					li.setParent(lb);
					if (selectedOpts.contains(optValue.toLowerCase())) li.setSelected(true);
				}

				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_FOCUS, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).open();
					}
				});
				// Typed text is thrown away and the stored value shown again, so only the list can
				// change the value.
				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).setValue((String)pd.getPropertyValue());						
					}
				});
				lb.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {					
					@Override
					public void onEvent(Event e) throws IOException {						
						setChanged(pd.getFunction());
						updateBandboxPropValue(bb, lb, pd, true);
					}
				});
				// "All" checks or clears every item and stores the result in one step.
				Checkbox allCB = new Checkbox("All");
				allCB.setParent(bp);
				allCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {					
					@Override
					public void onEvent(Event ev) throws IOException {
						setChanged(pd.getFunction());
						CheckEvent event = (CheckEvent)ev;
						for (Listitem li : lb.getItems()) {
							li.setSelected(event.isChecked());
						}
						updateBandboxPropValue(bb, lb, pd, true);						
					}
				});

				Hbox hb = new Hbox();
				hb.setSpacing("0px");
				hb.setPack("start");
				Image image = new Image("/images/edit.gif");
				image.setParent(hb);
				image.setTooltiptext("Select Options");
				image.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						bb.open();						
					}
				});				
				bb.setParent(hb);
				cell = hb;
			} else if ((pd.getType() == PropertyDef.TYPE_SCRIPT) || (pd.getType() == PropertyDef.TYPE_HTML) || (pd.getType() == PropertyDef.TYPE_SQL)) {
				// Scripts, HTML and SQL get an inline text box plus an Edit button that opens a
				// larger editor.
				cell = new Vbox();	
				((HtmlBasedComponent)cell).setHflex("true");
				final Textbox inputTB = new Textbox();
				inputTB.setHflex("true");
				inputTB.setParent((Component)cell);
				ZKUtils.setPlainTextContent(inputTB, pd.getPropertyValue().toString());
				inputTB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event ee) throws InterruptedException {
						InputEvent e2 = (InputEvent)ee;
						try {
							String propVal = (String)pd.getPropertyValue();
							String str = inputTB.getValue();
							if ((str != null) && (!Utils.equals(propVal, str))) {
								// The box grows with the text: rows are newlines plus one, capped
								// at six, minus one when isExplorer is false. Eight newlines give
								// nine, capped to six, then five; a single line on such a client
								// gives zero, which leaves the rows unchanged.
								int newlineCount = org.apache.commons.lang.StringUtils.countMatches(str, "\n");
								int tbRows = newlineCount + 1;
								if (tbRows > 6) tbRows = 6;
								if (!Executions.getCurrent().isExplorer()) tbRows--;
								if ((tbRows != inputTB.getRows()) && (tbRows > 0)) {
									inputTB.setRows(tbRows);
								}
								setChanged(pd.getFunction());
								pd.setPropertyValue(str);
								updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
								revalidateView(pd.getFunction());
								showProblemsPanel(pd.getFunction());
							}
						} catch (LicenseCapabilityException ex) {
							throw ex;
						} catch (Exception ex) {
							Messagebox.show("Invalid property value:" + e2.getValue());
						}
					}
				});
				Hbox hb = new Hbox();
				hb.setParent((Component)cell);
				
				Button b = new Button("Edit...");
				b.setParent(hb);
				b.addEventListener("onClick", new EventListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onEvent(Event e) throws InterruptedException, IOException {
						final String propVal = (String)pd.getPropertyValue();
						final String text;
						if (pd.getType() == PropertyDef.TYPE_SQL) {
							text = ZKUtils.buildSQLEditor(propVal);
						} else {
							// For a template HTML property on a client where isExplorer is true,
							// the user is warned first; declining opens the raw text editor
							// instead of the rich one.
							if ((pd.getType() == PropertyDef.TYPE_HTML) && (pd.getName()=="template") && Executions.getCurrent().isExplorer()) {
								if (Messagebox.show("Using the rich text editor in Internet Explorer may cause Velocity code in templates to be lost. Would you still like to open the rich text editor?",
										"Open in Rich Text Editor?", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-error") != Messagebox.YES) {
									text = ZKUtils.buildRawTextEditor(propVal, false);
								} else {
									text = ZKUtils.buildTextEditor(propVal);	
								}
							} else if (pd.getType() == PropertyDef.TYPE_SCRIPT) {
								text = ZKUtils.buildGroovyEditor(propVal, false, (pd.getFunction() instanceof ScriptingFunction) && pd.getName().equals("code"));
							} else {
								text = ZKUtils.buildTextEditor(propVal);
							}

						}
						if ((text != null) && (!Utils.equals(propVal, text))) {
							setChanged(pd.getFunction());
							pd.setPropertyValue(text);
							inputTB.setValue(text);
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
							// A changed HTML description also refreshes the selected tree item's
							// tooltip.
							if ((pd.getType() == PropertyDef.TYPE_HTML) && (pd.getName() == "description")) {
								setHtmlTooltip(viewTree.getSelectedItem(), text);
							}
						}
					}
				});
				
				// Without the library-editing privilege script text is read-only: the field and
				// Edit button are disabled and a View button opens the editor read-only.
				if ((pd.getType() == PropertyDef.TYPE_SCRIPT) && !ZKUtils.isAllowed(UserPrivileges.Privilege.EDIT_LIBRARIES)) {
					inputTB.setDisabled(true);
					b.setDisabled(true);
					Button viewB = new Button("View...");
					viewB.setParent(hb);
					viewB.addEventListener("onClick", new EventListener() {

						@Override
						public void onEvent(Event event) throws Exception {
							ZKUtils.buildGroovyEditor((String)pd.getPropertyValue(), true, (pd.getFunction() instanceof ScriptingFunction) && pd.getName().equals("code"));							
						}
					});
				}
			} else if ((pd.getType() == PropertyDef.TYPE_METRIC) || (pd.getType() == PropertyDef.TYPE_INSTANCE_METRIC) || (pd.getType() == PropertyDef.TYPE_OBJECT_METRIC)) {
				final Function func = pd.getFunction();
				// The metric list needs an object type: none means the system type, otherwise the
				// type is looked up again by path to get the current instance. A missing or
				// unavailable type shows an explanatory label instead of a selector.
				ObjectType objType = pd.getObjectType();
				if (objType == null) {
					objType = App.getData().getObjectTypes().get(ObjectType.SYSTEM.getName());
				} else {
					objType = App.getData().getObjectTypes().getByPath(objType.getPath());
				}
				if ((objType == null) || (objType instanceof Unavailable)) {
					cell = new Label(pd.getObjectType()==null ? "Select a valid object-type" : (pd.getObjectType().getName()+" type is unavailable"));
				} else {
					final Metric initialMetric = (Metric)pd.getPropertyValue();
					final MetricSelector ms = new MetricSelector(null, objType, initialMetric, pd.getType(), null, null);
					ms.init();
					ms.setParent(widget);
					ms.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
						@Override
						public void onEvent(Event event) throws IOException {
							setChanged(pd.getFunction());
							pd.setPropertyValue(ms.getSelectedMetric());
							updateSelectedTreeitemLabel(getFunctionTreeLabel(func));
							revalidateView(func);
							showProblemsPanel(func);
						}
					});
					cell = ms;
				}
			} else if (pd.getType() == PropertyDef.TYPE_OBJECT_TYPE) {
				// A new object type can change which other properties apply, so dependents are
				// rebuilt before the label and validation are refreshed; reflection failures are
				// only logged.
				final ObjectTypeSelector objSel = new ObjectTypeSelector((ObjectType)pd.getPropertyValue(), Arrays.asList(new ObjectType[] {App.getData().getObjectTypes()}));
				objSel.setParent(widget);
				objSel.setWidth("200px");
				objSel.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
					@Override
					public void onEvent(Event event) throws IOException {
						ManageViewsWindow.logger.debug("{}", objSel.getSelectedObject());
						setChanged(pd.getFunction());
						pd.setPropertyValue(objSel.getSelectedObject());
						try {
							updateDependentProperties(pd);
						} catch (ClassNotFoundException e) {
							ManageViewsWindow.logger.warn("Problem in object type selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (InstantiationException e) {
							ManageViewsWindow.logger.warn("Problem in object type selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (IllegalAccessException e) {
							ManageViewsWindow.logger.warn("Problem in object type selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						}
						updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
						revalidateView(pd.getFunction());
						showProblemsPanel(pd.getFunction());
					}
				});
				cell = objSel;
			} else if (pd.getType() == PropertyDef.TYPE_OBJECTS) {
				final Function f = pd.getFunction();
				ObjectType type = (ObjectType)f.getPropertyValue("object-type");
				Collection<AnObjectInterface> currVal = (Collection)pd.getPropertyValue();
				final ObjectSelector objSel = new ObjectSelector(currVal, type, null, !(f instanceof InFunction), null, null, null, null);
				objSel.setParent(widget);
				objSel.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
					@Override
					public void onEvent(Event event) throws IOException {
						// The value is written only when the selection actually differs, so
						// opening and closing the selector does not mark the view changed.
						boolean changed = !Utils.equals(pd.getPropertyValue(), objSel.getSelectedObjects());
						if (changed) {
							setChanged(f);
							pd.setPropertyValue(objSel.getSelectedObjects());
							updateSelectedTreeitemLabel(getFunctionTreeLabel(f));
							revalidateView(f);
							showProblemsPanel(f);
						}
					}
				});
				objSel.init();
				cell = objSel;
			} else if (pd.getType() == PropertyDef.TYPE_SYSTEM) {				
				// The stored system object is looked up again by name; when the current instance
				// differs it replaces the stored one and the view is revalidated while the editor
				// is being built. "$iterator" is left as it is.
				Set<AnObject> allComps = new TreeSet<AnObject>(DataUtils.getIncludedObjects(ObjectType.SYSTEM));
				AnObject val = null;
				if (pd.isSet()) {
					val = (AnObject)pd.getPropertyValue();
					if (!val.getName().equals("$iterator")) {
						AnObject newVal = App.getData().getObject(ObjectType.SYSTEM, val.getName());
						if (val != newVal) {
							val = newVal;
							pd.setPropertyValue(newVal);
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						}
					}
				}
				boolean unavailable = val instanceof UnavailableAnObject;
				// An unavailable object is added to the list so it can still be shown as the
				// selection.
				if (unavailable) allComps.add(val);
				List<String> names = new ArrayList<String>();
				List<AnObject> vals = new ArrayList<AnObject>();
				for (AnObject comp: allComps) {
					names.add(comp.getName());
					vals.add(comp);
				}				
				cell = getPropertySelectBox(pd, names, vals, AnObject.ITERATOR);
			} else if (pd.getType() == PropertyDef.TYPE_OBJECT) {
				// The object type comes from the property or, failing that, from the stored
				// object's own type.
				ObjectType ot = pd.getObjectType();
				if ( (ot==null) && (pd.getPropertyValue()!=null) ) {
					AnObject obj = (AnObject)pd.getPropertyValue();
					ot = obj.getType(); 
				}
				Set<AnObject> allObjects = new TreeSet<AnObject>(DataUtils.getIncludedObjects(App.getData().getTopLevelObjects(ot)));
				AnObject val = null;
				if (pd.isSet()) {
					val = (AnObject)pd.getPropertyValue();
					if (!val.getName().equals("$iterator")) {
						AnObject newVal = App.getData().getObject(ot, val.getName());
						if (val != newVal) {
							val = newVal;
							pd.setPropertyValue(newVal);
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						}
					}
				}

				boolean unavailable = val instanceof UnavailableAnObject;
				if (unavailable) allObjects.add(val);
				List<String> names = new ArrayList<String>();
				List<AnObject> vals = new ArrayList<AnObject>();
				for (AnObject comp: allObjects) {
					names.add(comp.getName());
					vals.add(comp);
				}
				cell = getPropertySelectBox(pd, names, vals, AnObject.ITERATOR);
			} else if (pd.getType() == PropertyDef.TYPE_PERSISTENT_OBJECT_TYPE) {
				final List<String> names = new ArrayList<String>();
				final List<ObjectType> vals = new ArrayList<ObjectType>();
				ObjectType selectedType = null;
				boolean foundMatch = false;
				// The preselected type is the current value in preset or prompt mode, otherwise
				// the default value.
				if ((!pd.isPreset()) && (!pd.isPrompt())) {
					if (pd.getDefaultValue() != null) {
						selectedType = (ObjectType)pd.getDefaultValue();
					}
				} else {
					selectedType = (ObjectType)pd.getPropertyValue();
				}

				for (ObjectType t: App.getData().getObjectTypes()) {
					if (t.isPersistent()) {
						if (selectedType != null && t.equals(selectedType)) {
							foundMatch = true;
						}
						names.add(t.getName());
						vals.add(t);
					}
				}
				// A selected type that is no longer persistent is appended so the selection
				// survives.
				if (selectedType != null && !foundMatch) {
					names.add(selectedType.getName());
					vals.add(selectedType);
				}
				cell = getPropertySelectBox(pd, names, vals, null);
			} else if (pd.getType() == PropertyDef.TYPE_DATASOURCES) {
				// Datasources are picked like options, but the list holds Datasource objects and
				// is refilled from the live datasource set each time the edit image is clicked.
				Bandbox bb = new Bandbox();
				bb.setHflex("true");
				bb.setButtonVisible(false);
				if (pd.isSet()) {
					bb.setValue(PropertyUtils.toString("", 40, pd.getPropertyValue()));
				}

				Bandpopup bp = new Bandpopup();
				bp.setHeight("150px");
				bp.setWidth("250px");
				bp.setParent(bb);			
				final Listbox lb = new Listbox();
				lb.setParent(bp);
				lb.setMultiple(true);
				lb.setCheckmark(true);

				populateDatasourceListbox(pd, lb);

				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_FOCUS, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).open();
					}
				});
				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).setValue(PropertyUtils.toString("", 40, pd.getPropertyValue()));						
					}
				});
				lb.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {					
					@Override
					public void onEvent(Event e) throws IOException {
						setChanged(pd.getFunction());
						updateBandboxPropValueDatasource(bb, lb, pd);
					}
				});
				Checkbox allCB = new Checkbox("All");
				allCB.setParent(bp);
				allCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {					
					@Override
					public void onEvent(Event ev) throws IOException {
						setChanged(pd.getFunction());
						CheckEvent event = (CheckEvent)ev;
						for (Listitem li : lb.getItems()) {
							li.setSelected(event.isChecked());
						}
						updateBandboxPropValueDatasource(bb, lb, pd);						
					}
				});

				Hbox hb = new Hbox();
				hb.setSpacing("0px");
				hb.setPack("start");
				Image image = new Image("/images/edit.gif");
				image.setParent(hb);
				image.setTooltiptext("Select Options");
				image.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						populateDatasourceListbox(pd, lb);
						bb.open();						
					}
				});				
				bb.setParent(hb);
				cell = hb;
			} else if (!((pd.getFunction() instanceof LoadFunction || pd.getFunction() instanceof SaveFunction) && pd.getName().equals("key"))) {
				final Textbox input = new Textbox();
				cell = input;
				((HtmlBasedComponent)cell).addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event ee) throws InterruptedException {
						InputEvent e2 = (InputEvent)ee;
						try {
							setChanged(pd.getFunction());
							// The text is converted by property type and then stored; a
							// summary-type entry is converted from its display tag back to its id.
							String str = (String)PropertyUtils.toObject(pd, input.getValue());
							if (pd.getName()=="summary-type") {
								str = SimpleDataFunction.convertTagToId(str);
							}
							pd.setPropertyValue(str);
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						} catch (LicenseCapabilityException ex) {
							throw ex;
						} catch (Exception ex) {
							Messagebox.show("Invalid property value:" + e2.getValue());
						}
					}
				});

				String pval = "";
				if (pd.getPropertyValue()!=null) pval = pd.getPropertyValue().toString();
				// A summary-type value is shown as its display tag from the "summary.tag."
				// property.
				if (pd.getName()=="summary-type")
					input.setValue(App.getProperties().getProperty("summary.tag." + pval));
				else
					input.setValue(pval);
				// The id field runs StringUtils.validateIdentifier on the trimmed text and turns
				// any exception into an inline field error.
				if (pd.getName().equals("id")) {
					input.setConstraint(new Constraint(){
						@Override
						public void validate(Component comp, Object value) throws WrongValueException {
							String s = value.toString().trim();
							try {
								StringUtils.validateIdentifier(s, " -");
							} catch (Exception e) {
								throw new WrongValueException(comp, e.getMessage());
							}
						}
					});
				} else if (pd.getConstraints() != null) {
					// Other properties with a pattern constraint are checked against it with a
					// fixed error message.
					input.setConstraint(new SimpleConstraint(pd.getConstraints().pattern(), "Value does not match required format."));
				}
			} else { 
				// the "key" of a load or save function offers the keys already used in the view
				@SuppressWarnings("deprecation")
				final Combobox cb = new Combobox((String)pd.getPropertyValue());
				cb.setAutodrop(true);
				ViewInfo vi = getView(pd.getFunction()); 
				// A throw-away category holding only this view lets processAllProperties, which
				// takes categories, visit just this view's properties.
				ViewCategory vc = new ViewCategory("temp", true);
				vc.getLiveViews().add(vi);
				final Collection<String> keys = new HashSet<String>();
				UIUtils.processAllProperties(Collections.singleton(vc), new UIUtils.PropertyHandler(){
					@Override
					public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef p) {
						final Function f = p.getFunction();
						// Trimmed, non-empty keys of all load and save functions are collected;
						// the set drops duplicates.
						if ((f instanceof LoadFunction || f instanceof SaveFunction) && p.getName().equals("key")) { 
							String key = (String) p.getPropertyValue();
							if (key != null) {
								key = key.trim();
								if (key.length() > 0) {
									keys.add(key);
								}
							}
						}
					};
				});

				ListModel model = new ListModelList(keys);
				cb.setModel(model);				
				cb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event ee) throws InterruptedException {
						InputEvent e2 = (InputEvent)ee;
						try {
							setChanged(pd.getFunction());
							pd.setPropertyValue(cb.getValue().trim());
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						} catch (LicenseCapabilityException ex) {
							throw ex;
						} catch (Exception ex) {
							Messagebox.show("Invalid property value:" + e2.getValue());
						}
					}
				});
				cell = cb;
			}
		}
		
		((HtmlBasedComponent)cell).setAttribute("property", pd);		// back-link
		return (HtmlBasedComponent)cell;
	}
	
	/**
	 * Stores the new value according to the input widget's type; any other widget type leaves the
	 * value untouched but still marks the view changed and revalidates it.
	 */
	protected void inputBoxChanged(PropertyDef pd, InputElement target) throws IOException {
		Function f = pd.getFunction();
		setChanged(f);
		
		if (target instanceof Textbox) {
			pd.setPropertyValue(((Textbox)target).getValue());
		} else if (target instanceof Doublebox) {
			pd.setPropertyValue(((Doublebox)target).getValue());
		} else if (target instanceof Intbox) {
			pd.setPropertyValue(((Intbox)target).getValue());
		}
		revalidateView(f);
		showProblemsPanel(pd.getFunction());
		updateSelectedTreeitemLabel(getFunctionTreeLabel(f));
	}
	
	/**
	 * Joins the checked labels with commas, so checking "min" and "max" gives "min,max". The
	 * property is written only when it is set; the bandbox text is updated either way.
	 */
	private void updateBandboxPropValue(Bandbox bb, Listbox listbox, PropertyDef pd,
			boolean user) throws IOException {
		String newVal = "";
		for (Listitem l : listbox.getSelectedItems()) {
			if (newVal.length() == 0)
				newVal = l.getLabel();
			else
				newVal += "," + l.getLabel();
		}
		if (pd.isSet()) {
			pd.setPropertyValue(newVal);
			
			updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
			
			revalidateView(pd.getFunction());
			showProblemsPanel(pd.getFunction());
		}
		
		bb.setValue(newVal);
	}
	
	/**
	 * Collects the checked Datasource objects into a set and their names into display text; the
	 * property is written only in preset mode.
	 */
	private void updateBandboxPropValueDatasource(Bandbox bb, Listbox listbox, PropertyDef pd) throws IOException {
		String newVal = "";
		Set<Datasource> dss = new HashSet<Datasource>();
		for (Listitem l : listbox.getSelectedItems()) {
			if (newVal.length() == 0)
				newVal = l.getLabel();
			else
				newVal += "," + l.getLabel();
			dss.add((Datasource)l.getValue());
		}
		if (pd.isPreset()) {
			pd.setPropertyValue(dss);
			
			updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
			
			revalidateView(pd.getFunction());
			showProblemsPanel(pd.getFunction());
		}
		
		bb.setValue(newVal);
	}
	
	/**
	 * Shows the view-level editor: name and visibility, run statistics, and the description.
	 * Nothing is shown without authoring.
	 */
	void showPropertiesPanel(final ViewInfo view) {
		if (!isAuthoringEnabled()) {
			return;
		}
		removeAnyFunctionProperties();
		
		viewPreviewB.setDisabled(false);
		viewXmlB.setDisabled(viewPreviewB.isDisabled());
		viewPreviewMI.setDisabled(false);

		deleteB.setDisabled(false);
		
		final Grid grid = new Grid();
		grid.setWidth("99%");
		grid.setVflex(true);
		Rows gRows = new Rows();
		gRows.setParent(grid);
		
		Row row = new Row();
		row.setParent(gRows);
		new Label("Name:").setParent(row);
		Hbox hb = new Hbox();
		hb.setAlign("center");
		hb.setParent(row);
		Textbox nameTB = new Textbox(view.getName());
		nameTB.setCols(30);
		nameTB.setMaxlength(99);
		nameTB.setParent(hb);
		// The name is checked on every keystroke and applied immediately when valid. A trimmed
		// length of 1 to 99 passes, matching the 99-character limit of the box, and path
		// separators, "..", the listed special characters and tabs are refused.
		nameTB.addEventListener("onChanging", new EventListener() {
			@Override
			public void onEvent(Event ev) {
				InputEvent event = (InputEvent)ev;
				String newName = event.getValue().trim();
				if (newName.length() == 0) {
					throw new WrongValueException(event.getTarget(), "Enter a valid name");
				}
				if (newName.length() >= 100) {
					throw new WrongValueException(event.getTarget(), "Name must be less than 100 characters");
				}
				if ((newName.contains("\\")) || (newName.contains("/"))) {
					throw new WrongValueException(event.getTarget(), "View name cannot contain '/' or '\\'. Enter a valid name");
				}
				if (newName.contains("..")) {
					throw new WrongValueException(event.getTarget(), "View name cannot contain '..'. Enter a valid name");
				}
				for (String s : new String[] {",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*", "\t"}) {
					if (newName.contains(s)) {
						// A tab is reported as "<tab>" because it would be invisible in the
						// message.
						if (s.equals("\t")) s = "<tab>";
						throw new WrongValueException(event.getTarget(), "Invalid character: " + s);
					}
				}
				
				// The category comes from the selected item's parent, falling back to the view's
				// own category.
				ViewCategory vc = (ViewCategory)viewTree.getSelectedItem().getParentItem().getValue();
				if (vc == null)
					vc = view.getCategory();
				// A name clashes with both the current and the original names of the other views,
				// so a pending rename cannot be reused before it is saved.
				for (ViewInfo catView : vc.getViews()) {
					if (catView == view)
						continue;
					if (catView.getName().equals(newName)) {
				        throw new WrongValueException(ev.getTarget(), "The name must be unique");
					}
					if (catView.getOriginalName().equals(newName)) {
				        throw new WrongValueException(ev.getTarget(), "The name is the same as a renamed view");
					}
				}
				
				// setChanged runs before the rename so the lock is taken first; the label then
				// gets the "*" marking unsaved changes.
				setChanged(view);
				view.setName(newName);
				updateSelectedTreeitemLabel(view.getName() + "*");
				((Textbox)ev.getTarget()).clearErrorMessage();
			}
		});
		Checkbox enabledCB = new Checkbox("Visible");
		enabledCB.setTooltiptext("This view will be available to the end-user");
		enabledCB.setChecked(view.isEnabled());
		enabledCB.setParent(hb);
		
		ViewCategory vc = (ViewCategory)viewTree.getSelectedItem().getParentItem().getValue();
		enabledCB.setAttribute("view", view);
		enabledCB.setAttribute("view-category", vc);
		enabledCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event e) throws Exception {
				handleViewOnCheckEvent((CheckEvent)e);
			}
		});
		
		Row row1 = new Row();
		row1.setParent(gRows);
		new Label("Statistics:").setParent(row1);
		// Statistics exist only for views from the store; an average that is missing or zero or
		// less shows "N/A".
		if (view.isFromViewstore()) {
			Hbox statBox = new Hbox();
			statBox.setParent(row1);
			
			Long average = App.getJobStore().getJobAverage(view.getId());
			String runTime = ((average == null) || (average <= 0)) ? "N/A" : TimeFormatter.millisToString(average);
				
			new Label("Average Run Time: " + runTime).setParent(statBox);
			
			Image infoImage = new Image("/images/info.gif");
			// The info image opens the "viewStats" popup, whose onOpen listener fills the detail
			// labels.
			infoImage.setTooltip("viewStats");
			infoImage.setParent(statBox);
		} else {
			new Label("N/A").setParent(row1);
		}
		
		Row row2 = new Row();
		row2.setParent(gRows);
		new Label("Description:").setParent(row2);
		Button editB = new Button("Edit...");
		editB.setParent(row2);
		
		Row row21 = new Row();
		// The description row spans both columns so the HTML uses the full width.
		row21.setSpans("2");
		row21.setParent(gRows);
		
		final Html html = new Html();
		html.setContent(view.getDescription());
		html.setParent(row21);
		
		editB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				String origDesc = view.getDescription();
				String newDesc = ZKUtils.buildTextEditor(origDesc);
				if ((newDesc != null) && (!Utils.equals(origDesc, newDesc))) {
					setChanged(view);
					view.setDescription(newDesc);
					html.setContent(newDesc);
				}
			}
		});
		
		grid.setParent(propertyEditor);
		
		showProblemsPanel(view, null);
	}

	/**
	 * Fills the statistics popup for a store view. With no stats or a run count below one, last
	 * run shows "Never", the count 0, and the timing labels are cleared.
	 */
	private void populateViewStats(Object treeObj) {
		if (treeObj instanceof ViewInfo) {
			ViewInfo view = (ViewInfo)treeObj;	
			
			if (view.isFromViewstore()) {
				DateFormat formatter = DateFormat.getDateTimeInstance(); // Object used to format the date
				Date lastModified = view.getLastModified();
				if (lastModified == null) {
					lastModifiedL.setValue("Never");
				} else {
					lastModifiedL.setValue(formatter.format(lastModified));
				}
				// Set up the stats
				JobStats jobStats = App.getJobStore().getJobStats(view.getId());
				if ((jobStats == null) || (jobStats.getRunCount() < 1)) {
					lastRunL.setValue("Never");
					// Clear the stats
					runCountL.setValue("0");
					minimumL.setValue(null);
					averageL.setValue(null);
					maximumL.setValue(null);
				} else {
					lastRunL.setValue(formatter.format(new Date(jobStats.getLastRun())));
					
					// Set statistics
					runCountL.setValue(Long.toString(jobStats.getRunCount()));
					minimumL.setValue(TimeFormatter.millisToString(jobStats.getMinimum()));
					averageL.setValue(TimeFormatter.millisToString(jobStats.getAverage()));
					maximumL.setValue(TimeFormatter.millisToString(jobStats.getMaximum()));
				}
			}
		}
	}

	/**
	 * Lists every validation message of every view in the category, one row per message with an
	 * icon for its type; selecting a row jumps to the offending function. The "object" attribute
	 * records what the panel shows, which updateProblemPanelAfterAddingSomething reads.
	 */
	private void showProblemsPanel(ViewCategory viewCat) {
		if (problemPanel.getChildren().size() > 0) {
			problemPanel.getFirstChild().setParent(null);
		}
		
		problemPanel.setAttribute("object", viewCat);
		
		// Go through all of the views to find any problems
		Listbox lb = new Listbox();
		for (ViewInfo vi : viewCat.getViews()) {
			Map<Function, Collection<ValidationMessage>> results = vi.getValidationResults();
			for (Map.Entry<Function, Collection<ValidationMessage>> e : results.entrySet()) {
				for (ValidationMessage vm : e.getValue()) {
					Listitem li = new Listitem();
					li.setParent(lb);
					li.setValue(e.getKey());
					li.setAttribute("view", vi);
					Listcell lc = new Listcell();
					lc.setParent(li);
					if (vm.getType() == EventMessage.Type.INFO) {
						lc.setImage("/images/info.gif");
					} else if (vm.getType() == EventMessage.Type.WARN) {
						lc.setImage("/images/Alert or Warning 1 16 n p.png");
					} else {
						lc.setImage("/images/fatal.gif");
					}
					Listcell lc1 = new Listcell(vi.getName());
					lc1.setParent(li);
					
					Listcell lc2 = new Listcell(e.getKey().getName());
					lc2.setParent(li);
					
					Listcell lc3 = new Listcell(vm.getMessage());
					lc3.setParent(li);
					
					lc1.setSclass("link");
					lc2.setSclass("link");
					lc3.setSclass("link");
				}
			}
		}
		// With no messages a single placeholder row is shown and no selection listener is added.
		if (lb.getItemCount() == 0) {
			Listitem li = new Listitem();
			Listcell lc = new Listcell("No problems can be found in this category");
			lc.setParent(li);
			li.setParent(lb);
			lb.setParent(problemPanel);
		} else {
			lb.setParent(problemPanel);
			lb.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					SelectEvent e = (SelectEvent)event;
					Listitem li = (Listitem)e.getSelectedItems().iterator().next();
					ViewInfo view = (ViewInfo)li.getAttribute("view");
					navigateTo((Function)li.getValue(), view, view.getCategory());
				}
			});
		}
	}
	
	/**
	 * Lists a view's validation messages, reusing the panel's listbox. Its items and every
	 * onSelect listener are removed first, so repeated refreshes do not stack navigation handlers.
	 * Messages of function f are inserted first and preselected; other rows are styled as links.
	 */
	private void showProblemsPanel(final ViewInfo vi, Function f) {
		Listbox problemsPanelLB;
		if (problemPanel.getChildren().isEmpty()) {
			problemsPanelLB = new Listbox();
			problemsPanelLB.setParent(problemPanel);
			problemsPanelLB.setVflex(true);
			problemsPanelLB.setMultiple(true);
		} else {
			problemsPanelLB = (Listbox)problemPanel.getFirstChild();
			problemsPanelLB.getItems().clear();
			for (Iterator it = problemsPanelLB.getListenerIterator("onSelect"); it.hasNext();) {
				it.next();
				it.remove();
			}
		}
		// The panel records the function when one is given, otherwise the view.
		if (f != null) {
			problemPanel.setAttribute("object", f);
		} else {
			problemPanel.setAttribute("object", vi);
		}
		
		Map<Function, Collection<ValidationMessage>> results = vi.getValidationResults();
		if (results.isEmpty()) {
			Listitem li = new Listitem();
			Listcell lc = new Listcell("No problems can be found in this view");
			lc.setParent(li);
			li.setParent(problemsPanelLB);
		} else {
			for (Map.Entry<Function, Collection<ValidationMessage>> e : results.entrySet()) {
				for (ValidationMessage vm : e.getValue()) {
					Listitem li = new Listitem();
					li.setValue(e.getKey());
					Listcell lc1 = new Listcell();
					lc1.setParent(li);
					if (vm.getType() == EventMessage.Type.INFO) {
						lc1.setImage("/images/info.gif");
					} else if (vm.getType() == EventMessage.Type.WARN) {
						lc1.setImage("/images/Alert or Warning 1 16 n p.png");
					} else {
						lc1.setImage("/images/fatal.gif");
					}
					
					Listcell lc2 = new Listcell(e.getKey().getName());
					Listcell lc3 = new Listcell(vm.getMessage());
					lc2.setParent(li);
					lc3.setParent(li);
					
					if (f == e.getKey()) {
						problemsPanelLB.getItems().add(0, li);
						li.setSelected(true);
					} else {
						lc2.setSclass("link");
						lc3.setSclass("link");
					}
					
					li.setParent(problemsPanelLB);
				}
			}
			problemsPanelLB.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					SelectEvent e = (SelectEvent)event;
					navigateTo((Function)((Listitem)e.getSelectedItems().iterator().next()).getValue(), vi, vi.getCategory());
				}
			});
		}
	}
	
	/**
	 * Selects function f in the tree, opening what is needed. When the view has no item its
	 * category is opened with sendEvent, which runs synchronously, so the view item exists right
	 * after. The view's function nodes are then built, every ancestor opened, the item selected,
	 * and onSelect posted so the matching panel is shown.
	 */
	private void navigateTo(Function f, ViewInfo inView, ViewCategory inCat) throws IOException {
		// Open view's category (if not already open)
		Treeitem viewTI = treeItemMap.get(inView);
		if (viewTI == null) {
			Treeitem catTI = treeItemMap.get(inCat);
			org.zkoss.zk.ui.event.Events.sendEvent(catTI, new OpenEvent("onOpen", catTI, true));
			catTI.setOpen(true);
			viewTI = treeItemMap.get(inView);
			if (viewTI != null) {
				openViewTreeNodeNow(viewTI);
			}
		} else {
			if (!viewTI.isOpen()) {
				openViewTreeNodeNow(viewTI);
			}
		}
		
		// If the view still has no item, for example because it is not in the category, nothing is
		// selected.
		if (viewTI == null)
			return;
		
		Treeitem funcTI = treeItemMap.get(f);
		if (funcTI == null) {
			logger.warn("FUNC TI IS STILL NULL!!!!!!!!!!!!!!!");
			return;
		}
		Treeitem ti = funcTI;
		// Opens each ancestor between the function and its view.
		while (ti != viewTI) {
			ti.setOpen(true);
			ti = ti.getParentItem();
		}
		
		funcTI.setSelected(true);
		org.zkoss.zk.ui.event.Events.postEvent("onSelect", viewTree, null);
	}
	
	/**
	 * Does nothing when the function cannot be traced to a view.
	 */
	private void showProblemsPanel(Function f) {
		ViewInfo view = getView(f);
		if (view == null)
			return;
		
		showProblemsPanel(view, f);
	}
	
	/**
	 * Shows or hides a view for end users. Showing a view with unsaved changes is refused and the
	 * box unchecked; for a store view the new state is saved and announced at once.
	 */
	void handleViewOnCheckEvent(CheckEvent e) throws InterruptedException, JDOMException, IOException {
		requireAuthoring();
		Checkbox cb = (Checkbox)e.getTarget();
		ViewInfo vi = (ViewInfo)cb.getAttribute("view");
		if ((e.isChecked()) && (vi.isChanged())) {
			Messagebox.show("Error: Changes must be saved before a view can be shown.");
			cb.setChecked(false);
			return;
		}
		vi.setEnabled(e.isChecked());
		if (treeItemMap.get(vi) != null) {
			setViewIcon(treeItemMap.get(vi), vi, isLockedByAnother(vi));
		}
		if (vi.isFromViewstore()) {
			App.getViews().updateView(vi);
			
			ViewEvent ve = new ViewEvent(vi, this);
			ve.setStatusChange(true);
			Events.throwEventAsynch(ve);
		}
	}
	
	/**
	 * Shows the category editor: the category's visibility plus one checkbox per view. Categories
	 * disabled for the dashboard get unchecked, disabled boxes. Returns null without authoring.
	 */
	Component showPropertiesPanel(final ViewCategory vc) {
		if (!isAuthoringEnabled()) {
			return null;
		}
		removeAnyFunctionProperties();
		
		deleteB.setDisabled(false);
		
		Vbox box = new Vbox();
		
		String categoryName = vc.getName();
		boolean disabledCategory = App.isDisabledDashboardCategory(categoryName);
		
		Checkbox catCB = new Checkbox("Show this view-category to the end-user");
		catCB.setId("category_cb_" + categoryName);
		if (disabledCategory) {
			catCB.setChecked(false);
			catCB.setDisabled(true);
		} else {
			catCB.setChecked(vc.isEnabled());
			catCB.addEventListener("onCheck", new EventListener() {
				@Override
				public void onEvent(Event arg0) throws Exception {
					requireAuthoring();
					CheckEvent e = (CheckEvent)arg0;
					vc.setEnabled(e.isChecked());
					App.getViews().updateCategory(vc);
					setCategoryIcon(getTreeCell(treeItemMap.get(vc)), vc);
					
					CategoryEvent ce = new CategoryEvent(vc, thisWindow);
					ce.setStatusChange(true);
					Events.throwEventAsynch(ce);
				}
			});
		}
		box.appendChild(catCB);
		box.appendChild(new Separator());
		
		if (vc.getViews().isEmpty()) {
			Label l = new Label("There are no views in this category");
			l.setStyle("font-weight:bold");
			box.appendChild(l);
		} else {
			{
				Label l = new Label("Show / hide views in this category");
				l.setStyle("font-weight:bold");
				box.appendChild(l);
			}
			Hbox hb = new Hbox();
			hb.setParent(box);
			
			// Views are spread over three columns with size/3+1 per column: 7 views give 3 per
			// column, laid out 3, 3 and 1, and 6 views also give 3, laid out 3 and 3.
			int itemsPerColumn = (vc.getViews().size() / 3) + 1;
			//Show the checkboxes in 3 columns
			Vbox vb;
			int i = 0;
			vb = new Vbox();
			for (ViewInfo vi : vc.getViews()) {
				if (i % itemsPerColumn == 0) {
					vb = new Vbox();
					hb.appendChild(vb);
				}
				Checkbox cb = new Checkbox(vi.getName());
				// Views with unsaved changes are bolded and get a "*".
				if (vi.isChanged()) {
					cb.setLabel(cb.getLabel() + "*");
					cb.setStyle("font-weight: bold");
				}
				if (disabledCategory) {
					cb.setChecked(false);
					cb.setDisabled(true);
				} else {
					cb.setChecked(vi.isEnabled());
					cb.addEventListener("onCheck", new EventListener() {
						@Override
						public void onEvent(Event e) throws Exception {
							handleViewOnCheckEvent((CheckEvent)e);
						}
					});
				}
				cb.setAttribute("view", vi); // Store for later
				cb.setAttribute("view-category", vc); // Store for later
				vb.appendChild(cb);
				i++;
			}
			hb.appendChild(vb);
		}
		
		box.setParent(propertyEditor);
		
		showProblemsPanel(vc);
		
		return box;
	}
	
	/**
	 * Every tree row built in this window has a single cell, its first child.
	 */
	private Treecell getTreeCell(Treeitem ti) {
		return (Treecell)ti.getTreerow().getChildren().get(0);
	}

	/**
	 * Relabels the selected item; function items are restyled because their style depends on the
	 * description.
	 */
	void updateSelectedTreeitemLabel(String newLabel) {
		Treeitem viewTI = viewTree.getSelectedItem();
		if (viewTI != null) {
			Treecell tc = getTreeCell(viewTI);
			tc.setLabel(newLabel);
			if (viewTI.getValue() instanceof Function) {
				setFunctionTreeitemStyle((Function)viewTI.getValue(), tc);
			}
		}
	}

   /**
    * Only views in categories of this window's tree are checked.
    */
   private Set<ViewInfo> getModifiedViews() {
      Set<ViewInfo> modifiedViews = new HashSet<>();
      for (ViewCategory vc : getAvailableCategories()) {
         for (ViewInfo v : vc.getViews()) {
            if (v.isChanged()) {
               modifiedViews.add(v);
            }
         }
      }
      return modifiedViews;
   }

   /**
    * The two icon file names differ only in the "n" or "d" part, chosen by the enabled flag.
    */
   public static String getViewIcon(boolean enabled) { return "/images/Report - Pie Chart 16 " + (enabled ? "n" : "d") + " p.png"; }
   public static String getCategoryIcon(boolean enabled) { return "/images/Folder Open Flat 16 " + (enabled ? "n" : "d") + " p.png"; }
   
   /**
    * Walks up from the function's tree item to the first item holding a view. An unmapped function
    * shows a message, logs it and yields null.
    */
   ViewInfo getView(Function f) {
      Treeitem ti = treeItemMap.get(f);
      if (ti == null) {
         try {
            Messagebox.show("getView MAP of " + f.getName() + " IS NULL");
            throw new Exception("getView MAP of " + f.getName() + " IS NULL");
         }
         catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
         }
      }
      while (ti != null) {
         if (ti.getValue() instanceof ViewInfo) { return (ViewInfo) ti.getValue();}
         ti = ti.getParentItem();
      }
      return null;
   }
   
   ViewInfo getView(Object o) {
      if (o instanceof Function) { return getView((Function) o); }
      if (o instanceof ViewInfo) { return (ViewInfo) o; }
      return null;
   }
   
   /**
    * Walks up from the object's tree item to its category; an unmapped object is logged at info
    * level and yields null.
    */
   ViewCategory getCategoryOf(Object o) {

      if (o == null) { return null; }
      Treeitem ti = treeItemMap.get(o);
      if (ti == null) {
         try {
            logger.info("getView MAP of {} IS NULL", o);
         }
         catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
         }
      }
      while (ti != null) {
         if (ti.getValue() instanceof ViewCategory) { return (ViewCategory) ti.getValue(); }
         ti = ti.getParentItem();
      }
      return null;
   }
   
   /**
    * Marks a view as edited. The lock comes first, so a view locked by another user throws
    * IllegalStateException before anything changes; the view is then fully loaded so its functions
    * are complete before edits, both timestamps are set, and its label is bolded with "*".
    */
   private void setChanged(ViewInfo vi) throws IllegalStateException {
      requireAuthoring();
      assert vi != null;
      if (logger.isTraceEnabled()) logger.trace("Changed ViewInfo id={}, hash-code={}", vi.getId(), vi.hashCode());
      acquireLock(vi);
      
      // make sure all functions of the view are fully set
      if (!vi.isLoaded()) { App.getViews().loadView(vi); }
      vi.setChangedOn(new Date());
      vi.setLastModified(new Date());
      Treeitem ti = treeItemMap.get(vi);
      if (ti == null) {
         try {
            Messagebox.show("setChanged TI==null for " + vi);
         } catch (Exception e) {}
      }
      Treecell tc = getTreeCell(ti);
      tc.setLabel(vi.getName() + "*");
      tc.setStyle("font-weight:bold;white-space: nowrap");
   }
   
   void setChanged(Function f) {
      setChanged(getView(f));
   }

   /**
    * Accepts either a function, which resolves to its view, or a view; any other container is
    * ignored.
    */
   void setChanged(FunctionContainer o) {
      if (o instanceof Function) {
         setChanged(getView((Function) o));
      }
      else if (o instanceof ViewInfo) {
         setChanged((ViewInfo) o);
      }
   }

   /**
    * Releases the lock of a store view. A release event goes out only when this window held the
    * lock, so others are not told about locks it never had.
    */
   void clearLock(ViewInfo vi) {
      if (vi.isFromViewstore()) {
         WindowLock lock = App.getViews().getLock(vi);
         boolean wasLocked = lock.isLockedByMe(this);
         lock.unlock();
         if (wasLocked) {
            ViewEvent ve = new ViewEvent(vi, this);
            ve.setLock(true);
            com.sl.surveyor.event.Events.throwOrderedEventAsynch(ve);
         }
      }
   }

   /**
    * Unsaved views have no store lock. A lock this window already holds returns at once; otherwise
    * tryLock must succeed, and a successful take is announced so other windows show the lock icon.
    */
   void acquireLock(ViewInfo vi) {
      requireAuthoring();
      if (!vi.isFromViewstore()) { return; }
      WindowLock lock = App.getViews().getLock(vi);
      if (lock.isLockedByMe(thisWindow)) {
         return; // we already have the lock
      }
      if (!lock.tryLock(this, ZKUtils.getUserName())) {
         throw new IllegalStateException(vi.getName() + " cannot be acquired because it is already locked by another user");
      }

      ViewEvent ve = new ViewEvent(vi, this);
      ve.setLock(true);
      com.sl.surveyor.event.Events.throwOrderedEventAsynch(ve);
   }

   /**
    * Returns a saved or reverted view to the plain label, clears its changed flag, then releases
    * its lock.
    */
   void setNormal(ViewInfo vi) {
      Treeitem ti = treeItemMap.get(vi);
      if (ti != null) {
         Treecell tc = getTreeCell(ti);
         tc.setLabel(vi.getName());
         tc.setStyle("white-space: nowrap");
      }
      vi.clearChanged();
      clearLock(vi);
   }

   /**
    * Saves the view into the View Store
    *
    * @param modifiedView
    * @return whether a save action occurred or not
    * @throws InterruptedException
    */
   public boolean saveView(ViewInfo modifiedView) throws InterruptedException {
      requireAuthoring();
      if (!modifiedView.isChanged()) { return false; }
      
      Treeitem viewTI = treeItemMap.get(modifiedView);
      ViewCategory cat = modifiedView.getCategory();
      String originalName = modifiedView.getOriginalName();

      if (modifiedView.isFromViewstore()) {
         boolean save = checkReferencedScheduleBeforeSave(modifiedView, originalName, true);
         if (!save) return false;

         requireAuthoring();

         App.getViews().updateView(modifiedView);
         // notify any window listening for view events
         ViewEvent renameEvent = null;
         if (!originalName.equals(modifiedView.getName())) {
            Roles roles = Roles.getInstance();
            roles.renameViewName(modifiedView.getCategory().getName(), originalName , modifiedView.getName());
            renameEvent = new ViewEvent(modifiedView, this, originalName);
         }
         
         ViewEvent updateEvent = new ViewEvent(modifiedView, this);
         updateEvent.setUpdate(true);
         
         if (renameEvent != null) {
            com.sl.surveyor.event.Events.throwOrderedEventAsynch(renameEvent);
            ZKUtils.logUserAction("rename view", cat.getName() + "/" + originalName + " to " + cat.getName() + "/" + modifiedView.getName());
         }

         com.sl.surveyor.event.Events.throwOrderedEventAsynch(updateEvent);
         ZKUtils.logUserAction("update view", cat.getName() + "/" + modifiedView.getName());
      }
      else { // a view not yet saved
         // A new view takes its category from the local category that holds it.
         cat = null;
         for (ViewCategory vc : getAvailableCategories()) {
            if (vc.getViews().contains(modifiedView)) { cat = vc; break; }
         }
         if (App.getViews().getView(cat, modifiedView.getName()) != null) {
            Messagebox.show("A view of that name already exists.", "Save View", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            return false;
         }
         App.getViews().create(modifiedView, cat);
         // notify any window listening for view events
         ViewEvent createEvent = new ViewEvent(modifiedView, this);
         createEvent.setCreate(true);
         com.sl.surveyor.event.Events.throwOrderedEventAsynch(createEvent);
         ZKUtils.logUserAction("create view", cat.getName() + "/" + modifiedView.getName());
      }

      setNormal(modifiedView);
      return true;
   }

   /**
    * For a scheduled view whose required inputs changed, explains the impact and asks in a modal
    * window. More inputs, or the same count with different keys, is an error; fewer inputs all
    * present before is a warning. Old {a,b,c} and new {a,b} give a warning, new {a,d} an error.
    * When the dialog reports cancellation the initial true is kept.
    */
   private boolean checkReferencedScheduleBeforeSave(ViewInfo modifiedView, String originalName, boolean fromSaveAction) throws InterruptedException {
      boolean save = true;
      if (existInSchedule(modifiedView)) {
         Map<?, ?> origRequiredProp = modifiedView.getRequiredProperties();
         Map<?, ?> modifiedRequiredProp = FunctionUtils.buildRequiredProps(modifiedView, new HashMap<>());
         if (!origRequiredProp.equals(modifiedRequiredProp)) {
            String msg = "Required Inputs have been changed for the view.\n";

            ManageSchedulesWindow.ValidInputStatus status = ManageSchedulesWindow.ValidInputStatus.error;
            if (modifiedRequiredProp.size() > origRequiredProp.size()) {
               msg += "These schedules may require more inputs to match the view before they will run correctly";
            }
            else if (modifiedRequiredProp.size() != origRequiredProp.size()) { // the modifiedRequiredProp.size() <
                                                                               // origRequiredProp.size()
               boolean allIncluded = true;
               for (Map.Entry<?, ?> pd : modifiedRequiredProp.entrySet()) // all required prop of the new view must be
                                                                          // included
               {
                  if (!((Map<?, ?>) origRequiredProp).containsKey(pd.getKey())) {
                     allIncluded = false;
                     break;
                  }
               }
               if (allIncluded) {
                  msg += "These schedules should still run - ununsed inputs will be ignored";
                  status = ManageSchedulesWindow.ValidInputStatus.warning;
               }
               else {
                  msg += "These schedules may require their inputs to match the view before they will run correctly";
               }
            }
            else {
               msg += "These schedules may require their inputs to match the view before they will run correctly";
            }

            Map<String,Object> args = new HashMap<>(4);
            args.put("viewName", originalName);
            args.put("schedules", getSchedulesUsingView(modifiedView));
            args.put("msg", msg);
            args.put("status", status);
            args.put("fromSaveAction", fromSaveAction);

            Window w = (Window) Executions.createComponents("save_referenced_view.zul", null, args);
            ZKUtils.doModal(w);
            if (!ZKUtils.isCancelled(w, "save")) {
               save = (Boolean) w.getAttributes().get("save");
            }
         }
      }
      return save;
   }

   public boolean saveView(Function f) throws InterruptedException {
      requireAuthoring();
      return saveView(getView(f));
   }

   /**
    * Saves each view of the category; if any was saved and the category is selected, its panel is
    * rebuilt so the "*" markers disappear.
    */
   public void saveView(ViewCategory vc) throws InterruptedException {
      requireAuthoring();
      boolean wasPersisted = false;
      for (ViewInfo v : vc.getViews()) {
         boolean val = saveView(v);
         wasPersisted = val || wasPersisted;
      }
      if (wasPersisted) {
         // re-show the property panel in case it is showing a view functions that have just been saved
         if (viewTree.getSelectedItem() != null) {
            if (viewTree.getSelectedItem().getValue() == vc) {
               showPropertiesPanel(vc);
            }
         }
      }
   }
   
   /**
    * Categories present in this window's tree, in tree order.
    */
   private Collection<ViewCategory>getAvailableCategories() {
      List<ViewCategory>availableCats = new ArrayList<>();
      
      for (Component c : rootTC.getChildren()) {
         Treeitem ti = (Treeitem) c;
         ViewCategory cat = (ViewCategory) ti.getValue();
         availableCats.add(cat);
      }
      return availableCats;
   }
   
   /**
    * Builds a function's tree text. Without a label: the name plus key details in parentheses, as
    * "table (cpu)". With a label: "label (name details)", as "Top CPU (table cpu)". Script
    * functions show their library name; template writers their template; selectors their name with
    * the lower-cased type and value; variables their value.
    */
   String getFunctionTreeLabel(Function f) {

      String label = ((String)f.getProperties().get("label").getPropertyValue());
      if (label != null) { label = label.trim(); }
      String name = f.getName();
      String keyProps = null;
      // put in key function details
      if ((f instanceof ReportWriterFunction) || (f instanceof TemplateFunction) || (f instanceof ScriptingFunction) || (f instanceof SelectorFunction) || (f instanceof VariableFunction)) {
         if (f instanceof ScriptingFunction) {
            SurveyorLibrary libEntry = (SurveyorLibrary) f.getPropertyValue("library-script");
            if (libEntry != null) {
               name = libEntry.getName();
            }
         }
         else if ((f instanceof ReportWriterFunction) || (f instanceof TemplateFunction)){
            SurveyorLibrary libEntry = (SurveyorLibrary) f.getPropertyValue("library-template");
            if (libEntry != null) {
               keyProps = libEntry.getName();
            }
         }
         else if (f instanceof SelectorFunction) {
            String typeName = (String)f.getPropertyValue("name");
            if (typeName != null) {
               keyProps = typeName;
               SelectorFunction selectorFunc = ((SelectorFunction)f);
               if (selectorFunc.getType() != null) {
                  String val = selectorFunc.getValue(); 
                  keyProps += " " + selectorFunc.getType().toString().toLowerCase() + "=" + (val == null ? "" : val);
               }
            }
         }
         else if (f instanceof VariableFunction) {
            name = (String)f.getPropertyValue("value");
         }
      }
      else {
         for (PropertyDef pd : f.getProperties().values()) {
            String pname = pd.getName();
            if (pname.equals("format")) { continue; }
            if (pname.equals("object-type")) { continue; }
            if (pd.getPropertyValue() == null) { continue; }
            // Other functions show required preset properties, except format and object-type, plus
            // the list of an in function.
            if (!((pd.isRequired() && pd.isPreset()) || ((f instanceof InFunction) && pname.equals("list")))) { continue; }
            String keyVal = PropertyUtils.toString(pname, pd.getType(), pd.getPropertyValue());
            if ((pd.getType() == PropertyDef.TYPE_METRIC) || (pd.getType() == PropertyDef.TYPE_INSTANCE_METRIC) || (pd.getType() == PropertyDef.TYPE_OBJECT_METRIC)) {
               keyVal = ((Metric) pd.getPropertyValue()).getDisplayName();
            }
            else if (pd.getType() == PropertyDef.TYPE_DATE) {
               keyVal = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format((Date) pd.getPropertyValue());
            }
            else if (pd.getType() == PropertyDef.TYPE_OBJECTS) {
               @SuppressWarnings("unchecked")
               Collection<AnObject>objs = (Collection<AnObject>) pd.getPropertyValue();
               // Object lists show as a count: one iterator shows the iterator name; otherwise 3
               // objects of a type with plural "hosts" show "3 hosts", one shows the singular type
               // name, and with no type "1 object" or "2 objects".
               int size = objs.size();
               if ((size == 1) && (objs.iterator().next()).isIterator()) {
                  keyVal = AnObject.ITERATOR.getName();
               } else {
                  ObjectType ot = (ObjectType) pd.getFunction().getPropertyValue("object-type");
                  String type = (ot == null) ? "object" : ot.getName();
                  if ((ot == null) && (size > 1)) {
                     type = "objects";
                  }
                  if ((ot != null) && (size > 1)) {
                     type = ot.getPluralName();
                  }
                  keyVal = size + " " + type;
               }
            }
            else if (pd.getType() == PropertyDef.TYPE_OBJECT_TYPE) {
               keyVal = ((ObjectType) pd.getPropertyValue()).getName(); // singular name
            }

            if (keyProps == null) { keyProps = keyVal; }
            else { keyProps += "," + keyVal; }
         }
      }
      // StringUtils.length counts a null label as zero, so a missing label takes the unlabelled
      // form.
      if (StringUtils.length(label) < 1) {
         if (keyProps != null) {
            name += " (" + keyProps + ")";
         }
      }
      else {
         name = label + " (" + name + (keyProps != null ? " " + keyProps : "") + ")";
      }
      return name;
   }
   
   /**
    * Shows the selected function's XML, or for a view the XML of each top-level function after
    * loading the view; a category gives an empty box. The window is overlapped rather than modal,
    * so several can stay open.
    */
   public void viewXmlClicked() throws InterruptedException {
      if (viewTree.getSelectedItem() == null) {
         return;
      }
      Object obj = viewTree.getSelectedItem().getValue();
      String xml = null;
      if (obj instanceof Function) {
         xml = (new XMLOutputter("  ", true)).outputString(((Function) obj).toJDOM());
      }
      else if (obj instanceof ViewInfo){
         ViewInfo vi = (ViewInfo) obj;
         App.getViews().loadView(vi);
         List<Function> inputs = vi.getInputs();
         List<Element>funcElems = new ArrayList<>(inputs.size());
         for (Function func : inputs) {
            funcElems.add(func.toJDOM());
         }
         xml = (new XMLOutputter("  ", true)).outputString(funcElems);
      }

      final Window xmlWin = new Window("View Function Expression XML", "normal", true);
      xmlWin.setPosition("center");
      xmlWin.setWidth("800px");

      Vbox vb = new Vbox();
      vb.setParent(xmlWin);

      Textbox xmlTB = new Textbox();
      xmlTB.setParent(vb);
      xmlTB.setWidth("785px");
      xmlTB.setRows(20);
      xmlTB.setValue(xml);

      Hbox buttonBox = new Hbox();
      buttonBox.setParent(vb);
      buttonBox.setStyle("margin-left:auto; margin-right:auto");

      Button cancelButton = new Button("Close");
      cancelButton.setParent(buttonBox);
      cancelButton.addEventListener("onClick", new EventListener() {
         @Override
         public void onEvent(Event event) throws UiException {
            xmlWin.detach();
         }
      });

      xmlWin.setPage(this.getPage());
      xmlWin.doOverlapped();
   }

   /**
    * Opens or reuses the preview window for the selected view or the view holding the selected
    * function. One preview per view is kept under a window attribute; removing that attribute on
    * close makes the next click create a new one.
    */
   public void viewPreviewClicked() {
      Treeitem ti = viewTree.getSelectedItem();
      if ((ti == null) || (ti.getValue() instanceof ViewCategory)) {
         return;
      }
      ViewInfo vi = null;
      if (ti.getValue() instanceof ViewInfo) {
         vi = (ViewInfo) ti.getValue();
      }
      else {
         vi = getView((Function) ti.getValue());
      }
      if (vi == null) { return; }
      if (!vi.isLoaded()) { App.getViews().loadView(vi); }
      String previewWindowID = getPreviewWindowId(vi);
      Window w = (Window) getAttribute(previewWindowID);
      if (w == null) { // we don't have that preview window. so launch a new preview window
         w = (Window) Executions.createComponents("preview.zul", null, null);
         w.setId(previewWindowID);
         w.setAttribute("view", vi);
         w.doOverlapped();
         final Window w2 =  w;
         
         // re-post the minimize event from this window, carrying the preview window as its data
         w.addEventListener("onMinimize", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
               MinimizeEvent me = (MinimizeEvent) event;
               MinimizeEvent me2 = new MinimizeEvent("onMinimize", ManageViewsWindow.this, "", "", "", "", me.isMinimized()) {
                  public Object getData() {
                     return w2;
                  }
               };
               org.zkoss.zk.ui.event.Events.postEvent(me2);
            }
         });

         setAttribute(previewWindowID, w);
         w.addEventListener("onClose", new EventListener() {
            public void onEvent(Event event) throws Exception {
               removeAttribute(previewWindowID);
            }
         });
      }
      
      w.setMinimized(false);
      w.setPage(this.getPage());
      w.setTopmost();
      w.focus();
      
      ZKUtils.logUserAction("open preview", vi.toLogString());
   }

   /**
    * Builds the attribute key from the view's hash code and its category name, so view hash 12345
    * in "Daily" gives "preview_12345Daily". An unsaved view without a category uses its local
    * category, or no name.
    */
   private String getPreviewWindowId(ViewInfo vi) {
      String viewName = vi.hashCode() + "";
      
      String catName = "";
      if (vi.getCategory() != null) {
         catName = vi.getCategory().getName();
      }
      else {
         ViewCategory vc = getLocalCategoryOf(vi);
         if (vc != null) { catName = vc.getName(); }
      }
      
      return "preview_" + viewName + catName;
   }

   /**
    * Creates a closed category item. Opening it builds the view nodes in sorted order; closing it
    * removes them, drops their function entries from treeItemMap, reverts unchanged store views to
    * the stored copy, and clears the panel if it showed one of the removed views.
    */
   Treeitem createCategoryTreeNode(final ViewCategory category) {

      Treeitem catTI = new Treeitem();
      if (authorMode) {
         catTI.setContext("categoryTreePopup");
      }
      catTI.setValue(category);
      catTI.setOpen(false);
      Treerow catTR = new Treerow();
      catTR.setParent(catTI);
      catTR.setStyle("white-space: nowrap");
      
      Treecell catTCell = new Treecell(category.getName());
      catTCell.setParent(catTR);
      setCategoryIcon(catTCell, category);
      final Treechildren catTC = new Treechildren();
      catTC.setParent(catTI);
      treeItemMap.put(category, catTI);
            
      catTI.addEventListener("onOpen", new EventListener() {
         public void onEvent(Event ev) throws Exception {
            OpenEvent event = (OpenEvent) ev;
            if (event.isOpen()) {
               List<ViewInfo>sortedViews = new ArrayList<>(category.getViews());
               Collections.sort(sortedViews, UIUtils.VIEW_INFO_COMPARATOR);
               for (ViewInfo view : sortedViews) {
                  Treeitem viewTI = createViewTreeNode(view);
                  catTC.appendChild(viewTI);
               }
               ((Treeitem)catTC.getParent()).setOpen(true);
            }
            else {
               ViewInfo viewOfCurrentPanel = null;
               // the function list being displayed is going to be removed
               // check if this is the case
               if (viewTree.getSelectedItem() != null) {
                  Treeitem ti = viewTree.getSelectedItem();
                  Object o = ti.getValue();
                  // The view behind the current panel is noted before the nodes go, so the panel
                  // can be cleared if its view is removed.
                  viewOfCurrentPanel = getView(o);
               }
               while (!catTC.getChildren().isEmpty()) {
                  Treeitem viewTI = (Treeitem) catTC.getFirstChild();
                  viewTI.setParent(null);
                  removeAllChildrenFromTreeItemMap(viewTI);
                  ViewInfo vi = (ViewInfo) viewTI.getValue();
                  if (!vi.isChanged() && vi.isFromViewstore()) {
                     vi.revert(App.getViews().getView(vi.getId().intValue()));
                  }
                  if (viewOfCurrentPanel == vi) { removeAnyFunctionProperties(); }
               }
            }
         }
      });

      return catTI;
   }

	/**
	 * Treechildren.getItems covers all descendants, so every function entry below the item is
	 * unmapped; the item's own entry stays.
	 */
	private void removeAllChildrenFromTreeItemMap(Treeitem ti) {
		if (ti.getTreechildren() != null) {
			for (Treeitem tc : ti.getTreechildren().getItems()) {
				treeItemMap.remove(tc.getValue());
			}
		}
	}

	/**
	 * The view is opened before the function is appended; opening builds nodes for every input, so
	 * appending first would give the new function two nodes. The view is validated before the node
	 * is created so the node's icon shows the new results.
	 */
	void addFunctionToView(Function newFunc, Treeitem viewTI,
						   boolean openNewNode) throws IOException {
		ViewInfo vi = (ViewInfo) viewTI.getValue();
		setChanged(vi);
		if (!viewTI.isOpen())
			openViewTreeNodeNow(viewTI);
		vi.getInputs().add(newFunc);

		revalidateView(vi, newFunc);
		addFunctionTreeNode(viewTI, newFunc, openNewNode, vi);
		updateProblemPanelAfterAddingSomething(vi);
	}

	/**
	 * Builds a view's function nodes once. Removing the remaining onOpen listeners both marks that
	 * the build is happening and stops it repeating. The icon is refreshed after loading because
	 * it reflects validation results.
	 */
	private Treeitem openViewTreeNodeNow(Treeitem ti) throws IOException {
		ViewInfo view = (ViewInfo) ti.getValue();
		boolean wasClosed = false;

		// lazy open: a remaining onOpen listener means the function nodes
		// have not been added yet, so remove the listeners and add them now
		for (Iterator it = ti.getListenerIterator("onOpen"); it.hasNext();) {
			it.next();
			it.remove();
			wasClosed = true;
		}

		if (!view.isLoaded())
			App.getViews().loadView(view);
		setViewIcon(ti, view, isLockedByAnother(view));
		if (wasClosed)
			for (Function f : view.getInputs()) {
				addFunctionTreeNode(ti, f, autoExpandMI.isChecked(), view);
			}
		ti.setOpen(true);
		return ti;
	}

	/**
	 * A lock held by another user shows the lock icon; otherwise validation problems overlay the
	 * fatal marker on the view icon. If the icon file cannot be read, the previous image stays.
	 */
	private void setViewIcon(Treeitem ti, ViewInfo view, boolean isLocked) {
		Treecell viewTCell = getTreeCell(ti);

		String iconStr = getViewIcon(view.isEnabled());

		if (isLocked) {
			iconStr = "/images/lock.gif";
			viewTCell.setImage(iconStr);
		} else {
			Map<Function, Collection<ValidationMessage>> valResults = view
					.getValidationResults();
			if (valResults.isEmpty()) {
				viewTCell.setImage(iconStr);
			} else {
				BufferedImage mergedIcon = null;
				try {
					mergedIcon = mergeIcons(
							ImageIO.read(new File(App.getWebRoot(), iconStr)),
							"/images/fatal_overlay.png");
				} catch (IOException e) {
					logger.debug("Could not generate icon", e);
				}

				if (mergedIcon != null) {
					viewTCell.setImageContent(mergedIcon);
				}
			}
		}
	}

	private void setCategoryIcon(Treecell tc, ViewCategory category) {
		String iconStr = getCategoryIcon(category.isEnabled());
		tc.setImage(iconStr);
	}

	/**
	 * Marks three things on a function icon: validation problems get the fatal overlay; a preset
	 * common property other than label, description or suppress-validation widens the icon with a
	 * small "c"; a "pass-through" disabled setting turns it grey.
	 */
	private void setFunctionIcon(Treeitem ti, ViewInfo vi) throws IOException {
		Treecell tc = getTreeCell(ti);

		Function f = (Function) ti.getValue();

		String iconStr = getFunctionIconStr(f);

		boolean disabled = "pass-through".equals(f.getPropertyValue("disabled"));
		boolean commonPropSet = false;
		Collection<String> ignoredCommonProps = Arrays.asList("label", "description", "suppress-validation");
		for (PropertyDef cp : (Collection<PropertyDef>) (Collection) f.getGroupedProperties().get("common")) {
			if (!ignoredCommonProps.contains(cp.getName()) &&
					cp.getMode() == PropertyMode.PRESET) {
				commonPropSet = true;
				break;
			}
		}

		Map<Function, Collection<ValidationMessage>> valResults = vi
				.getValidationResults();
		if (!valResults.containsKey(f) && !disabled && !commonPropSet) {
			tc.setImage(iconStr);
		} else {
			BufferedImage image = ImageIO.read(new File(App.getWebRoot(),
					iconStr));

			if (valResults.containsKey(f)) {
				image = mergeIcons(image, "/images/fatal_overlay.png");
			}

			if (commonPropSet) {
				// For a 16-pixel icon the new image is 21 pixels wide, and the letter is drawn in
				// 7-point type at x 17 near the top.
				BufferedImage biggerIcon = new BufferedImage(image.getWidth() + 5,
						image.getHeight(), image.getType());
				int mWidth = biggerIcon.getWidth();
				int mHeight = biggerIcon.getHeight();
				Graphics2D gfx = biggerIcon.createGraphics();
				gfx.setColor(Color.WHITE);
				gfx.fillRect(0, 0, mWidth + 5, mHeight);
				gfx.drawImage(image, 0, 0, Color.white, null);
				gfx.setColor(Color.BLACK);

				// Draw letter
				Font font = gfx.getFont();
				Font newFont = new Font(font.getName(), font.getStyle(), 7);
				gfx.setFont(newFont);
				gfx.drawString("c", mWidth - 4, 5);
				gfx.dispose();
				image = biggerIcon;
			}

			if (disabled) {
				image = disableIcon(image);
			}

			tc.setImageContent(image);
		}
	}

	/**
	 * Picks an icon by function name or class; the first matching test wins, so a name such as
	 * "table-filter" gets the filter icon because that test comes before the "table" prefix.
	 */
	private String getFunctionIconStr(Function f) {
		String iconStr = "/images/function 16.png";
		if (f.getName().equals("load")) {
			iconStr = "/images/Filing Cabinet Open 16 n p.png";
		} else if (f.getName().equals("in") || f.getName().equals("do")) {
			iconStr = "/images/blank.png";
		} else if (f.getName().equals("annotation")) {
			iconStr = "/images/Pen 16 n p8.png";
		} else if (f instanceof SimpleDataFunction
				|| f.getName().equals("get-sql-data"))
			iconStr = "/images/run.png";
		else if (f instanceof ChartFunction)
			iconStr = "/images/Line Graph 16 n g.png";
		else if (f instanceof IChartFunction)
			iconStr = "/images/Line Graph 16 n g.png";
		else if (f.getName().indexOf("filter") > -1)
			iconStr = "/images/Filter 16 n p.png";
		else if (f.getName().equals("report"))
			iconStr = "/images/Html 16 n g.gif";
		else if (f.getName().equals("calendar"))
			iconStr = "/images/cal.gif";
		else if (f.getName().startsWith("table"))
			iconStr = "/images/Insert Table 16 n p8.png";
		else if (f.getName().equals("template"))
			iconStr = "/images/Script 16 n p.png";
		else if (f.getName().startsWith("time"))
			iconStr = "/images/Clock 16 n p.png";
		else if (f.getName().equals("for-each"))
			iconStr = "/images/Workflow Horiz Arrows Green 16 n p.png";
		else if (f.getName().equals("loop"))
			iconStr = "/images/Rotate CCW Blue 16 n p.png";
		else if (f.getName().equals("save"))
			iconStr = "/images/Filing Cabinet 16 n p.png";
		else if (f.getName().equals("get-spreadsheet-data"))
			iconStr = "/images/excel_16.png";
		else if (f.getName().equals("email"))
			iconStr = "/images/Email Attachment 16 n p.png";
		return iconStr;
	}

	/**
	 * Validates the whole view, then refreshes icons from the changed function up through its
	 * parent functions, and finally the view's icon. The problem list is refreshed at each level
	 * with the same arguments.
	 */
	private void revalidateView(ViewInfo vi, Function f) throws IOException {
		if (!vi.isLoaded()) {
			App.getViews().loadView(vi);
		}

		vi.validate();
		//
		// update the icons from the function's item up through its parent
		// function items
		//
		if (f != null) {
			Treeitem funcTI = treeItemMap.get(f);
			while (funcTI != null && funcTI.getValue() instanceof Function) {
				setFunctionIcon(funcTI, vi);
				showProblemsPanel(vi, f);
				funcTI = funcTI.getParentItem();
			}
		}

		Treeitem viewTI = treeItemMap.get(vi);
		if (viewTI != null) {
			setViewIcon(viewTI, vi, isLockedByAnother(vi));
		}
	}

	private void revalidateView(Function f) throws IOException {
		revalidateView(getView(f), f);
	}

	/**
	 * Returns the view that was validated, so callers can use it for new nodes.
	 */
	private ViewInfo revalidateView(FunctionContainer fc) throws IOException {
		ViewInfo vi = null;
		if (fc instanceof Function) {
			Function f = (Function) fc;
			vi = getView(f);
			revalidateView(vi, f);
		} else {
			vi = (ViewInfo) fc;
			revalidateView(vi, null);
		}
		return vi;
	}

	/**
	 * Draws the overlay onto the base image in place, one pixel from the left edge and aligned to
	 * the bottom; for a 16-high base and 8-high overlay it starts at y 8. A read failure is logged
	 * and the base returned unchanged.
	 */
	BufferedImage mergeIcons(BufferedImage baseImage, String overlayPath) {
		try {
			BufferedImage overlayImage = ImageIO.read(new File(App.getWebRoot(),
					overlayPath));
			Graphics2D gfx = baseImage.createGraphics();
			gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			gfx.drawImage(overlayImage, 1, baseImage.getHeight()
							- overlayImage.getHeight(),
					null);
			gfx.dispose();
		} catch (IOException ioe) {
			logger.info(ioe.getMessage());
			logger.debug("", ioe);
		}

		return baseImage;
	}

	/**
	 * Converts to greyscale into a new image; the input is not changed.
	 */
	private BufferedImage disableIcon(BufferedImage img) {
		BufferedImageOp op = new ColorConvertOp(ColorSpace
				.getInstance(ColorSpace.CS_GRAY), null);
		return op.filter(img, null);
	}

	/**
	 * Creates a closed view item. It is mapped first because setChanged at the end finds the item
	 * through treeItemMap. Function nodes are built on first open, and in author mode the cell
	 * accepts dropped functions.
	 */
	Treeitem createViewTreeNode(final ViewInfo view) {
		final Treeitem viewTI = new Treeitem();
		treeItemMap.put(view, viewTI);

		if (authorMode)
			viewTI.setContext("viewTreePopup");
		viewTI.setValue(view);
		viewTI.setOpen(false);
		final Treerow viewTR = new Treerow();
		viewTR.setParent(viewTI);
		final Treecell viewTCell = new Treecell(view.getName());
		viewTCell.setParent(viewTR);
		setViewIcon(viewTI, view, isLockedByAnother(view));
		viewTCell.setStyle("white-space: nowrap");
		if (authorMode)
			viewTCell.setDroppable("function,data-function");
		final Treechildren viewTC = new Treechildren();
		viewTC.setParent(viewTI);
		EventListener viewOpenEventListener = new EventListener() {
			public void onEvent(Event ev) throws UiException, IOException {
				openViewTreeNodeNow(viewTI);
				viewTree.invalidate();
			}
		};
		viewTI.addEventListener("onOpen", viewOpenEventListener);

		viewTCell.addEventListener("onDrop", new EventListener() {
			public void onEvent(Event ev) throws UiException, JDOMException,
					InterruptedException, IOException {
				requireAuthoring();
				DropEvent event = (DropEvent) ev;
				// The dragged palette item's value is the function's XML snippet.
				String functionXML = (String) ((Listitem) event.getDragged())
						.getValue();
				Function newFunc = FunctionUtils.getOuterFunction(functionXML);
				if (newFunc instanceof PropertyFunction) {
					Messagebox
							.show("Error: property function can only be added to get-*-data");
					return;
				}
				addFunctionToView(newFunc, viewTI, true);
			}
		});

		// A view that still has unsaved changes when its node is rebuilt is marked again, which
		// also retakes its lock.
		if (authorMode && view.isChanged()) {
			setChanged(view);
		}

		return viewTI;
	}

	private boolean isLockedByAnother(ViewInfo vi) {
		return vi.isFromViewstore()
				&& App.getViews().getLock(vi).isLockedByAnother(this);
	}

	/**
	 * Creates the Treechildren on demand, then adds the function and, recursively, all its inputs.
	 */
	Treeitem addFunctionTreeNode(Treeitem parentTI, Function f,
								 boolean isOpen, ViewInfo view) throws IOException {
		Treechildren tc = parentTI.getTreechildren();
		if (tc == null) {
			tc = new Treechildren();
			tc.setParent(parentTI);
		}
		return addFunctionTreeNode(tc, f, isOpen, view);
	}

	/**
	 * Convenience method for addFunctionTreeNode(Treechildren parent, Function
	 * f, boolean isOpen, int insertPos, ViewInfo view)
	 */
	Treeitem addFunctionTreeNode(final Treechildren parent, Function f,
								 boolean isOpen, ViewInfo view) throws IOException {
		return addFunctionTreeNode(parent, f, isOpen, -1, view);
	}

	/**
	 * insertPos -1 appends; a position at or past the end also appends, since insertBefore with
	 * null adds at the end.
	 */
	Treeitem addFunctionTreeNode(final Treechildren parent, Function f,
								 boolean isOpen, int insertPos, ViewInfo view) throws IOException {
		Treeitem ti = createFunctionTreeitem(f, view, isOpen);

		if (insertPos == -1) {
			ti.setParent(parent);
		} else {
			Component c = null;
			if (insertPos < parent.getChildren().size()) {
				c = parent.getChildren().get(insertPos);
			}
			parent.insertBefore(ti, c);
		}

		if (!f.getInputs().isEmpty()) {
			Iterator<Function> it = f.getInputs().iterator();
			while (it.hasNext()) {
				Function input = it.next();
				addFunctionTreeNode(ti, input, isOpen, view);
			}
		}

		return ti;
	}

	/**
	 * Opens the new-view dialog for the category right-clicked in the tree.
	 */
	public void categoryNewViewClicked() throws JDOMException,
			SuspendNotAllowedException, InterruptedException {
		requireAuthoring();

		Window newViewWin = new CreateViewWindow(
				viewTree.getSelectedItem().getValue(), newViewObserver,
				getAvailableCategories());

		newViewWin.setParent(this);
		((Textbox) newViewWin.getFellow("textTB")).focus();
		ZKUtils.doModal(newViewWin);
	}

	/**
	 * Opens the rename dialog for the selected category and refocuses the tree afterwards.
	 */
	public void categoryRenameClicked() throws JDOMException,
			SuspendNotAllowedException, InterruptedException {
		requireAuthoring();

		if (viewTree.getSelectedItem() == null) {
			// nothing selected to rename
			return;
		}

		Window w = new RenameCategoryWindow(viewTree.getSelectedItem()
				.getValue(), renameCategoryObserver, getAvailableCategories());
		w.setParent(this);
		ZKUtils.doModal(w);

		viewTree.focus();
	}

	/**
	 * Pastes the view copied to the desktop clipboard into the selected category. The copy is
	 * copied again, so the clipboard can be pasted repeatedly, and hidden. Unlike a new view it is
	 * created in the store at once, and a node is added only when the category is open.
	 */
	public void categoryPasteClicked() throws JDOMException,
			InterruptedException, IOException {
		requireAuthoring();
		ViewInfo view = (ViewInfo) getDesktop().getAttribute("clipboard");

		if (!view.isLoaded())
			App.getViews().loadView(view);
		view = view.copy(false, false);
		view.setEnabled(false);

		Treeitem catTreeItem = viewTree.getSelectedItem();
		ViewCategory vc = (ViewCategory) catTreeItem.getValue();

		Collection<String> existingNames = new HashSet<String>();
		for (ViewInfo catView : vc.getViews()) {
			existingNames.add(catView.getName());
			existingNames.add(catView.getOriginalName());
		}

		// Make the name unique within the target category
		view.setName(UIUtils.getUniqueName(view.getName(), existingNames, ViewInfo.NAME_MAX_LENGTH));
		view.clearOriginalName();

		if (App.getViews().getView(vc, view.getName()) != null) {
			Messagebox
					.show("The view "
							+ view.getName()
							+ " already exists.\nThe edit window is out of synch with the saved views.\n"
							+ "Save changes and re-open edit window to refresh views");
			return;
		}

		App.getViews().create(view, vc);

		if (catTreeItem.isOpen()) {
			Treeitem viewTI = createViewTreeNode(view);
			catTreeItem.getTreechildren().appendChild(viewTI);
		}
		removeAnyFunctionProperties();
		showPropertiesPanel(vc);
		ViewEvent copyEvent = new ViewEvent(view, this);
		copyEvent.setCopy(true);
		Events.throwEventAsynch(copyEvent);
	}

	/**
	 * Deletes a category after confirmation, offering schedule choices when any view is scheduled.
	 * Every view must be locked; if some cannot be, only the locked ones are deleted and the
	 * category stays. A schedule permit is obtained before any deletion, and a licence failure at
	 * either step releases the locks already taken.
	 */
	public void categoryDeleteClicked() throws InterruptedException,
			JDOMException {
		requireAuthoring();

		Treeitem treeitemToDelete = viewTree.getSelectedItem();
		ViewCategory cat = (ViewCategory) treeitemToDelete.getValue();
		int numViews = cat.getViews().size();
		boolean deleteSchedules = false;
		boolean deleteOnDisk = false;
		String catName = cat.getName();
		if (numViews > 0) {
			String message = "This will delete all the views within this category.";

			// category is in a schedule, confirm that user wants to
			// delete it
			if (existInSchedule(cat)) {
				Map<String, Object> args = new HashMap<String, Object>(1);
				args.put("catName", catName);
				final Window w = (Window) Executions.createComponents(
						"delete_category.zul", null, args);
				ZKUtils.doModal(w);

				if (ZKUtils.isCancelled(w, "deleteSchedules"))
					return;
				else {
					deleteSchedules = (Boolean) w.getAttributes().get(
							"deleteSchedules");
					deleteOnDisk = (Boolean) w.getAttributes().get(
							"deleteOnDisk");
				}

			} else {
				message += "\nAre you sure?";
				if (Messagebox.show(message, "Delete Category",
						Messagebox.YES | Messagebox.NO,
						"z-messagebox-icon z-messagebox-question") != Messagebox.YES) {
					return;
				}
			}
		}

		Set<ViewInfo> lockedViews = new HashSet<ViewInfo>();
		boolean gotAll = true;
		for (ViewInfo vi : cat.getViews()) {
			try {
				acquireLock(vi);
				lockedViews.add(vi);
			} catch (LicenseCapabilityException e) {
				// If we already got some locks, free them before re-throwing
				for (ViewInfo lockedView : lockedViews) {
					clearLock(lockedView);
				}
				throw e;
			} catch (Exception e) {
				gotAll = false;
			}
		}

		Roles roles = Roles.getInstance();

		ScheduleAdministrationPolicy.MutationPermit scheduleMutationPermit;
		try {
			requireAuthoring();
			scheduleMutationPermit = admitScheduleMutationForReferencedViews(cat.getViews());
		} catch (LicenseCapabilityException e) {
			for (ViewInfo lockedView : lockedViews) {
				clearLock(lockedView);
			}
			throw e;
		}

		// With all locks, the whole category goes, then each view's schedules are handled.
		if (gotAll) {
			App.getViews().deleteCategory(cat);
			treeitemToDelete.setParent(null);
			removeAnyFunctionProperties();
			CategoryEvent ce = new CategoryEvent(cat, thisWindow);
			ce.setDelete(true);
			roles.deleteCategory(catName);
			Events.throwEventAsynch(ce);
			for (ViewInfo vi : cat.getViews()) {
				handleSchedulesOnViewDelete(deleteSchedules, deleteOnDisk, vi, scheduleMutationPermit);
			}

		} else {
			for (ViewInfo vi : lockedViews) {
				String viewName = vi.getName();
				App.getViews().deleteView(vi);
				Treeitem viewTI = treeItemMap.remove(vi);
				if(viewTI != null) {
					viewTI.setParent(null);
				}				
				Pair<String, String> deleted = new Pair<String, String>(catName,
						viewName);
				roles.deleteView(deleted);
				
				handleSchedulesOnViewDelete(deleteSchedules, deleteOnDisk, vi, scheduleMutationPermit);
			}

			Messagebox
					.show("Some views could not be deleted because they are locked");
		}

		ZKUtils.logUserAction("delete category", catName);
	}

	/**
	 *
	 * @param viewTI A bound Treeitem pertaining to a view
	 * @param deleteSchedules A boolean, denoting whether to delete the schedule, if exists
	 * @param deleteOnDisk A boolean, passed on when handling the view's schedules
	 * @return the removed view
     */
	public ViewInfo removeView(Treeitem viewTI, boolean deleteSchedules, boolean deleteOnDisk) {
		requireAuthoring();

		Treeitem catTI = viewTI.getParentItem();
		ViewCategory vc = (ViewCategory) catTI.getValue();
		ViewInfo viewToRemove = (ViewInfo) viewTI.getValue();
		if (viewToRemove.isFromViewstore()) {
			acquireLock(viewToRemove);
			ScheduleAdministrationPolicy.MutationPermit scheduleMutationPermit;
			try {
				scheduleMutationPermit = admitScheduleMutationIfReferenced(viewToRemove);
			} catch (LicenseCapabilityException e) {
				clearLock(viewToRemove);
				throw e;
			}

			App.getViews().deleteView(viewToRemove);

			ViewEvent ve = new ViewEvent(viewToRemove, this);
			ve.setDelete(true);
			Events.throwEventAsynch(ve);
			ZKUtils.logUserAction("remove view", vc.getName() + "/"
					+ viewToRemove.getName());
			handleSchedulesOnViewDelete(deleteSchedules, deleteOnDisk, viewToRemove, scheduleMutationPermit);
		} else {
			vc.remove(viewToRemove.getName());
		}

		removeAllChildrenFromTreeItemMap(viewTI);

		viewTI.setParent(null);
		this.removeAnyFunctionProperties();
		return viewToRemove;
	}

    /**
     * Does nothing for unscheduled views. Otherwise a permit is required; schedules are deleted,
     * with their report events first when deleteOnDisk is set, or are permanently disabled and
     * kept.
     */
    private void handleSchedulesOnViewDelete(boolean deleteSchedules, boolean deleteOnDisk, ViewInfo viewToRemove,
                                             ScheduleAdministrationPolicy.MutationPermit scheduleMutationPermit) {
        List<ReportSchedule> schedulesToDelete = getSchedulesUsingView(viewToRemove);
        if (schedulesToDelete.isEmpty()) return;
        if (scheduleMutationPermit == null) {
            throw new IllegalStateException(
                    "A schedule mutation permit is required before deleting a referenced View.");
        }
        ScheduleStore ss = App.getScheduleStore();
        if (deleteSchedules) {
            for (ReportSchedule rs : schedulesToDelete) {
                if (deleteOnDisk) {
                    // Copy before you traverse and modify
                    for (ReportEvent re : new ArrayList<ReportEvent>(ss.getReportEvents(rs.getId().intValue()))) {
                        ss.delete(re, deleteOnDisk);
                    }
                }
                ss.delete(rs);
                Events.throwEventAsynch(new ScheduleViewDeleteEvent(rs));
            }
        } else {
            for (ReportSchedule rs : schedulesToDelete) {
                rs.makePermanentlyDisabled();
                rs.setEnabled(false);
                ss.update(rs);
                Events.throwEventAsynch(new ScheduleViewUpdateEvent(rs));
            }
        }
    }

    /**
     * Asks for a permit once if any of the views is scheduled; null means none was needed.
     */
    private ScheduleAdministrationPolicy.MutationPermit admitScheduleMutationForReferencedViews(Collection<ViewInfo> views) {
        for (ViewInfo view : views) {
            if (!getSchedulesUsingView(view).isEmpty()) {
                return ScheduleAdministrationPolicy.admitMutation();
            }
        }
        return null;
    }

    private ScheduleAdministrationPolicy.MutationPermit admitScheduleMutationIfReferenced(ViewInfo view) {
        if (!getSchedulesUsingView(view).isEmpty()) {
            return ScheduleAdministrationPolicy.admitMutation();
        }
        return null;
    }

    /**
     * Drops local edits: the lock is released, function entries unmapped, the view reverted to the
     * store copy, and its item replaced by a fresh, closed one at the same position.
     */
    private void revertView(ViewInfo vi) {
        requireAuthoring();
        clearLock(vi);
        Treeitem viewTI = treeItemMap.get(vi);
        removeAllChildrenFromTreeItemMap(viewTI);
        Treeitem catTI = viewTI.getParentItem();

        List catTreeitems = catTI.getTreechildren().getChildren();
        vi.revert(App.getViews().getView(vi.getId().intValue()));

        // Replace current node with the revert version.
        int viewPos = catTreeitems.indexOf(viewTI);
        catTreeitems.remove(viewTI);
        viewTI = createViewTreeNode(vi);
        catTreeitems.add(viewPos, viewTI);
    }

    /**
     * Builds the view context menu once, with the fixed id "viewTreePopup" that view items name as
     * their context.
     */
    Menupopup createViewTreePopup() {
        Menupopup ret = new Menupopup();
        ret.setId("viewTreePopup");
        Menuitem mi = new Menuitem("Expand");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, IOException {
                ManageViewsWindow.this.expand((ViewInfo) viewTree.getSelectedItem().getValue());
            }
        });
        mi = new Menuitem("Revert");
        mi.setParent(ret);
        mi.setId("viewRevertMI");
        viewRevertMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, JDOMException, InterruptedException, IOException {
                Treeitem viewTI = viewTree.getSelectedItem();
                ViewInfo vi = (ViewInfo) viewTI.getValue();
                // A view without a category has never been saved, so there is nothing to revert
                // to.
                if (vi.getCategory() == null) {
                    Messagebox.show("This view cannot be reverted because it has not been saved yet.");
                } else {
                    revertView(vi);
                    viewTree.setSelectedItem(treeItemMap.get(vi));
                    showPropertiesPanel(vi);
                }
            }
        });
        mi = new Menuitem("Save");
        mi.setParent(ret);
        mi.setId("viewSaveMI");
        viewSaveMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException {
                Object selObj = viewTree.getSelectedItem().getValue();
                try {
                    if (selObj instanceof ViewInfo) {
                        ManageViewsWindow.this.saveView((ViewInfo) selObj);
                    } else if (selObj instanceof ViewCategory) {
                        ManageViewsWindow.this.saveView((ViewCategory) selObj);
                    } else if (selObj instanceof Function) {
                        ManageViewsWindow.this.saveView((Function) selObj);
                    }
                } catch (InterruptedException e) {
                    logger.warn("Problem saving a view {}", e.getMessage());
                    logger.debug("", e);
                }
            }
        });
        mi = new Menuitem("Validate");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, IOException {
                if (viewTree.getSelectedItem() != null) {
                    if (viewTree.getSelectedItem().getValue() instanceof ViewInfo) {
                        Treeitem viewTI = viewTree.getSelectedItem();
                        ViewInfo vi = (ViewInfo) viewTI.getValue();
                        if (!vi.isLoaded()) {
                            App.getViews().loadView(vi);
                        }
                        vi.validate();
                        // After validation every function icon and the view icon are refreshed,
                        // along with the problem list if it shows this view.
                        setAllFunctionIcon(viewTI, vi);
                        viewTI = treeItemMap.get(vi);
                        if (viewTI != null) {
                            setViewIcon(viewTI, vi, isLockedByAnother(vi));
                            updateProblemPanelAfterAddingSomething(vi);
                        }
                        try {
                            Messagebox.show("Validation Complete", "Validate View", Messagebox.OK,
                                    "z-messagebox-icon z-messagebox-information");
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        new Menuseparator().setParent(ret);
        mi = new Menuitem("Move");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                ManageViewsWindow.this.viewMoveClicked();
            }
        });
        mi = new Menuitem("Copy");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException {
                ViewInfo vi = (ViewInfo) viewTree.getSelectedItem().getValue();
                if (!vi.isLoaded()) {
                    App.getViews().loadView(vi);
                }
                // The copy is taken now, so later edits to the view do not change what is pasted.
                getDesktop().setAttribute("clipboard", vi.copy(false, false));
            }
        });
        mi = new Menuitem("Paste");
        mi.setParent(ret);
        mi.setId("viewPasteMI");
        viewPasteMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, InterruptedException, JDOMException, IOException {
                requireAuthoring();
                Treeitem viewTI;

                Object clipObj = getDesktop().getAttribute("clipboard");
                if (clipObj instanceof ViewInfo) {
                    viewTI = viewTree.getSelectedItem();
                    ViewInfo viewToOverwrite = (ViewInfo) viewTI.getValue();

                    // A copied view overwrites the selected view's state. A store view is checked
                    // against its schedules and updated at once, and its item is rebuilt at the
                    // end of the category; an unsaved view is marked changed, its nodes rebuilt if
                    // open, and then saved.
                    viewToOverwrite.copyState((ViewInfo) clipObj, false);
                    if (viewToOverwrite.isFromViewstore()) {
                        boolean save = checkReferencedScheduleBeforeSave(viewToOverwrite, viewToOverwrite.getOriginalName(), false);
                        if (!save) return;

                        App.getViews().updateView(viewToOverwrite);
                        treeItemMap.remove(viewToOverwrite);
                        Treeitem catTI = viewTI.getParentItem();
                        viewTI.setParent(null);
                        catTI.getTreechildren().appendChild(createViewTreeNode(viewToOverwrite));
                    } else {
                        // To cause it to be marked as changed.
                        viewToOverwrite.setChangedOn(new Date());
                        if (viewTI.isOpen()) {
                            // Rebuild the displayed function nodes from the pasted state.
                            viewTI.getTreechildren().getChildren().clear();
                            for (Function f : viewToOverwrite.getInputs()) {
                                addFunctionTreeNode(viewTI, f, autoExpandMI.isChecked(),
                                        viewToOverwrite);
                            }
                        }

                        saveView(viewToOverwrite);
                    }
                } else if (clipObj instanceof String) {
                    // A function snippet on the clipboard is added as a new top-level function of
                    // the view.
                    addFunctionToView(FunctionUtils.getOuterFunction((String) clipObj),
                            viewTree.getSelectedItem(), autoExpandMI.isChecked());
                }
            }
        });
        mi = new Menuitem("Delete");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, InterruptedException {
                ManageViewsWindow.this.deleteView();
            }
        });
        mi = new Menuitem("Preview");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException {
                if (viewTree.getSelectedItem() != null) {
                    if (viewTree.getSelectedItem().getValue() instanceof ViewInfo) {
                        viewPreviewClicked();
                    }
                }
            }
        });

        new Menuseparator().setParent(ret);

        mi = new Menuitem("View Function Expression");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, InterruptedException {
                viewXmlClicked();
            }
        });

        mi = new Menuitem("Insert Function Expression");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                insertClicked();
            }
        });

        mi = new Menuitem("Acquire Lock");
        mi.setParent(ret);
        acquireLockMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, IOException {
                ViewInfo vi = (ViewInfo) viewTree.getSelectedItem().getValue();
                WindowLock vsViewLock = App.getViews().getLock(vi);

                // Only store views carry ids and locks. On success the view is marked changed. If
                // the lock is held by a window whose desktop is gone or no longer alive, the lock
                // is released and taken; otherwise a request window is sent to the holder.
                if (vi.getId() != null) {
                    boolean gotLock = false;
                    try {
                        acquireLock(vi);
                        gotLock = true;
                    } catch (IllegalStateException e) {
                    }
                    if (gotLock) {
                        setChanged(vi);
                    } else {
                        Window lockHolder = vsViewLock.getOwner();
                        Desktop holderDesktop = lockHolder.getDesktop();

                        if (holderDesktop == null || !holderDesktop.isAlive()) {
                            // The holder's session is gone, so the stale lock is released.
                            vsViewLock.unlock();
                            setChanged(vi);
                            setViewIcon(treeItemMap.get(vi), vi, vsViewLock.isLockedByAnother(ManageViewsWindow.this));
                        } else {
                            LockRequestWindow reqWin = new LockRequestWindow("Requesting " + vi.toLogString() + " from "
                                    + vsViewLock.getUser(),
                                    "Please provide any additional details to go along with this request.",
                                    vi, thisWindow, lockHolder);
                            reqWin.setParent(thisWindow);
                            reqWin.show();
                            reqWin.doOverlapped();
                        }
                    }
                }
            }
        });

        ret.addEventListener("onOpen", new EventListener() {
            public void onEvent(Event ev) {
                logger.trace("viewTree.getSelectedItem()={}", viewTree.getSelectedItem());
                if (viewTree.getSelectedItem() == null) return;

                OpenEvent event = (OpenEvent) ev;
                if (event.isOpen()) {
                    // Paste appears only for a view or function on the clipboard; revert and save
                    // appear only for a view with unsaved changes.
                    Object clipObj = getDesktop().getAttribute("clipboard");
                    viewPasteMI.setVisible((clipObj instanceof String) || (clipObj instanceof ViewInfo));
                    ViewInfo selView = (ViewInfo) viewTree.getSelectedItem().getValue();

                    boolean changed = selView.isChanged();
                    viewRevertMI.setVisible(changed);
                    viewSaveMI.setVisible(changed);
                }
            }
        });
        return ret;
    }

    /**
     * Removes every input of the selected function or view; each removal also drops the first
     * child node, so the tree and the list shrink in step. Three inputs mean three removals.
     */
    protected void trimChildren(Treeitem funcTI) throws IOException {
        requireAuthoring();
        if (funcTI == null) {
            return;
        }
        FunctionContainer fc = (FunctionContainer) funcTI.getValue();
        List<Function> childList = fc.getInputs();
        if (childList.isEmpty()) {
            return;
        }
        setChanged(fc);
        for (Function childFunc : new ArrayList<Function>(childList)) {
            fc.getInputs().remove(childFunc);
            funcTI.getTreechildren().getChildren().remove(0);
            treeItemMap.remove(childFunc);
        }
        revalidateView(fc);
    }

    /**
     * Removes one function but keeps its children in its place: parent inputs [A, F, B] with F
     * holding [x, y] become [A, x, y, B]. The function, now without children, goes to the
     * clipboard as XML.
     */
    protected void trim(Treeitem funcItem) throws InterruptedException, IOException {
        requireAuthoring();
        if (funcItem == null) {
            return;
        }
        Function f = (Function) funcItem.getValue();
        setChanged(f);
        // Remove the node from the data structure
        Treeitem parentTI = funcItem.getParentItem();
        FunctionContainer parent = (FunctionContainer) parentTI.getValue();
        int pos = parent.getInputs().indexOf(f);
        parent.getInputs().remove(f);
        funcItem.setParent(null);
        treeItemMap.remove(f);
        removeAnyFunctionProperties();

        // Move the trimmed node's children up into its place
        List<Function> children = new ArrayList<Function>(f.getInputs());
        for (int i = 0; i < children.size(); i++) {
            parent.getInputs().add(pos + i, children.get(i));
            // Move the child node in the display tree view
            Treeitem replacement = (Treeitem) funcItem.getTreechildren().getChildren().get(0);
            Treeitem ref = null;
            if ((pos + i) < parentTI.getTreechildren().getChildren().size()) {
                ref = (Treeitem) parentTI.getTreechildren().getChildren().get(pos + i);
            }
            parentTI.getTreechildren().insertBefore(replacement, ref);
        }
        f.getInputs().clear();
        getDesktop().setAttribute("clipboard", f.toXml());
        revalidateView(parent);
    }

    /**
     * Detaches a function from its parent and unmaps it; Cut puts the returned function's XML on
     * the clipboard.
     */
    Function removeFunction(Treeitem funcTI) throws IOException {
        requireAuthoring();
        setChanged(((FunctionContainer) funcTI.getParentItem().getValue()));
        // Remove the node from the data structure
        Treeitem parentTI = funcTI.getParentItem();
        FunctionContainer parent = (FunctionContainer) parentTI.getValue();
        parent.getInputs().remove(funcTI.getValue());
        revalidateView(parent);
        funcTI.setParent(null);

        treeItemMap.remove(funcTI.getValue());
        removeAnyFunctionProperties();
        return (Function) funcTI.getValue();
    }

    /**
     * Builds the function context menu once, with the fixed id "functionTreePopup"; its onOpen
     * listener sets which entries apply to the selected function.
     */
    Menupopup createFunctionTreePopup() {

        Menupopup ret=new Menupopup();
        ret.setId("functionTreePopup");
        Menuitem mi;

        mi=new Menuitem("Expand");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException {
                ZKUtils.expandAll(viewTree.getSelectedItem(), true);
                viewTree.getSelectedItem().invalidate();
            }});

        mi=new Menuitem("Collapse");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException {
                ZKUtils.expandAll(viewTree.getSelectedItem(), false);
                viewTree.getSelectedItem().invalidate();
            }});

        mi=new Menuitem("Validate");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                if ((viewTree.getSelectedItem() != null)
                    && (viewTree.getSelectedItem().getValue() instanceof Function))
                {
                    Treeitem funcTI = viewTree.getSelectedItem();
                    Function f = (Function) funcTI.getValue();

                    ViewInfo vi = getView(f);
                    if (vi != null)
                    {
                        if (!vi.isLoaded())
                            App.getViews().loadView(vi);

                        vi.validate();

                        Treeitem viewTI = treeItemMap.get(vi);
                        if (viewTI != null)
                        {
                            setAllFunctionIcon(viewTI, vi);
                            setViewIcon(viewTI, vi, isLockedByAnother(vi));

                            updateProblemPanelAfterAddingSomething(vi);
                        }

                    }

                    try {
                        Messagebox.show("Validation Complete", "Validate View",
                                        Messagebox.OK, "z-messagebox-icon z-messagebox-information");
                    } catch (Exception e) { }
                }

            }
        });

        new Menuseparator().setParent(ret);

        // The Add submenu is refilled each time the popup opens, from the functions the selected
        // function allows as children.
        Menu addMenu=new Menu("Add");
        addMenu.setParent(ret);
        this.functionAddMenu=addMenu;

        this.addMenuPopup=new Menupopup();
        this.addMenuPopup.setParent(addMenu);


        functionCutMI=new Menuitem("Cut");
        functionCutMI.setParent(ret);
        functionCutMI.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                // remove the function
                Function func=removeFunction(viewTree.getSelectedItem());

                // copy to clipboard
                (getDesktop()).setAttribute("clipboard",func.toXml());
            }});


        Menu mnu=new Menu("Trim");
        mnu.setParent(ret);
        Menupopup mnuPop=new Menupopup();
        mnuPop.setParent(mnu);

        mi=new Menuitem("This Function");
        mi.setParent(mnuPop);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException, InterruptedException {

                trim(viewTree.getSelectedItem());
            }
        });


        mi=new Menuitem("All Children");
        mi.setParent(mnuPop);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                trimChildren(viewTree.getSelectedItem());
            }
        });

        functionCopyMI=new Menuitem("Copy");
        functionCopyMI.setParent(ret);
        functionCopyMI.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException {

                Function funcToCopy=(Function) viewTree.getSelectedItem().getValue();
                (getDesktop()).setAttribute("clipboard",funcToCopy.toXml());
            }});


        Menu pasteMenu=new Menu("Paste");
        pasteMenu.setParent(ret);
        this.functionPasteMenu=pasteMenu;

        Menupopup pasteMenuPopup=new Menupopup();
        pasteMenuPopup.setParent(pasteMenu);

        // Appends the clipboard function as the last input of the selected function and opens it.
        mi=new Menuitem("As child");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, InterruptedException, JDOMException, IOException {

                Object functionStrToPaste=getDesktop().getAttribute("clipboard");

                if ((functionStrToPaste != null) && functionStrToPaste instanceof String )
                {
                    Treeitem receivingTI=viewTree.getSelectedItem();

                    Function receivingFunction=(Function) receivingTI.getValue();
                    ViewInfo receivingViewInfo=getView(receivingFunction);

                    setChanged(receivingFunction);

                    Function newFunc=FunctionUtils.getOuterFunction((String) functionStrToPaste);
                    receivingFunction.getInputs().add(newFunc);

                    // remember to revalidate
                    revalidateView(receivingViewInfo,receivingFunction);

                    addFunctionTreeNode(receivingTI, newFunc, false,receivingViewInfo);
                    receivingTI.setOpen(true);

                    // in case it's a problem that needs to be visible now
                    updateProblemPanelAfterAddingSomething(receivingViewInfo);

                }
                else {
                    Messagebox.show("Nothing to Paste");
                }
            }});

        // Inserts the clipboard function next to the selected one, using the clicked item's label.
        // Selected at index 2, "Above" inserts at 2 and "Below" at 3; the node goes to the same
        // index, appended when that equals the child count.
        EventListener pasteSiblingEventListener=new EventListener() {

            @Override
            public void onEvent(Event ev) throws UiException, InterruptedException, JDOMException, IOException {

                MouseEvent event=(MouseEvent) ev;

                Object functionStrToPaste=getDesktop().getAttribute("clipboard");

                if ((functionStrToPaste != null) && functionStrToPaste instanceof String )
                {
                    Treeitem parentTI=viewTree.getSelectedItem().getParentItem();
                    List<Function> funcInputs=null;
                    ViewInfo receivingView=null;
                    if (parentTI.getValue() instanceof Function)
                    {
                        receivingView=getView((Function) parentTI.getValue());
                        funcInputs=((Function) parentTI.getValue()).getInputs();
                    }
                    else if (parentTI.getValue() instanceof ViewInfo)
                    {
                        receivingView=(ViewInfo) parentTI.getValue();
                        funcInputs=receivingView.getInputs();
                    }

                    Function newFunc=FunctionUtils.getOuterFunction((String) functionStrToPaste);

                    Function thisFunction=(Function) viewTree.getSelectedItem().getValue();
                    setChanged(thisFunction);

                    int fIndex=funcInputs.indexOf(thisFunction);

                    String label=((Menuitem) event.getTarget()).getLabel();
                    if ("Above".equals(label))
                    {
                        // add before this function
                        funcInputs.add(fIndex, newFunc);
                    }
                    else if ("Below".equals(label))
                    {
                        fIndex++;
                        funcInputs.add(fIndex, newFunc);
                    }
                    else
                        Messagebox.show("not added!! " + label);

                    // remember to revalidate
                    ViewInfo thisView=getView(thisFunction);

                    if (parentTI.getValue() instanceof Function)
                        revalidateView(thisView,thisFunction);
                    else if (parentTI.getValue() instanceof ViewInfo)
                        revalidateView(thisView,null);


                    Treechildren parentTC=parentTI.getTreechildren();
                    Treeitem newTI=createFunctionTreeitem(newFunc,thisView, false);

                    if (fIndex == (parentTC.getChildren().size()))
                    {
                        // append at end
                        parentTC.appendChild(newTI);
                    }
                    else
                    {
                        parentTC.insertBefore(newTI, parentTC.getChildren().get(fIndex));
                    }

                    // add any inputs to new function
                    if (!newFunc.getInputs().isEmpty())
                        for (Function subFunc : newFunc.getInputs())
                            addFunctionTreeNode(newTI, subFunc, false,receivingView);


                    // in case it's a problem that needs to be visible now
                    updateProblemPanelAfterAddingSomething(receivingView);

                }
                else
                    Messagebox.show("Nothing to Paste");

            }
        };

        mi=new Menuitem("Above");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", pasteSiblingEventListener);

        mi=new Menuitem("Below");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", pasteSiblingEventListener);

        // Wraps the selected function in the clipboard function. Clause functions cannot be
        // wrapped, and control-flow functions cannot wrap. The new function's own inputs are
        // cleared, it takes the selected function's place in the parent's inputs and tree, and the
        // selected node moves under it.
        mi=new Menuitem("As Parent");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws Exception {

                Object functionStrToPaste=getDesktop().getAttribute("clipboard");

                if ((functionStrToPaste != null) && functionStrToPaste instanceof String )
                {
                    Treeitem receivingTI=viewTree.getSelectedItem();

                    Function receivingFunction=(Function) receivingTI.getValue();

                    // the container functions (Then, ElseIf, In, Do) can't be given a new parent
                    if ( (receivingFunction instanceof ThenFunction)
                        || (receivingFunction instanceof ElseIfFunction)
                        || (receivingFunction instanceof InFunction)
                        || (receivingFunction instanceof DoFunction))
                    {
                        Messagebox.show("Invalid Function To Paste Onto", "Paste As Parent", Messagebox.OK,
                                        "z-messagebox-icon z-messagebox-exclamation");
                        return;
                    }


                    ViewInfo receivingViewInfo=getView(receivingFunction);
                    setChanged(receivingViewInfo);

                    Treeitem parentTI=viewTree.getSelectedItem().getParentItem();
                    FunctionContainer fc=(FunctionContainer) parentTI.getValue();

                    Function newFunc=FunctionUtils.getOuterFunction((String) functionStrToPaste);

                    // only valid functions can be parents
                    if ((newFunc instanceof LoopFunction) ||
                        (newFunc instanceof InFunction) ||
                        (newFunc instanceof DoFunction) ||
                        (newFunc instanceof ForEachFunction) ||
                        (newFunc instanceof IfFunction) ||
                        (newFunc instanceof ThenFunction) ||
                        (newFunc instanceof ElseFunction) ||
                        (newFunc instanceof ElseIfFunction))
                    {
                        Messagebox.show("Invalid Function to paste: "+ newFunc.getName(),
                                        "Paste As Parent", Messagebox.OK, "z-messagebox-icon z-messagebox-exclamation");
                        return;
                    }

                    // make it the parent
                    newFunc.getInputs().clear();

                    int pos=fc.getInputs().indexOf(receivingFunction);
                    fc.getInputs().set(pos,newFunc);
                    newFunc.getInputs().add(receivingFunction);

                    Treeitem newTI=createFunctionTreeitem(newFunc,receivingViewInfo,true);

                    // The new node is put into the parent's child list at the same index the model
                    // used.
                    parentTI.getTreechildren().getChildren().add(pos,newTI);

                    new Treechildren().setParent(newTI);
                    receivingTI.setParent(newTI.getTreechildren());

                    // remember to revalidate
                    revalidateView(receivingViewInfo,receivingFunction);

                    // in case it's a problem that needs to be visible now
                    updateProblemPanelAfterAddingSomething(receivingViewInfo);

                }
                else
                    Messagebox.show("Nothing to Paste");

            }});



        mi=new Menuitem("Insert Function Expression");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws Exception {

                insertClicked();
            }});

        functionDeleteMI=new Menuitem("Delete");
        functionDeleteMI.setParent(ret);
        functionDeleteMI.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                // delete from tree and parent data

                Treeitem tiToDelete=viewTree.getSelectedItem();
                // Removes the function from its parent's inputs and the tree, then revalidates the
                // parent's view.
                Function funcToDelete=(Function) tiToDelete.getValue();
                FunctionContainer funcParent=(FunctionContainer) tiToDelete.getParentItem().getValue();
                setChanged(funcParent);
                funcParent.getInputs().remove(funcToDelete);
                tiToDelete.setParent(null);

                revalidateView(funcParent);

                removeAnyFunctionProperties();
            }});

        new Menuseparator().setParent(ret);

        // Swaps the function with its previous sibling in the model and then in the tree; the
        // popup disables this on the first item, so the previous index exists.
        mi=new Menuitem("Move up");
        mi.setParent(ret);
        functionMoveUpMI=mi;
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                Function function=(Function) viewTree.getSelectedItem().getValue();
                setChanged(function);
                Object parent=(viewTree.getSelectedItem().getParentItem().getValue());
                int pos=-1;
                if (parent instanceof Function)
                {
                    Function f=(Function )parent;
                    pos=f.getInputs().indexOf(function);
                    f.getInputs().remove(pos);
                    (f).getInputs().add(pos-1, function);
                }
                else {
                    ViewInfo v=(ViewInfo )parent;
                    pos=v.getInputs().indexOf(function);
                    v.getInputs().remove(pos);
                    (v).getInputs().add(pos-1, function);
                }

                Treechildren parentTC = ((Treechildren ) viewTree.getSelectedItem().getParent());
                Treeitem ti = (Treeitem) (parentTC.getChildren().get(pos));
                parentTC.removeChild(ti);
                parentTC.insertBefore(ti, parentTC.getChildren().get(pos-1));

                // remember to revalidate
                if (parent instanceof Function)
                    revalidateView((Function) parent);
                else
                    revalidateView((ViewInfo) parent,function);

                showProblemsPanel(function);
            }});



        // Swaps with the next sibling; the popup disables this on the last item.
        mi=new Menuitem("Move down");
        mi.setParent(ret);
        functionMoveDownMI=mi;
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                Function function=(Function) viewTree.getSelectedItem().getValue();
                setChanged(function);
                Object parent=(viewTree.getSelectedItem().getParentItem().getValue());
                int pos=-1;
                if (parent instanceof Function)
                {
                    Function f=(Function )parent;
                    pos=f.getInputs().indexOf(function);
                    f.getInputs().remove(pos);
                    (f).getInputs().add(pos+1, function);
                }
                else {
                    ViewInfo v=(ViewInfo )parent;
                    pos=v.getInputs().indexOf(function);
                    v.getInputs().remove(pos);
                    (v).getInputs().add(pos+1, function);
                }


                Treechildren parentTC = ((Treechildren ) viewTree.getSelectedItem().getParent());
                Treeitem ti = (Treeitem) (parentTC.getChildren().get(pos+1));
                parentTC.removeChild(ti);
                parentTC.insertBefore(ti, parentTC.getChildren().get(pos));

                // remember to revalidate
                if (parent instanceof Function)
                    revalidateView((Function) parent);
                else
                    revalidateView((ViewInfo) parent,function);

                showProblemsPanel(function);
            }});



        // function popup menu events

        ret.addEventListener("onOpen", new EventListener () {

            @Override
            public void onEvent(Event ev) {

                OpenEvent event=(OpenEvent) ev;
                if (event.isOpen())
                {
                    if (viewTree.getSelectedItem() == null)
                        return;

                    functionPasteMenu.setVisible((getDesktop().getAttribute("clipboard") instanceof String));

                    List<?> parentTC=viewTree.getSelectedItem().getParent().getChildren();
                    // Move up and down are enabled according to the item's place among its
                    // siblings; an only child can move neither way.
                    if (parentTC.size() == 1)
                    {
                        functionMoveUpMI.setDisabled(true);
                        functionMoveDownMI.setDisabled(true);
                    }
                    else if (parentTC.indexOf(viewTree.getSelectedItem()) == 0)
                    {
                        functionMoveUpMI.setDisabled(true);
                        functionMoveDownMI.setDisabled(false);
                    }
                    else if (parentTC.indexOf(viewTree.getSelectedItem()) == (parentTC.size()-1))
                    {
                        functionMoveUpMI.setDisabled(false);
                        functionMoveDownMI.setDisabled(true);
                    }
                    else
                    {
                        functionMoveUpMI.setDisabled(false);
                        functionMoveDownMI.setDisabled(false);
                    }

                    Function func = (Function) viewTree.getSelectedItem().getValue();
                    // Clause functions ("then", in, do) belong to their parent and cannot be
                    // deleted, cut, copied or moved.
                    if (func.getName().equals("then") || (func instanceof InFunction) || ((func instanceof DoFunction)))
                    {
                        functionDeleteMI.setDisabled(true);
                        functionCutMI.setDisabled(true);
                        functionCopyMI.setDisabled(true);
                        functionMoveUpMI.setDisabled(true);
                        functionMoveDownMI.setDisabled(true);
                    }
                    else
                    {
                        functionDeleteMI.setDisabled(false);
                        functionCutMI.setDisabled(false);
                        functionCopyMI.setDisabled(false);
                    }

                    // load the add menu for correct functions allowed to add
                    List<Pair<String,Integer>> functionsAllowedToAdd=func.getFunctionsAllowedToAdd();
                    // Each pair holds a function name and an optional input position; null means
                    // the function accepts no additions.
                    if (functionsAllowedToAdd != null)
                    {
                        // The real Add menu takes the placeholder's place when it is detached.
                        if (functionAddMenu.getParent() == null)
                        {
                            List<Component> parentChildren=disabledFunctionAddMenu.getParent().getChildren();
                            int pos=parentChildren.indexOf(disabledFunctionAddMenu);

                            parentChildren.remove(disabledFunctionAddMenu);
                            parentChildren.add(pos,functionAddMenu);
                        }

                        addMenuPopup.getChildren().clear();

                        for (Pair<String,Integer> f : functionsAllowedToAdd)
                        {
                            final Menuitem addMI=new Menuitem(f.getFirst());

                            // if the position isn't set, use -1 to add at the end
                            String POSITION="position";
                    		// A missing position is stored as -1, meaning append.
                    		addMI.setAttribute(POSITION,
                                               f.getSecond() != null ? f.getSecond()
                                                                     : -1);

                    		addMI.setParent(addMenuPopup);
                    		addMI.addEventListener("onClick", new EventListener(){
                    			@Override
                                public void onEvent(Event event) throws Exception{

                    			    // The added function starts from an empty element of that
                    			    // name.
                    			    Function newFunc=FunctionUtils.getOuterFunction("<"+addMI.getLabel()+" />");

                    			    setChanged(func);

                    			    int pos = (Integer) addMI.getAttribute(POSITION);
                    			    if (pos < 0)
                    			            func.getInputs().add(newFunc);
                    			    else
                    			        func.getInputs().add(pos, newFunc);

                    			    // remember to revalidate
                    			    revalidateView(getView(func),newFunc);

                                    Treechildren tc=viewTree.getSelectedItem().getTreechildren();
                                    if (tc == null)
                                    {
                                        tc=new Treechildren();
                                        tc.setParent(viewTree.getSelectedItem());
                                    }

                            	    // The node goes to the same position as the model insert; -1
                            	    // appends.
                            	    addFunctionTreeNode(tc, newFunc,true,pos,getView(func));

                            	    showProblemsPanel(func);
                            }});

                        }
                    }
                    else
                    {
                        // The placeholder takes the real Add menu's place.
                        if (disabledFunctionAddMenu.getParent() == null)
                        {
                            List<Component> parentChildren=functionAddMenu.getParent().getChildren();
                            int pos=parentChildren.indexOf(functionAddMenu);

                            functionAddMenu.setParent(null);
                            parentChildren.add(pos,disabledFunctionAddMenu);
                        }
                    }
                }
            }});


        return ret;
    }

  /**
   * A blank tooltip clears any existing one. Otherwise the HTML is shown in a popup attached under
   * the item's cell and used as its tooltip.
   */
  void setHtmlTooltip(Treeitem ti, String tooltip) {

    if (tooltip == null || tooltip.trim().length() == 0) {
      ti.setTooltip("");
      return;
    }

    Popup popup = new Popup();
    popup.setStyle("background:lightyellow");
    popup.setWidth("350px");
    Html html = new Html(tooltip);
    html.setParent(popup);
    Component tc = getTreeCell(ti);
    popup.setParent(tc);
    ti.setTooltip(popup);

  }

  /*
   * Creates a single function-related Treeitem with the supplied Function
   * object as value.
   */
  private Treeitem createFunctionTreeitem(final Function f, ViewInfo v, boolean isOpen) throws IOException {

    Treeitem ti = new Treeitem();
    ti.setValue(f);
    ti.setOpen(isOpen);
    treeItemMap.put(f, ti);

    Treerow tr = new Treerow();
    tr.setParent(ti);

    if (authorMode) {
      ti.setContext("functionTreePopup");
    }

    String label = getFunctionTreeLabel(f);
    Treecell functionTC = new Treecell();
    functionTC.setLabel(label);
    functionTC.setParent(tr);

    setFunctionTreeitemStyle(f, functionTC);
    setFunctionIcon(ti, v);

    // The drop types accepted depend on the kind of function.
    if (authorMode) {
      // Data functions accept properties, selectors and annotations as well as functions; property
      // functions accept nothing.
      if (f instanceof SimpleDataFunction || f instanceof GetSpreadsheetDataFunction || f.getName().equals("get-sql-data")) {
        functionTC.setDroppable("property,function,selector, annotation");
      } else if (!(f instanceof PropertyFunction)) {

        if (f instanceof ChartFunction) {
          functionTC.setDroppable("data-function,function,annotation");
        } else if (f instanceof IChartFunction) {
          functionTC.setDroppable("data-function,function");
        } else if (f instanceof AnnotateFunction) {
          functionTC.setDroppable("data-function,function");
        } else {
          functionTC.setDroppable("data-function,function");
        }
      }
    }

    functionTC.addEventListener("onDrop", new EventListener() {

      public void onEvent(Event ev) throws UiException, JDOMException, IOException {

        requireAuthoring();
        DropEvent event = (DropEvent) ev;

        setChanged(f);
        String funcXML = (String) ((Listitem) event.getDragged()).getValue();
        Function newFunc = FunctionUtils.getOuterFunction(funcXML);

        String dropAction = null;
        final String DROP_AS_PARENT = "Drop as Parent";
        final String DROP_AS_CHILD = "Drop as Child";

        // By default, simple functions are dropped as children of
        // the current item.
        dropAction = DROP_AS_CHILD;

        // If user held down shift or alt key (together with the left button),
        // assume that they want to drop the function ABOVE the current one
        // (e.g. to make the new function into a filter for this one, whereas
        // normally, they're dropping it under this one as a child).
        if (event.getKeys() == 258 || event.getKeys() == 260) {
          dropAction = DROP_AS_PARENT;
        }

        // Properties, selectors and simple data functions always go in as children, as do drops
        // onto clause functions. Any other drop onto a simple data function wraps it, as does an
        // annotation dropped onto a data function.
        if (newFunc instanceof PropertyFunction || newFunc instanceof SelectorFunction || newFunc instanceof SimpleDataFunction) {
          // Properties, selectors and simple data functions always go in as children.
          dropAction = DROP_AS_CHILD;
        } else if (f instanceof InFunction || f instanceof DoFunction || f instanceof ThenFunction || f instanceof ElseFunction) {
          // No matter which action the user chose, these functions
          // are always dropped as children of the target item.
          dropAction = DROP_AS_CHILD;
        } else if (f instanceof SimpleDataFunction) {
          // A function dropped on a simple data function becomes its parent.
          dropAction = DROP_AS_PARENT;
        } else if (newFunc instanceof AnnotateFunction) {
          if (f instanceof SimpleDataFunction || f instanceof GetSpreadsheetDataFunction) {
            // Annotations wrap data functions as their parent.
            dropAction = DROP_AS_PARENT;
          }
        }

        // Set the default insertion position, if the new function is going into
        // the inputs collection of the current function.
        int insertPosition = -1;

        // Special handling for IF functions: when dropping onto an IF function,
        // the new function is inserted before its THEN function.
        if (f instanceof IfFunction) {
          // Dropped onto an if, a child goes before the then clause instead of at the end.
          for (Function func : f.getInputs()) {
            if (func instanceof ThenFunction) {
              insertPosition = f.getInputs().indexOf(func);
              break;
            }
          }
        }

        // Wrapping: the new function takes the target's place in its parent, and the target moves
        // inside it.
        if (DROP_AS_PARENT.equals(dropAction)) {

          // The newly-dropped Function is going to be dropped in between the earlier treeItem and its parent.

          Treeitem receivingTI = ti.getParentItem();

          // Get the position of the current item, relative to the parent.
          int pos = -1;
          if (receivingTI.getValue() instanceof ViewInfo) {
            pos = ((ViewInfo) receivingTI.getValue()).getInputs().indexOf(ti.getValue());
          } else if (receivingTI.getValue() instanceof Function) {
            pos = ((Function) receivingTI.getValue()).getInputs().indexOf(ti.getValue());
          }
          Treechildren receivingTC = receivingTI.getTreechildren();

          Treeitem newFuncTI = null;

          // The new function's nodes are built in a detached container first, so they exist before
          // the target's node is moved under them.
          Treechildren tmpTC = new Treechildren();
          addFunctionTreeNode(tmpTC, newFunc, true, getView(f));
          newFuncTI = (Treeitem) tmpTC.getChildren().get(0);

          if (receivingTI.getValue() instanceof ViewInfo) {

            ViewInfo v = (ViewInfo) receivingTI.getValue();
            v.getInputs().remove(ti.getValue());
            receivingTC.removeChild(ti);
            v.getInputs().add(pos, newFunc);
          } else {
            // This means that the parent is actually a Function, and NOT
            // a ViewInfo object.
            Function f = (Function) receivingTI.getValue();
            f.getInputs().remove(ti.getValue());
            receivingTC.removeChild(ti);
            f.getInputs().add(pos, newFunc);
          }

          // Insert the new Treeitem into the output location.
          if (receivingTC.getChildren().size() == pos) {
            receivingTC.appendChild(newFuncTI);
          } else {
            receivingTC.insertBefore(newFuncTI, receivingTC.getChildren().get(pos));
          }

          if (newFunc instanceof LoopFunction) {
            // For a Loop, the existing function becomes a child of the
            // DoFunction that the Loop holds as its second input.
            DoFunction doFunction = (DoFunction) newFunc.getInputs().get(1);
            doFunction.getInputs().add((Function) ti.getValue());
            Treechildren doTC = new Treechildren();
            doTC.setParent(treeItemMap.get(doFunction));
            doTC.appendChild(ti);
            revalidateView(getView(doFunction), doFunction);
          } else if (newFunc instanceof IfFunction) {
            // Similarly, for an If statement the existing function
            // goes into the THEN block.
            Function thenFunction = newFunc.getInputs().get(0);
            thenFunction.getInputs().add((Function) ti.getValue());
            Treechildren doTC = new Treechildren();
            doTC.setParent(treeItemMap.get(thenFunction));
            doTC.appendChild(ti);
          } else {
            // normally, the old moved child function moves as a child
            // into the new item
            newFunc.getInputs().add((Function) ti.getValue());
            if (newFuncTI.getTreechildren() == null) {
              new Treechildren().setParent(newFuncTI);
            }
            newFuncTI.getTreechildren().appendChild(ti);
            revalidateView(getView(newFunc), newFunc);
          }

          // Update the ProblemPanel, if it is currently displayed and affected by this change.
          updateProblemPanelAfterAddingSomething(getView(newFunc));

          return;
        }

        // Otherwise the new Function becomes a child of the item which
        // received the drop.

        if (insertPosition == -1) {
          f.getInputs().add(newFunc);
        } else {
          f.getInputs().add(insertPosition, newFunc);
        }

        // First locate the parent item in the Tree
        // (navigate up from the cell to the row, then to the item).
        Treeitem functionItemTI = (Treeitem) event.getTarget().getParent().getParent();

        // A selector dropped into an in or object-data function is preset for the first part of
        // the object-type chain that no sibling selector names yet. With a chain C under B under
        // the root, parts are [C, B]; a sibling naming C leaves B. Except for the system type,
        // "match" is also preset to "*".
        if (newFunc instanceof SelectorFunction) {
          ObjectType type = null;

          Function parentFunc = (Function) functionItemTI.getValue();
          if (parentFunc instanceof InFunction) {
            type = (ObjectType) parentFunc.getPropertyValue("object-type");
          } else if (parentFunc instanceof GetObjectDataFunction) {
            type = (ObjectType) parentFunc.getPropertyValue("object-type");
          }

          // Expand the ObjectType into a List of its type parts, from the
          // leaf up to (but not including) the root, and preset the new
          // selector for the first part that no sibling selector covers yet.
          if (type != null) {
            List<String> typeParts = new ArrayList<String>();
            ObjectType t = type;
            while (!t.isRoot()) {
              typeParts.add(t.getName());
              t = t.getParent();
            }

            for (String part : typeParts) {
              boolean selectorSpecifiedForThisPart = false;
              for (Function siblingFunc : parentFunc.getInputs()) {
                // Skip over non-selectors and ourself
                if (!(siblingFunc instanceof SelectorFunction) || siblingFunc == newFunc) {
                  continue;
                }

                String typeName = (String) siblingFunc.getPropertyValue("name");
                if (typeName != null && typeName.equals(part)) {
                  selectorSpecifiedForThisPart = true;
                  break;
                }
              }

              if (!selectorSpecifiedForThisPart) {
                newFunc.getProperties().get("name").moveToMode(PropertyMode.PRESET, part);
                if (!part.equals(ObjectType.SYSTEM.getName())) {
                  newFunc.getProperties().get("match").moveToMode(PropertyMode.PRESET, "*");
                }
                break;
              }
            }
          }
        }

        // Add the Function to the DOM
        revalidateView(getView(f), f);
        functionItemTI.setOpen(true);
        Treechildren newTC = functionItemTI.getTreechildren();
        // The item's Treechildren are created if it has none.
        if (newTC == null) {
          newTC = new Treechildren();
          newTC.setParent(ti);
        }

        addFunctionTreeNode(newTC, newFunc, false, insertPosition, getView(f));

        // Update the ProblemPanel, if it is currently displayed and affected by this change.
        updateProblemPanelAfterAddingSomething(getView(f));
      }
    });

    return ti;
  }

  /**
   * A function with a description gets it as HTML tooltip and is shown in blue italics.
   */
  private void setFunctionTreeitemStyle(Function f, Treecell functionTC) {
    String style = "white-space: nowrap;";

    String desc = (String) f.getPropertyValue("description");
    if (desc != null) {
      setHtmlTooltip((Treeitem) functionTC.getParent().getParent(), desc);
      style += "font-style:italic; color:blue;";
    }

    functionTC.setStyle(style);
  }

  /**
   * Something was added to the tree, so the ProblemPanel is refreshed if it is
   * showing problems that the addition may affect.
   *
   * @param viewOfNewItem the view into which the new item was added.
   */
  private void updateProblemPanelAfterAddingSomething(ViewInfo viewOfNewItem) {

    Treeitem selectedTreeItem = viewTree.getSelectedItem();
    if (selectedTreeItem == null) {
      return;
    }

    Object selectedItem = selectedTreeItem.getValue();
    Object existingProblemObj = problemPanel.getAttribute("object");
    // Refreshes only when the panel already shows something related to the changed view.
    if (existingProblemObj == null) {
      // The ProblemPanel isn't even displaying anything yet.
      return;
    }

    if (existingProblemObj instanceof ViewCategory) {

      // The ProblemPanel is displaying the problems of an entire Category; refresh it if the
      // new item was added to a view of that Category.
      ViewCategory cat = (ViewCategory) existingProblemObj;
      if (viewOfNewItem.getCategory() == cat) {
        showProblemsPanel(cat);
      }

    } else if (existingProblemObj instanceof ViewInfo) {

      // The ProblemPanel is displaying the problems of a particular view.  We only update it if the
      // node was added to the SAME view to which the current problem set applies.
      if (viewOfNewItem == existingProblemObj) {

        if (selectedItem instanceof ViewInfo) {
          // The root of this view obviously needs to be updated.
          showProblemsPanel(viewOfNewItem, null);
        } else if (selectedItem instanceof Function) {
          // Update the problem list for the entire view, filtered onto the selected item.
          showProblemsPanel(viewOfNewItem, (Function) selectedItem);
        }
      }

    } else if (existingProblemObj instanceof Function) {

      // The ProblemPanel is displaying problems for a Function.  If the Function's enclosing
      // ViewInfo is the one to which the new item was added, the whole view's problems are shown.
      if (getView(existingProblemObj) == viewOfNewItem) {

        showProblemsPanel(viewOfNewItem, null);
      }
    }
  }

  /**
   * Saves all available view categories.
   */
  public void fileSaveChangesClicked() throws InterruptedException {
    requireAuthoring();
    for (ViewCategory vc : getAvailableCategories()) {
      saveView(vc);
    }
  }

  /**
   * When a new category is created, updates the existing tree, and ensures that the new tree is inserted into the
   * correct alphabetical location (by name, ignoring case).
   *
   * @param newCategory  the new category that was added.
   * @param selectIt     true if the new category should be selected in the tree.
   * @return the Treeitem created for the ViewCategory.
   */
  Treeitem updateTreeWithNewCategory(ViewCategory newCategory, boolean selectIt) {
    Treeitem newTI = createCategoryTreeNode(newCategory);

    // Now we have to insert it in an alphabetical position.
    boolean inserted = false;

    // The new item goes before the first category whose name sorts after it ignoring case: adding
    // "beta" to [alpha, Gamma] places it before Gamma.
    for (Component c : viewTree.getTreechildren().getChildren()) {
      Treeitem existingTI = (Treeitem) c;
      ViewCategory cat = (ViewCategory) existingTI.getValue();
      if (cat.getName().compareToIgnoreCase(newCategory.getName()) > 0) {
        viewTree.getTreechildren().insertBefore(newTI, existingTI);
        inserted = true;
        break;
      }
    }

    if (!inserted) {
      viewTree.getTreechildren().appendChild(newTI);
    }

    if (selectIt) {
      // Select the new category and display its properties panel
      // so that the user can modify the values.
      viewTree.selectItem(newTI);
      removeAnyFunctionProperties();
      showPropertiesPanel(newCategory);
    }

    return newTI;
  }

  /**
   * File - NewCategory
   * Just brings up a very simple window with a name box.
   */
  public void fileNewCategoryClicked() throws JDOMException, SuspendNotAllowedException, InterruptedException, IOException {
    requireAuthoring();

    Window w = (Window) Executions.createComponents("manage_views_newcat.zul", null, null);
    ZKUtils.doModal(w);
    viewTree.focus();
    if (ZKUtils.isCancelled(w, "name")) {
      return;
    }

    requireAuthoring();
    String newName = (String) w.getAttribute("name");
    ViewCategory newCat = App.getViews().createCategory(newName);
    updateTreeWithNewCategory(newCat, true);
    throwNewCategoryEvent(newCat);
    ZKUtils.logUserAction("create category", newCat.getName());
  }

  /**
   * File - NewView
   * Brings up the window for creating a new view.
   */
  public void fileNewViewClicked() throws SuspendNotAllowedException, InterruptedException, JDOMException {
    requireAuthoring();

    // Find which category is selected (it might not be any).
    ViewCategory c = null;
    // Walks up from the selection to find its category; with nothing selected it stays null.
    for (Treeitem ti = viewTree.getSelectedItem(); ti != null; ti = ti.getParentItem()) {
      if (ti.getValue() instanceof ViewCategory) {
        c = (ViewCategory) ti.getValue();
        break;
      }
    }

    // Without any category there is nowhere to put a view.
    if (this.getAvailableCategories().isEmpty()) {
      Messagebox.show("You need to create a category first.");
      return;
    }

    // Use the category of the selected item by default.
    Window newViewWin = new CreateViewWindow(c, newViewObserver, getAvailableCategories());
    newViewWin.setPage(this.getPage());
    ((Textbox) newViewWin.getFellow("textTB")).focus();
    ZKUtils.doModal(newViewWin);
    viewTree.focus();
  }

  /**
   * File - RenameCategory
   * Renames the selected category.
   */
  public void fileRenameCategoryClicked() throws JDOMException, SuspendNotAllowedException, InterruptedException {
    requireAuthoring();

    // Find which category is selected (it might not be any).
    ViewCategory c = null;
    for (Treeitem ti = viewTree.getSelectedItem(); ti != null; ti = ti.getParentItem()) {
      if (ti.getValue() instanceof ViewCategory) {
        c = (ViewCategory) ti.getValue();
        break;
      }
    }

    Window newWin = new RenameCategoryWindow(c, renameCategoryObserver, this.getAvailableCategories());
    newWin.setParent(this);
    ZKUtils.doModal(newWin);
  }

  /**
   * Displays whatever panel is appropriate for the current selection.
   *
   * @throws IOException if a properties panel could not be shown.
   */
  public void showSelectedTreeItem() throws IOException {
    removeAnyFunctionProperties();

    if (viewTree.getSelectedItem() == null) {
      return;
    }

    Object treeObj = viewTree.getSelectedItem().getValue();

    if (!this.isAuthoringEnabled()) {
      boolean hasView = treeObj instanceof ViewInfo || treeObj instanceof Function;
      boolean canPreview = hasView && Licensing.hasCapability(LicenseCapability.VIEW_EXECUTE);
      boolean canViewXml = hasView && Licensing.hasCapability(LicenseCapability.VIEW_BROWSE);
      viewPreviewB.setDisabled(!canPreview);
      viewPreviewMI.setDisabled(!canPreview);
      viewXmlB.setDisabled(!canViewXml);
      // Without authoring, no properties panel is shown.
      return;
    } else if (treeObj instanceof Function) {
      showPropertiesPanel((Function) treeObj);
    } else if (treeObj instanceof ViewInfo) {
      ViewInfo vi = (ViewInfo) treeObj;
      if (logger.isDebugEnabled()) {
        logger.debug("Selected ViewInfo id={}, hash-code={}", vi.getId(), vi.hashCode());
      }
      showPropertiesPanel(vi);
    } else if (treeObj instanceof ViewCategory) {
      showPropertiesPanel((ViewCategory) treeObj);
    }
  }

  /**
   * A checked quick-review item selects quick mode; the panel is rebuilt so the mode applies at
   * once.
   */
  public void reviewClicked(Event ev) throws IOException {
    Menuitem quickReviewMI = (Menuitem) ev.getTarget();

    if (quickReviewMI.isChecked()) {
      reviewMode = "quick";
    } else {
      reviewMode = "full";
    }

    // Trigger a properties panel display (for a new mode)
    if (viewTree.getSelectedItem() != null) {
      showSelectedTreeItem();
    }
  }

  public void fileExportClicked() throws SuspendNotAllowedException, InterruptedException {
    Licensing.requireCapability(LicenseCapability.VIEW_EXPORT);

    Window w = (Window) Executions.createComponents("manage_views_export.zul", null, null);
    ZKUtils.doModal(w);
    viewTree.focus();
  }

    /**
     * Imports views from a package chosen in the import dialog. Each category goes into a tree
     * category of the same name or is added as new; each view is loaded from its XML, migrated
     * first when the package version sorts before 11.2.0 (so "11.1.5" is migrated), and its group,
     * interval and library references are resolved before it is stored. Views that fail to load
     * are reported together at the end.
     */
    public void fileImportClicked() throws InterruptedException, IOException
    {
        Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);
        Window w = (Window) Executions.createComponents("manage_views_import.zul", null,
                new HashMap<String, Object>());
        ZKUtils.doModal(w);
        // The licence is checked again after the modal dialog, before anything is imported.
        Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);

        viewTree.focus();

        if (ZKUtils.isCancelled(w, "disabled"))
            return;

        // get attributes in scope
        String conflictViews = (String) w.getAttribute("conflict-views");
        String conflictLibraries = (String) w.getAttribute("conflict-libraries");
        String version = (String) w.getAttribute("version");
        GroupResults groupResults = (GroupResults) w.getAttribute("group-results");
        Map<String, IntervalDefinition> intervalMap = (Map<String, IntervalDefinition>) w.getAttribute("interval-map");
        String exportVersion = (String) w.getAttribute("version");
        SurveyorLibrary importLib = (SurveyorLibrary) w.getAttribute("libraries");
        boolean importDisabled = (Boolean) w.getAttribute("disabled");

        // import views (hang onto this to call migrateViewElem)
        ViewExportImport importer = new ViewExportImport();
        Collection<ViewCategory> categories = (Collection<ViewCategory>) w.getAttribute("categories");
        Map<ViewInfo, Element> viewToElem = (Map<ViewInfo, Element>) w.getAttribute("viewElemMap");
        Collection<ViewCategory> newCats = new HashSet<ViewCategory>();
        boolean migrationNeeded = new VersionStringComparator().compare(version, "11.2.0") < 0;
        List<String> unsuccessfulViews = new ArrayList<String>();

        for (ViewCategory vc : categories)
        {
            if (importDisabled)
                vc.setEnabled(false);

            Treeitem catTI = getCategoryTreeitem(vc.getName());
            ViewCategory localCat;

            boolean existingCatFound = catTI != null;
            if (!existingCatFound)
            {
                localCat = vc;
                App.getViews().addCategory(vc);
                catTI = updateTreeWithNewCategory(localCat, false);
                newCats.add(localCat);
            }
            else
                localCat = (ViewCategory) catTI.getValue();

            for (ViewInfo vi : vc.getViews())
            {
                if (importDisabled)
                    vi.setEnabled(false);

                Element viewElem = viewToElem.get(vi);
                if (migrationNeeded)
                    importer.migrateViewElem(viewElem);

                ViewVisitorAdapter visitor = new ViewVisitorAdapter();
                if (!importer.loadView(vi, viewElem, visitor))
                    unsuccessfulViews.add(vi.getName());
                else
                {

                    // review groups, intervals, libraries
                    Set<PropertyDef> groupProps = new HashSet<PropertyDef>();
                    // The numeric codes select which kinds of property findObjects gathers for
                    // each of the following resolution steps.
                    UIUtils.findObjects(12, vi, groupProps, true);
                    importReferencedGroups(groupResults, groupProps);

                    Set<PropertyDef> intervalProps = new HashSet<PropertyDef>();
                    UIUtils.findObjects(4, vi, intervalProps, true);
                    importReferencedIntervals(intervalMap, intervalProps);

                    Set<PropertyDef> libraryProps = new HashSet<PropertyDef>();
                    UIUtils.findObjects(28, vi, libraryProps, true);
                    UIUtils.findObjects(30, vi, libraryProps, true);
                    importReferencedLibraryEntries(libraryProps, conflictLibraries, importLib);

                    // Into a new category every view is added; into an existing one name clashes
                    // follow the conflict setting.
                    if (!existingCatFound)
                        importNewView(vi, localCat, catTI);
                    else
                        importView(vi, localCat, catTI, conflictViews, importDisabled);

                    // The view is unloaded once stored, so its full function tree is reloaded on
                    // demand.
                    vi.unload();
                }
            }
        }

        // Category events go out after all views are in, so other windows see complete categories.
        for (ViewCategory vc : newCats)
            throwNewCategoryEvent(vc);

        if (!unsuccessfulViews.isEmpty())
            Messagebox.show(
                    "Unable to import the following views: " + unsuccessfulViews.toString()
                            + ". See log for more details.",
                    "Error In Importing Views", 1, "z-messagebox-icon z-messagebox-error");
    }

    /**
     * Imports any referenced groups missing locally, then replaces each unavailable group value,
     * in pick lists or single values, with a value converted from the group's name.
     */
    private void importReferencedGroups(GroupResults groupResults, Set<PropertyDef> groupProps)
    {
        importUnavailableGroups(groupResults, groupProps);
        for (PropertyDef pd : groupProps)
        {
            if (pd.isPicklist())
            {
                PropEnum pe = (PropEnum) pd.getPropertyValue();
                Map<String, Object> newValues = new HashMap<String, Object>(pe.getValues().size());
                for (Map.Entry<String, Object> entry : pe.getValues().entrySet())
                {
                    AnGroup g = (AnGroup) entry.getValue();
                    if (g instanceof UnavailableAnGroup)
                    {
                        logger.warn("Swapping in value for unavailable group {}", g.getName());
                        newValues.put(entry.getKey(), PropertyUtils.toObject(pd.getName(), pd.getType(), g.getName(),
                                false));
                    }
                    else
                        newValues.put(entry.getKey(), g);
                }
                pe.setAll(newValues);
                pd.setPropertyValue(pe);
            }
            else
            {
                AnGroup g = (AnGroup) pd.getPropertyValue();
                if (g instanceof UnavailableAnGroup)
                {
                    logger.warn("Swapping in value for unavailable group {}", g.getName());
                    pd.setPropertyValue(PropertyUtils.toObject(pd.getName(), pd.getType(), g.getName(), false));
                }
            }
        }
    }

    /**
     * Gathers the groups the package defines for unavailable references and adds them under the
     * root group in one step; without package group data nothing is imported.
     */
    private void importUnavailableGroups(GroupResults groupResults, Set<PropertyDef> groupProps)
    {
        // import unavailable groups from groupResults
        if (groupResults == null)
            return;

        Collection<AnGroup> groupsToImport = new HashSet<AnGroup>();
        for (PropertyDef pd : groupProps)
            if (pd.getPropertyValue() instanceof PropEnum)
            {
                PropEnum pe = (PropEnum) pd.getPropertyValue();
                for (Object o : pe.getValues().values())
                {
                    AnGroup g = (AnGroup) o;
                    if (g instanceof UnavailableAnGroup)
                    {
                        AnGroup refGroup = groupResults.getGroup(g.getName());
                        if (refGroup != null)
                            groupsToImport.add(refGroup);
                    }
                }
            }
            else
            {
                AnGroup g = (AnGroup) pd.getPropertyValue();
                if (g instanceof UnavailableAnGroup)
                    groupsToImport.add(groupResults.getGroup(g.getName()));
            }

        if (!groupsToImport.isEmpty())
        {
            logger.debug("Importing hard-coded groups: {}", groupsToImport);
            new GroupExportImport().populate(App.getGroups(), groupsToImport, App.getGroups().getRootGroup(), true,
                    false);
        }
    }

    /**
     * An unavailable interval is replaced by a local one of the same name; failing that, the
     * package's definition is queued for import; with neither, the property is dropped from the
     * set so the swap loop below skips it. Imported intervals are stored as new, without an id.
     */
    private void importReferencedIntervals(Map<String, IntervalDefinition> intervalMap, Set<PropertyDef> intervalProps)
    {
        Set<IntervalDefinition> intervalsToImport = new HashSet<IntervalDefinition>();
        Iterator<PropertyDef> it = intervalProps.iterator();

        while (it.hasNext())
        {
            PropertyDef pd = it.next();
            IntervalDefinition ivl = null;

            if (pd.isSet())
                ivl = (IntervalDefinition) pd.getPropertyValue();

            if (ivl instanceof UnavailableInterval)
            {
                IntervalDefinition ivlEntry = intervalMap.get(ivl.getName());
                IntervalDefinition localEntry = App.getIntervals().findIntervalByName(ivl.getName());
                if (localEntry != null)
                    pd.setPropertyValue(localEntry);
                else if (ivlEntry != null)
                    intervalsToImport.add(ivlEntry);
                else
                    it.remove();
            }
        }

        if (!intervalsToImport.isEmpty())
        {
            logger.debug("Importing hard-coded intervals: {}", intervalsToImport);
            for (IntervalDefinition ivl : intervalsToImport)
            {
                IntervalDefinition newIvl = new IntervalDefinition(null, ivl.getName(), ivl.getStartProperties(),
                        ivl.getEndProperties());
                App.getIntervals().addStoredInterval(newIvl);
            }
        }

        for (PropertyDef pd : intervalProps)
            if (pd.isPicklist())
            {
                PropEnum pe = (PropEnum) pd.getPropertyValue();
                Map<String, Object> newValues = new HashMap<String, Object>(pe.getValues().size());
                for (Map.Entry<String, Object> entry : pe.getValues().entrySet())
                {
                    IntervalDefinition intDef = (IntervalDefinition) entry.getValue();
                    if (intDef instanceof UnavailableInterval)
                    {
                        logger.warn("Swapping in value for unavailable interval {}", intDef.getName());
                        newValues.put(entry.getKey(),
                                PropertyUtils.toObject(pd.getName(), pd.getType(), intDef.getName(), false));
                    }
                    else
                        newValues.put(entry.getKey(), intDef);
                }
                pe.setAll(newValues);
                pd.setPropertyValue(pe);
            }
            else
            {
                IntervalDefinition ivl = (IntervalDefinition) pd.getPropertyValue();
                if (ivl instanceof UnavailableInterval)
                {
                    logger.warn("Swapping in value for unavailable interval {}", ivl.getName());
                    pd.setPropertyValue(App.getIntervals().getIntervalByName(ivl.getName()));
                }
            }
    }

    /**
     * Merges the package's libraries into the library file, replacing entries when the conflict
     * text contains "replace", and reloads the root. Each unavailable library reference is then
     * looked up by path in the merged tree.
     */
    private void importReferencedLibraryEntries(Collection<PropertyDef> libraryProps, String conflict,
            SurveyorLibrary importLib) throws IOException
    {
        if (importLib != null)
        {
            // update libraries
            librariesFile.mergeAndSave(importLib, conflict.contains("replace"));
            library = librariesFile.getLibraries();
        }

        // review property values
        for (PropertyDef pd : libraryProps)
        {
            SurveyorLibrary sl = (SurveyorLibrary) pd.getPropertyValue();

            if (sl instanceof UnavailableLibrary)
            {
                logger.warn("Swapping in value for unavailable library {}", sl.getName());
                sl = library.getByPath(sl.getPath());
                pd.setPropertyValue(sl);
            }
        }
    }

    /**
     * A name not yet in the category is imported as new. A clash is replaced only when the
     * conflict setting contains "replace", swapping the old item for a new one; otherwise the
     * existing view is kept.
     */
    private void importView(ViewInfo viewToImport, ViewCategory localCat, Treeitem catTI, String conflict,
            boolean importDisabled)
    {
        if (localCat.getView(viewToImport.getName()) == null)
            importNewView(viewToImport, localCat, catTI);
        else if (conflict.contains("replace"))
        {
            ViewInfo existingVI = localCat.getView(viewToImport.getName());
            Treeitem existingTI = treeItemMap.get(existingVI);
            ViewInfo importedVI = App.getViews().importView(viewToImport, existingVI, localCat);
            if (existingTI != null)
            {
                treeItemMap.remove(existingVI);
                existingTI.setParent(null);
            }

            if (catTI.isOpen())
                catTI.getTreechildren().appendChild(createViewTreeNode(importedVI));
        }
    }

    /**
     * The item is created only when the category is open; a closed category builds it on opening.
     */
    private void importNewView(ViewInfo viewToImport, ViewCategory localCat, Treeitem catTI)
    {
        ViewInfo importedVI = App.getViews().importView(viewToImport, null, localCat);
        if (catTI.isOpen())
            catTI.getTreechildren().appendChild(createViewTreeNode(importedVI));
    }

    /**
     * Applies another window's category change to this tree; events from this window are ignored
     * since they are already applied. Categories are found by name, and renames by the old name.
     */
    protected void handleEvent(CategoryEvent event) throws IOException
    {
        if (event.getSource() == this)
            return;

        ViewCategory affectedCategory = event.getCategory();
        if (event.isCreate())
        {
            updateTreeWithNewCategory(App.getViews().getCategory(affectedCategory.getName(), false), false);
        }
        else if (event.isDelete())
        {
            Treeitem catTI = getCategoryTreeitem(affectedCategory.getName());
            if (catTI != null)
            {
                ViewCategory vc = (ViewCategory) catTI.getValue();
                ViewCategory categoryOfSelectedTreeItem = viewTree.getSelectedItem() == null ? null
                        : getCategoryOf(viewTree.getSelectedItem().getValue());
                catTI.setParent(null);
                removeAllChildrenFromTreeItemMap(catTI);
                if (vc == categoryOfSelectedTreeItem)
                    removeAnyFunctionProperties();
            }
        }
        else if (event.isRename())
        {
            Treeitem catTI = getCategoryTreeitem(event.getOldName());
            if (catTI != null)
            {
                ViewCategory vc = (ViewCategory) catTI.getValue();
                vc.setName(affectedCategory.getName());
                catTI.setLabel(vc.getName());
            }
        }
        else if (event.isStatusChange())
        {
            Treeitem catTI = getCategoryTreeitem(affectedCategory.getName());
            if (catTI != null)
            {
                ViewCategory vc = (ViewCategory) catTI.getValue();
                vc.setEnabled(affectedCategory.isEnabled());
                catTI.setImage(getCategoryIcon(vc.isEnabled()));
            }
        }
    }

    /**
     * Applies another window's view change to this window's local copies, which are found by
     * category name and original view name. A final step refreshes the category panel if it shows
     * the affected category.
     */
    protected void handleEvent(ViewEvent ve) throws IOException
    {
        if (ve.getSource() == this)
            return;
        ViewInfo vi = ve.getView();
        if (ve.isLock())
        {
            // A lock change only updates the lock icon of the local view.
            ViewInfo localVI = getLocalViewOf(vi.getOriginalName(), vi.getCategory());
            if (treeItemMap.get(localVI) != null)
                setViewIcon(treeItemMap.get(localVI), localVI, isLockedByAnother(localVI));
        }
        else if (ve.isCreate())
        {
            ViewCategory localVC = getLocalCategoryOf(vi);
            // A view created elsewhere is added as a copy, so the local tree never shares the
            // other window's object.
            ViewInfo newVI = vi.copy(true, false);
            localVC.add(newVI);
            Treeitem catTI = treeItemMap.get(localVC);
            addViewToCategoryTreeItem(newVI, catTI);
        }
        else if (ve.isDelete())
        {
            ViewCategory localCat = getLocalCategoryOf(vi);
            ViewInfo localVI = getLocalViewOf(vi.getName(), vi.getCategory());
            localCat.remove(vi.getName());
            Treeitem tiToRemove = treeItemMap.get(localVI);
            if (tiToRemove != null)
            {
                removeAllChildrenFromTreeItemMap(tiToRemove);
                tiToRemove.setParent(null);
            }
            if (viewTree.getSelectedItem() != null)
            {
                Object selObj = viewTree.getSelectedItem().getValue();
                if (selObj instanceof ViewCategory && ((ViewCategory) selObj).getName().equals(localCat.getName()))
                    showPropertiesPanel(localCat);
                else if (selObj == localVI)
                    removeAnyFunctionProperties();
            }
        }
        else if (ve.isRename())
        {
            // The local view is found under its old name and given the new one.
            ViewInfo localVI = getLocalCategoryOf(vi.getCategory().getName()).renameView(ve.getOldName(), vi.getName());
            if (localVI != null)
            {
                Treeitem viewTI = treeItemMap.get(localVI);
                if (viewTI != null)
                    getTreeCell(viewTI).setLabel(localVI.getName());
            }
        }
        else if (ve.isStatusChange())
        {
            ViewInfo localVI = getLocalViewOf(vi.getName(), vi.getCategory());
            localVI.setEnabled(vi.isEnabled());
            if (treeItemMap.get(localVI) != null)
                setViewIcon(treeItemMap.get(localVI), localVI, isLockedByAnother(localVI));
            showPropertiesPanel(localVI);
        }
        else if (ve.isUpdate())
        {

            // need to update the local copy from viewstore
            ViewInfo viewOfSelectedTreeitem = null;
            // The selected view is noted so it can be reselected after its node is rebuilt.
            if (viewTree.getSelectedItem() != null)
                viewOfSelectedTreeitem = getView((Object) viewTree.getSelectedItem().getValue());
            ViewCategory localCat = getLocalCategoryOf(vi);
            ViewInfo localView = getLocalViewOf(vi.getName(), vi.getCategory());
            Treeitem catTI = treeItemMap.get(localCat);
            Treeitem viewTI = treeItemMap.get(localView);
            if (viewTI != null)
            {
                List rawChildren = catTI.getTreechildren().getChildren();
                @SuppressWarnings("unchecked")
                List<Treeitem> viewTIs = (List<Treeitem>) rawChildren;
                int pos = viewTIs.indexOf(viewTI);
                viewTIs.remove(viewTI);
                removeAllChildrenFromTreeItemMap(viewTI);

                // The local copy is reverted to the store version and its item rebuilt in place.
                localView.revert(App.getViews().getView(localView.getId().intValue()));

                Treeitem newTI = createViewTreeNode(localView);
                viewTIs.add(pos, newTI);

                if (viewOfSelectedTreeitem != null && viewOfSelectedTreeitem == localView)
                {
                    viewTree.selectItem(treeItemMap.get(localView));
                    showPropertiesPanel(localView);
                }
            }
        }
        else if (ve.isMove())
        {
            ViewCategory moveFromCategory = getLocalCategoryOf(ve.getOldCategory().getName());
            ViewCategory moveToCategory = getLocalCategoryOf(vi);
            ViewInfo localView = getLocalViewOf(vi.getName(), moveFromCategory);
            moveFromCategory.remove(localView.getName());
            moveToCategory.add(localView);
            Treeitem newCatTI = treeItemMap.get(moveToCategory);
            Treeitem oldCatTI = treeItemMap.get(moveFromCategory);
            Treeitem viewTI = treeItemMap.get(localView);
            // The item moves between categories only when both are open; when only the target is
            // open, a fresh item is built there; an item left detached has its function entries
            // removed.
            if (oldCatTI.isOpen())
                viewTI.setParent(null);
            if (newCatTI.isOpen())
                if (oldCatTI.isOpen())
                {
                    viewTI.setParent(newCatTI.getTreechildren());
                }
                else
                {
                    newCatTI.getTreechildren().appendChild(createViewTreeNode(localView));
                }
            if (viewTI != null && viewTI.getParent() == null)
                removeAllChildrenFromTreeItemMap(viewTI);
        }
        else if (ve.isImport())
        {
            // make sure all viewstore categories are in the tree
            for (ViewCategory c : new TreeSet<ViewCategory>(App.getViews().getCategories()))
            {
                Treeitem existingCatTI = getCategoryTreeitem(c.getName());
                if (existingCatTI == null)
                    updateTreeWithNewCategory(c, false);
            }

            for (Pair<String, String> catView : ve.getImportedViews())
            {
                ViewCategory localCat = getLocalCategoryOf(catView.getFirst());
                ViewInfo localView = getLocalViewOf(catView.getSecond(), localCat);
                if (localView == null)
                {
                    localView = App.getViews().getView(localCat.getName(), catView.getSecond());
                    localCat.add(localView);
                    addViewToCategoryTreeItem(localView, getCategoryTreeitem(localCat.getName()));
                }
                else if (localView.isFromViewstore() && localView.isLoaded() && !localView.isChanged())
                    revertView(localView);
            }
        }
        if (vi != null && viewTree.getSelectedItem() != null)
        {
            Object selObj = viewTree.getSelectedItem().getValue();
            if (selObj == getLocalCategoryOf(vi))
                showPropertiesPanel(getLocalCategoryOf(vi));
        }
    }

    /**
     * Inserts the view's item before the first existing view that sorts at or after it: adding B
     * to [A, C] places it before C. A closed category is opened instead, which builds items from
     * the category's views.
     */
    private void addViewToCategoryTreeItem(ViewInfo vi, Treeitem catTI)
    {
        if (catTI.isOpen())
        {
            Treeitem newViewTI = createViewTreeNode(vi);
            Treeitem other = null;
            // insert at the sorted position
            for (Component c : catTI.getTreechildren().getChildren())
            {
                Treeitem ti = (Treeitem) c;
                if (UIUtils.VIEW_INFO_COMPARATOR.compare((ViewInfo) ti.getValue(), vi) > -1)
                {
                    other = ti;
                    break;
                }
            }

            catTI.getTreechildren().insertBefore(newViewTI, other);
        }
        else
        {
            org.zkoss.zk.ui.event.Events.sendEvent(new OpenEvent("onOpen", catTI, true));
        }
    }

    /**
     * Matches on original names, so a view renamed here but not yet saved is still found by its
     * store name.
     */
    private ViewInfo getLocalViewOf(String viewstoreViewName, ViewCategory vsCat)
    {
        // find local category first
        ViewCategory localCat = getLocalCategoryOf(vsCat.getName());
        ViewInfo ret = null;
        if (localCat != null)
            for (ViewInfo vi : localCat.getViews())
                if (vi.getOriginalName().equals(viewstoreViewName))
                {
                    ret = vi;
                    break;
                }

        return ret;
    }

    private ViewCategory getLocalCategoryOf(ViewInfo vi)
    {
        return vi.getCategory() == null ? null : getLocalCategoryOf(vi.getCategory().getName());
    }

    private ViewCategory getLocalCategoryOf(String catName)
    {
        Treeitem catTI = getCategoryTreeitem(catName);
        return catTI != null ? (ViewCategory) catTI.getValue() : null;
    }

   // this method takes a category name and finds the corresponding treeitem
   // By definition only the rootTC Treechildren contains Treeitems, and 
   // all treeitems it contains are categories. Null is returned if there is
   // no treeitem with that name.
   private Treeitem getCategoryTreeitem(String catName)
   {
      for(Component c : rootTC.getChildren())
      {
         Treeitem ti = (Treeitem) c;
         ViewCategory cat = (ViewCategory) ti.getValue();
         if(cat.getName().equals(catName))
         {
            return ti;
         }
      }

      return null;
   }
   
   private void throwNewCategoryEvent(ViewCategory vc)
   {
	   CategoryEvent ce = new CategoryEvent(vc,thisWindow);
	   ce.setCreate(true);
	   Events.throwEventAsynch(ce);
   }

   /**
    * Handles lock requests between windows; events not addressed to this window, or sent by it,
    * are ignored. The holder answers a request by saving or reverting, both of which release the
    * lock; the accept then lets the requester mark the view changed, which takes the lock.
    */
   private void handleEvent(final LockEvent ev) throws SuspendNotAllowedException, InterruptedException
   {
      // ignore events sent by this window or meant for another one
      if(ev.getFrom() == thisWindow || ev.getTo() != thisWindow)
      {
         return;
      }

      logger.debug("{}",ev);

      // if it is a request, ask the user what to do.
      if(ev.getAction() == LockEvent.Action.REQUEST)
      {
         final LockResponseWindow respWin = new LockResponseWindow(ev.getUser()+" is requesting a lock for "+ev.getView().getName(),
                                                                   ev.getMessage(),ev.getView(),ev.getFrom(),ev.getTo());
         Observer handler = new Observer()
         {
            @Override
            public void update(Observable o, Object arg)
            {
               @SuppressWarnings("unchecked")
               Map<String,Object> m = (Map<String,Object>)arg;

               // A rejection answers the requester at once and leaves the view untouched.
               if(m.get("action") == "Reject")
               {
                  LockEvent e = LockEvent.getDecline(thisWindow,respWin.getRequestor(),(String) m.get("message"),ev.getView());
                  Events.throwOrderedEventAsynch(e);
                  return;
               }

               // find the local version of the view store's view
               ViewInfo vsView  = (ViewInfo) m.get("view");
               ViewInfo localView = getLocalViewOf(vsView.getName(),vsView.getCategory());

               if(m.get("action") == "Revert")
                  revertView(localView);
               else if(m.get("action") == "Save")
               {
                  try
                  {
                     saveView(localView);
                  }
                  catch(InterruptedException e)
                  {
                     logger.warn("Problem saving a view {}",e.getMessage());
                     logger.debug("",e);
                  }
               }
               else
               {
                  logger.warn("UNKNOWN RESPONSE: {}",m.get("action"));
                  return;
               }

               // send ACCEPT event carrying the view as it is in the view store.
               LockEvent e = LockEvent.getAccept(thisWindow,ev.getFrom(),(String) m.get("message"),vsView);
               Events.throwOrderedEventAsynch(e);
            }
         };

         respWin.setActionHandler(handler);
         respWin.setParent(thisWindow);
         respWin.doOverlapped();
      }
      // if a decline or accept comes back then its time for notifications.
      else if(ev.getAction() == LockEvent.Action.DECLINE)
      {
         String title = "Request Declined.";
         String message = "Your request for '"+ev.getView().getName()+"' was declined by "+ev.getUser()+". ";
         if(ev.getMessage() != null)
            message += ev.getMessage();

         MessageWindow mw = new MessageWindow(title,message);

         mw.setPage(ManageViewsWindow.this.getPage());
         mw.doOverlapped();
         mw.focus();
      }
      else if(ev.getAction() == LockEvent.Action.ACCEPT)
      {
         // mark the local version of the view as changed
         setChanged(getLocalViewOf(ev.getView().getName(),ev.getView().getCategory()));

         String title = "Request Accepted.";
         String message = "Your request for '"+ev.getView().getName()+"' was accepted by "+ev.getUser()+". ";
         if(ev.getMessage() != null)
            message += "'"+ev.getMessage()+"'";

         MessageWindow mw = new MessageWindow(title,message);

         mw.setPage(ManageViewsWindow.this.getPage());
         mw.doOverlapped();
         mw.focus();
      }
   }

   /**
    * Builds the view's function nodes, then opens every node below it.
    */
   private void expand(ViewInfo vi) throws IOException
   {
      Treeitem ti = treeItemMap.get(vi);
      openViewTreeNodeNow(ti);
      ZKUtils.expandAll(ti,true);
   }

   /**
    * Rebuilds the grid rows of properties that depend on pd. New definitions come from the
    * function's own property group. A shown dependent's row is replaced at the same index, or
    * removed when the property no longer exists; a dependent not shown gets a new row after pd's
    * row. The grid is re-sorted when there were any dependents.
    */
   private void updateDependentProperties(PropertyDef pd) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
   {
      // get a map of the new props.
      Function f = pd.getFunction();
      @SuppressWarnings("unchecked")
      Collection<PropertyDef> gp = (Collection) f.getGroupedProperties().get(f.getName());
      Map<String,PropertyDef> newProps = new HashMap<String,PropertyDef>();
      for(PropertyDef pd2 : gp)
      {
         newProps.put(pd2.getName(),pd2);
      }

      // we use a copy 'cause we may be clearing dependencies.
      List<String> dependencies = new ArrayList<String>(pd.getDependents());
      for(String depName : dependencies)
      {
         boolean found = false;
         // dependency could be used or not used. So we need to create a new one to replace it
         for(Row propRow : new ArrayList<Row>(functionPropertyRows))
         {
            PropertyDef prop = (PropertyDef)propRow.getAttribute("prop");
            if(prop.getName().equals(depName))
            {
               found = true;
               Rows rowsParent = (Rows) propRow.getParent();
               int rowIndex = rowsParent.getChildren().indexOf(propRow);
               
               propRow.setParent(null);
               functionPropertyRows.remove(propRow);
               
               if(newProps.keySet().contains(prop.getName()))
               {
                  PropertyDef updatedProp = newProps.get(prop.getName());
                    Row newRow = createPropertyEditorRow(updatedProp);
                    functionPropertyRows.add(newRow);
                    
                    // A row that was last is appended again.
                    if(rowIndex <= rowsParent.getChildren().size()-1)
                    	rowsParent.insertBefore(newRow,rowsParent.getChildren().get(rowIndex));
                    else
                    	rowsParent.appendChild(newRow);
               }

               break;
            }
         }

         if(!found)
         {
            if(newProps.containsKey(depName))
            {
               // dependency not used. Add it after the property it depends on.
               PropertyDef updatedProp = newProps.get(depName);
               Row newRow = createPropertyEditorRow(updatedProp);

               Rows rowsParent = null;
               Component ref = null;

               // we must re-add at the row where the the prop resides
               for(Row r : functionPropertyRows)
               {
                  if(r.getAttribute("prop") == pd)
                  {
                     rowsParent = (Rows) r.getParent();
                     ref = r.getNextSibling();
                     break;
                  }
               }

               rowsParent.insertBefore(newRow,ref);
               functionPropertyRows.add(newRow);
            }
         }
      }

      if(dependencies.size() > 0)
         functionPropertyNameColumn.sort(false,true);
   }

   /**
    * Delete button: a selected category deletes the category, a selected view deletes the view; a
    * function does nothing.
    */
   private void deleteOnclick() throws InterruptedException, JDOMException
   {
	   requireAuthoring();
	   if(viewTree.getSelectedItem() == null)
	   	   return;
	   if( viewTree.getSelectedItem().getValue() instanceof ViewCategory)
			   categoryDeleteClicked();
	   else
	   if( viewTree.getSelectedItem().getValue() instanceof ViewInfo)
		   deleteView();
   }
	/**
	 * Deletes the selected view. A scheduled view gets the schedule dialog, whose choices decide
	 * whether its schedules are deleted or disabled; otherwise a yes/no confirmation is asked.
	 */
	private void deleteView() throws InterruptedException
	{
		requireAuthoring();
		ViewInfo vi = (ViewInfo)viewTree.getSelectedItem().getValue();
		String message = "This will permanently delete the view.";
		String catName = getCategoryOf(vi).getName();
		String viewName = vi.getName();
		if(existInSchedule(vi))
		{
			Map<String,Object> args = new HashMap<String,Object>(2);
			args.put("viewName",vi.getName());
			args.put("schedules",getSchedulesUsingView(vi));
		
			Window w = (Window) Executions.createComponents("delete_view.zul",null,args);
			ZKUtils.doModal(w);
			if (!ZKUtils.isCancelled(w, "deleteSchedules"))
			{
				ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete View", vi.getName());
				
				boolean deleteSchedules =(Boolean) w.getAttributes().get("deleteSchedules");
				boolean deleteOnDisk =   (Boolean) w.getAttributes().get("deleteOnDisk");
				removeView(viewTree.getSelectedItem(), deleteSchedules, deleteOnDisk);
			}
		}
		else
		{
			message += " Are you sure?";
			int response = Messagebox.show(message,"Delete "+viewName,Messagebox.YES|Messagebox.NO, "z-messagebox-icon z-messagebox-question");
			if(response == Messagebox.YES)
			{
				removeView(viewTree.getSelectedItem(),false, false);
				Roles roles = Roles.getInstance();
				 Pair<String,String> deleted= new Pair<String,String>(catName, viewName);
				 roles.deleteView(deleted);
				ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete View", vi.getName());
			}
		}
	}
	
	/**
	 * Compares each schedule's view id with this view's id, so an unsaved view without an id never
	 * matches.
	 */
	private boolean existInSchedule(ViewInfo vi)
	{
		boolean ret = false;
		List<ReportSchedule> schedules = App.getScheduleStore().getAll();
		for(ReportSchedule rs: schedules)
		{
			if(rs.getViewId().equals(vi.getId()))
			{
				ret = true;
				break;
			}
		}
		return ret;	
	}
	
	private List<ReportSchedule> getSchedulesUsingView(ViewInfo vi)
	{
		List<ReportSchedule> ret = new ArrayList<ReportSchedule>();
		List<ReportSchedule> schedules = App.getScheduleStore().getAll();
		for(ReportSchedule rs: schedules)
		{
			if(rs.getViewId().equals(vi.getId()))
			{
				ret.add(rs);
			}
		}
		return ret;	
	}
	
	/**
	 * True as soon as one view in the category is scheduled.
	 */
	private boolean existInSchedule(ViewCategory vc)
	{
		boolean ret = false;
		Collection<ViewInfo> views = vc.getViews();
		for(ViewInfo vi : views)
		{
			if(existInSchedule( vi) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Preview windows are found among the window attributes by their key prefix.
	 */
	private Collection<PreviewWindow> getPreviewWindows()
	{
		Collection<PreviewWindow> ret = new HashSet<PreviewWindow>();
		for(Map.Entry<String, Object> entry : getAttributes().entrySet())
		{
			if(entry.getKey().startsWith("preview_"))
			{
				Object obj = entry.getValue();
				if(obj instanceof PreviewWindow)
					ret.add((PreviewWindow)obj);
			}
		}
		
		return ret;
	}
	
	/**
	 * Unsaved views, or any preview reporting unfinished work, count as work in progress.
	 */
	@Override
	public boolean isUnfinishedWorkInProgress()
	{
		if(getModifiedViews().size() > 0)		// is there any view modified
			return true;
		Collection<PreviewWindow>  previews = getPreviewWindows();	// is there any preview with unfinished work
		for(PreviewWindow w : previews)
		{
			if(w.isUnfinishedWorkInProgress())
				return true;
		}
		return false;
	}

   /**
    * Switches a property's input mode. A pick list on a typed property needs a preset object-type
    * and is otherwise refused. After the switch the label and tooltips are updated, the editor
    * cell is replaced, the mode menu rebuilt, dependents refreshed and the view revalidated.
    */
   private void changePropertyMode(PropertyDef pd,Row row,Label typeL,Button typeB,PropertyMode newMode) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
   {
      if(newMode == PropertyMode.PICK_LIST && pd.isTyped())
      {
         PropertyDef typePD = pd.getFunction().getProperty("object-type");
         if(typePD != null && !typePD.isPreset())
         {
            try
            {
               Messagebox.show("The object-type must be preset for pick-lists to be used."
                               ,"Error Changing Mode",Messagebox.OK,"z-messagebox-icon z-messagebox-error");
            }
            catch(Exception ee)
            {
            }
            return;
         }
      }

      setChanged(pd.getFunction());

      // move it to the new mode.
      pd.moveToMode(newMode);

      // let the function know the property changed so it can react.
      pd.getFunction().propertyChanged(pd);

      // update the label on the right panel with the current type
      typeL.setValue(newMode.getDisplayName());
      typeL.setTooltiptext(modeTips.get(newMode));
      // update the tooltiptext on the type change button
      typeB.setTooltiptext("Change to a " + getNextModeDisplayName(pd) + " input");

      // destroy the old editor
      row.getChildren().get(1).setParent(null);
      // and create the new one using the new mode
      row.insertBefore(createPropertyEditorCell(pd), row.getChildren().get(1));

      // update the tree label since it may have changed
      updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));

      // rebuild the menu
      rebuildPropertyChangePopup(pd,row,(Hbox)row.getChildren().get(2),typeL,typeB,pd.getValidModes());

      // setting this thing to a different mode may of changed its dependencies.
      updateDependentProperties(pd);

      revalidateView(getView(pd.getFunction()),pd.getFunction());
   }

	/**
	 * Moves a saved, unedited, unlocked view to another category chosen in a modal dialog. The
	 * chosen category must still be in this window, and nothing happens if its id is unchanged.
	 */
	private void viewMoveClicked() throws InterruptedException
	{
		requireAuthoring();
		Treeitem oldTI = viewTree.getSelectedItem();
		if(oldTI == null)
			return;
		
		ViewInfo vi = (ViewInfo) oldTI.getValue();
		if(vi == null)
			return;
		ViewStore viewStore = App.getViews();
		if(!vi.isLoaded())
			viewStore.loadView(vi);
		
		if(!vi.isFromViewstore() || vi.isChanged())
		{
			 Messagebox.show("You must save the view before it is moved.");
			return;
		}
		
		if( isLockedByAnother(vi) )
		{
			Messagebox.show("The view is locked! Please acquire lock or try again later.");
			return;
		}
		
		ViewCategory oldCategory = vi.getCategory();
		
		Map<String,Object> args = new HashMap<String,Object>(2);
		args.put("view",vi);
		args.put("categories",getAvailableCategories());
		
		Window w = (Window) Executions.createComponents("move_view.zul",null,args);
		ZKUtils.doModal(w);
		// see if the modal window returned anything.
		if (!ZKUtils.isCancelled(w, "newCategory"))
		{
			requireAuthoring();
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Move View", vi.getName());
			ViewCategory newCategory = (ViewCategory) w.getAttributes().get("newCategory");
			if(! getAvailableCategories().contains(newCategory))
			{
				Messagebox.show("The category you want to move the view is deleted!" +
						"Cannot move the view");
				return;
				
			}
			if(newCategory.getId() != vi.getCategory().getId())
			{
				vi.getCategory().remove(vi.getName());
				newCategory.add(vi);
				viewStore.updateView(vi);
				
				Treeitem newCatTI = treeItemMap.get(newCategory);
				// a category that is not open yet has to be opened first, which
				// creates the tree item of the moved view
				if(!newCatTI.isOpen())
				{
					oldTI.setParent(null);
					org.zkoss.zk.ui.event.Events.sendEvent(new OpenEvent("onOpen",newCatTI,true));
					newCatTI.setOpen(true);
					oldTI = treeItemMap.get(vi);
					oldTI.setSelected(true);
				}
				else
					oldTI.setParent(newCatTI.getTreechildren());
				
				// view has now moved out of its old category. 
				
				ViewEvent moveEvent = new ViewEvent(vi,this,oldCategory);
				Events.throwEventAsynch(moveEvent);
				
				Roles roles = Roles.getInstance();
		   		roles.moveView(vi.getName(), oldCategory.getName(), newCategory.getName());
				
			}
		}
	}

	/**
	 * Inserts functions parsed from XML in the dialog as the last inputs of the selected view or
	 * function. A closed view is opened first so its existing nodes are built before the new ones
	 * are added.
	 */
	private void insertClicked() throws InterruptedException, IOException
	{
		requireAuthoring();
		Window w = null;
		Map<String,Object> args = new HashMap<String,Object>();
		w = (Window) Executions.createComponents("insert_xml.zul",null,args);
		ZKUtils.doModal(w);
		@SuppressWarnings("unchecked")
		List<Function> functions = (List<Function>) w.getAttribute("functions");
		if(functions != null)
		{
			requireAuthoring();
			Treeitem ti = viewTree.getSelectedItem();
			FunctionContainer fc = (FunctionContainer) ti.getValue();

			setChanged(fc);
			
			if(!ti.isOpen() && fc instanceof ViewInfo)
				openViewTreeNodeNow(ti);
			else
				ti.setOpen(true);
				
			ViewInfo vi = revalidateView(fc);
			List<Function> inputs = fc.getInputs();
			for(Function newFunc : functions)
			{
				inputs.add(newFunc);
				addFunctionTreeNode(ti,newFunc,false,vi);
			}
		
			updateProblemPanelAfterAddingSomething(vi);
		}
	}

   /**
    * Refills the datasource list: connected and refreshing sources first, then inactive ones in
    * grey, then the rest in red, each group by name. Sources in the property's set are checked.
    */
   private void populateDatasourceListbox(PropertyDef pd, Listbox lb)
   {
      lb.getItems().clear();
      
      // connected and refreshing datasources first, then inactive ones, then the rest; each group by name
      Set<Datasource> allDatasources = new TreeSet<Datasource>(new Comparator<Datasource>(){
    	@Override
    	public int compare(Datasource o1, Datasource o2) 
    	{
    		Integer status1 = 0;
    		Integer status2 = 0;
    		if( o1.getStatus() != Status.connected 
    				&& o1.getStatus() != Status.refreshing)
    		{
    			if( o1.getStatus() == Status.inactive )
    				status1 = 1;
    			else
    				status1 = 2;
    		}
    		if( o2.getStatus() != Status.connected 
    				&& o2.getStatus() != Status.refreshing)
    		{
    			if( o2.getStatus() == Status.inactive )
    				status2 = 1;
    			else
    				status2 = 2;
    		}
    		int val = status1.compareTo(status2);
    		return val != 0? val:o1.getName().compareTo(o2.getName());
    	}
		  
      });
      
      Collection<Datasource> dss = App.getData().getDatasources().values();
      allDatasources.addAll(dss);
      for(Datasource ds: allDatasources)
      {
         Listitem li = new Listitem(ds.getName());
         li.setValue(ds);
         if( ds.getStatus() != Status.connected 
        		 && ds.getStatus() != Status.refreshing )
         {
              if( ds.getStatus() == Status.inactive )
            	  ((Listcell)li.getFirstChild()).setStyle("color:grey");
              else
            	  ((Listcell)li.getFirstChild()).setStyle("color:red");
         }

         li.setTooltiptext(ds.getStatus().toString());
         li.setParent(lb);

         if(((Set)pd.getPropertyValue()).contains(ds))
            li.setSelected(true);
      }
   }
   
   /**
    * Refreshes the icon of every function node below the item, depth first.
    */
   private void setAllFunctionIcon(Treeitem viewTI, ViewInfo vi) throws IOException
   {
	   if(viewTI.getTreechildren() != null)
	   {
		   for(Component c  : viewTI.getTreechildren().getChildren())
		   {
			   Treeitem ti = (Treeitem) c;
			   setFunctionIcon(ti, vi);
			   setAllFunctionIcon(ti, vi);
		   }
	   }
   }
}
