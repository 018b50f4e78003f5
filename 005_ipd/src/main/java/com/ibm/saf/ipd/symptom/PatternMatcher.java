package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.BaseAlert;
import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.ipd.IPDStore;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.Symptom;
import com.ibm.saf.ipd.monitor.LogMonitor;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.PrefsConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.xml.transform.TransformerException;

import org.eclipse.emf.common.util.EList;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.ExtendedDataElement;
import org.eclipse.hyades.logging.events.cbe.impl.EventFactoryImpl;
import org.eclipse.hyades.logging.events.cbe.impl.ExtendedDataElementImpl;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;
import org.eclipse.tptp.platform.provisional.fastxpath.ExpressionEvaluationException;
import org.eclipse.tptp.platform.provisional.fastxpath.FastXPathAPI;
import org.eclipse.tptp.platform.provisional.fastxpath.emf.EMFFastXPathContextFactory;

public class PatternMatcher
{

	private static final String className = PatternMatcher.class.getCanonicalName();
	private static HashMap componentMap = new HashMap();

	private static FastXPathAPI fastXpath = null;
	private static EventFactoryImpl eventFactory = new EventFactoryImpl();

	static 
	{
		try
		{
			// If creation fails it is only logged and fastXpath stays null; matchRule then logs
			// every evaluation and reports no match.
			fastXpath = new FastXPathAPI(new EMFFastXPathContextFactory());
		}
		catch (InstantiationException e)
		{
			LogFactory.getLogger().exception(className, "static", e);
		}
	}
	
	
	/**
	 * Match the parameters against the Symptom database.
	 * 
	 * @param cbe the CommonBaseEvent to use as the source of the variables.
	 * @returns an Alert if match is found.
	 */
	static public Alert match(CommonBaseEvent cbe)
	{
		// The event and its source component id must not be null.
		ComponentIdentification id = cbe.getSourceComponentId();		
        String componentType = id.getComponentType();
        if (componentType == null)
        {
        	LogFactory.getLogger().log(500, 100, className, "match", 
        				IpdResources.get().getString("commonNullValue", new String[] {"componentType"}));
        	return null;
        }
		
		// Get the rules or symptoms for the given component type
		ArrayList symptoms = IPDStore.getRules(componentType);
		
		// Make sure that we got symptoms back
		if (symptoms == null || symptoms.isEmpty())
		{
			// A component type with no rules is treated the same as an event that matches nothing.
			return null;
		}
		
		// Match the event against the symptoms
		return match(cbe, symptoms);
	}

	
	
	/**
	 * Match the parameters against the Symptom database.
	 * 
	 * @param cbe the CommonBaseEvent to use as the source of the variables.
	 * @param symptoms the rules or symptoms to match against.
	 * @returns an Alert for the first match found.
	 */
	static public Alert match(CommonBaseEvent cbe, ArrayList<Symptom> symptoms)
	{
		// check for a full match.

		if (symptoms != null && !symptoms.isEmpty())
		{
			// List order decides the result: the first symptom whose rule matches produces the
			// alert, and later symptoms are never evaluated.
			for (Iterator iterator = symptoms.iterator(); iterator.hasNext();)
			{
				Symptom symptom = (Symptom) iterator.next();
				String rule = symptom.getRule();
				if (matchRule(cbe, rule))
				{
					// Add the catalogUid as an extendedData element.
					String catalogUid = symptom.getCatalogUid();
					if (catalogUid != null)
					{
						ExtendedDataElement xde = eventFactory.createExtendedDataElement();
						xde.setName("catalogUid");
						xde.setValuesAsString(catalogUid);
						// This changes the caller's event, and only for the first matching
						// symptom.
						cbe.addExtendedDataElement(xde);
					}
	
					Alert alert = new Alert();
					alert.setEarliestOccurrence(cbe.getCreationTimeAsLong());
					// A single event is both the earliest and the latest occurrence.
					alert.setLatestOccurrence(alert.getEarliestOccurrence());
					alert.setSymptomId(symptom.getSymptomId());
					alert.setSymptomType(symptom.getType());
					if (symptom.getType() == Symptom.AUTO_VERIFIABLE)
					{
						alert.setState(3);
					}
					// Repeat count is copied only when the event explicitly sets it; otherwise the
					// alert keeps its own default.
					if (cbe.isSetRepeatCount())
					{
						alert.setRepeatCount(cbe.getRepeatCount());
					}
					
					// Resource fallback order: middleware identifier, then monitor key, then the
					// source component's location.
					String affectedResource = getAffectedResource(cbe);
					String identifier = getMonitor(cbe);
					
					// Make sure we have some value for the affectedResource
					if (affectedResource == null)
					{
						// Now use the MonitorKey identifer if it exists.
						if (identifier != null)
						{
							affectedResource = identifier;
						}
						else
						{
							affectedResource = getSystem(cbe.getSourceComponentId());
						}
					}
					
					// When all three sources are null, the alert carries neither affected
					// resources nor affected solutions.
					if (affectedResource != null)
					{
						ArrayList affectedResources = new ArrayList(1);
						affectedResources.add(affectedResource);
						alert.setAffectedResources(affectedResources);
						// For the solution lookup, the monitor key is preferred over the affected
						// resource.
						if (identifier == null)
						{
							identifier = affectedResource;
						}
						
						ArrayList affectedSolutions =  getAffectedSolutions(identifier,cbe);
						alert.setAffectedSolutions(affectedSolutions);
					}
					return alert;
				}
			}

		}
		
		return null;
	}
	

	
	private static boolean matchRule(CommonBaseEvent event, String rule)
	{
		boolean match = false;
		try
		{
			// Any exception or error from evaluation, including bad rule syntax, is logged and
			// counts as no match, so one faulty rule does not stop the remaining symptoms from
			// being tried.
			match = fastXpath.match(event, rule);
		}
		catch (ExpressionEvaluationException e)
		{
			LogFactory.getLogger().log(900, 100, className, "matchRule",
				IpdResources.get().getString(
					"alertInvalidRule", new String[] {rule, EventFormatter.toCanonicalXMLString(event)}));
		}
		catch (TransformerException e)
		{
			LogFactory.getLogger().log(900, 100, className, "matchRule",
				IpdResources.get().getString(
							"alertInvalidRule", new String[] {rule, EventFormatter.toCanonicalXMLString(event)}));
		}
		catch (Throwable t)
		{
			LogFactory.getLogger().log(900, 100, className, "matchRule",
				IpdResources.get().getString(
					"alertInvalidRule", new String[] {rule, EventFormatter.toCanonicalXMLString(event)}), t);
		}
		return match;
	}
	
