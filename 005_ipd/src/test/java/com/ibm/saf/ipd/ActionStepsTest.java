/*
 * Runs the agent inside the test JVM on the doc root named by com.ibm.saf.rootDirectory, after
 * making a local user and copying the built keystore and PAM library, then imports actions.symptom
 * and drives the userReportedDiag and alerts tasks over plain HTTP. Setup order matters: the
 * properties file and plugin jar must exist before startServer, and the catalog import needs the
 * running agent. The tests share one server, one catalog and ExampleEventHandler.told, so they
 * check for contained text rather than exact content.
 */
package com.ibm.saf.ipd;

import static com.ibm.saf.ipd.IpdServer.exec;
import static com.ibm.saf.ipd.IpdServer.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.server.ConsoleAgentServer;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User-reported problems, auto-verification and auto-run symptoms against the agent running in
 * this JVM (the IPD plugin, the example event handler named by defaultICustomEventHandler, logins
 * through PAM as a throwaway local user), with the catalog actions.symptom imported. Script steps
 * go back to the agent as invokeAnt requests.
 */
public class ActionStepsTest {

	/**
	 * The same user and password go into every request header and into
	 * exampleHandler.user/password, so auto-run steps also run as this user.
	 */
	private static final String USER = "safteststeps";
	private static final String PASS = "Secret-steps-1";
	/**
	 * PORT becomes AgentPort (secured); PLAIN_PORT becomes AgentPortUnsecure, the only one
	 * request() talks to.
	 */
	private static final int PORT = freePort();
	private static final int PLAIN_PORT = freePort();
	/**
	 * Stays null when the assumption skips the class, which is what stopAgent checks before
	 * cleaning up.
	 */
	private static ConsoleAgentServer server;
	/**
	 * The file: URL of the copied catalog, used both as the import source and as the key for
	 * removeCatalog.
	 */
	private static String url;

