/*
 * Accepts view runs from UI and batch callers, checks system mode and licensing, fills in the
 * evaluation context and hands each run to one of two pools. Both submit methods follow the same
 * order: refuse in maintenance mode, authorize against a copy of the context plus the view's
 * preset variables, write the variables, wrapped intervals and fixed user, view, category and
 * surveyor entries into the caller's map, then add the authorization to that map. The
 * current-executions map is created here and shared with both pools, which add and remove entries
 * as jobs start and end. Results are read back through the futures, and shutdown interrupts both
 * pools.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.ReportIntervalDefinition;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.utils.SurveyorAPI;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;

public class ViewExecutionManager {

    private static final Logger logger = Logger
            .getLogger(ViewExecutionManager.class);
    public static final String USER = "user";
    public static final String VIEW = "view";
    public static final String CATEGORY = "category";
    public static final String SURVEYOR = "surveyor";
    public static final String BATCH_THREAD_PREFIX = "view-exec-low-";
    public static final String NORMAL_THREAD_PREFIX = "view-exec-normal-";

    /**
     * A concurrent map, because pool threads remove entries while other threads read or iterate
     * it.
     */
    private Map<ViewExecution, Future<Html>> currentExecutions = new ConcurrentHashMap<ViewExecution, Future<Html>>();
    private TimingStatsThreadPoolExecutor normalPriorityService;
    private TimingStatsThreadPoolExecutor lowPriorityService;

    public ViewExecutionManager(int batchThreadCount, int batchPriority) {

        // Normal jobs get an unbounded pool; batch jobs are limited to
        // batchThreadCount threads running at batchPriority.
        normalPriorityService = new TimingStatsThreadPoolExecutor(0,
                Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new NamedPriorityThreadFactory(
                        NORMAL_THREAD_PREFIX, Thread.NORM_PRIORITY),
                        this.currentExecutions);

        // Once batchThreadCount threads are busy, a further batch submission is rejected by the
        // executor's default policy rather than queued.
        lowPriorityService = new TimingStatsThreadPoolExecutor(0,
                batchThreadCount, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new NamedPriorityThreadFactory(
                        BATCH_THREAD_PREFIX, batchPriority),
                        this.currentExecutions);
    }

    public Collection<ViewExecution> getCurrentExecutions() {
        // Returns a live view of the map's keys, so it reflects jobs starting and ending after the
        // call.
        return this.currentExecutions.keySet();
    }

    /**
     * Submits a view for execution on the normal priority pool.
     */
    public ViewExecution submitNormalJob(ViewInfo v,
            Map<String, Object> evalContext, String userName,
            Desktop desktop, ViewLogger viewLogger) {
        checkSystemStatus();
        // Check licensing before the job is queued; the authorization is
        // carried in the evaluation context.
        LicenseExecutionAuthorization authorization = authorize(v,
                evalContext, userName);
        // Runs after authorize, so a refused job leaves the caller's map untouched, since
        // authorize works on a copy.
        prepareEvalContext(v, evalContext, userName);
        evalContext.put("__surveyor_license_execution_authorization", authorization);
        return normalPriorityService.submit(v, evalContext, userName, this, desktop, viewLogger);
    }

    private LicenseExecutionAuthorization authorize(ViewInfo view, Map<String, Object> evalContext, String userName) {
        if (view == null) {
            throw new IllegalArgumentException("View is required");
        }
        if (evalContext == null) {
            throw new IllegalArgumentException("Evaluation context is required");
        }
        Map<String, Object> authorizationContext = new HashMap<String, Object>(
                evalContext);
        // The view's variables override the caller's entries, and the user, view and category
        // override both, matching the order prepareEvalContext uses; unlike prepareEvalContext,
        // intervals stay unwrapped and no SurveyorAPI is added.
        authorizationContext.putAll(getVariables(view));
        authorizationContext.put(USER, userName);
        authorizationContext.put(VIEW, view.getName());
        authorizationContext.put(CATEGORY, view.getCategory() == null ? "[unsaved]" :
                view.getCategory().getName());
        LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization
                .capture(view);
        ViewCapabilityPolicy.requireViewExecution(view, authorizationContext,
                authorization);
        return authorization;
    }

    private void prepareEvalContext(ViewInfo v, Map<String, Object> context, String user) {
        Map<String, Object> vars = getVariables(v);
        context.putAll(vars);
        // Read once before the loop and handed to every wrapped interval; it is null if the
        // context has no "baseDate".
        Date baseDate = (Date) context.get("baseDate");
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            if (entry.getValue() instanceof IntervalDefinition) {
                IntervalDefinition ivlDef = (IntervalDefinition) entry.getValue();
                // setValue replaces the value without adding or removing keys, so the iteration
                // stays valid.
                entry.setValue(new ReportIntervalDefinition(ivlDef, baseDate));
            }
        }

        // These entries overwrite any variables of the same name
        context.put(USER, user);
        context.put(VIEW, v.getName());
        if (v.getCategory() != null) {
            context.put(CATEGORY, v.getCategory().getName());
        } else {
            context.put(CATEGORY, "[unsaved]");
        }
        context.put(SURVEYOR, new SurveyorAPI());
    }

    private Map<String, Object> getVariables(ViewInfo v) {
        Map<String, Object> ret = new HashMap<String, Object>();
        // Later inputs overwrite earlier variables that have the same id.
        for (Function f : v.getInputs()) {
            populateVariables(ret, f);
        }
        return ret;
    }

    public static void populateVariables(Map<String, Object> ret, Function f) {
        for (PropertyDef pd : f.getProperties().values()) {
            // Only properties marked as variables and in PRESET mode contribute; each is stored
            // under its property id.
            if (pd.isVariable() && pd.getMode() == PropertyMode.PRESET) {
                Object obj = pd.getPropertyValue();
                // Object properties are copied so the parent group can be set
                // without changing the preset value
                if (pd.getType() == PropertyDef.TYPE_SYSTEM) {
                    PropertyDef groupProp = pd.getFunction() == null ? null : pd
                            .getFunction().getProperty("group");
                    AnObject groupParent = null;
                    // The system object is copied and given a parent: the function's own "group"
                    // property when that is preset, otherwise the all-objects group for the
                    // object's type.
                    AnObject sys = ((AnObject) obj).copy();
                    if (groupProp != null && groupProp.getMode() == PropertyMode.PRESET) {
                        groupParent = (AnObject) groupProp.getPropertyValue();
                    } else {
                        groupParent = PreviewWindow.getAllObjectsGroup(sys
                                .getType());
                    }
                    sys.setParent(groupParent);
                    obj = sys;
                }
                ret.put(pd.getId(), obj);
            }
        }
        // Children are visited after the function's own properties, so a descendant's variable
        // with the same id replaces its ancestor's.
        for (Function child : f.getInputs()) {
            populateVariables(ret, child);
        }
    }

    /**
     * Submits a view for execution on the low priority batch pool.
     */
    public ViewExecution submitBatchJob(ViewInfo v, Map<String, Object> evalContext,
            String userName, ViewLogger viewLogger) throws IllegalStateException {
        checkSystemStatus();
        // Check licensing before the job is queued; the authorization is
        // carried in the evaluation context.
        LicenseExecutionAuthorization authorization = authorize(v,
                evalContext, userName);
        prepareEvalContext(v, evalContext, userName);
        evalContext.put("__surveyor_license_execution_authorization", authorization);
        return lowPriorityService.submit(v, evalContext, userName, this, viewLogger);
    }

    private void checkSystemStatus() throws IllegalStateException {
        if (App.getSystemStatus().getMode() == SystemStatus.Mode.MAINTENANCE) {
            throw new IllegalStateException(
                    "Cannot execute reports whilst in maintenance mode");
        }
    }

    Html getResults(ViewExecution viewExec, Future<Html> future)
            throws InterruptedException, ExecutionException {
        // Blocks until the job ends; a cancelled job makes Future.get throw CancellationException.
        return future.get();
    }

    Html getResults(ViewExecution viewExec, Future<Html> future, long timeout,
            TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            if (logger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder(viewExec.getUserName());
                sb.append(": view '").append(viewExec.getView().getName())
                        .append("' initial request timed out after ")
                        .append(timeout).append(' ').append(unit);
                logger.trace(sb.toString());
            }
            // Only the wait ends here; the job itself keeps running and stays tracked.
            throw e;
        }
    }

    public Map<String, ExecutorService> shutdown() {
        // Both pools are shut down with interrupts, batch first, and returned keyed by their
        // thread name prefixes.
        lowPriorityService.shutdownNow();
        normalPriorityService.shutdownNow();
        Map<String, ExecutorService> services = new HashMap<String, ExecutorService>(
                2);
        services.put(BATCH_THREAD_PREFIX, lowPriorityService);
        services.put(NORMAL_THREAD_PREFIX, normalPriorityService);
        return services;
    }
}
