package com.sl.surveyor.ui.view;
import com.sl.surveyor.App;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.group.UnavailableAnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.UnavailableInterval;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.util.Pair;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow
{
    private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);

    Map<Object, Treeitem>      treeItemMap        = new HashMap<>();

    Tree                       viewTree;

    LibrariesFile              librariesFile;

    SurveyorLibrary            library;

    public void fileImportClicked() throws InterruptedException, IOException
    {
        // The capability is checked before the dialog opens and again after it closes, so an
        // import only goes ahead if the capability still holds when the dialog returns.
        Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);
        Window w = (Window) Executions.createComponents("manage_views_import.zul", null,
                new HashMap<String, Object>());
        ZKUtils.doModal(w);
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
        // Unboxed directly, so the dialog must always set "disabled". A missing attribute throws a
        // NullPointerException here.
        boolean importDisabled = (Boolean) w.getAttribute("disabled");

        // import views (hang onto this to call migrateViewElem)
        ViewExportImport importer = new ViewExportImport();
        Collection<ViewCategory> categories = (Collection<ViewCategory>) w.getAttribute("categories");
        Map<ViewInfo, Element> viewToElem = (Map<ViewInfo, Element>) w.getAttribute("viewElemMap");
        Collection<ViewCategory> newCats = new HashSet<ViewCategory>();
        // Views exported before 11.2.0 are migrated before loading. For example, "11.1.5" compares
        // below "11.2.0", so it migrates, while "11.2.0" itself does not.
        boolean migrationNeeded = new VersionStringComparator().compare(version, "11.2.0") < 0;
        List<String> unsuccessfulViews = new ArrayList<String>();

        // An imported category is matched to a local one by name. When there is a match, its views
        // are merged into the local category. Otherwise the category is added to the view store
        // and the tree, and remembered in newCats.
        for (ViewCategory vc : categories)
        {
            if (importDisabled)
                vc.setEnabled(false);

            Treeitem catTI = getCategoryTreeitem(vc.getName());
            ViewCategory localCat;

            // Views in a brand-new category cannot conflict, so they are imported directly. Views
            // in an existing category go through the conflict handling in importView.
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
                // A view that fails to load is skipped and its name collected. The remaining views
                // are still imported, and the failures are reported together at the end.
                if (!importer.loadView(vi, viewElem, visitor))
                    unsuccessfulViews.add(vi.getName());
                else
                {

                    // review groups, intervals, libraries
                    Set<PropertyDef> groupProps = new HashSet<PropertyDef>();
                    // Referenced groups, intervals and libraries are resolved before the view is
                    // handed to the view store, so the stored view points at local objects.
                    UIUtils.findObjects(12, vi, groupProps, true);
                    importReferencedGroups(groupResults, groupProps);

                    Set<PropertyDef> intervalProps = new HashSet<PropertyDef>();
                    UIUtils.findObjects(4, vi, intervalProps, true);
                    importReferencedIntervals(intervalMap, intervalProps);

                    Set<PropertyDef> libraryProps = new HashSet<PropertyDef>();
                    UIUtils.findObjects(28, vi, libraryProps, true);
                    UIUtils.findObjects(30, vi, libraryProps, true);
                    importReferencedLibraryEntries(libraryProps, conflictLibraries, importLib);

                    if (!existingCatFound)
                        importNewView(vi, localCat, catTI);
                    else
                        importView(vi, localCat, catTI, conflictViews, importDisabled);

                    // The tree shows the view returned by the view store, not vi.
                    vi.unload();
                }
            }
        }

        // Category events are fired only after every view has been imported, so listeners see each
        // new category with its views already in place.
        for (ViewCategory vc : newCats)
            throwNewCategoryEvent(vc);

        if (!unsuccessfulViews.isEmpty())
            Messagebox.show(
                    "Unable to import the following views: " + unsuccessfulViews.toString()
                            + ". See log for more details.",
                    "Error In Importing Views", 1, "z-messagebox-icon z-messagebox-error");
    }

    /**
     * Imports any referenced groups found in groupResults first. Then each UnavailableAnGroup
     * value is rebuilt from its name by PropertyUtils.toObject.
     */
    private void importReferencedGroups(GroupResults groupResults, Set<PropertyDef> groupProps)
    {
        importUnavailableGroups(groupResults, groupProps);
        for (PropertyDef pd : groupProps)
        {
            if (pd.isPicklist())
            {
                PropEnum pe = (PropEnum) pd.getPropertyValue();
                // A new map is built and swapped in with setAll, so the entries are not modified
                // while they are being iterated. Keys are kept unchanged.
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
     * When groupResults is null, nothing is imported, but importReferencedGroups still swaps the
     * unavailable values afterwards.
     */
    private void importUnavailableGroups(GroupResults groupResults, Set<PropertyDef> groupProps)
    {
        // import unavailable groups from groupResults
        if (groupResults == null)
            return;

        // A set, so a group referenced by several properties is imported only once.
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
     * Each unavailable interval is resolved in this order: a local interval with the same name
     * wins; otherwise the exported definition is imported; otherwise the property is dropped from
     * intervalProps. Dropped properties keep their placeholder and are skipped by the swap pass
     * below.
     */
    private void importReferencedIntervals(Map<String, IntervalDefinition> intervalMap, Set<PropertyDef> intervalProps)
    {
        Set<IntervalDefinition> intervalsToImport = new HashSet<IntervalDefinition>();
        Iterator<PropertyDef> it = intervalProps.iterator();

        while (it.hasNext())
        {
            PropertyDef pd = it.next();
            IntervalDefinition ivl = null;

            // Unset properties leave ivl null, and instanceof is false for null, so they are
            // ignored in this pass.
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

        // Intervals are stored before the swap pass below, so lookups by name during that pass can
        // find them.
        if (!intervalsToImport.isEmpty())
        {
            logger.debug("Importing hard-coded intervals: {}", intervalsToImport);
            for (IntervalDefinition ivl : intervalsToImport)
            {
                // A new definition is built from the name and the start and end properties,
                // instead of storing the exported object itself.
                IntervalDefinition newIvl = new IntervalDefinition(null, ivl.getName(), ivl.getStartProperties(),
                        ivl.getEndProperties());
                App.getIntervals().addStoredInterval(newIvl);
            }
        }

        // The second pass runs after the import. Picklist entries are rebuilt by name, and single
        // values are fetched from the stored intervals by name.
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

    private void importReferencedLibraryEntries(Collection<PropertyDef> libraryProps, String conflict,
            SurveyorLibrary importLib) throws IOException
    {
        // A non-null importLib requires a non-null conflict string. The string "replace" lets
        // imported library entries win on merge.
        if (importLib != null)
        {
            // update libraries
            librariesFile.mergeAndSave(importLib, conflict.contains("replace"));
            // Reloaded from the file, so the getByPath lookup below sees the merged entries.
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

    private void importView(ViewInfo viewToImport, ViewCategory localCat, Treeitem catTI, String conflict,
            boolean importDisabled)
    {
        // A view whose name is not yet in the category is added, whatever the conflict setting.
        // Without "replace", a view whose name already exists is left untouched.
        if (localCat.getView(viewToImport.getName()) == null)
            importNewView(viewToImport, localCat, catTI);
        else if (conflict.contains("replace"))
        {
            ViewInfo existingVI = localCat.getView(viewToImport.getName());
            // The old node is detached and its map entry dropped. The replacement is appended at
            // the end of the category, and only when the category is open.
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

    private void importNewView(ViewInfo viewToImport, ViewCategory localCat, Treeitem catTI)
    {
        ViewInfo importedVI = App.getViews().importView(viewToImport, null, localCat);
        if (catTI.isOpen())
            catTI.getTreechildren().appendChild(createViewTreeNode(importedVI));
    }

    protected void handleEvent(CategoryEvent event) throws IOException
    {
        // Events fired by this window are ignored because the tree has already been updated for
        // them.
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
                // The selected item's category is worked out before its node is detached, so the
                // selection can still be compared.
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
            // Looked up by the old name, since the tree item is still labelled with it.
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

    protected void handleEvent(ViewEvent ve) throws IOException
    {
        if (ve.getSource() == this)
            return;
        ViewInfo vi = ve.getView();
        if (ve.isLock())
        {
            // Local views are matched on their original name; see getLocalViewOf.
            ViewInfo localVI = getLocalViewOf(vi.getOriginalName(), vi.getCategory());
            if (treeItemMap.get(localVI) != null)
                setViewIcon(treeItemMap.get(localVI), localVI, isLockedByAnother(localVI));
        }
        else if (ve.isCreate())
        {
            ViewCategory localVC = getLocalCategoryOf(vi);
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
            // When the deleted view's category is selected, its panel is redrawn. When the deleted
            // view itself was selected, the function properties are cleared.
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
            // renameView returns null when no view has the old name. In that case the tree is left
            // alone.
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
            // The selection is captured before the node is replaced, so it can be restored
            // afterwards.
            if (viewTree.getSelectedItem() != null)
                viewOfSelectedTreeitem = getView((Function) viewTree.getSelectedItem().getValue());
            ViewCategory localCat = getLocalCategoryOf(vi);
            ViewInfo localView = getLocalViewOf(vi.getName(), vi.getCategory());
            Treeitem catTI = treeItemMap.get(localCat);
            Treeitem viewTI = treeItemMap.get(localView);
            if (viewTI != null)
            {
                List rawChildren = catTI.getTreechildren().getChildren();
                @SuppressWarnings("unchecked")
                List<Treeitem> viewTIs = (List<Treeitem>) rawChildren;
                // The old position is kept so the rebuilt node goes back at the same index. For
                // example, a view at index 2 of 5 is reinserted at index 2.
                int pos = viewTIs.indexOf(viewTI);
                viewTIs.remove(viewTI);
                removeAllChildrenFromTreeItemMap(viewTI);

                // The local copy is refreshed from the view store entry with the same id.
                localView.revert(App.getViews().getView(localView.getId().intValue()));

                Treeitem newTI = createViewTreeNode(localView);
                viewTIs.add(pos, newTI);

                if (viewOfSelectedTreeitem != null && viewOfSelectedTreeitem == localView)
                {
                    // The selection is restored through treeItemMap, which now holds the rebuilt
                    // node.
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
            // The node is detached only when the source category is open. It is reused directly
            // when both categories are open.
            if (oldCatTI.isOpen())
                viewTI.setParent(null);
            if (newCatTI.isOpen())
                if (oldCatTI.isOpen())
                {
                    viewTI.setParent(newCatTI.getTreechildren());
                }
                else
                {
                    createViewTreeNode(localView);
                }
            // A node left without a parent has its entries removed from treeItemMap.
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
        // After any view event, an open properties panel for the view's category is redrawn.
        if (vi != null && viewTree.getSelectedItem() != null)
        {
            Object selObj = viewTree.getSelectedItem().getValue();
            if (selObj == getLocalCategoryOf(vi))
                showPropertiesPanel(getLocalCategoryOf(vi));
        }
    }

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
                // The new view goes before the first child that compares greater than or equal to
                // it. For example, with children A and C, B stops at C. With no such child, other
                // stays null and insertBefore appends at the end.
                if (UIUtils.VEIW_INFO_COMPARATOR.compare((ViewInfo) ti.getValue(), vi) > -1)
                {
                    other = ti;
                    break;
                }
            }

            catTI.getTreechildren().insertBefore(newViewTI, other);
        }
        else
        {
            // For a closed category no node is inserted. An onOpen event is sent instead.
            org.zkoss.zk.ui.event.Events.sendEvent(new OpenEvent("onOpen", catTI, true));
        }
    }

    /**
     * Matches on the original name, not the current name. Returns null when the category is not in
     * the tree or no view matches. vsCat must be non-null.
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

    /**
     * Local categories are the values held by the tree items. A category missing from the tree
     * gives null.
     */
    private ViewCategory getLocalCategoryOf(String catName)
    {
        Treeitem catTI = getCategoryTreeitem(catName);
        return catTI != null ? (ViewCategory) catTI.getValue() : null;
    }

}
