package com.ibm.saf.ipd.symptom;

import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reading of symptom catalogs (and of log adapter templates). A catalog is UTF-8 XML; elements are
 * matched by their local name, whatever their namespace:
 * 
 * <pre>
 * &lt;symptom:symptomCatalog xmlns:symptom="..."&gt;
 *   &lt;metadata&gt;&lt;name/&gt;&lt;description/&gt;&lt;version/&gt;&lt;uuid/&gt;&lt;/metadata&gt;
 *   &lt;symptom:symptomDefinition&gt;*
 *     &lt;metadata&gt;
 *       &lt;uuid/&gt; &lt;name/&gt; &lt;description/&gt; &lt;solution/&gt;
 *       &lt;priority&gt;60&lt;/priority&gt;          severity: 50 and up alarm, 30 and up warning
 *       &lt;timeout&gt;0&lt;/timeout&gt;             minutes to wait for the second event, 0 none
 *       &lt;report/&gt; &lt;reportableDefect/&gt; &lt;diagnosticTest/&gt; &lt;autoRun/&gt;   true/false, default false
 *       &lt;serverCheck/&gt;                    true/false, default true: recommendations are server steps
 *     &lt;/metadata&gt;
 *     &lt;ruleRef&gt;#ruleUuid&lt;/ruleRef&gt;
 *     &lt;effectRef&gt;#effectUuid&lt;/effectRef&gt;*
 *   &lt;/symptom:symptomDefinition&gt;
 *   &lt;symptom:symptomRule&gt;&lt;uuid/&gt;&lt;xpath&gt;/CommonBaseEvent[...]&lt;/xpath&gt;&lt;/symptom:symptomRule&gt;*
 *   &lt;symptom:symptomEffect&gt;&lt;uuid/&gt; effect element &lt;/symptom:symptomEffect&gt;*
 *   &lt;scripts&gt; &lt;script name=".."&gt;..&lt;/script&gt;* &lt;/scripts&gt;
 * &lt;/symptom:symptomCatalog&gt;
 * </pre>
 * 
 * An effect element is a &lt;recommendation&gt; (its text is advice) or any other element whose
 * directive attribute names an action script (for example &lt;action directive="restart.xml"/&gt;).
 * Localized texts are written in &lt;name&gt; and &lt;message&gt; elements (SymptomBuildTool);
 * the text of an element is all the text inside it.
 */
public class SymptomUtils {

	private static final String CLAS = SymptomUtils.class.getCanonicalName();

	/** The executionEnvironment of the events this agent creates. */
	public static final String EXECUTION_ENVIRONMENT = "SAF";

	public static final String CATALOG_TAG = "symptomCatalog";
	public static final String DEFINITION_TAG = "symptomDefinition";
	public static final String RULE_TAG = "symptomRule";
	public static final String EFFECT_TAG = "symptomEffect";
	public static final String METADATA_TAG = "metadata";
	public static final String SCRIPTS_TAG = "scripts";

	/** Separates the server recommendations from the client ones in a solution text. */
	public static final String RECOM_TYPE_DELIM = "IRU_RECOM_TYPE";

