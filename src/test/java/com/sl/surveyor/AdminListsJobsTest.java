/*
 * Runs the jobs of the interval, pick-list and user pages through ZKUtils, Intervals, Config,
 * Roles and Users against a temporary application home. setUp writes an application.properties
 * that defines one interval named Yesterday, then installs a fresh Config, an Intervals built from
 * it, and a ViewStore that records updated views instead of storing them. tearDown clears these
 * App statics and PropertyDef's registered enums, so no test sees another's state. Whether data
 * was stored is checked by reading a new Config from the same two files.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Textbox;

import com.sl.security.Roles;
import com.sl.security.UserPrivileges.Privilege;
import com.sl.security.Users;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SelectorFunctionDef;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Pair;

/** The jobs of the intervals, pick lists and users pages through the code they call. */
class AdminListsJobsTest
{
	@TempDir
	File home;
	/**
	 * The two property files that Config reads and writes; tests build new Config objects on them
	 * to see what was stored.
	 */
	File app, user;
	/**
	 * Views passed to updateView, in order, so the test can see which views deleteNamedReferences
	 * rewrote.
	 */
	final List<ViewInfo> saved = new ArrayList<ViewInfo>();

	@BeforeEach
	void setUp() throws Exception
	{
		app = new File(home, "application.properties");
		user = new File(home, "user.properties");
		// The stored interval named Yesterday is what the name-clash check in the interval test
		// collides with.
		Files.write(app.toPath(), "interval.yesterday.name=Yesterday\ninterval.yesterday.start.unit=DAY\n".getBytes());
		App.setConfig(new Config(app, user));
		// Intervals is built from the installed Config, so it must be set after setConfig.
		App.setIntervals(new Intervals(App.getConfig()));
		App.setAppHome(home);
		// Overriding updateView keeps views out of any store; the null constructor argument is
		// never used by the shown overrides.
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
		App.setViews(null);
		App.setIntervals(null);
		App.setConfig(null);
		// Enums registered through PropertyDef are static and would otherwise carry over into
		// later tests.
		PropertyDef.clearEnums();
	}

	@Test
	void intervalDefinedAndDeletedWithTheViewsReferences() throws Exception
	{
		Textbox tb = new Textbox();
		// The name is still free at this point, so the check passes without an exception.
		ZKUtils.checkIntervalName("Last 3 Days", null, tb);
		Properties start = new Properties();
		start.setProperty(IntervalDefinition.UNIT, "DAY");
		start.setProperty(IntervalDefinition.OFFSET, "-3");
		IntervalDefinition def = new IntervalDefinition(null, "Last 3 Days", start, new Properties());
		App.getIntervals().addStoredInterval(def);
		// Once the interval is stored, the same name with a trailing space is refused, and so is
		// renaming def to the name of the other stored interval.
		assertThrows(WrongValueException.class, () -> ZKUtils.checkIntervalName("Last 3 Days ", null, tb));
		assertThrows(WrongValueException.class, () -> ZKUtils.checkIntervalName("Yesterday", def, tb));
		// A new Config reads the files, so this proves the interval was written to disk under its
		// id.
		assertEquals("Last 3 Days", new Config(app, user).getIntervalDefs().get(def.getId()).getName());

		PropertyDef preset = new PropertyDef("interval", PropertyDef.TYPE_INTERVAL);
		// Putting the property in preset mode with def as its value is what makes the view refer
		// to the interval.
		preset.moveToMode(PropertyMode.PRESET, def);
		ViewInfo v = view(preset);
		App.getIntervals().deleteStoredInterval(def);
		// After the interval is deleted, its references in the given views are removed; the test
		// expects v to be saved once and the preset value to be null.
		ZKUtils.deleteNamedReferences(PropertyDef.TYPE_INTERVAL, def, List.of(v));

		assertNull(App.getIntervals().getIntervalByName("Last 3 Days"));
		assertNull(new Config(app, user).getIntervalDefs().get(def.getId()));
		assertEquals(List.of(v), saved);
		assertNull(preset.getPropertyValue());
	}

