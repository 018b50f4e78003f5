/*
 * Drives a separate server process through IpdServer and checks log monitors end to end.
 * startServer builds the doc root, copies the gla content and the sample catalog and imports it.
 * Tests add monitors with monitor, append lines to the watched logs with append, and poll the
 * server with alerts and listed, because the monitors read the logs on their own at a 200 ms
 * interval. One server and catalog are shared by all tests, so each test uses its own monitor and
 * log names. watchCatalog imports one-symptom catalogs with a one-minute timeout, and stamp dates
 * lines in the past so those timeouts fall inside the polling window.
 */
package com.ibm.saf.ipd.monitor;

import static com.ibm.saf.ipd.IpdServer.exec;
import static com.ibm.saf.ipd.IpdServer.json;
import static com.ibm.saf.ipd.IpdServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.ibm.saf.ipd.IpdServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log monitors through the running server (a child JVM on a doc root under target/ with the IPD
 * plugin descriptor, the shipped adapter template and a local user made for the test; needs root):
 * configureMonitoring creates, lists and removes them, lines appended to the log become alerts
 * (alerts getAlerts), symptoms with a timeout wait for their second event, and a restart brings
 * the monitors and the watched alerts back. Log lines carry their time (LogUtils.TIME_FORMAT): a
 * watched alert times out at that time plus the symptom's minutes plus the monitor's interval.
 */
public class LogMonitorServerTest {

	/**
	 * Absolute, so the paths and file URLs handed to the server process do not depend on its
	 * working directory.
	 */
	private static final File BASE = new File("target/monitor-server").getAbsoluteFile();
	/**
	 * The server under test, run by a local test user under BASE.
	 */
	private static final IpdServer server = new IpdServer("saftestmon", "Secret-mon-1", BASE);
	/**
	 * One symptom, "Heartbeat late", with a timeout of 1 whose rule matches events of component
	 * type watchKey whose msg contains "Heartbeat"; watchCatalog replaces every "watchKey" with
	 * the wanted key.
	 */
	private static final String WATCH_CATALOG = "<?xml version=\"1.0\"?><symptom:symptomCatalog xmlns:symptom=\"urn:s\">"
			+ "<metadata><name>Watch</name><version>1.0</version></metadata><symptom:symptomDefinition><metadata><uuid>late</uuid>"
			+ "<name>Heartbeat late</name><description>No second heartbeat</description><priority>50</priority><timeout>1</timeout>"
			+ "</metadata><ruleRef>#r</ruleRef><effectRef>#e</effectRef></symptom:symptomDefinition><symptom:symptomRule><uuid>r</uuid>"
			+ "<xpath>/CommonBaseEvent[(sourceComponentId/@componentType='watchKey') and contains(@msg,'Heartbeat')]</xpath></symptom:symptomRule>"
			+ "<symptom:symptomEffect><uuid>e</uuid><recommendation>Check the sender.</recommendation></symptom:symptomEffect></symptom:symptomCatalog>";

