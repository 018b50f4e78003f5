package com.ibm.saf.client;

import java.util.Locale;

/**
 * A plain user: id and password, with the JVM default locale until another is set.
 */
public class BaseUser implements IAdminUser {

	private String id;
	private String password;
	private Locale locale = Locale.getDefault();

	public BaseUser(String id, String password) {
		this.id = id;
		this.password = password;
	}

	public String getID() {
		return id;
	}

	public String getPassword() {
		return password;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		if (locale != null) {
			this.locale = locale;
		}
	}
}
