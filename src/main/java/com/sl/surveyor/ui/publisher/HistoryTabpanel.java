/*
 * Builds a ZK tab panel that lists the run history of report schedules for one schedule, one
 * category of schedules or all schedules. It offers interval and status filters, expandable
 * per-run detail lists, and buttons to re-run, cancel or refresh. Each constructor lays out a
 * toolbar, a filter bar, a grid whose columns depend on the view type, and a button row. It then
 * fills the grid from the schedule store through one of three rebuild methods, which every filter
 * change, delete, re-run, cancel and refresh calls again. Filter choices, expanded events and
 * current per-listbox selections live as attributes on the shared Center, so they survive
 * rebuilds. Viewing, HTML editing and PDF, Word or Excel export of file reports are each gated by
 * the archived-report access policy, and edits and exports also hold an ownership lock on the
 * report location.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.licensing.ArchivedReportAccessPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.PublishedOutputOwnership;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.repgen.AbstractSurveyorReportGenerator;
import com.sl.surveyor.publisher.repgen.ReportGenerator;
import com.sl.surveyor.publisher.repgen.SurveyorRerunReportGenerator;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.AsposeUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.UnlicensedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ML;
import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Detail;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Iframe;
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
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.RowRenderer;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Extends Tabpanel so the whole history view is a child tree of this panel; the helper methods
 * attach their components to it in a fixed top-to-bottom order.
 */
