/*
 * Turns an EmailServer into JavaMail objects. getMailSession maps its settings to SMTP session
 * properties and an authenticator. buildMimeMessage wraps such a session in an addressed message,
 * which the caller completes and sends.
 */
package com.sl.surveyor.email;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mail sessions and messages for the configured SMTP server.
 */
public final class EmailUtils
{
	private EmailUtils()
	{
	}

	/**
	 * A session that sends through the server, logging in when the server has a user.
	 */
	public static Session getMailSession(final EmailServer server)
	{
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		// Properties cannot hold null values, so a missing host becomes an empty string.
		props.setProperty("mail.smtp.host", server.getHost() == null ? "" : server.getHost());
		props.setProperty("mail.smtp.port", Integer.toString(server.getPort()));
		props.setProperty("mail.smtp.starttls.enable", Boolean.toString(server.isStartTls()));
		props.setProperty("mail.smtp.ssl.enable", Boolean.toString(server.isSsl()));
		if (server.getFrom() != null)
		{
			props.setProperty("mail.from", server.getFrom());
		}
		// Authentication is turned on only for a non-empty user; a null or empty user gives a
		// session without an authenticator.
		boolean auth = server.getUser() != null && server.getUser().length() > 0;
		props.setProperty("mail.smtp.auth", Boolean.toString(auth));
		if (!auth)
		{
			return Session.getInstance(props);
		}
		return Session.getInstance(props, new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				// Reads the credentials from the server whenever the session asks for them; the
				// server's fields are final.
				return new PasswordAuthentication(server.getUser(), server.getPassword());
			}
		});
	}

	/**
	 * A message in a session of the server, from the server's sender to the recipients, dated now.
	 * The caller sets subject and content; Transport.send uses the message's session.
	 */
	public static MimeMessage buildMimeMessage(EmailServer server, List<String> recipients) throws MessagingException
	{
		MimeMessage message = new MimeMessage(getMailSession(server));
		if (server.getFrom() != null)
		{
			message.setFrom(new InternetAddress(server.getFrom()));
		}
		else
		{
			// With no configured sender, the no-argument setFrom lets JavaMail take the session's
			// default local address.
			message.setFrom();
		}
		for (String recipient : recipients)
		{
			// Null and blank recipients are skipped and the rest are trimmed, so an empty or
			// all-blank list gives a message with no TO address.
			if (recipient != null && recipient.trim().length() > 0)
			{
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient.trim()));
			}
		}
		message.setSentDate(new Date());
		return message;
	}
}
