// Stand-in for org.eclipse.tptp.platform.provisional.fastxpath.emf.EMFFastXPathContextFactory (Eclipse TPTP fastxpath),
// which no registry serves. Gives a Common Base Event's CBE XML (util.EventFormatter) as its XPath context element.
package org.eclipse.tptp.platform.provisional.fastxpath.emf;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;
import org.eclipse.tptp.platform.provisional.fastxpath.ExpressionEvaluationException;
import org.eclipse.tptp.platform.provisional.fastxpath.IFastXPathContextFactory;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class EMFFastXPathContextFactory implements IFastXPathContextFactory {

	public Node createContext(Object object) throws ExpressionEvaluationException, TransformerException {
		if (!(object instanceof CommonBaseEvent)) {
			throw new ExpressionEvaluationException("Not a CommonBaseEvent: " + object);
		}
		String xml = EventFormatter.toCanonicalXMLString((CommonBaseEvent) object);
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new TransformerException("Cannot build the XML of the event: " + e.getMessage(), e);
		}
	}
}
