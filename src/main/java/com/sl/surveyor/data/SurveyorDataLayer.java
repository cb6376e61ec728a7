/*
 * Implements DataLayer over the modules folder by loading the active modules and their datasources
 * and merging what they provide. The constructor reads the activation state and the datasource
 * definitions, builds the merged type tree and the merged top-level objects, and only then
 * subscribes to module and type events; start connects the datasources. Datasource status and
 * object changes arrive through update() and trigger rebuildObjects, while module changes trigger
 * rebuildTypes or drop the cached metric trees. Data requests are routed to the online datasources
 * that report an object's top-level object, highest priority first, through sourcesOf and
 * objectSources.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceCreatedEvent;
import com.sl.surveyor.data.source.DatasourceDeletedEvent;
import com.sl.surveyor.data.source.DatasourceEvent;
import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.data.source.DatasourceSystemsUpdatedEvent;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.ExtendedDatasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.CapacityManagementUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.util.Pair;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The data layer over the app home's modules/ folder.
 * <p/>
 * Files in the folder: active.properties (key "active": the comma-separated names of the active
 * modules, key "intermapper.deactivated": those deactivated for the InterMapper scope; older
 * installations have inactive.properties with key "inactive" instead), datasources.properties
 * (per datasource id: "&lt;id&gt;.module", "&lt;id&gt;.active" and "&lt;id&gt;.prop.&lt;name&gt;",
 * passwords encrypted), and one folder per module. Datasource state caches are in the app
 * home's cache/ folder.
 * <p/>
 * The data layer merges what the active modules and connected datasources define: the object
 * types, the metrics of each type, and the top-level objects (an object reported by several
 * datasources appears once; the datasource of highest priority supplies it, the "datasource"
 * property lists them all, and the integration scripts of its type may combine them).
 */
public class SurveyorDataLayer implements DataLayer
{
	private static final Logger logger = Logger.getLogger(SurveyorDataLayer.class);

	static final String ACTIVE_FILE = "active.properties";
	static final String INACTIVE_FILE = "inactive.properties";
	static final String DATASOURCES_FILE = "datasources.properties";
	static final String NEW_MODULE_DIR = "newModule";
	/** The metric the data layer serves itself: the properties of an object. */
	static final String PROPERTIES_METRIC = "Properties";
	/** The most entries of the request history. */
	static final int HISTORY_LIMIT = 100;

	private final File modulesDir;
	private final Config config;

	/**
	 * Loaded modules by name. A module is active exactly when it is in this map, and the type,
	 * metric and platform merges iterate it through getModules.
	 */
	private final Map<String, Module> modules = new ConcurrentHashMap<String, Module>();
	/**
	 * The names saved as active. They are kept in step with modules and written by
	 * writeActivationStateLocked.
	 */
	private final Set<String> activeNames = Collections.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Modules deactivated for a scope. They are saved under their own key in active.properties so
	 * that they can later be restored together.
	 */
	private final Set<String> scopeDeactivated = Collections.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Datasources of loaded modules by id. Only these are observed, connected, asked for data and
	 * saved with their live properties.
	 */
	private final Map<String, Datasource> datasources = new ConcurrentHashMap<String, Datasource>();
	/** The stored definitions of the datasources whose module is not active (id to entries). */
	private final Map<String, Properties> dormantDatasources = new ConcurrentHashMap<String, Properties>();
	/**
	 * Per datasource id, whether the datasource connects at the next start; it is saved as the
	 * "active" entry of that id.
	 */
	private final Map<String, Boolean> activeFlags = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Replaced as a whole by rebuildTypesLocked, so readers without a lock see either the old tree
	 * or the new one.
	 */
	private volatile ObjectType objectTypes = new ObjectType("", null);
	/**
	 * Merged metric trees by type path. getMetrics fills it lazily, and it is cleared whenever
	 * types, module metrics or module caches change.
	 */
	private final Map<String, Metric> mergedMetrics = new ConcurrentHashMap<String, Metric>();
	/** Type path to lower-case name to the merged top-level object. */
	private volatile Map<String, Map<String, AnObject>> mergedObjects = new HashMap<String, Map<String, AnObject>>();
	/** Type path to lower-case name to the datasources reporting the object, by priority. */
	private volatile Map<String, Map<String, List<Datasource>>> objectSources = new HashMap<String, Map<String, List<Datasource>>>();
	/**
	 * Request and response pairs of getData, bounded to HISTORY_LIMIT by record and guarded by the
	 * list's own monitor.
	 */
	private final List<Pair<EventMessage, EventMessage>> requestHistory = new ArrayList<Pair<EventMessage, EventMessage>>();

	/**
	 * Set at the end of start and cleared first in shutdown.
	 */
	private volatile boolean started;

	/*
	 * Datasources call update() while holding their own lock; the work done there takes only
	 * these locks, never the data layer's, so that the data layer may call a datasource while
	 * holding its own.
	 */
	private final Object fileLock = new Object();
	/**
	 * Serializes rebuildTypesLocked and rebuildObjectsLocked so that two merges never interleave.
	 */
	private final Object mergeLock = new Object();

	public SurveyorDataLayer(File modulesDir, Config config) throws IOException
	{
		this.modulesDir = modulesDir;
		this.config = config;
		// The folder is created first so that a new installation can write active.properties into
		// it.
		Files.createDirectories(modulesDir.toPath());
		readActivationState();
		// The loop iterates a copy, because a module that fails to load is removed from
		// activeNames inside it.
		for (String name : new ArrayList<String>(activeNames))
		{
			try
			{
				modules.put(name, new Module(new File(modulesDir, name)));
			}
			catch (Exception e)
			{
				logger.error("Could not load module " + name + ": " + e.getMessage());
				logger.debug("", e);
				activeNames.remove(name);
			}
		}
		// Datasources are read after the modules are loaded. A definition whose module isn't in
		// modules, including one that just failed to load, is kept dormant.
		readDatasources();
		// Types are merged before objects, because rebuildObjects iterates objectTypes to ask the
		// datasources for the objects of each type.
		rebuildTypes();
		rebuildObjects();
		// Listeners are registered last, so no event reaches update() before the merged state
		// exists.
		for (Class<? extends Event> c : Arrays.<Class<? extends Event>>asList(ModuleMetricUpdate.class, ModuleFilterUpdate.class,
				ModuleEvent.class, ObjectTypeEvent.class, PlatformInheritenceEvent.class))
		{
			Events.addEventListener(c, this);
		}
	}

	// ------------------------------------------------------------------ persistence

	private void readActivationState() throws IOException
	{
		File active = new File(modulesDir, ACTIVE_FILE);
		File inactive = new File(modulesDir, INACTIVE_FILE);
		// Only folders that contain a module properties file count, and names are compared
		// ignoring case.
		Set<String> all = moduleDirectoryNames();
		if (active.isFile())
		{
			Properties p = load(active);
			activeNames.addAll(split(p.getProperty("active")));
			scopeDeactivated.addAll(split(p.getProperty("intermapper.deactivated")));
		}
		else
		{
			// A new installation activates every module; one from before 11.2 lists the inactive ones.
			activeNames.addAll(all);
			if (inactive.isFile())
			{
				activeNames.removeAll(split(load(inactive).getProperty("inactive")));
			}
			// The computed list is saved at once, so the next start takes the active.properties
			// branch. A failed write throws before the old file is deleted.
			writeActivationState();
			if (inactive.isFile() && !inactive.delete())
			{
				logger.warn("Could not delete " + inactive);
			}
		}
		// Names without a module folder are dropped, matching ignoring case; an example is a
		// module whose folder was removed outside the application.
		activeNames.retainAll(all);
	}

	private static List<String> split(String s)
	{
		List<String> ret = new ArrayList<String>();
		if (s != null)
		{
			for (String n : s.split(","))
			{
				// For example, "a, b,,c " gives [a, b, c], and null gives an empty list.
				if (!n.trim().isEmpty())
				{
					ret.add(n.trim());
				}
			}
		}
		return ret;
	}

