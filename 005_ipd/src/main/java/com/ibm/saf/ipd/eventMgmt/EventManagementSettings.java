/*
 * Loads e-mail alert settings from a preferences node into an instance: console links, SMTP host
 * and port, sender name, and a contact list kept as child nodes under "addresses". The constructor
 * fills the fields through build and buildContactList, and the getters serve them afterwards.
 * getMailProps turns host and port into JavaMail session properties and can first check that the
 * host resolves. The static validateEmailData checks user-entered mail data and can send test
 * mails, while setEmailNotificationInfo writes such data back into preferences.
 * getSystemWideEmailSettings loads a per-system node and falls back to CustomEventHelper's SMTP
 * settings when the stored server gives no usable properties.
 */
package com.ibm.saf.ipd.eventMgmt;

import com.ibm.saf.coreTasks.BaseAgent;
import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.SMTPSettings;
import com.ibm.saf.ipd.symptom.SymptomUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.PrefsConstants;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Instances hold a snapshot of one preferences node taken at construction; the setters change only
 * the in-memory copy and never write back to the node.
 */
public class EventManagementSettings {
    public static final String
        	 copyright0 = "Licensed Materials - Property of Sample Vendor",
        		copyright1 = "5724-S81 ",
        		copyright2 = "(C) Copyright Sample Vendor 2007 All Rights Reserved.",
        		copyright3 ="US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

	private static final String CLASS_NAME = EventManagementSettings.class.getCanonicalName();
	public static final int DEFAULT_SMTP_PORT = 25;

	private String smtpServer;
	private int smtpPort;
	/**
	 * Parsed lazily from fromName by getFromAddress; it stays null while fromName is null or
	 * unparseable, so parsing is retried on every call in that case.
	 */
	private InternetAddress fromAddress;
	/**
	 * Rebuilt on every getMailProps call; the field keeps the last result only so that destroy can
	 * clear it.
	 */
	private Properties mailProps;
	private Preferences settingsNode;
	private String consoleUri;
	private String changeSubscriptionsUrl;
	private String consoleTargetWindow;
	private String fromName;	//sender address used for alert e-mails
    private ArrayList<ContactInfo> contacts;
    /**
     * Mirrors the "anyContactEverSet" flag under the "addresses" node; once true, getContacts no
     * longer substitutes default contacts, even for an empty list.
     */
    private boolean anyContactEverSet;

    public boolean wasAnyContactEverSet() {
        return anyContactEverSet;
    }
	/**
	 * Instantiates a new event management settings.
	 * 
	 * @param settings the settings preferences node
	 */
	public EventManagementSettings(Preferences settings) {
		super();
	        // Every field is reset before the argument check, so a null node yields an instance
	        // with port 25, null strings, null contacts and the flag false.
	        smtpServer = null;
	        smtpPort = DEFAULT_SMTP_PORT;
	        fromAddress = null;
	        mailProps = null;
	        settingsNode = null;
	        consoleUri = null;
	        changeSubscriptionsUrl = null;
	        consoleTargetWindow = null;
	        fromName = null;
			contacts = null;
	        anyContactEverSet = false;
	        
			// A null node is only logged, not thrown; a later getContacts call on such an instance
			// returns the default contacts because the flag is false.
			if (settings == null) {
				LogFactory.getLogger().log(900, 200, CLASS_NAME, "ctor", IpdResources.get().getString("commonInvalidArgument", new String[] { "settings" }));		
				return;
			}
	        
			settingsNode = settings;
			build(settingsNode);
	}
	
