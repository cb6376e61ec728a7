/*
 * Checks how the session-timeout page chooses its "start again" link and its form action from the
 * request cookies. Without cookies it uses the default URL for both. When the OAUTHAGENT-LOGIN and
 * OAUTHAGENT-AT cookies are both present it uses the OAuth URL and the forced-OAuth logout page
 * under the context path.
 */
package com.sl.surveyor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

class TimeoutPageOAuthRoutingTest
{
	@Test
	void startAgainAndFormActionFollowTheCookies()
	{
		TimeoutPageOAuthRouting.Decision none = TimeoutPageOAuthRouting.resolve("/surveyor", null, "csrf");
		assertEquals(TimeoutPageOAuthRouting.DEFAULT_START_AGAIN_URL, none.getStartAgainUrl());
		assertEquals(TimeoutPageOAuthRouting.DEFAULT_START_AGAIN_URL, none.getFormActionUrl("https://idp/logout"));

		// Both OAUTHAGENT cookies are present here, and the "csrf" cookie matches the name passed
		// as the third argument.
		Cookie[] complete = { new Cookie("OAUTHAGENT-LOGIN", "1"), new Cookie("OAUTHAGENT-AT", "2"), new Cookie("csrf", "3") };
		TimeoutPageOAuthRouting.Decision oauth = TimeoutPageOAuthRouting.resolve("/surveyor", complete, "csrf");
		assertEquals(TimeoutPageOAuthRouting.OAUTH_START_AGAIN_URL, oauth.getStartAgainUrl());
		// The form action is built from the context path even when the given logout URL is null.
		assertEquals("/surveyor/logout.jsp?forceOAuth=true&localSessionTimeout=true", oauth.getFormActionUrl(null));

		// The access-token cookie alone is not enough, so routing stays on the default.
		Cookie[] stale = { new Cookie("OAUTHAGENT-AT", "2") };
		TimeoutPageOAuthRouting.Decision partial = TimeoutPageOAuthRouting.resolve("/surveyor", stale, "csrf");
		assertEquals(TimeoutPageOAuthRouting.DEFAULT_START_AGAIN_URL, partial.getStartAgainUrl());
	}
}
