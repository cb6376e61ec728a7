/*
 * Tests the Groups store end to end over a fresh internal database per test: adding trees, unique
 * names, updating, deleting, resolving members and exclusions through a faked data layer, dynamic
 * groups, property definitions and values, and AnGroupProxy. Persistence is checked by calling
 * db.load() again, which rereads everything from the database. tearDown clears the App-wide data
 * layer and script engine that some tests set.
 */
package com.sl.surveyor.group;

import static com.sl.surveyor.group.GroupTestSupport.dataLayer;
import static com.sl.surveyor.group.GroupTestSupport.group;
import static com.sl.surveyor.group.GroupTestSupport.names;
import static com.sl.surveyor.group.GroupTestSupport.sys;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

class GroupsTest
{
	private GroupTestSupport db;
	private Groups groups;

	@BeforeEach
	void setUp() throws Exception
	{
		db = new GroupTestSupport();
		groups = db.load();
	}

	@AfterEach
	void tearDown()
	{
		App.setDataLayer(null);
		App.setJSEngine(null);
	}

	@Test
	void groupTreesAreStoredWithUniqueNames()
	{
		assertTrue(groups.getExclusionGroup().isExclusion());
		// A freshly loaded store already holds two groups, one of them the exclusion group.
		assertEquals(2, groups.getGroups().size());

		AnGroupImpl web = group("Web", sys("a"), sys("b"), group("DB", sys("c")));
		web.setAlias("W");
		AnGroup stored = groups.addGroup(null, web);
		// A group name must be unique in the whole store, so a second DB is refused even under a
		// different parent.
		assertThrows(IllegalArgumentException.class, () -> groups.addGroup(stored, new AnGroupImpl(null, "DB")));

		Groups again = db.load();
		AnGroup w = (AnGroup) again.getGroupByName("Web");
		assertEquals(Arrays.asList(stored.getId(), "W", ObjectType.SYSTEM), Arrays.asList(w.getId(), w.getAlias(), w.getMemberType()));
		assertEquals(names("a", "b", "c"), names(w.getDescendants(ObjectType.SYSTEM, true, false)));
		assertSame(w, again.getGroupByName("DB").getParent());
		assertEquals(names("DB", "Exclusions", "Web"), names(again.getRootGroup().getDescendants(ObjectType.GROUP, true, false)));
	}

	@Test
	void updateDeleteAndDeleteAll()
	{
		AnGroup web = groups.addGroup(null, group("Web", sys("a"), group("DB", sys("c"))));
		AnGroupImpl edit = group("Web servers", sys("z"));
		// Giving the edit the stored id makes updateGroup rename Web and replace its system
		// members. The stored subgroup DB survives, so the children are DB and z.
		edit.setId(web.getId());
		groups.updateGroup(edit);
		AnGroup w = (AnGroup) db.load().getGroupByName("Web servers");
		assertEquals(names("DB", "z"), names(w.getChildren()));

		// Deleting Web removes its subgroup DB too and brings the database back to the two
		// starting groups. The exclusion group cannot be deleted.
		groups.deleteGroup(web);
		assertNull(groups.getGroupByName("DB"));
		assertEquals(2, db.load().getGroups().size());
		assertThrows(IllegalArgumentException.class, () -> groups.deleteGroup(groups.getExclusionGroup()));

		groups.addGroup(null, group("Other"));
		groups.getExclusionGroup().addChild(sys("x"));
		groups.updateGroup(groups.getExclusionGroup());
		// deleteAllGroups keeps the two built-in groups but empties the exclusion group of its
		// members.
		groups.deleteAllGroups();
		Groups again = db.load();
		assertEquals(2, again.getGroups().size());
		assertTrue(again.getExclusionGroup().getChildren().isEmpty());
	}

	@Test
	void deleteAllRemovesTheSubgroupsOfTheExclusionGroup()
	{
		groups.addGroup(groups.getExclusionGroup(), group("Excluded web"));
		groups.deleteAllGroups();
		assertNull(db.load().getGroupByName("Excluded web"));
		// Adding the name again without an exception shows the subgroup of Exclusions was really
		// deleted.
		groups.addGroup(null, group("Excluded web"));
	}

	@Test
	void membersResolveThroughTheDataLayerAndExclusionsApply()
	{
		AnObject a = sys("a", "os", "Linux");
		AnObject b = sys("b");
		// ghost is not in the data layer, and b is a member of the exclusion group.
		AnGroup web = groups.addGroup(null, group("Web", sys("a"), sys("b"), sys("ghost")));
		groups.getExclusionGroup().addChild(sys("b"));
		App.setDataLayer(dataLayer(a, b));

		// With exclusions applied only a remains, as the data layer's own instance. Without them b
		// returns, while ghost never appears because the data layer cannot resolve it.
		Set<AnObject> d = web.getDescendants(ObjectType.SYSTEM, true, true);
		assertEquals(names("a"), names(d));
		assertSame(a, d.iterator().next());
		assertEquals(names("a", "b"), names(web.getDescendants(ObjectType.SYSTEM, true, false)));
		assertEquals(names("Web"), names(groups.getRootGroup().getDescendants(ObjectType.GROUP, false, true)));
		assertEquals(names("a"), names(groups.getRootGroup().getDescendantMap(ObjectType.SYSTEM, true, true).get(web)));
	}

