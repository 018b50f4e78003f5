package com.ibm.saf.restfulCore;

import com.ibm.saf.coreTasks.CommonRuntimeAgent;
import com.ibm.saf.server.external.LogFactory;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base class Restful task is encouraged to extend.
 *
 */
public abstract class BaseRestfulTask extends CommonRuntimeAgent implements IRestfulTask {
	
	private static final String copyright0 = "Licensed Materials - Property of IBM";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright IBM Corporation 2006  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	// start locals      ------------------------------------------------------------------------------------------------------------------
	
	private static final String CLAS = BaseRestfulTask.class.getCanonicalName();	
    // end locals      ------------------------------------------------------------------------------------------------------------------

	public BaseRestfulTask() {
		// Subclass constructors run after this one, so a subclass can still set a different
		// response type.
		setResponseMimeType("application/json");
	}

	/**
	 * This method is used to convert a Hashtable to a JSONObject so it is easy to parse and use.
	 * @param hash is the Hashtable we want to convert
	 * @return a JSONObject representation of the Hashtable, otherwise NULL if there was a problem
	 */
	public JSONObject getJsonFromHash(Hashtable<String,String> hash) {
		JSONObject json = null;
		try {
			// A null or empty table yields null, not an empty object. Callers cannot tell that
			// apart from a failure.
			if (hash != null && hash.size() >= 1) {
				// each key is stored with its value as a JSON string member
				JSONObject result = new JSONObject();
				Iterator<String> iter = hash.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					// Keys come from the table's own key set, so each key appears once. Member
					// order follows the table's iteration order, not insertion order.
					// the request's nested objects arrive as their JSON text (TaskingDelegate keeps every value as text)
					String value = hash.get(key);
					result.put(key, value.trim().startsWith("{") ? new JSONObject(value) : value);
				}
				json = result;
			}
		} catch(Exception e) {
			// A failure is only logged, and null is returned. A partly filled object never
			// escapes, because json is assigned only after the loop finishes.
			LogFactory.getLogger().exception(CLAS, "getJsonFromHash", e);
		}
		return json;		
	}

	public abstract String execute(String sessionId, String json, Hashtable htParams);

}
