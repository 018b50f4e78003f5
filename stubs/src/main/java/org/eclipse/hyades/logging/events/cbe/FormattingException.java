// Stand-in for org.eclipse.hyades.logging.events.cbe.FormattingException (Eclipse Hyades/TPTP CBE 1.0.1),
// which no registry serves. Thrown by util.EventFormatter when XML is not a Common Base Event.
package org.eclipse.hyades.logging.events.cbe;

public class FormattingException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormattingException(String message) {
		super(message);
	}

	public FormattingException(String message, Throwable cause) {
		super(message, cause);
	}
}
