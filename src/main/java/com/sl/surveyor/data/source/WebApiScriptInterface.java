/*
 * Declares what WebApiDatasource calls on a module's script: context accessors, request helpers
 * that fetch remote data as text, bytes or parsed JSON, discovery tasks and lifecycle callbacks.
 * Almost every method takes the same query-properties map, so one call's context travels with it
 * through every helper that call uses. The request helpers throw WebApiDatasourceException, so a
 * caller can tell connection errors from HTTP or setting errors and decide whether the datasource
 * goes into error.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.SurveyorAPI;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The script of a Web-API module. A Groovy class in the module's functions implements it (usually
 * by extending WebApiScriptAdapter); WebApiDatasource calls it for every web request. The query
 * properties carry the per-call context under "web_"-prefixed keys.
 */
public interface WebApiScriptInterface
{
	// Context accessors

	WebApiDatasource getDatasource(Map<String, Object> queryProps);

	/**
	 * Each accessor is handed the call's queryProps, so what it returns belongs to that call
	 * rather than to the script instance.
	 */
	Logger getDatasourceLogger(Map<String, Object> queryProps);

	ViewLogger getViewLogger(Map<String, Object> queryProps);

	Platform getPlatformTree(ObjectType objectType, Map<String, Object> queryProps);

	Metric getQueryMetric(Map<String, Object> queryProps);

	Interval getQueryInterval(Map<String, Object> queryProps);

	SurveyorAPI getSurveyorAPI(Map<String, Object> queryProps);

	String msToElapsedTime(long totalms);

	void logQueryProps(Map<String, Object> queryProps);

	void logQueryProp(String property, Map<String, Object> queryProps);

	// Requests

	TableData getData(String metricUrl, HashMap<String, Object> queryProps) throws Exception;

	/**
	 * getRemoteData and the request helpers declare only WebApiDatasourceException, while the JSON
	 * helpers declare Exception, so callers of the JSON helpers must be ready for other exception
	 * types as well.
	 */
	String getRemoteData(String url, Map<String, Object> queryProps) throws WebApiDatasourceException;

	JSONObject getJSONremoteObject(String url, Map<String, Object> queryProps) throws Exception;

	JSONArray getJSONremoteArray(String url, Map<String, Object> queryProps) throws Exception;

	JSONArray getJSONremoteArray(String url, String name, Map<String, Object> queryProps) throws Exception;

	/**
	 * Opens a connection from a method, URL and request properties without sending anything; the
	 * makeRequest and makeByteArrayRequest forms that take a connection can send one made this
	 * way, while the other forms build their own.
	 */
	HttpURLConnection getConnection(String method, String url, Properties properties, Map<String, Object> queryProps)
			throws WebApiDatasourceException;

	/**
	 * The String and byte[] forms take the same arguments and differ in how the response is
	 * returned: as text or as raw bytes.
	 */
	String makeRequest(String method, String url, Properties properties, boolean readInput, String body, int validCode,
			Map<String, Object> queryProps) throws WebApiDatasourceException;

	byte[] makeByteArrayRequest(String method, String url, Properties properties, boolean readInput, String body,
			int validCode, Map<String, Object> queryProps) throws WebApiDatasourceException;

	String makeRequest(HttpURLConnection connection, String method, boolean readInput, String body, int validCode,
			Map<String, Object> queryProps) throws WebApiDatasourceException;

	byte[] makeByteArrayRequest(HttpURLConnection connection, String method, boolean readInput, String body,
			int validCode, Map<String, Object> queryProps) throws WebApiDatasourceException;

	AnObject getObject(List<String> names, ObjectType objectType, Map<String, Map<String, AnObject>> typeObjectMap,
			Map<String, Object> queryProps);

	// Tasks

	void testConnection(String url, Map<String, Object> queryProps) throws Exception;

	boolean discoverSchema(String querySchema, String url, Map<String, Object> queryProps) throws Exception;

	TableData discoverInterval(String url, Map<String, Object> queryProps) throws Exception;

	TableData discoverSummaryTypes(String url, Map<String, Object> queryProps) throws Exception;

	Map<String, Object> getDatasourceProperties(String queryName, String querySchema, String url,
			Map<String, Object> queryProps, Map<String, Object> discoveredObjects) throws Exception;

	Map<String, AnObject> getObjectList(ObjectType objectType, String queryName, String querySchema, String url,
			Map<String, Object> queryProps, Map<String, AnObject> discoveredObjects) throws Exception;

	// Lifecycle notifications

	void stateChange(Datasource.Status oldStatus, Datasource.Status newStatus, Map<String, Object> queryProps)
			throws Exception;

	/**
	 * onCreate and onRemove receive the module name instead of a query-properties map.
	 */
	void onCreate(String moduleName) throws Exception;

	void onRemove(String moduleName) throws Exception;

	boolean doFullRefresh(Map<String, Object> queryProps) throws Exception;

	void onDatasourceDelete(Map<String, Object> queryProps) throws Exception;

	void onShutdown(Map<String, Object> queryProps) throws Exception;
}
