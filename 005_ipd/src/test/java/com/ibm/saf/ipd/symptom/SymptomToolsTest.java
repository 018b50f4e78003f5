/*
 * Runs ScriptMerge, SymptomBuildTool and ScriptExtractor through their main methods on files that
 * writeInput makes in a fresh temporary folder before each test. The catalog names its texts with
 * %key% placeholders and its two effects refer to restart.xml and cleanup.xml, which are written
 * together with an Ant file, a message bundle and catalog texts in three locales. Tests read
 * outputs back as UTF-8 text and check embedded scripts, replaced texts and the fallback to
 * default texts. runTool starts a tool in its own JVM to read its exit status.
 */
package com.ibm.saf.ipd.symptom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools that build symptom catalogs, run through their main methods as users run
 * them: ScriptMerge, SymptomBuildTool and ScriptExtractor, on a catalog with two action scripts, their
 * message bundles and the catalog texts in English (default), French and German.
 */
public class SymptomToolsTest {

	/** the schema shipped in the doc root, where ScriptMerge looks by default */
	private static final String XSD = "src/main/docroot/iru_actionScript.xsd";

	/**
	 * def1 has a description and def2 none; each effect names its action script by file name.
	 */
	private static final String CATALOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<symptom:symptomCatalog xmlns:symptom=\"urn:demo\">\n"
			+ "<metadata><name>%title%</name><version>1.0</version></metadata>\n"
			+ "<symptom:symptomDefinition><metadata><uuid>def1</uuid><name>%oom%</name>"
			+ "<description><message>%oomDesc%</message></description></metadata>"
			+ "<ruleRef>#rule1</ruleRef><effectRef>#effect1</effectRef></symptom:symptomDefinition>\n"
			+ "<symptom:symptomDefinition><metadata><uuid>def2</uuid><name>%disk%</name></metadata>"
			+ "<ruleRef>#rule2</ruleRef><effectRef>#effect2</effectRef></symptom:symptomDefinition>\n"
			+ "<symptom:symptomEffect><uuid>effect1</uuid><action directive=\"restart.xml\"/></symptom:symptomEffect>\n"
			+ "<symptom:symptomEffect><uuid>effect2</uuid><action directive=\"cleanup.xml\"/></symptom:symptomEffect>\n"
			+ "</symptom:symptomCatalog>\n";

	// written as ScriptMetaData writes a script back, so an extracted script can be compared
	private static final String RESTART = "<!-- restart the server -->\n<script name=\"restart.xml\" msgBundle=\"restartMsgs\">\n"
			+ "\t<recommendation>\n\t\t<scriptStep resource=\"appserver\">\n"
			+ "\t\t\t<localizedMessage key=\"restart\">Restart the server</localizedMessage>\n"
			+ "\t\t\t<ant file=\"restart_ant.xml\" target=\"restart\"/>\n\t\t\t<property name=\"server\" value=\"demo\"/>\n"
			+ "\t\t</scriptStep>\n\t</recommendation>\n</script>\n";
	/**
	 * A manual step with no XML declaration and no msgBundle.
	 */
	private static final String CLEANUP = "<script name=\"cleanup.xml\">\n\t<recommendation>\n"
			+ "\t\t<manualStep resource=\"system\" helpURI=\"help/disk.html\">\n"
			+ "\t\t\t<localizedMessage key=\"clean\">Remove old logs</localizedMessage>\n"
			+ "\t\t</manualStep>\n\t</recommendation>\n</script>\n";
	/**
	 * Echoes the server property, which restart.xml sets to "demo".
	 */
	private static final String ANT = "<project default=\"restart\"><target name=\"restart\"><echo message=\"${server}\"/></target></project>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Rebuilt before every test, so no test sees another's output.
	 */
	private File catalog, scripts, nls, ant, dst;

