/*
 * Declares the MyBatis data access for schedule categories, report schedules, targets, event
 * instances with their messages, and published-output ownership records. Methods annotated with
 * @Select, @Update or @Delete carry their SQL inline; the rest are resolved by MyBatis against
 * mapped statements of the same name. Int-returning insert, update and delete methods give the
 * affected row count.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.log.EventMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ScheduleMapper {

	// ********* ScheduleCategory *************/	
	public int insertScheduleCategory(ScheduleCategory category);
	/**
	 * With a single parameter, #{id} binds to that argument whatever its name is.
	 */
	@Select("select * from schedule_category where id = #{id}")
	public ScheduleCategory selectCategory(int id);
	/**
	 * Yields null when no row matches; if more than one row has the name, MyBatis throws instead
	 * of choosing one.
	 */
	@Select("select * from schedule_category where name = #{name}")
	ScheduleCategory selectCategoryByName(String name);
	/**
	 * Ordered by name so callers get a stable, alphabetical list.
	 */
	@Select("select * from schedule_category order by name")
	public List<ScheduleCategory> selectCategories();
	@Update("update schedule_category set name = #{name} where id = #{id}")
	int updateCategory(ScheduleCategory category);
	/**
	 * Removes at most the one row with that id; the count is 0 if it did not exist.
	 */
	@Delete("delete from schedule_category where id = #{id}")
	public int deleteCategory(int id);
	@Delete("delete from schedule_category where name = #{name}")
	int deleteCategoryByName(String name);
		
	// ********* ReportSchedule *************/	

	// insert and provide the report with its proper DB-assigned ID
	public int insertSchedule(ReportSchedule rs);
	public ReportSchedule selectSchedule(int id);
	public List<ReportSchedule> selectSchedules();
	public List<ReportSchedule> selectSchedulesByView(@Param("viewId")int viewId);
	public List<ReportSchedule> selectSchedulesIn(List<Integer> ids);
	public List<ReportSchedule> selectSchedulesByStatus(Map<String, Object> map);
	public List<ReportSchedule> selectSchedulesByCategory(int categoryId);
	/**
	 * The example is meant to be built with new ReportSchedule(false), which skips the defaults so
	 * that only the fields the caller sets are filled.
	 */
	public ReportSchedule findSchedule(ReportSchedule example);
	public List<ReportSchedule> findSchedules(ReportSchedule example);
	public int updateSchedule(ReportSchedule rs);
	int deleteByExample(ReportSchedule example);
	@Delete("delete from schedule where id = #{id}")
	public int deleteSchedule(int id);
	
	
	// ********* ReportTarget *************/	

	// insert and provide the target with its proper DB-assigned ID
	public int insertTarget(ReportTarget target);
	public ReportTarget selectTarget(int targetId);
	/**
	 * The argument is the id of the owning schedule, not a target id.
	 */
	public List<ReportTarget> selectTargets(int scheduleId);
	public int updateTarget(ReportTarget target);
	@Delete("delete from schedule_target where id = #{id}")
	public int deleteTarget(int id);
	
	
	// ********* ReportEvent / ReportEventInstance *************/	
	
	// get a unique ID to be assigned to a report event that has a set of
	// instances
	@Select("values (next value for event_group_id_seq)")
	public int selectNextEventGroupId();
	
	public int insertEventInstance(ReportEventInstance instance);
	public int insertEventMessage(EventMessage message);
	/**
	 * Clears every message of one event instance; the argument binds to #{id} because it is the
	 * sole parameter.
	 */
	@Delete("delete from instance_message where event_instance_id = #{id}")
	public int deleteEventMessages(int eventInstId);
	public ReportEventInstance selectEventInstance(int id);
	public List<ReportEventInstance> selectEventInstancesIn(Map<String, Object> map);
	public List<ReportEventInstance> findEventInstances(ReportEventInstance example);
	public ReportEventInstance findLatestEventInstanceByLocations(@Param("candidates")List<Map<String, Object>> candidates);
	/**
	 * Each call advances the sequence and returns its next value, so no two callers receive the
	 * same generation.
	 */
	@Select("values (next value for published_output_owner_seq)")
	long selectNextPublishedOutputClaimGeneration();
	PublishedOutputOwner selectPublishedOutputOwner(String claimKey);
	int countPublishedOutputAliasMarkers(@Param("locationKeys") List<String> locationKeys);
	int insertPublishedOutputOwner(PublishedOutputOwner owner);
	int updatePublishedOutputOwner(PublishedOutputOwner owner);
	int refreshPublishedOutputOwner(PublishedOutputOwner owner);
	/**
	 * Takes the status and execution window the caller expects alongside the new start time; the
	 * returned count tells the caller how many rows the statement changed.
	 */
	int beginEventInstanceWrite(@Param("id") Integer id,
			@Param("expectedStatus") ReportEventInstanceStatus expectedStatus,
			@Param("expectedExecutionStart") Date expectedExecutionStart,
			@Param("expectedExecutionEnd") Date expectedExecutionEnd,
			@Param("executionStart") Date executionStart);
	int completeEventInstanceWrite(ReportEventInstance instance);
	/**
	 * Same expected-state parameters as beginEventInstanceWrite, but it records an execution end
	 * instead of a start.
	 */
	int failEventInstanceBeforeWrite(@Param("id") Integer id,
			@Param("expectedStatus") ReportEventInstanceStatus expectedStatus,
			@Param("expectedExecutionStart") Date expectedExecutionStart,
			@Param("expectedExecutionEnd") Date expectedExecutionEnd,
			@Param("executionEnd") Date executionEnd);
	int countMatchingPublishedOutputOwner(@Param("locationKeys") List<String> locationKeys,
			@Param("ownerEventInstanceId") Integer ownerEventInstanceId,
			@Param("claimGeneration") Long claimGeneration);
	int terminalizeAllActivePublishedOutputOwners();
	/**
	 * Takes both the generation the caller expects and the generation to write.
	 */
	int tombstonePublishedOutputOwner(@Param("canonicalLocationKey") String canonicalLocationKey,
			@Param("ownerEventInstanceId") Integer ownerEventInstanceId,
			@Param("expectedGeneration") Long expectedGeneration,
			@Param("newGeneration") Long newGeneration);
	public int updateEventInstance(ReportEventInstance instance);
	/**
	 * Deletes one instance; deleteReportEvent below removes every instance of an event group.
	 */
	@Delete("delete from event_instance where id = #{id}")
	public int deleteEventInstance(int id);
	// delete instances by Event ID to delete the overall report
	@Delete("delete from event_instance where event_group_id = #{id}")
	public int deleteReportEvent(int eventGroupId);
	
}