	@Test
	void pickListSavedAndChanged() throws Exception
	{
		// The first list has an entry with a leading asterisk; the changed list has none, and the
		// read-back has no default.
		PropEnum pe = PropEnum.createEnum(new PropertyDef("enum-type:colours", PropertyDef.TYPE_STRING), "Red=red,*Green=green");
		pe.setName("colours");
		App.getConfig().addEnum(pe);
		PropertyDef.registerEnum("colours", pe);
		PropEnum changed = PropEnum.createEnum(new PropertyDef("enum-type:colours", PropertyDef.TYPE_STRING), "Red=red,Blue");
		changed.setName("colours");
		App.getConfig().updateEnum(changed);

		// Taking the first enum assumes the files hold just this one.
		PropEnum read = new Config(app, user).getEnums().iterator().next();
		assertEquals("colours", read.getName());
		assertEquals(List.of("Red", "Blue"), new ArrayList<String>(read.getValues().keySet()));
		assertEquals("red", read.getValues().get("Red"));
		assertNull(read.getDefault());
	}

	@Test
	void userAndRoleCreatedAndTheRolesPrivilegeChanged() throws Exception
	{
		// Roles and Users are singletons, so their state lasts beyond this test; the test deletes
		// the role and the user at the end.
		Roles roles = Roles.getInstance();
		roles.setPrivileges("analyst", EnumSet.of(Privilege.EDIT_VIEWS));
		Users.getInstance().setUser("ann", "secret", List.of("analyst"));
		// A null password is refused.
		assertThrows(IllegalArgumentException.class, () -> Users.getInstance().setUser("bob", null, List.of()));
		// The names are checked after reload, so the assertions see the stored state.
		Users.getInstance().reload();
		assertEquals(List.of("ann"), new ArrayList<String>(Users.getInstance().getUserNames()));
		assertTrue(roles.hasPriviledge(Users.getInstance().getRoles("ann"), Privilege.EDIT_VIEWS));

		// setPrivileges replaces the role's set rather than adding to it, so EDIT_VIEWS is gone
		// afterwards.
		roles.setPrivileges("analyst", EnumSet.of(Privilege.EDIT_GROUPS));
		// A pair of a category and a null view name; with it assigned, a view of that category,
		// Revenue, is allowed.
		Set<Pair<String, String>> sales = Collections.singleton(new Pair<String, String>("Sales", null));
		roles.setViewsToRole("analyst", sales);
		assertFalse(roles.hasPriviledge(List.of("analyst"), Privilege.EDIT_VIEWS));
		assertTrue(roles.hasPriviledge(List.of("analyst"), Privilege.EDIT_GROUPS));
		assertTrue(roles.isPriviledgeView(List.of("analyst"), "Sales", "Revenue"));
		roles.removeViewsFromRole("analyst", sales);
		assertFalse(roles.isPriviledgeCategory(List.of("analyst"), "Sales"));

		// Deleting the role removes its privileges as well, as the check below shows.
		roles.deleteRole("analyst");
		Users.getInstance().deleteUser("ann");
		assertFalse(roles.hasPriviledge(List.of("analyst"), Privilege.EDIT_GROUPS));
		assertTrue(Users.getInstance().getUserNames().isEmpty());
	}

	/**
	 * Wraps the property in a single SelectorFunction, so the view body contains the property that
	 * deleteNamedReferences looks for.
	 */
	private static ViewInfo view(PropertyDef pd)
	{
		Map<String, PropertyDef> map = new LinkedHashMap<String, PropertyDef>();
		map.put(pd.getName(), pd);
		ViewInfo v = new ViewInfo("v");
		v.setViewBody(new ViewBody(new ArrayList<Function>(Collections.singletonList(
				new SelectorFunction(new ArrayList<Function>(), map, new SelectorFunctionDef())))));
		return v;
	}
}
