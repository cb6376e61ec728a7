/*
 * Tests PropertyDef's modes. It checks which modes a definition allows, given its type and its two
 * boolean constructor flags. It checks how values move when the mode changes and that copies are
 * independent. It checks how the id and display name are taken from the owning Function, and what
 * a pick-list value looks like. Functions are stubbed with a dynamic proxy, so only getId and
 * getProperty are available to the code under test.
 */
package com.sl.surveyor.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.ObjectType;

public class PropertyDefTest
{
	/** A function that only answers getId and getProperty. */
	private static Function function(String id, PropertyDef... props)
	{
		// Any Function method other than the two answered throws UnsupportedOperationException, so
		// an unexpected call fails the test; getProperty returns the first PropertyDef whose name
		// matches args[0], or null.
		return (Function) Proxy.newProxyInstance(Function.class.getClassLoader(), new Class<?>[] { Function.class },
				(proxy, m, args) -> {
					if (m.getName().equals("getId"))
					{
						return id;
					}
					if (m.getName().equals("getProperty"))
					{
						for (PropertyDef pd : props)
						{
							if (pd.getName().equals(args[0]))
							{
								return pd;
							}
						}
						return null;
					}
					throw new UnsupportedOperationException(m.getName());
				});
	}

	@Test
	public void templateValueIsTheDefaultAndCopiesAreIndependent()
	{
		PropertyDef template = new PropertyDef("kpi-days-keep", PropertyDef.TYPE_INTEGER, false, true);
		// While the mode is UNSET, the value set becomes the default rather than the current
		// value.
		template.setPropertyValue(2);
		assertEquals(PropertyMode.UNSET, template.getMode());
		assertNull(template.getPropertyValue());
		assertEquals(2, template.getDefaultValue());

		PropertyDef copy = template.copy();
		copy.setFunction(function("f"));
		// Moving the copy to PRESET fills its value from the default, 2.
		copy.moveToMode(PropertyMode.PRESET);
		assertEquals(2, copy.getPropertyValue());
		// a string is converted to the property's type
		copy.setPropertyValue("7");
		// The string "7" is converted to the integer 7, and the template still has no value, so
		// the copy holds its own state.
		assertEquals(7, copy.getPropertyValue());
		assertNull(template.getPropertyValue());
		// "seven" cannot be converted to an integer, so InvalidPropertyException is thrown.
		assertThrows(InvalidPropertyException.class, () -> copy.setPropertyValue("seven"));
	}

	@Test
	public void validModesFollowRequiredPromptableAndType()
	{
		// With flags (false, true) only PRESET is valid, while (true, false) allows all five
		// modes.
		assertEquals(Arrays.asList(PropertyMode.PRESET), new PropertyDef("a", PropertyDef.TYPE_STRING, false, true).getValidModes());
		assertEquals(Arrays.asList(PropertyMode.UNSET, PropertyMode.PRESET, PropertyMode.PROMPT, PropertyMode.PICK_LIST,
				PropertyMode.USER), new PropertyDef("a", PropertyDef.TYPE_METRIC, true, false).getValidModes());
		// booleans have no pick list
		assertEquals(Arrays.asList(PropertyMode.PRESET, PropertyMode.PROMPT, PropertyMode.USER),
				new PropertyDef("a", PropertyDef.TYPE_BOOLEAN, true, true).getValidModes());

		PropertyDef pd = new PropertyDef("a", PropertyDef.TYPE_STRING, false, false);
		// Cycling with flags (false, false): from the starting mode the next is PRESET, and from
		// PRESET it wraps back to UNSET.
		assertEquals(PropertyMode.PRESET, pd.getNextValidMode());
		pd.moveToMode(PropertyMode.PRESET, "x");
		assertEquals(PropertyMode.UNSET, pd.getNextValidMode());
	}

	@Test
	public void noValueModeDependsOnRequiredAndPromptable()
	{
		PropertyDef optional = new PropertyDef("a", PropertyDef.TYPE_STRING, false, false);
		optional.setPreset("x");
		// With (false, false) the no-value mode is UNSET and the preset value is cleared; with
		// (true, true) it is USER.
		assertEquals(PropertyMode.UNSET, optional.moveToNoValueMode());
		assertNull(optional.getPropertyValue());

		PropertyDef asked = new PropertyDef("b", PropertyDef.TYPE_STRING, true, true);
		asked.setPreset("x");
		assertEquals(PropertyMode.USER, asked.moveToNoValueMode());

		PropertyDef fixed = new PropertyDef("c", PropertyDef.TYPE_STRING, false, true);
		fixed.setPreset("x");
		// With (false, true) there is no mode without a value, so null is returned and "x" stays;
		// passing true forces USER instead.
		assertNull(fixed.moveToNoValueMode());
		assertEquals("x", fixed.getPropertyValue());
		assertEquals(PropertyMode.USER, fixed.moveToNoValueMode(true));
	}

	@Test
	public void idDisplayNameAndPickList()
	{
		PropertyDef labels = new PropertyDef("input-labels", PropertyDef.TYPE_STRING, false, false);
		// The function's input-labels property maps property names to labels; getDisplayName of
		// metric finds "CPU Metric" there through the proxy's getProperty.
		labels.setPreset("metric=CPU Metric, object=Host");
		PropertyDef metric = new PropertyDef("metric", PropertyDef.TYPE_METRIC, true, true);
		PropertyDef id = new PropertyDef("id", PropertyDef.TYPE_STRING, false, false);
		Function f = function("f1", labels, metric, id);
		metric.setFunction(f);
		id.setFunction(f);

		assertEquals("metric", metric.getId());
		metric.setShared(false);
		// An unshared property's id gets "@" and the function id appended: "metric" becomes
		// "metric@f1".
		assertEquals("metric@f1", metric.getId());
		assertEquals(false, id.isShared());
		id.setShared(true);
		// The id property stays unshared even after setShared(true).
		assertEquals(false, id.isShared());
		assertEquals("CPU Metric", metric.getDisplayName());

		metric.setObjectType(ObjectType.SYSTEM);
		// PICK_LIST replaces the value with a PropEnum that carries the property's type and object
		// type and has an "_Undefined" entry.
		metric.moveToMode(PropertyMode.PICK_LIST);
		PropEnum pe = (PropEnum) metric.getPropertyValue();
		assertEquals(PropertyDef.TYPE_METRIC, pe.getType());
		assertEquals(ObjectType.SYSTEM, pe.getObjectType());
		assertTrue(pe.getValues().containsKey("_Undefined"));
		// back to a value mode, the pick list is replaced by the default
		metric.moveToMode(PropertyMode.PRESET);
		assertNull(metric.getPropertyValue());
	}

	@Test
	public void typeNames()
	{
		for (int type : new int[] { 0, 6, 12, 24, 45 })
		{
			// Each type number maps to a name and back to the same number; a name that is not a
			// type gives -1.
			assertEquals(type, PropertyDef.getType(PropertyDef.getString(type)));
		}
		assertEquals(45, PropertyDef.getType("object"));
		assertEquals(-1, PropertyDef.getType("system"));
	}
}
