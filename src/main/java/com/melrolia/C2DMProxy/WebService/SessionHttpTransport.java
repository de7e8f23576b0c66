/*
 * Adds cookie sessions and file replies to ksoap2's HTTP transport. openConnection puts the
 * current session cookie and the added headers on every request. call and CallForResponse then
 * read the reply's Set-Cookie headers, so the next request continues the session. CallForResponse
 * also records whether the reply is an attachment and its lengths, which the getters return until
 * the next CallForResponse.
 */
package com.melrolia.C2DMProxy.WebService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HTTP transport that sends the session cookie and the added headers with each call, and takes the
 * cookies of the reply as the new session id ("name=value;" for each Set-Cookie).
 */
public class SessionHttpTransport extends HttpTransportSE
{
	private String m_strSessionID = "";
	private List<String[]> m_lsHeader = new ArrayList<String[]>();
	/**
	 * The connection opened by the latest openConnection, kept so call can read its cookies after
	 * ksoap2 finishes.
	 */
	private HttpURLConnection m_objConnection = null;
	private boolean m_blHasAttachment = false;
	private long m_lResponseLength = 0;
	private long m_lTotalLength = 0;
	
	public SessionHttpTransport(String strURL)
	{
		super(strURL);
	}
	
	public void SetSessionID(String strSessionID)
	{
		m_strSessionID = strSessionID;
	}
	
	public String GetSessionID()
	{
		return m_strSessionID;
	}
	
	public void AddHeader(String strKey, String strValue)
	{
		// Headers are applied in the order added; since setRequestProperty replaces, a later
		// header with the same key wins.
		m_lsHeader.add(new String[] {strKey, strValue});
	}
	
	public void SetTimeout(int iTimeout)
	{
		timeout = iTimeout;
	}
	
	@Override
	protected HttpURLConnection openConnection(String strSoapAction) throws IOException
	{
		m_objConnection = super.openConnection(strSoapAction);
		// An empty session id sends no Cookie header.
		if (!"".equals(m_strSessionID))
		{
			m_objConnection.setRequestProperty("Cookie", m_strSessionID);
		}
		for (int i = 0; i < m_lsHeader.size(); i++)
		{
			m_objConnection.setRequestProperty(m_lsHeader.get(i)[0], m_lsHeader.get(i)[1]);
		}
		return m_objConnection;
	}
	
	@Override
	public void call(String strSoapAction, SoapSerializationEnvelope objEnvelope) throws IOException, XmlPullParserException
	{
		super.call(strSoapAction, objEnvelope);
		ReadSessionID(m_objConnection);
	}
	
	/**
	 * Sends the request and returns the reply body unread. A reply that is not text/xml is an
	 * attachment; its total length comes from Content-Range ("bytes a-b/total") when given.
	 */
	public InputStream CallForResponse(String strSoapAction, SoapSerializationEnvelope objEnvelope) throws IOException, XmlPullParserException
	{
		HttpURLConnection objConnection = send(strSoapAction, objEnvelope);
		// getInputStream sends the request and throws on an error status, so a failed call leaves
		// the session id and lengths unchanged.
		InputStream streamResponse = objConnection.getInputStream();
		ReadSessionID(objConnection);
		String strType = objConnection.getContentType();
		m_blHasAttachment = strType != null && !strType.toLowerCase().startsWith("text/xml");
		// getContentLengthLong returns -1 when the length is unknown.
		m_lResponseLength = objConnection.getContentLengthLong();
		String strRange = objConnection.getHeaderField("Content-Range");
		// For example, "bytes 0-999/5000" gives a total of 5000 while the response length is 1000;
		// without the header, both values are the same.
		m_lTotalLength = strRange != null ? Long.parseLong(strRange.substring(strRange.indexOf('/') + 1).trim()) : m_lResponseLength;
		return streamResponse;
	}
	
	public boolean HasAttachment()
	{
		return m_blHasAttachment;
	}
	
	public long GetResponseLength()
	{
		return m_lResponseLength;
	}
	
	public long GetTotalLength()
	{
		return m_lTotalLength;
	}
	
	private void ReadSessionID(HttpURLConnection objConnection)
	{
		String strCookie = "";
		for (int i = 0; objConnection.getHeaderField(i) != null; i++)
		{
			if ("Set-Cookie".equalsIgnoreCase(objConnection.getHeaderFieldKey(i)))
			{
				// Keeps only the name=value part of each cookie: "sid=abc; path=/" and "lang=en"
				// give "sid=abc;lang=en;".
				strCookie += objConnection.getHeaderField(i).split(";")[0].trim() + ";";
			}
		}
		// A reply without cookies keeps the previous session id.
		if (!"".equals(strCookie))
		{
			m_strSessionID = strCookie;
		}
	}
}
