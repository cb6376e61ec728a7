/*
 * Starts a new daily run and returns a table of (type, message) rows describing the outcome.
 * evaluateEx reads the service table input, falling back to an empty table, and takes the broker,
 * database and leader status from DASUtils. startDailyRun can also be called directly with those
 * values supplied. After the connectivity checks and the offerings import, only the leader touches
 * the application database. It cancels in-progress runs, clears the work tables, deletes expired
 * runs, inserts a new in_progress run, and records AP and AC work rows for each eligible system of
 * each service. If no work was recorded, a placeholder complete row is written and the run is
 * marked completed; otherwise the systems are populated and "2. Wait for Data Availability" is
 * dispatched.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.Offerings;

import groovy.sql.GroovyRowResult;
import groovy.sql.Sql;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DasStartDailyRunFunction extends SimpleFunction
{

    /**
     * Runtime option whose values are "user" or "schedule" (see getRuntimeRequirements). It is
     * stored as started_from in the new run row.
     */
    public static final String RUN_TYPE = "run_type"; 
    public static final String NAME = "das-start-daily-run";
    
    public DasStartDailyRunFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    /**
     * Adds a row only; callers log separately when they want a log entry.
     */
    private void addMessage(TableData td, String type, String msg)
    {
        td.addRow(Arrays.asList(type, msg));
    }
    
    /**
     * Reads the comma-separated "model.export.modules" property, trimming and lowercasing each
     * name, so " Foo, BAR" becomes {"foo","bar"}. A missing or empty property gives an empty set,
     * which means no system qualifies for AP.
     */
    private Collection<String> getAPSupportedModuleNames()
    {
        Set<String> supportedModules = new HashSet<String>();

        String modelExportModules = App.getProperties().getProperty("model.export.modules");

        if ((null != modelExportModules) && (! modelExportModules.isEmpty()))
        {
            String moduleNames[] = modelExportModules.split(",");

            for (String s : moduleNames)
            {
                supportedModules.add(s.trim().toLowerCase());
            }
        }

        return supportedModules;
    }
    
    // This returns true if any of the systemModules in the 'systemModules' list of modules is found AND it's a module that
    // AP supports.
    private boolean containsAPModuleName(Collection<String> apSupportedModules, Collection<String> systemModules)
    {
        // Matching is case-insensitive: the supported names were already lowercased, and each
        // system module is lowercased here. An empty module list returns false.
        boolean status = false;
        
        for (String module : systemModules)
        {
            if (apSupportedModules.contains(module.toLowerCase()))
            {
                status = true;
                break;
            }
        }
        
        return status;
    }
    
    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        
        TableData serviceTable = null;
        
        try
        {
            // Unlike in the job generator, a failure here is silent, and the empty table leads to
            // a run that contains only the placeholder work row.
            serviceTable=(TableData)this.inputs.get(0).evaluate(evalContext, this.getViewLogger());
        }
        catch(Exception e)
        {
            serviceTable = new TableData("");
        }
        
        // Connection status and leadership are sampled once, before any work begins.
        return startDailyRun(evalContext, serviceTable, new Offerings(), DASUtils.isAMDBConnected(), DASUtils.isAppDBConnected(), DASUtils.isBrokerConnected(), DASUtils.isLeader(), this.getViewLogger());
    }

    public TableData startDailyRun(Map<String,Object> evalContext, TableData serviceTable, Offerings offeringsImporter, boolean isAMDBConnected, boolean isAppDBConnected, boolean isBrokerConnected, boolean isLeader, ViewLogger vl)  
    {
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        String view = (String)evalContext.get("view");
        String category = (String)evalContext.get("category");
        Logger logger = DASUtils.getLogger();
        TableData ret = DASUtils.createTable();

        // Broker loss is reported first. A database failure reports both database flags in a
        // single message.
        if (!isBrokerConnected)
        {
            String msg = "Not connected to broker. Aborting";
            addMessage(ret, "FATAL", msg);
            logger.error(view + ": " + msg);
            return ret;
        }
        
        if (!isAppDBConnected || !isAMDBConnected)
        {
            String msg = "amdb-connected=" + isAMDBConnected + ", app-db-connected=" + isAppDBConnected;
            logger.error(view + ": Aborting because " + msg);
            addMessage(ret, "FATAL", view + ": Aborting because " + msg);
            return ret;            
        }

        try
        {
            // The offerings import runs before the leader check, so non-leaders also synchronise.
            // A failed import only adds a WARN row and does not stop the run.
            offeringsImporter.importOfferings();
            addMessage(ret, "INFO", "Offerings Synchronization Complete.");
        }
        catch (Exception e)
        {
            addMessage(ret, "WARN", "Could not import offerings: " + e.getMessage());
            logger.warn(view + ": Could not import offerings: " + e.getMessage());
        }

        // Non-leaders stop here, so only the leader reads or changes the run tables.
        if (!isLeader)
        {
            String msg = "This DAS is not the leader. Exiting";
            addMessage(ret, "INFO", msg);
            logger.debug(view + ": " + msg);
            return ret;
        }
        
        Connection conn = null;
        Sql sql = null;
        String runType = (String)evalContext.get(RUN_TYPE);
        int newRunId = -1;
        
        try
        {
            // A direct connection to the application datasource is used for all the SQL below and
            // is closed in the finally block.
            conn = ((SqlDatasource)DASUtils.getAppDatasource()).createConnectionDirectly();
            
            sql = new Sql(conn);
            
            Calendar cal = Calendar.getInstance();

            String abortReason= null;
            // Only scheduled runs are refused while a run started on the same day of the month is
            // in progress; user runs go ahead and cancel it. The comparison uses the day-of-month
            // field only.
            if ("schedule".equalsIgnoreCase(runType))
            {
                // firstRow looks at just one in_progress row.
                GroovyRowResult row= sql.firstRow("SELECT * FROM das_runs WHERE state='in_progress'");
                if (row != null)
                {
                    long today= cal.get(Calendar.DAY_OF_MONTH);
                    
                    cal.setTimeInMillis((Long)row.get("started"));
                    long runDay= cal.get(Calendar.DAY_OF_MONTH);
                    
                    logger.debug("today=" + today + ", runDay=" + runDay);
                    
                    if (today==runDay)
                        abortReason= "Cannot schedule a run for today whilst a run for today in progress. Aborting";
                }
            }
            
            // The abort happens before any table is changed.
            if (abortReason!=null)
            {
                addMessage(ret, "ABORT",  abortReason);
                logger.warn(view + ": " + abortReason);
                return ret;
            }
            
            // Set all current "in_progress" runs to "cancelled" in the das_runs table
            int numCancelled= sql.executeUpdate("UPDATE das_runs SET state='cancelled' WHERE state='in_progress'");
            // Reports how many runs were moved from in_progress to cancelled.
            addMessage(ret, "INFO", numCancelled + " daily run cancelled");
            
            // Remove completed work records
            sql.execute("DELETE FROM das_run_work WHERE status = 'complete'");            
            // Clean up the work log
            sql.execute("DELETE FROM das_work_log");
                        
            // Remove remaining work records and delete any runs older than the configured expiration time
            long runsExpirationTime = DASUtils.getRunsTableExpirationTime();
            // All remaining work rows are removed, then any run started before the expiration time
            // from DASUtils is deleted; that value is concatenated into the SQL.
            sql.execute("delete from das_run_work");
            sql.execute("DELETE FROM das_runs RUNS   WHERE  RUNS.started < " + runsExpirationTime ); 

            Calendar yesterdayCal= Calendar.getInstance();
            // analysis_date starts from the time 24 hours ago, with its hour, second and
            // millisecond fields set to zero.
            yesterdayCal.setTime(new Date(System.currentTimeMillis()-86400000L));
            yesterdayCal.set(Calendar.MILLISECOND, 0);
            yesterdayCal.set(Calendar.SECOND, 0);
            yesterdayCal.set(Calendar.HOUR_OF_DAY, 0);            
            Date yesterday= yesterdayCal.getTime();
            
            // Create a new entry in the das_runs table started with a state of 'in_progress'
            String insert =
                    "INSERT INTO das_runs "
                    + "( started, finished, analysis_date, started_from, state)  VALUES ("
                    + new Date().getTime() + "," + -1 + "," + yesterday.getTime() + ",?,'in_progress')";

            // executeInsert returns the generated keys, and the first key of the first row is
            // taken as the new run id. runType goes through String.valueOf before it is bound.
            newRunId = (Integer) sql.executeInsert(insert, Arrays.<Object>asList(String.valueOf(runType))).get(0).get(0);
            addMessage(ret, "INFO", "New " + runType + " Daily Run Created with id " + newRunId);
            
            // Record the work for each service
            int tpiCount = 0;
            int nonTpiCount = 0;

            Collection<String> apSupportedModules = getAPSupportedModuleNames();
            
            // Each service row is resolved to a group by name. A name that does not resolve to a
            // service group gets a WARN row and is skipped.
            for (Iterator<List<?>> it = serviceTable.iterator(); it.hasNext();)
            {
                TableRow row = (TableRow) it.next();
                String serviceName = (String) row.getAt("Service");
                AnGroup service = (AnGroup) App.getGroups().getGroupByName(serviceName);
                        
                if (service == null)
                {
                    addMessage(ret, "WARN", "The service " + serviceName + " is not a service group");
                    logger.warn("The service " + serviceName + " is not a service group");
                    continue;
                }
                        
                Collection<AnObject> serviceSystems = service.getDescendants(ObjectType.SYSTEM, true, true);
                
                if (serviceSystems.isEmpty())
                    addMessage(ret, "WARN", "The service " + serviceName + " has no systems defined");
                else
                    addMessage(
                            ret,
                            "INFO",
                            "Creating work for service: " + serviceName + " with " + serviceSystems.size() + " systems");
                
                for (AnObject system : serviceSystems)
                {
                    // GrowthRate is read from the service row. A missing value is stored as null,
                    // while a non-numeric value throws and ends the whole run through the outer
                    // catch, after the run row has already been inserted.
                    String growth = (String)row.getAt("GrowthRate");
                    Double growthValue = (growth == null) ? null : Double.valueOf(growth.trim());
                    
                    // Only add das_run_work records for available *warehouse* systems (for either AP or AC support).
                    // Other systems are reported as a warning and skipped.
                    
                    Collection<String> systemModules = (Collection<String>)system.getProperty("modules");

                    // Systems that are Unavailable, or that have no warehouse module, get a WARN
                    // row and receive no work.
                    if ((system instanceof Unavailable) || (! DASUtils.containsWarehouseModuleName(systemModules)))
                    {
                        addMessage(ret, "WARN", "The system '" + system + "' in '" + service + "' is unavailable - ignoring");
                    }
                    else
                    {
                        // The AP and NonAP columns must equal the exact string "true". One system
                        // can receive both an AP row and an AC row.
                        if ("true".equals(row.getAt("AP")))
                        {
                            // Don't record AP jobs for systems that have no module supported by AP.
                            
                            if (! containsAPModuleName(apSupportedModules, systemModules))
                            {
                                logger.debug("System '" + system + "' in '" + service + "' does not support AP - ignoring");                                
                            }
                            else
                            {
                                String tpiStr=  "INSERT INTO das_run_work " +
                                        "( run_id, service, system, work_type, growth, status) VALUES (" + 
                                        "?,?,?, 'AP', ?, 'submitted')";
                                sql.executeInsert(tpiStr, Arrays.<Object>asList(newRunId, service.getName(), system.getName(), growthValue));
                                tpiCount++;                            
                            }
                        }

                        // Put all of a system's work in the work table with a status of 'submitted'
                        if ("true".equals(row.getAt("NonAP")))
                        {
                            String nonTpiStr=  
                                "INSERT INTO das_run_work "
                                    + "( run_id, service, system, work_type, growth, status) VALUES ( "+
                                "?,?,?, 'AC', ?, 'submitted')";
                                sql.executeInsert(nonTpiStr, Arrays.<Object>asList(newRunId, service.getName(), system.getName(), growthValue));
                            nonTpiCount++;
                        }
                    }
                }
            }
            
            addMessage(ret, "INFO", tpiCount + " TPI and " + nonTpiCount + " non-TPI work entries created");
            // Check if any work was done, add a placeholder record and exit if not
            if (tpiCount==0 && nonTpiCount==0) {
                String insSql =
                        "INSERT INTO das_run_work "
                            + "( run_id, service, system, work_type, growth, status) VALUES ("+
                        newRunId+ ",'_none_','_none_', 'AP', 0.0, 'complete')";
                int workId= (Integer) sql.executeInsert(insSql).get(0).get(0);
            
                String msg = "The daily run contains no services with valid systems.";
                DASUtils.logWorkMessage(newRunId, workId, msg);
                logger.warn(msg);
                addMessage(ret, "WARN", msg);
                addMessage(ret, "INFO", "Daily Run is complete");
                
                DASUtils.setRunCompleted(newRunId);
            }
            else
            {
                // populate the application database with the systems in this daily run
                DASUtils.populateAppDbWithSystems(newRunId);    
                
                // Dispatch the next script
                addMessage(ret, "INFO", "Dispatching next script: 2. Wait for Data Availability");
                logger.info(view + ": New " + runType + " Daily Run Created with id=" + newRunId);
                Map<String,Object> params = new HashMap<String,Object>();
                params.put("run_id", newRunId);
                // The next script receives only the run id, with 2 * 1000L passed as the last
                // dispatch argument.
                DASUtils.dispatchJob(category, "2. Wait for Data Availability", params, 2 * 1000L);            
            }
        }
        catch (Exception e)
        {
            // Any failure in the database steps becomes an ERROR row. Statements that already ran
            // are not undone by this catch.
            logger.warn("Could not start Daily Run: " + e.getMessage());
            addMessage(ret, "ERROR", "Could not start Daily Run: " + e.getMessage());
        }
        finally
        {
            // Errors while closing the Sql object are ignored, and the connection is still closed
            // through DBUtils.
            if (sql != null)
            {
                try
                {
                    sql.close();
                }
                catch (Exception e)
                {
                    // ignored
                }
            }
            DBUtils.closeResource(conn, logger);
        }
        return ret;
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
    {
        // Declares a single option-type requirement, run_type, with the options "user" and
        // "schedule". The set returned replaces the superclass requirements instead of extending
        // them.
        PropertyDef pd= new PropertyDef(RUN_TYPE, PropertyDef.TYPE_OPTION);
        Set<String> options= new HashSet<String>();
        options.add("user");
        options.add("schedule");
        pd.setOptions(options);
        
        return Collections.singleton(pd);
    }
    
    @Override
    public String getName() {
        return NAME;
    }

}
