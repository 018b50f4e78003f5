package com.ibm.saf.server.util;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.IJSONType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Reads the parsed plugin descriptor lazily. Each getter parses its part of the data on the first
 * call and caches the result in a field, so later changes to the JSON object are not seen by
 * getters that have already run.
 */
public class SafPlugin
{
   //===================== public constants =====================
   public static final int NOT_SET = 0;
   public static final int TASKING = 1;
   public static final int RESTFUL = 2;


   //===================== public classes =====================
   /**
    * Represents an action (or task) that this agent/task is responsible for.
    */
   public class Action
   {
      /**
       * 0 means not set. The constructor never leaves an action at 0, since it falls back to
       * SUBSCRIPTION_ONLY.
       */
      public static final int SUBSCRIPTION_NOTSET = 0;
      public static final int SUBSCRIPTION_PRIMARY = 1;
      public static final int SUBSCRIPTION_ONLY = 2;
      public static final int SUBSCRIPTION_SECONDARY = 3;

      protected String name;                               //holds the action name
      protected int    subscription;                       //holds the level of subscription for this action. default is 'ONLY'
      protected String task;                               //holds the agent/task that performs this action.
      protected String routingTask;                        //holds the routing agent/task of the task/app that performs this action.
      protected ResourceMapping parent;                    //parent resource mapping that contains this action


      //================== local methods ================
      /**
       * Takes the passed in string and determines what subscription type it is.  If the type is not recognized, SUBSCRIPTION_NOTSET is returned.
       * The callers then fall back to '2', where the action is the only task being considered for this action.
       */
      private int determinSubscriptionType(String sType)
      {
         // 0 is SUBSCRIPTION_NOTSET, returned for null, empty or unrecognised text. Matching
         // ignores case, so "Primary" and "PRIMARY" both give SUBSCRIPTION_PRIMARY.
         int iType = SUBSCRIPTION_NOTSET;     //default
         if( (sType != null) && (!sType.equals("")))
         {
            if(sType.equalsIgnoreCase("primary"))          { iType = SUBSCRIPTION_PRIMARY; }
            else if(sType.equalsIgnoreCase("secondary"))   { iType = SUBSCRIPTION_SECONDARY; }
            else if(sType.equalsIgnoreCase("only"))        { iType = SUBSCRIPTION_ONLY; }
         }
         return iType;
      }


      //================== constructor ===================
      public Action(IJSONType data,
                    String task,                           //if this is a Tasking Plugin, use the default task unless overidden for the action.
                    String routingTask,                    //the default routing agent id.  Can be null.
                    ResourceMapping parent,                //parent object
                    String defaultSubscription)            //used when the action itself doesn't set a subscription; falls back to 'ONLY'
      {
         this.name = null;
         this.subscription = SUBSCRIPTION_NOTSET;
         this.task = null;        //this is the task associated with this action.  Can be overriden for the action if provided
         this.routingTask = null;
         this.parent = null;

         this.task = task;
         this.parent = parent;
         this.routingTask = routingTask;


         //type 3 marks a plain JSON string
         if(data.getJSONType() == 3)
         {
            this.name = ((JSONString)data).get();
            // A bare string action carries no subscription of its own, so only the default from
            // its restful-task entry applies. An unrecognised or absent default falls back to
            // ONLY.
            this.subscription = determinSubscriptionType(defaultSubscription);
            if(this.subscription == SUBSCRIPTION_NOTSET) this.subscription = SUBSCRIPTION_ONLY; //default if not set
         }
         else
         {
            JSONObject o = (JSONObject)data;
            this.name = o.optString("_reserved_content");
            String sType = o.optString("subscription");
            // Precedence is the action's own subscription, then the entry's default, then ONLY. An
            // unrecognised value such as "backup" counts as not set and falls through to the next
            // level.
            this.subscription = determinSubscriptionType(sType);
            if(this.subscription == SUBSCRIPTION_NOTSET)
            {
               //maybe the passed in action set this as the default subscription
               this.subscription = determinSubscriptionType(defaultSubscription);
               if(this.subscription == SUBSCRIPTION_NOTSET) this.subscription = SUBSCRIPTION_ONLY;  //default if not set
            }
         }
      }


