/*
 * Filters lines that the parent file sensor reads from a log file and passes on only entries
 * containing one of a configured set of substrings, each followed by an optional end marker.
 * update reads the extractor's settings for multi-line entries and drains the lines already
 * available. It then builds the pattern list from LogUtils and registers for configuration
 * changes, so getNext depends on update having run first. getNext groups lines into entries using
 * the start pattern, keeping a partly read entry and its match flag in fields between calls.
 * Listener callbacks rebuild the patterns, change the polling interval or deregister the sensor,
 * and the patterns array is shared with getNext under one lock.
 */
package com.ibm.saf.ipd.monitor;

import com.ibm.saf.ipd.ConfigureMonitoringTask;
import com.ibm.saf.ipd.IConfigurationChangeListener;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.LogUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.hyades.logging.adapter.AdapterInvalidConfig;
import org.eclipse.hyades.logging.adapter.IComponent;
import org.eclipse.hyades.logging.adapter.IContext;
import org.eclipse.hyades.logging.adapter.impl.Context;
import org.eclipse.hyades.logging.adapter.impl.Extractor;
import org.eclipse.hyades.logging.adapter.sensors.SingleOSFileSensor;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.impl.EventFactoryImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class SafLogFileSensor extends SingleOSFileSensor implements IConfigurationChangeListener {

    /**
     * Used as the class name in trace calls and as the prefix of the component name in emitted
     * events.
     */
    private static final String CLAS = SafLogFileSensor.class.getCanonicalName();

    /**
     * Enables trace output; it is only ever set to true, in update, so a later update at a coarser
     * level leaves it on.
     */
    private boolean debug = false;
    private String  patternKey  = null;
    /**
     * Cache of patternKey split on commas, used when the whole key has no entry of its own in the
     * pattern map; update resets it to null.
     */
    private String[] patternKeys = null;
    /**
     * Identifies this monitor instance; listener callbacks act only when their instance name
     * equals this value.
     */
    private String inst_name = null;
    /**
     * Substrings searched for in each line; replaced as a whole by buildPatternsArray and read by
     * getNext, both while holding PATTERN_SYNC.
     */
    private String []patterns = null;
    private Object PATTERN_SYNC = new Object();
    private static final String START_PATTERN = "startPattern";
    private static final String END_PATTERN = "endPattern";
    private static final String CONTAINS_LINE_BREAKS = "containsLineBreaks";

    /**
     * When true, an entry may span several lines and a new entry begins only at a line matching
     * startPattern.
     */
    private boolean containsLineBreaks = false;
    /**
     * Regular expression tested against the start of a line; the default "^" makes every non-empty
     * line start a new entry.
     */
    private String startPattern = "^"; //$NON-NLS-1$

    /**
     * The entry being assembled in multi-line mode, kept across getNext calls until a new start
     * line or the end of a batch completes it.
     */
    private String savedMessage = "";
    /**
     * Set once any line of the current entry contains a pattern; only entries with this flag set
     * are sent.
     */
    private boolean foundMatch = false;
    private ComponentIdentification componentId = null;
    /**
     * Appended to every sent entry; it stays empty unless the extractor configures the one
     * accepted end pattern.
     */
    protected String endIndicator = "";

    public SafLogFileSensor() {
        super();
    }

    /**
     * @see org.eclipse.hyades.logging.adapter.sensors.SingleOSFileSensor#update()
     */
    public void update() throws AdapterInvalidConfig {
        // Reads settings, drains the backlog, rebuilds patterns and registers as a listener;
        // patternKey must be read before buildPatternsArray runs and before registration.
        String method = "update";
        super.update();

        // Level 10 is the finest severity this class logs at, so debug tracing is turned on only
        // when both this component and the server logger are that fine.
        if (getLoggingLevel() <= 10 && LogFactory.getLogger().isFineEnabled()) {
            debug = true;
        }

        if (debug) {
            // Walks from this component up through its parents to the nearest Context, just to
            // trace its polling settings.
            for (IComponent comp = this; comp != null; comp = comp.getParent()) {
                if (comp instanceof Context) {
                    LogFactory.getLogger().log(500, 100, CLAS, "update", "continuousOperation = " + ((Context)comp).getContinuousOperation() + " interval is " + ((Context)comp).getPauseInterval()); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                }
            }
        }

        // find out from the extractor if we have to look for some start pattern and if we can expect content to be broken over multiple lines
        for (IComponent comp = this; comp != null; comp = comp.getParent()) {
            // Only the first IContext found going up is examined; the outer break stops the walk
            // even if that context holds no Extractor.
            if (comp instanceof IContext) {
                IContext context = (IContext)comp;
                IComponent[] components = context.getComponents();
                for (int i = 0; i < components.length; i++) {
                    if (components[i] instanceof Extractor) {
                        logMessage((short) 10, "found the extractor and will look for line breaks as containsLineBreaks and start pattern as startPattern", method); //$NON-NLS-1$
                        Extractor extractor = (Extractor)components[i];
                        Element config = extractor.getConfiguration();
                        NamedNodeMap attributeMap = config.getAttributes();
                        int numAttribs = attributeMap.getLength();
                        if (debug) {
                            StringBuilder sbAttrib = new StringBuilder();
                            for (int j = 0; j < numAttribs; j++) {
                                sbAttrib.append(attributeMap.item(j).getNodeName()+" = "+attributeMap.item(j).getNodeValue()+"; "); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            logMessage((short) 10, "attributeMap: "+sbAttrib.toString(), method); //$NON-NLS-1$
                        }
                        if (config.hasAttribute(CONTAINS_LINE_BREAKS)) {
                            String sContainsLineBreaks = config.getAttribute(CONTAINS_LINE_BREAKS);
                            // Compared after lowercasing, so "TRUE" or "True" also enable
                            // multi-line mode; other values leave the flag as it was.
                            if (sContainsLineBreaks.toLowerCase().equals("true")) { //$NON-NLS-1$
                                containsLineBreaks = true;
                                logMessage((short) 10, IpdResources.get().getString("sensorLineBreaks"), method); //$NON-NLS-1$
                            }
                        }
                        if (config.hasAttribute(START_PATTERN)) {
                            // Used as a regex prefix in containsNewEntry; an invalid expression is
                            // caught there and makes every line a continuation.
                            startPattern = config.getAttribute(START_PATTERN);
                            logMessage((short) 10, IpdResources.get().getString("sensorStartPattern", new String[]{startPattern}), method); //$NON-NLS-1$
                        }
                        // an end pattern of "IRU_END" is appended to every entry that is sent on
                        if (config.hasAttribute(END_PATTERN)) {
                            String endPattern = config.getAttribute(END_PATTERN);
                            // Any other end pattern is ignored and endIndicator keeps its previous
                            // value.
                            if (endPattern!=null && endPattern.equals("IRU_END")) { //$NON-NLS-1$
                                endIndicator = endPattern;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }


        patternKey = (String)super.getProperties().get("patternType"); //$NON-NLS-1$
        // Cleared so that buildPatternsArray splits the newly read key rather than reusing the
        // split from an earlier configuration.
        patternKeys = null;
        logMessage((short) 10, IpdResources.get().getString("sensorPatternKey", new String []{patternKey}), method); //$NON-NLS-1$

        // Consumes everything the parent sensor returns now, so getNext sees only lines added
        // after this update.
        doSkipLines();

        buildPatternsArray();

        inst_name = (String)super.getProperties().get("IRUMonitorKey"); //$NON-NLS-1$

        // fall back to the middleware identifier when no monitor key is set
        if (inst_name==null) {
        	inst_name = (String)super.getProperties().get("IRUMiddlewareIdentifier"); //$NON-NLS-1$
        }

        // Forces the next logMessage call to rebuild the event identity with the inst_name and
        // patternKey just read.
        componentId = null;

        // Registration is keyed by the same pattern key and instance name that stateChanged passes
        // when it deregisters.
        ConfigureMonitoringTask.addConfigurationChangeListener(patternKey,inst_name,this);
    }


    protected void doSkipLines() {
        String method = "doSkipLines"; //$NON-NLS-1$

        // Calls the parent's getNext directly, bypassing this class's filtering, and repeats until
        // a call yields null or an empty array.
        Object[] contents = super.getNext();
        int skippedLines = 0;
        while(contents!=null && contents.length > 0) {
            // Counts array elements, including any null end-of-batch marker, so the logged total
            // can exceed the number of real lines.
            skippedLines+=contents.length;
            contents = super.getNext();
        }
        logMessage((short) 10, IpdResources.get().getString("sensorLinesSkipped", new String[]{skippedLines+""}), method); //$NON-NLS-1$ //$NON-NLS-2$

    }


    /**
     * Looks the whole key up first; only if it has no entry and contains commas is it treated as
     * several keys whose lists are merged.
     */
    private void buildPatternsArray() {
        String method = "buildPatternsArray"; //$NON-NLS-1$

        if (patternKey==null) {
            // A null key yields no patterns, so getNext sends nothing while still reporting
            // unparsable data for non-empty lines.
            patterns = new String[0];
        } else {
            synchronized(PATTERN_SYNC) {
                // Cleared under the lock so that getNext, which also locks, never sees this
                // intermediate null.
                patterns = null;
                HashMap patternMap = LogUtils.getPatterns();
                ArrayList alPatterns = new ArrayList();
                if (patternMap!=null) {
                    String value = (String)patternMap.get(patternKey);
                    if (value != null) {
                        // StringTokenizer skips empty tokens, so "a,,b" yields "a" and "b";
                        // duplicates in a single list are kept.
                        StringTokenizer st = new StringTokenizer(value,",");//$NON-NLS-1$
                        while(st.hasMoreTokens()) {
                            String pattern = st.nextToken();
                            alPatterns.add(pattern);
                        }
                        patterns = (String[])alPatterns.toArray(new String[0]);
                    } else if (patternKey.contains(",")) {
                        // The split is computed on the first rebuild after update and reused on later ones.
                        if (patternKeys == null) {
                          patternKeys = patternKey.split(",");
                        }
                        StringTokenizer st;
                        for (int i=0; i<patternKeys.length; i++) {
                          value = (String)patternMap.get(patternKeys[i]);
                          if (value != null) {
                            st = new StringTokenizer(value,",");//$NON-NLS-1$
                            while(st.hasMoreTokens()) {
                              String pattern = st.nextToken();
                              // Duplicates across keys are dropped: for key "A,B" with A mapped to
                              // "x,y" and B to "y,z", the result is x, y, z.
                              if (!alPatterns.contains(pattern)) {
                                alPatterns.add(pattern);
                              }
                            }
                          }
                        }
                        patterns = (String[])alPatterns.toArray(new String[0]);
                    }
                }
                // just in case that something happened and we do not have patterns, set it to a default empty.
                if (patterns==null) {
                    patterns = new String[0];
                }

                if (debug) {
                    StringBuilder patternsSb = new StringBuilder();
                    for (int i = 0; i<patterns.length;i++) {
                        patternsSb.append(patterns[i]+";"); //$NON-NLS-1$
                    }
                    logMessage((short) 10, IpdResources.get().getString("sensorPatterns", new String[]{patternsSb.toString()}), method); //$NON-NLS-1$
                }
            }
        }
    }

    public Object[] getNext() {
        String method = "getNext"; //$NON-NLS-1$
        // Becomes true when any non-null line reaches the pattern search, which decides between
        // returning an empty array and null.
        boolean dataEncountered = false;
        ArrayList logMessages=null;
        try {
            // The parent returns lines as strings; a null final element marks the end of what it
            // read in this pass.
            String[] lines = (String[])super.getNext();
            if (getLoggingLevel() <= 10) {
              if (lines!=null && lines.length > 0) {
                logMessage((short) 10, IpdResources.get().getString("sensorProcessingLines", new String[]{patternKey, lines.length+""}), method); //$NON-NLS-1$ //$NON-NLS-2$
              } else {
                logMessage((short) 10, IpdResources.get().getString("sensorNoLinesDetected", new String[]{patternKey}), method); //$NON-NLS-1$
              }
            }
            if (lines!=null && lines.length > 0) {
                for(int i=0;i<lines.length;i++) {
                    String line = lines[i];
                    if (line != null)
                        line = SharedUtils.trimUtil(line);
                    // In single-line mode every non-empty line counts as a new entry, so the
                    // multi-line branch below is skipped entirely.
                    boolean newLogMessage = containsNewEntry(line);
                    if (containsLineBreaks) {
                        // entries may span several lines; collect the lines of the current entry
                        if (newLogMessage) { // this line starts a new entry, so the saved one is complete
                            if (debug)
                                LogFactory.getLogger().log(500, 100, CLAS, "getNext", "newLogMessage: true; line: " + line); //$NON-NLS-1$ //$NON-NLS-2$
                            // a saved entry that did not match any of the patterns is dropped
                            if (foundMatch) {
                                // Flushes the previous entry before this line starts the next one,
                                // e.g. "[1] start" then "detail ERROR" with pattern ERROR are sent
                                // together as "[1] start\ndetail ERROR" when "[2] next" arrives.
                                logMessages = addString(logMessages,savedMessage+endIndicator);
                                if (debug)
                                    LogFactory.getLogger().log(500, 100, CLAS, "getNext", "foundMatch: true; line: " + line + "; logMessages: " + logMessages); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    
                            }
                            savedMessage="";
                            foundMatch = false;
                        } else {
	                        if (savedMessage.length() == 0) {  //we crossed a boundary to a new log message without getting a startPattern 
	                            if (debug)
	                                LogFactory.getLogger().log(500, 100, CLAS, "getNext", "newLogMessage: true; savedMessage.length: 0; line: " + line); //$NON-NLS-1$ //$NON-NLS-2$
	                            // Lines before the first start line, including empty and null
	                            // ones, are dropped and do not count as encountered data.
	                            continue;
	                        }
                        }
                        if (line!=null && !line.equals("")) {
	                        if (savedMessage.length()>0) {
	                            // Lines of one entry are joined with a newline; empty lines add
	                            // nothing.
	                            savedMessage += '\n'; //$NON-NLS-1$
	                        }
	                        savedMessage += line;
	                        if (debug)
	                            LogFactory.getLogger().log(500, 100, CLAS, "getNext", "savedMessage: " + savedMessage);
                        }
                        if (foundMatch) {
                            if (debug)
                                LogFactory.getLogger().log(500, 100, CLAS, "getNext", "foundMatch: true; line: " + line);
                            // Once the entry qualifies, its later lines are only collected, not
                            // searched again.
                            continue; // done with this line; proceed to next line
                        }
                    }
                    
                    // regular processing or dealing with a line break log message with a found match - look for that match anywhere
                    if (line!=null) {
                        // Set for empty lines as well, so a batch of blank lines returns an empty
                        // array rather than null.
                        dataEncountered = true;
                        if (!line.equals("")) //$NON-NLS-1$
                        synchronized(PATTERN_SYNC) {
                            for (int j=0;j<patterns.length;j++) {
                                logMessage((short) 10, IpdResources.get().getString("sensorPatternSearch",new String[]{patternKey, patterns[j],lines[i]}), method); //$NON-NLS-1$
                                // The search runs on the untrimmed line, while the trimmed line is
                                // what gets sent; only the first matching pattern counts.
                                if (lines[i].contains(patterns[j])) {
                                    logMessage((short) 10, IpdResources.get().getString("sensorFoundPattern",new String[]{patternKey, patterns[j],lines[i]}), method); //$NON-NLS-1$
                                    if (containsLineBreaks) {
                                        // In multi-line mode a match only marks the entry; it is
                                        // sent when the next start line arrives or the batch ends.
                                        foundMatch = true;
                                        if (debug)
                                            LogFactory.getLogger().log(500, 100, CLAS, "getNext", "containsLineBreaks: true;  foundMatch: true; line: " + line);
                                    } else {
                                        logMessages = addString(logMessages,line+endIndicator);
                                        if (debug)
                                            LogFactory.getLogger().log(500, 100, CLAS, "getNext", "containsLineBreaks: false; savedMessage: " + savedMessage);
                                        
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // A null last element means the batch is complete, so the pending entry is flushed if
            // it matched and then discarded; without it the entry carries over to the next call.
            if (containsLineBreaks && lines!=null && lines.length > 0 && lines[lines.length-1]==null) { // we may have a complete log message 
                                                                                    // but it may be split because we got it in two parts from the file sensor
                                                                                    // or it may be just what we ended up with after reading through the file and not seeing a new startPattern or a match for pattern
                    if (!SharedUtils.trimUtil(savedMessage).equals("") && foundMatch) { //$NON-NLS-1$
                        logMessages = addString(logMessages,savedMessage+endIndicator);
                    }
                    savedMessage = "";  //$NON-NLS-1$
                    foundMatch = false;
            }
            if (logMessages!=null && logMessages.size()>0) { // send the collected entries
                String[] foundEntries = (String[]) logMessages.toArray(new String[0]);
                if (getLoggingLevel() <= 10) {
                    logMessage((short) 10, IpdResources.get().getString("sensorSendingLines", new String[]{patternKey, foundEntries.length+""}), method); //$NON-NLS-1$ //$NON-NLS-2$
                    for(int i=0;i<foundEntries.length; i++) {
                        logMessage((short) 10, IpdResources.get().getString("sensorLineBeingSent", new String[]{patternKey, foundEntries[i]}), method); //$NON-NLS-1$
                    }
                }
                // The returned array is a separate copy, so clearing the list does not affect it.
                logMessages.clear();
                return foundEntries;
            }
            if (dataEncountered) {
                logMessage((short) 10, IpdResources.get().getString("sensorNoParsableData", new String[]{patternKey}), method); //$NON-NLS-1$
                // An empty array tells the caller data was read but nothing qualified, unlike
                // null, which means nothing was read.
                return new String[0];
            }
        } catch (Exception e) {
            logMessage((short) 50, e.toString(), method);
        } catch (Throwable t) {
            logMessage((short) 50, t.toString(), method);
        }
        return null;
    }

    /**
     * Creates the list on first use so getNext can test it for null; a null string is not added.
     */
    private ArrayList<String> addString(ArrayList<String> list, String newString) {
        if (newString != null) {
            if (list==null) {
                list = new ArrayList<String>();
            }
            list.add(newString);
            if (debug)
                LogFactory.getLogger().log(500, 100, CLAS, "addString", newString);
        }
        return list;
    }

    private boolean containsNewEntry(String line) {
        String method = "containsNewEntry";

        try {
            // Null and empty lines never start an entry, so in multi-line mode they are treated as
            // continuations.
            if (line == null || line.equals("")) { //$NON-NLS-1$
                if (debug)
                    LogFactory.getLogger().log(500, 100, CLAS, "containsNewEntry", "rc: false; line: " + line); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }

            // the extractor did not say that the log records may have line breaks - each line is considered a new log record
            if (!containsLineBreaks) {   // consider each non-empty line a new log record
                if (debug)
                    LogFactory.getLogger().log(500, 100, CLAS, "containsNewEntry", "rc: true; line: " + line); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }

            try {
                // the log records may have line breaks - check to see if this line starts off with the start pattern from the extractor
                // if not, the line continues the previous log record
                if (line.matches(startPattern+".*")) { //$NON-NLS-1$
                    if (debug)
                        LogFactory.getLogger().log(500, 100, CLAS, "containsNewEntry", "rc: true;  " + line); //$NON-NLS-1$ //$NON-NLS-2$
                    return true;
                }
            } catch (Exception e) {
                // A malformed start pattern throws here and is logged, and the line is treated as
                // a continuation.
                logMessage((short) 50, e.toString(), method);
            }

        }catch (Exception e) {
            logMessage((short) 50, e.toString(), method);
        }
        if (debug)
            LogFactory.getLogger().log(500, 100, CLAS, "containsNewEntry", "rc: false;  " + line); //$NON-NLS-1$ //$NON-NLS-2$
        return false;

    }


    /**
     * Applies only to the named instance, setting the pause interval on the nearest Context above
     * this sensor.
     */
    public void intervalChanged(String inst_name, int interval) {
        if (inst_name != null && inst_name.equals(this.inst_name)) {
            for (IComponent comp = this; comp != null; comp = comp.getParent()) {
                if (comp instanceof Context) {
                    if (debug)
                        LogFactory.getLogger().log(500, 100, CLAS, "intervalChanged", "new interval is " + interval); //$NON-NLS-1$ //$NON-NLS-2$
                    ((Context)comp).setPauseInterval(interval);
                    break;
                }
            }
        }
    }


    public void patternChanged(String patternKey) {
        // The argument is not consulted; the rebuild always uses this sensor's own patternKey,
        // under the same lock getNext uses.
        buildPatternsArray();
    }


    public void stateChanged(String inst_name, int state) {
        // Deregisters on STOP for this instance only; other state values and other instance names
        // are ignored.
        if (state == IConfigurationChangeListener.STOP && inst_name != null && inst_name.equals(this.inst_name)) {
            ConfigureMonitoringTask.removeConfigurationChangeListener(patternKey,inst_name,this);
        }
    }

    /**
     * Wraps the message in a Common Base Event with the given severity, 10 for detail or 50 for
     * errors, sends it through the adapter's log, and mirrors it to trace when debug is on.
     */
    private void logMessage(short sev, String message, String method) {
        CommonBaseEvent event = getEventFactory().createCommonBaseEvent();
        event.setMsg(message);
        event.setSeverity(sev);
        // The identity is built from inst_name and patternKey as they are at the first call,
        // and is rebuilt once update has assigned inst_name. Messages logged early in update are
        // sent before inst_name is assigned.
        if (componentId == null) {
            // The identity is cached in componentId and reused for every later event until update
            // clears it.
            componentId = new EventFactoryImpl().createComponentIdentification();
            componentId.setComponent(CLAS + "_" + inst_name); //$NON-NLS-1$
            componentId.setComponentIdType("Application"); //$NON-NLS-1$
            componentId.setComponentType(patternKey);
            componentId.setLocation("localhost"); //$NON-NLS-1$
            componentId.setLocationType("Hostname"); //$NON-NLS-1$
        }
        event.setSourceComponentId(componentId);
        log(event);
        if (debug && !(message.startsWith("AGF02044") || message.startsWith("AGF02041"))) // these two messages are not traced
            LogFactory.getLogger().log(500, 100, CLAS, method, patternKey + ": " + message); //$NON-NLS-1$
    }

    /**
     * These methods only delegate to the parent sensor; listener removal happens in stateChanged,
     * not when the sensor stops.
     */
    public void stop() {
        super.stop();
    }

    public void stop(int arg0) {
        super.stop(arg0);
    }

    public void start() {
        super.start();
    }
}
