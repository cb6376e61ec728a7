/*
 * Holds the application's shared services in static fields and drives their startup and shutdown.
 * start builds, in a fixed order, the script engines, the executors, the configuration, the
 * embedded Derby internal database and its MyBatis session factory, then groups, data layer,
 * views, scheduling and the setup for the configured mode, where each step reads fields set by
 * earlier ones (appHome before config, config before the database, the session factory before the
 * stores). Background work goes either to a single-thread scheduling executor or to a worker
 * executor. Startup actions from a startup.once file run on the scheduling executor. The
 * asynchronous data-layer start sets a flag that capacity-management setup polls. shutdown tears
 * the subsystems down step by step, keeps going past failed steps, and finally drains the
 * executors it collected.
 */
package com.sl.surveyor;

import com.sl.security.LDAPConfig;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.DataServiceDatasourceHandler;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.LoggingThreadPoolExecutor;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.database.DatabaseSetup;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.datastorage.DataStorageService;
import com.sl.surveyor.db.BooleanTypeHandler;
import com.sl.surveyor.db.DBException;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.db.LongDateTypeHandler;
import com.sl.surveyor.db.NameToObjectTypeHandler;
import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.db.ReportOptionTypeHandler;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnDynamicGroupImpl;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.GroupMapper;
import com.sl.surveyor.group.GroupMemberRecord;
import com.sl.surveyor.group.GroupPropertyDefRecord;
import com.sl.surveyor.group.GroupPropertyMapper;
import com.sl.surveyor.group.GroupPropertyRecord;
import com.sl.surveyor.group.GroupPropertyStore;
import com.sl.surveyor.group.GroupStore;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.MetaGroup;
import com.sl.surveyor.group.MetaGroupStore;
import com.sl.surveyor.group.MetaGroups;
import com.sl.surveyor.importer.PackageImporter;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.licensing.KpiSchedulePolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.pdr.ServiceHandler;
import com.sl.surveyor.pdr.SurveyorDataService;
import com.sl.surveyor.publisher.EmailMapper;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.EmailStore;
import com.sl.surveyor.publisher.Emailer;
import com.sl.surveyor.publisher.InternalDatabaseSchemaUpgrade;
import com.sl.surveyor.publisher.PublishedOutputOwner;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.publisher.PublisherConfig;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportScheduler;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleMapper;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewCreateEvent;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.publisher.Startup;
import com.sl.surveyor.report.JobMapper;
import com.sl.surveyor.report.JobStore;
import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.report.ViewExecutionManager;
import com.sl.surveyor.report.ViewExecutionRecord;
import com.sl.surveyor.report.store.DBViewCategory;
import com.sl.surveyor.report.store.DBViewInfo;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.HolidayUtil;
import com.sl.surveyor.ui.publisher.ReportEventInfo;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.sql.DataSource;
import javax.xml.bind.JAXBException;

import jep.MainInterpreter;

import org.apache.derby.jdbc.EmbeddedDataSource40;
import org.apache.derby.tools.ij;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.TypeAliasRegistry;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.jfree.chart.servlet.ServletUtilities;
import org.json.simple.JSONObject;
import org.quartz.SchedulerException;

/**
 * App
 * 
 *         This class is intended to hold all of the static variables and data
 *         for the application.
 */
public class App {
	private static final Logger logger = Logger.getLogger(App.class);
	/**
	 * Application home taken from the app.dir property by initDirectories; modules, packages,
	 * libraries.xml, velocity.properties and the internal database all resolve against it, and its
	 * parent is treated as the web root.
	 */
	static File appHome;
	/**
	 * Set by initConfig during start; getPublisher and getProperties check it for null, but isDas,
	 * the URL builders and most initialisers dereference it directly, so they need start to have
	 * reached initConfig.
	 */
	static Config config;
	static ViewStore views;
	private static Groups groups;
	static MetaGroups metaGroups;
	static Intervals intervals;
	/**
	 * Pooled data source for the embedded internal database, created once by
	 * getInternalDataSourceBootstrap under the class lock and cleared again by
	 * shutdownInternalDataSource.
	 */
	static DataSource internalDataSource;
	/**
	 * Opened lazily by getInternalReadOnlyDataSource as the configured viewer user, who is given
	 * read-only access when the database is first created.
	 */
	static DataSource internalReadOnlyDataSource;
	/**
	 * Built lazily by getPublisher the first time it is asked for after config has been set.
	 */
	static Publisher publisher = null;
	static File reportsDir;
	static LibrariesFile libraries;
	static Object app = new Object();
	private static VelocityEngine appVelocityEngine;
	/**
	 * Scheduled executor with a single thread, shared by chart cleanup, backups, job-history
	 * pruning, meta-group rebuilds, the DAS retry task and the startup actions; its tasks run one
	 * at a time, so a long task such as a startup delay holds back the others.
	 */
	private static ScheduledExecutorService schedulingService;
	/**
	 * General worker pool that runs the data-layer start, messaging setup and KPI report
	 * generation away from the calling thread.
	 */
	private static ExecutorService workerService;
	private static ViewExecutionManager viewExecMgr;
	/**
	 * Kept so that calling initBackups again cancels the previous backup schedule instead of
	 * adding a second one.
	 */
	private static ScheduledFuture<?> backupFuture;
	/**
	 * Kept so that a later scheduleJobPersistRun cancels the previous pruning schedule before
	 * adding a new one.
	 */
	private static ScheduledFuture<?> jobPersistFuture;
	/**
	 * Future of the startup-action task submitted in start; awaitStartupActionsForRestore waits on
	 * it, and it stays null until start reaches that point.
	 */
	private static Future<?> startupActionsFuture;
	/**
	 * Created by initSystemStatus only on starts that are not restores; finalizeStartup and
	 * isStarted read it.
	 */
	private static SystemStatus systemStatus;
	static ScheduleStore scheduleStore;
	static ReportScheduler scheduler;
	static PublisherConfig pubConfig;
	static Emailer emailer;
	/**
	 * Wall-clock milliseconds recorded just before finalizeStartup marks the application ready.
	 */
	static long appStartupTime;

	private static final String APPLICATION_PROPERTIES = "application.properties";
	private static final String USER_PROPERTIES = "user.properties";
	/**
	 * Name under which processSummaryTypesEnumeration registers its enumeration with PropertyDef.
	 */
	public static final String SUMMARY_ENUM = "__summary";

	/**
	 * Guarded by the class lock in setJepLibraryPath so the library path is handed to Jep at most
	 * once per JVM.
	 */
	private static boolean jepPathSet = false;

	static Properties startProps;

	private static DataLayer dataLayer;

	private static ScriptEngineManager scriptMgr;
	private static ScriptEngine groovyEngine;
	private static ScriptEngine jsEngine;

	/**
	 * Built by initSqlSessionFactory from the internal data source; group, view, schedule, email
	 * and job stores are all constructed from it, so it must exist before any of them.
	 */
	static SqlSessionFactory sqlSessionFactory;
	private static EmailStore emailStore;
	private static JobStore jobStore;
	private static SurveyorDataService dataService;
	private static DataStorageService dataStorageService;
	private static AppDatabaseDatasource appDatabaseDatasource;

	/**
	 * View categories that initViews deletes when the application is in neither DAS nor
	 * capacity-management mode.
	 */
	private static final List<String> dasCategories = Collections.unmodifiableList(Arrays.asList("DAS Daily Run",
			"DAS Daily Run Results", "DAS Retrieval Scripts", "Performance Charts Scripts"));

	/**
	 * View categories that initViews disables in every mode; DAS Retrieval Scripts also appears in
	 * the list above, so in modes without a data service it is deleted before this list is
	 * applied.
	 */
	private static final List<String> defaultNonDashboardCategories = Collections
			.unmodifiableList(Arrays.asList("Alerts", "DAS Retrieval Scripts"));

	/**
	 * Set in a finally block once the asynchronous data-layer start finishes, whether or not it
	 * succeeded; the capacity-management timer in start polls it before calling
	 * initCapacityManagement.
	 */
	private static AtomicBoolean dataLayerStarted = new AtomicBoolean(false);
	/**
	 * Compare-and-set guard so that only one KPI schedule timer is created per process, however
	 * often initCapacityManagement runs; it is reset when scheduling that timer throws.
	 */
	private static AtomicBoolean capacityManagementScheduleInitializationStarted = new AtomicBoolean(false);
	
	@Deprecated
	public static AtomicBoolean isInterMapper = new AtomicBoolean(false);

	/**
	 * getReportsDir
	 * <p/>
	 * This method shall be used to retrieve the directory containing all of the
	 * Velocity templates for the various reports.
	 * 
	 * @return reportsDir
	 */
	public static File getReportsDir() {
		return reportsDir;
	}

	/**
	 * setReportsDir
	 * <p/>
	 * This method shall be used to sets the directory containing all of the
	 * Velocity templates for the various reports.
	 */
	public static void setReportsDir(File reportsDir) {
		App.reportsDir = reportsDir;
	}

	/**
	 * getPublisher
	 * 
	 * @return publisher Shall return the Publisher for the application. This
	 *         publisher is lazily built.
	 */
	public static Publisher getPublisher() {
		// Returns null until initConfig has run; after that the first call constructs the
		// Publisher and later calls return the same instance.
		if (config == null) {
			return null;
		}
		if (publisher == null) {
			publisher = new Publisher();
		}
		return publisher;
	}

	/**
	 * getProperties
	 * 
	 * @return props Shall return the Properties loaded from the configuration
	 *         files.
	 */
	public static Properties getProperties() {
		if (config != null) {
			// Without a config an empty new Properties is returned, so anything written into it is
			// lost rather than shared.
			return config.getCombinedProps();
		}
		return new Properties();
	}

	/**
	 * getGroups
	 * 
	 * @return Groups
	 */
	public static Groups getGroups() {
		return App.groups;
	}

