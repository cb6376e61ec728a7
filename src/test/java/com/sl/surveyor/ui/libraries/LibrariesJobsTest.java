/*
 * Tests the libraries screen's jobs against a started application by calling the same code the
 * screen calls. All tests share one LibrariesFile and one view store, so each test makes its own
 * top-level folder and view category, and the tests don't depend on one another's order. The
 * helpers chain together: entry adds a folder with a script entry built from the template, view
 * imports and loads a one-function view, and references counts stored views naming a library path.
 * Where the screen must follow a fixed order, the tests do the same: referencing views are
 * collected before a move or rename and then re-saved one by one, and references are made
 * unavailable before an entry and its script class are removed. Private fields and methods of the
 * window are reached by reflection.
 */
package com.sl.surveyor.ui.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

import com.sl.surveyor.App;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;

/**
 * The jobs of the libraries screen through the code ManageLibrariesWindow and LibraryProperties call,
 * on the started program; each test works in a folder of its own.
 */
class LibrariesJobsTest
{
	/**
	 * Shorthand for the script library type, which every helper and most tests pass.
	 */
	static final SurveyorLibrary.LibraryType SCRIPT = SurveyorLibrary.LibraryType.script;

	@TempDir
	static Path tmp;

	/**
	 * The live library tree of the started application, shared by every test.
	 */
	static LibrariesFile libs;

	/**
	 * Starts the application once for the whole class; the state it builds is global and lives
	 * until stop.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		File appHome = TestApp.start(tmp);
		libs = App.getSurveyorLibraries();
	}

	@AfterAll
	static void stop()
	{
		App.shutdown();
	}

	/** A folder at the top with a script entry whose code starts from the template. */
	static SurveyorLibrary entry(String folder, String name) throws Exception
	{
		// The folder is saved at the root first, because the entry's parent path must exist before
		// the entry is added under it.
		libs.addAndSave("/", new SurveyorLibrary(folder));
		return libs.addAndSave("/" + folder, new SurveyorLibrary(name, SCRIPT, "1", "admin", null, null, template()));
	}

