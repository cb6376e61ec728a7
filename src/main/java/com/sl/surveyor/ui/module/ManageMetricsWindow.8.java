package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.ui.NameWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageMetricsWindow extends SurveyorWindow implements Observer {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ManageMetricsWindow.class.getName());
	Set<SurveyorWindow> childWindows = new HashSet<SurveyorWindow>();
	private String buttonAction="";

	/**
	 * Builds one tab: a list of query groups with per-schema rows, action buttons, a context menu
	 * for copy, paste and rename, and the query editor tabbox below.
	 */
	private Tabpanel createDiscoveryQueryTabpanel(final Module m, final SqlQueryFile.QueryType queryType, final ObjectType ot) {
		Tabpanel ret = new Tabpanel();
		final String typePath= ot == null ? null : ot.getPath();
		
		ret.setVflex("true");
		Vbox vb = new Vbox();
		vb.setVflex("true");
		vb.setParent(ret);
		vb.setHflex("true");
		
		Hbox namesHB = new Hbox();

		namesHB.setParent(vb);
		namesHB.setHflex("true");
		final Listbox namedQueryLB = new Listbox();
		namedQueryLB.setHflex("true");
		namedQueryLB.setRows(7);
		namedQueryLB.setParent(namesHB);
		new Listhead().setParent(namedQueryLB);
		Listheader lh = new Listheader("Query Group");
		lh.setParent(namedQueryLB.getListhead());
		// The Platform column exists only for non-top-level types. This must match hasPlatformCol
		// in populateDiscoveryQueryListbox or the cells shift under the wrong headers.
		if (ot != null && !ot.isTopLevel()) {
			Listheader lh1 = new Listheader("Platform");
			lh1.setParent(namedQueryLB.getListhead());
		}
		Listheader lh1 = new Listheader("Schema");
		lh1.setParent(namedQueryLB.getListhead());
		lh1.setWidth("150px");

		populateDiscoveryQueryListbox(namedQueryLB, m, null, queryType, ot);

		Space s = new Space();
		s.setParent(namesHB);
		s.setWidth("5px");
		Vbox addRemoveBox = new Vbox();
		addRemoveBox.setParent(namesHB);
		Button addB = new Button("Add");
		addB.setWidth("90px");
		addB.setParent(addRemoveBox);
		final Button removeB = new Button("Remove");
		removeB.setWidth("90px");
		removeB.setDisabled(true);
		removeB.setParent(addRemoveBox);
		final Button moveUpB = new Button("Move Up");
		moveUpB.setWidth("90px");
		moveUpB.setDisabled(true);
		moveUpB.setParent(addRemoveBox);
		final Button moveDownB = new Button("Move Down");
		moveDownB.setWidth("90px");
		moveDownB.setDisabled(true);
		moveDownB.setParent(addRemoveBox);
		final Button moveB = new Button("Re-assign");
		moveB.setWidth("90px");
		moveB.setDisabled(true);
		moveB.setParent(addRemoveBox);
		final Button testB = new Button("Test");
		testB.setWidth("90px");
		testB.setDisabled(true);
		testB.setParent(addRemoveBox);

		testB.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				// The Test button is enabled only while an item is selected, so the selection is
				// not null here.
				SqlQuery q = namedQueryLB.getSelectedItem().getValue();
				SurveyorWindow w = new TestQueryWindow("Test Query For " + q.getMetricPath() + " for " + (q.getSchema() == null ? "Any" : "at least " + q.getSchema()) + " Schema", m, q, ot);
				w.setPage(ManageMetricsWindow.this.getPage());
				w.doOverlapped();
				ManageMetricsWindow.this.childWindows.add(w);
			}
		});		

		EventListener<MouseEvent> upDownClickListener = new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {

				Listitem li = namedQueryLB.getSelectedItem();
				SqlQuery q = li.getValue();
				
				// Move Up and Move Down share this listener, and the clicked button picks the
				// direction. The list is rebuilt to show the new order and keep the moved query
				// selected.
				if (event.getTarget() == moveUpB) {
					m.getQueryFile().moveGroupUp(queryType, q, typePath);					
				} else {
					m.getQueryFile().moveGroupDown(queryType, q, typePath);					
				}
				populateDiscoveryQueryListbox(namedQueryLB, m, q, queryType, ot);
			}		
		};
		moveUpB.addEventListener("onClick", upDownClickListener);
		moveDownB.addEventListener("onClick", upDownClickListener);

		
		rebuildDiscoveryAddPopup(m, namedQueryLB, queryType, ot);
		namedQueryLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				moveUpB.setDisabled(namedQueryLB.getSelectedItem() == null);
				// The other buttons copy moveUpB's state, so moveUpB must be updated first.
				moveDownB.setDisabled(moveUpB.isDisabled());
				removeB.setDisabled(moveUpB.isDisabled());
				moveB.setDisabled(moveUpB.isDisabled());
				testB.setDisabled(moveUpB.isDisabled());
			}
		});
		// A queued onSelect with no selection disables the selection-dependent buttons at start.
		Events.postEvent("onSelect", namedQueryLB, null);

		removeB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = (Listitem) namedQueryLB.getSelectedItem();
				SqlQuery q = li.getValue();
				m.getQueryFile().removeQuery(typePath, q, queryType);
				// Only this row is detached; the list is not rebuilt.
				li.setParent(null);
				rebuildDiscoveryAddPopup(m, namedQueryLB, queryType, ot);
				removeB.setDisabled(true);
				Events.postEvent("onSelect", namedQueryLB, null);
				ZKUtils.logUserAction("remove " + queryType + " query", q.getMetricPath() + ", " + (q.getSchema() == null ? "Any Schema" : q.getSchema()));
			}
		});
		
		addB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
					buttonAction = "add";
			}
		
		});
		moveB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
					buttonAction = "move";
			}
		
		});
	
		// The popup id includes queryType, so each query type's tab opens its own add popup.
		addB.setPopup("discoveryPropAddEntryPopup" + queryType);
		moveB.setPopup("discoveryPropAddEntryPopup" + queryType);
		namedQueryLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				removeB.setDisabled(namedQueryLB.getSelectedItem() == null);
			}
		});

		final Menupopup mp = new Menupopup();
		addQueryCopyAndPasteMenuitems(mp);
		Menuitem mi = new Menuitem("Rename Group");
		mi.setParent(mp);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem li = namedQueryLB.getSelectedItem();
				SqlQuery q = (SqlQuery) li.getValue();
				Collection<String> invalidNames = new HashSet<String>();
				for (SqlQuery q2 : m.getQueryFile().getQueries(typePath, queryType)) {
					invalidNames.add(q2.getMetricPath());
				}
				invalidNames.remove(q.getMetricPath()); // we do want the group name to be valid
				Window w = new NameWindow("Enter New Query Group", invalidNames, q.getMetricPath(), 40, null);
				w.setPage(ManageMetricsWindow.this.getPage());
				ZKUtils.doModal(w);
				if (w.getAttribute("name") != null) {
					String newName = (String) w.getAttribute("name");
					// Keeping the same name leaves the file untouched.
					if (newName.equals(q.getMetricPath())) {
						return;
					}
					m.getQueryFile().renameGroup(typePath, queryType, q, newName);
					populateDiscoveryQueryListbox(namedQueryLB, m, q, queryType, ot);
				}
				
				
			}
		});
		
		mp.setAttribute("listbox", namedQueryLB);
		// The popup id depends on the object type. An earlier popup with the same id is detached
		// first, because ZK rejects duplicate ids in one id space.
		mp.setId("namedQueryCopyAndPasteQueryPopup" + ot);
		if (getFellowIfAny(mp.getId()) != null) {
			getFellow(mp.getId()).setParent(null);
		}
		
		this.appendChild(mp);
		namedQueryLB.setContext(mp);
		// The paste handler receives the query to paste as arg. A missing schema is reported but
		// the paste still goes ahead. A query with the same group and schema is replaced only
		// after confirmation, by removing it before adding the copy.
		namedQueryLB.setAttribute("paster", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				SqlQuery pasteQuery = (SqlQuery) arg;
				try {
					if (pasteQuery.getSchema() != null && !m.getQueryFile().getSchemaNames().contains(pasteQuery.getSchema())) {
						Messagebox.show("The schema '" + pasteQuery.getSchema() + "' does not exist in this module. You must re-assign the schema", "Paste Query", Messagebox.OK, Messagebox.ERROR);
					}
					Map<String, List<SqlQuery>> map = createNameToQueryMap(m, ot, queryType);
					
					final String namedGroup = pasteQuery.getMetricPath();
					SqlQuery existingQuery = null;
					if (map.containsKey(namedGroup)) {
						for (SqlQuery q : map.get(namedGroup)) {
							if (Utils.equals(q.getMetricPath(), pasteQuery.getMetricPath())
									&& Utils.equals(q.getSchema(), pasteQuery.getSchema())) {
								existingQuery = q;
								break;
							}
						}
					}
					
					if (existingQuery != null) {
						String msg = "This will overwrite the existing query? Are you sure?";
						int response = Messagebox.show(msg, "Paste Query", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
						if (response != Messagebox.YES) {
							return;
						}
						
						m.getQueryFile().removeQuery(typePath, existingQuery, queryType);
					}
					
					addDiscoveryQuery(m, namedQueryLB, ot, queryType, pasteQuery.getSchema(), namedGroup, pasteQuery.getPlatform(), pasteQuery.getSql(), pasteQuery.getProcessors(), pasteQuery.getRowProcessor());
				} catch (Exception e) {
					// Failures are shown to the user; a failure to show the message box is
					// ignored.
					try {
						Messagebox.show(e.getMessage(), "Paste Error", Messagebox.OK, Messagebox.ERROR);
						logger.debug(e);
					} catch (Exception e1) {
					}
					
				}
			}
		});

		Tabbox extraPropQueryTB = createDiscoveryQueryTabbox(m, namedQueryLB, queryType, ot);
		extraPropQueryTB.setParent(vb);
		return ret;
	}
	
	/**
	 * Adds a query to the group, prompting for the group name and schema when needed, and
	 * refreshes the list and add popup.
	 */
	private void addDiscoveryQuery(Module m, Listbox namesLB, ObjectType ot, SqlQueryFile.QueryType type, String schema, String namedGroup, String platform, String sql, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, String rowProcessor) {
		try {
			Map<String, List<SqlQuery>> map = createNameToQueryMap(m, ot, type);
			// A null group means a new group is needed. A cancelled or blank name aborts, and the
			// name is trimmed before use.
			if (namedGroup == null) {
				NewItemWindow w = new NewItemWindow("New Query Group", map.keySet(), false);
				w.setPage(getPage());
				ZKUtils.doModal(w);
				namedGroup = (String) w.getAttribute("name");
				if (namedGroup == null || namedGroup.trim().length() == 0) {
					return;
				}
				namedGroup = namedGroup.trim();
			}
	
			SqlQueryFile queryFile = m.getQueryFile();
			List<String> allowedSchemas = queryFile.getSchemaNames();
			// A null entry stands for "Any Schema". Each schema the group already has a query for
			// is then removed. Example: schemas A and B, group has queries for Any and A, so only
			// B is left and is used without prompting.
			allowedSchemas.add(0, null); // Any Schema
			if (map.containsKey(namedGroup)) {
				for (SqlQuery qq : map.get(namedGroup)) {
					allowedSchemas.remove(qq.getSchema());
				}
			}
			// This list is empty only when the group already covers Any Schema and every named
			// schema.
			if (allowedSchemas.isEmpty()) {
				Messagebox.show("All schemas have a query for the group " + namedGroup, "Add Discovery Query", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			if (allowedSchemas.size() == 1) {
				schema = allowedSchemas.get(0);
			} else if (!allowedSchemas.contains(schema)) {
				schema = promptForSchema(allowedSchemas, "Add Discovery Query");
			}
			String orgSql = sql;
			Map<String, LinkedHashMap<Pattern, Pattern>> origColProcs = colProcs;
			String origRowProcessor = rowProcessor;
			// Add and Re-assign open the same popup, so buttonAction records which one was
			// clicked. For "move", the selected query is removed first and its SQL and processors
			// are carried over to the new group or schema; the flag is then reset.
			if (buttonAction == "move") {
				Listitem li = namesLB.getSelectedItem();
				SqlQuery q = li.getValue();
				queryFile.removeQuery(ot == null ? null : ot.getPath(), q, type);
				orgSql = q.getSql();
				origColProcs = q.getProcessors();
				origRowProcessor = q.getRowProcessor();
				buttonAction = "";
			}
			
			// Web API modules get empty SQL rather than null when nothing is carried over.
			if (null == orgSql && m.isWebAPI()) {
				orgSql = "";
			}
			SqlQuery q = queryFile.addDiscoveryQuery(namedGroup, platform, schema, orgSql, origColProcs, origRowProcessor, type, ot == null ? null : ot.getPath());
			populateDiscoveryQueryListbox(namesLB, m, q, type, ot);
			rebuildDiscoveryAddPopup(m, namesLB, type, ot);
			Events.postEvent("onSelect", namesLB, null);
			ZKUtils.logUserAction("add " + type + " query", (q.getSchema() == null ? "Any Schema" : q.getSchema()) + " to " + m.getName());
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Rebuilds the rows from the query file. Queries are grouped by metric path in first-seen
	 * order, and each group is sorted by the file's comparator. A row is reselected only if it
	 * holds the same object as selected.
	 */
	private void populateDiscoveryQueryListbox(Listbox lb, Module m, SqlQuery selected, SqlQueryFile.QueryType type, ObjectType ot) {
		String typePath = null;
		boolean hasPlatformCol = false;
		if (ot != null) {
			typePath = ot.getPath();
			hasPlatformCol = !ot.isTopLevel();
		}
		
		lb.getItems().clear();
		Map<String, List<SqlQuery>> nameMap = new LinkedHashMap<String, List<SqlQuery>>();
		
		for (SqlQuery q : m.getQueryFile().getQueries(typePath, type)) {
			List<SqlQuery> set = nameMap.get(q.getMetricPath());
			if (set == null) {
				set = new ArrayList<SqlQuery>();
				nameMap.put(q.getMetricPath(), set);
			}
			set.add(q);
		}
		
		Listitem selectedItem = null;
		for (Map.Entry<String, List<SqlQuery>> e : nameMap.entrySet()) {
			Collections.sort(e.getValue(), m.getQueryFile().getNamedPropComparator());
			for (SqlQuery q : e.getValue()) {
				Listitem li = new Listitem();
				li.setValue(q);
				new Listcell(q.getMetricPath()).setParent(li);
				if (hasPlatformCol) {
					String platform = q.getPlatform();
					if (platform == null) {
						platform = "all";
					}
					new Listcell(platform).setParent(li);
				}
				String schemaLabel = q.getSchema() == null ? "Any Schema" : "At least " + q.getSchema();
				// "**" marks a user-created query and "*" a user-modified one; created takes
				// precedence.
				if (m.getQueryFile().isUserCreated(q, type, typePath)) {
					schemaLabel += "**";
				} else if (m.getQueryFile().isUserModified(q, type, typePath)) {
					schemaLabel += "*";
				}
				Listcell lc = new Listcell(schemaLabel);
				lc.setParent(li);
				
				if (q == selected) {
					selectedItem = li;
				}
				li.setParent(lb);
			}
		}
		if (selectedItem != null) {
			lb.selectItem(selectedItem);
		}
	}

}
