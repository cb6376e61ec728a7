/*
 * An event that carries the platform whose metric-support inheritance changed. SurveyorDataLayer
 * subscribes to it and on receipt drops its merged metric trees and recomputes metric support.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

/** The metric-support inheritance of a platform changed. */
public class PlatformInheritenceEvent extends Event<Platform>
{
	private static final long serialVersionUID = 1L;

	public PlatformInheritenceEvent(Platform platform)
	{
		super(platform);
	}
}
