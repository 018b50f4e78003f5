/*
 * Checked exception that turns a status string into one of four integer type codes, so callers can
 * branch on getType() rather than on text.
 */
package com.ibm.saf.server.util;

public class Win32HelperException extends Exception {
    private static final String copyright0 = "Licensed Materials - Property of Example Vendor"; //$NON-NLS-1$
    private static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
    private static final String copyright2 = "(C) Copyright Example Vendor 2005  All Rights Reserved."; //$NON-NLS-1$
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$

    // Exception type codes
    public static final int PDH_CSTATUS_NO_OBJECT = 1;
    /**
     * Selected when the status string is exactly "-1".
     */
    public static final int PDH_NOT_FOUND = 2;
    public static final int INVALID_PARMS = 3;
    public static final int UNKNOWN = 4;

    /**
     * The constructor always overwrites this, so the initial 0 never reaches getType().
     */
    private int type = 0;

    /**
     * Matching is exact and case-sensitive, so "invalid_parms" yields UNKNOWN, and a null string
     * throws NullPointerException.
     */
    public Win32HelperException(String type) {
        if (type.equals("PDH_CSTATUS_NO_OBJECT")) //$NON-NLS-1$
            this.type = PDH_CSTATUS_NO_OBJECT;
        else if (type.equals("-1")) //$NON-NLS-1$
            this.type = PDH_NOT_FOUND;
        else if (type.equals("INVALID_PARMS")) //$NON-NLS-1$
            this.type = INVALID_PARMS;
        else
            this.type = UNKNOWN;
    }

    public int getType() {
        return type;
    }

}
