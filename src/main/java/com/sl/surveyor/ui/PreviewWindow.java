/*
 * Drives a ZK preview window in which a user fills in the inputs a stored view needs, runs the
 * view and exports its HTML output. On creation the window copies the live view into a private
 * cached copy and builds one input widget per required property into the inputs box. Choices are
 * kept in two maps: userInputs remembers what the user picked across rebuilds, and evalContext
 * holds the values that will actually be submitted. Each widget change either re-checks the
 * buttons through updateWidgets or regenerates every widget through rebuildInputs. Generate
 * submits a copy of evalContext, waits up to two seconds and then hands over to a polling timer
 * until the result can be shown. Temporary groups live in the HTTP session and are shared by every
 * preview window of that session.
 */
package com.sl.surveyor.ui;

import com.aspose.words.FileCorruptedException;
import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.functions.impl.GetDataFunction;
import com.sl.surveyor.functions.impl.GetGroupDataFunction;
import com.sl.surveyor.functions.impl.GetInstanceDataFunction;
import com.sl.surveyor.functions.impl.GetObjectDataFunction;
import com.sl.surveyor.functions.impl.InFunction;
import com.sl.surveyor.functions.impl.ReportWriterFunction;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunction;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.preview.CalendarSelector;
import com.sl.surveyor.ui.spreadsheet.FileOpenDialog;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.ui.view.ObjectSelector;
import com.sl.surveyor.utils.AsposeUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import io.keikai.api.model.Book;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ML;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Iframe;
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
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.South;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;

public class PreviewWindow extends SurveyorWindow {
	/**
	 * Session attribute key under which getAdhocGroups keeps the user's temporary groups, so they
	 * outlive this window and are seen by other preview windows in the same session.
	 */
	private static final String ADHOC_GROUPS_SESSION_ID = "adhoc-groups";

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(PreviewWindow.class);

	private static final String ERROR_LABEL_STYLE = "color:red; font-style: italic";
	/**
	 * Prefixed to an object property's id to form the userInputs key of the group chosen as that
	 * object's filter. createGroupWidget writes this key and prepareViewExecutionContext reads it
	 * back when building the submitted context.
	 */
	private static final String GROUP_FILTER_PREFIX = "group-filter@";
	/**
	 * The auto-refresh switch has no separate state field; its on/off state is the image path
	 * currently set on the button, which isAutoRefreshOn compares against the "on" image.
	 */
	private static final String AUTO_REFRESH_ON_IMAGE = "/images/switch3_on.png";
	private static final String AUTO_REFRESH_OFF_IMAGE = "/images/switch3_off.png";
	
	private static final String MUST_SAVE_BEFORE_EXPORT = "Changes to this view must be saved before exporting to Publisher. Note: It is recommended that " +
			"ALL changes to a view are completed before it is exported to Publisher";

	/**
	 * The shared view as stored and edited elsewhere. checkForUpdatesToView compares its
	 * last-modified value with lastRebuild to decide when to reload it and take a fresh copy.
	 */
	public ViewInfo liveView;
	/**
	 * Values ready for execution, keyed by property id. updateWidgets enables Generate only when
	 * every required property has a non-null, non-Unavailable value here, and
	 * prepareViewExecutionContext copies it for submission.
	 */
	protected Map<String, Object> evalContext = new HashMap<String, Object>();
	/**
	 * Private copy of liveView used for building widgets and for execution, so edits made to the
	 * live view reach this window only when a rebuild takes a new copy.
	 */
	private ViewInfo cachedView;
	/**
	 * The user's remembered choices keyed by property id plus helper keys such as filters, group
	 * selections and "user". It is not cleared when the view changes and seeds widget values on
	 * each rebuild; an "inputs" attribute given at creation replaces it.
	 */
	public Map<String, Object> userInputs = new HashMap<String, Object>();

	/**
	 * Last-modified value of liveView recorded at the end of the last rebuild; null until the
	 * first rebuild finishes.
	 */
	Date lastRebuild = null;
	/**
	 * Interval definitions created in the calendar or restored from userInputs; they are appended
	 * to the interval choices on every rebuild so they do not disappear.
	 */
	Set<IntervalDefinition> customIntervals = new HashSet<IntervalDefinition>();

	/**
	 * Keys and values for App.getProperties() that control how metric lists are narrowed: the
	 * group key chooses "union" or "intersection" of the members' metrics, the system key turns
	 * per-system narrowing "on" or "off".
	 */
	final String METRIC_SUPPORT_GROUP = "metric.support.group";
	static final String METRIC_SUPPORT_SYSTEM = "metric.support.system";
	final String METRIC_SUPPORT_UNION = "union";
	static final String METRIC_SUPPORT_ON = "on";
	static final String METRIC_SUPPORT_OFF = "off";
	final String METRIC_SUPPORT_ISECT = "intersection";

	/**
	 * Attribute key set on a property and on every property it is shared with, holding the group
	 * currently shown in its group selector.
	 */
	final String SELECTED_GROUP = "displayed-group";
	final String SELECTED_SYSTEM = "displayed-system";
	final String SELECTED_INST_METRIC = "displayed-instance-metric";

	/**
	 * The running or most recent execution. It stays null until the first Generate, which is why
	 * the log listener, the focus handlers and autoRefreshTimerEvent test it before use.
	 */
	private ViewExecution viewExec;
	/**
	 * HTML of the last successful execution, used for display and as the source of both exports;
	 * exportHtml is the export form built from it when an export button is clicked.
	 */
	private Html latestOutput;
	private Html exportHtml;

	private Button autoRefreshB;
	private Label autoRefreshL;
	private Vbox inputsBox;
	private Vbox waitBox;
	private Vbox elapsedBox;
	private Vbox autoRefreshBox;
	private Button generateB, exportPdfB, exportOfficeB, exportPubB;
	private Button forceB;
	/**
	 * waitTimer polls a still-running execution through waitTimerEvent after Generate stops
	 * waiting; autoRefreshTimer repeats Generate when the view asks for auto refresh.
	 */
	private Timer waitTimer;
	private Timer autoRefreshTimer;
	private Iframe contentFrame;
	private Label waitElapsedL;
	private Label finishedElapsedL;
	/**
	 * Shared callback given to select boxes whose change only needs the buttons re-checked.
	 * Because it calls updateWidgets(false), any such change also hides the export buttons until
	 * the next run.
	 */
	private Callable<Object> noOutputChangeUpdater;
	/**
	 * True while a text or number input has focus; updateWidgets then keeps Generate disabled, so
	 * the typed value is committed by the blur before a run can start.
	 */
	private boolean inputBoxInFocus = false;
	private Menupopup logMessageMP;
	private Menupopup logSelectMP;
	Listbox logLB;

	/**
	 * Log-level checkboxes; they exist only when the page has a log listbox, otherwise they stay
	 * null and generateClicked treats every level as off.
	 */
	Checkbox errorCB, traceCB, timingCB, dataCB, debugCB, functionCB, sqlCB;

	Label functionL;
	Label currentFuncL;
	South logR;
	private ListModelList logModel;
	/**
	 * Delay in milliseconds between a selection and the rebuild it causes, so several quick
	 * selections end in a single rebuild.
	 */
	private static final int SELECT_DELAY_MS = 1000;
	private static final String POPUP_LOG_MESSAGES = "logMP";
	private static final String POPUP_LOG_SELECT = "logSelectMP";
	/**
	 * One-shot timer created in onCreate that runs the delayed rebuild. startDelayedSelection
	 * restarts it, and generateClicked marks it "stopped" so a rebuild already pending does not
	 * run after a generation starts.
	 */
	protected Timer rebuildOnChangeTimer;

	public PreviewWindow() {
		// Built once here because the same callback instance is handed to many select boxes and
		// reused inside the per-property update tasks built in rebuildInputs.
		noOutputChangeUpdater = new Callable<Object>() {
			@Override
			public Object call() throws InterruptedException {
				updateWidgets(false);
				return null;
			}
		};
	}

