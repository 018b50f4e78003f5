package com.ibm.saf.ipd;

import com.ibm.saf.client.IAdminUser;
import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.ipd.eventMgmt.ContactInfo;
import com.ibm.saf.ipd.symptom.ScriptStep;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.PrefsConstants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.json.JSONObject;

/**
 * The behaviour IPD has when the hosting product sets no event handler. A handler may extend this
 * class and override only what it changes: every method here gives the default answer (no display
 * names, no related solutions, no extra steps or context, the SAF default component types and
 * user-reported-problem template, the solution list and URI unchanged).
 */
public class BaseEventHandler implements ICustomEventHandler {

	private static final String CLAS = BaseEventHandler.class.getCanonicalName();

	/**
	 * The component types of a solution when no handler names them: the pattern keys of the log
	 * monitors that watch the solution, or else the solution uid itself.
	 * 
	 * @return the comma-separated component types
	 */
	public static String getSafDefaultComponentTypes(String solutionUid) {
		LinkedHashSet<String> types = new LinkedHashSet<String>();
		if (solutionUid != null) {
			try {
				Preferences monitors = Preferences.systemRoot().node(PrefsConstants.LOG_MONITORS_PATH);
				for (String name : monitors.childrenNames()) {
					Preferences monitor = monitors.node(name);
					String solutions = PrefsConstants.unCleanSlashes(monitor.get(PrefsConstants.ACTIVE_MONITORING_SOLUTIONS, ""));
					ArrayList<String> list = BaseAlert.getStringAsList(solutions);
					String patternKey = monitor.get(PrefsConstants.PATTERN_KEY, "");
					if (list != null && list.contains(solutionUid) && patternKey.length() > 0) {
						types.addAll(BaseAlert.getStringAsList(patternKey));
					}
				}
			} catch (BackingStoreException e) {
				LogFactory.getLogger().log(900, 200, CLAS, "getSafDefaultComponentTypes", IpdResources.get().getString("commonBackingStoreException"), e);
			}
		}
		if (types.isEmpty()) {
			return (solutionUid == null) ? "" : solutionUid;
		}
		return BaseAlert.getListAsString(new ArrayList<String>(types), -1);
	}

	/**
	 * @return the default user-reported-problem template (a script with one empty recommendation
	 *         block), or null if it is missing
	 */
	public static InputStream getSAFDefaultTemplate() {
		return BaseEventHandler.class.getResourceAsStream("urpDefaultTemplate.xml");
	}

	public String getSolutionDisplayName(String solutionId, Locale locale, ITaskContext context) {
		return null;
	}

	public String getResourceDisplayName(String resourceId, Locale locale, ITaskContext context) {
		return null;
	}

	public ArrayList<String> getRelatedSolutions(String solutionId, ITaskContext context) {
		return null;
	}

	public void handleNewEvent(Alert event, ITaskContext context) {
	}

	public void handleCloseEvent(Alert event, ITaskContext context) {
	}

	public SMTPSettings getSmtpSettings() {
		return null;
	}

	public String getComponentTypes(String solutionUid, ITaskContext context) {
		return getSafDefaultComponentTypes(solutionUid);
	}

	public InputStream getUserReportedProblemsTemplate(String solutionUid, ITaskContext context) {
		return getSAFDefaultTemplate();
	}

	public ArrayList<ScriptStep> getStepsForComponent(String solutionUid, Locale locale, ITaskContext context) {
		return null;
	}

	public String updateSolutionList(String solutionGUIDs, CommonBaseEvent event, ITaskContext context) {
		return solutionGUIDs;
	}

	public boolean sortAlerts(ArrayList<Alert> alerts, ITaskContext context) {
		return false;
	}

	public ArrayList<DiagChecklistItem> getAdditionalServerStepsForComponent(String solutionUid, Locale locale, ITaskContext context) {
		return null;
	}

	public ArrayList<DiagChecklistItem> getUsersWorkstationStepsForComponent(String solutionUid, Locale locale, ITaskContext context) {
		return null;
	}

	public void getAdditionalContext(Alert alert, ITaskContext context) {
	}

	public void getExtendedAlertDetails(Alert alert, JSONObject details, ITaskContext context) {
	}

	public void alertsPurged(String alertGUIDs) {
	}

	public Properties getAdditionalContext(String componentId, ITaskContext context) {
		return new Properties();
	}

	public IAdminUser getSystemUserCredentials() {
		return null;
	}

	public String getUpdatedUri(String uri, BaseAlert alert, Locale locale) {
		return uri;
	}

	public ArrayList<ContactInfo> getDefaultContacts() {
		return null;
	}

	public File getIscHelpMapper(String fileName) {
		return null;
	}

	public String getConsoleDisplayName(Locale locale) {
		return null;
	}

	public void resolveDynamicProperties(BaseAlert alert, Properties props, ITaskContext context) {
	}

	public void catalogUpdated(String localName, ArrayList<String> activatedComponentTypes, ArrayList<String> deactivatedComponentTypes) {
	}

	public ArrayList<String> getAffectedSolutions(String componentType, CommonBaseEvent cbe) {
		return null;
	}
}
