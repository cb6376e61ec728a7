/*
 * Tests AnGroupImpl without a database: descendant queries over a temporary group holding a system
 * and a subgroup, equality rules for stored and unstored groups, and the sort order shared with
 * UnavailableAnGroup.
 */
package com.sl.surveyor.group;

import static com.sl.surveyor.group.GroupTestSupport.group;
import static com.sl.surveyor.group.GroupTestSupport.names;
import static com.sl.surveyor.group.GroupTestSupport.sys;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

class AnGroupImplTest
{
	@Test
	void descendantsByTypeAndDepthOfATemporaryGroup()
	{
		AnGroupImpl sub = group("Sub", sys("c"), new AnObject("disk0", ObjectType.INSTANCE));
		AnGroupImpl temp = new AnGroupImpl(-2, "Temp", ObjectType.MIXED);
		Arrays.asList(sys("a"), sub).forEach(temp::addChild);
		// The SYSTEM query reaches c inside Sub; the MIXED query also returns the subgroup Sub and
		// the non-system disk0.
		assertEquals(names("a", "c"), names(temp.getDescendants(ObjectType.SYSTEM, true, true)));
		assertEquals(names("Sub"), names(temp.getDescendants(ObjectType.GROUP, true, true)));
		assertEquals(names("Sub", "a", "c", "disk0"), names(temp.getDescendants(ObjectType.MIXED, true, false)));
		assertEquals(1, temp.getDescendantMap(ObjectType.SYSTEM, false, true).size());
	}

	@Test
	void storedGroupsAreEqualByIdOthersByIdentityAndAllSortByName()
	{
		// Id 7 on both sides makes them equal whatever the name. With id -1 two identical-looking
		// groups still differ, since they are compared by identity.
		assertEquals(new AnGroupImpl(7, "x"), new AnGroupImpl(7, "renamed"));
		assertNotEquals(new AnGroupImpl(-1, "$iterator"), new AnGroupImpl(-1, "$iterator"));
		assertTrue(new AnGroupImpl(-1, "$iterator").getType().isGroup());
		// The order alpha, beta, Gamma shows names compare without regard to case; a plain String
		// order would put "Gamma" first.
		TreeSet<AnGroup> sorted = new TreeSet<AnGroup>(Arrays.asList(new AnGroupImpl(3, "beta"), new AnGroupImpl(1, "Gamma"),
				new UnavailableAnGroup("alpha")));
		assertEquals("[alpha, beta, Gamma]", sorted.toString());
	}
}
