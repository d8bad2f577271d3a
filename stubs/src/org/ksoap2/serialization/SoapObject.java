/*
 * Small replacement for the ksoap2 SOAP client (no registry here serves it): an element with its
 * child values in order. A child is either a SoapObject or the text of a leaf element.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject
{
	private final String namespace;
	private final String name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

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

	/**
	 * Unlike ksoap2's SoapObject, there is no addProperty(name, value).
	 */
	public void addProperty(PropertyInfo property)
	{
		properties.add(property);
	}

	public int getPropertyCount()
	{
		return properties.size();
	}

	public Object getProperty(int index)
	{
		return properties.get(index).getValue();
	}

	PropertyInfo getPropertyInfo(int index)
	{
		return properties.get(index);
	}
}
