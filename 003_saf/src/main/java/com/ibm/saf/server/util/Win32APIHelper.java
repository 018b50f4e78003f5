package com.ibm.saf.server.util;

/**
 * The win32APIHelper library provides a single interface for all server to access WIN32 specific API calls.
 * This is basically the Java to C glue layer.
 * 
 */

public class Win32APIHelper
{
	private static final String copyright0 = "Licensed Materials - Property of IBM";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright IBM Corporation 2004, 2007  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/** Return codes */
	public static final int REGISTRY_FAILURE = -13;
	/**
	 * SUCCESS and FAILURE mirror the native int results; doesRegKeyExist treats only SUCCESS as
	 * true.
	 */
	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;

	/** Base keys */
	public static final int HKEY_LOCAL_MACHINE = 1;
	/**
	 * These four codes form the range 1..4 that every wrapper checks. Any other hKey is rejected
	 * before a native call.
	 */
	public static final int HKEY_CLASSES_ROOT = 2;
	public static final int HKEY_USERS = 3;
	public static final int HKEY_CURRENT_USER = 4;
	
	/** Win32 WMI return code */
	public static final String PDH_CSTATUS_NO_OBJECT = "PDH_CSTATUS_NO_OBJECT";
	
	/** Return code when no performance counter found by the English name */
	public static final String PDH_NOT_FOUND = "-1";
	
	/** Parms error from the c code itself */
	public static final String INVALID_PARMS = "INVALID_PARMS";

	public static final String CLAS = Win32APIHelper.class.getCanonicalName( );
	
	public static Win32APIHelper helper;
	
	/**
	 * Runs on first use of the class, so the native library is loaded before any native method is
	 * called. loadLibrary swallows failures, so a missing library shows up later as
	 * UnsatisfiedLinkError from the first native call.
	 */
	static
	{
		ServerUtils.loadLibrary( );
	}
	
	/**
	 * Get the cpu utilization.
	 * 
	 * @return Returns the CPU utilization as an integer, or a negative value on failure.
	 */
	private native int getCpuUsage(  );
	
	/** 
	 * Provide a view to the Windows registry.  This method takes in 
	 * a root key HKLM or HKCU and attempts to retrieve a value of data 
	 * type REG_SZ. Samples: 
	 * HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\IBM Tivoli Enterprise Console\\0.1\\TEC Agent
	 * HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\
	 * HKEY_CURRENT_USER\\
	 *
	 * @param hKey The top of the key: HKCU or HKLM
	 * @param szSubKey Path of key to access (Not including the key's name itself)
	 * @param szMember The name of the key to be understood
	 * @return The value or an error message
	 */
	private native String getRegistryStringValue( int hKey, String szSubKey, String szMember );
	
	/** 
	 * Provide a view to the Windows registry.  This method takes in 
	 * a root key HKLM or HKCU and attempts to retrieve a value of data 
	 * type REG_MULTI_SZ. Samples: 
	 * HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\IBM Tivoli Enterprise Console\\0.1\\TEC Agent
	 * HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\
	 * HKEY_CURRENT_USER\\
	 *
	 * @param hKey The top of the key: HKCU or HKLM
	 * @param szSubKey Path of key to access (Not including the key's name itself)
	 * @param szMember The name of the key to be understood
	 * @return The value or an error message
	 */
	private native String getRegistryMulStringValue( int hKey, String szSubKey, String szMember );
	
	/** 
	 * Provide a view to the Windows registry.  This method takes in 
	 * a root key HKLM or HKCU and attempts to set a value of data 
	 * type REG_SZ. 
	 *
	 * @param hKey The top of the key: HKCU or HKLM
	 * @param szSubKey Path of key to access (Not including the key's name itself)
	 * @param szMember The name of the key to be understood
	 * @param szValue The value of the key in plain text, no modifications
	 * @return The value 1 or 0
	 */
	private native int setRegistryStringValue( int hKey, String szSubKey, String szMember, String szValue );
	
	/**
	 * Boolean C function that returns if the registry key exists
	 * 
	 * @param hKey The top of the key : HKCU or HKLM
	 * @param szSubKey Path of key to access (not including it's own name)
	 * @return Returns the success flag if it exists
	 * @return Returns FAILURE flag if key does not exist
	 */
	private native int doesRegistryKeyExist( int hKey, String szSubKey );
	
	/**
	 * Returns the number of keys residing under a folder (key path).
	 * 
	 * @param hKey The top of the key : HKCU or HKLM 
	 * @param szSubKey Path of key to access (not including it's own name)
	 * @return The numeric number of keys (folders) residing under the current hPath
	 */
	private native int getNumChildNodes( int hKey, String szSubKey );
	
	/**
	 * Returns the name of a key (plain text) from a key path based upon an index.
	 * 
	 * @param hKey The top of the key : HKCU or HKLM
	 * @param szSubKey Path of key to access (not including it's own name)
	 * @param iIndex The key number to be retrieved (increments by 1)
	 * @return The key's plain text name
	 */
	private native String getChildNodeName( int hKey, String szSubKey, int iIndex );
	
	/**
	 * Returns a boolean if the the process is actively running based upon the PID.
	 * @param iPid The numeric id of the process as reported by the Windows OS.
	 * @return Returns true if the process is actively running.
	 */
	private native boolean isProcessRunning( int iPid );
	
