/*
 * Four lowercase constants; renaming one changes the text written and read as the status.
 */
package com.sl.surveyor.report;

/**
 * The stages of a view execution. The name is stored in the status column of the job table.
 */
public enum ViewExecutionEventType
{
	started, finished, failed, cancelled
}
