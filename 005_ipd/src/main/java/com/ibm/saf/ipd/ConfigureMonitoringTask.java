package com.ibm.saf.ipd;

import com.ibm.saf.coreTasks.BaseRuntimeAgent;
import com.ibm.saf.ipd.monitor.LogMonitor;
import com.ibm.saf.ipd.monitor.SafAdapter;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.PrefsConstants;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration of the log monitors. The task (actions addMonitor, getMonitors, removeMonitor)
 * creates, lists and removes the monitors of LogMonitor; a monitor runs while at least one
 * solution uses it, and MonitorConfigAgent starts it again after a restart. The static part keeps
 * the listeners (the running log sensors) that are told when the patterns of a pattern key or the
 * state of a monitor change, and gives the polling interval of the monitor watching a resource.
 */
public class ConfigureMonitoringTask extends BaseRuntimeAgent {

	private static final String CLAS = ConfigureMonitoringTask.class.getCanonicalName();

	private static final String INST_NAME = "inst_name";
	private static final String SOLUTION_NAME = "solutionName";

	private Locale locale = Locale.getDefault();

	public String execute(Hashtable hashKeys) {
		setResponseMimeType("application/json");
		String action = (String) hashKeys.get("action");
		locale = getTaskContext().getClientLocale();
		String result = "";
		try {
			if ("addMonitor".equals(action)) {
				result = addMonitor(hashKeys);
			} else if ("getMonitors".equals(action)) {
				result = getMonitors();
			} else if ("removeMonitor".equals(action)) {
				result = removeMonitor(hashKeys);
			} else {
				invalid("action", action);
			}
		} catch (Throwable t) {
			LogFactory.getLogger().exception(CLAS, "execute", t);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }, locale));
		}
		return result;
	}

	/**
	 * Creates and starts the monitor inst_name on logFile for patternKey (adapterFile and
	 * pollinginterval in ms are optional), or updates it when it runs with other settings, and
	 * records solutionName (and consoleUri, a listening service) as using it.
	 */
	private String addMonitor(Hashtable hashKeys) throws Exception {
		String name = required(hashKeys, INST_NAME);
		String logFile = required(hashKeys, PrefsConstants.LOG_FILENAME);
		String solution = required(hashKeys, SOLUTION_NAME);
		if (name == null || logFile == null || solution == null) {
			return "";
		}
		name = PrefsConstants.cleanSlashes(name);
		String patternKey = (String) hashKeys.get(PrefsConstants.PATTERN_KEY);
		String consoleUri = (String) hashKeys.get(PrefsConstants.CONSOLE_URI);
		String adapterFile = (String) hashKeys.get(PrefsConstants.ADAPTER_FILENAME);
		if (adapterFile == null || adapterFile.trim().length() == 0) {
			// the adapter template in the doc root
			adapterFile = ServerUtils.getDocRoot() + "gla" + File.separator + "SafLogMonitor.adapter";
		}
		int interval = LogMonitor.getSystemPollingInterval();
		String sInterval = (String) hashKeys.get(PrefsConstants.POLLING_INTERVAL);
		if (sInterval != null && sInterval.trim().length() > 0) {
			try {
				interval = Integer.parseInt(sInterval.trim());
			} catch (NumberFormatException e) {
				invalid(PrefsConstants.POLLING_INTERVAL, sInterval);
				return "";
			}
		}

		Hashtable monitors = DataStore.getInstance().getData(IPDConstants.LOG_MONITOR_HASH);
		LogMonitor monitor;
		boolean ok;
		synchronized (monitors) {
			monitor = (LogMonitor) monitors.get(name);
			if (monitor == null) {
				monitor = new LogMonitor(name);
				ok = monitor.createAdapter(adapterFile, logFile, patternKey, interval, locale)
						&& ((SafAdapter) monitor.getAdapter()).isGlaMonitor() && monitor.startAdapter();
				if (ok) {
					monitors.put(name, monitor);
				}
			} else if (monitor.settingsHaveChanged(adapterFile, logFile, patternKey) || interval != monitor.getMonitoringFrequency()) {
				notifyStateChanged(name, IConfigurationChangeListener.STOP);
				ok = monitor.updateAdapter(adapterFile, logFile, patternKey, interval, locale);
			} else {
				ok = true;
			}
			if (ok) {
				monitor.addMonitoringSolution(solution, consoleUri);
			}
		}
		String errors = monitor.getErrorMessages();
		monitor.clearErrorMessages();
		if (!ok) {
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(IpdResources.get().getString("monitorUnableToStartAdapter", new String[] { name }, locale)
					+ (errors == null ? "" : " " + errors));
			return "";
		}
		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString("monitorEnabling", new String[] { logFile }, locale));
		if (errors != null) {
			response.put("errors", errors);
		}
		response.put("monitor", toJSON(monitor.getMonitorNode(), monitor));
		return response.toString();
	}

	/**
	 * @return every monitor recorded in the preferences, with its settings, the solutions using it
	 *         and whether it runs
	 */
	private String getMonitors() throws Exception {
		Preferences root = Preferences.systemRoot().node(PrefsConstants.LOG_MONITORS_PATH);
		Hashtable monitors = DataStore.getInstance().getData(IPDConstants.LOG_MONITOR_HASH);
		JSONArray list = new JSONArray();
		for (String child : root.childrenNames()) {
			Preferences node = root.node(child);
			// resources of alerts also get nodes here (PatternMatcher); monitors have a log file
			if (node.get(PrefsConstants.LOG_FILENAME, null) != null) {
				list.put(toJSON(node, (LogMonitor) monitors.get(child)));
			}
		}
		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString("commonSuccessful", locale));
		response.put("monitors", list);
		return response.toString();
	}

	/**
	 * Removes solutionName (and consoleUri) from the users of monitor inst_name; the monitor stops
	 * when no solution uses it any more.
	 */
	private String removeMonitor(Hashtable hashKeys) throws Exception {
		String name = required(hashKeys, INST_NAME);
		String solution = required(hashKeys, SOLUTION_NAME);
		if (name == null || solution == null) {
			return "";
		}
		name = PrefsConstants.cleanSlashes(name);
		String consoleUri = (String) hashKeys.get(PrefsConstants.CONSOLE_URI);
		Hashtable monitors = DataStore.getInstance().getData(IPDConstants.LOG_MONITOR_HASH);
		boolean stopped;
		synchronized (monitors) {
			LogMonitor monitor = (LogMonitor) monitors.get(name);
			if (monitor == null) {
				if (!Preferences.systemRoot().node(PrefsConstants.LOG_MONITORS_PATH).nodeExists(name)) {
					getResponseStatus().setValidated(false);
					getResponseStatus().setValidatedText(IpdResources.get().getString("monitoringNotConfigured", locale) + " " + name);
					return "";
				}
				// recorded but not running (its adapter did not start): only its records change
				monitor = new LogMonitor(name);
			}
			stopped = monitor.removeMonitoringSolution(solution, consoleUri);
			if (stopped) {
				monitors.remove(name);
				notifyStateChanged(name, IConfigurationChangeListener.STOP);
			}
		}
		JSONObject response = new JSONObject();
		response.put("message", IpdResources.get().getString(stopped ? "monitorDisabling" : "monitorAdapterStillInUse",
				new String[] { PrefsConstants.unCleanSlashes(name) }, locale));
		response.put("stopped", Boolean.valueOf(stopped));
		return response.toString();
	}

	private JSONObject toJSON(Preferences node, LogMonitor running) throws Exception {
		JSONObject json = new JSONObject();
		json.put(INST_NAME, PrefsConstants.unCleanSlashes(node.name()));
		json.put(PrefsConstants.LOG_FILENAME, node.get(PrefsConstants.LOG_FILENAME, ""));
		json.put(PrefsConstants.PATTERN_KEY, node.get(PrefsConstants.PATTERN_KEY, ""));
		json.put(PrefsConstants.ADAPTER_FILENAME, node.get(PrefsConstants.ADAPTER_FILENAME, ""));
		json.put(PrefsConstants.POLLING_INTERVAL, Integer.valueOf(node.getInt(PrefsConstants.POLLING_INTERVAL, LogMonitor.getSystemPollingInterval())));
		json.put(PrefsConstants.ACTIVE_MONITORING_SOLUTIONS, node.get(PrefsConstants.ACTIVE_MONITORING_SOLUTIONS, ""));
		json.put(PrefsConstants.ACTIVE, Boolean.valueOf(running != null && running.isAdapterActive()));
		return json;
	}

	/** @return the key's value, or null after marking the request invalid when it is missing */
	private String required(Hashtable hashKeys, String key) {
		String value = (String) hashKeys.get(key);
		if (value == null || value.trim().length() == 0) {
			invalid(key, value);
			return null;
		}
		return value.trim();
	}

	private void invalid(String key, String value) {
		getResponseStatus().setValidated(false);
		getResponseStatus().setValidatedText(IpdResources.get().getString("commonInvalidArgument", new String[] { key + " " + value }, locale));
	}

	public boolean login(AgentCredential credential) {
		return verifyOSUser(credential);
	}

	public boolean configurationValid(Hashtable hashKeys) {
		return true;
	}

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
			Preferences monitors = Preferences.systemRoot().node(PrefsConstants.LOG_MONITORS_PATH);
			String name = PrefsConstants.cleanSlashes(resource);
			if (monitors.nodeExists(name)) {
				return monitors.node(name).getInt(PrefsConstants.POLLING_INTERVAL, LogMonitor.getSystemPollingInterval());
			}
			for (String child : monitors.childrenNames()) {
				Preferences monitor = monitors.node(child);
				if (resource.equals(monitor.get(PrefsConstants.MIDDLEWARE_CONTEXT, null))) {
					return monitor.getInt(PrefsConstants.POLLING_INTERVAL, LogMonitor.getSystemPollingInterval());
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