      //================== public methods ================
      public String determineSubscriptionType(int i)
      {
         // Maps a subscription constant back to its text, the reverse of determinSubscriptionType.
         String s = null;
         switch(i)
         {
            case SUBSCRIPTION_PRIMARY:{ s = "primary";      break;}
            case SUBSCRIPTION_SECONDARY:{ s = "secondary";  break;}
            case SUBSCRIPTION_ONLY:{ s = "only";            break;}
            // Any value outside 0..3 falls through to the NOTSET case and reads as "no set".
            default:
            case SUBSCRIPTION_NOTSET:{ s = "no set";        break;}
         }
         return s;
      }

      public String getName()                   { return name; }
      public int    getSubscription()           { return subscription; }
      public void   setTask(String s)           { this.task = s; }
      public void   setRoutingTask(String s)    { this.routingTask = s; }
      public String getTask()                   { return task; }
      public String getRoutingTask()            { return routingTask; }
      public ResourceMapping getParent()        { return parent; }
   }


   /**
    * This class contains an individual resource mapping section, that tells SAF how to map a URI pattern to a RESTful task.
    */
   public class ResourceMapping
   {
      protected String      uriPattern;
      protected List<Action>localActions;
      protected JSONObject  data;
      protected SafPlugin      parent;

      /**
       * Only stores the JSON. The pattern and actions are parsed on first request.
       */
      public ResourceMapping(JSONObject data, SafPlugin parent)
      {
         this.uriPattern = null;
         this.localActions = null;
         this.data = null;
         this.parent = null;

         this.data = data;
         this.parent = parent;
      }

      /**
       * Normalised once and cached: backslashes become slashes, and a leading and trailing slash
       * are ensured. For example "api\items" gives "/api/items/", and an empty pattern gives "/".
       * If reading fails, null is returned and nothing is cached, so the next call tries again.
       */
      public String getUriPattern()
      {
         try
         {
            if(this.uriPattern != null) return this.uriPattern;
            this.uriPattern = data.getString("uri-pattern");
            this.uriPattern = this.uriPattern.replace('\\', '/');
            if(!this.uriPattern.startsWith("/"))  this.uriPattern = "/" + this.uriPattern;
            if(!this.uriPattern.endsWith("/"))    this.uriPattern = this.uriPattern + "/";
                  return this.uriPattern;
         }
         catch(org.json.JSONException e)                { }
         catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getPersistentAgents", t);       }
         return this.uriPattern;
      }

      @SuppressWarnings("null")
      public List<Action> getRestfulActions()
      {
         JSONObject o;
         try
         {
            // The list is assigned before parsing. A JSONException part way through leaves the
            // actions read so far cached and returned on every later call. After any other failure
            // this call returns null, but later calls return the partial list.
            if(this.localActions != null) return this.localActions;
            this.localActions = new ArrayList<Action>();
            JSONArray agents = data.getJSONArray("restful-task");
            if( (agents == null) || (agents.length() < 1) ) return this.localActions;
            for(int ii = 0; ii < agents.length(); ii++)
            {
               o = agents.getJSONObject(ii);
               String defaultSubscription = o.optString("subscription");  //might be null
               JSONArray actions = o.getJSONArray("action");
               String sDefaultTask = o.optString("task", null);
               String sDefaultRoutingTask = o.optString("route", null);
               for(int iii = 0; iii < actions.length(); iii++)
               {
                  // Each restful-task entry supplies the default task, route and subscription for
                  // all of its actions. Actions keep the order of the entries and of their arrays.
                  Action thisAction = new Action(actions.get(iii), sDefaultTask, sDefaultRoutingTask, this, defaultSubscription);
                  this.localActions.add(thisAction);
               }
            }
            return this.localActions;
         }
         catch(org.json.JSONException e)                { }
         catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getRestfulActions", t);         return null;   }
         return this.localActions;
      }

      public SafPlugin getParent()        { return this.parent; }
   }

   //===================== fields =====================
   private static final String CLAS = SafPlugin.class.getCanonicalName();

   protected JSONObject     data;             //contains contents of the parsed xml resource
   protected HashMap<String, String> taskMappings;
   protected List<String>   configAgents;     //holds agents that need to be configured.
   protected List<String>   persistenAgents;  //holds agents that are persistent (or long running).
   protected List<ResourceMapping> resourceMappings;
   protected String         workerThreadInfo; //holds the worker thread name, and the min and max that's allowed
   protected String         preamble;         //uri preamble to filter out when received a RESTful request.
   protected List<File>     jars;
   protected String         parentJarfile;    //jarfile that the SafPlugin.xml is coming from.
   protected int            type;             //holds the type of this plugin, either TASKING, RESTFUL, or NOT_SET


