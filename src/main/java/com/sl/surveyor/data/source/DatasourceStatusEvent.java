/*
 * Carries a datasource's old and new status and the error messages collected during the change.
 * The errors are copied into an unmodifiable list, so later changes to the caller's list do not
 * show, and a null list becomes an empty one.
 */
package com.sl.surveyor.data.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Thrown on every status change of a datasource, with the errors met on the way. */
public class DatasourceStatusEvent extends DatasourceEvent
{
	private static final long serialVersionUID = 1L;

	private final Datasource.Status oldStatus;
	private final Datasource.Status newStatus;
	private final List<String> errors;

	public DatasourceStatusEvent(Datasource source, Datasource.Status oldStatus, Datasource.Status newStatus,
			List<String> errors)
	{
		super(source);
		this.oldStatus = oldStatus;
		this.newStatus = newStatus;
		this.errors = errors == null ? Collections.<String>emptyList()
				: Collections.unmodifiableList(new ArrayList<String>(errors));
	}

	public Datasource.Status getOldStatus()
	{
		return oldStatus;
	}

	public Datasource.Status getNewStatus()
	{
		return newStatus;
	}

	/** Never null. */
	public List<String> getErrors()
	{
		return errors;
	}

	@Override
	public String toString()
	{
		// E.g. "<source>: inactive -> connected" with no errors, or with " [timeout]" appended
		// when that is the only error.
		return getSource() + ": " + oldStatus + " -> " + newStatus + (errors.isEmpty() ? "" : " " + errors);
	}
}
