/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). Written from its callers: every value held by a JSONObject or JSONArray is an IJSONType.
 * Codes: 1 JSONObject, 2 JSONArray, 3 JSONString; JSONLiteral uses 4 number, 5 boolean, 6 null.
 */
package org.json;

public interface IJSONType
{
	int getJSONType();
}
