package com.ibm.saf.restfulServices.matrix;

import org.json.JSONObject;

/**
 * The query of a matrix request: the object under OBJ_QUERY with the fields localDirectory,
 * localArchive, startTime, endTime (ms) and size (conversations per page, at least 1).
 */
public class Query
{
	/** Key of the query object in the request data. */
	public static final String OBJ_QUERY = MatrixDataServer.MATRIX_QUERY;

	private static final int DEFAULT_SIZE = 10;

	private String localDirectory = null;
	private String localArchive = null;
	private long startTime = 0;
	private long endTime = 0;
	private int size = DEFAULT_SIZE;

	/**
	 * The default query: the server's own conversations, newest page first.
	 */
	public Query()
	{
	}

	/**
	 * @param wholeRequest the request data holding the query object under OBJ_QUERY
	 */
	public Query(JSONObject wholeRequest)
	{
		JSONObject q = wholeRequest.optJSONObject(OBJ_QUERY);
		if (q == null) return;
		localDirectory = q.optString("localDirectory", null);
		localArchive = q.optString("localArchive", null);
		startTime = q.optLong("startTime", 0);
		endTime = q.optLong("endTime", 0);
		size = (int) Math.max(1, q.optLong("size", DEFAULT_SIZE));
	}

	public String getLocalDirectory()
	{
		return localDirectory;
	}

	public String getLocalArchive()
	{
		return localArchive;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public int getSize()
	{
		return size;
	}
}
