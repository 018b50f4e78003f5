package com.ibm.saf.coreTasks;

import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.util.ServerUtils;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class represents the context of the additional variables
 * passed into the tasks.
 */
public class TaskContext implements ITaskContext {

    private static final java.lang.String className = TaskContext.class.getCanonicalName();

    public final static String copyright0 = "Licensed Materials - Property of Acme";
    public final static String copyright1 = "5724-S81 ";
    public final static String copyright2 ="(C) Copyright Acme Corporation 2005  All Rights Reserved.";
    public final static String copyright3 ="US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    private AgentCredential agentCred;
    private String uri;
    private Locale clientLocale;
    private Hashtable cookies;
    private String clientHostname;
    private String clientIPAddr;
    private String clientVersion;
    private String serverHostname;
    private int serverPort;
    private Socket socket;

    /**
     * Construct a task context object with the default settings to null
     */
    public TaskContext() {
        super();
        agentCred = null;
        uri = null;
        clientLocale = null;
        cookies = null;
        clientHostname = null;
        clientIPAddr = null;
        clientVersion = null;
        
        serverHostname = null;
        // getServerPort() reports 0 until setServerPort() is called. It is never derived from the
        // socket.
        serverPort = 0;
        
        socket = null;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getAgentCredential()
     */
    public AgentCredential getAgentCredential() {
        // Nothing here creates the credential, so this returns null unless setAgentCredential()
        // was called.
        return this.agentCred;
    }

    /**
     * Set the agent credential passed via the web service
     * 
     * @param c agent credential
     */
    public void setAgentCredential(AgentCredential c) {
        agentCred = c;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getInvokingURI()
     */
    public String getInvokingURI() {
        return this.uri;
    }

    /**
     * Set the URI that invoked the web service
     * 
     * @param u full URI of the invoking web service
     */
    public void setInvokingURI(String u) {
        uri = u;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getClientLocale()
     */
    public Locale getClientLocale() {
        return this.clientLocale;
    }

    /**
     * Set the client locale
     * 
     * @param l client locale
     */
    public void setClientLocale(Locale l) {
        clientLocale = l;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getCookies()
     */
    public Hashtable getCookies() {
        // Created on first access, so callers never get null from this getter and can add entries
        // directly. A later setCookies(null) restores this lazy creation.
        if (cookies == null) {
            cookies = new Hashtable();
        }
        return this.cookies;
    }

    /**
     * Set the cookies for the connection
     * 
     * @param h cookie mappings
     */
    public void setCookies(Hashtable h) {
        cookies = h;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getClientHostname()
     */
    public String getClientHostname() {
        return this.clientHostname;
    }

    /**
     * Set the client hostname
     * 
     * @param s client hostname
     */
    public void setClientHostname(String s) {
        clientHostname = s;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getClientIPAddress()
     */
    public String getClientIPAddress() {
        return this.clientIPAddr;
    }

    /**
     * Set the client IP address
     * 
     * @param s client ip address
     */
    public void setClientIPAddress(String s) {
        clientIPAddr = s;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getClientVersion()
     */
    public String getClientVersion() {
        return this.clientVersion;
    }

    /**
     * Set the client version
     * 
     * @param s client version
     */
    public void setClientVersion(String s) {
        clientVersion = s;
    }

    /**
     * Set the socket object
     * 
     * @param s client socket
     */
    public void setSocket(Socket s) {
        // Read only by getServerHostname() when no hostname has been set or cached yet. Set it
        // before that first call.
        socket = s;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getServerHostname()
     */
    public String getServerHostname() {
        // Once a non-null hostname is cached, the socket is never consulted again. Calling
        // setServerHostname(null) restores the lazy lookup.
        if (this.serverHostname != null) {
            return serverHostname;
        }
        // Resolve lazily from the socket and cache the result
        this.serverHostname = ServerUtils.getHostname(socket);
        return this.serverHostname;
    }

    /* (non-Javadoc)
     * @see com.ibm.saf.coreTasks.ITaskContext#getServerPort()
     */
    public int getServerPort() {
        return this.serverPort;
    }

    /**
     * Set the server hostname
     * 
     * @param s server hostname
     */
    public void setServerHostname(String s) {
        this.serverHostname = s;
    }

    /**
     * Set the server port
     * @param i server port
     */
    public void setServerPort(int i) {
        this.serverPort = i;
    }

    /**
     * Provides a copy of the TaskContext object; the cookie table is shared,
     * the agent credential and socket are not copied
     * 
     * @return result copy of TaskContext object
     */
    @Override
    public Object clone() {
        // The credential and socket are left unset, so on the copy getAgentCredential() returns
        // null.
        TaskContext result = new TaskContext();
        result.setInvokingURI(this.getInvokingURI());
        result.setClientHostname(this.getClientHostname());
        result.setClientIPAddress(this.getClientIPAddress());
        result.setClientLocale(this.getClientLocale());
        result.setClientVersion(this.getClientVersion());
        // The getter creates the table here if it was null, so the original and the copy always
        // end up holding the same Hashtable. Entries added through either one are seen by both.
        result.setCookies(this.getCookies());
        // Going through the getter resolves the hostname from this context's socket before
        // copying. The copy has no socket, so it could not resolve the hostname itself later.
        result.setServerHostname(this.getServerHostname());
        result.setServerPort(this.getServerPort());
        
        return result;
    }

}
