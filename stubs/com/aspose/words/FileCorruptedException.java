// Stand-in for com.aspose.words.FileCorruptedException (Aspose.Words, commercial, not served): the input is not a readable document.
package com.aspose.words;

public class FileCorruptedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FileCorruptedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
