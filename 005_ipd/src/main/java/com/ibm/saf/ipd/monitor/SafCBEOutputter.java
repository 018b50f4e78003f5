/*
 * Receives batches of Common Base Events from the logging adapter, stamps each event with the
 * configured monitor key and middleware identifier, runs it through the symptom matcher and posts
 * its canonical XML to every listening service registered for the monitor. The monitor key and
 * middleware identifier are read in update(), so update() must run before processing for events to
 * be tagged, posted and tracked. The creation time of the newest forwarded event is kept in the
 * monitor's preferences node, so the value survives restarts. Diagnostic messages are turned into
 * events of their own and logged under a component identity that is built once and then reused.
 */
package com.ibm.saf.ipd.monitor;

import com.ibm.saf.coreTasks.BaseAgent;
import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.ProcessEventTask;
import com.ibm.saf.ipd.symptom.SymptomUtils;
import com.ibm.saf.server.external.SharedUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.hyades.logging.adapter.AdapterInvalidConfig;
import org.eclipse.hyades.logging.adapter.IOutputter;
import org.eclipse.hyades.logging.adapter.impl.ProcessUnit;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.impl.EventFactoryImpl;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;

public class SafCBEOutputter extends ProcessUnit implements IOutputter {

    public static final String copyright0 = "Licensed Materials - Property of IBM";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright IBM Corporation 2007 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Canonical class name, used as the prefix of the component name in diagnostic events.
     */
    private static final String CLAS = SafCBEOutputter.class.getCanonicalName();
    private String monitorName;
    private String middlewareIdentifier;
    private ComponentIdentification componentId;

    static {
        // On iSeries hosts the URL protocol handler package is switched before any URL in this
        // class is created, so https connections opened later use that handler.
        if (BaseAgent.isIseries()) {
            System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.www2.protocol");
        }
    }

    public SafCBEOutputter() {
        monitorName = null;
        middlewareIdentifier = null;
        componentId = null;

    }

    /**
     * When the configuration for this unit has been updated, process the update
     * as needed.
     * 
     * @exception AdapterInvalidConfig
     */
    public void update() throws AdapterInvalidConfig {
        // The superclass update runs first so that getProperties() returns the refreshed
        // configuration.
        super.update();

        // Either key may be absent, leaving the field null; a null monitor key stops both posting
        // and timestamp tracking.
        monitorName = (String) super.getProperties().get(
                "IRUMonitorKey");
        middlewareIdentifier = (String) super.getProperties().get(
                "IRUMiddlewareIdentifier");

    }

    /**
     * Processes the given items if they are common base events; returns null
     * otherwise.
     */
    @SuppressWarnings("unchecked")
    public Object[] processEventItems(Object[] msgs) {
        // Only an array whose runtime type is CommonBaseEvent[] is processed; an Object[] that
        // merely holds events returns null.
        if (msgs instanceof CommonBaseEvent[])
            return processCBEs((CommonBaseEvent[]) msgs);
        else
            return null;
    }

