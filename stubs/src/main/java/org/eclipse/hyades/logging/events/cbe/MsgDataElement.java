// Stand-in for org.eclipse.hyades.logging.events.cbe.MsgDataElement (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. Message catalog tokens, the msgId and the other fields of a CBE msgDataElement.
package org.eclipse.hyades.logging.events.cbe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MsgDataElement {

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final List<String> tokens = new ArrayList<String>();

	/** The XML attributes (msgLocale). */
	public Map<String, String> getAttributeMap() {
		return attributes;
	}

	/** The text child elements by name (msgId, msgIdType, msgCatalogId, msgCatalogType, msgCatalog). */
	public Map<String, String> getFieldMap() {
		return fields;
	}

	public String getMsgId() {
		return fields.get("msgId");
	}

	public void addMsgCatalogTokenAsString(String token) {
		tokens.add(token);
	}

	/** The tokens in order, or null when there are none. */
	public String[] getMsgCatalogTokensAsStrings() {
		return tokens.isEmpty() ? null : tokens.toArray(new String[0]);
	}
}
