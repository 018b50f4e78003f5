// Stand-in for org.eclipse.hyades.logging.events.cbe.ReportSituation (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. The situation type "ReportSituation" that EventFactory.createReportSituation gives.
package org.eclipse.hyades.logging.events.cbe;

public class ReportSituation extends SituationType {

	public ReportSituation() {
		super("ReportSituation");
	}
}
