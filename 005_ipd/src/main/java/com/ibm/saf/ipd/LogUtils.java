package com.ibm.saf.ipd;

import com.ibm.saf.ipd.symptom.ScriptMetaData;
import com.ibm.saf.ipd.symptom.SymptomDownloadUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.PrefsConstants;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Helpers for the installed symptom catalogs and the log patterns taken from them.
 * 
 * The log patterns are kept per pattern key (a component type) as one comma-joined String, in
 * memory and in the preferences /com/ibm/saf/server/logPatterns/&lt;key&gt; (key "pattern"); the
 * key "catalogs" there lists the uids of the catalogs that brought the key.
 */
public class LogUtils {

	private static final String CLAS = LogUtils.class.getCanonicalName();

	private static final String PATTERN = "pattern";
	private static final String CATALOGS = "catalogs";

	/** Format of the event times the log adapter reads (the IRU_TIMEFORMAT placeholder). */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static HashMap<String, String> patterns = null;

	/**
	 * @return a copy of the patterns: pattern key to a comma-joined String of patterns
	 */
	public static synchronized HashMap getPatterns() {
		if (patterns == null) {
			patterns = new HashMap<String, String>();
			try {
				Preferences root = Preferences.systemRoot().node(PrefsConstants.PATTERNS_PATH);
				for (String key : root.childrenNames()) {
					String value = root.node(key).get(PATTERN, "");
					if (value.length() > 0) {
						patterns.put(key, value);
					}
				}
			} catch (BackingStoreException e) {
				LogFactory.getLogger().log(900, 200, CLAS, "getPatterns", IpdResources.get().getString("commonBackingStoreException"), e);
			}
		}
		return new HashMap<String, Object>(patterns);
	}

	/**
	 * Replace the patterns. Each value may be a comma-joined String or a list of patterns; it is
	 * kept as one comma-joined String. Keys no longer in the map are dropped.
	 * 
	 * @param map the patterns by pattern key, or null to drop them all
	 * @param locale the locale of the messages logged
	 */
	public static synchronized void setPatterns(HashMap map, Locale locale) {
		HashMap<String, String> newPatterns = new HashMap<String, String>();
		if (map != null) {
			for (Object entry : map.entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				String value = null;
				if (e.getValue() instanceof List) {
					value = BaseAlert.getListAsString((List<?>) e.getValue(), -1);
				} else if (e.getValue() != null) {
					value = e.getValue().toString();
				}
				if (value != null && value.trim().length() > 0) {
					newPatterns.put((String) e.getKey(), value);
				}
			}
		}
		patterns = newPatterns;
		try {
			Preferences root = Preferences.systemRoot().node(PrefsConstants.PATTERNS_PATH);
			for (String key : root.childrenNames()) {
				if (!newPatterns.containsKey(key)) {
					root.node(key).removeNode();
				}
			}
			for (Map.Entry<String, String> e : newPatterns.entrySet()) {
				root.node(e.getKey()).put(PATTERN, e.getValue());
			}
			root.flush();
		} catch (BackingStoreException e) {
			LogFactory.getLogger().log(900, 200, CLAS, "setPatterns", IpdResources.get().getString("commonBackingStoreException", locale), e);
		}
	}

	/**
	 * Record that the catalog brought these pattern keys.
	 */
	public static synchronized void addCatalogForKeys(String catalogUid, ArrayList<String> keys) {
		if (catalogUid == null || keys == null) {
			return;
		}
		try {
			Preferences root = Preferences.systemRoot().node(PrefsConstants.PATTERNS_PATH);
			for (String key : keys) {
				Preferences node = root.node(key);
				ArrayList<String> catalogs = BaseAlert.getStringAsList(node.get(CATALOGS, ""));
				if (!catalogs.contains(catalogUid)) {
					catalogs.add(catalogUid);
				}
				node.put(CATALOGS, BaseAlert.getListAsString(catalogs, -1));
			}
			root.flush();
		} catch (BackingStoreException e) {
			LogFactory.getLogger().log(900, 200, CLAS, "addCatalogForKeys", IpdResources.get().getString("commonBackingStoreException"), e);
		}
	}

