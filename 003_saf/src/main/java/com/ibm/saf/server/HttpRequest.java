package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;


/**
 * Helper class for parsing an HTTP request.
 *
 */
public class HttpRequest extends HttpBasicData
{
	private static final String CLAS = HttpRequest.class.getCanonicalName();

	private static final String copyright0 = "Licensed Materials - Property of Acme Software";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Acme Software 2005  All Rights Reserved.";
	private static final String copyright3 = 
	    "US Government Users Restricted Rights - " +
	    "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";
	
	/** The HTTP method (GET POST) */
	public String sMethod;
	/** The HTTP URI */
	public String sURI;
	/** The HTTP version */
	public String sVersion;
	/** The raw HTTP header */
	public String sFullHeader;
	/** The Hashtable containing cookies */
	private Hashtable<String, String> hashCookies;
	
	/** The String containing the username */
	private String userid;
	/** The String containing the password */
	private String pass;
	/** The String containing the requests locale value */
	private String locale;
	private byte[] leftOver;
	private int idealReadSize;

	/**
	 *	Constructor
	 *
	 * @param inStream	Input stream of the request
	 */
	public HttpRequest(InputStream inStream, byte leadingBytes[], int idealReadSize)
	{
		sMethod      = null;
		sURI         = null;
		sVersion     = null;
		sFullHeader  = "";
		hashCookies  = null;
		userid       = null;
		pass         = null;
		locale       = null;
		this.leftOver = null;
		this.idealReadSize = 3 * 1024;

		// Parse the header first, then the body
		if(!parseHeader(inStream, leadingBytes))
		{
			this.bMalformedHeader = true;
		}

		// Only read the body if there is supposed to be one.
		if(getContentLength() != -1)
		{
			readBody(inStream, this.leftOver, idealReadSize);
		}
	}

	/**
	 *	Parses the HTTP header
	 *
	 * @param inStream	Input stream of the request
	 * @return			If the header was parsed successfully
	 */
	@TraceLog
	private boolean parseHeader(InputStream inStream, byte leadingBytes[])
	{
	    boolean bEndOfHeader = false;

	    try
	    {
		    StringBuffer sb = new StringBuffer("");
		    
		    int len = 0;
		    
		    int startIndex = 0;
		    if (leadingBytes != null)
		    {
		    	// Make sure we're using the right charset
				sb.append(new String(leadingBytes, "8859_1"));
		    }
			
			while(!bEndOfHeader)
			{
				// Read as much as possible, up to however much is available
				// This ensures we don't take more bytes than we need of the body,
				// if we happen to read past the end of the header.
				// We might read past more than we need (up to the available amount),
				// Since we don't know yet how much we really need for the body.
				int available = inStream.available();
				byte bbuf[] = new byte[available == 0 ? 1 : available];
				len    = inStream.read(bbuf, 0, bbuf.length);
				startIndex = 0;

				if(len < 1)
				{
					return false;
				}
				
			    byte b[] = new byte[1];
			    
				while(startIndex < len && !bEndOfHeader)
				{
				    b[0] = bbuf[startIndex]; 
				    sb.append(new String(b, "8859_1")); 
				    if(sb.indexOf("\r\n\r\n") != -1 || sb.indexOf("\n\n") != -1)
				    {
				        bEndOfHeader = true; 
				        startIndex++;
				        
				        // Save the left over bytes for reading the body later
				        if (startIndex != len)
				        {
				        	this.leftOver = new byte[len - startIndex];
				        	System.arraycopy(bbuf, startIndex, this.leftOver, 0, len - startIndex);
				        }
				        
				        break;
				    }
						
				    startIndex++;
				}
			}
					
			this.sFullHeader = sb.toString();
			return parseHeader(sFullHeader);
	    }
		catch(SSLException sle)
		{
		    if(LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().exception(CLAS, "parseHeader", sle);
			return false;
		}
		catch(Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "parseHeader", e);
			return false;
		}
	}

