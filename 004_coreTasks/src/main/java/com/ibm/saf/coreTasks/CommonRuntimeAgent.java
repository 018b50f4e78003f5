package com.ibm.saf.coreTasks;

import com.ibm.saf.auth.IAuthenticationModule;
import com.ibm.saf.auth.LinuxPamAuthMod;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.IStatus;
import com.ibm.saf.server.util.ServerUtils;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 
 * Abstract base class for runtime agent tasks.
 * It verifies users through the configured authentication module, remembers verified
 * users by a cookie, and holds the settings of the HTTP response.
 *
 */
public abstract class CommonRuntimeAgent extends BaseAgent {

	@SuppressWarnings("unused")
	private final static String copyright0 = "Licensed Materials - Property of Example Vendor"; 
	@SuppressWarnings("unused")
	private final static String copyright1 = "5724-S81 ";
	@SuppressWarnings("unused")
	private final static String copyright2 = "(C) Copyright Example Vendor 2006  All Rights Reserved.";
	@SuppressWarnings("unused")
	private final static String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";


	private final static String CLAS = CommonRuntimeAgent.class.getCanonicalName() ;
	/**
	 * The name carries the time the class was loaded, so cookies issued before a restart have a
	 * different name and are never looked up.
	 */
	private static String USER_COOKIE = "SAFUserCookie"+System.currentTimeMillis();
	/**
	 * 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms. This is computed in int but stays well below
	 * Integer.MAX_VALUE, so it does not overflow.
	 */
	private static final long COOKIE_TIMEOUT =  5 * 24 * 60 * 60 * 1000; //5 days
	/**
	 * Maps the cookie value to the user id of the verified user. The table is static, so it is
	 * shared by all agents.
	 */
	private static Hashtable<String,String> hashUserCookies = new Hashtable<String, String>(); //cookie value (creation time) -> user id
	private static int pruneCount = 0;
	private static final SecureRandom COOKIE_RANDOM = new SecureRandom();


	protected long lDriftTime = -1;

	private ITaskContext context = null;

	private String mimeType = "application/xml";
	/**
	 * Only 0 counts as verified.
	 */
	private int authCode = IAuthenticationModule.AUTH_GENERAL_ERR;

	private long expires = 0;

	private String responseEncoding = "UTF-8";

	private URL attachedFile = null;

	@Deprecated
	private int osAuthCode = 10;

	public boolean login(AgentCredential credential ) {
		// Always allows the cookie shortcut and stores a new cookie on success.
		return verifyOSUser(credential );
	}

	public CommonRuntimeAgent() {
		super();
	} 

	/**
	 * @return a String array of the user, the IP address and the two optional tokens,
	 *         in that order, with missing values replaced by an empty String.
	 */
	public String[] createTokens(final Hashtable hashKeys) {
		return createTokens(hashKeys, null, null);
	}// createTokens()

	public String[] createTokens(final Hashtable hashKeys, final String sTok1)
	{
		return createTokens(hashKeys, sTok1, null);
	}// createTokens()

	/**
	 * hashKeys must not be null. Missing "user" or "ipaddr" entries and null tokens become "", so
	 * every element of the array is non-null.
	 */
	public String[] createTokens(final Hashtable hashKeys, String sTok1, String sTok2) {
		String sUser = (String)hashKeys.get("user");
		String sIP = (String)hashKeys.get("ipaddr");

		if (sUser == null) { sUser = "";  }
		if (sIP == null) { sIP = ""; }
		if (sTok1 == null) { sTok1 = ""; }
		if (sTok2 == null) { sTok2 = ""; }

		final String[] saTokens = { sUser, sIP, sTok1, sTok2};
		return saTokens; //user is first element and IP is second element of array
	}// createTokens()

	/**
	 * @return The encoding of HTTP response content from within this object.
	 *         Defaults to "UTF-8"
	 */
	public String getResponseEncoding()
	{
		return responseEncoding;
	}// getResponseEncoding()

	/**
	 * Set the encoding of HTTP response content from within this object.
	 * @param s   the encoding name
	 */
	public void setResponseEncoding(String s)
	{
		this.responseEncoding = s;
	}// setResponseEncoding()


