package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.external.VersionManager;
import com.ibm.saf.server.util.ServerStatus;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.IJSONType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;
import org.json.XML;

/**
 * This class is used to represent a socket connection to SAF.
 */
public class ConsoleAgentConnection extends HttpServerConnection {
	private final static String CLAS = ConsoleAgentConnection.class.getCanonicalName();

	private final static String copyright0 = "Licensed Materials - Property of Example Vendor";
	private final static String copyright1 = "5724-S81 ";
	private final static String copyright2 = "(C) Copyright Example Vendor 2005, 2006  All Rights Reserved.";
	private final static String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private final static AgentSecretInfoManager secretInfoManager = AgentSecretInfoManager.getInstance();

	private static final String XML_MIME_TYPE = "application/xml";
	private static final String JSON_MIME_TYPE = "application/json";

	private Command command = null;
	private ServerStatus status = null;
	private IDelegate delegate = null;
	// variable used to represent the result mime-type
	private String actualMimeType = JSON_MIME_TYPE;

	private static int gcCounter = 0;
	private static final int GC_MAX = 1000;

	private static final String SAF_NAMESPACE = "http://www.vendor.example/schema/saf";
	private byte[] leadingbytes = null;
	
	private boolean initCommandFailed = false;
	private static int numConversations = 0;
	private static int numTransactions = 0;

	private JSONObject tracking = new JSONObject();

	public class Command {
		public String sKey = null;
		public String sClass = null;
		public String sUri = null;
		public int type = NOT_SET;
		public List<String> parsedUri = null;
		public HttpRequest request = null;
		public JSONObject json = null;
		public final static int NOT_SET = 0;
		public final static int TASKING = 1;
		public final static int RESTFUL = 100;
	}

	/**
	 * Creates a new ConsoleAgentConnection object on the provided socket.
	 * 
	 * @param socket -
	 *          the accepted socket object.
	 */
	public ConsoleAgentConnection(Socket socket, HttpServer listener, byte[] header) {
		super(socket, listener);
		leadingbytes = header;
	}

