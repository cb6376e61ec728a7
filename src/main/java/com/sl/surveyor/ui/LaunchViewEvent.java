/*
 * Carries a view, the inputs for it and a run flag, with the requesting window as source. All
 * three are fixed at construction and read through the getters.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.Map;

import org.zkoss.zul.Window;

/**
 * A request, raised by a window, to open the preview of a view with the given inputs (and to run
 * it at once when run is set). The desktop of the source window opens it.
 */
public class LaunchViewEvent extends Event<Window>
{
	private static final long serialVersionUID = 1L;

	private final ViewInfo view;

	/**
	 * This is the caller's map itself, not a copy, so later changes to it are seen by the
	 * receiver.
	 */
	private final Map<String, Object> context;

	private final boolean run;

	public LaunchViewEvent(ViewInfo view, Window source, Map<String, Object> userInputs, boolean run)
	{
		super(source);
		this.view = view;
		this.context = userInputs;
		this.run = run;
	}

	public ViewInfo getView()
	{
		return view;
	}

	/** The inputs of the view, by property id. */
	public Map<String, Object> getContext()
	{
		return context;
	}

	public boolean isRun()
	{
		return run;
	}
}
