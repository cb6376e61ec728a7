/*
 * Mutable id and name bean for a schedule folder; toString returns the bare name, which is null
 * when no name was set.
 */
package com.sl.surveyor.publisher;

/**
 * A named folder of schedules. Compared by identity.
 */
public class ScheduleCategory
{
	private Integer id;
	private String name;

	public ScheduleCategory()
	{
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

	@Override
	public String toString()
	{
		return name;
	}
}
