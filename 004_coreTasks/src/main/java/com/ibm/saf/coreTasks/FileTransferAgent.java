/*
 * Runs file-transfer tasks between this agent and a console URL, choosing among upload, download
 * and delete by the "action" request key. An upload fetches a zip from the console, stores it in a
 * temporary file and unpacks it under a destination folder. A download streams a locally
 * registered file to the console as a key line followed by the file's raw bytes. Download and
 * delete look up files in a shared DataStore table, keyed by transfer key, under
 * "FileTransferAgent.ListOfFiles". Each path reports failure through the response status and
 * returns an empty string, and returns a JSON message on success.
 */
package com.ibm.saf.coreTasks;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.external.ZipUtility;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferAgent extends BaseRuntimeAgent {

	private static final String copyright0 = "Licensed Materials - Property of Sample Vendor";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Sample Vendor 2007  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

	private final static String CLAS = FileTransferAgent.class
			.getCanonicalName();
	private final static int CHUNK_SIZE = 1 * 1024 * 1024; // 1 Megabyte
															// in
															// Bytes

	static {
		if (BaseAgent.isIseries()) {
			System.setProperty("java.protocol.handler.pkgs",
					"com.ibm.net.ssl.www2.protocol");
		}
	}

	/**
	 * Requires "key" for every action. A null, empty or "fileUpload" action needs "url" and
	 * "dest". "fileDownload" needs "url" and reads the optional "deleteOnDownload". Any exception
	 * thrown by a branch is caught here, logged, and placed with its stack trace into the executed
	 * text.
	 */
	public String execute(Hashtable hashKeys) {
		try {
			setResponseMimeType("application/json");
			String key = (String) hashKeys.get("key");
			String consoleURL = (String) hashKeys.get("url");
			
			ArrayList<String> messages = new ArrayList<String>();
			if (key == null)
			{
				messages.add(CoreTasksResources.get().getString("caMissingKey", new String[]{"key"}, getTaskContext().getClientLocale()));
			}
			// The messages are joined with "<br>", so two messages "a" and "b" would give
			// "a<br>b". Only the missing key can reach this point, so the list holds at most one
			// entry.
			if (messages.size() > 0){
				
				String[] errorMsgs = messages.toArray(new String[messages.size()]);
				Iterator iter = messages.iterator();
				String msg = "";
				while (iter.hasNext()){
					String tmpMsg = (String) iter.next();
					if (msg.length() > 0)
					{
						msg += "<br>";
					}
					msg +=  tmpMsg;
				}
				getResponseStatus().setExecuted(false);
				getResponseStatus().setExecutedText(msg);
				return "";
			}
			String action = (String) hashKeys.get("action");
			if (action == null || action.equals("") || action.equals("fileUpload")) {
				// Has the URL been entered?
				if (consoleURL == null)
				{
					messages.add(CoreTasksResources.get().getString("caMissingKey", new String[]{"url"}, getTaskContext().getClientLocale()));
					getResponseStatus().setExecuted(false);
					getResponseStatus().setExecutedText(messages.get(0));
					return "";
				}
				String sDest = (String) hashKeys.get("dest");
				// A missing destination is reported through the validated status, while a missing
				// URL is reported through the executed status.
				if (sDest == null) {
					String text = CoreTasksResources.get().getString(
							"caMissingKey", new String[] { "dest" },
							getTaskContext().getClientLocale());
					getResponseStatus().setValidated(false);
					getResponseStatus().setValidatedText(text);
					return "";
				}
				return receiveZippedFile(key, consoleURL, sDest);
			} else if (action.equals("fileDownload")) {
				// Has the URL been entered?
				if (consoleURL == null)
				{
					messages.add(CoreTasksResources.get().getString("caMissingKey", new String[]{"url"}, getTaskContext().getClientLocale()));
					getResponseStatus().setExecuted(false);
					getResponseStatus().setExecutedText(messages.get(0));
					return "";
				}
				// Should we delete local file after download?
				String sDeleteOnDownload = (String) hashKeys
						.get("deleteOnDownload");
				boolean bDeleteOnDownload = false;
				// Only a case-insensitive "true" turns deletion on, and any other value or absence
				// leaves the file in place.
				if (sDeleteOnDownload != null
						&& sDeleteOnDownload.equalsIgnoreCase("true"))
					bDeleteOnDownload = true;
				return sendZippedFile(key, consoleURL, bDeleteOnDownload);
			} else if (action.equals("fileDelete")) {
				return deleteZippedFile(key);
			} else {
				String text = CoreTasksResources.get().getString(
						"commonUnsupportedFunction",
						getTaskContext().getClientLocale());
				getResponseStatus().setExecuted(false);
				getResponseStatus().setExecutedText(text);
				return "";
			}
		} catch (Exception e) {
			String detailedErrorMessage = CoreTasksResources.get()
					.getString("exceptionThrown",
							new String[] { getStackTrace(e) },
							getTaskContext().getClientLocale());
			LogFactory.getLogger().exception(CLAS, "execute", e);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(detailedErrorMessage);
			return "";
		}
	}

	/**
	 * Accepts the caller only if verifyOSUser confirms the supplied credentials as an
	 * operating-system user.
	 */
	public boolean login(com.ibm.saf.server.AgentCredential credentials) {
		return verifyOSUser(credentials);
	}

	public boolean configurationValid(java.util.Hashtable hashKeys) {
		return true;
	}

	/**
	 * Downloads the zip named by key from consoleURL and unpacks it into sDest, returning JSON on
	 * success or "" after setting the executed status on failure.
	 */
	public String receiveZippedFile(String key, String consoleURL, String sDest)
			throws Exception {
		String sDocRoot = ServerUtils.getDocRoot();
		// A relative destination that starts with "." is rebased onto the document root. With a
		// document root of "/root", "./x" becomes "/root/x", ".x" becomes "/root" plus the
		// separator plus "x", and "." becomes "/root". Paths already under the root, or not
		// starting with ".", are used unchanged.
		if (!sDest.startsWith((sDocRoot)) && sDest.startsWith(".")) {
			String remainingPath = sDest.substring(1);
			if (remainingPath.equals(""))
				sDest = sDocRoot;
			else {
				sDest = sDocRoot;
				if (!(remainingPath.startsWith("/") || remainingPath
						.startsWith("\\")))
					sDest += File.separator;
				sDest += remainingPath;
			}
		}

		// The temporary file is created and then removed so that only its unique name is kept, and
		// the FileOutputStream below creates it again.
		File fTempFile = java.io.File.createTempFile(
				Long.toString(System.currentTimeMillis()), ".zip");
		if (fTempFile.exists())
			fTempFile.delete();

		// The key is appended to the URL exactly as given, so the console receives it as the "key"
		// query parameter of a GET request.
		URL url = new URL(consoleURL + "?key=" + key);
		boolean bSuccess = true;
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (c instanceof HttpsURLConnection) {
			// standard JSSE with the JVM's default trust managers
			javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
			// Passing null key and trust managers makes the TLS context fall back to the JVM's
			// default key and trust stores.
			sc.init(null, null, new java.security.SecureRandom());
			((HttpsURLConnection) c).setSSLSocketFactory(sc.getSocketFactory());
		}
		c.setDoInput(true);

		InputStream in = null;
		FileOutputStream fOut = null;
		boolean bCopied = false;
		try {
		in = c.getInputStream();
		fOut = new FileOutputStream(fTempFile);

		// Copy the downloaded zip to the temporary file
		int readnum;
		byte[] buffer = new byte[512];
		int bytesSent = 0;

		readnum = in.read(buffer);
		for (; readnum != -1;) {
			fOut.write(buffer, 0, readnum);
			bytesSent += readnum;

			readnum = in.read(buffer);
		}
		in.close();
		fOut.flush();
		fOut.close();
		bCopied = true;
		} finally {
			// The copy can fail part way, for example on a connection error. When it does, both
			// streams are closed and the partial temp file is removed before the exception
			// propagates to execute.
			if (!bCopied) {
				SharedUtils.closeQuietly(in);
				SharedUtils.closeQuietly(fOut);
				if (fTempFile.exists())
					fTempFile.delete();
			}
		}

		bSuccess = ZipUtility.deflateZip(fTempFile, sDest, true);
		if (!bSuccess) {
			String message = CoreTasksResources.get().getString(
					"caSendScriptsError", new String[] { "unableStore" },
					getTaskContext().getClientLocale());
			LogFactory.getLogger().log(1000, 300,
					CLAS, "execute", message);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(message);
		}

		// The temporary zip is deleted whether or not unpacking succeeded.
		if (fTempFile.exists())
			fTempFile.delete();
		if (!bSuccess)
			return "";
		JSONObject jsonResults = new JSONObject();
		jsonResults.accumulate("message","The process was successful");
		jsonResults.accumulate("Zip File Transfer", CoreTasksResources.get().getString(
				"commonSuccessful"));
		return jsonResults.toString();
	}

	/**
	 * Sends the file registered under key to consoleURL as a POST body. On a 2xx reply it removes
	 * the registration and, if asked, deletes the local file.
	 */
	public String sendZippedFile(String key, String consoleURL,
			boolean bDeleteOnDownload) throws Exception {
		// Verify file is in hash if not don't send
		DataStore ds = DataStore.getInstance();
		Hashtable<Object, Object> hashFiles = (Hashtable<Object, Object>) ds
				.getData("FileTransferAgent.ListOfFiles");
		File fileToSend = hashFiles == null ? null : (File) hashFiles.get(key);
		// An unregistered key, a missing file and an empty file all report "udpFileNotFound"
		// through the validated status.
		if (fileToSend == null || !fileToSend.exists()) {
			String text = CoreTasksResources.get().getString("udpFileNotFound");
			LogFactory.getLogger().log(1000, 300,
					this.getClass().getName(), "sendZippedFile", text);
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(text);
			return "";
		}

		if (fileToSend.length() == 0) {
			String text = CoreTasksResources.get().getString("udpFileNotFound");
			LogFactory.getLogger().log(1000, 300,
					this.getClass().getName(), "sendLargeFile", text);
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(text);
			return "";
		}

		URL url = new URL(consoleURL);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();

		// Set the length of the http request to the size of the file plus the
		// length of the key, which is sent in the stream and used by console
		// receiving code.
		String fullkey = key + "\n";
		// The request length must equal exactly the bytes written, or the connection rejects the
		// stream. For the key "abc" and a 1000-byte file, "abc\n" adds 4 bytes, giving 1004.
		long lLen = fileToSend.length() + fullkey.getBytes("UTF-8").length;
		// Fixed-length streaming takes an int here, so bodies larger than Integer.MAX_VALUE bytes
		// are refused with "udpFileTooBig".
		if (lLen <= Integer.MAX_VALUE){
			// Fixed-length mode must be set before the connection is opened by getOutputStream. It
			// also makes the body stream directly instead of buffering the whole file in memory.
			c.setFixedLengthStreamingMode((int) lLen);
			if (c instanceof HttpsURLConnection) {
				// standard JSSE with the JVM's default trust managers
				javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
				sc.init(null, null, new java.security.SecureRandom());
				((HttpsURLConnection) c).setSSLSocketFactory(sc
						.getSocketFactory());
			}
			c.setDoOutput(true);
	
			OutputStream fOutStream = c.getOutputStream();
			FileInputStream fIn = null;
			try {
			// Send the key as the first line in the stream. The console code can
			// get this  from the stream and find the file. Assumes a \n terminated line of
			// key text. 
			fOutStream.write(fullkey.getBytes("UTF-8"));
			
			fIn = new FileInputStream(fileToSend);
	
			// Copy the file to the output stream
			int readnum;
			byte[] buffer = new byte[100];
			int bytesSent = 0;
	
			readnum = fIn.read(buffer);
			for (; readnum != -1;) {
				fOutStream.write(buffer, 0, readnum);
				bytesSent += readnum;
	
				readnum = fIn.read(buffer);
			}
	
			fOutStream.flush();
			} finally {
				// The nested finally closes the output stream even if closing the file input
				// throws.
				try {
					if (fIn != null)
						fIn.close();
				} finally {
					fOutStream.close();
				}
			}

			// The response code is read only after the body is closed. A non-2xx reply leaves the
			// key registered, so the same download can be requested again.
			int responseCode = c.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) {
				String text = CoreTasksResources.get().getString(
						"exceptionThrown",
						new String[] { responseCode + " " + c.getResponseMessage() },
						getTaskContext().getClientLocale());
				LogFactory.getLogger().log(1000, 300,
						this.getClass().getName(), "sendZippedFile", text);
				getResponseStatus().setExecuted(false);
				getResponseStatus().setExecutedText(text);
				return "";
			}
			
			hashFiles.remove(key);
			if (bDeleteOnDownload)
				fileToSend.delete();
			
			JSONObject jsonResults = new JSONObject();
			jsonResults.accumulate("message","The process was successful");
			jsonResults.accumulate("File Transfer", CoreTasksResources.get().getString(
					"commonSuccessful"));
			return jsonResults.toString();
		} else{
			String text = CoreTasksResources.get().getString("udpFileTooBig");
			LogFactory.getLogger().log(1000, 300,
					this.getClass().getName(), "sendZippedFile", text);
			getResponseStatus().setValidated(false);
			getResponseStatus().setValidatedText(text);
			return "";
		}
	}
	
	/**
	 * Unregisters key and deletes its file if present, and it still returns the success message
	 * when no table or entry exists. Any Throwable is reported through the executed status.
	 */
	private String deleteZippedFile(String key) throws JSONException{
		try {
			// Remove the file from the hash and delete it if it exists
			DataStore ds = DataStore.getInstance();
			Hashtable<Object, Object> hashFiles = (Hashtable<Object, Object>) ds
					.getData("FileTransferAgent.ListOfFiles");
			if (hashFiles != null)
			{
				File fileToSend = (File) hashFiles.remove(key);
				if (fileToSend != null && fileToSend.exists()) {
					fileToSend.delete();
				}
			}
		} catch (Throwable e) {
			String detailedErrorMessage = CoreTasksResources.get()
					.getString("exceptionThrown",
							new String[] { getStackTrace(e) },
							getTaskContext().getClientLocale());
			LogFactory.getLogger().exception(CLAS, "execute", e);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(detailedErrorMessage);
			return "";
		}
		JSONObject jsonResults = new JSONObject();
		jsonResults.accumulate("message","The process was successful");
		return jsonResults.toString();
	}
}
