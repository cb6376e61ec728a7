/*
 * Holds an exclusive, reentrant claim on a view for one window, together with the name of the user
 * who took it. Every method synchronizes on the lock, so checks and updates are atomic across
 * desktops.
 */
package com.sl.surveyor.ui;

import org.zkoss.zul.Window;

/**
 * The edit lock of one view, shared by every desktop: at most one window owns it at a time. The
 * owner's user name is kept so that others can be told who holds it.
 */
public class WindowLock
{
	/**
	 * Compared by identity, never by equals, in every check.
	 */
	private Window owner;

	private String user;

	public WindowLock()
	{
	}

	/**
	 * Takes the lock for the window. True if the lock was free or the window already owns it;
	 * false, leaving the lock as it is, if another window owns it.
	 */
	public synchronized boolean tryLock(Window owner, String userName)
	{
		// Only a different owning window is refused; the same window calling again just replaces
		// the user name.
		if (this.owner != null && this.owner != owner)
		{
			return false;
		}
		this.owner = owner;
		this.user = userName;
		return true;
	}

	/**
	 * Releases the lock, whoever owns it.
	 */
	public synchronized void unlock()
	{
		owner = null;
		user = null;
	}

	public synchronized boolean isLockedByMe(Window w)
	{
		return owner != null && owner == w;
	}

	public synchronized boolean isLockedByAnother(Window w)
	{
		return owner != null && owner != w;
	}

	/** The window that owns the lock, or null when it is free. */
	public synchronized Window getOwner()
	{
		return owner;
	}

	/** The user of the owning window, or null when the lock is free. */
	public synchronized String getUser()
	{
		return user;
	}
}
