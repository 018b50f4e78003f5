package com.ibm.saf.server;

import com.ibm.saf.server.external.ILogger;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.SafPlugin;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The class <code>HttpServer</code> listens for incoming connections
 * and hands each of them to a worker thread for processing.
 * <p>
 * The default port 7044 is replaced by the port passed to the constructor.
 */
public class HttpServer {

	/////////////////  CLASS CONSTANTS ////////////////////////////////////
	
	// Classname used for tracing
	private static final String CLAS = HttpServer.class.getCanonicalName();
	
    /** Address to start server listening on by default */
    public static final String LOCALHOST = "127.0.0.1";

	// DEBUG FLAG
    private static final boolean debug = false;


    //////////////// INSTANCE VARIABLES ////////////////////////////////////
    
    /** Address SA Server listens for incoming requests */
	protected String sServerAddr;
	/** Port SA Server listens for incoming requests */
	protected int iServerPort;
	/** Port SA Server listens for unsecure incoming requests */
	protected int iUnsecureServerPort;
    /** Max connections the SA Coordinator will accept */
	protected int iMaxConn;
	/** Listening flag for Server */
	protected boolean bServerRunning;
	/** Listeners */
	protected List<HttpListener> listeners;
	 /** Restarting flag */
    private boolean restarting;
    
    ///////////////// CLASS INITIALIZATION //////////////////////////////////
    
    //
    //  Extend the classpath with external and plugin jars and load
    //  the default ILogger into the LogFactory so we can use it
    //   for tracing.  
    //
	static{	
	
		// Extend Classpath so that external jars found in SAFServer/lib get loaded
		try{
			//add external jars from SAFServer/lib directory
			String serverJarInstallLocation = ServerUtils.getDocRoot() + "lib" + File.separator;
			// The lib jars are added first, so a logger class shipped in them can be loaded below.
			ClasspathExtender.addJarsFromDir(serverJarInstallLocation, true);
		}catch(Throwable t){
			// Errors are only logged, so the class still loads and the server can start without
			// these jars.
			LogFactory.getPrintlnLogger().exception(CLAS, "init", t);
		}
    		
	    // Initialize default ILogger class
    	try{
  	    	// Load new ILogger from property ILOGGER if specified
    		final String ILOGGER = "ILogger";
    		String loggerName = (String) ServerUtils.getProperties().get(ILOGGER);
    		if ( loggerName != null && !SharedUtils.trimUtil(loggerName).equals("")){        	
    			LogFactory.getPrintlnLogger().log(100, 500, CLAS, "initDefaultLogger", "Loading ILogger: " + loggerName);                    
    			// The named class must implement ILogger and have a public no-argument
    			// constructor.
    			Class loggerClass = ClasspathExtender.getClassLoader().loadClass(loggerName);	        	
    			ILogger anILogger = (ILogger) loggerClass.newInstance();    			
    			LogFactory.setDefaultLogger(anILogger);    			
    		}
    		else{
    			LogFactory.getPrintlnLogger().log(100, 500, CLAS, "initDefaultLogger", "No ILogger defined. Using println logger");                    
    		}

    		
    	}catch(Throwable e){
			LogFactory.getPrintlnLogger().exception(CLAS, "init", e);
		}
    	try{
    		// Add plugin libs using classpath extender so that they get loaded
    		List<SafPlugin> plugins = ServerUtils.getPlugins();
    		// This has its own try block, so a logger that fails to load does not skip the
    		// plugin libraries.
    		for(SafPlugin plugin: plugins){
    			List<File> libs = plugin.getLibs();
    			for(File lib: libs){
    				if(lib.isDirectory()){
    					// A plugin lib directory contributes its jars, while a plain file is added
    					// on its own.
    					ClasspathExtender.addJarsFromDir(lib.getCanonicalPath(), false);
    				}else{
    					ClasspathExtender.addFile(lib);
    				}
    			}
    		}    		 		
    		
    	}catch(Throwable e){
			LogFactory.getPrintlnLogger().exception(CLAS, "init", e);
		}	    
	  }    
    

    ///////////////// CLASS CONSTRUCTORS ////////////////////////////////

