package com.ibm.saf.ipd.eventMgmt;

import com.ibm.saf.ipd.symptom.SymptomUtils;

import java.util.Locale;

/**
 * A person that alert mail goes to: the e-mail address and the locale the mail is written in.
 */
public class ContactInfo {

	private String email;
	private Locale locale;

	/**
	 * @param email the address
	 * @param localeString the locale as ll or ll_CC; one that cannot be read gives the JVM default
	 */
	public ContactInfo(String email, String localeString) {
		this.email = email;
		this.locale = SymptomUtils.getLocale(localeString, true);
	}

	public String getEmail() {
		return email;
	}

	public Locale getLocale() {
		return locale;
	}

	public void destroy() {
		email = null;
		locale = null;
	}
}
