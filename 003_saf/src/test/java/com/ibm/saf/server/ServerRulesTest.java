/*
 * Checks server rules in process against a temporary doc root built once for the class: cfg/ files
 * overriding base settings, warnings counting toward exile with a zero timeout freeing the client,
 * secrets hidden in log text, and daemon tasks running on a thread until stopped. The setup writes
 * base settings and cfg/ files, then points com.ibm.saf.rootDirectory at the doc root. The tests
 * read shared static state (settings, exiled clients, daemon tasks), so they depend on that setup.
 */
package com.ibm.saf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.saf.coreTasks.DaemonBaseTask;
import com.ibm.saf.coreTasks.IDaemonTask;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.ServerUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on, in process (this class has a JVM of its own, see the pom): cfg/ overrides,
 * lock-out counting and release, hiding secrets from logs, daemon tasks.
 */
public class ServerRulesTest
{
	private static ServerProcess docRoot;

	@BeforeClass
	public static void docRoot() throws Exception
	{
		docRoot = new ServerProcess("AttemptCount=2", "AttemptPeriod=5", "TimeoutPeriod=0", "LogConversations=0");
		// The leading "#" line checks that a cfg file may carry a comment before its JSON; the
		// test expects this 7 to win over the base value 0.
		docRoot.write("cfg/LogConversations.json", "# commented JSON\n{\"LogConversations\": 7}");
		// This key is absent from the base settings, so the test expects it to be ignored.
		docRoot.write("cfg/NotInBaseFile.json", "{\"NotInBaseFile\": \"x\"}");
		System.setProperty("com.ibm.saf.rootDirectory", docRoot.docRoot.getPath());
	}

	@AfterClass
	public static void cleanup() throws Exception
	{
		docRoot.cleanup();
	}

	@Test
	public void cfgFileOverridesOnlyKeysOfTheBaseFile()
	{
		assertEquals(7, ServerUtils.getLogConversations());
		assertNull(ServerUtils.getProperties().getProperty("NotInBaseFile"));
		assertEquals("2", ServerUtils.getProperties().getProperty("AttemptCount"));
	}

	@Test
	public void attemptCountWarningsExileAndTimeoutFrees() throws Exception
	{
		// Port 0 picks a free loopback port; peer is the accepted side, whose address the warnings
		// are recorded against.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
			Socket peer = ss.accept())
		{
			// With AttemptCount=2, one warning still leaves the client allowed and nobody exiled.
			HttpServerConnection.warnClient(peer, "/cmd=x", HttpServerConnection.WARN_BAD_URI);
			assertTrue(HttpServerConnection.verifyClientAccess(peer));
			assertEquals(0, HttpServerConnection.snapshot().getJSONObject("exiledClients").length());
			// The second warning reaches the count of 2, so exactly one client is exiled.
			HttpServerConnection.warnClient(peer, "/cmd=y", HttpServerConnection.WARN_BAD_UID_PASS);
			assertEquals(1, HttpServerConnection.snapshot().getJSONObject("exiledClients").length());
			// TimeoutPeriod=0: the exile is over at the next try
			Thread.sleep(5);
			assertTrue(HttpServerConnection.verifyClientAccess(peer));
			assertEquals(0, HttpServerConnection.snapshot().getJSONObject("exiledClients").length());
		}
	}

	@Test
	public void secretsAreEncryptedOrDroppedInLogText() throws Exception
	{
		// The header's pass is a string and the top-level pass is an object, so both cases are
		// checked.
		JSONObject cmd = new JSONObject("{\"comIbmSafRequestHeader\":{\"user\":\"bob\",\"pass\":\"s3cretPW\"},\"pass\":{\"a\":1}}");
		JSONObject safe = new JSONObject(AgentSecretInfoManager.getInstance().createSafeString(cmd, 0));
		String hidden = safe.getJSONObject("comIbmSafRequestHeader").getString("pass");
		assertFalse(hidden.contains("s3cretPW"));
		// The header secret must be reversibly encrypted, not just masked.
		assertEquals("s3cretPW", SharedUtils.decryptPassBase64(hidden));
		// A pass outside the header is replaced by a mask instead.
		assertEquals("******", safe.getString("pass"));

		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("user", "bob");
		data.put("pass", "s3cretPW");
		assertFalse(AgentSecretInfoManager.getInstance().createSafeString(data).contains("s3cretPW"));
	}

	/** A daemon whose run() loops until stop(). */
	public static class LoopingDaemon extends DaemonBaseTask
	{
		/**
		 * Volatile so that stop() called on the test thread is seen by the daemon's thread.
		 */
		private volatile boolean stopped = false;

		public void run()
		{
			// Parks 1 ms between checks instead of spinning.
			while (!stopped)
				LockSupport.parkNanos(1000000);
		}

		public void stop()
		{
			stopped = true;
		}
	}

	@Test
	public void daemonTaskRunsOnItsOwnThreadUntilStopped() throws Exception
	{
		String name = LoopingDaemon.class.getName();
		TimedTaskRunner runner = new TimedTaskRunner();
		assertTrue(runner.startDaemonTask(name));
		IDaemonTask task = DataStore.getInstance().getDaemonTasks().get(name);
		assertTrue(task.getThread().isAlive());
		assertEquals("running", TimedTaskRunner.getStatus().getJSONObject("perTasks").getJSONObject(name).getString("state"));
		// The assertion that follows needs stop to return only after the daemon's thread has
		// ended.
		runner.stop(task);
		assertFalse(task.getThread().isAlive());
		assertEquals("stopped", TimedTaskRunner.getStatus().getJSONObject("perTasks").getJSONObject(name).getString("state"));
	}
}
