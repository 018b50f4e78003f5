/*
 * Adds or removes a symptom catalog as an agent task and reports the result. execute reads the
 * import and update URLs from the request keys and trims them. When one URL is missing or blank,
 * the other takes its place. It then passes them, with the document root and the client locale, to
 * SymptomCatalog. If that call returns any messages, the task is marked as not executed. Otherwise
 * a JSON object carries the extracted pattern keys and a success message. Login is checked against
 * the OS user, and any configuration is accepted.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.coreTasks.BaseRuntimeAgent;
import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Imports or removes symptom catalogs.
 */
public class ImportSymptomCatalogTask extends BaseRuntimeAgent {

    /** Class name. */
    private final static String CLASS_NAME =
                                            ImportSymptomCatalogTask.class.getCanonicalName();

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.saf.coreTasks.BaseRuntimeAgent#execute(java.util.Hashtable)
     */
    @Override
    public String execute(Hashtable hashKeys) {
        // The success path returns a JSON string, so the response type is set before any early
        // return.
        setResponseMimeType("application/json");
        String docRootPath = ServerUtils.getDocRoot();
        String catalogURLIn = (String) hashKeys.get(IPDTaskKeys.CATALOG_IMPORT_URL_KEY);
        String catalogURLUpdateIn = (String) hashKeys.get(IPDTaskKeys.CATALOG_UPDATE_URL_KEY);

        if (catalogURLIn == null) {
           catalogURLIn = "";
        } else {
           catalogURLIn = SharedUtils.trimUtil(catalogURLIn);
        }
        // A missing update URL takes the already trimmed import URL, which may be the empty
        // string.
        if (catalogURLUpdateIn == null) {
           catalogURLUpdateIn = catalogURLIn;
        } else {
           catalogURLUpdateIn = SharedUtils.trimUtil(catalogURLUpdateIn);
        }
        // After this block both URLs are non-empty or the method has returned. For example, import
        // " a " with no update key gives "a" for both, and an empty import with update "b" gives
        // "b" for both.
        if (catalogURLUpdateIn.length() == 0) {
            if (catalogURLIn.length() == 0) {
                // With neither URL given, validation fails with the import key named in the
                // message and an empty body is returned.
                getResponseStatus().setValidated(false);
                getResponseStatus().setValidatedText(
                        IpdResources.get().getString("commonInvalidArgument",
                                new String[] { IPDTaskKeys.CATALOG_IMPORT_URL_KEY + " "
                                        + catalogURLIn }, getTaskContext().getClientLocale()));
                return "";
            }
            catalogURLUpdateIn = catalogURLIn;
        } else if (catalogURLIn.length() == 0) {
            catalogURLIn = catalogURLUpdateIn;
        }
        Locale clientLocale = getTaskContext().getClientLocale();
        String action =
                        (String) hashKeys.get("action");
        // An absent or empty action, or any value other than removeCatalog, leads to an import.
        if (action == null || action.length() == 0) {
            action = IPDTaskKeys.ADD_CATALOG;
        }
        ArrayList messageList = null;
        ArrayList patternKeysList = new ArrayList();
        if (action.equals(IPDTaskKeys.REMOVE_CATALOG)) {
            // Removal identifies the catalog by the update URL alone.
            messageList = SymptomCatalog.removeCatalog(docRootPath,
                                                       catalogURLUpdateIn,
                                                       clientLocale);
        } else {
            // The import fills patternKeysList as a side effect; its contents feed the success
            // response below.
            messageList = SymptomCatalog.importCatalog(docRootPath,
                                                       catalogURLIn,
                                                       catalogURLUpdateIn,
                                                       patternKeysList,
                                                       false,
                                                       clientLocale);
        }
        try {
            // A null or empty message list is taken as success; any messages are joined into the
            // executed text.
            if (messageList != null && !messageList.isEmpty()) {
                getResponseStatus().setExecuted(false);
                getResponseStatus().setExecutedText(Alert.getListAsString(messageList,
                                                                          -1));
            } else {
                JSONObject jsonResp = new JSONObject();
                String patternsKeysExtracted = "";
                if (patternKeysList != null) {
                    patternsKeysExtracted =
                                            BaseAlert.getListAsString(patternKeysList,
                                                                      -1);
                }
                jsonResp.put(IPDTaskKeys.PATTERNS_KEYS_EXTRACTED,
                             patternsKeysExtracted);
                jsonResp.put("message",
                             IpdResources.get().getString("commonSuccessful"));
                return jsonResp.toString();
            }
            // Reached only after the failure branch, whose status already carries the messages.
            return "";
        } catch (Throwable t) {
            getResponseStatus().setExecuted(false);
            getResponseStatus().setExecutedText(IpdResources.get().getString("exceptionThrown",
                                                                             new String[] { t.getMessage() },
                                                                             getTaskContext().getClientLocale()));
            return "";
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ibm.saf.coreTasks.BaseRuntimeAgent#login(com.ibm.saf.server
     * .AgentCredential)
     */
    public boolean login(AgentCredential credentialObj) {
        // Use the OS user
        return verifyOSUser(credentialObj);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ibm.saf.coreTasks.BaseRuntimeAgent#configurationValid(java.util.Hashtable
     * )
     */
    public boolean configurationValid(Hashtable hashKeys) {
        // No keys are checked, so configuration never blocks this task.
        return true;
    }
}
