/*
 * Fetches a URL's body with GET or POST and carries cookies between calls on the same instance.
 * fetch gets a configured connection from openConnection, which sends the stored cookies as a
 * Cookie header. It then stores the response's Set-Cookie values for the next request and reads
 * the body line by line. interrupt, called from another thread, stops that read at the next line,
 * and fetch clears the flag when it starts. main wraps a single fetch for command-line use.
 */
package com.elratia.common.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpClientSession implements InterruptibleProcess
{
	/**
	 * Cookie name to value, filled by updateCookies and sent by openConnection; a later cookie
	 * with the same name replaces the earlier value.
	 */
	private Map<String, String> cookieMap;
	/**
	 * Besides decoding the response, openConnection sends this in three request headers.
	 */
	private String charset;
	private int lastStatus;

	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";

	public HttpClientSession()
	{
		super();

		cookieMap = new HashMap<String, String>();
	}

	private boolean interrupted = false;

	@Override
	public boolean wasInterrupted()
	{
		return interrupted;
	}

	@Override
	public boolean isInterruptible()
	{
		return true;
	}

	@Override
	public void interrupt()
	{
		interrupted = true;
	}

	public int getLastStatus()
	{
		return lastStatus;
	}

	public String fetch(URL url, String HTTPMode) throws IOException
	{
		// Because the flag is cleared here, an interrupt made before fetch starts is lost, and
		// lastStatus stays 0 if openConnection throws.
		this.interrupted = false;
		this.lastStatus = 0;

		HttpURLConnection urlConn = openConnection(url, HTTPMode);
		// Cookies from this response only affect later fetches, since this request's headers are
		// already set.
		updateCookies(urlConn);
		// Recorded before the body is read, so the status is still available if getInputStream
		// throws, as HttpURLConnection does for error statuses.
		lastStatus = urlConn.getResponseCode();
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();

		try
		{
			if (charset == null)
				in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			else
				in = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), charset));

			while (!interrupted)
			{
				String line = in.readLine();
				if (line == null) break;
				// readLine strips line endings, so a body of "a", newline, "b" comes back as "ab".
				sb.append(line);
			}
		}
		finally
		{
			// Clean up on the way out.
			try
			{
				in.close();
			}
			catch (Throwable t)
			{
				// Ignore any errors while cleaning up.
			}
		}

		return sb.toString();
	}

	private void updateCookies(HttpURLConnection con) throws IOException
	{
		// Header names are case-insensitive: some servers send "Set-cookie".
		List<String> cookieList = null;
		// If several header names match ignoring case, the last one iterated wins; the status
		// line's null key never matches.
		for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet())
		{
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) cookieList = header.getValue();
		}

		if (cookieList == null || cookieList.size() == 0) return;

		for (String cookieString : cookieList)
		{
			// Only the name=value part before the first ';' is kept. A cookie with no '=' removes
			// that name. For "a=b=c", "b=c" is stored.
			String[] pieces = cookieString.split(";");
			// A cookie string such as ";" splits to an empty array and is skipped.
			if (pieces.length == 0) continue;
			// The limit of 2 keeps an empty value, so "a=" stores a with an empty string rather
			// than removing it.
			pieces = pieces[0].split("=", 2);
			String key = null;
			String value = null;

			if (pieces.length == 0) continue;

			key = pieces[0];

			if (pieces.length > 1) value = pieces[1];

			if (value == null)
			{
				cookieMap.remove(key);
			}
			else
			{
				cookieMap.put(key, value);
			}
		}
	}

	public static void main(String[] args)
	{
		// args[0] is the URL and the optional args[1] is the mode, which defaults to GET.
		if (args == null || args.length < 1)
		{
			printHelp();
			return;
		}

		URL url = null;

		try
		{
			url = new URL(args[0]);
		}
		catch (MalformedURLException ex)
		{
			System.err.println("The URL " + args[0] + " doesn't appear to be valid.");
			System.err.println(ex.getClass().getName() + ": " + ex.getMessage());

			return;
		}

		String mode = HTTP_GET;
		if (args.length > 1) mode = args[1];

		HttpClientSession clientSession = new HttpClientSession();

		// An invalid mode throws IllegalArgumentException from openConnection, and this catch
		// prints it along with any other failure.
		try
		{
			System.out.println(clientSession.fetch(url, mode));
		}
		catch (Exception ex)
		{
			System.err.println("An error occurred while trying to perform the HTTP action.");
			ex.printStackTrace();
		}
	}

	public String getCharset()
	{
		return charset;
	}

	/**
	 * Set the character set used to retrieve data from the server. If not set, the platform default is used.
	 *
	 * @param charset the character set name, or null for the platform default
	 */
	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public static void printHelp()
	{
		System.out.println("Need 1 or more params: URL HttpMode [username password]");
		System.out.println("\tURL is the url to be retrieved.");
		System.out.println("\tHttpMode can be either GET (default) or POST.");
	}

	protected HttpURLConnection openConnection(URL url, String HTTPMode) throws IOException
	{
		if (url == null)
		{
			throw new NullPointerException("The URL passed in was null.");
		}

		if (HTTPMode == null)
		{
			throw new NullPointerException("The HttpMode passed in was null.");
		}

		boolean validMode = false; // assume false
		// Matching is exact and case-sensitive, so "get" is rejected.
		if (HTTPMode.equals(HTTP_POST)) validMode = true;
		if (HTTPMode.equals(HTTP_GET)) validMode = true;

		if (!validMode)
		{
			throw new IllegalArgumentException("The HTTP Mode " + HTTPMode + " is not valid. Try 'GET' or 'POST'.");
		}

		URLConnection urlConn = url.openConnection();

		// Try to set the character set we'll use to communicate.
		if (charset != null)
		{
			urlConn.setRequestProperty("Content-Type", "text/html; charset=" + charset);
			urlConn.setRequestProperty("Accept-Encoding", charset);
			urlConn.setRequestProperty("Accept-Charset", charset);
		}

		urlConn.setRequestProperty("Connection", "Keep-Alive");
		urlConn.setRequestProperty("Proxy-Connection", "Keep-Alive");
		urlConn.setRequestProperty("Cache-Control", "no-cache");

		// Add any cookies into the request headers
		StringBuilder sb = new StringBuilder();
		// Joins the stored cookies as "k1=v1; k2=v2" in HashMap order; with none stored, no Cookie
		// header is sent.
		for (Map.Entry<String, String> entry : cookieMap.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append("; ");
			}
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
		}
		if (sb.length() > 0)
		{
			urlConn.setRequestProperty("Cookie", sb.toString());
		}

		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);

		// Check that this is a http url connection before we proceed.
		if (urlConn instanceof HttpURLConnection)
		{
			HttpURLConnection httpConn = (HttpURLConnection) urlConn;
			httpConn.setRequestMethod(HTTPMode);
			// This static setter changes the default for every HttpURLConnection created later in
			// the JVM, not just this one.
			HttpURLConnection.setFollowRedirects(true); // default
			httpConn.setInstanceFollowRedirects(true); // default

			return httpConn;
		}

		throw new IOException("An invalid protocol was specified. Did not get a Http Connection");
	}

}
