package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages a pool of kept-alive sockets. When a client makes an
 * HTTP_11 request, HTTP is a special mode where after the server responds, the
 * TCP/IP connection between client and server can be left up. The goal here is
 * to let other threads on the server do the blocking reads for the socket so
 * that worker threads don't get stuck.
 */

public class KeepAliveManager {
	private boolean bStop; // true == server shutdown
	private boolean bFlushing; // true means we're waiting for sockets to close.
	private HttpServer parent; // ptr to our small web server. COULD be null
	private List<Checker> checkers; // our collection
	private static final String CLAS = KeepAliveManager.class.getCanonicalName();
	private static KeepAliveManager singleton = null;

	@SuppressWarnings("javadoc")
	public class Checker implements Runnable {
		private Socket sock; // our socket
		private byte[] data; // a buffer
		private KeepAliveManager parent; // our manager
		private boolean stale; // true if we are done

		@SuppressWarnings("javadoc")
		public Checker(Socket sock, KeepAliveManager parent) {
			super();

			this.sock = null;
			data = new byte[1];
			this.parent = null;
			stale = false;

			this.sock = sock;
			this.parent = parent;
		}

		@Override
		public void run() {
			// The checker must run on a WorkerThread; this cast is outside the try blocks.
			WorkerThread self = (WorkerThread) Thread.currentThread();
			boolean err_exit = false; // true once we are done
			int nRead;

			try {
				// Every branch sets err_exit, so the body runs once per checker: the socket is
				// either handed back for reuse or closed.
				while (!err_exit) {
					try {
						self.setTrackingInfo("KeepAliveMgr",
								"blocked[" + sock + "]");
						// 600000 ms is 10 minutes; an idle socket then times out and is pruned
						// below.
						sock.setSoTimeout(600000); // if not used in 10 mins,
						// punt
						InputStream in = sock.getInputStream();
						// The single byte read here is consumed from the stream, so it is passed
						// on with the socket to processConnection() as the start of the next
						// request.
						nRead = in.read(data);

						// A read of -1 means the client closed its side.
						if (nRead <= 0 || sock.isInputShutdown()
								|| sock.isOutputShutdown() || sock.isClosed()) {
							err_exit = true;
							if (LogFactory.getLogger().isFineEnabled()) {
								LogFactory.getLogger().log(500, 100,
										CLAS, "run",
										"Keep-alive: socket dead: " + sock);
							}

							try { // ignore exceptions on close
								parent.removeChecker(this); // remove from pool
															// as fast as we can
								sock.close();
							} catch (Throwable badClose) {
								// ignore
							}
						} else { // we have data for the socket
							err_exit = true; // stop reading socket
							if (LogFactory.getLogger().isFineEnabled()) {
								LogFactory.getLogger().log(500, 100,
										CLAS, "run",
										"Keep-alive: socket reused: " + sock);
							}

							if (LogFactory.getLogger().isFineEnabled()) {
								LogFactory.getLogger().log(500, 200,
										CLAS, "addSocket",
										"Using cached socket:" + sock);
							}

							// Removed before processing so the reused socket is no longer listed
							// as idle while a request runs on it.
							parent.removeChecker(this); // remove from pool as
														// fast as we can
							parent.getParent().processConnection(sock, data);
						}
					} catch (java.net.SocketTimeoutException te) {
						// ignore exceptions on close
						err_exit = true;
						if (LogFactory.getLogger().isFineEnabled()) {
							LogFactory.getLogger().log(500, 100, CLAS,
									"run", "Keep-alive: socket pruned: " + sock);
						}
						try {
							parent.removeChecker(this); // remove from pool as
														// fast as we can
							sock.close();
						} catch (Throwable badClose) {
							// ignore
						}
					}
				}
			} catch (IOException ie) {
				if (LogFactory.getLogger().isFineEnabled()) {
					LogFactory.getLogger().log(
							500,
							100,
							CLAS,
							"run",
							"Keep-alive: socket dead via IOExp : "
									+ sock);
				}

				// ignore errors during close
				try {
					self.setTrackingInfo("KeepAliveMgr",
							"dead with sock:" + sock);

					parent.removeChecker(this); // remove from pool as fast as
												// we can
					sock.close();
				} catch (Throwable badClose) {
					// ignore
				}
			} catch (Throwable other) {
				LogFactory.getLogger().exception(CLAS, "run", other);

				LogFactory.getLogger().log(500, 100, CLAS, "run",
						"Keep-alive: socket dead via Exp : " + sock);
				// ignore errors during close
				try {
					parent.removeChecker(this); // remove from pool as fast as
												// we can
					sock.close();
				} catch (Throwable badClose) {
					// ignore
				}
			} // end try

			parent = null;
			data = null;
			sock = null;
			// stale is set last, after the fields are released, because flushCache() treats it as
			// the sign that this checker is finished.
			stale = true;

		}

		/**
		 * Determine if our operation is complete
		 * @return <code>true</code> is we are done
		 */
		public boolean isStale() {
			return stale;
		}

		/**
		 * Get our socket for use by other threads or just for checking
		 * purposes
		 * @return <code>this.sock</code>
		 */
		public Socket getSocket() {
			return sock;
		}
	}

