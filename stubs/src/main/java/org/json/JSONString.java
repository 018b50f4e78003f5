/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). A string value (type 3); get() and toString() give the raw text.
 */
package org.json;

public class JSONString implements IJSONType
{
	private final String value;

	public JSONString(String value)
	{
		this.value = value;
	}

	public String get()
	{
		return value;
	}

	public int getJSONType()
	{
		return 3;
	}

	public String toString()
	{
		return value;
	}
}
