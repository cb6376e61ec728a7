/*
 * Exercises the views editor's work without a browser. Each test builds stored views, categories,
 * schedules and role grants through the static helpers. It then calls the store, the Roles
 * registry or ManageViewsWindow's private steps by reflection, in the order the window's click
 * handlers would, and checks what was stored. One application is started for the whole class with
 * the SURVEYOR edition installed, so every test shares one view store, one schedule store and one
 * Roles instance, and the tests keep apart only by using distinct category names. Tests that take
 * locks or reset licensing put them back before returning.
 */
package com.sl.surveyor.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.util.Pair;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;
import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.util.media.AMedia;
import org.zkoss.zul.Treeitem;

/**
 * The jobs of the views editor, through the code ManageViewsWindow and its import and export dialogs call, on a
 * started application with an edition installed (authoring needs VIEW_AUTHOR).
 */
class ManageViewsWindowTest
{
	/**
	 * Static because the application home is created once in start and shared by every test; the
	 * licensing test also resolves license.key here to initialise licensing again.
	 */
	@TempDir
	static Path tmp;

	/**
	 * The started application's view store, read once after start; all tests create, look up and
	 * delete views and categories through it.
	 */
	static ViewStore views;

	@BeforeAll
	static void start() throws Exception
	{
		File appHome = TestApp.start(tmp);
		views = App.getViews();
		// Installed after start so that locking a view for authoring, which needs VIEW_AUTHOR,
		// succeeds in every test but the licensing one.
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.stop();
	}

	/**
	 * Invokes a private ManageViewsWindow method by name. The types must match the declaration
	 * exactly, primitive boolean.class included, or getDeclaredMethod throws
	 * NoSuchMethodException. An exception thrown inside the method arrives wrapped in
	 * InvocationTargetException, which is why callers check getCause.
	 */
	private static Object call(ManageViewsWindow w, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = ManageViewsWindow.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(w, args);
	}

	/** A stored view in the category (made if missing), its body the given functions. */
	static ViewInfo storedView(String cat, String name, String... functions) throws Exception
	{
		// The category is looked up without creating it (false) and created only when missing, so
		// repeated calls with one category name add views to the same category.
		ViewStore views = App.getViews();
		ViewCategory vc = views.getCategory(cat, false);
		if (vc == null)
			vc = views.createCategory(cat);
		ViewInfo vi = new ViewInfo(name);
		for (String f : functions)
			vi.getInputs().add(FunctionUtils.getOuterFunction(f));
		views.create(vi, vc);
		// Returns the view re-read from the store by category and name, not the local object, so
		// the caller holds the stored id and category.
		return views.getView(cat, name);
	}

	@Test
	void aCategoryIsRenamedAndDeletedWithItsRoleGrants()
	{
		ViewCategory vc = views.createCategory("Sales");
		Roles roles = Roles.getInstance();
		// The pair with a null view name is what the asserts below treat as a category privilege
		// for analyst.
		roles.setViewsToRole("analyst", Collections.singleton(new Pair<String, String>("Sales", null)));

		// the rename observer: category, store, roles
		vc.setName("Revenue");
		views.updateCategory(vc);
		// Roles keys grants by category name, so it is renamed by old and new name apart from the
		// store; the two asserts on Sales check that no grant stayed under the old name.
		roles.renameCategoryName("Sales", "Revenue");
		assertNull(views.getCategory("Sales", false));
		assertNotNull(views.getCategory("Revenue", false));
		assertTrue(roles.isPriviledgeCategory(List.of("analyst"), "Revenue"));
		assertFalse(roles.isPriviledgeCategory(List.of("analyst"), "Sales"));

		// categoryDeleteClicked with every view locked
		views.deleteCategory(vc);
		// The role grants are dropped by category name, as a separate step from the store delete
		// just above.
		roles.deleteCategory("Revenue");
		assertNull(views.getCategory("Revenue", false));
		assertFalse(roles.isPriviledgeCategory(List.of("analyst"), "Revenue"));
	}

