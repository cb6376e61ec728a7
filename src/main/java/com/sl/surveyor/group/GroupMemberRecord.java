/*
 * Plain bean that MyBatis fills through the no-argument constructor and setters, matching the
 * column aliases groupId, memberName and memberType in GroupMapper's select.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.data.ObjectType;

/**
 * A row of the group_members table: one member object of a static group, by name and type.
 */
public class GroupMemberRecord
{
	private Integer groupId;
	private String memberName;
	/**
	 * May be null; the insert writes it with jdbcType VARCHAR for that case.
	 */
	private ObjectType memberType;

	public GroupMemberRecord()
	{
	}

	public GroupMemberRecord(Integer groupId, String memberName, ObjectType memberType)
	{
		this.groupId = groupId;
		this.memberName = memberName;
		this.memberType = memberType;
	}

	public Integer getGroupId()
	{
		return groupId;
	}

	public void setGroupId(Integer groupId)
	{
		this.groupId = groupId;
	}

	public String getMemberName()
	{
		return memberName;
	}

	public void setMemberName(String memberName)
	{
		this.memberName = memberName;
	}

	public ObjectType getMemberType()
	{
		return memberType;
	}

	public void setMemberType(ObjectType memberType)
	{
		this.memberType = memberType;
	}
}
