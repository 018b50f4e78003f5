// Stand-in for org.eclipse.tptp.platform.provisional.fastxpath.FastXPathAPI (Eclipse TPTP fastxpath),
// which no registry serves. Evaluates an XPath 1.0 expression over an event: the context factory gives the
// event's XML element, and the expression is evaluated with it as context node, the result taken as boolean
// (so "/CommonBaseEvent[...]" matches when that node exists).
package org.eclipse.tptp.platform.provisional.fastxpath;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class FastXPathAPI {

	private final IFastXPathContextFactory contextFactory;

	public FastXPathAPI(IFastXPathContextFactory contextFactory) throws InstantiationException {
		if (contextFactory == null) {
			throw new InstantiationException("No XPath context factory given");
		}
		this.contextFactory = contextFactory;
	}

	public boolean match(Object event, String xpath) throws ExpressionEvaluationException, TransformerException {
		if (xpath == null) {
			throw new ExpressionEvaluationException("No XPath expression given");
		}
		Node context = contextFactory.createContext(event);
		try {
			return ((Boolean) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.BOOLEAN)).booleanValue();
		} catch (XPathExpressionException e) {
			throw new ExpressionEvaluationException("Cannot evaluate " + xpath + ": " + e.getMessage(), e);
		}
	}
}
