package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.Alert;
import com.ibm.saf.ipd.IPDStore;
import com.ibm.saf.ipd.IpdResources;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.external.SharedUtils;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class parses a symptom catalog to extract rules and effects and stores the resulting symptoms
 * in the IPD store. It also manages the preferences nodes that describe the installed symptom catalogs.
 */
public class SymptomParser {
	public static final String copyright0 = "Licensed Materials - Property of Example Corp";
	public static final String copyright1 = "5724-S81 ";
	public static final String copyright2 = "(C) Copyright Example Corp 2007 All Rights Reserved.";
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private static final String CLASS_NAME = SymptomParser.class.getCanonicalName();
	private static final String SOURCE_COMPONENT_TYPE = "componentType";

	public SymptomParser() {
	}


	/**
	 * This function extracts various pieces of information and content from the symptom catalog file and populates the IPD store
	 * and the patternMap with new symptoms, applicable effects, and other relevant details.
	 *
	 * @param symptomCatalog The symptom catalog file
	 * @param patternMap A HashMap for use in storing the parsed symptom rule patterns, or null to start with an empty one. The key for each list of patterns is the component type.
	 * @param patternKeys An ArrayList so that the various patternMap keys can be listed in a certain order
	 * @param prefsNode The Preferences node associated with the catalog that is now being added.
	 * @param previousVersionNode The Preferences node associated with the pre-existing version of this catalog that should be removed.
	 * @param baseFilename The name of the symptom catalog file without any locale associations.
	 * @param urlLocation The location in the local filesystem where the content is being written or from where the catalog is being uploaded.
	 *
	 * @return the updated pattern map, or null if symptomCatalog is null.
	 *
	 * @throws Exception if the symptom catalog could not be processed
	 */

