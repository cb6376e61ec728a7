/*
 * Plain bean filled by MyBatis from JobMapper.selectJobStats, whose column aliases runCount,
 * lastRun, minimum, average and maximum match these properties.
 */
package com.sl.surveyor.report;

/**
 * Run statistics of one view, taken from its finished jobs. Times are in milliseconds; lastRun is
 * the start of the latest run in epoch milliseconds.
 */
public class JobStats
{
	/**
	 * The query has no grouping, so a view with no finished runs still yields one row, with
	 * runCount 0.
	 */
	private long runCount;
	private long lastRun;
	private long minimum;
	private long average;
	private long maximum;

	public JobStats()
	{
	}

	public long getRunCount()
	{
		return runCount;
	}

	public void setRunCount(long runCount)
	{
		this.runCount = runCount;
	}

	public long getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(long lastRun)
	{
		this.lastRun = lastRun;
	}

	public long getMinimum()
	{
		return minimum;
	}

	public void setMinimum(long minimum)
	{
		this.minimum = minimum;
	}

	public long getAverage()
	{
		return average;
	}

	public void setAverage(long average)
	{
		this.average = average;
	}

	public long getMaximum()
	{
		return maximum;
	}

	public void setMaximum(long maximum)
	{
		this.maximum = maximum;
	}
}
