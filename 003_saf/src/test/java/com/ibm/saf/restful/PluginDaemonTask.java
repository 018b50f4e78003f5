/*
 * Loops in 100 ms sleeps until stop() sets the volatile flag or the thread is interrupted, then
 * returns from run().
 */
package com.ibm.saf.restful;

import com.ibm.saf.coreTasks.DaemonBaseTask;

/** Test plugin's daemon task: runs until stopped. */
public class PluginDaemonTask extends DaemonBaseTask
{
	private volatile boolean stopped = false;

	public void run()
	{
		while (!stopped)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void stop()
	{
		stopped = true;
	}
}
