/*
 * Checks SearchFilter's matching of object names by part, wildcard or regular expression, its
 * limit and isUserDefined, then NameConstraint's checks of a proposed name against taken names,
 * forbidden characters and a maximum length.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SearchFilterTest
{
	@Test
	void filtersNamesByPartOrWildcardsUpToTheLimit()
	{
		List<AnObject> items = Arrays.asList(new AnObject("web1"), new AnObject("Web2"), new AnObject("db1"), new AnObject("web3"));
		// A null pattern and a null limit pass all four items in their original order.
		assertEquals(Arrays.asList("web1", "Web2", "db1", "web3"), names(new SearchFilter(null, false, false, null).filterItems(items)));
		// 'EB' matches as a case-insensitive part of the name (web1, Web2, web3, not db1), and the
		// limit 2 keeps only the first two.
		assertEquals(Arrays.asList("web1", "Web2"), names(new SearchFilter("EB", false, false, 2).filterItems(items)));
		// '*1' as a wildcard keeps the names ending in 1.
		assertEquals(Arrays.asList("web1", "db1"), names(new SearchFilter("*1", false, false, null).filterItems(items)));
		// With both flags set the pattern is a case-sensitive regular expression: '^w.b' keeps
		// web1 and web3 but not Web2.
		assertEquals(Arrays.asList("web1", "web3"), names(new SearchFilter("^w.b", true, true, null).filterItems(items)));
		assertFalse(new SearchFilter("web", false, false, null).isUserDefined());

		// 'taken' is in use, '/' is forbidden and at most 5 characters are allowed; check returns
		// null for a valid name, else a message.
		NameConstraint c = new NameConstraint(Arrays.asList("taken"), Arrays.asList("/"), 5);
		assertNull(c.check(" ok "));
		// A name of blanks counts as missing.
		assertTrue(c.check("  ").contains("required"));
		assertTrue(c.check("taken").contains("in use"));
		assertTrue(c.check("a/b").contains("'/'"));
		// 'toolong' has 7 characters, over the limit of 5.
		assertTrue(c.check("toolong").contains("5"));
	}

	private static List<String> names(Iterable<AnObjectInterface> items)
	{
		List<String> ret = new ArrayList<String>();
		for (AnObjectInterface o : items)
		{
			ret.add(o.getName());
		}
		return ret;
	}
}
