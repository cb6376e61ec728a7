package com.sl.surveyor.functions;

/**
 * Marks a placeholder for a reference (metric, object, object type, group, interval, library) that
 * could not be resolved when a view was loaded. A preset Unavailable value counts as "no value" at
 * run time and makes the property a runtime requirement.
 */
public interface Unavailable
{
}
