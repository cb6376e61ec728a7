/*
 * Builds and runs a ZK window for managing datasources: a sortable list of every datasource with
 * mass actions, and a drill-down view of one datasource with its properties, object tabs and
 * message log. doAfterCompose sets up the header comparators and context menus, then subscribes a
 * DesktopObserver to datasource, module and object-type events. handleEvent keeps the list rows,
 * the window-wide event log and the open datasource view in step with those events. The Center
 * `content` holds either the shared datasources panel or a per-datasource Borderlayout, and its
 * "datasource" attribute records which datasource is shown, null for the list. Multi-step
 * operations run through MassDatasourceAction held in massAction; each event for a pending
 * datasource advances it, and the Go button stays disabled until it finishes.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.SystemsUpdatedEvent;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceComparator;
import com.sl.surveyor.data.source.DatasourceCreatedEvent;
import com.sl.surveyor.data.source.DatasourceDeletedEvent;
import com.sl.surveyor.data.source.DatasourceEvent;
import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.data.source.DatasourceLogEvent;
import com.sl.surveyor.data.source.DatasourcePublicLogEvent;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.data.source.DatasourceSystemsUpdatedEvent;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.ExtendedDatasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;
import com.sl.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Auxhead;
import org.zkoss.zul.Auxheader;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.South;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;

/**
 * The Manage Datasources Window.
 */
public class ManageDataWindow extends SurveyorForwardComposer {
	private static final Logger logger = Logger.getLogger(ManageDataWindow.class.getName());
	/**
	 * Cap on rows in both the window-wide event log and the per-datasource message log. New rows
	 * go in at index 0, so once the count passes this limit the row at this index, the oldest one,
	 * is removed.
	 */
	private static final int MESSAGE_LIMIT = 500;
	/**
	 * Component id of the per-datasource message log listbox built in show(Datasource).
	 * handleEvent looks the listbox up by this id to add public log messages while that datasource
	 * is displayed.
	 */
	private static final String DATASOURCE_MESSAGE_LOG = "datasourceMessageLog";
	/**
	 * Id of the single value-entry widget for the Set Property mass action. showPropField detaches
	 * any widget with this id before creating a new one, and onClick$goB reads the value from it.
	 */
	private static final String PROP_VALUE = "propValue";
	/**
	 * These action strings are both the labels of menu items and action list entries and the
	 * action codes that onClick$goB, onSelect$actionLB and MassDatasourceAction.process match with
	 * ==.
	 */
	private static final String CLEAR_CACHE = "Clear Cache";
	private static final String REFRESH = "Refresh";
	private static final String CONNECT = "Connect";
	private static final String DISCONNECT = "Disconnect";
	private static final String COPY = "Copy";
	private static final String SET_PROPERTY = "Set Property";
	private static final String EDIT = "Edit";
	private static final long serialVersionUID = 1L;
	private static final String DELETE = "Delete";
	private static final String QUERY = "Query";
	/**
	 * Popup ids are set before setContext is called with them, because setContext takes the id of
	 * the popup rather than the component.
	 */
	private static final String POPUP_DATASOURCES = "datasourcesPopup";
	private static final String POPUP_MESSAGE_LOG = "messageLogPopup";
	/**
	 * Number of items a properties popup can hold before createPropertiesMenu chains the rest into
	 * a nested "More ..." submenu.
	 */
	private static final int MENU_SIZE_LIMIT = 16;
	/**
	 * Placeholder written into password fields in place of the stored password. doApply treats a
	 * field that still holds exactly this text as unchanged and keeps the datasource's current
	 * value.
	 */
	private static final String ROGUE_PASSWORD = "_h_i_d_d_e_n";
	/**
	 * Prefix of the column-chooser popup ids; createPropertiesMenu appends "_" and the object
	 * type's name, so each type gets its own id.
	 */
	private static final String POPUP_PROP_SYSTEM = "systemMP";


	//---------------------------------
	//  Top level Content
	
	// Holds either the datasources panel or the view of a single datasource.
	private Center content; 

	/**
	 * Popup with one "new datasource" item per module, rebuilt wholesale by
	 * rebuildNewDatasourceMenuitems whenever modules change.
	 */
	private Menupopup newMP;
	/**
	 * Lists the mass action names; its selection decides whether propLB and the value widget are
	 * shown.
	 */
	private Listbox actionLB;

	// Mass Action widgets
	private Listbox propLB;

	// Body listboxes
	private Listbox eventLB;

	// Datasources panel
	private Borderlayout datasourcesPanel;
	/**
	 * Runs the selected mass action; updateGoButton disables it and labels it "Processing" while
	 * massAction is pending.
	 */
	private Button goB;
	private Window manageDataWin;
	/**
	 * One row per datasource, each Listitem's value being the Datasource itself. Rows are replaced
	 * rather than edited when a datasource changes, and rows are matched to datasources by
	 * identity.
	 */
	private Listbox datasourcesLB;
	/**
	 * Button row for the single-datasource view. It is moved into the South region of whichever
	 * panel is built last, and the EDIT action swaps it out for editHB.
	 */
	private Hbox buttonHB;
	private Button refreshB;
	private Button connectB;
	private Button disconnectB;
	private Button clearCacheB;
	private Button queryB;
	/**
	 * Apply and cancel button row that takes buttonHB's place while an offline datasource's
	 * properties are being edited.
	 */
	private Hbox editHB;
	
	// View Menu
	private Menuitem viewMassActionsMI;
	/**
	 * Its checked state mirrors whether the message log region of the single-datasource view is
	 * open; show hides it in list mode.
	 */
	private Menuitem viewDatasourceEventsMI;
	private South massActionsPanel;


	//----------------------------
	// Core vars
	DesktopObserver eh;
	
	// Mass actions vars
	private MassDatasourceAction massAction = null;
	private Listheader dsNameLhr;
	/**
	 * Keyed by widget id. When setGridState locks the property grid it records each widget's
	 * disabled flag here, so that unlocking leaves widgets disabled that were already disabled
	 * before.
	 */
	Map<String,Boolean> savedState = new ConcurrentHashMap<String,Boolean>();
	/**
	 * Context popup of the datasource list, holding Copy, Connect, Disconnect, Refresh, Clear
	 * Cache, Delete and Query.
	 */
	private Menupopup mp;
	/**
	 * Last object tab selected in the online panel; onClick$clearCacheB uses it to decide between
	 * purging selected objects and clearing the whole cache.
	 */
	private Tab selectedObjectTab;
	
	// Map of object types to the properties that should be shown.
	private Map<ObjectType,Set<String>> typeSelections = new HashMap<ObjectType,Set<String>>();
	
	/**
	 * Set up the window when it is instantiated.
	 */
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// Ties the window to the EDIT_DATASOURCES privilege through ZKUtils before any widgets or
		// listeners are set up.
		ZKUtils.addPrivilegeCheck((Window) comp, UserPrivileges.Privilege.EDIT_DATASOURCES);
		
        // Sorting the event log by time compares the Date that logEvent stores as each row's
        // value, not the formatted time text in the cell.
        Listheader timeHdr = (Listheader) comp.getFellow("eventTimeHdr");
        timeHdr.setSortAscending(new Comparator<Object>() { public int compare(Object o1, Object o2)
        {
            Date d1 = (Date)((Listitem)o1).getValue();
            Date d2 = (Date)((Listitem)o2).getValue();
            return d1.compareTo(d2); }} );
        timeHdr.setSortDescending(Collections.reverseOrder(timeHdr.getSortAscending()));
		// The count column sorts on the Integer value of the fourth cell, which
		// createDatasourceListitem sets only for connected or refreshing datasources. Rows without
		// a count sort before rows with one.
		Listheader countHdr = (Listheader) comp.getFellow("objCountHdr");
		countHdr.setSortAscending(new Comparator<Object>() { public int compare(Object o1, Object o2) {
			Integer i1 = (Integer)((Listcell)((Listitem)o1).getChildren().get(3)).getValue();
			Integer i2 = (Integer)((Listcell)((Listitem)o2).getChildren().get(3)).getValue();
			if (i1 == i2) return 0;
			if (i1 == null && i2 != null) return -1;
			if (i1 != null && i2 == null) return 1;
			return i1.compareTo(i2); }} );
		countHdr.setSortDescending(Collections.reverseOrder(countHdr.getSortAscending()));
		
		// The interval column sorts on the Interval stored in the fifth cell; rows without an
		// interval come first, and the rest are ordered by interval start.
		Listheader intervalHdr = (Listheader) comp.getFellow("intervalHdr");
		intervalHdr.setSortAscending(new Comparator<Object>() { public int compare(Object o1, Object o2) {
			Interval i1 = (Interval)((Listcell)((Listitem)o1).getChildren().get(4)).getValue();
			Interval i2 = (Interval)((Listcell)((Listitem)o2).getChildren().get(4)).getValue();
			if (Utils.equals(i1, i2)) return 0;
			if (i1 == null) return -1;
			if (i2 == null) return 1;
			return i1.getStart().compareTo(i2.getStart()); }} );
		intervalHdr.setSortDescending(Collections.reverseOrder(intervalHdr.getSortAscending()));
		
		// Schema sorting casts every row value to ExtendedDatasource. Rows of different modules
		// are ordered by module name ignoring case; within one module the two schemas' positions
		// in the module's query-file schema name list are compared.
		Listheader schemaHdr = (Listheader) comp.getFellow("schemaHdr");
		schemaHdr.setSortAscending(new Comparator<Listitem>() { public int compare(Listitem o1, Listitem o2) {
			ExtendedDatasource ds1 = (ExtendedDatasource)o1.getValue();
			ExtendedDatasource ds2 = (ExtendedDatasource)o2.getValue();
			Module m1 = ds1.getModule();
			Module m2 = ds2.getModule();
			if (m1 != m2) return m1.getName().compareToIgnoreCase(m2.getName());
			
			String s1 = ds1.getSchema();
			String s2 = ds2.getSchema();
			if (Utils.equals(s1, s2)) return 0;
			if (s1 == null) return -1;
			return ((Integer)m2.getQueryFile().getSchemaNames().indexOf(s2)).compareTo(m1.getQueryFile().getSchemaNames().indexOf(s1));
		}});
		schemaHdr.setSortDescending(Collections.reverseOrder(schemaHdr.getSortAscending()));
		
