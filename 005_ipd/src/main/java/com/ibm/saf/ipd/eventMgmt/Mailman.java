package com.ibm.saf.ipd.eventMgmt;

import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.ipd.SMTPSettings;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.PrefsConstants;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds alert notification emails, each with an html part and a plain-text part, and sends one
 * message per recipient. Recipients are batched by console URI and from address, taken from the
 * solution preferences or from system-wide settings.
 */
public class Mailman
{
	public static final String copyright0 =
		"Licensed Materials - Property of Example Corp";
	public static final String copyright1 = "5724-S81 ";

	public static final String copyright2 =
		"(C) Copyright Example Corp 2007 All Rights Reserved.";

	public static final String copyright3 =
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static String CLASS_NAME = Mailman.class.getCanonicalName();

	private final static String LAUNCH_ALERT_ID_PARAM = "&alertId=";

	private final static String LAUNCH_SOURCE_PARAM = "&source=email";

	private final static String EMAIL_HTML_HEADER = "<html><body><table CELLPADDING=\"0\" CELLSPACING=\"0\" BORDER=\"0\" WIDTH=\"100%\" bgcolor=\"#f5f6f4\"><TBODY><tr><td align=\"center\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"10\" width=\"800\">" +
			"<tbody>";
	private static final String BLUE_TITLE_ROW = "<tr><td valign=\"top\" align=\"left\"><table CELLPADDING=\"5\" CELLSPACING=\"0\" BORDER=\"0\" WIDTH=\"100%\">" +
			"<tr><td colspan=\"2\" bgcolor=\"#728fce\"><p style=\"font-size: 1.3em; color: white; font-weight: bold; font-family: sans-serif;\">{0}</p></td></tr>";
	private static final String PROBLEM_TITLE_ROW = "<tr style=\"font-family: sans-serif; font-weight: bold; color: {0};\"><td bgcolor=\"#FFFFFF\" colspan=\"2\" style=\"padding: 1em;\">{1}</td></tr>";
	private static final String TWO_COL_ENTRY_ROW = "<tr style=\"font-family: sans-serif; font-size: 0.8em;\" valign=\"top\"><td bgcolor=\"#FFFFFF\" style=\"padding-left: 2em;\" nowrap=\"nowrap\">{0}<BR/></td><td bgcolor=\"#FFFFFF\">{1}</td></tr>";
	private static final String INVESTIGATE_PROBLEM_LINK_ROW = "<tr style=\"font-family: sans-serif; font-weight: normal; font-size: 0.8em;\"><td bgcolor=\"#FFFFFF\" colspan=\"2\" style=\"padding: 1em;\">{0}<BR/></td></tr>";
    public static final String SINGLE_COL_ADDENDUM_ROW = "<tr style=\"font-family: sans-serif; font-weight: normal; font-size: 0.8em;\"><td bgcolor=\"#FFFFFF\" colspan=\"2\" style=\"padding: 1em;\">{0}</td></tr>";
    public static final String TWO_COL_ADDENDUM_ROW = "<tr style=\"font-family: sans-serif; font-size: 0.8em;\" valign=\"top\"><td bgcolor=\"#FFFFFF\" style=\"padding-left: 2em;\">{0}<BR/></td><td bgcolor=\"#FFFFFF\">{1}</td></tr>";
    private static final String PREP_FOR_FOOTER_PART = "</tbody></table></td></TR></TBODY></table><br/><BR/><table CELLPADDING=\"0\" CELLSPACING=\"0\" BORDER=\"0\" WIDTH=\"100%\"><TBODY>";
	private static final String FOOTER_ROW = "<tr><td bgcolor=\"#FFFFFF\" style=\"font-family: sans-serif; font-size: 0.8em; color: rgb(115, 124, 161);\">{0}</TD></TR>";
	private static final String EMAIL_HTML_CLOSE = "<tr><td bgcolor=\"#FFFFFF\" style=\"font-family: sans-serif; font-size: 0.8em; color: rgb(115, 124, 161);\"></TD></TR></TBODY></TABLE></td></TR></TBODY></table></body></html>";
	
	
	/**
	 * Sends an alert on Solutions
	 */
	public static void sendAlert(
			Alert alert)
	{
		if (alert == null)
		{
			// Construct message: Standard problem preamble + alertInvalid message
			LogFactory.getLogger().log(
					900,
					200,
					CLASS_NAME,
					"sendAlert",
					IpdResources.get().getString(
							"alertInvalid",
							new String[] {"alert = null"}));
			return;
		}

		// NOTE:  This must change if the definition of severity changes to make low = important
		if (alert.getSeverity() < 30)
		{
			// Alerts below severity 30 are logged and never mailed. The "30" passed to the message
			// must track the comparison above.
			LogFactory.getLogger()
					.log(
							800,
							100,
							CLASS_NAME,
							"sendAlert",
							IpdResources.get().getString(
									"alertNotificationNotSent",
									new String[] {
									alert.toString(),
									"" + alert.getSeverity(),
									"30"}));
			return;
		}

		// Find solutions with properties that point to affected systems
		List<String> affectedSolutions = alert.getAffectedSolutions();
		// With no affected solutions nothing is sent, not even through system-wide settings.
		if (affectedSolutions == null || affectedSolutions.isEmpty())
		{
			// Construct message: Standard problem preamble + alertInvalid message
			LogFactory.getLogger().log(
					900,
					200,
					CLASS_NAME,
					"sendAlert",
					IpdResources.get().getString(
							"alertInvalid",
							new String[] {"affectedSolutions = null"}));
			return;
		}

		// Find configured Prefernce settings from the System Node
		try
		{
			// Create ArrayList of email configurations
			Preferences systemNode = Preferences.systemRoot();
			// Each affected solution has a node under this path. Each child of that node is one
			// EventManagementSettings configuration.
			Preferences serverNode = systemNode.node("/com/ibm/saf/server/solution/eventManagement");
			ArrayList<EventManagementSettings> settingsList = new ArrayList<EventManagementSettings>();
			Iterator<String> nodeNameIter = affectedSolutions.iterator();
			while (nodeNameIter.hasNext())
			{
				String nodeName = nodeNameIter.next();
				// Preferences.node creates a missing node, so an unknown solution yields no
				// children rather than an error. A bad name only skips that solution. A
				// BackingStoreException aborts the whole send, including settings already
				// gathered.
				try
				{
					// Get the solution node
					Preferences solutionNode = serverNode.node(PrefsConstants.cleanSlashes(nodeName));
					// Check if there are any children
					String[] solutionNodeChildren = solutionNode.childrenNames();
					for (int i = 0; i < solutionNodeChildren.length; i++)
					{
						// Get the sub-node
						Preferences child = solutionNode.node(solutionNodeChildren[i]);

						// Construct EventManagementSettings and add into the list
						EventManagementSettings settings = new EventManagementSettings(child);
						settingsList.add(settings);
					}
				} catch (IllegalArgumentException e)
				{
					// Construct message: Standard problem preamble + commonInvalidArgument message
					LogFactory.getLogger().log(
							900,
							200,
							CLASS_NAME,
							"sendAlert",
							IpdResources.get().getString(
									"commonInvalidArgument",
									new String[] {"nodeName: " + nodeName}),
							e);
				}
			}

			// Call sendAlert to perform the actual email-sending logic
			sendAlerts(
					alert,
					settingsList);

		} catch (BackingStoreException bse)
		{
			// Construct message: Standard problem preamble + commonBackingStoreException
			LogFactory.getLogger().log(
					900,
					200,
					CLASS_NAME,
					"sendAlert",
					IpdResources.get().getString(
							"commonBackingStoreException"),
					bse);
		}
	}

