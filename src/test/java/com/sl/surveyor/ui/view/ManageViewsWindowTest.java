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
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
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
import com.sl.surveyor.utils.Licensing;
import com.sl.util.Pair;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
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

/**
 * The jobs of the views editor, through the code ManageViewsWindow and its import and export dialogs call, on a
 * started application with an edition installed (authoring needs VIEW_AUTHOR).
 */
class ManageViewsWindowTest
{
	@TempDir
	static Path tmp;

	static ViewStore views;

	@BeforeAll
	static void start() throws Exception
	{
		File appHome = TestApp.start(tmp);
		views = App.getViews();
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.licensing("resetForTests");
		if (App.getSchedulingService() != null)
			App.shutdown();
	}

	private static Object call(ManageViewsWindow w, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = ManageViewsWindow.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(w, args);
	}

	private static ViewInfo storedView(String cat, String name)
	{
		ViewCategory vc = views.getCategory(cat, false);
		if (vc == null)
			vc = views.createCategory(cat);
		ViewInfo vi = new ViewInfo(name);
		views.create(vi, vc);
		return views.getView(cat, name);
	}

	@Test
	void aCategoryIsRenamedAndDeletedWithItsRoleGrants()
	{
		ViewCategory vc = views.createCategory("Sales");
		Roles roles = Roles.getInstance();
		roles.setViewsToRole("analyst", Collections.singleton(new Pair<String, String>("Sales", null)));

		// the rename observer: category, store, roles
		vc.setName("Revenue");
		views.updateCategory(vc);
		roles.renameCategoryName("Sales", "Revenue");
		assertNull(views.getCategory("Sales", false));
		assertNotNull(views.getCategory("Revenue", false));
		assertTrue(roles.isPriviledgeCategory(List.of("analyst"), "Revenue"));
		assertFalse(roles.isPriviledgeCategory(List.of("analyst"), "Sales"));

		// categoryDeleteClicked with every view locked
		views.deleteCategory(vc);
		roles.deleteCategory("Revenue");
		assertNull(views.getCategory("Revenue", false));
		assertFalse(roles.isPriviledgeCategory(List.of("analyst"), "Revenue"));
	}

	@Test
	void aDeletedViewTakesTheSchedulesThatUseItOrDisablesThem() throws Exception
	{
		ViewInfo kept = storedView("Ops", "Kept");
		ViewInfo gone = storedView("Ops", "Gone");
		ScheduleCategory sc = new ScheduleCategory();
		sc.setName("Nightly");
		App.getScheduleStore().add(sc);
		ReportSchedule usesKept = schedule(sc, "uses kept", kept);
		ReportSchedule usesGone = schedule(sc, "uses gone", gone);
		ManageViewsWindow w = new ManageViewsWindow();
		Class<?>[] types = { boolean.class, boolean.class, ViewInfo.class, ScheduleAdministrationPolicy.MutationPermit.class };

		assertTrue((Boolean) call(w, "existInSchedule", new Class<?>[] { ViewInfo.class }, gone));
		Object permit = call(w, "admitScheduleMutationIfReferenced", new Class<?>[] { ViewInfo.class }, gone);
		assertNotNull(permit, "a referenced view needs a schedule permit");
		Exception noPermit = assertThrows(Exception.class, () -> call(w, "handleSchedulesOnViewDelete", types, true, false, gone, null));
		assertTrue(noPermit.getCause() instanceof IllegalStateException);

		assertEquals(1, views.deleteView(gone));
		call(w, "handleSchedulesOnViewDelete", types, true, false, gone, permit);
		assertNull(App.getScheduleStore().getSchedule(usesGone.getId()));

		views.deleteView(kept);
		call(w, "handleSchedulesOnViewDelete", types, false, false, kept, permit);
		ReportSchedule disabled = App.getScheduleStore().getSchedule(usesKept.getId());
		assertTrue(disabled.isPermanentlyDisabled());
		assertFalse(disabled.isEnabled());
	}

