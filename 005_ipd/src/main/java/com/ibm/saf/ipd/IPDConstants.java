package com.ibm.saf.ipd;

/**
 * A list of IPD constants
 * 
 *
 */
public interface IPDConstants {

    /**
     * The key that references the log monitor hash
     */
    public final static String LOG_MONITOR_HASH = "com.ibm.saf.ipd.logMonitorHash";
}
