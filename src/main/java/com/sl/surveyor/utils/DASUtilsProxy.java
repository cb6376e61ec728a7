/*
 * Interface over the DASUtils calls for runs, work records, connection checks and job dispatch.
 * Code can hold a DASUtilsProxy and receive either DASUtilsProxyImpl, which forwards to DASUtils,
 * or a replacement in tests.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.data.TableData;

import java.util.List;
import java.util.Map;

/**
 * The DASUtils operations the DAS functions use, as an object that tests can replace.
 */
public interface DASUtilsProxy
{
	TableData createTable();

	boolean isBrokerConnected();

	boolean isAMDBConnected();

	boolean isAppDBConnected();

	boolean validRunId(int runId);

	TableData getDASRunWorkRecords(int runId) throws Exception;

	Map<String, List<String>> getMultiServiceSystems(int runId, String workType, TableData workTable) throws Exception;

	TableData getDASRunWorkRecordCount(int runId, String workType) throws Exception;

	TableData getStorageScriptState(int runId, boolean acScript) throws Exception;

	boolean setRunCompleted(int runId) throws InterruptedException;

	void dispatchJob(String category, String script, Map<String, Object> inputs, long delayMs) throws Exception;

	/**
	 * Takes one input map per job, where dispatchJob takes a single map; in both, the category,
	 * script and delay apply to every job.
	 */
	void dispatchJobs(String category, String script, List<Map<String, Object>> inputs, long delayMs) throws Exception;

	void logWorkMessage(int runId, int workId, String message) throws InterruptedException;
}
