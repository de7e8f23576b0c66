/*
 * Serialises a dictionary array for ksoap2 requests by wrapping each key and value pair in its own
 * element, written through the envelope.
 */
package com.melrolia.C2DMProxy.WebService;

import com.melrolia.C2DMProxy.Services.DictionaryEntry;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a DictionaryEntry[] as one DictionaryEntry child per entry holding Key and Value, typed
 * xsd:string when they are strings, in the namespace of the array element.
 */
public class MarshalDictionartEntry implements Marshal
{
	public void writeInstance(SoapSerializationEnvelope objEnvelope, XmlSerializer objWriter, Object objInstance) throws IOException
	{
		DictionaryEntry<?, ?>[] aryEntry = (DictionaryEntry<?, ?>[])objInstance;
		// Read once, before any child is opened, so every entry and its Key and Value use the
		// array element's namespace rather than a child's.
		String strNamespace = objWriter.getNamespace();
		// Entries are written in array order; an empty array yields no children.
		for (int i = 0; i < aryEntry.length; i++)
		{
			objWriter.startTag(strNamespace, "DictionaryEntry");
			objEnvelope.writeElement(objWriter, strNamespace, "Key", aryEntry[i].GetKey(), true);
			objEnvelope.writeElement(objWriter, strNamespace, "Value", aryEntry[i].GetValue(), true);
			objWriter.endTag(strNamespace, "DictionaryEntry");
		}
	}
}
