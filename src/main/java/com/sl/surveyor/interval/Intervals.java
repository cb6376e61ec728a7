/*
 * Keeps an in-memory map of the stored interval definitions, loaded once from Config and kept in
 * step with it by add, update and delete, each of which writes to Config before changing the map.
 * Lookups by name search the stored definitions first and then fall back to a synthetic "All Data"
 * definition built on demand from the data layer's interval. All methods that touch the map
 * synchronize on the instance. Callers receive copies of the map, but these hold the same
 * definition objects.
 */
package com.sl.surveyor.interval;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;

/**
 * The interval definitions of the system. Built-in ones come from application.properties (symbolic
 * ids such as "daily"), user ones from user.properties (numeric ids); both are read and written
 * through Config.
 */
public class Intervals
{
	/** Id and name of the synthetic definition spanning all data the data layer holds. */
	public static final String ALL_DATA_ID = "all-data";
	public static final String ALL_DATA_NAME = "All Data";

	private final Config config;
	/**
	 * Iteration follows insertion order, so name lookups return the first definition added when
	 * two share a name.
	 */
	private final Map<String, IntervalDefinition> stored = new LinkedHashMap<String, IntervalDefinition>();

	public Intervals(Config c)
	{
		this.config = c;
		stored.putAll(c.getIntervalDefs());
	}

	/** The stored definitions keyed by id (a copy). */
	public synchronized Map<String, IntervalDefinition> getStoredIntervals()
	{
		// Only the map is new; changing a definition taken from it changes the stored one.
		return new LinkedHashMap<String, IntervalDefinition>(stored);
	}

	/** The stored definitions plus the "All Data" one when the data layer has data. */
	public synchronized Map<String, IntervalDefinition> getAllIntervals()
	{
		Map<String, IntervalDefinition> ret = new LinkedHashMap<String, IntervalDefinition>(stored);
		IntervalDefinition all = getAllDataInterval();
		if (all != null)
		{
			// Added under "all-data" after the stored entries, so it comes last in iteration.
			ret.put(all.getId(), all);
		}
		return ret;
	}

	public synchronized IntervalDefinition getInterval(String id)
	{
		// Searches stored definitions only; the "All Data" definition is never returned here.
		return stored.get(id);
	}

	/** The definition of getAllIntervals() with exactly this name, or null. */
	public synchronized IntervalDefinition getIntervalByName(String name)
	{
		// Stored definitions are searched first, so a stored definition named "All Data" hides the
		// synthetic one.
		for (IntervalDefinition def : stored.values())
		{
			if (def.getName() != null && def.getName().equals(name))
			{
				return def;
			}
		}
		return ALL_DATA_NAME.equals(name) ? getAllDataInterval() : null;
	}

	/**
	 * Like getIntervalByName, but ignoring case and surrounding blanks when there is no exact
	 * match.
	 */
	public synchronized IntervalDefinition findIntervalByName(String name)
	{
		IntervalDefinition ret = getIntervalByName(name);
		// A null name has no exact match, and null is returned at once.
		if (ret != null || name == null)
		{
			return ret;
		}
		// The second pass includes "All Data", so " all data " still finds it.
		for (IntervalDefinition def : getAllIntervals().values())
		{
			if (def.getName() != null && def.getName().trim().equalsIgnoreCase(name.trim()))
			{
				return def;
			}
		}
		return null;
	}

	/** Gives the definition the next free numeric id and stores it. */
	public synchronized void addStoredInterval(IntervalDefinition def)
	{
		// With ids "1", "3" and "daily", max is 3 and the new id is "4"; with no numeric ids the
		// first is "1".
		int max = 0;
		for (String id : stored.keySet())
		{
			try
			{
				max = Math.max(max, Integer.parseInt(id));
			}
			catch (NumberFormatException e)
			{
				// symbolic ids of built-in intervals take no part in numbering
			}
		}
		def.setId(Integer.toString(max + 1));
		// Config is written before the map, so an exception from Config leaves the map unchanged,
		// although the id has already been set on the definition.
		config.addIntervalDef(def);
		stored.put(def.getId(), def);
	}

	/** Changes the stored definition in place, so whoever holds it sees the change, and persists it. */
	public synchronized void updateStoredInterval(IntervalDefinition existing, String name, boolean onlySkipNonBusiness,
			Properties start, Properties end)
	{
		existing.setName(name);
		existing.setOnlySkipWhenEndpointNonBusiness(onlySkipNonBusiness);
		existing.setProperties(start, end);
		config.updateIntervalDef(existing);
		stored.put(existing.getId(), existing);
	}

	public synchronized void deleteStoredInterval(IntervalDefinition def)
	{
		config.removeIntervalDef(def.getId());
		stored.remove(def.getId());
	}

	/** A fixed definition over the data layer's whole interval, or null when there is none. */
	public IntervalDefinition getAllDataInterval()
	{
		DataLayer dl = App.getData();
		Interval ivl = dl == null ? null : dl.getInterval();
		if (ivl == null)
		{
			return null;
		}
		return new IntervalDefinition(ALL_DATA_ID, ALL_DATA_NAME, ivl.getStart(), ivl.getEnd());
	}
}