	static String template() throws Exception
	{
		// The template is the window's private static field, so get is called with null and no
		// instance is needed.
		Field f = ManageLibrariesWindow.class.getDeclaredField("defaultScript");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** A stored view with one function, given as its element name and attributes. */
	static ViewInfo view(String category, String name, String function) throws Exception
	{
		// The function string is pasted in raw as element name plus attributes, so "scripting
		// library-script=\"/Move/S\"" becomes <scripting library-script="/Move/S"/> inside one
		// view of one enabled category.
		String xml = "<views><category name=\"" + category + "\" enabled=\"true\"><view name=\"" + name + "\">\n<"
				+ function + "/></view></category></views>";
		ViewExportImport importer = new ViewExportImport();
		// The visitor writes the parsed category and view into the application's view store, from
		// which the view is then fetched by category and name.
		importer.loadViewCategoriesFromReader(new StringReader(xml), new ImportViewVisitor(App.getViews(), importer, false));
		ViewInfo v = App.getViews().getView(category, name);
		// The view is loaded so that its functions and properties can be inspected, as the delete
		// test does through getInputs.
		App.getViews().loadView(v);
		return v;
	}

	static int references(String path)
	{
		// Counts stored views with an element whose library-script attribute equals the path
		// exactly; the path sits inside double quotes in the XPath.
		return App.getViews().countMatches("//*[@library-script=\"" + path + "\"]");
	}

	@Test
	void aNewScriptEntryStartsFromTheShippedTemplateAndATakenNameIsRefused() throws Exception
	{
		SurveyorLibrary s = entry("New", "S");
		assertEquals("/New/S", s.getPath());
		assertTrue(template().contains("extends ScriptingFunctionAdapter"));
		// A null result would mean the template does not compile into a script class.
		assertNotNull(libs.getScriptClass(s), "the template compiles to a script class");

		// the new-entry dialog's rule: the names in the folder and a '/' are refused
		NameConstraint rule = new NameConstraint(Arrays.asList("S"), Arrays.asList("/"), null);
		// " S " is refused like "S", so the constraint compares names with surrounding spaces
		// removed.
		assertThrows(WrongValueException.class, () -> rule.validate(null, " S "));
		assertThrows(WrongValueException.class, () -> rule.validate(null, "a/b"));
		rule.validate(null, "T");
	}

	@Test
	void aPastedCopyTakesAFreeNameInTheFolder() throws Exception
	{
		SurveyorLibrary s = entry("Paste", "S");
		SurveyorLibrary copy = new SurveyorLibrary(s);
		// getUniqueChildName turns the taken name "S" into "S (2)", which is the name the copy is
		// saved under.
		copy.setName(s.getParent().getUniqueChildName(s.getName()));
		copy = libs.addAndSave("/Paste", copy);
		assertEquals("/Paste/S (2)", copy.getPath());
		assertEquals(s.getCode(), libs.getLibraries().getByPath("/Paste/S (2)").getCode());
	}

	@Test
	void aMoveAndARenameReSaveTheReferencingViews() throws Exception
	{
		SurveyorLibrary s = entry("Move", "S");
		libs.addAndSave("/", new SurveyorLibrary("Moved"));
		view("MoveViews", "Uses S", "scripting library-script=\"/Move/S\"");
		assertEquals(1, references("/Move/S"));

		// The views are collected while the old path still matches; after the move, a search for
		// /Move/S would find nothing to re-save.
		Collection<ViewInfo> views = UIUtils.findReferencesInViews(SCRIPT, "/Move/S");
		assertEquals(1, views.size());
		s = libs.moveAndSave("/Move/S", "/Moved");
		for (ViewInfo vi : views) {
			// Each collected view is stored again so that its saved XML carries the new path; the
			// counts below move from /Move/S to /Moved/S only after this loop.
			App.getViews().updateView(vi);
		}
		assertEquals("/Moved/S", s.getPath());
		assertEquals(0, references("/Move/S"));
		assertEquals(1, references("/Moved/S"));

		// a rename with other properties, as LibraryProperties.saveChanges does it
		views = UIUtils.findReferencesInViews(SCRIPT, "/Moved/S");
		// updateAndSave replaces every property, including the name, so "S" becomes "R" and the
		// path becomes /Moved/R.
		s = libs.updateAndSave("/Moved/S", new SurveyorLibrary("R", SCRIPT, "2", "me", "co", "detail", "// new code"));
		for (ViewInfo vi : views) {
			App.getViews().updateView(vi);
		}
		assertEquals("/Moved/R", s.getPath());
		assertEquals(Arrays.asList("2", "me", "co", "// new code"), Arrays.asList(s.getVersion(), s.getAuthor(), s.getCompany(), s.getCode()));
		assertEquals(1, references("/Moved/R"));
		// an editor whose entry has gone elsewhere saves nothing
		assertThrows(IllegalStateException.class, () -> libs.updateAndSave("/Moved/S", new SurveyorLibrary("X")));
	}

	@Test
	void aPropertiesSaveKeepsTheCodeAnotherDesktopSavedSinceTheWindowOpened() throws Exception
	{
		SurveyorLibrary s = entry("Stale", "S");
		// The reflection below sets up a LibraryProperties as if opened on s, with the code as it
		// was when the window opened.
		LibraryProperties props = new LibraryProperties();
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("library", s);
		fields.put("code", s.getCode());
		fields.put("nameTB", new Textbox("S"));
		for (String tb : Arrays.asList("descriptionTB", "authorTB", "companyTB", "versionTB"))
			fields.put(tb, new Textbox());
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			Field f = LibraryProperties.class.getDeclaredField(e.getKey());
			f.setAccessible(true);
			f.set(props, e.getValue());
		}

		// Another save replaces the code with "// B" after the window's snapshot was taken;
		// saveChanges must keep this code and apply only the edited description.
		libs.updateAndSave("/Stale/S", new SurveyorLibrary("S", SCRIPT, "1", "admin", null, null, "// B"));
		((Textbox) fields.get("descriptionTB")).setValue("d");
		props.saveChanges();
		assertEquals("d", libs.getLibraries().getByPath("/Stale/S").getDescription());
		assertEquals("// B", libs.getLibraries().getByPath("/Stale/S").getCode());
	}

