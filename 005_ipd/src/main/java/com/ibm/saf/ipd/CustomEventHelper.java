/*
 * Keeps a static registry of ICustomEventHandler objects and passes each alert, solution,
 * display-name and notification call on to them. Handlers arrive through addCustomEventHandler, or
 * once from a configured class through loadDefaultHandler. Each lookup method then does one of
 * three things: it returns the first useful answer in registration order, merges the answers of
 * all handlers, or calls every handler for its side effects. While exactly one handler is
 * registered, the cached singleHandler is called directly; otherwise each method walks a cloned
 * snapshot of the Vector. With no handler registered, most methods return null, an empty object or
 * their input unchanged, and getComponentTypes falls back to the BaseEventHandler defaults.
 */
package com.ibm.saf.ipd;

import com.ibm.saf.client.IAdminUser;
import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.ipd.eventMgmt.ContactInfo;
import com.ibm.saf.ipd.symptom.ScriptStep;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.json.JSONObject;

/**
 * The unchecked warnings come from casting the result of Vector.clone(), which is typed as Object,
 * back to Vector<ICustomEventHandler> in each dispatch method.
 */
@SuppressWarnings("unchecked")
public class CustomEventHelper {
    public static final String copyright0 = "Licensed Materials - Property of Example Corp";
    public static final String copyright1 = "5724-S81 ";
    public static final String copyright2 = "(C) Copyright Example Corporation 2007 All Rights Reserved.";
    public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Canonical class name passed to the logger as the source class when loadDefaultHandler logs a
     * failure.
     */
    private static final String CLAS = CustomEventHelper.class.getCanonicalName();

    /**
     * Registration order is priority order: first-match lookups ask earlier handlers first, and
     * merges let later handlers' Properties entries replace earlier ones. Vector methods are
     * synchronized, so each add, remove and clone is atomic on its own.
     */
    private static Vector<ICustomEventHandler> customEventHandlers = new Vector<ICustomEventHandler>(5);
    /* Set only while exactly one handler is registered. */
    private static ICustomEventHandler singleHandler = null;

    /**
     * All state is static, so an instance carries nothing and every method is called on the class.
     */
    public CustomEventHelper() {
    }

    /**
     * Registers a handler at most once, with contains deciding duplicates through equals, then
     * recomputes the single-handler cache from the new size.
     */
    public static void addCustomEventHandler(final ICustomEventHandler eventHandler) {
        if (!customEventHandlers.contains(eventHandler)) {
            customEventHandlers.add(eventHandler);
        }
        // Runs even when the handler was already present. With one entry, re-adding it keeps the
        // cache on that handler; with two or more the cache is cleared, so dispatch switches to
        // the snapshot loop.
        if (customEventHandlers.size() == 1) {
            singleHandler = eventHandler;
        } else {
            singleHandler = null;
        }
    }

    /**
     * Removing an unregistered handler leaves the list as it is, but the cache is still
     * recomputed. Removing B from [A, B] leaves singleHandler set to A; removing the last handler
     * leaves it null.
     */
    public static void removeCustomEventHandler(final ICustomEventHandler eventHandler) {
        customEventHandlers.remove(eventHandler);
        if (customEventHandlers.size() == 1) {
            singleHandler = customEventHandlers.firstElement();
        } else {
            singleHandler = null;
        }
    }