	@BeforeClass
	public static void startAgent() throws Exception {
		File built = new File(System.getProperty("basedir"), "../003_saf/target/docroot");
		// Assume skips the tests instead of failing them when not root or when the 003 build has
		// not been run, since useradd and chpasswd need root.
		Assume.assumeTrue("logins need a local user (root) and the built doc root", "root".equals(System.getProperty("user.name")) && built.isDirectory());
		exec("useradd", "-M", USER);
		// chpasswd reads "user:password" lines from standard input, here piped in by the shell.
		exec("sh", "-c", "echo '" + USER + ":" + PASS + "' | chpasswd");
		File docRoot = new File(System.getProperty("com.ibm.saf.rootDirectory"));
		new File(docRoot, "native").mkdirs();
		new File(docRoot, "lib").mkdirs();
		new File(docRoot, "Log").mkdirs();
		// The file-based system preferences are kept under .systemPrefs below
		// java.util.prefs.systemRoot.
		new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
		for (String name : new String[] { "certificates_ext.jks", "native/libiruPamAuth-amd64.so" }) {
			Files.copy(new File(built, name).toPath(), new File(docRoot, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The plugin descriptor only has to be present in a jar under lib/ for the agent to load
		// the IPD plugin.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(docRoot, "lib/ipd-plugin.jar")));
				InputStream in = ActionStepsTest.class.getResourceAsStream("/ipd_safplugin.xml")) {
			jar.putNextEntry(new JarEntry("ipd_safplugin.xml"));
			in.transferTo(jar);
		}
		// The properties must be written before getInstance and startServer so that both ports,
		// the keystore and the event handler class are in effect.
		Files.write(new File(docRoot, "com.ibm.saf.properties").toPath(), ("AgentPort=" + PORT + "\nAgentPortUnsecure=" + PLAIN_PORT
				+ "\nILogger=com.ibm.saf.server.AgentLogger\nkeystore=certificates_ext.jks\nkeystorepass=changeit\n"
				+ "defaultICustomEventHandler=" + ExampleEventHandler.class.getName() + "\nexampleHandler.user=" + USER
				+ "\nexampleHandler.password=" + PASS + "\n").getBytes(StandardCharsets.UTF_8));

		server = ConsoleAgentServer.getInstance("localhost", PORT, PLAIN_PORT);
		assertTrue(server.startServer());
		// The catalog goes to catalogs/ beside the doc root rather than inside it.
		File catalog = new File(docRoot, "../catalogs/actions.symptom");
		catalog.getParentFile().mkdirs();
		Files.copy(ActionStepsTest.class.getResourceAsStream("actions.symptom"), catalog.toPath(), StandardCopyOption.REPLACE_EXISTING);
		url = catalog.getCanonicalFile().toURI().toString();
		SymptomCatalog.importCatalog(ServerUtils.getDocRoot(), url, url, new ArrayList<String>(), false, Locale.ENGLISH);
		// the config agent registers the handler once the agent has started
		for (int i = 0; i < 100 && CustomEventHelper.getSystemUserCredentials() == null; i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		if (server != null) {
			// The catalog is removed while the agent is still running, then the files written in
			// startAgent and the user are removed.
			SymptomCatalog.removeCatalog(ServerUtils.getDocRoot(), url, Locale.ENGLISH);
			server.stopServer();
			new File(ServerUtils.getDocRoot(), "com.ibm.saf.properties").delete();
			new File(ServerUtils.getDocRoot(), "lib/ipd-plugin.jar").delete();
			exec("userdel", USER);
		}
	}

	/** @return the response data of the task request */
	private static JSONObject request(String key, String... data) throws Exception {
		JSONObject json = new JSONObject();
		// Arguments are name/value pairs; an odd count makes data[i + 1] throw, for example i = 2
		// with three arguments.
		for (int i = 0; i < data.length; i += 2) {
			json.put(data[i], data[i + 1]);
		}
		String body = "{\"comIbmSafRequestHeader\":{\"user\":\"" + USER + "\",\"pass\":\"" + PASS + "\"},\"comIbmSafRequestData\":" + json + "}";
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PLAIN_PORT + "/cmd=" + key).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// For 4xx and 5xx getInputStream throws before the assertion, so the assertion message
		// only shows other non-200 answers.
		String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(answer, 200, conn.getResponseCode());
		return new JSONObject(answer);
	}

	private static Alert event(String msg, String solution) throws Exception {
		Properties ext = new Properties();
		ext.setProperty("IRUMiddlewareIdentifier", solution);
		// Builds the event in this JVM with "actKey" as both pattern key fields and the solution
		// as IRUMiddlewareIdentifier, and processes it directly rather than over HTTP.
		return ProcessEventTask.processEvent(ProcessEventTask.createEvent(msg, "actKey", "actKey", "localhost", ext, null));
	}

	@Test
	public void reportedProblemGetsStepsATransientAlertAndTheAlertsAroundNow() throws Exception {
		String steps = request("userReportedDiag", "action", "getSteps", "solutionName", "shop", "problemDescription", "the page is slow").getString("serverSteps");
		assertTrue(steps, steps.contains("Take a thread dump") && steps.contains("target=\"dump\""));

		JSONObject reported = request("userReportedDiag", "action", "getAlertDetails", "message", "I cannot log in", "Properties", "{\"saf_solutionUid\":\"shop\"}")
				.getJSONObject("Alert");
		// A user-reported problem comes back as alert type "2", and the getAlerts check below
		// shows it is not among the stored alerts.
		assertEquals("2", reported.getString("AlertType"));
		int hang = event("Hang", "shop").getAlertUid();
		String around = request("userReportedDiag", "action", "getAlerts", "solutionName", "shop", "targetTime", "" + System.currentTimeMillis()).toString();
		// The trailing comma in "alertID":id, keeps id 12 from matching 123.
		assertTrue(around, around.contains("\"alertID\":" + hang + ","));
		assertFalse(around, around.contains("\"alertID\":" + reported.getString("alertID") + ","));
	}

	@Test
	public void customInfoIsSavedAndEmptyTextDeletesIt() throws Exception {
		request("userReportedDiag", "action", "saveCustomInfo", "solutionName", "shop", "serverCustomInfo", "Call Ann", "clientCustomInfo", "Use VPN");
		// An empty serverCustomInfo deletes only the server text; the client text saved just
		// before stays.
		request("userReportedDiag", "action", "saveCustomInfo", "solutionName", "shop", "serverCustomInfo", "");
		JSONObject steps = request("userReportedDiag", "action", "getSteps", "solutionName", "shop", "problemDescription", "");
		assertEquals("", steps.getString("serverCustomInfo"));
		assertEquals("Use VPN", steps.getString("clientCustomInfo"));
	}

	@Test
	public void autoVerifyClosesOnlyTheAlertsWhoseVerificationStepsPass() throws Exception {
		int passes = event("Hang", "plant").getAlertUid();
		int fails = event("Stuck", "plant").getAlertUid();
		// autoVerify answers with only the alerts it closed.
		JSONArray closed = request("alerts", "action", "autoVerify", "solutionName", "plant").getJSONArray("Alert");
		assertEquals(closed.toString(), 1, closed.length());
		assertTrue(closed.toString(), closed.toString().contains("\"alertID\":" + passes + ","));
		// State 1 is closed; the alert whose verification steps fail keeps state 3.
		assertEquals(1, IPDStore.getAlert("" + passes, Locale.ENGLISH).getState());
		assertEquals(3, IPDStore.getAlert("" + fails, Locale.ENGLISH).getState());
		assertTrue(ExampleEventHandler.told.contains("closed " + passes));
	}

	@Test
	public void autoRunSymptomRunsItsStepsWritesItsReportAndClosesItsAlert() throws Exception {
		// DiskFull in solution mill is auto-run, so by the time processEvent returns its steps
		// have run and the alert is closed.
		int id = event("DiskFull", "mill").getAlertUid();
		Alert alert = IPDStore.getAlert("" + id, Locale.ENGLISH);
		assertEquals(1, alert.getState());
		// The closer is the system user returned by the handler's getSystemUserCredentials.
		assertEquals(USER, alert.getClosedByUserid());
		String report = new String(Files.readAllBytes(new File(ServerUtils.getDocRoot(), "saf_symptoms/problemResolutionLogs/" + id + ".html").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(report, report.contains("cleaned up"));
		// the handler was told and named the solution
		assertTrue(ExampleEventHandler.told.toString(), ExampleEventHandler.told.containsAll(Arrays.asList("new " + id, "closed " + id)));
		String closed = request("alerts", "action", "getAlerts", "solutionName", "mill", "alertState", "1").toString();
		// affectedSolutions holds the handler's display name: "mill" becomes "Solution MILL".
		assertTrue(closed, closed.contains("\"affectedSolutions\":\"Solution MILL\""));
	}
}
