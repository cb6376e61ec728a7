package com.sl.surveyor.ui.module;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.NameWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

/**
 * Window for browsing module object types and editing their definition, discovery, filters,
 * metrics and integration scripts, plus importing metrics and exporting modules.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer {


	private final static Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());

	Tree tree;
	
	Tree metricTree;
	
	Center mainPanel;

	/**
	 * Rebuilds the tab box for the object type selected in the tree. The old panel is removed
	 * first, so clearing the selection leaves the centre empty.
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
		
		// A Tabbox pairs tabs with panels by position. Each tab below must be appended in step
		// with its panel, including the top-level-only Platforms and Integration pairs.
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
		
		// Reselects the tab the user last had open, stored by label in "current-type-tab", so
		// switching between types keeps the same tab in view.
		for(Component c : tabbox.getTabs().getChildren()) {
			Tab t = (Tab)c;
			if(t.getLabel().equals(getAttribute("current-type-tab"))) {
				t.setSelected(true);
			}
		}
		// Records the chosen tab label on this window so the next rebuild can restore it.
		tabbox.addEventListener(Events.ON_SELECT, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				setAttribute("current-type-tab", tabbox.getSelectedTab().getLabel());
			}
		});
		
	}

	/**
	 * Builds the Integration tab. It lists the type's integration scripts and offers a Groovy
	 * editor plus add, remove, update and revert actions.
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
		// Each item shows a status-decorated label but holds the plain script name as its value.
		// The handlers below always read the value, never the label.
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
				// The existing names go to NameWindow, and it sets the "name" attribute only when
				// a name is confirmed. A null attribute means the dialog was cancelled.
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
					// Posting ON_SELECT with no data reuses the list's select listener to load the
					// new script and refresh the button states.
					Events.postEvent(Events.ON_SELECT,scriptsLB,null);
				}
			}
		});
		addB.setParent(scriptsVB);
		
		Button removeB = new Button("Remove");
		removeB.setParent(scriptsVB);
		// Stays disabled until a script is selected. The select listener toggles it from then on.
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
				// After removal nothing is selected, so the posted select clears the editor and
				// disables Remove and Update.
				Events.postEvent(Events.ON_SELECT,scriptsLB,null);
				ZKUtils.logUserAction("remove integration script", li.getValue() + " from " + type.getPath());
			}
		});
		
		Hlayout hl = new Hlayout();
		hl.setHflex("true");
		hl.setParent(vb);
		new Label("Enter logic to integrate system properties across datasources").setParent(hl);
		// The tooltip states that the script runs only when an object of this type is found in
		// more than one datasource. The save handler below relies on that rule.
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
				m.getIntegrationFile().revert(type.getPath(), name);		
				m.getIntegrationFile().update(type.getPath(), name, scriptTB.getValue());
				
				final String updatedLabel = createLabelWithStatus(name, m.getIntegrationFile(), type.getPath(), name);
				// The label is only reassigned when the status text actually changed.
				if(!li.getLabel().equals(updatedLabel)) {
					li.setLabel(updatedLabel);
				}
				showRevertButtonIfQueryIsModified(m.getIntegrationFile(), revertB, type.getPath(), name);
				ZKUtils.logUserAction("updated integration script", name + " from " + type.getPath());
				
				// Datasources count as online when connected or refreshing. The offer to apply the
				// script appears only when more than one is online, since a single source gives
				// the script nothing to integrate.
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
				// With no selection the editor is emptied. The Remove and Update buttons are
				// disabled by the lines after this branch.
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
		// Selects the first script and fires the select listener, so the editor opens populated
		// instead of empty.
		if(scriptsLB.getItemCount()>0) {
			scriptsLB.setSelectedIndex(0);
			Events.postEvent(Events.ON_SELECT,scriptsLB,null);
		}

		return ret;
	}

	/**
	 * Builds the Definition tab: the description, the top-level-only flags and the icon, saved
	 * together by the Update button.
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
		// Both checkboxes are created even for non-top-level types so the Update handler can
		// always read them. They are never attached or checked then, so false is passed for both
		// flags.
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
		// Preselects the icon whose file name equals the type's icon. If no file matches, the
		// combobox starts with nothing selected.
		for(Comboitem ci : comboB.getItems()) {
			if(ci.getValue().equals(type.getIcon())) {
				comboB.setSelectedItem(ci);
			}
		}
		comboB.setParent(hb);
		comboB.addEventListener(Events.ON_SELECT, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				// The combobox value is a bare file name, so the preview path is rebuilt under the
				// web-relative types folder.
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
				// The description is trimmed before saving. The icon is passed as the combobox
				// text, which is a file name.
				module.updateObjectType(type, descTB.getText().trim(), persistCB.isChecked(), visibleCB.isChecked(), comboB.getValue());
				Metric m = module.getMetrics(type);
				// Other listeners learn of the change through an asynchronous ObjectTypeEvent.
				// This window passes itself as the source.
				com.sl.surveyor.event.Events.throwEventAsynch(new ObjectTypeEvent(ObjectTypeEvent.UpdateType.UPDATED, ManageMetricsWindow.this, type));
				ZKUtils.resetChangeModifier(descTB);
				// The tree label is refreshed from the module's current metrics for this type.
				setObjectTypeTreeCellLabel(tree.getSelectedItem(), module, m);
			}
		});
		updateB.setParent(vb);
		
		return ret;
	}
	
	/**
	 * Offers every graphic file in the web root's types folder as an icon choice, with the file
	 * name as both label and value.
	 */
	private Combobox createTypeIconCombobox() {
		Combobox cb = new Combobox();
		cb.setMold("rounded");
		// The leading slash is stripped so the path resolves under the web root instead of as an
		// absolute filesystem path.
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
	 * Uploads a zipped metrics export, lets the user pick the metrics in a modal dialog, then
	 * imports them into the module named inside the archive.
	 */
	public void importMetricsClicked() throws SuspendNotAllowedException, InterruptedException, IOException {
		final FileValidationService validator = FileValidationService.getInstance();
	    
	    Media media = Fileupload.get("Select a metrics file for import  ", "Import Metrics", true);
	    // Focus returns to the tree whether or not a file was chosen.
	    tree.focus();
	    if(media==null) {
	    	return;
	    }
	    
	    // Validation runs in this order before any parsing: upload type, zip read, then size check
	    // on the read bytes. Any SecurityException from these steps gets the generic file-type
	    // message.
	    try {
	    	validator.validateFileUploadForZip(media);
	        byte[] zippedBytes = validator.validateAndReadZipFile(media);
	        validator.validateFileSize(zippedBytes, media.getName());
	    	
			Map<String,Object> args = new HashMap<>();
			MetricImport mi;
	
				mi = new MetricImport(zippedBytes);
				// The archive names its target module. Importing is refused if no loaded module
				// has that name.
				Module importingModule = (Module) App.getData().getModules().get(mi.getModuleName());
				if(importingModule==null) {
					throw new Exception("Module import: " + mi.getModuleName() + " does not exist");
				}
				
				args.put("metrics-import", mi);
				Window w = (Window) Executions.createComponents("manage_metrics_import_metrics.zul", null, args);
				w.setPage(this.getPage());
				ZKUtils.doModal(w);
				
				// The dialog returns the chosen metrics and the overwrite choice as the "metrics"
				// and "overwrite" attributes.
				if(!ZKUtils.isCancelled(w, "metrics")) {
					@SuppressWarnings("unchecked")
					Collection<Metric> metrics = (Collection<Metric>) w.getAttribute("metrics");
					boolean overwrite = (Boolean) w.getAttribute("overwrite");
					// importMetrics fills this list with conflict messages. An empty list means a
					// clean import.
					ArrayList<EventMessage> conflicts = new ArrayList<>();
					App.getData().importMetrics(importingModule, metrics, mi, conflicts, overwrite);
					Treeitem selectedTreeItem = tree.getSelectedItem();
					if(selectedTreeItem != null && selectedTreeItem.getValue() instanceof ObjectType) {
						ObjectType selectedObjectType = (ObjectType) selectedTreeItem.getValue();
						// The visible panel is rebuilt only when it shows the imported type. The
						// module name must match exactly, but the type path is compared ignoring
						// case.
						if(selectedObjectType.getModule().getName().equals(mi.getModuleName())  && selectedObjectType.getPath().equalsIgnoreCase(mi.getObjectType())) {
							showTreeitem();
						}
					}
					if(conflicts.isEmpty()) {
						Messagebox.show("The metrics were imported successfully", "Import Metrics", Messagebox.OK, Messagebox.INFORMATION);
					} else {
						// Conflicts open in an overlapped, non-modal window so the user can keep
						// working while reading them.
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
				// InterruptedException is rethrown rather than shown as an error, because the
				// general catch would otherwise swallow it.
				if(e instanceof InterruptedException) {
					throw (InterruptedException) e;
				}
				logger.warn(e.getMessage());
				logger.debug("",e);
				Messagebox.show(e.getMessage(), "Import Metrics", Messagebox.OK, Messagebox.ERROR);
			}
	}
	
	/**
	 * Exports the selected module as a zip download named after the module. Any other tree
	 * selection only shows an error.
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

}
