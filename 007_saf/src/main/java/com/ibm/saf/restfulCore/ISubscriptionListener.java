/*
 * Callback contract for subscriptions: receives detected clients, checks each client beforehand
 * with a boolean result, transforms each client's output, and signals completion.
 */
package com.ibm.saf.restfulCore;

import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.server.util.ServerStatus;

import java.util.List;

public interface ISubscriptionListener {
	
	public void subscribersDetected(List<String> clients);
	public boolean preProcessSubscriber(String client, ITaskContext vt);
	public String postProcessSubscriber(String client, ServerStatus ss, String output);
	public void subscribersCompleted();
	
}
