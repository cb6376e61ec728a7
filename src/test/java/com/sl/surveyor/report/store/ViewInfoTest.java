/*
 * Checks the in-memory editing state of ViewInfo (copies, revert) and ViewCategory membership,
 * renaming and removal.
 */
package com.sl.surveyor.report.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ViewInfoTest
{
	/**
	 * What the view tree relies on: the name before an unsaved rename, the changed mark, copies
	 * and reverting to the stored state.
	 */
	@Test
	void editingState()
	{
		ViewInfo vi = new ViewInfo("Sales");
		vi.setId(5);
		vi.setChangedOn(new Date());

		// copy(false, false) gives a copy not marked as from the view store and without a
		// category. A first argument of true keeps the mark.
		ViewInfo unsaved = vi.copy(false, false);
		assertFalse(unsaved.isFromViewstore());
		assertNull(unsaved.getCategory());
		assertEquals("Sales", unsaved.getName());
		assertTrue(vi.copy(true, false).isFromViewstore());

		ViewInfo stored = new ViewInfo();
		stored.setName("Sales");
		stored.setDescription("stored");
		stored.setRequiredProperties(new TreeMap<String, String>(Collections.singletonMap("group", "4")));
		// revert takes the name, description and required properties from stored and clears the
		// changed and loaded marks. It leaves the inputs empty and unmodifiable.
		vi.revert(stored);
		assertFalse(vi.isChanged());
		assertFalse(vi.isLoaded());
		assertEquals("Sales", vi.getName());
		assertEquals("stored", vi.getDescription());
		assertEquals("4", vi.getRequiredProperties().get("group"));
		assertTrue(vi.getInputs().isEmpty());
		assertThrows(UnsupportedOperationException.class, () -> vi.getInputs().add(null));
	}

	@Test
	void categories()
	{
		ViewCategory cat = new ViewCategory("C", true);
		ViewInfo b = cat.createUnsavedView("b");
		ViewInfo a = new ViewInfo("A");
		cat.add(a);
		// Adding the same view twice keeps one entry, so with b the category holds two views.
		cat.add(a);
		assertSame(cat, a.getCategory());
		// getViews returns a snapshot, which the later removal of b does not change.
		List<ViewInfo> snapshot = cat.getViews();
		assertEquals(2, snapshot.size());

		assertSame(a, cat.renameView("A", "a2"));
		// renameView also moves the original name to the new one.
		assertEquals("a2", a.getOriginalName());
		assertSame(a, cat.getView("a2"));
		assertSame(b, cat.remove("b"));
		// Removing a name that is no longer there returns null.
		assertNull(cat.remove("b"));
		assertEquals(2, snapshot.size(), "a snapshot");
		assertEquals(1, cat.getViews().size());
	}
}
