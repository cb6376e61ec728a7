package com.sl.surveyor.ui.module;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ModuleImportExport;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Window for managing modules and their metrics. Import and filter editing report back through
 * message boxes and asynchronous filter-update events.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer
{
	private static final Logger logger = Logger.getLogger( ManageMetricsWindow.class.getName());

	
	Tree tree;
	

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
		// Checks run in a fixed order, and each one stops the import on a SecurityException: file
		// type, then reading the zip bytes and checking their size, then extraction. Extraction
		// only ever sees bytes that passed the earlier checks.
		FileValidationService validator = FileValidationService.getInstance();
		
		boolean isPredefined = false;
		byte[] zippedBytes;
		Media media = Fileupload.get ("Select a module file for import  ", "Import Module", true);
		
		tree.focus();
		
		// A null media means no file was chosen, so there is nothing to import.
		if ( media == null)
		{
			return;
		}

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
		
		// Entries are looked up by exact key in the extracted map. If either file is missing, the
		// import stops below with its own message.
		byte[] versionByte = moduleMap.get("version.properties");
		byte[] modulePropByte = moduleMap.get("module.properties");
		
		String moduleName = "";
		String moduleFullName = "";
		String moduleVersion = "";
		String importVersion = "2.5.2"; 
		
		// module.properties must define name, fullname and version. predefined counts as true only
		// for the exact, case-sensitive string "true", and a missing key counts as false.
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

		// Packages older than this are refused. The test is strictly less than, so a package from
		// 2.7.0 itself is accepted.
		String minImportableVersionId = "2.7.0";
		VersionStringComparator comp = new VersionStringComparator();

		if (comp.compare(importVersion, minImportableVersionId) < 0)
		{
			Messagebox.show("The version " + importVersion
					+ " is too old to import.",
					"Import Module", Messagebox.OK,
					Messagebox.ERROR);
			return;
		}

		// Checked before any dialog is built, so the user is never offered an import that would
		// overwrite an inactive module.
		if (App.getData().getInactiveModules().contains(moduleName))
		{
			Messagebox.show("You cannot overwrite an inactive module.\n"
					+ "Activate or delete that module before trying again.", "Import Module", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		// Names the current step for the error message in the outer catch block.
		String stage = null;
		
		try
		{			
			String warning = null;
			// Warns only when the package comes from a strictly newer version. Equal ids are
			// excluded first, so a package from the same version never warns.
			if (CurrentVersion.getId().equals(importVersion) == false && CurrentVersion.isEarlierThan(importVersion))
				warning = "You are trying to import this module from a more recent version of Surveyor, " + importVersion
							+ ". This might fail due to features not present in your version.";
						
			stage = "importing global metrics";

			stage = "reading module";
			
			// Attribute key on the options window. Every branch below sets it and the radio
			// listener updates it, so after a Yes click the attribute map is never empty.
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
			
			// The existing module decides which options are offered. A predefined module may be
			// replaced or updated. Any other existing module, or no module, is always replaced.
			Module existingModule = (Module) App.getData().getModules().get(moduleName);
			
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
					// Matches the radio that starts checked. onCheck fires only when the selection
					// changes, so without this the attribute would be unset if the user never
					// touches the radios.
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

			EventListener<MouseEvent> el = new EventListener<MouseEvent>()
			{
				public void onEvent(MouseEvent event) throws UiException
				{	
					// Yes keeps the attributes and adds the globals flag. No clears every
					// attribute, and that empty map is the decline signal tested after the modal
					// returns.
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
			
			// The window must be attached to this page before it is shown modally.
			importOptionsWin.setPage(this.getPage());
		
			yes.setFocus(true);
			
			// The user's choice is read from the window's attributes after this call.
			ZKUtils.doModal(importOptionsWin);
			
			// the attributes are cleared when the user declines the import
			if (importOptionsWin.getAttributes().isEmpty())
			{
				return;
			}

			// Only UPDATE makes importModule merge changes. REPLACE passes false.
			ModuleImportExport.ImportOption importAction = (ModuleImportExport.ImportOption) importOptionsWin.getAttribute(IMPORT_ACTION);

			try {
				List<EventMessage> conflicts = new ArrayList<EventMessage>();
				// importModule fills conflicts. The tree is rebuilt before anything is shown, so
				// it already reflects the imported module.
				Module newModule = App.getData().importModule(moduleName, importVersion, isPredefined, moduleMap, importAction == ModuleImportExport.ImportOption.UPDATE, conflicts);	
				rebuildTree();

				showTreeitem();

				// With no conflicts a plain success message is shown. Otherwise the conflict
				// messages are listed in their own overlapped window.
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
			// Interruption is rethrown rather than reported as an import error.
			if (ee instanceof InterruptedException)
			{
				throw (InterruptedException)ee;
			}
			// Only the message is logged at warn level; the full stack trace goes to debug.
			logger.warn(ee.getMessage());
			logger.debug("", ee);
			Messagebox.show("Error " + stage + ": " + ee.getMessage(), "Import Module", Messagebox.OK, Messagebox.ERROR);
		}
	}

	
	/**
	 * Builds the filter editor tab. With m null it edits the type's own filter. Otherwise it
	 * follows the metric selected in metricTree. The "query" attribute on Update holds the filter
	 * being edited, and null means none exists yet.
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
		
		// The datasource editor is built with no type and the top-level editor with this type.
		final JSConditionEditor dsCondition = new JSConditionEditor(module, null).init();
		final JSConditionEditor tloCondition = new JSConditionEditor(module, type).init();
		
		Row row = new Row(); new Label("Datasource Condition").setParent(row); 
		dsCondition.setWidth("95%"); dsCondition.setParent(row); row.setParent(rows);
		
		// The top-level condition row is shown only for a metric, or for a type that is not a
		// direct child of the root.
		if (m != null || !type.getParent().isRoot() )
		{
			Row row1 = new Row(); new Label(StringUtils.capitalize(type.getTopLevel().getName()) +  " Condition").setParent(row1); 
			tloCondition.setWidth("95%"); tloCondition.setParent(row1); row1.setParent(rows);
		}	
				
		grid.setParent(vb);
		
		Hbox hb = new Hbox(); hb.setParent(vb);
		
		final Button updateB = new Button("Update"); updateB.setParent(hb); updateB.setDisabled(true);
		final Button revertB = new Button("Revert"); revertB.setParent(hb); revertB.setTooltiptext("This reverts the filter back to its factory settings"); 
		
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
			// A template with an empty metric path selects the type's own filter. The first query
			// that matches is used.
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
		
			// Each new selection clears both editors and the stored query first, so values from
			// the previously selected metric never carry over.
			metricTree.addEventListener("onSelect", new EventListener()
			{
				public void onEvent(Event event) throws Exception
				{
					updateB.removeAttribute("query");
					
					Metric m = null;
					if (metricTree.getSelectedItem() != null)
						m = (Metric) metricTree.getSelectedItem().getValue();
					
					// No selection or the root metric disables editing entirely.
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
						// Templates use the metric path without its first character, for example
						// "xabc" becomes "abc".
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
				// Both editors blank after trimming means no filter. No query plus text adds a
				// filter, a query plus blanks removes it, and a query plus text updates it. No
				// query plus blanks only resets the buttons.
				boolean bothNull = tloCondition.getValue().trim().length() == 0 && dsCondition.getValue().trim().length() == 0;
				SqlQuery existingQuery = (SqlQuery)updateB.getAttribute("query");
				
				Metric selectedMetric = null;
				if (metricTree != null && metricTree.getSelectedItem() != null)
					selectedMetric = (Metric) metricTree.getSelectedItem().getValue();
				
				if (existingQuery == null && !bothNull)
				{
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
					// The datasource condition is stored as the query's SQL and the top-level
					// condition as its description. Revert reads them back the same way.
					module.getQueryFile().updateSql(existingQuery, dsCondition.getValue().trim());
					module.getQueryFile().updateSqlDesc(existingQuery, tloCondition.getValue().trim());
					
					ModuleFilterUpdate ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.UPDATED, ManageMetricsWindow.this, type, selectedMetric, module);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
				}
				
				// Update stays disabled until an editor fires ON_CHANGE again.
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
				// With no stored query, a template built from the selected metric identifies which
				// filter to revert.
				SqlQuery q = (SqlQuery)updateB.getAttribute("query");
				
				if (q == null)
				{
					Metric m = null;
					if (metricTree != null && metricTree.getSelectedItem() != null)
						m = (Metric) metricTree.getSelectedItem().getValue();
					
					q = new SqlQuery(null, m.getPath().substring(1), null, null, null, null, null);
				}
				
				module.getQueryFile().revertQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
				
				// Reverting may remove the filter, so it is looked up again. No match clears the
				// editors and sends REMOVED, and a match sends UPDATED.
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
				// Hidden because the filter now has its factory settings.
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
	 * The toolbar shows the metric path when a metric is given, otherwise the type.
	 */
	private String getMetricFilterLabel(ObjectType type, Metric m)
	{
		return (m != null ? "Metric : " + m.getPath() : "Type: " + type);
	}
}