	@Test
	void aDeletedViewTakesTheSchedulesThatUseItOrDisablesThem() throws Exception
	{
		// Two views in one category, each used by its own schedule, let one delete remove its
		// schedule (first flag true) and the other keep its schedule but disable it (first flag
		// false).
		ViewInfo kept = storedView("Ops", "Kept");
		ViewInfo gone = storedView("Ops", "Gone");
		ScheduleCategory sc = scheduleCategory("Nightly");
		ReportSchedule usesKept = schedule(sc, "uses kept", kept);
		ReportSchedule usesGone = schedule(sc, "uses gone", gone);
		ManageViewsWindow w = new ManageViewsWindow();
		// Parameter types of handleSchedulesOnViewDelete: two flags, the deleted view and the
		// schedule permit.
		Class<?>[] types = { boolean.class, boolean.class, ViewInfo.class, ScheduleAdministrationPolicy.MutationPermit.class };

		assertTrue((Boolean) call(w, "existInSchedule", new Class<?>[] { ViewInfo.class }, gone));
		// A view a schedule refers to is reported by existInSchedule and gets a non-null permit;
		// this one permit is reused for both deletions below.
		Object permit = call(w, "admitScheduleMutationIfReferenced", new Class<?>[] { ViewInfo.class }, gone);
		assertNotNull(permit, "a referenced view needs a schedule permit");
		// With a null permit the method refuses with IllegalStateException, which reflection
		// wraps, hence the check on the cause.
		Exception noPermit = assertThrows(Exception.class, () -> call(w, "handleSchedulesOnViewDelete", types, true, false, gone, null));
		assertTrue(noPermit.getCause() instanceof IllegalStateException);

		// The store delete comes first and reports one removed view; the schedule handling
		// follows, with the permit taken earlier.
		assertEquals(1, views.deleteView(gone));
		call(w, "handleSchedulesOnViewDelete", types, true, false, gone, permit);
		assertNull(App.getScheduleStore().getSchedule(usesGone.getId()));

		views.deleteView(kept);
		// With the first flag false the schedule that uses Kept is not removed but is permanently
		// disabled and no longer enabled.
		call(w, "handleSchedulesOnViewDelete", types, false, false, kept, permit);
		ReportSchedule disabled = App.getScheduleStore().getSchedule(usesKept.getId());
		assertTrue(disabled.isPermanentlyDisabled());
		assertFalse(disabled.isEnabled());
	}

	/**
	 * categoryDeleteClicked once delete_category.zul chose to delete the schedules, while another window holds one
	 * view: one schedule permit for the category's views, then only the views it could lock go, with their schedules,
	 * and the category stays.
	 */
	@Test
	void aCategoryWithAViewHeldElsewhereLosesOnlyTheViewsItLockedWithTheirSchedules() throws Exception
	{
		// Only Used has a schedule; Held is locked by another window first, so the loop below
		// cannot take it.
		ViewInfo used = storedView("Retired", "Used");
		ViewInfo held = storedView("Retired", "Held");
		ReportSchedule usesUsed = schedule(scheduleCategory("Retiring"), "uses used", used);
		ManageViewsWindow other = new ManageViewsWindow();
		other.acquireLock(held);
		ManageViewsWindow w = new ManageViewsWindow();
		ViewCategory cat = views.getCategory("Retired", true);

		List<ViewInfo> locked = new ArrayList<ViewInfo>();
		for (ViewInfo vi : cat.getViews())
		{
			try
			{
				// acquireLock throws IllegalStateException for a view another window holds; such a
				// view is skipped and stays in the category.
				w.acquireLock(vi);
				locked.add(vi);
			}
			catch (IllegalStateException e)
			{
				// held by the other window
			}
		}
		// The permit is asked for once with the category's whole view list, the held view
		// included, before any delete; every handleSchedulesOnViewDelete call in the loop reuses
		// it.
		Object permit = call(w, "admitScheduleMutationForReferencedViews", new Class<?>[] { Collection.class }, cat.getViews());
		assertNotNull(permit);
		for (ViewInfo vi : locked)
		{
			views.deleteView(vi);
			// The view's role grant is removed by category and view name, alongside the store
			// delete.
			Roles.getInstance().deleteView(new Pair<String, String>("Retired", vi.getName()));
			call(w, "handleSchedulesOnViewDelete", new Class<?>[] { boolean.class, boolean.class, ViewInfo.class,
					ScheduleAdministrationPolicy.MutationPermit.class }, true, false, vi, permit);
		}
		// Held is the only view left, so the category survives even though its schedules were
		// chosen for deletion.
		assertEquals(List.of("Held"), views.getCategory("Retired", true).getViews().stream().map(ViewInfo::getName).toList());
		assertNull(App.getScheduleStore().getSchedule(usesUsed.getId()));
		// Releases the other window's lock so later tests do not find Held locked.
		other.clearLock(held);
	}