	public static String getHostName() throws UnknownHostException {
		// Asks the JVM for the local host's name; lookup failure surfaces as UnknownHostException
		// to the caller.
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getHostNameOrLocalhost() {
		// Falls back to the literal localhost after logging when the host name cannot be resolved.
		String host = "localhost";
		try {
			host = getHostName();
		} catch (UnknownHostException e) {
			logger.error(e);
		}
		return host;
	}

	public static boolean isAppSecure() {
		return false;
	}

	public static String getInstallAdminUrl() {
		try {
			// Returns null when the host name cannot be found, whereas the hostname overload
			// returns the string error for a malformed URL, so callers see two different failure
			// values.
			return getInstallAdminUrl(getHostName());
		} catch (UnknownHostException e) {
			logger.error("Unable to retrieve name of host.", e);
			return null;
		}
	}

	public static String getDashboardUrl() {
		try {
			return getDashboardUrl(getHostName());
		} catch (UnknownHostException e) {
			logger.error("Unable to retrieve name of host.", e);
			return null;
		}
	}

	public static String getInstallAdminUrl(String hostname) {

		URL url = null;
		try {
			url = new URL(getConfig().getProtocolAndPort().getFirst(), hostname, getConfig().getProtocolAndPort().getSecond(), getConfig().getAppInstallAdminPath());
			return url.toExternalForm();
		} catch (MalformedURLException e) {
			logger.error("Unable to build URL for the administrator interface.", e);
			return "error";

		}
	}

	public static String getDashboardUrl(String hostname) {

		URL url = null;
		try {
			// Same construction as getInstallAdminUrl but with the dashboard path; a malformed URL
			// also yields the string error.
			url = new URL(getConfig().getProtocolAndPort().getFirst(), hostname, getConfig().getProtocolAndPort().getSecond(), getConfig().getDashboardUrlPath());
			return url.toExternalForm();
		} catch (MalformedURLException e) {
			logger.error("Unable to build URL for the administrator interface.", e);
			return "error";

		}
	}

	public static String getHeadlessUrl() {
		try {
			return getHeadlessUrl(getHostName());
		} catch (UnknownHostException e) {
			logger.error("Unable to retrieve name of host.", e);
			return null;
		}
	}

	public static String getHeadlessUrl(String hostname) {
		URL headlessURL = null;
		try {
			// Same construction with the headless path; on a malformed URL the string error is
			// returned instead of throwing.
			headlessURL = new URL(getConfig().getProtocolAndPort().getFirst(), hostname, getConfig().getProtocolAndPort().getSecond(), getConfig().getAppHeadlessPath());
			return headlessURL.toExternalForm();
		} catch (MalformedURLException e) {
			logger.error("Unable to build URL for Headless DAS instance.", e);
			return "error";
		}
	}

	/**
	 * setGroups
	 */
	public static void setGroups(Groups groups) {
		App.groups = groups;
	}

	public static MetaGroups getMetaGroups() {
		return App.metaGroups;
	}

	static void setMetaGroups(MetaGroups metaGroups) {
		App.metaGroups = metaGroups;
	}

	/**
	 * getViews
	 * <p>
	 * Get the view store.
	 * 
	 * @return views
	 */
	public static ViewStore getViews() {
		return views;
	}

	/**
	 * setViews
	 */
	public static void setViews(ViewStore views) {
		App.views = views;
	}

	/**
	 * getData
	 * 
	 * @see DataLayer
	 * 
	 * @return dataLayer
	 */
	public static DataLayer getData() {
		return dataLayer;
	}

	/**
	 * setDataLayer
	 */
	public static void setDataLayer(DataLayer dl) {
		App.dataLayer = dl;
	}

	/**
	 * getScriptEngineManager
	 * <p>
	 * Returns the static ScriptEngineManager, shall be used to build a new
	 * ScriptEngine suitable to your needs.
	 * 
	 * @return scriptMgr
	 */
	public static ScriptEngineManager getScriptEngineManager() {
		return scriptMgr;
	}

	/**
	 * setScriptEngineManager
	 */
	public static void setScriptEngineManager(ScriptEngineManager scriptMgr) {
		App.scriptMgr = scriptMgr;
	}

	/**
	 * getJSEngine
	 * 
	 * Return the application's default (non-parameterized) JavaScript engine.
	 * Note: Do not use this engine without synchronization, unless you
	 * explicitly don't care about its state.
	 */
	public static ScriptEngine getJSEngine() {
		return jsEngine;
	}

	public static void setJSEngine(ScriptEngine engine) {
		App.jsEngine = engine;
	}

	public static ScriptEngine getGroovyEngine() {
		return groovyEngine;
	}

	public static void setGroovyEngine(ScriptEngine engine) {
		groovyEngine = engine;
	}

	public static ScriptEngine getNewJSEngine() {
		// Each call asks the manager for a new engine, so unlike getJSEngine the result is not
		// shared; the standard ScriptEngineManager returns null when no engine named js is
		// registered.
		ScriptEngine engine = getScriptEngineManager().getEngineByName("js");
		return engine;
	}

	public static ScriptEngine getNewGroovyEngine() {
		// The cast lets the class loader be replaced with one built by LibrariesFile on top of
		// App's own loader, so scripts run by this engine can load library classes.
		GroovyScriptEngineImpl engine = (GroovyScriptEngineImpl) getScriptEngineManager().getEngineByName("groovy");
		engine.setClassLoader(LibrariesFile.buildClassLoader(App.class.getClassLoader()));
		return engine;
	}

	/**
	 * getIntervals
	 * 
	 * Get the Intervals collection from the system.
	 */
	public static Intervals getIntervals() {
		return intervals;
	}

	/**
	 * setIntervals
	 */
	static void setIntervals(Intervals intervals) {
		App.intervals = intervals;
	}

	public static VelocityEngine getAppVelocityEngine() {
		return appVelocityEngine;
	}

	/**
	 * Get the root directory that houses the web application, which is the
	 * parent directory of the application home.
	 * 
	 * @return a File object that identifies the web application root
	 */
	public static File getWebRoot() {
		// Depends on appHome being set; for an app home of /srv/web/app the web root is /srv/web
		// and getContextName returns web.
		return App.getAppHome().getParentFile();
	}

	public static String getContextName() {
		return App.getWebRoot().getName();
	}

	public static File getAppHome() {
		return appHome;
	}

	public static void setAppHome(File appHome) {
		App.appHome = appHome;
	}

	public static File getPublisherReportsDir() {
		// Resolved under the web root, unlike reportsDir, which points at the templates folder
		// inside the app home.
		return new File(App.getWebRoot(), "reports");
	}

	/**
	 * getConfig
	 * <p/>
	 * This method shall return the complete configuration of the application.
	 * 
	 * @return config
	 */
	public static Config getConfig() {
		return config;
	}

	/**
	 * setConfig
	 * <p/>
	 * This method shall set the treetop configuration for the application.
	 */
	public static void setConfig(Config config) {
		App.config = config;
	}

	/**
	 * start
	 * <p>
	 * Initializes and starts all of the application's services.
	 * 
	 * @param p
	 */
	public static void start(final Properties p, final boolean fromRestore) {
		// The manager must exist before the Groovy and JavaScript engines are created a few lines
		// below, since both come from it.
		setScriptEngineManager(new ScriptEngineManager());
		initLogging();

		// Prefixes chart temp files with public- so that the cleanup task scheduled later, which
		// only matches public- names ending in .png or .jpeg, can age them out.
		ServletUtilities.setTempFilePrefix("public-" + ServletUtilities.getTempFilePrefix());

		logger.info("Initializing Groovy Engine...");
		groovyEngine = getNewGroovyEngine();
		logger.info("Initializing Javascript Engine...");
		jsEngine = getNewJSEngine();
		logger.info("Initializing events...");
		Events.initialize();
		logger.info("Initializing Scheduling Service...");
		// Both executors and the view execution manager are created before anything schedules
		// work; chart cleanup, meta-group rebuilds and backups all go to these services.
		initSchedulingService();
		logger.info("Initializing Worker Service...");
		initWorkerService();
		logger.info("Initializing View Execution Manager...");
		initViewExecutionManager();
		logger.info("Initializing Directories...");
		// Must come before licensing, Velocity and config, because each of those reads appHome.
		initDirectories(p);
		logger.info("Initializing Licensing...");
		// Licensing.init runs before initConfig because initConfig passes the install key to
		// Licensing.setLicense, and it also initialises the encryption that encryptPassword uses
		// later.
		initLicensing(p);
		logger.info("Initializing Velocity...");
		initVelocity();
		logger.info("Initializing Config...");
		initConfig(p);
		// On a restore the existing SystemStatus is kept, and finalizeStartup also skips marking
		// it ready.
		if (!(fromRestore))  {
			logger.info("Initializing System Status...");
			initSystemStatus(config);
		}
		logger.info("Initializing Sql Session Factory...");
		// Uses a persistent database unless the app home path contains test_files, in which case
		// Derby runs in memory; firstRun is read from this one bootstrap because later calls to
		// getInternalDataSource report firstRun as false.
		InternalDatabaseBootstrapResult internalDatabase = getInternalDataSourceBootstrap(
				!getAppHome().getPath().contains("test_files"), fromRestore);
		boolean firstRun = internalDatabase.isFirstRun();
		initSqlSessionFactory(internalDatabase.getDataSource());

		// Clamps the configured cache size into the allowed range; if the bounds were 100 and
		// 4000, a value of 50 becomes 100, 5000 becomes 4000, 300 stays, and a null value is left
		// unset.
		if (config.getCacheSizeInMB() != null) {
			int cacheMB = config.getCacheSizeInMB();
			if (cacheMB < Config.getMinAllowedMB()) {
				config.setCacheSizeInMB(Config.getMinAllowedMB());
			} else if (cacheMB > Config.getMaxAllowedMB()) {
				config.setCacheSizeInMB(Config.getMaxAllowedMB());
			}
		}

		logger.info("Initializing Chart File Cleanup...");
		scheduleChartFileCleanup();
		logger.info("Initializing Groups...");
		// Groups and meta-groups need the session factory and internal data source built above;
		// initMetaGroups also schedules periodic rebuilds on the scheduling service.
		initGroups(true, fromRestore);
		logger.info("Initializing Dynamic Groups...");
		initMetaGroups(true, true, fromRestore);
		logger.info("Initializing Intervals...");
		initIntervals();
		logger.info("Initializing Data Layer...");
		try {
			// Modules are loaded from the modules folder under the app home; a failure here is
			// logged and startup continues with no data layer set.
			DataLayer dl = new SurveyorDataLayer(new File(App.getAppHome(), "modules"), App.getConfig());
			setDataLayer(dl);
			Licensing.onDataLayerAvailable();
		} catch (Exception e) {
			logger.error("", e);
		}
		// Runs once the data layer exists, because it reads modules and datasources from it.
		cleanUpVcmPluginMetrics();
		logger.info("Adding COLUMN title_name to TABLE schedule_target...");
		try {
			// Adds the title_name column to schedule_target; the method logs any SQL error at info
			// level and carries on, so a column that is already present does not stop startup.
			runInternalDBAlterTableScheduleTarget();
		} catch (Exception e) {
			logger.error("", e);
		}
		logger.info("Upgrading stored-output license provenance columns...");
		try {
			// Unlike the column added above, failure here aborts startup with an
			// IllegalStateException.
			InternalDatabaseSchemaUpgrade.ensureStoredOutputProvenance(getInternalDataSource(true, true));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to upgrade stored-output license provenance columns.", e);
		}

		logger.info("Populating groups...");
		// Loads stored groups and meta-groups into the objects created by initGroups and
		// initMetaGroups; each is skipped if its initialisation failed and left it null.
		populateGroups();
		logger.info("Starting Datasources...");
		try {
			// The data layer starts on a worker thread so start is not blocked by datasource
			// connections; dataLayerStarted is set in the finally block, so pollers continue even
			// after a failed start.
			App.getWorkerService().execute(new Runnable() {
				public void run() {
					try {
						dataLayer.start();
						Licensing.onDataLayerStarted();
					} catch (Exception e) {
						logger.error("", e);
					} finally {
						dataLayerStarted.set(true);
					}
				}
			});
		} catch (Exception e) {
			logger.error("", e);
		}
		logger.info("Initializing Holidays...");
		initHolidays();
		logger.info("Initializing Enumerations...");
		// Reads summary types from the data layer, so it has to run after setDataLayer.
		processStaticEnumerations(getProperties());
		logger.info("Initializing Libraries...");
		initLibraries();
		logger.info("Initializing Views...");
		// Needs the session factory and the mode flags from config, because it deletes or disables
		// categories depending on the mode.
		initViews(fromRestore);
		logger.info("Initializing Backups...");
		initBackups();
		logger.info("Initializing LDAP...");
		// Copies the LDAP SSL trust settings into JVM-wide system properties before any LDAP
		// connection is made.
		setSslPropertiesForLdap();
		
		// The scheduler starts only if the schedule store initialises and every retired bundled
		// view is removed; otherwise scheduling stays stopped while the rest of startup continues.
		if (Startup.initializeScheduleStore(getSqlSessionFactory())) {
			// remove retired views before starting the scheduler
			if (removeRetiredBundledViews()) {
				// start scheduling service.
				Startup.startScheduler(fromRestore);
			} else {
				logger.error("Publisher scheduling remains stopped because retired View cleanup failed.");
			}
		}

		logger.info("Initializing Emailer...");
		initEmailer();
		logger.info("Initializing Job Store...");
		initJobStore();
		// Out-of-the-box packages are imported only when this bootstrap created a new internal
		// database and the start is not a restore.
		if (firstRun && !fromRestore) {
			logger.info("Populating defaults...");
			populateOutOfTheBoxDefaults(); // loads packages/default
		}
		logger.info("Processing startup actions...");
		// Runs on the scheduling thread; renaming and interval cleanup follow the actions in the
		// same task, so if runStartupActions throws they are skipped and the future holds the
		// failure for awaitStartupActionsForRestore.
		startupActionsFuture = getSchedulingService().submit(new Runnable() {
			public void run() {
				App.runStartupActions();
				if (!fromRestore) {
					App.renameIChartViews();
				}
				App.cleanupDuplicateIntervals();
			}
		});
		// Messaging is skipped on a restore; initMessagingService itself further requires a
		// data-service mode or data.servicing set to true.
		if (!fromRestore) {
			initMessagingService();
		}

		// In the mode that isSurveyor reports, the DAS and KPI functions are unregistered from
		// FunFactory and the KPI schedule category is deleted.
		if (isSurveyor()) {
			logger.debug("In Surveyor mode");
			appDatabaseDatasource = null;

			/*
			 * DAS and KPI functions and the KPI schedules are not available in
			 * Surveyor mode
			 */
			FunFactory.functions.remove("das-store-data");
			FunFactory.functions.remove("das-manage-data");
			FunFactory.functions.remove("das-start-daily-run");
			FunFactory.functions.remove("das-generate-daily-jobs");
			FunFactory.functions.remove("das-store-uidata-controller");
			FunFactory.functions.remove("das-generate-autopredict-policies");
			FunFactory.functions.remove("das-filesystem-health-and-risk");
			FunFactory.functions.remove("kpi-store-data");
			FunFactory.functions.remove("kpi-delete-data");
			FunFactory.functions.remove("kpi-calculate-efficiency");
			FunFactory.functions.remove("kpi-calculate-chargeback-allocation");
			FunFactory.functions.remove("kpi-calculate-chargeback-utilization");
			FunFactory.functions.remove("kpi-calculate-reclamation");

			// deleteSchedule only logs and returns when the schedule store or the KPI category is
			// absent.
			deleteSchedule("KPI");
		} else if (isDas()) {
			logger.debug("In DAS mode");

			// setup the DAS Database Datasource
			AppDatabaseDatasource appdbDS = new AppDatabaseDatasource();
			// In DAS mode the app database datasource is installed, and a missing AMDB datasource
			// is only logged as an error before DAS setup continues.
			appDatabaseDatasource = appdbDS;

			String activeMetricsDSName = App.getConfig().getAMDBDatasourceName();
			if (null == App.getData().getDatasourceByName(activeMetricsDSName)) {
				logger.error("Required datasource \"" + activeMetricsDSName + "\" does not exist.");
			}
			initDAS();
		} else if (isCapacityManagement()) {
			logger.debug("In Capacity Management mode");

			/*
			 * DAS functions are not available in Capacity Management mode
			 */
			FunFactory.functions.remove("das-store-data");
			FunFactory.functions.remove("das-manage-data");
			FunFactory.functions.remove("das-start-daily-run");
			FunFactory.functions.remove("das-generate-daily-jobs");
			FunFactory.functions.remove("das-store-uidata-controller");
			FunFactory.functions.remove("das-generate-autopredict-policies");
			FunFactory.functions.remove("das-filesystem-health-and-risk");

			// A Timer polls every 5 seconds, starting after 5 seconds, until the data layer has
			// started, then cancels itself and runs initCapacityManagement on the timer's own
			// thread; restores skip this.
			if (!(fromRestore)) {
				Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						if (dataLayerStarted.get()) {
							timer.cancel();
							initCapacityManagement();
						}
					}
				};
				timer.scheduleAtFixedRate(timerTask, 5 * 1000, 5 * 1000);
			}
		}

