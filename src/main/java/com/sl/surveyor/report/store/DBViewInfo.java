/*
 * Extends ViewInfo with raw column values: a nullable category id, the body text and the
 * required-properties string, kept as plain fields that nothing here parses or links to the
 * inherited category or required-property map.
 */
package com.sl.surveyor.report.store;

/**
 * A view as read from the s_view table. The body is the functions XML and is only filled by the
 * queries that read it; the required properties come as "k=v,k=v".
 */
public class DBViewInfo extends ViewInfo
{
	private Integer categoryId;
	private String body;
	private String requiredPropsStr;

	public DBViewInfo()
	{
	}

	public Integer getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(Integer categoryId)
	{
		this.categoryId = categoryId;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getRequiredPropsStr()
	{
		return requiredPropsStr;
	}

	public void setRequiredPropsStr(String requiredPropsStr)
	{
		this.requiredPropsStr = requiredPropsStr;
	}
}
