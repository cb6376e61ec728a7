/*
 * Checks that meta-groups turn each distinct value of one object property into its own child
 * group, and that their definitions survive an XML export and import. Each test loads a group
 * database through GroupTestSupport and puts the loaded Groups into the static App state, because
 * export and group building read them from there. The second test also puts a data layer and a
 * JavaScript engine into App, since building evaluates each meta-group's condition against the
 * objects. Every test clears this static state in a finally block so that later tests never see
 * it.
 */
package com.sl.surveyor.group;

import static com.sl.surveyor.group.GroupTestSupport.dataLayer;
import static com.sl.surveyor.group.GroupTestSupport.group;
import static com.sl.surveyor.group.GroupTestSupport.names;
import static com.sl.surveyor.group.GroupTestSupport.sys;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.log.EventMessage;
import com.sl.util.Pair;

class MetaGroupsTest
{
	@Test
	void builderStoreAndXmlRoundTrip() throws Exception
	{
		GroupTestSupport db = new GroupTestSupport();
		Groups groups = db.load();
		AnGroup parent = groups.addGroup(null, group("Built"));
		MetaGroups mgs = new MetaGroups(new MetaGroupStore(db.ds));
		// The arguments are, in order, the name, the path searched, the property grouped on, a
		// condition and the scheduled flag, as the getters read back at the end of the test show.
		MetaGroup byOs = new MetaGroup("By OS", "/system", "os", "name != 'x'", true);
		byOs.setParentGroupId(parent.getId());
		mgs.addMetaGroup(byOs);
		mgs.addMetaGroup(new MetaGroup("By Site", "/system", "site", null, false));

		StringWriter w = new StringWriter();
		App.setGroups(groups);
		try
		{
			new MetaGroupExportImport().exportMetaGroups(mgs.getMetaGroups(), w);
			// Each Pair holds a meta-group and, as its second element, the name of its parent
			// group, so the parent can be found again by name on import.
			Collection<Pair<MetaGroup, String>> read = MetaGroupExportImport.getMetaGroups(new StringReader(w.toString()));
			// The order follows the order in which the meta-groups were added; "By Site" has no
			// parent, so its name is null.
			assertEquals(Arrays.asList("Built", null), Arrays.asList(read.stream().map(Pair::getSecond).toArray()));
			// A meta-group element with no attributes makes the whole read return null instead of
			// a partial list.
			assertNull(MetaGroupExportImport.getMetaGroups(new StringReader("<meta-groups><meta-group/></meta-groups>")));

			// restoring on the same system: the parent group is found by name
			mgs.deleteAllMetaGroups();
			// This "By Site" uses a different property, so the next two imports show which copy
			// wins on a name clash.
			mgs.addMetaGroup(new MetaGroup("By Site", "/system", "location", null, false));
			// With the last argument false an existing meta-group of the same name is kept, so the
			// property stays "location".
			new MetaGroupExportImport().importMetaGroups(read, mgs, false);
			assertEquals("location", mgs.getMetaGroup("By Site").getPropertyName());
			new MetaGroupExportImport().importMetaGroups(read, mgs, true);
			// A new MetaGroups over the same store proves that the import with true replaced and
			// persisted the entries, not just cached them.
			MetaGroups reloaded = new MetaGroups(new MetaGroupStore(db.ds));
			reloaded.loadMetaGroups();
			assertEquals("site", reloaded.getMetaGroup("By Site").getPropertyName());
			MetaGroup os = reloaded.getMetaGroup("By OS");
			// A size of 2 shows that replacing "By Site" did not add a duplicate.
			assertEquals(Arrays.asList("name != 'x'", true, parent.getId(), 2),
					Arrays.asList(os.getCondition(), os.isScheduled(), os.getParentGroupId(), reloaded.getMetaGroups().size()));
		}
		finally
		{
			App.setGroups(null);
		}
	}

	@Test
	void buildGroupsSortsObjectsByTheirPropertyValue() throws Exception
	{
		GroupTestSupport db = new GroupTestSupport();
		Groups groups = db.load();
		AnObject b = sys("b", "os", "Windows");
		App.setGroups(groups);
		App.setDataLayer(dataLayer(sys("a", "os", "Linux"), b, sys("c", "os", "Linux"), sys("d")));
		App.setJSEngine(new ScriptEngineManager().getEngineByName("js"));
		try
		{
			MetaGroups mgs = new MetaGroups(new MetaGroupStore(db.ds));
			MetaGroup byOs = new MetaGroup("By OS", "/system", "os", "name != 'c'", true);
			List<EventMessage> errors = new ArrayList<EventMessage>();
			// The "/nothing" path produces exactly one error message while the valid meta-group is
			// still built.
			mgs.buildGroups(Arrays.asList(byOs, new MetaGroup("Bad", "/nothing", "os", null, true)), errors);
			assertEquals(1, errors.size());
			AnGroup container = (AnGroup) groups.getGroupByName("By OS");
			// Child groups are named "<meta-group name> - <value>"; c is left out by the condition
			// and d has no os property, so only Linux and Windows appear.
			assertEquals(names("By OS - Linux", "By OS - Windows"), names(container.getDescendants(ObjectType.GROUP, false, false)));
			assertEquals(names("a"), names(((AnGroup) groups.getGroupByName("By OS - Linux")).getChildren()));

			b.setProperty("os", "Linux");
			// Rebuilding removes a value group that no object falls into any more, and db.load()
			// rereads the store to prove that the change was persisted.
			mgs.buildGroups(Arrays.asList(byOs), errors);
			assertNull(groups.getGroupByName("By OS - Windows"));
			assertEquals(names("a", "b"), names(((AnGroup) db.load().getGroupByName("By OS - Linux")).getChildren()));
		}
		finally
		{
			App.setGroups(null);
			App.setDataLayer(null);
			App.setJSEngine(null);
		}
	}
}
