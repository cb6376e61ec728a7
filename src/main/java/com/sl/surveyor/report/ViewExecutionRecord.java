/*
 * Holds the flat, storable facts of one view execution: the snapshot constructor copies them from
 * a ViewExecution and its ViewInfo, while the no-argument constructor and the setters let a
 * job-table row be filled field by field.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.Date;

/**
 * A finished view execution as stored in the job table.
 */
public class ViewExecutionRecord
{
	private long id;
	private Integer viewId;
	private String viewName;
	private String categoryName;
	private String userName;
	private String intervalName;
	private Date start;
	private Date end;
	private long cpuTime;
	private long queryTime;
	private long fetchTime;
	private ViewExecutionEventType status;

	public ViewExecutionRecord()
	{
	}

	/**
	 * Takes a snapshot of the execution. The CPU time is in nanoseconds, or -1 when either CPU
	 * reading is missing.
	 */
	public ViewExecutionRecord(ViewExecutionEventType outcome, ViewExecution e)
	{
		id = e.getId();
		ViewInfo view = e.getView();
		// An execution without a view leaves viewId, viewName and categoryName null.
		if (view != null)
		{
			viewId = view.getId();
			viewName = view.getName();
			ViewCategory cat = view.getCategory();
			// A view whose category is null is recorded under the name "[unsaved]" instead of
			// null.
			categoryName = cat != null ? cat.getName() : "[unsaved]";
		}
		userName = e.getUserName();
		intervalName = e.getIntervalName();
		start = e.getStart();
		end = e.getEnd();
		// Example: a start reading of 2,000,000 and an end reading of 5,000,000 give 3,000,000; a
		// negative reading on either side gives -1 rather than a meaningless difference.
		cpuTime = (e.getStartCPU() >= 0 && e.getEndCPU() >= 0) ? e.getEndCPU() - e.getStartCPU() : -1;
		// Query and fetch times are copied as the execution's totals, with no conversion.
		queryTime = e.getTotalQueryTime();
		fetchTime = e.getTotalResultSetFetchTime();
		// The status is the outcome passed in, not read from the execution, so the caller decides
		// which stage is stored.
		status = outcome;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public Integer getViewId()
	{
		return viewId;
	}

	public void setViewId(Integer viewId)
	{
		this.viewId = viewId;
	}

	public String getViewName()
	{
		return viewName;
	}

	public void setViewName(String viewName)
	{
		this.viewName = viewName;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getIntervalName()
	{
		return intervalName;
	}

	public void setIntervalName(String intervalName)
	{
		this.intervalName = intervalName;
	}

	public Date getStart()
	{
		return start;
	}

	public void setStart(Date start)
	{
		this.start = start;
	}

	public Date getEnd()
	{
		return end;
	}

	public void setEnd(Date end)
	{
		this.end = end;
	}

	public long getCpuTime()
	{
		return cpuTime;
	}

	public void setCpuTime(long cpuTime)
	{
		this.cpuTime = cpuTime;
	}

	public long getQueryTime()
	{
		return queryTime;
	}

	public void setQueryTime(long queryTime)
	{
		this.queryTime = queryTime;
	}

	public long getFetchTime()
	{
		return fetchTime;
	}

	public void setFetchTime(long fetchTime)
	{
		this.fetchTime = fetchTime;
	}

	public ViewExecutionEventType getStatus()
	{
		return status;
	}

	public void setStatus(ViewExecutionEventType status)
	{
		this.status = status;
	}
}
