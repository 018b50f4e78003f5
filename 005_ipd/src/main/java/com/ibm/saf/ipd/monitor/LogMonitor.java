package com.ibm.saf.ipd.monitor;

import com.ibm.saf.coreTasks.BaseAgent;
import com.ibm.saf.ipd.BaseAlert;
import com.ibm.saf.ipd.ConfigureMonitoringTask;
import com.ibm.saf.ipd.IConfigurationChangeListener;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.LogUtils;
import com.ibm.saf.ipd.symptom.SymptomUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.ServerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.hyades.logging.adapter.Adapter;
import org.eclipse.hyades.logging.adapter.AdapterException;
import org.eclipse.hyades.logging.adapter.outputters.CBEFileOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class manages the creation and activation
 * of a log monitor built on a GLA adapter.
 *
 */
public class LogMonitor {
    
	/**
	 * This is the class name.
	 */
	private static final String CLASS_NAME = LogMonitor.class.getCanonicalName();

	/**
	 * The adapter instance file.
	 */
	private File adapterInstanceFile;

	/**
	 * The name of the adapter file.
	 */
	private String adapterFilename;

	/**
	 * The name of the file monitored by the log monitor.
	 */
	private String logFilename;
		
	/**
	 * The pattern key, or the name of the pattern used to look it up.
	 */
	private String patternKey;
	
	/**
	 * Flag to indicate that an adapter instance file needs to be rebuilt
	 * when updating an adapter.
	 */
	private boolean adapterInstanceNeedsRebuild;
		
	/**
	 * The name of the log (used as an identifier for the monitor).
	 */
	private String instanceName;
	
	/**
	 * The name of the GLA component context.
	 */
	private String componentContext;
	
	/**
	 * The name for the GLA log.
	 */
	public static final String GLA_LOG_FILENAME = "saf_gla.log";

	/**
	 * The currently active adapter.
	 */
	private SafAdapter currentAdapter;
		
	/**
	 * A buffer for holding error messages from the adapter.
	 */
	private StringBuffer errorMessages;
	
	/**
	 * The existing solutions that are using this monitor.
	 */
	private HashMap<String, ArrayList<String>> activeMonitoringSolutions;
	
	/**
	 * The frequency at which this monitor polls.
	 */
	private int monitoringFrequency;

	/**
	 * The data server root directory.
	 */
	private static String sDocRoot = null;
	
	/**
	 * The directory for storing the adapter instance files.
	 */
	private static String adapterInstRoot = null;
			
