/*
 * Runs the administrator desktop: a ZK composer that builds the main window, opens management
 * windows from its menus and status-bar links, and keeps a status bar of counts and states
 * current. At compose time it enables server push and registers a DesktopObserver for many
 * application event classes, so events raised elsewhere reach handleEvent on this desktop.
 * handleEvent either refreshes menus and status bar, opens a preview window, re-applies the exit
 * prompt, or just redraws the status bar. Child windows opened through showWindow are cached as
 * page attributes keyed by zul file and reused while still attached. A status timer finishes setup
 * once the system is ready, using the desktop attribute "userName" as the marker that setup is
 * done. Minimized windows get placeholders in iconBox, tracked in windowIconMap, and
 * handleRestoring tears all of this down.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges.Privilege;
import com.sl.security.Users;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.SystemsUpdatedEvent;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceCreatedEvent;
import com.sl.surveyor.data.source.DatasourceDeletedEvent;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.event.SystemModeEvent;
import com.sl.surveyor.group.GroupEvent;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.publisher.EmailerFailEvent;
import com.sl.surveyor.publisher.EmailerSuccessEvent;
import com.sl.surveyor.publisher.EmailerUpdateEvent;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.ViewExecutionEvent;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.view.ManageViewsWindow;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.EventProcessingThread;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Window;

/**
 * GenericForwardComposer wires fields to components whose id matches the field name, and forwards
 * component events to methods named onEvent$id. So each xxxMI, xxxI and xxxL field is a component
 * from the page, and each onClick$xxx method is that component's click handler.
 */
public class DesktopWindow extends GenericForwardComposer<Window> {

	private static final long serialVersionUID = 1L;
    private final static Logger logger = LoggerFactory.getLogger(DesktopWindow.class);
   
    /**
     * Rebuilt from scratch by showDatasources on every status-bar refresh. Old children are
     * cleared first, so click listeners never pile up on reused labels.
     */
    private Hbox datasourcesHB;
    /**
     * Cleared and refilled by updateStatusBar with one icon and count per persistent, visible
     * object type.
     */
    private Hbox objectsHB;

    private Label groupsL;
    private Label metricsL;
    private Label viewsL;
    private Label licenseL;
   
    /**
     * Configured once in doAfterCompose. Its tick handler is empty, so ticks serve only to keep
     * the session active.
     */
    private Timer oauthSessionHeartbeatTimer;
    
    /**
     * Set only while the import dialog runs modally in onClick$importMI. handleRestoring detaches
     * it if it is still open.
     */
    private Window modalWin; // modal window placeholder
    
    private Menuitem editViewsMI;
    private Menuitem modulesMI;
    private Menuitem datasourcesMI;
    private Menuitem groupsMI;
    private Menuitem intervalsMI;
    private Menuitem enumsMI;
    private Menuitem findReplaceMI;
    private Menuitem licensingMI;
    private Menuitem passwordMI;
    private Menuitem backupMI;
    private Menuitem stylesMI;
    private Menuitem userStyleMI;
    private Menuitem chartStyleMI;
    private Menuitem tableStyleMI;
    private Menuitem jobsMI;
    private Menuitem librariesMI;
    private Menuitem htmlTemplatesMI;
    private Menuitem usersRolesMI;
    private Menuitem schedulesMI;
    private Menuitem dynLoggingMI;
    private Menuitem loggingMI;
    private Menuitem exportLogsMI;
    private Menuitem queryInternalDBMI;
    private Menuitem optionsMI;
    private Menuitem modeMI;
    private Menuitem importMI;
    private Menuitem dasHeadlessMI; // shown only in development mode for DAS
    private Menuitem emailMI;
    private Menuitem dataServiceMI;
    private Menuitem remoteDataLayerMI;
    private Menuitem modelLoadMI;
    private Menuitem scheduleTestMI;
    private Menuitem manageEmailsMI;
    private Menuitem spreadsheetsMI;
   
    
    /**
     * Wraps this desktop together with the Observer built in doAfterCompose. It is the single
     * listener registered with Events for every observed event class.
     */
    private DesktopObserver dObs;
    
    /**
     * Filled by finishWindowSetup and read by updateMenuItems. One menu item may appear under more
     * than one privilege; backupMI is listed for both BACKUP and RESTORE and is handled specially.
     */
    private Collection<Pair<Privilege,Menuitem>> privMenuitems = new ArrayList<Pair<Privilege,Menuitem>>();

	Image modeI;
	Image jobsI;
	Label jobsL;
	Label systemsL;
	Image systemsI;
    Label physicalSystemsL;
    Image physicalSystemsI;
	Label chipsL;
	Image chipsI;
	Image groupsI;
	Image metricsI;
	Image viewsI;
	Image emailI;
	Component iconBox;
	
	/**
	 * Maps each window that has been minimized to its current slot in iconBox. That slot is either
	 * a minimized icon or a spacer image left behind when the window was restored.
	 */
	Map<Window,Component> windowIconMap = new HashMap<Window,Component>();

    @Override
    public void doBeforeComposeChildren(Window comp) throws Exception {
    }
    
