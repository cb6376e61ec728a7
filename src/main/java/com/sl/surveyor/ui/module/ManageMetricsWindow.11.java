package com.sl.surveyor.ui.module;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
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
import org.zkoss.zul.Vbox;

/**
 * Window for editing a module's schema discovery queries and general info. Editing handlers write
 * to the module's query file first and then mirror the change in the widgets.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer {
	private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());
	Tree tree;
	/**
	 * Builds the schema tab for module m. The list shows m's schema discovery queries in the query
	 * file's order, and each item carries its SqlQuery as its value. The editors below always show
	 * the selected item, or are empty when nothing is selected.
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

		// Created ahead of the tab panels because the select, update and revert handlers all
		// reference it. It is only added to the Discovery panel further down.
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
		// Stays hidden until showRevertButtonIfQueryIsModified decides the selected query differs
		// from its stored version.
		revertB.setVisible(false);
		revertB.setTooltiptext("This reverts selected schema query and description back to its factory settings");
		revertB.setParent(hb);

		// Enabled only while an item is selected, because the handler reads the selected item
		// without a null check.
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
				// The first item cannot move up. The query file is reordered before the list so
				// both keep the same order. After removing the item, the neighbour still sits at
				// pos - 1, so inserting before it lands the item there. For example, index 2 moves
				// to index 1.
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
				int pos = schemaLB.getSelectedIndex();
				// The last item cannot move down. After removal the list is one shorter, so the
				// item formerly at pos + 1 is now at pos.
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
				// The SQL is always written back. Processors are written only when procBox reports
				// an edit, and its flag is cleared afterwards so the next update doesn't resend
				// them.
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
				// Any answer other than YES returns before the query file or the list is touched.
				int response = Messagebox.show(msg, "Delete Schema " + q.getSchema(), Messagebox.YES | Messagebox.NO,
						Messagebox.QUESTION);
				if (response != Messagebox.YES)
					return;

				m.getQueryFile().deleteSchema(q);

				// The position is taken before detaching. If the last item was deleted, the
				// position now equals the count and steps back one. For example, deleting index 2
				// of 3 selects index 1, and deleting the only item gives -1, which selects
				// nothing.
				int selectedPos = schemaLB.getChildren().indexOf(li);
				li.setParent(null);
				if (selectedPos == schemaLB.getItemCount())
					selectedPos--;
				if (selectedPos >= 0) // select the item at selectedPos
					schemaLB.setSelectedIndex(selectedPos);
				// onSelect needs to explicitly triggered since the box may be empty
				Events.postEvent("onSelect", schemaLB, null);

				ZKUtils.logUserAction("delete schema", schemaName + " for " + m.getName());
				// Other queries belonging to the schema are deleted too, so the tabs showing them
				// are emptied.
				forceReloadOfTab("Intervals");
				forceReloadOfTab("Discovery");
			}
		});

		revertB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				// After the revert the editors and label are refilled from q, so they show
				// whatever state the revert left it in.
				m.getQueryFile().revertQuery(null, q, SqlQueryFile.QueryType.SCHEMAS);
				schemaQueryTB.setValue(q.getSql());
				procBox.setMappings(q.getProcessors());
				descTB.setValue(q.getDescription());
				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);
				showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.SCHEMAS, null);

				ZKUtils.logUserAction("revert schema query", q.getSchema() + " for " + m.getName());
			}
		});

		// The context popup is shared. Each build points its "listbox" attribute at this list, so
		// the popup acts on the most recently built schema list.
		schemaLB.setContext("MM_queryPopup");
		getFellow("MM_queryPopup").setAttribute("listbox", schemaLB);
		// Called with a SqlQuery. It adds a new schema query that copies that query's SQL and
		// processors.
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

		// Second select listener on the same list. The first fills the Discovery tab and this one
		// fills the Description tab, and both run on every selection.
		schemaLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				if (li != null) {
					SqlQuery q = (SqlQuery) schemaLB.getSelectedItem().getValue();
					descTB.setValue(q.getDescription());
				} else
					descTB.setValue("");
				// Cleared after loading so the loaded text isn't marked as a user edit.
				ZKUtils.resetChangeModifier(descTB);

				updateB1.setDisabled(li == null);
			}
		});
		updateB1.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				// The description is stored trimmed.
				m.getQueryFile().updateSqlDesc(q, descTB.getValue().trim());

				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);
				showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.SCHEMAS, null);
				ZKUtils.resetChangeModifier(descTB);
			}
		});

		// Setting the index from code does not fire onSelect, so the event is posted to run both
		// listeners. An empty list leaves the editors blank and the buttons disabled.
		if (schemaLB.getItemCount() > 0) {
			schemaLB.setSelectedIndex(0);
			// manually select the first item.
			Events.postEvent("onSelect", schemaLB, null);
		}

		return schemaP;
	}

	/**
	 * Empties the panel linked to the tab with this fellow ID. getFellow throws if no such
	 * component exists.
	 */
	private void forceReloadOfTab(String tabName) {
		((Tab) getFellow(tabName)).getLinkedPanel().getChildren().clear();
	}

	/**
	 * Predefined modules get a read-only grid. Other modules get editable fields and an Apply
	 * button. Both get Deactivate.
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
			// String concatenation shows a null value as the text "null".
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

					// updateInfo runs first. If it throws, the outer handler shows the error and
					// nothing else changes, and the change markers are reset only after it
					// succeeds.
					try {
						m.updateInfo(fullname, desc, version, date, dateStorageFormat);
						ZKUtils.resetChangeModifier(fullNameTB);
						ZKUtils.resetChangeModifier(descTB);
						ZKUtils.resetChangeModifier(versionDB);

						// The setter is called only when the chosen radio differs from the
						// module's current mode.
						boolean isDiscoveryModeChanged = false;
						if (discoveryRG.getSelectedItem() == platformR && !m.isPlatformDiscoveryMode()) {
							m.setPlatformDiscoveryMode(true);
							isDiscoveryModeChanged = true;
						} else if (discoveryRG.getSelectedItem() == systemR && m.isPlatformDiscoveryMode()) {
							m.setPlatformDiscoveryMode(false);
							isDiscoveryModeChanged = true;
						}
						// Posted on every successful apply, even when only the discovery mode
						// changed.
						ModuleEvent me = new ModuleEvent(m);
						me.setInfoUpdated(true);
						com.sl.surveyor.event.Events.throwEventAsynch(me);
						// Restyles the tree's selected node, which is assumed to be this module's
						// node.
						if (isDiscoveryModeChanged)
							setModuleTreeNodeStyle(tree.getSelectedItem());

						// Migration is offered only when switching from platform to system
						// discovery. Its own try block reports a migration failure separately,
						// while the info update stays applied.
						if (isDiscoveryModeChanged && !m.isPlatformDiscoveryMode()) {
							int reponse = Messagebox.show(
									"Would you like to automatically migrate platform-discovery queries to system-discovery queries?",
									"Module Updated", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
							if (reponse == Messagebox.YES) {
								try {
									int count = migrateModulePlatformQueriesToSystemDiscoveryQueries(m);
									ZKUtils.logUserAction("migrated module to system-discovery: " + m.getName());
									// Rebuilds the window for m so the migrated queries show up.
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

		// Added to buttonBox for both branches. For predefined modules buttonBox is only attached
		// below.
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
}