	private void build(Preferences settings) {
		try {		
			// Missing keys become empty strings, except alertFromName, which stays null so
			// getFromAddress can tell that no sender was configured.
			consoleUri = settings.get("consoleUri", "");
			changeSubscriptionsUrl = settings.get("changeSubscriptionsUri", "");
			consoleTargetWindow = settings.get("consoleTargetWindow","");
			smtpServer = settings.get("smtpserver", "");
			// Preferences.getInt returns 25 both when the key is missing and when its stored text
			// is not an integer.
			smtpPort = settings.getInt("smtpport", DEFAULT_SMTP_PORT);
			fromName = settings.get("alertFromName", null);

            // node("addresses") creates the child if it does not exist yet, so reading never fails
            // for a missing address list.
            Preferences addressNode = settings.node("addresses");
            anyContactEverSet = addressNode.getBoolean("anyContactEverSet", false);
			buildContactList(addressNode);
			
		} catch (BackingStoreException bse) {
			// Fields read before the failure keep their values; the contact list may be left
			// empty, because it is created before childrenNames is called.
			LogFactory.getLogger().log(900, 200, CLASS_NAME, "build", IpdResources.get().getString("commonBackingStoreException"), bse);
		} catch (IllegalStateException ise) {
			LogFactory.getLogger().log(500, 100, CLASS_NAME, "build", IpdResources.get().getString("exceptionThrown", new String[] { ise.getMessage() }), ise);
		}
	}
	
	private void buildContactList(Preferences addressNode) throws BackingStoreException {
        // When a list already exists, each contact is destroyed before clearing, so a reload does
        // not keep stale ContactInfo objects; otherwise a new list is created.
        if (contacts != null) {
            Iterator it = contacts.iterator();
            while(it.hasNext()) {
            	ContactInfo contact = (ContactInfo) it.next();
            	contact.destroy();
            }
            contacts.clear();
        } else {
			contacts = new ArrayList<ContactInfo>();			
		}

		// Each child of "addresses" is one contact; children without an "email" key are skipped
		// without any log entry.
		String names[] = addressNode.childrenNames();
		Locale defaultLocale = Locale.getDefault();
			
		for (int i=0; i < names.length; i++) {				
			Preferences cur = addressNode.node(names[i]);
			String email = cur.get("email", null);

			if (email != null) {
				String sLocale = cur.get("locale", null);

				// A missing or blank locale falls back to the JVM default language, for example
				// "en" when the default locale is Locale.US.
				if ((sLocale == null) || (SharedUtils.trimUtil(sLocale).length() == 0)) {
					sLocale = defaultLocale.getLanguage();
				}

				contacts.add(new ContactInfo(email, sLocale));
			}
		}
	}
	
	public ArrayList<ContactInfo> getContacts() {
		// Defaults are used only while no contact was ever stored and the list is null or empty;
		// assigning them to the field makes later calls return that same list.
		if (!wasAnyContactEverSet()) {
			if (contacts == null || contacts.isEmpty()) {
				contacts = CustomEventHelper.getDefaultContacts();
			}
		}
		return contacts;
	}
	
	public String getConsoleUri() {
		return consoleUri;
	}
	
	/**
	 * Gets the SMTP port.
	 * 
	 * @return the SMTP service port
	 */
	public int getSmtpPort() {
		return smtpPort;
	}
	
	/**
	 * Gets the SMTP server.
	 * 
	 * @return the SMTP server name or IP address string
	 */
	public String getSmtpServer() {
		return smtpServer;
	}
	
