/*
 * Declares one method that returns the name by which an implementing object is referred to.
 */
package com.sl.surveyor;

/**
 * Anything that is referred to by a name: intervals, groups, libraries and their placeholders.
 */
public interface Named
{
	String getName();
}