	/**
	 * Match all given Symptoms against the given event.
	 * 
	 * @param cbe the CommonBaseEvent to use as the source of the variables.
	 * @param symptoms the rules or symptoms to match against.
	 * @return list of any found matches.
	 */
	public static ArrayList<Symptom> getAllMatches(CommonBaseEvent cbe, ArrayList<Symptom> symptoms)
	{		
		ArrayList<Symptom> results = new ArrayList<Symptom>();
		// Unlike match, this requires a non-null list. Every rule is evaluated, and matches keep
		// the input order.
		Iterator<Symptom> it = symptoms.iterator();
		while (it.hasNext())
		{
			Symptom symptom = it.next();
			String rule = symptom.getRule();
			if (matchRule(cbe, rule))
			{
				results.add(symptom);
			}
		}
		return results;
	}
	
	/**
	 * Retrieve the most appropriate affectedResource from the given event.
	 * 
	 * @param cbe the CommonBaseEvent to use as the source of the variables.
	 * @return the name of the affected resource.
	 */
	private static String getAffectedResource(CommonBaseEvent cbe)
	{
	    String nodeLabel = getExtendedDataElementValue(cbe,"IRUMiddlewareIdentifier");
	    if (nodeLabel != null)
	        nodeLabel = PrefsConstants.unCleanSlashes(nodeLabel);
		return nodeLabel;
	}
	
	/**
	 * Retrieve the monitor key from the given event.
	 * 
	 * @param cbe the CommonBaseEvent to use as the source of the variables.
	 * @return the monitor key.
	 */
	private static String getMonitor(CommonBaseEvent cbe)
	{
	    String nodeLabel = getExtendedDataElementValue(cbe,"IRUMonitorKey");
	    if (nodeLabel != null)
	        nodeLabel = PrefsConstants.unCleanSlashes(nodeLabel);
		return nodeLabel;
	}
	
	
	/**
	 * Retrieve the most appropriate affectedResource from the given event.
	 * 
	 * @param id ComponentIdentification to use as the source of the system name.
	 * 
	 * @return the name of the affected resource.
	 */
	private static String getSystem(ComponentIdentification id)
	{
		if (id == null)
			return null;
		else return id.getLocation();
	}

	private static ArrayList<String> getAffectedSolutions(String affectedResource, CommonBaseEvent cbe)
	{
		
        // A null or blank resource gives null, not an empty list.
        if (affectedResource == null || affectedResource.trim().length() == 0) return null;
        ArrayList<String> solutionList = new ArrayList<String>();
        
        // Preference keys hold the cleaned form of the resource, while the values read from them
        // are uncleaned.
        Preferences node = LogMonitor.getMonitorNode(PrefsConstants.cleanSlashes(affectedResource));
        if (node == null)
        {
            return CustomEventHelper.getAffectedSolutions(affectedResource,cbe);
        }
        // With no stored solution list, the resource name itself becomes the default solution
        // string.
        String defaultSolString = node.get("activeMonitoringSolutions", affectedResource);
        defaultSolString = PrefsConstants.unCleanSlashes(defaultSolString);
        String solString = CustomEventHelper.updateSolutionList(defaultSolString,cbe,null);
        return BaseAlert.getStringAsList(solString);
	}
	

	
	/**
	 * This is a helper method for getting the value of a given extended data element in a cbe.
	 * 
	 * @param cbe
	 * @param elementName
	 * @return Return element value.
	 */
	public static String getExtendedDataElementValue(CommonBaseEvent cbe, String elementName)
	{
	    // Returns the value of the first element whose name matches ignoring case, or null when
	    // none does.
	    if (cbe == null || elementName == null || elementName.length()==0) return null;
	    String elementValue = null;
	    EList li = cbe.getExtendedDataElements();
	    if (li != null)
	    {
            for (int i = 0; i < li.size();i++)
            {
                ExtendedDataElementImpl de = (ExtendedDataElementImpl)li.get(i);
                if (de.getName().equalsIgnoreCase(elementName))
                {
                    elementValue = de.getValuesAsString();
                    break;
                }
            }
	    }
	    return elementValue;
	}
	
	
}
