/*
 * Declares the SQL for the job table that JobStore runs through MyBatis: id allocation from a
 * sequence or from the highest stored id, inserts with explicit ids, per-view statistics over
 * finished runs, deletion by start time, and a full listing in id order for export. Start and end
 * are stored as BIGINT, so the duration expressions are plain differences in milliseconds.
 */
package com.sl.surveyor.report;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for the job table, which holds one row per finished view execution.
 */
public interface JobMapper
{
	/**
	 * Fails when job_id_seq does not exist, which JobStore catches to switch to its in-memory ids.
	 */
	@Select("values (next value for job_id_seq)")
	long selectNextJobId();

	/**
	 * Null on an empty table, which is why the return type is Long.
	 */
	@Select("select max(id) from job")
	Long selectMaxJobId();

	/**
	 * The jdbcType hints let MyBatis bind null view ids, names, times and statuses; id and the
	 * three duration fields carry no hint.
	 */
	@Insert("insert into job (id, view_id, view_name, category_name, user_name, interval_name, start_time, end_time, "
			+ "cpu_time, query_time, fetch_time, status) values (#{id}, #{viewId,jdbcType=INTEGER}, "
			+ "#{viewName,jdbcType=VARCHAR}, #{categoryName,jdbcType=VARCHAR}, #{userName,jdbcType=VARCHAR}, "
			+ "#{intervalName,jdbcType=VARCHAR}, #{start,jdbcType=BIGINT}, #{end,jdbcType=BIGINT}, #{cpuTime}, "
			+ "#{queryTime}, #{fetchTime}, #{status,jdbcType=VARCHAR})")
	int insertJob(ViewExecutionRecord r);

	/**
	 * The column aliases match the JobStats property names, which is how the row is mapped without
	 * a result map; only rows with status 'finished' are counted.
	 */
	@Select("select count(*) as runCount, max(start_time) as lastRun, min(end_time - start_time) as minimum, "
			+ "avg(end_time - start_time) as average, max(end_time - start_time) as maximum from job "
			+ "where view_id = #{viewId} and status = 'finished'")
	JobStats selectJobStats(int viewId);

	/**
	 * Null when the view has no finished rows, matching the Long return type.
	 */
	@Select("select avg(end_time - start_time) from job where view_id = #{viewId} and status = 'finished'")
	Long selectJobAverage(int viewId);

	/**
	 * Strictly earlier; rows with a null start_time never match the comparison and are kept.
	 */
	@Delete("delete from job where start_time < #{before}")
	int deleteJobsBefore(long before);

	/**
	 * Ordered by id, so an export writes the jobs in id order.
	 */
	@Select("select id, view_id, view_name, category_name, user_name, interval_name, start_time, end_time, "
			+ "cpu_time, query_time, fetch_time, status from job order by id")
	@Results({
		@Result(column = "id", property = "id", id = true),
		@Result(column = "view_id", property = "viewId"),
		@Result(column = "view_name", property = "viewName"),
		@Result(column = "category_name", property = "categoryName"),
		@Result(column = "user_name", property = "userName"),
		@Result(column = "interval_name", property = "intervalName"),
		@Result(column = "start_time", property = "start"),
		@Result(column = "end_time", property = "end"),
		@Result(column = "cpu_time", property = "cpuTime"),
		@Result(column = "query_time", property = "queryTime"),
		@Result(column = "fetch_time", property = "fetchTime"),
		@Result(column = "status", property = "status")
	})
	List<ViewExecutionRecord> selectJobs();
}
