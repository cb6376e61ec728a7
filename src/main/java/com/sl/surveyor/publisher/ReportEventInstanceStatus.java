/*
 * Lists instance states; because the names are stored, renaming a constant stops stored values
 * from matching it.
 */
package com.sl.surveyor.publisher;

/**
 * The state of one report instance. The name is what is stored and exported; success is the
 * legacy name of completed.
 */
public enum ReportEventInstanceStatus
{
	pending, running, completed, success, error, warn, fatal, aborted, disabled, rescheduled
}
