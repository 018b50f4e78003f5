/*
 * Accepts TCP connections on one configured port, either plain or TLS, on a daemon thread and
 * hands each accepted socket to the owning HttpServer's processConnection. start builds the server
 * socket, for TLS first building an SSLContext from the keystore ServerUtils supplies, and then
 * launches run on a new thread. stop clears the volatile running flag and closes the socket so the
 * accept loop ends. The socket, the flag and the SSL context are shared between the caller's
 * thread and the listener thread.
 */
package com.ibm.saf.server;

import com.ibm.saf.server.external.CommonLogging;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class HttpListener implements Runnable {
   private static final String CLAS = HttpListener.class.getCanonicalName();
   private static final String copyright0 = "Licensed Materials - Property of Acme Holdings";
   private static final String copyright1 = "5724-S81 ";
   private static final String copyright2 = "(C) Copyright Acme Holdings 2005  All Rights Reserved.";
   private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
   /**
    * Volatile so that the value stop writes on the caller's thread is seen by the accept loop in
    * run on the listener thread.
    */
   private volatile boolean running;
   private ServerSocket ss;
   private java.lang.Thread serverThread;
   private HttpServer parent;
   private String sServerAddr;
   private int iServerPort;
   private int iMaxConn;
   private boolean secure;
   private SSLContext sslContext;
   private String[] suites;
   /**
    * Monitor that stop waits on for up to one second after closing the socket.
    */
   private Integer SYNC_OBJ;

   /**
    * Every field is first reset to a default and then overwritten from the arguments; no socket is
    * opened until start.
    */
   public HttpListener(HttpServer parent, String sServerAddr, int iServerPort, int iMaxConn, boolean secure) {
      this.running = false;
      this.ss = null;
      this.serverThread = null;
      this.parent = null;
      this.sServerAddr = null;
      this.iServerPort = 0;
      this.iMaxConn = 0;
      this.secure = true;
      this.sslContext = null;
      this.suites = null;
      this.SYNC_OBJ = new Integer(0);
      this.parent = parent;
      this.sServerAddr = sServerAddr;
      this.iServerPort = iServerPort;
      this.iMaxConn = iMaxConn;
      this.secure = secure;
   }

   /**
    * Synchronized and guarded by the null check, so the keystore is loaded and the context built
    * at most once per listener. If the keystore file is missing or loading throws, the problem is
    * logged or printed and sslContext stays null.
    */
   private synchronized void prepForSecureSockets() {
      try {
         if (this.sslContext == null) {
            AccessController.doPrivileged(new PrivilegedAction() {
               public Object run() {
                  try {
                     File f = ServerUtils.getKeystore();
                     if (!f.exists()) {
                        LogFactory.getLogger().log(1000, 300, HttpListener.CLAS, "init", new StringBuilder("Could not find keystore:").append(f.getCanonicalPath()).toString());
                        return null;
                     } else {
                        FileInputStream fIn = new FileInputStream(f);
                        KeyStore ks = KeyStore.getInstance("JKS");
                        try {
                           ks.load(fIn, ServerUtils.getKeystorePass().toCharArray());
                        } finally {
                           fIn.close();
                        }
                        // standard JSSE with the JVM's default algorithms
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        // The store password is reused as the key password, so keys in the
                        // keystore must share it for init to succeed.
                        kmf.init(ks, ServerUtils.getKeystorePass().toCharArray());
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // The same keystore supplies both this server's own keys and the
                        // certificates the trust managers check peers against.
                        tmf.init(ks);
                        HttpListener.this.sslContext = SSLContext.getInstance("TLS");
                        HttpListener.this.sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                        return null;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     return null;
                  }
               }
            });
            // the JVM's default protocols and cipher suites stay enabled
         }
      } catch (Throwable t) {
         LogFactory.getLogger().exception(CLAS, "prepForSecureSockets", t);
      }

   }

   /**
    * If prepForSecureSockets left sslContext null, the first line throws, the catch logs it and ss
    * stays null, so run's loop exits at once.
    */
   private void createSecureServerSocket() {
      try {
         SSLServerSocketFactory sockFactory = this.sslContext.getServerSocketFactory();
         if (this.sServerAddr != null && !this.sServerAddr.equals("") && !this.sServerAddr.equals("*")) {
            this.ss = sockFactory.createServerSocket(this.iServerPort, this.iMaxConn, InetAddress.getByName(this.sServerAddr));
         } else {
            this.ss = sockFactory.createServerSocket(this.iServerPort, this.iMaxConn);
         }

         this.ss.setSoTimeout(1000);
      } catch (Exception e) {
         LogFactory.getLogger().exception(CLAS, "startServer", e);
         this.ss = null;
      }

   }

   /**
    * Same binding and timeout rules as the TLS variant, using a plain ServerSocket; on failure ss
    * is left null.
    */
   private void createPlainServerSocket() {
      try {
         if (this.sServerAddr != null && !this.sServerAddr.equals("") && !this.sServerAddr.equals("*")) {
            this.ss = new ServerSocket(this.iServerPort, this.iMaxConn, InetAddress.getByName(this.sServerAddr));
         } else {
            this.ss = new ServerSocket(this.iServerPort, this.iMaxConn);
         }

         this.ss.setSoTimeout(1000);
      } catch (Exception e) {
         LogFactory.getLogger().exception(CLAS, "startServer", e);
         this.ss = null;
      }

   }

   public void start() {
      try {
         // A second start while running returns here, so only one accept thread is created.
         if (this.running) {
            return;
         }

         this.running = true;
         if (this.secure) {
            this.prepForSecureSockets();
            this.createSecureServerSocket();
         } else {
            this.createPlainServerSocket();
         }

         this.serverThread = new Thread(this);
         this.serverThread.setDaemon(true);
         // The prefix is added to the default name, giving for example "saf.sockListThread-3".
         this.serverThread.setName("saf.sockList" + this.serverThread.getName());
         this.serverThread.start();
      } catch (Exception e) {
         LogFactory.getLogger().exception(CLAS, "run", e);
      }

   }

   public void run() {
      LogFactory.getLogger().log(500, 100, CLAS, "run", ServerResources.get().getString("caServerStarted", new String[]{this.sServerAddr, "" + this.iServerPort}));

      // The loop ends when stop clears running, or never starts when socket creation left ss null.
      while(this.ss != null && this.running) {
         try {
            // With the one-second timeout, accept throws SocketTimeoutException, an
            // InterruptedIOException, about once a second; that catch is empty so the loop just
            // re-checks running.
            Socket s = this.ss.accept();
            // Called on this thread, so accept is not called again until processConnection
            // returns.
            this.parent.processConnection(s, null);
         } catch (InterruptedIOException e) {
         } catch (SocketException se) {
            // Closing ss in stop makes accept throw SocketException; running is already false
            // then, so that expected exception is not logged.
            if (this.running) {
               LogFactory.getLogger().exception(CLAS, "run", se);
            }
         } catch (Exception e) {
            LogFactory.getLogger().exception(CLAS, "run", e);
         }
      }

   }

   public boolean isRunning() {
      return this.running;
   }

   public void stop() {
      try {
         // Cleared before the close so the SocketException it triggers in run is treated as
         // shutdown.
         this.running = false;
         if (this.ss != null) {
            this.ss.close();
         }

         synchronized(this.SYNC_OBJ) {
            // Pauses the caller for up to a second, giving the listener thread time to leave its
            // loop; an interruption lands in the Throwable catch and is logged.
            this.SYNC_OBJ.wait(1000L);
         }
      } catch (Throwable t) {
         LogFactory.getLogger().exception(CLAS, "stop", t);
      }

   }

   /**
    * Static accessors for CLAS and for reading and writing a given listener's sslContext.
    */
   static String access$0() {
      return CLAS;
   }

   static void access$1(HttpListener listener, SSLContext context) {
      listener.sslContext = context;
   }

   static SSLContext access$2(HttpListener listener) {
      return listener.sslContext;
   }
}
