package com.ibm.saf.server;

import com.ibm.saf.auth.IAuthenticationModule;
import com.ibm.saf.coreTasks.IConfigTask;
import com.ibm.saf.coreTasks.IDaemonTask;
import com.ibm.saf.server.external.ICommonValues;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.external.VersionManager;
import com.ibm.saf.server.util.SafPlugin;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ConsoleAgentServer extends HttpServer implements ICommonValues
{	
	private static final String			CLAS					= ConsoleAgentServer.class.getCanonicalName();
	
	private static final String copyright0 = "Licensed Materials - Property of Example Vendor";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Example Vendor 2005  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	
	private static final boolean		debug					= false;
	
	public static final String			JAAS_POLICY_FILENAME	= "iru_jaas.policy";
	
	protected static int				running					= 0;
	
	protected static ConsoleAgentServer	agent					= null;
	
	public static final int				STATE_RUN				= 1;
	public static final int				STATE_STOP				= 2;

	static
	{
		// set the preferences system root
		SharedUtils.
			setPreferencesSystemRoot();
			
		// Runs when the class loads, so the keystore property is set before any server socket is
		// created.
		AccessController.doPrivileged(
			new PrivilegedAction() 
			{
				public Object run() 
				{
				    System.setProperty("javax.net.ssl.keyStore",ServerUtils.getDocRoot()+ "certificates_ext.jks");
				    return null;
				}
			}
		);
	}
	
	
	private static ConsoleAgentServer singleton = null;
	
	/**
	 * Create a new instance of the server using the given IP and port numbers for the server to listen on.
	 * @param ip IP address to use
	 * @param port Port number to isten to
	 * @param unsecurePort Port number to listen for non-ssl traffic
	 */
	private ConsoleAgentServer(String ip, int port, int unsecurePort)
	{
		super(ip, port, unsecurePort);
	}
	
	/**
	 * Get a instance.
	 * @param ip IP address to use
	 * @param port Port number to isten to
	 * @param unsecurePort Port number to listen for non-ssl traffic
	 */
	public static ConsoleAgentServer getInstance(String ip, int port, int unsecurePort)
	{
		if (singleton != null)
		{
			return singleton;
		}
		else
		{
			singleton = new ConsoleAgentServer(ip, port, unsecurePort);
			return singleton;
		}
	}
	
	/**
	 * Get an instance
	 * @return An instance of this class, if prior to this being called, a prior call to 
	 * getInstance(String ip, int port, int unsecurePort) was made, the instance will be the same
	 * @see #getInstance(String, int, int)
	 */
	public static ConsoleAgentServer getInstance()
	{
		// Returns null until getInstance(String, int, int) has been called.
		return singleton;
	}
	
	public boolean startServer()
	{
		ServerUtils.
			getAuditLog().
				log(com.ibm.saf.server.ServerResources.get().getString("saCaStartServer"));
		
		System.setProperty("java.security.manager", "");
		// The JAAS login configuration is chosen by operating system name. Any name containing
		// "windows" gets the Windows file.
		String sOSName = System.getProperty("os.name").toLowerCase();
		if (sOSName.indexOf("windows") > -1)
		{
			System.setProperty("java.security.auth.login.config", ServerUtils.getDocRoot() + "iru_login_win.config");
		}
		else
		{
			System.setProperty("java.security.auth.login.config", ServerUtils.getDocRoot() + "iru_login_lin.config");
		}
		
		// now set the jaas security policy file
		System.setProperty("java.security.policy", ServerUtils.getDocRoot() + JAAS_POLICY_FILENAME);
		
		
		// get an instance of the thread store
		ThreadStore.getInstance();
		
		
		startTasks();

		// start the authentication module if any
		IAuthenticationModule authMod = ServerUtils.getAuthModule();
		
		if ( authMod != null )
		{
			authMod.start();
		}
			
		// The state is written before listening starts, so the poll loop in main sees STATE_RUN as
		// soon as startServer returns.
		setPIDState(STATE_RUN);
		
		// Requests are accepted only if listening actually started.
		boolean bStarted = super.startListening();
		ServerUtils.
			setOpenForBusiness(bStarted);
		
		return bStarted;
	}
	
	public synchronized void startTasks()
	{
		
		List					plugins;
		List					listOfAgents;
		SafPlugin				plugin;
		TimedTaskRunner			tstore;
		
		
		// start the config tasks, then the persistent tasks, of every plugin
		plugins = ServerUtils.
					getPlugins();
		
		String					agent = null;
		for (Iterator piter = plugins.iterator(); piter.hasNext(); )
		{
			plugin = (SafPlugin)piter.next();
			listOfAgents = plugin.
									getConfigTasks();
			for (Iterator liter = listOfAgents.iterator(); liter.hasNext(); )
			{
				agent = (String)liter.next();
				tstore = new TimedTaskRunner();
				tstore.
					startConfigTask(agent);
			}
		}
		
		plugins = ServerUtils.
					getPlugins();
		for (Iterator piter = plugins.iterator(); piter.hasNext(); )
		{
			plugin = (SafPlugin)piter.next();
			listOfAgents = plugin.
									getPersistentTasks();
		
			for (Iterator liter = listOfAgents.iterator(); liter.hasNext(); )
			{
				agent = (String)liter.next();
				tstore = new TimedTaskRunner();
				tstore.
					startDaemonTask(agent);
			}
		}
		
	}
	
	/**
	 * Stops daemon tasks first, then config tasks, the reverse of startTasks. A failure on one
	 * task is logged and the rest are still stopped.
	 */
	public void stopAgents()
	{
		Hashtable				hashPerAgents;
		hashPerAgents = com.ibm.saf.server.util.DataStore.
	            					getInstance().
	            						getDaemonTasks();
		for (Iterator iter = hashPerAgents.values().iterator(); iter.hasNext(); )
		{
			try
			{
				IDaemonTask			agent = (IDaemonTask)iter.next();
				TimedTaskRunner	tstore = new TimedTaskRunner();
				tstore.
					stop(agent);
			}
			catch (Exception e)
			{
				com.ibm.saf.server.external.LogFactory.
            		getLogger().
        				exception(CLAS, "stopAgents", e);
			}
		}
		
		Hashtable				hashConfigAgents;
		hashConfigAgents = com.ibm.saf.server.util.DataStore.
            					getInstance().
            						getConfigTasks();
		for (Iterator iter = hashConfigAgents.values().iterator(); iter.hasNext(); )
		{
			try
			{
				IConfigTask			agent = (IConfigTask)iter.next();
				TimedTaskRunner tstore = new TimedTaskRunner();
				tstore.stop(agent);
			}
			catch (Exception e)
			{
				com.ibm.saf.server.external.LogFactory.
            		getLogger().
        				exception(CLAS, "stopAgents", e);
			}
		}
	}
	
	public boolean stopServer()
	{
		ServerUtils.
			getAuditLog().
				log(com.ibm.saf.server.ServerResources.get().
						getString("saCaStopServer"));
		
		// Marked closed before listening stops, so no new request is treated as serviceable during
		// shutdown.
		ServerUtils.
			setOpenForBusiness(false);
		
		boolean bRet = super.stopListening();

		// stop the authentication module if any
		IAuthenticationModule authMod = ServerUtils.getAuthModule();
		
		if ( authMod != null )
		{
			authMod.stop();
		}
		
		stopAgents();
		
		// shutdown the objects contained in the thread store
		ThreadStore.getInstance().destroy();
		
		
		com.ibm.saf.server.external.LogFactory.
			getLogger().
				log(900, 
					300, 
					CLAS, 
					"stopServer", 
					com.ibm.saf.server.ServerResources.get().getString("caServiceMainServerKilled"));
					
		clearPID();
		// The logger is torn down last because every earlier step may still log through it.
		com.ibm.saf.server.external.LogFactory.
			destroy();
		return bRet;
	}
	
	public static void clearPID()
	{
		try
		{
			File fPID = new File(ServerUtils.getDocRoot() + "com.ibm.saf.pid");
			if (fPID.exists())
			{
				fPID.delete();
			}
		}
		catch (Exception e)
		{
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					exception(CLAS, "clearPID", e);
		}
	}
	
	public boolean isAnotherInstanceRunning()
	{
		try
		{
			// without a PID file no other instance is running
			if (!pidExists())
			{
				return false;
			}
			
			// the PID file exists, so we look for a socket available on our listening port
			Socket s = new Socket("127.0.0.1", this.iServerPort);
			
			if (s.getOutputStream() != null)
			{
				s.close();
				
				com.ibm.saf.server.external.LogFactory.
					getLogger().
						log(900, 
								300, 
							CLAS, 
							"isAnotherInstanceRunning", 
							com.ibm.saf.server.ServerResources.get().getString("caServiceMainServerNotStarted"));
					
				return true;
			}
		}
		catch (Exception e)
		{
			// do nothing - ignore, nor are we an error condition -
			//	  this is normally the case
		}
		
		return false;
	}
	
	public static boolean pidExists()
	{
		try
		{
			File fPID = new File(ServerUtils.getDocRoot() + "com.ibm.saf.pid");
			return fPID.exists();
		}
		catch (Exception e)
		{
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					exception(CLAS, "pidExists", e);
		}
		return false;
	}
	
	protected static void setPIDState(int iState)
	{
		try
		{
			if (iState == STATE_STOP)
			{
				// A stop request must not create a PID file when no server has written one.
				// Otherwise a later start would find a file and probe the port.
				if (!pidExists())
				{
					return;
				}
			}
			FileOutputStream outPID = new FileOutputStream(
											ServerUtils.
												getDocRoot() +
												"com.ibm.saf.pid",
											false);
			PrintWriter pw = new PrintWriter(outPID);
			pw.println(iState + "");
			// Only the first line is read back by getPIDState. This line just changes from one
			// write to the next.
			pw.println((System.currentTimeMillis() + "").hashCode() + "");
			pw.flush();
			pw.close();
			outPID.close();
		}
		catch (Exception e)
		{
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					exception(CLAS, "setPIDState", e);
		}
	}
	
	/**
	 * A missing, empty or unreadable PID file all count as STATE_STOP, so the poll loop in main
	 * ends on any of them.
	 */
	protected static int getPIDState()
	{
		try
		{
			LineNumberReader		reader = null;
			
			File fPID = new File(ServerUtils.getDocRoot() + "com.ibm.saf.pid");
			if (!fPID.exists())
			{
				return STATE_STOP;
			}
			try
			{	// get the first line which is the state
				reader = new LineNumberReader(new FileReader(fPID));
				String sLine = reader.readLine();
				if (sLine == null)
				{
					return STATE_STOP;
				}
				reader.close();
				// A non-numeric first line throws here and is handled as STATE_STOP.
				return new Integer(sLine);
			}
			catch (Exception e)
			{
				com.ibm.saf.server.external.LogFactory.
				getLogger().
					exception(CLAS, "getPIDState", e);
			}
			finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			return STATE_STOP; // couldn't read it, so return stop
		}
		catch (Exception e)
		{
			com.ibm.saf.server.external.LogFactory.
			getLogger().
				exception(CLAS, "getPIDState", e);
		}
		return STATE_STOP;
	}
	
	@Override
	public HttpServerConnection createServerConnection(Socket socket, HttpServer listener, byte[] header)
	{
		return new ConsoleAgentConnection(socket, listener, header);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	//		M A I N
	public static void main(String[] argv)
	{
		
		// A single argument "stop" is the stop command, so a host named "stop" cannot be passed on
		// its own.
		if ( argv.length == 1 && argv[0].equalsIgnoreCase("stop") )
		{
			try
			{
				setPIDState(STATE_STOP);
				// wait for 30 secs for the PID to go away
				int iTimeout = 60;
				// The stop command writes STATE_STOP into the PID file and then waits up to 60 ×
				// 500 ms = 30 s for the running server to notice it, stop, and delete the file in
				// clearPID. After the timeout it reports stopped anyway.
				while (pidExists() && iTimeout > 0)
				{
					synchronized(argv)
					{
						argv.wait(500);
						--iTimeout;
					}
				}
			}
			catch (Exception e)
			{
				com.ibm.saf.server.external.LogFactory.
					getLogger().
						exception(CLAS, "main", e);
				e.printStackTrace();
			}
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					log(900, 
							300, 
						CLAS, 
						"main", 
						com.ibm.saf.server.ServerResources.get().getString("caServerStopped"));
			
			System.err.println("[info] " + com.ibm.saf.server.ServerResources.get().getString("caServerStopped"));
			
			return;
		}
		
		com.ibm.saf.server.external.LogFactory.
			getLogger().
				log(900, 
						300, 
					CLAS, 
					"main", 
					com.ibm.saf.server.ServerResources.get().getString("caServiceMainStartServer"));
				
		
		
		
		// use defaults if arguments are not specified
		String cmdPort 		= null;	// no default
		String cmdHost 		= null;	// no default
		String cmdUnsecurePort 		= null;	// no default
		
		// Positional arguments are host, port and unsecure port. Missing ones stay null and are
		// resolved by ServerUtils.
		if ( argv.length >= 1 )
		{
			cmdHost = argv[0];
		}
		
		if ( argv.length >= 2 )
		{
			cmdPort = argv[1];
		}
		
		if ( argv.length >= 3 )
		{
			cmdUnsecurePort = argv[2];
		}
		
		String hostName = 		ServerUtils.
									getNetInterface(cmdHost);
		String portNumber = 	ServerUtils.
									getPort(cmdPort);
		String unsecurePortNumber = 	ServerUtils.
									getUnsecurePort(cmdUnsecurePort);
		// create server, default values were given for the
		//	IP address and the port number
		ConsoleAgentServer agent = ConsoleAgentServer.
				                            getInstance(hostName,
				                                            new Integer(portNumber).intValue(),
				                                            new Integer(unsecurePortNumber).intValue());
		
		// check to see if the server is already running
		if ( agent.
				isAnotherInstanceRunning() )
		{
			System.err.println( "[error] " +
					com.ibm.saf.server.ServerResources.get().
							getString(	"caServiceMainPortInUse", 
										new String[]{portNumber}));
			
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					log(900, 
							300, 
						CLAS, 
						"main", 
						com.ibm.saf.server.ServerResources.get().
							getString(	"caServiceMainPortInUse", 
										new String[]{portNumber}));
		
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					log(900, 
							300, 
						CLAS, 
						"main", 					
						com.ibm.saf.server.ServerResources.get().getString("caServiceMainServerNotStarted"));
			
			return;
		}
						
		// start server
		agent.
			startServer();
			
		com.ibm.saf.server.external.LogFactory.
			getLogger().
				log(900, 
						300, 
					CLAS, 
					"main", 				
					com.ibm.saf.server.ServerResources.get().
					getString("caServiceMainServerStarted"));
		System.err.println( "[info] " +
										VersionManager.getInfoAsNLSString("SimpleAgent"));
		System.err.println( "[info] " +
			com.ibm.saf.server.ServerResources.get().
					getString(	"caServiceMainServerStarted"));
	
		
		// we will poll to see if anyone has set the state to stop - this will enable the server
		//	to be halted via the command prompt by just starting the server again with the stop 
		//	option
		
		try
		{
			// Polls once a second. The loop ends when listening ends, when the PID file is
			// deleted, or when its first line no longer reads STATE_RUN, which is how "stop" from
			// another process reaches this one.
			while (	agent.isServerRunning() &&
					pidExists() &&
					getPIDState() == STATE_RUN)
			{
				// argv serves only as a monitor. wait() requires holding the monitor of the object
				// it is called on.
				synchronized(argv) 
				{
					argv.
						wait(1000);
				}
			}
			// some one stopped the server, halt listening
			agent.
				stopServer();
				
			com.ibm.saf.server.external.LogFactory.
			getLogger().
				log(900, 
						300, 
					CLAS, 
					"main", 
					com.ibm.saf.server.ServerResources.get().getString("caServerStopped"));
		
			System.err.println( "[info] " +
					com.ibm.saf.server.ServerResources.get().getString("caServerStopped"));
			// Exits explicitly so the process ends even if other threads are still alive.
			System.exit(0);
		}
		catch(Exception e)
		{
			com.ibm.saf.server.external.LogFactory.
				getLogger().
					exception(CLAS, "main", e);
						
			
			e.printStackTrace();
		}	
	}
}
