package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.SafPlugin;
import com.ibm.saf.server.util.ServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * This class encapsulates the URI requested on a POST plus the JSON payload of the request.
 * 
 * This class turns the URIs registered by all known plugins into a tree. This allows
 * for quick location of the actions and tasks related to the fragment of the URI.
 * 
 * Uri's are broken into two parts when acted on in this class. The preamble and the
 * fragment. The preamble is the part of the URI that's in the tree of plugin preambles.
 * The fragment is the part of the URI following the preamble. For example, given the URI:
 * 
 * /projects/project1/users/user1/tasks
 * 
 * The preamble might be /projects and the fragment might be /project1/users/user1/tasks.
 * Which fragment you get depends on what Uri's are registered in the plugins.
 * 
 * The fragment is matched against the resource mappings registered for the preamble.
 * The segments of the fragment that follow the matched part form the LUID, which
 * indicates a specific resource.
 */
public class RestfulUriManager {
    /** The tree of preambles, built once from all plugins */
    protected static volatile Map<String, Node> preambles = null;
    /** The tree of preambles while it is being built, before it is published */
    private static Map<String, Node> pendingPreambles = null;
    /** The URI the user sent. */
    protected String uri = null;
    /** The 'action' we found in the data payload */
    protected String action = null;
    /** The default action - if not found in the data payload, use this */
    protected String defaultAction = null;
    /** The routing task of the matched action */
    protected String routingTask = null;
    /** The task that's invoked to handle the request */
    protected String primayTask = null;
    /** The JSON data sent in the payload on the request */
    protected JSONObject requestData = null;
    /** The part of the URI following the matched fragment */
    protected String LUID = null;
    /** The error message (if any) related to the processing */
    protected String errorMsg = "";
    /** The URI parts, if we start with a list */
    protected List<String> uriParts = null;
    /** Any tasks in addition to the primary task that need to be invoked */
    protected List<String> secondaryTasks = null;

    private static final String CLASS_NAME = RestfulUriManager.class
            .getCanonicalName();

    /**
     * TreeNode element for structure.
     * 
     */
    public class Node {

        /**
         * TreeNode object for structure.
         * 
         */
        public Node() {
            names = new HashMap<String, Node>();
            rmaps = new HashMap<String, SubNode>();
        }

        /**
         * getter. Returns the names map
         * 
         * @return returns the names map.
         */
        public Map<String, Node> getNames() {
            // Returns the live map, not a copy; changes made through it alter the shared static
            // tree.
            return names;
        }

        /**
         * Set the new names value
         * 
         * @param names A map of names to Nodes.
         */
        public void setNames(Map<String, Node> names) {
            this.names = names;
        }

        /**
         * Converts a 'Node' to JSON. Each child node and each resource mapping
         * is accumulated under its name.
         * 
         * @return a JSONObject that represents a Node.
         * @throws Exception if it happens
         */
        public JSONObject toJSON() throws Exception {
            /* Grab a json object to serialize into */
            JSONObject rvalue = new JSONObject();

            /* For each of my child names ... write them to the map */
            for (String curKey : names.keySet()) {
                /* Get the node for this path */
                Node curNode = names.get(curKey);

                // accumulate() turns a key seen twice into a JSON array. A child preamble and a
                // fragment with the same name therefore appear together under one key.
                rvalue.accumulate(curKey, curNode.toJSON());

            }

            /* Loop through the resource mappings */
            for (String curRmapKey : rmaps.keySet()) {
                /* Get the node for this path */
                SubNode curSub = rmaps.get(curRmapKey);

                rvalue.accumulate(curRmapKey, curSub.toJSON());
            }

            return rvalue;
        }

