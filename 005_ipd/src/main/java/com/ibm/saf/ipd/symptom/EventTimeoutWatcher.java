package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.ConfigureMonitoringTask;
import com.ibm.saf.ipd.ProcessEventTask;
import com.ibm.saf.server.external.LogFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Class that kicks off any time an event that's part of an alert scenario comes in.  
 * This just contains an interruptable sleep in a thread, and if it get interrupted, 
 * the sleep ends.  If the sleep completes without being interrupted, then it reports
 * the alert as timed out.
 */
public class EventTimeoutWatcher extends Thread
{
	public static final String copyright0 = "Licensed Materials - Property of Example Corp";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright Example Corporation 2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private Alert alert = null;
	private volatile boolean wakeup = false;
	private long timeoutTimestamp = 0;
	private long adder = 0;
	private static final String CLAS = EventTimeoutWatcher.class.getCanonicalName();

	public EventTimeoutWatcher(Alert inAlert)
	{
		super();
		setAlert(inAlert);
		// The timeout is treated as minutes: a timeout of 5 gives 5 * 1000 * 60 = 300000 ms after
		// the earliest occurrence.
		timeoutTimestamp = (inAlert.getTimeout() * 1000 * 60);
		timeoutTimestamp += inAlert.getEarliestOccurrence();
		
		List resources = inAlert.getAffectedResources();
		if ( null != resources && !resources.isEmpty())
		{
			if ( resources.size() == 1 )
        	{
				adder = ConfigureMonitoringTask.getInterval((String)resources.get(0));
        	}
			else
			{
				// With several resources the padding is the longest interval among them. For
				// example, intervals 30000 and 60000 give an adder of 60000.
				Iterator iter = resources.iterator();
				adder = 0;
				while ( iter.hasNext())
				{
					String resourceName = (String)iter.next();
					long interval = ConfigureMonitoringTask.getInterval(resourceName);
					adder = Math.max(adder, interval);
				}
			}
			
        	// The adder is kept so that wakeup can subtract it again to recover the unpadded
        	// window.
        	timeoutTimestamp += adder;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{		
		while ( true )
		{
			if ( true == wakeup )
			{
				// Woken before the first check, so the alert is not timed out.
				break;
			}
			if ( false == wakeup )
			{
				long sleepTime = timeoutTimestamp - System.currentTimeMillis();
				// If the deadline has already passed, the timeout is reported at once without
				// sleeping.
				if ( sleepTime > 0 )
				{ 
					try
					{
						sleep(sleepTime);
					} catch (InterruptedException e)
					{
						// Fall through to the wakeup check.
					}
					if ( true == wakeup )
					{
						// SLEEP GOT INTERRUPTED CLEARLY.
						break;
					}
					// Woke up early without a wakeup request: sleep for the remaining time.
					continue;
				}
			}
			// IF WE GET HERE WITHOUT BREAKING, THEN THE EVENT TIMEOUT ACTIVITIES SHOULD KICK OFF:  EVENT PROCESSING FOR TIMEOUT			
			ProcessEventTask.eventTimedOut(alert);
			break;		
		}
	}
	
	public Alert getAlert()
	{
		return alert;
	}
	/**
	 * @param alert The alert to set.
	 */
	public void setAlert(Alert alert)
	{
		this.alert = alert;
	}

	/**
	 * @param inNewEventTimestamp
	 * 
	 * Stops this watcher and tells you if the event can be successfully added to this "wakeup".
	 * 
	 * @return true if successful, false if not successful
	 */
	public boolean wakeup(long inNewEventTimestamp)
	{
		// The flag is set before interrupting so that run sees it after the InterruptedException
		// and exits without reporting a timeout.
		wakeup = true;
		interrupt();
		// here, we'll determine if this event falls within this watcher's timeout window
		// (the timeout without the monitoring interval padding).
		long realStop = timeoutTimestamp - adder;
		// An event stamped exactly at the end of the window still counts as inside it.
		if ( realStop < inNewEventTimestamp )
		{
			// The new event came after this watcher's timeout window.
			return false;			
		}
		else
		{
			LogFactory.getLogger().log(500, 100, CLAS, "wakeup", alert.toString());
			return true;
		}
	}

}
