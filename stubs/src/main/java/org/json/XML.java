/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). Converts between XML text and JSONObject; parsing is done by the JDK's DOM parser.
 * In JSON form, attributes and child elements of an element are its members, repeated names
 * become a JSONArray, an element with text only becomes a JSONString, and the text of an element
 * that also has attributes or children is kept under the member "_reserved_content".
 */
package org.json;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XML
{
	private static final String CONTENT = "_reserved_content";

	/** Parses XML text into an object whose one member is named after the root element. */
	public static JSONObject toJSONObject(String xml)
	{
		Document doc;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setCoalescing(true);
			f.setIgnoringComments(true);
			// a DOCTYPE is skipped, not fetched
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()
			{
				public void fatalError(SAXParseException x) throws SAXException
				{
					throw x;
				}
			});
			doc = b.parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			throw new JSONException("Bad XML text: " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		JSONObject result = new JSONObject();
		result.put(root.getNodeName(), element(root));
		return result;
	}

	private static IJSONType element(Element e)
	{
		JSONObject o = new JSONObject();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node a = attrs.item(i);
			o.accumulate(a.getNodeName(), a.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				o.accumulate(n.getNodeName(), element((Element) n));
			}
			else if ((n.getNodeType() == Node.TEXT_NODE) || (n.getNodeType() == Node.CDATA_SECTION_NODE))
			{
				text.append(n.getNodeValue());
			}
		}
		String s = text.toString().trim();
		if (o.length() == 0)
		{
			return new JSONString(s);
		}
		if (s.length() > 0)
		{
			o.accumulate(CONTENT, s);
		}
		return o;
	}

	/**
	 * Writes the members of an object as elements named prefix:member. With a tagName they are
	 * wrapped in &lt;prefix:tagName xmlns:prefix="nsURI"&gt;; without one only the members are written.
	 */
	public static String toString(JSONObject o, String tagName, String prefix, String nsURI)
	{
		String p = ((prefix == null) || (prefix.length() == 0)) ? "" : prefix + ":";
		StringBuilder sb = new StringBuilder();
		if (tagName != null)
		{
			sb.append('<').append(p).append(tagName);
			if (nsURI != null)
			{
				sb.append(" xmlns").append(p.length() == 0 ? "" : ":" + prefix);
				sb.append("=\"").append(escape(nsURI)).append('"');
			}
			sb.append('>');
		}
		members(sb, o, p);
		if (tagName != null)
		{
			sb.append("</").append(p).append(tagName).append('>');
		}
		return sb.toString();
	}

	/** Writes a value as XML: object members as elements, array elements as &lt;array&gt;, other values as text. */
	public static String toString(IJSONType v)
	{
		StringBuilder sb = new StringBuilder();
		if (v instanceof JSONArray)
		{
			element(sb, "array", v, "");
		}
		else
		{
			content(sb, v, "");
		}
		return sb.toString();
	}

	private static void members(StringBuilder sb, JSONObject o, String p)
	{
		for (Iterator<String> it = o.keys(); it.hasNext(); )
		{
			String key = it.next();
			IJSONType v = o.opt(key);
			if (CONTENT.equals(key))
			{
				if (v instanceof JSONArray)
				{
					JSONArray a = (JSONArray) v;
					for (int i = 0; i < a.length(); i++) content(sb, a.get(i), p);
				}
				else
				{
					content(sb, v, p);
				}
			}
			else
			{
				element(sb, p + key, v, p);
			}
		}
	}

	private static void element(StringBuilder sb, String name, IJSONType v, String p)
	{
		if (v instanceof JSONArray)
		{
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) element(sb, name, a.get(i), p);
			return;
		}
		sb.append('<').append(name).append('>');
		content(sb, v, p);
		sb.append("</").append(name).append('>');
	}

	private static void content(StringBuilder sb, IJSONType v, String p)
	{
		if (v instanceof JSONObject)
		{
			members(sb, (JSONObject) v, p);
		}
		else if (v instanceof JSONArray)
		{
			element(sb, p + "array", v, p);
		}
		else if (v != null)
		{
			sb.append(escape(JSONObject.text(v)));
		}
	}

	private static String escape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
}