	@Before
	public void writeInput() throws Exception {
		catalog = write(tmp.getRoot(), "demo.symptom", CATALOG);
		scripts = tmp.newFolder("actions");
		// restart.xml gets an XML declaration; cleanup.xml is written without one.
		write(scripts, "restart.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + RESTART);
		write(scripts, "cleanup.xml", CLEANUP);
		ant = tmp.newFolder("ant");
		write(ant, "restart_ant.xml", ANT);
		nls = tmp.newFolder("nls");
		write(nls, "restartMsgs.properties", "restart=Restart the {0} server\n");
		write(nls, "restartMsgs_fr.properties", "restart=Red\\u00e9marrer {0}\n");
		// the catalog texts: French and German lack keys, which come from the default file
		write(nls, "demo.properties", "title=Demo\noom=Out of memory\noomDesc=Heap & stack\ndisk=Disk full\n");
		// The French and German texts each hold one key; every other key comes from
		// demo.properties.
		write(nls, "demo_fr.properties", "oom=M\\u00e9moire\n");
		write(nls, "demo_de.properties", "disk=Platte voll\n");
		// dst is not created here; ScriptMerge creates it, while the build tool test makes it
		// first.
		dst = new File(tmp.getRoot(), "out");
	}

	@Test
	public void scriptMergeEmbedsTheScriptsAndBuildsEachLocale() throws Exception {
		// "-key value" in one argument and keys in any case work as "-key" "value"
		ScriptMerge.main(new String[] { "-sym", catalog.getPath(), "-SCR " + scripts.getPath(), "-nls", nls.getPath(),
				"-xsd", XSD, "-ant", ant.getPath(), "-dst", dst.getPath() });

		String merged = read(new File(dst, "demo.symptom"));
		// Both scripts are embedded in the merged catalog.
		assertEquals(2, SymptomUtils.extractScriptsFromSymptomDB(new File(dst, "demo.symptom"), false).size());
		// Placeholders are replaced from demo.properties, and "&" is escaped as XML.
		assertTrue(merged, merged.contains("<name>Out of memory</name>") && merged.contains("Heap &amp; stack"));
		// The Ant file and the French message bundle are embedded along with the scripts.
		assertTrue(merged, merged.contains("<antFile name=\"restart_ant.xml\">") && merged.contains("<propertiesFile name=\"restartMsgs_fr.properties\">"));

		String fr = read(new File(dst, "demo_fr.symptom"));
		// oom is French; the disk name and the description fall back to the default texts.
		assertTrue(fr, fr.contains("<name>M\u00e9moire</name>") && fr.contains("<name>Disk full</name>") && fr.contains("Heap &amp; stack"));
		// A missing key does not leave "null", and locale catalogs carry no scripts.
		assertFalse(fr, fr.contains("null") || fr.contains("<script"));
		String de = read(new File(dst, "demo_de.symptom"));
		assertTrue(de, de.contains("<name>Platte voll</name>") && de.contains("<name>Out of memory</name>"));
	}

	@Test
	public void mergeOnlyStopsAfterTheMergeAndLeavesTheNextOption() throws Exception {
		ScriptMerge.main(new String[] { "-mergeOnly", "-sym", catalog.getPath(), "-scr", scripts.getPath(), "-nls", nls.getPath(),
				"-xsd", XSD, "-ant", ant.getPath(), "-dst", dst.getPath() });

		// Only the merged catalog is written, no locale files.
		assertEquals("[demo.symptom]", Arrays.toString(dst.list()));
		String merged = read(new File(dst, "demo.symptom"));
		// With -mergeOnly the placeholders stay unreplaced while the scripts are embedded.
		assertTrue(merged, merged.contains("<name>%oom%</name>") && merged.contains("name=\"cleanup.xml\""));
	}

	@Test
	public void scriptThatBreaksTheSchemaStopsTheMerge() throws Exception {
		// The bogus element is not allowed by the schema.
		write(scripts, "cleanup.xml", CLEANUP.replace("<recommendation>", "<recommendation><bogus/>"));
		ScriptMerge merge = new ScriptMerge();
		// Calling extractParams and merge directly lets the test catch the exception here.
		merge.extractParams(new String[] { "-sym", catalog.getPath(), "-scr", scripts.getPath(), "-nls", nls.getPath(), "-xsd", XSD,
				"-ant", ant.getPath(), "-dst", dst.getPath() });
		try {
			merge.merge();
			fail("merged an invalid script");
		} catch (Exception e) {
			// The error names the script that failed validation.
			assertTrue(e.getMessage(), e.getMessage().contains("cleanup.xml"));
		}
		// A failed merge writes no catalog.
		assertFalse(new File(dst, "demo.symptom").exists());
	}

	@Test
	public void symptomBuildToolWritesOneCatalogPerLocale() throws Exception {
		// The build tool is given an existing output directory.
		dst.mkdirs();
		// The merged copy differs only in its title placeholder, %nowhere%, which no properties
		// file defines.
		File merged = write(tmp.getRoot(), "merged.symptom", CATALOG.replace("%title%", "%nowhere%"));
		SymptomBuildTool.main(new String[] { catalog.getPath(), dst.getPath(), nls.getPath(), merged.getPath() });

		// a locale file holds the definitions only, after the id of the last uuid
		String fr = read(new File(dst, "demo_fr.symptom"));
		// effect2 is the last uuid in CATALOG; the header line ends in CRLF.
		assertTrue(fr, fr.startsWith("id=effect2\r\n<symptom:symptomDefinition>"));
		assertTrue(fr, fr.contains("<name>M\u00e9moire</name>") && fr.contains("<name>Disk full</name>"));
		String de = read(new File(dst, "demo_de.symptom"));
		// The German description falls back to the default text.
		assertTrue(de, de.contains("<name>Platte voll</name>") && de.contains("<message>Heap &amp; stack</message>"));
		// the default catalog comes from the merged one; a key no file has is marked
		String def = read(new File(dst, "demo.symptom"));
		// The undefined %nowhere% key becomes --MISSING--.
		assertTrue(def, def.contains("<name>--MISSING--</name>") && def.contains("<name>Out of memory</name>"));

		// a missing input ends the tool with a failure status
		assertEquals(1, runTool(SymptomBuildTool.class, new File(tmp.getRoot(), "missing.symptom").getPath(), dst.getPath(), nls.getPath(), merged.getPath()));
	}

	@Test
	public void scriptExtractorGivesBackTheMergedScripts() throws Exception {
		// The merge runs first so there is an embedded catalog to extract from.
		ScriptMerge.main(new String[] { "-mergeOnly", "-sym", catalog.getPath(), "-scr", scripts.getPath(), "-nls", nls.getPath(),
				"-xsd", XSD, "-ant", ant.getPath(), "-dst", dst.getPath() });
		File out = tmp.newFolder("extracted");
		ScriptExtractor.main(new String[] { new File(dst, "demo.symptom").getPath(), new File(out, "scripts").getPath(),
				new File(out, "ant").getPath(), new File(out, "nls").getPath() });

		// the steps write a space before the closing '>' of their start tag
		assertEquals(RESTART, read(new File(out, "scripts/restart.xml")).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", "").replace("  >", ">"));
		// The Ant file must come back byte for byte below.
		assertEquals(CLEANUP, read(new File(out, "scripts/cleanup.xml")).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", "").replace("  >", ">"));
		assertEquals(ANT, read(new File(out, "ant/restart_ant.xml")));
		String[] bundles = new File(out, "nls").list();
		// File.list gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(bundles);
		// No bundle appears for cleanup.xml, which names no msgBundle.
		assertEquals("[restartMsgs.properties, restartMsgs_fr.properties]", Arrays.toString(bundles));
		assertEquals(read(new File(nls, "restartMsgs_fr.properties")), read(new File(out, "nls/restartMsgs_fr.properties")));

		// a missing catalog ends the tool with a failure status
		assertEquals(1, runTool(ScriptExtractor.class, new File(tmp.getRoot(), "missing.symptom").getPath(), out.getPath(), out.getPath(), out.getPath()));
	}

	/** runs a tool's main in its own process, as a build runs it, and gives back its exit status */
	private static int runTool(Class<?> tool, String... args) throws Exception {
		// The same java executable and class path as the test JVM.
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), tool.getName()));
		cmd.addAll(Arrays.asList(args));
		// Output is merged and discarded so the child cannot block on a full pipe; waitFor returns
		// its exit status.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Files.write without options creates the file or truncates an existing one.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
