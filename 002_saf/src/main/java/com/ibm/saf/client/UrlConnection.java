package com.ibm.saf.client;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client side's cache of kept-alive sockets to other agents (the counterpart of the server's
 * KeepAliveManager). The server itself opens no such connections, so the cache stays empty unless
 * client code adds to it.
 */
public class UrlConnection
{
	private static final List<Socket> socketCache = new ArrayList<Socket>();

	/**
	 * Closes and forgets every cached socket.
	 */
	public static void flushSocketCache()
	{
		synchronized (socketCache)
		{
			for (Socket s : socketCache)
			{
				try
				{
					s.close();
				}
				catch (Exception e)
				{
					// already closed
				}
			}
			socketCache.clear();
		}
	}

	/**
	 * @return {"size":n, "details":[{"remoteHostname","remotePort"}]} of the cached sockets
	 */
	public static JSONObject snapShot() throws Exception
	{
		JSONObject jData = new JSONObject();
		JSONArray ary = new JSONArray();
		synchronized (socketCache)
		{
			for (Socket s : socketCache)
			{
				JSONObject status = new JSONObject();
				status.put("remoteHostname", s.getInetAddress().getCanonicalHostName());
				status.put("remotePort", s.getPort());
				ary.put(status);
			}
			jData.put("details", ary);
			jData.put("size", socketCache.size());
		}
		return jData;
	}
}
