/*
 * A plain holder that keeps one reply's body stream together with its two lengths.
 */
package com.melrolia.C2DMProxy.WebService;

import java.io.InputStream;

/**
 * Receives a file reply from WebService.Execute: the unread body stream, the length of this reply
 * and the total length of the file.
 */
public class ResponseFile
{
	private InputStream m_streamFile = null;
	private long m_lLength = 0;
	private long m_lTotalLength = 0;
	
	/**
	 * Replaces all three values together; nothing is read from or closed on the stream here.
	 */
	public void SetFile(InputStream streamFile, long lLength, long lTotalLength)
	{
		m_streamFile = streamFile;
		m_lLength = lLength;
		m_lTotalLength = lTotalLength;
	}
}
