/*
 * Serves a datasource whose discovery and data retrieval are carried out by a per-module Groovy
 * script, compiled from the module's function source and cached with its class loader in static
 * maps keyed by module name. A background refresh rediscovers schema, dynamic properties, data
 * interval, summary types and objects through that script, then publishes state and metric
 * support. Data calls render a query template into a URL, let the script return a TableData and
 * reshape it by object path into series, tables or properties. Scripts call back into the public
 * request methods, which apply proxy, timeouts, TLS and a remembered Authorization header.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ReportGenerator;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.SurveyorAPI;
import com.sl.util.Utils;

import groovy.lang.GroovyClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * All instances of a module share one script instance and one class loader through the static maps
 * below. The only per-instance state added here is the proxy type and the metrics-updated flag;
 * schema, state caches and refresh scheduling come from ExtendedDatasource.
 */
public class WebApiDatasource extends ExtendedDatasource {

  private static final Logger   logger         = Logger.getLogger(WebApiDatasource.class);

  /**
   * Raised through the public setMetricsUpdated and consumed by the refresh task, which clears it,
   * rebuilds metric support and throws a REBUILD update. Volatile because the setter and the
   * refresh task can run on different threads.
   */
  private volatile boolean metricsUpdated = false;

  /**
   * Column names the script's TableData must use: values in v, Date timestamps in ts, and for
   * multi-series metrics the instance name in instance. Lookups go through TableData.getColumnNum,
   * so that method's matching rules apply.
   */
  private static final String   VALUE_COLUMN    = "v";
  private static final String   DATE_COLUMN     = "ts";
  private static final String   INSTANCE_COLUMN = "instance";

  /**
   * Private-property key for the last Authorization header value passed to setRequestProperties;
   * getConnection reapplies it to later HTTPS connections that set no Authorization header
   * themselves.
   */
  private static final String           AUTH_PROPERTY_NAME = "TQWeb_Auth";

  /**
   * Keyed by module name and guarded by the class lock of the synchronized static methods.
   * scriptMap holds the single live script instance, scriptClassMap holds the compiled class so an
   * instance can be rebuilt without recompiling, and classLoaderMap holds the loader reused for
   * every compile of that module. clearScript empties the first two; loaders are never removed.
   */
  private static final Map<String, WebApiScriptInterface>        scriptMap      = new HashMap<String, WebApiScriptInterface>();
  private static final Map<String, Class<? extends WebApiScriptInterface>> scriptClassMap = new HashMap<String, Class<? extends WebApiScriptInterface>>();
  private static final Map<String, GroovyClassLoader>            classLoaderMap = new HashMap<String, GroovyClassLoader>();

  /**
   * Set and cleared by the load and unload methods below; volatile because those methods and the
   * getter run without a lock.
   */
  private static volatile WebApiVMwareVimPortFactoryInterface vimPortFactory = null;

  /**
   * Built once when the class loads. It is null if initialization failed, in which case
   * setTrustManager leaves HTTPS connections with the JVM defaults.
   */
  private static final TrustManager trustManager = initTrustManager();

  /**
   * Chains a secondary KeyStore behind the JVM's default X509 trust manager. The default decides
   * first, and the secondary store is consulted only for server chains the default rejects.
   */
  private static final class WebApiTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTM;
    private final KeyStore         trustStore;

    public WebApiTrustManager (X509TrustManager defaultTM, KeyStore trustStore) {
      super();
      this.defaultTM = defaultTM;
      this.trustStore = trustStore;

      logger.trace("Web module trust manager created.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers () {
      // Only the default manager's issuers are advertised; certificates held only in the secondary
      // store do not appear here.
      X509Certificate[] certs = defaultTM.getAcceptedIssuers();
      return certs;
    }

    @Override
    public void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException {

      if (logger.isTraceEnabled()) {
        logger.trace("WebApiTrustManager.checkServerTrusted(): " + authType);
        for (X509Certificate cert : chain) {
          logger.trace("  Subject: " + cert.getSubjectX500Principal());
          logger.trace("  Issuer : " + cert.getIssuerX500Principal());
          logger.trace("");
        }
      }

      // If the secondary check also fails, the default manager's original exception is rethrown so
      // the caller sees its reason.
      try {
        defaultTM.checkServerTrusted(chain, authType);
        logger.trace("Found certificate in default trust manager.");
      } catch (CertificateException e) {
        logger.trace("Default trust manager did not accept certificate.");
        if (!checkSecondaryTrustStore(chain)) {
          logger.trace("Secondary TrustStore did not accept certificate.");
          throw e;
        }
      }
    }

    @Override
    public void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException {
      logger.trace("WebApiTrustManager.checkClientTrusted(): " + authType);

      // Client certificates are judged by the default manager alone.
      defaultTM.checkClientTrusted(chain, authType);
    }

    /**
     * Walks the chain from the leaf upward and succeeds as soon as a certificate whose link to the
     * previous one verified is found in the store. Example: for a chain leaf, intermediate, root
     * where only the intermediate is stored, index 0 finds nothing; index 1 verifies the leaf with
     * the intermediate's key, finds its alias and returns true. If that signature check fails, the
     * walk stops and returns false. A null store also returns false.
     */
    private boolean checkSecondaryTrustStore (X509Certificate[] chain) {
      boolean foundCert = false;

      if (null != trustStore) {
        for (int i = 0; i < chain.length; i++) {
          X509Certificate cert = chain[i];
          try {
            // Each certificate after the first must have signed the one before it; the leaf itself
            // is looked up without a signature check.
            if (i > 0) {
              chain[i - 1].verify(cert.getPublicKey());
            }
          } catch (Exception e) {
            break;
          }
          // A failed alias lookup is swallowed so the walk moves on to the next certificate.
          try {
            String alias = trustStore.getCertificateAlias(cert);
            if (null != alias) {
              foundCert = true;
              logger.trace("Found certificate in secondary TrustStore.");
              break;
            }
          } catch (KeyStoreException e) {
          }
        }
      }

      return foundCert;
    }

  }

  private static final TrustManager allTrustingTrustManager = new X509TrustManager() {
    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
  };

  private static final HostnameVerifier allTrustingHostNameVerifier = new HostnameVerifier() {
    @Override
    public boolean verify(String hostname, SSLSession session) {
      return true;
    }
  };

