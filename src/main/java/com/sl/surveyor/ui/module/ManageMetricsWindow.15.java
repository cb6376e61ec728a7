package com.sl.surveyor.ui.module;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.IntegrationFile;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.PlatformsFile;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;
import org.jaxen.JaxenException;
import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;

public class ManageMetricsWindow extends SurveyorWindow implements Observer  {

	Set<SurveyorWindow> childWindows = new HashSet<>();	

	Tree tree;
	Tree metricTree;

	private String buttonAction = "";

	private void revertObjectTypeMetrics(ObjectType type, Metric m) throws InterruptedException {

		// First check for any user-created queries...
		List<SqlQuery> userCreatedQueries = new ArrayList<SqlQuery>();
		// Query lookups go through the metric's own module, while the revert below uses the type's
		// module.
		List<SqlQuery> metricQueries = m.getRoot().getModule().getQueryFile().getMetricQueries(type.getPath(), m.getPath());
		if (metricQueries != null && !metricQueries.isEmpty()) {
			for (SqlQuery sq : metricQueries) {
				// Only user-created queries are offered for deletion, and only those the user
				// confirms are passed to the revert. Declined ones are kept.
				if (m.getRoot().getModule().getQueryFile().isUserCreated(sq, SqlQueryFile.QueryType.METRICS, type.getPath())) {
					String schema = sq.getSchema() == null ? "Any Schema" : sq.getSchema();
					int response = Messagebox.show(
							"The revert will permanently delete this user created type query " +
									"Are you sure you wish to delete this query?"
							, "Delete Metric Query: " + m.getName() + " for " + schema, Messagebox.YES | Messagebox.NO,
							Messagebox.QUESTION);
					if (response == Messagebox.YES) {
						userCreatedQueries.add(sq);
					}
				}
			}
		}

		Module module = type.getRoot().getModule();
		
		// These flags are read before revertMetricAndQueries runs, so the events sent afterwards
		// reflect what the revert actually changed.
		boolean isMetricDefinitionChanged = false;
		boolean isQuerySupportChanged = false;
		boolean isFilterSupportChanged = false;
		if (module.getMetricsFile().isUserModified(type.getPath(), m)) isMetricDefinitionChanged = true;
		if (module.getQueryFile().isUserModified(type.getPath(), m)) isQuerySupportChanged = true;
		if (module.getQueryFile().isUserModifiedFilter(type.getPath(), m)) isFilterSupportChanged = true;
		
		module.revertMetricAndQueries(type, m, userCreatedQueries);
		m.setDisplayName(m.getDisplayName());
		m.setDescription(m.getDescription());
		m.setUnits(m.getUnits());
		m.setIntervalDependent(m.isIntervalDependent());
		m.setCacheable(m.isCacheable());
		m.setDataType(m.getDataType());

		if (isFilterSupportChanged) {
			// This query is only a match key for filter queries. It carries the metric path
			// without its first character and nothing else.
			SqlQuery temp = new SqlQuery(null, m.getPath().substring(1), null, null, null, null, null);
			for (SqlQuery q : module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS)) {
				if (SqlQueryFile.QueryType.FILTERS.matches(temp, q)) {
					module.getQueryFile().revertQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
					ModuleFilterUpdate ev = new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.UPDATED, this, type, m, module);
					com.sl.surveyor.event.Events.throwEventAsynch(ev);
					// Only the first matching filter query is reverted and announced.
					break;
				}
			}
		}

		// The selected metric tree item is taken to be the one for this metric. Its label and
		// support count are refreshed to the reverted state.
		Treeitem ti = metricTree.getSelectedItem();
		if (ti != null) {
			setMetricTreeCellLabel(ti);
			resetMetricCountForTreeitem(module, type, ti, m);
		}
		
		if (isMetricDefinitionChanged) {
			ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DEFINITION_RELATED, this, m, m, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
		}
		if (isQuerySupportChanged) {
			ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.IMPLEMENTATION_RELATED, this, m, m, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
		}
		ZKUtils.logUserAction("revert object type metric", m.getModule() + m.getPath());
	}

	/**
	 * The order is: revert the type itself, delete user-created metrics, revert the modified ones,
	 * then restore the deleted ones. Nothing happens when the type has no metric root.
	 */
	private void revertObjectTypeAll(Treeitem ti) throws InterruptedException {
		ObjectType type = (ObjectType) ti.getValue();
		Module module = type.getModule();
		Metric m = module.getMetrics(type);
		if (m == null) return;

		if (module.isUserCreated(type)) {
			Messagebox.show("Can't revert this object type. " +
					"This object is user created. Use delete instead.",
					"Revert Object Type", Messagebox.OK, Messagebox.ERROR);
			return;
		} else if (module.isUserModified(type)) {
			module.getTypesFile().revertType(type);
			ObjectTypeEvent ev = new ObjectTypeEvent(ObjectTypeEvent.UpdateType.UPDATED, this, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
		}

		// Delete any user created metrics, queries and filters.
		List<String> createdMetrics = module.getMetricsFile().getUserCreatedMetrics(type.getPath(), m);
		// Sorted paths put a parent ahead of its children. The root path itself is skipped so the
		// whole tree is never offered for deletion.
		if (createdMetrics.size() > 0) {
			Collections.sort(createdMetrics);
			for (String path : createdMetrics) {
				if (path.equals(m.getPath())) continue;
				Metric createdMetric = module.getMetrics(type).getByPath(path);
				// This strips the root path and one separator. For example, root "/Cpu" (length 4)
				// and path "/Cpu/Load" give "Load".
				String displayPath = path.substring(m.getPath().length() + 1);
				// A path that no longer resolves is skipped without a prompt.
				if (createdMetric != null) {
					int response = Messagebox.show("This will permanently delete the metric "
							+ "and all queries specific to this metric for all schemas. Are you sure?",
							"Delete " + displayPath, Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
					if (response == Messagebox.YES) {
						module.deleteMetric(type, createdMetric);
						module.deleteMetricAndFilterSupport(type, createdMetric);
						ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, this, createdMetric, createdMetric, type);
						com.sl.surveyor.event.Events.throwEventAsynch(ev);
						ZKUtils.logUserAction("delete object type metric", m.getModule() + createdMetric.getPath());
					}
				}
			}
		}

		// Revert any changes to metrics, queries and filters.
		revertTypeMetricRecursive(module, type, m);

		// Undelete any deleted metrics.
		List<String> deletedMetrics = module.getMetricsFile().getUserDeletedMetrics(type.getPath(), m);
		if (deletedMetrics.size() > 0) {
			for (String path : deletedMetrics) {
				// A restored metric then has its own queries and filters reverted, so it comes
				// back with its stock support.
				Metric recreatedMetric = module.getMetricsFile().revertUserDeletedMetric(type.getPath(), path);
				ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.CREATE, this, recreatedMetric, type);
				com.sl.surveyor.event.Events.throwEventAsynch(ev);
				revertObjectTypeMetrics(type, recreatedMetric);
			}
		}
		ZKUtils.logUserAction("revert object type", m.getModule() + m.getPath());
	}

	/**
	 * This walks depth-first. Only metrics the module reports as user-modified are reverted, but
	 * every folder is descended.
	 */
	private void revertTypeMetricRecursive(Module module, ObjectType type, Metric m) throws InterruptedException {
		if (module.isUserModified(type, m)) revertObjectTypeMetrics(type, m);
		if (m.isFolder()) {
			for (Metric cm : m.getChildren()) revertTypeMetricRecursive(module, type, cm);
		}
	}


	/**
	 * "**" marks user-created and "*" marks user-modified, with created taking precedence. Queries
	 * whose metric path starts with "Plugin" never get a marker. A null metric path still does.
	 */
	private String createLabelWithStatus(String label, SqlQueryFile queries,
			SqlQuery q, SqlQueryFile.QueryType qt, String objectType) {
		String metricPath = q.getMetricPath();
		if ( null == metricPath || !metricPath.startsWith("Plugin")) {
			if (queries.isUserCreated(q, qt, objectType)) { 
				label += "**"; 
			} else if (queries.isUserModified(q, qt, objectType)) {
				label += "*"; 
			}
		}
		return label;
	}	

	private String createLabelWithStatus(String label, IntegrationFile integrations, String type, String name) {
		if (integrations.isUserCreated(type, name)) {
			label += "**"; 
		} else if (integrations.isUserModified(type, name)) {
			label += "*"; 
		}
		return label;
	}	

	private void showRevertButtonIfQueryIsModified(SqlQueryFile queryFile, Button revertB, SqlQuery q, SqlQueryFile.QueryType qt, String objectType) {
		if (queryFile.isUserModified(q, qt, objectType)) {
			revertB.setVisible(true);
		} else {
			revertB.setVisible(false);
		}
	}	

	private void showRevertButtonIfQueryIsModified(IntegrationFile intFile, Button revertB, String type, String name) {
		if (intFile.isUserModified(type, name)) {
			revertB.setVisible(true);
		} else {
			revertB.setVisible(false);
		}
	}	

	private void showRevertButtonForPlatform(Button revertB, PlatformsFile platformsFile, Platform p, ObjectType type) {
		if (platformsFile.isUserModified(type, p)) {
			revertB.setVisible(true);
		} else {
			revertB.setVisible(false);
		}
	}

	private void setListitemLabelForObjectType(SqlQueryFile queryFile, Listitem li, SqlQuery q, ObjectType type) {
		setListitemLabelForMetric(li, q.getSchema() != null ? q.getSchema() : "Any Schema", queryFile,
				SqlQueryFile.QueryType.METRICS, type.getPath());
	}

	@Override
	public void destroy() {
		super.destroy();
		// Child windows are torn down after this window, each one once because the set holds no
		// duplicates.
		for (SurveyorWindow child : childWindows) child.destroy();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		for (SurveyorWindow child : childWindows) child.cleanup();
	}
	private void addIntervalDiscoveryQuery(Module m, Listbox schemaLB, List<String> availableSchemas,
			String schema, String sql, Map<String,LinkedHashMap<Pattern, Pattern>> colProcs) {
		try {
			// When every schema already has a query there is nothing to add to.
			if (availableSchemas.isEmpty()) {
				Messagebox.show("All schemas have a query defined.", "Paste Query", Messagebox.OK, Messagebox.ERROR);
				return;
			}

			// Has the user selected a schema?
			if (!availableSchemas.contains(schema)) {
				// If the given schema is not available, a lone remaining schema is used directly.
				// Otherwise the user is asked.
				if (availableSchemas.size() == 1) {
					schema = availableSchemas.get(0);
				} else {
					schema = promptForSchema(availableSchemas, "Paste Interval Discovery Query");
				}
			}

			SqlQueryFile qf = m.getQueryFile();
			
			String orgSql = sql;
			// On a plain add the summary-types query is created with empty SQL and no processors.
			String orgSummarySql = "";
			Map<String, LinkedHashMap<Pattern, Pattern>> origColProcs = colProcs;
			Map<String, LinkedHashMap<Pattern, Pattern>> origSummcolProcs = null;

			if(buttonAction == "move") {
				// In move mode the selected query and its summary-types query are removed, and
				// their SQL and processors are re-added under the chosen schema. The old schema
				// becomes available again.
				Listitem li = schemaLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				SqlQuery sumQ = qf.getSummaryTypesQuery(q.getSchema());
				qf.removeIntervalDiscoveryQuery(q);
				qf.removeSummaryTypeQuery(q.getSchema());
				availableSchemas.add(q.getSchema());
				li.setParent(null);
				orgSql = q.getSql();
				origColProcs = q.getProcessors();
				orgSummarySql = sumQ.getSql();
				origSummcolProcs = sumQ.getProcessors();				
				// Reset so the next add is a plain add.
				buttonAction = "";
			} 
			SqlQuery addedQuery = qf.addIntervalDiscoveryQuery(schema, orgSql, origColProcs);
			qf.addSummaryTypeQuery(schema, orgSummarySql, origSummcolProcs);
			String label = (schema == null ? "Any Schema" : schema);
			Listitem li  = new Listitem(label, addedQuery);
			li.setParent(schemaLB);
			setListitemLabel(li, addedQuery.getSchema() == null ? "Any Schema" : addedQuery.getSchema(),
					qf, SqlQueryFile.QueryType.INTERVALS, false, null);

			// Select the item.
			schemaLB.setSelectedIndex(schemaLB.getItemCount() - 1);

			// Rebuild the popup and fire the selection event.
			availableSchemas.remove(schema);
			rebuildIntervalDiscoveryAddPopup(m, schemaLB, availableSchemas);
			Events.postEvent("onSelect", schemaLB, null);
			ZKUtils.logUserAction("add interval-discovery", (addedQuery.getSchema() == null ? "Any Schema" : addedQuery.getSchema()) + " to " + m.getName());
		} catch (InterruptedException e) {
			// ignore
		}
	}
	private void addSchemaDiscoveryQuery(Module m, Listbox schemaLB, String sql, Map<String,
			LinkedHashMap<Pattern, Pattern>> colProcs) {
		NewItemWindow w = new NewItemWindow("Add Schema Version", m.getQueryFile().getSchemaNames(), false);
		w.setPage(getPage());
		try {
			ZKUtils.doModal(w);
			String schema = (String) w.getAttribute("name");
			// A null name means the dialog was closed without choosing a schema, so nothing is
			// added.
			if (schema != null) {
				if (sql == null) sql = "";
				SqlQuery q = m.getQueryFile().addSchema(schema, sql);
				// Processors are only stored when there is at least one.
				if (colProcs != null && !colProcs.isEmpty()) {
					m.getQueryFile().updateProcessors(q, colProcs);
				}
				Listitem li = new Listitem(schema, q);
				li.setParent(schemaLB);
				schemaLB.setSelectedItem(li);
				setListitemLabel(li, q.getSchema(), m.getQueryFile(), SqlQueryFile.QueryType.SCHEMAS, false, null);

				// These tabs are reloaded so they rebuild against the new schema.
				forceReloadOfTab("Intervals");
				forceReloadOfTab("Discovery");
				Events.postEvent("onSelect", schemaLB, null);

				ZKUtils.logUserAction("add schema", schema + " for " + m.getName());				
			}
		} catch (InterruptedException e) {
			// ignore
		}
	}
	private void resetMetricCountForTreeitem(Module m, ObjectType type, Treeitem ti, Metric typeMetric) {
		// This requires a "count" attribute on the item; a missing one fails on unboxing. The
		// count is 1 when the type supports the metric and 0 otherwise.
		int currentCount = (Integer) ti.getAttribute("count");
		int count = 1;
		if (!m.supports(type, typeMetric)) {
			count = 0;
		}
		if (currentCount != count) {
			ti.setAttribute("count", count);
			updateMetricStyle(ti);
			// Only the change is passed up. For example, going from 1 to 0 subtracts 1 from every
			// ancestor.
			resetParentCount(ti, count - currentCount);
		}
	}
	private void resetParentCount(Treeitem ti, int diff) {
		Treeitem pi = ti.getParentItem();
		// The walk stops at an item without a value or at the root metric, so the root's count is
		// never adjusted.
		if (pi != null && pi.getValue() != null && !((Metric) pi.getValue()).isRoot()) {
			int currentPiCount = (Integer) pi.getAttribute("count");
			pi.setAttribute("count", currentPiCount + diff);
			resetParentCount(pi, diff);
			updateMetricStyle(pi);
		}
	}
	private void addTypeMetricQuery(SqlQueryFile queries, ObjectType ot, Metric typeMetric,
			Listbox schemaLB, Tree typeMetricTree, Hbox infoHB,
			String platform, String schemaValue, String sql, Map<String,LinkedHashMap<Pattern, Pattern>> colProcs,
			String rowProcessor) {
		
		// Virtual metrics cannot hold queries.
		if (App.getData().getVirtualMetrics(ot).contains(typeMetric.getPath())) {
			Messagebox.show("This is a virtual metric that does not require queries",
					"Metric Error", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		SqlQuery q;
		if (buttonAction == "move") {
			Listitem li = schemaLB.getSelectedItem();
			SqlQuery origQ = (SqlQuery) li.getValue();
			queries.removeMetricQuery(ot.getPath(), origQ);
			// In move mode the selected query's SQL and processors are re-added under the new
			// schema and platform, and the old list item is dropped.
			q = queries.addMetricQuery(ot.getPath(), typeMetric, schemaValue, platform, origQ.getSql(), origQ.getProcessors(), origQ.getRowProcessor());
			li.setParent(null);
			buttonAction = "";
		}
		else {
			q = queries.addMetricQuery(ot.getPath(), typeMetric, schemaValue, platform, sql, colProcs, rowProcessor);
		}

		String label = createLabelWithStatus(q.getSchema() != null ? q.getSchema() : "Any Schema",
				queries, q, SqlQueryFile.QueryType.METRICS, ot.getPath());
		Listitem li = new Listitem();
		li.setValue(q);
		li.setParent(schemaLB);
		new Listcell(q.getPlatform()).setParent(li);
		new Listcell(label).setParent(li);
		// New items are appended, so the last index is the one just added.
		schemaLB.setSelectedIndex(schemaLB.getItemCount() - 1);

		Events.postEvent("onSelect", schemaLB, null);
		// If this was the first query, notify the metric tree of the change.
		if (schemaLB.getItemCount() == 1) {
			Events.postEvent(Events.ON_CHANGE, typeMetricTree, null);
		}
		rebuildTypeMetricDependentAddPopup(queries, typeMetric, schemaLB, typeMetricTree, infoHB);
		showInfoImage(ot, typeMetric, infoHB);
		ModuleMetricUpdate ev = new ModuleMetricUpdate(
				ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, this, 
				typeMetric, ot);
		com.sl.surveyor.event.Events.throwEventAsynch(ev);
		String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
		ZKUtils.logUserAction("add metric query", q.getPlatform() + " for " + schema + " to Metric " +
				typeMetric.getPath() + " for " + typeMetric.getModule().getName());

	}
	private void addTypeDiscoveryQuery(ObjectType ot, Listbox queriesLB, Hbox infoHB, SqlQueryFile qf,
			String platform, String schemaValue, String sql, Map<String,LinkedHashMap<Pattern, Pattern>> colProcs) {
		SqlQuery q;
		// In move mode the selected discovery query is re-added under the new schema and platform,
		// and its old item is removed.
		if (buttonAction == "move") {
			Listitem li = queriesLB.getSelectedItem();
			SqlQuery origQ = (SqlQuery) li.getValue();
			qf.removeQuery(ot.getPath(), origQ, SqlQueryFile.QueryType.DISCOVERIES);
			q = qf.addDiscoveryQuery("discover", platform, schemaValue, origQ.getSql(), origQ.getProcessors(), null, SqlQueryFile.QueryType.DISCOVERIES, ot.getPath());
			li.setParent(null);
			buttonAction = "";
		}
		else {
			q = qf.addDiscoveryQuery("discover", platform, schemaValue, sql, colProcs, null, SqlQueryFile.QueryType.DISCOVERIES, ot.getPath());
		}
		Listitem li = new Listitem();
		li.setValue(q);
		li.setParent(queriesLB);

		String label = createLabelWithStatus(q.getSchema() != null ? q.getSchema() : "Any Schema",
				qf, q, SqlQueryFile.QueryType.DISCOVERIES, ot.getPath());
		new Listcell(q.getPlatform()).setParent(li);
		new Listcell(label).setParent(li);
		queriesLB.setSelectedIndex(queriesLB.getItemCount() - 1);

		Events.postEvent("onSelect", queriesLB, null);
		Module module = ot.getRoot().getModule();
		rebuildDiscoveryAddPopup(module, queriesLB, SqlQueryFile.QueryType.DISCOVERIES, ot);
		String schema = q.getSchema() != null ? q.getSchema() : "Any Schema";
		ZKUtils.logUserAction("add type discovery query", q.getPlatform() + " for " +
				schema + " to " + ot.getPath() + " for " + module);
	}
	private void deleteObjectType() throws JaxenException {
		Treeitem selectedItem = tree.getSelectedItem();
		ObjectType type = (ObjectType) selectedItem.getValue();
		if (type == null) return;
		String path = type.getPath();
		Module module = type.getModule();
		if (module == null) return;

		// Is this object-type used by a view?
		if (DataUtils.getModuleInstancesOf(type).size() == 1) {
			final Collection<PropertyDef> uses = new HashSet<>();
			Collection<ViewCategory> categories = App.getViews().findCatsAndViewsContaining("object-type", "", type.getPath(), true);
			UIUtils.processAllProperties(categories, new UIUtils.PropertyHandler() {
				@Override
				public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
					// Only preset properties of type 22 are checked. The prefix match also catches
					// descendant types, and any path sharing the same leading text.
					if (pd.getType() == 22 && pd.isPreset()) {
						ObjectType value = (ObjectType)pd.getPropertyValue();
						if (value != null && value.getPath().startsWith(path)) {
							uses.add(pd);
						}
					}
				}

			});
			if (!uses.isEmpty()) {
				Messagebox.show("This object-type (or a descendent) is in use in a view and cannot be deleted.", "Delete " + path, Messagebox.OK,
						Messagebox.EXCLAMATION);
				return;
			}
		}

		String message = "This will permanently delete this type and all associated metrics. Are you sure?";

		int response = Messagebox.show(message, "Delete " + path, Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
		if (response == Messagebox.YES) {
			module.deleteObjectType(type);
			// The tree item is detached only after the module has deleted the type.
			selectedItem.setParent(null);
			ObjectTypeEvent ev = new ObjectTypeEvent(ObjectTypeEvent.UpdateType.DELETE, this, type);
			com.sl.surveyor.event.Events.throwEventAsynch(ev);
			ZKUtils.logUserAction("delete object type", module.getName() + type.getPath());
		}
	}

	/**
	 * As an IdSpace, this panel scopes the ids of its child components, so they can repeat ids
	 * used in other panels.
	 */
	private static class NSTabpanel extends Tabpanel implements IdSpace {

		private static final long serialVersionUID = 1L;

	}
}
