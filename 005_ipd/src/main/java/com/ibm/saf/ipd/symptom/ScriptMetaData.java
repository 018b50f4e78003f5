package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.BaseAlert;
import com.ibm.saf.server.external.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An action script (the "action directive" of a symptom): the recommended steps, the steps that
 * verify the problem is gone, and the message bundle their texts come from. Its XML:
 * 
 * <pre>
 * &lt;!-- prolog --&gt;
 * &lt;script name="restart.xml" msgBundle="restartMsgs"&gt;
 *   &lt;recommendation&gt; steps &lt;/recommendation&gt;*
 *   &lt;verification&gt; steps &lt;/verification&gt;?
 *   &lt;antFile name=".."&gt;&lt;![CDATA[..]]&gt;&lt;/antFile&gt;*
 *   &lt;propertiesFile name=".."&gt;&lt;![CDATA[..]]&gt;&lt;/propertiesFile&gt;*
 *   &lt;otherFile name=".."&gt;&lt;![CDATA[..]]&gt;&lt;/otherFile&gt;*
 * &lt;/script&gt;
 * </pre>
 * 
 * A step is a &lt;manualStep&gt; or a &lt;scriptStep&gt; (see Step and ScriptStep). The embedded
 * files are carried only inside a symptom catalog: loading a script from a file writes them into
 * the Ant folder (Ant and other files) and the properties folder. The prolog is the comments
 * before the script tag (or right after it), written back where PrologLocation says.
 */
public class ScriptMetaData {

	private static final String CLAS = ScriptMetaData.class.getCanonicalName();

	public static final String SCRIPT_TAG = "script";
	private static final String RECOMMENDATION_TAG = "recommendation";
	private static final String VERIFICATION_TAG = "verification";
	private static final String ANT_FILE_TAG = "antFile";
	private static final String PROPERTIES_FILE_TAG = "propertiesFile";
	private static final String OTHER_FILE_TAG = "otherFile";
	private static final String[] RESOURCES = { "appserver", "webserver", "database", "consoleagent", "system" };

	/** Where the prolog (the comments of the script) is written. */
	public enum PrologLocation {
		beforeScriptTag, afterScriptTag, none
	}

	/** One block of recommended steps. */
	public static class ERecommendationBlock {
		private ArrayList<Step> steps = new ArrayList<Step>();

		public ArrayList<Step> getSteps() {
			return steps;
		}
	}

	private File xsd = null;
	private Properties helpMap = null;
	private String rawXml = null;
	private String name = null;
	private String msgBundleName = null;
	private ArrayList<String> prolog = new ArrayList<String>();
	private ArrayList<ERecommendationBlock> recommendationBlocks = new ArrayList<ERecommendationBlock>();
	private ArrayList<Step> verificationSteps = new ArrayList<Step>();
	private File antDir = null;
	private File propDir = null;
	private ScriptResources resources = null;

	public ScriptMetaData() {
	}

