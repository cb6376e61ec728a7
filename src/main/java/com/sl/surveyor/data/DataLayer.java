package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;

/**
 * Because this extends java.util.Observer, every implementation must also provide
 * update(Observable, Object) and can be registered on an Observable.
 */
public interface DataLayer extends Observer {

	/** Activate the named module */
	public Module activateModule(String moduleName) throws Exception;

	/** Deactivate a module. */
	public void deactivateModule(Module module) throws Exception;

	/** Returns the names of the inactive modules. */
	public Collection<String> getInactiveModules();

	/**
	 * Deactivate a module for the inter-mapper scope.
	 * <p/>
	 * By default the module is simply deactivated.
	 *
	 * @param m	the module to be made inactive
	 */
	public default void deactivateModuleForInterMapperScope(Module m) throws Exception {
		// This default keeps no record of the scope, so the two methods below report nothing and
		// restore nothing. The three defaults agree only as a set, so overriding one means
		// overriding the other two to keep them in step.
		deactivateModule(m);
	}

	/**
	 * Return the modules deactivated for the inter-mapper scope. None by default.
	 */
	public default Collection<String> getModulesDeactivatedForInterMapperScope() {
		// The default is an immutable empty list, so callers cannot count on being able to modify
		// the result.
		return Collections.emptyList();
	}

	/** Reactivate the modules that were made inactive with {@link #deactivateModuleForInterMapperScope(Module)}. Does nothing by default. */
	public default void restoreModulesDeactivatedForInterMapperScope() throws Exception {
	}

	/** Persist the module activation state. Does nothing by default. */
	public default void persistModuleActivationState() throws Exception {
	}

	/** Return the properties for the inactive module with the given name.*/
	public Properties getInactiveModuleProperties(String moduleName);

	/** Delete the inactive module with the given name. */
	public void deleteInactiveModule(String moduleName);

	/**
	 * Returns a single Metric for the object type, not a collection.
	 */
	public Metric getMetrics(ObjectType objType);

	public Map<String, Set<AnObject>> getMetricSupport(final ObjectType platform);

	public Collection<AnObject> getSupportingObjects(ObjectType platform);

	/** Clear the metric data for the object type and metric from the data layer's cache */
	public void clearFromCache(final ObjectType objType, final Metric metric);

	public void clearFromCache(final Module module);

	/** Set the size of the raw data cache in megabytes. */
	public void setRawDataCacheSizeInMB(final int sizeInMB);

	/**
	 * The argument order here is interval then metric, the reverse of the six-argument overload
	 * below. Interval and Metric are distinct types, so a swapped order fails to compile rather
	 * than silently mixing them up.
	 */
	public Data getData(final AnObject instance, final Interval interval, final Metric metric,
			final Map<String, Object> metadata)
			throws InterruptedException, UnlicensedException;

	/**
	 * This overload declares Exception, so callers must handle any checked exception, not only the
	 * interruption and licensing cases of the four-argument form.
	 */
	public Data getData(final AnObject instance, final Metric metric, final Interval interval, final Map<String, Object> metaData,
			final boolean firstFlag, final boolean secondFlag) throws Exception, UnlicensedException;

	/**
	 * Return a list of 0 or more objects of type "childType" below the given object for the given interval.
	 */
	public List<AnObject> getChildObjects(final AnObject object, final ObjectType childType,
			final Interval interval, final String childFilterMetric, final Map<String, Object> metaData)
			throws Exception;

	/** Return the data for the instances of the given object type below the given object. */
	public Data getInstanceData(final AnObject object, final ObjectType objectType, final String childFilterMetric,
			final Interval interval, final List<String> instances, final SortedMap<String, Object> metaData)
			throws Exception;

	public Map<String, Datasource> getDatasources();

	public Datasource getDatasource(final String datasourceId);

	public Datasource getDatasourceByName(final String namePrefix);

	public void addDatasource(Datasource datasource);

	public void updateDatasource(Datasource datasource, Map<String, Object> properties, boolean flag) throws DatasourceException;

	public void removeDatasource(Datasource datasource);

	/** Get the number of datasources that are online */
	public int getOnlineDatasourceCount();

	public Interval getInterval();

	public Interval getInterval(final AnObject instance);

	public Map<String, AnObject> getSystems();

	public AnObject getComputer(final String name);

	public AnObject getObject(ObjectType type, String name);

	/**
	 * Fetch an AnObject computer instance with the given alias.
	 */
	public AnObject getComputerByAlias(final String alias);

	public Collection<Metric> getSupportedMetrics(final AnObject instance);

	public Collection<String> getSummaryTypes();

	public Map<String, Map<String, String>> getSummaryTypeMap();

	public boolean hasSummary();

	public Collection<AnObject> getTopLevelObjects(final ObjectType type);

	/**
	 * Return the property values of the given objects, keyed by property name.
	 */
	public Map<String, Set<Object>> getProps(Collection<AnObject> objects);

	public Set<String> getPropKeys(ObjectType objectType);

	/** Return all object names of the given type. */
	public Set<String> getAllNames(ObjectType type);

	public Map<String, Module> getModules();

	/** Create a new module with the given name. */
	public Module createNewModule(boolean isServer, String moduleName)
			throws Exception;

	/** Import a module. */
	public Module importModule(final String modulePath, final String name,
			boolean isServer, final Map<String, byte[]> fileData,
			final boolean message, List<EventMessage> errors) throws Exception;

	/** Export the module as bytes. */
	public byte[] exportModule(final Module m);

	/**
	 * Deletes the given module.
	 */
	public void deleteModule(final Module module) throws Exception;

	public void importMetrics(Module m, Collection<Metric> metrics, MetricImport metricImport, List<EventMessage> errors, boolean flag)
			throws Exception;

	/** Return the virtual metric names for the object type. */
	public Collection<String> getVirtualMetrics(ObjectType instance);

	/**
	 * This overload returns strings for a type and a metric. getPlatforms(ObjectType), below,
	 * returns a single Platform instead; the two differ in both arity and return type.
	 */
	public Collection<String> getPlatforms(final ObjectType instance, final Metric metric);

	public ObjectType getObjectTypes();

	/**
	 * @param parent the object to search below
	 * @return the AnObjects of the given type that are underneath the given object
	 */
	public Collection<AnObject> getAllObjects(final AnObject parent, ObjectType objectType);

	public Array getObjectData(Collection<AnObject> nodes, ObjectType type, Metric metric, Interval iv,
			SortedMap<String, Object> metadata) throws InterruptedException;

	/** Return the data for the SQL query over the given interval. */
	public Data getSqlData(String sql, Interval interval, Map<String, Object> metaData, Set<Datasource> datasources) throws InterruptedException;

	/**
	 * Interface methods without a modifier are implicitly public and abstract, the same as the
	 * explicitly public ones above.
	 */
	void start() throws Exception;

	boolean isStarted();

	void shutdown();

	void applyIntegrationScripts(ObjectType objectType);

	Collection<AnObject> getObjectsFrom(ObjectType type, Module module);

	/** Get the model input for the given model name, interval, host name and variant */
	public String getModelInput(final String modelName, final Interval interval, final String hostName,
			final String variant)
			throws DataLayerException;

	public Set<String> discoverWorkloadSets(AnObject instance, Interval interval) throws Exception, EvaluationException;

	public Platform getPlatforms(ObjectType objectType);

	public List<Pair<EventMessage, EventMessage>> getRequestHistory();

	/**
	 * As a field of an interface, this is implicitly public static final and shared by every
	 * implementation.
	 */
	public static final String MERGE_TABLE_DATA = "merge-table-data";
}
