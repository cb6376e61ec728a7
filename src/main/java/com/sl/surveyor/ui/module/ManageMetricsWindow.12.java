package com.sl.surveyor.ui.module;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.South;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

@SuppressWarnings({"unused"})
public class ManageMetricsWindow extends SurveyorWindow implements Observer{

	private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());
	
	Tree tree;

	private void createMacrosTabpanel(Tabpanel panel, final Module m) {
		// A non-predefined module gets a single editable editor. A predefined module gets a
		// read-only subtab for its predefined macros and an editable subtab for user-defined ones.
		if(!m.isPredefined()) {
			createMacroWidgets(m.getMacros(), true, m, panel, true);
		} else {  
			Borderlayout bl = createMacroBorderLayout(panel, m.getFullName());                    
			Tabbox macrosTabbox = new Tabbox();
			macrosTabbox.setWidth("100%");
			macrosTabbox.setHeight("100%");
			macrosTabbox.setParent(bl.getCenter());
			Tabs macrosTabs = new Tabs();
			macrosTabs.setParent(macrosTabbox);
			Tabpanels macrosTabpanels = new Tabpanels();
			macrosTabpanels.setParent(macrosTabbox);
			createMacrosSubtab("Predefined", m.getPredefinedMacros(), false, m, macrosTabs, macrosTabpanels);                      
			createMacrosSubtab("User-defined", m.getMacros(), true, m, macrosTabs, macrosTabpanels);
		}
	}

	private void createFunctionsTabpanel(Tabpanel panel, final Module m) {
		createFunctionsWidgets(m.getFunctions(), !m.isPredefined(), m, panel, true);
	}

	@SuppressWarnings("unchecked")
	private Borderlayout createMacroBorderLayout(Tabpanel parent, final String moduleName) {
		Borderlayout bl = new Borderlayout();
		bl.setParent(parent);
		bl.setWidth("100%");
		bl.setHeight("100%");
		Center center = new Center();
		center.setParent(bl);
		center.setBorder("none");
		North north = new North();
		north.setParent(bl);
		north.setSize("20px");
		north.setBorder("none");
		new Label("Macros globally defined for " + moduleName).setParent(north);

		return bl;
	}
        
        private Borderlayout createFunctionsBorderLayout(Tabpanel parent, final String moduleName) {
		Borderlayout bl = new Borderlayout();
		bl.setParent(parent);
		bl.setWidth("100%");
		bl.setHeight("100%");
		Center center = new Center();
		center.setParent(bl);
		center.setBorder("none");
		North north = new North();
		north.setParent(bl);
		north.setSize("20px");
		north.setBorder("none");
		new Label("Functions globally defined for " + moduleName).setParent(north);

		return bl;
	}

	private void createMacrosSubtab(String name, String valueText, boolean updateable, final Module m, Tabs tabs, Tabpanels tabpanels) {		
		new Tab(name).setParent(tabs);
		// Each subtab gets its own ID space so that the same macro_editor.zul can be created under
		// both subtabs without its component ids clashing inside this window.
		Component panel = new NSTabpanel();
		panel.setParent(tabpanels);
		createMacroWidgets(valueText, updateable, m, panel, false);
	}

	private void createMacroWidgets(String valueText, boolean updateable, final Module m, Component parent, boolean includeLabel) {
		Map<String, Object> arg = new HashMap<>();
		// The module name is passed only when requested. Subtabs leave it out because the border
		// layout's north label already shows it.
		if(includeLabel) {
			arg.put("moduleName", m.getFullName());
		}
		arg.put("text", valueText);
		arg.put("readOnly", !updateable);
		arg.put("module", m);
		Executions.createComponents("macro_editor.zul", parent, arg);
	}
        
	private void createFunctionsWidgets(String valueText, boolean updateable, final Module m, Component parent, boolean includeLabel) {
		Map<String, Object> arg = new HashMap<>();
		if(includeLabel) {
			arg.put("moduleName", m.getFullName());
		}
		arg.put("text", valueText);
		arg.put("readOnly", !updateable);
		arg.put("module", m);
		Executions.createComponents("functions_editor.zul", parent, arg);
	}

	@SuppressWarnings("unchecked")
	private Tabpanel createPlatformDependentDescriptionPanel(final ObjectType type, final Module m, final Tree platformTree) {

		Tabpanel ret = new Tabpanel();
		ret.setWidth("100%");
		ret.setHeight("100%");

		Borderlayout bl = new Borderlayout();
		bl.setParent(ret);
		bl.setWidth("100%");

		bl.setHeight("100%");
		North north = new North();
		north.setParent(bl);
		north.setSize("18px");
		Center center = new Center();
		center.setParent(bl);
		center.setStyle("padding:1px");
		South south = new South();
		south.setParent(bl);
		south.setSize("28px");
		south.setMargins("0,0,0,0");

		north.setBorder("none");
		center.setBorder("none");
		south.setBorder("none");

		new Label("Description:").setParent(north);
		final Textbox descTB = new Textbox("");
		descTB.setMultiline(true);
		descTB.setParent(center);
		descTB.setWidth("97%");
		descTB.setHeight("96%");
		// Internet Explorer gets an explicit row count and a wider box.
		if(Executions.getCurrent().isExplorer()) {
			descTB.setRows(10);
			descTB.setWidth("99%");
		}

		Hbox buttonHB = new Hbox();
		buttonHB.setParent(south);
		Button updateB = new Button("Update");
		updateB.setParent(buttonHB);

		m.getPlatformsFile();

		platformTree.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Redraws the whole panel after the platform changes.
				ret.invalidate();

				Treeitem ti = (Treeitem) platformTree.getSelectedItem();
				if(ti == null) {
					descTB.setValue("");
				} else {
					Platform p = (Platform) ti.getValue();
					descTB.setValue(p.getDescription());
				}
			}
		});

		updateB.addEventListener(Events.ON_CLICK, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = (Treeitem) platformTree.getSelectedItem();
				Platform p = (Platform) ti.getValue();
				m.getQueryFile().updatePlatform(type, p, p.getName(), descTB.getValue().trim(), p.getMetricSupport());		
			}                    
		});

		return ret;
	}

	@SuppressWarnings("unchecked")
	private Tabpanel createPlatformDependentPanel(final ObjectType type, final Module m, final Tree platformTree, String name, final boolean isDiscovery) {

		Tabpanel ret = new Tabpanel();
		ret.setWidth("100%");
		ret.setHeight("100%");

		Borderlayout bl = new Borderlayout();
		bl.setParent(ret);
		bl.setWidth("100%");
		bl.setHeight("100%");
		North north = new North();
		north.setParent(bl);
		north.setSize("128px");
		Center center = new Center();
		center.setParent(bl);
		center.setStyle("padding:1px");
		South south = new South();
		south.setParent(bl);
		south.setSize("60px");

		north.setBorder("none");
		center.setBorder("none");
		south.setBorder("none");

		final SqlQueryFile qf = m.getQueryFile();

		qf.getSchemaNames();

		final Listbox schemaLB = new Listbox();
		final Vbox vb = new Vbox();
		vb.setParent(north);
		vb.setWidth("98%");
		vb.setHflex("min");
		vb.setVflex("true");
		final Hbox hb = new Hbox();
		hb.setParent(vb);

		Label label = new Label("Supporting Schemas");
		label.setParent(hb);
		final Hbox schemaHB = new Hbox();
		schemaHB.setParent(vb);

		schemaHB.setHflex("min");

		schemaLB.setHeight("82px");
		schemaLB.setHflex("true");
		schemaLB.setParent(schemaHB);
		Space s = new Space();
		s.setParent(schemaHB);
		s.setWidth("5px");

		final Vbox schemaVB = new Vbox();
		schemaVB.setParent(schemaHB);

		// The queries on this panel only apply in platform-discovery mode, so a warning is shown
		// otherwise.
		if(!m.isPlatformDiscoveryMode()) {
			Image warnImage = new Image("/images/Alert or Warning 2 16 n p.png");
			warnImage.setParent(hb);

			Label warnL = new Label("NOT USED - module is in system-discovery mode");
			warnL.setStyle("color:red;font-style:italic");
			warnL.setParent(hb);
		}

		new Label(name + " Query:").setParent(vb);
		final Codemirror queryTB = new Codemirror();
		queryTB.setParent(center);
		queryTB.setWidth("97%");
		queryTB.setVflex("true");
		final ColumnProcessorBox procBox = new ColumnProcessorBox();
		final Vbox vb1 = new Vbox();
		vb1.setParent(south);
		vb1.setWidth("100%");
		vb1.setHeight("100%");
		procBox.setParent(vb1);

		if(!isDiscovery) {
			final Radiogroup rg = new Radiogroup();
			rg.setParent(vb1);
			Radio primR = new Radio("Primary");
			primR.setId("primary");
			primR.setParent(rg);
			Radio secR = new Radio("Secondary");
			secR.setId("secondary");
			secR.setParent(rg);
			primR.setChecked(true);

			rg.addEventListener(Events.ON_CHECK, new EventListener() {

				@Override
				public void onEvent(Event event) throws Exception {
					Listitem selectedItem = schemaLB.getSelectedItem();
					if(selectedItem != null) {
						// The "sql" attribute is set on each radio whenever a schema is selected.
						// The null check above ensures it has been set before it is read here.
						String sql = rg.getSelectedItem().getAttribute("sql").toString();
						queryTB.setValue(sql);
					}                            
				}                    
			});

			// Makes room in the south region for the primary/secondary radio group.
			south.setSize("100px");
		}
		Hbox hb1 = new Hbox();
		hb1.setParent(vb1);

		platformTree.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				ret.invalidate();
				Treeitem ti = (Treeitem) platformTree.getSelectedItem();
				// Kept before clearing, because only its label is needed afterwards to find the
				// matching rebuilt item.
				Listitem previousSchemaSelection = schemaLB.getSelectedItem();
				schemaLB.getChildren().clear();

				if(ti != null) {
					Platform p = (Platform) ti.getValue();					

					for(SqlQuery q: getExistingSchemaQueriesForPlatform(isDiscovery, m.getQueryFile(), p.getName())) {
						String label = q.getSchema() == null ? "Any Schema" : q.getSchema();
						if (!isDiscovery) {
							label = createLabelWithStatus(label, qf, q, SqlQueryFile.QueryType.PROPERTIES, null);
						} else {
							label = createLabelWithStatus(label, qf, q, SqlQueryFile.QueryType.PLATFORMS, null);
						}

						// the schema-independent query always goes first
						if(q.getSchema() == null) {
							Listitem li = new Listitem(label, q);
							// Inserting at index 0 keeps the "Any Schema" entry at the top
							// whatever order the queries arrive in.
							if(schemaLB.getItemCount() > 0) {
								schemaLB.insertBefore(li, schemaLB.getItemAtIndex(0));
							} else {
								li.setParent(schemaLB);
							}                                                        
						} else {
							new Listitem("At least " + label, q).setParent(schemaLB);
						}                                                
					}


					// With exactly one schema it is selected automatically. Otherwise the previous
					// choice is restored by matching labels, since the old items were discarded.
					// The label includes the status text, so a changed status means no match and
					// no selection.
					if(schemaLB.getItemCount() == 1) {
						schemaLB.setSelectedIndex(0);
						Events.postEvent(Events.ON_SELECT, schemaLB, null);
					} else if(previousSchemaSelection != null) {
						for(Listitem li: schemaLB.getItems()) {
							if(li.getLabel().equals(previousSchemaSelection.getLabel())) {
								li.setSelected(true);
								Events.postEvent(Events.ON_SELECT, schemaLB, null);
							}
						}
					}
				}

				// Posted even when no platform is selected, so the editor and processors are
				// cleared. Extra select events are harmless because the handler only reads the
				// current selection.
				Events.postEvent(Events.ON_SELECT, schemaLB, null);
			}
		});

		schemaLB.addEventListener(Events.ON_SELECT, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem selectedItem = schemaLB.getSelectedItem();
				boolean itemIsSelected = selectedItem != null;
				if(itemIsSelected) {
					SqlQuery q = (SqlQuery) selectedItem.getValue();

					if(!isDiscovery) {
						// The radios are looked up by id in this window's ID space. They exist
						// only on panels built with isDiscovery false, which is the only branch
						// that reads them.
						Radio primRadio = (Radio) getFellowIfAny("primary");
						Radio secRadio = (Radio) getFellowIfAny("secondary");
						primRadio.setChecked(true);
						// primary and secondary SQL are stored together, separated by a marker
						String[] parts = q.getSql().split("--sql--");
						String primSql = "";
						if(parts.length > 0) {
							primSql = parts[0];
						}

						String secSql = parts.length > 1 ? parts[1] : "";
						queryTB.setValue(primSql); 
						primRadio.setAttribute("sql", primSql);
						secRadio.setAttribute("sql", secSql);
						queryTB.setValue(primSql);
					} else {
						queryTB.setValue(q.getSql());
					}

					procBox.setMappings(q.getProcessors());
				} else {
					queryTB.setValue("");
					procBox.setMappings(null);
				}
			}
		});

		Menupopup mp = new Menupopup();
		addQueryCopyAndPasteMenuitems(mp);
		mp.setAttribute("listbox", schemaLB);
		// The id carries isDiscovery so that the discovery and non-discovery panels get separate
		// popups. An earlier popup with the same id is detached first, because appending a second
		// component with that id to this window would fail.
		mp.setId("platformCopyAndPasteQueryPopup" + isDiscovery);
		if(getFellowIfAny(mp.getId()) != null) {
			getFellow(mp.getId()).setParent(null);
		}
		this.appendChild(mp);
		schemaLB.setContext(mp);
		// A paste into this listbox is always refused with an error message.
		schemaLB.setAttribute("paster", new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				Messagebox.show("Platform-discovery queries cannot be modified", "Paste Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
			}
		});

		return ret;
	}

	// Shows a modal schema chooser and returns the chosen schema. A null entry appears as "Any
	// Schema" and returns null. Cancel throws InterruptedException, and the window has no close
	// button, so OK and Cancel are the only exits.
	private String promptForSchema(List<String> availableSchemas, final String title) throws InterruptedException {
		final Window w = new Window(title, "normal", false);
		w.setWidth("300px");
		Vbox vb = new Vbox();
		vb.setParent(w);
		vb.setWidth("100%");
		new Label("Select the schema to create this query for").setParent(vb);
		final Listbox lb = new Listbox();
		lb.setMold("select");
		lb.setParent(vb);

		for(String s: availableSchemas) {
			new Listitem(s == null ? "Any Schema" : s, s).setParent(lb);
		}
		// The first entry is preselected so OK always has a value to store when the list is
		// non-empty.
		lb.setSelectedIndex(0);

		Hbox hb = new Hbox();
		hb.setParent(vb);
		Button okB = new Button("OK");
		okB.setParent(hb);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(hb);

		final String CANCELLED = "cancelled";

		cancelB.addEventListener(Events.ON_CLICK, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				w.detach();
				w.setAttribute(CANCELLED, Boolean.TRUE);
			}
		});

		okB.addEventListener(Events.ON_CLICK, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				w.setAttribute("schema", lb.getSelectedItem().getValue());
				w.detach();
			}
		});

		w.setPage(this.getPage());
		ZKUtils.doModal(w);

		// The attributes are read only after the modal call returns. The cancel flag takes
		// precedence over any stored schema.
		if(w.getAttribute(CANCELLED) != null) {
			throw new InterruptedException("Cancelled: " + title);
		}

		return (String) w.getAttribute("schema");
	}

	private static class NSTabpanel extends Tabpanel implements IdSpace {

		private static final long serialVersionUID = 1L;
	}

        protected void deactivateModule(Module m) throws InterruptedException {
          
            try {
                // At most one confirmation is shown. The first active datasource using this module
                // triggers the prompt, and the loop then stops.
                for(Datasource ds: App.getData().getDatasources().values()) {
                    // Modules are compared by identity.
                    if(ds.getType().getModule() == m && ds.getStatus() != Datasource.Status.inactive) {
                        if(Messagebox.show("You are about to de-activate a module with active datasources. All objects associated with these datasources will be removed unless they are also in another active datasource.\nAre you sure that you wish to continue? ", "Deactivate Module", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question") != Messagebox.YES) {
                            return;
                        }
                        break;
                    }
                }
                
                App.getData().deactivateModule(m);
                // Removes the selected node, which is the one for this module, and re-adds it as
                // an inactive node.
                tree.getSelectedItem().setParent(null);
                addInactiveModuleTreeNode(m.getName());
                
               
                // The new inactive node is found by its module-name value and selected. Posting
                // the select event rebuilds the detail view for it.
                for(Component c: tree.getTreechildren().getChildren()) {
                    Treeitem modTI = (Treeitem) c;
                    if(modTI.getValue().equals(m.getName())) {
                        modTI.setSelected(true);
                        Events.postEvent(Events.ON_SELECT, tree, null);
                    }
                }
                ZKUtils.logUserAction("module deactivated", m.getName());
                                                
            } catch(Exception e) {
                logger.debug("Error deactivating module", e);
                Messagebox.show(e.getMessage(), "Deactivate Module", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            }
            
        }
}
