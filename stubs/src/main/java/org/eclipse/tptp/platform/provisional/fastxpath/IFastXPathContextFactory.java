// Stand-in for org.eclipse.tptp.platform.provisional.fastxpath.IFastXPathContextFactory (Eclipse TPTP fastxpath),
// which no registry serves. Turns an event object into the XML node that FastXPathAPI evaluates against.
package org.eclipse.tptp.platform.provisional.fastxpath;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public interface IFastXPathContextFactory {

	/** The context node for the object; ExpressionEvaluationException when the object is not of a kind this factory knows. */
	Node createContext(Object object) throws ExpressionEvaluationException, TransformerException;
}
