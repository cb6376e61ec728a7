/*
 * Overrides only getPriority, which NamedThreadFactory.newThread calls for every thread, so all
 * threads get the fixed priority passed in.
 */
package com.sl.surveyor.report;

/**
 * A NamedThreadFactory whose threads run at the given priority.
 */
public class NamedPriorityThreadFactory extends NamedThreadFactory
{
	private final int priority;

	public NamedPriorityThreadFactory(String prefix, int priority)
	{
		super(prefix);
		this.priority = priority;
	}

	@Override
	protected int getPriority()
	{
		return priority;
	}
}
