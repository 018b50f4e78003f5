/*
 * Starts one server child process for the whole class: the properties turn trace logging on and
 * set the conversation log to zero, and a cfg/ file and a fileSrv config with its file are written
 * before start. Each test talks raw HTTP to the server through ServerProcess.request, or through
 * its own socket for keep-alive, and checks the status line, headers and body. Other tests read
 * the runtime, audit and conversation logs under the doc root after their own requests. All tests
 * share the running server and its logs.
 */
package com.ibm.saf.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4-6, 8-10 against one running server (child JVM): plugins from lib/, the config task that
 * publishes files, alive over HTTP with JSON/XML and header choices, unknown keys, keep-alive,
 * conversation log without secrets, trace level, cfg/ override.
 */
public class RequestJobsTest
{
	private static ServerProcess server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// TraceLevelLogging=true produces the -500 lines that
		// traceLevelFromPropertiesWritesDebugLines looks for; the zero conversation setting here
		// lets the cfg file's value be seen to win.
		server = new ServerProcess("TraceLevelLogging=true", "LogConversations=0");
		// job 10: the cfg file turns the conversation log on
		server.write("cfg/LogConversations.json", "{\"LogConversations\": \"50\"}");
		// job 4: a file the fileSrv config task publishes at start
		server.write("hello.txt", "hello-file");
		// The config names hello.txt, written at the doc root just above, and the fragment it is
		// served under, so it answers at /ibm/saf/fileSrv/hello.txt.
		server.write("fileSrv/hello.json", "{\"file\":\"hello.txt\",\"uriFragment\":\"/hello.txt\"}");
		// Started only after the files are written, so the server finds the cfg override and the
		// fileSrv config when it loads.
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
		server.cleanup();
	}

	private static String header(String json) throws Exception
	{
		// Wraps the given header fields in comIbmSafRequestHeader and URL-encodes the JSON into
		// the query string, so a GET carries what a POST would send in its body.
		return "/cmd=safAlive?" + URLEncoder.encode("{\"comIbmSafRequestHeader\":" + json + "}", "UTF-8");
	}

	@Test
	public void pluginsFromLibAndConfigTaskServeAPublishedFile() throws Exception
	{
		String answer = server.request(false, "GET", "/ibm/saf/fileSrv/hello.txt", null);
		assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
		assertTrue(answer, answer.contains("Content-Type: text/plain"));
		// request returns headers and body together, so endsWith checks that the body is exactly
		// the file's text.
		assertTrue(answer, answer.endsWith("hello-file"));
	}

	@Test
	public void aliveAnswersJsonOrXmlAsTheEncodingHeaderAsks() throws Exception
	{
		String json = server.request(false, "GET", "/cmd=safAlive", null);
		assertTrue(json, json.contains("Content-Type: application/json"));
		// The expected text fixes the key order message, OS, version; OS is this JVM's os.name,
		// which the child JVM on the same machine reports too.
		assertTrue(json, json.contains("{\"message\":\"It's Alive!\",\"OS\":\"" + System.getProperty("os.name") + "\",\"version\":\"1.0\""));

		String xml = server.request(false, "GET", header("{\"encoding\":\"application/xml\"}"), null);
		assertTrue(xml, xml.contains("Content-Type: application/xml"));
		// The apostrophe in the message comes back as &apos; in the XML form.
		assertTrue(xml, xml.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>It&apos;s Alive!</message>"));
	}

	@Test
	public void safIncludeHeaderAddsTheResponseHeader() throws Exception
	{
		// The header travels in the POST body here, and in the query string for the XML case, so
		// both ways of sending it are covered.
		String json = server.request(false, "POST", "/cmd=safAlive", "{\"comIbmSafRequestHeader\":{\"encoding\":\"application/json\",\"SafIncludeHeader\":\"true\"}}");
		assertTrue(json, json.contains("\"comIbmSafResponseHeader\""));
		assertTrue(json, json.contains("\"comIbmSafResponseData\""));
		String xml = server.request(false, "GET", header("{\"encoding\":\"application/xml\",\"SafIncludeHeader\":\"true\"}"), null);
		// With the flag on, the XML answer puts the response header inside a saf-prefixed
		// namespaced root element.
		assertTrue(xml, xml.contains("<saf:saf xmlns:saf=\"http://www.vendor.example/schema/saf\"><saf:comIbmSafResponseHeader>"));
	}

	@Test
	public void unknownKeyIs404PageNotSupported() throws Exception
	{
		String answer = server.request(false, "GET", "/cmd=noSuchTask", null);
		assertTrue(answer, answer.startsWith("HTTP/1.0 404"));
		assertTrue(answer, answer.endsWith(ServerResources.get().getString("caPageNotSupported")));
	}

	@Test
	public void keepAliveConnectionServesTwoRequests() throws Exception
	{
		// Uses a socket directly because ServerProcess.request sends HTTP/1.0 and reads to end of
		// stream, which cannot show two answers on one connection.
		try (Socket s = ServerProcess.connect(false, server.plainPort))
		{
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			for (int i = 0; i < 2; i++)
			{
				out.write("GET /cmd=safAlive HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				StringBuilder head = new StringBuilder();
				// Reads the head one byte at a time up to the blank line, so none of the body is
				// consumed before Content-Length is known.
				while (!head.toString().endsWith("\r\n\r\n"))
					head.append((char) in.read());
				assertTrue(head.toString(), head.toString().contains("Connection: Keep-Alive"));
				// The regex keeps only the digits after Content-Length:, e.g. a head with
				// "Content-Length: 120" gives 120; readNBytes then takes exactly the body and
				// leaves the stream at the start of the next answer.
				int length = Integer.parseInt(head.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
				assertTrue(new String(in.readNBytes(length), StandardCharsets.UTF_8).contains("It's Alive!"));
			}
		}
	}

	@Test
	public void conversationIsSavedWithoutThePassword() throws Exception
	{
		// Sent over TLS with a user and pass in the header; the test then checks that no saved
		// conversation or log contains the pass value.
		String answer = server.request(true, "POST", "/cmd=safAlive", "{\"comIbmSafRequestHeader\":{\"user\":\"bob\",\"pass\":\"s3cretPW\"}}");
		assertTrue(answer, answer.contains("It's Alive!"));
		// the exchange is saved once the answer is sent
		File dir = new File(server.docRoot, "logs/conversations");
		boolean found = false;
		// Polls every 100 ms for up to 10 s, because the file is written after the answer; a match
		// needs the user field and a closing brace, so a half-written file is not counted.
		for (long end = System.currentTimeMillis() + 10000; !found && System.currentTimeMillis() < end; Thread.sleep(100))
		{
			for (File f : dir.exists() ? dir.listFiles() : new File[0])
			{
				String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				found |= text.contains("\"user\": \"bob\"") && text.trim().endsWith("}");
				// Every conversation file read on every pass must lack the password, not only the
				// one that matches.
				assertFalse(text, text.contains("s3cretPW"));
			}
		}
		assertTrue(found);
		assertFalse(server.read("logs/SafRuntime.log").contains("s3cretPW"));
		assertFalse(server.read("logs/SafAuditLog.log").contains("s3cretPW"));
	}

	@Test
	public void traceLevelFromPropertiesWritesDebugLines() throws Exception
	{
		server.request(false, "GET", "/cmd=safAlive", null);
		// -500 marks a trace-level line, which ServerLifecycleTest checks is absent when trace
		// logging is off.
		assertTrue(server.read("logs/SafRuntime.log").contains("-500,"));
	}
}
