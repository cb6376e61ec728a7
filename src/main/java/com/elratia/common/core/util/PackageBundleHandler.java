package com.elratia.common.core.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Resolves resource keys per package, falling back along a parent chain that ends at the universal
 * bundle stored under the empty package name.
 */
public class PackageBundleHandler
{
	/**
	 * Taken once at class load, so later changes to the JVM default locale are not seen.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	private static final Logger logger = Logger.getLogger(PackageBundleHandler.class);

	private static final String UNIVERSAL_RESOURCE_NAME = "com.elratia.common.core.util.UniversalResources";

	private static Map<String, PackageBundleHandler> handlerMap;

	private PackageBundleHandler parent;

	private Map<Locale, ResourceBundle> localeMap;
	private String resourceName;
	private ClassLoader cl;

	static
	{
		handlerMap = new HashMap<String, PackageBundleHandler>(500, 0.75F);
		// failFlag is true here, so a missing universal bundle fails class initialization. Every
		// parent chain stops at this entry.
		handlerMap.put("", new PackageBundleHandler(UNIVERSAL_RESOURCE_NAME, true));
	}

	/**
	 * When the bundle is missing and failFlag is false, localeMap stays null and lookups go
	 * straight to the parent.
	 */
	protected PackageBundleHandler(String resourceName, boolean failFlag)
	{
		this.resourceName = resourceName;

		try
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null)
			{
				classLoader = ClassLoader.getSystemClassLoader();
			}
			ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceName, DEFAULT_LOCALE, classLoader);

			cl = classLoader;

			localeMap = Collections.synchronizedMap(new HashMap<Locale, ResourceBundle>());
			localeMap.put(DEFAULT_LOCALE, resourceBundle);
		}
		catch (MissingResourceException e)
		{
			if (failFlag)
			{
				throw new RuntimeException("Cannot find the Resource Bundle for base name " + resourceName + ".");
			}
		}
	}

	static PackageBundleHandler getOrCreate(String longPackageName, boolean failFlag)
	{
		PackageBundleHandler pbh = null;

		// The lookup and the insert hold the lock separately, so concurrent first calls for one
		// package can each build a handler. The last put is the one kept.
		synchronized (handlerMap)
		{
			pbh = handlerMap.get(longPackageName);
		}

		if (pbh != null)
		{
			return pbh;
		}

		// We need to calculate some prefixes
		// 1. Find the last period.
		int lastDot = longPackageName.lastIndexOf(".");

		// 2. Extract the last word and capitalize its first letter.
		String packageType = longPackageName.substring(lastDot + 1, lastDot + 2).toUpperCase() + longPackageName.substring(lastDot + 2);
		// For "a.b.util" this gives "a.b.util.UtilResources".
		String resourceName = longPackageName + "." + packageType + "Resources";

		// This will create an entry for the specified package,
		// if one is not already in the map.
		pbh = new PackageBundleHandler(resourceName, failFlag);

		String parentLongPackageName = extractParentPackageName(longPackageName);
		// Parents are created with failFlag false, so packages without their own bundle are
		// allowed.
		pbh.parent = getOrCreate(parentLongPackageName, false);

		synchronized (handlerMap)
		{
			handlerMap.put(longPackageName, pbh);
		}

		return pbh;
	}

	/**
	 * Tries the session locale first. If that fails and differs from the default, the lookup is
	 * repeated with the default locale.
	 */
	public Object getObject(String key, boolean climbTree)
	{
		ThreadSession session = ThreadSession.getSession();
		if (session != null)
		{
			Locale sessionLocale = session.getLocale();
			try
			{
				return getObject(key, sessionLocale, climbTree);
			}
			catch (RuntimeException ex)
			{
				if (DEFAULT_LOCALE.equals(sessionLocale))
				{
					throw ex;
				}
			}
		}

		return getObject(key, DEFAULT_LOCALE, climbTree);
	}

	public Object getObject(String key)
	{
		return getObject(key, true);
	}

	protected Object getObject(String key, Locale locale, boolean climbTree)
	{
		Locale workLocale = null;

		// MissingResourceException is thrown by the ResourceBundle.
		// The one caught from this bundle is kept and thrown at the very end
		// if the key is not found; otherwise a new one naming this bundle is thrown.
		MissingResourceException badThing = null;

		if (locale == null)
		{
			workLocale = DEFAULT_LOCALE;
		}
		else
		{
			workLocale = locale;
		}

		ResourceBundle rb = null;

		if (localeMap != null)
		{
			rb = localeMap.get(workLocale);

			// A locale that fails to load is not cached and is retried on each call. This
			// package's default-locale bundle is used in its place.
			if (rb == null)
			{
				try
				{
					rb = ResourceBundle.getBundle(resourceName, workLocale, cl);
					localeMap.put(workLocale, rb);
				}
				catch (MissingResourceException ex)
				{
					logger.debug("Unable to load package resource " + resourceName + " for locale " + workLocale, ex);
				}
			}

			if (rb == null && !workLocale.equals(DEFAULT_LOCALE))
			{
				rb = localeMap.get(DEFAULT_LOCALE);
			}
		}

		if (rb != null)
		{
			try
			{
				return rb.getObject(key);
			}
			catch (MissingResourceException ex)
			{
				// This exception is not logged here because it is not really an error condition yet.
				badThing = ex;
			}
		}

		// We didn't find it locally. Climb the tree if asked to.
		if (climbTree && parent != null)
		{
			return parent.getObject(key, locale, true);
		}

		if (badThing == null)
		{
			badThing = new MissingResourceException("Key '" + key + "' not found in Resource Bundle " + resourceName + " for locale " + locale, resourceName, key);
		}

		throw badThing;
	}

	public String getResourceName()
	{
		return resourceName;
	}

	/**
	 * "a.b.c" gives "a.b", and a name without a period gives "".
	 */
	private static String extractParentPackageName(String packageName)
	{
		ValidationHelper.checkForNull("Package name", packageName);

		int lastPeriod = packageName.lastIndexOf(".");
		if (lastPeriod < 0)
		{
			return "";
		}

		return packageName.substring(0, lastPeriod);
	}

	public PackageBundleHandler getPackageParent()
	{
		return parent;
	}
}
