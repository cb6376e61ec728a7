/*
 * Keeps the application's in-memory datasources in line with datasource definitions stored as JSON
 * rows in a database. updateDatasources reads the datasource.das.update setting and, unless it is
 * skip, loads rows through readMetricInputDatasources, resolves each row's module with getModule,
 * and then either creates the datasource (addDatasource) or applies changed properties
 * (updateDatasource, then performDatasourceUpdate). In replace mode, datasources missing from the
 * rows are disconnected and removed, and modules no datasource uses are then deactivated. Connects
 * run through DataSourceConnector, either on the worker service or inline on the caller's thread.
 * Password-typed properties are decrypted when read and shown as a placeholder in log output.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.utils.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * All members are static and all datasource and module state is reached through App.getData() and
 * App.getConfig(), so calls act on shared application state.
 */
public class DataServiceDatasourceHandler {
	private static final Logger logger = Logger.getLogger(DataServiceDatasourceHandler.class);
	/**
	 * Configuration key read by updateDatasources and loadDSFromActiveMetrics; when it is absent,
	 * both treat it as replace.
	 */
	private static final String DATASOURCE_DAS_UPDATE = "datasource.das.update";
	/**
	 * Matched case-insensitively, so SKIP or Skip also stop the whole update.
	 */
	private static final String DATASOURCE_DAS_UPDATE_SKIP = "skip";
	/**
	 * Merge keeps datasources that are absent from the database rows; any value other than skip or
	 * merge, including an unknown one, behaves as replace.
	 */
	private static final String DATASOURCE_DAS_UPDATE_MERGE = "merge";
	private static final String DATASOURCE_DAS_UPDATE_REPLACE = "replace";
	/**
	 * Printed by formatPropertyValue in place of any password-typed value.
	 */
	private static final String REDACTED_PROPERTY_VALUE = "<redacted>";
	
	/**
	 * A Runnable so the same connect can either go to the worker service or run inline through
	 * run(). Exceptions from connect are logged and swallowed, so a failed connect never reaches
	 * the caller or the worker.
	 */
	private static class DataSourceConnector implements Runnable {
		private final Datasource datasource;
	
		public DataSourceConnector(Datasource datasource) {
			this.datasource = datasource;
		}
		
		@Override
		public void run() {
			try {
				logger.debug("Connecting datasource: \"" + datasource.getName() + "\"");
				datasource.connect(true);
			}
			catch (Exception e) {
				logger.error("Error encountered connecting datasource: " + datasource.getName());
				logger.error(e.getMessage());
				logger.debug("", e);
			}
		}
	}
	
	/**
	 * Writes one debug line per datasource in the form status: name=module,{properties}.
	 */
	private static void logDSObjectProperties(Datasource datasource, Map<String, Object> propertiesMap) {
		StringBuilder builder = new StringBuilder();
		
		// Redact password properties before logging
		Map<String, PropertyDef> propDefs = datasource.getModule().getDatasourceType().getProperties();
		// Redaction works on this copy; calling setValue on entries of propertiesMap itself would
		// write the placeholder into the caller's map.
		Map<String, Object> loggedProps = new HashMap<String, Object>(propertiesMap);
		for (Map.Entry<String, Object> entry : loggedProps.entrySet()) {
			// A key with no definition gives a null PropertyDef, and formatPropertyValue then
			// prints the value unredacted.
			entry.setValue(formatPropertyValue(propDefs.get(entry.getKey()), entry.getValue()));
		}
		
		// Builds string like: "inactive:   <name>=<module>,{<properties>}"
		builder.append(datasource.getStatus().toString() + ":   ");
		builder.append(datasource.getName() + "=" + datasource.getModule().getName() + ",");
		builder.append(loggedProps.toString());
		logger.debug(builder.toString());
	}
	
