/*
 * Serves one accepted client socket and keeps a class-wide record, keyed by IP, of clients that
 * misbehave. An instance is built with the socket and its HttpServer and sets a read timeout. When
 * run, it parses an HttpRequest from the input stream, writes a fixed HTML response and closes the
 * socket. The static side is a two-stage block list: warnClient counts bad logins and bad URIs per
 * IP inside a sliding ATTEMPT_PERIOD window and moves a client to the exiled table once it reaches
 * ATTEMPT_COUNT, and verifyClientAccess refuses exiled clients until TIMEOUT_PERIOD passes with no
 * further attempt. Thresholds come from server properties when the class loads, and snapshot
 * exports both tables as JSON.
 */
package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerUtils;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/** Handles a single HTTP client connection and keeps track of misbehaving clients.
 */
public class HttpServerConnection implements Runnable
{
    //-----------------------------------------------------
    // Variables
    //-----------------------------------------------------
    /** What class am I?
     */
    private static final String CLAS = HttpServerConnection.class.getCanonicalName();

    private static final String copyright0 = "Licensed Materials - Property of Example Vendor";
    private static final String copyright1 = "5724-S81 ";
    private static final String copyright2 = "(C) Copyright Example Vendor 2005  All Rights Reserved.";
    private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /** The 'TIMEOUT' obviously is the time in milliseconds after which we're
     *  gonna assume our client is a dead camel.
     */
    protected static final int TIMEOUT = 20000;

    /** The client connection to which we will be applying HTTP transactions.
     */
    protected Socket socket;

    /** The server listener object to which we were launched from
     */
    protected HttpServer listener;

    /** The request object built from the client's input stream.
     */
    protected HttpRequest request;

    /** In case anyone wants to know, in cases where we didn't wind up in
     *  some end state without sending a response, we'll store our response
     *  to the request here.
     */
    protected HttpResponse response;
    
    /** These hashtables hold our clients.
     */
    private static Hashtable<String, ExiledClient> exiledClients = new Hashtable<String, ExiledClient>();

    /**
     * Warned clients are keyed by the IP string, the same key used for exiledClients, and hold the
     * running count within the attempt window; a client leaves this table when it is exiled or
     * when its window lapses.
     */
    private static Hashtable<String, WarnedClient> warnedClients = new Hashtable<String, WarnedClient>();
    
  public static final String PROP_FILE = "com.ibm.saf.properties";
  /**
   * Defaults in milliseconds; the static block below may replace them from the properties
   * TimeoutPeriod (hours), AttemptCount and AttemptPeriod (minutes).
   */
  protected static long TIMEOUT_PERIOD = 60 * 60 * 1000 * 1;    // one hour
  protected static long ATTEMPT_COUNT = 200;                    // 200 times
  protected static long ATTEMPT_PERIOD = 5 * 60 * 1000;         // over 5 minutes

  /**
   * Reason codes for warnClient: only WARN_BAD_UID_PASS bumps the bad-login counter, and any other
   * value, not only WARN_BAD_URI, bumps the bad-URI counter.
   */
  public static final int WARN_BAD_UID_PASS = 100;
  public static final int WARN_BAD_URI = 200;

  /**
   * Caches keyed by remote address with the port stripped, mapping to the host name and the
   * literal IP, so the host name lookup runs only on the first sighting of a key.
   */
  protected static Hashtable<String, String> hashHosts = new Hashtable<String, String>();
  protected static Hashtable<String, String> hashAddr = new Hashtable<String, String>();

  //-----------------------------------------------------
  // Exiled Client
  //-----------------------------------------------------
  public static class ExiledClient
  {
    /**
     * Exile record; lTime is refreshed on every refused access, so the exile lasts until
     * TIMEOUT_PERIOD passes with no further attempt.
     */
    public String sHostname;
    public String sIP;
    public long lTime;
    
    public int iAttempt;
    public int iBadLoginAttemps;
    public int iBadUriAttemps;
    
    /**
     * Counts per URI of how often this client requested it; on exile the WarnedClient's table
     * object is handed over rather than rebuilt.
     */
    public Hashtable<String,Integer> badUris;

    public ExiledClient()
    {
      sHostname = null;
      sIP = null;
      lTime = 0;
      
      iAttempt = 0;
      iBadLoginAttemps = 0;
      iBadUriAttemps = 0;
      
      badUris = new Hashtable<String,Integer>();
    }
    