        /**
         * Puts the resource fragments into the trie <br>
         * Iterate over the ResourceMapping[s].
         * <ul>
         * <li> Tokenize pattern</li>
         * <li> array consists of list of 'nodes', build or search for sub-node</li>
         * <li> insert sub-node into trie, if not already present</li>
         * <li> add the mapping to the last sub-node</li>
         * </ul>
         * 
         * @param plugin The plugin we're inserting into the tree.
         */
        public void insertFragments(SafPlugin plugin) {
            /* Loop through the resource mappings inside this plugin */
            for (SafPlugin.ResourceMapping curMap : plugin.getResourceMappings()) {

                /* Tokenize the URI into a list of nodes */
                List<String> nodeList = new ArrayList<String>();
                // StringTokenizer skips empty parts, so "/a//b/" and "a/b" give the same path.
                // Tokens pass through SharedUtils.trimUtil here, but the request parts in parse()
                // do not.
                StringTokenizer tokens = new StringTokenizer(curMap
                        .getUriPattern(), "/");
                while (tokens.hasMoreTokens()) {
                    String fragName = SharedUtils.trimUtil(tokens.nextToken());
                    nodeList.add(fragName);
                }

                /* Work the nodes and build the structure as we go */
                Map<String, SubNode> curMap2 = rmaps;
                SubNode parentNode = null;
                for (String curToken : nodeList) {
                    /* If we have a map on target save a ref to it. */
                    SubNode curSubNode = curMap2.get(curToken);
                    /*
                     * If we COULDN'T get an existing map to sub-node, create one, add it to tree,
                     * and return it.
                     */
                    if (curSubNode == null) {
                        curSubNode = new SubNode();
                        curMap2.put(curToken, curSubNode);
                    }
                    curMap2 = curSubNode.getNames();
                    parentNode = curSubNode;
                }

                /* INSERT A RESOURCE MAPPING INTO THIS NODES */
                if (parentNode != null) {
                    parentNode.addMapping(curMap);
                }
            }
        }

        /**
         * Get the trie that represents uri fragments for this preamble.
         * 
         * @return The map of strings to subnodes.
         */
        public Map<String, SubNode> getFragmentTree() {
            return rmaps;
        }

        protected Map<String, Node> names;
        protected Map<String, SubNode> rmaps;

    }

    /**
     * SubNode element for structure.
     * 
     */
    public class SubNode {

        /**
         * Tree node for structure.
         * 
         */
        public SubNode() {
            names = new HashMap<String, SubNode>();
            actions = new HashMap<String, List<SafPlugin.Action>>();
        }

        protected Map<String, SubNode> names;
        protected HashMap<String, List<SafPlugin.Action>> actions;