	public static HashMap<String, Object> extractPatterns(File symptomCatalog, HashMap<String, Object> patternMap, ArrayList<String> patternKeys, Preferences prefsNode, Preferences previousVersionNode, String baseFilename, String urlLocation) throws Exception {
		if(symptomCatalog != null) {
			// When symptomCatalog is given, the caller always gets a non-null map back.
			if(patternMap == null) patternMap = new HashMap<String, Object>();

			try {
				HashMap<String, String> rules = new HashMap<String, String>();
				HashMap<String, Node> effects = new HashMap<String, Node>();
				ArrayList<Node> definitions = new ArrayList<Node>();	// a list of definition nodes
				Node symptomCatalogNode = SymptomUtils.extractMonitoringData(symptomCatalog, definitions, effects, rules);

				/*
				 * If urlLocation is a file URL, use the file's last-modified time as the update time.
				 */

				long lastUpdate = System.currentTimeMillis();

				// The "file" prefix is matched case-insensitively. A URI that File cannot accept
				// throws, and that falls back to the current time.
				if(urlLocation != null && urlLocation.toLowerCase().startsWith("file")) {
					try {
						URI u = new URI(urlLocation);
						File f = new File(u);
						if(f.exists()) {
							lastUpdate = f.lastModified();
						}
					}

					catch(Throwable e) {
						// ignored; the current time is used instead
					}
				}



				/*
				 * Update the preferences nodes with the catalog data in the active node.  The third parameter is null if this is a new catalog,
				 * or may be set to the node associated with an existing version of the catalog if we are updating.
				 */

				updatePreferences(symptomCatalogNode, prefsNode, previousVersionNode, null, baseFilename, null, urlLocation, lastUpdate);


				/*
				 * If IPD has been used with an earlier version of this catalog,
				 * we should now remove pre-existing entries for the previous
				 * version from the database along with other objects that are no
				 * longer required, such as diagnostic test scripts.
				 */

				 if(previousVersionNode != null) {
				 // The previous version's node was marked inactive by updatePreferences just
				 // above. Its symptoms are deactivated here, and the catalogs that come back are
				 // removed from disk and preferences.
				 ArrayList<Preferences> list = IPDStore.deactivateSymptoms(previousVersionNode.name());
				 deleteCatalogs(list);
				 }

				int numNodes = definitions.size();
				StringBuilder serverRecommendations = new StringBuilder();
				StringBuilder clientRecommendations = new StringBuilder();

				StringBuilder recommendations; // where new recommendations will be stored (client or server)

				for (int iDefs=0; iDefs<numNodes; iDefs++) {
					// Both buffers are cleared for every definition so recommendations never carry
					// over to the next one. Only the buffer picked below is filled.
					serverRecommendations.setLength(0);
					clientRecommendations.setLength(0);
					
					Node def = definitions.get(iDefs);
					boolean isReport = SymptomUtils.isReport(def);

					boolean isReportableDefect = SymptomUtils.isReportableDefect(def);

					if (SymptomUtils.isServerCheck(def)) {
						recommendations = serverRecommendations;
					} else {
						recommendations = clientRecommendations;
					}

					ArrayList<Node> effectsForDefinition = SymptomUtils.getEffects(def);
					String actionDirectives = getActionDirectivesAndRecommendationsFromEffects(effects, effectsForDefinition, recommendations);

					boolean recommendationsFound = ((serverRecommendations.length() > 0) || (clientRecommendations.length() > 0));

					// Definitions with no directive, no report flag and no recommendation are
					// skipped. They add nothing to patternMap and nothing to the store.
					if ((actionDirectives != null) || isReport || recommendationsFound) {
						// This symptom may be of interest to us
						Node rule = SymptomUtils.getRule(def);
						if (rule != null) {
							// We have a reference to a rule associated with this definition
							String ruleUuid = SymptomUtils.getNodeText(rule);
							if (ruleUuid != null) {
								// Rule references may be written as "#uuid", but the rules map is
								// keyed without the "#".
								if (ruleUuid.startsWith("#")) ruleUuid = ruleUuid.substring(1);
								String xpathRule = rules.get(ruleUuid);

								if (xpathRule != null) {
									// We were able to find the actual xpath rule in the correlation catalog
									// This is the key function in extracting the correct pieces from the Xpath rule
									String componentType = processRule(patternMap,patternKeys,xpathRule);

									if (componentType != null) {
										// componentType is a convenient way of storing which key we store the pattern under
										String catalogNodeName = "";

										if (prefsNode != null) {
											catalogNodeName = prefsNode.name();

											// Get some of the important fields of the Definition node
											int severity = SymptomUtils.getPriority(def);
											int timeout = SymptomUtils.getTimeout(def);
											boolean isDiagnosticTest = SymptomUtils.isDiagnosticTest(def);
											boolean isAutoRun = SymptomUtils.isAutoRun(def);

											int symptomId = IPDStore.storeSymptom(catalogNodeName, ruleUuid, xpathRule, componentType, actionDirectives, severity, timeout, isDiagnosticTest, isReport, isReportableDefect, isAutoRun);
											// A negative id means the store did not save the
											// symptom, so no description is written.
											if (symptomId>=0) {
												/*
												 * The symptom was saved in the database, so fetch a description and save it
												 * with a null locale.
												 */
												String solution = null;
												if (isDiagnosticTest && recommendationsFound) {
													solution = SymptomUtils.getRecommendationsString(serverRecommendations, clientRecommendations);
												} else {
													solution = SymptomUtils.getMetaData(def, "solution");
												}
													
												// The null locale marks the default description.
												// Locale-specific text is added later by
												// extractDescriptions under the same rule uuid.
												IPDStore.storeSymptomDescription(symptomId, null, SymptomUtils.getMetaData(def, "description"), SymptomUtils.getMetaData(def, "name"), solution);
											} else {
												// log to Root Logger - the rule could not be saved
												LogFactory.getLogger().log(900, 200, CLASS_NAME, "extractPatterns", IpdResources.get().getString("symParserRuleNotSaved", new String[] { xpathRule }));
											}
										} else {
											// log to Root Logger - missing value for catalog node name
											LogFactory.getLogger().log(900, 200, CLASS_NAME, "extractPatterns", IpdResources.get().getString("symParserCatalogInfoMissing", new String[] { xpathRule }));
										}
									} else {
										// log to Root Logger - no component type found in XPath rule
										LogFactory.getLogger().log(900, 200, CLASS_NAME, "extractPatterns", IpdResources.get().getString("symParserNoComponentType", new String[] { xpathRule }));
									}
								} else {
									// log to Root Logger - no XPath rule found for pointer
									LogFactory.getLogger().log(900, 200, CLASS_NAME, "extractPatterns", IpdResources.get().getString("symParserRuleNotFound", new String[] { ruleUuid }));
								}
							}
						}
					}
				}
			}

			catch(Throwable t) {
				// Any Throwable, including Errors, is wrapped. The empty-key cleanup below does
				// not run in that case.
				throw(new Exception(IpdResources.get().getString("exceptionThrown", new String[] { t.getMessage() }), t));
			}

			/*
			 * Remove any keys whose pattern list or pattern string is empty.
			 */


			Set<String> keys = patternMap.keySet();
			// The keys are copied so entries can be removed from patternMap without breaking the
			// iteration.
			ArrayList<String> keyList = new ArrayList<String>();
			keyList.addAll(keys);
			Iterator<String> iter = keyList.iterator();

			while(iter.hasNext()) {
				String key = iter.next();
				Object obj = patternMap.get(key);

				if(obj instanceof ArrayList) {
					if(((ArrayList<?>)obj).isEmpty()) {
						patternMap.remove(key);
					}
				}

				else if(obj instanceof String) {
					// Whitespace-only strings count as empty. Values of any other type are kept.
					if(((String)obj).trim().length() == 0) {
						patternMap.remove(key);
					}

				}
			}

			return patternMap;
		} // end if symptomCatalog != null

		else {
			return null;
		}

	}

