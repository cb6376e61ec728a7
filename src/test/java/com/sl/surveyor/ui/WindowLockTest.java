/*
 * Checks WindowLock's rules: one window owns the lock at a time, the owner may take it again, a
 * failed attempt leaves owner and user as they were, and unlock clears both without asking who
 * calls.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.zkoss.zul.Window;

class WindowLockTest
{
	@Test
	void oneOwnerAtATimeAndUnlockIsUnconditional()
	{
		WindowLock lock = new WindowLock();
		Window a = new Window();
		Window b = new Window();

		// A new lock has no owner, so it is neither mine nor another's.
		assertFalse(lock.isLockedByMe(a));
		assertFalse(lock.isLockedByAnother(a));
		assertTrue(lock.tryLock(a, "alice"));
		assertTrue(lock.tryLock(a, "alice"), "the owner may take its lock again");

		assertFalse(lock.tryLock(b, "bob"));
		assertSame(a, lock.getOwner(), "a failed attempt leaves the owner");
		assertEquals("alice", lock.getUser());
		assertTrue(lock.isLockedByMe(a));
		assertTrue(lock.isLockedByAnother(b));
		assertFalse(lock.isLockedByMe(b));

		// unlock takes no window, so any caller frees the lock; afterwards b can take it and a
		// sees it as another's.
		lock.unlock();
		assertNull(lock.getOwner());
		assertNull(lock.getUser());
		assertFalse(lock.isLockedByAnother(b));
		assertTrue(lock.tryLock(b, "bob"));
		assertTrue(lock.isLockedByAnother(a));
	}
}
