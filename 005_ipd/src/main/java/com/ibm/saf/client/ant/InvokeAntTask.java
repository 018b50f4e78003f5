package com.ibm.saf.client.ant;

import com.ibm.saf.coreTasks.BaseRuntimeAgent;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.json.JSONObject;

/**
 * Runs one target of an Ant file on a SAF agent.
 * 
 * On the client side it is the request: the Ant file, the target and the properties, sent by
 * SafRequest, and after the request the answer: the Ant output, whether the run failed and the
 * properties the run set. On the agent it is the task (mapped in the IPD plugin descriptor) that
 * runs the target. The Ant file name is looked up under the doc root's scripts folder, then under
 * the catalog's folder in it (property saf_symptomSubDir).
 */
public class InvokeAntTask extends BaseRuntimeAgent {

	private static final String CLAS = InvokeAntTask.class.getCanonicalName();

	/** Task key of this task in the IPD plugin descriptor. */
	public static final String TASK_KEY = "invokeAnt";

	public static final String ANT_FILE = "antFile";
	public static final String ANT_TARGET = "antTarget";
	public static final String ANT_PROPERTIES = "antProperties";
	public static final String ANT_RESULT = "antResult";
	public static final String ANT_FAILED = "antExecutionFailed";
	public static final String ANT_ACCUMULATED = "accumulatedProperties";
	public static final String SYMPTOM_SUB_DIR = "saf_symptomSubDir";

	private String antFile;
	private String antTarget;
	private Properties properties;
	private String antResult = null;
	private boolean antExecutionFailed = false;
	private Properties accumulatedProperties = null;

	/**
	 * The task as the agent creates it.
	 */
	public InvokeAntTask() {
		super();
	}

	/**
	 * The request for one target.
	 */
	public InvokeAntTask(String antFile, String antTarget, Properties properties) {
		super();
		this.antFile = antFile;
		this.antTarget = antTarget;
		this.properties = properties;
	}

	public String getAntTarget() {
		return antTarget;
	}

	public Properties getProperties() {
		return properties;
	}

	public boolean isAntExecutionFailed() {
		return antExecutionFailed;
	}

	public String getAntResult() {
		return antResult;
	}

	public Properties getAccumulatedProperties() {
		return accumulatedProperties;
	}

	/**
	 * @return the request data: file, target and properties
	 */
	public JSONObject getRequestData() throws Exception {
		JSONObject data = new JSONObject();
		data.put(ANT_FILE, antFile);
		if (antTarget != null) {
			data.put(ANT_TARGET, antTarget);
		}
		if (properties != null) {
			data.put(ANT_PROPERTIES, new JSONObject(properties).toString());
		}
		return data;
	}

	/**
	 * Take the agent's answer.
	 * 
	 * @param response the JSON text the agent returned
	 */
	public void setResponse(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		antResult = json.optString(ANT_RESULT, "");
		antExecutionFailed = json.optBoolean(ANT_FAILED, true);
		accumulatedProperties = null;
		JSONObject accumulated = json.optJSONObject(ANT_ACCUMULATED);
		if (accumulated == null && json.optString(ANT_ACCUMULATED, "").startsWith("{")) {
			accumulated = new JSONObject(json.getString(ANT_ACCUMULATED));
		}
		if (accumulated != null && accumulated.length() > 0) {
			accumulatedProperties = new Properties();
			for (Iterator it = accumulated.keys(); it.hasNext();) {
				String key = (String) it.next();
				accumulatedProperties.setProperty(key, accumulated.getString(key));
			}
		}
	}

	/**
	 * Runs the target on this agent.
	 */
	@Override
	public String execute(Hashtable hashKeys) {
		setResponseMimeType("application/json");
		antFile = (String) hashKeys.get(ANT_FILE);
		antTarget = (String) hashKeys.get(ANT_TARGET);
		properties = new Properties();
		try {
			String props = (String) hashKeys.get(ANT_PROPERTIES);
			if (props != null && props.trim().length() > 0) {
				JSONObject json = new JSONObject(props);
				for (Iterator it = json.keys(); it.hasNext();) {
					String key = (String) it.next();
					properties.setProperty(key, json.getString(key));
				}
			}
			File buildFile = findAntFile(antFile, properties.getProperty(SYMPTOM_SUB_DIR));
			if (buildFile == null) {
				getResponseStatus().setValidated(false);
				getResponseStatus().setValidatedText(antFile);
				return "";
			}
			runTarget(buildFile);

			JSONObject response = new JSONObject();
			response.put(ANT_RESULT, antResult);
			response.put(ANT_FAILED, antExecutionFailed);
			response.put(ANT_ACCUMULATED, new JSONObject(accumulatedProperties == null ? new Properties() : accumulatedProperties));
			return response.toString();
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "execute", e);
			getResponseStatus().setExecuted(false);
			getResponseStatus().setExecutedText(e.getMessage());
			return "";
		}
	}

	private static File findAntFile(String name, String symptomSubDir) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		File scripts = new File(ServerUtils.getDocRoot(), SCRIPTS_FOLDER);
		File file = new File(scripts, name);
		if (!(file.isFile() && isInside(scripts, file)) && symptomSubDir != null) {
			file = new File(new File(scripts, symptomSubDir), name);
		}
		return file.isFile() && isInside(scripts, file) ? file : null;
	}

	private static boolean isInside(File dir, File file) {
		try {
			String root = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the target (the default target when none is named) of buildFile with the properties.
	 * The Ant output becomes the result; the properties the run set or changed become the
	 * accumulated properties.
	 */
	void runTarget(File buildFile) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true);
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(ps);
		logger.setErrorPrintStream(ps);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		logger.setEmacsMode(true);

		Project project = new Project();
		project.addBuildListener(logger);
		antExecutionFailed = false;
		try {
			project.setUserProperty("ant.file", buildFile.getAbsolutePath());
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				project.setUserProperty((String) entry.getKey(), (String) entry.getValue());
			}
			project.init();
			ProjectHelper.configureProject(project, buildFile);
			String target = antTarget;
			if (target == null || target.trim().length() == 0) {
				target = project.getDefaultTarget();
			}
			project.executeTarget(target);
		} catch (BuildException e) {
			antExecutionFailed = true;
			ps.println(e.getMessage());
		}
		ps.flush();
		antResult = out.toString().trim();

		accumulatedProperties = new Properties();
		Hashtable<String, Object> after = project.getProperties();
		Properties system = System.getProperties();
		for (Map.Entry<String, Object> entry : after.entrySet()) {
			String key = entry.getKey();
			String value = String.valueOf(entry.getValue());
			if (key.startsWith("ant.") || key.equals("basedir") || system.containsKey(key)) {
				continue;
			}
			if (!value.equals(properties.getProperty(key))) {
				accumulatedProperties.setProperty(key, value);
			}
		}
	}
}