	/**
	 * Gets the properties that can be used to initialize a mail session.
	 * 
	 * @param verifyServerReachable set to <code>true</code> to perform a check to ensure the mail server 
	 *                              address can be resolved, and <code>false</code> to skip this check
	 * 
	 * @return the mail properties, or an empty <code>Properties</code> object if no valid mail server exists in the event management settings
	 */	
	public Properties getMailProps(boolean verifyServerReachable) {
		mailProps = new Properties();		
		
		// A null or blank server yields empty properties, which callers treat as "no valid mail
		// configuration".
		if (smtpServer != null && SharedUtils.trimUtil(smtpServer).length() != 0) {
			try {			
				// Constructing InetSocketAddress attempts a host lookup, and isUnresolved reports
				// a failed lookup; with verification off, host and port are copied without any
				// check.
				if (verifyServerReachable) {			
					InetSocketAddress mailServerConn = new InetSocketAddress(smtpServer, smtpPort);
					if (mailServerConn.isUnresolved()) {
						// do nothing, so we return an empty Properties object (indicating invalid mail config)
						return mailProps;
					}
				} 

			} catch (IllegalArgumentException iae) {
				// fall back to the default SMTP port
				smtpPort = DEFAULT_SMTP_PORT;
				// Reached when the constructor rejected the port, e.g. a stored smtpport of 70000,
				// which lies outside 0..65535; the field is reset to 25 for good and the host is
				// checked again with that port.
				try {	
					InetSocketAddress mailServerConn = new InetSocketAddress(smtpServer, smtpPort);
	
					if (mailServerConn.isUnresolved()) {
						// do nothing, so we return an empty Properties object (indicating invalid mail config)
						return mailProps;
					}
					
				} catch (IllegalArgumentException invalid)	{
					// still could not get a good port
					return mailProps;
				}
			}

			// Standard JavaMail session keys; the port is stored as text, e.g. "25".
			mailProps.put("mail.smtp.host", smtpServer);
			mailProps.put("mail.smtp.port", "" + smtpPort);
		}

		return mailProps;
	}
	
	public InternetAddress getFromAddress() {
		if (fromAddress == null) {
			if (fromName != null) {
				try {
					fromAddress = new InternetAddress(fromName);
				} catch (AddressException e) {
					LogFactory.getLogger().log(900, 200, CLASS_NAME, "getFromAddress", IpdResources.get().getString("exceptionThrown", new String[] { e.getMessage() }), e);
				}				
			}
		}
		return fromAddress;
	}
	
	/**
	 * Problems are added to msgs in userlocale rather than thrown; keys of emails are addresses
	 * and values are locale strings for the test mails.
	 */
	public static void validateEmailData(ArrayList<String> msgs,
			                             String mailServer, 
			                             String mailPort, 
			                             Hashtable<String, String> emails, 
			                             Locale userlocale, 
			                             boolean sendTestEmail, 
			                             String fromAddress) {
				
        boolean mailServerTest = true;
        int smtpPort = -1;
        boolean mailServerGood = false;

		// validate the mailServer and mailPort first (so we don't try processing the
		// mail unless we know we have a mail server to send it to!)		
		if (mailServer == null || SharedUtils.trimUtil(mailServer).equals("")) {
			mailServerTest = false;
			LogFactory.getLogger().log(900, 100, CLASS_NAME, "validateEmailData", IpdResources.get().getString("alertNoMailServerProvided"));	
		}

		try {
			// A blank port silently disables the server check, while non-numeric text such as
			// "25a" also adds an invalid-port message.
			if (mailPort == null || SharedUtils.trimUtil(mailPort).equals("")) {
				mailServerTest = false;
				
			} else {
				smtpPort = Integer.parseInt(mailPort);
			}
		} catch (NumberFormatException nfe) {
			msgs.add(IpdResources.get().getString("alertInvalidMailServerPort", new String[] { mailPort }, userlocale));
			mailServerTest = false;
		}
		
		if (mailServerTest) {
			try {					
				// A port that parses but is out of range, such as "70000", is rejected here and
				// reported as invalid server data rather than as unreachable.
				InetSocketAddress mailServerConn = new InetSocketAddress(mailServer, smtpPort);
				
				if (mailServerConn.isUnresolved()) {
					msgs.add(IpdResources.get().getString("alertMailServerUnReachable", new String[] { mailServer + ":" + mailPort }, userlocale));				
				} else {
					mailServerGood = true;
				}

			} catch (IllegalArgumentException iae)	{
				msgs.add(IpdResources.get().getString("alertMailServerInvalidData", new String[] {mailServer, mailPort}, userlocale));	
				LogFactory.getLogger().exception(CLASS_NAME, "validateEmailData", iae);
			}		
		}
		
		Iterator<String> it = emails.keySet().iterator();
		// Test mails go out only when they were requested and the server resolved; a sender
		// address that will not parse also turns sending off.
		boolean sendIt = sendTestEmail && mailServerGood;
		InternetAddress from = null;
		
		
		if (sendIt) {
			try {
				from = new InternetAddress(fromAddress);
			} catch (AddressException ae) {
				msgs.add(IpdResources.get().getString("alertEmailAddressInvalid", new String[] { fromAddress }, userlocale));
				LogFactory.getLogger().exception(CLASS_NAME, "validateEmailData", ae);
				sendIt = false;
			}
		}
		// One "cannot test" message covers every reason sending was ruled out; addresses are still
		// validated below.
		if (sendTestEmail && !sendIt) {
			msgs.add(IpdResources.get().getString("alertCannotTestEmails", userlocale));		
		}
	
		while (it.hasNext()) {
			String e_mail = it.next();	
			InternetAddress testAddress = null;
			
			try {
				if (e_mail == null || SharedUtils.trimUtil(e_mail).equals("")) {	
					// this e-mail is empty, so don't validate, and don't try to send
					continue;
				}

				// Strict parsing applies stricter RFC 822 syntax checks; an invalid address adds a
				// message and moves on to the next key.
				testAddress = new InternetAddress(e_mail, true);
					
				if (sendIt) {
					try {						
						// Each contact gets its test mail in its own stored locale; a send failure
						// only reports that one address and the loop continues.
						Mailman.sendTestEmail(mailServer, mailPort, from, testAddress, SymptomUtils.getLocale(emails.get(e_mail), true));
					}
					catch (MessagingException me) {
						msgs.add(IpdResources.get().getString("alertErrorSendingTestEmail", new String[] { e_mail }, userlocale));
						LogFactory.getLogger().exception(CLASS_NAME, "validateEmailData", me);
					}	
				} 

			} catch (AddressException ae) {
				msgs.add(IpdResources.get().getString("alertEmailAddressInvalid", new String[] { e_mail }, userlocale));
				LogFactory.getLogger().exception(CLASS_NAME, "validateEmailData", ae);				
			}
			
		}
	}
	
