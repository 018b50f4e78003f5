// Stand-in for the parser unit of the Eclipse Hyades/TPTP generic log adapter (no registry serves it):
// makes the Common Base Event of one message. Its properties (Property elements of its configuration):
//   timeFormat  a java.text.SimpleDateFormat pattern; a message that starts with such a time (optionally after
//               "[") gets it as creationTime, any other gets the current time
//   severity    the CBE severity (0..70)
//   any other   an attribute of sourceComponentId by that name (componentType, component, location, ...)
package org.eclipse.hyades.logging.adapter.impl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.eclipse.hyades.logging.adapter.AdapterInvalidConfig;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;

public class Parser extends ProcessUnit {

	private SimpleDateFormat timeFormat;
	private Short severity;

	public void update() throws AdapterInvalidConfig {
		super.update();
		String format = getProperties().get("timeFormat");
		String sev = getProperties().get("severity");
		try {
			timeFormat = format == null || format.trim().length() == 0 ? null : new SimpleDateFormat(format);
			severity = sev == null || sev.trim().length() == 0 ? null : Short.valueOf(sev.trim());
		} catch (IllegalArgumentException e) {
			throw new AdapterInvalidConfig("Parser " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** The event whose msg is the message. */
	public CommonBaseEvent parse(String message) {
		CommonBaseEvent event = getEventFactory().createCommonBaseEvent();
		event.setMsg(message);
		event.setCreationTimeAsLong(parseTime(message));
		if (severity != null) {
			event.setSeverity(severity.shortValue());
		}
		ComponentIdentification source = null;
		for (Map.Entry<String, String> p : getProperties().entrySet()) {
			if (!p.getKey().equals("timeFormat") && !p.getKey().equals("severity")) {
				if (source == null) {
					source = new ComponentIdentification();
				}
				source.getAttributeMap().put(p.getKey(), p.getValue());
			}
		}
		event.setSourceComponentId(source);
		return event;
	}

	private long parseTime(String message) {
		if (timeFormat != null) {
			synchronized (timeFormat) {
				for (int start = 0; start <= 1 && start < message.length(); start++) {
					Date date = timeFormat.parse(message, new ParsePosition(start));
					if (date != null) {
						return date.getTime();
					}
					if (message.charAt(0) != '[') {
						break;
					}
				}
			}
		}
		return System.currentTimeMillis();
	}
}
