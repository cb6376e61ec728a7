/*
 * Posts a UTF-8 body to a URL and reads the response as a UTF-8 string. Both public doPost forms
 * go through post, which builds the connection and, if asked, replaces the HTTPS certificate and
 * host checks for that one connection. post then sends the body with a fixed length and turns any
 * non-2xx status into an IOException. The four-argument form turns every failure into a logged
 * null; the five-argument form checks the licence first and lets IOExceptions reach the caller.
 */
package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.sl.surveyor.licensing.LicenseCapability;

/**
 * Sends HTTP POST requests to outside services and returns the response body.
 */
public final class RequestHandler
{
	private static final Logger logger = Logger.getLogger(RequestHandler.class);

	/**
	 * Accepts every server certificate chain without checking it; installed only by trustAll, on
	 * connections where the caller passed trustAll.
	 */
	private static final TrustManager ALL_TRUSTING_TRUST_MANAGER = new X509TrustManager()
	{
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType)
		{
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType)
		{
		}
	};

	/**
	 * Returns true for any host name, so a name mismatch with the certificate is accepted.
	 */
	private static final HostnameVerifier ALL_TRUSTING_HOSTNAME_VERIFIER = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			return true;
		}
	};

	private RequestHandler()
	{
	}

	/**
	 * Posts the body (UTF-8) with the given request headers and returns the response body. When
	 * trustAll is set, an HTTPS server's certificate and host name are not checked. Any failure,
	 * including a response status outside 2xx, is logged and gives null.
	 */
	public static String doPost(boolean trustAll, String body, String url, Map<String, String> headers)
	{
		try
		{
			return post(trustAll, body, url, headers);
		}
		catch (Exception e)
		{
			logger.error("POST request to " + url + " failed: " + e.getMessage());
			// The stack trace goes only to the debug level; the error line carries just the
			// message.
			logger.debug("", e);
			return null;
		}
	}

	/**
	 * Like the four-argument form, but the licence must grant the capability first
	 * (UnlicensedException otherwise), and failures are thrown to the caller.
	 */
	public static String doPost(boolean trustAll, String body, String url, Map<String, String> headers,
			LicenseCapability required) throws IOException
	{
		// Runs before any connection is opened, so a call it rejects sends nothing.
		Licensing.requireCapability(required);
		return post(trustAll, body, url, headers);
	}

	private static String post(boolean trustAll, String body, String url, Map<String, String> headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			// Plain http URLs ignore trustAll. The override is set on this connection only and
			// leaves the JVM-wide defaults unchanged.
			if (trustAll && connection instanceof HttpsURLConnection)
			{
				trustAll((HttpsURLConnection) connection);
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// A null body posts zero bytes.
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Must be set before getOutputStream connects. It fixes the Content-Length to the byte
			// count, e.g. 6 for "héllo", because é takes two bytes in UTF-8.
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(bytes);
			}
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 throws: 204 passes, while 404 or 500 ends here without
			// the error body being read.
			if (status < 200 || status >= 300)
			{
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
			}
			try (InputStream in = connection.getInputStream())
			{
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		finally
		{
			// Runs on every path, including the status exception, so the connection is released
			// even when the response is not read.
			connection.disconnect();
		}
	}

	private static void trustAll(HttpsURLConnection connection) throws IOException
	{
		try
		{
			// A fresh context is built for each call. Null key managers mean no client certificate
			// is sent, and a null SecureRandom uses the default source.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { ALL_TRUSTING_TRUST_MANAGER }, null);
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.setHostnameVerifier(ALL_TRUSTING_HOSTNAME_VERIFIER);
		}
		catch (Exception e)
		{
			// Wraps the checked JSSE exceptions so that post only declares IOException.
			throw new IOException("Unable to set the HTTPS trust manager: " + e.getMessage(), e);
		}
	}
}
