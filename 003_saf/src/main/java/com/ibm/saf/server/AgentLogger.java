/*
 * Sets up the server's runtime log: the log is named "SafRuntime" in the server's document root,
 * and its level switches and rollover size come from the server properties. Settings missing from
 * the properties keep the defaults inherited from the logger base class.
 */
package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.VersionManager;
import com.ibm.saf.server.util.ServerUtils;

import java.util.Properties;

public class AgentLogger extends GenericLogger {
    private static final String copyright0 = "Licensed Materials - Property of ExampleSoft";
    private static final String copyright1 = "5724-S81 ";
    private static final String copyright2 = "(C) Copyright ExampleSoft 2005  All Rights Reserved.";
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleSoft.";
    
    public static final String CLAS = AgentLogger.class.getCanonicalName();
    public static final String LOG_FILE_NAME = "SafRuntime";
    private Properties props = null;

    // Keys of the logging settings read from the server properties.
    private static final String FINEST_LEVEL = "FinestLevelLogging";
    private static final String TRACE_LEVEL = "TraceLevelLogging";
    private static final String WARNING_LEVEL = "WarningLevelLogging";
    private static final String SEVERE_LEVEL = "SevereLevelLogging";
    private static final String LOG_SIZE = "LogSize";
    
    public AgentLogger() {
        super();
        try {
            setLogBasename(LOG_FILE_NAME);
            setLogDir(ServerUtils.getDocRoot());
            props = ServerUtils.getProperties();
            String sLevel;
            
            sLevel = (String) props.get(TRACE_LEVEL);
            // new Boolean(String) is true only for "true" in any case, so any other value turns
            // the level off, while a missing key keeps the inherited default.
            if (sLevel != null) this.setTraceLevelEnabled(new Boolean(sLevel).booleanValue());
            
            sLevel = (String) props.get(WARNING_LEVEL);
            if (sLevel != null) this.setWarningLevelEnabled(new Boolean(sLevel).booleanValue());
            
            sLevel = (String) props.get(SEVERE_LEVEL);
            if (sLevel != null) this.setSevereLevelEnabled(new Boolean(sLevel).booleanValue());
            
            sLevel = (String) props.get(FINEST_LEVEL);
            if (sLevel != null) this.setFinestLevelEnabled(new Boolean(sLevel).booleanValue());
            
            // The log size is given in kilobytes
            sLevel = (String) props.get(LOG_SIZE);
            // For example, a LogSize of "500" gives a rollover of 512000 bytes. A non-numeric
            // value throws and is caught below, after the level settings have already been
            // applied.
            if (sLevel != null) this.setRollOver(new Long(sLevel).longValue() * 1024);
        } catch (Throwable t) {
            // Any failure, including a null property set, is reported through the println logger
            // and not passed on. Settings applied before the failure stay in effect.
            LogFactory.getPrintlnLogger().exception(CLAS, "AgentLogger", ServerResources.get().getString("exceptionThrown", new String[] {t.getMessage()}), t);
        }
    }
    
    public static final void writeProperties() {
        ServerUtils.updateProperties();
    }

    /**
     * Adds the saf archive version to the log stream<br>
     */

    public void addVersionToLog() {
        VersionManager.addVersionToLog("Simple Agent");
    }
}
