/*
 * Static coordinator for replicating packages between a primary and its secondaries. Enabling a
 * mode starts a fixed-delay heartbeat on the application scheduler. Incoming heartbeats and
 * restore reports update the instances map, and a node counts as live only by its last heartbeat
 * time. Every backup and status operation opens a fresh JDBC connection from the service
 * datasource settings and logs errors instead of throwing. Packaging and restoring run on the
 * application worker service, and the manual-sync timer compares each live secondary's last
 * restore with lastPackageTime to decide whom to remind.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.Backup;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.database.DatabaseSetup;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.JSONUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Capacity-management replication between a primary instance and its secondaries over the
 * data-control-t topic.
 * <ul>
 * <li>Every instance sends a service-heartbeat each minute with its node kind and data service
 * clients; the instances heard from are kept as ServiceHandlerNodes.</li>
 * <li>A sync (set-service-restore) makes the primary announce the action to every secondary
 * (service-action-scheduled), create a backup package, store it in the service database and tell the
 * secondaries (service-backup-complete). A secondary takes the package from the service database,
 * or asks the primary to send it (service-request-backup-file), restores it and reports back
 * (service-restore-complete).</li>
 * <li>Each step is recorded in the table "ServiceStatus" of the service database (service.sql),
 * which both kinds of instance reach with the service datasource settings of the configuration.</li>
 * </ul>
 */
public class ServiceHandler
{
	private static final Logger logger = Logger.getLogger(ServiceHandler.class);

	/**
	 * The Type value under which packages are stored and looked up; insertBackup keeps only one
	 * package per type.
	 */
	static final String BACKUP_TYPE = "Backup";
	static final String BACKUP_DIR = "service-backup";
	static final int HEARTBEAT_SECS = 60;
	/** How often, and how many times, a sync is re-announced to secondaries that have not restored it. */
	static final int MANUAL_SYNC_CHECK_MINUTES = 5;
	static final int MANUAL_SYNC_CHECKS = 3;

	/**
	 * Set by enablePrimaryMode or enableSecondaryMode; the heartbeat reads it to announce whether
	 * this instance is the primary.
	 */
	private static volatile ServiceHandlerNode.Node mode;
	/**
	 * Keyed by instance name; a concurrent map because it is updated by callers while timer and
	 * worker tasks iterate it.
	 */
	private static final Map<String, ServiceHandlerNode> instances = new ConcurrentHashMap<String, ServiceHandlerNode>();
	/**
	 * Both task fields are read and replaced only in methods synchronized on the class.
	 */
	private static ScheduledFuture<?> heartbeatTask;
	private static ScheduledFuture<?> manualSyncTask;
	private static Backup backup;
	/** The time of the package last sent to the secondaries, or null. */
	private static volatile Long lastPackageTime;

	private ServiceHandler()
	{
	}

	// ------------------------------------------------------------------ modes and heartbeats

	public static void enablePrimaryMode()
	{
		mode = ServiceHandlerNode.Node.Primary;
		// Both modes share one heartbeat task; switching mode restarts it rather than adding a
		// second one.
		startHeartbeat();
	}

	public static void enableSecondaryMode()
	{
		mode = ServiceHandlerNode.Node.Secondary;
		startHeartbeat();
	}

