/*
 * Narrow view of the running application that the status delegate reads from, so that code depends
 * only on these getters and not on App.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.data.DataLayer;

import java.util.Collection;

/**
 * What the status delegate needs to know of the running application.
 */
public interface AppProxy
{
	Collection<?> getCurrentViewExecutions();

	/** The time (ms) the application started. */
	long getStartupTime();

	boolean isLeader();

	/**
	 * The names of the data service instances the application knows of.
	 */
	Collection<String> getDataServiceInstances();

	String getAppMode();

	/** The number of groups, the root and exclusion groups included. */
	int getGroupsCount();

	DataLayer getData();

	/** The number of top-level objects of the persistent object types. */
	int getNumberOfObjects();

	int getViewsTotalViewCount();

	String getInstallAdminUrl();

	String getDashboardUrl();
}