	@Override
	public void onCreate() throws Exception {
		// Fellow widgets must be looked up before setView runs further down, because setView leads
		// through rebuildInputs to updateWidgets, which uses the buttons, boxes and labels fetched
		// here.
		super.onCreate();
		addEventListener("onClientInfo", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Once the client reports in, a user lacking permission for the view's contents
				// gets the window closed and a message shown; a second onClientInfo listener
				// registered further down resets the position.
				if (!FunctionUtils.checkIfPermitted(ZKUtils.getUserName(),
						liveView)) {
					Events.postEvent("onClose", PreviewWindow.this, null);
					Messagebox
							.show(
									"This view contains items which you do not have permission to access.\nPlease contact your adminstrator.",
									"Insufficient Privilege", Messagebox.OK,
									"z-messagebox-icon z-messagebox-exclamation");
				}
			}
		});

		inputsBox = (Vbox) getFellow("inputsBox");
		waitBox = (Vbox) getFellow("waitBox");
		autoRefreshB = (Button) getFellow("autoRefreshB");
		autoRefreshL = (Label) getFellow("autoRefreshL");
		autoRefreshBox = (Vbox) getFellow("autoRefreshBox");
		elapsedBox = (Vbox) getFellow("elapsedBox");
		generateB = (Button) getFellow("generateB");
		forceB = (Button) getFellow("forceB");
		exportPdfB = (Button) getFellow("exportPdfB");
		exportOfficeB = (Button) getFellow("exportOfficeB");
		// Looked up with getFellowIfAny because only the standard page defines this button; every
		// later use checks it for null.
		exportPubB = (Button) getFellowIfAny("exportPubB");
		waitTimer = (Timer) getFellow("waitTimer");
		autoRefreshTimer = (Timer) getFellow("autoRefreshTimer");
		contentFrame = (Iframe) getFellow("contentFrame");
        waitElapsedL = (Label) getFellow("waitElapsedL");
        finishedElapsedL = (Label) getFellow("finishedElapsedL");
        // Optional log listbox; when the page has none, the log checkboxes, labels and menus below
        // are never created.
        logLB = (Listbox) getFellowIfAny("logLB");
             
        // isDashboard is false here and overridden by the dashboard variant, whose export button
        // shows a text label set in updateWidgets instead of an image.
        if (isDashboard())
        	exportOfficeB.setImage(null);
        
        if (logLB != null) {
        	functionL = (Label) getFellow("functionL");
        	currentFuncL = (Label) getFellow("currentFuncL");
        	logR = (South) getFellow("logR");
        	errorCB = (Checkbox) getFellow("errorCB");
        	dataCB = (Checkbox) getFellow("dataCB");
        	timingCB = (Checkbox) getFellow("timingCB");
        	traceCB = (Checkbox) getFellow("traceCB");
        	sqlCB = (Checkbox) getFellow("sqlCB");
        	debugCB = (Checkbox) getFellow("debugCB");
        	functionCB = (Checkbox) getFellow("functionCB");
        	// One listener is shared by all seven checkboxes and copies every checkbox state to
        	// the current execution's logger, so checking any one of them re-syncs all levels at
        	// once.
        	EventListener el = new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					//viewExec is null until a view has been generated
					if (viewExec == null)
						return;
					ViewLogger vl = viewExec.getViewLogger();
					vl.setErrorEnabled(errorCB.isChecked());
					vl.setDataEnabled(dataCB.isChecked());
					vl.setDebugEnabled(debugCB.isChecked());
					vl.setFunctionEnabled(functionCB.isChecked());
					vl.setTimingEnabled(timingCB.isChecked());
					vl.setTraceEnabled(traceCB.isChecked());
					vl.setSqlEnabled(sqlCB.isChecked());;
				}
			};
        	errorCB.addEventListener("onCheck", el);
        	dataCB.addEventListener("onCheck", el);
        	debugCB.addEventListener("onCheck", el);
        	functionCB.addEventListener("onCheck", el);
        	timingCB.addEventListener("onCheck", el);
        	traceCB.addEventListener("onCheck", el);
        	sqlCB.addEventListener("onCheck", el);
	        Listhead lh = new Listhead();
	        lh.setParent(logLB);
	        Listheader timeHeader = createListboxHeader("Time", "15%");
			timeHeader.setParent(lh);
			timeHeader.setId("Time");
			// auto(Time) makes the listbox sort on the Time property of each model entry, so
			// sorting follows the message timestamps rather than the formatted text in the cell.
			timeHeader.setSort("auto(Time)");
			createListboxHeader("Message", "85%").setParent(lh);
			logModel = new ListModelList();
			logLB.setModel(logModel);
			// Paging mold with 1000 rows per page keeps long execution logs from rendering as one
			// huge list.
			logLB.setMold("paging");
			logLB.setPageSize(1000);
			// Each row shows the time in the default locale time format while the raw Date is
			// stored as the cell value; messages over 4000 characters are cut to their first 4000
			// characters followed by " ...".
			logLB.setItemRenderer(new ListitemRenderer<EventMessage>() {
				@Override
				public void render(Listitem item, EventMessage data, int index)
						throws Exception {
					EventMessage logMessages = data;
					Date logTime = logMessages.getTime();
					Listcell timeCell = new Listcell(SimpleDateFormat
							.getTimeInstance().format(logTime));
					timeCell.setValue(logTime);
					timeCell.setParent(item);
					String message = logMessages.getMessage();
					//truncate large messages for display
					if (message.length () > 4000) 
						message = message.substring(0,4000) + " ...";
					new Listcell(message).setParent(item);
				}
			});
			//create the popup objects
			logMessageMP = new Menupopup();
			logMessageMP.setParent(this);
			logMessageMP.setId(POPUP_LOG_MESSAGES);
			logSelectMP = new Menupopup();
			logSelectMP.setParent(this);
			logSelectMP.setId(POPUP_LOG_SELECT);
			Menuitem mi = new Menuitem("Clear Messages");
			mi.setParent(logMessageMP);
			//assosiate the menu with the components
			logLB.setContext(POPUP_LOG_MESSAGES);
			errorCB.setContext(POPUP_LOG_SELECT);
			dataCB.setContext(POPUP_LOG_SELECT);
			debugCB.setContext(POPUP_LOG_SELECT);
			functionCB.setContext(POPUP_LOG_SELECT);
			timingCB.setContext(POPUP_LOG_SELECT);
			traceCB.setContext(POPUP_LOG_SELECT);
			sqlCB.setContext(POPUP_LOG_SELECT);
			currentFuncL.setContext(POPUP_LOG_SELECT);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					logModel.clear();
				}
			});
			mi = new Menuitem ("Export");
			mi.setParent(logMessageMP);
			mi.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					// Builds a plain-text export with one line per model entry, the formatted time
					// and message separated by a tab and lines ended by CRLF, then offers it as a
					// download.
					StringBuilder sb = new StringBuilder();
					sb.append ("");
					for (EventMessage em : (Collection<EventMessage>)logLB.getModel()) {
						sb.append(SimpleDateFormat.getTimeInstance().format(em.getTime()) 
								+ "\t" + em.getMessage() + "\r\n");
					}
					Filedownload.save(sb.toString(),"text/plain", "view_execution_log.txt");
				}
			});
			//create the selection context menu items
			mi = new Menuitem ("Select All");
			mi.setParent(logSelectMP);
			mi.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					// Setting the checkboxes programmatically does not fire their onCheck events,
					// so one posted onCheck on a single box runs the shared listener once to push
					// all seven levels to the logger.
					errorCB.setChecked(true);
					dataCB.setChecked(true);
					debugCB.setChecked(true);
					functionCB.setChecked(true);
					timingCB.setChecked(true);
					traceCB.setChecked(true);
					sqlCB.setChecked(true);
					//force the refires of the log config only once
					Events.postEvent("onCheck", timingCB, null);
				}
			});
			//create the deselections context menu items
			mi = new Menuitem ("Deselect All");
			mi.setParent(logSelectMP);
			mi.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					// Same approach as Select All, with every level switched off.
					errorCB.setChecked(false);
					dataCB.setChecked(false);
					debugCB.setChecked(false);
					functionCB.setChecked(false);
					timingCB.setChecked(false);
					traceCB.setChecked(false);
					sqlCB.setChecked(false);
					//force the refires of the log config only once
					Events.postEvent("onCheck", timingCB, null);
				}
			});
        }

		// Inputs and the view arrive as window attributes from the code that created the window;
		// adopting the given map means widgets are pre-filled with those values.
		Map<String, Object> initialInputs = (Map) getAttribute("inputs");
		if (initialInputs != null) {
			userInputs = initialInputs;
		}
		liveView = (ViewInfo) getAttribute("view");
		try {
			// Interrupted message boxes during the first build are only logged, so the window
			// still opens.
			setView(liveView);
		} catch (InterruptedException e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
		//
		// On a mouse click, check if anything changed on the view.
		addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws InterruptedException {
				checkForUpdatesToView();
			}
		});
		//
		// When we get the onClientInfo event, reset the window position.
		addEventListener("onClientInfo", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				setPosition(null);
			}
		});
		// Non-repeating and initially stopped; it only runs after startDelayedSelection starts it.
		rebuildOnChangeTimer = new Timer(SELECT_DELAY_MS);
		rebuildOnChangeTimer.setRunning(false);
		rebuildOnChangeTimer.setRepeats(false);
		rebuildOnChangeTimer.setParent(this);
		rebuildOnChangeTimer.addEventListener("onTimer", new EventListener() {
			public void onEvent(Event event) throws Exception {
				logger.debug("TIMER FIRED");
				// removeAttribute returns the previous value, so one call both tests and clears
				// the "stopped" mark set by generateClicked; a firing that finds the mark is
				// swallowed and the next one runs normally.
				if (rebuildOnChangeTimer.removeAttribute("stopped") == null) {
					rebuildInputs(false, false); 
				}
			}
		});

		addEventListener("onClose", new EventListener() {
			public void onEvent(Event event) throws Exception {
				// Closing first empties the iframe content, then echoes onCloseLater so the actual
				// close happens in a later event round after the client has processed the emptied
				// frame.
				if (cachedView != null)
					ZKUtils.logUserAction("close preview", cachedView.toLogString());
				//detatch the iframe from the window 
				contentFrame.setContent(null);
				Events.echoEvent("onCloseLater", PreviewWindow.this, null);
			}
		});
		//This either detaches the window or returns it to its source
		addEventListener("onCloseLater", new EventListener() {
			public void onEvent(Event event) throws Exception {
				// Calls the superclass close directly because this class overrides onClose with an
				// empty method.
				PreviewWindow.super.onClose();
			}
		});
		// Only standard view
		if (exportPubB != null) {
			// Only the standard page has a publisher export button, so the listener is attached
			// only when it was found.
			exportPubB.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					exportToPublisher();
				}
			});
		}

		// A "run" attribute of true generates immediately, but only when the Generate button is
		// enabled, that is when rebuildInputs found all required inputs valid.
		Boolean run = (Boolean) getAttribute("run");
		if (run != null && run) {
			Button generateButton = getGenerateButton();
			if (!generateButton.isDisabled()) {
				Events.sendEvent("onClick", generateButton, null);
			}

		}

	}

	private Listheader createListboxHeader(String label, String width) {
		Listheader lh = new Listheader(label);
		lh.setWidth(width);
		return lh;
	}
	/**
	 * Left empty so the framework's close call does nothing here; closing is handled by the
	 * onClose and onCloseLater listeners registered in onCreate.
	 */
	@Override
	public void onClose() {
		//do nothing here
	}
	@Override
	public void cleanup() {
		logger.debug("in cleanup()");
		super.cleanup();
		if (waitTimer != null) {
			waitTimer.stop();
		}
		if (autoRefreshTimer != null) {
			autoRefreshTimer.stop();
		}
		if (viewExec != null && !viewExec.isDone()) {
			viewExec.cancel();
		}
	}

	@Override
	public void focus() {
		// inputsBox is null until onCreate has run, so focus before creation does not try to
		// rebuild.
		try {
			if (inputsBox != null) {
				checkForUpdatesToView();
			}
		} catch (InterruptedException e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}

	private void exportToPublisher() throws Exception {
		// Publishing refuses a view with unsaved changes and an input string longer than 1024
		// characters; otherwise it opens the schedule window modally with the cached view and that
		// string.
		if (liveView.isChanged()) {
			Messagebox.show(MUST_SAVE_BEFORE_EXPORT, "Export To Publisher",
					Messagebox.OK, "z-messagebox-icon z-messagebox-error");
			return;
		}
		String inputStr = UIUtils.getPublisherExportParams(cachedView,
				prepareViewExecutionContext());
		if (inputStr.length() > 1024) {
			Messagebox.show("The combined input string is too long.",
					"Export To Publisher", Messagebox.OK,
					"z-messagebox-icon z-messagebox-error");
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>(3);
		args.put("view", cachedView);
		args.put("inputs", inputStr);
		Window w = (Window) Executions.createComponents(
				"create_schedule_for_view.zul", null, args);
		ZKUtils.doModal(w);
	}

	/**
	 * Returns true when liveView's last-modified value is not the one recorded at the last
	 * rebuild; it then reloads the view, takes a new copy and rebuilds. evalContext is cleared but
	 * userInputs kept, so widgets come back with the user's earlier choices.
	 */
	protected boolean checkForUpdatesToView() throws InterruptedException {
		if (liveView == null)
			return false;
		boolean updated = lastRebuild != liveView.getLastModified();
		if (updated) { // liveView has changed since the last rebuild
			App.getViews().loadView(liveView);
			lastRebuild = liveView.getLastModified();
			cachedView = copyContentFrom(liveView);
			evalContext.clear();
			rebuildInputs(false, false);
		}
		return updated;
	}

	protected ViewInfo getView() {
		return cachedView;
	}

	/**
	 * Prepare the content of the view window
	 * 
	 * @param v
	 * @throws InterruptedException
	 */
	protected void setView(ViewInfo v) throws InterruptedException {
		// A view not yet loaded is loaded before it is copied, so the copy has its content.
		if (v != null && !v.isLoaded()) {
			App.getViews().loadView(v);
		}
		String desc = "";
		// With no view the description becomes an explanation and Generate is disabled; otherwise
		// the new view is copied and inputs rebuilt with viewHasChanged true, which clears
		// evalContext.
		if (v == null) {
			desc = "There are no views available to you.<p /> Please contact your administrator for access to more views.";
			generateB.setDisabled(true);
		} else {
			liveView = v;
			cachedView = copyContentFrom(liveView);
			rebuildInputs(false, true);
			if (cachedView.getDescription() != null)
				desc = cachedView.getDescription();
		}
		setRightContent(addHtmlWrapper(desc));
	}

	/**
	 * Returns null for null. The copy is registered in a fresh category object carrying the same
	 * id, name and enabled flag rather than in the live category.
	 */
	protected ViewInfo copyContentFrom(ViewInfo v) {
		if (v == null)
			return null;
		ViewInfo copy = v.copy(true,false);
		ViewCategory cat = v.getCategory();
		if (cat != null) {
			ViewCategory copyCat = new ViewCategory(cat.getId(), cat.getName(),
					cat.isEnabled());
			copyCat.add(copy);	
		}
		return copy;
	}

	/**
	 * Wrap the content in an html page using the style css
	 * 
	 * @param content
	 * @return
	 */
	protected String addHtmlWrapper(String content) {
		// The class attribute is added to the body only when the configuration asks for the style
		// CSS to be applied to view content.
		String classStr =
		(App.getConfig().getViewApplyStyleCSS()) ? " class='normal-lightbg-text'"
				: "";
		return "<html><head>" + App.getStyleCSSLink() + "</head><body"
				+ classStr + ">" + content + "</body></html>";
	}

	/**
	 * A null string is shown as an empty page. Each content change also pulls pending execution
	 * log messages and refreshes the current-function label.
	 */
	void setRightContent(String s) {
		if (s == null) {
			s = "";
		}
		AMedia media = new AMedia("", "html", "text/html", s );
		contentFrame.setContent(media);
		addAnyViewExecutionMessagesAndFunctionLabel ();
	}
	/**
	 * Runs only with a log list and an execution. Messages are added only while the log panel is
	 * open and the list is below the configured limit; when the new batch would reach the limit,
	 * only a leading part of it is kept and the warning icon is shown.
	 */
	private void addAnyViewExecutionMessagesAndFunctionLabel () {
		if (logLB != null && viewExec != null) {
			ViewLogger vl = viewExec.getViewLogger();
			List<EventMessage> messages = vl.pollAll();
			int messageLimit = App.getConfig().getViewExecutionMessageLimit();
			int avail = messageLimit - logModel.size();
			if (logR.isOpen() && avail > 0) {
				if (messages.size() + logModel.size() >= messageLimit) {
					messages = messages.subList(0, avail - 1);
					((Image) getFellowIfAny("logWarningI")).setVisible(true);
				}
				logModel.addAll(messages);
			}			
			//and set the current function label as well
			Function currentFunction = vl.getCurrentFunction();
			// An empty label means the logger reports no function currently running.
			functionL.setValue(currentFunction!=null?
					currentFunction.getName():"");
		}
	}

	/**
	 * Collects the labels of the selected items into an array stored under the property id in both
	 * maps, then re-checks the buttons; with nothing selected the stored array is empty but not
	 * null.
	 */
	void putSelectedItemsIntoEvalContext(Listbox lb, PropertyDef pd)
			throws InterruptedException {
		String sa[] = new String[lb.getSelectedCount()];
		int i = 0;
		for (Listitem li : lb.getSelectedItems()) {
			sa[i] = li.getLabel();
			i++;
		}
		evalContext.put(pd.getId(), sa);
		userInputs.put(pd.getId(), sa);
		updateWidgets(false);
	}

	HtmlBasedComponent getMultiSelectWidget(final PropertyDef pd)
			throws InterruptedException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// The options of a multi-select property are expected to be a Set; each option's string
		// form becomes a list item.
		Set<?> values = (Set<?>) pd.getOptions();

		final Listbox lb = new Listbox();
		Listhead lh = new Listhead();
		lh.setParent(lb);
		Listheader lhr = new Listheader(pd.getDisplayName() + ":");
		lhr.setHflex("min");
		lhr.setSort("auto");
		lhr.setParent(lh);
		lb.setOddRowSclass("");
		lb.setSpan(true);
		lb.setId(pd.getId());
		lb.setHeight("120px");
		lb.setWidth("200px");
		lb.setMultiple(true);
		if (values != null) {
			for (Object o : values) {
				Listitem li = new Listitem(o.toString());
				li.setParent(lb);
			}
		}
		if (evalContext != null) {
			// Keeps at least one item selected: when a click would deselect the last item, the
			// clicked item is selected again before the values are stored.
			lb.addEventListener("onSelect", new EventListener() {
				public void onEvent(Event ev) throws UiException,
						InterruptedException {
					SelectEvent event = (SelectEvent) ev;
					Listbox l = (Listbox) event.getTarget();
					if (l.getSelectedCount() == 0 && l.getItemCount() > 0) {
						l.setSelectedItem((Listitem) event.getReference());
					}
					putSelectedItemsIntoEvalContext(lb, pd);
				}
			});
		}
		// If there is a 'preset' value for this widget, then first check if the
		// user has previously input a value which
		// should be set for this, otherwise use the current 'preset'
		// value
		Object value = userInputs.get(pd.getId());

		// A stored String is parsed as a named list and passed to the subclass hook; a stored
		// String[] comes from an earlier selection in this window. Matching items are selected,
		// and with no match the first item is selected.
		String initialItemArray[] = null;
		if (value != null && value instanceof String) {
			String[] valueArray = StringUtils.parseNamedList((String) value);
			putPresetScheduleValuesIntoList(valueArray, lb);
			initialItemArray = valueArray;
		} else {
			initialItemArray = (String[]) value;
		}
		if (initialItemArray != null) {
			List<String> initialItems = Arrays.asList(initialItemArray);
			for (Listitem li : lb.getItems()) {
				if (initialItems.contains(li.getLabel())) {
					li.setSelected(true);
				}
			}
		}
		if (lb.getSelectedCount() == 0 && lb.getItemCount() > 0) {
			lb.setSelectedIndex(0);
		}
		// Values are stored immediately so a list the user never touches still supplies its
		// default selection.
		putSelectedItemsIntoEvalContext(lb, pd);
		lb.setAttribute("prop", pd);

		return lb;
	}

	/**
	 * Hook for subclasses that need to add stored names to the list before they are matched; here
	 * it does nothing.
	 */
	protected void putPresetScheduleValuesIntoList(String[] instances,
			Listbox lb) {
		// nothing to do
	}

	/**
	 * Rebuilds the input box
	 * @param outputUpdated
	 * @param viewHasChanged
	 * @throws InterruptedException
	 */
	@SuppressWarnings("unchecked")
	void rebuildInputs(boolean outputUpdated, boolean viewHasChanged) throws InterruptedException {
		// checkNotReady is false here and can be overridden to suppress rebuilding entirely.
		if (checkNotReady()) {
			return;
		}
		//the eval context is cleared when the view has changed
		if (viewHasChanged) {
			evalContext.clear();
		}
		// The current user name is written on every rebuild so runtime properties are computed for
		// that user.
		userInputs.put("user", ZKUtils.getUserName());
		setPreviewWindowTitle();
		checkMaintenanceMode();
		// Every widget is rebuilt from nothing; listeners attached to the old widgets disappear
		// with them, and each branch below re-seeds its value from userInputs.
		inputsBox.getChildren().clear();
		List<PropertyDef> reqProps = UIUtils.getRequiredProps(cachedView,
				FunctionUtils.getRuntimeProps(cachedView, userInputs));
		// prompted properties which others depend upon take their current
		// value as user input, then the required properties are fetched again
		boolean refetch = false;
		// Qualifies only a prompted property that has dependents, has no user value yet and whose
		// value is available; its current value is recorded so the second fetch can work out the
		// dependents that rely on it.
		for (PropertyDef pd : reqProps) {
			if (!userInputs.containsKey(pd.getId()) && pd.isPrompt()
					&& pd.getDependents().size() > 0
					&& !(pd.getPropertyValue() instanceof Unavailable)) {
				userInputs.put(pd.getId(), pd.getPropertyValue());
				refetch = true;
			}
		}
		if (refetch) {
			reqProps = UIUtils.getRequiredProps(cachedView,
					FunctionUtils.getRuntimeProps(cachedView, userInputs));
		}

		List<PropertyDef> sortedProps = UIUtils.groupRequiredProps(reqProps);
		// True only for this exact class, not subclasses; only then are prompted values dropped on
		// a view change and single-choice object types turned into presets.
		boolean isGlobal = this.getClass() == PreviewWindow.class;
		for (PropertyDef pd : sortedProps) {
			HtmlBasedComponent widget = null;

			if (isGlobal
					&& pd.getMode() == PropertyMode.PROMPT
					&& viewHasChanged) {
				userInputs.remove(pd.getId());
			}
			//now check for visibility
			if (Boolean.TRUE.equals(pd.getAttribute("hidden")))
			{
				evalContext.remove(pd.getId());
				continue;
			}
			
			if (pd.getType() == PropertyDef.TYPE_SUMMARY) {
				widget = new Vbox();
				((Vbox) widget).setSpacing("0px");
				ZKUtils.addMetricSummaryOptions((Vbox) widget, pd, userInputs,
						evalContext);
			} else if (pd.getMode() == PropertyMode.PICK_LIST) {
				PropEnum pe = (PropEnum) pd.getPropertyValue();
				List<String> dispValues = new ArrayList<String>();
				List<Object> values = new ArrayList<Object>();

				// Filter out any groups the user group has not been granted
				// access to.
				Collection<String> permittedGroups = pe.getType() == PropertyDef.TYPE_GROUP
						|| pe.getType() == PropertyDef.TYPE_OBJECT ? ZKUtils
						.getUserGroups()
						: null;
				//A further reduction for system- if the user
				//cannot see a computer because of a system group it cannot see,
				//it should not be added to the list.
				Collection<AnObject> permittedTLOs = permittedGroups!=null&&pe.getType() == PropertyDef.TYPE_OBJECT ? 
						ZKUtils.getPermittedObjects(ZKUtils.getUserName(), pd.getObjectType()) : null; 
				for (Map.Entry<String, Object> entry : pe.getValues().entrySet()) {
					Object val = entry.getValue();

					// The object is looked up again by name in the current data, so the list holds
					// the live instance.
					if (pe.getType() == PropertyDef.TYPE_OBJECT && val != null) {
						AnObject obj = (AnObject) val;
						val = App.getData().getObject(pd.getObjectType(),
								obj.getName());
					}
					if (pe.getType() == PropertyDef.TYPE_GROUP) {
						AnGroup g = ((AnGroup) val);
						if (permittedGroups != null
								&& !permittedGroups.contains(g.getName())) {
							val = null;
						}
					}
					if (permittedTLOs != null && !permittedTLOs.contains(val)) {
						val = null;
					}
					// For property type 24 a kept object is wrapped in a one-element set, because
					// that widget holds collections.
					if (pe.getType() == PropertyDef.TYPE_OBJECT && pd.getType() == PropertyDef.TYPE_OBJECTS && val != null)
						val = Collections.singleton(val);
					// Displayed text is the group alias when the group has one, otherwise the enum
					// key, while the value list keeps the object itself in matching order.
					if (val != null && !(val instanceof Unavailable)) {
						values.add(val);
						//show the alias of a group where it has one
						if (pe.getType() == PropertyDef.TYPE_GROUP&&
								((AnGroup)val).getAlias()!=null) {
							dispValues.add(((AnGroup)val).getAlias());							
						} else {
							dispValues.add(entry.getKey());
						}
					}
				}
				if (!values.isEmpty()) {
					// if the selection of system or a group changes, rebuild
					// everything. The values of the other selectable elements
					// are dependent upon this part of the state
					Callable<Object> updateTask = noOutputChangeUpdater;
					// Changing an object, group or object type normally rebuilds every widget,
					// because other properties take their options from it; when the function's
					// metric is preset nothing depends on the choice and only the buttons are
					// re-checked.
					if (pd.getType() == PropertyDef.TYPE_OBJECT
							|| pd.getType() == PropertyDef.TYPE_GROUP
							|| pd.getType() == PropertyDef.TYPE_OBJECT_TYPE) {
						updateTask = new Callable<Object>() {
							public Object call() throws Exception {
								Function f = pd.getFunction();
								if ((f instanceof GetDataFunction || f instanceof GetGroupDataFunction) && 
										f.getProperties().get("metric").getMode() == PropertyMode.PRESET) {
									return noOutputChangeUpdater.call();// then no rebuild required
								}
								if (f instanceof GetInstanceDataFunction && 
										f.getProperties().get("instance-metric").getMode() == PropertyMode.PRESET) {
									return noOutputChangeUpdater.call();// then no rebuild required
								}
								rebuildInputs(false, false);
								return null;
							}
						};
					}
					widget = ZKUtils.getPropertySelectBox(pd, dispValues,
							values, userInputs, evalContext, updateTask, true);
				} else {
					// An enum with no usable value shows an error label instead of a select box.
					Label l = new Label(
							"Invalid pick list: no values for : " + pd.getId());
					widget = l;
					l.setStyle("color:red; font-style:italic");
				}
			} else if (pd.getType() == PropertyDef.TYPE_OPTION) {
				// Missing options show a message and break out of the whole property loop, so no
				// widget is built for the remaining properties; the rebuild then still records
				// lastRebuild and updates the buttons.
				if (pd.getOptions() == null) {
					Messagebox.show("property " + pd.getName()
							+ " from function "
							+ pd.getFunction().getName()
							+ " has type=SELECT but options=null.");
					break;
				}
				List<String> values = new ArrayList<String>();
				for (Object opt : pd.getOptions()) {
					values.add(opt.toString());
				}
				widget = ZKUtils.getPropertySelectBox(pd, new ArrayList<String>(
						values), values, userInputs, evalContext,
						noOutputChangeUpdater, false);
			} else if (pd.getType() == PropertyDef.TYPE_PERSISTENT_OBJECT_TYPE) {
				// Choices are the object types of the module named by a preset module property, or
				// otherwise the top-level object types; only persistent types that currently have
				// top-level objects are offered, after a "[ Select ]" entry whose value is null.
				List<ObjectType> types = new ArrayList<ObjectType>();

				PropertyDef moduleProp = pd.getFunction().getProperty("module");
				if (moduleProp != null && moduleProp.isPreset()) {
					for (Module m : App.getData().getModules().values()) {
						if (m.getName().equals(moduleProp.getPropertyValue())) {
							for (ObjectType ot : m.getObjectHierarchy()) {
								types.add(App.getData().getObjectTypes()
										.getByPath(ot.getPath()));
							}
						}
					}
				} else {
					types = App.getData().getObjectTypes().getChildren();
				}
				List<String> names = new ArrayList<String>();
				List<ObjectType> values = new ArrayList<ObjectType>();
				names.add("[ Select ]");
				values.add(null);
				for (ObjectType t : types) {
					// make sure the object type is not a collection
					// (persistent)
					if (t.isPersistent()
							&& !App.getData().getTopLevelObjects(t)
									.isEmpty()) {
						names.add(t.getName());
						values.add(t);
					}
				}				
				// The second condition of the existing reasoning: the property definition itself
				// is switched to PRESET and gets no widget, so the one available type is used
				// without prompting.
				if (isGlobal
						&& pd.getMode() == PropertyMode.PROMPT
						&& values != null
						&& values.size() == 2) {

					// then there is only ONE choice, because the list has a
					// null value in it, so use that one
					// but first clear this prop out of the eval context
					evalContext.remove(pd.getId());
					pd.moveToMode(PropertyMode.PRESET);
					continue;
				} else if (pd.getMode() == PropertyMode.PRESET) {
					Object objectType = pd.getPropertyValue();
					// can have a preset when the user does not have access to
					// the object type
					if (objectType instanceof UnavailableObjectType) {
						evalContext.remove(pd.getId());
						continue;
					}
				}
				
				// Any change of type rebuilds all inputs because properties that depend on the
				// type need new options.
				widget = ZKUtils.getPropertySelectBox(pd, names, values,
						userInputs, evalContext, new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								rebuildInputs(false, false);
								return null;
							}
						}, false);
			} else if (pd.getType() == PropertyDef.TYPE_OBJECTS) {
				// Per-property userInputs keys that remember the selector's group filter, chosen
				// group and system filter, so a rebuild recreates the selector with the same
				// filters.
				final String GROUP_FILTER_KEY =
						"object-selector-group-filter@" + pd.getId();
				final String GROUP_VALUE =
						"object-selector-group-value@" + pd.getId();
				final String SYSTEM_FILTER_KEY = 
						"object-selector-system-filter@" + pd.getId();
				SearchFilter groupFilter = (SearchFilter) userInputs
						.get(GROUP_FILTER_KEY);
				AnGroup groupValue = (AnGroup) userInputs
						.get(GROUP_VALUE);
				SearchFilter systemFilter = (SearchFilter) userInputs
						.get(SYSTEM_FILTER_KEY);
				ObjectType otype;
				// some functions have a preset value for this
				// eval context takes priority
				PropertyDef typeProp = pd.getFunction().getProperty(
						"object-type");
				if (typeProp.isPreset()) {
					otype = (ObjectType) typeProp.getPropertyValue();
				} else {
					otype = (ObjectType) evalContext.get(typeProp.getId());
					if (otype == null) {
						otype = (ObjectType) userInputs.get(typeProp.getId());
						evalContext.put(typeProp.getId(), otype);
					}					
				}
				final ObjectType type = otype;
				// type should always be set
				if (type == null) {
					widget = ZKUtils.getBoxedLabel(pd);
					Label l = new Label("The object-type must be preset.");
					l.setStyle(ERROR_LABEL_STYLE);
					widget.appendChild(l);
				} else {
					// The user's earlier selection wins; an absent or empty selection falls back
					// to the property's own value.
					Collection<? extends AnObjectInterface> currVal = (Collection<? extends AnObjectInterface>) userInputs
							.get(pd.getId());
					if (currVal == null || currVal.isEmpty()) {
						currVal = (Collection<AnObject>) pd.getPropertyValue();
					}

					//collect the selector functions which apply to this object selector
					Collection<SelectorFunction> selectorFuncs = null;
					// An InFunction builds its selector functions for the type from its inputs;
					// for other functions only selector functions among the direct inputs are
					// used.
					if (pd.getFunction() instanceof InFunction) {
						selectorFuncs = ((InFunction)pd.getFunction()).buildSelectorFunctions(type, pd.getFunction().getInputs(), null);
					} else {
						//this is a get-data function, we are interested in any selectors inside here only
						selectorFuncs = new HashSet<SelectorFunction> ();
						for (Function f : pd.getFunction().getInputs()) {
							if (f instanceof SelectorFunction)
								selectorFuncs.add((SelectorFunction)f);
						}
					}
					if (type.getPath().startsWith("/system")) {// are we desired systems?
						//first get all the systems
						Object topLevel = App.getData().getTopLevelObjects(ObjectType.SYSTEM);
						Collection<AnObjectInterface> comps = (Collection<AnObjectInterface>) topLevel;
						//now apply our default top-level group filter
						//only if we do not have a user defined filter
						if (systemFilter == null || !systemFilter.isUserDefined()) {							
							SelectorFunction systemFilterFunc = null;
							//find the system selector filter function
							for (SelectorFunction sf : selectorFuncs) {
								String typeName = (String) sf.getPropertyValue("name");
								if ("system".equals(typeName) && 
										sf.getType()==SelectorFunction.SelectorType.FILTER) {
									systemFilterFunc = sf;
									break;
								}
							}
							if (systemFilterFunc != null) {
								//create a filter to apply this function's value to the comps
								comps = new SearchFilter (systemFilterFunc.getValue(),false, false, null).filterItems(comps);
							}
							// When the user has not defined a system filter, a fresh empty one
							// limited by the configured UI filter limit is passed to the selector.
							systemFilter = new SearchFilter("", false, false,
									App.getConfig().getUIFilterLimit());
						}
					}
					ObjectSelector objSel = new ObjectSelector(
							(Collection<AnObjectInterface>) currVal, type, selectorFuncs, false, groupValue, groupFilter, systemFilter, 
							(String) pd.getFunction().getPropertyValue(
									GetObjectDataFunction.DISPLAY_TEMPLATE));
					objSel.setStyle("");
					objSel.setParent(widget);
					
					objSel.addEventListener("onChange", new EventListener() {
						public void onEvent(Event event) throws Exception {
							// A non-empty selection is stored in both maps; an empty one removes
							// the property from both. An empty collection is treated as null when
							// comparing, so clearing an already empty value does nothing more.
							Collection<AnObjectInterface> val = objSel.getSelectedObjects();
							@SuppressWarnings("all") 
							Collection<AnObjectInterface> oldValue = null;
							if (val != null && !val.isEmpty()) {
								oldValue = (Collection<AnObjectInterface>) evalContext
										.get(pd.getId());
								userInputs.put(pd.getId(), val);
								// keep evalContext in line as well
								evalContext.put(pd.getId(), val);
							} else {
								userInputs.remove(pd.getId());
								evalContext.remove(pd.getId());
							}
							if (val != null && val.isEmpty())
								val = null;
							if (!Utils.equals(val, oldValue)) {

								updateWidgets(false);
								// if the system changes, the metrics/instances
								// might need to change too.
								if (type.isSystem()
										&& pd.getFunction() instanceof GetObjectDataFunction) {
									PropertyDef metricPd = pd.getFunction().getProperty("object-metric");
									if (metricPd.getMode() == PropertyMode.PRESET)
										return;
									rebuildInputs(false,false);
								}
							}
						}
					});
					//add a filter change listener to update the user inputs
					//per object selector
					EventListener filterChangeListener = new EventListener () {
						// Persists the selector's current filters and group after each filter
						// change so the next rebuild restores them.
						public void onEvent(Event event) throws Exception {
							userInputs.put(GROUP_FILTER_KEY,objSel.getGroupFilter());
							userInputs.put(SYSTEM_FILTER_KEY,objSel.getSystemFilter());
							userInputs.put(GROUP_VALUE, objSel.getGroupValue());
						}
					};
					objSel.addEventListener(ObjectSelector.ON_GROUP_FILTER_CHANGE, filterChangeListener);
					objSel.addEventListener(ObjectSelector.ON_SYSTEM_FILTER_CHANGE, filterChangeListener);
					try {
						// init runs after the listeners are attached; reflection failures are only
						// printed and the selector is still used.
						objSel.init();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					widget = objSel;
				}
			} else if (pd.getType() == PropertyDef.TYPE_INTEGER
					|| pd.getType() == PropertyDef.TYPE_DOUBLE
					|| pd.getType() == PropertyDef.TYPE_STRING
					|| pd.getType() == PropertyDef.TYPE_SCRIPT) {
				widget = ZKUtils.getBoxedLabel(pd);
				widget.setWidth("100%");
				((Vbox) widget).setAlign("stretch");
				// Text input by default, Doublebox for doubles and Intbox for integers. The
				// initial value comes from userInputs, then a prompted value, then the default,
				// then 0, 0.0 or empty text.
				InputElement input = new Textbox();
				if (pd.getType() == PropertyDef.TYPE_DOUBLE) {
					input = new Doublebox();
				}
				if (pd.getType() == PropertyDef.TYPE_INTEGER) {
					input = new Intbox();
				}
				Object userValue = userInputs.get(pd.getId());
				if (userValue != null) {
					if (userValue instanceof String[]) {
						// An array value from a multi-select is joined with commas: {"a", "b",
						// "c"} becomes "a,b,c".
						String[] arr = (String[]) userValue;
						StringBuilder sb = new StringBuilder("");
						if (arr.length > 0) {
							sb.append(arr[0]);
						}
						for (int i = 1; i < arr.length; i++) {
							sb.append(",").append(arr[i]);
						}
						userValue = sb.toString();
					} else if (pd.getType() == PropertyDef.TYPE_STRING
							|| pd.getType() == PropertyDef.TYPE_SCRIPT) {
						userValue = userValue.toString();
					}
					input.setRawValue(userValue);
				} else if (pd.getMode() == PropertyMode.PROMPT) {
					input.setRawValue(pd.getPropertyValue());
				} else if (pd.getDefaultValue() != null) {
					input.setRawValue(pd.getDefaultValue());
				} else {
					if (pd.getType() == PropertyDef.TYPE_DOUBLE) {
						input.setRawValue(0d);
					}
					if (pd.getType() == PropertyDef.TYPE_INTEGER) {
						input.setRawValue(0);
					}
					if (pd.getType() == PropertyDef.TYPE_STRING
							|| pd.getType() == PropertyDef.TYPE_SCRIPT) {
						input.setText("");
					}
				}
				if (pd.getType() == PropertyDef.TYPE_SCRIPT) {
					ZKUtils.setPlainTextContent(((Textbox) input), input
							.getRawText());
				}

				// The initial raw value is stored at once, so a field the user never edits still
				// counts as filled when the buttons are checked.
				evalContext.put(pd.getId(), input.getRawValue());
				widget.appendChild(input);
				// Focus marks an input as being edited; the buttons are re-checked only before the
				// first execution, while viewExec is still null.
				input.addEventListener("onFocus", new EventListener() {
					public void onEvent(Event ev) throws InterruptedException {
						inputBoxInFocus = true;
						if (viewExec == null) {
							updateWidgets(false);
						}
					}
				});
				final InputElement inputTB = input;
				input.addEventListener("onBlur", new EventListener() {
					public void onEvent(Event ev) throws InterruptedException {
						inputBoxInFocus = false;
						if (viewExec == null) {
							updateWidgets(false);
						}
						if (pd.getType() == PropertyDef.TYPE_SCRIPT) {
							ZKUtils.setPlainTextContent(((Textbox) inputTB),
									inputTB.getRawText());
						}
					}

				});
				// Each keystroke is parsed for number boxes: typing "12" in an Intbox stores
				// Integer 12 in both maps, but "12a" fails parsing and removes the value from
				// evalContext only, so Generate turns off while userInputs keeps the last good
				// value.
				input.addEventListener("onChanging", new EventListener() {
					public void onEvent(Event ev) throws InterruptedException {
						InputEvent event = (InputEvent) ev;
						InputElement input = (InputElement) event.getTarget();
						try {
							Object val = event.getValue();
							if (input instanceof Intbox) {
								val = Integer.valueOf(event.getValue());
							} else if (input instanceof Doublebox) {
								val = Double.valueOf(event.getValue());
							}
							userInputs.put(pd.getId(), val);
							evalContext.put(pd.getId(), val);
						} catch (NumberFormatException ex) {
							evalContext.remove(pd.getId());
						} finally {
							if (viewExec == null) {
								updateWidgets(false);
							}
						}
					}
				});
			} else if (pd.getType() == PropertyDef.TYPE_BOOLEAN) {
				List<Boolean> vals = new ArrayList<Boolean>();
				List<String> names = new ArrayList<String>();
				names.add("true");
				vals.add(true);
				names.add("false");
				vals.add(false);
				widget = ZKUtils.getPropertySelectBox(pd, names, vals,
						userInputs, evalContext, noOutputChangeUpdater, false);
			} else if (pd.getType() == PropertyDef.TYPE_SPREADSHEET) {
				// The spreadsheet attribute is set only once per property: from a path remembered
				// in userInputs, else a new book of the function's sheet type in USER mode, else
				// the prompted value.
				if (pd.getAttribute("spreadsheet") == null) {
					Object lastUsed = userInputs.get(pd.getId());
					if (lastUsed instanceof String) {
						setSpreadsheetProperty(pd, lastUsed);
					} else if (pd.getMode() == PropertyMode.USER) {
						String sheetType = (String) pd.getFunction()
								.getPropertyValue("sheet-type");
						setSpreadsheetProperty(pd, SpreadsheetUtils.createNew(
								sheetType).getBook());
					} else if (pd.getMode() == PropertyMode.PROMPT) {
						setSpreadsheetProperty(pd, pd.getPropertyValue());
					}
				}
				Vbox vb = new Vbox();
				vb.setWidth("100%");
				vb.setSpacing("0px");
				widget = vb;
				Hbox hb = new Hbox();
				ZKUtils.getInputLabel(pd.getDisplayName()).setParent(hb);
				widget.appendChild(hb);
				Image editB = new Image("/images/Pen and Document 16 n g.gif");
				Image openB = new Image(
						"/images/Folder Open Flat 16 n p.png");
				editB.setParent(hb);
				openB.setParent(hb);
				editB
						.setTooltiptext("Change the contents of this spreadsheet for this view");
				openB
						.setTooltiptext("Select a spreadsheet from the spreadsheet library");

				Hbox hb2 = new Hbox();
				hb2.setParent(vb);
				hb2.setHflex("true");
				Space space = new Space();
				space.setParent(hb2);
				space.setWidth("0px");
				hb2
						.setStyle("background-color:white; font-color:black; border-color:lightgrey; border:1px");
				hb2.setHeight("18px");
				hb2.setAlign("center");
				Label tb = new Label();
				tb.setStyle("background-color:white; font-color:black");
				// The label shows the book name for an in-memory book or the path for a library
				// spreadsheet.
				if (pd.getAttribute("spreadsheet") instanceof Book) {
					tb.setValue(((Book) pd.getAttribute("spreadsheet"))
							.getBookName());
				} else if (pd.getAttribute("spreadsheet") instanceof String) {
					tb.setValue((String) pd.getAttribute("spreadsheet"));
				}
				tb.setTooltiptext(tb.getValue());
				tb.setParent(hb2);

				// Opens the spreadsheet editor modally on the current book or path; when the
				// window leaves a "sheet" book behind, that book becomes the property value and
				// the inputs are rebuilt.
				editB.addEventListener("onClick", new EventListener() {
					public void onEvent(Event e) throws Exception {
						EndUserSpreadsheetWindow w = null;
						if (pd.getAttribute("spreadsheet") instanceof Book) {
							w = new EndUserSpreadsheetWindow((Book) pd
									.getAttribute("spreadsheet"));
						} else {
							w = new EndUserSpreadsheetWindow((String) pd
									.getAttribute("spreadsheet"));
						}
						w.onCreate();
						w.setPage(getPage());
						ZKUtils.doModal(w);
						Book book = (Book) w.getAttribute("sheet");
						if (book != null) {
							setSpreadsheetProperty(pd, book);
							rebuildInputs(false, false);
						}
					}

				});
				openB.addEventListener("onClick", new EventListener() {
					public void onEvent(Event event) throws Exception {
						// The dialog starts in the folder of the current spreadsheet; a directory
						// other than the top one is replaced by its parent. A chosen file is
						// stored as a library path and the inputs rebuilt.
						File dir = SpreadsheetUtils.getTopDir();
						if (pd.getAttribute("spreadsheet") instanceof Book) {
							dir = SpreadsheetUtils.getFile(((Book) pd
									.getAttribute("spreadsheet")).getBookName());
						} else {
							dir = SpreadsheetUtils.getFile((String) pd
									.getAttribute("spreadsheet"));
						}
						if (dir.isDirectory()
								&& !dir.equals(SpreadsheetUtils.getTopDir())) {
							dir = dir.getParentFile();
						}
						Window w = new FileOpenDialog(SpreadsheetUtils
								.getTopDir(), dir,
								"/images/Insert Table 16 n p8.png");
						w.setPage(getPage());
						ZKUtils.doModal(w);
						File f = (File) w.getAttribute("file");
						if (f != null) {
							setSpreadsheetProperty(pd, SpreadsheetUtils
									.toPath(f));
							rebuildInputs(false, false);
						}
					}
				});
			} else if (pd.getType() == PropertyDef.TYPE_GROUP) {
				// Mixed-type groups are shown unless the function's show-mixed-groups value is
				// false; recurse defaults to true unless the function has a recurse property.
				Boolean showMixedObj = (Boolean) pd.getFunction()
						.getPropertyValue("show-mixed-groups");
				boolean showMixed = showMixedObj != null ? showMixedObj
						.booleanValue() : true;

				boolean recurse = true;
				PropertyDef recurseProp = pd.getFunction()
						.getProperty("recurse");
				if (recurseProp != null) {
					recurse = (Boolean)pd.getFunction().getPropertyValue("recurse");
				}
				Map<String, AnGroup> visibleGroups = getTopLevelVisibleGroups(pd, 
						showMixed, recurse);
				widget = createGroupWidget(pd, visibleGroups, null);
			} else if (pd.getType() == PropertyDef.TYPE_SYSTEM) {
				// no widget for this type
			} else if (pd.getType() == PropertyDef.TYPE_OBJECT) {
				// need to scope the systems based on the 'root' group if it is
				// set, or the
				// current user's 'root groups'
				ObjectType ot = pd.getObjectType();
				// Without a usable object type the property is cleared from both maps and gets no
				// widget.
				if (ot == null || ot == ObjectType.UNKNOWN) {
					userInputs.remove(pd.getId());
					evalContext.remove(pd.getId());
				} else {
					
					Object currVal = userInputs.get(pd.getId());
					if (currVal == null && pd.getMode() == PropertyMode.PROMPT) {
						currVal = pd.getPropertyValue();
					}

					widget = new Vbox();
					((Vbox) widget).setSpacing("0px");

					Function propFunc = pd.getFunction();
					String topLevelMetricSupport = App.getProperties()
							.getProperty(METRIC_SUPPORT_SYSTEM,
									METRIC_SUPPORT_ON).trim();
					boolean topLevelMetricSupportIsOn = !topLevelMetricSupport
							.equals(METRIC_SUPPORT_OFF);
					// A selection triggers a full rebuild only when per-system metric support is
					// on and the function has no metric value, because then the metric list is
					// derived from the chosen object.
					boolean rebuildOnChange = topLevelMetricSupportIsOn
							&& propFunc.getPropertyValue("metric") == null;
					
					Map<String, AnGroup> groupMap = new LinkedHashMap<String, AnGroup>();
					AnGroup currentGroup = (AnGroup)pd.getAttribute("group");
					if (currentGroup==null)
						currentGroup = (AnGroup) userInputs.get(GROUP_FILTER_PREFIX + pd.getId());
					AnGroup allObjectsGroup = getAllObjectsGroup(ot);
					try {
						PropertyDef groupProp = (PropertyDef) pd.getAttribute("group-prop");
						// A preset group property offers just its group; a pick-list group
						// property offers its enum's groups, looked up again by name, and drops
						// the "all objects" entry; otherwise the user's visible top-level groups
						// are offered.
						if (groupProp != null && (groupProp.isPreset() || groupProp.isPicklist())) {
							if (groupProp.isPreset()) {
								AnGroup g = (AnGroup) groupProp.getPropertyValue();
								groupMap.put(g.getName(), g);
							} else if (groupProp.isPicklist()) {
								allObjectsGroup = null;
								PropEnum pe = (PropEnum) groupProp
										.getPropertyValue();
								for (Map.Entry<String, Object> entry : pe.getValues()
										.entrySet()) {
									String groupDisplayName = entry.getKey();
									AnGroup groupValue = (AnGroup) entry
											.getValue();
									if (groupValue != null
											&& groupValue instanceof AnGroup) {
										groupValue = ((AnGroup) App.getGroups()
												.getGroupByName(groupValue
														.getName()));
										if (groupValue != null) {
											groupMap.put(groupDisplayName,
													groupValue);
										}
									}
								}
							}
						} else {
							groupMap.putAll(getTopLevelVisibleGroups(pd, true, true));
						}		
						// always take the group of the property into account
						if (currentGroup == null && groupProp!=null && groupProp
								.getMode() == PropertyMode.PROMPT) {
							currentGroup = (AnGroup) groupProp.getPropertyValue();
						}
					} catch (Exception rr) {
						logger.warn(rr.getMessage());
						logger.debug("",rr);
					}
					// Current group fallback order: the property's group attribute, the remembered
					// group filter, the prompted group, the "all objects" group, then the first
					// group offered.
					if (currentGroup == null) {
						// otherwise select the lowest root
						currentGroup = allObjectsGroup;
					}
					if (currentGroup == null && !groupMap.isEmpty()) {
						currentGroup = groupMap.values().iterator().next();
					}
					// we always want to display the group selector
					widget = createGroupWidget(pd, groupMap, allObjectsGroup);
					Collection<AnObject> objects = new HashSet<AnObject>();
					String warning = null;
					try {
						// Objects are limited to the current group; an IllegalStateException
						// becomes a warning on the selector and leaves the object set empty.
						objects = ZKUtils.getObjectsFor(pd,
								currentGroup,
								topLevelMetricSupportIsOn);
					} catch (IllegalStateException e) {
						warning = e.getMessage();
					}
					if (currVal != null && !objects.contains(currVal)) {
						currVal = null;
						userInputs.remove(pd.getId());
						evalContext.remove(pd.getId());
					}
					final Selector objSelector = new Selector(ZKUtils.getInputLabel(pd.getDisplayName()),
							null,(AnObjectInterface) currVal, null, !isDashboard());
					objSelector.setWidth("100%");
					widget.appendChild(objSelector);
					if (warning != null)						                        
						objSelector.setWarning(warning);						
					//keep the filter value in the user inputs
					final String FILTER_KEY = "filter@" + pd.getId();
					// A filter the user did not define is discarded on each rebuild and a fresh
					// one with the configured UI limit is stored, so only user-defined filters
					// persist.
					SearchFilter f = (SearchFilter) userInputs.get(FILTER_KEY);
					if (f != null && !f.isUserDefined()) {
						userInputs.remove(FILTER_KEY);
					}
					SearchFilter sysFilter = (SearchFilter) userInputs.
							get(FILTER_KEY);
					if (sysFilter == null) {
						sysFilter = new SearchFilter(null, false,false, App.getConfig().getUIFilterLimit());
						userInputs.put(FILTER_KEY, sysFilter);
					}
					objSelector.setFilter(sysFilter);
					if (currVal instanceof Unavailable) {
						objSelector.setWarning("'"+currVal+"' is not available");
						objSelector.setDefault(null);						
					}					
					if (currVal != null && !objects.contains(currVal)) {
						currVal = null;
						userInputs.remove(pd.getId());
						evalContext.remove(pd.getId());
						updateWidgets(false);
					}
					// A property in PRESET mode reaches this branch when its preset object is not
					// available, so the warning explains why the user is being asked.
					if (pd.getMode() == PropertyMode.PRESET) {
						objSelector.setWarning("The "+ot.getName() +" '"+((AnObject)pd.getPropertyValue()).getName()
								+"' is being prompted for because it is not available");
					}
					objSelector.setItems(objects);
					//send the object value in last so that its default is set,
					//calling setValue adds it if necessary
					objSelector.setValue((AnObject)currVal);
					if (currVal != null) {
						evalContext.put(pd.getId(), currVal);
					}
					objSelector.addEventListener("onSelect", 
							new EventListener() {
						public void onEvent(Event event) throws UiException,
								InterruptedException {
							final AnObject selectedSystem =(AnObject)objSelector.getValue();
							// With the selector.delay property at its default "true" and
							// rebuildOnChange set, selection rebuilds after the timer delay;
							// otherwise it is applied at once.
							String d = App.getProperties().getProperty("selector.delay", "true");
							if ("true".equals(d) && rebuildOnChange)
								startDelayedSelection(pd.getId(),
										rebuildOnChange, selectedSystem);
							else
								itemSelected(pd.getId(),
										rebuildOnChange, selectedSystem); 
						}
					});
					// Filter changes are written back under the filter key so they survive the
					// next rebuild.
					objSelector.addEventListener("onChange",
							new EventListener() {
								public void onEvent(Event event)
										throws UiException,
										InterruptedException {
									userInputs.put(FILTER_KEY,
											objSelector.getFilter());									
								}

							});
				}
			} else if (pd.getType() == PropertyDef.TYPE_OPTIONS) {
				try {
					widget = getMultiSelectWidget(pd);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (pd.getType() == PropertyDef.TYPE_INTERVAL) {
				List<String> names = new ArrayList<String>();
				List<IntervalDefinition> vals = new ArrayList<IntervalDefinition>();

				// Offered intervals are the predefined ones overlapping the data range, followed
				// by custom intervals; a custom interval remembered in userInputs whose name is
				// not offered is added to customIntervals.
				buildAvailableIntervals(names, vals);
				// add the custom interval from the user inputs
				IntervalDefinition id = (IntervalDefinition) userInputs
						.get(pd.getId());
				if (id != null && !names.contains(id.getName())) {
					customIntervals.add(id);
				}
				for (IntervalDefinition intervalDef : customIntervals) {
					names.add(intervalDef.getName());
					vals.add(intervalDef);
				}
				Vbox vb = new Vbox();
				vb.setSpacing("3px");
				widget = vb;
				Hbox hb = new Hbox();
				ZKUtils.getInputLabel(pd.getDisplayName()).setParent(hb);
				final CalendarSelector cal = new CalendarSelector();
				cal.setParent(hb);
				widget.appendChild(hb);
				// Without any interval or without a data interval the property shows a message and
				// gets no select box.
				if (vals.isEmpty() || App.getData().getInterval() == null) {
					Label label = new Label("No available intervals");
					widget.appendChild(label);
					label.setStyle("color:red; font-style:italic");
				} else {
					final Listbox lb = ZKUtils.getPropertySelectBoxNoLabel(pd,
							names, vals, userInputs, evalContext,
							noOutputChangeUpdater, false);
					widget.appendChild(lb);
					lb.addEventListener("onSelect", new EventListener() {
						public void onEvent(Event event) throws Exception {
							// keep the calendar in line with the selected interval
							cal.setInterval((IntervalDefinition) lb
									.getSelectedItem().getValue());
						}
					});
					cal.setInterval((IntervalDefinition) lb.getSelectedItem()
							.getValue());

					// A new interval from the calendar is appended to the list, selected and
					// stored in both maps, and kept in customIntervals so it is offered again
					// after later rebuilds.
					cal.addEventListener("onChange", new EventListener() {
						public void onEvent(Event e) {
							IntervalDefinition newIvl = (IntervalDefinition) e
									.getData();
							if (newIvl != null) {
								new Listitem(newIvl.getName(), newIvl)
										.setParent(lb);
								lb.setSelectedIndex(lb.getItemCount() - 1);
								evalContext.put(pd.getId(), newIvl);
								userInputs.put(pd.getId(), newIvl);
								if (!vals.contains(newIvl)) {
									customIntervals.add(newIvl);
								}
							}
						}
					});
				}
			} else if (pd.getType() == PropertyDef.TYPE_OBJECT_METRIC) {
				widget = new Vbox();
				((Vbox) widget).setSpacing("3px");
				Hbox labelHB = new Hbox();
				labelHB.setParent(widget);
				labelHB.setSpacing("5px");
				ZKUtils.getInputLabel(pd.getDisplayName()).setParent(labelHB);
				widget.appendChild(labelHB);

				// type should always be set
				PropertyDef typeProp = pd.getFunction()
						.getProperties().get("object-type");
				ObjectType objtype;
				// The object type comes from a preset, else evalContext, else userInputs, which is
				// copied into evalContext.
				if (typeProp.isPreset()) {
					objtype = (ObjectType) typeProp.getPropertyValue();
				} else {
					objtype = (ObjectType) evalContext.get(typeProp.getId());
					if (objtype == null) {
						ObjectType t = (ObjectType) userInputs.get(typeProp
								.getId());
						objtype = t;
						evalContext.put(typeProp.getId(), t);
					}
				}

				Metric metricTree = null;
				Map<String, Metric> metrics = null;
				if (objtype != null && !(objtype instanceof Unavailable)) {
					metricTree = App.getData().getMetrics(objtype);
					metrics = getSupportedMetricsFor(objtype, pd.getFunction(),
							evalContext);
				}
				// No metric tree for the type shows a message instead of a selector.
				if (metricTree == null || metricTree.isEmpty()) {
					widget = new Label("No metrics available");
					widget.setStyle("color:red; font-style:italic");
					updateWidgets(false);
				} else {
					Metric currVal = (Metric) userInputs.get(pd.getId());
					if (currVal == null) {
						currVal = (Metric) pd.getPropertyValue();
					}
					// A remembered metric that the type or chosen object no longer supports is
					// discarded from both maps.
					if (currVal!=null&&metrics!=null&&
							!metrics.containsValue(currVal)) {
						currVal = null;
						userInputs.remove(pd.getId());
						evalContext.remove(pd.getId());
					}
					if (currVal != null)
						evalContext.put(pd.getId(), currVal);
					MetricSelector ms = new MetricSelector(labelHB, objtype,
							currVal, pd.getType(), null,metrics);
					ms.init();
					ms.setParent(widget);
					ms.addEventListener("onChange", new EventListener() {
						public void onEvent(Event event) throws Exception {
							evalContext.put(pd.getId(), ms.getSelectedMetric());
							userInputs.put(pd.getId(), ms.getSelectedMetric());
							updateWidgets(false);
						}
					});
				}
				widget.setWidth("200px");
			} else if (pd.getType() == PropertyDef.TYPE_METRIC || pd.getType() == PropertyDef.TYPE_INSTANCE_METRIC) {
				ObjectType ot = pd.getObjectType();
				widget = new Vbox();
				((Vbox) widget).setSpacing("3px");
				Hbox labelHB = new Hbox();
				labelHB.setParent(widget);
				labelHB.setSpacing("5px");
				ZKUtils.getInputLabel(pd.getDisplayName()).setParent(labelHB);
				widget.appendChild(labelHB);
				// With no object types at all, or with a type whose path is no longer known, the
				// property shows a message and gets no metric selector.
				if (App.getData().getObjectTypes().isEmpty()) {
					Label label = new Label("No object-types are available");
					widget.appendChild(label);
					label.setStyle("color:red; font-style:italic");
					updateWidgets(false);
				} else if (ot != null && ot != ObjectType.MIXED
						&& App.getData().getObjectTypes().getByPath(ot.getPath()) == null) {
					Label label = new Label(ot.getPath() + " is unavailable");
					label.setStyle("color:red; font-style:italic");
					widget.appendChild(label);
					updateWidgets(false);
				} else {
					String groupMetricSupport = App.getProperties()
							.getProperty(METRIC_SUPPORT_GROUP,
									METRIC_SUPPORT_ISECT).trim();
					App.getProperties().getProperty(METRIC_SUPPORT_SYSTEM,
							METRIC_SUPPORT_ON).trim();
					Function f = pd.getFunction();
					Map<String, Metric> metrics = null;
					// Metric source by function kind: data and instance-data functions use
					// getSupportedMetricsFor, scripting functions use the system type's metrics,
					// group functions start from the type's metrics and may narrow them to the
					// group members.
					if (f instanceof GetDataFunction
							|| f instanceof GetInstanceDataFunction) {
						metrics = getSupportedMetricsFor(ot, pd.getFunction(),
								evalContext);
					} else if (f instanceof ScriptingFunction) {
						ot = ObjectType.SYSTEM;
						metrics = DataUtils.getMetrics(App.getData().getMetrics(ot));
					} else if (f instanceof GetGroupDataFunction) {
						metrics = DataUtils.getMetrics(App.getData().getMetrics(ot));
						if (!groupMetricSupport.equals(METRIC_SUPPORT_OFF)) {
							// restrict the metrics to those supported by the
							// members of the group
							Collection<AnObject> objects = null;
							PropertyDef groupProp = f.getProperties()
									.get("group");
							if (groupProp != null
									&& groupProp.getPropertyValue() != null) {
								// A preset group wins, otherwise the group the user chose; without
								// a group property a preset "names" list of patterns selects
								// top-level objects instead.
								AnGroup group = groupProp.getMode() != PropertyMode.PRESET ? null
										: (AnGroup) groupProp.getPropertyValue();
								if (group == null)
									group = (AnGroup) userInputs.get(groupProp.getId());
								if (group != null) {
									objects = group.getDescendants(
											groupProp.getObjectType(), true, true);
								}
							} else {
								String regexCSV = null;
								PropertyDef objProp = f.getProperties()
										.get("names");
								if (objProp != null) {
									regexCSV = objProp.isPreset() ? (String) objProp
											.getPropertyValue() : null;
								}
								if (regexCSV != null) {
									try {
										Collection<AnObject> allObjects = App
												.getData().getTopLevelObjects(ot);
										objects = DataUtils.filterTopLevelObjs(
												allObjects, regexCSV);
									} catch (Exception ee) {
										logger.warn(ee.getMessage());
										logger.debug("", ee);
									}
								}
							}
							// Narrows the offered metrics to what the members support, combined as
							// a union when configured as "union" and otherwise as an intersection.
							if (objects != null
									&& !groupMetricSupport.equalsIgnoreCase(METRIC_SUPPORT_OFF)) {
								boolean isUnion = groupMetricSupport
										.equalsIgnoreCase(METRIC_SUPPORT_UNION);
								Collection<Metric> supported = ZKUtils
										.getComputerMetrics(objects, isUnion);
								metrics = UIUtils.getMetrics(supported);
							}
						}
					}
					Set<Class<? extends Data>> allowedTypes = null;
					// Allowed metric types are the function's possible types narrowed to its
					// included types; possible {A,B,C} with included {B,D} gives {B}, while
					// included {D} leaves no overlap and the full {A,B,C} is kept.
					if (!(f instanceof GetInstanceDataFunction)
							&& f instanceof SimpleDataFunction) {
						SimpleDataFunction dataFunc = (SimpleDataFunction) f;
						allowedTypes = dataFunc.getPossibleMetricTypes();
						List<Class<? extends Data>> includedTypes = dataFunc
								.getIncludedTypes();
						if (includedTypes != null) {
							List<Class<? extends Data>> newTypes = new ArrayList<Class<? extends Data>>(
									allowedTypes);
							newTypes.retainAll(includedTypes);
							if (newTypes != null && !newTypes.isEmpty()) {
								allowedTypes = new HashSet<Class<? extends Data>>(
										newTypes);
							}
						}
					}
					Metric currVal = (Metric) userInputs.get(pd.getId());
					logger.debug("userInputs=" + userInputs);
					logger.debug("userInputs.metric=" + userInputs.get("metric"));
					// Current metric order: the remembered value, then a prompted value, then for
					// scripting functions a fixed path, else the property's type default or the
					// first metric offered.
					if (currVal == null && pd.getMode() == PropertyMode.PROMPT) {
						currVal = (Metric) pd.getPropertyValue();
					}
					if (currVal == null && !(f instanceof GetInstanceDataFunction)) {
						if (f instanceof ScriptingFunction) {
							currVal = metrics
									.get("/Performance Monitor/CPU_Summary/Busy");
						} else {
							currVal = (Metric) pd.getTypeDefault();
							if (currVal == null && metrics != null
									&& metrics.size() > 0) {
								currVal = metrics.entrySet().iterator().next()
										.getValue();
							}
						}
					}
					if (metrics != null && !metrics.isEmpty()) {
						// A current metric missing from the offered map is replaced by an
						// "Unspecified" placeholder, which is stored in both maps so the selector
						// and the button check see the same value.
						if (currVal != null
								&& !metrics.containsKey(currVal.getPath())) {
							currVal = null;
						}
						if (currVal == null) {
							currVal = new UnavailableMetric("Unspecified");
						}
						evalContext.put(pd.getId(), currVal);
						userInputs.put(pd.getId(), currVal);
						MetricSelector ms = new MetricSelector(labelHB, ot,
								currVal, pd.getType(), allowedTypes, metrics);
						ms.init();
						ms.setParent(widget);
						widget.setWidth("200px");
						ms.addEventListener("onChange", new EventListener() {
							public void onEvent(Event event) throws Exception {
								evalContext.put(pd.getId(), ms.getSelectedMetric());
								userInputs.put(pd.getId(), ms.getSelectedMetric());
								updateWidgets(false);
							}
						});
					} else {
						widget = new Label("No metrics available");
						widget.setStyle("color:red; font-style:italic");
						updateWidgets(false);
					}
					// A preset metric reaching this branch is one that is not currently available,
					// so a warning icon with that explanation is added next to the label.
					if (pd.getMode() == PropertyMode.PRESET) {
						Image warn = new Image("/images/warn.gif");
						warn.setTooltiptext("This is being prompted for because the preset metric in this report '"
								+ ((Metric) pd.getPropertyValue()).getName()
								+ "' is not currently available (no active datasources support this metric).");
						warn.setParent(labelHB);
					}
				}
			} else if (pd.getType() == PropertyDef.TYPE_OBJECT_TYPE) {
				widget = ZKUtils.getBoxedLabel(pd);
				ObjectType propValue = (ObjectType) userInputs
						.get(pd.getId());
				// An object type without a remembered value defaults to the type at "/system",
				// stored in both maps and as the property's "current" attribute.
				if (propValue == null) {
					propValue = App.getData().getObjectTypes().getByPath("/system");
					userInputs.put(pd.getId(), propValue);
					evalContext.put(pd.getId(), propValue);
					pd.setAttribute("current", propValue);
				}
				ObjectTypeSelector typeSel = new ObjectTypeSelector(propValue,
						Arrays
								.asList(new ObjectType[] { App.getData()
										.getObjectTypes() }));

				// when the object type changes, check if the dependent props
				// are now invalid.
				typeSel.addEventListener("onChange", new EventListener() {
					public void onEvent(Event event) throws Exception {
						ObjectType existingValue = (ObjectType) evalContext.get(pd.getId());
						ObjectType newValue = typeSel.getSelectedObject();
						// Only a real change of type goes to objectTypeChanged, which clears the
						// dependent properties and rebuilds.
						if (!newValue.equals(existingValue))
							objectTypeChanged(pd, newValue);
					}
				});
				typeSel.setParent(widget);
				typeSel.setWidth("200px");
			} else {
				logger
						.warn("=========================================\nUnsupported prop-type :"
								+ PropertyDef.getString(pd.getType())
								+ ": for "
								+ pd.getName());
				// Unsupported property types are logged and shown as a label so the rest of the
				// inputs still build.
				widget = ZKUtils.getBoxedLabel(pd);
				widget.appendChild(new Label("Unsupported - see stdout"));
			}
			if (widget != null) {
				widget.setParent(inputsBox);
				// The "prop" attribute links each widget back to its property definition.
				widget.setAttribute("prop", pd);
			} else {
				Messagebox.show("widget is null for " + pd);
			}
		}
		// Records the view version just built so checkForUpdatesToView does not rebuild again,
		// then updates buttons and shows output when outputUpdated is true.
		lastRebuild = liveView.getLastModified();
		updateWidgets(outputUpdated);
	}

	public static AnGroupImpl getAllObjectsGroup(ObjectType ot) {
		String pluralForm = org.apache.commons.lang.StringUtils
				.capitalize(ot.getPluralName());
		pluralForm = pluralForm.replaceAll("_", " ");
		return new AnGroupImpl(-1, "[ All " + pluralForm + " ]");
	}

	private void setSpreadsheetProperty(PropertyDef pd, Object value) {
		// Keeps the widget attribute and both maps in step, so the label, the editor and the
		// execution all see the same spreadsheet.
		pd.setAttribute("spreadsheet", value);
		evalContext.put(pd.getId(), value);
		userInputs.put(pd.getId(), value);
	}

	protected void setPreviewWindowTitle() {
		String catStr = "";
		// The category name is appended in brackets when the cached view has a category.
		if (cachedView.getCategory() != null)
			catStr = " (" + cachedView.getCategory().getName() + ")";
		setTitle("Preview : " + cachedView.getName() + catStr);
	}

	/**
	 * Return the metrics for the object based on its type, or for the system in
	 * a function which has object - otherwise return for the type by default
	 * 
	 * @param t
	 * @return
	 */
	private static Map<String, Metric> getSupportedMetricsFor(ObjectType t,
			Function f, Map<String, Object> evalCtx) {
		// Non-top-level types get all metrics of the type. For top-level types, when system
		// support is not off, the metrics supported by one concrete object are used: the first of
		// a GetObjectDataFunction's objects, lifted to its top-level object, or else the
		// function's object property. Unavailable or iterator objects are ignored, and without an
		// object the type's full list is returned.
		String systemMetricSupport = App.getProperties().getProperty(
				METRIC_SUPPORT_SYSTEM, METRIC_SUPPORT_ON).trim();
		Map<String, Metric> ret = null;
		if (!t.isTopLevel()) {
			ret = DataUtils.getMetrics(App.getData().getMetrics(t));
		} else if (!systemMetricSupport.equals(METRIC_SUPPORT_OFF)) {
			// Get the system defined by the function property, (if it exists)
			AnObject system = null;
			if (f instanceof GetObjectDataFunction) {
				Collection<AnObject> objs = null;
				PropertyDef objectsProp = f.getProperties().get(
						"objects");
				if (objectsProp != null) {
					if (objectsProp.getMode() == PropertyMode.PRESET) {
						objs = (Collection<AnObject>) f
								.getPropertyValue("objects");
					} else {
						// A non-preset objects property may hold a collection or a single object
						// in the context; a single object is wrapped in a one-element set.
						if (evalCtx.get(objectsProp.getId()) instanceof Collection) {
							objs = (Collection<AnObject>) evalCtx
									.get(objectsProp.getId());
						} else if (evalCtx.get(objectsProp.getId()) instanceof AnObject) {
							objs = Collections.singleton((AnObject) evalCtx
									.get(objectsProp.getId()));
						}
					}
				}
				if (objs!=null&&!objs.isEmpty()) {
					system = objs.iterator().next();
					if (system != null && !system.getType().isTopLevel())
						system = system.getTopLevel();
				}
			} else {
				PropertyDef sysProp = f.getProperty("object");
				if (sysProp.getMode() == PropertyMode.PRESET) {
					system = (AnObject) sysProp.getPropertyValue();
				} else {
					system = (AnObject) evalCtx.get(sysProp.getId());
				}
			}
			if (system instanceof Unavailable)
				system = null;
			if (system != null && system.isIterator()) {
				system = null;
			}
			if (system != null) {
				Collection<Metric> supportedMetrics = App.getData()
						.getSupportedMetrics(system);
				ret = UIUtils.getMetrics(supportedMetrics);
			}
		}
		// we could not get a system metric list, so just get a list for the
		// object type of the property
		if (ret == null) {
			ret = DataUtils.getMetrics(App.getData().getMetrics(t));
		}
		return ret;
	}

	/**
	 * Build the lists of interval names and definitions which overlap the
	 * range of all available data
	 * 
	 * @param names
	 *            the List of names, after calling this method will contain the
	 *            interval names
	 * @param vals
	 *            the list of values, after calling this method will contain the
	 *            interval definitions
	 */
	public static void buildAvailableIntervals(List<String> names,
			List<IntervalDefinition> vals) {
		// Does nothing without a data interval. An interval is skipped when it starts at or after
		// the end of the data range or ends at or before its start: with data from time 10 to 20,
		// an interval from 20 to 25 is skipped and one from 15 to 30 is kept.
		if (App.getData().getInterval() != null) {
			Interval range = App.getIntervals().getAllDataInterval().buildInterval(null);
			for (IntervalDefinition intervalDef : UIUtils.getSortedIntervals()) {
				Date ivlStart = intervalDef.buildInterval(null).getStart();
				Date ivlEnd = intervalDef.buildInterval(null).getEnd();

				if (range != null
						&& (!ivlStart.before(range.getEnd()) || !ivlEnd
								.after(range.getStart()))) {
					continue;
				}

				names.add(intervalDef.getName());
				vals.add(intervalDef);
			}
		}

	}

	private Vbox createGroupWidget(final PropertyDef pd,
			final Map<String, ? extends AnObjectInterface> topLevelGroups,
			final AnObjectInterface allComputers) {
		final Vbox ret;
		final String id;
		final String topId;

		// Group properties keep their value under their own id; object properties keep their group
		// filter under the prefixed id. topId remembers the group the user drilled down from.
		final boolean isGroup = pd.getType() == PropertyDef.TYPE_GROUP;
		if (isGroup) {
			id = pd.getId();
			topId = "top-group@" + id;
		} else {
			id = GROUP_FILTER_PREFIX + pd.getId();
			topId = "top-group@" + id;
		}
		// Temporary groups matching the property's object type are offered next to the regular
		// top-level groups.
		Collection<AnGroup> adhocGroups = getAdhocGroups(pd.getObjectType());
		Collection<AnObjectInterface> combinedTopLevelGroups 
		= new HashSet<AnObjectInterface>(topLevelGroups.values());
		combinedTopLevelGroups.addAll(adhocGroups);
		final AnGroup topLevelFilterGroup = (AnGroup) userInputs
				.get(topId);
		AnGroup theVal = (AnGroup)userInputs.get(id);
		boolean valInGroups = combinedTopLevelGroups.contains(theVal);
		final AnObjectInterface currVal;
		// Outside drill-down, a stored value that is not among the offered groups is replaced by
		// the prompted group for group properties, else the "all objects" group, else null.
		if (topLevelFilterGroup == null && !valInGroups) {
			// only consider the prompt for pd if this is its own group
			if (isGroup && pd.getMode() == PropertyMode.PROMPT) {
				currVal = (AnObjectInterface)pd.getPropertyValue();
			} else if (allComputers != null) {
				currVal = allComputers;// else start with 'all' admin toplevel group
			} else {
				// top group does not allow for the 'allObjectsGroup'
				currVal = null;
			}
		} else {
			currVal = theVal;
		}
		Label label = ZKUtils
				.getInputLabel(isGroup ? org.apache.commons.lang.StringUtils
						.capitalize(pd.getDisplayName()) : org.apache.commons.lang.StringUtils
						.capitalize(pd.getDisplayName() + " Group"));
		// The filter key is built from the label text, so two properties with the same label share
		// one group filter.
		String FILTER_KEY = "filter@" + label.getValue();
		SearchFilter f = (SearchFilter) userInputs.get(FILTER_KEY);
		if (f != null && !f.isUserDefined()) {
			userInputs.remove(FILTER_KEY);
		}
		
		Image adhocGroupIcon = createAdhocGroupIcon(pd, id, currVal);
		SearchFilter f1 = (SearchFilter) userInputs.get(FILTER_KEY);
		
		if (f1 == null) {
			f1 = new SearchFilter("", false, false,
					App.getConfig()
							.getUIFilterLimit());
		}
		final Selector selector = new Selector(label, f1, allComputers, adhocGroupIcon,  
				!isDashboard());
		ret = selector;
		// filter with no value
		if (topLevelFilterGroup == null) {
			// Only group properties put the chosen group into evalContext; object properties keep
			// it in userInputs, from where prepareViewExecutionContext attaches it to the object.
			selector.setItems(combinedTopLevelGroups);
			selector.setValue(currVal);
			if (isGroup) {
				evalContext.put(id, currVal);
			}
			userInputs.put(id, currVal);
			selector.addEventListener("onChange", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException,
						InterruptedException {
					userInputs.put(FILTER_KEY, selector.getFilter());
				}
			});
			selector.addEventListener("onSelect", new EventListener() {
				public void onEvent(Event event) throws UiException,
				InterruptedException {
					AnGroup selectedGroup = (AnGroup)selector.getValue();
					// For an object property, a selected object not in the new group is cleared,
					// and a remembered object filter that would hide every object in the new group
					// is dropped.
					if (!isGroup) {
						// determine if the new group contains the current value. If not, clear it.
						Collection<AnObject> newSet = ZKUtils.getObjectsFor(pd, selectedGroup, true);
						AnObject sys = (AnObject) evalContext.get(pd.getId());
						if (sys != null && !newSet.contains(sys)) {
							itemSelected(pd.getId(), false, null);
						}
						//and determine if the existing system value filter would remove all values
						SearchFilter systemFilter = (SearchFilter)userInputs.get(
								"filter@" + pd.getId());
						if (systemFilter!=null&&systemFilter.filterItems(newSet).size()==0) {
							userInputs.remove("filter@" + pd.getId());
						}
					}
					// A different group is applied through the delayed selection so the rebuild
					// waits for the user to stop choosing; clearing is applied at once.
					if (selectedGroup != null) {
						if (!selectedGroup.equals(evalContext.get(id))) {
							startDelayedSelection(id, true, selectedGroup);
						}
					} else {
						itemSelected(id, false, null);
					}
				}
			});
			boolean hasSubgroup = false;
			// The subgroup icon is offered only for a non-dynamic group with at least one direct
			// child of type GROUP, and is removed again when the subgroup menu ends up with no
			// entries.
			if (currVal != null && !(currVal instanceof AnDynamicGroup)) {
				for (AnObject child : currVal.getChildren()) {
					if (child.getType() == ObjectType.GROUP) {
						hasSubgroup = true;
						break;
					}
				}
			}
			if (hasSubgroup) {
				final Image subgroupIcon = new Image(
						"/images/Open File or Folder 16 n p.png");
				selector.addWidget(subgroupIcon);
				subgroupIcon.setTooltiptext("Click to select a subgroup of "
						+ currVal.getName());
				EventListener subgroupClickedListener = new EventListener() {
					// Choosing a subgroup stores it as the value and the current group under
					// topId; the rebuild then shows the selector in drill-down mode.
					public void onEvent(Event event) throws Exception {
						AnGroup selGroup = (AnGroup) event.getTarget()
								.getAttribute("group");
						userInputs.put(id, selGroup);
						userInputs.put(topId, currVal);
						if (isGroup) {
							evalContext.put(id, selGroup);
						}
						rebuildInputs(false, false);
					}
				};
				Menupopup mp = new Menupopup();
				subgroupIcon.setPopup(mp);
				mp.setParent(inputsBox);
				if (addSubgroups(mp, ((AnGroup) currVal).getDescendants(
						ObjectType.GROUP, false, true),
						subgroupClickedListener, false) == 0) {
					subgroupIcon.setParent(null);
				}
			}
		} else {
			// we are in 'drilldown' mode so set the value to the
			// filter
			// If user has drilled down into a child group, then also add a
			// back-button onto the Selector
			Image backImg = new Image("/images/Close File or Folder 16 n p.png");
			backImg.setTooltiptext("Click to return to top-level group");
			// The back image forgets topId and restores the top-level group as the value, leaving
			// drill-down mode on the next rebuild.
			backImg.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					userInputs.remove(topId);
					userInputs.put(id, topLevelFilterGroup);
					if (isGroup) {
						evalContext.put(id, topLevelFilterGroup);
					}
					rebuildInputs(false, false);
				}
			});
			// In drill-down mode the selector offers only the chosen subgroup, without default or
			// filtering.
			selector.setDefault(null);
			selector.setFilterEnabled(false);;
			selector.setItems(Collections.singleton(currVal));
			selector.setValue(currVal);
			selector.addWidget(backImg);
		}
		// The shown group is recorded on the property and on every property it is shared with.
		for (PropertyDef p = pd; p != null; p = p.getSharedWith()) {
			p.setAttribute(SELECTED_GROUP, currVal);
		}
		return ret;
	}

	private Image createAdhocGroupIcon(final PropertyDef pd, final String id,
			final AnObjectInterface currGroupVal) {
		final boolean isGroupProp = pd.getType() == PropertyDef.TYPE_GROUP;

		Image adhocGroupIcon = new Image("/images/Systems.png");
		adhocGroupIcon.setTooltiptext("My Temporary Groups");

		final ObjectType ot = pd.getObjectType();
		// The popup offers "New ...", then Edit and Delete submenus, then one entry per matching
		// temporary group marked " (T)"; with no matching groups, Edit and Delete appear disabled.
		Menupopup adhocPopup = new Menupopup();
		Menuitem mi = new Menuitem("New ...");
		mi.setImage("/images/new.gif");
		mi.setTooltiptext("Create A Temporary Group Only Visible To Me");
		mi.setParent(adhocPopup);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				Map<String, Object> args = new HashMap<String, Object>();
				// if the properties sharing this selection have different
				// object types, the group must be mixed
				ObjectType requiredOT = pd.getObjectType();
				for (PropertyDef pd2 = pd; pd2 != null; pd2 = pd2
						.getSharedWith()) {
					if (requiredOT != ObjectType.MIXED
							&& requiredOT != null
							&& !requiredOT.equals(pd2.getObjectType())) {
						requiredOT = ObjectType.MIXED;
					}
				}
				args.put("object-type", requiredOT);
				args.put("adhocGroups", getAdhocGroups(null));

				Window w = (Window) Executions.createComponents(
						"/admin/static_group.zul", null, args);
				ZKUtils.doModal(w);
				// When the dialog is not cancelled, its name, alias, members and member type make
				// a new temporary group, which is added to the session set and then selected with
				// a rebuild.
				if (!ZKUtils.isCancelled(w, "name")) {
					String newName = ((String) w.getAttribute("name")).trim();
					String newAlias = (String) w.getAttribute("alias");
					@SuppressWarnings("unchecked")
					Collection<AnObject> members = (Collection<AnObject>) w
							.getAttribute("members");
					ObjectType memberType = (ObjectType) w
							.getAttribute("memberType");
					AnGroup newGroup = new AnGroupImpl(-2, newName, memberType);
					newGroup.setAlias(newAlias);
					for (AnObject g : members) {
						newGroup.addChild(g);
					}
					getAdhocGroups(null).add(newGroup);
					// clear the selected object if it is not a member of the
					// new group
					if (!isGroupProp) {
						AnObject selectedObject = (AnObject) evalContext
								.get(pd.getId());
						if (selectedObject != null
								&& !members.contains(selectedObject)) {
							itemSelected(pd.getId(), false, null);
						}
					}
					// send the group into eval context, it will be rebuilt
					itemSelected(id, true, newGroup);
				}
			}
		});
		if (getAdhocGroups(ot).isEmpty()) {
			Menuitem mitem = new Menuitem("Edit >");
			mitem.setDisabled(true);
			mitem.setParent(adhocPopup);
			mitem = new Menuitem("Delete >");
			mitem.setDisabled(true);
			mitem.setParent(adhocPopup);
		} else {
			// add edit menu item - delete menu item

			Menu editMenu = new Menu("Edit");
			editMenu.setParent(adhocPopup);
			Menupopup editMP = new Menupopup();
			editMP.setParent(editMenu);
			for (AnGroup g : getAdhocGroups(ot)) {
				Menuitem mi2 = new Menuitem(g.getName());
				mi2.setImage("/images/Edit 16 n p8.png");
				mi2.setAttribute("value", g);
				mi2.setParent(editMP);
				mi2.addEventListener("onClick", new EventListener<MouseEvent>() {
					@Override
					public void onEvent(MouseEvent event) throws Exception {
						AnGroup editGroup = (AnGroup) event.getTarget()
								.getAttribute("value");

						Map<String, Object> args = new HashMap<String, Object>();

						args.put("object-type", ot);
						args.put("adhocGroups", getAdhocGroups(null));
						args.put("group", editGroup);
						Window w = (Window) Executions.createComponents(
								"/admin/static_group.zul", null, args);
						ZKUtils.doModal(w);
						if (!ZKUtils.isCancelled(w, "name")) {
							String newName = ((String) w.getAttribute("name"))
									.trim();
							String newAlias = (String) w.getAttribute("alias");
							@SuppressWarnings("unchecked")
							Collection<AnObject> newMembers = (Collection<AnObject>) w
									.getAttribute("members");
							// Editing refuses an empty member list, because an empty temporary
							// group could not be used for execution.
							if (newMembers.isEmpty()) {
								Messagebox
										.show(
												"Temporary groups cannot be empty for view execution",
												"Edit Temporary Group",
												Messagebox.OK,
												"z-messagebox-icon z-messagebox-error");
								return;
							}
							if (!isGroupProp) {
								// if the currently selected group has changed,
								// the selected object may no longer be a member
								if (editGroup == currGroupVal) {
									AnObject selectedObject = (AnObject) evalContext
											.get(pd.getId());
									if (selectedObject != null
											&& editGroup.getChildren().contains(
													selectedObject)
											&& !newMembers
													.contains(selectedObject)) {
										itemSelected(pd.getId(), false,
												null);
									}
								}
							}
							editGroup.setName(newName);
							editGroup.setAlias(newAlias);
							// Iterates over a copy of the children because removeChild changes the
							// group's own child collection.
							for (AnObject c : new HashSet<AnObject>(editGroup
									.getChildren())) {
								editGroup.removeChild(c);
							}
							for (AnObject c : newMembers) {
								editGroup.addChild(c);
							}
							if (editGroup == currGroupVal) {
								itemSelected(id, true, editGroup);
							}
						}
					}
				});
			}
			Menu deleteMenu = new Menu("Delete");
			deleteMenu.setParent(adhocPopup);
			Menupopup deleteMP = new Menupopup();
			deleteMP.setParent(deleteMenu);
			for (AnGroup g : getAdhocGroups(ot)) {
				Menuitem mi2 = new Menuitem(g.getName());
				mi2.setAttribute("value", g);
				mi2.setImage("/images/delete.gif");
				mi2.setParent(deleteMP);
				mi2
						.addEventListener("onClick",
								new EventListener<MouseEvent>() {
									@Override
									public void onEvent(MouseEvent event)
											throws Exception {
										AnGroup deletedGroup = (AnGroup) event
												.getTarget().getAttribute(
														"value");
										// Deletion asks for confirmation, removes the group from
										// the session set and rebuilds inputs so the selector no
										// longer offers it.
										int res = Messagebox
												.show(
														"The temporary group '"
																+ deletedGroup
																		.getName()
																+ "' will been deleted.\n"
																+ "Are you sure?",
														"Delete Temporary Group",
														Messagebox.YES
																| Messagebox.NO,
														Messagebox.QUESTION);
										if (Messagebox.YES == res) {
											getAdhocGroups(null).remove(
													deletedGroup);
											rebuildInputs(false, false);
											Messagebox
													.show(
															"'"
																	+ deletedGroup
																			.getName()
																	+ "' has been deleted",
															"Delete Temporary Group",
															Messagebox.OK,
															"z-messagebox-icon z-messagebox-information");
										}
									}
								});
			}
			new Menuseparator().setParent(adhocPopup);
			for (AnGroup g : getAdhocGroups(ot)) {
				Menuitem mi2 = new Menuitem(g.getName() + " (T)");
				mi2.setAttribute("value", g);
				mi2.setParent(adhocPopup);
				mi2.addEventListener("onClick", new EventListener<MouseEvent>() {
					@Override
					public void onEvent(MouseEvent event) throws Exception {
						itemSelected(id, true,
								(AnGroup) event.getTarget().getAttribute(
										"value"));
					}
				});
			}
		}
		adhocGroupIcon.setPopup(adhocPopup);
		adhocGroupIcon.setAttribute("popup", adhocPopup);
		return adhocGroupIcon;
	}

	@SuppressWarnings("unchecked")
	private Collection<AnGroup> getAdhocGroups(ObjectType requiredType) {
		// The session set is created on first use. A null type returns the live session set, so
		// additions and removals through it change the user's groups; a type returns a filtered
		// copy.
		Collection<AnGroup> ret = (Collection<AnGroup>) Executions
				.getCurrent().getSession().getAttribute(ADHOC_GROUPS_SESSION_ID);
		if (ret == null) {
			ret = new HashSet<AnGroup>();
			Executions.getCurrent().getSession().setAttribute(
					ADHOC_GROUPS_SESSION_ID, ret);
		}
		if (requiredType != null) {
			Collection<AnGroup> filtered = new HashSet<AnGroup>();
			for (AnGroup g : ret) {
				// MIXED accepts every group; otherwise a group qualifies by matching member type,
				// or, for a mixed group, by containing at least one child of that type.
				if (requiredType == ObjectType.MIXED) {
					filtered.add(g);
				} else if (requiredType.equals(g.getMemberType())) {
					filtered.add(g);
				} else if (g.getMemberType() == ObjectType.MIXED) {// check all the
					// children
					for (AnObject o : g.getChildren()) {
						if (requiredType.equals(o.getType())) {
							filtered.add(g);
						}
					}
				}
			}
			ret = filtered;
		}
		return ret;
	}

	public static Map<String, AnGroup> getTopLevelVisibleGroups(PropertyDef pd, 
			boolean showMixed, boolean recurse) {
		// Get the collection to query
		Collection<AnObject> groupObjects;

		// Group properties with options use those options; everything else starts from all groups
		// below the root group.
		if (pd.getType() == PropertyDef.TYPE_GROUP && pd
		.getOptions() != null) {
			groupObjects = (Collection<AnObject>) pd.getOptions();
		} else {
			groupObjects = App.getGroups().getRootGroup().getDescendants(
					ObjectType.GROUP, false, true);
		}

		Collection<String> permittedGroupsNames = ZKUtils.getUserGroups();
		if (permittedGroupsNames != null && pd.getType() == 
			PropertyDef.TYPE_GROUP) {
			// also add the user groups to the group object set
			for (String gName : permittedGroupsNames) {
				AnObject g = App.getGroups().getGroupByName(gName);
				if (g != null) {
					groupObjects.add(g);
				}
			}
		}


		// Apply filtering required to show groups
		Set<ObjectType> requiredOTs = new HashSet<ObjectType>();
		// Collects the object types of every property sharing this selector, ignoring MIXED.
		for (PropertyDef pd2 = pd; pd2 != null; pd2 = pd2.getSharedWith()) {
			requiredOTs.add(pd2.getObjectType());
		}
		requiredOTs.remove(ObjectType.MIXED);

		Map<String, AnGroup> ret = new HashMap<String, AnGroup>();
		for (AnObject go : groupObjects) {
			AnGroup g = (AnGroup) go;

			if (!showMixed && g.getMemberType() == ObjectType.MIXED)
				continue;

			// When sharing properties need more than one type, only mixed groups can serve all of
			// them.
			if (requiredOTs.size() > 1 && // more than one requiredOT
					g.getMemberType() != ObjectType.MIXED) { // g not MIXED
				continue;
			}


			// Static groups with no children are skipped; dynamic groups are kept regardless.
			if (!(g instanceof AnDynamicGroup) &&
					g.getChildren().size() == 0) {
				continue;
			}
			if (g.getMemberType() != ObjectType.MIXED &&
					pd.getObjectType() != ObjectType.MIXED &&
					!g.getMemberType().equals(pd.getObjectType())) {
				continue;
			}
			//if user is not configured to see the group, then don't add it to the return map
			if (permittedGroupsNames != null && !permittedGroupsNames.contains(g.getName())) {
				continue;
			}
			// Add group to return set
			String gName = !StringUtils.isEmpty(g.getAlias()) ? g.getAlias() : g
					.getName();
			ret.put(gName, g);
		}
		return ret;
	}

	private int addSubgroups(Menupopup mp, Collection<AnObject> subgroups,
			EventListener el, final boolean filterGroupsWithNoChildren) {
		// Groups without subgroups become menu items carrying the group; groups with subgroups
		// become submenus filled only when opened and emptied when closed, each starting with an
		// item for the group itself.
		for (AnObject obj : subgroups) {
			final AnGroup g = (AnGroup) obj;
			String gName = !StringUtils.isEmpty(g.getAlias()) ? g
					.getAlias()
					: g.getName();
			final Collection<AnObject> moreSG = g.getDescendants(
					ObjectType.GROUP, false, true);
			// With filterGroupsWithNoChildren true, a leaf group with no system descendants is
			// left out of the menu.
			if (moreSG.isEmpty()) {// no subgroups
				if (filterGroupsWithNoChildren
						&& g.getDescendants(ObjectType.SYSTEM, true,
								true).isEmpty()) {
					continue;
				}
				Menuitem mi = new Menuitem(gName);
				mi.setAttribute("group", g);
				mi.setParent(mp);
				mi.addEventListener("onClick", el);
			} else { // has subgroups, so is a submenu
				final String gName2 = gName;
				final Menu mnu = new Menu(gName2);
				mnu.setParent(mp);
				final Menupopup subMP = new Menupopup();
				subMP.setParent(mnu);
				subMP.addEventListener("onOpen", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						OpenEvent oe = (OpenEvent) event;
						if (oe.isOpen()) {
							// Populate Menu
							if (subMP.getChildren().size() == 0) {
								// Add a menu for the 'current overall' group
								Menuitem mi = new Menuitem(gName2);
								mi.setAttribute("group", g);
								mi.setParent(subMP);
								mi.addEventListener("onClick", el);
								new Menuseparator().setParent(subMP);
								// add sub-groups to the menu
								addSubgroups(subMP, moreSG, el,
										filterGroupsWithNoChildren);
							}
						} else {
							// clear the submenu when it is closed
							subMP.getChildren().clear();
						}
					}
				});
			}
		}
		// Returns how many entries were added to this menu; submenus count even though they stay
		// empty until opened.
		return mp.getChildren().size();
	}

	public void forceClicked() throws InterruptedException {
		try {
			forceB.setDisabled(true);
			// The force flag is copied into the submitted context by prepareViewExecutionContext,
			// so removing it in the finally block afterwards does not affect the submitted run.
			evalContext.put("force-eval", Boolean.TRUE);
			generateClicked();
		} finally {
			evalContext.remove("force-eval");
			forceB.setDisabled(false);
		}

	}
	public void generateClicked() throws InterruptedException {

		if (checkNotReady()) {
			return;
		}
		// A view changed elsewhere is rebuilt instead of run, so the user sees the refreshed
		// inputs before generating.
		if (checkForUpdatesToView()) {
			//only cause validity checks in here.
			return;
		}
		if (checkMaintenanceMode()) {
			logger.info("Generate clicked while in maintenance mode.");
			Messagebox.show(App.getSystemStatus().getReason(),
					"In Maintenance Mode", Messagebox.OK,
					Messagebox.EXCLAMATION);

			return;
		}
		logger.debug("in generateClicked()");

		// The "stopped" mark is set before stopping so a timer event already on its way is ignored
		// by the onTimer listener.
		rebuildOnChangeTimer.setAttribute("stopped", Boolean.TRUE);
		rebuildOnChangeTimer.stop();

		generateB.setDisabled(true);

		// Export buttons stay hidden until updateWidgets sees new output.
		exportOfficeB.setVisible(false);
		exportPdfB.setVisible(false);
		if (exportPubB != null) {
			exportPubB.setVisible(false);
		}
		Map<String, Object> reportContext = prepareViewExecutionContext();
		reportContext.put("baseDate", new Date());
		String userName = Executions.getCurrent().getUserPrincipal().getName();

		if (logger.isDebugEnabled()) {
			logger.debug("-----------eval context------------\n"
					+ SafeLogUtils.describeKeys(reportContext));
		}
		try {
			Collection<Function> allFunctions = new HashSet<Function>();
			for (Function f : cachedView.getInputs()) {
				FunctionUtils.getAllFunctions(f, allFunctions);
			}

			// The first report writer with a set auto-refresh-seconds value, or its default,
			// starts the auto-refresh timer unless it is already running; 30 seconds gives a delay
			// of 30000 ms.
			for (Function f : allFunctions) {
				if (f instanceof ReportWriterFunction) {
					for (PropertyDef pd : f.getProperties().values()) {
						if (pd.isSet() && pd.getName().contentEquals("auto-refresh-seconds")) {
							Integer autoRefreshSeconds = (Integer) pd.getPropertyValue();
							if (null == autoRefreshSeconds) {
								autoRefreshSeconds = (Integer) pd.getDefaultValue();
							}
							if (null == autoRefreshTimer) {
							} else if ((autoRefreshTimer.isRunning())) {
							} else {
								autoRefreshL.setValue("Auto Refresh ("+autoRefreshSeconds+" seconds)");
								autoRefreshBox.setVisible(true);
								autoRefreshTimer.setDelay(autoRefreshSeconds.intValue() * 1000);
								autoRefreshTimer.start();
							}
						}
					}
				}

			}
			//clear the messages of the previous execution
			if (logModel!=null) 
				logModel.clear();
			//configure the viewlogger
			ViewLogger vl = new ViewLogger ();
			vl.setDataEnabled(dataCB!=null?dataCB.isChecked():false);
			vl.setErrorEnabled(errorCB!=null?errorCB.isChecked():false);
			vl.setTraceEnabled(traceCB!=null?traceCB.isChecked():false);
			vl.setSqlEnabled(sqlCB!=null?sqlCB.isChecked():false);
			vl.setDebugEnabled(debugCB!=null?debugCB.isChecked():false);
			vl.setFunctionEnabled(functionCB!=null?functionCB.isChecked():false);
			vl.setTimingEnabled(timingCB!=null?timingCB.isChecked():false);
			Image logWarningI = ((Image)getFellowIfAny("logWarningI"));
			if (logWarningI !=null)
				logWarningI.setVisible(false);
			viewExec = App.getViewExecutionManager()
			.submitNormalJob(cachedView, reportContext, userName,
					getDesktop(), vl);

			try {
				// Block a maximum of two seconds, if the execution is still busy
				// then
				// display a progress image
				latestOutput = viewExec.getResults(2L, TimeUnit.SECONDS);
				finishedElapsedL.setValue("");
				waitElapsedL.setValue("");
				if (latestOutput != null) {
					rebuildInputs(true, false);
				} else {
					logger.warn("View execution completed but produced no output");
					rebuildInputs(false, false);
				}
			} catch (ExecutionException e) {
				// An interruption nested two causes deep is rethrown; any other execution failure
				// is logged and the buttons re-checked.
				if (e.getCause().getCause() instanceof InterruptedException) {
					throw (InterruptedException) e.getCause().getCause();
				} else {
					logger
							.warn("Exception while executing report "
									+ cachedView.getName(), e);
					updateWidgets(false);
				}
			} catch (InterruptedException e) {
				String msg = "Report generation aborted.";
				logger.info(msg);
				setRightContent(addHtmlWrapper(msg));

				updateWidgets(false);
				throw e;
			} catch (TimeoutException e) {
				startWaitTimer();
			}
			ZKUtils.logUserAction("generate report", cachedView.toLogString());
		} catch (LicenseCapabilityException lce) {
			Messagebox.show(lce.getMessage(), "Generate Report", Messagebox.OK,
					Messagebox.ERROR);
			generateB.setDisabled(false);
		} catch (IllegalStateException ise) {
			Messagebox.show(ise.getMessage(), "Generate Report", Messagebox.OK,
					Messagebox.ERROR);
			generateB.setDisabled(false);
		}
	}

	protected HashMap<String, Object> prepareViewExecutionContext() {
		// Copies evalContext. Objects of persistent types are replaced by copies whose parent is
		// the chosen group filter, or the "all objects" group when none was chosen, and that group
		// is added under the prefixed key; the objects in evalContext keep their original parent.
		HashMap<String, Object> ret = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : evalContext.entrySet()) {
			String id = entry.getKey();
			Object o = entry.getValue();

			if (o instanceof AnObject) {
				AnObject item = (AnObject) o;
				// persistent objects get their group filter as parent
				if (item.getType().isPersistent()) {
					AnObject groupParent = (AnObject) userInputs
							.get(GROUP_FILTER_PREFIX + id);
					if (groupParent == null) {
						groupParent = getAllObjectsGroup(item.getType());
					}
					ret.put(GROUP_FILTER_PREFIX + id, groupParent);
					item = item.copy();
					item.setParent(groupParent);
					item.setAttribute("group-filter", groupParent);
					o = item;
				}
			}
			ret.put(id, o);
		}
		return ret;
	}

	String getReport(Html html) {
		String classStr = App.getConfig().getViewApplyStyleCSS() ? " class='normal-lightbg-text'"
				: "";

		String head = html.getHeadSection();
		// Relative chart servlet, image and script paths in the body are made absolute under
		// /surveyor/, so they resolve the same whatever URL the iframe content is served from.
		String body = html.getBodySection().replaceAll("servlet/DisplayChart",
				"/surveyor/servlet/DisplayChart");
		body = body.replaceAll("\"images/", "\"/surveyor/images/");
		body = body.replaceAll("'images/", "'/surveyor/images/");
		body = body.replaceAll("\"javascript/", "\"/surveyor/javascript/");
		body = body.replaceAll("'javascript/", "'/surveyor/javascript/");
		// The output's own head section is kept after the application style link and the user
		// stylesheet.
		String ret = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"
				+ "<html>"
				+ "  <head>    "
				+ App.getStyleCSSLink()
				+ "\n"
				+ "    <link rel='stylesheet' href='/surveyor/user.css' type='text/css'></link>\n"
				+ head
				+ "  </head>"
				+ "  <body" + classStr + ">"
				+ body
				+ "  </body>"
				+ "</html>";
		return ret;
	}

	public void exportPDFClicked() throws Exception {
		try {
			// A failure building the export form is shown as a message and nothing is exported.
			exportHtml = UIUtils.createExportHtml(latestOutput);
		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Export Problem", Messagebox.OK,
					Messagebox.INFORMATION);
			return;
		}

		final StringReader outputReader = ExportToFormat.getPDFOutputReader(exportHtml,
				ZKUtils.getLocalBaseURLString());

		final Window w = new Window("Exported PDF", "normal", true);
		w.setPosition("center");

		w.setWidth("800px");
		w.setHeight("600px");
		w.setShadow(false);
		w.setSizable(true);

		final Iframe iframe = new Iframe();
		iframe.setParent(w);
		iframe.setWidth("100%");
		iframe.setHeight("100%");

		w.addEventListener("onClose", new EventListener() {
			public void onEvent(Event event) throws Exception {
				event.stopPropagation();
				//detatch the iframe from the window 
				iframe.setContent(null);
				Events.echoEvent("onCloseLater", w, null);
			}
		});
		//This detaches the window
		w.addEventListener("onCloseLater", new EventListener() {
			public void onEvent(Event event) throws Exception {
				w.detach();
			}
		});
		w.setPage(this.getPage());
		w.doOverlapped();
		// The PDF is streamed: the worker writes the rendered PDF into the pipe while the iframe's
		// media reads from the other end, and closing the writing side in the finally block lets
		// the reader see the end of the stream.
		final PipedOutputStream source = new PipedOutputStream();
		PipedInputStream sink = new PipedInputStream(source);
		InputStream bufferedSink = new BufferedInputStream(sink);

		iframe.setContent(new AMedia(cachedView.getName().replace(' ', '_') + ".pdf", null,"application/pdf",
				bufferedSink));
		
		App.getWorkerService().submit(new Runnable() {
			public void run() {
				try {
					logger.debug("PD4ML Version: "+PD4ML.getVersion());				
					ServletUtils.buildPDFEngine(exportHtml).render(
							outputReader, source);
				} catch (IOException e) {
					logger.debug("Problems writing PDF content to stream.", e);
				} finally {
					try {
						source.close();
					} catch (IOException e) {
						logger.debug("Problems closing PDF content stream.", e);
					}
				}
			}
		});
	}

	public void exportOfficeClicked() throws Exception {

		try {
			exportHtml = UIUtils.createExportHtml(latestOutput);
		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Export Problem", Messagebox.OK,
					Messagebox.INFORMATION);
			return;
		}
		final String contentType;
		final String fileExtension;
		String trustedSurveyorBaseUri = null;

		Html contentHTML = new Html(exportHtml);
		final Text content;
		// A body missing from the export form produces an HTML page telling the user to generate
		// again.
		if (contentHTML.getBodySection() == null) {
			contentHTML
					.setBodySection("<B>Your Session has Expired and the charts have been deleted, please re-generate the report again before exporting.</B>");
			contentType = "text/html";
			fileExtension = ".html";
			content = ExportToFormat.getOfficeOutput(contentHTML, ZKUtils
					.getBaseURLString(this));
		} else {

			String head = exportHtml.getHeadSection();

			// Map elements and usemap attributes are stripped from the content before conversion.
			contentHTML.setHeadSection(head == null ? ""
					: head.replaceAll("(?s)<map.*</map>", ""));
			contentHTML.setBodySection(contentHTML.getBodySection()
					.replaceAll("usemap='.*?'", "")); // todo remove only chart
			// map tags not all
			// maps!
			if ("excel".equals((String) exportHtml.getProperty("export"))) {
				contentType = "application/vnd.ms-excel";
				fileExtension = ".xls";
				contentHTML
						.setText(contentHTML
								.getText()
								.replaceAll(
										"<link href=\"/surveyor/style/css/fonts.css\" rel=\"stylesheet\" type=\"text/css\" />",
										""));
				contentHTML
						.setText(contentHTML
								.getText()
								.replaceAll(
										"<link href=\"/surveyor/style/css/reportstyle.css\" media=\"all\" rel=\"stylesheet\" type=\"text/css\" />",
										""));
				contentHTML
						.setText(contentHTML
								.getText()
								.replaceAll(
										"<link href=\"/surveyor/style/css/reporttable.css\" media=\"all\" rel=\"stylesheet\" type=\"text/css\" />",
										""));
				content = ExportToFormat.getExcelOutput(contentHTML, ZKUtils
						.getBaseURLString(this));
			} else if ("csv".equals((String) exportHtml.getProperty("export"))) {
				contentType = "text/csv";
				fileExtension = ".csv";
				content = ExportToFormat.getCsvOutput(contentHTML);
			} else {

				contentType = "application/msword";
				fileExtension = ".doc";
				trustedSurveyorBaseUri = ZKUtils.getBaseURLString(this);
				content = ExportToFormat.getOfficeOutput(contentHTML,
						trustedSurveyorBaseUri);
			}
		}
		final String filename = cachedView.getName().replace(' ',
				'_')
				+ fileExtension;
		
		// For browsers matching ZK's "ie6-" check, the content is put into the session and the
		// browser is redirected to the output servlet in a new window.
		if (Executions.getCurrent().isBrowser("ie6-")) {
			Desktop desktop = getDesktop();
			if (desktop != null) { // send it to the output servlet
				Session session = desktop.getSession();
				session.setAttribute("output-content", content.getText());
				String exportURL = "/output?contentType=" + contentType + "&"
						+ "filename" + "=" + filename;
				Executions.getCurrent().sendRedirect(exportURL, "_blank");
			}
		} else {
			final Window w = new Window("Exported View", "normal", true);
			// Other browsers get a popup window holding the file in an iframe, plus a one-shot
			// timer that posts onClose to the window when it fires.
			Timer windowCloseTimer = new Timer();
			windowCloseTimer.setRepeats(false);			
			windowCloseTimer.addEventListener("onTimer", new EventListener() {				
				public void onEvent(Event event) throws Exception {
					logger.debug("-------- About to detach minimized window. -----------");				
					Events.postEvent("onClose",w,null);
				}
			});
			windowCloseTimer.setParent(w);
			windowCloseTimer.start();
			w.setPosition("center");
			w.setWidth("800px");
			w.setHeight("600px");
			w.setSizable(true);
			final Iframe iframe = new Iframe();
			iframe.setParent(w);
			iframe.setWidth("100%");
			iframe.setHeight("100%");
			w.addEventListener("onClose", new EventListener() {
				public void onEvent(Event event) throws Exception {
					event.stopPropagation();
					//detatch the iframe from the window 
					iframe.setContent(null);
					Events.echoEvent("onCloseLater", w, null);
				}
			});
			//This detaches the window
			w.addEventListener("onCloseLater", new EventListener() {
				public void onEvent(Event event) throws Exception {
					w.detach();
				}
			});
			w.setPage(this.getPage());
			//the timer closes the window again after it has been shown
			w.doOverlapped();
			if (fileExtension.equals(".doc")) {
				// The .doc conversion embeds content using the base URL; a FileCorruptedException
				// falls back to sending the raw HTML text with a .doc name and an explanatory
				// message.
				try {				
					iframe.setContent(new AMedia(filename, null, contentType,
							AsposeUtils.convertHTMLToWord (content, 
									trustedSurveyorBaseUri)));
				} catch (FileCorruptedException e) {					
					iframe.setContent(new AMedia(filename, null, contentType,
						content.getText()));
					Messagebox.show(
							"Problems encountered while creating self-contained Word document. " +
							"Please use the 'break-links' option to ensure images are preserved.",
							"Export Problems",
							Messagebox.OK, Messagebox.ERROR);
				}				
			} else {
				iframe.setContent(new AMedia(filename, null, contentType,
					content.getText()));
			}
		}

	}

	void startWaitTimer() {
		// Clears the old elapsed text and swaps the finished-time box for the waiting box before
		// the timer starts polling.
		waitElapsedL.setValue("");
		waitBox.setVisible(true);
		elapsedBox.setVisible(false);
		waitTimer.start();
	}

	/**
	 * Called by the wait timer while the view is being executed
	 * 
	 * @throws InterruptedException
	 */
	@SuppressWarnings("unchecked")
	public void waitTimerEvent() throws InterruptedException {
		Date start = viewExec.getStart();
		if (start != null) {
			// Shows the running time in words: 65000 ms is written as "Elapsed: 1 minute 5
			// seconds".
			long elapsedTime = new Date().getTime() - start.getTime();
			waitElapsedL.setValue("Elapsed: "
					+ DurationFormatUtils.formatDurationWords(elapsedTime, true,
							true));
		}

		// Once the execution is done the timer is stopped and the result handled as in
		// generateClicked, with a cancellation reported as an aborted run; log messages are
		// collected on every tick.
		if (viewExec.isDone()) {
			waitTimer.stop();
			try {
				latestOutput = viewExec.getResults();
				if (latestOutput != null) {
					rebuildInputs(true, false);
				} else {
					logger.warn("View execution completed but produced no output");
					rebuildInputs(false, false);
				}
			} catch (ExecutionException e) {
				if (e.getCause().getCause() instanceof InterruptedException) {
					String msg = "Report generation aborted.";
					logger.info(msg);
					setRightContent(addHtmlWrapper(msg));
					updateWidgets(false);
					throw ((InterruptedException) e.getCause().getCause());
				} else {
					logger.warn("Exception during report generation.", e
							.getCause());
					updateWidgets(false);
				}
			} catch (CancellationException e) {
				String msg = "Report generation aborted.";
				logger.info(msg);
				setRightContent(addHtmlWrapper(msg));

				updateWidgets(false);

			}
		}
		addAnyViewExecutionMessagesAndFunctionLabel ();
	}

	private boolean isAutoRefreshOn() {
		return AUTO_REFRESH_ON_IMAGE.equals(autoRefreshB.getImage());
	}

	/**
	 * Toggles the auto-refresh switch image
	 * 
	 * @throws InterruptedException
	 */
	public void autoRefreshClicked() throws InterruptedException {

		// Flips the switch by swapping the button image, which is the only place the state is
		// held.
		String imagePath = isAutoRefreshOn() ? AUTO_REFRESH_OFF_IMAGE
				: AUTO_REFRESH_ON_IMAGE;
		autoRefreshB.setImage(imagePath);
	}

	/**
	 * Background Operation onTimer Event handler - if auto-refresh is
	 * selected
	 * and the viewExec is not currently running, then generate a new report
	 */
	public void autoRefreshTimerEvent() {
		// Re-runs only after a first execution, with the switch on and the last run finished with
		// output; the wait box is shown and a click sent to the Generate button.
		if ((null != viewExec) && isAutoRefreshOn()) {
			// auto refresh the report
			if (viewExec.isDone() && latestOutput != null) {
				logger.debug("Auto-refresh triggering new report generation");
				startWaitTimer();
				Button generateButton = getGenerateButton();
				Events.sendEvent("onClick", generateButton, null);

			} else if (viewExec.isDone() && latestOutput == null) {
				logger.warn("Auto-refresh skipped - previous execution produced no output");
			}
		}
	}

	/**
	 * Returns true, if this preview window has been created from the dashboard
	 * 
	 * @return
	 */
	public boolean isDashboard() {
		// Overridden by the dashboard variant to change export button presentation.
		return false;
	}

	/**
	 * Re-evaluate whether the generateB button should be enabled
	 * 
	 * @throws InterruptedException
	 */
	@SuppressWarnings("unchecked")
	private void updateWidgets(boolean outputUpdated)
			throws InterruptedException {

		// only visible if the report generated correctly
		exportPdfB.setVisible(outputUpdated);
		exportOfficeB.setVisible(outputUpdated);

		if (outputUpdated && latestOutput != null) // uses latestOutput
		{
			setRightContent(getReport(latestOutput));
			String xp = (String) latestOutput.getProperty("export");
			if ("none".equals(xp)) {
				exportOfficeB.setVisible(false);
			} else if ("excel".equals(xp)) {
				if (!isDashboard()) {
					exportOfficeB.setImage("/images/excel.png");
				} else {
					exportOfficeB.setLabel("Excel");
				}
				exportOfficeB.setTooltiptext("Export " + "to Excel");

				exportOfficeB.setVisible(outputUpdated);
			} else if ("csv".equals(xp)) {
				if (!isDashboard()) {
					exportOfficeB.setImage("/images/csv24.png");
				} else {
					exportOfficeB.setLabel("CSV");
				}
				exportOfficeB.setTooltiptext("Export " + "as CSV");

				exportOfficeB.setVisible(outputUpdated);
			} else {

				if (!isDashboard()) {
					exportOfficeB.setImage("/images/msword24.png");
				} else {
					exportOfficeB.setLabel("Word");
				}
				exportOfficeB.setTooltiptext("Export " + "to MS Word");
				exportOfficeB.setVisible(outputUpdated);
			}
		}
		waitBox.setVisible(false);
		elapsedBox.setVisible(true);
		// The last run time reuses the elapsed text, so "Elapsed: 3 seconds" becomes "Last Report:
		// 3 seconds".
		finishedElapsedL.setValue(waitElapsedL.getValue().replaceAll("Elapsed",
				"Last Report"));
		List<PropertyDef> reqProps = UIUtils.getRequiredProps(cachedView,
				FunctionUtils.getRuntimeProps(cachedView, userInputs));
		boolean validForGenerate = true;
		boolean validForPublishing = true;
		// if any of the inputs are currently populated with
		// Unavailable/null, then disable the generate button
		for (PropertyDef reqProp : reqProps) {
			Object value = evalContext.get(reqProp.getId());
			if (value == null || value instanceof Unavailable) {
				validForGenerate = false;
			}
			if (reqProp.getType() == PropertyDef.TYPE_GROUP
					&& this.getAdhocGroups(null).contains(value)) {
				validForPublishing = false;
			}
		}

		if (inputBoxInFocus) {
			validForGenerate = false;
			generateB.setTooltiptext("Generate Report - Click to Enable");
		} else {
			generateB.setTooltiptext("Generate Report");
		}
		// A running execution disables Generate, so it cannot be started twice.
		if (this.viewExec != null && !viewExec.isDone()) {
			validForGenerate = false;
			generateB.setTooltiptext("Report generation in progress...");
		}
		// update the publisher button if we have one
		if (exportPubB != null) {
			if (!validForPublishing) {
				exportPubB.setDisabled(true);
				exportPubB.setTooltiptext("Temporary Groups Cannot Be Published");
			} else {
				exportPubB.setDisabled(false);
				exportPubB.setTooltiptext("Export to Publisher");
			}
			// The publisher button appears only when the inputs are valid, a publisher is
			// configured and the cached view belongs to a category.
			exportPubB
					.setVisible(validForGenerate
							&& App.getPublisher() != null
							&& cachedView.getCategory() != null);
		}
		generateB.setDisabled(!validForGenerate);
		setValidForGenerate(validForGenerate);
		// The current evalContext is published as a window attribute for other components to read.
		setAttribute("evalContext", evalContext);
	}

	/**
	 * Hook for subclasses that react to input validity; it does nothing here.
	 */
	protected void setValidForGenerate(boolean validForGenerate) {
		// do nothing
	}

	/**
	 * Abort Report Clicked
	 * 
	 * @throws InterruptedException
	 */
	public void abortClicked() throws InterruptedException {
		// Cancels and handles the outcome at once, so the cancelled result shows the aborted
		// message without waiting for the next timer tick.
		viewExec.cancel();
		// Call waitTimerEvent to process cancel response now instead of
		// waiting for the next timer event.
		waitTimerEvent();
	}

	/**
	 * Overridable so subclasses can generate through a different button.
	 */
	protected Button getGenerateButton() {
		return generateB;
	}

	private void itemSelected(String id, boolean rebuildOnChange,
			AnObjectInterface item) throws InterruptedException {
		// A value is stored in both maps and either rebuilds inputs or only re-checks buttons;
		// null removes the id from both maps and re-checks.
		if (item != null) {
			evalContext.put(id, item);
			userInputs.put(id, item);
			if (rebuildOnChange) {
				rebuildInputs(false, false);
			} else {
				updateWidgets(false);
			}
		} else {
			evalContext.remove(id);
			userInputs.remove(id);
			updateWidgets(false);
		}
	}

	/**
	 * Call itemSelected and start the rebuild timer
	 * 
	 * @param id
	 * @param rebuildOnChange
	 * @param item
	 * @throws InterruptedException
	 */
	private void startDelayedSelection(String id, boolean rebuildOnChange,
			AnObjectInterface item) throws InterruptedException {
		// The value is stored at once without a rebuild, and the timer is restarted so the rebuild
		// runs SELECT_DELAY_MS after the last selection: two picks 400 ms apart cause one rebuild
		// 1000 ms after the second.
		itemSelected(id, false, item);

		rebuildOnChangeTimer.stop();
		rebuildOnChangeTimer.setDelay(SELECT_DELAY_MS);
		rebuildOnChangeTimer.start();
		// The "stopped" mark is cleared after starting, so a mark left by an earlier Generate does
		// not swallow this rebuild.
		rebuildOnChangeTimer.removeAttribute("stopped");

	}

	@Override
	public boolean isUnfinishedWorkInProgress() {
		// True while an execution is submitted and not yet finished.
		return this.viewExec != null && !this.viewExec.isDone();
	}

	protected boolean checkMaintenanceMode() {
		// True while the system status is in maintenance mode; generateClicked then refuses to
		// run.
		return App.getSystemStatus().getMode() == SystemStatus.Mode.MAINTENANCE;
	}
	protected boolean checkNotReady() {
		// Hook for subclasses that need to delay building and generating; false here.
		return false;
	}
	private void objectTypeChanged(final PropertyDef pd, final ObjectType newValue)
			throws InterruptedException {
		// Stores the new type, removes every dependent property's value from both maps so stale
		// choices for the old type are not reused, then rebuilds the inputs.
		evalContext.put(pd.getId(), newValue);
		userInputs.put(pd.getId(), newValue);
		pd.setAttribute("current", newValue);
		for (String dependentPropName : pd.getDependents()) {
			PropertyDef depProp = pd.getFunction().getProperty(
					dependentPropName);
			userInputs.remove(depProp.getId());
			evalContext.remove(depProp.getId());
		}
		rebuildInputs(false, false);
	}	
}
