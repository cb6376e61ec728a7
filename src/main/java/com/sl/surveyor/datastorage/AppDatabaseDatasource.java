/*
 * Keeps the App DB datasource in step across DAS instances. dsRefresh applies properties locally,
 * then refreshes or reconnects, then broadcasts the same properties plus its host name on the
 * control topic. processUpdateRequest, run for such a broadcast, drops requests carrying its own
 * host name; otherwise it applies the properties and refreshes the same way. buildObjectType turns
 * a path into the ObjectType chain used when storing objects.
 */
package com.sl.surveyor.datastorage;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.pdr.SurveyorDataService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * The App DB datasource of a DAS (named by das.appdb.datasource.name): the DAS run tables and the
 * objects written by DataStorer. When one DAS changes the App DB it refreshes its datasource and
 * asks the other DAS instances, through the control topic (appdb-ds-update), to do the same.
 */
public class AppDatabaseDatasource
{
	private static final Logger logger = Logger.getLogger(AppDatabaseDatasource.class);

	/**
	 * The control message name and the key that carries the sender's host name;
	 * processUpdateRequest strips that key before applying properties.
	 */
	static final String UPDATE_REQUEST = "appdb-ds-update";
	static final String SOURCE = "source";

	/**
	 * An object type of the given path ("/system", "/system/instance"), built as a chain of types
	 * from a root of its own; types are equal by path.
	 */
	public static ObjectType buildObjectType(String path)
	{
		// For /system/instance, split gives "", system and instance; the empty part is skipped, so
		// the chain is root, then system, then instance, and an empty path yields the bare root.
		ObjectType type = new ObjectType("", null);
		for (String name : path.split("/"))
		{
			if (!name.isEmpty())
			{
				type = new ObjectType(name, type);
			}
		}
		return type;
	}

	/** The App DB datasource, or null if there is none. */
	public Datasource getAppDatasource()
	{
		return App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName());
	}

	/**
	 * Apply the given datasource properties (none when null), refresh the datasource and tell the
	 * other DAS instances to do the same.
	 */
	@SuppressWarnings("unchecked")
	public void dsRefresh(Map<String, Object> props)
	{
		refresh(props);
		SurveyorDataService ds = App.getDataService();
		// Without a connected data service the local refresh still happens, but other instances
		// are not told.
		if (ds != null && ds.isConnected())
		{
			JSONObject params = new JSONObject();
			if (props != null)
			{
				// The properties are copied into a new message, so adding the sender key leaves
				// the caller's map untouched.
				params.putAll(props);
			}
			params.put(SOURCE, hostName());
			ds.sendTopicControlTextMessage(UPDATE_REQUEST, params);
		}
	}

	/**
	 * Handle an appdb-ds-update sent by another DAS: apply the properties it carries and refresh.
	 * The request of this instance itself is ignored, as it has refreshed already.
	 */
	public void processUpdateRequest(JSONObject params)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		if (params != null)
		{
			for (Object key : params.keySet())
			{
				// Keys are turned into strings, since JSON keys arrive as plain objects.
				props.put(String.valueOf(key), params.get(key));
			}
		}
		// Removing the sender key keeps it from being applied as a datasource property.
		Object source = props.remove(SOURCE);
		if (source != null && source.equals(hostName()))
		{
			return;
		}
		// A message with nothing but the sender key leaves an empty map, which becomes a plain
		// refresh with no property changes.
		refresh(props.isEmpty() ? null : props);
	}

	private void refresh(Map<String, Object> props)
	{
		Datasource ds = getAppDatasource();
		if (ds == null)
		{
			logger.error("Required datasource \"" + App.getConfig().getAppDBDatasourceName() + "\" does not exist.");
			return;
		}
		try
		{
			if (props != null && !props.isEmpty())
			{
				App.getData().updateDatasource(ds, props, false);
			}
			// A connected datasource is refreshed in place; any other status gets a connect, so
			// one call also tries to bring back a disconnected datasource.
			if (ds.getStatus() == Datasource.Status.connected)
			{
				ds.refresh(true);
			}
			else
			{
				ds.connect(true);
			}
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so the calling thread still sees it.
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			logger.error("Unable to refresh the datasource " + ds.getName(), e);
		}
	}

	private static String hostName()
	{
		try
		{
			return App.getHostName();
		}
		catch (Exception e)
		{
			// If the host name cannot be found, "unknown" is used as the sender mark.
			return "unknown";
		}
	}
}