	/** viewMoveClicked once move_view.zul gave the new category: the view and its role grants move there. */
	@Test
	void aMovedViewTakesItsRoleGrantsToTheNewCategory() throws Exception
	{
		// Move steps in the order viewMoveClicked performs them: out of the old category object,
		// into the new one, stored, then the role grant moved by name.
		ViewInfo vi = storedView("From", "Moved");
		ViewCategory to = views.createCategory("To");
		Roles roles = Roles.getInstance();
		roles.setViewsToRole("mover", Set.of(new Pair<String, String>("From", "Moved")));

		// The view leaves the old category by name before joining the new one; updateView then
		// stores the new placement under the same id, as the asserts show.
		vi.getCategory().remove(vi.getName());
		to.add(vi);
		views.updateView(vi);
		// Roles holds the grant as a category and view name pair, so it is moved by name after the
		// store update; the last two asserts check both sides.
		roles.moveView(vi.getName(), "From", "To");
		assertNull(views.getView("From", "Moved"));
		assertEquals(vi.getId(), views.getView("To", "Moved").getId());
		assertTrue(roles.isPriviledgeView(List.of("mover"), "To", "Moved"));
		assertFalse(roles.isPriviledgeView(List.of("mover"), "From", "Moved"));
	}

	/**
	 * Stores a schedule category and returns the object the store added, which the schedules below
	 * use as their category.
	 */
	static ScheduleCategory scheduleCategory(String name)
	{
		ScheduleCategory sc = new ScheduleCategory();
		sc.setName(name);
		return App.getScheduleStore().add(sc);
	}

	/**
	 * Ties the schedule to the view by id alone; the returned object carries the store's id, which
	 * the tests use to look the schedule up after a delete.
	 */
	static ReportSchedule schedule(ScheduleCategory sc, String name, ViewInfo vi)
	{
		ReportSchedule rs = new ReportSchedule();
		rs.setName(name);
		rs.setCategory(sc);
		rs.setViewId(vi.getId());
		rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
		rs.setRunTime("9:30");
		return App.getScheduleStore().add(rs);
	}

	/**
	 * The holder keeps the lock until it answers a request: a move or edit by the other window is refused, and after
	 * the holder's accept (it reverted, releasing the lock) the requester gets it.
	 */
	@Test
	void theEditLockIsHandedOverThroughLockEvents() throws Exception
	{
		ViewInfo vi = storedView("Lock", "Shared");
		ManageViewsWindow holder = new ManageViewsWindow();
		ManageViewsWindow requester = new ManageViewsWindow();
		// Capacity 4 covers the two events expected; add throws IllegalStateException if more
		// arrive before they are taken.
		BlockingQueue<LockEvent> delivered = new ArrayBlockingQueue<LockEvent>(4);
		// Every LockEvent raised during the test is queued here, so the test can wait for the
		// asynchronous delivery with poll.
		Observer obs = (o, arg) -> delivered.add((LockEvent) arg);
		Events.addEventListener(LockEvent.class, obs);
		try
		{
			holder.acquireLock(vi);
			assertTrue((Boolean) call(requester, "isLockedByAnother", new Class<?>[] { ViewInfo.class }, vi),
					"viewMoveClicked refuses a view another window holds");
			assertThrows(IllegalStateException.class, () -> requester.acquireLock(vi));

			// The request is addressed to the lock's current owner, the holder window; delivery is
			// asynchronous, so the test waits up to ten seconds, and poll returns null on timeout,
			// which fails at getAction.
			Events.throwOrderedEventAsynch(LockEvent.getRequest(requester, views.getLock(vi).getOwner(), "please", vi));
			LockEvent request = delivered.poll(10, TimeUnit.SECONDS);
			assertEquals(LockEvent.Action.REQUEST, request.getAction());
			assertSame(holder, request.getTo());
			assertSame(requester, request.getFrom());

			// The holder releases the lock before answering, so by the time the requester sees the
			// accept its acquireLock can succeed.
			holder.clearLock(vi);
			// The accept carries the view re-read together with its category, so getCategory on
			// the delivered view is set, as checked below.
			Events.throwOrderedEventAsynch(LockEvent.getAccept(holder, request.getFrom(), "ok", views.getViewWithCategory(vi.getId())));
			LockEvent accept = delivered.poll(10, TimeUnit.SECONDS);
			assertEquals(LockEvent.Action.ACCEPT, accept.getAction());
			assertEquals("Lock", accept.getView().getCategory().getName());
			requester.acquireLock(vi);
			assertTrue(views.getLock(vi).isLockedByMe(requester));
		}
		finally
		{
			Events.removeEventListener(obs);
			// Runs even when an assert fails, so neither the listener nor the lock carries over
			// into other tests.
			views.getLock(vi).unlock();
		}
	}

