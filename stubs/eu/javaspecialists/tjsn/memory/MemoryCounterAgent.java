// Stand-in for eu.javaspecialists.tjsn.memory.MemoryCounterAgent (memory counter, not served): deep object sizes.
package eu.javaspecialists.tjsn.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deep size of an object graph in bytes, estimated from the fields (12-byte headers, 4-byte references,
 * 8-byte alignment, as on a 64-bit JVM with compressed pointers).
 */
public final class MemoryCounterAgent
{
	private static final int HEADER = 12;
	private static final int ARRAY_HEADER = 16;
	private static final int REFERENCE = 4;

	private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<Class<?>, List<Field>>();

	private MemoryCounterAgent()
	{
	}

	/** The size of root and of everything it reaches (static fields excepted) that the filter does not ignore. */
	public static long deepSizeOf(Object root, Filter filter)
	{
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		Deque<Object> todo = new ArrayDeque<Object>();
		long total = 0;
		if (root != null)
			todo.push(root);
		while (!todo.isEmpty())
		{
			Object o = todo.pop();
			if (!seen.add(o) || (filter != null && filter.ignore(o)))
				continue;
			total += sizeOf(o);
			Class<?> c = o.getClass();
			if (c.isArray())
			{
				if (!c.getComponentType().isPrimitive())
				{
					for (int i = Array.getLength(o) - 1; i >= 0; i--)
					{
						Object e = Array.get(o, i);
						if (e != null)
							todo.push(e);
					}
				}
				continue;
			}
			for (Field f : referenceFields(c))
			{
				try
				{
					Object v = f.get(o);
					if (v != null)
						todo.push(v);
				}
				catch (IllegalAccessException | RuntimeException e)
				{
					// unreadable field: its target is left out of the count
				}
			}
		}
		return total;
	}

	private static long sizeOf(Object o)
	{
		Class<?> c = o.getClass();
		if (c.isArray())
			return align(ARRAY_HEADER + (long) Array.getLength(o) * slot(c.getComponentType()));
		long size = HEADER;
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			for (Field f : k.getDeclaredFields())
			{
				if (!Modifier.isStatic(f.getModifiers()))
					size += slot(f.getType());
			}
		}
		return align(size);
	}

	private static int slot(Class<?> t)
	{
		if (t == long.class || t == double.class)
			return 8;
		if (t == int.class || t == float.class)
			return 4;
		if (t == short.class || t == char.class)
			return 2;
		if (t == byte.class || t == boolean.class)
			return 1;
		return REFERENCE;
	}

	private static long align(long size)
	{
		return (size + 7) & ~7L;
	}

	/** The instance reference fields of the class and its superclasses that reflection may read. */
	private static List<Field> referenceFields(Class<?> c)
	{
		List<Field> ret = fieldCache.get(c);
		if (ret != null)
			return ret;
		ret = new ArrayList<Field>();
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			for (Field f : k.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
					continue;
				try
				{
					f.setAccessible(true);
					ret.add(f);
				}
				catch (RuntimeException e)
				{
					// a module that does not open its package: the field is not followed
				}
			}
		}
		fieldCache.put(c, ret);
		return ret;
	}
}