	static {
		// getDocRoot must return non-null because this line is outside the try. The root always
		// ends with a separator, so later concatenations such as sDocRoot + "logs" form valid
		// paths.
		sDocRoot = ServerUtils.getDocRoot();
		if (!sDocRoot.endsWith(File.separator)) {
			sDocRoot += File.separator;
		}
		try {
			// mkdir creates one level only, so the parent "gla" directory must come before
			// "adapterInst". A failure is logged and adapterInstRoot may stay null.
			File currFile = new File(sDocRoot + "gla");
			currFile.mkdir();
			currFile = null;
			adapterInstRoot = sDocRoot + "gla" + File.separator + "adapterInst";
			currFile = new File(adapterInstRoot);
			currFile.mkdir();
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLASS_NAME, "static block",
			   IpdResources.get().getString("exceptionThrown", new String[]{e.getMessage()}), e);
		}
	}

	/**
	 * The constructor.
	 * 
	 * @param instanceName The name of the instance.
	 */
	public LogMonitor(String instanceName) {
		currentAdapter = null;
		activeMonitoringSolutions = new HashMap<String, ArrayList<String>>();
		// The default of 120000 ms (two minutes) matches the default used by
		// getSystemPollingInterval.
		monitoringFrequency = 120000;
		this.instanceName = null;
		componentContext = null;
		adapterInstanceFile = null;
		adapterFilename = null;
		logFilename = null;
		patternKey = null;
		adapterInstanceNeedsRebuild = false;
		errorMessages = null;
		
		this.instanceName = instanceName;
		// The component context defaults to the instance name until setComponentContext supplies
		// another value.
		componentContext = instanceName;
	}

	/**
	 * @return The current adapter being used by the monitor.
	 */
	public Adapter getAdapter() {
		return currentAdapter;
	}

	/**
	 * Creates an adapter and adapter instance from the provided settings.
	 * 
	 * @param adapterFile The name of the file that contains the definition of
	 * 						of the adapter to be used.
	 * @param logFile The file that is being monitored.
	 * @param patternKey The pattern key, or the name of the pattern used to look it up.
	 * @param pollingInterval The polling interval (in milliseconds) of the adapter.
	 * @param clientLocale The locale of the client.
	 * @return True if the adapter was successfully created;
	 * 			otherwise false.
	 */
	public boolean createAdapter(String adapterFile, String logFile, String patternKey, int pollingInterval, Locale clientLocale) {
		// Only keys containing both a comma and a space are rebuilt. Each comma-separated part
		// goes through SharedUtils.trimUtil and the parts are rejoined with bare commas. A key
		// with commas but no spaces is kept as given.
		if (patternKey != null && patternKey.contains(",") && patternKey.contains(" ")) {
			String[] patternKeys = patternKey.split(",");
			StringBuilder keyBuilder = new StringBuilder(patternKey.length());
			for (int i = 0; i < patternKeys.length; i++) {
				if (i > 0) {
					keyBuilder.append(",");
				}
				keyBuilder.append(SharedUtils.trimUtil(patternKeys[i]));
			}
			
			patternKey = keyBuilder.toString().trim();
		}
		
		String filename = createUniqueAdapterInstance(adapterFile, logFile, patternKey, pollingInterval, clientLocale);
		boolean glaMonitor = true;
		// A null instance path has two outcomes. If the accumulated messages contain "AGF02018",
		// creation fails. Otherwise a non-GLA adapter is built that has no instance file. The
		// buffer is not cleared here, so messages from earlier calls also count.
		if (filename == null) {
			String errors = getErrorMessages();
			if (errors == null || !errors.contains("AGF02018")) {
				glaMonitor = false;
			} else {
				// Quick return...no point in trying to go any further.
				return false;
			}
		}
			
		this.currentAdapter = new SafAdapter(glaMonitor);
		if (glaMonitor) {
			this.currentAdapter.setComponentConfigPath(filename);
			this.currentAdapter.setContextConfigPath(filename);
			this.adapterFilename = adapterFile;
			this.logFilename = logFile;
		}
		this.setMonitoringFrequency(pollingInterval);
				
		// This must come after createUniqueAdapterInstance, which may have filled this.patternKey
		// from the template when the caller gave no key.
		if (patternKey != null && !(patternKey.trim().length() == 0)) {
			this.patternKey = patternKey;
		} else {
			patternKey = this.patternKey;
		}

		CBEFileOutputter fileOut = new CBEFileOutputter();
		fileOut.setDirectory(sDocRoot+ "logs");
		fileOut.setFileName(GLA_LOG_FILENAME);
		currentAdapter.setLogOutputter(fileOut);

		// Store the adapter settings for this monitor in the preferences
		Preferences monitorNode = getMonitorNode();
		
        // Only GLA monitors record file settings; a non-GLA monitor keeps whatever file entries
        // the node already holds.
        if (glaMonitor) {
			monitorNode.put("adapterInstanceFile", filename);
			monitorNode.put("adapterFile", adapterFile);
			monitorNode.put("logFile", logFile);
        }
        monitorNode.putInt("pollinginterval", pollingInterval);
        if (patternKey != null) {
        	monitorNode.put("patternKey", patternKey);
        }
        // A freshly created adapter is always recorded as inactive; startAdapter sets the flag to
        // true once the adapter has started.
        monitorNode.putBoolean("active", false);
        if (componentContext == null) {
        	componentContext = instanceName;
        }
        monitorNode.put("middlewareContext", componentContext);
        monitorNode.putBoolean("adapterInstanceFileNeedsRebuild", adapterInstanceNeedsRebuild);
                
        try {
        	// Preference changes are only guaranteed to be persisted after flush. A flush failure
        	// is logged and creation still reports success.
        	monitorNode.flush();
        } catch (BackingStoreException e) {
        	LogFactory.getLogger().exception(CLASS_NAME, "createAdapter",
        	   IpdResources.get().getString("commonBackingStoreException"), e);
        }
	    
		return true;
	}

	/**
	 * Creates an adapter and adapter instance from a previous installations adapter and adapter instance
	 * @param adapterInstanceFilename The name of the previously created adapter instance file.
	 * @param adapterTemplateFilename The name of the previously created adapter file.
	 * @param logFile The file that is being monitored.
	 * @param patternKey The pattern key, or the name of the pattern used to look it up.
	 * @param pollingInterval The polling interval (in milliseconds) of the adapter.
	 * @return True if the adapter was successfully created;
	 * 			otherwise false.
	 */
	public boolean createAdapter(String adapterInstanceFilename, String adapterTemplateFilename, String logFile, String patternKey, int pollingInterval) {		
		
		// Either way the instance is regenerated from the template with the default locale; an
		// existing instance file is deleted first.
		if ((adapterInstanceFilename == null) || (adapterInstanceFilename.length() == 0)) {
			// No instance path, so recreate the instance from its template
			return createAdapter(adapterTemplateFilename, logFile, patternKey, pollingInterval, null);
		}
		
		// Remove the old instance file; it is always recreated from the template
		adapterInstanceFile = new File(adapterInstanceFilename);
		if (adapterInstanceFile.exists()) {
			adapterInstanceFile.delete();
		}
	    
        return createAdapter(adapterTemplateFilename, logFile, patternKey, pollingInterval, null);
	}
	    
	/**
	 * Creates a <b>unique</b> adapter instance for this log monitor
	 * in the adapter instance directory.
	 * 
	 * @param adapterFile The filename of the adapter template file.
	 * @param logFile The name of the log file to monitor.
	 * @param patternKey The pattern key, or the name of the pattern used to look it up.
	 * @param pollInterval The polling interval (in milliseconds) of the adapter.
	 * @param clientLocale The locale of the client.
	 * @return The name of the instance file created; otherwise
	 * 			null if an error occurred.
	 */
	private String createUniqueAdapterInstance(String adapterFile, String logFile, String patternKey, int pollInterval, Locale clientLocale) {
		// A null locale, as passed by the instance-file overload of createAdapter, falls back to
		// the JVM default for messages.
		if (clientLocale == null) {
			clientLocale = Locale.getDefault();
		}
		
		// Return NULL if not actually monitoring LOG....
		if((logFile == null) || SharedUtils.trimUtil(logFile).equals("")){
			LogFactory.getLogger().log(500, 200, CLASS_NAME, "createUniqueAdapterInstance",
			   IpdResources.get().getString("monitorNotAGLA"));
			return null;
		}
	
		// Return NULL if not have an adapter file....
		if((adapterFile == null) || SharedUtils.trimUtil(adapterFile).equals("")){
			LogFactory.getLogger().log(500, 200, CLASS_NAME, "createUniqueAdapterInstance",
			   IpdResources.get().getString("monitorNotAGLA"));			
			return null;
		}
		
		String returns = null;
		File fNewAdapter = null;
		BufferedReader fr = null;
		BufferedWriter wr = null;
		try {
			File fLogFile = new File(logFile);
			// A missing log file is only reported as an error message; the instance is still
			// generated and the method can still succeed.
			if (!fLogFile.exists())
			{
				LogFactory.getLogger().log(900, 200, CLASS_NAME, "createUniqueAdapterInstance",
				   IpdResources.get().getString("monitorLogFileNotFound",new String[] {logFile}));
				addErrorMessage(IpdResources.get().getString("monitorLogFileNotFound",new String[] {logFile}, clientLocale));
			}
			
			File fTemplateFile = new File(adapterFile);
			// A missing template is the only file check that aborts with a message added. The
			// empty-argument checks above return null without adding any message.
			if (!fTemplateFile.exists())
			{
				LogFactory.getLogger().log(900, 200, CLASS_NAME, "createUniqueAdapterInstance",
				   IpdResources.get().getString("monitorAdapterFileNotFound",new String[] {adapterFile}));
				addErrorMessage(IpdResources.get().getString("monitorAdapterFileNotFound",new String[] {adapterFile}, clientLocale));
				return null;
			}

			Document doc = SymptomUtils.getAdapterDocument(fTemplateFile);
				
			// When no key is given, the key is looked up in the template and stored on the
			// monitor, so the instance and this.patternKey always agree.
			if ((patternKey == null) || (patternKey.trim().length() == 0)) {		
				// find the correct pattern key if Not Specified or Empty string
				patternKey = SymptomUtils.lookForPatternKey(doc);
				// store so always consistent between instance and this monitor
		        this.patternKey = patternKey;
			}
			String contextName = getContextName(doc);
			
			String newAdapter = fTemplateFile.getName();
			// If the unique file cannot be created this is null, and the next line throws; the
			// Throwable handler turns that into a null return.
			fNewAdapter = this.generateUniqueFile(adapterInstRoot,newAdapter);
			String uniqueAdapter = adapterInstRoot + File.separator + fNewAdapter.getName();
			String currentLine = "";
			// Template and instance are both read and written as UTF-8, so the copy keeps
			// non-ASCII text unchanged.
			fr = new BufferedReader(new InputStreamReader(new FileInputStream(fTemplateFile), "UTF-8"));
			
			// Generate the adapter instance from the template
			wr = new BufferedWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(fNewAdapter), "UTF-8")));

			// String.replace throws NullPointerException on a null replacement, so
			// componentContext must be set before the substitution loop; instanceName and
			// patternKey must be non-null here for the same reason.
			if (componentContext == null) {
				componentContext = instanceName;
			}
			
			// Update all the IRU_XXX and context names
			boolean contextModified = false;
			// Only lines containing "IRU_" get placeholder substitution, and such a line never
			// gets the context rename. The context rename applies at most once, to the first other
			// line that contains the context name.
			while((currentLine = fr.readLine()) != null) {
				int offset = currentLine.indexOf("IRU_");
				if (offset >= 0) {
					// Just update the "IRU_"
					currentLine = currentLine.replace("IRU_POLLINGINTERVAL", ""+pollInterval);
					currentLine = currentLine.replace("IRU_MIDDLEWARE", componentContext);
					// The log path needs a parent directory. If getParentFile returns null, the
					// resulting exception is caught below and the method returns null.
					currentLine = currentLine.replace("IRU_DIRECTORY",fLogFile.getParentFile().getCanonicalPath());
					currentLine = currentLine.replace("IRU_FILENAME",fLogFile.getName());
					currentLine = currentLine.replace("IRU_PATTERNKEY", patternKey);
					currentLine = currentLine.replace("IRU_MONITORKEY", instanceName);
					currentLine = currentLine.replace("IRU_TIMEFORMAT", LogUtils.getTimeFormat());
				} else {
					// Perform Context substitution of instanceName (name of log monitor instance)
					//   only need to do once....
					if (!contextModified) {
						if (contextName.length() > 0 && currentLine.indexOf(contextName) >= 0) {
							// For example, a context name "ctx" and instance "app1" turn the first
							// matching "ctx" text into "ctx:app1", which ties the instance to this
							// monitor.
							currentLine = currentLine.replace(contextName, contextName+":"+instanceName);
							contextModified = true;
						}
					}
				}
				// Every line is written with "\n" regardless of the template's original line
				// endings.
				wr.append(currentLine+"\n");
				wr.flush();
			}
			wr.close();
			fr.close();
			// adapterInstanceFile is only replaced once the whole instance has been written, so a
			// failure leaves the previous value in place.
			adapterInstanceFile = fNewAdapter;
			// The returned path is built from adapterInstRoot and the platform separator, while
			// the file itself was created through a "/" path.
			returns = uniqueAdapter;
		} catch (FileNotFoundException e) {
			LogFactory.getLogger().exception(CLASS_NAME, "createUniqueAdapterInstance", e);
			addErrorMessage(IpdResources.get().getString("exceptionThrown", new String[]{BaseAgent.getStackTrace(e)}, clientLocale));
			returns = null;
		} catch (IOException e) {
			LogFactory.getLogger().exception(CLASS_NAME, "createUniqueAdapterInstance", e);
			addErrorMessage(IpdResources.get().getString("exceptionThrown", new String[]{BaseAgent.getStackTrace(e)}, clientLocale));
			returns = null;
		} catch (Throwable t) {
			LogFactory.getLogger().exception(CLASS_NAME, "createUniqueAdapterInstance", t);
			addErrorMessage(IpdResources.get().getString("exceptionThrown", new String[]{BaseAgent.getStackTrace(t)}, clientLocale));
			returns = null;
		} finally {
			try {
				if (wr != null) {
					wr.close();
				}
			} catch (IOException e) {
				LogFactory.getLogger().exception(CLASS_NAME, "createUniqueAdapterInstance", e);
			}
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				LogFactory.getLogger().exception(CLASS_NAME, "createUniqueAdapterInstance", e);
			}
			if ((returns == null) && (fNewAdapter != null)) {
				fNewAdapter.delete();
			}
		}
		
		return(returns);
	}
	
	/**
	 * @param doc The adapter document.
	 * @return the ContextName from the adapter XML document.
	 */
	private String getContextName(Document doc) {
		// Returns "" when the document is null, has no named Context, or parsing fails.
		String contextName = "";
		
		if (doc == null) {
			return contextName;
		}
		
		try {
			Element adapter = doc.getDocumentElement();
			NamedNodeMap adapterAttribs = adapter.getAttributes();
			String prefix = "";
			if (adapterAttribs != null) {
				int numAdapterAttribs = adapterAttribs.getLength();
				for (int index = 0; index < numAdapterAttribs; index++) {
					Node item = adapterAttribs.item(index);
					if (item != null) {
						String value = item.getNodeValue();
						// The adapter attribute whose value names Context.xsd gives the namespace
						// prefix; for example, xmlns:cc gives "cc:". If several attributes match,
						// the last one wins.
						if (value != null && value.contains("Context.xsd")) {
							// This is the namespace we are looking for
							prefix = item.getNodeName();
							String[] parts = prefix.split(":");
							if (parts.length == 2) {
								prefix = parts[1]; // Get the namespace prefix
							}
							if (prefix == null) {
								prefix = "";
							} else {
								prefix += ":";
							}
						} 
					}
				}
			}
			
			NodeList context = doc.getElementsByTagName(prefix+"Context");
			if (context == null) {
				return contextName;
			}
			
			int numContext = context.getLength();
			// The first Context element that has a name attribute decides the result; its value is
			// used if non-null, and the search stops either way.
			for (int index = 0; index < numContext; index++) {
				Node contextAttrib = context.item(index);
				NamedNodeMap attribMap = contextAttrib.getAttributes();
				if (attribMap != null) {
					Node attrib = attribMap.getNamedItem("name");
					if (attrib != null) {
						String value = attrib.getNodeValue();
						if (value != null) {
							contextName = value;
						}
						break;
					}
				}
			}
		} catch (Throwable e) {
			LogFactory.getLogger().exception(CLASS_NAME, "lookForPatternKey",
			   IpdResources.get().getString("exceptionThrown", new String[]{e.getMessage()}), e);
		}
		
		return contextName;
	}
	
	/**
	 * Adds an error message to the buffer.
	 * 
	 * @param message The message to add.
	 */
	private void addErrorMessage(String message) {
		// Messages are joined with "<BR/>", for example "A<BR/>B".
		if (errorMessages == null) {
			errorMessages = new StringBuffer(message);
		} else if (errorMessages.length() == 0) {
			errorMessages.append(message);
		} else {
			// We want to add a line break before appending the extra message
			errorMessages.append("<BR/>");
			errorMessages.append(message);
		}
	}
	
	/**
	 * Clears out any existing error messages.
	 */
	public void clearErrorMessages() {
		if (errorMessages != null) {
			// The buffer is kept and emptied, so later messages start without a leading "<BR/>".
			errorMessages.setLength(0);
		} 
	}
	
	/**
	 * @return Any error messages in the buffer.
	 */
	public String getErrorMessages() {
		// An empty buffer is reported as null rather than "", which is what createAdapter tests
		// for.
		String result = null;
		
		if (errorMessages != null && errorMessages.length() > 0) {
			result = errorMessages.toString();
		}
		
		return result;
	} 

	/**
	 * Generates a unique file in the specified path using the root
	 * filename.
	 * 
	 * @param path The path to put the file in.
	 * @param rootFilename The filename to use in creating the
	 * 						unique filename.
	 * @return A file object representing the newly created file;
	 * 			otherwise null
	 */
	private File generateUniqueFile(String path, String rootFilename) {
		
		// Names take the form "<n>.<root>" with n from 0 to 10000, for example "4821.adapter.xml".
		// createNewFile creates the file atomically, so the returned file exists and is empty.
		String newAdapter = "" + Math.round((Math.random() * 10000)) + "." +
		rootFilename;
		File fUniqueAdapter = new File(path + "/" + newAdapter);
		try {
			// If file already exist, then create another randomly named one
			while (!fUniqueAdapter.createNewFile()) {
				fUniqueAdapter = null;
				// Loop until find one that doesn't exist
				newAdapter = "" + Math.round((Math.random() * 10000)) + "." +
				rootFilename;
				fUniqueAdapter = new File(path + "/" + newAdapter);
			};
		} catch (IOException e) {
			LogFactory.getLogger().exception(CLASS_NAME, "generateUniqueFile", e);
			fUniqueAdapter.delete();
			fUniqueAdapter = null;
		}
		
		return(fUniqueAdapter);
	}
	
	/**
	 * Starts up the adapter in a separate thread.
	 * 
	 * @return true if the change was successfully started;
	 * 			otherwise false.
	 */
	public boolean startAdapter(){
		boolean started = false;
		
		if (currentAdapter == null) {
			LogFactory.getLogger().log(500, 200, CLASS_NAME, "startAdapter",
			   IpdResources.get().getString("monitorCurrentAdapterIsNull"));
			started = false;
		} else {

			if (currentAdapter.isGlaMonitor()) {
				// Missing patterns are only logged; the adapter is started regardless
				boolean patternsExist = false;
				
				// The pattern check never blocks the start; it only logs when no non-empty pattern
				// is found. An exact node named by the whole key is tried first, then each
				// comma-separated key in turn.
				if ((patternKey != null) && (!patternKey.equals(""))){
					Preferences patternsNode = Preferences.systemRoot().node("/com/ibm/saf/server/logPatterns");
					try {
						if (patternsNode.nodeExists(patternKey)) {
							String patterns = patternsNode.node(patternKey).get("pattern", "");
							if (patterns.length() > 0) {
								patternsExist = true;
							}
						// Need to handle case where may have a collection of possible patterns
						} else if (patternKey.contains(",")) {
							String[] keys = patternKey.split(",");
							if (keys != null && keys.length > 0) {
								for (int i = 0; i < keys.length; i++) {
									if (!patternsExist) {
										// Iterate through the keys array until found valid pattern
										if (patternsNode.nodeExists(keys[i])) {
											String patterns = patternsNode.node(keys[i]).get("pattern", "");
											if (patterns.length() > 0) {
												patternsExist = true;
											}
										}
									}
								}
							}
						}
					} catch (BackingStoreException e) {
						LogFactory.getLogger().exception(CLASS_NAME, "startAdapter",
						   IpdResources.get().getString("commonBackingStoreException"), e);
					}
				} else {								
					LogFactory.getLogger().log(900, 200, CLASS_NAME, "startAdapter",
					   IpdResources.get().getString("monitorNoPatternKey",new String[] {getLogFilename()}));
				}

				if (!patternsExist) {
					LogFactory.getLogger().log(900, 200, CLASS_NAME, "startAdapter",
					   IpdResources.get().getString("monitorNoPatterns",new String[] {getLogFilename(), patternKey}));
				}
			}
						
			// start the adapter
			boolean independentThread = true;
			boolean daemon = true;
			try {
				LogFactory.getLogger().log(500, 200, CLASS_NAME, "startAdapter",
				   IpdResources.get().getString("monitorStartingAdapter",new String[] {getLogFilename()}));
				
				if (currentAdapter != null) {
					currentAdapter.start(independentThread, daemon);
					// Register Active state in the preferences
					getMonitorNode().putBoolean("active", true);
					started = true;
				} else {
					// On failure the adapter is stopped and the active flag is reset to false.
					stopAdapter(true);
					started = false;
				}
			} catch (AdapterException e) {
				LogFactory.getLogger().exception(CLASS_NAME, "startAdapter", e);
				stopAdapter(true);
				started = false;
			}			
		} 
		
		return started;
	}
	
	/**
	 * @return The number of active monitoring solutions for this monitor.
	 */
	public int getMonitoringCount() {
		return activeMonitoringSolutions.size();
	}
	
	/**
	 * @return The frequency (in milliseconds) to poll the log monitored
	 * 			by this monitor.
	 */
	public int getMonitoringFrequency() {
		return monitoringFrequency;
	}
	
	/**
	 * Sets the frequency (in milliseconds) to poll the log monitored
	 * by this monitor.
	 * 
	 * @param monitoringFrequency The polling frequency to use for this monitor.
	 */
	public void setMonitoringFrequency(int monitoringFrequency) {
		// This does not persist the value. createAdapter writes the interval itself.
		setMonitoringFrequency(monitoringFrequency, false);
	}
	
	/**
	 * Sets the frequency (in milliseconds) to poll the log monitored
	 * by this monitor.
	 * 
	 * @param monitoringFrequency The polling frequency to use for this monitor.
	 * @param persist True if the polling frequency should be saved in
	 * 				the preferences; otherwise false to only use it in this instance.
	 */
	public void setMonitoringFrequency(int monitoringFrequency, boolean persist) {
		this.monitoringFrequency = monitoringFrequency;
		
		// store the monitoring frequency for this monitor
		if (persist) {
			Preferences monitorNode = getMonitorNode();
	        monitorNode.putInt("pollinginterval", monitoringFrequency);
	        try {
	        	monitorNode.flush();
	        } catch (BackingStoreException e) {
	        	LogFactory.getLogger().exception(CLASS_NAME, "setMonitoringFrequency",
	        	   IpdResources.get().getString("commonBackingStoreException"), e);
	        }
		}
	}
	
	/**
	 * Marks the status of the adapter instance file as requiring a rebuild.
	 */
	public void markAdapterInstanceNeedsRebuild() {
		// Only the constructor resets this to false; createAdapter persists whatever value it
		// currently has.
		adapterInstanceNeedsRebuild = true;
		// store the rebuild flag for this monitor
		Preferences monitorNode = getMonitorNode();
		monitorNode.putBoolean("adapterInstanceFileNeedsRebuild", adapterInstanceNeedsRebuild);
        try {
        	monitorNode.flush();
        } catch (BackingStoreException e) {
        	LogFactory.getLogger().exception(CLASS_NAME, "setMonitoringFrequency",
        	   IpdResources.get().getString("commonBackingStoreException"), e);
        }
	}
	
	/**
	 * @return The name of the adapter file.
	 */
	public String getAdapterFilename() {
		return adapterFilename;
	}
	
	/**
	 * @return The name of the log file.
	 */
	public String getLogFilename() {
		return logFilename;
	}
	
	/**
	 * @return The pattern key, or the name of the pattern used to look it up.
	 */
	public String getPatternKey() {
		return patternKey;
	}
		
	/**
	 * Adds a new solution to the registry of active solutions.
	 * 
	 * @param solutionName The name of the solution.
	 * @param consoleUri The URI of the service to register for updates.
	 */
	public void addMonitoringSolution(String solutionName, String consoleUri) {
		addMonitoringSolution(solutionName, consoleUri, true);
	}
	
	/**
	 * Adds a new solution to the registry of active solutions.
	 * 
	 * @param solutionName The name of the solution.
	 * @param consoleUri The URI of the console.
	 * @param updatePrefs True if the preferences should be updated with the new solution name.
	 */
	public void addMonitoringSolution(String solutionName, String consoleUri, boolean updatePrefs) {
		// A solution that is already registered is ignored entirely, even if a different console
		// URI is given.
		if (!activeMonitoringSolutions.containsKey(solutionName)) {
			ArrayList<String> uris = new ArrayList<String>();
			if (consoleUri != null) {
				uris.add(consoleUri);
			}
			
			activeMonitoringSolutions.put(solutionName, uris);
			
			// With updatePrefs false only the in-memory registry changes; neither the solution
			// list nor the listening services are written.
			if (updatePrefs) {
				Preferences monitorNode = getMonitorNode();
				String currentSolutions = monitorNode.get("activeMonitoringSolutions", "");
				String updatedSolutions = addItemToCommaDelimitedString(currentSolutions, solutionName);
				if (!updatedSolutions.equals(currentSolutions)) {
					monitorNode.put("activeMonitoringSolutions", updatedSolutions);
					try {
						monitorNode.flush();
					} catch (BackingStoreException e) {
						LogFactory.getLogger().log(900, 200, CLASS_NAME, 
						   "addMonitoringSolution", IpdResources.get().getString("commonBackingStoreException"), e);
					}
				}
				
				// Register the console URI as a listening service of the solution
				if (consoleUri != null) {
					Preferences eventManagementNode = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement");
					Preferences solutionNode = eventManagementNode.node(solutionName);
					String listeningServices = solutionNode.get("listeningServices", "");
					String updatedList = addItemToCommaDelimitedString(listeningServices, consoleUri);
					if (!updatedList.equals(listeningServices)) {
						try {
							solutionNode.put("listeningServices", updatedList);
							solutionNode.flush();
						} catch (BackingStoreException e) {
							LogFactory.getLogger().log(900, 200, CLASS_NAME, 
							   "addMonitoringSolution", IpdResources.get().getString("commonBackingStoreException"), e);
						}
					}
				}
			}
		}
	}
		
	/**
	 * Remove a solution from the registry of active solutions.
	 * 
	 * @param solutionName The name of the solution.
	 * @param consoleUri The URI for the service used to monitor the item.
	 * @return True if stopped the log monitor; otherwise false.
	 */
	public boolean removeMonitoringSolution(String solutionName, String consoleUri) {
		boolean stopped = false;
		
		// An empty registry also passes this check, so removing any name from an idle monitor
		// stops the adapter and returns true. A name that is not registered on a busy monitor
		// changes nothing.
		if (activeMonitoringSolutions.containsKey(solutionName) || 
				activeMonitoringSolutions.isEmpty()) {
			
			activeMonitoringSolutions.remove(solutionName);
			
			Preferences monitorNode = getMonitorNode();
			String currentSolutions = monitorNode.get("activeMonitoringSolutions", "");
			String updatedSolutions = removeItemFromCommaDelimitedString(currentSolutions, solutionName);
			if (!updatedSolutions.equals(currentSolutions)) {
				monitorNode.put("activeMonitoringSolutions", updatedSolutions);
				try {
					monitorNode.flush();
				} catch (BackingStoreException e) {
					LogFactory.getLogger().log(900, 200, CLASS_NAME, 
					   "addMonitoringSolution", IpdResources.get().getString("commonBackingStoreException"), e);
				}
			}
			
			// Unregister the console URI as a listening service of the solution
			if (consoleUri != null) {
				Preferences eventManagementNode = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement");
				Preferences solutionNode = eventManagementNode.node(solutionName);
				String listeningServices = solutionNode.get("listeningServices", "");
				String updatedList = removeItemFromCommaDelimitedString(listeningServices, consoleUri);
				if (!updatedList.equals(listeningServices)) {
					try {
						solutionNode.put("listeningServices", updatedList);
						solutionNode.flush();
					} catch (BackingStoreException e) {
						LogFactory.getLogger().log(900, 200, CLASS_NAME, 
						   "addMonitoringSolution", IpdResources.get().getString("commonBackingStoreException"), e);
					}
				}
			}
			
			// The adapter stops only when the last solution is removed, and the active flag is
			// then cleared.
			if (activeMonitoringSolutions.size() == 0) {
				stopAdapter(true);
				stopped = true;
			} else {
				LogFactory.getLogger().log(500, 200, CLASS_NAME, "removeMonitoringSolution",
				   IpdResources.get().getString("monitorMonitoringSolutionsExist"));
			}
		}
		return stopped;
	}

	/**
	 * Stops the adapter from monitoring the log.
	 * 
	 * @param updateActiveState True if the active state should be updated to false;
	 * 			otherwise false to indicate it is still be monitored by another solution.
	 */
	public void stopAdapter(boolean updateActiveState) {
		LogFactory.getLogger().log(500, 200, CLASS_NAME, "stopAdapter",
		   IpdResources.get().getString("monitorStopping", new String[] {getLogFilename()}));

	    if (currentAdapter != null) {
	    	currentAdapter.stop();
	    }
	    
	    LogFactory.getLogger().log(500, 200, CLASS_NAME, "stopAdapter",
	       "isAdapterActive = " + isAdapterActive());
	    
	    if (updateActiveState) {
	    	// Register inactive state in the preferences
	    	getMonitorNode().putBoolean("active", false);
	    }
	}
		
	/**
	 * Restarts the adapter monitoring the log.  
	 */
	public void restartAdapter() {
		// The active state in the preferences is left unchanged
		stopAdapter(false);	
		// startAdapter records the monitor as active again if it starts.
		startAdapter();
	}
	
	/**
	 * Compares the settings for the monitor with that of the adapter settings. 
	 * 
	 * @param adapterFile The filename for the adapter.
	 * @param logFile The filename for the log.
	 * @param patternKey The pattern key.
	 * @return True if the settings have changed; otherwise false
	 */
	public boolean settingsHaveChanged(String adapterFile, String logFile, String patternKey) {
		// A field that is still null counts as unchanged, so a monitor that was never configured
		// reports no change.
		if ((adapterFilename != null && !adapterFilename.equals(adapterFile)) ||
	    	 (logFilename != null && !logFilename.equals(logFile)) ||
	     	 (this.patternKey != null && !this.patternKey.equals(patternKey))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates the adapter.
	 * 
	 * @param adapterFile The file containing the adapter definition.
	 * @param logFile The file to monitor.
	 * @param patternKey The patternKey to use; or the name of the file to
	 * 						search for a patternKey.
	 * @param pollingInterval The polling interval to use.
	 * @param clientLocale The locale of the client.
	 * @return true if successful; otherwise false.
	 */
	public boolean updateAdapter(String adapterFile, String logFile, String patternKey, int pollingInterval, Locale clientLocale) {
		boolean result = false;
		
		// Stop the existing adapter if it is running
		if (currentAdapter.isGlaMonitor() && currentAdapter.getStatus().isActive()) {
			stopAdapter(false);
		}
		
		// Save old instance, so can delete once new one successfully created
		File oldInstance = adapterInstanceFile;

		// If any defaults specified, pick these up
		if(adapterFile == null)
			adapterFile = adapterFilename;
		if(logFile == null)
			logFile = logFilename;
		if(patternKey == null)
			patternKey = this.patternKey;
		// A non-positive interval falls back to the system interval, which is 120000 ms (two
		// minutes) when none is stored.
		if(pollingInterval < 1)
			pollingInterval = getSystemPollingInterval();

		result = createAdapter(adapterFile,logFile,patternKey,pollingInterval, clientLocale);
		if(result) {
			// Cleanup the adapter instance if it exists
			if((oldInstance != null) && (oldInstance.exists())) {
				// Remove the instance file
				oldInstance.delete();
			}
			
			// Now start updated adapter
			result = startAdapter();
		}		
		
		return result;
	}

	/**
	 * Gets the monitor node representing a registered monitor.
	 * 
	 * @param mwId The middleware id.
	 * @return The monitor node if it exists; otherwise null.
	 */
	public static Preferences getMonitorNode(String mwId) {
		Preferences result = null;
		
		// Preferences.node creates missing nodes, so any non-null id yields a node; only a null id
		// gives null.
		if (mwId != null) {
			 Preferences logMonitorsNode = Preferences.systemRoot().node("/com/ibm/saf/server/logMonitors");
		        result = logMonitorsNode.node(mwId);
		}
		
		return result;
	}
	
	/**
	 * Gets the listening service URIs for a particular monitor ID.
	 * 
	 * @param mwId The middleware ID.
	 * @return The listening service URIs for the middleware.
	 */
	public static ArrayList getListeningServiceUris(String mwId) {
		ArrayList listeningServicesUris = new ArrayList();
		Preferences monitorNode = getMonitorNode(mwId);
		if (monitorNode != null) {
			String solutions[] = monitorNode.get("activeMonitoringSolutions", "").split(",");
			if (solutions != null) {
				Preferences eventManagementNode = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement");
				// A solution that has no listeningServices entry adds nothing; the others are
				// still read (as MonitorConfigAgent does). URIs are de-duplicated and kept in
				// first-seen order.
				for (int j = 0; j < solutions.length; j++) {
					Preferences solutionNode = eventManagementNode.node(solutions[j]);
					String uriList = solutionNode.get("listeningServices", null);
					if (uriList == null) {
						continue;
					} else {
						String uriArray[] = uriList.split(",");
						for (int k = 0; k < uriArray.length; k++) {
							if (!listeningServicesUris.contains(uriArray[k])) {
								listeningServicesUris.add(uriArray[k]);
							}
						}								
					}
				}
			}
		}
		
		return listeningServicesUris;
	}
	
	/**
	 * Add an item to the comma delimited string if it isn't already in there.
	 * 
	 * @param inString The comma delimited string of items.
	 * @param item The item to add.
	 * @return The comma delimited string with the item if it was successfully added.
	 */
	public static String addItemToCommaDelimitedString(String inString, String item) {
		boolean found = false;
		String outString = inString;
		
		// inString must be non-null. Matching is by whole element: ("a,b", "c") gives "a,b,c",
		// ("a,b", "b") is unchanged, and ("", "x") gives "x".
		if (inString.length() == 0) {
			outString = item;
		} else if (!inString.equals(item)) {
			String[] inArray = inString.split(",");
			for (int i = 0; i < inArray.length; i++) {
				if (item.equals(inArray[i])) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				outString = inString +"," + item;
			}
		}
		
		return outString;
	}
	
	/**
	 * Remove an item from the comma delimited string if it is in there.
	 * 
	 * @param inString The comma delimited string of items.
	 * @param item The item to remove.
	 * @return The comma delimited string without the item if it was successfully removed.
	 */
	public static String removeItemFromCommaDelimitedString(String inString, String item) {
		String outString = "";
		// indexOf is a substring test, so for example "ab,c" with item "a" takes the split path
		// and comes back without any item removed. Removing an item equal to the whole string
		// gives "".
		if (inString.indexOf(item) < 0) {
			outString = inString;
		} else if (!inString.equals(item)) {
			String[] inArray = inString.split(",");
			ArrayList outList = new ArrayList();
			for (int i = 0; i < inArray.length; i++) {
				if (!item.equals(inArray[i])) {
					outList.add(inArray[i]);
				}
			}
			
			outString = BaseAlert.getListAsString(outList, -1);
		} 
		
		return outString;
	}

	/**
	 * @return The registered monitor node.
	 */
	public Preferences getMonitorNode() {
		return getMonitorNode(instanceName);
	}
	
	/**
	 * Sets the system polling interval.
	 * 
	 * @param interval The interval (in milliseconds) to use.
	 */
	public static void setSystemPollingInterval(int interval) {
		Preferences agentNode = Preferences.systemRoot().node("/com/ibm/saf/server");
		agentNode.putInt("pollinginterval", interval);
		try {
			agentNode.flush();
		} catch (BackingStoreException bse) {
			LogFactory.getLogger().log(900, 200, CLASS_NAME, 
			   "setSystemPollingInterval", IpdResources.get().getString("commonBackingStoreException"), bse);
		}
	}
	
	/**
	 * @return The system polling interval.
	 */
	public static int getSystemPollingInterval() {
		Preferences agentNode = Preferences.systemRoot().node("/com/ibm/saf/server");
		
		// Use the default if not stored in preferences
		return agentNode.getInt("pollinginterval", 120000);  
	}
	
	/**
	 * @return true if the adapter is initialized.
	 */
	public boolean isAdapterActive() {
		boolean isActive = false;
        
        if (currentAdapter == null) {
        	isActive = false;
        } else if (!currentAdapter.isGlaMonitor()) {
        	// Must read the preferences for an appropriate status
        	Preferences monitorNode = getMonitorNode();
        	isActive = monitorNode.getBoolean("active", false);
        } else {
        	// Fully initialized
        	isActive = currentAdapter.getStatus().isActive();
        }
		
		return isActive;
	}

	/**
	 * @return The name of the component context.
	 */
	public String getComponentContext() {
		return componentContext;
	}
	
	/**
	 * Sets the component context.
	 * 
	 * @param componentContext The name of the component context.
	 */
	public void setComponentContext(String componentContext) {
		// A null context is ignored so the substitutions in createUniqueAdapterInstance always
		// have a value.
		if (componentContext != null) { 
			this.componentContext = componentContext;
		}
	}
	
	/**
	 * Checks for adapter instance files older than their templates
	 * and updates them.
	 * 
	 * @param locale The locale to use for messages.
	 * @return An array of messages where the adapter could not be updated;
	 * 			otherwise null.
	 */
	public static ArrayList<String> ensureLatestGLAs(Locale locale) {
		// Returns null when every update succeeds; otherwise failure messages are followed by that
		// monitor's own error messages.
		ArrayList<String> messages = null;
		Preferences logMonitorsNode = Preferences.systemRoot().node("/com/ibm/saf/server/logMonitors");
		Hashtable logMonitors = DataStore.getInstance().getData("com.ibm.saf.ipd.logMonitorHash");
		try {
			String[] monitors = logMonitorsNode.childrenNames();
			if (monitors != null) {
				for (int i = 0; i < monitors.length; i++) {
					Preferences monitorNode = logMonitorsNode.node(monitors[i]);
					String active = monitorNode.get("activeMonitoringSolutions", "");
					String solutions[] = active.split(",");
					if (monitorNode.getBoolean("active", false) ||
							active.length() != 0) {
						String monitorName = monitorNode.name();
					
						String adapterInstanceFilename = monitorNode.get("adapterInstanceFile", null);
						String adapterFilename = monitorNode.get("adapterFile", null);
						if ((adapterFilename != null) && (adapterInstanceFilename != null)) {	
							File template = new File(adapterFilename);
							File inst = new File(adapterInstanceFilename);
							// The instance is rebuilt only when the template was modified more
							// recently than the instance. The monitor must be present in the
							// DataStore hash under the node name.
							if (template.exists() && inst.exists() && (template.lastModified() > inst.lastModified())) {
								LogMonitor monitor = (LogMonitor) logMonitors.get(monitorName);
								if (!monitor.updateAdapter(adapterFilename, monitor.getLogFilename(), 
								   monitor.getPatternKey(), monitor.getMonitoringFrequency(), locale)) {
									if (messages == null) {
										messages = new ArrayList<String>();
									}
									messages.add(IpdResources.get().getString("monitorUnableToUpdateAdapter", 
									   new String[]{monitorName}, locale));
									String monitorErrors = monitor.getErrorMessages();
									if (monitorErrors != null) {
										messages.add(monitorErrors);
									}
								} 
							}
						}
					}
				}
			}	
		} catch (BackingStoreException e) {
			LogFactory.getLogger().exception(CLASS_NAME, "execute", 
			   IpdResources.get().getString("commonBackingStoreException"), e);
		}
		
		return messages;
	}
	
	/**
	 * Clean up and purge when no more clients using this instance.
	 */
	public void destroy() {
		// This only drops references and does not stop the adapter. Call stopAdapter first if it
		// is running; the object cannot be used afterwards.
		if (activeMonitoringSolutions != null) {
			activeMonitoringSolutions.clear();
			activeMonitoringSolutions = null;
		}
		
		adapterFilename = null;
		adapterInstanceFile = null;
		currentAdapter = null;
		errorMessages = null;
		logFilename = null;
		componentContext = null;
		instanceName = null;
		patternKey = null;
	}
	
	/**
	 * Stops all active monitors. 
	 */
	public static void stopAllActiveMonitors() {
		Hashtable logMonitors = DataStore.getInstance().getData("com.ibm.saf.ipd.logMonitorHash");
		if ((logMonitors != null) && (!logMonitors.isEmpty())) {
			Enumeration monitors =  logMonitors.elements();
			while (monitors.hasMoreElements()) {
				try {
					LogMonitor monitor = (LogMonitor) monitors.nextElement();
					if (monitor.isAdapterActive()) {
						// Stopping with false keeps each monitor's persisted active flag true.
						// Each monitor has its own try, so one failure does not stop the others.
						monitor.stopAdapter(false);
			        	// Notify log monitor status change
						ConfigureMonitoringTask.notifyStateChanged(monitor.instanceName, IConfigurationChangeListener.STOP);
			        }
				} catch (Throwable t) {
			    	LogFactory.getLogger().exception(CLASS_NAME, "stopAllActiveMonitors", t);
				}
			}
		}
	}
	
	/**
	 * @return The root directory location for the adapter instances.
	 */
	public static String getAdapterInstRoot() {
		return adapterInstRoot;
	}

	/**
	 * @return A string representation of the log monitor.
	 */
	@Override
	public String toString() {
		// isAdapterActive may read the preferences for a non-GLA monitor.
		String statusString = "LogMonitor for " + logFilename + " using " + adapterFilename + " with instance " + adapterInstanceFile
			+ " at interval " + getMonitoringFrequency() + ".  isAdapterActive == " + isAdapterActive();
		return statusString;
	}
}
