// Stand-in for com.aspose.words.ResourceLoadingAction (Aspose.Words, commercial, not served): what an IResourceLoadingCallback tells the loader to do.
package com.aspose.words;

public final class ResourceLoadingAction
{
	/** load the resource from its URI */
	public static final int DEFAULT = 0;
	/** leave the resource out */
	public static final int SKIP = 1;
	/** use the bytes the callback gave to ResourceLoadingArgs.setData */
	public static final int USER_PROVIDED = 2;

	private ResourceLoadingAction()
	{
	}
}