	/**
	 * Sends an alert on Solutions
     *
	 * @param alert
	 * @param settingsList
	 */
	private static void sendAlerts(
			Alert alert,
			ArrayList<EventManagementSettings> settingsList)
	{
		// Keyed by email address, so the same address across several settings gets one message.
		// The locale from the last settings entry seen for it wins.
		HashMap<String, Locale> addresses = new HashMap<String, Locale>();
		Properties mailProps = null;
		InternetAddress fromAddress = null;
		String consoleUri = null;
		String changeSubscriptionsUrl = null;
		String consoleTargetWindow = null;
		
		// Combine all mail settings
		List <ContactInfo> contacts = null;		
		
		// The system-wide settings for localhost are used only when no solution node had any
		// configuration children.
		if (settingsList == null || settingsList.isEmpty())
		{
			// Check if there are system-wide settings
			EventManagementSettings systemWideSettings =
				EventManagementSettings.getSystemWideEmailSettings("localhost");
			if (systemWideSettings != null)
			{
				if (settingsList == null)
					settingsList = new ArrayList<EventManagementSettings>(1);
				settingsList.add(systemWideSettings);
			}
			else // no settings found
			{
				return;
			}
		}

		// Batching rule: the first entry fixes the console URI, from address and mail properties
		// for this batch. Matching entries only add recipients, and the rest go to a recursive
		// call. Index 0 is never deferred, so each recursion gets a strictly shorter list and
		// ends.
		int numSettings = settingsList.size();
		
		// Use the settings from the first list entry for this batch of emails
		EventManagementSettings settings = (settingsList.get(0));
		
		// Create variable to hold second or later settings that don't match the first one			
		ArrayList<EventManagementSettings> savedSettingsList = null;

		// Initialize our overall variables with the settings from the first one
		mailProps = settings.getMailProps(true);
		fromAddress = settings.getFromAddress();
		consoleUri = settings.getConsoleUri();
		changeSubscriptionsUrl = settings.getChangeSubscriptionsUrl();
		consoleTargetWindow = settings.getConsoleTargetWindow();
		contacts = settings.getContacts();
		if (contacts != null)
		{								
			int numContacts = contacts.size();
			for (int i = 0; i < numContacts; i++)
			{
				ContactInfo nextInfo = contacts.get(i);
				addresses.put(nextInfo.getEmail(), nextInfo.getLocale());
			}
		}
		
		// Process the other ones
		for (int i = 1; i < numSettings; i++)
		{
			settings = settingsList.get(i);
			// If the *first* consoleUri's match, continue
			if (consoleUri.equals(settings.getConsoleUri()) &&
				(fromAddress == null || fromAddress.equals(settings.getFromAddress())))
			{
				// Urls and target window ignored, they should match
				// Note that mailProps can be optional if there is a system-wide setting
				// Add to the address hashmap
				contacts = settings.getContacts();
				if (contacts != null)
				{								
					int numContacts = contacts.size();
					for (int j = 0; j < numContacts; j++)
					{
						ContactInfo nextInfo = contacts.get(j);
						addresses.put(nextInfo.getEmail(), nextInfo.getLocale());
					}
				}
				// check for other args that might be different in case one of the other settings
				// had it set even though the first one didn't
				if (mailProps == null || mailProps.isEmpty())
				{
					mailProps = settings.getMailProps(true);
				}
				if (fromAddress == null || fromAddress.equals(""))
				{
					fromAddress = settings.getFromAddress();
				}
			}
			else	// No match
			{
				// If a set of settings that don't match is found, save them for later processing
				if (savedSettingsList == null)
					savedSettingsList = new ArrayList<EventManagementSettings>();
				savedSettingsList.add(settings);
			}
		}	// at this point, all the ones to send to this server had been added. The savedSettingsList
		// contains all settings that didn't match the consoleUri. Process those after this pass.
		
		// make sure a default fromAddress is used
		if (fromAddress == null || fromAddress.equals(""))
		{
			// create default from address "saf-alerts@" followed by the localhost name
			try
			{
				InetAddress localhost;
				localhost = InetAddress.getLocalHost();
				String hostname = localhost.getHostName();
				fromAddress = new InternetAddress(
					"saf-alerts@" +
					hostname);
			} catch (Exception e)
			{
				LogFactory.getLogger().exception(
						CLASS_NAME,
						"sendAlerts",
						e);
			}
		}

		// Check mailProps to be filled out, if not, we will check if there is sys wide settings
		if (mailProps == null || mailProps.isEmpty())
		{
			// If the mail properties are missing, get the system-wide settings
			SMTPSettings smtpSettings =
				CustomEventHelper.getSmtpSettings();
			if (smtpSettings != null)
			{
				// The SMTP fallback is written into the first settings object of this batch and
				// the mail properties are rebuilt from it. An empty host becomes localhost, and a
				// port that is not given (0, SMTPSettings) or negative becomes 25.
				settings = settingsList.get(0);
				String smtpHost = smtpSettings.getSmtpHost();
				if (smtpHost == null || smtpHost.equals(""))
					smtpHost = "localhost";
				int smtpPort = smtpSettings.getSmtpPort();
				if (smtpPort <= 0)
					smtpPort = EventManagementSettings.DEFAULT_SMTP_PORT;
				settings.setSmtpServer(smtpHost);
				settings.setSmtpPort(smtpPort);
				mailProps = settings.getMailProps(true);
			}
		}

		// if there is still no mailProps, or no mail destinations, error out.
		if (mailProps == null || mailProps.isEmpty())
		{
			LogFactory.getLogger().log(
					900,
					200,
					CLASS_NAME,
					"sendAlert",
					IpdResources.get().getString(
							"alertMissingConfig",
							new String[] {"mailProps = null"}));
		}									
		else
		{
			if (addresses.isEmpty())
			{
				// Construct message: Standard problem preamble + alertMissingConfig message				
				LogFactory.getLogger().log(
					900,
					200,
					CLASS_NAME,
					"sendAlert",
					IpdResources.get().getString(
							"alertMissingConfig",
							new String[] {"addresses = null"}));
			}
			else if (fromAddress == null)
			{
				// Construct message: Standard problem preamble + alertMissingConfig message				
				LogFactory.getLogger().log(
					900,
					200,
					CLASS_NAME,
					"sendAlert",
					IpdResources.get().getString(
							"alertMissingConfig",
							new String[] {"fromAddress = null"}));
			}
			else
			{
				// Create the mail session from the properties
				Session mailSession = Session.getInstance(mailProps);
	
				// A malformed recipient address is logged and skipped; the other recipients in
				// this batch are still mailed.
				// Send email here
				Set<String> emailAddresses = addresses.keySet();
				for (Iterator<String> iter2 = emailAddresses.iterator(); iter2.hasNext();)
				{
					String nextEmail = iter2.next();
					InternetAddress toAddress;
	
					try
					{
						toAddress = new InternetAddress(nextEmail);
					} catch (AddressException e)
					{
						LogFactory.getLogger().exception(
								CLASS_NAME,
								"sendAlert",
								e);
						continue;
					}
					Locale recipientLocale = addresses.get(nextEmail);
					// Send failures are caught per message inside this call, so one failed
					// send does not stop the remaining recipients.
					sendAlert(
							alert,
							mailSession,
							fromAddress,
							toAddress,
				            recipientLocale,
							consoleUri,
							changeSubscriptionsUrl,
							consoleTargetWindow);
				}
			}
		}

		// Settings whose console URI or from address did not match the first entry are sent as a
		// separate batch.
		if (savedSettingsList != null && !savedSettingsList.isEmpty())
		{
			// Process the settings that did not match this batch
			sendAlerts(
					alert,
					savedSettingsList);
		}
	}

