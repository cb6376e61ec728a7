/*
 * Holds a message with a type, a time, text and optional ids. EventMessage.Type maps each severity
 * to an integer code so that stored codes can be read back. The id fields stay null until a setter
 * assigns them. The static toString joins messages for display.
 */
package com.sl.surveyor.log;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * A timestamped message of a given severity, as shown in the message windows and stored with
 * report instances. The cause is kept in memory only.
 */
public class EventMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		INFO(0), WARN(1), ERROR(2), FATAL(3);

		/**
		 * Codes rise with severity: INFO 0 up to FATAL 3.
		 */
		private final int code;

		private Type(int code)
		{
			this.code = code;
		}

		/**
		 * The type of an integer code, the form older exports stored.
		 * 
		 * @throws IllegalArgumentException for an unknown code
		 */
		public static Type getEnum(int code)
		{
			// getEnum(2) returns ERROR; a code such as 7 matches no constant and reaches the
			// throw.
			for (Type t : values())
			{
				if (t.code == code)
				{
					return t;
				}
			}
			throw new IllegalArgumentException("No message type with code " + code);
		}
	}

	private Integer id;
	private Integer eventInstanceId;
	private Type type;
	private Date time;
	private String message;
	/**
	 * Transient, so the cause is null on a deserialized message.
	 */
	private transient Throwable cause;

	/**
	 * Leaves every field null, including the type.
	 */
	public EventMessage()
	{
	}

	/**
	 * An INFO message stamped now.
	 */
	public EventMessage(String message)
	{
		this(Type.INFO, new Date(), message, null);
	}

	public EventMessage(Type type, Date time, String message)
	{
		this(type, time, message, null);
	}

	public EventMessage(Type type, Date time, String message, Throwable cause)
	{
		this.type = type;
		this.time = time;
		this.message = message;
		this.cause = cause;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getEventInstanceId()
	{
		return eventInstanceId;
	}

	public void setEventInstanceId(Integer eventInstanceId)
	{
		this.eventInstanceId = eventInstanceId;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime(Date time)
	{
		this.time = time;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Throwable getCause()
	{
		return cause;
	}

	/**
	 * One line per message, each "TYPE: message".
	 */
	public static String toString(Collection<? extends EventMessage> msgs)
	{
		StringBuilder sb = new StringBuilder();
		for (EventMessage em : msgs)
		{
			// The newline goes only between entries, so there is no trailing newline, and an empty
			// collection gives "".
			if (sb.length() > 0)
			{
				sb.append('\n');
			}
			sb.append(em);
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// An unset type prints as "null: message".
		return type + ": " + message;
	}
}
