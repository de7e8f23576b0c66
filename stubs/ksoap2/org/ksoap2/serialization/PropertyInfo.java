// Stand-in for ksoap2's PropertyInfo: a small replacement written from this project's callers.
package org.ksoap2.serialization;

/**
 * One named property of a SoapObject.
 */
public class PropertyInfo
{
	/**
	 * Only name and value here; ksoap2's PropertyInfo also carries type and namespace.
	 */
	public String name;
	public Object value;
}
