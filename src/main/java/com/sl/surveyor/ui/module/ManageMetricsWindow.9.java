package com.sl.surveyor.ui.module;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.data.source.SqlQueryFile.QueryType;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.West;
import org.zkoss.zul.impl.XulElement;

/**
 * Window for editing a module's queries: discovery queries with their row processors, summary-type
 * queries and platform-dependent tabs. Several panels share one listbox or tree and react to its
 * onSelect.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer {
    private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());

    /**
     * Builds a two-tab editor (Query and Row Processor) driven by queryLB. Each tab adds its own
     * onSelect listener to the same listbox, so every selection refreshes both tabs. ot may be
     * null, in which case every path passed on is null.
     */
    private Tabbox createDiscoveryQueryTabbox(final Module m, final Listbox queryLB, final QueryType type, final ObjectType ot) {
        Tabbox tabbox = new Tabbox();
        String typePath = ot == null ? null : ot.getPath();
        tabbox.setHflex("true");
        tabbox.setVflex("true");
        new Tabs().setParent(tabbox);
        new Tab("Query").setParent(tabbox.getTabs());
        new Tab("Row Processor").setParent(tabbox.getTabs());
        new Tabpanels().setParent(tabbox);

        final SqlQueryFile queryFile = m.getQueryFile();

        Tabpanel queryTP = new Tabpanel();
        queryTP.setParent(tabbox.getTabpanels());
        Vbox queryVB = new Vbox();
        queryVB.setHflex("true");
        queryVB.setVflex("true");
        queryVB.setParent(queryTP);
        Hbox labelHB = new Hbox();
        labelHB.setParent(queryVB);
        new Label("Discovery Query for this schema:").setParent(labelHB);
        ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png",
                (type == QueryType.DISCOVERIES) ?
                        "If no <b>name</b> column is provided, the first column shall be used." +
                        "All remaining columns will be set as properties of the " + ot.getName() + "." +
                        "<br/>" +
                        "A platform column is not required for " + ot.getName() + " discovery but if none is provided, it should be set by the row processor." :
                        "Columns with non-null values will be set as dynamic properties on the datasource. These can be viewed from the Datasources window and are available for use from within metric queries and filters",
                labelHB);

        final Codemirror queryTB = new Codemirror();
        queryTB.setParent(queryVB);
        queryTB.setHflex("true");
        queryTB.setVflex("true");
        final ColumnProcessorBox procBox = new ColumnProcessorBox();
        procBox.setParent(queryVB);
        Hbox hb = new Hbox();
        hb.setParent(queryVB);
        final Button updateB = new Button("Update");
        updateB.setParent(hb);
        updateB.setDisabled(true);
        final Button revertB = new Button("Revert");
        revertB.setParent(hb);
        revertB.setVisible(false);
        revertB.setTooltiptext("This reverts selected query back to its factory settings");

        // A null selection clears the editor and the processor mappings (set to null here). The
        // revert button is only recalculated when a query is selected.
        queryLB.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                if (queryLB.getSelectedItem() == null) {
                    queryTB.setValue("");
                    procBox.setMappings(null);
                } else {
                    final SqlQuery q = (SqlQuery) queryLB.getSelectedItem().getValue();
                    queryTB.setValue(q.getSql());
                    procBox.setMappings(q.getProcessors());
                    showRevertButtonIfQueryIsModified(queryFile, revertB, q, type, (ot == null) ? null : ot.getPath());
                }
                updateB.setDisabled(queryLB.getSelectedItem() == null);
            }
        });

        // Needs a selected item: li is dereferenced without a check. The onSelect listener keeps
        // Update disabled while nothing is selected.
        updateB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().updateSql(q, queryTB.getValue());
                // Processors are written only when the box reports edits. The flag is then cleared
                // so a later Update with only SQL changes does not write them again.
                if (procBox.isChanged()) {
                    m.getQueryFile().updateProcessors(q, procBox.getMappings());
                    procBox.setChanged(false);
                }
                // Repopulated with q so the listbox reflects the saved state and q stays the
                // selected query.
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, type, (ot == null) ? null : ot.getPath());
                ZKUtils.logUserAction("update " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        // After reverting, an onSelect is posted so that both tabs' listeners reload the restored
        // SQL, processors and row processor. postEvent only queues the event, so the reload runs
        // after this handler returns and after the listbox has been repopulated.
        revertB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().revertQuery(ot != null ? ot.getPath() : null, q, type);
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                Events.postEvent("onSelect", queryLB, null);
                ZKUtils.logUserAction("revert " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        Tabpanel rowProcTP = new Tabpanel();
        rowProcTP.setParent(tabbox.getTabpanels());
        Vbox queryVB1 = new Vbox();
        queryVB1.setHflex("true");
        queryVB1.setVflex("true");
        queryVB1.setParent(rowProcTP);
        Hbox labelHB1 = new Hbox();
        labelHB1.setParent(queryVB1);
        new Label("This Groovy logic will be applied to each row:").setParent(labelHB1);
        String capName = ot == null ? "" : StringUtils.capitalize(ot.getName());
        String pluralName = ot == null ? null : ot.getPluralName();
        String otName = ot == null ? null : ot.getName();
        ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png",
                "Row processors can process, create and correct properties as discovery progresses. All columns of the query are available as variables within the script." +
                        (type == QueryType.DATASOURCE_PROPS ?
                                "<p/>" +
                                        "<b>Available variables</b>" +
                                        "<ul>" +
                                        "<li><i>existingVariables</i> - a map of existing variables of the same name accessed by existingVariables.column_name (may be null)</li>" +
                                        "<li><i>logger</i> - outputs to the <b>Test</b> window (or log) eg. logger.debug(system.properties)</li>" +
                                        ""
                                :
                                "<p/>" +
                                        "<b>Available variables</b>" +
                                        "<ul>" +
                                        "<li><i>existing" + capName + "</i> - any earlier defined " + otName + " of the same name (may be null)</li>" +
                                        "<li><i>" + pluralName + "</i> - a mapping of currently discovered " + otName + " names (lowercase) to their " + pluralName + "</li>" +
                                        "<li><i>logger</i> - outputs to the <b>Test</b> window (or log) eg. logger.debug(system.properties)</li>" +
                                        "<li><i>platforms</i> - fetches platforms for existing " + pluralName + ", eg. " +
                                        "<code>existing" + otName + ".setPlatform( platforms.getPlatform(\"windows\") )</code></li>" +
                                        "<li><i>&lt;All query columns&gt;</i></li>" +
                                        "</ul>" +
                                        "<p />" +
                                        "<b>Return Code:</b> (mainly for when an existing " + ot.getName() + " exists) " +
                                        "<ul>" +
                                        "<li>_add (default) - only new properties will added to existing properties</li>" +
                                        "<li>_ignore - this row will not be processed</li>" +
                                        "<li>_replace - these properties will the replace the existing ones</li>" +
                                        "<li>_overwrite - these properties (unless they are null) will overwrite existing ones</li>" +
                                        "</ul>"
                        ), labelHB1);

        final Codemirror rowProcTB = new Codemirror();
        rowProcTB.setSyntax("groovy");
        rowProcTB.setParent(queryVB1);
        rowProcTB.setHflex("true");
        rowProcTB.setVflex("true");
        Hbox hb1 = new Hbox();
        hb1.setParent(queryVB1);
        final Button updateB1 = new Button("Update");
        updateB1.setParent(hb1);
        updateB1.setDisabled(true);
        final Button revertB1 = new Button("Revert");
        revertB1.setParent(hb1);
        revertB1.setVisible(false);
        revertB1.setTooltiptext("This reverts selected query back to its factory settings");
        final Label errorL = new Label();
        errorL.setParent(hb1);
        errorL.setVisible(false);
        errorL.setStyle("color:red");

        // Second onSelect listener on the same listbox. It fills the Row Processor tab, while the
        // first one fills the Query tab. Both run on every selection, including the ones posted by
        // the revert handlers and at the end of this method.
        queryLB.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                if (queryLB.getSelectedItem() == null) {
                    rowProcTB.setValue("");
                } else {
                    final SqlQuery q = (SqlQuery) queryLB.getSelectedItem().getValue();
                    rowProcTB.setValue(q.getRowProcessor());
                    showRevertButtonIfQueryIsModified(queryFile, revertB1, q, type, (ot == null) ? null : ot.getPath());
                }
                // Called after setValue, so the reset applies to the newly loaded text and not to
                // what was shown for the previous selection.
                ZKUtils.resetChangeModifier(rowProcTB);
                updateB1.setDisabled(queryLB.getSelectedItem() == null);
                // The stored row processor is checked on every selection. Empty code hides the
                // label, otherwise the first syntax error is shown.
                validateGroovyCode(rowProcTB.getValue(), errorL);
            }
        });

        updateB1.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                String rowProcessorCode = rowProcTB.getValue();
                // Saving goes ahead whether or not the code compiles. Validation only updates the
                // error label.
                validateGroovyCode(rowProcessorCode, errorL);
                m.getQueryFile().updateRowProcessor(q, rowProcessorCode);
                final String schemaName = (q.getSchema() == null) ? "Any Schema" : q.getSchema();
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                showRevertButtonIfQueryIsModified(queryFile, revertB1, q, type, (ot == null) ? null : ot.getPath());
                ZKUtils.resetChangeModifier(rowProcTB);
                ZKUtils.logUserAction("update " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        revertB1.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = queryLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) li.getValue();
                m.getQueryFile().revertQuery(ot != null ? ot.getPath() : null, q, type);
                populateDiscoveryQueryListbox(queryLB, m, q, type, ot);
                Events.postEvent("onSelect", queryLB, null);
                ZKUtils.logUserAction("revert " + type + " query", q.getMetricPath() + " for " + m.getName());
            }
        });

        // Programmatic selection does not fire onSelect, so the event is posted to fill both tabs
        // for the first query. With an empty listbox the editors stay blank and both Update
        // buttons stay disabled.
        if (queryLB.getItemCount() > 0) {
            queryLB.setSelectedIndex(0);
            Events.postEvent("onSelect", queryLB, null);
        }
        return tabbox;
    }

    /**
     * Shows only the first collected message. The label is hidden when there are none.
     */
    public void validateGroovyCode(final String code, final Label errorL) {
        Collection<EventMessage> messages = new ArrayList<EventMessage>();
        validateGroovyCode(code, messages);
        if (!messages.isEmpty()) {
            errorL.setValue(messages.iterator().next().getMessage());
            errorL.setVisible(true);
        } else {
            errorL.setVisible(false);
        }
    }

    /**
     * Adds one ERROR message per Groovy syntax error in code. Null or empty code adds nothing.
     * Other compilation errors are only logged at debug level. Exceptions other than
     * MultipleCompilationErrorsException propagate to the caller.
     */
    public void validateGroovyCode(final String code, final Collection<EventMessage> messages) {
        if (StringUtils.isEmpty(code))
            return;

        try {
            // parseClass only compiles the script and does not run it.
            LibrariesFile.buildClassLoader(getClass().getClassLoader()).parseClass(code);
        } catch (MultipleCompilationErrorsException e) {
            for (Object message : e.getErrorCollector().getErrors()) {
                if (message instanceof SyntaxErrorMessage) {
                    SyntaxException cause = ((SyntaxErrorMessage) message).getCause();
                    messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), cause.getMessage(), cause));
                }
            }
            logger.debug("Compilation Errors", e);
        }
    }

    /**
     * For a null or top-level type, returns one menu item for the schema. Otherwise returns a
     * submenu with one item per platform that has no query yet for this schema. addQueryListener
     * reads the schema, queryName and platform attributes. A null schema is labelled "Any Schema"
     * but stored as null.
     */
    private XulElement createAddNamedQueryMenuitem(EventListener addQueryListener, String schema, final String queryName, final ObjectType ot, final Collection<SqlQuery> queries) {
        if (ot == null || ot.isTopLevel()) {
            // all other menuitems
            Menuitem mi = new Menuitem(schema == null ? "Any Schema" : schema);
            mi.setAttribute("schema", schema);
            mi.setAttribute("queryName", queryName);
            mi.addEventListener("onClick", addQueryListener);
            return mi;
        } else {
            // create submenu for type
            Menu ret = new Menu(schema == null ? "Any Schema" : schema);
            Menupopup mp = new Menupopup();
            mp.setParent(ret);

            final ObjectType tlType = ot.getTopLevel();
            final Module module = ot.getModule();
            // Entries are removed from this collection below, so the returned collection must
            // support remove.
            Collection<String> platforms = (Collection<String>) module.getQueryFile().getAllPlatformNames(tlType.getPath());
            for (SqlQuery q : queries) {
                // A query without a platform counts as "all". For example, with platforms {all,
                // windows, linux} and existing queries for this schema with platforms null and
                // windows, only linux is offered.
                if (Utils.equals(q.getSchema(), schema)) {
                    String platform = q.getPlatform();
                    if (platform == null)
                        platform = "all";
                    platforms.remove(platform);
                }
            }
            for (String platform : platforms) {
                Menuitem mi = new Menuitem(platform);
                mi.setAttribute("schema", schema);
                mi.setAttribute("queryName", queryName);
                mi.setAttribute("platform", platform);
                mi.addEventListener("onClick", addQueryListener);
                mi.setParent(mp);
            }

            return ret;
        }
    }

    /**
     * Panel for the summary-types query matching the schema selected in schemaLB. The values of
     * schemaLB items are queries whose schema is used for the lookup. The first summary-types
     * query with an equal schema is used.
     */
    private Tabpanel createSummaryTypesPanel(final Module m, final Listbox schemaLB) {
        Tabpanel ret = new Tabpanel();
        ret.setVflex("true");
        Vbox vb = new Vbox();
        vb.setParent(ret);
        vb.setVflex("true");
        vb.setHflex("true");
        new Label("Summary Types Query").setParent(vb);
        final Codemirror queryTB = new Codemirror();
        queryTB.setParent(vb);
        queryTB.setHflex("true");
        queryTB.setVflex("true");
        final ColumnProcessorBox procBox = new ColumnProcessorBox();
        procBox.setParent(vb);
        Hbox hb = new Hbox();
        hb.setParent(vb);
        final Button updateB = new Button("Update");
        updateB.setParent(hb);
        updateB.setDisabled(true);
        final Button revertB = new Button("Revert");
        revertB.setParent(hb);
        revertB.setVisible(false);
        revertB.setTooltiptext("This reverts selected summary type query back to its factory settings");

        final SqlQueryFile queryFile = m.getQueryFile();

        schemaLB.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = schemaLB.getSelectedItem();
                updateB.setDisabled(li == null);
                SqlQuery typeQ = null;
                if (li != null) {
                    final SqlQuery ivlDiscQ = (SqlQuery) li.getValue();
                    for (SqlQuery q : m.getQueryFile().getSummaryTypesQueries()) {
                        if (Utils.equals(q.getSchema(), ivlDiscQ.getSchema())) {
                            typeQ = q;
                            break;
                        }
                    }
                }
                // Stored on the editor, even when null, so that Update saves to the same query
                // that was loaded instead of searching again.
                queryTB.setAttribute("query", typeQ);
                if (typeQ != null) {
                    queryTB.setValue(typeQ.getSql());
                    procBox.setMappings(typeQ.getProcessors());
                    if (queryFile.isUserModified(typeQ, QueryType.SUMMARY_TYPES, null))
                        revertB.setVisible(true);
                    else
                        revertB.setVisible(false);
                } else {
                    queryTB.setValue("");
                    // Cleared with an empty map here, while the discovery tabs pass null.
                    procBox.setMappings(new HashMap<>());
                }
            }
        });

        updateB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = schemaLB.getSelectedItem();
                final SqlQuery q = (SqlQuery) queryTB.getAttribute("query");
                // SQL is trimmed before saving here. The discovery tabs save it as typed.
                m.getQueryFile().updateSql(q, queryTB.getValue().trim());
                if (procBox.isChanged()) {
                    m.getQueryFile().updateProcessors(q, procBox.getMappings());
                    procBox.setChanged(false);
                }
                setListitemLabel(li, (q.getSchema() == null) ? "Any Schema" : q.getSchema(), m.getQueryFile(), QueryType.SUMMARY_TYPES, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, q, QueryType.SUMMARY_TYPES, null);
                ZKUtils.logUserAction("update summary-type query", (q.getSchema() == null ? "Any Schema" : q.getSchema()) + " for " + m.getName());
            }
        });

        revertB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                final Listitem li = schemaLB.getSelectedItem();
                SqlQuery typeQ = null;
                SqlQuery ivlDiscQ = null;
                if (li != null) {
                    ivlDiscQ = (SqlQuery) li.getValue();
                    for (SqlQuery q : m.getQueryFile().getSummaryTypesQueries()) {
                        if (Utils.equals(q.getSchema(), ivlDiscQ.getSchema())) {
                            typeQ = q;
                            break;
                        }
                    }
                }
                m.getQueryFile().revertQuery(null, typeQ, QueryType.SUMMARY_TYPES);
                queryTB.setValue(typeQ.getSql());
                procBox.setMappings(typeQ.getProcessors());
                setListitemLabel(li, (ivlDiscQ.getSchema() == null) ? "Any Schema" : ivlDiscQ.getSchema(), m.getQueryFile(), QueryType.INTERVALS, false, null);
                showRevertButtonIfQueryIsModified(queryFile, revertB, typeQ, QueryType.SUMMARY_TYPES, null);
                ZKUtils.logUserAction("revert summary-types query", (typeQ.getSchema() == null ? "Any Schema" : typeQ.getSchema()) + " for " + m.getName());
            }
        });

        return ret;
    }

    /**
     * Builds the platforms tab: a platform tree on the left and four tabs on the right. Every tab
     * is built against the same tree and follows its selection.
     */
    private Tabpanel createPlatformsTabpanel(ObjectType type) {
        final Module m = type.getRoot().getModule();
        Tabpanel platformsP = new Tabpanel();
        platformsP.setStyle("padding:0px");
        Borderlayout bl = new Borderlayout();
        bl.setParent(platformsP);
        West west = new West();
        west.setParent(bl);
        west.setSize("150px");
        west.setSplittable(true);
        west.setAutoscroll(true);
        west.setBorder("none");
        Center center = new Center();
        center.setParent(bl);
        center.setBorder("none");
        // left side is tree of platforms
        Tree platformTree = new Tree();
        platformTree.setParent(west);
        platformTree.setSpan(true);
        Treecols treeCols = new Treecols();
        treeCols.setParent(platformTree);
        Treecol treecol = new Treecol();
        treecol.setParent(treeCols);
        treecol.setHflex("min");
        new Treechildren().setParent(platformTree);
        platformTree.setHflex("true");
        platformTree.setHeight("99%");
        platformTree.setVflex(true);
        for (Platform platformChild : m.getPlatformTree(type).getChildren()) {
            // Each top-level platform node is added already expanded.
            addPlatformTreeNode(platformChild, platformTree.getTreechildren(), m.getQueryFile()).setOpen(true);
        }
        // The tree is attached to the MM_platformPopup fellow so that the popup can reach it
        // later. That fellow must exist in this window.
        getFellow("MM_platformPopup").setAttribute("platformTree", platformTree);

        Tabbox platformTB = new Tabbox();
        platformTB.setWidth("100%");
        platformTB.setHeight("100%");
        // Internet Explorer requests get a width of 99% instead of 100%.
        if (Executions.getCurrent().isExplorer())
            platformTB.setWidth("99%");
        platformTB.setParent(center);
        new Tabs().setParent(platformTB);
        new Tab("Metric Support").setParent(platformTB.getTabs());
        new Tab("Description").setParent(platformTB.getTabs());
        new Tab("Discovery").setParent(platformTB.getTabs());
        new Tab("Properties").setParent(platformTB.getTabs());
        new Tabpanels().setParent(platformTB);

        addPlatformTabpanel(createPlatformMetricSupportPanel(type, m, platformTree), platformTB);
        addPlatformTabpanel(createPlatformDependentDescriptionPanel(type, m, platformTree), platformTB);
        addPlatformTabpanel(createPlatformDependentPanel(type, m, platformTree, "Platform Discovery", true), platformTB);
        addPlatformTabpanel(createPlatformDependentPanel(type, m, platformTree, "Property Discovery", false), platformTB);

        // Needs at least one top-level platform: the first tree item is selected without a null
        // check.
        Treeitem allTI = (Treeitem) platformTree.getTreechildren().getFirstChild();
        allTI.setSelected(true);
        // setSelected does not fire onSelect, so a SelectEvent is posted to make the four panels
        // load for the initial selection.
        Events.postEvent(platformTree, new SelectEvent("onSelect", platformTree, platformTree.getSelectedItems()));
        return platformsP;
    }
}
