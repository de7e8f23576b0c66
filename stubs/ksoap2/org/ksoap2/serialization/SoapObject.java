// Stand-in for ksoap2's SoapObject: a small replacement written from this project's callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with ordered, named properties: a request's method element or a complex reply
 * element. Values are SoapObject, SoapPrimitive, String, null or what a caller added.
 */
public class SoapObject
{
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public void addProperty(String name, Object value)
	{
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		properties.add(info);
	}

	public int getPropertyCount()
	{
		return properties.size();
	}

	public Object getProperty(int index)
	{
		return properties.get(index).value;
	}

	/** The first property of that name, or null when there is none. */
	public Object getProperty(String name)
	{
		for (PropertyInfo info : properties)
		{
			if (info.name.equals(name))
			{
				return info.value;
			}
		}
		// A missing name gives null in this stub, unlike ksoap2, which throws a RuntimeException.
		return null;
	}

	public void getPropertyInfo(int index, PropertyInfo info)
	{
		info.name = properties.get(index).name;
		info.value = properties.get(index).value;
	}
}