	/**
	 * Normal constructor for a caching manager. Note that if the manager
	 * already exists, <code>parent</code> will be ignored
	 * 
	 * @param parent
	 *            server to use. Ignored if a manager already exists
	 * @return <code>KeepAliveManager</code>
	 */
	public static synchronized KeepAliveManager getInstance(HttpServer parent) {
		if (singleton == null) {
			singleton = new KeepAliveManager(parent);
		}
		return singleton;
	}

	/**
	 * Get our instance, only usable if the manager has already been created!
	 * 
	 * @return <code>KeepAliveManager</code>
	 */
	public static synchronized KeepAliveManager getInstance() {
		// Returns null before the first getInstance(parent) call or after stop().
		return singleton;
	}

	/**
	 * Constructor for the caching manager object.
	 * 
	 * @param parent
	 *            The HttpServer object that this manager serves. If
	 *            <code>null</code>, we can't be used!
	 */
	private KeepAliveManager(HttpServer parent) {
		bStop = false;
		bFlushing = false;
		this.parent = null;
		checkers = null;

		this.parent = parent;
		checkers = new ArrayList<Checker>();
	}

	/**
	 * Gets the server that this manager serves. If the value is
	 * <code>null</code> then the receiver can't be used!
	 * 
	 * @return The HttpServer object that this manager serves.
	 */
	protected HttpServer getParent() {
		return parent;
	}

	/**
	 * Returns our current inventory as a JSON object.
	 * 
	 * @throws Exception
	 * @return JSONObject
	 */
	public JSONObject snapShot() throws Exception {
		JSONObject jData = new JSONObject();
		Socket s;
		int size = 0;

		if (checkers != null) {
			synchronized (checkers) {
				JSONArray ary = new JSONArray();
				for (Checker check : checkers) {
					s = check.getSocket();

					if (s != null) {
						JSONObject status = new JSONObject();
						InetAddress inet = s.getInetAddress();
						if (inet != null) {
							status.put("remoteHostname",
									inet.getCanonicalHostName());
							status.put("remotePort", s.getPort());
							ary.put(status);
							// Entries whose socket is already released or has no remote address
							// are left out of both the details and the count.
							++size; // only count stuff that is valid!
						}
					}
				}
				jData.put("details", ary);
			}
		}
		jData.accumulate("size", size);
		return jData;
	}

	/**
	 * Stop the engine, causing it to release all resources. The engine cannot
	 * be restarted.
	 */
	public void stop() {
		if (!bStop) {
			// Clearing the singleton first lets a later getInstance(parent) build a new manager,
			// since this one cannot restart.
			singleton = null;
			bStop = true;
			try {
				flushCache();
			} catch (Throwable t) {
				LogFactory.getLogger().exception(CLAS, "stop", t);
			}

			// After this, removeChecker() and snapShot() see null and do nothing.
			checkers.clear();
			checkers = null;
		}
	}

	/**
	 * Determine if the cache is active so we can also avoid creating threads
	 * that never will do work
	 * 
	 * @return <code>true</code> if <code>this.bStop==false</code>
	 */
	public boolean isActive() {
		return !bStop;
	}

	/**
	 * Flush socket pool. We wait for all sockets to be closed or for 2 seconds
	 * to expire, whichever is first.
	 */
	public void flushCache() {
		int iCount = 0;

		try {
			bFlushing = true;

			// Closing each socket makes its checker's blocked read fail, which ends that checker's
			// run().
			synchronized (checkers) {
				for (Checker check : checkers) {
					try {
						Socket s = check.getSocket();
						if (s != null) {
							s.close();
						}
					} catch (IOException io) {
						// go on
					} catch (Exception e) {
						LogFactory.getLogger().exception(CLAS, "flushCache", e);
					}
				}
			}
			// Eight waits of 250 ms give the two-second limit; the loop ends early once every
			// checker reports stale.
			while (iCount++ < 8) {
				boolean done = true;

				synchronized (checkers) {
					for (Checker check : checkers) {
						done &= check.isStale();
					}
				}
				if (!done) {
					synchronized (this) {
						this.wait(250);
					}
				} else {
					break;
				}
			}
		} catch (Throwable t) {
			LogFactory.getLogger().exception(CLAS, "flushCache", t);
		} finally {
			bFlushing = false;
		}
	}

	/**
	 * Add a socket to the pool and start a checker thread watching it.
	 * 
	 * @param s
	 *            socket
	 */
	public void addSocket(Socket s) {
		WorkerThread thr = ThreadStore.getInstance()
				.checkoutThread("generic");

		// If no thread is free, a flush is running or the manager is stopped, the socket is
		// neither cached nor closed here.
		if (thr != null && !bFlushing && isActive()) {
			if (LogFactory.getLogger().isFineEnabled()) {
				LogFactory.getLogger().log(500, 200, CLAS, "addSocket",
						"Caching socket:" + s);
			}

			Checker runner = new Checker(s, this);

			synchronized (checkers) {
				checkers.add(runner);
			}
			thr.startRunnable(runner);
		}
	}

	/**
	 * Remove the given item from the keep-alive manager
	 * 
	 * @param c
	 *            what to remove
	 */
	protected void removeChecker(Checker c) {
		// Removal is skipped while flushing so that flushCache() can iterate the list without it
		// changing; the closed checkers stay listed until stop() clears them.
		if (checkers != null && !bFlushing) {
			synchronized (checkers) {
				checkers.remove(c);
			}
		}
	}

}
