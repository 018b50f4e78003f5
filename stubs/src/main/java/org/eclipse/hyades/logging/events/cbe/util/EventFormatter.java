// Stand-in for org.eclipse.hyades.logging.events.cbe.util.EventFormatter (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. Writes a Common Base Event as CBE XML and reads one back:
// <CommonBaseEvent creationTime=".." msg=".." severity=".." version="1.0.1" ..>
//   <extendedDataElements name=".." type="string"><values>..</values></extendedDataElements>
//   <sourceComponentId component=".." componentType=".." location=".." ../>
//   <msgDataElement><msgCatalogTokens value=".."/><msgId>..</msgId></msgDataElement>
//   <situation categoryName="ReportSituation"><situationType xsi:type="ReportSituation" ../></situation>
// </CommonBaseEvent>
// Elements other than these are ignored on reading.
package org.eclipse.hyades.logging.events.cbe.util;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.FormattingException;
import org.eclipse.hyades.logging.events.cbe.MsgDataElement;
import org.eclipse.hyades.logging.events.cbe.ReportSituation;
import org.eclipse.hyades.logging.events.cbe.Situation;
import org.eclipse.hyades.logging.events.cbe.SituationType;
import org.eclipse.hyades.logging.events.cbe.impl.ExtendedDataElementImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class EventFormatter {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private EventFormatter() {
	}

	/** The event as one CBE XML element (no XML declaration); null for a null event. */
	public static String toCanonicalXMLString(CommonBaseEvent event) {
		if (event == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(512);
		Situation situation = event.getSituation();
		SituationType situationType = situation == null ? null : situation.getSituationType();
		sb.append("<CommonBaseEvent");
		if (situationType != null) {
			attribute(sb, "xmlns:xsi", XSI);
		}
		attributes(sb, event.getAttributeMap());
		sb.append('>');
		for (Iterator<?> it = event.getExtendedDataElements().iterator(); it.hasNext();) {
			ExtendedDataElementImpl element = (ExtendedDataElementImpl) it.next();
			sb.append("<extendedDataElements");
			attribute(sb, "name", element.getName());
			attribute(sb, "type", element.getType());
			sb.append('>');
			for (String value : element.getValues()) {
				sb.append("<values>").append(escape(value)).append("</values>");
			}
			sb.append("</extendedDataElements>");
		}
		ComponentIdentification source = event.getSourceComponentId();
		if (source != null) {
			sb.append("<sourceComponentId");
			attributes(sb, source.getAttributeMap());
			sb.append("/>");
		}
		MsgDataElement msgData = event.getMsgDataElement();
		if (msgData != null) {
			sb.append("<msgDataElement");
			attributes(sb, msgData.getAttributeMap());
			sb.append('>');
			String[] tokens = msgData.getMsgCatalogTokensAsStrings();
			for (int i = 0; tokens != null && i < tokens.length; i++) {
				sb.append("<msgCatalogTokens");
				attribute(sb, "value", tokens[i]);
				sb.append("/>");
			}
			for (Map.Entry<String, String> field : msgData.getFieldMap().entrySet()) {
				sb.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
						.append("</").append(field.getKey()).append('>');
			}
			sb.append("</msgDataElement>");
		}
		if (situation != null) {
			sb.append("<situation");
			attribute(sb, "categoryName", situation.getCategoryName());
			sb.append('>');
			if (situationType != null) {
				sb.append("<situationType");
				attribute(sb, "xsi:type", situationType.getTypeName());
				attributes(sb, situationType.getAttributeMap());
				sb.append("/>");
			}
			sb.append("</situation>");
		}
		sb.append("</CommonBaseEvent>");
		return sb.toString();
	}

	/**
	 * Reads one event from CBE XML (root element CommonBaseEvent, with or without a namespace).
	 * With validate, the event must also carry creationTime, sourceComponentId and situation.
	 */
	public static CommonBaseEvent eventFromCanonicalXML(String xml, boolean validate) throws FormattingException {
		if (xml == null) {
			throw new FormattingException("No XML given");
		}
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new FormattingException("Not well-formed XML: " + e.getMessage(), e);
		}
		if (!"CommonBaseEvent".equals(name(root))) {
			throw new FormattingException("Root element is " + root.getNodeName() + ", not CommonBaseEvent");
		}
		CommonBaseEvent event = new CommonBaseEvent();
		readAttributes(root, event.getAttributeMap());
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			String name = name(child);
			if ("extendedDataElements".equals(name)) {
				ExtendedDataElementImpl element = new ExtendedDataElementImpl();
				element.setName(child.getAttribute("name"));
				if (child.hasAttribute("type")) {
					element.setType(child.getAttribute("type"));
				}
				for (Node v = child.getFirstChild(); v != null; v = v.getNextSibling()) {
					if (v instanceof Element && "values".equals(name(v))) {
						element.getValues().add(v.getTextContent());
					}
				}
				event.addExtendedDataElement(element);
			} else if ("sourceComponentId".equals(name)) {
				ComponentIdentification source = new ComponentIdentification();
				readAttributes(child, source.getAttributeMap());
				event.setSourceComponentId(source);
			} else if ("msgDataElement".equals(name)) {
				MsgDataElement msgData = new MsgDataElement();
				readAttributes(child, msgData.getAttributeMap());
				for (Node f = child.getFirstChild(); f != null; f = f.getNextSibling()) {
					if (f instanceof Element) {
						if ("msgCatalogTokens".equals(name(f))) {
							msgData.addMsgCatalogTokenAsString(((Element) f).getAttribute("value"));
						} else {
							msgData.getFieldMap().put(name(f), f.getTextContent());
						}
					}
				}
				event.setMsgDataElement(msgData);
			} else if ("situation".equals(name)) {
				Situation situation = new Situation();
				if (child.hasAttribute("categoryName")) {
					situation.setCategoryName(child.getAttribute("categoryName"));
				}
				for (Node t = child.getFirstChild(); t != null; t = t.getNextSibling()) {
					if (t instanceof Element && "situationType".equals(name(t))) {
						String type = ((Element) t).getAttributeNS(XSI, "type");
						type = type.substring(type.indexOf(':') + 1);
						// Any type other than ReportSituation becomes a plain SituationType
						// holding only its name and attributes, unlike the library, which has a
						// class of its own for each CBE 1.0.1 situation type, such as
						// StartSituation or StopSituation.
						SituationType situationType = "ReportSituation".equals(type) ? new ReportSituation() : new SituationType(type);
						readAttributes((Element) t, situationType.getAttributeMap());
						situation.setSituationType(situationType);
					}
				}
				event.setSituation(situation);
			}
		}
		// With validate, this stub checks only that creationTime, sourceComponentId and situation
		// are present and that creationTime parses. The library's validation also checks other CBE
		// rules, such as severity lying between 0 and 70.
		if (validate) {
			if (event.getCreationTime() == null || event.getSourceComponentId() == null || event.getSituation() == null) {
				throw new FormattingException("A Common Base Event needs creationTime, sourceComponentId and situation");
			}
			try {
				event.getCreationTimeAsLong();
			} catch (RuntimeException e) {
				throw new FormattingException("Bad creationTime " + event.getCreationTime(), e);
			}
		}
		return event;
	}

	private static String name(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/** Copies the attributes other than namespace declarations and xsi:* into the map. */
	private static void readAttributes(Element element, Map<String, String> map) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String ns = attr.getNamespaceURI();
			if ("http://www.w3.org/2000/xmlns/".equals(ns) || XSI.equals(ns)) {
				continue;
			}
			map.put(name(attr), attr.getValue());
		}
	}

	private static void attributes(StringBuilder sb, Map<String, String> map) {
		for (Map.Entry<String, String> e : map.entrySet()) {
			attribute(sb, e.getKey(), e.getValue());
		}
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		}
	}

	/** XML-escapes text; line breaks and tabs become character references so attributes keep them. */
	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
