/*
 * Defines the map in which a business object's fields travel, keyed by field name.
 */
package com.elratia.common.core.busobj;

import java.util.HashMap;

/**
 * Business objects whose fields travel as a name to value map.
 */
public class VersionedObject
{
	public static class ObjectFieldMap extends HashMap<String, Object>
	{
		private static final long serialVersionUID = 1L;
	}
}
