/*
 * Thread pool for view jobs that adds bookkeeping around each run. submit wraps a ReportGenerator
 * in the pool's future and records the pairing. beforeExecute and afterExecute then use that
 * pairing to stamp start and end CPU times, the end time and the outcome. The current-executions
 * map is handed in by the manager that builds the pool and shared with it. runnableToTask links
 * the future the pool runs to its execution, and runnableToThread remembers the worker so the end
 * CPU time is read from the same thread. A finished run is saved to the job store and announced as
 * an event, unless shutdownNow has been called.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.SafeLogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;

public class TimingStatsThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Logger logger = Logger
            .getLogger(TimingStatsThreadPoolExecutor.class);
    /**
     * Keyed by the future object itself, because that is the Runnable the pool passes to
     * beforeExecute and afterExecute.
     */
    private Map<Runnable, ViewExecution> runnableToTask = new ConcurrentHashMap<Runnable, ViewExecution>();
    private Map<Runnable, Thread> runnableToThread = new ConcurrentHashMap<Runnable, Thread>();
    private Map<ViewExecution, Future<Html>> currentExecutions;
    private ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    /**
     * volatile because it is written by the thread calling shutdownNow and read by worker threads
     * in afterExecute.
     */
    private volatile boolean shuttingDown;

    public TimingStatsThreadPoolExecutor(int corePoolSize,
            int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
            Map<ViewExecution, Future<Html>> currentExecutions) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                threadFactory);
        this.currentExecutions = currentExecutions;
    }

    public ViewExecution submit(ViewInfo v, Map<String, Object> evalContext,
            String userName, ViewExecutionManager viewExecMgr,
            Desktop desktop, ViewLogger viewLogger) {
        // The two public overloads differ only in whether a UI desktop is passed on to the
        // ReportGenerator.
        return submit(evalContext, userName, new ReportGenerator(v,
                evalContext, userName, viewExecMgr, desktop, viewLogger));
    }

    public ViewExecution submit(ViewInfo v, Map<String, Object> evalContext,
            String userName, ViewExecutionManager viewExecMgr,
            ViewLogger viewLogger) {
        return submit(evalContext, userName, new ReportGenerator(v,
                evalContext, userName, viewExecMgr, viewLogger));
    }

    private ViewExecution submit(Map<String, Object> evalContext,
            String userName, ReportGenerator viewExec) {
        if (logger.isDebugEnabled()) {
            ViewInfo view = viewExec.getView();
            logger.debug("User " + userName
                    + " submitted Report-" + viewExec.getId() + " started: " +
                    view.toLogString() + " with input "
                    + SafeLogUtils.describeKeys(evalContext, "surveyor", "__surveyor_license_execution_authorization"));
        }
        // The cast holds because newTaskFor is not overridden, so the task is wrapped in a
        // FutureTask. Tracking is registered only after the hand-off, which is why beforeExecute
        // may have to wait. The task is mapped last, so once beforeExecute finds it, it is also
        // in currentExecutions for afterExecute to remove.
        RunnableFuture<Html> future = (RunnableFuture<Html>) submit(viewExec);
        // The future is set on the execution before it is returned, so a caller can cancel or wait
        // on it right away.
        viewExec.setFuture(future);
        currentExecutions.put(viewExec, future);
        runnableToTask.put(future, viewExec);
        // The started event is raised only after both tracking maps hold the job.
        Events.throwEventAsynch(new ViewExecutionEvent(
                ViewExecutionEventType.started, viewExec));
        return viewExec;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        ViewExecution task = runnableToTask.get(r);
        if (task == null) {
            try {
                // Loop until the execution is available as use of
                // using SynchronousQueue means it can be picked up before
                // TimingStatsThreadPoolExecutor is ready to track it.
                int retries = 0;
                // Waits at most five 20 ms sleeps, about 100 ms, for submit to register the task.
                // If it still isn't found, the job runs without a start CPU time.
                while ((task = runnableToTask.get(r)) == null && retries < 5) {
                    // a little sleep shouldn't do any harm
                    retries++;
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // Re-sets the interrupt flag and returns early without recording the thread, so
                // the task runs with the interrupt still pending.
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (task == null) {
            logger.warn("Failed to find view execution - "
                            + "unable to set starting CPU time.");
        } else {
            // afterExecute receives no thread argument, so the worker is remembered here to read
            // its CPU time at the end.
            runnableToThread.put(r, t);
            if (this.mxBean.isThreadCpuTimeSupported()) {
                // ThreadMXBean reports CPU time in nanoseconds, so start and end are comparable
                // only when both come from the same thread.
                task.setStartCPU(this.mxBean.getThreadCpuTime(t.getId()));
            }
        }
        super.beforeExecute(t, r);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Both maps drop the entry whatever the outcome, so neither keeps finished jobs.
        ViewExecution viewExec = runnableToTask.remove(r);
        Thread thread = runnableToThread.remove(r);
        if (viewExec == null) {
            logger.warn("Failed to remove view execution - "
                            + "unable to collect timing stats.");
        } else {
            if (thread != null && this.mxBean.isThreadCpuTimeSupported()) {
                viewExec.setEndCPU(this.mxBean.getThreadCpuTime(thread.getId()));
            } else if (thread == null) {
                logger.warn("Failed to find view thread - "
                                + "unable to set ending CPU time.");
            }
            Date end = new Date();
            viewExec.setEnd(end);
            RunnableFuture<Html> future = (RunnableFuture<Html>) r;
            ViewExecutionEventType outcome;
            // The future has already completed at this point, so get() returns immediately and
            // only separates success from failure. An exception thrown out of call(), such as a
            // rethrown license exception, arrives as ExecutionException and is counted as failed.
            if (future.isCancelled()) {
                outcome = ViewExecutionEventType.cancelled;
            } else {
                try {
                    future.get();
                    outcome = ViewExecutionEventType.finished;
                } catch (InterruptedException e) {
                    outcome = ViewExecutionEventType.cancelled;
                } catch (ExecutionException e) {
                    outcome = ViewExecutionEventType.failed;
                }
            }
            // Only a caller that actually removes the entry from the shared map saves a record and
            // raises the event, so each run is recorded at most once.
            if (currentExecutions.remove(viewExec) != null) {
                ViewExecutionRecord record = new ViewExecutionRecord(outcome,
                        viewExec);
                App.getJobStore().add(record);
                // During shutdownNow the record is still stored, but no event is raised.
                if (!shuttingDown) {
                    Events.throwEventAsynch(new ViewExecutionEvent(outcome,
                            viewExec, record));
                }
            }
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder("User ");
                sb.append(viewExec.getUserName()).append(": Report-")
                        .append(viewExec.getId()).append(' ');
                switch (outcome) {
                case cancelled:
                    sb.append("cancelled after ");
                    break;
                case finished:
                    sb.append("finished successfully in ");
                    break;
                case failed:
                    sb.append("failed after ");
                    break;
                }
                // Measured from the time the ReportGenerator was constructed, so it includes any
                // time spent before a worker picked the job up.
                long elapsedTime = end.getTime()
                        - viewExec.getStart().getTime();
                sb.append(DurationFormatUtils.formatDurationWords(elapsedTime,
                        true, true));
                logger.debug(sb.toString());
            }
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        // The flag is set before the workers are interrupted, so the afterExecute calls of the
        // interrupted jobs already see it.
        shuttingDown = true;
        return super.shutdownNow();
    }
}
