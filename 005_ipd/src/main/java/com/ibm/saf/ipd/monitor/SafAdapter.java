/*
 * Wraps the Hyades logging Adapter so that start and stop reach the underlying adapter only while
 * the glaMonitor flag is true; otherwise both calls do nothing. The constructor sets the flag, and
 * the setter may change it later, which affects the next start or stop call.
 */
package com.ibm.saf.ipd.monitor;

import org.eclipse.hyades.logging.adapter.Adapter;
import org.eclipse.hyades.logging.adapter.AdapterException;

/**
 * <b>Purpose:</b> SafAdapter is the class we use for a specific log monitor.
 * It only starts and stops the underlying adapter when it is a GLA monitor.
 */
public class SafAdapter extends Adapter
{
    public static final String copyright0 = "Licensed Materials - Property of Example Corp";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Corporation 2007 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private final static String CLAS = SafAdapter.class.getCanonicalName();
    /**
     * The constructor shown always overwrites this initial true.
     */
    private boolean glaMonitor = true;
    
    public SafAdapter(boolean glaMonitor)
    {
        super();
        this.glaMonitor = glaMonitor;
    }

    @Override
    public void start(boolean arg0, boolean arg1) throws AdapterException
    {
        // When the flag is false, start returns without starting and throws no AdapterException.
        if (isGlaMonitor())
        {
            super.start(arg0, arg1);
        }
    }

    @Override
    public void stop()
    {
        // The flag is read at call time, so clearing it after a start leaves the adapter running.
        if (isGlaMonitor())
        {
            super.stop();
        }
    }

    public boolean isGlaMonitor()
    {
        return glaMonitor;
    }
    public void setGlaMonitor(boolean glaMonitor)
    {
        this.glaMonitor = glaMonitor;
    }
}
