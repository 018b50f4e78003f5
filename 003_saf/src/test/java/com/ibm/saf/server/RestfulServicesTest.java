/*
 * Builds one doc root with the build's fileSrv configs, X-Ray page and PAM library, packs
 * test_safplugin.xml into lib/testplugin.jar and writes the plugin's files. It then starts an HTTP
 * server in this JVM that serves a zip and records posted bodies, and starts the server child
 * process. The OS user for logins is made with useradd only when running as root; tests first
 * assert what holds without a login, then skip the rest through assumeTrue. call builds the JSON
 * request body, ok checks for a 200 and extracts one result object, and startupMgr drives the
 * startup manager. Tests share server state such as the published once.txt, the registered reg1
 * key and the keystore setting.
 */
package com.ibm.saf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plugin jobs against one running server (child JVM) whose doc root holds the shipped fileSrv
 * configs and X-Ray page, the build's PAM library and a test plugin (test_safplugin.xml in
 * lib/testplugin.jar, classes com.ibm.saf.restful.Plugin*); OS logins with a local user made for
 * the test (needs root), files fetched from and posted to an HTTP server in this JVM.
 */
public class RestfulServicesTest
{
	// one user per run: other runs of this class on the machine add and delete theirs
	private static final String USER = "saftestrest" + ProcessHandle.current().pid(), PW = "Saf-Test-rest-pw", LOGIN = "\"user\":\"" + USER + "\",\"pass\":\"" + PW + "\"";
	/**
	 * Class names by which the startup manager and X-Ray report tasks: the shipped fileSrv config
	 * task and the test plugin's daemon.
	 */
	private static final String CFG = "com.ibm.saf.restfulServices.fileSrv.SimpleFileServerConfig", DAEMON = "com.ibm.saf.restful.PluginDaemonTask";
	/**
	 * useradd, chpasswd and userdel need root; without it every part that needs a login is
	 * skipped.
	 */
	private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
	private static ServerProcess server;
	private static com.sun.net.httpserver.HttpServer web;
	/**
	 * zip is served at /pkg.zip; posted holds the last POST body the in-JVM server received,
	 * volatile because the handler thread writes it and the test thread reads it.
	 */
	private static byte[] zip;
	private static volatile byte[] posted;

	private static void run(String input, String... cmd) throws Exception
	{
		// The merged output is never read, only the end of the process awaited; closing stdin
		// after writing lets chpasswd see the end of its input.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (OutputStream o = p.getOutputStream())
		{
			if (input != null) o.write(input.getBytes());
		}
		p.waitFor();
	}

