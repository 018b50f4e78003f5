package com.ibm.saf.server.util;

import com.ibm.saf.auth.IAuthenticationModule;
import com.ibm.saf.json.JsonUtils;
import com.ibm.saf.server.ClasspathExtender;
import com.ibm.saf.server.ConsoleAgentServer;
import com.ibm.saf.server.RestfulUriManager;
import com.ibm.saf.server.external.CommentedProperties;
import com.ibm.saf.server.external.ICommonValues;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * This class provides server-side static utility functions for the console agent.
 * Most of these functions will return editable properties and other important files.
 * Basically, anything that should look the same across the entire project.
 * 
 */
public class ServerUtils implements ICommonValues
{
	/**
	 * Class name used as the source tag in the log calls below.
	 */
	public static final String CLAS = ServerUtils.class.getCanonicalName();

	public static final String copyright0 = "Licensed Materials - Property of IBM";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright IBM Corporation 2005, 2006  All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/** Static member variable to store the root directory for Console Agent runtime */
	private static String sDocRoot = null;
	/** Static member variable to store the properties */
	private static Properties props = null;
	/** Static plugins collection */
	private static List<SafPlugin> plugins = null;
	/** Used by loadLibrary() */
	private static boolean bLibraryLoaded = false;
	
	/** Audit Log defaults to not be used */
	private static ConsoleAgentAuditLog auditLog = null;

	/** Persisted environment properties */
	private static Properties autoProps = null;
	/** Properties file name */
	private static String autoPdPropsFile = "saf_autopd.properties";
	/** Full filename with location */
	private static String autoPdPropsFileLocation = ServerUtils.getDocRoot() + "scripts/RasGUI/properties/SSFU6B/" + ServerUtils.autoPdPropsFile;
	/** Port cache */
	private static String port = null;
	private static String unsecurePort = null;
	/** Hostname cache */
	private static String hostname = null;
	/** Network interface cache */
	private static String netInterface = null;

	/** Log conversations IRU */
	private static Integer iLogConversation = null;

	private static IHostnameResolver hostnameResolver = null;

	/** Flag signifying the system is ready to run */
	private static boolean openForBusiness = false;

	private static String keystorepass = null;
	private static File keystore = null;

	private static IAuthenticationModule authModule = null;
	private static String homepage = null;


	/**
	 * Returns the audit log, creating it on first use.
	 */
	public static ConsoleAgentAuditLog getAuditLog( )
	{
		// Created on first request; later calls share the same instance.
		if( ServerUtils.auditLog == null )
			ServerUtils.auditLog = new ConsoleAgentAuditLog( );
				
		return ServerUtils.auditLog;
	}
	
	/**
	 * Returns the folder holding the native libraries.
	 * 
	 * @return Returns the native library folder.
	 */
	public static String getNativeLibPath( )
	{
		// getDocRoot always ends in a separator, so this gives e.g. "/opt/saf/native/", ready for
		// a library file name to be appended.
		return ServerUtils.getDocRoot( ) + "native" + File.separator;
	}

	public static String getInstallPath( )
	{
		return ServerUtils.getDocRoot( );
	}

	/**
	 * Returns the root folder for Console Agent.
	 * 
	 * @return Returns the root folder.
	 */
	public static String getDocRoot( )
	{
		// This also runs during class initialization, when autoPdPropsFileLocation is built.
		// sDocRoot is declared above that field, so its null initializer runs first and does not
		// wipe the value cached here.
		if ( ServerUtils.sDocRoot != null )
		{
			return ServerUtils.sDocRoot;
		}

		// The system property wins over the working directory. Once cached, later changes to
		// either are ignored.
		ServerUtils.sDocRoot = System.getProperty( "com.ibm.saf.rootDirectory" );
		if ( ServerUtils.sDocRoot == null )
		{
			File f = new File( "." );
			try
			{
				ServerUtils.sDocRoot = f.getCanonicalPath( );
			}
			catch ( IOException e )
			{
				try
				{
					LogFactory.getLogger( ).exception( CLAS, "static", null, e );
				}
				catch ( Exception illegal )
				{
					e.printStackTrace( );
				}
			}
		}
		// Callers append names directly, so a trailing separator is forced: "/opt/saf" becomes
		// "/opt/saf/".
		if ( !sDocRoot.endsWith( File.separator ) )
			ServerUtils.sDocRoot = sDocRoot + File.separator;

		return ServerUtils.sDocRoot;
	}