	private static Properties load(File f) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		return p;
	}

	private static void store(File f, Properties p, String comment) throws IOException
	{
		// The properties go to a sibling .tmp file first and replace the target only once they are
		// fully written. An exception while writing therefore leaves the previous file in place,
		// and exportModule leaves such .tmp files out.
		File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp))
		{
			p.store(out, comment);
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The names of the module folders (those with a module.properties). */
	private Set<String> moduleDirectoryNames()
	{
		Set<String> ret = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		File[] dirs = modulesDir.listFiles();
		if (dirs != null)
		{
			for (File d : dirs)
			{
				if (d.isDirectory() && new File(d, Module.PROPERTIES_FILE).isFile())
				{
					ret.add(d.getName());
				}
			}
		}
		return ret;
	}

	private void writeActivationState() throws IOException
	{
		synchronized (fileLock)
		{
			writeActivationStateLocked();
		}
	}

	private void writeActivationStateLocked() throws IOException
	{
		Properties p = new Properties();
		// Names are joined in the order the set keeps them.
		p.setProperty("active", String.join(",", new ArrayList<String>(activeNames)));
		// The scope key is written only when some module is deactivated for a scope.
		if (!scopeDeactivated.isEmpty())
		{
			p.setProperty("intermapper.deactivated", String.join(",", new ArrayList<String>(scopeDeactivated)));
		}
		store(new File(modulesDir, ACTIVE_FILE), p, "active modules");
	}

	private void readDatasources() throws IOException
	{
		File f = new File(modulesDir, DATASOURCES_FILE);
		if (!f.isFile())
		{
			return;
		}
		Properties p = load(f);
		Map<String, Properties> byId = new LinkedHashMap<String, Properties>();
		for (String key : p.stringPropertyNames())
		{
			// Keys are split at the first dot: "ds1.prop.host" gives the id "ds1" and the entry
			// "prop.host". A key without a dot, or one starting with a dot, is ignored.
			int dot = key.indexOf('.');
			if (dot > 0)
			{
				Properties entries = byId.get(key.substring(0, dot));
				if (entries == null)
				{
					entries = new Properties();
					byId.put(key.substring(0, dot), entries);
				}
				entries.setProperty(key.substring(dot + 1), p.getProperty(key));
			}
		}
		for (Map.Entry<String, Properties> e : byId.entrySet())
		{
			// The "module" entry names the owning module. Without a loaded module of that name,
			// the definition stays dormant exactly as read, so writeDatasources can save it back.
			Module m = modules.get(e.getValue().getProperty("module"));
			if (m == null)
			{
				dormantDatasources.put(e.getKey(), e.getValue());
				continue;
			}
			try
			{
				Datasource ds = createDatasource(m, e.getKey(), e.getValue());
				attach(ds);
				// Only the literal "true" marks the datasource to connect at start.
				activeFlags.put(ds.getId(), "true".equals(e.getValue().getProperty("active")));
			}
			catch (Exception ex)
			{
				logger.error("Could not create datasource " + e.getKey() + " of module " + m.getName() + ": " + ex.getMessage());
				logger.debug("", ex);
				// A definition that fails to build is kept dormant as well, so the next save
				// doesn't lose it.
				dormantDatasources.put(e.getKey(), e.getValue());
			}
		}
	}

	/** A datasource from its stored entries (values as strings, passwords encrypted). */
	private Datasource createDatasource(Module m, String id, Properties entries) throws Exception
	{
		DatasourceType type = m.getDatasourceType();
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		// Every property the type defines gets a value. A property missing from the file takes the
		// definition's set value, or else its default.
		for (Map.Entry<String, PropertyDef> e : type.getProperties().entrySet())
		{
			PropertyDef pd = e.getValue();
			String s = entries.getProperty("prop." + e.getKey());
			Object v;
			if (s == null)
			{
				v = pd.getPropertyValue() != null ? pd.getPropertyValue() : pd.getDefaultValue();
			}
			else
			{
				if (pd.getType() == PropertyDef.TYPE_PASSWORD && !s.isEmpty())
				{
					// Stored passwords are encrypted, so they are decrypted here; an empty one is
					// kept as it is.
					s = StringUtils.decryptUsingAes(s);
				}
				// String-like types keep the text, and every other type is parsed by
				// PropertyUtils.toObject.
				v = isStringType(pd.getType()) ? s : PropertyUtils.toObject(pd.getName(), pd.getType(), s, true);
			}
			props.put(e.getKey(), v);
		}
		return type.createDatasource(id, props);
	}

	private static boolean isStringType(int type)
	{
		switch (type)
		{
		case PropertyDef.TYPE_STRING:
		case PropertyDef.TYPE_OPTION:
		case PropertyDef.TYPE_PASSWORD:
		case PropertyDef.TYPE_TIME_ZONE:
		case PropertyDef.TYPE_TEXT:
		case PropertyDef.TYPE_CHOICE:
		case PropertyDef.TYPE_SCRIPT:
		case PropertyDef.TYPE_SQL:
			return true;
		default:
			return false;
		}
	}

	/** Write datasources.properties: the loaded datasources and the stored ones of inactive modules. */
	private void writeDatasources()
	{
		synchronized (fileLock)
		{
			writeDatasourcesLocked();
		}
	}

	private void writeDatasourcesLocked()
	{
		Properties p = new Properties();
		// Dormant definitions are written first, exactly as read, so definitions of inactive
		// modules survive every save. The loaded datasources are then serialized by toEntries.
		for (Map.Entry<String, Properties> e : dormantDatasources.entrySet())
		{
			for (String k : e.getValue().stringPropertyNames())
			{
				p.setProperty(e.getKey() + "." + k, e.getValue().getProperty(k));
			}
		}
		for (Datasource ds : datasources.values())
		{
			Properties entries = toEntries(ds);
			for (String k : entries.stringPropertyNames())
			{
				p.setProperty(ds.getId() + "." + k, entries.getProperty(k));
			}
		}
		try
		{
			store(new File(modulesDir, DATASOURCES_FILE), p, "datasources");
		}
		catch (IOException e)
		{
			// A failed save is only logged, and the in-memory state stays as it is.
			logger.error("Could not save " + DATASOURCES_FILE + ": " + e.getMessage());
		}
	}

	private Properties toEntries(Datasource ds)
	{
		Properties ret = new Properties();
		ret.setProperty("module", ds.getModule().getName());
		// A missing flag is saved as false.
		ret.setProperty("active", Boolean.toString(Boolean.TRUE.equals(activeFlags.get(ds.getId()))));
		for (Map.Entry<String, PropertyDef> e : ds.getType().getProperties().entrySet())
		{
			Object v = ds.getProperties().get(e.getKey());
			// Null values and preset properties are not saved; when the file is read again,
			// createDatasource fills them in from the definition.
			if (v == null || e.getValue().isPreset())
			{
				continue;
			}
			String s = PropertyUtils.toString(e.getKey(), e.getValue().getType(), v);
			if (e.getValue().getType() == PropertyDef.TYPE_PASSWORD && !s.isEmpty())
			{
				try
				{
					s = StringUtils.encryptUsingAes(s);
				}
				catch (Exception ex)
				{
					// A password that can't be encrypted aborts the whole save with
					// IllegalStateException.
					throw new IllegalStateException("Could not encrypt the password of datasource " + ds.getName(), ex);
				}
			}
			ret.setProperty("prop." + e.getKey(), s);
		}
		return ret;
	}

	private void attach(Datasource ds)
	{
		datasources.put(ds.getId(), ds);
		// The data layer observes every datasource it holds, which routes that datasource's events
		// to update().
		ds.addObserver(this);
	}

	// ------------------------------------------------------------------ lifecycle

	/**
	 * Connect the datasources that were connected when the application stopped: from their cached
	 * state when possible; one that fails keeps retrying in the background.
	 */
	@Override
	public void start() throws Exception
	{
		// Datasources are taken in sortedDatasources order.
		for (Datasource ds : sortedDatasources())
		{
			// Only datasources saved as connected and currently inactive are connected, so a
			// second call to start leaves datasources that are already up alone.
			if (!Boolean.TRUE.equals(activeFlags.get(ds.getId())) || ds.getStatus() != Datasource.Status.inactive)
			{
				continue;
			}
			try
			{
				ds.connect(false);
			}
			catch (DatasourceException e)
			{
				logger.warn("Datasource " + ds.getName() + " did not connect (" + e.getMessage() + "); retrying");
				ds.connect(true);
			}
		}
		// started becomes true only after every candidate has been tried.
		started = true;
	}

	@Override
	public boolean isStarted()
	{
		return started;
	}

	@Override
	public void shutdown()
	{
		// Listeners are removed before the datasources stop, so no bus event causes a remerge
		// during shutdown. A RuntimeException from one datasource doesn't stop the others.
		started = false;
		Events.removeEventListener(this);
		for (Datasource ds : datasources.values())
		{
			try
			{
				ds.shutdown();
			}
			catch (RuntimeException e)
			{
				logger.warn("Shutdown of datasource " + ds.getName() + " failed: " + e.getMessage());
			}
		}
	}

	// ------------------------------------------------------------------ modules

	@Override
	public Map<String, Module> getModules()
	{
		// A sorted, unmodifiable copy. Callers can't change modules, and every merge visits the
		// modules in name order.
		return Collections.unmodifiableMap(new TreeMap<String, Module>(modules));
	}

	@Override
	public Collection<String> getInactiveModules()
	{
		// The module folders minus the loaded modules.
		Set<String> ret = moduleDirectoryNames();
		ret.removeAll(modules.keySet());
		return new ArrayList<String>(ret);
	}

	@Override
	public Properties getInactiveModuleProperties(String moduleName)
	{
		File f = new File(new File(modulesDir, moduleName), Module.PROPERTIES_FILE);
		try
		{
			// null when the folder has no properties file or the file can't be read.
			return f.isFile() ? load(f) : null;
		}
		catch (IOException e)
		{
			logger.warn("Could not read " + f + ": " + e.getMessage());
			return null;
		}
	}

	/** Activate the module (if the licence allows it) with its datasources. */
	@Override
	public synchronized Module activateModule(String moduleName) throws Exception
	{
		Module m = modules.get(moduleName);
		if (m != null)
		{
			// A module that is already loaded is returned unchanged, with no licence check and no
			// save.
			return m;
		}
		// The licence check comes before any state change, so a refused module leaves everything
		// as it was.
		Licensing.requireModuleAllowed(moduleName);
		m = new Module(new File(modulesDir, moduleName));
		modules.put(moduleName, m);
		activeNames.add(moduleName);
		scopeDeactivated.remove(moduleName);
		writeActivationState();
		// The loop iterates a copy, because matching definitions are removed from
		// dormantDatasources inside it. A definition that fails to build stays dormant.
		for (Map.Entry<String, Properties> e : new ArrayList<Map.Entry<String, Properties>>(dormantDatasources.entrySet()))
		{
			if (moduleName.equals(e.getValue().getProperty("module")))
			{
				try
				{
					Datasource ds = createDatasource(m, e.getKey(), e.getValue());
					dormantDatasources.remove(e.getKey());
					attach(ds);
					activeFlags.put(ds.getId(), "true".equals(e.getValue().getProperty("active")));
				}
				catch (Exception ex)
				{
					logger.error("Could not create datasource " + e.getKey() + ": " + ex.getMessage());
				}
			}
		}
		// Only the types are remerged. The revived datasources aren't connected here; their
		// objects are merged when a status change reaches update().
		rebuildTypes();
		return m;
	}

	/** Deactivate the module: its datasources are disconnected and set aside (not deleted). */
	@Override
	public synchronized void deactivateModule(Module module) throws Exception
	{
		// A module that isn't loaded returns at once, so a second call does nothing.
		if (modules.remove(module.getName()) == null)
		{
			return;
		}
		activeNames.remove(module.getName());
		for (Datasource ds : new ArrayList<Datasource>(datasources.values()))
		{
			if (ds.getModule() == module)
			{
				// The flag and the entries are read before disconnect. A change to inactive
				// reported to update() while the datasource is still registered sets the flag to
				// false, and writing wasActive back keeps whether the datasource connects once the
				// module returns.
				boolean wasActive = Boolean.TRUE.equals(activeFlags.get(ds.getId()));
				Properties entries = toEntries(ds);
				if (ds.getStatus() != Datasource.Status.inactive)
				{
					ds.disconnect();
				}
				ds.deleteObserver(this);
				datasources.remove(ds.getId());
				activeFlags.remove(ds.getId());
				entries.setProperty("active", Boolean.toString(wasActive));
				dormantDatasources.put(ds.getId(), entries);
			}
		}
		// Both files are saved, then the module's caches are cleared and the types and objects are
		// remerged without the module.
		writeActivationState();
		writeDatasources();
		clearFromCache(module);
		rebuildTypes();
		rebuildObjects();
	}

	@Override
	public void deactivateModuleForInterMapperScope(Module m) throws Exception
	{
		// The name is recorded under this object's monitor before the synchronized
		// deactivateModule runs, and writeActivationState there saves it under the scope key.
		synchronized (this)
		{
			scopeDeactivated.add(m.getName());
		}
		deactivateModule(m);
	}

	@Override
	public Collection<String> getModulesDeactivatedForInterMapperScope()
	{
		// The set is copied while its monitor is held, which iterating a synchronized set
		// requires.
		synchronized (scopeDeactivated)
		{
			return new ArrayList<String>(scopeDeactivated);
		}
	}

	@Override
	public void restoreModulesDeactivatedForInterMapperScope() throws Exception
	{
		// The loop iterates a copy. A name whose folder is gone is simply forgotten, and
		// activateModule also removes the names it activates.
		for (String name : getModulesDeactivatedForInterMapperScope())
		{
			if (new File(modulesDir, name).isDirectory())
			{
				activateModule(name);
			}
			scopeDeactivated.remove(name);
		}
	}

	@Override
	public void persistModuleActivationState() throws Exception
	{
		writeActivationState();
	}

	@Override
	public void deleteInactiveModule(String moduleName)
	{
		// Only a module that isn't loaded can be deleted. Its dormant definitions are dropped and
		// saved before its folder is removed.
		if (modules.containsKey(moduleName))
		{
			throw new IllegalStateException("The module " + moduleName + " is active");
		}
		for (Map.Entry<String, Properties> e : new ArrayList<Map.Entry<String, Properties>>(dormantDatasources.entrySet()))
		{
			if (moduleName.equals(e.getValue().getProperty("module")))
			{
				dormantDatasources.remove(e.getKey());
			}
		}
		writeDatasources();
		try
		{
			FileUtils.deleteDirectory(new File(modulesDir, moduleName));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not delete module " + moduleName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Create and activate a user-defined module: a SQL module (its datasources reach a database
	 * over JDBC) or a Web-API module (its Groovy script reaches a web service). The object types
	 * come from the app home's newModule/ template.
	 */
	@Override
	public synchronized Module createNewModule(boolean isSql, String moduleName) throws Exception
	{
		File dir = new File(modulesDir, moduleName);
		// Fails before writing anything when the folder already exists.
		if (dir.exists())
		{
			throw new IllegalArgumentException("A module named " + moduleName + " exists already");
		}
		Files.createDirectories(dir.toPath());
		Properties p = new Properties();
		p.setProperty("name", moduleName);
		p.setProperty("fullname", moduleName);
		p.setProperty("version", "1.0");
		p.setProperty("predefined", "false");
		// webapi is the opposite of isSql.
		p.setProperty("webapi", Boolean.toString(!isSql));
		store(new File(dir, Module.PROPERTIES_FILE), p, "module " + moduleName);
		// The datasource type definition comes from DatasourceType.defaultDefinition. A Web-API
		// module also gets an empty Functions class that extends WebApiScriptAdapter.
		write(new File(dir, DatasourceType.FILE_NAME), DatasourceType.defaultDefinition(!isSql));
		if (!isSql)
		{
			write(new File(dir, Module.FUNCTIONS_FILE), "class Functions extends WebApiScriptAdapter {\n}\n");
		}
		// The object types template lives in a newModule folder next to the modules folder;
		// without it, no object types file is copied.
		File template = new File(new File(modulesDir.getParentFile(), NEW_MODULE_DIR), ObjectTypesFile.FILE_NAME);
		if (template.isFile())
		{
			FileUtils.copyFileToDirectory(template, dir);
		}
		// Activation comes last, once all the module's files exist.
		return activateModule(moduleName);
	}

	private static void write(File f, String text) throws IOException
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Import a module exported as files (name to content, "version.properties" included). An
	 * existing module is replaced, or with update only its change lists are (the user's changes
	 * are replaced by those of the package). A new module is activated.
	 */
	@Override
	public synchronized Module importModule(String moduleName, String importVersion, boolean isPredefined,
			Map<String, byte[]> files, boolean update, List<EventMessage> errors) throws Exception
	{
		// The folder of an inactive module is refused, since it would be overwritten without the
		// module being loaded.
		if (getInactiveModules().contains(moduleName))
		{
			throw new IllegalStateException("The inactive module " + moduleName + " cannot be overwritten");
		}
		File dir = new File(modulesDir, moduleName);
		Map<String, byte[]> toWrite = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> f : files.entrySet())
		{
			// Entries are flattened to their file name, so "sql/query.sql" is written as
			// "query.sql" with a warning. version.properties and entries with an empty name, such
			// as folder entries, are skipped.
			String name = new File(f.getKey()).getName();
			if (name.equals("version.properties") || name.isEmpty())
			{
				continue;
			}
			if (!name.equals(f.getKey()))
			{
				errors.add(new EventMessage(EventMessage.Type.WARN, new Date(), "Entry " + f.getKey() + " imported as " + name));
			}
			// With update, only change lists are taken from the package.
			if (!update || name.endsWith(".change"))
			{
				toWrite.put(name, f.getValue());
			}
		}
		Module existing = modules.get(moduleName);
		Files.createDirectories(dir.toPath());
		// The folder's files are deleted first: all of them, or with update only the change lists.
		// Subfolders are kept.
		File[] old = dir.listFiles();
		if (old != null)
		{
			for (File f : old)
			{
				if (f.isFile() && (!update || f.getName().endsWith(".change")))
				{
					Files.delete(f.toPath());
				}
			}
		}
		if (existing != null)
		{
			// A loaded module is handed the new files through reset, after which its caches are
			// cleared and the types are remerged. The info-updated event also reaches this data
			// layer, which remerges the types again and drops its merged metric trees.
			existing.reset(dir, toWrite);
			clearFromCache(existing);
			rebuildTypes();
			Events.throwEventAsynch(infoUpdated(existing));
			return existing;
		}
		for (Map.Entry<String, byte[]> f : toWrite.entrySet())
		{
			// A new module's files are written before activation, because activateModule loads the
			// module from its folder.
			Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
		}
		Module m = activateModule(moduleName);
		ModuleEvent ev = new ModuleEvent(m);
		ev.setCreate(true);
		Events.throwEventAsynch(ev);
		return m;
	}

	private static ModuleEvent infoUpdated(Module m)
	{
		ModuleEvent ev = new ModuleEvent(m);
		ev.setInfoUpdated(true);
		return ev;
	}

	/** The module's files (with the user's change lists) and version.properties, as a zip. */
	@Override
	public byte[] exportModule(Module m)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			File[] files = m.getDirectory().listFiles();
			if (files != null)
			{
				for (File f : files)
				{
					// Only top-level files are exported, without leftover .tmp files from store.
					if (f.isFile() && !f.getName().endsWith(".tmp"))
					{
						zip.putNextEntry(new ZipEntry(f.getName()));
						zip.write(Files.readAllBytes(f.toPath()));
						zip.closeEntry();
					}
				}
			}
			zip.putNextEntry(new ZipEntry("version.properties"));
			// version.properties is added last, from CurrentVersion; importModule skips that entry
			// again.
			zip.write(CurrentVersion.getVersioning());
			zip.closeEntry();
		}
		catch (IOException e)
		{
			// I/O failures become IllegalStateException.
			throw new IllegalStateException("Could not export module " + m.getName() + ": " + e.getMessage(), e);
		}
		return bytes.toByteArray();
	}

	/** Delete the module, its folder and its datasources. */
	@Override
	public synchronized void deleteModule(Module module) throws Exception
	{
		// Datasources are removed first so that they are destroyed rather than set aside as
		// dormant by deactivateModule. Deactivation must come before deleteInactiveModule, which
		// refuses a loaded module.
		for (Datasource ds : new ArrayList<Datasource>(datasources.values()))
		{
			if (ds.getModule() == module)
			{
				removeDatasource(ds);
			}
		}
		deactivateModule(module);
		deleteInactiveModule(module.getName());
		ModuleEvent ev = new ModuleEvent(module);
		ev.setDelete(true);
		Events.throwEventAsynch(ev);
	}

	/**
	 * Import the chosen metrics of the export into the module, under the export's type. Missing
	 * folders above a metric are created from the export; an existing metric is replaced only
	 * with overwrite, otherwise the conflict is reported.
	 */
	@Override
	public void importMetrics(Module m, Collection<Metric> metrics, MetricImport metricImport, List<EventMessage> errors,
			boolean overwrite) throws Exception
	{
		// The export names its type by path. A module without that type fails before anything is
		// created.
		ObjectType type = m.getObjectHierarchy().getByPath(metricImport.getObjectType());
		if (type == null)
		{
			throw new IllegalArgumentException("The module " + m.getName() + " has no type " + metricImport.getObjectType());
		}
		Metric root = m.getMetrics(type);
		List<Metric> sorted = new ArrayList<Metric>(metrics);
		Collections.sort(sorted);
		for (Metric imported : sorted)
		{
			// Roots are skipped; every other metric is placed under the same folder path it has in
			// the export.
			if (imported.isRoot())
			{
				continue;
			}
			Metric parent = root;
			List<Metric> chain = new ArrayList<Metric>();
			// Collects the ancestors below the root, top first: for /CPU/Load/Avg the chain is
			// [CPU, Load].
			for (Metric p = imported.getParent(); p != null && !p.isRoot(); p = p.getParent())
			{
				chain.add(0, p);
			}
			for (Metric folder : chain)
			{
				// Existing folders are reused, and a missing one is created from a Metric built
				// from the exported folder.
				Metric existingFolder = parent.get(folder.getName());
				if (existingFolder == null)
				{
					Metric template = new Metric(folder);
					existingFolder = m.createMetric(type, parent, template);
				}
				parent = existingFolder;
			}
			Metric existing = parent.get(imported.getName());
			// Without overwrite, an existing metric is reported as a warning and left as it is.
			if (existing != null && !overwrite)
			{
				errors.add(new EventMessage(EventMessage.Type.WARN, new Date(), "Metric " + imported.getPath()
						+ " exists already; not imported"));
				continue;
			}
			Metric target;
			if (existing != null)
			{
				m.updateMetric(type, existing, imported);
				target = existing;
			}
			else
			{
				target = m.createMetric(type, parent, new Metric(imported));
			}
			// Each imported metric raises its own event, a definition change for a replaced metric
			// and a creation otherwise. This data layer listens for it and drops its merged metric
			// trees.
			Events.throwEventAsynch(new ModuleMetricUpdate(existing != null ? ModuleMetricUpdate.UpdateType.DEFINITION_RELATED
					: ModuleMetricUpdate.UpdateType.CREATE, this, target, type));
		}
	}

	// ------------------------------------------------------------------ types and metrics

	@Override
	public ObjectType getObjectTypes()
	{
		return objectTypes;
	}

	/** Merge the type hierarchies of the active modules. */
	private void rebuildTypes()
	{
		synchronized (mergeLock)
		{
			rebuildTypesLocked();
		}
	}

	private void rebuildTypesLocked()
	{
		// A fresh root gets each module's hierarchy merged into it, in module name order.
		ObjectType root = new ObjectType("", null);
		for (Module m : getModules().values())
		{
			root.mergeInTree(m.getObjectHierarchy(), false);
		}
		// The new tree is published, handed to ObjectType.setHierarchy, and the metric cache is
		// cleared, since the cached trees were built for the old types.
		objectTypes = root;
		ObjectType.setHierarchy(root);
		mergedMetrics.clear();
	}

	/**
	 * The merged metric tree of the type over the active modules, with the metric the data layer
	 * serves itself ("/Properties") for a top-level type. Null if no module has the type.
	 */
	@Override
	public Metric getMetrics(ObjectType objType)
	{
		// Served from the cache when present. Otherwise the tree is built and cached, except when
		// no module has the type.
		Metric ret = mergedMetrics.get(objType.getPath());
		if (ret != null)
		{
			return ret;
		}
		for (Module m : getModules().values())
		{
			Metric tree = m.getMetrics(objType);
			if (tree == null)
			{
				continue;
			}
			if (ret == null)
			{
				// The first module with the type, in name order, supplies the starting tree
				// through copy(true), and the later modules are merged into that tree.
				ret = tree.copy(true);
			}
			else
			{
				ret.mergeInTree(tree, false);
			}
		}
		if (ret != null)
		{
			ObjectType type = objectTypes.getByPath(objType.getPath());
			// The Properties metric is added only for top-level types that don't have one yet.
			// getData answers it from the object's properties instead of asking a datasource.
			if (type != null && type.isTopLevel() && ret.get(PROPERTIES_METRIC) == null)
			{
				Metric props = new Metric(PROPERTIES_METRIC, ret);
				props.setDataType(PropertyData.class);
				props.setDescription("The properties of the object");
			}
			mergedMetrics.put(objType.getPath(), ret);
		}
		return ret;
	}

	@Override
	public Collection<String> getVirtualMetrics(ObjectType instance)
	{
		ObjectType type = objectTypes.getByPath(instance.getPath());
		// Top-level types have exactly one virtual metric, "/Properties"; all other types have
		// none.
		if (type != null && type.isTopLevel())
		{
			return Collections.singletonList("/" + PROPERTIES_METRIC);
		}
		return Collections.emptyList();
	}

	/** The names of the platforms with a query for the metric, over the modules with the type. */
	@Override
	public Collection<String> getPlatforms(ObjectType instance, Metric metric)
	{
		Set<String> ret = new TreeSet<String>();
		for (Module m : getModules().values())
		{
			for (SqlQuery q : m.getQueryFile().getMetricQueries(instance.getPath(), metric.getPath()))
			{
				// A query without a platform counts as "all".
				ret.add(q.getPlatform() == null ? "all" : q.getPlatform());
			}
		}
		return ret;
	}

	/** The merged platform tree of the type over the active modules. */
	@Override
	public Platform getPlatforms(ObjectType objectType)
	{
		// Platform trees are merged under a root named "all", and only from modules that contain
		// the type.
		Platform ret = new Platform("all");
		for (Module m : getModules().values())
		{
			if (m.containsType(objectType))
			{
				ret.mergeInTree(m.getPlatformTree(objectType), false);
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------ objects

	/** Merge the top-level objects of the connected datasources, then count the systems. */
	private void rebuildObjects()
	{
		synchronized (mergeLock)
		{
			rebuildObjectsLocked();
		}
	}

	private void rebuildObjectsLocked()
	{
		Map<String, Map<String, AnObject>> objects = new HashMap<String, Map<String, AnObject>>();
		Map<String, Map<String, List<Datasource>>> sources = new HashMap<String, Map<String, List<Datasource>>>();
		List<Datasource> online = new ArrayList<Datasource>();
		// Only connected or refreshing datasources contribute objects.
		for (Datasource ds : sortedDatasources())
		{
			if (isOnline(ds))
			{
				online.add(ds);
			}
		}
		// Sorted by priority, highest first. Collections.sort is stable, so equal priorities keep
		// the sortedDatasources order.
		Collections.sort(online, new Comparator<Datasource>()
		{
			@Override
			public int compare(Datasource o1, Datasource o2)
			{
				return Integer.compare(o2.getPriority(), o1.getPriority());
			}
		});
		for (ObjectType type : objectTypes)
		{
			// Objects are keyed by lower-case name, so names that differ only in case merge into
			// one object.
			Map<String, AnObject> merged = new TreeMap<String, AnObject>();
			Map<String, List<Datasource>> src = new HashMap<String, List<Datasource>>();
			for (Datasource ds : online)
			{
				for (AnObject o : ds.getObjects(type))
				{
					String key = o.getName().toLowerCase();
					// For example, "Srv1" from D1 (priority 5) and "SRV1" from D2 (priority 3)
					// merge under the key "srv1" as D1's copy, with the "datasource" property
					// "D1,D2".
					AnObject m = merged.get(key);
					if (m == null)
					{
						// The first datasource, which has the highest priority, supplies a copy of
						// its object, so the datasource's own object isn't changed by the merge.
						m = o.copy();
						m.setProperty("datasource", ds.getName());
						merged.put(key, m);
						src.put(key, new ArrayList<Datasource>());
					}
					else
					{
						// Later datasources append their name and fill in only the properties that
						// are still null, so the higher-priority values win.
						m.setProperty("datasource", m.getProperty("datasource") + "," + ds.getName());
						for (Map.Entry<String, Object> p : o.getProperties().entrySet())
						{
							if (m.getProperty(p.getKey()) == null)
							{
								m.setProperty(p.getKey(), p.getValue());
							}
						}
					}
					// src lists each object's datasources in priority order, which is the order
					// sourcesOf and getObjectData use.
					src.get(key).add(ds);
				}
			}
			objects.put(type.getPath(), merged);
			sources.put(type.getPath(), src);
		}
		// Both maps are published before the integration scripts run, because
		// applyIntegrationScripts reads them from the fields.
		mergedObjects = objects;
		objectSources = sources;
		for (ObjectType type : objectTypes)
		{
			applyIntegrationScripts(type);
		}
		// The licence is given the number of distinct systems and the names of the systems that
		// more than one datasource reports.
		Map<String, List<Datasource>> systems = sources.get(ObjectType.SYSTEM.getPath());
		int count = systems == null ? 0 : systems.size();
		Set<String> duplicates = new TreeSet<String>();
		if (systems != null)
		{
			for (Map.Entry<String, List<Datasource>> e : systems.entrySet())
			{
				if (e.getValue().size() > 1)
				{
					duplicates.add(mergedObjects.get(ObjectType.SYSTEM.getPath()).get(e.getKey()).getName());
				}
			}
		}
		Licensing.setSystemCount(count, duplicates.size(), duplicates);
	}

	private static boolean isOnline(Datasource ds)
	{
		Datasource.Status s = ds.getStatus();
		// Refreshing counts as online, so a refresh doesn't remove a datasource's objects from the
		// merge.
		return s == Datasource.Status.connected || s == Datasource.Status.refreshing;
	}

	private List<Datasource> sortedDatasources()
	{
		List<Datasource> ret = new ArrayList<Datasource>(datasources.values());
		Collections.sort(ret, new com.sl.surveyor.data.source.DatasourceComparator(false));
		return ret;
	}

	/**
	 * Run the integration scripts of the type's modules over each object of the type that more
	 * than one datasource reports. A script sees "object" (the merged object), "sources" (the
	 * datasource name to that datasource's object) and "logger".
	 */
	@Override
	public void applyIntegrationScripts(ObjectType objectType)
	{
		// Works on the maps last published by rebuildObjects; before the first merge nothing runs.
		Map<String, List<Datasource>> src = objectSources.get(objectType.getPath());
		Map<String, AnObject> merged = mergedObjects.get(objectType.getPath());
		if (src == null || merged == null)
		{
			return;
		}
		List<String> scripts = new ArrayList<String>();
		for (Module m : getModules().values())
		{
			for (String name : m.getIntegrationFile().getScriptNames(objectType.getPath()))
			{
				String s = m.getIntegrationFile().getScript(objectType.getPath(), name);
				// Blank scripts are dropped. The scripts of all loaded modules run, in module name
				// order.
				if (s != null && !s.trim().isEmpty())
				{
					scripts.add(s);
				}
			}
		}
		if (scripts.isEmpty())
		{
			return;
		}
		for (Map.Entry<String, List<Datasource>> e : src.entrySet())
		{
			// Objects reported by only one datasource are left as merged.
			if (e.getValue().size() < 2)
			{
				continue;
			}
			Map<String, AnObject> sources = new LinkedHashMap<String, AnObject>();
			for (Datasource ds : e.getValue())
			{
				// sources maps each datasource name to that datasource's own, unmerged object, in
				// priority order.
				sources.put(ds.getName(), ds.getObject(objectType, e.getKey()));
			}
			for (String script : scripts)
			{
				Binding b = new Binding();
				b.setVariable("object", merged.get(e.getKey()));
				b.setVariable("sources", sources);
				b.setVariable("logger", logger);
				try
				{
					// Each script runs in a new GroovyShell with fresh bindings. The merged object
					// itself is bound, so changes a script makes to it are what getObject later
					// returns. A RuntimeException is logged, and the next script still runs.
					new GroovyShell(SurveyorDataLayer.class.getClassLoader(), b).evaluate(script);
				}
				catch (RuntimeException ex)
				{
					logger.warn("Integration script of " + objectType.getPath() + " failed for " + e.getKey() + ": " + ex.getMessage());
				}
			}
		}
	}

	@Override
	public Map<String, AnObject> getSystems()
	{
		// The systems are re-keyed by their own names in case-insensitive order.
		Map<String, AnObject> ret = new TreeMap<String, AnObject>(String.CASE_INSENSITIVE_ORDER);
		Map<String, AnObject> systems = mergedObjects.get(ObjectType.SYSTEM.getPath());
		if (systems != null)
		{
			for (AnObject o : systems.values())
			{
				ret.put(o.getName(), o);
			}
		}
		return ret;
	}

	@Override
	public AnObject getComputer(String name)
	{
		return getObject(ObjectType.SYSTEM, name);
	}

	@Override
	public AnObject getObject(ObjectType type, String name)
	{
		Map<String, AnObject> objects = mergedObjects.get(type.getPath());
		// The lookup is by lower-case name, matching the keys rebuildObjects writes; a null name
		// gives null.
		return objects == null || name == null ? null : objects.get(name.toLowerCase());
	}

	/** The system whose "aliases" (a collection or a comma-separated list) contain the alias. */
	@Override
	public AnObject getComputerByAlias(String alias)
	{
		Map<String, AnObject> systems = mergedObjects.get(ObjectType.SYSTEM.getPath());
		if (systems == null || alias == null)
		{
			return null;
		}
		for (AnObject o : systems.values())
		{
			// An "aliases" attribute takes precedence over a property of the same name.
			Object aliases = o.getAttribute("aliases");
			if (aliases == null)
			{
				aliases = o.getProperty("aliases");
			}
			Collection<?> names = aliases instanceof Collection<?> ? (Collection<?>) aliases
					: aliases == null ? Collections.emptyList() : Arrays.asList(aliases.toString().split(","));
			for (Object a : names)
			{
				// Each alias is trimmed and compared ignoring case, so "web1, WEB-02" matches
				// "web-02". The first system in key order with a match is returned.
				if (a != null && a.toString().trim().equalsIgnoreCase(alias))
				{
					return o;
				}
			}
		}
		return null;
	}

	@Override
	public Collection<AnObject> getTopLevelObjects(ObjectType type)
	{
		Map<String, AnObject> objects = mergedObjects.get(type.getPath());
		return objects == null ? new ArrayList<AnObject>() : new ArrayList<AnObject>(objects.values());
	}

	@Override
	public Map<String, Set<Object>> getProps(Collection<AnObject> objects)
	{
		return DataUtils.getProps(objects);
	}

	@Override
	public Set<String> getPropKeys(ObjectType objectType)
	{
		return DataUtils.getPropKeys(getTopLevelObjects(objectType));
	}

	@Override
	public Set<String> getAllNames(ObjectType type)
	{
		Set<String> ret = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (AnObject o : getTopLevelObjects(type))
		{
			ret.add(o.getName());
		}
		return ret;
	}

	/** The objects of the type that the datasources of the module report. */
	@Override
	public Collection<AnObject> getObjectsFrom(ObjectType type, Module module)
	{
		Set<AnObject> ret = new TreeSet<AnObject>();
		for (Datasource ds : datasources.values())
		{
			if (ds.getModule() == module && isOnline(ds))
			{
				for (AnObject o : ds.getObjects(type))
				{
					// Each object is replaced by its merged version when one exists, and the
					// TreeSet drops objects that several datasources of the module report.
					AnObject merged = getObject(type, o.getName());
					ret.add(merged != null ? merged : o);
				}
			}
		}
		return ret;
	}

	/** The online datasources that report the object (its top-level object), by priority. */
	private List<Datasource> sourcesOf(AnObject object)
	{
		AnObject top = object == null ? null : object.getTopLevel();
		// Objects are routed by their top-level object, so a child goes to the datasources that
		// report its top-level object.
		if (top == null || top.getType() == null)
		{
			return new ArrayList<Datasource>();
		}
		Map<String, List<Datasource>> src = objectSources.get(top.getType().getPath());
		List<Datasource> ret = src == null ? null : src.get(top.getName().toLowerCase());
		// A fresh list is returned every time, so callers such as getObjectData can remove entries
		// without changing objectSources.
		return ret == null ? new ArrayList<Datasource>() : new ArrayList<Datasource>(ret);
	}

	@Override
	public Collection<AnObject> getAllObjects(AnObject parent, ObjectType objectType)
	{
		if (parent == null)
		{
			return getTopLevelObjects(objectType);
		}
		Map<String, AnObject> ret = new TreeMap<String, AnObject>();
		// Matching uses the lower-case path prefix: for a parent at /srv1/db, only objects under
		// /srv1/db/ are kept.
		String prefix = parent.getPath().toLowerCase() + "/";
		for (Datasource ds : sourcesOf(parent))
		{
			// Each datasource is queried with its own version of the top-level object when it has
			// one, because the merged object was copied from only one datasource.
			AnObject own = ds.getObject(parent.getTopLevel().getType(), parent.getTopLevel().getName());
			for (AnObject o : ds.getAllObjects(own != null ? own : parent.getTopLevel(), objectType))
			{
				String path = o.getPath().toLowerCase();
				// A top-level parent accepts everything the datasource returns. For each path, the
				// first datasource by priority to report it wins.
				if ((path.startsWith(prefix) || parent.getTopLevel() == parent) && !ret.containsKey(path))
				{
					ret.put(path, o);
				}
			}
		}
		return new ArrayList<AnObject>(ret.values());
	}

	/** Resolve a type given by path or by the name of a type below the object's type. */
	private ObjectType resolveType(AnObject object, ObjectType type)
	{
		String name = type.getName();
		// Tries, in turn, the type's path, its name as an absolute path, and its name without a
		// leading slash as a child of the object's type. If none of them exists, the given type is
		// returned.
		ObjectType ret = objectTypes.getByPath(type.getPath());
		if (ret == null && name.startsWith("/"))
		{
			ret = objectTypes.getByPath(name);
		}
		if (ret == null && object != null && object.getType() != null)
		{
			ObjectType own = objectTypes.getByPath(object.getType().getPath());
			if (own != null)
			{
				ret = own.get(name.startsWith("/") ? name.substring(1) : name);
			}
		}
		return ret != null ? ret : type;
	}

	/**
	 * The objects of the child type below the object; with a filter metric only those that have
	 * data for it over the interval.
	 */
	@Override
	public List<AnObject> getChildObjects(AnObject object, ObjectType childType, Interval interval,
			String childFilterMetric, Map<String, Object> metaData) throws Exception
	{
		ObjectType type = resolveType(object, childType);
		List<AnObject> ret = new ArrayList<AnObject>(getAllObjects(object, type));
		if (childFilterMetric != null && !childFilterMetric.trim().isEmpty())
		{
			Metric tree = getMetrics(type);
			Metric filter = tree == null ? null : tree.getByPath(childFilterMetric);
			if (filter != null)
			{
				// A single getObjectData call covers all the candidates. Objects whose data is
				// missing or empty are dropped, and the rest are sorted by natural order.
				Map<AnObject, Data> data = toMap(getObjectData(ret, type, filter, interval, new TreeMap<String, Object>(metaData)));
				List<AnObject> withData = new ArrayList<AnObject>();
				for (AnObject o : ret)
				{
					Data d = data.get(o);
					if (d != null && d.hasData())
					{
						withData.add(o);
					}
				}
				ret = withData;
			}
		}
		Collections.sort(ret);
		return ret;
	}

	private static Map<AnObject, Data> toMap(Array a)
	{
		Map<AnObject, Data> ret = new HashMap<AnObject, Data>();
		for (Data d : a.getItems())
		{
			// Data without an object can't be matched to a candidate, so it is dropped.
			if (d.getObject() != null)
			{
				ret.put(d.getObject(), d);
			}
		}
		return ret;
	}

	/** The metric's data for the named instances of the type below the object, as an array. */
	@Override
	public Data getInstanceData(AnObject object, ObjectType objectType, String childFilterMetric, Interval interval,
			List<String> instances, SortedMap<String, Object> metaData) throws Exception
	{
		ObjectType type = resolveType(object, objectType);
		Metric tree = getMetrics(type);
		Metric metric = tree == null ? null : tree.getByPath(childFilterMetric);
		if (metric == null)
		{
			throw new IllegalArgumentException("No metric " + childFilterMetric + " for " + type.getPath());
		}
		List<AnObject> children = new ArrayList<AnObject>();
		for (String name : instances)
		{
			// The instances are created as new objects of the type under the given object, so
			// sourcesOf routes them through that object's top level.
			children.add(new AnObject(name, type, object));
		}
		Array ret = getObjectData(children, type, metric, interval, metaData);
		ret.setObject(object);
		return ret;
	}

	@Override
	public Collection<Metric> getSupportedMetrics(AnObject instance)
	{
		List<Metric> ret = new ArrayList<Metric>();
		Metric tree = getMetrics(instance.getType());
		if (tree == null)
		{
			return ret;
		}
		Map<String, Set<AnObject>> support = getMetricSupport(instance.getType());
		for (Metric m : tree.getAllNodes())
		{
			// A non-folder metric counts when it is virtual, or when some online datasource lists
			// this instance as supporting it.
			if (!m.isFolder() && (getVirtualMetrics(instance.getType()).contains(m.getPath())
					|| (support.get(m.getPath()) != null && support.get(m.getPath()).contains(instance))))
			{
				ret.add(m);
			}
		}
		Collections.sort(ret);
		return ret;
	}

	/** Metric path to the merged objects that support it, over the online datasources. */
	@Override
	public Map<String, Set<AnObject>> getMetricSupport(ObjectType platform)
	{
		Map<String, Set<AnObject>> ret = new HashMap<String, Set<AnObject>>();
		for (Datasource ds : datasources.values())
		{
			// Only online extended datasources report metric support.
			if (!(ds instanceof ExtendedDatasource) || !isOnline(ds))
			{
				continue;
			}
			for (Map.Entry<String, Set<AnObject>> e : ((ExtendedDatasource) ds).getMetricSupport(platform).entrySet())
			{
				Set<AnObject> set = ret.get(e.getKey());
				if (set == null)
				{
					set = new HashSet<AnObject>();
					ret.put(e.getKey(), set);
				}
				for (AnObject o : e.getValue())
				{
					// Top-level objects are swapped for the merged ones, so that contains()
					// matches the instances callers hold; other objects are added as reported.
					AnObject merged = o.getType() != null && o.getType().isTopLevel() ? getObject(o.getType(), o.getName()) : null;
					set.add(merged != null ? merged : o);
				}
			}
		}
		return ret;
	}

	/** The objects of the type that support at least one metric. */
	@Override
	public Collection<AnObject> getSupportingObjects(ObjectType platform)
	{
		Set<AnObject> ret = new TreeSet<AnObject>();
		for (Set<AnObject> s : getMetricSupport(platform).values())
		{
			ret.addAll(s);
		}
		return ret;
	}

	// ------------------------------------------------------------------ data

	private void checkLicense()
	{
		if (!Licensing.isValid())
		{
			throw new UnlicensedException("No valid license: data cannot be read");
		}
	}

	/**
	 * The metric's data for the object: from the first online datasource (by priority) reporting
	 * the object that has data for it. "/Properties" of a top-level object is its properties.
	 */
	@Override
	public Data getData(AnObject instance, Interval interval, Metric metric, Map<String, Object> metadata)
			throws InterruptedException, UnlicensedException
	{
		checkLicense();
		long start = System.currentTimeMillis();
		EventMessage request = new EventMessage(EventMessage.Type.INFO, new Date(), "get-data " + instance + " "
				+ (metric == null ? null : metric.getPath()) + " " + interval);
		Data ret = null;
		try
		{
			// The virtual Properties metric is answered from the merged object's properties: null
			// values are left out and the others are turned into text.
			if (metric != null && instance != null && instance.getType() != null
					&& getVirtualMetrics(instance.getType()).contains(metric.getPath()))
			{
				PropertyData p = new PropertyData(metric.getName());
				AnObject merged = getObject(instance.getType(), instance.getName());
				for (Map.Entry<String, Object> e : (merged != null ? merged : instance).getProperties().entrySet())
				{
					if (e.getValue() != null)
					{
						p.getProps().put(e.getKey(), e.getValue().toString());
					}
				}
				ret = p;
			}
			else
			{
				for (Datasource ds : sourcesOf(instance))
				{
					Data d = ds.getData(instance, interval, metric, metadata == null ? new HashMap<String, Object>() : metadata);
					// The first non-null result is kept unless a later datasource has data where
					// it has none, and the loop stops at the first result with data. For example,
					// if D1 returns empty data and D2 returns points, D2's result is used and D3
					// isn't asked.
					if (d != null && (ret == null || (!ret.hasData() && d.hasData())))
					{
						ret = d;
					}
					if (ret != null && ret.hasData())
					{
						break;
					}
				}
			}
			if (ret != null)
			{
				// The result is labelled with the requested object, metric and interval, whichever
				// datasource supplied it.
				ret.setObject(instance);
				ret.setMetric(metric);
				ret.setInterval(interval);
			}
			// Each call is recorded with its value count and elapsed milliseconds; a
			// RuntimeException is recorded and then rethrown.
			record(request, new EventMessage(EventMessage.Type.INFO, new Date(), (ret == null ? 0 : ret.size()) + " values in "
					+ (System.currentTimeMillis() - start) + " ms"));
			return ret;
		}
		catch (RuntimeException e)
		{
			record(request, new EventMessage(EventMessage.Type.ERROR, new Date(), String.valueOf(e.getMessage())));
			throw e;
		}
	}

	private void record(EventMessage request, EventMessage response)
	{
		synchronized (requestHistory)
		{
			requestHistory.add(new Pair<EventMessage, EventMessage>(request, response));
			// The oldest pairs are dropped first, so at most HISTORY_LIMIT remain.
			while (requestHistory.size() > HISTORY_LIMIT)
			{
				requestHistory.remove(0);
			}
		}
	}

	/**
	 * As the four-argument form for an object; for a group, an array with the data of its members.
	 * A member that is itself a group is expanded with recurse, else its own array is an item
	 * with getGroupData.
	 */
	@Override
	public Data getData(AnObject instance, Metric metric, Interval interval, Map<String, Object> metaData, boolean getGroupData,
			boolean recurse) throws Exception, UnlicensedException
	{
		if (!(instance instanceof AnGroup))
		{
			return getData(instance, interval, metric, metaData);
		}
		checkLicense();
		Array ret = DataUtils.getContainingArray(metric);
		Map<ObjectType, List<AnObject>> byType = new LinkedHashMap<ObjectType, List<AnObject>>();
		// A member group is expanded with recurse, added as one nested array with getGroupData, or
		// otherwise skipped. Plain members are collected by type, so each type takes a single
		// getObjectData call.
		for (AnObject member : ((AnGroup) instance).getChildren())
		{
			if (member instanceof AnGroup)
			{
				if (recurse)
				{
					// The recursive call passes getGroupData as false, since recurse already
					// flattens the nested groups.
					Data sub = getData(member, metric, interval, metaData, false, true);
					if (sub instanceof Array)
					{
						for (Data d : ((Array) sub).getItems())
						{
							ret.addItem(d);
						}
					}
				}
				else if (getGroupData)
				{
					ret.addItem(getData(member, metric, interval, metaData, false, false));
				}
				continue;
			}
			List<AnObject> l = byType.get(member.getType());
			if (l == null)
			{
				l = new ArrayList<AnObject>();
				byType.put(member.getType(), l);
			}
			l.add(member);
		}
		for (Map.Entry<ObjectType, List<AnObject>> e : byType.entrySet())
		{
			for (Data d : getObjectData(e.getValue(), e.getKey(), metric, interval,
					new TreeMap<String, Object>(metaData == null ? new HashMap<String, Object>() : metaData)).getItems())
			{
				ret.addItem(d);
			}
		}
		ret.setMetric(metric);
		ret.setInterval(interval);
		ret.setObject(instance);
		return ret;
	}

	/**
	 * The metric's data for each of the objects, as an array: each datasource is asked once for
	 * the objects it reports (the highest priority first); objects it has no data for are asked
	 * of the next.
	 */
	@Override
	public Array getObjectData(Collection<AnObject> nodes, ObjectType type, Metric metric, Interval iv,
			SortedMap<String, Object> metadata) throws InterruptedException
	{
		checkLicense();
		Array ret = DataUtils.getContainingArray(metric);
		Map<Datasource, List<AnObject>> byDatasource = new LinkedHashMap<Datasource, List<AnObject>>();
		Map<AnObject, List<Datasource>> remaining = new LinkedHashMap<AnObject, List<Datasource>>();
		for (AnObject o : nodes)
		{
			// Each object starts with its own copy of its datasources, in priority order.
			remaining.put(o, sourcesOf(o));
		}
		Map<String, Object> props = metadata == null ? new HashMap<String, Object>() : new HashMap<String, Object>(metadata);
		// Each round asks every remaining object's next datasource, batching the objects per
		// datasource. An object with data leaves, and the others move on to their next datasource.
		// For example, with A on [D1, D2] and B on [D1], round one asks D1 for both A and B; if
		// only B has data, round two asks D2 for A.
		while (!remaining.isEmpty())
		{
			byDatasource.clear();
			for (Map.Entry<AnObject, List<Datasource>> e : remaining.entrySet())
			{
				if (!e.getValue().isEmpty())
				{
					Datasource ds = e.getValue().remove(0);
					List<AnObject> l = byDatasource.get(ds);
					if (l == null)
					{
						l = new ArrayList<AnObject>();
						byDatasource.put(ds, l);
					}
					l.add(e.getKey());
				}
			}
			// No remaining object has a datasource left to ask.
			if (byDatasource.isEmpty())
			{
				break;
			}
			for (Map.Entry<Datasource, List<AnObject>> e : byDatasource.entrySet())
			{
				Map<AnObject, Data> data = e.getKey().getObjectData(e.getValue(), type, metric, iv, props);
				for (AnObject o : e.getValue())
				{
					Data d = findData(data, o);
					if (d != null && d.hasData())
					{
						// The item is labelled with the requested object, even when the datasource
						// returned it under a different key.
						d.setObject(o);
						ret.addItem(d);
						remaining.remove(o);
					}
				}
			}
			// Objects that have run out of datasources are dropped without data. Every round
			// removes one datasource from each list, so the loop ends after at most as many rounds
			// as the longest list.
			remaining.values().removeIf(List::isEmpty);
		}
		ret.setMetric(metric);
		ret.setInterval(iv);
		return ret;
	}

	private static Data findData(Map<AnObject, Data> data, AnObject o)
	{
		// The exact key is tried first, then the first key whose path matches ignoring case.
		Data d = data.get(o);
		if (d == null)
		{
			for (Map.Entry<AnObject, Data> e : data.entrySet())
			{
				if (e.getKey().getPath().equalsIgnoreCase(o.getPath()))
				{
					return e.getValue();
				}
			}
		}
		return d;
	}

	/**
	 * The result of the SQL over the interval on each of the datasources (all online SQL
	 * datasources when none are given): one table, or with metadata "merge-table-data" = false a
	 * table array with one table per datasource.
	 */
	@Override
	public Data getSqlData(String sql, Interval interval, Map<String, Object> metaData, Set<Datasource> sources)
			throws InterruptedException
	{
		checkLicense();
		Collection<Datasource> targets = sources;
		// Without given datasources, all online SQL datasources are used, in sortedDatasources
		// order.
		if (targets == null || targets.isEmpty())
		{
			targets = new ArrayList<Datasource>();
			for (Datasource ds : sortedDatasources())
			{
				if (ds instanceof SqlDatasource && isOnline(ds))
				{
					targets.add(ds);
				}
			}
		}
		List<TableData> tables = new ArrayList<TableData>();
		for (Datasource ds : targets)
		{
			Data d = ds.getSqlData(sql, interval, metaData == null ? new HashMap<String, Object>() : metaData);
			// Results that aren't tables are dropped, and each table is renamed after its
			// datasource.
			if (d instanceof TableData)
			{
				d.setName(ds.getName());
				tables.add((TableData) d);
			}
		}
		Object merge = metaData == null ? null : metaData.get(MERGE_TABLE_DATA);
		// Any value other than "true" (ignoring case) gives a TableArray with one table per
		// datasource; a missing value merges the tables.
		if (merge != null && !Boolean.parseBoolean(merge.toString()))
		{
			TableArray ret = new TableArray("sql");
			for (TableData t : tables)
			{
				ret.addItem(t);
			}
			ret.setInterval(interval);
			return ret;
		}
		// A single table is returned as it is, and several tables are merged by DataUtils.merge.
		TableData ret = tables.size() == 1 ? tables.get(0) : DataUtils.merge(tables);
		if (ret != null)
		{
			ret.setInterval(interval);
		}
		return ret;
	}

	/** The union of the data intervals of the online datasources; null if none is online. */
	@Override
	public Interval getInterval()
	{
		return union(onlineDatasources());
	}

	@Override
	public Interval getInterval(AnObject instance)
	{
		return union(sourcesOf(instance));
	}

	private List<Datasource> onlineDatasources()
	{
		List<Datasource> ret = new ArrayList<Datasource>();
		for (Datasource ds : datasources.values())
		{
			if (isOnline(ds))
			{
				ret.add(ds);
			}
		}
		return ret;
	}

	private static Interval union(Collection<Datasource> sources)
	{
		Date start = null;
		Date end = null;
		for (Datasource ds : sources)
		{
			Interval i = ds.getInterval();
			// Intervals missing either end are ignored. The result runs from the earliest start to
			// the latest end, so [1, 5] and [3, 9] give [1, 9].
			if (i != null && i.getStart() != null && i.getEnd() != null)
			{
				start = start == null || i.getStart().before(start) ? i.getStart() : start;
				end = end == null || i.getEnd().after(end) ? i.getEnd() : end;
			}
		}
		return start == null ? null : new Interval(start, end);
	}

	@Override
	public Collection<String> getSummaryTypes()
	{
		Set<String> ret = new TreeSet<String>();
		for (Datasource ds : onlineDatasources())
		{
			ret.addAll(ds.getSummaryTypes());
		}
		return ret;
	}

	/** Module name to summary type to its label ("summary.tag.&lt;type&gt;" of the configuration, else the type). */
	@Override
	public Map<String, Map<String, String>> getSummaryTypeMap()
	{
		Map<String, Map<String, String>> ret = new TreeMap<String, Map<String, String>>();
		Properties props = config == null ? new Properties() : config.getCombinedProps();
		for (Datasource ds : onlineDatasources())
		{
			Map<String, String> types = ret.get(ds.getModule().getName());
			if (types == null)
			{
				types = new TreeMap<String, String>();
				ret.put(ds.getModule().getName(), types);
			}
			for (String t : ds.getSummaryTypes())
			{
				// Without a configuration, every label is the type itself.
				types.put(t, props.getProperty("summary.tag." + t, t));
			}
		}
		return ret;
	}

	@Override
	public boolean hasSummary()
	{
		return !getSummaryTypes().isEmpty();
	}

	/** The workload sets of the system: the "Workload_Set" values of its /Model/Workload/Config table. */
	@Override
	public Set<String> discoverWorkloadSets(AnObject instance, Interval interval) throws Exception, EvaluationException
	{
		Set<String> ret = new TreeSet<String>();
		Metric tree = getMetrics(instance.getType());
		Metric config = tree == null ? null : tree.getByPath("/Model/Workload/Config");
		if (config == null)
		{
			return ret;
		}
		Data d = getData(instance, interval, config, new HashMap<String, Object>());
		// Only a table with a Workload_Set column counts. Null cells are skipped, and the sorted
		// set merges duplicates.
		if (d instanceof TableData && ((TableData) d).getColumnNum("Workload_Set") >= 0)
		{
			TableData t = (TableData) d;
			for (int r = 0; r < t.getRowCount(); r++)
			{
				Object v = t.getCell(r, "Workload_Set");
				if (v != null)
				{
					ret.add(v.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * The model input (JSON) of the system over the interval: the text result of the model-export
	 * function for that system, summary type and workload set ("&lt;NONE&gt;" for none).
	 */
	@Override
	public String getModelInput(String systemName, Interval interval, String summaryType, String workloadSet)
			throws DataLayerException
	{
		AnObject system = getComputer(systemName);
		if (system == null)
		{
			throw new DataLayerException("The system '" + systemName + "' is unknown");
		}
		try
		{
			// The model-export function is set up through presets on its properties and then
			// evaluated; a result that isn't text is an error.
			Function f = FunctionUtils.getOuterFunction("<model-export/>");
			f.getProperty("object").setPreset(system);
			f.getProperty("interval").setPreset(new IntervalDefinition(null, "model input", interval.getStart(), interval.getEnd()));
			f.getProperty("text-only").setPreset(Boolean.TRUE);
			if (summaryType != null)
			{
				f.getProperty("summary-type").setPreset(summaryType);
			}
			// A missing workload set is passed as "<NONE>".
			f.getProperty("workload-set").setPreset(workloadSet == null ? "<NONE>" : workloadSet);
			Data d = f.evaluate(new HashMap<String, Object>(), ViewLogger.getNew());
			if (!(d instanceof Text))
			{
				throw new DataLayerException("The model export of " + systemName + " gave no text");
			}
			return ((Text) d).getText();
		}
		catch (DataLayerException e)
		{
			// A DataLayerException passes through unchanged, while any other exception is wrapped
			// with the system name.
			throw e;
		}
		catch (Exception e)
		{
			throw new DataLayerException("Model input of " + systemName + " failed: " + e.getMessage(), e);
		}
	}

	@Override
	public List<Pair<EventMessage, EventMessage>> getRequestHistory()
	{
		List<Pair<EventMessage, EventMessage>> ret = new ArrayList<Pair<EventMessage, EventMessage>>();
		// The data layer's own history is copied under its monitor. The SQL histories of extended
		// datasources are then added, and everything is ordered by request time.
		synchronized (requestHistory)
		{
			ret.addAll(requestHistory);
		}
		for (Datasource ds : datasources.values())
		{
			if (ds instanceof ExtendedDatasource)
			{
				ret.addAll(((ExtendedDatasource) ds).getSqlHistory());
			}
		}
		Collections.sort(ret, new Comparator<Pair<EventMessage, EventMessage>>()
		{
			@Override
			public int compare(Pair<EventMessage, EventMessage> o1, Pair<EventMessage, EventMessage> o2)
			{
				return o1.getFirst().getTime().compareTo(o2.getFirst().getTime());
			}
		});
		return ret;
	}

	// ------------------------------------------------------------------ cache

	@Override
	public void clearFromCache(ObjectType objType, Metric metric)
	{
		Datasource.purgeRawDataCache(metric);
	}

	@Override
	public void clearFromCache(Module module)
	{
		for (Datasource ds : datasources.values())
		{
			if (ds.getModule() == module)
			{
				ds.clearCache();
			}
		}
		// The merged metric trees are dropped as well, so getMetrics rebuilds them from the
		// modules.
		mergedMetrics.clear();
	}

	@Override
	public void setRawDataCacheSizeInMB(int sizeInMB)
	{
		Datasource.setRawDataCacheSizeInMB(sizeInMB);
	}

	// ------------------------------------------------------------------ datasources

	@Override
	public Map<String, Datasource> getDatasources()
	{
		return new LinkedHashMap<String, Datasource>(datasources);
	}

	@Override
	public Datasource getDatasource(String datasourceId)
	{
		return datasourceId == null ? null : datasources.get(datasourceId);
	}

	/** The datasource of that name, else the first (by name) whose name starts with it. */
	@Override
	public Datasource getDatasourceByName(String namePrefix)
	{
		if (namePrefix == null)
		{
			return null;
		}
		Datasource prefixed = null;
		// An exact name match wins wherever it occurs; otherwise the first prefix match in
		// sortedDatasources order is returned. For example, with "prod" and "prod-eu", "prod"
		// finds the first one and "pro" finds whichever of the two comes first in that order.
		for (Datasource ds : sortedDatasources())
		{
			if (namePrefix.equals(ds.getName()))
			{
				return ds;
			}
			if (prefixed == null && ds.getName() != null && ds.getName().startsWith(namePrefix))
			{
				prefixed = ds;
			}
		}
		return prefixed;
	}

	/** Add and save the datasource (null is ignored); its name must be new. */
	@Override
	public void addDatasource(Datasource datasource)
	{
		if (datasource == null)
		{
			return;
		}
		Datasource same = getDatasourceByName(datasource.getName());
		// Only an exact name match with another datasource is a conflict; getDatasourceByName may
		// return a mere prefix match, and that is allowed.
		if (same != null && same != datasource && datasource.getName().equals(same.getName()))
		{
			throw new IllegalArgumentException("A datasource named " + datasource.getName() + " exists already");
		}
		attach(datasource);
		// A new datasource is saved as not connecting at start; the flag turns true once it
		// reports connected.
		activeFlags.put(datasource.getId(), Boolean.FALSE);
		writeDatasources();
		CapacityManagementUtils.notifyPlansApiOfDatasourceChange();
		Events.throwEventAsynch(new DatasourceCreatedEvent(datasource));
	}

	/**
	 * Give the datasource the properties and save them; an online datasource is disconnected
	 * first. With test, the properties are first tried on a copy of the datasource; a failure
	 * leaves the datasource unchanged.
	 */
	@Override
	public void updateDatasource(Datasource datasource, Map<String, Object> properties, boolean test) throws DatasourceException
	{
		Object name = properties.get("name");
		Datasource same = name == null ? null : getDatasourceByName(name.toString());
		// As in addDatasource, only an exact name match with a different datasource is refused.
		if (same != null && same != datasource && name.equals(same.getName()))
		{
			throw new DatasourceException("A datasource named " + name + " exists already", datasource);
		}
		// The given properties are laid over the current ones, so properties left unspecified keep
		// their values.
		Map<String, Object> props = new LinkedHashMap<String, Object>(datasource.getProperties());
		props.putAll(properties);
		if (test)
		{
			try
			{
				// The test runs on a throwaway datasource without an id. An exception there leaves
				// this datasource unchanged, including its connection.
				datasource.getType().createDatasource(null, props).test();
			}
			catch (Exception e)
			{
				throw new DatasourceException(e.getMessage(), e, datasource);
			}
		}
		if (datasource.getStatus() != Datasource.Status.inactive)
		{
			// The datasource is disconnected before init so that it isn't online while its
			// properties change; it isn't reconnected here.
			datasource.disconnect();
		}
		datasource.init(datasource.getId(), props, datasource.getType());
		writeDatasources();
		CapacityManagementUtils.notifyPlansApiOfDatasourceChange();
	}

	/** Remove the datasource: disconnected, its state dropped, its definition deleted. */
	@Override
	public void removeDatasource(Datasource datasource)
	{
		// The datasource is removed from the map first: update() only saves the flags of
		// registered datasources, so the status change from disconnect isn't written back. A
		// second call returns here.
		if (datasources.remove(datasource.getId()) == null)
		{
			return;
		}
		if (datasource.getStatus() != Datasource.Status.inactive)
		{
			datasource.disconnect();
		}
		datasource.deleteObserver(this);
		datasource.destroy();
		activeFlags.remove(datasource.getId());
		writeDatasources();
		CapacityManagementUtils.notifyPlansApiOfDatasourceChange();
		// The objects are remerged without the datasource, and listeners are told the systems
		// changed.
		rebuildObjects();
		Events.throwEventAsynch(new DatasourceDeletedEvent(datasource));
		Events.throwEventAsynch(new SystemsUpdatedEvent(this));
	}

	@Override
	public int getOnlineDatasourceCount()
	{
		return onlineDatasources().size();
	}

	// ------------------------------------------------------------------ events

	/**
	 * From a datasource: keep its connected flag (saved, so it reconnects at the next start),
	 * remerge the objects when its objects or status change, and pass the event on to the event
	 * bus. From the event bus: a module change drops the merged metrics and recomputes the metric
	 * support of the affected datasources; a type change remerges the types.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		if (o instanceof Datasource && arg instanceof DatasourceEvent)
		{
			Datasource ds = (Datasource) o;
			if (arg instanceof DatasourceStatusEvent)
			{
				DatasourceStatusEvent se = (DatasourceStatusEvent) arg;
				// Only changes to connected or inactive affect the saved flag, and only when the
				// flag differs, so refreshing and failure states cause no writes.
				boolean connected = se.getNewStatus() == Datasource.Status.connected;
				boolean inactive = se.getNewStatus() == Datasource.Status.inactive;
				if ((connected || inactive) && datasources.containsKey(ds.getId())
						&& !Boolean.valueOf(connected).equals(activeFlags.get(ds.getId())))
				{
					activeFlags.put(ds.getId(), connected);
					writeDatasources();
				}
				// Objects are remerged when the datasource becomes connected or inactive, or when
				// it leaves connected.
				if (connected || inactive || se.getOldStatus() == Datasource.Status.connected)
				{
					rebuildObjects();
					Events.throwEventAsynch(new SystemsUpdatedEvent(this));
				}
			}
			else if (arg instanceof DatasourceSystemsUpdatedEvent)
			{
				rebuildObjects();
				Events.throwEventAsynch(new SystemsUpdatedEvent(this));
			}
			// Every datasource event is passed on to the event bus after the local handling.
			Events.throwEventAsynch((DatasourceEvent) arg);
			return;
		}
		// Type events and module info updates remerge the types, and rebuildTypes also clears the
		// metric cache.
		if (arg instanceof ObjectTypeEvent || (arg instanceof ModuleEvent && ((ModuleEvent) arg).isInfoUpdated()))
		{
			rebuildTypes();
		}
		if (arg instanceof ModuleMetricUpdate || arg instanceof ModuleFilterUpdate || arg instanceof PlatformInheritenceEvent
				|| arg instanceof ModuleEvent)
		{
			mergedMetrics.clear();
			// A filter update limits the recomputation to the datasources of its module; the other
			// module events recompute every online extended datasource.
			Module module = arg instanceof ModuleFilterUpdate ? ((ModuleFilterUpdate) arg).getModule() : null;
			for (Datasource ds : datasources.values())
			{
				if (ds instanceof ExtendedDatasource && isOnline(ds) && (module == null || ds.getModule() == module))
				{
					for (ObjectType type : ds.getModule().getObjectHierarchy())
					{
						Map<String, AnObject> objects = new HashMap<String, AnObject>();
						for (AnObject obj : ds.getObjects(type))
						{
							// populateMetricSupport receives the objects keyed by lower-case path.
							objects.put(obj.getPath().toLowerCase(), obj);
						}
						((ExtendedDatasource) ds).populateMetricSupport(type, objects);
					}
				}
			}
		}
	}
}
