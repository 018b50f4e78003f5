// Stand-in for org.eclipse.hyades.logging.adapter.IOutputter (Eclipse Hyades/TPTP generic log adapter),
// which no registry serves. An outputter is handed each batch of events (a CommonBaseEvent[]) and returns what it passed on.
package org.eclipse.hyades.logging.adapter;

public interface IOutputter {

	Object[] processEventItems(Object[] msgs);
}
