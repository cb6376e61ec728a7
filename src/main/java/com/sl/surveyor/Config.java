package com.sl.surveyor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

/**
 * The application settings. They come from two property files in the app home:
 * application.properties holds the shipped defaults and built-in enums and intervals and is never
 * written; user.properties holds the user's settings and overrides the defaults. Every change is
 * written to user.properties at once. A missing or empty file counts as empty.
 * <p>
 * Enums are stored as {@code enum.name.<name>=<type>[:<object type path>]} with their values in
 * {@code enum.<name>.values}; intervals as {@code interval.<id>.name},
 * {@code interval.<id>.onlyskipnonbusiness}, {@code interval.<id>.start.<key>} and
 * {@code interval.<id>.end.<key>}. Intervals the user adds get numeric ids.
 * <p>
 * The HTTP ports and the application mode are set in memory only, for the running server.
 */
public class Config
{
	private static final Logger logger = Logger.getLogger(Config.class);

	private static final int MIN_ALLOWED_MB = 16;
	private static final int MAX_ALLOWED_MB = 16384;

	static final String ENUM_NAME_PREFIX = "enum.name.";
	static final String INTERVAL_PREFIX = "interval.";

	File appFile;
	File userFile;

	private final Properties appProps = new Properties();
	private final Properties userProps = new Properties();
	/** Application properties overlaid by user properties and in-memory settings; live. */
	private final Properties combined = new Properties();

	private int port;
	private int securePort;

	/**
	 * A configuration backed by the two files; changes are written to the user file.
	 */
	public Config(File appProps, File userProps) throws IOException
	{
		this.appFile = appProps;
		this.userFile = userProps;
		load(this.appProps, appProps);
		load(this.userProps, userProps);
		combine();
	}

	/**
	 * A configuration read from streams; the user stream may be null. Changes stay in memory.
	 */
	public Config(InputStream appProps, InputStream userProps) throws IOException
	{
		if (appProps != null)
		{
			this.appProps.load(appProps);
		}
		if (userProps != null)
		{
			this.userProps.load(userProps);
		}
		combine();
	}