	/** A zip of the entries (name, text) with modification times t0, t0+10 s, ... */
	private static byte[] zip(long t0, String... nameText) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b))
		{
			for (int i = 0; i < nameText.length; i += 2)
			{
				ZipEntry e = new ZipEntry(nameText[i]);
				// i runs 0, 2, 4 over the name/text pairs, so i*5000 gives entries 0, 1, 2 times
				// of t0, t0+10000 and t0+20000 ms.
				e.setTime(t0 + i * 5000L);
				z.putNextEntry(e);
				z.write(nameText[i + 1].getBytes("UTF-8"));
			}
		}
		return b.toByteArray();
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		if (ROOT)
		{
			// -M adds the user without a home directory; the password then goes to chpasswd on
			// stdin as user:password.
			run(null, "useradd", "-M", USER);
			run(USER + ":" + PW + "\n", "chpasswd");
		}
		server = new ServerProcess("LogConversations=100");
		// The keystore's folder is taken as the build output holding the shipped files; any of
		// them not found there is skipped.
		File built = new File(System.getProperty("saf.test.keystore")).getParentFile();
		// the shipped fileSrv configs and X-Ray page, and the PAM library, as the build laid them out
		for (String f : new String[] { "fileSrv/xray.json", "fileSrv/safLogs.json", "xray/xray.html", "native/libiruPamAuth-amd64.so", "native/libiruPamAuth.so" })
			if (new File(built, f).exists())
			{
				new File(server.docRoot, f).getParentFile().mkdirs();
				Files.copy(new File(built, f).toPath(), new File(server.docRoot, f).toPath());
			}
		// The jar holds only the descriptor; the Plugin* classes it names come from the test class
		// path that the child JVM is started with.
		try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(Files.newOutputStream(new File(server.docRoot, "lib/testplugin.jar").toPath()));
			InputStream in = RestfulServicesTest.class.getResourceAsStream("/test_safplugin.xml"))
		{
			jar.putNextEntry(new java.util.jar.JarEntry("test_safplugin.xml"));
			in.transferTo(jar);
		}
		// once.txt is what PluginConfigTask publishes delete-on-download and out.zip what it
		// registers as reg1; both are written before the server starts.
		server.write("plugin/once.txt", "once-only");
		server.write("plugin/out.zip", "registered-bytes");
		zip = zip(0, "a.txt", "hello", "sub/b.txt", "deep");
		// Port 0 lets the system pick a free port, read back later through web.getAddress().
		web = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			byte[] answer = "ok".getBytes();
			// POST bodies are kept in posted and answered "ok"; a GET of /pkg.zip gets the zip and
			// any other GET gets bytes that are not a zip; /busy answers 503 for either method.
			if (x.getRequestMethod().equals("POST")) posted = x.getRequestBody().readAllBytes();
			else answer = x.getRequestURI().getPath().equals("/pkg.zip") ? zip : "not a zip".getBytes();
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/busy") ? 503 : 200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		web.start();
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// web is null if setup failed before the HTTP server was made.
		if (web != null) web.stop(0);
		server.stop();
		server.cleanup();
		if (ROOT) run(null, "userdel", USER);
	}

	/** A request whose JSON body carries the login, the extra header fields and the data. */
	private static String call(String method, String uri, boolean login, String header, String data) throws Exception
	{
		// Joins login and header with a comma only when both are present, e.g. a login plus
		// "action":"stop" gives the user and pass fields followed by the action; with neither, the
		// header object is empty.
		String h = (login ? LOGIN : "") + (login && header != null ? "," : "") + (header == null ? "" : header);
		return server.request(false, method, uri, "{\"comIbmSafRequestHeader\":{" + h + "},\"comIbmSafRequestData\":{" + (data == null ? "" : data) + "}}");
	}

	private static String body(String answer)
	{
		// Skips past the first blank line, since request returns headers and body together.
		return answer.substring(answer.indexOf("\r\n\r\n") + 4);
	}

	private static JSONObject ok(String answer, String key)
	{
		assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
		// Asserting 200 first shows the whole answer on failure instead of a JSON parse error.
		return new JSONObject(body(answer)).getJSONObject(key);
	}

	private static JSONObject startupMgr(String action, String task) throws Exception
	{
		// status is sent under the query key, start and stop under the command key; the result
		// always comes back under comIbmSafStartupMgrResult.
		String key = action.equals("status") ? "comIbmSafStartupMgrQuery" : "comIbmSafStartupMgrCmd";
		return ok(call("POST", "/ibm/saf/startupMgr/", true, "\"action\":\"" + action + "\"", "\"" + key + "\":{\"task\":\"" + task + "\"}"), "comIbmSafStartupMgrResult");
	}

	@Test
	public void fileServerServesConfiguredFilesWithTypeAndExpiryAsksLoginDeletesOnDownloadAnd404s() throws Exception
	{
		String page = server.request(false, "GET", "/ibm/saf/fileSrv/xray/xray.html", null);
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("Content-Type: text/html") && page.contains("/ibm/saf/xray/"));
		// Takes the Expires header value up to its CR; it must parse as an HTTP date more than one
		// hour from now.
		String expires = page.replaceAll("(?s).*Expires: ([^\r]*)\r.*", "$1");
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		assertTrue(expires, http.parse(expires).getTime() > System.currentTimeMillis() + 3600000);
		// The root path answers with a location header pointing at the X-Ray page.
		assertTrue(server.request(false, "GET", "/", null).contains("location: /ibm/saf/fileSrv/xray/xray.html"));
		assertTrue(server.request(false, "GET", "/ibm/saf/fileSrv/nothing.txt", null).startsWith("HTTP/1.0 404"));
		// A directory path under fileSrv answers 404 like a missing file.
		assertTrue(server.request(false, "GET", "/ibm/saf/fileSrv/xray/", null).startsWith("HTTP/1.0 404"));
		String once = server.request(false, "GET", "/ibm/saf/fileSrv/once.txt", null);
		assertTrue(once, once.startsWith("HTTP/1.0 200") && once.contains("text/plain") && once.endsWith("once-only"));
		// The second fetch is 404 because once.txt was published delete-on-download.
		assertTrue(server.request(false, "GET", "/ibm/saf/fileSrv/once.txt", null).startsWith("HTTP/1.0 404"));
		// A file under safLogs needs a login: without one the answer is 401.
		assertTrue(call("GET", "/ibm/saf/fileSrv/safLogs/SafRuntime.log", false, null, null).startsWith("HTTP/1.0 401"));
		assumeTrue(ROOT);
		String log = call("GET", "/ibm/saf/fileSrv/safLogs/SafRuntime.log", true, null, null);
		assertTrue(log, log.startsWith("HTTP/1.0 200") && log.contains("Content-Type: text/plain") && log.contains("ConsoleAgentServer"));
	}

	@Test
	public void xrayGivesAllDataOneQueriedSectionAndFlushesTheServerSocketCache() throws Exception
	{
		assertTrue(call("GET", "/ibm/saf/xray/", false, null, null).startsWith("HTTP/1.0 401"));
		assumeTrue(ROOT);
		JSONObject all = ok(call("GET", "/ibm/saf/xray/", true, null, null), "comIbmSafXrayData");
		for (String k : new String[] { "plugins", "propInfo", "jars", "systemInfo", "socketCache", "logs", "threadStore", "restfulTree", "startups", "fileService" })
			assertTrue(k, all.contains(k));
		assertTrue(all.toString(), all.getJSONArray("logs").toString().contains("/ibm/saf/fileSrv/safLogs/SafRuntime.log"));
		// Asking only for startups gives an object of exactly two keys, one of them startups,
		// which lists the daemon under perTasks.
		JSONObject one = ok(call("POST", "/ibm/saf/xray/", true, null, "\"comIbmSafXrayQuey\":{\"getStartups\":true}"), "comIbmSafXrayData");
		assertEquals(2, one.length());
		assertTrue(one.toString(), one.getJSONObject("startups").getJSONObject("perTasks").contains(DAEMON));
		// A raw HTTP/1.0 keep-alive connection is left open, so the server's socket cache holds
		// exactly one entry.
		try (Socket kept = new Socket("127.0.0.1", server.plainPort))
		{
			kept.getOutputStream().write("GET /cmd=safAlive HTTP/1.0\r\nConnection: keep-alive\r\n\r\n".getBytes());
			kept.setSoTimeout(20000);
			byte[] b = new byte[4096];
			// Reads until the answer text arrives instead of to end of stream, which the kept
			// connection does not reach.
			for (int n = 0; !new String(b, 0, n).contains("It's Alive!");)
				n += kept.getInputStream().read(b, n, b.length - n);
			// Waits before querying so that the kept socket shows in the cache count.
			Thread.sleep(300);
			String cache = "\"comIbmSafXrayQuey\":{\"getSocketCache\":true}";
			assertEquals(1, ok(call("POST", "/ibm/saf/xray/", true, null, cache), "comIbmSafXrayData").getJSONObject("socketCache").getJSONObject("server").getLong("size"));
			JSONObject flushed = ok(call("POST", "/ibm/saf/xray/", true, null, "\"comIbmSafXrayFlush\":\"server\""), "comIbmSafXrayData");
			assertEquals(flushed.toString(), 0, flushed.getJSONObject("socketCache").getJSONObject("server").getLong("size"));
			// read returning -1 shows that the flush closed the kept connection from the server's
			// side.
			assertEquals(-1, kept.getInputStream().read());
		}
	}

	@Test
	public void matrixPagesSavedConversationsNewestFirst() throws Exception
	{
		assumeTrue(ROOT);
		Thread.sleep(500); // exchanges of earlier tests are saved after their answers too
		server.request(false, "GET", "/cmd=safAlive?newest=1", null);
		// the conversation is saved after its socket is closed: ask again until it is there
		JSONObject res = null;
		// Asks up to 50 times, 100 ms apart, for the newest=1 conversation; it must then be the
		// first entry, which shows newest-first order.
		for (int i = 0; i < 50 && (res == null || !res.toString().contains("newest=1")); i++, Thread.sleep(100))
			res = ok(call("GET", "/ibm/saf/matrix/", true, null, null), "comIbmSafMatrixResult");
		assertEquals("/cmd=safAlive?newest=1", res.getJSONArray("conversations").getJSONObject(0).getJSONObject("transaction").getString("URL"));
		// With no size in the query, a page holds 10 conversations.
		assertEquals(10, res.getJSONObject("pageInfo").getLong("perPage"));
	}

	@Test
	public void matrixReadsAnArchiveFromLocalhostWithoutLoginPageByPage() throws Exception
	{
		// Five entries c0 to c4 whose startTime equals their index; with size 2 that gives 5
		// conversations over 3 pages of 2, 2 and 1, newest first.
		String[] entries = new String[10];
		for (int i = 0; i < 5; i++)
		{
			entries[2 * i] = "saved/conversations/c" + i + ".json";
			entries[2 * i + 1] = "{\"transaction\":{\"URL\":\"/c" + i + "\",\"startTime\":" + i + "}}";
		}
		Files.write(new File(server.docRoot, "plugin/conv.zip").toPath(), zip(1600000000000L, entries));
		// The query is left unclosed so the second call can append startTime before the closing
		// brace; no login is sent because the request comes from localhost.
		String query = "\"comIbmSafMatrixQuey\":{\"localArchive\":\"" + server.docRoot + "/plugin/conv.zip\",\"size\":2";
		JSONObject first = ok(call("POST", "/ibm/saf/matrix/", false, null, query + "}"), "comIbmSafMatrixResult");
		JSONObject info = first.getJSONObject("pageInfo");
		assertEquals(5, info.getLong("total"));
		assertEquals(3, info.getLong("numPages"));
		assertEquals("[{\"transaction\":{\"URL\":\"/c4\",\"startTime\":4}},{\"transaction\":{\"URL\":\"/c3\",\"startTime\":3}}]", first.getJSONArray("conversations").toString());
		// Element 1 of pageInfo's startTime array starts the second page, which returns c2 and c1
		// and no pageInfo.
		JSONObject second = ok(call("POST", "/ibm/saf/matrix/", false, null, query + ",\"startTime\":" + info.getJSONArray("startTime").getString(1) + "}"), "comIbmSafMatrixResult");
		assertFalse(second.contains("pageInfo"));
		assertEquals("[{\"transaction\":{\"URL\":\"/c2\",\"startTime\":2}},{\"transaction\":{\"URL\":\"/c1\",\"startTime\":1}}]", second.getJSONArray("conversations").toString());
	}

	@Test
	public void startupManagerStopsStartsAndReportsConfigAndDaemonTasksAndRefusesUnknownOnes() throws Exception
	{
		assumeTrue(ROOT);
		// Config tasks report started or stopped and daemons running or stopped; each task is
		// started again afterwards so later tests still have it.
		assertEquals("started", startupMgr("status", CFG).getString("state"));
		assertEquals("stopped", startupMgr("stop", CFG).getString("state"));
		assertEquals("started", startupMgr("start", CFG).getString("state"));
		assertEquals("running", startupMgr("status", DAEMON).getString("state"));
		assertEquals("stopped", startupMgr("stop", DAEMON).getString("state"));
		assertEquals("stopped", startupMgr("status", DAEMON).getString("state"));
		assertEquals("running", startupMgr("start", DAEMON).getString("state"));
		for (String a : new String[] { "start", "stop" })
			assertTrue(call("POST", "/ibm/saf/startupMgr/", true, "\"action\":\"" + a + "\"", "\"comIbmSafStartupMgrCmd\":{\"task\":\"no.Such\"}").startsWith("HTTP/1.0 404"));
		assertTrue(call("POST", "/ibm/saf/startupMgr/", true, "\"action\":\"status\"", "\"comIbmSafStartupMgrQuery\":{\"task\":\"no.Such\"}").startsWith("HTTP/1.0 404"));
		// A stop without login is refused with 401 before the task name is looked at.
		assertTrue(call("POST", "/ibm/saf/startupMgr/", false, "\"action\":\"stop\"", "\"comIbmSafStartupMgrCmd\":{\"task\":\"" + CFG + "\"}").startsWith("HTTP/1.0 401"));
	}

	@Test
	public void resetKeystoreNeedsALoginAndRestartsOnTheSameKeystore() throws Exception
	{
		// Without login the reset is 401 even with data; with a login but no data it is 404.
		assertTrue(call("POST", "/ibm/saf/startupMgr/", false, "\"action\":\"resetkeystore\"", "\"x\":\"1\"").startsWith("HTTP/1.0 401"));
		assumeTrue(ROOT);
		assertTrue(call("POST", "/ibm/saf/startupMgr/", true, "\"action\":\"resetkeystore\"", null).startsWith("HTTP/1.0 404"));
		JSONObject res = ok(call("POST", "/ibm/saf/startupMgr/", true, "\"action\":\"resetkeystore\"", "\"x\":\"1\""), "comIbmSafStartupMgrResult");
		// The reset answers restart true and names certificates_ext.jks, the keystore
		// ServerProcess copied in, which cfg/keystore.json then records.
		assertTrue(res.toString(), res.optBoolean("restart") && res.getString("keystore").equals("certificates_ext.jks"));
		assertTrue(server.read("cfg/keystore.json").contains("certificates_ext.jks"));
		Thread.sleep(1000);
		// After the restart pause the TLS port must answer again with the same keystore.
		assertTrue(server.request(true, "GET", "/cmd=safAlive", null).contains("It's Alive!"));
	}

	@Test
	public void fileTransferUploadsDownloadsDeletesAndRefusesMissingKeyOrUrl() throws Exception
	{
		assumeTrue(ROOT);
		String url = "\"url\":\"http://127.0.0.1:" + web.getAddress().getPort();
		// The zip from /pkg.zip unpacks into ./up under the doc root, so up/sub/b.txt holds
		// "deep".
		String up = call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"k1\"," + url + "/pkg.zip\",\"dest\":\"./up\"");
		assertTrue(up, up.startsWith("HTTP/1.0 200") && up.contains("The process was successful"));
		assertEquals("deep", server.read("up/sub/b.txt"));
		// /bad.zip gets the non-zip bytes, so the transfer fails with 500 and no success text.
		String bad = call("POST", "/cmd=fileTransfer", true, "\"SafIncludeHeader\":true", "\"key\":\"k1\"," + url + "/bad.zip\",\"dest\":\"./up2\"");
		assertTrue(bad, bad.startsWith("HTTP/1.0 500") && !bad.contains("successful"));
		assertTrue(call("POST", "/cmd=fileTransfer", true, null, url + "/pkg.zip\",\"dest\":\"./up\"").endsWith("A required key is missing from the request: key"));
		assertTrue(call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"k1\",\"dest\":\"./up\"").endsWith("A required key is missing from the request: url"));
		// fileDownload needs a url too, even for a registered key.
		assertTrue(call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"reg1\",\"action\":\"fileDownload\"").endsWith("A required key is missing from the request: url"));
		// a receiver that refuses the file leaves it registered
		assertTrue(call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"reg1\",\"action\":\"fileDownload\"," + url + "/busy\"").startsWith("HTTP/1.0 500"));
		String down = call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"reg1\",\"action\":\"fileDownload\"," + url + "/recv\"");
		assertTrue(down, down.startsWith("HTTP/1.0 200"));
		// The receiver got the key, a newline, then the registered file's bytes.
		assertEquals("reg1\nregistered-bytes", new String(posted, "UTF-8"));
		// The successful download removed the registration, so a repeat is 404.
		assertTrue(call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"reg1\",\"action\":\"fileDownload\"," + url + "/recv\"").startsWith("HTTP/1.0 404"));
		startupMgr("start", "com.ibm.saf.restful.PluginConfigTask"); // registers reg1 again
		// fileDelete removes the registered file itself from disk, not only its key.
		assertTrue(call("POST", "/cmd=fileTransfer", true, null, "\"key\":\"reg1\",\"action\":\"fileDelete\"").startsWith("HTTP/1.0 200"));
		assertFalse(new File(server.docRoot, "plugin/out.zip").exists());
	}

	@Test
	public void secondaryAnswerIsAccumulatedBesideThePrimaryAndRoutableRequestReachesTheRouteClass() throws Exception
	{
		// The LUID is the path after /test/echo/ with a trailing slash, e.g. /a/b/; the array
		// holds the primary's answer first, then the secondary's wrapped under hooked.
		assertEquals("[{\"primary\":\"/a/b/\"},{\"hooked\":{\"secondary\":\"/a/b/\"}}]", body(server.request(false, "GET", "/test/echo/a/b", null)));
		// routable in the header sends the request to the route class, which echoes the LUID /x/,
		// the method as action and the request data.
		String routed = call("POST", "/test/echo/x/", false, "\"routable\":true", "\"q\":{\"n\":1}");
		assertEquals("{\"routed\":\"/x/\",\"action\":\"POST\",\"data\":{\"q\":{\"n\":1}}}", body(routed));
	}
}
