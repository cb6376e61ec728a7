/*
 * Abstract base for web API scripts. It reads shared per-query context (datasource, loggers,
 * metric, interval, API handle) from the property map under fixed "web_" keys, hands HTTP work to
 * the WebApiDatasource stored there, and supplies default task hooks that a script may override.
 * getData dispatches by reflection: a metric URL of the form name(url) picks a public method of
 * the concrete class that takes (String, HashMap) and returns the TableData. The JSON helpers
 * fetch text through getRemoteData and parse it with json-simple. The methods that dereference a
 * context entry need it to be present in queryProps.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds no fields, so all state arrives through queryProps on each call.
 */
public abstract class WebApiScriptAdapter implements WebApiScriptInterface {
    
    /// VIEW METADATA ACCESS METHODS ///
    @Override
    public WebApiDatasource getDatasource(Map<String, Object> queryProps) {
        return (WebApiDatasource)queryProps.get("web_datasource");
    }
    @Override
    public Logger getDatasourceLogger(Map<String, Object> queryProps) {
        return (Logger)queryProps.get("web_logger");
    }
    @Override
    public ViewLogger getViewLogger(Map<String, Object> queryProps) {
        return (ViewLogger)queryProps.get("web_viewLogger");
    }
    @Override
    public Platform getPlatformTree(ObjectType objectType, Map<String, Object> queryProps) {
        WebApiDatasource datasource = (WebApiDatasource)queryProps.get("web_datasource");
        // Reads the same "web_datasource" entry as getDatasource, then asks its type's module for
        // the platform tree of the given object type.
        return datasource.getType().getModule().getPlatformTree(objectType);
    }
    @Override
    public Metric getQueryMetric(Map<String, Object> queryProps) {
        return (Metric) queryProps.get("web_metric");
    }
    @Override
    public Interval getQueryInterval(Map<String, Object> queryProps) {
        return (Interval)queryProps.get("web_interval");
    }
    @Override
    public SurveyorAPI getSurveyorAPI(Map<String, Object> queryProps) {
        return (SurveyorAPI)queryProps.get("web_surveyorAPI");
    }

