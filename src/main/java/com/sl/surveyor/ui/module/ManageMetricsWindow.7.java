package com.sl.surveyor.ui.module;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.data.source.SqlQueryFile.QueryType;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.impl.InputElement;

public class ManageMetricsWindow extends SurveyorWindow implements Observer {
    Center mainPanel;
	/**
	 * Records which of the two buttons opened the shared "ivlAddSchemaPopup": "add" from Add,
	 * "move" from Re-assign.
	 */
	private String buttonAction = "";

	////////////////////////////// Discovery *PROPERTY* query functions ///////////////////////////////////
	private void showInfoImage(ObjectType t, Metric m, Hbox nameBox) {
		// The box is cleared first, so repeated calls replace the label and icon instead of
		// stacking them.
		nameBox.getChildren().clear();
		Label l = new Label("Existing support for this metric:" );
		l.setParent(nameBox);
		// The info icon appears only when a predefined query for this object type and metric has
		// been deleted.
		if (m.getRoot().getModule().isMetricQueryDeleted(t, m)) {
			Image infoImage =new Image("/images/info.gif");
			infoImage.setTooltiptext("A predefined query has been removed from this list");
			infoImage.setParent(nameBox);
		}
	}

	private void rebuildDiscoveryAddPopup(final Module m,
                                          final Listbox namesLB, final QueryType queryType, final ObjectType ot) {
        final String typePath = ot == null ? null : ot.getPath();
        // ZK ids must be unique within an id space, so any previous popup with this id is detached
        // before the new one takes the id.
        Component c = getFellowIfAny("discoveryPropAddEntryPopup" + queryType);
        if ( c != null ) c.setParent(null);

        Map<String, List<SqlQuery>> nameToQueryMap = createNameToQueryMap(m, ot, queryType);

        Popup addPopup = new Menupopup();
        addPopup.setId("discoveryPropAddEntryPopup" + queryType);
        // The popup is attached to this window so that the next rebuild can find it again with
        // getFellowIfAny.
        addPopup.setParent(this);

        final EventListener addQueryListener = new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Menuitem mitem = (Menuitem) event.getTarget();
                String schema = (String) mitem.getAttribute("schema");
                String platform = (String) mitem.getAttribute("platform");
                String queryGroup = (String) mitem.getAttribute("queryName");

                addDiscoveryQuery(m, namesLB, ot, queryType, schema, queryGroup, platform, null, null, null);
                // assume a new query group was created - at least put one under it
                if (queryGroup == null) {
                    mitem.setParent(null); // this deallocates the menu entry
                }
            }
        };

        for (Map.Entry<String, List<SqlQuery>> entry : nameToQueryMap.entrySet()) {
            Menu mnu = new Menu(entry.getKey());
            mnu.setParent(addPopup);

            // The null entry is the schema-less choice, and it is put first so it heads each
            // submenu.
            List<String> remainingSchemas = m.getQueryFile().getSchemaNames();
            remainingSchemas.add(0, null);
            Collection<String> schemasDefinedForQuery = new ArrayList<String>();
            // Schemas that already have a query in this group are hidden only for a null or
            // top-level object type. For other types, every schema stays offered.
            if (ot == null || ot.isTopLevel()) {
                for (SqlQuery q : entry.getValue()) {
                    schemasDefinedForQuery.add(q.getSchema());
                }
            }
            new Menupopup().setParent(mnu);

            // removeAll drops every occurrence, so the null entry also goes if the group already
            // has a schema-less query.
            remainingSchemas.removeAll(schemasDefinedForQuery);
            for (String schema : remainingSchemas) {
                createAddNamedQueryMenuitem(addQueryListener, schema,
                        mnu.getLabel(), ot, entry.getValue()).setParent(mnu.getMenupopup());
            }
        }

        // and... a new "name" option!
        Menu mnu = new Menu("<New Query Group>");
        mnu.setParent(addPopup);
        new Menupopup().setParent(mnu);
        // A new group has no queries yet, so all schemas plus the null entry are offered, with an
        // empty query set.
        List<String> schemas = m.getQueryFile().getSchemaNames();
        schemas.add(0, null);
        for (String schema : schemas) {
            createAddNamedQueryMenuitem(addQueryListener, schema, null, ot, new HashSet<SqlQuery>()).setParent(mnu.getMenupopup());
        }
    }

	/**
	 * Groups queries by metric path. LinkedHashMap keeps first-seen order, so paths A, B, A give
	 * {A: [q1, q3], B: [q2]} and the menus follow the query file order.
	 */
	private Map<String, List<SqlQuery>> createNameToQueryMap(Module m, ObjectType ot, QueryType type) {
		Map<String, List<SqlQuery>> nameToQueryMap = new LinkedHashMap<String, List<SqlQuery>>();
		for (SqlQuery q : m.getQueryFile().getQueries(
                ot == null ? null : ot.getPath(), type)) {
			List<SqlQuery> namedQueries = nameToQueryMap.get(q.getMetricPath());
			if (namedQueries == null) {
				namedQueries = new ArrayList<SqlQuery>();
				nameToQueryMap.put(q.getMetricPath(), namedQueries);
			}
			namedQueries.add(q);
		}
		return nameToQueryMap;
	}

    ////////////////////////////////// Position query functions ///////////////////////////////////////////
    static Listbox createMetricTypeListbox() {
        Listbox lb = new Listbox();
        lb.setMold("select");
        // Each item's value is the data class, so the selection yields the class rather than its
        // label.
        new Listitem("series", Series.class).setParent(lb);
        new Listitem("multi-series", SeriesArray.class).setParent(lb);
        new Listitem("properties", PropertyData.class).setParent(lb);
        new Listitem("table", TableData.class).setParent(lb);

        return lb;
    }

    /////////////////////// Position properties controls ///////////////////////////

    private void createSeriesRelatedRows(Metric m, Rows rows) {
        createUnitsRow(m, rows);
        createIvlDependentRow(m, rows);
    }

    /**
     * The label is used in both ids, e.g. "Units" gives "row_Units" and "metricUnits". Labels must
     * therefore be unique within the window's id space.
     */
    private Row createRow(String label, HtmlBasedComponent widget,
                          Metric m, Rows rows) {
        Row row = new Row();
        row.setId("row_" + label);
        new Label(label).setParent(row);
        widget.setId("metric" + label);

        // Widgets are read-only when the metric's module differs from its root's module. Checkbox
        // is not an InputElement, so it needs its own branch.
        if ( m.getRoot().getModule() != m.getModule() ) {
            if (widget instanceof InputElement) {
                ((InputElement) widget).setDisabled(true);
            } else if ( widget instanceof Checkbox) {
                ((Checkbox) widget).setDisabled(true);
            }
        }

        ZKUtils.addChangeModifier(widget, "onChange");
        widget.setParent(row);
        row.setParent(rows);

        return row;
    }

	private void createUnitsRow(Metric m, Rows rows) {
		createRow("Units", new Textbox( m.getUnits()), m, rows);
	}

	private void createIvlDependentRow(Metric m, Rows rows ) {
		Checkbox cb = new Checkbox();
		cb.setChecked(m.isIntervalDependent());
		// A checkbox reports changes through onCheck. createRow also registers onChange for every
		// widget.
		ZKUtils.addChangeModifier(cb, "onCheck");
		createRow("Interval Dependent", cb, m, rows);
	}

    //////////////////////////////////// Module details ///////////////////////////////////

    void show( final Module m) {
        // The old panel is removed before the null check, so a null module leaves the area empty.
        removePanel();

        if ( m == null ) return;

        Tabbox tabbox = new Tabbox();
        tabbox.setParent(mainPanel);
        tabbox.setVflex("true");

        String currentTab = (String) getAttribute("current-module-tab");
        // The remembered tab falls back to "General" when nothing is stored, or when it was
        // "Functions" and this module has no such tab.
        if ( currentTab == null || ( currentTab.equals("Functions") && !m.isWebAPI() ))
            setAttribute("current-module-tab" , "General");

        Tabs tabs = new Tabs();
        tabs.setParent(tabbox);
        Tabpanels tabPanels = new Tabpanels();
        tabPanels.setParent(tabbox);
        String[] tabStrs = {
                "General", "Schemas", "Intervals", "Discovery", "Macros"};
        List<String> tabNamesList = new ArrayList<String>();
        tabNamesList.addAll(Arrays.asList(tabStrs));
        // "Functions" is appended last, and only for web API modules.
        if ( m.isWebAPI() ) {
            tabNamesList.add("Functions");
        }

        for ( String tabName : tabNamesList ) {
            createModuleTab(tabName, tabs, m );
            Tabpanel tp = new Tabpanel();
            tp.setVflex("true");
            if ( tabName.equals("Discovery")) {
                tp.setStyle("padding:0px");
            }
            tp.setParent(tabPanels );
        }

        tabbox.addEventListener("onSelect", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // The selected tab's label is stored so the next show() can restore it.
                setAttribute("current-module-tab", tabbox.getSelectedTab().getLabel());
            }
        });
    }

    private Tabpanel createModuleIntervalsTabpanel(final Module m) {
        Tabpanel ret = new Tabpanel();
        Vbox vb = new Vbox();
        vb.setParent(ret);

        vb.setHflex("true");
        vb.setVflex("true");
        new Label("Interval queries are defined for the following schemas").setParent(vb);
        Hbox schemaHB = new Hbox();
        schemaHB.setParent(vb);
        schemaHB.setHflex("true");
        final Listbox schemaLB = new Listbox();
        schemaLB.setHflex("true");
        schemaLB.setHeight("100px");
        schemaLB.setParent(schemaHB);
        // Starts as every schema plus null (any schema). Each schema that already has an interval
        // query is removed below. With schemas [a, b] and queries for null and a, only [b] remains
        // addable.
        final List<String> addSchemas = m.getQueryFile().getSchemaNames();
        addSchemas.add(0, null);

        for (SqlQuery q : m.getQueryFile().getIntervalDiscoveryQueries()) {
            String label = q.getSchema() == null ? "Any Schema" : q.getSchema();
            // The status from the interval query wins. The summary types status is used only when
            // the interval status leaves the label unchanged.
            String updatedLabel = createLabelWithStatus(label, m.getQueryFile(), q, QueryType.INTERVALS, null);
            if ( label.equals(updatedLabel)) {
                updatedLabel = createLabelWithStatus(label, m.getQueryFile(), q, QueryType.SUMMARY_TYPES, null);
            }

            Listitem li = new Listitem(updatedLabel, q);
            li.setParent(schemaLB);
            addSchemas.remove(q.getSchema());
        }

        Space s =new Space();
        s.setParent(schemaHB);
        s.setWidth("5px");

        Vbox schemaVB = new Vbox();
        schemaVB.setParent(schemaHB);
        final Button addB = new Button("Add");
        addB.setWidth("90px");
        addB.setParent(schemaVB);
        addB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                buttonAction = "add";
            }
        });
        final Button removeSchemaB = new Button("Remove");
        removeSchemaB.setParent(schemaVB);
        removeSchemaB.setDisabled(true);
        removeSchemaB.setWidth("90px");
        final Button moveB = new Button("Re-assign");
        moveB.setWidth("90px");
        moveB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                buttonAction = "move";
            }
        });
        moveB.setParent(schemaVB);

        // A stale popup is removed even when none is rebuilt. In that case Add and Re-assign are
        // disabled, so the missing popup is never opened.
        Component c = getFellowIfAny("ivlAddSchemaPopup");
        if ( c != null )
            c.setParent(null);

        if ( addSchemas.isEmpty() ) {
            addB.setDisabled(true);
            moveB.setDisabled(true);
        } else {
            rebuildIntervalDiscoveryAddPopup(m, schemaLB, addSchemas);
        }

        // Removing a schema deletes both its interval discovery query and its summary types query.
        // The schema then returns to the addable list and the popup is rebuilt.
        removeSchemaB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listitem li = schemaLB.getSelectedItem();
                SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().removeIntervalDiscoveryQuery(q);
                m.getQueryFile().removeSummaryTypeQuery(q.getSchema());
                li.setParent(null);
                removeSchemaB.setDisabled(true);
                addSchemas.add(q.getSchema());
                rebuildIntervalDiscoveryAddPopup(m, schemaLB, addSchemas);
                addB.setDisabled(false);
                // The removed item leaves no selection. Posting onSelect clears the editor and
                // disables Update and Remove.
                Events.postEvent("onSelect", schemaLB , null );
                ZKUtils.logUserAction("remove interval", (q.getSchema() == null ? "Any Schema" :
                        q.getSchema()) + " from " + m.getName());
            }
        });

        // Both buttons open the popup by id, and every rebuild reuses that same id.
        addB.setPopup("ivlAddSchemaPopup");
        moveB.setPopup("ivlAddSchemaPopup");

		// The shared context menu finds the listbox through this attribute. Pasting calls the
		// "paster" observer with the source SqlQuery, whose schema, SQL and processors are copied.
		schemaLB.setContext("MM_queryPopup");
		getFellow("MM_queryPopup").setAttribute("listbox", schemaLB);
		schemaLB.setAttribute("paster", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				SqlQuery sourceQuery = (SqlQuery) arg;
				addIntervalDiscoveryQuery(m, schemaLB,
                        addSchemas, sourceQuery.getSchema(), sourceQuery.getSql(), sourceQuery.getProcessors());
			}
        });

		// sql files
        Tabbox tabbox = new Tabbox();
        tabbox.setVflex("true");
        tabbox.setHflex("true");
        tabbox.setParent(vb);
        new Tabs().setParent(tabbox);
        new Tab("Discovery").setParent(tabbox.getTabs());
        new Tab("Summary Types").setParent(tabbox.getTabs());
        new Tabpanels().setParent(tabbox);

        final SqlQueryFile queryFile = m.getQueryFile();
		Tabpanel queryTP = new Tabpanel();
        queryTP.setVflex("true");
        queryTP.setParent(tabbox.getTabpanels());
        Vbox queryVB = new Vbox();
        queryVB.setVflex("true");
        queryVB.setParent(queryTP);
        queryVB.setHflex("true");
        new Label("Interval Discovery Query for this schema:").setParent(queryVB);
        final Codemirror queryTB = new Codemirror();
        queryTB.setParent(queryVB);
        queryTB.setHflex("true");
        queryTB.setVflex("true");

        final ColumnProcessorBox procBox = new ColumnProcessorBox();
        procBox.setParent(queryVB);
        
        Hbox hb = new Hbox();
        hb.setParent(queryVB);
        final Button updateB = new Button("Update" );
        updateB.setParent(hb);
        updateB.setDisabled(true);
        final Button revertB = new Button("Revert" );
        revertB.setParent(hb);
        revertB.setVisible(false);
        revertB.setTooltiptext("This reverts selected interval discovery query back to its factory settings");

        // With no selection, the editor and processor mappings are cleared, and Update and Remove
        // are disabled.
        schemaLB.addEventListener("onSelect", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                if ( schemaLB.getSelectedItem() == null ) {
                    queryTB.setValue("");
                    procBox.setMappings(null);
                } else {
                    SqlQuery q = (SqlQuery) schemaLB.getSelectedItem().getValue();
                    queryTB.setValue(q.getSql());
                    procBox.setMappings(q.getProcessors());
                    showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.INTERVALS, null);
                }
                updateB.setDisabled(schemaLB.getSelectedItem() == null);
                removeSchemaB.setDisabled(schemaLB.getSelectedItem() == null);
            }
        });
        updateB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listitem li = schemaLB.getSelectedItem();
                SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().updateSql(q, queryTB.getValue());
                // Processor mappings are written only when edited, and the changed flag is reset
                // so the next update skips them unless they change again.
                if (procBox.isChanged()) {
                    m.getQueryFile().updateProcessors(q, procBox.getMappings());
                    procBox.setChanged(false);
                }
                String schemaName = q.getSchema() == null ? "Any Schema" : q.getSchema();
                setListitemLabel(li, schemaName, m.getQueryFile(), QueryType.INTERVALS, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.INTERVALS, null);
                ZKUtils.logUserAction("update interval discovery query", schemaName + " for " + m.getName());
            }
        });

        revertB.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Listitem li = schemaLB.getSelectedItem();
                SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().revertQuery(null, q, QueryType.INTERVALS);
                queryTB.setValue(q.getSql());
                procBox.setMappings(q.getProcessors());
                SqlQuery typeQ = null;
                if ( li != null ) {
                    // The label is refreshed from the summary types query with the same schema,
                    // not from the interval query itself.
                    for (SqlQuery sq : m.getQueryFile().getSummaryTypesQueries()) {
                        if (Utils.equals(sq.getSchema(), q.getSchema())) {
                            typeQ = sq;
                            break;
                        }
                    }
                }
                String typeSchemaName = typeQ.getSchema() == null ? "Any Schema" : typeQ.getSchema();
               setListitemLabel(li, typeSchemaName, m.getQueryFile(), QueryType.SUMMARY_TYPES, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.INTERVALS, null);
               ZKUtils.logUserAction("revert interval discovery query", typeSchemaName + " for " + m.getName());
           }
        });

        createSummaryTypesPanel(m, schemaLB).setParent(tabbox.getTabpanels());
        // Programmatic selection does not fire onSelect in ZK, so the event is posted to fill the
        // editor for the first schema.
        if ( schemaLB.getItemCount() > 0 ) {
            schemaLB.setSelectedIndex(0);
            Events.postEvent("onSelect", schemaLB, null);
        }

        return ret;
    }


    /**
     * Builds one item per addable schema, with null labelled "Any Schema". The list is shared with
     * the caller and with the listeners, so later changes to it show on the next rebuild.
     */
    private void rebuildIntervalDiscoveryAddPopup(final Module m,
                                                  final Listbox schemaLB, List<String> addSchemas) {
        Component c = getFellowIfAny("ivlAddSchemaPopup");
        if ( c != null ) c.setParent(null);

        Popup addPopup = new Menupopup();
        addPopup.setId("ivlAddSchemaPopup");
        addPopup.setParent(this);

        for ( final String schema : addSchemas) {
            String label = schema == null ? "Any Schema" : schema;
            final Menuitem mi = new Menuitem(label);
            mi.setAttribute("schema", schema);
            mi.setParent(addPopup);
            mi.addEventListener("onClick", new EventListener(){
                @Override
                public void onEvent(Event event) throws Exception {
                    String schema = (String) mi.getAttribute("schema");

                    addIntervalDiscoveryQuery(m, schemaLB, addSchemas, schema, "", null);
                }
            });
        }
    }

    ////////////////////////////////////////// Properties tab ////////////////////////////////////

    private Tabpanel createModulePropertiesTabpanel(Module m) {
        // The properties tab reuses the discovery query panel with the datasource properties type
        // and no object type.
        return createDiscoveryQueryTabpanel(m, QueryType.DATASOURCE_PROPS, null);
       }

}