	/**
	 * The export dialog's package (views, referenced groups and library entries, version) read back the way the
	 * import dialog and fileImportClicked read it.
	 */
	@Test
	void exportedViewsAreImportedBackWithTheirGroupsAndLibraryEntries() throws Exception
	{
		ViewInfo vi = storedView("Exported", "Weekly");
		// A fresh category with the stored category's id holding only this view is what gets
		// written, so the package contains exactly one category with one view.
		ViewCategory exportCat = new ViewCategory(vi.getCategory().getId(), "Exported", true);
		exportCat.add(vi);
		StringWriter viewsOut = new StringWriter();
		// The four empty sets collect what the views refer to; they are not checked here, since
		// the view has no functions.
		new ViewExportImport().writeAsXMLAndClose(List.of(exportCat), viewsOut, true, new HashSet<AnGroup>(),
				new HashSet<>(), new HashSet<>(), new HashSet<SurveyorLibrary>());
		StringWriter groupsOut = new StringWriter();
		// A group built in memory and not added to the store, exported on its own as groups.xml.
		new GroupExportImport().export(Set.<AnGroup>of(new AnGroupImpl(null, "Web", ObjectType.SYSTEM)), groupsOut, true);
		SurveyorLibrary root = App.getSurveyorLibraries().getLibraries();
		// A script entry under the root library, serialised alone into libraries.xml and looked up
		// again by its path after the read.
		SurveyorLibrary entry = new SurveyorLibrary("tools", root, SurveyorLibrary.LibraryType.script);
		String libs = App.getSurveyorLibraries().makeExportString(Set.of(entry));

		// The three XML texts, plus version.properties, are zipped and passed through the upload
		// validation; the result maps each entry name to its bytes.
		Map<String, byte[]> files = upload(Map.of("all_views.xml", viewsOut.toString(), "groups.xml", groupsOut.toString(),
				"libraries.xml", libs), true);
		// Both sides read the running version, because upload wrote CurrentVersion.getVersioning()
		// into the package itself.
		assertEquals(CurrentVersion.getVersion(CurrentVersion.getVersioning()),
				CurrentVersion.getVersion(files.get("version.properties")));
		GroupResults groups = new GroupExportImport().getGroups(new StringReader(new String(files.get("groups.xml"))));
		assertNotNull(groups.getGroup("Web"));
		SurveyorLibrary importedLibs = App.getSurveyorLibraries()
				.getRootLibraryFromStringReader(new StringReader(new String(files.get("libraries.xml"))));
		assertNotNull(importedLibs.getByPath(entry.getPath()));

		List<ViewCategory> cats = new ArrayList<ViewCategory>();
		Map<ViewInfo, Element> elems = new HashMap<ViewInfo, Element>();
		// The visitor collects each category and attaches each view to it, keeping the view's XML
		// element, because loadView below needs that element to fill in the view's body.
		new ViewExportImport().loadViewCategoriesFromReader(new StringReader(new String(files.get("all_views.xml"))),
				new ViewVisitorAdapter()
				{
					@Override
					public void visit(ViewCategory vc)
					{
						cats.add(vc);
					}

					@Override
					public void visit(ViewInfo v, ViewCategory vc, Element viewElem)
					{
						vc.add(v);
						elems.put(v, viewElem);
					}
				});
		// One category with one view was exported, so index 0 of each list is Weekly.
		ViewInfo imported = cats.get(0).getViews().get(0);
		assertTrue(new ViewExportImport().loadView(imported, elems.get(imported), new ViewVisitorAdapter()));
		ViewCategory target = views.createCategory("Imported");
		// The target is a newly created category, so no view of that name exists there yet.
		views.importView(imported, null, target);
		assertNotNull(views.getView("Imported", "Weekly"));

		// the import dialog stops at a package without version.properties
		assertFalse(upload(Map.of("all_views.xml", viewsOut.toString()), false).containsKey("version.properties"));
	}

