/*
 * Shared fixtures for the group tests. Each instance creates an internal test database with the
 * group mappers, and load builds a fresh Groups over it. Calling load again rereads what earlier
 * Groups stored, which the tests use to check persistence. The static helpers build unsaved
 * systems and groups, fake a DataLayer with a proxy, and turn objects into sorted name sets for
 * order-free comparison.
 */
package com.sl.surveyor.group;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.publisher.InternalTestDb;

/** An internal test database with the group mappers, and a data layer holding given objects. */
final class GroupTestSupport
{
	final DataSource ds;
	final SqlSessionFactory ssf;

	GroupTestSupport() throws Exception
	{
		// The type handler and the group and property record and mapper classes are registered
		// with the session factory so the group stores can map their rows.
		ds = InternalTestDb.create("groups", false);
		ssf = InternalTestDb.sessions(ds, new ObjectTypeTypeHandler(), ObjectType.class, AnGroupImpl.class, AnDynamicGroupImpl.class,
				GroupMemberRecord.class, GroupPropertyDefRecord.class, GroupPropertyRecord.class, GroupMapper.class,
				GroupPropertyMapper.class);
	}

	/** New Groups over the database, loaded. */
	Groups load()
	{
		// Each call builds new stores over the same session factory and loads from the database,
		// so it sees only what has been saved.
		Groups g = new Groups(new GroupStore(ssf), new GroupPropertyStore(ssf));
		g.loadGroups();
		return g;
	}

	/** A system with properties given as key, value, ... */
	static AnObject sys(String name, Object... props)
	{
		AnObject o = new AnObject(name, ObjectType.SYSTEM);
		// props is read as key and value pairs, so it needs an even length.
		for (int i = 0; i < props.length; i += 2)
			o.setProperty((String) props[i], props[i + 1]);
		return o;
	}

	/** A data layer whose top-level systems are the objects; every property key is known. */
	static DataLayer dataLayer(AnObject... objects)
	{
		List<AnObject> all = Arrays.asList(objects);
		// getObject returns the first object with the given type and name, or null.
		// getTopLevelObjects filters by type, and getPropKeys is the union of every object's
		// property keys. Any other method returns null.
		return (DataLayer) Proxy.newProxyInstance(GroupTestSupport.class.getClassLoader(), new Class<?>[] { DataLayer.class },
				(p, m, a) -> {
					switch (m.getName())
					{
					case "getObject":
						return all.stream().filter(o -> o.getType().equals(a[0]) && o.getName().equals(a[1])).findFirst().orElse(null);
					case "getTopLevelObjects":
						return all.stream().filter(o -> o.getType().equals(a[0])).collect(Collectors.toList());
					case "getPropKeys":
						Set<String> keys = new HashSet<String>();
						all.forEach(o -> keys.addAll(o.getProperties().keySet()));
						return keys;
					default:
						return null;
					}
				});
	}

	static Set<String> names(Collection<? extends AnObject> objects)
	{
		// A TreeSet makes comparisons ignore order, and duplicate names count once.
		return objects.stream().map(AnObject::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	static Set<String> names(String... names)
	{
		return new TreeSet<String>(Arrays.asList(names));
	}

	/** A static group of systems with the given members and subgroups. */
	static AnGroupImpl group(String name, AnObject... children)
	{
		// The null id marks the group as not yet stored, and members are added in argument order.
		AnGroupImpl g = new AnGroupImpl(null, name, ObjectType.SYSTEM);
		for (AnObject c : children)
			g.addChild(c);
		return g;
	}
}
