package com.sl.surveyor.ui.module;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.TreeNodeComparator;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

public class ManageMetricsWindow extends SurveyorWindow implements Observer {
    Tree tree;
    Tree metricTree;

    /**
     * Requires a selected object type in tree and a selected parent metric in metricTree. Sibling
     * names are passed as invalid, so a duplicate name cannot be entered. Does nothing if the
     * dialog is cancelled.
     */
    protected void createMetric(final Tree typeMetricTree, boolean isFolder) throws SuspendNotAllowedException, InterruptedException {
        final ObjectType type = (ObjectType) tree.getSelectedItem().getValue();
        final Treeitem ti = metricTree.getSelectedItem();
        Metric parentMetric = (Metric) ti.getValue();

        // Names already used under the parent metric are rejected by the dialog.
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
            // addMetricTreeNode and the sorted insert below both need the parent's Treechildren,
            // so it is created on first use.
            if (ti.getTreechildren() == null) {
                new Treechildren().setParent(ti);
            }
            // The metric must exist in the module before its data type can be set with
            // updateMetric.
            Metric newMetric = module.createMetric(type, parentMetric, newName);
            // If it's not a folder then persist the data type
            if (!isFolder) {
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
            // Siblings are assumed to be kept in comparator order, so the new item goes before the
            // first sibling that compares equal or greater. "> -1" treats any negative result as
            // "less". If no such sibling exists, the item stays unattached and is appended below.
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
                // A new folder gets an empty Treechildren, so it shows as expandable and later
                // creates under it find a container.
                new Treechildren().setParent(newTI);
            }
            updateMetricStyleForParent(newTI);

            // Select the new item
            newTI.setSelected(true);
            // Setting selection programmatically does not raise onSelect, so the event is posted
            // for the listeners that refresh the detail view.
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
    
    private Menupopup createQueryPopup() {
        final Menupopup ret = new Menupopup();
        ret.setId("MM_queryPopup");
        
        addQueryCopyAndPasteMenuitems(ret);

        return ret;
    }


    private void addQueryCopyAndPasteMenuitems(final Menupopup ret) {
        Menuitem mi;
        mi = new Menuitem("Copy");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // The "listbox" attribute is set on this popup by whatever opens it. If it is
                // missing, Copy and Paste do nothing.
                Listbox lb = (Listbox) ret.getAttribute("listbox");
                if (lb == null) {
                    return;
                }
                Listitem li = lb.getSelectedItem();
                if (li == null) {
                    return;
                }
                // The clipboard is stored on the desktop, so a copy is visible to every component
                // on that desktop.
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
                // Only SqlQuery values can be pasted. Anything else on the clipboard is ignored.
                if ( ! (clipboardObj instanceof SqlQuery)) {
                    return;
                }
                Observer paster = (Observer) lb.getAttribute("paster");
                if (paster == null) {
                    return;
                }
                // The listbox's "paster" receives the query as the update argument, with no
                // Observable.
                paster.update(null, clipboardObj);
            }
        });
    }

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
                // Clearing the cache needs a loaded Module. Other selections get an error message.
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
        
        // These two items are added only in development configuration.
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
                        // This replaces the in-memory definition with the one in the module's
                        // directory. Unsaved changes are lost, which is why the user is asked
                        // first.
                        m.reset(m.getDirectory(), null);
                    }
                }
            });
        }
        
        return ret;
    }

    /**
     * Returns the combined segment count of the system discovery and property discovery
     * migrations.
     */
    protected int migrateModulePlatformQueriesToSystemDiscoveryQueries(Module m) throws InterruptedException {
        int ret = migrateDiscoveryQueries("discover", m, m.getQueryFile().getSystemDiscoveryQueries());
        ret += migrateDiscoveryQueries("props", m, m.getQueryFile().getPropertyDiscoveryQueries());
        return ret;
    }

    /**
     * Copies the given queries into /system discovery queries. Returns the number of SQL segments
     * migrated, not the number of source queries.
     */
    private int migrateDiscoveryQueries(String nameSuffix, Module m, List<SqlQuery> queries) {
        int ret = 0;
        final SqlQueryFile qf = m.getQueryFile();
        
        // Migrate the queries of the deepest platforms first
        List<SqlQuery> orderedQueries = new ArrayList<SqlQuery>(queries);
        // The sort is by descending platform depth (d2 - d1), so queries for deeper platforms are
        // created or updated before those of their ancestors.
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
            // Each SqlQuery may hold several statements separated by "--sql--". Each segment
            // becomes its own discovery query, and each one adds to the returned count.
            String sqls[] = q.getSql().split("--sql--");
            for (int i = 0; i < sqls.length ; i++) {
                String suffix = nameSuffix;
                // Only a query with exactly two segments gets role suffixes. For example, platform
                // "p" with suffix "discover" yields "p discover primary" and "p discover
                // secondary". Any other segment count keeps the bare suffix.
                if (sqls.length == 2) {
                    suffix = nameSuffix + " " + (i == 0 ? "primary" : "secondary");
                }
                migrateSingleQuery(suffix, q, qf, sqls[i]);
                ret++;                    
            }
        }
        
        return ret;
    }

    private void migrateSingleQuery(String nameSuffix, SqlQuery q, SqlQueryFile qf, String sql) {
        String queryName = q.getPlatform() + " " + nameSuffix;
        SqlQuery existingQuery = null;
        // An existing query matches on both the generated name and the schema. Re-running the
        // migration therefore updates that query in place instead of adding a duplicate.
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
        // startsWith covers "discover", "discover primary" and "discover secondary" but not the
        // "props" names. The row processor is written even when it is null, which replaces any
        // existing value.
        if (rowProcessor == null && nameSuffix.startsWith("discover")) {
            rowProcessor = "platform=" + q.getPlatform();
        }
        qf.updateRowProcessor(existingQuery, rowProcessor);
    }

    protected void deleteModule(Treeitem ti) throws Exception {
        String moduleName = ti.getLabel();
        String challenge = "This will permanently delete the module '" + moduleName + "' and delete all datasources and metrics belonging to it. Are you sure?";
        // Tree values that are not Module objects are inactive modules, identified only by their
        // label.
        if (ti.getValue() instanceof Module) {
            Module m = (Module) ti.getValue();

            // Check for online datasources
            boolean hasConnectedDatasources = false;
            // Deletion is refused while any datasource of this module is not inactive. This check
            // runs before the confirmation is shown.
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

        if (ti.getValue() instanceof Module) {
            Module m = (Module) ti.getValue();
            App.getData().deleteModule(m);
            // For an active module the whole tree is rebuilt. An inactive module's item is just
            // detached below.
            rebuildTree();
            ModuleEvent me = new ModuleEvent(m);
            me.setDelete(true);
            com.sl.surveyor.event.Events.throwEventAsynch(me);
        } else {
            App.getData().deleteInactiveModule(ti.getLabel());
            ti.setParent(null);
        }
        removePanel();
        ZKUtils.logUserAction("delete module", ti.getLabel());
    }
    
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

                final ObjectType type = (ObjectType) selectedItem.getValue();
                // The root type and types without a module cannot be renamed.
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
                    for (Datasource ds : App.getData().getDatasources().values()) {
                        if (ds.getModule() == module) {
                            if (ds.getStatus() != Datasource.Status.inactive) {
                                onlineDatasources.add(ds);
                            }
                        }
                    }
            		// Datasources are taken offline only after the user agrees. Declining aborts
            		// the rename before the name dialog is shown.
            		if (onlineDatasources.size() > 0) {
                        int response = Messagebox.show("Persistent types cannot be renamed when datasources are online. Take datasources offline first?", "Rename Type",
                                Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
                        if (response != Messagebox.YES) {
                            return;
                        }

                        for (Datasource ds : onlineDatasources) {
                            // The status is checked again because a datasource may have gone
                            // inactive between collecting the list and the confirmation dialog.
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
                for (ObjectType t : type.getParent()) {
                    invalidNames.add(t.getName());
                }
                // Removing the current name lets the user confirm the dialog without changing it.
                invalidNames.remove(type.getName());
                
                // Invoke the new item dialog with the original type name
                Window w = new NewItemWindow("Rename Object Type", invalidNames, false, type.getName(),
							null, null, new Constraint() {
								@Override
								public void validate(Component comp, Object value)
										throws WrongValueException {
									// Checks run on the trimmed text in this order: length,
									// reserved or taken, empty, '$', then identifier rules. The
									// empty check comes before charAt(0), so that call never sees
									// an empty string.
									String s = value.toString().trim();
									if (s.length() > 31) {
										throw new WrongValueException(comp,
												"Name cannot be longer than 31 characters");
									}
									// invalidNames holds the reserved words, the sibling type
									// names as stored, and no longer the type's own name. This
									// lets the dialog accept the unchanged name, which is then
									// ignored below.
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
                	// The stored name is always lower-cased and trimmed, so "Foo " is saved as
                	// "foo". This is why the constraint compares in lower case.
                	newName = newName.toLowerCase().trim();
                	if (newName.equals(type.getName())) {
                		return;
                	}
                    String oldName = type.getName();
                    module.renameObjectType(type, newName);

                    // Create and throw event
                    ObjectTypeEvent ev = ObjectTypeEvent.getRenameEvent(type, ManageMetricsWindow.this, oldName);
                    com.sl.surveyor.event.Events.throwEventAsynch(ev);
                    // The tree label is updated only after the model rename and its event, so the
                    // label never shows a name the module does not hold.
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
                // When none of the four files records a change for this type, the user is told so
                // and no viewer opens.
                if (mm.isEmpty() && cm.isEmpty() && pm.isEmpty() && im.isEmpty()) {
                	Messagebox.show("There are no changes for the " + type.getPath() + " type.",
                		"Find Changes", Messagebox.OK, Messagebox.INFORMATION);
                	return;
                }
                
                // Build the map with the object and the maps
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("objectType", type);
                // Only non-empty maps are passed, so the viewer can treat a missing key as "no
                // changes in that file".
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
                // The viewer opens overlapped rather than modal, so this window stays usable.
                w.doOverlapped();                
            }
        });
        return ret;
    }

}
