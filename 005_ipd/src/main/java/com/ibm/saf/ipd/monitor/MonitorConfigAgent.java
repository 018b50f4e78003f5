package com.ibm.saf.ipd.monitor;

import com.ibm.saf.coreTasks.ConfigBaseAgent;
import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.ipd.IPDStore;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.ProcessEventTask;
import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.VersionManager;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.PrefsConstants;
import com.ibm.saf.server.util.ServerUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The MonitorConfigAgent is run as part of the application startup process.
 *
 * It migrates older preferences, verifies the symptom catalogs, starts the
 * configured log monitors and sets up the timers of watched alerts.
 *
 */
public class MonitorConfigAgent extends ConfigBaseAgent
{
    public static final String copyright0 = "Licensed Materials - Property of Example Corp";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Corporation 2007 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final boolean DEBUG = false;
   
    private static final String CLAS = MonitorConfigAgent.class.getCanonicalName();
    private static boolean startupCalled = false;

    /**
     * Runs once when the class loads, so GLA_HOME is already set before startup() creates any
     * LogMonitor.
     */
    static
    {
        // Set the GLA runtime directory.
        String gla_home = ServerUtils.getDocRoot() + "gla";
        System.setProperty("GLA_HOME", gla_home);
    }

    public MonitorConfigAgent()
    {
        super();
    }

    /**
     * {@inheritDoc}<br>
     *
     * Migrates older preferences if needed, verifies the catalogs, starts the log monitors
     * and sets up the timers of watched alerts. Only the first call does any work.
     *
     */
    public boolean startup()
    {
        // The flag is static, so later calls on any instance return true without redoing the work.
        if (startupCalled)
            return true;

        // Set before any work, so a startup that fails part-way is not run a second time.
        startupCalled = true;

        String version = VersionManager.getVersion();
        Preferences homeNode = Preferences.systemRoot().node("/com/ibm/saf/server");
        String prefsVersion = homeNode.get("version", "");
        // The version is saved only when migration succeeds, so a failed migration is tried again
        // on the next startup. Stored prefs with no version read as "", which compares below any
        // non-empty version, so they always reach migratePreferences.
        if ((prefsVersion.compareTo(version) < 0) &&            // only migrate from an older version
            migratePreferences(prefsVersion, version) == true)  // do any necessary migrating (from previous releases)
        {
            // and bring them up to date
            homeNode.put("version", version);
        }

        boolean catalogRC = verifyCatalogs();
        boolean monitorRC = startMonitors();
        boolean watchedEventsRC = handleWatchedEvents();

        // All three steps always run, even when an earlier one fails; the result is true only if
        // all three succeed.
        if (catalogRC && monitorRC && watchedEventsRC)
            return true;
        else
            return false;
    }

    /**
     * Perform the necessary steps to migrate prior online preferences to work with versions running at this level.
     *
     *
     * @param prevVersion - the previous version that may exist
     * @param latestVersion - the current version running
     * @return boolean - success or not
     */
    private static boolean migratePreferences(String prevVersion, String latestVersion)
    {
        boolean success = false;
        // Only a missing or empty stored version triggers the email rewrite; any other older
        // version counts as already migrated.
        if ((prevVersion == null) || (prevVersion.length() == 0))
        {
            try
            {
                Preferences node = Preferences.systemRoot().node("/com/ibm/saf/server/systemWideSettings");
                migrateEmailAddresses(node);

                // The system-wide settings are done first, then the settings of each
                // event-management solution.
                node = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement");
                String[] solutionNames = node.childrenNames();
                for (String sol : solutionNames)
                {
                    node = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement/" + sol);
                    migrateEmailAddresses(node);
                }

                // Now, update the version so we don't reimport these.
                success = true;
            }
            catch (BackingStoreException e)
            {
                // success stays false here, so the stored version is not updated.
                LogFactory.getLogger().exception(CLAS, "execute", IpdResources.get().getString("commonBackingStoreException"), e);
            }
        }
        else
        {
            // Only preferences without a version need migrating.
            success = true;
        }

        return success;
    }


    /**
     * migrateEmailAddresses will take a given set of preferences and "fix" the email addresses under them.
     *
     * @param node - the node to process
     * @throws BackingStoreException
     */
    private static void migrateEmailAddresses(Preferences node) throws BackingStoreException
    {
        if (node != null)
        {
            String[] solNodes = node.childrenNames();
            for (String nn : solNodes)
            {
                // node() creates missing children, so every child ends up with an "addresses" node
                // even if it had none.
                Preferences testParentNode = node.node(nn);
                Preferences parentNode = testParentNode.node("addresses");
                String emailParentNode = parentNode.absolutePath();

                String[] emailNodes = parentNode.childrenNames();
                for (String ek : emailNodes)
                {
                    // This node's name is actually the email address stored in the older version;
                    // so we need to rebuild under this node with the uid as the name and stuff the email address into it.
                    // We'll also grab the locale if it is there and reuse it; otherwise, we'll use "".

                    Preferences onode = parentNode.node(ek);
                    // Nodes that already hold an "email" key are in the new layout and are left
                    // alone, so a re-run does not rewrite them.
                    if (onode.get("email", null) == null)
                    {
                        // we need to rebuild this node
                        Preferences newNode = parentNode.node(PrefsConstants.createUID(emailParentNode));
                        // The old node name is the address; it becomes the "email" value under a
                        // node named by a new UID, and a missing locale becomes "".
                        newNode.put("email", ek);
                        newNode.put("locale", onode.get("locale", ""));

                        // Now delete the node in case it gets re-run.
                        onode.removeNode();
                    }
                }
            }

            // Adds and removals for all children are written together, after the whole loop.
            node.flush();
        }
    }


