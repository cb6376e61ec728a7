/*
 * Exercises the model's trees: ObjectType paths, plural names, icons and serialization, Metric
 * copies and in-place updates, Platform inheritance, and AnObject paths, equality and properties.
 * ObjectType.setHierarchy sets static state that getTypeFromPluralName and deserialization both
 * depend on. resetHierarchy clears that state after every test so no test sees a tree left over
 * from another.
 */
package com.sl.surveyor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModelTreeTest
{
	@AfterEach
	void resetHierarchy()
	{
		// Without this, later tests would resolve plural names and deserialized types against the
		// tree installed by setHierarchy(root) below.
		ObjectType.setHierarchy(null);
	}

	@Test
	void objectTypesHaveTreePathsAndDerivedNames() throws Exception
	{
		assertEquals("/system", ObjectType.SYSTEM.getPath());
		assertEquals("/system/instance", ObjectType.INSTANCE.getPath());
		assertTrue(ObjectType.SYSTEM.isTopLevel() && ObjectType.SYSTEM.isSystem() && ObjectType.GROUP.isGroup());

		// A root with an empty name makes child paths start directly with "/", so rule under
		// policy resolves as "/policy/rule".
		ObjectType root = new ObjectType("", null);
		ObjectType policy = new ObjectType("policy", root);
		ObjectType box = new ObjectType("box", root);
		ObjectType rule = new ObjectType("rule", policy);
		assertSame(rule, root.getByPath("/policy/rule"));
		// Sibling names must be unique: a second "rule" under the same parent is rejected.
		assertThrows(IllegalArgumentException.class, () -> new ObjectType("rule", policy));
		// Plural names are derived from the name: "policy" gives "policies" and "box" gives
		// "boxes".
		assertEquals("policies", policy.getPluralName());
		assertEquals("boxes", box.getPluralName());

		box.setIcon("box.png");
		// The icon path puts the file name under the types image folder, and a type with no icon
		// set reports DEFAULT_ICON.
		assertEquals("/images/types/box.png", box.getIconPath());
		assertEquals(ObjectType.DEFAULT_ICON, rule.getIcon());

		ObjectType.setHierarchy(root);
		// Lookup by plural name only works once a hierarchy is installed, and "rules" returns null
		// even though a type named rule exists under policy.
		assertSame(policy, ObjectType.getTypeFromPluralName("policies"));
		assertNull(ObjectType.getTypeFromPluralName("rules"));

		// A type travels by its path and comes back as the type of the hierarchy.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(rule);
			// MIXED is written alongside rule to show that a constant type also reads back as the
			// identical instance.
			out.writeObject(ObjectType.MIXED);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			assertSame(rule, in.readObject());
			assertSame(ObjectType.MIXED, in.readObject());
		}
	}

	@Test
	void copiesKeepPathsAndDefinitions()
	{
		// Only the root is given an object type, yet busy reports SYSTEM, so children take it from
		// their ancestors.
		Metric root = new Metric("");
		root.setObjectType(ObjectType.SYSTEM);
		Metric cpu = new Metric("cpu", root);
		Metric busy = new Metric("busy", cpu);
		busy.setDataType(Series.class);
		busy.setUnits("%");
		// A metric with children counts as a folder and a leaf does not.
		assertTrue(cpu.isFolder());
		assertFalse(busy.isFolder());
		assertEquals("busy", busy.getDisplayName());
		assertSame(ObjectType.SYSTEM, busy.getObjectType());

		// The copy resolves its path through busy's parent ("/cpu/load" after the rename), but cpu
		// still has one child.
		Metric edited = new Metric(busy);
		edited.setName("load");
		edited.setUnits("ms");
		assertEquals(1, cpu.size(), "a copy is not added to the parent");
		assertEquals("/cpu/load", edited.getPath());
		// updateState writes the copy's name and units onto busy and returns a result of size 2
		// for these two edits, after which busy's own path is "/cpu/load".
		assertEquals(2, busy.updateState(edited).size());
		assertEquals("/cpu/load", busy.getPath());
		assertEquals("ms", busy.getUnits());

		// copy(true) rebuilds the whole subtree, so the node at /cpu/load is a new instance that
		// still carries Series as its data type.
		Metric deep = root.copy(true);
		assertNotSame(busy, deep.getByPath("/cpu/load"));
		assertEquals(Series.class, deep.getByPath("/cpu/load").getDataType());

		// Built from a path alone, the metric takes the last segment "c" as its name.
		UnavailableMetric missing = new UnavailableMetric("/a/b/c");
		assertEquals("c", missing.getName());
		assertEquals("/a/b/c", missing.getPath());

		// In the chain all, linux, rhel, isA holds for a platform itself and its ancestors but not
		// for its descendants. The module name set on all is returned by rhel, and copy(false)
		// keeps the metric support list.
		Platform all = new Platform("all");
		Platform linux = new Platform("linux", all);
		Platform rhel = new Platform("rhel", linux);
		rhel.setMetricSupport(Arrays.asList("solaris"));
		all.setModuleName("m1");
		assertTrue(rhel.isA("linux") && rhel.isA("rhel"));
		assertFalse(linux.isA("rhel"));
		assertEquals("m1", rhel.getModuleName());
		assertEquals(Arrays.asList("solaris"), rhel.copy(false).getMetricSupport());
	}

	@Test
	void objectsArePathsBelowTheirTopLevelObject()
	{
		// An object's path joins names with "/" from its top-level object down, giving "Host1/C:".
		AnObject sys = new AnObject("Host1", ObjectType.SYSTEM);
		AnObject inst = new AnObject("C:", ObjectType.INSTANCE, sys);
		// Passing a parent to the constructor does not register the child with that parent.
		assertTrue(sys.getChildren().isEmpty(), "the parent is not told of the child");
		assertEquals("Host1/C:", inst.getPath());
		assertSame(sys, inst.getTopLevel());
		assertSame(sys, sys.getTopLevel());
		// A top-level type is its own top level, while an INSTANCE with no parent has none.
		assertNull(new AnObject("orphan", ObjectType.INSTANCE).getTopLevel());
		// Equality and hash code ignore case: "HOST1/c:" equals "host1/C:", and "host1/c:" hashes
		// like inst, whose path is "Host1/C:".
		assertEquals(new AnObject("HOST1/c:", ObjectType.INSTANCE), new AnObject("host1/C:", ObjectType.INSTANCE));
		assertEquals(new AnObject("host1/c:", ObjectType.INSTANCE).hashCode(), inst.hashCode());

		// A group parent is not part of the path, and the copy keeps its own maps.
		AnObject inGroup = sys.copy();
		inGroup.setParent(new AnObject("g", ObjectType.GROUP));
		assertEquals(sys, inGroup);
		inGroup.setProperty("os", "linux");
		assertNull(sys.getProperty("os"));
		// Setting a property to null removes the key rather than storing a null value.
		inGroup.setProperty("os", null);
		assertTrue(inGroup.getProperties().isEmpty());

		// Both the ITERATOR constant and an object named "$iterator" report isIterator.
		assertTrue(AnObject.ITERATOR.isIterator() && new AnObject("$iterator").isIterator());
	}
}
