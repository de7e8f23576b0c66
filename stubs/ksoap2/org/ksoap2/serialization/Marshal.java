// Stand-in for ksoap2's Marshal: a small replacement written from this project's callers.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the content of a request value whose class was given to
 * SoapSerializationEnvelope.addMapping. The element itself is already open.
 */
public interface Marshal
{
	/**
	 * ksoap2's Marshal also declares readInstance and register; only writing is here.
	 */
	void writeInstance(SoapSerializationEnvelope envelope, XmlSerializer writer, Object instance) throws IOException;
}
