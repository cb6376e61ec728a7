/*
 * Adapts an InputStream to the JavaMail DataSource interface by holding the whole content in
 * memory. Each getInputStream call returns a fresh stream over the same bytes.
 */
package com.sl.surveyor.publisher.repgen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only mail attachment source. The stream is read fully and closed in the constructor, so
 * the content can be read any number of times.
 */
public class AnaInputStreamDataSource implements DataSource
{
	private final byte[] content;
	private final String name;
	private final String contentType;

	public AnaInputStreamDataSource(InputStream in, String name, String contentType) throws IOException
	{
		this.name = name;
		this.contentType = contentType;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The loop stops at end of stream, where read returns -1. The finally block closes the
			// stream even when a read fails, and the IOException then reaches the caller.
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			content = out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(content);
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("The attachment " + name + " is read-only.");
	}

	@Override
	public String getContentType()
	{
		return contentType;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