	@Test
	void aDeleteMakesTheReferencesUnavailableAndIsRefusedWhileAViewIsLocked() throws Exception
	{
		SurveyorLibrary s = entry("Delete", "S");
		view("DeleteViews", "Uses S", "scripting library-script=\"/Delete/S\"");
		// The result is keyed by library path, then by view, then holds the properties that name
		// the entry.
		Map<String, Map<ViewInfo, Set<PropertyDef>>> refs = UIUtils.findReferencesInViews(s);
		assertEquals(Collections.singleton("/Delete/S"), refs.keySet());
		Map<ViewInfo, Set<PropertyDef>> viewProps = refs.get("/Delete/S");
		ViewInfo v = viewProps.keySet().iterator().next();

		ManageLibrariesWindow w = new ManageLibrariesWindow();
		Field window = SurveyorForwardComposer.class.getDeclaredField("window");
		window.setAccessible(true);
		// The composer's window field gets a bare Window so the private method has an owner
		// component to work with.
		window.set(w, new Window());
		Method unavailable = ManageLibrariesWindow.class.getDeclaredMethod("makeReferencesUnavailable",
				Unavailable.class, Map.class);
		unavailable.setAccessible(true);

		WindowLock lock = App.getViews().getLock(v);
		// The lock is taken by a different Window, so the view counts as being edited by someone
		// else.
		lock.tryLock(new Window(), "bob");
		// makeReferencesUnavailable returns the views it could not change; the locked view's
		// property still holds the live entry.
		assertEquals(Collections.singleton(v), unavailable.invoke(w, new UnavailableLibrary("/Delete/S"), viewProps),
				"a view another user edits keeps the entry");
		assertEquals(s, viewProps.get(v).iterator().next().getPropertyValue());
		lock.unlock();

		// Once the lock is released, no view is left over, and the property now holds an
		// UnavailableLibrary.
		assertEquals(Collections.emptySet(), unavailable.invoke(w, new UnavailableLibrary("/Delete/S"), viewProps));
		assertTrue(viewProps.get(v).iterator().next().getPropertyValue() instanceof UnavailableLibrary);
		// removeAndSave returns the removed entry, which is passed on so that its compiled script
		// class is dropped as well.
		libs.removeScriptClass(libs.removeAndSave("/Delete/S"));
		assertEquals(null, libs.getLibraries().getByPath("/Delete/S"));
		assertEquals(1, references("/Delete/S"), "the saved view names the entry it has lost");
		// The view is unloaded and loaded again from storage, so the check below sees what the
		// saved XML resolves to.
		v.unload();
		App.getViews().loadView(v);
		assertTrue(v.getInputs().get(0).getProperty("library-script").getPropertyValue() instanceof UnavailableLibrary,
				"and still loads, to be mended");
	}

	@Test
	void anExportImportsBackWithAndWithoutOverwrite() throws Exception
	{
		SurveyorLibrary s = entry("Export", "S");
		libs.addAndSave("/Export", new SurveyorLibrary("T", SCRIPT, "1", "admin", null, null, "// t"));
		// All nodes of the folder go into one zip, which is read straight back into a root library
		// holding both entries.
		byte[] zip = IOUtils.toByteArray(libs.makeExportStream(libs.getLibraries().getByPath("/Export").getAllNodes()));
		SurveyorLibrary imported = libs.getRootLibraryFromZippedBytes(zip);

		libs.removeAndSave("/Export/T");
		libs.updateAndSave("/Export/S", new SurveyorLibrary("S", SCRIPT, "1", "admin", null, null, "// changed"));
		// Only T, removed just above, is missing, so a merge without overwrite gives 1 and leaves
		// S's changed code in place.
		assertEquals(1, libs.mergeAndSave(imported, false));
		assertEquals("// t", libs.getLibraries().getByPath("/Export/T").getCode());
		assertEquals("// changed", libs.getLibraries().getByPath("/Export/S").getCode(), "kept without overwrite");
		// With overwrite, S takes back the code it had at export time, the template.
		libs.mergeAndSave(imported, true);
		assertEquals(s.getCode(), libs.getLibraries().getByPath("/Export/S").getCode());

		ByteArrayOutputStream other = new ByteArrayOutputStream();
		// A zip with a single empty entry and no library content, which the import must reject.
		try (ZipOutputStream out = new ZipOutputStream(other)) {
			out.putNextEntry(new ZipEntry("other.xml"));
		}
		assertThrows(Exception.class, () -> libs.getRootLibraryFromZippedBytes(other.toByteArray()));
	}

