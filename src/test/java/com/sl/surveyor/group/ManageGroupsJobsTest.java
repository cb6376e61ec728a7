/*
 * Runs what the groups page does, without a browser, by calling Groups and the ZKUtils helpers
 * directly. setUp installs a fresh Groups and a ViewStore whose updateView only records the view
 * in saved, and tearDown clears both from App. The first test takes a group from name checks
 * through update to deletion and checks which views are saved. The second imports an XML file
 * through a dialog whose result attributes are set by hand.
 */
package com.sl.surveyor.group;

import static com.sl.surveyor.group.GroupTestSupport.group;
import static com.sl.surveyor.group.GroupTestSupport.names;
import static com.sl.surveyor.group.GroupTestSupport.sys;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SelectorFunctionDef;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.ZKUtils;

/** The jobs of the groups page (manage_groups.zul) through the code it calls. */
class ManageGroupsJobsTest
{
	private Groups groups;
	/**
	 * Every view passed to updateView is collected here, so the tests can tell which views
	 * deletion rewrote.
	 */
	private final List<ViewInfo> saved = new ArrayList<ViewInfo>();

	@BeforeEach
	void setUp() throws Exception
	{
		groups = new GroupTestSupport().load();
		App.setGroups(groups);
		App.setViews(new ViewStore(null)
		{
			@Override
			public void updateView(ViewInfo vi)
			{
				saved.add(vi);
			}
		});
	}

	@AfterEach
	void tearDown()
	{
		App.setGroups(null);
		App.setViews(null);
	}

	@Test
	void groupCreatedRenamedGivenMembersAndDeletedLosesTheViewsReferences()
	{
		Textbox tb = new Textbox();
		// " Web " passes while no Web exists. Once Web exists the same name is refused, and a
		// slash is refused even when the group being edited is given.
		ZKUtils.checkGroupName(" Web ", null, tb);
		AnGroup web = groups.addGroup(null, new AnGroupImpl(null, "Web", ObjectType.SYSTEM));
		assertThrows(WrongValueException.class, () -> ZKUtils.checkGroupName("Web", null, tb));
		assertThrows(WrongValueException.class, () -> ZKUtils.checkGroupName("a/b", web, tb));

		// Renaming a group to a new name is allowed when that group is passed as the one being
		// edited.
		ZKUtils.checkGroupName("Web servers", web, tb);
		AnGroupImpl edit = new AnGroupImpl(web.getId(), "Web servers", ObjectType.SYSTEM);
		edit.addChild(sys("a"));
		edit.addChild(sys("b"));
		groups.updateGroup(edit);
		// updateGroup changes the loaded group in place, so the earlier reference now has the new
		// name and members.
		assertSame(web, groups.getGroupByName("Web servers"));
		assertEquals(names("a", "b"), names(web.getChildren()));

		AnGroup other = groups.addGroup(null, group("Other"));
		// Two view properties refer to Web: one holds it as a preset value, the other lists it
		// with Other in a pick list. The third view's property does not refer to it.
		PropertyDef preset = new PropertyDef("group", PropertyDef.TYPE_GROUP);
		preset.moveToMode(PropertyMode.PRESET, web);
		PropertyDef pick = new PropertyDef("groups", PropertyDef.TYPE_GROUP);
		PropEnum pe = new PropEnum();
		pe.setType(PropertyDef.TYPE_GROUP);
		pe.add("web", web);
		pe.add("other", other);
		pick.moveToMode(PropertyMode.PICK_LIST, pe);
		ViewInfo named = view(preset, pick);
		ViewInfo untouched = view(new PropertyDef("g", PropertyDef.TYPE_GROUP));

		groups.deleteGroup(web);
		// Only the view that named Web is saved. Its preset leaves PRESET mode with a null value,
		// and the pick list keeps only "other".
		ZKUtils.deleteNamedReferences(PropertyDef.TYPE_GROUP, web, List.of(named, untouched));
		assertNull(groups.getGroupByName("Web servers"));
		assertEquals(List.of(named), saved);
		assertNotEquals(PropertyMode.PRESET, preset.getMode());
		assertNull(preset.getPropertyValue());
		assertEquals(List.of("other"), new ArrayList<String>(((PropEnum) pick.getPropertyValue()).getValues().keySet()));
	}

	@Test
	void groupsFileImportedWithReplaceAll() throws Exception
	{
		groups.addGroup(null, group("Old", sys("x")));
		groups.addGroup(null, group("Web", sys("x")));
		// Lost names a parent, Gone, that is not in the file, so it is returned as an orphan.
		GroupResults results = new GroupExportImport().getGroups(new StringReader("<groups>"
				+ "<group name='Web' member-type='/system'><member type='/system' name='a'/>"
				+ "<group name='DB' member-type='/system'/></group>"
				+ "<group name='Lost' member-type='/system' parent='Gone'/></groups>"));
		assertNull(new GroupExportImport().getGroups(new StringReader("<views/>")));

		// manage_groups_import.zul answered with replace-all; a modal dialog needs a browser, so its
		// doModal returns at once with the result attributes the page sets
		class Answered extends Window
		{
			@Override
			public void doModal()
			{
			}
		}
		Window dialog = new Answered();
		dialog.setAttribute("orphans", results.getOrphans());
		dialog.setAttribute("replace-children", true);
		dialog.setAttribute("overwrite", false);
		dialog.setAttribute("replace-all", true);
		dialog.setAttribute("group-results", results);
		dialog.setAttribute("groups", results.getGroups());
		// Replace-all removes Old, rebuilds Web from the file with a and DB, and puts the orphan
		// Lost at the root.
		assertTrue(ZKUtils.importGroups(dialog));

		assertNull(groups.getGroupByName("Old"));
		AnGroup web = (AnGroup) groups.getGroupByName("Web");
		assertEquals(names("a", "DB"), names(web.getChildren()));
		assertEquals(names("Exclusions", "Lost", "Web"), names(groups.getRootGroup().getChildren()));
		// Without the attributes nothing is imported and the call returns false.
		assertFalse(ZKUtils.importGroups(new Answered()), "a dialog closed without a result imports nothing");
	}

	private static ViewInfo view(PropertyDef... props)
	{
		// The properties are keyed by name in argument order, inside one SelectorFunction that
		// forms the view's body.
		Map<String, PropertyDef> map = new LinkedHashMap<String, PropertyDef>();
		for (PropertyDef pd : props)
			map.put(pd.getName(), pd);
		ViewInfo v = new ViewInfo("v");
		v.setViewBody(new ViewBody(new ArrayList<Function>(Collections.singletonList(
				new SelectorFunction(new ArrayList<Function>(), map, new SelectorFunctionDef())))));
		return v;
	}
}
