// Stand-in for com.sl.security.Roles of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sl.util.Pair;

/**
 * The roles of roles.xml in the app home, with the privileges, views and groups each grants:
 * <pre>
 * &lt;roles&gt;
 *   &lt;role name="analyst"&gt;
 *     &lt;privilege&gt;EDIT_VIEWS&lt;/privilege&gt;
 *     &lt;view category="Public"/&gt;                  (a whole category)
 *     &lt;view category="Sales" name="Revenue"/&gt;     (one view)
 *     &lt;groups&gt;&lt;group&gt;...&lt;/group&gt;&lt;/groups&gt;      (optional)
 *   &lt;/role&gt;
 * &lt;/roles&gt;
 * </pre>
 * The role "superadmin" grants every privilege, view and group without being listed.
 * A role without ALL_GROUPS sees only the groups it lists.
 */
public class Roles
{
	private static final Logger logger = Logger.getLogger(Roles.class);
	private static final String SUPERADMIN = "superadmin";
	private static final Roles instance = new Roles();

	private final XmlFile file = new XmlFile("roles.xml");
	private Map<String, Role> roles = new LinkedHashMap<String, Role>();

	private static class Role
	{
		final Set<UserPrivileges.Privilege> privileges = EnumSet.noneOf(UserPrivileges.Privilege.class);
		final Set<Pair<String, String>> views = new LinkedHashSet<Pair<String, String>>();
		/** null = the role lists no groups */
		Collection<String> groups;
	}

	private Roles()
	{
	}

	public static Roles getInstance()
	{
		return instance;
	}

	public synchronized Collection<String> getRoles()
	{
		refresh();
		return new ArrayList<String>(roles.keySet());
	}

	/** A fresh, modifiable copy of the privileges of the role. */
	public synchronized Collection<UserPrivileges.Privilege> getPrivilegeSet(String role)
	{
		if (SUPERADMIN.equals(role))
			return EnumSet.allOf(UserPrivileges.Privilege.class);
		Role r = role(role);
		return r == null ? EnumSet.noneOf(UserPrivileges.Privilege.class) : EnumSet.copyOf(r.privileges);
	}

	public synchronized void setPrivileges(String role, Collection<UserPrivileges.Privilege> privs)
	{
		Role r = roleForUpdate(role);
		r.privileges.clear();
		r.privileges.addAll(privs);
		save();
	}

	/** True when any of the roles grants the privilege. */
	public synchronized boolean hasPriviledge(Collection<String> userRoles, UserPrivileges.Privilege p)
	{
		if (userRoles == null)
			return false;
		for (String role : userRoles)
		{
			if (hasPriviledge(role, p))
				return true;
		}
		return false;
	}

	public synchronized boolean hasPriviledge(String role, UserPrivileges.Privilege p)
	{
		if (SUPERADMIN.equals(role))
			return true;
		Role r = role(role);
		return r != null && r.privileges.contains(p);
	}

	/** True when the roles see all views or any view of the category. */
	public synchronized boolean isPriviledgeCategory(Collection<String> userRoles, String category)
	{
		if (hasPriviledge(userRoles, UserPrivileges.Privilege.ALL_VIEWS))
			return true;
		for (Role r : roles(userRoles))
		{
			for (Pair<String, String> v : r.views)
			{
				if (v.getFirst() != null && v.getFirst().equals(category))
					return true;
			}
		}
		return false;
	}

	/** True when the roles see all views, the whole category or that view. */
	public synchronized boolean isPriviledgeView(Collection<String> userRoles, String category, String view)
	{
		if (hasPriviledge(userRoles, UserPrivileges.Privilege.ALL_VIEWS))
			return true;
		Pair<String, String> whole = new Pair<String, String>(category, null);
		Pair<String, String> one = new Pair<String, String>(category, view);
		for (Role r : roles(userRoles))
		{
			if (r.views.contains(whole) || r.views.contains(one))
				return true;
		}
		return false;
	}

	/** The groups users.xml gives the user itself; null when it gives none (or for a null user). */
	public Collection<String> getGroupsByUser(String user)
	{
		Users.User u = Users.getInstance().getUser(user);
		return u == null || u.groups == null ? null : new LinkedHashSet<String>(u.groups);
	}

	/** The groups the roles see together; null (no restriction) when one of them sees all groups, or for null roles. */
	public synchronized Collection<String> getGroupsByRole(Collection<String> userRoles)
	{
		if (userRoles == null || hasPriviledge(userRoles, UserPrivileges.Privilege.ALL_GROUPS))
			return null;
		Collection<String> ret = new LinkedHashSet<String>();
		for (Role r : roles(userRoles))
		{
			if (r.groups != null)
				ret.addAll(r.groups);
		}
		return ret;
	}

	/** The home (dashboard) directory users.xml gives the user, or null. */
	public String getDirectoryPathByUser(String user)
	{
		Users.User u = Users.getInstance().getUser(user);
		return u == null ? null : u.directory;
	}

	/** Grants the views to the role (a null view name grants the whole category). */
	public synchronized void setViewsToRole(String role, Set<Pair<String, String>> views)
	{
		roleForUpdate(role).views.addAll(views);
		save();
	}

	/** Drops every grant of that category and view. */
	public synchronized void deleteView(Pair<String, String> categoryAndView)
	{
		refresh();
		boolean changed = false;
		for (Role r : roles.values())
			changed |= r.views.remove(categoryAndView);
		if (changed)
			save();
	}

