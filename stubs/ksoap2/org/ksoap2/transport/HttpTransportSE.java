// Stand-in for ksoap2's HttpTransportSE: a small replacement written from this project's callers.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts an envelope to url over HTTP as text/xml with a SOAPAction header and reads the reply
 * into it. A timeout of 0 waits without limit.
 */
public class HttpTransportSE
{
	protected String url;
	protected int timeout;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		// For an HTTP status of 400 or more, getInputStream throws an IOException, so a fault
		// reply never reaches parse here; ksoap2-android reads the connection's error stream
		// instead and parses the fault from it.
		InputStream stream = send(soapAction, envelope).getInputStream();
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, null);
			envelope.parse(parser);
		}
		finally
		{
			stream.close();
		}
	}

	/** Writes the request and returns the connection, whose reply is not yet read. */
	protected HttpURLConnection send(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlSerializer writer = XmlPullParserFactory.newInstance().newSerializer();
		writer.setOutput(body, "utf-8");
		envelope.write(writer);
		writer.flush();

		HttpURLConnection connection = openConnection(soapAction);
		connection.setFixedLengthStreamingMode(body.size());
		OutputStream output = connection.getOutputStream();
		body.writeTo(output);
		output.close();
		return connection;
	}

	protected HttpURLConnection openConnection(String soapAction) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		return connection;
	}
}
