/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). Holds the values that are neither object, array nor string: a number (type 4), a boolean
 * (type 5) or null (type 6). toString() gives the JSON text of the value.
 */
package org.json;

import java.math.BigDecimal;

public final class JSONLiteral implements IJSONType
{
	static final JSONLiteral NULL = new JSONLiteral(null);
	static final JSONLiteral TRUE = new JSONLiteral(Boolean.TRUE);
	static final JSONLiteral FALSE = new JSONLiteral(Boolean.FALSE);

	private final Object value;	// Number, Boolean or null

	private JSONLiteral(Object value)
	{
		this.value = value;
	}

	static JSONLiteral number(Number n)
	{
		if (((n instanceof Double) && (((Double) n).isNaN() || ((Double) n).isInfinite()))
				|| ((n instanceof Float) && (((Float) n).isNaN() || ((Float) n).isInfinite())))
		{
			throw new JSONException("JSON does not allow non-finite numbers: " + n);
		}
		return new JSONLiteral(n);
	}

	/** Number value of a number, or of a string holding one; null otherwise. */
	static Number toNumber(IJSONType v)
	{
		if ((v instanceof JSONLiteral) && (((JSONLiteral) v).value instanceof Number))
		{
			return (Number) ((JSONLiteral) v).value;
		}
		if (v instanceof JSONString)
		{
			try
			{
				return new BigDecimal(((JSONString) v).get().trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	/** Boolean value of a boolean, or of the string "true"/"false" in any case; null otherwise. */
	static Boolean toBoolean(IJSONType v)
	{
		if ((v instanceof JSONLiteral) && (((JSONLiteral) v).value instanceof Boolean))
		{
			return (Boolean) ((JSONLiteral) v).value;
		}
		if (v instanceof JSONString)
		{
			String s = ((JSONString) v).get();
			if ("true".equalsIgnoreCase(s))  return Boolean.TRUE;
			if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
		}
		return null;
	}

	public int getJSONType()
	{
		if (value instanceof Number)  return 4;
		if (value instanceof Boolean) return 5;
		return 6;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