	/**
	 * Initialize the command and status objects
	 * 
	 * @return boolean
	 */
	protected boolean initCommand() {
		// and only execute once
		if (initCommandFailed) {
			return false;
		} else if (command != null) {
			return true;
		}

		try {
			tracking.put("startTime", System.currentTimeMillis());
			// The status is created before the request is read so that every failure path below
			// can record its reason on it.
			status = new ServerStatus();
			status.setVersion(VersionManager.getVersion());

			if (createRequest(socket, leadingbytes) == null) {
				initCommandFailed = true;
				return false;
			}

			if (request.isMalformedHeader()) {
				String message = "Malformed HTTP Header detected.";
				status.setValidated(false);
				status.setValidatedText(message);
				initCommandFailed = true;
				return false;
			}

			status.setRequestURI(request.getURI());
			status.setConnected(true);

			// init command from request
			command = parseCmdFromRequest();
			if (command == null) {
				String message = ServerResources.get()
						.getString("caPageNotSupported");
				status.setValidated(false);
				status.setValidatedText(message);
				initCommandFailed = true;
				return false;
			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			status.setValidated(false);
			status.setValidatedText(sw.toString());
			initCommandFailed = true;
			return false;
		}
		return true;
	}

	/**
	 * Retrieve the Command for the request
	 * 
	 * @return Command
	 */
	protected Command getRequestCommand() {
		return command;
	}

	/**
	 * Retrieve the thread name from the command
	 * 
	 * @return String the thread name.
	 */
	@Override
	public String getThreadName() {
		String tn = "generic";
		if (!initCommand()) {
			// Asking for the thread name may be the first call that parses the request, so a bad
			// request still gets a usable name here.
			return tn; // generic
		}
		if (command.json != null) {
			JSONObject jHdr = command.json
					.optJSONObject("comIbmSafRequestHeader");
			if (jHdr != null) {
				// A non-empty MYTHREAD value in the request header picks the thread type; an
				// absent or empty one keeps "generic".
				String process = jHdr.optString("MYTHREAD", null);
				if (process != null && !process.equalsIgnoreCase("")) {
					tn = process;
					if (LogFactory.getLogger().isFineEnabled()) {
						LogFactory
								.getLogger()
								.log(
										500,
										100,
										CLAS,
										"getThreadName",
										"Request to use thread type=" + tn + " detected.");
					}
				}
			}
		}
		return tn;
	}

	/**
	 * This method parses the command information provided in the HTTP messages.
	 * 
	 * @return a command object with the command information parsed from the
	 *         request, or null for an invalid request.
	 * @throws Exception -
	 *           if the input stream (socket) cannot be opened
	 */
	protected Command parseCmdFromRequest() throws Exception {
		// Builds the command from three sources in order: the URI path, any key=value or JSON data
		// after a '?', then the body. A later JSON object that has its own comIbmSafRequestData or
		// comIbmSafRequestHeader key replaces cmd.json outright, dropping what the earlier sources
		// put there. Returns null only when the request has no URI.
		String sUri = null;
		Command cmd = new Command();
		cmd.request = request;

		cmd.json = new JSONObject();
		cmd.json.put("comIbmSafRequestData", new JSONObject());

		sUri = request.getURI();

		// get URI info
		if (sUri != null) {
			try {
				// Decoding comes first, so an encoded CRLF in the URI is split off below. For
				// example "/a?x=1\r\nb=2" leaves sUri "/a?x=1" and adds "b=2" to the body.
				// StringTokenizer drops empty tokens, so blank lines vanish.
				sUri = URLDecoder.decode(sUri, "UTF-8");
				// this holds any additional task info from the POST data
				if (sUri.indexOf("\r\n") != -1) {
					StringTokenizer st = new StringTokenizer(sUri, "\r\n"); 
					sUri = st.nextToken();
					
					StringBuilder sbPost = new StringBuilder();
					while (st.hasMoreTokens()) {
						sbPost.append(st.nextToken());
						if (st.hasMoreTokens()) {
							sbPost.append("\r\n");
						}
					}

					// need to update request data to include the full list of parameters
					if (request.getBody() != null && !"".equals(request.getBody()))
						request.setBody(request.getBody() + "\r\n" + sbPost.toString());
					else 
						request.setBody(sbPost.toString());
				}
			} catch (UnsupportedEncodingException e) {
				LogFactory.getLogger().log(
						500,
						100,
						CLAS,
						"parseCmdFromRequest",
						ServerResources.get().getString("caUrlDecodeError",
								new String[] { e.toString() }));
			}
			cmd.sUri = sUri;
			cmd.parsedUri = new ArrayList<String>();

			StringTokenizer st = new StringTokenizer(sUri, "/");

			while (st.hasMoreTokens()) {

				String sTok = st.nextToken();

				// Any path segment that contains "cmd=" marks a tasking request. The key is the
				// text after the first '=' up to any '?', so "cmd=run?x=1" gives the key "run".
				if (sTok.indexOf("cmd=") != -1) {
					cmd.type = Command.TASKING;
					StringTokenizer st2 = new StringTokenizer(sTok, "=");
					// eat cmd=
					st2.nextToken();
					String task = st2.nextToken();
					if (task.indexOf("?") != -1)
					{
						task = task.substring(0, task.indexOf("?"));
					}
					cmd.sKey = SharedUtils.trimUtil(task);
					if (LogFactory.getLogger().isFineEnabled()) {
						LogFactory.getLogger().log(
								500,
								100,
								CLAS,
								"parseCmdFromRequest",
								ServerResources.get().getString("caFoundCmd",
										new String[] { cmd.sKey }));
					}

				}
	
				// we will add this to the list of values below
				if (sTok.indexOf("?") != -1) {
					// pull out everything past the key string
					String pairs = sTok.substring(sTok.indexOf("?") + 1);
					// Everything after the '?' takes in all remaining path segments, so a '/'
					// inside the query data survives and this is the last segment handled.
					while (st.hasMoreTokens()) 
						pairs += "/" + st.nextToken();

					if (pairs.startsWith("{")) {
						// if the data starts with a { we assume the rest for the data is
						// json data
						String value = pairs;
						while (st.hasMoreTokens())
							value += "/" + st.nextToken();
						
						JSONObject newData = new JSONObject(value);
						// check to see if we received an complete json object
						if (newData.contains("comIbmSafRequestData")
								|| newData.contains("comIbmSafRequestHeader")) {
							cmd.json = newData;
						} else {
							cmd.json.put("comIbmSafRequestData", newData);
						}
					}
					else {
						// loop thru the rest of the tokens as they should be key=value
						// pairs
						// we use a second tokenizer to parse to key and values
						// we will embed this inside an existing hashmap
						StringTokenizer keyValuePairs = new StringTokenizer(pairs, "&");
						while (keyValuePairs.hasMoreTokens()) {
							String sLine = keyValuePairs.nextToken();
							StringTokenizer st3 = new StringTokenizer(sLine, "=");
							// Because StringTokenizer collapses repeated separators, "a=b==c"
							// yields the key "a" and the value "b=c" once the pieces are rejoined.
							String sKey = st3.nextToken();										
							// assume empty if not set					
							String sValue = "";
							if (st3.hasMoreTokens()) {
								sValue = st3.nextToken();
								// we could have a token that has an = in it, buyt we believed that
								// already left so we join the rest of the line if present into the sValue
								// otherwise we just use the sValue as is
								while (st3.hasMoreTokens())
									sValue += "=" + st3.nextToken();
							}
	
							// if the data starts with a { we assume the rest for the data is
							// json data
							if (sValue.trim().startsWith("{")) {
								JSONObject newData = new JSONObject(sValue);
								// check to see if we received an complete json object
								if (newData.contains("comIbmSafRequestData")
										|| newData.contains("comIbmSafRequestHeader")) {
									cmd.json = newData;
								} else {
									cmd.json.put("comIbmSafRequestData", newData);
								}
							} else {
								// add the data to the request data
								cmd.json.getJSONObject("comIbmSafRequestData").accumulate(sKey,
										sValue);
							}
						}
					}
	
					// need to remove the data on the command
					String fragment = sTok.substring(0, sTok.indexOf("?"));
					if (fragment != null && !fragment.equals(""))
						cmd.parsedUri.add(fragment);
				} 
				else
				{
					cmd.parsedUri.add(sTok);
				}
			}
			// default to RESTFUL if we didnt find another route
			if (cmd.type == Command.NOT_SET) {
				cmd.type = Command.RESTFUL;
			}

			// lets parse the body request for data
			String sBody = request.getBody();
			if (sBody != null) {
				if (sBody.startsWith("{")) {
					// if the data starts with a { we assume the rest for the data is
					// json data
					JSONObject newData = new JSONObject(sBody);
					// check to see if we received an complete json object
					if (newData.contains("comIbmSafRequestData")
							|| newData.contains("comIbmSafRequestHeader")) {
						cmd.json = newData;
					} else {
						cmd.json.put("comIbmSafRequestData", newData);
					}
				} else {
					// okay see if we have some data
					int iEquals = sBody.indexOf("=");
					// A body whose only '=' is its last character is ignored entirely.
					if (iEquals != -1 && iEquals + 1 < sBody.length()) {
						sBody.substring(0, iEquals);
						String value = sBody.substring(iEquals + 1);
						// if the data starts with a { we assume the rest for the data is
						// json data
						if (value.startsWith("{")) {
							JSONObject newData = new JSONObject(value);
							// check to see if we received an complete json object
							if (newData.contains("comIbmSafRequestData")
									|| newData.contains("comIbmSafRequestHeader")) {
								cmd.json = newData;
							} else {
								cmd.json.put("comIbmSafRequestData", newData);
							}
						} else {
							// if we have a key=value form in the body (POST, PUT) then we are
							// going to assume the header requests has all the details we need
							// lets parse the tokens
							StringTokenizer keyValuePairs = new StringTokenizer(sBody, "\r\n");
							// In this line form only the second '=' token of a line is kept, and
							// lines without a value are skipped. For example "a=1\r\nb\r\nc=2=3"
							// adds a=1 and c=2.
							while (keyValuePairs.hasMoreTokens()) {
								String sLine = keyValuePairs.nextToken();
								StringTokenizer st2 = new StringTokenizer(sLine, "=");
								if (st2.hasMoreTokens()) {
									String key = st2.nextToken();
									// assume empty if not set
									String val = "";
									if (st2.hasMoreTokens()) {
										val = st2.nextToken();
										// add the data to the request data
										cmd.json.getJSONObject("comIbmSafRequestData").accumulate(key,
												val);
									}
								}
							}
						}
					}
				}
			}
			
			// add correct headers data to be used in any logging
			String tag = socket.getRemoteSocketAddress().toString();
			// Cutting at the last ':' removes the port, so every connection from one host shares a
			// cache entry, and the host name lookup runs once per host.
			tag = tag.substring(0, tag.lastIndexOf(":"));
			if (hashHosts.get(tag) == null) {
				hashHosts.put(tag, socket.getInetAddress().getHostName());
				hashAddr.put(tag, socket.getInetAddress().getHostAddress());
			}

			JSONObject rspHeader = cmd.json.optJSONObject("comIbmSafRequestHeader");
			if (rspHeader == null) {
				rspHeader = new JSONObject();
				cmd.json.put("comIbmSafRequestHeader", rspHeader);
			}
			// Set after all parsing, so these values overwrite any hostname or ipaddr the client
			// supplied in its own header.
			rspHeader.put("hostname", hashHosts.get(tag));
			rspHeader.put("ipaddr", hashAddr.get(tag));

			if (LogFactory.getLogger().isFineEnabled()) {
				// create a safe string and remove any passwords for logging
				String sSafeString = secretInfoManager.createSafeString(cmd.json, 0);

				LogFactory
						.getLogger()
						.log(
								500,
								100,
								CLAS,
								"parseCmdFromRequest",
								ServerResources.get().getString("caFoundBodyKV",
										new String[] { sSafeString }));
			}

			return cmd;
		}
		return null;
	}

	/**
	 * This method utilizes the command and status objects to process the request
	 * and returns the result in a correctly formatted JSONObject.
	 * 
	 * @return resultsJson - the JSONObject containing the results of the
	 *         processing
	 */
	public JSONObject processRequest() {

		JSONObject resultsJson;

		try {

			// Catching Throwable turns any delegate failure into a status JSON carrying the stack
			// trace as executed text, which run then answers with a 500.
			resultsJson = getDelegate().processRequest(this, status);

		} catch (Throwable e) {

			LogFactory.getLogger().exception(CLAS, "processRequest", e);

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String message = sw.toString();

			status.setExecuted(false);
			status.setExecutedText(message);

			resultsJson = status.toJSON();
		}

		return resultsJson;
	}

	/**
	 * Saves the request and the response of this transaction as a file in the
	 * conversations log directory.
	 * 
	 * @param command
	 *          The original command
	 * @param result
	 *          The processed results
	 */
	public void saveTransaction(Command command, String result) {
		try {
			// store transactions in home logs directory
			File f = new File(ServerUtils.getInstallPath() + "logs"
					+ File.separator + "conversations");

			// make sure the parent directory exists
			if (!f.exists() && !f.mkdirs()) {
				return;
			}

			try {
				// The counter is static and shared by all connections, so pruning runs on every
				// (getLogConversations() + 1)-th saved transaction rather than on every one.
				numTransactions++;
				if (numTransactions > ServerUtils.getLogConversations()) {
					numTransactions = 0;
					File[] faChildren = f.listFiles();
					if (faChildren != null
							&& faChildren.length > ServerUtils.getLogConversations()) {
						// keep only the newest conversations, delete the older ones
						Arrays.sort(faChildren, new Comparator() {
							public int compare(Object o1, Object o2) {
								int iRet = 0;
								File d1 = (File) o1;
								File d2 = (File) o2;

								if (d1.lastModified() > d2.lastModified())
									iRet = -1;
								else if (d1.lastModified() == d2.lastModified())
									iRet = 0;
								else
									iRet = 1;
								return iRet;
							}
						});
						// For example, a limit of 5 and 8 files gives iStart 3, and indexes 7, 6
						// and 5 are deleted, leaving the 5 newest.
						int iStart = faChildren.length - ServerUtils.getLogConversations();
						for (int i = iStart; i > 0; --i) {
							faChildren[ServerUtils.getLogConversations() + i - 1].delete();
						}
					}
				}

				String filename = System.currentTimeMillis() + "";

				if (command != null && command.sUri != null) {
					// Path and separator characters in the URI are replaced so that the name stays
					// a single file inside the conversations directory. replaceAll takes a regex,
					// which is why the backslash and asterisk are escaped.
					filename += "_" + command.sUri;
					if (filename.contains("/"))
						filename = filename.replaceAll("/", "_");
					if (filename.contains("\\"))
						filename = filename.replaceAll("\\\\", "_");
					if (filename.contains("*"))
						filename = filename.replaceAll("\\*", "_");
					if (filename.contains("="))
						filename = filename.replaceAll("=", "_");
					if (filename.contains(":"))
						filename = filename.replaceAll(":", "_");
					if (filename.indexOf("?") > 1)
						filename = filename.substring(0, filename.indexOf("?"));
					if (filename.contains("?"))
						filename = filename.replaceAll("?", "_");
				}
				f = new File(f, filename + ".json");
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(f), "UTF-8"));
				JSONObject stats = new JSONObject();
				stats.put("Thread", Thread.currentThread().getName());
				if (command != null && command.sUri != null) {
					stats.put("URL", command.sUri);
				}
				stats.merge(tracking);
				// A missing timestamp counts as 0, so a phase that never recorded both ends shows
				// a misleading difference rather than failing.
				stats.put("totalProcessingTime", tracking.optLong("endTime", 0) - tracking.optLong("startTime", 0));
				stats.put("totalTransactionTime", tracking.optLong("respTime", 0) - tracking.optLong("recvTime", 0));
				stats.put("totalPluginTime", tracking.optLong("pluginStopTime", 0) - tracking.optLong("pluginStartTime", 0));
				// The file is assembled by hand as one JSON object with "transaction", "request"
				// and "response" members. The request goes through createSafeString, and a
				// response that is not JSON is wrapped under nonJsonData.
				pw.println("{\"transaction\":");
				pw.println(stats.toString(2));
				pw.println();
				if (command != null && command.json != null) {
					pw.println(",\"request\":");
					String v = secretInfoManager.createSafeString(command.json, 2);
					if (v != null) {
						v = v.replaceAll("\n", "\r\n");
						pw.println(v);
					}
				}

				if (result != null && !result.equals("")) {
					pw.println();
					pw.println(",\"response\":");

					if (result.trim().startsWith("{")) {
						String v = result;
						v = v.replaceAll("\n", "\r\n");
						pw.println(v);
					} else {
						JSONObject jTemp = new JSONObject();

						jTemp.put("nonJsonData", result);
						pw.println(jTemp.toString(2));
					}
				}

				pw.println("}");
				pw.flush();
				pw.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The delegate is created once and cached. Tasking and unset commands, including a null
	 * command, use TaskingDelegate. RESTFUL commands use RoutingDelegate only when the request
	 * header has routable set to true. A failed construction returns null.
	 */
	protected IDelegate getDelegate() {
		if (this.delegate != null) {
			return this.delegate;
		}

		try {
			// Create TaskingDelegate for tasking requests
			if (command == null || command.type == Command.NOT_SET || command.type == Command.TASKING) {
				this.delegate = new TaskingDelegate();
			}
			// Create RestfulDelegate or RoutingDelegate for restful requests
			else {
				if (command.json != null) {
					JSONObject json = command.json.optJSONObject("comIbmSafRequestHeader");
					// Determine delegate type based on the routable value
					// RestfulDelegate - routable == false or routable == N/A
					// RoutingDelegate - routable == true
					if (json != null && json.optBoolean("routable", false)) {
						this.delegate = new RoutingDelegate();
					} else {
						this.delegate = new RestfulDelegate();
					}
				} else {
					this.delegate = new RestfulDelegate();
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "run", e);
			this.delegate = null;
		}
		return this.delegate;
	}

	/**
	 * The implementation of the Runnable Interface. This method processes the
	 * connection to SAF.
	 */
	@Override
	public void run() {
		SocketException se;

		KeepAliveManager kam;
		HttpResponse response = null;
		String result = null;
		JSONObject resultJson = null;

		WorkerThread wt;
		try {
			wt = (WorkerThread) Thread.currentThread();
			kam = KeepAliveManager.getInstance();

			// Prevent worker thread from proceeding without a connection
			if (!initCommand()) {
				// recvTime is recorded after initCommand in both branches, so it follows request
				// parsing.
				tracking.put("recvTime", System.currentTimeMillis());
				if (status != null) {
					String statusMsg = status.getValidatedText();
					// Any non-empty validation text, which may be a stack trace from initCommand,
					// is replaced by the generic bad-command message before the status is
					// returned.
					if (statusMsg != null && !statusMsg.equals("")) {
						String realText = ServerResources.get().getString("saCaBadCmdIssued", new String[]{"", ""});
						status.setValidated(false);
						status.setValidatedText(realText);
					}
				}
				resultJson = status.toJSON();
			} else {
				tracking.put("recvTime", System.currentTimeMillis());
				resultJson = processRequest();
			}

			result = formatResult(resultJson);

			try {
				response = new HttpResponse(result, socket.getSendBufferSize());

			} catch (SocketException e) {

				if (LogFactory.getLogger().isFineEnabled()) {
					LogFactory.getLogger().exception(CLAS, "run", e);
				}

				// If the send buffer size cannot be read, the connection ends here without a
				// response.
				return;
			}

			response.getHeaderFields().put("Content-Type", actualMimeType);

			JSONObject rspHeader = resultJson.optJSONObject("comIbmSafResponseHeader");
			if (rspHeader != null) {
				if (rspHeader.contains("encoding")) {
					response.setEncoding(rspHeader.getString("encoding"));
				}
				if (rspHeader.contains("cookies")) {
					response.setCookies(rspHeader.getHashMap("cookies"), request.getOriginalCookies());
				}

				if (rspHeader.contains("expires")) {
					response.setExpireTime(rspHeader.getLong("expires"));
				}
				// The attached file is only taken when a response header is present.
				if (resultJson.contains("comIbmSafResponseAttachedFile")) {
					response.setAttachedFile(resultJson
							.getString("comIbmSafResponseAttachedFile"));
				}
			}
			// Checks run in priority order: validation, then authentication, then execution. A
			// failed validation of the root URI "/" redirects to the homepage instead of returning
			// 404.
			if (status.validated() == false) {
				if (this.command != null && command.sUri != null
						&& command.sUri.equalsIgnoreCase("/")) {
					// redirect to the homepage
					response.add307Redirect(ServerUtils.getHomepageURI());
				} else {
					String valid = status.getValidatedText();
					response.add404NotFound(valid);
				}
			} else if (status.authenticated() == false) {
				String auth = status.getAuthenticatedText();
				response.add401Challenge(auth);
			} else if (status.executed() == false) {
				String exe = status.getExecutedText();
				response.add500Error(exe);
			}

			response.setKeepAlive(getRequest().getKeepAlive());

			boolean success = true;
			boolean kept = false;

			try {

				tracking.put("respTime", System.currentTimeMillis());

				// get's it's own output
				OutputStream out = socket.getOutputStream();
				// only send while the output is still open
				if (socket.isOutputShutdown()) {
					success = false;
				} else {
					success = response.send(out, initCommandFailed);
					if (success) {
						out.flush();
					}
				}

				// The socket goes to the KeepAliveManager only after a successful send on a
				// keep-alive request with an active manager. From then on this connection must not
				// close it. Every other path closes it here.
				if (success && getRequest().getKeepAlive()) {
					// add to Keep-Alive List
					if (kam != null && kam.isActive()) {
						kam.addSocket(socket);
						kept = true;
					} else {
						out.close();
						socket.close();
					}
				} else {
					out.close();
					socket.close();
				}

				// periodically request a garbage collection
				gcCounter++;
				// The counter is checked after the increment, so a collection is requested on
				// every 1001st response.
				if (gcCounter > GC_MAX) {
					System.gc();
					gcCounter = 0;
				}
				// endTime is taken after the send and close, so totalProcessingTime includes
				// writing the response. The transaction file is written only after the client has
				// its answer.
				tracking.put("endTime", System.currentTimeMillis());
				if (result != null && ServerUtils.getLogConversations() > 0) {
					saveTransaction(command, result);
				}
			} catch (SocketException e) {
				if (LogFactory.getLogger().isFineEnabled()) {
					LogFactory.getLogger().exception(CLAS, "run", e);
				}
				if (!kept) {
					SharedUtils.closeQuietly(socket);
				}
			} catch (Exception e) {
				LogFactory.getLogger().exception(CLAS, "run", e);
				if (!kept) {
					SharedUtils.closeQuietly(socket);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "run", e);
		}
	}

	/**
	 * This method formats the results in the mime-type requested by the client,
	 * converting the response data between JSON and XML where needed. Without
	 * response data only the header is returned, and only if it was requested.
	 * 
	 * @param source -
	 *          the generated JSONObject
	 * @return String - the formatted response
	 */
	public String formatResult(JSONObject source) {
		// Picks the output type, the XML default or a full type given as "encoding" in the request
		// header, and converts the response data to it. It also sets actualMimeType, which run
		// uses as the Content-Type, so it must be called before the response headers are built.
		// Without a command or request JSON this returns "" and the type stays JSON.
		String sResult = ""; // make sure non-null

		try {
			// custom format for request data
			if (source != null && command != null && command.json != null) {
				JSONObject jHdr = command.json.optJSONObject("comIbmSafRequestHeader");
				if (jHdr == null) {
					jHdr = new JSONObject();
				}

				// see if a specific result mime type was requested
				String sDesiredMimeType = source.optJSONObject("comIbmSafResponseHeader")
						.optString("mime-type");
				if (sDesiredMimeType == null) {
					sDesiredMimeType = XML_MIME_TYPE;
				} else if (sDesiredMimeType.equals("")) {
					sDesiredMimeType = XML_MIME_TYPE;
				}

				String sMimeType = jHdr.optString("encoding", null);
				if (sMimeType != null) {
					// Only a value containing '/' counts as a mime type, and it is lowercased, so
					// "Application/JSON" becomes "application/json".
					if (!sMimeType.equals("") && sMimeType.indexOf("/") != -1) {
						sDesiredMimeType = jHdr.optString("encoding").toLowerCase();
					}
				}

				// see if they want a header wrapper around their data
				boolean bIncludeHeader = false;
				String sIncludeHeader = jHdr.optString("SafIncludeHeader", null);
				if (sIncludeHeader != null && sIncludeHeader.equalsIgnoreCase("true")) {
					bIncludeHeader = true;
				}

				// see if there is any response data in the result
				if (!source.contains("comIbmSafResponseData")) {
					// Without response data: an attached file gets an empty body, a requested
					// header wrapper returns the whole source, and otherwise an empty text/plain
					// body is sent.
					if (source.contains("comIbmSafResponseAttachedFile")) {
						actualMimeType = sDesiredMimeType;
						return "";
					}
					if (bIncludeHeader) {
						// check the encoding
						if (sDesiredMimeType.equalsIgnoreCase(JSON_MIME_TYPE)) {
							sResult = source.toString(2);
						} else {
							StringBuilder sb = new StringBuilder();
							sb
									.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
							sb.append(XML.toString(source, "saf", "saf", SAF_NAMESPACE));
							sResult = sb.toString();
						}
					} else {
						actualMimeType = "text/plain";
					}
					return sResult;
				}

				// Next, see what outbound type of data is being sent back in the result
				String sResultType = source.optJSONObject("comIbmSafResponseHeader")
						.optString("mime-type");
				// get the Response Data Object
				IJSONType jJSONType = source.get("comIbmSafResponseData");
				String sJSON = null;
				boolean isArray = false;
				// check to see if we have a array of objects
				if (jJSONType.getJSONType() == 2) {
					isArray = true;
				} else {
					JSONString jsJson = (JSONString) jJSONType;
					sJSON = jsJson.get();
					// When the declared type disagrees with the payload, the leading character
					// decides instead: '<' means XML and '{' means JSON. Any other payload keeps
					// the declared type.
					if (sResultType.equalsIgnoreCase(JSON_MIME_TYPE)
							&& !sJSON.startsWith("{")) {
						// no json data found -- reset type and letthe best guess determine
						// the type
						LogFactory.getLogger().log(
								1000,
								300,
								CLAS,
								"formatResult",
								ServerResources.get().getString("responseFormatError"));
						if (sJSON.startsWith("<")) {
							sResultType = XML_MIME_TYPE;
						}
					} else if (sResultType.equalsIgnoreCase(XML_MIME_TYPE)) {
						if (!sJSON.startsWith("<")) {
							// no xml data found -- reset type and letthe best guess determine
							// the type
							LogFactory.getLogger().log(
									1000,
									300,
									CLAS,
									"formatResult",
									ServerResources.get().getString("responseFormatError"));
							if (sJSON.startsWith("{")) {
								sResultType = JSON_MIME_TYPE;
							}
						}
					}
				}
				if (sDesiredMimeType.equalsIgnoreCase(JSON_MIME_TYPE)) {
					if (sResultType.equalsIgnoreCase(JSON_MIME_TYPE)) {
						actualMimeType = JSON_MIME_TYPE;
						// if we have an connection header then we return the ENTIRE json
						// response with the requested header data
						if (isArray) {
							source.remove("comIbmSafResponseData");
							JSONArray jArray = (JSONArray) jJSONType;
							for (int ii = 0; ii < jArray.length(); ++ii) {
								// Each array element is a JSON text. Accumulating the parsed
								// objects rebuilds comIbmSafResponseData as real JSON rather than
								// strings.
								String value = jArray.getString(ii);
								source.accumulate("comIbmSafResponseData", new JSONObject(
										value));
							}
						} else {
							source.put("comIbmSafResponseData", new JSONObject(sJSON));
						}
						if (bIncludeHeader) {
							return source.toString(2);
						} else {
							sResult = source.opt("comIbmSafResponseData").toString();
							return sResult;
						}
					} else if (sResultType.equalsIgnoreCase(XML_MIME_TYPE)) {
						actualMimeType = JSON_MIME_TYPE;
						// The header is rewritten to the type actually sent, so a wrapped response
						// describes its converted data.
						source.optJSONObject("comIbmSafResponseHeader")
								.put("mime-type", actualMimeType);
						JSONObject jTemp = null;
						// if we have an connection header then we return the ENTIRE json
						// response with the requested header data
						if (isArray) {
							source.remove("comIbmSafResponseData");
							JSONArray jArray = (JSONArray) jJSONType;
							for (int ii = 0; ii < jArray.length(); ++ii) {
								String value = jArray.getString(ii);
								jTemp = XML.toJSONObject(value);
								source.accumulate("comIbmSafResponseData", jTemp);
							}
						} else {
							source.put("comIbmSafResponseData", XML.toJSONObject(sJSON));
						}
						if (bIncludeHeader) {
							return source.toString(2);
						}
						// okay let them know they dont have a choice in the matter
						sResult = source.opt("comIbmSafResponseData").toString();
						return sResult;
					} else // not sure what it is, lets take real openion, and just return
					{
						// the data back in a json record
						if (isArray) {
							JSONArray jArray = (JSONArray) jJSONType;
							StringBuilder sb = new StringBuilder();
							for (int ii = 0; ii < jArray.length(); ++ii) {
								String value = jArray.getString(ii);
								sb.append(value);
							}
							actualMimeType = sResultType;
							return sb.toString();
						} else {
							actualMimeType = sResultType;
							return sJSON;
						}
					}
				} else if (sDesiredMimeType.equalsIgnoreCase(XML_MIME_TYPE)) {
					if (sResultType.equalsIgnoreCase(XML_MIME_TYPE)) {
						// return result back as is
						String payload = sJSON;
						// The payload's own XML declaration, up to the first '>', is removed
						// because a declaration is written below. For example, `<?xml
						// version="1.0"?><a/>` becomes `<a/>`.
						if (sJSON != null && sJSON.startsWith("<?xml")) {
							int index = sJSON.indexOf('>') + 1;
							payload = sJSON.substring(index);
						}
						source.remove("comIbmSafResponseData");
						StringBuilder sb = new StringBuilder();
						sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
						if (bIncludeHeader) {
							sb.append("<saf:saf xmlns:saf=\"" + SAF_NAMESPACE + "\">");
						}
						if (bIncludeHeader) {
							sb.append(XML.toString(source, null, "saf", SAF_NAMESPACE));
						}
						if (isArray) {
							JSONArray jArray = (JSONArray) jJSONType;
							StringBuilder sbRes = new StringBuilder();
							for (int ii = 0; ii < jArray.length(); ++ii) {
								String value = jArray.getString(ii);
								sbRes.append(value);
							}
							if (bIncludeHeader) {
								sb.append("<saf:comIbmSafResponseData>").append(sbRes).append(
										"</saf:comIbmSafResponseData>");
								sb.append("</saf:saf>");
							} else {
								sb.append(sbRes);
							}
						} else {
							if (bIncludeHeader) {
								sb
										.append("<saf:comIbmSafResponseData>")
										.append(payload)
										.append("</saf:comIbmSafResponseData>");
								sb.append("</saf:saf>");
							} else {
								sb.append(payload);
							}
						}
						actualMimeType = XML_MIME_TYPE;
						return sb.toString();
					} else if (sResultType.equalsIgnoreCase(JSON_MIME_TYPE)) {
						// convert to xml format
						actualMimeType = XML_MIME_TYPE;
						source.optJSONObject("comIbmSafResponseHeader").put("mime-type",
								actualMimeType);
						// if we have an connection header then we return the ENTIRE json
						// response with the requested header data
						if (isArray) {
							source.remove("comIbmSafResponseData");
							JSONArray jArray = (JSONArray) jJSONType;
							for (int ii = 0; ii < jArray.length(); ++ii) {
								String value = jArray.getString(ii);
								source.accumulate("comIbmSafResponseData", new JSONObject(
										value));
							}
						} else {
							source.put("comIbmSafResponseData", new JSONObject(sJSON));
						}
						// The data is removed before the header is serialized, so it appears only
						// once, inside comIbmSafResponseData.
						IJSONType jTemp = source.remove("comIbmSafResponseData");
						StringBuilder sb = new StringBuilder();
						sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
						if (bIncludeHeader) {
							sb.append("<saf:saf xmlns:saf=\"" + SAF_NAMESPACE + "\">");
						}
						if (bIncludeHeader) {
							sb.append(XML.toString(source, null, "saf", SAF_NAMESPACE));
						}
						if (bIncludeHeader) {
							sb.append("<saf:comIbmSafResponseData>");
						}
						sb.append(XML.toString(jTemp));
						if (bIncludeHeader) {
							sb.append("</saf:comIbmSafResponseData>");
						}
						if (bIncludeHeader) {
							sb.append("</saf:saf>");
						}
						return sb.toString();
					} else // not sure what it is, lets take real openion, and just return
					{
						// the data back in a json record
						if (isArray) {
							JSONArray jArray = (JSONArray) jJSONType;
							StringBuilder sb = new StringBuilder();
							for (int ii = 0; ii < jArray.length(); ++ii) {
								String value = jArray.getString(ii);
								sb.append(value);
							}
							actualMimeType = sResultType;
							return sb.toString();
						}
						actualMimeType = sResultType;
						return sJSON;
					}
				}
				// unknown desired mime-type, return the data as is
				if (isArray) {
					JSONArray jArray = (JSONArray) jJSONType;
					StringBuilder sb = new StringBuilder();
					for (int ii = 0; ii < jArray.length(); ++ii) {
						String value = jArray.getString(ii);
						sb.append(value);
					}
					actualMimeType = sResultType;
					return sb.toString();
				}
				actualMimeType = sResultType;
				return sJSON;
			}
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "formatResult", e);
			// Any failure during conversion falls back to the raw source JSON. actualMimeType
			// keeps whatever value it had already been given.
			return source.toString();
		}

		return sResult;
	}

	/**
	 * Checks whether the client is allowed to access the server.
	 * 
	 * @return boolean
	 */
	public boolean verifyClientAccess() {
		return HttpServerConnection.verifyClientAccess(socket);
	}

	/**
	 * Display the HTML warning page back to the client
	 */
	public void warnClient(String uri, int reason) {
		HttpServerConnection.warnClient(socket, uri, reason);
	}
	

	@Override
	public HttpRequest getRequest() {
		return request;
	}

	public JSONObject getTracking() {
		return this.tracking;
	}
}