   //===================== methods =====================
   public SafPlugin(JSONObject data)         { this.data = data; }
   public SafPlugin(JSONObject data, String jarfile)
   {
      // The jarfile is only stored and handed back by getParentJarfile.
      this.parentJarfile = jarfile;
      this.data = data;
   }

   public JSONObject getData()               { return this.data;            }



   /**
    * The plugin type can either be of type Tasking or Restful.  If type is not specified, a default of 'tasking' is used.
    */
   public int getType()
   {
      try
      {
         // NOT_SET is 0, the field's initial value, so the lookup runs until a type has been
         // stored.
         if(this.type != NOT_SET) return this.type;
         // Set before reading, so a missing or unreadable type leaves TASKING cached. Only
         // "restful", ignoring case after trimUtil, selects RESTFUL.
         this.type = TASKING;
         JSONObject o = data.getJSONObject("plugin");
         String sType = SharedUtils.trimUtil(o.getString("type"));
         if(sType.equalsIgnoreCase("restful"))
         {
            this.type = RESTFUL;
            return this.type;
         }
         return this.type;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getUriPreamble", t);                   }
      return this.type;
   }


   public String getUriPreamble()
   {
      try
      {
         // Unlike the other getters, nothing is cached on failure, so each call retries and falls
         // back to "/ibm/saf/".
         if(this.preamble != null) return this.preamble;
         JSONObject o = data.getJSONObject("plugin");
         this.preamble = SharedUtils.trimUtil(o.getString("uri-preamble"));
         // Normalised the same way as a resource URI pattern, e.g. "ibm\saf" becomes "/ibm/saf/".
         this.preamble = this.preamble.replace('\\', '/');
         if(!this.preamble.startsWith("/"))  this.preamble = "/" + this.preamble;
         if(!this.preamble.endsWith("/"))    this.preamble = this.preamble + "/";
         return this.preamble;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getUriPreamble", t);                   }
      return "/ibm/saf/";
   }

   public List<File> getLibs()
   {
      JSONObject o;
      try
      {
         if(this.jars != null) return this.jars;
         // As with the other list getters, the list is cached before parsing. A JSONException
         // leaves whatever was read so far as the lasting result, while another exception returns
         // null for this call only.
         this.jars = new ArrayList<File>();
         o = data.getJSONObject("plugin");
         if(o == null) return this.jars;
         o = o.getJSONObject("runtime-settings");
         if(o == null) return this.jars;
         JSONArray libs = o.getJSONArray("external-library");
         if( (libs == null) || (libs.length() < 1)) return this.jars;
         for(int ii = 0; ii < libs.length(); ii++)
         {
            String key = SharedUtils.trimUtil(libs.getString(ii));
            // Blank entries are skipped.
            if( (key == null) || (key.equals("")))  continue;
            File f = new File(key);
            // Paths that do not exist are logged and skipped, so the list holds only existing
            // files. A relative path is resolved against the process's working directory.
            if(f.exists()==true)
            {
               this.jars.add(f);
            }
            else
            {
               LogFactory.getLogger().log(900,
                                          200,
                                          CLAS, "getJars",
                                          "SafPlugin.xml has a dependency on a missing external library: " + key);
            }
         }
         return this.jars;
      }
      catch(org.json.JSONException e)                { }
      catch(Exception e)                             { LogFactory.getLogger().exception(CLAS, "getJars", e); return null;   }
      return this.jars;
   }


   /**
    * This method specifies the other tasks or applications that the current task knows how to delegate work to.  Not all plugins will
    * have something listed here, so this can return empty, or null.  Each mapping pairs a key with the task that work for that key is sent to.
    */
   public Map<String, String> getTaskMappings()
   {
      JSONObject o;
      try
      {
         if(this.taskMappings != null) return this.taskMappings;
         // Cached before parsing, so a JSONException keeps the pairs read so far as the result for
         // all later calls.
         this.taskMappings = new HashMap<String, String>();
         o = data.getJSONObject("plugin");
         if(o == null) return this.taskMappings;
         JSONArray mappings = o.getJSONArray("task-mapping");
         if( (mappings == null) || (mappings.length() < 1)) return this.taskMappings;
         for(int ii = 0; ii < mappings.length(); ii++)
         {
            String key = SharedUtils.trimUtil(mappings.getJSONObject(ii).getString("key"));
            String task = SharedUtils.trimUtil(mappings.getJSONObject(ii).getString("task"));
            // A key listed twice keeps the task of its last occurrence.
            this.taskMappings.put(key, task);
         }
         return this.taskMappings;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getUriPreamble", t);      return null; }
      return this.taskMappings;
   }


   public List<String> getConfigTasks()
   {
      JSONObject o;
      try
      {
         if(this.configAgents != null) return this.configAgents;
         this.configAgents = new ArrayList<String>();
         o = data.getJSONObject("plugin");
         if(o == null) return this.configAgents;
         o = o.getJSONObject("runtime-settings");
         if(o == null) return this.configAgents;
         JSONArray agents = o.getJSONArray("config-agent");
         if( (agents == null) || (agents.length() < 1)) return this.configAgents;

         for(int ii = 0; ii < agents.length(); ii++)
         {
            String key = SharedUtils.trimUtil(agents.getString(ii));
            // Blank names are skipped, and duplicates are kept in listed order.
            if( (key == null) || (key.equals("")))  continue;
            else                                    configAgents.add(key);
         }
         return this.configAgents;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getConfigAgents", t);      return null; }
      return this.configAgents;
   }


   public List<String> getPersistentTasks()
   {
      JSONObject o;
      try
      {
         if(this.persistenAgents != null) return this.persistenAgents;
         this.persistenAgents = new ArrayList<String>();
         o = data.getJSONObject("plugin");
         if(o == null) return this.persistenAgents;
         o = o.getJSONObject("runtime-settings");
         if(o == null) return this.persistenAgents;
         JSONArray agents = o.getJSONArray("persistent-agent");
         if( (agents == null) || (agents.length() < 1)) return this.persistenAgents;

         for(int ii = 0; ii < agents.length(); ii++)
         {
            String key = SharedUtils.trimUtil(agents.getString(ii));
            // Blank names are skipped, and duplicates are kept in listed order.
            if( (key == null) || (key.equals("")))  continue;
            else                                    persistenAgents.add(key);
         }
         return this.persistenAgents;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getPersistentAgents", t);      return null; }
      return this.persistenAgents;
   }


   public String getWorkerThreadData()
   {
      JSONObject o, oo;
      try
      {
         if(this.workerThreadInfo != null) return this.workerThreadInfo;
         // Set to "" first, so a missing plugin, runtime-settings or worker-thread section caches
         // an empty result.
         this.workerThreadInfo = "";
         o = data.getJSONObject("plugin");
         if(o == null) return this.workerThreadInfo;
         o = o.getJSONObject("runtime-settings");
         if(o == null) return this.workerThreadInfo;
         oo = o.getJSONObject("worker-thread");
         if(oo == null) return this.workerThreadInfo;
         // The result reads "name,min,max", e.g. "pool,2,8". If min or max cannot be read, the
         // value built so far, such as "pool", stays cached.
         this.workerThreadInfo = SharedUtils.trimUtil(oo.getString("thread-name"));
         this.workerThreadInfo = this.workerThreadInfo + "," + SharedUtils.trimUtil(oo.getString("min"));
         this.workerThreadInfo = this.workerThreadInfo + "," + SharedUtils.trimUtil(oo.getString("max"));
         return this.workerThreadInfo;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getPersistentAgents", t);              }
      return this.workerThreadInfo;
   }


   public List<ResourceMapping> getResourceMappings()
   {
      JSONObject o;
      try
      {
         if(this.resourceMappings != null) return this.resourceMappings;
         this.resourceMappings = new ArrayList<ResourceMapping>();
         o = data.getJSONObject("plugin");
         if(o == null) return this.resourceMappings;
         JSONArray mappings = o.getJSONArray("resource-mapping");
         if( (mappings == null) || (mappings.length() < 1)) return this.resourceMappings;
         for(int ii = 0; ii < mappings.length(); ii++)
         {
            // Each mapping only wraps its JSON object. Its URI pattern and actions are parsed
            // lazily by ResourceMapping.
            ResourceMapping thisMapping = new ResourceMapping(mappings.getJSONObject(ii), this);
            this.resourceMappings.add(thisMapping);
         }
         return this.resourceMappings;
      }
      catch(org.json.JSONException e)                { }
      catch(Throwable t)                             { LogFactory.getLogger().exception(CLAS, "getUriPreamble", t);      return null; }
      return this.resourceMappings;
   }


   public String getParentJarfile()
   {
      return this.parentJarfile;
   }
}