	/**
	 * Returns the internal complete cache
	 * @return	Properties of user PD settings
	 */
	public static Properties getAutoPDProperties( )
	{
		// The cache is assigned before loading, so after a failed load the partial or empty set
		// stays cached and the file is not read again.
		if ( ServerUtils.autoProps != null )
			return ServerUtils.autoProps;

		try
		{
			ServerUtils.autoProps = new Properties( );

			String location = ServerUtils.autoPdPropsFileLocation;
			// The location is built with "/" and converted here, so on Windows it uses
			// backslashes.
			location = location.replace( "/", File.separator );
			File file = new File( location );
			// A missing file is not an error: an empty set is returned and cached, and the first
			// update creates the file.
			if ( !file.exists( ) )
				return ServerUtils.autoProps;

			FileInputStream fIn = new FileInputStream( location );
			try
			{
				ServerUtils.autoProps.load( fIn );
			}
			finally
			{
				fIn.close( );
			}
		}
		catch ( Exception e )
		{
			LogFactory.getLogger( ).exception( CLAS, "getAutoPDProperties", e );
		}

		return ServerUtils.autoProps;
	}

	/**
	 * Saves the contents of the property map to file.
	 * 
	 */
	public static void updateAutoPDProperties( )
	{
		try
		{
			// Replaces the whole file with the cached set. getAutoPDProperties must have run first
			// so that autoProps is not null.
			String location = ServerUtils.autoPdPropsFileLocation;
			location = location.replace( "/", File.separator );
			File file = new File( location );
			FileOutputStream out = new FileOutputStream( file, false );
			try
			{
				ServerUtils.autoProps.store( out, ServerUtils.autoPdPropsFile );
				out.flush( );
			}
			finally
			{
				out.close( );
			}
		}
		catch ( Exception e )
		{
			LogFactory.getLogger( ).exception( CLAS, "updateAutoPDProperties", e );
		}
	}

	/**
	 * Returns the Server configuration properties.
	 * 
	 * @return Returns an internal copy of the Console Agent properties.
	 */
	public static Properties getProperties( )
	{
		if ( ServerUtils.props != null )
			return ServerUtils.props;
		try
		{
			// props is assigned before the load, so a failure leaves whatever was read cached for
			// good.
			ServerUtils.props = new CommentedProperties( );
			( (CommentedProperties) props ).load( new File( getDocRoot( ), "com.ibm.saf.properties" ) );

			// Now pull in any custom overrides
			Iterator it = props.keySet( ).iterator( );
			// Only keys already in com.ibm.saf.properties can be overridden; a cfg/<key>.json for
			// any other key is never read.
			while ( it.hasNext( ) )
			{
				String key = (String) it.next( );
				String value = getRuntimeCfg( key );
				if ( value != null )
				{
					props.put( key, value );
				}
			}
		}
		catch ( Exception e )
		{
			LogFactory.getLogger( ).exception( CLAS, "getProperties", e );
		}

		return ServerUtils.props;
	}

	/**
	 * Saves every value of the internal properties map that differs from the
	 * com.ibm.saf.properties file to the runtime cfg directory.
	 * 
	 */
	public static void updateProperties( )
	{
		try
		{
			// Figure out what, if anything has changed
			// but don't edit the properties file itself

			CommentedProperties orgProps = new CommentedProperties( );
			orgProps.load( new File( getDocRoot( ), "com.ibm.saf.properties" ) );

			// Only keys from the base file are checked, so a key that exists only in memory is
			// never saved. A key overridden from cfg differs from the base file and is written
			// again on every call.
			Iterator it = orgProps.keySet( ).iterator( );
			while ( it.hasNext( ) )
			{
				String key = (String) it.next( );
				if ( orgProps.getProperty( key ) == null || !orgProps.getProperty( key ).equals( props.getProperty( key ) ) )
				{
					saveRuntimeCfg( key, props.getProperty( key ) );
				}
			}
		}
		catch ( Exception e )
		{
			LogFactory.getLogger( ).exception( CLAS, "updateProperties", e );
		}
	}