	/**
	 * @param alert
	 * @param mailSession
	 * @param fromAddress
	 * @param toAddress
	 * @param locale
	 * @param consoleUri
	 * @param changeSubscriptionsUri
	 * @param consoleTargetWindow
	 */
	private static void sendAlert(
										Alert alert, 
										Session mailSession,
										InternetAddress fromAddress,
										InternetAddress toAddress,
			                            Locale locale,
										String consoleUri,
										String changeSubscriptionsUri,
										String consoleTargetWindow)
	{
		// One message per recipient, so subject and body are in that recipient's locale.
		MimeMessage msg = new MimeMessage(mailSession);

		try
		{
			// Fill out address info
			msg.setFrom(fromAddress);
			msg.setRecipient(
					Message.RecipientType.TO,
					toAddress);

			msg.setSubject(IpdResources.get().getString(
					"alertCaption",
					new String[] {alert.getDisplayName(locale)},
					locale),
					"UTF-8");

			// Set up a container for plain and html content to display. The least prefered content is set
			// as part 0 (text/plain) and the most prefered is part 1/last-part (text/html), as clients show
			// the last part they can. In the end the mime type will display the one the user wants (html)
			// and the text content for all other users.
			Multipart mp = new MimeMultipart("alternative");
			
			String priorText = generateText(alert, locale, consoleUri, changeSubscriptionsUri);
			
			BodyPart bp = new MimeBodyPart();
			bp.setContent(priorText, "text/plain; charset=UTF-8");
			
			BodyPart bp2 = new MimeBodyPart();
			String addendum = null;
			String solution = alert.getSolution(locale);
			if (solution != null)
			{
				// The addendum exists only when the alert has solution text for this locale. It is
				// appended as html after the detail rows.
				addendum = "<p>" + solution + "</p>";
			}
			// Email always includes the problem name row and the subscription note.
			String html = generateHtmlText(alert, locale, consoleUri, changeSubscriptionsUri, consoleTargetWindow, addendum, true, true);
			bp2.setContent(html, "text/html; charset=UTF-8");
			
			// The explicit indices put plain text at position 0 and html at position 1.
			mp.addBodyPart(bp, 0);
			mp.addBodyPart(bp2, 1);			
			
			msg.setContent(mp);
			
			Transport.send(msg);
			
		} catch (AddressException e)
		{
			LogFactory.getLogger().exception(CLASS_NAME, "sendAlert", e);
		} catch (MessagingException e)
		{
			LogFactory.getLogger().exception(CLASS_NAME, "sendAlert", e);
		}
	}