	/** Drops every grant within the category. */
	public synchronized void deleteCategory(String category)
	{
		refresh();
		boolean changed = false;
		for (Role r : roles.values())
		{
			for (Iterator<Pair<String, String>> it = r.views.iterator(); it.hasNext();)
			{
				if (category != null && category.equals(it.next().getFirst()))
				{
					it.remove();
					changed = true;
				}
			}
		}
		if (changed)
			save();
	}

	public synchronized void moveView(String view, String oldCategory, String newCategory)
	{
		replace(new Pair<String, String>(oldCategory, view), new Pair<String, String>(newCategory, view));
	}

	public synchronized void renameViewName(String category, String oldName, String newName)
	{
		replace(new Pair<String, String>(category, oldName), new Pair<String, String>(category, newName));
	}

	public synchronized void renameCategoryName(String oldName, String newName)
	{
		refresh();
		boolean changed = false;
		for (Role r : roles.values())
		{
			Set<Pair<String, String>> renamed = new LinkedHashSet<Pair<String, String>>();
			for (Pair<String, String> v : r.views)
				renamed.add(oldName != null && oldName.equals(v.getFirst()) ? new Pair<String, String>(newName, v.getSecond()) : v);
			if (!renamed.equals(r.views))
			{
				r.views.clear();
				r.views.addAll(renamed);
				changed = true;
			}
		}
		if (changed)
			save();
	}

	private void replace(Pair<String, String> from, Pair<String, String> to)
	{
		refresh();
		boolean changed = false;
		for (Role r : roles.values())
		{
			if (r.views.remove(from))
			{
				r.views.add(to);
				changed = true;
			}
		}
		if (changed)
			save();
	}

	/** The categories and views the role itself grants (a null view name: the whole category). */
	public synchronized Set<Pair<String, String>> getViewsOfRole(String role)
	{
		Role r = role(role);
		return r == null ? new LinkedHashSet<Pair<String, String>>() : new LinkedHashSet<Pair<String, String>>(r.views);
	}

	/** Takes the grants of those categories and views from the role. */
	public synchronized void removeViewsFromRole(String role, Set<Pair<String, String>> views)
	{
		roleForUpdate(role).views.removeAll(views);
		save();
	}

	public synchronized void deleteRole(String role)
	{
		refresh();
		if (roles.remove(role) != null)
			save();
	}

	private Role role(String name)
	{
		refresh();
		return name == null ? null : roles.get(name);
	}

	private Collection<Role> roles(Collection<String> names)
	{
		Collection<Role> ret = new ArrayList<Role>();
		if (names != null)
		{
			for (String n : names)
			{
				Role r = role(n);
				if (r != null)
					ret.add(r);
			}
		}
		return ret;
	}

	private Role roleForUpdate(String name)
	{
		refresh();
		Role r = roles.get(name);
		if (r == null)
		{
			r = new Role();
			roles.put(name, r);
		}
		return r;
	}

	private void refresh()
	{
		if (!file.changed())
			return;
		Map<String, Role> read = new LinkedHashMap<String, Role>();
		try
		{
			for (Element re : XmlFile.children(file.read(), "role"))
			{
				String name = XmlFile.attr(re, "name");
				if (name == null)
					continue;
				Role r = new Role();
				for (Element pe : XmlFile.children(re, "privilege"))
				{
					try
					{
						r.privileges.add(UserPrivileges.Privilege.valueOf(XmlFile.text(pe)));
					}
					catch (IllegalArgumentException e)
					{
						logger.warn("roles.xml: unknown privilege " + XmlFile.text(pe) + " of role " + name);
					}
				}
				for (Element ve : XmlFile.children(re, "view"))
					r.views.add(new Pair<String, String>(XmlFile.attr(ve, "category"), XmlFile.attr(ve, "name")));
				Element ge = XmlFile.child(re, "groups");
				if (ge != null)
				{
					r.groups = new LinkedHashSet<String>();
					for (Element g : XmlFile.children(ge, "group"))
						r.groups.add(XmlFile.text(g));
				}
				read.put(name, r);
			}
		}
		catch (IOException e)
		{
			logger.error("Cannot read roles.xml", e);
		}
		roles = read;
	}

	private void save()
	{
		Document doc = XmlFile.newDocument();
		Element root = doc.createElement("roles");
		doc.appendChild(root);
		for (Map.Entry<String, Role> e : roles.entrySet())
		{
			Element re = doc.createElement("role");
			re.setAttribute("name", e.getKey());
			root.appendChild(re);
			Role r = e.getValue();
			for (UserPrivileges.Privilege p : r.privileges)
			{
				Element pe = doc.createElement("privilege");
				pe.setTextContent(p.name());
				re.appendChild(pe);
			}
			for (Pair<String, String> v : r.views)
			{
				if (v.getFirst() == null)
					continue;
				Element ve = doc.createElement("view");
				ve.setAttribute("category", v.getFirst());
				if (v.getSecond() != null)
					ve.setAttribute("name", v.getSecond());
				re.appendChild(ve);
			}
			if (r.groups != null)
			{
				Element ge = doc.createElement("groups");
				re.appendChild(ge);
				for (String g : r.groups)
				{
					Element g1 = doc.createElement("group");
					g1.setTextContent(g);
					ge.appendChild(g1);
				}
			}
		}
		try
		{
			file.write(doc);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
