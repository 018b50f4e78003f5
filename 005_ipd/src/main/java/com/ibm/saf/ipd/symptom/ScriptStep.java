package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.BaseAlert;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A step that runs a target of an Ant file, with properties. In the action XML:
 * 
 * <pre>
 * &lt;scriptStep resource=".."&gt;
 *   &lt;localizedMessage key=".."&gt;text&lt;/localizedMessage&gt;
 *   &lt;ant file="restart.xml" target="restart"/&gt;
 *   &lt;property name=".." value=".."/&gt;
 * &lt;/scriptStep&gt;
 * </pre>
 */
public class ScriptStep extends Step {

	private String antFilename = null;
	private String antTarget = null;
	private Properties properties = null;

	public ScriptStep(ScriptMetaData meta) {
		super(SCRIPT_STEP, meta);
	}

	public String getAntFilename() {
		return antFilename;
	}

	public void setAntFilename(String antFilename) {
		this.antFilename = antFilename;
	}

	public String getAntTarget() {
		return antTarget;
	}

	public void setAntTarget(String antTarget) {
		this.antTarget = antTarget;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Writes the Ant file and target and the properties (sorted by name).
	 */
	@SuppressWarnings("nls")
	@Override
	protected void writeAdditionalElements(StringBuilder sb, BaseAlert alert, Locale locale) {
		if (antFilename != null || antTarget != null) {
			sb.append("\t\t\t<ant");
			if (antFilename != null) {
				sb.append(" file=\"" + ScriptMetaData.escape(antFilename) + "\"");
			}
			if (antTarget != null) {
				sb.append(" target=\"" + ScriptMetaData.escape(antTarget) + "\"");
			}
			sb.append("/>\n");
		}
		if (properties != null) {
			TreeMap<String, String> sorted = new TreeMap<String, String>();
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				sorted.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
			for (Map.Entry<String, String> entry : sorted.entrySet()) {
				sb.append("\t\t\t<property name=\"" + ScriptMetaData.escape(entry.getKey()) + "\" value=\""
						+ ScriptMetaData.escape(entry.getValue()) + "\"/>\n");
			}
		}
	}
}
