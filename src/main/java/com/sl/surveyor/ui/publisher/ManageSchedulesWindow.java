/*
 * Runs the schedule administration window: a three-level tree on the left (root, categories,
 * schedules) and a tabbed detail area in the center that is rebuilt whenever the selection
 * changes. Menu and popup actions open modal dialogs from zul pages, write the result to the
 * ScheduleStore and then publish an asynchronous schedule event. The composer listens for those
 * same events through a DesktopObserver and updates the tree in handleEvent, so most tree changes
 * happen when the event arrives rather than inside the action itself. Schedule items exist only
 * under open categories; they are loaded when a category opens and discarded when it closes. The
 * center region also stores the last chosen tab label, and requiredProps holds the required inputs
 * of the schedule currently shown.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleCategoryCreateEvent;
import com.sl.surveyor.publisher.ScheduleCategoryDeleteEvent;
import com.sl.surveyor.publisher.ScheduleCategoryEvent;
import com.sl.surveyor.publisher.ScheduleCategoryRenameEvent;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.ScheduleImportEvent;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewCreateEvent;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewEvent;
import com.sl.surveyor.publisher.ScheduleViewMoveEvent;
import com.sl.surveyor.publisher.ScheduleViewRenameEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.EmailServerUpdateEvent;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.NameWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.West;
import org.zkoss.zul.Window;

/**
 * The fields rootTI, tree, center, west and fileNewScheduleMI are never assigned in this class,
 * yet doAfterCompose and the handlers use them as already set, so they come from the composed
 * page.
 */
public class ManageSchedulesWindow extends SurveyorForwardComposer  {

	private static final Logger logger = Logger.getLogger(ManageSchedulesWindow.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Root of the tree. Its Treechildren hold one item per category, and each category item holds
	 * schedule items only while it is open.
	 */
	private Treeitem rootTI;
	private Tree tree;
		
	/**
	 * Each show method clears this region and builds a new Tabbox in it. It also carries the
	 * LAST_SELECTED_SCHEDULE_TAB and "opened_report_events" attributes from one rebuild to the
	 * next.
	 */
	private Center center;
	/**
	 * Invalidated whenever a category item opens or closes, so the side panel redraws after its
	 * tree changes.
	 */
	private West west;
	
	/**
	 * Tree items and list items name their context menu through these ids, so each id must match
	 * one of the Menupopups appended in doAfterCompose or in showDescriptionTab.
	 */
	private static final String POPUP_ROOT = "rootPopup";
	private static final String POPUP_SCHEDULE = "schedulePopup";	
	private static final String POPUP_DISABLED_SCHEDULE = "dsiabledSchedulePopup";
	private static final String POPUP_CATEGORY = "categoryPopup";
	private static final String EDIT_INSTANCE = "editInstancePopup";
	private static final String DELETE = "Delete";
	
	/**
	 * Taken from App in doAfterCompose before the first tree build. showSummaryReport does nothing
	 * while it is still null.
	 */
	private ScheduleStore ss;
	/**
	 * Set by showSchedule only. showCategory and showSummaryReport use a local tab of the same
	 * name.
	 */
	Tab historyTab;

	//Menu items on window
	private Menuitem fileNewScheduleMI;
	
	Map<Object,Treeitem> treeItemMap = new HashMap<Object,Treeitem>();
	public static final String VIEW_CHANGED = "changed";
	/**
	 * Length limit passed to every NameWindow used for creating or renaming categories and
	 * schedules.
	 */
	private static final Integer MAX_NAME_LENGTH = 100;
	/**
	 * Key of the center attribute that holds the label of the last selected tab. When the center
	 * is rebuilt, a tab with the same label is selected again, so moving between schedules keeps
	 * the user on History or Description.
	 */
	private static final String LAST_SELECTED_SCHEDULE_TAB = "current-schedule-tab";
	/**
	 * Shared with every HistoryTabpanel. The windows held here are detached on an import event, in
	 * cleanup and in destroy.
	 */
	private Map<String, Window> contentWindows;
	/**
	 * Wraps handleEvent for this desktop. It is registered for each event class in doAfterCompose
	 * and removed again in cleanup.
	 */
	private DesktopObserver dob;
	/**
	 * Identity marker for events this composer publishes. editScheduleInstance puts it on a
	 * ScheduleViewUpdateEvent, and handleEvent compares it with == to skip its own redraw.
	 */
	SurveyorForwardComposer thisWindow;
	/**
	 * Required input properties of the view behind the schedule shown in the description tab. It
	 * is replaced each time showDescriptionTab runs, and every row rendering reads it through
	 * getInputValidationStatus.
	 */
	private Map<String,String> requiredProps;
	/**
	 * error means a required input is missing or there are fewer inputs than required ones.
	 * warning means extra inputs exist beyond the required ones and summary-type. valid means the
	 * counts match.
	 */
	public static enum ValidInputStatus {error, warning, valid};

	/**
	 * The order of steps matters. The checks run first, the popups must exist before any tree item
	 * refers to their ids, and the store must be loaded before the first tree build. The event
	 * listeners are registered last, once the tree they update exists.
	 */
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);
		ScheduleAdministrationPolicy.requireMutation();
		
		thisWindow = this;
		// Appending the popups to self makes their ids resolvable for the context set on the root,
		// category and schedule items.
		self.appendChild(createRootPopup());
		self.appendChild(createSchedulePopup());
		self.appendChild(createDisabledSchedulePopup());
		self.appendChild(createCategoryPopup());

		ss = App.getScheduleStore();
		// With no categories in the store there is nowhere to put a new schedule, so the menu item
		// starts disabled.
		if (ss.getCategories().isEmpty()) {
			fileNewScheduleMI.setDisabled(true);
		}
		rebuildScheduleTree();

		// The tree has exactly three levels. The root shows the summary report, a direct child of
		// the root is a category, and anything deeper is treated as a schedule.
		tree.addEventListener("onSelect", new EventListener() {
			public void onEvent(Event event) throws Exception {
				Treeitem ti = tree.getSelectedItem();
				if (ti == rootTI)
					showSummaryReport();
				else if(ti.getParentItem()==rootTI) {
					showCategory(ti);
				}
				else{
					showSchedule();
				}
			}
		});
		// The root's context is set here rather than in rebuildScheduleTree, because rebuilding
		// replaces only the root's children and not the root itself.
		rootTI.setContext(POPUP_ROOT);
		
