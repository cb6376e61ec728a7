/*
 * Event whose source is the data service, plus a flag that can be set after construction to tell
 * whether the service's status changed.
 */
package com.sl.surveyor.event;

import com.sl.surveyor.pdr.SurveyorDataService;

/**
 * Thrown by the data service about its state; the flag tells whether its status changed.
 */
public class DataServiceStatusEvent extends Event<SurveyorDataService>
{
	private static final long serialVersionUID = 1L;

	/**
	 * False until setStatusChange is called.
	 */
	private boolean statusChange;

	public DataServiceStatusEvent(SurveyorDataService source)
	{
		super(source);
	}

	public void setStatusChange(boolean statusChange)
	{
		this.statusChange = statusChange;
	}

	public boolean isStatusChange()
	{
		return statusChange;
	}
}
