/*
 * Turns the work records of the current daily run into dispatched analysis jobs, and returns a
 * table of (type, message) rows describing what happened. evaluateEx evaluates the first input as
 * a service table, or uses an empty table if that fails, then hands it to generateDailyJobs
 * together with a live DASUtilsProxyImpl. generateDailyJobs checks broker, AMDB, AppDB and run id
 * in that order, reads the run's work records, and builds lookups of hours and efficiency
 * thresholds per service. It then counts AP rows, builds one input map per AC row, and dispatches
 * one AP policy job, one batch of AC jobs and a UI store controller job. Every message goes
 * through logMessage, which both adds a row and writes to the shared logger.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Function registered under NAME that schedules the per-run analysis scripts; the only state it
 * holds is the logger.
 */
public class DasGenerateDailyJobsFunction extends SimpleFunction
{
    public static final String RUN_ID="run_id";
    public static final String NAME = "das-generate-daily-jobs";

    /**
     * A single logger is used both for message rows and for the threshold parse warnings in
     * getEfficiencyThresholdFromServices.
     */
    private final Logger logger = DASUtils.getLogger();

    /**
     * The message constants are appended directly to the view name, so each one starts with its
     * own separator (": " or a space).
     */
    public static final String AMDB_IS_DISCONNECTED_MSG= ": Aborting because ActiveMetrics datasource is not connected."; 
    public static final String APPDB_IS_DISCONNECTED_MSG= ": Aborting because Application datasource is not connected."; 
    public static final String BROKER_IS_DISCONNECTED_MSG= ": Not connected to broker. Aborting";  
    public static final String APPDB_INVALID_RUNID_MSG= ": Aborting because no daily run is in progress";  
    public static final String WORK_REC_ERROR_MSG= ": Unable to retrieve records from the DAS run work table";  
    public static final String NO_WORK_RECS_MSG= ": Exiting because daily run has no work records";  
    public static final String NO_AP_ANALYSIS_MSG= ": No AutoPredict TPI analysis required";  
    public static final String AP_JOBS_DISPATCHED_MSG= " AutoPredict jobs will be dispatched after AutoPredict analysis is complete";  
    public static final String NO_AC_ANALYSIS_MSG= ": No AutoCalc analysis required";  
    public static final String AC_JOBS_DISPATCHED_MSG= " AutoCalc jobs have been dispatched";  
    public static final String COULD_NOT_DISPATCH_MSG= ": Could not dispatch: ";  