	/**
	 * Returns the full collection of plugins, one for every "safplugin.xml" file
	 * found in the loaded jars.
	 * 
	 * @return		Collection of plugin properties for every safplugin.xml file found in the active jars
	 */
	public static List<SafPlugin> getPlugins( )
	{
		if ( plugins != null )
		{
			return plugins;
		}

		try
		{
			// The list is cached before scanning. An exception in any jar stops the scan and
			// leaves the plugins found so far as the permanent result.
			plugins = new ArrayList<SafPlugin>( );

			java.util.List<java.io.File> jars = ClasspathExtender.getLoadedJars( );
			Iterator<File> itr = jars.iterator( );
			SafPlugin plugin;
			ZipEntry entry = null;
			ZipFile zipfile;
			java.io.InputStream in;

			// Loop through every concrete jar
			while ( itr.hasNext( ) )
			{
				File jar = itr.next( );
				zipfile = new ZipFile( jar );
				try
				{
				Enumeration e = zipfile.entries( );

				// Loop through every entry in that jar looking for 
				// any file whose name contains "safplugin.xml"
				while ( e.hasMoreElements( ) )
				{
					entry = (ZipEntry) e.nextElement( );
					// This is a substring match on the lowercased entry path, so
					// "META-INF/MySafPlugin.xml" and "safplugin.xml.bak" both count, and one jar
					// may yield several plugins.
					if ( entry.getName( ).toLowerCase( ).contains( "safplugin.xml" ) )
					{
						// We found a safplugin.xml, we now have an input stream to parse it
						in = zipfile.getInputStream( entry );

						plugin = ServerUtils.loadPlugin( in, jar.getName( ) );
						if ( plugin == null ) continue;
						plugins.add( plugin );
					}
				}
				}
				finally
				{
					// Closing the zip file also closes the entry streams opened from it.
					zipfile.close( );
				}
			}
			// Reached only when every jar was scanned without an exception.
			RestfulUriManager.prime( );
		}
		catch ( Exception e )
		{
			LogFactory.getLogger( ).exception( CLAS, "getPluginProperties", e );
		}

		return plugins;
	}

	/**
	 * Given an input stream for a set of xml, returns a plugin value object.
	 * @param in			Stream holding the plugin xml
	 * @param jarfileName	Name of the jar the xml came from
	 * @return				The plugin value object
	 * @throws Exception
	 */
	private static SafPlugin loadPlugin( java.io.InputStream in, String jarfileName ) throws Exception
	{
		StringBuffer sb = new StringBuffer( );
		// No charset is given, so the platform default decodes the xml.
		java.io.LineNumberReader reader = new java.io.LineNumberReader( new java.io.InputStreamReader( in ) );
		// Lines are joined without a separator, so "<a>x" followed by "y</a>" becomes "<a>xy</a>".
		String line = null;

		// Load the inbound stream into a string buffer
		while ( ( line = reader.readLine( ) ) != null )
			sb.append( line );

		// Convert our xml (from the inputstream) into a json object
		JSONObject plugin = org.json.XML.toJSONObject( sb.toString( ) );
		// And load it into its special saf plugin value object
		return new SafPlugin( plugin, jarfileName );
	}

	/**
	 * Returns if the OS is iSeries.
	 * 
	 * @return True if the OS is iSeries 
	 */
	public static boolean isOS400( )
	{
		String osName = System.getProperty( "os.name" ).toLowerCase( );

		// Substring test on the lowercased name, so "OS/400" matches.
		if ( osName.indexOf( "os/400" ) != -1 )
		{
			return true;
		}
		return false;
	}


	/**
	 * Performs a load of the native JNI library.
	 * 
	 */
	public static void loadLibrary( )
	{
		try
		{
			// Load the native library only once
			if ( !bLibraryLoaded )
			{
				// Set before loading, so a failed load is logged once and never retried.
				bLibraryLoaded = true;

				String osName = System.getProperty( "os.name" ).toLowerCase( );
				// OS/400 matches neither branch and loads nothing.
				if ( osName.indexOf( "windows" ) != -1 )
				{
					System.load( ServerUtils.getNativeLibPath( ) + "iruwin32api.dll" );
				}
				else if ( osName.indexOf( "windows" ) == -1 && osName.indexOf( "os/400" ) == -1 )
				{
					String sDocRoot = getNativeLibPath( );
					// Any arch containing "ppc" (e.g. "ppc64") gets the first library; anything
					// that is neither ppc nor amd64 gets the 32-bit one.
					if ( System.getProperty( "os.arch" ).toLowerCase( ).indexOf( "ppc" ) >= 0 )
					{
						// so library on PPC 64 bit
						System.err.println( "Loading Linux PPC 64 native library." );
						System.load( sDocRoot + "libiruPamAuth-ppc64.so" );
					}
					else if ( System.getProperty( "os.arch" ).toLowerCase( ).indexOf( "amd64" ) >= 0 )
					{
						// so library on AMD 64 bit
						System.err.println( "Loading Linux AMD 64 native library." );
						System.load( sDocRoot + "libiruPamAuth-amd64.so" );
					}
					else
					{
						// so library on AMD 32 bit
						System.err.println( "Loading Linux AMD 32 native library." );
						System.load( sDocRoot + "libiruPamAuth.so" );
					}
				}
			}
		}
		catch ( Throwable thr )
		{
			// Throwable is caught because load failures such as UnsatisfiedLinkError are Errors,
			// not Exceptions.
			thr.printStackTrace( );
			LogFactory.getLogger( ).log( 1000, 300, ServerUtils.CLAS, "loadLibrary", UtilResources.get( ).getString( "caWin32apiLoadLibraryFail" ),
										 thr );
		}
	}

