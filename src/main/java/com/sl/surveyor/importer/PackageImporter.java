package com.sl.surveyor.importer;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.group.GroupEvent;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.ScheduleImportEvent;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the import of Surveyor package files. It is not responsible
 * for the bindings to the UI - each import function only handles one piece of the whole
 * (views, groups, schedules, ...).
 */
public class PackageImporter
{
	private final static Logger logger = LoggerFactory.getLogger(PackageImporter.class);

	/**
	 * Imports all package content, including interval definitions.
	 * @param f package file to import
	 * @param overwrite indicate whether to overwrite existing values (true) or only add
	 * those values missing on the server (false)
	 * @return new messages that were added during import - clients likely display
	 * these messages in the UI
	 * @throws Exception if the package could not be loaded
	 */
	public static Collection<EventMessage> importPackage (
		File f,
		boolean overwrite
		) throws Exception
	{
		// Imports every part, but never removes views that are absent from the package.
		return importPackage (f, overwrite, true, true, true, true, true);
	}

	/**
	 * Imports the selected parts of a package, without removing any views.
	 * See other documentation for details.
	 */
	public static Collection<EventMessage> importPackage (
		File f,
		boolean overwrite,
		boolean importLibraries,
		boolean importViews,
		boolean importGroups,
		boolean importSchedules,
		boolean importIntervals
		) throws Exception
	{
		return importPackage (f, overwrite, importLibraries, importViews,
			importGroups, importSchedules, importIntervals, false);
	}

	/**
	 * As above, with one new parameter indicating whether to remove views that are not in the
	 * import package.
	 *
	 * @param f package file or directory
	 * @param overwrite use the imported values to overwrite existing objects
	 * @param importLibraries import libraries?
	 * @param importViews import the views?
	 * @param importGroups import groups?
	 * @param importSchedules import schedules?
	 * @param importIntervals import interval definitions?
	 * @param removeViews if there are view files that are not in the import bundle, optionally
	 * remove those views.
	 * @return a list of EventMessage objects that describe the items imported
	 * @throws Exception on any major errors
	 */
	public static Collection<EventMessage> importPackage (
		File f,
		boolean overwrite,
		boolean importLibraries,
		boolean importViews,
		boolean importGroups,
		boolean importSchedules,
		boolean importIntervals,
		boolean removeViews
		) throws Exception
	{
		Collection<EventMessage> messages = new ArrayList<> ();

		// This path never calls validateAgainstThisVersion; only loadPackage's own content check
		// applies.
		Map<String,byte[]> files = loadPackage (f);
		messages.addAll (importPackage (files, overwrite,
			importLibraries,
			importViews,
			importGroups,
			importSchedules,
			importIntervals,
			removeViews));

		return messages;
	}

	/**
	 * Load a package, either a ZIP file or a directory, and get all the bytes.
	 * This method does not check the version. It fails when the package holds
	 * no recognized import content.
	 *
	 * @return a Map where the key is file name and then the value is the entire contents
	 * of the file. Like this:
	 * groups.xml -&gt; [xml data]
	 */
	public static Map<String,byte[]> loadPackage (File f) throws Exception
	{
		if (f == null)
		{
			throw new IOException ("A package file is required.");
		}

		Map<String,byte[]> files = new HashMap<> ();
		if (f.isDirectory ())
		{
			// Only regular files directly inside the directory are read; subdirectories are
			// ignored. Keys are bare file names.
			File[] children = f.listFiles ();
			if (children == null)
			{
				throw new IOException ("Unable to read package directory '" + f.getAbsolutePath () + "'.");
			}
			for (File child : children)
			{
				if (child.isFile ())
				{
					files.put (child.getName (), Files.readAllBytes(child.toPath ()));
				}
			}
		}
		else if (f.isFile ())
		{
			try (ZipFile archive = new ZipFile(f))
			{
				Enumeration<? extends ZipEntry> entries = archive.entries ();
				while (entries.hasMoreElements ())
				{
					ZipEntry entry = entries.nextElement ();
					if (entry.isDirectory ())
					{
						continue;
					}
					try (InputStream input = archive.getInputStream (entry);
						ByteArrayOutputStream output = new ByteArrayOutputStream ())
					{
						byte[] buffer = new byte[8192];
						int count;
						while ((count = input.read (buffer)) != -1)
						{
							output.write (buffer, 0, count);
						}
						// ZIP keys keep the full entry path, so "dir/groups.xml" does not match
						// the fixed names the import steps look up.
						files.put (entry.getName (), output.toByteArray ());
					}
				}
			}
			catch (ZipException e)
			{
				throw new IOException ("Package '" + f.getAbsolutePath () +
					"' is not a complete, valid ZIP archive.", e);
			}
		}
		else
		{
			throw new FileNotFoundException ("Package file is missing or is not a regular file: '" +
				f.getAbsolutePath () + "'.");
		}

		// A package holding only version.properties, or only unknown files, fails here before
		// anything is imported.
		if (!containsImportableContent (files))
		{
			throw new IOException ("Package '" + f.getAbsolutePath () +
				"' contains no recognized import content.");
		}
		return files;
	}

