/*
 * Authenticates an AgentCredential against an LDAP directory. start() reads connection and search
 * settings from the server properties into the instance fields. verifyUser binds with the
 * configured service DN, searches the subtree under the base DN for entries with the configured
 * object class and user ID value, and requires exactly one match. It then binds again as that
 * entry's DN with the supplied password and can reject the login using the entry's shadow expiry
 * attributes. Until start() or the setters run, verifyUser uses the constructor values.
 */
package com.ibm.saf.auth;

import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Authentication module implementation performing authentication against a 
 * user repository via LDAP.
 */
 

public class LDAPAuthModule implements IAuthenticationModule {
    private static final String copyright0 = "Licensed Materials - Property of IBM";
    private static final String copyright1 = "5724-S81 ";
    private static final String copyright2 = "(C) Copyright IBM Corporation 2005, 2006  All Rights Reserved.";
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Passed as the source class name to every logger call in this class.
     */
    private static final String CLAS = LDAPAuthModule.class.getCanonicalName();
    /**
     * 86,400,000 ms; getCurrentDay divides epoch milliseconds by it to get whole days since the
     * epoch, the same day count the shadow attributes are compared against.
     */
    private static final long ONE_DAY_MS = (1000 * 60 * 60 * 24);
    
    /**
     * Each escape is a backslash plus the two hex digits of the character constant listed with it
     * below, as the LDAP filter string syntax defines.
     */
    private static final String ESCAPED_ESC = "\\5C";
    private static final String ESCAPED_ASTERISK = "\\2A";
    private static final String ESCAPED_LEFTPAREN = "\\28";
    private static final String ESCAPED_RIGHTPAREN = "\\29";
    private static final char ESC = '\\';
    private static final char ASTERISK = '*';
    private static final char LEFTPAREN = '(';
    private static final char RIGHTPAREN = ')';

    // config variables
    private String _ldapHost;
    private int _ldapPort;
    private String _bindDn;
    private String _bindPassword;
    private String _userBaseDn;
    private String _userIdAttr;
    private String _userOC;
    private boolean _checkExpiration;

    /**
     * These values apply until start() or the setters replace them; 389 is the standard plain LDAP
     * port.
     */
    public LDAPAuthModule() {
        _ldapHost = "127.0.0.1";
        _ldapPort = 389;
        _bindDn = "";
        _bindPassword = "";
        _userBaseDn = "";
        _userIdAttr = "uid";
        _userOC = "inetorgperson";
        _checkExpiration = true;
    }

    public void setLdapHost(final String host) {
        _ldapHost = host;
    }

    public void setLdapPort(final int port) {
        _ldapPort = port;
    }

    public void setBindDn(final String bindDn) {
        _bindDn = bindDn;
    }

    public void setBindPassword(final String bindPassword) {
        _bindPassword = bindPassword;
    }

    public void setUserBaseDn(final String userBaseDn) {
        _userBaseDn = userBaseDn;
    }

    public void setUseridAttr(final String attr) {
        _userIdAttr = attr;
    }

    public void setUserObjectclass(String objectclass) {
        _userOC = objectclass;
    }

    public void setCheckPasswordExpiration(boolean check) {
        _checkExpiration = check;
    }

    /**
     * @see com.ibm.saf.auth.IAuthenticationModule#start()
     */
    public void start() {
        try {
            // Every setting comes from the properties; a missing port, base DN, ID attribute,
            // object class or expiry check keeps its constructor or setter value. Any failure,
            // including decryption, is logged and leaves every field unchanged, because the
            // setters run only after everything is read.
            final Properties p = ServerUtils.getProperties();

            String ldapHost = p.getProperty("ldapHost");
            if (ldapHost == null) {
                // A missing ldapHost becomes "localhost" rather than keeping the current field, so
                // start() always replaces the constructor's host.
                ldapHost = "localhost";
            }

            String bindDn = p.getProperty("bindDn");
            if (bindDn == null) {
                // Like the host, a missing bindDn falls back to a fixed literal instead of keeping
                // an earlier setter value.
                bindDn = "cn=admin/o=example";
            }

            // The bindPass property holds an encrypted, base64 encoded password
            String bindPass = p.getProperty("bindPass");
            // Only a missing property uses the literal; a present value always goes through
            // decryption.
            if (bindPass == null) {
                bindPass = "<bind-password>";
            }
            else {
                bindPass = SharedUtils.decryptPassBase64(bindPass);
            }

            // The current port is converted to text as the default and parsed back, so an absent
            // property keeps 389; a value such as "389x" makes parseInt throw and the catch below
            // logs it.
            final int ldapPort = Integer.parseInt(p.getProperty("ldapPort", String.valueOf(_ldapPort)));
            final String userBaseDn = p.getProperty("userBaseDn", _userBaseDn);
            final String useridAttr = p.getProperty("useridAttr", _userIdAttr);
            final String userObjectclass = p.getProperty("userObjectclass", _userOC);
            // parseBoolean yields true only for "true" in any case, so a value like "yes" turns
            // the expiry check off.
            final boolean checkExpiration = Boolean.parseBoolean(p.getProperty("checkPasswordExpiration", String.valueOf(_checkExpiration)));

            setLdapHost(ldapHost);
            setLdapPort(ldapPort);
            setBindDn(bindDn);
            setBindPassword(bindPass);
            setUserBaseDn(userBaseDn);
            setUseridAttr(useridAttr);
            setUserObjectclass(userObjectclass);
            setCheckPasswordExpiration(checkExpiration);
        }
        catch (final Throwable t) {
            LogFactory.getLogger().exception(CLAS, "start", t);
        }
    }

