package com.sl.surveyor.ui.module;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.TreeNodeComparator;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;

public class ManageMetricsWindow extends SurveyorWindow implements Observer {
	Tree tree;

	private static class NSTabpanel extends Tabpanel implements IdSpace {
		private static final long serialVersionUID = 1L;
	};

	private Menupopup rebuildTypeMetricDependentAddPopup(final SqlQueryFile queries, final Metric typeMetric, final Listbox schemaLB,
			final Tree typeMetricTree, final Hbox infoHB) {
		// Component ids must be unique within this window's ID space, so the popup from an earlier
		// rebuild is detached before the new one takes the same id.
		final Component c = getFellowIfAny("typeMetricAddSchemaPopup");
		if (c != null)
			c.setParent(null);

		final ObjectType ot = (ObjectType) tree.getSelectedItem().getValue();
		final List<String> schemas = queries.getSchemaNames();
		// A null entry stands for "Any Schema". Putting it at index 0 makes that menu come first.
		schemas.add(0, null);

		final Menupopup popup = new Menupopup();
		popup.setId("typeMetricAddSchemaPopup");
		popup.setParent(this);

		for (String schema : schemas) {
			final String label = schema == null ? "Any Schema" : schema;
			final Menu schemaMenu = new Menu(label);
			schemaMenu.setParent(popup);
			final Menupopup schemaMP = new Menupopup();
			schemaMP.setParent(schemaMenu);

			final ObjectType topLevelType = ot.getTopLevel();
			// Fetched for each schema because platforms that already have a query for it are
			// removed below.
			final Collection<String> unusedPlatformNames = queries.getAllPlatformNames(topLevelType.getPath());
			for (SqlQuery q : queries.getMetricQueries(ot.getPath(), typeMetric.getPath())) {
				// Only queries for this menu's schema mark a platform as used.
				if (Utils.equals(schema, q.getSchema()))
					unusedPlatformNames.remove(q.getPlatform());
			}

			// Every platform already has a query for this schema
			if (unusedPlatformNames.isEmpty()) {
				// The menu was already attached to the popup, so it has to be detached here.
				schemaMenu.setParent(null);
				continue;
			}

			for (String platform : unusedPlatformNames) {
				final Menuitem mi = new Menuitem(platform);
				mi.setParent(schemaMP);
				mi.setValue(schema);
				mi.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						// A null or empty item value means the "Any Schema" menu. It is passed on
						// as a null schema.
						String schemaValue = null;
						if (mi.getValue() != null && mi.getValue().length() > 0)
							schemaValue = mi.getValue();

						// The platform name is the menu item's label.
						addTypeMetricQuery(queries, ot, typeMetric, schemaLB, typeMetricTree,
								infoHB, mi.getLabel(), schemaValue, "", null, null);
					}
				});
			}
		}

		return popup;
	}

	private Set<SqlQuery> getExistingSchemaQueriesForPlatform(boolean isDiscovery, SqlQueryFile queryFile,
			String platformName) {
		final Set<SqlQuery> ret = new HashSet<>();
		// true selects the system discovery queries, false the property discovery queries.
		final Collection<SqlQuery> queries = isDiscovery ? queryFile.getSystemDiscoveryQueries()
				: queryFile.getPropertyDiscoveryQueries();
		for (SqlQuery q : queries) {
			// Platform names match regardless of case.
			if (q.getPlatform().equalsIgnoreCase(platformName))
				ret.add(q);
		}
		return ret;
	}

	private Set<SqlQuery> getExistingTypeMetricQueries(ObjectType type, Metric m, SqlQueryFile queryFile) {
		final Set<SqlQuery> ret = new HashSet<>();
		final Collection<SqlQuery> queries = queryFile.getMetricQueries(type.getPath(), m.getPath());
		// The result is a new set, so callers can change it without touching the query file's
		// collection.
		ret.addAll(queries);
		return ret;
	}

	private Tab createModuleTab(final String tabName, Tabs tabs, final Module m) {
		final Tab ret = new Tab(tabName);
		ret.setId(tabName);
		ret.setParent(tabs);

		// Restores the tab that was selected before. setSelected does not fire onSelect, so the
		// event is posted. Posted events run after this method returns, so the listener added
		// below is already in place to build the panel.
		if (tabName.equals(getAttribute("current-module-tab"))) {
			ret.setSelected(true);
			Events.postEvent("onSelect", ret, null);
		}

		// Tab panels are built lazily, the first time their tab is selected
		ret.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final Tabpanel linkedPanel = ret.getLinkedPanel();
				if (linkedPanel.getChildren().isEmpty()) {
					// Macros and Functions get a fresh NSTabpanel, which is its own ID space, so
					// ids inside it cannot clash with fellows of this window. It is inserted
					// before the old panel, which is then removed, so the tab keeps its panel
					// position.
					if (tabName.equals("Macros")) {
						int index = linkedPanel.getIndex();
						if (index >= 0) {
							final Component tabPanels = linkedPanel.getParent();
							final Tabpanel newPanel = new NSTabpanel();
							tabPanels.insertBefore(newPanel, linkedPanel);
							tabPanels.removeChild(linkedPanel);
							createMacrosTabpanel(newPanel, m);
							return;
						}
					}

					if (tabName.equals("Functions")) {
						int index = linkedPanel.getIndex();
						if (index >= 0) {
							final Component tabPanels = linkedPanel.getParent();
							final Tabpanel newPanel = new NSTabpanel();
							tabPanels.insertBefore(newPanel, linkedPanel);
							tabPanels.removeChild(linkedPanel);
							createFunctionsTabpanel(newPanel, m);
							return;
						}
					}

					Tabpanel newPanel = null;
					if (tabName.equals("General"))
						newPanel = createModuleGeneralTabpanel(m);
					else if (tabName.equals("Schemas"))
						newPanel = createModuleSchemaTabpanel(m);
					else if (tabName.equals("Intervals"))
						newPanel = createModuleIntervalsTabpanel(m);
					else if (tabName.equals("Discovery"))
						newPanel = createModulePropertiesTabpanel(m);

					// Only the first child of the built panel is moved into the panel the tab is
					// already linked to, so that link is kept.
					linkedPanel.appendChild(newPanel.getFirstChild());
				}
			}
		});

		ret.setVflex("true");
		return ret;
	}

	private Treeitem addMetricTreeNode(final Metric metric, Treechildren parent, final SqlQueryFile qf) {

		String name = metric.getName();
		if (metric.isRoot())
			name = StringUtils.capitalize(metric.getObjectType().getName()) + " Metrics";

		final Treeitem ti = new Treeitem();
		ti.setValue(metric);

		final Class<? extends Data> dataType = metric.getDataType();
		final ObjectType type = (ObjectType) tree.getSelectedItem().getValue();

		final Module ownerModule = metric.getRoot().getModule();

		if (dataType == null) {
			ti.setImage("/images/Folder Open Flat 16 n g.gif");
			ti.setContext("MM_typeMetricFolderPopup");
		}
		else {
			ti.setContext("MM_typeMetricPopup");

			if (dataType == Series.class)
				ti.setImage("/images/Line Graph 16 n g.png");
			else if (dataType == SeriesArray.class)
				ti.setImage("/images/MultiLine Graph 16 n g.png");
			else
				ti.setImage("/images/Insert Table 16 n p8.png");

			// A leaf counts 1 when the owning module supports it for the selected type, else 0. A
			// folder's count is the sum over its children. For example, three leaves with two
			// supported give the folder 2. An empty folder gives 0.
			ti.setAttribute("count", 0);
			if (ownerModule.supports(type, metric))
				ti.setAttribute("count", 1);
		}

		ti.setValue(metric);
		ti.setParent(parent);
		// Nodes start collapsed. Only the root is opened, at the end.
		ti.setOpen(false);

		if (metric.isRoot())
			ti.setLabel(name);
		else
		{
			setMetricTreeCellLabel(ti);
		}

		if (metric.isFolder()) {
			int folderCount = 0;
			if (metric.getChildren().size() > 0) {
				final Treechildren tc = new Treechildren();
				tc.setParent(ti);

				// Children are shown in TreeNodeComparator order. Children the comparator ranks
				// equal appear once.
				Set<Metric> sortedChildren = new TreeSet<>(new TreeNodeComparator());
				sortedChildren.addAll(metric.getChildren());

				for (Metric child : sortedChildren) {
					Treeitem childTI = addMetricTreeNode(child, tc, qf);
					folderCount += (Integer)childTI.getAttribute("count");
				}

				ti.setAttribute("count", folderCount);
			}
			else
				ti.setAttribute("count", folderCount);
		}

		// Called only after the count attribute has its final value.
		updateMetricStyle(ti);

		if (metric.isRoot())
			ti.setOpen(true);

		return ti;
	}

	private Treeitem addPlatformTreeNode(Platform platform, Treechildren parent, final SqlQueryFile qf) {
		String pName = platform.getName();
		Treeitem ti = new Treeitem();
		ti.setValue(platform);

		ti.setParent(parent);
		ti.setOpen(false);
		ti.setContext("MM_platformPopup");

		final Treerow treeRow = new Treerow();
		treeRow.setParent(ti);
		new Treecell(pName).setParent(treeRow);

		if (platform.getChildren().size() > 0) {
			new Treechildren().setParent(ti);
			for (Platform p : platform.getChildren()) {
				addPlatformTreeNode(p, ti.getTreechildren(), qf);
			}
		}

		return ti;
	}

	private void newModuleClicked(boolean isSql) throws Exception
	{
		Collection<String> usedNames = new HashSet<>();
		for (Module m : App.getData().getModules().values())
			usedNames.add(m.getName());

		final NewItemWindow w = new NewItemWindow(isSql ? "Create New SQL Module" : "Create New Web Module", usedNames, false, 25, Arrays.asList(":", "/", "\\", "=", ".", ",", ";", ",", "'", "\t", "\"", ">", "<", "?", "|", "*"));
		w.setPage(this.getPage());
		ZKUtils.doModal(w);
		tree.focus();

		final String name = (String) w.getAttribute("name");

		// A null name leaves everything unchanged.
		if (name != null) {
			final Module newModule = App.getData().createNewModule(isSql, name);
			// The node is added to the tree before the create event is sent asynchronously.
			addModuleTreeNode(newModule);
			final ModuleEvent me = new ModuleEvent(newModule);
			me.setCreate(true);
			com.sl.surveyor.event.Events.throwEventAsynch(me);

			ZKUtils.logUserAction("create module", newModule.getName());
		}
	}

	public void newSqlModuleClicked() throws Exception
	{
		this.newModuleClicked(true);
	}

	public void newWebModuleClicked() throws Exception
	{
		this.newModuleClicked(false);
	}

	@Override
	public void update(Observable o, Object arg) {

	}

	private Tabpanel createTypeMetricDependentDefinitionTabpanel(final Tree typeMetrictree, final ObjectType type) {
		final Tabpanel ret = new Tabpanel();
		ret.setHflex("true");
		final Vbox vb = new Vbox();
		vb.setHflex("true");
		vb.setParent(ret);

		typeMetrictree.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Every selection clears the form first. This removes the old rows before their
				// fixed ids such as "metricDescription" are used again. For no selection or the
				// root folder, the panel stays empty.
				vb.getChildren().clear();

				final Treeitem selItem = typeMetrictree.getSelectedItem();
				if (selItem == null)
					return;

				if (selItem.getParentItem() == null) // That's the root folder
					return;

				final Metric m = (selItem.getValue());
				final Toolbar toolbar = new Toolbar();
				String path = m.getPath();

				final Label toolbarLabel = new Label("Metric : " + path);
				toolbarLabel.setParent(toolbar);
				toolbar.setHflex("true");
				toolbar.setParent(vb);

				final Grid grid = new Grid();
				grid.setHflex("true");
				final Columns cols = new Columns();
				cols.setParent(grid);
				cols.setSizable(true);
				final Column nameColumn = new Column("Property");
				nameColumn.setParent(cols);
				nameColumn.setWidth("30%");
				final Column c = new Column("Value");
				c.setWidth("70%");
				c.setParent(cols);

				final Rows rows = new Rows();
				rows.setParent(grid);

				// Display Name
				if (!m.isFolder()) {
					Row row = new Row();
					final Label dispNameLabel = new Label("Display Name");
					dispNameLabel.setParent(row);
					final Textbox tb = new Textbox(m.getDisplayName());
					ZKUtils.addChangeModifier(tb, null);
					tb.setWidth("95%");
					tb.setId("metricDisplay Name");
					tb.setConstraint("no empty:Display name is a required field");
					tb.setParent(row);
					row.setParent(rows);
				}

				Row row = new Row();
				final Label descLabel = new Label("Description");
				descLabel.setParent(row);
				final Textbox tb = new Textbox();
				tb.setRows(3);
				tb.setWidth("95%");
				tb.setValue(m.getDescription());
				ZKUtils.addChangeModifier(tb, null);
				tb.setId("metricDescription");
				tb.setParent(row);
				row.setParent(rows);

				if (!m.isFolder()) {
					// Cacheable
					final Checkbox cb = new Checkbox();
					cb.setChecked(m.isCacheable());
					ZKUtils.addChangeModifier(cb, "onCheck");
					createRow("Cacheable", cb, m, rows).setId(null);

					// Type
					row = new Row();
					final Label typeLabel = new Label("Data type");
					typeLabel.setParent(row);
					final Listbox lb = ManageMetricsWindow.createMetricTypeListbox();
					lb.setHflex("true");
					lb.setId("metricType");
					ZKUtils.addChangeModifier(lb, "onSelect");

					for (Listitem li : lb.getItems())
						if (li.getValue() == m.getDataType())
							li.setSelected(true);

					// Holds the type currently chosen. Series rows are added only when switching
					// from a non-series type to a series type.
					grid.setAttribute("type", m.getDataType());

					// The data type can only be changed when the metric belongs to the module that
					// owns its root.
					lb.setDisabled(m.getRoot().getModule() != m.getModule());

					lb.setParent(row);

					lb.addEventListener("onSelect", new EventListener() {
						@Override
						public void onEvent(Event event) throws Exception {
							SelectEvent ev = (SelectEvent) event;
							final Class<?> type = ((Listitem) (ev.getSelectedItems().iterator().next())).getValue();

							if (type == Series.class || type == SeriesArray.class) {
								final Class<?> currType = (Class<?>) grid.getAttribute("type");
								if (currType != Series.class && currType != SeriesArray.class) // we only create the rows if we're transitioning from a non series-related data type
									createSeriesRelatedRows(m, rows);
							} else { // Remove all related rows
								// Iterates over a copy because rows are detached while looping.
								// Series-related rows are recognised by the "row_" id prefix.
								for (Component r : new HashSet<Component>(rows.getChildren())) {
									if (r.getId().startsWith("row_"))
										r.setParent(null);
								}
							}

							grid.setAttribute("type", type);
						};
					});

					row.setParent(rows);
				}

				if (m.getDataType() == Series.class || m.getDataType() == SeriesArray.class) {
					createSeriesRelatedRows(m, rows);
				}

				if (!m.isFolder()) {
					// Metric Group
					row = new Row();
					final Label metricGroupLabel = new Label("Metric Group");
					metricGroupLabel.setParent(row);
					final Textbox tb1 = new Textbox(m.getMetricGroup());
					ZKUtils.addChangeModifier(tb1, null);
					tb1.setWidth("95%");
					tb1.setId("metricGroup");
					tb1.setParent(row);
					row.setParent(rows);
				}

				grid.setParent(vb);
				new Separator().setParent(vb);
				final Button updateB = new Button("Update");
				updateB.setParent(vb);

				updateB.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						// These ids must match those given when the rows were built.
						// getFellowIfAny is used where the row may be absent: folders have no
						// display name, type or cacheable row, and non-series metrics may lack the
						// units and interval rows.
						final Textbox displayNameTB = (Textbox) getFellowIfAny("metricDisplay Name");
						final Textbox descTB = (Textbox) getFellow("metricDescription");
						final Listbox typeLB = (Listbox) getFellowIfAny("metricType");
						final Textbox unitsTB = (Textbox) getFellowIfAny("metricUnits");
						final Checkbox idCB = (Checkbox) getFellowIfAny("metricInterval Dependent");
						final Checkbox cacheableCB = (Checkbox) getFellowIfAny("metricCacheable");
						// Folders have no metric group row
						final Textbox metricGroupTB = (Textbox) getFellowIfAny("metricGroup");

						// A snapshot taken before any change. It is sent as the old value in the
						// update event.
						final Metric oldMetric = new Metric(m);

						final Metric newInfo = new Metric(m);
						newInfo.setDescription(descTB.getValue());
						ZKUtils.resetChangeModifier(descTB);

						if (typeLB != null) { // this is not a folder
							// With the type locked, only the display name and description are
							// taken. Type, cacheable, units, interval dependence and group stay as
							// they were.
							if (!typeLB.isDisabled()) { // the data type is editable
								newInfo.setDataType(typeLB.getSelectedItem().getValue());
								typeLB.setSclass(null);
								newInfo.setCacheable(cacheableCB.isChecked());
								cacheableCB.setSclass(null);
								if (unitsTB != null) {
									if (!unitsTB.isDisabled()) {
										newInfo.setUnits(unitsTB.getValue());

										newInfo.setIntervalDependent(idCB.isChecked());
									}
									ZKUtils.resetChangeModifier(unitsTB);
									idCB.setSclass(null);
								}

								newInfo.setMetricGroup(metricGroupTB.getValue().trim());
							}

							// An invalid display name stops the update before the module or the
							// metric is changed.
							if (!displayNameTB.isValid())
								return;
							else {
								newInfo.setDisplayName(displayNameTB.getValue().trim());
								ZKUtils.resetChangeModifier(displayNameTB);
							}
						}

						if (!m.getName().trim().equals(newInfo.getName().trim())) {
							// Update Metric Name on tree
							((Treecell) (typeMetrictree.getSelectedItem().getTreerow().getChildren().get(0))).setLabel(newInfo.getName());
						}

						((Metric) m.getRoot()).getModule().updateMetric(type, m, newInfo);

						m.setDisplayName(newInfo.getDisplayName());
						m.setMetricGroup(newInfo.getMetricGroup());
						m.setDescription(newInfo.getDescription());
						m.setUnits(newInfo.getUnits());
						m.setIntervalDependent(newInfo.isIntervalDependent());
						m.setCacheable(newInfo.isCacheable());

						m.setDataType(newInfo.getDataType());

						ModuleMetricUpdate ev = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DEFINITION_RELATED, ManageMetricsWindow.this, m, oldMetric, type);
						com.sl.surveyor.event.Events.throwEventAsynch(ev);

						toolbarLabel.setValue("Metric : " + m.getPath());

						setMetricTreeCellLabel(typeMetrictree.getSelectedItem());
					}
				});
			}
		});

		return ret;
	}

}
