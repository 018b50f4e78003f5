package com.ibm.saf.ipd;

import com.ibm.saf.ipd.monitor.LogMonitor;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.PrefsConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Configuration of the log monitors. For now only its static part: the listeners (the running
 * log sensors) that are told when the patterns of a pattern key or the state of a monitor
 * change, and the polling interval of the monitor watching a resource.
 */
public class ConfigureMonitoringTask {

	private static final String CLAS = ConfigureMonitoringTask.class.getCanonicalName();

	private static final String MONITORS_PREFS = "/com/ibm/saf/server/logMonitors";

	/** A listener with the pattern key(s) and the monitor instance it registered for. */
	private static class Registration {
		final String patternKey;
		final String instName;
		final IConfigurationChangeListener listener;

		Registration(String patternKey, String instName, IConfigurationChangeListener listener) {
			this.patternKey = patternKey;
			this.instName = instName;
			this.listener = listener;
		}

		boolean isFor(String patternKey, String instName, IConfigurationChangeListener listener) {
			return this.listener == listener && equal(this.patternKey, patternKey) && equal(this.instName, instName);
		}

		/** The key may be a comma-separated list of pattern keys. */
		boolean hasPatternKey(String key) {
			return patternKey != null && key != null && Arrays.asList(patternKey.split(",")).contains(key);
		}

		private static boolean equal(String a, String b) {
			return (a == null) ? (b == null) : a.equals(b);
		}
	}

	private static final ArrayList<Registration> listeners = new ArrayList<Registration>();

	/**
	 * @param patternKey the pattern key, or comma-separated pattern keys, the listener reads
	 * @param instName the name of the monitor instance
	 */
	public static void addConfigurationChangeListener(String patternKey, String instName, IConfigurationChangeListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			for (Registration r : listeners) {
				if (r.isFor(patternKey, instName, listener)) {
					return;
				}
			}
			listeners.add(new Registration(patternKey, instName, listener));
		}
	}

	public static void removeConfigurationChangeListener(String patternKey, String instName, IConfigurationChangeListener listener) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (listeners.get(i).isFor(patternKey, instName, listener)) {
					listeners.remove(i);
				}
			}
		}
	}

	/**
	 * Tell the listeners that read this pattern key that its patterns changed.
	 */
	public static void notifyPatternChanged(String patternKey) {
		for (Registration r : copyListeners()) {
			if (r.hasPatternKey(patternKey)) {
				try {
					r.listener.patternChanged(patternKey);
				} catch (Throwable t) {
					LogFactory.getLogger().exception(CLAS, "notifyPatternChanged", t);
				}
			}
		}
	}

	/**
	 * Tell the listeners of a monitor instance that its state changed.
	 * 
	 * @param state IConfigurationChangeListener.START or STOP
	 */
	public static void notifyStateChanged(String instName, int state) {
		for (Registration r : copyListeners()) {
			if (instName != null && instName.equals(r.instName)) {
				try {
					r.listener.stateChanged(instName, state);
				} catch (Throwable t) {
					LogFactory.getLogger().exception(CLAS, "notifyStateChanged", t);
				}
			}
		}
	}

	private static ArrayList<Registration> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<Registration>(listeners);
		}
	}

	/**
	 * The polling interval of the monitor watching a resource: the monitor named by the resource,
	 * or else the monitor whose middleware context is the resource.
	 * 
	 * @param resource an affected resource of an alert
	 * @return the interval in milliseconds, 0 when no monitor watches the resource
	 */
	public static long getInterval(String resource) {
		if (resource == null || resource.length() == 0) {
			return 0;
		}
		try {
			Preferences monitors = Preferences.systemRoot().node(MONITORS_PREFS);
			String name = PrefsConstants.cleanSlashes(resource);
			if (monitors.nodeExists(name)) {
				return monitors.node(name).getInt("pollinginterval", LogMonitor.getSystemPollingInterval());
			}
			for (String child : monitors.childrenNames()) {
				Preferences monitor = monitors.node(child);
				if (resource.equals(monitor.get("middlewareContext", null))) {
					return monitor.getInt("pollinginterval", LogMonitor.getSystemPollingInterval());
				}
			}
		} catch (BackingStoreException e) {
			LogFactory.getLogger().log(900, 200, CLAS, "getInterval", IpdResources.get().getString("commonBackingStoreException"), e);
		} catch (IllegalArgumentException e) {
			// not a node name
		}
		return 0;
	}
}