    /**
	 * Construct a new HTTP Server.  
	 * @param ip The IP address to listen for connections.
	 * @param port The port to listen for connections on.
	 * @param unsecurePort The port for unsecured connections, or -1 for none.
	 */
	protected HttpServer(String ip, int port, int unsecurePort) {       
		
	    // Instance Variables
	    sServerAddr= LOCALHOST;
		iServerPort= 7044;
		iUnsecureServerPort = -1;
	    iMaxConn= 5;
	    bServerRunning= false;
	    listeners=new ArrayList<HttpListener>();
	    restarting=false;

	    // Log Startup Information
	    if(debug)System.out.println("Starting SAF Server...");
		LogFactory.getLogger().log(500, 100, CLAS, "Constructor",
				ServerResources.get().getString("caStartInfo",new String[] {ip, "" + port}));
		
		// The arguments replace the defaults set above; the start message already logged these
		// same values.
		this.sServerAddr=ip;
		this.iServerPort=port;
		this.iUnsecureServerPort=unsecurePort;
		
		// init() runs after the fields are set, and it adds plugin thread maximums on top of the
		// base of 5 connections.
		init();

	}

	///////////////// INITIALIZATION METHOD ////////////////////////////////

    /**
     *  
     * Determine the max connections from the worker thread data of the plugins.
     */
    protected void init()  {
    	if(debug)System.out.println("init: Constructor");
    	
    	// A group with a count that is not a number is logged and skipped; the other groups are
    	// still summed.
    	try {
    		    		
    		// Determine total possible threads
    		
    		//construct threadDataBuf from a string of comma separated values which are retrieved from the plugins
    		String listOfThreads = "";
    		String data;
    		List<SafPlugin> plugins = ServerUtils.getPlugins();
    		
    		for(SafPlugin plugin: plugins){
    			data = plugin.getWorkerThreadData();
    			if(data != null && !data.equals("")){
    				listOfThreads = listOfThreads + plugin.getWorkerThreadData() + ",";	    				
    			}    			
    		}
    		
    		//Determine the max number of connections
    		//each plugin that has threads has this information in listOfThreads
    		//find it and add the max connections of all plugins with user threads to iMaxConn
    		if(listOfThreads != null){
    			

    			// Plugin data is read as groups of name, initial count and maximum, so
    			// "a,2,8,b,1,4," adds 8 and 4 to the base of 5, giving 17.
    			StringTokenizer st = new StringTokenizer(listOfThreads, ",");
    		    while (st.hasMoreTokens()) {	    		    	
    		    	
    		    	String threadName = st.nextToken();
    		    	if(st.hasMoreTokens()){
    		    		int maxThreads = 0;
    		    		int initThreads = 0;

    		    		
    		    		//get initThreads
    		    		String initToken = SharedUtils.trimUtil(st.nextToken());
    		    		
    		    		//Find out what the max number of threads can be created is
    		    		if(st.hasMoreTokens()){
    		    			//get maxThreads
    		    			String maxToken = SharedUtils.trimUtil(st.nextToken());
    		    			try {
    		    				initThreads = Integer.parseInt(initToken);
    		    				maxThreads = Integer.parseInt(maxToken);
    		    			} catch (NumberFormatException e) {
    		    				LogFactory.getLogger().exception(CLAS, "run", e);
    		    				continue;
    		    			}
    		    			
    		    		
    		    			//add maxThreads to iMaxConn
    		    			iMaxConn = iMaxConn + maxThreads;
    		    		}
    		    	}    		    	
    		    }   
    		}else{
    			iMaxConn = 10;
    		}


    	} catch (Exception e) {
            // Log Error
			LogFactory.getLogger().exception(CLAS, "run", e);
        }
    }

    //////////////// CONTROLS ////////////////////////////////////
    
    
	/**
	 * Return true if server is running.
	 * @return True if Server is running. 
	 */
	public boolean isServerRunning() {
		// While restart() runs, callers see the server as running, so the short stop inside a
		// restart does not look like a shutdown.
		if (this.restarting){
			if(debug){System.out.println("isServerRunning: Restarting HttpServer...");}
			return true;
		}
		return bServerRunning;
	}

