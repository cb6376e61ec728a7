/*
 * Declares the SQL for loading and saving groups and their static members. Parents are stored as a
 * parentId column, and the member table is keyed by group id, so deleteMembers followed by
 * insertMember rewrites one group's members.
 */
package com.sl.surveyor.group;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for the groups and group_members tables. Methods without an annotation are in
 * GroupMapper.xml.
 */
public interface GroupMapper
{
	/** Every group, as AnGroupImpl or (dynamic = 1) AnDynamicGroupImpl, with parentId set. */
	List<AnGroupImpl> selectGroups();

	/** Inserts the row and sets the group's id. */
	int insertGroup(@Param("group") AnGroupImpl group, @Param("parentId") Integer parentId,
			@Param("dynamic") boolean dynamic, @Param("condition") String condition);

	/**
	 * Unlike insertGroup, this takes no dynamic flag, so an update cannot switch a group between
	 * static and dynamic.
	 */
	int updateGroup(@Param("group") AnGroupImpl group, @Param("parentId") Integer parentId,
			@Param("condition") String condition);

	@Delete("delete from groups where id = #{id}")
	int deleteGroup(int id);

	@Select("select group_id as groupId, member_name as memberName, member_type as memberType from group_members")
	List<GroupMemberRecord> selectMembers();

	/**
	 * The jdbcType lets a null member type be written as SQL NULL.
	 */
	@Insert("insert into group_members (group_id, member_name, member_type) "
			+ "values (#{groupId}, #{memberName}, #{memberType,jdbcType=VARCHAR})")
	int insertMember(GroupMemberRecord member);

	@Delete("delete from group_members where group_id = #{groupId}")
	int deleteMembers(int groupId);
}
