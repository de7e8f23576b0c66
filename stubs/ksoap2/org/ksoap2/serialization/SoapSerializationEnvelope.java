// Stand-in for ksoap2's SoapSerializationEnvelope: a small replacement written from this
// project's callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the request SoapObject as a SOAP 1.1 message and reads the reply body into a tree of
 * SoapObject (elements with child elements or a non-xsd xsi:type), String (xsi:type xsd:string),
 * SoapPrimitive (other text) and null (xsi:nil="true").
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
	/** When set, the method's properties are written in its namespace, as .NET services read them. */
	public boolean dotNet;

	private final Map<Class<?>, Object[]> mappings = new HashMap<Class<?>, Object[]>();
	private SoapObject bodyOut;
	private Object bodyIn;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	/** Values of that class are written with xsi:type namespace:name and their content by marshal. */
	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal)
	{
		mappings.put(clazz, new Object[] {namespace, name, marshal});
	}

	public void setOutputSoapObject(SoapObject soapObject)
	{
		bodyOut = soapObject;
	}

	/** The first child of the reply's body element, e.g. MethodResult in MethodResponse. */
	public Object getResponse()
	{
		// A Fault body comes back here as its first child, such as faultcode; ksoap2 reads a Fault
		// into a SoapFault, which getResponse throws.
		return ((SoapObject)bodyIn).getProperty(0);
	}

	public void write(XmlSerializer writer) throws IOException
	{
		writer.startDocument("utf-8", null);
		writer.setPrefix("soap", env);
		writer.setPrefix("xsi", xsi);
		writer.setPrefix("xsd", xsd);
		writer.startTag(env, "Envelope");
		// No Header element is written here, whereas ksoap2 writes an empty Header before the
		// Body.
		writer.startTag(env, "Body");
		writer.setPrefix(dotNet ? "" : "n0", bodyOut.getNamespace());
		writer.startTag(bodyOut.getNamespace(), bodyOut.getName());
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < bodyOut.getPropertyCount(); i++)
		{
			bodyOut.getPropertyInfo(i, info);
			// Parameters go out without xsi:type here; ksoap2, with implicitTypes unset as by
			// default, writes a type on each one.
			writeElement(writer, dotNet ? bodyOut.getNamespace() : "", info.name, info.value, false);
		}
		writer.endTag(bodyOut.getNamespace(), bodyOut.getName());
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
		writer.endDocument();
	}

	/**
	 * One element: xsi:nil for null, a mapped class through its Marshal, else the value's text,
	 * typed xsd:string when typed is set and the value is a String.
	 */
	public void writeElement(XmlSerializer writer, String namespace, String name, Object value, boolean typed) throws IOException
	{
		writer.startTag(namespace, name);
		Object[] mapping = value == null ? null : mappings.get(value.getClass());
		if (value == null)
		{
			writer.attribute(xsi, "nil", "true");
		}
		else if (mapping != null)
		{
			writer.attribute(xsi, "type", writer.getPrefix((String)mapping[0], true) + ":" + mapping[1]);
			((Marshal)mapping[2]).writeInstance(this, writer, value);
		}
		else
		{
			if (typed && value instanceof String)
			{
				writer.attribute(xsi, "type", writer.getPrefix(xsd, true) + ":string");
			}
			writer.text(value.toString());
		}
		writer.endTag(namespace, name);
	}

	/** Reads Envelope and Body; the body's first element becomes the reply. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parser.nextTag();
		bodyIn = read(parser);
	}

	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(xsi, "nil"));
		String type = parser.getAttributeValue(xsi, "type");
		String typeNamespace = null;
		if (type != null)
		{
			int colon = type.indexOf(':');
			typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
			type = type.substring(colon + 1);
		}
		SoapObject result = null;
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (result == null)
				{
					result = new SoapObject(namespace, name);
				}
				String child = parser.getName();
				result.addProperty(child, read(parser));
			}
			else if (parser.getEventType() == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
		}
		if (nil)
		{
			return null;
		}
		if (result != null)
		{
			return result;
		}
		if (type != null && !xsd.equals(typeNamespace))
		{
			return new SoapObject(namespace, name);
		}
		if ("string".equals(type))
		{
			return text.toString();
		}
		return new SoapPrimitive(text.toString());
	}
}
