/*
 * Security audit log whose constructor points its log file location at the "logs" folder under the
 * server's document root. If resolving that root throws, the stack trace goes to standard error
 * and construction still completes without this location being set.
 */
package com.ibm.saf.server.util;

import java.io.File;

public class ConsoleAgentAuditLog extends SecurityAuditLog {
    public static final String COPYRIGHT = "(C) Copyright IBM Corp. 2004, 2005";
    private final static String copyright0 = "Licensed Materials - Property of IBM";
    private final static String copyright1 = "5724-S81 ";
    private final static String copyright2 = "(C) Copyright IBM Corporation 2004  All Rights Reserved.";
    private final static String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    public ConsoleAgentAuditLog() {
        try {
            setLogFileLocation(ServerUtils.getDocRoot() + "logs" + File.separator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
