/*
 * Sends problem alerts through a GreenMail SMTP server on a free loopback port and checks who
 * receives them and with which subject. setUp copies the sample catalogs beside the root
 * directory, imports the English one, starts the server and stores system-wide contacts through
 * save. Each test then raises an event with event, which ProcessEventTask matches against the
 * catalog, and reads what arrived with received. The server and the preferences are shared by
 * every test, so purge empties the mailboxes first, and the port-25 test puts back the system-wide
 * host and port it changes.
 */
package com.ibm.saf.ipd.eventMgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ibm.saf.ipd.BaseEventHandler;
import com.ibm.saf.ipd.CustomEventHelper;
import com.ibm.saf.ipd.IPDStore;
import com.ibm.saf.ipd.ProcessEventTask;
import com.ibm.saf.ipd.SMTPSettings;
import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alert mail through a GreenMail SMTP server on 127.0.0.1: events matched against the sample
 * catalog, with settings written by EventManagementSettings into the system preferences.
 */
public class MailTest {

	/**
	 * Preference path of the system-wide settings; save writes under its "/localhost" child, and
	 * tearDown removes the whole node.
	 */
	private static final String SYSTEM_WIDE = "/com/ibm/saf/server/systemWideSettings";
	/**
	 * Node of the per-solution settings, removed in tearDown so solution contacts stored here do
	 * not survive the run.
	 */
	private static final String SOLUTIONS = "/com/ibm/saf/server/solution/eventManagement";
	private static GreenMail smtp;
	/**
	 * Kept as text because save and the stored settings take the port as a string.
	 */
	private static String port;
	/**
	 * File URL of the imported catalog; the same string is given to importCatalog and to
	 * removeCatalog.
	 */
	private static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		// Makes the directory under the system-preferences root named by
		// java.util.prefs.systemRoot, so the system preferences have somewhere to be written.
		new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
		new File(System.getProperty("com.ibm.saf.rootDirectory"), "Log").mkdirs();
		// The catalog goes in a "catalogs" directory one level above the root directory.
		File catalog = new File(System.getProperty("com.ibm.saf.rootDirectory"), "../catalogs/sample.symptom");
		catalog.getParentFile().mkdirs();
		// The French file is only copied, not imported; it sits next to the English one under the
		// same base name with an "_fr" suffix.
		for (String name : new String[] { "sample.symptom", "sample_fr.symptom" }) {
			InputStream in = MailTest.class.getResourceAsStream("/com/ibm/saf/ipd/" + name);
			// REPLACE_EXISTING lets a rerun overwrite copies left by an earlier run.
			Files.copy(in, new File(catalog.getParentFile(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		}
		// The canonical form resolves the "..", so import and removal use one identical URL.
		url = catalog.getCanonicalFile().toURI().toString();
		SymptomCatalog.importCatalog(ServerUtils.getDocRoot(), url, url, new ArrayList<String>(), false, Locale.ENGLISH);

		// freePort binds port 0 so the system picks an unused port, closes the socket and returns
		// that number.
		port = "" + freePort();
		// Bound to loopback only, for SMTP alone.
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(port), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// the system-wide settings: a French and an English contact
		save(null, "127.0.0.1", port, "ops@example.com", "fr", "dev@example.com", "en");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		smtp.stop();
		Preferences.systemRoot().node(SYSTEM_WIDE).removeNode();
		Preferences.systemRoot().node(SOLUTIONS).removeNode();
		SymptomCatalog.removeCatalog(ServerUtils.getDocRoot(), url, Locale.ENGLISH);
		IPDStore.shutdownDerby();
	}

	@Before
	public void purge() throws Exception {
		// Without this, received would also count mails left by earlier tests, and its count check
		// would fail.
		smtp.purgeEmailFromAllMailboxes();
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** EventManagementSettings writes the settings of a solution, or the system-wide ones (null) */
	private static void save(String solution, String host, String port, String... contacts) {
		// Contacts come in pairs of address and locale; an odd count throws
		// ArrayIndexOutOfBoundsException at contacts[i + 1], and a repeated address keeps the last
		// locale.
		Hashtable<String, String> map = new Hashtable<String, String>();
		for (int i = 0; i < contacts.length; i += 2) {
			map.put(contacts[i], contacts[i + 1]);
		}
		// System-wide settings (solution null) are given their node under SYSTEM_WIDE/localhost;
		// for a solution the node argument is null.
		Preferences node = (solution == null) ? Preferences.systemRoot().node(SYSTEM_WIDE + "/localhost") : null;
		ArrayList<String> msgs = new ArrayList<String>();
		EventManagementSettings.setEmailNotificationInfo(msgs, solution, "", "", "", host, port, map, null, "localhost", node, "saf@localhost");
		// Any message from the setter fails the test; the malformed-address test relies on storing
		// accepting "bad address" without a message.
		assertEquals("[]", msgs.toString());
	}

	private static void event(String solution) throws Exception {
		Properties ext = new Properties();
		// The solution name travels in the event's IRUMiddlewareIdentifier property.
		ext.setProperty("IRUMiddlewareIdentifier", solution);
		ProcessEventTask.processEvent(ProcessEventTask.createEvent("java.lang.OutOfMemoryError", "sampleKey", "sampleKey", "localhost", ext, null));
	}

	/** @return recipient -> subject of the mails received */
	private static HashMap<String, String> received(GreenMail server, int count) throws Exception {
		// Waits up to 5000 ms for count mails but does not fail on timeout; the assertion below
		// does.
		server.waitForIncomingEmail(5000, count);
		HashMap<String, String> mails = new HashMap<String, String>();
		// The map keeps one subject per first recipient, so two mails to one address overwrite
		// each other; the count check therefore uses the raw message array.
		for (MimeMessage m : server.getReceivedMessages()) {
			mails.put(m.getAllRecipients()[0].toString(), m.getSubject());
		}
		assertEquals(mails.toString(), count, server.getReceivedMessages().length);
		return mails;
	}

	@Test
	public void eventWithoutSolutionSettingsMailsEachSystemWideContactInItsLocale() throws Exception {
		// plainSolution has no stored settings, so the two system-wide contacts from setUp are
		// mailed, one in French and one in English.
		event("plainSolution");
		HashMap<String, String> mails = received(smtp, 2);
		assertEquals("Problem alert: M\u00e9moire \u00e9puis\u00e9e", mails.get("ops@example.com"));
		assertEquals("Problem alert: Out of memory", mails.get("dev@example.com"));
		// Takes the first message received and checks its MIME structure.
		Multipart parts = (Multipart) smtp.getReceivedMessages()[0].getContent();
		assertTrue(parts.getContentType(), parts.getContentType().startsWith("multipart/alternative"));
		// the preferred html part comes last
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/plain"));
		assertTrue(parts.getBodyPart(1).getContentType().startsWith("text/html"));
	}

	@Test
	public void settingsOfASolutionNamedWithSlashAreFound() throws Exception {
		// A slash is the path separator in Preferences node names; this checks the settings are
		// read back under the same name they were stored with.
		save("app/one", "127.0.0.1", port, "app@example.com", "en");
		event("app/one");
		// Only the solution's contact is mailed, not the system-wide ones, so exactly one mail
		// arrives.
		assertEquals("[app@example.com]", received(smtp, 1).keySet().toString());
	}

	@Test
	public void storedMalformedAddressLeavesTheOtherContactsMailed() throws Exception {
		// Three contacts are stored, one malformed; the event still mails the two valid ones.
		save("badContact", "127.0.0.1", port, "ops@example.com", "en", "bad address", "en", "dev@example.com", "en");
		event("badContact");
		assertEquals("[dev@example.com, ops@example.com]", received(smtp, 2).keySet().toString());
	}

	@Test
	public void badAddressIsRefusedAndTheOthersGetATestMail() throws Exception {
		Hashtable<String, String> contacts = new Hashtable<String, String>();
		contacts.put("ops@example.com", "fr");
		contacts.put("bad address", "en");
		ArrayList<String> msgs = new ArrayList<String>();
		// With the true flag it sends a test mail to the valid contacts and adds one English
		// message for the invalid address.
		EventManagementSettings.validateEmailData(msgs, "127.0.0.1", port, contacts, Locale.ENGLISH, true, "saf@localhost");
		assertEquals("[The e-mail address is not valid: bad address]", msgs.toString());
		assertEquals("{ops@example.com=Test e-mail from the problem notification service}", received(smtp, 1).toString());
	}

	@Test
	public void handlerSmtpServerWithoutPortIsReachedOnPort25() throws Exception {
		// Port 25 often needs privileges; if start throws, Assume skips the test instead of
		// failing it.
		GreenMail smtp25 = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		try {
			smtp25.start();
		} catch (RuntimeException e) {
			Assume.assumeNoException("port 25 cannot be opened here", e);
		}
		// The handler's settings name a host but no port.
		BaseEventHandler handler = new BaseEventHandler() {
			@Override
			public SMTPSettings getSmtpSettings() {
				SMTPSettings settings = new SMTPSettings();
				settings.setSmtpHost("127.0.0.1");
				return settings;
			}
		};
		// Registered only for this test; the finally block removes it so later events do not see
		// it.
		CustomEventHelper.addCustomEventHandler(handler);
		try {
			// a stored server that cannot be resolved ("[" starts an IPv6 literal: no lookup is made)
			save("portless", "[no-server", "", "ops@example.com", "en");
			// The mail reaching smtp25 shows the handler's host was used, on port 25, because its
			// settings set no port.
			event("portless");
			assertEquals("[ops@example.com]", received(smtp25, 1).keySet().toString());
			// the system-wide settings take the handler's server with port 25 and keep them
			Preferences system = Preferences.systemRoot().node(SYSTEM_WIDE + "/localhost");
			system.put("smtpserver", "[no-server");
			event("noSettings");
			// smtp25 is not purged between events, so 3 is cumulative: 1 from the portless event
			// plus 2 system-wide contacts.
			received(smtp25, 3);
			// The system-wide settings now store the port 25 taken from the handler.
			assertEquals(25, system.getInt("smtpport", 0));
		} finally {
			// Puts back the host and port from setUp whatever the outcome, so the shared settings
			// again point at the main server.
			Preferences system = Preferences.systemRoot().node(SYSTEM_WIDE + "/localhost");
			system.put("smtpserver", "127.0.0.1");
			system.put("smtpport", port);
			CustomEventHelper.removeCustomEventHandler(handler);
			smtp25.stop();
		}
	}
}
