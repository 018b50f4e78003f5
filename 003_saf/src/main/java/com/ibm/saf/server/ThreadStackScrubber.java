package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;

import java.util.Enumeration;
import java.util.Stack;

/**
 * Runnable that wakes every TIMEOUT ms and halves each stack in the ThreadStore, until stop() is
 * called.
 */
public class ThreadStackScrubber implements Runnable  {
	private final static String CLAS = ThreadStackScrubber.class.getCanonicalName();
	private static final String copyright0 = "Licensed Materials - Property of Example Corp";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Example Corp 2005  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	
	// stop signal for this worker
	private boolean		bStop;
	
	// mutex and timeout for worker land
	private Integer		SYNC_OBJECT;
	private int			TIMEOUT;
	
	// thread store handle
	private ThreadStore threadStore;
	
	// how long do we wait when we stop ourselves
	private int MAX_STOP_WAIT;
	
	
	/**
	 * constructor;
	 */
	public ThreadStackScrubber(ThreadStore store) {
		// call the parent
		super();
		
		// initialize local stuff
		this.bStop				= false;
		this.SYNC_OBJECT		= new Integer(0);
		// 1000 * 60 * 5 = 300000 ms, so one scrub pass every five minutes.
		this.TIMEOUT			= 1000 * 60 * 5;
		this.threadStore		= null;
		// Together with the one-second waits in stop(), this caps the wait at about five seconds.
		this.MAX_STOP_WAIT		= 5;
		
		// init the threadstore
		this.threadStore	= store;
		
	}

	/**
	 * stop the worker
	 */
	public void stop() {
		// stop the bloody worker
		this.bStop	= true;
		
		// notify the sync object
		Integer sync = this.SYNC_OBJECT;
		if(sync == null) {
			return;
		}
		synchronized(sync) {
			sync.notifyAll();
		}
		
		// hang until this is really stopped
		try {
			
			// how often did we hang
			int iCount = 0;

			// run and get out when stop parameter is set
			synchronized(sync) {
				// run() sets SYNC_OBJECT to null on exit, which ends this loop early; otherwise it
				// gives up after MAX_STOP_WAIT waits.
				while(this.SYNC_OBJECT != null &&
					  iCount < this.MAX_STOP_WAIT) {
					sync.wait(1000);
					iCount++;
				}
			}
			
		} catch (Exception e) {
			// log the exception
			LogFactory.getLogger().exception(CLAS, "run", e);
		}
	}
	
	/**
	 * run method
	 */
	public void run() {
		try {
			// log
			LogFactory.getLogger().log(500, 100, CLAS, "run", "Starting scrubber thread.");
			
			// run and get out when stop parameter is set
			while(!this.bStop) {
				// enter the sync object
				synchronized(this.SYNC_OBJECT) {
					
					// wait
					if(!this.bStop) {
						// Wakes on the timeout or on the notifyAll from stop().
						this.SYNC_OBJECT.wait(this.TIMEOUT);
						if(this.bStop) {
							// Skips the scrub pass; the loop test then sees bStop and exits.
							continue;
						}
					}
					
					// iterate over the threadstore and prune each stack
					Enumeration stacks = this.threadStore.getStacks().keys();
					// Checking bStop here lets stop() end a pass between two stacks.
					while(stacks.hasMoreElements() && !this.bStop) {
						// get stack name
						String stackName	= (String)stacks.nextElement();
						
						// get stack
						Stack stack			= (Stack)threadStore.getStacks().get(stackName);
						
						// get stack size
						int size			= stack.size();

						// half it
						threadStore.prune(stackName, size / 2);
						
						// garbage collect
						// quite brute force
						System.gc();
					}
				}
			}
		} catch (Exception e) {
			// log the exception
			LogFactory.getLogger().exception(CLAS, "run", e);
		}
		
		// cleanup
		this.threadStore	= null;
		// stop() polls this field to tell when the worker has finished.
		this.SYNC_OBJECT	= null;
	}
}
