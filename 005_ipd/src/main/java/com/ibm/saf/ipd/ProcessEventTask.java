/*
 * Receives Common Base Event records, matches them against symptom rules and carries each
 * resulting alert through storage, timeout watching, report summaries, automatic remediation and
 * notification. The agent entry point execute parses canonical XML taken from the request, matches
 * it with PatternMatcher and answers with JSON. The static processEvent and processEvents methods
 * let other server code feed events in directly, using the default locale. All three paths meet in
 * processAlert, which stores the alert and then takes exactly one outcome branch. Watched alerts
 * go through setUpTimer and eventTimedOut, which share the static watchers map keyed by alert UID.
 * Methods report entry, return values and caught exceptions to the CommonLogging aspect through
 * AspectJ join points.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.client.IAdminUser;
import com.ibm.saf.coreTasks.BaseRuntimeAgent;
import com.ibm.saf.ipd.eventMgmt.Mailman;
import com.ibm.saf.ipd.symptom.EventTimeoutWatcher;
import com.ibm.saf.ipd.symptom.PatternMatcher;
import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.external.CommonLogging;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.ExtendedDataElement;
import org.eclipse.hyades.logging.events.cbe.FormattingException;
import org.eclipse.hyades.logging.events.cbe.MsgDataElement;
import org.eclipse.hyades.logging.events.cbe.Situation;
import org.eclipse.hyades.logging.events.cbe.impl.EventFactoryImpl;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;
import org.json.JSONObject;

public class ProcessEventTask extends BaseRuntimeAgent {
    public static final String copyright0 = "Licensed Materials - Property of Example Vendor";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Vendor Ltd. 2007 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";
    /**
     * Canonical name of this class, passed as the source-class argument to every logger call in
     * this class.
     */
    private static final String CLAS;
    /**
     * Shared registry of running timeout watchers, keyed by the decimal string of an alert UID.
     * setUpTimer adds entries while holding the table's lock. processAlert and eventTimedOut
     * remove them, so there is at most one watcher per UID.
     */
    private static Hashtable<String, EventTimeoutWatcher> watchers;
    /**
     * One event factory shared by every createEvent call, so each builder call does not construct
     * its own factory.
     */
    private static final EventFactoryImpl EVENT_FACTORY_IMPL;
    /**
     * AspectJ static join point descriptors, one for each method execution or catch clause
     * reported to CommonLogging. They are built once in the static block and paired with a fresh
     * runtime JoinPoint at each call.
     */
    private static final JoinPoint.StaticPart ajc$tjp_0;
    private static final JoinPoint.StaticPart ajc$tjp_1;
    private static final JoinPoint.StaticPart ajc$tjp_2;
    private static final JoinPoint.StaticPart ajc$tjp_3;
    private static final JoinPoint.StaticPart ajc$tjp_4;
    private static final JoinPoint.StaticPart ajc$tjp_5;
    private static final JoinPoint.StaticPart ajc$tjp_6;
    private static final JoinPoint.StaticPart ajc$tjp_7;
    private static final JoinPoint.StaticPart ajc$tjp_8;
    private static final JoinPoint.StaticPart ajc$tjp_9;
    private static final JoinPoint.StaticPart ajc$tjp_10;
    private static final JoinPoint.StaticPart ajc$tjp_11;
    private static final JoinPoint.StaticPart ajc$tjp_12;
    private static final JoinPoint.StaticPart ajc$tjp_13;
    private static final JoinPoint.StaticPart ajc$tjp_14;
    private static final JoinPoint.StaticPart ajc$tjp_15;
    private static final JoinPoint.StaticPart ajc$tjp_16;
    private static final JoinPoint.StaticPart ajc$tjp_17;
    private static final JoinPoint.StaticPart ajc$tjp_18;
    private static final JoinPoint.StaticPart ajc$tjp_19;
    private static final JoinPoint.StaticPart ajc$tjp_20;
    private static final JoinPoint.StaticPart ajc$tjp_21;
    private static final JoinPoint.StaticPart ajc$tjp_22;
    private static final JoinPoint.StaticPart ajc$tjp_23;
    private static final JoinPoint.StaticPart ajc$tjp_24;
    private static final JoinPoint.StaticPart ajc$tjp_25;
    private static final JoinPoint.StaticPart ajc$tjp_26;
    private static final JoinPoint.StaticPart ajc$tjp_27;
    private static final JoinPoint.StaticPart ajc$tjp_28;

    static {
        try {
            // The factory is tied to this class so that every descriptor it makes names this class
            // as the declaring type.
            Factory factory = new Factory("ProcessEventTask.java", Class.forName("com.ibm.saf.ipd.ProcessEventTask"));
            ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "com.ibm.saf.ipd.ProcessEventTask", "", "", ""), 58);
            ajc$tjp_1 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Throwable:", "t:"), 109);
            ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "processEvent", "com.ibm.saf.ipd.ProcessEventTask", "org.eclipse.hyades.logging.events.cbe.CommonBaseEvent:boolean:", "cbe:isTransient:", "", "com.ibm.saf.ipd.Alert"), 162);
            ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "processEvents", "com.ibm.saf.ipd.ProcessEventTask", "[Lorg.eclipse.hyades.logging.events.cbe.CommonBaseEvent;:java.lang.String:boolean:", "events:componentTypes:isTransient:", "", "com.ibm.saf.ipd.Alert"), 184);
            ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "addCustomEventHandler", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.ICustomEventHandler:", "eventHandler:", "", "void"), 215);
            ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "removeCustomEventHandler", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.ICustomEventHandler:", "eventHandler:", "", "void"), 224);
            ajc$tjp_14 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 253);
            ajc$tjp_15 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 281);
            ajc$tjp_16 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 293);
            ajc$tjp_17 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 308);
            ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "processAlert", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.Alert:org.eclipse.hyades.logging.events.cbe.CommonBaseEvent:java.util.Locale:java.util.ArrayList:", "alert:cbe:locale:messages:", "", "void"), 236);
            ajc$tjp_19 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 363);
            ajc$tjp_2 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Throwable:", "t:"), 109);
            ajc$tjp_20 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 363);
            ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "autoRunAction", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.Alert:org.eclipse.hyades.logging.events.cbe.CommonBaseEvent:com.ibm.saf.client.IAdminUser:", "alert:cbe:user:", "", "boolean"), 323);
            ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "setUpTimer", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.Alert:", "alert:", "", "boolean"), 375);
            ajc$tjp_23 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 406);
            ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "doNotification", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.Alert:boolean:", "alert:storeUpdates:", "", "void"), 393);
            ajc$tjp_25 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 450);
            ajc$tjp_26 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Exception:", "e:"), 450);
            ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "eventTimedOut", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.ipd.Alert:", "alert:", "", "void"), 417);
            ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createEvent", "com.ibm.saf.ipd.ProcessEventTask", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.util.Properties:java.util.ArrayList:", "msg:component:componentType:hostname:extendedDataElements:cbeMsgDataElementTokens:", "", "org.eclipse.hyades.logging.events.cbe.CommonBaseEvent"), 466);
            ajc$tjp_3 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "java.lang.Throwable:", "t:"), 109);
            ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "execute", "com.ibm.saf.ipd.ProcessEventTask", "java.util.Hashtable:", "hashKeys:", "", "java.lang.String"), 71);
            ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "login", "com.ibm.saf.ipd.ProcessEventTask", "com.ibm.saf.server.AgentCredential:", "credential:", "", "boolean"), 118);
            ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "configurationValid", "com.ibm.saf.ipd.ProcessEventTask", "java.util.Hashtable:", "hashKeys:", "", "boolean"), 124);
            ajc$tjp_7 = factory.makeSJP("exception-handler", factory.makeCatchClauseSig("com.ibm.saf.ipd.ProcessEventTask", "org.eclipse.hyades.logging.events.cbe.FormattingException:", "e:"), 141);
            ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "parseEvent", "com.ibm.saf.ipd.ProcessEventTask", "java.lang.String:", "xml:", "", "org.eclipse.hyades.logging.events.cbe.CommonBaseEvent"), 131);
            ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "processEvent", "com.ibm.saf.ipd.ProcessEventTask", "org.eclipse.hyades.logging.events.cbe.CommonBaseEvent:", "cbe:", "", "com.ibm.saf.ipd.Alert"), 152);
            // These assignments sit inside the same try as the descriptors, so any failure during
            // class setup reaches the single catch below.
            CLAS = ProcessEventTask.class.getCanonicalName();
            watchers = new Hashtable<>();
            EVENT_FACTORY_IMPL = new EventFactoryImpl();
        } catch (Throwable t) {
            // Rethrows the original Throwable unwrapped through sneakyThrow. Because this happens
            // during static initialization, the class fails to load.
            throw sneakyThrow(t);
        }
    }

    /**
     * Does no work of its own and only reports construction to the aspect's before advice.
     */
    public ProcessEventTask() {
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$3$91bcac49(ajc$tjp_0, point);
    }

    /**
     * Agent entry point. It reads canonical CBE XML from the request table, matches it to an
     * alert, lets processAlert store and act on that alert, and returns a JSON body. On any
     * failure it returns an empty string and marks the response status as not executed, with
     * explanatory text.
     */
    @Override
    public String execute(Hashtable hashKeys) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, hashKeys);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_4, point);
        // The MIME type is set before any work, so it also applies to the empty bodies returned on
        // failure.
        setResponseMimeType("application/json");
        String response;
        // which woven handler regions a failure passed through: 1 = parsing, 2 = matching, 3 = reporting messages
        int stage = 1;
        try {
            // A missing key yields null here, and parseEvent then returns null without trying to
            // parse.
            String mrXMLEventString = (String) hashKeys.get("MrXMLEventString");
            CommonBaseEvent triggerCBE = parseEvent(mrXMLEventString);
            // A null event covers both a missing string and one the formatter rejected. Either way
            // the caller gets the localized parse-failure text containing the raw input.
            if (triggerCBE == null) {
                String heldMsg = IpdResources.get().getString("alertFailureInParsing", new String[]{mrXMLEventString}, getTaskContext().getClientLocale());
                getResponseStatus().setExecuted(false);
                getResponseStatus().setExecutedText(heldMsg);
                response = "";
            } else {
                stage = 2;
                ArrayList<String> msgs = new ArrayList<>();
                // Unlike processEvent, this path keeps the alert's state unchanged and passes the
                // client locale and a message list. Problems found while storing the alert
                // therefore come back to the caller instead of only reaching the log.
                Alert alert = PatternMatcher.match(triggerCBE);
                if (alert != null) {
                    processAlert(alert, triggerCBE, getTaskContext().getClientLocale(), msgs);
                }
                // The list is empty when processAlert added no user-facing problem, and also when
                // nothing matched.
                if (msgs == null || msgs.isEmpty()) {
                    // Example on a match: message, Alert set to the literal "Alert", alertID,
                    // displayName, repeatCount and latestOccurrence. Without a match, Alert holds
                    // the localized no-match text instead.
                    JSONObject json = new JSONObject();
                    String resource = IpdResources.get().getString("alertSuccessfullyParsed", getTaskContext().getClientLocale());
                    json.accumulate("message", resource);
                    if (alert != null) {
                        json.accumulate("Alert", "Alert");
                        json.accumulate("alertID", alert.getAlertUid());
                        json.accumulate("displayName", alert.getDisplayName(getTaskContext().getClientLocale()));
                        json.accumulate("repeatCount", alert.getRepeatCount());
                        json.accumulate("latestOccurrence", alert.getLatestOccurrence());
                    } else {
                        String serverLevelMsg = IpdResources.get().getString("alertProcessEventNoMatch", getTaskContext().getClientLocale());
                        json.accumulate("Alert", serverLevelMsg);
                    }
                    response = json.toString();
                } else {
                    // Reaching this point means processAlert recorded at least one problem. The
                    // messages are joined into the status text and the body stays empty.
                    stage = 3;
                    getResponseStatus().setExecuted(false);
                    getResponseStatus().setExecutedText(Alert.getListAsString(msgs, -1));
                    response = "";
                }
            }
        } catch (Throwable t) {
            // Only Exceptions reach the exception advice. Trace: stage 1 fires descriptors 1, 2
            // and 3; stage 2 fires only descriptor 3; stage 3 fires descriptors 2 and 3.
            if (t instanceof Exception) {
                if (stage == 1) {
                    CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1((Exception) t, ajc$tjp_1, Factory.makeJP(ajc$tjp_1, this, null, t));
                }
                if (stage != 2) {
                    CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1((Exception) t, ajc$tjp_2, Factory.makeJP(ajc$tjp_2, this, null, t));
                }
                CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1((Exception) t, ajc$tjp_3, Factory.makeJP(ajc$tjp_3, this, null, t));
            }
            // Every Throwable, including Errors, is logged. The response then reports not
            // executed, with the Throwable's localized message as status text.
            LogFactory.getLogger().exception(CLAS, "execute", t);
            getResponseStatus().setExecuted(false);
            getResponseStatus().setExecutedText(t.getLocalizedMessage());
            response = "";
        }
        // The after-returning advice sees the final response on both success and failure paths,
        // including the empty string.
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(response, ajc$tjp_4, point);
        return response;
    }

    /**
     * Accepts every credential without inspecting it. The join point only records the call and its
     * true result.
     */
    @Override
    public boolean login(AgentCredential agentCredential) {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, agentCredential);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_5, point);
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Conversions.booleanObject(true), ajc$tjp_5, point);
        return true;
    }

    /**
     * Accepts every configuration table without inspecting it, always returning true.
     */
    @Override
    public boolean configurationValid(Hashtable hashtable) {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, hashtable);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_6, point);
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Conversions.booleanObject(true), ajc$tjp_6, point);
        return true;
    }

    /**
     * Turns canonical CBE XML into an event object. It returns null for null input or when the
     * formatter throws FormattingException, which is logged. Any other exception propagates to
     * execute's catch block.
     */
    private CommonBaseEvent parseEvent(String mrXMLEventString) {
        JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, mrXMLEventString);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_8, point);
        CommonBaseEvent triggerCBE = null;
        if (mrXMLEventString == null) {
            triggerCBE = null;
        } else {
            try {
                triggerCBE = EventFormatter.eventFromCanonicalXML(mrXMLEventString, false);
            } catch (FormattingException e) {
                CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_7, Factory.makeJP(ajc$tjp_7, this, null, e));
                LogFactory.getLogger().exception(CLAS, "parseEvent", e);
            }
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(triggerCBE, ajc$tjp_8, point);
        return triggerCBE;
    }

    /**
     * Convenience overload that treats the event as non-transient.
     */
    public static Alert processEvent(CommonBaseEvent cbe) {
        JoinPoint point = Factory.makeJP(ajc$tjp_9, null, null, cbe);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_9, point);
        Alert alert = processEvent(cbe, false);
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(alert, ajc$tjp_9, point);
        return alert;
    }

    /**
     * Matches a single event against the pattern matcher and hands any resulting alert to
     * processAlert with the default locale and no message list. It returns the alert, or null when
     * nothing matched.
     */
    public static Alert processEvent(CommonBaseEvent cbe, boolean isTransient) {
        JoinPoint point = Factory.makeJP(ajc$tjp_10, null, null, cbe, Conversions.booleanObject(isTransient));
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_10, point);
        // The check avoids serializing the event to canonical XML unless fine logging is enabled.
        if (LogFactory.getLogger().isFineEnabled()) {
            LogFactory.getLogger().log(500, 100, CLAS, "processEvent", EventFormatter.toCanonicalXMLString(cbe));
        }
        Alert alert = PatternMatcher.match(cbe);
        if (alert != null) {
            if (isTransient) {
                // State 2 is set before processAlert runs. A transient alert that reaches the
                // new-alert branch is therefore stored but not passed to doNotification.
                alert.setState(2);
            }
            processAlert(alert, cbe, Locale.getDefault(), null);
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(alert, ajc$tjp_10, point);
        return alert;
    }

    /**
     * Matches a batch of events against the rules returned for the given component types. Only the
     * first event that produces an alert is processed, and that alert is returned. A null or empty
     * array returns null, and a null array skips fetching rules.
     */
    public static Alert processEvents(CommonBaseEvent[] events, String componentTypes, boolean isTransient) {
        JoinPoint point = Factory.makeJP(ajc$tjp_11, null, null, new Object[]{events, componentTypes, Conversions.booleanObject(isTransient)});
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_11, point);
        CommonBaseEvent cbe = null;
        Alert alert = null;
        if (events != null) {
            ArrayList rules = IPDStore.getRules(componentTypes);
            // The loop stops at the first match, so later events in the array are never examined.
            // For events [a, b, c] where b and c would both match, only b's alert is processed.
            for (CommonBaseEvent event : events) {
                alert = PatternMatcher.match(event, rules);
                if (alert != null) {
                    cbe = event;
                    break;
                }
            }
            if (alert != null) {
                if (isTransient) {
                    alert.setState(2);
                }
                processAlert(alert, cbe, Locale.getDefault(), null);
            }
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(alert, ajc$tjp_11, point);
        return alert;
    }

    /**
     * Registers a handler with CustomEventHelper. Registered handlers are reached by the
     * notifyHandlers calls in doNotification and in the auto-run branch of processAlert.
     */
    public static void addCustomEventHandler(ICustomEventHandler eventHandler) {
        JoinPoint point = Factory.makeJP(ajc$tjp_12, null, null, eventHandler);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_12, point);
        CustomEventHelper.addCustomEventHandler(eventHandler);
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(null, ajc$tjp_12, point);
    }

    /**
     * Unregisters a handler from CustomEventHelper, the counterpart of addCustomEventHandler.
     */
    public static void removeCustomEventHandler(ICustomEventHandler eventHandler) {
        JoinPoint point = Factory.makeJP(ajc$tjp_13, null, null, eventHandler);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_13, point);
        CustomEventHelper.removeCustomEventHandler(eventHandler);
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(null, ajc$tjp_13, point);
    }

    /**
     * Shared back end for every matching path. It persists the alert's problem context, lets
     * custom handlers add context, and stores the alert. It then takes one branch: no UID,
     * watched, report-only, auto-run, or new alert. The msgs list is non-null only when called
     * from execute, and only then are user-facing messages collected.
     */
    private static void processAlert(Alert alert, CommonBaseEvent cbe, Locale locale, ArrayList<String> msgs) {
        JoinPoint point = Factory.makeJP(ajc$tjp_18, null, null, new Object[]{alert, cbe, locale, msgs});
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_18, point);
        Alert alertToStore = alert;
        int alertUID = -1;
        IAdminUser systemUser = null;
        // Context is persisted before and after custom handlers add to the alert, and again once
        // the store hands back a non-negative UID.
        alertToStore.persistProblemContext(cbe);
        CustomEventHelper.getAdditionalContext(alertToStore, null);
        alertToStore.persistProblemContext(cbe);
        try {
            // A negative UID from the store is treated as a failed store further down.
            alertUID = IPDStore.storeAlert(alertToStore, true);
            if (alertUID >= 0) {
                alertToStore.persistProblemContext(cbe);
            }
        } catch (Exception e) {
            // Two exception messages map to localized texts for the caller and to default-locale
            // texts for the log; any other message is logged as it is. The method then returns
            // early, calling the after-returning advice first so the exit is still recorded.
            CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_14, Factory.makeJP(ajc$tjp_14, null, null, e));
            String errorTxt = e.getMessage();
            if (msgs != null) {
                if ("noLoadedDriver".equals(e.getMessage())) {
                    String heldMsg = IpdResources.get().getString("db2JDBCLoadFailed", locale);
                    msgs.add(heldMsg);
                    errorTxt = IpdResources.get().getString("db2JDBCLoadFailed");
                } else if ("alertNotSet".equals(e.getMessage())) {
                    String heldMsg = IpdResources.get().getString("alertUpdateDatabaseError", locale);
                    msgs.add(heldMsg);
                    errorTxt = IpdResources.get().getString("alertUpdateDatabaseError");
                }
            }
            LogFactory.getLogger().log(900, 200, CLAS, "processAlert", IpdResources.get().getString("exceptionThrown", new String[]{errorTxt}), e);
            CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(null, ajc$tjp_18, point);
            return;
        }
        // Failed store. The no-resource message is added only when the alert names neither
        // affected resources nor affected solutions.
        if (alertUID < 0) {
            if (msgs != null && alert.getAffectedResources() == null && alert.getAffectedSolutions() == null) {
                String heldMsg = IpdResources.get().getString("alertProcessEventNoResource", locale);
                msgs.add(heldMsg);
            }
            LogFactory.getLogger().log(900, 100, CLAS, "processAlert", IpdResources.get().getString("alertUpdateDatabaseError"));
        } else if (alert.isWatched()) {
            // The UID is set before setUpTimer because the watcher key is built from it.
            alertToStore.setAlertUid(alertUID);
            boolean isTimingUp = setUpTimer(alert);
            // A false result means a watcher for this UID already existed. That watcher is taken
            // out of the map and woken with the alert's earliest occurrence.
            if (!isTimingUp) {
                EventTimeoutWatcher watcher = watchers.remove("" + alertUID);
                boolean timedout = watcher != null && watcher.wakeup(alert.getEarliestOccurrence());
                // When the wakeup reports true, the stored alert is removed. When it reports
                // false, the alert is handled as timed out at once. If no watcher remains in the
                // map, nothing further happens.
                if (timedout) {
                    try {
                        IPDStore.removeAlert(alert);
                    } catch (Exception e) {
                        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_15, Factory.makeJP(ajc$tjp_15, null, null, e));
                        LogFactory.getLogger().exception(CLAS, "processAlert", e);
                    }
                } else if (watcher != null) {
                    eventTimedOut(alert);
                }
            }
        } else if (alert.isReport() && !alert.isReportableDefect()) {
            alert.setState(1);
            try {
                IPDStore.storeAlert(alert, false);
            } catch (Exception e) {
                CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_16, Factory.makeJP(ajc$tjp_16, null, null, e));
                LogFactory.getLogger().exception(CLAS, "processAlert", e);
            }
            String report = alertToStore.getReport(locale);
            alertToStore.persistSummary(report);
        } else if (alert.isAutoRun() && ((systemUser = CustomEventHelper.getSystemUserCredentials()) != null)) {
            boolean runIsSuccessful = autoRunAction(alert, cbe, systemUser);
            // The summary includes step status, so it is written after the run whatever the
            // outcome. Notification follows without a further store.
            String report = alertToStore.getReportWithStepStatus(locale, true);
            alertToStore.persistSummary(report);
            doNotification(alert, false);
            // On success, the alert is closed under the system user's ID with the current time and
            // state 1, stored, and handlers are notified again after closing.
            if (runIsSuccessful) {
                alertToStore.setClosedByUserid(systemUser.getID());
                alertToStore.setCloseDate(System.currentTimeMillis());
                alertToStore.setState(1);
                try {
                    IPDStore.storeAlert(alert, false);
                } catch (Exception e) {
                    CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_17, Factory.makeJP(ajc$tjp_17, null, null, e));
                    LogFactory.getLogger().exception(CLAS, "processAlert", e);
                }
                CustomEventHelper.notifyHandlers(alert, null);
            }

        } else if (alert.isNewAlert()) {
            if (alert.isReport()) {
                String report = alertToStore.getReport(locale);
                alertToStore.persistSummary(report);
            }
            if (alertToStore.getState() != 2) {
                doNotification(alert, true);
            }
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(null, ajc$tjp_18, point);
    }

    /**
     * Runs the first recommendation block of the alert's first action directive as the system
     * user. It returns true only when AlertsTask.runSteps reports success. A missing directive, a
     * missing file or no recommendation blocks return false without running anything.
     */
    private static boolean autoRunAction(Alert alert, CommonBaseEvent cbe, IAdminUser systemUser) {
        JoinPoint point = Factory.makeJP(ajc$tjp_21, null, null, new Object[]{alert, cbe, systemUser});
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_21, point);
        boolean runIsSuccessful = false;
        if (alert != null) {
            String[] actionDirectives = alert.getActionDirectives();
            if ((actionDirectives != null) && (actionDirectives.length != 0)) {
                // Only the first directive is used; any further entries are ignored.
                File actionXmlFile = new File(LogUtils.getFullyQualifiedActionDirective(alert.getSymptomSubDirName(), actionDirectives[0]));
                if (actionXmlFile.exists()) {
                    try {
                        ScriptMetaData remediationActionInfo = LogUtils.getActionXMLMetaData(actionXmlFile);
                        // The metadata is rendered to XML against this alert and then parsed back
                        // into a fresh ScriptMetaData. The steps that run therefore come from the
                        // alert-specific rendering, not from the raw file.
                        StringBuilder generatedXml = remediationActionInfo.toXML(Locale.getDefault(), alert);
                        remediationActionInfo = new ScriptMetaData();
                        remediationActionInfo.loadFromString(generatedXml.toString());
                        ArrayList<ScriptMetaData.ERecommendationBlock> recommendationBlocks = remediationActionInfo.getRecommendationBlocks();
                        if ((recommendationBlocks != null) && (!recommendationBlocks.isEmpty())) {
                            try {
                                // Only the first recommendation block's steps are run.
                                ArrayList steps = recommendationBlocks.get(0).getSteps();
                                String hostname = null;
                                if (cbe != null) {
                                    ComponentIdentification sourceComponentId = cbe.getSourceComponentId();
                                    if (sourceComponentId != null) {
                                        hostname = sourceComponentId.getLocation();
                                    }
                                }
                                // The host comes from the event's source component location and
                                // falls back to "localhost" when the event or its location is
                                // absent. The port comes from the AgentPort property, with "7044"
                                // used when it is unset.
                                if (hostname == null) {
                                    hostname = "localhost";
                                }
                                runIsSuccessful = AlertsTask.runSteps(alert, steps, systemUser, hostname, ServerUtils.getProperties().getProperty("AgentPort", "7044"), true);
                            } catch (Exception e) {
                                CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_19, Factory.makeJP(ajc$tjp_19, null, null, e));
                                // The exception is reported to the inner handler advice and then
                                // rethrown to the outer catch. That catch logs it and leaves the
                                // result false.
                                throw e;
                            }
                        }
                    } catch (Exception e) {
                        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_20, Factory.makeJP(ajc$tjp_20, null, null, e));
                        // Every failure in loading, rendering or running the action ends here. The
                        // method returns false and does not propagate the exception.
                        LogFactory.getLogger().exception(CLAS, "runVerification", e);
                    }
                }
            }
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Conversions.booleanObject(runIsSuccessful), ajc$tjp_21, point);
        return runIsSuccessful;
    }

    /**
     * Starts a timeout watcher for the alert unless one is already registered under its UID. It
     * returns true only when a new watcher was created and started.
     */
    public static boolean setUpTimer(Alert alert) {
        JoinPoint point = Factory.makeJP(ajc$tjp_22, null, null, alert);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_22, point);
        String key = "" + alert.getAlertUid();
        boolean created = false;
        // The check and the insert happen under the table's own lock. Two concurrent calls for the
        // same UID therefore create only one watcher, and the second call gets false.
        synchronized (watchers) {
            if (!watchers.containsKey(key)) {
                EventTimeoutWatcher watcher = new EventTimeoutWatcher(alert);
                watchers.put(key, watcher);
                watcher.start();
                created = true;
            }
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(Conversions.booleanObject(created), ajc$tjp_22, point);
        return created;
    }

    /**
     * Sends the alert by mail and passes it to the custom handlers. It stores the alert afterwards
     * only when asked to and when the alert has a non-empty feed UUID.
     */
    private static void doNotification(Alert alert, boolean storeAlert) {
        JoinPoint point = Factory.makeJP(ajc$tjp_24, null, null, alert, Conversions.booleanObject(storeAlert));
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_24, point);
        Mailman.sendAlert(alert);
        CustomEventHelper.notifyHandlers(alert, null);
        String feedUUID = alert.getFeedUUID();
        if (storeAlert && feedUUID != null && feedUUID.length() > 0) {
            try {
                IPDStore.storeAlert(alert, false);
            } catch (Exception e) {
                CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_23, Factory.makeJP(ajc$tjp_23, null, null, e));
                LogFactory.getLogger().exception(CLAS, "processAlert", e);
            }
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(null, ajc$tjp_24, point);
    }

    /**
     * Handles an alert whose watch period is over. It drops the watcher entry and clears the
     * timeout. If the store already holds a matching alert with a different UID, it merges into
     * that alert; otherwise it restamps this alert to now, notifies and stores it. Failures are
     * logged and never thrown.
     */
    public static void eventTimedOut(Alert event) {
        JoinPoint point = Factory.makeJP(ajc$tjp_27, null, null, event);
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_27, point);
        String key = "" + event.getAlertUid();
        // Removing a key that processAlert already removed is harmless.
        watchers.remove(key);
        event.setTimeout(0);
        try {
            boolean merged;
            try {
                int existingUid = IPDStore.queryForExistingAlert(event);
                // Merging requires a non-negative existing UID different from this alert's own.
                // For example, existing UID 7 and this alert's UID 12 merge, while existing UID 12
                // does not.
                merged = (existingUid >= 0) && (existingUid != event.getAlertUid());
                if (merged) {
                    Alert alert = IPDStore.getAlert(existingUid + "", null);
                    // The existing alert takes this alert's latest occurrence and one more repeat,
                    // for example 3 becomes 4. The timed-out alert is removed before the merged
                    // one is stored. If the lookup returns null, nothing is stored and the
                    // non-merged path below is also skipped.
                    if (alert != null) {
                        alert.setLatestOccurrence(event.getLatestOccurrence());
                        alert.setRepeatCount(alert.getRepeatCount() + 1);
                        IPDStore.removeAlert(event);
                        IPDStore.storeAlert(alert, false);
                    }
                }
            } catch (Exception e) {
                CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_25, Factory.makeJP(ajc$tjp_25, null, null, e));
                throw e;
            }
            // Both occurrence times are set to the same current time, so the alert is reported as
            // happening now.
            if (!merged) {
                event.setEarliestOccurrence(System.currentTimeMillis());
                event.setLatestOccurrence(event.getEarliestOccurrence());
                doNotification(event, false);
                IPDStore.storeAlert(event, false);
            }
        } catch (Exception e) {
            // The log entry is tagged with the method name "processAlert", not this method's name.
            CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$1$3012feb1(e, ajc$tjp_26, Factory.makeJP(ajc$tjp_26, null, null, e));
            LogFactory.getLogger().exception(CLAS, "processAlert", e);
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(null, ajc$tjp_27, point);
    }

    /**
     * Builds a report-situation CBE for the named component at the given host, stamped with the
     * current time. Each status property becomes an extended data element. The message detail
     * strings become message catalog tokens in list order.
     */
    public static CommonBaseEvent createEvent(String msg, String componentName, String componentType, String ip, Properties statusDetails, ArrayList<String> msgDetails) {
        JoinPoint point = Factory.makeJP(ajc$tjp_28, null, null, new Object[]{msg, componentName, componentType, ip, statusDetails, msgDetails});
        CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_28, point);
        CommonBaseEvent cbe = EVENT_FACTORY_IMPL.createCommonBaseEvent();
        cbe.init();
        cbe.setCreationTimeAsLong(System.currentTimeMillis());
        cbe.setMsg(msg);
        cbe.setSeverity((short) 30);
        Situation situation = EVENT_FACTORY_IMPL.createSituation();
        situation.init();
        situation.setSituationType(EVENT_FACTORY_IMPL.createReportSituation());
        cbe.setSituation(situation);
        ComponentIdentification componentIdentification = EVENT_FACTORY_IMPL.createComponentIdentification();
        componentIdentification.setComponent(componentName);
        // The component ID type and location type are fixed strings. The ip argument is stored as
        // the location.
        componentIdentification.setComponentIdType("ProductName");
        componentIdentification.setComponentType(componentType);
        componentIdentification.setLocation(ip);
        componentIdentification.setLocationType("Hostname");
        cbe.setSourceComponentId(componentIdentification);
        // Keys are cast to String, so each property key must be a String.
        if (statusDetails != null) {
            Enumeration<Object> e = statusDetails.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = statusDetails.getProperty(key);
                ExtendedDataElement extendedDataElement = EVENT_FACTORY_IMPL.createExtendedDataElement();
                extendedDataElement.setName(key);
                extendedDataElement.setValuesAsString(value);
                cbe.addExtendedDataElement(extendedDataElement);
            }
        }
        // The message data element is added only when there is at least one detail; null or empty
        // lists leave it unset.
        if (msgDetails != null && !msgDetails.isEmpty()) {
            MsgDataElement msgDataElement = EVENT_FACTORY_IMPL.createMsgDataElement();
            for (String detail : msgDetails) {
                msgDataElement.addMsgCatalogTokenAsString(detail);
            }
            cbe.setMsgDataElement(msgDataElement);
        }
        CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(cbe, ajc$tjp_28, point);
        return cbe;
    }

    /**
     * Throws any Throwable without a throws clause. The cast to T is unchecked, so the original
     * exception escapes unchanged. The declared RuntimeException return type only lets callers
     * write "throw sneakyThrow(t)"; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
