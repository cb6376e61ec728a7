/*
 * Administers user accounts and roles in one window. Selecting a user or role in the left-hand
 * lists loads it into the edit fields, where save and delete act on it and then rebuild the lists.
 * The read-only state of the name boxes tells an edit from a new entry: showUser and showRole make
 * them read-only only when an existing name is loaded, and the save handlers read that state back.
 * Each user's role choices list every known role plus SUPERADMIN, so they are rebuilt whenever
 * roles change. Every change is logged through ZKUtils.logUserAction.
 */
package com.sl.surveyor.ui;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;

import com.sl.security.Roles;
import com.sl.security.UserPrivileges;
import com.sl.security.UserPrivileges.Privilege;
import com.sl.security.Users;
import com.sl.surveyor.App;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.util.Pair;

/**
 * users.zul ("Users and Roles"): the accounts of com.sl.security.Users with their roles, and the
 * roles of com.sl.security.Roles with their privileges and the categories and views they grant.
 */
public class UsersWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	/** The role that grants everything without being listed in roles.xml. */
	private static final String SUPERADMIN = "superadmin";

	private Listbox usersLB, userRolesLB, rolesLB, privilegesLB, viewsLB;
	private Textbox userTB, passwordTB, roleTB;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_USERS);
		// The privilege list is fixed: one item per enum constant, with the constant as the item
		// value, so showRole and onClick$saveRoleB can compare and cast item values directly.
		for (Privilege p : Privilege.values())
			new Listitem(p.name(), p).setParent(privilegesLB);
		// The view list is built once here, so views added later appear only when the window is
		// opened again.
		addViews(App.getViews().getCategories());
		refreshUsers(null);
		refreshRoles(null);
	}

	/**
	 * Appends one item per category and one per view in it, then recurses into subcategories,
	 * giving a depth-first list with categories in their natural order at each level. Item values
	 * are (category, view) pairs with a null view meaning the whole category, the same form
	 * showRole compares against Roles.getViewsOfRole. A subcategory's items carry only its own
	 * name, not its parent's.
	 */
	private void addViews(Collection<ViewCategory> cats)
	{
		for (ViewCategory vc : new TreeSet<ViewCategory>(cats))
		{
			new Listitem(vc.getName() + " (whole category)", new Pair<String, String>(vc.getName(), null)).setParent(viewsLB);
			for (ViewInfo v : vc.getViews())
				new Listitem(vc.getName() + " / " + v.getName(), new Pair<String, String>(vc.getName(), v.getName())).setParent(viewsLB);
			addViews(vc.getCategories());
		}
	}

	/**
	 * A new sorted set on each call, so callers may add to it, as showUser does; SUPERADMIN is
	 * added because Roles does not list it.
	 */
	private Collection<String> allRoles()
	{
		Collection<String> ret = new TreeSet<String>(Roles.getInstance().getRoles());
		ret.add(SUPERADMIN);
		return ret;
	}

	private static Listitem item(Listbox lb, String value)
	{
		Listitem li = new Listitem(value, value);
		li.setParent(lb);
		return li;
	}

	// ------------------------------------------------------------------ users

	private void refreshUsers(String select)
	{
		usersLB.getItems().clear();
		for (String u : Users.getInstance().getUserNames())
		{
			// The label shows the name followed by its roles, but the value is the bare name,
			// which the handlers cast back to String.
			Listitem li = new Listitem(u + "  " + Users.getInstance().getRoles(u), u);
			li.setParent(usersLB);
			li.setSelected(u.equals(select));
		}
		// A null selection clears the edit fields, ready for a new user.
		showUser(select);
	}

	private void showUser(String user)
	{
		userTB.setValue(user == null ? "" : user);
		userTB.setReadonly(user != null);
		passwordTB.setValue("");
		// A user's roles that Roles no longer defines are merged into the list below, so they stay
		// visible and selected and survive a save with no change.
		Collection<String> roles = user == null ? new TreeSet<String>() : Users.getInstance().getRoles(user);
		userRolesLB.getItems().clear();
		Collection<String> all = allRoles();
		all.addAll(roles);
		for (String r : all)
			item(userRolesLB, r).setSelected(roles.contains(r));
	}

	public void onSelect$usersLB(Event e)
	{
		showUser((String) usersLB.getSelectedItem().getValue());
	}

	public void onClick$newUserB(Event e)
	{
		usersLB.clearSelection();
		showUser(null);
	}

	public void onClick$saveUserB(Event e) throws IOException
	{
		String name = userTB.getValue().trim();
		// showUser makes the name box read-only only for an existing user, so an editable box
		// means a new user.
		boolean isNew = !userTB.isReadonly();
		if (name.isEmpty())
			throw new WrongValueException(userTB, "Enter a user name");
		if (isNew && Users.getInstance().getUserNames().contains(name))
			throw new WrongValueException(userTB, "A user of that name already exists");
		// An empty password box is passed as null; only a new user is required to have one.
		String password = passwordTB.getValue().isEmpty() ? null : passwordTB.getValue();
		if (isNew && password == null)
			throw new WrongValueException(passwordTB, "Enter a password");
		// Keeps the list order and drops duplicates.
		Collection<String> roles = new LinkedHashSet<String>();
		for (Listitem li : userRolesLB.getSelectedItems())
			roles.add((String) li.getValue());
		Users.getInstance().setUser(name, password, roles);
		ZKUtils.logUserAction(isNew ? "create user" : "update user", name);
		// Refreshing with the saved name reselects and reloads the user, which also makes the name
		// box read-only.
		refreshUsers(name);
	}

	public void onClick$deleteUserB(Event e) throws InterruptedException, IOException
	{
		if (usersLB.getSelectedItem() == null)
			return;
		String user = (String) usersLB.getSelectedItem().getValue();
		// Only an explicit YES goes on; any other answer leaves the user in place.
		if (Messagebox.show("Delete the user " + user + "?", "Users and Roles", Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION) != Messagebox.YES)
			return;
		Users.getInstance().deleteUser(user);
		ZKUtils.logUserAction("delete user", user);
		refreshUsers(null);
	}

	// ------------------------------------------------------------------ roles

	private void refreshRoles(String select)
	{
		rolesLB.getItems().clear();
		for (String r : allRoles())
			item(rolesLB, r).setSelected(r.equals(select));
		showRole(select);
		// The set of roles may have changed, so the selected user's role choices are rebuilt; a
		// deleted role drops out unless the user still holds it.
		showUser(usersLB.getSelectedItem() == null ? null : (String) usersLB.getSelectedItem().getValue());
	}

	private void showRole(String role)
	{
		roleTB.setValue(role == null ? "" : role);
		roleTB.setReadonly(role != null);
		// A new role starts with nothing selected in either list.
		Collection<Privilege> privs = role == null ? EnumSet.noneOf(Privilege.class) : Roles.getInstance().getPrivilegeSet(role);
		for (Listitem li : privilegesLB.getItems())
			li.setSelected(privs.contains(li.getValue()));
		Set<Pair<String, String>> views = role == null ? new LinkedHashSet<Pair<String, String>>()
				: Roles.getInstance().getViewsOfRole(role);
		for (Listitem li : viewsLB.getItems())
			li.setSelected(views.contains(li.getValue()));
		// SUPERADMIN grants everything, so its lists are shown but cannot be edited.
		privilegesLB.setDisabled(SUPERADMIN.equals(role));
		viewsLB.setDisabled(SUPERADMIN.equals(role));
	}

	public void onSelect$rolesLB(Event e)
	{
		showRole((String) rolesLB.getSelectedItem().getValue());
	}

	public void onClick$newRoleB(Event e)
	{
		rolesLB.clearSelection();
		showRole(null);
	}

	@SuppressWarnings("unchecked")
	public void onClick$saveRoleB(Event e)
	{
		String role = roleTB.getValue().trim();
		if (role.isEmpty())
			throw new WrongValueException(roleTB, "Enter a role name");
		// SUPERADMIN is rejected here as well as by the disabled lists, since its name can be
		// typed into a new role.
		if (SUPERADMIN.equals(role))
			throw new WrongValueException(roleTB, "The role " + SUPERADMIN + " grants everything and cannot be changed");
		Collection<Privilege> privs = EnumSet.noneOf(Privilege.class);
		for (Listitem li : privilegesLB.getSelectedItems())
			privs.add((Privilege) li.getValue());
		Roles roles = Roles.getInstance();
		roles.setPrivileges(role, privs);
		Set<Pair<String, String>> views = new LinkedHashSet<Pair<String, String>>();
		for (Listitem li : viewsLB.getSelectedItems())
			views.add((Pair<String, String>) li.getValue());
		// Views granted before but no longer selected are removed first, then the selected set is
		// applied. For example, with {A, B} granted and {B, C} selected, A is removed and {B, C}
		// is set.
		Set<Pair<String, String>> revoked = roles.getViewsOfRole(role);
		revoked.removeAll(views);
		roles.removeViewsFromRole(role, revoked);
		roles.setViewsToRole(role, views);
		ZKUtils.logUserAction("update role", role);
		refreshRoles(role);
	}

	public void onClick$deleteRoleB(Event e) throws InterruptedException
	{
		// Does nothing when no role is selected or the selection is SUPERADMIN.
		if (rolesLB.getSelectedItem() == null || SUPERADMIN.equals(rolesLB.getSelectedItem().getValue()))
			return;
		String role = (String) rolesLB.getSelectedItem().getValue();
		if (Messagebox.show("Delete the role " + role + "?", "Users and Roles", Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION) != Messagebox.YES)
			return;
		Roles.getInstance().deleteRole(role);
		ZKUtils.logUserAction("delete role", role);
		refreshRoles(null);
	}
}
