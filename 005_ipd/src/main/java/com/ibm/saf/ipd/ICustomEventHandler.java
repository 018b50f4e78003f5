package com.ibm.saf.ipd;

import com.ibm.saf.client.IAdminUser;
import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.ipd.eventMgmt.ContactInfo;
import com.ibm.saf.ipd.symptom.ScriptStep;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.json.JSONObject;

/**
 * A listener interface that will receive events and notifications from the product
 * in which this component is running. 
 * 
 *
 */
public interface ICustomEventHandler {

	/**
	 * Return a user friendly name of the solution.
	 * 
	 * @param solutionId 
	 */
	public String getSolutionDisplayName(String solutionId, Locale locale, ITaskContext context);

	/**
	 * Return a user friendly name of the resource
	 * 
	 * @param resourceId
	 */
	public String getResourceDisplayName(String resourceId, Locale locale, ITaskContext context);
	
	/**
	 * Return a list of solutions related to this one
	 */
	public ArrayList<String> getRelatedSolutions(String solutionId, ITaskContext context);
	
	/**
	 * An action to be performed when a new event comes in
	 * 
	 * @param event New alert just added to the system
	 */
	public void handleNewEvent(Alert event, ITaskContext context);
	
	/**
	 * An action to be performed when an event is closed
	 * @param event
	 */
	public void handleCloseEvent(Alert event, ITaskContext context);
	
	/**
	 * Unlike most methods here, this takes no locale or ITaskContext.
	 */
	public SMTPSettings getSmtpSettings();
	/**
	 * Returns a JSON string with the component type definition.
	 */
	public String getComponentTypes(String locale, ITaskContext context);
	
	/**
	 * Returns an InputStream for the user reported problems template.
	 */
	public InputStream getUserReportedProblemsTemplate(String locale, ITaskContext context);
	
	/**
	 * Retrieves additional solution steps for display on the console
	 * @param locale The current locale for the console to display
	 * @return A list of solution step details ready for display to the user
	 */
	public ArrayList<ScriptStep> getStepsForComponent(String _XML, Locale locale, ITaskContext context);
	
	/**
	 * Based on a list of solution guids and event, determine additional solutions to add to the list
	 * @param solutionGUIDs
	 * @param event
	 * @return The updated list of solution guids
	 */
	public String updateSolutionList(String solutionGUIDs, CommonBaseEvent event, ITaskContext context);
	
	/**
	 * Sort the alerts based on the importance of a given problem
	 * @param baseAlert_p
	 * @return <code>true</code> if sorting took place, otherwise <code>false</code>
	 */
	public boolean sortAlerts(ArrayList<Alert> baseAlert_p, ITaskContext context);
	
	/**
	 * Retrieves additional server steps for a component.
	 * @param locale The current locale
	 */
	public ArrayList<DiagChecklistItem> getAdditionalServerStepsForComponent(String _XML, Locale locale, ITaskContext context);

	/**
	 * Retrieves custom workstation troubleshooting steps for a component
	 */
	public ArrayList<DiagChecklistItem> getUsersWorkstationStepsForComponent(String _XML, Locale locale, ITaskContext context);
	
	/**
	 * Retrieve any additional data needed for the Alert
	 * 
	 * @param alert
	 */
	public void getAdditionalContext(Alert alert, ITaskContext context);

	/**
	 * Get additional server-specific details about an alert.
	 */
	public void getExtendedAlertDetails(Alert alert, JSONObject _details, ITaskContext context);
	
	
	/**
	 * This method is called when alerts are purged from the system.
	 * @param alertGUIDs the purged alerts
	 */
	public void alertsPurged(String alertGUIDs);

	/**
	 * Get additional context for a specific component
	 * 
	 * @param componentId
	 */
	public Properties getAdditionalContext(String componentId, ITaskContext context);

	/**
	 * Get the credentials of a valid administrator.
	 */
	public IAdminUser getSystemUserCredentials();
	
	/**
	 * Provide the URI for the uri string contained in the BaseAlert and the locale of the console.
	 * 
	 * @param uri The uri string to modify
	 * @param alert The alert, which gives context to the uri string that is passed in.
	 * @param locale The locale of the console
	 * @return The uri, or null
	 */
	public String getUpdatedUri(String uri, BaseAlert alert, Locale locale);
	
	/**
	 * Provides default contact information for alerts.
	 * 
	 * @return list of contact information
	 */
	public ArrayList<ContactInfo> getDefaultContacts();


	/**
	 * Returns the help mapper file.
	 * @param fileName_p
	 */
	public File getIscHelpMapper(String fileName_p);

	
	/**
	 * Provide the display name of currently running product
	 */
	public String getConsoleDisplayName(Locale _locale);
		
	/**
	 * Replace any dynamic properties in an existing set of properties
	 * 
	 * @param alert
	 * @param _props
	 * @param _context
	 */
	public void resolveDynamicProperties(BaseAlert alert, Properties _props, ITaskContext _context);
	
	/**
	 * Allow custom event handlers to perform actions with an updated catalog
	 * @param localName The name of the catalog
	 * @param activatedComponentTypes The activated components
	 * @param deactivatedComponentTypes The deactivated components
	 */
	public void catalogUpdated(String localName, ArrayList<String> activatedComponentTypes, ArrayList<String> deactivatedComponentTypes);
	
	/**
	 * This takes only the component type and the event, with no ITaskContext or locale.
	 */
	public ArrayList<String> getAffectedSolutions(String _componentType, CommonBaseEvent _cbe);
}
