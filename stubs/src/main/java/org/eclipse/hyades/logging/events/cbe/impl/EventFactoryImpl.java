// Stand-in for org.eclipse.hyades.logging.events.cbe.impl.EventFactoryImpl (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. Creates the CBE parts; a new event already carries the CBE version.
package org.eclipse.hyades.logging.events.cbe.impl;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.EventFactory;
import org.eclipse.hyades.logging.events.cbe.ExtendedDataElement;
import org.eclipse.hyades.logging.events.cbe.MsgDataElement;
import org.eclipse.hyades.logging.events.cbe.ReportSituation;
import org.eclipse.hyades.logging.events.cbe.Situation;

public class EventFactoryImpl implements EventFactory {

	public CommonBaseEvent createCommonBaseEvent() {
		CommonBaseEvent event = new CommonBaseEvent();
		event.init();
		return event;
	}

	public ComponentIdentification createComponentIdentification() {
		return new ComponentIdentification();
	}

	public ExtendedDataElement createExtendedDataElement() {
		return new ExtendedDataElementImpl();
	}

	public MsgDataElement createMsgDataElement() {
		return new MsgDataElement();
	}

	public Situation createSituation() {
		return new Situation();
	}

	public ReportSituation createReportSituation() {
		return new ReportSituation();
	}
}
