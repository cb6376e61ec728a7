/*
 * An EventMessage tied to the function, and optionally the property, that a view check was about.
 * The int constructors turn a stored type code into an EventMessage.Type, and the copy constructor
 * attaches an existing message to a function and property.
 */
package com.sl.surveyor.log;

import java.util.Date;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

/**
 * A message from validating a view: it names the function and, where it concerns one, the
 * property of that function.
 */
public class ValidationMessage extends EventMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both are transient, so they are null after the message is serialized; only the EventMessage
	 * fields survive.
	 */
	private final transient Function function;
	private final transient PropertyDef propertyDef;

	public ValidationMessage(EventMessage.Type type, String message, Function function)
	{
		this(type, message, function, null, null);
	}

	public ValidationMessage(EventMessage.Type type, String message, Function function, PropertyDef propertyDef)
	{
		this(type, message, function, propertyDef, null);
	}

	public ValidationMessage(EventMessage.Type type, String message, Function function, PropertyDef propertyDef,
			Throwable cause)
	{
		// Stamped with the time of creation.
		super(type, new Date(), message, cause);
		this.function = function;
		this.propertyDef = propertyDef;
	}

	/**
	 * @param typeCode the code of an {@link EventMessage.Type}
	 */
	public ValidationMessage(int typeCode, String message, Function function)
	{
		// An unknown code makes getEnum throw IllegalArgumentException before anything is built.
		this(EventMessage.Type.getEnum(typeCode), message, function, null, null);
	}

	public ValidationMessage(int typeCode, String message, Function function, PropertyDef propertyDef)
	{
		this(EventMessage.Type.getEnum(typeCode), message, function, propertyDef, null);
	}

	/**
	 * Attaches a message reported by other code to a function and property.
	 */
	public ValidationMessage(EventMessage em, Function function, PropertyDef propertyDef)
	{
		// Keeps the original message's time and cause instead of stamping now; its id and
		// eventInstanceId are not copied.
		super(em.getType(), em.getTime(), em.getMessage(), em.getCause());
		this.function = function;
		this.propertyDef = propertyDef;
	}

	public Function getFunction()
	{
		return function;
	}

	public PropertyDef getPropertyDef()
	{
		return propertyDef;
	}
}