	/**
	 * This function obtains the action directive entries and recommendations from the effects associated with a symptom definition and stores 
	 * the recommendations in the container object passed via the function arguments.
	 * 
	 * @param effects A HashMap containing the effects node list for the XML file.
	 * @param effectsForDefinition An array of Node objects representing individual pointers to effect objects.
	 * @param list A StringBuilder provided to retain the text of effects that are recommendations.
	 * 
	 * @return A single String consisting of all of the various directive values stored as a comma-delimited list, or null if there are none.
	 */
	
	private static String getActionDirectivesAndRecommendationsFromEffects(HashMap<String,Node> effects, ArrayList<Node> effectsForDefinition, StringBuilder list) {
		String actionDirectives = null;

		if (effects != null && effectsForDefinition != null && !effectsForDefinition.isEmpty()) {
			// First we locate the actual Effect object that this pointer corresponds to
			StringBuilder sb = null;

			for (int i=0; i<effectsForDefinition.size();i++) {
				Node effect = effectsForDefinition.get(i);
				String effectUuid = SymptomUtils.getNodeText(effect);

				if (effectUuid != null) {
					if (effectUuid.startsWith("#")) effectUuid = effectUuid.substring(1);
					Node actionNode = effects.get(effectUuid); // could be recommendation or another element

					// References with no matching effect, or that point at a non-element node, are
					// skipped.
					if (actionNode != null && (actionNode.getNodeType() == Node.ELEMENT_NODE)) {
						String nodeName = ((Element)actionNode).getLocalName();

						if (nodeName.equalsIgnoreCase("recommendation")) {
							if (list != null) {
								// The separator goes between recommendations, never before the
								// first one in the buffer.
								if (list.length() > 0) list.append("IRU_RECOM_DELIM");
								list.append(SymptomUtils.getMetaData(actionNode,null));
							}
						} else {
							String directive = SymptomUtils.getAttrib("directive", actionNode);
							if (directive != null && (directive.length() > 0)) {
								if (sb == null) {
									sb = new StringBuilder(directive);
								} else {
									// Directives are comma-joined in reference order; for example,
									// "a" then "b" gives "a,b". Empty directives are left out.
									sb.append(new StringBuilder(",").append(directive).toString());
								}
							}
						}
					}
				}
			}

			if (sb == null) {
				actionDirectives = null;
			} else {
				actionDirectives = sb.toString();
			}
		}

		return actionDirectives;
	}

	/**
	 * This function marks an existing preferences node as inactive and deletes the catalogs whose symptoms were deactivated.
	 * 
	 * @param prefsNode The Preferences node to update.
	 */
	
	public static void removeCatalog(Preferences prefsNode) {
		// The node is marked inactive before its symptoms are deactivated and the returned
		// catalogs deleted.
		prefsNode.putBoolean("active", false);
		ArrayList<Preferences> list = IPDStore.deactivateSymptoms(prefsNode.name());
		deleteCatalogs(list);
	}

	/**
	 * This function handles the necessary steps for deleting the catalogs associated with the given preferences nodes.
	 * 
	 * @param list An ArrayList of preference nodes representing symptom catalogs that should be deleted.
	 */
	
