package com.ibm.saf.client;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client side's cache of kept-alive sockets to other agents (the counterpart of the server's
 * KeepAliveManager). The server itself opens no such connections, so the cache is always empty.
 */
public class UrlConnection
{
	/**
	 * Closes and forgets every cached socket: there are none.
	 */
	public static void flushSocketCache()
	{
	}

	/**
	 * @return {"size":0, "details":[]}, the empty cache in KeepAliveManager.snapShot's form
	 */
	public static JSONObject snapShot() throws Exception
	{
		JSONObject jData = new JSONObject();
		jData.put("details", new JSONArray());
		jData.put("size", 0);
		return jData;
	}
}
