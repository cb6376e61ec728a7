// Stand-in for com.aspose.words.ResourceType (Aspose.Words, commercial, not served): the kinds of resources a loaded document asks for.
package com.aspose.words;

public final class ResourceType
{
	public static final int IMAGE = 1;

	private ResourceType()
	{
	}
}