	public static void deleteCatalogs(ArrayList<Preferences> list) {
		if (list != null && !list.isEmpty()) {
			Iterator<Preferences> iter = list.iterator();

			while (iter.hasNext()) {
				Preferences prefsNode = iter.next();
				String filename = prefsNode.get("filename",null);
				// Without a filename there are no directories to remove, so only the preferences
				// node is deleted.
				if (filename == null) {
					// remove the preferences node
					try {
						prefsNode.removeNode();
					} catch (BackingStoreException e) {
						// log to the Root Logger - no preferences node removed
						LogFactory.getLogger().exception(CLASS_NAME, "deleteCatalogs", IpdResources.get().getString("commonBackingStoreException"), e);
					}
				} else {
					// The extension is dropped only if the dot is not the first character. For
					// example, "cat.xml" on node "n1" becomes "cat_n1", and ".cat" becomes
					// ".cat_n1".
					int index = filename.lastIndexOf(".");
					if (index>0) {
						filename = filename.substring(0,index);
					}
					filename = new StringBuilder(filename).append("_").append(prefsNode.name()).toString();
					// remove the db directory
					File f = new File(new StringBuilder(String.valueOf(Alert.SAF_SYMPTOMS_PATH)).append(filename).toString());
					if (f.exists()) {
						deleteDirectory(f);
					}
					// remove the directory that stores the scripts
					f = new File(new StringBuilder(String.valueOf(ServerUtils.getDocRoot())).append("scripts").append(File.separatorChar).append(filename).toString());
					if (f.exists()) {
						deleteDirectory(f);
					}

					// remove the preferences node
					try {
						// The node is removed last, after its directories. A failure is only
						// logged, and the loop goes on to the next catalog.
						prefsNode.removeNode();
					} catch (BackingStoreException e) {
						// log to the Root Logger - no preferences node removed
						LogFactory.getLogger().exception(CLASS_NAME, "deleteCatalogs", IpdResources.get().getString("commonBackingStoreException"), e);
					}
				}
			}
		}
	}

	/**
	 * This function extracts the description and other relevant details associated with the definitions and corresponding recommendations 
	 * or actions and saves the content to the IPD store to be associated with the matching rule.
	 * 
	 * @param symptomCatalog The symptom catalog file.
	 * @param prefsNode The associated preferences node for the translated definition text.
	 * @param locale The locale specific to the descriptions in this catalog file.
	 * @param baseFilename The name of the symptom catalog reference without any locale associations.
	 * @param urlLocation The location in the local filesystem where the content is being written or from where the catalog is being uploaded.
	 * 
	 * @throws Exception declared for callers; processing errors are logged instead
	 */
	
	public static void extractDescriptions(File symptomCatalog, Preferences prefsNode, Locale locale, String baseFilename, String urlLocation) throws Exception {
		// Without a locale nothing is done; default text is written by extractPatterns.
		if (symptomCatalog != null && locale != null) {
			try {
				HashMap<String, String> rules = new HashMap<String, String>();
				HashMap<String, Node> effects = new HashMap<String, Node>();
				ArrayList<Node> definitions = new ArrayList<Node>();
				Node symptomCatalogNode = SymptomUtils.extractMonitoringData(symptomCatalog, definitions, effects, rules);

				// Update the preferences nodes with this catalog data in the active locale node
				updatePreferences(symptomCatalogNode, prefsNode, null, locale, baseFilename, symptomCatalog.getName(), urlLocation, 0);

				int numNodes = definitions.size();
				StringBuilder serverRecommendations = new StringBuilder();
				StringBuilder clientRecommendations = new StringBuilder();

				StringBuilder recommendations; // where new recommendations will be stored (client or server)

				for (int iDefs=0; iDefs<numNodes; iDefs++) {
					serverRecommendations.setLength(0);
					clientRecommendations.setLength(0);
					
					Node def = definitions.get(iDefs);
					boolean isReport = SymptomUtils.isReport(def);

					if (SymptomUtils.isServerCheck(def)) {
						recommendations = serverRecommendations;
					} else {
						recommendations = clientRecommendations;
					}

					ArrayList<Node> effectsForDefinition = SymptomUtils.getEffects(def);
					String actionDirectives = getActionDirectivesAndRecommendationsFromEffects(effects, effectsForDefinition, recommendations);

					boolean recommendationsFound = ((serverRecommendations.length() > 0) || (clientRecommendations.length() > 0));

					// This uses the same filter as extractPatterns, so translated text is stored
					// only for rules that may have been stored as symptoms.
					if ((actionDirectives != null) || isReport || recommendationsFound) {
						// This symptom may be of interest to us
						Node rule = SymptomUtils.getRule(def);
						if (rule != null) {
							// We have a reference to a rule associated with this definition
							String ruleUuid = SymptomUtils.getNodeText(rule);
							if (ruleUuid != null) {
								if (ruleUuid.startsWith("#")) ruleUuid = ruleUuid.substring(1);
								String xpathRule = rules.get(ruleUuid);

								if (xpathRule != null) {
									/*
									 * Diagnostic tests with recommendations use them as the solution,
									 * everything else uses the solution metadata.
									 */
									String solution = null;
									if (SymptomUtils.isDiagnosticTest(def) && recommendationsFound) {
										solution = SymptomUtils.getRecommendationsString(serverRecommendations, clientRecommendations);
									} else {
										solution = SymptomUtils.getMetaData(def, "solution");
									}
									
									// Descriptions are keyed by rule uuid and catalog node name,
									// not by symptom id. A null prefsNode throws here and is
									// caught and logged below.
									IPDStore.storeSymptomDescription(ruleUuid, prefsNode.name(), locale, SymptomUtils.getMetaData(def, "description"), SymptomUtils.getMetaData(def, "name"), solution);
								}
							}
						}
					}
				}
			}

			catch(Throwable t) {
				// log to the Root Logger - exception caught
				LogFactory.getLogger().exception(CLASS_NAME, "extractDescriptions", t);
			}			
		} // end if symptomCatalog != null && locale != null
	}

