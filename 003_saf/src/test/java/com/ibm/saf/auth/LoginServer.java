package com.ibm.saf.auth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.ibm.saf.server.ServerProcess;

/**
 * Test support: a running server (com.ibm.saf.server.ServerProcess) and requests to the login-protected task fileTransfer (FileTransferAgent.login =
 * verifyOSUser): action fileDelete of an unknown key answers 200 once the login passed.
 */
class LoginServer
{
	private final ServerProcess proc;
	final File docRoot;
	private final int port;

	LoginServer(String... props) throws Exception
	{
		proc = new ServerProcess(props);
		docRoot = proc.docRoot;
		port = proc.plainPort;
	}

	void start() throws Exception
	{
		proc.start();
	}

	void stop() throws Exception
	{
		proc.stop();
		proc.cleanup();
	}

	/**
	 * @param basic "user:password" for Basic auth, or null
	 * @param cookie a Cookie header value, or null
	 * @param header the comIbmSafRequestHeader JSON (user, pass), or null
	 * @return the answer: status line, headers and body
	 */
	String fileDelete(String basic, String cookie, String header) throws Exception
	{
		String body = "{" + (header == null ? "" : "\"comIbmSafRequestHeader\":" + header + ",")
			+ "\"comIbmSafRequestData\":{\"action\":\"fileDelete\",\"key\":\"none\"}}";
		String head = "POST /cmd=fileTransfer HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n"
			+ (basic == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)) + "\r\n")
			+ (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n";
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			out.write((head + body).getBytes(StandardCharsets.UTF_8));
			out.flush();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			s.getInputStream().transferTo(res);
			return res.toString("UTF-8");
		}
	}
}
