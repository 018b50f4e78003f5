/*
 * Tests I5NativeAuthMod's translation of jt400 security return codes into IAuthenticationModule
 * codes, its refusal of blank or special user names, and how ServerUtils picks the module class
 * from the os.name system property. The last test changes global JVM state and restores os.name in
 * a finally block.
 */
package com.ibm.saf.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.util.ServerUtils;

/**
 * The modules for hosts these machines lack: i5's local checks and its mapping of jt400's security
 * return codes, and the per-OS property that picks the Windows and i5 modules.
 */
public class I5NativeAuthModTest
{
	private final I5NativeAuthMod mod = new I5NativeAuthMod();

	/**
	 * For example, map(AS400SecurityException.PASSWORD_EXPIRED) is expected to give
	 * AUTH_CRED_EXPIRED.
	 */
	private int map(int rc)
	{
		// jt400's own exception as AS400.authenticate throws it (its constructor is protected)
		return mod.convertI5ToAuth(new AS400SecurityException(rc) { }.getReturnCode());
	}

	@Test
	public void securityReturnCodesMapToAuthCodes()
	{
		assertEquals(IAuthenticationModule.AUTH_CRED_EXPIRED, map(AS400SecurityException.PASSWORD_EXPIRED));
		assertEquals(IAuthenticationModule.AUTH_USER_UNKNOWN, map(AS400SecurityException.USERID_UNKNOWN));
		assertEquals(IAuthenticationModule.AUTH_USER_UNKNOWN, map(AS400SecurityException.USERID_NOT_SET));
		assertEquals(IAuthenticationModule.AUTH_ACCT_EXPIRED, map(AS400SecurityException.USERID_DISABLE));
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, map(AS400SecurityException.SPECIAL_AUTHORITY_INSUFFICIENT));
		// An incorrect password has no dedicated code here and is expected as AUTH_GENERAL_ERR.
		assertEquals(IAuthenticationModule.AUTH_GENERAL_ERR, map(AS400SecurityException.PASSWORD_INCORRECT));
	}

	@Test
	public void missingOrCurrentCredentialsAreRefusedBeforeAnyHost()
	{
		// An empty user, an empty password and the special name *current each expect
		// AUTH_CRED_INSUFFICIENT.
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, mod.verifyUser(new AgentCredential("", "pw")));
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, mod.verifyUser(new AgentCredential("qsecofr", "")));
		assertEquals(IAuthenticationModule.AUTH_CRED_INSUFFICIENT, mod.verifyUser(new AgentCredential("*current", "pw")));
	}

	@Test
	public void eachOsReadsItsOwnModuleProperty() throws Exception
	{
		// These go into the shared ServerUtils properties, which stay set for every later test in
		// the same JVM.
		ServerUtils.getProperties().setProperty("WindowsAuthModule", WindowsNativeAuthMod.class.getName());
		ServerUtils.getProperties().setProperty("i5AuthModule", I5NativeAuthMod.class.getName());
		// Saved so the finally block can restore the real OS name for the other tests.
		String os = System.getProperty("os.name");
		try
		{
			System.setProperty("os.name", "Windows Server 2022");
			assertTrue(ServerUtils.getAuthModule() instanceof WindowsNativeAuthMod);
			// Changing os.name alone is not enough: the Windows module chosen above would be
			// returned again without the restart on the next line.
			System.setProperty("os.name", "OS/400");
			assertTrue(new ServerUtils().restartAuthModule()); // forgets the module the JVM kept
			assertTrue(ServerUtils.getAuthModule() instanceof I5NativeAuthMod);
		}
		finally
		{
			System.setProperty("os.name", os);
		}
	}
}
