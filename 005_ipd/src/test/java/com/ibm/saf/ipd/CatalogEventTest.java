/*
 * Imports sample.symptom and its French variant from test resources inside this JVM, then feeds
 * events straight to ProcessEventTask and checks the stored alerts, the log patterns and the
 * alert's action script. Every test uses the one imported catalog and the same alert store;
 * removeCatalog undoes the import and shuts Derby down after the last test.
 */
package com.ibm.saf.ipd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.saf.client.ant.InvokeAntTask;
import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.ipd.symptom.ScriptStep;
import com.ibm.saf.ipd.symptom.SymptomCatalog;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A catalog imported from a file: URL (with its French variant) gives the log patterns, symptoms
 * and action scripts that events are matched against. The doc root and the system preferences are
 * under target/ (surefire sets com.ibm.saf.rootDirectory and java.util.prefs.systemRoot).
 */
public class CatalogEventTest {

	/**
	 * A file: URL that is both the import source and the key removeCatalog needs.
	 */
	private static String url;

	@BeforeClass
	public static void importCatalog() throws Exception {
		new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
		new File(System.getProperty("com.ibm.saf.rootDirectory"), "Log").mkdirs();
		File catalog = new File(System.getProperty("com.ibm.saf.rootDirectory"), "../catalogs/sample.symptom");
		catalog.getParentFile().mkdirs();
		// The _fr file sits next to the base catalog, and the import takes it as the French locale
		// variant.
		for (String name : new String[] { "sample.symptom", "sample_fr.symptom" }) {
			InputStream in = CatalogEventTest.class.getResourceAsStream(name);
			Files.copy(in, new File(catalog.getParentFile(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		}
		url = catalog.getCanonicalFile().toURI().toString();

		ArrayList<String> keys = new ArrayList<String>();
		// A null or empty list of messages means the import reported no problems.
		ArrayList<String> msgs = SymptomCatalog.importCatalog(ServerUtils.getDocRoot(), url, url, keys, false, Locale.ENGLISH);
		assertTrue(String.valueOf(msgs), msgs == null || msgs.isEmpty());
		// keys is filled with the pattern keys the catalog defines, here only sampleKey.
		assertEquals("[sampleKey]", keys.toString());
	}

	@AfterClass
	public static void removeCatalog() {
		SymptomCatalog.removeCatalog(ServerUtils.getDocRoot(), url, Locale.ENGLISH);
		// Removing the catalog also removes its pattern key.
		assertNull(LogUtils.getPatterns().get("sampleKey"));
		IPDStore.shutdownDerby();
	}

	@Test
	public void patternsAreOneCommaJoinedStringPerKey() {
		// SafLogFileSensor casts each value to String
		assertEquals("OutOfMemory", (String) LogUtils.getPatterns().get("sampleKey"));
	}

	@Test
	public void matchingEventMakesAnAlertAndRepeatsCountUp() throws Exception {
		Properties ext = new Properties();
		ext.setProperty("IRUMiddlewareIdentifier", "sol1");
		// The message contains the pattern OutOfMemory, so the event matches a symptom and makes
		// an alert.
		Alert alert = ProcessEventTask.processEvent(ProcessEventTask.createEvent("java.lang.OutOfMemoryError: heap", "sampleKey", "sampleKey", "localhost", ext, null));
		assertNotNull(alert);
		int before = IPDStore.getAlert("" + alert.getAlertUid(), Locale.ENGLISH).getRepeatCount();
		ProcessEventTask.processEvent(ProcessEventTask.createEvent("java.lang.OutOfMemoryError: heap", "sampleKey", "sampleKey", "localhost", ext, null));
		Alert stored = IPDStore.getAlert("" + alert.getAlertUid(), Locale.ENGLISH);
		// The repeated event updates the same alert, raising its repeat count by one rather than
		// making a new alert.
		assertEquals(before + 1, stored.getRepeatCount());
		assertEquals(60, stored.getSeverity());
		// Affected solutions come from the event's IRUMiddlewareIdentifier.
		assertEquals("[sol1]", String.valueOf(stored.getAffectedSolutions()));
		assertEquals("Out of memory", stored.getDisplayName(Locale.ENGLISH));
		// the locale variant next to the catalog gave the French texts
		assertEquals("M\u00e9moire \u00e9puis\u00e9e", IPDStore.getAlert("" + alert.getAlertUid(), Locale.FRENCH).getDisplayName(Locale.FRENCH));

		// An event that matches no pattern yields null rather than an alert.
		assertNull(ProcessEventTask.processEvent(ProcessEventTask.createEvent("all is well", "sampleKey", "sampleKey", "localhost", ext, null)));
	}

	@Test
	public void actionScriptOfTheAlertRunsItsAntTarget() throws Exception {
		Properties ext = new Properties();
		ext.setProperty("IRUMiddlewareIdentifier", "sol2");
		Alert alert = ProcessEventTask.processEvent(ProcessEventTask.createEvent("OutOfMemory", "sampleKey", "sampleKey", "localhost", ext, null));
		// The alert is reread from the store to get its symptom subdirectory and action
		// directives.
		alert = IPDStore.getAlert("" + alert.getAlertUid(), Locale.ENGLISH);
		File action = new File(LogUtils.getFullyQualifiedActionDirective(alert.getSymptomSubDirName(), alert.getActionDirectives()[0]));
		ScriptMetaData md = LogUtils.getActionXMLMetaData(action);
		assertTrue(md.isAutoVerifiable());
		// toXML resolves the step texts for the locale and this alert.
		String xml = md.toXML(Locale.ENGLISH, alert).toString();
		// the message comes from the bundle the catalog carried
		assertTrue(xml, xml.contains("Restart the {0} server"));

		ScriptMetaData resolved = new ScriptMetaData();
		// Parsing the resolved XML again gives steps that carry the resolved values.
		resolved.loadFromString(xml);
		ScriptStep step = (ScriptStep) resolved.getRecommendationBlocks().get(0).getSteps().get(0);
		Properties props = alert.getPropertiesForAnt(step, null, null, null, "user", "pw", "7044", Locale.ENGLISH);
		// Builds the request the agent would receive for invokeAnt, runs it with a server-side
		// InvokeAntTask, and hands the answer to a client-side one to parse.
		Hashtable<String, String> request = new Hashtable<String, String>();
		request.put(InvokeAntTask.ANT_FILE, step.getAntFilename());
		request.put(InvokeAntTask.ANT_TARGET, step.getAntTarget());
		request.put(InvokeAntTask.ANT_PROPERTIES, new org.json.JSONObject(props).toString());
		InvokeAntTask client = new InvokeAntTask(step.getAntFilename(), step.getAntTarget(), props);
		client.setResponse(new InvokeAntTask().execute(request));
		assertEquals(false, client.isAntExecutionFailed());
		assertTrue(client.getAntResult(), client.getAntResult().contains("restarting sample"));
		// The Ant target sets restarted=yes, which returns through the accumulated properties.
		assertEquals("yes", client.getAccumulatedProperties().getProperty("restarted"));
	}
}
