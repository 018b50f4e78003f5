package com.ibm.saf.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.saf.coreTasks.FileTransferAgent;
import com.ibm.saf.server.AgentCredential;

/**
 * Jobs 1 and 2: PAM logins (the default module, the build's native library) against the running
 * server with a local user made for the test; needs root (useradd, chpasswd, chage).
 */
public class LinuxPamAuthModTest
{
	private static final String USER = "saftestpam", AGED = "saftestpamold", PW = "Saf-Test-pam-pw";
	private static LoginServer server;

	private static void run(String input, String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (OutputStream o = p.getOutputStream())
		{
			if (input != null) o.write(input.getBytes());
		}
		p.waitFor();
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		assumeTrue("root".equals(System.getProperty("user.name")));
		server = new LoginServer();
		for (String u : new String[] { USER, AGED })
		{
			run(null, "useradd", "-M", u);
			run(u + ":" + PW + "\n", "chpasswd");
		}
		run(null, "chage", "-d", "0", AGED); // password must be changed before the next login
		// the library the build made in its doc root (next to the keystore)
		File lib = new File(new File(System.getProperty("saf.test.keystore")).getParentFile(), "native");
		new File(server.docRoot, "native").mkdirs();
		for (File f : lib.listFiles())
			Files.copy(f.toPath(), new File(server.docRoot, "native/" + f.getName()).toPath());
		System.setProperty("com.ibm.saf.rootDirectory", server.docRoot.getPath()); // this JVM loads it too
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server == null) return;
		try
		{
			server.stop();
		}
		finally
		{
			for (String u : new String[] { USER, AGED })
				run(null, "userdel", u);
		}
	}

	@Test
	public void localUserRunsTheTaskWrongPasswordAndUnknownUserGet401() throws Exception
	{
		String ok = server.fileDelete(USER + ":" + PW, null, null);
		assertTrue(ok, ok.startsWith("HTTP/1.0 200") && ok.endsWith("The process was successful\"}"));
		assertTrue(server.fileDelete(USER + ":wrong", null, null).startsWith("HTTP/1.0 401"));
		assertTrue(server.fileDelete(null, null, "{\"user\":\"saftestpamnone\",\"pass\":\"" + PW + "\"}").startsWith("HTTP/1.0 401"));
	}

	@Test
	public void userCookieOfOneLoginLetsTheNextRequestInWithoutPassword() throws Exception
	{
		String first = server.fileDelete(null, null, "{\"user\":\"" + USER + "\",\"pass\":\"" + PW + "\"}");
		Matcher m = Pattern.compile("set-cookie: (SAFUserCookie[^;\r\n]+)").matcher(first);
		assertTrue(first, m.find());
		assertTrue(server.fileDelete(null, m.group(1), "{\"user\":\"" + USER + "\"}").startsWith("HTTP/1.0 200"));
		assertTrue(server.fileDelete(USER + ":", null, null).startsWith("HTTP/1.0 401"));
		// the cookie belongs to its user only
		assertTrue(server.fileDelete(AGED + ":", m.group(1), null).startsWith("HTTP/1.0 401"));
	}

	@Test
	public void pamCodesReachTheModule() throws Exception
	{
		LinuxPamAuthMod mod = new LinuxPamAuthMod();
		mod.setCaller(new FileTransferAgent());
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, mod.verifyUser(new AgentCredential(USER, "wrong")));
		assertEquals(7, mod.getPamCode()); // PAM_AUTH_ERR
		// right password, but pam_acct_mgmt wants a new one
		assertEquals(IAuthenticationModule.AUTH_NEW_AUTHTOK_REQD, mod.verifyUser(new AgentCredential(AGED, PW)));
		assertEquals(12, mod.getPamCode());
	}
}