    /**
     * Returns null, after logging, if building the JSON fails; snapshot nests the result under the
     * host name.
     */
    public JSONObject toJSON()
    {
      JSONObject joReturned = null;
      
      try {
        JSONObject jo = new JSONObject();
      
        jo.put("hostname", sHostname);
        jo.put("ip", sIP);
        jo.put("time", lTime);
        jo.put("totalAttempts", iAttempt);
        jo.put("badLoginAttempts", iBadLoginAttemps);
        jo.put("badUriAttempts", iBadUriAttemps);
        jo.put("uriList", badUris);
        
        joReturned = jo;
      } catch(Exception e) {
        LogFactory.getLogger().exception(CLAS, "toJSON", e);
      }
      
      return joReturned;
    }
  }

  //-----------------------------------------------------
  // Warned Client
  //-----------------------------------------------------
  public static class WarnedClient
  {
    /**
     * Warning record; lTime holds the time of the last counted warning, so the attempt window
     * slides forward with each warning.
     */
    public String sHostname;
    public String sIP;
    public long lTime;
    
    public int iAttempt;
    public int iBadLoginAttemps;
    public int iBadUriAttemps;
    
    public Hashtable<String,Integer> badUris;

    public WarnedClient()
    {
      sHostname = null;
      sIP = null;
      lTime = 0;
      
      iAttempt = 0;
      iBadLoginAttemps = 0;
      iBadUriAttemps = 0;
      
      badUris = new Hashtable<String,Integer>();
    }

    public JSONObject toJSON()
    {
      JSONObject joReturned = null;
      
      try {
        JSONObject jo = new JSONObject();
      
        jo.put("hostname", sHostname);
        jo.put("ip", sIP);
        jo.put("time", lTime);
        jo.put("totalAttempts", iAttempt);
        jo.put("badLoginAttempts", iBadLoginAttemps);
        jo.put("badUriAttempts", iBadUriAttemps);
        jo.put("uriList", badUris);
        
        joReturned = jo;
      } catch(Exception e) {
        LogFactory.getLogger().exception(CLAS, "toJSON", e);
      }
      
      return joReturned;
    }
  }

  //-----------------------------------------------------
  // Load the blocking thresholds from the server properties.
  //-----------------------------------------------------
  static 
  {
    try {
      Properties props = ServerUtils.getProperties();
      // Each property is optional and a missing one keeps its default, while a non-numeric one
      // throws, is logged below and leaves it and every later setting at their defaults. Example:
      // TimeoutPeriod=2 gives 2*1000*60*60 = 7200000 ms.
      String sTemp = (String) props.get("TimeoutPeriod");
      
      if(sTemp != null)
      {
        TIMEOUT_PERIOD = (new Integer(sTemp)).intValue() * 1000 * 60 * 60;
      }
      
      sTemp = (String) props.get("AttemptCount");
      
      if(sTemp != null)
      {
        ATTEMPT_COUNT = (new Integer(sTemp)).intValue();
      }
      
      sTemp = (String) props.get("AttemptPeriod");
      
      if(sTemp != null)
      {
        ATTEMPT_PERIOD = (new Integer(sTemp)).intValue() * 1000 * 60;
      }
      
    } catch (Exception e) {
      LogFactory.getLogger().exception(CLAS, "static", e);
    }
  }

  //-----------------------------------------------------
  // Constructor
  //-----------------------------------------------------
  public HttpServerConnection(Socket socket, HttpServer listener)
  {
    this.socket = null;
    this.listener = null;
    
    this.request = null;
    this.response = null;
    
    /** store ahold of our socket.
     */
    this.socket = socket;
    
    /* ..and store ahold of our parent listener.
     */
    this.listener = listener;
    
    // Set the getSoTimeout method on the socket to prevent hanging threads.
    try {
      // SO_TIMEOUT of 20000 ms makes a blocking read on this socket throw SocketTimeoutException
      // after 20 seconds instead of waiting forever; failing to set it is only logged and the
      // connection still proceeds.
      this.socket.setSoTimeout( TIMEOUT );
    } catch(SocketException e) {
      LogFactory.getLogger().exception(CLAS, "constructor", e);
    }

  }

  //-----------------------------------------------------
  // Snapshot utility
  //-----------------------------------------------------
  public static JSONObject snapshot()
  {
    // Returns null after logging if any step fails. Entries are keyed by host name, and
    // JSONObject.accumulate turns a repeated key into an array, so two IPs resolving to the same
    // host name appear together under one key.
    JSONObject joReturned = null;
    try {
      JSONObject joSnapshot = new JSONObject();
      
      {
        Enumeration myEnum = warnedClients.elements();
        JSONObject joWarned = new JSONObject();

        while(myEnum.hasMoreElements()) {
          WarnedClient xc = (WarnedClient) myEnum.nextElement();
          joWarned.accumulate(xc.sHostname, xc.toJSON());
        }
        
        joSnapshot.accumulate("warnedClients", joWarned);
      }
      
      {
        Enumeration myEnum = exiledClients.elements();
        JSONObject joExiled = new JSONObject();

        while(myEnum.hasMoreElements()) {
          ExiledClient xc = (ExiledClient) myEnum.nextElement();
          joExiled.accumulate(xc.sHostname, xc.toJSON());
        }
        
        joSnapshot.accumulate("exiledClients", joExiled);
      }
      
      joReturned = joSnapshot;
    } catch(Exception e) {
      LogFactory.getLogger().exception(CLAS, "snapshot", e);
    }
    
    return joReturned;
  }
  
