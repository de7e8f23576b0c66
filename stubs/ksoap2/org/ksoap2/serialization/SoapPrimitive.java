// Stand-in for ksoap2's SoapPrimitive: a small replacement written from this project's callers.
package org.ksoap2.serialization;

/**
 * The text of a reply element that has no child elements and no xsd:string type.
 */
public class SoapPrimitive
{
	private final String value;

	/**
	 * ksoap2's constructor also takes a namespace and a name.
	 */
	public SoapPrimitive(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
}