	private static synchronized void startHeartbeat()
	{
		if (heartbeatTask != null)
		{
			// cancel(false) lets a heartbeat that is already being sent finish.
			heartbeatTask.cancel(false);
		}
		// The first heartbeat goes out after 5 seconds, then one HEARTBEAT_SECS after each
		// previous run finishes.
		heartbeatTask = App.getSchedulingService().scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				sendHeartbeat();
			}
		}, 5, HEARTBEAT_SECS, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	private static void sendHeartbeat()
	{
		try
		{
			SurveyorDataService ds = App.getDataService();
			// Skipped silently while the data service is down; the next period tries again.
			if (ds == null || !ds.isConnected())
			{
				return;
			}
			JSONObject params = new JSONObject();
			params.put("service-primary", mode == ServiceHandlerNode.Node.Primary);
			params.put("result", JSONUtils.createJsonFor(ds.getClientNamesTable()));
			ds.sendTopicControlTextMessage(SurveyorDataService.SERVICE_HEARTBEAT, params);
		}
		catch (Exception e)
		{
			// Caught so that a failure does not end the periodic task, since an exception thrown
			// from a fixed-delay task stops its later runs.
			logger.error("Unable to send the service heartbeat", e);
		}
	}

	/** Record the instance as heard from, of the given kind. */
	public static void addServiceHandlerInstance(String instance, ServiceHandlerNode.Node node)
	{
		if (instance == null)
		{
			return;
		}
		// putIfAbsent makes concurrent first sightings create only one node; an existing node
		// keeps its heartbeat and restore times and only its kind changes.
		ServiceHandlerNode n = instances.putIfAbsent(instance, new ServiceHandlerNode(instance, node));
		if (n != null)
		{
			n.setNode(node);
		}
	}

	public static void serviceHandlerHeartBeat(String instance, TableData clients)
	{
		if (instance == null)
		{
			return;
		}
		ServiceHandlerNode n = instances.get(instance);
		if (n == null)
		{
			// An unknown sender of a heartbeat is taken as a secondary until it is registered with
			// another kind.
			addServiceHandlerInstance(instance, ServiceHandlerNode.Node.Secondary);
			n = instances.get(instance);
		}
		n.heartbeat();
	}

	public static void debugInstances()
	{
		if (logger.isDebugEnabled())
		{
			for (ServiceHandlerNode n : instances.values())
			{
				logger.debug("Service instance " + n);
			}
		}
	}

	/** The secondaries heard from in the last three heartbeat periods. */
	private static List<ServiceHandlerNode> getLiveSecondaries()
	{
		// With HEARTBEAT_SECS 60, a secondary last heard 179 s ago is live and one heard 181 s ago
		// is not; the 3L keeps the product in long arithmetic.
		long since = System.currentTimeMillis() - 3L * HEARTBEAT_SECS * 1000;
		List<ServiceHandlerNode> ret = new ArrayList<ServiceHandlerNode>();
		for (ServiceHandlerNode n : instances.values())
		{
			if (n.getNode() == ServiceHandlerNode.Node.Secondary && n.getLastHeartbeat() >= since)
			{
				ret.add(n);
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------ datasources

	public static boolean isDataSourceOnline(Datasource ds)
	{
		// refreshing counts as online alongside connected; any other status, or a null datasource,
		// is offline.
		return ds != null && (ds.getStatus() == Datasource.Status.connected || ds.getStatus() == Datasource.Status.refreshing);
	}

	/** Remove the service datasource; a secondary reaches the service database through the configuration only. */
	public static void deleteServiceDatasource()
	{
		Datasource ds = App.getData().getDatasourceByName(App.getConfig().getServiceDatasourceName());
		if (ds != null)
		{
			logger.info("Removing the service datasource " + ds.getName());
			App.getData().removeDatasource(ds);
		}
	}

	/**
	 * Bring the datasources that capacity management creates (VCM Metrics API, VCM Configuration,
	 * KPI, service) up to date before the primary packages them for a secondary: missing ones are
	 * created and offline ones reconnected.
	 */
	public static void updateSystemCreatedDatasources()
	{
		App.initCapacityManagement();
	}

	// ------------------------------------------------------------------ status and backups

	private static Connection connect() throws Exception
	{
		Config c = App.getConfig();
		// A new connection per operation, closed by each caller's try-with-resources, so no
		// connection state is kept between calls.
		return DatabaseSetup.connect(c.getServiceDatasourceHost(), c.getServiceDatasourcePort(), c.getServiceDatasourceDatabase(),
				c.getServiceDatasourceUser(), c.getServiceDatasourcePassword());
	}

	/** Record a step of a backup or restore in "ServiceStatus". */
	public static void insertStatus(long time, String serviceName, String node, Long srcTime, String srcName, String srcType, boolean complete,
			long updated)
	{
		String sql = "INSERT INTO \"ServiceStatus\" (\"Time\", \"ServiceName\", \"Node\", \"SourceTime\", \"SourceName\", \"SourceType\", \"Complete\", \"Updated\") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setLong(1, time);
			ps.setString(2, serviceName);
			ps.setString(3, node);
			// SourceTime may be absent, so a null srcTime is written as SQL NULL instead of being
			// unboxed.
			if (srcTime == null)
			{
				ps.setNull(4, Types.BIGINT);
			}
			else
			{
				ps.setLong(4, srcTime);
			}
			ps.setString(5, srcName);
			ps.setString(6, srcType);
			ps.setBoolean(7, complete);
			ps.setLong(8, updated);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			// Errors are only logged, so a backup or restore goes on even when its status cannot
			// be recorded.
			logger.error("Unable to record the service status of " + serviceName, e);
		}
	}

	/** The status rows, newest first; without rows when the service database cannot be read. */
	public static TableData getStatusTable()
	{
		TableData table = new TableData("Service Status");
		String[] names = { "Time", "ServiceName", "Node", "SourceTime", "SourceName", "SourceType", "Complete", "Updated" };
		Class<?>[] types = { Long.class, String.class, String.class, Long.class, String.class, String.class, Boolean.class, Long.class };
		for (int i = 0; i < names.length; i++)
		{
			table.addColumn(names[i], types[i]);
		}
		// Id breaks ties between rows with the same Time, so the newest insert comes first.
		String sql = "SELECT \"Time\", \"ServiceName\", \"Node\", \"SourceTime\", \"SourceName\", \"SourceType\", \"Complete\", \"Updated\" FROM \"ServiceStatus\" ORDER BY \"Time\" DESC, \"Id\" DESC";
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= names.length; i++)
				{
					// Values are taken by column position, in the order of names, as the driver
					// returns them.
					row.add(rs.getObject(i));
				}
				table.addRow(row);
			}
		}
		catch (Exception e)
		{
			// The table keeps its columns and any rows read before the error.
			logger.error("Unable to read the service status", e);
		}
		return table;
	}

	/** Store the backup package in "ServiceBackup", replacing the older packages of the type. */
	public static void insertBackup(File f, long time, String type)
	{
		try (Connection c = connect())
		{
			// Delete and insert share one transaction, so a failure part way leaves the previous
			// package of the type in place.
			c.setAutoCommit(false);
			try (PreparedStatement del = c.prepareStatement("DELETE FROM \"ServiceBackup\" WHERE \"Type\" = ?");
					PreparedStatement ins = c.prepareStatement("INSERT INTO \"ServiceBackup\" (\"Time\", \"Type\", \"FileName\", \"Data\") VALUES (?, ?, ?, ?)"))
			{
				del.setString(1, type);
				del.executeUpdate();
				ins.setLong(1, time);
				ins.setString(2, type);
				ins.setString(3, f.getName());
				// The whole file is read into memory and stored as one binary value.
				ins.setBytes(4, FileUtils.readFileAsBytes(f));
				ins.executeUpdate();
				c.commit();
			}
			catch (Exception e)
			{
				// Rolls back and rethrows to the outer catch, which logs; the outer try closes the
				// connection.
				c.rollback();
				throw e;
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to store the backup " + f, e);
		}
	}

	/**
	 * On a secondary, restore the package of the primary: taken from the service database, or
	 * when it is not there, asked from the primary (which sends it as service-restore-backup-file).
	 */
	@SuppressWarnings("unchecked")
	public static void restoreRemoteBackup(String thisName, Long srcTime, String srcName, String srcType)
	{
		File file = null;
		String sql = "SELECT \"FileName\", \"Data\" FROM \"ServiceBackup\" WHERE \"Time\" = ? AND \"Type\" = ?";
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
		{
			// A null srcTime is bound as -1, so the time parameter is never null.
			ps.setLong(1, srcTime == null ? -1 : srcTime);
			ps.setString(2, srcType);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					// Only the last name part of the stored file name is used, so the file is
					// always written inside the backup directory.
					file = new File(getBackup().getBackupDirectory(), new File(rs.getString(1)).getName());
					FileUtils.writeFile(rs.getBytes(2), file);
				}
			}
		}
		catch (Exception e)
		{
			logger.warn("Unable to read the backup of " + srcName + " from the service database: " + e.getMessage());
			// Removes a partly written file; with file null, the secondary falls back to asking
			// the primary.
			deleteFile(file);
			file = null;
		}
		if (file != null)
		{
			long now = System.currentTimeMillis();
			// The restore time is also the updated time, and the row is recorded complete only if
			// the restore succeeds.
			restoreThenInsert(file, true, true, now, thisName, ServiceHandlerNode.Node.Secondary.name(), srcTime, srcName, srcType, true, now);
			return;
		}
		SurveyorDataService ds = App.getDataService();
		if (ds == null)
		{
			logger.error("Cannot ask " + srcName + " for its backup: the data service is not running");
			return;
		}
		logger.debug("Asking " + srcName + " for its backup");
		// Goes to the whole control topic with empty parameters.
		ds.sendTopicControlTextMessage(SurveyorDataService.SERVICE_REQUEST_BACKUP_FILE, new JSONObject());
	}

	/**
	 * Restore the package (on a worker thread, as the restore restarts the application and its data
	 * service), record the given status and tell the primary (service-restore-complete). A failed
	 * restore is recorded as not complete. The file is deleted afterwards.
	 */
	public static void restoreThenInsert(final File f, final boolean deleteStateCache, final boolean deleteModulesBackup, final long time,
			final String instance, final String node, final Long srcTime, final String srcName, final String type, final boolean complete,
			final long updated)
	{
		App.getWorkerService().execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean restored = false;
				try
				{
					logger.info("Restoring the " + type + " package of " + srcName + " from " + f);
					getBackup().restore(f, deleteStateCache, deleteModulesBackup);
					restored = true;
				}
				catch (Exception e)
				{
					logger.error("Unable to restore the package of " + srcName, e);
				}
				finally
				{
					// The file is removed whether or not the restore succeeded.
					deleteFile(f);
				}
				// A failed restore is stored with complete false and the current time as updated,
				// even when complete was passed as true; the primary is told only on success.
				insertStatus(time, instance, node, srcTime, srcName, type, restored && complete, restored ? updated : System.currentTimeMillis());
				if (restored)
				{
					sendRestoreComplete(srcTime);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static void sendRestoreComplete(Long srcTime)
	{
		// the restore restarts the data service; wait (up to 2 minutes) until it is connected again
		try
		{
			// 120 tries one second apart give the two-minute limit; the data service is looked up
			// on each try because the restore replaces it.
			for (int i = 0; i < 120; i++)
			{
				SurveyorDataService ds = App.getDataService();
				if (ds != null && ds.isConnected())
				{
					JSONObject params = new JSONObject();
					params.put("service-time", srcTime);
					ds.sendTopicControlTextMessage(SurveyorDataService.SERVICE_RESTORE_COMPLETE, params);
					return;
				}
				Thread.sleep(1000);
			}
			logger.error("Cannot report the restore to the primary: the data service is not connected");
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the worker thread can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** On the primary: the secondary has restored the package of the given time. */
	public static void restoreEndInstance(String instance, DateTime when)
	{
		ServiceHandlerNode n = instances.get(instance);
		if (n != null)
		{
			// The time the secondary reports is the package time, which the manual-sync timer
			// compares with lastPackageTime.
			n.setLastRestore(when.getMillis());
		}
		// Marks complete the secondary's rows for that package, matched by the package time stored
		// as SourceTime.
		String sql = "UPDATE \"ServiceStatus\" SET \"Complete\" = ?, \"Updated\" = ? WHERE \"ServiceName\" = ? AND \"SourceTime\" = ?";
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setBoolean(1, true);
			ps.setLong(2, System.currentTimeMillis());
			ps.setString(3, instance);
			ps.setLong(4, when.getMillis());
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			logger.error("Unable to record the restore of " + instance, e);
		}
	}

	/** The backup of the service packages, in the folder service-backup of the app home. */
	public static synchronized Backup getBackup()
	{
		if (backup == null)
		{
			// Created lazily under the class lock, so all callers share one instance.
			backup = new Backup(BACKUP_DIR);
		}
		return backup;
	}

	/** Delete the file if there is one. */
	public static void deleteFile(File f)
	{
		// A null or missing file is ignored; a failed delete is only logged.
		if (f != null && f.exists() && !f.delete())
		{
			logger.warn("Unable to delete " + f);
		}
	}

	// ------------------------------------------------------------------ sync

	/**
	 * On the primary, send the current package to every secondary (on a worker thread): announce
	 * it, create and store it, then tell the secondaries it is ready.
	 */
	public static void sendAllServicePackages()
	{
		App.getWorkerService().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The live secondaries are taken when the task runs, not when it is queued.
				sendPackages(getLiveSecondaries());
			}
		});
	}

	private static void sendPackages(Collection<ServiceHandlerNode> secondaries)
	{
		SurveyorDataService ds = App.getDataService();
		if (ds == null || secondaries.isEmpty())
		{
			logger.info("No secondary to send the service package to");
			return;
		}
		File file = null;
		try
		{
			String me = App.getHostName();
			// One time stamps the announcement, the stored package, the status row and the
			// completion messages, so secondaries look the package up by this value.
			long time = System.currentTimeMillis();
			for (ServiceHandlerNode n : secondaries)
			{
				ds.sendTopicControlTextMessage(SurveyorDataService.SERVICE_ACTION_SCHEDULED, packageParams(me, time, n.getInstance()));
			}
			file = getBackup().createBackupFiles();
			// Stored before secondaries hear it is complete, so one that reads the database on
			// service-backup-complete finds it.
			insertBackup(file, time, BACKUP_TYPE);
			insertStatus(time, me, ServiceHandlerNode.Node.Primary.name(), time, me, BACKUP_TYPE, true, time);
			// Set only after the package is stored, so the timer never reminds secondaries of a
			// package that does not exist.
			lastPackageTime = time;
			for (ServiceHandlerNode n : secondaries)
			{
				ds.sendTopicControlTextMessage(SurveyorDataService.SERVICE_BACKUP_COMPLETE, packageParams(me, time, n.getInstance()));
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to send the service package", e);
		}
		finally
		{
			// The local file is deleted even on success; secondaries use the copy in the database.
			deleteFile(file);
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject packageParams(String me, long time, String secondary)
	{
		JSONObject params = new JSONObject();
		params.put("service-name", me);
		params.put("service-time", time);
		params.put("service-type", BACKUP_TYPE);
		// Names the secondary the message is meant for, since the topic reaches every instance.
		params.put("service-requesting-action", secondary);
		return params;
	}

	/**
	 * After a manual sync, check every few minutes (a few times) that each secondary has restored the
	 * package, and tell those that have not again that it is ready.
	 */
	public static synchronized void startManualSyncTimer()
	{
		if (manualSyncTask != null)
		{
			manualSyncTask.cancel(false);
		}
		// A one-element array gives the anonymous task a counter it can change; only this task
		// touches it.
		final int[] checks = { 0 };
		manualSyncTask = App.getSchedulingService().scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				Long time = lastPackageTime;
				List<String> behind = new ArrayList<String>();
				if (time != null)
				{
					for (ServiceHandlerNode n : getLiveSecondaries())
					{
						// A secondary with no recorded restore, or whose last restore is older
						// than the package, is behind.
						if (n.getLastRestore() == null || n.getLastRestore() < time)
						{
							behind.add(n.getInstance());
							remindSecondary(time, n.getInstance());
						}
					}
				}
				// Stops once nobody is behind or after MANUAL_SYNC_CHECKS runs; with 5 minutes and
				// 3 checks, reminders go out at most at 5, 10 and 15 minutes after the start.
				if (behind.isEmpty() || ++checks[0] >= MANUAL_SYNC_CHECKS)
				{
					if (!behind.isEmpty())
					{
						logger.warn("These secondaries have not restored the service package: " + behind);
					}
					cancelManualSyncTimer();
				}
			}
		}, MANUAL_SYNC_CHECK_MINUTES, MANUAL_SYNC_CHECK_MINUTES, TimeUnit.MINUTES);
	}

	private static synchronized void cancelManualSyncTimer()
	{
		if (manualSyncTask != null)
		{
			manualSyncTask.cancel(false);
			// Nulled so a later startManualSyncTimer finds nothing to cancel.
			manualSyncTask = null;
		}
	}

	private static void remindSecondary(long time, String secondary)
	{
		SurveyorDataService ds = App.getDataService();
		if (ds != null)
		{
			try
			{
				// Repeats the service-backup-complete of the original sync with the same package
				// time, so the secondary looks up the same package.
				ds.sendTopicControlTextMessage(SurveyorDataService.SERVICE_BACKUP_COMPLETE, packageParams(App.getHostName(), time, secondary));
			}
			catch (Exception e)
			{
				logger.error("Unable to remind " + secondary + " of the service package", e);
			}
		}
	}
}