  //---------------------------------------------------------------------
  // warnClient
  //---------------------------------------------------------------------
  public static void warnClient(Socket socket, String uri, int reason)
  {
    String sHostname = null;
    String sIP = null;

    String key = socket.getRemoteSocketAddress().toString();
    key = key.substring(0,key.lastIndexOf(":"));

    if(hashHosts.get(key) == null) {
      hashHosts.put(key, socket.getInetAddress().getHostName());
      hashAddr.put(key, socket.getInetAddress().getHostAddress());
    }
    
    sHostname = hashHosts.get(key);
    sIP = hashAddr.get(key);
    
    // Delegates to the synchronized overload, which does all the counting.
    warnClient(sHostname, sIP, uri, reason);
  }
  
  //---------------------------------------------------------------------
  // warnClient
  //---------------------------------------------------------------------
  public static synchronized void warnClient(String sHostname, String sIP, String uri, int reason)
  {
    WarnedClient xc;

    // Every call is audited, including calls for a client that is already exiled.
    ServerUtils.getAuditLog().log( ServerResources.get().getString( "saCaWarnClient", new String[]{sIP} ) );

    // For an exiled client verifyClientAccess returns false, and that check itself counts another
    // exiled attempt and restarts the exile timer, so nothing is added to the warned table.
    if(verifyClientAccess(sHostname, sIP)) {
      xc = warnedClients.get(sIP);

      if (xc != null) {
        // Counters are bumped only when this warning comes within ATTEMPT_PERIOD of the last
        // counted one.
        if( (System.currentTimeMillis() - xc.lTime) <= ATTEMPT_PERIOD) {
        
          ++xc.iAttempt;
          
          if(reason == WARN_BAD_UID_PASS)
            ++xc.iBadLoginAttemps;
          else
            ++xc.iBadUriAttemps;
          
          // Null or empty URIs are not tallied; otherwise a URI's count starts at 0, becomes 1 on
          // first sight and 2 on the second.
          if((uri != null) && (!uri.equals(""))) {
            Integer iCount = xc.badUris.get(uri);
            
            if(iCount == null)
              iCount = new Integer(0);

            xc.badUris.put(uri, new Integer( iCount.intValue() + 1 ) );
          }
        }

        // With the defaults, the 200th warning, each no more than 5 minutes after the previous,
        // moves the client to the exiled table; the new record starts its exile timer now and
        // carries the counters and URI table across.
        if (xc.iAttempt >= ATTEMPT_COUNT) {
          ServerUtils.getAuditLog().log( ServerResources.get().getString( "saCaExileClient", new String[]{sIP} ) );
          warnedClients.remove(sIP);

          ExiledClient ec = new ExiledClient();
      
          ec.sHostname = xc.sHostname;
          ec.sIP = xc.sIP;
          ec.lTime = System.currentTimeMillis();
      
          ec.badUris = xc.badUris;
          ec.iAttempt = xc.iAttempt;
          ec.iBadLoginAttemps = xc.iBadLoginAttemps;
          ec.iBadUriAttemps = xc.iBadUriAttemps;
        
          exiledClients.put(sIP, ec);
        } else if( (System.currentTimeMillis() - xc.lTime) > ATTEMPT_PERIOD) {
          xc.badUris = null;
          xc.iAttempt = 0;
          xc.iBadLoginAttemps = 0;
          xc.iBadUriAttemps = 0;
        
          warnedClients.remove(sIP);
        } else {
          // Within the window and below the limit, refresh the timestamp so the window is measured
          // from this warning.
          xc.lTime = System.currentTimeMillis();
        }

      } else {
        // First warning for this IP: the record starts at one attempt with its timestamp set now.
        xc = new WarnedClient();
      
        xc.lTime = System.currentTimeMillis();
      
        ++xc.iAttempt;
      
        xc.sHostname = sHostname;
        xc.sIP = sIP;
      
        if(reason == WARN_BAD_UID_PASS)
          ++xc.iBadLoginAttemps;
        else
          ++xc.iBadUriAttemps;
      
        if((uri != null) && (!uri.equals(""))) {
          Integer iCount = xc.badUris.get(uri);
          
          if(iCount == null)
            iCount = new Integer(0);

          xc.badUris.put(uri, new Integer( iCount.intValue() + 1 ) );
        }

        warnedClients.put(sIP, xc);
      }

    }
  }

