/*
 * Process-wide singleton holding shared Hashtables: daemon tasks and config tasks keyed by name,
 * and a map of named data tables. Callers receive the live tables and modify them directly, so
 * every component sees the same contents through getInstance.
 */
package com.ibm.saf.server.util;

import com.ibm.saf.coreTasks.IConfigTask;
import com.ibm.saf.coreTasks.IDaemonTask;

import java.util.Hashtable;

/**
 * This the main data store
 * 
 */
public class DataStore {
    
    private static final String CLAS = DataStore.class.getCanonicalName();
    
    private final static String copyright0 = "Licensed Materials - Property of IBM";
    private final static String copyright1 = "5724-S81 ";
    private final static String copyright2 = "(C) Copyright IBM Corporation 2005  All Rights Reserved.";
    private final static String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static DataStore dataStore = null;

    private Hashtable<String,IDaemonTask> daemonTasks = null;
    private Hashtable<String,IConfigTask> configAgents = null;
    /**
     * Maps a name to its data table; entries are created lazily by getData and never removed here.
     */
    private Hashtable<String,Hashtable> data = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized DataStore getInstance() {
        if (dataStore == null) {
            dataStore = new DataStore();
        }
        return dataStore;
    }
    
    public Hashtable<String,IDaemonTask> getDaemonTasks() {
        return daemonTasks;
    }

    public Hashtable<String,IConfigTask> getConfigTasks() {
        return configAgents;
    }
    
    /**
     * A null or empty name returns null; otherwise the existing table is returned or a new empty
     * one is stored under that name and returned, e.g. two calls with "jobs" yield the same table.
     */
    public Hashtable getData(String sName) {
        Hashtable dataTable = null;
        if (sName != null && !sName.equals("")) {
            dataTable = data.get(sName);
            if (dataTable == null) {
                dataTable = new Hashtable();
                data.put(sName, dataTable);
            }
        }
        
        return dataTable;
    }

    /**
     * Constructor
     */
    private DataStore() {
        super();

        daemonTasks = new Hashtable<String,IDaemonTask>();
        configAgents = new Hashtable<String,IConfigTask>();
        data = new Hashtable<String,Hashtable>();
    }

}
