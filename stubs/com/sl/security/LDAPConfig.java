// Stand-in for com.sl.security.LDAPConfig of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The directory settings of ldap.properties in the app home. Keys: use_SSL ("true" enables the
 * trust store below), ssl_trust_file, ssl_trust_password.
 */
public class LDAPConfig
{
	private static final Logger logger = Logger.getLogger(LDAPConfig.class);

	private final Properties props;

	private LDAPConfig(Properties props)
	{
		this.props = props;
	}

	/** The settings as the file holds them now (empty without the file). */
	public static LDAPConfig getInstance()
	{
		return new LDAPConfig(load("ldap.properties"));
	}

	static Properties load(String fileName)
	{
		Properties p = new Properties();
		File f = XmlFile.inAppHome(fileName);
		if (f != null && f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
			catch (IOException e)
			{
				logger.error("Cannot read " + f, e);
			}
		}
		return p;
	}

	public String getUse_SSL()
	{
		return value("use_SSL");
	}

	public String getSSLTrustFile()
	{
		return value("ssl_trust_file");
	}

	public String getSSLTrustPassword()
	{
		return value("ssl_trust_password");
	}

	private String value(String key)
	{
		String v = props.getProperty(key);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}
}
