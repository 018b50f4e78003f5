/*
 * Log file sensor used for rescanning. It inherits everything from SafLogFileSensor except
 * doSkipLines, which it overrides with an empty body so that this step skips no lines.
 */
package com.ibm.saf.ipd.monitor;

public class SafRescanLogFileSensor extends SafLogFileSensor
{
    public static final String copyright0 = "Licensed Materials - Property of Example Corp";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Corporation 2008 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String CLAS = SafRescanLogFileSensor.class.getCanonicalName();

        /**
         * Does nothing, so no lines are skipped when rescanning.
         */
        @Override
        protected void doSkipLines()
        {
            // No-op
        }
}
