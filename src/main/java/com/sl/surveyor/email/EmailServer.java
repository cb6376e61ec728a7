/*
 * Immutable holder for the outgoing SMTP server's settings, read by EmailUtils to build sessions
 * and messages.
 */
package com.sl.surveyor.email;

/**
 * The SMTP server the application sends mail through, as configured in the mail.server.* keys.
 * The password is held decrypted. Mail is sent only when the server is enabled, which needs a
 * host.
 */
public class EmailServer
{
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final String from;
	private final boolean startTls;
	private final boolean ssl;
	/**
	 * The configured switch; isEnabled also needs a non-blank host.
	 */
	private final boolean enabled;

	public EmailServer(String host, int port, String user, String password, String from, boolean startTls,
			boolean ssl, boolean enabled)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.from = from;
		this.startTls = startTls;
		this.ssl = ssl;
		this.enabled = enabled;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * The login user, or null when the server needs no authentication.
	 */
	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * The sender address of outgoing mail, or null.
	 */
	public String getFrom()
	{
		return from;
	}

	public boolean isStartTls()
	{
		return startTls;
	}

	public boolean isSsl()
	{
		return ssl;
	}

	public boolean isEnabled()
	{
		// A host that is null, empty or only spaces disables sending even with the flag set; for
		// example, enabled true with host " " gives false.
		return enabled && host != null && host.trim().length() > 0;
	}

	@Override
	public String toString()
	{
		// Leaves out the password; for example user "u", host "h" and port 25 give "u@h:25", and a
		// null user gives "h:25".
		return (user == null ? "" : user + "@") + host + ":" + port;
	}
}
