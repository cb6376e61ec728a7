package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.sl.surveyor.licensing.LicenseCapability;

/**
 * Sends HTTP POST requests to outside services and returns the response body.
 */
public final class RequestHandler
{
	private static final Logger logger = Logger.getLogger(RequestHandler.class);

	private RequestHandler()
	{
	}

	/**
	 * Posts the body (UTF-8) with the given request headers and returns the response body. An HTTPS
	 * server's certificate and host name are always checked, whatever trustAll says. Any failure,
	 * including a response status outside 2xx, is logged and gives null.
	 */
	public static String doPost(boolean trustAll, String body, String url, Map<String, String> headers)
	{
		try
		{
			return post(body, url, headers);
		}
		catch (Exception e)
		{
			logger.error("POST request to " + url + " failed: " + e.getMessage());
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
		Licensing.requireCapability(required);
		return post(body, url, headers);
	}

	private static String post(String body, String url, Map<String, String> headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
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
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(bytes);
			}
			int status = connection.getResponseCode();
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
			connection.disconnect();
		}
	}
}
