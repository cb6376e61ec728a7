/*
 * Wraps App.getData(), App.getIntervals() and App.getGroups() behind string-based lookups for
 * scripts. Most path and name arguments are trimmed before lookup, and null arguments or failed
 * lookups give null. A script can therefore chain getObjectType, getObject or getMetric,
 * getInterval and getData, and test only the final result. getSqlData is the exception: it throws
 * for an unknown datasource.
 */
package com.sl.surveyor.utils;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;

/**
 * Access to the data layer for Java code and scripts (bound as "surveyor"). Types, objects,
 * metrics and intervals are named by path or name; lookups that find nothing give null.
 */
public class SurveyorAPI
{
	/**
	 * The default type for the one-argument getMetric.
	 */
	private static final String SYSTEM_TYPE_PATH = "/system";

	public SurveyorAPI()
	{
	}

	/** the object type with the path, e.g. "/system" */
	public ObjectType getObjectType(String typePath)
	{
		if (typePath == null)
		{
			return null;
		}
		// Whitespace around the path is ignored, so " /system " matches "/system".
		return App.getData().getObjectTypes().getByPath(typePath.trim());
	}

	/** the object of the type with the name */
	public AnObject getObject(String name, String typePath)
	{
		ObjectType type = getObjectType(typePath);
		if (type == null || name == null)
		{
			return null;
		}
		return App.getData().getObject(type, name.trim());
	}

	/** the system with the name */
	public AnObject getComputer(String name)
	{
		// Unlike getObject, the name is passed through untrimmed and is not checked for null here.
		return App.getData().getComputer(name);
	}

	/** the metric with the path of the type with the path */
	public Metric getMetric(String metricPath, String typePath)
	{
		ObjectType type = getObjectType(typePath);
		if (type == null || metricPath == null)
		{
			return null;
		}
		// getMetrics gives the root of the type's metric tree, and the path below is resolved
		// under that root.
		Metric root = App.getData().getMetrics(type);
		if (root == null)
		{
			return null;
		}
		String path = metricPath.trim();
		// A path without a leading slash gets one, so "cpu/util" and "/cpu/util" find the same
		// metric.
		return root.getByPath(path.startsWith("/") ? path : "/" + path);
	}

	/** the metric with the path of the system type */
	public Metric getMetric(String metricPath)
	{
		return getMetric(metricPath, SYSTEM_TYPE_PATH);
	}

	/** the interval definition with the name, built for now */
	public Interval getInterval(String intervalName)
	{
		IntervalDefinition def = App.getIntervals().getIntervalByName(intervalName);
		// An unknown interval name gives null instead of throwing.
		return def == null ? null : def.buildInterval(null);
	}

	/**
	 * The data of the metric for the object over the interval; null when any of them is missing.
	 */
	public Data getData(AnObject o, Metric m, Interval ivl) throws InterruptedException
	{
		if (o == null || m == null || ivl == null)
		{
			return null;
		}
		// A new, empty parameter map is passed on every call.
		return App.getData().getData(o, ivl, m, new HashMap<String, Object>());
	}

	/**
	 * The result of the SQL query on the datasource with the name.
	 *
	 * @throws IllegalArgumentException when there is no such datasource
	 */
	public TableData getSqlData(String datasourceName, String sql) throws InterruptedException
	{
		Datasource ds = App.getData().getDatasourceByName(datasourceName);
		if (ds == null)
		{
			throw new IllegalArgumentException("There is no datasource named '" + datasourceName + "'");
		}
		// The result is cast to TableData, so a datasource whose getSqlData returns another type
		// makes this throw ClassCastException.
		return (TableData) ds.getSqlData(sql, null, new HashMap<String, Object>());
	}

	/**
	 * The names of the groups that have the object as a direct member.
	 */
	public Set<String> getGroup(AnObject object)
	{
		// A TreeSet returns the names sorted, each name once, and gives an empty set for a null
		// object.
		Set<String> ret = new TreeSet<String>();
		if (object == null)
		{
			return ret;
		}
		for (AnGroup group : App.getGroups().getGroups())
		{
			// Only direct children are tested, so an object reached through a nested group is not
			// reported for the outer group.
			if (group.getChildren().contains(object))
			{
				ret.add(group.getName());
			}
		}
		return ret;
	}
}