	private static void load(Properties into, File f) throws IOException
	{
		if (f != null && f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				into.load(in);
			}
		}
	}

	private void combine()
	{
		combined.putAll(appProps);
		combined.putAll(userProps);
	}

	// ---------------------------------------------------------------------------------------
	// Generic access

	/**
	 * The application properties overlaid by the user properties: the live object, which reflects
	 * every later change.
	 */
	public Properties getCombinedProps()
	{
		return combined;
	}

	/**
	 * Sets a user property and writes it to user.properties. A null value removes the user's
	 * setting, so that the default applies again.
	 */
	public synchronized void setPropValue(String key, String value)
	{
		setUserValue(key, value);
		saveQuietly();
	}

	private void setUserValue(String key, String value)
	{
		if (value == null)
		{
			userProps.remove(key);
			String def = appProps.getProperty(key);
			if (def == null)
			{
				combined.remove(key);
			}
			else
			{
				combined.setProperty(key, def);
			}
		}
		else
		{
			userProps.setProperty(key, value);
			combined.setProperty(key, value);
		}
	}

	private String get(String key, String def)
	{
		String v = combined.getProperty(key);
		return v == null ? def : v.trim();
	}

	private int getInt(String key, int def)
	{
		String v = combined.getProperty(key);
		if (v == null || v.trim().length() == 0)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			logger.warn("Invalid number for " + key + ": " + v);
			return def;
		}
	}

	private long getLong(String key, long def)
	{
		String v = combined.getProperty(key);
		if (v == null || v.trim().length() == 0)
		{
			return def;
		}
		try
		{
			return Long.parseLong(v.trim());
		}
		catch (NumberFormatException e)
		{
			logger.warn("Invalid number for " + key + ": " + v);
			return def;
		}
	}

	private boolean getBoolean(String key, boolean def)
	{
		String v = combined.getProperty(key);
		return v == null || v.trim().length() == 0 ? def : Boolean.parseBoolean(v.trim());
	}

	// ---------------------------------------------------------------------------------------
	// Persistence

	private void saveQuietly()
	{
		try
		{
			save();
		}
		catch (IOException e)
		{
			logger.error("Could not write " + userFile, e);
		}
	}

	/**
	 * Writes the user properties to a temporary file next to user.properties, forces it to disk
	 * and renames it over user.properties, so that the file is never left half written.
	 */
	private void save() throws IOException
	{
		if (userFile == null)
		{
			return;
		}
		File dir = userFile.getAbsoluteFile().getParentFile();
		File tmp = File.createTempFile(userFile.getName(), ".tmp", dir);
		try
		{
			try (FileOutputStream out = new FileOutputStream(tmp))
			{
				userProps.store(out, null);
				out.getFD().sync();
			}
			try
			{
				Files.move(tmp.toPath(), userFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			}
			catch (AtomicMoveNotSupportedException e)
			{
				Files.move(tmp.toPath(), userFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		finally
		{
			tmp.delete();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Server

	public static int getMinAllowedMB()
	{
		return MIN_ALLOWED_MB;
	}

	public static int getMaxAllowedMB()
	{
		return MAX_ALLOWED_MB;
	}

	/**
	 * The raw data cache size, or null when none is configured.
	 */
	public Integer getCacheSizeInMB()
	{
		String v = combined.getProperty("cache.size.mb");
		if (v == null || v.trim().length() == 0)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(v.trim());
		}
		catch (NumberFormatException e)
		{
			logger.warn("Invalid cache.size.mb: " + v);
			return null;
		}
	}

	public void setCacheSizeInMB(int sizeInMB)
	{
		setPropValue("cache.size.mb", Integer.toString(sizeInMB));
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * The HTTPS port, 0 when the server has none.
	 */
	public int getSecurePort()
	{
		return securePort;
	}

	public void setSecurePort(int securePort)
	{
		this.securePort = securePort;
	}

	/**
	 * ("https", secure port) when all traffic is to be secure (secure.all) and there is a secure
	 * port, else ("http", port).
	 */
	public Pair<String, Integer> getProtocolAndPort()
	{
		if (getBoolean("secure.all", false) && securePort > 0)
		{
			return new Pair<String, Integer>("https", securePort);
		}
		return new Pair<String, Integer>("http", port);
	}

	/**
	 * The configured host name (host.name), else the name of the local host.
	 */
	public String getHostName() throws UnknownHostException
	{
		String host = get("host.name", "");
		return host.length() > 0 ? host : InetAddress.getLocalHost().getHostName();
	}

	public String getTlsVersion()
	{
		return get("tls.version", "TLSv1.2");
	}

	public String getAppInstallAdminPath()
	{
		return get("app.install.admin.path", "/surveyor/admin/index.zul");
	}

	public String getDashboardUrlPath()
	{
		return get("dashboard.url.path", "/surveyor/index.zul");
	}

	public String getAppHeadlessPath()
	{
		return get("app.headless.path", "/surveyor/das/index.zul");
	}

	public String getAppName()
	{
		return get("app.name", CurrentVersion.getProductName());
	}

	// ---------------------------------------------------------------------------------------
	// Application mode

	/**
	 * One of surveyor (the default), das, das_headless, cm, cm_headless.
	 */
	public String getAppMode()
	{
		return get("app.mode", "surveyor");
	}

	/**
	 * Switches the mode of the running application; not stored.
	 */
	public void setAppMode(String mode)
	{
		combined.setProperty("app.mode", mode);
	}

	public boolean isDas()
	{
		return getAppMode().startsWith("das");
	}

	public boolean isCapacityManagement()
	{
		return getAppMode().startsWith("cm");
	}

	public boolean isSurveyor()
	{
		return !isDas() && !isCapacityManagement();
	}

	public boolean isHeadless()
	{
		return getAppMode().endsWith("_headless");
	}

	public boolean isDevelopment()
	{
		return getBoolean("development", false);
	}

	// ---------------------------------------------------------------------------------------
	// Messaging and data service

	public boolean isMessagingSecondary()
	{
		return getBoolean("messaging.secondary", false);
	}

	/**
	 * The broker password, decrypted when it is stored encrypted ("ENC:" prefix); null when it
	 * cannot be decrypted.
	 */
	public String getMessagingBrokerPassword()
	{
		String pw = combined.getProperty("messaging.broker.password");
		if (pw != null && pw.startsWith("ENC:"))
		{
			try
			{
				return StringUtils.decryptUsingAes(pw);
			}
			catch (Exception e)
			{
				logger.error("Could not decrypt messaging.broker.password", e);
				return null;
			}
		}
		return pw;
	}

	/**
	 * The raw list of data service clients that are turned away, or null.
	 */
	public String getDisabledDataServiceClients()
	{
		return combined.getProperty("das.disabled.clients");
	}

	public Collection<String> getDisabledDataServiceClientsList()
	{
		List<String> ret = new ArrayList<String>();
		String v = getDisabledDataServiceClients();
		if (v != null)
		{
			for (String s : v.split(","))
			{
				if (s.trim().length() > 0)
				{
					ret.add(s.trim());
				}
			}
		}
		return ret;
	}

	/**
	 * Whether the application is reached through the data service front end, whose URLs carry no
	 * port.
	 */
	public boolean isDataServiceEnabled()
	{
		return getBoolean("dataservice.enabled", false);
	}

	public void setRefreshStartTime(String time)
	{
		setPropValue("das.refresh.start.time", time);
	}

	/**
	 * The time of day ("H:mm") at which the daily datasource refresh starts, or null when unset.
	 */
	public String getRefreshStartTime()
	{
		return get("das.refresh.start.time", null);
	}

	public int getRunsTableKeepDays()
	{
		return getInt("das.runs.keep.days", 90);
	}

	public int getRunWorkTableKeepDays()
	{
		return getInt("das.runwork.keep.days", 30);
	}

	public String getAMDBDatasourceName()
	{
		return get("das.amdb.datasource.name", "AMDB");
	}

	public String getTQAutoPredictDBDatasourceName()
	{
		return get("das.tqautopredict.datasource.name", "TQAutoPredictDB");
	}

	/**
	 * The key-ring account that each generated AutoPredict policy instance carries.
	 */
	public String getAutoPredictKringUser()
	{
		return get("das.autopredict.kring.user", "autopredict");
	}

	public String getAutoPredictKringPassword()
	{
		return get("das.autopredict.kring.password", "password");
	}

	public String getAppDBDatasourceName()
	{
		return get("das.appdb.datasource.name", "AppDB");
	}

	// ---------------------------------------------------------------------------------------
	// Internal database, housekeeping and backups

	/**
	 * The directory of the internal database, relative to the app home.
	 */
	public String getInternalDBName()
	{
		return get("internal.db.name", "surveyordb");
	}

	public String getInternalDBViewerUser()
	{
		return get("internal.db.viewer", "viewer");
	}

	/**
	 * Hours a generated chart file is kept.
	 */
	public int getChartFileLifetime()
	{
		return getInt("chart.file.lifetime.hours", 2);
	}

	/**
	 * Days finished jobs are kept; 0 or less keeps them all.
	 */
	public int getJobPersist()
	{
		return getInt("job.persist.days", 30);
	}

	/**
	 * Seconds from now to the next meta-group generation time (metagroup.generation.time, HH:mm).
	 */
	public int getMetaGroupGenerationDelay(Calendar now)
	{
		return secondsUntil(get("metagroup.generation.time", "01:00"), now);
	}

	/**
	 * Seconds between meta-group generations.
	 */
	public int getMetaGroupGenerationPeriod()
	{
		return getInt("metagroup.generation.period", 86400);
	}

	/**
	 * Seconds from now to the next backup time (backup.time, HH:mm).
	 */
	public int getBackupInitialDelay(Calendar now)
	{
		return secondsUntil(get("backup.time", "02:00"), now);
	}

	/**
	 * Hours between backups.
	 */
	public int getBackupPeriod()
	{
		return getInt("backup.period", 24);
	}

	/**
	 * The backup directory as configured; a relative one is relative to the app home.
	 */
	public String getBackupDir()
	{
		return get("backup.dir", "backups");
	}

	public int getBackupKeepDays()
	{
		return getInt("backup.keep.days", 14);
	}

	public boolean isBackupEnabled()
	{
		return getBoolean("backup.enabled", true);
	}

	/**
	 * Seconds from now until the next time of day hh:mm, today if it is still ahead, else
	 * tomorrow. An unreadable time counts as midnight.
	 */
	static int secondsUntil(String hhmm, Calendar now)
	{
		int hour = 0;
		int minute = 0;
		try
		{
			String[] parts = hhmm.trim().split(":");
			hour = Integer.parseInt(parts[0].trim());
			minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
		}
		catch (RuntimeException e)
		{
			logger.warn("Invalid time of day '" + hhmm + "', using 00:00");
		}
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (!next.after(now))
		{
			next.add(Calendar.DATE, 1);
		}
		return (int) ((next.getTimeInMillis() - now.getTimeInMillis()) / 1000);
	}

	// ---------------------------------------------------------------------------------------
	// Licence

	public String getInstallKey()
	{
		return combined.getProperty("install.key");
	}

	/**
	 * Stores the install key and makes sure it is on disk before returning.
	 * 
	 * @throws IOException when it could not be written; the setting is then unchanged
	 */
	public synchronized void setInstallKeyDurably(String key) throws IOException
	{
		if (userFile == null)
		{
			throw new IOException("This configuration is not backed by a file.");
		}
		String old = userProps.getProperty("install.key");
		setUserValue("install.key", key);
		try
		{
			save();
		}
		catch (IOException e)
		{
			setUserValue("install.key", old);
			throw e;
		}
	}

	/**
	 * The hardware id the licence is bound to, or null.
	 */
	public String getHardwareId()
	{
		String id = combined.getProperty("hardware.id");
		return id == null || id.trim().length() == 0 ? null : id.trim();
	}

	public String getInterMapperModuleName()
	{
		return get("intermapper.module.name", "InterMapper");
	}

	// ---------------------------------------------------------------------------------------
	// User interface and views

	public boolean getViewApplyStyleCSS()
	{
		return getBoolean("view.apply.style.css", false);
	}

	public int getViewExecutionMessageLimit()
	{
		return getInt("view.execution.message.limit", 500);
	}

	/**
	 * The most objects a selector lists before it asks for a filter; null for no limit.
	 */
	public Integer getUIFilterLimit()
	{
		int limit = getInt("ui.filter.limit", 500);
		return limit > 0 ? Integer.valueOf(limit) : null;
	}

	public boolean getExitConfirm()
	{
		return getBoolean("exit.confirm", true);
	}

	/**
	 * "portrait" or "landscape".
	 */
	public String getPageOrientationDefault()
	{
		return get("page.orientation.default", "portrait");
	}

	/**
	 * The function palette categories, by name in alphabetical order, each with the name patterns
	 * (such as "chart*") of its functions: function.category.&lt;name&gt;=pattern,pattern.
	 */
	public Map<String, Collection<String>> getFunctionCategories()
	{
		Map<String, Collection<String>> ret = new TreeMap<String, Collection<String>>();
		String prefix = "function.category.";
		for (String key : combined.stringPropertyNames())
		{
			if (key.startsWith(prefix) && key.length() > prefix.length())
			{
				Collection<String> patterns = new ArrayList<String>();
				for (String p : combined.getProperty(key).split(","))
				{
					if (p.trim().length() > 0)
					{
						patterns.add(p.trim());
					}
				}
				ret.put(key.substring(prefix.length()), patterns);
			}
		}
		return ret;
	}

	public ChartImageQuality getChartImageQuality()
	{
		String q = get("chart.image.quality", ChartImageQuality.HIGH.name());
		try
		{
			return ChartImageQuality.valueOf(q.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			logger.warn("Invalid chart.image.quality: " + q);
			return ChartImageQuality.HIGH;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Publisher and mail

	/**
	 * The SMTP server from the mail.server.* settings; never null, but disabled while no host is
	 * set. A password stored encrypted ("ENC:") is decrypted.
	 */
	public EmailServer getSmtpServer()
	{
		String password = combined.getProperty("mail.server.password");
		if (password != null && password.startsWith("ENC:"))
		{
			try
			{
				password = StringUtils.decryptUsingAes(password);
			}
			catch (Exception e)
			{
				logger.error("Could not decrypt mail.server.password", e);
				password = null;
			}
		}
		String user = get("mail.server.user", "");
		String from = get("mail.server.from", "");
		return new EmailServer(get("mail.server.host", ""), getInt("mail.server.port", 25),
				user.length() == 0 ? null : user, password, from.length() == 0 ? null : from,
				getBoolean("mail.server.starttls", false), getBoolean("mail.server.ssl", false),
				getBoolean("mail.server.enabled", true));
	}

	/**
	 * Stores the SMTP server in the mail.server.* settings, the password encrypted; a null user,
	 * password or sender removes the setting.
	 */
	public synchronized void setSmtpServer(EmailServer server) throws Exception
	{
		setUserValue("mail.server.host", server.getHost());
		setUserValue("mail.server.port", Integer.toString(server.getPort()));
		setUserValue("mail.server.user", server.getUser());
		setUserValue("mail.server.password", server.getPassword() == null ? null : StringUtils.encryptUsingAes(server.getPassword()));
		setUserValue("mail.server.from", server.getFrom());
		setUserValue("mail.server.starttls", Boolean.toString(server.isStartTls()));
		setUserValue("mail.server.ssl", Boolean.toString(server.isSsl()));
		setUserValue("mail.server.enabled", Boolean.toString(server.isEnabled()));
		save();
	}

	public String getPublisherExportTarget()
	{
		return get("publisher.export.target", "");
	}

	/**
	 * A ReportTarget.ReportOption name.
	 */
	public String getPublisherExportDeliveryOption()
	{
		return get("publisher.export.delivery.option", "file");
	}

	/**
	 * A ReportTarget.Format constant name.
	 */
	public String getPublisherExportReportFormat()
	{
		return get("publisher.export.report.format", "html");
	}

	public String getPublisherExportFileName()
	{
		return get("publisher.export.file.name", "");
	}

	public String getPublisherServerShare()
	{
		return get("publisher.server.share", "");
	}

	public String getPublisherPublishingUrl()
	{
		return get("publisher.publishing.url", "");
	}

	/**
	 * Whether archived reports need a login.
	 */
	public boolean getPublisherArchivedReportLogin()
	{
		return getBoolean("publisher.archived.report.login", true);
	}

	// ---------------------------------------------------------------------------------------
	// Capacity management, KPI, service and VCM data sources

	public String getVcmMetricsApiModuleName()
	{
		return get("vcm.metricsapi.module.name", "VCM Metrics API");
	}

	public String getVcmMetricsApiDatasourceName()
	{
		return get("vcm.metricsapi.datasource.name", "VCM Metrics API");
	}

	public String getVcmMetricsApiDatasourceProtocol()
	{
		return get("vcm.metricsapi.datasource.protocol", "https");
	}

	public String getVcmMetricsApiDatasourceHost()
	{
		return get("vcm.metricsapi.datasource.host", "localhost");
	}

	public int getVcmMetricsApiDatasourcePort()
	{
		return getInt("vcm.metricsapi.datasource.port", 443);
	}

	/**
	 * Minutes between data points.
	 */
	public int getVcmMetricsApiDatasourceDataFrequency()
	{
		return getInt("vcm.metricsapi.datasource.data.frequency", 5);
	}

	public String getVcmMetricsApiDatasourceConnectionTestUrl()
	{
		return get("vcm.metricsapi.datasource.connection.test.url", "");
	}

	public String getVcmConfigurationModuleName()
	{
		return get("vcm.configuration.module.name", "VCM Configuration");
	}

	public String getVcmConfigurationDatasourceName()
	{
		return get("vcm.configuration.datasource.name", "VCM Configuration");
	}

	public String getVcmConfigurationDatasourceHost()
	{
		return get("vcm.configuration.datasource.host", "localhost");
	}

	public int getVcmConfigurationDatasourcePort()
	{
		return getInt("vcm.configuration.datasource.port", 5432);
	}

	public String getVcmConfigurationDatasourceDatabase()
	{
		return get("vcm.configuration.datasource.database", "configuration");
	}

	public String getVcmConfigurationDatasourceUser()
	{
		return get("vcm.configuration.datasource.user", "");
	}

	/**
	 * As stored; may be encrypted.
	 */
	public String getVcmConfigurationDatasourcePassword()
	{
		return get("vcm.configuration.datasource.password", "");
	}

	public String getServiceSqlPrefix()
	{
		return get("service.sql.prefix", "service");
	}

	public String getServiceModuleName()
	{
		return get("service.module.name", "Service");
	}

	public String getServiceDatasourceName()
	{
		return get("service.datasource.name", "Service");
	}

	public String getServiceDatasourceHost()
	{
		return get("service.datasource.host", "localhost");
	}

	public int getServiceDatasourcePort()
	{
		return getInt("service.datasource.port", 5432);
	}

	public String getServiceDatasourceDatabase()
	{
		return get("service.datasource.database", "service");
	}

	public String getServiceDatasourceUser()
	{
		return get("service.datasource.user", "");
	}

	/**
	 * As stored; may be encrypted.
	 */
	public String getServiceDatasourcePassword()
	{
		return get("service.datasource.password", "");
	}

	public String getKpiSqlPrefix()
	{
		return get("kpi.sql.prefix", "kpi");
	}

	public String getKpiModuleName()
	{
		return get("kpi.module.name", "KPI");
	}

	public String getKpiDatasourceName()
	{
		return get("kpi.datasource.name", "KPI");
	}

	public String getKpiDatasourceHost()
	{
		return get("kpi.datasource.host", "localhost");
	}

	public int getKpiDatasourcePort()
	{
		return getInt("kpi.datasource.port", 5432);
	}

	public String getKpiDatasourceDatabase()
	{
		return get("kpi.datasource.database", "kpi");
	}

	public String getKpiDatasourceUser()
	{
		return get("kpi.datasource.user", "");
	}

	/**
	 * As stored; may be encrypted.
	 */
	public String getKpiDatasourcePassword()
	{
		return get("kpi.datasource.password", "");
	}

	/**
	 * Comma list of the object property names that give a system's CPU count.
	 */
	public String getKpiEfficiencyPropertiesCpu()
	{
		return get("kpi.efficiency.properties.cpu", "");
	}

	/**
	 * Comma list of the object property names that give a system's memory size.
	 */
	public String getKpiEfficiencyPropertiesMemory()
	{
		return get("kpi.efficiency.properties.memory", "");
	}

	/**
	 * Seconds before the first inventory notification.
	 */
	public long getCapacityManagementApiNotificationDelay()
	{
		return getLong("cm.api.notification.delay", 60);
	}

	/**
	 * Seconds between inventory notifications.
	 */
	public long getCapacityManagementApiNotificationPeriod()
	{
		return getLong("cm.api.notification.period", 300);
	}

	public String getCapacityManagementApiPlansUrl()
	{
		return get("cm.api.plans.url", "");
	}

	public String getCapacityManagementApiAdminUrl()
	{
		return get("cm.api.admin.url", "");
	}

	// ---------------------------------------------------------------------------------------
	// Enums

	/**
	 * The named enums of both files. An enum whose type or values cannot be read is logged and
	 * left out.
	 */
	public Set<PropEnum> getEnums()
	{
		Set<PropEnum> ret = new LinkedHashSet<PropEnum>();
		for (String key : new TreeSet<String>(combined.stringPropertyNames()))
		{
			if (!key.startsWith(ENUM_NAME_PREFIX))
			{
				continue;
			}
			String name = key.substring(ENUM_NAME_PREFIX.length()).trim();
			String typeStr = combined.getProperty(key).trim();
			String typePath = null;
			int colon = typeStr.indexOf(':');
			if (colon >= 0)
			{
				typePath = typeStr.substring(colon + 1).trim();
				typeStr = typeStr.substring(0, colon).trim();
			}
			int type = PropertyDef.getType(typeStr);
			if (type == -1)
			{
				logger.warn("Invalid type for enum " + name + ": " + typeStr);
				continue;
			}
			try
			{
				PropEnum pe = PropEnum.createEnum(new PropertyDef("enum-type:" + name, type),
						combined.getProperty("enum." + name + ".values"));
				pe.setName(name);
				if (typePath != null && typePath.length() > 0)
				{
					pe.setObjectType(ObjectTypeTypeHandler.toObjectType(typePath));
				}
				ret.add(pe);
			}
			catch (Exception e)
			{
				logger.warn("Could not read enum " + name + ": " + e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Adds or replaces a named enum.
	 * 
	 * @throws IllegalArgumentException when the enum has no name or an unknown type
	 */
	public synchronized void addEnum(PropEnum pe)
	{
		putEnum(pe);
		saveQuietly();
	}

	/**
	 * Stores the changed values of a named enum.
	 */
	public synchronized void updateEnum(PropEnum pe)
	{
		putEnum(pe);
		saveQuietly();
	}

	private void putEnum(PropEnum pe)
	{
		String name = pe.getName();
		if (name == null || name.trim().length() == 0)
		{
			throw new IllegalArgumentException("An enum needs a name");
		}
		String typeStr = PropertyDef.getString(pe.getType());
		if (PropertyDef.getType(typeStr) == -1)
		{
			throw new IllegalArgumentException("Enum " + name + " has an unknown type " + pe.getType());
		}
		if (pe.getObjectType() != null)
		{
			typeStr += ":" + pe.getObjectType().getPath();
		}
		setUserValue(ENUM_NAME_PREFIX + name, typeStr);
		setUserValue("enum." + name + ".values", pe.toEnumString());
	}

	// ---------------------------------------------------------------------------------------
	// Intervals

	/**
	 * The stored interval definitions of both files, by id.
	 */
	public Map<String, IntervalDefinition> getIntervalDefs()
	{
		Map<String, IntervalDefinition> ret = new TreeMap<String, IntervalDefinition>();
		for (String key : combined.stringPropertyNames())
		{
			if (!key.startsWith(INTERVAL_PREFIX) || !key.endsWith(".name"))
			{
				continue;
			}
			String id = key.substring(INTERVAL_PREFIX.length(), key.length() - ".name".length());
			if (id.length() == 0 || id.indexOf('.') >= 0)
			{
				continue;
			}
			String prefix = INTERVAL_PREFIX + id + ".";
			Properties start = new Properties();
			Properties end = new Properties();
			for (String k : combined.stringPropertyNames())
			{
				if (k.startsWith(prefix + "start."))
				{
					start.setProperty(k.substring((prefix + "start.").length()), combined.getProperty(k));
				}
				else if (k.startsWith(prefix + "end."))
				{
					end.setProperty(k.substring((prefix + "end.").length()), combined.getProperty(k));
				}
			}
			IntervalDefinition def = new IntervalDefinition(id, combined.getProperty(key).trim(), start, end);
			def.setOnlySkipWhenEndpointNonBusiness(getBoolean(prefix + "onlyskipnonbusiness", false));
			ret.put(id, def);
		}
		return ret;
	}

	/**
	 * Stores an interval definition under its id; one without an id is stored under the next free
	 * numeric id.
	 */
	public synchronized void addIntervalDef(IntervalDefinition def)
	{
		String id = def.getId();
		if (id == null)
		{
			id = Integer.toString(nextIntervalId());
		}
		putIntervalDef(id, def);
		saveQuietly();
	}

	/**
	 * Replaces the stored definition with the definition's id.
	 */
	public synchronized void updateIntervalDef(IntervalDefinition def)
	{
		if (def.getId() == null)
		{
			throw new IllegalArgumentException("Interval " + def.getName() + " has no id");
		}
		putIntervalDef(def.getId(), def);
		saveQuietly();
	}

	/**
	 * Removes the user's interval definition with the id; a built-in one cannot be removed.
	 */
	public synchronized void removeIntervalDef(String id)
	{
		removeUserKeys(INTERVAL_PREFIX + id + ".");
		saveQuietly();
	}

	private void putIntervalDef(String id, IntervalDefinition def)
	{
		String prefix = INTERVAL_PREFIX + id + ".";
		removeUserKeys(prefix);
		setUserValue(prefix + "name", def.getName());
		setUserValue(prefix + "onlyskipnonbusiness", Boolean.toString(def.isOnlySkipWhenEndpointNonBusiness()));
		if (def.getStartProperties() != null)
		{
			for (String k : def.getStartProperties().stringPropertyNames())
			{
				setUserValue(prefix + "start." + k, def.getStartProperties().getProperty(k));
			}
		}
		if (def.getEndProperties() != null)
		{
			for (String k : def.getEndProperties().stringPropertyNames())
			{
				setUserValue(prefix + "end." + k, def.getEndProperties().getProperty(k));
			}
		}
	}

	private void removeUserKeys(String prefix)
	{
		for (String k : new HashSet<String>(userProps.stringPropertyNames()))
		{
			if (k.startsWith(prefix))
			{
				setUserValue(k, null);
			}
		}
	}

	private int nextIntervalId()
	{
		int max = 0;
		for (String key : combined.stringPropertyNames())
		{
			if (key.startsWith(INTERVAL_PREFIX) && key.endsWith(".name"))
			{
				String id = key.substring(INTERVAL_PREFIX.length(), key.length() - ".name".length());
				try
				{
					max = Math.max(max, Integer.parseInt(id));
				}
				catch (NumberFormatException e)
				{
					// a built-in id
				}
			}
		}
		return max + 1;
	}
}
