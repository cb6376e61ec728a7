/*
 * Wraps the JobMapper calls, opening a new MyBatis session for each call and closing it in
 * finally. Id allocation prefers the database sequence and otherwise falls back to an in-memory
 * counter seeded once from the highest stored id. add swallows insert failures for background
 * callers, while importJob lets them reach JobExportImport. Writes and id lookups use auto-commit
 * sessions; the read-only queries open plain sessions.
 */
package com.sl.surveyor.report;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * The history of view executions (jobs) in the internal database.
 */
public class JobStore
{
	private static final Logger logger = Logger.getLogger(JobStore.class);

	private final SqlSessionFactory sqlSessionFactory;

	/**
	 * Ids handed out while job_id_seq is missing (it is created only after a restore has imported
	 * the jobs). Null until first needed.
	 */
	private AtomicLong fallbackId;

	public JobStore(SqlSessionFactory sqlSessionFactory)
	{
		this.sqlSessionFactory = sqlSessionFactory;
	}

	/**
	 * The next id from job_id_seq. Never throws: without the sequence, ids continue from the
	 * highest stored job id.
	 */
	public long getNextJobId()
	{
		try
		{
			SqlSession session = sqlSessionFactory.openSession(true);
			try
			{
				return session.getMapper(JobMapper.class).selectNextJobId();
			}
			finally
			{
				session.close();
			}
		}
		catch (Exception e)
		{
			// Any failure switches to the fallback for this call; the sequence is still tried
			// first on every later call, even after fallbackId exists.
			return nextFallbackId(e);
		}
	}

	/**
	 * Synchronized so that two threads which both miss the sequence seed the counter only once;
	 * after that, incrementAndGet alone hands out unique values, so a highest stored id of 41
	 * gives 42, 43 and so on.
	 */
	private synchronized long nextFallbackId(Exception cause)
	{
		if (fallbackId == null)
		{
			logger.warn("The job id sequence is unavailable, job ids are assigned in memory: " + cause.getMessage());
			long max = 0;
			try
			{
				SqlSession session = sqlSessionFactory.openSession(true);
				try
				{
					Long stored = session.getMapper(JobMapper.class).selectMaxJobId();
					if (stored != null)
					{
						max = stored.longValue();
					}
				}
				finally
				{
					session.close();
				}
			}
			catch (Exception e)
			{
				// If even this query fails, counting starts from 0, so the first fallback id is 1.
				logger.warn("Unable to read the highest job id: " + e.getMessage());
			}
			fallbackId = new AtomicLong(max);
		}
		return fallbackId.incrementAndGet();
	}

	/**
	 * Stores a finished execution. Runs on pool threads, so a failure is only logged (and 0
	 * returned).
	 */
	public int add(ViewExecutionRecord r)
	{
		try
		{
			return insert(r);
		}
		catch (Exception e)
		{
			logger.warn("Unable to record job " + r.getId() + ": " + e.getMessage());
			// The stack trace is logged only at debug level; the warning holds just the message.
			logger.debug("", e);
			// The same value an insert reports when it wrote no row.
			return 0;
		}
	}

	/**
	 * Stores a job read from a backup, keeping its id. Failures propagate.
	 */
	public int importJob(ViewExecutionRecord r)
	{
		return insert(r);
	}

	private int insert(ViewExecutionRecord r)
	{
		// Auto-commit, so each inserted row is committed at once without a separate commit call.
		SqlSession session = sqlSessionFactory.openSession(true);
		try
		{
			return session.getMapper(JobMapper.class).insertJob(r);
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Statistics of the finished runs of a view; null for a view that is not stored.
	 */
	public JobStats getJobStats(Integer viewId)
	{
		if (viewId == null)
		{
			return null;
		}
		// Opened without auto-commit; the query only reads, so nothing is left to commit when it
		// closes.
		SqlSession session = sqlSessionFactory.openSession();
		try
		{
			return session.getMapper(JobMapper.class).selectJobStats(viewId.intValue());
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * The average duration in milliseconds of the finished runs of a view; null when it has none.
	 */
	public Long getJobAverage(Integer viewId)
	{
		if (viewId == null)
		{
			return null;
		}
		SqlSession session = sqlSessionFactory.openSession();
		try
		{
			return session.getMapper(JobMapper.class).selectJobAverage(viewId.intValue());
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Deletes the jobs that started before the given time (epoch milliseconds).
	 */
	public int removeJobBefore(long before)
	{
		SqlSession session = sqlSessionFactory.openSession(true);
		try
		{
			return session.getMapper(JobMapper.class).deleteJobsBefore(before);
		}
		finally
		{
			session.close();
		}
	}

	public List<ViewExecutionRecord> getAllJobs()
	{
		SqlSession session = sqlSessionFactory.openSession();
		try
		{
			// Loads the whole table into one list; the session is closed before the list is
			// returned.
			return session.getMapper(JobMapper.class).selectJobs();
		}
		finally
		{
			session.close();
		}
	}
}
