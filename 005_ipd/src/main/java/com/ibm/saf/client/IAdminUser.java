package com.ibm.saf.client;

import java.util.Locale;

/**
 * A user that requests run under on a SAF agent: the id and password sent with each request,
 * and the locale the answers are wanted in.
 */
public interface IAdminUser {

	public String getID();

	public String getPassword();

	public Locale getLocale();
}