	/**
	 * @param xsd the schema validate() checks the script against, or null
	 * @param iscHelpMapper properties mapping help ids to help URIs, or null
	 */
	public ScriptMetaData(File xsd, File iscHelpMapper) {
		this.xsd = xsd;
		if (iscHelpMapper != null && iscHelpMapper.isFile()) {
			try {
				InputStream in = new FileInputStream(iscHelpMapper);
				try {
					helpMap = new Properties();
					helpMap.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				LogFactory.getLogger().exception(CLAS, "ScriptMetaData", e);
				helpMap = null;
			}
		}
	}

	/**
	 * Load a script from a file. Embedded Ant and other files are written to antDir, embedded
	 * properties files to propDir; the messages are read from propDir.
	 */
	public void loadFromFile(File script, File antDir, File propDir) throws Exception {
		this.antDir = antDir;
		this.propDir = propDir;
		String xml = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		load(xml, true);
		if (name == null) {
			name = script.getName();
		}
	}

	/**
	 * Load a script from its XML text.
	 */
	public void loadFromString(String xml) throws Exception {
		load(xml, false);
	}

	private void load(String xml, boolean writeEmbeddedFiles) throws Exception {
		rawXml = xml;
		name = null;
		msgBundleName = null;
		prolog.clear();
		recommendationBlocks.clear();
		verificationSteps.clear();
		resources = null;

		Document doc = parse(xml);
		Element root = doc.getDocumentElement();
		if (!SCRIPT_TAG.equals(localName(root))) {
			throw new Exception(SCRIPT_TAG + ": " + localName(root));
		}
		for (Node n = doc.getFirstChild(); n != null && n != root; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.COMMENT_NODE) {
				prolog.add(n.getNodeValue());
			}
		}
		name = attribute(root, "name");
		msgBundleName = attribute(root, "msgBundle");

		boolean beforeFirstElement = true;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.COMMENT_NODE && beforeFirstElement) {
				prolog.add(n.getNodeValue());
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			beforeFirstElement = false;
			Element e = (Element) n;
			String tag = localName(e);
			if (RECOMMENDATION_TAG.equals(tag)) {
				ERecommendationBlock block = new ERecommendationBlock();
				readSteps(e, block.getSteps());
				recommendationBlocks.add(block);
			} else if (VERIFICATION_TAG.equals(tag)) {
				readSteps(e, verificationSteps);
			} else if (ANT_FILE_TAG.equals(tag) || OTHER_FILE_TAG.equals(tag)) {
				if (writeEmbeddedFiles) {
					writeEmbeddedFile(antDir, e, StandardCharsets.UTF_8.name());
				}
			} else if (PROPERTIES_FILE_TAG.equals(tag)) {
				if (writeEmbeddedFiles) {
					writeEmbeddedFile(propDir, e, StandardCharsets.ISO_8859_1.name());
				}
			}
		}
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
	}

	private void readSteps(Element parent, ArrayList<Step> steps) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) n;
			String tag = localName(e);
			Step step;
			if ("scriptStep".equals(tag)) {
				ScriptStep scriptStep = new ScriptStep(this);
				NodeList ants = e.getElementsByTagName("ant");
				if (ants.getLength() > 0) {
					scriptStep.setAntFilename(attribute((Element) ants.item(0), "file"));
					scriptStep.setAntTarget(attribute((Element) ants.item(0), "target"));
				}
				NodeList props = e.getElementsByTagName("property");
				if (props.getLength() > 0) {
					Properties properties = new Properties();
					for (int i = 0; i < props.getLength(); i++) {
						Element p = (Element) props.item(i);
						String key = attribute(p, "name");
						if (key != null) {
							String value = attribute(p, "value");
							properties.setProperty(key, value == null ? p.getTextContent() : value);
						}
					}
					scriptStep.setProperties(properties);
				}
				step = scriptStep;
			} else if ("manualStep".equals(tag)) {
				step = new Step(Step.MANUAL_STEP, this);
			} else {
				continue;
			}
			String resource = attribute(e, "resource");
			step.setResourceText(resource);
			if (resource != null) {
				for (int i = 0; i < RESOURCES.length; i++) {
					if (RESOURCES[i].equalsIgnoreCase(resource.trim())) {
						step.setResource(i);
					}
				}
			}
			String helpURI = attribute(e, "helpURI");
			if (helpURI != null && helpMap != null && helpMap.getProperty(helpURI) != null) {
				helpURI = helpMap.getProperty(helpURI);
			}
			step.setHelpURI(helpURI);
			step.setTaskPageID(attribute(e, "taskPageID"));
			step.setTemplate(attribute(e, "template"));
			NodeList msgs = e.getElementsByTagName("localizedMessage");
			if (msgs.getLength() > 0) {
				Element msg = (Element) msgs.item(0);
				step.setMsgID(attribute(msg, "key"));
				step.setDefaultMsg(msg.getTextContent());
			}
			steps.add(step);
		}
	}

	private static void writeEmbeddedFile(File dir, Element e, String charset) throws Exception {
		String fileName = attribute(e, "name");
		if (dir == null || fileName == null) {
			return;
		}
		File file = new File(dir, new File(fileName).getName());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(e.getTextContent().getBytes(charset));
		} finally {
			out.close();
		}
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String localName(Node n) {
		return (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
	}

	/**
	 * @return true when the script could be read and, if a schema was given, is valid against it
	 */
	public boolean validate() {
		if (rawXml == null || name == null) {
			return false;
		}
		if (xsd == null) {
			return true;
		}
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = factory.newSchema(xsd);
			schema.newValidator().validate(new StreamSource(new StringReader(rawXml.trim())));
			return true;
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "validate", e);
			return false;
		}
	}

	/**
	 * @return the name of the script, which is its action directive
	 */
	public String getName() {
		return name;
	}

	public String getMsgBundleName() {
		return msgBundleName;
	}

	/**
	 * @return the Ant files the script steps name, in the Ant folder
	 */
	public ArrayList<File> findAllAntFileRefs() {
		ArrayList<File> files = new ArrayList<File>();
		ArrayList<Step> all = new ArrayList<Step>(verificationSteps);
		for (ERecommendationBlock block : recommendationBlocks) {
			all.addAll(block.getSteps());
		}
		for (Step step : all) {
			if (step instanceof ScriptStep && ((ScriptStep) step).getAntFilename() != null) {
				File file = new File(antDir, ((ScriptStep) step).getAntFilename());
				if (!files.contains(file)) {
					files.add(file);
				}
			}
		}
		return files;
	}

	/**
	 * @return true when the script has verification steps and all of them are script steps, so
	 *         an alert can be verified by running them
	 */
	public boolean isAutoVerifiable() {
		if (verificationSteps.isEmpty()) {
			return false;
		}
		for (Step step : verificationSteps) {
			if (step.getType() != Step.SCRIPT_STEP) {
				return false;
			}
		}
		return true;
	}

	public ArrayList<ERecommendationBlock> getRecommendationBlocks() {
		return recommendationBlocks;
	}

	public ERecommendationBlock addEmptyRecommendationBlock() {
		ERecommendationBlock block = new ERecommendationBlock();
		recommendationBlocks.add(block);
		return block;
	}

	public ArrayList<Step> getVerificationSteps() {
		return verificationSteps;
	}

	/**
	 * The text of a message of the script: from the script's bundle in the locale, else the
	 * default text; with the alert's tokens filled in.
	 */
	public String getLocalizedMessageText(String msgID, String defaultMsg, Locale locale, BaseAlert alert) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String text = null;
		if (msgID != null && msgBundleName != null && propDir != null) {
			if (resources == null) {
				resources = new ScriptResources(propDir.getPath(), msgBundleName);
			}
			text = resources.getString(msgID, locale);
		}
		if (text == null || text.length() == 0) {
			text = defaultMsg;
		}
		if (alert != null && text != null) {
			text = alert.applyTokensToString(text, locale);
		}
		return text;
	}

	/**
	 * The script as loaded: message keys and default texts, no embedded files.
	 */
	public StringBuilder toXML(PrologLocation prologLocation) {
		try {
			return toXML(null, null, null, null, false, null, prologLocation);
		} catch (Exception e) {
			// no file is read and no message resolved, so the steps write their XML without failing
			LogFactory.getLogger().exception(CLAS, "toXML", e);
			return new StringBuilder();
		}
	}

	/**
	 * The script with its messages in the locale and the alert's values filled in.
	 */
	public StringBuilder toXML(Locale locale, BaseAlert alert) throws Exception {
		return toXML(null, null, null, locale, true, alert, PrologLocation.none);
	}

	/**
	 * The script, with the given files embedded.
	 * 
	 * @param antFiles Ant files to embed, or null
	 * @param otherScripts other files to embed, or null
	 * @param propFiles properties files (message bundles) to embed, or null
	 * @param locale the locale of the messages when resolvePII is set
	 * @param resolvePII write the messages as text in the locale, with the alert's values
	 * @param alert the alert whose values fill the texts, or null
	 * @param prologLocation where the prolog goes
	 */
	@SuppressWarnings("nls")
	public StringBuilder toXML(ArrayList<File> antFiles, ArrayList<File> otherScripts, ArrayList<File> propFiles, Locale locale,
			boolean resolvePII, BaseAlert alert, PrologLocation prologLocation) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (prologLocation == PrologLocation.beforeScriptTag) {
			appendProlog(sb);
		}
		sb.append("<" + SCRIPT_TAG);
		if (name != null) {
			sb.append(" name=\"" + escape(name) + "\"");
		}
		if (msgBundleName != null) {
			sb.append(" msgBundle=\"" + escape(msgBundleName) + "\"");
		}
		sb.append(">\n");
		if (prologLocation == PrologLocation.afterScriptTag) {
			appendProlog(sb);
		}
		for (ERecommendationBlock block : recommendationBlocks) {
			sb.append("\t<" + RECOMMENDATION_TAG + ">\n");
			for (Step step : block.getSteps()) {
				sb.append(step.toXML(locale, resolvePII, alert));
			}
			sb.append("\t</" + RECOMMENDATION_TAG + ">\n");
		}
		if (!verificationSteps.isEmpty()) {
			sb.append("\t<" + VERIFICATION_TAG + ">\n");
			for (Step step : verificationSteps) {
				sb.append(step.toXML(locale, resolvePII, alert));
			}
			sb.append("\t</" + VERIFICATION_TAG + ">\n");
		}
		appendFiles(sb, ANT_FILE_TAG, antFiles, StandardCharsets.UTF_8.name());
		appendFiles(sb, OTHER_FILE_TAG, otherScripts, StandardCharsets.UTF_8.name());
		appendFiles(sb, PROPERTIES_FILE_TAG, propFiles, StandardCharsets.ISO_8859_1.name());
		sb.append("</" + SCRIPT_TAG + ">\n");
		return sb;
	}

	private void appendProlog(StringBuilder sb) {
		for (String comment : prolog) {
			sb.append("<!--" + comment + "-->\n");
		}
	}

	@SuppressWarnings("nls")
	private static void appendFiles(StringBuilder sb, String tag, ArrayList<File> files, String charset) throws Exception {
		if (files == null) {
			return;
		}
		for (File file : files) {
			String text = new String(Files.readAllBytes(file.toPath()), charset);
			sb.append("\t<" + tag + " name=\"" + escape(file.getName()) + "\"><![CDATA[");
			sb.append(text.replace("]]>", "]]]]><![CDATA[>"));
			sb.append("]]></" + tag + ">\n");
		}
	}

	/**
	 * @return the text with the XML special characters escaped, for attribute values
	 */
	static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