	@Test
	void inlineScriptsOfViewsAreExtractedIntoANewFolderExceptInALockedView() throws Exception
	{
		// The second view's code differs from the first only by a trailing space.
		String code = "class Inline extends ScriptingFunctionAdapter { Data evaluate(Map c, com.sl.surveyor.functions.ViewLogger l) { null } }";
		ViewInfo free = view("ExtractViews", "Inline", "scripting code=\"" + code + "\"");
		ViewInfo locked = view("ExtractLocked", "Inline too", "scripting code=\"" + code + " \"");
		// The second view is locked by a Window other than owner, so neither pass may change it.
		App.getViews().getLock(locked).tryLock(new Window(), "bob");
		Window owner = new Window();

		Map<String, String> codeToPath = new HashMap<String, String>();
		Collection<ViewCategory> cats = App.getViews().findViews("code", false);
		// The planner works on a deep copy of the library tree, so planning leaves the live tree
		// unchanged; it fills codeToPath and builds the new folder.
		LibrariesPlanningHandler planner = new LibrariesPlanningHandler(codeToPath, SCRIPT, libs.getLibraries().copy(true));
		TreeSet<String> msgs = new TreeSet<String>();
		UIUtils.processAllFunctions(owner, cats, planner, msgs);
		assertTrue(planner.hasInlineCode());
		// The planned folder is saved before the second pass, because the second pass points views
		// at paths that must already exist.
		SurveyorLibrary folder = libs.addAndSave("/", planner.getFolder());
		assertEquals(1, folder.size(), "one entry for the same code");
		String path = codeToPath.get(code);
		assertEquals(folder.getPath() + "/script1", path);

		// The second pass rewrites each free view to reference the path mapped for its code, and
		// returns true.
		assertTrue(UIUtils.processAllFunctions(owner, cats, new LibrariesFunctionHandler(codeToPath, SCRIPT, libs.getLibraries()), msgs));
		assertEquals(1, references(path), "the free view now uses the entry");
		// The TreeSet collects messages from both passes without duplicates; the only one names
		// the locked view.
		assertEquals(Collections.singleton("View Inline too was locked."), msgs);
		assertFalse(App.getViews().getLock(free).isLockedByMe(owner), "the lock taken for the change is released");
	}

	@Test
	void theWindowExtractsInlineTemplatesOfViewsIntoANewFolder() throws Exception
	{
		view("TemplateViews", "Inline", "template template=\"Hello\"");
		ManageLibrariesWindow w = new ManageLibrariesWindow();
		Field libFile = ManageLibrariesWindow.class.getDeclaredField("libFile");
		libFile.setAccessible(true);
		// libFile and window are set by hand so that extractLibraryEntries runs both passes on the
		// live library tree with an owner window.
		libFile.set(w, libs);
		Field window = SurveyorForwardComposer.class.getDeclaredField("window");
		window.setAccessible(true);
		window.set(w, new Window());
		Method extract = ManageLibrariesWindow.class.getDeclaredMethod("extractLibraryEntries", SurveyorLibrary.LibraryType.class);
		extract.setAccessible(true);
		extract.invoke(w, SurveyorLibrary.LibraryType.template);

		SurveyorLibrary folder = null;
		// The folder is found by its name prefix; if several folders match, the last one in the
		// loop is kept.
		for (SurveyorLibrary f : libs.getLibraries())
			if (f.getName().startsWith("templates_"))
				folder = f;
		SurveyorLibrary entry = folder.getByPath(folder.getPath() + "/template1");
		assertEquals("Hello", entry.getCode());
		assertEquals(SurveyorLibrary.LibraryType.template, entry.getType());
		assertEquals(1, App.getViews().countMatches("//*[@library-template=\"" + entry.getPath() + "\"]"));
		// No template element keeps an inline template attribute once it references the new entry.
		assertEquals(0, App.getViews().countMatches("//template[@template]"), "the inline text is gone");
	}
}
