/*
 * Creates a temporary doc root with a properties file, the build's keystore as
 * certificates_ext.jks and a lib/core.jar holding the two plugin descriptors, then runs
 * ConsoleAgentServer on it as a child JVM with the test class path. Tests may write more files
 * between construction and start. start launches the server and polls until the pid file exists
 * and safAlive answers; stop runs a second child with "stop" and waits for both; cleanup ends what
 * remains and deletes the doc root. request and connect give one-shot HTTP or HTTPS access, and
 * the server's output collects in a buffer read through output().
 */
package com.ibm.saf.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test support: a doc root in a temporary folder (properties, the build's keystore, the server
 * jar's plugin descriptors in lib/core.jar) and the server started on it as a child JVM with the
 * README's command, on free 127.0.0.1 ports; plus a raw HTTP/HTTPS client.
 */
public class ServerProcess
{
	public final File docRoot;
	/**
	 * port is the TLS port and plainPort the plain one; both come from freePort when the object is
	 * built.
	 */
	final int port = freePort();
	public final int plainPort = freePort();
	private Process server;
	/**
	 * A StringBuffer because the reader thread appends to it while tests read it.
	 */
	private final StringBuffer output = new StringBuffer();

	/** @param props lines of com.ibm.saf.properties */
	public ServerProcess(String... props) throws Exception
	{
		docRoot = Files.createTempDirectory("safdoc").toFile().getCanonicalFile();
		// The ILogger line always comes first; the given lines follow, one per line.
		StringBuilder sb = new StringBuilder("ILogger=com.ibm.saf.server.AgentLogger\n");
		for (String p : props)
			sb.append(p).append('\n');
		write("com.ibm.saf.properties", sb.toString());
		Files.copy(new File(System.getProperty("saf.test.keystore")).toPath(), new File(docRoot, "certificates_ext.jks").toPath());
		File lib = new File(docRoot, "lib");
		lib.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "core.jar"))))
		{
			for (String d : new String[] { "coretasks_safplugin.xml", "restful_safplugin.xml" })
			{
				jar.putNextEntry(new JarEntry(d));
				try (InputStream in = ServerProcess.class.getResourceAsStream("/" + d))
				{
					// The descriptors come from the test class path; a missing one leaves in null
					// and makes the constructor throw.
					in.transferTo(jar);
				}
			}
		}
	}

	static int freePort() 
	{
		// Binding port 0 gets a free port; closing the socket at once lets the server bind that
		// port later.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	void write(String name, String text) throws Exception
	{
		File f = new File(docRoot, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	String read(String name) throws Exception
	{
		File f = new File(docRoot, name);
		// A missing file gives empty text rather than an exception.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	File pidFile()
	{
		return new File(docRoot, "com.ibm.saf.pid");
	}

	/** Runs ConsoleAgentServer with the arguments; its output goes to the buffer. */
	Process run(final StringBuffer out, String... args) throws Exception
	{
		// Five fixed parts (java binary, root directory property, -cp, class path, main class)
		// followed by args: start passes localhost and the two ports, stop passes "stop".
		String[] cmd = new String[5 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dcom.ibm.saf.rootDirectory=" + docRoot;
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		cmd[4] = ConsoleAgentServer.class.getName();
		System.arraycopy(args, 0, cmd, 5, args.length);
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// A daemon thread drains the merged output so the child never blocks on a full pipe, and
		// the JVM can exit without joining it.
		Thread t = new Thread(() -> {
			try (InputStream in = p.getInputStream())
			{
				byte[] b = new byte[4096];
				// The loop ends at end of stream, when read returns -1; a read on this non-empty
				// buffer does not return 0.
				for (int n; (n = in.read(b)) > 0;)
					out.append(new String(b, 0, n, StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				// process ended
			}
		});
		t.setDaemon(true);
		t.start();
		return p;
	}

	/** Starts the server and waits until the plain port answers. */
	public void start() throws Exception
	{
		server = run(output, "localhost", "" + port, "" + plainPort);
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			try
			{
				// Exceptions while the port is still closed are ignored; after 30 s the collected
				// output goes into the exception.
				if (pidFile().exists() && request(false, "GET", "/cmd=safAlive", null).contains("It's Alive!")) return;
			}
			catch (Exception notYet)
			{
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("server did not start: " + output);
	}

	String output()
	{
		return output.toString();
	}

	/** Runs "stop" and waits for both processes to end. */
	public boolean stop() throws Exception
	{
		StringBuffer out = new StringBuffer();
		// The stop command runs as a second child on the same doc root; true needs it to end
		// within 60 s and the server within 30 s more.
		boolean stopped = run(out, "stop").waitFor(60, TimeUnit.SECONDS);
		return stopped && server.waitFor(30, TimeUnit.SECONDS);
	}

	/** Ends a server still running and deletes the doc root. */
	public void cleanup() throws Exception
	{
		// destroyForcibly does nothing to a server that has already ended after stop.
		if (server != null) server.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(docRoot.toPath()))
		{
			// Reverse order visits files before their parent directories, so each directory is
			// empty when it is deleted.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	static Socket connect(boolean tls, int port) throws Exception
	{
		if (!tls) return new Socket("127.0.0.1", port);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// The trust manager's empty checks accept the certificate from the copied keystore without
		// a CA chain.
		ctx.init(null, new TrustManager[] { new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] c, String a)
			{
			}

			public void checkServerTrusted(X509Certificate[] c, String a)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} }, null);
		return ctx.getSocketFactory().createSocket("127.0.0.1", port);
	}

	/** One HTTP/1.0 request; the answer (status line, headers, body) as text. */
	String request(boolean tls, String method, String uri, String body) throws Exception
	{
		// TLS requests go to port, plain ones to plainPort.
		try (Socket s = connect(tls, tls ? port : plainPort))
		{
			s.setSoTimeout(20000);
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			// HTTP/1.0 with a Content-Length, 0 when there is no body; transferTo then reads until
			// the server closes the connection, the 20 s timeout bounding each read.
			out.write((method + " " + uri + " HTTP/1.0\r\nHost: localhost\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(b);
			out.flush();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			s.getInputStream().transferTo(res);
			return res.toString("UTF-8");
		}
	}
}