	/**
	 * This function removes an entire directory tree from the filesystem. The directory and all contents are deleted.
	 * 
	 * @param directory The path to the directory for deletion.
	 */
	
	public static void deleteDirectory(File directory) {
		if (directory != null) {

			// listFiles returns null for a plain file or on an I/O error. In that case only the
			// delete at the end is attempted.
			File[] files = directory.listFiles();

			if(files != null){

				for(int i = 0; i < files.length; i++){
					if(files[i].isDirectory()){
						deleteDirectory(files[i]);
					}else{
						files[i].delete();
					}

				}
			}
			// Delete results are ignored. The directory stays if any entry in it could not be
			// deleted.
			directory.delete();
		}
	}

	/**
	 * This function updates the specified preference node with metadata extracted from the parsed symptom catalog contents.
	 * 
	 * @param symptomCatalog The symptom catalog file
	 * @param prefsNode The associated preference node whose values should be updated.
	 * @param locale The locale associated with the symptom catalog.
	 * @param baseFilename The name of the symptom catalog reference without any locale associations.
	 * @param urlLocation The location in the local filesystem where the content is being written or from where the catalog is being uploaded.
	 * 
	 * @throws Exception if the symptom catalog could not be read.
	 */
	public static void updatePreferences(File symptomCatalog, Preferences prefsNode, Locale locale, String baseFilename, String urlLocation) throws Exception {
		Node symptomCatalogNode = SymptomUtils.getSymptomCatalogNode(symptomCatalog);
		updatePreferences(symptomCatalogNode,prefsNode,null, locale, baseFilename, null, urlLocation, 0);
	}

	/**
	 * This function updates the specified preference node with metadata extracted from the parsed symptom catalog contents.
	 * 
	 * @param symptomCatalogNode The node for the symptom catalog DOM.
	 * @param prefsNode The associated preferences node whose values should be updated.
	 * @param previousPrefsNode If necessary, the Preferences node associated with the pre-existing version of this catalog that should be marked inactive.
	 * @param locale The locale associated with this catalog. If we are storing the default catalog, this should be null.
	 * @param baseFilename The name of the symptom catalog reference without any locale associations.
	 * @param localeFilename The name of the locale specific file.
	 * @param urlLocation The location in the local filesystem where the content is being written or from where the catalog is being uploaded.
	 * @param updateTime The time that this symptoms catalog was last updated; only stored if greater than zero.
	 */
	
	private static void updatePreferences(Node symptomCatalogNode, Preferences prefsNode, Preferences previousPrefsNode, Locale locale, String baseFilename, String localeFilename, String urlLocation, long updateTime) {
		if (prefsNode != null) {
			if (previousPrefsNode != null) {
				// The previous version is marked inactive before the new node is written.
				previousPrefsNode.putBoolean("active", false);
			}

			String description = SymptomUtils.getMetaData(symptomCatalogNode, "description");
			String name = SymptomUtils.getMetaData(symptomCatalogNode, "name");
			String version = SymptomUtils.getMetaData(symptomCatalogNode, "version");

			/* If a locale is provided, the title and description are stored in the sub node
			 * for that locale instead of the main catalog node.
			 */

			if (locale == null) {
				// Default data always goes to the node of the same name under the symptomCatalog
				// root, whatever tree the passed node belongs to.
				prefsNode = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog").node(prefsNode.name());
				// Preferences.put throws NullPointerException on a null value, so baseFilename and
				// urlLocation must not be null here.
				prefsNode.put("filename", baseFilename);
				prefsNode.put("url", urlLocation);

				if (version == null) {
					version = "1.0";
				}

				prefsNode.put("version", version);
				prefsNode.putBoolean("active", true);

				// A time of 0 or less keeps any previously stored value.
				if (updateTime > 0) {
					prefsNode.putLong("lastUpdateTime", updateTime);
				}

				/*
				 * Title and description of the default catalog go to a subnode named "default".
				 */

				Preferences infoNode = prefsNode.node("information/default");
				if (name != null) {
					infoNode.put("title", name);
				}

				if (description != null) {
					infoNode.put("description", description);
				}

			} // end if locale == null

			else {
				// The subnode is named from Locale.toString(); for example, Locale.FRANCE gives
				// "information/fr_FR".
				Preferences infoNode = prefsNode.node(new StringBuilder("information/").append(locale).toString());

				if (name != null) {
					infoNode.put("title", name);
				}

				// After this, localeFilename is appended to nlvFiles with a trailing comma, for
				// example "a_fr.xml,a_de.xml,". It is appended again if the same file is processed
				// twice.
				if (description != null) {
					infoNode.put("description", description);
				}

				// Record that we have a locale specific file associated with this node

				prefsNode.put("nlvFiles", new StringBuilder(prefsNode.get("nlvFiles", "")).append(localeFilename).append(",").toString());
			}
		} // end if prefsNode != null
	}