  /**
   * Takes the first X509TrustManager from the default factory and wraps it with the secondary
   * store, which may be null. Any failure is logged and yields null, so the class still loads and
   * HTTPS falls back to JVM defaults.
   */
  private static WebApiTrustManager initTrustManager () {
    WebApiTrustManager webTM = null;
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the JVM's default trust store.
      tmf.init((KeyStore) null);

      KeyStore trustStore = loadSecondaryTrustStore();

      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          webTM = new WebApiTrustManager((X509TrustManager) tm, trustStore);
          break;
        }
      }

    } catch (Exception e) {
      logger.error("Unable to initialize Web module trust manager: " + e.getMessage());
      if (logger.isTraceEnabled()) {
        logger.trace("", e);
      }
    }

    return webTM;
  }

  /**
   * Loads webmodule.ts from the conf directory under the catalina.home system property, in the
   * default KeyStore type. A missing or unreadable file is treated as normal: it is logged at
   * info, null is returned, and only the default trust store applies.
   */
  private static KeyStore loadSecondaryTrustStore () {
    String trustStoreName = "webmodule.ts";
    String trustStorePassword = "changeit";

    KeyStore ks = null;

    try {
      File filename = new File(System.getProperty("catalina.home") + File.separatorChar + "conf", trustStoreName);
      FileInputStream fileInput = new FileInputStream(filename);

      ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(fileInput, trustStorePassword.toCharArray());

      logger.trace("Web module secondary TrustStore loaded.");
    } catch (Exception e) {
      ks = null;
      logger.info("Unable to load Web module secondary TrustStore: " + e.getMessage());
      if (logger.isTraceEnabled()) {
        logger.trace("", e);
      }
    }

    return ks;
  }

  // For Testing
  private static KeyStore loadSecondaryTrustStoreTest () {

    X509Certificate ca1 = loadCertificate("certfile-amazon.txt");
    X509Certificate ca2 = loadCertificate("certfile-google.txt");

    KeyStore ks = null;

    try {
      ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      if (null != ca1) {
        ks.setCertificateEntry(Integer.toString(1), ca1);
      }
      if (null != ca2) {
        ks.setCertificateEntry(Integer.toString(2), ca2);
      }
    } catch (Exception e) {
      ks = null;
      logger.error("Unable to load certificates into secondary TrustStore.", e);
    }

    return ks;
  }

  /**
   * Reads one X.509 certificate from a file under the application home; any failure is logged and
   * returns null.
   */
  private static X509Certificate loadCertificate (String certFileName) {

    X509Certificate cert = null;

    try {
      FileInputStream fis = new FileInputStream(new File(App.getAppHome(), certFileName));
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new BufferedInputStream(fis));
    } catch (Exception e) {
      logger.error("Unable to load certificate file: " + certFileName, e);
    }

    return cert;
  }

  /**
   * Child-first loader. A class is taken from what this loader has already defined, or from its
   * own classpath (the module's jar directory), before myParent is asked. Classes in those jars
   * therefore win over same-named ones visible to the application loader.
   */
  private static final class MyGroovyClassLoader extends GroovyClassLoader {
    
    private ClassLoader myParent;
    
    public MyGroovyClassLoader(ClassLoader parent, CompilerConfiguration compConfig) {
      // Passing null as parent keeps the inherited parent-first delegation from reaching the
      // application loader; myParent is consulted only explicitly, in findClass.
      super(null, compConfig);
      myParent = parent;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

      try {
        // findClass already falls back to myParent, so super.loadClass runs only when neither this
        // loader nor myParent has the class.
        return findClass(name);
      }
      catch (ClassNotFoundException e) {
        return super.loadClass(name, resolve);
      }

    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {

      try {
        // Returning an already-defined class avoids defining it a second time, which the JVM would
        // reject with a LinkageError.
        Class<?> loaded = super.findLoadedClass(name);
        if(loaded != null) {
          return loaded;
        }
        return super.findClass(name);
      }
      catch (ClassNotFoundException e) {
      }

      return myParent.loadClass(name);
    }

    /**
     * Logs at trace the URLs of this loader, then of myParent and each of its ancestors, walking
     * until a null parent.
     */
    public void logloaderClassPath() {
      Object o = this;
      while (null != o) {
        logger.trace("Class Path:");
        URL[] urls = ((URLClassLoader) o).getURLs();
        for (URL url : urls) {
            logger.trace("   " + url.getFile());
        }
        if (o == this) {
          o = myParent;
        }
        else {
          o = ((ClassLoader)o).getParent();
        }
      }
    }
  }

  /**
   * Reads the create properties: mode names an UpdateMode case-insensitively, and proxy selects
   * the proxy type later used by getProxy.
   */
  @Override
  public void init(String id, Map<String, Object> createProps, DatasourceType type) {
    super.init(id, createProps, type);

    dbType = "Web API";

    try {
      // A missing or unknown mode is logged and falls back to HISTORICAL. For example, null fails
      // in toUpperCase and a misspelling fails in valueOf.
      mode = UpdateMode.valueOf(((String) createProps.get("mode")).toUpperCase());
    } catch (Exception e) {
      logger.warn(e.getMessage());
      logger.debug("", e);
      mode = UpdateMode.HISTORICAL;
    }

    // Matching is case-insensitive, so HTTP and http both select an HTTP proxy; null or any other
    // value means a direct connection.
    String proxy = (String) createProps.get("proxy");
    if (null == proxy) {
      proxyType = Proxy.Type.DIRECT;
    }
    else
    if (proxy.equalsIgnoreCase("http")) {
      proxyType = Proxy.Type.HTTP;
    }
    else
    if (proxy.equalsIgnoreCase("socks")) {
      proxyType = Proxy.Type.SOCKS;
    }
    else {
      // Disallow illegal value by setting to DIRECT.
      proxyType = Proxy.Type.DIRECT;
    }

    logger.trace(getName() + ": Proxy Type: " + proxyType);
  }

  /**
   * Read by getProxy on every connection; any type other than DIRECT requires the proxy host and
   * proxy port properties.
   */
  private Proxy.Type proxyType = Proxy.Type.DIRECT;

  /**
   * Connection test. The connectionTestUrl property is rendered with the datasource properties and
   * handed to the script's testConnection, whose exception is the failure signal and is rethrown
   * unchanged. A missing property passes an empty URL; without a script the test ends after
   * super.test().
   */
  @Override
  public synchronized void test() throws Exception {
    super.test();

    String description;
    String connTestUrl;

    Map<String, Object> queryProps = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, queryProps, null, null);

    if (null != script) {

      description = "connection test URL";
      connTestUrl = (String) queryProps.get("connectionTestUrl");

      if (null == connTestUrl) {
        connTestUrl = "";
      }
      else {
        connTestUrl = StringUtils.applyTemplate(getModule().getVelocityEngine(), queryProps, description, connTestUrl);
      }

      try {
        script.testConnection(connTestUrl, queryProps);
      } catch (Exception e) {
        if (logger.isTraceEnabled()) {
          logger.trace("", e);
        }
        throw e;
      }
    }
  }

  /**
   * Forgets the discovered data interval and records a Disconnected message after the superclass
   * has disconnected.
   */
  @Override
  public void disconnect() {
    super.disconnect(true);
    internalCleanup("Disconnected");
    addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Disconnected"));
  }

  /**
   * Gives the module script its onShutdown hook before clearing local state; a script failure is
   * logged and does not stop the shutdown. getScriptInstance may compile and create the script
   * here if none is cached yet.
   */
  @Override
  public synchronized void shutdown() {
    super.shutdown();

    Map<String, Object> props = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {
      try {
        script.onShutdown(props);
      } catch (Exception e) {
        logger.warn(this + ": Web datasource onShutdown script exception: " + e.toString());
        logger.debug("", e);
      }
    }

    internalCleanup("Shut down");
  }

  /**
   * Clearing databaseInterval drops the range recorded by the last refresh.
   */
  private void internalCleanup (String msg) {
    databaseInterval = null;
    logger.info(getName() + ": " + msg);
  }

  /**
   * Ignored while inactive, initializing or already refreshing, so a refresh request never
   * overlaps a running one. Otherwise the current status is passed as oldStatus, with force false.
   */
  @Override
  public void refresh (boolean full) {

    Status s = getStatus();
    if (s == Status.inactive || s == Status.refreshing || s == Status.initializing) {
      return;
    }

    refresh(false, s, full);

  }

  /**
   * Runs one refresh asynchronously on the datasource executor. oldStatus chooses the path:
   * inactive means a first connect (connect has just discovered the schema), error means
   * re-initialize, and anything else is a routine refresh. A full object rediscovery happens when
   * requested, or when the schema, the data interval or the script's doFullRefresh hook calls for
   * it. The finally block schedules the next refresh unless the task was interrupted.
   */
  protected void refresh (final boolean force, final Status oldStatus, final boolean fullRefresh) {

    getExecutor().execute(new Runnable() {

      @Override
      public void run () {

        boolean doFullRefresh = fullRefresh;

        boolean interrupted = false;

        try {

          // Platform-discovery mode fails the refresh; if that leaves the datasource in error, the
          // finally block schedules Deprecated.
          if (getModule().isPlatformDiscoveryMode()) {
            throw new Exception("Cannot connect datasources in platform-discovery mode");
          }

          List<String> errors = new ArrayList<String>();

          // Starting from inactive leaves the status alone; the later moveToState(connected) is
          // the first transition.
          if (oldStatus == Status.inactive || oldStatus == Status.error) {
            if (oldStatus == Status.error) {
              moveToState(Status.initializing);

              String msg = "Refreshing while in error - attempting to re-initialize.";
              addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), msg), true);
            }
          }
          else {
            moveToState(Status.refreshing);
            addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Refresh started"), true);
          }

          // Schema and dynamic properties are rediscovered except on a first connect, where
          // connect already did it. Example: a stored schema A and a rediscovered schema B differ,
          // so a message is added and the refresh becomes full.
          if (oldStatus != Status.inactive) {
            String oldSchema = getSchema();
            String newSchema = discoverSchema();
            setSchema(newSchema);
            setDynamicProperties(discoverDynamicProperties());

            if (!doFullRefresh) {
              if (!Utils.equals(oldSchema, newSchema)) {
                String schemaString = null == newSchema ? "" : newSchema;
                addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "New schema detected: " + schemaString + ". Performing full refresh."));
                doFullRefresh = true;
              }
            }
          }

          // Any difference between the stored data interval and the newly discovered one, such as
          // a later end, forces a full refresh.
          Interval newDataInterval = discoverInterval();
          Interval existingIvl     = null;
          if (getDatasourceState() != null) {
            existingIvl = getDatasourceState().getDataInterval();
          }

          if (!Utils.equals(existingIvl, newDataInterval)) {
            doFullRefresh = true;
          }
          databaseInterval = newDataInterval;

          // The script is asked only when nothing else has already forced a full refresh; a
          // throwing hook counts as no.
          if (!doFullRefresh) {
            doFullRefresh = checkScriptForFullRefresh();
          }

          if (doFullRefresh) {
            // Summary types are rediscovered only during a full refresh and are stored together
            // with the objects.
            Set<String> newSummaryTypes = discoverSummaryTypes();

            // Handles types deleted from the hierarchy since the cached state was saved. If such a
            // type still had objects while live, listeners are told the system set changed; then
            // its metric support and objects are dropped.
            for (ObjectType type : getDeletedTypes(cachedValidState)) {
              Set<AnObject> objs = getObjects(type);
              if (Utils.isNotEmpty(objs) &&
                  (getStatus() == Status.connected || getStatus() == Status.refreshing)) {
                DatasourceSystemsUpdatedEvent ev = new DatasourceSystemsUpdatedEvent(WebApiDatasource.this);
                throwEvent(ev, true);
              }

              removeMetricSupport(type);
              cachedValidState.setObjects(type, null);
            }

            // Every child type is visited. Non-persistent types and types rejected by
            // passesAnyFilters keep an empty map, and a filtered type also adds a refresh error.
            for (ObjectType type : getModule().getObjectHierarchy().getChildren()) {

              Map<String, AnObject> discoveredObjects = new HashMap<String, AnObject>();

              if (type.isPersistent()) {
                if (passesAnyFilters(type)) {
                  discoverObjectsAndProperties(type, errors, discoveredObjects);
                }
                else {
                  String msg = WebApiDatasource.this + ": Filtered out Object-type (" + type.getPath() + ") Discovery Queries";
                  errors.add(msg);
                  logger.warn(msg);
                }
              }

              // While live, discoverStateChanges merges the new objects into the current state,
              // and metric support is rebuilt only if the flag was raised. Otherwise (first
              // connect or re-initialize), objects, interval and summary types are written
              // straight into cachedValidState and metric support is always populated.
              if (getStatus() == Status.connected || getStatus() == Status.refreshing) {

                discoverStateChanges(type, discoveredObjects, newDataInterval, newSummaryTypes, errors);

                // Clearing the flag before rebuilding means a flag raised again while populating
                // survives for the next type.
                if (getMetricsUpdated()) {
                  setMetricsUpdated(false);
                  populateMetricSupport(type, discoveredObjects);
                  ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.REBUILD, null, null, ObjectType.SYSTEM);
                  throwEvent(mu, true);
                }
              }
              else {
                cachedValidState.setObjects(type, discoveredObjects);
                cachedValidState.setDataInterval(newDataInterval);
                cachedValidState.setSummaryTypes(newSummaryTypes);
                populateMetricSupport(type, discoveredObjects);

                if (getMetricsUpdated()) {
                  setMetricsUpdated(false);
                  ModuleMetricUpdate mu = new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.REBUILD, null, null, ObjectType.SYSTEM);
                  throwEvent(mu, true);
                }
              }
            }

            // Persists the updated state once, after all types have been processed.
            flushStateCache();
          }

          // Moving to connected carries the collected errors and, through the moveToState
          // override, calls the script's stateChange hook.
          moveToState(Status.connected, true, errors);

          // A refresh started from inactive reports Connected; every other start reports Refresh
          // complete.
          if (oldStatus != Status.inactive) {
            addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Refresh complete"), true);
          }
          else
          if (oldStatus != Status.connected) {
            addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connected"));
          }

        } catch (InterruptedException ie) {
          // An interruption leaves the status as it is and, through this flag, skips scheduling
          // another refresh.
          interrupted = true;
          return;
        } catch (Exception e) {

          String exMsg = e.getLocalizedMessage();
          if (null == exMsg) {
            exMsg = "";
          }
          else {
            exMsg = " - " + exMsg;
          }
          logger.error("Error during discovery for datasource '" + getName() + "'" + exMsg);
          logger.debug("", e);

          // A non-forced run whose datasource is inactive, such as a first connect that never left
          // inactive, only logs the failure.
          if (!force && getStatus() == Status.inactive) {
            return;
          }

          addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));

          // Clearing the schema on IllegalSchemaException keeps no schema after a failed
          // discovery.
          if (e instanceof IllegalSchemaException) {
            setSchema(null);
          }

          // A first connect without force falls back to inactive; any other failure, or a forced
          // one, ends in error.
          if (oldStatus != Status.inactive || force) {
            moveToState(Status.error, true, null);
          }
          else {
            moveToState(Status.inactive, true, null);
          }

        } finally {

          // Chooses the next refresh. Error schedules NoData (Deprecated in platform-discovery
          // mode). Connected schedules Daily, or PollForExpectedData when mode is HISTORICAL or
          // REALTIME and isDataCurrent() is false. Any other status schedules with a null type.
          if (!interrupted) {
            RefreshType refresh = null;

            if (getStatus() == Status.error) {
              if (getModule().isPlatformDiscoveryMode()) {
                refresh = RefreshType.Deprecated;
              }
              else {
                refresh = RefreshType.NoData;
              }
            }
            else
            if (getStatus() == Status.connected) {
              refresh = RefreshType.Daily;

              if ((mode == UpdateMode.HISTORICAL || mode == UpdateMode.REALTIME) && !isDataCurrent()) {
                refresh = RefreshType.PollForExpectedData;
              }
            }

            scheduleRefreshTask(refresh);
          }

        }

      }

    });

  }

  /**
   * Finds the range of data the source holds. The schema's interval query is rendered, the script
   * returns a table with a Date ts column, and the earliest and latest non-null timestamps become
   * the interval. Any script or table problem is rethrown as DatasourceException; a missing script
   * leaves start null and fails with no values.
   */
  private Interval discoverInterval () throws DatasourceException {

    Date start = null;
    Date end = null;

    SqlQuery query = getModule().getQueryFile().getIntervalDiscoveryQuery(getSchema());

    if (query == null) {
        throw new DatasourceException("Cannot find interval discovery.", this);
    }

    String url = query.getSql().trim();

    Map<String, Object> props = getDatasourceProps(null, null, false);

    url = applyTemplate(getModule().getVelocityEngine(), url, props, "interval discovery for " + getSchema());
    logger.debug(this + ": Interval Discovery Query: \"" + url + "\"");

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {

      try {
        TableData t = script.discoverInterval(url, props);

        // The ts column must exist and be declared with class Date; the exception thrown here is
        // caught below and rewrapped with the schema name.
        int dateIndex = t.getColumnNum(DATE_COLUMN);
        if (dateIndex < 0 || t.getColumnClass(dateIndex) != Date.class) {
          String msg = "getInterval() table missing '" + DATE_COLUMN + "' Date type column.";
          logger.error(msg);
          throw new Exception(msg);
        }

        final int rowCount = t.getRowCount();
        if (rowCount < 1) {
          String msg = "getInterval() table must have at least one row.";
          logger.error(msg);
          throw new Exception(msg);
        }

        int row;
        // Null timestamps are skipped. Example: rows t2, null, t1, t3 with t1 < t2 < t3 give start
        // t1 and end t3.
        for (row = 0; row < rowCount; row++) {
          Date theDate = (Date) t.getCell(row, dateIndex);
          if (theDate != null){
            if (start == null || start.after(theDate)) {
              start = theDate;
            }
            if (end == null || end.before(theDate)) {
              end = theDate;
            }
          }
        }

      } catch (Exception e) {
        logger.warn(this + ": Web datasource getInterval script exception: " + e.getMessage());
        if (logger.isTraceEnabled()) {
          logger.trace("", e);
        }
        throw new DatasourceException("Could not execute interval discovery for schema: " + getSchema() , this); 
      }
    }

    if (start == null) {
      throw new DatasourceException("Invalid interval discovery: no values.", this);
    }
    else
    if (start.equals(end)) {
      // A single distinct timestamp would give an empty interval, so the end is moved to 23:59 on
      // the same day. Seconds and milliseconds keep the start's values: a start at 08:15:30 gives
      // an end at 23:59:30.
      Calendar c = Calendar.getInstance();
      c.setTime(start);
      c.set(Calendar.HOUR_OF_DAY, 23);
      c.set(Calendar.MINUTE, 59);
      end = c.getTime();
    }

    return new Interval(start, end);

  }

  /**
   * Objects of top-level types come straight from the published state without calling the script.
   * For other types every discovery query is run, with typeObjectMap seeded from the top-level
   * object's type so the script can resolve parents through getObject; each query receives the map
   * the previous one returned. A failing query is logged and skipped unless it is a connection
   * error, which propagates.
   */
  @Override
  public Collection<AnObject> getAllObjects(AnObject topLevelObject, ObjectType type) {

    String tloName = topLevelObject == null ? "" : topLevelObject.getName();
    logger.trace(this + ": getAllObjects(" + tloName + ") : " + type);

    if (type.isTopLevel()) {
      Set<AnObject> ret = new HashSet<>();
      ret.addAll(publishedState.getObjects(type).values());
      return ret;
    }

    Map<String, AnObject> discoveredObjects = new HashMap<>();

    Map<String, Object> props = getDatasourceProps(topLevelObject, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {
      Map<String, Map<String, AnObject>> typeObjectMap = new HashMap<String, Map<String, AnObject>>();

      if (null != topLevelObject) {
        ObjectType objectType = topLevelObject.getType();
        // The published map is copied so objects the script adds do not change the published
        // state.
        typeObjectMap.put(objectType.getPath(), new HashMap<String, AnObject>(publishedState.getObjects(objectType)));
      }

      props.put("typeObjectMap", typeObjectMap);

      String tloPlatform = topLevelObject == null ? "" : topLevelObject.getPlatform() + ": ";

      // Queries are selected by type path and current schema.
      List<SqlQuery> queries = getModule().getQueryFile().getDiscoveryQueriesToExecute(type.getPath(), getSchema(), true);

      for (SqlQuery query : queries) {

        String qs = query.getSchema() == null ? "Any Schema" : query.getSchema();
        String description = this + ": Object-type (" + type.getPath() + ": " + query.getQueryName() + ": " + tloPlatform + qs + ") Discovery Query";
        String url = applyTemplate(getModule().getVelocityEngine(), query.getSql(), props, description);
        logger.debug(description + ": \"" + url + "\"");

        try {
          props.put("web_query", query);
          // A shallow snapshot: the row processor later compares instances by identity to find
          // objects this query created or replaced.
          Map<String, AnObject> beforeProcessing = new HashMap<>(discoveredObjects);
          discoveredObjects = script.getObjectList(type, query.getQueryName(), qs, url, props, discoveredObjects);
          // web_query is visible to the script only during getObjectList.
          props.remove("web_query");

          if (query.getRowProcessor() != null && discoveredObjects != null) {
            applyRowProcessorToDiscoveredObjects(query, type, discoveredObjects, beforeProcessing);
          }
        } catch (Exception e) {
          logger.warn(this + ": Web datasource getObjectList script exception: " + e.toString());
          logger.debug("", e);

          if (e instanceof WebApiDatasourceException) {
            WebApiDatasourceException wde = (WebApiDatasourceException) e;
            if (wde.isConnectionError()) {
              throw wde;
            }
          }
        }
      }
    }

    return discoveredObjects.values();
  }

  private void dumpProperties(Map<String, Object> properties) {
    logger.debug("Properties: " + SafeLogUtils.describeKeys(properties));
  }

  /**
   * Runs every discovery query for the type in order, threading the accumulated object map through
   * the script. Row-processor results, kept on objects as the _row_processor_properties attribute,
   * are saved before and replayed after each query so objects the script rebuilds keep them. At
   * the end they are copied into properties and the attribute is removed. Objects without a
   * platform get UNKNOWN, and blank-named ones are dropped.
   */
  private void discoverObjectsAndProperties(ObjectType type, List<String> errors, Map<String, AnObject> discoveredObjects) {

    Map<String, Object> props = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {

      List<SqlQuery> queries = null;
      queries = getModule().getQueryFile().getDiscoveryQueriesToExecute(type.getPath(), getSchema(), true);

      // With no queries an error is recorded; the loop below does nothing, and only the cleanup
      // runs on the map passed in.
      if (queries.size() <= 0) {
        String typePathName = type.getPath();
        String msg = this + ": No object-type \"" + typePathName + "\" discovery queries are defined for schema: " + getSchema();
        errors.add(msg);
        logger.warn(msg);
      }

      for (SqlQuery query : queries) {

        String qs = query.getSchema() == null ? "Any Schema" : query.getSchema();
        String description = this + ": Object-type (" + type.getPath() + ": " + query.getQueryName() + ": " + qs + ") Discovery Query";
        String url = applyTemplate(getModule().getVelocityEngine(), query.getSql(), props, description);
        logger.debug(description + ": \"" + url + "\"");

        try {
          props.put("web_query", query);
          // Saved per map key before the script runs, because getObjectList may return new
          // AnObject instances that lack the attribute. Reapplying the values afterwards keeps
          // what earlier queries' row processors produced.
          Map<String, Map<String, Object>> savedRowProcessorProps = new HashMap<>();
          for (Map.Entry<String, AnObject> objEntry : discoveredObjects.entrySet()) {
            Map<String, Object> attrs = objEntry.getValue().getAttributes();
            if (attrs != null && attrs.containsKey("_row_processor_properties")) {
              @SuppressWarnings("unchecked")
              Map<String, Object> props2 = (Map<String, Object>) attrs.get("_row_processor_properties");
              savedRowProcessorProps.put(objEntry.getKey(), props2);
            }
          }

          Map<String, AnObject> beforeProcessing = new HashMap<>(discoveredObjects);
          discoveredObjects = script.getObjectList(type, query.getQueryName(), qs, url, props, discoveredObjects);
          props.remove("web_query");

          for (Map.Entry<String, Map<String, Object>> saved : savedRowProcessorProps.entrySet()) {
            AnObject obj = discoveredObjects.get(saved.getKey());
            if (obj != null) {
              Map<String, Object> props2 = saved.getValue();
              if (props2 != null) {
                for (Map.Entry<String, Object> prop : props2.entrySet()) {
                  obj.setProperty(prop.getKey(), prop.getValue());
                }
              }
            }
          }

          // This overload receives errors, so row-processor failures also appear among the refresh
          // errors.
          if (query.getRowProcessor() != null && discoveredObjects != null) {
            applyRowProcessorToDiscoveredObjects(query, type, discoveredObjects, beforeProcessing, errors);
          }
        } catch (Exception e) {
          // A failing query adds its exception text to errors and the next query still runs; only
          // connection errors abort the discovery.
          String msg = e.toString();
          errors.add(msg);
          logger.warn(this + ": Web datasource getObjectList script exception: " + msg);
          logger.debug("", e);

          if (e instanceof WebApiDatasourceException) {
            WebApiDatasourceException wde = (WebApiDatasourceException) e;
            if (wde.isConnectionError()) {
              throw wde;
            }
          }
        }
      }

      // Consolidation: each object's saved row-processor map is written into its properties and
      // the temporary attribute is removed, so it never reaches the published state.
      for (Map.Entry<String, AnObject> objEntry : discoveredObjects.entrySet()) {
        AnObject obj = objEntry.getValue();
        Map<String, Object> attrs = obj.getAttributes();
        if (attrs != null && attrs.containsKey("_row_processor_properties")) {
          @SuppressWarnings("unchecked")
          Map<String, Object> rowProcessorProps = (Map<String, Object>) attrs.get("_row_processor_properties");
          if (rowProcessorProps != null && !rowProcessorProps.isEmpty()) {
            for (Map.Entry<String, Object> prop : rowProcessorProps.entrySet()) {
              obj.setProperty(prop.getKey(), prop.getValue());
            }
          }
          attrs.remove("_row_processor_properties");
        }
      }

      // Cleanup
      Iterator<AnObject> it = discoveredObjects.values().iterator();
      while (it.hasNext()) {
        AnObject system = it.next();
        if (system.getPlatform() == null) {
          system.setPlatform(Platform.UNKNOWN);
        }

        // Names that are empty after trimming, such as a single space, are removed through the
        // iterator.
        if (system.getName().trim().length() == 0) {
          it.remove();
        }
      }
    }
  }

  /**
   * Maps each lower-cased column name to its index, then requires one column per type, from type
   * up to but not including the root, named after the lower-cased type name. Example: type b under
   * a under root needs columns b and a. A missing column adds a WARN message and throws
   * IllegalArgumentException, which the readers turn into an empty result. When typeNameColumns is
   * given, it receives the required names.
   */
  private void checkTypeColumnsExist (TableData table, ObjectType type, Metric metric, Map<String, Integer> columnPositions, Set<String> typeNameColumns)
  throws IllegalArgumentException {

    // Lower-casing makes the match case-insensitive; if two columns differ only in case, the later
    // index wins.
    for (int index = 0; index < table.getColumnCount(); index++) {
      String columnName = table.getColumnName(index).toLowerCase();
      columnPositions.put(columnName, index);
    }

    // Make sure the type columns exist
    for (ObjectType t = type; !t.isRoot(); t = t.getParent()) {
      String typeName = t.getName().toLowerCase();

      if (null != typeNameColumns) {
        typeNameColumns.add(typeName);
      }

      if (columnPositions.get(typeName) == null) {
        String msg = "Error processing query for metric " + metric.getName() + ".  Metric does not return a required type column: " + typeName;
        addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
        logger.warn(msg);
        throw new IllegalArgumentException(msg);
      }
    }
  }

  /**
   * Joins the row's type-column values root-first: walking from type upward, each value is
   * prepended. Example: type b under a with row values a=x and b=y builds y, then x/y. Column
   * processors keyed by the type name are applied first; a processor failure is logged and the raw
   * value is kept.
   */
  private String buildObjectPathFromTableRow (List<Object> row, ObjectType type, Map<String, Integer> columnPositions, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {

    // The type column must be of the correct value.
    String objectPath = null;
    for (ObjectType t = type; !t.isRoot(); t = t.getParent()) {
      String typeName = t.getName().toLowerCase();

      // Be sure to apply column processors to the type columns.
      String colValue = (String) row.get(columnPositions.get(typeName));
      if (null != colProcs) {
        try {
          colValue = (String) applyProcessors(colValue, typeName, String.class, colProcs);
        } catch (Exception e) {
          logger.warn(this + ": Error applying column processor for " + typeName + " column value: " + colValue + ": " + e.getMessage());
          logger.debug("", e);
        }
      }

      if (objectPath == null) {
        objectPath = colValue;
      }
      else {
        objectPath = colValue + "/" + objectPath;
      }
    }
    return objectPath;
  }

  /**
   * Builds one Series per distinct object path in the rows, matched to the requested objects by
   * path. Each row adds a point at the timestamp's epoch milliseconds with the v value, optionally
   * passed through value processors. A row naming an unknown path gets a new instance-type object
   * and a warning. The result maps each series' object to its series after stats are updated.
   */
  private Map<AnObject, Data> readObjectSeriesArray (Metric metric, Interval ivl, Collection<AnObject> objects, TableData table, ObjectType type, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
    Map<AnObject, Data> ret = new HashMap<AnObject, Data>(objects.size());

    Map<String, Integer> columnPositions  = new HashMap<String, Integer>();

    try {
      // The column positions filled here are reused to build every row's path.
      checkTypeColumnsExist(table, type, metric, columnPositions, null);
    } catch (Exception e) {
      return ret;
    }

    int dateIndex   = table.getColumnNum(DATE_COLUMN);
    int valueIndex  = table.getColumnNum(VALUE_COLUMN);

    if (dateIndex < 0 || valueIndex < 0) {
      String msg = "Error processing query for metric " + metric.getName() + ".  Metric is defined as a series and must contain '" + DATE_COLUMN + "' and '" + VALUE_COLUMN + "' columns.";
      addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
      logger.warn(msg);
      return ret;
    }

    boolean applyVColProcs = columnProcessorsExist(colProcs, VALUE_COLUMN);

    String instanceName = ObjectType.INSTANCE.getName();
    // Unknown objects are typed with the instance child of type; if the hierarchy has none, one is
    // constructed with type as its parent.
    ObjectType instanceType = type.get(instanceName);
    if (null == instanceType) {
      instanceType = new ObjectType(instanceName, type);
    }

    List<Date> problemDates = new ArrayList<>();
    Map<String, Series> objectPathNameToSeries = new HashMap<String, Series>();
    // Rows are matched to requested objects through these paths, so the path built from a row must
    // equal the one buildPathsToObjects produced.
    Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);

    for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
      List<Object> row = table.getAt(rowIndex);

      String objectPath = buildObjectPathFromTableRow (row, type, columnPositions, colProcs);

      Series series = objectPathNameToSeries.get(objectPath);
      if (series == null) {
        series = new Series(metric.getName());

        AnObject o =  objectPathNameToObject.get(objectPath);
        if (o == null) {
          logger.warn(this + ": Unexpected object returned getting data for " + metric.getPath() + ": " + objectPath + ": Please check the query qualifiers");
          o = new AnObject(objectPath, instanceType);
          objectPathNameToObject.put(objectPath, o);
        }
        series.setObject(o);
        // The XYSeries sorts by x and does not allow duplicate x values; addPointToXYSeries
        // handles each point and collects problem dates, which are logged once after the loop.
        series.setValuesNoUpdate(new XYSeries(objectPath, true, false));
        series.setMetric(metric);
        series.setInterval(ivl);
        series.setUnits(metric.getUnits());
        objectPathNameToSeries.put(objectPath, series);
      }

      XYDataItem dataItem = null;
      Date theDate  = (Date) row.get(dateIndex);
      Double value  = (Double) row.get(valueIndex);

      if (!applyVColProcs) {
        // Without value processors the raw value is used, null included. With processors,
        // readSeriesVal may return null, which drops the point.
        dataItem = new XYDataItem(Double.valueOf(theDate.getTime()), value);
      }
      else {
        dataItem = readSeriesVal (value, colProcs, theDate);
      }

      if (dataItem != null) {
        addPointToXYSeries(dataItem, series.getValues(), theDate, ivl, problemDates);
      }
    }

    logProblemDates(problemDates);

    for (Series s : objectPathNameToSeries.values()){
      s.updateStats();
      ret.put(s.getObject(), s);
    }

    return ret;
  }

  /**
   * Groups rows first by object path into a SeriesArray, then by instance name into one Series per
   * object-path and instance pair. Unknown paths get a new object of type itself, unlike the
   * single-series reader. Empty series are removed and stats updated before returning;
   * getObjectData flattens the result into one entry per SeriesArray object.
   */
  private MultiSeriesArray readObjectMultiSeriesArray (Metric metric, Interval ivl, Collection<AnObject> objects, TableData table, ObjectType type, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
    MultiSeriesArray ret = new MultiSeriesArray(metric != null ? metric.getName() : "");

    Map<String, Integer> columnPositions  = new HashMap<String, Integer>();

    try {
      checkTypeColumnsExist(table, type, metric, columnPositions, null);
    } catch (Exception e) {
      return ret;
    }

    int dateIndex     = table.getColumnNum(DATE_COLUMN);
    int valueIndex    = table.getColumnNum(VALUE_COLUMN);
    int instanceIndex = table.getColumnNum(INSTANCE_COLUMN);

    if (dateIndex < 0 || valueIndex < 0 || instanceIndex < 0) {
      String msg = "Error processing query for metric " + metric.getName() + ".  Metric is defined as a multi-series and must contain '" + DATE_COLUMN + "', '" + VALUE_COLUMN + "' and '" + INSTANCE_COLUMN + "' columns.";
      addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
      logger.warn(msg);
      return ret;
    }

    boolean valColProcExists = columnProcessorsExist(colProcs, VALUE_COLUMN);
    boolean instColProcExists = columnProcessorsExist(colProcs, INSTANCE_COLUMN);

    String instanceName = ObjectType.INSTANCE.getName();
    ObjectType instanceType = type.get(instanceName);
    if (null == instanceType) {
      instanceType = new ObjectType(instanceName, type);
    }

    List<Date> problemDates = new ArrayList<>();

    Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);

    Map<String, SeriesArray> objectPathNameToSeriesArray = new HashMap<String, SeriesArray>();
    Map<String, Series> instancePathToSeriesMap = new HashMap<String, Series>();

    for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
      List<Object> row = table.getAt(rowIndex);

      String objectPath = buildObjectPathFromTableRow (row, type, columnPositions, colProcs);

      SeriesArray seriesArray = objectPathNameToSeriesArray.get(objectPath);
      if (seriesArray == null) {
        seriesArray = new SeriesArray(metric.getName());

        AnObject o =  objectPathNameToObject.get(objectPath);
        if (o == null) {
          logger.warn(this + ": Unexpected object returned getting data for " + metric.getPath() + ": " + objectPath + ": Please check the query qualifiers");
          o = new AnObject(objectPath, type);
          objectPathNameToObject.put(objectPath, o);
        }
        seriesArray.setObject(o);
        seriesArray.setMetric(metric);
        seriesArray.setInterval(ivl);
        objectPathNameToSeriesArray.put(objectPath, seriesArray);
        ret.addItem(seriesArray);
      }

      String instance = (String) row.get(instanceIndex);
      // Instance names are trimmed before processors run, so values that differ only in
      // surrounding spaces share one series.
      instance = instance.trim();
      if (instColProcExists) {
        instance = (String) applyProcessors(instance, INSTANCE_COLUMN, String.class, colProcs);
      }

      // Keyed by path plus instance, so equal instance names under different objects stay
      // separate.
      String instancePath = objectPath + "/" + instance;
      Series series = instancePathToSeriesMap.get(instancePath);
      if (series == null) {
        series = new Series(instance);
        series.setObject(new AnObject(instance, instanceType, seriesArray.getObject()));
        // The XYSeries key is the object path, while the Series itself is named after the
        // instance.
        series.setValuesNoUpdate(new XYSeries(objectPath, true, false));
        series.setMetric(metric);
        series.setInterval(ivl);
        series.setUnits(metric.getUnits());
        instancePathToSeriesMap.put(instancePath, series);
        seriesArray.addItem(series);
      }

      XYDataItem dataItem = null;
      Date theDate  = (Date) row.get(dateIndex);
      Double value  = (Double) row.get(valueIndex);

      if (!valColProcExists) {
        dataItem = new XYDataItem(Double.valueOf(theDate.getTime()), value);
      }
      else {
        dataItem = readSeriesVal (value, colProcs, theDate);
      }

      if (dataItem != null){
        addPointToXYSeries(dataItem, series.getValues(), theDate, ivl, problemDates);
      }
    }

    logProblemDates(problemDates);

    ret.removeEmpties();
    ret.updateStats();

    return ret;
  }

  /**
   * Splits one result table into a TableData per object path. Column processors are applied in
   * place first and ts is renamed time. Each per-object table is named after the row's own
   * type-column value and keeps every column except the type columns, in original order. Unknown
   * paths get a new object of ObjectType.INSTANCE.
   */
  private Map<AnObject, Data> readObjectTableArray (Metric metric, Interval ivl, Collection<AnObject> objects, TableData table, ObjectType type, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {

    Map<AnObject, Data> ret = new HashMap<AnObject, Data>();

    Map<String, Integer> columnPositions  = new HashMap<String, Integer>();
    Set<String> typeNameColumns           = new HashSet<String>();

    try {
      checkTypeColumnsExist(table, type, metric, columnPositions, typeNameColumns);
    } catch (Exception e) {
      return ret;
    }

    // Column positions were recorded before this call; the rename only changes a name, so the
    // indexes stay valid.
    readTableData(metric.getName(), table, colProcs);

    Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);
    Map<String, TableData> objectPathNameToTableData = new HashMap<String, TableData>();

    for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
      List<Object> row = table.getAt(rowIndex);

      // No processors here: readTableData already applied them to the cells, including the type
      // columns, and applying them again would process those values twice.
      String objectPath = buildObjectPathFromTableRow (row, type, columnPositions, null);

      TableData objTable = objectPathNameToTableData.get(objectPath);
      if (objTable == null) {
        String name = (String) row.get(columnPositions.get(type.getName().toLowerCase()));
        objTable = new TableData(name, null);

        AnObject o =  objectPathNameToObject.get(objectPath);
        if (o == null) {
          logger.warn(this + ": Unexpected object returned getting data for " + metric.getPath() + ": " + objectPath + ": Please check the query qualifiers");
          o = new AnObject(objectPath, ObjectType.INSTANCE);
          objectPathNameToObject.put(objectPath, o);
        }
        objTable.setObject(o);
        objTable.setMetric(metric);
        objTable.setInterval(ivl);
        // Header of the per-object table: for type b under a, columns a, b, time and v become time
        // and v.
        for (int colIndex = 0; colIndex < table.getColumnCount(); colIndex++) {
          String colName = table.getColumnName(colIndex);
          if (typeNameColumns.contains(colName.toLowerCase())) {
            continue;
          }

          objTable.addColumn(colName, table.getColumnClass(colIndex));
        }
        objectPathNameToTableData.put(objectPath, objTable);
        ret.put(objTable.getObject(), objTable);
      }

      List<Object> newRow = new ArrayList<Object>();

      for (int colIndex = 0; colIndex < table.getColumnCount(); colIndex++) {
        String colName = table.getColumnName(colIndex);
        if (typeNameColumns.contains(colName.toLowerCase())) {
          continue;
        }

        newRow.add(row.get(colIndex));
      }
      objTable.addRow(newRow);
    }

    return ret;
  }

  /**
   * Builds one PropertyData per object path, whose props map lower-cased non-type column names to
   * each cell's string form. Null cells are skipped, and a later row for the same object
   * overwrites earlier values of the same column. Unknown paths get an untyped object.
   */
  private Map<AnObject, Data> readObjectPropertyArray(Metric metric, Interval ivl, Collection<AnObject> objects, TableData table, ObjectType type, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {

    Map<AnObject, Data> ret = new HashMap<AnObject, Data>();

    Map<String, Integer> columnPositions  = new HashMap<String, Integer>();
    Set<String> typeNameColumns           = new HashSet<String>();

    try {
      checkTypeColumnsExist(table, type, metric, columnPositions, typeNameColumns);
    } catch (Exception e) {
      return ret;
    }

    Map<String, AnObject> objectPathNameToObject         = buildPathsToObjects(objects);
    Map<String, PropertyData> objectPathNameToPropertyData = new HashMap<String, PropertyData>();

    for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
      List<Object> row = table.getAt(rowIndex);

      String objectPath = buildObjectPathFromTableRow (row, type, columnPositions, colProcs);

      PropertyData pd = objectPathNameToPropertyData.get(objectPath);
      if (pd == null) {
        pd = new PropertyData(metric.getName());

        AnObject o =  objectPathNameToObject.get(objectPath);
        if (o == null) {
          logger.warn(this + ": Unexpected object returned getting data for " + metric.getPath() + ": " + objectPath + ": Please check the query qualifiers");
          o = new AnObject(objectPath);
          objectPathNameToObject.put(objectPath, o);
        }

        pd.setObject(o);
        pd.setMetric(metric);
        pd.setInterval(ivl);
        objectPathNameToPropertyData.put(objectPath, pd);
        ret.put(o, pd);
      }

      for (int colIndex = 0; colIndex < table.getColumnCount(); colIndex++) {
        String columnName = table.getColumnName(colIndex).toLowerCase();
        if (typeNameColumns.contains(columnName)) {
          continue;
        }

        Object propValue = row.get(colIndex);

        if (null != propValue) {
          pd.getProps().put(columnName, propValue.toString());
        }
      }
    }

    return ret;
  }

  /**
   * Fetches one metric for many objects; a null or empty collection returns an empty map without
   * touching the script. Objects are grouped by platform, and getUniqueQueries maps each distinct
   * query text to the objects that need it, so each URL is fetched once. Each table is reshaped by
   * the metric's data type, or by the query's row processor when it has one. A connection error
   * moves the datasource to error and throws DatasourceException; any other failure becomes an
   * InterruptedException carrying the same message.
   */
  @Override
  public Map<AnObject, Data> getObjectData(Collection<AnObject> objects, ObjectType type, Metric metric, Interval ivl, Map<String, Object> props)
  throws InterruptedException {

    Map<AnObject, Data> ret = new HashMap<AnObject, Data>();

    if (null == objects || objects.isEmpty()) {
      return ret;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Retrieving object-data from datasource " + getName() + ", pri=" + getPriority());
      logger.trace("Interval = " + ivl);
    }

    // Caller properties are copied first and datasource properties are put over them, so the
    // datasource wins on a shared key. summary defaults to false only if neither supplied it.
    HashMap<String, Object> queryProps = new HashMap<String, Object>(props);
    queryProps.putAll(getDatasourceProps(null, ivl));
    if (!queryProps.containsKey("summary")) {
      queryProps.put("summary", "false");
    }
    // condition and bestFitInterval are helper objects placed where the rendered templates can
    // reach them.
    queryProps.put("condition", new SqlOptimizer(objects));
    queryProps.put("bestFitInterval", new BestFitInterval());

    WebApiScriptInterface script = getScriptInstance(this, queryProps, metric, ivl);

    if (null != script) {

      // The caller's objects are translated to this datasource's own objects before grouping.
      Collection<AnObject> queryObjects = toDatasourceSystems(objects);
      Map<Platform, Collection<AnObject>> objectsByPlatform = groupObjectsByPlatform(queryObjects);

      // Build unique queries
      String metricPath = metric.getPath();
      Map<String, Collection<AnObject>> uniqueSqlToObjects = new HashMap<String, Collection<AnObject>>();
      Collection<SqlQuery> uniqueQueries = getUniqueQueries(type, metricPath, objectsByPlatform, uniqueSqlToObjects);

      try {

        for (SqlQuery query : uniqueQueries) {

          // Looked up by query text, matching how uniqueSqlToObjects was keyed.
          Collection<AnObject> platformObjects = uniqueSqlToObjects.get(query.getSql());

          // Runs before rendering so the template sees type properties for this query's objects;
          // queryProps is shared across iterations.
          addTypeQueryProps(type, platformObjects, queryProps);

          String description = "get-object-data URL for " + metricPath;
          String url = applyTemplate(getModule().getVelocityEngine(), query.getSql(), queryProps, description).trim();

          if (logger.isTraceEnabled()) {
            logger.trace(this + ": " + description + " is\n" + url);
          }

          TableData table = script.getData(url, queryProps);

          // Thread.interrupted() clears the flag before throwing, so the interrupt is reported by
          // the exception rather than also being left set.
          if (Thread.currentThread().isInterrupted()) {
              Thread.interrupted();
              throw new InterruptedException("Reading Web datasource interrupted.");
          }

          if (logger.isTraceEnabled()) {
            logger.trace(this + ": Query returned " + table.getRowCount() + " data points.");
          }

          Class<? extends Data> d = metric.getDataType();

          logger.debug(this + ": Data type is " + d.getSimpleName());

          // A row processor takes precedence over the data type: the table is column-processed,
          // stamped with metric and interval, and handed whole to
          // processGetObjectMetricPostProcessor. Data types other than the four handled below add
          // nothing to the result.
          if (!StringUtils.isEmpty(query.getRowProcessor())) {

            readTableData(metric.getName(), table, query.getProcessors());
            table.setMetric(metric);
            table.setInterval(ivl);
            ret.putAll(processGetObjectMetricPostProcessor(table, metric, query.getRowProcessor(), queryProps, ivl));
          }
          else {
            if (d == Series.class) {
              ret.putAll(readObjectSeriesArray(metric, ivl, platformObjects, table, type, query.getProcessors()));
            }
            else
            if (d == SeriesArray.class) {
              // The multi-series result is flattened into one entry per object's SeriesArray.
              MultiSeriesArray a = readObjectMultiSeriesArray(metric, ivl, platformObjects, table, type, query.getProcessors());
              for (Data item : a.getItems()) {
                ret.put(item.getObject(), item);
              }
            }
            else
            if (d == TableData.class) {
              ret.putAll(readObjectTableArray(metric, ivl, platformObjects, table, type, query.getProcessors()));
            }
            else
            if (d == PropertyData.class) {
              ret.putAll(readObjectPropertyArray(metric, ivl, platformObjects, table, type, query.getProcessors()));
            }
          }

        }
      } catch (Exception e) {
        // A WebApiDatasourceException wrapped in InvocationTargetException is unwrapped, so its
        // connection flag is still checked.
        Throwable t = e;
        if (e instanceof InvocationTargetException) {
          t = e.getCause();
        }
        logger.warn(getName() + ": Unable to retrieve data for " + metricPath + ": " + t);

        if (logger.isTraceEnabled()) {
          logger.trace("", t);
        }

        // Check to see if we should mark this as inaccessible.
        if (t instanceof WebApiDatasourceException) {
          WebApiDatasourceException wde = (WebApiDatasourceException) t;
          if (wde.isConnectionError()) {
            String msg = this + ": Could not connect to datasource -> error";
            logger.error(msg);
            addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
            moveToState(Datasource.Status.error, true, null);
            scheduleRefreshTask(RefreshType.Inaccessible);
            throw new DatasourceException("could not connect during get-object-data()", this);
          }
        }

        // Every other failure, including the interruption thrown above, is rethrown as
        // InterruptedException carrying the original message.
        throw new InterruptedException(e.getMessage());
      }
    }

    return ret;
  }


  /**
   * Always throws: free-form SQL is not accepted by this datasource type.
   */
  @Override
  public Data getSqlData(String sql, Interval ivl, Map<String, Object> queryProps)
  throws InterruptedException {
    String msg = "The get-sql-data function is not supported for Web API datasources.";
    logger.error(this + ": " + msg);
    throw new DatasourceException(msg, this);
  }

  /**
   * Fetches an already-built URL: no template is rendered, and the script's TableData is returned
   * as is, with the interval set. Connection errors move the datasource to error and throw; any
   * other failure is logged and the method returns null.
   */
  @Override
  public Data getWebApiData(String metricUrl, Interval ivl, Map<String, Object> queryProps)
  throws InterruptedException {

    // A pending interrupt cancels the fetch before any request is made, and the flag is cleared.
    if (Thread.currentThread().isInterrupted()) {
        Thread.interrupted();
        throw new InterruptedException("Thread interrupted, data fetch cancelled.");
    }

    Data ret = null;

    // As in getObjectData, datasource properties override the caller's on a shared key.
    HashMap<String, Object> props = new HashMap<String, Object>(queryProps);
    props.putAll(getDatasourceProps(null, ivl, false));
    props.put("bestFitInterval", new BestFitInterval());

    if (logger.isTraceEnabled()) {
      logger.trace(this + ": Retrieving data, priority = " + getPriority());
      logger.trace(this + ": Interval = " + ivl);
      logger.trace(this + ": URL for getWebApiData is\n" + metricUrl);
    }

    if (!props.containsKey("summary")) {
      props.put("summary", "false");
    }

    WebApiScriptInterface script = getScriptInstance(this, props, null, ivl);

    if (null != script) {

      try {

        TableData table = script.getData(metricUrl, props);

        if (Thread.currentThread().isInterrupted()) {
          Thread.interrupted();
          throw new InterruptedException("Reading Web datasource interrupted.");
        }

        if (logger.isTraceEnabled()) {
          logger.trace(this + ": Query returned " + table.getRowCount() + " data points.");
        }

        ret = table;

      } catch (Exception e) {
        Throwable t = e;
        if (e instanceof InvocationTargetException) {
          t = e.getCause();
        }
        logger.warn(getName() + ": Unable to retrieve data for getWebApiData(" + metricUrl + "): " + t);

        if (logger.isTraceEnabled()) {
          logger.trace("", t);
        }

        // Check to see if we should mark this as inaccessible.
        if (t instanceof WebApiDatasourceException) {
          WebApiDatasourceException wde = (WebApiDatasourceException) t;
          if (wde.isConnectionError()) {
            String msg = this + ": Could not connect to datasource -> error";
            logger.error(msg);
            addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
            moveToState(Datasource.Status.error, true, null);
            scheduleRefreshTask(RefreshType.Inaccessible);
            throw new DatasourceException("could not connect during getWebApiData()", this);
          }
        }
      }
    }

    if (ret != null) {
      ret.setInterval(ivl);
    }

    return ret;
  }

  /**
   * The script's onDatasourceDelete hook runs before super.destroy, while the datasource's
   * properties can still be read; a script failure is logged and deletion continues.
   */
  @Override
  public void destroy () {

    Map<String, Object> props = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {
      try {
        script.onDatasourceDelete(props);
      } catch (Exception e) {
        logger.warn(this + ": Web datasource onDatasourceDelete script exception: " + e.toString());
        logger.debug("", e);
      }
    }

    super.destroy();
  }

  /**
   * The synchronous part of connecting: schema and dynamic properties are discovered here. Then
   * either a full background refresh builds state from scratch (forced, or nothing stored), or the
   * stored state is reused, the datasource goes connected at once, and a full refresh still runs
   * in the background. When forced, the kind of error decides which refresh is scheduled.
   */
  @Override
  public synchronized void connect(boolean force) throws DatasourceException, InterruptedException {
    super.connect(force);

    addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connecting"));

    try {

      setSchema(discoverSchema());
      setDynamicProperties(discoverDynamicProperties());

      // super.connect may already have moved the datasource to error, in which case no refresh
      // starts.
      if (getStatus() != Status.error) {
        DatasourceState datasourceState = getDatasourceState();

        if (force || datasourceState.isEmpty()) {
          // Passing inactive as the old status makes the refresh skip the schema discovery just
          // done.
          refresh(force, Status.inactive, true);
        } else { // This is when force = false && state isn't empty
          cachedValidState = datasourceState;

          // The stored state may name types the hierarchy no longer has; their objects are
          // dropped.
          for (ObjectType type : getDeletedTypes(cachedValidState)) {
            cachedValidState.setObjects(type, null);
          }

          // Add all the metric support.
          for (ObjectType type : getModule().getObjectHierarchy()) {
            // Every type gets a non-null map so populateMetricSupport always receives one; a type
            // added after the state was saved starts empty.
            if (cachedValidState.getObjects(type) == null) {
              cachedValidState.setObjects(type, new HashMap<>());
            }

            populateMetricSupport(type, cachedValidState.getObjects(type));
          }

          moveToState(Status.connected, true, null);

          addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connected"));

          refresh(force, Status.inactive, true);
        }
      }
    } catch (InterruptedException ie) {
      throw ie;
    } catch (Exception e) {
      RefreshType reason = null;
      if (e instanceof WebApiDatasourceException) {
        // Connection errors during a system restore schedule NoData instead of Inaccessible.
        if (App.getSystemStatus().getStatus() == SystemStatus.Status.RESTORING) {
          reason = RefreshType.NoData;
        }
        else {
          reason = RefreshType.Inaccessible;
        }
        addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), "Connection error: " + e.getMessage()));
      }
      else
      if (e instanceof IllegalSchemaException) {
        reason = RefreshType.NoData;
        addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));
      }

      logger.error("Exception while trying to connect to datasource '" + getName() + "' - " + e.getLocalizedMessage());

      // Not forced: the datasource goes back to inactive and the failure is thrown to the caller.
      // Forced: it goes to error with a refresh scheduled for the chosen reason, which is null for
      // other exception types.
      if (!force) {
        moveToState(Status.inactive, true, null);
        throw new DatasourceException(e.getMessage(), e, this);
      }
      else {
        moveToState(Status.error, true, null);
        scheduleRefreshTask(reason);
      }
    }
  }

  /**
   * Tries the schema-discovery queries in order and keeps the first schema whose script check
   * returns true. A template or script failure for one schema is logged and the next is tried,
   * except connection errors, which propagate. No queries throws No schema defined; no match, or
   * no script, throws No schema detected.
   */
  protected String discoverSchema() throws IllegalSchemaException {

    List<SqlQuery> schemaQueries = getModule().getQueryFile().getSchemaDiscoveryQueries();

    if (schemaQueries.isEmpty()) {
      IllegalSchemaException ex = new IllegalSchemaException("");
      ex.setMessage(this + ": No schema defined.");
      throw ex;
    }

    String discoveredSchema = null;

    Map<String, Object> props = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {

      boolean validSchema = false;

      // The loop condition stops at the first valid schema, so a later query that would also match
      // is never run.
      for (Iterator<SqlQuery> iterator = schemaQueries.iterator(); !validSchema && iterator.hasNext();) {

        String url = null;
        SqlQuery query = iterator.next();
        String schema = query.getSchema();

        try {
          url = StringUtils.applyTemplate(getModule().getVelocityEngine(), props, "schema-discovery for " + schema, query.getSql().trim());
          logger.info(this + ": Schema Discovery for schema: " + schema + ": \"" + url + "\"");

          validSchema   = script.discoverSchema(schema, url, props);

          if (validSchema) {
            discoveredSchema = schema;
            logger.info(this + ": schema " + discoveredSchema + " was detected");
          }
        } catch (Exception e) {
          // A null url means the template itself failed, which is logged differently from a script
          // failure.
          if (null == url) {
            logger.warn(this + ": Error evaluating " + schema + " discoverSchema template");
          }
          else {
            logger.warn(this + ": schema " + schema + " discoverSchema script exception: " + e.getMessage());
            logger.debug("", e);
          }

          if (e instanceof WebApiDatasourceException) {
            WebApiDatasourceException wde = (WebApiDatasourceException) e;
            if (wde.isConnectionError()) {
              throw wde;
            }
          }
        }

      }
    }

    if (null == discoveredSchema) {
      IllegalSchemaException ex = new IllegalSchemaException("");
      ex.setMessage(this + ": No schema detected.");
      throw ex;
    }

    return discoveredSchema;
  }

  /**
   * Reads summary types from the first column of each row, as strings, into a set, so duplicates
   * collapse. A missing query gives an empty set. A non-connection script failure is logged and
   * returns whatever was collected, while connection errors propagate.
   */
  private Set<String> discoverSummaryTypes() throws InterruptedException {
    Set<String> ret = new HashSet<String>();

    String msg = "Summary-types: ";

    SqlQuery query = getModule().getQueryFile().getSummaryTypesQuery(getSchema());

    if (null == query) {
      logger.debug(this + ": " + msg + "Missing Query.");
      return ret;
    }

    String url = query.getSql().trim();

    Map<String, Object> props = getDatasourceProps(null, null, false);

    String description = "Summary-types query for " + this;
    url = applyTemplate(getModule().getVelocityEngine(), url, props, description);
    logger.debug(this + ": Summary-types Query: \"" + url + "\"");

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {

      try {
        TableData t = script.discoverSummaryTypes(url, props);

        if (t.hasData()) {
          for (int index = 0; index < t.getRowCount(); index++) {
            List<?> row = t.getRow(index);
            Object obj = row.get(0);
            if (null != obj) {
              ret.add(obj.toString());
            }
          }
        }

      } catch (Exception e) {
        logger.warn(this + ": Web datasource getSummaryTypes script exception: " + e.getMessage());
        logger.debug("", e);

        if (e instanceof WebApiDatasourceException) {
          WebApiDatasourceException wde = (WebApiDatasourceException) e;
          if (wde.isConnectionError()) {
            throw wde;
          }
        }
      }
    }

    logger.debug(this + ": " + msg + ret);

    return ret;
  }


  /**
   * Each datasource-property query's script call receives the map built so far and returns the
   * next one, so a later query can add to or override earlier values. A failing query leaves the
   * map as the previous query returned it; connection errors propagate.
   */
  protected Map<String, Object> discoverDynamicProperties() throws InterruptedException {

    Map<String, Object> dynamicProperties = new HashMap<String, Object>();

    List<SqlQuery> queries = getModule().getQueryFile().getDatasourcePropQueriesToExecute(getSchema(), true);

    if (queries.size() <= 0) {
      logger.debug(this + ": No datasource discovery queries are defined for schema: " +  getSchema());
    }
    else {
      Map<String, Object> props = getDatasourceProps(null, null, false);

      WebApiScriptInterface script = getScriptInstance(this, props, null, null);

      if (null != script) {

        for (SqlQuery query : queries) {
          String url = null;
          String schema = query.getSchema() == null ? "Any Schema" : query.getSchema();
          String description = "Datasource (" + query.getQueryName() + ": " + schema + ") Discovery Query";
          try {
            url = StringUtils.applyTemplate(getModule().getVelocityEngine(), props, "datasource property discovery for " + getName(), query.getSql().trim());
            logger.debug(this + ": " + description + ": \"" + url + "\"");

            dynamicProperties = script.getDatasourceProperties(query.getQueryName(), schema, url, props, dynamicProperties);
          } catch (Exception e) {
            if (null == url) {
              logger.warn(this + ": Error evaluating " + description + " template");
            }
            else {
              logger.warn(this + ": Web datasource getDatasourceProperties script exception: " + e.getMessage());
              logger.debug("", e);
            }

            if (e instanceof WebApiDatasourceException) {
              WebApiDatasourceException wde = (WebApiDatasourceException) e;
              if (wde.isConnectionError()) {
                throw wde;
              }
            }
          }
        }
      }
    }
    return dynamicProperties;
  }

  /**
   * One loader per module name, created on first request; the parent argument matters only then.
   */
  private static synchronized GroovyClassLoader getClassLoader (String moduleName, ClassLoader parent) {

    GroovyClassLoader classLoader = classLoaderMap.get(moduleName);

    if (null == classLoader) {
      classLoader = buildClassLoader(moduleName, parent);
      classLoaderMap.put(moduleName, classLoader);
    }

    return classLoader;
  }

  /**
   * Default imports let module scripts use the data classes, script interfaces, JSON simple types
   * and the logger without import statements. When lib/<module name> under the application home is
   * a directory, its jar files go on the compile classpath and the child-first MyGroovyClassLoader
   * is used; otherwise a plain GroovyClassLoader with the given parent is returned.
   */
  private static GroovyClassLoader buildClassLoader (String moduleName, ClassLoader parent) {

    // Make sure auto-imports work.
    CompilerConfiguration compConfig = new CompilerConfiguration();
    ImportCustomizer imports = new ImportCustomizer();
    imports.addStarImports("com.sl.surveyor.data");
    imports.addImports("com.sl.surveyor.data.source.WebApiScriptAdapter");
    imports.addImports("com.sl.surveyor.data.source.WebApiScriptInterface");
    imports.addImports("com.sl.surveyor.data.source.WebApiDatasourceException");
    imports.addImports("com.sl.surveyor.data.source.WebApiDatasource");
    imports.addImports("com.sl.surveyor.data.source.WebApiVMwareVimPortFactoryInterface");
    imports.addImports("com.sl.surveyor.data.source.Datasource.Status");
    imports.addImports("com.sl.surveyor.functions.ViewLogger");
    imports.addImports("com.sl.surveyor.utils.SurveyorAPI");
    imports.addImports("org.json.simple.JSONArray");
    imports.addImports("org.json.simple.JSONObject");
    imports.addImports("org.json.simple.parser.JSONParser");
    imports.addImports("org.apache.log4j.Logger");
    compConfig.addCompilationCustomizers(imports);

    File thirdPartyJarDir = new File(App.getAppHome(), "lib/" + moduleName);
    if (thirdPartyJarDir.exists() && thirdPartyJarDir.isDirectory()) {

      FileFilter jarFileFilter = new FileFilter() {
        public boolean accept(File file) {
          // Matches names ending in jar in any case, e.g. Foo.JAR; matching directories are
          // skipped by the isFile check below.
          return file.getName().toLowerCase().endsWith("jar");
        }
      };

      List<String> parts = new ArrayList<String>();
      for (File file: thirdPartyJarDir.listFiles(jarFileFilter)) {
        if (file.isFile()) {
          parts.add(file.getAbsolutePath());
        }
      }

      compConfig.setClasspathList(parts);

      MyGroovyClassLoader loader = new MyGroovyClassLoader(parent, compConfig);

      return loader;
    }

    // Without a jar directory the loader delegates parent-first as usual.
    return new GroovyClassLoader(parent, compConfig);
  }

  /**
   * Compile the script code and return the Class.
   *
   * @param code Script source code.
   * @param loader Web module class loader.
   * @param messages Used to report compilation errors.
   * @return The Class instance for the script source code.
   */
  @SuppressWarnings("unchecked")
  private static Class<? extends WebApiScriptInterface> compileCode (String code, GroovyClassLoader loader, List<String> messages) {
    // Only the SyntaxErrorMessage entries of a compilation failure are reported; other exception
    // types from parseClass propagate to the caller. With a null messages list, problems are
    // logged instead.
    Class<?> webModuleScriptClass = null;

    try {
      webModuleScriptClass = loader.parseClass(code);

      // Compiling is not enough: the class must implement WebApiScriptInterface, otherwise a
      // message is reported and null is returned.
      if (webModuleScriptClass != null && WebApiScriptInterface.class.isAssignableFrom(webModuleScriptClass)) {
        return (Class<? extends WebApiScriptInterface>) webModuleScriptClass;
      }

      String message = "The web module script must implement the interface " + WebApiScriptInterface.class.getSimpleName();
      if (null == messages) {
        logger.error(message);
      }
      else {
        messages.add(message);
      }

    } catch (MultipleCompilationErrorsException e) {
      for (Object message : e.getErrorCollector().getErrors()) {
        if (message instanceof SyntaxErrorMessage) {
          SyntaxException cause = ((SyntaxErrorMessage) message).getCause();
          if (null == messages) {
            logger.error(cause.getMessage());
          }
          else {
            messages.add(cause.getMessage());
          }
        }
      }
    }

    return null;
  }

  /**
   * Uses the public no-arg constructor. Access or instantiation failures are logged and return
   * null, which callers treat as having no script.
   */
  private static WebApiScriptInterface instantiateWebApiScript (Class<? extends WebApiScriptInterface> clazz) {

    WebApiScriptInterface script = null;

    try {
      script = clazz.newInstance();
    } catch (IllegalAccessException e) {
      logger.error("IllegalAccessException: Unable to access script class");
    } catch (InstantiationException e) {
      logger.error("InstantiationException: Script class must provide a no-arg constructor");
    }

    return script;
  }

  /**
   * Returns the module's shared script, creating it on first use: the cached instance, else the
   * cached class, else a compile of the module's function source. A new instance is cached before
   * onCreate runs, and an onCreate failure is only logged. Because one instance serves every
   * datasource of the module, per-call context reaches the script only through the web_ entries
   * this method writes into the caller's props map.
   */
  private static synchronized WebApiScriptInterface getScriptInstance (WebApiDatasource datasource, Map<String, Object> props, Metric metric, Interval interval) {

    String moduleName = datasource.getModule().getName();

    WebApiScriptInterface script = scriptMap.get(moduleName);

    if (null == script) {

      Class<? extends WebApiScriptInterface> clazz = scriptClassMap.get(moduleName);

      if (null == clazz) {
        String code = datasource.getModule().getFunctions();
        // Empty source logs an error and returns null. A failed compile caches nothing, so the
        // next call compiles again.
        if (null != code && !code.isEmpty()) {
          GroovyClassLoader loader = getClassLoader(moduleName, WebApiDatasource.class.getClassLoader());
          clazz = compileCode(code, loader, null);
        }
        else {
          logger.error("Module \"" + moduleName + "\": Empty Web Module Script");
        }

        if (null != clazz) {
          scriptClassMap.put(moduleName, clazz);
        }
      }

      if (null != clazz) {
        script = instantiateWebApiScript(clazz);
        if (null != script) {
          scriptMap.put(moduleName, script);

          try {
            script.onCreate(moduleName);
          } catch (Exception e) {
            logger.error("Web Module \"" + moduleName + "\" Script creation notification error: " + e.getMessage());
            logger.debug("", e);
          }
        }
      }
    }

    // The caller's map is modified in place; metric and interval may be null, as they are for the
    // discovery calls.
    if (null != script) {
      props.put("web_datasource", datasource);
      props.put("web_logger", logger);
      props.put("web_viewLogger", ViewLogger.get());
      props.put("web_metric", metric);
      props.put("web_interval", interval);
      props.put("web_surveyorAPI", new SurveyorAPI());
    }

    return script;
  }

  /**
   * Compiles candidate source with the module's loader, reporting problems into messages. On
   * success the cached instance is removed (its onRemove hook runs) and the new class is cached,
   * so the next getScriptInstance builds an instance from it. Compilation runs outside the class
   * lock; only the swap is synchronized. Empty source adds a message and returns false.
   */
  public static boolean validateScript (String moduleName, String script, List<String> messages) {

    boolean status = false;

    if (null != script && !script.isEmpty()) {
      GroovyClassLoader loader = getClassLoader(moduleName, WebApiDatasource.class.getClassLoader());
      final Class<? extends WebApiScriptInterface> clazz = compileCode(script, loader, messages);

      if (null != clazz) {
        status = true;

        synchronized (WebApiDatasource.class) {
          clearScript(moduleName);
          scriptClassMap.put(moduleName, clazz);
        }
      }
    }
    else {
      messages.add("Web module script is empty.");
    }

    return status;
  }

  /**
   * Removes the cached instance, calling its onRemove hook with failures only logged, and removes
   * the cached class, so the next getScriptInstance compiles the module's source again. The class
   * loader stays cached.
   */
  public static synchronized void clearScript (String moduleName) {
    logger.debug("Removing cached script instance for Module: " + moduleName);
    WebApiScriptInterface script = scriptMap.remove(moduleName);

    if (null != script) {
      try {
        script.onRemove(moduleName);
      } catch (Exception e) {
        logger.error("Web Module \"" + moduleName + "\" Script removal notification error: " + e.getMessage());
        logger.debug("", e);
      }
    }

    scriptClassMap.remove(moduleName);
  }

  /**
   * Compiles a small fixed Groovy class with the loader of a fixed module name, so that module's
   * lib jars supply the classes it imports, and keeps one instance of it. It runs only while the
   * factory is null; a compile failure logs syntax errors and leaves the factory null, so a later
   * call tries again.
   */
  public static void loadVMwareVimPortFactory () {

    if (null == vimPortFactory) {

      GroovyClassLoader loader = getClassLoader("VCM vSphere", WebApiDatasource.class.getClassLoader());

      String sourceCode =
          "import com.vmware.vim25.*;\n"
          + "\n"
          + "public class VimPortFactory implements WebApiVMwareVimPortFactoryInterface {\n"
          + "\n"
          + "  private static final VimService  _vimService = new VimService();\n"
          + "  private static final VimPortType _vimPort   = _vimService.getVimPort();\n"
          + "\n"
          + "  public VimPortFactory () { }\n"
          + "\n"
          + "  @Override\n"
          + "  public Object createVimPortType() {\n"
          + "    VimPortType vimPort = _vimService.getVimPort();\n"
          + "    return vimPort;\n"
          + "  }\n"
          + "}"
          ;

      Class<? extends WebApiVMwareVimPortFactoryInterface> clazz = null;

      try {
        logger.trace("Compiling VMware VimPortType factory object...");
        clazz = loader.parseClass(sourceCode);
        logger.trace("Compiling VMware VimPortType factory object...Complete");

      } catch (MultipleCompilationErrorsException e) {
        for (Object message : e.getErrorCollector().getErrors()) {
          if (message instanceof SyntaxErrorMessage) {
            SyntaxException cause = ((SyntaxErrorMessage) message).getCause();
            logger.error(cause.getMessage());
          }
        }
      }

      if (null != clazz) {

          try {
            logger.trace("Creating VMware VimPortType factory object...");
            vimPortFactory = clazz.newInstance();
            logger.trace("Creating VMware VimPortType factory object...Complete");
          } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException: Unable to access script class: " + e);
          } catch (InstantiationException e) {
            logger.error("InstantiationException: Script class must provide a no-arg constructor");
          }
        }
    }
  }

  /**
   * Drops the factory; the next load call compiles it again with the loader that is still cached.
   */
  public static void unloadVMwareVimPortFactory () {
      vimPortFactory = null;
  }

  /**
   * Asks the factory for a new port object on each call; returns null when the factory is not
   * loaded.
   */
  public static Object getVMwareVimPortType() {

    Object vimPortType = null;

    if (null != vimPortFactory) {
      vimPortType = vimPortFactory.createVimPortType();
    }

    return vimPortType;
  }

  /**
   * Processor maps are keyed by lower-cased column name, so a column named V is checked under v.
   */
  private boolean columnProcessorsExist(Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, String columnName) {
    boolean status = false;

    if (colProcs != null && !colProcs.isEmpty() && colProcs.get(columnName.toLowerCase()) != null) {
      status = true;
    }

    return status;
  }

  /**
   * Produces a point at the timestamp's epoch milliseconds with the processed value. A null date
   * or a processor failure returns null, which makes callers skip the point.
   */
  private XYDataItem readSeriesVal (Double value, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, Date theDate) {
    XYDataItem dataItem = null;
    if (theDate != null) {
      try {
        Double val  = (Double) applyProcessors(value, VALUE_COLUMN, Double.class, colProcs);
        dataItem = new XYDataItem(Double.valueOf(theDate.getTime()), val);
      } catch (Exception e) {
        logger.warn(this + ": Error adding point: date=" + theDate + " val=" + value + ": " + e.getMessage());
      }
    }
    return dataItem;
  }

  /**
   * Single-object series for getDataDirectly: every row becomes a point in one XYSeries named
   * after the metric. Missing ts or v columns give an empty series and a WARN message.
   */
  private Series readSeries (Metric m, Interval ivl, TableData t, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
    Series ret = new Series(m != null ? m.getName() : "");
    ret.setUnits(m != null ? m.getUnits() : "");

    XYSeries xy = new XYSeries(ret.getName(), true, false);

    int dateIndex = t.getColumnNum(DATE_COLUMN);
    int valueIndex = t.getColumnNum(VALUE_COLUMN);

    if (dateIndex < 0 || valueIndex < 0) {
      String msg = "Error processing query for metric " + m.getName() + ".  Metric is defined as a series and must contain '" + DATE_COLUMN + "' and '" + VALUE_COLUMN + "' columns.";
      addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
      logger.warn(msg);
      return ret;
    }

    boolean applyColProcs = columnProcessorsExist(colProcs, VALUE_COLUMN);

    List<Date> problemDates = new ArrayList<Date>();
    for (int rowIndex = 0; rowIndex < t.getRowCount(); rowIndex++){
      List row = t.getAt(rowIndex);
      Date theDate = (Date) row.get(dateIndex);
      Double value = (Double) row.get(valueIndex);

      XYDataItem dataItem = null;

      if (!applyColProcs) {
        dataItem = new XYDataItem(Double.valueOf(theDate.getTime()), value);
      }
      else {
        dataItem = readSeriesVal (value, colProcs, theDate);
      }

      if (dataItem != null) {
        addPointToXYSeries(dataItem, xy, theDate, ivl, problemDates);
      }
    }

    logProblemDates(problemDates);

    ret.setSeries(xy);
    return ret;
  }

  /**
   * Single-object multi-series: rows are grouped by trimmed, processed instance name into Series
   * whose objects are instance children of sys. Empty series are removed and stats updated.
   */
  private SeriesArray readSeriesArray (Metric m, Interval ivl, AnObject sys, TableData t, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
    SeriesArray ret = new SeriesArray(m != null ? m.getName() : "");

    Map<String, Series> nameToSeries = new HashMap<String, Series>();
    int dateIndex = t.getColumnNum(DATE_COLUMN);
    int valueIndex = t.getColumnNum(VALUE_COLUMN);
    int instanceIndex = t.getColumnNum(INSTANCE_COLUMN);
    if (dateIndex < 0 || valueIndex < 0 || instanceIndex < 0) {
      String msg = "Error processing query for metric " + m.getName() + ".  Metric is defined as a multi-series and must contain '" + DATE_COLUMN + "', '" + VALUE_COLUMN + "' and '" + INSTANCE_COLUMN + "' columns.";
      addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
      logger.warn(msg);
      return ret;
    }

    boolean valColProcExists = columnProcessorsExist(colProcs, VALUE_COLUMN);
    boolean instColProcExists = columnProcessorsExist(colProcs, INSTANCE_COLUMN);

    List<Date> problemDates = new ArrayList<Date>();
    for (int rowIndex = 0; rowIndex < t.getRowCount(); rowIndex++){
      List row = t.getAt(rowIndex);
      Date theDate = (Date) row.get(dateIndex);
      Double value = (Double) row.get(valueIndex);
      String instance = (String) row.get(instanceIndex);

      XYDataItem dataItem = null;

      if (!valColProcExists) {
        dataItem = new XYDataItem(Double.valueOf(theDate.getTime()), value);
      }
      else {
        dataItem = readSeriesVal (value, colProcs, theDate);
      }

      instance = instance.trim();
      if (instColProcExists) {
        instance = (String) applyProcessors(instance, INSTANCE_COLUMN, String.class, colProcs);
      }

      // Series are keyed by the processed instance name, so processors that map two raw names to
      // one value merge their points.
      Series series = nameToSeries.get(instance);
      if (series == null) {
        series = new Series(instance);
        series.setValuesNoUpdate(new XYSeries(instance, true, false));
        series.setMetric(m);
        series.setInterval(ivl);
        series.setObject(new AnObject(instance, ObjectType.INSTANCE, sys));
        series.setUnits(m.getUnits());
        nameToSeries.put(instance, series);
        ret.add(series);
      }

      if (dataItem != null){
        addPointToXYSeries(dataItem, series.getValues(), theDate, ivl, problemDates);
      }
    }

    logProblemDates(problemDates);
    ret.removeEmpties();
    ret.updateStats();
    return ret;
  }

  /**
   * Processes the table in place and returns it: renames it, runs column processors cell by cell
   * with each column's declared class, then renames ts to time. Processors keyed ts still apply
   * because the rename comes after processing.
   */
  private TableData readTableData (String tableName, TableData t, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {

    t.setName(tableName);

    // Process columns
    for (int colIndex = 0 ; colIndex < t.getColumnCount() ; colIndex++) {
      String columnName = t.getColumnName(colIndex);
      if (columnProcessorsExist(colProcs, columnName)) {
        Class<?> colClass = t.getColumnClass(colIndex);
        for (int rowIndex = 0; rowIndex < t.getRowCount(); rowIndex++) {
          Object obj = t.getCell(rowIndex, colIndex);
          obj = applyProcessors(obj, columnName, colClass, colProcs);
          t.setCell(rowIndex, colIndex, obj);
        }
      }
    }

    int tsColumn = t.getColumnNum("ts");
    if (tsColumn != -1) {
        t.renameColumn(tsColumn, "time");
    }

    return t;
  }

  /**
   * Flattens every row into one property map keyed by lower-cased column name; a later row
   * overwrites an earlier value of the same column. Null cells are skipped, and a failing cell is
   * logged without stopping the rest.
   */
  private PropertyData readPropertyData (String propertyDataName, TableData t) {
    PropertyData ret = new PropertyData(propertyDataName);

    for (int rowIndex = 0; rowIndex < t.getRowCount(); rowIndex++) {
      for (int colIndex = 0 ; colIndex < t.getColumnCount() ; colIndex++) {
        try {
          String propName = t.getColumnName(colIndex).toLowerCase();
          Object propValue = t.getAt(rowIndex, colIndex);
          if (null != propValue) {
            ret.getProps().put(propName, propValue.toString());
          }
        } catch (Exception e) {
          logger.warn(e.getMessage());
          logger.debug("", e);
        }
      }
    }

    return ret;
  }

  /**
   * Fetches one metric for one top-level object. The object's platform selects the metric query;
   * with no matching query the method returns null before contacting the script. Result shaping
   * mirrors getObjectData but uses the single-object readers, and the result is stamped with
   * metric, interval and object. Connection errors move to error and throw DatasourceException;
   * other failures become InterruptedException.
   */
  @Override
  public Data getDataDirectly (AnObject tlo, Interval ivl, Metric metric, Map<String, Object> props)
  throws InterruptedException {

    if (Thread.currentThread().isInterrupted()) {
        Thread.interrupted();
        throw new InterruptedException("Thread interrupted, data fetch cancelled.");
    }

    Data ret = null;

    HashMap<String, Object> queryProps = new HashMap<String, Object>(props);
    queryProps.put("bestFitInterval", new BestFitInterval());

    if (logger.isTraceEnabled()) {
      logger.trace(this + ": Retrieving data, priority = " + getPriority());
      logger.trace(this + ": Interval = " + ivl);
    }

    // Datasource properties are put after the caller's, so they win on a shared key.
    queryProps.putAll(getDatasourceProps(tlo, ivl, false));
    if (!queryProps.containsKey("summary")) {
      queryProps.put("summary", "false");
    }

    // The platform name is all when the object has no platform. Otherwise it comes from this
    // datasource's stored object with the same type and lower-cased name.
    String platformStr = "all";
    if (tlo != null && tlo.getPlatform() != null) {
        platformStr = getObject(tlo.getType(), tlo.getName().toLowerCase()).getPlatform().getName();
    }

    Platform platform = getModule().getQueryFile().getPlatform(tlo.getType().getPath(), platformStr);
    String metricPath = metric.getPath();

    SqlQuery query = getModule().getQueryFile().getMetricQuery(tlo.getType().getPath(), platform, metricPath, getSchema());

    // Having no query for this type, platform, metric and schema is not an error: null is
    // returned.
    if (query == null) {
      if (logger.isTraceEnabled()) {
        logger.trace(this + ": No matching query for platform='" + platform + "', metric=" + metricPath);
      }
      return null;
    }

    WebApiScriptInterface script = getScriptInstance(this, queryProps, metric, ivl);

    if (null != script) {

      String description = "URL for " + metricPath;
      String url = applyTemplate(getModule().getVelocityEngine(), query.getSql(), queryProps, description).trim();

      if (logger.isTraceEnabled()) {
        logger.trace(this + ": " + description + " is\n" + url);
      }

      try {

        TableData table = script.getData(url, queryProps);

        if (Thread.currentThread().isInterrupted()) {
          Thread.interrupted();
          throw new InterruptedException("Reading Web datasource interrupted.");
        }

        if (logger.isTraceEnabled()) {
          logger.trace(this + ": Query returned " + table.getRowCount() + " data points.");
        }

        Class<? extends Data> d = metric.getDataType();

        logger.trace(this + ": Data type is " + d.getSimpleName());

        // Same precedence as getObjectData: a row processor handles the whole table, here through
        // processMetricPostProcessor with the object set on the table.
        if (!StringUtils.isEmpty(query.getRowProcessor())) {
            readTableData(metric.getName(), table, query.getProcessors());

            table.setMetric(metric);
            table.setInterval(ivl);
            table.setObject(tlo);
            ret = processMetricPostProcessor(table, metric, query.getRowProcessor(), queryProps, ivl);
        }
        else {
            if (d == Series.class) {
              ret = readSeries(metric, ivl, table, query.getProcessors());
            }
            else
            if (d == SeriesArray.class) {
              ret = readSeriesArray(metric, ivl, tlo, table, query.getProcessors());
            }
            else
            if (d == TableData.class) {
              ret = readTableData(metric.getName(), table, query.getProcessors());
            }
            else
            if (d == PropertyData.class) {
              ret = readPropertyData(metric.getName(), table);
            }
        }

      } catch (Exception e) {
        Throwable t = e;
        if (e instanceof InvocationTargetException) {
          t = e.getCause();
        }
        logger.warn(getName() + ": Unable to retrieve data for " + metricPath + ": " + t);

        if (logger.isTraceEnabled()) {
          logger.trace("", t);
        }

        // Check to see if we should mark this as inaccessible.
        if (t instanceof WebApiDatasourceException) {
          WebApiDatasourceException wde = (WebApiDatasourceException) t;
          if (wde.isConnectionError()) {
            String msg = this + ": Could not connect to datasource -> error";
            logger.error(msg);
            addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
            moveToState(Datasource.Status.error, true, null);
            scheduleRefreshTask(RefreshType.Inaccessible);
            throw new DatasourceException("could not connect during get-data()", this);
          }
        }

        throw new InterruptedException(e.getMessage());
      }
    }

    if (ret != null) {
        ret.setMetric(metric);
        ret.setInterval(ivl);
        ret.setObject(tlo);
    }

    return ret;
  }

  /**
   * Re-encodes the query string of a rendered URL. No ? leaves the URL unchanged, and so does a
   * trailing ? with nothing after it, since split drops trailing empties; more than one ? throws.
   * Each &-separated parameter needs an = after at least one character. The name is kept as is and
   * the value is UTF-8 form-encoded with + turned into %20. Example: q=a b&p=x/y becomes
   * q=a%20b&p=x%2Fy. Values must arrive unencoded: an existing %20 becomes %2520.
   */
  private String encodeQueryParameters(String url) throws Exception {
      String[] urlParts = url.split(Pattern.quote("?"));

      if (urlParts.length == 1) {
          return url;
      }

      if (urlParts.length <=0 || urlParts.length > 2) {
          throw new Exception("Invalid url parts:" + urlParts.length);
      }

      StringBuilder builder = new StringBuilder();
      builder.append(urlParts[0] + "?");

      int i = 0;
      String query = urlParts[1];
      String[] parameters = query.split("&");

      do {
          String parameter = parameters[i];
          int equalsIndex = parameter.indexOf('=');
          // An index of 0 (empty name) or -1 (no =) throws. Everything after the first = is the
          // value, so a=b=c keeps b=c as the value to encode.
          if (equalsIndex <= 0) {
              throw new Exception("Missing '=' for 'name=value' parameter.");
          }

          String name = parameter.substring(0,equalsIndex);
          String value = parameter.substring(equalsIndex + 1);

          builder.append(name + "=");

          try {
              builder.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
          } catch (UnsupportedEncodingException uee) {
              logger.warn("Unsupported encoding exception: " + uee);
              throw uee;
          }

          if (i < parameters.length -1) {
              builder.append("&");
          }

          i++;
      }while (i < parameters.length);

      return builder.toString();
  }

  /**
   * Any encoding or parsing failure is reported as a WebApiDatasourceException with the message
   * Malformed URL Error and the cause attached.
   */
  private URL getUrl (String url) throws WebApiDatasourceException {
    logger.trace(getName() + ": URL         : " + url);

    URL obj = null;
    String encodedUrl = null;
    try {
        encodedUrl = encodeQueryParameters(url);
        obj = new URL(encodedUrl);
    } catch (Exception urlEx) {
      throw new WebApiDatasourceException("Malformed URL Error", urlEx, this);
    }

    logger.trace(getName() + ": Encoded URL : " + encodedUrl);

    return obj;
  }

  /**
   * Direct connections use NO_PROXY. Otherwise proxy host must be a non-empty String and proxy
   * port an Integer in the properties; if either is missing, the call fails with a
   * WebApiDatasourceException carrying code -1.
   */
  private Proxy getProxy () throws WebApiDatasourceException {

    Proxy proxy = Proxy.NO_PROXY;

    if (proxyType != Proxy.Type.DIRECT) {

      String proxyHost = (String) getProperties().get("proxy host");
      Integer proxyPort = (Integer) getProperties().get("proxy port");

      if ((null != proxyHost) && !proxyHost.isEmpty() && (null != proxyPort)) {
        logger.trace(getName() + ": Using Proxy : " + proxyHost + ":" + proxyPort);
        proxy = new Proxy(proxyType, new InetSocketAddress(proxyHost, proxyPort));
      }
      else {
        String msg = getName() + ": Missing Proxy host and/or port setting";
        logger.error(msg);
        throw new WebApiDatasourceException(msg, this, -1);
      }
    }

    return proxy;
  }

  /**
   * Optional Integer properties in milliseconds. An absent value leaves the connection's default;
   * a negative one becomes 0, which HttpURLConnection treats as no timeout.
   */
  private void setTimeouts (HttpURLConnection con) {
    Integer connectTimeout = (Integer) getProperties().get("connect timeout");
    if (null != connectTimeout) {
      if (connectTimeout < 0) {
        logger.trace(getName() + ": URL connection timeout is negative. Reset to zero (infinite).");
        connectTimeout = 0;
      }

      logger.trace(getName() + ": Setting connect timeout: " + connectTimeout);
      con.setConnectTimeout(connectTimeout);
    }

    Integer readTimeout = (Integer) getProperties().get("read timeout");
    if (null != readTimeout) {
      if (readTimeout < 0) {
        logger.trace(getName() + ": URL read timeout is negative. Reset to zero (infinite).");
        readTimeout = 0;
      }

      logger.trace(getName() + ": Setting read timeout: " + readTimeout);
      con.setReadTimeout(readTimeout);
    }
  }

  /**
   * Adds a Basic Proxy-Authorization header only when a proxy is in use and both proxy user and
   * proxy password are non-empty. The user:password string is Base64-encoded from its bytes in the
   * platform default charset.
   */
  private void setProxyAuthorization (Proxy proxy, HttpURLConnection con) {
    if (proxy != Proxy.NO_PROXY) {

      String proxyUsername = (String) getProperties().get("proxy user");
      String proxyPassword = (String) getProperties().get("proxy password");

      if ((null != proxyUsername && !proxyUsername.isEmpty()) && (null != proxyPassword && !proxyPassword.isEmpty())) {
        logger.trace(getName() + ": Proxy User  : " + proxyUsername);

        String uname_pwd = proxyUsername + ":" + proxyPassword;
        String authString = "Basic " + Base64.getEncoder().encodeToString(uname_pwd.getBytes());

        logger.trace(getName() + ": Proxy authorization header configured.");
        con.setRequestProperty("Proxy-Authorization", authString);
      }
    }
  }

  /**
   * Applies to HTTPS only, and only when the static trust manager was built. The SSL context uses
   * the configured TLS version, or plain TLS if that version is unavailable, and its socket
   * factory replaces the connection's. Any failure is logged and the request goes ahead.
   */
  private void setTrustManager (HttpURLConnection con) {
    if ((null != trustManager) && (con instanceof HttpsURLConnection)) {
      try {
        logger.trace(getName() + ": Overridding Trust Manager for HTTPS connection.");

        String tlsVersion = App.getConfig().getTlsVersion();
        SSLContext sslContext = null;

        try {
          sslContext = SSLContext.getInstance(tlsVersion);
          logger.trace(getName() + ": Using TLS version: " + tlsVersion);
        } catch (Exception e) {
          logger.warn(getName() + ": TLS version " + tlsVersion + " not available, falling back to default TLS: " + e.getMessage());
          sslContext = SSLContext.getInstance("TLS");
        }

        String disableCert = (String) getProperties().get("disableCert"); 
        if (null != disableCert && "true".equals(disableCert)) {
          sslContext.init(null, new TrustManager[] { allTrustingTrustManager }, null);
          ((HttpsURLConnection) con).setHostnameVerifier(allTrustingHostNameVerifier);
        } else {
          // The combined manager accepts a chain the JVM default rejects if a certificate on its
          // verified path is in the secondary store.
          sslContext.init(null, new TrustManager[] { trustManager }, null);
        }

        ((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
      } catch (Exception e) {
        logger.error(getName() + ": Unable to set HTTPS trust manager.", e);
      }
    }
  }

  /**
   * Close failures are logged at debug and ignored, so a finally block never replaces the real
   * exception.
   */
  private void closeReader (Closeable reader) {
    if (null != reader) {
      try{
        reader.close();
      } catch (IOException ioe){
        logger.debug(getName() + ": Unable to close HttpURLConnection reader", ioe);
      }
    }
  }

  /**
   * Convenience GET that reads the body and accepts only status 200; a 204 response, for example,
   * throws a WebApiDatasourceException carrying 204.
   */
  public String getRemoteData(String url) throws WebApiDatasourceException{
    return makeRequest("GET", url, null, true, null, 200);
  }

  /**
   * Copies each entry with a non-null key and value into the request headers. An Authorization
   * entry, matched case-sensitively, is also stored privately under AUTH_PROPERTY_NAME and makes
   * the method return true, which tells getConnection not to add the saved token.
   */
  private boolean setRequestProperties (Properties properties, HttpURLConnection con) {
    boolean authPropertySet = false;
    if (null != properties) {

      for (Map.Entry<Object, Object> property : properties.entrySet()) {
        Object key = property.getKey();
        Object value = property.getValue();

        if (null != key && null != value) {
          String keyValue = key.toString();
          String stringValue = value.toString();

          con.setRequestProperty(keyValue, stringValue);

          if ("Authorization".equals(keyValue)) {
            authPropertySet = true;
            addPrivateProperty(AUTH_PROPERTY_NAME, stringValue);
          }
        }
      }
    }

    return authPropertySet;
  }

  private void closeWriter (OutputStream writer) {
    if (null != writer) {
      try {
        writer.close();
      } catch (IOException ioe) {
        logger.debug(getName() + ": Unable to close HttpURLConnection writer", ioe);
      }
    }
  }

  /**
   * Opens the connection but does not yet send the request. URL encoding, proxy, timeouts, proxy
   * authorization, TLS settings and headers are applied in that order, and for HTTPS the saved
   * Authorization token is added last when none was given. GET URLs are recorded in the query
   * history, and the elapsed setup time is added to the current view execution's query time. Open
   * failures become WebApiDatasourceException with code -1.
   */
  public HttpURLConnection getConnection (String method, String url, Properties properties) throws WebApiDatasourceException {
    long startTime = System.nanoTime();

    URL obj = getUrl(url);
    Proxy proxy = getProxy();

    try {
      HttpURLConnection connection = (HttpURLConnection) obj.openConnection(proxy);

      setTimeouts(connection);
      setProxyAuthorization(proxy, connection);
      setTrustManager(connection);

      boolean authPropertySet = setRequestProperties(properties, connection);

      // Last, see if we need to use authorization stored on a previous call.
      // We do this after setting properties because the property check will update auth token property.
      if (!authPropertySet && (connection instanceof HttpsURLConnection)) {
        String authtoken = (String) getPrivateProperty(AUTH_PROPERTY_NAME);
        if (null != authtoken) {
          logger.trace(getName() + ": Using Saved Authorization Token");
          connection.setRequestProperty("Authorization", authtoken);
        }
      }
      
      // For GET Request, we add the url query to history
      if ("GET".equalsIgnoreCase(method)) {
          addToSqlHistory(url, url);
      }

      // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5 ms, truncated to 2 when added to the
      // view execution.
      double connectionTime = Math.abs(System.nanoTime() - startTime) / 1000000.0;

      ViewExecution ve = ReportGenerator.getCurrentExec();
      if (ve != null) {
          ve.addQueryTime((long) connectionTime);
      }

      if (logger.isTraceEnabled()) {
        logger.trace(this + ": Connection time (in ms): " + connectionTime);
      }

      return connection;
    }
    catch (IOException ioe) {
      String message = "Connection Error";
      String ioeMessage = ioe.getMessage();
      if ((null != ioeMessage) && !ioeMessage.isEmpty()) {
        message = "\"" + message + ": " + ioeMessage + "\".";
      }

      throw new WebApiDatasourceException(message, ioe, this, -1);
    }
  }

  /**
   * Opens the connection and performs the request in one call; the connection-taking overload does
   * the reading and timing.
   */
  public String makeRequest (String method, String url, Properties properties, boolean readInput, String body, int validCode) throws WebApiDatasourceException {

    HttpURLConnection connection = getConnection(method, url, properties);

    return makeRequest(connection, method, readInput, body, validCode);
  }

  /**
   * Byte-array counterpart of makeRequest, for binary responses.
   */
  public byte[] makeByteArrayRequest(String method, String url, Properties properties, boolean readInput, String body, int validCode) throws WebApiDatasourceException {

      HttpURLConnection connection = getConnection(method, url, properties);

      return makeByteArrayRequest(connection, method, readInput, body, validCode);
  }

  /**
   * Sends the request and checks the status. A non-null body sets output mode; a non-empty one is
   * written as UTF-8 with Content-Length equal to its byte count, e.g. 2 for a single é. Returns
   * write plus wait time in nanoseconds. The status must equal validCode exactly, so a 201 fails
   * when 200 is expected.
   */
  private long performRequestOutput (HttpURLConnection connection, String method, String body, int validCode) throws IOException, WebApiDatasourceException{
    OutputStream writer = null;
    long requestTime = 0;
    try{
      logger.trace(getName() + ": Request Method: " + method);
      connection.setRequestMethod(method);

      if (null != body) {
        logger.trace(getName() + ": " + method + " Body: " + body);
        connection.setDoOutput(true);

        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        int bodyBytesLen = bodyBytes.length;

        if (bodyBytesLen > 0) {
          long startTime = System.nanoTime();

          connection.setRequestProperty("Content-Length", Integer.toString(bodyBytesLen));
          writer = new DataOutputStream(connection.getOutputStream());
          writer.write(bodyBytes);
          writer.flush();

          requestTime = Math.abs(System.nanoTime() - startTime);
        }
      }
      long startTime = System.nanoTime();
      // This call sends the request if nothing was written and waits for the response; its
      // duration is added to the write time.
      int responseCode = connection.getResponseCode();
      requestTime += Math.abs(System.nanoTime() - startTime);
      logger.trace(getName() + ": Response: " + responseCode);

      if (responseCode != validCode){
        String responseMessage = responseCode + " " + connection.getResponseMessage();
        throw new WebApiDatasourceException(responseMessage, this, responseCode);
      }

    } finally{
      closeWriter(writer);
    }

    return requestTime;
  }

  /**
   * Performs the request and, if readInput is set, reads the body as UTF-8 line by line. Lines are
   * joined without separators, so a body of a, newline, b returns ab. IO time counts only the
   * waits for lines, not the appends. With readInput false the status is still checked and an
   * empty string is returned. IOExceptions become WebApiDatasourceException with code -1, and the
   * reader is always closed.
   */
  public String makeRequest (HttpURLConnection connection, String method, boolean readInput, String body, int validCode) throws WebApiDatasourceException {
    BufferedReader reader = null;
    try {

      long totalIOTime = performRequestOutput (connection, method, body, validCode);

      String response = "";

      if (readInput) {
        StringBuffer responseBuffer = new StringBuffer();
        String inputLine;
        long startTime = System.nanoTime();
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        while ((inputLine = reader.readLine()) != null) {
          totalIOTime += Math.abs(System.nanoTime() - startTime);
          responseBuffer.append(inputLine);
          startTime = System.nanoTime();
        }

        response = responseBuffer.toString();
      }

      // Total request and read time in nanoseconds is charged to the current view execution, if
      // there is one.
      ViewExecution ve = ReportGenerator.getCurrentExec();
      if (ve != null) {
          ve.addResultSetFetchTime(totalIOTime);
      }

      if (logger.isTraceEnabled()) {
        logger.trace(this + ": Total IO Query time (in ms): " + totalIOTime/1000000.0);
      }

      return response;

    } catch (IOException ioe){
      String message = "Connection Error";
      String ioeMessage = ioe.getMessage();
      if ((null != ioeMessage) && !ioeMessage.isEmpty()) {
        message = "\"" + message + ": " + ioeMessage + "\".";
      }
      throw new WebApiDatasourceException(message, ioe, this, -1);
    } finally {
      closeReader(reader);
    }
  }

  /**
   * Same flow as makeRequest but reads the whole body as bytes; returns null when readInput is
   * false.
   */
  public byte[] makeByteArrayRequest (HttpURLConnection connection, String method, boolean readInput, String body, int validCode) throws WebApiDatasourceException {
      InputStream reader = null;
      try {
          long totalIOTime = performRequestOutput (connection, method, body, validCode);

          byte[] response = null;

          if (readInput) {
              long startTime = System.nanoTime();
              reader = connection.getInputStream();
              response = IOUtils.toByteArray(reader);
              totalIOTime += Math.abs(System.nanoTime() - startTime);
          }

          ViewExecution ve = ReportGenerator.getCurrentExec();
          if (ve != null) {
            ve.addResultSetFetchTime(totalIOTime);
          }

          if (logger.isTraceEnabled()) {
            logger.trace(this + ": Total IO Query time (in ms): " + totalIOTime/1000000.0);
          }

          return response;

      } catch (IOException ioe) {
          String message = "Connection Error";
          String ioeMessage = ioe.getMessage();
          if ((null != ioeMessage) && !ioeMessage.isEmpty()) {
              message = "\"" + message + ": " + ioeMessage + "\".";
          }
          throw new WebApiDatasourceException(message, ioe, this, -1);
      } finally {
          closeReader(reader);
      }
  }

  /**
   * Reverses a leaf-first name list into a root-first path: c, b, a gives a/b/c. An empty list
   * returns null.
   */
  private String nameListToPath(List<String> names) {
    String ret = null;
    for (String name : names) {
        if (ret == null) {
            ret = name;
        } else {
            ret = name + "/" + ret;
        }
    }

    return ret;
  }

  /**
   * Finds or creates an object from leaf-first names, one name per level from objectType upward.
   * Objects are cached per type path under the lower-cased full path, so repeated rows share one
   * AnObject. A new object's parent is resolved recursively from the remaining names with the
   * parent type. Example: names n2, n1 for type T under S store n2 under key n1/n2 in T's map and
   * link it to n1, keyed n1 in S's map. An object found in the cache is returned without
   * relinking.
   */
  public AnObject getObject (List<String> names, ObjectType objectType, Map<String, Map<String, AnObject>> typeObjectMap) {

    String objectTypePathName = objectType.getPath();
    Map<String, AnObject> existingObjects = typeObjectMap.get(objectTypePathName);

    if (null == existingObjects) {
      existingObjects = new HashMap<String, AnObject>();
      typeObjectMap.put(objectTypePathName, existingObjects);
    }

    String namePath = nameListToPath(names);
    AnObject object = existingObjects.get(namePath.toLowerCase());

    if (object == null) {
      object = new AnObject(names.get(0), objectType);
      existingObjects.put(namePath.toLowerCase(), object);

      if (names.size() > 1) {
        object.setParent(getObject(names.subList(1,  names.size()), objectType.getParent(), typeObjectMap));
      }
    }
    return object;
  }

  /**
   * Runs the superclass transition first, then tells the script the old and new status; a failing
   * hook is only logged. Every call to moveToState, including those from refresh and connect,
   * reaches the script this way.
   */
  @Override
  protected synchronized void moveToState (Status newStatus, boolean asynch, List<String> errors) {
    Status oldStatus = getStatus();
    super.moveToState(newStatus, asynch, errors);

    Map<String, Object> props = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {
      try {
        script.stateChange(oldStatus, newStatus, props);
      } catch (Exception e) {
        logger.warn(this + ": Web datasource stateChange script exception: " + e.toString());
        logger.debug("", e);
      }
    }
  }

  /**
   * Returns false when there is no script or the hook throws.
   */
  private boolean checkScriptForFullRefresh() {
    boolean status = false;

    Map<String, Object> props = getDatasourceProps(null, null, false);

    WebApiScriptInterface script = getScriptInstance(this, props, null, null);

    if (null != script) {
      try {
        status = script.doFullRefresh(props);
      } catch (Exception e) {
        logger.warn(this + ": Web datasource doFullRefresh script exception: " + e.toString());
        logger.debug("", e);
      }
    }

    return status;
  }

  private boolean getMetricsUpdated() {
    return metricsUpdated;
  }

  /**
   * Public setter; during a full refresh the refresh loop reads and clears the flag once per
   * object type.
   */
  public void setMetricsUpdated(boolean metricsUpdated) {
    logger.debug(this + ": setMetricsUpdated(): " + metricsUpdated);

    this.metricsUpdated = metricsUpdated;
  }

  /**
   * Data from the superclass is passed through ensureInstancesAreSet before being returned.
   */
  @Override
  public Data getData (AnObject system, Interval ivl, Metric metric, Map<String, Object> props) throws InterruptedException {
      Data data = super.getData(system, ivl, metric, props);

      // Ensure instance objects are properly set for Series data
      data = ensureInstancesAreSet(data);

      return data;
  }

  /**
   * Gives every Series without an instance an INSTANCE object named after the series. A lone
   * Series is parented to its current object, while Series inside a SeriesArray are parented to
   * the array's object. MultiSeriesArray and any other Array recurse into their items. The
   * specific types are tested before Array, so they keep their own handling if they are also
   * Arrays. Returns the same data object, changed in place.
   */
  private Data ensureInstancesAreSet (Data data) {
      if (data == null) {
          return null;
      }

      // Handle Series - ensure instance is set if null
      if (data instanceof Series) {
          Series series = (Series) data;
          if (series.getInstance() == null && series.getName() != null) {
              // Create an INSTANCE object with the series name as the instance name
              AnObject anObject = series.getObject();
              if (anObject != null) {
                  // Applies only when the series has an object; otherwise the series is left
                  // untouched.
                  AnObject instance = new AnObject(series.getName(), ObjectType.INSTANCE, anObject);
                  series.setObject(instance);
                  if (logger.isTraceEnabled()) {
                      logger.trace("Set instance object for series: " + series.getName());
                  }
              }
          }
      }
      // Handle SeriesArray - process all series items
      else if (data instanceof SeriesArray) {
          SeriesArray seriesArray = (SeriesArray) data;
          AnObject anObject = seriesArray.getObject();

          List<Data> items = seriesArray.getItems();
          if (items != null) {
              for (Data item : items) {
                  if (item instanceof Series) {
                      Series series = (Series) item;
                      if (series.getInstance() == null && series.getName() != null) {
                          AnObject instance = new AnObject(series.getName(), ObjectType.INSTANCE, anObject);
                          series.setObject(instance);
                          if (logger.isTraceEnabled()) {
                              logger.trace("Set instance object for series in array: " + series.getName());
                          }
                      }
                  }
              }
          }
      }
      // Handle MultiSeriesArray - process all nested series arrays
      else if (data instanceof MultiSeriesArray) {
          MultiSeriesArray multiSeriesArray = (MultiSeriesArray) data;

          List<Data> items = multiSeriesArray.getItems();
          if (items != null) {
              for (Data item : items) {
                  // MultiSeriesArray contains SeriesArrays, recursively process
                  ensureInstancesAreSet(item);
              }
          }
      }
      // Handle other array types that might contain series
      else if (data instanceof Array) {
          Array array = (Array) data;
          List<Data> items = array.getItems();
          if (items != null) {
              for (Data item : items) {
                  ensureInstancesAreSet(item);
              }
          }
      }

      return data;
  }

  /**
   * Apply row processor to newly discovered objects to add dynamic properties.
   * 
   * The row processor is a Groovy script that can modify object properties 
   * based on a row processor result. The script receives the object's 
   * properties, objectType, and other contextual data as bindings.
   * 
   * @param query The SqlQuery containing the row processor script
   * @param discoveredObjects The objects discovered in this query execution (both new and existing)
   * @param beforeProcessing The objects as they were before row processor application
   */
  private void applyRowProcessorToDiscoveredObjects(
      SqlQuery query,
      ObjectType type,
      Map<String, AnObject> discoveredObjects,
      Map<String, AnObject> beforeProcessing) {
    // No error list is passed, so failures are only logged.
    applyRowProcessorToDiscoveredObjects(query, type, discoveredObjects, beforeProcessing, null);
  }

  /**
   * Runs the query's row processor on each object this query added or replaced, found by comparing
   * instances with beforeProcessing; objects carried over unchanged are skipped, so a processor
   * runs once per object instance. Each object's name, platform and non-null attributes become the
   * script's properties, and the returned action and properties are merged back. The returned
   * properties, minus system and platform, are saved in _row_processor_properties for
   * discoverObjectsAndProperties to replay. Failures are logged per object and added to errors
   * when given.
   */
  private void applyRowProcessorToDiscoveredObjects(
      SqlQuery query,
      ObjectType type,
      Map<String, AnObject> discoveredObjects,
      Map<String, AnObject> beforeProcessing,
      List<String> errors) {
    
    if (query.getRowProcessor() == null) {
      return;
    }

    logger.info(this + ": Applying row processor to " + discoveredObjects.size() + " discovered objects");

    // Identify new or modified objects
    Set<String> newOrModifiedKeys = new HashSet<>();
    for (String key : discoveredObjects.keySet()) {
      // Object is new or modified if:
      // 1. It didn't exist before, OR
      // 2. It's a different object instance than what existed before
      if (!beforeProcessing.containsKey(key) ||
          discoveredObjects.get(key) != beforeProcessing.get(key)) {
        // An object the script returned as a new instance under an existing key counts as
        // modified, even if its values match.
        newOrModifiedKeys.add(key);
      }
    }

    int processedCount = 0;

    // Iterate and conditionally remove ignored objects
    Iterator<Map.Entry<String, AnObject>> it = discoveredObjects.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, AnObject> entry = it.next();
      String key = entry.getKey();

      // Only process new or modified objects
      if (!newOrModifiedKeys.contains(key)) {
        continue;
      }

      AnObject obj = entry.getValue();

      try {
        // Build properties map: object info + object attributes
        Map<String, Object> properties = new HashMap<>();

        // Add essential object fields
        properties.put("system", obj.getName());
        // system and platform carry the name and platform name; attributes with the same keys
        // overwrite them.
        if (obj.getPlatform() != null) {
          properties.put("platform", obj.getPlatform().getName());
        }

        // Add all current attributes
        Map<String, Object> attributes = obj.getAttributes();
        if (attributes != null) {
          for (Map.Entry<String, Object> attr : attributes.entrySet()) {
            if (attr.getValue() != null) {
              properties.put(attr.getKey(), attr.getValue());
            }
          }
        }

        // The evaluator looks up the current object in discoveredObjects by its lower-cased,
        // trimmed name, so it finds the object only when the map keys follow that form.
        RowProcessorResult result = evaluateRowProcessor(
            query,
            properties,
            type,
            discoveredObjects,
            obj.getName()
        );

        // _ignore drops the object through the iterator, which keeps the iteration valid.
        if (result.getAction() == RowProcessorAction._ignore) {
          it.remove();
          continue;
        }

        Map<String, Object> modifiedProps = result.getProperties();

        // For _replace, clear all attributes first
        if (result.getAction() == RowProcessorAction._replace) {
          // _replace clears every attribute except aliases before the returned properties are
          // applied.
          Map<String, Object> existingAttrs = obj.getAttributes();
          if (existingAttrs != null) {
            // Clear all attributes except aliases
            for (String attrName : new ArrayList<>(existingAttrs.keySet())) {
              if (!attrName.equals("aliases")) {
                existingAttrs.remove(attrName);
              }
            }
          }
        }

        // Apply modified properties
        for (Map.Entry<String, Object> prop : modifiedProps.entrySet()) {
          String propName = prop.getKey();
          Object propValue = prop.getValue();

          // Handle special fields
          if (propName.equals("system")) {
            // 'system' field represents the object name
            if (propValue != null && !propValue.toString().equals(obj.getName())) {
              // Renaming changes only the object's name; its key in discoveredObjects stays as it
              // was.
              obj.setName(propValue.toString());
            }
            continue;
          } else if (propName.equals("platform")) {
            if (propValue != null) {
              // Try to find the platform
              Platform platform = null;
              if (propValue instanceof Platform) {
                platform = (Platform) propValue;
              } else {
                // A platform given by name is resolved through the query file for this type; an
                // unknown name leaves the platform unchanged.
                platform = getModule()
                    .getQueryFile()
                    .getPlatform(type.getPath(),
                                propValue.toString());
              }
              if (platform != null) {
                obj.setPlatform(platform);
              }
            }
            continue;
          }

          // Handle based on action
          if (result.getAction() == RowProcessorAction._add) {
            // _add: only add if property doesn't exist
            if (obj.getProperty(propName) == null) {
              // A property whose current value is null counts as absent and is filled.
              obj.setProperty(propName, propValue);
            }
          } else if (result.getAction() == RowProcessorAction._overwrite) {
            // _overwrite: only update if new value is not null
            if (propValue != null) {
              obj.setProperty(propName, propValue);
            }
          } else {
            // _update or _replace: standard overwrite
            obj.setProperty(propName, propValue);
          }
        }

        // Store row processor generated properties in a single _row_processor_properties attribute
        Map<String, Object> rowProcessorProps = new HashMap<>();
        // Values are copied as returned, nulls included; this map is what later queries and the
        // final consolidation write back into properties.
        for (Map.Entry<String, Object> prop : modifiedProps.entrySet()) {
          // Exclude system and platform as they're handled by name/platform fields
          if (!prop.getKey().equals("system") && !prop.getKey().equals("platform")) {
            rowProcessorProps.put(prop.getKey(), prop.getValue());
          }
        }
        obj.setAttribute("_row_processor_properties", rowProcessorProps);

        processedCount++;

      } catch (Exception e) {
        String msg = "Row processor error for object " + obj.getName() + ": " + e.getMessage();
        logger.warn(this + ": " + msg);
        logger.debug("", e);
        if (errors != null) {
          errors.add(msg);
        }
      }
    }

    logger.info(this + ": Row processor completed. Processed " + processedCount + " objects.");
  }

  /**
   * Special row processor application for test view that logs new attributes and changed attributes only.
   */
  private void applyRowProcessorToDiscoveredObjectsForTest(
      SqlQuery query,
      ObjectType type,
      Map<String, AnObject> discoveredObjects,
      ViewLogger viewLogger,
      java.util.concurrent.ConcurrentLinkedQueue<Object> messages) {
    
    // Test-view variant. It processes every object, not only new ones, writes results as
    // attributes rather than properties, and saves no _row_processor_properties. For each object
    // it reports the input row, the returned action, the changed keys and the final attribute
    // names to messages. The ViewLogger passed on collects the script's log output.
    if (query.getRowProcessor() == null || discoveredObjects == null) {
      return;
    }

    if (messages != null) {
      messages.add("DEBUG: Processing " + discoveredObjects.size() + " objects through row processor");
    }

    Iterator<Map.Entry<String, AnObject>> it = discoveredObjects.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, AnObject> entry = it.next();
      AnObject obj = entry.getValue();

      try {
        // Build properties map: object info + object attributes
        Map<String, Object> properties = new HashMap<>();

        // Add essential object fields
        properties.put("system", obj.getName());
        if (obj.getPlatform() != null) {
          properties.put("platform", obj.getPlatform().getName());
        }

        // Add all current attributes
        Map<String, Object> attributes = obj.getAttributes();
        if (attributes != null) {
          for (Map.Entry<String, Object> attr : attributes.entrySet()) {
            if (attr.getValue() != null) {
              properties.put(attr.getKey(), attr.getValue());
            }
          }
        }

        if (messages != null) {
          messages.add("------------------------------------------------");
          messages.add("row=" + properties);
        }

        // Clone properties for comparison
        Map<String, Object> origProps = new HashMap<>(properties);

        RowProcessorResult result = evaluateRowProcessor(
            query,
            properties,
            type,
            discoveredObjects,
            obj.getName(),
            viewLogger,
            messages
        );

        if (messages != null) {
          messages.add("return type=" + result.getAction());
        }

        if (result.getAction() == RowProcessorAction._ignore) {
          it.remove();
          continue;
        }

        Map<String, Object> modifiedProps = result.getProperties();

        // Identify changed attributes (new or modified values)
        if (messages != null) {
          // A key counts as changed when it is new with a non-null value or its value differs by
          // equals. Example: input system=a, x=1 and result system=a, x=2, y=3 report x=2 and y=3.
          Map<String, Object> changedProps = new HashMap<>();
          for (String key : modifiedProps.keySet()) {
            Object origValue = origProps.get(key);
            Object newValue = modifiedProps.get(key);
            // Include if new attribute or value has changed
            if ((origValue == null && newValue != null) ||
                (origValue != null && !origValue.equals(newValue))) {
              changedProps.put(key, newValue);
            }
          }
          messages.add("changed=" + changedProps);
        }

        // For _replace, clear all attributes first
        if (result.getAction() == RowProcessorAction._replace) {
          Map<String, Object> existingAttrs = obj.getAttributes();
          if (existingAttrs != null) {
            // Clear all attributes except aliases
            for (String attrName : new ArrayList<>(existingAttrs.keySet())) {
              if (!attrName.equals("aliases")) {
                existingAttrs.remove(attrName);
              }
            }
          }
        }

        // Apply modified properties
        for (Map.Entry<String, Object> prop : modifiedProps.entrySet()) {
          String propName = prop.getKey();
          Object propValue = prop.getValue();

          // Handle special fields
          if (propName.equals("system")) {
            // 'system' field represents the object name
            if (propValue != null && !propValue.toString().equals(obj.getName())) {
              obj.setName(propValue.toString());
            }
            continue;
          } else if (propName.equals("platform")) {
            if (propValue != null) {
              // Try to find the platform
              Platform platform = null;
              if (propValue instanceof Platform) {
                platform = (Platform) propValue;
              } else {
                platform = getModule()
                    .getQueryFile()
                    .getPlatform(type.getPath(),
                                propValue.toString());
              }
              if (platform != null) {
                obj.setPlatform(platform);
              }
            }
            continue;
          }

          // Handle based on action
          if (result.getAction() == RowProcessorAction._add) {
            // _add: only add if attribute doesn't exist
            if (obj.getAttribute(propName) == null) {
              // Unlike the discovery variant, this checks and sets attributes, so results show up
              // in the final attribute list reported below.
              obj.setAttribute(propName, propValue);
            }
          } else if (result.getAction() == RowProcessorAction._overwrite) {
            // _overwrite: only update if new value is not null
            if (propValue != null) {
              obj.setAttribute(propName, propValue);
            }
          } else {
            // _update or _replace: standard overwrite
            obj.setAttribute(propName, propValue);
          }
        }

        if (messages != null) {
          Map<String, Object> finalAttrs = obj.getAttributes();
          messages.add("  Final attributes: " + (finalAttrs != null ? finalAttrs.keySet() : "null"));
        }

      } catch (Exception e) {
        String msg = "Row processor error for object " + obj.getName() + ": " + e.getMessage();
        if (messages != null) {
          messages.add(msg);
        }
        logger.warn(this + ": " + msg);
        logger.debug("", e);
      }
    }
  }

  /**
   * Result of row processor evaluation containing both the modified properties
   * and the return action.
   */
  public static class RowProcessorResult {
    /**
     * Pairs the properties read back from the script's bindings with the action its result
     * selected; both are fixed at construction.
     */
    private final Map<String, Object> properties;
    private final RowProcessorAction action;

    public RowProcessorResult(Map<String, Object> properties, RowProcessorAction action) {
      this.properties = properties;
      this.action = action;
    }

    public Map<String, Object> getProperties() {
      return properties;
    }

    public RowProcessorAction getAction() {
      return action;
    }
  }

  /**
   * Evaluate a row processor script with context bindings
   *
   * The row processor script can access three types of variables:
   * 1. Special objects:
   *    - platforms: QueryFile providing access to Platform definitions
   *    - Discovered objects: Objects discovered in this query (e.g., existingMachines, existingMachine)
   *    - Datasource context: datasource_name, datasource_type, surveyor, logger
   *
   * 2. Return action constants (specify how to modify objects):
   *    - _add: Only add properties if they don't exist (default)
   *    - _overwrite: Add or overwrite only if new value is not null
   *    - _update: Always overwrite existing properties with new values
   *    - _replace: Replace all properties with new ones (clear existing except aliases, add new)
   *    - _ignore: Remove the object from discovered objects
   *
   * 3. Property bindings: All object properties as variables
   *
   * @param query The SqlQuery with the row processor script
   * @param properties Current object properties (name, platform, and all attributes)
   * @param objectType The ObjectType being processed
   * @param discoveredObjects Full set of discovered objects (for reference)
   * @param objectName Name of the object to look up in discoveredObjects
   * @return RowProcessorResult containing modified properties and the return action
   */
  public RowProcessorResult evaluateRowProcessor(
      SqlQuery query,
      Map<String, Object> properties,
      ObjectType objectType,
      Map<String, AnObject> discoveredObjects,
      String objectName) {
    // No view logger or message queue is passed, so script output goes to this class's logger.
    return evaluateRowProcessor(query, properties, objectType, discoveredObjects, objectName, null, null);
  }

  /**
   * Extended row processor evaluation with viewLogger and messages for test operations
   */
  public RowProcessorResult evaluateRowProcessor(
      SqlQuery query,
      Map<String, Object> properties,
      ObjectType objectType,
      Map<String, AnObject> discoveredObjects,
      String objectName,
      com.sl.surveyor.functions.ViewLogger viewLogger,
      java.util.concurrent.ConcurrentLinkedQueue<Object> messages) {
    // Default action is _add (only add new properties)
    RowProcessorAction action = RowProcessorAction._add;
    // Evaluates the row processor with fresh bindings, so nothing carries over between objects.
    // Without a processor, the input properties are returned with _add. A ScriptException is
    // logged and also returns the unchanged properties with _add; other exceptions reach the
    // caller. The result holds every original key that is still bound, with possibly changed
    // values, plus any new binding that is neither a context entry nor a name starting with an
    // underscore.
    Map<String, Object> modifiedProperties = new HashMap<>(properties);

    if (query == null || query.getRowProcessor() == null) {
      // No row processor defined, return properties with default action
      return new RowProcessorResult(modifiedProperties, action);
    }

    try {
      // One shared Groovy engine from the application; only the bindings are per call.
      ScriptEngine engine = App.getGroovyEngine();
      Bindings bindings = engine.createBindings();

      // Add special actions as constants: _ignore, _replace, etc.
      for (RowProcessorAction rpAction : RowProcessorAction.values()) {
        // Actions are bound first and properties after, so a property whose key equals an action
        // name hides that constant from the script.
        bindings.put(rpAction.name(), rpAction);
      }

      // Add all properties to the bindings
      bindings.putAll(properties);

      // Add objectType plural form of the discovered objects as a map
      bindings.put(objectType.getPluralName(), discoveredObjects);
      
      // Also add with just 's' appended
      if (objectType.getName().endsWith("y")) {
        // Types whose name ends in y are also bound under the name plus s, alongside the plural
        // name.
        bindings.put(objectType.getName() + "s", discoveredObjects);
      }

      // Add the specific object instance being processed
      AnObject existingObject = null;
      // Looked up by lower-cased, trimmed name; a null name or no match binds null.
      if (objectName != null) {
        existingObject = discoveredObjects.get(objectName.toLowerCase().trim());
      }
      // The binding name is existing plus the capitalized type name.
      String existingObjStr = "existing" + StringUtils.capitalize(objectType.getName());
      bindings.put(existingObjStr, existingObject);

      // Add QueryFile as 'platforms' so row processor can access platform methods
      bindings.put("platforms", getModule().getQueryFile());

      // Add logger for scripts to output debug messages
      // Use viewLogger if provided for test operations, otherwise use default logger
      bindings.put("logger", viewLogger != null ? viewLogger : logger);

      // Add datasource context information
      bindings.put("datasource_name", getName());
      bindings.put("datasource_type", "WebAPI");

    // Add surveyor API
    bindings.put("surveyor", new com.sl.surveyor.utils.SurveyorAPI());

      // Evaluate the row processor script
      Object evalResult = engine.eval(query.getRowProcessor(), bindings);

      // Collect any messages from viewLogger if provided
      if (viewLogger != null && messages != null) {
        // In test runs the ViewLogger is drained after each object, so its output lands in
        // messages next to that object's report.
        List<EventMessage> logMessages = viewLogger.pollAll();
        if (logMessages != null) {
          if (messages != null) {
            messages.add("DEBUG: ViewLogger has " + logMessages.size() + " messages");
          }
          for (EventMessage em : logMessages) {
            if (messages != null) {
              messages.add(em.getMessage());
            }
          }
        } else {
          if (messages != null) {
            messages.add("DEBUG: ViewLogger pollAll() returned null");
          }
        }
      }

      // Check if the result indicates a return action constant
      if (evalResult != null) {
        try {
          // valueOf matches action names exactly, so a result whose string form is an action name,
          // such as the string _update, selects that action; any other result, e.g. true, keeps
          // _add.
          action = RowProcessorAction.valueOf(evalResult.toString());
        } catch (Exception e) {
          // Not a special action constant, ignore
        }
      }

      // Extract back the modified properties
      modifiedProperties.clear();
      // Original keys are read back from the bindings, so assignments made by the script replace
      // the input values.
      for (String key : properties.keySet()) {
        if (bindings.containsKey(key)) {
          modifiedProperties.put(key, bindings.get(key));
        }
      }

      // Add any new properties added by the script (but not special objects or actions)
      for (Map.Entry<String, Object> entry : bindings.entrySet()) {
        // New keys defined by the script are added unless they are one of the context names bound
        // above or start with an underscore, which also excludes the action constants.
        String key = entry.getKey();
        // Skip special objects, objectType plural form, logger, and action constants
        if (!key.equals(objectType.getPluralName())
            && !key.equals(objectType.getName() + "s")
            && !key.equals(existingObjStr)
            && !key.equals("platforms")
            && !key.equals("logger")
            && !key.equals("datasource_name")
            && !key.equals("datasource_type")
            && !key.equals("surveyor")
            && !key.startsWith("_")) {
          modifiedProperties.put(key, entry.getValue());
        }
      }

    } catch (ScriptException e) {
      logger.warn(this + ": Row processor evaluation failed: " + e.getMessage());
      logger.debug("", e);
    }

    return new RowProcessorResult(modifiedProperties, action);
  }

  /**
   * Runs a single discovery query for diagnostics and writes progress, results and script log
   * output to messages, without changing datasource state. A null type runs it as a
   * datasource-property query; otherwise it runs as object discovery into a fresh map, with the
   * test row processor applied. The caller's queryProps map is extended in place, or created when
   * null. Failures are reported to messages and the log, never thrown.
   */
  public void executeDiscoveryQuery(SqlQuery query,
                                     Map<String, Object> queryProps,
                                     ObjectType type,
                                     java.util.concurrent.ConcurrentLinkedQueue<Object> messages) {
    try {
      if (queryProps == null) {
        queryProps = new HashMap<>();
      }

      queryProps.putAll(getDatasourceProps(null, null, false));

      String schema = query.getSchema() == null ? "Any Schema" : query.getSchema();
      String description = type == null
        ? "Datasource Property (" + query.getQueryName() + ": " + schema + ")"
        : "Object Discovery (" + type.getPath() + ": " + query.getQueryName() + ": " + schema + ")";

      if (messages != null) {
        messages.add("Executing: " + description);
      }
      logger.debug(this + ": " + description);

      String url = applyTemplate(getModule().getVelocityEngine(), query.getSql(), queryProps, description);

      if (messages != null) {
        messages.add("URL: " + url);
      }
      logger.debug(this + ": URL: " + url);

      // Create a ViewLogger capturing all output
      com.sl.surveyor.functions.ViewLogger viewLogger = com.sl.surveyor.functions.ViewLogger.getNew();
      // A fresh ViewLogger with everything enabled captures the script's output for this run.
      viewLogger.enableAll();

      WebApiScriptInterface script = getScriptInstance(this, queryProps, null, null);

      if (script == null) {
        String msg = "Error: Unable to get script instance for module " + getModule().getName();
        if (messages != null) {
          messages.add(msg);
        }
        logger.error(msg);
        return;
      }

      // Unlike the regular calls, the script here also receives web_messages, and web_viewLogger
      // replaces the shared logger set by getScriptInstance.
      queryProps.put("web_query", query);
      queryProps.put("web_viewLogger", viewLogger);
      queryProps.put("web_messages", messages);

      if (type == null) {
        Map<String, Object> result = script.getDatasourceProperties(
          query.getQueryName(), schema, url, queryProps, new HashMap<>()
        );
        if (messages != null) {
          messages.add("Success: Retrieved " + (result != null ? result.size() : 0) + " properties");
          if (result != null && !result.isEmpty()) {
            for (Map.Entry<String, Object> entry : result.entrySet()) {
              messages.add("  " + entry.getKey() + " = " + entry.getValue());
            }
          }
        }
      } else {
        Map<String, AnObject> discoveredObjects = script.getObjectList(
          type, query.getQueryName(), schema, url, queryProps, new HashMap<>()
        );

        // Apply row processor if defined
        if (query.getRowProcessor() != null && discoveredObjects != null && !discoveredObjects.isEmpty()) {
          if (messages != null) {
            messages.add("Applying row processor...");
          }
          applyRowProcessorToDiscoveredObjectsForTest(query, type, discoveredObjects, viewLogger, messages);
        }

        if (messages != null) {
          messages.add("Success: Discovered " + (discoveredObjects != null ? discoveredObjects.size() : 0) + " objects");
          if (discoveredObjects != null && !discoveredObjects.isEmpty()) {
            int count = 0;
            for (AnObject obj : discoveredObjects.values()) {
              messages.add("  " + obj.getName() + " (" + obj.getPlatform() + ")");
              // At most 100 objects are listed; 250 objects, for example, give 100 lines followed
              // by ... and 150 more.
              if (++count >= 100) {
                messages.add("  ... and " + (discoveredObjects.size() - count) + " more");
                break;
              }
            }
          }
        }
      }

      // Transfer all log messages to the messages queue
      if (viewLogger != null && messages != null) {
        // Appends whatever log output the row processor did not already drain per object.
        for (com.sl.surveyor.log.EventMessage logMsg : viewLogger.pollAll()) {
          messages.add(logMsg.getMessage());
        }
      }

      // The test-only entries are removed so a reused queryProps map does not carry them into
      // later calls.
      queryProps.remove("web_query");
      queryProps.remove("web_viewLogger");
      queryProps.remove("web_messages");

    } catch (Exception e) {
      String msg = "Error: " + e.getMessage();
      if (messages != null) {
        messages.add(msg);
      }
      logger.warn(this + ": " + msg);
      logger.debug("", e);
    }
  }
}
