/*
 * Adds a nullable parent id to ViewCategory as a plain value; nothing here sets the inherited
 * parent reference from it.
 */
package com.sl.surveyor.report.store;

/**
 * A category as read from the view_category table.
 */
public class DBViewCategory extends ViewCategory
{
	private Integer parentId;

	public DBViewCategory()
	{
	}

	public Integer getParentId()
	{
		return parentId;
	}

	public void setParentId(Integer parentId)
	{
		this.parentId = parentId;
	}
}
