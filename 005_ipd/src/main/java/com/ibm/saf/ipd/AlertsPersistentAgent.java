/*
 * Runs a background loop that, on each pass, removes expired closed alerts from the store and
 * tells the registered handlers which alerts went. At most once a day it also cleans up
 * deactivated catalogs and passes them to SymptomParser for deletion. Between passes it waits up
 * to an hour on its own monitor. stop() sets the flag and wakes that wait, so the loop ends, stops
 * active log monitors and shuts down the store's database.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.coreTasks.DaemonBaseTask;
import com.ibm.saf.ipd.monitor.LogMonitor;
import com.ibm.saf.ipd.symptom.SymptomParser;
import com.ibm.saf.server.external.CommonLogging;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Daemon task that periodically deletes expired closed alerts and
 * cleans up deactivated catalogs.
 *
 */
public class AlertsPersistentAgent extends DaemonBaseTask {
	public static final String copyright0 = "Licensed Materials - Property of ExampleCo";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright ExampleCo 2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo.";

	private static final long SLEEP_TIME_MILLIS = 3600000; // One hour
	private static final long CLEAN_DEACTIVATED_CATALOGS_INTERVAL_MILLIS = 24*3600*1000; // One day
	private boolean bStop;
	/**
	 * Starting at zero makes the first pass run the catalog cleanup at once, because the elapsed
	 * time already exceeds one day.
	 */
	private long lastCatalogCleanup;
	private static final String CLASS_NAME = AlertsPersistentAgent.class.getCanonicalName();
	
	public AlertsPersistentAgent() {
		bStop = false;
		lastCatalogCleanup = 0;
	}

	@Override
	public void run() {
		
		while (!bStop) {
			
			// delete expired closed alerts
			String removedAlertGuids = IPDStore.removeExpiredClosedAlerts();
			// Notify the handlers
			if (removedAlertGuids != null) {
				CustomEventHelper.notifyHandlersOfRemovedAlerts(removedAlertGuids);
			}
			
			if(System.currentTimeMillis() - lastCatalogCleanup >= CLEAN_DEACTIVATED_CATALOGS_INTERVAL_MILLIS){
				// The time is taken when cleanup starts, so a long cleanup does not shift the next
				// daily run later.
				lastCatalogCleanup = System.currentTimeMillis();
				ArrayList<Preferences> catalogsToDelete = IPDStore.cleanupDeactivatedCatalogs(null);
				SymptomParser.deleteCatalogs(catalogsToDelete);
			}
			
			try {
				// Sleep for an hour
				synchronized (this) {
					// Checking the flag under the lock means a stop() that arrives before this
					// wait skips the hour-long sleep.
					if (!bStop) { wait(SLEEP_TIME_MILLIS); }
				}
			} catch (InterruptedException e) {
				// NOOP
			}
		}
		// Reached only once stop() has ended the loop.
		LogMonitor.stopAllActiveMonitors();
		IPDStore.shutdownDerby();
	}
	
	@Override
	public void stop(){
		bStop = true;
		synchronized(this){
			notifyAll();
		}
	}
}
