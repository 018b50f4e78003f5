package com.ibm.saf.coreTasks;

/**
 * Defines the interface for a task to run in it's own thread
 */
public interface IDaemonTask 
{
	/**
	 * Stop this task. If a snap has a member of this type, at start snap
	 * should invoke start method in a new thread, and at stop snap should
	 * invoke the stop method or interrupt the thread. 
	 */
	public void stop();

	/**
	 * This method's implementation may be run in a new thread, or in the 
	 * same thread as the caller, as the implementation requires. It is
	 * assumed that the implementation has class level members that can 
	 * be initialized here and will maintain internal state to know if it 
	 * has been "stopped".
	 */
	public void start();
	
	/**
	 * Return thread for this persistent process.
	 * 
	 * @return thread instance for this task.
	 */
	public Thread getThread();
	
	/**
	 * Provide a thread instance for this task which wants to manage 
	 * itself asynchronously from the server. 
	 *    
	 * @param t thread which this task runs in... 
	 */
	public void setThread(Thread t);
}
