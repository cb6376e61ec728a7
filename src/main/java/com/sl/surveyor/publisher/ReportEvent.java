/*
 * Groups the instances of one run in insertion order. The group id is read from the first instance
 * rather than stored. equals is not overridden, so two events holding the same instances are still
 * different.
 */
package com.sl.surveyor.publisher;

import java.util.ArrayList;
import java.util.List;

/**
 * One run of a schedule: the instances that share an event group id. Compared by identity.
 */
public class ReportEvent
{
	private final List<ReportEventInstance> instances;

	public ReportEvent()
	{
		instances = new ArrayList<ReportEventInstance>();
	}

	public ReportEvent(List<ReportEventInstance> instances)
	{
		// Copies the given list, so later changes to the caller's list do not show here; the
		// instances themselves are shared.
		this.instances = new ArrayList<ReportEventInstance>(instances);
	}

	/**
	 * The live list of instances.
	 */
	public List<ReportEventInstance> getInstances()
	{
		return instances;
	}

	public void add(ReportEventInstance rei)
	{
		instances.add(rei);
	}

	/**
	 * The first instance, or null when there is none.
	 */
	public ReportEventInstance getFirst()
	{
		return instances.isEmpty() ? null : instances.get(0);
	}

	/**
	 * The event group id of the first instance, or null when there is none.
	 */
	public Integer getInstanceGroupId()
	{
		ReportEventInstance first = getFirst();
		return first == null ? null : first.getEventGroupId();
	}
}