	private static boolean containsImportableContent (Map<String,byte[]> files)
	{
		for (String name : files.keySet ())
		{
			if ("all_views.xml".equals (name) ||
				"libraries.xml".equals (name) ||
				"groups.xml".equals (name) ||
				"schedules.xml".equals (name) ||
				"user.properties".equals (name) ||
				"group-property-defs.txt".equals (name) ||
				"group-properties.txt".equals (name) ||
				isPackageImage (name))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isPackageImage (String name)
	{
		// Only top-level names count as images. A name holding '/' or '\\', such as a ZIP entry
		// inside a folder, is neither counted as content nor written, so the name always stays a
		// single file name within the images directory.
		if (name == null || name.indexOf ('/') >= 0 || name.indexOf ('\\') >= 0)
		{
			return false;
		}
		return name.endsWith (".gif") ||
			name.endsWith (".jpg") ||
			name.endsWith (".png") ||
			name.endsWith (".bmp");
	}

	/**
	 * Imports the selected parts of an already loaded package, without removing any views.
	 *
	 * @param files contents of the package, as a map where the key is the filename and the
	 * the value is a byte array with the entire contents of the file
	 * @param overwrite indicate whether to overwrite existing items (true) or keep
	 * existing items (false)
	 * @param importLibraries import the libraries when true
	 * @param importViews import the views when true
	 * @param importGroups import the groups when true
	 * @param importSchedules import the schedules when true
	 * @param importIntervals import the interval definitions when true
	 * @return collection of messages reporting information about the items imported: Clients
	 * likely display these messages to the user.
	 */
	public static Collection<EventMessage> importPackage (
		Map<String,byte[]> files,
		boolean overwrite,
		boolean importLibraries,
		boolean importViews,
		boolean importGroups,
		boolean importSchedules,
		boolean importIntervals
		)
	{
		return importPackage (files, overwrite, importLibraries, importViews,
			importGroups, importSchedules, importIntervals, false);
	}


	/**
	 * Like the importPackage() methods above, but schedules are imported under a live
	 * user's administration context, which must allow schedule imports when requested.
	 */
	public static Collection<EventMessage> importPackageForUser (
		Map<String,byte[]> files,
		boolean overwrite,
		boolean importLibraries,
		boolean importViews,
		boolean importGroups,
		boolean importSchedules,
		boolean importIntervals
		)
	{
		ScheduleAdministrationPolicy.MutationContext scheduleMutationContext = ScheduleAdministrationPolicy.liveUserAdministration ();
		// The schedule permission is checked before anything is imported, so a refusal here
		// happens before any interval, library, group or view changes.
		if (importSchedules)
		{
			scheduleMutationContext.requireScheduleImportMutation ();
		}
		return importPackage (files, overwrite, importLibraries, importViews,
			importGroups, importSchedules, importIntervals, false, scheduleMutationContext);
	}

	public static Collection<EventMessage> importPackage (
		Map<String,byte[]> files,
		boolean overwrite,
		boolean importLibraries,
		boolean importViews,
		boolean importGroups,
		boolean importSchedules,
		boolean importIntervals,
		boolean removeViews
		)
	{
		// Callers of this public overload run the schedule import under the internal maintenance
		// context instead of a live user's context.
		return importPackage (files, overwrite, importLibraries, importViews,
			importGroups, importSchedules, importIntervals, removeViews,
			ScheduleAdministrationPolicy.trustedInternalMaintenance ());
	}

	private static Collection<EventMessage> importPackage (
		Map<String,byte[]> files,
		boolean overwrite,
		boolean importLibraries,
		boolean importViews,
		boolean importGroups,
		boolean importSchedules,
		boolean importIntervals,
		boolean removeViews,
		ScheduleAdministrationPolicy.MutationContext scheduleMutationContext
		)
	{
		Collection<EventMessage> messages = new ArrayList<> ();

		// A package without version.properties counts as made by the running build. That choice
		// decides both the view migration below and the version passed to the schedule import.
		String version = CurrentVersion.getId ();
		if (files.containsKey ("version.properties"))
		{
			version = CurrentVersion.getVersion (files.get ("version.properties"));
		}

		// The order is fixed: intervals, libraries, groups and group properties, views, then
		// schedules. Schedules go after views because a schedule holds a view id (see
		// handleSchedulesOnViewDelete). Interval and library failures become messages, but an
		// exception from another step ends the import and skips the later steps.
		if (importIntervals)
		{
			try
			{
				importIntervals (files, messages, overwrite);
			}
			catch (IOException e)
			{
				messages.add (new EventMessage (EventMessage.Type.ERROR, new Date (),
					"Unable to import intervals: " + exceptionMessage (e), e));
			}
		}
		if (importLibraries)
		{
			importLibraries (files, messages, overwrite);
		}
		if (importGroups)
		{
			importGroups (files, messages, overwrite);
			importGroupProperties (files, messages, overwrite);
		}
		if (importViews)
		{
			// Apply version transformations to the views:
			if (new VersionStringComparator().compare (version, "11.2.0") < 0)
			{
				// Views from packages older than 11.2.0 are migrated by replacing the
				// "all_views.xml" entry in the caller's map, so the view import below reads the
				// migrated bytes and the caller's map changes too. Without version.properties the
				// version is the current build, so no migration happens.
				byte[] migrated = new ViewExportImport().migrateViews(files.get ("all_views.xml"));
				if (migrated == null && files.get ("all_views.xml") != null)
					messages.add (new EventMessage (EventMessage.Type.ERROR, new Date (), "Could not migrate views."));
				files.put ("all_views.xml", migrated);
			}
			importViewsAndImages (files, messages, overwrite, removeViews);
		}
		if (importSchedules)
		{
			importSchedules (version, files, messages, overwrite, scheduleMutationContext);
		}

		return messages;
	}


	/**
	 * Pull out the library information for import.
	 *
	 * The import happens in 3 separate steps:
	 *   1. Import Files into a Map
	 *   2. Convert to SurveyorLibrary object
	 *   3. Merge and Save to file
	 *
	 * @param files the parsed content of the incoming package
	 * @param messages the messages list. Errors and other info messages are added to
	 * this messages list to be displayed to the user
	 * @param overwrite if we hit a conflicting item in the import, then overwrite the
	 * current item in the system with the imported data.
	 */
	private static void importLibraries (
		Map<String,byte[]> files,
		Collection<EventMessage> messages,
		boolean overwrite
		)
	{
		try
		{
			LibrariesFile libs = App.getSurveyorLibraries ();
			byte[] librariesData = files.get ("libraries.xml");
			if (librariesData != null)
			{
				SurveyorLibrary importTree = libs
					.getRootLibraryFromStringReader (new StringReader(new String(librariesData, StandardCharsets.UTF_8)));
				int count = libs.mergeAndSave (importTree, overwrite);

				messages.add (new EventMessage (count + " libraries were imported"));
				Events.throwEventAsynch (SurveyorLibraryEvent.getImported ());
			}
		}
		catch (Exception e)
		{
			messages.add (new EventMessage (EventMessage.Type.ERROR, new Date (), exceptionMessage (e), e));
		}
	}

	/**
	 * Import the interval definitions from an incoming package. The user properties
	 * are read through a temporary Config to get the interval definitions.
	 *
	 * @param overwrite true to overwrite any intervals that 'collide' with ones
	 * found in the package, false to keep the intervals already on the server.
	 */
	private static void importIntervals (
		Map<String,byte[]> files,
		Collection<EventMessage> messages,
		boolean overwrite
		) throws IOException
	{
		byte[] userPropsData = files.get ("user.properties");
		if (userPropsData != null)
		{
			// Write the user properties to a temporary file:
			File appPropsFile = File.createTempFile ("app", "props");
			File userPropsFile = File.createTempFile  ("user", "props");
			FileUtils.saveToFile (userPropsData, userPropsFile);

			// Now use the temp configuration:
			Config tmpConf = new Config (appPropsFile, userPropsFile);
			appPropsFile.delete ();
			userPropsFile.delete ();

			for (Map.Entry<String,IntervalDefinition>e : tmpConf.getIntervalDefs ().entrySet ())
			{
				IntervalDefinition ivl = e.getValue ();
				// Intervals are matched by name only. In keep mode a matching interval is left as
				// is and adds no message.
				IntervalDefinition existingInterval =
					App.getIntervals ().getIntervalByName (e.getValue ().getName ());
				if (existingInterval != null)
				{
					// Interval exists, so update it from this new import if requested:
					if (overwrite)
					{
						App.getIntervals ().updateStoredInterval (
							existingInterval,
							ivl.getName (),
							ivl.isOnlySkipWhenEndpointNonBusiness (),
							ivl.getStartProperties (),
							ivl.getEndProperties ());
						messages.add (new EventMessage ("Interval " + ivl.getName () + " was overwritten"));
					}
				}
				else
				{
					// New interval in the import: add now:
					IntervalDefinition newIvl =
						new IntervalDefinition (null,
							ivl.getName (),
							ivl.getStartProperties (),
							ivl.getEndProperties ());
					newIvl.setOnlySkipWhenEndpointNonBusiness (ivl.isOnlySkipWhenEndpointNonBusiness ());
					App.getIntervals ().addStoredInterval (newIvl);
					messages.add (new EventMessage ("Interval " + ivl.getName () + " was added"));
				}
			}
		}
	}

	/**
	 * @param files the parsed content of the incoming package
	 * @param messages the messages list. Errors and other info messages are added to
	 * this messages list to be displayed to the user
	 * @param overwrite if we hit a conflicting item in the import, then overwrite the
	 * current item in the system with the imported data.
	 */
	private static void importGroups (Map<String,byte[]> files, Collection<EventMessage> messages, boolean overwrite)
	{
		byte[] groupsBytes = files.get ("groups.xml");
		if (groupsBytes != null)
		{
			GroupExportImport groupImport = new GroupExportImport ();
			// Groups, group properties, schedules and the counts in getItemCount are decoded with
			// the platform default charset. Views and libraries are decoded as UTF-8.
			GroupResults results = groupImport.getGroups (new InputStreamReader (
				new ByteArrayInputStream (groupsBytes)));
			// A null result adds a plain message rather than an error, and no group event is
			// raised.
			if (results != null)
			{
				groupImport.populateAll (App.getGroups (), results, overwrite);
				messages.addAll (groupImport.getMessages ());

				GroupEvent ge = new GroupEvent (null, null);
				ge.setImport (true);
				Events.throwEventAsynch (ge);
			}
			else
			{
				messages.add (new EventMessage ("Problem restoring groups from backup."));
			}
		}
	}

	/**
	 * Restores the group property definitions and, when present, the group property values.
	 *
	 * @param files the parsed content of the incoming package
	 * @param messages the messages list; restore messages are added to it
	 * @param overwrite not used for group properties.
	 */
	private static void importGroupProperties (
		Map<String,byte[]> files,
		Collection<EventMessage> messages,
		boolean overwrite
		)
	{
		byte[] defBytes = files.get ("group-property-defs.txt");
		byte[] propsBytes = files.get ("group-properties.txt");

		// Property values are restored only together with their definitions. A values file without
		// a definitions file is ignored.
		if (defBytes != null)
		{
			InputStream defIS = new ByteArrayInputStream (defBytes);
			Reader defIn = new InputStreamReader (defIS);
			List<String> msgs = new ArrayList<> ();
			if (propsBytes != null)
			{
				InputStream propsIS = new ByteArrayInputStream (propsBytes);
				Reader propsIn = new InputStreamReader (propsIS);
				App.getGroups ().restoreProperties (
					defIn,
					propsIn,
					msgs);
			}
			else
			{
				App.getGroups ().restoreProperties (
					defIn,
					null,
					msgs);
			}
			for (String msg : msgs)
			{
				messages.add (new EventMessage (msg));
			}
		}
	}


	/**
	 * @param version the version that this schedule export was generated from, which was in the
	 * original source package version
	 * @param files the parsed content of the incoming package
	 * @param messages the messages list. Errors and other info messages are added to
	 * this messages list to be displayed to the user
	 * @param overwrite if we hit a conflicting item in the import, then overwrite the
	 * current item in the system with the imported data.
	 */
	private static void importSchedules (
		String version,
		Map<String,byte[]> files,
		Collection<EventMessage> messages,
		boolean overwrite,
		ScheduleAdministrationPolicy.MutationContext scheduleMutationContext
		)
	{
		byte[] scheduleBytes = files.get ("schedules.xml");
		if (scheduleBytes != null)
		{
			try
			{
				InputStream is = new ByteArrayInputStream (scheduleBytes);
				Reader in = new InputStreamReader (is);
				ScheduleExportImport scheduleExportImport =
					new ScheduleExportImport (scheduleMutationContext);
				scheduleExportImport.setOverwrite (overwrite);
				scheduleExportImport.importSchedules (version, in, App.getScheduleStore (), false, messages);
				Events.throwEventAsynch (new ScheduleImportEvent ());
			}
			catch (JDOMException e)
			{
				String msg = "Problem restoring schedules from backup.";
				messages.add (new EventMessage (EventMessage.Type.ERROR, new Date (), msg, e));
			}
		}
	}

	/**
	 * Handles removing any schedules associated with the removed view
	 * @param viewToRemove view that is about to be removed
	 */
	private static void handleSchedulesOnViewDelete (ViewInfo viewToRemove)
	{
		ScheduleStore ss = App.getScheduleStore ();

		// Fetch all Schedules...
		List<ReportSchedule> schedules = ss.getAll ();
		List<ReportSchedule> schedulesToDelete = new ArrayList<> ();

		// Select all Schedules referencing viewToRemove:
		for (ReportSchedule rs : schedules)
		{
			if (rs.getViewId ().equals (viewToRemove.getId ()))
			{
				schedulesToDelete.add (rs);
			}
		}

		// Delete all Schedules for viewToRemove and raise a delete event for each.
		for (ReportSchedule rs : schedulesToDelete)
		{
			logger.trace ("      Deleting Schedule: \"" + rs.getName () + "\"");

			ss.delete (rs);
			Events.throwEventAsynch (new ScheduleViewDeleteEvent (rs));
		}
	}

	/**
	 * Removes a collection of Views that are not explicitly 
	 * included in a set of imported Views
	 * 
	 * @param viewStore ViewStore to remove the views from
	 * @param importedViews collection of Imported Views, in the 
	 * form: <Category Name, View Name>
	 */
	private static void removeUnreferencedViews (
		ViewStore viewStore,
		Collection<Pair<String,String>> importedViews
		)
	{
		logger.trace ("removeUnreferencedViews()...");

		// Create a Map of ImportedViews (categoryName (String) -> viewNames (Collection<String>))
		Map<String,Collection<String>> importMap = new HashMap<> ();
		for (Pair<String,String> pair : importedViews)
		{
			String categoryName = pair.getFirst ();
			String viewName = pair.getSecond ();

			Collection<String> views = importMap.get (categoryName); 
			if (null == views)
			{
				views = new ArrayList<> ();
				importMap.put (categoryName, views);
			}

			views.add (viewName);
		}

		if (logger.isTraceEnabled ())
		{
			logger.trace ("Imported Views:");
			for (Map.Entry<String, Collection<String>> entry : importMap.entrySet ())
			{
				String categoryName = entry.getKey ();
				Collection<String> viewNames = entry.getValue ();
				logger.trace ("  Category: \"" + categoryName + "\"");
				for (String viewName : viewNames)
				{
					logger.trace ("    View: \"" + viewName + "\"");
				}
			}
		}

		// Create a Map of ViewsToRemove (categoryName (String) -> viewNames (Collection<String>))
		logger.trace ("Existing Views:");
		// All removals are collected first and deleted in a second pass, so the category view
		// lists are not changed while they are being walked.
		Map<String,Collection<String>> removeMap = new HashMap<> ();
		// Only categories named in the import are examined. A category missing from the package
		// keeps all its views. Example: the import holds Sales/A and Sales/B, and the store holds
		// Sales/A, B, C and Ops/D. Only Sales/C is removed.
		for (Map.Entry<String, Collection<String>> entry : importMap.entrySet ())
		{
			String categoryName = entry.getKey ();
			Collection<String> importedViewNames = entry.getValue ();
			Collection<String> viewNamesToRemove = new ArrayList<> ();

			ViewCategory category = viewStore.getCategory (categoryName, true);
			Collection<ViewInfo> views = category.getViews ();
			logger.trace ("  Category: \"" + category.getName () + "\"");

			for (ViewInfo vi : views)
			{
				String viewName = vi.getName ();
				logger.trace ("    View: \"" + viewName + "\"");
				if (!importedViewNames.contains (viewName))
				{
					viewNamesToRemove.add (viewName);
				}
			}

			if (viewNamesToRemove.size () > 0)
			{
				removeMap.put (categoryName, viewNamesToRemove);
			}
		}

		// Remove the ViewsToRemove from the correct categories:
		logger.trace ("Views To Remove:");
		for (Map.Entry<String, Collection<String>> entry : removeMap.entrySet ())
		{
			String categoryName = entry.getKey ();
			Collection<String> viewNames = entry.getValue ();
			logger.trace ("  Category: \"" + categoryName + "\"");

			for (String viewName : viewNames)
			{
				logger.trace ("    View: \"" + viewName + "\"");

				ViewInfo viewToRemove = viewStore.getView (categoryName, viewName);
				viewStore.deleteView (viewToRemove); // Delete it!!!

				// Each removed view raises a delete event and a user-action log entry, and loses
				// its schedules. The schedules are looked up by the id of the deleted view.
				ViewEvent ve = new ViewEvent (viewToRemove, null);
				ve.setDelete (true);
				Events.throwEventAsynch (ve);
				ZKUtils.logUserAction ("remove view", categoryName + "/" + viewName);

				// Remove the schedules that reference the deleted view
				handleSchedulesOnViewDelete (viewToRemove);
			}
		}
		logger.trace ("removeUnreferencedViews()...Complete");
	}

	/**
	 * Views are contained within a single XML file that's normally called "all_views.xml".
	 *
	 * @param files the parsed content of the incoming package
	 * @param messages the messages list. Errors and other info messages are added to
	 * this messages list to be displayed to the user
	 * @param overwrite if we hit a conflicting item in the import, then overwrite the
	 * current item in the system with the imported data.
	 * @param removeViews remove any views not included in the import bundle list
	 */
	private static void importViewsAndImages (
		Map<String,byte[]> files,
		Collection<EventMessage> messages,
		boolean overwrite,
		boolean removeViews
		)
	{
		// Views:
		byte[] viewBytes = files.get ("all_views.xml");
		if (viewBytes != null)
		{
			ViewStore viewStore = App.getViews ();
			try
			{
				InputStreamReader isr = new InputStreamReader (
					new ByteArrayInputStream (viewBytes), "UTF-8");
				ViewExportImport importer = new ViewExportImport ();
				ImportViewVisitor visitor = new ImportViewVisitor (viewStore, importer, overwrite);
				importer.loadViewCategoriesFromReader (isr, visitor);
				messages.addAll (visitor.getMessages ());
				Collection<Pair<String,String>> importedViews = visitor.getImportedViews ();

				ViewEvent ve = new ViewEvent (null, null);
				ve.setImported (importedViews);
				Events.throwEventAsynch (ve);
				// Example: 1 gives "1 view was imported", 3 gives "3 views were imported".
				messages.add (new EventMessage (
					(importedViews.size () == 1 ? "1 view was" : importedViews.size () + " views were") + " imported"));

				// Remove views that were not in the import set, if we are instructed to have that behavior:
				if (removeViews)
				{
					removeUnreferencedViews (viewStore, importedViews);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				String msg = "views file: UTF-8 is not supported encoding.";
				messages.add (new EventMessage(msg));
			}
		}
		// Images:
		for (Map.Entry<String, byte[]> file : files.entrySet ())
		{
			if (isPackageImage(file.getKey ()))
			{
				File imagesDir = new File (App.getWebRoot (), "images");
				File imgFile = new File (imagesDir, file.getKey ());
				try
				{
					if (imgFile.exists ())
					{
						// Only overwrite in overwrite mode.
						if (overwrite)
						{
							FileUtils.saveToFile (file.getValue (), imgFile);
							messages.add (new EventMessage ("Image " + file.getKey () + " was overwritten"));
						}
					}
					else
					{
						FileUtils.saveToFile (file.getValue (), imgFile);
						messages.add (new EventMessage ("Image " + file.getKey () + " was added"));
					}
				}
				catch (IOException e)
				{
					String msg = "Error extracting image: " + file.getKey () + ", " + e.getMessage ();
					messages.add (new EventMessage (EventMessage.Type.ERROR, new Date (), msg, e));
				}
			}
		}
	}

	private static String exceptionMessage (Exception exception)
	{
		String message = exception.getMessage ();
		// A blank or missing message falls back to the class name, e.g.
		// "java.lang.NullPointerException", so the user never sees an empty error.
		return message == null || message.trim ().length () == 0 ?
			exception.getClass ().getName () :
			message;
	}

	/**
	 * Creates a parser that does not load external entities or DTDs.
	 */
	private static SAXBuilder newSaxBuilder ()
	{
		// Used only by getItemCount, to count items without loading external entities or DTDs.
		SAXBuilder builder = new SAXBuilder ();
		builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * Counts the items held in one file of a package.
	 *
	 * @param files the contents of the package, where key = file name, value = content
	 * @param filename which part of the package you care about counting (user.properties,
	 * libraries.xml, etc)
	 * @return the number of items, or -1 if the file is missing, not counted or unreadable.
	 */
	public static int getItemCount (
		Map<String,byte[]> files,
		String filename
		)
	{
		// It stays -1 for a missing file, a file name not handled below, or any parse failure. An
		// empty but readable file gives 0.
		int ret = -1;
		byte[] bytes = files.get (filename);
		if (bytes != null)
		{
			try
			{
				if (filename.equals ("all_views.xml"))
				{
					// views:
					InputStream is = new ByteArrayInputStream (bytes);
					Reader in = new InputStreamReader (is);
					Document doc = newSaxBuilder ().build (in);
					int count = 0;
					List<Element> cats = doc.getRootElement ().getChildren ("category");
					for (Element cat : cats)
					{
						count += cat.getChildren ("view").size ();
					}
					ret = count;
				}
				else if (filename.equals ("schedules.xml"))
				{
					InputStream is = new ByteArrayInputStream (bytes);
					Reader in = new InputStreamReader (is);
					Document doc = newSaxBuilder ().build (in);
					List<Element> schedList = doc.getRootElement ().getChildren ("schedule");
					ret = schedList.size ();
				}
				else if (filename.equals ("groups.xml"))
				{
					InputStream is = new ByteArrayInputStream (bytes);
					Reader in = new InputStreamReader (is);
					Document doc = newSaxBuilder ().build (in);
					// Every child of the root counts except "root-group" children. Example: 5
					// children with 1 root-group give 4.
					ret = doc.getRootElement ().getChildren ().size ();
					ret -= doc.getRootElement ().getChildren ("root-group").size ();
				}
				else if (filename.equals ("libraries.xml"))
				{
					InputStream is = new ByteArrayInputStream (bytes);
					Reader in = new InputStreamReader (is);
					Document doc = newSaxBuilder ().build (in);
					// Counts library elements at any depth whose type is "script" or "template".
					ret = new JDOMXPath ("//library[@type='script' | @type='template']").selectNodes (doc).size ();
				}
				else if (filename.equals ("user.properties"))
				{
					InputStream is = new ByteArrayInputStream (bytes);
					Properties props = new Properties ();
					props.load (is);
					ret = 0;
					for (Object key : props.keySet ())
					{
						// Counts keys that begin with "interval", whatever their value.
						if (key.toString ().startsWith ("interval"))
							ret++;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}
		return ret;
	}

	/**
	 * Return a map of all available library packages in the packages directory.
	 *
	 * @return key -> Package Name, file -> the package File object.
	 */
	public static Map<String, File> getLibraryPackages ()
	{
		// Sorted by display name. Two packages with the same display name keep only the one listed
		// last.
		Map<String, File> ret = new TreeMap<> ();
		File packagesDir = new File (App.getAppHome (), "packages");
		if (! packagesDir.exists ()) return ret;
		for (File f : packagesDir.listFiles ())
		{
			// Only a directory named "default" is skipped; a file with that name is still listed.
			if (!f.isDirectory () || !f.getName ().equals ("default"))
			{
				ret.put (getPackageDisplayString (f), f);
			}
		}
		return ret;
	}

	/**
	 * Return a reasonable package name given a package File.
	 *
	 * @param f package file or directory
	 * @return the display name of the package, with its version when known
	 */
	private static String getPackageDisplayString (File f)
	{
		String ret = f.getName ();
		// The "initial" package is shown under a fixed name unless its version.properties sets
		// package-name.
		if (f.isDirectory () && ret.equals ("initial") ||
			f.isFile () && ret.equals ("initial.pkg"))
		{
			ret = "Surveyor Factory Defaults";
		}
		PackageInfo pi = getPackageInfo (f);
		if (pi.packageName != null)
		{
			ret = pi.packageName;
		}

		// Drop the extension from the name:
		if (ret.endsWith(".pkg"))
		{
			ret = ret.replace(".pkg","");
		}

		// So if packageVersion exists, ret += (packageVersion)
		if (pi.packageVersion != null)
		{
			ret += " v" + pi.packageVersion;
		}
		return ret;
	}

	/**
	 * A record to hold information about a package.
	 */
	public static class PackageInfo
	{
		public String requiresSurveyorVersion;
		public String packageVersion;	        // represents the package version
		public String packageName;            // Package Name
		public String packageDescription;     // Description of the package including ChangeLog type information
		public String requiresSurveyorBuild;
	}

	/**
	 * Return a record representing information about the library package. No guarantees
	 * that any of this information is present in the version.properties file, in which case
	 * the fields stay null.
	 *
	 * If the package cannot be read, the data is returned with all nulls.
	 *
	 * @param pkgFile either a directory or a file, to handle both formats here.
	 * @return as described above.
	 */
	public static PackageInfo getPackageInfo (File pkgFile)
	{
		PackageInfo ret = new PackageInfo ();
		// A directory without version.properties, or one that fails to read, gives all-null
		// fields. The map overload instead sets requiresSurveyorVersion to the current version
		// when version.properties is absent.
		if (pkgFile.isDirectory ())
		{
			File versionFile = new File (pkgFile, "version.properties");
			if (versionFile.isFile ())
			{
				try
				{
					HashMap<String,byte[]> files = new HashMap<> ();
					files.put ("version.properties", FileUtils.loadFromFile (versionFile).getBytes ());
					ret = getPackageInfo (files);
				} catch (IOException e)
				{
					// We turn them to null values, so just leave it alone on IOException...
				}
			}
		}
		else
		{
			// Anything that is not a directory is read as a ZIP stream. Read failures leave every
			// field null.
			try
			{
				Map<String,byte[]> files = FileUtils.unzipToMap (
					new ZipInputStream (new FileInputStream (pkgFile)));
				ret = getPackageInfo (files);
			} catch (FileNotFoundException e)
			{
				// we turn it to null values...
			} catch (IOException e)
			{
				// we turn it to null values...
			}
		}
		return ret;
	}

	/**
	 * If the version does not exist, we assume the package was made with the current version.
	 *
	 * @param files the contents of the package, where key = path, value = content
	 * @return a PackageInfo record with packageVersion, packageName, and packageDescription
	 */
	public static PackageInfo getPackageInfo (Map<String,byte[]> files)
	{
		PackageInfo ret = new PackageInfo ();
		byte[] versioningBytes = files.get ("version.properties");
		if (versioningBytes != null)
		{
			try
			{
				Properties p = new Properties ();
				p.load (new ByteArrayInputStream (versioningBytes));
				ret.packageName = p.getProperty ("package-name");
				// A version.properties without "version" is taken as made by the running build. If
				// loading fails partway, the fields not yet set stay null.
				ret.requiresSurveyorVersion = p.getProperty ("version", CurrentVersion.getId ());
				ret.requiresSurveyorBuild = p.getProperty ("build");
				ret.packageDescription = p.getProperty ("package-description");
				ret.packageVersion = p.getProperty ("package-version");
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}
		else
		{
			// Everything is null except we assume it was made with the current release:
			ret.requiresSurveyorVersion = CurrentVersion.getId ();
		}
		return ret;
	}

	/**
	 * Use the information about the library package to see if the package requires a newer
	 * version than the current release.
	 *
	 * @param info information about the package
	 * @throws Exception when the version does not match (is too new), for UI prompting to the user.
	 */
	public static void validateAgainstThisVersion (PackageInfo info) throws Exception
	{
		// A null record passes without any check.
		if (info == null) return;

		if (info.requiresSurveyorVersion != null)
		{
			if (CurrentVersion.isEarlierThan (info.requiresSurveyorVersion))
			{
				throw new Exception ("This package requires a newer version of Surveyor: " +
					info.requiresSurveyorVersion);
			}
			else if ((new VersionStringComparator ()).compare (info.requiresSurveyorVersion, "2.7.1") < 0)
			{
				throw new Exception ("Imports from Surveyor " + info.requiresSurveyorVersion +
					" are not supported by this version.");
			}
		}
		// The build check runs when a build is given, unless the required version is exactly
		// "2.7.1". It also runs when no version is present at all.
		if (info.requiresSurveyorBuild != null &&
			(info.requiresSurveyorVersion == null ||
			 !info.requiresSurveyorVersion.equals ("2.7.1")))
		{
			List<Integer> verParts = CurrentVersion.getVersionParts (info.requiresSurveyorBuild);
			String requiresBuild;
			if (verParts.size () == 3)
			{
				// Keep only the first two components and pad to four:
				requiresBuild = verParts.get (0).toString () + "." +
					verParts.get (1).toString () + ".0.0";
			}
			else if (verParts.size() == 4)
			{
				requiresBuild = info.requiresSurveyorBuild;
				requiresBuild = verParts.get (0).toString () + "." +
					verParts.get (1).toString () + "." +
					verParts.get (2).toString () + ".0";
			}
			else
			{
				requiresBuild = info.requiresSurveyorBuild;
			}
			if ((new VersionStringComparator ()).compare (
				CurrentVersion.getBuildNumber (), requiresBuild) < 0)
			{
				throw new Exception ("This package requires Surveyor build " +
					requiresBuild + " or newer." +
					"The current Surveyor build is " + CurrentVersion.getBuildNumber () + ".");
			}
		}
	}

}