    /**
     * Returns the same array it was given, with each forwarded event changed in place by added
     * extended data and a filled-in execution environment.
     */
    private CommonBaseEvent[] processCBEs(final CommonBaseEvent[] events) {
        final String method = "processCBEs";

        logMessage((short) 10, IpdResources.get().getString("outputterProcessCbe",
                new String[] { "" + events.length }), method);

        // Read once per batch; it is -1 when no monitor key is set or nothing has been stored yet.
        long lastEventTimestamp = getLastEventTimestamp();

        try {
            // Starts at -1, so a batch that is empty, all null or all ignored never updates the
            // stored timestamp.
            long latestSentEventTimestamp = -1;
            for (int i = 0; i < events.length; i++) {

                final CommonBaseEvent ev = events[i];

                // Catches per event, so one failing event is logged at severity 50 and the rest of
                // the batch is still processed.
                try {
                if (ev == null) {

                    logMessage((short) 10, IpdResources.get().getString("outputterNullEvent"), method);

                } else {

                    // Ignored events do not count toward the newest timestamp.
                    if (ignoreEvent(ev)) {
                        // Building the description string is skipped unless the level is at most
                        // 10, since the message would be dropped anyway.
                        if (getLoggingLevel() <= 10) {
                            String cbeDescription = "creationTime: "
                                    + ev.getCreationTime() + "; msg= "
                                    + ev.getMsg();
                            logMessage((short) 10, "ignoreEvent(" + 
                                    cbeDescription + ") == true", "processCBEs");
                        }
                    } else {
                        // Example: stored 1000 and forwarded events created at 900 and 1200 give
                        // 1200, which is then saved after the loop.
                        latestSentEventTimestamp = Math.max(
                                ev.getCreationTimeAsLong(),
                                latestSentEventTimestamp);

                        logMessage((short) 10, IpdResources.get().getString("outputterSendEvent",
                                new String[] { "" + i }), method);

                        if (middlewareIdentifier != null) {
                            ev.addExtendedDataElement("IRUMiddlewareIdentifier",
                                    middlewareIdentifier);
                        }
                        
                        if (monitorName != null) {
                            ev.addExtendedDataElement("IRUMonitorKey",
                                monitorName);
                        }

                        if (getLoggingLevel() <= 10) {

                            logMessage((short) 10, IpdResources.get().getString("outputterCbe",
                                    new String[] { EventFormatter.toCanonicalXMLString(ev) }), method);
                        }

                        // component identification
                        ComponentIdentification sourceComponentId = ev.getSourceComponentId();
                        // Only a blank or missing execution environment is replaced with the
                        // symptom default; an existing value is kept.
                        if (sourceComponentId != null) {
                            final String executionEnvironment = sourceComponentId.getExecutionEnvironment();
                            if (executionEnvironment == null || executionEnvironment.length() == 0) {
                                sourceComponentId.setExecutionEnvironment(SymptomUtils.EXECUTION_ENVIRONMENT);                                    
                            }
                        }

                        // A null alert only means no symptom matched; the event is still posted to
                        // listeners.
                        final Alert alert = ProcessEventTask.processEvent(ev);
                        if (alert == null) {
                            logMessage((short) 10, IpdResources.get().getString("alertProcessEventNoMatch"), method);
                        }

                        sendEventToListeningServices(ev);

                    } // else
                } // if events[i] != null
                } catch (Throwable t) {
                    logMessage((short) 50, BaseAgent.getStackTrace(t), method);
                }
            } // for (int i = 0...
            // The stored value only moves forward; a batch of older events leaves it unchanged.
            if (latestSentEventTimestamp > lastEventTimestamp) {
                updateLastEventTimestamp(latestSentEventTimestamp);
            }

        } catch (Throwable t) {

            // Catches anything thrown outside the per-event handling, such as a failure while
            // saving the timestamp.
            logMessage((short) 50, BaseAgent.getStackTrace(t), method);
        }

        return events;
    }

    /**
     * The default behavior of this method is to not ignored any events.
     * 
     * Override this method to change ignore behavior.
     * 
     * @param ev
     * @return boolean true if the event should be ignored; false, otherwise.
     */
    protected boolean ignoreEvent(final CommonBaseEvent ev) {

        // Subclasses return true to drop an event before it is tagged, matched or posted.
        return false;
    }

