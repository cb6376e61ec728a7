/*
 * Decides, for one daily run, whether to dispatch the standard (AC) or advanced (AP) storage
 * script, mark the run complete, or simply reschedule itself. runController first calls
 * initController to read and check the run, work and delay inputs. It then derives a ScriptState
 * for AC and for AP from the record counts and script state that the proxy returns. A nested
 * switch on the two states picks one action. Unless the daily run was marked complete, the
 * controller dispatches itself again after the delay. Problems are collected as (type, message)
 * rows in messageTable, which is built fresh on each call and returned; the private helpers rely
 * on the fields that initController sets.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.DASUtilsProxy;
import com.sl.surveyor.utils.DASUtilsProxyImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Simple controller to inspect records in das-run-work, das-work-message
 * terminate daily run and (dis)patch the storage scripts to move UI Data
 * from external to app db
 *
 * @see com.sl.surveyor.functions.Function implementation
 */
public class DasStoreUIDataControllerFunction extends SimpleFunction {

	/**
	 * constants
	 */
	final public static  String RUN_ID                = "run_id";
	final public static  String WORK_ID               = "work_id";
	final public static  String DELAY                 = "delay";
	final public static String NAME="das-store-uidata-controller";

	/**
	 * Common defaults
	 */
	final public static int DEFAULT_REDISPATCH_DELAY = 5; // minutes

	/**
	 * Non-constant members
	 */
	private final Logger logger;
	/**
	 * Both state fields are written by the state setters and only read by the switch after both
	 * setters have returned true.
	 */
	private       ScriptState acScriptState;
	private       ScriptState apScriptState;
	private       DASUtilsProxy dasUtilsProxy;
	/**
	 * Each call to logMessage appends one row to this table; runController returns it whether the
	 * run succeeds or aborts.
	 */
	private       TableData messageTable;


	// Invocation inputs
	private String viewName;
	private String categoryName;
	private Integer runId;
	private Integer workId;
	private Integer delayInMinutes;

	// Messages
	final public static String APPDB_INVALID_RUNID_MSG              = ": Aborting because no daily run is in progress";
	final public static String APPDB_INVALID_WORKID_MSG             = ": Aborting because work_id is invalid";
	final public static String UPDATE_DAILY_RUN_ERROR_MSG           = ": Unable to mark the daily run as complete";
	final public static String DISPATCH_SCRIPT_ERROR_MSG            = ": Unable to dispatch script: ";
	final public static String UNABLE_TO_LOG_DISPATCHED_MSG         = ": Unable to log dispatched message for script: ";
	final public static String AC_SCRIPT_STATE_ERROR_MSG            = ": Unable to determine state of standard analytics (AC) storage scripts";
	final public static String AP_SCRIPT_STATE_ERROR_MSG            = ": Unable to determine state of advanced analytics (AP) storage scripts";
	final public static String BOTH_SCRIPTS_RUNNING_MSG             = ": Both standard (AC) and advanced (AP) analytic storage scripts are running at the same time";

	/**
	 * The state comes from two count queries. Zero work gives NO_WORK, remaining work gives
	 * WORK_INCOMPLETE, and no script runs gives READY_TO_DISPATCH. Runs with no completions give
	 * SCRIPT_RUNNING; otherwise the state is SCRIPT_COMPLETE.
	 */
	private enum ScriptState { NO_WORK, WORK_INCOMPLETE, READY_TO_DISPATCH, SCRIPT_RUNNING, SCRIPT_COMPLETE }

	public DasStoreUIDataControllerFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef propDefs)
	{
		super(inputs, props, propDefs);
		this.logger = DASUtils.getLogger();
	}

	/**
	 * Perform the evaluation.
	 *
	 * @param evalContext the evaluation context
	 */
	@Override
	public Data evaluateEx(@SuppressWarnings("rawtypes") Map evalContext)
					throws EvaluationException
	{
		ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
		// The proxy is a parameter of runController, so another DASUtilsProxy implementation can
		// be passed in place of the one created here.
		return runController(evalContext, new DASUtilsProxyImpl(), getViewLogger());
	}

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);

		return ret;
	}

	/**
	 * Returns the function name of this functions
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Returns the re-dispatch (minute) delay passed in or default if not available.
	 */
	public Integer getDelay() {
		// Null until runController has run initController; after that it holds the input value, or
		// the default when the input was missing or not positive.
		return delayInMinutes;
	}

	/**
	 * Get daily run and work information from external db and
	 * terminate daily run or dispatch script(s) as appropriate.
	 *
	 * @param evalContext
	 * @param dasUtilsProxy
	 * @return data
	 */
	public TableData runController(Map<String, Object> evalContext, DASUtilsProxy dasUtilsProxy, ViewLogger vl)
	{
		ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
		// A failed init returns before any redispatch, so no further controller run is queued; the
		// table holds the FATAL row.
		if (! initController(evalContext, dasUtilsProxy, vl)) return messageTable;

		// Only a successful markDailyRunComplete clears this flag. If a state query fails, no
		// action is taken and the controller is simply rescheduled; the && also skips the AP query
		// when the AC query fails.
		boolean redispatch=true;
		if (setACStorageScriptState() && setAPStorageScriptState()) {
			// With AC idle or complete, AP decides: NO_WORK or complete on both sides finishes the
			// run, and a ready AP is dispatched. AC is dispatched whenever it is ready, unless AP
			// is running, so the two scripts are not started while the other runs.
			switch (acScriptState) {
				case NO_WORK:
					switch (apScriptState) {
						case NO_WORK:
						case SCRIPT_COMPLETE:
							// Example: AC NO_WORK and AP SCRIPT_COMPLETE calls setRunCompleted. If
							// it returns true, no redispatch happens; if it returns false or
							// throws, the controller is queued again and retries later.
							redispatch = ! markDailyRunComplete();
							break;
						case READY_TO_DISPATCH:
							// The dispatch result is ignored and redispatch stays true, so a later
							// pass observes the AP script's progress.
							dispatchAPScript();
							break;
						case WORK_INCOMPLETE:
						case SCRIPT_RUNNING:
						default:
							break;
					}
					break;

				case SCRIPT_COMPLETE:
					switch (apScriptState) {
						case NO_WORK:
						case SCRIPT_COMPLETE:
							redispatch = ! markDailyRunComplete();
							break;
						case READY_TO_DISPATCH:
							dispatchAPScript();
							break;
						case WORK_INCOMPLETE:
						case SCRIPT_RUNNING:
						default:
							break;
					}
					break;

				// AC takes precedence even when AP is also ready. On later passes AC shows as
				// SCRIPT_RUNNING, which dispatches nothing; once AC is complete, the ready AP is
				// dispatched.
				case READY_TO_DISPATCH:
					switch (apScriptState) {
						case NO_WORK:
						case SCRIPT_COMPLETE:
						case READY_TO_DISPATCH:
						case WORK_INCOMPLETE:
							dispatchACScript();
							break;
						case SCRIPT_RUNNING:
						default:
							break;
					}
					break;

				case WORK_INCOMPLETE:
					switch (apScriptState) {
						case READY_TO_DISPATCH:
							dispatchAPScript();
							break;
						default:
							break;
					}
					break;

				// While AC runs, no AP action is taken; a running AP is only reported as an error.
				case SCRIPT_RUNNING:
					// safety net in case both are running...
					switch (apScriptState) {
						case SCRIPT_RUNNING:
							logMessage("ERROR", viewName + BOTH_SCRIPTS_RUNNING_MSG);
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
		// The boolean result is not checked; a failed self-dispatch appears only as a FATAL row
		// added by dispatchScript.
		if (redispatch) redispatchOurselves();
		return messageTable;
	}

	/****************************************************************************
	 * Privates
	 ***************************************************************************/

	private boolean initController(Map<String, Object> evalContext, DASUtilsProxy dasUtilsProxy, ViewLogger vl) {
		this.dasUtilsProxy = dasUtilsProxy;
		messageTable = dasUtilsProxy.createTable();
		viewName = (String) evalContext.get("view");
		categoryName = (String) evalContext.get("category");
		runId = (Integer)evalContext.get(RUN_ID);
		// Run id validation is skipped when the view logger has debug enabled, so runId may then
		// be null or not valid.
		if ( ! vl.isDebugEnabled() && ! dasUtilsProxy.validRunId(runId)) {
			logMessage("FATAL", viewName + APPDB_INVALID_RUNID_MSG);
			return false;
		}
		workId = (Integer)evalContext.get(WORK_ID);
		// The work id must be a positive Integer: missing, 0 or -1 abort with a FATAL row.
		if (null == workId || 0 >= workId) {
			logMessage("FATAL", viewName + APPDB_INVALID_WORKID_MSG);
			return false;
		}
		delayInMinutes = (Integer)evalContext.get(DELAY);
		// Example: a delay of -3 or a missing delay becomes 5 minutes.
		if (null == delayInMinutes || 0 >= delayInMinutes) delayInMinutes = DEFAULT_REDISPATCH_DELAY;
		return true;
	}

	private boolean setACStorageScriptState() {
		boolean status=false;
		try {
			// Row 0 of column 0 holds the total work count and row 1 the remaining count. Any
			// exception from the query or the casts is caught below and yields false.
			TableData td = dasUtilsProxy.getDASRunWorkRecordCount(runId, "AC");
			long workCount = (long) td.getCell(0, 0);
			long remainingWorkCount = (long) td.getCell(1, 0);
			if (0 >= workCount) {
				acScriptState = ScriptState.NO_WORK;
			} else if (0 < remainingWorkCount) {
				acScriptState = ScriptState.WORK_INCOMPLETE;
			} else {
				// true selects the AC storage scripts; the AP setter passes false.
				td = dasUtilsProxy.getStorageScriptState(runId, true);
				long runCount = (long) td.getCell(0, 0);
				long completeCount = (long) td.getCell(1, 0);
				if (0 >= runCount) {
					acScriptState = ScriptState.READY_TO_DISPATCH;
				} else if (1 > completeCount) {
					acScriptState = ScriptState.SCRIPT_RUNNING;
				} else {
					acScriptState = ScriptState.SCRIPT_COMPLETE;
				}
			}
			status = true;
			String workToComplete="";
			if (ScriptState.WORK_INCOMPLETE == acScriptState) {
				// Example: workCount 10 and remaining 4 logs " (6 of 10)".
				long completeWorkCount = workCount - remainingWorkCount;
				workToComplete=" (" + completeWorkCount + " of " + workCount + ")";
			}
			logger.warn(viewName + ": Standard Analytics (AC) script: " +  acScriptState + workToComplete);
		} catch (Exception e) {
			logMessage("ERROR", viewName + AC_SCRIPT_STATE_ERROR_MSG, e);
		}
		return status;
	}

	/**
	 * Same steps as the AC setter, with "AP" and false for the script kind, so both must be
	 * changed together.
	 */
	private boolean setAPStorageScriptState() {
		boolean status=false;
		try {
			TableData td = dasUtilsProxy.getDASRunWorkRecordCount(runId, "AP");
			long workCount = (long) td.getCell(0, 0);
			long remainingWorkCount = (long) td.getCell(1, 0);
			if (0 >= workCount) {
				apScriptState = ScriptState.NO_WORK;
			} else if (0 < remainingWorkCount) {
				apScriptState = ScriptState.WORK_INCOMPLETE;
			} else {
				td = dasUtilsProxy.getStorageScriptState(runId, false);
				long runCount = (long) td.getCell(0, 0);
				long completeCount = (long) td.getCell(1, 0);
				if (0 >= runCount) {
					apScriptState = ScriptState.READY_TO_DISPATCH;
				} else if (1 > completeCount) {
					apScriptState = ScriptState.SCRIPT_RUNNING;
				} else {
					apScriptState = ScriptState.SCRIPT_COMPLETE;
				}
			}
			status = true;
			String workToComplete="";
			if (ScriptState.WORK_INCOMPLETE == apScriptState) {
				long completeWorkCount = workCount - remainingWorkCount;
				workToComplete=" (" + completeWorkCount + " of " + workCount + ")";
			}
			logger.warn(viewName + ": Advanced Analytics (AP) script: " +  apScriptState + workToComplete);
		} catch (Exception e) {
			logMessage("ERROR", viewName + AP_SCRIPT_STATE_ERROR_MSG, e);
		}
		return status;
	}

	private boolean markDailyRunComplete() {
		boolean status=false;
		try {
			// Returns whatever the proxy reports; an exception leaves status false and adds an
			// ERROR row.
			status = dasUtilsProxy.setRunCompleted(runId);
			logger.warn(viewName + ": Daily Run is Complete.");
		} catch (Exception e) {
			logMessage("ERROR", viewName + UPDATE_DAILY_RUN_ERROR_MSG, e);
		}
		return status;
	}

	private boolean dispatchScript(String scriptName, Map<String, Object> jobInputs, int delay) {
		boolean status=false;
		try {
			// Minutes to milliseconds: 5 becomes 300000; 0 dispatches immediately.
			long delayInMilliSeconds = delay * 1000 * 60;
			dasUtilsProxy.dispatchJob(categoryName, scriptName, jobInputs, delayInMilliSeconds);
			status = true;
		} catch (Exception e) {
			// Dispatch failures are reported as FATAL and return false.
			logMessage("FATAL", viewName + DISPATCH_SCRIPT_ERROR_MSG + scriptName, e);
		}
		return status;
	}

	private void logDispatchMessage(String scriptName, String message) {
		try {
			// This records the dispatch against the current run and work id. A failure here only
			// adds an ERROR row and does not undo the dispatch.
			dasUtilsProxy.logWorkMessage(runId, workId, message);
		} catch  (Exception e) {
			logMessage("ERROR", viewName + UNABLE_TO_LOG_DISPATCHED_MSG + scriptName, e);
		}
	}

	/**
	 * Requeues this controller under the view name, with the same run, work and delay inputs, so
	 * the next run reads identical values after delayInMinutes.
	 */
	private boolean redispatchOurselves() {
		Map<String, Object> jobInputs = new HashMap<>();
		jobInputs.put(RUN_ID, runId);
		jobInputs.put(WORK_ID, workId);
		jobInputs.put(DELAY, delayInMinutes);
		return dispatchScript(viewName, jobInputs, delayInMinutes);
	}

	/**
	 * Storage scripts are dispatched with zero delay and without a DELAY input; the work message
	 * is written only after a successful dispatch.
	 */
	private boolean dispatchACScript() {
		Map<String, Object> jobInputs = new HashMap<>();
		jobInputs.put(RUN_ID, runId);
		jobInputs.put(WORK_ID, workId);
		String scriptName = "10a. Store AC Into AMDB Systems";
		boolean status = dispatchScript(scriptName, jobInputs, 0);
		if (status) logDispatchMessage(scriptName, "10a. Dispatched");
		return status;
	}

	private boolean dispatchAPScript() {
		Map<String, Object> jobInputs = new HashMap<>();
		jobInputs.put(RUN_ID, runId);
		jobInputs.put(WORK_ID, workId);
		String scriptName = "10b. Store AP Into AMDB Systems";
		boolean status = dispatchScript(scriptName, jobInputs, 0);
		if (status) logDispatchMessage(scriptName, "10b. Dispatched");
		return status;
	}

	private TableData logMessage(String type, String message, Throwable t) {
		messageTable.addRow(Arrays.asList(type, message));
		// Only "INFO" (in any case) goes to the debug log; every other type, including "FATAL",
		// goes to the error log.
		if ("INFO".equalsIgnoreCase(type))	{
			if (null == t) logger.debug(message) ; else logger.debug(message, t);
		} else {
			if (null == t) logger.error(message) ; else logger.error(message, t);
		}
		return messageTable;
	}

	private TableData logMessage(String type, String message) {
		return logMessage(type, message, null);
	}
}
