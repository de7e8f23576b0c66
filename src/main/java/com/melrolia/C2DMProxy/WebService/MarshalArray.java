/*
 * Serialises array values for ksoap2 requests by writing each element in turn through the
 * envelope, so the array element holds only its items.
 */
package com.melrolia.C2DMProxy.WebService;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a String[] or Long[] as one child per item, named after the item type in lower case
 * ("string", "long"), in the namespace of the array element.
 */
public class MarshalArray implements Marshal
{
	public void writeInstance(SoapSerializationEnvelope objEnvelope, XmlSerializer objWriter, Object objInstance) throws IOException
	{
		// Only object arrays fit this cast: String[] gives items named "string", while a primitive
		// long[] would throw ClassCastException.
		Object[] aryItem = (Object[])objInstance;
		String strItemName = objInstance.getClass().getComponentType().getSimpleName().toLowerCase();
		// An empty array writes no children.
		for (int i = 0; i < aryItem.length; i++)
		{
			objEnvelope.writeElement(objWriter, objWriter.getNamespace(), strItemName, aryItem[i], false);
		}
	}
}
