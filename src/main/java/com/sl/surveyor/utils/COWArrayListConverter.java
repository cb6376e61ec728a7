/*
 * XStream collection converter limited to the exact CopyOnWriteArrayList class, so such lists are
 * written and read back with CollectionConverter's ordinary list handling. Subclasses are not
 * matched.
 */
package com.sl.surveyor.utils;

import java.util.concurrent.CopyOnWriteArrayList;

import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Reads and writes CopyOnWriteArrayList fields like any other list.
 */
public class COWArrayListConverter extends CollectionConverter
{
	public COWArrayListConverter(Mapper mapper)
	{
		super(mapper);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		return type == CopyOnWriteArrayList.class;
	}
}
