// Stand-in for org.eclipse.hyades.logging.events.cbe.CommonBaseEvent (Eclipse Hyades/TPTP Common Base Event 1.0.1),
// which no registry serves. Holds the event's XML attributes, extended data elements, source component id,
// message data element and situation; util.EventFormatter writes and reads it as CBE XML.
package org.eclipse.hyades.logging.events.cbe;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class CommonBaseEvent {

	/** The CBE version written by init(). */
	public static final String VERSION = "1.0.1";

	private static final DateTimeFormatter XSD_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private EList extendedDataElements = new BasicEList();
	private ComponentIdentification sourceComponentId;
	private MsgDataElement msgDataElement;
	private Situation situation;

	/** Clears every field and sets the CBE version. */
	public void init() {
		attributes.clear();
		extendedDataElements = new BasicEList();
		sourceComponentId = null;
		msgDataElement = null;
		situation = null;
		attributes.put("version", VERSION);
	}

	/** The event's XML attributes by name (creationTime, msg, severity, repeatCount, version and any other read from XML). */
	public Map<String, String> getAttributeMap() {
		return attributes;
	}

	public String getMsg() {
		return attributes.get("msg");
	}

	public void setMsg(String msg) {
		put("msg", msg);
	}

	public short getSeverity() {
		String s = attributes.get("severity");
		return s == null ? 0 : Short.parseShort(s.trim());
	}

	public void setSeverity(short severity) {
		attributes.put("severity", Short.toString(severity));
	}

	public boolean isSetRepeatCount() {
		return attributes.containsKey("repeatCount");
	}

	public short getRepeatCount() {
		String s = attributes.get("repeatCount");
		return s == null ? 0 : Short.parseShort(s.trim());
	}

	/** The creation time as xsd:dateTime text, or null when unset. */
	public String getCreationTime() {
		return attributes.get("creationTime");
	}

	/** The creation time in milliseconds since 1970 (UTC); 0 when unset. A time without zone is taken as UTC. */
	public long getCreationTimeAsLong() {
		String s = attributes.get("creationTime");
		if (s == null) {
			return 0;
		}
		s = s.trim();
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
		}
	}

	public void setCreationTimeAsLong(long millis) {
		attributes.put("creationTime", XSD_DATE_TIME.format(Instant.ofEpochMilli(millis)));
	}

	public EList getExtendedDataElements() {
		return extendedDataElements;
	}

	@SuppressWarnings("unchecked")
	public void addExtendedDataElement(ExtendedDataElement element) {
		extendedDataElements.add(element);
	}

	/** Adds a string-typed extended data element. */
	public ExtendedDataElement addExtendedDataElement(String name, String value) {
		ExtendedDataElement element = new org.eclipse.hyades.logging.events.cbe.impl.ExtendedDataElementImpl();
		element.setName(name);
		element.setValuesAsString(value);
		addExtendedDataElement(element);
		return element;
	}

	public ComponentIdentification getSourceComponentId() {
		return sourceComponentId;
	}

	public void setSourceComponentId(ComponentIdentification sourceComponentId) {
		this.sourceComponentId = sourceComponentId;
	}

	public MsgDataElement getMsgDataElement() {
		return msgDataElement;
	}

	public void setMsgDataElement(MsgDataElement msgDataElement) {
		this.msgDataElement = msgDataElement;
	}

	public Situation getSituation() {
		return situation;
	}

	public void setSituation(Situation situation) {
		this.situation = situation;
	}

	private void put(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
