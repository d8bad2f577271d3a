/*
 * Small replacement for the ksoap2 SOAP client (no registry here serves it): one named value of a
 * request.
 */
package org.ksoap2.serialization;

public class PropertyInfo
{
	private String name;
	private Object value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/** Values are written as text with no type, as a .NET service reads them. */
	public void setType(Object type)
	{
	}
}
