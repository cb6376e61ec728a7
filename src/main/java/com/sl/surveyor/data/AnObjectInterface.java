package com.sl.surveyor.data;

import java.util.Collection;

/** What objects and groups have in common: a name and children. */
public interface AnObjectInterface
{
	String getName();

	Collection<? extends AnObject> getChildren();
}