	/**
	 * Starts the listening Thread and begins accepting connections.
	 * @return true if startup was successful
	 */
	synchronized public boolean startListening() {
		// A second call while running adds no duplicate listeners on the same ports.
		if (bServerRunning) return true;
		
		bServerRunning=true;

		// Start up the manager that handles the thread pool, connection queue, and watchdog.
		KeepAliveManager.getInstance(this);
				
		HttpListener listener;
		
		// Fine grain control of which interfaces listeners are set up for 
		if (!sServerAddr.equals("*") &&
			!sServerAddr.equalsIgnoreCase("localhost") &&
			!sServerAddr.equalsIgnoreCase(LOCALHOST)){ 
			
			// A specific address also gets a listener on localhost on the same ports, so local
			// clients still connect; "*" or a loopback address gets one listener per port.
			listener =new HttpListener(this, sServerAddr, iServerPort, iMaxConn, true);
			listener.start();						
			listeners.add(listener);
			
			// set up secure listener for localhost as well
			listener =new HttpListener(this, "localhost", iServerPort, iMaxConn, true);
			listener.start();						
			listeners.add(listener);
			
			// An unsecure port of -1 means only secure listeners are created.
			if(iUnsecureServerPort!=-1){ // an unsecured port is configured
				// set up unsecured listener
				listener =new HttpListener(this, sServerAddr, iUnsecureServerPort, iMaxConn, false);
				listener.start();						
				listeners.add(listener);
				
				// set up unsecured listener for localhost
				listener =new HttpListener(this, "localhost", iUnsecureServerPort, iMaxConn, false);
				listener.start();						
				listeners.add(listener);	
			}
			
		} else { 
		
			listener =new HttpListener(this, sServerAddr, iServerPort, iMaxConn, true);
			listener.start();						
			listeners.add(listener);
			
			if(iUnsecureServerPort!=-1){ // an unsecured port is configured
				// set up unsecured listener
				listener =new HttpListener(this, sServerAddr, iUnsecureServerPort, iMaxConn, false);
				listener.start();						
				listeners.add(listener);				
			}
			
		}
		
		return true;
	}    

	/**
	 * Stops the Listen Thread. 
	 * @return true if shutdown was successful
	 */
	synchronized public boolean stopListening() {
		bServerRunning=false;
		
		// Now actually close the Server Socket
		try{
			for(HttpListener listner: listeners){
				listner.stop();
			}
			// Clearing the list keeps a later startListening() from stopping listeners that are
			// already gone.
			listeners.clear();
			// This takes the manager created in startListening() through getInstance(this).
			KeepAliveManager.getInstance().stop();
		}catch(Exception e) {
			LogFactory.getLogger().exception(CLAS,"stopListening",e);
			// A failed stop leaves bServerRunning false even though listeners may still be open.
			return false; 
		}
		
		
		LogFactory.getLogger().log(500, 100, CLAS, "stopListening",
				ServerResources.get().getString("caServerStopped"));

		return true;
	}
	
	/**
	 * Stop and then restart the Controller. 
	 * @return true if restart was successful
	 */
	synchronized public boolean restart()  {
		if(debug)System.out.println("restart:");
		this.restarting = true;
		boolean ret = false;
		// The listeners are started again only if stopping succeeded; restarting is cleared on
		// both paths.
		if (this.stopListening()) {
				ret = this.startListening();
		}
		this.restarting = false;
		return ret;
	}
	
	////////////////// DISPATCH METHODS ///////////////////////////////
	
	/**
	 * Called by internal listener thread when a new request
	 * arrives from a remote client.
	 * @param s Socket connection established with client.
	 * @param header First line of request
	 * @throws Exception if handling of request fails
	 */
	public void processConnection(Socket s, byte[] header) throws Exception {    
		HttpServerConnection conn = createServerConnection(s,this, header);		
		if (conn != null) {
			if (LogFactory.getLogger().isFineEnabled()) {
				LogFactory.getLogger().log(500, 100, CLAS, "run",
			        ServerResources.get().getString("caNewConnection"));
			}			
			// Retrieve a thread from the thread store and restart it
			WorkerThread worker = ThreadStore.getInstance().checkoutThread(conn.getThreadName());
			// When the store returns no worker thread, the connection is not started here.
			if (worker != null){
				worker.setTrackingInfo("HttpServer", "processing new request");
				worker.startRunnable(conn);				
			}			
		}
	}
	
	/**
	 * Create a connection handler to the client. 
	 * @param socket Socket connection established with client.
	 * @return Connection object for handling requests.
	 */
	public HttpServerConnection createServerConnection(Socket socket, HttpServer listener, byte[] firstTenBytes){
		// Subclasses can override this to choose the connection type; this version ignores the
		// header bytes.
		return new HttpServerConnection(socket, listener);
	}	
		
}