	/**
	 * Forget the catalog's pattern keys: a key that no other catalog brought is dropped with its
	 * patterns.
	 * 
	 * @return the pattern keys the catalog had brought
	 */
	public static synchronized ArrayList<String> removeCatalogFromKeys(String catalogUid) {
		ArrayList<String> affected = new ArrayList<String>();
		if (catalogUid == null) {
			return affected;
		}
		getPatterns();
		try {
			Preferences root = Preferences.systemRoot().node(PrefsConstants.PATTERNS_PATH);
			for (String key : root.childrenNames()) {
				Preferences node = root.node(key);
				ArrayList<String> catalogs = BaseAlert.getStringAsList(node.get(CATALOGS, ""));
				if (catalogs.remove(catalogUid)) {
					affected.add(key);
					if (catalogs.isEmpty()) {
						node.removeNode();
						patterns.remove(key);
					} else {
						node.put(CATALOGS, BaseAlert.getListAsString(catalogs, -1));
					}
				}
			}
			root.flush();
		} catch (BackingStoreException e) {
			LogFactory.getLogger().log(900, 200, CLAS, "removeCatalogFromKeys", IpdResources.get().getString("commonBackingStoreException"), e);
		}
		return affected;
	}

	/**
	 * @return the format of the event times the log adapter reads
	 */
	public static String getTimeFormat() {
		return TIME_FORMAT;
	}

	/**
	 * @return the folder of the catalog under saf_symptoms: its file name without the extension,
	 *         "_" and its uid; null when the catalog is not known
	 */
	public static String getSymptomSubDirName(String catalogUid) {
		String filename = getCatalogFilename(catalogUid);
		if (filename == null) {
			return null;
		}
		int extLoc = filename.lastIndexOf(".");
		if (extLoc > -1) {
			filename = filename.substring(0, extLoc);
		}
		return filename + "_" + catalogUid;
	}

	/**
	 * @return the path of an action directive (action XML) of the catalog folder subDir
	 */
	public static String getFullyQualifiedActionDirective(String subDir, String actionDirective) {
		return SymptomDownloadUtils.SAF_SYMPTOMS_PATH + subDir + File.separatorChar + actionDirective;
	}

	/**
	 * Read an installed action XML. Its message bundles are in its own folder, its Ant files in
	 * the doc root's scripts/&lt;catalog folder&gt;.
	 */
	public static ScriptMetaData getActionXMLMetaData(File actionXml) throws Exception {
		File propDir = actionXml.getAbsoluteFile().getParentFile();
		File antDir = new File(ServerUtils.getDocRoot() + "scripts", propDir.getName());
		ScriptMetaData metaData = new ScriptMetaData();
		metaData.loadFromFile(actionXml, antDir, propDir);
		return metaData;
	}

	/**
	 * @return the file name the catalog was imported from, or null
	 */
	public static String getCatalogFilename(String catalogUid) {
		return getCatalogValue(catalogUid, "filename");
	}

	/**
	 * @return the version of the catalog, or null
	 */
	public static String getCatalogVersion(String catalogUid) {
		return getCatalogValue(catalogUid, "version");
	}

	private static String getCatalogValue(String catalogUid, String key) {
		if (catalogUid == null || catalogUid.length() == 0) {
			return null;
		}
		try {
			Preferences root = Preferences.systemRoot().node(PrefsConstants.SYMPTOM_CATALOG_PATH);
			if (root.nodeExists(catalogUid)) {
				return root.node(catalogUid).get(key, null);
			}
		} catch (BackingStoreException e) {
			LogFactory.getLogger().log(900, 200, CLAS, "getCatalogValue", IpdResources.get().getString("commonBackingStoreException"), e);
		} catch (IllegalArgumentException e) {
			// not a node name
		}
		return null;
	}
}
