package com.sl.surveyor.ui.module;

import com.sl.surveyor.App;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.Licensing;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageMetricsWindow extends SurveyorWindow implements Observer {
	private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());
	Tree tree;
	Tree metricTree;
	Center mainPanel;
	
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
				// Iterating a type yields its direct children, so sibling names under the chosen
				// parent cannot be reused.
				for (ObjectType t: parentType)
					invalidNames.add(t.getName());
				Window w = new NewItemWindow("Create New Object Type", invalidNames, false, null, null, null, new Constraint() {
					public void validate(Component comp, Object value) throws WrongValueException {
						String s = value.toString().trim();
						// The checks run in order, so a name over 31 characters is rejected before
						// it is compared with reserved or sibling names.
						if (s.length() > 31)
							throw new WrongValueException(comp, "Name cannot be longer than 31 characters");
						if (invalidNames.contains(s.toLowerCase()))
							throw new WrongValueException(comp, "That type is already in use or is not allowed");
						// This empty check must stay ahead of the charAt(0) call below, or an
						// empty name would throw instead of being rejected.
						if (s.length() == 0)
							throw new WrongValueException(comp, "Enter a valid type");
						String notIdentMsg = "Not a valid identifier";
						// '$' is rejected even though Java identifiers allow it.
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
					// The name is stored in lower case, the same form the constraint compares
					// against.
					newName = newName.toLowerCase().trim();
					ObjectType newType = module.createObjectType(parentType, newName);
					if (newType.isTopLevel()) 
						module.updateObjectType(newType, "", true, true, newType.getIcon());
					// Leaf type nodes are built without a Treechildren, so one is added the first
					// time a child is created under them.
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

	public void exportMetricsClicked() throws SuspendNotAllowedException, InterruptedException {
		if (tree.getSelectedItem() == null || (! (tree.getSelectedItem().getValue() instanceof ObjectType))) {
			Messagebox.show("You must select an object type for export", "Export Metrics", Messagebox.OK, Messagebox.ERROR);
		} else {
			ObjectType type = (ObjectType)tree.getSelectedItem().getValue();
			Module module = type.getModule();
            Metric metric = module.getMetrics(type);
            // A metric selected in the metric tree replaces the type's own metrics as the export
            // subject.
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
			// The module is taken from the root of the type's hierarchy.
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
				// A package that cannot be read stops the import here, before any dialog opens,
				// and the reader's message is shown to the user.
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
				// The dialog returns the chosen types in "types" and the overwrite choice in
				// "overwrite". Nothing is imported when it is cancelled.
				if (! ZKUtils.isCancelled(w, "types")) {
					@SuppressWarnings("unchecked")
					Collection<ObjectType> types = (Collection<ObjectType>)w.getAttribute("types");
					boolean overwrite = (Boolean)w.getAttribute("overwrite");
					ArrayList<EventMessage> conflicts = new ArrayList<EventMessage>();
					TypeImportExport.importTypes(importingModule, types, mi, conflicts, overwrite, true);
					// The tree is rebuilt so that imported types appear, and the panel is then
					// refreshed for whatever is selected.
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
				// An interrupted modal wait is passed on to the caller instead of being shown as
				// an import error.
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
			// The lock is tried rather than awaited. A view held by someone else is skipped and
			// reported in the returned list, so it keeps its reference to the metric.
			if (lock.tryLock(this, ZKUtils.getUserName())) {
				for (PropertyDef pd : viewPropMap.get(v)) {
					if (makeUnavailable) {
						// Only property definitions of type 6 or 15 are converted; the cast to
						// Metric below depends on this check, and any other type is logged and
						// left unchanged.
						if (pd.getType() != 6 && pd.getType() != 15) {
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
				// The view is saved before the lock is released, and the update event is thrown
				// only after unlocking.
				App.getViews().updateView(v);
				lock.unlock();
				ViewEvent ve = new ViewEvent(v, this);
				ve.setUpdate(true);
				com.sl.surveyor.event.Events.throwEventAsynch(ve);
			} else {
				failedLockViews.add(v);
			}
		}
		// The result stays null when every view was locked. If views A and B failed, the result is
		// "A, B", in whatever order the HashSet yields them.
		StringBuilder sb = null;
		
		for (ViewInfo v: failedLockViews) {
			if (sb == null) {
				sb = new StringBuilder(v.getName());
			} else {
				sb.append(", ").append(v.getName());
			}
		}
		return (sb == null) ? null : sb.toString();
	}

	String getIcon(Module m) {
		String colour = "Blue";
		if (m.isPredefined()) colour = "Green";
		// Platform-discovery takes precedence over predefined because it is assigned last, which
		// gives "/images/Book Red 16 n p.png".
		if (m.isPlatformDiscoveryMode()) colour = "Red";
		return "/images/Book " + colour + " 16 n p.png";
	}
	
	private void rebuildTree() {
		metricTree = null;
		// This requires the tree to already have a Treechildren. Only its items are cleared.
		tree.getTreechildren().getChildren().clear();
		List<Module> modules = new ArrayList<Module>();
		DataLayer dl = App.getData();
		// Active modules are added first. Each insertion keeps them in case-insensitive name order
		// and ahead of every inactive entry.
		modules.addAll(dl.getModules().values());
		for (Module module: modules) {
			addModuleTreeNode(module);
		}
		List<String> inactiveNames = new ArrayList<String>(dl.getInactiveModules());
		Collections.sort(inactiveNames, String.CASE_INSENSITIVE_ORDER);
		for (String inactiveModuleName: inactiveNames) {
			// Inactive modules whose properties cannot be loaded are not listed.
			if (dl.getInactiveModuleProperties(inactiveModuleName) != null) {
				addInactiveModuleTreeNode(inactiveModuleName);
			}
		}
	}

	private void addInactiveModuleTreeNode(String inactiveModuleName) {
		if (! Licensing.isModuleAllowed(inactiveModuleName)) return;
		Treeitem ti = new Treeitem(inactiveModuleName, inactiveModuleName);
		ti.setContext("MM_inactiveModulePopup");
		ti.setImage("/images/Book Blue 16 d p.png");
		for (Component c: tree.getTreechildren().getChildren()) {
			Treeitem t = (Treeitem)c;
			if (t.getValue() instanceof Module)
				continue;
			// Module nodes are passed over, so an inactive name is only ordered among the other
			// inactive names. For example, "beta" goes before "Gamma".
			if (t.getLabel().compareToIgnoreCase(inactiveModuleName) > 0) {
				tree.getTreechildren().insertBefore(ti, t);
				return;
			}
		}
		ti.setParent(tree.getTreechildren());
	}

	private void addModuleTreeNode(Module module) {
		if (! Licensing.isModuleAllowed(module.getName())) return;
		Treeitem moduleTI = createModuleTreeNode(module);
		for (Component c: tree.getTreechildren().getChildren()) {
			final Treeitem ti = (Treeitem)c;
			// The first non-module node marks the end of the active modules, so the new module is
			// inserted before it.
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
	
	private Treeitem createModuleTreeNode(Module module) {
		Treeitem moduleTI = new Treeitem(module.getName(), module);
		moduleTI.setOpen(false);
		setModuleTreeNodeStyle(moduleTI);
		moduleTI.setContext("MM_modulePopup");

		// Module nodes always get a Treechildren so that type nodes, and types created later, can
		// attach to it.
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

	private void addTypeTreeNode(ObjectType type, Treechildren tc, Module m) {
		Treeitem typeTI = new Treeitem();
		// Depth-1 types start collapsed and deeper types start open.
		typeTI.setOpen(type.getDepth() != 1);
		typeTI.setValue(type);
		typeTI.setOpen(type.getDepth() != 1);
		typeTI.setImage(type.getIconPath());
		typeTI.setParent(tc);
		typeTI.setContext("MM_typesPopup");
		setObjectTypeTreeCellLabel(typeTI, m);
		// A Treechildren is created only when the type has children.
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

	public void showTreeitem() {
		Treeitem ti = tree.getSelectedItem();
		// The metric tree belongs to the panel being replaced, so it is cleared before a new panel
		// is shown.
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
			// Activation is offered only when the module's properties could be loaded.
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
	
	protected void activateModule(String moduleName) throws InterruptedException {
		try {
			Module m = App.getData().activateModule(moduleName);
			// The selected inactive node is removed before the active module node is added, so the
			// module does not appear twice.
			tree.getSelectedItem().setParent(null);
			addModuleTreeNode(m);
			for (Component c: tree.getTreechildren().getChildren()) {
				Treeitem modTI = (Treeitem)c;
				// The new node is found by a case-sensitive label match. Posting onSelect makes
				// the panel show the newly active module.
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
}
