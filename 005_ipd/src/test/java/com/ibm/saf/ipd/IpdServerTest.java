/*
 * Drives the child-JVM agent from IpdServer over HTTP: catalogs imported from file: URLs and from
 * a local JDK HttpServer, Common Base Event XML sent to processEvent, the alerts task actions, and
 * the Derby purge after a restart. All tests share one server and database, so each one uses its
 * own pattern key and solution names. The catalog helper rewrites the sample resources for each
 * test; the purge test stops the agent, edits the database directly and starts it again.
 */
package com.ibm.saf.ipd;

import static com.ibm.saf.ipd.IpdServer.json;
import static com.ibm.saf.ipd.IpdServer.read;
import static com.ibm.saf.ipd.IpdServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IPD jobs through the running server: a child JVM on a doc root under target/ whose lib/ holds
 * the IPD plugin descriptor, the build's keystore and PAM library, and a local user made for the
 * test (needs root). Catalogs are the test's sample catalog with other pattern keys and versions.
 */
public class IpdServerTest {

	private static final String USER = "saftestipd";
	/**
	 * Absolute, so the file: URLs and paths given to the child JVM do not depend on its working
	 * directory; DOC is the same directory as server.doc.
	 */
	private static final File BASE = new File("target/ipd-server").getAbsoluteFile(), DOC = new File(BASE, "docroot");
	private static final IpdServer server = new IpdServer(USER, "Secret-ipd-1", BASE);
	/**
	 * Serves files under BASE/web for the HTTP catalog import.
	 */
	private static com.sun.net.httpserver.HttpServer web;

	@BeforeClass
	public static void startServer() throws Exception {
		// create runs first, so a skipped assumption leaves web null and starts nothing.
		server.create();
		web = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			// A request path maps to a file under BASE/web, for example /sample.symptom to
			// BASE/web/sample.symptom.
			File f = new File(BASE, "web" + x.getRequestURI().getPath());
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// A length of -1 sends no body, used for 404 and for empty files.
			x.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (web != null) web.stop(0);
		server.destroy();
	}

	@Test
	public void serverStartMakesTheDatabaseAndRunsTheConfigAgent() throws Exception {
		assertTrue(new File(DOC, "SAF_ALERTS/service.properties").exists());
		// MonitorConfigAgent.migratePreferences stamps the version
		assertTrue(read(new File(DOC, "prefs/.systemPrefs/com/ibm/saf/server/prefs.xml")).contains("key=\"version\""));
		// Counts come as "solution,n,m"; an unknown solution has 0 and 0.
		assertTrue(call("alerts", "action", "getOpenAlertCounts", "solutionName", "none").contains("\"none,0,0\""));
	}

	@Test
	public void catalogsFromFileAndHttpWithLocaleVariantMatchUntilRemoved() throws Exception {
		String fileUrl = catalog("cat", "fileKey", "1.0", "Out of memory").toURI().toString();
		assertEquals("fileKey", json(call("importSymptomCatalog", "catalogImportURL", fileUrl)).getString("patternsKeysExtracted"));
		// Written under BASE/web, where the HTTP handler serves it.
		catalog("web", "httpKey", "1.0", "Out of memory");
		String httpUrl = "http://127.0.0.1:" + web.getAddress().getPort() + "/sample.symptom";
		assertEquals("httpKey", json(call("importSymptomCatalog", "catalogImportURL", httpUrl)).getString("patternsKeysExtracted"));
		// each lands in saf_symptoms/ with its French variant and its action script
		int landed = 0;
		// Each import gets its own directory whose name starts with sample_symptomCatalog.
		for (File d : new File(DOC, "saf_symptoms").listFiles((d, n) -> n.startsWith("sample_symptomCatalog")))
			if (read(new File(d, "sample.symptom")).matches("(?s).*'(fileKey|httpKey)'.*") && new File(d, "sample_fr.symptom").exists() && new File(d, "restart.xml").exists())
				landed++;
		assertEquals(2, landed);

		// the French texts of the variant are in the database
		JSONObject ev = json(event("OutOfMemory", "httpKey", "solHttp"));
		// The "fr" locale in the header picks the French texts from the variant.
		String fr = server.callIn("fr", "alerts", "action", "getAlertDetails", "alertID", "" + ev.getLong("alertID"));
		assertEquals("M\u00e9moire \u00e9puis\u00e9e", json(fr).getJSONObject("Alert").getString("displayName"));

		// Removing a catalog reports an empty key list.
		assertEquals("", json(call("importSymptomCatalog", "action", "removeCatalog", "catalogImportURL", httpUrl)).getString("patternsKeysExtracted"));
		// After removal the HTTP catalog's key matches nothing (AGF02054I), while the file catalog
		// still matches.
		assertTrue(event("OutOfMemory", "httpKey", "solHttp").contains("AGF02054I"));
		assertTrue(event("OutOfMemory", "fileKey", "solFile").contains("alertID"));
	}