	/**
	 * This will cache custom performance profile properties while the GUI is running.  The cache
	 * is written to the properties file on every call.
	 * @param prop		Property to cache, ideally a name value pair
	 * @param context	Unique name to be used to identify the context.
	 */
	public static void addAutoPDProperties( Properties prop, String context )
	{
		// Null or empty input changes nothing and writes nothing.
		if ( prop == null || prop.isEmpty( ) ) return;

		Properties existingProps = ServerUtils.getAutoPDProperties( );
		// Keys are always stored plain too, so the last caller's value wins for each plain key.
		// Both branches rewrite the whole file.
		existingProps.putAll( prop );

		// Cause a property collision to be different. This will provide for
		// multiple settings of different objects, but only one per object
		if ( context == null || SharedUtils.trimUtil( context ).length( ) == 0 )
		{
			// Write out the new props
			ServerUtils.updateAutoPDProperties( );
		}
		else
		{
			Iterator keys = prop.keySet( ).iterator( );
			while ( keys.hasNext( ) )
			{
				String key = (String) keys.next( );
				// Each key is also stored per context: {rate=5} with context "db" gives both
				// rate=5 and rate_db=5.
				existingProps.put( key + "_" + context, prop.get( key ) );
			}

			// Write out the new props
			ServerUtils.updateAutoPDProperties( );
		}
	}

	/**
	 * Get the current keystore for ssl certs
	 */
	public static File getKeystore( )
	{
		try
		{
			if ( ServerUtils.keystore != null )
				return ServerUtils.keystore;

			String sKeystore = getProperties( ).getProperty( "keystore" );
			// A missing or empty setting falls back to the default file name.
			if ( sKeystore == null || sKeystore.equalsIgnoreCase( "" ) ) sKeystore = "certificates_ext.jks";

			// See if it exists where it said to
			File fKeystore = new File( sKeystore );

			// Search order: the path as given (absolute or relative to the working directory),
			// then relative to the install path, then the default name in the install path.
			if ( fKeystore.exists( ) )
			{
				ServerUtils.keystore = fKeystore;
				return ServerUtils.keystore;
			}

			// Relative to the install path...
			fKeystore = new File( getInstallPath( ), sKeystore );

			if ( fKeystore.exists( ) )
			{
				ServerUtils.keystore = fKeystore;
				return ServerUtils.keystore;
			}
		}
		catch ( Throwable thr )
		{
			LogFactory.getLogger( ).exception( CLAS, "getKeystore", thr );
		}

		// Fall back to the default keystore in the install path
		ServerUtils.keystore = new File( getInstallPath( ), "certificates_ext.jks" );
		// The fallback is cached even when that file does not exist, until updateKeystore clears
		// it.
		return keystore;
	}


	/**
	 * Either return a password used to access the keystore file,
	 * or what we think that password is.  We have no way of knowing
	 * here that the password is correct.
	 */
	public static String getKeystorePass( )
	{
		if ( ServerUtils.keystorepass != null )
			return ServerUtils.keystorepass;

		String pass = getProperties( ).getProperty( "keystorepass" );
		// The stored value is the encrypted form written by updateKeystore. The default also
		// passes through decryptPassBase64.
		if ( pass == null || pass.equalsIgnoreCase( "" ) ) pass = "changeit";

		pass = SharedUtils.decryptPassBase64( pass );

		// Cached until updateKeystore resets it.
		ServerUtils.keystorepass = pass;
		return ServerUtils.keystorepass;
	}

