/*
 * Keeps Data results by key in a ConcurrentHashMap, so several threads may read and write it. put
 * and remove return the previous entry or null, and null keys or values are rejected with an
 * exception.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The results that &lt;save&gt; keeps for &lt;load&gt; during one view execution, stored in the
 * evaluation context under "__cache".
 */
public class Cache
{
	private final Map<String, Data> entries = new ConcurrentHashMap<String, Data>();

	public Data get(String key)
	{
		return entries.get(key);
	}

	public Data put(String key, Data data)
	{
		return entries.put(key, data);
	}

	public Data remove(String key)
	{
		return entries.remove(key);
	}

	public void clear()
	{
		entries.clear();
	}
}
