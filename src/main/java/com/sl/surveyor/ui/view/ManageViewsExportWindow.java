/*
 * Lets the user tick stored views in a category tree and downloads them as a zip package named
 * views.pkg. doAfterCompose builds one tree item per category with a child item per view, each
 * carrying a checkbox, and groups the view checkboxes by category in a map. The category and
 * select-all listeners use that map to tick boxes in bulk, and onClick$okB reads it again to find
 * the chosen views. On OK, the chosen views are written as XML, and the groups, enums, interval
 * definitions and libraries they reference become extra zip entries beside a version file. Cancel
 * detaches the window, and so does OK once the download is handed off.
 */
package com.sl.surveyor.ui.view;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.Licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

public class ManageViewsExportWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private Treechildren rootTreeChildren;

    /**
     * View checkboxes keyed by their category, filled in doAfterCompose and read by both listeners
     * and onClick$okB; every stored category gets an entry, possibly an empty set.
     */
    Map<ViewCategory, Set<Checkbox>> checkboxes = new HashMap<ViewCategory, Set<Checkbox>>();

    private Checkbox selectAllCB;

    /**
     * Category-level checkboxes, used by the select-all listener to tick or clear every category
     * row.
     */
    Map<ViewCategory, Checkbox> catCheckboxMap;

    /**
     * Do the init for the controller.
     *
     * @param comp The hooked component
     */
    @Override
    public void doAfterCompose(final Component comp) throws Exception {
        // The license check comes first, before any wiring or tree building.
        Licensing.requireCapability(LicenseCapability.VIEW_EXPORT);
        super.doAfterCompose(comp);
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
        ViewStore viewstore = App.getViews();
        catCheckboxMap = new HashMap<ViewCategory, Checkbox>();

        List<ViewCategory> sortedCats = new ArrayList<ViewCategory>();
        sortedCats.addAll(viewstore.getCategories());
        // Categories are copied into a list and sorted with the UI comparator, so the tree follows
        // that order rather than the store's.
        Collections.sort(sortedCats, UIUtils.VIEW_CATEGORY_COMPARATOR);

        for (ViewCategory cat : sortedCats) {
            Treeitem catTI = new Treeitem();
            catTI.setValue(cat);
            catTI.setOpen(false);
            catTI.setParent(rootTreeChildren);
            Treerow catTR = new Treerow();
            catTR.setParent(catTI);
            Treecell catTCell = new Treecell();
            catTCell.setParent(catTR);
            Checkbox catCB = new Checkbox(cat.getName());
            catCB.setParent(catTCell);
            catCheckboxMap.put(cat, catCB);
            // Ticking a category checkbox climbs Checkbox → Treecell → Treerow → Treeitem to
            // recover the ViewCategory stored as the item's value, then copies the checked state
            // to every view checkbox of that category; the three getParent calls depend on the
            // exact nesting built here.
            catCB.addEventListener(Events.ON_CHECK, new EventListener() {
                public void onEvent(final Event event) throws UiException {
                    CheckEvent ce = (CheckEvent) event;
                    for (Checkbox cb : checkboxes.get((((Treeitem) event.getTarget().getParent().getParent().getParent()).getValue()))) {
                        cb.setChecked(ce.isChecked());
                    }
                }
            });

            // The set is created before the views loop, so it exists even for a category with no
            // views and later lookups by category find a set.
            checkboxes.put(cat, new HashSet<Checkbox>());

            Treechildren catTC = new Treechildren();
            catTC.setParent(catTI);
            List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(cat.getViews());
            Collections.sort(sortedViews, UIUtils.VIEW_INFO_COMPARATOR);

            for (ViewInfo view : sortedViews) {
                Treeitem viewTI = new Treeitem();
                viewTI.setValue(view);
                viewTI.setParent(catTC);
                Treerow viewTR = new Treerow();
                viewTR.setParent(viewTI);
                Treecell viewTCell = new Treecell();
                viewTCell.setParent(viewTR);
                Checkbox viewCB = new Checkbox(view.getName());
                viewCB.setParent(viewTCell);
                // The ViewInfo rides on the checkbox as attribute "view", which is how onClick$okB
                // maps a ticked box back to its view.
                viewCB.setAttribute("view", view);
                checkboxes.get(cat).add(viewCB);
            }
        }

        // Select-all sets every category checkbox and every view checkbox directly rather than
        // relying on the category listeners.
        selectAllCB.addEventListener(Events.ON_CHECK, new EventListener() {
            public void onEvent(final Event event) {
                CheckEvent ce = (CheckEvent) event;

                for (ViewCategory cat : catCheckboxMap.keySet()) {
                    Checkbox cb = catCheckboxMap.get(cat);
                    cb.setChecked(ce.isChecked());
                    for (Checkbox vcb : checkboxes.get(cat)) {
                        vcb.setChecked(ce.isChecked());
                    }
                }
            }
        });
    }

    public void onClick$cancelB(final Event e) {
        self.detach();
    }

    /**
     * Collects the ticked views and stops with a message if there are none; otherwise it builds
     * the zip in memory and hands it to the browser.
     */
    public void onClick$okB(final Event e) throws IOException, InterruptedException {
        Licensing.requireCapability(LicenseCapability.VIEW_EXPORT);

        Map<String, ViewCategory> cats = new HashMap<String, ViewCategory>();
        App.getViews();
        // Builds fresh ViewCategory copies keyed by name that hold only the ticked views, so a
        // category with nothing ticked is left out of the export; two stored categories with the
        // same name would share one copy.
        for (ViewCategory cat : checkboxes.keySet()) {
            for (Checkbox viewCB : checkboxes.get(cat)) {
                if (viewCB.isChecked()) {
                    ViewCategory vc = cats.get(cat.getName());
                    if (vc == null) {
                        vc = new ViewCategory(cat.getId(), cat.getName(), cat.isEnabled());
                        cats.put(cat.getName(), vc);
                    }
                    ViewInfo vi = (ViewInfo) viewCB.getAttributes().get("view");
                    vc.add(vi);
                }
            }
        }
        if (cats.values().isEmpty()) {
            Messagebox.show("Select at least one view for export.", "Export Views", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            return;
        }

        ViewExportImport exporter = new ViewExportImport();
        StringWriter viewsOut = new StringWriter();
        Set<AnGroup> refGroups = new HashSet<AnGroup>();
        Set<PropEnum> enums = new HashSet<PropEnum>();
        Set<IntervalDefinition> intervals = new HashSet<IntervalDefinition>();
        Set<SurveyorLibrary> refLibraries = new HashSet<SurveyorLibrary>();
        // The four empty sets are passed in to be filled with what the selected views reference;
        // each one that is non-empty afterwards produces an extra zip entry below.
        exporter.writeAsXMLAndClose(cats.values(), viewsOut, true, refGroups, enums, intervals, refLibraries);
        String groupsStr = null;
        if (!refGroups.isEmpty()) {
            StringWriter sw = new StringWriter();
            new GroupExportImport().export(refGroups, sw, true);
            groupsStr = sw.toString();
        }
        String userProps = null;
        // Enums and intervals are turned into properties text by adding them to a throwaway Config
        // backed by a temporary user properties file and reading that file back; an item whose add
        // throws is left out while the rest continue.
        if (!enums.isEmpty() || !intervals.isEmpty()) {
            File userPropsFile = File.createTempFile("user", "props");
            Config conf = new Config(new File(App.getAppHome(), "application.properties"), userPropsFile);
            for (PropEnum pe : enums) {
                try {
                    conf.addEnum(pe);
                } catch (Exception ex) {
                }
            }
            for (IntervalDefinition ivlDef : intervals) {
                try {
                    conf.addIntervalDef(ivlDef);
                } catch (Exception ex) {
                }
            }
            userProps = FileUtils.loadFromFile(userPropsFile).trim();
            // When nothing ended up in the file, no user.properties entry is written.
            if (userProps.length() == 0) {
                userProps = null;
            }
            userPropsFile.delete();
        }

        String libraryStr = null;
        if (!refLibraries.isEmpty()) {
            libraryStr = App.getSurveyorLibraries().makeExportString(refLibraries);

        }

        // The zip is built entirely in memory; all_views.xml and version.properties are always
        // present, and the import window rejects a package that lacks version.properties.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bout);
        FileUtils.addZipEntry(out, "all_views.xml", viewsOut.toString().getBytes("UTF-8"));
        if (groupsStr != null) {
            FileUtils.addZipEntry(out, "groups.xml", groupsStr.getBytes("UTF-8"));
        }
        if (userProps != null) {
            FileUtils.addZipEntry(out, "user.properties", userProps.getBytes("UTF-8"));
        }
        if (libraryStr != null) {
            FileUtils.addZipEntry(out, "libraries.xml", libraryStr.getBytes("UTF-8"));
        }

        FileUtils.addZipEntry(out, "version.properties", CurrentVersion.getVersioning());
        // Closing the zip stream finishes the archive, so it has to happen before bout's bytes are
        // read.
        out.close();

        InputStream inputstream = new ByteArrayInputStream(bout.toByteArray());
        // The download is served as views.pkg with a zip content type, and only then is the window
        // detached.
        Filedownload.save(inputstream, "application/zip", "views.pkg");
        self.detach();
    }
}
