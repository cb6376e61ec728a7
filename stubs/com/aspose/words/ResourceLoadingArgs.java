// Stand-in for com.aspose.words.ResourceLoadingArgs (Aspose.Words, commercial, not served): the resource an IResourceLoadingCallback is asked about.
package com.aspose.words;

public class ResourceLoadingArgs
{
	private final int resourceType;
	private final String uri;
	private byte[] data;

	ResourceLoadingArgs(int resourceType, String uri)
	{
		this.resourceType = resourceType;
		this.uri = uri;
	}

	public int getResourceType()
	{
		return resourceType;
	}

	/** The URI of the resource, resolved against the base URI when the document has one. */
	public String getUri()
	{
		return uri;
	}

	/** The bytes to use with ResourceLoadingAction.USER_PROVIDED. */
	public void setData(byte[] data)
	{
		this.data = data;
	}

	byte[] getData()
	{
		return data;
	}
}
