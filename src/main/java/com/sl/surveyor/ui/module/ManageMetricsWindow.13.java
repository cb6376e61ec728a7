package com.sl.surveyor.ui.module;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;

/**
 * Window for managing metrics. Each panel built here edits the queries of one object type for the
 * metric selected in a metric tree.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer {

  private static final Logger logger = Logger.getLogger(ManageMetricsWindow.class.getName());

  Tree tree;

  /*
   * Builds the panel that lists the queries of the selected metric for the selected object type
   * and lets the user edit their SQL, column processors and Groovy metric processor.
   */
  private Tabpanel createMetricDependentQueryTabpanel(final Module m, final Tree metricTree, String name, boolean isDiscovery) {
    // The object type is read once, when the panel is built, and the handlers below keep using it.
    // This needs a selection in tree at build time, and remove/revert then need it to be non-null.
    final ObjectType ot = (ObjectType) tree.getSelectedItem().getValue();
    Tabpanel ret = new Tabpanel();
    ret.setHeight("100%");
    ret.setHflex("true");
    ret.setStyle("padding:1px; border:0px");

    final Hbox infoHB = new Hbox();

    final Listbox queriesLB = new Listbox();
    queriesLB.setHflex("true");
    Listhead queriesLBH = new Listhead();
    queriesLBH.setParent(queriesLB);

    final Button removeB = new Button ("Remove");
    removeB.setWidth("90px");
    final Button addB = new Button ("Add");
    addB.setWidth("90px");
    addB.addEventListener("onClick", new EventListener() {
        @Override
        public void onEvent(Event event) throws Exception {
            // Add and Re-assign open the same popup, so this field is the only record of which of
            // the two buttons opened it.
            buttonAction = "add";
        }
    });
    final Button moveB = new Button ("Re-assign");
    moveB.setWidth("90px");
    moveB.addEventListener("onClick", new EventListener() {
        @Override
        public void onEvent(Event event) throws Exception {
            buttonAction = "move";
        }
    });

    Vbox vb = new Vbox();
    vb.setVflex("true");
    vb.setParent(ret);
    vb.setHflex("true");
    vb.setStyle("padding:2px");

    infoHB.setParent(vb);

    Hbox schemaHB = new Hbox();
    schemaHB.setParent(vb);
    schemaHB.setHflex("true");

    queriesLB.setHeight("146px");
    queriesLB.setParent(schemaHB);
    Space s = new Space();
    s.setParent(schemaHB);
    s.setWidth("5px");

    Vbox schemaVB = new Vbox();
    schemaVB.setParent(schemaHB);
    addB.setParent(schemaVB);
    moveB.setParent(schemaVB);
    moveB.setDisabled(true);
    // Adding needs a selected metric. The metric tree's onSelect handler keeps this in step
    // afterwards.
    addB.setDisabled(metricTree.getSelectedCount() == 0);

    removeB.setDisabled(true);
    removeB.setParent(schemaVB);

    Tabbox queryTabbox = new Tabbox();
    queryTabbox.setHflex("true");
    queryTabbox.setVflex("true");
    new Tabs().setParent(queryTabbox);
    new Tab("Query").setParent(queryTabbox.getTabs());
    new Tab("Metric Processor").setParent(queryTabbox.getTabs());
    queryTabbox.setParent(vb);

    new Tabpanels().setParent(queryTabbox);
    // Tabpanels pair with tabs by position, so this panel belongs to the "Query" tab. The Groovy
    // panel appended further down belongs to "Metric Processor".
    Tabpanel queryTP2 = new Tabpanel();
    queryTP2.setParent(queryTabbox.getTabpanels());

    Vbox queryVB = new Vbox();
    queryVB.setHflex("true");
    queryVB.setVflex("true");
    queryVB.setParent(queryTP2);

    Label queryL = new Label(name + " Query:");
    queryL.setParent(vb);
    final Codemirror queryTB = new Codemirror();
    queryTB.setParent(queryVB);
    queryTB.setHflex("true");
    queryTB.setVflex("true");

    final ColumnProcessorBox procBox = new ColumnProcessorBox();
    final Button updateB = new Button("Update");
    final Button revertB = new Button("Revert");
    revertB.setTooltiptext("This reverts selected query back to their factory settings");
    // Shown only when the selected query differs from its factory version.
    revertB.setVisible(false);
    procBox.setParent(queryVB);

    Hbox hb2 = new Hbox();
    hb2.setParent(vb);
    updateB.setParent(hb2);
    updateB.setDisabled(true);
    revertB.setParent(hb2);

    Listitem queryLI = queriesLB.getSelectedItem();
    if (queryLI != null) {
      SqlQuery q = (SqlQuery)queryLI.getValue();
      showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());
    }

    metricTree.addEventListener("onSelect", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Treeitem ti = metricTree.getSelectedItem();
        Metric typeMetric = ti == null ? null : (Metric)ti.getValue();
        if (typeMetric != null) {
          showInfoImage(ot, typeMetric, infoHB);
        }
        queriesLB.getChildren().clear();

        // Metrics without a data type take no queries, so Add stays disabled for them.
        if (ti != null && typeMetric.getDataType() != null) {
          addB.setDisabled(false);

          Listitem previousSchemaSelection = queriesLB.getSelectedItem();

          for (SqlQuery q: getExistingTypeMetricQueries(ot, typeMetric, m.getQueryFile())) {
            Listitem li = new Listitem();
            li.setValue(q);

            new Listcell(q.getPlatform()).setParent(li);
            new Listcell().setParent(li);
            ObjectType type = (ObjectType)tree.getSelectedItem().getValue();
            setListitemLabelForObjectType(m.getQueryFile(), li, q, type);

            // queries without a schema go to the top of the list
            if (q.getSchema() == null) {
              // insertBefore needs an existing item to anchor on. Schema-less queries are put at
              // the front one by one, so they end up in reverse order at the top.
              if (queriesLB.getItemCount() > 0) {
                queriesLB.insertBefore(li, queriesLB.getItemAtIndex(0));
              } else {
                li.setParent(queriesLB);
              }
            } else {
              li.setParent(queriesLB);
            }
          }

          // A lone query is selected automatically, and onSelect is posted so both editors fill in
          // without a click.
          if (queriesLB.getItemCount() == 1) {
            queriesLB.setSelectedIndex(0);
            Events.postEvent("onSelect", queriesLB, null);
          } else if (previousSchemaSelection != null) {
            for (Listitem li: queriesLB.getItems()) {
              if (li.getLabel().equals(previousSchemaSelection.getLabel())) {
                li.setSelected(true);
                Events.postEvent("onSelect", queriesLB, null);
              }
            }
          }

          rebuildTypeMetricDependentAddPopup(m.getQueryFile(), typeMetric, queriesLB, metricTree, infoHB);
        } else {
          addB.setDisabled(true);
        }

        // Always posted so both editors and the buttons follow the rebuilt list. An empty list
        // clears them.
        Events.postEvent("onSelect", queriesLB, null);
      }
    });

    // This listener fills the SQL tab. A second onSelect listener further down fills the Groovy
    // tab, and every posted onSelect reaches both.
    queriesLB.addEventListener("onSelect", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem selectedItem = queriesLB.getSelectedItem();

        boolean itemIsSelected = selectedItem != null;

        if (itemIsSelected) {
          SqlQuery q = (SqlQuery)selectedItem.getValue();
          queryTB.setValue(q.getSql());
          procBox.setMappings(q.getProcessors());
          showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());
        } else {
          queryTB.setValue("");
          procBox.setMappings(null);
          revertB.setVisible(false);
        }

        updateB.setDisabled(!itemIsSelected);
        revertB.setDisabled(!itemIsSelected);
        removeB.setDisabled(!itemIsSelected);
        moveB.setDisabled(!itemIsSelected);
        queryTB.setFocus(itemIsSelected);
      }
    });

    updateB.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        // There is no null check because the button is disabled whenever no item is selected.
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();

        String sql = queryTB.getValue().trim();

        m.getQueryFile().updateSql(q, sql);
        // Processors are written only when the box reports an edit. The flag is then cleared so
        // the next Update does not write them again.
        if (procBox.isChanged()) {
          m.getQueryFile().updateProcessors(q, procBox.getMappings());
          procBox.setChanged(false);
        }

        setMetricTreeCellLabel(metricTree.getSelectedItem());
        resetMetricCountForTreeitem(m, ot, metricTree.getSelectedItem(), (Metric)metricTree.getSelectedItem().getValue());

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();
        ObjectType type = (ObjectType)tree.getSelectedItem().getValue();

        setListitemLabelForObjectType(m.getQueryFile(), li, q, type);
        showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, type == null ? null : type.getPath());

        ZKUtils.resetChangeModifier(queryTB);

        // An SQL edit changes how the metric is implemented. Removing a query further down sends
        // SUPPORT_RELATED instead, because it can change which platforms support the metric.
        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, type);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);

        // A query with a null schema applies to any schema, and is logged that way.
        String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
        ZKUtils.logUserAction("update object type query", schema + " for Metric " + typeMetric.getPath() + " for " + m.getName());
      }
    });

    addB.setPopup("typeMetricAddSchemaPopup");
    moveB.setPopup("typeMetricAddSchemaPopup");
    removeB.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();
        SqlQueryFile qf = m.getQueryFile();
        qf.removeMetricQuery(ot.getPath(), q);
        // Detaching the item leaves the list with no selection. The onSelect posted next clears
        // the editors and disables the per-query buttons.
        li.setParent(null);

        Events.postEvent("onSelect", queriesLB, null);

        // Removing a query frees its platform/schema slot, so Add is enabled again.
        addB.setDisabled(false);

        Treeitem ti = metricTree.getSelectedItem();
        if (ti == null) {
          return;
        }
        Metric typeMetric = (Metric)ti.getValue();
        rebuildTypeMetricDependentAddPopup(qf, typeMetric, queriesLB, metricTree, infoHB);
        setMetricTreeCellLabel(ti);
        resetMetricCountForTreeitem(m, ot, ti, typeMetric);
        showInfoImage(ot, typeMetric, infoHB);

        // Once the last query is gone, metricTree is told through onChange.
        if (queriesLB.getItemCount() == 0) {
          Events.postEvent("onChange", metricTree, null);
        }

        ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, ManageMetricsWindow.this, typeMetric, ot);
        com.sl.surveyor.event.Events.throwEventAsynch(ev);

        String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
        ZKUtils.logUserAction("remove object type query", schema + " from Metric " + typeMetric.getPath() + " for " + m.getName());
      }
    });
    revertB.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();
        m.getQueryFile().revertQuery(ot.getPath(), q, SqlQueryFile.QueryType.METRICS);

        // The editors are refilled from q, the same object just passed to revertQuery.
        queryTB.setValue(q.getSql());
        procBox.setMappings(q.getProcessors());
        setMetricTreeCellLabel(metricTree.getSelectedItem());

        ObjectType type = (ObjectType)tree.getSelectedItem().getValue();
        setListitemLabelForObjectType(m.getQueryFile(), li, q, type);
        showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB, q, SqlQueryFile.QueryType.METRICS, type == null ? null : type.getPath());
        showInfoImage(type, typeMetric, infoHB);

        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, type);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);

        String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
        Events.postEvent("onSelect", queriesLB, null);

        ZKUtils.logUserAction("revert object type query", schema + " for Metric " + typeMetric.getPath() + " for " + m.getName());
      }
    });


    queriesLB.setContext("MM_queryPopup");
    // The shared context popup finds its target listbox through this attribute, so the panel built
    // most recently owns it.
    getFellow("MM_queryPopup").setAttribute("listbox", queriesLB);
    // The paste action hands the copied SqlQuery to this observer as arg.
    queriesLB.setAttribute("paster", new Observer() {

      @Override
      public void update(Observable o, Object arg) {
        try {
          if (metricTree.getSelectedItem() == null) {
            throw new Exception("No metric selected");
          }
          Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();

          SqlQuery q = (SqlQuery)arg;

          // A platform is required because the duplicate check below matches on platform.
          if (q.getPlatform() == null) {
            Messagebox.show("Cannot paste a query without a platform", "Add Metric Query", Messagebox.OK, Messagebox.ERROR);
            return;
          }

          // Virtual metrics have no queries, so pasting into one is rejected.
          if (App.getData().getVirtualMetrics(ot).contains(typeMetric.getPath())) {
            throw new Exception("This is a virtual metric that does not require queries");
          }

          Listitem existingLI = null;
          List<Listitem> items = queriesLB.getItems();

          for (Listitem li: items) {
            SqlQuery listQuery = (SqlQuery)li.getValue();
            // The same platform (ignoring case) with the same schema counts as the same slot, and
            // the pasted query overwrites it after confirmation.
            if (listQuery.getPlatform().equalsIgnoreCase(q.getPlatform()) && Utils.equals(listQuery.getSchema(), q.getSchema())) {
              existingLI = li;
              break;
            }
          }

          if (existingLI != null) {
            String msg = "This will overwrite an existing query? Are you sure?";
            int response = Messagebox.show(msg, "Paste Query", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
            if (response != Messagebox.YES) {
              return;
            }

            // The old query is dropped from both the query file and the list before the pasted one
            // is added.
            m.getQueryFile().removeQuery(ot.getPath(), (SqlQuery)existingLI.getValue(), SqlQueryFile.QueryType.METRICS);
            existingLI.setParent(null);
          }

          addTypeMetricQuery(m.getQueryFile(), ot, typeMetric, queriesLB, metricTree, infoHB, q.getPlatform(), q.getSchema(), q.getSql(), q.getProcessors(), q.getRowProcessor());
        } catch (Exception e) {
          try {
            Messagebox.show(e.getMessage(), "Paste Error", Messagebox.OK, Messagebox.ERROR);
            logger.debug(e);
          } catch (Exception e1) {
            // swallow.
          }
        }
      }
    });

    // Second tabpanel, shown under the "Metric Processor" tab.
    Tabpanel rowProcTP = new Tabpanel();
    rowProcTP.setParent(queryTabbox.getTabpanels());

    Vbox queryVB1 = new Vbox();
    queryVB1.setHflex("true");
    queryVB1.setVflex("true");
    queryVB1.setParent(rowProcTP);

    Hbox labelHB = new Hbox();
    labelHB.setParent(queryVB1);
    Label rowProcL = new Label("Use Groovy logic to create the resulting data object:");
    rowProcL.setParent(labelHB);
    ZKUtils.createIconWithHtmlTooltip("/images/Info Round Blue 16 n p.png", "Metric processors are Groovy scripts which populate the metric from the result-set table. <p/>" +
        "<b>Available variables</b><ul>" +
        "<li><i>table</i> - the output from the result-set, presented as a table</li>" +
        "<li><i>data</i> - the resulting data object (created empty) and must be populated.</li>" +
        "<li><i>logger</i> - the view-execution logger eg. logger.debug(interval)</li>" +
        "<li><i>interval</i> - the request interval eg. interval.start</li>" +
        "<li><i>&lt;All SQL query variables&gt; eg. datasource_type </i></li>" +
        "</ul>" , labelHB);

    final Codemirror rowProcTB = new Codemirror();
    rowProcTB.setSyntax("groovy");
    rowProcTB.setParent(queryVB1);
    rowProcTB.setHflex("true");
    rowProcTB.setVflex("true");

    Hbox rowProcHB = new Hbox();
    rowProcHB.setParent(queryVB1);
    final Button updateB1 = new Button("Update");
    updateB1.setParent(rowProcHB);
    updateB1.setDisabled(true);

    final Button revertB1 = new Button("Revert");
    revertB1.setParent(rowProcHB);
    revertB1.setVisible(false);
    revertB1.setTooltiptext("This reverts selected query back to its factory settings");

    final Label errorL = new Label();
    errorL.setParent(rowProcHB);
    errorL.setVisible(false);
    errorL.setStyle("color:red");

    queriesLB.addEventListener("onSelect", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        if (queriesLB.getSelectedItem() == null) {
          rowProcTB.setValue("");
        } else {
          SqlQuery q = (SqlQuery)queriesLB.getSelectedItem().getValue();
          rowProcTB.setValue(q.getRowProcessor());
          showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB1, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());
        }

        // Resets the change marker so code that was only loaded does not count as an edit.
        ZKUtils.resetChangeModifier(rowProcTB);
        updateB1.setDisabled(queriesLB.getSelectedItem() == null);
        validateGroovyCode(rowProcTB.getValue(), errorL);
      }
    });
    updateB1.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();

        String rowProcessorCode = rowProcTB.getValue();

        // Validation only updates errorL. The code is stored below whatever it reports.
        validateGroovyCode(rowProcessorCode, errorL);

        m.getQueryFile().updateRowProcessor(q, rowProcessorCode);
        showRevertButtonIfQueryIsModified(m.getQueryFile(), revertB1, q, SqlQueryFile.QueryType.METRICS, ot == null ? null : ot.getPath());

        ZKUtils.resetChangeModifier(rowProcTB);

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();

        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, ot);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);
        ZKUtils.logUserAction("update " + SqlQueryFile.QueryType.METRICS + " query", q.getMetricPath() + " for " + m.getName());

      }
    });
    revertB1.addEventListener("onClick", new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Listitem li = queriesLB.getSelectedItem();
        SqlQuery q = (SqlQuery)li.getValue();
        m.getQueryFile().revertQuery(ot.getPath(), q, SqlQueryFile.QueryType.METRICS);
        // Posting onSelect reloads both editors and the revert buttons from the reverted query.
        Events.postEvent("onSelect", queriesLB, null);

        Metric typeMetric = (Metric)metricTree.getSelectedItem().getValue();
        ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, ManageMetricsWindow.this, typeMetric, ot);
        com.sl.surveyor.event.Events.throwEventAsynch(mu);
        ZKUtils.logUserAction("revert " + SqlQueryFile.QueryType.METRICS + " query", q.getMetricPath() + " for " + m.getName());
      }
    });

    return ret;
  }

  /**
   * Set by the Add and Re-assign click handlers.
   */
  private String buttonAction = "";

}