	/**
	 * fileImportClicked's importView for a view whose name the local category already has: the import dialog's
	 * "keepViews" leaves the stored view, "replaceViews" writes the imported state over it (same id); a view of a new
	 * name is added either way.
	 */
	@Test
	void anImportedViewOfAnExistingNameIsKeptOrReplacedAsTheDialogChose() throws Exception
	{
		// The local Weekly has a get-data body and no description, so a kept view is told from a
		// replaced one by its description and the name of its first function.
		ViewInfo local = storedView("Conflicts", "Weekly", "<get-data interval='Yesterday'/>");
		ViewCategory localCat = views.getCategory("Conflicts", true);
		// importView's parameter types: the view, the target category, that category's tree node,
		// the dialog's choice and a flag.
		Class<?>[] types = { ViewInfo.class, ViewCategory.class, Treeitem.class, String.class, boolean.class };
		ManageViewsWindow w = new ManageViewsWindow();
		// A tree node for the category is built only because importView takes one.
		Treeitem catTI = w.createCategoryTreeNode(localCat);

		// keepViews with a name already in the category leaves the stored Weekly untouched, while
		// Daily, a new name, is added.
		call(w, "importView", types, imported("Weekly"), localCat, catTI, "keepViews", false);
		call(w, "importView", types, imported("Daily"), localCat, catTI, "keepViews", false);
		assertNull(views.getView(local.getId()).getDescription());
		assertEquals("imported", views.getView("Conflicts", "Daily").getDescription());

		// replaceViews writes the imported Weekly over the stored one under the stored id.
		call(w, "importView", types, imported("Weekly"), localCat, catTI, "replaceViews", false);
		ViewInfo replaced = views.getView("Conflicts", "Weekly");
		assertEquals(local.getId(), replaced.getId());
		assertEquals("imported", replaced.getDescription());
		// The body is loaded from the store before the inputs are read, so the assert sees the
		// stored first function, scripting, instead of the old get-data.
		views.loadView(replaced);
		assertEquals("scripting", replaced.getInputs().get(0).getName());
		// Two views, Weekly and Daily: the replacement added no second Weekly.
		assertEquals(2, views.getCategory("Conflicts", true).getViews().size());
	}

	/** A view as the import's loadView leaves it. */
	private static ViewInfo imported(String name) throws Exception
	{
		// Given a description and a scripting body, both of which differ from the local Weekly.
		ViewInfo vi = new ViewInfo(name);
		vi.setDescription("imported");
		vi.getInputs().add(FunctionUtils.getOuterFunction("<scripting/>"));
		return vi;
	}

