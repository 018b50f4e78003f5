package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * HttpBasicData holds the header fields, body and encoding shared by
 * HTTP requests and responses.
 */
public class HttpBasicData {

	public static final String CRLF = "\r\n";
	public static final String CRLF2 = CRLF + CRLF;
	public static final String LF  = "\n";
	public static final String LF2 = LF + LF;
	public static final String SPACE = " ";

	protected Hashtable<String,String> hashFields = null;  // header fields of the request or response
	protected int iContentLen; // The length of the request or response body
	protected boolean bMalformedHeader; // indicates whether the request or response has a malformed header
	protected String sBody; // body of the request or response
	private String sEnc; // the encoding for this request or response

	private final static String CLASS_NAME = HttpBasicData.class.getCanonicalName();

	/**
	 * This is the constructor.
	 */
	public HttpBasicData() {
		hashFields = new Hashtable<String,String>();
		iContentLen = -1;
		bMalformedHeader = false;
		sBody = null;
		sEnc = "UTF-8";
	}

	/**
	 * This method reads bytes from the inStream and stores them in sBody.
	 * The length to read is defined by the content-length entry in 
	 * hashFields.
	 * @param inStream - InputStream to read bytes from
	 * @param head - first part of the body that has been already read
	 * @param idealReadSize - maximum number of bytes the read should read at once
	 */
	public void readBody(InputStream inStream, byte head[], int idealReadSize) {
		try
		{
			byte buffer[] = new byte[idealReadSize];   // read buffer
			int iRead = -1;  // number of bytes read
			int totalRead = 0;  // total number of bytes read
			StringBuilder sb = new StringBuilder(); // collects the body across multiple reads
			if (head != null) {
				// Append the head to the buffer.
				sb.append(new String(head, 0, head.length, "8859_1"));
				totalRead += head.length;
			}

			// calculate how many bytes to read, try the largest block possible
			int iNumberToRead = getContentLength()-totalRead;
			if (iNumberToRead > idealReadSize) {
				iNumberToRead = idealReadSize;
			}
			if (head != null && head.length < iNumberToRead) {
				iNumberToRead -= head.length;
			}

			// While there is more to read, keep reading into the buffer

			while (totalRead < getContentLength() && (iRead=inStream.read(buffer,0,iNumberToRead)) != -1) {
				sb.append(new String(buffer,0,iRead,"8859_1"));
				totalRead+=iRead;
				iNumberToRead = getContentLength()-totalRead;
				if (iNumberToRead > idealReadSize) {
					iNumberToRead = idealReadSize;
				}
			}
			sBody = sb.toString();
			if (sBody != null) {
				StringTokenizer st = new StringTokenizer(sBody, "&");
				sb = new StringBuilder();
				while (st.hasMoreTokens()) {
					String sLine = st.nextToken();
					sLine = URLDecoder.decode(sLine, "UTF-8");
					sb.append(sLine+CRLF);
				}
				sBody = sb.toString();
			}

		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLASS_NAME, "readBody", e);
			// a body that could not be read fails the request; one that is not URL-encoded is kept as sent
			bMalformedHeader = (sBody == null);
		}  
	}

	/**
	 * Method setBody.
	 * @param sBody The body to set.
	 */
	public void setBody(String sBody) {
		try
		{
			this.sBody = sBody;
			if (sBody != null) {
				setContentLength(this.sBody.getBytes(this.sEnc).length);
				if (LogFactory.getLogger().isFineEnabled())
					LogFactory.getLogger().log(500, 100, CLASS_NAME, "setBody",ServerResources.get().getString("caResBody",new String[] {sBody})); //$NON-NLS-1$ 
			}
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLASS_NAME, "setBody", e);
		}

	}  

	/**
	 * Method getBody.
	 * @return String
	 */
	public String getBody() {
		return sBody;
	}

	/**
	 * Method getHeader.
	 * @param name
	 * @return String
	 */
	public String getHeader(String name) {
		return hashFields.get(name);	
	}

	/**
	 * Method getContentLength.
	 * @return int
	 */
	public int getContentLength() {
		if (iContentLen != -1)
			return iContentLen;
		else {
			String str = getHeader("Content-Length");
			if (str != null)
				iContentLen = Integer.parseInt(str);
			return iContentLen;
		}
	}

	/**
	 * Method getKeepAlive.
	 * @return boolean
	 */
	public boolean getKeepAlive() {
		String str = getHeader("Connection");
		if (str != null && str.toLowerCase().contains("keep-alive")) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Method setKeepAlive.
	 * @param b
	 */
	public void setKeepAlive(boolean b) {
		if (b) {
			hashFields.put("Connection", "Keep-Alive");
		} else {
			hashFields.remove("Connection");
		}	
	}


	/**
	 * Method getHeaderFields.
	 * @return Hashtable
	 */
	public Hashtable<String,String> getHeaderFields() {
		return hashFields;	
	}

	/**
	 * Method setContentLength.
	 * @param i
	 */
	public void setContentLength(int i) {
		hashFields.put("Content-Length", ""+i);
		iContentLen = i; 
	}

	/**
	 * Method isMalformedHeader.
	 * @return boolean
	 */
	public boolean isMalformedHeader() {
		return bMalformedHeader;
	}

	/**
	 * Method setEncoding.
	 * @param sEnc
	 */
	public void setEncoding(String sEnc) {
		try
		{
			this.sEnc = sEnc;
			hashFields.put("Content-Encoding", this.sEnc+"");
			if (getBody() != null)
				setContentLength(getBody().getBytes(sEnc).length);
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLASS_NAME, "setEncoding", e);
		}

	}


	/**
	 * Method getEncoding.
	 * @return String
	 */
	public String getEncoding() {
		return sEnc;
	}


}