	/** The locales symptom catalogs are translated into (file name suffixes). */
	private static final Set<String> SUPPORTED_LOCALES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
			"cs", "de", "es", "fr", "hu", "it", "ja", "ko", "pl", "pt_BR", "ru", "zh", "zh_TW")));

	//================== catalogs ==================

	/**
	 * Read a catalog.
	 * 
	 * @param catalog the catalog file
	 * @param definitions receives the symptom definition elements
	 * @param effects receives effect uuid to effect element
	 * @param rules receives rule uuid to XPath rule
	 * @return the catalog element
	 */
	public static Node extractMonitoringData(File catalog, ArrayList<Node> definitions, HashMap<String, Node> effects,
			HashMap<String, String> rules) throws Exception {
		Element root = getSymptomCatalogNode(catalog);
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = localName(n);
			if (DEFINITION_TAG.equals(tag)) {
				if (definitions != null) {
					definitions.add(n);
				}
			} else if (RULE_TAG.equals(tag)) {
				String uuid = getMetaData(n, "uuid");
				String xpath = getMetaData(n, "xpath");
				if (rules != null && uuid != null && xpath != null) {
					rules.put(stripHash(uuid), xpath);
				}
			} else if (EFFECT_TAG.equals(tag)) {
				String uuid = getMetaData(n, "uuid");
				if (effects != null && uuid != null) {
					for (Node e = n.getFirstChild(); e != null; e = e.getNextSibling()) {
						if (e.getNodeType() == Node.ELEMENT_NODE && !"uuid".equals(localName(e))) {
							effects.put(stripHash(uuid), e);
							break;
						}
					}
				}
			}
		}
		return root;
	}

	/**
	 * @return the catalog element of the catalog file
	 */
	public static Element getSymptomCatalogNode(File catalog) throws Exception {
		Element root = parse(catalog).getDocumentElement();
		if (!CATALOG_TAG.equals(localName(root))) {
			throw new Exception(catalog.getName() + ": " + CATALOG_TAG);
		}
		return root;
	}

	/**
	 * A metadata value of a catalog, definition, rule or effect: the text of the child element
	 * named key, or of the child of its metadata element named key.
	 * 
	 * @param node the element
	 * @param key the value's element name, or null for the text of node itself
	 * @return the trimmed text, or null when there is none
	 */
	public static String getMetaData(Node node, String key) {
		if (node == null) {
			return null;
		}
		if (key == null) {
			return getNodeText(node);
		}
		Node child = getChild(node, key);
		if (child == null) {
			Node metadata = getChild(node, METADATA_TAG);
			if (metadata != null) {
				child = getChild(metadata, key);
			}
		}
		return (child == null) ? null : getNodeText(child);
	}

	/**
	 * @return the effect references of a definition
	 */
	public static ArrayList<Node> getEffects(Node definition) {
		ArrayList<Node> list = new ArrayList<Node>();
		for (Node n = definition.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "effectRef".equals(localName(n))) {
				list.add(n);
			}
		}
		return list;
	}

	/**
	 * @return the rule reference of a definition, or null
	 */
	public static Node getRule(Node definition) {
		return getChild(definition, "ruleRef");
	}

	/**
	 * @return the trimmed text inside the node, or null when it is empty
	 */
	public static String getNodeText(Node node) {
		if (node == null) {
			return null;
		}
		String text = node.getTextContent();
		if (text == null) {
			return null;
		}
		text = text.trim();
		return (text.length() == 0) ? null : text;
	}

	/**
	 * @return the value of the attribute, or null
	 */
	public static String getAttrib(String name, Node node) {
		if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
			return null;
		}
		return ((Element) node).getAttribute(name);
	}

	public static int getPriority(Node definition) {
		return getInt(definition, "priority");
	}

	/**
	 * @return minutes to wait for the second event of the symptom, 0 for none
	 */
	public static int getTimeout(Node definition) {
		return getInt(definition, "timeout");
	}

	public static boolean isReport(Node definition) {
		return getFlag(definition, "report", false);
	}

	public static boolean isReportableDefect(Node definition) {
		return getFlag(definition, "reportableDefect", false);
	}

	public static boolean isServerCheck(Node definition) {
		return getFlag(definition, "serverCheck", true);
	}

	public static boolean isDiagnosticTest(Node definition) {
		return getFlag(definition, "diagnosticTest", false);
	}

	public static boolean isAutoRun(Node definition) {
		return getFlag(definition, "autoRun", false);
	}

	/**
	 * The solution text of a diagnostic test: the server recommendations, IRU_RECOM_TYPE, the
	 * client recommendations (each list separated by IRU_RECOM_DELIM), as UserReportedProblemTask
	 * splits it.
	 */
	public static String getRecommendationsString(StringBuilder server, StringBuilder client) {
		StringBuilder sb = new StringBuilder();
		if (server != null) {
			sb.append(server);
		}
		if (client != null && client.length() > 0) {
			sb.append(RECOM_TYPE_DELIM).append(client);
		}
		return sb.toString();
	}

	private static int getInt(Node definition, String key) {
		String value = getMetaData(definition, key);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LogFactory.getLogger().log(500, 100, CLAS, "getInt", key + "=" + value);
			return 0;
		}
	}

	private static boolean getFlag(Node definition, String key, boolean def) {
		String value = getMetaData(definition, key);
		return (value == null) ? def : Boolean.parseBoolean(value);
	}

	private static Node getChild(Node node, String name) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
				return n;
			}
		}
		return null;
	}

	private static String stripHash(String uuid) {
		return uuid.startsWith("#") ? uuid.substring(1) : uuid;
	}

	private static String localName(Node n) {
		return (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
	}

	private static Document parse(File file) throws Exception {
		return newFactory().newDocumentBuilder().parse(file);
	}

	private static DocumentBuilderFactory newFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory;
	}

	//================== scripts in catalogs ==================

	/**
	 * The action scripts embedded in a catalog.
	 * 
	 * @param db the catalog
	 * @param removeNodes take the scripts out of the catalog file
	 * @return the XML text of each script
	 */
	public static ArrayList<String> extractScriptsFromSymptomDB(File db, boolean removeNodes) throws Exception {
		Document doc = parse(db);
		ArrayList<Element> scripts = getScriptElements(doc);
		ArrayList<String> texts = new ArrayList<String>(scripts.size());
		for (Element script : scripts) {
			texts.add(toString(script, false));
		}
		if (removeNodes && !scripts.isEmpty()) {
			for (Element script : scripts) {
				script.getParentNode().removeChild(script);
			}
			write(doc, db);
		}
		return texts;
	}

	/**
	 * @return the names of the action scripts the effects of a catalog name (their directive
	 *         attributes), each once
	 */
	public static ArrayList getAllScriptRefs(File db) throws Exception {
		Document doc = parse(db);
		LinkedHashSet<String> refs = new LinkedHashSet<String>();
		NodeList all = doc.getElementsByTagNameNS("*", EFFECT_TAG);
		for (int i = 0; i < all.getLength(); i++) {
			NodeList inner = ((Element) all.item(i)).getElementsByTagName("*");
			for (int j = 0; j < inner.getLength(); j++) {
				String directive = getAttrib("directive", inner.item(j));
				if (directive != null && directive.trim().length() > 0) {
					refs.add(directive.trim());
				}
			}
		}
		return new ArrayList<String>(refs);
	}

	/**
	 * Write the catalog with the scripts embedded (replacing any it held) to destDir.
	 * 
	 * @param db the catalog
	 * @param destDir the folder of the new catalog, which gets the name of db
	 * @param xmlOfScripts the XML of each script (String or StringBuilder)
	 */
	public static void updateSymptomDB(File db, File destDir, ArrayList xmlOfScripts) throws Exception {
		Document doc = parse(db);
		for (Element script : getScriptElements(doc)) {
			script.getParentNode().removeChild(script);
		}
		Element root = doc.getDocumentElement();
		Node scriptsNode = getChild(root, SCRIPTS_TAG);
		if (scriptsNode == null) {
			scriptsNode = doc.createElementNS(root.getNamespaceURI(), SCRIPTS_TAG);
			root.appendChild(scriptsNode);
		}
		if (xmlOfScripts != null) {
			for (Object xml : xmlOfScripts) {
				Document script = newFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString().trim())));
				for (Node n = script.getFirstChild(); n != null; n = n.getNextSibling()) {
					scriptsNode.appendChild(doc.importNode(n, true));
				}
			}
		}
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		write(doc, new File(destDir, db.getName()));
	}

	private static ArrayList<Element> getScriptElements(Document doc) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList all = doc.getElementsByTagNameNS("*", ScriptMetaData.SCRIPT_TAG);
		for (int i = 0; i < all.getLength(); i++) {
			list.add((Element) all.item(i));
		}
		return list;
	}

	private static String toString(Node node, boolean declaration) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	private static void write(Document doc, File file) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		OutputStream out = new FileOutputStream(file);
		try {
			t.transform(new DOMSource(doc), new StreamResult(out));
		} finally {
			out.close();
		}
	}

	//================== locales ==================

	/**
	 * @return the locale suffixes (ll or ll_CC) of the translated catalogs
	 */
	public static Set<String> getSupportedLocalesKeyset() {
		return SUPPORTED_LOCALES;
	}

	/**
	 * Read a locale written as ll, ll_CC or ll_CC_variant ("-" also separates).
	 * 
	 * @param localeString the text
	 * @param useDefault give the JVM default locale instead of null when the text is no locale
	 * @return the locale, or null (or the default) when the language or country is unknown
	 */
	public static Locale getLocale(String localeString, boolean useDefault) {
		Locale locale = null;
		if (localeString != null) {
			String[] parts = localeString.trim().split("[_-]", 3);
			List<String> languages = Arrays.asList(Locale.getISOLanguages());
			if (parts[0].length() > 0 && languages.contains(parts[0].toLowerCase(Locale.ENGLISH))) {
				String language = parts[0].toLowerCase(Locale.ENGLISH);
				if (parts.length == 1) {
					locale = new Locale(language);
				} else if (Arrays.asList(Locale.getISOCountries()).contains(parts[1].toUpperCase(Locale.ENGLISH))) {
					locale = new Locale(language, parts[1].toUpperCase(Locale.ENGLISH), (parts.length > 2) ? parts[2] : "");
				}
			}
		}
		if (locale == null && useDefault) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	//================== log adapter templates ==================

	/**
	 * @return the parsed adapter (template) file
	 */
	public static Document getAdapterDocument(File adapterFile) throws Exception {
		return parse(adapterFile);
	}

	/**
	 * @return the pattern key the template's sensor names (its patternType property), or null
	 *         when it names none or only the IRU_PATTERNKEY placeholder
	 */
	public static String lookForPatternKey(Document doc) {
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if ("patternType".equals(e.getAttribute("propertyName"))) {
				String value = e.getAttribute("propertyValue").trim();
				if (value.length() > 0 && !value.equals("IRU_PATTERNKEY")) {
					return value;
				}
			}
		}
		return null;
	}
}
