/*
 * Implements AppProxy by forwarding each call to the static accessors of App at call time, so
 * every value reflects the current state and nothing is cached.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;

import java.util.Collection;
import java.util.Collections;

/**
 * The AppProxy of the running application.
 */
public class AppProxyImpl implements AppProxy
{
	@Override
	public Collection<?> getCurrentViewExecutions()
	{
		return App.getViewExecutionManager().getCurrentExecutions();
	}

	@Override
	public long getStartupTime()
	{
		return App.getStartupTime();
	}

	@Override
	public boolean isLeader()
	{
		SurveyorDataService ds = App.getDataService();
		// Without a data service this instance is never leader.
		return ds != null && ds.isLeader();
	}

	@Override
	public Collection<String> getDataServiceInstances()
	{
		SurveyorDataService ds = App.getDataService();
		// Returns an empty list rather than null when there is no data service.
		return ds == null ? Collections.<String>emptyList() : ds.getInstances();
	}

	@Override
	public String getAppMode()
	{
		return App.getConfig().getAppMode();
	}

	@Override
	public int getGroupsCount()
	{
		return App.getGroups().getGroups().size();
	}

	@Override
	public DataLayer getData()
	{
		return App.getData();
	}

	@Override
	public int getNumberOfObjects()
	{
		// Sums the top-level objects of persistent types only; for example, persistent types with
		// 3 and 5 objects and a non-persistent type with 10 give 8.
		int count = 0;
		for (ObjectType type : getData().getObjectTypes())
		{
			if (type.isPersistent())
			{
				count += getData().getTopLevelObjects(type).size();
			}
		}
		return count;
	}

	@Override
	public int getViewsTotalViewCount()
	{
		return App.getViews().getTotalViewCount();
	}

	@Override
	public String getInstallAdminUrl()
	{
		return App.getInstallAdminUrl();
	}

	@Override
	public String getDashboardUrl()
	{
		return App.getDashboardUrl();
	}
}
