package com.ibm.saf.server;

import com.ibm.saf.coreTasks.IConfigTask;
import com.ibm.saf.coreTasks.IDaemonTask;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.DataStore;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts and stops the plugins' config tasks (IConfigTask.startup/shutdown) and daemon tasks
 * (IDaemonTask.start on a thread of its own, stop) by class name. Each task is registered in the
 * DataStore under its class name, and its state and times are kept for getStatus().
 */
public class TimedTaskRunner
{
	private static final String CLAS = TimedTaskRunner.class.getCanonicalName();

	/** How long stop(IDaemonTask) waits for the task's thread to end. */
	private static final long STOP_WAIT = 2000;

	private static final Hashtable<String, Hashtable<String, Object>> cfgStatus = new Hashtable<String, Hashtable<String, Object>>();
	private static final Hashtable<String, Hashtable<String, Object>> perStatus = new Hashtable<String, Hashtable<String, Object>>();

	private static void record(Hashtable<String, Hashtable<String, Object>> table, String name, String key, Object value)
	{
		synchronized (table)
		{
			Hashtable<String, Object> status = table.get(name);
			if (status == null)
			{
				status = new Hashtable<String, Object>();
				table.put(name, status);
			}
			status.put(key, value);
		}
	}

	private static Object newInstance(String className) throws Exception
	{
		return Class.forName(className, true, ClasspathExtender.getClassLoader()).newInstance();
	}

	/**
	 * Creates the config task, registers it and runs its startup().
	 * @return the result of startup(), false when the task could not be created
	 */
	public boolean startConfigTask(String className)
	{
		long start = System.currentTimeMillis();
		record(cfgStatus, className, "startTime", start);
		record(cfgStatus, className, "state", "starting");
		try
		{
			IConfigTask task = (IConfigTask) newInstance(className);
			DataStore.getInstance().getConfigTasks().put(className, task);
			boolean ok = task.startup();
			record(cfgStatus, className, "state", ok ? "started" : "failed");
			record(cfgStatus, className, "startupTime", System.currentTimeMillis() - start);
			return ok;
		}
		catch (Throwable t)
		{
			LogFactory.getLogger().exception(CLAS, "startConfigTask", t);
			record(cfgStatus, className, "state", "failed");
			record(cfgStatus, className, "message", String.valueOf(t));
		}
		return false;
	}

	/**
	 * Creates the daemon task, registers it and runs its start() on a thread of its own. A task of
	 * that name whose thread still runs is left as it is.
	 * @return true when the task runs
	 */
	public boolean startDaemonTask(final String className)
	{
		IDaemonTask old = DataStore.getInstance().getDaemonTasks().get(className);
		if (old != null && old.getThread() != null && old.getThread().isAlive())
		{
			return true;
		}
		record(perStatus, className, "startTime", System.currentTimeMillis());
		record(perStatus, className, "state", "starting");
		try
		{
			final IDaemonTask task = (IDaemonTask) newInstance(className);
			DataStore.getInstance().getDaemonTasks().put(className, task);
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						task.start();
						record(perStatus, className, "state", "ended");
					}
					catch (Throwable t)
					{
						LogFactory.getLogger().exception(CLAS, "startDaemonTask", t);
						record(perStatus, className, "state", "failed");
						record(perStatus, className, "message", String.valueOf(t));
					}
					record(perStatus, className, "stopTime", System.currentTimeMillis());
				}
			}, "perAgent." + className);
			t.setDaemon(true);
			task.setThread(t);
			record(perStatus, className, "state", "running");
			t.start();
			return true;
		}
		catch (Throwable t)
		{
			LogFactory.getLogger().exception(CLAS, "startDaemonTask", t);
			record(perStatus, className, "state", "failed");
			record(perStatus, className, "message", String.valueOf(t));
		}
		return false;
	}

	/**
	 * Runs the config task's shutdown(); the task stays registered so it can be started again.
	 */
	public boolean stop(IConfigTask task)
	{
		String name = task.getClass().getName();
		boolean ok = task.shutdown();
		record(cfgStatus, name, "state", ok ? "stopped" : "stopFailed");
		record(cfgStatus, name, "stopTime", System.currentTimeMillis());
		return ok;
	}

	/**
	 * Runs the daemon task's stop(), interrupts its thread and waits a moment for it to end.
	 */
	public boolean stop(IDaemonTask task)
	{
		String name = task.getClass().getName();
		LogFactory.getLogger().log(500, 100, CLAS, "stop", ServerResources.get().getString(ServerResources.CA_STOPPING_PER_AGENT, new String[] { name }));
		task.stop();
		Thread t = task.getThread();
		if (t != null && t != Thread.currentThread())
		{
			t.interrupt();
			try
			{
				t.join(STOP_WAIT);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		boolean ended = t == null || !t.isAlive();
		record(perStatus, name, "state", ended ? "stopped" : "stopping");
		record(perStatus, name, "stopTime", System.currentTimeMillis());
		return ended;
	}

	private static JSONObject toJSON(Hashtable<String, Hashtable<String, Object>> table) throws Exception
	{
		JSONObject jTable = new JSONObject();
		synchronized (table)
		{
			for (Map.Entry<String, Hashtable<String, Object>> e : table.entrySet())
			{
				JSONObject jTask = new JSONObject();
				for (Map.Entry<String, Object> f : e.getValue().entrySet())
				{
					jTask.put(f.getKey(), f.getValue());
				}
				jTable.put(e.getKey(), jTask);
			}
		}
		return jTable;
	}

	/**
	 * @return {"cfgTasks":{class:{state,startTime,...}}, "perTasks":{class:{...}}}
	 */
	public static JSONObject getStatus()
	{
		JSONObject jStatus = new JSONObject();
		try
		{
			jStatus.put("cfgTasks", toJSON(cfgStatus));
			jStatus.put("perTasks", toJSON(perStatus));
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "getStatus", e);
		}
		return jStatus;
	}
}