		// Recorded before finalizeStartup so the startup time is set by the time the status
		// becomes ready.
		App.appStartupTime = System.currentTimeMillis();
		finalizeStartup(fromRestore);
		if (isDas()) {
			String brokerURI = config.getCombinedProps().getProperty("messaging.broker.url");

			String dasDbConnection = "<not configured>";
			// Formats the DAS datasource as host:port, for example db1 and 5432 give db1:5432; the
			// placeholder text stays when the datasource has no properties.
			Map<String, Object> dasDsProp = DASUtils.getAppDatasource().getProperties();
			if (dasDsProp != null) {
				dasDbConnection = String.format("%s:%d", dasDsProp.get("host"), dasDsProp.get("port"));
			}

			String brokerInfo = String.format("  Broker URI     : %s", brokerURI);
			String dasDbInfo = String.format("  DAS Datasource : %s", dasDbConnection);

			logger.warn(brokerInfo);
			logger.warn(dasDbInfo);
		}
		String msg = "Surveyor Startup Complete";
		logger.info(msg);
	}

	public static void initMessagingService() {
		// init messaging service
		if ((App.isDataService() || "true".equalsIgnoreCase(config.getCombinedProps().getProperty("data.servicing")) )) {
			logger.info("Initializing messaging services...");
			getWorkerService().submit(new Runnable() {
				public void run() {
					try {
						initMessaging();
					} catch (Exception e) {
						logger.error("Error initializing messaging services", e);
					}
				}
			});
		}
	}

	/**
	 * Sets up the metrics API, configuration and KPI datasources, then either runs in primary mode
	 * with its service datasource and a one-off KPI catch-up timer, or in secondary mode as
	 * cm_headless without a service datasource.
	 */
	public static void initCapacityManagement() {
		// setup VCM Metrics API datasource
		setupVcmMetricsApiDatasource();
		// setup VCM Configuration datasource
		setupVcmConfigurationDatasource();
		// setup KPI datasource
		setupKpiDatasource();

		// setup Capacity management service
		if (!App.getConfig().isMessagingSecondary()) {
			// create service database datasource
			createServiceDatasource();

			// Enable the service
			ServiceHandler.enablePrimaryMode();

			// Lets only the first call create the KPI timer; later calls return here after the
			// datasource and primary-mode setup above has already run again.
			if (!capacityManagementScheduleInitializationStarted.compareAndSet(false, true)) {
				return;
			}

			// Try to run KPI schedules
			Timer timer = new Timer();
			// Fires first after 60 seconds and then every 60 seconds; it cancels itself only after
			// a pass gets through without an exception, and the early returns for a missing store
			// or category leave it to retry on the next minute.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						ScheduleStore scheduleStore = App.getScheduleStore();
						if (scheduleStore == null) {
							logger.error("The schedule store isn't available");
							return;
						}

						ScheduleCategory scheduleCategory = scheduleStore.getCategory("KPI");
						if (scheduleCategory == null) {
							logger.error("The schedule category isn't available");
							return;
						}

						// Only schedules that KpiSchedulePolicy treats as enabled are considered;
						// each is run unless its latest event succeeded.
						List<ReportSchedule> schedules = scheduleStore.findAll(scheduleCategory);
						for (ReportSchedule rs : schedules) {
							if (!KpiSchedulePolicy.isEffectivelyEnabled(rs)) {
								continue;
							}

							// Get the latest run
							List<ReportEvent> events = scheduleStore.getReportEvents(rs.getId());
							// After reversing, index 0 is the last element returned by
							// getReportEvents, which this code treats as the latest run; a
							// schedule with no events at all is always run.
							Collections.reverse(events);
							boolean runSchedule = true;
							if (!events.isEmpty()) {
								ReportEvent firstEvent = events.get(0);
								ReportEventInfo rei = new ReportEventInfo(rs, firstEvent);
								if(rei.getStatus() == ReportEventInstanceStatus.success) {
									runSchedule = false;
								}
							}

							// Run the schedule unless the latest run succeeded
							if (runSchedule) {
								// Report generation goes to the worker pool with the policy's
								// first-run input overrides, and its failure is only logged per
								// schedule.
								App.getWorkerService().execute(new Runnable() {
									@Override
									public void run() {
										try {
											rs.generateReport(null,
													KpiSchedulePolicy.getFirstRunInputOverrides(rs));
										} catch (Exception e) {
											logger.warn("Problems generating report: " + rs.getName() + ". "
													+ e.getMessage());
											logger.debug("", e);
										}
									}
								});


								// The update event, marked as a user run-now, is thrown as soon as
								// the generation has been submitted, not after it finishes.
								ScheduleViewUpdateEvent sve = new ScheduleViewUpdateEvent(rs);
								sve.setUserRunNow();
								Events.throwEventAsynch(sve);
							}
						}
						timer.cancel();
					} catch (Exception e) {
						logger.error("Unable to initialize KPI schedules", e);
					}
				}
			};
			try {
				// If scheduling throws, the guard is reset and the timer cancelled so that a later
				// call can try again.
				timer.scheduleAtFixedRate(timerTask, 60 * 1000, 60 * 1000);
			} catch (RuntimeException e) {
				capacityManagementScheduleInitializationStarted.set(false);
				timer.cancel();
				throw e;
			}
		} else {
			// Secondary mode switches the app mode to cm_headless, removes any service datasource,
			// and enables the service handler's secondary mode.
			App.getConfig().setAppMode("cm_headless");

			// if needed, remove the service database datasource
			ServiceHandler.deleteServiceDatasource();

			ServiceHandler.enableSecondaryMode();
		}
	}

	/**
	 * Millisecond lastModified values that count as shipped revisions; a retired view whose
	 * lastModified equals one of them exactly is removed, and any other value keeps it as
	 * customer-modified.
	 */
	private static final long[] INTERMAPPER_AVERAGE_PEAK_FORECAST_REVISIONS = {1708029084246L, 1734972579322L, 1738602363034L};
	private static final long[] DAS_SET_LICENSE_REVISIONS = {1534774984079L, 1553874388284L};

	/**
	 * Removes retired views that are still at a shipped revision. Customer-modified
	 * views named identically to an old bundled view are preserved.
	 */
	public static boolean removeRetiredBundledViews() {
		return removeRetiredBundledViews(getViews(), getScheduleStore());
	}

	static boolean removeRetiredBundledViews(ViewStore viewStore, ScheduleStore scheduleStore) {
		logger.debug("removeRetiredBundledViews()...");
		boolean success = true;
		// Uses &= so every retired view is attempted even after an earlier one fails; the result
		// is false if any removal failed. A null revision list removes the view whatever its
		// modification time.
		success &= removeRetiredBundledView(viewStore, scheduleStore, "Dashboard Analysis",
				"Service EC2 Rightsizing", null);
		success &= removeRetiredBundledView(viewStore, scheduleStore, "Intermapper General",
				"Average Peak Forecast", INTERMAPPER_AVERAGE_PEAK_FORECAST_REVISIONS);
		success &= removeRetiredBundledView(viewStore, scheduleStore, "DAS Retrieval Scripts",
				"Set License", DAS_SET_LICENSE_REVISIONS);
		logger.debug("removeRetiredBundledViews()...Complete (success=" + success + ")");
		return success;
	}

	private static boolean removeRetiredBundledView(ViewStore viewStore,
			ScheduleStore scheduleStore, String categoryName, String viewName,
			long[] shippedRevisions) {
		// A view that is already gone counts as success, so repeated starts are harmless.
		ViewInfo viewToRemove = viewStore.getView(categoryName, viewName);
		if (viewToRemove == null) {
			return true;
		}
		// Keeps views whose modification time does not match a shipped revision and reports
		// success, so a kept view does not hold the scheduler back.
		if (!hasShippedRevision(viewToRemove, shippedRevisions)) {
			Date lastModified = viewToRemove.getLastModified();
			logger.info("Preserving customer-modified retired View: \"" + categoryName + "/" + viewName
					+ "\" (last modified " + (lastModified == null ? "unknown"
							: Long.toString(lastModified.getTime())) + ")");
			return true;
		}
		Date lastModified = viewToRemove.getLastModified();
		// The exact modification time is passed to the store only when a revision list applies and
		// the view has one; otherwise null is passed.
		Long expectedLastModified = shippedRevisions != null && lastModified != null ? lastModified.getTime() : null;
		List<ReportSchedule> deletedSchedules;
		try {
			// The store call removes the view and its schedules together; if it throws, nothing is
			// removed from the in-memory view store and false is returned.
			deletedSchedules = scheduleStore.retireViewAndSchedulesRetainingFiles(viewToRemove,
					expectedLastModified);
		} catch (RuntimeException e) {
			logger.warn("Unable to atomically remove retired View \"" + categoryName + "/" + viewName
					+ "\"; the View, schedules, and History were preserved", e);
			return false;
		}
		logger.debug("Removing View: \"" + categoryName + "/" + viewName + "\"");
		// The view leaves the in-memory store only after the schedule store call above has
		// returned.
		viewStore.removeCommittedView(viewToRemove);
		// Delete events for the removed schedules are thrown only when a scheduler exists; during
		// startup this runs before Startup.startScheduler.
		if (getScheduler() != null) {
			for (ReportSchedule schedule : deletedSchedules) {
				logger.debug("Removing Schedule from Quartz: \"" + schedule.getName() + "\"");
				Events.throwEventAsynch(new ScheduleViewDeleteEvent(schedule));
			}
		}
		return true;
	}

	private static boolean hasShippedRevision(ViewInfo view, long[] shippedRevisions) {
		// Null means every copy of the view counts as shipped.
		if (shippedRevisions == null) {
			return true;
		}
		Date lastModified = view.getLastModified();
		// A view with no modification time cannot match any revision, so it is treated as modified
		// and kept.
		if (lastModified == null) {
			return false;
		}
		for (long shippedRevision : shippedRevisions) {
			if (lastModified.getTime() == shippedRevision) {
				return true;
			}
		}
		return false;
	}

	@Deprecated
	public static void removeOldDashboardViews() {
		removeRetiredBundledView(getViews(), getScheduleStore(), "Dashboard Analysis",
				"Service EC2 Rightsizing", null);
	}

	/**
	 * Builds the property map for the metrics API datasource and adds it only when no datasource
	 * with that name exists; an existing one keeps its current settings. Port and frequency are
	 * stored as strings.
	 */
	private static void setupVcmMetricsApiDatasource() {
		String moduleName = App.getConfig().getVcmMetricsApiModuleName();
		String dsName = App.getConfig().getVcmMetricsApiDatasourceName();
		String protocol = App.getConfig().getVcmMetricsApiDatasourceProtocol();
		String host = App.getConfig().getVcmMetricsApiDatasourceHost();
		int port = App.getConfig().getVcmMetricsApiDatasourcePort();
		int dataFrequency = App.getConfig().getVcmMetricsApiDatasourceDataFrequency();
		String connectionTestUrl = App.getConfig().getVcmMetricsApiDatasourceConnectionTestUrl();


		Module module = DataServiceDatasourceHandler.getModule(moduleName);
		if (null != module) {
			Datasource ds = App.getData().getDatasourceByName(dsName);
			JSONObject dsProperties = new JSONObject();
			dsProperties.put("name", dsName);
			dsProperties.put("protocol", protocol);
			dsProperties.put("host", host);
			dsProperties.put("port", Integer.toString(port));
			dsProperties.put("mode", "realtime");
			dsProperties.put("connectionTestUrl", connectionTestUrl);
			dsProperties.put("dataFrequency", Integer.toString(dataFrequency));
			dsProperties.put("disableCert", "false");
			dsProperties.put("tokenRefreshBuffer", "300");
			dsProperties.put("authEnabled", "true");
			dsProperties.put("clientId", "your-client-id");
			dsProperties.put("clientSecret", "ENC:your-client-secret");
			dsProperties.put("scope", "metricsapi.read_access");
			if (null == ds) {
				logger.debug("Adding new VCM Metrics API datasource " + dsName);
				DataServiceDatasourceHandler.addDatasource(module, dsName, false, dsProperties);
			}
		} else {
			logger.error("This mode requires module " + moduleName);
		}
	}

	private static void setupVcmConfigurationDatasource() {
		String moduleName = App.getConfig().getVcmConfigurationModuleName();
		String dsName = App.getConfig().getVcmConfigurationDatasourceName();
		String host = App.getConfig().getVcmConfigurationDatasourceHost();
		int port = App.getConfig().getVcmConfigurationDatasourcePort();
		String database = App.getConfig().getVcmConfigurationDatasourceDatabase();
		String user = App.getConfig().getVcmConfigurationDatasourceUser();
		String password = App.getConfig().getVcmConfigurationDatasourcePassword();


		Module module = DataServiceDatasourceHandler.getModule(moduleName);
		if (null != module) {
			// Adds the configuration datasource only when none of that name exists; the password
			// is encrypted before being stored.
			Datasource ds = App.getData().getDatasourceByName(dsName);
			JSONObject dsProperties = new JSONObject();
			dsProperties.put("name", dsName);
			dsProperties.put("host", host);
			dsProperties.put("port", Integer.toString(port));
			dsProperties.put("database", database);
			dsProperties.put("user", user);
			dsProperties.put("password", encryptPassword(password));
			if (null == ds) {
				logger.debug("Adding new VCM Configuration datasource " + dsName);
				DataServiceDatasourceHandler.addDatasource(module, dsName, false, dsProperties);
			}
		} else {
			logger.error("This mode requires module " + moduleName);
		}
	}

	private static void cleanUpVcmPluginMetrics() {
		String vcmMetricsApiModuleName = App.getConfig().getVcmMetricsApiModuleName();
		// Does nothing when the metrics API module is not loaded.
		Module vcmMetricsApiModule = App.getData().getModules().get(vcmMetricsApiModuleName);

		if (null != vcmMetricsApiModule) {
			Map<String, Datasource> datasources = App.getData().getDatasources();
			for(Datasource datasource: datasources.values()) {
				// For each datasource of that module, removes the Plugin/<datasource name> system
				// metric folder.
				if(datasource.getModule().getName().equals(vcmMetricsApiModuleName)) {
					String datasourceName = datasource.getName();
					String datasourcePluginFolderPath = "Plugin/" + datasourceName;
					logger.debug("Cleaning up plugin metrics for VCM Metrics API datasource: " + datasourceName);

					try {
						// Errors are caught per datasource, so one failure is logged and the loop
						// goes on to the next datasource.
						Metric datasourcePluginFolder = vcmMetricsApiModule.getMetrics(ObjectType.SYSTEM).getByPath(datasourcePluginFolderPath);
						if (null != datasourcePluginFolder) {
							logger.debug("Deleting datasource plugin folder metric: " + datasourcePluginFolder.getPath());
							vcmMetricsApiModule.deleteMetric(ObjectType.SYSTEM, datasourcePluginFolder);
							// required to remove the filter support from the system groups
							vcmMetricsApiModule.deleteMetricAndFilterSupport(ObjectType.SYSTEM, datasourcePluginFolder);
						}
					} catch (Exception e) {
						logger.error("Unable to remove datasource plugin metric folder: " + datasourcePluginFolderPath + ": " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Prepares the service database, then adds the service datasource, or reconnects it when it
	 * already exists but is offline.
	 */
	private static void createServiceDatasource() {
		String sqlPrefix = App.getConfig().getServiceSqlPrefix();
		String moduleName = App.getConfig().getServiceModuleName();
		String dsName = App.getConfig().getServiceDatasourceName();
		String host = App.getConfig().getServiceDatasourceHost();
		int port = App.getConfig().getServiceDatasourcePort();
		String database = App.getConfig().getServiceDatasourceDatabase();
		String user = App.getConfig().getServiceDatasourceUser();
		String password = App.getConfig().getServiceDatasourcePassword();


		Module module = DataServiceDatasourceHandler.getModule(moduleName);
		if (null != module) {
			if (!App.getConfig().isMessagingSecondary()) {
				// Database setup runs only outside secondary messaging mode; the one caller here
				// reaches this method only when that mode is off.
				DatabaseSetup.postgreSQL(sqlPrefix, dsName, host, port, database, user, password);
			}

			Datasource ds = App.getData().getDatasourceByName(dsName);

			JSONObject dsProperties = new JSONObject();
			dsProperties.put("name", dsName);
			dsProperties.put("host", host);
			dsProperties.put("port", Integer.toString(port));
			dsProperties.put("database", database);
			dsProperties.put("user", user);
			dsProperties.put("password", encryptPassword(password));
			dsProperties.put("mode", "realtime");

			if (null == ds) {
				logger.debug("Adding new Service datasource " + dsName);
				DataServiceDatasourceHandler.addDatasource(module, dsName, true, dsProperties);
			} else {
				// An existing but offline datasource is reconnected; a connection failure is
				// logged as a warning and setup continues.
				if (!ServiceHandler.isDataSourceOnline(ds)) {
					try {
						ds.connect(true);
					} catch (Exception e) {
						logger.warn("Unable to connect " + ds.getName(), e);
					}
				}
			}
		} else {
			logger.error("This mode requires module " + moduleName);
		}
	}

	/**
	 * Follows the same pattern as createServiceDatasource: prepare the KPI database, then add the
	 * datasource or reconnect it if it is offline.
	 */
	private static void setupKpiDatasource() {
		String sqlPrefix = App.getConfig().getKpiSqlPrefix();
		String moduleName = App.getConfig().getKpiModuleName();
		String dsName = App.getConfig().getKpiDatasourceName();
		String host = App.getConfig().getKpiDatasourceHost();
		int port = App.getConfig().getKpiDatasourcePort();
		String database = App.getConfig().getKpiDatasourceDatabase();
		String user = App.getConfig().getKpiDatasourceUser();
		String password = App.getConfig().getKpiDatasourcePassword();

		Module module = DataServiceDatasourceHandler.getModule(moduleName);
		if (null != module) {
			if (!App.getConfig().isMessagingSecondary()) {
				DatabaseSetup.postgreSQL(sqlPrefix, dsName, host, port, database, user, password);
			}

			Datasource ds = App.getData().getDatasourceByName(dsName);

			JSONObject dsProperties = new JSONObject();
			dsProperties.put("name", dsName);
			dsProperties.put("host", host);
			dsProperties.put("port", Integer.toString(port));
			dsProperties.put("database", database);
			dsProperties.put("user", user);
			dsProperties.put("password", encryptPassword(password));
			dsProperties.put("mode", "realtime");

			if (null == ds) {
				logger.debug("Adding new KPI datasource " + dsName);
				DataServiceDatasourceHandler.addDatasource(module, dsName, true, dsProperties);
			} else {
				// Only an offline datasource is reconnected, and a failed reconnect is only
				// logged.
				if (!ServiceHandler.isDataSourceOnline(ds)) {
					try {
						ds.connect(true);
					} catch (Exception e) {
						logger.warn("Unable to connect " + ds.getName(), e);
					}
				}
			}
		} else {
			logger.error("This mode requires module " + moduleName);
		}
	}

	/**
	 * Returns the encrypted form from StringUtils, or the unchanged input after logging if
	 * encryption throws.
	 */
	public static String encryptPassword(String password) {
		try {
			password = StringUtils.encryptUsingAes(password);
		} catch (Exception e) {
			logger.error("Unable to encrypt password", e);
		}
		return password;
	}

	private static void deleteSchedule(String scheduleCategoryName) {
		ScheduleStore scheduleStore = App.getScheduleStore();
		if (scheduleStore == null) {
			logger.error("The schedule store isn't available");
			return;
		}
		// Removes a whole schedule category by name; a missing store or category is logged as an
		// error and nothing is deleted.
		ScheduleCategory scheduleCategory = scheduleStore.getCategory(scheduleCategoryName);
		if (scheduleCategory == null) {
			logger.error("The schedule category isn't available");
			return;
		}

		logger.info("Removing schedule category " + scheduleCategory.getName());
		scheduleStore.deleteCategory(scheduleCategory.getName());
	}

	private static void initDAS() {
		logger.info("initializing DAS");

		getSchedulingService().scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
			}
		}, 1, (60), TimeUnit.MINUTES);

		// One minute after startup, checks the AMDB connection and synchronises the daily run
		// start time.
		getSchedulingService().schedule(new Runnable() {
			@Override
			public void run() {
				// When not yet connected, the same runnable reschedules itself five minutes later,
				// repeating until a check finds the connection.
				if (DASUtils.isAMDBConnected()) {
					logger.info("Syncronizing daily run start time from ActiveMetrics.");
					DASUtils.synchronizeScheduleStartTimeFromActiveMetrics();
				} else {
					// retry until ActiveMetrics is connected
					getSchedulingService().schedule(this, (5), TimeUnit.MINUTES);
				}
			}
		}, 1, TimeUnit.MINUTES);
		
		
	}

	// Based on top level group names in the Groups collection, checks
	// the 'Offering Schedules' category for a schedule targeted at a group
	// with that name, creates those entries as necessary and removes
	// targets for groups that no longer exist.

	public static void synchronizeOfferingSchedules() {
		// Reconciles each Offering Schedules schedule with the current top-level groups, so every
		// schedule ends up with one target per group; a missing category is logged and nothing
		// changes.
		ScheduleStore ss = getScheduleStore();
		ScheduleCategory offeringCategory = ss.getCategory("Offering Schedules");
		if (offeringCategory == null) {
			logger.error("Offering Schedules category not available");
			return;
		}

		Groups groups = getGroups();
		// Collects top-level groups only, as selected by the two false flags; exclusion groups and
		// the group named Dynamic Offerings are left out of the name set.
		Collection<AnObject> topLevelGroups = groups.getRootGroup().getDescendants(ObjectType.GROUP, false, false);

		Set<String> groupNames = new HashSet<String>();
		if (topLevelGroups != null && !topLevelGroups.isEmpty()) {
			for (AnObject obj : topLevelGroups) {
				if (!((AnGroup) obj).isExclusion()) {
					groupNames.add(obj.getName());
				}
			}
			groupNames.remove("Dynamic Offerings");
		}
		Set<String> currentGroups = new HashSet<String>();

		List<ReportSchedule> schedules = ss.findAll(offeringCategory);
		for (ReportSchedule rs : schedules) {
			// Cleared per schedule so that each schedule is checked against every group
			// independently.
			currentGroups.clear();
			List<ReportTarget> reportTargets = ss.getTargets(rs);

			for (ReportTarget rt : reportTargets) {
				// Target inputs are parsed as a query string and the group entry is compared; for
				// groups A and B and targets for B and C, C's target is deleted and a target for A
				// is added.
				Map<String, Object> targetMap = ServletUtils.convertQueryStringToMap(rt.getInputs());
				String targetGroupName = (String) targetMap.get("group");
				if (!groupNames.contains(targetGroupName)) {
					ss.delete(rt);
				} else {
					currentGroups.add(targetGroupName);
				}
			}

			for (String s : groupNames) {
				if (!currentGroups.contains(s)) {
					ReportTarget newTarget = new ReportTarget(rs.getId());
					try {
						// Builds the query string the reader above expects, for example group
						// Sales & Ops becomes group=Sales+%26+Ops.
						String inputGroupStr = URLEncoder.encode("group", "UTF-8") + "=" + URLEncoder.encode(s, "UTF-8");
						newTarget.setInputs(inputGroupStr);
						newTarget.setDestination("$category/$name/$date");
						newTarget.setFileDestination("$category/$name/$date");
						ss.add(newTarget);
					} catch (UnsupportedEncodingException e) {
						logger.error("UTF-8 should always be a supported encoding!", e);
					}
				}
			}
		}
	}

	/**
	 * Checked exception that carries the text of the startup action that failed, so the error
	 * message can name it.
	 */
	static final class StartupActionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String action;

		StartupActionException(String action, Throwable cause) {
			super("Startup action failed: " + action, cause);
			this.action = action;
		}

		String getAction() {
			return action;
		}
	}

	/**
	 * Runs the startup.once actions against the packages folder, with a package importer backed by
	 * PackageImporter; any failure is logged and rethrown as IllegalStateException, which ends the
	 * startup task.
	 */
	private static void runStartupActions() {
		try {
			File startupFile = new File(getAppHome(), "startup.once");
			processStartupActions(startupFile, new File(getAppHome(), "packages"),
					new StartupPackageImporter() {
						public Collection<EventMessage> importAll(File packageFile) throws Exception {
							return PackageImporter.importPackage(packageFile, false);
						}

						public Collection<EventMessage> overwriteLibrariesAndViews(File packageFile,
								boolean removeUnreferencedViews) throws Exception {
							return PackageImporter.importPackage(packageFile, true, true, true, false, false,
									false, removeUnreferencedViews);
						}
					});
		} catch (StartupActionException e) {
			Throwable cause = e.getCause();
			// Falls back to a fixed sentence when the cause or its message is absent, so the log
			// line always has a detail.
			String detail = cause == null || cause.getMessage() == null
					? "No additional detail is available." : cause.getMessage();
			String message = "Could not run startup action: " + e.getAction() + ". " + detail;
			logger.error(message, cause);
			throw new IllegalStateException(message, cause);
		} finally {
			logger.info("Finished Processing Startup Actions");
		}
	}

	/**
	 * Runs the actions of the startup file at most once. Unreadable files and failed
	 * actions throw a {@link StartupActionException}; the startup file is removed only
	 * after every action completes and each package import reports no error or fatal
	 * event.
	 */
	static void processStartupActions(File startupFile, File packagesDirectory,
			StartupPackageImporter packageImporter) throws StartupActionException {
		// A missing startup file means there is nothing to do.
		if (!startupFile.exists()) {
			return;
		}
		// action always holds the step to blame on failure: first the read, then each line in
		// turn, then the delete.
		String action = "read " + startupFile.getName();
		try {
			if (!startupFile.isFile() || !startupFile.canRead()) {
				throw new IOException("Startup action file '" + startupFile.getAbsolutePath()
						+ "' is not a readable file.");
			}
			logger.info("Executing startup file :" + startupFile.getName());
			// Lines are split on newlines only; blank lines and lines matching no known command
			// are ignored by executeStartupAction.
			for (String line : FileUtils.loadFromFile(startupFile).split("\n")) {
				action = line;
				logger.info("Executing action: " + line);
				executeStartupAction(line, packagesDirectory, packageImporter);
			}

			action = "delete " + startupFile.getName();
			logger.info("Deleting startup file :" + startupFile.getName());
			// Deletion comes after the last action, so any failure leaves the file in place and
			// every action is repeated on the next start.
			Files.delete(startupFile.toPath());
		} catch (Exception | LinkageError e) {
			// The delay action's sleep can throw InterruptedException; the thread's interrupt flag
			// is restored before wrapping it.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new StartupActionException(action, e);
		}
	}

	static void executeStartupAction(String line, File packagesDirectory,
			StartupPackageImporter packageImporter) throws Exception {
		// Handles install-package and delay lines; any other text is silently ignored.
		if (line.startsWith("install-package ")) {
			boolean removeUnreferencedViews = false;
			String packageAndOptions = line.substring("install-package".length()).trim();
			// The first parsed item names the package file in the packages folder, and any later
			// item equal to removeViews in any case enables removal of unreferenced views.
			String[] options = StringUtils.parseNamedList(packageAndOptions);
			// A line with no package name fails with FileNotFoundException instead of importing
			// anything.
			if (options.length == 0 || options[0].trim().length() == 0) {
				throw new FileNotFoundException("No package was named by startup action '" + line + "'.");
			}
			String packageName = options[0].trim();
			for (int i = 1; i < options.length; i++) {
				if ("removeViews".equalsIgnoreCase(options[i].trim())) {
					removeUnreferencedViews = true;
				}
			}
			File packageFile = new File(packagesDirectory, packageName);
			requireReadableStartupPackage(packageFile, packageName);
			// The package is imported twice, once in full and once overwriting libraries and
			// views, and each pass is validated before moving on, so an error in the first pass
			// stops the second.
			validateStartupPackageImport(packageName, "initial import", packageImporter.importAll(packageFile));
			// overwrite the installed libraries and views with the packaged ones
			validateStartupPackageImport(packageName, "libraries/views overwrite",
					packageImporter.overwriteLibrariesAndViews(packageFile, removeUnreferencedViews));
		} else if (line.startsWith("delay ")) {
			// Delay defaults to 30 seconds and is capped at 300; delay 500 sleeps 300 seconds, and
			// delay x, which does not parse, sleeps 30.
			Integer delay = 30;
			try {
				delay = Integer.parseInt(line.substring("delay".length()).trim());
				if (delay > 300)
					delay = 300;
			} catch (Exception e) {
			}
			Thread.sleep(delay * 1000);
		}
	}

	static void requireReadableStartupPackage(File packageFile, String packageName)
			throws FileNotFoundException {
		// Checks only existence and readability; any format problems show up later as import
		// errors.
		if (packageFile.exists() && packageFile.canRead()) {
			return;
		}
		throw new FileNotFoundException("Startup package '" + packageName + "' is missing or unreadable at '"
				+ packageFile.getAbsolutePath() + "'.");
	}

	static void validateStartupPackageImport(String packageName, String phase,
			Collection<EventMessage> messages) {
		// A null result counts as failure, because without messages success cannot be confirmed.
		if (messages == null) {
			throw new IllegalStateException("Startup package '" + packageName + "' " + phase
					+ " returned no import status.");
		}
		StringBuilder failures = new StringBuilder();
		Throwable firstCause = null;
		// Joins every ERROR and FATAL message with semicolons, for example INFO, then ERROR x,
		// then FATAL y gives ERROR: x; FATAL: y, and keeps the first non-null cause among them.
		for (EventMessage message : messages) {
			if (message != null && (message.getType() == EventMessage.Type.ERROR
					|| message.getType() == EventMessage.Type.FATAL)) {
				if (failures.length() > 0) {
					failures.append("; ");
				}
				failures.append(message.getType()).append(": ").append(message.getMessage());
				if (firstCause == null) {
					firstCause = message.getCause();
				}
			}
		}
		if (failures.length() > 0) {
			throw new IllegalStateException("Startup package '" + packageName + "' failed during " + phase
					+ ": " + failures, firstCause);
		}
	}

	/**
	 * Waits for the asynchronous startup actions to finish before a backup restore.
	 */
	static void awaitStartupActionsForRestore() {
		// Reads the field once into a local; null means start never submitted the actions, so
		// there is nothing to wait for.
		Future<?> actions = startupActionsFuture;
		if (actions == null) {
			return;
		}
		try {
			// Blocks until the startup task ends; its failure cause is unwrapped from the
			// ExecutionException and rethrown.
			actions.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for startup actions before backup restore.", e);
		} catch (ExecutionException e) {
			throw new IllegalStateException("Startup actions failed before backup restore.", e.getCause());
		}
	}

	public static void renameIChartViews() {
		// Maps old iChart view names to their new names within the Basic Charts category.
		String catName = "Basic Charts";
		Map<String, String> ichartViews = new HashMap<>();
		// old view name -> new view name
		ichartViews.put("Group - iChart Samples", "Group - Interactive Chart Samples");
		ichartViews.put("Group - iChart Selection", "Group - Interactive Chart Selection");

		// If only the old view exists it is renamed; if both exist, schedules are pointed at the
		// new view and the old one is deleted; if the old one is absent nothing happens.
		for (String oldViewName : ichartViews.keySet()) {
			ViewInfo oldIchartView = getViews().getView(catName, oldViewName);
			if (oldIchartView != null) {
				ViewInfo newIchartView = getViews().getView(catName, ichartViews.get(oldViewName));
				if (newIchartView != null) {
					// delete old view after pointing any schedules using it at the new view
					List<ReportSchedule> schedulesToRenameView = getSchedulesUsingView(oldIchartView);
					if (schedulesToRenameView != null && !schedulesToRenameView.isEmpty()) {
						for (ReportSchedule rs : schedulesToRenameView) {
							rs.setViewId(newIchartView.getId());
							getScheduleStore().update(rs);
						}
					}
					// always delete old view if a new view exists
					getViews().deleteView(oldIchartView);
				} else {
					// rename old view to new name
					oldIchartView.setName(ichartViews.get(oldViewName));
					getViews().updateView(oldIchartView);
				}
			}
		}
	}

	public static void cleanupDuplicateIntervals() {
		try {
			Map<String, String> intervalNames = new HashMap<>();
			Set<String> duplicatesIDs = new HashSet<>();
			for (Map.Entry<String, IntervalDefinition> e : getIntervals().getStoredIntervals().entrySet()) {
				String name = e.getValue().getName();
				String id = e.getValue().getId();
				// Every interval sharing a name but one is collected, keeping a non-numeric id when
				// there is one. Daily (id 12), Daily (id daily) and Daily (id 40) give {12, 40}.
				if (intervalNames.containsKey(name)) {
					// intervalNames always holds the single id kept for each name; every other id
					// seen for that name is collected as a duplicate.
					String keptId = intervalNames.get(name);
					if (isNumericId(keptId) && !isNumericId(id)) {
						duplicatesIDs.add(keptId);
						intervalNames.put(name, id);
					} else {
						duplicatesIDs.add(id);
					}
				} else {
					intervalNames.put(name, e.getValue().getId());
				}
			}

			// Only numeric ids are deleted, so in that example 12 and 40 go and daily stays. If
			// every copy has a numeric id, the first one seen is kept.
			for (String id : duplicatesIDs) {
				try {
					// only intervals with numeric ids are deleted
					Integer.parseInt(id);
					// Any exception here, other than a non-numeric id, ends the whole cleanup
					// through the outer catch and is only logged.
					IntervalDefinition ivlToDelete = getIntervals().getInterval(id);
					logger.info("Deleting duplicate interval: " + ivlToDelete.getName());
					getIntervals().deleteStoredInterval(ivlToDelete);
				} catch (NumberFormatException nfe) {
					// skip these
				}
			}
		} catch (Exception ee) {
			logger.error("Error removing duplicate intervals", ee);
		}
	}

	/**
	 * True only for strings Integer.parseInt accepts, for example 12 is true, daily is false, and
	 * a value too big for an int is false.
	 */
	private static boolean isNumericId(String id) {
		try {
			Integer.parseInt(id);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Compares each schedule's view id with the given view's id over every stored schedule.
	 */
	private static List<ReportSchedule> getSchedulesUsingView(ViewInfo vi) {
		List<ReportSchedule> ret = new ArrayList<>();

		List<ReportSchedule> schedules = getScheduleStore().getAll();
		for (ReportSchedule rs : schedules) {
			if (rs.getViewId().equals(vi.getId())) {
				ret.add(rs);
			}
		}

		return ret;
	}

	private static void populateOutOfTheBoxDefaults() {
		// Imports each entry of packages/default in turn; one failed import is logged and the rest
		// still run.
		File outOfBoxDir = new File(getAppHome(), "packages/default");
		if (outOfBoxDir.isDirectory()) {
			for (File f : outOfBoxDir.listFiles()) {
				logger.debug("Importing out-of-box directory: " + f.getAbsolutePath());
				try {
					Collection<EventMessage> messages = PackageImporter.importPackage(f, false);
					// INFO messages are logged as info, and every other message type is logged as
					// an error.
					for (EventMessage em : messages) {
						if (em.getType() == EventMessage.Type.INFO) {
							logger.info(em.getMessage());
						} else {
							logger.error(em.getMessage());
						}
					}
				} catch (Exception e) {
					logger.error("Could not import package: " + f.getAbsolutePath(), e);
				}
			}
		}
	}

	public static boolean initHolidays() {
		// Writes the default holiday configuration only when none exists; returns false only when
		// writing it fails.
		if (!HolidayUtil.holidayConfigExists()) {
			try {
				HolidayUtil.saveHolidays(HolidayUtil.loadSurveyorConfig());
				return true;
			} catch (JAXBException e) {
				logger.error("", e);
			} catch (IOException e) {
				logger.error("", e);
			}
			return false;
		}
		return true;
	}

	public static void initJobStore() {
		// The job store needs the session factory, and the pruning schedule is started right after
		// it is set.
		JobStore jobStore = new JobStore(getSqlSessionFactory());
		setJobStore(jobStore);
		scheduleJobPersistRun();
	}

	private static void scheduleJobPersistRun() {
		try {
			Runnable jobPersistTask = new Runnable() {
				public void run() {
					try {
						// Days of job history to keep; zero or a negative value turns pruning off.
						int jobPersist = App.config.getJobPersist();
						if (jobPersist > 0) {
							// For 7 days the cutoff is now minus 604,800,000 ms, then one hour
							// more, 608,400,000 ms in all, so jobs a little older than a week are
							// removed.
							long deleteBefore = new java.util.Date().getTime() - 1L * 86400000L * jobPersist;

							// shift delete back by an hour
							deleteBefore -= 3600000L;

							logger.info("Deleting job history before: " + new java.util.Date(deleteBefore));
							App.getJobStore().removeJobBefore(deleteBefore);
						}
					} catch (Exception e) {
						logger.warn("Error running job persistance event - " + e.getMessage(), e);
					}
				}
			};

			// Cancels an earlier schedule so that calling initJobStore again does not leave two
			// pruning tasks.
			if (jobPersistFuture != null) {
				jobPersistFuture.cancel(true);
			}

			logger.info("Scheduling Job persistence cleanup");
			// Runs immediately and then every 86400 seconds on the scheduling thread.
			jobPersistFuture = schedulingService.scheduleAtFixedRate(jobPersistTask, 0, 1L * 86400, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.warn("Error scheduling backup.");
			logger.debug("", e);
		}
	}

	public static void initEmailer() {
		EmailStore emailStore = new EmailStore(getSqlSessionFactory());
		setEmailStore(emailStore);
		setEmailer(new Emailer(emailStore));
	}

	private static void scheduleChartFileCleanup() {
		schedulingService.scheduleAtFixedRate(new Runnable() {
			// Matches names that start with public- and end in .png or .jpeg, such as
			// public-42.png; chart-42.png is not touched.
			final Pattern pattern = Pattern.compile("public-.*(\\.png|\\.jpeg)");

			public void run() {
				long nowInMillis = new Date().getTime();
				// Converts the lifetime from hours to milliseconds, for example 2 hours gives
				// 7,200,000 ms, so a chart file older than that is deleted.
				long chartLifetimeMillis = App.getConfig().getChartFileLifetime() * 3600000l;
				File tempDir = new File(System.getProperty("java.io.tmpdir"));

				for (File file : tempDir.listFiles()) {
					if (file.isFile() && pattern.matcher(file.getName()).matches()) {
						if ((nowInMillis - file.lastModified()) > chartLifetimeMillis) {
							if (file.delete() && logger.isDebugEnabled()) {
								logger.debug("Deleted chart file " + file.getName());
							} else if (logger.isDebugEnabled()) {
								logger.debug("Failed to delete chart file " + file.getName());
							}
						}
					}
				}
			}
		}, 0, 30, TimeUnit.MINUTES);
	}

	public static void initSchedulingService() {
		if (schedulingService == null) {
			// Creates the pool with one thread, and delayed tasks still waiting at shutdown are
			// dropped instead of run.
			schedulingService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("sched-service-"));
			if (schedulingService instanceof ScheduledThreadPoolExecutor)
				((ScheduledThreadPoolExecutor) schedulingService)
						.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		} else {
			logger.warn("Scheduling service already initialized.");
		}
	}

	public static ScheduledExecutorService getSchedulingService() {
		return schedulingService;
	}

	public static void initWorkerService() {
		if (workerService == null) {
			// Creates the pool only once; a second call logs a warning and keeps the existing
			// executor.
			workerService = new LoggingThreadPoolExecutor("worker-service-");
		} else {
			logger.warn("Worker service already initialized.");
		}
	}

	public static ExecutorService getWorkerService() {
		return workerService;
	}

	public static void initViewExecutionManager() {
		if (viewExecMgr == null) {
			// TODO make this a configurable resource.
			viewExecMgr = new ViewExecutionManager(50, 3);
		} else {
			logger.warn("ViewExecutionManager already initialized.");
		}
	}

	public static ViewExecutionManager getViewExecutionManager() {
		return viewExecMgr;
	}

	public static ScheduleStore getScheduleStore() {
		return scheduleStore;
	}

	public static void setScheduleStore(ScheduleStore scheduleStore) {
		App.scheduleStore = scheduleStore;
	}

	public static ReportScheduler getScheduler() {
		return scheduler;
	}

	public static void setScheduler(ReportScheduler scheduler) {
		// When the scheduler is replaced, the old one stops receiving events and is shut down;
		// setting null (as shutdown does) only does this removal.
		if (App.scheduler != null && App.scheduler != scheduler) {
			Events.removeEventListener(App.scheduler);
			try {
				App.scheduler.shutdown();
			} catch (SchedulerException e) {
				logger.error("", e);
			}
		}

		if (scheduler != null) {
			// The new scheduler is registered for the create, update and delete schedule events
			// that the view and KPI code throw.
			Events.addEventListener(ScheduleViewCreateEvent.class, scheduler);
			Events.addEventListener(ScheduleViewUpdateEvent.class, scheduler);
			Events.addEventListener(ScheduleViewDeleteEvent.class, scheduler);
		}

		App.scheduler = scheduler;
	}

	public static PublisherConfig getPublisherConfig() {
		return pubConfig;
	}

	public static void setPublisherConfig(PublisherConfig config) {
		App.pubConfig = config;
	}

	public static String getStyleCSSLink() {
		String styleLink = "";
		// Returns an empty string unless the configuration asks views to apply the style sheet.
		if (App.getConfig().getViewApplyStyleCSS()) {
			styleLink = "<link rel=\"stylesheet\" href=\"/surveyor/style.css\" type=\"text/css\"></link>";
		}

		return styleLink;
	}

	/**
	 * Once the data source exists its arguments have no effect, because the bootstrap returns the
	 * stored instance.
	 */
	public static synchronized DataSource getInternalDataSource(boolean persistent, boolean isFromRestore) {
		return getInternalDataSourceBootstrap(persistent, isFromRestore).getDataSource();
	}

	/**
	 * Creates and preserves first-run knowledge from one internal-database
	 * bootstrap. A fresh directory means first run is true; an existing directory
	 * is first run only after an interrupted initialization that never created
	 * application tables.
	 */
	static synchronized InternalDatabaseBootstrapResult getInternalDataSourceBootstrap(boolean persistent, boolean isFromRestore) {
		// Returns the existing data source with firstRun false; otherwise it builds one, choosing
		// in-memory, reuse, rejection, or backup-and-recreate from the state of the database
		// directory.
		if (internalDataSource == null) {
			File internalDBDir = new File(App.getAppHome(), App.getConfig().getInternalDBName());
			// A missing database directory means a first run; an existing one may still be treated
			// as a first run below if it has no application tables.
			boolean firstRun = !internalDBDir.isDirectory();
			// The in-memory path creates the database under a memory: name and runs the init
			// script; script errors are only logged and the data source is returned anyway.
			if (!persistent) {
				EmbeddedDataSource40 ds = new EmbeddedDataSource40();
				ds.setDatabaseName("memory:" + App.getConfig().getInternalDBName());
				ds.setCreateDatabase("create");
				internalDataSource = ds;
				Connection connection = null;
				try {
					connection = ds.getConnection();
					runInternalDBInitScript(connection, isFromRestore);
				} catch (Exception e) {
					logger.error("Problems running internal DB initialization script", e);
				}
				return new InternalDatabaseBootstrapResult(internalDataSource, firstRun);
			}

			if (internalDBDir.isDirectory()) {
				DataSource existingDataSource = null;
				try {
					// If the existing database cannot be opened, Derby is asked to shut it down
					// and the error is rethrown, leaving the directory untouched.
					existingDataSource = DBUtils.getPooledDataSource(internalDBDir, true, null);
				} catch (DBException e) {
					String message = "Unable to open the existing internal database at "
							+ internalDBDir.getAbsolutePath()
							+ "; it has been preserved for manual recovery.";
					logger.error(message, e);
					DBUtils.shutdownDatabase(internalDBDir.getPath());
					throw new DBException(message, e);
				}
				try {
					// A complete schema is reused as not a first run; a partial schema makes the
					// check throw; only a database with no application tables falls through.
					if (hasRequiredInternalDatabaseSchema(existingDataSource, internalDBDir)) {
						internalDataSource = existingDataSource;
						return new InternalDatabaseBootstrapResult(internalDataSource, false);
					}
				} catch (DBException e) {
					closeInternalDatabase(existingDataSource, internalDBDir);
					throw e;
				}

				// A restored database with no application tables is rejected rather than
				// recreated, so the restored files are kept for inspection.
				if (isFromRestore) {
					closeInternalDatabase(existingDataSource, internalDBDir);
					String message = "Restored internal database schema is incomplete and has no application tables at "
							+ internalDBDir.getAbsolutePath() + "; it has been preserved for manual recovery.";
					logger.error(message);
					throw new DBException(message);
				}

				// An empty database left by an interrupted first run is closed, moved aside under
				// a timestamped name, and recreated below as a first run.
				logger.warn("Existing internal database has no application tables; backing it up and recreating it after an interrupted first run.");
				closeInternalDatabase(existingDataSource, internalDBDir);
				backupInternalDatabase(internalDBDir);
				firstRun = true;
			}
			// Reached on a new install or after the move above, when the directory no longer
			// exists.
			if (!internalDBDir.exists()) {
				DataSource ds = DBUtils.getEmbeddedDataSource(internalDBDir, true, null);
				Connection connection = null;
				try {
					connection = ds.getConnection();
					SQLWarning warning = connection.getWarnings();
					DBUtils.logSQLWarningChain(warning, logger, Level.WARN);
					// The warning state is recorded as alreadyExists; when it is set, creating the
					// viewer user and running the init script are skipped.
					boolean alreadyExists = DBUtils.checkForSQLState(warning, "01J01");
					connection.clearWarnings();

					if (!alreadyExists) {
						// Defines the viewer user with an empty password property, then lists it
						// as the only read-only access user, which getInternalReadOnlyDataSource
						// later connects as.
						CallableStatement createViewer = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)");
						createViewer.setString(1, "derby.user." + App.getConfig().getInternalDBViewerUser());
						createViewer.setString(2, "");
						createViewer.executeUpdate();
						// The viewer may only read.
						createViewer.setString(1, "derby.database.readOnlyAccessUsers");
						createViewer.setString(2, App.getConfig().getInternalDBViewerUser());
						createViewer.executeUpdate();
						DBUtils.closeResource(createViewer, logger);
						runInternalDBInitScript(connection, isFromRestore);
					}
				} catch (SQLException e) {
					String msg = "Unable to make connection to the internal db.";
					logger.error(msg);
					DBUtils.logSQLExceptionChain(e, logger, Level.ERROR);
					throw new DBException(msg, e);
				} catch (IOException e) {
					String msg = "Unable to create/populate internal database.";
					logger.error(msg, e);
					throw new DBException(msg, e);
				} finally {
					DBUtils.closeResource(connection, logger);
				}
			}
			// The pooled data source is opened after the setup connection above has been closed in
			// the finally block.
			internalDataSource = DBUtils.getPooledDataSource(internalDBDir, true, null);
			return new InternalDatabaseBootstrapResult(internalDataSource, firstRun);
		}
		return new InternalDatabaseBootstrapResult(internalDataSource, false);
	}

	/**
	 * Returns true when all required tables exist, false when the database has no application
	 * tables, and throws DBException when only some exist or the check itself fails.
	 */
	private static boolean hasRequiredInternalDatabaseSchema(DataSource dataSource, File internalDBDir) {
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			try {
				verifyRequiredTablesExist(connection);
				return true;
			} catch (SQLException incompleteSchema) {
				int applicationTableCount = countApplicationTables(connection);
				if (applicationTableCount == 0) {
					return false;
				}
				String message = "Internal database schema is incomplete at " + internalDBDir.getAbsolutePath()
						+ " and contains " + applicationTableCount
						+ " application table(s); manual recovery is required.";
				logger.error(message, incompleteSchema);
				throw new DBException(message, incompleteSchema);
			}
		} catch (SQLException e) {
			String message = "Unable to verify the existing internal database schema at "
					+ internalDBDir.getAbsolutePath() + "; manual recovery is required.";
			logger.error(message, e);
			throw new DBException(message, e);
		} finally {
			DBUtils.closeResource(connection, logger);
		}
	}

	private static int countApplicationTables(Connection connection) throws SQLException {
		DatabaseMetaData metadata = connection.getMetaData();
		int tableCount = 0;
		// Counts tables in the APP schema only, so Derby system tables are not included.
		try (ResultSet tables = metadata.getTables(null, "APP", "%", new String[] {"TABLE"})) {
			while (tables.next()) {
				tableCount++;
			}
		}
		return tableCount;
	}

	private static void closeInternalDatabase(DataSource dataSource, File internalDBDir) {
		// Destroys the pool first, then shuts Derby down for this directory; if shutdown is not
		// confirmed it throws so the files are neither moved nor reused.
		DBUtils.destroyDataSource(dataSource, "internal database bootstrap");
		if (!DBUtils.shutdownDatabaseAndReport(internalDBDir.getPath())) {
			String message = "Unable to shut down the internal database at " + internalDBDir.getAbsolutePath()
					+ "; it has been preserved for manual recovery.";
			logger.error(message);
			throw new DBException(message);
		}
	}

	private static File backupInternalDatabase(File internalDBDir) {
		// The formatted time is appended straight onto the database name with no separator, which
		// gives each backup its own directory name down to the millisecond.
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss.SSS");
		String backupSuffix = df.format(new Date());

		File internalDBDirBackup = new File(internalDBDir.getParentFile(), App.getConfig().getInternalDBName() + backupSuffix);
		try {
			Files.move(internalDBDir.toPath(), internalDBDirBackup.toPath());
		} catch (IOException e) {
			String message = "Failed to backup internal database directory " + internalDBDir.getAbsolutePath()
					+ " to " + internalDBDirBackup.getAbsolutePath() + "; manual fix required.";
			logger.error(message, e);
			throw new DBException(message, e);
		}
		logger.info("Original DB backed up to directory " + internalDBDirBackup.getAbsolutePath());
		return internalDBDirBackup;
	}

	/**
	 * Pairs the internal data source with whether this bootstrap created a new database, so start
	 * can decide whether to import default packages.
	 */
	static final class InternalDatabaseBootstrapResult {
		private final DataSource dataSource;
		private final boolean firstRun;

		InternalDatabaseBootstrapResult(DataSource dataSource, boolean firstRun) {
			this.dataSource = dataSource;
			this.firstRun = firstRun;
		}

		DataSource getDataSource() {
			return dataSource;
		}

		boolean isFirstRun() {
			return firstRun;
		}
	}

	private static void runInternalDBInitScript(Connection connection, boolean isFromRestore) throws FileNotFoundException, UnsupportedEncodingException, IOException, SQLException {
		// Runs classes/derbyInit.sql from the app home through Derby's ij tool inside one
		// transaction; any script error rolls back and throws DBException.
		InputStream in = new FileInputStream(new File(App.getAppHome(), "classes/derbyInit.sql"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String encoding = "UTF-8";

		// Ensure this is run within a transaction
		try {
			boolean originalAutoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);

			// ij returns the number of failed statements; its output goes into a buffer that is
			// only turned into text when there are errors or debug logging is on.
			int errorCount = ij.runScript(connection, in, encoding, out, encoding);
			in.close();

			if (errorCount > 0 || logger.isDebugEnabled()) {
				String output = out.toString(encoding);
				if (errorCount > 0) {
					String msg = "Errors encountered during internal DB creation/population: " + errorCount;
					logger.warn(msg);
					logger.warn(output);
					connection.rollback();
					throw new DBException(msg);
				} else {
					logger.debug("Internal DB setup/population successful.");
					logger.debug(output);
				}
			}

			// If this is a restore, then do not execute
			if (!isFromRestore) {
				{
					// Create the sequence
					Statement statement = null;
					// The job id sequence is created only outside restores; a failure, such as the
					// sequence already existing, is logged and the transaction still commits.
					try {
						statement = connection.createStatement();
						statement.executeUpdate("CREATE SEQUENCE job_id_seq AS BIGINT START WITH 1");

					} catch (SQLException e) {
						String msg = "Errors encountered during create sequence for job id " + e.getMessage();
						logger.warn(msg);
					} finally {
						DBUtils.closeResource(statement, logger);
					}
				}
			}
			// Commit the transaction
			connection.commit();

			// Restore original auto-commit
			connection.setAutoCommit(originalAutoCommit);

		} catch (SQLException e) {
			// Any SQLException inside the transaction rolls back before being rethrown as
			// DBException; a failed rollback is only logged.
			try {
				connection.rollback();
			} catch (SQLException rollbackEx) {
				logger.error("Error during rollback", rollbackEx);
			}
			throw new DBException("Database initialization failed", e);
		}

		// Verify tables exist after initialization
		verifyRequiredTablesExist(connection);
	}

	private static void verifyRequiredTablesExist(Connection connection) throws SQLException {
		// These five tables must all exist; the first missing one raises SQLException naming it.
		String[] requiredTables = {"GROUPS", "GROUP_PROPERTY_DEF", "GROUP_PROPERTIES", "SCHEDULE", "S_VIEW"};

		for (String tableName : requiredTables) {
			try (Statement stmt = connection.createStatement()) {
				// The false WHERE clause returns no rows, so this only checks that the table can
				// be queried.
				stmt.executeQuery("SELECT 1 FROM " + tableName + " WHERE 1=0");
				logger.debug("Verified table exists: " + tableName);
			} catch (SQLException e) {
				logger.error("Required table missing: " + tableName);
				throw new SQLException("Database initialization incomplete - missing table: " + tableName, e);
			}
		}

		logger.info("All required database tables verified after initialization");
	}


	private static void runInternalDBAlterTableScheduleTarget() throws UnsupportedEncodingException, IOException {
		// Shares the persistent internal data source; an SQL error, such as the column already
		// existing, is logged at info level instead of being thrown.
		DataSource ds = getInternalDataSource(true, true);
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			connection = ds.getConnection();
			statement = connection.createStatement();
			statement.executeUpdate("ALTER TABLE schedule_target ADD title_name VARCHAR(255)");
		} catch (SQLException e) {
			String msg = "ALTER schedule_target " + e.getMessage();
			logger.info(msg);
		} finally {
			DBUtils.closeResource(statement, logger);
		}
	}


	public static void createSequenceForJobID(List<String> messages) {
		// Starts the job id sequence one past the current maximum id, for example 41 gives 42; on
		// an empty table getInt returns 0 for the SQL null, so the sequence starts at 1.
		DataSource ds = getInternalDataSource(true, true);
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			// get max id
			long maxID = 0;
			connection = ds.getConnection();
			statement = connection.createStatement();
			rs = statement.executeQuery("select max(ID) from job");
			while (rs.next()) {
				maxID = rs.getInt(1);
			}
			long nextID = maxID + 1;

			statement.executeUpdate("CREATE SEQUENCE job_id_seq AS BIGINT START WITH " + nextID);

		} catch (SQLException e) {
			String msg = "Errors encountered during create sequence for job id " + e.getMessage();
			// Failures are appended to the caller's message list as well as logged, so the caller
			// can report them.
			messages.add(msg);
			logger.warn(msg, e);
		} finally {
			DBUtils.closeResource(rs, logger);
			DBUtils.closeResource(statement, logger);
			DBUtils.closeResource(connection, logger);
		}
	}

	/**
	 * Destroys the internal data sources and shuts down the embedded database.
	 */
	public static synchronized void shutdownInternalDataSource() {
		logger.debug("Starting to shut down internal data source.");
		// Both pools are destroyed before Derby is shut down, and both fields are cleared so the
		// next getInternalDataSource call bootstraps again.
		DBUtils.destroyDataSource(internalDataSource, "internal");
		DBUtils.destroyDataSource(internalReadOnlyDataSource, "internal read-only");
		DBUtils.shutdownDatabase("");
		internalDataSource = null;
		internalReadOnlyDataSource = null;
		logger.debug("Finished shutting down internal data source.");
	}

	public static DataSource getInternalReadOnlyDataSource() {
		// Created on first request and only for an on-disk database; in-memory or not-yet-created
		// databases give null.
		if (internalReadOnlyDataSource == null) {
			File internalDBDir = new File(App.getAppHome(), App.getConfig().getInternalDBName());
			if (internalDBDir.isDirectory()) {
				String viewerUser = App.getConfig().getInternalDBViewerUser();
				internalReadOnlyDataSource = DBUtils.getPooledDataSource(internalDBDir, true, viewerUser);
			}
		}
		return internalReadOnlyDataSource;
	}

	public static void finalizeStartup(boolean fromRestore) {
		if (!(fromRestore)) {
			// A restore start never marks the status ready here; initSystemStatus is also skipped
			// on restores.
			App.getSystemStatus().updateStatus(SystemStatus.Status.READY, true);
		}
	}

	public static boolean isStarted() {
		return getSystemStatus().getStatus() == SystemStatus.Status.READY;
	}

	public static boolean isDas() {
		return (config.isDas());
	}

	public static boolean isHeadless() {
		return (config.isHeadless());
	}

	public static boolean isSurveyor() {
		return (config.isSurveyor());
	}

	public static boolean isCapacityManagement() {
		return (config.isCapacityManagement());
	}

	public static boolean isDataService() {
		boolean isDataService = false;
		// The modes that run a data service are DAS and capacity management.
		if (App.isDas() || App.isCapacityManagement()) {
			isDataService = true;
		}
		return isDataService;
	}

	public static synchronized void setJepLibraryPath() throws Exception {
		// Takes the path from the JEP_PATH environment variable; the flag is set only after Jep
		// accepts it, so a failing call will try again next time.
		if (!jepPathSet) {
			String jepPath = System.getenv("JEP_PATH");
			MainInterpreter.setJepLibraryPath(jepPath);
			jepPathSet = true;
		}
	}

	public static void initSqlSessionFactory(DataSource internalDS) {

		// Creates the MyBatis configuration over the internal data source: type aliases for the
		// record classes, handlers for boolean, ObjectType, report options and Date, then one
		// mapper per store.
		LogFactory.useSlf4jLogging();

		TransactionFactory transactionFactory = new JdbcTransactionFactory();
		Environment envt = new Environment("standard", transactionFactory, internalDS);
		Configuration config = new Configuration(envt);
		registerTypeAliases(config.getTypeAliasRegistry(), AnGroupImpl.class, ObjectType.class,
				ScheduleCategory.class, ReportSchedule.class, ReportTarget.class, ReportEventInstance.class,
				PublishedOutputOwner.class, EventMessage.class, Interval.class, EventMessage.Type.class,
				ViewCategory.class, ViewInfo.class, EmailRecord.class, DBViewInfo.class,
				DBViewCategory.class, ViewExecutionRecord.class, GroupPropertyDefRecord.class,
				GroupPropertyRecord.class, AnDynamicGroupImpl.class, NameToObjectTypeHandler.class,
				GroupMemberRecord.class);
		TypeHandlerRegistry handlerRegistry = config.getTypeHandlerRegistry();
		handlerRegistry.register(boolean.class, new BooleanTypeHandler());
		handlerRegistry.register(ObjectType.class, new ObjectTypeTypeHandler());
		handlerRegistry.register(ReportTarget.ReportOption.class, new ReportOptionTypeHandler());
		// java.util.Date values go through LongDateTypeHandler, which these mappers use in place
		// of MyBatis's default date handling.
		handlerRegistry.register(Date.class, new LongDateTypeHandler());

		config.addMapper(GroupMapper.class);
		config.addMapper(ScheduleMapper.class);
		config.addMapper(ViewMapper.class);
		config.addMapper(EmailMapper.class);
		config.addMapper(JobMapper.class);
		config.addMapper(GroupPropertyMapper.class);

		sqlSessionFactory = new SqlSessionFactoryBuilder().build(config);
	}

	private static void registerTypeAliases(TypeAliasRegistry registry, Class<?>... classes) {
		for (Class<?> clazz : classes) {
			// Each class is registered under MyBatis's default alias, its simple name, unless the
			// class declares its own alias.
			registry.registerAlias(clazz);
		}
	}

	public static SqlSessionFactory getSqlSessionFactory() {
		return sqlSessionFactory;
	}

	public static void initGroups(boolean persistent, boolean isFromRestore) {
		try {
			// Group and group-property stores share the session factory; any failure is logged as
			// a warning and leaves the previous Groups in place.
			GroupStore groupStore = new GroupStore(getSqlSessionFactory());
			GroupPropertyStore groupPropertyStore = new GroupPropertyStore(getSqlSessionFactory());
			Groups groups = new Groups(groupStore, groupPropertyStore);
			setGroups(groups);
			logger.info("Loaded groups");
		} catch (Exception e) {
			logger.warn("Problem loading groups: " + e.getMessage());
			logger.debug("", e);
		}
	}

	public static void initMetaGroups(boolean scheduleRebuild, boolean persistent, boolean isFromRestore) {
		try {
			// Meta-groups read the internal data source directly rather than through the session
			// factory.
			MetaGroupStore groupStore = new MetaGroupStore(getInternalDataSource(persistent, isFromRestore));
			MetaGroups metaGroups = new MetaGroups(groupStore);
			setMetaGroups(metaGroups);
			logger.info("Loaded meta-groups");

			if (scheduleRebuild) {
				Config config = getConfig();
				int delayInSeconds = config.getMetaGroupGenerationDelay(Calendar.getInstance());
				int periodInSeconds = config.getMetaGroupGenerationPeriod();

				Runnable groupRebuilder = new Runnable() {
					public void run() {
						// Reads the live meta-groups on each run and rebuilds only those marked as
						// scheduled; build errors are logged as warnings.
						MetaGroups liveMetaGroups = getMetaGroups();
						Collection<MetaGroup> scheduledMGroups = new ArrayList<MetaGroup>();
						for (MetaGroup metaGroup : liveMetaGroups.getMetaGroups()) {
							if (metaGroup.isScheduled()) {
								scheduledMGroups.add(metaGroup);
							}
						}
						try {
							List<EventMessage> errors = new ArrayList<EventMessage>();
							liveMetaGroups.buildGroups(scheduledMGroups, errors);
							for (EventMessage em : errors) {
								logger.warn(em.getMessage());
							}
						} catch (Exception e) {
							logger.warn("Error rebuilding groups from meta-groups.", e);
							return;
						}
						logger.info("Rebuilt groups for scheduled meta-groups.");
					}
				};

				// The first rebuild waits the delay the configuration computes from the current
				// time, then repeats at the configured period in seconds.
				schedulingService.scheduleAtFixedRate(groupRebuilder, delayInSeconds, periodInSeconds, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			logger.warn("Problem loading metagroups/group builders: " + e.getMessage());
			logger.debug("", e);
		}
	}

	public static void initBackups() {
		try {
			Config config = getConfig();
			int delayInSeconds = config.getBackupInitialDelay(Calendar.getInstance());
			// The backup period is configured in hours; 24 gives 86,400 seconds between runs.
			int periodInSeconds = 3600 * config.getBackupPeriod();

			Runnable backupTask = new Runnable() {
				public void run() {
					try {
						logger.info("About to run scheduled backup.");
						new Backup().run();
						logger.info("Returned from backup event.");

						String backupDirStr = getConfig().getBackupDir();
						File backupDir = new File(backupDirStr);
						// A relative backup directory is resolved under the app home.
						if (!backupDir.isAbsolute()) {
							backupDir = new File(App.getAppHome(), backupDirStr);
						}
						logger.info("Deleting files from: " + backupDir);
						int days = config.getBackupKeepDays();
						// With 14 days to keep the cutoff is now minus 1,209,600,000 ms and one
						// more hour; every file in the backup directory older than that is
						// deleted.
						long deleteBefore = new java.util.Date().getTime() - 1L * 86400000L * days;

						// shift delete back by an hour
						deleteBefore -= 3600000L;
						logger.info("Deleting files before: " + new Date(deleteBefore));
						for (File f : backupDir.listFiles()) {
							if (f.lastModified() < deleteBefore) {
								logger.info("Deleting old backup file: " + f.getName() + " dated:"
										+ new Date(f.lastModified()));
								f.delete();
							}
						}
					} catch (Exception e) {
						logger.warn("Error running backup event - " + e.getMessage(), e);
					}
				}
			};

			if (backupFuture != null) {
				// cancel(false) lets a backup that is already running finish before the new
				// schedule takes over.
				backupFuture.cancel(false);
			}

			logger.info("Scheduling Backup");
			backupFuture = schedulingService.scheduleAtFixedRate(backupTask, delayInSeconds, periodInSeconds,
					TimeUnit.SECONDS);
			logger.info("Backup Scheduled: " + backupFuture.getDelay(TimeUnit.MINUTES) + " minutes from now.");
		} catch (Exception e) {
			logger.warn("Error scheduling backup.");
			logger.debug("", e);
		}
	}

	/*
	 * Loads the groups and meta-groups from the database.
	 */
	static void populateGroups() {
		if (null != App.getGroups()) {
			App.getGroups().loadGroups();
		}
		if (null != App.getMetaGroups()) {
			App.getMetaGroups().loadMetaGroups();
		}
	}

	public static boolean isDisabledDashboardCategory(String categoryName) {
		return defaultNonDashboardCategories.contains(categoryName);
	}

	public static void initViews(boolean fromRestore) {
		// Builds the view store, deletes data-service categories outside data-service modes,
		// disables the non-dashboard categories, and only then publishes the store through
		// setViews.
		ViewStore viewStore = new ViewStore(getSqlSessionFactory());

		// remove Data Service categories when not running as a data service
		if (!App.isDataService()) {
			logger.info("Checking for Data Service Categories");
			for (ViewCategory vc : viewStore.getCategories()) {
				if (dasCategories.contains(vc.getName())) {
					logger.info("Removing Data Service Category " + vc.getName());
					viewStore.deleteCategory(vc);
				}
			}
		}

		logger.info("Checking for default non-dashboard Categories");
		for (ViewCategory vc : viewStore.getCategories()) {
			if (App.isDisabledDashboardCategory(vc.getName())) {
				logger.info("Disabling Data Service Category " + vc.getName());
				vc.setEnabled(false);
				viewStore.updateCategory(vc);
			}
		}

		App.setViews(viewStore);

	}

	public static void initIntervals() {
		try {
			if (getData() == null) {
				setIntervals(new Intervals(App.getConfig()));
			} else {
				setIntervals(new Intervals(App.getConfig()));
			}
			logger.info("Loaded intervals");
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public static void initConfig(Properties p) {
		// The publisher config is built from the app home before the properties files are read.
		pubConfig = new PublisherConfig(App.getAppHome());
		try {
			Config conf = new Config(new File(getAppHome(), APPLICATION_PROPERTIES), new File(getAppHome(), USER_PROPERTIES));
			setConfig(conf);
			// server.port must be present and numeric; otherwise parseInt throws
			// NumberFormatException, which the IOException handler does not catch, so startup
			// stops with it.
			conf.setPort(Integer.parseInt(p.getProperty("server.port")));
			if (p.getProperty("server.secureport") != null) {
				conf.setSecurePort(Integer.parseInt(p.getProperty("server.secureport")));
			}
			// Passes the configured install key to Licensing, which Licensing.init has prepared
			// earlier in start.
			Licensing.setLicense(conf.getInstallKey());
			logger.info("config initialized");
		} catch (IOException ioe) {
			logger.info("IO exception during config.xml - unable to start up");
			logger.info(ioe.getMessage());
			throw new RuntimeException(ioe);
		}
	}

	public static void initSystemStatus(Config c) {
		systemStatus = new SystemStatus(c);
	}

	public static void initVelocity() {
		// Runs only once per process; later calls keep the existing engine.
		if (appVelocityEngine != null) {
			return;
		}

		try {
			Properties velocityProps = new Properties();
			velocityProps.load(new FileInputStream(new File(appHome, "velocity.properties")));
			// Points the file loader at the app home under both the older and the newer spelling
			// of its key, overriding what velocity.properties says.
			velocityProps.put("resource.loader.file.path", appHome.getAbsolutePath());
			velocityProps.put("file.resource.loader.path", appHome.getAbsolutePath());

			appVelocityEngine = new VelocityEngine(velocityProps);
			appVelocityEngine.init();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void initLicensing(Properties p) {
		// The license key file is key.inf inside the directory named by app.dir.
		Licensing.init(new File(p.getProperty("app.dir"), "key.inf"), "surveyor", CurrentVersion.getBuildDate());
		// Prepares the encryption keyed from the app home that encryptPassword relies on later.
		StringUtils.initEncryption(App.getAppHome());
	}

	public static String initDirectories(final java.util.Properties p) {
		// app.dir must be set; templates under it become reportsDir.
		String appDir = p.getProperty("app.dir");
		App.setAppHome(new File(appDir));
		logger.info("appHome=" + appDir);
		App.setReportsDir(new File(App.getAppHome(), "templates"));
		logger.info("reportsDir=" + App.getReportsDir().getPath());
		return appDir;
	}

	public static void initLogging() {
	}

	/**
	 * waitForStartup
	 * <p>
	 * This method is used to wait for the startup process to complete to be used
	 * typically by a thread calling for import, export or restore of data.
	 * 
	 * @param timeoutMsecs
	 * @return boolean True if process completed, false if timed out.
	 * @throws InterruptedException
	 */
	public static boolean waitForStartup(long timeoutMsecs) throws InterruptedException {
		boolean ret = true;
		// Polls once a second; already-ready returns true at once, otherwise a 2500 ms timeout
		// returns false after the third sleep if still not ready.
		long timeToAbort = (new Date()).getTime() + timeoutMsecs;
		while (!isStarted()) {
			Thread.sleep(1000);
			if ((new Date()).getTime() > timeToAbort) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Applies and persists the license key and sets the server port.
	 * 
	 * @throws Exception
	 */
	public static void install(String key, int port) throws Exception {
		logger.info("License installing.");
		Config c = getConfig();
		// Applies and saves the key through the current config, then sets the port on that config.
		Licensing.applyLicenseAndPersist(key, c);
		c.setPort(port);

		logger.info("License installed successfully.");
	}

	// metric summary types
	public static void processSummaryTypesEnumeration(@SuppressWarnings("unused") Properties appProps) {
		PropEnum summaryPE = new PropEnum();
		// Each summary type is trimmed and labelled by its summary.tag.<type> property when
		// present, otherwise by the type itself; Off with value off is always added last.
		for (String sType : getData().getSummaryTypes()) {
			sType = sType.trim();
			summaryPE.add(getProperties().getProperty("summary.tag." + sType, sType), sType);
		}
		summaryPE.add("Off", "off");
		summaryPE.setType(17);
		PropertyDef.registerEnum(SUMMARY_ENUM, summaryPE);
	}

	/**
	 * processStaticEnumerations
	 * <p/>
	 * This method shall process the static enumerations. It shall cause all of the
	 * enumerations found in the configuration to be maintained for later lookup.
	 * <code>PropertyDef.registerEnum(String, PropEnum)</code> shall be used to
	 * register each enumeration for later lookup by name. This method assumes the
	 * configuration exists and has already been initialized.
	 * 
	 * @param appProps
	 */
	public static void processStaticEnumerations(Properties appProps) {

		// process available metric types
		processSummaryTypesEnumeration(appProps);

		// Registers every enumeration from the configuration under its own name, after the summary
		// enumeration.
		for (PropEnum pe : App.config.getEnums()) {
			PropertyDef.registerEnum(pe.getName(), pe);
			logger.info("ENUM " + pe.getName() + " has been registered.");
		}
	}

	public static void shutdown() {
		// Runs the steps in order: messaging and scheduling stop first, view execution hands its
		// executors to the services map, data stores and the database close, and the Services step
		// then drains those executors and the shared ones.
		final Map<String, ExecutorService> services = new HashMap<String, ExecutorService>();
		runShutdownSteps(shutdownStep("Messaging", new Runnable() {
			public void run() {
				shutdownMessaging();
			}
		}), shutdownStep("Scheduler", new Runnable() {
			public void run() {
				setScheduler(null);
			}
		}), shutdownStep("ScheduleStore", new Runnable() {
			public void run() {
				setScheduleStore(null);
			}
		}), shutdownStep("Views", new Runnable() {
			public void run() {
				services.putAll(App.shutdownViewExecution());
			}
		}), shutdownStep("Groups", new Runnable() {
			public void run() {
				Groups currentGroups = getGroups();
				try {
					if (currentGroups != null) {
						currentGroups.shutdown();
					}
				} finally {
					setGroups(null);
				}
			}
		}), shutdownStep("Internal Database", new Runnable() {
			public void run() {
				// The session factory is dropped before the database shuts down, and the finally
				// block clears the data source fields even when shutdown throws.
				sqlSessionFactory = null;
				try {
					shutdownInternalDataSource();
				} finally {
					internalDataSource = null;
					internalReadOnlyDataSource = null;
				}
			}
		}), shutdownStep("Data Layer", new Runnable() {
			public void run() {
				DataLayer currentDataLayer = getData();
				try {
					if (currentDataLayer != null) {
						currentDataLayer.shutdown();
					}
				} finally {
					setDataLayer(null);
				}
			}
		}), shutdownStep("View Store", new Runnable() {
			public void run() {
				setViews(null);
			}
		}), shutdownStep("Emailer", new Runnable() {
			public void run() {
				Emailer currentEmailer = emailer;
				try {
					if (currentEmailer != null) {
						currentEmailer.shutdown();
					}
				} finally {
					setEmailer(null);
				}
			}
		}), shutdownStep("Services", new Runnable() {
			public void run() {
				shutdownServices(services);
			}
		}), shutdownStep("Properties", new Runnable() {
			public void run() {
				// Clears the combined config properties in place; without a config this is a fresh
				// empty object and clearing it changes nothing.
				Properties properties = getProperties();
				if (properties != null) {
					properties.clear();
				}
			}
		}), shutdownStep("Intervals", new Runnable() {
			public void run() {
				setIntervals(null);
			}
		}), shutdownStep("Meta Groups", new Runnable() {
			public void run() {
				setMetaGroups(null);
			}
		}), shutdownStep("Libraries", new Runnable() {
			public void run() {
				setSurveyorLibraries(null);
			}
		}), shutdownStep("PropertyDef Enums", new Runnable() {
			public void run() {
				PropertyDef.clearEnums();
			}
		}));
	}

	/**
	 * Wraps a step so its name is logged at debug level before it runs.
	 */
	private static Runnable shutdownStep(final String name, final Runnable action) {
		return new Runnable() {
			public void run() {
				logger.debug("Shutdown - " + name);
				action.run();
			}
		};
	}

	/** Continues best-effort shutdown even if one subsystem permanently breaks. */
	static void runShutdownSteps(Runnable... steps) {
		// Null steps are skipped; RuntimeException and LinkageError are logged and the next step
		// still runs, while other errors stop the sequence.
		for (Runnable step : steps) {
			if (step == null) {
				continue;
			}
			try {
				step.run();
			} catch (RuntimeException | LinkageError e) {
				logger.error("Shutdown step did not complete normally.", e);
			}
		}
	}

	public static Map<String, ExecutorService> shutdownViewExecution() {
		Map<String, ExecutorService> services = new HashMap<String, ExecutorService>();
		// Collects the executors the view execution manager returns from its shutdown and clears
		// the manager; a second call only warns.
		if (viewExecMgr != null) {
			logger.info("Shutting down ViewExecutionManager.");
			services.putAll(viewExecMgr.shutdown());
			viewExecMgr = null;
		} else {
			logger.warn("ViewExecutionManager already shutdown.");
		}
		return services;
	}

	public static void shutdownServices(Map<String, ExecutorService> services) {

		// 1) shutdown all services that we can get
		logger.debug("Start shutting down services.");

		logger.debug("Shutting down scheduling service.");
		// Both shared executors are asked to stop, recorded under scheduling and worker, and their
		// fields cleared before the event executors are added.
		shutdownService(services, schedulingService, "scheduling");
		schedulingService = null;

		logger.debug("Shutting down worker service.");
		shutdownService(services, workerService, "worker");
		workerService = null;

		logger.debug("Shutting down events services.");
		services.putAll(Events.shutdown());

		// 2) return if no other services were collected.
		if (services.isEmpty()) {
			logger.debug("All services are shutdown.");
			return;
		}

		// 3) try to shutdown services that are still running.
		logger.debug("Creating count down latch for remaining services.");
		// One ServiceShutdown thread per collected executor is given 30 seconds; await returns
		// once the latch has been counted down once per executor.
		CountDownLatch endGate = new CountDownLatch(services.size());

		for (ExecutorService service : services.values()) {
			new Thread(new ServiceShutdown(service, 30, TimeUnit.SECONDS, endGate)).start();
		}

		try {
			endGate.await();
		} catch (InterruptedException e) {
			logger.warn("Thread interrupted while waiting for service termination.");
			Thread.interrupted();
		}

		// 4) force shutdown of any services still running.
		for (Map.Entry<String, ExecutorService> entry : services.entrySet()) {
			// Anything still running after the wait gets shutdownNow.
			if (!entry.getValue().isTerminated()) {
				logger.warn("Service '" + entry.getKey() + "' still hasn't terminated - doing hard shutdown.");
				entry.getValue().shutdownNow();
			}
		}

		logger.debug("Finished shutting down services.");
	}

	private static void shutdownService(Map<String, ExecutorService> services, ExecutorService service,
			String serviceName) {
		// shutdown stops new tasks but lets queued ones finish; the executor is recorded so the
		// caller can wait for it.
		if (service != null) {
			logger.info("Shutting down " + serviceName + " service.");
			service.shutdown();
			services.put(serviceName, service);
		} else {
			logger.warn(serviceName + " service already shutdown.");
		}
	}

	public static void initLibraries() {
		try {
			// A libraries.xml that cannot be read stops startup with IllegalStateException.
			setSurveyorLibraries(new LibrariesFile(new File(getAppHome(), "libraries.xml")));
			logger.info("Loaded libraries: libraries.xml");
		} catch (IOException e) {
			logger.error("Error initializing libraries: " + e.getMessage(), e);
			throw new IllegalStateException("Surveyor cannot initialize its libraries. " + e.getMessage(), e);
		}
	}

	public static void setSurveyorLibraries(LibrariesFile libraries) {
		App.libraries = libraries;
	}

	public static LibrariesFile getSurveyorLibraries() {
		return libraries;
	}

	public static SystemStatus getSystemStatus() {
		return systemStatus;
	}

	private static void setSslPropertiesForLdap() {
		LDAPConfig lc = LDAPConfig.getInstance();
		// Applies only when use_SSL is exactly true; the trust store file and password are each
		// set only when configured, and they affect every SSL connection in the JVM.
		if (lc.getUse_SSL() != null && lc.getUse_SSL().equals("true")) {
			if (null != lc.getSSLTrustFile()) {
				System.setProperty("javax.net.ssl.trustStore", lc.getSSLTrustFile());
			}
			if (null != lc.getSSLTrustPassword()) {
				System.setProperty("javax.net.ssl.trustStorePassword", lc.getSSLTrustPassword());
			}
		}
	}

	public static void setEmailer(Emailer emailer) {
		App.emailer = emailer;
	}

	public static Emailer getEmailer() {
		return emailer;
	}

	private static void setEmailStore(EmailStore emailStore) {
		App.emailStore = emailStore;
	}

	public static EmailStore getEmailStore() {
		return emailStore;
	}

	private static void setJobStore(JobStore jobStore) {
		App.jobStore = jobStore;
	}

	public static JobStore getJobStore() {
		return jobStore;
	}

	public static void initMessaging() throws Exception {

		Properties props = getConfig().getCombinedProps();

		String thisMachine = props.getProperty("das.dataservice.id");
		// An unset or empty data-service id falls back to this host's name.
		if (thisMachine == null || "".equals(thisMachine)) {
			thisMachine = InetAddress.getLocalHost().getHostName();
		}

		// setup defaults for messaging not configured - avoid NPE
		if (props.getProperty("messaging.broker.url") == null) {

			// A missing broker URL is stored as empty, with data-service false, so that later
			// reads get no null and no data service starts.
			getConfig().setPropValue("messaging.broker.url", "");
			getConfig().setPropValue("messaging.data-service", "false");
		}
		props = getConfig().getCombinedProps();

		String brokerURL = props.getProperty("messaging.broker.url");
		String isDataServiceStr = props.getProperty("messaging.data-service");

		// The broker user defaults to surveyor and is trimmed, while the password comes from
		// config.
		String userName = props.getProperty("messaging.broker.user", "surveyor").trim();
		String password = App.getConfig().getMessagingBrokerPassword();
		// The data service and the data storage service are started independently, each controlled
		// by its own property, and a disabled one has its field set to null.
		if ("true".equalsIgnoreCase(isDataServiceStr)) {
			SurveyorDataService ds = new SurveyorDataService(brokerURL, userName, password, thisMachine);
			ds.start();
			dataService = ds;
		} else {
			dataService = null;
		}

		if ("true".equalsIgnoreCase(props.getProperty("data.storage", "false"))) {
			DataStorageService dss = new DataStorageService(brokerURL, userName, password);
			dss.start();
			dataStorageService = dss;
		} else {
			dataStorageService = null;
		}
	}

	public static void shutdownMessaging() {
		// Each service is stopped on its own; a failure is logged and the field is still cleared.
		if (dataService != null) {
			try {
				dataService.stop();
			} catch (Exception e) {
				logger.error("Exception stopping data-service", e);
			}
			dataService = null;
		}

		if (dataStorageService != null) {
			try {
				dataStorageService.stop();
			} catch (Exception e) {
				logger.error("Could not stop data storage service: ", e);
			}
			dataStorageService = null;
		}
	}

	public static SurveyorDataService getDataService() {
		return dataService;
	}

	public static DataStorageService getDataStorageService() {
		return dataStorageService;
	}

	public static AppDatabaseDatasource getAppDatabaseDatasource() {
		return appDatabaseDatasource;
	}

	public static long getStartupTime() {
		return App.appStartupTime;
	}

	/**
	 * Lets processStartupActions take its import behaviour from the caller; runStartupActions
	 * supplies one backed by PackageImporter.
	 */
	interface StartupPackageImporter {
		Collection<EventMessage> importAll(File packageFile) throws Exception;

		Collection<EventMessage> overwriteLibrariesAndViews(File packageFile,
				boolean removeUnreferencedViews) throws Exception;
	}
}
