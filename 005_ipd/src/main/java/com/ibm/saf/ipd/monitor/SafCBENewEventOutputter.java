/*
 * Decides which Common Base Events the inherited SafCBEOutputter logic should skip. A null event
 * is always skipped. An event whose creation time is earlier than the stored last-event timestamp
 * is also skipped, so only events at or after that point are kept.
 */
package com.ibm.saf.ipd.monitor;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

/**
 * SAF's CBE New Event Outputter.
 */
public class SafCBENewEventOutputter extends SafCBEOutputter
{
    public static final String copyright0 = "Licensed Materials - Property of Example Corp";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Corporation 2008 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String CLAS = SafCBENewEventOutputter.class.getCanonicalName();
    
    @Override
    protected boolean ignoreEvent(CommonBaseEvent ev)
    {
        if ( null == ev ) return true;      
        // Skip events older than the last event timestamp.
        if ( (ev.getCreationTimeAsLong()) < getLastEventTimestamp() ) return true;
        // The comparison is strict, so an event created exactly at the last timestamp (both 1000
        // ms, say) is kept, not skipped.
        return false;       
    }

}
