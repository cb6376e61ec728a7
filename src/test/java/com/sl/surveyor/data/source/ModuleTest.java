/*
 * Checks that a Module keeps changes to its platforms, queries, integration scripts, macros and
 * object types across a reload. Each test changes a module through the objects it exposes, then
 * builds a new Module on the same directory and reads the result back. Predefined fixtures (flag
 * true) are checked for being marked user modified or user created and for reverting to their
 * shipped content; user modules (flag false) are checked for simply keeping the change.
 */
package com.sl.surveyor.data.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleTest
{
	@TempDir
	File modules;

	@Test
	void predefinedPlatformAndScriptChangesSurviveAReload() throws Exception
	{
		File dir = ModuleFixture.write(modules, "pre", true);
		// Ships a script named merge with the text "object.x = 1", so the later update counts as a
		// modification of shipped content.
		ModuleFixture.write(dir, IntegrationFile.FILE_NAME,
				"<integrations><type path='/system'><script name='merge'>object.x = 1</script></type></integrations>");
		Module m = new Module(dir);
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Platform linux = m.getPlatformTree(system).find("linux");
		// Gives linux a description and makes its metric support name unix.
		m.getPlatformsFile().updatePlatform(system, linux, "linux", "Linux hosts", Arrays.asList("unix"));
		// rhel is created below linux through the query file, and the reread module reports it as
		// user created.
		m.getQueryFile().createPlatform(system, linux, "rhel");
		m.getIntegrationFile().update("/system", "merge", "object.x = 2");
		m.getIntegrationFile().create("/system", "extra");

		Module reread = new Module(dir);
		Platform linux2 = reread.getPlatformTree(system).find("linux");
		assertEquals("Linux hosts", linux2.getDescription());
		assertTrue(reread.isUserModified(system, linux2));
		assertTrue(reread.isUserCreated(system, linux2.get("rhel")));
		assertEquals(MetricsFile.ChangeType.MODIFIED, reread.getIntegrationFile().getChangeMap(system).get("merge"));
		assertTrue(reread.getIntegrationFile().isUserCreated("/system", "extra"));
		// Reverting updates the same linux2 instance in place, restoring its empty metric support,
		// and restores the script's shipped text.
		reread.getPlatformsFile().revertPlatform(system, linux2);
		reread.getIntegrationFile().revert("/system", "merge");
		assertEquals(Collections.emptyList(), linux2.getMetricSupport());
		assertEquals("object.x = 1", reread.getIntegrationFile().getScript("/system", "merge"));
		assertFalse(reread.getPlatformsFile().isUserModified(system, linux2));
	}

	@Test
	void theRootPlatformDescriptionOfAUserModuleSurvivesAReload() throws Exception
	{
		Module m = new Module(ModuleFixture.write(modules, "user", false));
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Platform all = m.getPlatformTree(system);
		// The root platform keeps its name and metric support and only its description changes.
		m.getQueryFile().updatePlatform(system, all, all.getName(), "Every host", all.getMetricSupport());

		assertEquals("Every host", new Module(m.getDirectory()).getPlatformTree(system).getDescription());
	}

	/** What macro_editor.zul saves: the user's macros of a predefined module, used by its query templates. */
	@Test
	void savedMacrosOfAPredefinedModuleSurviveAReloadAndRender() throws Exception
	{
		File dir = ModuleFixture.write(modules, "mac", true);
		// The shipped macros file stays as written, because setMacros stores the user's macros
		// apart from it. getPredefinedMacros returns only the shipped text, while the engine knows
		// both sets.
		ModuleFixture.write(dir, Module.MACROS_FILE, "#macro(shipped)S#end");
		new Module(dir).setMacros("#macro(mine $x)M$x#end");
		Module reread = new Module(dir);
		assertEquals("#macro(shipped)S#end", reread.getPredefinedMacros());
		StringWriter out = new StringWriter();
		// "#shipped()" expands to "S" and "#mine(1)" to "M1", giving "SM1".
		reread.getVelocityEngine().evaluate(new VelocityContext(), out, "t", "#shipped()#mine(1)");
		assertEquals("SM1", out.toString());
	}

	@Test
	void renamingATypeCarriesItsQueriesPlatformsAndScripts() throws Exception
	{
		Module m = new Module(ModuleFixture.write(modules, "user", false));
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		m.getIntegrationFile().create("/system", "merge");
		// The fixture's /cpu/busy query for /system makes the /cpu folder supported.
		assertTrue(m.supports(system, "/cpu"));
		// After the rename, the metric query, the platform tree and the merge script all sit under
		// /host, and nothing is left under /system.
		m.renameObjectType(system, "host");

		Module reread = new Module(m.getDirectory());
		ObjectType host = reread.getObjectHierarchy().getByPath("/host");
		assertEquals(1, reread.getQueryFile().getMetricQueries("/host", "/cpu/busy").size());
		assertTrue(reread.getQueryFile().getMetricQueries("/system", "/cpu/busy").isEmpty());
		assertEquals("unix", reread.getPlatformTree(host).find("linux").getParent().getName());
		assertEquals(Arrays.asList("merge"), reread.getIntegrationFile().getScriptNames("/host"));
		// Deleting the type removes it from the hierarchy and its queries from the query file.
		reread.deleteObjectType(host);
		assertNull(new Module(m.getDirectory()).getObjectHierarchy().getByPath("/host"));
		assertTrue(new Module(m.getDirectory()).getQueryFile().getMetricQueries("/host", "/cpu/busy").isEmpty());
	}
}