		// Created before the observer is registered, so an import event handled in handleEvent
		// always finds a map to iterate.
		contentWindows = new HashMap<String, Window>();
		dob = new DesktopObserver(comp.getDesktop(), new Observer() {
			public void update(Observable o, Object event) {
				handleEvent((com.sl.surveyor.event.Event<?>) event);
			}
		});
		// handleEvent has a branch for each of the event classes registered here.
		Events.addEventListener(ScheduleCategoryCreateEvent.class, dob);
		Events.addEventListener(ScheduleCategoryDeleteEvent.class, dob);
		Events.addEventListener(ScheduleCategoryRenameEvent.class, dob);
		Events.addEventListener(ScheduleViewCreateEvent.class, dob);
		Events.addEventListener(ScheduleViewDeleteEvent.class, dob);
		Events.addEventListener(ScheduleViewRenameEvent.class, dob);
		Events.addEventListener(ScheduleViewUpdateEvent.class, dob);
		Events.addEventListener(ScheduleViewMoveEvent.class, dob);
		Events.addEventListener(ScheduleImportEvent.class, dob);
		Events.addEventListener(EmailServerUpdateEvent.class, dob);
		Events.addEventListener(ViewEvent.class, dob);

	}

	/**
	 * Removing the category items also drops any open schedule items under them. Categories are
	 * then added back closed, in case-insensitive name order. Names that are equal ignoring case
	 * count as duplicates in the TreeSet, so for "Sales" and "sales" only the first one added gets
	 * a node.
	 */
	private void rebuildScheduleTree() {
		
		rootTI.getTreechildren().getChildren().clear();
		
		Collection<ScheduleCategory> sortedCategories = new TreeSet<ScheduleCategory>(new Comparator<ScheduleCategory>() {

			public int compare(ScheduleCategory o1, ScheduleCategory o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
			
		});
		sortedCategories.addAll(ss.getCategories());
		
		for (ScheduleCategory cat: sortedCategories) {
			Treeitem catTI = createCategoryTreeNode(cat);
			catTI.setParent(rootTI.getTreechildren());
		}
		
	}
	
	/**
	 * Builds a closed category item with an empty children container. Schedules are loaded by the
	 * onOpen listener each time the item opens and removed when it closes, so an open category
	 * always shows the store's state as of its last opening plus whatever handleEvent has changed
	 * since.
	 */
	private Treeitem createCategoryTreeNode(ScheduleCategory cat) {
		final Treeitem catTI = new Treeitem();
		catTI.setContext(POPUP_CATEGORY);
		catTI.setImage("/images/Folder Open Flat 16 n g.gif");
		catTI.setLabel(cat.getName());
		catTI.setValue(cat);
		catTI.setOpen(false);
		
		// The empty Treechildren lets the item open. It also gives findScheduleTreeitem and
		// createScheduleTreeNode(ti, rs) a container to search and append to.
		Treechildren catTC = new Treechildren();
		catTC.setParent(catTI);
		
		treeItemMap.put(cat.getName(), catTI);
		
		catTI.addEventListener("onOpen", new EventListener() {

			@Override
			public void onEvent(Event ev) throws Exception {
				west.invalidate();
				OpenEvent event = (OpenEvent) ev;
				if (event.isOpen()) {
					
					// Schedules are ordered case-insensitively. As with categories, names that
					// differ only in case collapse to a single entry in this TreeSet.
					Collection<ReportSchedule> catSchedules = new TreeSet<ReportSchedule>(new Comparator<ReportSchedule>() {
						public int compare(ReportSchedule v1, ReportSchedule v2) {
							return v1.getName().compareToIgnoreCase(v2.getName());
						}
						
					});
				
					// The category id is read from the item's value at open time, and that id is
					// the key used to load its schedules.
					ScheduleCategory category = (ScheduleCategory) catTI.getValue();
					catSchedules.addAll(ss.getAllSchedules(category.getId()));
					
					for (ReportSchedule rs: catSchedules) {
						Treeitem scheduleTI = createScheduleTreeNode(rs);
						catTC.appendChild(scheduleTI);
					}
				}
				else {
					// Every schedule item is removed on close, so the next open reloads from the
					// store instead of reusing stale items.
					while (catTC.getChildren().size() > 0) {
						Treeitem scheduleTI = (Treeitem) catTC.getFirstChild();
						treeItemMap.remove(scheduleTI.getValue());
						scheduleTI.setParent(null); // this will detach the Component from view.
					}
				}
			}
			
		});
		
		return catTI;
	}

	/**
	 * The label constructor builds the row and its first cell, and setTreeStatus reads that cell.
	 * The cell's style, the context menu and the icon all follow the schedule's state.
	 */
	protected Treeitem createScheduleTreeNode(ReportSchedule rs) {
		Treeitem rsTI = new Treeitem(rs.getName(), rs);
		
		setTreeStatus(rs, rsTI);
		
		return rsTI;
	}
	
	/**
	 * Assumes the item already has a row with at least one cell, which the Treeitem(label, value)
	 * constructor provides.
	 */
	private Treecell getTreeCell(Treeitem ti) {
		return (Treecell) ti.getTreerow().getChildren().get(0);
	}
	
	
	private Component createRootPopup() {
		Menupopup ret = new Menupopup();
		ret.setId(POPUP_ROOT);
		
		Menuitem mi = new Menuitem("New Category");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
				createNewScheduleCategory();
			}
		});

		
		return ret;
	}
	
	/**
	 * Every handler acts on tree.getSelectedItem() at click time, not on any item captured when
	 * the popup was built, because this single popup is shared by all enabled schedule items.
	 */
	private Component createSchedulePopup() {
		Menupopup ret = new Menupopup();
		ret.setId(POPUP_SCHEDULE);
		
		Menuitem mi = new Menuitem("Edit Schedule");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				Treeitem ti = tree.getSelectedItem();
				ReportSchedule s = (ReportSchedule) (ti == null ? null : ti.getValue());
				editSchedule(s);
			}
		});
		
		mi = new Menuitem("New Instance");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				Treeitem ti = tree.getSelectedItem();
				createNewScheduleInstance(ti);
			}
		});
		
		mi = new Menuitem("Rename");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
				renameSchedule();
			}
		});
		
		mi = new Menuitem(DELETE);
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				deleteSchedule();
			}
		});
		
		mi = new Menuitem("Move");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
				moveSchedule();
			}
		});
		
		return ret;
	}
	
	/**
	 * Assigned by setTreeStatus to permanently disabled schedules. Deleting is the only action
	 * offered for them.
	 */
	private Component createDisabledSchedulePopup() {
		Menupopup ret = new Menupopup();
		ret.setId(POPUP_DISABLED_SCHEDULE);
		
		Menuitem mi = new Menuitem(DELETE);
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				deleteSchedule();
			}
		});
		
		return ret;
	}
	
	/**
	 * Shared by all category items. Each handler passes the currently selected tree item to the
	 * action.
	 */
	private Component createCategoryPopup() {
		Menupopup ret = new Menupopup();
		ret.setId(POPUP_CATEGORY);
		
		Menuitem mi = new Menuitem("New Schedule");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				
				createNewSchedule(tree.getSelectedItem());
				
			}
		});
		
		mi = new Menuitem("Rename");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
				renameCategory(tree.getSelectedItem());
			}
		});
		
		mi = new Menuitem(DELETE);
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
				deleteCategory (tree.getSelectedItem());
			}
		});
		
		mi = new Menuitem("Run All");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
				runAll(tree.getSelectedItem());
			}
		});
		
		return ret;
	}
	



	/**
	 * Replaces the center with Description and History tabs for the selected schedule. handleEvent
	 * calls it again whenever the shown schedule may have changed, so it must rebuild everything
	 * from the store rather than patch the existing tabs.
	 */
	protected void showSchedule() throws Exception{
		center.getChildren().clear();
		final Tabbox tabbox = new Tabbox();
		tabbox.setParent(center);
		tabbox.setHflex("true");
		tabbox.setVflex("true");
		ReportSchedule rs = (ReportSchedule) (tree.getSelectedItem()==null?null:tree.getSelectedItem().getValue());
		if(rs==null) {
			//no schedule selected: clear the central region so nothing rendered before stays visible
			showNull();
		}
		else {
			Tabs tabs = new Tabs();
			tabs.setParent(tabbox);
			
			// The label of each newly selected tab is stored on center, which outlives this
			// Tabbox, so the next rebuild can select the same tab.
			tabbox.addEventListener("onSelect", new EventListener(){
				@Override
				public void onEvent(Event event) throws Exception {
					center.setAttribute(LAST_SELECTED_SCHEDULE_TAB, tabbox.getSelectedTab().getLabel());
					
				}
			});
			
			// Each rebuild starts with a new empty set under this attribute, replacing the one
			// left by the previous content.
			center.setAttribute("opened_report_events", new HashSet<String>());
			
			Tabpanels tabPanels = new Tabpanels();
			tabPanels.setParent(tabbox);
			final Tab descriptionTab = new Tab("Description");
			descriptionTab.setParent(tabbox.getTabs());
			Tabpanel descriptionTP = showDescriptionTab(rs);
			descriptionTP.setParent(tabbox.getTabpanels());
			
			//history tab. which shows the run history of the report.
			historyTab = new Tab("History");
			historyTab.setParent(tabbox.getTabs());
			Tabpanel historyTP = new HistoryTabpanel(rs, ss, center, contentWindows);
			historyTP.setParent(tabbox.getTabpanels());
			
			// When the remembered label matches neither tab, no tab is selected explicitly here.
			if(descriptionTab.getLabel().equals(center.getAttribute(LAST_SELECTED_SCHEDULE_TAB))) {
				descriptionTab.setSelected(true);			
			}
			else if (historyTab.getLabel().equals(center.getAttribute(LAST_SELECTED_SCHEDULE_TAB))) {
				historyTab.setSelected(true);			
			}
		}
	}
	
	
	/**
	 * Same layout as showSchedule, but the History tab covers every schedule that findAll returns
	 * for an example schedule carrying only this category. Description is the default when no
	 * remembered label matches.
	 */
	protected void showCategory(Treeitem ti) throws Exception {
		center.getChildren().clear();
		final Tabbox tabbox = new Tabbox();
		tabbox.setParent(center);
		tabbox.setHflex("true");
		tabbox.setVflex("true");
		Tabs tabs = new Tabs();
		tabs.setParent(tabbox);
		
		tabbox.addEventListener("onSelect", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				center.setAttribute(LAST_SELECTED_SCHEDULE_TAB, tabbox.getSelectedTab().getLabel());
				
			}
		});
		
		center.setAttribute("opened_report_events", new HashSet<String>());
		
		Tabpanels tabPanels = new Tabpanels();
		tabPanels.setParent(tabbox);
		final Tab descriptionTab = new Tab("Description");
		descriptionTab.setParent(tabbox.getTabs());
		Tabpanel descriptionTP = showCatDescriptionTab(ti);
		descriptionTP.setParent(tabbox.getTabpanels());
		
		//history tab. which shows the run history of the report.
		Tab historyTab = new Tab("History");
		historyTab.setParent(tabbox.getTabs());
		String catName = ti.getLabel();
		// The example schedule carries only the category. findAll receives it as the pattern to
		// match.
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory((ScheduleCategory)ti.getValue());
		Collection<ReportSchedule> schedules = ss.findAll(example);
		
		Tabpanel historyTP = new HistoryTabpanel(schedules, catName, ss, center, contentWindows);
		historyTP.setParent(tabbox.getTabpanels());
		
		if(descriptionTab.getLabel().equals(center.getAttribute(LAST_SELECTED_SCHEDULE_TAB))) {
			descriptionTab.setSelected(true);			
		}
		else if (historyTab.getLabel().equals(center.getAttribute(LAST_SELECTED_SCHEDULE_TAB))) {
			historyTab.setSelected(true);			
		}
		else {
			descriptionTab.setSelected(true);			
		}
		
	}


	/**
	 * @param ti
	 * @return Tabpanel showing all inner report schedules with option to activate or disable
	 */
	private Tabpanel showCatDescriptionTab(Treeitem ti) {
		final Tabpanel defTP = new Tabpanel();

		final Vlayout vb = new Vlayout();
		vb.setVflex("true");
		vb.setHflex("true");
		vb.setStyle("overflow:auto;text-align:left");
		vb.setParent(defTP);
		Toolbar toolbar = new Toolbar();
		
		ScheduleCategory cat = (ScheduleCategory) ti.getValue();
		Label toolbarLabel = new Label("Category : "+cat.getName());
		toolbarLabel.setParent(toolbar);
		toolbar.setParent(vb);
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory(cat);
		List<ReportSchedule> schedules = ss.findAll(example);
		Collections.sort(schedules, new Comparator<ReportSchedule>() {

			@Override
			public int compare(ReportSchedule o1, ReportSchedule o2) {
				return o1.getName().compareTo(o2.getName());
			}
				
		});
		Set<Checkbox> cbs = new HashSet<Checkbox>();
		
		if(schedules.isEmpty()) {
			Label title = new Label ("There are no schedules in this category");
			title.setStyle("font-weight:bold");
			title.setParent(vb);
			//there is no report schedules in this category
		}
		else {
			Label title = new Label ("Enable/Disable schedules in this category");
			title.setStyle("font-weight:bold");
			title.setParent(vb);
			for(ReportSchedule rs: schedules) {
				
				// Permanently disabled schedules get no checkbox. A category holding only such
				// schedules therefore shows the Enable/Disable title with no boxes under it.
				if (!rs.isPermanentlyDisabled()) {
					final Checkbox cb = new Checkbox(rs.getName());
					cb.setChecked(rs.isEnabled());
					// The schedule is stored on the checkbox itself, and the listener reads it
					// back from there when the box is toggled.
					cb.setAttribute("schedule", rs);
					cb.addEventListener("onCheck", new EventListener(){
	
						@Override
						public void onEvent(Event event) throws Exception {
							CheckEvent ce = (CheckEvent) event;
							
							ReportSchedule rs = (ReportSchedule) cb.getAttribute ("schedule");
							updateScheduleEnabled (rs, ce.isChecked());
							
							// The update event lets handleEvent restyle the schedule's tree item
							// to match its new enabled state.
							Events.throwEventAsynch(new ScheduleViewUpdateEvent (rs));
						}
						
					});
					cbs.add(cb);
					cb.setParent(vb);
				}
			}
			
		}
		return defTP;
	}
	
	/**
	 * Builds the schedule's property grid, its instance list with a context menu and action icons,
	 * and the Edit and Run buttons. Listeners capture rs and targets, so they keep acting on the
	 * schedule as it was when this tab was built, until the next showSchedule replaces it.
	 */
	private Tabpanel showDescriptionTab(ReportSchedule rs) {
		final Tabpanel defTP = new Tabpanel();

		final Vbox vb = new Vbox();
		vb.setHflex("true");
		vb.setVflex("true");
		vb.setParent(defTP);
		Toolbar toolbar = new Toolbar();
		toolbar.setHflex("true");
		if (rs.isPermanentlyDisabled()) {
			Label toolbarLabel = new Label("Schedule : "+rs.getCategory()+"/"+rs.getName()+" : is not valid");
			toolbarLabel.setParent(toolbar);
			toolbar.setParent(vb);
		}
		else {
			String status = "enabled";
			if (!rs.isEnabled()) {
				status = "disabled";
			}
			Label toolbarLabel = new Label("Schedule : "+rs.getCategory()+"/"+rs.getName()+" : "+status);
			
			toolbarLabel.setParent(toolbar);
			toolbar.setParent(vb);
		}
		
		// For example, 5 targets of which 3 are enabled give the label "Instances: 5 total (3
		// active)".
		int numberOfActiveInstances = 0;
		List<ReportTarget> instances = ss.getTargets(rs);
		for (ReportTarget rt: instances) {
			if (rt.isEnabled()) {
				numberOfActiveInstances++;
			}
		}
		int numberOfInstances = instances.size();
		
		Grid grid = new Grid();
		grid.setParent(vb);
		grid.setHflex("true");
		grid.setVflex("true");
		
		Columns cols = new Columns();
		cols.setHflex("true");
		cols.setParent(grid);
		cols.setSizable(true);
		
		Column propColumn = new Column("Property");
		propColumn.setParent(cols);
		Column valueColumn = new Column("Value");
		valueColumn.setParent(cols);
	
		
		Rows rows = new Rows();
		
		Row row = new Row();
		new Label("Surveyor Category Name").setParent(row);
		// A permanently disabled schedule shows "Not Set" instead of looking up its view.
		// Otherwise the view is loaded by the schedule's view id, and its category and name are
		// shown.
		if (rs.isPermanentlyDisabled()) {
			
			Label warnL = new Label("Not Set");
			warnL.setStyle("color:red; font-style:italic");
			warnL.setParent(row);

		}
		else {
			ViewInfo vi = App.getViews().getViewWithCategory(rs.getViewId());
			new Label(vi.getCategory().getName()).setParent(row);
		}
		row.setParent(rows);
		
		
		row = new Row();
		new Label ("Surveyor View Name").setParent(row);
		if (rs.isPermanentlyDisabled()) {
			Hbox viewHB = new Hbox();
			viewHB.setParent(row);
			Label warnL = new Label("Not Set");
			warnL.setStyle("color:red; font-style:italic");
			warnL.setParent(viewHB);
			new Space().setParent(viewHB);
			Image newI = new Image ("/images/Import Doc 16 n p.png");
			newI.setClass("link");
			// Opens the reassign_view dialog for the schedule selected in the tree. When a view is
			// chosen, the schedule is stored with the new view id and an update event is
			// published, so handleEvent redraws this tab.
			newI.addEventListener("onClick", new EventListener() {
				
				@SuppressWarnings("unchecked")
				public void onEvent(Event event) throws Exception {
					Treeitem ti = tree.getSelectedItem();
					if (ti==null) return;
					ReportSchedule rs = (ReportSchedule) ti.getValue();
					
					Map<String, Object> args = new HashMap<String, Object>(1);
					args.put("schedule", rs);
					Window w = (Window) Executions.createComponents ("reassign_view.zul", null, args);
					w.setPage(self.getPage());
					ZKUtils.doModal(w);
					if (!ZKUtils.isCancelled(w, "view")) {
						ViewInfo vi = (ViewInfo) w.getAttributes().get("view");
						reassignSchedule(rs, vi.getId());
						Events.throwEventAsynch(new ScheduleViewUpdateEvent (rs));
						ZKUtils.logUserAction(ZKUtils.getUserName(),"Reassign View", "Schedule "+rs.getName()+ " is reassigned to "+vi.getName());
					}
				}
			});
			newI.setTooltiptext("Click to set the view");
			newI.setParent(viewHB);
		}
		else {
			ViewInfo vi = App.getViews().getViewWithCategory(rs.getViewId());
			new Label(vi.getName()).setParent(row);
		}
		row.setParent(rows);
		
		
		row = new Row();
		new Label("Report Frequency").setParent(row);
		new Label(rs.getRunFrequency().toString()).setParent(row);
		row.setParent(rows);
		
		row = new Row();
		new Label("Report Title").setParent(row);
		new Label(rs.getTitleTemplate()).setParent(row);
		row.setParent(rows);
		
		row = new Row();
		new Label("Status").setParent(row);
		String status = "enabled";
		if (!rs.isEnabled()) {
			
			status = "disabled";
		}
		new Label(status).setParent(row);
		row.setParent(rows);
		
		// After the reverse, index 0 holds the last event the store returned, and that event is
		// shown as the last run.
		List<ReportEvent> events = ss.getReportEvents(rs.getId());
		if(!events.isEmpty()) {
			
			Collections.reverse(events);
			ReportEvent firstEvent = events.get(0);
			ReportEventInfo rei = new ReportEventInfo(rs, firstEvent);
			if(rei != null) {
				row = new Row();
				new Label("Last Run At").setParent(row);
				String runAt = "";
				runAt = SimpleDateFormat.getDateTimeInstance().format(rei.getRunAt());
				new Label(runAt).setParent(row);
				row.setParent(rows);
				
				row = new Row();
				new Label("Last Run Status").setParent(row);
				// The image starts with an empty source, and only fatal, warn and success set one.
				// Any other status leaves the cell without a picture.
				Image statusImage = new Image("");
				if (rei.getStatus() == ReportEventInstanceStatus.fatal) {
					statusImage.setSrc("/images/fatal.gif");
				}
				else if (rei.getStatus() == ReportEventInstanceStatus.warn) 
					statusImage.setSrc("/images/warn.gif");
				else if (rei.getStatus() == ReportEventInstanceStatus.success)
					statusImage.setSrc("/images/ok.gif");
				statusImage.setParent(row);
				row.setParent(rows);
			}
		}
		
		row = new Row();
		new Label("Next Run At").setParent(row);
		Hbox nextRunAtHB = new Hbox();
		nextRunAtHB.setParent(row);
		Label nextRunAtL = new Label();
		boolean warn = false;
		String nextRunAtToolTip ="";
		// Only one reason is shown, checked in this order: scheduling disabled, then maintenance
		// mode, then a disabled schedule. The next run time is still displayed, in italics with a
		// warning icon carrying the reason.
		if (App.getSystemStatus().getMode() == SystemStatus.Mode.NOSCHEDULING) {
			nextRunAtToolTip = "Scheduling is Disabled";
			warn = true;
		} else if (App.getSystemStatus().getMode() == SystemStatus.Mode.MAINTENANCE) {
			nextRunAtToolTip = "Maintenance mode";
			warn = true;
		} else if (!rs.isEnabled()) {
			nextRunAtToolTip = "This Schedule is Disabled";
			warn = true;
		}

		nextRunAtL.setValue(SimpleDateFormat.getDateTimeInstance().format(
				rs.getNextScheduledTime()));
		nextRunAtL.setParent(nextRunAtHB);
		if (warn) {
			Image warnImage = new Image("/images/Alert or Warning 2 16 n p.png");;
			nextRunAtL.setStyle("font-style:italic");
			warnImage.setTooltiptext(nextRunAtToolTip);
			warnImage.setParent(nextRunAtHB);
		}
		row.setParent(rows);
		
		rows.setParent(grid);
		
		Separator sp = new Separator();
		sp.setParent(vb);
		Hbox hb = new Hbox();
		hb.setHflex("true");
		hb.setParent(vb);
		
		Label lab = new Label("Instances: "+numberOfInstances+" total ("+numberOfActiveInstances+" active)");
		lab.setParent(hb);
		
		Space space = new Space();
		space.setSpacing("2px");
		space.setParent(hb);

		if (!rs.isPermanentlyDisabled()) {
			Image newI = new Image ("/images/new.gif");
			newI.setClass("link");
			newI.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					Treeitem ti = tree.getSelectedItem();
					createNewScheduleInstance(ti);
				}
			});
			newI.setTooltiptext("click to create new instance");
			newI.setParent(hb);
		}
		

		// Created before the context menu so that the menu handlers can capture it and read its
		// selected row.
		final Listbox lb = new Listbox();
	
		final List<ReportTarget> targets = ss.getTargets(rs);
		
		final Menupopup mp = new Menupopup();
		mp.setParent(hb);
		// Every instance row sets its context to this id, so right-clicking a row opens this popup
		// with that row selected.
		mp.setId(EDIT_INSTANCE);
		Menuitem mi = new Menuitem("Edit Instance");
		mi.setParent(mp);
		if (rs.isPermanentlyDisabled()) {
			mi.setDisabled(true);
		}
		// On a successful edit, the target is reloaded by id and the row's cells are replaced in
		// place. The update event that editScheduleInstance tags with this composer is then
		// ignored by handleEvent, so the whole tab is not rebuilt.
		mi.addEventListener("onClick", new EventListener() {
			
			public void onEvent(Event event) throws Exception {
				Listitem selectedItem = lb.getSelectedItem();
				ReportTarget t = (ReportTarget) selectedItem.getValue();
				
				Integer id = t.getId();
				boolean updated = editScheduleInstance(rs, t);
				if (updated) {
					ReportTarget instance = ss.getTarget(id);
					selectedItem.getChildren().clear();
					selectedItem.invalidate();
					selectedItem.setValue(instance);
					renderReportTargetItem (selectedItem, rs, targets, instance);
				}
			}
		});
		
		// Edit and Clone are disabled for a permanently disabled schedule, but Delete stays
		// available.
		mi = new Menuitem("Clone");
		mi.setParent(mp);
		if (rs.isPermanentlyDisabled()) {
			mi.setDisabled(true);
		}
		mi.setTooltiptext("Create instances like this one but with different inputs");
		mi.addEventListener("onClick", new EventListener() {
			
			public void onEvent(Event event) throws Exception {
				ReportTarget t = (ReportTarget) lb.getSelectedItem().getValue();
				cloneNewInstance(rs, t, targets);
				
			}
		});
		
		mi = new Menuitem(DELETE);
		mi.setParent(mp);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {

				ReportTarget t = (ReportTarget) lb.getSelectedItem().getValue();
				deleteTarget (rs,t);;
			}
		});
		
		
		lb.setHflex("true");
		lb.setVflex("true");
		Listhead lh = new Listhead();
		lh.setParent(lb);
		
		// Each sortable header sorts on the named property of the row's ReportTarget. The seven
		// headers must stay in the same order as the seven cells that renderReportTargetItem
		// creates.
		createListboxHeader("Title", "title", "20%").setParent(lh);
		createListboxHeader("Destination", "destination", "20%").setParent(lh);
		createListboxHeader("Option", "repOption", "10%").setParent(lh);
		createListboxHeader("Format", "format", "10%").setParent(lh);
		Listheader fileNameHeader = createListboxHeader("File Name", "fileName", "20%");
		fileNameHeader.setTooltiptext("for PDF or MS Word");
		fileNameHeader.setParent(lh);
		createListboxHeader("Status", "enabled", "8%").setParent(lh);
		createListboxHeader("Action", null, "12%").setParent(lh);
		
		lb.setParent(vb);
		
		// requiredProps must be set before the model and renderer below are attached, because
		// every rendered row reads it through getInputValidationStatus. Without a view there is
		// nothing to look it up from, so an empty map is used.
		if (!rs.isPermanentlyDisabled()) {
			requiredProps = App.getViews().getViewWithCategory(rs.getViewId()).getRequiredProperties();
		}
		else {
			requiredProps = new HashMap<String, String>();
		}
		// The renderer draws each target through renderReportTargetItem, which reads requiredProps
		// as set just above.
		ListModelList reportTargetsModel = new ListModelList(targets);
		lb.setModel(reportTargetsModel);
		lb.setItemRenderer(new ListitemRenderer() {
			public void render(final Listitem item, final Object data, int index) throws Exception {
				renderReportTargetItem (item, rs, targets, (ReportTarget) data);
			}
		});

		hb = new Hbox();
		hb.setParent(vb);
		
		Button editB =  new Button("Edit Schedule");
		editB.addEventListener("onClick",new EventListener() {
			
			public void onEvent(Event event) throws Exception {
				
				editSchedule(rs);
				
			}
		});
		editB.setParent(hb);
		
		// Running and editing are both blocked for a permanently disabled schedule.
		Button runB =  new Button("Run Report Now");
		if(rs.isPermanentlyDisabled()) {
			editB.setDisabled(true);
			runB.setDisabled(true);
		}
		runB.addEventListener("onClick",new EventListener() {
			public void onEvent(Event event) throws Exception {
				// The report runs on the worker service, and the confirmation is shown straight
				// away without waiting for it. A failed run is only logged. The update event is
				// marked as a user run-now.
				App.getWorkerService().execute(new Runnable() {
					public void run() {
						try {
							rs.generateReport(null);
						} catch (Exception e) {
							logger.warn("Problems generating report: " + e.getMessage());
							logger.debug("", e);
						}
					}
				});
				Messagebox.show("The schedule has been submitted.\nSee History tab for more detail.", "Run Schedule Now", Messagebox.OK, Messagebox.INFORMATION);
				ScheduleViewUpdateEvent sve = new ScheduleViewUpdateEvent (rs);
				sve.setUserRunNow();
				Events.throwEventAsynch(sve);
			}
		});
		runB.setParent(hb);		
		return defTP;
	}


	/**
	 * Fills a list item with seven cells in header order: title, destination, option, format, file
	 * name, status and action. Apart from the store write inside getInputValidationStatus, it
	 * changes only the target object in memory, and the edit handlers call it again to redraw one
	 * row in place.
	 */
	private void renderReportTargetItem(Listitem li, ReportSchedule rs, List<ReportTarget> targets, ReportTarget data) {

		String enabledStr = "enabled";
		String statusIcon = "Appointment 16 n p8.png";
		
		li.setValue(data);
		li.setContext(EDIT_INSTANCE);
		
		// The file destination is used only for the file option. Every other option, including
		// file_and_email, shows the email destination.
		String dest = (data.getRepOption() == ReportTarget.ReportOption.file?data.getFileDestination():data.getEmailDestination());
		
		if (!data.isEnabled()) {
			enabledStr = "disabled";
			statusIcon = "Appointment 16 d p8.png";
		}
		
		// The title is built from the schedule before it is read for the title cell.
		data.buildTitle(rs);
		
		// A target with an empty destination gets the displayed one copied in, only on this object
		// in memory.
		if (data.getDestination()==null || data.getDestination().length() < 1) {
			data.setDestination(dest);
		}
		
		// This call can write to the store. A target whose inputs lack summary-type is saved with
		// that key added while its row is rendered.
		ValidInputStatus status = getInputValidationStatus(data);
		
		Listcell titleCell = new Listcell();
		titleCell.setParent(li);
		Label titleL = new Label(data.getTitle());
		
		// The title styling follows a fixed priority: a missing view first, then an input error,
		// then a warning. The first match decides the icon and tooltip.
		if(rs.isPermanentlyDisabled()) {
			Image warnImage = new Image("/images/Alert or Warning 2 16 n p.png");
			warnImage.setTooltiptext("The view is not set for the schedule.");
			titleCell.appendChild(warnImage);
			titleCell.appendChild(new Space());
			titleL.setStyle("color:red;font-style:italic");
			titleCell.appendChild(titleL);
		}
	
		else if (status == ValidInputStatus.error) {
			Image warnImage = new Image("/images/Alert or Warning 2 16 n p.png");
			warnImage.setTooltiptext("The current inputs are not compatible with the required inputs.");
			titleCell.appendChild(warnImage);
			titleCell.appendChild(new Space());
			titleL.setStyle("color:red;font-style:italic");
			titleCell.appendChild(titleL);
		}
		
		else if (status == ValidInputStatus.warning) {
			Image warnImage = new Image("/images/Alert or Warning 1 16 n p.png");
			warnImage.setTooltiptext("There are too many inputs defined.");
			titleCell.appendChild(warnImage);
			titleCell.appendChild(new Space());
			titleL.setStyle("font-style:italic");
			titleCell.appendChild(titleL);
		}
		
		else {
			titleCell.appendChild(titleL);
		}

		
		// Long destinations are shortened and the full text goes into the tooltip. A 40-character
		// destination shows its first 28 characters plus "...", while one of 29 characters is
		// shown whole.
		if (dest.length() > 29) {
			Listcell destLC = new Listcell(dest.substring(0, 28)+"...");
			destLC.setTooltiptext(dest);
			destLC.setParent(li);
		} else {
			new Listcell(dest).setParent(li);
		}
		
		Listcell optionCell = new Listcell();
		optionCell.setParent(li);
		// The warning image is created for every row, but addWarnImage attaches it only while the
		// SMTP server is disabled. Rows with the file option never attach it.
		Image warnImage = new Image ("/images/Alert or Warning 1 16 n p.png");
		warnImage.setTooltiptext("Email server is not enabled.");
		Image fileImage = new Image("/images/Save Blue 16 n p.png");
		if (data.getRepOption() == ReportTarget.ReportOption.file) {
			fileImage.setTooltiptext("file");
			optionCell.appendChild(fileImage);
		} else if (data.getRepOption() == ReportTarget.ReportOption.email) {
			Image emailAttachImage = new Image("/images/Email Attachment 16 n p.png");
			emailAttachImage.setTooltiptext("email");		
			optionCell.appendChild(emailAttachImage);
			addWarnImage(optionCell, warnImage);
		} else if (data.getRepOption() == ReportTarget.ReportOption.file_and_email) {
			Image emailAttachImage = new Image("/images/Email Attachment 16 n p.png");
			optionCell.appendChild(fileImage);
			Space space = new Space();
			space.setSpacing("2px");
			optionCell.appendChild(space);
			optionCell.appendChild(emailAttachImage);
			addWarnImage(optionCell, warnImage);
			fileImage.setTooltiptext("file and email");
			emailAttachImage.setTooltiptext("file and email");
		} else {
			Image emailImage = new Image("/images/Mail 16 n p.png");
			optionCell.appendChild(fileImage);
			Space space = new Space();
			space.setSpacing("2px");
			optionCell.appendChild(space);
			optionCell.appendChild(emailImage);
			addWarnImage(optionCell, warnImage);
			fileImage.setTooltiptext("web link only");
			emailImage.setTooltiptext("web link only");
		}
	
		Listcell formatCell = new Listcell();
		formatCell.setStyle("text-align: center");
		formatCell.setParent(li);
		// A format other than pdf, html, word or csv leaves the format cell empty.
		if (data.getFormat() == ReportTarget.Format.pdf) {
			Image pdfImage = new Image("/images/pdf24.png");
			pdfImage.setWidth("16px");
			pdfImage.setTooltiptext("PDF");
			formatCell.appendChild(pdfImage);
		} else if (data.getFormat() == ReportTarget.Format.html) {
			Image htmlImage = new Image("/images/Web Document 16 n p.png");
			htmlImage.setTooltiptext("Html");
			formatCell.appendChild(htmlImage);
		} else if (data.getFormat() == ReportTarget.Format.word){
			Image wordImage = new Image("/images/msword24.png");
			wordImage.setTooltiptext("Word");
			formatCell.appendChild(wordImage);
		} else if (data.getFormat() == ReportTarget.Format.csv){
			Image csvImage = new Image("/images/csv24.png");
			csvImage.setWidth("16px");
			csvImage.setTooltiptext("CSV");
			formatCell.appendChild(csvImage);
		}

		new Listcell(data.getFileName()).setParent(li);

		Listcell imageCell = new Listcell();
		imageCell.setStyle("text-align: center");
		imageCell.setParent(li);
		Image image = new Image("/images/"+statusIcon);
		image.setTooltiptext(enabledStr);
		image.setParent(imageCell);
		
		Listcell actionCell = new Listcell();
		actionCell.setStyle("text-align: center");
		actionCell.setParent(li);
		// Edit and Clone icons appear only when the schedule has a view. The Delete icon is always
		// added.
		if(!rs.isPermanentlyDisabled()) {
			Image editImage = new Image ("/images/Edit 16 n p8.png");
			editImage.setTooltiptext("Edit");
			editImage.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					Integer id = data.getId();
					boolean updated = editScheduleInstance(rs, data);
					if (updated) {
						ReportTarget instance = ss.getTarget(id);
						li.getChildren().clear();
						li.invalidate();
						li.setValue(instance);
						renderReportTargetItem (li, rs, targets, instance);
					}
				}
			});
			actionCell.appendChild(editImage);
			
			
			Space space = new Space();
			space.setSpacing("2px");
			actionCell.appendChild(space);
			
			Image createNewImage = new Image("/images/Add Document 1 16 n p.png");
			createNewImage.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					cloneNewInstance(rs,data, targets);
				}
			});
			createNewImage.setTooltiptext("Clone");
			actionCell.appendChild(createNewImage);
		}
		Image deleteImage = new Image("/images/delete.gif");
		deleteImage.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				deleteTarget (rs, data);
			}
		});
		deleteImage.setTooltiptext(DELETE);
		actionCell.appendChild(deleteImage);
	}
	
	
	/**
	 * The policy check runs before the in-memory flag changes, so the object is not modified when
	 * the check stops the call.
	 */
	protected void updateScheduleEnabled(ReportSchedule schedule,
			boolean enabled) {
		ScheduleAdministrationPolicy.requireMutation();
		schedule.setEnabled(enabled);
		ss.update(schedule);
		
	}

	/**
	 * Assigns the schedule to another view.
	 * @param schedule the schedule to reassign
	 * @param viewId the new view ID
	 */
	protected void reassignSchedule(ReportSchedule schedule, Integer viewId) {
		ScheduleAdministrationPolicy.requireMutation();
		schedule.setViewId(viewId);
		ss.update(schedule);
		
	}


	/**
	 * Strips the summ_type@ and summ_check@ keys, making sure summary-type is present, and ignores
	 * group-filter@ keys. It then compares the remaining inputs with requiredProps. Example: with
	 * required {a, b}, inputs {a, b, summary-type} are valid, {a, b, c, summary-type} give
	 * warning, and {a, summary-type} give error because b is missing.
	 */
	private ValidInputStatus getInputValidationStatus(ReportTarget data) {
		Map<String, Object> params = ServletUtils.convertQueryStringToMap(data.getInputs());
		String summaryVal = null;
		// Iterating a copy of the key set lets keys be removed from params inside the loop. If
		// several summ_type@ keys exist, the last one visited supplies the value.
		for (String key: new HashSet<String>(params.keySet())) {
			if (key.startsWith("summ_type@")) {
				summaryVal = (String) params.remove(key);
			}
			if (key.startsWith("summ_check@")) {
				params.remove(key);
			}
		}
		// When summary-type is missing, it is added with the summ_type@ value, or "false" if there
		// was none. The inputs are then rebuilt and the target saved. After this block params
		// always holds summary-type.
		if (!params.containsKey("summary-type")) {
			if (summaryVal == null) summaryVal = "false";
			params.put("summary-type", summaryVal);
			String newInputs = UIUtils.buildInputStringFromParams(params);
			ScheduleAdministrationPolicy.requirePublishingMutation();
			data.setInputs(newInputs);
			ss.update(data);
		}
		// Group filter keys are dropped before counting, so they never count towards an error or a
		// warning.
		for (String key: new HashSet<String>(params.keySet())) {
			if (key.startsWith("group-filter@")) { 
				params.remove(key);
			}
		}
		// Fewer remaining inputs than required properties is an error even before the names are
		// checked.
		if (requiredProps.size() > params.size()) {
			return ValidInputStatus.error;
		}
		for (Map.Entry<String, String> pd: requiredProps.entrySet()) {
			if (params.get(pd.getKey()) == null) {
				return ValidInputStatus.error;
			}
		}
		// Matching counts are valid. So is exactly one extra input when it is summary-type:
		// required {a, b} with {a, b, summary-type} gives 2 = 3 - 1, so valid. Any other surplus,
		// such as 2 against 4, gives warning.
		if (requiredProps.size() != params.size() && (requiredProps.size() != params.size()-1 || !params.containsKey("summary-type"))) {
			return ValidInputStatus.warning;
		} else {
			return ValidInputStatus.valid;
		}
	}

	/**
	 * Adds a spacer and the warning icon only while the configured SMTP server is disabled. The
	 * same Image is passed once per row.
	 */
	private void addWarnImage(Listcell optionCell, Image warnImage) {
		if (!App.getConfig().getSmtpServer().isEnabled()) {
			Space space = new Space();
			space.setSpacing("2px");
			optionCell.appendChild(space);
			optionCell.appendChild(warnImage);
		}
	}
	
	/**
	 * The dialog receives the names already in use, the length limit, and the strings "/", "\" and
	 * "..". Category names are also used as directory names under the publisher share during
	 * import. The tree node appears later, when handleEvent receives the create event.
	 */
	private void createNewScheduleCategory() throws InterruptedException {
		ScheduleAdministrationPolicy.requireMutation();
		Collection<String> names = getCategoryNamesInUse();

		Window newWindow = new NameWindow("New Category", names, null, MAX_NAME_LENGTH, Arrays.asList("/", "\\", ".."));
		newWindow.setPage(self.getPage());
		ZKUtils.doModal(newWindow);

		// A null name after trimming means no category is created.
		String newName = StringUtils.trim((String) newWindow.getAttribute("name"));
		if (newName != null) {
			ScheduleCategory category = new ScheduleCategory();
			category.setName(newName);
			try {
				ScheduleAdministrationPolicy.requireMutation();
				ss.add(category);
				Events.throwEventAsynch(new ScheduleCategoryCreateEvent (category));
			} catch (Exception e) {
				Messagebox.show(e.getMessage(), "Error Creating Category", Messagebox.OK, Messagebox.ERROR);
			}
			ZKUtils.logUserAction("create Schedule Category", newName );
		}
	}
	
	
	/**
	 * Opens the new-schedule dialog with the clicked category preset under "catName". A schedule
	 * is stored only if the dialog was not cancelled.
	 */
	protected void createNewSchedule (Treeitem ti) throws Exception {
		ScheduleAdministrationPolicy.requireMutation();
		Window w = buildNewScheduleWindow("catName", ti.getLabel());
		
		ZKUtils.doModal(w);
		
		if (!ZKUtils.isCancelled(w, "schedule")) {
			createScheduleTreeitem(w,ti);
		}
	}

	/**
	 * The category argument goes under a caller-chosen key: "catName" with one fixed category, or
	 * "catList" with every category name so the dialog can offer a choice.
	 */
	private Window buildNewScheduleWindow(String categKey, Object categValue) {
		Map<String, Object> args = new HashMap<String, Object>(3);
		args.put("schedule", null);
		args.put("mode", "new");
		args.put(categKey, categValue);
		Window w = (Window) Executions.createComponents ("manage_schedule.zul", null, args);
		//set the page so its desktop is the same as the desktop of "self".
		w.setPage(self.getPage());
		return w;
	}
	
	/**
	 * Stores the schedule returned by the dialog and publishes a create event carrying this
	 * composer. The tree is not touched here. handleEvent inserts the node, and selects it only in
	 * the composer named in the event.
	 */
	private void createScheduleTreeitem(Window w, Treeitem ti) throws Exception {
		ReportSchedule newSchedule = (ReportSchedule) w.getAttributes().get("schedule");
		ScheduleAdministrationPolicy.requireMutation();
		ss.add(newSchedule);
		ScheduleViewCreateEvent newScheduleEvent = new ScheduleViewCreateEvent(newSchedule, this);
		Events.throwEventAsynch (newScheduleEvent);
		ZKUtils.logUserAction(ZKUtils.getUserName(), "Create New Schedule", newSchedule.getName());
	}

	/**
	 * Appends at the end of the category's children. handleEvent detaches the result and reinserts
	 * it in sorted position.
	 */
	private Treeitem createScheduleTreeNode(Treeitem ti, ReportSchedule newSchedule) {
		Treeitem newTi = createScheduleTreeNode(newSchedule);
		ti.getTreechildren().appendChild(newTi);
		
		return newTi;
	}

	/**
	 * The given item must hold a ReportSchedule. The untagged update event makes handleEvent
	 * redraw the schedule, so the new instance appears in the list.
	 */
	protected void createNewScheduleInstance(Treeitem ti) throws Exception {
		ScheduleAdministrationPolicy.requirePublishingMutation();
		ReportSchedule s = (ReportSchedule) ti.getValue();
		Map<String, Object> args = new HashMap<String, Object>(1);
		args.put("schedule", s);
		args.put("target", null);
		args.put("targets", ss.getTargets(s));
		args.put("isNew", Boolean.TRUE);
		Window w = (Window) Executions.createComponents ("manage_schedule_instance.zul", null, args);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		if (!ZKUtils.isCancelled(w, "target")) {
			ReportTarget newTarget =  (ReportTarget) w.getAttributes().get("target");
			ScheduleAdministrationPolicy.requirePublishingMutation();
			ss.add(newTarget);
			Events.throwEventAsynch(new ScheduleViewUpdateEvent (s));
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Create New Schedule Instance", s.getName());
		}
		
	}
	
	/**
	 * Returns true only when the dialog was confirmed and the target was saved. The dialog's
	 * "isNewTarget" flag decides whether the target is added or updated.
	 */
	protected boolean editScheduleInstance(ReportSchedule s, ReportTarget t) throws Exception {
		ScheduleAdministrationPolicy.requirePublishingMutation();
		boolean ret = false;
		Map<String, Object> args = new HashMap<String, Object>(4);
		args.put("schedule", s);
		args.put("target", t);
		args.put("targets", ss.getTargets(s));
		args.put("isNew", Boolean.FALSE);
		Window w = (Window) Executions.createComponents ("manage_schedule_instance.zul", null, args);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		if (!ZKUtils.isCancelled(w, "target")) {
			ReportTarget target =  (ReportTarget) w.getAttributes().get("target");
			ScheduleAdministrationPolicy.requirePublishingMutation();
			if (Boolean.TRUE.equals(w.getAttributes().get("isNewTarget"))) {
				ss.add(target);
			} else {
				ss.update(target);
			}
			
			//dispatch a update event so nodes are refreshed.
			ScheduleViewUpdateEvent updateEvent = new ScheduleViewUpdateEvent(s);
			// Tags the update with this composer so handleEvent skips redrawing the row that was
			// just refreshed here.
			// A target stored as new is not tagged, so the schedule is redrawn to list it.
			if (!Boolean.TRUE.equals(w.getAttributes().get("isNewTarget"))) {
				updateEvent.setWindow(thisWindow);
			}
			Events.throwEventAsynch (updateEvent);
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Edit Schedule Instance", s.getName());
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * The store is updated with the same object that was handed to the dialog, so the dialog's
	 * changes must be made on that object for them to be saved.
	 */
	protected void editSchedule(ReportSchedule s) throws Exception {
		ScheduleAdministrationPolicy.requireMutation();
		Map<String, Object> args = new HashMap<String, Object>(1);
		args.put("schedule", s);
		args.put("catName", s.getCategory().getName());
		args.put("mode", "edit");
		Window w = (Window) Executions.createComponents ("manage_schedule.zul", null, args);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		if ( !ZKUtils.isCancelled(w, "schedule")) {
			ScheduleAdministrationPolicy.requireMutation();
			ss.update(s);
			Events.throwEventAsynch (new ScheduleViewUpdateEvent (s));
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Edit Schedule", s.getName());
		}
	}

	/**
	 * Builds Summary, Detail and History tabs over all schedules. The first two are filled from
	 * zul pages that receive the schedules as the "schedules" argument. Only a remembered History
	 * tab is restored: a remembered "Detail Report" falls back to Summary.
	 */
	protected void showSummaryReport() throws ClassNotFoundException, InstantiationException, IllegalAccessException, MalformedURLException, UnsupportedEncodingException {
		if (ss == null){
			return;
		}
		center.getChildren().clear();
		final Tabbox tabbox = new Tabbox();
		tabbox.setParent(center);
		tabbox.setHflex("true");
		tabbox.setVflex("true");
		Tabs tabs = new Tabs();
		tabs.setParent(tabbox);
		tabbox.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				center.setAttribute(LAST_SELECTED_SCHEDULE_TAB, tabbox.getSelectedTab().getLabel());
			}
		});

		center.setAttribute("opened_report_events", new HashSet<String>());
		Tab defTab = new Tab("Summary Report");
		defTab.setParent(tabbox.getTabs());
		Tabpanels panels = new Tabpanels();
		panels.setParent(tabbox);

		Collection<ReportSchedule> schedules = ss.getAll();
		Map<String,Object> args = new HashMap<String, Object>(1);
		args.put("schedules", schedules);
		Tabpanel defTP = new Tabpanel();
		defTP.setParent(tabbox.getTabpanels());
		Executions.createComponents ("schedule_summary.zul", defTP, args);
		
		Tab detailTab = new Tab("Detail Report");
		detailTab.setParent(tabbox.getTabs());
		Tabpanel detailTP = new Tabpanel();
		detailTP.setParent(tabbox.getTabpanels());
		Executions.createComponents ("schedule_detail.zul", detailTP, args);
		
		Tab historyTab = new Tab("History");
		historyTab.setParent(tabbox.getTabs());
		Tabpanel historyTP = new HistoryTabpanel(schedules, ss, center, contentWindows);
		historyTP.setParent(tabbox.getTabpanels());

		if (historyTab.getLabel().equals(center.getAttribute(LAST_SELECTED_SCHEDULE_TAB))) {
			historyTab.setSelected(true);
		} else {
			defTab.setSelected(true);
		}
	}

	/**
	 * A non-null property becomes an "auto(property)" sort, which orders rows by that property of
	 * each row's value. A null property leaves the header unsortable.
	 */
	private Listheader createListboxHeader(String label, String property, String width) {
		Listheader lh = new Listheader(label);
		if (property != null) {
			lh.setSort("auto("+property+")");	
		}
		lh.setWidth(width);
		return lh;
	}
	

	void removePanel(){
		if (center.getChildren().size()>0){
			center.removeChild(center.getChildren().get(0));
		}
	}

	/**
	 * Warns more strongly when schedules in the category still have pending or running instances.
	 * After a "yes" it deletes each schedule's report events if the user asked for deletion on
	 * disk, then deletes the category. The delete event is published only if the store reports
	 * more than zero rows deleted, and only then does the tree node go away.
	 */
	private void deleteCategory(Treeitem ti) throws InterruptedException {
		ScheduleAdministrationPolicy.requireMutation();
		ScheduleCategory category = (ScheduleCategory) ti.getValue();

		if (category == null) {
			return;
		}

		List<ReportSchedule> scheds = checkForRunningInstances(category);
		String warningMsg = null;

		if (scheds.isEmpty()) {
			warningMsg = "This will delete the category: '" + category.getName() + "' and all schedules inside it. Are you sure?";		
		} else {
			Collection<String> names = new TreeSet<String>();
			for (ReportSchedule rs : scheds) {
				names.add(rs.getName());
			}
			// The names come from a TreeSet, so the message lists them sorted and without
			// duplicates, for example "[Daily, Weekly]".
			warningMsg = "There are instances still Running or Pending for the schedules "+names+" in this category. Are you sure you want to delete it?";
		}
		
		 Map<String, Object> args = new HashMap<String, Object>();
		 args.put("title", "Delete Category");
		 args.put("message", warningMsg);
		 
		 List<ReportSchedule> schedules = ss.getAllSchedules(category.getId());
		 // The dialog's deleteOnDisk default comes from the first schedule in the category, or
		 // false when the category is empty.
		 if(schedules.isEmpty()) {
			 args.put("deleteOnDisk", false);
		 }
		 else {
			 args.put("deleteOnDisk", schedules.get(0).deleteOnDisk());
		 }
		 
		 Window w = ((Window) Executions.createComponents("delete_schedule_dialogue.zul", null, args));
		 w.setPage(self.getPage());
		 ZKUtils.doModal(w);
		 if (!ZKUtils.isCancelled(w, "resp")) {
			 ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete Category", category.getName());
			 String resp = (String) w.getAttributes().get("resp");
			 // Any response other than "yes", in any letter case, deletes nothing.
			 if (resp.equalsIgnoreCase("yes")) {
				 ScheduleAdministrationPolicy.requireMutation();
				 Boolean deleteOnDisk = (Boolean) w.getAttributes().get("deleteOnDisk");
					
				 ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete Category", category.getName());
				
				 for (ReportSchedule s: ss.getAllSchedules(category.getId())) {
				
					 if (deleteOnDisk) {
						 // Each schedule's event list is copied before its events are deleted, so
						 // the deletions do not alter the list being iterated.
						 for (ReportEvent re: new ArrayList<ReportEvent>(ss.getReportEvents(s.getId().intValue()))) {
							 ScheduleAdministrationPolicy.requireMutation();
							 ss.delete(re, deleteOnDisk.booleanValue());
						 }
					 }
				 }
				 ScheduleAdministrationPolicy.requireMutation();
				 if(ss.deleteCategory(category.getId().intValue())>0) {
					 Events.throwEventAsynch(new ScheduleCategoryDeleteEvent (category));
				 }
			}
		}
	}
	
	/**
	 * After a yes, each schedule in the category is submitted to the worker service on its own,
	 * with an update event for each. A failing schedule is logged by name and does not stop the
	 * others.
	 */
	private void runAll(Treeitem ti) throws InterruptedException {
		
		ScheduleCategory category = (ScheduleCategory) ti.getValue();
		
		if (category == null) {
			return;
		}
		
		String warningMsg = "This will run all schedules in the category: '" + category.getName() + "'. Are you sure?";		
	
		 int response = Messagebox.show(warningMsg, "Run All Schedules in '"+category.getName()+"'", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
		 if (response == Messagebox.YES) {
			 
			 List<ReportSchedule> schedules = ss.getAllSchedules(category.getId());
			 if (schedules != null && !schedules.isEmpty()) {
				for (final ReportSchedule rs : schedules) {
					App.getWorkerService().execute(new Runnable() {
						public void run() {
								try {
									rs.generateReport(null);
								} catch (Exception e) {
									logger.warn("Problems generating report: " + rs.getName() + ". " + e.getMessage());
									logger.debug("", e);
								}
						}
					});
					Events.throwEventAsynch(new ScheduleViewUpdateEvent (rs));
				}
				Messagebox.show("All schedules have been submitted.\nSee History tab for more detail.", "Run All", Messagebox.OK, Messagebox.INFORMATION);
				ZKUtils.logUserAction(ZKUtils.getUserName(), "Run All", category.getName());
			} else {
				Messagebox.show("No schedules in this category: "+category.getName(), "Run All", Messagebox.OK, Messagebox.INFORMATION);
			}
		}
		
	}

	/**
	 * The center is cleared whatever it showed, then the category item, and any schedule items
	 * under it, are detached.
	 */
	private void deleteScheduleCategoryTreeNode(Treeitem ti) throws Exception {

		
		showNull();
		ti.setParent(null); 		// this will detach the Component from view.
	}

	private void showNull() {
		center.getChildren().clear();
	}

	/**
	 * Acts on the schedule selected in the tree, and returns when nothing or no schedule value is
	 * selected. Report events are deleted first, if requested on disk, and then the schedule
	 * itself. handleEvent removes the tree item once the delete event arrives.
	 */
	private void deleteSchedule() throws Exception {
		ScheduleAdministrationPolicy.requireMutation();
		Treeitem ti = tree.getSelectedItem();
		ReportSchedule s = (ReportSchedule) (ti == null ? null : ti.getValue());
		if (s == null) {
			return;
		}
		String warningMsg = "This will delete the schedule: '" + s.getName() + "'. Are you sure?";
		if (checkForRunningInstances(s)) {
			warningMsg = "There are instances still Running or Pending for the schedule: "+s.getName()+". Are you sure you want to delete this schedule?";
		}
		
		Map<String, Object> args = new HashMap<String, Object>(3);
		args.put("title", "Delete Schedule");
		args.put("message", warningMsg);
		args.put("deleteOnDisk", s.deleteOnDisk());
		Window w = ((Window) Executions.createComponents("delete_schedule_dialogue.zul", null, args));
		 w.setPage(self.getPage());
		 ZKUtils.doModal(w);
		 if (!ZKUtils.isCancelled(w, "resp")) {
			 ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete Schedule", s.getName());
			 String resp = (String) w.getAttributes().get("resp");
			 if (resp.equalsIgnoreCase("yes")) {
				 ScheduleAdministrationPolicy.requireMutation();
				 Boolean deleteOnDisk = (Boolean) w.getAttributes().get("deleteOnDisk");
				 if (deleteOnDisk) {
					 for (ReportEvent re: new ArrayList<ReportEvent>(ss.getReportEvents(s.getId().intValue()))) {
						 ScheduleAdministrationPolicy.requireMutation();
						 ss.delete(re, deleteOnDisk.booleanValue());
					 }
				 }
				 ScheduleAdministrationPolicy.requireMutation();
				 ss.delete(s);
							 
				 Events.throwEventAsynch(new ScheduleViewDeleteEvent (s));
			 }
		 }
	}
	

	/**
	 * Deletes one instance after a yes and publishes an untagged update event, so handleEvent
	 * rebuilds the shown schedule without that row.
	 */
	private void deleteTarget(ReportSchedule rs, ReportTarget t) throws Exception {
		ScheduleAdministrationPolicy.requirePublishingMutation();
		int response = Messagebox.show("This will delete the report instance. Are you sure?", "Delete Instance", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
		if (response == Messagebox.YES) {
			ScheduleAdministrationPolicy.requirePublishingMutation();
			ss.delete(t);
			Events.throwEventAsynch(new ScheduleViewUpdateEvent (rs));
		}
	}
	
	
	/**
	 * Both overloads ask the store for schedules with instances in the pending or running state.
	 * They filter by "categoryId" here and by "scheduleId" in the overload below.
	 */
	private List<ReportSchedule> checkForRunningInstances(ScheduleCategory c) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("categoryId", c.getId());
		params.put("list", Arrays.asList(new ReportEventInstanceStatus[] {ReportEventInstanceStatus.pending, ReportEventInstanceStatus.running}));
		return ss.getSchedulesByStatus(params);
	}
	
	private boolean checkForRunningInstances(ReportSchedule s) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("scheduleId", s.getId());
		params.put("list", Arrays.asList(new ReportEventInstanceStatus[] {ReportEventInstanceStatus.pending, ReportEventInstanceStatus.running}));
		return ! ss.getSchedulesByStatus(params).isEmpty();
	}

	
	/**
	 * The onClick$ methods handle clicks on the page components whose ids follow the "$" in the
	 * method name.
	 */
	public void onClick$fileNewCategoryMI(Event ev) throws InterruptedException {
		createNewScheduleCategory();
	}
	
	/**
	 * The dialog gets every category name under "catList" and returns the chosen category as
	 * "category". The schedule is stored only if that category has an item in the tree.
	 */
	public void onClick$fileNewScheduleMI(Event ev) throws Exception {
		ScheduleAdministrationPolicy.requireMutation();
		Window w = buildNewScheduleWindow("catList", getCategoryNamesInUse());
		ZKUtils.doModal(w);
		if (ZKUtils.isCancelled(w, "schedule"))
			return;
		
		Treeitem ti = findCategoryTreeitem((ScheduleCategory) w.getAttributes().get("category"));
		if (ti != null)
			createScheduleTreeitem(w,ti);
	}

	/**
	 * Imports the schedules the dialog returns. Each one is optionally forced to disabled and then
	 * handed to ScheduleExportImport, which adds any messages to a shared list. Afterwards the
	 * category and schedule directories under the publisher share, and the files directly inside
	 * them, get their permissions set. The outcome is reported in a message box, or in a message
	 * window when there are messages.
	 */
	public void onClick$fileImportMI () throws InterruptedException, IOException {
		ScheduleAdministrationPolicy.requireMutation();
		Window w = ((Window) Executions.createComponents("manage_schedules_import.zul", null, new HashMap<String, Object>()));
		ZKUtils.doModal (w);
		if (ZKUtils.isCancelled(w, "schedules")) {
			return;
		} else {
			try {
			boolean importDisabled = (Boolean) w.getAttribute("disabled");
			boolean overwrite = (Boolean) w.getAttribute("overwrite");
			@SuppressWarnings("unchecked")
			Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedules = (Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>>) w.getAttribute("schedules");
			ScheduleExportImport sei = ScheduleExportImport.forLiveUserAdministration();
			sei.setOverwrite(overwrite);
			Collection<EventMessage> messages = new ArrayList<EventMessage>();
			int count = 0;
			Set<File> createdFiles = new HashSet<File>(); // Track all created files and directories
			FileValidationService validator = FileValidationService.getInstance();
			
			for (Map.Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry : schedules.entrySet()) {
				ScheduleAdministrationPolicy.requirePublishingMutation();
				// Disabling happens before the entry is added, so the schedule is stored already
				// disabled.
				if (importDisabled) {
					entry.getKey().setEnabled(false);
				}
				// Only entries for which addScheduleEntry returns true are counted as imported.
				boolean wr = sei.addScheduleEntry(entry, App.getScheduleStore(), false, messages);
				if (wr) {
					count++;
				}
			}
			
			// Set permissions on all imported files and directories after import completes
			String reportsDir = App.getConfig().getPublisherServerShare();
			File reportsDirFile = new File(reportsDir);
			
			// Paths are built as share/category name/schedule name. Only directories that exist
			// are collected.
			if (reportsDirFile.exists()) {
				// Collect all potential directories and files based on imported schedules
				for (Map.Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry : schedules.entrySet()) {
					ReportSchedule schedule = entry.getKey();
					String categoryName = schedule.getCategory().getName();
					String scheduleName = schedule.getName();
					
					File categoryDir = new File(reportsDirFile, categoryName);
					if (categoryDir.exists()) {
						createdFiles.add(categoryDir);
						File scheduleDir = new File(categoryDir, scheduleName);
						if (scheduleDir.exists()) {
							createdFiles.add(scheduleDir);
							// Add all files in the schedule directory
							File[] reportFiles = scheduleDir.listFiles();
							if (reportFiles != null) {
								for (File reportFile : reportFiles) {
									createdFiles.add(reportFile);
								}
							}
						}
					}
				}
				
				// Set permissions on all collected files
				for (File file : createdFiles) {
					// A failure on one file is logged and does not stop the others or the import.
					try {
						validator.setSecurePermissions(file);
					} catch (Exception e) {
						logger.warn("Could not set permissions on file: " + file.getAbsolutePath(), e);
					}
				}
			}
			
			// Nothing is rebuilt when nothing was imported. Otherwise the center is cleared, and
			// the import event makes handleEvent detach the content windows and rebuild the tree.
			if (count > 0) {
				rebuildScheduleTree();
				showNull();
				Events.throwEventAsynch(new ScheduleImportEvent ());
			}
			// For example, 1 gives "1 schedule was imported." and 0 gives "0 schedules were
			// imported."
			String msg = count+ (count == 1?" schedule was":" schedules were")+" imported.";
			if (!messages.isEmpty()) {
				Window emw = new EventMessageWindow("Import Schedules", msg, messages);
				emw.setPage(getPage());
				emw.doOverlapped();
				
			} else {
				Messagebox.show(msg, "Import Schedules", Messagebox.OK, Messagebox.INFORMATION);
			}
			} catch (SecurityException se) {
				// Handle file validation failures with a user-friendly message
				logger.error("Invalid file type during schedule import", se);
				Messagebox.show("Invalid file format detected. Please select a valid file for upload.", 
						"File Type Error", Messagebox.OK, Messagebox.ERROR);
			} catch (Exception e) {
				logger.error("Error during schedule import", e);
				Messagebox.show("Error importing schedules: " + e.getMessage(), "Import Schedules", Messagebox.OK, Messagebox.ERROR);
			}
		}
	}
	public void onClick$fileExportMI () throws SuspendNotAllowedException, InterruptedException {
		ZKUtils.doModal((Window) Executions.createComponents ("manage_schedules_export.zul", null, null));
	}
	
	/**
	 * Linear scan of the category items comparing ids. It returns null when no item matches.
	 */
	private Treeitem findCategoryTreeitem(ScheduleCategory category) {
		for (Component c : rootTI.getTreechildren().getChildren()) {
			Treeitem ti = (Treeitem) c;
			if (((ScheduleCategory) ti.getValue()).getId().equals(category.getId())) {
				return ti;
			}
		}
		return null;
	}

	/**
	 * Searches only the items currently under the category, so a closed category never yields a
	 * match.
	 */
	private Treeitem findScheduleTreeitem(ReportSchedule rs, Treeitem pi) {
		for (Component c : pi.getTreechildren().getChildren()) {
			Treeitem ti = (Treeitem) c;
			if (((ReportSchedule) ti.getValue()).getId().equals(rs.getId())) {
				return ti;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list on each call, so callers such as renameCategory can remove names from it
	 * freely.
	 */
	List<String> getCategoryNamesInUse() {
		List<ScheduleCategory> categories = ss.getCategories();
		List<String> namesInUse = new ArrayList<String>(categories.size());
		for (ScheduleCategory category: categories) {
			namesInUse.add(category.getName());
		}
		return namesInUse;
	}
	
	/**
	 * After confirmation, offers a rename within the schedule's category. The names of the other
	 * schedules in that category are passed as the names in use. A name that is equal to the
	 * current one after trimming, such as " Sales " for "Sales", changes nothing.
	 */
	private void renameSchedule() throws InterruptedException {
		ScheduleAdministrationPolicy.requireMutation();
		int response = Messagebox.show ("Renaming schedule name might change report title or directory location. Are you sure?", "Rename Schedule", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
		if (response == Messagebox.NO) {
			return;
		}
		Treeitem ti = tree.getSelectedItem();		
		ReportSchedule s = (ReportSchedule) ti.getValue();
		Treeitem pi = ti.getParentItem();
		String currentName = ti.getLabel();
		
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory((ScheduleCategory) pi.getValue());
		Collection<ReportSchedule> schedules = ss.findAll(example);
		Collection<String> names = new HashSet<String>();
		if (!schedules.isEmpty()) {
			for (ReportSchedule rs: schedules) {
				names.add(rs.getName());
			}
		}
	
		// The current name is removed so that it is not among the names passed to the dialog as
		// already taken.
		names.remove(currentName);
		
		Window renameWindow = new NameWindow("Rename Schedule",names, currentName, MAX_NAME_LENGTH, Arrays.asList("/", "\\", ".."));
		renameWindow.setPage(self.getPage());
		ZKUtils.doModal(renameWindow);
		String newName = (String) renameWindow.getAttribute("name");
		if (newName != null && !newName.trim().equals(currentName)) {
			newName = newName.trim();
			try {
				ScheduleAdministrationPolicy.requireMutation();
				s.setName(newName);
				ss.update(s);
				Events.throwEventAsynch(new ScheduleViewRenameEvent (s));
			} catch (Exception e) {
				Messagebox.show(e.getMessage(), "Error Renaming Schedule", Messagebox.OK, Messagebox.ERROR);
			}
			ZKUtils.logUserAction("rename schedule", currentName + " to " + newName);
		}

	}

	
	/**
	 * Stores the new category and then adjusts this tree directly. The move event carries this
	 * composer, so handleEvent leaves this tree alone and only other listeners act on it. Choosing
	 * the same category returns without saving.
	 */
	private void moveSchedule() throws InterruptedException {
		ScheduleAdministrationPolicy.requireMutation();
		Treeitem ti = tree.getSelectedItem();
		ReportSchedule s = (ReportSchedule) (ti == null ? null : ti.getValue());
		if (s == null) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>(1);
		args.put("schedule", s);
		ScheduleCategory oldCategory = s.getCategory();
		Window w = (Window) Executions.createComponents ("move_schedule.zul", null, args);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		
		if (!ZKUtils.isCancelled(w, "newCategory")) {
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Move Schedule", s.getName());
			
			ScheduleCategory newCategory = (ScheduleCategory) w.getAttributes().get("newCategory");
			if(Objects.equals(newCategory.getId(), oldCategory.getId())) {
				return; //user selected the same category
			}

			// The check is repeated just before the store write, after the dialog has closed.
			ScheduleAdministrationPolicy.requireMutation(); //check again at time of change
			s.setCategory(newCategory);
			ss.update (s);
			
			Treeitem oldPI = findCategoryTreeitem(oldCategory);
			Treeitem newPI = findCategoryTreeitem(newCategory);
			// The old node is removed only if the old category is open, since a closed category
			// holds no schedule items.
			if (oldPI.isOpen()) {
				Treeitem oldTI = findScheduleTreeitem (s, oldPI);
				if (oldTI != null) oldTI.setParent(null); //removing this from the tree
			}
			Treeitem newTI;
			if (!newPI.isOpen()) {
				// For a closed target category, the onOpen event is sent synchronously so its
				// listener loads the category's schedules, including the one just moved. The moved
				// item is then found among them. An open category instead gets a new node appended
				// at the end.
				org.zkoss.zk.ui.event.Events.sendEvent (new OpenEvent ("onOpen", newPI, true));
				newPI.setOpen(true);
				newTI = findScheduleTreeitem(s, newPI);
			} else {
				newTI = createScheduleTreeNode(newPI, s);
			}
			

			newTI.setSelected(true);
			try {
				showSchedule();
			}catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
			}
			Events.throwEventAsynch(new ScheduleViewMoveEvent (s, oldCategory, this));
		}
	}
	
	
	
	
	/**
	 * After confirmation, renames the category object in place and stores it. The rename event
	 * makes handleEvent relabel the tree item.
	 */
	private void renameCategory(Treeitem ti) throws InterruptedException {
		ScheduleAdministrationPolicy.requireMutation();
		int response = Messagebox.show ("Renaming category name might change report title or report directory location. Are you sure?", "Rename Category", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
		if (response != Messagebox.YES) {
			return;
		}

		String currentName = ti.getLabel();
		Collection<String> names = getCategoryNamesInUse();
		names.remove(currentName);
		
		Window renameWindow = new NameWindow("Rename Category",names, currentName, MAX_NAME_LENGTH, Arrays.asList("/", "\\", ".."));
		renameWindow.setPage(self.getPage());
		ZKUtils.doModal(renameWindow);
		
		String newName = StringUtils.trim((String) renameWindow.getAttribute("name"));
		if (newName != null && !newName.equals(currentName)) {
			ScheduleCategory category = (ScheduleCategory) ti.getValue();
			ScheduleAdministrationPolicy.requireMutation();
			category.setName(newName); //change the objects
			try {
				ss.update(category);
				Events.throwEventAsynch(new ScheduleCategoryRenameEvent (category)); //throw the event to update the tree.
			} catch (Exception e) {
				Messagebox.show(e.getMessage(), "Error Renaming Category", Messagebox.OK, Messagebox.ERROR);
			}
			
			ZKUtils.logUserAction("rename Category", currentName + " to " + newName);
		}
	}
	
	/**
	 * Changes only the label. handleEvent also uses it to relabel schedule items.
	 */
	private void renameCategoryTreeNode(Treeitem ti, String newName) {
	
		ti.setLabel(newName);
	}
	
	/**
	 * Opens a dialog that starts from the source target's inputs, evaluated against the view's
	 * required properties. Each onCreateNew event posted by the dialog adds one copy of the source
	 * target with the dialog's "newInputs" string and publishes an update event.
	 */
	private void cloneNewInstance(final ReportSchedule rs, final ReportTarget target, final List<ReportTarget> targets) throws InterruptedException, Exception {
		ScheduleAdministrationPolicy.requirePublishingMutation();
		ViewStore vs = App.getViews();
		
		final ViewInfo view = vs.getViewWithCategory(rs.getViewId());
		
		Map<String, Object> evalContext = ServletUtils.buildEvalContext(view.getRequiredProperties(), target.getInputs());
		
		final Window w = (Window) Executions.createComponents("edit_schedule_new_instances.zul", null, null);
		w.setAttribute("inputs", evalContext);
		w.setAttribute("view", view);
		w.setAttribute("schedule", rs);
		w.setAttribute("targets", targets);
		w.addEventListener("onCreateNew", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				String newInputsStr = (String) w.getAttribute("newInputs");
				ScheduleAdministrationPolicy.requirePublishingMutation();
				
				ReportTarget newTarget = new ReportTarget(target);
				newTarget.setInputs(newInputsStr);
				ss.add(newTarget);
				Events.throwEventAsynch (new ScheduleViewUpdateEvent (rs));
				ZKUtils.logUserAction("Clone new instance");
			}
			
		});
		ZKUtils.doModal(w);
	}
	
	/**
	 * Dispatches on the event class and updates only the parts of the tree that are loaded.
	 * Schedule branches act only when the schedule's category is open, and they clear or redraw
	 * the center when the affected item is selected. The method is synchronized, so only one event
	 * is applied at a time.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void handleEvent (com.sl.surveyor.event.Event<?> ev) {
		logger.debug("manage_schedule: -->EVENT="+ev);
		if (ev instanceof ScheduleCategoryEvent) {
			ScheduleCategory sc = (ScheduleCategory) ev.getSource();
			if (ev instanceof ScheduleCategoryCreateEvent) {
				boolean created = false;
				for (Component c : rootTI.getTreechildren().getChildren()) {
					Treeitem ti = (Treeitem) c;
					// A new category goes before the first item whose label sorts after it,
					// ignoring case. For example, "Beta" goes between "Alpha" and "Delta", and a
					// name later than every label is appended at the end.
					if (ti.getLabel().compareToIgnoreCase(((ScheduleCategoryCreateEvent)ev).getSource().getName()) > 0) {
						rootTI.getTreechildren().insertBefore(createCategoryTreeNode(sc), ti);
						created = true;
						break;
					}
				}
				if (!created) {
					createCategoryTreeNode(sc).setParent(rootTI.getTreechildren());
				}
				// The New Schedule menu item follows the store's current category list after each
				// insert.
				if(ss.getCategories().isEmpty()) {
					fileNewScheduleMI.setDisabled(true);
					return;
				}
				else {
					fileNewScheduleMI.setDisabled(false);
				}
			}
			else if (ev instanceof ScheduleCategoryDeleteEvent) {
				Treeitem ti = findCategoryTreeitem(sc);
				if (ti != null) {
						try {
							deleteScheduleCategoryTreeNode(ti);
							if (ss.getCategories().isEmpty()) {
								fileNewScheduleMI.setDisabled(true);
							}
							else {
								fileNewScheduleMI.setDisabled(false);
							}
						} catch (Exception e) {
							logger.warn(e.getMessage());
							logger.debug("", e);
						}
				}
			}
			else if (ev instanceof ScheduleCategoryRenameEvent) {
				String newName = sc.getName();
				Treeitem ti = findCategoryTreeitem(sc);
				if (ti != null) {
						renameCategoryTreeNode(ti, newName);
				}
			}
			
		} else if (ev instanceof ScheduleViewEvent) {
			ReportSchedule rs = (ReportSchedule) ev.getSource();
			if (ev instanceof ScheduleViewCreateEvent) {
				ScheduleViewCreateEvent svcEvent = (ScheduleViewCreateEvent) ev;
				ScheduleCategory sc = rs.getCategory();
				SurveyorForwardComposer sfc = svcEvent.getSurveyorComposer();
				Treeitem catTI = findCategoryTreeitem(sc);
				if (catTI.isOpen()) {
					Treeitem newTi = findScheduleTreeitem(rs,catTI);
					// The node is created by appending, then detached and reinserted before the
					// first later label, ignoring case, so a new schedule lands in sorted
					// position.
					if(newTi == null) { //not in the tree yet: insert it in sorted position
						newTi = createScheduleTreeNode(catTI, rs);
						newTi.setParent(null);
						boolean added = false;
						for(Component c: catTI.getTreechildren().getChildren()) {
							Treeitem ti = (Treeitem) c;
							if (ti.getLabel().compareToIgnoreCase(svcEvent.getSource().getName()) > 0) {
								catTI.getTreechildren().insertBefore(newTi, ti);
								added = true;
								break;
							}
						}
						if (!added) {
							newTi.setParent(catTI.getTreechildren());
						}
					}
					// Only the composer that created the schedule selects it and redraws the
					// center. Other windows just show the new node.
					if(sfc!=null && sfc==this) {
						newTi.setSelected(true);
						try {
							showSchedule(); //force redraw so tabs are set to their correct state
						} catch (Exception e) {
							logger.warn(e.getMessage());
							logger.debug("", e);
						}
					}
				}
			}
			else if (ev instanceof ScheduleViewDeleteEvent) {
				ScheduleCategory sc = rs.getCategory();
				Treeitem pi = findCategoryTreeitem(sc);
				if (pi.isOpen()) {
					Treeitem ti = findScheduleTreeitem(rs, pi);
					// The center is cleared before the item is detached, and only if the deleted
					// schedule was the selected one.
					if (ti != null && ti.isSelected()) {
						showNull();
					}
					if (ti != null) {
						ti.setParent(null);
					}
				}
			}
			else if (ev instanceof ScheduleViewRenameEvent) {
				ScheduleCategory sc = rs.getCategory();
				Treeitem pi = findCategoryTreeitem(sc);
				if (pi.isOpen()) {
					String newName = rs.getName();
					Treeitem ti = findScheduleTreeitem(rs, pi);
					if (ti != null) {
						renameCategoryTreeNode(ti, newName);
					}
				}
			}
			else if (ev instanceof ScheduleViewUpdateEvent) {
				// An in-place edit by editScheduleInstance on this composer is ignored, because
				// that row has already been re-rendered; a target stored as new is not tagged.
				if (((ScheduleViewUpdateEvent)ev).getWindow() == thisWindow) {
					return;
				}

				ScheduleCategory sc = rs.getCategory();
				Treeitem pi = findCategoryTreeitem(sc);
				if (pi.isOpen()) {
					Treeitem ti = findScheduleTreeitem(rs, pi);
					if (ti != null) {
						// The item gets a fresh copy of the schedule from the store, while its
						// styling follows the schedule carried by the event. A selected item also
						// has its center redrawn.
						ti.setValue(App.getScheduleStore().getSchedule(rs.getId()));						
						setTreeStatus(rs, ti);
						if (ti.isSelected()) {
							try {
								showSchedule();
							} catch (Exception e) {
								logger.warn(e.getMessage());
								logger.debug("", e);
							}
						}
					}
				}
			} 
			else if (ev instanceof ScheduleViewMoveEvent) {
				ScheduleViewMoveEvent sme = (ScheduleViewMoveEvent)ev;
				SurveyorForwardComposer sfc = sme.getSurveyorComposer();
				// Moves made in this composer are skipped, because moveSchedule has already
				// adjusted its tree. Elsewhere the node is removed from the old category and added
				// to the new one when each is open.
				if (sfc != this) {
					ScheduleCategory newsc = rs.getCategory();
					ScheduleCategory oldsc = sme.getOldCategory();
					Treeitem newPI = findCategoryTreeitem (newsc);
					Treeitem oldPI = findCategoryTreeitem (oldsc);
					boolean selected = false;
					if (oldPI.isOpen()) {
						Treeitem ti = findScheduleTreeitem(rs, oldPI);
						if (ti != null) {
							if (ti.isSelected()) {
								selected = true; 
							}
							ti.setParent(null);
						}
					}
					if (newPI.isOpen()) {
						Treeitem ti = findScheduleTreeitem(rs, newPI);
						if (ti == null) {
							ti = createScheduleTreeNode(newPI, rs);
						}
						// The selection follows the schedule only when it was selected under the
						// old category. If the new category is closed, the center is cleared
						// instead.
						if (selected) {
							ti.setSelected(true);
							try {
								showSchedule();
							} catch (Exception e) {
								logger.warn(e.getMessage());
								logger.debug("", e);
							}
						}
					} else if (selected) {
						showNull();
					}
				}
			} 
		} else if (ev instanceof ScheduleImportEvent) { // new import so need to rebuild tree and clear all other windows
			// The windows are detached from a copy of the map's values, so the loop is not
			// affected if detaching changes the map.
			for (Window subWindow: new HashSet<Window>(contentWindows.values())) {
				subWindow.detach();
			}
			rebuildScheduleTree();
		} else if (ev instanceof EmailServerUpdateEvent) {
			try {
				showSchedule();
			} catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
			}
		} else if (ev instanceof ViewEvent) {
			ViewInfo vi = ((ViewEvent) ev).getView();
			ViewEvent ve = (ViewEvent) ev;
			// Only an update, move or rename of the view used by the selected schedule forces a
			// redraw.
			if (ve.isUpdate() || ve.isMove() || ve.isRename()) {
				Treeitem ti = tree.getSelectedItem();
				if (ti != null && ti.getValue() instanceof ReportSchedule) {
					ReportSchedule rs = (ReportSchedule) ti.getValue();
					if (rs.getViewId() == vi.getId()) {
						try {
							showSchedule();
						} catch (Exception e) {
							logger.warn(e.getMessage());
							logger.debug("", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Three states: a permanently disabled schedule gets red italics, the disabled-schedule popup
	 * and the dimmed icon; a disabled schedule gets italics, the normal popup and the dimmed icon;
	 * an enabled one gets the normal style, popup and icon.
	 */
	private void setTreeStatus(ReportSchedule rs, Treeitem ti) {
		
			Treecell tc = getTreeCell(ti);
			tc.setLabel(rs.getName());
			if (rs.isPermanentlyDisabled()) {
				tc.setStyle("color:red; font-style:italic");
				tc.setTooltiptext("View is not set");
				ti.setContext(POPUP_DISABLED_SCHEDULE);
				ti.setImage("/images/Stacked Documents 16 d p.png");
			} else if (!rs.isEnabled()) {
				tc.setStyle("font-style:italic");
				tc.setTooltiptext("Schedule is disabled");
				ti.setContext(POPUP_SCHEDULE);
				ti.setImage("/images/Stacked Documents 16 d p.png");
			} else {
				tc.setLabel(rs.getName());
				tc.setStyle("default");
				tc.setTooltiptext(null);
				ti.setContext(POPUP_SCHEDULE);
				ti.setImage("/images/Stacked Documents 16 n p.png");
			}
	}

	/**
	 * Removes the observer from the event bus and detaches this composer's content windows.
	 */
	@Override
	public void cleanup() {
		
		super.cleanup();
		Events.removeEventListener(dob);
		for(Window subWindow: contentWindows.values()) {
			subWindow.detach();
		}
		Events.removeEventListener(ScheduleCategoryCreateEvent.class, dob);
		Events.removeEventListener(ScheduleCategoryDeleteEvent.class, dob);
		Events.removeEventListener(ScheduleCategoryRenameEvent.class, dob);
		Events.removeEventListener(ScheduleViewCreateEvent.class, dob);
		Events.removeEventListener(ScheduleViewDeleteEvent.class, dob);
		Events.removeEventListener(ScheduleViewRenameEvent.class, dob);
		Events.removeEventListener(ScheduleViewUpdateEvent.class, dob);
		Events.removeEventListener(ScheduleViewMoveEvent.class, dob);
		Events.removeEventListener(EmailServerUpdateEvent.class, dob);
		
	}

	@Override
	public void destroy() {
		super.destroy();
		// The windows are detached from a copy of the map's values, so the loop does not depend on
		// the map staying unchanged while they detach.
		for (Window subWindow: new HashSet<Window>(contentWindows.values())) {
			subWindow.detach();
		}
	}
	
}