    public DasGenerateDailyJobsFunction(List<Function> inputs, Map<String, PropertyDef> props,
            FunctionDef def) {
        super(inputs, props, def);
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        // The same capability check runs again inside generateDailyJobs, so calls made straight to
        // that public method are checked too.
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        TableData serviceTable = null;
        try
        {
            // Any failure here, including a result that is not a TableData, is caught, and the run
            // continues with an empty service table. In that case every service gets the 0..24
            // hours and the default threshold.
            serviceTable=(TableData)this.inputs.get(0).evaluate(evalContext, this.getViewLogger());
        }
        catch(Exception e)
        { 
            serviceTable=new TableData("");
            String view = (String)evalContext.get("view");
            logMessage(serviceTable, "INFO", view + ": Missing service table input: All service hours defaulting to: 0..24",e);          
        }

        // The proxy is a parameter of generateDailyJobs, so connectivity checks, work-record reads
        // and dispatch can all be supplied by another DASUtilsProxy implementation.
        return generateDailyJobs(evalContext, serviceTable, new DASUtilsProxyImpl(), this.getViewLogger());
    }
    
    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
    {
        // Adds no runtime requirements beyond those of the superclass.
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        return ret;
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    /**
     * Connectivity problems, work-record read errors and dispatch errors become rows in the
     * returned table rather than exceptions. A FATAL row means nothing was dispatched.
     */
    public TableData generateDailyJobs(Map<String,Object> evalContext, TableData serviceTable, DASUtilsProxy dasUtilsProxy, ViewLogger vl)  
    {
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        TableData ret = dasUtilsProxy.createTable(); 
        String view = (String)evalContext.get("view");
        String category = (String)evalContext.get("category");

        //does not check if leader

        //is broker up?
        if (!dasUtilsProxy.isBrokerConnected())
        {
            // The first failed check returns at once with a single FATAL row, so later checks and
            // all dispatching are skipped.
            return logMessage(ret, "FATAL",view+BROKER_IS_DISCONNECTED_MSG);
        }
        //is amdb up?
        if (!dasUtilsProxy.isAMDBConnected())
        {
            return logMessage(ret, "FATAL",view+AMDB_IS_DISCONNECTED_MSG);
        }
        //is appdb up?
        if (!dasUtilsProxy.isAppDBConnected())
        {
            return logMessage(ret, "FATAL",view+APPDB_IS_DISCONNECTED_MSG);
        }
        //is daily run in progress?
        Integer run_id = (Integer)evalContext.get(RUN_ID);
        // The run id is read from the context under "run_id", and the proxy decides whether it
        // names a daily run that is in progress.
        if (!dasUtilsProxy.validRunId(run_id))
        {
            return logMessage(ret, "FATAL",view+APPDB_INVALID_RUNID_MSG);
        }
        //get work (and exit if errors or no work) *************
        TableData workTable = null;
        Map<String, List<String>> acMultiServiceSystems = null; // Map of System Names -> List of Service Names for AC Systems that are in multiple services.
        
        try
        {
            workTable = dasUtilsProxy.getDASRunWorkRecords(run_id);
            // Multi-service systems are computed for work type "AC" from the table just fetched.
            // An exception from either call returns a FATAL row.
            acMultiServiceSystems = dasUtilsProxy.getMultiServiceSystems(run_id, "AC", workTable);
        }
        catch(Exception e)
        {
            return logMessage(ret, "FATAL",view+WORK_REC_ERROR_MSG,e);
        }
        // Having no work ends the call with an INFO row, not a FATAL one.
        if ((null == workTable) || (workTable.isEmpty()))
        {
            return logMessage(ret, "INFO",view+NO_WORK_RECS_MSG);
        }

        // Both lookups are keyed by the "Service" column, and when a service name repeats, the
        // last row wins. Values are kept as "lower..upper" style strings.
        Map<String, String> serviceHoursMap = new HashMap<String,String>();
        for(int rowIndex=0; rowIndex<serviceTable.getRowCount(); rowIndex++)
        {
            String serviceName = (String)serviceTable.getCell(rowIndex, "Service");
            String serviceHours = (String)serviceTable.getCell(rowIndex, "ServiceHours");
            serviceHoursMap.put(serviceName, serviceHours);
        }
        
        Map<String, String> efficiencyThresholdMap = new HashMap<String,String>();
        for(int rowIndex=0; rowIndex<serviceTable.getRowCount(); rowIndex++)
        {
            String serviceName = (String)serviceTable.getCell(rowIndex, "Service");
            String efficiencyThreshold = (String)serviceTable.getCell(rowIndex, "EfficiencyThreshold");
            efficiencyThresholdMap.put(serviceName, efficiencyThreshold);
        }

        // AP rows are only counted, because AP work is started by one policy-generation job for
        // the whole run. Each AC row, by contrast, gets its own input map.
        int acJobCount=0, apJobCount=0;
        List<Map<String,Object>> acJobInputs = new ArrayList<Map<String,Object>>(); // Input records to send to AC script with job dispatch all at once
            
        //count AP work and collect AC job inputs
        for(int rowIndex=0; rowIndex<workTable.getRowCount(); rowIndex++ )
        {
            //check worktype -- skip AP items
            String workType = (String)workTable.getCell(rowIndex, "work_type");
            if ("AP".equals(workType))
            {
                //not an error
                apJobCount++;
                continue;
            }
            
            //create growth -- convert annual growth percentage to monthly growth percentage
            Double growth = (Double)workTable.getCell(rowIndex, "growth");
            // Compounds the annual rate down to a monthly rate: 100*((1+g/100)^(1/12)-1). For
            // example, g=12.0 gives 1.12^(1/12)=1.00949, so the monthly rate is about 0.949 rather
            // than 1.0.
            Double monthlyGrowth = 100.0*(Math.pow((growth/100.0)+1.0, 1.0/12.0)-1.0);

            //create hours (default if needed)
            String serviceName = (String)workTable.getCell(rowIndex, "service");
            // A service missing from the service table, or a missing table altogether, falls back
            // to the whole day, "0..24".
            String serviceHours = serviceHoursMap.get(serviceName);
            if (null == serviceHours)
            {
                serviceHours = "0..24";
            }

            //check for multi-service systems
            String systemName = (String)workTable.getCell(rowIndex, "system");
            // If the system belongs to several AC services, the widest range across all of them is
            // used instead of the row's own service threshold.
            List<String> serviceNames = acMultiServiceSystems.get(systemName);
            String efficiencyThreshold = null;
            if (null != serviceNames)
            {
                efficiencyThreshold = getEfficiencyThresholdFromServices(serviceNames, efficiencyThresholdMap);
            }
            else
            {
                efficiencyThreshold = efficiencyThresholdMap.get(serviceName);
                if (null == efficiencyThreshold)
                {
                    // The default range has the same "lower..upper" form, built from the
                    // DasCalculateEfficiency constants.
                    efficiencyThreshold = DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD+".."+DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD;
                }
            }
            Map<String,Object> jobInput = new HashMap<String,Object>();
            jobInput.put("run_id", run_id);
            jobInput.put("service", serviceName);
            jobInput.put("efficiency_threshold", efficiencyThreshold);
            // The job targets the system by the path "/system:" followed by the system name.
            jobInput.put("object", "/system:"+systemName);
            jobInput.put("growth", monthlyGrowth);
            jobInput.put("hours", serviceHours);
            // The work_id ties each AC job back to its work record.
            jobInput.put("work_id", workTable.getCell(rowIndex, "work_id"));

            //count job and keep its input for the combined dispatch
            {
                acJobCount++;
                acJobInputs.add(jobInput);
            }
        }
        
        //dispatch summary message / jobs
        if (0==apJobCount)
        {
            // Having no AP or no AC work is reported as INFO and is not treated as an error.
            logMessage(ret, "INFO",view+NO_AP_ANALYSIS_MSG);  
        }
        else
        {
            logMessage(ret, "INFO",view+": "+apJobCount+AP_JOBS_DISPATCHED_MSG);
            final String scriptName = "3a. Generate AutoPredict Policies";
            try
            {
                Map<String,Object> jobInput = new HashMap<String,Object>();
                jobInput.put("run_id", run_id);
                // The AP job carries only run_id and is dispatched with 0L. If it fails, an ERROR
                // row is added and processing still moves on to AC.
                dasUtilsProxy.dispatchJob(category,scriptName, jobInput, 0L);                                   
            }
            catch (Exception e)  
            {
                logMessage(ret, "ERROR",view+COULD_NOT_DISPATCH_MSG+scriptName,e);  
            }
        }            
        if (0==acJobCount)
        {
            logMessage(ret, "INFO",view+NO_AC_ANALYSIS_MSG);      
        }
        else
        {
            boolean jobsWereDispatched = true; // Assume job(s) dispatched correctly.
            final String scriptName = "4a. AutoCalc CPU Projections";
            
            try
            {
                // All AC inputs are dispatched in one call. The success row is added only if that
                // call did not throw.
                dasUtilsProxy.dispatchJobs(category, scriptName, acJobInputs, 0L);
            }
            catch (Exception e)
            {
                jobsWereDispatched = false;
                logMessage(ret, "ERROR", view + COULD_NOT_DISPATCH_MSG + scriptName,e);
            }
            
            if (jobsWereDispatched)
                logMessage(ret, "INFO", view + ": " + acJobCount+AC_JOBS_DISPATCHED_MSG);
        }

        // Start an instance of the UI Store Controller script if any AC or AP systems have been found.
        if (((acJobCount > 0) || (apJobCount > 0)))
        {
            // The controller is dispatched whenever any AP or AC rows exist, even if one of the
            // dispatches above failed.
            final String scriptName = "10. Store UI Data Controller";

            try
            {
                Map<String,Object> jobInputs = new HashMap<String,Object>();
                jobInputs.put("run_id", run_id);
                
                // Send the work_id associated with the last workTable row to the UI Store Controller.
                Integer work_id = (Integer)workTable.getCell(workTable.getRowCount() - 1 , "work_id"); 
                jobInputs.put("work_id", work_id);
                
                // The UI Store Controller runs after all of the AC and AP analysis has been done. The more systems there are,
                // the more time the analysis should take, so the delay grows with the job count.
                int delayInMinutes;
                int totalJobCount = acJobCount + apJobCount;
                // The total job count is bucketed into a delay. For example, 80 jobs give 1
                // minute, 300 give 2, 1000 give 3 and 1001 give 5. The delay travels as the
                // "delay" input, while the dispatch argument stays 0L.
                if (totalJobCount <= 100)
                    delayInMinutes = 1;
                else if (totalJobCount <= 500)
                    delayInMinutes = 2;
                else if (totalJobCount <= 1000)
                    delayInMinutes = 3;
                else
                    delayInMinutes = 5; 
                
                jobInputs.put("delay", delayInMinutes);
                dasUtilsProxy.dispatchJob(category, scriptName, jobInputs, 0L);                                   
            }
            catch (Exception e)  
            {
                logMessage(ret, "ERROR",view+COULD_NOT_DISPATCH_MSG+scriptName,e);  
            }
        }
        

        return ret;
    }
    
    /**
     * Merges the thresholds of several services by taking the smallest lower bound and the largest
     * upper bound. For example, "60..80" and "50..75" give "50..80". Because the starting values
     * are 100 and 0, an empty list returns "100..0".
     */
    private String getEfficiencyThresholdFromServices(List<String> serviceNames, Map<String, String> efficiencyThresholdMap)
    {
        int minLowerThreshold = 100;
        int maxUpperThreshold = 0;
        
        for(String service : serviceNames)
        {
            String efficiencyThreshold = efficiencyThresholdMap.get(service);
            if (null == efficiencyThreshold)
            {
                efficiencyThreshold = DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD+".."+DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD;
            }

            //Parse the efficiency threshold strings to find minimum and maximum threshold values.
            int lowerThreshold = DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD;
            int upperThreshold = DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD;
            
            try
            {
                // Splits on a literal "..". A string without ".." fails at splitStr[1], and a
                // non-integer fails in parseInt. Either way only that service is affected, and any
                // bound not yet parsed keeps its default.
                String[] splitStr = efficiencyThreshold.split("\\.\\.");
    
                lowerThreshold = Integer.parseInt(splitStr[0].trim());
                upperThreshold = Integer.parseInt(splitStr[1].trim());
            }
            catch(Exception e)
            {
                // Default to the system defaults if the string isn't parsed properly.
                logger.warn("Couldn't parse efficiency threshold string for service: \"" + service + "\" - Using default for the service.");
            }

            if (lowerThreshold < minLowerThreshold)
            {
                minLowerThreshold = lowerThreshold;
            }
                                
            if (upperThreshold > maxUpperThreshold)
            {
                maxUpperThreshold = upperThreshold;
            }
        }
                
        return minLowerThreshold+".."+maxUpperThreshold;
    }

    /**
     * Adds a (type, message) row and logs the message. INFO is logged at debug level and every
     * other type at error level, with the throwable when one is given. The same table is returned
     * so callers can return straight from the call.
     */
    private TableData logMessage(TableData messageTable, String type, String message, Throwable t)
    {
        messageTable.addRow(Arrays.asList(type,message));
        if ("INFO".equalsIgnoreCase(type))
        {
            if (null == t)
            {
                logger.debug(message);
            }
            else
            {
                logger.debug(message, t);
            }
        }
        else
        {
            if (null == t)
            {
                logger.error(message);
            }
            else
            {
                logger.error(message, t);
            }
        }
        return messageTable;
    }
    /**
     * Convenience overload for messages that have no exception.
     */
    private TableData logMessage(TableData messageTable, String type, String message)
    {
        return logMessage(messageTable, type, message, null);
    }
    
}