  //---------------------------------------------------------------------
  // verifyClientAccess
  //---------------------------------------------------------------------
  public static boolean verifyClientAccess(Socket socket)
  {
    String sHostname = null;
    String sIP = null;

    // Same port-stripping key and caching as in warnClient, so both paths resolve a host to the
    // same hostname and IP.
    String key = socket.getRemoteSocketAddress().toString();
    key = key.substring(0,key.lastIndexOf(":"));

    if(hashHosts.get(key) == null) {
      hashHosts.put(key, socket.getInetAddress().getHostName());
      hashAddr.put(key, socket.getInetAddress().getHostAddress());
    }
    
    sHostname = hashHosts.get(key);
    sIP = hashAddr.get(key);
    
    return verifyClientAccess(sHostname, sIP);
    
  }

  //---------------------------------------------------------------------
  // verifyClientAccess: false while the client is exiled
  //---------------------------------------------------------------------
  private static boolean verifyClientAccess(String sHostname, String sIP)
  {
    boolean bReturn = true;

    // If either the hostname or the IP is null, the check is skipped and access is granted.
    if ((sHostname != null) && (sIP != null))
    {
      try {
      
        long lTime = System.currentTimeMillis();
        
        ExiledClient ec = exiledClients.get(sIP);
        
        if (ec != null) {
          // Still within TIMEOUT_PERIOD of the last exiled attempt: refuse, and reset the timer so
          // repeated tries keep the client out. Example: with a one-hour period, a try every 30
          // minutes is refused indefinitely.
          if( (lTime - ec.lTime) <=  TIMEOUT_PERIOD) {
            ServerUtils.getAuditLog().log( ServerResources.get().getString( "saCaExileClientAccess", new String[]{sIP} ) );
            ec.lTime = lTime;
            ec.iAttempt++;
            bReturn = false;
          } else {
            ServerUtils.getAuditLog().log( ServerResources.get().getString( "saCaFreeClient", new String[]{sIP} ) );
            // Exile expired: the record is dropped and the client is allowed with no history,
            // since it was already removed from the warned table when exiled.
            exiledClients.remove(sIP);
          }
        }
      
      } catch (Exception e) {
        // Any failure during the check denies access rather than granting it.
        bReturn = false;
        LogFactory.getLogger().exception(CLAS, "verifyClientAccess", e);
      }
    }
    
    return(bReturn);
  }

  //---------------------------------------------------------------------
  // createRequest: build an HttpRequest from the socket's input stream.
  //---------------------------------------------------------------------

  protected HttpRequest createRequest( Socket socket, byte[] leadingBytes )
  {
    HttpRequest returnable = null;
    try {
      /* get our InputStream from the Socket's InputStream method.
       */
      InputStream inStream = socket.getInputStream();

      // The request is stored in the field before returning so getRequest can see it; the socket's
      // receive buffer size and any already-read leading bytes (null from run) are passed to
      // HttpRequest.
      this.request = new HttpRequest( inStream, leadingBytes, socket.getReceiveBufferSize() );

      /* Return the built HttpRequest
       */
      returnable = this.request;
    } catch (Exception e) {
      // On any failure the caller gets null, while the request field keeps whatever it held
      // before.
      returnable = null;
      LogFactory.getLogger().exception(CLAS, "createRequest", e);
    }

    return returnable;
  }

  //---------------------------------------------------------------------
  //  get Request
  //---------------------------------------------------------------------
  public HttpRequest getRequest ( )
  {
    return this.request;
  }

  //---------------------------------------------------------------------
  // getThreadName
  //---------------------------------------------------------------------
  public String getThreadName( )
  {
      return "generic";
  }

  //---------------------------------------------------------------------
  // Our run command. Here we are
  //---------------------------------------------------------------------
  public void run()
  {
    // The parsed request is kept in the request field but not consulted here; every connection
    // gets the same reply.
    createRequest( this.socket, null );
    try
    {
      String sBody = "<b>hello</b>";

      this.response = new HttpResponse(sBody);
      this.response.send(this.socket.getOutputStream(), false);
      // Closing a socket's output stream also closes the socket; the close in finally covers the
      // case where sending failed before this line, and closing an already-closed socket has no
      // effect.
      this.socket.getOutputStream().close();
    } catch (Exception e) {
      LogFactory.getLogger().exception(CLAS, "run", e);
    } finally {
      try {
        this.socket.close();
      } catch (Exception e) {
        LogFactory.getLogger().exception(CLAS, "run", e);
      }
    }
  }
}