    /// UTILITY METHODS ///
    @Override
    public String msToElapsedTime(long totalms) {
        // Example: 125432 ms gives ms=432, totalsec=125, sec=5, min=2, so the result is
        // "02:05.432". Minutes are not wrapped into hours, so 3600000 ms formats as "60:00.000".
        long ms = totalms % 1000;
        long totalsec = totalms/1000;
        long sec = totalsec % 60;
        long min = totalsec / 60;
        return String.format("%02d:%02d.%03d", min, sec, ms);
    }
    @Override
    public void logQueryProps(Map<String, Object> queryProps) {
        Logger logger = getDatasourceLogger(queryProps);
        logger.debug("Query Properties: "+SafeLogUtils.describeKeys(queryProps));
    }
    @Override
    public void logQueryProp(String property, Map<String, Object> queryProps) {
        Logger logger = getDatasourceLogger(queryProps);
        // Logs only whether the key is present, never its value.
        logger.debug("Query Property '"+property+"' present: "+queryProps.containsKey(property)+
                "; value omitted.");
    }
    @Override
    public TableData getData(String metricUrl, HashMap<String, Object> queryProps)
            throws Exception {
        ViewLogger vl = getViewLogger(queryProps);
        vl.trace("Entered getData()");
        int openParen, closeParen;
        if ((openParen = metricUrl.indexOf('(')) <= 0 || (closeParen = metricUrl.lastIndexOf(')')) < 0 ||
                metricUrl.substring(0, openParen).trim().length() <= 0) {
            String msg = "Invalid metric URL format: "+metricUrl;
            vl.error(msg);
            throw new Exception(msg);
        }
        TableData table = null;
        String methodName = metricUrl.substring(0, openParen).trim();
        String url = metricUrl.substring(openParen + 1, closeParen).trim();
        Method method = null;
        try {
            // getMethod finds only public methods whose parameter types are exactly String and
            // HashMap, so a script method declared with Map does not match. The lookup exception
            // is logged and rethrown.
            method = getClass().getMethod(methodName, String.class, HashMap.class);
        } catch (Exception e) {
            vl.error("Unable to resolve method name \""+methodName+"\": "+e);
            throw e;
        }
        try {
            // The cast sits inside the try, so a method returning another type fails with a
            // ClassCastException that is logged and rethrown. A void method yields null.
            table = (TableData) method.invoke(this, url, queryProps);
        } catch (Exception e) {
            // Unwraps InvocationTargetException so that the log shows the script method's own
            // exception, while the rethrow keeps the original wrapper.
            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                t = e.getCause();
            }
            vl.error("Error invoking method \""+methodName+"\": "+t);
            throw e;
        }
        vl.trace("Exited getData()");
        return table;
    }
    
    /// WEB METHODS ///
    @Override
    public String getRemoteData(String url, Map<String, Object> queryProps)
            throws WebApiDatasourceException {
        // Leaves the HTTP fetch entirely to the datasource, so its connection settings and errors
        // apply.
        return getDatasource(queryProps).getRemoteData(url);
    }
    // Gets and parses a remote JSON object
    @Override
    public JSONObject getJSONremoteObject(String url, Map<String, Object> queryProps)
            throws Exception {
        ViewLogger vl = getViewLogger(queryProps);
        vl.trace("Entered getJSONremoteObject()");
        JSONObject jsonResponse = null;
        try {
            String response = getRemoteData(url, queryProps);
            // The cast requires a top-level JSON object; an array response raises a
            // ClassCastException, which is logged and rethrown like parse or fetch failures.
            jsonResponse = (JSONObject)new JSONParser().parse(response);
        } catch (Exception e) {
            vl.error(e.toString());
            throw e;
        }
        vl.trace("Exited getJSONremoteObject()");
        return jsonResponse;
    }
    // Gets a remote JSON array
    @Override
    public JSONArray getJSONremoteArray(String url, Map<String, Object> queryProps)
            throws Exception {
        ViewLogger vl = getViewLogger(queryProps);
        vl.trace("Entered getJSONremoteArray()");
        JSONArray jsonResponse = null;
        try {
            String response = getRemoteData(url, queryProps);
            // Mirror of getJSONremoteObject: a top-level object response here fails the JSONArray
            // cast.
            jsonResponse = (JSONArray)new JSONParser().parse(response);
        } catch (Exception e) {
            vl.error(e.toString());
            throw e;
        }
        vl.trace("Exited getJSONremoteArray()");
        return jsonResponse;
    }
    @Override
    public JSONArray getJSONremoteArray(String url, String name, Map<String, Object> queryProps)
            throws Exception {
        ViewLogger vl = getViewLogger(queryProps);
        vl.trace("Entered getJSONremoteArray()");
        // Fetch and parse failures are already logged by getJSONremoteObject before they
        // propagate.
        JSONObject jo = getJSONremoteObject(url, queryProps);
        // An absent key or a JSON null both give null and lead to the explicit error below. A
        // value that is not an array fails this cast.
        JSONArray joArray = (JSONArray) jo.get(name);
        if (null == joArray) {
            String msg = "Missing JSON \"" + name + "\" array for URL: " + url;
            vl.error(msg);
            throw new Exception(msg);
        }
        vl.trace("Exited getJSONremoteArray()");
        return joArray;
    }
    @Override
    public HttpURLConnection getConnection(String method, String url, Properties properties,
            Map<String, Object> queryProps) throws WebApiDatasourceException {
        return getDatasource(queryProps).getConnection(method, url, properties);
    }
    @Override
    public String makeRequest(String method, String url, Properties properties, boolean readInput,
            String body, int validCode, Map<String, Object> queryProps) throws WebApiDatasourceException {
        return getDatasource(queryProps).makeRequest(method, url, properties, readInput, body, validCode);
    }
    @Override
    public byte[] makeByteArrayRequest(String method, String url, Properties properties, boolean readInput,
            String body, int validCode, Map<String, Object> queryProps) throws WebApiDatasourceException {
        return getDatasource(queryProps).makeByteArrayRequest(method, url, properties, readInput, body, validCode);
    }
    @Override
    public String makeRequest(HttpURLConnection connection, String method, boolean readInput,
            String body, int validCode, Map<String, Object> queryProps) throws WebApiDatasourceException {
        return getDatasource(queryProps).makeRequest(connection, method, readInput, body, validCode);
    }
    @Override
    public byte[] makeByteArrayRequest(HttpURLConnection connection, String method, boolean readInput,
            String body, int validCode, Map<String, Object> queryProps) throws WebApiDatasourceException {
        return getDatasource(queryProps).makeByteArrayRequest(connection, method, readInput, body, validCode);
    }
    @Override
    public AnObject getObject(List<String> names, ObjectType objectType,
            Map<String, Map<String, AnObject>> typeObjectMap, Map<String, Object> queryProps) {
        return getDatasource(queryProps).getObject(names, objectType, typeObjectMap);
    }
    
    /// DEFAULT TASK METHODS ///
    @Override
    public void testConnection(String url, Map<String, Object> queryProps) throws Exception {
        Logger logger = getDatasourceLogger(queryProps);
        String datasourceName = getDatasource(queryProps).getName();
        logger.debug(datasourceName+": testConnection(\""+url+"\")");
        // An empty URL is rejected before any request is made. Subclasses without a URL must
        // override this method.
        if (url.isEmpty()) {
            throw new Exception("A non-empty connection test URL string must be "
                    +"provided or the Functions tab testConnection() script method must be overridden.");
        }
        // The response text is discarded: the test passes when getRemoteData returns without
        // throwing.
        getRemoteData(url, queryProps);
        logger.debug(datasourceName+": testConnection(\""+url+"\")...Complete");
    }
    @Override
    public boolean discoverSchema(String querySchema, String url, Map<String, Object> queryProps)
            throws Exception {
        // The default reports success without inspecting the schema.
        return true;
    }
    @Override
    public TableData discoverInterval(String url, Map<String, Object> queryProps) throws Exception {
        // The default interval table has one Date column "ts" with two rows: local midnight today
        // one year back, and local midnight today.
        TableData table = new TableData("table");
        table.addColumn("ts", Date.class);
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.YEAR, -1);
        // Each addEmptyRow appends a row, so the start timestamp goes to cell (0,0) and the end
        // timestamp to cell (1,0).
        table.addEmptyRow();
        table.setCell(0, 0, date.getTime());
        // Adds the year back to the same Calendar rather than creating a second one, so both rows
        // share the midnight truncation.
        date.add(Calendar.YEAR, 1);
        table.addEmptyRow();
        table.setCell(1, 0, date.getTime());
        return table;
    }
    @Override
    public TableData discoverSummaryTypes(String url, Map<String, Object> queryProps)
            throws Exception {
        // Returns the column layout with no rows, meaning no summary types are offered.
        TableData table = new TableData("table");
        table.addColumn("summary", String.class);
        return table;
    }
    @Override
    public Map<String, Object> getDatasourceProperties(String queryName, String querySchema,
            String url, Map<String, Object> queryProps, Map<String, Object> discoveredObjects)
                    throws Exception {
        // Hands back the caller's map unchanged, adding no datasource properties.
        return discoveredObjects;
    }
    @Override
    public Map<String, AnObject> getObjectList(ObjectType objectType, String queryName, String querySchema,
            String url, Map<String, Object> queryProps, Map<String, AnObject> discoveredObjects)
                    throws Exception {
        // Returns the discovered objects as given, so the list equals whatever discovery already
        // found.
        return discoveredObjects;
    }
    @Override
    public void stateChange(Datasource.Status oldStatus, Datasource.Status newStatus, Map<String, Object> queryProps)
            throws Exception {
    }
    @Override
    public void onCreate(String moduleName) throws Exception { }
    @Override
    public void onRemove(String moduleName) throws Exception { }
    /**
     * Defaults to false, so no full refresh is requested unless a script overrides this.
     */
    @Override
    public boolean doFullRefresh(Map<String, Object> queryProps) throws Exception {
        return false;
    }
    @Override
    public void onDatasourceDelete(Map<String, Object> queryProps) throws Exception { }
    @Override
    public void onShutdown(Map<String, Object> queryProps) throws Exception { }
}
