package com.ibm.saf.server;

import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ISecretInfoManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.IJSONType;
import org.json.JSONObject;

public class AgentSecretInfoManager implements ISecretInfoManager {
	private static final String copyright0 = "Licensed Materials - Property of ExampleSoft";
	private static final String copyright1 = "5724-S81";
	private static final String copyright2 = "(C) Copyright ExampleSoft 2005 All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleSoft.";
	/**
	 * isKeySecret uses Hashtable.contains, which searches values, so each secret name is stored as
	 * both key and value. Matching is exact and case-sensitive, so "Pass" is not secret.
	 */
	private static final java.util.Hashtable hashKeys = new java.util.Hashtable();
	
	static {
		hashKeys.put("pass", "pass");
	}
	
	/** 
	 * The only hook to this instance of the AgentSecretInfoManager
	 */
	private static AgentSecretInfoManager manager = null;
	
	/**
	 * Constructor.<br>
	 */
	private AgentSecretInfoManager() {
		super();
	}

	/**
	 * Get the Singleton instance of this manager.<br>
	 * 
	 * @return AgentSecretInfoManager
	 */

	public static final synchronized AgentSecretInfoManager getInstance() {
		// The method is synchronized, so concurrent first callers still share a single instance.
		if (manager == null) {
			manager = new AgentSecretInfoManager();
		}
		return manager;
	}
	
	/**
	 * Returns true if the provided key is one the AgentSecretInfoManager knows about.<br>
	 * Valid keys are:<ul>
	 * <li>pass</li>
	 * </ul>
	 * 
	 * @param java.lang.String sKey
	 * @see com.ibm.saf.server.util.ISecretInfoManager#isKeySecret(java.lang.String)
	 */
	
	public boolean isKeySecret(String sKey) {
		if (sKey != null) {
			if (hashKeys.contains(sKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a string representation of the hash provided, suitable for logging.<br>
	 * Items in the hash which are considered to be secrets are not included in the string.<br>
	 * A hash which is null will return an empty string.<br>
	 * A hash with some secret values will return a value of {key=value,key2=value2}.<br>
	 * 
	 * @param java.util.Hashtable hash
	 * @see com.ibm.saf.server.util.ISecretInfoManager#createSafeString(java.util.Hashtable)
	 */
	
	public String createSafeString(Hashtable hash) {
		// Secret entries are left out entirely rather than masked. For example, for {user=a,
		// pass=b} only the user entry is printed.
		if (hash != null) {
			StringBuffer sb = new StringBuffer("{");
			Enumeration myEnum = hash.keys();
			while (myEnum.hasMoreElements()) {
				String sKey = myEnum.nextElement().toString();
				if (isKeySecret(sKey) == false) {
					if (sb.length() > 1) {
						sb.append(", ");
					}
					sb.append(sKey + "=" + hash.get(sKey));
				}
			}
			sb.append("}");
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Creates a string representation of the JSONObject provided, formatted for
	 * the indent number of characters, and suitable for logging.<br>
	 * Items which are considered to be secrets are encrypted or masked in the string.<br>
	 * A JSONObject which is null will return an empty string.<br>
	 * An error while building the string will return an empty string.<br>
	 * 
	 * @param org.json.JSONObject json
	 * @param int indent
	 * @see com.ibm.saf.server.util.ISecretInfoManager#createSafeString(org.json.JSONObject, int)
	 */
	
	public String createSafeString(JSONObject json, int indent) {
		try {
			JSONObject safeJson = safeString(json);
			if (safeJson != null) {
				// An indent of zero or less gives compact output. Any failure while building the
				// string yields "", so a logging call never throws from here.
				if (indent > 0) {
					try {
						return safeJson.toString(indent);
					} catch (Exception e) {
						return "";
					}
				} else {
					return safeJson.toString();
				}
			}
		} catch (Exception e) {
			// Ignore
		}
		return "";
	}
	
	/**
	 * Creates a copy JSONObject of the provided object, where secret strings are encrypted
	 * and other secret values are masked.<br>
	 * 
	 * @param org.json.JSONObject json to create a safe copy 
	 * @return org.json.JSONObject safeJson, or null if json is null
	 * @throws Exception
	 */
	
	private JSONObject safeString(JSONObject json) throws Exception {
		if (json != null) {
			// A new object is built and filled from reads of the input, so the caller's JSONObject
			// is left unchanged.
			JSONObject safeJson = new JSONObject();
			for (Iterator it = json.keys(); it.hasNext(); ) {
				String sKey = (String) it.next();
				if (isKeySecret(sKey) == false) {
					IJSONType oVal = json.opt(sKey);
					// Type 1 is a nested JSON object
					if (oVal.getJSONType() == 1) {
						oVal = safeString(json.optJSONObject(sKey));
						if (oVal != null) {
							safeJson.accumulate(sKey, oVal);
						}
					} else {
						safeJson.accumulate(sKey, oVal);
					}
				} else {
					IJSONType oVal = json.opt(sKey);
					// Type 3 is a string
					if (oVal != null && oVal.getJSONType() == 3) {
						String theSecret = json.optString(sKey, "******");
						safeJson.accumulate(sKey, SharedUtils.encryptPassBase64(theSecret));
					} else {
						safeJson.accumulate(sKey, "******");
					}
				}
			}
			return safeJson;
		}
		return null;
	}
}