	/**
	 * Null arguments leave the stored values untouched, while the address list is always replaced
	 * as a whole; errors go to msgs in the client's locale.
	 */
	public static void setEmailNotificationInfo(ArrayList<String> msgs, String solutionName, String consoleUrl, String changeSubscriptionsUrl, String consoleTargetWindow,   
			String mailServer, String mailPort, Hashtable<String, String> contacts, ITaskContext taskContext, String consoleHost, Preferences eventMgmtSettingsNode, String fromName) {

		try {
			// The host name is needed only to locate a node when no node is passed in.
			if (consoleHost == null) {
				consoleHost = taskContext.getServerHostname();
			}

			Preferences emailSettingsNode = eventMgmtSettingsNode;
	
			// The node path is ".../eventManagement/<solution>/<host>"; when both the node and
			// solutionName are null, nothing is written and nothing is reported.
			if (emailSettingsNode == null && solutionName != null) {
				Preferences preferencesNode = Preferences.systemRoot().node("/com/ibm/saf/server/solution/eventManagement");
				// the node name Mailman reads: a "/" in the solution name must not nest nodes
				Preferences solutionNode = preferencesNode.node(PrefsConstants.cleanSlashes(solutionName));
				emailSettingsNode = solutionNode.node(consoleHost);
			}

			if (emailSettingsNode != null) {
				if (consoleUrl != null) {
					emailSettingsNode.put("consoleUri", consoleUrl);
				}
				
				if (changeSubscriptionsUrl != null) {
					emailSettingsNode.put("changeSubscriptionsUri", changeSubscriptionsUrl);
				}
				
				if(consoleTargetWindow != null) {
					emailSettingsNode.put("consoleTargetWindow", consoleTargetWindow);
				}
				if (mailServer != null) {
					emailSettingsNode.put("smtpserver", mailServer);
				}
	
				// The stored port survives a blank or non-numeric mailPort; for example, with a
				// stored 2525 and mailPort "abc", the error is logged and 2525 is written back.
				int smtpPort = emailSettingsNode.getInt("smtpport", DEFAULT_SMTP_PORT);
					
				if (mailPort != null && !SharedUtils.trimUtil(mailPort).equals("")) {
					try {
						smtpPort = Integer.parseInt(mailPort);
					} catch (NumberFormatException nfe) {
						LogFactory.getLogger().exception(CLASS_NAME, "setEmailNotificationInfo", nfe);
					}
				}
				
				emailSettingsNode.putInt("smtpport", smtpPort);

				if (fromName != null) {
					emailSettingsNode.put("alertFromName", fromName);
				}

                Preferences addressNode = emailSettingsNode.node("addresses");

                String addressNodePath = addressNode.absolutePath();

                // Stored addresses are removed even when contacts is null, so passing null clears
                // the list but leaves the stored anyContactEverSet flag as it was.
                String names[] = addressNode.childrenNames();

                // drop all previously stored addresses before writing the new ones
                for (int i = 0; i < names.length; ++i) {
                    Preferences cur = addressNode.node(names[i]);
                    cur.removeNode();
                }

                if (contacts != null) {
                    boolean anyContactSet = false;
                    Iterator it = contacts.keySet().iterator();

                    while (it.hasNext()) {
                        String e_mail = (String) it.next();	
                        String locale = contacts.get(e_mail);

                        if ((e_mail == null) || SharedUtils.trimUtil(e_mail).equals("")) {
                            continue;
                        }

                        try {
                            if (e_mail != null && !SharedUtils.trimUtil(e_mail).equals("")) {
                                // Each address gets a fresh child node whose name comes from
                                // PrefsConstants.createUID, so keys from an earlier save are not
                                // reused.
                                String uid = PrefsConstants.createUID(addressNodePath);
                                Preferences cur = addressNode.node(uid);
                                cur.put("email", e_mail);
                                cur.put("locale", locale);
                                anyContactSet = true;
                            }
                        // try again for the next address from the collection if we hit a bad email
                        } catch (IllegalArgumentException iae) {
                            // Preferences.put throws IllegalArgumentException when the key or
                            // value exceeds the Preferences length limits; only that address is
                            // skipped.
                            msgs.add(IpdResources.get().getString("exceptionThrown", new String[] { "email = " + e_mail }, taskContext.getClientLocale()));
                            LogFactory.getLogger().log(900, 200, CLASS_NAME, "setEmailNotificationInfo", IpdResources.get().getString("exceptionThrown", new String[] { "email = " + e_mail }), iae);
                        }
                    }

                    // The flag is only ever set here, never cleared, so after one stored address
                    // getContacts stops offering default contacts for this node.
                    if (anyContactSet) {
                        addressNode.putBoolean("anyContactEverSet", true);
                    }
                }

                // Flushing persists the removals and additions; a BackingStoreException here
                // reaches msgs through the outer catch.
                addressNode.flush();

				emailSettingsNode.flush();
			}

		} catch (BackingStoreException bse) {
			msgs.add(IpdResources.get().getString("commonBackingStoreException", taskContext.getClientLocale()));
			LogFactory.getLogger().log(900, 200, CLASS_NAME, "setEmailNotificationInfo", IpdResources.get().getString("commonBackingStoreException"), bse);
		} catch (IllegalStateException ise) {
			// A removed node is only logged; unlike the other failures, it adds nothing to msgs.
			LogFactory.getLogger().log(500, 100, CLASS_NAME, "setEmailNotificationInfo", IpdResources.get().getString("exceptionThrown", new String[] { BaseAgent.getStackTrace(ise) }), ise);
		} catch (Throwable tbl) {
			msgs.add(IpdResources.get().getString("exceptionThrown", new String[] { BaseAgent.getStackTrace(tbl) }, taskContext.getClientLocale()));
			LogFactory.getLogger().log(900, 200, CLASS_NAME, "setEmailNotificationInfo", IpdResources.get().getString("exceptionThrown", new String[] { BaseAgent.getStackTrace(tbl) }), tbl);
		}
	}
	
