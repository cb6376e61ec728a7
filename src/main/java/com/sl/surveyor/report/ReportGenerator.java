/*
 * Runs one view as a background job and returns its HTML. An instance is built with the view, its
 * evaluation context and the requesting user, then handed to an executor as a Callable. It is
 * later given the Future that wraps it, so cancel, isDone and getResults delegate to that future
 * and to the manager. call() sets up the license authorization, logger, MDC job id and
 * current-execution thread-local, exposes top-level objects under type-named keys, builds the
 * result from the view's inputs, and then undoes that setup in reverse. Query and fetch totals are
 * atomics so other threads can add to them during the run, while the CPU and end times are set
 * from the executor's hooks.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.MDC;
import org.zkoss.zk.ui.Desktop;

public class ReportGenerator implements Callable<Html>, ViewExecution {

    private static int engineReferences = 0;
    private static long lastEngineUpdate = (new Date()).getTime();

    /**
     * Set to this execution for the duration of call() and reset to null in its finally block, so
     * code running deeper in the evaluation on the same worker thread can reach the current run
     * through getCurrentExec().
     */
    public static final ThreadLocal<ViewExecution> viewExecHolder = new ThreadLocal<ViewExecution>();

    private final long id;
    private ViewInfo view;
    private Map<String, Object> evalContext;
    /**
     * A snapshot taken in the constructor, before call() adds type-named keys or drops the cache
     * entry. getEvalContext returns this copy, not the live map that the job mutates.
     */
    private Map<String, Object> initialEvalContext;
    private final String intervalName;
    /**
     * Kept when the constructor receives a name of length zero.
     */
    private String userName = "unknown user";
    private final Date start;
    private Date end;
    /**
     * -1 means not yet recorded; the executor's beforeExecute and afterExecute fill these in from
     * the worker thread's CPU time, when the JVM supports measuring it.
     */
    private long startCPU = -1, endCPU = -1;
    private final AtomicLong totalQueryCPUNanos;
    private final AtomicLong totalQueryTime;
    private final AtomicLong totalResultSetFetchTime;
    /**
     * Stays null until setFuture is called after submission, and cancel, isCancelled, isDone and
     * getResults all dereference it, so those must not be called before then.
     */
    private Future<Html> future;
    private ViewExecutionManager viewExecMgr;
    ViewLogger viewLogger;
    
    private Desktop desktop;

    public ReportGenerator(ViewInfo v, Map<String, Object> evalContext,
            String userName, ViewExecutionManager viewExecMgr, Desktop desktop,
            ViewLogger viewLogger) {
        this(v, evalContext, userName, viewExecMgr, viewLogger);
        this.desktop = desktop;
    }

    public ReportGenerator(ViewInfo v, Map<String, Object> evalContext,
            String userName, ViewExecutionManager viewExecMgr,
            ViewLogger viewLogger) {
        this.view = v;
        this.evalContext = evalContext;
        // The interval name is read from the copy once, here; a context without an "interval"
        // entry gives a null name.
        this.initialEvalContext = new HashMap<String, Object>(evalContext);
        IntervalDefinition ivl = (IntervalDefinition) this.initialEvalContext
                .get("interval");
        this.intervalName = ivl != null ? ivl.getName() : null;
        if (StringUtils.length(userName) > 0) {
            this.userName = userName;
        }
        this.viewExecMgr = viewExecMgr;

        this.start = new Date();
        // The job id is taken from the shared job store at construction, so the id exists before
        // the job is submitted and appears in the submit log line.
        this.id = App.getJobStore().getNextJobId();
        this.totalQueryCPUNanos = new AtomicLong();
        this.totalQueryTime = new AtomicLong();
        this.totalResultSetFetchTime = new AtomicLong();
        this.viewLogger = viewLogger;
    }

    public static ViewExecution getCurrentExec() {
        return viewExecHolder.get();
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public ViewInfo getView() {
        return this.view;
    }

    @Override
    public Map<String, Object> getEvalContext() {
        return this.initialEvalContext;
    }

    @Override
    public String getIntervalName() {
        return this.intervalName;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public Date getStart() {
        return this.start;
    }

    @Override
    public Date getEnd() {
        return this.end;
    }

    @Override
    public void setEnd(Date end) {
        this.end = end;
    }

    @Override
    public long getStartCPU() {
        return this.startCPU;
    }

    @Override
    public void setStartCPU(long startCPU) {
        this.startCPU = startCPU;
    }

    @Override
    public long getEndCPU() {
        return this.endCPU;
    }

    @Override
    public void setEndCPU(long endCPU) {
        this.endCPU = endCPU;
    }

    @Override
    public long getTotalQueryTime() {
        return this.totalQueryTime.get();
    }

    @Override
    public long addQueryTime(long delta) {
        // Returns the new running total; addAndGet lets several query threads add to the same run
        // at once without losing updates.
        return this.totalQueryTime.addAndGet(delta);
    }

    @Override
    public long getTotalResultSetFetchTime() {
        return this.totalResultSetFetchTime.get();
    }

    @Override
    public long addResultSetFetchTime(long delta) {
        return this.totalResultSetFetchTime.addAndGet(delta);
    }

    @Override
    public boolean cancel() {
        // Passes true, so a running job's worker thread is interrupted, not just marked cancelled.
        return future.cancel(true);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public void setFuture(Future<Html> future) {
        this.future = future;
    }

    @Override
    public Html getResults() throws InterruptedException, ExecutionException {
        // The manager waits on the future; the timed overload below also logs at trace level when
        // the wait times out and then rethrows.
        Html result = this.viewExecMgr.getResults(this, this.future);
        return result;
    }

    @Override
    public Html getResults(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        Html result = this.viewExecMgr.getResults(this, this.future, timeout,
                unit);
        return result;
    }

    @Override
    public Html call() {
        Html result = null;
        // Activate the license authorization carried in the context for this
        // thread; the previous one is restored when the execution ends.
        LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization
                .fromContext(this.evalContext);
        LicenseExecutionAuthorization previousAuthorization = LicenseExecutionAuthorization
                .activate(authorization);
        try {
            // The logger and the MDC job id are per-thread state, which is why the outer finally
            // removes them: pool threads are reused by later jobs.
            ViewLogger.set(viewLogger);

            MDC.put("jobID", Long.toString(this.id));

            Set<ReportGenerator> desktopViewExecs = null;
            if (desktop != null) {

                // Registers this run in a set stored on the UI desktop under "viewExecs", creating
                // the set on first use. It is backed by a ConcurrentHashMap because several jobs
                // from the same desktop can add and remove themselves concurrently.
                desktopViewExecs = (Set<ReportGenerator>) desktop
                        .getAttribute("viewExecs");

                if (desktopViewExecs == null) {
                    desktopViewExecs = Collections
                            .<ReportGenerator> newSetFromMap(new ConcurrentHashMap<ReportGenerator, Boolean>());
                    desktop.setAttribute("viewExecs", desktopViewExecs);
                }
                desktopViewExecs.add(this);
            }
            viewExecHolder.set(this);

            // New keys are gathered separately and merged after the loop, because putting into
            // evalContext while iterating its entry set would break the iteration. For example, a
            // top-level object of type "host" stored under "object@2" is also exposed as "host@2",
            // unless that key is already present. Groups are skipped.
            Map<String, Object> newContextEntries = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : this.evalContext
                    .entrySet()) {
                Object value = entry.getValue();
                if (value instanceof AnObject
                        && !(value instanceof AnGroup)) {
                    AnObject anObj = (AnObject) value;
                    if (anObj.getType().isTopLevel()) {
                        String key = entry.getKey();
                        if (key.equals("object")
                                || key.startsWith("object@")) {
                            String newKey = key.replaceFirst("object",
                                    anObj.getType().getName());
                            // make sure the property set has not already
                            // added a property
                            // with the specific name
                            if (!this.evalContext.containsKey(newKey)) {
                                newContextEntries.put(newKey, anObj);
                            }
                        }
                    }
                }
            }
            this.evalContext.putAll(newContextEntries);

            try {

                result = FunctionUtils.buildResultFromInputs(
                        this.view.getInputs(), this.evalContext, this.viewLogger);

            } // re-throw license exceptions instead of rendering them as an error page
            catch (LicenseCapabilityException e){
              throw e;
            }
            catch (Exception e) {
                // An exception caused by an interruption, such as one from cancel(true), leaves
                // result null instead of producing an error page.
                if (!(e.getCause() instanceof InterruptedException)) {
                    result = getErrorMessage(e, view.getName());
                }
            } finally {
                // The inner finally always clears the thread-local and the desktop registration,
                // so neither outlives the run. clearCache drops the "__cache" entry from the live
                // context.
                viewExecHolder.set(null);
                if (desktopViewExecs != null) {
                    desktopViewExecs.remove(this);
                }
                this.clearCache();
            }
        } finally {
            // Cleanup in reverse order or resource allocation
            try {
                MDC.remove("jobID");
                ViewLogger.remove();
            } finally {
                LicenseExecutionAuthorization.restore(previousAuthorization);
            }
        }
        // This runs only after all per-thread state has been restored. A non-null result whose
        // body mentions "ichart" gets the chart script tags appended to its head section, in the
        // order listed.
        if ((result != null) && result.getBodySection().contains("ichart")) {
            StringBuilder addonScripts = new StringBuilder();
            // Adding addition dependencies for charts to load
            addonScripts.append("<script type='text/javascript' "
                    + "src='/surveyor/javascript/jquery-3.7.1.js'></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/highcharts.js\"></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/highcharts-more.js\"></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/solid-gauge.js\"></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/highcharts-3d.js\"></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/annotations.js\"></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/annotations-advanced.js\"></script>\n");
            addonScripts
                    .append("<script src=\"/surveyor/javascript/heatmap.js\"></script>\n");

            result.addHeadSection(addonScripts.toString());
        }
        return result;
    }

    /**
     * Builds an error page naming the view and showing the exception message and the full stack
     * trace inside a pre block. Both are HTML-escaped, so markup in a message is shown as text
     * rather than rendered.
     */
    public static Html getErrorMessage(Exception e, String viewName) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return new Html(
                "error",
                null,
                null,
                "",
                "There was an error processing " + viewName + ": " + StringEscapeUtils.escapeHtml(e.getMessage())
                        + "<br /><pre>" + StringEscapeUtils.escapeHtml(sw.toString()) + "</pre>");
    }

    private void clearCache() {
        this.evalContext.remove("__cache");
    }

    @Override
    public ViewLogger getViewLogger() {
        return viewLogger;
    }
}
