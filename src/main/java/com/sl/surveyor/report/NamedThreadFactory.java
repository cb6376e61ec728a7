/*
 * Gives every thread made by newThread a numbered name, non-daemon status and the priority from
 * getPriority, which subclasses override.
 */
package com.sl.surveyor.report;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates non-daemon threads named prefix + 1, prefix + 2, ...
 */
public class NamedThreadFactory implements ThreadFactory
{
	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String prefix)
	{
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		// The counter is atomic, so names stay unique across concurrent calls; no separator is
		// added, so a prefix of job- gives job-1, job-2.
		Thread t = new Thread(r, prefix + count.incrementAndGet());
		t.setDaemon(false);
		t.setPriority(getPriority());
		return t;
	}

	protected int getPriority()
	{
		return Thread.NORM_PRIORITY;
	}
}
