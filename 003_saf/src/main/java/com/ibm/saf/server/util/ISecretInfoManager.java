package com.ibm.saf.server.util;

import java.util.Hashtable;

/**
 * This interface is implemented by classes that are responsible for removing
 * sensitive information from data that needs to be output to the user.
 * 
 */
public interface ISecretInfoManager {
    
    /**
     * True when values under this key must be hidden from user output.
     */
    public boolean isKeySecret(String sKey);
    
    /**
     * Builds a string of params for display, with secret values kept out.
     */
    public String createSafeString(Hashtable params);

}