	@Test
	void dynamicGroupsHoldTheObjectsTheirConditionSelects()
	{
		// c matches the condition but carries "_excluded", so the dynamic group holds only a.
		App.setDataLayer(dataLayer(sys("a", "os", "Linux"), sys("b", "os", "Windows"), sys("c", "os", "Linux", "_excluded", true)));
		App.setJSEngine(new ScriptEngineManager().getEngineByName("js"));
		groups.addGroup(null, new AnDynamicGroupImpl(null, "Linux", ObjectType.SYSTEM, "os == 'Linux'"));

		AnGroup linux = (AnGroup) db.load().getGroupByName("Linux");
		assertTrue(linux instanceof AnDynamicGroup);
		assertEquals("os == 'Linux'", ((AnDynamicGroup) linux).getCondition());
		assertEquals(names("a"), names(linux.getChildren()));
		// Members of a dynamic group come only from its condition: adding a child is unsupported,
		// and it cannot take subgroups.
		assertThrows(UnsupportedOperationException.class, () -> linux.addChild(sys("b")));
		assertThrows(IllegalArgumentException.class, () -> groups.addGroup(linux, group("Sub")));
	}

	@Test
	void propertiesAreRestoredExportedAndApplied(@TempDir File dir) throws Exception
	{
		groups.addGroup(null, group("Web"));
		groups.addGroup(null, group("DB"));
		List<String> msgs = new ArrayList<String>();
		// Definitions are name, type and default separated by tabs, and values are group, key and
		// value. The escaped \t in DB's Note becomes a real tab. The line for the unknown group
		// Nope produces the single message. Cost has an empty default, so DB has no Cost.
		groups.restoreProperties(new StringReader("Owner\tstring\tnobody\nCost\tnumber\t\nNote\tstring\t\n"),
				new StringReader("Web\tOwner\tann\nWeb\tCost\t12\nDB\tNote\ta\\tb\nNope\tOwner\tx\n"), msgs);
		assertEquals(1, msgs.size());
		AnObject web = groups.getGroupByName("Web");
		AnObject dbg = groups.getGroupByName("DB");
		assertEquals("ann", web.getProperty("Owner"));
		assertEquals("nobody", dbg.getProperty("Owner"));
		assertEquals("a\tb", dbg.getProperty("Note"));
		assertNull(dbg.getProperty("Cost"));

		File defs = new File(dir, "defs.txt"), props = new File(dir, "props.txt");
		// The exported files are restored into a second database that has groups of the same
		// names, and Web's Cost of 12 comes back as the text "12".
		groups.exportDefinitionsFile(defs);
		groups.exportPropertiesFile(props);
		GroupTestSupport other = new GroupTestSupport();
		Groups copy = other.load();
		copy.addGroup(null, group("Web"));
		copy.addGroup(null, group("DB"));
		copy.restoreProperties(new FileReader(defs), new FileReader(props), msgs);
		assertEquals("12", other.load().getGroupByName("Web").getProperty("Cost"));

		// definitions alone: a dropped definition disappears with its values, others keep theirs
		groups.restoreProperties(new StringReader("Owner\tstring\tnobody\n"), null, msgs);
		assertNull(web.getProperty("Cost"));
		assertEquals("ann", db.load().getGroupByName("Web").getProperty("Owner"));
		assertEquals(1, msgs.size());
	}

	@Test
	void aNewGroupGetsThePropertyDefaults()
	{
		groups.restoreProperties(new StringReader("Owner\tstring\tnobody\n"), null, new ArrayList<String>());
		groups.addGroup(null, group("Web"));
		assertEquals("nobody", groups.getGroupByName("Web").getProperty("Owner"));
	}

	@Test
	void proxyFollowsTheStoredGroup()
	{
		AnGroup p = groups.addGroup(null, group("P", group("S1"), group("S2")));
		// The proxy holds only the id and the Groups, and it reads the stored group on each call.
		AnGroupProxy proxy = new AnGroupProxy(p.getId(), null, groups);
		Set<AnObject> subs = proxy.getDescendants(ObjectType.GROUP, false, false);
		assertEquals(names("S1", "S2"), names(subs));
		for (AnObject s : subs)
		{
			assertTrue(s instanceof AnGroupProxy);
			// Subgroups also come back as proxies whose parent is this proxy, and they compare
			// equal with the stored groups in both directions.
			assertSame(proxy, s.getParent());
			assertTrue(s.equals(groups.getGroupByName(s.getName())) && groups.getGroupByName(s.getName()).equals(s));
		}
		// After a rename through updateGroup the proxy reports "Q", and its hash code still equals
		// the stored group's.
		groups.updateGroup(new AnGroupImpl(p.getId(), "Q", ObjectType.SYSTEM));
		assertEquals("Q", proxy.getName());
		assertEquals(p.hashCode(), proxy.hashCode());
	}
}
