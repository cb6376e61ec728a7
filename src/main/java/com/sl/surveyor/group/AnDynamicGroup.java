/*
 * Marks groups whose membership comes from a condition rather than from added children.
 */
package com.sl.surveyor.group;

/**
 * A group whose members are the top-level objects of its member type that satisfy its condition
 * (a JavaScript expression over the objects' properties). It has no subgroups.
 */
public interface AnDynamicGroup extends AnGroup
{
	String getCondition();
}
