/*
 * Bean that MyBatis fills by property name; the select aliases prop_type to type and default_value
 * to defaultValue.
 */
package com.sl.surveyor.group;

/**
 * A row of the group_property_def table: a property every group may carry, with its type name and
 * the value groups without their own value get.
 */
public class GroupPropertyDefRecord
{
	/**
	 * Null until insertDef stores the row and sets it.
	 */
	private Integer id;
	private String name;
	/**
	 * A free-form type name. Both it and defaultValue may be null, which updateDef writes as SQL
	 * NULL.
	 */
	private String type;
	private String defaultValue;

	public GroupPropertyDefRecord()
	{
	}

	public GroupPropertyDefRecord(Integer id, String name, String type, String defaultValue)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
}
