// Stand-in for org.eclipse.hyades.logging.adapter.impl.ProcessUnit (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. The base of every unit of a context: its configuration element, its properties,
// its logging level and the log it writes its own messages to.
package org.eclipse.hyades.logging.adapter.impl;

import java.util.Hashtable;

import org.eclipse.hyades.logging.adapter.AdapterInvalidConfig;
import org.eclipse.hyades.logging.adapter.IComponent;
import org.eclipse.hyades.logging.adapter.IOutputter;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.EventFactory;
import org.eclipse.hyades.logging.events.cbe.impl.EventFactoryImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ProcessUnit implements IComponent {

	private final EventFactory eventFactory = new EventFactoryImpl();
	private final Hashtable<String, String> properties = new Hashtable<String, String>();
	private String name;
	private IComponent parent;
	private Element configuration;
	private int loggingLevel = 30;
	private IOutputter logOutputter;

	/**
	 * Reads the unit's properties from its configuration element: each descendant element named Property
	 * gives propertyName = propertyValue.
	 */
	public void update() throws AdapterInvalidConfig {
		properties.clear();
		if (configuration == null) {
			return;
		}
		NodeList all = configuration.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String local = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
			if ("Property".equals(local)) {
				if (!e.hasAttribute("propertyName")) {
					throw new AdapterInvalidConfig("A Property of " + name + " has no propertyName");
				}
				properties.put(e.getAttribute("propertyName"), e.getAttribute("propertyValue"));
			}
		}
	}

	public Hashtable<String, String> getProperties() {
		return properties;
	}

	public Element getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Element configuration) {
		this.configuration = configuration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IComponent getParent() {
		return parent;
	}

	public void setParent(IComponent parent) {
		this.parent = parent;
	}

	/** Messages below this CBE severity (10 information .. 60 fatal) are not logged. */
	public int getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(int loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public EventFactory getEventFactory() {
		return eventFactory;
	}

	/** Where log(..) writes; null writes nothing. */
	public void setLogOutputter(IOutputter logOutputter) {
		this.logOutputter = logOutputter;
	}

	/** Writes one of the unit's own messages to the adapter log when its severity reaches the logging level. */
	public void log(CommonBaseEvent event) {
		if (event != null && logOutputter != null && event.getSeverity() >= loggingLevel) {
			if (event.getCreationTime() == null) {
				event.setCreationTimeAsLong(System.currentTimeMillis());
			}
			logOutputter.processEventItems(new CommonBaseEvent[] { event });
		}
	}

	/** Called when the adapter starts running the unit; units that hold resources override it. */
	public void start() {
	}

	/** Called when the adapter stops; units that hold resources override it. */
	public void stop() {
	}
}