    /**
     * Run the check to make sure we have the latest catalogs installed. If not, messages are presented to let the user know.
     * @return status - true - we're good. Otherwise, the log should have messages to indicate what happened.
     */
    private boolean verifyCatalogs()
    {
        boolean status = true;

        // Let's go make sure our catalogs are in order.
        CustomEventHelper.loadDefaultHandler();
        ArrayList<String> catalogErrors = SymptomCatalog.ensureLatestLocalCatalogs(null, Locale.getDefault());
        // A null or empty list means every catalog is current; each error is logged and makes the
        // result false.
        if ((catalogErrors != null) && (catalogErrors.isEmpty() == false))
        {
            status = false;
            for (String r : catalogErrors)
            {
                LogFactory.getLogger().log(900, 200, CLAS, "verifyCatalogs", r);
            }
        }

        return status;
    }

    /**
     * Starts up any log monitors that are active and have associated solutions with them. 
     * 
     * @return boolean - whether or not the monitors were successfully started.
     */
    private boolean startMonitors()
    {
        boolean status = true;
        Preferences mainNode = Preferences.systemRoot().node("/com/ibm/saf/server/logMonitors");
        try
        {
            String[] logMonitors = mainNode.childrenNames();

            if (logMonitors == null)
            {
                return status;
            }

            for (int i = 0; i < logMonitors.length; i++)
            {
                Preferences logMonitor = mainNode.node(logMonitors[i]);
                String solutionsString = logMonitor.get("activeMonitoringSolutions", "");
                // A monitor with no solutions listed is skipped even if "active" is true.
                if (solutionsString.trim().length() == 0)
                {
                    continue;
                }
                String[] monitoringSolutions = solutionsString.split(",");
                // A list made only of commas, e.g. ",,", splits to length 0, so that monitor
                // starts only if "active" is true.
                if (logMonitor.getBoolean("active", false) || (monitoringSolutions.length != 0))
                {
                    String monName = logMonitor.name();
                    String inst = logMonitor.get("adapterInstanceFile", "");
                    String acfg = logMonitor.get("adapterFile", "");
                    String log = logMonitor.get("logFile", "");
                    String pattern = logMonitor.get("patternKey", "");
                    // The polling interval is 120000 when the preference is missing, and the
                    // middleware context falls back to the monitor name.
                    int pollingInterval = logMonitor.getInt("pollinginterval", 120000);
                    String mwContext = logMonitor.get("middlewareContext", monName);
                    // Start a log monitor with GLA.
                    LogMonitor _logMonitor = new LogMonitor(monName);
                    _logMonitor.setComponentContext(mwContext);
                    boolean success = _logMonitor.createAdapter(inst, acfg, log, pattern, pollingInterval);
                    if (success)
                    {
                        if (monitoringSolutions != null)
                        {
                            // Get the list of monitoring solutions.
                            Preferences mon = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement");
                            for (int k = 0; k < monitoringSolutions.length; k++)
                            {
                                Preferences pn = mon.node(monitoringSolutions[k]);
                                String listeningServices = pn.get("listeningServices", "");
                                // An empty "listeningServices" splits to one empty string, so the
                                // solution is still added once, with service "".
                                String[] services = listeningServices.split(",");
                                for (int j = 0; j < services.length; j++)
                                {
                                    _logMonitor.addMonitoringSolution(pn.name(), services[j], false);
                                }
                            }
                        }

                        // Solutions are added before the adapter starts.
                        if (_logMonitor.startAdapter())
                        {
                            LogFactory.getLogger().log(500, 100, CLAS, "execute",
                                    IpdResources.get().getString("monitorStartedAdapter", new String[] { monName }));
                            // Only monitors whose adapter started are stored, keyed by monitor
                            // name, so a later monitor with the same name replaces the earlier
                            // one.
                            DataStore store = DataStore.getInstance();
                            store.getData("com.ibm.saf.ipd.logMonitorHash").put(monName, _logMonitor);
                        }
                        else
                        {
                            // A failed adapter is logged but leaves status true; only a
                            // preferences read error makes this method return false.
                            LogFactory.getLogger().log(900, 200, CLAS, "execute",
                                    IpdResources.get().getString("monitorUnableToStartAdapter", new String[] {monName}));
                        }
                    }
                    else
                    {
                        LogFactory.getLogger().log(900, 200, CLAS, "execute",
                                IpdResources.get().getString("monitorUnableToStartAdapter", new String[] {monName}));
                    }
                }
            }
        }
        catch (BackingStoreException e)
        {
            status = false;
            LogFactory.getLogger().exception(CLAS, "execute", IpdResources.get().getString("commonBackingStoreException"), e);
        }

        return status;
    }

    /**
     * Sets up the timers of the alerts that still need watching.
     *
     * @return status
     */
    private boolean handleWatchedEvents()
    {
        boolean status = true;

        ArrayList<Alert> watchedAlerts = IPDStore.getAlertsThatNeedWatching();
        // A null or empty list sets up no timers. This method always returns true.
        if (watchedAlerts != null && watchedAlerts.isEmpty() == false)
        {
            for (Alert alert : watchedAlerts)
            {
                ProcessEventTask.setUpTimer(alert);
            }
        }

        return status;
    }
}
