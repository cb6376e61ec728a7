// Part of the stand-in for the maker's com.sl.security library: the JAAS login module Tomcat's JAASRealm calls.
package com.sl.security;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Signs a user in against users.xml (user name and salted SHA-256 password), or, for
 * request.login("oauth", "oauth") while OAuthRequestContext holds the request, as the user the
 * session's OAuth tokens name. On success the Subject gets a SurveyorUserPrincipal with the user's
 * roles and one SurveyorRolePrincipal per role.
 */
public class SurveyorLoginModule implements LoginModule
{
	private static final String OAUTH = "oauth";

	private Subject subject;
	private CallbackHandler handler;
	private SurveyorUserPrincipal user;
	private boolean committed;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
	{
		this.subject = subject;
		this.handler = callbackHandler;
	}

	@Override
	public boolean login() throws LoginException
	{
		NameCallback nc = new NameCallback("user name: ");
		PasswordCallback pc = new PasswordCallback("password: ", false);
		try
		{
			handler.handle(new Callback[] { nc, pc });
		}
		catch (Exception e)
		{
			throw new LoginException("Cannot get the credentials: " + e.getMessage());
		}
		String name = nc.getName();
		char[] password = pc.getPassword();
		pc.clearPassword();
		HttpServletRequest request = OAuthRequestContext.OAUTH_REQUEST_CONTEXT.get();
		if (request != null && OAUTH.equals(name) && password != null && OAUTH.equals(new String(password)))
		{
			user = oauthUser(request);
			return true;
		}
		Users.User u = Users.getInstance().authenticate(name, password);
		if (u == null)
		{
			AuditLogger.logSecurityEvent(name, AuditLogger.AuditAction.LOGIN_FAILED, null, null,
					AuditLogger.AuditComponent.AUTHENTICATION_LOCAL, "Wrong user name or password");
			throw new FailedLoginException("Wrong user name or password");
		}
		// "__local__" marks an account of users.xml, whose password the application may change.
		Collection<String> roles = new LinkedHashSet<String>(u.roles);
		roles.add("__local__");
		user = new SurveyorUserPrincipal(u.name, roles, null);
		AuditLogger.logSecurityEvent(u.name, AuditLogger.AuditAction.LOGIN, null, null,
				AuditLogger.AuditComponent.AUTHENTICATION_LOCAL, "User login");
		return true;
	}

	/** The user the OAuth tokens of the session name, with the roles of users.xml and of the token claims. */
	private SurveyorUserPrincipal oauthUser(HttpServletRequest request) throws LoginException
	{
		HttpSession session = OAuthTokenRefresher.session(request);
		if (!OAuthConfig.getInstance().isEnabled() || OAuthTokenRefresher.attr(session, "oauth.access_token") == null)
			throw new FailedLoginException("No OAuth sign-in in this session");
		Map<?, ?> claims = new OAuthTokenRefresher().currentClaims(request);
		String name = claims == null ? null : OAuthTokenRefresher.userName(claims);
		if (name == null)
		{
			AuditLogger.logSecurityEvent("unknown", AuditLogger.AuditAction.LOGIN_FAILED, AuditLogger.getClientIpAddress(request),
					session.getId(), AuditLogger.AuditComponent.AUTHENTICATION_SSO, "The sign-in service did not name a user");
			throw new FailedLoginException("The sign-in service did not name a user");
		}
		Collection<String> roles = new LinkedHashSet<String>();
		Users.User local = Users.getInstance().getUser(name);
		if (local != null)
		{
			name = local.name;
			roles.addAll(local.roles);
		}
		roles.addAll(OAuthAccessEvaluator.claimValues(claims, "role"));
		roles.addAll(OAuthAccessEvaluator.claimValues(claims, "roles"));
		String fingerprint = OAuthTokenRefresher.stateOf(claims).getEffectiveAccessFingerprint();
		if (fingerprint == null)
			session.removeAttribute("oauth.effectiveAccessFingerprint");
		else
			session.setAttribute("oauth.effectiveAccessFingerprint", fingerprint);
		session.setAttribute("oauth.accessSnapshotSet", Boolean.TRUE);
		session.setAttribute("surveyor.auth.type", OAUTH);
		OAuthSharedSession.link(session);
		AuditLogger.logSecurityEvent(name, AuditLogger.AuditAction.LOGIN, AuditLogger.getClientIpAddress(request),
				session.getId(), AuditLogger.AuditComponent.AUTHENTICATION_SSO, "User login");
		return new SurveyorUserPrincipal(name, roles, null);
	}

	@Override
	public boolean commit() throws LoginException
	{
		if (user == null)
			return false;
		subject.getPrincipals().add(user);
		for (String role : user.getRoles())
			subject.getPrincipals().add(new SurveyorRolePrincipal(role));
		committed = true;
		return true;
	}

	@Override
	public boolean abort() throws LoginException
	{
		if (user == null)
			return false;
		if (committed)
			logout();
		user = null;
		return true;
	}

	@Override
	public boolean logout() throws LoginException
	{
		subject.getPrincipals().removeIf(p -> p instanceof SurveyorUserPrincipal || p instanceof SurveyorRolePrincipal);
		user = null;
		committed = false;
		return true;
	}
}
