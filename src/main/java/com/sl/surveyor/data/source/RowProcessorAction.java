package com.sl.surveyor.data.source;

/**
 * The value a row processor script returns to say how its properties are applied to an object.
 * Each constant is bound into the script under its own name.
 */
public enum RowProcessorAction
{
	/** Only add properties that the object does not have yet (default). */
	_add,
	/** Add or overwrite, but only with non-null values. */
	_overwrite,
	/** Always overwrite. */
	_update,
	/** Clear every attribute except the aliases, then add. */
	_replace,
	/** Drop the object. */
	_ignore
}