	/**
	 * Order matters here. The headless check comes before super.doAfterCompose, then the title,
	 * event registration, setup or a busy overlay, the heartbeat, the logout handler and the DAS
	 * menu item, and finally any window requested in the URL.
	 */
	public void doAfterCompose(final Window comp) throws Exception {
		
		// Returning before super.doAfterCompose means no fields are wired and no event listeners
		// are registered for a headless desktop.
		if (App.isHeadless()) {
			Executions.sendRedirect("/das/index.zul");
			return;
		}
		
		super.doAfterCompose(comp);
		
        setPageTitle(comp);
        
        /*
         * Ensure that updates to shared objects are immediately 
         * reflected in the browser user interface, via a server push.
        */
		Observer obs = new Observer() {
			public void update(Observable o, Object event) {
				handleEvent(event);
			}
		};

		desktop.enableServerPush(true);
		dObs = new DesktopObserver(desktop, obs);
        Events.addEventListener(DatasourceCreatedEvent.class, dObs);
        Events.addEventListener(DatasourceDeletedEvent.class, dObs);
        Events.addEventListener(DatasourceStatusEvent.class, dObs);
        Events.addEventListener(LicenseEvent.class, dObs);
        Events.addEventListener(SystemModeEvent.class, dObs);
        // View-execution and systems-updated events are observed only when App.isSurveyor() is
        // true. Other modes never redraw the status bar for them.
        if (App.isSurveyor()) {
        	Events.addEventListener(ViewExecutionEvent.class, dObs);
        	Events.addEventListener(SystemsUpdatedEvent.class, dObs);
        }
        Events.addEventListener(ViewEvent.class, dObs);
        Events.addEventListener(CategoryEvent.class, dObs);
        Events.addEventListener(GroupEvent.class, dObs);
        Events.addEventListener(ModuleMetricUpdate.class, dObs);
        Events.addEventListener(ModuleEvent.class, dObs);
        Events.addEventListener(EmailerFailEvent.class, dObs);
        Events.addEventListener(EmailerSuccessEvent.class, dObs);
        Events.addEventListener(EmailerUpdateEvent.class, dObs);
        Events.addEventListener(LaunchViewEvent.class, dObs);
        Events.addEventListener(ObjectTypeEvent.class, dObs);
        Events.addEventListener(ExitConfirmEvent.class, dObs);
        
        // When the system is not yet READY, finishWindowSetup is deferred. onTimer$statusTimer
        // calls it on a later tick, as long as the "userName" desktop attribute is still unset.
        if(App.getSystemStatus().getStatus() == SystemStatus.Status.READY) {
	        finishWindowSetup();
        } else {
        	Clients.showBusy("Initializing");
        }
        
        ZKUtils.configureOAuthSessionHeartbeatTimer(oauthSessionHeartbeatTimer);
        
		// onClick$logoutMI posts this event instead of logging out directly. Logout therefore runs
		// as its own event, after the exit prompt has been cleared.
		comp.addEventListener("onLogout", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				ZKUtils.logout(self);
			}
		});
		
		// The DAS headless entry is shown only when the configuration is in development mode and
		// the app runs as DAS. Every other combination hides it.
		if (App.getConfig().isDevelopment() && App.isDas()) {
			dasHeadlessMI.setVisible(true);
		}
		else {
			dasHeadlessMI.setVisible(false);
		}
		
		// Only open=Datasources is recognised. For example, ?open=Datasources&maximize=true opens
		// manage_data.zul maximized, provided that window is maximizable. Any other open value
		// leaves win null and nothing happens. Only the first value of each parameter is read.
		Map<String, String[]> queryParams = Executions.getCurrent().getParameterMap();
		String[] openType = queryParams.get("open");
		if (null != openType) {
			Window win = null;
			if ("Datasources".contentEquals(openType[0])) {
				win = showWindow("manage_data.zul");
			}
			if ((null != win) && win.isMaximizable()) {
				String[] maximize = queryParams.get("maximize");
				if ((null != maximize) && Boolean.valueOf(maximize[0])) {
					win.setMaximized(true);
				}
			}
		}
	}
	
	/**
	 * A failed hostname lookup is swallowed, leaving the title ending in "on ". The page title
	 * goes to the browser tab, and the window title adds the logged-in user. The onClose handler
	 * in showWindow calls this again.
	 */
	private void setPageTitle(Component comp) {
		String hostname = "";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
		}

        String title = App.getConfig().getAppName() + " " + CurrentVersion.getBuildTag() + " Administrator Interface on " + hostname;
        comp.getPage().setTitle(title);
        ((Window)comp).setTitle(title + " - Logged in as " + ZKUtils.getUserName());
	}

    /**
     * Visibility of the data-service items follows the combined properties "data.servicing" and
     * "model.load.testing", compared case-insensitively with "true". A missing property counts as
     * false. scheduleTestMI is set only inside the data.servicing branch; otherwise its visibility
     * is left as the page declared it.
     */
    private void finishWindowSetup() {
        //Hide / show Remote Data Layer Admin option
        if ("true".equalsIgnoreCase(App.getConfig().getCombinedProps().getProperty("data.servicing"))) {
        	dataServiceMI.setVisible(true);
        	remoteDataLayerMI.setVisible(true);
        	if ("true".equalsIgnoreCase(App.getConfig().getCombinedProps().getProperty("model.load.testing"))) {
        		modelLoadMI.setVisible(true);
        	}
        	else
        		modelLoadMI.setVisible(false);
            if (App.getConfig().isDevelopment()) {
            	scheduleTestMI.setVisible(true);
            }
            else
            	scheduleTestMI.setVisible(false);
        }
        else {
        	dataServiceMI.setVisible(false);
        	remoteDataLayerMI.setVisible(false);
        	modelLoadMI.setVisible(false);
        }
        
		// Each pair gives the privilege that updateMenuItems checks for that item. Items such as
		// librariesMI and htmlTemplatesMI can share one privilege.
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.CHANGE_PASSWORD, passwordMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.CONFIGURE_OPTIONS, optionsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_DATASOURCES, datasourcesMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_GROUPS, groupsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_MODULES, modulesMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_LIBRARIES, librariesMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_LIBRARIES, htmlTemplatesMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_USERS, usersRolesMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_JOBS, jobsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_SPREADSHEETS, spreadsheetsMI));
		
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, editViewsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, findReplaceMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, userStyleMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, chartStyleMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, tableStyleMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, stylesMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, enumsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, intervalsMI));

		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.LICENSING, licensingMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.PUBLISHER_ADMIN,schedulesMI));
		
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.TROUBLESHOOT, dynLoggingMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.TROUBLESHOOT, loggingMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.TROUBLESHOOT, exportLogsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.TROUBLESHOOT, queryInternalDBMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.SYSTEM_MODE, modeMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.PUBLISHER_ADMIN, manageEmailsMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.PUBLISHER_ADMIN, emailMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.CONFIGURE_OPTIONS, dataServiceMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.CONFIGURE_OPTIONS, remoteDataLayerMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.CONFIGURE_OPTIONS, modelLoadMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.EDIT_VIEWS, importMI));
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.BACKUP, backupMI));
		// With both pairs present, updateMenuItems enables backupMI if the user holds either
		// BACKUP or RESTORE.
		privMenuitems.add(new Pair<Privilege, Menuitem>(Privilege.RESTORE, backupMI));

		// Sets the initial enabled state of the menus and draws the first status bar using the
		// current license validity.
		refreshLicensePresentation(Licensing.isValid());

		ZKUtils.logUserAction("admin desktop created", desktop.getId());
		
		//Put username into desktop attribute. The status timer tests it to see whether setup has finished.
		desktop.setAttribute("userName", ZKUtils.getUserName());
		
    	// The root's minimize events use the same listener as child windows. That listener takes
    	// the window from the event data when it is present, otherwise from the event target.
    	self.getPage().getFirstRoot().addEventListener("onMinimize", onMinimizeEventListener);
    	
        // Applied last, so the browser's leave-page prompt follows the configuration only once
        // setup has completed.
        setExitConfirm();
    }
    
    /**
     * Only leaves after the unsaved-work check passes. Here the whole browser page is replaced,
     * unlike the navigator, which opens in a new tab.
     */
    public void onClick$launchDashboardsMI() {
    	if (isOkToLeaveDesktop("Switch to Dashboards")) {
    		// Clear the exit confirmation before leaving the desktop.
    		Clients.confirmClose(null);
    		ZKUtils.logUserAction("Switch to Dashboards");
            Executions.sendRedirect("/index.zul");
        }
    }
    
    /**
     * Opens the user's own dashboard URL if ZKUtils returns one; otherwise it opens the report
     * navigator with a per-user query string. Both open in a new tab ("_blank"), so this desktop
     * stays open and its exit prompt is kept.
     */
    public void onClick$launchNavigatorMI() {
    	if (isOkToLeaveDesktop("Open Report Navigator")) {
    		String userName = ZKUtils.getUserName();
			String dashBoardUrlPath = ZKUtils.getDashboardURLPath(userName);
			if (null == dashBoardUrlPath) {
				String queryString = ZKUtils.getRptNavQueryStringByUser(userName);
				ZKUtils.logUserAction("launch navigator");
				Executions.getCurrent().sendRedirect("/reports/index.zul" + queryString, "_blank");
			} else {
				ZKUtils.logUserAction("launch user dashboard for: " + userName);
				Executions.getCurrent().sendRedirect(dashBoardUrlPath, "_blank");
			}
    	}
    }
    
    public void onClick$logoutMI() {
    	if (isOkToLeaveDesktop("Logout")) {
    		Clients.confirmClose(null);
    		org.zkoss.zk.ui.event.Events.postEvent("onLogout", self, null);
    	}
    }
    
	/**
	 * Scans page attributes, which is where showWindow caches open windows, and stops at the first
	 * SurveyorWindow reporting unfinished work. If none is found, it returns true without asking.
	 * If one is found, it returns true only when the user answers YES, and also returns true if
	 * showing the message box throws. The action argument is not read.
	 */
	private boolean isOkToLeaveDesktop(String action) {
		boolean ret = true;
		boolean ok = true;
		for (Object key: page.getAttributes().keySet()) {
			Object val = page.getAttribute((String)key);
			if (val instanceof SurveyorWindow) {
				SurveyorWindow win = (SurveyorWindow)val;
				if (win.isUnfinishedWorkInProgress()) {
					ok = false;
					break;
				}
			}
		}
		
		if (!ok) {
			try {
				int response = Messagebox.show("Unsaved work/jobs will be lost. Continue?", "Confirm Dialog", Messagebox.YES + Messagebox.NO, "z-messagebox-icon z-messagebox-question");
				return (response == Messagebox.YES);
			} catch (Exception e) {
				return ret;
			}
		}
		else
			return ret;
	}
	
	/**
	 * The system status is checked in a fixed order: SHUTTING_DOWN logs out, RESTORING tears down
	 * windows, SNAPSHOT shows busy. Any other status, READY included, refreshes the presentation
	 * or completes deferred setup, then removes the busy overlay.
	 */
	public void onTimer$statusTimer(ForwardEvent event){
		if(App.getSystemStatus().getStatus() == SystemStatus.Status.SHUTTING_DOWN) {
			ZKUtils.logout(self);
		} else if(App.getSystemStatus().getStatus() == SystemStatus.Status.RESTORING) {
			handleRestoring();
		} else if(App.getSystemStatus().getStatus() == SystemStatus.Status.SNAPSHOT) {
			Clients.showBusy("Creating Snapshot");
		} else {
			// finishWindowSetup sets "userName" as its last step. Its presence therefore means
			// setup already ran, and only a license refresh is needed.
			if (desktop.getAttribute("userName") != null) {
				refreshLicensePresentation(Licensing.isValid());
			} else {
				finishWindowSetup();
			}
			Clients.clearBusy();
			
		}		
		
	}
	
	public void onTimer$oauthSessionHeartbeatTimer(){
		//do nothing -- just keeps session active
	}
	
	/**
	 * Sets the app mode to "das_headless" in the configuration, clears the leave-page prompt and
	 * redirects to the DAS page.
	 */
	public void onClick$dasHeadlessMI() {
		App.getConfig().setAppMode("das_headless");
		Clients.confirmClose(null);
		Executions.sendRedirect("/das/index.zul");
	}
   
	public void onClick$editViewsMI() {
		// The same licensed-access test that updateMenuItems applies to this item is repeated
		// here, because the method is also reached from the status-bar icons.
		if (ManageViewsWindow.hasLicensedAccess()) {
			showWindow("manage_views.zul");
		}
	}
	
	/**
	 * Status-bar icons and labels stay clickable even when they lack the "link" style. Each such
	 * handler therefore re-checks license and privilege before delegating to the matching menu
	 * handler.
	 */
	public void onClick$viewsI() {
		if (ManageViewsWindow.hasLicensedAccess() && ZKUtils.isAllowed(Privilege.EDIT_VIEWS)) {
			onClick$editViewsMI();
		}
	}
	
	public void onClick$modulesMI() {
		showWindow("manage_metrics.zul");
	}
	
	/**
	 * Requires a valid license and EDIT_MODULES, mirroring the conditions under which
	 * updateStatusBar styles the metrics icon as a link.
	 */
	public void onClick$metricsI() {
		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.EDIT_MODULES)){
			onClick$modulesMI();
		}
	}
	
   	public void onClick$datasourcesMI() {
   		showWindow("manage_data.zul");
   	}
   	
   	public void onClick$groupsMI() {
   		showWindow("manage_groups.zul");
   	}
   	
   	public void onClick$groupsI() {
   		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.EDIT_GROUPS)) {
   			onClick$groupsMI();
   		}
   	}
   	
   	public void onClick$intervalsMI() {
   		showWindow("manage_intervals.zul");
   	}
   	
   	public void onClick$enumsMI() {
   		showWindow("manage_enums.zul");
   	}
   	
   	public void onClick$usersRolesMI() {
   		showWindow("users.zul");
   	}
   	
   	public void onClick$schedulesMI() {
   		showWindow("schedules.zul");
   	}
   	
   	public void onClick$jobsMI() {
   		showWindow("jobs.zul");
   	}
   	
   	public void onClick$jobsI() {
   		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.EDIT_JOBS)) {
   			onClick$jobsMI();
   		}
   	}
   	
   	
   	public void onClick$librariesMI() {
   		showWindow("manage_libraries.zul");
   	}
   	
   	/**
   	 * Requires the VIEW_AUTHOR license capability. showWindow always builds a new find_refs.zul
   	 * window instead of reusing a cached one.
   	 */
   	public void onClick$findReplaceMI() {
   		if(Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR)) {
   			showWindow("find_refs.zul");
   		}
   	}
   	
   	public void onClick$licensingMI() {
   		showWindow("update_license.zul");
   	}
   	
   	public void onClick$passwordMI() {
   		showWindow("update_password.zul");
   	}
   	   
   	public void onClick$backupMI() {
   		showWindow("backup.zul");
   	}
   	
   	public void onClick$dynLoggingMI() {
   		showWindow("dynamic_logging.zul");
   	}
   	
   	public void onClick$loggingMI() {
   		showWindow("logging.zul");
   	}
   	
   	public void onClick$exportLogsMI() {
   		showWindow("log_export.zul");
   	}
   	
   	/**
   	 * The editor window receives the internal read-only datasource under the argument key
   	 * "datasource".
   	 */
   	public void onClick$queryInternalDBMI() {
   		Map<String,Object> args = new HashMap<String,Object>();
   		args.put("datasource", App.getInternalReadOnlyDataSource());
   		showWindow("internaldb_query.zul", args);
   	}

   	/**
   	 * style.css opens read-only, so it must already exist. Whether edits apply to views comes from
   	 * the configuration and is passed through as "applyToViews".
   	 */
   	public void onClick$stylesMI() throws InterruptedException {
   		boolean applyToViews = App.getConfig().getViewApplyStyleCSS();
   		showCSSEditor("style_view.zul", "style.css", true, applyToViews);
   	}
   
   	/**
   	 * user.css opens editable, so showCSSEditor creates an empty file when it is missing.
   	 * applyToViews defaults to false.
   	 */
   	public void onClick$userStyleMI() throws InterruptedException {
   		showCSSEditor("user_css_edit.zul", "user.css", false);
   	}
   	

   	public void onClick$tableStyleMI() throws InterruptedException {
   		showWindow("table_style.zul");
   	}
   	

   	public void onClick$chartStyleMI() throws InterruptedException {
   		showWindow("chart_style.zul");
   	}


   	public void onClick$optionsMI() {
   		showWindow("manage_preferences.zul");
   	}
   	
   	public void onClick$modeMI() {
   		showWindow("system_mode.zul");
   	}
   	
   	public void onClick$helpMI() throws InterruptedException {
   		Executions.getCurrent().sendRedirect("/help/index.htm", "_blank");
   	}
   	
   	
   	public void onClick$aboutMI() {
   		showWindow("about.zul");
   	}
   	
   	public void onClick$emailMI() {
   		showWindow("email.zul");
   	}
   	
   	public void onClick$dataServiceMI() {
   		showWindow("data_service.zul");
   	}
   	
   	/**
   	 * remote_data.zul is shared with onClick$dataLayerMI and is told which mode to show through
   	 * the "remote" argument, here TRUE.
   	 */
   	public void onClick$remoteDataLayerMI() {
   		Map<String,Object> args = new HashMap<String,Object>();
   		args.put("remote", Boolean.TRUE);
   		showWindow("remote_data.zul ",args);
   	}
   	
   	/**
   	 * Same window as the remote data layer item, but with "remote" set to FALSE. It has no wired
   	 * field, yet forwarding by component id still calls it.
   	 */
   	public void onClick$dataLayerMI() {
   		Map<String,Object> args = new HashMap<String,Object>();
   		args.put("remote", Boolean.FALSE);
   		showWindow("remote_data.zul",args);
   	}
   	
   	public void onClick$modelLoadMI() {
   		showWindow("model_load.zul");
   	}
   	
   	/**
   	 * Opens no window; it calls App.synchronizeOfferingSchedules directly. The item is shown only
   	 * in development mode with data servicing enabled.
   	 */
   	public void onClick$scheduleTestMI() {
   		App.synchronizeOfferingSchedules();
   	}
   	
   	/**
   	 * Requires a valid license and EDIT_GROUPS, like the groups icon handler.
   	 */
   	public void onClick$groupsL() {
   		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.EDIT_GROUPS)){
   			onClick$groupsMI();
   		}
   	}
   	
   	public void onClick$metricsL() {
   	if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.EDIT_MODULES)){
   			onClick$modulesMI();
   		}
   	}

   	public void onClick$viewsL() {
   		if (Licensing.isValid() && ManageViewsWindow.hasLicensedAccess() && ZKUtils.isAllowed(Privilege.EDIT_VIEWS)) {
   			onClick$editViewsMI();
   		}
   	}

   	/**
   	 * Needs only the LICENSING privilege and no valid license, so an unlicensed system can still
   	 * reach the license update window.
   	 */
   	public void onClick$licenseL() {
   		if (ZKUtils.isAllowed(Privilege.LICENSING)) {
   			onClick$licensingMI();
   		}
   	}

   	public void onClick$modeI() {
   		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.SYSTEM_MODE)) {
   			onClick$modeMI();
   		}
   	}

   	public void onClick$jobsL() {
   		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.EDIT_JOBS)) {
   			onClick$jobsMI();
   		}
   	}
   	
   	public void onClick$manageEmailsMI() {
   		showWindow("manage_emails.zul");
   	}
   	
   	/**
   	 * Requires a valid license and PUBLISHER_ADMIN, then opens the stored failed-email list.
   	 */
   	public void onClick$emailI() {
   		if (Licensing.isValid() && ZKUtils.isAllowed(Privilege.PUBLISHER_ADMIN)){
   			onClick$manageEmailsMI();
   		}
   	}
   	
   	public void onClick$spreadsheetsMI() {
   		showWindow("manage_spreadsheets.zul");
   	}
   	
   	public void onClick$htmlTemplatesMI() {
   		showWindow("manage_html_templates.zul");
   	}
   	
   	/**
   	 * A null parameter map means the launch request named nothing, and nothing happens. Otherwise
   	 * ZKUtils.loadRequestedView resolves the view and calls launch. That callback raises a
   	 * LaunchViewEvent asynchronously with this window as its source, so handleEvent on this same
   	 * desktop opens the preview.
   	 */
   	public void onLaunch$adminWin(Event e) throws Exception {
		Map<String, String[]> queryParams = ZKUtils.getQueryParamsFromLaunchRequest(e);
		if (queryParams != null) {
			ZKUtils.loadRequestedView(queryParams, new ZKUtils.LaunchAction() {
				@Override
				public void launch(ViewInfo view, String categoryName, Map<String, Object> userInputs, boolean run, boolean maximize) {
					Events.throwEventAsynch(
							new LaunchViewEvent(
									view,
									DesktopWindow.this.self,
									userInputs,
									run));			
				}
			});
		}
   	}

   	/*
   	 * showCSSEditor calls showWindow with a special parameter
   	 */
	private void showCSSEditor(String zulFile, String cssFilename, boolean readOnly) throws InterruptedException {
		showCSSEditor(zulFile, cssFilename, readOnly, false);
	}

	/**
	 * The file is resolved under App.getWebRoot(). An existing file is read; a read failure shows
	 * an error and stops. A missing file is an error when readOnly is true; otherwise an empty
	 * file is created and the text starts as "". For example, a missing user.css is created and
	 * the editor opens empty. The editor receives the keys readOnly, applyToViews, cssFile and
	 * text.
	 */
	private void showCSSEditor(String zulFile, String cssFilename, boolean readOnly, boolean applyToViews) throws InterruptedException {
		
		// make sure file can be read from disk
		File cssFile = new File(App.getWebRoot(), cssFilename);
		String cssContent = null;
		if (cssFile.exists()) {
			try {
				cssContent = FileUtils.loadFromFile(cssFile);
			}
			catch (IOException e) {
				String msg = "Unable to open CSS file: " + cssFilename;
				logger.error(msg, e);
				Messagebox.show(msg, "Error Opening File", Messagebox.OK,
						"z-messagebox-icon z-messagebox-error");
				return;
			}
		}
		else {
			if (readOnly) {
				String msg = "Unable to find CSS file: " + cssFilename;
				logger.error(msg);
				org.zkoss.zul.Messagebox.show(msg, "Error Opening File", Messagebox.OK,
						"z-messagebox-icon z-messagebox-error");
				return;
			}
			else {
				try {
					cssFile.createNewFile();
					cssContent = "";
				}
				catch (IOException e) {
					String msg = "Unable to create CSS file: " + cssFilename;
					logger.error(msg, e);
					org.zkoss.zul.Messagebox.show(msg, "Error Creating File", Messagebox.OK,
							"z-messagebox-icon z-messagebox-error");
					return;
				}
			}
		}

		Map<String,Object> args = new HashMap<String,Object>();
		args.put("readOnly", Boolean.valueOf(readOnly));
		args.put("applyToViews", Boolean.valueOf(applyToViews));
		args.put("cssFile", cssFile);
		args.put("text", cssContent);
		showWindow(zulFile, args);
	}
	
	/**
	 * Convenience form that passes no creation arguments.
	 */
	Window showWindow(final String zulFile) {
		return showWindow(zulFile, null);
	}

	/**
	 * The page attribute named by zulFile caches the window. A cached window is reused only while
	 * it is still attached, meaning it has a page or a parent. args reach only a newly created
	 * window; a reused one keeps its original arguments. A new window is created with the trimmed
	 * file name, cached, wired to clean up on close, and registered for minimize handling.
	 */
	Window showWindow(final String zulFile, Map<String,Object> args) {
		Window win = (Window) page.getAttribute(zulFile);
		
		// A window detached by its onClose handler has neither a page nor a parent, so it is
		// rebuilt even if a stale attribute still exists.
		boolean createNew = ((win == null) || ((win.getPage() == null) && (win.getParent() == null)));
		
		// find_refs.zul is always rebuilt, and the new instance replaces the cached one under the
		// same key.
		if (zulFile.equals("find_refs.zul")) {
			createNew = true;
		}
		
		if (createNew) {
			win = (Window) Executions.createComponents(zulFile.trim(), null, args);
			page.setAttribute(zulFile, win);
			
			win.addEventListener("onClose", new EventListener<Event>() {
				public void onEvent(Event e) {
					Window closingWin = ((Window)e.getTarget());
					// Detaching and dropping the cache entry together means the next showWindow
					// call for this file builds a fresh window.
					closingWin.detach();
					page.removeAttribute(zulFile);
			        setPageTitle(self);
					logger.debug("index.zul: received onClose for " + zulFile);
				}
			});
			
			win.addEventListener("onMinimize", onMinimizeEventListener);
		}
		
		if (!createNew) {
			// A reused window is brought back from minimized and raised above the others, not
			// re-created.
			win.setMinimized(false);
			win.setTopmost();
		}
		else {
			// "open-maximized" in the user's options is tested only for presence; its value is not
			// read. With no user name, the window keeps its default size.
			win.setPage(self.getPage());
			win.doOverlapped();
			if (win.isMaximizable()) {
				String username = ZKUtils.getUserName();
				if (null != username) {
					Map<String, String> options = Users.getInstance().getUserOptions(username, ZKUtils.getUserMemberOf(username));
					win.setMaximized(options.containsKey("open-maximized"));
				}
			}
		}
		
		return win;
	}
	
	
	void doClientInfo() {
	}
	
	
	
	/**
	 * Does nothing before App.isStarted(). It then sets the mode icon and tooltip, the running-job
	 * count, per-type object counts, datasource lights, and the group, metric, view, license and
	 * failed-email indicators. The "link" style is added only when the license is valid and the
	 * user holds the matching privilege.
	 */
	void updateStatusBar(boolean validLicense) {
		
		if (!App.isStarted())
			return;
		
		String icon="/images/Green Arrow Up 16 n p.png";
		String tooltip = "Surveyor is online";
		
		// The default is the online icon. MAINTENANCE appends the reason from SystemStatus to its
		// tooltip, and NOSCHEDULING uses its own icon and tooltip.
		if(App.getSystemStatus().getMode() == SystemStatus.Mode.MAINTENANCE){
			icon = "/images/Red Arrow Down 16 n p.png";
			tooltip = "Surveyor is in maintenance mode. " + App.getSystemStatus().getReason();
		} else if(App.getSystemStatus().getMode() == SystemStatus.Mode.NOSCHEDULING) {
			icon = "/images/Blue Arrow Right 16 n p.png";
			tooltip = "scheduling is disabled.";
		}
		
		modeI.setSrc(icon);
		modeI.setTooltiptext(tooltip);
		
		if (validLicense && ZKUtils.isAllowed(Privilege.SYSTEM_MODE)) {
			modeI.setClass("link");
		}
		
		String jobsIcon="/images/In-Tray Empty 16 n p.png";
		// The count is the number of executions currently running in the view execution manager.
		// Any value above zero shows the full-tray icon.
		int runningJobs = App.getViewExecutionManager().getCurrentExecutions().size();
		if (runningJobs > 0) {
			jobsIcon="/images/In-Tray Full 16 n p.png";
		}
		jobsI.setSrc(jobsIcon);
		jobsL.setValue(Integer.toString(runningJobs));
		if (validLicense && ZKUtils.isAllowed(Privilege.EDIT_JOBS)) {
			jobsI.setSclass("link");
			jobsL.setSclass("link");
		}
		
		// object counts per visible persistent type
		objectsHB.getChildren().clear();
		ObjectType allTypes = App.getData().getObjectTypes();
		// Only types that are both persistent and visible get an icon and a label. The label holds
		// the number of top-level objects of that type.
		for(ObjectType ot:allTypes){
			if(ot.isPersistent() && ot.isVisible()){
				Image icon1 = new Image(ot.getIconPath());
				icon1.setTooltiptext("Total number of " + ot.getPluralName());
				icon1.setParent(objectsHB);
				
				Label otL = new Label();
				otL.setValue(App.getData().getTopLevelObjects(ot).size() + "");
				otL.setParent(objectsHB);
			}
		}

		showDatasources(validLicense);
		
		groupsI.setSrc("/images/Folders 16 n p.png");
		String groupCount="0";
		if(null!= App.getGroups()){
			// Reports the size of the group list minus two. It stays "0" when App.getGroups()
			// returns null.
			groupCount = String.valueOf(App.getGroups().getGroups().size() - 2);
		}
		groupsL.setValue(groupCount);
		if (validLicense && ZKUtils.isAllowed(Privilege.EDIT_GROUPS)) {
			groupsL.setClass("link");
			groupsI.setClass("link");
		}

		metricsI.setSrc("/images/run.gif");
					
		// Sums the leaf count of each object type's metric tree. A type with no metric tree adds
		// nothing.
		int metricCount = 0;
		for (ObjectType ot : App.getData().getObjectTypes()) {
			Metric typeMetrics = App.getData().getMetrics(ot);
			if (typeMetrics != null) {
				metricCount += typeMetrics.getLeafCount();
			}
		}
		metricsL.setValue(metricCount + "");
		if (validLicense && ZKUtils.isAllowed(Privilege.EDIT_MODULES)) {
			metricsL.setClass("link");
			metricsI.setClass("link");
		}

		viewsI.setSrc("/images/Report - Pie Chart 16 n p.png");
		String viewCount="0";
		if(null!= App.getViews()){
			viewCount = String.valueOf(App.getViews().getTotalViewCount());
		}
		viewsL.setValue(viewCount);
		// View indicators are first reset to no style, so they drop the link style whenever
		// licensed access or the privilege is missing on this refresh.
		viewsL.setClass("");
		viewsI.setClass("");
		if (validLicense && ManageViewsWindow.hasLicensedAccess()	&& ZKUtils.isAllowed(Privilege.EDIT_VIEWS)) {
			viewsL.setClass("link");
			viewsI.setClass("link");
		}
		// The license label is styled only for users with LICENSING, and an expired license
		// switches it to "warning-link". Its text is set for everyone.
		if (ZKUtils.isAllowed(Privilege.LICENSING)) {
			String licenseCSS = "link";
			if (Licensing.isExpired())
				licenseCSS = "warning-link";
			licenseL.setSclass(licenseCSS);
		}
		licenseL.setValue(Licensing.getLicenseForDisplay());

		String icon1="/images/Send Mail 16 n p.png";
		String tooltip1 = "0 Failed Emails";
		int emailCount = 0;
		if(null!= App.getEmailStore()){
			emailCount = App.getEmailStore().getRecordCount();
		}
		// For example, a count of 1 gives "1 Failed Email", and a count of 3 gives "3 Failed
		// Emails" with the delete-mail icon. A missing email store counts as 0.
		if(emailCount > 0){
			icon1 = "/images/Delete Email 16 n p.png";
			tooltip1 = (emailCount == 1) ? "1 Failed Email" : emailCount + " Failed Emails";
		}
		
		// The warning style depends only on license and privilege, not on whether any emails
		// failed.
		if (validLicense && ZKUtils.isAllowed(Privilege.PUBLISHER_ADMIN)) {
			emailI.setSclass("warning-link");
		}
		
		emailI.setSrc(icon1);
		emailI.setTooltiptext(tooltip1);

	}
	
	private String formatDate(Date d) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
	}

	/**
	 * Counts datasources per status, then draws lights in a fixed order: connected, initializing,
	 * error, inactive. A status with no datasources gets no light, and any other status counts
	 * only toward the total. For example, 3 connected, 1 refreshing and 2 in error give "4 ", "2 "
	 * and "(6 total)". The total label appears even when there are no datasources.
	 */
	private void showDatasources(boolean validLicense) {
		datasourcesHB.getChildren().clear();
		Map<Datasource.Status, Integer> counts = new HashMap<>();
		for (Datasource ds: App.getData().getDatasources().values()) {
			Integer freq = counts.get(ds.getStatus());
			counts.put(ds.getStatus(), (freq == null) ? 1 : freq + 1);
		}
		if (!counts.isEmpty()) {
			createDatasourceLight(counts, Datasource.Status.connected, validLicense);
			createDatasourceLight(counts, Datasource.Status.initializing, validLicense);
			createDatasourceLight(counts, Datasource.Status.error, validLicense);
			createDatasourceLight(counts, Datasource.Status.inactive, validLicense);
		}
		Label totalL = new Label("(" + App.getData().getDatasources().size() + " total)");
		if (validLicense && ZKUtils.isAllowed(Privilege.EDIT_DATASOURCES)) {
			openDatasourceWindow(totalL);
			totalL.setClass("link");
		}
		totalL.setParent(datasourcesHB);
	}
	

	/**
	 * Refreshing datasources are added to the connected count, so a refreshing-only set still
	 * shows a connected light. A null count after that means no light is drawn.
	 */
	private void createDatasourceLight(Map<Datasource.Status, Integer> counts, Datasource.Status status, boolean validLicense) {
		Integer count = counts.get(status);
		// refreshing datasources are counted as connected
		if (status == Datasource.Status.connected) {
			Integer refreshCount = counts.get(Datasource.Status.refreshing);
			if (refreshCount != null) {
				if (count == null) {
					count = refreshCount;
				}
				else {
					count += refreshCount;
				}
			}
		}
		if (count != null) {
			Image image = createImage(status);
			image.setParent(datasourcesHB);
			Label statusL = createLabel(count, status);
			// Both the image and the count open the datasource window, but only for a valid
			// license and EDIT_DATASOURCES; otherwise they stay plain.
			if (validLicense && ZKUtils.isAllowed(Privilege.EDIT_DATASOURCES)) {
				openDatasourceWindow(image);
				openDatasourceWindow(statusL);
				statusL.setClass("link");
				image.setClass("link");
			}
			statusL.setParent(datasourcesHB);
		}
	}

	/**
	 * Label and Image overloads attach the same click action, opening the datasource manager
	 * through onClick$datasourcesMI.
	 */
	private void openDatasourceWindow(final Label lb) {
		lb.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				onClick$datasourcesMI();
			}
		});
	}
	
	private void openDatasourceWindow(final Image img) {
		img.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				onClick$datasourcesMI();
			}
		});
	}
	
	private Image createImage(Datasource.Status dsStatus) {
		Image img = new Image(ManageDataWindow.getIcon(dsStatus));
		String statusS = dsStatus.toString();
		img.setTooltiptext(statusS);
		return img;
	}
	
	/**
	 * Only counts of at least 1 reach here. A count of 1 gives the tooltip "1 error datasource",
	 * and 2 or more gives the plural form.
	 */
	private Label createLabel(int count, Datasource.Status dsStatus) {
		String statusS = dsStatus.toString();
		Label lb = new Label(count + " ");
		if (count < 2) {
			lb.setTooltiptext(count + " " + statusS + " datasource");
		}
		else {
			lb.setTooltiptext(count + " " + statusS + " datasources");
		}
		return lb;
	}
	
	/**
	 * modalWin holds the dialog only while ZKUtils.doModal is in progress, so handleRestoring can
	 * detach it. It is cleared afterwards.
	 */
	public void onClick$importMI() throws Exception {
		modalWin = (Window) Executions.createComponents("import_package.zul", null, null);
		ZKUtils.doModal(modalWin);
		modalWin = null;
	}

	

	/**
	 * A LicenseEvent refreshes both menus and status bar. A LaunchViewEvent opens or raises a
	 * preview, and an ExitConfirmEvent re-applies the leave-page prompt. Every other observed
	 * event, such as datasource, group, module, emailer or mode changes, only redraws the status
	 * bar.
	 */
	private void handleEvent(Object event) {
		
		if ( event instanceof LicenseEvent) {
			refreshLicensePresentation(Licensing.isValid());
		}
		else if (event instanceof LaunchViewEvent) {
			try {
				final LaunchViewEvent lve = (LaunchViewEvent) event;
				// Every desktop's observer receives the event, and only the desktop that owns the
				// source component acts on it.
				if(self.getDesktop() == lve.getSource().getDesktop()){		
					// Preserve the window with the same view ID and context
					final String id = StringUtils.toString(lve.getView().getId()) + lve.getContext().toString();
					Window w = (Window) self.getAttribute(id);
					if (w == null) {
						w = (Window) Executions.createComponents("preview.zul", null, null);
						w.setAttribute("view", lve.getView());
						w.setAttribute("inputs", lve.getContext());
						w.setAttribute("run", lve.isRun());
						w.setId(id);
						w.setPosition("top,center");
						w.doOverlapped();
						w.addEventListener("onMinimize", onMinimizeEventListener);
						self.setAttribute(id, w);
						w.addEventListener("onClose", new EventListener<Event>() {
							public void onEvent(Event event) throws Exception {
								self.removeAttribute(id);
							}
						});
						// Also stores this composer on the preview window under the same key.
						w.setAttribute(id, this);
					}
					// Runs for both new and cached previews: restore from minimized, reattach to
					// this page, and give focus.
					w.setMinimized(false);
					w.setPage(self.getPage());
					w.focus();
				}
			} catch (Exception e) {
				// A failure here is logged with only its message at warn and the full stack at
				// info, and the other event branches are unaffected.
				logger.warn(e.getMessage());
				logger.info("", e);
			}
			
		}
		else if (event instanceof ExitConfirmEvent) {
			setExitConfirm();
		}
		else {
			updateStatusBar(Licensing.isValid());
		}
	}

	/**
	 * Called at the end of setup and again on each ExitConfirmEvent, so a configuration change
	 * reaches desktops that are already open.
	 */
	private void setExitConfirm() {
		if (App.getConfig().getExitConfirm()) {
        	Clients.confirmClose("Are you sure you wish to leave Surveyor?");
        }
        else {
        	Clients.confirmClose(null);
        }
	}
	
	/**
	 * Runs on every status-timer tick while the status is RESTORING. It shows busy, closes the
	 * import dialog, stops other suspended event threads, tells each cached window to shut down,
	 * and removes all minimized-window placeholders.
	 */
	private void handleRestoring() {
		Clients.showBusy("Restoring");

		if(modalWin != null){
			modalWin.detach();
			modalWin = null;
		}
		
		DesktopCtrl desktopCtrl = (DesktopCtrl) desktop;
		Collection<EventProcessingThread> threads = desktopCtrl.getSuspendedThreads();
		// Threads to stop are gathered into a separate list first and ceased afterwards, rather
		// than while iterating the desktop's suspended collection. Threads belonging to this
		// window are skipped.
		synchronized (threads) {
			if (!threads.isEmpty()) {
				Collection<EventProcessingThread> threadsToCease =
					new ArrayList<EventProcessingThread>();
				for (EventProcessingThread thread : threads) {
					if (thread.isSuspended() && thread.getComponent() != self) {
						threadsToCease.add(thread);
					}
				}
				for (EventProcessingThread thread : threadsToCease) {
					// Re-checked because a thread may have resumed between being collected and
					// being ceased.
					if (thread.isSuspended()) {
						if (desktopCtrl.ceaseSuspendedThread(thread, "responding to ShutdownEvent")) {
							logger.debug("suspended thread ceased");
						}
						else {
							logger.info("unable to cease suspended thread");
						}
					}
				}
			}
		}

		for (Object key: page.getAttributes().keySet()) {
			Object val = page.getAttribute((String)key);
			if (val instanceof Window) {
				// Each cached window receives an "onShutdown" event, and its icon is removed from
				// iconBox if it has one.
				org.zkoss.zk.ui.event.Events.postEvent(new Event("onShutdown", ((Window)val)));
				Component c = windowIconMap.remove(val);
				if(c != null){
					c.setParent(null);
				}
			}
		}

		// Clearing page attributes forgets every cached window, so later showWindow calls build
		// new ones. Icons for windows that were not cached are then dropped too.
		page.getAttributes().clear();
		for(Component c:windowIconMap.values()){
			c.setParent(null);
		}
		windowIconMap.clear();
	}


	// ==============================================================================
	EventListener<Event> onMinimizeEventListener = new EventListener<Event>(){

		@Override
		public void onEvent(Event e) {
			
			Window w = (Window)((e.getData()!= null)?e.getData():e.getTarget());
			if(w.isMinimized()){
				Component c = windowIconMap.get(w);
				Component image = ZKUtils.createMinimizedIcon(w);
				if(c != null){
					windowIconMap.put(w,image);
					iconBox.insertBefore(image,c);
					c.setParent(null);
				}
				else{
					windowIconMap.put(w,image);
					iconBox.appendChild(image);
					logger.debug("Minimized window: " + w.getTitle());
					w.addEventListener("onClose", new EventListener<Event>(){

						@Override
						public void onEvent(Event event) throws Exception {
							Window win = (Window)event.getTarget();
							Component c = windowIconMap.remove(win);
							if(c != null){
								c.setParent(null);
							}
						}
					});
				}
			}
			else{
				Component c = windowIconMap.get(w);
				Image emptySpace = new Image("/images/space.gif");
				emptySpace.setWidth("81px");
				windowIconMap.put(w, emptySpace);
				// With no earlier slot, c is null and insertBefore appends the spacer at the end.
				iconBox.insertBefore(emptySpace, c);
				if(c != null){
					c.setParent(null);
				}
				w.focus();
			}
		}
		
	};

	// ==============================================================================
	
	void refreshLicensePresentation(boolean validLicense) {
		updateMenuItems(validLicense);
		updateStatusBar(validLicense);
	}

	/**
	 * Each pair is handled separately. For example, with a valid license, EDIT_VIEWS held but no
	 * VIEW_AUTHOR capability, findReplaceMI is first enabled by the privilege check and then
	 * disabled by the capability check below it.
	 */
	void updateMenuItems(boolean validLicense) {
		for (Pair<Privilege,Menuitem> p: privMenuitems) {
			if (p.getSecond() == licensingMI) {
				// Rule 1: licensingMI disabled if the user lacks privilege to edit licensing,
				// regardless of whether the system is licensed
				licensingMI.setDisabled(!ZKUtils.isAllowed(p.getFirst()));
			} else if (p.getSecond() == backupMI) {
				// Enabled if either BACKUP or RESTORE is held, regardless of license. Both pairs
				// for this item produce the same result.
				backupMI.setDisabled(!ZKUtils.isAllowed(Privilege.BACKUP) && !ZKUtils.isAllowed(Privilege.RESTORE));
			} else {
				if (!validLicense) {
					
					// Rule 2: most menu items disabled if the system is not licensed
					p.getSecond().setDisabled(true);
				}
				else {
					p.getSecond().setDisabled(!ZKUtils.isAllowed(p.getFirst()));
				}
				if (p.getSecond() == importMI) {
					if (!validLicense) {
						
						// Rule 3: Import menu item disabled if the system is not licensed
						importMI.setDisabled(true);
					}
					else {
						// With a valid license, this item's visibility, not just its enabled
						// state, follows EDIT_VIEWS.
						importMI.setVisible(ZKUtils.isAllowed(Privilege.EDIT_VIEWS));
					}
				} else if (p.getSecond() == passwordMI) {
					if (!validLicense) {
						
						// Rule 4: password menu item disabled if the system is not licensed
						passwordMI.setDisabled(true);
					}
					else {
						// Besides CHANGE_PASSWORD, the user must be in the "__local__" role of the
						// current request.
						boolean canChangePassword = Executions.getCurrent().isUserInRole("__local__") && ZKUtils.isAllowed(Privilege.CHANGE_PASSWORD);
						passwordMI.setDisabled(!canChangePassword);
					}
				} else if (p.getSecond() == editViewsMI) {
					if (validLicense) {
						if (!editViewsMI.isDisabled() && !ManageViewsWindow.hasLicensedAccess()) {
							// Rule 5: view editing disabled without licensed access
							editViewsMI.setDisabled(true);
						}
					}
				} else if (p.getSecond() == findReplaceMI) {
					if (validLicense) {
						// Only narrows the privilege result: an item already disabled stays
						// disabled, and an enabled one is disabled when the VIEW_AUTHOR capability
						// is missing.
						if (!findReplaceMI.isDisabled() && !Licensing.hasCapability(LicenseCapability.VIEW_AUTHOR)) {
							findReplaceMI.setDisabled(true);
						}
					}
				}
			}
		}
	}
}
