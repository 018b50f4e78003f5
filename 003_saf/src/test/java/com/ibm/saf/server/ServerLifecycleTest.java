/*
 * Runs its four tests in name order against one server child process, because each depends on the
 * one before: b needs the server started for a, c stops it, and d reads logs completed by that
 * stop. The properties turn finest and warning logging on and trace off, and a fileSrv config is
 * written before start. cleanup only forcibly ends what remains and deletes the doc root, since
 * stopping is itself a test.
 */
package com.ibm.saf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1-3 and 9: start with host and ports, refuse a second instance, stop from a second
 * process; runtime and audit logs, with finest logging on. One server (child JVM) for the whole
 * class, in method order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerLifecycleTest
{
	private static ServerProcess server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new ServerProcess("TraceLevelLogging=false", "WarningLevelLogging=true", "FinestLevelLogging=true");
		// the fileSrv config task reads it through the woven JsonUtils: finest entry and exit lines
		server.write("fileSrv/logs.json", "{\"file\":\"logs\",\"uriFragment\":\"/logs\"}");
		server.start();
	}

	@AfterClass
	public static void cleanup() throws Exception
	{
		server.cleanup();
	}

	@Test
	public void a_startPrintsInfoWritesPidAndAnswersOnBothPorts() throws Exception
	{
		assertTrue(server.output(), server.output().contains("[info] " + ServerResources.get().getString("caServiceMainServerStarted")));
		assertTrue(server.pidFile().exists());
		// The pid file's second line is the agent hash id, which both the plain and the TLS answer
		// must carry.
		String agentHashId = server.read("com.ibm.saf.pid").split("\\R")[1];
		String plain = server.request(false, "GET", "/cmd=safAlive", null);
		String tls = server.request(true, "GET", "/cmd=safAlive", null);
		for (String answer : new String[] { plain, tls })
		{
			assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
			assertTrue(answer, answer.contains("\"agentHashId\":\"" + agentHashId + "\""));
		}
	}

	@Test
	public void b_secondStartIsRefused() throws Exception
	{
		StringBuffer out = new StringBuffer();
		// A second start on the same ports must exit within 60 s with the port-in-use error and
		// leave the first server's pid file and service in place.
		Process second = server.run(out, "localhost", "" + server.port, "" + server.plainPort);
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		String refused = ServerResources.get().getString("caServiceMainPortInUse", new String[] { "" + server.port });
		assertTrue(out.toString(), out.toString().contains("[error] " + refused));
		assertTrue(server.pidFile().exists());
		assertTrue(server.request(false, "GET", "/cmd=safAlive", null).contains("It's Alive!"));
	}

	@Test
	public void c_stopEndsServerAndRemovesPid() throws Exception
	{
		// stop is true only when both the stop command and the server end in time; the pid file
		// must then be gone.
		assertTrue(server.stop());
		assertFalse(server.pidFile().exists());
	}

	@Test
	public void d_logsRecordStartRequestsAndStopAtPropertyLevels() throws Exception
	{
		String audit = server.read("logs/SafAuditLog.log");
		assertTrue(audit, audit.contains(ServerResources.get().getString("saCaStartServer")));
		assertTrue(audit, audit.contains(ServerResources.get().getString("saAuditNewRequest", new String[] { "", "com.ibm.saf.coreTasks.SafAliveTask" })));
		assertTrue(audit, audit.contains(ServerResources.get().getString("saCaStopServer")));
		String runtime = server.read("logs/SafRuntime.log");
		// Lines at -900 and -300 must appear, while -500, inside the trace range, must not.
		assertTrue(runtime, runtime.contains("-900,"));
		assertTrue(runtime, runtime.contains("-300,"));
		// trace level (400-800) is off in this doc root
		assertEquals(runtime, -1, runtime.indexOf("-500,"));
	}
}