public class HistoryTabpanel extends Tabpanel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(HistoryTabpanel.class);
	/**
	 * Set only by the single-schedule constructor; the category and all-schedules views leave it
	 * null and work from schedules instead.
	 */
	private ReportSchedule schedule;
	private ScheduleStore ss;
	private Center center;
	/**
	 * Id of the Most Recent interval; the rebuild methods compare the stored interval's id against
	 * it to switch from range filtering to one event per schedule.
	 */
	private static final String LATEST = "latest";
	/**
	 * Set by the category and all-schedules constructors; the filter, delete and button handlers
	 * pass it to the rebuild method for those views.
	 */
	private Collection<ReportSchedule> schedules = null;
	/**
	 * View type tags: they pick the column layout, the extra name cells in each row and which
	 * rebuild method every handler calls.
	 */
	public static final String ROOT = "root";
	public static final String CATEGORY = "category";
	public static final String SCHEDULE = "schedule";
	/**
	 * Open viewer windows keyed by the report location string, so a second click on the same
	 * report brings its window forward instead of opening another; the close listener removes the
	 * entry.
	 */
	private Map<String, Window> contentWindows;
	/**
	 * Attribute keys on center for the chosen Interval object, its label and the status filter
	 * value, All or Failed; being stored on center, they outlive each rebuild of the grid.
	 */
	private static final String LAST_SELECTED_INTERVAL_FILTER = "current-interval-filter";
	private static final String LAST_SELECTED_INTERVAL_FILTER_NAME = "current-interval-filter-name";
	private static final String LAST_SELECTED_STATUS_FILTER = "current-status-filter";

	/**
	 * Build order matters: the filter bar is added above the grid inside createHistoryTabColumns,
	 * the grid is filled before the buttons exist, and createHistoryTabButtons then installs the
	 * selection map that later rebuilds clear.
	 */
	public HistoryTabpanel(ReportSchedule schedule, ScheduleStore ss, Center center, Map<String, Window> contentWindows) throws Exception {
		this.schedule = schedule;
		this.ss = ss;
		this.center = center;
		// For a schedule named Weekly in category Sales, the toolbar reads "Schedule :
		// Sales/Weekly".
		String toolLabel = "Schedule : " + schedule.getCategory() + "/" + schedule.getName();
		Vbox vb = createInitVB(schedule, toolLabel);
		Grid grid = createHistoryTabColumns(vb, SCHEDULE);
		Rows rows = new Rows();
		rows.setParent(grid);
		// The selected_instances map may not be on center yet at this point; the rebuild only
		// clears it when it is present.
		createScheduleEvents(schedule, rows, grid);
		createHistoryTabButtons(rows, vb, grid, SCHEDULE);
		this.contentWindows = contentWindows;
	}




	 /**
	  * Category view: same layout as the single-schedule view, but rows cover every schedule in
	  * the collection and each row also shows the schedule name; the category string only feeds
	  * the toolbar label.
	  */
	 public HistoryTabpanel(Collection<ReportSchedule> schedules, String category, ScheduleStore ss, Center center, Map<String, Window> contentWindows) throws MalformedURLException, UnsupportedEncodingException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		 this.schedules = schedules;
		 this.ss = ss;
		 this.center = center;
		 String toolLabel = "Category : " + category;
		 Vbox vb = createInitVB(schedule, toolLabel);
		 Grid grid = createHistoryTabColumns(vb, CATEGORY);
		 Rows rows = new Rows();
		 rows.setParent(grid);
		 createCatScheduleEvents(schedules, rows, grid);
		 createHistoryTabButtons(rows, vb, grid, CATEGORY);
		 this.contentWindows = contentWindows;
	 }

	 /**
	  * All-schedules view: rows span every schedule in the collection and carry both category and
	  * schedule name cells.
	  */
	 public HistoryTabpanel(Collection<ReportSchedule> schedules, ScheduleStore ss, Center center, Map<String, Window> contentWindows) throws MalformedURLException, UnsupportedEncodingException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		 this.schedules = schedules;
		 this.ss = ss;
		 this.center = center;
		 String toolLabel = "All Schedules";
		 Vbox vb = createInitVB(schedule, toolLabel);
		 Grid grid = createHistoryTabColumns(vb, ROOT);
		 Rows rows = new Rows();
		 rows.setParent(grid);
		 createRootScheduleEvents(schedules, rows, grid);
		 createHistoryTabButtons(rows, vb, grid, ROOT);
		 this.contentWindows = contentWindows;
	 }

	/**
	 * Makes this panel and its vertical box fill the available space with flex sizing and places a
	 * toolbar holding only the label at the top; the returned box then receives the filter bar,
	 * the grid and the button row in that order.
	 */
	private Vbox createInitVB(ReportSchedule schedule, String toolLabel) {
		this.setHflex("true");
		this.setVflex("true");
		Vbox vb = new Vbox();
		vb.setHflex("true");
		vb.setVflex("true");
		vb.setParent(this);
		Toolbar toolbar = new Toolbar();
		toolbar.setHflex("true");
		Label toolbarLabel = new Label(toolLabel);
		toolbarLabel.setParent(toolbar);
		toolbar.setParent(vb);
		return vb;
	}

	 /**
	  * Adds the filter bar in a horizontal box before attaching the grid, so the filters sit above
	  * it, then builds columns for the view type. The first 40px column holds the Detail expander
	  * each row gets. The rest sort with ZK auto sorting on the row data's getters, e.g.
	  * auto(runAt) compares each row's runAt. Root widths are 30+25+25+10+10, category 35+35+15+15
	  * and schedule 40+30+30 percent, each summing to 100.
	  */
	 private Grid createHistoryTabColumns(Vbox vb, final String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		 Hbox hb = new Hbox();
		 hb.setParent(vb);
		 final Grid grid = new Grid();
		 createFilterListBox(type, hb, grid);
		 grid.setParent(vb);
		 grid.setHflex("true");
		 grid.setVflex("true");
		 Columns cols = new Columns();
		 cols.setHflex("true");
		 cols.setParent(grid);
		 cols.setSizable(true);
		 Column emptyColumn = new Column("");
		 emptyColumn.setWidth("40px");
		 emptyColumn.setParent(cols);
		 if (type.equals(ROOT)) {
			 Column categoryColumn = new Column("Category");
			 categoryColumn.setWidth("30%");
			 categoryColumn.setSort("auto(categoryName)");
			 categoryColumn.setParent(cols);
			 Column scheduleNameColumn = new Column("Name");
			 scheduleNameColumn.setWidth("25%");
			 scheduleNameColumn.setSort("auto(scheduleName)");
			 scheduleNameColumn.setParent(cols);
			 Column runAtColumn = new Column("Run At");
			 runAtColumn.setWidth("25%");
			 runAtColumn.setSort("auto(runAt)");
			 runAtColumn.setParent(cols);
			 Column statusColumn = new Column("Status");
			 statusColumn.setParent(cols);
			 statusColumn.setWidth("10%");
			 statusColumn.setSort("auto(status)");
			 Column actionColumn = new Column("Action");
			 actionColumn.setWidth("10%");
			 actionColumn.setParent(cols);
		 } else if (type.equals(CATEGORY)) {
			 Column scheduleNameColumn = new Column("Name");
			 scheduleNameColumn.setWidth("35%");
			 scheduleNameColumn.setSort("auto(scheduleName)");
			 scheduleNameColumn.setParent(cols);
			 Column runAtColumn = new Column("Run At");
			 runAtColumn.setWidth("35%");
			 runAtColumn.setSort("auto(runAt)");
			 runAtColumn.setParent(cols);
			 Column statusColumn = new Column("Status");
			 statusColumn.setParent(cols);
			 statusColumn.setWidth("15%");
			 statusColumn.setSort("auto(status)");
			 Column actionColumn = new Column("Action");
			 actionColumn.setWidth("15%");
			 actionColumn.setParent(cols);
		 } else {
			 Column runAtColumn = new Column("Run At");
			 runAtColumn.setWidth("40%");
			 runAtColumn.setSort("auto(runAt)");
			 runAtColumn.setParent(cols);
			 Column statusColumn = new Column("Status");
			 statusColumn.setParent(cols);
			 statusColumn.setWidth("30%");
			 statusColumn.setSort("auto(status)");
			 Column actionColumn = new Column("Action");
			 actionColumn.setWidth("30%");
			 actionColumn.setParent(cols);
		 }
		 return grid;
	 }

	/**
	 * Builds the Interval and Status select boxes, restores their last choice from center
	 * attributes and writes the resolved choice back at once, so the rebuild that follows reads
	 * the same filters the boxes show. Choosing a new value stores it and rebuilds the grid
	 * through the method matching type.
	 */
	private void createFilterListBox(final String type, Hbox hb, final Grid grid) {
		// Default used when no interval has been chosen before on this center.
		String currentIntervalName = "Most Recent";
		if (center.getAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME) != null) {
			currentIntervalName = (String)center.getAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME);
		}
		List<Interval> intervals = new ArrayList<Interval>();
		// Both calendars start at the current time; cal is truncated to midnight and calEnd
		// becomes the following midnight. If today is day D, Today spans D 00:00 to D+1 00:00,
		// Last 3 Days starts at D-2 00:00 and Last 7 Days at D-6 00:00, all ending at D+1 00:00.
		Calendar cal = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		// Most Recent carries the LATEST id and no bounds; the rebuild methods read that id as
		// "newest event per schedule", not as a time range.
		intervals.add(new Interval(LATEST, "Most Recent", null, null));
		cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        calEnd.setTime(cal.getTime());
        calEnd.add(Calendar.DAY_OF_YEAR, 1);
        intervals.add(new Interval("", "Today", cal.getTime(), calEnd.getTime()));
        // Two days back from midnight; with calEnd one day ahead, this gives a 3-day span.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        intervals.add(new Interval("", "Last 3 Days", cal.getTime(), calEnd.getTime()));
        // Four more days back, six in total, for a 7-day span.
        cal.add(Calendar.DAY_OF_MONTH, -4);
        intervals.add(new Interval("", "Last 7 Days", cal.getTime(), calEnd.getTime()));
        new Label("Interval:").setParent(hb);
        final Listbox intervalLB = new Listbox();
        intervalLB.setMold("select");
        for (Interval interval : intervals) {
            Listitem li = new Listitem();
            li.setLabel(interval.getName());
            li.setValue(interval);
            // A stored choice is restored by label, so the stored name must equal an interval name
            // exactly.
            if (interval.getName().equals(currentIntervalName)) {
            	li.setSelected(true);
            }
            li.setParent(intervalLB);
         }
        // All carries a null value; it is recognised by label, and the rebuild methods ignore the
        // stored Interval whenever the stored name is All.
        Listitem allLi = new Listitem("All", null);
        if ("All".equals(currentIntervalName)) {
		    allLi.setSelected(true);
		}
        allLi.setParent(intervalLB);
        // Writes back whatever is selected now, so a first build with nothing stored records Most
        // Recent.
        center.setAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME, intervalLB.getSelectedItem().getLabel());
        // With All selected, the stored Interval is left as it was; the name check in the rebuild
        // methods keeps it from applying.
        if (!"All".equals(intervalLB.getSelectedItem().getLabel())) {
        	center.setAttribute(LAST_SELECTED_INTERVAL_FILTER, intervalLB.getSelectedItem().getValue());
        }
    	intervalLB.addEventListener("onSelect", new EventListener() {
        	@Override
            public void onEvent(Event event) throws Exception {
                // getValue is null for All, so choosing All here clears the stored Interval.
                center.setAttribute(LAST_SELECTED_INTERVAL_FILTER, intervalLB.getSelectedItem().getValue());
                center.setAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME, intervalLB.getSelectedItem().getLabel());
                // grid.getRows() is the Rows created by the constructor, so the rebuild clears and
                // refills the same container.
                if (type.equals(CATEGORY)) {
                	createCatScheduleEvents(schedules, grid.getRows(), grid);
				} else if (type.equals(ROOT)) {
					createRootScheduleEvents(schedules, grid.getRows(), grid);
				} else {
                     createScheduleEvents(schedule, grid.getRows(), grid);
				}
            }
        });
    	intervalLB.setParent(hb);
    	 new Space().setParent(hb);
    	    // The status value, not its label, is stored, so the Failed Reports item is restored
    	    // from the stored Failed.
    	    String currentStatusName = "All";
    	    if (center.getAttribute(LAST_SELECTED_STATUS_FILTER) != null) {
    	    	currentStatusName = (String)center.getAttribute(LAST_SELECTED_STATUS_FILTER);
    	    }
    		new Label("Status:").setParent(hb);
    		final Listbox statusLB = new Listbox();
    		statusLB.setMold("select");
    	    Listitem li = new Listitem();
        	li.setLabel("All");
        	li.setValue("All");
        	if (currentStatusName.equals("All")) {
        			li.setSelected(true);
        	}
        	li.setParent(statusLB);
        	li = new Listitem();
        	li.setLabel("Failed Reports");
        	li.setValue("Failed");
        	if (currentStatusName.equals("Failed")) {
        		li.setSelected(true);
        	}
        	li.setParent(statusLB);
        	// Stores the resolved value immediately, as the interval box does, so the first
        	// rebuild sees it.
        	center.setAttribute(LAST_SELECTED_STATUS_FILTER, statusLB.getSelectedItem().getValue());
        	// Same flow as the interval box: store the new value, then rebuild for this view type.
        	statusLB.addEventListener("onSelect", new EventListener() {
        		   @Override
						public void onEvent(Event event) throws Exception {
							center.setAttribute(LAST_SELECTED_STATUS_FILTER, statusLB.getSelectedItem().getValue());
							if (type.equals(CATEGORY)) {
								createCatScheduleEvents(schedules, grid.getRows(), grid);
							} else if (type.equals(ROOT)) {
								createRootScheduleEvents(schedules, grid.getRows(), grid);
							} else {
                               createScheduleEvents(schedule, grid.getRows(), grid);
							}
						}
      	        });
        	statusLB.setParent(hb);
	}

	/**
	 * Rebuilds the grid for one schedule. It clears old rows and the selection map, reads the
	 * filters from center, loads the schedule's events from the store and reverses them. It then
	 * keeps those that pass the filters and sets them as the grid model, with a renderer that
	 * calls renderEventRow. The returned list is the one rendering adds detail listboxes to.
	 */
	private List<Listbox> createScheduleEvents(final ReportSchedule s, final Rows rows, final Grid eventGrid) throws MalformedURLException, UnsupportedEncodingException {
		rows.getChildren().clear();

		@SuppressWarnings("unchecked")
		Map<Component, Collection<ReportEventInstance>> selectedList = (Map<Component, Collection<ReportEventInstance>>)center.getAttribute("selected_instances");
		// Cleared because the old detail listboxes, which are this map's keys, go away with the
		// rows; leftover selections would otherwise reach Re-Run and Cancel.
		if (selectedList != null) {
			selectedList.clear();
		}

		Interval	interval = null;
		String 		filterStatus = "All";

		String currentIntervalName = "Most Recent";
		if (center.getAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME) != null) {
			currentIntervalName = (String)center.getAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME);
		}

		// The stored Interval is ignored when the stored name is All; this covers the case where
		// All was chosen while building, which leaves an older Interval in the attribute.
		if (!currentIntervalName.equals("All") && center.getAttribute(LAST_SELECTED_INTERVAL_FILTER) != null) {
			interval = (Interval)center.getAttribute(LAST_SELECTED_INTERVAL_FILTER);
		}
		if (center.getAttribute(LAST_SELECTED_STATUS_FILTER) != null) {
			filterStatus = (String)center.getAttribute(LAST_SELECTED_STATUS_FILTER);
		}

		final List<Listbox> lbs = new ArrayList<Listbox>();

		List<ReportEvent> events = App.getScheduleStore().getReportEvents(s.getId());
		// After reversal, index 0 is the element that was last in the store's list; Most Recent
		// keeps only that one, and the other filters keep the reversed order.
		Collections.reverse(events);
		List<ReportEventInfo> reportEventInfos = new ArrayList<ReportEventInfo>();
		 // Most Recent gives at most one row. With Failed chosen, that row is kept only when its
		 // status is not success, so a schedule whose latest run succeeded shows nothing rather
		 // than an older failure.
		 if (interval != null && interval.getId().equals(LATEST) && !events.isEmpty()) {
			 ReportEvent firstEvent = events.get(0);
			 ReportEventInfo rei = new ReportEventInfo(s, firstEvent);
			 if (!filterStatus.equals("Failed")) {
	        	 reportEventInfos.add(rei);
			 } else if (filterStatus.equals("Failed") && rei.getStatus() != ReportEventInstanceStatus.success) {
                 reportEventInfos.add(rei);
			 }
		 } else {
			 // Range path: Failed drops success events, then a bounded interval keeps only runs
			 // strictly between start and end, so a run stamped exactly at the start midnight is
			 // dropped. With All, interval is null and every event passes the range test.
			 for (ReportEvent re : events) {
				 ReportEventInfo rei = new ReportEventInfo(s, re);
	             if (filterStatus.equals("Failed") && rei.getStatus() == ReportEventInstanceStatus.success) {
	            	continue;
	             }
				 if (interval != null) {
					 if (!(interval.getStart().before(rei.getRunAt()) && interval.getEnd().after(rei.getRunAt()))) {
						 continue;
					 }
				 }
				 reportEventInfos.add(rei);
			 }
		 }
		 // An empty model is set when there are no events or all of them are filtered out.
		 if (events.size() > 0) {
				ListModelList reportEventsModel = new ListModelList(reportEventInfos);
				eventGrid.setModel(reportEventsModel);
				eventGrid.setRowRenderer(new RowRenderer(){
						public void render(Row row, Object data, int index) throws Exception {
							renderEventRow(row, lbs, eventGrid, rows, (ReportEventInfo)data, SCHEDULE);
						}
			    });
		 } else {
			    eventGrid.setModel(new ListModelList(reportEventInfos));
		 }
		 // Forces the column header to redraw after the model change.
		 eventGrid.getColumns().invalidate();
		 return lbs;
	}

	/**
	 * Called by the grid renderer for each ReportEventInfo. Adds a Detail expander holding the
	 * event's instance listbox, the name cells for the view type, the run time, a status icon and
	 * a delete icon. Expects center to hold a Set of event group ids under opened_report_events,
	 * recording which details were open before the last rebuild.
	 */
	protected void renderEventRow(final Row row, final List<Listbox> lbs, final Grid grid, final Rows rows,
			final ReportEventInfo data, final String type) throws MalformedURLException, UnsupportedEncodingException {
		final ReportSchedule s = data.getReportSchedule();
		new Detail().setParent(row);
		@SuppressWarnings("unchecked")
		final Set<Integer> openedEvents = (Set<Integer>)center.getAttribute("opened_report_events");
		final ReportEvent re = data.getEvent();
		// Open before the rebuild: build the detail list now and reopen it, so a refresh or filter
		// change keeps the user's expanded rows.
		if (openedEvents.contains(re.getInstanceGroupId())) {
			row.getDetailChild().setOpen(true);
			Listbox lb = createScheduleEventDetailListbox(re, s);
			lb.setVflex("true");
			lb.setParent(row.getDetailChild());
			lbs.add(lb);
		} else {
			// Otherwise the list is built lazily on first open; the child count check stops a
			// later open from adding a second listbox.
			row.getDetailChild().addEventListener(Events.ON_OPEN, new EventListener() {
				@Override
				public void onEvent(Event event)
						throws Exception {
					if (row.getDetailChild().getChildren().size() == 0) {
						Listbox lb = createScheduleEventDetailListbox(re, s);
						lb.setParent(row.getDetailChild());
						lbs.add(lb);
					}
				}
			});
		}
		// Registered on every row, so each open or close updates the shared set that the next
		// rebuild reads.
		row.getDetailChild().addEventListener(Events.ON_OPEN, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				if (((OpenEvent)event).isOpen()) {
					openedEvents.add(re.getInstanceGroupId());
				} else {
					openedEvents.remove(re.getInstanceGroupId());
				}
			}
		});
		if (type.equals(ROOT)) {
			new Label(data.getCategoryName()).setParent(row);
			new Label(data.getScheduleName()).setParent(row);
		} else if (type.equals(CATEGORY)) {
			new Label(data.getScheduleName()).setParent(row);
		}
		// Formatted with the JVM default locale and date-time style.
		new Label(SimpleDateFormat.getDateTimeInstance().format(data.getRunAt())).setParent(row);
		// The row icon follows the ReportEventInfo status; any status other than fatal, warn and
		// success gets a Space, so the cell count still matches the columns.
		if (data.getStatus() == ReportEventInstanceStatus.fatal) {
			Image fatal = new Image("/images/fatal.gif");
			fatal.setParent(row);
			fatal.setTooltiptext(data.getMessage());
		} else if (data.getStatus() == ReportEventInstanceStatus.warn) {
			Image warn = new Image("/images/warn.gif");
			warn.setParent(row);
			warn.setTooltiptext(data.getMessage());
		} else if (data.getStatus() == ReportEventInstanceStatus.success) {
			Image okI = new Image("/images/ok.gif");
			okI.setParent(row);
			okI.setTooltiptext(data.getMessage());
		} else {
			Space space = new Space();
			space.setParent(row);
		}
		Image deleteI = new Image("/images/delete.gif");
		deleteI.setClass("link");
		deleteI.setTooltiptext(" Delete This Report");
		// Deletion matches on creation time: any event of this schedule with an instance whose
		// creation timestamp equals that of this row's first instance is deleted through the
		// store. Files on disk are also deleted when the schedule's deleteOnDisk says so. The
		// events are reloaded from the store rather than taken from the row, and the view is
		// rebuilt for the row's view type afterwards.
		deleteI.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				 long tend = data.getFirstInstance().getCreationDate().getTime();
				 // Copied into a HashSet, so events are visited in no fixed order.
				 Set<ReportEvent> loopOver = new HashSet<ReportEvent>(App.getScheduleStore().getReportEvents(s.getId()));
				 for (Iterator<ReportEvent> it = loopOver.iterator(); it.hasNext(); ) {
					 ReportEvent re = it.next();
	        	     for (Iterator<ReportEventInstance> it2 = re.getInstances().iterator(); it2.hasNext();) {
	        		 ReportEventInstance rei = it2.next();
	        		    long tnext = rei.getCreationDate().getTime();
	        		    if (tend == tnext) {
	        		    	ss.delete(re, s.deleteOnDisk());
	        		    	// Stops scanning an event's instances once that event is deleted; the
	        		    	// outer loop goes on with the remaining events.
	        		    	break;
	                      }
	                  }
	               }
				 if (type.equals(CATEGORY)) {
						createCatScheduleEvents(schedules, rows, grid);
				 } else if (type.equals(ROOT)) {
						createRootScheduleEvents(schedules, rows, grid);
				 } else {
				    createScheduleEvents(s, rows, grid);
                 }
			}
		});
		deleteI.setParent(row);
	}

	/**
	 * Creates this panel's selection map and publishes it on center, then adds Re-Run, Cancel
	 * Pending and Refresh. Detail listboxes write their selections into the map keyed by the
	 * listbox, and each rebuild clears it, so the buttons act on selections made since the last
	 * rebuild.
	 */
	private void createHistoryTabButtons(final Rows rows, Vbox vb, final Grid grid, final String type) {
		// One entry per detail listbox; the handlers merge all values into a HashSet, so an
		// instance picked in two places counts once.
		final Map<Component, Collection<ReportEventInstance>> selectedMaps = new HashMap<Component, Collection<ReportEventInstance>>();
		center.setAttribute("selected_instances", selectedMaps);
		Hbox hb = new Hbox();
		hb.setParent(vb);
		Button rerunB = new Button("Re-Run Reports");
		rerunB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final List<ReportEventInstance> runList = new ArrayList<ReportEventInstance>();
				List<String> errorList = new ArrayList<String>();
				Collection<ReportEventInstance> selectedList = new HashSet<ReportEventInstance>();
				for (Collection<ReportEventInstance> reis : selectedMaps.values()) {
					selectedList.addAll(reis);
				}
				// Nothing selected: warn and stop without rebuilding.
				if (selectedList.size() < 1) {
				    Messagebox.show("Please select the instances you wish to re-run.", "Re-Run Reports", Messagebox.OK, Messagebox.EXCLAMATION);
					return;
				}
				// Rescheduled, running and pending instances are refused with a message; every
				// other status goes to the re-run list.
				for (ReportEventInstance rei : selectedList) {
				    if (rei.getStatus().equals(ReportEventInstanceStatus.rescheduled)) {
				       errorList.add("Cannot re-run the report [" + rei.getTitle() + "] to " + rei.getLocation() + ". It has already been re-scheduled.");

				    } else if (rei.getStatus().equals(ReportEventInstanceStatus.running)) {
				       errorList.add("Cannot re-run the report [" + rei.getTitle() + "] to " + rei.getLocation() + ". It is currently running.");

				    } else if (rei.getStatus().equals(ReportEventInstanceStatus.pending)) {
				        errorList.add("Cannot re-run the report [" + rei.getTitle() + "] to " + rei.getLocation() + ". It is currently pending.");
				    } else {
					   runList.add(rei);
				   }
				}
				// The message lists refusals first, then one line for each instance that will
				// re-run.
				String msgStr = "";
				if (!errorList.isEmpty()) {
					for (String s : errorList)  {
						msgStr += s + "\n";
					}
			    }
				if (!runList.isEmpty()) {
					for (ReportEventInstance ri : runList) {
					    msgStr += "The selected report [" + ri.getTitle() + "] will be re-run.\n";
					}
					// Generation runs on the worker service, off the request thread; a failure
					// only reaches the log, as a warning with its message plus the stack trace at
					// debug level.
					App.getWorkerService().execute(new Runnable() {
			  			 public void run() {
			  				 ReportGenerator rg = new SurveyorRerunReportGenerator(runList);
			  				 try {
			  					 rg.generateReport(null, null);
			  				 } catch (Exception ee) {
			  					 logger.warn(ee.getMessage());
			  					 logger.debug("", ee);
			  				 }
			     		}
					});
					// Holds the request thread 100 ms before the message and rebuild; the
					// refreshed rows show whatever statuses the worker has stored by then.
					Thread.sleep(100);
				}
				Messagebox.show(msgStr, "Re-Run Reports", Messagebox.OK, Messagebox.INFORMATION);
				if (type.equals(CATEGORY)) {
					createCatScheduleEvents(schedules, rows, grid);
				} else if (type.equals(ROOT)) {
					createRootScheduleEvents(schedules, rows, grid);
				} else {
	              createScheduleEvents(schedule, rows, grid);
				}
		     }
		});
		rerunB.setParent(hb);
		Button cancelB = new Button("Cancel Pending");
		cancelB.addEventListener("onClick", new EventListener() {
			   @Override
					public void onEvent(Event event) throws Exception {
						// Only pending instances can be cancelled: each one is set to aborted and
						// saved through the store individually, and instances with any other
						// status are reported. Success lines come before refusals in the message.
						List<String> errorList = new ArrayList<String>();
						Collection<ReportEventInstance> selectedList = new HashSet<ReportEventInstance>();
						for (Collection<ReportEventInstance> reis : selectedMaps.values()) {
							selectedList.addAll(reis);
						}
						if (selectedList.size() < 1) {
						    Messagebox.show("Please select the instances you wish to cancel.", "Cancel Pending", Messagebox.OK, Messagebox.EXCLAMATION);
							return;
						}
						String msgStr = "";
						for (ReportEventInstance rei : selectedList) {
						    if (!rei.getStatus().equals(ReportEventInstanceStatus.pending)) {
							   errorList.add("Cannot cancel report run " + rei.getTitle() + ". The status is not pending.");
						    } else {
						      msgStr += "The selected report [" + rei.getTitle() + "] will be cancelled.\n";
						      rei.setStatus(ReportEventInstanceStatus.aborted);
						      ss.update(rei);
						    }
						}
						if (!errorList.isEmpty()) {
							for (String s : errorList)  {
								msgStr += s + "\n";
							}
					    }
						Messagebox.show(msgStr, "Cancel Pending", Messagebox.OK, Messagebox.INFORMATION);
						if (type.equals(CATEGORY)) {
							createCatScheduleEvents(schedules, rows, grid);
						} else if (type.equals(ROOT)) {
							createRootScheduleEvents(schedules, rows, grid);
						} else {
                           createScheduleEvents(schedule, rows, grid);
						}
				   }
			});
		cancelB.setParent(hb);
		Button refreshB = new Button("Refresh");
		// Rebuilds from the store with the current filters; the rebuild also clears the selection
		// map.
		refreshB.addEventListener("onClick", new EventListener() {
			@Override
			   public void onEvent(Event event) throws Exception {
					if (type.equals(CATEGORY)) {
						createCatScheduleEvents(schedules, rows, grid);
					} else if (type.equals(ROOT)) {
						createRootScheduleEvents(schedules, rows, grid);
					} else {
					     createScheduleEvents(schedule, rows, grid);
					}
					grid.getColumns().invalidate();
				}
		});
		refreshB.setParent(hb);
	}

	/**
	 * Lists the instances of one event, with checkmark multi-selection unless the schedule is
	 * permanently disabled; then only one row can be chosen and no checkmarks show. Rows are drawn
	 * by renderDetailItem from a ListModelList of the event's instances.
	 */
	private Listbox createScheduleEventDetailListbox(final ReportEvent re, final ReportSchedule s) throws MalformedURLException, UnsupportedEncodingException {
		final Listbox lb = new Listbox();
		if (s.isPermanentlyDisabled()) {
			lb.setMultiple(false);
			lb.setCheckmark(false);
		} else {
		   lb.setMultiple(true);
		   lb.setCheckmark(true);
		}
		lb.setHflex("true");
		lb.setVflex("true");
		Listhead lh = new Listhead();
		lh.setParent(lb);
		createListboxHeader("Title", "title", "32%" ).setParent(lh);
		createListboxHeader("Run at", "executionStart", "19%").setParent(lh);
		createListboxHeader("Finished", "executionEnd", "19%").setParent(lh);
		createListboxHeader("Status", "status", "10%" ).setParent(lh);
		createListboxHeader("Content", null, "20%" ).setParent(lh);
		// The model is also set to multiple to match the listbox; headers with a property sort on
		// that instance property, and Content does not sort.
		ListModelList detailModel = new ListModelList(re.getInstances());
		detailModel.setMultiple(true);
		lb.setModel(detailModel);
		lb.setItemRenderer(new ListitemRenderer() {
			public void render(Listitem item, Object data, int index) throws Exception {
				renderDetailItem(item, (ReportEventInstance)data);
			}
	    });
		// On each selection change this listbox's whole entry is replaced, so deselected instances
		// drop out. Each selected item is rendered first, because renderDetailItem is what puts
		// the instance on the item as its value.
		lb.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				@SuppressWarnings("unchecked")
				Map<Component, Collection<ReportEventInstance>> selectedList = (Map<Component, Collection<ReportEventInstance>>) center.getAttribute("selected_instances");
				Set<ReportEventInstance> reis = new HashSet<ReportEventInstance>();
				for (Listitem li : lb.getSelectedItems()) {
					lb.renderItem(li);
					reis.add((ReportEventInstance)li.getValue());
				}
				selectedList.put(event.getTarget(), reis);
			}
		});
		return lb;
	}

	/**
	 * Fills one instance row: title, start and end times, a status icon with a message popup, and
	 * a content cell. For file reports the content cell holds view, edit and export buttons, or an
	 * icon explaining why there are none. Disabled, pending and aborted instances get neither
	 * times nor content; running ones get only a start time.
	 */
	private void renderDetailItem(final Listitem li, final ReportEventInstance rei) throws MalformedURLException, UnsupportedEncodingException {
		li.setValue(rei);
		li.setHeight("28px");
		String executionStart = "";
		String executionEnd = "";
		// Time-only format, used for the message lines in the status popup.
		DateFormat df = DateFormat.getTimeInstance(DateFormat.DEFAULT);
		Image contentImage = null;
		Hbox hb = new Hbox();
		// Starts non-null; the branches below set it to null to suppress viewing, and the content
		// cell tests for that.
		Button contentB = new Button();
		contentB.setImage("/images/Html 16 n g.gif");
		contentB.setTooltip("View Report");
		contentB.setSclass("imageButton");
		contentB.setStyle("padding-bottom:2px;");
		Button editB = null;
		Button exportB = null;
		Menupopup mp = new Menupopup();
		final String title = rei.getTitle();
		if (   rei.getStatus().equals(ReportEventInstanceStatus.disabled)
			|| rei.getStatus().equals(ReportEventInstanceStatus.pending)
			|| rei.getStatus().equals(ReportEventInstanceStatus.aborted)) {
			contentB = null;
		} else {
		   if (rei.getStatus().equals(ReportEventInstanceStatus.running)) {
			    executionStart  = SimpleDateFormat.getTimeInstance().format(rei.getExecutionStart());
			    executionEnd = "";
		   } else {
			   // Default icon for finished runs is the email one; for file reports it is replaced
			   // below by a lock, fatal or warn icon, or cleared when the view button is shown.
			   contentImage = new Image("/images/email.gif");
			   contentImage.setTooltiptext("This has been emailed out to " + rei.getEmailDestination());
			   if (rei.getReportOption() == ReportTarget.ReportOption.file) {
			       // The first stored location is the one checked against the archived-report
			       // policy and the one locked by edits and exports.
			       final String authorizationLocation = rei.getLocations()[0];
			       UnlicensedException accessDenial = null;
			       try {
			           // Checked up front so that a denied report shows a lock with the policy's
			           // message instead of buttons; each handler checks again on click.
			           ArchivedReportAccessPolicy.requireLocationAccess(Collections.singletonList(authorizationLocation));
			       } catch (UnlicensedException e) {
			           accessDenial = e;
			       }
			       if (accessDenial != null) {
			           contentB = null;
			           contentImage = new Image("/images/lock.gif");
			           contentImage.setTooltiptext(accessDenial.getMessage());
                   } else {
			         boolean disableContent = false;
				     String loc = rei.getLocations()[0];
			         File f = new File(loc);
				     // Absolute paths outside the canonical reports directory keep their view
				     // button, but disabled; the location itself is turned into a file: URL.
				     if (f.isAbsolute()) {
				         File reportsRoot = App.getPublisherReportsDir();
				         try {
				               String reportsRootPath = reportsRoot.getCanonicalPath();
				               if (!loc.startsWith(reportsRootPath)) {
				        	      disableContent = true;
				               }
						 } catch (IOException e) {

						 }
				         loc = f.toURI().toURL().toString();
				     } else {
				    	 // Relative paths are normalised to forward slashes and URL-encoded one
				    	 // segment at a time, keeping the slashes, so reports\My Sched\index.html
				    	 // becomes reports/My%20Sched/index.html.
				    	 loc = StringUtils.strReplace(loc, "\\", "/");
				    	 String tmpLoc = "";
				    	 // An empty location stays empty.
				    	 if (loc.length() > 0) {
				    		 String[] inputArray = loc.split("/");
					    	 for (int i = 0; i < inputArray.length; i++) {
							       tmpLoc += encodeArchivePathSegment(inputArray[i]);
							       if (i < (inputArray.length-1)) {
							    	   tmpLoc += "/";
							       }
					    	 }
					    	 loc = tmpLoc;
				    	 }
				     }
				     final String fileLoc = loc;
			         // The existence checks use the unencoded path: relative reports paths resolve
			         // under the web root, and other paths through getAbsolutePath against the
			         // working directory.
			         File notEncodedFile;
			         if (fileLoc.startsWith("reports")) {
			              notEncodedFile = new File(App.getWebRoot(), f.getPath());
			         } else {
			        	  notEncodedFile = new File(f.getAbsolutePath()); 
			         }
			         // A missing file gets the fatal icon and an unreadable one the warn icon;
			         // both drop the view button, and edit and export too, since those are built
			         // only in the readable branch.
			         if (!notEncodedFile.exists()) {
			             contentB = null;
			             contentImage = new Image("/images/fatal.gif");
			             contentImage.setTooltiptext("The report '" + fileLoc + "' does not exist."); 
			         } else if (!notEncodedFile.canRead()) {
				          contentB = null;
				          contentImage = new Image("/images/warn.gif");
					      contentImage.setTooltiptext("The report '" + fileLoc + "' cannot be read.");
				         
			         } else {
				        contentImage = null;
				        if (disableContent) {
				    	   contentB.setDisabled(true);
				    	   contentB.setTooltiptext("The report '" + fileLoc + "' is not accessible from preview.");
				         } else {
				     	   contentB.setTooltiptext(fileLoc);
				           // The click passes both the policy location and the encoded display
				           // path; the display path is also the key for the viewer window.
				           contentB.addEventListener("onClick", new EventListener() {
				        	@Override
				    		public void onEvent(Event event) throws Exception {
				        		contentBClicked(authorizationLocation, fileLoc);
				    		}
				           });
				         }
				         // Edit and export buttons are offered only for relative reports paths in
				         // HTML format.
				         if(loc.startsWith("reports") && rei.getFormat()==ReportTarget.Format.html) { // only for HTML reports
				         	String slash = java.io.File.separator;
				        	// reportDir is the report's folder on disk, used by the Excel export
				        	// to find image files. The encoded loc is decoded and its slashes
				        	// changed to the platform separator, so reports/My%20Sched/index.html
				        	// gives the folder reports/My Sched under the web root.
				        	String dirTemplate = StringUtils.strReplace(URLDecoder.decode(loc, "UTF-8"), "/", slash);
				         	final File reportDir = new File(App.getWebRoot(), dirTemplate).getParentFile();
				         	editB = new Button();
				         	editB.setImage("/images/Edit 16 n p8.png");
				         	// Decoded form of the path, used to open the file under the web root
				         	// for editing and export.
				         	final String decodedLoc = URLDecoder.decode(fileLoc, "UTF-8"); 
				        	// A file that cannot be written keeps a disabled edit button, with the
				        	// reason as its tooltip.
				        	if (!notEncodedFile.canWrite()) {
				                editB.setDisabled(true);
				                editB.setTooltiptext("The report '" + fileLoc + "' cannot be edited. File not writable.");
				            } else {
				               editB.setTooltiptext("Edit HTML Report");
				               editB.setSclass("imageButton");
				               editB.setStyle("padding-bottom:2px;");
				               // Reads the file under the ownership lock after re-checking the
				               // policy, and releases the lock while the modal editor is open. The
				               // editor gets the report folder, which is everything before the
				               // first index.html in the path, plus the text, and returns the
				               // edited text in its text attribute. A changed result is saved
				               // under a fresh lock after another policy check, in the platform
				               // default charset; null or unchanged text writes nothing.
				               editB.addEventListener("onClick", new EventListener() {
									   @Override
									   public void onEvent(Event event) throws Exception {
										   File input = new File(App.getWebRoot(), decodedLoc);
										   String loadFromFile;
										   try(final PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(authorizationLocation)) {
											   if (!requireArchivedLocationAccess(authorizationLocation)) {
											       return;
							                   }
											   loadFromFile = FileUtils.loadFromFile(input);
							               }
									   		Map<String, Object> args = new HashMap<String, Object>();
									   		args.put("dir", decodedLoc.substring(0, decodedLoc.indexOf("index.html")));
									   		args.put("text", loadFromFile);
									   		Window w = (Window)Executions.createComponents("report_text_editor.zul", null, args);
									   		ZKUtils.doModal(w);
									   		String result = (String) w.getAttributes().get("text");
									   		if (result != null && !result.equals(loadFromFile)) {
									   			try(final PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(authorizationLocation)) {
									   				if (!requireArchivedLocationAccess(authorizationLocation)) {
									   					return;
									   				}
									   				FileUtils.saveToFile(result, input, Charset.defaultCharset().name());
									   			}
									   		}
									   }
						        });
				           }
			        
					    exportB = new Button();
					    exportB.setImage("/images/Export from Database 16 n p.png");
					    exportB.setSclass("imageButton");
					    exportB.setStyle("padding-bottom:2px;");
					    exportB.setTooltiptext("Export Report");
					    exportB.setPopup(mp); 
					    Menuitem mi = new Menuitem("Export to PDF");
					    mi.setParent(mp);
					    // Under the lock: checks the policy, makes an export copy, strips the body
					    // class and renders with PD4ML, using the export file's folder as the base
					    // URL for relative resources. It checks the policy again before sending
					    // the download, and removes the export file on both exits.
					    mi.addEventListener("onClick", new EventListener() {
							    	@Override
							    	public void onEvent(Event event) throws Exception {
										try(final PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(authorizationLocation)) {
											if (!requireArchivedLocationAccess(authorizationLocation)) {
												return;
							                }
							    	        File input = new File(App.getWebRoot(), decodedLoc);
							    	        File exportFile = UIUtils.createExportFile(input);
							    	        PD4ML eng = ServletUtils.buildPDFEngine(new Html(""));	    	        
								    		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							    	        String content = FileUtils.loadFromFile(exportFile);
								    		// Only the first body tag with exactly this class
								    		// attribute is replaced.
								    		content = content.replaceFirst("<body class='normal-lightbg-text'>", "<body>");
								    		eng.render(new StringReader(content), bytes, exportFile.getParentFile().toURI().toURL());
							    	        if (!requireArchivedLocationAccess(authorizationLocation)) {
							    	        	UIUtils.deleteExportFiles(exportFile);
							    	        	return;
							    	     	}
							    	        Filedownload.save(bytes.toByteArray(), "application/pdf", title + ".pdf");
							    			UIUtils.deleteExportFiles(exportFile);
							    		}
							     }
					    });
					    mi = new Menuitem("Export to Word");
					    mi.setParent(mp);
					    // Same sequence as the PDF export, but Aspose converts the export file
					    // straight from disk using the configured default page orientation, and
					    // the bytes are offered as a .doc download.
					    mi.addEventListener("onClick", new EventListener() {
							    	@Override
							    	public void onEvent(Event event) throws Exception {
										try(final PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(authorizationLocation)) {
											if (!requireArchivedLocationAccess(authorizationLocation)) {
							    	        	return;
							    	        }
							    	        String orientation = App.getConfig().getPageOrientationDefault();
							    	        File input = new File(App.getWebRoot(), decodedLoc);
							    	        File exportFile = UIUtils.createExportFile(input);
							    	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							    	        AsposeUtils.convertHTMLToWord(exportFile.getAbsolutePath(), bytes, orientation);
							    	        if (!requireArchivedLocationAccess(authorizationLocation)) {
							    	        	UIUtils.deleteExportFiles(exportFile);
							    	        	return;
							    	        }
							    	        Filedownload.save(bytes.toByteArray(), "application/msword", title + ".doc");
							    			UIUtils.deleteExportFiles(exportFile);
							    		}
							    }
					   });
					   mi = new Menuitem("Export to Excel");
					   mi.setParent(mp);
					   // Sends the report HTML itself with an Excel content type and an .xls name.
					   // Stylesheet and image references are first given the application base URL
					   // so they resolve outside the report folder. image_ files are copied to the
					   // temp directory and served through the DisplayChart servlet, and image map
					   // attributes are removed.
					   mi.addEventListener("onClick", new EventListener() {
							@Override
							public void onEvent(Event event) throws Exception {
								try(final PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(authorizationLocation)) {
									if (!requireArchivedLocationAccess(authorizationLocation)) {
										return;
									}
									File input = new File(App.getWebRoot(), decodedLoc);
									File exportFile = UIUtils.createExportFile(input);
									String loadFromFile = FileUtils.loadFromFile(exportFile);
								    String baseURLString = ZKUtils.getBaseURLString(HistoryTabpanel.this);
								   	loadFromFile = loadFromFile.replaceFirst("<body class='normal-lightbg-text'>", "<body>");
								   	loadFromFile = loadFromFile.replaceFirst("style.css", baseURLString + "style.css");
								   	loadFromFile = loadFromFile.replaceFirst("user.css", baseURLString + "user.css");
								   	// replaceImages runs before the generic images/ rewrites, so
								   	// image_ references become servlet URLs first.
								   	loadFromFile = replaceImages(loadFromFile, reportDir.getAbsolutePath());
								   	loadFromFile = addPathToImages(loadFromFile, baseURLString);
								   	loadFromFile = loadFromFile.replaceAll("src=\"images/", "src=\"" + baseURLString + "images/");
								 	loadFromFile = loadFromFile.replaceAll("src=\"/surveyor/images/", "src=\"" + baseURLString + "images/");
								 	// Removes usemap attributes with either quote style; the lazy
								 	// match consumes only the attribute value.
								 	loadFromFile = loadFromFile.replaceAll("usemap=(\\\"|\\').*?(\\\"|\\')", "");
								 	if (!requireArchivedLocationAccess(authorizationLocation)) {
								 		UIUtils.deleteExportFiles(exportFile);
								 		return;
									}
								 	Filedownload.save(loadFromFile, "application/vnd.ms-excel", title + ".xls");
								 	UIUtils.deleteExportFiles(exportFile);
								}
							}
						});
				     }
				   }
			     }
			   }
			// Finished runs also show their recorded start and end times.
			if (rei.getExecutionStart() != null) {
		       executionStart = SimpleDateFormat.getTimeInstance().format(rei.getExecutionStart());
			}
	        if (rei.getExecutionEnd() != null) {
			   executionEnd =  SimpleDateFormat.getTimeInstance().format(rei.getExecutionEnd());
	        }
		   }
		}
		new Listcell(title).setParent(li);
		new Listcell(executionStart).setParent(li);
		new Listcell(executionEnd).setParent(li);
		Listcell lc = new Listcell();
		lc.setStyle("text-align: center");
		// The icon comes from getStatusIcon; the popup shows the status and, once the run has
		// ended, its timed messages.
		Image statusImage = new Image("/images/" + getStatusIcon(rei.getStatus()));
		List<EventMessage> ems = new ArrayList<EventMessage>();
 	    if (rei.getExecutionEnd() != null && rei.getMessages() != null) {
			ems = rei.getMessages();
		}
		Popup tooltip = new Popup();
		tooltip.setWidth("450px");
		tooltip.setStyle("background:lightyellow");
		Vbox popupVB = new Vbox();
		popupVB.setParent(tooltip);
		new Label(rei.getStatus() + "!").setParent(popupVB);
		if (!ems.isEmpty()) {
			for (EventMessage msg : ems) {
				new Label("- " + df.format(msg.getTime()) + " " +  msg.getMessage()).setParent(popupVB);
			}
		} else {
			// Without messages the popup shrinks to fit the status line alone.
			tooltip.setWidth("80px");
		}
		// The popup is attached to the cell, so rebuilding the rows removes it too.
		tooltip.setParent(lc);
		statusImage.setTooltip(tooltip);
		lc.appendChild(statusImage);
		lc.setParent(li);
		lc = new Listcell();
		lc.setStyle("text-align: center");
		// Buttons need both the file option and a view button that is still present; edit and
		// export exist only for relative HTML reports and are added when present, with the export
		// menu placed beside its button.
		if (rei.getReportOption() == ReportTarget.ReportOption.file && contentB != null) {
			  contentB.setParent(hb);
			  if (editB != null) {
			     editB.setParent(hb);
			  }
			  if (exportB != null) {
				 exportB.setParent(hb);
				 mp.setParent(hb);
			  }
			  lc.appendChild(hb);
		} else if (contentImage != null) {
			    contentImage.setParent(hb);
			    lc.appendChild(hb);
		}
		lc.setParent(li);
	}

	/**
	 * A null property leaves the header unsortable; otherwise auto sorting compares that property
	 * of the row values.
	 */
	private Listheader createListboxHeader(String label, String property, String width) {
		Listheader lh = new Listheader(label);
		if (property != null) {
		   lh.setSort("auto(" + property + ")");
		}
		lh.setWidth(width);
		return lh;
	}

	/**
	 * Opens or refocuses a viewer window for a report after a policy check. A new window is
	 * registered in contentWindows under fileLoc before it is shown and holds an iframe loading
	 * the base URL plus fileLoc. On close it empties the iframe, drops the map entry and detaches
	 * itself.
	 */
	private void contentBClicked(String authorizationLocation, final String fileLoc) throws IOException {
		if (!requireArchivedLocationAccess(authorizationLocation)) {
			return;
		}
		Window w = contentWindows.get(fileLoc);
		if (w != null) {
			w.setFocus(true);
			w.doOverlapped();
		} else {
			w = new Window("View:" + fileLoc, "normal", true);
			contentWindows.put(fileLoc, w);
			final Window w2 = w;
			// .doc and .csv windows get a one-shot timer that posts ON_CLOSE after 1 second, so
			// the close listener below tears them down; they are also made minimizable.
			if (fileLoc.endsWith(".doc") || fileLoc.endsWith(".csv")) {
				Timer windowCloseTimer = new Timer(1000);
				windowCloseTimer.setRepeats(false);
		        windowCloseTimer.addEventListener("onTimer", new EventListener() {
		        	@Override
					public void onEvent(Event event) throws Exception {
		        		logger.debug("-------- About to detach minimized window. -----------");
		        		Events.postEvent(Events.ON_CLOSE, w2, null);
					}
		        });
		        windowCloseTimer.setParent(w);
		        windowCloseTimer.start();
		        w.setMinimizable(true);
			}
			w.setPosition("center");
			w.setWidth("800px");
			w.setHeight("600px");
		    w.setSizable(true);
		    final Iframe iframe = new Iframe();
		    iframe.setParent(w);
		    iframe.setWidth("100%");
		    iframe.setHeight("100%");
			iframe.setSrc(ZKUtils.getBaseURLString(this) + fileLoc);
		    // Attached to this panel's page as a top-level overlapped window rather than as a
		    // child of the panel.
		    w.setPage(this.getPage());
		    w.doOverlapped();
			w.addEventListener(Events.ON_CLOSE, new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					iframe.setContent(null);
					iframe.setParent(null);
					contentWindows.remove(fileLoc);
					w2.detach();
				}
			});
		}
	}

	/**
	 * Returns true when the policy allows the location; otherwise it shows a modal notice and
	 * returns false, and callers simply return. Handlers call it both before and after slow work.
	 */
	private boolean requireArchivedLocationAccess(String location) {
		try {
			ArchivedReportAccessPolicy.requireLocationAccess(Collections.singletonList(location));
			return true;
		} catch (UnlicensedException e) {
			Messagebox.show("This archived report is not licensed for the current edition.", "Archived Report", Messagebox.OK,
				Messagebox.EXCLAMATION);
			return false;
		}
	}

	/**
	 * URLEncoder produces form encoding, where a space becomes +; turning + into %20 gives
	 * path-style encoding. A literal + is already encoded as %2B and is left alone, so a b+c
	 * becomes a%20b%2Bc.
	 */
	static String encodeArchivePathSegment(String segment) throws UnsupportedEncodingException {
		return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
	}

	/**
	 * Same steps as the single-schedule rebuild, but over all given schedules through
	 * getFilteredList, with rows rendered as CATEGORY; an empty result still installs an empty
	 * model so old rows disappear.
	 */
	private List<Listbox> createCatScheduleEvents(final Collection<ReportSchedule> schedules, final Rows rows, final Grid grid) throws MalformedURLException, UnsupportedEncodingException {
		rows.getChildren().clear();
		@SuppressWarnings("unchecked")
		Map<Component, Collection<ReportEventInstance>> selectedList = (Map<Component, Collection<ReportEventInstance>>) center.getAttribute("selected_instances");
		if (selectedList != null) {
			selectedList.clear();
		}
	    final List<Listbox> lbs = new ArrayList<Listbox>();
	    List<ReportEventInfo> reportEventInfos = new ArrayList<ReportEventInfo>();
	    getFilteredList(schedules, grid, reportEventInfos);
		if (reportEventInfos.size() > 0) {
		   ListModelList reportEventsModel = new ListModelList(reportEventInfos);
		   grid.setModel(reportEventsModel);
		   grid.setRowRenderer(new RowRenderer(){
		 					public void render(Row row, Object data, int index) throws Exception {
		 						renderEventRow(row, lbs, grid, rows, (ReportEventInfo)data, CATEGORY);
		 					}
		   });
		 } else {
		   grid.setModel(new ListModelList(reportEventInfos));
		 }
	    return lbs;
	}

	/**
	 * Appends, per schedule in collection order, the events passing the stored filters, using the
	 * same rules as the single-schedule rebuild. Most Recent yields at most one row per schedule,
	 * so a category with 5 schedules shows at most 5 rows.
	 */
	private void getFilteredList(final Collection<ReportSchedule> schedules, final Grid grid, List<ReportEventInfo> reportEventInfos) {
	    Interval	interval = null;
    	String 		filterStatus = "All";
    	String currentIntervalName = "Most Recent";
		if (center.getAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME) != null) {
			currentIntervalName = (String)center.getAttribute(LAST_SELECTED_INTERVAL_FILTER_NAME);
		}
    	if (!currentIntervalName.equals("All") && center.getAttribute(LAST_SELECTED_INTERVAL_FILTER) != null) {
    		interval = (Interval)center.getAttribute(LAST_SELECTED_INTERVAL_FILTER);
    	}
    	if (center.getAttribute(LAST_SELECTED_STATUS_FILTER) != null) {
    		filterStatus = (String)center.getAttribute(LAST_SELECTED_STATUS_FILTER);
    	}
    	for (ReportSchedule rs : schedules) {
    		List<ReportEvent> events = App.getScheduleStore().getReportEvents(rs.getId());	
    		Collections.reverse(events);
    		if (interval != null && interval.getId().equals(LATEST)  &&  !events.isEmpty()) {
   			    ReportEvent firstEvent = events.get(0);
   			    ReportEventInfo rei = new ReportEventInfo(rs, firstEvent);
   			    if (!filterStatus.equals("Failed")) {
   	        	  reportEventInfos.add(rei);
   			    } else if (filterStatus.equals("Failed") && rei.getStatus() != ReportEventInstanceStatus.success) {
	                   reportEventInfos.add(rei);
   			    }
    		} else {
	    		 for (ReportEvent re : events) {
	    			 ReportEventInfo rei = new ReportEventInfo(rs, re);
	    			 if (filterStatus.equals("Failed") && rei.getStatus() == ReportEventInstanceStatus.success) {
		            	continue;
		             }
	    			 if (interval != null) { 
	    			     if (!(interval.getStart().before(rei.getRunAt()) && interval.getEnd().after(rei.getRunAt()))) {
		   				   continue;
		   			     }
	    			 }
	   				 reportEventInfos.add(rei);
	    		 }
             }
    	 }
	}

	/**
	 * Root variant of the rebuild: same filtered list, rows rendered as ROOT with category and
	 * schedule name cells, and the column header redrawn afterwards.
	 */
	private List<Listbox> createRootScheduleEvents(final Collection<ReportSchedule> schedules, final Rows rows, final Grid grid) {
		rows.getChildren().clear();
		@SuppressWarnings("unchecked")
		Map<Component, Collection<ReportEventInstance>> selectedList = (Map<Component, Collection<ReportEventInstance>>) center.getAttribute("selected_instances");
		if (selectedList != null) {
			selectedList.clear();
		}
	    final List<Listbox> lbs = new ArrayList<Listbox>();
	    List<ReportEventInfo> reportEventInfos = new ArrayList<ReportEventInfo>();
	    getFilteredList(schedules, grid, reportEventInfos);
		if (reportEventInfos.size() > 0) {
		   ListModelList reportEventsModel = new ListModelList(reportEventInfos);
		   grid.setModel(reportEventsModel);
		   grid.setRowRenderer(new RowRenderer(){
		 					public void render(Row row, Object data, int index) throws Exception {
		 						renderEventRow(row, lbs, grid, rows, (ReportEventInfo)data, ROOT);
		 					}
		 		});
		 	} else {
		 		grid.setModel(new ListModelList(reportEventInfos));
		 	}
		    grid.getColumns().invalidate();
		    return lbs;
	}

	/**
	 * Maps an instance status to an icon file under /images; any status not named here falls
	 * through to fatal.gif.
	 */
	String getStatusIcon(ReportEventInstanceStatus status) {
		if (status == ReportEventInstanceStatus.warn) {
			return "warn.gif";
		} else if (status == ReportEventInstanceStatus.completed) {
			return "ok.gif";
		} else if (status == ReportEventInstanceStatus.aborted) {
			return "Delete Appointment 16 n p8.png";
		} else if (status == ReportEventInstanceStatus.running) {
			return "running.png";
		} else if (status == ReportEventInstanceStatus.pending) {
			return "Date and Time 16 n p8.png";
		} else if (status == ReportEventInstanceStatus.rescheduled) {
			return "rescheduled.png";
		} else if (status == ReportEventInstanceStatus.disabled) {
			return "Appointment 16 d p8.png";
		} else {
			return "fatal.gif";
		}
	}

	/**
	 * Rewrites image references matched by IMAGE_PATTERN, whose group 2 is the image path. Paths
	 * starting with image_ whose file exists in reportDir are copied to the temp directory under a
	 * name stamped with the call's start time; image_3.png at time T becomes public-T_image_3.png.
	 * The whole match is replaced by a src pointing at the DisplayChart servlet, and other matches
	 * keep their text because the next append copies it unchanged.
	 */
	String replaceImages(String origText, String reportDir) throws IOException {
		Matcher m = AbstractSurveyorReportGenerator.IMAGE_PATTERN.matcher(origText);
		StringBuffer sb = new StringBuffer();
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		Map<String, String> imgMap = new HashMap<String, String>();
		long time = System.currentTimeMillis();
		while (m.find()) {
			String imagePath = m.group(2);
			// A repeated reference reuses the first replacement, so each copied image is copied
			// once per call.
			if (! imgMap.containsKey(imagePath)) {
				if(imagePath.startsWith("image_")) {
					File input = new File(reportDir, imagePath);
					// startsWith guarantees index 0 here, so imageNumber is the whole path.
					String imageNumber = imagePath.substring(imagePath.indexOf("image_"));
					if(input.isFile()) {
					   String newName = "public-" + time + "_" + imageNumber;
					   File output = new File(tmpDir, newName);
					   com.sl.util.FileUtils.copyFile(input, output);
					   String replacement = "src=\"" + ZKUtils.getBaseURLString(this)
							                   + "servlet/DisplayChart?filename=" + newName + "\"";
					   m.appendReplacement(sb, replacement);
					   imgMap.put(imagePath, replacement);
					} else {
					 	logger.debug("Unable to find image file " + input.getPath());
					}
				}
			} else {
				m.appendReplacement(sb, imgMap.get(imagePath));
			}
		}
		// Copies the text after the last replaced match.
		m.appendTail(sb);	
		return sb.toString();
	}

	/**
	 * Replaces every IMAGE_FILE_PATTERN match with a single-quoted src under the base URL's images
	 * folder, taking group 2 as the file name; logo.png becomes src='BASEimages/logo.png', where
	 * BASE is baseURLString.
	 */
	String addPathToImages(String htmlSource, String baseURLString) throws Exception {
		Matcher m = AbstractSurveyorReportGenerator.IMAGE_FILE_PATTERN.matcher(htmlSource);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String imageFileName = m.group(2);
			String replacement = "src='" + baseURLString + "images/" + imageFileName + "'"; 
			m.appendReplacement(sb, replacement);
		}
		m.appendTail(sb);
		return sb.toString();
	}

 }
