/*
 * Passes the bundle's class name straight to ResourceBundleHandler and adds no behaviour of its
 * own.
 */
package com.elratia.common.core.util;

/**
 * The resource bundle handler of development mode, chosen when a bundle URL is configured
 * (HSJvmProperties.getRbhUrl()); it reads the same package bundles.
 */
public class WebBundleHandler extends ResourceBundleHandler
{
	public WebBundleHandler(String longClassName)
	{
		super(longClassName);
	}
}
