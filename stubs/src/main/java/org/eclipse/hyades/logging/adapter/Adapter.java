// Stand-in for org.eclipse.hyades.logging.adapter.Adapter (Eclipse Hyades/TPTP generic log adapter), which no
// registry serves. Runs the context of an adapter file:
//
// <Adapter xmlns:cc="http://www.eclipse.org/hyades/schema/ComponentContext.xsd">
//   <cc:Context name="SafLogMonitor" continuousOperation="true"
//       pauseInterval="1000">
//     <cc:Component name=".." role="sensor" executableClass="com.example.MySensor" loggingLevel="30">
//       <SensorConfig type="SingleFileSensor" maximumBlocking="20">
//         <Property propertyName="directory" propertyValue="/var/log"/>
//         <Property propertyName="fileName" propertyValue="app.log"/>
//       </SensorConfig>
//     </cc:Component>
//     <cc:Component name=".." role="extractor" containsLineBreaks="false" startPattern="^" endPattern=""/>
//     <cc:Component name=".." role="parser">
//       <ParserConfig><Property propertyName="componentType" propertyValue="myKey"/></ParserConfig>
//     </cc:Component>
//     <cc:Component name=".." role="outputter" executableClass="com.example.MyOutputter">
//       <OutputterConfig type="NotificationOutputter"><Property propertyName=".." propertyValue=".."/></OutputterConfig>
//     </cc:Component>
//   </cc:Context>
// </Adapter>
//
// The first element named Context (any prefix) is run. Each Component's configuration is its first child element
// other than a Property, else the Component element itself; the Property elements in it are the unit's properties.
// Roles: one sensor (a sensors.SingleOSFileSensor), one extractor (impl.Extractor unless executableClass
// says otherwise) and one parser (impl.Parser likewise), and one or more outputters (an impl.ProcessUnit
// implementing IOutputter). Classes load through the adapter's own class loader, then the thread's context class
// loader. Every unit gets update() in file order, then start().
// The loop: take the sensor's next batch; the extractor makes its messages, the parser one Common Base Event per
// message (msg = the message), and every outputter gets them as one CommonBaseEvent[]; when the sensor has nothing,
// wait pauseInterval ms (or end, without continuousOperation). stop() ends the loop and stops the units.
package org.eclipse.hyades.logging.adapter;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.hyades.logging.adapter.impl.Context;
import org.eclipse.hyades.logging.adapter.impl.Extractor;
import org.eclipse.hyades.logging.adapter.impl.Parser;
import org.eclipse.hyades.logging.adapter.impl.ProcessUnit;
import org.eclipse.hyades.logging.adapter.sensors.SingleOSFileSensor;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Adapter {

	private final AdapterStatus status = new AdapterStatus();
	private final Object pause = new Object();
	private String componentConfigPath;
	private String contextConfigPath;
	private IOutputter logOutputter;
	private volatile boolean stopRequested;
	private Thread thread;
	private Context context;
	private ProcessUnit[] units;
	private SingleOSFileSensor sensor;
	private Extractor extractor;
	private Parser parser;
	private IOutputter[] outputters;

	/** The adapter file holding the units' configurations (read when no context file is set). */
	public void setComponentConfigPath(String path) {
		componentConfigPath = path;
	}

	/** The adapter file holding the context to run. */
	public void setContextConfigPath(String path) {
		contextConfigPath = path;
	}

	/** Where the units and the adapter write their own messages. */
	public void setLogOutputter(IOutputter logOutputter) {
		this.logOutputter = logOutputter;
	}

	public AdapterStatus getStatus() {
		return status;
	}

	/**
	 * Reads the adapter file, configures and starts its units, then runs the loop: on a new thread
	 * (a daemon if asked) when independentThread, else in the calling thread until stopped.
	 */
	public void start(boolean independentThread, boolean daemon) throws AdapterException {
		synchronized (this) {
			if (status.isActive()) {
				throw new AdapterException("The adapter is already running");
			}
			load();
			stopRequested = false;
			status.setActive(true);
			for (ProcessUnit unit : units) {
				unit.start();
			}
			if (independentThread) {
				thread = new Thread(new Runnable() {
					public void run() {
						runLoop();
					}
				}, "Adapter " + context.getName());
				thread.setDaemon(daemon);
				thread.start();
				return;
			}
			thread = Thread.currentThread();
		}
		runLoop();
	}

	/** Ends the loop (waiting for a batch in progress), then stops the units. */
	public void stop() {
		Thread running;
		synchronized (this) {
			if (!status.isActive()) {
				return;
			}
			stopRequested = true;
			status.setActive(false);
			running = thread;
		}
		synchronized (pause) {
			pause.notifyAll();
		}
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join(30000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		stopUnits();
	}

	private void runLoop() {
		try {
			while (!stopRequested) {
				try {
					Object[] entries = sensor.getNext();
					if (entries != null && entries.length > 0) {
						String[] messages = extractor.extract(entries);
						if (messages.length > 0) {
							CommonBaseEvent[] events = new CommonBaseEvent[messages.length];
							for (int i = 0; i < messages.length; i++) {
								events[i] = parser.parse(messages[i]);
							}
							for (IOutputter outputter : outputters) {
								outputter.processEventItems(events);
							}
						}
						continue;
					}
				} catch (Exception e) {
					logError("The adapter loop failed: " + e, e);
				}
				if (!context.getContinuousOperation()) {
					break;
				}
				synchronized (pause) {
					if (!stopRequested) {
						pause.wait(Math.max(1, context.getPauseInterval()));
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Error e) {
			logError("The adapter loop ended: " + e, e);
			throw e;
		} finally {
			boolean ownEnd;
			synchronized (this) {
				ownEnd = !stopRequested;
				status.setActive(false);
			}
			if (ownEnd) {
				stopUnits();
			}
		}
	}

	private void stopUnits() {
		for (ProcessUnit unit : units) {
			try {
				unit.stop();
			} catch (RuntimeException e) {
				logError("Stopping " + unit.getName() + " failed: " + e, e);
			}
		}
	}

	private void logError(String message, Throwable t) {
		if (logOutputter != null) {
			CommonBaseEvent event = parser.getEventFactory().createCommonBaseEvent();
			event.setCreationTimeAsLong(System.currentTimeMillis());
			event.setSeverity((short) 50);
			event.setMsg(message);
			logOutputter.processEventItems(new CommonBaseEvent[] { event });
		} else {
			System.err.println(message);
			t.printStackTrace();
		}
	}

	/** Builds the context and its units from the adapter file and calls update() on each unit. */
	private void load() throws AdapterException {
		String path = contextConfigPath != null ? contextConfigPath : componentConfigPath;
		if (path == null) {
			throw new AdapterInvalidConfig("No adapter file set");
		}
		Element contextElement;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			NodeList found = dbf.newDocumentBuilder().parse(new File(path)).getElementsByTagNameNS("*", "Context");
			contextElement = (Element) found.item(0);
		} catch (Exception e) {
			throw new AdapterInvalidConfig("Cannot read the adapter file " + path + ": " + e.getMessage(), e);
		}
		if (contextElement == null) {
			throw new AdapterInvalidConfig("The adapter file " + path + " has no Context");
		}
		Context newContext = new Context();
		newContext.setName(contextElement.getAttribute("name"));
		if (contextElement.hasAttribute("continuousOperation")) {
			newContext.setContinuousOperation(Boolean.parseBoolean(contextElement.getAttribute("continuousOperation").trim()));
		}
		ArrayList<ProcessUnit> newUnits = new ArrayList<ProcessUnit>();
		ArrayList<IOutputter> newOutputters = new ArrayList<IOutputter>();
		SingleOSFileSensor newSensor = null;
		Extractor newExtractor = null;
		Parser newParser = null;
		try {
			if (contextElement.hasAttribute("pauseInterval")) {
				newContext.setPauseInterval(Long.parseLong(contextElement.getAttribute("pauseInterval").trim()));
			}
			for (Node n = contextElement.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !"Component".equals(n.getLocalName())) {
					continue;
				}
				Element component = (Element) n;
				String role = component.getAttribute("role");
				String className = component.getAttribute("executableClass");
				if (className.length() == 0 && role.equals("extractor")) {
					className = Extractor.class.getName();
				} else if (className.length() == 0 && role.equals("parser")) {
					className = Parser.class.getName();
				}
				ProcessUnit unit = (ProcessUnit) loadClass(className).getDeclaredConstructor().newInstance();
				if (role.equals("sensor") && newSensor == null) {
					newSensor = (SingleOSFileSensor) unit;
				} else if (role.equals("extractor") && newExtractor == null) {
					newExtractor = (Extractor) unit;
				} else if (role.equals("parser") && newParser == null) {
					newParser = (Parser) unit;
				} else if (role.equals("outputter")) {
					newOutputters.add((IOutputter) unit);
				} else {
					throw new AdapterInvalidConfig("Component " + component.getAttribute("name") + ": role '" + role + "' not taken");
				}
				unit.setName(component.getAttribute("name"));
				if (component.hasAttribute("loggingLevel")) {
					unit.setLoggingLevel(Integer.parseInt(component.getAttribute("loggingLevel").trim()));
				}
				Element configuration = component;
				for (Node c = component.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && !"Property".equals(c.getLocalName())) {
						configuration = (Element) c;
						break;
					}
				}
				unit.setConfiguration(configuration);
				unit.setParent(newContext);
				unit.setLogOutputter(logOutputter);
				newUnits.add(unit);
			}
		} catch (AdapterInvalidConfig e) {
			throw e;
		} catch (Exception e) {
			throw new AdapterInvalidConfig("Bad adapter file " + path + ": " + e, e);
		}
		if (newSensor == null || newExtractor == null || newParser == null || newOutputters.isEmpty()) {
			throw new AdapterInvalidConfig("The context " + newContext.getName() + " needs a sensor, an extractor, a parser and an outputter");
		}
		newContext.setComponents(newUnits.toArray(new ProcessUnit[0]));
		for (ProcessUnit unit : newUnits) {
			try {
				unit.update();
			} catch (AdapterInvalidConfig e) {
				throw e;
			} catch (RuntimeException e) {
				throw new AdapterInvalidConfig("Configuring " + unit.getName() + " failed: " + e, e);
			}
		}
		context = newContext;
		units = newUnits.toArray(new ProcessUnit[0]);
		sensor = newSensor;
		extractor = newExtractor;
		parser = newParser;
		outputters = newOutputters.toArray(new IOutputter[0]);
	}

	private Class<?> loadClass(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className, true, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				throw e;
			}
			return Class.forName(className, true, loader);
		}
	}
}