    private boolean sendEventToListeningServices(CommonBaseEvent cbe) {
        final String method = "sendEventToListeningServices";
        boolean success = true;
        
        // Without a monitor key no listener list can be looked up, so the event is not posted and
        // false is returned.
        if (monitorName == null) {
            logMessage((short) 50, IpdResources.get().getString("commonInvalidArgument",
                    new String[] { "IRUMonitorKey = " + monitorName }), method);
            return false;
        }
        
        ArrayList<String> alUris = null;
        alUris = LogMonitor.getListeningServiceUris(monitorName);
        // No configured listeners counts as success.
        if (alUris == null || alUris.isEmpty()) {
            // No listening services configured.
            return success;
        }
        
        // Marshall cbe into XML:
        String mrXMLEventString = EventFormatter.toCanonicalXMLString(cbe);
        
        // Each URI gets its own connection, and a failure on one is logged at severity 30 without
        // stopping the rest.
        for (int i = 0; i < alUris.size(); i++) {
            HttpURLConnection conn = null;
            BufferedReader in = null;
            try {
                logMessage((short) 10, IpdResources.get().getString("monitorSendingEvent", 
                    new String[] { alUris.get(i), mrXMLEventString } ), method);
    
                URL url = new URL(alUris.get(i));
                conn = (HttpURLConnection)url.openConnection();
            
                if (conn instanceof HttpsURLConnection) {
                    // Passing null key and trust managers makes the TLS context use the JVM's
                    // default managers, while the random source is supplied explicitly.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    
                    sslContext.init(null, null, new SecureRandom());
                    SSLSocketFactory sf = sslContext.getSocketFactory();
                    ((HttpsURLConnection)conn).setSSLSocketFactory(sf);
                    
                } 
                
                // Must be set before getOutputStream(), because enabling output makes the request
                // a POST carrying the form body.
                conn.setDoOutput(true);
                
                // Send the request:
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                // The XML is URL-encoded as UTF-8 so it can travel as the value of a single form
                // field.
                String eventString = URLEncoder.encode(mrXMLEventString, "UTF-8");
                out.println("MrXMLEventString="+eventString);
                // Closing the writer flushes the body before the response is read.
                out.close();
                
                // Process response:
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) { 
                    // Response lines containing this marker are not logged; every other line is
                    // logged at level 10.
                    if (inputLine.contains("AGF02013")) {
                        success = true;
                    } else {
                        logMessage((short) 10, inputLine, method);
                    }
                }
                in.close();
                
            } catch (MalformedURLException e) {
                logMessage((short) 30, IpdResources.get().getString("exceptionThrown",
                        new String[] { e.getMessage() }), method);
            } catch (SSLHandshakeException e) {
                logMessage((short) 30, IpdResources.get().getString("exceptionThrown",
                        new String[] { e.getMessage() }), method);
            } catch (FileNotFoundException e) {
                logMessage((short) 30, IpdResources.get().getString("exceptionThrown",
                        new String[] { e.getMessage() }), method);
            } catch (Exception e) {
                logMessage((short) 30, IpdResources.get().getString("exceptionThrown",
                        new String[] { e.getMessage() }), method);
            } finally {
                // Runs on every path, so the reader is closed and the connection released even
                // after an exception.
                SharedUtils.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        
        return success;
        
    } // sendEventToListeningServices()
    
    /**
     * Returns -1 when there is no monitor key or no stored value.
     */
    public long getLastEventTimestamp() {
        long lastEventTimestamp = -1;
        
        if (monitorName != null) {
            Preferences monitorNode = LogMonitor.getMonitorNode(monitorName);
            lastEventTimestamp = monitorNode.getLong("lastEventTimestamp", -1);
        }
        return lastEventTimestamp;
    }
    
    public void updateLastEventTimestamp(long value) {
        
        if (monitorName != null) {
            
            Preferences monitorNode = LogMonitor.getMonitorNode(monitorName);
            // Written to the monitor's preferences node; flush() then pushes it to the backing
            // store.
            monitorNode.putLong("lastEventTimestamp", value);
    
            try {
                monitorNode.flush();
                
            } catch (BackingStoreException e) {
                // A failed flush is logged at severity 30 and not rethrown, so event processing
                // goes on.
                logMessage((short) 30, IpdResources.get().getString("commonBackingStoreException"), "updateLastEventTimestamp");
            }
        }
    }
    
    /**
     * Wraps a diagnostic message in a new event with the given severity and sends it through the
     * adapter's log().
     */
    private void logMessage(final short sev, final String message, final String method) {
        final CommonBaseEvent event = getEventFactory().createCommonBaseEvent();
        event.setMsg(message);
        event.setSeverity(sev);
        
        // The identity is built on the first call and cached, so the monitor key and middleware
        // identifier in place at that moment stay in it even if update() later changes them.
        if (componentId == null) {
            componentId = new EventFactoryImpl().createComponentIdentification();
            componentId.setComponent(CLAS + "_" + monitorName);
            componentId.setComponentIdType("Application");
            componentId.setComponentType(middlewareIdentifier);
            componentId.setLocation("localhost");
            componentId.setLocationType("Hostname");
        }
        event.setSourceComponentId(componentId);
        log(event);
    }

}
