/*
 * Gathers the categorized log messages of one evaluation into a lock-free queue that another
 * thread drains with pollAll. A ThreadLocal makes the logger reachable anywhere on the evaluating
 * thread: set binds it before evaluation, get lazily creates a silent one when none is bound, and
 * remove unbinds it. Each category method checks its volatile flag before add formats the text and
 * stamps it with the current time. pushCurrentFunction and popCurrentFunction must be paired
 * around each function's evaluation, so that the head of the deque is always the innermost running
 * function.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects the messages of one view execution for the preview's log panel. Each category (error,
 * debug, trace, function, data, sql, timing) is written only while it is enabled; all are off
 * initially. The logger is bound to the executing thread, while the UI thread drains the messages
 * and reads the current function, so both the queue and the function stack are thread-safe.
 * Scripts see it as "logger".
 */
public class ViewLogger
{
	/**
	 * A binding lasts until remove or another set, so a reused thread keeps its earlier logger
	 * unless it is removed.
	 */
	private static final ThreadLocal<ViewLogger> CURRENT = new ThreadLocal<ViewLogger>();

	/**
	 * Filled by the evaluating thread and emptied by pollAll, possibly from another thread; the
	 * concurrent queue needs no locking for that hand-off.
	 */
	private final Queue<EventMessage> messages = new ConcurrentLinkedQueue<EventMessage>();
	/**
	 * Used as a stack: push, peek and poll all work at the head, so the head is the innermost
	 * function being evaluated.
	 */
	private final Deque<Function> functions = new ConcurrentLinkedDeque<Function>();

	/**
	 * Volatile so that a flag changed from another thread is seen by the next logging call without
	 * synchronization.
	 */
	private volatile boolean errorEnabled;
	private volatile boolean debugEnabled;
	private volatile boolean traceEnabled;
	private volatile boolean functionEnabled;
	private volatile boolean dataEnabled;
	private volatile boolean sqlEnabled;
	private volatile boolean timingEnabled;

	public ViewLogger()
	{
	}

	/**
	 * The logger of the current thread. A thread without one gets a new logger with every category
	 * off, so callers never see null.
	 */
	public static ViewLogger get()
	{
		ViewLogger vl = CURRENT.get();
		// The first get on an unbound thread binds a logger with every category off, so its
		// messages are dropped until something enables them.
		if (vl == null)
		{
			vl = new ViewLogger();
			CURRENT.set(vl);
		}
		return vl;
	}

	/**
	 * Binds the logger to the current thread.
	 */
	public static void set(ViewLogger vl)
	{
		CURRENT.set(vl);
	}

	/**
	 * Unbinds the current thread's logger.
	 */
	public static void remove()
	{
		CURRENT.remove();
	}

	/**
	 * A new, unbound logger.
	 */
	public static ViewLogger getNew()
	{
		return new ViewLogger();
	}

	public void enableAll()
	{
		errorEnabled = true;
		debugEnabled = true;
		traceEnabled = true;
		functionEnabled = true;
		dataEnabled = true;
		sqlEnabled = true;
		timingEnabled = true;
	}

	/**
	 * Removes and returns every queued message, oldest first; never null.
	 */
	public List<EventMessage> pollAll()
	{
		List<EventMessage> ret = new ArrayList<EventMessage>();
		// Polls until the queue reports empty instead of reading a size first, so a message added
		// during the loop is either collected now or left for the next call, never lost or
		// returned twice.
		for (EventMessage m = messages.poll(); m != null; m = messages.poll())
		{
			ret.add(m);
		}
		return ret;
	}

	public void error(String m)
	{
		error(m, null);
	}

	public void error(String m, Function f)
	{
		if (errorEnabled)
		{
			// Errors get no category prefix, so they appear as the bare text, optionally preceded
			// by the function.
			add(EventMessage.Type.ERROR, null, m, f);
		}
	}

	public void debug(String m)
	{
		debug(m, null);
	}

	public void debug(String m, Function f)
	{
		if (debugEnabled)
		{
			add(EventMessage.Type.INFO, "debug", m, f);
		}
	}

	public void trace(String m)
	{
		if (traceEnabled)
		{
			add(EventMessage.Type.INFO, "trace", m, null);
		}
	}

	public void function(String m)
	{
		if (functionEnabled)
		{
			add(EventMessage.Type.INFO, "function", m, null);
		}
	}

	public void data(String m)
	{
		data(m, null);
	}

	public void data(String m, Function f)
	{
		if (dataEnabled)
		{
			add(EventMessage.Type.INFO, "data", m, f);
		}
	}

	public void sql(String m)
	{
		if (sqlEnabled)
		{
			add(EventMessage.Type.INFO, "sql", m, null);
		}
	}

	public void timing(String m)
	{
		if (timingEnabled)
		{
			add(EventMessage.Type.INFO, "timing", m, null);
		}
	}

	/**
	 * Queues a message; non-error categories are prefixed with their name, and a function's name
	 * (and id, if it has one) precedes the text.
	 */
	private void add(EventMessage.Type type, String category, String m, Function f)
	{
		StringBuilder sb = new StringBuilder();
		// For example debug("x", f), with f named "loop" and id "3", gives "[debug] loop (3): x",
		// while error("x") gives just "x".
		if (category != null)
		{
			sb.append('[').append(category).append("] ");
		}
		if (f != null)
		{
			sb.append(f.getName());
			if (f.getId() != null)
			{
				sb.append(" (").append(f.getId()).append(')');
			}
			sb.append(": ");
		}
		sb.append(m);
		// The timestamp records when the message was queued, not when pollAll drained it.
		messages.add(new EventMessage(type, new Date(), sb.toString()));
	}

	public boolean isDataEnabled()
	{
		return dataEnabled;
	}

	public boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	public void setDataEnabled(boolean enabled)
	{
		dataEnabled = enabled;
	}

	public void setDebugEnabled(boolean enabled)
	{
		debugEnabled = enabled;
	}

	public void setErrorEnabled(boolean enabled)
	{
		errorEnabled = enabled;
	}

	public void setFunctionEnabled(boolean enabled)
	{
		functionEnabled = enabled;
	}

	public void setSqlEnabled(boolean enabled)
	{
		sqlEnabled = enabled;
	}

	public void setTimingEnabled(boolean enabled)
	{
		timingEnabled = enabled;
	}

	public void setTraceEnabled(boolean enabled)
	{
		traceEnabled = enabled;
	}

	/**
	 * Records that f has started evaluating; the function category logs it.
	 */
	public void pushCurrentFunction(Function f)
	{
		functions.push(f);
		// The push always happens, but the start message goes through function() and is queued
		// only while the function category is enabled.
		function("start " + f.getName() + (f.getId() != null ? " (" + f.getId() + ")" : ""));
	}

	/**
	 * Records that the current function has finished and returns it, or null if none was running.
	 */
	public Function popCurrentFunction()
	{
		// poll rather than pop, so a pop with nothing pushed returns null instead of throwing.
		Function f = functions.poll();
		if (f != null)
		{
			function("end " + f.getName() + (f.getId() != null ? " (" + f.getId() + ")" : ""));
		}
		return f;
	}

	/**
	 * The function evaluating now (the innermost one), or null.
	 */
	public Function getCurrentFunction()
	{
		// Returns null when nothing is running; the UI thread may call this while the evaluating
		// thread pushes and pops.
		return functions.peek();
	}
}
