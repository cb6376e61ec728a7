// Stand-in for com.aspose.words.LoadOptions (Aspose.Words, commercial, not served): how an HTML document is loaded.
package com.aspose.words;

public class LoadOptions
{
	private final String baseUri;
	private IResourceLoadingCallback resourceLoadingCallback;

	/** The password is not used: HTML has none. */
	public LoadOptions(int loadFormat, String password, String baseUri)
	{
		// Non-HTML formats throw here; Aspose.Words accepts every LoadFormat.
		if (loadFormat != LoadFormat.HTML)
			throw new IllegalArgumentException("Only HTML can be loaded: " + loadFormat);
		this.baseUri = baseUri;
	}

	public void setResourceLoadingCallback(IResourceLoadingCallback callback)
	{
		resourceLoadingCallback = callback;
	}

	String getBaseUri()
	{
		return baseUri;
	}

	IResourceLoadingCallback getResourceLoadingCallback()
	{
		return resourceLoadingCallback;
	}
}
