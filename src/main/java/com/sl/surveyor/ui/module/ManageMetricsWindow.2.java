package com.sl.surveyor.ui.module;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import org.jdom.JDOMException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class ManageMetricsWindow extends SurveyorWindow implements Observer
{
    Tree tree;
    Tree metricTree;

    /**
     * Delete a metric and notify other parts of the UI that it has been deleted
     */
    protected void deleteMetric(ObjectType type, Treeitem ti) throws java.lang.InterruptedException
    {
        if (ti == null) return;

        Treeitem pi = ti.getParentItem();
        // The parent item and its "count" are read here because once ti is detached below they can
        // no longer be reached; updateMetricStyleForDeletedTI uses both after removal.
        int currentTIcount = (Integer)ti.getAttribute("count");
        Metric typeMetric = (Metric)ti.getValue();
        Module m = typeMetric.getModule();

        if (typeMetric.isRoot())
        {
            Messagebox.show("Cannot delete the Metrics folder.", "Delete Metric", 
                    Messagebox.OK, Messagebox.ERROR);
            return;
        }
        
        String metricPath = typeMetric.getPath();
        // This is a prefix match, so a reserved metric anywhere under this path also blocks the
        // delete, not just the metric itself.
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
        final Collection<String> pathsToDelete = DataUtils.getMetrics(typeMetric).keySet();
        // Only narrows the views to those with a metric or instance-metric attribute containing
        // the path; the handler below still checks each property value itself.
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
                // Only properties of type 6 or 15 are read as holding a Metric value; the cast
                // below depends on this.
                if (pd.getType() == 6 || pd.getType() == 15)
                {
                    Metric propValue = (Metric)pd.getPropertyValue();
                    if (propValue == null) return;
                    for (String p : pathsToDelete)
                        if (propValue.getPath().endsWith(p))
                        {
                            usedInViews.add(v);
                            usedProps.add(pd);
                            usedMetrics.add(propValue);
                            String usedPath = "";
                            // Each function name is put in front of the previous ones, so the path
                            // comes out in reverse order: funcPath [sum, avg] gives "avg.sum." and
                            // the last character is then cut off, leaving "avg.sum".
                            for (Function f : funcPath)
                                usedPath = f.getName() + "." + usedPath;
                            usedPaths.add(usedPath.substring(0, usedPath.length() - 1));
                            Set<PropertyDef> viewPropsUsed = viewPropMap.get(v);
                            if (viewPropsUsed == null)
                            {
                                viewPropsUsed = new HashSet<PropertyDef>();
                                viewPropMap.put(v, viewPropsUsed);
                            }
                            viewPropsUsed.add(pd);
                            // Stops after the first matching path, so each property is recorded at
                            // most once even if several paths to delete match it.
                            return;
                        }
                }
            }
        });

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
            // usedInViews, usedMetrics and usedPaths are parallel lists filled together, so index
            // i refers to the same hit in each. A view appears once per matching property;
            // viewPropMap holds the same hits grouped by view.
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
            EventListener<MouseEvent> el = new EventListener<MouseEvent>()
            {
                @Override
                public void onEvent(MouseEvent event) throws Exception
                {
                    // The clicked button is stored on the window before detaching it, which ends
                    // doModal; the caller then reads it back.
                    w.setAttribute("button", event.getTarget());
                    w.detach();
                }
            };
            w.setPage(this.getPage());
            leave.addEventListener(Events.ON_CLICK, el);
            delete.addEventListener(Events.ON_CLICK, el);
            cancel.addEventListener(Events.ON_CLICK, el);
            ZKUtils.doModal(w);
            if (w.getAttribute("button") == cancel) return;
            // Leave keeps the references and asks removeMetricReferences to mark them unavailable;
            // Delete removes them.
            makeUnavailable = w.getAttribute("button") == leave;
        }

        // All done. Last ditch confirmation
        final String msg = "This will permanently delete this metric and any children. Are you sure you wish to delete this metric?";
        final int response = Messagebox.show(msg, "Delete " + typeMetric.getName(), 
                Messagebox.YES | Messagebox.NO, 
                Messagebox.QUESTION);

        // Nothing has changed before this point, so choosing No or Cancel leaves both views and
        // metrics untouched.
        if (response != Messagebox.YES) return;

        // A non-null result names views that could not be changed. The metric is then kept so
        // those views still point to something that exists.
        String failedViews = removeMetricReferences(viewPropMap, makeUnavailable);
        if (failedViews != null)
        {
            final String warn = "The metric cannot be deleted. It has been removed from all views except " + 
                    failedViews + " which are locked for edit. Please try again later.";
            Messagebox.show(warn);
            return;
        }

        // The metric goes first and its query and filter support second. The tree item is detached
        // only after both calls have returned.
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

    class MetricCopy
    {
        Metric metric;
        MetricCopy(Metric m, boolean copyChildren)
        {
            metric = m;
            this.copyChildren = copyChildren;
        }
        boolean copyChildren = false;
    }
    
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
                // Copying the root stores copyChildren = true, so pasting it copies the root's
                // children rather than the root folder itself.
                getDesktop().setAttribute("clipboard", new MetricCopy(m, m.isRoot()));
            }
        });
        
        mi = new Menuitem("Copy Children");
        mi.setParent(ret);
        mi.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {
            @Override
            public void onEvent(MouseEvent event) throws Exception {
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
                // The clipboard lives on the desktop, so a copy made here can be pasted in any
                // window of the same desktop. The instanceof test also covers an empty clipboard.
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
                    Metric toFolder = (Metric)metricTree.getSelectedItem().getValue();

                    // Pasting into the folder the source already sits in is rejected because the
                    // name lookup in pasteMetric would find the source itself as the existing
                    // metric.
                    if (toFolder == sourceMetric.getParent())
                        throw new Exception("A metric cannot be pasted onto itself");
                    // Walks up from the target to the root. If the source is the target or one of
                    // its ancestors, a folder would be pasted into its own subtree and the
                    // recursive paste would keep finding new children, so this is rejected.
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
                        // The selected node is thrown away and rebuilt from toFolder so the pasted
                        // metrics appear. A top-level node has no parent item, so it is reattached
                        // to the tree's own children.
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

                        // With 2 metrics, 1 filter and 0 queries this reads "2 metrics, 1 filter
                        // and 0 queries were pasted."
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
                    // Any failure, including "Paste Aborted" and the two checks above, becomes an
                    // error entry. Metrics already pasted before it are not rolled back.
                    pasteState.conflicts.add(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));
                }
                // Warnings gathered without an exception, such as folder/metric clashes, are shown
                // here too.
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
     * Holds state shared by all recursive pasteMetric calls of one paste: the running counts, the
     * remembered overwrite choice and the collected problems.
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
    
    Metric pasteMetric(Metric fromMetric, Metric toFolder, PasteState pasteState)
        throws Exception
    {
        Metric ret = null;
        // The target object type comes from the type tree selection, while source queries are
        // looked up with the source metric's own object type.
        ObjectType toObjectType = (ObjectType)tree.getSelectedItem().getValue();
        ObjectType fromObjectType = fromMetric.getObjectType();
        if (toFolder == null) return null;
        Module fromModule = fromMetric.getRoot().getModule();
        Module toModule = toFolder.getRoot().getModule();
        SqlQueryFile fromQF = fromModule.getQueryFile();
        SqlQueryFile toQF = toModule.getQueryFile();
        Metric existingMetric = null;
        // Names are compared ignoring case, and only the first match counts as the existing
        // metric.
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
                // Inside the leaf branch this means the existing entry is a folder. It is only
                // reported, and nothing is pasted for this metric.
                if (existingMetric.isLeaf() != fromMetric.isLeaf())
                    pasteState.conflicts.add(new EventMessage(EventMessage.Type.WARN, 
                            new Date(), fromMetric.getPath() + " : Folders cannot be pasted over metrics and vice-versa"));
                else
                {
                    // Until a choice is remembered this is false; the dialog below then sets it
                    // for this metric only.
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
                                    // The choice is remembered only if the box is ticked. Cancel
                                    // is never remembered.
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
                        // Cancel or no recorded button aborts the whole paste, not just this
                        // metric. The exception is caught by the Paste handler.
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
                        // Iterates over a copy, because removeQuery changes the filter collection.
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
                // A new leaf is created from a copy of the source, whereas a new folder below is
                // created from fromMetric directly.
                com.sl.surveyor.data.Metric template = new com.sl.surveyor.data.Metric(fromMetric);
                toMetric = toModule.createMetric(toObjectType, toFolder, template);
                copyMetricAndFilterQueries(fromQF, fromObjectType, fromMetric, 
                        toQF, toObjectType, toMetric, pasteState);
                ret = toMetric;
            }
        }
        else
        {
            // An existing folder with the same name is merged into: it is not recreated or
            // counted, and the source children are pasted into it one by one.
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
                // Pasting a folder onto a leaf is an error and none of its children are pasted.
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
        for (SqlQuery q : fromQF.getMetricQueries(fromObjectType.getPath(), fromMetric.getPath()))
        {
            toQF.addMetricQuery(toObjectType.getPath(), toMetric, q);
            pasteState.queryCount++;
        }
        // Iterates over a copy of the filters, so filters added through toQF during the loop don't
        // change what is being iterated.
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
        if (fromMetric.isFolder())
            pasteState.folderCount++;
        else
            pasteState.metricCount++;
    }
}