	/**
	 * Calls the native layer to see if the username/password combination is valid.
	 * @param sUser		Username string
	 * @param sPass		Password credentials of said user.
	 * @return			True if the credentials are valid
	 */
	private native boolean verifyUser( String sUser, String sPass );
	
	/**
	 * Private; use getInstance so that all native calls go through one shared instance.
	 */
	private Win32APIHelper( )
	{
	}
	
	/**
	 * Returns a reference to the win32APIHelper instance.
	 * 
	 */
	public static synchronized Win32APIHelper getInstance( )
	{
		// Synchronized on the class, so concurrent first calls create only one instance.
		if( helper == null )
			helper = new Win32APIHelper( );
		return helper;
	}
	
	/**
	 * The instance methods are synchronized, so native calls are serialized on the single
	 * instance.
	 */
	public synchronized String getRegStringValue( int hKey, String szSubKey, String szMember )
	{
		String value = "";
		if ( ( hKey < HKEY_LOCAL_MACHINE ) || ( hKey > HKEY_CURRENT_USER ) ){
			// Argument errors come back as text in place of a value; callers must compare the
			// result against these strings.
			value = "Invalid hKey.";
		} else if ( ( szSubKey == null ) || ( szSubKey.length( ) == 0 ) ){
			value = "Invalid szSubKey.";
		} else {

			value = this.getRegistryStringValue( hKey, szSubKey, szMember );

		}
		return value;
	}
	
	public synchronized String getRegMultiStringValue( int hKey, String szSubKey, String szMember )
	{
		String value = "";
		if ( ( hKey < HKEY_LOCAL_MACHINE ) || ( hKey > HKEY_CURRENT_USER ) ){
			value = "Invalid hKey.";
		} else if ( ( szSubKey == null ) || ( szSubKey.length( ) == 0 ) ){
			value = "Invalid szSubKey.";
		} else {

			value = this.getRegistryMulStringValue( hKey, szSubKey, szMember );

		}
		return value;
	}
	
	public synchronized int setRegStringValue( int hKey, String szSubKey, String szMember, String szValue )
	{
		int retval;
		if ( ( hKey < HKEY_LOCAL_MACHINE ) || ( hKey > HKEY_CURRENT_USER ) ){
			// Bad arguments give REGISTRY_FAILURE (-13); otherwise this returns the native result,
			// 1 or 0.
			retval = REGISTRY_FAILURE;
		} else if ( ( szSubKey == null ) || ( szSubKey.length( ) == 0 ) ){
			retval = REGISTRY_FAILURE;
		} else {
			retval = this.setRegistryStringValue( hKey, szSubKey, szMember, szValue );
		}
		return retval;
	}

	public synchronized boolean verifyWindowsUser( String sUser, String sPass )
	{
		// No argument checks are made; the values go straight to the native layer.
		return this.verifyUser( sUser, sPass );
	}
	
	public synchronized boolean doesRegKeyExist( int hKey, String szSubKey ){
		boolean retval = false;
		if ( ( hKey < HKEY_LOCAL_MACHINE ) || ( hKey > HKEY_CURRENT_USER ) ){
			retval = false;
		} else {
			// Only SUCCESS (1) counts as present; any other native result gives false.
			if ( this.doesRegistryKeyExist( hKey, szSubKey ) == SUCCESS ){
				retval = true;
			}
		}
		return retval;
	}
	
	public synchronized int getNumberChildNodes( int hKey, String szSubKey ){
		int retval;
		if ( ( hKey < HKEY_LOCAL_MACHINE ) || ( hKey > HKEY_CURRENT_USER ) ){
			// A bad hKey yields -13, so check the count for a negative value before looping over
			// the children.
			retval = REGISTRY_FAILURE;
		} else {
			retval = this.getNumChildNodes( hKey, szSubKey );
		}
		return retval;
	}
	
	public synchronized String getChildNodeNameValue( int hKey, String szSubKey, int iIndex ){
		String value = "";
		if ( ( hKey < HKEY_LOCAL_MACHINE ) || ( hKey > HKEY_CURRENT_USER ) ){
			value = "Invalid hKey.";
		} else if ( ( szSubKey == null ) || ( szSubKey.length( ) == 0 ) ){
			value = "Invalid szSubKey.";
		} else if( iIndex < 0 ){
			value = "Invalid index.";
		} else {
			value = this.getChildNodeName( hKey, szSubKey, iIndex );
		}
		return value;
	}

	public synchronized int getCPUUsage() throws Win32HelperException
	{
		int temp = this.getCpuUsage( );
		// Every negative native code, -1 through -8 and beyond, raises the same
		// PDH_CSTATUS_NO_OBJECT exception, so callers cannot tell them apart. Zero and above is
		// returned as the usage.
		if ( temp < 0 )
		{
			if ( temp == -1 )
			{	
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else if ( temp == -2 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else if ( temp == -3 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else if ( temp == -4 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			} 
			else if ( temp == -5 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else if ( temp == -6 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else if ( temp == -7 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else if ( temp == -8 )
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
			else
			{
				throw new Win32HelperException( PDH_CSTATUS_NO_OBJECT );
			}
		}
		
		return temp;
	}
	
	public synchronized boolean isPidRunning( int iPid )
	{
		// Zero and negative PIDs return false without calling native code.
		if (iPid <= 0) return false;
		return this.isProcessRunning( iPid );
	}
}