        /**
         * Given a resource mapping, add its actions to the structure, logging any collisions
         * 
         * @param rmap The resource mapping.
         */
        public void addMapping(SafPlugin.ResourceMapping rmap) {

            /* How many actions total */
            List<SafPlugin.Action> rmapActions = rmap.getRestfulActions();
            
            for (SafPlugin.Action curAction : rmapActions) {

                String actionName = curAction.getName();

                // Do nothing if the action name isn't set
                if ( actionName == null || actionName.equals("") ) {
                    // Actions with a null or empty name never enter the tree and cannot be
                    // requested.
                    continue;
                }
                
                // Names are stored in lowercase, and parse() lowercases the requested action, so
                // action lookup ignores case.
                actionName = actionName.toLowerCase();
                List<SafPlugin.Action> listOfActions = actions.get(actionName);
                
                // If we didn't find a list of actions by that name, make one and add it
                // to our action map.
                if ( listOfActions == null ) {
                    listOfActions = new ArrayList<SafPlugin.Action>();
                    actions.put(actionName, listOfActions);
                }                           
                
                /*
                 * A new action whose subscription is not SECONDARY meets an existing action:
                 * it goes in front of an existing SECONDARY action, fills in missing tasks,
                 * or collides.
                 */
                if (curAction.getSubscription() != SafPlugin.Action.SUBSCRIPTION_SECONDARY
                        && listOfActions.size() > 0) {
                    // Only the head of each list is compared here. parse() takes the primary and
                    // routing task from index 0, so the order kept by this method decides which
                    // plugin handles the request.
                    SafPlugin.Action existingAction = listOfActions.get(0);
                    
                    // A new non-ONLY action displaces an existing SECONDARY head and
                    // becomes the new head. The old head moves to index 1, so its task becomes a
                    // secondary task.
                    if (existingAction.getSubscription() == SafPlugin.Action.SUBSCRIPTION_SECONDARY
                        && curAction.getSubscription() != SafPlugin.Action.SUBSCRIPTION_ONLY) {
                        listOfActions.add(0, curAction);
                    } else {
                        // It's OK to fill in a missing task or routing task
                        if (existingAction.getRoutingTask() == null
                                && curAction.getRoutingTask() != null) {
                            existingAction.setRoutingTask(curAction.getRoutingTask());
                        } else if (existingAction.getTask() == null
                                && curAction.getTask() != null) {
                            existingAction.setTask(curAction.getTask());
                        } else {
                            // On a collision the new action is dropped and the existing head stays
                            // in place; only a log entry records it.
                            String errMsg = ServerResources.get().getString(
                                    "namespaceCollision");
                            String existingJar = existingAction.getParent().getParent()
                                    .getParentJarfile();
                            String newJar = curAction.getParent().getParent()
                                    .getParentJarfile();
                            errMsg += ("uri[" + curAction.getParent().getUriPattern() + "] ");
                            errMsg += ("action[" + curAction.getName() + "] ");
                            errMsg += ("plugin[" + newJar + "] ");
                            errMsg += ("plugin[" + existingJar + "] ");
                            LogFactory
                                    .getLogger()
                                    .log(
                                            1000,
                                            300,
                                            CLASS_NAME,
                                            "addMapping", errMsg);
                        }
                    }
                } else {
                    // Reached for a SECONDARY action, or for any action while the list is empty.
                    if ( listOfActions.size() > 0 ) {
                        SafPlugin.Action existingAction = listOfActions.get(0);
                        // An ONLY head admits no more actions, so the SECONDARY action is dropped
                        // and the collision is logged.
                        if (existingAction.getSubscription() == SafPlugin.Action.SUBSCRIPTION_ONLY) {
                            String errMsg = ServerResources.get().getString(
                                    "namespaceCollision");
                            String existingJar = existingAction.getParent().getParent()
                                    .getParentJarfile();
                            String newJar = curAction.getParent().getParent()
                                    .getParentJarfile();
                            errMsg += ("uri[" + curAction.getParent().getUriPattern() + "] ");
                            errMsg += ("action[" + curAction.getName() + "] ");
                            errMsg += ("plugin[" + newJar + "] ");
                            errMsg += ("plugin[" + existingJar + "] ");
                            LogFactory
                                    .getLogger()
                                    .log(
                                            1000,
                                            300,
                                            CLASS_NAME,
                                            "addMapping", errMsg);
                        } else {
                            // Type 3 actions behind a head that isn't type 2 are appended. They
                            // add secondary tasks but never supply the primary or routing task
                            // unless they end up at index 0.
                            listOfActions.add(curAction);
                        }
                    } else {
                        listOfActions.add(curAction);
                    }
                }

            }
        }

        /**
         * SubNode.
         * 
         * @return The SubNode map.
         */
        public Map<String, SubNode> getNames() {
            return names;
        }

        /**
         * SetNames.
         * 
         * @param names The names to set.
         */
        public void setNames(Map<String, SubNode> names) {
            this.names = names;
        }

        /**
         * GetActions.
         * 
         * @param name The name of action to get.
         * @return A List of Action[s].
         */
        public List<SafPlugin.Action> getActions(String name) {
            // Returns null when no action has this name. The name must be lowercase to match.
            return actions.get(name);
        }