		// General state
		// Set up the initial datasource list.
		mp = new Menupopup();
		// Rows are built from a copy of all datasources, sorted with DatasourceComparator, so the
		// first display has a defined order.
		List<Datasource> dss = new ArrayList<Datasource>(App.getData().getDatasources().values());
		Collections.sort(dss, new DatasourceComparator(false));
        for (Datasource ds : dss) {
			Listitem li = createDatasourceListitem(ds);
			li.setParent(datasourcesLB);
		}
		// The name column compares datasource names case-insensitively, and the header is marked
		// ascending to match the initial order.
		dsNameLhr.setSortAscending(new Comparator<Object>() { public int compare(Object o1, Object o2) {
			Datasource ds1 = (Datasource)((Listitem)o1).getValue();
			Datasource ds2 = (Datasource)((Listitem)o2).getValue();
			return ds1.getName().compareToIgnoreCase(ds2.getName()); }} );
		dsNameLhr.setSortDescending(Collections.reverseOrder(dsNameLhr.getSortAscending()));
		dsNameLhr.setSortDirection("ascending");
		
        // The popup is attached to the window and registered under POPUP_DATASOURCES so the
        // listbox can refer to it as its context menu.
        mp.setParent(comp);
        mp.setId(POPUP_DATASOURCES);
        Menuitem mi = new Menuitem("Copy Datasource");
        mi.setParent(mp);
        datasourcesLB.setContext(POPUP_DATASOURCES);
		// Opens a modal CopyDatasourceWindow for each selected datasource in turn. The window
		// hands back its result as the "datasource" attribute; when that is null nothing is added.
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception  {
				for (Datasource ds : getSelectedDatasources())
				{
					Window copyWin = new CopyDatasourceWindow(ds);
					copyWin.setPage(self.getPage());
					ZKUtils.doModal(copyWin);
					
					Datasource newDs = (Datasource)copyWin.getAttribute("datasource");
					if (newDs != null)
						App.getData().addDatasource(newDs);
				}
			}
		});		
		// Shared by Connect, Disconnect, Refresh and Delete: the clicked menu item's label becomes
		// the action name. start() returns null when every datasource finished at once, so
		// updateGoButton can re-enable Go straight away.
		EventListener el = new EventListener() {
			public void onEvent(Event event) throws Exception  {
				massAction = new MassDatasourceAction(getSelectedDatasources(),
                    ((Menuitem)event.getTarget()).getLabel(),null, null).start();
				updateGoButton();
			}
		};
        mi = new Menuitem(CONNECT);
        mi.setParent(mp);
		mi.addEventListener("onClick", el);
        mi = new Menuitem(DISCONNECT);
        mi.setParent(mp);
		mi.addEventListener("onClick", el);
        mi = new Menuitem(REFRESH);
        mi.setParent(mp);
		mi.addEventListener("onClick", el);

        // Clear Cache is a submenu with two modes: clear everything, or purge only a chosen
        // interval.
        Menu cacheMenu = new Menu(CLEAR_CACHE);
        cacheMenu.setParent(mp);
        Menupopup cachePopup = new Menupopup();
        cachePopup.setParent(cacheMenu);
        mi = new Menuitem("Clear All");
        mi.setParent(cachePopup);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception  {
				massAction = new MassDatasourceAction(getSelectedDatasources(), CLEAR_CACHE, null, null).start();
				updateGoButton();
			}});
        mi = new Menuitem("Clear Interval...");
        mi.setParent(cachePopup);
		// Shows a modal interval picker. success() stores the chosen interval on the window before
		// detaching it, while cancel() detaches without storing one, so the attribute read
		// afterwards tells the two apart.
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception  {
				// Get an interval
				final Window w = new Window("Select an Interval to Clear", "normal", true);
				w.setPosition("center");
				IntervalWidget ivlWidget = new IntervalWidget(w, null) {
					public void success() {
						w.setAttribute("interval", getInterval());
						w.detach(); }
					
					public void cancel() {
						w.detach(); }};
				// The default interval is the whole previous day: on day D, start is 00:00:00.000
				// of D minus one and end is 23:59:59.999 of D minus one, since adding a day back
				// and subtracting one millisecond gives the last instant before midnight of D.
				Calendar tempCal = Calendar.getInstance();				
				Calendar cal = Calendar.getInstance();
				// Clearing all fields before setting year, month and day leaves the time at
				// midnight; without it the current time of day would carry into both bounds.
				cal.clear();
				cal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DATE));
				cal.add(Calendar.DATE, -1); // Yesterday	
				Date start = cal.getTime();
		        cal.add(Calendar.DATE, 1);
				cal.add(Calendar.MILLISECOND, -1);
				Date end = cal.getTime();
				ivlWidget.setInterval(new IntervalDefinition("", "", start, end));
				w.setPage(page);
				ZKUtils.doModal(w);
				// The attribute is present only after success(). MassDatasourceAction purges just
				// that interval when the value is an IntervalDefinition and otherwise clears the
				// whole cache.
				Object val = w.getAttribute("interval");
				if (val != null) {
					massAction = new MassDatasourceAction(getSelectedDatasources(), 
							CLEAR_CACHE, null, val).start();
					updateGoButton();
				}
			}});				
        mi = new Menuitem(DELETE);
        mi.setParent(mp);
        // Delete returns at once on an empty selection, otherwise asks for confirmation with a
        // message for one datasource or for many. It then logs a user action per datasource and
        // delegates to the shared listener, which takes "Delete" from this item's label.
        mi.addEventListener("onClick", new EventListener() { public void onEvent(Event event) throws Exception  {
        	Collection<Datasource> selectedDatasources = getSelectedDatasources();
        	if (selectedDatasources.size() == 0)
        		return;
		    int response = 0; 
			if (selectedDatasources.size() == 1)
			{
				response = Messagebox.show("Delete datasource '" + selectedDatasources.iterator().next().getName() + "'. Are you sure?", "Delete Datasource",
				    Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
			}
			else
			{
				// The many-datasource prompt lists the selection through the collection's
				// toString.
				response = Messagebox.show("Delete all datasources " + selectedDatasources + ". Are you sure?", "Delete Datasources",
				    Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
			}
			if (response != Messagebox.YES)
				return;
			
			for (Datasource ds : selectedDatasources)
				ZKUtils.logUserAction("delete datasource", ds.getName());
			el.onEvent(event); 
        }});
        mi = new Menuitem(QUERY);
        mi.setParent(mp);
        // Opens one query window per selected row, each placed 50 pixels further right and down
        // than the previous one, starting at 50,50, so the windows cascade.
        mi.addEventListener("onClick", new EventListener() { public void onEvent(Event event) throws Exception  {
        	if (datasourcesLB.getSelectedItem() != null) 
			{
        		int pos = 50;
        		for (Listitem li : datasourcesLB.getSelectedItems()) 
					{ openQueryWindow(li.getValue(), pos); pos += 50; }
        }}});

        // Builds the new-datasource menu once here; later ModuleEvents rebuild it.
        rebuildNewDatasourceMenuitems();
        // Every event delivered through the DesktopObserver is cast to the surveyor Event type and
        // handed to handleEvent.
        eh = new DesktopObserver(comp.getDesktop(), new Observer() {
			@Override
			public void update(Observable o, Object event) {
				com.sl.surveyor.event.Event<?> ev = (com.sl.surveyor.event.Event<?>)event;
				handleEvent(ev);
			}
		});
		// NB: If you add a class here, add also to the handleEvent method.
		Events.addEventListener(DatasourceCreatedEvent.class, eh);
		Events.addEventListener(DatasourceDeletedEvent.class, eh);
        Events.addEventListener(DatasourceStatusEvent.class, eh);
		Events.addEventListener(DatasourceSystemsUpdatedEvent.class, eh);
        Events.addEventListener(DatasourceLogEvent.class, eh);
		Events.addEventListener(DatasourcePublicLogEvent.class, eh);
        Events.addEventListener(ModuleEvent.class, eh);
		Events.addEventListener(SystemsUpdatedEvent.class, eh);
		Events.addEventListener(ObjectTypeEvent.class, eh);
		
		// Mass actions
		String[] massActions = new String[]{ SET_PROPERTY, DISCONNECT, CONNECT, REFRESH, CLEAR_CACHE, COPY, DELETE};
		for (int i = 0; i < massActions.length; i++) {
			String val = massActions[i];
			// Each item's value is the constant itself, the same instance onSelect$actionLB and
			// onClick$goB compare against with ==.
			new Listitem(massActions[i], val).setParent(actionLB); }
		actionLB.setSelectedIndex(0);
		onSelect$actionLB(null);
		
		//--- Set up the message log popup
		comp.addEventListener("onClose", new EventListener<Event>() {
			public void onEvent(Event e) throws Exception { manageDataWin.onClose();
				logger.debug(this + ": window closed - ManageDataWindow");
				Events.removeEventListener(eh); }});
		// Context menu of the window-wide event log; Clear Messages empties only the displayed
		// rows, not any datasource's stored messages.
		Menupopup mpLog = new Menupopup();
        mpLog.setParent(comp);
        mpLog.setId(POPUP_MESSAGE_LOG);
        Menuitem miLog = new Menuitem("Clear Messages");
        miLog.setParent(mpLog);
        eventLB.setContext(POPUP_MESSAGE_LOG);
		miLog.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception  {
				eventLB.getItems().clear(); }});		
	}

	/*
	 * Set up the menuitems for the creation of a new datasources
	 */
	private void rebuildNewDatasourceMenuitems() {
		// Clearing first lets this run again on every ModuleEvent without duplicating items;
		// modules are listed by full name.
		newMP.getChildren().clear();
		// Build the menu to create new datasources.
		Comparator<Module> moduleComparator = new Comparator<Module>() {
			@Override
			public int compare(Module c1, Module c2) {
				return c1.getFullName().compareTo(c2.getFullName());
			}
		};

		Collection<Module> modules = App.getData().getModules().values();
		List<Module> moduleList = new ArrayList<Module>(modules);
		Collections.sort(moduleList, moduleComparator);

		for (Module module : moduleList)
		{
			// The datasource type is captured per module so each item's listener opens the dialog
			// for its own type.
			final DatasourceType type = module.getDatasourceType();
			Menuitem mi = new Menuitem(module.getFullName());
			mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
				public void onEvent(Event arg0) throws Exception
				{
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("datasource-type",type);
					// manage_data_new.zul receives the type as "datasource-type" and runs modally.
					// Unless ZKUtils.isCancelled reports the dialog cancelled, its "datasource"
					// attribute holds the new datasource, and a "connect" attribute asks for a
					// forced connect.
					Window w = (Window)Executions.createComponents("manage_data_new.zul", null, args);
					w.setPage(self.getPage());
					ZKUtils.doModal(w);
					datasourcesLB.focus();
					
					if (!ZKUtils.isCancelled(w, "datasource")) {
						Datasource ds = (Datasource)w.getAttributes().get("datasource");
						try {
							App.getData().addDatasource(ds);
							boolean shouldConnect = w.getAttribute("connect") != null;
							if (shouldConnect)
								ds.connect(true);
							// Skips adding a row if one already exists for this datasource, for
							// example one added by a DatasourceCreatedEvent handled first.
							createAndAddDatasourceListitem(ds);
						} catch (Exception ee) {
							// A failure while adding or connecting is shown to the user; when
							// addDatasource throws, no row is added.
							Messagebox.show("Couldn't add datasource: " + ee.getMessage()); }
					}
				}
			});
			mi.setParent(newMP);
		}
	}

	/**
	 * Maps each known status to a coloured icon path and returns null for any other status.
	 */
	public static String getIcon(Datasource.Status dsStatus) {
		if (dsStatus == Datasource.Status.connected)
			return "/images/Light Green Round 16 n p.png";
		if (dsStatus == Datasource.Status.error)
			return "/images/Light Red Round 16 n p.png";
		if (dsStatus == Datasource.Status.refreshing)
			return "/images/Light Yellow Round 16 n p.png";
		if (dsStatus == Datasource.Status.initializing)
			return "/images/Light Orange Round 16 n p.png";
		if (dsStatus == Datasource.Status.blackout)
			return "/images/Light Black Round 16 n p.png";
		if (dsStatus == Datasource.Status.inactive)
			return "/images/Light Grey Round 16 n p.png";
		return null;
	}
	
	//-------------------------------------------------------------------
	//  Respond to data events as they are fired
	
	private synchronized void handleEvent(com.sl.surveyor.event.Event<?> ev) {
		if (logger.isTraceEnabled())
			logger.trace("manage_datasources: -->EVENT=" + ev);
		
		// Datasource events are logged first, then the list, the open view and any pending mass
		// action are updated in that order.
		if (ev instanceof DatasourceEvent)
		{
			DatasourceEvent event = (DatasourceEvent)ev;
			// Save to the event log
			logEvent(event);
			
			// Make local changes.
			if (event instanceof DatasourceCreatedEvent) {
				if (!findDatasourceListitem(event.getSource()))
					createAndAddDatasourceListitem(event.getSource());
			}
			else if (event instanceof DatasourcePublicLogEvent)
			{
				// Public log messages reach the per-datasource log only when the event's
				// datasource is the one displayed. A cleared event empties it; otherwise the
				// message goes on top and the oldest row beyond MESSAGE_LIMIT is dropped.
				DatasourceLogEvent e = (DatasourceLogEvent)event;

				if (content.getAttribute("datasource") == e.getSource())
				{
					Listbox lb = (Listbox) self.getFellow(DATASOURCE_MESSAGE_LOG);
					if (e.isCleared()) lb.getItems().clear();
					else {
						lb.getItems().add(0, createDatasourceLogListitem(e.getMessage()));
						if (lb.getItems().size() > MESSAGE_LIMIT)
							lb.getItems().remove(MESSAGE_LIMIT); } }
			}
			else if (event instanceof DatasourceDeletedEvent) {
				// A deleted datasource's row is found by identity with the event's source and
				// detached; at most one row is removed.
				for (int i = 0; i < datasourcesLB.getItemCount(); i++) {
					Listitem li = datasourcesLB.getItemAtIndex(i);
					if (li.getValue() == event.getSource()) {
						li.setParent(null); 
						break; } } }
			else if (event instanceof DatasourceStatusEvent
					 || event instanceof DatasourceSystemsUpdatedEvent)
			{
				// Replace the list item of the provided Datasource with a new one
				for (int i = 0; i < datasourcesLB.getItemCount(); i++) {
					Listitem li = datasourcesLB.getItemAtIndex(i);
					if (li.getValue() == event.getSource()) {
						li.setParent(null);
						// Replace with the new list item
						Listitem newli = createDatasourceListitem(event.getSource());
						newli.setSelected(li.isSelected());
						datasourcesLB.getItems().add(i, newli);
						break; } }
			}
			
			// Force a refresh.
			if (event.getSource() == content.getAttribute("datasource")) {
				if ((event instanceof DatasourceStatusEvent)
					|| (event instanceof DatasourceSystemsUpdatedEvent))
					show(event.getSource());
				else if (event instanceof DatasourceDeletedEvent)
					show(App.getData());
			}
			// The pending mass action is advanced for this datasource and returns null once
			// finished. Example: Connect on A (inactive) and B (connected) removes B at start and
			// queues a connect for A; the first event for A after it leaves inactive removes A,
			// massAction becomes null and Go is re-enabled.
			if (massAction != null && massAction.datasources.contains(event.getSource()))
				massAction = massAction.process(event.getSource());
			updateGoButton();
		}
		else if (ev instanceof ModuleEvent) {
			ModuleEvent event = (ModuleEvent)ev;
			// Module creation, deletion or info updates change which datasource types can be
			// created, so the new-datasource menu is rebuilt.
			if (event.isCreate() || event.isDelete() || event.isInfoUpdated())
				rebuildNewDatasourceMenuitems();
		} else if (ev instanceof ObjectTypeEvent) {
			// An object type change rebuilds every row of datasources in that type's module,
			// keeping selection, and redisplays the open datasource if it belongs to the same
			// module.
			ObjectTypeEvent ote = (ObjectTypeEvent)ev;
			// Update the list items when the types are updated
			for (int i = 0; i < datasourcesLB.getItemCount(); i++)
			{
				Listitem li = datasourcesLB.getItemAtIndex(i);
				Datasource ds = (Datasource)li.getValue();
				if (ds.getModule() == ote.getObjectType().getModule())
				{
					li.setParent(null);

					// Replace with the new list item
					Listitem newli = createDatasourceListitem(ds);
					newli.setSelected(li.isSelected());
					datasourcesLB.getItems().add(i, newli);
				}
			}
			Datasource dsBeingShown = (Datasource) content.getAttribute("datasource");
			if (dsBeingShown != null && dsBeingShown.getModule() == ote.getObjectType().getModule())
				show(dsBeingShown);
		}
			
		// Other events are ignored.
    }
	
	/**
	 * Linear scan matching row values to the datasource by identity; returns false for an empty
	 * list.
	 */
	private boolean findDatasourceListitem(Datasource ds) {
        boolean ret = false;
		for (int i = 0; i < datasourcesLB.getItemCount(); i++)
		{
			Listitem li = datasourcesLB.getItemAtIndex(i);
			if (li.getValue() == ds) {
				ret = true;
				break;
			}
		}
		return ret;
	}

    /**
     * Cleared log events and non-public log events carrying an INFO message are skipped. Every
     * other event becomes a row of time, datasource name and a description chosen by event class,
     * inserted at the top.
     */
    private void logEvent(DatasourceEvent event) {
        // Logging - only some events should be passed along.
        if (event instanceof DatasourceLogEvent)
        {
            DatasourceLogEvent e = (DatasourceLogEvent) event;
            if (e.isCleared())
                return;

            EventMessage em = e.getMessage();
            if (!(event instanceof DatasourcePublicLogEvent)
                && em != null
                && em.getType() == EventMessage.Type.INFO)
                return;
        }
        final Date now = new Date();
        Listitem li = new Listitem();
        // The Date is the row value so the time header can sort chronologically instead of by the
        // formatted text.
        li.setValue(now);
        new Listcell(SimpleDateFormat.getTimeInstance().format(now))
                .setParent(li);
        new Listcell(event.getSource().getName()).setParent(li);

        if (event instanceof DatasourceStatusEvent)
        {
            DatasourceStatusEvent se = (DatasourceStatusEvent) event;
            Listcell lc = new Listcell("Status changed from " + se.getOldStatus() + " to " + se.getNewStatus());
            lc.setParent(li);

            // Errors attached to a status change add a warning icon and a tooltip giving their
            // count and text.
            if (se.getErrors().size() > 0) {
                lc.setImage("/images/warn.gif");

                lc.setTooltiptext(se.getErrors().size() + " issues. " + se.getErrors().toString()); }
            lc.setParent(li);
        } else if (event instanceof DatasourceCreatedEvent) {
            new Listcell("Created.").setParent(li);
        } else if (event instanceof DatasourceDeletedEvent) {
            new Listcell("Deleted.").setParent(li);
        } else if (event instanceof DatasourceSystemsUpdatedEvent) {
            // Counts are summed over all object types: two types with 3 and 2 added objects make
            // "5 new".
            DatasourceSystemsUpdatedEvent su = (DatasourceSystemsUpdatedEvent)event;
            int added = 0;
            int updated = 0;
            int removed = 0;
            for (Map.Entry<ObjectType, Collection<AnObject>> e : su.getSystemsAdded().entrySet())
                added += e.getValue().size();
            for (Map.Entry<ObjectType, Collection<AnObject>> e : su.getSystemsUpdated().entrySet())
                updated += e.getValue().size();
            for (Map.Entry<ObjectType, Collection<AnObject>> e : su.getSystemsRemoved().entrySet())
                removed += e.getValue().size();
            new Listcell(event.getSource().getName() + " updated: "
                    + added + " new, "
                    + updated + " updated, "
                    + removed + " removed.")
                    .setParent(li); }
        else if (event instanceof DatasourceLogEvent) {
            DatasourceLogEvent ev = (DatasourceLogEvent)event;
            new Listcell(ev.getMessage().getMessage()).setParent(li); }
        else
            new Listcell(event.toString()).setParent(li);

        // Newest rows go on top; once the log passes MESSAGE_LIMIT the oldest is removed, and
        // invalidate redraws the listbox.
        eventLB.getItems().add(0, li);
        if (eventLB.getItems().size() > MESSAGE_LIMIT)
            eventLB.getItems().remove(MESSAGE_LIMIT);
        eventLB.invalidate();
    }
	
	/**
	 * Display the given datasource in the content area of the GUI.
	 */
	private void show(Datasource ds) {
		// The previous view is removed first, which also clears the "datasource" attribute until
		// the new view is attached.
		removeContent();

		// If the top-level datasource is requested ...
		if (ds == null) {
			show(App.getData());
			return;
		}
		
		// Limit options now that we're in an individual datasource
		viewMassActionsMI.setVisible(false);
		viewDatasourceEventsMI.setVisible(true);
		
		Borderlayout bl = new Borderlayout();
		bl.setWidth("100%");
		bl.setHeight("100%");

		// Setup the title bar.
		North north = new North(); north.setParent(bl);
		north.setBorder("none");
		Toolbar tb = new Toolbar(); tb.setParent(north);
		
		new Label("You are here: ").setParent(tb);
		// "All Datasources" acts as a back link; its click listener, which shows the list, is
		// added at the end of this method.
		Label backL = new Label("All Datasources");
		backL.setParent(tb);
		backL.setSclass("link");
		
		new Space().setParent(tb);
		new Label(":").setParent(tb);
		new Label().setParent(tb);

		new Space().setParent(tb);
		// The title button shows name and status with its icon; its popup lists every other
		// datasource in sorted order so the user can jump straight to one.
		Toolbarbutton b = new Toolbarbutton(ds.getName() + " (" + ds.getStatus() + ")");
		b.setImage(getIcon(ds.getStatus()));
		b.setParent(tb);
		Menupopup mp = new Menupopup();
		List<Datasource> sortedDatasources = new ArrayList<Datasource>(App.getData().getDatasources().values());
		Collections.sort(sortedDatasources, new DatasourceComparator(false));
		for (Datasource ds2 : sortedDatasources) {
			if (ds2 == ds) continue;
			Menuitem mi = new Menuitem(ds2.getName(), getIcon(ds2.getStatus()));
			mi.setAttribute("datasource", ds2);
			mi.setParent(mp);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					show((Datasource)event.getTarget().getAttribute("datasource"));
				}});
		}
		b.setPopup(mp);
		mp.setParent(tb);
		
		// Add the panel for the datasource.
		Center center = new Center(); center.setParent(bl);
		center.setBorder("none");
		center.setStyle("border:0px");

		// An inactive datasource gets the offline panel with its property grid and connect button;
		// otherwise the tabbed online panel.
		if (ds.getStatus() == Datasource.Status.inactive) {
			createDatasourceOfflinePanel(ds).setParent(center);
		} else {
			createDatasourceOnlinePanel(ds).setParent(center);
		}

		// Build the log.
		South south = new South();
		south.setHeight("150px");
		south.setBorder("none");
		south.setTitle("Datasource Message Log");
		south.setCollapsible(true);
		// The message log region opens according to the view menu item, and its onOpen listener
		// writes the state back so both stay in step.
		south.setOpen(viewDatasourceEventsMI.isChecked());
		south.setId("datasourceEventLog");
		south.addEventListener("onOpen", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				viewDatasourceEventsMI.setChecked(((OpenEvent) event).isOpen());
			}

		});

		Listbox lb = new Listbox();
		lb.setParent(south);
		lb.setVflex(true);
		disableSizedByContent(lb);
		lb.setId(DATASOURCE_MESSAGE_LOG);
		// The copy of the messages is reversed before rendering, so the list shows them in the
		// opposite order to getMessages, consistent with handleEvent inserting new messages at the
		// top.
		List<EventMessage> msgs = new ArrayList<EventMessage>(ds.getMessages());
		Collections.reverse(msgs);
		for (EventMessage em : msgs) {
			(createDatasourceLogListitem(em)).setParent(lb);
		}

        //---- Set up the message log context menu
        Menupopup mpLog = (Menupopup) self.getFellowIfAny("messageMP");
        if (mpLog == null) {
            mpLog = new Menupopup();
            mpLog.setParent(self);
            mpLog.setId("messageMP");
        }
        else
            mpLog.getChildren().clear();
        Menuitem miLog = new Menuitem("Clear Messages");
        miLog.setParent(mpLog);
        lb.setContext(mpLog.getId());
        miLog.addEventListener("onClick", new EventListener<MouseEvent>() {
            public void onEvent(MouseEvent event) throws Exception  {
                lb.getItems().clear();
                // Unlike the window-wide log, this also clears the messages stored on the
                // datasource.
                ds.clearMessages();
            }});

        south.setParent(bl);

		// Let our container know we've got stuff
		bl.setParent(content);
		// Set after the layout is attached; handleEvent, the button handlers and doApply read the
		// shown datasource from here.
		content.setAttribute("datasource", ds);

		if (ds.getStatus() != Datasource.Status.inactive) {}

		backL.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				show(App.getData()); }});
	}
	
	private void disableSizedByContent(Listbox lb) {
            lb.setSizedByContent(false); }

	/**
	 * Each row shows the message time followed by its text.
	 */
	private Listitem createDatasourceLogListitem(EventMessage em) {
		return new Listitem(em.getTime() + " " + em.getMessage());
	}
	
	/**
	 * Builds tabs for Properties (the locked property grid), Dynamic Properties, and one per
	 * persistent top-level object type of the module. Object tabs fill their panels only when
	 * first selected, so large object lists are built only on demand.
	 */
	private Borderlayout createDatasourceOnlinePanel(final Datasource ds) {
        Borderlayout bl = new Borderlayout();

        Center center = new Center();
        center.setParent(bl);
		center.setAutoscroll(true);
        
		Tabbox tabbox = new Tabbox(); tabbox.setParent(center);
		
        Tabpanels tabPanels = new Tabpanels(); tabPanels.setParent(tabbox);
		Tabs tabs = new Tabs(); tabs.setParent(tabbox);

		// The edit panel
		Tab propTab = new Tab("Properties"); propTab.setParent(tabs);
		Tabpanel propPanel = new Tabpanel();
		propPanel.setParent(tabbox.getTabpanels());
		propPanel.setStyle("padding:0px");
		// The dynamic properties panel
		Tab dynamicPropsTab = new Tab("Dynamic Properties");
		dynamicPropsTab.setParent(tabs);
		Tabpanel dPanel = new Tabpanel();
		dPanel.setParent(tabPanels);
		dPanel.appendChild(createDynamicPropsGrid(ds, dPanel));
		Grid grid = createPropertyGrid(ds);

		propPanel.setVflex("true");
		grid.setParent(propPanel);

		// Set up the tabs to display each of the types in the module object hierarchy
		for (final ObjectType type : ds.getModule().getObjectHierarchy().getChildren())
		{
			// Non-persistent object types get no tab.
			if (!type.isPersistent()) continue;
			String typeName = StringUtils.capitalize(type.getPluralName());

            final Tab tab = new Tab(typeName);
			tab.setParent(tabs);
			tab.setImage(type.getIconPath());
			tab.setAttribute("type", type);
			tab.getLinkedPanel();
			// The first selection fills the empty linked panel with the objects listbox; later
			// selections find it populated and reuse it. Each selection records the tab for
			// onClick$clearCacheB.
			tab.addEventListener("onSelect", new EventListener() {
				public void onEvent(Event event) throws Exception {
					selectedObjectTab = tab;
					Tabpanel panel = tab.getLinkedPanel();
					boolean populationNeeded = panel.getChildren().isEmpty();
					if (populationNeeded)
						panel.appendChild(createTopLevelObjectsListbox(ds, panel, type));
				}});
			// Reselects the tab whose label was saved under "tabName" when the view was last
			// built. The posted onSelect is handled after this method returns, by which time the
			// linked panel created below exists, so lazy population still runs.
			if (tab.getLabel().equals(content.getAttribute("tabName"))) {
				tab.setSelected(true);
				org.zkoss.zk.ui.event.Events.postEvent("onSelect", tab, null);
			}

			// The panel id combines the type's string form with " panel".
			final Tabpanel panel = new Tabpanel();
			panel.setId(type + " panel");
			panel.setParent(tabbox.getTabpanels());
		}
		
		// Remembers the selected tab's label on content so that rebuilding the view, for example
		// after a status event, reopens the same tab.
		tabbox.addEventListener("onSelect", new EventListener() {
			public void onEvent(Event event) throws Exception {
				content.setAttribute("tabName", tabbox.getSelectedTab().getLabel());
			}});		

		// A row of action buttons
		South south = new South(); south.setParent(bl);
		south.setBorder("none");
        // Online mode shows disconnect, clear cache, refresh and query and hides connect; buttonHB
        // is then moved into this panel's South region.
        setupDatasourceButtonPanel(true);
        buttonHB.setParent(south);
		return bl;
	}

	private Component createDynamicPropsGrid(Datasource ds, Tabpanel dPanel) {
		Grid grid = new Grid(); 
		grid.setStyle("border:0px");
		grid.setSizedByContent(false);
		
		Columns cols = new Columns(); cols.setParent(grid);
		Column nameCol = new Column("Property"); nameCol.setParent(cols);
		nameCol.setHflex("1");
		Column valCol = new Column("Value"); valCol.setParent(cols);
		valCol.setHflex("2");
		
		Rows rows = new Rows();
		rows.setParent(grid);
		
		// Static properties of an ExtendedDatasource are added after the dynamic ones, so on a
		// shared key the static value is shown. Null values show as empty text; HashMap gives the
		// rows no particular order.
		Map<String,Object> allProps = new HashMap<String,Object>(ds.getDynamicProperties());
		if (ds instanceof ExtendedDatasource)
			allProps.putAll(((ExtendedDatasource)ds).getStaticProperties());
		for (Map.Entry<String,Object> entry : allProps.entrySet()) {
			Row row = new Row();
			row.setParent(rows);
			row.setValign("top");
			
			new Label(entry.getKey()).setParent(row);
			String s = "";
			if (entry.getValue() != null)
				s = entry.getValue().toString().trim();
			new Label(s).setParent(row); }

		return grid;
	}
	    
	/*
	 * Create a paged listbox with the objects of the given type in the datasource,
	 * showing the properties selected for that type.
	 */
	@SuppressWarnings("rawtypes")
	private Listbox createTopLevelObjectsListbox(Datasource ds, final Tabpanel sysPanel, final ObjectType type) 
		throws ClassNotFoundException, InstantiationException, IllegalAccessException 
	{
		// Pages of 100 rows with checkmarks and multiple selection, so objects can be picked for a
		// cache purge.
		Listbox lb = new Listbox(); lb.setVflex(true);
		lb.setMold("paging");
		lb.setPageSize(100);
		lb.setPagingPosition("bottom");
		// onClick$clearCacheB finds this listbox through the id made of the type name plus "LB".
		lb.setId(type.getName() + "LB");
		lb.setMultiple(true); // allow user to select objects to purge from cache.
		lb.setCheckmark(true);		
		disableSizedByContent(lb);
		lb.setStyle("border:0px");

		// Get the selected properties for this class of objects.
		if (!typeSelections.containsKey(type)) typeSelections.put(type, new HashSet<String>());
		Set<String> selected = typeSelections.get(type);
		if (selected == null) selected = new HashSet<String>();
		
		Auxhead ahead = new Auxhead(); ahead.setParent(lb);
				
		// A null collection counts as empty. The header reads, for 42 objects whose plural name is
		// "hosts", "42 hosts", and spans the Name column plus one per selected property.
		Collection<AnObject> objs = ds.getObjectsReadOnly(type);
		if (objs == null)
			objs = Collections.emptySet();
		// The TreeSet orders objects by their natural ordering; objects that compare equal
		// collapse into one entry.
		Set<AnObject> sortedObjects = new TreeSet<AnObject>(objs);
		final Auxheader hdr = new Auxheader(sortedObjects.size() + " " + type.getPluralName());
		hdr.setColspan(selected.size() + 1);
		hdr.setParent(ahead);
		
		final Listhead lhead = new Listhead(); lhead.setParent(lb);
		Listheader lhdr = new Listheader("Name"); lhdr.setParent(lhead);
		lhdr.setSortAscending(new AnObjectPropComparator(true,"name"));
		lhdr.setSortDescending(new AnObjectPropComparator(false,"name"));
		lhdr.setSort("auto");
		lhdr.setSortDirection("ascending");

		// The renderer reads this same set when each row is rendered; toggling a column through
		// the chooser calls show, which builds a new listbox with headers matching the set.
		final Set<String> visibleProps = selected;
		for (String prop : visibleProps) {
			Listheader lh = new Listheader(prop);
			lh.setSortAscending(new AnObjectPropComparator(true,prop));
			lh.setSortDescending(new AnObjectPropComparator(false,prop));
			lh.setParent(lhead);
			lh.setSort("auto"); }

		ListModelList model = new ListModelList(sortedObjects);
		model.setMultiple(true); 
		lb.setModel(model);
		lb.setItemRenderer(new ListitemRenderer() { public void render(Listitem li, Object data, int index) throws Exception {
            AnObject sys = (AnObject) data;
            li.setValue(data);
            new Listcell(sys.getName()).setParent(li);

            for (String prop : visibleProps) {
                // The "platform" column shows the platform's name instead of a raw property value;
                // missing properties show as empty cells.
                if (prop.equals("platform"))
                    new Listcell(sys.getPlatform().getName()).setParent(li);
                else {
                    String propStr = "";
                    if (sys.getProperty(prop) != null)
                        propStr = sys.getProperty(prop).toString();
                    new Listcell(propStr).setParent(li); } }

			// Tooltip
			Popup tooltip = new Popup();
			tooltip.setWidth("400px");
			tooltip.setStyle("background:lightyellow");
			new Label(new TreeMap(sys.getProperties()).toString()).setParent(tooltip);
			// The popup is attached to the row's first cell, so re-rendering the row removes it.
			tooltip.setParent(li.getFirstChild());
			li.setTooltip(tooltip); }});
	
		// The column chooser popup is placed under the Name header and opened by right-clicking
		// anywhere in the list head.
		Menupopup mp = createPropertiesMenu(type);
		mp.setParent(lhdr);
		lhead.setContext(mp.getId());
		return lb;
	}
	
	/**
	 * Re-enables every button first, undoing any disable from a pending connect or disconnect,
	 * then shows connect only when offline.
	 */
	private void setupDatasourceButtonPanel(boolean online) {
		setButtons(buttonHB, true);
		connectB.setVisible(!online);
		disconnectB.setVisible(online);
		clearCacheB.setVisible(online);
		refreshB.setVisible(online);
		queryB.setVisible(true); }
	
	public void onClick$queryB(Event e) {
		openQueryWindow(content.getAttribute("datasource"), 50); }

	/**
	 * Opens manage_data_query.zul for the given datasource as an overlapped, non-modal window
	 * placed pos pixels from the left and top.
	 */
	private void openQueryWindow(Object datasource, int pos) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("datasource", datasource);
		Window w = (Window)Executions.createComponents("manage_data_query.zul", null, args);
		w.setPage(self.getPage());
		w.setLeft(pos + "px");
		w.setTop(pos + "px");
		w.doOverlapped();
	}

	public void onClick$disconnectB(Event e) {
		// The buttons stay disabled until a status event rebuilds the view, at which point
		// setupDatasourceButtonPanel enables them again.
		setButtons(buttonHB, false);

		Datasource ds = (Datasource) content.getAttribute("datasource");
		ZKUtils.logUserAction("disconnect datasource", ds.getName());
		ds.disconnect();
	}

	public void onClick$refreshB(Event e) {
		Datasource ds = (Datasource) content.getAttribute("datasource");
		ZKUtils.logUserAction("refresh datasource", ds.getName());
		ds.refresh(true);
	}
	
	/**
	 * Editing needs the datasource offline. After confirmation an EDIT mass action either swaps in
	 * the edit buttons at once, if already inactive, or disconnects and does the swap when a later
	 * event finds the datasource inactive.
	 */
	public void onClick$editB(Event e) throws Exception {
		Datasource ds = (Datasource) content.getAttribute("datasource");
		if (ds.getStatus() != Datasource.Status.inactive) {
			int response = Messagebox.show("The datasource must be offline to edit properties. Would you like to do this now?", "Edit Datasource Properties", 
					Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
			if (response != Messagebox.YES) return; }
		massAction = new MassDatasourceAction(Collections.singleton(ds), EDIT, null, null).start();
		updateGoButton(); 
	}

	/*
	 * Clears the cache of the datasource. If an object tab is selected, only the
	 * objects selected in that tab are purged from the cache; if none are selected,
	 * an error is shown. Otherwise the entire cache is cleared.
	 */	
	public void onClick$clearCacheB(Event e) throws Exception { 
		Datasource ds = (Datasource) content.getAttribute("datasource");
		if (selectedObjectTab != null) 
		{
			// Only when an object tab's panel is currently shown are the checked objects purged;
			// otherwise the whole cache is cleared.
			if (selectedObjectTab.getLinkedPanel() != null && selectedObjectTab.getLinkedPanel().isSelected())
			{
				ObjectType type = (ObjectType) selectedObjectTab.getAttribute("type");
				Listbox objectsLB = (Listbox)self.getFellow(type.getName() + "LB");
				Set<AnObject> objects = new HashSet<AnObject>();
				// Render each selected item before reading its object.
				for (Listitem li : objectsLB.getSelectedItems()) {
					// Rendering each selected item first makes sure the renderer has set its
					// value, which the paged model otherwise sets only for rendered rows.
					li.getListbox().renderItem(li);
					objects.add((AnObject)li.getValue());
				}
				// An empty selection shows an error and leaves the cache untouched.
				if (objects.size() == 0) {
					Messagebox.show("First select the " + type.getPluralName() + " you want to clear from the cache", CLEAR_CACHE,
							Messagebox.OK, Messagebox.ERROR);
					return;
				}
				ds.purgeRawDataCache(objects);
				objectsLB.clearSelection();
				return;
			}
		}	
		ds.clearCache();
	}

	/**
	 * Offline mode shows the property grid alone, with connect visible and the online-only buttons
	 * hidden.
	 */
	private Component createDatasourceOfflinePanel(Datasource ds) {
		Borderlayout bl = new Borderlayout();
		
		Center center = new Center();
		center.setParent(bl);
		center.setAutoscroll(true);
		center.setBorder("none");

		createPropertyGrid(ds).setParent(center);

		// A row of action buttons
		South south = new South();
		south.setParent(bl);
        south.setBorder("none");
        
        setupDatasourceButtonPanel(false);
        buttonHB.setParent(south);
		return bl;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Grid createPropertyGrid(Datasource ds) {
		final Collection<Listbox> listboxes = new HashSet<Listbox>();
		Grid grid = new Grid();
		grid.setId("dsEditGrid");
		grid.setStyle("border:0px");
		
		Columns cols = new Columns(); cols.setParent(grid);
		Column nameCol = new Column("Property"); nameCol.setParent(cols);
		Column valCol = new Column("Value"); valCol.setParent(cols);
		nameCol.setWidth("50%");
		
		Rows rows = new Rows();
		rows.setParent(grid);
		rows.setId("rows");

		for (String propName : ds.getType().getPropertyNames()) {
			PropertyDef pd = ds.getType().getProperty(propName);
			String pdName = pd.getName();
			// Properties with a fixed value and the name property get no row.
			if ((pd.getPropertyValue() != null) || pdName.equals("name"))
				continue;

			Row row = new Row();
			row.setValue(pd);
			row.setParent(rows);
			row.setStyle("position:relative");

			new Label(pdName).setParent(row);

			HtmlBasedComponent widget = null;
			Object value = ds.getProperties().get(pdName);

			if (pd.getType() == PropertyDef.TYPE_INTEGER) {
				Intbox ibox = (Intbox)Executions.createComponents("/intbox.zul", null, null);
				ibox.setValue((Integer)value);
				widget = ibox;
			} else if (pd.getType() == PropertyDef.TYPE_TIME_ZONE) {
				Listbox lb = new Listbox();
				lb.setMold("select");
				// A blank first entry is selected by default and replaced by the zone whose id
				// equals the stored value, if any.
				new Listitem("", null).setParent(lb);
				lb.setSelectedIndex(0);
				List<Listitem> tzs = new ArrayList<Listitem>();
				for (String id : TimeZone.getAvailableIDs())
				    tzs.add(new Listitem(id, id));
				Collections.sort(tzs, new Comparator<Listitem>() { public int compare(Listitem o1, Listitem o2) {
					return o1.getLabel().compareTo(o2.getLabel()); }});
				for (Listitem li : tzs) { li.setParent(lb);
					if (li.getValue().equals(value))
						li.setSelected(true); }
				widget = lb;
			} else if (pd.getType() == PropertyDef.TYPE_OPTION) {
                Listbox lb = new Listbox();
                lb.setMold("select");
                lb.setRows(1);
                for (String option : (Set<String>) pd.getOptions())
                {
                    // Each option's item value is a Pair parsed by ZKUtils from the type's extra
                    // attributes for that option. Selecting an option passes its item and the rows
                    // to ZKUtils.reactToNewOptionPair.
                    Pair<Map<String,String>,Collection<String>> optionPair = 
                            ZKUtils.parseOptions(ds.getType().getExtraAttributes(pdName, option));
                    Listitem li = new Listitem(option, optionPair);
                    li.setParent(lb);

                    if (option.equals(value)) {
                        lb.setSelectedItem(li);
                    }
                }
                // If no option equals the stored value, the first option is selected.
                if (lb.getSelectedItem() == null)
                    lb.setSelectedIndex(0);
                lb.addEventListener("onSelect", new EventListener() {
                    public void onEvent(Event event) throws Exception {
                        SelectEvent ev = (SelectEvent)event;
                        ZKUtils.reactToNewOptionPair((Listitem)ev.getSelectedItems().iterator().next(), rows, true);
                    }});
				listboxes.add(lb);
                widget = lb;
            } else {
				Textbox tb = new Textbox("");
				if (pd.getType() == PropertyDef.TYPE_PASSWORD) {
					// The real password is never written into the page; the placeholder stands in
					// and doApply maps it back.
					tb.setType("password"); // Hide password
					tb.setValue(ROGUE_PASSWORD);
				} else
					tb.setValue((String)value);
				widget = tb;
			}
            widget.setId(pdName);
			widget.setParent(row);

			// Required properties get a no-empty constraint only on input widgets; the option and
			// time zone listboxes get none.
			if ((widget instanceof InputElement) && pd.isRequired())
				((InputElement) widget).setConstraint("no empty:This is a required field");
			widget.setStyle("width:50%; background-color:white");
		}
		
		// Update any option lists with the correct additional parameters
		for (Listbox lb : listboxes)
		    ZKUtils.reactToNewOptionPair(lb.getSelectedItem(), rows, true);
		
		// The grid starts locked; only the EDIT mass action unlocks it.
		setGridState(grid, false);
		return grid;
	}

	/*
	 * Handle the connection of a datasource.  Disable connect, refresh, etc buttons until connection completes.
	 */
	public void onClick$connectB() throws InterruptedException {
		// A plain connect that fails with a DatasourceException offers to force the connection.
		// The buttons stay disabled unless the datasource is still inactive, until a status event
		// rebuilds the view.
		Datasource ds = (Datasource) content.getAttribute("datasource");
		try {
            ds.connect(false); }
		catch (DatasourceException dse) {
			int response = Messagebox.show(dse.getMessage()
				+ "  Would you like to force this datasource online anyway?",
				CONNECT + " " + ds.getName(), Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION);
			if (response == Messagebox.YES) {
				ds.connect(true); }
		}
		if (ds.getStatus() != Datasource.Status.inactive)
            setButtons(buttonHB, false);

		ZKUtils.logUserAction("connect datasource", ds.getName());
	}
	
	/**
	 * Deletion runs as a one-datasource DELETE mass action: an inactive datasource is removed at
	 * once, an online one is disconnected first and removed when a later event finds it inactive.
	 */
	public void onClick$deleteB(Event e) throws InterruptedException {
		Datasource ds = (Datasource) content.getAttribute("datasource");

		int response = Messagebox.show(
				"This will permanently delete this datasource.  Are you sure?",
				"Delete Datasource: " + ds.getName(), Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION);
		if (response == Messagebox.YES) {
            setButtons(buttonHB, false);
			ZKUtils.logUserAction("delete datasource", ds.getName());
			massAction = new MassDatasourceAction(Collections.singleton(ds), DELETE, null, null).start();
			updateGoButton(); 
		}
	}

	public void onClick$closeB(Event e) {
		show(App.getData());
	}

	public void doApply(Datasource ds, boolean test) throws DatasourceException {
		// Reads each grid row's widget by its PropertyDef type. Option and time zone rows give the
		// selected label, string and integer rows the field value, and a password still equal to
		// the placeholder keeps the stored value. Other types are put with a null value before
		// updateDatasource is called with the test flag.
		Map<String, Object> props = new HashMap<String, Object>();
		for (Component c : self.getFellow("rows").getChildren()) {
			Row r = (Row) c;
			PropertyDef pd = (PropertyDef) r.getValue();
			String propName = pd.getName();

			Object propValue = null;
			if ((pd.getType() == PropertyDef.TYPE_OPTION)
					|| (pd.getType() == PropertyDef.TYPE_TIME_ZONE))
				propValue = ((Listbox) r.getChildren().get(1)).getSelectedItem().getLabel();
			else if (pd.getType() == PropertyDef.TYPE_STRING)
				propValue = ((Textbox) r.getChildren().get(1)).getValue();
			else if (pd.getType() == PropertyDef.TYPE_INTEGER)
				propValue = ((Intbox) r.getChildren().get(1)).getValue();
			else if (pd.getType() == PropertyDef.TYPE_PASSWORD) {
				String propValueStr = ((Textbox) r.getChildren().get(1)).getValue();
				if (propValueStr.equals(ROGUE_PASSWORD))
					propValue = ds.getProperties().get(propName);
				else
					propValue = propValueStr;
			} 
			props.put(propName, propValue);
		}
		App.getData().updateDatasource(ds, props, test);
}
	
	public void onClick$applyB(Event e) throws DatasourceException {
		// The grid and edit buttons are locked while a test update runs. If it throws, the user
		// may force an untested update or go back to an unlocked grid. The finally block always
		// re-enables the edit buttons.
		Datasource ds = (Datasource) content.getAttribute("datasource");
		setButtons(editHB, false);
		setGridState(null, false); // Lock the values, in case we have a prob
		try {
			doApply(ds, true);
			show(ds);	
		} catch (DatasourceException dse) {
			try {
				int response = Messagebox.show(
						"Error updating datasource: " + dse.getMessage()
								+ " Would you like to force this update?",
						"Update Datasource", Messagebox.YES | Messagebox.NO,
						Messagebox.QUESTION, Messagebox.NO);
				if (response == Messagebox.NO)  {
					setGridState(null, true); //Unlock the values
					return;
				}
				doApply(ds, false);
				show(ds);
			} catch (Exception ie) {
				logger.warn(ie.getMessage());
				logger.debug("", ie);
				try {
					setGridState(null, true); // Unlock the values
					Messagebox.show("Error updating datasource: " + ie.getMessage(),
							"Update Datasource", Messagebox.OK, Messagebox.ERROR);
				} catch (Exception me) {
					logger.debug("", me);
				}
			}
		} finally {
			setButtons(editHB, true);
		}
	}
	
	/**
	 * Tests and applies the properties, then connects normally. If either step fails, the user may
	 * force both an untested update and a forced connect or return to an unlocked grid. After
	 * success nothing here re-enables the edit buttons.
	 */
	public void onClick$applyConnectB(Event e) {
		Datasource ds = (Datasource) content.getAttribute("datasource");
		setButtons(editHB, false);
		
		try {
			try {
				doApply(ds, true);
				ds.connect(false);
			} catch (DatasourceException dse) {
				try {
					int response = Messagebox.show(
							"Error updating datasource: " + dse.getMessage()
									+ " Would you like to force this update?",
							"Update Datasource", Messagebox.YES | Messagebox.NO,
							Messagebox.QUESTION, Messagebox.NO);
					if (response == Messagebox.NO){
						setGridState(null, true); // Unlock the values
						setButtons(editHB, true);
					} else {
						setGridState(null, false);
						try {
							doApply(ds, false);
							ds.connect(true);
						} catch (DatasourceException fe) {
							setGridState(null, true); // Unlock the values
							setButtons(editHB, true);
							Messagebox.show("Error updating datasource: " + fe.getMessage(),
									"Update Datasource", Messagebox.OK, Messagebox.ERROR);
						}
					}
				} catch (InterruptedException ie) {
					logger.warn(ie.getMessage());
					logger.debug("", ie);
				}
			}
		} catch (InterruptedException e1) {
		}
	}

	/**
	 * Casts every child to Button, so the container passed in must hold only buttons.
	 */
	private void setButtons(Component parent, boolean active) {
		for (Object b : parent.getChildren()) {
			((Button)b).setDisabled(!active);
		}
	}
	
	public void onClick$cancelB(Event e) {
		Datasource ds = (Datasource) content.getAttribute("datasource");
		show(ds);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setGridState(Grid grid, boolean enabled) {
		if (grid == null)
			grid = (Grid) self.getFellow("dsEditGrid");
		for (Component row : grid.getRows().getChildren()) {
			Component c = row.getChildren().get(1);
			
			boolean tempEnabled = enabled;
			if (c instanceof Listbox)
			{
				if (!tempEnabled) {
					savedState.put(c.getId(), ((Listbox)c).isDisabled());
				} else {
					Boolean wasEnabled = savedState.get(c.getId());
					tempEnabled = (wasEnabled == null) || !wasEnabled;
				}
				
				((Listbox)c).setDisabled(!tempEnabled);
			}
			else if (c instanceof InputElement)
			{
				if (!tempEnabled) {
					savedState.put(c.getId(), ((InputElement)c).isDisabled());
				} else {
					Boolean wasEnabled = savedState.get(c.getId());
					tempEnabled = (wasEnabled == null) || !wasEnabled;
				}
				((InputElement)c).setDisabled(!tempEnabled);
			}
		}
	}

	/**
	 * Display the properties for all data objects.
	 */
	private void show(DataLayer dl) {
		// Detaches whatever view was shown and puts the shared datasources panel back; the list
		// rows are kept up to date by handleEvent even while hidden.
		removeContent();
		viewMassActionsMI.setVisible(true);
		viewDatasourceEventsMI.setVisible(false);
		datasourcesPanel.setParent(content);
	}
	
	private Listitem createDatasourceListitem(Datasource ds) {
		// Cells in order: name link, status with icon, schema, object counts, interval, module.
		// The header comparators read the count and interval values from cells 3 and 4 by
		// position.
		Listitem li = new Listitem(); li.setValue(ds);

		Listcell nameCell = new Listcell();
		nameCell.setParent(li);
		Label nameL = new Label(ds.getName());
		nameL.setParent(nameCell);
		nameL.setSclass("link");
		
		new Listcell(ds.getStatus().toString(), getIcon(ds.getStatus())).setParent(li);

		String schema = "";
		if (ds instanceof ExtendedDatasource)
			schema = ((ExtendedDatasource)ds).getSchema();
		if (schema == null)
			schema = "";
		new Listcell(schema).setParent(li);
	
		Datasource.Status status = ds.getStatus();
		// Counts and interval are shown only for connected or refreshing datasources; otherwise
		// both cells are empty and carry no value.
		if (status == Datasource.Status.connected || status == Datasource.Status.refreshing)
		{
			Listcell lc = new Listcell(); lc.setParent(li);
			Hbox hb = new Hbox(); hb.setParent(lc);
			int totalSize = 0;
			// Only persistent, visible types are counted, each as an icon and number. The cell
			// value is updated after each type, so it ends as the grand total: types with 10 and 5
			// objects show "10" and "5" and store 15.
			for (ObjectType type : ds.getModule().getObjectHierarchy().getChildren())
			{
				if (type.isPersistent() && type.isVisible())
				{
					Collection<AnObject> objects = ds.getObjectsReadOnly(type);
					int size = 0;
					if (objects != null) { size = objects.size(); }
					Image icon = new Image(type.getIconPath());
					icon.setParent(hb);
					icon.setTooltiptext("Total number of " + type.getPluralName());

					Label otL = new Label(); otL.setValue(size + "");
					otL.setParent(hb);
					
					totalSize += size;
				}
				lc.setValue(totalSize);
			}
			
			DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
			Interval ivl = ds.getInterval();
			lc = new Listcell(df.format(ivl.getStart()) + " - " + df.format(ivl.getEnd()));
			lc.setValue(ivl);
			lc.setParent(li);
		} else {
			new Listcell("").setParent(li);
			new Listcell("").setParent(li);
		}
		new Listcell(ds.getModule().getName()).setParent(li);
		// Clicking the name opens this datasource's view.
		nameL.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				show(ds); }});
		return li;
	}
	
	/**
	 * Clear out the existing content.
	 */
	private void removeContent() {
		// Content holds at most one child, the current view, so removing the first child clears
		// it; the attribute reset tells handlers that no datasource is shown.
		if (content.getChildren().size() > 0)
			content.removeChild(content.getChildren().get(0));
		content.setAttribute("datasource", null);
	}

	public void onSelect$actionLB(Event e) {
        // For Set Property, propLB is refilled with the property names of the first module's
        // datasource type, leaving out dbType, class and name. With no modules the list stays
        // empty and no value field is shown.
        if (actionLB.getSelectedItem().getValue() == SET_PROPERTY) {
			propLB.getItems().clear();
			propLB.setVisible(true);
			
			if (!App.getData().getModules().isEmpty())
			{
				DatasourceType dt = App.getData().getModules().values().iterator().next().getDatasourceType();
				List<String> propNames = new ArrayList<String>(dt.getPropertyNames());
				propNames.remove("dbType"); propNames.remove("class");
				propNames.remove("name");
				for (String s : propNames) {
					PropertyDef pd = dt.getProperties().get(s);
					new Listitem(s, pd).setParent(propLB);
				}
				propLB.addEventListener("onSelect", new EventListener() {
					public void onEvent(Event event) throws Exception {
						showPropField();
					}});
				if (propLB.getItemCount() > 0)
					propLB.setSelectedIndex(0);
				showPropField();
			}
		} else {
			// Any other action hides the property list and removes the value widget.
			propLB.setVisible(false);
			if (self.getFellowIfAny(PROP_VALUE) != null)
				self.getFellowIfAny(PROP_VALUE).setParent(null);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void showPropField() {
		// The old value widget is detached before the new one is created because both carry the
		// PROP_VALUE id, which must be unique in its id space.
		Component existingField = self.getFellowIfAny(PROP_VALUE);
		if (existingField != null)
			existingField.setParent(null);
		Listitem li = propLB.getSelectedItem();

		if (li != null) {
			PropertyDef pd = (PropertyDef) li.getValue();
			// A Textbox is the default; integer, double, boolean and option properties get a
			// matching widget, and password properties a masked Textbox. The widget is placed just
			// before goB.
			Component widget = new Textbox();
			
			if (pd.getType() == PropertyDef.TYPE_INTEGER) {
				widget = new Intbox();
			} else if (pd.getType() == PropertyDef.TYPE_DOUBLE) {
				widget = new Doublebox();
			} else if (pd.getType() == PropertyDef.TYPE_PASSWORD) {
				((Textbox) widget).setType("password");
			} else if (pd.getType() == PropertyDef.TYPE_BOOLEAN) {
				Listbox lb = new Listbox(); lb.setMold("select"); lb.setRows(1);
				new Listitem("true", Boolean.TRUE).setParent(lb);
				new Listitem("false", Boolean.FALSE).setParent(lb);
				lb.setSelectedIndex(0);
				widget = lb;

			} else if (pd.getType() == PropertyDef.TYPE_OPTION) {
				Listbox lb = new Listbox(); lb.setMold("select"); lb.setRows(1);
				for (String opt : (Set<String>) pd.getOptions())
					new Listitem(opt, opt).setParent(lb);
				lb.setSelectedIndex(0);
				widget = lb;
			}
			widget.setId(PROP_VALUE);
			goB.getParent().insertBefore(widget, goB);
		}
	}
	
	public void onClick$goB(Event e) throws InterruptedException {
		// Requires at least one selected datasource. For Set Property, a listbox gives its
		// selected item's value, a Boolean or an option string, and any other widget its raw
		// value.
		String action = (String) actionLB.getSelectedItem().getValue();

		if (getSelectedDatasources().isEmpty()) {
			Messagebox.show("First select datasources from the list above",
					"Mass Action", Messagebox.OK, Messagebox.ERROR);
			return; }
		
		String propName = null;
		Object val = null;
        if (action == SET_PROPERTY) {
			PropertyDef pd = (PropertyDef) propLB.getSelectedItem().getValue();
			propName = pd.getName();
			// Read the value from the property field
			Component widget = self.getFellowIfAny(PROP_VALUE);
			if (widget instanceof Listbox)
				val = ((Listbox)widget).getSelectedItem().getValue();
			else
				val = ((InputElement)widget).getRawValue();
			
			// Online datasources are disconnected for the change and reconnected afterwards, so
			// the user is asked first when any selected datasource is online.
			boolean someDatasourcesAreOnline = false;
			for (Datasource ds : getSelectedDatasources())
				someDatasourcesAreOnline = someDatasourcesAreOnline 
					|| (ds.getStatus() != Datasource.Status.inactive);
			if (someDatasourcesAreOnline) {
				int response = Messagebox.show("This requires some datasources to be taken temporarily offline."
						+ "Are you sure?",
						SET_PROPERTY, Messagebox.YES | Messagebox.NO,
						Messagebox.QUESTION);
				if (response == Messagebox.NO)
					return; 
			}
        } else if (action == DELETE) {
			// Mass deletion asks for confirmation; any answer other than Yes cancels it.
			int response = Messagebox.show("This will permanently delete all selected datasources."
					+ "Are you sure?",
					"Delete Datasources", Messagebox.YES | Messagebox.NO,
					Messagebox.QUESTION);
			if (response != Messagebox.YES)
				return;
		}
		massAction = new MassDatasourceAction(getSelectedDatasources(), action, propName, val).start();
		updateGoButton();
	}

	private void updateGoButton() {
		goB.setDisabled(massAction != null);
		goB.setLabel(goB.isDisabled() ? "Processing" : "Go");
	}
	
	/**
	 * Builds a new list on each call from the current selection, in listbox selection order; empty
	 * when nothing is selected.
	 */
	private Collection<Datasource> getSelectedDatasources() {
		Collection<Datasource> ret = new ArrayList<Datasource>();
		for (Object o : datasourcesLB.getSelectedItems()) {
			ret.add((Datasource)((Listitem)o).getValue());
		}
		return ret;
	}

	
	/**
	 * Toggles the message log region of the current datasource view, if one is shown.
	 */
	public void onClick$viewDatasourceEventsMI(Event e) {
		South s = (South) self.getFellowIfAny("datasourceEventLog");
		if (s != null)
			s.setOpen(viewDatasourceEventsMI.isChecked());
	}

	public void onOpen$massActionsPanel(Event e) {
		viewMassActionsMI.setChecked(massActionsPanel.isOpen());
	}
	
	public void onClick$viewMassActionsMI(Event e) {
		massActionsPanel.setOpen(viewMassActionsMI.isChecked());
	}

    private Menupopup createPropertiesMenu(final ObjectType type)
    {
        // The popup gets a per-type id so a list head can name it as its context menu.
        Menupopup propertiesMP = new Menupopup();
        propertiesMP.setId(POPUP_PROP_SYSTEM + "_" + type.getName());

        Set<String> selected = typeSelections.get(type);
        if (selected == null) {
            selected = new HashSet<String>();
            typeSelections.put(type, selected); }

        // Lists every property key known for the type, sorted, except name, which is always a
        // column, and datasource.
        Set<String> sortedProps = new TreeSet<String>(App.getData().getPropKeys(type));
        sortedProps.remove("name");
        sortedProps.remove("datasource");
        EventListener<MouseEvent> el = new EventListener<MouseEvent>() {
            // Toggling an item adds or removes the property in the type's selection set and
            // rebuilds the open datasource view, so the objects listbox gets the new columns.
            public void onEvent(MouseEvent event) throws Exception {
                Menuitem mi = (Menuitem)event.getTarget();
                String prop = mi.getLabel();
                Set<String> selected = typeSelections.get(type);
                if (mi.isChecked()) selected.add(prop);
                else selected.remove(prop);

                if (content.getAttribute("datasource") != null)
                    show((Datasource)content.getAttribute("datasource"));
            }};

        // The first 15 items go directly in the popup; the 16th starts a "More ..." submenu and
        // resets the count, so each submenu holds 16 items before the next nests. With 40
        // properties: 15 at top, 16 in the first submenu, 9 in the second.
        int count = 0;
        Menupopup parentM = propertiesMP;
        for (String prop : sortedProps) {
            ++count;

            Menuitem mi = new Menuitem(prop);
            mi.setCheckmark(true);
            mi.setAutocheck(true);
            mi.setChecked(selected.contains(prop));

            if (count < MENU_SIZE_LIMIT)
                mi.setParent(parentM);
            else {
                if (count == MENU_SIZE_LIMIT)
                {
                    Menu subM = new Menu("More ...");
                    Menupopup subMP = new Menupopup();
                    subMP.setParent(subM);

                    subM.setParent(parentM);
                    mi.setParent(subMP);

                    count = 0;
                    parentM = subMP;
                }
            }
            mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, el); }

        return propertiesMP;
    }
	
	void createAndAddDatasourceListitem(Datasource ds) {
		// Appends at the end without resorting; does nothing if a row already exists for this
		// datasource.
		if (!findDatasourceListitem(ds)) {
			Listitem newli = createDatasourceListitem(ds);
			newli.setParent(datasourcesLB); }
	}

	/*
	 * Class to perform actions on the set of datasources selected by the user.  
	 */
	class MassDatasourceAction {
		private String action = null;
		private String propName = null;
		private Object propValue = null;
		private Collection<Datasource> datasources;
		private Collection<Datasource> onlineDatasources;

		MassDatasourceAction(Collection<Datasource> datasources, String actionStr, String propName, Object propVal) {
			action = actionStr;
			this.propName = propName;
			this.propValue = propVal;
			// Copied into a HashSet so removals here do not touch the caller's collection and
			// duplicates are ignored.
			this.datasources = new HashSet<Datasource>(datasources); // make safe copy
		}
		
		boolean isFinished() {
			return datasources.isEmpty();
		}
		
		/**
		 * Records which datasources are online before anything changes, for Set Property's
		 * reconnect. It then processes a copy of the set, since process removes entries while it
		 * runs.
		 */
		MassDatasourceAction start() {
			onlineDatasources = new HashSet<Datasource>();
			for (Datasource ds : datasources) {
                if (ds.getStatus() != Datasource.Status.inactive)
                    onlineDatasources.add(ds); }

			for (final Datasource ds : new ArrayList<Datasource>(datasources)) {
			    process(ds); }

			if (isFinished()) 
				return null;
			return this; 
		}
		
		MassDatasourceAction process(final Datasource ds) {
    		// Connects inactive datasources on the worker service and keeps them pending; a
    		// datasource already online counts as done. The user action is logged on every call,
    		// including later calls from events.
    		if (action == CONNECT) {
    			if (ds.getStatus() == Datasource.Status.inactive) {
    				App.getWorkerService().execute(new Runnable() { public void run() {
    					try {
    						ds.connect(true);
    					} catch (DatasourceException dse) {
    						logger.warn(dse.getMessage());
    						logger.debug("", dse);
    					} catch (InterruptedException e) {
    					}
    				}});
    			} else {
                    datasources.remove(ds);
                }
    			ZKUtils.logUserAction("connect datasource", ds.getName());
    		} else if (action == DISCONNECT) {
    			// An inactive datasource counts as done; an online one is disconnected and stays
    			// pending until a later event finds it inactive.
    			if (ds.getStatus() == Datasource.Status.inactive) {
					datasources.remove(ds);
				} else {
					ds.disconnect();
				}
    			ZKUtils.logUserAction("disconnect datasource", ds.getName());
    		} else if (action == EDIT) {
    			// Once the datasource is inactive, the grid is unlocked and buttonHB is swapped
    			// for editHB in the South region that currently holds buttonHB, so a
    			// single-datasource view must be shown.
    			if (ds.getStatus() == Datasource.Status.inactive) {
    				datasources.remove(ds);

    				// Show the panel
					South south = (South)buttonHB.getParent();
                    setGridState(null, true); // Unlock the values
                    setButtons(editHB, true);
					buttonHB.setParent(null);
					editHB.setParent(south); 
				} else {
					ds.disconnect();
				}
    			ZKUtils.logUserAction("disconnect datasource", ds.getName());
    		} else if (action == REFRESH) {
    			// Refresh finishes immediately whether or not a refresh was started; inactive
    			// datasources are skipped.
    			if (ds.getStatus() != Datasource.Status.inactive)
					ds.refresh(true);    			
				datasources.remove(ds);
				ZKUtils.logUserAction("refresh datasource", ds.getName());
    		} else if (action == COPY) {
    			// Looks for the first unused name "name (n)", compared ignoring case: copying "db"
    			// when "db (1)" exists gives "db (2)". All properties are copied under the new
    			// name; creation failures are logged and the datasource is always marked done.
    			int copyNum = 1;
    			boolean found = false;
    			String newName = null;
    			while (!found) {
    				newName = ds.getName() + " (" + copyNum + ")";
    				boolean nameExists = false;
    				for (Datasource d : App.getData().getDatasources().values())
    					if (d.getName().equalsIgnoreCase(newName)) {
    						nameExists = true;
    						break; }
    				if (nameExists) {
    					copyNum++; 
    					found = false;
    				} else 
    					found = true;
    			}
    			Map<String,Object> copyProps = new HashMap<String,Object>(ds.getProperties());
    			copyProps.put("name", newName);
    			try {
					Datasource copy = ds.getType().createDatasource(null, copyProps);
					App.getData().addDatasource(copy);
				} catch (InstantiationException e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				} catch (IllegalAccessException e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				} catch (ClassNotFoundException e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				}
    			finally {
					datasources.remove(ds);
				}
    		} else if (action == CLEAR_CACHE) {
    			// Only online datasources are cleared; an IntervalDefinition value purges just
    			// that interval, built with buildInterval(null).
    			if (ds.getStatus() != Datasource.Status.inactive) {
    				if (propValue instanceof IntervalDefinition)
    					ds.purgeRawDataCache(((IntervalDefinition)propValue).buildInterval(null));
    				else
    					ds.clearCache();
    			}
				datasources.remove(ds); // don't wait for the DatasourceStatusEvent
    		} else if (action == DELETE) {
    			// An inactive datasource is removed at once; an online one is disconnected first
    			// and removed by a later call once an event finds it inactive.
    			if (ds.getStatus() == Datasource.Status.inactive) {
    				App.getData().removeDatasource(ds);
    				datasources.remove(ds); } // don't wait for the DatasourceStatusEvent
    			else {
    				ds.disconnect(); }

    			ZKUtils.logUserAction("delete datasource", ds.getName());
    		} else if (action == SET_PROPERTY) {
    			// Sets one property on a copy of the current properties, disconnecting first if
    			// online. A failed update becomes a log row through an anonymous event whose
    			// toString carries the message; datasources online at start are reconnected
    			// through the scheduling service.
    			if (ds.getStatus() != Datasource.Status.inactive)
                    ds.disconnect();
    			Map<String,Object> props = new HashMap<String,Object>(ds.getProperties());
    			props.put(propName, propValue);
    			try {
					App.getData().updateDatasource(ds, props, false);
				} catch (Exception ex) {
					DatasourceEvent event = new DatasourceEvent(ds) { public String toString() {
						return "Could not set " + propName + "="  + propValue + " : " + ex.getMessage(); }};
					logEvent(event);
				}

    			if (onlineDatasources.contains(ds))
                    App.getSchedulingService().submit(new Runnable() { @Override
					public void run() { try { ds.connect(true); } catch (Exception e) {
						logger.error("Could not re-connect datasource: " + ds, e); } }});
    			// don't wait for the DatasourceStatusEvent
				datasources.remove(ds);
    		}

            // Returning null tells callers to clear massAction, which re-enables the Go button.
            if (isFinished()) return null;
			return this;
		}
	}
}
