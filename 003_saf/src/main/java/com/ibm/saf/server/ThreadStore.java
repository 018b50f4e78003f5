package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.SafPlugin;
import com.ibm.saf.server.util.ServerUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pools of WorkerThreads, one per thread name. The pools come from the plugins' worker-thread
 * settings ("name,min,max"); the "generic" pool always exists and takes every unknown name.
 * A ThreadStackScrubber halves the idle threads of each pool every five minutes.
 */
public class ThreadStore
{
	private static final String CLAS = ThreadStore.class.getCanonicalName();

	private static final String GENERIC = "generic";

	/** generic pool when no plugin sets one */
	private static final int DEFAULT_MIN = 2;
	private static final int DEFAULT_MAX = 50;

	private static ThreadStore singleton = null;

	/** idle (checked in) threads per pool */
	private Hashtable<String, Stack<WorkerThread>> stacks = new Hashtable<String, Stack<WorkerThread>>();
	/** {min, max} per pool */
	private Hashtable<String, int[]> limits = new Hashtable<String, int[]>();
	/** pool of every live thread */
	private Hashtable<WorkerThread, String> owners = new Hashtable<WorkerThread, String>();

	private ThreadStackScrubber scrubber;
	private boolean destroyed = false;

	public static synchronized ThreadStore getInstance()
	{
		if (singleton == null)
		{
			singleton = new ThreadStore();
		}
		return singleton;
	}

	private ThreadStore()
	{
		WorkerThread.setThreadGroup(new ThreadGroup("saf.workers"));
		List<SafPlugin> plugins = ServerUtils.getPlugins();
		for (SafPlugin plugin : plugins)
		{
			String data = plugin.getWorkerThreadData();
			StringTokenizer st = new StringTokenizer(data == null ? "" : data, ",");
			try
			{
				if (st.countTokens() == 3)
				{
					String name = SharedUtils.trimUtil(st.nextToken());
					int min = Integer.parseInt(SharedUtils.trimUtil(st.nextToken()));
					int max = Integer.parseInt(SharedUtils.trimUtil(st.nextToken()));
					int[] old = limits.get(name);
					// several plugins naming one pool: the larger settings win
					if (old != null)
					{
						min = Math.max(min, old[0]);
						max = Math.max(max, old[1]);
					}
					limits.put(name, new int[] { min, Math.max(max, 1) });
				}
			}
			catch (NumberFormatException e)
			{
				LogFactory.getLogger().exception(CLAS, "ThreadStore", e);
			}
		}
		if (!limits.containsKey(GENERIC))
		{
			limits.put(GENERIC, new int[] { DEFAULT_MIN, DEFAULT_MAX });
		}
		for (String name : limits.keySet())
		{
			Stack<WorkerThread> stack = new Stack<WorkerThread>();
			stacks.put(name, stack);
			for (int i = 0; i < limits.get(name)[0]; i++)
			{
				WorkerThread t = createThread(name);
				t.setCheckedin(true);
				stack.push(t);
			}
		}

		scrubber = new ThreadStackScrubber(this);
		Thread scrubberThread = new Thread(scrubber, "saf.threadStackScrubber");
		scrubberThread.setDaemon(true);
		scrubberThread.start();
	}

	private WorkerThread createThread(String pool)
	{
		WorkerThread t = new WorkerThread();
		t.setDaemon(true);
		owners.put(t, pool);
		t.start();
		return t;
	}

	/**
	 * Hands out an idle thread of the named pool (unknown names use "generic"), creating one while
	 * the pool is below its maximum.
	 * @return a started WorkerThread waiting for startRunnable, or null when the pool is exhausted
	 */
	public synchronized WorkerThread checkoutThread(String poolName)
	{
		if (destroyed) return null;
		String pool = (poolName != null && limits.containsKey(poolName)) ? poolName : GENERIC;
		Stack<WorkerThread> stack = stacks.get(pool);
		WorkerThread t = null;
		while (t == null && !stack.isEmpty())
		{
			t = stack.pop();
			if (!t.isAlive())
			{
				owners.remove(t);
				t = null;
			}
		}
		if (t == null)
		{
			if (countThreads(pool) >= limits.get(pool)[1])
			{
				LogFactory.getLogger().log(900, 300, CLAS, "checkoutThread", "No free thread in pool " + pool);
				return null;
			}
			t = createThread(pool);
		}
		t.setCheckedin(false);
		return t;
	}

	/**
	 * Takes a thread back after its runnable ended. Threads the store does not know (or a
	 * destroyed store) are ended.
	 */
	public synchronized void checkinThread(WorkerThread t)
	{
		String pool = owners.get(t);
		if (destroyed || pool == null)
		{
			t.cleanup();
			return;
		}
		if (t.isCheckedIn()) return;
		t.setCheckedin(true);
		stacks.get(pool).push(t);
	}

	/**
	 * @return the idle threads per pool
	 */
	public Hashtable<String, Stack<WorkerThread>> getStacks()
	{
		return stacks;
	}

	/**
	 * Ends the oldest idle threads of a pool until n (but never fewer than the pool's minimum) stay.
	 */
	public synchronized void prune(String pool, int n)
	{
		Stack<WorkerThread> stack = stacks.get(pool);
		if (stack == null) return;
		int keep = Math.max(n, limits.get(pool)[0]);
		while (stack.size() > keep)
		{
			WorkerThread t = stack.remove(0);
			owners.remove(t);
			t.cleanup();
		}
	}

	/**
	 * Stops the scrubber and ends every thread of the store.
	 */
	public void destroy()
	{
		scrubber.stop();
		synchronized (this)
		{
			destroyed = true;
			for (WorkerThread t : new ArrayList<WorkerThread>(owners.keySet()))
			{
				t.cleanup();
			}
			owners.clear();
			stacks.clear();
			synchronized (ThreadStore.class)
			{
				if (singleton == this) singleton = null;
			}
		}
	}

	private int countThreads(String pool)
	{
		int n = 0;
		for (String p : owners.values())
		{
			if (p.equals(pool)) n++;
		}
		return n;
	}

	/**
	 * @return {"pools":{name:{min,max,threads,idle}}, "threads":[{name,pool,stage,checkedIn}]}
	 */
	public synchronized JSONObject snapShot() throws Exception
	{
		JSONObject jData = new JSONObject();
		JSONObject jPools = new JSONObject();
		for (String pool : limits.keySet())
		{
			JSONObject jPool = new JSONObject();
			jPool.put("min", limits.get(pool)[0]);
			jPool.put("max", limits.get(pool)[1]);
			jPool.put("threads", countThreads(pool));
			Stack<WorkerThread> stack = stacks.get(pool);
			jPool.put("idle", stack == null ? 0 : stack.size());
			jPools.put(pool, jPool);
		}
		jData.put("pools", jPools);
		JSONArray jThreads = new JSONArray();
		for (WorkerThread t : owners.keySet())
		{
			JSONObject jThread = new JSONObject();
			jThread.put("name", t.getName());
			jThread.put("pool", owners.get(t));
			jThread.put("stage", t.getStage());
			jThread.put("checkedIn", t.isCheckedIn());
			jThreads.put(jThread);
		}
		jData.put("threads", jThreads);
		return jData;
	}
}