    /**
     * @see com.ibm.saf.auth.IAuthenticationModule#stop()
     */
    public void stop() {
        // nothing to do here
    }

    private static long getCurrentDay() {
        long curr_time = System.currentTimeMillis();
        // Integer division truncates, so 1.5 days' worth of milliseconds gives day 1; days begin
        // at midnight UTC because the epoch clock is UTC based.
        return  (curr_time / ONE_DAY_MS);
    }

    /**
     * Each character is handled once in a single pass, so an inserted backslash is never escaped
     * again; for example "a*(b" becomes "a\2A\28b". All other characters are copied unchanged.
     */
    private static String escapeFilterChars(String s) {
        int len = s.length();
        StringBuffer buf = new StringBuffer(len);
        for(char c : s.toCharArray()) { 
            switch (c) {
                case ESC: buf.append(ESCAPED_ESC); break;
                case ASTERISK: buf.append(ESCAPED_ASTERISK); break;
                case LEFTPAREN: buf.append(ESCAPED_LEFTPAREN); break;
                case RIGHTPAREN: buf.append(ESCAPED_RIGHTPAREN); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * @see com.ibm.saf.auth.IAuthenticationModule#verifyUser(com.ibm.saf.server.AgentCredential)
     */
    public int verifyUser(final AgentCredential ag) {
        Properties env = null;
        DirContext ctx = null;
        NamingEnumeration<SearchResult> res = null;
        String userDn = null;
        String url = null;
        // -1 marks currentDay and the shadow values as unknown; every expiry test below requires
        // its operands to be non-negative.
        long currentDay = -1;

        // shadow account attributes (see user search returned attributes below)
        long shadowMax = -1;        // maximum password age
        long shadowLastChange = -1; // day password was last changed
        long shadowExpire = -1;     // account expiration

        String userName = ag.getUserID();
        String password = ag.getPassword();

        try {
            // bind with the configured DN
            try {
                env = new Properties();  
                url = "ldap://" + _ldapHost + ":" + _ldapPort;
                env.setProperty(Context.PROVIDER_URL, url);
                env.setProperty(Context.SECURITY_PRINCIPAL, _bindDn);
                env.setProperty(Context.SECURITY_CREDENTIALS, _bindPassword);
                // env is kept and reused for the user bind, where only the principal and
                // credentials are replaced.
                env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                ctx = new InitialDirContext(env);
            }
            catch (final NamingException e) {
                LogFactory.getLogger().exception(CLAS, "verifyUser", 
                    "Exception from initial LDAP bind", e);
                // The user's credentials have not been tried yet, so a failed service bind is
                // reported as a general error rather than a credential error.
                return AUTH_GENERAL_ERR;
            }

            // look up the userDn and make sure that username is unique 
            int totalResults = 0;
            try {
                // This return happens after the service bind, and the outer finally still closes
                // ctx.
                if (userName == null) {
                    return AUTH_CRED_INSUFFICIENT; // no user ID
                }
                userName = escapeFilterChars(userName);
                // With the defaults and user ID "jdoe" the filter is
                // "(&(objectclass=inetorgperson)(uid=jdoe))".
                String userFilter = "(&(objectclass=" + _userOC + ")(" + _userIdAttr + "=" + userName + "))";
                final String attrs[] = { "shadowExpire", "shadowLastChange", "shadowMax" };
                // Subtree scope, a count limit and time limit of 0, which JNDI treats as no limit,
                // only the three shadow attributes returned, no entry objects returned, and no
                // link dereferencing.
                SearchControls sc = new SearchControls(
                    SearchControls.SUBTREE_SCOPE, 
                    0, 
                    0 , 
                    attrs, 
                    false, 
                    false);

                res = ctx.search(_userBaseDn, userFilter, sc);

                // Every result is counted, and userDn and the shadow values are overwritten by
                // each entry; they are used only when exactly one entry matched.
                while (res.hasMore()) {
                    // make sure there is only one matching user
                    final SearchResult sr = res.next();
                    userDn = sr.getNameInNamespace();
                    ++totalResults;

                    // get shadow attrs
                    Attributes attrs1 = sr.getAttributes();
                    Attribute a = null;
                    try {
                        a = attrs1.get("shadowLastChange");
                        // Each value is cast to String and parsed; a non-string or non-numeric
                        // value throws and falls into the catch below.
                        if (a != null) shadowLastChange = Long.valueOf((String)a.get());

                        a = attrs1.get("shadowMax");
                        if (a != null) shadowMax = Long.valueOf((String)a.get());

                        a = attrs1.get("shadowExpire");
                        if (a != null) shadowExpire = Long.valueOf((String)a.get());

                        // currentDay is set only when all present attributes parsed, so a failed
                        // parse disables both expiry tests.
                        currentDay = getCurrentDay();
                    }
                    catch (final Exception e) {
                        // continue without expiration data
                        LogFactory.getLogger().exception(CLAS, "verifyUser",
                                "Exception getting shadow attrs", e);
                        // Resetting all four values keeps a partly parsed entry from triggering a
                        // check with mixed data.
                        shadowMax = -1;
                        shadowLastChange = -1;
                        shadowExpire = -1;
                        currentDay = -1;
                    }
                }
            }
            catch (final NamingException e) {
                LogFactory.getLogger().exception(CLAS, "verifyUser", 
                    "Exception from LDAP user lookup", e);
                // cleanup
                try {
                    // Errors while closing are swallowed so that the logged lookup error decides
                    // the result.
                    if (res != null) {
                        res.close();
                    }
                    res = null;
                }
                catch (final Exception e1) { /* ignore errors */ }
                return AUTH_GENERAL_ERR;
            }

            // Zero matches and several matches both give AUTH_USER_UNKNOWN, so an ambiguous user
            // ID never reaches the password bind.
            if (totalResults != 1) {
                if (LogFactory.getLogger().isFineEnabled()){
                    LogFactory.getLogger().log(500, 100, CLAS, 
                            "verifyUser", "userID not found or not unique.  Count=" + totalResults);
                }
                return AUTH_USER_UNKNOWN;
            }

            // an empty password would only give an unauthenticated bind
            if (password == null || password.length() == 0) {
                return AUTH_CRED_INSUFFICIENT; // bad password
            }

            // try to bind as the userDn using the supplied password
            try {
                // Same URL and factory as the service bind; only the identity changes to the DN
                // found by the search.
                env.setProperty(Context.SECURITY_PRINCIPAL, userDn);
                env.setProperty(Context.SECURITY_CREDENTIALS, password);
                // Creating the context without an exception means the server accepted the
                // password; the context is closed at once because only the bind result matters.
                DirContext userctx = new InitialDirContext(env);
                userctx.close();

                // The LDAP bind succeeded.  At this point, check
                // the shadow attributes if any are defined.  If 
                // so, make sure that password and/or account isn't expired
                if (_checkExpiration) {
                    // Example: shadowLastChange 19000 and shadowMax 90 give a last valid day of
                    // 19090; currentDay 19091 is expired, while 19090 still passes.
                    if ((currentDay >= 0) && (shadowLastChange >= 0) && (shadowMax >= 0)
                            && ((shadowLastChange + shadowMax) < currentDay)) {
                        return AUTH_CRED_EXPIRED;
                    }
                    else if ((currentDay >= 0) && (shadowExpire >= 0) 
                            && (shadowExpire < currentDay)) {
                        return AUTH_CRED_EXPIRED;
                    }
                }
                // Reached when the expiry check is off, when shadow data is missing or unparsable,
                // or when neither limit has passed.
                return AUTH_SUCCESS;
            }
            catch (final NamingException e) {
                LogFactory.getLogger().exception(CLAS, "verifyUser", 
                    "NamingException from user LDAP bind", e);
                // A rejected password raises AuthenticationException; other naming failures, such
                // as a lost connection, are general errors.
                if (e instanceof AuthenticationException) {
                    return AUTH_CRED_INSUFFICIENT; // bad password
                }
                return AUTH_GENERAL_ERR;
            }
        }
        finally {
            // Runs on every return path, including the early ones; close errors are ignored so
            // they cannot replace the chosen result code.
            try {
                if (ctx != null) {
                    ctx.close();
                }
                ctx = null;
            }
            catch (final Exception e) { /* ignore errors */ }
        }
    }/* end-of-verifyUser */
}/* end-of-LdapAuthModule */