	/**
	 * Contacts are destroyed and the list is emptied but kept; because anyContactEverSet is not
	 * reset, a later getContacts may refill it with defaults.
	 */
	public void destroy() {
		if (contacts != null) {
			Iterator it = contacts.iterator();
			while(it.hasNext()) {
				ContactInfo contact = (ContactInfo) it.next();
				contact.destroy();
			}
			contacts.clear();
		}
		
		fromAddress = null;

		if (mailProps != null) {
			mailProps.clear();
			mailProps = null;
		}

		settingsNode = null;
		smtpServer = null;
	}
		
	/**
	 * Sets the SMTP port.
	 * 
	 * @param smtpPort the new SMTP service port
	 */
	public void setSmtpPort(int smtpPort) {
		// Affects only later getMailProps results; the preferences node keeps its stored port.
		this.smtpPort = smtpPort;
	}
	
	/**
	 * Sets the SMTP server.
	 * 
	 * @param smtpServer the new SMTP server name or IP address
	 */
	public void setSmtpServer(String smtpServer) { 
		this.smtpServer = smtpServer;
	}
	
	public String getConsoleTargetWindow() {
		return consoleTargetWindow;
	}
	
	public void setConsoleTargetWindow(String consoleTargetWindow) {
		this.consoleTargetWindow = consoleTargetWindow;
	}