	@Test
	public void newerCatalogVersionReplacesAndOlderIsIgnored() throws Exception {
		// Versions compare part by part as numbers: 1.10 is newer than 1.9, and 1.2 is older than
		// 1.10 although it sorts after it as text.
		String url = catalog("ver", "verKey", "1.9", "Old").toURI().toString();
		call("importSymptomCatalog", "catalogImportURL", url);
		File newer = catalog("ver", "verKey", "1.10", "New");
		// Only the base catalog gets the new pattern; the French variant keeps OutOfMemory.
		write(newer, read(newer).replace("'OutOfMemory'", "'StackOverflow'"));
		call("importSymptomCatalog", "catalogImportURL", url);
		catalog("ver", "verKey", "1.2", "Older");
		// Importing the older version is ignored but still reports its key.
		assertEquals("verKey", json(call("importSymptomCatalog", "catalogImportURL", url)).getString("patternsKeysExtracted"));
		assertEquals("New", json(event("StackOverflow", "verKey", "solVer")).getString("displayName"));
		// The pattern of the replaced version no longer matches.
		assertTrue(event("OutOfMemory", "verKey", "solVer").contains("AGF02054I"));
		// the key's log pattern and catalog are the installed version's only
		String keyPrefs = read(new File(DOC, "prefs/.systemPrefs/com/ibm/saf/server/logPatterns/verKey/prefs.xml"));
		assertTrue(keyPrefs, keyPrefs.contains("key=\"pattern\" value=\"StackOverflow\""));
		// The key lists exactly one catalog, symptomCatalog followed by its number.
		assertTrue(keyPrefs, keyPrefs.matches("(?s).*key=\"catalogs\" value=\"symptomCatalog\\d+\".*"));
	}

	@Test
	public void eventMakesAnAlertRepeatsCountUpAndNoMatchSaysSo() throws Exception {
		call("importSymptomCatalog", "catalogImportURL", catalog("ev", "evKey", "1.0", "Out of memory").toURI().toString());
		JSONObject first = json(event("java.lang.OutOfMemoryError", "evKey", "solEv"));
		JSONObject again = json(event("java.lang.OutOfMemoryError", "evKey", "solEv"));
		// A repeated event updates the same alert, raising its repeat count by one.
		assertEquals(first.getLong("alertID"), again.getLong("alertID"));
		assertEquals(first.getLong("repeatCount") + 1, again.getLong("repeatCount"));
		// A non-matching event answers with a plain message in the Alert field.
		assertEquals("AGF02054I No symptom matches the event.", json(event("all is well", "evKey", "solEv")).getString("Alert"));
		assertTrue(call("alerts", "action", "getOpenAlertCounts", "solutionName", "solEv").contains("\"solEv,1,0\""));
	}

	@Test
	public void alertsTaskListsDetailsLocksAndClosesOnce() throws Exception {
		call("importSymptomCatalog", "catalogImportURL", catalog("al", "alKey", "1.0", "Out of memory").toURI().toString());
		String id = "" + json(event("OutOfMemory", "alKey", "solAl")).getLong("alertID");
		assertTrue(call("alerts", "action", "getOpenAlertCounts", "solutionName", "solAl").contains("\"solAl,1,0\""));
		assertTrue(call("alerts", "action", "getAlerts", "solutionName", "solAl").contains("\"alertID\":" + id));
		String directive = json(call("alerts", "action", "getActionDirectives", "alertID", id)).getJSONArray("actionDirectives").getString(0);
		assertTrue(call("alerts", "action", "getAlertDetails", "alertID", id).contains(directive));
		assertTrue(call("alerts", "action", "getActionXML", "alertID", id, "actionDirective", directive).contains("Restart the {0} server"));
		assertTrue(call("alerts", "action", "getKnownInstNames").contains("instNames"));
		call("alerts", "action", "persistAlertSummary", "alertID", id, "alertSummary", "<p>fixed</p>");
		assertTrue(read(new File(DOC, "saf_symptoms/problemResolutionLogs/" + id + ".html")).contains("<p>fixed</p>"));
		// updateAlert both locks the alert and fills the message token, so "heap" appears in the
		// description.
		JSONObject upd = json(call("alerts", "action", "updateAlert", "alertID", id, "alertLockedBy", USER, "alertTokens", "{\"cbeMsgDataElementToken[0]\":\"heap\"}")).getJSONObject("Alert");
		assertEquals(USER, upd.getString("alertLockedBy"));
		assertEquals("The server ran out of memory: heap", upd.getString("description"));

		assertEquals(USER, json(call("alerts", "action", "closeAlert", "alertID", id)).getJSONObject("Alert").getString("closedBy"));
		// A second close answers with a plain warning text rather than JSON.
		assertEquals("AGF02066W The alert is already closed.", call("alerts", "action", "closeAlert", "alertID", id));
		assertTrue(call("alerts", "action", "getAlerts", "solutionName", "solAl", "alertState", "1").contains("\"alertID\":" + id));
		assertFalse(call("alerts", "action", "getAlerts", "solutionName", "solAl").contains("\"alertID\":" + id));
		assertTrue(call("alerts", "action", "getAlertDetails", "alertID", "999999").contains("alertNotFound"));
	}

