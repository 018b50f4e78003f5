/*
 * Holds a mail server host, port, user name and password as a plain mutable object with a getter
 * and setter for each value. No setter checks its argument, and nothing here sends mail or reads
 * the values itself.
 */
package com.ibm.saf.ipd;

/**
 * Hold settings used to send email.
 * 
 */
// @aspect:instrument clean_
public class SMTPSettings {

	public static final String copyright0 = "Licensed Materials - Property of IBM"; //$NON-NLS-1$
	public static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	public static final String copyright2 = "(C) Copyright IBM Corporation 2007 All Rights Reserved."; //$NON-NLS-1$
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String CLAS = SMTPSettings.class.getCanonicalName();

	private String smtpHost;
	private int smtpPort;
	private String smtpUser;
	private String smtpPassword;

	/**
	 * Sets the same defaults Java would give the fields anyway: null strings and port 0. A getter
	 * called before its setter returns these defaults.
	 */
	public SMTPSettings() {
		smtpHost = null;
		smtpPort = 0;
		smtpUser = null;
		smtpPassword = null;
	}

	public String getSmtpHost() {
		return this.smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getSmtpPassword() {
		return this.smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public int getSmtpPort() {
		return this.smtpPort;
	}

	/**
	 * Any int is stored as given, including 0 or a negative number; the range is not checked here.
	 */
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUser() {
		return this.smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

}