	/**
	 * Get the system wide email information.
	 * 
	 * @return the eventManagementSettings
	 */
	public static EventManagementSettings getSystemWideEmailSettings(String system) {
		EventManagementSettings eventManagementSettings = null;
		
		// A null or empty system name is read as "localhost".
		if (system == null || system.length() == 0) {
			system = "localhost";
		}
		
		try {
			// nodeExists is checked first so that a missing node is not created; in that case the
			// method returns null.
			if (Preferences.systemRoot().nodeExists("/com/ibm/saf/server/systemWideSettings/" + system)) {				
						
				Preferences systemSettingsNode = Preferences.systemRoot().node("/com/ibm/saf/server/systemWideSettings/" + system);
				eventManagementSettings = new EventManagementSettings(systemSettingsNode);
				// After a normal build the server is at least an empty string, so a node without
				// "smtpserver" still reaches the fallback through the empty-properties result.
				if(eventManagementSettings != null && eventManagementSettings.getSmtpServer() != null) {
					Properties mailProps = eventManagementSettings.getMailProps(true);
					if(mailProps == null || mailProps.isEmpty()) {
						SMTPSettings smtpSettings = CustomEventHelper.getSmtpSettings();
						if(smtpSettings != null) {
							// a port that is not given (0, SMTPSettings) is the SMTP default
							int smtpPort = (smtpSettings.getSmtpPort() > 0) ? smtpSettings.getSmtpPort() : DEFAULT_SMTP_PORT;
							eventManagementSettings.setSmtpPort(smtpPort);
							eventManagementSettings.setSmtpServer(smtpSettings.getSmtpHost());
							mailProps = eventManagementSettings.getMailProps(true);
							if (mailProps != null && !mailProps.isEmpty()) {
								// The fallback is persisted only when it resolves; otherwise the
								// instance keeps the fallback values in memory while the node
								// stays unchanged.
								systemSettingsNode.putInt("smtpport", smtpPort);
								systemSettingsNode.put("smtpserver", smtpSettings.getSmtpHost());
								systemSettingsNode.flush();
							}
						}
					}
				}
			}
		} catch (BackingStoreException bse) {
			LogFactory.getLogger().log(900, 200, CLASS_NAME, "getSystemWideEmailSettings", IpdResources.get().getString("commonBackingStoreException"), bse);
		}
		return eventManagementSettings;
	}
	
	public String getChangeSubscriptionsUrl() {
		return changeSubscriptionsUrl;
	}
	
	public void setChangeSubscriptionsUrl(String changeSubscriptionsUrl) {
		this.changeSubscriptionsUrl = changeSubscriptionsUrl;
	}
}
