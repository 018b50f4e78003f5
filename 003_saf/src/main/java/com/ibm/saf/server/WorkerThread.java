package com.ibm.saf.server;

import com.ibm.saf.server.external.LogFactory;

/**
 * Pooled thread: it waits for a Runnable from startRunnable(), runs it, checks itself back into
 * the ThreadStore and repeats until cleanup().
 */
public class WorkerThread extends Thread {
	private final static String CLAS = WorkerThread.class.getCanonicalName();
	private static final String copyright0 = "Licensed Materials - Property of Example Corp";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright Example Corp 2005  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	// stop flag
	public boolean 		stop;
	
	// runnable
	public Runnable		runnable;
	
	// synchronziation object
	private Integer 	SYNC_OBJECT;
	
	// track what this thread is doing
	private String		stage;
	private String		subStage;
	
	// which threadgroup
	private static ThreadGroup threadGroup = null;
	
	// which number has this thread
	private static int	counter = 1;
	
	// currently this thread is checked in?
	private boolean checkedin;
	
	// set a new threadgroup for future threads
	protected static final void setThreadGroup(ThreadGroup g) {
		// set the thread group
		threadGroup	= g;
		
		// reset counter
		counter		= 1;
	}
	
	// cleanup object
	public void cleanup() {
		// set stop flag
		this.stop	= true;
		
		// cause a notify
		synchronized(this.SYNC_OBJECT) {
			// Wakes run() out of its wait so it rechecks the stop flag.
			this.SYNC_OBJECT.notifyAll();
		}
		
		// reset runnable
		this.runnable = null;
	}
	
	// constructor
	public WorkerThread() {
		// call the parent, dont set the target, we will override run
		super(WorkerThread.threadGroup, "saf.wrkThread" + WorkerThread.counter++);
		
		// init local stuff
		this.stop			= false;
		this.runnable		= null;
		this.SYNC_OBJECT	= new Integer(1);
		// Shown by getStage() until setTrackingInfo() sets a value.
		this.stage			= "unknwon";
		this.subStage		= "unknwon";
		this.checkedin		= false;
	}
	
	// start object
	public void startRunnable(Runnable r) {
		// get the sync object
		synchronized(this.SYNC_OBJECT) {
			// set runnable
			this.runnable = r;
			
			// notify
			this.SYNC_OBJECT.notifyAll();
		}
	}
	
	// run method
	@Override
	public void run() {
		// log the start of this invocation
		try {
			// Any Throwable that reaches the outer catch is logged and ends the thread.
			LogFactory.getLogger().log(500, 100, CLAS, "run", "Starting thread " + this.getType() + " " + this.getName());
			while (!this.stop) {
				synchronized(this.SYNC_OBJECT) {
					if(this.runnable == null) {
						// only wait when stop wasnt set by someone else
						if(!this.stop) {
							// stop is set before the notify under the same lock, so checking it
							// here avoids waiting for a notify that has already happened.
							this.SYNC_OBJECT.wait();
						}
						// After any wakeup, stop and runnable are tested again from the top.
						continue;
					}
				}
				
				// execute the runnable
				try {
					// small log statement about what we do
					if(LogFactory.getLogger().isFineEnabled()) {
						// A Throwable from the runnable is logged below and does not end the
						// thread; the thread is still reset and checked in.
						LogFactory.getLogger().log(500, 100, CLAS, "run", "Starting work on thread " + this.getType() + " " + this.getName());
					}
					
					// run this
					this.runnable.run();
					
					// small log statement about we are finished
					if(LogFactory.getLogger().isFineEnabled()) {
						LogFactory.getLogger().log(500, 100, CLAS, "run", "Finished work on thread " + this.getType() + " " + this.getName());
					}
				} catch (Throwable t) {
					// log the stuff
					LogFactory.getLogger().exception(CLAS, "workerThread", t);
				}
				// reset runnable
				this.runnable = null;
				
				// check me in again
				ThreadStore threadStore = ThreadStore.getInstance();
				// With no ThreadStore instance the thread is not checked in, but it keeps looping
				// and waiting.
				if (threadStore != null) {
					threadStore.checkinThread(this);
				}
			}
			LogFactory.getLogger().log(500, 100, CLAS, "run", "Thread stopped " + this.getType() + " " + this.getName());
		} catch (Throwable t) {
			// log the stuff
			LogFactory.getLogger().exception(CLAS, "workerThread", t);
		}
	}
	
	/**
	 * set the checked in flag
	 */
	protected synchronized void setCheckedin(boolean b) {
		// Locks on the thread object, not on SYNC_OBJECT.
		this.checkedin	= b;
	}
	
	/**
	 * get the checked in flag
	 */
	protected synchronized boolean isCheckedIn() {
		return this.checkedin;
	}
	
	/**
	 * return type
	 */
	public String getType() {
		// Used in the log messages; subclasses can return their own type.
		return "generic";
	}
	
	/**
	 * set stuff that helps identifying what this thread is currently doing
	 */
	public void setTrackingInfo(String s, String sub) {
		// A null argument keeps the previous value.
		if (s != null) { 
			this.stage		= s;
		}
		if (sub != null) {
			this.subStage	= sub;
		}
	}
	
	/**
	 * get the current stage
	 */
	public String getStage() {
		// For example, after setTrackingInfo("a", null) this gives "a:unknwon".
		return this.stage + ":" + this.subStage;
	}
}