        /**
         * @return The JSON representation of this SubNode.
         * @exception Exception If it happens.
         */
        public JSONObject toJSON() throws Exception {
            JSONObject rvalue = new JSONObject();

            /* Loop through the child nodes */
            for (String curName : names.keySet()) {
                SubNode curSubNode = names.get(curName);

                rvalue.accumulate(curName, curSubNode.toJSON());

            }

            /* Loop through the actions inside this node */
            for (String curActionKey : actions.keySet()) {
                List<SafPlugin.Action> actionMatchers = actions.get(curActionKey);

                /* loop through all of the plugins that claim to have this action */
                for (SafPlugin.Action curAction : actionMatchers) {
                    JSONObject repAction = new JSONObject();
                    repAction.put("subscription", curAction.determineSubscriptionType(curAction.getSubscription()));
                    // Don't render things if they're null

                    if ( curAction.getTask() != null ) {
                        repAction.put("task", curAction.getTask());
                    }

                    if ( curAction.getRoutingTask() != null ) {
                        repAction.put("route", curAction.getRoutingTask());
                    }

                    // The "(action) " prefix keeps action keys apart from child fragment names.
                    // Several actions with one name become an array in list order, head first.
                    rvalue.accumulate("(action) " + curActionKey, repAction);
                }
            }

            return rvalue;
        }

    }

    /**
     * @param uri The uri of the request.
     * @param defaultAction The action to default to if the request body doesn't specify an action
     * @param request The JSON data that's in the request body.
     */
    public RestfulUriManager(String uri, String defaultAction, JSONObject request) {
        this.uri = uri;
        requestData = request;
        this.defaultAction = defaultAction;

        // Since this is static and only built once, make it
        // persist forever.
        if (preambles == null) {
            // Only the first construction builds the tree; later instances share the static map.
            init();
        }
    }

    /**
     * This constructor takes the URI already broken into its "/" separated parts.
     *
     * @param uri                The uri of the request.
     * @param defaultAction      This is the default action if the request body doesn't specify an action.
     * @param parts              The "/" separated parts of the uri.
     * @param request            This is the JSON data carried by the request.
     */
    public RestfulUriManager(String uri, String defaultAction, List<String> parts, JSONObject request) {
        this.uri = uri;
        this.requestData = request;
        this.uriParts = parts;
        this.defaultAction = defaultAction;

        // Since this is static and only built once, make it
        // persist forever.
        if (preambles == null) {
            init();
        }
    }

    /**
     * Builds the uri preamble tree if it isn't built yet, does nothing else.
     */
    public static void prime() {
        // init() is an instance method and Node needs an enclosing instance, so a throwaway
        // instance is created just to build the tree.
        new RestfulUriManager();
    }

