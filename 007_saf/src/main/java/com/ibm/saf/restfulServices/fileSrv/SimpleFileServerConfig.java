/*
 * At startup, clears stale links in the file service, then reads each .json descriptor in the
 * service directory and publishes the file it names under its URI fragment, either as a jar/zip
 * archive or as a single file. Descriptors are handled one by one, and a failure in one is logged
 * without stopping the loop. Returns true once the scan ends, including when the directory is
 * absent.
 */
package com.ibm.saf.restfulServices.fileSrv;

import com.ibm.saf.coreTasks.ConfigBaseAgent;
import com.ibm.saf.json.JsonUtils;
import com.ibm.saf.server.external.LogFactory;
import com.ibm.saf.server.util.FileService;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONObject;

public class SimpleFileServerConfig extends ConfigBaseAgent {

	private static final String CLAS = SimpleFileServerConfig.class.getCanonicalName();

	@Override
	public boolean startup() {

		try {

			FileService fileService = FileService.getInstance();
			fileService.cleanStaleLinks();

			File configFiles = fileService.getSerivceLocation();

			if (configFiles.exists() && configFiles.isDirectory()) {
				// The match ignores case, so "Site.JSON" is read as well.
				File[] files = configFiles.listFiles(new FilenameFilter() {

					public boolean accept(File dir, String name) {
						if (name.toLowerCase().endsWith(".json"))
							return true;
						return false;
					}
				});
				for (File fileName : files) {
					try {
						JSONObject config = JsonUtils.loadCommentedJson(fileName);

						if (config != null) {
							String fn = null;
							String uf = null;
							try {
								fn = config.optString("file", null);
								uf = config.optString("uriFragment", null);
								// Descriptors that lack either "file" or "uriFragment" are skipped
								// without a log entry.
								if (fn != null && uf != null) {
									long ttl = 0;
									// With "cache" true the ttl becomes 1000*60*60*24 = 86,400,000
									// ms, one day; otherwise it stays 0.
									if (config.optBoolean("cache", false))
										ttl = 1000 * 60 * 60 * 24;
									boolean requiresAuth = false;
									requiresAuth = config.optBoolean("requiresAuth", false);
									//path cleanup
									uf = uf.trim();
									fn = fn.trim();
									// Both slash forms become the platform separator, so the
									// absolute-path check below sees one form.
									fn = fn.replace("\\", File.separator);
									fn = fn.replace("/", File.separator);
									// relative paths are resolved against the install path
									if (!fn.startsWith(File.separator)) {
										// A path counts as absolute if it starts with the
										// separator or has a drive colon at index 1, as in
										// "C:\data"; a one-character name such as "x" always gets
										// the install path prefix.
										if (fn.length() < 2)
											fn = ServerUtils.getInstallPath() + fn;
										else if (fn.charAt(1) != ':')
											fn = ServerUtils.getInstallPath() + fn;

									}

									File config1 = new File(fn);

									// Targets that do not exist are skipped silently.
									if (config1.exists()) {
										if (fn.toLowerCase().endsWith(".jar") || fn.toLowerCase().endsWith(".zip")) {
											// if the file ends with .jar or .zip we will publish as a jar
											if (LogFactory.getLogger().isFineEnabled())
												LogFactory.getLogger().log(500, 100, CLAS, "send", "Adding " + config1.getCanonicalPath()
														+ " to fileSrv");
											fileService
											.publishJarfile(
													uf,
													config1,
													ttl, requiresAuth);
										} else {
											// not a jar so add the file
											if (LogFactory.getLogger().isFineEnabled())
												LogFactory.getLogger().log(500, 100, CLAS, "send", "Adding " + config1.getCanonicalPath()
														+ " to fileSrv");
											fileService.publishFile(uf,
													config1, false, ttl, requiresAuth);
										}

									}

								}
							} catch (Exception e) {
								LogFactory.getLogger().exception(CLAS, "startup", e);
							}

						}

					} catch (Exception e) {
						LogFactory.getLogger().exception(CLAS, "startup", e);
					}
				}
			}

			return true;
		} catch (Exception e) {
			LogFactory.getLogger().exception(CLAS, "execute", e);
		}
		// Reached only when something outside the per-descriptor handling throws.
		return false;
	}

}
