// Stand-in for com.sl.security.Users of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The local user accounts of users.xml in the app home:
 * <pre>
 * &lt;users&gt;
 *   &lt;user name="admin" salt="..." password="hex SHA-256 of salt+password" directory="optional home dir"&gt;
 *     &lt;role&gt;superadmin&lt;/role&gt;
 *     &lt;groups&gt;&lt;group&gt;...&lt;/group&gt;&lt;/groups&gt;   (optional: without it the user has no groups of its own)
 *     &lt;option name="open-maximized"&gt;true&lt;/option&gt;
 *   &lt;/user&gt;
 * &lt;/users&gt;
 * </pre>
 */
public class Users
{
	private static final Logger logger = Logger.getLogger(Users.class);
	private static final Users instance = new Users();

	private final XmlFile file = new XmlFile("users.xml");
	private List<User> users = new ArrayList<User>();

	/** One account of users.xml. */
	static class User
	{
		String name;
		String salt;
		String passwordHash;
		String directory;
		Collection<String> roles = new LinkedHashSet<String>();
		/** null = no groups of its own */
		Collection<String> groups;
		Map<String, String> options = new LinkedHashMap<String, String>();
	}

	private Users()
	{
	}

	public static Users getInstance()
	{
		return instance;
	}

	/** Re-reads users.xml (after a restore). */
	public synchronized void reload() throws IOException
	{
		file.forceReload();
		file.changed();
		users = parse(file.read());
	}

	/** The options users.xml gives the user (by option name); empty for a user it does not list. */
	public Map<String, String> getUserOptions(String userName, String memberOfAttr)
	{
		User u = getUser(userName);
		return u == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(u.options);
	}

	/** The account of that name (case-insensitive), or null. */
	synchronized User getUser(String userName)
	{
		if (userName == null)
			return null;
		refresh();
		for (User u : users)
		{
			if (u.name.equalsIgnoreCase(userName.trim()))
				return u;
		}
		return null;
	}

	/** The account when the password matches its stored hash, else null. */
	User authenticate(String userName, char[] password)
	{
		User u = getUser(userName);
		if (u == null || u.passwordHash == null || password == null)
			return null;
		byte[] given = hash(u.salt, new String(password)).getBytes(StandardCharsets.US_ASCII);
		byte[] stored = u.passwordHash.toLowerCase().getBytes(StandardCharsets.US_ASCII);
		return MessageDigest.isEqual(given, stored) ? u : null;
	}

	/**
	 * Gives the account a new password (with a new salt) in users.xml when the old password matches;
	 * false when it does not.
	 */
	public synchronized boolean changePassword(String userName, String oldPassword, String newPassword) throws IOException
	{
		User u = authenticate(userName, oldPassword == null ? null : oldPassword.toCharArray());
		if (u == null || newPassword == null)
			return false;
		Element root = file.read();
		String salt = Long.toHexString(new SecureRandom().nextLong());
		for (Element ue : XmlFile.children(root, "user"))
		{
			if (u.name.equals(XmlFile.attr(ue, "name")))
			{
				ue.setAttribute("salt", salt);
				ue.setAttribute("password", hash(salt, newPassword));
			}
		}
		file.write(root.getOwnerDocument());
		u.salt = salt;
		u.passwordHash = hash(salt, newPassword);
		return true;
	}

	/** Lower-case hex SHA-256 of salt followed by the password (UTF-8), as users.xml stores it. */
	static String hash(String salt, String password)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] d = md.digest(((salt == null ? "" : salt) + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void refresh()
	{
		if (!file.changed())
			return;
		try
		{
			users = parse(file.read());
		}
		catch (IOException e)
		{
			logger.error("Cannot read users.xml", e);
			users = new ArrayList<User>();
		}
	}

	private static List<User> parse(Element root)
	{
		List<User> ret = new ArrayList<User>();
		for (Element ue : XmlFile.children(root, "user"))
		{
			User u = new User();
			u.name = XmlFile.attr(ue, "name");
			if (u.name == null)
				continue;
			u.salt = XmlFile.attr(ue, "salt");
			u.passwordHash = XmlFile.attr(ue, "password");
			u.directory = XmlFile.attr(ue, "directory");
			for (Element re : XmlFile.children(ue, "role"))
				u.roles.add(XmlFile.text(re));
			Element ge = XmlFile.child(ue, "groups");
			if (ge != null)
			{
				u.groups = new LinkedHashSet<String>();
				for (Element g : XmlFile.children(ge, "group"))
					u.groups.add(XmlFile.text(g));
			}
			for (Element oe : XmlFile.children(ue, "option"))
			{
				String name = XmlFile.attr(oe, "name");
				if (name != null)
					u.options.put(name, XmlFile.text(oe));
			}
			u.roles = Collections.unmodifiableCollection(u.roles);
			ret.add(u);
		}
		return ret;
	}

	/** The names of the accounts, in the order users.xml lists them. */
	public synchronized Collection<String> getUserNames()
	{
		refresh();
		Collection<String> ret = new ArrayList<String>();
		for (User u : users)
			ret.add(u.name);
		return ret;
	}

	/** The roles users.xml gives the user; empty for an unknown user. */
	public Collection<String> getRoles(String userName)
	{
		User u = getUser(userName);
		return u == null ? new ArrayList<String>() : new ArrayList<String>(u.roles);
	}

	/**
	 * Adds the account, or gives an existing one the roles and, when password is not null, the
	 * password; writes users.xml.
	 */
	public synchronized void setUser(String userName, String password, Collection<String> roles) throws IOException
	{
		User u = getUser(userName);
		if (u == null)
		{
			if (password == null)
				throw new IllegalArgumentException("A new user needs a password");
			u = new User();
			u.name = userName.trim();
			users.add(u);
		}
		if (password != null)
		{
			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			u.salt = String.format("%016x", new java.math.BigInteger(1, salt));
			u.passwordHash = hash(u.salt, password);
		}
		u.roles = Collections.unmodifiableCollection(new LinkedHashSet<String>(roles));
		save();
	}

	/** Removes the account and writes users.xml. */
	public synchronized void deleteUser(String userName) throws IOException
	{
		User u = getUser(userName);
		if (u != null)
		{
			users.remove(u);
			save();
		}
	}

	private void save() throws IOException
	{
		Document doc = XmlFile.newDocument();
		Element root = doc.createElement("users");
		doc.appendChild(root);
		for (User u : users)
		{
			Element ue = doc.createElement("user");
			root.appendChild(ue);
			ue.setAttribute("name", u.name);
			if (u.salt != null)
				ue.setAttribute("salt", u.salt);
			if (u.passwordHash != null)
				ue.setAttribute("password", u.passwordHash);
			if (u.directory != null)
				ue.setAttribute("directory", u.directory);
			for (String r : u.roles)
				XmlFile.addText(ue, "role", r);
			if (u.groups != null)
			{
				Element ge = doc.createElement("groups");
				ue.appendChild(ge);
				for (String g : u.groups)
					XmlFile.addText(ge, "group", g);
			}
			for (Map.Entry<String, String> o : u.options.entrySet())
				XmlFile.addText(ue, "option", o.getValue()).setAttribute("name", o.getKey());
		}
		file.write(doc);
	}
}