    /**
     * Returns the first non-null, non-empty list of related solution uids in registration order,
     * or null when no handler is registered.
     */
    public static ArrayList<String> getRelatedSolutions(final String solutionUid, final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        // The single handler's answer is returned as is, even when it is null or empty.
        if (singleHandler != null) {
            return singleHandler.getRelatedSolutions(solutionUid, taskContext);
        }
        // Iterating over a clone means a handler added or removed during the loop does not shift
        // indices or throw; the handler objects themselves are shared, not copied.
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        ArrayList<String> results = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            results = handler.getRelatedSolutions(solutionUid, taskContext);
            if ((results != null) && (!results.isEmpty())) {
                break;
            }
        }
        // If no handler gave a non-empty list, this is the last handler's answer, which may be an
        // empty list rather than null.
        return results;
    }

    /**
     * Same first-match rule as getRelatedSolutions, with an empty string counting as no answer.
     */
    public static String getConsoleDisplayName(final Locale locale) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getConsoleDisplayName(locale);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        String displayName = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            displayName = handler.getConsoleDisplayName(locale);
            if ((displayName != null) && (displayName.length() > 0)) {
                break;
            }
        }
        // If handlers return "" and then null, the loop finishes and null is returned; if "" comes
        // last, "" is returned.
        return displayName;
    }

    /**
     * Asks handlers in order for the display name of a resource uid in the given locale; the first
     * non-empty string wins.
     */
    public static String getResourceDisplayName(final String resourceUid,
                                                final Locale locale,
                                                final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getResourceDisplayName(resourceUid, locale, taskContext);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        String resourceName = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            resourceName = handler.getResourceDisplayName(resourceUid, locale, taskContext);
            if ((resourceName != null) && (resourceName.length() > 0)) {
                break;
            }
        }
        return resourceName;
    }

    /**
     * Same first non-empty rule as getResourceDisplayName, applied to a solution uid.
     */
    public static String getSolutionDisplayName(final String solutionUid,
                                                final Locale locale,
                                                final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getSolutionDisplayName(solutionUid, locale, taskContext);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        String resourceName = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            resourceName = handler.getSolutionDisplayName(solutionUid, locale, taskContext);
            if ((resourceName != null) && (resourceName.length() > 0)) {
                break;
            }
        }
        return resourceName;
    }

    /**
     * Unlike the other lookups, this one never returns null or empty through the registry alone:
     * with no handlers, or no useful answer, it falls back to the BaseEventHandler defaults for
     * the solution uid.
     */
    public static String getComponentTypes(final String solutionUid, final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return BaseEventHandler.getSafDefaultComponentTypes(solutionUid);
        }
        String componentTypes = null;
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                componentTypes = handler.getComponentTypes(solutionUid, taskContext);
                if ((componentTypes != null) && (componentTypes.length() > 0)) {
                    break;
                }
            }
        } else {
            // A null or empty answer from the single handler still reaches the fallback below.
            componentTypes = singleHandler.getComponentTypes(solutionUid, taskContext);
        }
        /* Fall back to the default types when no handler supplied any. */
        if ((componentTypes == null) || (componentTypes.length() == 0)) {
            componentTypes = BaseEventHandler.getSafDefaultComponentTypes(solutionUid);
        }
        return componentTypes;
    }

    /**
     * Broadcasts an alert to every registered handler, choosing the close or new callback from the
     * alert's state.
     */
    public static void notifyHandlers(final Alert alert, final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return;
        }
        /* State 1 marks a closed alert. */
        boolean closedAlert = alert.getState() == 1;
        // There is no early exit, so every handler is called; a handler that throws ends the loop,
        // and later handlers are not reached.
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                if (closedAlert) {
                    handler.handleCloseEvent(alert, taskContext);
                } else {
                    handler.handleNewEvent(alert, taskContext);
                }
            }
        } else if (closedAlert) {
            singleHandler.handleCloseEvent(alert, taskContext);
        } else {
            singleHandler.handleNewEvent(alert, taskContext);
        }
    }

    /**
     * Returns the first non-null SMTP settings in registration order, or null when no handler is
     * registered or none supplies settings.
     */
    public static SMTPSettings getSmtpSettings() {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getSmtpSettings();
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        SMTPSettings settings = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            settings = handler.getSmtpSettings();
            if (settings != null) {
                break;
            }
        }
        return settings;
    }

    /**
     * Returns the first non-null template stream. This class neither reads nor closes it; the
     * caller gets the stream exactly as the handler returned it.
     */
    public static InputStream getUserReportedProblemsTemplate(final String solutionUid,
                                                              final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getUserReportedProblemsTemplate(solutionUid, taskContext);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        InputStream template = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            template = handler.getUserReportedProblemsTemplate(solutionUid, taskContext);
            if (template != null) {
                break;
            }
        }
        return template;
    }

    /**
     * Merges script steps from all handlers into one list in registration order; for example, A
     * returning [s1], B null and C [s2, s3] gives [s1, s2, s3]. The single-handler path may return
     * null, whereas with several handlers the result is a new list that is empty when all of them
     * return null.
     */
    public static ArrayList<ScriptStep> getStepsForComponent(final String uid,
                                                             final Locale locale,
                                                             final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getStepsForComponent(uid, locale, taskContext);
        }
        /* Collect the steps of all handlers. */
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        // A fresh list, so addAll never modifies the lists the handlers returned.
        ArrayList<ScriptStep> steps = new ArrayList<ScriptStep>();
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            ArrayList<ScriptStep> tSteps = handler.getStepsForComponent(uid, locale, taskContext);
            if (tSteps != null) {
                steps.addAll(tSteps);
            }
        }
        return steps;
    }

    /**
     * An empty registry yields an empty Properties rather than null, but the single-handler path
     * returns the handler's result directly, null included.
     */
    public static Properties getAdditionalContextForSolution(final String uid, final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return new Properties();
        }
        if (singleHandler != null) {
            return singleHandler.getAdditionalContext(uid, taskContext);
        }
        /* Merge the context of all handlers. */
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        // Later handlers win on duplicate keys because putAll replaces values: A giving {x=1} and
        // B giving {x=2, y=3} results in {x=2, y=3}.
        Properties props = new Properties();
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            Properties componentContext = handler.getAdditionalContext(uid, taskContext);
            if (componentContext != null) {
                props.putAll(componentContext);
            }
        }
        return props;
    }

    /**
     * The first non-null list wins. An empty list counts as an answer here and stops the search,
     * unlike in getRelatedSolutions.
     */
    public static ArrayList<DiagChecklistItem> getAdditionalServerStepsForComponent(final String uid,
                                                                                    final Locale locale,
                                                                                    final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getAdditionalServerStepsForComponent(uid, locale, taskContext);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        ArrayList<DiagChecklistItem> steps = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            steps = handler.getAdditionalServerStepsForComponent(uid, locale, taskContext);
            if (steps != null) {
                break;
            }
        }
        return steps;
    }

    /**
     * Same first non-null rule as getAdditionalServerStepsForComponent, where an empty list also
     * stops the search.
     */
    public static ArrayList<DiagChecklistItem> getUsersWorkstationStepsForComponent(final String uid,
                                                                                    final Locale locale,
                                                                                    final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getUsersWorkstationStepsForComponent(uid, locale, taskContext);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        ArrayList<DiagChecklistItem> steps = null;
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            steps = handler.getUsersWorkstationStepsForComponent(uid, locale, taskContext);
            if (steps != null) {
                break;
            }
        }
        return steps;
    }

    /**
     * Builds the list of a solution uid together with its related uids, using contains so that uid
     * appears once. Related [A, B] and uid C give [A, B, C]; no handlers give [C]; related [C, A]
     * comes back unchanged.
     */
    public static ArrayList<String> addRelatedUids(final String uid, final ITaskContext taskContext) {
        ArrayList<String> alUids = getRelatedSolutions(uid, taskContext);
        if (alUids == null) {
            ArrayList<String> empty = new ArrayList<String>();
            empty.add(uid);
            return empty;
        }
        // Appends to the list the handler returned, not to a copy of it.
        if (!alUids.contains(uid)) {
            alUids.add(uid);
        }
        return alUids;
    }

    /**
     * Lets the first handler that returns non-null rewrite the solution string for this event.
     * Null from every handler, or no handlers at all, leaves solutionString unchanged.
     */
    public static String updateSolutionList(final String solutionString,
                                            final CommonBaseEvent cbe,
                                            final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return solutionString;
        }
        String solList = null;
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                solList = handler.updateSolutionList(solutionString, cbe, taskContext);
                if (solList != null) {
                    break;
                }
            }
        } else {
            solList = singleHandler.updateSolutionList(solutionString, cbe, taskContext);
        }
        if (solList == null) {
            return solutionString;
        }
        return solList;
    }

    /**
     * Sorts the list in place through the handlers. With several handlers, the first one returning
     * true is taken as having sorted it and the rest are skipped; the single handler's return
     * value is ignored. An empty registry leaves the order as given.
     */
    public static void sortAlerts(final ArrayList<Alert> alerts, final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return;
        }
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                /* Stop at the first handler that sorted the alerts. */
                if (handler.sortAlerts(alerts, taskContext)) {
                    break;
                }
            }
        } else {
            singleHandler.sortAlerts(alerts, taskContext);
        }
    }

    /**
     * Calls every handler with the alert so each can add context to it; nothing is returned, and
     * no return value lets one handler stop the others.
     */
    public static void getAdditionalContext(final Alert alert, final ITaskContext taskContext) {
        if (customEventHandlers.isEmpty()) {
            return;
        }
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                handler.getAdditionalContext(alert, taskContext);
            }
        } else {
            singleHandler.getAdditionalContext(alert, taskContext);
        }
    }

    /**
     * Each handler receives the same JSONObject, so their details accumulate in registration
     * order; an empty object, not null, comes back when no handler is registered.
     */
    public static JSONObject getExtendedAlertDetails(final Alert alert, final ITaskContext taskContext) {
        JSONObject extendedDetails = new JSONObject();
        if (customEventHandlers.isEmpty()) {
            return extendedDetails;
        }
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                handler.getExtendedAlertDetails(alert, extendedDetails, taskContext);
            }
        } else {
            singleHandler.getExtendedAlertDetails(alert, extendedDetails, taskContext);
        }
        return extendedDetails;
    }

    /**
     * Normalises a comma-separated list of removed alerts, then passes the same string to every
     * handler's alertsPurged.
     */
    public static void notifyHandlersOfRemovedAlerts(final String removedAlerts) {
        if ((removedAlerts == null) || (removedAlerts.length() == 0)) {
            return;
        }
        /* Drop a trailing comma from the list. */
        String removedAlerts1 = removedAlerts.trim();
        // Only one trailing comma is removed: " 7,9, " becomes "7,9", but "7,," becomes "7,". A
        // string of just "," becomes empty, and then no handler is called.
        if (removedAlerts1.endsWith(",")) {
            removedAlerts1 = removedAlerts1.substring(0, removedAlerts1.length() - 1);
        }
        // Blank input is rejected before the registry is checked, so handlers never see an empty
        // list.
        if ((removedAlerts1.length() == 0) || customEventHandlers.isEmpty()) {
            return;
        }
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                handler.alertsPurged(removedAlerts1);
            }
        } else {
            singleHandler.alertsPurged(removedAlerts1);
        }
    }

    /**
     * Returns the first non-null credentials in registration order, or null when there are none.
     */
    public static IAdminUser getSystemUserCredentials() {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getSystemUserCredentials();
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        IAdminUser user = null;
        int numHandlers = list.size();
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            user = handler.getSystemUserCredentials();
            if (user != null) {
                break;
            }
        }
        return user;
    }

    /**
     * Handlers may rewrite a uri for an alert and locale, with null meaning no change. Handlers
     * returning null and then "b" yield "b"; if all return null, the original uri comes back.
     */
    public static String getUpdatedUri(final String uri, final BaseAlert alert, final Locale locale) {
        if (customEventHandlers.isEmpty()) {
            return uri;
        }
        String updatedUri = null;
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                updatedUri = handler.getUpdatedUri(uri, alert, locale);
                if (updatedUri != null) {
                    break;
                }
            }
        } else {
            updatedUri = singleHandler.getUpdatedUri(uri, alert, locale);
        }
        if (updatedUri == null) {
            updatedUri = uri;
        }
        return updatedUri;
    }

    /**
     * Returns the first non-null contacts list, where an empty list counts as an answer; null when
     * there are no handlers.
     */
    public static ArrayList<ContactInfo> getDefaultContacts() {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getDefaultContacts();
        }
        ArrayList<ContactInfo> contacts = null;
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            contacts = handler.getDefaultContacts();
            if (contacts != null) {
                break;
            }
        }
        return contacts;
    }

    /**
     * Returns the first non-null file for the given name, or null when no handler has one.
     */
    public static File getIscHelpMapper(final String name) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getIscHelpMapper(name);
        }
        File iscHelpMapper = null;
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            iscHelpMapper = handler.getIscHelpMapper(name);
            if (iscHelpMapper != null) {
                break;
            }
        }
        return iscHelpMapper;
    }

    /**
     * Register the handler named by the "defaultICustomEventHandler" property
     * when no handler has been registered yet.
     */
    public static void loadDefaultHandler() {
        // Does nothing once any handler is registered, so calling it repeatedly, or after explicit
        // registration, has no effect.
        if (customEventHandlers.size() > 0) {
            return;
        }
        try {
            // A missing property defaults to "", and trimming lets a blank value count as unset.
            String defaultEventHandlerClassName = SharedUtils.trimUtil(ServerUtils.getProperties()
                    .getProperty("defaultICustomEventHandler", ""));
            if (defaultEventHandlerClassName.length() == 0) {
                return;
            }
            // loadClass either returns the class or throws ClassNotFoundException, which the outer
            // catch handles by running without a default.
            Class<?> defaultCustomHandler = CustomEventHelper.class.getClassLoader()
                    .loadClass(defaultEventHandlerClassName);
            if (defaultCustomHandler != null) {
                try {
                    // Looks up a public no-argument method named getDefaultInstance; a null
                    // parameter-type array is treated as no parameters. Invoking it with a null
                    // target works only if the method is static.
                    Method m = defaultCustomHandler.getMethod("getDefaultInstance", (Class<?>[]) null);
                    Object defaultInstance = m.invoke(null, (Object[]) null);
                    // An instance of another type is dropped without notice. Only an
                    // ICustomEventHandler is registered, and it goes through addCustomEventHandler
                    // so the single-handler cache is set.
                    if (defaultInstance instanceof ICustomEventHandler) {
                        addCustomEventHandler((ICustomEventHandler) defaultInstance);
                    }
                } catch (Throwable t) {
                    // Any reflection failure is logged and leaves the registry empty. This
                    // includes a missing method, an access error or an exception thrown by
                    // getDefaultInstance.
                    LogFactory.getLogger().exception(CLAS, "loadDefaultHandler", t);
                }
            }
        } catch (ClassNotFoundException e) {
            /* The handler class is not available; run without a default handler. */
        }
    }

    /**
     * Lets every handler fill in or replace entries of props for the alert; a null props skips all
     * handlers.
     */
    public static void resolveDynamicProperties(final BaseAlert alert,
                                                final Properties props,
                                                final ITaskContext taskContext) {
        if ((props == null) || customEventHandlers.isEmpty()) {
            return;
        }
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                handler.resolveDynamicProperties(alert, props, taskContext);
            }
        } else {
            singleHandler.resolveDynamicProperties(alert, props, taskContext);
        }
    }

    /**
     * Tells every handler that the catalog at urlString changed, passing the old and new key lists
     * through unchanged.
     */
    public static void notifyHandlerOfCatalogUpdate(final String urlString,
                                                    final ArrayList<String> oldKeys,
                                                    final ArrayList<String> newKeys) {
        if (customEventHandlers.isEmpty()) {
            return;
        }
        if (singleHandler == null) {
            Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
            int numHandlers = list.size();
            for (int i = 0; i < numHandlers; i++) {
                ICustomEventHandler handler = list.elementAt(i);
                handler.catalogUpdated(urlString, oldKeys, newKeys);
            }
        } else {
            singleHandler.catalogUpdated(urlString, oldKeys, newKeys);
        }
    }

    /**
     * Returns the first non-null list straight from inside the loop, where an empty list counts as
     * an answer; null when no handler answers.
     */
    public static ArrayList<String> getAffectedSolutions(final String affectedResource, final CommonBaseEvent cbe) {
        if (customEventHandlers.isEmpty()) {
            return null;
        }
        if (singleHandler != null) {
            return singleHandler.getAffectedSolutions(affectedResource, cbe);
        }
        Vector<ICustomEventHandler> list = (Vector<ICustomEventHandler>) customEventHandlers.clone();
        int numHandlers = list.size();
        for (int i = 0; i < numHandlers; i++) {
            ICustomEventHandler handler = list.elementAt(i);
            ArrayList<String> affectedSolutions = handler.getAffectedSolutions(affectedResource, cbe);
            if (affectedSolutions != null) {
                return affectedSolutions;
            }
        }
        return null;
    }
}
