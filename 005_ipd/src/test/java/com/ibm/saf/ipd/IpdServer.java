/*
 * Runs the agent as a child JVM on a fresh doc root below base and talks to it over HTTP. create
 * makes the user and doc root and must come first; start launches the JVM and waits for safAlive;
 * callIn posts requests; destroy stops the JVM and removes the user. Every JVM started by run,
 * including "stop", uses the same doc root and class path and appends its output to
 * base/server.out.
 */
package com.ibm.saf.ipd;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.json.JSONObject;

/**
 * The SAF server of the server tests: a child JVM on base/docroot whose lib/ holds the IPD plugin
 * descriptor, with the build's keystore and PAM library, and a local user made for the test (needs
 * root) that sends the requests.
 */
public class IpdServer {

	public final File doc;
	/**
	 * Null until start; destroy only stops a server when it is set.
	 */
	public Process process;
	private final File base;
	/**
	 * Both ports are chosen when the object is built, so restarts reuse them.
	 */
	private final int port = freePort(), plain = freePort();
	private final String user, pw;

	public IpdServer(String user, String pw, File base) {
		this.user = user;
		this.pw = pw;
		this.base = base;
		doc = new File(base, "docroot");
	}

	/** Makes the user and a new doc root; skips the test unless run as root after the 003 build. */
	public void create() throws Exception {
		// Relative to the working directory of the test JVM.
		File built = new File("../003_saf/target/docroot");
		assumeTrue("root and the built doc root are needed", "root".equals(System.getProperty("user.name")) && built.isDirectory());
		exec("useradd", "-M", user);
		// chpasswd reads "user:password" from its standard input, written here without a shell.
		Process p = new ProcessBuilder("chpasswd").start();
		p.getOutputStream().write((user + ":" + pw + "\n").getBytes());
		p.getOutputStream().close();
		p.waitFor();
		// Removes the previous run's doc root, database and server.out.
		exec("rm", "-rf", base.getPath());
		new File(doc, "lib").mkdirs();
		new File(doc, "Log").mkdirs();
		exec("cp", "-r", built + "/native", built + "/certificates_ext.jks", doc.getPath());
		write(new File(doc, "com.ibm.saf.properties"), "ILogger=com.ibm.saf.server.AgentLogger\nAgentPort=" + port + "\nAgentPortUnsecure=" + plain + "\n");
		// The jar holds the IPD and core task plugin descriptors.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(doc, "lib/ipd.jar").toPath()))) {
			for (String d : new String[] { "ipd_safplugin.xml", "coretasks_safplugin.xml" }) {
				jar.putNextEntry(new JarEntry(d));
				try (InputStream in = IpdServer.class.getResourceAsStream("/" + d)) {
					in.transferTo(jar);
				}
			}
		}
	}

	/** Stops the server if it was started and removes the user. */
	public void destroy() throws Exception {
		if (process != null) {
			// "stop" is a second JVM on the same doc root; after up to 60 s the original is killed
			// and awaited for up to 30 s.
			run("stop").waitFor(60, TimeUnit.SECONDS);
			process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
		exec("userdel", user);
	}

	public void start() throws Exception {
		process = run("localhost", "" + port, "" + plain);
		// Up to 300 × 100 ms, about 30 seconds; connection errors while the server is not yet
		// listening are swallowed.
		for (int i = 0; i < 300; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + plain + "/cmd=safAlive").openConnection();
				if (c.getResponseCode() == 200) return;
			} catch (Exception notYet) {
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("server did not start: " + read(new File(base, "server.out")));
	}

	public Process run(String... args) throws Exception {
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-Dcom.ibm.saf.rootDirectory=" + doc, "-cp", System.getProperty("java.class.path"),
				"com.ibm.saf.server.ConsoleAgentServer" };
		cmd = java.util.stream.Stream.concat(java.util.Arrays.stream(cmd), java.util.Arrays.stream(args)).toArray(String[]::new);
		// Appending keeps the output of earlier starts and stops in server.out.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(base, "server.out"))).start();
	}

	/** POSTs the request JSON (header with the test user, data from name/value pairs) to /cmd=key. */
	public String callIn(String locale, String key, String... data) throws Exception {
		JSONObject d = new JSONObject();
		for (int i = 0; i < data.length; i += 2)
			d.put(data[i], data[i + 1]);
		JSONObject h = new JSONObject().put("user", user).put("pass", pw);
		// The locale goes into the header only when given.
		if (locale != null) h.put("locale", locale);
		byte[] body = new JSONObject().put("comIbmSafRequestHeader", h).put("comIbmSafRequestData", d).toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + plain + "/cmd=" + key).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		// Codes of 400 and above are read from the error stream, so their body is returned instead
		// of getInputStream throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static JSONObject json(String s) {
		// Plain-text answers such as message strings fail here with the text as message.
		assertTrue(s, s.startsWith("{"));
		return new JSONObject(s);
	}

	public static void exec(String... cmd) throws Exception {
		// Waits for the command to end; its exit status is not checked.
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	public static int freePort() {
		// Port 0 lets the system pick a free port, which is released when the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File f) throws Exception {
		// A missing file reads as "".
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
