// Stand-in for org.eclipse.tptp.platform.provisional.fastxpath.ExpressionEvaluationException (Eclipse TPTP fastxpath),
// which no registry serves. Thrown when an XPath expression cannot be compiled or evaluated.
package org.eclipse.tptp.platform.provisional.fastxpath;

public class ExpressionEvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionEvaluationException(String message) {
		super(message);
	}

	public ExpressionEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
