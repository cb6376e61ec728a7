/*
 * Declares the data of one view run: its id, view, evaluation context, interval and user,
 * wall-clock and CPU start and end values, add methods for the accumulated query and fetch times
 * that return a long, and Future-style cancel, status and result methods, with a Future of Html
 * supplied through setFuture.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One run of a view: its identity, timing figures and result.
 */
public interface ViewExecution
{
	long getId();

	ViewInfo getView();

	Map<String, Object> getEvalContext();

	String getIntervalName();

	String getUserName();

	Date getStart();

	Date getEnd();

	void setEnd(Date end);

	long getStartCPU();

	void setStartCPU(long startCPU);

	long getEndCPU();

	void setEndCPU(long endCPU);

	long getTotalQueryTime();

	long addQueryTime(long delta);

	long getTotalResultSetFetchTime();

	long addResultSetFetchTime(long delta);

	boolean cancel();

	boolean isCancelled();

	boolean isDone();

	void setFuture(Future<Html> future);

	/**
	 * Declares the same checked exceptions as Future.get, so callers handle interruption and
	 * failure of the run as they would with a Future.
	 */
	Html getResults() throws InterruptedException, ExecutionException;

	Html getResults(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

	ViewLogger getViewLogger();
}
