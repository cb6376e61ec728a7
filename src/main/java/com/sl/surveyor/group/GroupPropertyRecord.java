/*
 * Bean that MyBatis fills from group_properties, with def_id aliased to defId and prop_value to
 * value.
 */
package com.sl.surveyor.group;

/**
 * A row of the group_properties table: the value one group has for one property definition.
 */
public class GroupPropertyRecord
{
	private Integer groupId;
	/**
	 * Refers to GroupPropertyDefRecord.id.
	 */
	private Integer defId;
	/**
	 * May be null; insertProperty writes it with jdbcType VARCHAR.
	 */
	private String value;

	public GroupPropertyRecord()
	{
	}

	public GroupPropertyRecord(Integer groupId, Integer defId, String value)
	{
		this.groupId = groupId;
		this.defId = defId;
		this.value = value;
	}

	public Integer getGroupId()
	{
		return groupId;
	}

	public void setGroupId(Integer groupId)
	{
		this.groupId = groupId;
	}

	public Integer getDefId()
	{
		return defId;
	}

	public void setDefId(Integer defId)
	{
		this.defId = defId;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
