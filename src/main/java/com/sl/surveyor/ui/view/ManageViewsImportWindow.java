/*
 * Accepts an uploaded views package, shows its categories and views in a checkbox tree, and
 * returns the user's selection and options to the caller through attributes on the window.
 * onUpload$fileUL validates the zip and requires version.properties. It then registers any enums
 * from user.properties at once, parses the groups, libraries and interval definitions, and loads
 * all_views.xml into categories while remembering each view's XML element. buildUITree renders the
 * categories, swaps the upload box for the selection box and enables Import. onClick$importB
 * regroups the ticked views, optionally under one existing target category, and stores them with
 * the conflict policies and parsed extras under the RET_* keys before detaching.
 */
package com.sl.surveyor.ui.view;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;

public class ManageViewsImportWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ManageViewsImportWindow.class);

    /**
     * Attribute keys under which onClick$importB leaves its results on the window for the code
     * that opened it.
     */
    public static final String RET_VERSION = "version";
    public static final String RET_INTERVAL_MAP = "interval-map";
    public static final String RET_GROUP_RESULTS = "group-results";
    public static final String RET_CONFLICT_VIEWS = "conflict-views";
    public static final String RET_CONFLICT_LIBRARIES = "conflict-libraries";
    public static final String RET_DISABLED = "disabled";
    public static final String RET_CATEGORIES = "categories";
    public static final String RET_VIEW_ELEM_MAP = "viewElemMap";
    public static final String RET_LIBRARIES = "libraries";

    private Vbox box1;
    private Vbox box2;

    private Treechildren rootTreeChildren;
    private Radiogroup rgViews;
    private Radiogroup rgLibraries;
    private Button importB;
    private Checkbox importDisabledCB;
    private Checkbox selectAllCB;

    private Listbox catLB;

    /**
     * Set by onUpload$fileUL; onClose$fileUL detaches the window only while this is false and
     * clears it on every call.
     */
    private boolean dontClose = false;

    /**
     * View checkboxes by category, filled by buildUITree and read by the tree listeners and
     * onClick$importB.
     */
    Map<ViewCategory, Set<Checkbox>> checkboxes = new HashMap<ViewCategory, Set<Checkbox>>();
    /**
     * Maps each uploaded ViewInfo to its element in all_views.xml; onClick$importB passes on only
     * the views found here.
     */
    Map<ViewInfo, Element> viewToElem = new HashMap<ViewInfo, Element>();
    GroupResults groupResults = null;
    SurveyorLibrary libraries = null;
    private String exportVersion = null;
    /**
     * Uploaded interval definitions keyed by name, so a later definition with the same name
     * replaces an earlier one.
     */
    Map<String, IntervalDefinition> intervals = new HashMap<String, IntervalDefinition>();

    /**
     * Do the init for the controller.
     *
     * @param comp The hooked component
     */
    @Override
    public void doAfterCompose(final Component comp) throws Exception {
        Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);
        super.doAfterCompose(comp);
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
    }

    public void onClick$cancelB() {
        self.detach();
    }

    /**
     * Category checkboxes of the uploaded tree, recreated on each upload and used by the
     * select-all listener.
     */
    Map<ViewCategory, Checkbox> catCheckboxMap;

    public void onUpload$fileUL(UploadEvent event) {
        Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);
        dontClose = true;
        Media media = event.getMedia();
        if (media != null) {
            // A TreeSet keeps the uploaded categories in ViewCategory's natural order, which is
            // the order buildUITree shows them in; categories that compare equal collapse into
            // one.
            final Collection<ViewCategory> categories = new TreeSet<ViewCategory>();
            catCheckboxMap = new HashMap<ViewCategory, Checkbox>();

            try {
                FileValidationService fileValidator = FileValidationService.getInstance();

                // A SecurityException here means the upload was rejected as an invalid package
                Map<String, byte[]> files;
                // The validator unpacks the upload into a map from entry name to bytes; a
                // SecurityException from it ends the upload with a file-type message, while one
                // raised later in the block reaches the outer handler.
                try {
                    files = fileValidator.processAndValidateZipUpload(media);
                } catch (SecurityException e) {
                    Messagebox.show("Invalid file format detected. Please select a valid file for upload.", 
                        "File Type Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                    return;
                }

                // A version.properties entry is required; without it nothing else is read and the
                // user is told the package is invalid.
                if (files.containsKey("version.properties")) {
                    exportVersion = CurrentVersion.getVersion(files.get("version.properties"));
                    // Enums are registered in the live application config and in PropertyDef
                    // during upload, before the user picks anything to import; an enum whose
                    // registration throws is logged and skipped.
                    byte[] userPropsData = files.get("user.properties");
                    if (userPropsData != null) {
                        // The package's properties are read through a temporary Config whose
                        // application file is a separate temp file, so the real
                        // application.properties is not read here.
                        File appPropsFile = fileValidator.createSecureTempFile("app", "props");
                        File userPropsFile = fileValidator.createSecureTempFile("user", "props");
                        try {
                            FileUtils.saveToFile(userPropsData, userPropsFile);
                            Config tmpConf = new Config(appPropsFile, userPropsFile);
                            Set<PropEnum> enums = tmpConf.getEnums();
                            for (PropEnum pe : enums) {
                                try {
                                    App.getConfig().addEnum(pe);
                                    PropertyDef.registerEnum(pe.getName(), pe);
                                } catch (Exception ex) {
                                    logger.debug("Error registering enum: " + pe.getName(), ex);
                                }
                            }

                            // Interval definitions are only collected here; they reach the caller
                            // through RET_INTERVAL_MAP.
                            for (Map.Entry<String, IntervalDefinition> e : tmpConf.getIntervalDefs().entrySet()) {
                                intervals.put(e.getValue().getName(), e.getValue());
                            }
                        } finally {
                            // Always clean up temporary files
                            if (appPropsFile.exists()) {
                                appPropsFile.delete();
                            }
                            if (userPropsFile.exists()) {
                                userPropsFile.delete();
                            }
                        }
                    }

                    byte[] groupsData = files.get("groups.xml");
                    if (groupsData != null) {
                        // Each optional XML entry is size-checked before it is decoded to a string
                        // and parsed; the parsed groups are returned later under
                        // RET_GROUP_RESULTS.
                        fileValidator.validateFileSize(groupsData, "groups.xml");
                        GroupExportImport gei = new GroupExportImport();
                        groupResults = gei.getGroups(new StringReader(new String(groupsData)));
                    }

                    byte[] librariesData = files.get("libraries.xml");
                    if (librariesData != null) {
                        fileValidator.validateFileSize(librariesData, "libraries.xml");
                        LibrariesFile libFile = App.getSurveyorLibraries();
                        // The libraries are parsed through the application's LibrariesFile into a
                        // root library that is returned later under RET_LIBRARIES.
                        libraries = libFile.getRootLibraryFromStringReader(new StringReader(new String(librariesData)));
                    }

                    byte[] viewsData = files.get("all_views.xml");
                    if (viewsData != null) {
                        fileValidator.validateFileSize(viewsData, "all_views.xml");
                        final Reader in = new StringReader(new String(viewsData));
                        // The visitor collects each category into the TreeSet and attaches each
                        // view to the category passed with it, recording the view's source element
                        // for the later import.
                        new ViewExportImport().loadViewCategoriesFromReader(in, new ViewVisitorAdapter() {
                            @Override
                            public void visit(ViewCategory vc) {
                                categories.add(vc);
                            }

                            @Override
                            public void visit(ViewInfo vi, ViewCategory vc, Element viewElem) {
                                vc.add(vi);
                                viewToElem.put(vi, viewElem);
                            }
                        });

                    }
                } else {
                    Messagebox.show(
                            "Invalid package: Missing version information",
                            "Import Views",
                            Messagebox.OK,
                            "z-messagebox-icon z-messagebox-error"
                    );
                    return;
                }

                // The target list starts with a placeholder item that has no value and is selected
                // by default, meaning each view keeps its exported category; every current
                // category from the view store follows it.
                catLB.getItems().clear();
                new Listitem("< Exported Categories >").setParent(catLB);
                catLB.setSelectedIndex(0);
                
                for (ViewCategory vc : new TreeSet<ViewCategory>(App.getViews().getCategories())) {
                    new Listitem(vc.getName(), vc).setParent(catLB);
                }

                // The tree is built only after every entry has parsed, so an earlier failure
                // leaves it unbuilt and Import is not enabled by this upload.
                buildUITree(categories);
            } catch (SecurityException e) {
                logger.error("Security violation during view import", e);
                Messagebox.show("Security error: " + e.getMessage(), 
                    "Import Views", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            } catch (Exception e) {
                logger.warn("Error during view import: " + e.getMessage());
                logger.debug("Import error details", e);
                Messagebox.show("Error: " + e.getMessage(), 
                    "Import Views", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            }
        }
    }

    /**
     * Adds one tree item per category with a child item per view, each with an icon for its
     * enabled state and a checkbox, then swaps box1 for box2 and enables Import.
     */
    private void buildUITree(final Collection<ViewCategory> categories) {
        for (ViewCategory cat : categories) {
            Treeitem catTI = new Treeitem();
            catTI.setValue(cat);
            catTI.setOpen(false);
            catTI.setParent(rootTreeChildren);
            Treerow catTR = new Treerow();
            catTR.setParent(catTI);
            Treecell catTCell = new Treecell();
            catTCell.setParent(catTR);
            catTCell.setImage(ManageViewsWindow.getCategoryIcon(cat.isEnabled()));
            Checkbox catCB = new Checkbox(cat.getName());
            catCB.setParent(catTCell);
            catCheckboxMap.put(cat, catCB);

            // As in the export window, the listener climbs three parents from the checkbox to the
            // Treeitem whose value is the category, then sets all of that category's view
            // checkboxes.
            catCB.addEventListener(Events.ON_CHECK, new EventListener() {
                public void onEvent(final Event event) {
                    CheckEvent ce = (CheckEvent) event;
                    Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent();
                    for (Checkbox cb : checkboxes.get(tt.getValue())) {
                        cb.setChecked(ce.isChecked());
                    }
                }
            });

            checkboxes.put(cat, new HashSet<Checkbox>());

            Treechildren catTC = new Treechildren();
            catTC.setParent(catTI);
            List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(cat.getViews());
            // Views are sorted by ViewInfo's natural ordering.
            Collections.sort(sortedViews);
            for (ViewInfo view : sortedViews) {
                Treeitem viewTI = new Treeitem();
                viewTI.setValue(view);
                viewTI.setParent(catTC);
                Treerow viewTR = new Treerow();
                viewTR.setParent(viewTI);
                Treecell viewTCell = new Treecell();
                viewTCell.setParent(viewTR);
                viewTCell.setImage(ManageViewsWindow.getViewIcon(view.isEnabled()));
                Checkbox viewCB = new Checkbox(view.getName());
                viewCB.setParent(viewTCell);
                viewCB.setAttribute("view", view);
                checkboxes.get(cat).add(viewCB);
            }
        }
        box1.setVisible(false);
        box2.setVisible(true);
        importB.setDisabled(false);

        // Select-all ticks or clears every category checkbox and view checkbox of the uploaded
        // tree.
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

    /**
     * Detaches the window when the upload dialog closes without an upload having set dontClose,
     * and always clears the flag for the next close.
     */
    public void onClose$fileUL() {
        if (!dontClose) {
            self.detach();
        }
        dontClose = false;
    }

    /**
     * Groups the ticked views into fresh categories keyed by name, stops the whole import on a
     * duplicate view name within one category, and otherwise returns the selection and options as
     * attributes.
     */
    public void onClick$importB() throws InterruptedException {
        Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);
        Map<String, ViewCategory> cats = new HashMap<String, ViewCategory>();
        Map<ViewInfo, Element> importViewToElem = new HashMap<ViewInfo, Element>();
        // The placeholder item has no value, so targetCat is null unless an existing category was
        // picked.
        ViewCategory targetCat = catLB.getSelectedItem().getValue();
        
        for (ViewCategory cat : checkboxes.keySet()) {

            for (Checkbox viewCB : checkboxes.get(cat)) {
                if (viewCB.isChecked()) {
                    // With a target chosen, every ticked view goes into a copy of the target
                    // category instead of its exported one; for example, ticking view A in both
                    // category X and category Y puts both into the target, and the second A
                    // triggers the conflict message.
                    if (targetCat != null) {
                        cat = targetCat;
                    }
                    String cname = cat.getName();
                    ViewCategory vc = cats.get(cname);
                    if (vc == null) {
                        vc = new ViewCategory(cat.getName(), cat.isEnabled());
                        cats.put(cat.getName(), vc);
                    }
                    ViewInfo viToAdd = (ViewInfo) viewCB.getAttributes().get("view");
                    Element viewElem = viewToElem.get(viToAdd);
                    // Only views that came from all_views.xml are added.
                    if (viewElem != null) {
                        if (vc.getView(viToAdd.getName()) != null) {
                            Messagebox.show(
                                    "Multiple views called '" + viToAdd.getName() + "' cannot be imported into the category '" + vc.getName() + "'", "Conflicting View Import",
                                    Messagebox.OK,
                                    "z-messagebox-icon z-messagebox-error");
                            return;
                        }
                        vc.add(viToAdd);
                        importViewToElem.put(viToAdd, viewElem);
                    }
                }
            }
        }
        // cats is empty when nothing was ticked.
        if (cats.isEmpty()) {
            Messagebox.show("Select at least one view for import.", "Import Views", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            return;
        }

        // The caller reads these attributes after the detach; the two conflict policies are the
        // ids of the selected radio buttons.
        self.setAttribute(RET_CATEGORIES, cats.values());
        self.setAttribute(RET_VIEW_ELEM_MAP, importViewToElem);
        self.setAttribute(RET_CONFLICT_VIEWS, rgViews.getSelectedItem().getId());
        self.setAttribute(RET_CONFLICT_LIBRARIES, rgLibraries.getSelectedItem().getId());
        self.setAttribute(RET_DISABLED, importDisabledCB.isChecked());
        self.setAttribute(RET_GROUP_RESULTS, groupResults);
        self.setAttribute(RET_INTERVAL_MAP, intervals);
        self.setAttribute(RET_LIBRARIES, libraries);
        self.setAttribute(RET_VERSION, exportVersion);
        self.detach();
    }
}
