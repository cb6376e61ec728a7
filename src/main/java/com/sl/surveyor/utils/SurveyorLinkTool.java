package com.sl.surveyor.utils;

import org.apache.velocity.tools.generic.LinkTool;

/**
 * The link tool that report templates see as "url". StringUtils.buildLinkTool points it at this
 * Surveyor instance (scheme, host, port and path of index.zul) through the setters of LinkTool.
 */
public class SurveyorLinkTool extends LinkTool
{
}
