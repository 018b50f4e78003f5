/*
 * Starts one server child process whose properties allow three bad requests per five-second
 * period, then checks that after the third a valid key from the same client gets a 404 with the
 * lockout text and the audit log records the exile.
 */
package com.ibm.saf.server;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: AttemptCount bad requests within AttemptPeriod lock the client out, also from valid keys.
 */
public class LockoutTest
{
	private static ServerProcess server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new ServerProcess("AttemptCount=3", "AttemptPeriod=5", "TimeoutPeriod=1");
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
		server.cleanup();
	}

	@Test
	public void thirdBadRequestLocksTheClientOut() throws Exception
	{
		server.request(false, "GET", "/cmd=bad1", null);
		// The second bad request goes over TLS, so plain and TLS requests count toward one total;
		// the valid safAlive between bad2 and bad3 does not reset it.
		server.request(true, "GET", "/cmd=bad2", null);
		assertTrue(server.request(false, "GET", "/cmd=safAlive", null).contains("It's Alive!"));
		server.request(false, "GET", "/cmd=bad3", null);
		String locked = server.request(false, "GET", "/cmd=safAlive", null);
		assertTrue(locked, locked.startsWith("HTTP/1.0 404"));
		assertTrue(locked, locked.endsWith(ServerResources.get().getString("caLockedOut")));
		String audit = server.read("logs/SafAuditLog.log");
		assertTrue(audit, audit.contains(ServerResources.get().getString("saCaExileClient", new String[] { "127.0.0.1" })));
	}
}
