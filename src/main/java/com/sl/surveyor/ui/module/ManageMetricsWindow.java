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

public class ManageMetricsWindow extends SurveyorWindow implements Observer {
	private static final String BUTTON_ACTION_ADD = "add";
	private static final String BUTTON_ACTION_MOVE = "move";
	private static final String ATTR_TYPE_METRIC_TREE = "typeMetricTree";
	private static final String IMPORT_ALL_GLOBALS_ATTR = "import-all-globals";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());
	private static final String BUTTON_WIDTH = "90px";
	private static final String LAST_SELECTED_MODULE_TAB = "current-module-tab";
	private static final String LAST_SELECTED_TYPE_TAB = "current-type-tab";

	private static final String TAB_INTERVALS = "Intervals";
	private static final String TAB_SUMMARY_TYPES = "Summary Types";
	private static final String TAB_PLATFORMS = "Platforms";
	private static final String TAB_INTEGRATION = "Integration";
	private static final String TAB_SCHEMAS = "Schemas";
	private static final String TAB_GENERAL = "General";
	private static final String TAB_DISCOVERY = "Discovery";
	private static final String TAB_MACROS = "Macros";
	private static final String TAB_FUNC = "Functions";

	private static final String ANY_SCHEMA = "Any Schema";

	private static final String DISCOVERY_ADD_SCHEMA_POPUP = "discAddSchemaPopup";
	protected static final String PROP_ADD_SCHEMA_POPUP = "propAddSchemaPopup";
	protected static final String TYPEMETRIC_ADD_SCHEMA_POPUP = "typeMetricAddSchemaPopup";
	private static final String IVL_ADD_SCHEMA_POPUP = "ivlAddSchemaPopup";
	private static final String DISCOVERY_ADD_ENTRY_POPUP = "discoveryPropAddEntryPopup";
	private static final String TYPE_DISCOVERY_ADD_POPUP = "objectTypeAddSchemaPopup";

	private static final String POPUP_PLATFORM = "MM_platformPopup";
	private static final String POPUP_MODULE = "MM_modulePopup";
	private static final String POPUP_QUERY = "MM_queryPopup";
	private static final String POPUP_INACTIVE_MODULE = "MM_inactiveModulePopup";
	private static final String POPUP_MODULES = "MM_modulesPopup";
	private static final String POPUP_TYPE = "MM_typesPopup";
	private static final String POPUP_TYPE_METRIC_FOLDER = "MM_typeMetricFolderPopup";
	private static final String POPUP_TYPE_METRIC = "MM_typeMetricPopup";

	Set<SurveyorWindow> childWindows = new HashSet<>();
	Tree tree;
	Tree metricTree;
	Center mainPanel;
	private String buttonAction = "";

	private static final String TYPE_IMAGE_DIR = "/images/types/";

	private EventListener metricRenameHandler = new EventListener() {
		@Override
		public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
			renameMetric();
		}
	};

	private EventListener platformRenameHandler = new EventListener() {
		@Override
		public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
			// The target is a menu item, so its parent is the platform popup that holds the tree
			// attribute.
			Tree pTree = (Tree) event.getTarget().getParent().getAttribute("platformTree");
			// The platform named "all" is the root node and cannot be renamed.
			if (((Platform) pTree.getSelectedItem().getValue()).getName().equals("all")) {
				Messagebox.show("Can't rename the root tree node.", "Rename Platform", Messagebox.OK,
						Messagebox.ERROR);
				return;
			}
			Messagebox.show("Not yet implemented");
		}
	};

	public ManageMetricsWindow() throws Exception {
		super("", null, true);
	}

	@Override
	public void onCreate() throws Exception {
		super.onCreate();

		// The privilege check is registered before any tree or popup is built.
		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_MODULES);

		tree = (Tree) getFellow("tree");
		mainPanel = (Center) getFellow("mainPanel");

		rebuildTree();

		// The popups are attached only after the tree exists, since their handlers read its
		// selection.
		this.appendChild(createPlatformPopup());
		this.appendChild(createMetricPopup());
		this.appendChild(createMetricFolderPopup());
		this.appendChild(createModulePopup());
		this.appendChild(createInactiveModulePopup());
		this.appendChild(createModulesPopup());
		this.appendChild(createTypesPopup());
		this.appendChild(createQueryPopup());

		this.addEventListener("onClose", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Closing the window detaches it from the page.
				detach();
			}
		});
	}

	@Override
	public void detach() {
		super.detach();
	}

	protected void renameMetric() throws InterruptedException {
		Treeitem selectedTI = metricTree.getSelectedItem();
		ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
		Metric m = (Metric) selectedTI.getValue();

		if (m.isRoot()) {
			Messagebox.show("Select a folder or metric to rename", "Rename Metric", Messagebox.OK, Messagebox.ERROR);
			return;
		}

		// This is built before renameMetricAndTreeitem changes m, and is passed to the update
		// event alongside m.
		Metric origMetric = new Metric(m);
		String origName = m.getName();
		String origPath = m.getPath();

		Set<String> invalidNames = new HashSet<String>();
		for (Metric siblg : ((Metric) m.getParent()).getChildren()) {
			invalidNames.add(siblg.getName());
		}
		// Dropping the current name lets the user confirm the dialog with the name unchanged. The
		// other sibling names stay blocked.
		invalidNames.remove(origName);

		String windowName = "Rename " + (m.isFolder() ? "Folder" : "Metric");
		Window renameWin = new NewItemWindow(windowName, invalidNames, false, origName, null, null, null);
		renameWin.setPage(this.getPage());
		ZKUtils.doModal(renameWin);

		String newName = (String) renameWin.getAttribute("name");
		// The comparison uses the trimmed input, so only added spaces count as no change. A null
		// name leaves everything untouched.
		if (newName != null && !newName.trim().equals(m.getName())) {
			newName = newName.trim();
			if (!isOkToCreateNewMetric(type, (Metric) m.getParent(), newName))
				return;

			// Views are renamed before the module and the tree item, and listeners are notified
			// only after both are done.
			App.getViews().renameMetricInViews(m, newName);

			renameMetricAndTreeitem(type.getModule(), origPath, newName);

			// This refreshes whatever is shown for the selected metric, now that it has the new
			// name.
			Events.postEvent("onSelect", metricTree, null);

			ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.RENAME, this, m, origMetric,
					type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);

			ZKUtils.logUserAction("rename metric", type.getModule() + ":" + type + ",  " + origPath + " to " + newName);
		}
	}

	private Treeitem renameMetricAndTreeitem(Module module, String origPath, String newName) {
		ObjectType type = (ObjectType) tree.getSelectedItem().getValue();

		Metric metric = (Metric) metricTree.getSelectedItem().getValue();

		// This must be read before the name changes, because afterwards the two would differ. For
		// example, name "cpu" with display name "cpu" renamed to "load" makes both "load". A
		// display name of "CPU Usage" is left as it is.
		boolean updateDisplayName = Utils.equals(metric.getName(), metric.getDisplayName());

		Metric newInfo = new Metric(metric);
		newInfo.setName(newName);
		// The module gets the metric while it still holds its old name, and only then is the local
		// object renamed.
		module.updateMetric(type, metric, newInfo);
		metric.setName(newName);

		if (updateDisplayName) {
			newInfo.setDisplayName(newName);
			// The second update passes the same metric, now renamed, with newInfo carrying both
			// the new name and the new display name.
			module.updateMetric(type, metric, newInfo);
			metric.setDisplayName(newName);
		}

		metricTree.getSelectedItem().setLabel(newName);
		return metricTree.getSelectedItem();
	}

	private boolean isOkToCreateNewMetric(ObjectType type, Metric parent, String name)
			throws UiException, InterruptedException {
		// The reserved path is the parent path, a slash and the new name, so a clash is checked
		// per type.
		if (App.getData().getVirtualMetrics(type).contains(parent.getPath() + "/" + name)) {
			Messagebox.show("The metric " + parent.getPath() + "/" + name + " is a reserved metric.");
			return false;
		}
		return true;
	}

	private boolean isVCMPluginMetric(Metric metric) {
		// This climbs to the ancestor at depth 1. A metric already at depth 1 or less is tested
		// itself.
		while (metric.getDepth() > 1)
			metric = (Metric) metric.getParent();

		// The match ignores case.
		return metric.getName().equalsIgnoreCase("Plugin");
	}

	private void setMetricTreeCellLabel(Treeitem ti) {
		Metric m = (Metric) ti.getValue();
		String label = m.getName();
		if (!isVCMPluginMetric(m)) {
			ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
			Module module = m.getRoot().getModule();
			// Created is tested first, so a metric both created and modified by the user shows
			// "**". Metrics under the Plugin branch get no marker at all.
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

	void setPlatformTreeCellLabel(Treeitem ti) {
		ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
		Platform p = (Platform) ti.getValue();
		String label = p.getName();
		Module m = (Module) App.getData().getModules().get(p.getRoot().getModuleName());
		// Here modified is tested first, so a platform reported as both shows "*".
		if (m.isUserModified(type, p)) {
			label += "*";
		} else if (m.isUserCreated(type, p)) {
			label += "**";
		}

		Treecell tc = (Treecell) ti.getTreerow().getChildren().get(0);
		tc.setLabel(label);
	}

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

	void setListitemLabel(Listitem li, String s, SqlQueryFile queryFile, SqlQueryFile.QueryType qt, boolean addAtLeast,
			String objectType) {
		SqlQuery q = (SqlQuery) li.getValue();
		String label = createLabelWithStatus(s, queryFile, q, qt, objectType);
		if (addAtLeast) {
			// Labels that start with ANY_SCHEMA are left without the "At least " prefix.
			if (!label.startsWith(ANY_SCHEMA)) {
				label = "At least " + label;
			}
			li.setLabel(label);
		} else
			li.setLabel(label);
	}

	void setListitemLabelForMetric(Listitem li, String s, SqlQueryFile queryFile, SqlQueryFile.QueryType qt,
			String objectType) {
		SqlQuery q = (SqlQuery) li.getValue();
		String label = createLabelWithStatus(s, queryFile, q, qt, objectType);
		// The status label goes into the second cell of the row. The first cell is left unchanged.
		Listcell lc = (Listcell) li.getChildren().get(1);
		lc.setLabel(label);
	}

	void setListitemLabelForNonSystemType(Listitem li, String s, SqlQueryFile queryFile, SqlQueryFile.QueryType qt,
			String objectType) {
		SqlQuery q = (SqlQuery) li.getValue();
		String label = createLabelWithStatus(s, queryFile, q, qt, objectType);
		// Unlike the metric case, the status label replaces the first cell.
		Listcell lc = (Listcell) li.getChildren().get(0);
		lc.setLabel(label);
	}

	private void updateMetricStyle(Treeitem ti) {
		String style = "white-space: nowrap;";
		String tip = "";
		Metric m = (Metric) ti.getValue();
		if (!m.isRoot()) {
			// Every non-root item must carry an Integer "count" attribute. A missing one fails on
			// unboxing.
			int count = (Integer) ti.getAttribute("count");
			if (!m.isFolder()) {
				if (count == 0) {
					style += "font-style: italic; color:red";
					tip = "This metric is not implemented in this module";
				}
			} else {
				// A folder without children keeps the plain style whatever its count.
				if (ti.getTreechildren() != null && ti.getTreechildren().getChildren().size() > 0) {
					int allMetricsCount = 0;
					allMetricsCount = getMetricCount(ti);
					// The count is compared against the non-folder metrics directly below the
					// folder. Metrics in subfolders are not included.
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
		// This forces the cell to be redrawn with the new style and tooltip.
		tc.invalidate();
	}

	private void updateMetricStyleForParent(Treeitem newTI) {
		Treeitem pi = newTI.getParentItem();
		// The walk stops at the root metric or at an item without a value, so the root is never
		// restyled.
		if ((pi != null) && (pi.getValue() != null)) {
			if (!((Metric) pi.getValue()).isRoot()) {
				updateMetricStyle(pi);
				updateMetricStyleForParent(pi);
			}
		}
	}

	private void updateMetricStyleForDeletedTI(Treeitem ti, int childCount) {
		int currentPIcount = (Integer) ti.getAttribute("count");
		ti.setAttribute("count", currentPIcount - childCount);
		updateMetricStyle(ti);
		Treeitem pi = ti.getParentItem();
		if (pi != null) {
			int piCount = (Integer) pi.getAttribute("count");
			pi.setAttribute("count", piCount - childCount);
			updateMetricStyle(pi);
			updateMetricStyleForDeletedTI(pi, childCount);
		}
	}

	private int getMetricCount(Treeitem ti) {
		int count = 0;
		count = countAllMetrics(ti, count);
		return count;
	}

	// Adds the number of non-folder metrics directly below the item to count
	private int countAllMetrics(Treeitem ti, int count) {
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

	private Menupopup createPlatformPopup() {
		final Menupopup ret = new Menupopup();
		ret.setId("MM_platformPopup");

		Menuitem mi = new Menuitem("Expand");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The Expand, Collapse, New and Delete handlers expect the popup's "platformTree"
				// attribute to hold the platform tree. A missing one fails on getSelectedItem.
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
					// A leaf item has no Treechildren yet. One is created so the new node has a
					// container to join.
					if (ti.getTreechildren() == null)
						(new Treechildren()).setParent(ti);

					Platform platformParent = (Platform) ti.getValue();
					Platform newPlatform = m.getQueryFile().createPlatform(type, platformParent, newName);
					Treeitem newTI = addPlatformTreeNode(newPlatform, ti.getTreechildren(), m.getQueryFile());
					ti.setOpen(true);
					newTI.setSelected(true);
					// Posting onSelect refreshes the panels for the newly selected platform.
					SelectEvent selEvt = new SelectEvent("onSelect", platformTree, null);
					Events.postEvent(selEvt);

					ZKUtils.logUserAction("create platform", newPlatform.getPath() + " to " + m.getName());
				}
			}
		});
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

				// The root "all" is protected because deleting it would remove every platform
				// below.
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

				// The query file is changed first, and only then is the item detached from the
				// tree.
				m.getQueryFile().deletePlatform(type, p);
				ti.setParent(null);
				SelectEvent selEvt = new SelectEvent("onSelect", platformTree, null);
				Events.postEvent(selEvt);

				ZKUtils.logUserAction("delete platform", p.getPath() + " from " + m.getName());
			}
		});

		return ret;
	}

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
				// The clipboard lives on the desktop, so it is shared by every window there.
				// Children are not included.
				getDesktop().setAttribute("clipboard", new MetricCopy((Metric) ti.getValue(), false));
			}
		});
		new Menuseparator().setParent(ret);

		mi = new Menuitem("Find/Replace");
		mi.setParent(ret);
		mi.setTooltiptext("Find view references to this metric");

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
				ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
				Tree typeMetricTree = (Tree) ret.getAttribute(ATTR_TYPE_METRIC_TREE);

				Treeitem ti = typeMetricTree.getSelectedItem();
				Metric typeMetric = (Metric) ti.getValue();
				revertObjectTypeMetrics(type, typeMetric);
				// Reselecting redraws the metric's details and labels after the revert.
				Events.postEvent(Events.ON_SELECT, typeMetricTree, null);
			}
		});

		return ret;
	}

	class MetricCopy {
		/**
		 * This stores the metric itself rather than a snapshot, so later changes to it show when
		 * it is used.
		 */
		MetricCopy(Metric m, boolean copyChildren) {
			this.metric = m;
			this.copyChildren = copyChildren;
		}

		Metric metric;
		boolean copyChildren = false;
	}
}
