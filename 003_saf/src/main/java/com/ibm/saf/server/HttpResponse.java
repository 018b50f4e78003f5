package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Generates the header for a web response.
 * <p>
 * Set the body string (the response text itself) with {@link com.ibm.saf.server.HttpBasicData#setBody(String)}
 * <p>
 * Attach a file to the response (e.g. for a large image or stylesheet) with the setAttachedFile method.
 * <p>
 * Use the various setters to manipulate the status line and header fields.
 */
public class HttpResponse extends HttpBasicData {
	@SuppressWarnings("unused")
  private static final String copyright0 = "Licensed Materials - Property of Acme Corporation";
  @SuppressWarnings("unused")
  private static final String copyright1 = "5724-S81 ";
  @SuppressWarnings("unused")
  private static final String copyright2 = "(C) Copyright Acme Corporation 2005  All Rights Reserved.";
  @SuppressWarnings("unused")
  private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

  private final static String CLASS_NAME = 
  	HttpResponse.class.getCanonicalName();

  protected double dVer = 1.0;
  protected int iRes = 200;
  protected String sRes = "OK"; // means all is well...
  protected long expireTime = 0; // The time the response expires or that it was cached until.
	protected URL attachedFile = null; // A file that should be sent in response.

  /**
   * Largest block, in bytes, written at once when sending the body. Defaults to 256k.
   */
  private int idealSendSize = 0x40000;

  /**
   * Create an HTTP response with a simple response body. The header will be added when the response is sent to the client.
   *
   * @param sBody
   *            - the message.
   */
  public HttpResponse(String sBody) {
    super();
    // A null or empty body leaves the body unset.
    if (sBody != null && !sBody.equals("")) {
      setBody(sBody);
    }
  }

  /**
   * Create a HTTP response with a specific ideal send size.
   *
   * @param sBody
   *            - the html body.
   * @param idealSendSize
   *            - the size of the send block in bytes. Only used if larger than the default.
   */
  public HttpResponse( String sBody, int idealSendSize ) {
    if ( sBody != null && !sBody.equals("") ) {
      setBody(sBody);
    }
    // A smaller or equal size leaves the 256k default in place.
    if ( idealSendSize > this.idealSendSize ) {
      this.idealSendSize = idealSendSize;
    }
  }


  /**
	 * Send this out: the status line, the header fields and then the body or the
	 * attached file. The body is written in blocks of at most idealSendSize bytes.
	 *
	 * @param out - Where to send the response
	 * @param  hideExceptions if true then don't report IOExceptions that occur during sending.
	 * @return - true if all sent.
	 */
	@Logged(level=Level.FINE)
	public boolean send(OutputStream out, boolean hideExceptions) {

		boolean sent = true;
		try {
			PrintWriter pw = new PrintWriter(out);
			// dVer is a double, so 1.0 prints as "HTTP/1.0".
			StringBuilder sFirstHeader = new StringBuilder("HTTP/" + dVer + " ");
			sFirstHeader.append( iRes + " ");
			sFirstHeader.append(sRes);
			pw.print(sFirstHeader + "\r\n");

			// A non-positive expireTime sends "Expires: 0". Otherwise expireTime is read as
			// milliseconds since the epoch.
			if ( expireTime <= 0 ) {
				hashFields.put("Expires", "0");
			}
			else {
				// HTTP date in GMT, for example "Thu, 01 Jan 1970 00:00:00 GMT" for an expireTime
				// of 0.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				dateFormatter.setTimeZone( TimeZone.getTimeZone("GMT") );
				Date date = new Date(expireTime);
	  		hashFields.put("Expires", dateFormatter.format(date) );
			}
			StringBuilder sbHeader = new StringBuilder("");
			// Hashtable gives no fixed key order, so header fields may go out in any order.
			Enumeration myEnum = hashFields.keys();
			while (myEnum.hasMoreElements()) {
				String sKey = (String) myEnum.nextElement();
				String sValue = hashFields.get(sKey);
				sbHeader.append(sKey + ": " + sValue + "\r\n");
			}
			// The extra CRLF leaves an empty line, which ends the header block.
			pw.print(sbHeader + "\r\n");
			if ( LogFactory.getLogger().isFineEnabled() ){
				LogFactory.getLogger().log(
								500,
								100,
								CLASS_NAME,
								"send",
								ServerResources.get().getString("caFullHeaderRes",
										new String[] { sbHeader.toString() } ) );
			}
			// Flush the PrintWriter before the body bytes go straight to out; otherwise the
			// buffered status line and header could reach the stream after the body.
			pw.flush();

			int ibE;
			int iConLen;
			iConLen = getContentLength();
			// Without a known content length no body is sent.
			if ( iConLen == -1 ) {
				// Returns true even though no body is written.
				return sent;
			}

			if ( attachedFile == null ) {
				// The body is encoded with getEncoding(), so the byte count can differ from the
				// character count.
				byte [] byteArray = sBody.getBytes( getEncoding() );
				final int MAX_SEND = idealSendSize;

				ibE = 0;

				int iSize = byteArray.length;
				int iBlockSize = iSize;
				if (iBlockSize > MAX_SEND) {
					iBlockSize = MAX_SEND;
				}

				// Writes in blocks of at most MAX_SEND bytes. A 600,000-byte body with the default
				// 262,144 goes out as 262,144, 262,144, then 75,712.
				while (ibE < iSize) {
					out.write(byteArray, ibE, iBlockSize);
					ibE += iBlockSize;
					iBlockSize = iSize - ibE;
					if (iBlockSize > MAX_SEND) {
						iBlockSize = MAX_SEND;
					}
				}
			}
			else {
				URLConnection conn = attachedFile.openConnection();
				InputStream in = conn.getInputStream();
				try {
				ibE = 0;
				int iLen = -1;
				byte [] rgb = new byte[ 0x100000 ]; // 1M buffer.
				// Stops once iConLen bytes have been counted or the stream ends, whichever comes
				// first. Each read fills up to 1 MB of the buffer.
				while ( ibE < iConLen && ( iLen = in.read(rgb) ) != -1 ) {
					out.write(rgb, 0, iLen );
					ibE += iLen;
				}
				out.flush();
				}
				finally {
				in.close();
				}
			}
		} catch (IOException ie) {
			// hideExceptions only quiets IOExceptions. Any other exception is always logged.
			if ( hideExceptions ) {
				if ( LogFactory.getLogger().isFineEnabled() ){
					LogFactory.getLogger().exception(CLASS_NAME,
							"send", ie);
				}
			}
			else {
				LogFactory.getLogger().exception(CLASS_NAME,
						"send", ie);
			}
			sent = false;
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLASS_NAME, "send", e);
			sent = false;
		}
		return sent;
	}

	@Override
	@Logged(level=Level.FINE)
	public int getContentLength() {
		int iContentLen = 0;
		// A length already set, including one read from an attached file, is reused. A failed
		// lookup returns -1 without storing it, so the next call tries again.
		if ( this.iContentLen != -1 ) {
			iContentLen = this.iContentLen;
		}
		else if ( attachedFile != null ) {
			try {
				iContentLen = this.iContentLen
						= attachedFile.openConnection().getContentLength();
			} catch (Exception e) {
				LogFactory.getLogger().exception(CLASS_NAME, "getContentLength",
						e);
				iContentLen = -1;
			}
		}
		else {
			iContentLen = super.getContentLength();
		}
		return iContentLen;
	}

	/**
	 * Set the response number and string.
	 * @param iRes - such as 200, 401
	 * @param sRes - "OK" (for 200), "Unauthorized"
	 */
	@Logged(level=Level.FINE)
	public void setResponse(int iRes, String sRes){
		this.iRes = iRes;
		this.sRes = sRes;
	}


	/**
	 * Add a basic authentication challenge
	 * @param authChallengeSettingString - body text used when no body is set yet
	 */
	@Logged(level=Level.FINE)
	public void add401Challenge(String authChallengeSettingString) {
		if ( authChallengeSettingString == null || authChallengeSettingString.equals("") ) {
			authChallengeSettingString = "Unauthorized";
		}
		setResponse(401, "Unauthorized" );
		// A body that is already set is kept, and only the status and challenge change.
		if ( getBody() == null ) {
			setBody(authChallengeSettingString);
		}
		hashFields.put("WWW-Authenticate", "Basic" );
	}


	/**
	 * Set the reponse to be a 404, File not found.
	 * @param message body text used when no body is set yet
	 */
	@Logged(level=Level.FINE)
	public void add404NotFound(String message) {
		if ( message == null || message.equals("") ) {
			message = "Not Found";
		}
		setResponse(404, "Not Found" );
		if ( getBody() == null ) {
			setBody(message);
		}
	}

	/**
	 * Set the reponse to be a 500 error.
	 * @param message body text used when no body is set yet
	 */
	@Logged(level=Level.FINE)
	public void add500Error(String message) {
		if ( message == null || message.equals("") ) {
			message = "Internal Server Error";
		}
		setResponse(500, "Internal Server Error" );
		if ( getBody() == null ) {
			setBody(message);
		}
	}


	@Logged(level=Level.FINE)
  public void add307Redirect(String redirectTo) {
		setResponse(307, "Temporary Redirect" );
		// Replaces any earlier "location" field.
		hashFields.put("location", redirectTo );
		if ( getBody() == null ) {
			setBody("This page will be redirected to " + redirectTo);
		}
  }


	/**
	 * Set the cookies in the set-cookie header field.
	 * <p>
	 * Only cookies that are different from the last time are set.
	 * @param cookies (key/value pairs).
	 * @param lastTimeCookies cookies passed through the header of the incoming request.
	 */
	@Logged(level=Level.FINE)
	public void setCookies(HashMap cookies, Hashtable<String,String> lastTimeCookies) {
		if ( cookies != null  ) {
			if ( lastTimeCookies == null ) {
				// With no previous cookies, every cookie with a non-empty value is set.
				lastTimeCookies = new Hashtable<String,String>();
			}
			String sAllCookies = "";
			Iterator it = cookies.keySet().iterator();
			while ( it.hasNext() ) {
				String name = (String) it.next();
				String value = (String) cookies.get(name);
				if ( value != null && !value.equals("")) {
					String lastTimeValue = lastTimeCookies.get(name);
					// The comparison is case sensitive, so a value that changed only in case is
					// sent again.
					if ( lastTimeValue == null || !value.equals(lastTimeValue) ) {
						// Each pair "name=value; " goes on a set-cookie line of its own, as a
						// client reads one cookie per line.
						if ( !sAllCookies.equals("") ) {
							sAllCookies += "\r\nset-cookie: ";
						}
						sAllCookies += name + "=" + value + "; ";
					}
				}
			}
			if ( !sAllCookies.equals("") ) {
				hashFields.put("set-cookie", sAllCookies);
			}
		}
	}

	/**
	 * @return the expireTime
	 */
	@Logged(level=Level.FINE)
	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * @param expireTime the expire time to set; 0 or less sends "Expires: 0".
	 */
	@Logged(level=Level.FINE)
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * @return the attachedFile
	 */
	@Logged(level=Level.FINER)
	public URL getAttachedFile() {
		return attachedFile;
	}


	/**
	 * Attach a file that will be sent in response. The content length is taken from the
	 * file's connection.
	 * @param attachedFile URL to the file.
	 */
	@Logged(level=Level.FINE)
	public void setAttachedFile( URL attachedFile ) {
		try {
			if ( attachedFile != null ) {
				this.attachedFile = attachedFile;
				// The URL is kept even if opening the connection fails. In that case the content
				// length is left as it was.
				setContentLength( attachedFile.openConnection().getContentLength() );
				if ( LogFactory.getLogger().isFineEnabled() ){
					LogFactory.getLogger().log(
									500,
									200,
									CLASS_NAME,
									"setAttachedFile",
									"Sending attached file: " + attachedFile.toExternalForm() );
				}
			}
		}
		catch ( Exception e ) {
			LogFactory.getLogger().exception(CLASS_NAME, "send", e);
		}
	}
	/**
	 * Attach a file that will be sent in response. Note: this is a String. Use setAttachedFile(URL)
	 * if you already have a URL. If you have a full file name, convert it to a URL before making
	 * this call.
	 * @param attachedFile URL to the file.
	 */
	@Logged(level=Level.FINE)
	public void setAttachedFile( String attachedFile ) {
		try {
			if ( attachedFile != null ) {
				setAttachedFile( new URL(attachedFile) );
			}
		}
		catch ( Exception e ) {
			LogFactory.getLogger().exception(CLASS_NAME, "send", e);
		}
	}


}
