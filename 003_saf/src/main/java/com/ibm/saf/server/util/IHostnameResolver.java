package com.ibm.saf.server.util;

/**
 * Allow resolution of the hostname of the localhost.
 * 
 */
public interface IHostnameResolver {

    /**
     * Implementations decide how the local host's name is found.
     */
    public String resolve();

}
