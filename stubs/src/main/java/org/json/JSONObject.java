/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). An ordered set of name/value members (type 1). Values are IJSONType: put/accumulate turn
 * String into JSONString, numbers and booleans into JSONLiteral, maps into JSONObject and
 * collections/arrays into JSONArray. Parses and writes real JSON text.
 */
package org.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject implements IJSONType
{
	private final Map<String, IJSONType> map = new LinkedHashMap<String, IJSONType>();

	public JSONObject()
	{
	}

	/** Parses JSON text; throws JSONException if it is not one well-formed object. */
	public JSONObject(String json)
	{
		Parser p = new Parser(json);
		IJSONType v = p.value();
		p.skipSpace();
		if (!(v instanceof JSONObject) || (p.pos < json.length()))
		{
			throw p.error("A JSON object text expected");
		}
		map.putAll(((JSONObject) v).map);
	}

	/** Members from the entries of a map (for example Properties); keys become strings. */
	public JSONObject(Map<?, ?> source)
	{
		for (Map.Entry<?, ?> e : source.entrySet())
		{
			if (e.getValue() != null)
			{
				map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
			}
		}
	}

	public int getJSONType()
	{
		return 1;
	}

	//================== changing members ==================

	/** Sets a member; a null value removes it. */
	public JSONObject put(String key, Object value)
	{
		checkKey(key);
		if (value == null)
		{
			map.remove(key);
		}
		else
		{
			map.put(key, wrap(value));
		}
		return this;
	}

	/**
	 * Adds a value under a key: the first value is stored as is, a second one turns the member into
	 * a JSONArray of both, later ones are appended to that array. A null value is ignored.
	 */
	public JSONObject accumulate(String key, Object value)
	{
		checkKey(key);
		if (value == null)
		{
			return this;
		}
		IJSONType v = wrap(value);
		IJSONType old = map.get(key);
		if (old == null)
		{
			map.put(key, v);
		}
		else if (old instanceof JSONArray)
		{
			((JSONArray) old).put(v);
		}
		else
		{
			JSONArray a = new JSONArray();
			a.put(old);
			a.put(v);
			map.put(key, a);
		}
		return this;
	}

	/** Removes a member and returns its value, or null if there was none. */
	public IJSONType remove(String key)
	{
		return map.remove(key);
	}

	/** Copies all members of another object into this one, replacing members of the same name. */
	public void merge(JSONObject other)
	{
		if (other != null)
		{
			map.putAll(other.map);
		}
	}

	//================== reading members ==================

	public boolean contains(String key)
	{
		return map.containsKey(key);
	}

	public Iterator<String> keys()
	{
		return map.keySet().iterator();
	}

	public int length()
	{
		return map.size();
	}

	public IJSONType get(String key)
	{
		IJSONType v = map.get(key);
		if (v == null)
		{
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return v;
	}

	public IJSONType opt(String key)
	{
		return (key == null) ? null : map.get(key);
	}

	/** Raw text of a string member; JSON text of any other member. */
	public String getString(String key)
	{
		return text(get(key));
	}

	public long getLong(String key)
	{
		Number n = JSONLiteral.toNumber(get(key));
		if (n == null)
		{
			throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
		}
		return n.longValue();
	}

	public JSONObject getJSONObject(String key)
	{
		IJSONType v = get(key);
		if (!(v instanceof JSONObject))
		{
			throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
		}
		return (JSONObject) v;
	}

	/** The array held by a member; a member holding a single other value gives a 1-element array. */
	public JSONArray getJSONArray(String key)
	{
		IJSONType v = get(key);
		if (v instanceof JSONArray)
		{
			return (JSONArray) v;
		}
		return new JSONArray().put(v);
	}

	/** The members of an object member as a map of their string values. */
	public HashMap<String, String> getHashMap(String key)
	{
		JSONObject o = getJSONObject(key);
		HashMap<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, IJSONType> e : o.map.entrySet())
		{
			result.put(e.getKey(), text(e.getValue()));
		}
		return result;
	}

	public String optString(String key)
	{
		return optString(key, "");
	}

	/** Raw text of a string member, JSON text of another member, def if absent or null. */
	public String optString(String key, String def)
	{
		IJSONType v = opt(key);
		if ((v == null) || (v == JSONLiteral.NULL))
		{
			return def;
		}
		return text(v);
	}

	public JSONObject optJSONObject(String key)
	{
		IJSONType v = opt(key);
		return (v instanceof JSONObject) ? (JSONObject) v : null;
	}

	public JSONArray optJSONArray(String key)
	{
		IJSONType v = opt(key);
		return (v instanceof JSONArray) ? (JSONArray) v : null;
	}

	public boolean optBoolean(String key)
	{
		return optBoolean(key, false);
	}

	/** A boolean member, or a string member "true"/"false" (any case); def otherwise. */
	public boolean optBoolean(String key, boolean def)
	{
		Boolean b = JSONLiteral.toBoolean(opt(key));
		return (b == null) ? def : b.booleanValue();
	}

	/** A number member, or a string member holding a number; def otherwise. */
	public long optLong(String key, long def)
	{
		Number n = JSONLiteral.toNumber(opt(key));
		return (n == null) ? def : n.longValue();
	}

	//================== JSON text ==================

	/** Compact JSON text. */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb, this, 0, 0);
		return sb.toString();
	}

	/** JSON text with each member on its own line, nested levels indented by indentFactor spaces. */
	public String toString(int indentFactor)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, this, indentFactor, 0);
		return sb.toString();
	}

	//================== shared helpers ==================

	private static void checkKey(String key)
	{
		if (key == null)
		{
			throw new JSONException("Null key.");
		}
	}

	/** Raw text of a string, JSON text of any other value. */
	static String text(IJSONType v)
	{
		return (v instanceof JSONString) ? ((JSONString) v).get() : v.toString();
	}

	/** The IJSONType for a Java value; null gives the JSON null. */
	static IJSONType wrap(Object value)
	{
		if (value == null)                  return JSONLiteral.NULL;
		if (value instanceof IJSONType)     return (IJSONType) value;
		if (value instanceof Boolean)       return ((Boolean) value).booleanValue() ? JSONLiteral.TRUE : JSONLiteral.FALSE;
		if (value instanceof Number)        return JSONLiteral.number((Number) value);
		if (value instanceof Map)           return new JSONObject((Map<?, ?>) value);
		if (value instanceof Collection)    return new JSONArray((Collection<?>) value);
		if (value.getClass().isArray())
		{
			JSONArray a = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++)
			{
				a.put(Array.get(value, i));
			}
			return a;
		}
		return new JSONString(value.toString());
	}

	/** Writes a value as JSON text; indentFactor 0 gives compact text. */
	static void write(StringBuilder sb, IJSONType v, int indentFactor, int indent)
	{
		if (v instanceof JSONObject)
		{
			Map<String, IJSONType> m = ((JSONObject) v).map;
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, IJSONType> e : m.entrySet())
			{
				if (!first) sb.append(',');
				first = false;
				newline(sb, indentFactor, indent + indentFactor);
				sb.append(quote(e.getKey())).append(':');
				if (indentFactor > 0) sb.append(' ');
				write(sb, e.getValue(), indentFactor, indent + indentFactor);
			}
			if (!m.isEmpty()) newline(sb, indentFactor, indent);
			sb.append('}');
		}
		else if (v instanceof JSONArray)
		{
			JSONArray a = (JSONArray) v;
			sb.append('[');
			for (int i = 0; i < a.length(); i++)
			{
				if (i > 0) sb.append(',');
				newline(sb, indentFactor, indent + indentFactor);
				write(sb, a.get(i), indentFactor, indent + indentFactor);
			}
			if (a.length() > 0) newline(sb, indentFactor, indent);
			sb.append(']');
		}
		else if (v instanceof JSONString)
		{
			sb.append(quote(((JSONString) v).get()));
		}
		else
		{
			sb.append(v.toString());
		}
	}

	private static void newline(StringBuilder sb, int indentFactor, int indent)
	{
		if (indentFactor > 0)
		{
			sb.append('\n');
			for (int i = 0; i < indent; i++) sb.append(' ');
		}
	}

	/** A string as a quoted JSON string. */
	static String quote(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"':  sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b");  break;
				case '\f': sb.append("\\f");  break;
				case '\n': sb.append("\\n");  break;
				case '\r': sb.append("\\r");  break;
				case '\t': sb.append("\\t");  break;
				default:
					if ((c < 0x20) || (c == '\u2028') || (c == '\u2029'))
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}

	/** Reads JSON text (RFC 8259) into IJSONType values. */
	static final class Parser
	{
		private final String s;
		int pos;

		Parser(String s)
		{
			if (s == null)
			{
				throw new JSONException("Null JSON text.");
			}
			this.s = s;
		}

		JSONException error(String message)
		{
			return new JSONException(message + " at character " + pos);
		}

		void skipSpace()
		{
			while ((pos < s.length()) && (" \t\r\n".indexOf(s.charAt(pos)) >= 0)) pos++;
		}

		private char next()
		{
			if (pos >= s.length()) throw error("Unexpected end of text");
			return s.charAt(pos++);
		}

		private void expect(char c)
		{
			skipSpace();
			if (next() != c) { pos--; throw error("Expected '" + c + "'"); }
		}

		IJSONType value()
		{
			skipSpace();
			if (pos >= s.length()) throw error("Unexpected end of text");
			char c = s.charAt(pos);
			switch (c)
			{
				case '{': return object();
				case '[': return array();
				case '"': return new JSONString(string());
				default:
					if (s.startsWith("true", pos))  { pos += 4; return JSONLiteral.TRUE;  }
					if (s.startsWith("false", pos)) { pos += 5; return JSONLiteral.FALSE; }
					if (s.startsWith("null", pos))  { pos += 4; return JSONLiteral.NULL;  }
					if ((c == '-') || ((c >= '0') && (c <= '9'))) return number();
					throw error("Unexpected character '" + c + "'");
			}
		}

		private JSONObject object()
		{
			JSONObject o = new JSONObject();
			expect('{');
			skipSpace();
			if ((pos < s.length()) && (s.charAt(pos) == '}')) { pos++; return o; }
			while (true)
			{
				skipSpace();
				if ((pos >= s.length()) || (s.charAt(pos) != '"')) throw error("Expected a quoted key");
				String key = string();
				expect(':');
				o.map.put(key, value());
				skipSpace();
				char c = next();
				if (c == '}') return o;
				if (c != ',') { pos--; throw error("Expected ',' or '}'"); }
			}
		}

		private JSONArray array()
		{
			JSONArray a = new JSONArray();
			expect('[');
			skipSpace();
			if ((pos < s.length()) && (s.charAt(pos) == ']')) { pos++; return a; }
			while (true)
			{
				a.put(value());
				skipSpace();
				char c = next();
				if (c == ']') return a;
				if (c != ',') { pos--; throw error("Expected ',' or ']'"); }
			}
		}

		private String string()
		{
			pos++;	// opening quote
			StringBuilder sb = new StringBuilder();
			while (true)
			{
				char c = next();
				if (c == '"') return sb.toString();
				if (c < 0x20) { pos--; throw error("Control character in string"); }
				if (c != '\\') { sb.append(c); continue; }
				c = next();
				switch (c)
				{
					case '"':  sb.append('"');  break;
					case '\\': sb.append('\\'); break;
					case '/':  sb.append('/');  break;
					case 'b':  sb.append('\b'); break;
					case 'f':  sb.append('\f'); break;
					case 'n':  sb.append('\n'); break;
					case 'r':  sb.append('\r'); break;
					case 't':  sb.append('\t'); break;
					case 'u':
						if (pos + 4 > s.length()) throw error("Bad unicode escape");
						try
						{
							sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						}
						catch (NumberFormatException e)
						{
							throw error("Bad unicode escape");
						}
						pos += 4;
						break;
					default:
						pos--;
						throw error("Bad escape '\\" + c + "'");
				}
			}
		}

		private JSONLiteral number()
		{
			int start = pos;
			if (s.charAt(pos) == '-') pos++;
			int digits = digits();
			if ((digits == 0) || ((digits > 1) && (s.charAt(pos - digits) == '0'))) throw error("Bad number");
			boolean integral = true;
			if ((pos < s.length()) && (s.charAt(pos) == '.'))
			{
				pos++;
				integral = false;
				if (digits() == 0) throw error("Bad number");
			}
			if ((pos < s.length()) && ((s.charAt(pos) == 'e') || (s.charAt(pos) == 'E')))
			{
				pos++;
				integral = false;
				if ((pos < s.length()) && ((s.charAt(pos) == '+') || (s.charAt(pos) == '-'))) pos++;
				if (digits() == 0) throw error("Bad number");
			}
			String text = s.substring(start, pos);
			if (integral)
			{
				BigInteger bi = new BigInteger(text);
				return JSONLiteral.number((bi.bitLength() < 64) ? (Number) Long.valueOf(bi.longValue()) : bi);
			}
			return JSONLiteral.number(new BigDecimal(text));
		}

		private int digits()
		{
			int n = 0;
			while ((pos < s.length()) && (s.charAt(pos) >= '0') && (s.charAt(pos) <= '9')) { pos++; n++; }
			return n;
		}
	}
}
