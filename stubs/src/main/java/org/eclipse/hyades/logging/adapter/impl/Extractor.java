// Stand-in for org.eclipse.hyades.logging.adapter.impl.Extractor (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. Turns the sensor's entries into messages. Its configuration element's attributes
// are containsLineBreaks, startPattern (read by the sensor) and endPattern: a text that ends each entry and is
// cut off here. Null and blank entries give no message.
package org.eclipse.hyades.logging.adapter.impl;

import java.util.ArrayList;

public class Extractor extends ProcessUnit {

	public String[] extract(Object[] entries) {
		String endPattern = getConfiguration() == null ? "" : getConfiguration().getAttribute("endPattern");
		ArrayList<String> messages = new ArrayList<String>();
		for (int i = 0; entries != null && i < entries.length; i++) {
			if (entries[i] == null) {
				continue;
			}
			String message = entries[i].toString();
			if (endPattern.length() > 0 && message.endsWith(endPattern)) {
				message = message.substring(0, message.length() - endPattern.length());
			}
			if (message.trim().length() > 0) {
				messages.add(message);
			}
		}
		return messages.toArray(new String[0]);
	}
}
