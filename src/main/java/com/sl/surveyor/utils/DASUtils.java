package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.datastorage.DataStorer;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.pdr.RemoteClient;
import com.sl.surveyor.pdr.SurveyorDataService;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DASUtils {

	private final static Logger logger = Logger
			.getLogger(DASUtils.class);

	//
	// Vars
	//
	
	private final static Collection<String> internalDASModuleNames = Arrays.asList( "ActiveMetrics", 
			"DAS", 
			"TeamQuest AutoPredict" );

	// Schedule Categories
	public static final String DAILY_RUN_CAT_NAME= "DAS Daily Run";

	/**
	 * Schedule name looked up within DAILY_RUN_CAT_NAME by getDailyRunSchedule.
	 */
	public static final String START_DAILY_RUN_0_SCHEDULE = "0. Trigger Daily Run";

	public static final String START_DAILY_RUN_1_VIEW = "1. Start Daily Run";

	public static final String WAIT_FOR_DATA_AVAILABILITY_2_VIEW = "2. Wait for Data Availability";
	
	// AutoCalc
	public static final String GENERATE_DAILY_JOBS_3_VIEW = "3. Generate Daily Jobs";
	public static final String GENERATE_AP_POLICIES_3A_VIEW = "3a. Generate AutoPredict Policies";
	public static final String WAIT_FOR_TPI_AVAILABILITY_3B_VIEW = "3b. Wait for TPI Availability";
	public static final String GENERATE_AUTOPREDICT_JOBS_3C_VIEW = "3c. Generate AutoPredict Jobs";

	public static final String AC_CPU_PROJECTIONS_4A_VIEW = "4a. AutoCalc CPU Projections";
	public static final String AC_IO_PROJECTIONS_4B_VIEW = "4b. AutoCalc IO Projections";
	public static final String AC_MEMORY_HEALTH_4C_VIEW = "4c. AutoCalc Memory Health";
	public static final String AC_FILESYSTEM_HEALTH_AND_RISK_4D_VIEW = "4d. AutoCalc Filesystem Health and Risk";
	public static final String AC_CPU_RISK_SCORES_4E_VIEW = "4e. AutoCalc CPU Risk Scores";
	public static final String AC_IO_RISK_SCORES_4F_VIEW = "4f. AutoCalc IO Risk Scores";

	// AUTOPREDICT
	public static final String AUTOPREDICT_ANALYSIS_5_VIEW = "5. AutoPredict Analysis";

	public static final String FINALIZE_ANALYSIS_SCORES_6_VIEW = "6. Finalize Analysis Scores";

	// Storage AUTOCALC
	public static final String STORE_UIDATA_CONTROLLER_10_VIEW = "10. Store UI Data Controller";
	public static final String STORE_INTO_AMDB_SYSTEMS_10_VIEW = "10. Store Into AMDB Systems";
	/**
	 * getStorageScriptState counts run log messages starting with this "10a." prefix, comparing
	 * case-insensitively.
	 */
	public static final String STORE_AC_INTO_AMDB_SYSTEMS_10A_VIEW = "10a. Store AC Into AMDB Systems";
	/**
	 * The "10b." prefix is counted by getStorageScriptState for the non-AutoCalc case.
	 */
	public static final String STORE_AP_INTO_AMDB_SYSTEMS_10B_VIEW = "10b. Store AP Into AMDB Systems";
	
	// Storage to External Reporting Data Services
	public static final String STORE_INTO_AMDB_SERVICES_11_VIEW = "11. Store Into AMDB Services";
	/**
	 * Only messages starting with "11A. PROCESS COMPLETE", case-insensitive, count as this step
	 * finishing.
	 */
	public static final String STORE_AC_INTO_AMDB_SERVICES_11A_VIEW = "11a. Store AC Into AMDB Services";
	public static final String STORE_AP_INTO_AMDB_SERVICES_11B_VIEW = "11b. Store AP Into AMDB Services";

	// Other
	public static final String RUN_ID = "run_id";

	public static final String WORK_ID = "work_id";
	/**
	 * Key read from the settings JSON in synchronizeScheduleStartTimeFromActiveMetrics.
	 */
	public static final String DAILY_RUN_START_TIME = "analyticalChooseTime";

	
	//
	// Static methods
	//

	public static void dispatchJob( String scriptCategory, String script, Map<String, Object> inputs, long delay ) throws Exception {
		logger.debug("Dispatching " + scriptCategory + "  " + script + " with delay of " + delay + " and " + (inputs == null? 0 : inputs.size()) + " inputs.");
		
		// A new client per call, stopped after the single send.
		RemoteClient rc = new RemoteClient( "data-job-q" );
		
		// Absolute epoch millis, not a delay: now 1,000,000 plus delay 5000 gives 1,005,000. A
		// delay of zero or less gives null, and the run-not-before key is then left out of the
		// message.
		Long runNotBefore = delay > 0 ? 
			new Date().getTime() + delay : 
			null;
			
		rc.sendText( buildDispatchMessage( scriptCategory, script, inputs, runNotBefore) , null );
		
		rc.stop();
	}
	
	public static void dispatchJobs( String scriptCategory, String script, List<Map<String, Object>> jobInputs, long delay ) throws Exception {

		RemoteClient rc = new RemoteClient( "data-job-q" );
		
		for ( Map<String, Object> inputs : jobInputs ) {
			logger.debug("Dispatching " + scriptCategory + "  " + script + " with delay of " + delay + " and " + ( inputs == null? 0 : inputs.size() ) + " inputs.");
			
			// Computed per job, so each job's time is taken when it is sent and later jobs get
			// later times.
			Long runNotBefore = delay > 0 ? new Date().getTime() + delay : null;
				
			try {
				// Pauses 7 ms before each send. A failed send or interrupted sleep is logged and
				// the loop moves on to the next job. jobInputs itself must not be null.
				Thread.sleep(7);
				rc.sendText(buildDispatchMessage(scriptCategory, script, inputs, runNotBefore), null);
			} catch (Exception ee) {
				logger.error("Error sending jobs", ee);
			}
		}

		rc.stop();
	}
	
	static String buildDispatchMessage( String scriptCategory, String script, Map<String, Object> inputs, Long runNotBefore ) {
		
		// {"category": "DAS Autocalc Runs", "view": "CPU Projections", "inputs": ( <mapOfObjects> ) }
		
		JSONObject request = new JSONObject();
		request.put( "request" , "execute-script" );
		
		JSONObject requestParams = new JSONObject();
		requestParams.put( "category", scriptCategory );
		requestParams.put( "view", script );
		if ( runNotBefore != null )
			requestParams.put( "run-not-before", runNotBefore );
		
		// Null or empty inputs leave the "inputs" key out entirely rather than sending an empty
		// object.
		if ( inputs != null && ! inputs.isEmpty() ) {
			JSONObject serializedInputs = new JSONObject();
			
			// input values are serialized as strings
			for ( Map.Entry<String, Object> entry : inputs.entrySet() ) {
				// Every value goes out as a string, and a null value becomes the text "null".
				serializedInputs.put( entry.getKey(), String.valueOf( entry.getValue() ) );
			}
			
			requestParams.put( "inputs", serializedInputs );
		}
		
		request.put( "requestParams", requestParams );
		
		return request.toJSONString();
	}

	public static void dispatchJobWithResponse(String scriptCategory, String script, Map<String, Object> inputs, long delay) throws Exception {
	}

	public static Map<String, ?> getWorkById( int workId ) throws InterruptedException {

		// Only the first row is read, and keys are lowercased column names. No match gives an
		// empty map, not null.
		TableData td = (TableData) App.getAppDatabaseDatasource().getAppDatasource().getSqlData("SELECT * from das_run_work where work_id=" + workId, null, new HashMap<String, Object>() );

		Map<String, Object> ret = new HashMap<String, Object>();

		if ( td.getRowCount() > 0 ) {
			//Populate the table data
			for ( int col = 0; col < td.getColumnCount(); col++ ) {
				ret.put( td.getColumnName( col ).toLowerCase(), td.getAt( 0, col ) );
			}
		}

		return ret;
	}

	/**
	 * This function returns the rows of a query on the das_run_work table.
	 * all rows that match the run_id and are not marks as complete
	 * @param run_id
	 * @return
	 * @throws Exception
	 */
	public static TableData getDASRunWorkRecords(int run_id) throws Exception {
		// return all rows that match the run_id and are not marks as complete
		SurveyorAPI s = new SurveyorAPI();

		// Any status other than 'complete' counts as outstanding.
		TableData workTable = s.getSqlData(App.getConfig().getAppDBDatasourceName(), "select * from das_run_work " +
					"where run_id=" + run_id + " and status <> 'complete'");
		return workTable; 
	}

	/**
	 * Find those systems that have multiple jobs with the type of work in this run
	 * @param runId
	 * @param workType
	 * @param workTable
	 */
	public static Map<String, List<String>> getMultiServiceSystems(int runId, String workType, TableData workTable) throws Exception {
		SurveyorAPI s = new SurveyorAPI();

		// The derived table needs an alias to be selectable. It keeps systems with more than one
		// not-complete row of this work type in the run.
		String query = "select system from ( " +
				"select system, COUNT(system) as count " +
				"from das_run_work " +
				"where run_id = " + runId +
				" and work_type = '" + escapeSqlLiteral(workType) + 
				"' and status <> 'complete' group by system ) as derivedTable where count > 1";

		TableData td = s.getSqlData(App.getConfig().getAppDBDatasourceName(), query);

		Map<String, List<String>> map = new HashMap<>();

		if (td.hasData()) {
			HashSet<String> systemNameSet = new HashSet<>();

			// copy into new set for quicker validity lookup
			for (int index = 0; index < td.getRowCount(); index++) {
				systemNameSet.add((String)td.getCell(index, "system"));
			}
			
			// add any systems and services validated previously to the returning map
			for (int index = 0; index < workTable.getRowCount(); index++) {
				
				String systemName = (String)workTable.getCell(index, "system");
				String workTypeName = (String)workTable.getCell(index, "work_type");
				
				// Only systems from the count query and rows of the same work type are kept. A
				// system listed there but absent from workTable does not appear. A service is
				// added once per matching workTable row, so repeated rows repeat it.
				if (systemNameSet.contains(systemName) && workTypeName.equals(workType)) {
					List<String> serviceNames = map.get(systemName);
					
					if (null == serviceNames) {
						serviceNames = new ArrayList<>();
						map.put(systemName, serviceNames);
					}
					
					serviceNames.add((String)workTable.getCell(index, "service"));
				}
			}
		}

		return map;
	}
	
	/**
	 * This function returns the number of rows on the das_run_work table
	 * matching the run id and the work type.  It returns two rows in a single
	 * column.  One holding the total count, the other holding the count of
	 * those that are NOT marked complete
	 *  
	 * @param run_id
	 * @param work_type
	 * @return
	 * @throws Exception
	 */
	public static TableData getDASRunWorkRecordCount(int run_id, String work_type) throws Exception {
		SurveyorAPI s = new SurveyorAPI();
		String escapedWorkType = escapeSqlLiteral(work_type);
				
		// Union all rather than union, so two equal counts still give two rows. Row 0 is the total
		// and row 1 the not-complete count; for example, 5 matching rows with 2 complete give 5,
		// then 3.
		TableData acWorkCounts = s.getSqlData(App.getConfig().getAppDBDatasourceName(), 
				"select count(*) from das_run_work where run_id=" + run_id + " and work_type='" + escapedWorkType + "' union all " +
				"select count(*) from das_run_work where run_id=" + run_id + " and work_type='" + escapedWorkType + "' AND status <> 'complete'");
		return acWorkCounts;
	}

	/**
	 * Counts the das_work_log messages of the run that start with the storage step
	 * prefix (10A/10B) and those that report the storage process as complete (11A/11B).
	 * 
	 * @param run_id
	 * @param acScript true for the AutoCalc storage scripts, false for the AutoPredict ones
	 * @return
	 * @throws Exception
	 */
	public static TableData getStorageScriptState(int run_id, boolean acScript) throws Exception {
		String sqlStr;
		if (acScript) {
			// Union all keeps both rows even when the counts match. Row 0 counts step-start
			// messages and row 1 completion messages. UPPER makes the prefix match
			// case-insensitive, and '.' is literal in LIKE.
			sqlStr = "select coalesce(count(*), 0) from das_work_log where run_id=" + run_id + " and UPPER(message) like '10A.%'" +
					"union all " +
					"select coalesce(count(*), 0) from das_work_log where run_id=" + run_id + " and UPPER(message) like '11A. PROCESS COMPLETE%'";
		}else {
			sqlStr = "select coalesce(count(*), 0) from das_work_log where run_id=" + run_id + " and UPPER(message) like '10B.%'" + 
					"union all " +
					"select coalesce(count(*), 0) from das_work_log where run_id=" + run_id + " and UPPER(message) like '11B. PROCESS COMPLETE%'";
		}

		SurveyorAPI s = new SurveyorAPI();

		return s.getSqlData(App.getConfig().getAppDBDatasourceName(), sqlStr);
	}

	/**
	 * Given a work ID, set it to complete
	 * @param workId
	 * @return
	 * @throws InterruptedException
	 */
	public static boolean setWorkCompleted( int workId ) throws InterruptedException {
		// Always returns true; the value does not reflect whether a row matched.
		boolean result = true;

		App.getAppDatabaseDatasource()
				.getAppDatasource()
				.getSqlData("UPDATE das_run_work SET status='complete' WHERE work_id=" + workId, null,
						new HashMap<String, Object>());

		return result;
	}

	/**
	 * Given a run ID, set it to complete and update the finished time.
	 * @param runId
	 * @return
	 * @throws InterruptedException
	 */
	public static boolean setRunCompleted( int runId ) throws InterruptedException {
		boolean result = true;

		App.getAppDatabaseDatasource()
				.getAppDatasource()
				.getSqlData("UPDATE das_runs SET state='complete', finished=" + new Date().getTime() + 
						" WHERE id =" + runId, null,
						new HashMap<String, Object>());

		return result;
	}
	
	/**
	 * Given a work id ,set it to the new status
	 * @param workId
	 * @param newStatus
	 * @return
	 * @throws InterruptedException
	 */
	public static boolean updateWorkStatus( int workId, String newStatus ) throws InterruptedException {
		boolean result = true;

		App.getAppDatabaseDatasource()
				.getAppDatasource()
				.getSqlData("UPDATE das_run_work set status='" + escapeSqlLiteral(newStatus) + "' where work_id=" + workId, null,
						new HashMap<String, Object>());

		return result;
	}
	
	/**
	 * Add a message to the das_work_log table
	 * @param runId
	 * @param workId
	 * @param message
	 * @throws InterruptedException
	 */
	public static void logWorkMessage( int runId, int workId, String message ) throws InterruptedException {

		if ( message != null ) {
			// Single quotes are removed, not doubled, so the stored text differs from the input. A
			// null message writes nothing.
			message = StringUtils.strReplace(message, "'", "");
			
			App.getAppDatabaseDatasource()
				.getAppDatasource()
				.getSqlData("insert into das_work_log ( run_id, work_id, ts, message) " +
						"values ( " + runId +  ", " + workId + ", " + new Date().getTime() + ", '" + message + "')", null,
						new HashMap<String, Object>());
		}
	}

	/**
	 * Checks if a given run ID is actually valid.  This entails it exists in the runs table
	 * and the state of the run is in_progress (complete runs shouldn't be referenced)
	 * @param run_id
	 * @return
	 */
	public static boolean validRunId( int run_id ) {
		boolean ret = false;
		try {
			// Only in-progress runs count. Any exception is logged and yields false.
			TableData td = (TableData)App.getAppDatabaseDatasource().getAppDatasource().getSqlData("SELECT * from das_runs where id=" + run_id + " AND state='in_progress'", null, new HashMap<String, Object>());

			ret = td != null && ! td.isEmpty();

		} catch ( Exception ie ) {
			logger.error( ie.getMessage() );
		}

		return ret;
	}

	/**
	 * Returns a reference to the App data-source containing 
	 * All of the autocalc run status and log tables.
	 * @return
	 */
	public static Datasource getAppDatasource() {

		return App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName());
	}

	/**
	 * Returns a reference to the AMDB database
	 * @return
	 */
	public static Datasource getAMDBDatasource() {

		return App.getData().getDatasourceByName(App.getConfig().getAMDBDatasourceName());
	}
	
	/**
	 * Returns a reference to the AutoPredict database
	 * @return
	 */
	public static Datasource getAPDatasource() {
		return App.getData().getDatasourceByName(App.getConfig().getTQAutoPredictDBDatasourceName());
	}

	/**
	 * Get the most recent daily run from the AppDB datasource.
	 * @return
	 */
	public static Map<String, ?> getCurrentDailyRunId() throws InterruptedException {

		Map<String, Object> ret = null;

		// Newest started first, so row 0 is the latest in-progress or complete run. The whole row
		// is returned with lowercase keys, or an empty map when there are no runs.
		TableData td = (TableData) App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName()).
				getSqlData("SELECT * FROM das_runs WHERE state='in_progress' OR state='complete' ORDER BY started DESC", null, new HashMap<String, Object>());

		ret = new HashMap<String, Object>();
		if ( td.getRowCount() > 0 ) {
			//Populate the table data
			for ( int col = 0; col < td.getColumnCount(); col++ ) {
				ret.put( td.getColumnName( col ).toLowerCase(), td.getAt( 0, col ) );
			}
		}

		return ret;
	}

	/**
	 * Instance method, unlike the rest of the class. An unknown metric path, or no support map,
	 * gives false.
	 */
	public boolean isSupported( String metricPath, AnObject system) {
		
		// Make sure the metric is supported for the specified system.
		
		// extract the supported metrics and systems from the datasource
		Map<String, Set<AnObject>> systemSupport = App.getData().getMetricSupport(ObjectType.SYSTEM);
		if (systemSupport != null) {
			
			// Determine if the metric path is supported at all by any system
			if (systemSupport.get(metricPath) == null) {
				return false;
			}
			
			// Determine if the specified system supports the metric
			boolean ret = systemSupport.get(metricPath).contains(system);
			return ret;
		}
		
		return false;
	}

	/**
	 * Prepares the result view datatable 
	 *
	 */
	public static TableData createTable() {

		TableData ret = new TableData("Messages");
		
		ret.addColumn("Type", String.class);
		ret.addColumn("Message", String.class);
		
		ret.addCellStyleScript("align='left'");
		
		return ret;
	}
	
	public static boolean isLeader() {
		return App.getDataService().isLeader();
	}
	
	public static boolean isBrokerConnected() {
		SurveyorDataService ds = App.getDataService();
		
		// No data service means not connected.
		if (ds == null) {
            return false;
        } else {
            return ds.isConnected();
        }
		
	}
	
	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Get whether the application database is connected.
	 * @return
	 */
	public static boolean isAppDBConnected() {

		Datasource ds = App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName());
		
		// Refreshing counts as connected, so a datasource mid-refresh is still usable here.
		return ds != null && 
				( ds.getStatus() == Datasource.Status.connected ||
				  ds.getStatus() == Datasource.Status.refreshing);
	}
	
	/**
	 * Get whether the AMDB datasource is connected
	 * @return
	 */
	public static boolean isAMDBConnected() {
		Datasource ds = App.getData().getDatasourceByName(App.getConfig().getAMDBDatasourceName());
		
		return ds != null && 
				( ds.getStatus() == Datasource.Status.connected ||
				  ds.getStatus() == Datasource.Status.refreshing);		
	}

	/**
	 * Find the schedule associated with the Daily Run events.
	 * @param ss
	 * @return
	 */
	public static ReportSchedule getDailyRunSchedule(ScheduleStore ss) {
		ReportSchedule sched = null;

		if (ss != null) {
			ScheduleCategory category = ss.getCategory(DAILY_RUN_CAT_NAME);

			if (category != null) {
				ReportSchedule rs = new ReportSchedule();

				rs.setCategory(category);
				rs.setName(START_DAILY_RUN_0_SCHEDULE);

				// Probe schedule matched by category and name. Null when the store, category or
				// schedule is absent.
				sched = ss.find(rs);
			}
		}
		return sched;
	}
	
	/**
	 * Get the non-internal datasources whose status is connected or refreshing.
	 * @return 
	 */
	public static Collection<Datasource> getOnlineWarehouseDatasources() {
		Collection<Datasource> ret = new HashSet<Datasource>();
		
		for(Datasource ds : App.getData().getDatasources().values()) {
			// Internal modules are skipped by exact name match before the status check.
			if (internalDASModuleNames.contains(ds.getModule().getName())) {
				continue;
			}
			if ( ds.getStatus() == Datasource.Status.connected 
					|| ds.getStatus() == Datasource.Status.refreshing) {
				ret.add(ds);
			}
		}
		
		return ret;
	}
	
	/**
	 * Determine if the specified collection of module names contains
	 * a name that is not one of the internal DAS modules.
	 * 
	 * @param modules
	 * @return
	 */
	public static boolean containsWarehouseModuleName( Collection<String> modules)
	{
		// True when any name is outside the internal list. Null or empty input gives false.
		boolean status = false;
		
		if( null != modules )
		{
			for( String module : modules )
			{
				if( !internalDASModuleNames.contains( module ))
				{
					status = true;
					
					break;
				}
			}
		}
		
		return status;
	}

	/**
	 * Get the expiration time from runs tables
	 * @return
	 */
	public static long getRunsTableExpirationTime() {
		int keepDays = App.getConfig().getRunsTableKeepDays();

		Calendar calendar = Calendar.getInstance();
		// Cutoff is now minus keepDays days in millis. For example, keepDays 30 gives the instant
		// 30 days ago; a negative value gives a future time.
		calendar.add(Calendar.DATE, -keepDays);

		return calendar.getTimeInMillis();
	}

	/**
	 * Get the expiration time from run work tables
	 * @return
	 */
	public static long getRunWorkTableExpirationTime() {
		int keepDays = App.getConfig().getRunWorkTableKeepDays();

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -keepDays);

		return calendar.getTimeInMillis();
	}
	
	/**
	 * Synchronize the started_time from active metrics
	 */
	public static void synchronizeScheduleStartTimeFromActiveMetrics() {
		
		logger.info( "Syncronizing daily run start time from ActiveMetrics.");

		String appSettings = "";

		SurveyorAPI s = new SurveyorAPI();

		try {
			// Reads the first cell of yesterday's data as the settings JSON string. An interrupted
			// read leaves it empty.
			TableData td = (TableData)s.getData( s.getObject( "catalog", "/offering_catalog"), 
					s.getMetric("/Schedule Start Time", "/offering_catalog" ),
					s.getInterval("Yesterday"));

			if (td != null && ! td.isEmpty()) { 
				appSettings = (String) td.getCell( 0, 0); 
			}
		} catch ( InterruptedException e ) { logger.error("The view does not exist."); }


		String newStartTime = "";
		
		logger.debug( "Application Settings:" + appSettings );

		try {
			// An empty or non-JSON settings string throws here. newStartTime then stays empty and
			// the error branch below runs.
			JSONObject jsonAppSettings = (JSONObject) new JSONParser().parse(appSettings);

			// A missing key yields null, which also leads to the error branch.
			newStartTime = (String) jsonAppSettings.get( DASUtils.DAILY_RUN_START_TIME );
		} catch ( Exception e ) {
			logger.warn( "Unable to parse application settings JSON string from database.", e );
		}

		if ( null != newStartTime && ! newStartTime.isEmpty() ) {
			
			// Config and warehouse refresh happen only when the schedule time actually changed.
			if(updateDailyRunScheduleStartTime( newStartTime ))
			{
				App.getConfig().setRefreshStartTime(newStartTime);

				for(Datasource ds : getOnlineWarehouseDatasources()){
					ds.refresh(false);
				}
			}
		}
			else {
			logger.error("Could not get updated start time string.");
		}

	}

	/**
	 * Change the daily run schedule's run time to the updated "newStartTime" AM string.
	 * @param newStartTime The updated AM common start time string.
	 * @return Whether the schedule was updated.
	 */
	public static boolean updateDailyRunScheduleStartTime( String newStartTime ) {
		ScheduleStore ss = App.getScheduleStore();
		
		ReportSchedule sched = DASUtils.getDailyRunSchedule(ss);
		
		if (sched != null) {
			// An unchanged time returns false without updating the store or raising an event.
			if( newStartTime.equals( sched.getRunTime()) )
			{
				return false;
			}
			else
			{
				sched.setRunTime( newStartTime );
				
				ss.update( sched );
				
				Events.throwEventAsynch(new ScheduleViewUpdateEvent( sched ));
				
				logger.debug("The daily run start time has been updated...");
				
				return true;
			}
		} else {
			logger.error("The view does not exist.");
			
			return false;
		}
	}

	/**
	 * For a given RUN ID, extract all of the systems from the das_run_work table
	 * and for each one, add the system object to the AppDB.
	 * 
	 * @param runId
	 * @throws InterruptedException 
	 */
	public static void populateAppDbWithSystems( int runId ) throws InterruptedException, SQLException {

		TableData td = (TableData) App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName()).
				getSqlData("SELECT system FROM das_run_work WHERE run_id = " + runId, null, new HashMap<String, Object>());
		
		Datasource appDs = DASUtils.getAppDatasource();
		Connection conn = null;
		DataStorer ds = new DataStorer();
		ObjectType type = AppDatabaseDatasource.buildObjectType("/system");
		int addedCount = 0;
		try {
			conn = AppDatabaseConnector.getConnection();
			// Autocommit is off so all system inserts commit together, or are rolled back together
			// on an SQLException.
			conn.setAutoCommit(false);
			
			Integer objectTypeId = ds.getObjectTypeId(conn, type, true);

			for (int i = 0; i < td.getRowCount(); i++) {
				String sysName = (String) td.getRow(i).get(0);

				if (sysName != null) {
					// Names are trimmed before lookup and insert, so padded and unpadded names map
					// to one object.
					sysName = sysName.trim();
					
					AnObject sys = appDs.getObject(type, sysName);

					if (sys == null) {
						ds
								.getObjectId(conn, objectTypeId, type, new AnObject(sysName, type), true,
										false);
						
						addedCount++;
					}
				}
			}
		
			conn.commit();
			
			// The app datasource is refreshed only when at least one system was added.
			if ( addedCount > 0 ) {
				(new AppDatabaseDatasource()).dsRefresh(null); 
			}
			
		} catch( SQLException e ) {
			
			logger.debug( e.getMessage(), e);
			logger.error( e.getMessage() );
			
			if ( conn != null ) {
				conn.rollback();
			}
			
			throw e;
		} catch( Exception e ) {
			
			logger.debug( e.getMessage(), e);
			logger.error( e.getMessage() );
			
		
		} finally {
			DBUtils.closeResource(conn, logger);
		}

	}

	/**
	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
	 */
	private static String escapeSqlLiteral( String value ) {
		// Doubles each quote, e.g. it's becomes it''s. Null stays null, which string concatenation
		// then renders as the text null.
		return value == null ? null : value.replace("'", "''");
	}

}