	private static ReportSchedule schedule(ScheduleCategory sc, String name, ViewInfo vi)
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
		BlockingQueue<LockEvent> delivered = new ArrayBlockingQueue<LockEvent>(4);
		Observer obs = (o, arg) -> delivered.add((LockEvent) arg);
		Events.addEventListener(LockEvent.class, obs);
		try
		{
			holder.acquireLock(vi);
			assertTrue((Boolean) call(requester, "isLockedByAnother", new Class<?>[] { ViewInfo.class }, vi),
					"viewMoveClicked refuses a view another window holds");
			assertThrows(IllegalStateException.class, () -> requester.acquireLock(vi));

			Events.throwOrderedEventAsynch(LockEvent.getRequest(requester, views.getLock(vi).getOwner(), "please", vi));
			LockEvent request = delivered.poll(10, TimeUnit.SECONDS);
			assertEquals(LockEvent.Action.REQUEST, request.getAction());
			assertSame(holder, request.getTo());
			assertSame(requester, request.getFrom());

			holder.clearLock(vi);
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
		ViewCategory exportCat = new ViewCategory(vi.getCategory().getId(), "Exported", true);
		exportCat.add(vi);
		StringWriter viewsOut = new StringWriter();
		new ViewExportImport().writeAsXMLAndClose(List.of(exportCat), viewsOut, true, new HashSet<AnGroup>(),
				new HashSet<>(), new HashSet<>(), new HashSet<SurveyorLibrary>());
		StringWriter groupsOut = new StringWriter();
		new GroupExportImport().export(Set.<AnGroup>of(new AnGroupImpl(null, "Web", ObjectType.SYSTEM)), groupsOut, true);
		SurveyorLibrary root = App.getSurveyorLibraries().getLibraries();
		SurveyorLibrary entry = new SurveyorLibrary("tools", root, SurveyorLibrary.LibraryType.script);
		String libs = App.getSurveyorLibraries().makeExportString(Set.of(entry));

		Map<String, byte[]> files = upload(Map.of("all_views.xml", viewsOut.toString(), "groups.xml", groupsOut.toString(),
				"libraries.xml", libs), true);
		assertEquals(CurrentVersion.getVersion(CurrentVersion.getVersioning()),
				CurrentVersion.getVersion(files.get("version.properties")));
		GroupResults groups = new GroupExportImport().getGroups(new StringReader(new String(files.get("groups.xml"))));
		assertNotNull(groups.getGroup("Web"));
		SurveyorLibrary importedLibs = App.getSurveyorLibraries()
				.getRootLibraryFromStringReader(new StringReader(new String(files.get("libraries.xml"))));
		assertNotNull(importedLibs.getByPath(entry.getPath()));

		List<ViewCategory> cats = new ArrayList<ViewCategory>();
		Map<ViewInfo, Element> elems = new HashMap<ViewInfo, Element>();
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
		ViewInfo imported = cats.get(0).getViews().get(0);
		assertTrue(new ViewExportImport().loadView(imported, elems.get(imported), new ViewVisitorAdapter()));
		ViewCategory target = views.createCategory("Imported");
		views.importView(imported, null, target);
		assertNotNull(views.getView("Imported", "Weekly"));

		// the import dialog stops at a package without version.properties
		assertFalse(upload(Map.of("all_views.xml", viewsOut.toString()), false).containsKey("version.properties"));
	}

	private static Map<String, byte[]> upload(Map<String, String> entries, boolean withVersion) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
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
		ViewInfo vi = storedView("Unlicensed", "V");
		TestApp.licensing("resetForTests");
		try
		{
			assertThrows(LicenseCapabilityException.class, () -> new ManageViewsWindow().acquireLock(vi));
			assertFalse(ManageViewsWindow.hasLicensedAccess());
		}
		finally
		{
			Licensing.init(tmp.resolve("license.key").toFile(), "Surveyor", new Date());
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		}
	}
}
