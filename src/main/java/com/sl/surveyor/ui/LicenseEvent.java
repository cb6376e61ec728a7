/*
 * Event with no source, carrying two flags, licensed and expired. Both stay false until a sender
 * sets them, so a sender must call the setters before raising the event.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;

/**
 * The licence state changed: whether the program is licensed now and whether its licence has
 * expired. Desktops refresh what they show of the licence when they receive it.
 */
public class LicenseEvent extends Event<Object>
{
	private static final long serialVersionUID = 1L;

	private boolean licensed;

	private boolean expired;

	public LicenseEvent()
	{
		super(null);
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	public void setLicensed(boolean licensed)
	{
		this.licensed = licensed;
	}

	public boolean isExpired()
	{
		return expired;
	}

	public void setExpired(boolean expired)
	{
		this.expired = expired;
	}
}