	/**
	 * Get a value from the runtime cfg directory
	 * @param key	The name of the setting
	 * @return the value
	 */
	private static String getRuntimeCfg( String key )
	{
		try
		{
			// One file per setting: key "AgentPort" is read from <install>/cfg/AgentPort.json
			// under the same key.
			File f = new File( new File( getInstallPath( ), "cfg" ), key + ".json" );

			if ( !f.exists( ) ) return null;

			JSONObject data = JsonUtils.loadCommentedJson( f );
			if ( data == null ) return null;

			// Returns null for a missing file, a missing key or any error; a non-string value
			// comes back as its string form.
			return data.optString( key, null );
		}
		catch ( Throwable thr )
		{
			LogFactory.getLogger( ).exception( CLAS, "getRuntimeCfg", thr );
		}

		return null;
	}

	/**
	 * Save the key and value pair to a runtime cfg directory
	 * @param key	The name of the setting
	 * @param value	The value of the setting
	 */
	private static String saveRuntimeCfg( String key, String value )
	{
		try
		{
			JSONObject data = new JSONObject( );
			data.put( key, value );
			// Each file also records the version that wrote it, under "dataFormat".
			data.put( "dataFormat", com.ibm.saf.server.external.VersionManager.getVersion( ) );

			File parent = new File( getInstallPath( ), "cfg" );
			if ( !parent.exists( ) ) parent.mkdirs( );

			File f = new File( parent, key + ".json" );
			JsonUtils.saveJson( f, data );

			// Update our local memory
			getProperties( ).put( key, value );
		}
		catch ( Throwable thr )
		{
			LogFactory.getLogger( ).exception( CLAS, "getRuntimeCfg", thr );
		}

		// Always returns null.
		return null;
	}

	/**
	 * This method will update the keystore name and keystore password
	 * in the runtime cfg directory and in memory.
	 * @param name The keystore file name
	 * @param pass The keystore password
	 * @param restart true to restart the agent, false to not bother
	 * @return Returns true if the update was successful
	 */
	public static boolean updateKeystore( String name, String pass, boolean restart )
	{
		try
		{
			// A null or empty name or password is rejected before anything is written.
			if ( name == null || pass == null || name.equalsIgnoreCase( "" ) || pass.equalsIgnoreCase( "" ) ) return false;

			// Update the keystore name param
			saveRuntimeCfg( "keystore", name );

			// Update the keystore pass param
			saveRuntimeCfg( "keystorepass", SharedUtils.encryptPassBase64( pass ) );

			// Reset the static references
			ServerUtils.keystore = null;
			// Cleared so the next getKeystore and getKeystorePass re-resolve from the new
			// settings.
			ServerUtils.keystorepass = null;

			// The settings are already saved at this point, so a false result below does not mean
			// nothing changed.
			if ( !restart ) return true;

			// Restart the agent
			ConsoleAgentServer theInstance = ConsoleAgentServer.getInstance( );
			if ( theInstance == null ) return false;

			// Restart the current instance of the ConsoleAgentServer
			// and wait for the method to return.
			return theInstance.restart( );
		}
		catch ( Throwable t )
		{
			LogFactory.getLogger( ).exception( CLAS, "updateKeystore", t );
			return false;
		}
	}

	public static String getHostname( Socket s )
	{
		try
		{
			// Only a socket-derived name or the "localhost" fallback is cached. Resolver results
			// and the no-socket lookup are computed again on every call.
			if ( ServerUtils.hostname != null )
			{
				return ServerUtils.hostname;
			}

			// See if we have been given a host resolver...
			String extResolver = getProperties( ).getProperty( "HostnameResolver" );

			if ( hostnameResolver != null )
			try
			{
				return hostnameResolver.resolve( );
			}
			catch ( Throwable t )
			{
				LogFactory.getLogger( ).exception( CLAS, "getHostname", t );
				// The instance is dropped but the property stays, so the next call builds a new
				// resolver from it.
				hostnameResolver = null;
			}
			else if ( extResolver != null )
			try
			{
				// The resolver class needs a public no-argument constructor.
				Class c = Class.forName( extResolver );
				hostnameResolver = (IHostnameResolver) c.newInstance( );
				return hostnameResolver.resolve( );
			}
			catch ( Throwable t )
			{
				// Removing the property from the in-memory settings stops further attempts to load
				// this class.
				LogFactory.getLogger( ).exception( CLAS, "getHostname", t );
				// Don't use a resolver that does not work
				getProperties( ).remove( "HostnameResolver" );
			}

			// Default behavior
			if ( s == null )
			{
				// Without a socket, the local host's canonical name is returned but not cached.
				java.net.InetAddress addr = InetAddress.getLocalHost( );
				return addr.getCanonicalHostName( );
			}
			else
			{
				// Once this is cached, neither resolver path is consulted again.
				ServerUtils.hostname = s.getLocalAddress( ).getHostName( );
			}

			return ServerUtils.hostname;
		}
		catch ( Throwable thr )
		{
			LogFactory.getLogger( ).exception( CLAS, "getHostname", thr );
			// Any unexpected error caches "localhost" for good.
			ServerUtils.hostname = "localhost";
		}

		return ServerUtils.hostname;
	}

