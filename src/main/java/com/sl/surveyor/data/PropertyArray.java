/*
 * An Array whose items are declared, through getItemType, to be PropertyData.
 */
package com.sl.surveyor.data;

/** An array of property data. */
public class PropertyArray extends Array
{
	private static final long serialVersionUID = 1L;

	public PropertyArray(String name)
	{
		super(name);
	}

	@Override
	public Class<? extends Data> getItemType()
	{
		return PropertyData.class;
	}
}
