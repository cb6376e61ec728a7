/*
 * Defines the group contract used across the system: identity and naming, member type, the
 * exclusion flag, direct children, and two queries that flatten the group tree. One query returns
 * a set of descendants; the other returns a map from each holding group to its objects.
 */
package com.sl.surveyor.group;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.ObjectType;

/**
 * A group of objects and subgroups. Every implementation is also an AnObject of type
 * ObjectType.GROUP. Id -1 marks a synthetic group ("All ..." or "$iterator"), -2 a temporary group of
 * a session.
 */
public interface AnGroup extends Named, AnObjectInterface
{
	/**
	 * When positive, this id is what AnGroupImpl bases equality and hashing on.
	 */
	Integer getId();

	String getName();

	void setName(String name);

	String getAlias();

	void setAlias(String alias);

	/** The type of the member objects; ObjectType.MIXED allows any type. */
	ObjectType getMemberType();

	/** True for the group whose objects are left out of every other group. */
	boolean isExclusion();

	/** The direct members and subgroups. */
	Set<AnObject> getChildren();

	/**
	 * Implementations may refuse; dynamic groups throw UnsupportedOperationException.
	 */
	void addChild(AnObject o);

	void removeChild(AnObject o);

	/**
	 * A new mutable set of the members of the given type: ObjectType.GROUP gives the subgroups,
	 * ObjectType.MIXED everything, any other type the member objects of that type. With recurse the
	 * subgroups are searched too. With applyExclusions the exclusion group and the objects in it are
	 * left out.
	 */
	Set<AnObject> getDescendants(ObjectType type, boolean recurse, boolean applyExclusions);

	/**
	 * The member objects of the given type of this group and, with recurse, of each subgroup, keyed
	 * by the group that holds them directly.
	 */
	Map<AnGroup, Collection<AnObject>> getDescendantMap(ObjectType type, boolean recurse, boolean applyExclusions);
}
