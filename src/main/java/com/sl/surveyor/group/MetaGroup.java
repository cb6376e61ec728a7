/*
 * Holds one group builder as plain values, shared by MetaGroupStore, MetaGroupExportImport and
 * MetaGroups. The id and the parent group id have package-private setters. The store sets the id
 * on load and on insert, and import sets the parent after resolving a group name.
 */
package com.sl.surveyor.group;

/**
 * A group builder: it sorts the top-level objects of a type that satisfy an optional condition by
 * the value of one of their properties. Building it keeps, under its parent group (the root when
 * none), a group named after it holding one subgroup per value, named "&lt;name&gt; - &lt;value&gt;".
 * Scheduled builders are rebuilt periodically.
 */
public class MetaGroup
{
	/**
	 * Null until the builder is stored; it then holds the store's generated key.
	 */
	private Integer id;
	private String name;
	private String memberTypePath;
	private String propertyName;
	private String condition;
	private boolean scheduled;
	/**
	 * Null means the root; import turns a resolved id of 0 into null.
	 */
	private Integer parentGroupId;

	/**
	 * @param memberTypePath the path of the object type, e.g. "/system"
	 * @param condition a JavaScript condition over the objects' properties, or null for all objects
	 */
	public MetaGroup(String name, String memberTypePath, String propertyName, String condition, boolean scheduled)
	{
		this.name = name;
		this.memberTypePath = memberTypePath;
		this.propertyName = propertyName;
		this.condition = condition;
		this.scheduled = scheduled;
	}

	public Integer getId()
	{
		return id;
	}

	void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public String getMemberTypePath()
	{
		return memberTypePath;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public String getCondition()
	{
		return condition;
	}

	public boolean isScheduled()
	{
		return scheduled;
	}

	/** The id of the group the built groups go under; null for the root. */
	public Integer getParentGroupId()
	{
		return parentGroupId;
	}

	void setParentGroupId(Integer parentGroupId)
	{
		this.parentGroupId = parentGroupId;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
