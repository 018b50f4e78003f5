/*
 * Starts an in-memory LDAP directory and sets ServerUtils properties so LDAPAuthModule binds as
 * cn=admin and searches under ou=people. Logins are then checked through a started server, where
 * good credentials get 200 and bad ones 401, and directly against the module for its codes on
 * wrong passwords, unknown users, a bad bind password, expired credentials and changed search
 * settings. Tests that alter a property put it back in finally, because the properties are shared.
 */
package com.ibm.saf.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Job 3: LDAP logins against UnboundID's in-memory directory on 127.0.0.1 holding ldap-users.ldif
 * (the README's run): through the running server, then the module's answers and settings.
 */
public class LDAPAuthModuleTest
{
	private static final String PEOPLE = "ou=people,dc=example,dc=com";
	/**
	 * Shared by all tests: started once before the class and shut down after it.
	 */
	private static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The admin DN and password the module binds with before it searches for a user.
		cfg.addAdditionalBindCredentials("cn=admin", "adminpw");
		cfg.setSchema(null); // as the command-line tool runs by default: the shadow attributes need no schema
		// Port 0 lets the system choose a free port; props() reads it back with getListenPort, so
		// it must run only after startListening.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ds = new InMemoryDirectoryServer(cfg);
		ds.importFromLDIF(true, LDAPAuthModuleTest.class.getResource("/ldap-users.ldif").getPath());
		ds.startListening();
		// Each entry is split at its first '=', so "bindDn=cn=admin" gives key bindDn and value
		// cn=admin.
		for (String p : props())
			ServerUtils.getProperties().setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
	}

	private static String[] props()
	{
		// The bind password is stored encrypted, in the format encryptPassBase64 produces.
		return new String[] { "LinuxAuthModule=" + LDAPAuthModule.class.getName(), "ldapHost=127.0.0.1", "ldapPort=" + ds.getListenPort(),
			"bindDn=cn=admin", "bindPass=" + SharedUtils.encryptPassBase64("adminpw"), "userBaseDn=" + PEOPLE };
	}

	@AfterClass
	public static void stopDirectory()
	{
		ds.shutDown(true);
	}

	@Test
	public void serverChosenByPropertyLogsInThroughLdap() throws Exception
	{
		// The server gets the same settings, and the LinuxAuthModule entry selects LDAP login
		// there.
		LoginServer server = new LoginServer(props());
		server.start();
		try
		{
			// Basic auth splits at the first colon, so "colon:colon-pw:1" logs in user colon with
			// password colon-pw:1.
			for (String good : new String[] { "jdoe:jdoe-pw", "colon:colon-pw:1" })
				assertTrue(good, server.fileDelete(good, null, null).startsWith("HTTP/1.0 200"));
			// oldpw gives its right password yet gets 401, because its password has aged out.
			for (String bad : new String[] { "jdoe:wrong", "nobody:x", "oldpw:oldpw-pw" })
				assertTrue(bad, server.fileDelete(bad, null, null).startsWith("HTTP/1.0 401"));
		}
		finally
		{
			server.stop();
		}
	}

	private static int login(String user, String pass)
	{
		// A new module for each call, so property changes made just before it are not hidden
		// behind an earlier instance.
		LDAPAuthModule m = new LDAPAuthModule();
		m.start();
		return m.verifyUser(new AgentCredential(user, pass));
	}

	@Test
	public void wrongPasswordUnknownUserAndBadBindGiveTheirCodes()
	{
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, login("jdoe", "wrong"));
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, login("jdoe", "")); // no anonymous bind
		assertEquals(IAuthenticationModule.AUTH_USER_UNKNOWN, login("nobody", "x"));
		assertEquals(IAuthenticationModule.AUTH_USER_UNKNOWN, login("j*", "jdoe-pw")); // no wildcard search
		Properties p = ServerUtils.getProperties();
		// Kept so the finally block can restore the working bind password.
		String bindPass = p.getProperty("bindPass");
		p.setProperty("bindPass", "wrong");
		try
		{
			// A failed admin bind is expected to give AUTH_GENERAL_ERR rather than a user-related
			// code.
			assertEquals(IAuthenticationModule.AUTH_GENERAL_ERR, login("jdoe", "jdoe-pw"));
		}
		finally
		{
			p.setProperty("bindPass", bindPass);
		}
	}

	@Test
	public void agedOutPasswordAndExpiredAccountGive50UnlessTheCheckIsOff()
	{
		assertEquals(IAuthenticationModule.AUTH_CRED_EXPIRED, login("oldpw", "oldpw-pw"));
		assertEquals(IAuthenticationModule.AUTH_CRED_EXPIRED, login("gone", "gone-pw"));
		ServerUtils.getProperties().setProperty("checkPasswordExpiration", "false");
		try
		{
			assertEquals(IAuthenticationModule.AUTH_SUCCESS, login("oldpw", "oldpw-pw"));
		}
		finally
		{
			// Removed rather than set to true, which puts the setting back to its default.
			ServerUtils.getProperties().remove("checkPasswordExpiration");
		}
	}

	@Test
	public void searchSettingsComeFromTheProperties()
	{
		Properties p = ServerUtils.getProperties();
		try
		{
			// Searching by cn, so the name "John Doe" finds jdoe's entry and jdoe's password
			// succeeds.
			p.setProperty("useridAttr", "cn");
			assertEquals(IAuthenticationModule.AUTH_SUCCESS, login("John Doe", "jdoe-pw"));
			// An objectclass filter that jdoe's entry does not match makes the same login come
			// back as an unknown user.
			p.setProperty("userObjectclass", "groupOfNames");
			assertEquals(IAuthenticationModule.AUTH_USER_UNKNOWN, login("John Doe", "jdoe-pw"));
			p.remove("useridAttr");
			p.remove("userObjectclass");
			p.remove("userBaseDn"); // whole tree: jdoe is also under ou=others, so not unique
			assertEquals(IAuthenticationModule.AUTH_USER_UNKNOWN, login("jdoe", "jdoe-pw"));
		}
		finally
		{
			p.remove("useridAttr");
			p.remove("userObjectclass");
			// Put back because the later tests rely on the search being limited to ou=people.
			p.setProperty("userBaseDn", PEOPLE);
		}
	}
}
