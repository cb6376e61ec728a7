package com.sl.surveyor.ui.module;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Center;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.DataUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Vlayout;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.ui.TreeNodeComparator;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Filedownload;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.Licensing;
import java.util.Properties;
import org.zkoss.util.media.Media;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Toolbar;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.ui.NameWindow;
import com.sl.surveyor.utils.FileUtils;
import java.io.File;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Image;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ModuleImportExport;
import com.sl.surveyor.utils.StringUtils;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.SqlQueryFile.QueryType;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Observable;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Popup;
import org.zkoss.zul.impl.InputElement;
import java.util.regex.Pattern;
import com.sl.surveyor.libraries.LibrariesFile;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.West;
import org.zkoss.zul.impl.XulElement;
import com.sl.surveyor.data.PlatformInheritenceEvent;
import com.sl.surveyor.data.source.PlatformsFile;
import org.zkoss.zul.South;
import com.sl.surveyor.ui.NameConstraint;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Doublebox;
import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zul.North;
import java.util.TreeSet;
import org.zkoss.zul.Treerow;
import com.sl.surveyor.data.source.IntegrationFile;
import org.jaxen.JaxenException;

/**
 * Observer's update method has an empty body here; paste targets instead carry their own Observer
 * in each listbox's paster attribute, and the shared Paste menu item calls that Observer with the
 * query taken from the clipboard.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer {
	private static final String BUTTON_ACTION_ADD = "add";
	private static final String BUTTON_ACTION_MOVE = "move";
	/**
	 * Attribute key through which the metric popup and metric-folder popup receive the metric tree
	 * of the current type; createMetricsTabpanel sets it using the same literal text, and the Copy
	 * and Revert items read it back.
	 */
	private static final String ATTR_TYPE_METRIC_TREE = "typeMetricTree";
	private static final String IMPORT_ALL_GLOBALS_ATTR = "import-all-globals";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());
	private static final String BUTTON_WIDTH = "90px";
	/**
	 * Window attribute keys that remember the label of the last selected module tab and
	 * object-type tab. When the center panel is rebuilt for another selection, the same tab is
	 * reopened; show and showObjectType write the literal strings directly.
	 */
	private static final String LAST_SELECTED_MODULE_TAB = "current-module-tab";
	private static final String LAST_SELECTED_TYPE_TAB = "current-type-tab";

	/**
	 * Tab labels of the module and type panels. createModuleTab also uses a module tab's label as
	 * the tab's component id, which is how forceReloadOfTab finds the Intervals and Discovery tabs
	 * by name.
	 */
	private static final String TAB_INTERVALS = "Intervals";
	private static final String TAB_SUMMARY_TYPES = "Summary Types";
	private static final String TAB_PLATFORMS = "Platforms";
	private static final String TAB_INTEGRATION = "Integration";
	private static final String TAB_SCHEMAS = "Schemas";
	private static final String TAB_GENERAL = "General";
	private static final String TAB_DISCOVERY = "Discovery";
	private static final String TAB_MACROS = "Macros";
	private static final String TAB_FUNC = "Functions";

	/**
	 * Label shown wherever a query has a null schema, meaning the query applies to every schema.
	 */
	private static final String ANY_SCHEMA = "Any Schema";

	private static final String DISCOVERY_ADD_SCHEMA_POPUP = "discAddSchemaPopup";
	protected static final String PROP_ADD_SCHEMA_POPUP = "propAddSchemaPopup";
	protected static final String TYPEMETRIC_ADD_SCHEMA_POPUP = "typeMetricAddSchemaPopup";
	/**
	 * Id of the interval Add popup; each rebuild looks it up with getFellowIfAny and detaches the
	 * old popup before appending a new one under the same id.
	 */
	private static final String IVL_ADD_SCHEMA_POPUP = "ivlAddSchemaPopup";
	private static final String DISCOVERY_ADD_ENTRY_POPUP = "discoveryPropAddEntryPopup";
	private static final String TYPE_DISCOVERY_ADD_POPUP = "objectTypeAddSchemaPopup";

	/**
	 * Ids of the context menus appended to this window in onCreate. Tree items name them through
	 * setContext, and panel builders find them again with getFellow, so each id must stay unique
	 * within the window.
	 */
	private static final String POPUP_PLATFORM = "MM_platformPopup";
	private static final String POPUP_MODULE = "MM_modulePopup";
	private static final String POPUP_QUERY = "MM_queryPopup";
	private static final String POPUP_INACTIVE_MODULE = "MM_inactiveModulePopup";
	private static final String POPUP_MODULES = "MM_modulesPopup";
	private static final String POPUP_TYPE = "MM_typesPopup";
	private static final String POPUP_TYPE_METRIC_FOLDER = "MM_typeMetricFolderPopup";
	private static final String POPUP_TYPE_METRIC = "MM_typeMetricPopup";

	/**
	 * Test-query windows opened from discovery panels. destroy and cleanup forward to every
	 * member, so these windows are torn down together with this one; entries are only ever added.
	 */
	Set<SurveyorWindow> childWindows = new HashSet<>();
	Tree tree;
	Tree metricTree;
	Center mainPanel;
	/**
	 * Passes the choice between the Add and Re-assign buttons on to the shared add popup. The
	 * click handler stores "add" or "move" before the popup opens. On "move", the add helpers
	 * remove the selected query, reuse its SQL and processors under the new schema or platform,
	 * and then reset this field to empty.
	 */
	private String buttonAction = "";

	private static final String TYPE_IMAGE_DIR = "/images/types/";

	/**
	 * Shared by the metric popup's Rename item; it works from the current metric tree selection
	 * and takes nothing from the event.
	 */
	private EventListener metricRenameHandler = new EventListener() {
		@Override
		public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
			renameMetric();
		}
	};

	/**
	 * Looks up the platform tree passed to the popup as an attribute. The root node named all is
	 * refused with an error. For any other node only an informational message box appears, and the
	 * name is left unchanged.
	 */
	private EventListener platformRenameHandler = new EventListener() {
		@Override
		public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
			Tree pTree = (Tree) event.getTarget().getParent().getAttribute("platformTree");
			if (((Platform) pTree.getSelectedItem().getValue()).getName().equals("all")) {
				Messagebox.show("Can't rename the root tree node.", "Rename Platform", Messagebox.OK,
						Messagebox.ERROR);
				return;
			}
			Messagebox.show("Not yet implemented");
		}
	};

	/**
	 * No widgets are built here; ZUL children such as tree and mainPanel can only be reached as
	 * fellows once onCreate runs.
	 */
	public ManageMetricsWindow() throws Exception {
		super("", null, true);
	}

	@Override
	public void onCreate() throws Exception {
		super.onCreate();

		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_MODULES);

		tree = (Tree) getFellow("tree");
		mainPanel = (Center) getFellow("mainPanel");

		rebuildTree();

		this.appendChild(createPlatformPopup());
		this.appendChild(createMetricPopup());
		this.appendChild(createMetricFolderPopup());
		this.appendChild(createModulePopup());
		this.appendChild(createInactiveModulePopup());
		this.appendChild(createModulesPopup());
		this.appendChild(createTypesPopup());
		this.appendChild(createQueryPopup());

		// Closing detaches the window from the page, and with it the popups and panels built under
		// it.
		this.addEventListener("onClose", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				detach();
			}
		});
	}

	@Override
	public void detach() {
		super.detach();
	}

	/**
	 * Renames the selected metric or folder. The names of its siblings are refused, but its own
	 * name is allowed, and reserved virtual paths are rejected. View references are renamed before
	 * the module definition. A RENAME update carrying a copy of the metric's previous state is
	 * then thrown for other windows.
	 */
	protected void renameMetric() throws InterruptedException {
		Treeitem selectedTI = metricTree.getSelectedItem();
		ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
		Metric m = (Metric) selectedTI.getValue();

		// The root Metrics node has no siblings to check and cannot be renamed, so it is rejected
		// before anything else.
		if (m.isRoot()) {
			Messagebox.show("Select a folder or metric to rename", "Rename Metric", Messagebox.OK, Messagebox.ERROR);
			return;
		}

		// Taken before any change, so the RENAME event can report the old name and path alongside
		// the renamed metric.
		Metric origMetric = new Metric(m);
		String origName = m.getName();
		String origPath = m.getPath();

		// All sibling names are forbidden, and then the current name is removed from that set, so
		// confirming the dialog without edits is accepted.
		Set<String> invalidNames = new HashSet<String>();
		for (Metric siblg : m.getParent().getChildren()) {
			invalidNames.add(siblg.getName());
		}
		invalidNames.remove(origName);

		String windowName = "Rename " + (m.isFolder() ? "Folder" : "Metric");
		Window renameWin = new NewItemWindow(windowName, invalidNames, false, origName, null, null, null);
		renameWin.setPage(this.getPage());
		ZKUtils.doModal(renameWin);

		String newName = (String) renameWin.getAttribute("name");
		// A null name means the dialog was cancelled. An unchanged trimmed name also skips all
		// work, so no event or log entry is produced.
		if (newName != null && !newName.trim().equals(m.getName())) {
			newName = newName.trim();
			if (!isOkToCreateNewMetric(type, m.getParent(), newName))
				return;

			App.getViews().renameMetricInViews(m, newName);

			renameMetricAndTreeitem(type.getModule(), origPath, newName);

			// Re-posting onSelect makes the definition, query and filter panels bound to the
			// metric tree reload from the renamed metric.
			Events.postEvent("onSelect", metricTree, null);

			ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.RENAME, this, m, origMetric,
					type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);

			ZKUtils.logUserAction("rename metric", type.getModule() + ":" + type + ",  " + origPath + " to " + newName);
		}
	}

	/**
	 * Renames the metric that is selected in metricTree rather than one looked up by origPath, so
	 * that selection must still be the renamed item. The display name follows the rename only when
	 * it equalled the old name. A metric named cpu and displayed as cpu becomes load and load. One
	 * displayed as CPU Busy keeps that display name.
	 */
	private Treeitem renameMetricAndTreeitem(Module module, String origPath, String newName) {
		ObjectType type = (ObjectType) tree.getSelectedItem().getValue();

		Metric metric = (Metric) metricTree.getSelectedItem().getValue();

		// Compared before renaming, because afterwards the name no longer matches the old display
		// name.
		boolean updateDisplayName = Utils.equals(metric.getName(), metric.getDisplayName());

		Metric newInfo = new Metric(metric);
		newInfo.setName(newName);
		// The module is updated with a renamed copy while the live metric still has its old name,
		// so the module can still locate it; only after that is the live object renamed.
		module.updateMetric(type, metric, newInfo);
		metric.setName(newName);

		if (updateDisplayName) {
			newInfo.setDisplayName(newName);
			// A second update is needed because newInfo now differs from the already renamed
			// metric only in its display name.
			module.updateMetric(type, metric, newInfo);
			metric.setDisplayName(newName);
		}

		metricTree.getSelectedItem().setLabel(newName);
		return metricTree.getSelectedItem();
	}

	/**
	 * Builds the candidate path from the parent's path. With a parent at /cpu and the name busy,
	 * /cpu/busy is checked against the type's virtual metrics; a match shows a message and returns
	 * false.
	 */
	private boolean isOkToCreateNewMetric(ObjectType type, Metric parent, String name)
			throws UiException, InterruptedException {
		if (App.getData().getVirtualMetrics(type).contains(parent.getPath() + "/" + name)) {
			Messagebox.show("The metric " + parent.getPath() + "/" + name + " is a reserved metric.");
			return false;
		}
		return true;
	}

	/**
	 * Climbs parents until depth 1, the top-level folder under the root, then tests whether that
	 * folder is named Plugin, ignoring case. So /Plugin/x/y and /plugin both count as plugin
	 * metrics.
	 */
	private boolean isVCMPluginMetric(Metric metric) {
		while (metric.getDepth() > 1)
			metric = metric.getParent();

		return metric.getName().equalsIgnoreCase("Plugin");
	}

	/**
	 * Marks user changes on the item's first cell. Two stars mean the module reports the metric as
	 * user created. Otherwise one star means the definition, a metric query or a filter for it was
	 * user modified. Metrics under a Plugin folder never get a mark.
	 */
	private void setMetricTreeCellLabel(Treeitem ti) {
		Metric m = (Metric) ti.getValue();
		String label = m.getName();
		if (!isVCMPluginMetric(m)) {
			ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
			Module module = m.getRoot().getModule();
			if (module.isUserCreated(type, m)) {
				label += "**";
			} else if (module.isUserModified(type, m) || module.getQueryFile().isUserModified(type.getPath(), m)
					|| module.getQueryFile().isUserModifiedFilter(type.getPath(), m)) {
				label += "*";
			}
		}
		Treecell tc = (Treecell) ti.getTreerow().getChildren().get(0);
		tc.setLabel(label);
	}

	/**
	 * Platform labels check modification before creation, so a platform that is both user created
	 * and modified gets a single star. The module is found by the platform root's module name.
	 */
	void setPlatformTreeCellLabel(Treeitem ti) {
		ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
		Platform p = (Platform) ti.getValue();
		String label = p.getName();
		Module m = App.getData().getModules().get(p.getRoot().getModuleName());
		if (m.isUserModified(type, p)) {
			label += "*";
		} else if (m.isUserCreated(type, p)) {
			label += "**";
		}

		Treecell tc = (Treecell) ti.getTreerow().getChildren().get(0);
		tc.setLabel(label);
	}

	/**
	 * Refreshes a type's label and icon after its definition is saved. The icon is set again
	 * whenever the item's current image is not the same String reference as the type's icon path.
	 */
	void setObjectTypeTreeCellLabel(Treeitem ti, Module m, Metric metric) {
		ObjectType ot = (ObjectType) ti.getValue();
		String label = ot.getName();
		Treecell tc = (Treecell) ti.getTreerow().getChildren().get(0);
		tc.setLabel(label);
		if (ti.getImage() != ot.getIconPath()) {
			ti.setImage(ot.getIconPath());
		}
	}

	void setObjectTypeTreeCellLabel(Treeitem ti, Module m) {
		ObjectType ot = (ObjectType) ti.getValue();
		String label = ot.getName();
		Treecell tc = (Treecell) ti.getTreerow().getChildren().get(0);
		tc.setLabel(label);
	}

	/**
	 * Used by single-column lists such as schemas and interval queries. With addAtLeast, every
	 * label except Any Schema gets an At least prefix, so schema db2 with a user change reads At
	 * least db2*.
	 */
	void setListitemLabel(Listitem li, String s, SqlQueryFile queryFile, SqlQueryFile.QueryType qt, boolean addAtLeast,
			String objectType) {
		SqlQuery q = (SqlQuery) li.getValue();
		String label = createLabelWithStatus(s, queryFile, q, qt, objectType);
		if (addAtLeast) {
			if (!label.startsWith(ANY_SCHEMA)) {
				label = "At least " + label;
			}
			li.setLabel(label);
		} else
			li.setLabel(label);
	}

	/**
	 * Metric query lists have a platform cell and then a schema cell, so the status label goes
	 * into the second cell.
	 */
	void setListitemLabelForMetric(Listitem li, String s, SqlQueryFile queryFile, SqlQueryFile.QueryType qt,
			String objectType) {
		SqlQuery q = (SqlQuery) li.getValue();
		String label = createLabelWithStatus(s, queryFile, q, qt, objectType);
		Listcell lc = (Listcell) li.getChildren().get(1);
		lc.setLabel(label);
	}

	/**
	 * Variant for lists whose schema label sits in the first cell.
	 */
	void setListitemLabelForNonSystemType(Listitem li, String s, SqlQueryFile queryFile, SqlQueryFile.QueryType qt,
			String objectType) {
		SqlQuery q = (SqlQuery) li.getValue();
		String label = createLabelWithStatus(s, queryFile, q, qt, objectType);
		Listcell lc = (Listcell) li.getChildren().get(0);
		lc.setLabel(label);
	}

	/**
	 * Styles one metric item from its count attribute, the number of implemented metrics at or
	 * below it. A leaf with count 0 is drawn red and italic. A folder is red when its count
	 * differs from the number of leaves below it, so a folder with three leaf metrics and count 2
	 * is flagged. The root is left plain, and invalidate makes the client redraw the cell.
	 */
	private void updateMetricStyle(Treeitem ti) {
		String style = "white-space: nowrap;";
		String tip = "";
		Metric m = (Metric) ti.getValue();
		if (!m.isRoot()) {
			int count = (Integer) ti.getAttribute("count");
			if (!m.isFolder()) {
				if (count == 0) {
					style += "font-style: italic; color:red";
					tip = "This metric is not implemented in this module";
				}
			} else {
				// Empty folders stay plain, since nothing inside them can be unimplemented.
				if (ti.getTreechildren() != null && ti.getTreechildren().getChildren().size() > 0) {
					int allMetricsCount = 0;
					allMetricsCount = getMetricCount(ti);
					// The count is compared against the non-folder metrics below the
					// folder. Metrics in subfolders are included.
					if (allMetricsCount != count) {
						style += "font-style: italic; color:red";
						tip = "Some metric in the folder is not implemented.";
					}
				}
			}
		}

		Treecell tc = (Treecell) ti.getTreerow().getChildren().get(0);
		tc.setStyle(style);
		tc.setTooltiptext(tip);
		tc.invalidate();
	}

	/**
	 * Walks upward after a child item is added and restyles each ancestor folder, stopping at the
	 * root Metrics item or at a parent without a value.
	 */
	private void updateMetricStyleForParent(Treeitem newTI) {
		Treeitem pi = newTI.getParentItem();
		if ((pi != null) && (pi.getValue() != null)) {
			if (!((Metric) pi.getValue()).isRoot()) {
				updateMetricStyle(pi);
				updateMetricStyleForParent(pi);
			}
		}
	}

	/**
	 * Subtracts the removed item's count from this item and from every ancestor, including the
	 * root, and restyles each one. Deleting a leaf with count 1 from a folder at count 3 leaves
	 * the folder at 2, and the same subtraction repeats upward.
	 */
	private void updateMetricStyleForDeletedTI(Treeitem ti, int childCount) {
		int currentPIcount = (Integer) ti.getAttribute("count");
		ti.setAttribute("count", currentPIcount - childCount);
		updateMetricStyle(ti);
		Treeitem pi = ti.getParentItem();
		if (pi != null) {
			updateMetricStyleForDeletedTI(pi, childCount);
		}
	}

	/**
	 * Counts the leaf metrics below a folder item; updateMetricStyle compares the folder's count
	 * attribute with this number.
	 */
	private int getMetricCount(Treeitem ti) {
		int count = 0;
		count = countAllMetrics(ti, count);
		return count;
	}

	// Adds the number of non-folder metrics at any depth below the item to count
	private int countAllMetrics(Treeitem ti, int count) {
		// A folder item with no Treechildren contributes nothing, so the passed count comes back
		// unchanged.
		if (ti.getTreechildren() != null) {
			for (Treeitem cti : ti.getTreechildren().getItems()) {
				Metric m = (Metric) cti.getValue();
				if (!m.isFolder()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Context menu for platform tree items. Its handlers find the platform tree through the
	 * platformTree attribute, which createPlatformsTabpanel sets each time a type's Platforms tab
	 * is built, so they act on the most recently built tree.
	 */
	private Menupopup createPlatformPopup() {
		final Menupopup ret = new Menupopup();
		ret.setId("MM_platformPopup");

		Menuitem mi = new Menuitem("Expand");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Tree platformTree = (Tree) ret.getAttribute("platformTree");
				Treeitem ti = platformTree.getSelectedItem();
				ZKUtils.expandAll(ti, true);
			}
		});

		mi = new Menuitem("Collapse");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Tree platformTree = (Tree) ret.getAttribute("platformTree");
				Treeitem ti = platformTree.getSelectedItem();
				ZKUtils.expandAll(ti, false);
			}
		});

		mi = new Menuitem("Rename");
		mi.setParent(ret);
		mi.addEventListener("onClick", platformRenameHandler);

		new Menuseparator().setParent(ret);

		// Creates a child of the selected platform. Names already used by any platform of the type
		// are refused by the dialog. The query file creates the platform, and a tree node is added
		// under a Treechildren created on demand. Posting onSelect then reloads the dependent
		// platform panels for the new selection.
		mi = new Menuitem("New Platform");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
				Module m = type.getRoot().getModule();
				Window w = new NewItemWindow("Create New Platform",
						m.getQueryFile().getAllPlatformNames(type.getPath()), false);
				w.setPage(getPage());
				ZKUtils.doModal(w);

				String newName = (String) w.getAttribute("name");
				if (newName != null) {
					Tree platformTree = (Tree) ret.getAttribute("platformTree");
					Treeitem ti = platformTree.getSelectedItem();
					if (ti.getTreechildren() == null)
						(new Treechildren()).setParent(ti);

					Platform platformParent = (Platform) ti.getValue();
					Platform newPlatform = m.getQueryFile().createPlatform(type, platformParent, newName);
					Treeitem newTI = addPlatformTreeNode(newPlatform, ti.getTreechildren(), m.getQueryFile());
					ti.setOpen(true);
					newTI.setSelected(true);
					SelectEvent selEvt = new SelectEvent("onSelect", platformTree, null);
					Events.postEvent(selEvt);

					ZKUtils.logUserAction("create platform", newPlatform.getPath() + " to " + m.getName());
				}
			}
		});
		// Deletes the selected platform after confirmation. The root all cannot be removed. The
		// query file drops the platform and its queries, the item is detached, and onSelect is
		// posted so the panels reflect the changed selection.
		mi = new Menuitem("Delete");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
				Module m = type.getRoot().getModule();
				Tree platformTree = (Tree) ret.getAttribute("platformTree");
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform) ti.getValue();

				if (p.getName().equals("all")) {
					Messagebox.show("Cannot delete the root tree node.", "Delete Platform", Messagebox.OK,
							Messagebox.ERROR);
					return;
				}

				int response = Messagebox.show(
						"This will permanently delete the platform and all queries specific to this platform for all schemas. Are you sure?",
						"Delete " + p.getName(), Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
				if (response != Messagebox.YES)
					return;

				m.getQueryFile().deletePlatform(type, p);
				ti.setParent(null);
				SelectEvent selEvt = new SelectEvent("onSelect", platformTree, null);
				Events.postEvent(selEvt);

				ZKUtils.logUserAction("delete platform", p.getPath() + " from " + m.getName());
			}
		});

		return ret;
	}

	/**
	 * Context menu for leaf metric items. Copy and Revert read the metric tree from the
	 * typeMetricTree attribute; the other handlers use the metricTree field, which refers to the
	 * same tree once a Metrics tab has been built.
	 */
	private Menupopup createMetricPopup() {
		final Menupopup ret = new Menupopup();
		ret.setId(POPUP_TYPE_METRIC);

		Menuitem mi = new Menuitem("Copy");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Tree typeMetricTree = (Tree) ret.getAttribute(ATTR_TYPE_METRIC_TREE);

				Treeitem ti = typeMetricTree.getSelectedItem();
				// The same desktop-wide clipboard key also holds copied queries; the paste
				// handlers tell the two apart by type, MetricCopy versus SqlQuery.
				getDesktop().setAttribute("clipboard", new MetricCopy((Metric) ti.getValue(), false));
			}
		});
		new Menuseparator().setParent(ret);

		mi = new Menuitem("Find/Replace");
		mi.setParent(ret);
		mi.setTooltiptext("Find view references to this metric");

		// Opens the reference finder for the selected metric's path, passing the selected object
		// type and the numeric type argument unchanged to find_refs.zul.
		EventListener<Event> el = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Map<String, Object> args = new HashMap<String, Object>();

				Metric m = (Metric) metricTree.getSelectedItem().getValue();
				args.put("type", 6);
				args.put("object-type", tree.getSelectedItem().getValue());
				args.put("value", m.getPath());
				Window w = (Window) Executions.createComponents("find_refs.zul", null, args);
				w.doOverlapped();
			}
		};

		mi.addEventListener("onClick", el);

		mi = new Menuitem("Clear from Cache");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws UiException {
				ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
				// Drops cached data for this metric of the selected type; the tree is not touched.
				App.getData().clearFromCache(type, (Metric) metricTree.getSelectedItem().getValue());
			}
		});

		mi = new Menuitem("Rename");
		mi.setParent(ret);
		mi.addEventListener("onClick", metricRenameHandler);

		new Menuseparator().setParent(ret);
		mi = new Menuitem("Export Metrics");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException, InterruptedException, JDOMException {
				exportMetricsClicked();
			}
		});

		new Menuseparator().setParent(ret);
		mi = new Menuitem("Delete");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Uses the type currently selected in the module tree, so the metric item must
				// belong to that type's tree.
				deleteMetric((ObjectType) tree.getSelectedItem().getValue(), metricTree.getSelectedItem());
			}
		});

		new Menuseparator().setParent(ret);
		mi = new Menuitem("Revert");
		mi.setParent(ret);
		mi.setTooltiptext("This reverts the metric definition and queries back to their factory settings");
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Reverts the selected metric's definition, queries and filter, then posts
				// onSelect so the panels reload the factory values.
				ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
				Tree typeMetricTree = (Tree) ret.getAttribute(ATTR_TYPE_METRIC_TREE);

				Treeitem ti = typeMetricTree.getSelectedItem();
				Metric typeMetric = (Metric) ti.getValue();
				revertObjectTypeMetrics(type, typeMetric);
				Events.postEvent(Events.ON_SELECT, typeMetricTree, null);
			}
		});

		return ret;
	}

	/**
	 * Clipboard entry for metric copy and paste. It holds a reference to the source metric rather
	 * than a snapshot, so paste copies whatever the source holds at paste time. With copyChildren
	 * set, the source's children are pasted into the target instead of the source itself.
	 */
	class MetricCopy {
		MetricCopy(Metric m, boolean copyChildren) {
			this.metric = m;
			this.copyChildren = copyChildren;
		}

		Metric metric;
		boolean copyChildren = false;
	}


    /**
     * Delete a metric and notify other parts of the UI that it has been deleted
     */
    protected void deleteMetric(ObjectType type, Treeitem ti) throws java.lang.InterruptedException
    {
        // A null item is ignored.
        if (ti == null) return;

        Treeitem pi = ti.getParentItem();
        // The item's implemented count is read before the item is detached, because the ancestors
        // must later be reduced by exactly this amount.
        int currentTIcount = (Integer)ti.getAttribute("count");
        Metric typeMetric = (Metric)ti.getValue();
        Module m = typeMetric.getModule();

        if (typeMetric.isRoot())
        {
            Messagebox.show("Cannot delete the Metrics folder.", "Delete Metric", 
                    Messagebox.OK, Messagebox.ERROR);
            return;
        }
        
        // Any virtual metric whose path starts with this metric's path blocks the delete, so a
        // folder is refused when any reserved metric lies inside it.
        String metricPath = typeMetric.getPath();
        for (String s : App.getData().getVirtualMetrics(type))
            if (s.startsWith(metricPath))
            {
                final String msg = "Reserved metrics cannot be deleted: " + s;
                Messagebox.show(msg);
                return;
            }

        // Lets check if the metric is used by any views. If so, ask the user if we should delete the metric reference
        // or just leave the reference alone
        final List<ViewInfo> usedInViews = new ArrayList<ViewInfo>();
        final List<PropertyDef> usedProps = new ArrayList<PropertyDef>();
        final List<com.sl.surveyor.data.Metric> usedMetrics = new ArrayList<com.sl.surveyor.data.Metric>();
        final List<String> usedPaths = new ArrayList<String>();
        // This maps properties used for each view
        final Map<ViewInfo, Set<PropertyDef>> viewPropMap = new HashMap<ViewInfo, Set<PropertyDef>>();
        // Paths of the metric and everything below it, taken as the keys of the map DataUtils
        // returns; each property's metric path is tested with endsWith against these.
        final Collection<String> pathsToDelete = DataUtils.getMetrics(typeMetric).keySet();
        // XPath that preselects categories and views having a metric or instance-metric attribute
        // that contains this path, which narrows the property scan; for /cpu it matches any
        // attribute value containing /cpu.
        String xpathExpr = String.format(
                "//*[contains(@%s, \"%s\") or contains(@%s, \"%s\")]", 
                "metric", metricPath, "instance-metric", metricPath);
        UIUtils.processAllProperties(App.getViews().findCatsAndViewsByXPath(xpathExpr, true), 
                new UIUtils.PropertyHandler() {
            @Override
            public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd)
            {
                // Pick list properties are skipped
                if (pd.getMode() == PropertyMode.PICK_LIST) return;
                if (pd.getType() == PropertyDef.TYPE_METRIC || pd.getType() == PropertyDef.TYPE_INSTANCE_METRIC)
                {
                    Metric propValue = (Metric)pd.getPropertyValue();
                    if (propValue == null) return;
                    // One match per property is enough. The handler records it and returns, so a
                    // property is listed once even when several deleted paths end its metric path.
                    for (String p : pathsToDelete)
                        if (propValue.getPath().endsWith(p))
                        {
                            usedInViews.add(v);
                            usedProps.add(pd);
                            usedMetrics.add(propValue);
                            // Builds the function chain with the innermost function first. For
                            // funcPath [outer, inner] the loop yields inner.outer. and the final
                            // character is cut off, giving inner.outer as the row's tooltip.
                            String usedPath = "";
                            for (Function f : funcPath)
                                usedPath = f.getName() + "." + usedPath;
                            usedPaths.add(usedPath.substring(0, usedPath.length() - 1));
                            // Groups the matched properties by view, so that
                            // removeMetricReferences locks each view only once.
                            Set<PropertyDef> viewPropsUsed = viewPropMap.get(v);
                            if (viewPropsUsed == null)
                            {
                                viewPropsUsed = new HashSet<PropertyDef>();
                                viewPropMap.put(v, viewPropsUsed);
                            }
                            viewPropsUsed.add(pd);
                            return;
                        }
                }
            }
        });

        // Stays false when no view uses the metric; removeMetricReferences then receives an empty
        // map and does nothing.
        boolean makeUnavailable = false;
        if (!usedInViews.isEmpty())
        {
            Window w = new Window("Metric in Use", "normal", false);
            w.setWidth("600px");
            Vbox vb = new Vbox();
            vb.setParent(w);
            new Label("The metric is used in the following views").setParent(vb);
            Listbox lb = new Listbox();
            lb.setParent(vb);
            lb.setWidth("560px");
            lb.setRows(8);
            Listhead lh = new Listhead();
            lh.setParent(lb);
            new Listheader("Category").setParent(lh);
            new Listheader("View").setParent(lh);
            new Listheader("Metric").setParent(lh);
            for (int i = 0; i < usedInViews.size(); i++)
            {
                ViewInfo v = usedInViews.get(i);
                Listitem li = new Listitem();
                li.setParent(lb);
                new Listcell(v.getCategory().getName()).setParent(li);
                new Listcell(v.getName()).setParent(li);
                new Listcell(usedMetrics.get(i).getPath()).setParent(li);
                li.setTooltiptext(usedPaths.get(i));
             }
            new Label("Would you like to leave these references alone or delete them?").setParent(vb);
            Hbox hb = new Hbox();
            hb.setStyle("margin-left:auto; margin-right:auto");
            hb.setParent(vb);
            Button leave = new Button("Leave");
            leave.setWidth("60px");
            leave.setParent(hb);
            Button delete = new Button("Delete");
            delete.setWidth("60px");
            delete.setParent(hb);
            Button cancel = new Button("Cancel");
            cancel.setWidth("60px");
            cancel.setParent(hb);
            // Records which button closed the dialog; doModal returns once the window detaches.
            EventListener<MouseEvent> el = new EventListener<MouseEvent>()
            {
                @Override
                public void onEvent(MouseEvent event) throws Exception
                {
                    w.setAttribute("button", event.getTarget());
                    w.detach();
                }
            };
            w.setPage(this.getPage());
            leave.addEventListener(Events.ON_CLICK, el);
            delete.addEventListener(Events.ON_CLICK, el);
            cancel.addEventListener(Events.ON_CLICK, el);
            ZKUtils.doModal(w);
            // Cancel aborts. Leave keeps the references but marks them unavailable. Delete, or
            // closing the dialog any other way, leaves makeUnavailable false, so the references
            // are removed.
            if (w.getAttribute("button") == cancel) return;
            makeUnavailable = w.getAttribute("button") == leave;
        }

        // All done. Last ditch confirmation
        final String msg = "This will permanently delete this metric and any children. Are you sure you wish to delete this metric?";
        final int response = Messagebox.show(msg, "Delete " + typeMetric.getName(), 
                Messagebox.YES | Messagebox.NO, 
                Messagebox.QUESTION);

        if (response != Messagebox.YES) return;

        // References are cleared before the metric is deleted. If any view could not be locked,
        // the metric is kept, but views already updated stay updated.
        String failedViews = removeMetricReferences(viewPropMap, makeUnavailable);
        if (failedViews != null)
        {
            final String warn = "The metric cannot be deleted. It has been removed from all views except " + 
                    failedViews + " which are locked for edit. Please try again later.";
            Messagebox.show(warn);
            return;
        }

        // Removes the definition, then its metric queries and filter support, then the tree item;
        // the ancestors are restyled starting from the parent item captured earlier.
        m.deleteMetric(type, typeMetric);
        m.deleteMetricAndFilterSupport(type, typeMetric);
        ti.setParent(null);
        Events.postEvent("onSelect", metricTree, null);
        updateMetricStyleForDeletedTI(pi, currentTIcount);
        // Notify the rest of the UI
        ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, this, typeMetric,
                typeMetric, type);
        com.sl.surveyor.event.Events.throwEventAsynch(ev);
        ZKUtils.logUserAction("delete metric", type + "::" + typeMetric.getPath());
    }
    
    /**
     * Context menu for folder items, including the root Metrics item; its handlers act on the
     * metricTree field.
     */
    private Menupopup createMetricFolderPopup()
    {
        Menupopup ret = new Menupopup();
        ret.setId("MM_typeMetricFolderPopup");

        Menuitem mi = new Menuitem("Expand");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                ZKUtils.expandAll(metricTree.getSelectedItem(), true);
            }
        });
        new Menuseparator().setParent(ret);

        mi = new Menuitem("New Metric");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                createMetric(metricTree, false);
            }
        });
        
        mi = new Menuitem("New Folder");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                createMetric(metricTree, true);
            }
        });
        
        new Menuseparator().setParent(ret);
        
        mi = new Menuitem("Copy");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                Treeitem ti = metricTree.getSelectedItem();
                Metric m = (Metric)ti.getValue();
                // Copying the root copies its children rather than the root itself, so pasting it
                // recreates the root's contents inside the target.
                getDesktop().setAttribute("clipboard", new MetricCopy(m, m.isRoot()));
            }
        });
        
        mi = new Menuitem("Copy Children");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                // Marks the copy so that paste recreates only the folder's children in the target.
                Treeitem ti = metricTree.getSelectedItem();
                getDesktop().
                    setAttribute("clipboard", new MetricCopy((Metric)ti.getValue(), true));
            }
        });
        
        mi = new Menuitem("Paste");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws UiException, InterruptedException {
                // The clipboard may hold a copied query instead; only a MetricCopy can be pasted
                // here.
                Object obj = getDesktop().getAttribute("clipboard");
                if (!(obj instanceof MetricCopy)) {
                    Messagebox.show("No metric to Paste", "Paste Metric", 
                            Messagebox.OK, Messagebox.ERROR);
                    return;
                }
                MetricCopy copy = (MetricCopy)obj;
                Metric sourceMetric = copy.metric;
                Treeitem selectedTI = metricTree.getSelectedItem();
                ObjectType ot = (ObjectType)tree.getSelectedItem().getValue();
                PasteState pasteState = new PasteState();
                try
                {
                    // The metric of the selected item is the paste target, so the module tree
                    // selection and the metric tree selection must both be current.
                    Metric toFolder = (Metric)metricTree.getSelectedItem().getValue();

                    // Pasting a metric into its own parent folder is refused.
                    if (toFolder == sourceMetric.getParent())
                        throw new Exception("A metric cannot be pasted onto itself");
                    // Walking up from the target rejects any target that is the source or lies
                    // inside it; pasting there would keep recursing into the freshly pasted copy.
                    Metric m = toFolder;
                    while (m != null)
                    {
                        if (sourceMetric == m) 
                            throw new Exception("A metric folder cannot be pasted into itself");
                        m = m.getParent();
                    }

                    // Now the fun stuff
                    if (copy.copyChildren)
                        for (Metric childOfFolder : sourceMetric.getChildren())
                            pasteMetric(childOfFolder, toFolder, pasteState);
                    else
                        pasteMetric(sourceMetric, toFolder, pasteState);

                    // Refresh the metric tree UI
                    if (pasteState.metricCount > 0 || pasteState.folderCount > 0)
                    {
                        // The target's item is removed and rebuilt from the model so every pasted
                        // child appears. The rebuilt item is appended at the end of its parent's
                        // children and then reselected.
                        Treeitem parentTI = selectedTI.getParentItem();
                        selectedTI.setParent(null);
                        Treeitem newTI = addMetricTreeNode(toFolder, 
                                parentTI == null ? metricTree.getTreechildren() : parentTI.getTreechildren(), 
                                        ot.getModule().getQueryFile());
                        if (newTI != null)
                        {
                            newTI.setSelected(true);
                            Events.postEvent("onSelect", metricTree, null);
                        }
                        
                        // Notify UI of added metric once the message box has been shown
                        ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.CREATE_WITH_SUPPORT, 
                                ManageMetricsWindow.this, (Metric)newTI.getValue(), null, ot);

                        // Pluralises each count; a single pasted metric with two queries and no
                        // filter reads 1 metric, 0 filters and 2 queries.
                        String msg = (pasteState.metricCount == 1 ? "1 metric" : pasteState.metricCount + " metrics") + ", " +
                                (pasteState.filterCount == 1 ? "1 filter" : pasteState.filterCount + " filters") +
                                " and " + 
                                (pasteState.queryCount == 1 ? "1 query" : pasteState.queryCount + " queries") +
                                " were pasted.";
                        Messagebox.show(msg, "Paste Metric", Messagebox.OK, Messagebox.INFORMATION);

                        com.sl.surveyor.event.Events.throwEventAsynch(ev);
                        ZKUtils.logUserAction("paste metric", copy.metric.getPath());
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    // Every failure other than interruption becomes an error entry, including the
                    // Paste Aborted thrown by the overwrite dialog. Work done before the failure
                    // stays in place.
                    pasteState.conflicts.add(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));
                }
                // Conflicts are shown in a non-modal message window, even after a paste that
                // partly succeeded.
                if (pasteState.conflicts.size() > 0)
                {
                    Window emw = new EventMessageWindow("Paste Metric", 
                            "There were issues while pasting the metric:", pasteState.conflicts);
                    emw.setPage(ManageMetricsWindow.this.getPage());
                    emw.doOverlapped();
                }
            }
        });

        new Menuseparator().setParent(ret);
        mi = new Menuitem("Export Metrics");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws UiException, InterruptedException, 
                  JDOMException
            {
                exportMetricsClicked();
            }
        });

        new Menuseparator().setParent(ret);
        mi = new Menuitem("Delete");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                ObjectType t = (ObjectType)tree.getSelectedItem().getValue();
                deleteMetric(t, metricTree.getSelectedItem());
            }
        });
        
        return ret;
    }
    
    /**
     * Counters and choices shared across the recursive pasteMetric calls. The counts feed the
     * summary message, and metricCount or folderCount decides whether the tree is rebuilt.
     */
    class PasteState
    {
        int metricCount = 0;
        int queryCount = 0;
        int filterCount = 0;
        int folderCount = 0;
        /**
         * Whether to always overwrite the current value if it exists
         * true = overwrite, false = leave in place, null = ask every time
         */
        Boolean overwriteChoice = null;
        List<EventMessage> conflicts = new ArrayList<EventMessage>();
    }
    
    /**
     * Pastes one metric or folder into toFolder for the type selected in the module tree. Returns
     * the resulting target metric, or null when nothing was created or overwritten. A child with
     * the same name, matched ignoring case, is treated as the existing target. A leaf may
     * overwrite a leaf after confirmation, a folder merges into a folder, and mismatches are
     * recorded as conflicts. Queries and filters are copied between the two modules' query files.
     */
    Metric pasteMetric(Metric fromMetric, Metric toFolder, PasteState pasteState)
        throws Exception
    {
        Metric ret = null;
        ObjectType toObjectType = (ObjectType)tree.getSelectedItem().getValue();
        ObjectType fromObjectType = fromMetric.getObjectType();
        // Checked after the type lookups; a null target yields null without recording any
        // conflict.
        if (toFolder == null) return null;
        Module fromModule = fromMetric.getRoot().getModule();
        Module toModule = toFolder.getRoot().getModule();
        SqlQueryFile fromQF = fromModule.getQueryFile();
        SqlQueryFile toQF = toModule.getQueryFile();
        Metric existingMetric = null;
        for (Metric child : toFolder)
        {
            if (child.getName().equalsIgnoreCase(fromMetric.getName()))
            {
                existingMetric = child;
                break;
            }
        }
        Metric toMetric = null;
        if (fromMetric.isLeaf())
        {
            if (existingMetric != null)
            {
                String existingPath = existingMetric.getPath();
                // A leaf meeting a folder of the same name is only a warning, and pasting
                // continues with the other metrics.
                if (existingMetric.isLeaf() != fromMetric.isLeaf())
                    pasteState.conflicts.add(new EventMessage(EventMessage.Type.WARN, 
                            new Date(), fromMetric.getPath() + " : Folders cannot be pasted over metrics and vice-versa"));
                else
                {
                    // Starts from the remembered choice. When none is remembered, the dialog below
                    // decides for this metric only, unless its checkbox stores the answer for the
                    // rest of the paste.
                    boolean overwrite = Boolean.TRUE.equals(pasteState.overwriteChoice);
                    // Something exists. We have to ask the user if we can overwrite any existing metric
                    if (pasteState.overwriteChoice == null)
                    {
                        final Window w = new Window("Metric Exists", "normal", true);
                        w.setWidth("350px");
                        Vlayout vb = new Vlayout();
                        vb.setParent(w);
                        vb.setWidth("100%");
                        new Label(existingMetric.getPath() + " already exists.\nOverwrite?").setParent(vb);
                        final Checkbox rememberDecisionCB = new Checkbox("Remember this decision for all metrics");
                        rememberDecisionCB.setParent(vb);
                        Hlayout buttonBox = new Hlayout();
                        buttonBox.setParent(vb);
                        Button yes = new Button("Yes");
                        yes.setParent(buttonBox);
                        Button no = new Button("No");
                        no.setParent(buttonBox);
                        Button cancel = new Button("Cancel");
                        cancel.setParent(buttonBox);
                        EventListener<MouseEvent> el = new EventListener<MouseEvent>() {
                            @Override
                            public void onEvent(MouseEvent event) throws UiException
                            {
                                w.setAttribute("button", event.getTarget());
                                if (rememberDecisionCB.isChecked())
                                {
                                    if (event.getTarget() == yes)
                                        pasteState.overwriteChoice = true;
                                    else if (event.getTarget() == no)
                                        pasteState.overwriteChoice = false;
                                }
                                w.detach();
                            }
                        };
                        no.addEventListener(Events.ON_CLICK, el);
                        yes.addEventListener(Events.ON_CLICK, el);
                        cancel.addEventListener(Events.ON_CLICK, el);
                        w.setPage(getPage());
                        ZKUtils.doModal(w);
                        Button response = (Button)w.getAttribute("button");
                        // Cancel, or closing without pressing a button, aborts the whole paste
                        // through an exception that the Paste handler turns into an error entry.
                        if (response == null || response == cancel) throw new Exception("Paste Aborted");
                        overwrite = response == yes;
                    }
                    if (overwrite)
                    {
                        // Actual metric copy here!
                        toModule.updateMetric(toObjectType, existingMetric, fromMetric);
                        // Clean up query references since they may not match any more
                        for (SqlQuery q : toQF.getMetricQueries(toObjectType.getPath(),
                                existingPath))
                            toQF.removeMetricQuery(toObjectType.getPath(), q);
                        // Filters are walked over a copy so that removing one does not alter the
                        // collection being iterated. A filter belongs to the metric when its
                        // metric path equals the existing path, ignoring case.
                        for (SqlQuery q : new HashSet<SqlQuery>(toQF.getFilters(toObjectType.getPath())))
                            if (q.getMetricPath() != null && q.getMetricPath().equalsIgnoreCase(existingPath))
                                toQF.removeQuery(q, SqlQueryFile.QueryType.FILTERS);
                        // Copy Metric queries and filter support
                        copyMetricAndFilterQueries(fromQF, fromObjectType, fromMetric, 
                                toQF, toObjectType, existingMetric, pasteState);
                        ret = existingMetric;
                    }
                } 
            }
            else
            {
                // The new metric is created from a copy of the source, so the target module gets
                // its own definition carrying the source's settings.
                com.sl.surveyor.data.Metric template = new com.sl.surveyor.data.Metric(fromMetric);
                toMetric = toModule.createMetric(toObjectType, toFolder, template);
                copyMetricAndFilterQueries(fromQF, fromObjectType, fromMetric, 
                        toQF, toObjectType, toMetric, pasteState);
                ret = toMetric;
            }
        }
        else
        {
            // Folders merge. A missing folder is created and its queries and filters copied; an
            // existing one is reused as it is. Every child is then pasted into it recursively with
            // the same state.
            if (existingMetric == null || existingMetric.isFolder())
            {
                if (existingMetric == null)
                {
                    existingMetric = toModule.createMetric(toObjectType, toFolder, fromMetric);
                    copyMetricAndFilterQueries(fromQF, fromObjectType, fromMetric, 
                            toQF, toObjectType, existingMetric, pasteState);
                    ret = existingMetric;
                }
                else if (existingMetric != null)
                    ret = existingMetric;
                    
                for (Metric child : fromMetric)
                    pasteMetric(child, existingMetric, pasteState);
            }
            else
            {
                // A folder meeting a leaf of the same name is an error, and none of the folder's
                // children are pasted.
                pasteState.conflicts.add(new EventMessage(EventMessage.Type.ERROR, 
                        new Date(), "Cannot paste a folder into a metric"));
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Copy the metric queries and filters of fromMetric to toMetric and update the paste counts
     */
    private void copyMetricAndFilterQueries(SqlQueryFile fromQF, ObjectType fromObjectType,
            Metric fromMetric, SqlQueryFile toQF, ObjectType toObjectType, Metric toMetric,
            PasteState pasteState)
    {
        // Every metric query of the source path is re-added under the target metric, counted one
        // by one in queryCount.
        for (SqlQuery q : fromQF.getMetricQueries(fromObjectType.getPath(), fromMetric.getPath()))
        {
            toQF.addMetricQuery(toObjectType.getPath(), toMetric, q);
            pasteState.queryCount++;
        }
        // Filters are read from a copied set. A filter is taken when its metric path equals the
        // source path, ignoring case, and is re-added under the target path with the same
        // datasource and object conditions.
        for (SqlQuery q : 
            new HashSet<SqlQuery>(fromQF.getFilters(fromObjectType.getPath())))
        {
            if (q.getMetricPath() != null && 
                q.getMetricPath().equalsIgnoreCase(fromMetric.getPath()))
            {
                toQF.addFilter(toMetric.getPath(), q.getDatasourceCondition(),
                        q.getObjectCondition(), toObjectType.getPath());
                pasteState.filterCount++;
            }
        }
        // Each call counts the pasted item itself once, as a folder or a metric, however many
        // queries it carried.
        if (fromMetric.isFolder())
            pasteState.folderCount++;
        else
            pasteState.metricCount++;
    }

    /**
     * Creates a metric or folder under the selected folder item. Sibling names are refused. For a
     * metric the dialog also yields a data type, which is stored with a follow-up update. The new
     * item is placed in sorted position, its ancestors are restyled, and it is selected before a
     * CREATE event is thrown.
     */
    protected void createMetric(final Tree typeMetricTree, boolean isFolder) throws SuspendNotAllowedException, InterruptedException {
        final ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
        final Treeitem ti = metricTree.getSelectedItem();
        Metric parentMetric = (Metric) ti.getValue();

        Collection<String> invalidNames = new HashSet<>();
        for (Metric metric : parentMetric.getChildren()) {
            invalidNames.add(metric.getName());
        }
        Module module = parentMetric.getModule();

        String title =  "Create New Metric";
        if (isFolder) {
            title =  "Create New Metric Folder";
        }

        Window w = new NewItemWindow(title, invalidNames, !isFolder);
        w.setPage(getPage());
        ZKUtils.doModal(w);
        String newName = (String) w.getAttribute("name");
        if (newName != null) {
            // A folder with no children has no Treechildren yet, and the new item needs one to
            // attach to.
            if (ti.getTreechildren() == null) {
                new Treechildren().setParent(ti);
            }
            Metric newMetric = module.createMetric(type, parentMetric, newName);
            // If it's not a folder then persist the data type
            if (!isFolder) {
                // The dialog's type attribute holds the chosen Data subclass. The metric is
                // created without it, and the type is then set through updateMetric.
                Class<? extends Data> dataType = (Class<? extends Data>) w.getAttribute("type");
                Metric newInfo = new Metric(newMetric);
                newInfo.setDataType(dataType);
                module.updateMetric(type, newMetric, newInfo);
            }
            
            Treeitem newTI = addMetricTreeNode(newMetric, ti.getTreechildren(), module.getQueryFile());

            /*
             * Insert the new tree item after any children of the parent tree
             * item with values less than the new item
             */
            TreeNodeComparator comp = new TreeNodeComparator();
            // The new item is moved in front of the first child that sorts at or after it under
            // TreeNodeComparator. The scan also meets the new item itself, which compares equal.
            for (Component c : ti.getTreechildren().getChildren()) {
                Metric metric = ((Treeitem) c).getValue();
                if (comp.compare(metric, newMetric) > -1) {
                    ti.getTreechildren().insertBefore(newTI, c);
                    break;
                }
            }
            if (newTI.getParent() == null) {
                newTI.setParent(ti.getTreechildren());
            }
            ti.setOpen(true);
            if (isFolder) {
                // A new folder gets an empty Treechildren so metrics created inside it later have
                // somewhere to attach.
                new Treechildren().setParent(newTI);
            }
            // Only the ancestors' styles are recomputed here; their count attributes stay as they
            // were.
            updateMetricStyleForParent(newTI);

            // Select the new item
            newTI.setSelected(true);
            Events.postEvent("onSelect", typeMetricTree, null);

            // Create and throw event
            ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.CREATE, this, newMetric, type);
            com.sl.surveyor.event.Events.throwEventAsynch(ev);
            if (isFolder) {
                ZKUtils.logUserAction("create metric folder", type + ": " + module.getName() + ": " + newMetric.getPath());
            } else {
                ZKUtils.logUserAction("create metric", type + ": " + module.getName() + ": " + newMetric.getPath());
            }
        }
    }
    
    /**
     * Copy and Paste menu for single-column query lists; each panel that uses it points the
     * popup's listbox attribute at its own list when it is built.
     */
    private Menupopup createQueryPopup() {
        final Menupopup ret = new Menupopup();
        ret.setId("MM_queryPopup");
        
        addQueryCopyAndPasteMenuitems(ret);

        return ret;
    }


    /**
     * Copy puts the selected item's query on the desktop clipboard. Paste does nothing unless the
     * popup has a listbox, the clipboard holds an SqlQuery and the listbox carries a paster
     * Observer. It then calls that Observer's update with the query, leaving each panel to decide
     * how a pasted query is added.
     */
    private void addQueryCopyAndPasteMenuitems(final Menupopup ret) {
        Menuitem mi;
        mi = new Menuitem("Copy");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listbox lb = (Listbox) ret.getAttribute("listbox");
                if (lb == null) {
                    return;
                }
                Listitem li = lb.getSelectedItem();
                if (li == null) {
                    return;
                }
                getDesktop().setAttribute("clipboard", li.getValue());
            }
        });
        mi = new Menuitem("Paste");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listbox lb = (Listbox) ret.getAttribute("listbox");
                if (lb == null) {
                    return;
                }
                Object clipboardObj = getDesktop().getAttribute("clipboard");
                if ( ! (clipboardObj instanceof SqlQuery)) {
                    return;
                }
                Observer paster = (Observer) lb.getAttribute("paster");
                if (paster == null) {
                    return;
                }
                paster.update(null, clipboardObj);
            }
        });
    }

    /**
     * Menu for the module tree's top level; its only item creates a new SQL module.
     */
    private Menupopup createModulesPopup() {
        Menupopup ret = new Menupopup();
        Menuitem mi;
        ret.setId("MM_modulesPopup");
        mi = new Menuitem("New Module");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                newSqlModuleClicked();
            }
        });
        return ret;
    }
    
    /**
     * Context menu for active module items. Its handlers act on the module tree selection.
     */
    private Menupopup createModulePopup() {
        Menupopup ret = new Menupopup();
        Menuitem mi;
        ret.setId("MM_modulePopup");
        mi = new Menuitem("Expand");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws UiException, IOException {
                ZKUtils.expandAll(tree.getSelectedItem(), true);
            }
        });
        addNewTypeMenuitem(ret);
        mi = new Menuitem("Clear From Cache");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Treeitem ti = tree.getSelectedItem();
                // The menu can be opened from an item that holds no module, so the value is
                // checked before the module is cleared from the cache.
                if( !(ti.getValue() instanceof Module ) ){
                    Messagebox.show("Select a module to clear from the cache","Clear Cache",Messagebox.OK,Messagebox.ERROR);
                    return;
                }
                Module module = (Module) ti.getValue();
                App.getData().clearFromCache(module);
            }
        });
        mi = new Menuitem("Deactivate");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Treeitem ti = tree.getSelectedItem();
                if (ti == null) {
                    return;
                }
                deactivateModule((Module) ti.getValue());
            }
        });
        mi = new Menuitem("Delete");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                deleteModule(tree.getSelectedItem());
            }
        });
        Menuseparator ms = new Menuseparator();
        ms.setParent(ret);
        mi = new Menuitem("Export Module");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                exportModuleClicked();
            }
        });
        
        addImportExportTypeMenuItems(ret);
        
        // Two extra items appear only in development configuration. One downloads the merged
        // module definition as a zip; the other reloads the module from its directory after
        // confirmation, which discards changes.
        if (App.getConfig().isDevelopment()) {
            mi = new Menuitem("Extract Module Files");
            mi.setParent(ret);
            mi.addEventListener("onClick", new EventListener() {
                @Override
                public void onEvent(Event event) throws Exception {
                    Module m = (Module) tree.getSelectedItem().getValue();
                    byte bytes[] = m.getMergedModule();
                    Filedownload.save(bytes, "application/zip", "merged_xml.zip");
                }
            });
            mi = new Menuitem("Load From FileSystem");
            mi.setParent(ret);
            mi.addEventListener("onClick", new EventListener() {
                @Override
                public void onEvent(Event event) throws Exception {
                	String message = "Selecting Yes will load the module definition from the filesystem.  Changes to the module will be lost.";
                	String title = "Confirm Module Replacement";
                	int response = Messagebox.show(message, title, Messagebox.YES | Messagebox.NO,
                            Messagebox.QUESTION);
                    if (response == Messagebox.YES) {
                        Module m = (Module) tree.getSelectedItem().getValue();
                        m.reset(m.getDirectory(), null);
                    }
                }
            });
        }
        
        return ret;
    }

    /**
     * Copies every system and property discovery query of a platform-discovery module into /system
     * discovery queries, and returns how many SQL parts were written.
     */
    protected int migrateModulePlatformQueriesToSystemDiscoveryQueries(Module m) throws InterruptedException {
        int ret = migrateDiscoveryQueries("discover", m, m.getQueryFile().getSystemDiscoveryQueries());
        ret += migrateDiscoveryQueries("props", m, m.getQueryFile().getPropertyDiscoveryQueries());
        return ret;
    }

    /**
     * Queries of the deepest platforms are migrated first, ordered by depth in the /system
     * platform tree. Each query's SQL is split on the --sql-- marker. With exactly two parts they
     * become the primary and secondary queries; otherwise each part is written under the plain
     * suffix, and the parts share one name. The result counts the parts written, so a query with
     * one marker counts 2.
     */
    private int migrateDiscoveryQueries(String nameSuffix, Module m, List<SqlQuery> queries) {
        int ret = 0;
        final SqlQueryFile qf = m.getQueryFile();
        
        // Migrate the queries of the deepest platforms first
        List<SqlQuery> orderedQueries = new ArrayList<SqlQuery>(queries);
        Collections.sort(orderedQueries, new Comparator<SqlQuery>() {
            @Override
            public int compare(SqlQuery q1, SqlQuery q2) {
                
                // Get each platform's depth in the platform tree
                int d1 = qf.getPlatform("/system", q1.getPlatform()).getDepth();
                int d2 = qf.getPlatform("/system", q2.getPlatform()).getDepth();
                
                // The queries with the most deep platforms should be first in the list
                return d2 - d1;
            }
        });

        // Iterate the queries
        for (SqlQuery q : orderedQueries) {
            String sqls[] = q.getSql().split("--sql--");
            for (int i = 0; i < sqls.length ; i++) {
                String suffix = nameSuffix;
                if (sqls.length == 2) {
                    suffix = nameSuffix + " " + (i == 0 ? "primary" : "secondary");
                }
                migrateSingleQuery(suffix, q, qf, sqls[i]);
                ret++;                    
            }
        }
        
        return ret;
    }

    /**
     * Writes one migrated SQL part under the name platform plus suffix, for example linux discover
     * or linux props primary. A discovery query with that name and schema is updated in place;
     * otherwise one is added for the same platform, schema and processors.
     */
    private void migrateSingleQuery(String nameSuffix, SqlQuery q, SqlQueryFile qf, String sql) {
        String queryName = q.getPlatform() + " " + nameSuffix;
        SqlQuery existingQuery = null;
        for (SqlQuery q2 : qf.getQueries("/system", SqlQueryFile.QueryType.DISCOVERIES)) {
            if (queryName.equals(q2.getMetricPath()) && Utils.equals(q2.getSchema(), q.getSchema())) {
                existingQuery = q2;
                break;
            }
        }
        
        if (existingQuery == null) {
            existingQuery = qf.addDiscoveryQuery(queryName, q.getPlatform(), q.getSchema(), sql, q.getProcessors(), null, 
                    SqlQueryFile.QueryType.DISCOVERIES, "/system");
        } else {
            qf.updateSql(existingQuery, sql);
            qf.updateProcessors(existingQuery, q.getProcessors());
        }

        // A discover query without a row processor gets platform=<platform>
        String rowProcessor = q.getRowProcessor();
        if (rowProcessor == null && nameSuffix.startsWith("discover")) {
            rowProcessor = "platform=" + q.getPlatform();
        }
        // The row processor is written in both branches, even for props queries that have none, in
        // which case null is stored.
        qf.updateRowProcessor(existingQuery, rowProcessor);
    }

    /**
     * The item may hold an active module, or an inactive one whose value is only its name; the
     * label is used both in messages and to remove the inactive module. An active module with any
     * datasource not in inactive status cannot be deleted.
     */
    protected void deleteModule(Treeitem ti) throws Exception {
        String moduleName = ti.getLabel();
        String challenge = "This will permanently delete the module '" + moduleName + "' and delete all datasources and metrics belonging to it. Are you sure?";
        if (ti.getValue() instanceof Module) {
            Module m = (Module) ti.getValue();

            // Check for online datasources
            boolean hasConnectedDatasources = false;
            for (Datasource ds : App.getData().getDatasources().values()) {
                if (ds.getModule() == m) {
                    if (ds.getStatus() != Datasource.Status.inactive) {
                        hasConnectedDatasources = true;
                    }
                }
            }

            if (hasConnectedDatasources) {
                Messagebox.show("The module cannot be deleted while it contains active datasources", "Delete " + moduleName, Messagebox.OK, Messagebox.ERROR);
                return;
            }
        } else {
            challenge = "This will permanently delete the module '" + moduleName + "'. Are you sure?";
        }

        int response = Messagebox.show(challenge, "Delete " + moduleName, Messagebox.YES | Messagebox.NO,
                Messagebox.QUESTION);
        if (response != Messagebox.YES) {
            return;
        }

        // Deleting an active module rebuilds the whole tree and throws a delete ModuleEvent. An
        // inactive module is removed by name, and only its item is detached.
        if (ti.getValue() instanceof Module) {
            Module m = (Module) ti.getValue();
            App.getData().deleteModule(m);
            rebuildTree();
            ModuleEvent me = new ModuleEvent(m);
            me.setDelete(true);
            com.sl.surveyor.event.Events.throwEventAsynch(me);
        } else {
            App.getData().deleteInactiveModule(ti.getLabel());
            ti.setParent(null);
        }
        // The center panel is cleared because it may be showing the deleted module.
        removePanel();
        ZKUtils.logUserAction("delete module", ti.getLabel());
    }
    
    /**
     * Context menu for inactive module items, whose value is the module name.
     */
    private Menupopup createInactiveModulePopup() {
        Menupopup ret = new Menupopup();
        Menuitem mi;
        ret.setId("MM_inactiveModulePopup");
        mi = new Menuitem("Activate");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                activateModule(tree.getSelectedItem().getLabel());
            }
        });
        mi = new Menuitem("Delete");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                deleteModule(tree.getSelectedItem());
            }
        });
        return ret;
    }


    /**
     * Context menu for object-type items.
     */
    private Menupopup createTypesPopup() {
        Menupopup ret = new Menupopup();
        Menuitem mi;
        ret.setId("MM_typesPopup");
        addNewTypeMenuitem(ret);
        mi = new Menuitem("Delete");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                deleteObjectType();
            }
        });
        Menuseparator ms = new Menuseparator();
        ms.setParent(ret);
        mi = new Menuitem("Rename");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                Treeitem selectedItem = tree.getSelectedItem();

                // The hierarchy root cannot be renamed, and a type without a module is ignored.
                final ObjectType type = (ObjectType) selectedItem.getValue();
                if (type == null || type.isRoot()) {
                    return;
                }
                final Module module = type.getModule();
                if (module == null) {
                    return;
                }
                
                // Persistent types can't be renamed while the module's datasources are online
                if (type.isTopLevel() && type.isPersistent()) {
                    DataUtils.getModuleInstancesOf(type).size();
                    // Holds the module's online datasources
                    Collection<Datasource> onlineDatasources = new ArrayList<Datasource>();
                    // Only datasources of this module whose status is anything but inactive are
                    // collected. The user can either disconnect them all or abort the rename.
                    for (Datasource ds : App.getData().getDatasources().values()) {
                        if (ds.getModule() == module) {
                            if (ds.getStatus() != Datasource.Status.inactive) {
                                onlineDatasources.add(ds);
                            }
                        }
                    }
            		if (onlineDatasources.size() > 0) {
                        int response = Messagebox.show("Persistent types cannot be renamed when datasources are online. Take datasources offline first?", "Rename Type",
                                Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
                        if (response != Messagebox.YES) {
                            return;
                        }

                        for (Datasource ds : onlineDatasources) {
                            if (ds.getStatus() != Datasource.Status.inactive) {
                                ds.disconnect();
                            }
                        }
                        
                        Messagebox.show(onlineDatasources.size()  + " datasource" + (onlineDatasources.size() == 1 ? " has" : "s have") + " been taken offline", "Rename Type", Messagebox.OK,
                                Messagebox.INFORMATION);
                    }
                }
                
                // Check invalid names
                Collection<String> invalidNames = new HashSet<String>();
                // Invalid names
                invalidNames.add("instance");
                invalidNames.add("group");
                invalidNames.add("parent");
                invalidNames.add("subgroup");
                invalidNames.add("interval");
                // Sibling type names are forbidden too. The current name is then allowed back, so
                // an unchanged name passes the dialog.
                for (ObjectType t : type.getParent()) {
                    invalidNames.add(t.getName());
                }
                invalidNames.remove(type.getName());
                
                // Invoke the new item dialog with the original type name
                Window w = new NewItemWindow("Rename Object Type", invalidNames, false, type.getName(),
							null, null, new Constraint() {
								@Override
								public void validate(Component comp, Object value)
										throws WrongValueException {
									// Validation runs on the trimmed input. The name must have at
									// most 31 characters, must not be a reserved or sibling name
									// once lowercased, must not be empty, must not contain a
									// dollar sign, and must be a valid Java identifier, so cpu_2
									// passes while 2cpu and my-type fail.
									String s = value.toString().trim();
									if (s.length() > 31) {
										throw new WrongValueException(comp,
												"Name cannot be longer than 31 characters");
									}
									if (invalidNames.contains(s.toLowerCase())) {
										throw new WrongValueException(comp,
												"That type is already in use or is not allowed");
									}
									if (s.length() == 0) {
										throw new WrongValueException(comp,
												"Enter a valid type");
									}
	                            	String notIdentMsg = "Not a valid identifier";
	                                if (s.contains("$")) {
	                                    throw new WrongValueException(comp, "'$' is not allowed");
	                                }
	                                if (!Character.isJavaIdentifierStart(s.charAt(0))) {
	                                    throw new WrongValueException(comp, notIdentMsg);
	                                }
	                                for (int i = 1; i < s.length() ; i++) {
	                                    if (!Character.isJavaIdentifierPart(s.charAt(i))) {
	                                        throw new WrongValueException(comp, notIdentMsg);
	                                    }
	                                }
								}
                });
                w.setPage(getPage());
                ZKUtils.doModal(w);
                String newName = (String) w.getAttribute("name");
                if (newName != null) {
                	// Names are stored lowercase, so renaming cpu to CPU stops here as unchanged.
                	newName = newName.toLowerCase().trim();
                	if (newName.equals(type.getName())) {
                		return;
                	}
                    String oldName = type.getName();
                    // The old name is captured before the rename so the event can carry it. The
                    // label is then set both directly and through setObjectTypeTreeCellLabel, and
                    // the type panel is rebuilt.
                    module.renameObjectType(type, newName);

                    // Create and throw event
                    ObjectTypeEvent ev = ObjectTypeEvent.getRenameEvent(type, ManageMetricsWindow.this, oldName);
                    com.sl.surveyor.event.Events.throwEventAsynch(ev);
                    selectedItem.setLabel(newName);
                    setObjectTypeTreeCellLabel(selectedItem, module);

                    showObjectType();
                    ZKUtils.logUserAction("rename object type", ev.toString());
                    Messagebox.show("The type has been renamed. You should also update the discovery and metric queries to return columns that match the type's new name",
                    		"Rename Object Type", Messagebox.OK, Messagebox.INFORMATION);
                }
            }
        });
        
        addImportExportTypeMenuItems(ret);
        
        Menuseparator ms2 = new Menuseparator();
        ms2.setParent(ret);
        mi = new Menuitem("Find changes");
        mi.setParent(ret);
        mi.setTooltiptext("List history of the changes for this object type.");
        mi.addEventListener("onClick", new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
                Treeitem selectedItem = tree.getSelectedItem();

                final ObjectType type = (ObjectType) selectedItem.getValue();
                if (type == null) {
                    return;
                }
                final Module module = type.getModule();
                if (module == null) {
                    return;
                }

                // Try to get the maps and if all have no changes then give a message
                Map<String, MetricsFile.ChangeType> mm = module.getMetricsFile().getChangeMap(type);
                Map<String, MetricsFile.ChangeType> cm = module.getQueryFile().getChangeMap(type);
                Map<String, MetricsFile.ChangeType> pm = module.getPlatformsFile().getChangeMap(type);
                Map<String, MetricsFile.ChangeType> im = module.getIntegrationFile().getChangeMap(type);
                if (mm.isEmpty() && cm.isEmpty() && pm.isEmpty() && im.isEmpty()) {
                	Messagebox.show("There are no changes for the " + type.getPath() + " type.",
                		"Find Changes", Messagebox.OK, Messagebox.INFORMATION);
                	return;
                }
                
                // Build the map with the object and the maps
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("objectType", type);
                if (mm != null && !mm.isEmpty()) {
                    args.put("metricMap", mm);
                }
                if (cm != null && !cm.isEmpty()) {
                    args.put("sqlMap", cm);
                }
                if (pm != null && !pm.isEmpty()) {
                    args.put("platformMap", pm);
                }
                if (im != null && !im.isEmpty()) {
                    args.put("integrationMap", im);
                }
                
                // Launch the viewer
                final Window w = (Window) Executions.createComponents(
                        "view_changes.zul", null, args);
                w.setPage(getPage());
                w.doOverlapped();                
            }
        });
        return ret;
    }
	
	/**
	 * Export Types and Import Types items shared by the module menu and the type menu; import
	 * resolves the module from either kind of selection.
	 */
	private void addImportExportTypeMenuItems(Menupopup ret) {
		Menuitem mi = new Menuitem("Export Types");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			public void onEvent(MouseEvent event) throws Exception {
				exportTypeClicked();
			}
		});

		mi = new Menuitem("Import Types");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			public void onEvent(MouseEvent event) throws Exception {
				Object treeObj = tree.getSelectedItem().getValue();
				Module m;
				if (treeObj instanceof Module) 
					m = (Module)treeObj;
				else 
					m = ((ObjectType)treeObj).getModule();
				importTypesClicked(m);
			}
		});
	}

	/**
	 * Adds a child type under the selected type, or under the module's hierarchy root when a
	 * module is selected. Sibling names and metrics, instance and group are refused, and the name
	 * must follow the same identifier rules as a rename. The name is lowercased, then a tree node
	 * is added and a CREATE event thrown.
	 */
	private void addNewTypeMenuitem(Menupopup ret) {
		Menuitem mi = new Menuitem("New Type");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			public void onEvent(MouseEvent event) throws Exception {
				Treeitem ti = tree.getSelectedItem();
				ObjectType parentType = null;
				if (ti.getValue() instanceof ObjectType)
					parentType = (ObjectType)ti.getValue();
				else if (ti.getValue() instanceof Module)
					parentType = ((Module)ti.getValue()).getObjectHierarchy();
				if (parentType == null)
					return;
				final Module module = parentType.getModule();
				if (module == null)
					return;
				final Collection<String> invalidNames = new HashSet<String>();
				invalidNames.add("metrics");
				invalidNames.add("instance");
				invalidNames.add("group");
				for (ObjectType t: parentType)
					invalidNames.add(t.getName());
				Window w = new NewItemWindow("Create New Object Type", invalidNames, false, null, null, null, new Constraint() {
					public void validate(Component comp, Object value) throws WrongValueException {
						String s = value.toString().trim();
						if (s.length() > 31)
							throw new WrongValueException(comp, "Name cannot be longer than 31 characters");
						if (invalidNames.contains(s.toLowerCase()))
							throw new WrongValueException(comp, "That type is already in use or is not allowed");
						if (s.length() == 0)
							throw new WrongValueException(comp, "Enter a valid type");
						String notIdentMsg = "Not a valid identifier";
						if (s.contains("$"))
							throw new WrongValueException(comp, "'$' is not allowed");
						if (! Character.isJavaIdentifierStart(s.charAt(0)))
							throw new WrongValueException(comp, notIdentMsg);
						for (int i = 1; i < s.length(); i++)
							if (! Character.isJavaIdentifierPart(s.charAt(i)))
								throw new WrongValueException(comp, notIdentMsg);
					}
				});
				w.setPage(getPage());
				ZKUtils.doModal(w);
				String newName = (String)w.getAttribute("name");
				if (newName != null) {
					newName = newName.toLowerCase().trim();
					// A new top-level type is immediately updated with an empty description, with
					// both the persistent and visible flags set, and with its default icon.
					ObjectType newType = module.createObjectType(parentType, newName);
					if (newType.isTopLevel()) 
						module.updateObjectType(newType, "", true, true, newType.getIcon());
					if (ti.getTreechildren() == null)
						new Treechildren().setParent(ti);
					addTypeTreeNode(newType, ti.getTreechildren(), module);
					ObjectTypeEvent ev = new ObjectTypeEvent(ObjectTypeEvent.UpdateType.CREATE, ManageMetricsWindow.this, newType);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
					ZKUtils.logUserAction("create object type", module.getName() + newType.getPath());
				}
			}
		});
	}

	/**
	 * Exports starting from the type's root metric, unless a metric is selected in the current
	 * metric tree; in that case the selected metric is passed to manage_metrics_export.zul
	 * instead.
	 */
	public void exportMetricsClicked() throws SuspendNotAllowedException, InterruptedException {
		if (tree.getSelectedItem() == null || (! (tree.getSelectedItem().getValue() instanceof ObjectType))) {
			Messagebox.show("You must select an object type for export", "Export Metrics", Messagebox.OK, Messagebox.ERROR);
		} else {
			ObjectType type = (ObjectType)tree.getSelectedItem().getValue();
			Module module = type.getModule();
            Metric metric = module.getMetrics(type);
            if (metricTree != null && metricTree.getSelectedItem() != null)
                metric = (Metric)metricTree.getSelectedItem().getValue();
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("module", module);
			args.put("metric", metric);
			args.put("object-type", type);
			Window w = (Window)Executions.createComponents("manage_metrics_export.zul", null, args);
			w.setPage(getPage());
			ZKUtils.doModal(w);
		}
	}

	/**
	 * A selected module exports with a null type; a selected type exports that type together with
	 * its root's module.
	 */
	public void exportTypeClicked() throws SuspendNotAllowedException, InterruptedException {
		Treeitem selectedItem = tree.getSelectedItem();
		if (selectedItem == null) {
			Messagebox.show("First select a module or metric for export", "Export Object Types", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		Module module = null;
		ObjectType type = null;
		if (selectedItem.getValue() instanceof Module) {
			module = (Module)selectedItem.getValue();
		} else if (selectedItem.getValue() instanceof ObjectType) {
			type = (ObjectType)selectedItem.getValue();
			module = type.getRoot().getModule();
			if (! type.isRoot()) type = (ObjectType)selectedItem.getValue();
		} else {
			Messagebox.show("First select a module or type for export", "Export Object Types", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("module", module);
		args.put("type", type);
		Window w = (Window)Executions.createComponents("manage_metrics_export_types.zul", null, args);
		w.setPage(getPage());
		ZKUtils.doModal(w);
	}

	/**
	 * Checks the upload in order: zip file, readable zip, then size, before parsing it. A parse
	 * failure or a missing module shows an error, interruption is rethrown, and a
	 * SecurityException from the checks is reported as a security error. After a confirmed import
	 * the tree is rebuilt and showTreeitem redraws the panel.
	 */
	public void importTypesClicked(Module importingModule) throws SuspendNotAllowedException, InterruptedException, IOException {
		FileValidationService validator = FileValidationService.getInstance();
		Media media = Fileupload.get("Select a types file for import  ","Import Types",true);
		if (media == null) return;
		try {
			// validate that file is .zip
			validator.validateFileUploadForZip(media);
			// validate that file is a valid zip
			byte[] zippedBytes = validator.validateAndReadZipFile(media);
			// validate zip file size
			validator.validateFileSize(zippedBytes, media.getName());

			TypeImportExport mi = null;
			try {
				mi = new TypeImportExport(zippedBytes);
			} catch (Exception e) {
				logger.debug("Error reading types import file", e);
				Messagebox.show("Error: " + e.getMessage(), "Error reading types package", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			try {
				Map<String, Object> args = new HashMap<String, Object>();
				if (importingModule == null)
					throw new Exception("The module " + mi.getModuleName() + " does not exist to import into.");
				args.put("import", mi);
				Window w = (Window)Executions.createComponents("manage_metrics_import_types.zul", null, args);
				w.setPage(getPage());
				ZKUtils.doModal(w);
				// Unless cancelled, the import dialog returns the chosen types and the overwrite
				// flag as window attributes.
				if (! ZKUtils.isCancelled(w, "types")) {
					@SuppressWarnings("unchecked")
					Collection<ObjectType> types = (Collection<ObjectType>)w.getAttribute("types");
					boolean overwrite = (Boolean)w.getAttribute("overwrite");
					ArrayList<EventMessage> conflicts = new ArrayList<EventMessage>();
					TypeImportExport.importTypes(importingModule, types, mi, conflicts, overwrite, true);
					rebuildTree();
					showTreeitem();
					if (conflicts.isEmpty()) {
						Messagebox.show("The types were imported successfully", "Import Types", Messagebox.OK, Messagebox.INFORMATION);
					} else {
						Window emw = new EventMessageWindow("Import Types", "The import completed with the following messages:", conflicts);
						emw.setPage(getPage());
						emw.doOverlapped();
					}
					ZKUtils.logUserAction("import types", "from module " + importingModule.getName());
				}
			} catch (Exception e) {
				if (e instanceof InterruptedException)
					throw (InterruptedException)e;
				logger.warn(e.getMessage());
				logger.debug("Error importing types", e);
				Messagebox.show(e.getMessage(), "Import Types", Messagebox.OK, Messagebox.ERROR);
			}
	
		} catch (SecurityException e) {
			Messagebox.show("Security error: " + e.getMessage(), "Import Types", Messagebox.OK, Messagebox.ERROR);
			logger.warn("Security violation during types import: " + e.getMessage());
		}
	}
	
	/**
	 * For each of the specified views, get the lock and (if successful) either remove the metric
	 * from each of the given property definitions or replace it with an unavailable metric.
	 * 
	 * @param viewPropMap the property definitions to update, per view
	 * @param makeUnavailable replace the metric with an unavailable metric instead of removing it
	 * @return comma-separated names of the views that could not be locked, or null if all were updated
	 */
	private String removeMetricReferences(Map<ViewInfo, Set<PropertyDef>> viewPropMap, boolean makeUnavailable) {
		Set<ViewInfo> failedLockViews = new HashSet<ViewInfo>();
		for (ViewInfo v: viewPropMap.keySet()) {
			WindowLock lock = App.getViews().getLock(v);
			// Locks are tried rather than waited for, so a view locked by another editor is
			// skipped and named in the result. Unavailable mode applies only to metric and
			// instance-metric properties. Otherwise the property is moved to its no-value mode,
			// with a log entry when that fails. Each updated view is saved, unlocked and announced
			// with an update ViewEvent.
			if (lock.tryLock(this, ZKUtils.getUserName())) {
				for (PropertyDef pd : viewPropMap.get(v)) {
					if (makeUnavailable) {
						if (pd.getType() != PropertyDef.TYPE_METRIC && pd.getType() != PropertyDef.TYPE_INSTANCE_METRIC) {
							logger.warn("Cannot set unavailable metric for PropertyDef " + pd.getName() + pd.getType() + " in view " + v.getName());
							continue;
						}
						Metric m = (Metric)pd.getPropertyValue();
						pd.setPropertyValue(new UnavailableMetric(m.getPath()));
					} else {
						if (pd.moveToNoValueMode() == null) {
							logger.warn("Unable to remove metric from PropertyDef " + pd.getName() + " in view " + v.getName());
						}
					}
				}
				App.getViews().updateView(v);
				lock.unlock();
				ViewEvent ve = new ViewEvent(v, this);
				ve.setUpdate(true);
				com.sl.surveyor.event.Events.throwEventAsynch(ve);
			} else {
				failedLockViews.add(v);
			}
		}
		StringBuilder sb = null;
		
		// Joins the failed view names with commas, for example A, B; when no view was locked out
		// it stays null.
		for (ViewInfo v: failedLockViews) {
			if (sb == null) {
				sb = new StringBuilder(v.getName());
			} else {
				sb.append(", ").append(v.getName());
			}
		}
		return (sb == null) ? null : sb.toString();
	}

	/**
	 * Blue by default and green for predefined modules. Red for platform-discovery modules wins
	 * over green, because it is tested last.
	 */
	String getIcon(Module m) {
		String colour = "Blue";
		if (m.isPredefined()) colour = "Green";
		if (m.isPlatformDiscoveryMode()) colour = "Red";
		return "/images/Book " + colour + " 16 n p.png";
	}
	
	/**
	 * Discards every tree item and rebuilds from the data layer. metricTree is cleared because its
	 * panel belonged to the old selection. Active modules are placed in name order by
	 * addModuleTreeNode. Inactive names are sorted ignoring case, and only those whose properties
	 * can be loaded are shown.
	 */
	private void rebuildTree() {
		metricTree = null;
		tree.getTreechildren().getChildren().clear();
		List<Module> modules = new ArrayList<Module>();
		DataLayer dl = App.getData();
		modules.addAll(dl.getModules().values());
		for (Module module: modules) {
			addModuleTreeNode(module);
		}
		List<String> inactiveNames = new ArrayList<String>(dl.getInactiveModules());
		Collections.sort(inactiveNames, String.CASE_INSENSITIVE_ORDER);
		for (String inactiveModuleName: inactiveNames) {
			if (dl.getInactiveModuleProperties(inactiveModuleName) != null) {
				addInactiveModuleTreeNode(inactiveModuleName);
			}
		}
	}

	/**
	 * Skips names the licensing check does not allow. Inactive items go after all active modules,
	 * among the other inactive items in case-insensitive order.
	 */
	private void addInactiveModuleTreeNode(String inactiveModuleName) {
		if (! Licensing.isModuleAllowed(inactiveModuleName)) return;
		Treeitem ti = new Treeitem(inactiveModuleName, inactiveModuleName);
		ti.setContext("MM_inactiveModulePopup");
		ti.setImage("/images/Book Blue 16 d p.png");
		for (Component c: tree.getTreechildren().getChildren()) {
			Treeitem t = (Treeitem)c;
			if (t.getValue() instanceof Module)
				continue;
			if (t.getLabel().compareToIgnoreCase(inactiveModuleName) > 0) {
				tree.getTreechildren().insertBefore(ti, t);
				return;
			}
		}
		ti.setParent(tree.getTreechildren());
	}

	/**
	 * Inserts the module before the first inactive item, or before the first active module whose
	 * name sorts after it ignoring case; otherwise it is appended. With beta and delta present,
	 * charlie lands between them; if only inactive items are present, it goes first.
	 */
	private void addModuleTreeNode(Module module) {
		if (! Licensing.isModuleAllowed(module.getName())) return;
		Treeitem moduleTI = createModuleTreeNode(module);
		for (Component c: tree.getTreechildren().getChildren()) {
			final Treeitem ti = (Treeitem)c;
			if (! (ti.getValue() instanceof Module)) {
				tree.getTreechildren().insertBefore(moduleTI, ti);
				moduleTI = null;
				break;
			} else {
				Module treeModule = (Module)ti.getValue();
				if (module.getName().compareToIgnoreCase(treeModule.getName()) < 0) {
					tree.getTreechildren().insertBefore(moduleTI, ti);
					moduleTI = null;
					break;
				}
			}
		}
		if (moduleTI != null) {
			moduleTI.setParent(tree.getTreechildren());
		}
	}
	
	/**
	 * Builds a closed module item whose children are the top-level types of its hierarchy, added
	 * recursively.
	 */
	private Treeitem createModuleTreeNode(Module module) {
		Treeitem moduleTI = new Treeitem(module.getName(), module);
		moduleTI.setOpen(false);
		setModuleTreeNodeStyle(moduleTI);
		moduleTI.setContext("MM_modulePopup");

		new Treechildren().setParent(moduleTI);
		for (ObjectType type : module.getObjectHierarchy()) {
			addTypeTreeNode(type, moduleTI.getTreechildren(), module);
		}
		return moduleTI;
	}
	
	private void setModuleTreeNodeStyle(Treeitem ti) {
		Module m = (Module)ti.getValue();
		ti.setImage(getIcon(m));
		if (m.isPlatformDiscoveryMode()) {
			ti.setTooltiptext("Platform-discovery modules are deprecated");
		} else if (m.isPredefined()) {
			ti.setTooltiptext("This module is predefined");
		} else {
			ti.setTooltiptext("This module is user-defined");
		}
	}

	/**
	 * Builds a type item and its subtree; top-level types at depth 1 start closed, deeper ones
	 * open.
	 */
	private void addTypeTreeNode(ObjectType type, Treechildren tc, Module m) {
		Treeitem typeTI = new Treeitem();
		typeTI.setOpen(type.getDepth() != 1);
		typeTI.setValue(type);
		typeTI.setOpen(type.getDepth() != 1);
		typeTI.setImage(type.getIconPath());
		typeTI.setParent(tc);
		typeTI.setContext("MM_typesPopup");
		setObjectTypeTreeCellLabel(typeTI, m);
		if (type.getChildren().size() > 0) {
			Treechildren tc2 = new Treechildren();
			tc2.setParent(typeTI);
			for (ObjectType t: type) {
				addTypeTreeNode(t, tc2, m);
			}
		}
	}

	void removePanel() {
		mainPanel.getChildren().clear();
	}

	/**
	 * Routes the selection to the matching panel builder by value type: ObjectType, Module, or
	 * String for an inactive module. metricTree is cleared first because only the type view
	 * rebuilds it.
	 */
	public void showTreeitem() {
		Treeitem ti = tree.getSelectedItem();
		metricTree = null;
		if (ti == null) {
			removePanel();
		} else {
			Object v = ti.getValue();
			if (v instanceof ObjectType) {
				showObjectType();
			} else if (v instanceof Module) {
				show((Module)v);
			} else if (v instanceof String) {
				showInactiveModule((String)v);
			} else {
				show((Module)null);
			}
		}
	}
	
	/**
	 * An inactive module shows only properties read from its package. When they cannot be read, a
	 * single Invalid Module row is shown and there is no Activate button.
	 */
	private void showInactiveModule(String moduleName) {
		removePanel();
		Tabbox tabbox = new Tabbox();
		tabbox.setParent(mainPanel);
		tabbox.setHeight("100%");
		Tabs tabs = new Tabs();
		tabs.setParent(tabbox);
		new Tab("General").setParent(tabs);
		Tabpanels tabPanels = new Tabpanels();
		tabPanels.setParent(tabbox);
		Tabpanel ret = new Tabpanel();

		Vbox vb = new Vbox();
		vb.setParent(ret);
		vb.setWidth("100%");
		Toolbar tb = new Toolbar();
		new Label("Module : " +  moduleName).setParent(tb);
		tb.setParent(vb);
		

		Properties p = App.getData().getInactiveModuleProperties(moduleName);
		Grid grid = new Grid();
		grid.setWidth("100%");
		grid.setParent(vb);
		new Rows().setParent(grid);
		if (p == null) {
			createPropValueRow("Could not load module", "Invalid Module").setParent(grid.getRows());
		} else {
			createPropValueRow("Full Name", p.getProperty("fullname")).setParent(grid.getRows());
			createPropValueRow("Version", p.getProperty("version")).setParent(grid.getRows());
			createPropValueRow("Description", p.getProperty("description")).setParent(grid.getRows());
			Button activateB = new Button("Activate");
			activateB.setTooltiptext("Activate this module to make it's metrics and datasources available");
			activateB.setParent(vb);
			activateB.addEventListener("onClick", new EventListener<MouseEvent>() {
				public void onEvent(MouseEvent event) throws Exception {
					activateModule(moduleName);
				}
			});
		}
		
		ret.setParent(tabPanels);
	}
	
	/**
	 * Activates the named module and replaces the selected inactive item with an active one in
	 * sorted position. The new item is reselected by label, and posting onSelect shows the module
	 * panel. Failures are shown in a message box.
	 */
	protected void activateModule(String moduleName) throws InterruptedException {
		try {
			Module m = App.getData().activateModule(moduleName);
			tree.getSelectedItem().setParent(null);
			addModuleTreeNode(m);
			for (Component c: tree.getTreechildren().getChildren()) {
				Treeitem modTI = (Treeitem)c;
				if (modTI.getLabel().equals(moduleName)) {
					modTI.setSelected(true);
					Events.postEvent("onSelect", tree, null);
				}
			}
			ZKUtils.logUserAction("module activated", moduleName);
		} catch (Exception e) {
			logger.debug(e);
			Messagebox.show(e.getMessage(), "Error Activating Module", Messagebox.OK, Messagebox.ERROR);
		}
	}

	private Row createPropValueRow(String propName, String propValue) {
		Row row = new Row();
		new Label(propName).setParent(row);
		new Label(propValue).setParent(row);
		return row;
	}

	/**
	 * Rebuilds the type panel. Definition, Discovery, Filters and Metrics are always present;
	 * Platforms and Integration are added only for top-level types. Afterwards the tab whose label
	 * matches the remembered attribute is reselected, and every later tab change updates that
	 * attribute.
	 */
	private void showObjectType() {
		ObjectType type = (ObjectType) (tree.getSelectedItem()==null ? null : tree.getSelectedItem().getValue());
		
		removePanel();
		
		if(type==null) {
			return;
		}
		
		Tabbox tabbox = new Tabbox();
		tabbox.setParent(mainPanel);
		tabbox.setHeight("100%");
		tabbox.setHflex("true");
		
		new Tabs().setParent(tabbox);
		Tab defTab = new Tab("Definition");
		defTab.setParent(tabbox.getTabs());
		Tabpanels tabpanels = new Tabpanels();
		tabpanels.setParent(tabbox);
		Tabpanel defTP = createTypeDefinitionTabpanel(type);
		defTP.setHflex("true");
		defTP.setParent(tabpanels);
		
		if(type.isTopLevel()) {
			Tab platformsTab = new Tab("Platforms");
			platformsTab.setParent(tabbox.getTabs());
			Tabpanel platformsTP = createPlatformsTabpanel(type);
			platformsTP.setParent(tabbox.getTabpanels());
		}
		
		Tab discoveryTab = new Tab("Discovery");
		discoveryTab.setParent(tabbox.getTabs());
		discoveryTab.setHflex("true");
		Tabpanel discTP = createDiscoveryQueryTabpanel(type.getModule(), SqlQueryFile.QueryType.DISCOVERIES, type);
		discTP.setParent(tabbox.getTabpanels());
		discTP.setHflex("true");
		discTP.setParent(tabpanels);
		
		Tab filterTab = new Tab("Filters");
		filterTab.setParent(tabbox.getTabs());
		// Built before the Metrics tab, while the passed metricTree is still null, so this panel
		// edits the type's own filter.
		Tabpanel filterTP = createFilterTabpanel(metricTree, type,null);
		filterTP.setParent(tabbox.getTabpanels());
		
		
		Tab metricsTab = new Tab("Metrics");
		metricsTab.setParent(tabbox.getTabs());
		Tabpanel metricsTP = createMetricsTabpanel(type);
		metricsTP.setParent(tabpanels);
		
		if(type.isTopLevel()) {
			Tab platformsTab = new Tab("Integration");
			platformsTab.setParent(tabbox.getTabs());
			Tabpanel integrationTP = createDataIntegrationTabpanel(type);
			integrationTP.setParent(tabbox.getTabpanels());
		}
		
		for(Component c : tabbox.getTabs().getChildren()) {
			Tab t = (Tab)c;
			if(t.getLabel().equals(getAttribute("current-type-tab"))) {
				t.setSelected(true);
			}
		}
		tabbox.addEventListener(Events.ON_SELECT, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				setAttribute("current-type-tab", tabbox.getSelectedTab().getLabel());
			}
		});
		
	}

	/**
	 * Integration scripts of a top-level type. The list shows script names with status stars, and
	 * selecting one loads it into the Groovy editor. Add creates an empty named script and Remove
	 * deletes the selected one. Update saves the editor and, when more than one datasource is
	 * connected or refreshing, offers to apply the type's integration scripts at once. Revert
	 * restores the stored script.
	 */
	private Tabpanel createDataIntegrationTabpanel(ObjectType type) {
		final Module m = type.getModule();
		
		Tabpanel ret = new Tabpanel();
		ret.setVflex("true");
		ret.setHflex("true");
		
		Vlayout vb = new Vlayout();
		vb.setHflex("true");
		vb.setVflex("true");
		vb.setParent(ret);
		vb.setStyle("text-align:left");
			
		new Label("The following integration scripts are defined:").setParent(vb);
		Hbox scriptsHB = new Hbox();
		scriptsHB.setParent(vb);
		scriptsHB.setHflex("true");
		final Listbox scriptsLB = new Listbox();
		scriptsLB.setHflex("true");
		scriptsLB.setHeight("100px");
		scriptsLB.setParent(scriptsHB);
		for(String name : m.getIntegrationFile().getScriptNames(type.getPath())) {
			final String updatedLabel = createLabelWithStatus(name, m.getIntegrationFile(), type.getPath(), name);
			new Listitem(updatedLabel , name).setParent(scriptsLB);
		}
		
		Space s = new Space();
		s.setParent(scriptsHB);
		s.setWidth("5px");
		Vbox scriptsVB = new Vbox();
		scriptsVB.setParent(scriptsHB);
		Button addB = new Button("Add");
		addB.setWidth("90px");
		addB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {

			@Override
			public void onEvent(MouseEvent event) throws Exception {
				NameWindow w = new NameWindow("New Script Name", m.getIntegrationFile().getScriptNames(type.getPath()));
				w.setPage(ManageMetricsWindow.this.getPage());
				ZKUtils.doModal(w);
				if(w.getAttribute("name")!=null) {
					String newName = (String) w.getAttribute("name");
					m.getIntegrationFile().create(type.getPath(), newName);
					final String updatedLabel = createLabelWithStatus(newName, m.getIntegrationFile(), type.getPath(), newName);
					Listitem li = new Listitem(updatedLabel, newName);
					li.setParent(scriptsLB);
					li.setSelected(true);
					Events.postEvent(Events.ON_SELECT,scriptsLB,null);
				}
			}
		});
		addB.setParent(scriptsVB);
		
		Button removeB = new Button("Remove");
		removeB.setParent(scriptsVB);
		removeB.setDisabled(true);
		removeB.setWidth("90px");
		removeB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {

			@Override
			public void onEvent(MouseEvent event) throws Exception {
				Listitem li = scriptsLB.getSelectedItem();
				if(li==null) {
					return;
				}
				m.getIntegrationFile().delete(type.getPath(), (String) li.getValue());
				li.setParent(null);
				removeB.setDisabled(true);
				Events.postEvent(Events.ON_SELECT,scriptsLB,null);
				ZKUtils.logUserAction("remove integration script", li.getValue() + " from " + type.getPath());
			}
		});
		
		Hlayout hl = new Hlayout();
		hl.setHflex("true");
		hl.setParent(vb);
		new Label("Enter logic to integrate system properties across datasources").setParent(hl);
		ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png", 
				"This Groovy script will only be executed if a " + type.getName() + " of the same name is discovered in more than one datasource. "
				+ "The <i>" + type.getName() + "</i> object contains properties integrated using Surveyor's own prioritisation rules. <i>datasources</i> can be iterated over to discover the local properties from each datasource - only those from which a " + type.getName() + " of the same name exists. "
				+ "If properties need to be updated, call <i>" + type.getName() + ".setProperty(name, value)</i> to update it.  "
				+ "Properties can be boolean, integer, double, string, platform or date types."
				+ "<h4>Available variables:</h4><ul>"
				+ "<li><i>logger</i> - outputs to the Surveyor log eg. <code>logger.debug('testing')</code></li>"
				+ "<li><i>" + type.getName() + "</i> - the system under consideration. "
				+ "Update properties on this eg. <code>" + type.getName() + ".setProperty('procs', 2)</code></li>"
				+ "<li><i>platforms</i> - <i>" + type.getName() + ".platform</i> is a special property that requires a platform object. "
				+ "Use this lookup map of platform objects from all modules. eg. <code>" + type.getName() + ".platform=platforms.unix</code></li>"
				+ "<li><i>datasource</i> - a map of datasources to properties discovered from each datasource.</li>"
				+ "</ul>"
				+ "A sample script might look like:</p><pre>"
						+ "datasources.each {\n"
						+ "  def datasource=it.key\n"
						+ "  def dsProps=it.value\n"
						+ "  if(datsource.module.name == 'TeamQuest') {\n"
						+ "    " + type.getName() + ".platform=platforms.unix\n"
						+ "  }\n"
						+ "}</pre>", hl);
		
		final Codemirror scriptTB = new Codemirror();
		scriptTB.setSyntax("groovy");
		scriptTB.setHflex("true");
		scriptTB.setVflex("true");
		scriptTB.setParent(vb);
		
		Hbox hb = new Hbox();
		hb.setParent(vb);
		Button saveB = new Button("Update");
		saveB.setParent(hb);
		final Button revertB = new Button("Revert");
		revertB.setParent(hb);
		revertB.setVisible(false);
		revertB.setTooltiptext("This reverts selected interval discovery query back to its factory settings");

		saveB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				Listitem li = scriptsLB.getSelectedItem();
				if(li==null) {
					return;
				}
				String name = (String) li.getValue();
				// The stored script is reverted before the new text is written. Status and the
				// Revert button are then recomputed from the file.
				m.getIntegrationFile().revert(type.getPath(), name);		
				m.getIntegrationFile().update(type.getPath(), name, scriptTB.getValue());
				
				final String updatedLabel = createLabelWithStatus(name, m.getIntegrationFile(), type.getPath(), name);
				if(!li.getLabel().equals(updatedLabel)) {
					li.setLabel(updatedLabel);
				}
				showRevertButtonIfQueryIsModified(m.getIntegrationFile(), revertB, type.getPath(), name);
				ZKUtils.logUserAction("updated integration script", name + " from " + type.getPath());
				
				// Counts connected or refreshing datasources across all modules; with two or more,
				// the user may apply the scripts immediately.
				int onlineDatasourceCount = 0;
				for(Datasource ds : App.getData().getDatasources().values()) {
					if(ds.getStatus()==Datasource.Status.connected || ds.getStatus()==Datasource.Status.refreshing) {
						++onlineDatasourceCount;
					}
				}
				if(onlineDatasourceCount>1) {
					int response = Messagebox.show("Would you like to apply this script now?", "Integration Script Saved", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
					if(response==Messagebox.YES) {
						App.getData().applyIntegrationScripts(type);
					}
				} else {
					Messagebox.show("Changes have been saved", "Integration Script Saved", Messagebox.OK, Messagebox.INFORMATION);
				}
			}
		});

		revertB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				Listitem li = scriptsLB.getSelectedItem();
				String name = (String) li.getValue();
				m.getIntegrationFile().revert(type.getPath(), name);		
				scriptTB.setValue(m.getIntegrationFile().getScript(type.getPath(), name));

				final String updatedLabel = createLabelWithStatus(name, m.getIntegrationFile(), type.getPath(), name);
				if(!li.getLabel().equals(updatedLabel)) {
					li.setLabel(updatedLabel);
				}
				showRevertButtonIfQueryIsModified(m.getIntegrationFile(), revertB, type.getPath(), name);
				ZKUtils.logUserAction("revert integration script for " + name);
			}
		});
		
		scriptsLB.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				if(scriptsLB.getSelectedItem()==null) {
					scriptTB.setValue("");
				} else {
					String script = m.getIntegrationFile().getScript(type.getPath(), (String) scriptsLB.getSelectedItem().getValue());
					scriptTB.setValue(script);
					showRevertButtonIfQueryIsModified(m.getIntegrationFile(), revertB, type.getPath(), (String) scriptsLB.getSelectedItem().getValue());
				}
				removeB.setDisabled(scriptsLB.getSelectedItem()==null);
				saveB.setDisabled(scriptsLB.getSelectedItem()==null);
			}
		});
		// Selecting the first script and posting onSelect fills the editor as soon as the panel
		// opens.
		if(scriptsLB.getItemCount()>0) {
			scriptsLB.setSelectedIndex(0);
			Events.postEvent(Events.ON_SELECT,scriptsLB,null);
		}

		return ret;
	}

	/**
	 * Definition tab for a type: a description, persistent and status-bar flags for top-level
	 * types, and an icon chooser. Update writes every value through the module, throws an UPDATED
	 * type event, and refreshes the tree item's label and icon.
	 */
	private Tabpanel createTypeDefinitionTabpanel(final ObjectType type) {
		Tabpanel ret = new Tabpanel();
		
		Vbox vb = new Vbox();
		vb.setHflex("true");
		vb.setParent(ret);
		Toolbar toolbar = new Toolbar();
		Label toolbarLabel = new Label("Type : " + type.getPath());
		toolbarLabel.setParent(toolbar);
		toolbar.setHflex("true");
		toolbar.setParent(vb);
		
		Grid grid = new Grid();
		grid.setHflex("true");
		Columns cols = new Columns();
		cols.setParent(grid);
		cols.setSizable(true);
		
		Column nameColumn = new Column("Property");
		nameColumn.setParent(cols);
		nameColumn.setHflex("1");
		Column c = new Column("Value");
		c.setParent(cols);
		c.setHflex("2");
		
		Rows rows = new Rows();
		rows.setParent(grid);
		Row row = new Row();
		new Label("Description").setParent(row);
		final Textbox descTB = new Textbox();
		descTB.setHflex("true");
		descTB.setMultiline(true);
		descTB.setRows(6);
		descTB.setValue(type.getDescription());
		ZKUtils.addChangeModifier(descTB, null);
		descTB.setId("typeDescription");
		descTB.setParent(row);
		row.setParent(rows);
		// Both checkboxes exist for every type but are placed in rows only for top-level types, so
		// other types are saved with both flags unchecked.
		final Checkbox persistCB = new Checkbox();
		final Checkbox visibleCB = new Checkbox();
		if(type.isTopLevel()) {
			row = new Row();
			row.setParent(rows);
			Hlayout hl = new Hlayout();
			hl.setParent(row);
			new Label("Persistent").setParent(hl);
			ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png", "Objects of this type will be discovered when a datasource connects and will be maintained by the Surveyor data-layer", hl);
			persistCB.setParent(row);
			persistCB.setChecked(type.isPersistent());
			
			row = new Row();
			hl = new Hlayout();
			hl.setParent(row);
			new Label("Show in Status Bar").setParent(hl);
			ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png", "A count of these objects will be shown in the status bar and the datasource window", hl);
			visibleCB.setParent(row);
			row.setParent(rows);
			visibleCB.setChecked(type.isVisible());
		}
		row = new Row();
		new Label("Icon").setParent(row);
		Hbox hb = new Hbox();
		hb.setHflex("1");
		final Image iconImage = new Image(type.getIconPath());
		iconImage.setParent(hb);
		new Space().setParent(hb);
		final Combobox comboB = createTypeIconCombobox();
		comboB.setHflex("true");
		for(Comboitem ci : comboB.getItems()) {
			if(ci.getValue().equals(type.getIcon())) {
				comboB.setSelectedItem(ci);
			}
		}
		comboB.setParent(hb);
		// Previews the chosen icon at once; nothing is saved until Update is pressed.
		comboB.addEventListener(Events.ON_SELECT, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				iconImage.setSrc("/images/types/" + comboB.getValue());
			}
		});
		hb.setParent(row);
		row.setParent(rows);
		
		grid.setParent(vb);
		
		new Separator().setParent(vb);
		Button updateB = new Button("Update");
		updateB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {

			@Override
			public void onEvent(MouseEvent event) throws Exception {
				Module module = type.getModule();
				module.updateObjectType(type, descTB.getText().trim(), persistCB.isChecked(), visibleCB.isChecked(), comboB.getValue());
				Metric m = module.getMetrics(type);
				com.sl.surveyor.event.Events.throwEventAsynch(new ObjectTypeEvent(ObjectTypeEvent.UpdateType.UPDATED, ManageMetricsWindow.this, type));
				ZKUtils.resetChangeModifier(descTB);
				setObjectTypeTreeCellLabel(tree.getSelectedItem(), module, m);
			}
		});
		updateB.setParent(vb);
		
		return ret;
	}
	
	/**
	 * Lists graphic files in the web root's type image folder. The path's leading slash is dropped
	 * so that File resolves it relative to the web root. Each item's value is the bare file name.
	 */
	private Combobox createTypeIconCombobox() {
		Combobox cb = new Combobox();
		cb.setMold("rounded");
		File typeImageDir = new File(App.getWebRoot(), "/images/types/".substring(1));
		for(File file : typeImageDir.listFiles()) {
			if(!FileUtils.isGraphicFile(file)) {
				continue;
			}
			Comboitem ci = new Comboitem(file.getName());
			ci.setParent(cb);
			ci.setImage("/images/types/" + file.getName());
			ci.setValue(file.getName());
		}
		return cb;
	}
	
	/**
	 * Imports metrics from an uploaded zip. The file is validated and parsed, and the module it
	 * names must already exist. The dialog then picks metrics and the overwrite choice before the
	 * import runs. The type panel is redrawn only when the selected type belongs to the imported
	 * module and has the imported type path, compared ignoring case.
	 */
	public void importMetricsClicked() throws SuspendNotAllowedException, InterruptedException, IOException {
		final FileValidationService validator = FileValidationService.getInstance();
	    
	    Media media = Fileupload.get("Select a metrics file for import  ", "Import Metrics", true);
	    tree.focus();
	    if(media==null) {
	    	return;
	    }
	    
	    try {
	    	validator.validateFileUploadForZip(media);
	        byte[] zippedBytes = validator.validateAndReadZipFile(media);
	        validator.validateFileSize(zippedBytes, media.getName());
	    	
			Map<String,Object> args = new HashMap<>();
			MetricImport mi;
	
				mi = new MetricImport(zippedBytes);
				Module importingModule = App.getData().getModules().get(mi.getModuleName());
				if(importingModule==null) {
					throw new Exception("Module import: " + mi.getModuleName() + " does not exist");
				}
				
				args.put("metrics-import", mi);
				Window w = (Window) Executions.createComponents("manage_metrics_import_metrics.zul", null, args);
				w.setPage(this.getPage());
				ZKUtils.doModal(w);
				
				if(!ZKUtils.isCancelled(w, "metrics")) {
					@SuppressWarnings("unchecked")
					Collection<Metric> metrics = (Collection<Metric>) w.getAttribute("metrics");
					boolean overwrite = (Boolean) w.getAttribute("overwrite");
					ArrayList<EventMessage> conflicts = new ArrayList<>();
					App.getData().importMetrics(importingModule, metrics, mi, conflicts, overwrite);
					Treeitem selectedTreeItem = tree.getSelectedItem();
					if(selectedTreeItem != null && selectedTreeItem.getValue() instanceof ObjectType) {
						ObjectType selectedObjectType = (ObjectType) selectedTreeItem.getValue();
						if(selectedObjectType.getModule().getName().equals(mi.getModuleName())  && selectedObjectType.getPath().equalsIgnoreCase(mi.getObjectType())) {
							showTreeitem();
						}
					}
					if(conflicts.isEmpty()) {
						Messagebox.show("The metrics were imported successfully", "Import Metrics", Messagebox.OK, Messagebox.INFORMATION);
					} else {
						Window emw = new EventMessageWindow("Import Metrics", "The metrics were imported with the following messages:", conflicts);
						emw.setPage(this.getPage());
						emw.doOverlapped();
					}
					ZKUtils.logUserAction("import metrics", "from module " + importingModule.getName());
				}
			} catch (SecurityException e) {
				Messagebox.show("Invalid file format detected. Please select a valid file for upload.", "File Type Error", Messagebox.OK, Messagebox.ERROR);
				logger.warn("Security violation during metrics import: " + e.getMessage());
			} catch (Exception e) {
				if(e instanceof InterruptedException) {
					throw (InterruptedException) e;
				}
				logger.warn(e.getMessage());
				logger.debug("",e);
				Messagebox.show(e.getMessage(), "Import Metrics", Messagebox.OK, Messagebox.ERROR);
			}
	}
	
	/**
	 * Downloads the selected module as its name plus .zip; any other selection shows an error.
	 */
	public void exportModuleClicked() throws InterruptedException, IOException {
		Treeitem ti = tree.getSelectedItem();
		if(ti!=null && ti.getValue() instanceof Module) {
			Module m = (Module) ti.getValue();
			byte[] bytes = App.getData().exportModule(m);
			Filedownload.save(bytes, "application/zip", m.getName() + ".zip");
		} else {
			Messagebox.show("Select a module to export", "Export Module", Messagebox.OK, Messagebox.ERROR);
		}
		tree.focus();
	}
	

	/**
	 * Import a module from an uploaded package into the app. Overwriting an existing 
	 * module is allowed, but not an inactive one.
	 * @throws InterruptedException 
	 * @throws SuspendNotAllowedException 
	 * @throws IOException 
	 * 
	 */
	public void importModuleClicked() throws SuspendNotAllowedException, InterruptedException, IOException
	{
		FileValidationService validator = FileValidationService.getInstance();
		
		boolean isPredefined = false;
		byte[] zippedBytes;
		Media media = Fileupload.get ("Select a module file for import  ", "Import Module", true);
		
		tree.focus();
		
		if ( media == null)
		{
			return;
		}

		// Each upload check reports its own message and stops at the first failure; the extracted
		// zip is then kept as a map from entry name to bytes.
		try {
			validator.validateFileUploadForZip(media);
		} catch (SecurityException e) {
			Messagebox.show("Invalid file format detected. Please select a valid file for upload.", "File Type Error", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		try {
			zippedBytes = validator.validateAndReadZipFile(media);
			validator.validateFileSize(zippedBytes, media.getName());
		} catch (SecurityException e) {
			Messagebox.show(e.getMessage(), "Import Module", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		Map<String, byte[]> moduleMap;
		try {
			moduleMap = validator.safelyExtractZipToMap(zippedBytes);
		} catch (SecurityException e) {
			Messagebox.show("Security error: " + e.getMessage(), "Import Module", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		// module.properties must supply the name, full name and version, and version.properties
		// the version that exported the package; if either file is missing, the import stops.
		byte[] versionByte = moduleMap.get("version.properties");
		byte[] modulePropByte = moduleMap.get("module.properties");
		
		String moduleName = "";
		String moduleFullName = "";
		String moduleVersion = "";
		String importVersion = "2.5.2"; 
		
		if (modulePropByte != null)
		{
			InputStream in = new ByteArrayInputStream(modulePropByte);
			Properties props = new Properties();
			props.load(in);
			
			moduleName = props.getProperty("name").trim();
			moduleFullName = props.getProperty("fullname").trim();
			moduleVersion = props.getProperty("version").trim();
			isPredefined = "true".equals(props.getProperty("predefined"));
		}
		else {
			Messagebox.show("No module properties file exists in this package", "Import Module", Messagebox.OK, Messagebox.ERROR);

			return;
		}
		
		if (versionByte != null)
			importVersion = CurrentVersion.getVersion(versionByte);
		else {
			Messagebox.show("No version file exists in this package", "Import Module", Messagebox.OK, Messagebox.ERROR);
			return;

		}

		String minImportableVersionId = "2.7.0";
		VersionStringComparator comp = new VersionStringComparator();

		// Packages older than the minimum version string are refused; VersionStringComparator
		// orders the two strings.
		if (comp.compare(importVersion, minImportableVersionId) < 0)
		{
			Messagebox.show("The version " + importVersion
					+ " is too old to import.",
					"Import Module", Messagebox.OK,
					Messagebox.ERROR);
			return;
		}

		// An inactive module of the same name cannot be overwritten.
		if (App.getData().getInactiveModules().contains(moduleName))
		{
			Messagebox.show("You cannot overwrite an inactive module.\n"
					+ "Activate or delete that module before trying again.", "Import Module", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		String stage = null;
		
		try
		{			
			String warning = null;
			// A package from a newer version only adds a warning to the dialog; it is not refused.
			if (CurrentVersion.getId().equals(importVersion) == false && CurrentVersion.isEarlierThan(importVersion))
				warning = "You are trying to import this module from a more recent version of Surveyor, " + importVersion
							+ ". This might fail due to features not present in your version.";
						
			// stage names the step reported in the outer error message.
			stage = "importing global metrics";

			stage = "reading module";
			
			final String IMPORT_ACTION = "action"; 
			
			final Window importOptionsWin = new Window("Import Module", "normal", true);
			importOptionsWin.setPosition("center");
			importOptionsWin.setWidth("500px");
			
			Vbox vb = new Vbox(); vb.setParent(importOptionsWin); vb.setHflex("true");
			Groupbox gb = new Groupbox(); gb.setParent(vb); gb.setHflex("true");
		
			Vbox vb2 = new Vbox(); vb2.setParent(gb); vb2.setHflex("true");
			new Label("Module Id: " + moduleName ).setParent(vb2);
			new Label("Module Name: " + moduleFullName ).setParent(vb2);
			new Label("Module Version: " + moduleVersion ).setParent(vb2);
			new Label("Surveyor Version: " + importVersion ).setParent(vb2);
			
			final Checkbox cb = new Checkbox(); cb.setLabel("Import all global metrics?");
			
			if (warning != null)
				new Label(warning).setParent(vb2);
			
			final Radiogroup rg = new Radiogroup();
			
			Module existingModule = App.getData().getModules().get(moduleName);
			
			// For a predefined existing module the user chooses between replace and update, with
			// replace preselected; every other case uses replace. The chosen option is kept as a
			// window attribute.
			if ( existingModule != null)
			{
				if (existingModule.isPredefined() )
				{
					new Label("The predefined module " + moduleName + " can be completely replaced or you can just import the changes.").setParent(vb);
					
					rg.setParent(vb);
					rg.setOrient("vertical"); 
				
					final Radio replace = new Radio("Replace existing module entirely"); 
					final Radio update = new Radio("Import changes, clearing existing user changes"); 
					replace.setValue("replace");
					update.setValue("update");
					replace.setParent(rg);
					update.setParent(rg);
					replace.setChecked(true);
					importOptionsWin.setAttribute(IMPORT_ACTION, ModuleImportExport.ImportOption.REPLACE);
					
					rg.addEventListener("onCheck", new EventListener<Event>()
					{

						public void onEvent(Event event) throws Exception
						{
							if (replace.isChecked())
								importOptionsWin.setAttribute(IMPORT_ACTION, ModuleImportExport.ImportOption.REPLACE);
							else
								importOptionsWin.setAttribute(IMPORT_ACTION, ModuleImportExport.ImportOption.UPDATE);
						}
					});
				}
				else 
				{
					new Label("The module " + moduleName + " already exists. Replace it?").setParent(vb);
					importOptionsWin.setAttribute(IMPORT_ACTION, ModuleImportExport.ImportOption.REPLACE);
				}
			}
			else 
			{
				new Label("Would you like to import this module?").setParent(vb);
				importOptionsWin.setAttribute(IMPORT_ACTION, ModuleImportExport.ImportOption.REPLACE);
			}

			Separator s = new Separator();	s.setBar(true);	s.setParent(vb);
			
			Hbox buttonBox = new Hbox(); buttonBox.setStyle("margin-left:auto; margin-right:auto"); buttonBox.setParent(vb);
			
			final Button yes = new Button("Yes"); yes.setWidth("60px"); yes.setParent(buttonBox);
			final Button no = new Button("No"); no.setWidth("60px"); no.setParent(buttonBox);

			// Yes records the global-metrics checkbox as an attribute. No detaches the window and
			// clears all attributes, which is how a declined import is recognised after doModal.
			EventListener<MouseEvent> el = new EventListener<MouseEvent>()
			{
				public void onEvent(MouseEvent event) throws UiException
				{	
					if (event.getTarget() == yes)
					{
						importOptionsWin.setAttribute("import-all-globals", cb.isChecked());
					}
					else {
						importOptionsWin.detach();
						importOptionsWin.getAttributes().clear();
					}
					
					importOptionsWin.detach();
				}
			};
			
			no.addEventListener(Events.ON_CLICK, el);
			yes.addEventListener(Events.ON_CLICK, el);
			
			importOptionsWin.setPage(this.getPage());
		
			yes.setFocus(true);
			
			ZKUtils.doModal(importOptionsWin);
			
			// the attributes are cleared when the user declines the import
			if (importOptionsWin.getAttributes().isEmpty())
			{
				return;
			}

			ModuleImportExport.ImportOption importAction = (ModuleImportExport.ImportOption) importOptionsWin.getAttribute(IMPORT_ACTION);

			try {
				List<EventMessage> conflicts = new ArrayList<EventMessage>();
				// The UPDATE option imports only changes; otherwise the module is replaced. The
				// tree is then rebuilt and either success or the conflicts are shown.
				Module newModule = App.getData().importModule(moduleName, importVersion, isPredefined, moduleMap, importAction == ModuleImportExport.ImportOption.UPDATE, conflicts);	
				rebuildTree();

				showTreeitem();

				if (conflicts.isEmpty())
				{
					EventListener<Event> doNothing = new EventListener<Event>() {
						public void onEvent(Event event) throws Exception {	
						}
					};
					Messagebox.show(newModule.getFullName() + " was imported successfully", "Import Module", Messagebox.OK, Messagebox.INFORMATION, doNothing);
				}
				else {
					Window w = new EventMessageWindow("Import Conflicts", "The module was imported with the following messages:", conflicts);
					w.setPage(this.getPage());
					w.doOverlapped();
				}

				ZKUtils.logUserAction("import module", newModule.getName());

			} catch (Exception e) {
				Messagebox.show(e.getMessage(), "Import Module", Messagebox.OK, Messagebox.ERROR);
			}
		}
		catch (Exception ee)
		{
			if (ee instanceof InterruptedException)
			{
				throw (InterruptedException)ee;
			}
			logger.warn(ee.getMessage());
			logger.debug("", ee);
			Messagebox.show("Error " + stage + ": " + ee.getMessage(), "Import Module", Messagebox.OK, Messagebox.ERROR);
		}
	}

	
	/**
	 * Filter editor with a datasource condition and, for metrics or non-top-level types, an object
	 * condition. With m null it edits the type's own filter, the one matching an empty metric
	 * path. Otherwise it follows metricTree and edits the filter of the selected metric. The
	 * matched query is kept in the Update button's query attribute.
	 */
	private Tabpanel createFilterTabpanel(final Tree metricTree, final ObjectType type, final Metric m)
	{
		Tabpanel ret = new Tabpanel();
		
		final Module module = type.getModule();
		
		Vbox vb = new Vbox(); vb.setHflex("true"); vb.setParent(ret);
		
		Toolbar toolbar = new Toolbar(); 
		final Label toolbarLabel = new Label(getMetricFilterLabel(type, m)); 
		toolbarLabel.setParent(toolbar);toolbarLabel.setHflex("true");
		
		toolbar.setParent(vb);
		
		final Grid grid = new Grid(); grid.setHflex("true");
		Columns cols = new Columns(); cols.setParent(grid); cols.setSizable(true);
		
		Column nameColumn = new Column("Property"); nameColumn.setWidth("30%"); nameColumn.setParent(cols);
		Column valueColumn = new Column("Value"); valueColumn.setWidth("70%"); valueColumn.setParent(cols);
		
		Rows rows = new Rows(); rows.setParent(grid);
		
		final JSConditionEditor dsCondition = new JSConditionEditor(module, null).init();
		final JSConditionEditor tloCondition = new JSConditionEditor(module, type).init();
		
		Row row = new Row(); new Label("Datasource Condition").setParent(row); 
		dsCondition.setWidth("95%"); dsCondition.setParent(row); row.setParent(rows);
		
		// A top-level type's own filter gets no object-condition row. tloCondition is still read
		// by Update and stays empty in that case.
		if (m != null || !type.getParent().isRoot() )
		{
			Row row1 = new Row(); new Label(StringUtils.capitalize(type.getTopLevel().getName()) +  " Condition").setParent(row1); 
			tloCondition.setWidth("95%"); tloCondition.setParent(row1); row1.setParent(rows);
		}	
				
		grid.setParent(vb);
		
		Hbox hb = new Hbox(); hb.setParent(vb);
		
		final Button updateB = new Button("Update"); updateB.setParent(hb); updateB.setDisabled(true);
		final Button revertB = new Button("Revert"); revertB.setParent(hb); revertB.setTooltiptext("This reverts the filter back to its factory settings"); 
		
		// Any edit in either condition enables Update.
		tloCondition.addEventListener(Events.ON_CHANGE, new EventListener(){
			public void onEvent(Event event) throws Exception
			{
				updateB.setDisabled(false);	
			}
		});
		
		dsCondition.addEventListener(Events.ON_CHANGE, new EventListener(){
			public void onEvent(Event event) throws Exception
			{
				updateB.setDisabled(false);	
			}
		});
		
		if (m == null)
		{
			// A probe query with an empty metric path; FILTERS.matches uses it to find the
			// type-level filter.
			SqlQuery temp = new SqlQuery(null, "", null, null, null, null, null);
			
			for (SqlQuery q: module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS))
			{
				if (SqlQueryFile.QueryType.FILTERS.matches(temp, q) == false)
				{
					continue;
				}
				dsCondition.setValue(q.getDatasourceCondition());
				tloCondition.setValue(q.getObjectCondition());
				
				updateB.setAttribute("query", q);
				showRevertButtonIfQueryIsModified(module.getQueryFile(), revertB, q, SqlQueryFile.QueryType.FILTERS ,type.getPath());
				break;
			}
			// Revert is visible only for a user-modified filter, and it is hidden when the type
			// has no filter at all.
			if (updateB.getAttribute("query") != null)
			{
				showRevertButtonIfQueryIsModified(module.getQueryFile(), revertB, (SqlQuery) updateB.getAttribute("query"), SqlQueryFile.QueryType.FILTERS ,type.getPath());
			}
			else
			{
				revertB.setVisible(false);
			}
		}
		else {
			updateB.setDisabled(true);
			revertB.setDisabled(true);
		
			// In metric mode every metric tree selection clears both conditions and disables them
			// when the root or nothing is selected. It then loads the filter whose path matches
			// the selected metric.
			metricTree.addEventListener("onSelect", new EventListener()
			{
				public void onEvent(Event event) throws Exception
				{
					updateB.removeAttribute("query");
					
					Metric m = null;
					if (metricTree.getSelectedItem() != null)
						m = (Metric) metricTree.getSelectedItem().getValue();
					
					boolean isValidMetricSelection = m != null && !m.isRoot();
	
					updateB.setDisabled(true);
					revertB.setDisabled(false);
					dsCondition.setDisabled(!isValidMetricSelection);
					dsCondition.setValue(null);
					tloCondition.setDisabled(!isValidMetricSelection);
					tloCondition.setValue(null);
	
					toolbarLabel.setValue(getMetricFilterLabel(type, m));
					
					if (isValidMetricSelection)
					{	
						// Metric filters are matched by the metric path without its leading slash,
						// so /cpu/busy is probed as cpu/busy.
						SqlQuery temp = new SqlQuery(null, m.getPath().substring(1), null, null, null, null, null);
						
						for (SqlQuery q:
							module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS))
						{
							if (SqlQueryFile.QueryType.FILTERS.matches(temp, q) == false) 
							{
								continue;
							}
							dsCondition.setValue(q.getDatasourceCondition());
							tloCondition.setValue(q.getObjectCondition());
							
							updateB.setAttribute("query", q);
							showRevertButtonIfQueryIsModified(module.getQueryFile(), revertB, q, SqlQueryFile.QueryType.FILTERS ,
									type == null ? null: type.getPath());
							
							break;
						}
						
						if (updateB.getAttribute("query") != null)
						{
							showRevertButtonIfQueryIsModified(module.getQueryFile(), revertB, (SqlQuery) updateB.getAttribute("query"), SqlQueryFile.QueryType.FILTERS, 
									type == null ? null: type.getPath());
						}
						else {
							revertB.setVisible(false);
						}
					}
					else {
						updateB.setDisabled(true);
						revertB.setDisabled(true);
						dsCondition.setDisabled(true);
						tloCondition.setDisabled(true);
					}
				}
			});
		}
		
		updateB.setDisabled(true);
		updateB.addEventListener("onClick", new EventListener<MouseEvent>(){

			public void onEvent(MouseEvent event) throws Exception
			{
				// Blank means both conditions are empty after trimming. With no query and some
				// text a filter is added; with a query and blank text it is removed; with a query
				// and text it is updated. No query with blank text changes nothing but resets the
				// button state.
				boolean bothNull = tloCondition.getValue().trim().length() == 0 && dsCondition.getValue().trim().length() == 0;
				SqlQuery existingQuery = (SqlQuery)updateB.getAttribute("query");
				
				Metric selectedMetric = null;
				if (metricTree != null && metricTree.getSelectedItem() != null)
					selectedMetric = (Metric) metricTree.getSelectedItem().getValue();
				
				if (existingQuery == null && !bothNull)
				{
					// With no metric selected, the filter is added under an empty metric path,
					// which makes it the type-level filter.
					String metricPath = selectedMetric == null ? "" : selectedMetric.getPath();
					SqlQuery addedQuery = module.getQueryFile().addFilter(metricPath, dsCondition.getValue(), tloCondition.getValue(), type.getPath());
					updateB.setAttribute("query", addedQuery);
					existingQuery = addedQuery;
					
					ModuleFilterUpdate ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.ADDED, ManageMetricsWindow.this, type, selectedMetric, module);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
				}
				else if (existingQuery != null && bothNull)
				{
					module.getQueryFile().removeQuery(type.getPath(), existingQuery, SqlQueryFile.QueryType.FILTERS);
					updateB.removeAttribute("query");

					ModuleFilterUpdate ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.REMOVED, ManageMetricsWindow.this, type, selectedMetric, module);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
				}
				else if (existingQuery != null && !bothNull)
				{
					// The object condition is stored in the query's description field; revert
					// reads it back from getDescription.
					module.getQueryFile().updateSql(existingQuery, dsCondition.getValue().trim());
					module.getQueryFile().updateSqlDesc(existingQuery, tloCondition.getValue().trim());
					
					ModuleFilterUpdate ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.UPDATED, ManageMetricsWindow.this, type, selectedMetric, module);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
				}
				
				updateB.setDisabled(true);
				tloCondition.resetChanged();
				dsCondition.resetChanged();

				if (existingQuery != null)
				{
					showRevertButtonIfQueryIsModified(module.getQueryFile(), revertB, existingQuery, SqlQueryFile.QueryType.FILTERS, type == null? null: type.getPath());
					
					if (metricTree != null)
					{
						Treeitem ti = metricTree.getSelectedItem();
						if (ti != null)
						{
							setMetricTreeCellLabel(ti);
						}
					}
				}
				
				// Logs the metric given when the panel was built, not the metric currently
				// selected.
				String metricPath = " ";
				if (m != null)
					metricPath = m.getPath();
				
				ZKUtils.logUserAction("update filters", module.getName() + ", " + metricPath);
			}
		});
		
		revertB.addEventListener("onClick", new EventListener()
		{
			public void onEvent(Event event) throws Exception
			{
				// Without a stored query, the selected metric's path minus its leading slash is
				// used to find the filter to revert.
				SqlQuery q = (SqlQuery)updateB.getAttribute("query");
				
				if (q == null)
				{
					Metric m = null;
					if (metricTree != null && metricTree.getSelectedItem() != null)
						m = (Metric) metricTree.getSelectedItem().getValue();
					
					q = new SqlQuery(null, m.getPath().substring(1), null, null, null, null, null);
				}
				
				// After the revert the filter is looked up again. If none remains, as with a
				// user-created filter, the fields clear and a REMOVED event is thrown; otherwise
				// an UPDATED event is thrown.
				module.getQueryFile().revertQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
				
				SqlQuery updatedQuery = null;
				for (SqlQuery q2: module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS))
				{
					if (SqlQueryFile.QueryType.FILTERS.matches(q2, q))
					{
						updatedQuery = q2;
						break;
					}
				}

				if (updatedQuery == null)
				{
					dsCondition.setValue("");
					tloCondition.setValue("");
					updateB.removeAttribute("query");
				}
				else {
					dsCondition.setValue(updatedQuery.getSql() != null? updatedQuery.getSql(): "");
					tloCondition.setValue(updatedQuery.getDescription() != null ? updatedQuery.getDescription(): "");
				}
				tloCondition.resetChanged();
				dsCondition.resetChanged();
				revertB.setVisible(false);

				if (metricTree != null)
				{
					Treeitem ti = metricTree.getSelectedItem();
					if (ti != null)
					{
						setMetricTreeCellLabel(ti);
					}
				}
				
				ZKUtils.logUserAction("revert filters", module.getName() + ", " + type + ":" + m);
				
				ModuleFilterUpdate ev;
				if (updatedQuery == null) 
				{
					ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.REMOVED, ManageMetricsWindow.this, type, m, module);
				}
				else
				{
					ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.UPDATED, ManageMetricsWindow.this, type, m, module);
				}
				com.sl.surveyor.event.Events.throwEventAsynch(ev);
			}
		});

		return ret;
	}


	/**
	 * Toolbar text: the metric path when a metric is known, otherwise the type.
	 */
	private String getMetricFilterLabel(ObjectType type, Metric m)
	{
		return (m != null ? "Metric : " + m.getPath() : "Type: " + type);
	}

	////////////////////////////// Discovery *PROPERTY* query functions ///////////////////////////////////
	private void showInfoImage(ObjectType t, Metric m, Hbox nameBox) {
		nameBox.getChildren().clear();
		Label l = new Label("Existing support for this metric:" );
		l.setParent(nameBox);
		if (m.getRoot().getModule().isMetricQueryDeleted(t, m)) {
			Image infoImage =new Image("/images/info.gif");
			infoImage.setTooltiptext("A predefined query has been removed from this list");
			infoImage.setParent(nameBox);
		}
	}

	/**
	 * Rebuilds the add popup for one query type, under an id that includes the type, so panels for
	 * different query types keep separate popups. Each existing group gets a submenu of the
	 * schemas that lack a query in that group, with null standing for Any Schema. For
	 * non-top-level types every schema is listed, with platforms offered inside. A final New Query
	 * Group entry lists all schemas.
	 */
	private void rebuildDiscoveryAddPopup(final Module m,
                                          final Listbox namesLB, final QueryType queryType, final ObjectType ot) {
        final String typePath = ot == null ? null : ot.getPath();
        Component c = getFellowIfAny("discoveryPropAddEntryPopup" + queryType);
        if ( c != null ) c.setParent(null);

        Map<String, List<SqlQuery>> nameToQueryMap = createNameToQueryMap(m, ot, queryType);

        Popup addPopup = new Menupopup();
        addPopup.setId("discoveryPropAddEntryPopup" + queryType);
        addPopup.setParent(this);

        final EventListener addQueryListener = new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Menuitem mitem = (Menuitem) event.getTarget();
                String schema = (String) mitem.getAttribute("schema");
                String platform = (String) mitem.getAttribute("platform");
                String queryGroup = (String) mitem.getAttribute("queryName");

                // Schema, group and platform come from the clicked item's attributes; a null group
                // makes addDiscoveryQuery prompt for a new group name.
                addDiscoveryQuery(m, namesLB, ot, queryType, schema, queryGroup, platform, null, null, null);
                // assume a new query group was created - at least put one under it
                if (queryGroup == null) {
                    mitem.setParent(null); // this deallocates the menu entry
                }
            }
        };

        for (Map.Entry<String, List<SqlQuery>> entry : nameToQueryMap.entrySet()) {
            Menu mnu = new Menu(entry.getKey());
            mnu.setParent(addPopup);

            List<String> remainingSchemas = m.getQueryFile().getSchemaNames();
            remainingSchemas.add(0, null);
            Collection<String> schemasDefinedForQuery = new ArrayList<String>();
            // Schemas are filtered only for top-level types or when there is no type; sub-types
            // repeat every schema and filter by platform inside createAddNamedQueryMenuitem.
            if (ot == null || ot.isTopLevel()) {
                for (SqlQuery q : entry.getValue()) {
                    schemasDefinedForQuery.add(q.getSchema());
                }
            }
            new Menupopup().setParent(mnu);

            remainingSchemas.removeAll(schemasDefinedForQuery);
            for (String schema : remainingSchemas) {
                createAddNamedQueryMenuitem(addQueryListener, schema,
                        mnu.getLabel(), ot, entry.getValue()).setParent(mnu.getMenupopup());
            }
        }

        // and... a new "name" option!
        Menu mnu = new Menu("<New Query Group>");
        mnu.setParent(addPopup);
        new Menupopup().setParent(mnu);
        List<String> schemas = m.getQueryFile().getSchemaNames();
        schemas.add(0, null);
        for (String schema : schemas) {
            createAddNamedQueryMenuitem(addQueryListener, schema, null, ot, new HashSet<SqlQuery>()).setParent(mnu.getMenupopup());
        }
    }

	/**
	 * Groups the queries of one type and query type by group name, which is stored as the metric
	 * path. The LinkedHashMap keeps groups in the order their first query appears.
	 */
	private Map<String, List<SqlQuery>> createNameToQueryMap(Module m, ObjectType ot, QueryType type) {
		Map<String, List<SqlQuery>> nameToQueryMap = new LinkedHashMap<String, List<SqlQuery>>();
		for (SqlQuery q : m.getQueryFile().getQueries(
                ot == null ? null : ot.getPath(), type)) {
			List<SqlQuery> namedQueries = nameToQueryMap.get(q.getMetricPath());
			if (namedQueries == null) {
				namedQueries = new ArrayList<SqlQuery>();
				nameToQueryMap.put(q.getMetricPath(), namedQueries);
			}
			namedQueries.add(q);
		}
		return nameToQueryMap;
	}

    ////////////////////////////////// Position query functions ///////////////////////////////////////////
    static Listbox createMetricTypeListbox() {
        Listbox lb = new Listbox();
        lb.setMold("select");
        new Listitem("series", Series.class).setParent(lb);
        new Listitem("multi-series", SeriesArray.class).setParent(lb);
        new Listitem("properties", PropertyData.class).setParent(lb);
        new Listitem("table", TableData.class).setParent(lb);

        return lb;
    }

    /////////////////////// Position properties controls ///////////////////////////

    private void createSeriesRelatedRows(Metric m, Rows rows) {
        createUnitsRow(m, rows);
        createIvlDependentRow(m, rows);
    }

    /**
     * Adds a labelled row with the ids row_ plus label and metric plus label. The Update handler
     * finds widgets by the second id, and a data-type change removes rows by the first. Input
     * widgets and checkboxes are disabled when the root's module differs from the metric's own
     * module.
     */
    private Row createRow(String label, HtmlBasedComponent widget,
                          Metric m, Rows rows) {
        Row row = new Row();
        row.setId("row_" + label);
        new Label(label).setParent(row);
        widget.setId("metric" + label);

        if ( m.getRoot().getModule() != m.getModule() ) {
            if (widget instanceof InputElement) {
                ((InputElement) widget).setDisabled(true);
            } else if ( widget instanceof Checkbox) {
                ((Checkbox) widget).setDisabled(true);
            }
        }

        ZKUtils.addChangeModifier(widget, "onChange");
        widget.setParent(row);
        row.setParent(rows);

        return row;
    }

	/**
	 * The widget id becomes metricUnits, which the definition Update handler looks up.
	 */
	private void createUnitsRow(Metric m, Rows rows) {
		createRow("Units", new Textbox( m.getUnits()), m, rows);
	}

	/**
	 * The widget id becomes metricInterval Dependent, space included, which the definition Update
	 * handler looks up.
	 */
	private void createIvlDependentRow(Metric m, Rows rows ) {
		Checkbox cb = new Checkbox();
		cb.setChecked(m.isIntervalDependent());
		ZKUtils.addChangeModifier(cb, "onCheck");
		createRow("Interval Dependent", cb, m, rows);
	}

    //////////////////////////////////// Module details ///////////////////////////////////

    void show( final Module m) {
        // Shows the module panel with one tab per section, adding Functions only for web API
        // modules. Panels start empty, and createModuleTab fills each on first selection. The
        // remembered tab falls back to General when none is stored, or when Functions is
        // remembered for a module without it.
        removePanel();

        if ( m == null ) return;

        Tabbox tabbox = new Tabbox();
        tabbox.setParent(mainPanel);
        tabbox.setVflex("true");

        String currentTab = (String) getAttribute("current-module-tab");
        if ( currentTab == null || ( currentTab.equals("Functions") && !m.isWebAPI() ))
            setAttribute("current-module-tab" , "General");

        Tabs tabs = new Tabs();
        tabs.setParent(tabbox);
        Tabpanels tabPanels = new Tabpanels();
        tabPanels.setParent(tabbox);
        String[] tabStrs = {
                "General", "Schemas", "Intervals", "Discovery", "Macros"};
        List<String> tabNamesList = new ArrayList<String>();
        tabNamesList.addAll(Arrays.asList(tabStrs));
        if ( m.isWebAPI() ) {
            tabNamesList.add("Functions");
        }

        for ( String tabName : tabNamesList ) {
            createModuleTab(tabName, tabs, m );
            Tabpanel tp = new Tabpanel();
            tp.setVflex("true");
            if ( tabName.equals("Discovery")) {
                tp.setStyle("padding:0px");
            }
            tp.setParent(tabPanels );
        }

        tabbox.addEventListener("onSelect", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                setAttribute("current-module-tab", tabbox.getSelectedTab().getLabel());
            }
        });
    }

    /**
     * Intervals tab: a list of interval-discovery queries, one per schema, with Add, Remove and
     * Re-assign, and Discovery and Summary Types editors below it. addSchemas holds the schemas
     * still lacking a query, with null for Any Schema. It shrinks on add, grows on remove, and
     * drives the add popup.
     */
    private Tabpanel createModuleIntervalsTabpanel(final Module m) {
        Tabpanel ret = new Tabpanel();
        Vbox vb = new Vbox();
        vb.setParent(ret);

        vb.setHflex("true");
        vb.setVflex("true");
        new Label("Interval queries are defined for the following schemas").setParent(vb);
        Hbox schemaHB = new Hbox();
        schemaHB.setParent(vb);
        schemaHB.setHflex("true");
        final Listbox schemaLB = new Listbox();
        schemaLB.setHflex("true");
        schemaLB.setHeight("100px");
        schemaLB.setParent(schemaHB);
        final List<String> addSchemas = m.getQueryFile().getSchemaNames();
        addSchemas.add(0, null);

        for (SqlQuery q : m.getQueryFile().getIntervalDiscoveryQueries()) {
            String label = q.getSchema() == null ? "Any Schema" : q.getSchema();
            // The status mark comes from the interval query. When that query has none, the status
            // of the schema's summary-type query is used instead.
            String updatedLabel = createLabelWithStatus(label, m.getQueryFile(), q, QueryType.INTERVALS, null);
            if ( label.equals(updatedLabel)) {
                updatedLabel = createLabelWithStatus(label, m.getQueryFile(), q, QueryType.SUMMARY_TYPES, null);
            }

            Listitem li = new Listitem(updatedLabel, q);
            li.setParent(schemaLB);
            addSchemas.remove(q.getSchema());
        }

        Space s =new Space();
        s.setParent(schemaHB);
        s.setWidth("5px");

        Vbox schemaVB = new Vbox();
        schemaVB.setParent(schemaHB);
        final Button addB = new Button("Add");
        addB.setWidth("90px");
        addB.setParent(schemaVB);
        addB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                buttonAction = "add";
            }
        });
        final Button removeSchemaB = new Button("Remove");
        removeSchemaB.setParent(schemaVB);
        removeSchemaB.setDisabled(true);
        removeSchemaB.setWidth("90px");
        final Button moveB = new Button("Re-assign");
        moveB.setWidth("90px");
        moveB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                buttonAction = "move";
            }
        });
        moveB.setParent(schemaVB);

        Component c = getFellowIfAny("ivlAddSchemaPopup");
        if ( c != null )
            c.setParent(null);

        // With every schema already covered, Add and Re-assign are disabled and no popup is built.
        if ( addSchemas.isEmpty() ) {
            addB.setDisabled(true);
            moveB.setDisabled(true);
        } else {
            rebuildIntervalDiscoveryAddPopup(m, schemaLB, addSchemas);
        }

        removeSchemaB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listitem li = schemaLB.getSelectedItem();
                SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().removeIntervalDiscoveryQuery(q);
                // Removing a schema's interval query also removes its summary-type query, and the
                // schema returns to the add list.
                m.getQueryFile().removeSummaryTypeQuery(q.getSchema());
                li.setParent(null);
                removeSchemaB.setDisabled(true);
                addSchemas.add(q.getSchema());
                rebuildIntervalDiscoveryAddPopup(m, schemaLB, addSchemas);
                addB.setDisabled(false);
                Events.postEvent("onSelect", schemaLB , null );
                ZKUtils.logUserAction("remove interval", (q.getSchema() == null ? "Any Schema" :
                        q.getSchema()) + " from " + m.getName());
            }
        });

        addB.setPopup("ivlAddSchemaPopup");
        moveB.setPopup("ivlAddSchemaPopup");

		// The shared query popup's listbox attribute is overwritten by whichever panel was built
		// last, so copy and paste act on that list.
		schemaLB.setContext("MM_queryPopup");
		getFellow("MM_queryPopup").setAttribute("listbox", schemaLB);
		schemaLB.setAttribute("paster", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Pasting adds an interval query with the copied schema, SQL and processors;
				// addIntervalDiscoveryQuery prompts for another schema when the copied one is
				// taken.
				SqlQuery sourceQuery = (SqlQuery) arg;
				addIntervalDiscoveryQuery(m, schemaLB,
                        addSchemas, sourceQuery.getSchema(), sourceQuery.getSql(), sourceQuery.getProcessors());
			}
        });

		// sql files
        Tabbox tabbox = new Tabbox();
        tabbox.setVflex("true");
        tabbox.setHflex("true");
        tabbox.setParent(vb);
        new Tabs().setParent(tabbox);
        new Tab("Discovery").setParent(tabbox.getTabs());
        new Tab("Summary Types").setParent(tabbox.getTabs());
        new Tabpanels().setParent(tabbox);

        final SqlQueryFile queryFile = m.getQueryFile();
		Tabpanel queryTP = new Tabpanel();
        queryTP.setVflex("true");
        queryTP.setParent(tabbox.getTabpanels());
        Vbox queryVB = new Vbox();
        queryVB.setVflex("true");
        queryVB.setParent(queryTP);
        queryVB.setHflex("true");
        new Label("Interval Discovery Query for this schema:").setParent(queryVB);
        final Codemirror queryTB = new Codemirror();
        queryTB.setParent(queryVB);
        queryTB.setHflex("true");
        queryTB.setVflex("true");

        final ColumnProcessorBox procBox = new ColumnProcessorBox();
        procBox.setParent(queryVB);
        
        Hbox hb = new Hbox();
        hb.setParent(queryVB);
        final Button updateB = new Button("Update" );
        updateB.setParent(hb);
        updateB.setDisabled(true);
        final Button revertB = new Button("Revert" );
        revertB.setParent(hb);
        revertB.setVisible(false);
        revertB.setTooltiptext("This reverts selected interval discovery query back to its factory settings");

        schemaLB.addEventListener("onSelect", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                if ( schemaLB.getSelectedItem() == null ) {
                    queryTB.setValue("");
                    procBox.setMappings(null);
                } else {
                    SqlQuery q = (SqlQuery) schemaLB.getSelectedItem().getValue();
                    queryTB.setValue(q.getSql());
                    procBox.setMappings(q.getProcessors());
                    showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.INTERVALS, null);
                }
                updateB.setDisabled(schemaLB.getSelectedItem() == null);
                removeSchemaB.setDisabled(schemaLB.getSelectedItem() == null);
            }
        });
        // Saves the SQL, and the processors only when the processor box reports a change, then
        // refreshes the label's status mark and the Revert button.
        updateB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listitem li = schemaLB.getSelectedItem();
                SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().updateSql(q, queryTB.getValue());
                if (procBox.isChanged()) {
                    m.getQueryFile().updateProcessors(q, procBox.getMappings());
                    procBox.setChanged(false);
                }
                String schemaName = q.getSchema() == null ? "Any Schema" : q.getSchema();
                setListitemLabel(li, schemaName, m.getQueryFile(), QueryType.INTERVALS, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.INTERVALS, null);
                ZKUtils.logUserAction("update interval discovery query", schemaName + " for " + m.getName());
            }
        });

        revertB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listitem li = schemaLB.getSelectedItem();
                SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().revertQuery(null, q, QueryType.INTERVALS);
                queryTB.setValue(q.getSql());
                procBox.setMappings(q.getProcessors());
                // After the interval query is reverted, the label is recomputed from the status of
                // the summary-type query with the same schema.
                SqlQuery typeQ = null;
                if ( li != null ) {
                    for (SqlQuery sq : m.getQueryFile().getSummaryTypesQueries()) {
                        if (Utils.equals(sq.getSchema(), q.getSchema())) {
                            typeQ = sq;
                            break;
                        }
                    }
                }
                String typeSchemaName = typeQ.getSchema() == null ? "Any Schema" : typeQ.getSchema();
               setListitemLabel(li, typeSchemaName, m.getQueryFile(), QueryType.SUMMARY_TYPES, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.INTERVALS, null);
               ZKUtils.logUserAction("revert interval discovery query", typeSchemaName + " for " + m.getName());
           }
        });

        createSummaryTypesPanel(m, schemaLB).setParent(tabbox.getTabpanels());
        if ( schemaLB.getItemCount() > 0 ) {
            schemaLB.setSelectedIndex(0);
            Events.postEvent("onSelect", schemaLB, null);
        }

        return ret;
    }


    /**
     * Recreates the Add popup with one item per schema still lacking an interval query, replacing
     * any previous popup that has the same id.
     */
    private void rebuildIntervalDiscoveryAddPopup(final Module m,
                                                  final Listbox schemaLB, List<String> addSchemas) {
        Component c = getFellowIfAny("ivlAddSchemaPopup");
        if ( c != null ) c.setParent(null);

        Popup addPopup = new Menupopup();
        addPopup.setId("ivlAddSchemaPopup");
        addPopup.setParent(this);

        for ( final String schema : addSchemas) {
            String label = schema == null ? "Any Schema" : schema;
            final Menuitem mi = new Menuitem(label);
            mi.setAttribute("schema", schema);
            mi.setParent(addPopup);
            mi.addEventListener("onClick", new EventListener(){
                @Override
                public void onEvent(Event event) throws Exception {
                    String schema = (String) mi.getAttribute("schema");

                    addIntervalDiscoveryQuery(m, schemaLB, addSchemas, schema, "", null);
                }
            });
        }
    }

    ////////////////////////////////////////// Properties tab ////////////////////////////////////

    private Tabpanel createModulePropertiesTabpanel(Module m) {
        // The module's Discovery tab is the datasource-properties query editor with no object
        // type.
        return createDiscoveryQueryTabpanel(m, QueryType.DATASOURCE_PROPS, null);
       }

	/**
	 * Discovery editor for one query type. It has a list of queries grouped by name, with platform
	 * and schema columns, and buttons to add, remove, reorder groups, re-assign and test. A
	 * per-list copy and paste menu adds Rename Group. The query and row-processor tabs sit below
	 * the list.
	 */
	private Tabpanel createDiscoveryQueryTabpanel(final Module m, final SqlQueryFile.QueryType queryType, final ObjectType ot) {
		Tabpanel ret = new Tabpanel();
		final String typePath= ot == null ? null : ot.getPath();
		
		ret.setVflex("true");
		Vbox vb = new Vbox();
		vb.setVflex("true");
		vb.setParent(ret);
		vb.setHflex("true");
		
		Hbox namesHB = new Hbox();

		namesHB.setParent(vb);
		namesHB.setHflex("true");
		final Listbox namedQueryLB = new Listbox();
		namedQueryLB.setHflex("true");
		namedQueryLB.setRows(7);
		namedQueryLB.setParent(namesHB);
		new Listhead().setParent(namedQueryLB);
		Listheader lh = new Listheader("Query Group");
		lh.setParent(namedQueryLB.getListhead());
		if (ot != null && !ot.isTopLevel()) {
			Listheader lh1 = new Listheader("Platform");
			lh1.setParent(namedQueryLB.getListhead());
		}
		Listheader lh1 = new Listheader("Schema");
		lh1.setParent(namedQueryLB.getListhead());
		lh1.setWidth("150px");

		populateDiscoveryQueryListbox(namedQueryLB, m, null, queryType, ot);

		Space s = new Space();
		s.setParent(namesHB);
		s.setWidth("5px");
		Vbox addRemoveBox = new Vbox();
		addRemoveBox.setParent(namesHB);
		Button addB = new Button("Add");
		addB.setWidth("90px");
		addB.setParent(addRemoveBox);
		final Button removeB = new Button("Remove");
		removeB.setWidth("90px");
		removeB.setDisabled(true);
		removeB.setParent(addRemoveBox);
		final Button moveUpB = new Button("Move Up");
		moveUpB.setWidth("90px");
		moveUpB.setDisabled(true);
		moveUpB.setParent(addRemoveBox);
		final Button moveDownB = new Button("Move Down");
		moveDownB.setWidth("90px");
		moveDownB.setDisabled(true);
		moveDownB.setParent(addRemoveBox);
		final Button moveB = new Button("Re-assign");
		moveB.setWidth("90px");
		moveB.setDisabled(true);
		moveB.setParent(addRemoveBox);
		final Button testB = new Button("Test");
		testB.setWidth("90px");
		testB.setDisabled(true);
		testB.setParent(addRemoveBox);

		testB.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				// The test window is tracked in childWindows so that it is destroyed along with
				// this window.
				SqlQuery q = namedQueryLB.getSelectedItem().getValue();
				SurveyorWindow w = new TestQueryWindow("Test Query For " + q.getMetricPath() + " for " + (q.getSchema() == null ? "Any" : "at least " + q.getSchema()) + " Schema", m, q, ot);
				w.setPage(ManageMetricsWindow.this.getPage());
				w.doOverlapped();
				ManageMetricsWindow.this.childWindows.add(w);
			}
		});		

		// Moves the whole group of the selected query up or down, then repopulates the list with
		// the same query selected.
		EventListener<MouseEvent> upDownClickListener = new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {

				Listitem li = namedQueryLB.getSelectedItem();
				SqlQuery q = li.getValue();
				
				if (event.getTarget() == moveUpB) {
					m.getQueryFile().moveGroupUp(queryType, q, typePath);					
				} else {
					m.getQueryFile().moveGroupDown(queryType, q, typePath);					
				}
				populateDiscoveryQueryListbox(namedQueryLB, m, q, queryType, ot);
			}		
		};
		moveUpB.addEventListener("onClick", upDownClickListener);
		moveDownB.addEventListener("onClick", upDownClickListener);

		
		rebuildDiscoveryAddPopup(m, namedQueryLB, queryType, ot);
		// Each selection change enables or disables all the other buttons together, depending on
		// whether anything is selected.
		namedQueryLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				moveUpB.setDisabled(namedQueryLB.getSelectedItem() == null);
				moveDownB.setDisabled(moveUpB.isDisabled());
				removeB.setDisabled(moveUpB.isDisabled());
				moveB.setDisabled(moveUpB.isDisabled());
				testB.setDisabled(moveUpB.isDisabled());
			}
		});
		Events.postEvent("onSelect", namedQueryLB, null);

		removeB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = namedQueryLB.getSelectedItem();
				SqlQuery q = li.getValue();
				m.getQueryFile().removeQuery(typePath, q, queryType);
				li.setParent(null);
				rebuildDiscoveryAddPopup(m, namedQueryLB, queryType, ot);
				removeB.setDisabled(true);
				Events.postEvent("onSelect", namedQueryLB, null);
				ZKUtils.logUserAction("remove " + queryType + " query", q.getMetricPath() + ", " + (q.getSchema() == null ? "Any Schema" : q.getSchema()));
			}
		});
		
		addB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
					buttonAction = "add";
			}
		
		});
		moveB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
					buttonAction = "move";
			}
		
		});
	
		addB.setPopup("discoveryPropAddEntryPopup" + queryType);
		moveB.setPopup("discoveryPropAddEntryPopup" + queryType);
		namedQueryLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				removeB.setDisabled(namedQueryLB.getSelectedItem() == null);
			}
		});

		final Menupopup mp = new Menupopup();
		addQueryCopyAndPasteMenuitems(mp);
		Menuitem mi = new Menuitem("Rename Group");
		mi.setParent(mp);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = namedQueryLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				Collection<String> invalidNames = new HashSet<String>();
				for (SqlQuery q2 : m.getQueryFile().getQueries(typePath, queryType)) {
					invalidNames.add(q2.getMetricPath());
				}
				invalidNames.remove(q.getMetricPath()); // we do want the group name to be valid
				Window w = new NameWindow("Enter New Query Group", invalidNames, q.getMetricPath(), 40, null);
				w.setPage(ManageMetricsWindow.this.getPage());
				ZKUtils.doModal(w);
				if (w.getAttribute("name") != null) {
					String newName = (String) w.getAttribute("name");
					if (newName.equals(q.getMetricPath())) {
						return;
					}
					m.getQueryFile().renameGroup(typePath, queryType, q, newName);
					populateDiscoveryQueryListbox(namedQueryLB, m, q, queryType, ot);
				}
				
				
			}
		});
		
		mp.setAttribute("listbox", namedQueryLB);
		// The popup id includes the type's string form, so each type gets its own menu; an older
		// popup with the same id is removed first.
		mp.setId("namedQueryCopyAndPasteQueryPopup" + ot);
		if (getFellowIfAny(mp.getId()) != null) {
			getFellow(mp.getId()).setParent(null);
		}
		
		this.appendChild(mp);
		namedQueryLB.setContext(mp);
		namedQueryLB.setAttribute("paster", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// A pasted query whose schema this module does not know only triggers a message,
				// and the add still proceeds. An existing query with the same group and schema is
				// replaced after confirmation.
				SqlQuery pasteQuery = (SqlQuery) arg;
				try {
					if (pasteQuery.getSchema() != null && !m.getQueryFile().getSchemaNames().contains(pasteQuery.getSchema())) {
						Messagebox.show("The schema '" + pasteQuery.getSchema() + "' does not exist in this module. You must re-assign the schema", "Paste Query", Messagebox.OK, Messagebox.ERROR);
					}
					Map<String, List<SqlQuery>> map = createNameToQueryMap(m, ot, queryType);
					
					final String namedGroup = pasteQuery.getMetricPath();
					SqlQuery existingQuery = null;
					if (map.containsKey(namedGroup)) {
						for (SqlQuery q : map.get(namedGroup)) {
							if (Utils.equals(q.getMetricPath(), pasteQuery.getMetricPath())
									&& Utils.equals(q.getSchema(), pasteQuery.getSchema())) {
								existingQuery = q;
								break;
							}
						}
					}
					
					if (existingQuery != null) {
						String msg = "This will overwrite the existing query? Are you sure?";
						int response = Messagebox.show(msg, "Paste Query", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
						if (response != Messagebox.YES) {
							return;
						}
						
						m.getQueryFile().removeQuery(typePath, existingQuery, queryType);
					}
					
					addDiscoveryQuery(m, namedQueryLB, ot, queryType, pasteQuery.getSchema(), namedGroup, pasteQuery.getPlatform(), pasteQuery.getSql(), pasteQuery.getProcessors(), pasteQuery.getRowProcessor());
				} catch (Exception e) {
					try {
						Messagebox.show(e.getMessage(), "Paste Error", Messagebox.OK, Messagebox.ERROR);
						logger.debug(e);
					} catch (Exception e1) {
					}
					
				}
			}
		});

		Tabbox extraPropQueryTB = createDiscoveryQueryTabbox(m, namedQueryLB, queryType, ot);
		extraPropQueryTB.setParent(vb);
		return ret;
	}
	
	/**
	 * Adds a discovery query to a group; a null group prompts for a new name. Allowed schemas are
	 * those without a query in the group, with null for Any Schema. In move mode the selected
	 * query is removed and its SQL, processors and row processor are reused. Web API modules get
	 * empty SQL instead of null.
	 */
	private void addDiscoveryQuery(Module m, Listbox namesLB, ObjectType ot, SqlQueryFile.QueryType type, String schema, String namedGroup, String platform, String sql, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, String rowProcessor) {
		try {
			Map<String, List<SqlQuery>> map = createNameToQueryMap(m, ot, type);
			if (namedGroup == null) {
				NewItemWindow w = new NewItemWindow("New Query Group", map.keySet(), false);
				w.setPage(getPage());
				ZKUtils.doModal(w);
				namedGroup = (String) w.getAttribute("name");
				if (namedGroup == null || namedGroup.trim().length() == 0) {
					return;
				}
				namedGroup = namedGroup.trim();
			}
	
			SqlQueryFile queryFile = m.getQueryFile();
			List<String> allowedSchemas = queryFile.getSchemaNames();
			allowedSchemas.add(0, null); // Any Schema
			if (map.containsKey(namedGroup)) {
				for (SqlQuery qq : map.get(namedGroup)) {
					allowedSchemas.remove(qq.getSchema());
				}
			}
			if (allowedSchemas.isEmpty()) {
				Messagebox.show("All schemas have a query for the group " + namedGroup, "Add Discovery Query", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			// When a single schema remains it is used, even if another was requested. When several
			// remain and the requested one is not among them, the user picks one.
			if (allowedSchemas.size() == 1) {
				schema = allowedSchemas.get(0);
			} else if (!allowedSchemas.contains(schema)) {
				schema = promptForSchema(allowedSchemas, "Add Discovery Query");
			}
			String orgSql = sql;
			Map<String, LinkedHashMap<Pattern, Pattern>> origColProcs = colProcs;
			String origRowProcessor = rowProcessor;
			if (buttonAction == "move") {
				Listitem li = namesLB.getSelectedItem();
				SqlQuery q = li.getValue();
				queryFile.removeQuery(ot == null ? null : ot.getPath(), q, type);
				orgSql = q.getSql();
				origColProcs = q.getProcessors();
				origRowProcessor = q.getRowProcessor();
				buttonAction = "";
			}
			
			if (null == orgSql && m.isWebAPI()) {
				orgSql = "";
			}
			SqlQuery q = queryFile.addDiscoveryQuery(namedGroup, platform, schema, orgSql, origColProcs, origRowProcessor, type, ot == null ? null : ot.getPath());
			populateDiscoveryQueryListbox(namesLB, m, q, type, ot);
			rebuildDiscoveryAddPopup(m, namesLB, type, ot);
			Events.postEvent("onSelect", namesLB, null);
			ZKUtils.logUserAction("add " + type + " query", (q.getSchema() == null ? "Any Schema" : q.getSchema()) + " to " + m.getName());
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Refills the list from the query file, grouping by name in first-seen order and sorting each
	 * group with the query file's comparator. Schema cells read Any Schema or At least name, with
	 * ** or * for user-created or user-modified queries, and a null platform is shown as all. The
	 * passed query is reselected if it is present.
	 */
	private void populateDiscoveryQueryListbox(Listbox lb, Module m, SqlQuery selected, SqlQueryFile.QueryType type, ObjectType ot) {
		String typePath = null;
		boolean hasPlatformCol = false;
		if (ot != null) {
			typePath = ot.getPath();
			hasPlatformCol = !ot.isTopLevel();
		}
		
		lb.getItems().clear();
		Map<String, List<SqlQuery>> nameMap = new LinkedHashMap<String, List<SqlQuery>>();
		
		for (SqlQuery q : m.getQueryFile().getQueries(typePath, type)) {
			List<SqlQuery> set = nameMap.get(q.getMetricPath());
			if (set == null) {
				set = new ArrayList<SqlQuery>();
				nameMap.put(q.getMetricPath(), set);
			}
			set.add(q);
		}
		
		Listitem selectedItem = null;
		for (Map.Entry<String, List<SqlQuery>> e : nameMap.entrySet()) {
			Collections.sort(e.getValue(), m.getQueryFile().getNamedPropComparator());
			for (SqlQuery q : e.getValue()) {
				Listitem li = new Listitem();
				li.setValue(q);
				new Listcell(q.getMetricPath()).setParent(li);
				if (hasPlatformCol) {
					String platform = q.getPlatform();
					if (platform == null) {
						platform = "all";
					}
					new Listcell(platform).setParent(li);
				}
				String schemaLabel = q.getSchema() == null ? "Any Schema" : "At least " + q.getSchema();
				if (m.getQueryFile().isUserCreated(q, type, typePath)) {
					schemaLabel += "**";
				} else if (m.getQueryFile().isUserModified(q, type, typePath)) {
					schemaLabel += "*";
				}
				Listcell lc = new Listcell(schemaLabel);
				lc.setParent(li);
				
				if (q == selected) {
					selectedItem = li;
				}
				li.setParent(lb);
			}
		}
		if (selectedItem != null) {
			lb.selectItem(selectedItem);
		}
	}

    /**
     * Query and row-processor editors bound to a discovery list through onSelect, each with its
     * own Update and Revert. Update repopulates the list to refresh the status marks. Revert
     * repopulates the list and reposts onSelect to reload the editors.
     */
    private Tabbox createDiscoveryQueryTabbox(final Module m, final Listbox queryLB, final QueryType type, final ObjectType ot) {
        Tabbox tabbox = new Tabbox();
        String typePath = ot == null ? null : ot.getPath();
        tabbox.setHflex("true");
        tabbox.setVflex("true");
        new Tabs().setParent(tabbox);
        new Tab("Query").setParent(tabbox.getTabs());
        new Tab("Row Processor").setParent(tabbox.getTabs());
        new Tabpanels().setParent(tabbox);

        final SqlQueryFile queryFile = m.getQueryFile();

        Tabpanel queryTP = new Tabpanel();
        queryTP.setParent(tabbox.getTabpanels());
        Vbox queryVB = new Vbox();
        queryVB.setHflex("true");
        queryVB.setVflex("true");
        queryVB.setParent(queryTP);
        Hbox labelHB = new Hbox();
        labelHB.setParent(queryVB);
        new Label("Discovery Query for this schema:").setParent(labelHB);
        // The DISCOVERIES tooltip names the type, so that query type needs a non-null type here.
        ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png",
                (type == QueryType.DISCOVERIES) ?
                        "If no <b>name</b> column is provided, the first column shall be used." +
                        "All remaining columns will be set as properties of the " + ot.getName() + "." +
                        "<br/>" +
                        "A platform column is not required for " + ot.getName() + " discovery but if none is provided, it should be set by the row processor." :
                        "Columns with non-null values will be set as dynamic properties on the datasource. These can be viewed from the Datasources window and are available for use from within metric queries and filters",
                labelHB);

        final Codemirror queryTB = new Codemirror();
        queryTB.setParent(queryVB);
        queryTB.setHflex("true");
        queryTB.setVflex("true");
        final ColumnProcessorBox procBox = new ColumnProcessorBox();
        procBox.setParent(queryVB);
        Hbox hb = new Hbox();
        hb.setParent(queryVB);
        final Button updateB = new Button("Update");
        updateB.setParent(hb);
        updateB.setDisabled(true);
        final Button revertB = new Button("Revert");
        revertB.setParent(hb);
        revertB.setVisible(false);
        revertB.setTooltiptext("This reverts selected query back to its factory settings");

        queryLB.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                if (queryLB.getSelectedItem() == null) {
                    queryTB.setValue("");
                    procBox.setMappings(null);
                } else {
                    final SqlQuery q = (SqlQuery) queryLB.getSelectedItem().getValue();
                    queryTB.setValue(q.getSql());
                    procBox.setMappings(q.getProcessors());
                    showRevertButtonIfQueryIsModified(queryFile, revertB, q, type, (ot == null) ? null : ot.getPath());
                }
                updateB.setDisabled(queryLB.getSelectedItem() == null);
            }
        });

        updateB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().updateSql(q, queryTB.getValue());
                if (procBox.isChanged()) {
                    m.getQueryFile().updateProcessors(q, procBox.getMappings());
                    procBox.setChanged(false);
                }
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, type, (ot == null) ? null : ot.getPath());
                ZKUtils.logUserAction("update " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        revertB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().revertQuery(ot != null ? ot.getPath() : null, q, type);
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                Events.postEvent("onSelect", queryLB, null);
                ZKUtils.logUserAction("revert " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        Tabpanel rowProcTP = new Tabpanel();
        rowProcTP.setParent(tabbox.getTabpanels());
        Vbox queryVB1 = new Vbox();
        queryVB1.setHflex("true");
        queryVB1.setVflex("true");
        queryVB1.setParent(rowProcTP);
        Hbox labelHB1 = new Hbox();
        labelHB1.setParent(queryVB1);
        new Label("This Groovy logic will be applied to each row:").setParent(labelHB1);
        String capName = ot == null ? "" : StringUtils.capitalize(ot.getName());
        String pluralName = ot == null ? null : ot.getPluralName();
        String otName = ot == null ? null : ot.getName();
        ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png",
                "Row processors can process, create and correct properties as discovery progresses. All columns of the query are available as variables within the script." +
                        (type == QueryType.DATASOURCE_PROPS ?
                                "<p/>" +
                                        "<b>Available variables</b>" +
                                        "<ul>" +
                                        "<li><i>existingVariables</i> - a map of existing variables of the same name accessed by existingVariables.column_name (may be null)</li>" +
                                        "<li><i>logger</i> - outputs to the <b>Test</b> window (or log) eg. logger.debug(system.properties)</li>" +
                                        ""
                                :
                                "<p/>" +
                                        "<b>Available variables</b>" +
                                        "<ul>" +
                                        "<li><i>existing" + capName + "</i> - any earlier defined " + otName + " of the same name (may be null)</li>" +
                                        "<li><i>" + pluralName + "</i> - a mapping of currently discovered " + otName + " names (lowercase) to their " + pluralName + "</li>" +
                                        "<li><i>logger</i> - outputs to the <b>Test</b> window (or log) eg. logger.debug(system.properties)</li>" +
                                        "<li><i>platforms</i> - fetches platforms for existing " + pluralName + ", eg. " +
                                        "<code>existing" + otName + ".setPlatform( platforms.getPlatform(\"windows\") )</code></li>" +
                                        "<li><i>&lt;All query columns&gt;</i></li>" +
                                        "</ul>" +
                                        "<p />" +
                                        "<b>Return Code:</b> (mainly for when an existing " + ot.getName() + " exists) " +
                                        "<ul>" +
                                        "<li>_add (default) - only new properties will added to existing properties</li>" +
                                        "<li>_ignore - this row will not be processed</li>" +
                                        "<li>_replace - these properties will the replace the existing ones</li>" +
                                        "<li>_overwrite - these properties (unless they are null) will overwrite existing ones</li>" +
                                        "</ul>"
                        ), labelHB1);

        final Codemirror rowProcTB = new Codemirror();
        rowProcTB.setSyntax("groovy");
        rowProcTB.setParent(queryVB1);
        rowProcTB.setHflex("true");
        rowProcTB.setVflex("true");
        Hbox hb1 = new Hbox();
        hb1.setParent(queryVB1);
        final Button updateB1 = new Button("Update");
        updateB1.setParent(hb1);
        updateB1.setDisabled(true);
        final Button revertB1 = new Button("Revert");
        revertB1.setParent(hb1);
        revertB1.setVisible(false);
        revertB1.setTooltiptext("This reverts selected query back to its factory settings");
        final Label errorL = new Label();
        errorL.setParent(hb1);
        errorL.setVisible(false);
        errorL.setStyle("color:red");

        // Row processors are compiled when a query is selected and again on Update, to show the
        // first syntax error. An error does not prevent the save.
        queryLB.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                if (queryLB.getSelectedItem() == null) {
                    rowProcTB.setValue("");
                } else {
                    final SqlQuery q = (SqlQuery) queryLB.getSelectedItem().getValue();
                    rowProcTB.setValue(q.getRowProcessor());
                    showRevertButtonIfQueryIsModified(queryFile, revertB1, q, type, (ot == null) ? null : ot.getPath());
                }
                ZKUtils.resetChangeModifier(rowProcTB);
                updateB1.setDisabled(queryLB.getSelectedItem() == null);
                validateGroovyCode(rowProcTB.getValue(), errorL);
            }
        });

        updateB1.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                String rowProcessorCode = rowProcTB.getValue();
                validateGroovyCode(rowProcessorCode, errorL);
                m.getQueryFile().updateRowProcessor(q, rowProcessorCode);
                final String schemaName = (q.getSchema() == null) ? "Any Schema" : q.getSchema();
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                showRevertButtonIfQueryIsModified(queryFile, revertB1, q, type, (ot == null) ? null : ot.getPath());
                ZKUtils.resetChangeModifier(rowProcTB);
                ZKUtils.logUserAction("update " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        revertB1.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().revertQuery(ot != null ? ot.getPath() : null, q, type);
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                Events.postEvent("onSelect", queryLB, null);
                ZKUtils.logUserAction("revert " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        if (queryLB.getItemCount() > 0) {
            queryLB.setSelectedIndex(0);
            Events.postEvent("onSelect", queryLB, null);
        }
        return tabbox;
    }

    /**
     * Shows only the first error message, and hides the label when the code parses or is empty.
     */
    public void validateGroovyCode(final String code, final Label errorL) {
        Collection<EventMessage> messages = new ArrayList<EventMessage>();
        validateGroovyCode(code, messages);
        if (!messages.isEmpty()) {
            errorL.setValue(messages.iterator().next().getMessage());
            errorL.setVisible(true);
        } else {
            errorL.setVisible(false);
        }
    }

    /**
     * Parses the script with a class loader built from the libraries file on top of this class's
     * own loader. Only syntax errors are added as messages; the compilation exception itself is
     * logged at debug level. Empty code is not parsed.
     */
    public void validateGroovyCode(final String code, final Collection<EventMessage> messages) {
        if (StringUtils.isEmpty(code))
            return;

        try {
            LibrariesFile.buildClassLoader(getClass().getClassLoader()).parseClass(code);
        } catch (MultipleCompilationErrorsException e) {
            for (Object message : e.getErrorCollector().getErrors()) {
                if (message instanceof SyntaxErrorMessage) {
                    SyntaxException cause = ((SyntaxErrorMessage) message).getCause();
                    messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), cause.getMessage(), cause));
                }
            }
            logger.debug("Compilation Errors", e);
        }
    }

    /**
     * For a top-level type, or no type, this is a plain schema item. For a sub-type it is a schema
     * submenu listing the top-level type's platforms that have no query for that schema in the
     * group, with a null platform counting as all. Item attributes carry schema, group and
     * platform to the shared listener.
     */
    private XulElement createAddNamedQueryMenuitem(EventListener addQueryListener, String schema, final String queryName, final ObjectType ot, final Collection<SqlQuery> queries) {
        if (ot == null || ot.isTopLevel()) {
            // all other menuitems
            Menuitem mi = new Menuitem(schema == null ? "Any Schema" : schema);
            mi.setAttribute("schema", schema);
            mi.setAttribute("queryName", queryName);
            mi.addEventListener("onClick", addQueryListener);
            return mi;
        } else {
            // create submenu for type
            Menu ret = new Menu(schema == null ? "Any Schema" : schema);
            Menupopup mp = new Menupopup();
            mp.setParent(ret);

            final ObjectType tlType = ot.getTopLevel();
            final Module module = ot.getModule();
            Collection<String> platforms = module.getQueryFile().getAllPlatformNames(tlType.getPath());
            for (SqlQuery q : queries) {
                if (Utils.equals(q.getSchema(), schema)) {
                    String platform = q.getPlatform();
                    if (platform == null)
                        platform = "all";
                    platforms.remove(platform);
                }
            }
            for (String platform : platforms) {
                Menuitem mi = new Menuitem(platform);
                mi.setAttribute("schema", schema);
                mi.setAttribute("queryName", queryName);
                mi.setAttribute("platform", platform);
                mi.addEventListener("onClick", addQueryListener);
                mi.setParent(mp);
            }

            return ret;
        }
    }

    /**
     * Summary Types tab. The summary-type query shown is the one whose schema equals the selected
     * interval query's schema, and it is kept in the editor's query attribute for Update.
     */
    private Tabpanel createSummaryTypesPanel(final Module m, final Listbox schemaLB) {
        Tabpanel ret = new Tabpanel();
        ret.setVflex("true");
        Vbox vb = new Vbox();
        vb.setParent(ret);
        vb.setVflex("true");
        vb.setHflex("true");
        new Label("Summary Types Query").setParent(vb);
        final Codemirror queryTB = new Codemirror();
        queryTB.setParent(vb);
        queryTB.setHflex("true");
        queryTB.setVflex("true");
        final ColumnProcessorBox procBox = new ColumnProcessorBox();
        procBox.setParent(vb);
        Hbox hb = new Hbox();
        hb.setParent(vb);
        final Button updateB = new Button("Update");
        updateB.setParent(hb);
        updateB.setDisabled(true);
        final Button revertB = new Button("Revert");
        revertB.setParent(hb);
        revertB.setVisible(false);
        revertB.setTooltiptext("This reverts selected summary type query back to its factory settings");

        final SqlQueryFile queryFile = m.getQueryFile();

        schemaLB.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = schemaLB.getSelectedItem();
                updateB.setDisabled(li == null);
                SqlQuery typeQ = null;
                if (li != null) {
                    final SqlQuery ivlDiscQ = (SqlQuery) li.getValue();
                    for (SqlQuery q : m.getQueryFile().getSummaryTypesQueries()) {
                        if (Utils.equals(q.getSchema(), ivlDiscQ.getSchema())) {
                            typeQ = q;
                            break;
                        }
                    }
                }
                // Null when the schema has no summary-type query, in which case the editor is
                // emptied.
                queryTB.setAttribute("query", typeQ);
                if (typeQ != null) {
                    queryTB.setValue(typeQ.getSql());
                    procBox.setMappings(typeQ.getProcessors());
                    if (queryFile.isUserModified(typeQ, QueryType.SUMMARY_TYPES, null))
                        revertB.setVisible(true);
                    else
                        revertB.setVisible(false);
                } else {
                    queryTB.setValue("");
                    procBox.setMappings(new HashMap<>());
                }
            }
        });

        updateB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = schemaLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) queryTB.getAttribute("query");
                m.getQueryFile().updateSql(q, queryTB.getValue().trim());
                if (procBox.isChanged()) {
                    m.getQueryFile().updateProcessors(q, procBox.getMappings());
                    procBox.setChanged(false);
                }
                setListitemLabel(li, (q.getSchema() == null) ? "Any Schema" : q.getSchema(), m.getQueryFile(), QueryType.SUMMARY_TYPES, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.SUMMARY_TYPES, null);
                ZKUtils.logUserAction("update summary-type query", (q.getSchema() == null ? "Any Schema" : q.getSchema()) + " for " + m.getName());
            }
        });

        revertB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = schemaLB.getSelectedItem();
                SqlQuery typeQ = null;
                SqlQuery ivlDiscQ = null;
                if (li != null) {
                    ivlDiscQ = (SqlQuery) li.getValue();
                    for (SqlQuery q : m.getQueryFile().getSummaryTypesQueries()) {
                        if (Utils.equals(q.getSchema(), ivlDiscQ.getSchema())) {
                            typeQ = q;
                            break;
                        }
                    }
                }
                m.getQueryFile().revertQuery(null, typeQ, QueryType.SUMMARY_TYPES);
                queryTB.setValue(typeQ.getSql());
                procBox.setMappings(typeQ.getProcessors());
                // After a summary revert, the label is recomputed from the status of the interval
                // query.
                setListitemLabel(li, (ivlDiscQ.getSchema() == null) ? "Any Schema" : ivlDiscQ.getSchema(), m.getQueryFile(), QueryType.INTERVALS, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, typeQ, QueryType.SUMMARY_TYPES, null);
                ZKUtils.logUserAction("revert summary-types query", (typeQ.getSchema() == null ? "Any Schema" : typeQ.getSchema()) + " for " + m.getName());
            }
        });

        return ret;
    }

    /**
     * Platforms tab for a top-level type: the type's platform tree on the left and Metric Support,
     * Description, Discovery and Properties tabs on the right, all driven by the tree's onSelect.
     * The platform popup is pointed at this tree. Selecting the root and posting onSelect fills
     * the panels.
     */
    private Tabpanel createPlatformsTabpanel(ObjectType type) {
        final Module m = type.getRoot().getModule();
        Tabpanel platformsP = new Tabpanel();
        platformsP.setStyle("padding:0px");
        Borderlayout bl = new Borderlayout();
        bl.setParent(platformsP);
        West west = new West();
        west.setParent(bl);
        west.setSize("150px");
        west.setSplittable(true);
        west.setAutoscroll(true);
        west.setBorder("none");
        Center center = new Center();
        center.setParent(bl);
        center.setBorder("none");
        // left side is tree of platforms
        Tree platformTree = new Tree();
        platformTree.setParent(west);
        platformTree.setSpan(true);
        Treecols treeCols = new Treecols();
        treeCols.setParent(platformTree);
        Treecol treecol = new Treecol();
        treecol.setParent(treeCols);
        treecol.setHflex("min");
        new Treechildren().setParent(platformTree);
        platformTree.setHflex("true");
        platformTree.setHeight("99%");
        platformTree.setVflex(true);
        for (Platform platformChild : Collections.singletonList(m.getPlatformTree(type))) {
            addPlatformTreeNode(platformChild, platformTree.getTreechildren(), m.getQueryFile()).setOpen(true);
        }
        getFellow("MM_platformPopup").setAttribute("platformTree", platformTree);

        Tabbox platformTB = new Tabbox();
        platformTB.setWidth("100%");
        platformTB.setHeight("100%");
        if (Executions.getCurrent().isExplorer())
            platformTB.setWidth("99%");
        platformTB.setParent(center);
        new Tabs().setParent(platformTB);
        new Tab("Metric Support").setParent(platformTB.getTabs());
        new Tab("Description").setParent(platformTB.getTabs());
        new Tab("Discovery").setParent(platformTB.getTabs());
        new Tab("Properties").setParent(platformTB.getTabs());
        new Tabpanels().setParent(platformTB);

        addPlatformTabpanel(createPlatformMetricSupportPanel(type, m, platformTree), platformTB);
        addPlatformTabpanel(createPlatformDependentDescriptionPanel(type, m, platformTree), platformTB);
        addPlatformTabpanel(createPlatformDependentPanel(type, m, platformTree, "Platform Discovery", true), platformTB);
        addPlatformTabpanel(createPlatformDependentPanel(type, m, platformTree, "Property Discovery", false), platformTB);

        Treeitem allTI = (Treeitem) platformTree.getTreechildren().getFirstChild();
        allTI.setSelected(true);
        Events.postEvent(platformTree, new SelectEvent("onSelect", platformTree, platformTree.getSelectedItems()));
        return platformsP;
    }
	
	private void addPlatformTabpanel(Tabpanel p, Tabbox platformTB) {	
		p.setStyle("padding:5px; border:0px");
		p.setParent(platformTB.getTabpanels());

	}
	
	/**
	 * Edits which platforms a platform inherits metrics from, and in what order. The left list
	 * holds inherited platforms and the right list the rest. The arrows move selected items
	 * between the lists, and up and down reorder them. Each change is written back through
	 * updatePlatformMetricSupport, and Revert restores the file's stored value.
	 */
	private Tabpanel createPlatformMetricSupportPanel(final ObjectType type, final Module m, final Tree platformTree) {
		Tabpanel ret = new Tabpanel();
		ret.setWidth("100%");
		ret.setHeight("100%");
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(ret);
		bl.setWidth("100%");
		bl.setHeight("100%");
		
		
		Center center = new Center();
		center.setParent(bl);
		
		South south = new South();
		south.setParent(bl);
		south.setSize("30px");

		center.setBorder("none");
		south.setBorder("none");

		
		m.getQueryFile();
		
		Vlayout centerVB = new Vlayout();
		centerVB.setParent(center);
		centerVB.setVflex("true");
		centerVB.setStyle("text-align:left");

		new Label("Metric inheritence can be customized by moving platforms to the left.").setParent(centerVB);
		new Label("Inherited platforms are processed in the order in which they appear.")
			.setParent(centerVB);
		
		Hlayout hb = new Hlayout();
		hb.setStyle("margin:0px");
		hb.setParent(centerVB);
		hb.setVflex("true");

		// available/selected

		Vlayout selectedVB = new Vlayout();
		selectedVB.setParent(hb);
		selectedVB.setVflex("true");

		final Listbox selectedLB = new Listbox();
		selectedLB.invalidate();
		addSelectedLBHeader(selectedLB);
		selectedLB.setWidth("200px");
		selectedLB.setVflex("true");
		selectedLB.setParent(selectedVB);

		Hlayout upDownHB = new Hlayout();
		upDownHB.setParent(selectedVB);
		Button moveUpB = new Button("Move Up");
		moveUpB.setParent(upDownHB);
		Button moveDownB = new Button("Move Down");
		moveDownB.setParent(upDownHB);
		moveUpB.setWidth("80px");
		moveDownB.setWidth("80px");
		moveUpB.setTooltiptext("When fetching data, the top-most platform will be used first");
		moveDownB.setTooltiptext("When fetching data, the top-most platform will be used first");
		
		Vlayout buttonVB = new Vlayout();
		buttonVB.setParent(hb);
		Button moveLeftB = new Button("<-");
		moveLeftB.setParent(buttonVB);
		Button moveRightB = new Button("->");
		moveRightB.setParent(buttonVB);

		Vlayout availableVB = new Vlayout();
		availableVB.setParent(hb);
		availableVB.setVflex("true");

		final Listbox availableLB = new Listbox();
		availableLB.setWidth("200px");
		availableLB.setVflex("true");
		addAvailableLBHeader(availableLB);
		availableLB.getListhead().setHflex("true");
		availableLB.setParent(availableVB);
		
		availableLB.setMultiple(true);
		selectedLB.setMultiple(true);
		
		
		Hlayout okCancelHB = new Hlayout();
		okCancelHB.setParent(south);
	
		Button revertB = new Button("Revert");
		revertB.setParent(okCancelHB);
				
		new Space().setParent(centerVB);
		
		moveLeftB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(availableLB.getSelectedCount() == 0) return;
							
				selectedLB.clearSelection();
				for(Listitem li: new ArrayList<Listitem>(availableLB.getSelectedItems())){
					li.setParent(selectedLB);
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			}
		});
		
		moveRightB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(selectedLB.getSelectedCount() == 0) return;
			
				availableLB.clearSelection();
				String msg = null;
				// The platform's parent cannot be moved out of the list; it is skipped, and a
				// message explains why.
				for(Listitem li: new ArrayList<Listitem>(selectedLB.getSelectedItems())){
					if(li.getValue() == ((Platform)platformTree.getSelectedItem().getValue()).getParent()){
						msg = "The inherited parent platform cannot be removed.";
						continue;
					}
					li.setParent(availableLB);
				}
				
				if(msg != null){
					Messagebox.show(msg, "Platform Inheritence", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				
				// An emptied list is refilled by re-posting the tree selection, which puts the
				// parent back as the default.
				if(selectedLB.getItemCount() == 0) {
					Events.postEvent("onSelect", platformTree, null);
				}
				
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			}
		});
		
		moveUpB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(selectedLB.getSelectedCount() == 0) return;
				if(selectedLB.getItemCount() == 1) return;
				// Each selected item moves one place up, and an item already at the top stays.
				// Items are removed and reinserted before their new neighbour.
				for(Listitem li: new ArrayList<Listitem>(selectedLB.getSelectedItems())){
					int pos = selectedLB.getIndexOfItem(li);
					if(pos > 0){
						selectedLB.getItems().remove(pos);
						selectedLB.insertBefore(li, selectedLB.getItemAtIndex(pos-1));
					}
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			}
		});

		moveDownB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(selectedLB.getSelectedCount() == 0) return;
				for(Listitem li: new ArrayList<Listitem>(selectedLB.getSelectedItems())){
					int pos = selectedLB.getIndexOfItem(li);
					// Each selected item moves one place down; the last item stays where it is.
					if(pos < selectedLB.getItemCount()-1){
						selectedLB.getItems().remove(pos);
						selectedLB.insertBefore(li, selectedLB.getItemAtIndex(pos+1));
					}
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			
			}
		});

		setDisabledStateOfPlatformMetricSupportButtons(true, revertB, moveUpB, moveDownB, moveLeftB, moveRightB);
		
		// When the root all is selected, every button is disabled. Otherwise the available
		// platforms are the nodes deeper than the root, minus the platform itself, all and those
		// already inherited. The inherited list is the stored support or, when that is empty, the
		// parent, unless the parent is the root.
		platformTree.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				availableLB.getItems().clear();
				selectedLB.getItems().clear();
				
				if(ti == null || ti.getLabel().equals("all")) {
					setDisabledStateOfPlatformMetricSupportButtons(true, revertB, moveUpB, moveDownB, moveLeftB, moveRightB);
					revertB.setVisible(false);
				} else {
					Platform p = (Platform)ti.getValue();

					List<String> availablePlatforms = new ArrayList<String>();
					for(Platform p2: p.getRoot().getAllNodes()){					
						if(p2.getDepth() > 1) availablePlatforms.add(p2.getName());
					}
					
					List<String> selectedPlatforms = new ArrayList<String>();
					selectedPlatforms.addAll(p.getMetricSupport());
					
					if(selectedPlatforms.isEmpty()){
						Platform parent = p.getParent();
						if(parent.getDepth() != 1){
							selectedPlatforms.add(parent.getName());
							availablePlatforms.remove(parent.getName());
						}
					}
					
					Collections.sort(availablePlatforms);
					availablePlatforms.remove(p.getName());
					availablePlatforms.remove("all");
					availablePlatforms.removeAll(p.getMetricSupport());
					
					for(String s: availablePlatforms){
						Listitem li = new Listitem(s);
						li.setParent(availableLB);
					}
					for(String s: selectedPlatforms){
						Listitem li = new Listitem(s, m.getPlatformsFile().getPlatforms(type).find(s));
						if((Platform)li.getValue() == p.getParent()) {
							((Listcell)li.getFirstChild()).setStyle("font-style:italic");
							li.setTooltiptext("The parent cannot be removed from this list");
						}
						li.setParent(selectedLB);
					}
					
					setDisabledStateOfPlatformMetricSupportButtons(false, revertB, moveUpB, moveDownB, moveLeftB, moveRightB);
					

					showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
				}
			}
		});
		
		revertB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				PlatformsFile platformsFile = m.getPlatformsFile();
				platformsFile.revertPlatform(type, p);
				
				Events.postEvent("onSelect", platformTree, null);
				showRevertButtonForPlatform(revertB, platformsFile, p, type);
			}
		});
		
		return ret;
	}

	
	private void addAvailableLBHeader(Listbox availableLB) {
		new Listhead().setParent(availableLB);
		new Listheader("Available Platforms").setParent(availableLB.getListhead());
	}

	private void addSelectedLBHeader(Listbox selectedLB) {
		new Listhead().setParent(selectedLB);
		new Listheader("Inherited Platforms").setParent(selectedLB.getListhead());
	}

	private void setDisabledStateOfPlatformMetricSupportButtons(boolean b, Button revertB,
			Button moveUpB, Button moveDownB, Button moveLeftB,
			Button moveRightB) {

		
		revertB.setDisabled(b);
		moveUpB.setDisabled(b);
		moveDownB.setDisabled(b);
		moveLeftB.setDisabled(b);
		moveRightB.setDisabled(b);
	}

	
	/**
	 * Saves the inherited list when it differs from the stored one. A list holding only the parent
	 * is stored empty, the default, so for a parent named unix the list [unix] is saved as [].
	 */
	private void updatePlatformMetricSupport(PlatformsFile pf, ObjectType type, Platform p, Listbox selectedLB) {
		
		List<String> newMS = new ArrayList<String>();
		for(Listitem li: selectedLB.getItems()){
			newMS.add(li.getLabel());
		}
		
		// inheriting only from the parent is the default and needs no explicit entry
		if(newMS.size() == 1 && newMS.get(0).equals(p.getParent().getName())) newMS.clear();
	
		if(!newMS.equals(p.getMetricSupport())){
			pf.updatePlatform(type,
					p,
					p.getName(),
					p.getDescription(),
					newMS);
		
			com.sl.surveyor.event.Events.throwEventAsynch(new PlatformInheritenceEvent(p));
			
			ZKUtils.logUserAction("updated platform metric-support inheritence", p.getMetricSupport() + " for " + p.getName());
		}
	}


	/**
	 * Metrics tab. It sets metricTree to a new tree of the type's metrics and hands that tree to
	 * both metric popups. Definition, Queries and Filters tabs are added, each listening to the
	 * tree's selection. When onChange fires with nothing selected, the root is selected again.
	 */
	private Tabpanel createMetricsTabpanel(ObjectType type) {
		Tabpanel ret = new Tabpanel();
		ret.setStyle("padding:0px");
		
		final Module module = type.getModule();
		
        Borderlayout bl = new Borderlayout();
		bl.setParent(ret);

		West west = new West();
		west.setSize("200px");
		west.setMinsize(100);
		west.setMaxsize(300);
		west.setSplittable(true);
		west.setParent(bl);
		west.setAutoscroll(true);
		
		Center center = new Center();
		center.setParent(bl);
						
		metricTree = new Tree();
		metricTree.setParent(west);
        Treechildren tc = new Treechildren();
        tc.setParent(metricTree);
		metricTree.setWidth("99%");
		metricTree.setHeight("99%");
		metricTree.setVflex(true);
		metricTree.setSpan("true");
        Treecols treecols = new Treecols();
        treecols.setParent(metricTree);
        Treecol treecol = new Treecol();
        treecol.setParent(treecols);
        treecol.setHflex("min");
        Treeitem allTI = addMetricTreeNode(module.getMetrics(type), metricTree.getTreechildren(), module.getQueryFile());
        allTI.setOpen(true);
        
        getFellow("MM_typeMetricPopup").setAttribute("typeMetricTree", metricTree);
        getFellow("MM_typeMetricFolderPopup").setAttribute("typeMetricTree", metricTree);
		
        Tabbox metricTB = new Tabbox();
		metricTB.setWidth("100%");
		metricTB.setHeight("100%");
		if(Executions.getCurrent().isExplorer()) metricTB.setWidth("99%");
		
		metricTB.setParent(center);
		
		
		(new Tabs()).setParent(metricTB);
		(new Tab("Definition")).setParent(metricTB.getTabs());
		(new Tab("Queries" )).setParent(metricTB.getTabs());
		(new Tabpanels()).setParent(metricTB);

		createTypeMetricDependentDefinitionTabpanel(metricTree, type).setParent(metricTB.getTabpanels());
	    createMetricDependentQueryTabpanel(module, metricTree, "Metric", true).setParent(metricTB.getTabpanels());
	    
	    // onChange is posted when a metric gains its first query or loses its last one; if the
	    // selection was lost, the root is reselected.
	    metricTree.addEventListener("onChange", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
	    		Treeitem ti = metricTree.getSelectedItem();
	    		if(ti == null) {
	    			Treeitem allTI = (Treeitem)metricTree.getTreechildren().getFirstChild();
	    			allTI.setSelected(true);
	    			Events.postEvent("onSelect", metricTree, null);
	    		}
			}
	    });

		Tab filterTab = new Tab("Filters");
		filterTab.setParent(metricTB.getTabs());
		
		Tabpanel filterTP = createFilterTabpanel(metricTree, type, type.getModule().getMetrics(type));
		filterTP.setHflex("true");
		filterTP.setParent(metricTB.getTabpanels());
		
		return ret;
	}
	/**
	 * Schemas tab: the module's schema-discovery queries in stored order. New, Delete, Move Up and
	 * Move Down edit the list and the query file together. Each change except New also clears the
	 * Discovery tab, and Delete clears Intervals too, so those tabs rebuild with the current
	 * schemas.
	 */
	private Tabpanel createModuleSchemaTabpanel(final Module m) {
		Tabpanel schemaP = new Tabpanel();
		schemaP.setHflex("true");

		Vbox vb = new Vbox();
		vb.setParent(schemaP);
		vb.setHflex("true");
		vb.setVflex("true");

		new Label("Database schemas: (most recent first)").setParent(vb);
		Hbox schemaHB = new Hbox();
		schemaHB.setParent(vb);
		schemaHB.setHflex("true");

		final Listbox schemaLB = new Listbox();
		schemaLB.setHflex("true");
		schemaLB.setHeight("100px");
		schemaLB.setParent(schemaHB);
		for (SqlQuery q : m.getQueryFile().getSchemaDiscoveryQueries()) {
			final String label = createLabelWithStatus(q.getSchema(), m.getQueryFile(), q, SqlQueryFile.QueryType.SCHEMAS, null);
			new Listitem(label, q).setParent(schemaLB);
		}

		Space s = new Space();
		s.setParent(schemaHB);
		s.setWidth("5px");
		Vbox schemaVB = new Vbox();
		schemaVB.setParent(schemaHB);

		final Button newSchemaB = new Button("New");
		newSchemaB.setWidth("90px");
		newSchemaB.setParent(schemaVB);

		final Button deleteSchemaB = new Button("Delete");
		deleteSchemaB.setParent(schemaVB);
		deleteSchemaB.setDisabled(true);
		deleteSchemaB.setWidth("90px");

		final Button moveUpB = new Button("Move Up");
		moveUpB.setParent(schemaVB);
		moveUpB.setDisabled(true);
		moveUpB.setWidth("90px");

		final Button moveDownB = new Button("Move Down");
		moveDownB.setParent(schemaVB);
		moveDownB.setDisabled(true);
		moveDownB.setWidth("90px");

		final Button revertB = new Button("Revert");

		Tabbox tabbox = new Tabbox();
		tabbox.setParent(vb);
		tabbox.setHflex("true");
		tabbox.setVflex("true");
		new Tabs().setParent(tabbox);
		new Tab("Discovery").setParent(tabbox.getTabs());
		new Tab("Description").setParent(tabbox.getTabs());
		new Tabpanels().setParent(tabbox);

		// This TextBox will be used in both Discovery and Description tabs
		final Textbox descTB = new Textbox("");

		Tabpanel queryTP = new Tabpanel();
		queryTP.setVflex("true");
		queryTP.setParent(tabbox.getTabpanels());
		Vbox queryVB = new Vbox();
		queryVB.setWidth("100%");
		queryVB.setHeight("100%");
		queryVB.setParent(queryTP);

		new Label("Query for this schema:").setParent(queryVB);
		final Codemirror schemaQueryTB = new Codemirror();
		schemaQueryTB.setParent(queryVB);
		schemaQueryTB.setHflex("true");
		schemaQueryTB.setVflex("true");

		final ColumnProcessorBox procBox = new ColumnProcessorBox();
		procBox.setParent(queryVB);

		Hbox hb = new Hbox();
		hb.setParent(queryVB);
		final Button updateB = new Button("Update");
		updateB.setParent(hb);
		revertB.setVisible(false);
		revertB.setTooltiptext("This reverts selected schema query and description back to its factory settings");
		revertB.setParent(hb);

		updateB.setDisabled(true);
		schemaLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				deleteSchemaB.setDisabled(li == null);
				updateB.setDisabled(li == null);

				moveUpB.setDisabled(li == null);
				moveDownB.setDisabled(li == null);

				if (li != null) {
					SqlQuery q = (SqlQuery) (schemaLB.getSelectedItem().getValue());
					schemaQueryTB.setValue(q.getSql());
					procBox.setMappings(q.getProcessors());
					showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.SCHEMAS, null);
				} else {
					schemaQueryTB.setValue("");
					procBox.setMappings(null);
				}
			}
		});
		newSchemaB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				addSchemaDiscoveryQuery(m, schemaLB, "", null);
			}
		});
		moveUpB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				int pos = schemaLB.getSelectedIndex();
				if (pos > 0) {
					m.getQueryFile().moveUp(SqlQueryFile.QueryType.SCHEMAS, q, null);
					schemaLB.removeChild(li);
					schemaLB.insertBefore(li, schemaLB.getItemAtIndex(pos - 1));
					forceReloadOfTab("Discovery");
				}
			}
		});
		moveDownB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				// After the removal the item count drops by one. When the item was second to last,
				// the next index lies past the end, so the item is appended instead.
				int pos = schemaLB.getSelectedIndex();
				if (pos < schemaLB.getItemCount() - 1) {
					m.getQueryFile().moveDown(SqlQueryFile.QueryType.SCHEMAS, q, null);
					schemaLB.removeChild(li);
					if (pos == schemaLB.getItemCount() - 1) {
						// removing li causes the selected item to be at last position.
						schemaLB.appendChild(li);
					} else {
						schemaLB.insertBefore(li, schemaLB.getItemAtIndex(pos + 1));
					}
					forceReloadOfTab("Discovery");
				}
			}
		});
		updateB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				m.getQueryFile().updateSql(q, schemaQueryTB.getValue());

				if (procBox.isChanged()) {
					m.getQueryFile().updateProcessors(q, procBox.getMappings());
					procBox.setChanged(false);
				}

				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);
				showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.SCHEMAS, null);

				ZKUtils.logUserAction("update schema query", q.getSchema() + " for " + m.getName());
			}
		});

		deleteSchemaB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				String schemaName = q.getSchema();

				String msg = "This will delete the schema and all supporting queries. Are you sure?";
				int response = Messagebox.show(msg, "Delete Schema " + q.getSchema(), Messagebox.YES | Messagebox.NO,
						Messagebox.QUESTION);
				if (response != Messagebox.YES)
					return;

				m.getQueryFile().deleteSchema(q);

				// Keeps the same position selected after a deletion, stepping back one when the
				// last item was removed. With nothing left, the posted onSelect clears the
				// editors.
				int selectedPos = schemaLB.getChildren().indexOf(li);
				li.setParent(null);
				if (selectedPos == schemaLB.getItemCount())
					selectedPos--;
				if (selectedPos >= 0) // select the item at selectedPos
					schemaLB.setSelectedIndex(selectedPos);
				// onSelect needs to explicitly triggered since the box may be empty
				Events.postEvent("onSelect", schemaLB, null);

				ZKUtils.logUserAction("delete schema", schemaName + " for " + m.getName());
				forceReloadOfTab("Intervals");
				forceReloadOfTab("Discovery");
			}
		});

		revertB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				m.getQueryFile().revertQuery(null, q, SqlQueryFile.QueryType.SCHEMAS);
				schemaQueryTB.setValue(q.getSql());
				procBox.setMappings(q.getProcessors());
				descTB.setValue(q.getDescription());
				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);
				showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.SCHEMAS, null);

				ZKUtils.logUserAction("revert schema query", q.getSchema() + " for " + m.getName());
			}
		});

		schemaLB.setContext("MM_queryPopup");
		getFellow("MM_queryPopup").setAttribute("listbox", schemaLB);
		// Pasting a schema query asks for a new schema name and copies the SQL and processors
		// under it.
		schemaLB.setAttribute("paster", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				SqlQuery q = (SqlQuery) arg;
				addSchemaDiscoveryQuery(m, schemaLB, q.getSql(), q.getProcessors());
			}
		});

		Tabpanel descriptionTP = new Tabpanel();
		descriptionTP.setParent(tabbox.getTabpanels());
		Vbox descVB = new Vbox();
		descVB.setParent(descriptionTP);
		descVB.setHflex("true");

		new Label("Description").setParent(descVB);
		descTB.setParent(descVB);
		descTB.setHflex("true");
		descTB.setRows(8);
		ZKUtils.addChangeModifier(descTB, null);

		final Button updateB1 = new Button("Update");
		updateB1.setParent(descVB);
		updateB1.setDisabled(true);

		schemaLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				if (li != null) {
					SqlQuery q = (SqlQuery) schemaLB.getSelectedItem().getValue();
					descTB.setValue(q.getDescription());
				} else
					descTB.setValue("");
				ZKUtils.resetChangeModifier(descTB);

				updateB1.setDisabled(li == null);
			}
		});
		updateB1.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				m.getQueryFile().updateSqlDesc(q, descTB.getValue().trim());

				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);
				showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.SCHEMAS, null);
				ZKUtils.resetChangeModifier(descTB);
			}
		});

		if (schemaLB.getItemCount() > 0) {
			schemaLB.setSelectedIndex(0);
			// manually select the first item.
			Events.postEvent("onSelect", schemaLB, null);
		}

		return schemaP;
	}

	/**
	 * Clears the panel of the tab whose id is the given name. createModuleTab's listener rebuilds
	 * a panel only when it is empty, so this one is rebuilt the next time its tab is selected.
	 */
	private void forceReloadOfTab(String tabName) {
		((Tab) getFellow(tabName)).getLinkedPanel().getChildren().clear();
	}

	/**
	 * General tab. Predefined modules show read-only facts. Other modules get editable full name,
	 * description, discovery mode, version, build date and date storage format, saved with Apply
	 * Changes. Every module gets a Deactivate button.
	 */
	private Tabpanel createModuleGeneralTabpanel(final Module m) {
		Tabpanel ret = new Tabpanel();

		Vbox vb = new Vbox();
		vb.setParent(ret);
		vb.setHflex("true");

		Toolbar tb = new Toolbar();
		new Label("Module : " + m.getName()).setParent(tb);
		tb.setHflex("true");
		tb.setParent(vb);

		Hbox buttonBox = new Hbox();
		if (m.isPredefined()) {
			Grid grid = new Grid();
			grid.setHflex("true");
			grid.setParent(vb);
			new Rows().setParent(grid);
			createPropValueRow("Full Name", m.getFullName()).setParent(grid.getRows());
			createPropValueRow("Description", "" + m.getDescription()).setParent(grid.getRows());
			createPropValueRow("Version", "" + m.getVersion()).setParent(grid.getRows());
			createPropValueRow("Build Date", "" + m.getBuildDate()).setParent(grid.getRows());
			createPropValueRow("Predefined", "" + m.isPredefined()).setParent(grid.getRows());
			createPropValueRow("Date Storage Format", "" + m.getDateStorageFormat().name()).setParent(grid.getRows());
			createPropValueRow("Discovery Mode", ((m.isPlatformDiscoveryMode()) ? "Platform" : "System") + "-discovery")
					.setParent(grid.getRows());
		} else {
			new Label("Full Name").setParent(vb);
			final Textbox fullNameTB = new Textbox(m.getFullName());
			// The full name is checked by NameConstraint, which bars the backslash and equals
			// characters.
			fullNameTB.setConstraint(
					new NameConstraint(new ArrayList<String>(), Arrays.asList(new String[] { "\\", "=" }), 50));
			fullNameTB.setHflex("true");
			ZKUtils.addChangeModifier(fullNameTB, null);
			fullNameTB.setParent(vb);

			new Separator().setParent(vb);
			new Label("Description:").setParent(vb);
			final Textbox descTB = new Textbox(m.getDescription());
			descTB.setHflex("true");
			descTB.setRows(8);
			ZKUtils.addChangeModifier(descTB, null);
			descTB.setParent(vb);

			final Radiogroup discoveryRG = new Radiogroup();
			Groupbox gb = new Groupbox();
			gb.setClosable(false);
			gb.setParent(vb);
			gb.setHflex("true");

			Caption cap = new Caption("Discovery Mode");
			cap.setParent(gb);
			discoveryRG.setParent(gb);
			Radio systemR = new Radio("System");
			systemR.setParent(discoveryRG);
			Radio platformR = new Radio("Platform (deprecated - will not connect)");
			platformR.setStyle("color:red");
			platformR.setParent(discoveryRG);
			if (m.isPlatformDiscoveryMode())
				platformR.setSelected(true);
			else
				systemR.setSelected(true);
			
			new Separator().setParent(vb);
			Hbox hb = new Hbox();
			hb.setParent(vb);
			hb.setHflex("true");

			Vbox vb2 = new Vbox();
			vb2.setParent(hb);
			vb2.setHflex("true");
			new Label("Version:").setParent(vb2);
			final Doublebox versionDB = new Doublebox(m.getVersion());
			versionDB.setParent(vb2);
			ZKUtils.addChangeModifier(versionDB, "onChange");

			Vbox vb21 = new Vbox();
			vb21.setParent(hb);
			vb21.setHflex("true");
			new Label("Build Date:").setParent(vb21);
			final Datebox buildDB = new Datebox(m.getBuildDate());
			ZKUtils.addChangeModifier(buildDB, "onChange");
			buildDB.setParent(vb21);

			Vbox vb22 = new Vbox();
			vb22.setParent(hb);
			new Label("Date Storage Format:").setParent(vb22);
			vb22.setHflex("true");
			final Listbox dateStorageLB = new Listbox();
			dateStorageLB.setParent(vb22);
			dateStorageLB.setMold("select");
			dateStorageLB.setRows(1);
			Module.DateStorageFormat currentValue = m.getDateStorageFormat();
			for (Module.DateStorageFormat storageFormat : Module.DateStorageFormat.values()) {
				Listitem li = new Listitem(storageFormat.name(), storageFormat);
				li.setParent(dateStorageLB);
				if (storageFormat == currentValue)
					li.setSelected(true);
			}
			ZKUtils.addChangeModifier(dateStorageLB, "onSelect");

			new Separator().setParent(vb);
			buttonBox.setParent(vb);

			final Button updateB = new Button("Apply Changes");
			updateB.setParent(buttonBox);
			updateB.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					String fullname = fullNameTB.getValue();
					String desc = descTB.getValue();
					Double version = versionDB.getValue();
					Date date = buildDB.getValue();
					Module.DateStorageFormat dateStorageFormat = (Module.DateStorageFormat) (dateStorageLB.getSelectedItem()
							.getValue());

					try {
						m.updateInfo(fullname, desc, version, date, dateStorageFormat);
						ZKUtils.resetChangeModifier(fullNameTB);
						ZKUtils.resetChangeModifier(descTB);
						ZKUtils.resetChangeModifier(versionDB);

						// Switching back to system discovery offers to migrate the
						// platform-discovery queries, after which the panel is rebuilt through
						// show.
						boolean isDiscoveryModeChanged = false;
						if (discoveryRG.getSelectedItem() == platformR && !m.isPlatformDiscoveryMode()) {
							m.setPlatformDiscoveryMode(true);
							isDiscoveryModeChanged = true;
						} else if (discoveryRG.getSelectedItem() == systemR && m.isPlatformDiscoveryMode()) {
							m.setPlatformDiscoveryMode(false);
							isDiscoveryModeChanged = true;
						}
						ModuleEvent me = new ModuleEvent(m);
						me.setInfoUpdated(true);
						com.sl.surveyor.event.Events.throwEventAsynch(me);
						if (isDiscoveryModeChanged)
							setModuleTreeNodeStyle(tree.getSelectedItem());

						if (isDiscoveryModeChanged && !m.isPlatformDiscoveryMode()) {
							int response = Messagebox.show(
									"Would you like to automatically migrate platform-discovery queries to system-discovery queries?",
									"Module Updated", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
							if (response == Messagebox.YES) {
								try {
									int count = migrateModulePlatformQueriesToSystemDiscoveryQueries(m);
									ZKUtils.logUserAction("migrated module to system-discovery: " + m.getName());
									show(m);
									Messagebox.show(count
											+ " queries were migrated.\nMigrated queries can be found under the /system discovery tab",
											"Migration Complete", Messagebox.OK, Messagebox.INFORMATION);
								} catch (Exception ee) {
									logger.debug("Error migrating queries", ee);
									Messagebox.show("Error migrating queries: " + ee.getMessage(), "Migrate Queries",
											Messagebox.OK, Messagebox.ERROR);
								}
							}
						}
					} catch (Exception e) {
						logger.warn(e.getMessage());
						logger.debug("Error updating module info", e);
						Messagebox.show(e.getMessage(), "Apply Changes", Messagebox.OK, Messagebox.ERROR);
					}
				}
			});
		}

		Button deactivateB = new Button("Deactivate");
		deactivateB.setTooltiptext("Take this module (all metrics and datasources) offline");
		deactivateB.setParent(buttonBox);
		deactivateB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				deactivateModule(m);
			}
		});

		buttonBox.setParent(vb);
		return ret;
	}

	/**
	 * A user module edits its macros directly. A predefined module shows its predefined macros
	 * read-only and its user-defined macros editable, as two subtabs.
	 */
	private void createMacrosTabpanel(Tabpanel panel, final Module m) {
		if(!m.isPredefined()) {
			createMacroWidgets(m.getMacros(), true, m, panel, true);
		} else {  
			Borderlayout bl = createMacroBorderLayout(panel, m.getFullName());                    
			Tabbox macrosTabbox = new Tabbox();
			macrosTabbox.setWidth("100%");
			macrosTabbox.setHeight("100%");
			macrosTabbox.setParent(bl.getCenter());
			Tabs macrosTabs = new Tabs();
			macrosTabs.setParent(macrosTabbox);
			Tabpanels macrosTabpanels = new Tabpanels();
			macrosTabpanels.setParent(macrosTabbox);
			createMacrosSubtab("Predefined", m.getPredefinedMacros(), false, m, macrosTabs, macrosTabpanels);                      
			createMacrosSubtab("User-defined", m.getMacros(), true, m, macrosTabs, macrosTabpanels);
		}
	}

	private void createFunctionsTabpanel(Tabpanel panel, final Module m) {
		// Functions are editable only for modules that are not predefined.
		createFunctionsWidgets(m.getFunctions(), !m.isPredefined(), m, panel, true);
	}

	@SuppressWarnings("unchecked")
	private Borderlayout createMacroBorderLayout(Tabpanel parent, final String moduleName) {
		Borderlayout bl = new Borderlayout();
		bl.setParent(parent);
		bl.setWidth("100%");
		bl.setHeight("100%");
		Center center = new Center();
		center.setParent(bl);
		center.setBorder("none");
		North north = new North();
		north.setParent(bl);
		north.setSize("20px");
		north.setBorder("none");
		new Label("Macros globally defined for " + moduleName).setParent(north);

		return bl;
	}
        
        private Borderlayout createFunctionsBorderLayout(Tabpanel parent, final String moduleName) {
		Borderlayout bl = new Borderlayout();
		bl.setParent(parent);
		bl.setWidth("100%");
		bl.setHeight("100%");
		Center center = new Center();
		center.setParent(bl);
		center.setBorder("none");
		North north = new North();
		north.setParent(bl);
		north.setSize("20px");
		north.setBorder("none");
		new Label("Functions globally defined for " + moduleName).setParent(north);

		return bl;
	}

	/**
	 * Each subtab is an NSTabpanel, so the ids in the two macro editors do not clash.
	 */
	private void createMacrosSubtab(String name, String valueText, boolean updateable, final Module m, Tabs tabs, Tabpanels tabpanels) {		
		new Tab(name).setParent(tabs);
		Component panel = new NSTabpanel();
		panel.setParent(tabpanels);
		createMacroWidgets(valueText, updateable, m, panel, false);
	}

	/**
	 * Builds the editor from macro_editor.zul, passing the text, a read-only flag and the module,
	 * plus the module's name only when a label is wanted.
	 */
	private void createMacroWidgets(String valueText, boolean updateable, final Module m, Component parent, boolean includeLabel) {
		Map<String, Object> arg = new HashMap<>();
		if(includeLabel) {
			arg.put("moduleName", m.getFullName());
		}
		arg.put("text", valueText);
		arg.put("readOnly", !updateable);
		arg.put("module", m);
		Executions.createComponents("macro_editor.zul", parent, arg);
	}
        
	private void createFunctionsWidgets(String valueText, boolean updateable, final Module m, Component parent, boolean includeLabel) {
		Map<String, Object> arg = new HashMap<>();
		if(includeLabel) {
			arg.put("moduleName", m.getFullName());
		}
		arg.put("text", valueText);
		arg.put("readOnly", !updateable);
		arg.put("module", m);
		Executions.createComponents("functions_editor.zul", parent, arg);
	}

	/**
	 * Platform description editor. Update writes the description through the query file and keeps
	 * the platform's name and metric support.
	 */
	@SuppressWarnings("unchecked")
	private Tabpanel createPlatformDependentDescriptionPanel(final ObjectType type, final Module m, final Tree platformTree) {

		Tabpanel ret = new Tabpanel();
		ret.setWidth("100%");
		ret.setHeight("100%");

		Borderlayout bl = new Borderlayout();
		bl.setParent(ret);
		bl.setWidth("100%");

		bl.setHeight("100%");
		North north = new North();
		north.setParent(bl);
		north.setSize("18px");
		Center center = new Center();
		center.setParent(bl);
		center.setStyle("padding:1px");
		South south = new South();
		south.setParent(bl);
		south.setSize("28px");
		south.setMargins("0,0,0,0");

		north.setBorder("none");
		center.setBorder("none");
		south.setBorder("none");

		new Label("Description:").setParent(north);
		final Textbox descTB = new Textbox("");
		descTB.setMultiline(true);
		descTB.setParent(center);
		descTB.setWidth("97%");
		descTB.setHeight("96%");
		if(Executions.getCurrent().isExplorer()) {
			descTB.setRows(10);
			descTB.setWidth("99%");
		}

		Hbox buttonHB = new Hbox();
		buttonHB.setParent(south);
		Button updateB = new Button("Update");
		updateB.setParent(buttonHB);

		m.getPlatformsFile();

		platformTree.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				ret.invalidate();

				Treeitem ti = platformTree.getSelectedItem();
				if(ti == null) {
					descTB.setValue("");
				} else {
					Platform p = (Platform) ti.getValue();
					descTB.setValue(p.getDescription());
				}
			}
		});

		updateB.addEventListener(Events.ON_CLICK, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform) ti.getValue();
				m.getQueryFile().updatePlatform(type, p, p.getName(), descTB.getValue().trim(), p.getMetricSupport());		
			}                    
		});

		return ret;
	}

	/**
	 * Read-only view of the platform or property discovery queries for the selected platform,
	 * listed by schema with Any Schema first. Property queries store primary and secondary SQL in
	 * one string separated by --sql--, and radio buttons switch between the two parts. Paste is
	 * always refused here.
	 */
	@SuppressWarnings("unchecked")
	private Tabpanel createPlatformDependentPanel(final ObjectType type, final Module m, final Tree platformTree, String name, final boolean isDiscovery) {

		Tabpanel ret = new Tabpanel();
		ret.setWidth("100%");
		ret.setHeight("100%");

		Borderlayout bl = new Borderlayout();
		bl.setParent(ret);
		bl.setWidth("100%");
		bl.setHeight("100%");
		North north = new North();
		north.setParent(bl);
		north.setSize("128px");
		Center center = new Center();
		center.setParent(bl);
		center.setStyle("padding:1px");
		South south = new South();
		south.setParent(bl);
		south.setSize("60px");

		north.setBorder("none");
		center.setBorder("none");
		south.setBorder("none");

		final SqlQueryFile qf = m.getQueryFile();

		qf.getSchemaNames();

		final Listbox schemaLB = new Listbox();
		final Vbox vb = new Vbox();
		vb.setParent(north);
		vb.setWidth("98%");
		vb.setHflex("min");
		vb.setVflex("true");
		final Hbox hb = new Hbox();
		hb.setParent(vb);

		Label label = new Label("Supporting Schemas");
		label.setParent(hb);
		final Hbox schemaHB = new Hbox();
		schemaHB.setParent(vb);

		schemaHB.setHflex("min");

		schemaLB.setHeight("82px");
		schemaLB.setHflex("true");
		schemaLB.setParent(schemaHB);
		Space s = new Space();
		s.setParent(schemaHB);
		s.setWidth("5px");

		final Vbox schemaVB = new Vbox();
		schemaVB.setParent(schemaHB);

		// For system-discovery modules these queries are shown with a warning that they are not
		// used.
		if(!m.isPlatformDiscoveryMode()) {
			Image warnImage = new Image("/images/Alert or Warning 2 16 n p.png");
			warnImage.setParent(hb);

			Label warnL = new Label("NOT USED - module is in system-discovery mode");
			warnL.setStyle("color:red;font-style:italic");
			warnL.setParent(hb);
		}

		new Label(name + " Query:").setParent(vb);
		final Codemirror queryTB = new Codemirror();
		queryTB.setParent(center);
		queryTB.setWidth("97%");
		queryTB.setVflex("true");
		final ColumnProcessorBox procBox = new ColumnProcessorBox();
		final Vbox vb1 = new Vbox();
		vb1.setParent(south);
		vb1.setWidth("100%");
		vb1.setHeight("100%");
		procBox.setParent(vb1);

		if(!isDiscovery) {
			final Radiogroup rg = new Radiogroup();
			rg.setParent(vb1);
			Radio primR = new Radio("Primary");
			primR.setId("primary");
			primR.setParent(rg);
			Radio secR = new Radio("Secondary");
			secR.setId("secondary");
			secR.setParent(rg);
			primR.setChecked(true);

			rg.addEventListener(Events.ON_CHECK, new EventListener() {

				@Override
				public void onEvent(Event event) throws Exception {
					Listitem selectedItem = schemaLB.getSelectedItem();
					if(selectedItem != null) {
						String sql = rg.getSelectedItem().getAttribute("sql").toString();
						queryTB.setValue(sql);
					}                            
				}                    
			});

			south.setSize("100px");
		}
		Hbox hb1 = new Hbox();
		hb1.setParent(vb1);

		platformTree.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				ret.invalidate();
				Treeitem ti = platformTree.getSelectedItem();
				Listitem previousSchemaSelection = schemaLB.getSelectedItem();
				schemaLB.getChildren().clear();

				if(ti != null) {
					Platform p = (Platform) ti.getValue();					

					for(SqlQuery q: getExistingSchemaQueriesForPlatform(isDiscovery, m.getQueryFile(), p.getName())) {
						String label = q.getSchema() == null ? "Any Schema" : q.getSchema();
						if (!isDiscovery) {
							label = createLabelWithStatus(label, qf, q, SqlQueryFile.QueryType.PROPERTIES, null);
						} else {
							label = createLabelWithStatus(label, qf, q, SqlQueryFile.QueryType.PLATFORMS, null);
						}

						// the schema-independent query always goes first
						if(q.getSchema() == null) {
							Listitem li = new Listitem(label, q);
							if(schemaLB.getItemCount() > 0) {
								schemaLB.insertBefore(li, schemaLB.getItemAtIndex(0));
							} else {
								li.setParent(schemaLB);
							}                                                        
						} else {
							new Listitem("At least " + label, q).setParent(schemaLB);
						}                                                
					}


					if(schemaLB.getItemCount() == 1) {
						schemaLB.setSelectedIndex(0);
						Events.postEvent(Events.ON_SELECT, schemaLB, null);
					} else if(previousSchemaSelection != null) {
						for(Listitem li: schemaLB.getItems()) {
							if(li.getLabel().equals(previousSchemaSelection.getLabel())) {
								li.setSelected(true);
								Events.postEvent(Events.ON_SELECT, schemaLB, null);
							}
						}
					}
				}

				Events.postEvent(Events.ON_SELECT, schemaLB, null);
			}
		});

		schemaLB.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem selectedItem = schemaLB.getSelectedItem();
				boolean itemIsSelected = selectedItem != null;
				if(itemIsSelected) {
					SqlQuery q = (SqlQuery) selectedItem.getValue();

					if(!isDiscovery) {
						// The radios are found by id through this window, so the ids primary and
						// secondary must be unique among its fellows.
						Radio primRadio = (Radio) getFellowIfAny("primary");
						Radio secRadio = (Radio) getFellowIfAny("secondary");
						primRadio.setChecked(true);
						// primary and secondary SQL are stored together, separated by a marker
						String[] parts = q.getSql().split("--sql--");
						String primSql = "";
						if(parts.length > 0) {
							primSql = parts[0];
						}

						String secSql = parts.length > 1 ? parts[1] : "";
						queryTB.setValue(primSql); 
						primRadio.setAttribute("sql", primSql);
						secRadio.setAttribute("sql", secSql);
						queryTB.setValue(primSql);
					} else {
						queryTB.setValue(q.getSql());
					}

					procBox.setMappings(q.getProcessors());
				} else {
					queryTB.setValue("");
					procBox.setMappings(null);
				}
			}
		});

		Menupopup mp = new Menupopup();
		addQueryCopyAndPasteMenuitems(mp);
		mp.setAttribute("listbox", schemaLB);
		mp.setId("platformCopyAndPasteQueryPopup" + isDiscovery);
		if(getFellowIfAny(mp.getId()) != null) {
			getFellow(mp.getId()).setParent(null);
		}
		this.appendChild(mp);
		schemaLB.setContext(mp);
		schemaLB.setAttribute("paster", new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				Messagebox.show("Platform-discovery queries cannot be modified", "Paste Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
			}
		});

		return ret;
	}

	/**
	 * Modal schema chooser. Cancel throws InterruptedException, which the callers catch to abandon
	 * the add; OK returns the selected schema, or null for Any Schema.
	 */
	private String promptForSchema(List<String> availableSchemas, final String title) throws InterruptedException {
		final Window w = new Window(title, "normal", false);
		w.setWidth("300px");
		Vbox vb = new Vbox();
		vb.setParent(w);
		vb.setWidth("100%");
		new Label("Select the schema to create this query for").setParent(vb);
		final Listbox lb = new Listbox();
		lb.setMold("select");
		lb.setParent(vb);

		for(String s: availableSchemas) {
			new Listitem(s == null ? "Any Schema" : s, s).setParent(lb);
		}
		lb.setSelectedIndex(0);

		Hbox hb = new Hbox();
		hb.setParent(vb);
		Button okB = new Button("OK");
		okB.setParent(hb);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(hb);

		final String CANCELLED = "cancelled";

		cancelB.addEventListener(Events.ON_CLICK, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				w.detach();
				w.setAttribute(CANCELLED, Boolean.TRUE);
			}
		});

		okB.addEventListener(Events.ON_CLICK, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				w.setAttribute("schema", lb.getSelectedItem().getValue());
				w.detach();
			}
		});

		w.setPage(this.getPage());
		ZKUtils.doModal(w);

		if(w.getAttribute(CANCELLED) != null) {
			throw new InterruptedException("Cancelled: " + title);
		}

		return (String) w.getAttribute("schema");
	}

	/**
	 * A tab panel that opens its own id space, so components built inside it may reuse ids used
	 * elsewhere in the window.
	 */
	private static class NSTabpanel extends Tabpanel implements IdSpace {

		private static final long serialVersionUID = 1L;
	}

        /**
         * Asks once, at the first active datasource of the module. The module is then made
         * inactive, and its item is replaced by an inactive item that is reselected by comparing
         * each item's value with the module name.
         */
        protected void deactivateModule(Module m) throws InterruptedException {
          
            try {
                for(Datasource ds: App.getData().getDatasources().values()) {
                    if(ds.getType().getModule() == m && ds.getStatus() != Datasource.Status.inactive) {
                        if(Messagebox.show("You are about to de-activate a module with active datasources. All objects associated with these datasources will be removed unless they are also in another active datasource.\nAre you sure that you wish to continue? ", "Deactivate Module", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question") != Messagebox.YES) {
                            return;
                        }
                        break;
                    }
                }
                
                App.getData().deactivateModule(m);
                tree.getSelectedItem().setParent(null);
                addInactiveModuleTreeNode(m.getName());
                
               
                for(Component c: tree.getTreechildren().getChildren()) {
                    Treeitem modTI = (Treeitem) c;
                    if(modTI.getValue().equals(m.getName())) {
                        modTI.setSelected(true);
                        Events.postEvent(Events.ON_SELECT, tree, null);
                    }
                }
                ZKUtils.logUserAction("module deactivated", m.getName());
                                                
            } catch(Exception e) {
                logger.debug("Error deactivating module", e);
                Messagebox.show(e.getMessage(), "Deactivate Module", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            }
            
        }

  /*
   * Builds the panel that lists the queries of the selected metric for the selected object type
   * and lets the user edit their SQL, column processors and Groovy metric processor.
   */
  private Tabpanel createMetricDependentQueryTabpanel(final Module m, final Tree metricTree, String name, boolean isDiscovery) {
    // The type is fixed from the module tree when the panel is built, and every list handler uses
    // it whatever the later selection.
    final ObjectType ot = (ObjectType) tree.getSelectedItem().getValue();
    Tabpanel ret = new Tabpanel();
    ret.setHeight("100%");
    ret.setHflex("true");
    ret.setStyle("padding:1px; border:0px");

    final Hbox infoHB = new Hbox();

    final Listbox queriesLB = new Listbox();
    queriesLB.setHflex("true");
    Listhead queriesLBH = new Listhead();
    queriesLBH.setParent(queriesLB);

    final Button removeB = new Button ("Remove");
    removeB.setWidth("90px");
    final Button addB = new Button ("Add");
    addB.setWidth("90px");
    addB.addEventListener("onClick", new EventListener() {
        @Override
        public void onEvent(Event event) throws Exception {
            buttonAction = "add";
        }
    });
    final Button moveB = new Button ("Re-assign");
    moveB.setWidth("90px");
    moveB.addEventListener("onClick", new EventListener() {
        @Override
        public void onEvent(Event event) throws Exception {
            buttonAction = "move";
        }
    });

    Vbox vb = new Vbox();
    vb.setVflex("true");
    vb.setParent(ret);
    vb.setHflex("true");
    vb.setStyle("padding:2px");

    infoHB.setParent(vb);

    Hbox schemaHB = new Hbox();
    schemaHB.setParent(vb);
    schemaHB.setHflex("true");

    queriesLB.setHeight("146px");
    queriesLB.setParent(schemaHB);
    Space s = new Space();
    s.setParent(schemaHB);
    s.setWidth("5px");

    Vbox schemaVB = new Vbox();
    schemaVB.setParent(schemaHB);
    addB.setParent(schemaVB);
    moveB.setParent(schemaVB);
    moveB.setDisabled(true);
    addB.setDisabled(metricTree.getSelectedCount() == 0);

    removeB.setDisabled(true);
    removeB.setParent(schemaVB);

    Tabbox queryTabbox = new Tabbox();
    queryTabbox.setHflex("true");
    queryTabbox.setVflex("true");
    new Tabs().setParent(queryTabbox);
    new Tab("Query").setParent(queryTabbox.getTabs());
    new Tab("Metric Processor").setParent(queryTabbox.getTabs());
    queryTabbox.setParent(vb);

    new Tabpanels().setParent(queryTabbox);
    Tabpanel queryTP2 = new Tabpanel();
    queryTP2.setParent(queryTabbox.getTabpanels());

    Vbox queryVB = new Vbox();
    queryVB.setHflex("true");
    queryVB.setVflex("true");
    queryVB.setParent(queryTP2);

    Label queryL = new Label(name + " Query:");
    queryL.setParent(vb);
    final Codemirror queryTB = new Codemirror();
    queryTB.setParent(queryVB);
    queryTB.setHflex("true");
    queryTB.setVflex("true");

    final ColumnProcessorBox procBox = new ColumnProcessorBox();
    final Button updateB = new Button("Update");
    final Button revertB = new Button("Revert");
    revertB.setTooltiptext("This reverts selected query back to their factory settings");
    revertB.setVisible(false);
    procBox.setParent(queryVB);

    Hbox hb2 = new Hbox();
    hb2.setParent(vb);
    updateB.setParent(hb2);
    updateB.setDisabled(true);
    revertB.setParent(hb2);

    Listitem queryLI = queriesLB.getSelectedItem();
    if (queryLI != null) {
      SqlQuery q = (SqlQuery)queryLI.getValue();
      showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());
    }

    // Each metric selection reloads the list. Only metrics with a data type, which excludes
    // folders, get queries, and schema-less queries go first. A lone query is selected
    // automatically. The add popup is rebuilt for the metric.
    metricTree.addEventListener("onSelect", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Treeitem ti = metricTree.getSelectedItem();
        Metric typeMetric = ti == null ? null : (Metric)ti.getValue();
        if (typeMetric != null) {
          showInfoImage(ot, typeMetric, infoHB);
        }
        queriesLB.getChildren().clear();

        if (ti != null && typeMetric.getDataType() != null) {
          addB.setDisabled(false);

          Listitem previousSchemaSelection = queriesLB.getSelectedItem();

          for (SqlQuery q: getExistingTypeMetricQueries(ot, typeMetric, m.getQueryFile())) {
            Listitem li = new Listitem();
            li.setValue(q);

            new Listcell(q.getPlatform()).setParent(li);
            new Listcell().setParent(li);
            ObjectType type = (ObjectType)tree.getSelectedItem().getValue();
            setListitemLabelForObjectType(m.getQueryFile(), li, q, type);

            // queries without a schema go to the top of the list
            if (q.getSchema() == null) {
              if (queriesLB.getItemCount() > 0) {
                queriesLB.insertBefore(li, queriesLB.getItemAtIndex(0));
              } else {
                li.setParent(queriesLB);
              }
            } else {
              li.setParent(queriesLB);
            }
          }

          if (queriesLB.getItemCount() == 1) {
            queriesLB.setSelectedIndex(0);
            Events.postEvent("onSelect", queriesLB, null);
          } else if (previousSchemaSelection != null) {
            for (Listitem li: queriesLB.getItems()) {
              if (li.getLabel().equals(previousSchemaSelection.getLabel())) {
                li.setSelected(true);
                Events.postEvent("onSelect", queriesLB, null);
              }
            }
          }

          rebuildTypeMetricDependentAddPopup(m.getQueryFile(), typeMetric, queriesLB, metricTree, infoHB);
        } else {
          addB.setDisabled(true);
        }

        Events.postEvent("onSelect", queriesLB, null);
      }
    });

    queriesLB.addEventListener("onSelect", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem selectedItem = queriesLB.getSelectedItem();

        boolean itemIsSelected = selectedItem != null;

        if (itemIsSelected) {
          SqlQuery q = (SqlQuery)selectedItem.getValue();
          queryTB.setValue(q.getSql());
          procBox.setMappings(q.getProcessors());
          showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());
        } else {
          queryTB.setValue("");
          procBox.setMappings(null);
          revertB.setVisible(false);
        }

        updateB.setDisabled(!itemIsSelected);
        revertB.setDisabled(!itemIsSelected);
        removeB.setDisabled(!itemIsSelected);
        moveB.setDisabled(!itemIsSelected);
        queryTB.setFocus(itemIsSelected);
      }
    });

    // Saving a query can change whether the metric is supported, so the tree label and the
    // implemented count are recomputed.
    updateB.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();

        String sql = queryTB.getValue().trim();

        m.getQueryFile().updateSql(q, sql);
        if (procBox.isChanged()) {
          m.getQueryFile().updateProcessors(q, procBox.getMappings());
          procBox.setChanged(false);
        }

        setMetricTreeCellLabel(metricTree.getSelectedItem());
        resetMetricCountForTreeitem(m, ot, metricTree.getSelectedItem(), (Metric)metricTree.getSelectedItem().getValue());

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();
        ObjectType type = (ObjectType)tree.getSelectedItem().getValue();

        setListitemLabelForObjectType(m.getQueryFile(), li, q, type);
        showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, type == null ? null : type.getPath());

        ZKUtils.resetChangeModifier(queryTB);

        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, type);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);

        String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
        ZKUtils.logUserAction("update object type query", schema + " for Metric " + typeMetric.getPath() + " for " + m.getName());
      }
    });

    addB.setPopup("typeMetricAddSchemaPopup");
    moveB.setPopup("typeMetricAddSchemaPopup");
    // Removing a query rebuilds the add popup and the metric's count. Removing the last one also
    // posts onChange on the tree, and a SUPPORT_RELATED event is thrown.
    removeB.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();
        SqlQueryFile qf = m.getQueryFile();
        qf.removeMetricQuery(ot.getPath(), q);
        li.setParent(null);

        Events.postEvent("onSelect", queriesLB, null);

        addB.setDisabled(false);

        Treeitem ti = metricTree.getSelectedItem();
        if (ti == null) {
          return;
        }
        Metric typeMetric = (Metric)ti.getValue();
        rebuildTypeMetricDependentAddPopup(qf, typeMetric, queriesLB, metricTree, infoHB);
        setMetricTreeCellLabel(ti);
        resetMetricCountForTreeitem(m, ot, ti, typeMetric);
        showInfoImage(ot, typeMetric, infoHB);

        if (queriesLB.getItemCount() == 0) {
          Events.postEvent("onChange", metricTree, null);
        }

        ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, ManageMetricsWindow.this, typeMetric, ot);
        com.sl.surveyor.event.Events.throwEventAsynch(ev);

        String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
        ZKUtils.logUserAction("remove object type query", schema + " from Metric " + typeMetric.getPath() + " for " + m.getName());
      }
    });
    revertB.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();
        m.getQueryFile().revertQuery(ot.getPath(), q, SqlQueryFile.QueryType.METRICS);

        queryTB.setValue(q.getSql());
        procBox.setMappings(q.getProcessors());
        setMetricTreeCellLabel(metricTree.getSelectedItem());

        ObjectType type = (ObjectType)tree.getSelectedItem().getValue();
        setListitemLabelForObjectType(m.getQueryFile(), li, q, type);
        showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, type == null ? null : type.getPath());
        showInfoImage(type, typeMetric, infoHB);

        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, type);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);

        String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
        Events.postEvent("onSelect", queriesLB, null);

        ZKUtils.logUserAction("revert object type query", schema + " for Metric " + typeMetric.getPath() + " for " + m.getName());
      }
    });


    queriesLB.setContext("MM_queryPopup");
    getFellow("MM_queryPopup").setAttribute("listbox", queriesLB);
    // A pasted metric query needs a platform and a metric that is not virtual. An existing query
    // with the same platform, ignoring case, and the same schema is replaced after confirmation.
    queriesLB.setAttribute("paster", new Observer() {

      @Override
      public void update(Observable o, Object arg) {
        try {
          if (metricTree.getSelectedItem() == null) {
            throw new Exception("No metric selected");
          }
          Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();

          SqlQuery q = (SqlQuery)arg;

          if (q.getPlatform() == null) {
            Messagebox.show("Cannot paste a query without a platform", "Add Metric Query", Messagebox.OK, Messagebox.ERROR);
            return;
          }

          if (App.getData().getVirtualMetrics(ot).contains(typeMetric.getPath())) {
            throw new Exception("This is a virtual metric that does not require queries");
          }

          Listitem existingLI = null;
          List<Listitem> items = queriesLB.getItems();

          for (Listitem li: items) {
            SqlQuery listQuery = (SqlQuery)li.getValue();
            if (listQuery.getPlatform().equalsIgnoreCase(q.getPlatform()) && Utils.equals(listQuery.getSchema(), q.getSchema())) {
              existingLI = li;
              break;
            }
          }

          if (existingLI != null) {
            String msg = "This will overwrite an existing query? Are you sure?";
            int response = Messagebox.show(msg, "Paste Query", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
            if (response != Messagebox.YES) {
              return;
            }

            m.getQueryFile().removeQuery(ot.getPath(), (SqlQuery)existingLI.getValue(), SqlQueryFile.QueryType.METRICS);
            existingLI.setParent(null);
          }

          addTypeMetricQuery(m.getQueryFile(), ot, typeMetric, queriesLB, metricTree, infoHB, q.getPlatform(), q.getSchema(), q.getSql(), q.getProcessors(), q.getRowProcessor());
        } catch (Exception e) {
          try {
            Messagebox.show(e.getMessage(), "Paste Error", Messagebox.OK, Messagebox.ERROR);
            logger.debug(e);
          } catch (Exception e1) {
            // swallow.
          }
        }
      }
    });

    Tabpanel rowProcTP = new Tabpanel();
    rowProcTP.setParent(queryTabbox.getTabpanels());

    Vbox queryVB1 = new Vbox();
    queryVB1.setHflex("true");
    queryVB1.setVflex("true");
    queryVB1.setParent(rowProcTP);

    Hbox labelHB = new Hbox();
    labelHB.setParent(queryVB1);
    Label rowProcL = new Label("Use Groovy logic to create the resulting data object:");
    rowProcL.setParent(labelHB);
    ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png", "Metric processors are Groovy scripts which populate the metric from the result-set table. <p/>" +
        "<b>Available variables</b><ul>" +
        "<li><i>table</i> - the output from the result-set, presented as a table</li>" +
        "<li><i>data</i> - the resulting data object (created empty) and must be populated.</li>" +
        "<li><i>logger</i> - the view-execution logger eg. logger.debug(interval)</li>" +
        "<li><i>interval</i> - the request interval eg. interval.start</li>" +
        "<li><i>&lt;All SQL query variables&gt; eg. datasource_type </i></li>" +
        "</ul>" , labelHB);

    final Codemirror rowProcTB = new Codemirror();
    rowProcTB.setSyntax("groovy");
    rowProcTB.setParent(queryVB1);
    rowProcTB.setHflex("true");
    rowProcTB.setVflex("true");

    Hbox rowProcHB = new Hbox();
    rowProcHB.setParent(queryVB1);
    final Button updateB1 = new Button("Update");
    updateB1.setParent(rowProcHB);
    updateB1.setDisabled(true);

    final Button revertB1 = new Button("Revert");
    revertB1.setParent(rowProcHB);
    revertB1.setVisible(false);
    revertB1.setTooltiptext("This reverts selected query back to its factory settings");

    final Label errorL = new Label();
    errorL.setParent(rowProcHB);
    errorL.setVisible(false);
    errorL.setStyle("color:red");

    queriesLB.addEventListener("onSelect", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        if (queriesLB.getSelectedItem() == null) {
          rowProcTB.setValue("");
        } else {
          SqlQuery q = (SqlQuery)queriesLB.getSelectedItem().getValue();
          rowProcTB.setValue(q.getRowProcessor());
          showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB1, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());
        }

        ZKUtils.resetChangeModifier(rowProcTB);
        updateB1.setDisabled(queriesLB.getSelectedItem() == null);
        validateGroovyCode(rowProcTB.getValue(), errorL);
      }
    });
    updateB1.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();

        String rowProcessorCode = rowProcTB.getValue();

        validateGroovyCode(rowProcessorCode, errorL);

        m.getQueryFile().updateRowProcessor(q, rowProcessorCode);
        showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB1, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());

        ZKUtils.resetChangeModifier(rowProcTB);

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();

        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, ot);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);
        ZKUtils.logUserAction("update " + SqlQueryFile.QueryType.METRICS + " query", q.getMetricPath() + " for " + m.getName());

      }
    });
    revertB1.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();
        m.getQueryFile().revertQuery(ot.getPath(), q, SqlQueryFile.QueryType.METRICS);
        Events.postEvent("onSelect", queriesLB, null);

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();
        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, ot);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);
        ZKUtils.logUserAction("revert " + SqlQueryFile.QueryType.METRICS + " query", q.getMetricPath() + " for " + m.getName());
      }
    });

    return ret;
  }

	/**
	 * Rebuilds the metric Add popup with one submenu per schema, null standing for Any Schema.
	 * Each submenu lists the top-level type's platforms that have no query for this metric and
	 * schema, and schemas with no platform left are dropped.
	 */
	private Menupopup rebuildTypeMetricDependentAddPopup(final SqlQueryFile queries, final Metric typeMetric, final Listbox schemaLB,
			final Tree typeMetricTree, final Hbox infoHB) {
		final Component c = getFellowIfAny("typeMetricAddSchemaPopup");
		if (c != null)
			c.setParent(null);

		final ObjectType ot = (ObjectType) tree.getSelectedItem().getValue();
		final List<String> schemas = queries.getSchemaNames();
		schemas.add(0, null);

		final Menupopup popup = new Menupopup();
		popup.setId("typeMetricAddSchemaPopup");
		popup.setParent(this);

		for (String schema : schemas) {
			final String label = schema == null ? "Any Schema" : schema;
			final Menu schemaMenu = new Menu(label);
			schemaMenu.setParent(popup);
			final Menupopup schemaMP = new Menupopup();
			schemaMP.setParent(schemaMenu);

			final ObjectType topLevelType = ot.getTopLevel();
			final Collection<String> unusedPlatformNames = queries.getAllPlatformNames(topLevelType.getPath());
			for (SqlQuery q : queries.getMetricQueries(ot.getPath(), typeMetric.getPath())) {
				if (Utils.equals(schema, q.getSchema()))
					unusedPlatformNames.remove(q.getPlatform());
			}

			// Every platform already has a query for this schema
			if (unusedPlatformNames.isEmpty()) {
				schemaMenu.setParent(null);
				continue;
			}

			for (String platform : unusedPlatformNames) {
				final Menuitem mi = new Menuitem(platform);
				mi.setParent(schemaMP);
				mi.setValue(schema);
				mi.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						String schemaValue = null;
						// An empty value is turned back into null, the Any Schema marker.
						if (mi.getValue() != null && mi.getValue().length() > 0)
							schemaValue = mi.getValue();

						addTypeMetricQuery(queries, ot, typeMetric, schemaLB, typeMetricTree,
								infoHB, mi.getLabel(), schemaValue, "", null, null);
					}
				});
			}
		}

		return popup;
	}

	/**
	 * Collects the system or property discovery queries whose platform matches the name, ignoring
	 * case.
	 */
	private Set<SqlQuery> getExistingSchemaQueriesForPlatform(boolean isDiscovery, SqlQueryFile queryFile,
			String platformName) {
		final Set<SqlQuery> ret = new HashSet<>();
		final Collection<SqlQuery> queries = isDiscovery ? queryFile.getSystemDiscoveryQueries()
				: queryFile.getPropertyDiscoveryQueries();
		for (SqlQuery q : queries) {
			if (q.getPlatform().equalsIgnoreCase(platformName))
				ret.add(q);
		}
		return ret;
	}

	private Set<SqlQuery> getExistingTypeMetricQueries(ObjectType type, Metric m, SqlQueryFile queryFile) {
		final Set<SqlQuery> ret = new HashSet<>();
		final Collection<SqlQuery> queries = queryFile.getMetricQueries(type.getPath(), m.getPath());
		ret.addAll(queries);
		return ret;
	}

	/**
	 * Creates a module tab whose id is its name; the remembered tab is selected and onSelect is
	 * posted so its panel builds. Panels are built on first selection. Macros and Functions
	 * replace the empty panel with an NSTabpanel; other tabs move the built panel's first child
	 * into the existing one.
	 */
	private Tab createModuleTab(final String tabName, Tabs tabs, final Module m) {
		final Tab ret = new Tab(tabName);
		ret.setId(tabName);
		ret.setParent(tabs);

		if (tabName.equals(getAttribute("current-module-tab"))) {
			ret.setSelected(true);
			Events.postEvent("onSelect", ret, null);
		}

		// Tab panels are built lazily, the first time their tab is selected
		ret.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final Tabpanel linkedPanel = ret.getLinkedPanel();
				if (linkedPanel.getChildren().isEmpty()) {
					if (tabName.equals("Macros")) {
						int index = linkedPanel.getIndex();
						if (index >= 0) {
							final Component tabPanels = linkedPanel.getParent();
							final Tabpanel newPanel = new NSTabpanel();
							tabPanels.insertBefore(newPanel, linkedPanel);
							tabPanels.removeChild(linkedPanel);
							createMacrosTabpanel(newPanel, m);
							return;
						}
					}

					if (tabName.equals("Functions")) {
						int index = linkedPanel.getIndex();
						if (index >= 0) {
							final Component tabPanels = linkedPanel.getParent();
							final Tabpanel newPanel = new NSTabpanel();
							tabPanels.insertBefore(newPanel, linkedPanel);
							tabPanels.removeChild(linkedPanel);
							createFunctionsTabpanel(newPanel, m);
							return;
						}
					}

					Tabpanel newPanel = null;
					if (tabName.equals("General"))
						newPanel = createModuleGeneralTabpanel(m);
					else if (tabName.equals("Schemas"))
						newPanel = createModuleSchemaTabpanel(m);
					else if (tabName.equals("Intervals"))
						newPanel = createModuleIntervalsTabpanel(m);
					else if (tabName.equals("Discovery"))
						newPanel = createModulePropertiesTabpanel(m);

					// Only the first child of the newly built panel is moved across, and that
					// panel itself is never attached.
					linkedPanel.appendChild(newPanel.getFirstChild());
				}
			}
		});

		ret.setVflex("true");
		return ret;
	}

	/**
	 * Adds the tree item for a metric and, recursively, its children in TreeNodeComparator order.
	 * Folders, which have no data type, get the folder menu. Metrics get an icon by data type and
	 * count 1 when the owner module supports them, else 0. A folder's count is the sum of its
	 * children's, so a folder with two supported metrics and one unsupported has count 2.
	 */
	private Treeitem addMetricTreeNode(final Metric metric, Treechildren parent, final SqlQueryFile qf) {

		String name = metric.getName();
		// The root is labelled after the type, so a type named disk gives Disk Metrics.
		if (metric.isRoot())
			name = StringUtils.capitalize(metric.getObjectType().getName()) + " Metrics";

		final Treeitem ti = new Treeitem();
		ti.setValue(metric);

		final Class<? extends Data> dataType = metric.getDataType();
		final ObjectType type = (ObjectType) tree.getSelectedItem().getValue();

		final Module ownerModule = metric.getRoot().getModule();

		if (dataType == null) {
			ti.setImage("/images/Folder Open Flat 16 n g.gif");
			ti.setContext("MM_typeMetricFolderPopup");
		}
		else {
			ti.setContext("MM_typeMetricPopup");

			if (dataType == Series.class)
				ti.setImage("/images/Line Graph 16 n g.png");
			else if (dataType == SeriesArray.class)
				ti.setImage("/images/MultiLine Graph 16 n g.png");
			else
				ti.setImage("/images/Insert Table 16 n p8.png");

			ti.setAttribute("count", 0);
			if (ownerModule.supports(type, metric))
				ti.setAttribute("count", 1);
		}

		ti.setValue(metric);
		ti.setParent(parent);
		ti.setOpen(false);

		if (metric.isRoot())
			ti.setLabel(name);
		else
		{
			setMetricTreeCellLabel(ti);
		}

		if (metric.isFolder()) {
			int folderCount = 0;
			if (metric.getChildren().size() > 0) {
				final Treechildren tc = new Treechildren();
				tc.setParent(ti);

				Set<Metric> sortedChildren = new TreeSet<>(new TreeNodeComparator());
				sortedChildren.addAll(metric.getChildren());

				for (Metric child : sortedChildren) {
					Treeitem childTI = addMetricTreeNode(child, tc, qf);
					folderCount += (Integer)childTI.getAttribute("count");
				}

				ti.setAttribute("count", folderCount);
			}
			else
				ti.setAttribute("count", folderCount);
		}

		updateMetricStyle(ti);

		if (metric.isRoot())
			ti.setOpen(true);

		return ti;
	}

	/**
	 * Platform items always get a Treerow and cell, so their label can be rewritten later;
	 * children are added recursively.
	 */
	private Treeitem addPlatformTreeNode(Platform platform, Treechildren parent, final SqlQueryFile qf) {
		String pName = platform.getName();
		Treeitem ti = new Treeitem();
		ti.setValue(platform);

		ti.setParent(parent);
		ti.setOpen(false);
		ti.setContext("MM_platformPopup");

		final Treerow treeRow = new Treerow();
		treeRow.setParent(ti);
		new Treecell(pName).setParent(treeRow);

		if (platform.getChildren().size() > 0) {
			new Treechildren().setParent(ti);
			for (Platform p : platform.getChildren()) {
				addPlatformTreeNode(p, ti.getTreechildren(), qf);
			}
		}

		return ti;
	}

	/**
	 * Refuses module names already in use and a set of separator and quote characters. The new
	 * module is inserted in sorted position and a create ModuleEvent is thrown.
	 */
	private void newModuleClicked(boolean isSql) throws Exception
	{
		Collection<String> usedNames = new HashSet<>();
		for (Module m : App.getData().getModules().values())
			usedNames.add(m.getName());

		final NewItemWindow w = new NewItemWindow(isSql ? "Create New SQL Module" : "Create New Web Module", usedNames, false, 25, Arrays.asList(":", "/", "\\", "=", ".", ",", ";", ",", "'", "\t", "\"", ">", "<", "?", "|", "*"));
		w.setPage(this.getPage());
		ZKUtils.doModal(w);
		tree.focus();

		final String name = (String) w.getAttribute("name");

		if (name != null) {
			final Module newModule = App.getData().createNewModule(isSql, name);
			addModuleTreeNode(newModule);
			final ModuleEvent me = new ModuleEvent(newModule);
			me.setCreate(true);
			com.sl.surveyor.event.Events.throwEventAsynch(me);

			ZKUtils.logUserAction("create module", newModule.getName());
		}
	}

	public void newSqlModuleClicked() throws Exception
	{
		this.newModuleClicked(true);
	}

	public void newWebModuleClicked() throws Exception
	{
		this.newModuleClicked(false);
	}

	@Override
	public void update(Observable o, Object arg) {

	}

	/**
	 * Definition panel rebuilt on every metric selection, and left empty for the root. Fields have
	 * fixed ids so Update can find them with getFellowIfAny, which returns null for rows that a
	 * folder or a non-series metric does not have.
	 */
	private Tabpanel createTypeMetricDependentDefinitionTabpanel(final Tree typeMetrictree, final ObjectType type) {
		final Tabpanel ret = new Tabpanel();
		ret.setHflex("true");
		final Vbox vb = new Vbox();
		vb.setHflex("true");
		vb.setParent(ret);

		typeMetrictree.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				vb.getChildren().clear();

				final Treeitem selItem = typeMetrictree.getSelectedItem();
				if (selItem == null)
					return;

				if (selItem.getParentItem() == null) // That's the root folder
					return;

				final Metric m = (selItem.getValue());
				final Toolbar toolbar = new Toolbar();
				String path = m.getPath();

				final Label toolbarLabel = new Label("Metric : " + path);
				toolbarLabel.setParent(toolbar);
				toolbar.setHflex("true");
				toolbar.setParent(vb);

				final Grid grid = new Grid();
				grid.setHflex("true");
				final Columns cols = new Columns();
				cols.setParent(grid);
				cols.setSizable(true);
				final Column nameColumn = new Column("Property");
				nameColumn.setParent(cols);
				nameColumn.setWidth("30%");
				final Column c = new Column("Value");
				c.setWidth("70%");
				c.setParent(cols);

				final Rows rows = new Rows();
				rows.setParent(grid);

				// Display Name
				if (!m.isFolder()) {
					Row row = new Row();
					final Label dispNameLabel = new Label("Display Name");
					dispNameLabel.setParent(row);
					final Textbox tb = new Textbox(m.getDisplayName());
					ZKUtils.addChangeModifier(tb, null);
					tb.setWidth("95%");
					tb.setId("metricDisplay Name");
					tb.setConstraint("no empty:Display name is a required field");
					tb.setParent(row);
					row.setParent(rows);
				}

				Row row = new Row();
				final Label descLabel = new Label("Description");
				descLabel.setParent(row);
				final Textbox tb = new Textbox();
				tb.setRows(3);
				tb.setWidth("95%");
				tb.setValue(m.getDescription());
				ZKUtils.addChangeModifier(tb, null);
				tb.setId("metricDescription");
				tb.setParent(row);
				row.setParent(rows);

				if (!m.isFolder()) {
					// Cacheable
					final Checkbox cb = new Checkbox();
					cb.setChecked(m.isCacheable());
					ZKUtils.addChangeModifier(cb, "onCheck");
					createRow("Cacheable", cb, m, rows).setId(null);

					// Type
					row = new Row();
					final Label typeLabel = new Label("Data type");
					typeLabel.setParent(row);
					final Listbox lb = ManageMetricsWindow.createMetricTypeListbox();
					lb.setHflex("true");
					lb.setId("metricType");
					ZKUtils.addChangeModifier(lb, "onSelect");

					for (Listitem li : lb.getItems())
						if (li.getValue() == m.getDataType())
							li.setSelected(true);

					grid.setAttribute("type", m.getDataType());

					lb.setDisabled(m.getRoot().getModule() != m.getModule());

					lb.setParent(row);

					lb.addEventListener("onSelect", new EventListener() {
						@Override
						public void onEvent(Event event) throws Exception {
							SelectEvent ev = (SelectEvent) event;
							final Class<?> type = ((Listitem) (ev.getSelectedItems().iterator().next())).getValue();

							// Switching to a series type adds the units rows only when coming from
							// a non-series type. Switching away removes the rows whose id begins
							// with row_. The grid's type attribute holds the last chosen type.
							if (type == Series.class || type == SeriesArray.class) {
								final Class<?> currType = (Class<?>) grid.getAttribute("type");
								if (currType != Series.class && currType != SeriesArray.class) // we only create the rows if we're transitioning from a non series-related data type
									createSeriesRelatedRows(m, rows);
							} else { // Remove all related rows
								for (Component r : new HashSet<Component>(rows.getChildren())) {
									if (r.getId().startsWith("row_"))
										r.setParent(null);
								}
							}

							grid.setAttribute("type", type);
						};
					});

					row.setParent(rows);
				}

				if (m.getDataType() == Series.class || m.getDataType() == SeriesArray.class) {
					createSeriesRelatedRows(m, rows);
				}

				if (!m.isFolder()) {
					// Metric Group
					row = new Row();
					final Label metricGroupLabel = new Label("Metric Group");
					metricGroupLabel.setParent(row);
					final Textbox tb1 = new Textbox(m.getMetricGroup());
					ZKUtils.addChangeModifier(tb1, null);
					tb1.setWidth("95%");
					tb1.setId("metricGroup");
					tb1.setParent(row);
					row.setParent(rows);
				}

				grid.setParent(vb);
				new Separator().setParent(vb);
				final Button updateB = new Button("Update");
				updateB.setParent(vb);

				updateB.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						final Textbox displayNameTB = (Textbox) getFellowIfAny("metricDisplay Name");
						final Textbox descTB = (Textbox) getFellow("metricDescription");
						final Listbox typeLB = (Listbox) getFellowIfAny("metricType");
						final Textbox unitsTB = (Textbox) getFellowIfAny("metricUnits");
						final Checkbox idCB = (Checkbox) getFellowIfAny("metricInterval Dependent");
						final Checkbox cacheableCB = (Checkbox) getFellowIfAny("metricCacheable");
						// Folders have no metric group row
						final Textbox metricGroupTB = (Textbox) getFellowIfAny("metricGroup");

						final Metric oldMetric = new Metric(m);

						final Metric newInfo = new Metric(m);
						newInfo.setDescription(descTB.getValue());
						ZKUtils.resetChangeModifier(descTB);

						// Data type, cacheable, units, interval dependency and group are saved
						// only when the type list is enabled. The display name is saved for any
						// non-folder metric, and only when it is valid.
						if (typeLB != null) { // this is not a folder
							if (!typeLB.isDisabled()) { // the data type is editable
								newInfo.setDataType(typeLB.getSelectedItem().getValue());
								typeLB.setSclass(null);
								newInfo.setCacheable(cacheableCB.isChecked());
								cacheableCB.setSclass(null);
								if (unitsTB != null) {
									if (!unitsTB.isDisabled()) {
										newInfo.setUnits(unitsTB.getValue());

										newInfo.setIntervalDependent(idCB.isChecked());
									}
									ZKUtils.resetChangeModifier(unitsTB);
									idCB.setSclass(null);
								}

								newInfo.setMetricGroup(metricGroupTB.getValue().trim());
							}

							if (!displayNameTB.isValid())
								return;
							else {
								newInfo.setDisplayName(displayNameTB.getValue().trim());
								ZKUtils.resetChangeModifier(displayNameTB);
							}
						}

						if (!m.getName().trim().equals(newInfo.getName().trim())) {
							// Update Metric Name on tree
							((Treecell) (typeMetrictree.getSelectedItem().getTreerow().getChildren().get(0))).setLabel(newInfo.getName());
						}

						// Updates the module with the new values, then copies them onto the live
						// metric object the tree holds.
						m.getRoot().getModule().updateMetric(type, m, newInfo);

						m.setDisplayName(newInfo.getDisplayName());
						m.setMetricGroup(newInfo.getMetricGroup());
						m.setDescription(newInfo.getDescription());
						m.setUnits(newInfo.getUnits());
						m.setIntervalDependent(newInfo.isIntervalDependent());
						m.setCacheable(newInfo.isCacheable());

						m.setDataType(newInfo.getDataType());

						ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DEFINITION_RELATED, ManageMetricsWindow.this, m, oldMetric, type);
						com.sl.surveyor.event.Events.throwEventAsynch(ev);

						toolbarLabel.setValue("Metric : " + m.getPath());

						setMetricTreeCellLabel(typeMetrictree.getSelectedItem());
					}
				});
			}
		});

		return ret;
	}

	/**
	 * Reverts one metric. Each user-created query is confirmed one by one, and the confirmed ones
	 * are deleted with the revert; the module then reverts the definition and queries. Events are
	 * thrown only for the kinds of change detected before the revert.
	 */
	private void revertObjectTypeMetrics(ObjectType type, Metric m) throws InterruptedException {

		// First check for any user-created queries...
		List<SqlQuery> userCreatedQueries = new ArrayList<SqlQuery>();
		List<SqlQuery> metricQueries = m.getRoot().getModule().getQueryFile().getMetricQueries(type.getPath(), m.getPath());
		if (metricQueries != null && !metricQueries.isEmpty()) {
			for (SqlQuery sq : metricQueries) {
				if (m.getRoot().getModule().getQueryFile().isUserCreated(sq, SqlQueryFile.QueryType.METRICS, type.getPath())) {
					String schema = sq.getSchema() == null ? "Any Schema" : sq.getSchema();
					int response = Messagebox.show(
							"The revert will permanently delete this user created type query " +
									"Are you sure you wish to delete this query?"
							, "Delete Metric Query: " + m.getName() + " for " + schema, Messagebox.YES | Messagebox.NO,
							Messagebox.QUESTION);
					if (response == Messagebox.YES) {
						userCreatedQueries.add(sq);
					}
				}
			}
		}

		Module module = type.getRoot().getModule();
		
		boolean isMetricDefinitionChanged = false;
		boolean isQuerySupportChanged = false;
		boolean isFilterSupportChanged = false;
		// Detected before reverting, because afterwards nothing reads as modified.
		if (module.getMetricsFile().isUserModified(type.getPath(), m)) isMetricDefinitionChanged = true;
		if (module.getQueryFile().isUserModified(type.getPath(), m)) isQuerySupportChanged = true;
		if (module.getQueryFile().isUserModifiedFilter(type.getPath(), m)) isFilterSupportChanged = true;
		
		module.revertMetricAndQueries(type, m, userCreatedQueries);
		m.setDisplayName(m.getDisplayName());
		m.setDescription(m.getDescription());
		m.setUnits(m.getUnits());
		m.setIntervalDependent(m.isIntervalDependent());
		m.setCacheable(m.isCacheable());
		m.setDataType(m.getDataType());

		// The filter whose path equals the metric path without its leading slash is reverted, and
		// an UPDATED filter event is thrown.
		if (isFilterSupportChanged) {
			SqlQuery temp = new SqlQuery(null, m.getPath().substring(1), null, null, null, null, null);
			for (SqlQuery q : module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS)) {
				if (SqlQueryFile.QueryType.FILTERS.matches(temp, q)) {
					module.getQueryFile().revertQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
					ModuleFilterUpdate ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.UPDATED, this, type, m, module);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
					break;
				}
			}
		}

		Treeitem ti = metricTree.getSelectedItem();
		if (ti != null) {
			setMetricTreeCellLabel(ti);
			resetMetricCountForTreeitem(module, type, ti, m);
		}
		
		if (isMetricDefinitionChanged) {
			ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DEFINITION_RELATED, this, m, m, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
		}
		if (isQuerySupportChanged) {
			ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, this, m, m, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
		}
		ZKUtils.logUserAction("revert object type metric", m.getModule() + m.getPath());
	}

	/**
	 * Reverts a whole type. User-created types are refused, and a modified type definition is
	 * reverted. Each user-created metric can be deleted after confirmation, then every modified
	 * metric is reverted recursively. Finally user-deleted metrics are recreated and each one is
	 * reverted.
	 */
	private void revertObjectTypeAll(Treeitem ti) throws InterruptedException {
		ObjectType type = (ObjectType) ti.getValue();
		Module module = type.getModule();
		Metric m = module.getMetrics(type);
		if (m == null) return;

		if (module.isUserCreated(type)) {
			Messagebox.show("Can't revert this object type. " +
					"This object is user created. Use delete instead.",
					"Revert Object Type", Messagebox.OK, Messagebox.ERROR);
			return;
		} else if (module.isUserModified(type)) {
			module.getTypesFile().revertType(type);
			ObjectTypeEvent ev = new ObjectTypeEvent(ObjectTypeEvent.UpdateType.UPDATED, this, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
		}

		// Delete any user created metrics, queries and filters.
		List<String> createdMetrics = module.getMetricsFile().getUserCreatedMetrics(type.getPath(), m);
		if (createdMetrics.size() > 0) {
			Collections.sort(createdMetrics);
			for (String path : createdMetrics) {
				if (path.equals(m.getPath())) continue;
				Metric createdMetric = module.getMetrics(type).getByPath(path);
				String displayPath = path.substring(m.getPath().length() + 1);
				if (createdMetric != null) {
					int response = Messagebox.show("This will permanently delete the metric "
							+ "and all queries specific to this metric for all schemas. Are you sure?",
							"Delete " + displayPath, Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
					if (response == Messagebox.YES) {
						module.deleteMetric(type, createdMetric);
						module.deleteMetricAndFilterSupport(type, createdMetric);
						ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, this, createdMetric, createdMetric, type);
						com.sl.surveyor.event.Events.throwEventAsynch(ev);
						ZKUtils.logUserAction("delete object type metric", m.getModule() + createdMetric.getPath());
					}
				}
			}
		}

		// Revert any changes to metrics, queries and filters.
		revertTypeMetricRecursive(module, type, m);

		// Undelete any deleted metrics.
		List<String> deletedMetrics = module.getMetricsFile().getUserDeletedMetrics(type.getPath(), m);
		if (deletedMetrics.size() > 0) {
			for (String path : deletedMetrics) {
				Metric recreatedMetric = module.getMetricsFile().revertUserDeletedMetric(type.getPath(), path);
				ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.CREATE, this, recreatedMetric, type);
				com.sl.surveyor.event.Events.throwEventAsynch(ev);
				revertObjectTypeMetrics(type, recreatedMetric);
			}
		}
		ZKUtils.logUserAction("revert object type", m.getModule() + m.getPath());
	}

	/**
	 * Depth-first revert of every modified metric at and below m.
	 */
	private void revertTypeMetricRecursive(Module module, ObjectType type, Metric m) throws InterruptedException {
		if (module.isUserModified(type, m)) revertObjectTypeMetrics(type, m);
		if (m.isFolder()) {
			for (Metric cm : m.getChildren()) revertTypeMetricRecursive(module, type, cm);
		}
	}


	/**
	 * Appends ** for user-created queries or * for user-modified ones; queries whose metric path
	 * starts with Plugin are never marked.
	 */
	private String createLabelWithStatus(String label, SqlQueryFile queries,
			SqlQuery q, SqlQueryFile.QueryType qt, String objectType) {
		String metricPath = q.getMetricPath();
		if ( null == metricPath || !metricPath.startsWith("Plugin")) {
			if (queries.isUserCreated(q, qt, objectType)) { 
				label += "**"; 
			} else if (queries.isUserModified(q, qt, objectType)) {
				label += "*"; 
			}
		}
		return label;
	}	

	private String createLabelWithStatus(String label, IntegrationFile integrations, String type, String name) {
		if (integrations.isUserCreated(type, name)) {
			label += "**"; 
		} else if (integrations.isUserModified(type, name)) {
			label += "*"; 
		}
		return label;
	}	

	/**
	 * Revert is visible exactly when the query file reports the query as user modified.
	 */
	private void showRevertButtonIfQueryIsModified(SqlQueryFile queryFile, Button revertB, SqlQuery q, SqlQueryFile.QueryType qt, String objectType) {
		if (queryFile.isUserModified(q, qt, objectType)) {
			revertB.setVisible(true);
		} else {
			revertB.setVisible(false);
		}
	}	

	private void showRevertButtonIfQueryIsModified(IntegrationFile intFile, Button revertB, String type, String name) {
		if (intFile.isUserModified(type, name)) {
			revertB.setVisible(true);
		} else {
			revertB.setVisible(false);
		}
	}	

	private void showRevertButtonForPlatform(Button revertB, PlatformsFile platformsFile, Platform p, ObjectType type) {
		if (platformsFile.isUserModified(type, p)) {
			revertB.setVisible(true);
		} else {
			revertB.setVisible(false);
		}
	}

	private void setListitemLabelForObjectType(SqlQueryFile queryFile, Listitem li, SqlQuery q, ObjectType type) {
		setListitemLabelForMetric(li, q.getSchema() != null ? q.getSchema() : "Any Schema", queryFile,
				SqlQueryFile.QueryType.METRICS, type.getPath());
	}

	@Override
	public void destroy() {
		super.destroy();
		for (SurveyorWindow child : childWindows) child.destroy();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		for (SurveyorWindow child : childWindows) child.cleanup();
	}
	/**
	 * Adds an interval-discovery query together with a summary-type query, empty unless moved. A
	 * schema that is not available is replaced by the only one left or chosen through a prompt. In
	 * move mode the selected schema's interval and summary queries are removed, their SQL and
	 * processors are reused under the new schema, and the old schema is freed. The new item is
	 * selected and the popup rebuilt.
	 */
	private void addIntervalDiscoveryQuery(Module m, Listbox schemaLB, List<String> availableSchemas,
			String schema, String sql, Map<String,LinkedHashMap<Pattern, Pattern>> colProcs) {
		try {
			if (availableSchemas.isEmpty()) {
				Messagebox.show("All schemas have a query defined.", "Paste Query", Messagebox.OK, Messagebox.ERROR);
				return;
			}

			// Has the user selected a schema?
			if (!availableSchemas.contains(schema)) {
				if (availableSchemas.size() == 1) {
					schema = availableSchemas.get(0);
				} else {
					schema = promptForSchema(availableSchemas, "Paste Interval Discovery Query");
				}
			}

			SqlQueryFile qf = m.getQueryFile();
			
			String orgSql = sql;
			String orgSummarySql = "";
			Map<String, LinkedHashMap<Pattern, Pattern>> origColProcs = colProcs;
			Map<String, LinkedHashMap<Pattern, Pattern>> origSummcolProcs = null;

			if(buttonAction == "move") {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				SqlQuery sumQ = qf.getSummaryTypesQuery(q.getSchema());
				qf.removeIntervalDiscoveryQuery(q);
				qf.removeSummaryTypeQuery(q.getSchema());
				availableSchemas.add(q.getSchema());
				li.setParent(null);
				orgSql = q.getSql();
				origColProcs = q.getProcessors();
				orgSummarySql = sumQ.getSql();
				origSummcolProcs = sumQ.getProcessors();				
				buttonAction = "";
			} 
			SqlQuery addedQuery = qf.addIntervalDiscoveryQuery(schema, orgSql, origColProcs);
			qf.addSummaryTypeQuery(schema, orgSummarySql, origSummcolProcs);
			String label = (schema == null ? "Any Schema" : schema);
			Listitem li  = new Listitem(label, addedQuery);
			li.setParent(schemaLB);
			setListitemLabel(li, addedQuery.getSchema() == null ? "Any Schema" : addedQuery.getSchema(),
					qf, SqlQueryFile.QueryType.INTERVALS, false, null);

			// Select the item.
			schemaLB.setSelectedIndex(schemaLB.getItemCount() - 1);

			// Rebuild the popup and fire the selection event.
			availableSchemas.remove(schema);
			rebuildIntervalDiscoveryAddPopup(m, schemaLB, availableSchemas);
			Events.postEvent("onSelect", schemaLB, null);
			ZKUtils.logUserAction("add interval-discovery", (addedQuery.getSchema() == null ? "Any Schema" : addedQuery.getSchema()) + " to " + m.getName());
		} catch (InterruptedException e) {
			// ignore
		}
	}
	/**
	 * Adds a schema by name, with SQL defaulting to empty and processors applied only when given.
	 * The Intervals and Discovery tabs are then cleared so they pick up the new schema.
	 */
	private void addSchemaDiscoveryQuery(Module m, Listbox schemaLB, String sql, Map<String,
			LinkedHashMap<Pattern, Pattern>> colProcs) {
		NewItemWindow w = new NewItemWindow("Add Schema Version", m.getQueryFile().getSchemaNames(), false);
		w.setPage(getPage());
		try {
			ZKUtils.doModal(w);
			String schema = (String) w.getAttribute("name");
			if (schema != null) {
				if (sql == null) sql = "";
				SqlQuery q = m.getQueryFile().addSchema(schema, sql);
				if (colProcs != null && !colProcs.isEmpty()) {
					m.getQueryFile().updateProcessors(q, colProcs);
				}
				Listitem li = new Listitem(schema, q);
				li.setParent(schemaLB);
				schemaLB.setSelectedItem(li);
				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);

				forceReloadOfTab("Intervals");
				forceReloadOfTab("Discovery");
				Events.postEvent("onSelect", schemaLB, null);

				ZKUtils.logUserAction("add schema", schema + " for " + m.getName());				
			}
		} catch (InterruptedException e) {
			// ignore
		}
	}
	/**
	 * Recomputes a metric's count from module support, 1 or 0. When it changed, the item is
	 * restyled and the difference is added to every folder above. A metric losing support goes
	 * from 1 to 0, and each ancestor's count drops by one.
	 */
	private void resetMetricCountForTreeitem(Module m, ObjectType type, Treeitem ti, Metric typeMetric) {
		int currentCount = (Integer) ti.getAttribute("count");
		int count = 1;
		if (!m.supports(type, typeMetric)) {
			count = 0;
		}
		if (currentCount != count) {
			ti.setAttribute("count", count);
			updateMetricStyle(ti);
			resetParentCount(ti, count - currentCount);
		}
	}
	/**
	 * Stops below the root item, so the root's count is left as it is.
	 */
	private void resetParentCount(Treeitem ti, int diff) {
		Treeitem pi = ti.getParentItem();
		if (pi != null && pi.getValue() != null && !((Metric) pi.getValue()).isRoot()) {
			int currentPiCount = (Integer) pi.getAttribute("count");
			pi.setAttribute("count", currentPiCount + diff);
			resetParentCount(pi, diff);
			updateMetricStyle(pi);
		}
	}
	/**
	 * Adds a metric query for a platform and schema, or in move mode re-creates the selected query
	 * there. The new item is appended and selected, and a first query posts onChange on the tree.
	 * The add popup and info heading are rebuilt and a SUPPORT_RELATED event is thrown.
	 */
	private void addTypeMetricQuery(SqlQueryFile queries, ObjectType ot, Metric typeMetric,
			Listbox schemaLB, Tree typeMetricTree, Hbox infoHB,
			String platform, String schemaValue, String sql, Map<String,LinkedHashMap<Pattern, Pattern>> colProcs,
			String rowProcessor) {
		
		if (App.getData().getVirtualMetrics(ot).contains(typeMetric.getPath())) {
			Messagebox.show("This is a virtual metric that does not require queries",
					"Metric Error", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		SqlQuery q;
		if (buttonAction == "move") {
			Listitem li = schemaLB.getSelectedItem();
			SqlQuery origQ = (SqlQuery) li.getValue();
			queries.removeMetricQuery(ot.getPath(), origQ);
			q = queries.addMetricQuery(ot.getPath(), typeMetric, schemaValue, platform, origQ.getSql(), origQ.getProcessors(), origQ.getRowProcessor());
			li.setParent(null);
			buttonAction = "";
		}
		else {
			q = queries.addMetricQuery(ot.getPath(), typeMetric, schemaValue, platform, sql, colProcs, rowProcessor);
		}

		String label = createLabelWithStatus(q.getSchema() != null ? q.getSchema() : "Any Schema",
				queries, q, SqlQueryFile.QueryType.METRICS, ot.getPath());
		Listitem li = new Listitem();
		li.setValue(q);
		li.setParent(schemaLB);
		new Listcell(q.getPlatform()).setParent(li);
		new Listcell(label).setParent(li);
		schemaLB.setSelectedIndex(schemaLB.getItemCount() - 1);

		Events.postEvent("onSelect", schemaLB, null);
		// If this was the first query, notify the metric tree of the change.
		if (schemaLB.getItemCount() == 1) {
			Events.postEvent(Events.ON_CHANGE, typeMetricTree, null);
		}
		rebuildTypeMetricDependentAddPopup(queries, typeMetric, schemaLB, typeMetricTree, infoHB);
		showInfoImage(ot, typeMetric, infoHB);
		ModuleMetricUpdate ev = new ModuleMetricUpdate(
				ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, this, 
				typeMetric, ot);
		com.sl.surveyor.event.Events.throwEventAsynch(ev);
		String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
		ZKUtils.logUserAction("add metric query", q.getPlatform() + " for " + schema + " to Metric " +
				typeMetric.getPath() + " for " + typeMetric.getModule().getName());

	}
	/**
	 * Adds a type discovery query in the fixed group discover, or moves the selected one in move
	 * mode, then selects it and rebuilds the discovery add popup.
	 */
	private void addTypeDiscoveryQuery(ObjectType ot, Listbox queriesLB, Hbox infoHB, SqlQueryFile qf,
			String platform, String schemaValue, String sql, Map<String,LinkedHashMap<Pattern, Pattern>> colProcs) {
		SqlQuery q;
		if (buttonAction == "move") {
			Listitem li = queriesLB.getSelectedItem();
			SqlQuery origQ = (SqlQuery) li.getValue();
			qf.removeQuery(ot.getPath(), origQ, SqlQueryFile.QueryType.DISCOVERIES);
			q = qf.addDiscoveryQuery("discover", platform, schemaValue, origQ.getSql(), origQ.getProcessors(), null, SqlQueryFile.QueryType.DISCOVERIES, ot.getPath());
			li.setParent(null);
			buttonAction = "";
		}
		else {
			q = qf.addDiscoveryQuery("discover", platform, schemaValue, sql, colProcs, null, SqlQueryFile.QueryType.DISCOVERIES, ot.getPath());
		}
		Listitem li = new Listitem();
		li.setValue(q);
		li.setParent(queriesLB);

		String label = createLabelWithStatus(q.getSchema() != null ? q.getSchema() : "Any Schema",
				qf, q, SqlQueryFile.QueryType.DISCOVERIES, ot.getPath());
		new Listcell(q.getPlatform()).setParent(li);
		new Listcell(label).setParent(li);
		queriesLB.setSelectedIndex(queriesLB.getItemCount() - 1);

		Events.postEvent("onSelect", queriesLB, null);
		Module module = ot.getRoot().getModule();
		rebuildDiscoveryAddPopup(module, queriesLB, SqlQueryFile.QueryType.DISCOVERIES, ot);
		String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
		ZKUtils.logUserAction("add type discovery query", q.getPlatform() + " for " +
				schema + " to " + ot.getPath() + " for " + module);
	}
	/**
	 * Deletes the selected type after confirmation. When this module holds the only instance of
	 * the type, any view with a preset object-type property on the type or a descendant, matched
	 * by path prefix, blocks the delete.
	 */
	private void deleteObjectType() throws JaxenException {
		Treeitem selectedItem = tree.getSelectedItem();
		ObjectType type = (ObjectType) selectedItem.getValue();
		if (type == null) return;
		String path = type.getPath();
		Module module = type.getModule();
		if (module == null) return;

		// Is this object-type used by a view?
		if (DataUtils.getModuleInstancesOf(type).size() == 1) {
			final Collection<PropertyDef> uses = new HashSet<>();
			Collection<ViewCategory> categories = App.getViews().findCatsAndViewsContaining("object-type", "", type.getPath(), true);
			UIUtils.processAllProperties(categories, new UIUtils.PropertyHandler() {
				@Override
				public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
					if (pd.getType() == PropertyDef.TYPE_OBJECT_TYPE && pd.isPreset()) {
						ObjectType value = (ObjectType)pd.getPropertyValue();
						if (value != null && value.getPath().startsWith(path)) {
							uses.add(pd);
						}
					}
				}

			});
			if (!uses.isEmpty()) {
				Messagebox.show("This object-type (or a descendent) is in use in a view and cannot be deleted.", "Delete " + path, Messagebox.OK,
						Messagebox.EXCLAMATION);
				return;
			}
		}

		String message = "This will permanently delete this type and all associated metrics. Are you sure?";

		int response = Messagebox.show(message, "Delete " + path, Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
		if (response == Messagebox.YES) {
			module.deleteObjectType(type);
			selectedItem.setParent(null);
			ObjectTypeEvent ev = new ObjectTypeEvent(ObjectTypeEvent.UpdateType.DELETE, this, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
			ZKUtils.logUserAction("delete object type", module.getName() + type.getPath());
		}
	}
}
