/*
 * Checks that an imported catalog survives server restarts. importCatalog copies the sample
 * catalog to restart-catalogs beside the doc root, imports it, records the uid of version 1.0 and
 * checks an out-of-memory event gives an alert. The tests depend on each other in name order: a
 * rewrites the file as version 1.1 and runs MonitorConfigAgent.startup, b drops the Derby database
 * and expects the 1.1 symptoms back, and c runs SymptomParser.main to delete the active catalogs.
 * removeLeftCatalogs deletes the catalog nodes with this URL that remain, clears the log patterns
 * and shuts Derby down.
 */
package com.ibm.saf.ipd.symptom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.IPDStore;
import com.ibm.saf.ipd.LogUtils;
import com.ibm.saf.ipd.ProcessEventTask;
import com.ibm.saf.ipd.monitor.MonitorConfigAgent;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An imported catalog across server restarts: the start re-imports a local catalog that changed on
 * disk, a re-created database gets the symptoms back, and SymptomParser deletes the active catalogs.
 * The tests run in name order on one imported catalog (surefire: doc root and prefs under target/).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogRestartTest {

	/**
	 * One child per catalog uid, holding url, version, active and lastUpdateTime.
	 */
	private static Preferences CATALOGS;
	private static File catalog;
	/**
	 * Uid of version 1.0, checked as inactive after the re-import and as still present after c.
	 */
	private static String firstUid;

	@BeforeClass
	public static void importCatalog() throws Exception {
		new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
		new File(ServerUtils.getDocRoot(), "Log").mkdirs();
		CATALOGS = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog");
		catalog = new File(ServerUtils.getDocRoot(), "../restart-catalogs/sample.symptom").getCanonicalFile();
		catalog.getParentFile().mkdirs();
		InputStream in = CatalogRestartTest.class.getResourceAsStream("/com/ibm/saf/ipd/sample.symptom");
		Files.copy(in, catalog.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		String url = catalog.toURI().toString();
		ArrayList<String> msgs = SymptomCatalog.importCatalog(ServerUtils.getDocRoot(), url, url, new ArrayList<String>(), false, Locale.ENGLISH);
		// A null message list means the import succeeded; otherwise the messages are shown.
		assertTrue(String.valueOf(msgs), msgs == null);
		firstUid = catalogUid("1.0");
		assertNotNull(event("java.lang.OutOfMemoryError"));
	}

	@AfterClass
	public static void removeLeftCatalogs() throws Exception {
		ArrayList<Preferences> left = new ArrayList<Preferences>();
		for (String uid : CATALOGS.childrenNames()) {
			// Only the nodes of this test's catalog URL are deleted.
			if (catalog.toURI().toString().equals(CATALOGS.node(uid).get("url", null))) {
				left.add(CATALOGS.node(uid));
			}
		}
		SymptomParser.deleteCatalogs(left);
		// SymptomParser leaves the log patterns; no catalog is left to bring any
		LogUtils.setPatterns(null, Locale.ENGLISH);
		IPDStore.shutdownDerby();
	}

	@Test
	public void a_startReimportsALocalCatalogThatChangedOnDisk() throws Exception {
		String text = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8);
		// The version becomes 1.1 and the quoted 'OutOfMemory' pattern becomes 'StackOverflow'.
		Files.write(catalog.toPath(), text.replace("<version>1.0", "<version>1.1").replace("'OutOfMemory'", "'StackOverflow'")
				.getBytes(StandardCharsets.UTF_8));
		// Moves the modification time 2 s ahead so it differs from the one recorded at import.
		catalog.setLastModified(System.currentTimeMillis() + 2000);

		assertTrue(new MonitorConfigAgent().startup());

		// The log pattern of sampleKey now comes from the rewritten catalog.
		assertTrue(((String) LogUtils.getPatterns().get("sampleKey")).contains("StackOverflow"));
		assertNotNull(event("java.lang.StackOverflowError"));
		// The old message no longer matches any symptom, so no alert comes back.
		assertEquals(null, event("java.lang.OutOfMemoryError"));
		assertFalse(CATALOGS.node(firstUid).getBoolean("active", true));
		// The new version's node stores the file's modification time.
		assertEquals(catalog.lastModified(), CATALOGS.node(catalogUid("1.1")).getLong("lastUpdateTime", 0));
	}

	@Test
	public void b_recreatedDatabaseGetsTheSymptomsBack() throws Exception {
		IPDStore.dropDerbyDatabase();
		// Resets the shutdown flag so the store can be opened again after the drop.
		IPDStore.resetShutdownFlag();
		// the next use of the store creates the database again and recovers the symptoms
		Alert alert = event("java.lang.StackOverflowError");
		assertNotNull(alert);
		// The display name is unchanged because only the pattern was rewritten, not the name.
		assertEquals("Out of memory", IPDStore.getAlert("" + alert.getAlertUid(), Locale.ENGLISH).getDisplayName(Locale.ENGLISH));
	}

	@Test
	public void c_symptomParserDeletesTheActiveCatalogs() throws Exception {
		String uid = catalogUid("1.1");
		// Directories are named sample_<uid> under saf_symptoms and scripts.
		File symptoms = new File(ServerUtils.getDocRoot(), "saf_symptoms/sample_" + uid);
		File scripts = new File(ServerUtils.getDocRoot(), "scripts/sample_" + uid);
		assertTrue(symptoms.isDirectory() && scripts.isDirectory());

		SymptomParser.main(new String[0]);

		// The active version's files and its preference node are all gone.
		assertFalse(symptoms.exists() || scripts.exists() || CATALOGS.nodeExists(uid));
		// the replaced version is inactive and stays
		assertTrue(CATALOGS.nodeExists(firstUid));
	}

	private static String catalogUid(String version) throws Exception {
		for (String uid : CATALOGS.childrenNames()) {
			Preferences node = CATALOGS.node(uid);
			if (catalog.toURI().toString().equals(node.get("url", null)) && version.equals(node.get("version", null))) {
				return uid;
			}
		}
		// Null when no node has this URL and version.
		return null;
	}

	private static Alert event(String msg) throws Exception {
		// Empty properties give the event no solution; the result is null when no symptom matches.
		return ProcessEventTask.processEvent(ProcessEventTask.createEvent(msg, "sampleKey", "sampleKey", "localhost", new Properties(), null));
	}
}
