/*
 * Packs the instance's settings files, module directories, views, groups, schedules and jobs into
 * one zip package, and restores an instance from such a package. Backing up calls the create
 * methods, each of which writes one file into the backup directory. packageFiles then zips those
 * files and deletes them. Restoring unzips a package into a map from entry name to bytes and
 * writes the plain settings files and modules while the app still runs. It captures any current
 * content the backup lacks, shuts the app down, deletes the internal database directory, restarts
 * the app and re-imports groups, views, schedules and jobs. Problems found during a restore are
 * collected and thrown together at the end, after the instance has been set back to ready.
 */
package com.sl.surveyor;

import com.sl.security.Roles;
import com.sl.security.UserPrivileges;
import com.sl.security.Users;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleImportExport;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.group.MetaGroup;
import com.sl.surveyor.group.MetaGroupExportImport;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.PublisherConfigImport;
import com.sl.surveyor.publisher.ReportScheduler;
import com.sl.surveyor.publisher.ScheduleException;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.Startup;
import com.sl.surveyor.report.JobExportImport;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.License;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.ibatis.exceptions.PersistenceException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.io.FileWriter;

/**
 * Creates backup packages of an instance (settings, modules, views, groups, schedules and jobs) and restores an
 * instance from such a package.
 */
public class Backup implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(Backup.class);

	/**
	 * The name constants below serve both as zip entry names inside the package and as file names
	 * on disk. Backup writes entries under these exact strings and restore looks them up by the
	 * same strings.
	 */
	public static final String OBJECT_TYPES_FILE = "object-types.xml";
	
	public static final String VIEWS_XML = "all_views.xml";
	
	public static final String APP_PROPERTIES = "application.properties";
	
	public static final String USER_PROPERTIES = "user.properties";

	/**
	 * getBackupFileName appends this after a dot, so a template that resolves to "nightly" gives a
	 * package named "nightly.pkg".
	 */
	public static final String FILE_SUFFIX = "pkg";

	public static final String MODULES_FILE = "modules.zip";

	public static final String PASSWORD_FILE = ".inf";

	public static final String LIBRARIES_XML = "libraries.xml";

	/**
	 * Every restore path reads the backup version from this entry. checkValid rejects a package
	 * without it, and restoreModules throws when it is missing.
	 */
	public static final String VERSION_FILE = "version.properties";

	public static final String BUILD_VERSION = "build";

	public static final String SCHEDULES_XML = "schedules.xml";

	public static final String PUBLISHER_CONFIG_XML = "config.xml";

	public static final String USER_CSS_FILE = "user.css";
	
	public static final String USERS_FILE = "users.xml";
	
	public static final String ROLES_FILE = "roles.xml";
	
	public static final String LDAP_PROPERTIES = "ldap.properties";
	
	public static final String OAUTH_PROPERTIES = "oauth.properties";
	
	public static final String LOG4J_PROPERTIES = "log4j.properties";
	
	public static final String LOGLEVELS_PROPERTIES = "log-levels.properties";

	public static final String JOB_FILE = "jobs.txt";

	public static final String RESTORE_MSG = "Restoring";
	
	public static final String SNAPSHOT_MSG = "Creating Snapshot";
	
	public static final String INITIALIZE_MSG = "Initializing";
	
	/**
	 * Backed up from, and restored to, the classes/holidays folder under the app home, not the app
	 * home itself.
	 */
	private static final String HOLIDAYS_XML = "Holidays_surveyor.xml";

	public static final String GROUPS_METAGROUPS_XML = "metagroups.xml";

	public static final String GROUPS_DEFS_FILE = "group-property-defs.txt";

	public static final String GROUPS_PROPS_FILE = "group-properties.txt";

	/**
	 * Set once by the constructor. It is the scratch directory for the single files of a backup
	 * and also the directory where createBackupFiles writes the package.
	 */
	private File backupDir = null;

	/** Used for formatting errors that may be reported to users **/
	private static final String LINE_SEPARATOR = StringUtils.lineSeparator();

	/**
	 * Reads backup.dir from the app properties. If that property is absent, the other constructor
	 * receives null and new File(null) throws NullPointerException.
	 */
	public Backup() {
		this(App.getProperties().getProperty("backup.dir"));
	}

	/**
	 * An absolute path is used as given, while a relative one such as "backups" resolves under the
	 * app home. The result of mkdirs is ignored, so a directory that cannot be created only shows
	 * up later, when files are written into it.
	 */
	public Backup(String dir) {
		if (new File(dir).isAbsolute()) {
			backupDir = new File(dir);
		} else {
			backupDir = new File(App.getAppHome(), dir);
		}
		backupDir.mkdirs();
	}

	public File getBackupDirectory() {
		return backupDir;
	}

	/**
	 * Does nothing unless backups are enabled in the config. Exceptions are swallowed because
	 * createBackupFiles has already logged a warning before it rethrows.
	 */
	@Override
	public void run() {
		if (App.getConfig().isBackupEnabled()) {
			try {
				backup();
			} catch (Exception e) {
				// Ignore, exceptional cases are already logged
			}
		}
	}

	public void backup() throws Exception {
		createBackupFiles();
	}

	/**
	 * The template comes from the backup.filename property and is filled in by
	 * applyInstanceTemplate, so the name changes with the current version, date and time.
	 */
	public String getBackupFileNameWithoutSuffix() {
		return applyInstanceTemplate(App.getProperties().getProperty("backup.filename"));
	}

	public String getBackupFileName() {
		return getBackupFileNameWithoutSuffix() + "." + FILE_SUFFIX;
	}

	/**
	 * The versioning bytes written here are what checkValid and getVersionFromFileMap later read
	 * back from the package.
	 */
	public File createVersionFile() throws IOException {
		File versionFile = new File(backupDir, VERSION_FILE);
		FileUtils.saveToFile(CurrentVersion.getVersioning(), versionFile);
		return versionFile;
	}

	/**
	 * Takes user.css from the web root. If that file is missing, createBackupForFile returns a
	 * path that packageFiles skips.
	 */
	public File createUserCssFile() throws IOException {
		return createBackupForFile(App.getWebRoot().getPath(), USER_CSS_FILE);
	}

	/**
	 * The module zip is built completely in memory by getModulesBytes and then saved as
	 * modules.zip. A full backup passes true for every flag and null as the module name.
	 */
	public File createModulesFile(boolean addDatasourceFile, boolean addActiveFile, boolean addVersionFile, boolean addAllModules, String onlyThisModule) throws IOException {
		File modulesFile = new File(backupDir, MODULES_FILE);
		FileUtils.saveToFile(getModulesBytes(addDatasourceFile, addActiveFile, addVersionFile, addAllModules, onlyThisModule), modulesFile);
		return modulesFile;
	}

	/**
	 * writeAsXMLAndClose closes the writer, so callers get it back closed. Restore passes a
	 * StringWriter, whose content can still be read after closing.
	 */
	public Writer createViewsFileWriter(Writer writer) throws IOException {
		new ViewExportImport().writeAsXMLAndClose(App.getViews().getCategories(), writer);		
		return writer;
	}

	/**
	 * The views file is written with UTF-8 encoding.
	 */
	public File createViewsFile() throws IOException {
		File file = new File(backupDir, VIEWS_XML);
		createViewsFileWriter(new FileWriter(file,"UTF-8"));
		return file;
	}

	public File createUserPropertiesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath(), USER_PROPERTIES);
	}

	public File createUsersFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath(), USERS_FILE);
	}

	public File createRolesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath(), ROLES_FILE);
	}

	/**
	 * The writer variants let restore capture current content into a StringWriter in memory, while
	 * the File variants write the same content into the backup directory.
	 */
	public Writer createGroupMetaFileWriter(Writer writer) throws IOException {
		new MetaGroupExportImport().exportMetaGroups(App.getMetaGroups().getMetaGroups(), writer);
		return writer;
	}

	public File createGroupMetaFile() throws IOException {
		File file = new File(backupDir, GROUPS_METAGROUPS_XML);
		createGroupMetaFileWriter(new java.io.FileWriter(file));
		return file;
	}

	public Writer createGroupFileWriter(Writer writer) throws IOException {
		new GroupExportImport().exportAll(App.getGroups(), writer);
		return writer;
	}

	public File createGroupFile() throws IOException {
		File file = new File(backupDir, "groups.xml");
		createGroupFileWriter(new java.io.FileWriter(file));
		return file;
	}

	public File createGroupDefinitionFile() throws IOException {
		File file = new File(backupDir, GROUPS_DEFS_FILE);
		App.getGroups().exportDefinitionsFile(file);
		return file;
	}

	public File createGroupPropertiesFile() throws IOException {
		File file = new File(backupDir, GROUPS_PROPS_FILE);
		App.getGroups().exportPropertiesFile(file);
		return file;
	}

	/**
	 * Writes all four group files into the backup directory in this order: meta groups, groups,
	 * definitions, properties. Restore treats definitions and properties as a pair.
	 */
	public ArrayList<File> createGroupFiles() throws IOException {
		ArrayList<File> files = new ArrayList<>();
		files.add(createGroupMetaFile());
		files.add(createGroupFile());
		files.add(createGroupDefinitionFile());
		files.add(createGroupPropertiesFile());
		return files;
	}

	public Writer createSchedulesFileWriter(Writer writer) throws IOException {
		new ScheduleExportImport().exportSchedules(App.getScheduleStore(), writer);
		return writer;
	}

	public File createSchedulesFile() throws IOException {
		File file = new File(backupDir, SCHEDULES_XML);
		createSchedulesFileWriter(new java.io.FileWriter(file));
		return file;
	}

	public File createLibrariesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath(), LIBRARIES_XML);
	}

	public File createLdapPropertiesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath(), LDAP_PROPERTIES);
	}

	public File createOAuthPropertiesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath(), OAUTH_PROPERTIES);
	}

	/**
	 * log4j.properties is backed up from the classes folder, but restore lists it among the
	 * special cases and never writes it back.
	 */
	public File createLog4jPropertiesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath() + "/classes", LOG4J_PROPERTIES);
	}
	
	/**
	 * log-levels.properties is taken from the classes folder. copyNonSpecialCaseFiles restores it
	 * to that same folder.
	 */
	public File createLogLevelsPropertiesFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath() + "/classes", LOGLEVELS_PROPERTIES);
	}
	
	public File createHolidaysFile() throws IOException {
		return createBackupForFile(App.getAppHome().getPath() + "/classes/holidays", HOLIDAYS_XML);
	}

	public File createJobsFile() throws IOException {
		File jobsFile = new File(backupDir, JOB_FILE);
		JobExportImport jobExport = new JobExportImport();
		jobExport.exportJobs(App.getJobStore(), new java.io.FileWriter(jobsFile));
		return jobsFile;
	}

	/**
	 * @param parent Name of Parent directory
	 * @param child Name of Child
	 * @return Backup File with specified file from Parent directory
	 * @throws IOException
	 */
	private File createBackupForFile(String parent, String child) throws IOException {
		// A missing source yields the nonexistent source path itself, which packageFiles skips and
		// does not delete. An existing source is copied into the backup directory, so the deletion
		// that follows zipping removes only the copy and never the live file.
		File file = new File(parent, child);
		if (file.exists()) {
			file = FileUtils.copyFileToDirectory(file, backupDir);
		}

		return file;
	}

	/**
	 * Builds every file of a full backup in the backup directory, and this list order becomes the
	 * entry order in the package. If any create method throws, the rest are not built, and files
	 * already written stay in the backup directory.
	 */
	public ArrayList<File> getAllBackupFiles() throws IOException {
		ArrayList<File> files = new ArrayList<>();

		files.add(createVersionFile());
		files.add(createUserCssFile());
		files.add(createUserPropertiesFile());
		files.add(createUsersFile());
		files.add(createRolesFile());
		files.add(createLdapPropertiesFile());
		files.add(createOAuthPropertiesFile());
		files.add(createLog4jPropertiesFile());
		files.add(createLogLevelsPropertiesFile());
		files.add(createHolidaysFile());
		files.add(createModulesFile(true, true, true, true, null));
		files.add(createViewsFile());
		files.addAll(createGroupFiles());
		files.add(createSchedulesFile());
		files.add(createLibrariesFile());
		files.add(createJobsFile());

		return files;
	}

	/**
	 * Synchronized on this instance only, so two Backup objects can still run at the same time.
	 */
	public synchronized File createBackupFiles() throws Exception {
		return createBackupFiles(getAllBackupFiles());
	}

	/**
	 * A failure is logged and rethrown as a new Exception that carries only the message text, not
	 * the original cause.
	 */
	public synchronized File createBackupFiles(ArrayList<File> files) throws Exception {

		try {
			return packageFiles(files, backupDir, getBackupFileName());

		} catch (Exception e) {
			logger.warn("Problem while running backup: " + e.getMessage());
			throw new Exception("Unable to perform backup: " + e.getMessage());
		}
	}

	/**
	 * Sets the system status to SNAPSHOT while zipping and back to READY afterwards. Each entry is
	 * named by the bare file name, without directories, so two listed files with the same name
	 * make putNextEntry throw ZipException. An IOException part way through leaves the status at
	 * SNAPSHOT and skips the deletion step.
	 */
	public synchronized File packageFiles(ArrayList<File> files, File directory, String fileName) throws IOException {

		App.getSystemStatus().updateStatus(SystemStatus.Status.SNAPSHOT, true);

		File backupFile = new File(directory, fileName);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backupFile));

		// Create a buffer for reading the files
		byte[] buf = new byte[1024];

		// Compress the files
		for (File file : files) {
			// Null elements and nonexistent files, such as optional settings this instance lacks,
			// are skipped without creating an entry.
			if (file != null && file.exists()) {
				FileInputStream in = new FileInputStream(file);

				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(file.getName()));

				// Transfer bytes from the file to the ZIP file
				int len;
				// Copies in 1024-byte chunks. A 2500-byte file goes through reads of 1024, 1024
				// and 452 bytes, then read returns -1 and the loop ends.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				// Complete the entry
				out.closeEntry();
				in.close();
			}
		}

		// Complete the ZIP file
		out.close();

		App.getSystemStatus().updateStatus(SystemStatus.Status.READY, true);

		// delete the temporary files
		for (File file : files) {
			// Every listed file that exists is deleted after zipping, including files handed in
			// through this public method, so callers must pass scratch copies only.
			if (file != null && file.exists() && !file.delete()) {
				logger.warn("Failed to delete temporary file: " + file.getName());
			}
		}

		return backupFile;
	}

	/**
	 * Root entries come first, then one entry per file as "moduleDir/fileName". restoreModules
	 * later splits these names at the first slash and reads the root entries by their bare names.
	 */
	private byte[] getModulesBytes(boolean addDatasourceFile, boolean addActiveFile, boolean addVersionFile, boolean addAllModules, String onlyThisModule) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		File modulesDirectory = new File(App.getAppHome(), "modules");
		ZipOutputStream zos = new ZipOutputStream(baos);

		// The datasource and active-module property files are optional and are added only when
		// they exist on disk.
		if (addDatasourceFile) {
			File datasourcesFile = new File(modulesDirectory, "datasources.properties");
			if (datasourcesFile.exists()) {
				FileUtils.zip(Collections.singleton(datasourcesFile), zos);
			}
		}
		if (addActiveFile) {
			File activeDatasourcesFile = new File(modulesDirectory, "active.properties");
			if (activeDatasourcesFile.exists()) {
				FileUtils.zip(Collections.singleton(activeDatasourcesFile), zos);
			}
		}
		if (addVersionFile) {
			FileUtils.addZipEntry(zos, VERSION_FILE, CurrentVersion.getVersioning());
		}

		// Module candidates are readable directories, excluding any named ".svn".
		FileFilter readableDirsNonSVN = new AndFileFilter(Arrays.asList(new IOFileFilter[] {DirectoryFileFilter.DIRECTORY, CanReadFileFilter.CAN_READ, new NotFileFilter(new NameFileFilter(".svn"))}));
		// Only readable regular files directly inside a module directory are packed, so
		// subdirectories of a module are not included.
		IOFileFilter filter = FileFilterUtils.makeFileOnly(CanReadFileFilter.CAN_READ);

		for (File theModuleDirectory : modulesDirectory.listFiles(readableDirsNonSVN)) {
			boolean addThisModule = false;
			// With addAllModules false, only the directory whose name equals onlyThisModule is
			// packed. If both are false or null, the zip holds just the root entries.
			if (addAllModules) {
				addThisModule = true;
			} else if ((null != onlyThisModule) && (theModuleDirectory.getName().equals(onlyThisModule))) {
				addThisModule = true;
			}
			if (addThisModule) {
				for (File theModuleFile : theModuleDirectory.listFiles((FileFilter) filter)) {
					// A file module.properties in directory "mymodule" becomes the entry
					// "mymodule/module.properties".
					ZipEntry anEntry = new ZipEntry(theModuleDirectory.getName() + "/" + theModuleFile.getName());
					zos.putNextEntry(anEntry);
					FileUtils.copyToStream(theModuleFile, zos);
				}
			}
		}
		// Closing writes the zip's central directory, and this must happen before the bytes are
		// taken, or the archive would be incomplete.
		zos.close();
		return baos.toByteArray();
	}

	
	/**
	 * Runs three checks in order: the version entry must exist, its version must not compare below
	 * 2.6, and a modules.zip entry must be present. It returns the version string for the caller
	 * to use.
	 */
	public String checkValid(Map<String, byte[]> files) throws Exception {
		byte[] vBytes = files.get(VERSION_FILE);
		if (vBytes == null)
			throw new Exception("Incompatible backup. No version found");
		
		String backupVersion = CurrentVersion.getVersion(vBytes);
		// Ordering is delegated to VersionStringComparator, and any version it places before "2.6"
		// is rejected.
		if ( new VersionStringComparator().compare(backupVersion, "2.6") < 0)
			throw new Exception("Incompatible backup version: " + backupVersion);		
		
		if ( ! files.containsKey(MODULES_FILE))
			throw new Exception("This is not a valid Surveyor backup. Please select a valid backup package and try again.");
		
		return backupVersion;		
	}
	
	/**
	 * Loads the whole package into memory as entry name to bytes, then runs the map-based restore.
	 */
	public void restore(File file, boolean deleteStateCache, boolean deleteModulesBackup) throws Exception {
		restore(unZipFileToMap(file), deleteStateCache, deleteModulesBackup);
	}
	
	public Map<String,byte[]> unZipFileToMap(File file) throws FileNotFoundException, IOException {
		return FileUtils.unzipToMap(new ZipInputStream(new FileInputStream(file)));
	}
	
	public String getVersionFromFileMap(Map<String,byte[]> files) {
		return CurrentVersion.getVersion(files.get(VERSION_FILE));		
	}

	/**
	 * Parses properties bytes with Properties.load, which reads them as ISO 8859-1.
	 */
	public Properties convertBytesToProperties(byte[] bytes)throws IOException{
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(bytes));
		return p;
	}


	/**
	 * Requires a map with at least the version entry, because backupVersion feeds every later
	 * version check. Steps that fail are mostly recorded in errorMessages so the remaining steps
	 * still run, and the list is thrown at the end. Exceptions from steps outside such try blocks,
	 * for example App.start, end the restore immediately.
	 */
	public synchronized void restore(Map<String,byte[]> files, boolean deleteStateCache, boolean deleteModulesBackup) throws Exception{

		logger.debug("Restore starting.");
		long start = System.currentTimeMillis();

		// This runs before the status changes and the data service stops, and before any file of
		// the instance is written, so an unwritable settings file aborts the restore with the
		// instance still running and its application home unchanged.
		checkFilesWritable();

		// The status is set to RESTORING and the data service is stopped before anything on disk
		// changes.
		App.getSystemStatus().updateStatus(SystemStatus.Status.RESTORING, true);
		if ( null != App.getDataService()) {
			logger.debug("Restore is stopping the DataService.");
			App.getDataService().stop();
		}

		Config currentConfiguration = App.getConfig();
		String backupVersion = getVersionFromFileMap(files);
		logger.debug("Restoring backup created from v" + backupVersion);
		logger.debug("Restoring existing properties");
		Map <String, String> existingProps = new HashMap<>();

		InputStream isUP = null;
		InputStream userPropsStream = null;
		Config backupConfiguration = null;
		try {

			// The config is built from the instance's current application file plus the backup's
			// user.properties, so the install key it yields is the one the backup would bring.
			isUP = new FileInputStream(currentConfiguration.appFile);
			if (files.get("user.properties") != null)
				userPropsStream = new ByteArrayInputStream(files.get("user.properties"));
			backupConfiguration = new Config(isUP, userPropsStream);
			// Make sure the backup is a legitimate license
			if (backupConfiguration != null) {
				try {
					// Check the backup for a valid signed install-key, and set it on activation
					License validatedBackupLicense = Licensing.validateLicense(backupConfiguration.getInstallKey());
					// A backup key that passes validation is pinned into existingProps, so
					// maintainOrMigrateProperties writes it into the restored user.properties.
					existingProps.put("install.key", validatedBackupLicense.getKey());
					logger.info("Validated the backup install key for activation after restart.");
				}
				catch (Exception e) {
					// This is a bad install key in the restore backup or not available
					logger.error("Backup license validation failed: " + e.getClass().getSimpleName());
					// If validation fails, the instance's own key is kept, provided it is
					// non-blank. When neither key qualifies, install.key is left out and whatever
					// the restored file holds remains.
					preserveConfiguredInstallKey(existingProps, currentConfiguration);
				}
			}
		} finally {
			if (isUP != null)
				isUP.close();
			if (userPropsStream != null)
				userPropsStream.close();
		}

		// Properties of this instance that keep their values after the restore
		maintainProperty(existingProps, "secure.all");
		maintainProperty(existingProps, "backup.dir");
		maintainProperty(existingProps, "backup.filename");
		maintainProperty(existingProps, "app.mode");
		maintainProperty(existingProps, "messaging.data-service");
		maintainProperty(existingProps, "messaging.broker.user");
		maintainProperty(existingProps, "messaging.broker.password");
		maintainProperty(existingProps, "messaging.broker.url");
		maintainProperty(existingProps, "messaging.secondary");
		maintainProperty(existingProps, "service.synchronize");
		// This key is put even if the getter returns null, and maintainOrMigrateProperties treats
		// a null value as removing the key from user.properties.
		existingProps.put("das.disabled.clients", App.getConfig().getDisabledDataServiceClients());

		String dbName = currentConfiguration.getInternalDBName();

		// Has to run before copyNonSpecialCaseFiles, because it may replace the user.properties
		// bytes in the map that the copy then writes to disk.
		migrateEnumMetrics(backupVersion, files);

		List<String >errorMessages = new ArrayList<>();

		// After this step user.properties on disk is the backup's version. The kept instance
		// properties are laid over it further down.
		copyNonSpecialCaseFiles(files, dbName, errorMessages);

  		Map<String, String> publisherProps = null;
		// config.xml is never copied. Its settings are read into publisherProps, which stays null
		// when the entry is absent or fails to parse.
		byte[] publisherConfigBytes = files.get(PUBLISHER_CONFIG_XML);
		if (publisherConfigBytes != null) {
			logger.debug("Restoring publisher configuration");
			/* The config.xml file contains some of user.properties settings, so we need to read it in, not copy it */
			try {
				InputStream is = new ByteArrayInputStream(publisherConfigBytes);
				InputStreamReader isr = new InputStreamReader(is);
				publisherProps = new PublisherConfigImport().importConfig(isr);
			}
			catch(JDOMException e) {
				// Report the problem and go on with the rest of the restore
				String msg = "Problem restoring schedule configuration from older release.";
				errorMessages.add(msg);
				logger.warn(msg, e);
			}
		}

		try {
			// Reads the freshly written user.properties, applies existingProps and publisherProps,
			// and rewrites the file only if something changed.
			maintainOrMigrateProperties(existingProps, publisherProps);
		} catch (IOException e) {
			String msg = "Problems encountered while trying to maintain or migrate properties.";
			errorMessages.add(msg);
			logger.warn(msg, e);
		}

		logger.debug("Restore users");
		try {
			// Reloads users after users.xml and roles.xml may have been overwritten from the
			// backup.
			Users users = Users.getInstance();
			if (users != null)
				users.reload();			
		} catch (Exception e) {
			String msg = "Problem reloading users.";
			errorMessages.add(msg);
			logger.warn(msg, e);
		}
	
		// A module restore failure adds its message, including the exception text, and the restore
		// goes on.
		if (files.get(MODULES_FILE) != null) {
			logger.debug("Restoring modules");
			try {
			restoreModules(files, deleteModulesBackup);
			} catch (Exception e) {
				String msg = "Problem restoring modules from backup.";
				errorMessages.add(msg + " : " + e.getMessage());
				logger.warn(msg, e);
			}
		}
	
		byte[] userCssBytes = files.get(USER_CSS_FILE);
		if (userCssBytes != null) {
			logger.debug("Restoring css");
			try {
				FileUtils.saveToFile(userCssBytes, new File(App.getWebRoot(), USER_CSS_FILE)); 
			} catch (IOException e) {
				String msg = "Problem restoring user CSS file.";
				errorMessages.add(msg);
				logger.warn(msg, e);			
			}
		}

		byte[] holidaysBytes = files.get(HOLIDAYS_XML);
		if (holidaysBytes != null) {
			logger.debug("Restoring holidays");
			try {
				FileUtils.saveToFile(holidaysBytes, new File(App.getAppHome() + "/classes/holidays", HOLIDAYS_XML)); 
			} catch (IOException e) {
				String msg = "Problem restoring " + HOLIDAYS_XML + " file.";
				errorMessages.add(msg);
				logger.warn(msg, e);			
			}
		}

		/* determine the internal DB file and port for restart  when we handle those items next */
		String port = Integer.toString(currentConfiguration.getPort());
		String securePort = Integer.toString(currentConfiguration.getSecurePort());

		// The app home and internal database path are taken from the current config before
		// shutdown, because the database directory is deleted further down.
		File appHome = App.getAppHome();

		File internalDBDir = new File(appHome, currentConfiguration.getInternalDBName());

		logger.debug("Restoring email document");
		Collection<EmailRecord> emails = null;
		try {
			// Existing email records are read from the database before shutdown and database
			// deletion, and are imported again after the restart. If reading fails, emails stays
			// null and the import is skipped.
			emails = App.getEmailStore().getEmailDocument();
		} catch (PersistenceException e) {
			String msg = "Problem getting the email table from the database.";
			errorMessages.add(msg);
			logger.warn(msg, e);
		}

		// For each of views, schedules, meta groups and groups that the backup lacks, the current
		// content is serialized into existingFiles. After the restart, the same import methods
		// then load the current content instead of leaving that area empty.
		Map<String, byte[]> existingFiles = new HashMap<>();
		if (files.get(VIEWS_XML) == null) {
			StringWriter writer = new StringWriter();
			createViewsFileWriter(writer);
			existingFiles.put(VIEWS_XML, writer.toString().getBytes("UTF-8"));
		}
		if (files.get(SCHEDULES_XML) == null) {
			StringWriter writer = new StringWriter();
			createSchedulesFileWriter(writer);
			existingFiles.put(SCHEDULES_XML, writer.toString().getBytes("UTF-8"));
		}
		if (files.get(GROUPS_METAGROUPS_XML) == null) {
			StringWriter writer = new StringWriter();
			createGroupMetaFileWriter(writer);
			existingFiles.put(GROUPS_METAGROUPS_XML, writer.toString().getBytes("UTF-8"));
		}
		if (files.get("groups.xml") == null) {
			StringWriter writer = new StringWriter();
			createGroupFileWriter(writer);
			existingFiles.put("groups.xml", writer.toString().getBytes("UTF-8"));
		}
		// Unless the backup has both group files, both current files are captured here. The
		// restore step further down uses the backup only when it has both, and otherwise falls
		// back to these captured files.
		if (files.get(GROUPS_DEFS_FILE) == null || files.get(GROUPS_PROPS_FILE) == null) {
			File groupDefinitionFile = createGroupDefinitionFile();
			byte[] groupDefinitionFileBytes = Files.readAllBytes(groupDefinitionFile.toPath());
			existingFiles.put(GROUPS_DEFS_FILE, groupDefinitionFileBytes);
			groupDefinitionFile.delete();
			File groupPropertiesFile = createGroupPropertiesFile();
			byte[] groupPropertiesFileBytes = Files.readAllBytes(groupPropertiesFile.toPath());
			existingFiles.put(GROUPS_PROPS_FILE, groupPropertiesFileBytes);
			groupPropertiesFile.delete();
		}
		// Copies the backup's version entry, so existingFiles carries the same version key as the
		// backup map.
		existingFiles.put(VERSION_FILE, files.get(VERSION_FILE));

		logger.debug("Restore before shutting down services");

		// Application services are shut down first and the internal data source after, so the
		// database directory is no longer in use when deletion starts.
		App.shutdown();

		logger.debug("Restore after shutting down services");

		// explicitly shutdown the internal data source
		App.shutdownInternalDataSource();

		/* nuke the internal DB if necessary */
		boolean persistent = internalDBDir.isDirectory();

		// Deletion only runs when the internal database path is an existing directory.
		if (persistent) {
			logger.debug("Restore deleting internal DB.");
			int i = 0;
			// i starts at 0 and the loop stops once i reaches 21, so at most 21 deletion attempts
			// are made, each failure followed by a one-second sleep, about 21 seconds in all.
			while(i <= 20 && !FileUtils.deleteDir(internalDBDir)) {
				Thread.sleep(1000);
				i++;
				logger.debug("Restore attempt " + i + " to delete internal database.");
			}

			// even if the delete still fails, proceed and report the failure in the restore messages

			// report on a failed deletion
			if (internalDBDir.exists()) {
				String msg = "Unable to delete internal DB directory. It will not be recreated.";
				errorMessages.add(msg);
				logger.warn(msg);
			}
			// report on a delete attempt that needed to go beyond the first iteration
			else if (i > 0)
				logger.trace("Delete internaldb worked after " + i + " attempts");
		}

		// Only direct files in the cache folder are removed, and failures there become restore
		// messages.
		if (deleteStateCache) {
			logger.debug("Restore deleting datasource cache");
			deleteDatasourceStateCache(appHome, errorMessages);
		}

		/* start back up with the original ports */
		Properties startProps = new Properties();
		// The restarted app gets the old ports and app directory, and everything else comes from
		// the restored settings files.
		startProps.setProperty("server.port", port);
		startProps.setProperty("server.secureport", securePort);
		startProps.setProperty("app.dir", appHome.getPath());

		logger.debug("Restore before App.start");
		App.start(startProps, true);
		logger.debug("Restore after App.start");

		// Waits for the startup actions to finish, so the imports below work against a fully
		// started app.
		App.awaitStartupActionsForRestore();

		// restore GroupBuilderCache & MetaGroups
		if (files.get(GROUPS_METAGROUPS_XML) != null) {
			// Imports run in a fixed sequence: meta groups, groups, group definitions and
			// properties, views, role migrations, schedules, view cleanup, jobs, emails.
			logger.debug("Restore after start - Restore meta groups from backup");
			restoreMetaGroups(files, errorMessages);
		} else {
			logger.debug("Restore after start - Load existing meta groups");
			restoreMetaGroups(existingFiles, errorMessages);
		}

		// Restore Groups
		if (files.get("groups.xml") != null) {
			logger.debug("Restore after start - Restore groups from backup");
			restoreGroups(files, errorMessages);
		} else {
			logger.debug("Restore after start - Load existing groups");
			restoreGroups(existingFiles, errorMessages);
		}

		// Restore Group Definitions and Properties
		if (files.get(GROUPS_DEFS_FILE) != null && files.get(GROUPS_PROPS_FILE) != null) {
			logger.debug("Restore after start - Restore group definitions and properties from backup");
			restoreGroupPropertiesAndDefinitions(files, errorMessages);
		} else {
			logger.debug("Restore after start - Load existing group definitions and properties");
			restoreGroupPropertiesAndDefinitions(existingFiles, errorMessages);
		}

		// restore Views
		if (files.get(VIEWS_XML) != null) {
			logger.debug("Restore after start - Restore views from backup");
			restoreViews(backupVersion, files, errorMessages);
		} else {
			logger.debug("Restore after start - Load existing views");
			restoreViews(backupVersion, existingFiles, errorMessages);
		}

		// Only for backups older than 2.7.1. Each lowercase or capitalized "Public" view category
		// that exists is granted to roles through migratePublicPriv.
		if (backupVersion != null && new VersionStringComparator().compare(backupVersion, "2.7.1") < 0) {
			logger.debug("Restore after start - Migrating public privileges (prior 2.7.1)");
			ViewStore vs = App.getViews();
			Roles roles = Roles.getInstance();
			try {
				ViewCategory publicCat = vs.getCategory("Public", false);
				if (publicCat != null)
					migratePublicPriv(roles, "Public");

				ViewCategory publicCat2 = vs.getCategory("public", false);
				if (publicCat2 != null)
					migratePublicPriv(roles, "public");
			} catch (Exception e) {
				String msg = "Problem with migrating public privilege";
				errorMessages.add(msg);
				logger.warn(msg, e);
			}
		}		
		
		// Only for backups older than 11.2.0. Every role except surveyor and superadmin gains
		// ALL_GROUPS, added to its existing privilege set.
		if (backupVersion != null && new VersionStringComparator().compare(backupVersion, "11.2.0") < 0) {
			logger.debug("Restore after start - Migrating roles (prior 11.2.0)");
			Roles roles = Roles.getInstance();
			try {
				for (String role : roles.getRoles()) {
					if (role.equals("surveyor") || role.equals("superadmin"))
						continue;
					Collection<UserPrivileges.Privilege> privs = roles.getPrivilegeSet(role);
					privs.add(UserPrivileges.Privilege.ALL_GROUPS);
					roles.setPrivileges(role, privs);
				}
			} catch (Exception e) {
				String msg = "Problem with migrating ALL_GROUPS privilege";
				errorMessages.add(msg);
				logger.warn(msg, e);
			}
		}		

		// restore schedules
		if (files.get(SCHEDULES_XML) != null) {
			logger.debug("Restore after start - Restore schedules from backup");
			// Schedules are imported after views and groups have been recreated.
			restoreSchedulesFromBackup(backupVersion, files, errorMessages);
		} else {
			logger.debug("Restore after start - Load existing schedules");
			restoreSchedulesFromBackup(backupVersion, existingFiles, errorMessages);
		}

		logger.debug("Restore after start - Removing retired bundled Views");
		// The outcome is kept, because the publisher scheduler further down is started only when
		// this cleanup succeeded.
		boolean retiredViewCleanupSucceeded = removeRetiredBundledViewsAfterRestore();
		if (!retiredViewCleanupSucceeded) {
			String msg = "Problem removing retired bundled Views after restore.";
			errorMessages.add(msg);
			logger.warn(msg);
		}

		logger.debug("Restore after start - Renaming iCharts");
		App.renameIChartViews();

		// restore jobs
		if (files.get(JOB_FILE) != null) {
			logger.debug("Restore after start - Restore jobs backup");
			// restoreJobs also creates the job ID sequence. Without a jobs entry only the sequence
			// is created.
			restoreJobs(files, errorMessages);
		} else {
			logger.debug("Restore after start - Load existing jobs");
			App.createSequenceForJobID(errorMessages);
		}
	
		// Email records captured before shutdown are imported again here. A ScheduleException
		// becomes a message.
		if (emails != null) {
			logger.debug("Restore after start - Loading Emails");
			try {
				App.getEmailStore().importEmail(emails);
		} catch (ScheduleException e) {
			String msg = "Problem restoring failed emails.";
			errorMessages.add(msg);
			logger.warn(msg, e);
		}
		}

		// When the retired view cleanup failed, no ReportScheduler is installed and pending
		// schedules are not rerun, which the warning below records.
		if (retiredViewCleanupSucceeded) {
			logger.debug("Restore after start - Loading and rerunning pending schedules/events");
			ReportScheduler scheduler = new ReportScheduler(App.getScheduleStore());
			App.setScheduler(scheduler);
			Startup.rerunPending();
		} else {
			logger.warn("Publisher scheduling remains stopped because retired View cleanup failed.");
		}

		logger.debug("Restore after start - Starting messaging service");
		App.initMessagingService();

		logger.debug("Restore after start - Sending notification of ready");
		// READY is sent before collected problems are thrown, so the caller receives an exception
		// while the instance is already running.
		App.getSystemStatus().updateStatus(SystemStatus.Status.READY, true);

		long totalTimeMs = System.currentTimeMillis() - start;
		logger.debug("Restore Complete (" + totalTimeMs + " milliseconds | " + (totalTimeMs / 1000) + " seconds)");

		// report all problems collected during the restore
		if (!(errorMessages.isEmpty())) {
			// With two problems the text is the header line, then "- msg1" and "- msg2", each
			// followed by the platform line separator.
			String newline = LINE_SEPARATOR;
			StringBuilder sb = new StringBuilder();
			sb.append("Problems encountered during restore:");
			sb.append(newline);
			for (String msg : errorMessages) {
				sb.append("- ");
				sb.append(msg);
				sb.append(newline);
			}
			throw new Exception(sb.toString());
		}
	}

	/**
	 * Package-level static wrapper around the App call, whose boolean result decides whether the
	 * scheduler restarts.
	 */
	static boolean removeRetiredBundledViewsAfterRestore() {
		return App.removeRetiredBundledViews();
	}

	// Keep a property of the current configuration in the restored user.properties
	private Map <String, String> maintainProperty(Map <String, String> existingProps, String propertyName) {
		// Reads from the combined properties of the running config. An absent property adds
		// nothing, so the restored file's own value, if any, stays.
		Config currentConfiguration = App.getConfig();
		if (currentConfiguration.getCombinedProps().getProperty(propertyName) != null)
			existingProps.put(propertyName, currentConfiguration.getCombinedProps().getProperty(propertyName));
		return existingProps;
	}

	/**
	 * Keeps the instance's install key only when it is non-blank. A null config, a null key or a
	 * key like "  ", which trims to length 0, leaves the map untouched.
	 */
	static void preserveConfiguredInstallKey(Map<String, String> existingProps, Config currentConfiguration) {
		String configuredKey = currentConfiguration == null ? null : currentConfiguration.getInstallKey();
		if (configuredKey != null && configuredKey.trim().length() > 0) {
			existingProps.put("install.key", configuredKey);
		}
	}

	/*
	 * Migrates metric enums of backups older than 11.1.2 to the system module.
	 */
	private void migrateEnumMetrics(String fromVersion, Map<String, byte[]> files) {
		// Only backups older than 11.1.2 are migrated, and only when the map holds user.properties
		// bytes.
		if ( new VersionStringComparator().compare(fromVersion, "11.1.2") < 0) {
			try {
				byte[] userPropsBytes = files.get("user.properties");
				if (userPropsBytes != null) {
					boolean changed = false;
					Properties userProps = new Properties();
					userProps.load(new ByteArrayInputStream(userPropsBytes));
					Set<PropEnum> enums = getEnums27x(userProps);
					for (PropEnum pe: enums) {
						// Enum types of these five kinds are reassigned to the system module by
						// rewriting enum.name.<name> as "<type>:/system".
						if ((pe.getType() == PropertyDef.TYPE_METRIC) || (pe.getType() == PropertyDef.TYPE_INSTANCE_METRIC) || (pe.getType() == PropertyDef.TYPE_SYSTEM) || (pe.getType() == PropertyDef.TYPE_OBJECT) || (pe.getType() == PropertyDef.TYPE_GROUP)) {
							/* enums of old versions always belong to the system module */
							userProps.setProperty("enum.name." + pe.getName(), PropertyDef.getString(pe.getType()) + ":/system");
						}
						if ((pe.getType() == PropertyDef.TYPE_METRIC) || (pe.getType() == PropertyDef.TYPE_INSTANCE_METRIC) ) {
							// map metrics from old-style paths to the system metrics
							for (Object o : new HashSet<>(pe.getValues().values())) {
								if (o instanceof Metric) {
									Metric m = (Metric) o;
									// The old path is reduced to its metric part and looked up
									// among the system metrics. A path that is not found becomes
									// an UnavailableMetric with that same path, so no value is
									// dropped.
									String path = ViewExportImport.getMetricPartFrom(m.getPath());
									Metric replacement = null;
									if (App.getData().getMetrics(ObjectType.SYSTEM) != null) 
										replacement = App.getData().getMetrics(ObjectType.SYSTEM).getByPath(path);
									if (replacement == null)
										replacement = new UnavailableMetric(path);
									pe.replaceValue(o, replacement);
									// The values property is rewritten after each replacement from
									// the enum's current string form.
									userProps.setProperty("enum." + pe.getName() + ".values", pe.toEnumString());
									changed = true;
								}
							}
						}
					}
					// The migrated properties replace the user.properties bytes in the map, which
					// copyNonSpecialCaseFiles then writes to disk.
					if ( changed) {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						userProps.store(bout, "migrated on " + new Date());
						files.put("user.properties", bout.toByteArray());
					}
				}
			} catch (IOException ioe) {
				logger.warn("Could not migrate user.properties", ioe);
			}
		}
	}

	/* reads enums in the 2.7.x format, used for migration */
	public static Set<PropEnum> getEnums27x(Properties combinedProps) {
		// Builds one enum per enum.name.<name> key, reading its values from enum.<name>.values.
		Set<PropEnum> ret = new HashSet<>();
		Enumeration<?> e = combinedProps.propertyNames();

		while (e.hasMoreElements()) {
			String p = (String) e.nextElement();

			if (p.startsWith("enum.name.")) {
				String enumName = p.substring("enum.name.".length()).trim();
				String enumTypeStr = combinedProps.getProperty(p).trim();
				// A stored type "system" is read as "object".
				if (enumTypeStr.equals("system")) // no longer allowed as metric type so correct this here to ensure import works!
					enumTypeStr = "object";
				int enumType = PropertyDef.getType(enumTypeStr);

				// A type that PropertyDef does not recognise (-1) is logged and skipped. An enum
				// whose values fail to parse is logged and skipped too, so one bad enum does not
				// stop the rest.
				if (enumType == -1)
					logger.info("Invalid type for " + enumName + " : " + enumTypeStr);
				else {
					String enumValStr = combinedProps.getProperty("enum." + enumName + ".values");
					try {
						PropEnum pe = PropEnum.createEnum(new PropertyDef("enum-type:" + enumName, enumType), enumValStr);
						pe.setName(enumName);
						ret.add(pe);
					} catch (Exception ee) {
						logger.info(ee.getMessage());
					}
				}
			}
		}

		return ret;
	}

	/**
	 * user.properties on disk is the backup's copy written earlier. If it is missing, an empty set
	 * starts the file.
	 */
	private void maintainOrMigrateProperties(Map <String, String> existingProps, Map<String, String> publisherProps) throws IOException {
		Properties userProps = new  Properties();
		File userPropsFile = new File(App.getAppHome(), "user.properties");
		if (userPropsFile.exists()) {
			FileReader in = new FileReader(userPropsFile);
			try {
				userProps.load(in);
			} finally {
				in.close();
			}
		}
		boolean userPropsChanged = false;
		// A null value removes the key. A non-null value counts as a change when setProperty's
		// previous value differs or was absent, because equals(null) is false.
		for (Map.Entry<String, String> entry : existingProps.entrySet()) {
			if (entry.getValue() == null) {
				// Property was deleted on this instance we do the same operation here
				userPropsChanged = (userProps.remove(entry.getKey()) != null) || userPropsChanged;
			}
			else {
				// Replace the value in the restored user.properties
				userPropsChanged = !entry.getValue().equals(userProps.setProperty(entry.getKey(), entry.getValue())) || userPropsChanged;
			}
		}

		// Clean up backups that used the now deleted secure.login user property.
		if (userProps.get("secure.login") != null) {
			// Any secure.login key is removed from the restored settings.
			userProps.remove("secure.login");
			userPropsChanged = true;
		}

		// Publisher settings overwrite same-named keys unconditionally, and any non-empty map
		// marks the file changed.
		if (publisherProps != null && !publisherProps.isEmpty()) {
			for (Map.Entry<String, String> entry : publisherProps.entrySet()) {
				userProps.setProperty(entry.getKey(), entry.getValue());
			}
			userPropsChanged = true;
		}

		/* for older backups, convert old notes option to new quality option */
		if (userProps.getProperty("mail.server.notes") != null) {
			// The old notes option is replaced by chart.image.quality HIGH.
			userProps.remove("mail.server.notes");
			userProps.setProperty("chart.image.quality", ChartImageQuality.HIGH.name());
			userPropsChanged = true;
		}
		/* for older backups, handle antialiasing */
		if ( userProps.getProperty("chart.image.quality") != null && userProps.getProperty("chart.image.antialiasing") == null) {
			// HIGH gives antialiasing "true" and every other quality gives "false". A value that
			// is no ChartImageQuality name makes valueOf throw IllegalArgumentException.
			ChartImageQuality quality = ChartImageQuality.valueOf(userProps.getProperty("chart.image.quality"));
			userProps.setProperty("chart.image.antialiasing", Boolean.toString(quality == ChartImageQuality.HIGH));
			userPropsChanged = true;
		}
		// The file is written only when some step changed it, so an unchanged restore leaves the
		// restored bytes exactly as copied.
		if (userPropsChanged) {
			java.io.FileWriter out = new java.io.FileWriter(userPropsFile);
			try {
				userProps.store(out, "User updates to application settings");
			} finally {
				out.close();
			}
		}
	}
	
	/*
	 * Do a pre-flight check in our main surveyor directories, to ensure that these needed files are going to be writable 
	 */
	private void checkFilesWritable() throws Exception {
		// Only files that already exist are checked, and a missing one passes because it can be
		// created.
		Set<String> fileToCheck = new HashSet<>(Arrays.asList("user.properties", "ldap.properties", "oauth.properties"));
		for (String s : fileToCheck) {
			File dest = new File(App.getAppHome(), s);
			if (dest.exists()) {
				logger.info("Checking: if the file is writable " + dest.getPath());
				if (!dest.canWrite()) {
					String msg = "The file " + dest.getPath() + " is not writable. Restore aborted.";
					logger.error(msg);
					throw new Exception(msg);
				}
			}
		}
	}

	/**
	 * Writes every backup entry not handled by a dedicated step into the app home. These include
	 * user.properties, users.xml, roles.xml, ldap.properties, oauth.properties and libraries.xml.
	 * An entry named after the internal database with ".zip" is excluded.
	 */
	private void copyNonSpecialCaseFiles(Map<String,byte[]> files, String dbName, List<String> messages) throws IOException {
		Set<String> specialCases = new HashSet<>(Arrays.asList(GROUPS_METAGROUPS_XML, "groups.xml", GROUPS_DEFS_FILE, GROUPS_PROPS_FILE, SCHEDULES_XML, VERSION_FILE, MODULES_FILE, 
				USER_CSS_FILE, LOG4J_PROPERTIES, HOLIDAYS_XML, VIEWS_XML, JOB_FILE, PUBLISHER_CONFIG_XML, dbName + ".zip"));

		try {
			// Copy other files
			for (Map.Entry<String, byte[]> entry : files.entrySet()) {
				String fileName = entry.getKey();
				if (!specialCases.contains(fileName)) {
					// log-levels.properties is backed up from, and so restored to, the classes folder.
					File dest = new File(App.getAppHome(), LOGLEVELS_PROPERTIES.equals(fileName) ? "classes/" + fileName : fileName);
					// An entry like "../x" resolves outside the app home, so it is skipped and a
					// message is added.
					if (!isWithinDirectory(App.getAppHome(), dest)) {
						String msg = "Skipped backup entry outside of the application directory: " + fileName;
						messages.add(msg);
						logger.warn(msg);
						continue;
					}
					logger.info("Copying: " + entry.getValue() + " to " + dest.getPath());
					// An IOException leaves the loop, so entries after the failing one are not
					// written, and the message warns of an inconsistent state.
					FileUtils.saveToFile(entry.getValue(), dest);
				}
			}
		} catch (IOException e) {
			String msg = "Unable to copy file from backup, system may be in inconsistent state.";
			messages.add(msg);
			logger.warn(msg, e);
		}
	}

	/**
	 * Loads a package file into memory and restores its modules.
	 */
	public void restoreModules(File zipFile, boolean deleteModulesBackup) throws Exception {
		restoreModules(unZipFileToMap(zipFile), deleteModulesBackup);
	}
	
	/**
	 * Replaces the modules directory with the backup's modules while keeping installed predefined
	 * modules and modules the backup lacks. A timestamped copy of the old directory acts as a
	 * rollback point. Module-level problems are logged, but a modules directory that cannot be
	 * deleted throws.
	 */
	public void restoreModules(Map<String, byte[]> files, boolean deleteModulesBackup) throws Exception {
		String fromVersion = getVersionFromFileMap(files);
		if (fromVersion == null)
			throw new Exception ("Restoring modules requires the file " + VERSION_FILE);
		
		byte[] modulesBytes = files.get(MODULES_FILE);
		if (modulesBytes != null) {
			// Collects the names of installed predefined modules, both active ones and inactive
			// ones whose module.properties says predefined=true.
			Set<String> oldPredefinedModules = new HashSet<>();
			for (Map.Entry<String, Module> entry : App.getData().getModules().entrySet()) {
				if (entry.getValue().isPredefined()) {
					oldPredefinedModules.add(entry.getKey());
				}
			}

			for (String moduleName : App.getData().getInactiveModules()) {
				try {
					// Find predefined modules among the inactive ones.
		            File propsFile = new File(App.getAppHome(), "modules/" + moduleName + "/" + "module.properties");
		            if (propsFile.exists() && propsFile.canRead()) {
		            	byte[] bytes = FileUtils.loadFromFile(propsFile).getBytes();
		            	if (isPrefined(bytes)) {
		            		oldPredefinedModules.add(moduleName);
		            	}
		            }
				}
				catch(Exception ee) {
					logger.warn("Error loading module file: " + ee.getMessage());
		        }
			}
			
			Map<String, Map<String, byte[]>> groupedModules = new HashMap<>();

			// group modules - each zip entry is in the form of {moduleName}/{filename}
			Map<String, byte[]> mFiles = FileUtils.unzipToMap(modulesBytes);
			// Groups entries by text before the first slash: "mymodule/sub/a.xml" becomes module
			// "mymodule" with file "sub/a.xml". Entries without a slash stay only in mFiles.
			for (String filename : mFiles.keySet()) {
				if (filename.indexOf("/") > -1) {
					String moduleName = filename.substring(0, filename.indexOf("/"));
					byte[] content = mFiles.get(filename);
					filename = filename.substring(filename.indexOf("/") + 1);

					Map<String, byte[]> moduleMap = groupedModules.get(moduleName);
					if (moduleMap == null) {
						moduleMap = new HashMap<>();
						groupedModules.put(moduleName, moduleMap);
					}
					moduleMap.put(filename, content);
				}
			}
			// Backups older than 11.2.0 store inactive modules, so the active list is derived from
			// them and modules are migrated before writing.
			if (new VersionStringComparator().compare(fromVersion, "11.2.0") < 0) {
				
				Properties inactiveProps = new Properties();
				inactiveProps.load(new ByteArrayInputStream(mFiles.remove("inactive.properties")));
				// With inactive=a,b and backup modules a, b, c, the active set is {c} and
				// active.properties gets active=c.
				String[] inactiveModulesNames = inactiveProps.getProperty("inactive").split(",");
				
				// derive active from inactive
				Set<String> activeModuleNames = new HashSet<> (groupedModules.keySet());
				for (String s : inactiveModulesNames) {
					activeModuleNames.remove(s);
				}
				String activeString = null;
				for (String s : activeModuleNames) {
					if (activeString == null)
						activeString = s;
					else
						activeString = activeString + "," + s;
				}
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				Properties p = new Properties();
				p.setProperty("active", activeString);
				p.store(bout, "active modules");
				mFiles.put("active.properties", bout.toByteArray());
			
				Element globalMetrics = null;
				try {
					// The global module is taken out of groupedModules, so it is not written as a
					// module. Its metrics are used only to migrate the others.
					Map<String, byte[]> globalModuleFiles = groupedModules.remove("global");
					byte[] globalMetricsXml = globalModuleFiles.get("metrics.xml");
					byte[] globalMetricsChanges = globalModuleFiles.get("metrics.xml.change");
					globalMetrics = ModuleImportExport.getGlobalMetric(globalMetricsXml, globalMetricsChanges);						
					
					for (Map.Entry<String, Map<String, byte[]>> entry : groupedModules.entrySet()) {
						String moduleName = entry.getKey();
						if ("global".equals(moduleName)) 
							continue;

						Map<String, byte[]> moduleFiles = entry.getValue();
						// Predefined modules that are not installed as predefined get the
						// user-defined migration. All predefined modules have their change list
						// migrated.
						if (isPrefined( moduleFiles.get("module.properties"))) {
							if ( !oldPredefinedModules.contains(moduleName)) {
								ModuleImportExport.migrateUserDefinedModuleFiles(fromVersion, moduleFiles, globalMetrics);		
							}
                            // the change list of a predefined module is migrated as well
							ModuleImportExport.migratePredefineModuleChangelist(moduleFiles);
						}
						else // user defined module
							ModuleImportExport.migrateUserDefinedModuleFiles(fromVersion, moduleFiles, globalMetrics);
					}
				} catch ( Exception e) {
					// One failure ends the migration loop for the remaining modules, and restoring
					// continues with the files as they are.
					logger.error("could not load global metrics for migration", e);
				}
				
			}

			File oldModulesDir = new File(App.getAppHome(), "modules");

			// The copy is named "modules." plus a day, month, year and time stamp, and it is
			// placed next to the live directory under the app home.
			String suffix = new SimpleDateFormat("dd.MM.yyyy_hh.mm.ss").format(new Date());
			String oldModulesName = "modules." + suffix;
			File oldModulesCopy = new File(App.getAppHome(), oldModulesName);
			FileUtils.copyDirectory(oldModulesDir, oldModulesCopy, FileFilterUtils.fileFileFilter(), FileFilterUtils.makeSVNAware(FileFilterUtils.directoryFileFilter()));

			// If deletion fails, the copy is put back, the copy is removed and the restore of
			// modules stops with an exception.
			if (!FileUtils.deleteDir(oldModulesDir)) {
				String msg = "Could not delete modules directory. Restore aborted.";
				FileUtils.copyDirectory(oldModulesCopy, oldModulesDir, FileFilterUtils.fileFileFilter(), FileFilterUtils.makeSVNAware(FileFilterUtils.directoryFileFilter()));
				FileUtils.deleteDir(oldModulesCopy);
				logger.error(msg);
				throw new Exception(msg);
			}

			// From here on, oldModulesDir points at the timestamped copy, which holds the
			// installed modules.
			oldModulesDir = oldModulesCopy;

			File newModulesDir = new File(App.getAppHome(), "modules");
			newModulesDir.mkdir();

			for (Map.Entry<String, Map<String, byte[]>> modEntry : groupedModules.entrySet()) {
				String moduleName = modEntry.getKey();
				Map<String, byte[]> moduleFiles = modEntry.getValue();

				File moduleDir = new File(newModulesDir, moduleName);
				// A module name that resolves outside the new modules directory is skipped.
				if (!isWithinDirectory(newModulesDir, moduleDir)) {
					logger.warn("Module '" + moduleName + "' was not restored because its name is not a valid module directory");
					continue;
				}

				// Module files are updated in the map before anything is written.
				ModuleImportExport.updateVersioning(moduleFiles);

				moduleDir.mkdirs();
				logger.debug("Restoring module from backup: " + moduleName);
				boolean isPredefined = isPrefined( moduleFiles.get("module.properties"));
				boolean isUserDefined = !(isPredefined);
				// a predefined module that is already installed keeps its installed files (except the change lists);
				// a user defined module that conflicts with an installed predefined one is not restored

				File oldModDir = new File(oldModulesDir, moduleName);

				// An installed predefined module keeps its installed files. Those names are
				// dropped from the backup map, so only the backup's .change files and files not
				// installed are written on top.
				if ((isPredefined) && (oldPredefinedModules.contains(moduleName))) {
					for (File f : oldModDir.listFiles()) {
						if ((f.isFile()) && !(f.getName().endsWith(".change"))) {
							FileUtils.copyFileToDirectory(f, moduleDir);
							moduleFiles.remove(f.getName());
						}
					}
				} else if ((isUserDefined) && (oldPredefinedModules.contains(moduleName))) {
					logger.warn("Module '" + moduleName + "' was not restored because there is an existing predefined module of that name already");
					// keep the installed predefined module
					FileUtils.copyDirectory(oldModDir, moduleDir);
					moduleFiles.clear();
				}

				for (Map.Entry<String, byte[]> entry : moduleFiles.entrySet()) {
					String filename = entry.getKey();
					File moduleFile = new File(moduleDir, filename);
					// A file name that resolves outside its module directory is skipped.
					if (!isWithinDirectory(moduleDir, moduleFile)) {
						logger.warn("File '" + filename + "' of module '" + moduleName + "' was not restored because it is outside of the module directory");
						continue;
					}
					FileUtils.saveToFile(entry.getValue(), moduleFile);
				}
			}

			// Copy the installed modules that are not in the backup
			for (File dir : oldModulesDir.listFiles()) {
				if ((dir.isDirectory()) && !(groupedModules.containsKey(dir.getName()))) {
					FileUtils.copyDirectory(dir, new File(newModulesDir, dir.getName()));
				}
			}

			// datasources properties
			for (String fname : new String[] {"datasources.properties", "active.properties"}) {
				byte[] bytes = mFiles.get(fname);
				if (bytes != null)
					FileUtils.saveToFile(bytes, new File(newModulesDir, fname));
			}

			// Without this flag, the timestamped copy stays in the app home.
			if (deleteModulesBackup) {
				if (!FileUtils.deleteDir(oldModulesDir))
					logger.error("Unable to delete modules backup directory");
			}
		}

		File modulesDir = new File(App.getAppHome(), "modules");
		// Runs even when the backup has no modules.zip: every module directory without
		// object-types.xml gets the template copy from newModule.
		for (File mDir : modulesDir.listFiles()) {
			if (!mDir.isFile()) {
				File objectTypesFile = new File(mDir, OBJECT_TYPES_FILE);
				if (!objectTypesFile.exists())
					FileUtils.copyFileToDirectory(new File(new File(App.getAppHome(), "newModule"), OBJECT_TYPES_FILE), mDir);
			}
		}
		
		
	}

	/**
	 * Compares canonical paths and appends a separator to the base. With base /app, /app/a passes,
	 * /app/../etc and /appx/a fail, and /app itself fails because "/app" does not start with
	 * "/app/".
	 */
	private static boolean isWithinDirectory(File baseDir, File candidate) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String candidatePath = candidate.getCanonicalPath();
		return candidatePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * True only when the predefined property is exactly "true", so an absent property or a value
	 * such as "TRUE" means user-defined.
	 */
	boolean isPrefined(byte[] modulePropsBytes) throws IOException {
		Properties moduleProps = new Properties();
		moduleProps.load(new ByteArrayInputStream(modulePropsBytes));
		boolean isPredefined = moduleProps.getProperty("predefined", "false").equals("true"); 
		return isPredefined;
	}

	/*
	 * Deletes the files of the datasources state cache
	 */
	private void deleteDatasourceStateCache(File appHome, List<String> messages) {
		// Only direct files in the cache folder are deleted and subdirectories remain. Each failed
		// deletion adds a message and the loop continues.
		File cacheDir = new File(appHome, "cache");
		if (cacheDir != null && cacheDir.listFiles() != null) {
			for (File cacheFile : cacheDir.listFiles()) {
				if (cacheFile.isFile()) {
					try {
						if (!cacheFile.delete()) {
							String msg = "Problem deleting cache file " + cacheFile.getPath();
							messages.add(msg);
							logger.warn(msg);
						}
					}
					catch(Exception e) {
						String msg = "Problem deleting cache file " + cacheFile.getPath();
						messages.add(msg);
						logger.warn(msg);
						logger.debug("", e);
					}
				}
			}
		}
	}

	/**
	 * Existing meta groups are deleted only after the XML parsed into a non-null collection. A
	 * parse failure keeps the current ones and adds a message.
	 */
	private void restoreMetaGroups(Map<String, byte[]> files, List<String> messages) {
		byte[] metaGroupsBytes = files.get(GROUPS_METAGROUPS_XML);		
		if (metaGroupsBytes != null) {
			MetaGroupExportImport mgImport = new MetaGroupExportImport();
			Collection<Pair<MetaGroup,String>> metaGroups =  MetaGroupExportImport.getMetaGroups(new InputStreamReader(new ByteArrayInputStream(metaGroupsBytes)));
			if (metaGroups != null) {
				App.getMetaGroups().deleteAllMetaGroups();
				mgImport.importMetaGroups(metaGroups, App.getMetaGroups(), true);
			} else
				messages.add("Problem restoring group builders from backup.");
		}
	}

	/**
	 * Deletes all groups and repopulates them only when parsing returned results. Otherwise the
	 * current groups stay and a message is added.
	 */
	private void restoreGroups(Map<String, byte[]> files, List<String> messages) {
		byte[] groupsBytes = files.get("groups.xml");
		if (groupsBytes != null) {
			GroupExportImport groupImport = new GroupExportImport();
			GroupResults results = groupImport.getGroups(new InputStreamReader(new ByteArrayInputStream(groupsBytes)));
			if (results != null) {
				App.getGroups().deleteAllGroups();
				groupImport.populateAll(App.getGroups(), results, true);
			} else
				messages.add("Problem restoring groups from backup.");
		}
	}

	/**
	 * Nothing happens without definitions. With definitions but no properties, a null properties
	 * reader is passed.
	 */
	@SuppressWarnings({ "resource"})
	private void restoreGroupPropertiesAndDefinitions(Map<String, byte[]> files, List<String> messages) {
		byte[] defBytes = files.get(GROUPS_DEFS_FILE);
		byte[] propsBytes = files.get(GROUPS_PROPS_FILE);		
		if (defBytes != null) {
			InputStream defIS = new ByteArrayInputStream(defBytes);
			Reader defIn = new InputStreamReader(defIS);
			if (propsBytes != null) {
				InputStream propsIS = new ByteArrayInputStream(propsBytes);
				Reader propsIn = new InputStreamReader(propsIS);
				App.getGroups().restoreProperties(defIn, propsIn, messages);
			} else {
				App.getGroups().restoreProperties(defIn, null, messages);
			}
		}
	}
	
	/**
	 * All view categories are deleted before the import runs. Import messages other than INFO are
	 * added to the restore messages.
	 */
	public void restoreViews(String fromVersion, Map<String, byte[]> backupFiles, List<String> messages) throws UnsupportedEncodingException{
		byte[] viewBytes = backupFiles.get(VIEWS_XML);
		if (viewBytes != null) {
			ViewStore viewStore = App.getViews();
			viewStore.deleteAllCategories();
			
			try {
				Collection<EventMessage> eventMessages = new ViewExportImport().importViewCategories(fromVersion, viewBytes);
				for (EventMessage em : eventMessages) {
					if ( em.getType() != EventMessage.Type.INFO)
						messages.add(em.getMessage());
				}
			} catch (UnsupportedEncodingException e) {
				String msg = "UTF-8 is not supported encoding.";
				logger.error(msg, e);
				messages.add(msg);
			}
		}
	}

	/*
	 * Restores the schedules from the schedules.xml file in the given files.
	 */
	private void restoreSchedulesFromBackup(String backupVersion, Map<String, byte[]> files, List<String> messages) throws JDOMException {		
		// Does nothing when the map has no schedules entry. A JDOMException is turned into a
		// message, and non-INFO import messages are collected.
		byte[] scheduleBytes = files.get(SCHEDULES_XML);
		if (scheduleBytes != null) {
			try {
				InputStream is = new ByteArrayInputStream(scheduleBytes);
				Reader in = new InputStreamReader(is);
				
				List<EventMessage> msgs = new ArrayList<>();
				new ScheduleExportImport().importSchedules(backupVersion, in, App.getScheduleStore(), true, msgs);
				for (EventMessage em : msgs) {
					if ( em.getType() != EventMessage.Type.INFO)
						messages.add(em.getMessage());
				}
			}
			catch(JDOMException e) {
				String msg = "Problem restoring schedules from backup.";
				logger.warn(msg, e);
				messages.add(msg);
			}
		}
	}

	/**
	 * Uses the content of the schedules.xml file from the backup, to restore the specified subset of schedules extracted from
	 * the given restore selection.
	 *
	 * @param files backup that we will restore from
	 * @param schedules to restore
	 * @param messages list to update with errors, may not be null.
	 */
	public void restoreDynamicallySelectedSchedulesFromBackup(Map<String, byte[]> files, List<String> schedules, List<String> messages) {
		// Treats the files as coming from the current version id.
		restoreDynamicallySelectedSchedulesFromBackup(CurrentVersion.getId(), files, schedules, messages);
	}

	/**
	 * Uses the content of the schedules.xml file from the backup, to restore the specified subset of schedules extracted from
	 * the given restore selection.
	 *
	 * @param version of the restore files
	 * @param files backup that we will restore from
	 * @param schedules to restore
	 * @param messages list to update with errors, may not be null.
	 */
	public void restoreDynamicallySelectedSchedulesFromBackup(String version, Map<String, byte[]> files, List<String> schedules, List<String> messages) {
		logger.debug("Restoring schedules from backup.");
		long start = System.currentTimeMillis();

		byte[] scheduleBytes = files.get(SCHEDULES_XML);
		if (scheduleBytes != null) {
			try {
				InputStream is = new ByteArrayInputStream(scheduleBytes);
				Reader in = new InputStreamReader(is);

				// The import adds its own problems to messages directly, with no INFO filtering
				// here.
				new ScheduleExportImport().importDynamicallySelectedSchedules(version, in, App.getScheduleStore(), schedules, messages);
			}
			catch(JDOMException e) {
				String msg = "Problem restoring schedules from backup.";
				logger.warn(msg, e);
				messages.add(msg);
			}
		}

		logger.debug("Restore total time to restore schedules in ms = " + (System.currentTimeMillis()-start));
	}

	/**
	 * The job ID sequence is created after the import even when the import failed.
	 */
	private void restoreJobs(Map<String, byte[]> files, List<String> messages) {
		logger.debug("Restoring jobs from backup.");
		long start = System.currentTimeMillis();

		byte[] jobBytes = files.get(JOB_FILE);
		if (jobBytes != null) {
			try {
				InputStream is = new ByteArrayInputStream(jobBytes);
				InputStreamReader isr = new InputStreamReader(is);
				new JobExportImport().importJobs(isr, App.getJobStore(), messages);
			} catch (IOException e) {
				String msg = "Problem restoring job data.";
				messages.add(msg);
				logger.warn(msg, e);
			}
		}

		logger.debug("Restore total time to restore jobs in ms = " + (System.currentTimeMillis()-start));

		App.createSequenceForJobID(messages);
	}	

	/**
	 * Roles are visited in sorted order. Each role except surveyor (in any case) and roles holding
	 * ALL_VIEWS gets view access set to the single pair of the given category and null.
	 */
	private void migratePublicPriv(Roles roles, String publicCat) throws Exception {
		for (String role : new TreeSet<>(roles.getRoles())) {
			if (role.equalsIgnoreCase("surveyor") || roles.hasPriviledge(role, UserPrivileges.Privilege.ALL_VIEWS))
				continue;

			Set<Pair<String, String>> views = new HashSet<>();
			views.add(new Pair<>(publicCat, null));
			roles.setViewsToRole(role, views);
		}
	}	
	
	/**
	 * Supplies version, date (yyyy-MM-dd) and time (HH.mm.ss) to the template. Backslashes become
	 * forward slashes first, so "backups\\x" is handled as "backups/x".
	 */
	protected String applyInstanceTemplate(String template) {
        Map<String, Object> p = new HashMap<>();
        p.put("version", CurrentVersion.getId() );
        Date now = new Date();
        p.put("date", new SimpleDateFormat("yyyy-MM-dd").format(now));
        p.put("time", new SimpleDateFormat("HH.mm.ss").format(now));
       	template = StringUtils.strReplace(template, "\\", "/");
        String ret = StringUtils.applyTemplate(template, "backup_filename", p);
        return ret;
	}

}
