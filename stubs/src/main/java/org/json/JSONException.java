/*
 * Stand-in for the org.json library variant the SAF code was written against (no registry serves
 * it). Unchecked, so every caller compiles whether it catches, declares or ignores it.
 */
package org.json;

public class JSONException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
