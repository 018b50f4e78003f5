// Stand-in for org.eclipse.hyades.logging.events.cbe.EventFactory (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. Creates Common Base Events; impl.EventFactoryImpl implements it.
package org.eclipse.hyades.logging.events.cbe;

public interface EventFactory {

	CommonBaseEvent createCommonBaseEvent();
}