    /**
     * Returns a JSON snapshot of the uri space, building it first if needed.
     * 
     * @return A JSON snapshot of the uri space, or null on failure.
     */
    public static JSONObject snapshot() {
        JSONObject rvalue = null;

        try {
            // Make the preambles if we aren't already.
            if (preambles == null) {
                prime();
            }

            // Trigger processing on each of the nodes
            JSONObject tempresult = new JSONObject();

            // Any exception from toJSON() makes snapshot() return null after the stack trace is
            // printed.
            for (String curKey : preambles.keySet()) {
                Node theNode = preambles.get(curKey);
                tempresult.accumulate(curKey, theNode.toJSON());
            }

            rvalue = tempresult;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rvalue;
    }

    /**
     * We make a private default constructor for handling the special case needed to prime the
     * uri preamble space.
     */
    private RestfulUriManager() {
        // Just do the preamble links
        if (preambles == null) {
            init();
        }
    }

    private synchronized void init() {
        synchronized (RestfulUriManager.class) {
        if (preambles != null) {
            return;
        }
        try {
            // The map is published after the plugins are read. If loading fails below, preambles
            // still becomes non-null, so the constructors will not call init() again. The tree then holds
            // only the plugins inserted before the failure.
            pendingPreambles = new HashMap<String, Node>();

            List<SafPlugin> plugins = ServerUtils.getPlugins();

            for (SafPlugin curPlugin : plugins) {
                /*
                 * Tasking plugins don't contribute to the preamble space.
                 */
                if (curPlugin.getType() == SafPlugin.TASKING) {
                    // Skipping the plugin here also skips its resource mappings, because those are
                    // only inserted via insertPreamble().
                    continue;
                }

                insertPreamble(curPlugin);
            }

        } catch (Throwable t ) {
            LogFactory.getLogger().exception(CLASS_NAME,
                                             "init", t);
        }
        preambles = pendingPreambles;
        }
    }

    private synchronized void insertPreamble(SafPlugin plugin) throws Exception {
        // Tokenize the URI into a list of nodes
        List<String> nodeList = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(plugin.getUriPreamble(), "/");
        while (tokens.hasMoreTokens()) {

            String fragName = SharedUtils.trimUtil(tokens.nextToken());
            nodeList.add(fragName);
        }

        // Work the nodes and build the structure as we go
        Map<String, Node> curMap = pendingPreambles;
        Node parentNode = null;
        // Plugins with the same preamble share one Node. Their resource mappings merge into one
        // fragment tree, and any clashes are settled in SubNode.addMapping().
        for (String token : nodeList) {
            // If we have a map on target save a ref to it.
            Node curSubNode = curMap.get(token);
            // If we COULDN'T get an existing map to sub-node, create one, add it to tree, and return it.
            if ( curSubNode == null ) {
                curSubNode = new Node();
                curMap.put(token, curSubNode);
            }
            curMap = curSubNode.getNames();
            parentNode = curSubNode;
        }
        
        /* INSERT A TOP LEVEL PLUGIN */
        if (parentNode != null) {
            parentNode.insertFragments(plugin);
        }
    }

    /**
     * Try to match the uri with a real resource and find its primary task.
     * 
     * @return true when we find a match, false otherwise
     */
    public boolean parse() {
        return parse(false);
    }

    /**
     * Of the list of methods provided, find a match for the list of strings provided in the map.
     * 
     * @param findRoutingTask Are we trying to find the routing task or the primary task.
     * @return true if worked, false otherwise
     */
    public boolean parse(boolean findRoutingTask) {
        StringBuffer preamble = null;
        StringBuffer fragment = null;
        List actionMatchers = null;

        boolean rvalue = false;

        try {
            // Do we need to break the Uri into pieces?
            if ( uriParts == null ) {
                // The parts are kept in uriParts, so a second parse() on the same object (routing
                // first, then primary) reuses them. Parts passed to the constructor skip this
                // step, including the query string cut.
                List<String> refill = new ArrayList<String>();
                StringTokenizer tokens = new StringTokenizer(uri, "/");
                boolean pastQuest = false;
                // Splitting stops at the first part that holds '?', keeping only the text before
                // it. For example, "/projects/p1?x=1/y" gives [projects, p1]. StringTokenizer
                // drops empty parts, so "//projects/" gives [projects], and an empty text before
                // '?' is skipped too, so "/projects/?x" also gives [projects].
                while (tokens.hasMoreTokens() && !pastQuest) {
                    String tempPart = tokens.nextToken();
                    if (tempPart.contains("?")) {
                        pastQuest = true;
                        tempPart = tempPart.substring(0, tempPart.indexOf("?"));
                        if (tempPart.length() > 0) {
                            refill.add(tempPart);
                        }
                    } else {
                        refill.add(tempPart);
                    }
                }
                uriParts = refill;
            }
            
            /*
             * Loop through the partial uri elements and compare each to a node in the uri tree.
             */
            preamble = new StringBuffer("/");
            fragment = new StringBuffer("/");
            List<String> fragmentParts = new ArrayList<String>();
            Map<String, Node> curMap = preambles;
            boolean found = false; 
            Node curSubNode = null;
            // This is a greedy walk. Each part that matches a child of the current node extends
            // the preamble. The first miss ends the preamble, and that part plus all later ones go
            // to the fragment. There is no backtracking: with preambles /a and /a/b both
            // registered, /a/b/c is always resolved under /a/b, never under /a.
            for (String curWord : uriParts) {
                // Once we've found the point where fragment begins, just add the word to the fragment parts.
                if ( found ) {
                    fragment.append(curWord).append("/");
                    fragmentParts.add(curWord);
                    continue;
                }

                // Try to find the next element in our tree.
                Node tempNode = curMap.get(curWord);
                // If we didn't find a matching node, we better keep it on the Fragment.
                if ( tempNode == null ) {
                    found = true;
                    fragment.append(curWord).append("/");
                    fragmentParts.add(curWord);
                    continue;
                }
                
                /* 
                 * If we're still processing preamble words keep looking for the match in preambles.
                 * Only then can we can switch to fragment processing.
                 */
                if ( !found ) {
                    // curSubNode ends as the deepest matched node. That may be an intermediate
                    // node with an empty fragment tree if only a longer preamble was registered
                    // through it.
                    curSubNode = tempNode;
                    curMap = curSubNode.getNames();
                    preamble.append(curWord).append("/");
                    continue;
                }
            }

            // We better have a preamble match or we have a problem.
            if (curSubNode == null) {
                // Reached when the first uri part matches no top-level preamble, or when there are
                // no parts at all.
                errorMsg = ServerResources.get().getString("noPreambleMatch");
                errorMsg += "uri[" + uri + "] ";
                rvalue = false;
                return rvalue;
            }

            // We better have a fragment match or we have a problem.
            SubNode curSub = null;
            
            Map<String, SubNode> fragMap = curSubNode.getFragmentTree();
            if (fragMap == null) {
                errorMsg = ServerResources.get().getString("noPreambleMatch");
                errorMsg += "uri[" + uri + "] ";
                rvalue = false;
                return rvalue;
            }

            // Walk the fragment tree; whatever doesn't match becomes the LUID
            StringBuffer sLuid = new StringBuffer("/");
            found = false;
            // This is the same greedy walk over the fragment tree. curSub ends as the deepest
            // matching SubNode, and the unmatched remainder becomes the LUID. Example: with
            // preamble "projects" and pattern "users", the uri /projects/users/u1/tasks gives
            // preamble "/projects/", curSub at "users" and LUID "/u1/tasks/".
            for ( String aFrag : fragmentParts ) {
                if ( found ) {
                    sLuid.append(aFrag).append("/");
                    continue;
                }

                SubNode temp = fragMap.get(aFrag);
                if ( temp != null ) {
                    curSub = temp;
                    fragMap = curSub.getNames();
                    continue;
                }
                
                // Found becomes true when we couldn't find the item.  
                found = true;
                sLuid.append(aFrag).append("/");
            }

            // We better have a subnode match or we have a problem.
            if ( curSub == null ) {
                errorMsg = ServerResources.get().getString("noFragmentMatch");
                errorMsg += "uri[" + uri + "] ";
                errorMsg += "preamble[" + preamble.toString() + "] ";
                errorMsg += "fragment[" + fragment + "] ";
                rvalue = false;
                return rvalue;
            }

            /*
             * Get the action from the requestData and find a SafPlugin that supports it.
             */
            JSONObject requestHeader = requestData.optJSONObject("comIbmSafRequestHeader");
            // optString returns "" for a missing key, which is why the checks below test for the
            // empty string as well as null.
            action = (requestHeader != null) ? requestHeader.optString("action") : null;
            // Default to the user passed action.
            if ((action == null) || action.equals("")) {
                action = defaultAction;
            }
            if ( action == null || action.equals("") ) {
                errorMsg = ServerResources.get().getString("noActionPost");
                errorMsg += "uri[" + uri + "] ";
                errorMsg += "preamble[" + preamble.toString() + "] ";
                errorMsg += "fragment[" + fragment + "] ";
                rvalue = false;
                return rvalue;
            }

            // Actions are looked up only on the deepest matched SubNode. A shallower node that has
            // the action is not tried.
            actionMatchers = curSub.getActions(action.toLowerCase());

            if ( actionMatchers == null || actionMatchers.size() < 1 ) {
                errorMsg = ServerResources.get().getString("noAction");
                errorMsg += "uri[" + uri + "] ";
                errorMsg += "preamble[" + preamble.toString() + "] ";
                errorMsg += "fragment[" + fragment + "] ";
                errorMsg += "action[" + action + "] ";
                rvalue = false;
                return rvalue;
            }
            
            // stash away the action.
            if (findRoutingTask) {
                // Get the routing task from the action.
                SafPlugin.Action act = (SafPlugin.Action) actionMatchers.get(0);
                routingTask = act.getRoutingTask();
                if ( routingTask == null || routingTask.equals("") ) {
                    errorMsg = ServerResources.get().getString("noAction");
                    errorMsg += "route[" + findRoutingTask + "] ";
                    errorMsg += "uri[" + uri + "] ";
                    errorMsg += "preamble[" + preamble.toString() + "] ";
                    errorMsg += "fragment[" + fragment + "] ";
                    errorMsg += "action[" + action + "] ";
                    rvalue = false;
                    return rvalue;
                }
            } else {
                // Get the target task for the primary plugin
                SafPlugin.Action act = (SafPlugin.Action) actionMatchers.get(0);
                primayTask = act.getTask();
                if ( primayTask == null || primayTask.equals("") ) {
                    errorMsg = ServerResources.get().getString("noAction");
                    errorMsg += "route[" + findRoutingTask + "] ";
                    errorMsg += "uri[" + uri + "] ";
                    errorMsg += "preamble[" + preamble.toString() + "] ";
                    errorMsg += "fragment[" + fragment + "] ";
                    errorMsg += "action[" + action + "] ";
                    rvalue = false;
                    return rvalue;
                }

                /* Ok loop through the matchers and add their tasks to the list of secondaries */
                secondaryTasks = new ArrayList<String>();
                // Every other action's non-null task becomes a secondary task. Actions are
                // compared by identity, so a second action carrying the same task string as the
                // head still adds it.
                for (SafPlugin.Action curMatch : (List<SafPlugin.Action>) actionMatchers) {
                    String curTask = curMatch.getTask();
                    if ( curTask != null && curMatch != act) {
                        secondaryTasks.add(curTask);
                    }
                }
            }
            
            // stash the luid for later possible use.
            LUID = sLuid.toString();
            if ( LUID == null || LUID.equals("") ) {
                LUID = "/";
            }
            if ( !LUID.startsWith("/") ) {
                LUID = "/" + LUID;
            }
            if ( !LUID.endsWith("/") ) {
                LUID = LUID + "/";
            }

            // We have completed processing successfully.            
            rvalue = true;
            
        } catch (Throwable t) {
        	LogFactory.getLogger().exception(CLASS_NAME,
                                             "parse", t);
            rvalue = false;
        }

        return rvalue;
    }

    /**
     * Get the action for this request.
     * 
     * @return The action.
     */
    public String getAction() {
        return action;
    }

    /**
     * Set the action for this request.
     * 
     * @param action The action to set.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The LUID for this object.
     * 
     * @return The LUID this is parsed from the end of the uri.
     */
    public String getLUID() {
        return LUID;
    }
    
    /**
     * Set the LUID this is parsed from the end of the uri.
     * 
     * @param luid The luid to set.
     */
    public void setLUID(String luid) {
        LUID = luid;
    }

    /**
     * The task that we should proxy the request to.
     * 
     * @return The task this request should be sent to.
     */
    public String getPrimaryTask() {
        return primayTask;
    }

    /**
     * Change the primary task associated with this request.
     * 
     * @param task The new task for this mapping.
     */
    public void setPrimaryTask(String task) {
        this.primayTask = task;
    }

    /**
     * Get the routing task.
     * 
     * @return The routing task name.
     */
    public String getRoutingTask() {
        return routingTask;
    }

    /**
     * Change the routing task associated with this request.
     * 
     * @param task The new task for this mapping.
     */
    public void setRoutingTask(String task) {
        this.routingTask = task;
    }

    /**
     * @return the URI that the user is using for this request
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri The new URI.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @return any error messages
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Getter. Get the secondary tasks.
     * 
     * @return A list of all secondary tasks.
     */
    public List<String> getSecondaryTasks() {
        return secondaryTasks;
    }

    /**
     * Setter. Set the secondary tasks.
     * 
     * @param tasks The list of secondary tasks this mapping comes with.
     */
    public void setSecondaryTasks(List<String> tasks) {
        this.secondaryTasks = tasks;
    }

}
