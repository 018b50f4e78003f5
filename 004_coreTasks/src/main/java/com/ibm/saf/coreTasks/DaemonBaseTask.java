package com.ibm.saf.coreTasks;

/**
 * Base class for a task that may run in its own thread
 */
public class DaemonBaseTask extends BaseAgent implements Runnable, IDaemonTask
{
    private static final String CLAS = DaemonBaseTask.class.getCanonicalName();

	/**
	 * Null until setThread is called. getThread returns whatever was last set.
	 */
	private Thread t;
	
	/**
	 * 
	 */
	public DaemonBaseTask() 
	{
		super();
		t = null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.saf.coreTasks.IDaemonTask#stop()
	 */
	public void stop() 
	{
		// default okay
	}

	/**
	 * Delegates to the respective run method
	 */
	public void start() 
	{
		// This runs on the caller's thread. To run asynchronously, a caller must start it in its
		// own Thread and may record that thread with setThread.
		run();
	}

	/**
	 * 
	 */
	public void run() 
	{
		// default okay
	}
	
	/**
	 * Return thread for this persistent process.
	 * 
	 * @return thread instance for this task.
	 */
	public Thread getThread()
	{
		return t;
	}
	
	/**
	 * Provide a thread instance for this task which wants to manage 
	 * itself asynchronously from the server. 
	 *    
	 * @param t thread which this task runs in... 
	 */
	public void setThread(Thread t)
	{
		this.t = t;
	}
}
