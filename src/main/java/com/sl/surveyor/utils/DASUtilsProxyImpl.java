/*
 * Forwarding implementation of DASUtilsProxy. Every method passes its arguments unchanged to the
 * DASUtils static method of the same name and returns that method's result. It holds no state of
 * its own, and any exception DASUtils throws reaches the caller as it is.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.data.TableData;

import java.util.List;
import java.util.Map;

/**
 * The DASUtilsProxy that hands every call to DASUtils.
 */
public class DASUtilsProxyImpl implements DASUtilsProxy
{
	/**
	 * The class has no fields, so one instance can be shared or several created, and all behave
	 * the same.
	 */
	@Override
	public TableData createTable()
	{
		return DASUtils.createTable();
	}

	@Override
	public boolean isBrokerConnected()
	{
		return DASUtils.isBrokerConnected();
	}

	@Override
	public boolean isAMDBConnected()
	{
		return DASUtils.isAMDBConnected();
	}

	@Override
	public boolean isAppDBConnected()
	{
		return DASUtils.isAppDBConnected();
	}

	@Override
	public boolean validRunId(int runId)
	{
		return DASUtils.validRunId(runId);
	}

	@Override
	public TableData getDASRunWorkRecords(int runId) throws Exception
	{
		return DASUtils.getDASRunWorkRecords(runId);
	}

	@Override
	public Map<String, List<String>> getMultiServiceSystems(int runId, String workType, TableData workTable) throws Exception
	{
		return DASUtils.getMultiServiceSystems(runId, workType, workTable);
	}

	@Override
	public TableData getDASRunWorkRecordCount(int runId, String workType) throws Exception
	{
		return DASUtils.getDASRunWorkRecordCount(runId, workType);
	}

	@Override
	public TableData getStorageScriptState(int runId, boolean acScript) throws Exception
	{
		return DASUtils.getStorageScriptState(runId, acScript);
	}

	/**
	 * Declares only InterruptedException, the one checked exception the interface allows for this
	 * call.
	 */
	@Override
	public boolean setRunCompleted(int runId) throws InterruptedException
	{
		return DASUtils.setRunCompleted(runId);
	}

	@Override
	public void dispatchJob(String category, String script, Map<String, Object> inputs, long delayMs) throws Exception
	{
		DASUtils.dispatchJob(category, script, inputs, delayMs);
	}

	@Override
	public void dispatchJobs(String category, String script, List<Map<String, Object>> inputs, long delayMs) throws Exception
	{
		// Passes the whole list in a single call rather than calling dispatchJob once per map.
		DASUtils.dispatchJobs(category, script, inputs, delayMs);
	}

	@Override
	public void logWorkMessage(int runId, int workId, String message) throws InterruptedException
	{
		DASUtils.logWorkMessage(runId, workId, message);
	}
}