	/**
	 * This function obtains the version of the specified symptom catalog.
	 * 
	 * @param symptomCatalog The symptom catalog file.
	 * 
	 * @return The version string extracted from the symptom catalog, or "1.0" if none is present.
	 * 
	 * @throws Exception if the symptom catalog could not be read
	 */

	public static String getVersion(File symptomCatalog) throws Exception {
		String version = null;
		Node node = SymptomUtils.getSymptomCatalogNode(symptomCatalog);
		if (node != null) {
			version = SymptomUtils.getMetaData(node,"version");
		}

		if (version == null) {
			version = "1.0";
		}

		return version;
	}

	/**
	 * This function is responsible for processing a single XPath symptom rule which is retrieved from the symptom catalog.
	 * 
	 * @param patternMap The HashMap for use in storing the parsed symptom rule patterns. The key for each list of patterns is the component type.
	 * @param patternKeys An ArrayList so that the various keys within patternMap can be listed in a certain order
	 * @param xpathRule The XPath rule which must be parsed specifically to find the optimum determinators of the activity and user.
	 * @return The component type value associated with the supplied rule, or null if none was found.
	 */
	
	private static String processRule(HashMap<String, Object> patternMap, ArrayList<String> patternKeys, String xpathRule) {
		if (xpathRule != null && patternMap != null) {
			// Parse the rule into an array (with the ' still attached)
			String componentType = null;

			/*
			 * Only the first pattern is kept if the first predicate is known to be
			 * sufficient; otherwise all patterns of the rule are collected.
			 */

			String patternKey = null;

			boolean firstPredicateEnough = isFirstPredicateEnough(xpathRule);
			boolean firstPredicateAdded = false;

			ArrayList<String> patterns = new ArrayList<String>();
			String previousPart = "";

			// Each predicate attribute starts a new part. For example,
			// "/CommonBaseEvent[(sourceComponentId/@componentType='abc') and (@msg='x')]" splits
			// into three parts. The first part has no quotes, the second gives the key "abc", and
			// the third gives the pattern "x".
			String[] parts = xpathRule.split("@");

			// The loop stops early only when a key and at least one pattern are both known and the
			// first predicate is enough. Otherwise every part is scanned, and a later
			// componentType part overrides an earlier one.
			for (int i=0; i<parts.length;i++) {
				// The component type value becomes the map key and is never added as a pattern.
				if (parts[i].startsWith(SOURCE_COMPONENT_TYPE)) {
					// The component type value is the key the patterns are stored under
					componentType = extractString(parts[i], previousPart);
					patternKey = componentType;

				} else {
					String pattern = extractString(parts[i], previousPart);
					if ((pattern != null)&&(pattern.length()>0)) {
						patterns.add(pattern);
						firstPredicateAdded = true;
					}
				}

				// Keep the previous part so negated predicates can be recognised
				previousPart = parts[i];

				/*
				 * Stop once a component type and a pattern have been found,
				 * if the first predicate is known to be sufficient.
				 */

				if ((patternKey != null) && (firstPredicateAdded == true) && (firstPredicateEnough == true)) break;
			}

			// A rule whose componentType value is empty, as in componentType='', is treated like
			// one with no component type.
			if ((patternKey == null) || (patternKey.length() == 0)) {
				// no key was found
				return null;
			} else {
				// patternKeys records keys in the order they are first seen, each only once.
				if (patternKeys != null && !patternKeys.contains(patternKey)) {
					patternKeys.add(patternKey);
				}

				/*
				 *  We should check to see whether the pattern was contained in a
				 *  comma delim string rather than a nested array list.
				 */

				Object patternObject = patternMap.get(patternKey);

				// We will check to see if we have already started to store information regarding the specific component type

				ArrayList<String> currentPatterns = null;

				if (patternObject == null) {
					currentPatterns = new ArrayList<String>();
					patternMap.put(patternKey, currentPatterns);
				} else {
					if (patternObject instanceof String) {
						// A key stored as a comma-delimited string is turned into a list, and the
						// map entry is replaced by it.
						String[] patternArray = ((String)patternObject).split(",");

						if(patternArray != null) {
							// Arrays.asList is fixed-size, so it is copied into an ArrayList,
							// which processPattern can add to and remove from.
							currentPatterns = new ArrayList<String>(Arrays.asList(patternArray));
							patternMap.put(patternKey, currentPatterns);
						}
					}

					else if(patternObject instanceof ArrayList<?>) {
						currentPatterns = (ArrayList<String>) patternObject;
					}

					else {// fall through - invalid object
						currentPatterns = new ArrayList<String>();
					}
				}

				for (int i=0; i<patterns.size(); i++) {
					processPattern(currentPatterns, patterns.get(i));
				}
			} // end if componentType != null

			return componentType;
		} // end if xpathRule != null && patternMap != null

		else {
			return null;
		}

	}