	@Test
	public void stopShutsDerbyDownAndPurgeKeepsOnlyAlertsClosedWithinRetention() throws Exception {
		call("importSymptomCatalog", "catalogImportURL", catalog("purge", "purgeKey", "1.0", "Out of memory").toURI().toString());
		String old = "" + json(event("OutOfMemory", "purgeKey", "solOld")).getLong("alertID");
		String recent = "" + json(event("OutOfMemory", "purgeKey", "solRecent")).getLong("alertID");
		call("alerts", "action", "persistAlertSummary", "alertID", old, "alertSummary", "done");
		call("alerts", "action", "closeAlert", "alertID", old);
		call("alerts", "action", "closeAlert", "alertID", recent);
		// Waits for the stop JVM, then for the server JVM itself to exit.
		assertTrue(server.run("stop").waitFor(60, TimeUnit.SECONDS) && server.process.waitFor(30, TimeUnit.SECONDS));
		assertTrue(read(new File(DOC, "Log/derby")).contains("Shutting down instance"));

		// retention is 30 days: one closed just before the limit, one just after
		System.setProperty("derby.stream.error.file", new File(BASE, "derby-test.log").getPath());
		// The database is opened only after the server JVM has exited, since an embedded Derby
		// database can be booted by only one JVM at a time.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + DOC + "/SAF_ALERTS");
				PreparedStatement s = c.prepareStatement("UPDATE SAFALERTS.Alerts SET AlertCloseTime = ? WHERE AlertUID = ?")) {
			long now = System.currentTimeMillis();
			// The L suffix keeps 30 × 86400000 from overflowing int; old is 30 days plus one hour
			// ago, just outside retention, and recent is 30 days minus one hour ago, just inside.
			s.setLong(1, now - 30 * 86400000L - 3600000L);
			s.setInt(2, Integer.parseInt(old));
			s.executeUpdate();
			s.setLong(1, now - 30 * 86400000L + 3600000L);
			s.setInt(2, Integer.parseInt(recent));
			s.executeUpdate();
		}
		try {
			// Shuts all of Derby down in this JVM so the restarted server can boot the database.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (java.sql.SQLException down) {
			// Derby reports its shutdown as an exception
		}
		server.start();
		// AlertsPersistentAgent purges when it starts
		File ctx = new File(DOC, "saf_symptoms/problemContext"), summary = new File(DOC, "saf_symptoms/problemResolutionLogs/" + old + ".html");
		// Polls for up to about 10 seconds while the purge removes the old alert's context and
		// summary.
		for (int i = 0; i < 100 && (new File(ctx, old).exists() || summary.exists()); i++)
			Thread.sleep(100);
		assertFalse(new File(ctx, old).exists());
		assertFalse(summary.exists());
		assertTrue(new File(ctx, recent).exists());
		assertTrue(call("alerts", "action", "getAlertDetails", "alertID", old).contains("alertNotFound"));
		assertTrue(call("alerts", "action", "getAlerts", "solutionName", "solRecent", "alertState", "1").contains("\"alertID\":" + recent));
	}

	/** The sample catalog and its French variant as dir/sample*.symptom with another key, version and name. */
	private static File catalog(String dir, String key, String version, String name) throws Exception {
		for (String n : new String[] { "sample.symptom", "sample_fr.symptom" }) {
			try (InputStream in = IpdServerTest.class.getResourceAsStream(n)) {
				// Replaces the pattern key, the version element and the English display name;
				// texts that differ in the French variant are left as they are.
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("sampleKey", key)
						.replace("<version>1.0<", "<version>" + version + "<").replace(">Out of memory<", ">" + name + "<");
				write(new File(BASE, dir + "/" + n), text);
			}
		}
		return new File(BASE, dir + "/sample.symptom");
	}

	private static String event(String msg, String key, String solution) throws Exception {
		// The message goes into an XML attribute unescaped, so callers pass text without quotes or
		// ampersands; the solution goes in as IRUMiddlewareIdentifier and the key as component and
		// componentType.
		String cbe = "<CommonBaseEvent xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.0.1\" creationTime=\"2026-01-02T03:04:05.000Z\" msg=\""
				+ msg + "\" severity=\"30\"><extendedDataElements name=\"IRUMiddlewareIdentifier\" type=\"string\"><values>" + solution
				+ "</values></extendedDataElements><sourceComponentId component=\"" + key + "\" componentIdType=\"ProductName\" componentType=\"" + key
				+ "\" location=\"localhost\" locationType=\"Hostname\"/><situation categoryName=\"ReportSituation\"><situationType xsi:type=\"ReportSituation\"/></situation></CommonBaseEvent>";
		return call("processEvent", "MrXMLEventString", cbe);
	}

	private static String call(String key, String... data) throws Exception {
		// No locale, so the header carries only the test user.
		return server.callIn(null, key, data);
	}
}
