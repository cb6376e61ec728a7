/*
 * Narrows the item type to CategoryData, so collapsing several of these yields one CategoryArray.
 */
package com.sl.surveyor.data;

/** An array of category data. */
public class CategoryArray extends Array
{
	private static final long serialVersionUID = 1L;

	public CategoryArray(String name)
	{
		super(name);
	}

	@Override
	public Class<? extends Data> getItemType()
	{
		return CategoryData.class;
	}
}
