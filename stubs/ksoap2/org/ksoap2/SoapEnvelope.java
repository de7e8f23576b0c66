// Stand-in for ksoap2's SoapEnvelope: a small replacement written from this project's callers.
package org.ksoap2;

/**
 * The namespaces of a SOAP 1.1 message. Only SOAP 1.1 is written, so the version is not kept.
 */
public class SoapEnvelope
{
	public static final int VER11 = 110;

	public final String env = "http://schemas.xmlsoap.org/soap/envelope/";
	public final String xsi = "http://www.w3.org/2001/XMLSchema-instance";
	public final String xsd = "http://www.w3.org/2001/XMLSchema";

	/**
	 * The version is ignored here; ksoap2 keeps it and picks the namespaces by it.
	 */
	public SoapEnvelope(int version)
	{
	}
}
