// Stand-in for com.sl.security.OAuthAccessEvaluator of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

/** Fingerprints of the access (roles, permissions, groups) the sign-in service grants a user. */
public final class OAuthAccessEvaluator
{
	/** The claims whose values make up the access of a user. */
	static final String[] ACCESS_CLAIMS = { "role", "roles", "permissions", "groups" };

	private OAuthAccessEvaluator()
	{
	}

	/** Trimmed fingerprint; null or blank gives null. */
	public static String normalizeAccessFingerprint(String fp)
	{
		if (fp == null)
			return null;
		String t = fp.trim();
		return t.isEmpty() ? null : t;
	}

	/** "access:" and the SHA-256 (upper-case hex) of the sorted access claim values, or null when the claims hold none. */
	static String accessFingerprint(Map<?, ?> claims)
	{
		TreeSet<String> entries = new TreeSet<String>();
		for (String claim : ACCESS_CLAIMS)
		{
			for (String v : claimValues(claims, claim))
				entries.add(claim + "=" + v);
		}
		if (entries.isEmpty())
			return null;
		try
		{
			byte[] d = MessageDigest.getInstance("SHA-256").digest(String.join("\n", entries).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("access:");
			for (byte b : d)
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The values of a claim: a JSON array, or a string of values parted by blanks or commas. */
	static Collection<String> claimValues(Map<?, ?> claims, String claim)
	{
		TreeSet<String> ret = new TreeSet<String>();
		Object v = claims == null ? null : claims.get(claim);
		if (v instanceof Collection)
		{
			for (Object o : (Collection<?>) v)
			{
				if (o != null && !o.toString().trim().isEmpty())
					ret.add(o.toString().trim());
			}
		}
		else if (v != null)
		{
			for (String s : v.toString().split("[\\s,]+"))
			{
				if (!s.isEmpty())
					ret.add(s);
			}
		}
		return ret;
	}
}