	/**
	 * The export dialog's OK (onClick$okB) hands writeAsXMLAndClose four empty sets; it fills them with what the
	 * exported views refer to, each view loaded from the store for the write.
	 */
	@Test
	void theExportCollectsTheGroupsIntervalsPickListsAndLibrariesTheViewsReferTo() throws Exception
	{
		// Each kind of reference the export should collect is registered first: a group under the
		// root, a script at /Export/tool and a pick list named sizes.
		App.getGroups().addGroup(App.getGroups().getRootGroup(), new AnGroupImpl(null, "Servers", ObjectType.SYSTEM));
		App.getSurveyorLibraries().addAndSave("/", new SurveyorLibrary("Export"));
		App.getSurveyorLibraries().addAndSave("/Export", new SurveyorLibrary("tool", SurveyorLibrary.LibraryType.script, "1",
				"admin", null, null, "return null"));
		PropEnum sizes = new PropEnum();
		sizes.setName("sizes");
		sizes.add("Small", "s");
		PropertyDef.registerEnum("sizes", sizes);
		// The get-data refers to the Servers group, the Yesterday interval and the sizes pick
		// list; the scripting function refers to the library script by its path.
		ViewInfo vi = storedView("Referring", "All refs", "<get-data group='Servers' interval='Yesterday' label='enum-type:sizes'/>",
				"<scripting library-script='/Export/tool'/>");
		// The view goes into a copy category with the stored id and is then unloaded, so the write
		// has to load it from the store to find its references.
		ViewCategory checked = new ViewCategory(vi.getCategory().getId(), "Referring", true);
		checked.add(vi);
		vi.unload();

		Set<AnGroup> groups = new HashSet<AnGroup>();
		Set<PropEnum> enums = new HashSet<PropEnum>();
		Set<IntervalDefinition> intervals = new HashSet<IntervalDefinition>();
		Set<SurveyorLibrary> libs = new HashSet<SurveyorLibrary>();
		StringWriter out = new StringWriter();
		// Each set comes back holding only the one item referred to, as the single-element lists
		// below check.
		new ViewExportImport().writeAsXMLAndClose(List.of(checked), out, true, groups, enums, intervals, libs);
		assertTrue(out.toString().contains("name=\"All refs\""));
		assertEquals(List.of("Servers"), groups.stream().map(AnGroup::getName).toList());
		assertEquals(List.of("sizes"), enums.stream().map(PropEnum::getName).toList());
		assertEquals(List.of("Yesterday"), intervals.stream().map(IntervalDefinition::getName).toList());
		assertEquals(List.of("/Export/tool"), libs.stream().map(SurveyorLibrary::getPath).toList());
		assertFalse(vi.isLoaded(), "each view is unloaded again after the write");
	}

	/**
	 * Zips the given entries as UTF-8, optionally adding version.properties with the running
	 * version, then passes the bytes to FileValidationService as an uploaded package and returns
	 * its map from entry name to bytes.
	 */
	private static Map<String, byte[]> upload(Map<String, String> entries, boolean withVersion) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// try-with-resources closes the zip, which writes its central directory, before bout is
		// read; reading it inside the block would give an incomplete archive.
		try (ZipOutputStream out = new ZipOutputStream(bout))
		{
			for (Map.Entry<String, String> e : entries.entrySet())
				FileUtils.addZipEntry(out, e.getKey(), e.getValue().getBytes("UTF-8"));
			if (withVersion)
				FileUtils.addZipEntry(out, "version.properties", CurrentVersion.getVersioning());
		}
		return FileValidationService.getInstance()
				.processAndValidateZipUpload(new AMedia("views.pkg", "pkg", "application/zip", bout.toByteArray()));
	}

	@Test
	void authoringNeedsTheAuthorCapability() throws Exception
	{
		// The view is stored before licensing is reset.
		ViewInfo vi = storedView("Unlicensed", "V");
		// With the edition reset, acquireLock refuses with LicenseCapabilityException and
		// hasLicensedAccess reports false.
		TestApp.licensing("resetForTests");
		try
		{
			assertThrows(LicenseCapabilityException.class, () -> new ManageViewsWindow().acquireLock(vi));
			assertFalse(ManageViewsWindow.hasLicensedAccess());
		}
		finally
		{
			// Licensing is initialised again from a key file in the shared directory and the
			// edition reinstalled, even if an assert failed, so later tests can still lock views.
			Licensing.init(tmp.resolve("license.key").toFile(), "Surveyor", new Date());
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		}
	}
}
