/*
 * Lets another thread ask long work to stop and learn whether it did.
 */
package com.elratia.common.core.util;

/**
 * A long running piece of work that another thread may ask to stop.
 */
public interface InterruptibleProcess
{
	boolean wasInterrupted();

	boolean isInterruptible();

	void interrupt();
}