	/**
	 * We do our best to show the associated content in html in addition to installing plain-text alt portions.
	 * 
	 * @param alert
	 * @param locale
	 * @param consoleURI The URI of the Solution console, null or the empty string means do not include launch link
	 * @param changeSubscriptionsUrl
	 * @param consoleTargetWindow The name of the target window for launching the console (can be null)
	 * @return the html text of the alert
	 */
	public static String generateHtmlText(
		Alert alert,
        Locale locale,
		String consoleURI,
		String changeSubscriptionsUrl,
		String consoleTargetWindow,
		String addendum,
		boolean includeName)
	{
		// This overload always includes the subscription note.
		return generateHtmlText(alert, locale, consoleURI, changeSubscriptionsUrl, consoleTargetWindow, addendum, includeName, true);
	}
	
	/**
	 * @param alert
	 * @param locale
	 * @param consoleURI The URI of the Solution console, null or the empty string means do not include launch link
	 * @param changeSubscriptionsUrl
	 * @param consoleTargetWindow The name of the target window for launching the console (can be null)
	 * @param addendum Optional html appended after the alert details.  Set to null if not needed.
	 * @return the html text of the alert
	 */
	public static String generateHtmlText(
	Alert alert,
    Locale locale,
	String consoleURI,
	String changeSubscriptionsUrl,
	String consoleTargetWindow,
	String addendum,
	boolean includeName,
	boolean includeSubscriptionNote)
	{
		// Severity 50 and above is red, and below 50 is goldenrod. Emails are only sent from 30
		// up, so an emailed alert at 40 shows goldenrod and one at 50 shows red.
		String color = "red";
		if (alert.getSeverity() < 50)
		{
			// Warning (ie: moderate) severity
			color = "goldenrod";
		}

		StringBuilder html = new StringBuilder();		
		html.append(Mailman.EMAIL_HTML_HEADER);		
		
		
		// Determine the Console name
		if (locale == null)			
			locale = Locale.getDefault();		
		String consoleName = CustomEventHelper.getConsoleDisplayName(locale);
		if (consoleName == null)
			consoleName = IpdResources.get().getString("alertDefaultConsoleName", locale);
		// One argument array is reused for every row, and each row sets only the slots its
		// template reads. The templates must contain no single quotes or braces, because
		// MessageFormat treats them as quoting and placeholders.
		Object[] args = new Object[] {"", ""};		
		
		args[0] = consoleName;		
		html.append(MessageFormat.format(Mailman.BLUE_TITLE_ROW, args));
		
		// Name
		if (includeName)
		{
			args[0] = color;
			args[1] = escapeHtml(alert.getDisplayName(locale));
			html.append(MessageFormat.format(Mailman.PROBLEM_TITLE_ROW, args));
		}		
		// Description
		args[0] = IpdResources.get().getString("alertDescription", locale);
		args[1] = escapeHtml(alert.getDescription(locale));		
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));
        
		// Severity
		args[0] = IpdResources.get().getString("alertSeverity", locale);
		args[1] = escapeHtml(alert.getSeverity(locale));		
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));		
        
		// Time
		args[0] = IpdResources.get().getString("alertTime", locale);
		// The latest occurrence is taken as milliseconds since the epoch, which is what Date(long)
		// expects.
		Date time = new Date(alert.getLatestOccurrence());
		DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.LONG,
				DateFormat.LONG,
				locale);
		args[1] = df.format(time);		
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));
        						
		// History
		args[0] = IpdResources.get().getString("alertHistory", locale); 
		args[1] = escapeHtml(alert.getRecurringHistoryString(locale));		
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));
		
		// Affected Solutions
		args[0] = IpdResources.get().getString(
                "alertAffectedSolutions", locale);
		args[1] = escapeHtml(alert.getAffectedSolutions(locale));		
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));				
        
		// Affected Resources
		args[0] = IpdResources.get().getString("alertAffectedResources", locale);
		args[1] = escapeHtml(alert.getAffectedResources(locale));
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));		
		
		// Affected System
		args[0] = IpdResources.get().getString("alertAffectedSystem", locale);				
		args[1] = escapeHtml(alert.getAffectedSystem());
		html.append(MessageFormat.format(Mailman.TWO_COL_ENTRY_ROW, args));
		
		// Link to launch external console for more details
		String launchURL = getLaunchURL(alert.getAlertUid(), consoleURI);
		if(!launchURL.equals(""))
        {
            // create a substring as the link text
            StringBuilder link = new StringBuilder(
                "<a href = '" + launchURL + "'");
            
            if (consoleTargetWindow != null && !consoleTargetWindow.equals(""))
                link.append(" target = '" + consoleTargetWindow + "'");
            
            link.append(">");
            link.append(IpdResources.get().getString("alertInvestigateProblemText", locale));
            link.append("</a>");

			// alertLinkText receives the console name and the finished anchor.
			// INVESTIGATE_PROBLEM_LINK_ROW reads only {0}.
			args[0] = IpdResources.get().getString("alertLinkText",
			        new String[] {consoleName, link.toString()}, locale);			
			args[1] = "";			
			html.append(MessageFormat.format(Mailman.INVESTIGATE_PROBLEM_LINK_ROW, args));
		}
		
		if (addendum != null)
		{
			html.append(addendum);
		}
						
		// Closes the detail tables and opens the footer table. EMAIL_HTML_CLOSE then closes the
		// footer and outer tables, so every path must append both exactly once, in this order.
		html.append(Mailman.PREP_FOR_FOOTER_PART);
		
		// Link to change subscriptions
		
		if (includeSubscriptionNote)
		{
			// In html, the first subscription sentence is controlled by includeSubscriptionNote,
			// independently of the subscription URL.
			args[0] = IpdResources.get().getString("alertSubscriptionText1", locale);			
			html.append(MessageFormat.format(Mailman.FOOTER_ROW, args));
		}
		if (changeSubscriptionsUrl != null && changeSubscriptionsUrl.length() > 0)
		{
            StringBuilder link = new StringBuilder(
                "<a href = '" + changeSubscriptionsUrl + "'");
            
            if (consoleTargetWindow != null && !consoleTargetWindow.equals(""))
                link.append(" target = '" + consoleTargetWindow + "'");
            
            link.append(">");
            link.append(IpdResources.get().getString("alertSubscriptionLinkText", locale));
            link.append("</a>");
            
            args[0] = IpdResources.get().getString(
                "alertSubscriptionText2", new String[] {link.toString()}, locale);
			html.append(MessageFormat.format(Mailman.FOOTER_ROW, args));
		}                                                      		
		
		html.append(Mailman.EMAIL_HTML_CLOSE);		
		return html.toString();			
	}	
	
	
	/**
	 * 
	 * @param alert
	 * @param locale
	 * @param consoleURI The URI of the Solution console, null or the empty string means do not include launch link
	 * @param changeSubscriptionsUrl
	 * @return the plain text of the alert
	 */
	private static String generateText(				
										Alert alert, 
			                            Locale locale,
			                            String consoleURI,
										String changeSubscriptionsUrl)
	{
		StringBuilder builder = new StringBuilder();

		if (locale == null)			
			locale = Locale.getDefault();
		
		builder.append(alert.getDisplayName(locale)
			+ "\n\n");		
		
		String descripTag = IpdResources.get().getString(
				"alertDescription", locale);
		String sevTag = IpdResources.get().getString(
				"alertSeverity", locale);
		String timeTag = IpdResources.get().getString(
				"alertTime", locale);
		String historyTag = IpdResources.get().getString(
				"alertHistory", locale); 
		String affectedSolutionsTag = IpdResources.get().getString(
				"alertAffectedSolutions", locale);
		String affectedResourcesTag = IpdResources.get().getString(
				"alertAffectedResources", locale);
		String affectedSystemTag = IpdResources.get().getString(
                "alertAffectedSystem", locale);
		
		// The label column is as wide as the longest localized tag plus 2. For example, a
		// 12-character longest tag gives 14, so a 4-character tag is padded with 10 spaces.
		int maxLength = descripTag.length();
		maxLength = Math.max(maxLength, sevTag.length());
		maxLength = Math.max(maxLength, timeTag.length());
		maxLength = Math.max(maxLength, historyTag.length());
		maxLength = Math.max(maxLength, affectedSolutionsTag.length());
		maxLength = Math.max(maxLength, descripTag.length());
		maxLength = Math.max(maxLength, affectedResourcesTag.length());
        maxLength = Math.max(maxLength, affectedSystemTag.length());
		
		// Add 2 so we can have a minimum of 2 spaces after the longest
		maxLength += 2;
		
		// Construct text for the description value
		
		builder.append(adjustText(descripTag, maxLength)
				+ alert.getDescription(locale) + "\n");
		
		// Construct text for the severity value
		
		builder.append(adjustText(sevTag, maxLength) + alert.getSeverity(locale) + "\n");
		
		// Construct text for the time value
		
		Date time = new Date(alert.getLatestOccurrence());
		DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.LONG,
				DateFormat.LONG,
				locale);		

		builder.append(adjustText(timeTag, maxLength) + df.format(time) + "\n");

		// Construct text for the history value

		builder.append(adjustText(historyTag, maxLength) + alert.getRecurringHistoryString(locale) + "\n");
				
		// Construct text for the affectedSolutions value
		
		builder.append(adjustText(affectedSolutionsTag, maxLength));
		builder.append(alert.getAffectedSolutions(locale) + "\n");

		// Construct text for the affectedResources value
        
        builder.append(adjustText(affectedResourcesTag, maxLength));
        builder.append(alert.getAffectedResources(locale) + "\n");
        
        // Construct text for the affectedSystem value
        builder.append(adjustText(affectedSystemTag, maxLength));
        builder.append(alert.getAffectedSystem() + "\n\n");			
		
		String launchURL = getLaunchURL(alert.getAlertUid(), consoleURI);
		// The plain-text body carries the bare launch URL in place of an anchor.
		if(!launchURL.equals(""))
        {
            String consoleName = CustomEventHelper.getConsoleDisplayName(locale);
	    if (consoleName == null)
	    {
		consoleName = IpdResources.get().getString(
			"alertDefaultConsoleName", locale);
	    } 
            builder.append(
            		IpdResources.get().getString("alertLinkText",
            		new String[] {consoleName, launchURL}, locale));
			builder.append("\n\n");
        }
		
		// Message explaining how to change subscriptions, if any
		if (changeSubscriptionsUrl != null && changeSubscriptionsUrl.length() > 0)
		{
			builder.append(IpdResources.get().getString(
					"alertSubscriptionText1", locale));
			builder.append("\n\n");
			
			builder.append(
				IpdResources.get().getString("alertSubscriptionText2",
							new String[] {changeSubscriptionsUrl}, locale));
		}
		
		return builder.toString();
	}
	
	/**
	 * Encodes a plain text value for inclusion in html content.
	 * 
	 * @param value
	 * @return the encoded text, or null if value is null
	 */
	private static String escapeHtml(Object value)
	{
		// A null value stays null, and MessageFormat then renders it as the text "null".
		if (value == null)
			return null;
		String text = value.toString();
		StringBuilder out = new StringBuilder(text.length());
		// A single pass over the characters means output entities are never escaped twice.
		// Entities already in the input are escaped again, so "&amp;" becomes "&amp;amp;".
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Pads the string with spaces up to maxLength.
	 * 
	 * @param inString
	 * @param maxLength
	 * @return outString
	 */
	private static String adjustText(
	                                 String inString,
	                                 int maxLength)
	{
		// When the tag is already at or past maxLength, spacesToAdd is zero or negative and the
		// tag is returned unpadded.
		int spacesToAdd = maxLength - inString.length();
		StringBuilder output = new StringBuilder(inString);
		for (int i = 0; i < spacesToAdd; i++)
			output.append(" ");
		return output.toString();
	}

    /**
     * The format of this URL may change over time and therefore should be obtained from here for external use.
     * 
     * @param alertUID
     *            The internal system alert identifier
     * @param consoleURI
     *            The URI of the external console
     * 
     * @return The URL string which launches the console for the specified Alert, or the empty string if the
     *         console URI is missing
     */
    public static String getLaunchURL(
                                      int alertUID,
                                      String consoleURI)
    {
        // The parameters start with '&', so the console URI must already carry a query part. For
        // example, alert 42 gives consoleURI + "&alertId=42&source=email".
        String url = "";
        if (!(consoleURI == null || consoleURI.equals("")) )
        {
            url = consoleURI + LAUNCH_ALERT_ID_PARAM + alertUID + LAUNCH_SOURCE_PARAM;
        }                
        return url;
    }
	
	/**
	 * Sends a test email message to the recipient
	 * 
	 * @param mailServer
	 * @param mailPort
	 * @param from
	 * @param recipient
	 * @param locale
	 */
	public static void sendTestEmail(
										String mailServer, 
										String mailPort,
					                    InternetAddress from,
										InternetAddress recipient, 
					                    Locale locale) throws MessagingException
	{		
		// Uses only the given server and port, not stored settings or system-wide SMTP settings.
		// Unlike sendAlert, failures propagate to the caller.
		Properties props = new Properties();
		
		// Fill out properties
		props.put("mail.smtp.host", mailServer);
		props.put("mail.smtp.port", mailPort);

		// Create the Session
		Session mailSession = Session.getInstance(props);							
		
		// Construct the Mime message to be sent
		MimeMessage msg = new MimeMessage(mailSession);

		// Fill out address info
		msg.setFrom(from);
		msg.setRecipient(Message.RecipientType.TO, recipient);		
		// Note: The subject line and text are in the locale of the recipient
		msg.setSubject(
					   IpdResources.get().getString(
							   		"alertTestEmailSubject", locale),
							   		"UTF-8");
		msg.setText(
					IpdResources.get().getString(
							"alertTestEmailMessage", locale), "UTF-8");
					
		Transport.send(msg);			
	}	
}
