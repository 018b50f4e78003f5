/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). An ordered list of values (type 2); elements are turned into IJSONType as JSONObject.put does.
 */
package org.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray implements IJSONType
{
	private final List<IJSONType> list = new ArrayList<IJSONType>();

	public JSONArray()
	{
	}

	public JSONArray(Collection<?> source)
	{
		for (Object o : source)
		{
			put(o);
		}
	}

	public int getJSONType()
	{
		return 2;
	}

	/** Appends a value; null is stored as the JSON null. */
	public JSONArray put(Object value)
	{
		list.add(JSONObject.wrap(value));
		return this;
	}

	public int length()
	{
		return list.size();
	}

	public IJSONType get(int index)
	{
		if ((index < 0) || (index >= list.size()))
		{
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return list.get(index);
	}

	/** Raw text of a string element; JSON text of any other element. */
	public String getString(int index)
	{
		return JSONObject.text(get(index));
	}

	public JSONObject getJSONObject(int index)
	{
		IJSONType v = get(index);
		if (!(v instanceof JSONObject))
		{
			throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
		}
		return (JSONObject) v;
	}

	public JSONObject optJSONObject(int index)
	{
		if ((index < 0) || (index >= list.size()))
		{
			return null;
		}
		IJSONType v = list.get(index);
		return (v instanceof JSONObject) ? (JSONObject) v : null;
	}

	/** Compact JSON text. */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this, 0, 0);
		return sb.toString();
	}
}
