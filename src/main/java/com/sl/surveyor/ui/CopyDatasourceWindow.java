/*
 * Collects every existing datasource name and passes the set to NameWindow together with the first
 * unused "name (n)" as the proposal. nameChosen then builds the copy through the source's type.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Asks for the name of a copy of a datasource, offering the first free "name (n)". OK sets the
 * attribute "datasource" to the new (not yet added) datasource, a copy of the source's properties
 * under the new name; Cancel sets nothing.
 */
public class CopyDatasourceWindow extends NameWindow
{
	private static final long serialVersionUID = 1L;

	private final Datasource source;

	public CopyDatasourceWindow(Datasource source)
	{
		super("Copy Datasource " + source.getName(), names(), firstFreeName(source), null, null);
		this.source = source;
	}

	private static Set<String> names()
	{
		Set<String> names = new HashSet<String>();
		for (Datasource d : App.getData().getDatasources().values())
		{
			names.add(d.getName());
		}
		return names;
	}

	private static String firstFreeName(Datasource source)
	{
		Set<String> names = names();
		int n = 1;
		// Counts up from 1 and fills gaps first: with "DB (1)" and "DB (3)" taken, "DB (2)" is
		// offered.
		while (names.contains(source.getName() + " (" + n + ")"))
		{
			n++;
		}
		return source.getName() + " (" + n + ")";
	}

	@Override
	protected void nameChosen(String name) throws Exception
	{
		// A shallow copy, so setting the name does not touch the source's map, but the values
		// inside are shared.
		Map<String, Object> props = new HashMap<String, Object>(source.getProperties());
		// Trimmed, so " DB " is stored as "DB".
		props.put("name", name.trim());
		setAttribute("datasource", source.getType().createDatasource(null, props));
	}
}