	/**
	 *	Parses the HTTP header
	 *
	 * @param input	String containing the header
	 * @return		If the header was parsed successfully
	 * @throws Exception
	 */
	@TraceLog
	protected boolean parseHeader(String input) throws Exception
	{
		if (input == null || input.equals(""))
		{
			bMalformedHeader = true;
			return true;
		}

		bMalformedHeader = false;
			
		String sHeader;
		String sLine;
		String delim;
		StringTokenizer st;
		int i;
		int iPos = -1;

		if(input.endsWith("\r\n"))
		{
			delim = "\r\n";
		}
		else
		{
			delim = "\n";
		}

		// Read the Method, URI and Version
		if((iPos = input.indexOf(delim)) >= 0)
		{
			sHeader = input.substring(0, iPos);

			st = new StringTokenizer(sHeader, " ");
			for(i=0;st.hasMoreTokens();i++)
			{
				sLine = st.nextToken();
				switch(i)
				{
					case 0:
						sMethod = sLine;
						if(LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 100, CLAS, "paseHeader", ServerResources.get().getString("caHeaderKV", new String[]{"method", sMethod}));
						break;
					case 1:
						sURI = sLine;
						if(LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 100, CLAS, "paseHeader", ServerResources.get().getString("caHeaderKV", new String[]{"uri", sURI}));
						break;
					case 2:
						sVersion = sLine;
						if(LogFactory.getLogger().isFineEnabled()) LogFactory.getLogger().log(500, 100, CLAS, "paseHeader", ServerResources.get().getString("caHeaderKV", new String[]{"version", sVersion}));
						break;
					default:
						bMalformedHeader = true;
						return false;
				}
			}
			
			// The first line must have those 3 things, otherwise it's malformed
			if(sMethod == null || sURI == null || sVersion == null)
			{
				bMalformedHeader = true;
				return false;
			}
		}
		else
		{
			bMalformedHeader = true;
			return false;
		}

		// Process the rest of the header
		String sKey = null;
		String sValue = null;

		st = new StringTokenizer(input.substring(iPos), delim);
		while(st.hasMoreTokens())
		{
			sLine = st.nextToken();
			if((iPos = sLine.indexOf(": ")) >= 0)
			{
				sKey   = sLine.substring(0, iPos);
				sValue = sLine.substring(iPos + 2);
				if(LogFactory.getLogger().isFineEnabled())
				{
					// Values of secret keys are never logged.
					if(!AgentSecretInfoManager.getInstance().isKeySecret(sKey))
					{
				            LogFactory.getLogger().log(500, 100, CLAS, "paseHeader", ServerResources.get().getString("caHeaderKV", new String[]{sKey, sValue}));
					}             
				}
				hashFields.put(sKey, sValue);
			}
			else // Doesn't have the right delimiter.
			{
				bMalformedHeader = true;
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the raw HTTP header
	 *
	 * @return	Raw HTTP header
	 */
	@TraceLog
	public String getFullHeader()
	{
		return sFullHeader;
	}

	/**
	 *  Returns the HTTP Method
	 *
	 * @return	HTTP Method
	 */
	@TraceLog
	public String getMethod()
	{
		return sMethod;
	}

	/**
	 *  Returns the HTTP URI
	 *
	 * @return	HTTP URI
	 */
	@TraceLog
	public String getURI()
	{
		return sURI;
	}

	/**
	 * Returns the HTTP Version
	 *
	 * @return	HTTP Version
	 */
	@TraceLog
	public String getVersion()
	{
		return sVersion;
	}

	/**
	 * Returns the password for a Basic authentication
	 *
	 * @return	Password
	 */
	@TraceLog
	public String getPassword()
	{
		if(pass != null)  // Decode once, that's all we need.
		{
			return pass;
		}

		decodeAuth();
		return pass;
	}

	/**
	 * Returns the username for a Basic authentication
	 *
	 * @return	Username
	 */
	@TraceLog
	public String getUsername()
	{
		if(userid != null) // Decode once, that's all we need.
		{
			return userid;
		}
		decodeAuth();
		return userid;
	}

	/**
	 * Decodes the authentication string for Basic authentication
	 */
	@TraceLog
	private void decodeAuth()
	{
		try
		{
			pass = "";
			userid = "";

			String encoded = hashFields.get("Authorization");
			if(encoded == null)
			{
				return;
			}

			StringTokenizer st = new StringTokenizer(encoded, " ");

			String type = st.nextToken();
			if(type != null)
			{
				if(type.equalsIgnoreCase("basic"))
				{
					encoded = st.nextToken();
					if(encoded != null)
					{
						byte[] decodedbyte = java.util.Base64.getMimeDecoder().decode(encoded);	
				        	encoded = new String(decodedbyte, "8859_1");
						st = new StringTokenizer(encoded, ":");

						if(st.hasMoreTokens())
						{
							userid = st.nextToken();
						}

						if(st.hasMoreTokens())
						{
							pass = st.nextToken("").substring(1);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		    LogFactory.getLogger().exception(CLAS, "decodeAuth", e);
		}
	}

	@TraceLog
	public synchronized Hashtable<String, String> getCookies()
	{
		if(hashCookies != null)
		{
			return hashCookies;
		}
		hashCookies = getOriginalCookies();
		return hashCookies;
	}

	@TraceLog
	public Hashtable<String, String> getOriginalCookies()
	{
		Hashtable<String, String> hashCookies = null;
		hashCookies = new Hashtable<String, String>();

		String sCookies = getHeader("Cookie");

		if(sCookies == null)
		{
			return hashCookies;
		}

		StringTokenizer stCookies = new StringTokenizer(sCookies, ";");
		String sKeyValue;
		StringTokenizer stKV;
		String sKey;
		String sValue;
		while(stCookies.hasMoreTokens())
		{
			sKeyValue = SharedUtils.trimUtil(stCookies.nextToken());
			stKV = new StringTokenizer(sKeyValue, "=");
			if(stKV.hasMoreTokens())
			{
				sKey = SharedUtils.trimUtil(stKV.nextToken());
				sValue = "";

				if(stKV.hasMoreTokens())
				{
					sValue = stKV.nextToken("").substring(1);
				}

				hashCookies.put(sKey, sValue);
			}
		}

		return hashCookies;
	}

	/**
	 * Returns the HTTP Accept Language
	 *
	 * @return	Accept Language
	 */
	@TraceLog
	public String getLocale()
	{
		if(locale != null)
		{
			return locale;
		}
		String sLocales = hashFields.get("Accept-Language");
		
		if(sLocales == null || sLocales.equals(""))
		{
			this.locale = Locale.getDefault().toString();
			return locale;
		}
		StringTokenizer st = new StringTokenizer(sLocales, ",");
		if(st.hasMoreTokens())
		{
			this.locale = st.nextToken();
		}
		this.locale = this.locale.replace("-","_");
		return locale;
	}
}