	@BeforeClass
	public static void startServer() throws Exception {
		server.create();
		// The gla content of the shipped doc root is copied into the new server's doc root before
		// it starts.
		exec("cp", "-r", "src/main/docroot/gla", server.doc.getPath());
		try (InputStream in = LogMonitorServerTest.class.getResourceAsStream("/com/ibm/saf/ipd/sample.symptom")) {
			Files.copy(in, new File(BASE, "sample.symptom").toPath());
		}
		server.start();
		// Every test using sampleKey depends on this import having extracted exactly that pattern
		// key.
		assertEquals("sampleKey", json(call("importSymptomCatalog", "catalogImportURL", new File(BASE, "sample.symptom").toURI().toString())).getString("patternsKeysExtracted"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
	}

	@Test
	public void matchingLineBecomesAnAlertOtherLinesNone() throws Exception {
		JSONObject m = json(monitor("addMonitor", "app1", "sampleKey", "sol1")).getJSONObject("monitor");
		assertEquals("true", m.getString("active"));
		// The first line does not match, so only the second should give an alert.
		append("app1", "all is well");
		append("app1", "java.lang.OutOfMemoryError: heap");
		JSONArray alerts = alerts("app1", 1);
		assertEquals(1, alerts.length());
		assertEquals("Out of memory", alerts.getJSONObject(0).getString("displayName"));
		assertEquals("sol1", alerts.getJSONObject(0).getString("affectedSolutions"));
		// The alert keeps the whole log line as its message.
		assertTrue(alerts.toString(), alerts.toString().contains("cbeMsg=java.lang.OutOfMemoryError: heap"));
	}

	@Test
	public void listedMonitorStopsWhenItsLastSolutionIsRemoved() throws Exception {
		// Adding the same monitor name for a second solution leaves one monitor serving both,
		// listed as "solA,solB".
		monitor("addMonitor", "app2", "sampleKey", "solA");
		monitor("addMonitor", "app2", "sampleKey", "solB");
		append("app2", "OutOfMemory 1");
		// repeatCount is 0 on the first occurrence.
		assertEquals(0, alerts("app2", 1).getJSONObject(0).getLong("repeatCount"));
		JSONObject listed = listed("app2");
		assertEquals(log("app2") + " sampleKey solA,solB true", listed.getString("logFile") + " " + listed.getString("patternKey") + " "
				+ listed.getString("activeMonitoringSolutions") + " " + listed.getString("active"));

		// Removing one of two solutions keeps the monitor running.
		assertEquals("The log monitor app2 is still in use.", json(monitor("removeMonitor", "app2", null, "solA")).getString("message"));
		// Removing the last one stops it; the reply is compared as raw JSON text.
		assertEquals("{\"message\":\"Disabling monitoring of app2.\",\"stopped\":true}", monitor("removeMonitor", "app2", null, "solB"));
		// After the stop the solution list is empty and active is false.
		assertEquals(" false", listed("app2").getString("activeMonitoringSolutions") + " " + listed("app2").getString("active"));
		append("app2", "OutOfMemory 2");
		// 2 s is ten 200 ms polling intervals; a repeatCount still at 0 shows the new line was not
		// read.
		Thread.sleep(2000);
		assertEquals(0, alerts("app2", 1).getJSONObject(0).getLong("repeatCount"));
		// An unknown monitor gives a plain-text reply that ends with the name, not JSON.
		assertEquals("Monitoring is not configured. nope", monitor("removeMonitor", "nope", null, "solA"));
	}

	@Test
	public void matchingEventsGoToTheListeningServiceOfEverySolution() throws Exception {
		// A StringBuffer, because the HTTP handler appends on the server's thread while the test
		// reads on its own.
		StringBuffer got = new StringBuffer();
		// Port 0 lets the system pick a free port, read back with getAddress.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			// The request body is form-encoded, so it is URL-decoded before it is kept.
			got.append(URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			// A length of -1 sends the 200 with no body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		web.start();
		try {
			// the first solution has no listening service
			monitor("addMonitor", "heard", "sampleKey", "solQuiet");
			// A second solution on the same monitor, this one with a listening service at the
			// local web server.
			call("configureMonitoring", "action", "addMonitor", "inst_name", "heard", "logFile", log("heard"), "patternKey", "sampleKey", "solutionName",
					"solHeard", "consoleUri", "http://127.0.0.1:" + web.getAddress().getPort() + "/events", "pollinginterval", "200");
			append("heard", "OutOfMemory heard");
			// Polls every 200 ms, up to 100 times (20 s), until something arrives.
			for (int i = 0; i < 100 && got.length() == 0; i++)
				Thread.sleep(200);
			// (?s) lets "." span line breaks; the body is the MrXMLEventString field holding a
			// CommonBaseEvent with the line as msg.
			assertTrue(got.toString(), got.toString().matches("(?s)MrXMLEventString=<CommonBaseEvent .*msg=\"OutOfMemory heard\".*"));
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void timeoutAlertComesOnlyWithoutASecondEventInTime() throws Exception {
		// monitors made before their catalog: the import tells the running sensors their patterns
		monitor("addMonitor", "late1", "watchKey", "sol1");
		// Both monitors use the key before watchCatalog imports it.
		monitor("addMonitor", "late2", "watchKey", "sol1");
		assertEquals("watchKey", json(watchCatalog("watchKey")).getString("patternsKeysExtracted"));
		// 55 s in the past: a watch then times out at 55 s ago + 60 s + 200 ms, about 5.2 s from
		// now.
		String past = stamp(-55000);
		append("late1", past + " Heartbeat 1");
		append("late2", past + " Heartbeat 1");
		// After 1 s, late1 still has no alert, because its timeout is not yet due.
		Thread.sleep(1000);
		assertEquals(0, alerts("late1", 0).length());
		// A second heartbeat on late2 inside the window keeps late2 from timing out.
		append("late2", stamp(0) + " Heartbeat 2");
		// late1 gets its alert once the roughly 5.2 s pass, inside the 20 s that alerts waits.
		assertEquals("Heartbeat late", alerts("late1", 1).getJSONObject(0).getString("displayName"));
		Thread.sleep(1500);
		// 1.5 s after late1 timed out, late2 still has no alert.
		assertEquals(0, alerts("late2", 0).length());
	}

	@Test
	public void afterARestartMonitorsWatchAgainAndWatchedAlertsTimeOut() throws Exception {
		monitor("addMonitor", "kept", "sampleKey", "sol1");
		monitor("addMonitor", "gone", "sampleKey", "sol1");
		// "gone" is removed before the restart, so it must not watch again afterwards.
		monitor("removeMonitor", "gone", null, "sol1");
		watchCatalog("restartKey");
		monitor("addMonitor", "pending", "restartKey", "sol1");
		append("kept", "OutOfMemory 1");
		assertEquals(0, alerts("kept", 1).getJSONObject(0).getLong("repeatCount"));
		// 45 s in the past, so this watch is due about 15.2 s later, after the restart below.
		append("pending", stamp(-45000) + " Heartbeat 1");
		Thread.sleep(1000);
		assertEquals(0, alerts("pending", 0).length());

		// Waits up to 60 s for the stop command, then up to 30 s for the server process to exit.
		assertTrue(server.run("stop").waitFor(60, TimeUnit.SECONDS) && server.process.waitFor(30, TimeUnit.SECONDS));
		server.start();
		// Polls until "kept" is active again after the restart.
		for (int i = 0; i < 100 && !"true".equals(listed("kept").getString("active")); i++)
			Thread.sleep(200);
		append("kept", "OutOfMemory 2");
		append("gone", "OutOfMemory 2");
		// Polls until the second line is counted on the same alert.
		for (int i = 0; i < 100 && alerts("kept", 1).getJSONObject(0).getLong("repeatCount") == 0; i++)
			Thread.sleep(200);
		assertEquals(1, alerts("kept", 1).getJSONObject(0).getLong("repeatCount"));
		// MonitorConfigAgent set the watched alert's timer up again
		assertEquals("Heartbeat late", alerts("pending", 1).getJSONObject(0).getString("displayName"));
		// The removed monitor never reads its log, so it has no alert.
		assertEquals(0, alerts("gone", 0).length());
	}

	private static String monitor(String action, String name, String key, String solution) throws Exception {
		// With a null key only the removal form is sent; otherwise the log path comes from log and
		// polling is set to 200 ms.
		return key == null ? call("configureMonitoring", "action", action, "inst_name", name, "solutionName", solution)
				: call("configureMonitoring", "action", action, "inst_name", name, "logFile", log(name), "patternKey", key, "solutionName", solution,
						"pollinginterval", "200");
	}

	/** The monitor as configureMonitoring getMonitors lists it. */
	private static JSONObject listed(String name) throws Exception {
		// Scans the listed monitors by inst_name; an absent monitor fails the test with the whole
		// list in the message.
		JSONArray all = json(call("configureMonitoring", "action", "getMonitors")).getJSONArray("monitors");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("inst_name").equals(name)) return all.getJSONObject(i);
		throw new AssertionError(name + " not in " + all);
	}

	/** Imports the catalog of one symptom with a timeout of 1 minute under the pattern key. */
	private static String watchCatalog(String key) throws Exception {
		// Each key gets its own subdirectory, so the catalogs do not overwrite each other.
		File f = new File(BASE, key + "/watch.symptom");
		write(f, WATCH_CATALOG.replace("watchKey", key));
		return call("importSymptomCatalog", "catalogImportURL", f.toURI().toString());
	}

	private static String log(String name) {
		// Every monitor's log lives under BASE/logs, named after the monitor.
		return new File(BASE, "logs/" + name + ".log").getPath();
	}

	private static void append(String name, String line) throws Exception {
		File f = new File(log(name));
		// CREATE with APPEND makes the file on the first line and appends after that; the trailing
		// newline ends each line.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String stamp(long offset) {
		// Local time in the format of the log lines; a negative offset dates the line in the past.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
	}

	/** The open alerts of a monitor, once there are at least the given number (within 20 s). */
	private static JSONArray alerts(String name, int atLeast) throws Exception {
		JSONArray a = null;
		// The first call is immediate, then one every 200 ms, up to 100 calls (20 s); with atLeast
		// 0 one call is made.
		for (int i = 0; i < 100 && (a == null || a.length() < atLeast); i++) {
			if (a != null) Thread.sleep(200);
			a = json(call("alerts", "action", "getAlerts", "inst_name", name)).getJSONArray("Alert");
		}
		// May return fewer alerts than atLeast when time runs out; callers assert the length.
		return a;
	}

	private static String call(String key, String... data) throws Exception {
		return server.callIn(null, key, data);
	}
}