	/**
	 * @return The expiration time of HTTP response content
	 *         from within this object.
	 *         Measured in milliseconds past epoch (i.e. the format of System.currentTimeMillis() )
	 *         Defaults to 0
	 */
	public long getResponseExpiration()
	{
		return this.expires;
	}// getResponseExpiration()


	/**
	 * Set the expiration time of HTTP response content
	 * from within this object.
	 * @param time   Measured in milliseconds past epoch (i.e. the format of System.currentTimeMillis() )
	 */
	public void setResponseExpiration(long time)
	{
		this.expires = time;
	}// setResponseExpiration()


	/**
	 * @return The MIME type of HTTP response content
	 *         from within this object.
	 *         Defaults to "application/xml"
	 */
	public String getResponseMimeType()
	{
		return mimeType;
	}// getResponseMimeType()

	/**
	 * Set the MIME type of HTTP response content
	 * from within this object.
	 * @param s   the MIME type
	 */
	public void setResponseMimeType(String s)
	{
		this.mimeType = s;
	}// setResponseMimeType()


	

	/**
	 * Quickly, if possible determine whether the request is already authenticated 
	 * @param cred the credential whose user id has to match the one stored for the cookie
	 * @return true if the request carries a user cookie known to the server for this user
	 * @throws Exception
	 */
	private boolean checkForUserCookie(AgentCredential cred) throws Exception {
		
		if (getTaskContext().getCookies() == null) {
			if(LogFactory.getLogger().isFineEnabled())LogFactory.getLogger().log(500, 200, CLAS, "checkForUserCookie", "[checkForUserCookie] false. No cookies in req");
			return false; //no cookies, must use credential
		}

		// The counter only advances on calls whose request carries cookies, so pruning happens
		// roughly once per 5000 such calls, not on a timer.
		if (pruneCount > 5000) { //only prune once every 5000 requests
			pruneCount = 0;
			// Iterates over a clone so that removing stale entries from the shared table cannot
			// disturb the iteration.
			Iterator it = ((Hashtable)hashUserCookies.clone()).keySet().iterator();
			long lCurrentTime = System.currentTimeMillis();
			while (it.hasNext()) {
				String sKey = (String) it.next();
				// Keys always have the form "<creation millis>-<hex>". Long.toHexString treats the
				// value as unsigned and never yields a '-', so the first '-' always ends the time
				// part.
				long lTime = Long.parseLong(sKey.substring(0, sKey.indexOf('-')));
				if ((lCurrentTime - lTime) > COOKIE_TIMEOUT) {
					hashUserCookies.remove(sKey ); //clean out stale user cookies
				}

			}
		} else {
			pruneCount++;
		}
		String sUserCookie = (String) getTaskContext().getCookies().get(USER_COOKIE);
		if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "checkForUserCookie", "[checkForUserCookie] userCookie in req:"+(sUserCookie != null) );
		if (sUserCookie != null && hashUserCookies.get(sUserCookie) != null) {
			if ((System.currentTimeMillis() - Long.parseLong(sUserCookie.substring(0, sUserCookie.indexOf('-')))) > COOKIE_TIMEOUT) {
				hashUserCookies.remove(sUserCookie); //stale user cookie
				return false;
			}
			// A known cookie alone is not enough: the stored user id must equal the credential's.
			// A null user id never matches.
			if (cred.getUserID() != null && hashUserCookies.get(sUserCookie).equals(cred.getUserID()) ) {
				if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "checkForUserCookie", "[checkForUserCookie] true. cookie known to server" );
				return true;
			} 
			if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "checkForUserCookie", "[checkForUserCookie] false. cookie and userid do not match" );
			return false;
		} else {
			if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "checkForUserCookie", "[checkForUserCookie] false. cookie not known to server" );
			return false;
		}
	}// checkForUserCookie()


	private void addUserCookie(AgentCredential cred) throws Exception {
		if (getTaskContext().getCookies() == null) return; //no cookies in req to carry the user cookie
		// creation time first, so stale cookies can be pruned; random part makes the value unguessable
		String sUserCookie = System.currentTimeMillis()+"-"+Long.toHexString(COOKIE_RANDOM.nextLong());
		getTaskContext().getCookies().put(USER_COOKIE,sUserCookie);
		hashUserCookies.put(sUserCookie, cred.getUserID());
		if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "test", "[addUserCookie] adding cookie to client and server" );
	}// addUserCookie()

	/**
	 * Forgets the user cookie of the current request on the server and removes it from the cookies.
	 */
	public void clearCachedCredentials() {
		if (getTaskContext().getCookies() == null) return; //no cookies in req
		String sUserCookie = (String)getTaskContext().getCookies().get(USER_COOKIE);
		if(LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "clearCachedCredentials", "[clearCachesCreds] clear cookie:"+(sUserCookie != null) );
		// Nothing is removed unless the server still knows the cookie value.
		if (sUserCookie != null && hashUserCookies.get(sUserCookie) != null) {
			hashUserCookies.remove(sUserCookie);
			getTaskContext().getCookies().remove(USER_COOKIE);
			if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "clearCachedCredentials", "[clearCachesCreds] cookie removed");

		}



	}// clearCachedCredentials()



	/**
	 * Accepts credentials and returns
	 * a boolean true if the supplied credentials are accepted by the authentication module
	 * (or by a known user cookie)
	 *
	 * @param credential An AgentCredential Object
	 * @return a boolean true if the supplied credentials are valid
	 */
	public boolean verifyOSUser(AgentCredential credential) 
	{
		return verifyOSUser(credential, true);
	}// verifyOSUser()

	/**
	 * Verifies the credential against the configured authentication module.
	 * @param credential the credential to verify
	 * @param cache whether a known user cookie is accepted and a new one stored on success
	 * @return true if the user was verified
	 */
	public synchronized boolean verifyOSUser(AgentCredential credential, boolean cache)  
	{      
		try {
			// A cookie hit skips the authentication module, so authCode and osAuthCode keep
			// whatever the previous verification left.
			if (cache && checkForUserCookie(credential) ) {
				if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "test", "[verifyOSUser] true");
				return true;
			}

			IAuthenticationModule authMod = ServerUtils.getAuthModule();
			// This is reset before each module call, so an exception or a failed module call can
			// never leave an earlier 0 (success) in place.
			authCode = IAuthenticationModule.AUTH_GENERAL_ERR;
			if (authMod instanceof com.ibm.saf.auth.LinuxPamAuthMod) {
				LinuxPamAuthMod mod = (LinuxPamAuthMod) authMod;				
				mod.setCaller(this);
				authCode = mod.verifyUser(credential); 
				// Only the PAM module updates this code; other modules leave its previous value.
				osAuthCode = mod.getPamCode();
			} else {
				authCode = authMod.verifyUser(credential);
			}
			// A cookie is stored only on success and only when caching was requested.
			if (authCode == IAuthenticationModule.AUTH_SUCCESS && cache) addUserCookie(credential);
			if (LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 200, CLAS, "test", "[verifyOSUser] "+(authCode==IAuthenticationModule.AUTH_SUCCESS));
			return (authCode == IAuthenticationModule.AUTH_SUCCESS);
		} catch (Throwable t) {
			LogFactory.getLogger().exception(CLAS, "verifyOSUser", t);
			return false;
		}

	}// verifyOSUser()

	public int getAuthModuleCode() {
		return authCode;
	}
	public int getPAMCode() {
		return osAuthCode;
	}


	/**
	 * Any table, including null, is accepted.
	 */
	public boolean configurationValid(Hashtable hashtable) {
		//every configuration is currently accepted
		return true;
	}

	public ITaskContext getTaskContext() {
		return context;
	}
	public void setTaskContext(ITaskContext content) {
		this.context = content;
	}

	/**
	 * Sets the response status object.
	 * @param status the status code object.
	 */
	public void setResponseStatus(IStatus status) {
		this.responseStatus = status;

	}
	/**
	 * Gets the response status object for error testing and error message retrieval.
	 * @return the status object.
	 */
	public IStatus getResponseStatus() {
		return this.responseStatus;

	}

	public void attachFile(URL url) {
		this.attachedFile = url;

	}
	public URL getAttachedFile() {
		return attachedFile;

	}



}//classEnd