	/**
	 * This function determines whether the first predicate present within the XPath is sufficient for determining the correct pattern.
	 * 
	 * @param xpathRule The XPath rule which must be parsed specifically to find the optimum determinators of the activity and user.
	 * @return boolean true if the first value in the decl is sufficient or false if more processing must be done.
	 */
	
	private static boolean isFirstPredicateEnough(String xpathRule) {
		/* If an "or" is not present, the only case handled is:
		 *
		 * /CommonBaseEvent[(sourceComponentId/@componentType='abc') and (...) and ...]
		 *
		 * This function will not be made smarter than necessary.
		 * For everything else we will not use the first value as we cannot make any assumptions.
		 */

		xpathRule = xpathRule.toLowerCase();

		boolean enough = false;

		// Any "or" means the rule has alternatives, so no single predicate can stand for the whole
		// rule.
		if (xpathRule.contains(" or ") || xpathRule.contains(")or ") || xpathRule.contains(" or(")) return false;

		// The rule was lowercased above, so the prefix has to be compared in lower case too.
		if (xpathRule.startsWith("/CommonBaseEvent[(sourceComponentId/@componentType".toLowerCase()) == false) return false;

		// The prefix is the same length in either case, so this cuts off exactly the prefix. What
		// remains starts with the component type value.
		xpathRule = xpathRule.substring("/CommonBaseEvent[(sourceComponentId/@componentType".length()); // should now be left with anything subsequent to the value
		int closeParen = xpathRule.indexOf(')');
		if (closeParen <= 0) return false;
		if (xpathRule.length() <= closeParen) return false; // Nothing left after close paren
		xpathRule = SharedUtils.trimUtil(xpathRule.substring(closeParen+1));
		// The first predicate must be followed by "and" and then an opening paren. Anything else
		// returns false.
		if (xpathRule.startsWith("and") && (xpathRule.length() > 3)) {
			xpathRule = SharedUtils.trimUtil(xpathRule.substring(3));
			if (xpathRule.startsWith("(") == false) return false;
		} else {
			return false;
		}

		/*
		 * We should now be at the start of the second predicate. Find its end by
		 * balancing the parentheses, then check whether an "and" follows it.
		 */

		int le = 1; // we should consider the opening paren of the second predicate
		int ld = 0;
		boolean inflateLe = true;

		// Index 0 is the opening paren of the second predicate and is already counted in le.
		// Opening parens are counted only until the first closing paren; after that, only closing
		// parens are counted.
		int k = 1; // we don't want the first one
		while ((k<xpathRule.length())) {
			if (xpathRule.charAt(k) == '(') {
				if (inflateLe) le++;
			} else if (xpathRule.charAt(k) == ')') {
				inflateLe = false;
				ld++;
			}

			if (le == ld) break;
			k++;
		}

		// The end of the string was reached before the predicate closed.
		if (le != ld) return false; // the predicate is not closed


		// When le equals ld, k points at the paren that closes the second predicate. The first
		// predicate is enough only if a further "and" follows it, as in "(a='x') and (b='y') and
		// ...".
		xpathRule = SharedUtils.trimUtil(xpathRule.substring(k+1));
		if (xpathRule.startsWith("and")) {
			enough = true;
		} else {
			enough = false;
		}

		return enough;
	}

	/**
	 * This function looks at the provided string to determine whether it contains a pair of single quotes and returns any contents.
	 * 
	 * @param string The String for parsing, which corresponds to a portion of the decl XPath rule.
	 * @param previousString The previous part of the rule, used to recognise negated predicates.
	 * @return A String containing the single quoted contents of the string or null if no single quoted contents could be found.
	 */
	