	public static String getHostname( )
	{
		return getHostname( null );
	}

	/**
	 * Get the port the Console Agent should be using. (Secure port only)
	 * 
	 * @return Port number in a string to be used by the webserver.
	 */
	public static String getPort( )
	{
		return getPort( null );
	}

	/**
	 * Get the port number in the properties file if it exists,
	 * else use null or the default.
	 * 
	 * @param defaultValue Alternate default port
	 * @return The current port number for server.
	 */
	public static String getPort( String defaultValue )
	{
		// Cached on the first call, so the first caller's defaultValue wins and later ones are
		// ignored.
		if ( ServerUtils.port != null ) return ServerUtils.port;

		String port = getProperties( ).getProperty( "AgentPort" );
		if ( port == null )
		{
			port = defaultValue;
			// Order: the AgentPort property, then defaultValue, then 7044. The string is not
			// checked to be numeric.
			if ( port == null ) port = "7044";
		}

		ServerUtils.port = port;
		return ServerUtils.port;
	}

	/**
	 * Get the port number in the properties file if it exists,
	 * else use null or the default.
	 * 
	 * @param defaultValue Alternate default port
	 * @return The current port number for server.
	 */
	public static String getUnsecurePort( String defaultValue )
	{
		// Cached the same way as getPort; with no property and no default the result is "-1".
		if ( ServerUtils.unsecurePort != null ) return ServerUtils.unsecurePort;

		String unsecurePort = getProperties( ).getProperty( "AgentPortUnsecure" );
		if ( unsecurePort == null )
		{
			unsecurePort = defaultValue;
			if ( unsecurePort == null ) unsecurePort = "-1";
		}

		ServerUtils.unsecurePort = unsecurePort;
		return ServerUtils.unsecurePort;
	}

	/**
	 * Returns the flag specifying if the conversations are to be stored in the DB
	 * 
	 * @return The log conversations flag, 0 if missing or not a number. 
	 */
	public static int getLogConversations( )
	{
		// Cached after the first read. setLogConversations replaces the cache without saving it.
		if ( ServerUtils.iLogConversation != null )
			return ServerUtils.iLogConversation.intValue( );

		String logCon = getProperties( ).getProperty( "LogConversations" );
		if ( logCon == null )
		{
			logCon = "0";
		}
		else
		{
			logCon = SharedUtils.trimUtil( logCon );
			try
			{
				// Parsing and printing normalizes the value: " 007 " becomes "7", and a non-number
				// becomes 0.
				logCon = ( new Integer( logCon ) ).toString( );
			}
			catch ( Exception e )
			{
				logCon = "0";
			}
		}

		iLogConversation = new Integer( logCon );
		return iLogConversation.intValue( );
	}

	/**
	 * Sets the flag specifying if the conversations are to be stored in the DB
	 * 
	 * @param i The log conversations flag 
	 */
	public static void setLogConversations( int i )
	{
		iLogConversation = new Integer( i );
	}

