/*
 * Tests GroupExportImport and DomainsImporter against real group stores from GroupTestSupport.
 * Each round trip exports to a StringWriter, parses the text back with getGroups into
 * GroupResults, then writes into a second, separately created database with populate or
 * populateAll. The domains case runs one group list through the keep, MERGE and REPLACE modes in
 * turn against the same Groups.
 */
package com.sl.surveyor.group;

import static com.sl.surveyor.group.GroupTestSupport.group;
import static com.sl.surveyor.group.GroupTestSupport.names;
import static com.sl.surveyor.group.GroupTestSupport.sys;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.util.Pair;

class GroupExportImportTest
{
	/**
	 * getGroupByName is cast to AnGroup so group-only methods can be called on the result.
	 */
	private static AnGroup get(Groups g, String name)
	{
		return (AnGroup) g.getGroupByName(name);
	}

	@Test
	void exportAllAndPopulateAllRoundTrip() throws Exception
	{
		Groups from = new GroupTestSupport().load();
		from.addGroup(null, group("Web", sys("a"), sys("b"), group("DB", sys("c"))));
		from.addGroup(null, new AnDynamicGroupImpl(null, "Linux", ObjectType.SYSTEM, "os == 'Linux'"));
		// The exclusion group is changed in memory and then saved with updateGroup so its member x
		// is in the export.
		from.getExclusionGroup().addChild(sys("x"));
		from.updateGroup(from.getExclusionGroup());
		StringWriter w = new StringWriter();
		new GroupExportImport().exportAll(from, w);

		GroupExportImport gei = new GroupExportImport();
		GroupResults results = gei.getGroups(new StringReader(w.toString()));
		// Only top-level groups are listed. DB is nested inside Web, so it is not among them.
		assertEquals(names("Exclusions", "Linux", "Web"), names((Collection) results.getGroups()));
		GroupTestSupport db = new GroupTestSupport();
		gei.populateAll(db.load(), results, true);
		Groups to = db.load();
		assertEquals(names("a", "b"), names(get(to, "Web").getDescendants(ObjectType.SYSTEM, false, false)));
		// After import, DB hangs under the imported Web, and Web itself holds only a and b as
		// direct systems.
		assertSame(get(to, "Web"), ((AnObject) get(to, "DB")).getParent());
		assertEquals(names("c"), names(get(to, "DB").getChildren()));
		assertEquals("os == 'Linux'", ((AnDynamicGroup) get(to, "Linux")).getCondition());
		assertEquals(names("x"), names(to.getExclusionGroup().getChildren()));
		assertEquals(4, gei.getMessages().size());

		// Malformed XML and a document whose root is not groups both give null instead of
		// throwing.
		assertNull(gei.getGroups(new StringReader("<groups><group/>")));
		assertNull(gei.getGroups(new StringReader("<views/>")));
	}

	@Test
	void aSubgroupExportedAloneIsImportedUnderItsParentByName() throws Exception
	{
		Groups from = new GroupTestSupport().load();
		from.addGroup(null, group("Web", group("DB", sys("c"))));
		StringWriter w = new StringWriter();
		// The temporary group with id -1 is exported with DB. Only DB comes back, and as an
		// orphan, since its parent Web was not exported.
		new GroupExportImport().export(Arrays.asList(get(from, "DB"), new AnGroupImpl(-1, "$iterator")), w, true);
		GroupResults results = new GroupExportImport().getGroups(new StringReader(w.toString()));
		assertTrue(results.getGroups().isEmpty());
		assertEquals(names("DB"), names((Collection) results.getOrphans()));
		assertEquals(names("c"), names(results.getGroup("DB").getChildren()));

		Groups withParent = new GroupTestSupport().load();
		withParent.addGroup(null, group("Web"));
		// The orphan is placed under a group of its parent's name when one exists, and under the
		// root group otherwise.
		new GroupExportImport().populateAll(withParent, results, false);
		assertSame(get(withParent, "Web"), ((AnObject) get(withParent, "DB")).getParent());
		Groups without = new GroupTestSupport().load();
		new GroupExportImport().populateAll(without, results, false);
		assertSame(without.getRootGroup(), ((AnObject) get(without, "DB")).getParent());
	}

	@Test
	void domainsNamedLikeDynamicGroupsAreNotImported() throws Exception
	{
		Groups groups = new GroupTestSupport().load();
		groups.addGroup(null, new AnDynamicGroupImpl(null, "Linux", ObjectType.SYSTEM, "true"));
		groups.addGroup(null, group("Web", sys("a")));
		Collection<AnGroup> domains = Arrays.asList(group("Linux", sys("b")), group("Web", sys("b")), group("New", sys("c")));

		// In keep mode New is added, Linux is refused because a dynamic group already has that
		// name, and the existing Web keeps its members.
		Pair<Collection<AnGroup>, Collection<AnGroup>> r = DomainsImporter.addGroupsToSurveyor(groups, domains, "keep");
		assertEquals(names("New"), names((Collection) r.getFirst()));
		assertEquals(names("Linux"), names((Collection) r.getSecond()));
		assertEquals(names("a"), names(get(groups, "Web").getChildren()));
		// MERGE adds b to Web's a; REPLACE then leaves only b.
		DomainsImporter.addGroupsToSurveyor(groups, domains, DomainsImporter.MERGE);
		assertEquals(names("a", "b"), names(get(groups, "Web").getChildren()));
		DomainsImporter.addGroupsToSurveyor(groups, domains, DomainsImporter.REPLACE);
		assertEquals(names("b"), names(get(groups, "Web").getChildren()));
		// a dynamic group imported over a static one replaces it
		new GroupExportImport().populate(groups, Collections.singletonList(new AnDynamicGroupImpl(null, "Web", ObjectType.SYSTEM, "true")),
				groups.getRootGroup(), true, true);
		assertTrue(get(groups, "Web") instanceof AnDynamicGroup);
	}
}
