/*
 * Answers data-service requests that name an operation under "request" with optional
 * "requestParams", and returns a JSON object carrying "host" and "status" plus either a "result"
 * or error fields. The object overload of createJSONResponse is one dispatcher. It validates
 * parameters through checkParams, checks license capabilities inside authorization scopes, then
 * calls the data layer, groups, view execution or small delegates for that operation. Three catch
 * blocks at its end turn failures into status codes: license denials, DataServiceException
 * validation errors, and other failures logged under a random reference ID. Condition filtering
 * compiles a script on the engine taken from App and runs it once per object, with the object's
 * properties bound as variables; property-key sets per object type are cached for the handler's
 * lifetime.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.DataLayerException;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.TomcatAppLogInputStreamProvider;
import com.sl.surveyor.utils.TomcatLoggingConfigService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataServiceRequestHandler {
	/**
	 * Name of the optional get-groups parameter that selects one group by name, matched without
	 * regard to case.
	 */
	private static final String GET_GROUPS_FROM = "from";
	private static final Logger logger = LoggerFactory.getLogger(DataServiceRequestHandler.class);

	/**
	 * Key in the request JSON that holds the operation name; TOPIC_REQUEST uses the same key text.
	 */
	public final static String QUEUE_REQUEST = "request";
	public final static String TOPIC_REQUEST = "request";
	public final static String BYTES_MESSAGE_REQUEST = "bytes-message-request";
	public final static String REQUEST_PARAMS = "requestParams";
	/**
	 * Operation names; the dispatcher compares them after trimming and lower-casing the request
	 * value, so "  GET-DATA " selects GET_DATA.
	 */
	public final static String GET_OBJECT_TYPES = "get-object-types";
	public final static String GET_VERSION = "get-version";
	public final static String GET_OBJECTS = "get-objects";
	public final static String GET_OBJECT_PROPERTIES = "get-object-properties";
	public final static String GET_PLATFORMS = "get-platforms";
	public final static String GET_METRICS = "get-metrics";
	public final static String GET_METRIC_SUPPORT = "get-metric-support";
	public final static String GET_MODEL_INPUT = "get-model-input";
	public final static String GET_DATA = "get-data";
	public final static String GET_SUMMARY_TYPES = "get-summary-types";
	public final static String GET_WORKLOAD_SETS = "get-workload-sets";
	public final static String GET_DATA_INTERVAL = "get-data-interval";
	public final static String GET_GROUPS = "get-groups";
	public final static String EXECUTE_SCRIPT = "execute-script";
	public final static String GET_LOGS = "get-logs";
	public final static String SET_LOG_LEVEL = "set-log-level";
	public static final String GET_STATUS = "get-status";
	public static final String GET_AUTOPREDICT_POLICIES = "get-autopredict-policies";
	
	/**
	 * Top-level response keys; the dispatcher sets STATUS on every path, and successful branches
	 * also set RESULT.
	 */
	public final static String STATUS = "status";
	public final static String RESULT = "result";

	/**
	 * Values written under STATUS. PROCESSING_ERROR marks failures inside an operation's own
	 * data-layer call or view execution, while unexpected failures reaching the outermost catch
	 * are reported as INVALID_REQUEST.
	 */
	public final static String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
	public final static String STATUS_OK = "OK";
	public final static String STATUS_UNKNOWN_OBJECT = "UNKNOWN_OBJECT";
	public final static String STATUS_PROCESSING_ERROR = "PROCESSING_ERROR";
	public static final String STATUS_LICENSE_DENIED = "LICENSE_DENIED";

	/**
	 * Key that the service-status and service-restore operations set to the node role, primary or
	 * secondary, depending on the messaging config.
	 */
	public static final String SERVICE_NODE = "service-node";
	
	/**
	 * Data layer used for object, type, metric, interval and model lookups; the constructor does
	 * not check it for null.
	 */
	private DataLayer dl;
	/**
	 * Script engine used to compile get-objects and get-object-properties conditions;
	 * filterSystems casts it to Compilable.
	 */
	private ScriptEngine engine;
	/**
	 * Asked first on execute-script whether it serves the request itself; the constructor
	 * guarantees it is never null.
	 */
	private final LicenseDataServiceDelegate licenseDataServiceDelegate;

	// Map to track discovered property keys for each object type.  This will prevent
	// recalculation of property keys when systems are filtered using "condition"
	// for the same type.
	private Map<String,Set<String>> propKeys = new ConcurrentHashMap<String,Set<String>>(); 
	
	/**
	 * Uses a new LicenseDataServiceDelegate; the package-private constructor lets a different
	 * delegate be supplied.
	 */
	public DataServiceRequestHandler(DataLayer dl) {
		this(dl, new LicenseDataServiceDelegate());
	}

	/**
	 * Rejects a null delegate up front because execute-script calls it without a null check, and
	 * stores whatever engine App returns at construction time.
	 */
	DataServiceRequestHandler(DataLayer dl, LicenseDataServiceDelegate licenseDataServiceDelegate) {
		if (licenseDataServiceDelegate == null) {
			throw new IllegalArgumentException("License data-service delegate is required");
		}
		this.dl = dl;
		this.licenseDataServiceDelegate = licenseDataServiceDelegate;
		engine = App.getGroovyEngine();
	}	
	
	/**
	 * Parses the text, delegates to the object overload and pretty-prints the result with
	 * JSONUtils.formatJsonStr. Only a JSON parse failure is answered here, with INVALID_REQUEST
	 * and the parser's message and without a "host" field. The request duration is logged at debug
	 * level only when parsing succeeded.
	 */
	public String createJSONResponse(String messageText) {
		String ret = null;
		Date start = new Date();
		JSONParser parser = new JSONParser();
		JSONObject requestJO = null;	
		try {
			requestJO = (JSONObject)parser.parse(messageText);			
			JSONObject responseJO = createJSONResponse(requestJO);
			ret = responseJO.toJSONString();
			ret = JSONUtils.formatJsonStr(ret);
			// The operation name goes through getRequestOperationForLog so only a short token-like
			// name reaches the log.
			logger.debug("Executing Data Service request '" + getRequestOperationForLog(requestJO)
					+ "' took " + (System.currentTimeMillis()-start.getTime()) + " ms");
		} catch (ParseException e1) {
			JSONObject jsonOutput = new JSONObject();
			jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
			jsonOutput.put("error_message", "Cannot parse JSON request : " + e1.toString());
			ret = jsonOutput.toJSONString();
			ret = JSONUtils.formatJsonStr(ret);
		}
		
		return ret;
	}
	
	/**
	 * Runs exactly one branch of the if-else chain for the operation; each branch fills RESULT and
	 * STATUS, returns early with its own error status, or throws. Thrown exceptions are mapped at
	 * the end: LicenseCapabilityException to LICENSE_DENIED, DataServiceException to its own
	 * status and messages, and anything else, unless a license exception is found inside it, to
	 * INVALID_REQUEST with a reference ID.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject createJSONResponse(JSONObject requestJson) {
		JSONObject jsonOutput = new JSONObject();	
		try {
			// The host is added before anything else, so error responses also name the answering
			// host.
			jsonOutput.put("host", InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			jsonOutput.put("host", "no host name available");
		}			
		try {
			// A missing or non-string operation throws a plain Exception, which the last catch
			// reports as INVALID_REQUEST with only a reference ID rather than this message.
			Object requestObj = requestJson.get(QUEUE_REQUEST);
			if (requestObj == null) {
				throw new Exception("No 'request' parameter found");
			}
			if (!(requestObj instanceof String)) {
				throw new Exception("'request' parameter must be a simple string");
			}
			String dsMethod = (String)requestObj;
			dsMethod = dsMethod.trim().toLowerCase();
			
			// Missing requestParams becomes an empty object, so every branch can call get on it
			// and pass it to checkParams; a non-object value fails the cast and lands in the
			// generic catch.
			JSONObject requestParams = (JSONObject) requestJson.get(REQUEST_PARAMS);
			if (requestParams == null) {
				requestParams = new JSONObject();
			}

			// The nine metadata operations share one VIEW_API_EXECUTE check and one scope around
			// the whole dispatch. For other operations the resource is null, which
			// try-with-resources allows and simply does not close.
			LicenseExecutionAuthorization metadataAuthorization =
					requiresMetadataApiExecution(dsMethod) ? LicenseExecutionAuthorization.capture() : null;
			try (LicenseExecutionAuthorization.Scope ignoredMetadataScope =
					metadataAuthorization == null ? null : metadataAuthorization.openScope()) {
				if (metadataAuthorization != null) {
					metadataAuthorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE,
							"Data-service metadata access requires View API execution.");
				}
				
				// Reports the lower-cased host name with base and build version; an
				// UnknownHostException here reaches the generic catch, unlike the host lookup
				// above.
				if (dsMethod.equals(GET_VERSION)) {
				jsonOutput.put(STATUS, STATUS_OK);
				JSONObject version = new JSONObject();
				version.put("host", InetAddress.getLocalHost().getHostName().toLowerCase());		
				version.put("base_version", CurrentVersion.getId());
				version.put("build_version", CurrentVersion.getBuildNumber());
				jsonOutput.put(RESULT, version);
				} else if (dsMethod.equals(GET_WORKLOAD_SETS)){
				// Both VIEW_API_EXECUTE and MODEL_EXPORT are checked in their own scope before the
				// parameters are validated, so an unlicensed caller gets LICENSE_DENIED even for a
				// malformed request.
				LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.capture();	
			try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {
				authorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE);
				authorization.requireCapability(LicenseCapability.MODEL_EXPORT);
				checkParams(dsMethod, requestParams, Arrays.asList("system", "interval"), null);
				String system = (String) requestParams.get("system");
				Interval modelInterval = null;
				// The cast requires "interval" to be a JSON object; a failure here is outside the
				// inner try and reaches the generic catch as INVALID_REQUEST.
				modelInterval = JSONUtils.toInterval((JSONObject) requestParams.get("interval"));
				try {
					AnObject object = dl.getObject(ObjectType.SYSTEM, system);
					Set<String> workloadSets = dl.discoverWorkloadSets(object, modelInterval);
					JSONArray jo = new JSONArray();
					jo.addAll(workloadSets);
					jsonOutput.put(STATUS, STATUS_OK);
					jsonOutput.put(RESULT, jo);
				} catch (Exception e) {
					// A license failure coming out of the data layer is rethrown so it becomes
					// LICENSE_DENIED; any other failure becomes PROCESSING_ERROR with a reference
					// ID and returns at once.
					LicenseCapabilityException.rethrowIfPresent(e);
					addUnexpectedFailure(jsonOutput, STATUS_PROCESSING_ERROR, dsMethod, e);
					return jsonOutput;
				};
			}	
				} else if (dsMethod.equals(GET_DATA_INTERVAL)) {
				// "object" is optional: without it the data layer's overall interval is returned,
				// with it only that object's interval.
				checkParams(dsMethod, requestParams, null, Arrays.asList("object"));
				AnObject object = null;
				if (requestParams != null && !requestParams.isEmpty()) {
					try {
						object = JSONUtils.toAnObject(requestParams.get("object"), dl);
						// The UNKNOWN_OBJECT exception thrown here is caught by the catch just
						// below and rethrown as INVALID_REQUEST with the same message, so the
						// caller sees INVALID_REQUEST.
						if (object instanceof Unavailable) {
							throw new DataServiceException(STATUS_UNKNOWN_OBJECT, 
								"The " + object.getType().getName() + " '" + object.getName() + "' is unknown");
						}
					} catch (Exception ee) {
						throw new DataServiceException(STATUS_INVALID_REQUEST, ee.getMessage());
					}
				}
				try {
					Interval dataInterval = null;
					if (object == null) {
						dataInterval = dl.getInterval();
					} else {
						dataInterval = dl.getInterval(object);
					}
					// When no interval is known, an empty interval that starts and ends at the
					// current time is returned instead of null.
					if (dataInterval == null) {
						dataInterval = new com.sl.surveyor.data.Interval(new Date(), new Date());
					}
					JSONObject jo = JSONUtils.createJsonFor(dataInterval);
					jsonOutput.put(STATUS, STATUS_OK);
					jsonOutput.put(RESULT, jo);
				} catch (Exception e) {
					addUnexpectedFailure(jsonOutput, STATUS_PROCESSING_ERROR, dsMethod, e);
					return jsonOutput;
				}
			} else if (dsMethod.equals(GET_MODEL_INPUT)) {
				// Needs the same two capabilities as get-workload-sets. A missing workloadSet is
				// sent as the literal "<NONE>", while a missing summaryType stays null.
				LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.capture();	
				try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {		
				authorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE);
				authorization.requireCapability(LicenseCapability.MODEL_EXPORT);
				checkParams(dsMethod, requestParams, Arrays.asList("system", "interval"), Arrays.asList("summaryType", "workloadSet"));
				String system = (String) requestParams.get("system");
				Interval modelInterval = JSONUtils.toInterval(requestParams.get("interval"));
				String summaryType = null;
				String workloadSet = null;
				if (requestParams.get("summaryType") != null) {
					summaryType = (String) requestParams.get("summaryType");
				}
				if (requestParams.get("workloadSet") != null) {
					workloadSet = (String) requestParams.get("workloadSet");
				} else {
					workloadSet = "<NONE>";
				}
				try {
					// The data layer returns the model as JSON text, which is parsed back into an
					// object; text that is not a JSON object fails in the generic catch and is
					// reported as PROCESSING_ERROR.
					String modelOut = dl.getModelInput(system, modelInterval, summaryType, workloadSet);
					jsonOutput.put(STATUS, STATUS_OK);
					jsonOutput.put(RESULT, (JSONObject)new JSONParser().parse(modelOut));
				} catch (DataLayerException e) {
					addUnexpectedFailure(jsonOutput, STATUS_PROCESSING_ERROR, dsMethod, e);
					return jsonOutput;
				} catch (Exception e) {
					LicenseCapabilityException.rethrowIfPresent(e);
					addUnexpectedFailure(jsonOutput, STATUS_PROCESSING_ERROR, dsMethod, e);
					return jsonOutput;
				};
			}			
		} else if (dsMethod.equals(GET_SUMMARY_TYPES)) {
				// The optional module narrows the summary types to one module; an unknown module
				// throws UNKNOWN_OBJECT from buildSummaryTypes.
				checkParams(dsMethod, requestParams, null, Arrays.asList("module"));
				String module = null;
				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("module") != null) {
						module = (String)requestParams.get("module");
					}
				}
				JSONObject summTypes = new JSONObject();
				summTypes = buildSummaryTypes(module);
				jsonOutput.put(STATUS, STATUS_OK);
				jsonOutput.put(RESULT, summTypes);
			} else if (dsMethod.equals(GET_OBJECTS)) {
				// With "type", the path must resolve to a top-level type, otherwise the branch
				// returns INVALID_REQUEST at once; without it every type the type tree iterates
				// over is listed.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type", "condition"));
				String condition = null;
				String type = null;
				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("type") != null) {
						type = (String)requestParams.get("type");
					}
					if (requestParams.get("condition") != null) {
						condition = (String)requestParams.get("condition");
					}
				}
				List<ObjectType> allObjectTypes = new ArrayList<>();
				if (type != null) {
					ObjectType ot = dl.getObjectTypes().getByPath(type.trim());
					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' with value '" + type + "' cannot be found.");
						return jsonOutput;
					} else if (!ot.isTopLevel()) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' with value '" + type + "'not top-level type. ");
						return jsonOutput;
					} else {
						allObjectTypes.add(ot);
					}		
				} else {
					for (ObjectType ot : dl.getObjectTypes()) {
						allObjectTypes.add(ot);
					}
				}
				Map<String, Object> objects = new LinkedHashMap<String, Object>();
				for (ObjectType ot : allObjectTypes) {
					JSONArray objectList = new JSONArray();
					// Without a condition the names come straight from getAllNames. With one, the
					// type's top-level objects are reduced to the included ones and then filtered
					// by the script.
					if (condition == null) {
						for (String s : dl.getAllNames(ot)) {
							objectList.add(s);
						}
					} else {
						Collection<AnObject> typeObjs = dl.getTopLevelObjects(ot);
						// If we have not discovered the property keys for this type, do it now.  
						if (!propKeys.containsKey(ot.getPath())) {
							// The key set is computed once per type path from the objects present
							// at that moment and reused by later get-objects requests for the same
							// type.
							propKeys.put(ot.getPath(), DataUtils.getPropKeys(typeObjs));
						}
						Set<String> keys = propKeys.get(ot.getPath());
						Collection<AnObject> objs = DataUtils.getIncludedObjects(typeObjs);
						objs = filterSystems(objs, condition, keys, null, engine);
						for (AnObject o : objs) {
							objectList.add(o.getName());
						}
					}
					// Names are sorted within each type, while the types keep the order they were
					// visited in because objects is a LinkedHashMap.
					Collections.sort(objectList);
					objects.put(ot.getName(), objectList);
				}
				jsonOutput.put(STATUS, STATUS_OK);
				jsonOutput.put(RESULT, objects);
			} else if (dsMethod.equals(GET_OBJECT_PROPERTIES)) {
				// Returns one properties table per type, keyed by type path. Without "type" the
				// root's children are used, and any of them that is not top-level ends the request
				// with INVALID_REQUEST.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type", "condition", "returnProps"));
				String condition = null;
				String type = null;
				JSONArray resultProps = null;
				
				Collection<ObjectType> objectTypes = new HashSet<ObjectType>();
				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("type") != null) {
						type = (String)requestParams.get("type");
					}
					if (requestParams.get("condition") != null) {
						condition = (String)requestParams.get("condition");
					}
				}
				if (type == null) {
					objectTypes.addAll(dl.getObjectTypes().getChildren());
				} else {
					ObjectType ot = dl.getObjectTypes().getByPath(type.trim());
					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' does not exist: " + type);
						return jsonOutput;
					} else {
						objectTypes = new HashSet<ObjectType>();
						objectTypes.add(ot);
					}
					// returnProps is read only when a type is named; without a type the full
					// tables are returned.
					resultProps = (JSONArray)requestParams.get("returnProps");
				}
				
				jsonOutput.put(RESULT, new JSONObject());
				for (ObjectType ot : objectTypes) {  
					Collection<AnObject> objs = new ArrayList<AnObject>();
					if (ot.isTopLevel()) {
						Collection<AnObject> typeObjs = dl.getTopLevelObjects(ot);
						objs = DataUtils.getIncludedObjects(typeObjs);	
					} else {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' with value '" + type + "'not top-level type. ");
						return jsonOutput;
					}
					if (condition != null) {
						// Unlike get-objects, the property keys here are recomputed from the
						// included objects on every request rather than taken from the cache.
						Set<String> propKeys = DataUtils.getPropKeys(objs);
						objs = filterSystems(objs, condition, propKeys, null, engine);
					}
					// TreeSet sorts the objects by AnObject's natural order and drops any that
					// compare equal before the table is built.
					objs = new TreeSet<>(objs);
					TableData ret = DataUtils.createPropertiesTable(objs);
					// Example: columns name, cpus, os, mem with returnProps ["OS","cpus"] give the
					// wanted list name, os, cpus. mem is removed, requested names with no column
					// are dropped, then os moves to index 1 and cpus to index 2, matching the
					// request order. The move loop starts at index 1, leaving the first column in
					// place.
					if (resultProps != null) {			
						List<String> colNamesToReturn = new ArrayList<String>();
						colNamesToReturn.add("name");
						for (Object rp : resultProps) colNamesToReturn.add(((String)rp).toLowerCase());
						for (String propName : ret.getColumnNames()) {
							if (!colNamesToReturn.contains(propName.toLowerCase())) {
								ret.removeColumn(propName);
							}
						}
						List<String> colsToReturn = new ArrayList<String>(colNamesToReturn);;
						for (Iterator<String> it = colsToReturn.iterator(); it.hasNext();){
							if (ret.getColumnNum(it.next()) == -1) {
								it.remove();
							}
						}					
						for (int i=1; i<colsToReturn.size(); i++) {
							int from = ret.getColumnNum(colsToReturn.get(i));
							ret.moveColumn(from, i);					
						}									
					}
					((JSONObject)jsonOutput.get(RESULT)).put(ot.getPath(), JSONUtils.createJsonFor(ret));
				}
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (dsMethod.equals(GET_PLATFORMS)) {
				// For each top-level type, maps every module that contains the type to that
				// module's platform tree; modules without the type are left out.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type"));
				String type = null;
				Collection<ObjectType> objectTypes = new HashSet<ObjectType>();
				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("type") != null) {
						type = (String)requestParams.get("type");
					}
				}
				if (type == null) {
					objectTypes.addAll(dl.getObjectTypes().getChildren());
				} else {
					ObjectType ot = dl.getObjectTypes().getByPath(type.trim());
					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' does not exist: " + type);
						return jsonOutput;
					} else {
						objectTypes = new HashSet<ObjectType>();
						objectTypes.add(ot);
					}
				}
				jsonOutput.put(RESULT, new JSONObject());
				for (ObjectType ot : objectTypes) {
					if (!ot.isTopLevel()) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' with value '" + type + "'not top-level type. ");
						return jsonOutput;
					}
					JSONObject platforms = new JSONObject();
					for (Module m : dl.getModules().values()) {
						if (m.containsType(ot)) {
							platforms.put(m.getName(), JSONUtils.createJsonFor(m.getPlatformTree(ot)));
						}
					}
					((JSONObject)jsonOutput.get(RESULT)).put(ot.getPath(), platforms);
				}
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (dsMethod.equals(GET_OBJECT_TYPES)) {
				// Takes no parameters and returns the whole type tree from its root.
				checkParams(dsMethod, requestParams, null, null);
				ObjectType ot = dl.getObjectTypes();
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(ot));
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (dsMethod.equals(GET_METRIC_SUPPORT)) {
				// For each type in the tree, the metric-support map is added under the type's
				// path; types whose map is null are omitted.
				checkParams(dsMethod, requestParams, null, null);
				JSONObject res = new JSONObject();
				jsonOutput.put(RESULT, res);
				for (ObjectType ot : dl.getObjectTypes()) {
					Map<String, Set<AnObject>> ms = dl.getMetricSupport(ot);
					if (ms != null) {
						res.put(ot.getPath(), JSONUtils.createJsonFor(ms));
					}
				}
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (dsMethod.equals(GET_METRICS)) {
				// "metric" and "recurse" are read only when "type" is a string, and "recurse" only
				// when a metric is given; otherwise recurse stays true. A non-string type is
				// ignored, which gives metrics for all types.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type", "metric", "recurse"));
				Collection<ObjectType> objectTypes = new HashSet<ObjectType>();
				ObjectType ot = null;
				Metric metric = null;
				boolean recurse = true;
				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("type") instanceof String) {
						String type = (String)requestParams.get("type");
						ot = dl.getObjectTypes().getByPath(type.trim());
						if (ot == null) {
							jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
							jsonOutput.put("error_message", dsMethod + ": parameter 'type' does not exist: " + type);
							return jsonOutput;
						}
						Object metricJSON = requestParams.get("metric");
						if (metricJSON != null) {
							metric = JSONUtils.toMetric(metricJSON, ot.getPath(), dl);
							if (metric == null) {
								throw new DataServiceException(STATUS_INVALID_REQUEST, 
									"The metric '" + metricJSON + "' could not be found");
							}
							if (requestParams.get("recurse") instanceof Boolean) {
								recurse = (Boolean) requestParams.get("recurse");
							}
								
						}
					}
				}
				// Without a type every node of the type tree is visited; the root is skipped
				// below, and types with no metrics are left out.
				if (ot == null) {
					objectTypes.addAll(dl.getObjectTypes().getAllNodes());
				} else {
					objectTypes = new HashSet<ObjectType>();
					objectTypes.add(ot);
				}
				jsonOutput.put(RESULT, new JSONObject());
				for (ObjectType ot2 : objectTypes) {
					if (ot2.isRoot()) {
						// ignore the root, nobody needs that data
					} else {
						Metric m = metric;
						if (m == null) {
							m = dl.getMetrics(ot2);
						}
						if (m == null) continue;
						((JSONObject)jsonOutput.get(RESULT)).put(ot2.getPath(), JSONUtils.createJsonFor(m, recurse));
					}
				}
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (dsMethod.equals(GET_DATA)) {
				// After the VIEW_API_EXECUTE check, the object, interval and metric are parsed
				// separately and each problem is added to errorMessages, so one response can
				// report several bad parameters.
				LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.capture();
				try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {
					authorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE,
							"The get-data service requires View API execution.");
				checkParams(dsMethod, requestParams, Arrays.asList("object", "interval", "metric"), Arrays.asList("requestProps", "module", "summaryType"));
				Data data = null;
				List<String> errorMessages = new ArrayList<String>();
				try {
					AnObject obj = JSONUtils.toAnObject(requestParams.get("object"), dl);
					if (obj instanceof Unavailable) {
						if (requestParams.get("object") instanceof JSONObject) {
							JSONObject objJson = (JSONObject)requestParams.get("object");
							// Messages come from the "messages" bundle by key; the object's JSON
							// is echoed when it was sent as an object, otherwise its name is used.
							errorMessages.add(getFormattedMessage("get_data.unknown.object", objJson.toJSONString()));
						} else {
							errorMessages.add(getFormattedMessage("get_data.unknown.object", obj.getName()));
						}
					}
					Interval ivl = null;
					try {
						ivl = JSONUtils.toInterval(requestParams.get("interval"));
					} catch (Exception e) {
						String message = getFormattedMessage("get_data.interval.invalid", e.getMessage());
						errorMessages.add(message);
						logger.error(message, e);
					}
					Metric metric = null;
					try {
						// The metric is resolved against the object's type path, so an unknown
						// object can also lead to a metric error.
						metric = JSONUtils.toMetric(requestParams.get("metric"), obj.getType().getPath(), dl);
						if (metric == null) {
							errorMessages.add(getFormattedMessage("get_data.metric.not.exist", requestParams.get("metric")));
						}
					} catch (Exception e) {
						String message = getFormattedMessage("get_data.metric.invalid", e.getMessage());
						errorMessages.add(message);
						logger.error(message, e);
					}
					// summaryType is passed to the data layer under the key "summary".
					Map<String, Object> props = new HashMap<>();
					if (requestParams.get("summaryType") != null) {
						String summaryType = (String) requestParams.get("summaryType");
						if (summaryType != null) {
							props.put("summary", summaryType);
						}
					}
					if (errorMessages.isEmpty()) {
						// Data is fetched only when no parameter error was found, and only after
						// the metric passes the view capability policy under this authorization.
						ViewCapabilityPolicy.requireMetricAccess(metric, authorization);
						data = dl.getData(obj, ivl, metric, props);
					}
				} catch (Exception e) {
					// A license failure escapes to LICENSE_DENIED; any other failure, including
					// one while parsing the object, adds a get_data.error message that quotes the
					// raw parameters.
					LicenseCapabilityException.rethrowIfPresent(e);
					String message = getFormattedMessage("get_data.error",
							requestParams.get("object"), requestParams.get("interval"), requestParams.get("metric"));
					errorMessages.add(message);
					logger.error(message, e);
				}
				// Collected errors are thrown together; the outer handler then returns
				// INVALID_REQUEST with the summary text first in "error_messages", followed by
				// each message.
				if (!errorMessages.isEmpty()) {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"There were one or more parameter validation errors." );
					dse.messages = errorMessages;
					throw dse;
				}
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(data));
				jsonOutput.put(STATUS, STATUS_OK);
				}
			} else if (dsMethod.equals(GET_GROUPS)) {
				// Without "from", every group under the root is returned. With it, the children of
				// the first group whose name matches ignoring case are returned, or UNKNOWN_OBJECT
				// is reported if none matches.
				checkParams(dsMethod, requestParams, null, Arrays.asList(GET_GROUPS_FROM));
				Groups groups = App.getGroups();
				Collection<AnObject> systems = groups.getRootGroup().getDescendants(ObjectType.GROUP, false, false);
				Collection<AnObject> targetGroup = null;
				if (requestParams != null && !requestParams.isEmpty()) {
					String from = (String)requestParams.get(GET_GROUPS_FROM);
					if (from != null) {
						for (AnObject obj : systems) {
							if (obj.getName().equalsIgnoreCase(from)) {
								targetGroup = obj.getChildren();
								break;
							}
						}
						if (targetGroup == null) {
							throw new DataServiceException(STATUS_UNKNOWN_OBJECT, "Unknown group: '" + from + "'");
						}
					}
				} else {
					targetGroup = systems;
				}
				JSONArray jo = new JSONArray();
				buildGroupJson(jo, targetGroup);
				jsonOutput.put(RESULT, jo);
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (dsMethod.equals(EXECUTE_SCRIPT)) {
				// The license delegate is asked first and, if it takes the request, answers before
				// the VIEW_API_EXECUTE check and the parameter validation below.
				if (licenseDataServiceDelegate.handles(requestParams)) {
					Data result = licenseDataServiceDelegate.execute(requestParams);
					jsonOutput.put(RESULT, JSONUtils.createJsonFor(result));
					jsonOutput.put(STATUS, STATUS_OK);
					return jsonOutput;
				}
				Licensing.requireCapability(LicenseCapability.VIEW_API_EXECUTE);
				checkParams(dsMethod, requestParams, null, Arrays.asList("functions", "category", "view", "inputs", "logging", "run-not-before"));
				// A fresh ViewLogger is registered through ViewLogger.set and handed to the batch
				// job. Error logging is always on; other levels are on only when named in
				// "logging", given as a string or as an array whose non-string entries are
				// ignored.
				ViewLogger vl = new ViewLogger();
				ViewLogger.set(vl);
				Set<String> loggingLevels = new HashSet<>();
				Object loggingObj = requestParams.get("logging");
				if (loggingObj instanceof String) {
					loggingLevels.add((String)loggingObj);
				} else if (loggingObj instanceof JSONArray) {
					for (Object o : (JSONArray)loggingObj) {
						if (o instanceof String) {
							loggingLevels.add((String)o);
						}
					}
				}
				if (loggingLevels.contains("debug")) {
					vl.setDebugEnabled(true);
				}
				vl.setErrorEnabled(true);
				if (loggingLevels.contains("data")) {
					vl.setDataEnabled(true);
				}
				if (loggingLevels.contains("timing")) {
					vl.setTimingEnabled(true);
				}
				if (loggingLevels.contains("trace")) {
					vl.setTraceEnabled(true);
				}
				if (loggingLevels.contains("function")) {
					vl.setFunctionEnabled(true);
				}
				if (loggingLevels.contains("sql")) {
					vl.setSqlEnabled(true);
				}
				Function f = null;
				String catName = "no-category";
				String viewName = "no-view";
				ViewInfo vi = null;
				Map<String, Object> inputContext = new HashMap<>();
				// Two modes. "functions" builds an inline view from the expression, leaving
				// category as "no-category" and ignoring "inputs". Otherwise category and view
				// name a stored view, which is loaded and run with its first input only.
				if (requestParams.containsKey("functions")) {
					String functionExpression = (String)requestParams.get("functions");
					f = FunctionUtils.getOuterFunction(functionExpression);
					vi = createInlineView(f);
					viewName = vi.getName();
				} else {
					catName = (String) requestParams.get("category");
					viewName = (String) requestParams.get("view");
					vi = App.getViews().getView(catName, viewName);
					if (vi == null) {
						throw new DataServiceException(STATUS_UNKNOWN_OBJECT, "No such view: " + catName + "/" + viewName);
					} else {
						App.getViews().loadView(vi, false);
						f = vi.getInputs().get(0);
						if (vi.getInputs().size() > 1) {
							logger.info("execute-script : The View " + vi.getName() 
							+ " contains more than one input.  Only the first input will be considered.");
						}
							
						Map<String, Object> params = new HashMap<String, Object>();
						Map<String, String> requiredProps = vi.getRequiredProperties();
						// The request's own inputs object is used as params and is modified in
						// place by getInputValidationStatus.
						if (requestParams.containsKey("inputs")) {
							JSONObject inputsObj = (JSONObject)requestParams.get("inputs");
							params = inputsObj;
						}
						// A missing or null required input rejects the request and lists the
						// required names; the warning status only adds a WARN line to the view
						// log.
						ManageSchedulesWindow.ValidInputStatus validateStatus = getInputValidationStatus(params, requiredProps);
						String msg = "";
						if (validateStatus == ManageSchedulesWindow.ValidInputStatus.error) {
							msg = "Invalid inputs. The required inputs are " + requiredProps.keySet();
						} else if (validateStatus == ManageSchedulesWindow.ValidInputStatus.warning) {
							vl.error("WARN: Too many inputs defined. The required inputs are " + requiredProps.keySet());
						}
						if (!msg.isEmpty()) {
							throw new DataServiceException(STATUS_INVALID_REQUEST, msg);
						}
						if (!params.isEmpty()) {
								inputContext = ServletUtils.buildEvalContext(vi.getRequiredProperties(), params);
						}
					}
				}
				// The fixed keys are set before the inputs, so an input named user, view or
				// category replaces them. An input whose evaluated value is null rejects the
				// request with UNKNOWN_OBJECT, quoting the raw value sent.
				Map<String, Object> context = new HashMap<>();
				context.put("user", "data_service");
				context.put("view", viewName);
				context.put("category", catName);
				for (String input : inputContext.keySet()) {
					if (inputContext.get(input) != null) {
						context.put(input, inputContext.get(input));
					} else {
						throw new DataServiceException(STATUS_UNKNOWN_OBJECT, "The input '" 
								+ input + ":" + ((JSONObject)requestParams.get("inputs")).get(input) + "' is not valid.");
					}
				}

				Data result = null;
				// Submits the view as a batch job, and getExecutionData then blocks until results
				// arrive or the job fails.
				ViewExecution viewExec = App.getViewExecutionManager().submitBatchJob(vi, context, "data_service", vl);
				try {
					result = getExecutionData(viewExec, vi);
				} finally {
					// The finally block drains the view log even when execution fails, so the
					// "logs" object, grouped by message type, also stays in an error response.
					List<EventMessage> messages = vl.pollAll();
					if (messages.size() > 0) {
						jsonOutput.put("logs", new JSONObject());
						JSONObject logs = (JSONObject)jsonOutput.get("logs");
						for (EventMessage em : messages) {
							JSONArray typeArray = (JSONArray)logs.get(em.getType().toString());
							if (typeArray == null) {
								typeArray = new JSONArray();
								logs.put(em.getType().toString(), typeArray);
							}
							typeArray.add(em.getMessage());
						}
					}
				}
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(result));
				jsonOutput.put(STATUS, STATUS_OK);
			}
			else if (GET_LOGS.equals(dsMethod)) {
				// numLines is passed raw to the delegate, which validates it and reports problems
				// through getErrorMessages rather than by throwing.
				checkParams(dsMethod, requestParams, null, Arrays.asList("numLines"));
				Object numLinesArgument = requestParams.get("numLines");
				logger.info("{} : numLines = {}'", GET_LOGS, numLinesArgument);
				GetLogsDelegate getLogsDelegate = new GetLogsDelegate(new TomcatAppLogInputStreamProvider());
				String logFile = getLogsDelegate.getApplicationLog(numLinesArgument);
				List<String> errorMessages = getLogsDelegate.getErrorMessages();
				if (!errorMessages.isEmpty()) {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"There were one or more parameter validation errors." );
					dse.messages = errorMessages;
					throw dse;
				}
				jsonOutput.put(RESULT, logFile);
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (SET_LOG_LEVEL.equals(dsMethod)) {
				// level is required, package and timeoutSecs are optional and passed on as given;
				// the delegate returns validation errors as a list, and they become
				// INVALID_REQUEST.
				checkParams(dsMethod, requestParams, Arrays.asList("level"), Arrays.asList("timeoutSecs", "package"));
				String logLevelArgument = (String) requestParams.get("level");
				String packageArgument = (String) requestParams.get("package");
				Object timeoutSecsArgument = requestParams.get("timeoutSecs");
				logger.info("{} : level = '{}', package = '{}', timeoutSecs = '{}'",
						SET_LOG_LEVEL, logLevelArgument, packageArgument, timeoutSecsArgument);
				SetLogLevelDelegate setLogLevelMessage = new SetLogLevelDelegate(new TomcatLoggingConfigService());
				String responseMessage = setLogLevelMessage.getResponse(logLevelArgument, packageArgument, timeoutSecsArgument);
				List<String> errorMessages = setLogLevelMessage.getErrorMessages();
				if (!errorMessages.isEmpty()) {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"One or more parameter validation errors.");
					dse.messages = errorMessages;
					throw dse;
				}
				jsonOutput.put(RESULT, responseMessage);
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (GET_STATUS.equals(dsMethod)) {
				checkParams(dsMethod, requestParams, null, null);
				// Takes no parameters; the delegate's error list is handled the same way as for
				// the logging operations.
				GetStatusDelegate getStatusDelegate = new GetStatusDelegate(new AppProxyImpl());
				JSONObject status = getStatusDelegate.getResponse();
				List<String> errorMessages = getStatusDelegate.getErrorMessages();
				if (!errorMessages.isEmpty()) {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"One or more parameter validation errors.");
					dse.messages = errorMessages;
					throw dse;
				}
				jsonOutput.put(RESULT, status);
				jsonOutput.put(STATUS, STATUS_OK);
			} else if (GET_AUTOPREDICT_POLICIES.equals(dsMethod)) {
				// Needs VIEW_API_EXECUTE and FORECASTING; the policy templates are read from the
				// templates directory under the application home.
				LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.capture();
				try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {
					authorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE,
							"AutoPredict policy access requires View API execution.");
					authorization.requireCapability(LicenseCapability.FORECASTING,
							"AutoPredict policy access is not available under the current license.");
					checkParams(dsMethod, requestParams, null, Arrays.asList("persona"));
					JSONObject policies = loadAutoPredictPolicies(App.getAppHome(), requestParams.get("persona"));
					jsonOutput.put(RESULT, policies);
					jsonOutput.put(STATUS, STATUS_OK);
				}
			}
			else if ("get-service-status".equals(dsMethod)) {
				// A primary messaging node returns the service status table; a secondary only
				// reports its role, without RESULT.
				if (!App.getConfig().isMessagingSecondary()) {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Primary.name());
					TableData table = ServiceHandler.getStatusTable();
					jsonOutput.put(RESULT, JSONUtils.createJsonFor(table));
				} else {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Secondary.name());
				}
				jsonOutput.put(STATUS, STATUS_OK);
			}
			else if ("get-service-clients".equals(dsMethod)) {
				// Returns the data service's client names as a table; no parameter check is made
				// for this operation.
				TableData table = App.getDataService().getClientNamesTable();
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(table));
				jsonOutput.put(STATUS, STATUS_OK);
			}
			else if ("set-service-restore".equals(dsMethod)) {
				// A primary node pushes all service packages and starts the manual sync timer; a
				// secondary only reports its role.
				if (!App.getConfig().isMessagingSecondary()) {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Primary.name());
					ServiceHandler.sendAllServicePackages();
					ServiceHandler.startManualSyncTimer();
				} else {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Secondary.name());
				}
				jsonOutput.put(STATUS, STATUS_OK);
			}
			else {
				// Any other name, including an empty one, is rejected, and the trimmed,
				// lower-cased name is echoed back.
				throw new DataServiceException(STATUS_INVALID_REQUEST, "Unknown request: '" + dsMethod + "'");
			}
			}
		} catch (LicenseCapabilityException lce) {
			// Writes the full edition detail and logs at warn level, not as an error.
			addLicenseDenied(jsonOutput, lce);
			logger.warn("Data Service request denied: " + lce.getMessage());
		} catch (DataServiceException dse) {
			// When a message list is attached, the response carries "error_messages" (the summary,
			// then each message) instead of a single "error_message".
			jsonOutput.put(STATUS, dse.status);
			logger.warn("Data Service request '" + getRequestOperationForLog(requestJson)
					+ "' failed validation with status " + dse.status);
			if (dse.messages != null && !dse.messages.isEmpty()) {
				JSONArray jsArray = new JSONArray();
				jsArray.add(dse.error);
				for (String s:dse.messages) {
					jsArray.add(s);
				}
				jsonOutput.put("error_messages", jsArray);
			} else {
				jsonOutput.put("error_message", dse.error);
			}
		} catch (Exception e) {
			// A generic failure may wrap a license exception, which is then reported as
			// LICENSE_DENIED; anything else is logged with a reference ID and reported as
			// INVALID_REQUEST.
			LicenseCapabilityException licenseException = LicenseCapabilityException.find(e);
			if (licenseException != null) {
				addLicenseDenied(jsonOutput, licenseException);
				logger.warn("Data Service request denied: " + licenseException.getMessage());
				return jsonOutput;
			}
			addUnexpectedFailure(jsonOutput, STATUS_INVALID_REQUEST, getRequestOperationForLog(requestJson), e);
		}
		return jsonOutput;
	}

	/**
	 * True for the nine metadata lookups that share the dispatcher-wide VIEW_API_EXECUTE check;
	 * expects the name already trimmed and lower-cased.
	 */
	static boolean requiresMetadataApiExecution(String operation) {
		return GET_DATA_INTERVAL.equals(operation)
				|| GET_SUMMARY_TYPES.equals(operation)
				|| GET_OBJECTS.equals(operation)
				|| GET_OBJECT_PROPERTIES.equals(operation)
				|| GET_PLATFORMS.equals(operation)
				|| GET_OBJECT_TYPES.equals(operation)
				|| GET_METRIC_SUPPORT.equals(operation)
				|| GET_METRICS.equals(operation)
				|| GET_GROUPS.equals(operation);
	}

	/**
	 * Returns text fit for a log line: the trimmed operation if it is 1 to 64 letters, digits,
	 * underscores or hyphens, "<invalid>" otherwise, and "<unknown>" when it is missing or not a
	 * string. Example: "get-data" is kept, while "get data" becomes "<invalid>".
	 */
	static String getRequestOperationForLog(JSONObject requestJson) {
		Object value = requestJson == null ? null : requestJson.get(QUEUE_REQUEST);
		if (value == null && requestJson != null) {
			value = requestJson.get(QUEUE_REQUEST);
		}
		if (!(value instanceof String)) {
			return "<unknown>";
		}
		String operation = ((String) value).trim();
		return operation.matches("[A-Za-z0-9_-]{1,64}") ? operation : "<invalid>";
	}

	/**
	 * Logs the failure with its stack trace under a random UUID and gives the client only that ID
	 * plus the fixed INTERNAL_ERROR code, so details stay in the server log. The pattern also
	 * accepts < and >, so "<unknown>" and "<invalid>" from getRequestOperationForLog pass through
	 * unchanged.
	 */
	static String addUnexpectedFailure(JSONObject output, String status, String operation, Throwable failure) {
		String referenceId = UUID.randomUUID().toString();
		String safeOperation = operation != null && operation.matches("[A-Za-z0-9_<>-]{1,64}") ? operation : "<invalid>";
		logger.error("Unexpected Data Service failure for '" + safeOperation + "'; reference ID " + referenceId, failure);
		output.put(STATUS, status);
		output.put("error_code", "INTERNAL_ERROR");
		output.put("error_message", "The request could not be completed. Reference ID: " + referenceId);
		return referenceId;
	}

	/**
	 * Wraps one function as the only input of a view named "inline-functions", so execute-script
	 * can run ad hoc functions through the same batch path as stored views.
	 */
	static ViewInfo createInlineView(Function function) {
		if (function == null) {
			throw new IllegalArgumentException("A function is required.");
		}
		ViewInfo view = new ViewInfo("inline-functions");
		view.getInputs().add(function);
		return view;
	}

	/**
	 * Blocks on the execution's result and maps each failure to PROCESSING_ERROR. An interrupt
	 * restores the thread's interrupt flag first. An ExecutionException is first searched for a
	 * license exception; otherwise it is logged under a reference ID, which is the only detail
	 * returned.
	 */
	static Data getExecutionData(ViewExecution execution, ViewInfo view) throws DataServiceException {
		try {
			return execution.getResults().getData();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DataServiceException(STATUS_PROCESSING_ERROR,
					"Request interrupted while executing View: " + view.getName());
		} catch (CancellationException e) {
			throw new DataServiceException(STATUS_PROCESSING_ERROR,
					"View execution was cancelled: " + view.getName());
		} catch (ExecutionException e) {
			LicenseCapabilityException.rethrowIfPresent(e);
			String referenceId = UUID.randomUUID().toString();
			logger.error("Unexpected View execution failure; reference ID " + referenceId, e);
			throw new DataServiceException(STATUS_PROCESSING_ERROR,
					"View execution could not be completed. Reference ID: " + referenceId);
		}
	}

	/**
	 * Fills a LICENSE_DENIED response with the error code, the required capability name, eligible
	 * editions as two parallel arrays of enum names and display names in the same order, the
	 * current edition in both forms, and the exception message.
	 */
	static void addLicenseDenied(JSONObject output, LicenseCapabilityException exception) {
		output.put(STATUS, STATUS_LICENSE_DENIED);
		output.put("error_code", exception.getErrorCode());
		output.put("required_capability", exception.getRequiredCapability().name());
		JSONArray eligibleEditions = new JSONArray();
		JSONArray eligibleEditionDisplayNames = new JSONArray();
		for (ProductEdition edition : exception.getEligibleEditions()) {
			eligibleEditions.add(edition.name());
			eligibleEditionDisplayNames.add(edition.getDisplayName());
		}
		output.put("eligible_editions", eligibleEditions);
		output.put("eligible_edition_display_names", eligibleEditionDisplayNames);
		output.put("current_edition", exception.getCurrentEdition().name());
		output.put("current_edition_display_name", exception.getCurrentEdition().getDisplayName());
		output.put("error_message", exception.getMessage());
	}

	/**
	 * Adds one entry per AnGroup in the collection and skips other objects; each entry's
	 * "contents" maps a type name to the names of the group's descendants of that type.
	 */
	@SuppressWarnings("unchecked")
	private void buildGroupJson(JSONArray jo, Collection<AnObject> targetGroup) {
		for (AnObject obj:targetGroup) {
			if (obj instanceof AnGroup) {
				JSONObject props = new JSONObject();
				AnGroup group = (AnGroup)obj;
				props.put("name", obj.getName());
				props.put("id", group.getId());
				JSONObject contents = new JSONObject();
				props.put("contents", contents);
				
				JSONArray objectsInGroup = new JSONArray();
				Set<AnObject> objectsInGroup2 = group.getDescendants(ObjectType.MIXED, true, false);
				for (AnObject o3:objectsInGroup2) {
					String typeName = o3.getType().getName();
					JSONArray typeArray = (JSONArray)contents.get(typeName);
					if (typeArray == null) {
						typeArray = new JSONArray();
						contents.put(typeName, typeArray);
					}
					typeArray.add(o3.getName());
				}
				jo.add(props);
			}
		}
	}

	/**
	 * Checks the params passed in from json request to ensure client request has all and only params that the service
	 * method can handle.
	 * 
	 * @param requestMethod
	 *            the service operation being invoked
	 * @param requestParams
	 *            list of params from the client request
	 * @param required
	 *            list of params this service operation should have
	 * @param optional
	 *            list of optional params this service operation can have
	 * @throws DataServiceException
	 *             when a required parameter is missing or this service method doesn't handle a passed in parameter
	 *             from the client message
	 */
	private void checkParams(String requestMethod, JSONObject requestParams, List<String> required, List<String> optional)
			throws DataServiceException {
		// Null lists become empty, so the checks below need no null tests. Example: with required
		// [system, interval], {} fails listing both, {"system":...} fails naming interval, and an
		// extra key "x" fails as unsupported. A branch passing null, null accepts only an empty
		// object.
		if (requestParams == null)
			requestParams = new JSONObject();
		if (required == null)
			required = Collections.emptyList();
		if (optional == null)
			optional = Collections.emptyList();
		if (requestParams.isEmpty()) {
			if (!required.isEmpty()) {
				throw new DataServiceException(STATUS_INVALID_REQUEST, "'" + requestMethod
						+ "' requires the following requestParams: " + required);
			}
		} else {
			for (String req : required) {
				if (!requestParams.containsKey(req)) {
					throw new DataServiceException(STATUS_INVALID_REQUEST, "'" + requestMethod
							+ "' requires the following missing requestParam: " + req);
				}
			}

			// Any key that is neither required nor optional is rejected, so a misspelt parameter
			// fails instead of being ignored.
			for (String param : (Set<String>) requestParams.keySet()) {
				if (!required.contains(param) && !optional.contains(param)) {
					throw new DataServiceException(STATUS_INVALID_REQUEST, "'" + requestMethod
							+ "' does not support the requestParam: " + param);
				}
			}
		}
	}

	/**
	 * @param systems
	 *            a set of systems to filter based on
	 * @param condition
	 *            the condition to filter on
	 * @param propKeys
	 *            the set of possible property names
	 * @param props
	 *            additional properties to bind for the condition, may be null
	 * @param engine
	 *            the scripting engine to use to filter the systems
	 * @return a set of systems that match the condition
	 * @throws Exception
	 *             when the condition is invalid
	 */
	private Collection<AnObject> filterSystems(Collection<AnObject> systems, String condition, Set<String> propKeys,
			Map<String, ?> props, ScriptEngine engine) throws Exception {
		// The result is always a new list; an empty or null condition returns all systems,
		// unavailable ones included, without touching the engine.
		List<AnObject> ret = new ArrayList<AnObject>();
		if (StringUtils.isEmpty(condition)) {
			ret.addAll(systems);
			return ret;
		}

		try {
			boolean foundProblem = false;
			// The condition is compiled once, and one Bindings object is reused for every system;
			// this is why putObjectPropsIntoBindings sets keys the current system lacks to null.
			Compilable c = (Compilable) engine;

			CompiledScript cs = c.compile(condition);
			ScriptContext sc = new SimpleScriptContext();
			Bindings bindings = sc.getBindings(ScriptContext.ENGINE_SCOPE);
			putPropsIntoBindings(props, bindings);
			for (AnObject system : systems) {
				// Unavailable objects are never evaluated, so they never match.
				if (system instanceof UnavailableAnObject)
					continue;
					putObjectPropsIntoBindings(system, propKeys, bindings);
					try {
						// Only a Boolean true keeps a system; null is logged as a warning, and any
						// other value drops the system.
						Object result = cs.eval(bindings);
						if (result == null) {
							logger.warn("No boolean return value for condition " + SafeLogUtils.describeText(condition));
						} else if (result instanceof Boolean && ((Boolean) result)) {
							ret.add(system);
						}
					} catch (Exception e) {
						// An evaluation error for one system drops that system and the loop
						// continues; only the first such error in a call is traced, and only at
						// trace level.
						if (!foundProblem) {
							foundProblem = true;
							if (logger.isTraceEnabled()) {
								logger.trace("Exception processing systems for condition "
										+ SafeLogUtils.describeText(condition) + " (" + e.getClass().getSimpleName() + ")");
								logger.trace("System property keys for " + system.getName() + ": " + SafeLogUtils.describeKeys(system
										.getProperties()));
								logger.trace("propKeys: " + propKeys);
							}
						}
					}
			}
		} catch (Exception ee) {
			// Compile errors, a non-Compilable engine and binding failures end here and surface as
			// "Invalid condition specified."; only a description of the condition and the
			// exception class are logged.
			logger.debug("Invalid condition " + SafeLogUtils.describeText(condition) + " (" + ee.getClass().getSimpleName() + ")");
			throw new Exception("Invalid condition specified.", ee);
		}

		return ret;
	}

	/**
	 * @param props
	 *            a collection of properties to load
	 * @param vars
	 *            the Bindings object to load these props info
	 */
	public static void putPropsIntoBindings(Map<String, ?> props, Bindings vars) {
		// Null props binds nothing. Names become script variables by turning spaces and hyphens
		// into underscores, so "CPU Count" becomes CPU_Count and "os-name" becomes os_name; names
		// that map to the same text overwrite each other. String values are trimmed.
		if (props != null) {
			for (Map.Entry<String, ?> entry : props.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof String) {
					value = ((String) value).trim();
				}
				String propName = entry.getKey();
				propName = propName.replace(' ', '_');
				propName = propName.replace('-', '_');
				if (!StringUtils.isEmpty(propName)) {
					vars.put(propName, value);
				}
			}
			// An AnObject stored under "object" is also bound under its type's name, so a
			// condition can refer to it that way.
			Object obj = props.get("object");
			if (obj instanceof AnObject) {
				vars.put(((AnObject) obj).getType().getName(), obj);
			}
		}
	}

	/**
	 * @param topLevelObj
	 *            the system AnObject
	 * @param propKeys
	 *            a list of possible property names for all AnObjects
	 * @param vars
	 *            Bindings to put props into for scripting
	 */
	public void putObjectPropsIntoBindings(AnObject topLevelObj, Set<String> propKeys, Bindings vars) throws Exception {
		// Binds the object's properties and then its name, so "name" holds the object name even
		// when a property of that name exists.
		putPropsIntoBindings(topLevelObj.getProperties(), vars);
		vars.put("name", topLevelObj.getName());

		// Bind every known property key that the object lacks to null, also over a value left by
		// the previous object in reused bindings
		if (propKeys != null) {
			for (String p : propKeys) {
				if (!topLevelObj.getProperties().containsKey(p) && !"name".equals(p)) {
					vars.put(p.replace(' ', '_').replace('-', '_'), null);
				}
			}
		}
		// "platform" is bound to the platform's name only when the object has a platform.
		if (topLevelObj.getPlatform() != null) {
			vars.put("platform", topLevelObj.getPlatform().getName());
		}
	}

	/**
	 * @param m
	 *            the module to get summary types for or null to get everything
	 * @return A JSONObject of summary types
	 * @throws DataServiceException
	 *             if module not found in datastore
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildSummaryTypes(String m) throws DataServiceException {
		// Without a module the whole module-to-summary-type map is returned; with one, only that
		// module's map, nested under the name as given. The lookup trims the name but the result
		// key does not, so " os " finds "os" and is returned under " os ".
		JSONObject ret = new JSONObject();
		if (m == null) {
			ret = new JSONObject(dl.getSummaryTypeMap());
		} else {
			Map<String, String> map = dl.getSummaryTypeMap().get(m.trim());
			if (map == null) {
				throw new DataServiceException(STATUS_UNKNOWN_OBJECT, "No such module :" + m);
			} else {
				JSONObject moduleSummaryTypes = new JSONObject(map);
				ret.put(m, moduleSummaryTypes);
			}
		}
		return ret;
	}
	
	/**
	 * 
	 * @param params
	 *            the inputs from the client request, adjusted in place
	 * @param requiredProps
	 *            the properties the view requires
	 * @return ManageSchedulesWindow.ValidInputStatus "valid" or "error"
	 */
	private ManageSchedulesWindow.ValidInputStatus getInputValidationStatus(Map<String, Object> params, Map<String, String> requiredProps) {
		// Works on the caller's own map. Keys starting with summ_type@ are removed and the value
		// of one of them is kept; summ_check@ and group-filter@ keys are removed too.
		String summaryVal = null;
		for (String key : new HashSet<>(params.keySet())) {
			if (key.startsWith("summ_type@")) {
				summaryVal = (String) params.remove(key);
			}
			if (key.startsWith("summ_check@")) {
				params.remove(key);
			}
		}
		
		// Quick and dirty hack to inject summary-type false by default
		if (!params.containsKey("summary-type")) {
			// If no summary-type was sent, the removed summ_type@ value or "false" is added, so a
			// view that requires summary-type always finds it.
			if (summaryVal == null) {
				summaryVal = "false";
			}
			params.put("summary-type", summaryVal);
		}
			
		// Quick and dirty hack to remove unused group filter entries from params.
		for (String key : new HashSet<>(params.keySet())) {
			if (key.startsWith("group-filter@")) {
				params.remove(key);
			}
		}

		if (requiredProps.size() > params.size()) {}

		// Any required property that is missing or null gives error; otherwise the result is
		// valid, extra inputs included.
		for (Map.Entry<String, String> pd : requiredProps.entrySet()) {
			if (params.get(pd.getKey()) == null) { // check if there are null values
				return ManageSchedulesWindow.ValidInputStatus.error;
			}
		}
		if (requiredProps.size() != params.size()) {
			if (requiredProps.size() == params.size() - 1 && !params.containsKey("summary-type")) { }
		}
		return ManageSchedulesWindow.ValidInputStatus.valid;
	}

	/**
	 * The persona is checked before any file is read, so a bad value is reported as
	 * INVALID_REQUEST; any read or parse failure after that becomes PROCESSING_ERROR with a fixed
	 * message, and only the exception class is logged.
	 */
	@SuppressWarnings("unchecked")
	static JSONObject loadAutoPredictPolicies(File appHome, Object personaValue) throws DataServiceException {
		String persona = normalizeAutoPredictPersona(personaValue);
		try {
			return loadAutoPredictPolicyTemplates(appHome, persona);
		} catch (Exception e) {
			logger.warn("Unable to load AutoPredict policy templates ({})", e.getClass().getSimpleName());
			throw new DataServiceException(STATUS_PROCESSING_ERROR,
					"AutoPredict policy templates are unavailable or invalid.");
		}
	}

	/**
	 * Null or blank gives no persona. Otherwise the persona must start with a letter and be at
	 * most 64 letters, digits, underscores or hyphens, so the file name built from it contains no
	 * path separators or dots.
	 */
	private static String normalizeAutoPredictPersona(Object personaValue) throws DataServiceException {
		if (personaValue == null) {
			return null;
		}
		if (!(personaValue instanceof String)) {
			throw new DataServiceException(STATUS_INVALID_REQUEST,
					"'" + GET_AUTOPREDICT_POLICIES + "' requestParam 'persona' must be a string.");
		}
		String persona = ((String) personaValue).trim();
		if (persona.isEmpty()) {
			return null;
		}
		if (!persona.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
			throw new DataServiceException(STATUS_INVALID_REQUEST,
					"'" + GET_AUTOPREDICT_POLICIES + "' requestParam 'persona' is invalid.");
		}
		return persona;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject loadAutoPredictPolicyTemplates(File appHome, String persona)
			throws IOException, ParseException {
		if (appHome == null) {
			throw new IOException("Application home is unavailable.");
		}
		List<File> files = new ArrayList<>();
		// The CM policy file is always read first; the persona's .AP.policy file is added second
		// when a persona is given, and a missing file fails the whole request.
		File templatesDir = new File(appHome, "templates");
		files.add(new File(templatesDir, "cpu_model_override.CM.policy"));
		if (persona != null) {
			files.add(new File(templatesDir, persona + ".AP.policy"));
		}

		JSONArray policies = new JSONArray();
		for (File file : files) {
			policies.add(loadAutoPredictPolicyTemplate(file));
		}

		JSONObject result = new JSONObject();
		// The policies array is returned under the key "polices", with the CM policy first.
		result.put("polices", policies);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject loadAutoPredictPolicyTemplate(File file) throws IOException, ParseException {
		// Reads the file in the platform default charset. Lines starting with # are skipped. A CM
		// or AP line such as "APweb=ab12,42" gives policy "APweb", hash "ab12" and timestamp 42,
		// "version=3" gives version 3, and a line starting with { is parsed as the JSON content.
		// Other lines are ignored, and a later line of the same kind replaces an earlier one.
		JSONObject policy = new JSONObject();
		try (BufferedReader reader =
				new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("CM") || line.startsWith("AP")) {
					String[] parts = line.split("=", 2);
					// A CM or AP line without "=" or without a comma after it fails as invalid
					// metadata.
					String[] metadata = parts.length == 2 ? parts[1].split(",", 2) : new String[0];
					if (metadata.length != 2) {
						throw new IOException("Invalid policy metadata.");
					}
					policy.put("policy", parts[0]);
					policy.put("hash", metadata[0]);
					// Timestamp and version must fit in an int; a non-numeric or too large value
					// becomes an IOException through the catch below.
					policy.put("timestamp", Integer.valueOf(metadata[1]));
				} else if (line.startsWith("version")) {
					String[] parts = line.split("=", 2);
					if (parts.length != 2) {
						throw new IOException("Invalid policy version.");
					}
					policy.put("version", Integer.valueOf(parts[1]));
				} else if (line.startsWith("{")) {
					policy.put("content", (JSONObject) new JSONParser().parse(line));
				}
			}
		} catch (NumberFormatException e) {
			throw new IOException("Invalid numeric policy metadata.", e);
		}
		// All five fields must be present, otherwise the template is rejected.
		if (!policy.containsKey("policy") || !policy.containsKey("hash")
				|| !policy.containsKey("timestamp") || !policy.containsKey("version")
				|| !policy.containsKey("content")) {
			throw new IOException("Incomplete policy template.");
		}
		return policy;
	}

	/**
	 * Looks the key up in the "messages" bundle for the default locale and fills the {0}, {1}
	 * placeholders with the arguments in order; protected so a subclass can override it.
	 */
	protected String getFormattedMessage(String key, Object... varargs) {
		return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), varargs);
	}
}
