package com.ibm.saf.server;

import com.ibm.saf.server.external.BaseResources;

/**
 * The constants are keys into the bundle named by getBundleName(), not message texts. Some keys
 * take arguments: AUDIT_REQUEST is formatted with the user and the task class name, and
 * SART_PRIMARY_TASK with the routing task name.
 */
public class ServerResources extends BaseResources {

    /** Constant: console agent cannot handle page that was requested. */
    public static final String CA_PAGE_NOT_SUPPORTED = "caPageNotSupported";

    /** Constant: console agent cannot decode data from URL. */
    public static final String CA_URL_DECODE_ERROR = "caUrlDecodeError";

    /** Constant: Found command. */
    public static final String CA_FOUND_CMD = "caFoundCmd";

    /** Constant: Found body key value. */
    public static final String CA_FOUND_BODY_KV = "caFoundBodyKV";

    /** Constant: Bad command issued to us. */
    public static final String SA_CA_BAD_CMD_ISSUED = "saCaBadCmdIssued";

    /** Constant: No persistent agents present. */
    public static final String CA_NO_PER_AGENTS = "caNoPerAgents";


    /** Constant: Starting up command agent. */
    public static final String CA_STARTING_CMD = "caStartingCmd";

    /** Constant: Stopping persistent agent immediately. */
    public static final String CA_STOPPING_PER_AGENT = "caStoppingPerAgent";

    /** Constant: Starting server. */
    public static final String SA_CA_START_SERVER = "saCaStartServer";

    /** Constant: Stopping server. */
    public static final String SA_CA_STOP_SERVER = "saCaStopServer";

    /** Constant: Server has been taken down. */
    public static final String CA_SERVICEMAIN_SERVERKILLED = "caServiceMainServerKilled";

    /** Constant: Server could not be started. */
    public static final String CA_SERVICEMAIN_SERVERNOTSTARTED = "caServiceMainServerNotStarted";

    /** Constant: Server stopped. */
    public static final String CA_SERVER_STOPPED = "caServerStopped";

    /** Constant: Starting server. */
    public static final String CA_SERVICEMAIN_STARTSERVER = "caServiceMainStartServer";

    /** Constant: Server could not be started because port in use. */
    public static final String CA_SERVICEMAIN_PORTCONFLICT = "caServiceMainPortInUse";

    /** Constant: Server started. */
    public static final String CA_SERVICEMAIN_SERVERSTARTED = "caServiceMainServerStarted";


    /** Constant: sending request body. */
    public static final String CA_REQ_BODY = "caReqBody";

    /** Constant: sending response body. */
    public static final String CA_RES_BODY = "caResBody";

    /** Constant: sending full header. */
    public static final String CA_FULL_HEADER = "caFullHeader";

    /** Constant: sending response header key value. */
    public static final String CA_HEADER_KV = "caHeaderKV";

    /** Constant: full response header. */
    public static final String CA_FULL_HEADER_RES = "caFullHeaderRes";

    /** Constant: warn client about malformed request. */
    public static final String SA_CA_WARN_CLIENT = "saCaWarnClient";

    /** Constant: exiling client. */
    public static final String SA_CA_EXILE_CLIENT = "saCaExileClient";

    /** Constant: exiling client from access. */
    public static final String SA_CA_EXILE_CLIENT_ACCESS = "saCaExileClientAccess";

    /** Constant: freeing up client. */
    public static final String SA_CA_FREE_CLIENT = "saCaFreeClient";

    /** The console agent started up with these options. */
    public static final String CA_START_INFO = "caStartInfo";

    /** The new server started on this port. */
    public static final String CA_SERVER_STARTED = "caServerStarted";

    /** A new client connection made here. */
    public static final String CA_NEW_CONNECTION = "caNewConnection";

    /** A client did not get access to do what they wanted. */
    public static final String CA_LOCKED_OUT = "caLockedOut";

    /** The locale of the client. */
    public static final String CA_CLIENT_LOCALE = "caClientLocale";

    /** Invalid server conf/json file. */
    public static final String CA_INVALID_CONFIGURATION = "caInvalidConfiguration";

    /** Client connected with this user. */
    public static final String CA_CLIENT_USER = "caClientUser";

    /** Audit request constant. */
    public static final String AUDIT_REQUEST = "saAuditNewRequest" ;
    /** Collision error this action / id. */
    public static final String COLLISION = "namespaceCollision" ;
    /** Uri did not match PREAMBLE. */
    public static final String NOPREAMBLE = "noPreambleMatch" ;
    /** No fragment was found that could handle the uri. */
    public static final String NOFRAG = "noFragmentMatch" ;
    /** No POST action could handle the uri. */
    public static final String NOACTIONPOST = "noActionPost" ;
    /** No action could apply to the uri. */
    public static final String NOACTION = "noAction" ;
    /** Running a primary task. */
    public static final String SART_PRIMARY_TASK = "runPrimaryTask" ;
    /** Running a secondary task. */
    public static final String SART_SECONDARY_TASK = "runSecondaryTask" ;
    /** Skipping a configuration agent. */
    public static final String CA_SKIPPING_CFG_AGENT = "skippingConfigAgent" ;
    /** Persistent agent not allowed to stop. */
    public static final String CA_PER_AGENT_NO_STOP = "persistentAgentNotStop" ;

    /**
     * This key is defined like the others, and its text must exist in the bundle under the same
     * name.
     */
    public static final String RESPONSE_FORMAT_ERROR = "responseFormatError";

    /** BaseResources instance to share across all word translation requests. */
    public static BaseResources singleton = null;

    /**
     * Get this message bundle name for this set of resources.
     *
     * @return the java properties bundle name.
     */
    @Override
    public String getBundleName() {
        // Properties base name for the bundle. Every key constant above must have an entry in this
        // bundle for lookups to return its text.
        return "com.ibm.saf.server.ServerStrings";
    }

    /**
     * Shared accessor for these resources. The instance is created lazily on the first call, and
     * later calls return the stored one. Because the field is public and not final, other code can
     * replace it or set it to null, and a null value is rebuilt on the next call.
     */
    public static BaseResources get() {
        if (singleton == null) {
            singleton = new ServerResources();
        }
        return singleton;
    }

}
