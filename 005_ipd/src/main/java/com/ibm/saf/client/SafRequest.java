package com.ibm.saf.client;

import com.ibm.saf.client.ant.InvokeAntTask;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * One request to a SAF agent: the task is sent as a tasking command (cmd=key) with the user's
 * credentials in the request header, and the agent's answer is handed back to the task.
 * 
 * The agent port is the agent's secure port, so the request goes out over HTTPS and trusts the
 * certificates of this agent's own keystore; a port equal to the agent's unsecure port is
 * reached over HTTP.
 */
public class SafRequest {

	private static final String CLAS = SafRequest.class.getCanonicalName();

	private String host;
	private String port;
	private InvokeAntTask task;
	private IAdminUser user;

	public SafRequest(String host, String port, InvokeAntTask task, IAdminUser user) {
		this.host = host;
		this.port = port;
		this.task = task;
		this.user = user;
	}

	/**
	 * Send the request and wait for the answer.
	 * 
	 * @return the status: completed when the agent answered 200 and the task took the answer
	 */
	public IStatus execute() {
		Status status = new Status();
		HttpURLConnection conn = null;
		try {
			JSONObject header = new JSONObject();
			header.put("user", user.getID());
			header.put("pass", user.getPassword());
			if (user.getLocale() != null) {
				header.put("locale", user.getLocale().toString());
			}
			JSONObject request = new JSONObject();
			request.put("comIbmSafRequestHeader", header);
			request.put("comIbmSafRequestData", task.getRequestData());
			byte[] body = request.toString().getBytes("UTF-8");

			boolean secure = !port.equals(ServerUtils.getUnsecurePort(null));
			URL url = new URL((secure ? "https" : "http") + "://" + host + ":" + port + "/cmd=" + InvokeAntTask.TASK_KEY);
			conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection https = (HttpsURLConnection) conn;
				https.setSSLSocketFactory(getAgentSSLContext().getSocketFactory());
				// only certificates of this agent's own keystore are trusted, so the name the
				// agent was reached under need not match the certificate
				https.setHostnameVerifier((name, session) -> true);
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("encoding", "application/json");
			conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
			String answer = "";
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] bytes = new byte[4096];
				int n;
				while ((n = in.read(bytes)) > 0) {
					buf.write(bytes, 0, n);
				}
				in.close();
				answer = buf.toString("UTF-8");
			}
			if (code == HttpURLConnection.HTTP_OK) {
				task.setResponse(answer);
				status.completed = true;
				status.executedText = answer;
			} else {
				status.executedText = code + " " + answer;
			}
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "execute", e);
			status.executedText = e.toString();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return status;
	}

	private static SSLContext getAgentSSLContext() throws Exception {
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		File file = ServerUtils.getKeystore();
		String pass = ServerUtils.getKeystorePass();
		InputStream in = new FileInputStream(file);
		try {
			keystore.load(in, pass == null ? null : pass.toCharArray());
		} finally {
			in.close();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	private static class Status implements IStatus {
		boolean completed = false;
		String executedText = "";

		public boolean completed() {
			return completed;
		}

		public String getExecutedText() {
			return executedText;
		}
	}
}