	private static String extractString(String string, String previousString) {
		// previousString must not be null; the first part of a rule is given "".
		if (string == null) return null;

		/*
		 * We just want to skip generating patterns from predicates
		 * that we know to be associated with exclusively negation rules.
		 */

		previousString = previousString.toLowerCase();

		// Only the text after the last "not" in the previous part matters, with spaces removed.
		// For example, "... and not ( (sourceComponentId/" becomes "not((" and the predicate is
		// skipped.
		int index = previousString.lastIndexOf("not");

		if(index >= 0) {
			previousString = previousString.substring(index);
			previousString = previousString.replace(" ","");

			if(previousString.startsWith("not((")) {
				return null;
			}
		}

		// Parse string for single quotes and return whatever we can
		int firstDelim = string.indexOf("'");
		// If there is no first quote, firstDelim is -1 and the search starts at 0. The check below
		// still rejects the result.
		int secondDelim = string.indexOf("'", firstDelim+1);

		if ((firstDelim>=0)&&(secondDelim>=0)) {
			// For "msg='x')]" this returns "x". An empty pair of quotes returns "", which callers
			// discard.
			return string.substring(firstDelim+1, secondDelim);
		}

		return null;
	}

	/**
	 * This function stores and maintains a list of patterns to determine activity and user details from the symptom catalog.
	 * 
	 * @param patterns An ArrayList containing all of the existing patterns.
	 * @param newPattern The pattern for addition to the list of known patterns.
	 */
	
	private static void processPattern(ArrayList<String> patterns, String newPattern) {
		if ((newPattern == null)||(newPattern.length()==0)) return;
		if (patterns == null) return;

		/* Algorithm:
		 * If an existing pattern is contained in the new pattern, nothing is added.
		 * The first existing pattern that contains the new pattern is replaced by it,
		 * and any further patterns containing it are removed.
		 * If nothing was replaced, the new pattern is appended.
		 */

		int i = 0;
		boolean patternAlreadyReplaced = false;
		while (i<patterns.size()) {
			String currentPattern = patterns.get(i);

			// Worked example: with ["abcd"], adding "bc" replaces it, giving ["bc"], and adding
			// "xbcx" then adds nothing. The list keeps the shortest distinct substrings, and an
			// equal pattern is never added twice.
			if (newPattern.indexOf(currentPattern)<0) {
				if (currentPattern.indexOf(newPattern)>=0) {
					if (patternAlreadyReplaced == false) {
						// Only the first longer pattern takes the new pattern's slot, so list
						// order is kept. Later matches are removed, because that slot now stands
						// for them.
						patterns.set(i, newPattern);
						patternAlreadyReplaced = true;
					} else {
						patterns.remove(i);
						// Step back after a removal so the element that shifted into slot i is
						// checked once i++ runs.
						i--;
					}
				}
			} else {
				// an existing pattern is already contained in the new one,
				// so the new one is not added
				return;
			}
			i++;
		}

		if (patternAlreadyReplaced == false) {
			patterns.add(newPattern);
		}
	}

	/**
	 * This function retrieves the symptom catalog preference nodes whose active state matches the given value.
	 * 
	 * @param active true to retrieve active catalogs, false to retrieve inactive ones.
	 * 
	 * @return a list of Preference nodes matching the specified criteria, or null if there are no catalogs or they could not be read
	 */
	
	public static ArrayList<Preferences> getSymptomCatalogNodes(boolean active) {
		Preferences prefsNode = Preferences.systemRoot().node("/com/ibm/saf/server/symptomCatalog");
		ArrayList<Preferences> nodes = null;

		try {
			String[] catalogUids = prefsNode.childrenNames();

			// Returns null when there are no catalogs or on a BackingStoreException. Returns an
			// empty list when catalogs exist but none match.
			if (catalogUids != null && catalogUids.length > 0) {
				nodes = new ArrayList<Preferences>();
				for (int i=0; i<catalogUids.length; i++) {
					Preferences node = prefsNode.node(catalogUids[i]);
					// A node with no "active" key counts as active.
					if (node.getBoolean("active", true) == active) {
						nodes.add(node);
					}
				}
			}
		} catch (BackingStoreException e) {
			// log to the Root Logger - exception caught
			LogFactory.getLogger().exception(CLASS_NAME, "getSymptomCatalogNodes", IpdResources.get().getString("commonBackingStoreException"), e);
		}

		return nodes;
	}

	/**
	 * This function deletes all active symptom catalogs.
	 * 
	 * @param args The command-line arguments for this routine.
	 */
	
	public static void main(String[] args) {
		// This removes the directories and preferences nodes of every active catalog.
		// The catalogs are in the preferences of the doc root, as the server keeps them.
		SharedUtils.setPreferencesSystemRoot();
		deleteCatalogs(getSymptomCatalogNodes(true)); // Remove all with active set to true
	}
}