	/**
	 * Called only when debug logging is on, and before any change, so it shows the state before
	 * the sync.
	 */
	private static void logAllDatasources() {
		logger.debug("********** Configured Datasources **********");
		for (Datasource ds : App.getData().getDatasources().values()) {
			Map<String, Object> dsProps = ds.getProperties();
			logDSObjectProperties(ds, dsProps);
		}
		logger.debug("");
	}
	
	
	/**
	 * Names are compared case-insensitively; deactivateUnreferencedModules never deactivates a
	 * module that matches here.
	 */
	private static boolean isRequiredDasModule(String moduleName) {
		return (moduleName.equalsIgnoreCase("ActiveMetrics") || 
			moduleName.equalsIgnoreCase("DAS") ||
			moduleName.equalsIgnoreCase("TeamQuest AutoPredict"));
	}

	/**
	 * The three names come from configuration. A datasource matching any of them is kept connected
	 * and is never removed by this class.
	 */
	private static boolean isInternalDasDatasource(String dsName) {
		return (dsName.equalsIgnoreCase(App.getConfig().getAMDBDatasourceName()) ||
				dsName.equalsIgnoreCase(App.getConfig().getAppDBDatasourceName()) ||
				dsName.equalsIgnoreCase(App.getConfig().getTQAutoPredictDBDatasourceName()));
	}
	
	
	/**
	 * Looks in the active modules first. If the module is missing there but listed as inactive, it
	 * is activated. Returns null when the name is undefined or activation throws; callers then
	 * skip the datasource.
	 */
	public static Module getModule(String moduleName) {
		Module module = App.getData().getModules().get(moduleName);
		if (null == module) {
			if (App.getData().getInactiveModules().contains(moduleName)) {
				try {
					module = App.getData().activateModule(moduleName);
				}
				catch (Exception e) {
					logger.error("Can't activate module '" + moduleName + "'");
				}
			}
			else {
				logger.error("Module '" + moduleName + "' is not defined.");
			}
		}
		return module;
	}
	
	
	/**
	 * Returns false only when no datasource has the name. A failed connect still returns true,
	 * because DataSourceConnector swallows its errors.
	 */
	public static boolean connectRequiredDatasource(String datasourceName) {
		Datasource datasource = App.getData().getDatasourceByName(datasourceName);
		if (null == datasource) {
			logger.error("Required datasource \"" + datasourceName + "\" does not exist.");
			return false;
		}
		
		// The connect runs inline here, not on the worker service, so it has finished before the
		// caller asks for a connection. A datasource in any other status is left alone.
		if (Datasource.Status.inactive == datasource.getStatus()) {
			(new DataSourceConnector(datasource)).run();
		}
		return true;
	}
	
	
	/**
	 * Returns a map from datasource name to its parsed JSON properties, with the module name added
	 * under the key module, and adds the names of active rows to activeDSNames when it is not
	 * null. Returns null when either required datasource does not exist or the query fails.
	 * Because of the &&, the second datasource is not connected if the first is missing.
	 */
	private static Map<String, JSONObject> readMetricInputDatasources(Set<String> activeDSNames) { 
		if (connectRequiredDatasource(App.getConfig().getAppDBDatasourceName()) &&
				connectRequiredDatasource(App.getConfig().getAMDBDatasourceName())) {
			Connection conn = null;
			Statement ss = null;
			ResultSet rss = null;
			Map<String, JSONObject> dsMap = new HashMap<String, JSONObject>();
			
			logger.debug("********** Database Datasources **********");
	        try {		
	        	conn = AppDatabaseConnector.getConnection(App.getConfig().getAMDBDatasourceName());
	            // With auto-commit off, the read runs as one transaction that ends with either the
	            // commit below or the rollback in the catch block.
	            conn.setAutoCommit(false);
	        	ss = conn.createStatement();
	            // Columns map to name, module, active flag and JSON properties, limited to the
	            // inputs of the single metric named in the subquery.
	            rss = ss.executeQuery("SELECT sci_mi_text1, sci_mi_text2, sci_mi_rank1, sci_mi_notes FROM sci_metric_inputs WHERE sci_mi_m_id in (select sci_m_id from sci_metrics where sci_m_name = 'TQ_DATASOURCES')");
	    		while (rss.next()) {
					String name = rss.getString(1);
					String module = rss.getString(2);
					// Only exactly 1 counts as active; 0, 2 or a SQL NULL (which getInt returns as
					// 0) all mean inactive.
					boolean active = (1 == rss.getInt(3));
					String properties = rss.getString(4);
					
					logger.debug((active ? "ACTIVE:   " : "INACTIVE: ") + name + "=" + module);
					
					JSONObject jsonProperties = null;
					try {
						// Invalid JSON, or JSON that is not an object and so fails the cast, is
						// caught and the row is skipped.
						jsonProperties = (JSONObject)(new JSONParser().parse(properties));
					}
					catch (Exception e) {
						logger.warn("Unable to translate datasource \"" + name + "\" properties to JSON.", e);
						continue;
					}
					
					// The JSON name must equal the column value exactly, including case, so a
					// column value of Prod with a JSON name of prod is rejected.
					String nameProperty = (String)jsonProperties.get("name");
					if (null == nameProperty || !nameProperty.equals(name)) {
						// Datasource name property mismatch
						logger.warn("Datasource \"" + name + "\" : Missing or non-matching datasource 'name' property.");
						continue;
					}
					
					// Success
					jsonProperties.put("module",  module);
					if (active && null != activeDSNames) {
						activeDSNames.add(name);
					}
					// A later row with the same name replaces the earlier entry, while a name that
					// an earlier active row added to activeDSNames stays there.
					dsMap.put(name, jsonProperties);
				}   
	    		// End while loop
	    		logger.debug("");
	    		conn.commit();
	        }  
	        catch (SQLException e) {
	        	// Return null on error
	        	dsMap = null;
	            logger.error("Unable to retrieve datasource properties from database: ", e);
	            // Ends the open transaction before the finally block closes the connection.
	            DBUtils.rollback(conn, logger);
	        }
	        finally {
	            DBUtils.closeResource(ss, logger);
	            DBUtils.closeResource(rss, logger);
	            DBUtils.closeResource(conn, logger);
	        }
	        
			// An empty map means the query returned no usable rows, which callers treat
			// differently from null.
			return dsMap;
		}
		return null;
	}
	
	
	/**
	 * Same row handling as readMetricInputDatasources, but it reads the datasource_properties
	 * table through the app database datasource alone and takes the active flag from a boolean
	 * column. Returns null when that datasource is missing or the query fails.
	 */
	private static Map<String, JSONObject> readDatasources(Set<String> activeDSNames) { 
		Connection conn = null;
        Statement ss = null;
        ResultSet rss = null;
        
        String datasourceName = App.getConfig().getAppDBDatasourceName();
        Datasource datasource = App.getData().getDatasourceByName(datasourceName);
        if (null == datasource) {
			logger.error("Required datasource \"" + datasourceName + "\" does not exist.");
			return null;
		}
		
		if (Datasource.Status.inactive == datasource.getStatus()) {
			(new DataSourceConnector(datasource)).run();
		}
                
        Map<String, JSONObject> dsMap = new HashMap<String, JSONObject>();
        
		logger.debug("********** Database Datasources **********");
        try {		
        	conn =  AppDatabaseConnector.getConnection(datasourceName);
            conn.setAutoCommit(false);
        	ss = conn.createStatement();
            rss = ss.executeQuery("SELECT name, module, active, properties FROM datasource_properties");
    		while (rss.next()) {
				String name = rss.getString(1);
				String module = rss.getString(2);
				boolean active = rss.getBoolean(3);
				String properties = rss.getString(4);
				
				logger.debug((active ? "ACTIVE:   " : "INACTIVE: ") + name + "=" + module);
				
				JSONObject jsonProperties = null;
				try {
					jsonProperties = (JSONObject)(new JSONParser().parse(properties));
				}
				catch (Exception e) {
					logger.warn("Unable to translate datasource \"" + name + "\" properties to JSON.", e);
					continue;
				}
				
				String nameProperty = (String)jsonProperties.get("name");
				if (null == nameProperty || !nameProperty.equals(name)) {
					// Datasource name property mismatch
					logger.warn("Datasource \"" + name + "\" : Missing or non-matching datasource 'name' property.");
					continue;
				}
				
				// Success
				jsonProperties.put("module",  module);
				if (active && null != activeDSNames) {
					activeDSNames.add(name);
				}
				dsMap.put(name, jsonProperties);
			}   
    		// End while loop
    		logger.debug("");
    		conn.commit();
        }  
        catch (SQLException e) {
        	// Return null on error
        	dsMap = null;
            logger.error("Unable to retrieve datasource properties from database: ", e);
            DBUtils.rollback(conn, logger);
        }
        finally {
            DBUtils.closeResource(ss, logger);
            DBUtils.closeResource(rss, logger);
            DBUtils.closeResource(conn, logger);
        }
        
		return dsMap;
	}
	
	
	/**
	 * Builds exactly one value per property definition of the module's type, so JSON keys the type
	 * does not define are ignored. Returns null if the type refuses the properties; dsName is used
	 * only in the error log.
	 */
	private static Datasource createDatasource(Module module, String dsName, JSONObject dbProperties) {
		DatasourceType dsType = module.getDatasourceType();
		Map<String, Object> createProps = new HashMap<String, Object>();
		
		for (Map.Entry<String, PropertyDef> entry : dsType.getProperties().entrySet()) {
			PropertyDef propDef = entry.getValue();
			// The cast expects stored values to be JSON strings.
			String propValueStr = (String) dbProperties.get(entry.getKey());
			Object propValueObj = null;
			if (propValueStr != null) {
				if (propDef.getType() == PropertyDef.TYPE_PASSWORD) {
					// Decrypt password
					try {
						// If decryption throws, propValueStr keeps its stored form and conversion
						// is attempted on that.
						propValueStr = StringUtils.decryptUsingAes(propValueStr);
					}
					catch (Exception e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
				}
				// Attempt to convert to object
				propValueObj = PropertyUtils.toObject(propDef.getName(), propDef.getType(), propValueStr, true);
			}
			else {
				// A required property with no stored value and a mode other than PRESET has its
				// definition replaced by copy() and moved to PRESET before its value is read.
				if (propDef.getMode() != PropertyMode.PRESET && propDef.isRequired()) {
					// Move required properties to preset mode
					propDef = propDef.copy();
					propDef.moveToMode(PropertyMode.PRESET);
				}
				// Use default value
				propValueObj = propDef.getPropertyValue();				
			}
				
			// Add property to datasource properties map
			createProps.put(entry.getKey(), propValueObj);
		}
		
		Datasource newDS = null;
		try {
			newDS = dsType.createDatasource(null, createProps);
		}
		catch (Exception e) {
			logger.error("Error encountered creating datasource: " + dsName);
			logger.error(e.getMessage());
			logger.debug("", e);
			// Don't add datasource
		}
		return newDS;
	}
	
	
	/**
	 * Nothing is registered if createDatasource returned null. The connect is queued on the worker
	 * service, so the caller does not wait for it.
	 */
	public static void addDatasource(Module module, String dsName, boolean active, JSONObject dsProperties) {
		logger.debug("Adding datasource: \"" + dsName + "\"");
		
		Datasource newDS = createDatasource(module, dsName, dsProperties);
		if (null != newDS) {
			App.getData().addDatasource(newDS);
			if (active || isInternalDasDatasource(newDS.getName())) {
				// DAS internal datasources are always active.
				App.getWorkerService().execute(new DataSourceConnector(newDS));
			}
		}
	}
	
	
	/**
	 * A null dsPropsToUpdate means no property changed, so only the connection state is
	 * reconciled. For example, a connected, non-internal datasource with active false is
	 * disconnected, and an inactive one with active true is reconnected. With changes, the
	 * datasource is disconnected, updated, and reconnected only if active or internal.
	 */
	private static void performDatasourceUpdate(Datasource datasource, boolean active, Map<String, Object> dsPropsToUpdate) {
		// Disconnect and update Datasource
		boolean connectDatasource = false;		
		Datasource.Status status = datasource.getStatus();
		if (null == dsPropsToUpdate) {
			// Always maintain current status of internal DAS datasources.
			if (!active && Datasource.Status.inactive != status && !isInternalDasDatasource(datasource.getName())) {
				// Disconnect and deactivate
				logger.debug("Disconnecting datasource: \"" + datasource.getName() + "\"");
				datasource.disconnect();		
			}
			else if (Datasource.Status.inactive == status && (active || isInternalDasDatasource(datasource.getName()))) {
				// Reconnect
				connectDatasource = true;
			}
		}
		else {
			// The disconnect comes before the update, so the connect at the end uses the new
			// properties.
			if (Datasource.Status.inactive != status) {
				logger.debug("Disconnecting datasource: \"" + datasource.getName() + "\"");
				datasource.disconnect();		
			}
			
			try {
				logger.debug("Updating datasource: \"" + datasource.getName() + "\"");
				App.getData().updateDatasource(datasource, dsPropsToUpdate, false);
				// Set only after updateDatasource returns, so a throw leaves the datasource
				// disconnected.
				connectDatasource = active || isInternalDasDatasource(datasource.getName());
			}
			catch (Exception e) {
				logger.error("Exception encountered updating datasource: " + datasource.getName());
				logger.error(e.getMessage());
				logger.debug("", e);
				// Don't reconnect.
			} 
		}
		
		if (connectDatasource) {
			// The reconnect is queued on the worker service rather than run inline.
			App.getWorkerService().execute(new DataSourceConnector(datasource));
		}
	}
	
	
	/**
	 * Compares each stored JSON property with the datasource's current value and passes only an
	 * actual change to performDatasourceUpdate. Current properties that are absent from the JSON
	 * keep their values, since the update map starts as a copy of the current map.
	 */
	public static void updateDatasource(Module module, Datasource datasource, boolean active, JSONObject dsProperties) {
		logger.debug("Checking datasource: \"" + datasource.getName() + "\"...");
		
		Map<String, Object> dsProps = datasource.getProperties();
		Map<String, Object> dsPropsToUpdate = null;
		
		DatasourceType dsType = module.getDatasourceType();
		Map<String, PropertyDef> dsTypeProps = dsType.getProperties();
		
		Set<Map.Entry<String, String>> entries = dsProperties.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			String dbPropName = entry.getKey();
			String dbPropValueStr = entry.getValue();
			PropertyDef propDef = dsTypeProps.get(dbPropName);
			if (null == propDef) {
				// No property definition. Skip property
				logger.warn("Datasource \"" + datasource.getName() + "\" property definition does not exist for property: " + dbPropName);
				continue;
			}
			
			// If decryption fails, the stored string goes to conversion unchanged.
			if (propDef.getType() == PropertyDef.TYPE_PASSWORD) {
				// Decrypt password
				try {
					dbPropValueStr = StringUtils.decryptUsingAes(dbPropValueStr);
				}
				catch (Exception e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				}
			}
			
			// Attempt to convert to object
			Object dbPropValueObj = PropertyUtils.toObject(propDef.getName(), propDef.getType(), dbPropValueStr, true);
			// An unconvertible value is skipped, and the property keeps its current value.
			if (null == dbPropValueObj) {
				logger.warn(formatPropertyConversionWarning(datasource.getName(), dbPropName, propDef, dbPropValueStr));
				continue;
			}
			
			// Check for differences in comparison to existing datasource
			Object dsPropValueObj = dsProps.get(dbPropName);
			// A missing current value counts as an added property. Otherwise equals on the
			// converted objects decides, so a value that converts to an equal object causes no
			// update.
			if (null != dsPropValueObj) {
				if (dsPropValueObj.equals(dbPropValueObj)) {
					continue;
				}
			}
			
			// Log Changes
			if (logger.isDebugEnabled()) {
				// Built only when debug is on; formatPropertyChange redacts password values.
				logger.debug(formatPropertyChange(datasource.getName(), dbPropName, propDef, dsPropValueObj, dbPropValueObj));
			}

			// Property has changed or the property has been added.
			if (null == dsPropsToUpdate) {
				// Dynamically create property map to update only if a single datasource property has been added or modified.
				dsPropsToUpdate = new HashMap<String, Object>(dsProps);
			}
			
			// Update datasource property
			dsPropsToUpdate.put(dbPropName, dbPropValueObj);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Checking datasource: \"" + datasource.getName() + "\"...COMPLETE: " + (null != dsPropsToUpdate ? "Performing Updates" : "No Updates Required"));
		}
		// Called even when nothing changed, so the active flag is still applied.
		performDatasourceUpdate(datasource, active, dsPropsToUpdate);
	}

	/**
	 * Password values are redacted through formatPropertyValue.
	 */
	static String formatPropertyConversionWarning(String datasourceName, String propertyName, PropertyDef property, Object value) {
		return "Datasource \"" + datasourceName + "\" Property \"" + propertyName + "\" : Unable to convert string value to object: "
				+ formatPropertyValue(property, value);
	}

	/**
	 * A null old value gives the Adding form; otherwise both old and new values appear, each
	 * redacted if the property is a password.
	 */
	static String formatPropertyChange(String datasourceName, String propertyName, PropertyDef property, Object oldValue,
			Object newValue) {
		if (oldValue == null) {
			return "Datasource \"" + datasourceName + "\" Adding Property: \"" + propertyName + "\" Value: \""
					+ formatPropertyValue(property, newValue) + "\"";
		}
		return "Datasource \"" + datasourceName + "\" Updating Property: " + propertyName + ": \""
				+ formatPropertyValue(property, oldValue) + "\" -> \"" + formatPropertyValue(property, newValue) + "\"";
	}

	/**
	 * Without a definition the value prints through String.valueOf, so a null value prints as
	 * null.
	 */
	private static String formatPropertyValue(PropertyDef property, Object value) {
		return (property != null && property.getType() == PropertyDef.TYPE_PASSWORD) ? REDACTED_PROPERTY_VALUE
				: String.valueOf(value);
	}
	
	
	/**
	 * Only the DAS service type is handled; for any other type the error is logged and nothing is
	 * removed.
	 */
	public static void processUnreferencedDatasources(Map<String, JSONObject> dsPropMap) {
		if (App.isDas()) {
			processUnreferencedDasDatasources(dsPropMap);
		}
		else {
			logger.error("Unknown DataService Type");
		}
	}
	
	// Datasource not found in metric input table, purge
	private static void processUnreferencedDasDatasources(Map<String, JSONObject> dsPropMap) {
		// A datasource is kept when its name is a key in dsPropMap; parsed entries are never null,
		// so a non-null get means the name is present.
		for (Datasource ds : App.getData().getDatasources().values()) {
			if (null != dsPropMap.get(ds.getName())) {
				continue;
			}

			// Skip deleting internal DAS datasources
			if (isInternalDasDatasource(ds.getName())) {
				// Reconnect inactive internal DAS datasource
				if (Datasource.Status.inactive == ds.getStatus()) {
					// An internal datasource missing from the rows is never deleted, only
					// reconnected if it is inactive.
					App.getWorkerService().execute(new DataSourceConnector(ds));
				}
				continue;
			}
			
			// A datasource that is not inactive is disconnected before it is removed.
			if (ds.getStatus() != Datasource.Status.inactive) {
				logger.debug("Disconnecting datasource: \"" + ds.getName() + "\"");
				ds.disconnect();
			}
			logger.debug("Deleting datasource: \"" + ds.getName() + "\"");
			App.getData().removeDatasource(ds);
		}
	}
	
	
	// Deactivate any modules not referenced by a datasource.
	private static void deactivateUnreferencedModules() {
		// Runs after adds and removals, so a module used only by a deleted datasource is
		// deactivated.
		Set<String> referencedModuleNames = new HashSet<String>();
		for (Datasource ds : App.getData().getDatasources().values()) {
			referencedModuleNames.add(ds.getModule().getName());
		}
		
		for (Module module : App.getData().getModules().values()) {
			String moduleName = module.getName();
			if (referencedModuleNames.contains(moduleName) || isRequiredDasModule(moduleName)) {
				// Do not deactivate modules referenced by datasources or required DAS modules.
				continue;
			}
			
			// A failed deactivation is logged and the remaining modules are still processed.
			try {
				App.getData().deactivateModule(module);
			}
			catch (Exception e) {
				logger.error("Unable to deactivate module: " + module.getName());
				logger.error(e.getMessage());
				logger.debug("", e);
			}
		}
	}
	
	/**
	 * True only for the DAS service type with the update setting not set to skip; an absent
	 * setting defaults to replace and so gives true.
	 */
	public static boolean loadDSFromActiveMetrics() {
		boolean loadFromAMDB = false;
		if (App.isDas()) {
			String dasUpdateProperty = App.getConfig().getCombinedProps().getProperty(DATASOURCE_DAS_UPDATE, DATASOURCE_DAS_UPDATE_REPLACE);
			if(!DATASOURCE_DAS_UPDATE_SKIP.equalsIgnoreCase(dasUpdateProperty))
			{
				loadFromAMDB= true;
			}
		}
		return loadFromAMDB;
	}

	public static void updateDatasources()
	{
		// Read once here; both the skip check and the mode choice use this value.
		String dasUpdateProperty = App.getConfig().getCombinedProps().getProperty(DATASOURCE_DAS_UPDATE, DATASOURCE_DAS_UPDATE_REPLACE);
		if (DATASOURCE_DAS_UPDATE_SKIP.equalsIgnoreCase(dasUpdateProperty)) {
			logger.debug("Updating Datasources from Database: Skipping Update");
			return;
		}

		// Any other value replaces datasources (the default behavior).
		boolean replaceDatasources = !dasUpdateProperty.equalsIgnoreCase(DATASOURCE_DAS_UPDATE_MERGE);
		logger.debug("Updating Datasources from Database: " + (replaceDatasources ? "Replacing Datasources" :  "Merging Datasources"));
		
		// Read all datasources from the metric inputs table
		Set<String> activeDSNames = new HashSet<String>();
		// Fills activeDSNames as a side effect.
		Map<String, JSONObject> dsPropMap = readMetricInputDatasources(activeDSNames); 
		// On null nothing is added, updated, removed or deactivated. An empty map differs: in
		// replace mode it removes every non-internal datasource.
		if (null != dsPropMap) {
			if (logger.isDebugEnabled()) {
				logAllDatasources();
			}
			
			for (Map.Entry<String, JSONObject> entry : dsPropMap.entrySet()) {
				String dsName = entry.getKey();
				JSONObject properties = entry.getValue();
				// Removed so the module name is not treated as a datasource property by
				// addDatasource or updateDatasource.
				String moduleName = (String)properties.remove("module");
				if (null == moduleName || moduleName.isEmpty()) {
					// Skip datasources with missing modules
					logger.error("Missing module name for datasource: " + dsName);
					continue;
				}
				
				// May activate an inactive module as a side effect.
				Module module = getModule(moduleName);
				if (null == module) {
					// Skip entry with missing module
					logger.error("Unable to obtain active module for datasource: " + dsName);
					continue;
				}
				
				Datasource datasource = App.getData().getDatasourceByName(dsName);
				// A name missing from activeDSNames is applied as inactive, which disconnects an
				// existing non-internal datasource.
				boolean active = activeDSNames.contains(dsName);
				if (null == datasource) {
					// Add datasource
					addDatasource(module, dsName, active, properties);
				}
				else {
					// Update datasource
					updateDatasource(module, datasource, active, properties);
				}
			}
			
			// Merge mode skips removal, so datasources missing from the rows remain.
			if (replaceDatasources) {
				// Only delete datasources if we are replacing them via DATASOURCE_DAS_UPDATE property.
				processUnreferencedDatasources(dsPropMap);
			}
			
			// Runs in both merge and replace modes.
			deactivateUnreferencedModules();
		}
	}
}