	/**
	 * Returns the network interface to bind to.
	 * 
	 * @param defaultValue Used only if a value is missing in com.ibm.saf.properties
	 * 
	 * @return Network interface, hostname.
	 */
	public static String getNetInterface( String defaultValue )
	{
		// Cached on the first call, so only the first defaultValue counts.
		if ( ServerUtils.netInterface != null ) return ServerUtils.netInterface;

		String netInterface = getProperties( ).getProperty( "NetworkInterface" );
		// Order: NetworkInterface, then AgentHostName, then defaultValue, then "*".
		if ( netInterface == null )
		{
			netInterface = getProperties( ).getProperty( "AgentHostName" );
			if ( netInterface == null )
			{
				netInterface = defaultValue;
				if ( netInterface == null ) netInterface = "*";
			}
		}

		ServerUtils.netInterface = netInterface;

		// So we are handling the case where the user has put this in their
		// file
		// but the value is different than what we expect.
		if ( ServerUtils.netInterface.equalsIgnoreCase( "HostnameResolver" ) ) ServerUtils.netInterface = "*";

		return ServerUtils.netInterface;
	}

	/** 
	 * Returns the flag signifying the system is ready to run.
	 * @return True when the system is ready to run
	 */
	public static boolean openForBusiness( )
	{
		return openForBusiness;
	}

	/**
	 * Useful for overriding the default open for business state.
	 * When it's true, then the system is 'ready' to run. It is 
	 * up to this class to make sure it's set to true when given 
	 * the expected values.
	 */
	public static void setOpenForBusiness( boolean b )
	{
		openForBusiness = b;
	}

	/**
	 *  Return a remote connection authentication module.
	 */
	public static IAuthenticationModule getAuthModule( )
	{
		if ( authModule != null ) return authModule;

		try
		{
			String key = "LinuxAuthModule";
			String defaultAuthName = "com.ibm.saf.auth.LinuxPamAuthMod";
			String os = System.getProperty( "os.name" ).toLowerCase( );

			// The property name depends on the OS, but when the property is missing the default is
			// the PAM module on every OS.
			if ( os.indexOf( "windows" ) > -1 )
				key = "WindowsAuthModule";
			else if ( os.indexOf( "os/400" ) != -1 )
				key = "i5AuthModule";

			String authName = getProperties( ).getProperty( key );
			if ( authName == null ) authName = defaultAuthName;

			// The class needs a public no-argument constructor. On failure null is returned and
			// nothing is cached, so the next call tries again.
			ServerUtils.authModule = (IAuthenticationModule) ( Class.forName( authName ).newInstance( ) );
			return ServerUtils.authModule;
		}
		catch ( Throwable thr )
		{
			LogFactory.getLogger( ).exception( ServerUtils.CLAS, "getAuthModule", thr );
		}

		return null;
	}


	/**
	 * Shut down the current authentication module
	 * and return is successful. Should be used only
	 * if a slight change in configuration occurs in the
	 * prop files that will affect the module results
	 */
	public boolean restartAuthModule( )
	{
		try
		{
			// This may create a module only so that it can be stopped.
			IAuthenticationModule module = ServerUtils.getAuthModule( );
			if ( module != null )
			{
				module.stop( );
			}
			// Clearing forces a new instance from the configured class name.
			ServerUtils.authModule = null;

			// Load, and then START the module
			module = ServerUtils.getAuthModule( );
			// getAuthModule does not start the module, so start() is called here.
			if ( module == null )
			{
				return false;
			}

			module.start( );
			return true;
		}
		catch ( Throwable thr )
		{
			LogFactory.getLogger( ).exception( ServerUtils.CLAS, "restartAuthModule", thr );
		}
		return false;
	}


	/**
	 * Returns the home page URI to be used whenever an incorrect file requested, or just "/".
	 * @return	The value loaded from the com.ibm.saf.properties file. (When not a null or "/")
	 */
	public static String getHomepageURI( )
	{
		if ( ServerUtils.homepage != null )
			return ServerUtils.homepage;

		String homepage = getProperties( ).getProperty( "homepage" );

		// A missing value or "/" falls back to the built-in xray page.
		if ( homepage == null || homepage.equalsIgnoreCase( "/" ) ) homepage = "/ibm/saf/fileSrv/xray/xray.html";

		ServerUtils.homepage = homepage;
		return ServerUtils.homepage;
	}

	/**
	 * Sets the home page URI to be used whenever an incorrect file requested, or just "/".
	 * @param uri	The new home page URI. (Ignored when null or "/")
	 */
	public static void setHomepageURI( String uri )
	{
		if ( uri == null || uri.equalsIgnoreCase( "/" ) ) return;

		ServerUtils.homepage = uri;
		// This only changes memory. updateProperties saves it later, but only if the base file has
		// a homepage key.
		getProperties( ).setProperty( "homepage", uri );
	}
}
