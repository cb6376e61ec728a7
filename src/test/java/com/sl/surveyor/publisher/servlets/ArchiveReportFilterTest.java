/*
 * Checks the login redirect ArchiveReportFilter builds to return the user to the report they asked
 * for.
 */
package com.sl.surveyor.publisher.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLDecoder;

import org.junit.jupiter.api.Test;

class ArchiveReportFilterTest
{
	/** index_report.jsp, past the form login, goes to its path parameter: the report asked for. */
	@Test
	void loginRedirectCarriesTheReportWithItsQuery() throws Exception
	{
		String redirect = ArchiveReportFilter.buildLoginRedirectPath("/surveyor", "/surveyor/reports/Daily%20KPIs/index.html", "day=1&x=%26");
		String prefix = "/surveyor/index_report.jsp?path=";
		assertEquals(prefix, redirect.substring(0, prefix.length()));
		// The report path and its query are joined by '?' and URL-encoded into one path parameter.
		// Decoding returns them, with the query's own %26 intact.
		assertEquals("/surveyor/reports/Daily%20KPIs/index.html?day=1&x=%26", URLDecoder.decode(redirect.substring(prefix.length()), "UTF-8"));
		// A null context path gives a redirect rooted at '/', and an empty query adds no '?'.
		assertEquals("/index_report.jsp?path=%2Freports%2Fa.html", ArchiveReportFilter.buildLoginRedirectPath(null, "/reports/a.html", ""));
	}
}
