package com.ibm.saf.server.util;

import com.ibm.saf.server.external.LogFactory;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Files published for download through the fileSrv restful service (SimpleFileServer). A file
 * is published under a name such as "/xray/xray.html" (leading '/', no trailing '/'); a published
 * directory also serves the files below it ("/safLogs" serves "/safLogs/a.log"); a published
 * jar or zip serves its entries under its name.
 */
public class FileService
{
	private static final String CLAS = FileService.class.getCanonicalName();

	/** The URI the fileSrv service answers under. */
	private static final String LINK_PREFIX = "/ibm/saf/fileSrv";

	private static FileService singleton = null;

	private Hashtable<String, PublishInfo> published = new Hashtable<String, PublishInfo>();

	/**
	 * What is known about one published name.
	 */
	public class PublishInfo
	{
		private String name;
		private File file;
		private URL url;
		private boolean deleteOnDownload;
		private long ttl;
		private boolean requiresAuth;

		PublishInfo(String name, File file, URL url, boolean deleteOnDownload, long ttl, boolean requiresAuth)
		{
			this.name = name;
			this.file = file;
			this.url = url;
			this.deleteOnDownload = deleteOnDownload;
			this.ttl = ttl;
			this.requiresAuth = requiresAuth;
		}

		public URL getUrl()
		{
			return url;
		}

		public boolean getRequiresAuth()
		{
			return requiresAuth;
		}

		public boolean getDeleteOnDownload()
		{
			return deleteOnDownload;
		}

		/**
		 * @return the time (ms since the epoch) a copy fetched now may be cached until, 0 for no caching
		 */
		public long getCacheTime()
		{
			return ttl > 0 ? System.currentTimeMillis() + ttl : 0;
		}

		/**
		 * @return the URI the file is downloaded from, e.g. "/ibm/saf/fileSrv/ipd/42.html"
		 */
		public String getLink()
		{
			return LINK_PREFIX + name;
		}
	}

	public static synchronized FileService getInstance()
	{
		if (singleton == null)
		{
			singleton = new FileService();
		}
		return singleton;
	}

	/**
	 * @return the folder of the fileSrv configurations (*.json), "fileSrv" in the doc root
	 */
	public File getSerivceLocation()
	{
		return new File(ServerUtils.getInstallPath(), "fileSrv");
	}

	private static String normalize(String name)
	{
		name = name.trim().replace('\\', '/');
		if (!name.startsWith("/")) name = "/" + name;
		while (name.length() > 1 && name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		return name;
	}

	/**
	 * Publishes a file (kept in the cache for no time, no login needed).
	 * @return the link of the file
	 */
	public String publishFile(String uriFragment, File file, boolean deleteOnDownload)
	{
		return publishFile(uriFragment, file, deleteOnDownload, 0, false);
	}

	/**
	 * Publishes a file or directory under the name uriFragment.
	 * @param ttl how long (ms) a client may cache it, 0 for not at all
	 * @return the link of the file, null when it could not be published
	 */
	public String publishFile(String uriFragment, File file, boolean deleteOnDownload, long ttl, boolean requiresAuth)
	{
		try
		{
			String name = normalize(uriFragment);
			PublishInfo info = new PublishInfo(name, file, file.toURI().toURL(), deleteOnDownload, ttl, requiresAuth);
			published.put(name, info);
			return info.getLink();
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "publishFile", e);
		}
		return null;
	}

	/**
	 * Publishes every file entry of a jar or zip under uriFragment/&lt;entry&gt;.
	 */
	public void publishJarfile(String uriFragment, File jar, long ttl, boolean requiresAuth)
	{
		try
		{
			String name = normalize(uriFragment);
			String base = "jar:" + jar.toURI().toURL().toExternalForm() + "!/";
			ZipFile zip = new ZipFile(jar);
			try
			{
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
				{
					ZipEntry entry = e.nextElement();
					if (entry.isDirectory()) continue;
					String entryName = normalize(name + "/" + entry.getName());
					published.put(entryName, new PublishInfo(entryName, jar, new URL(base + entry.getName()), false, ttl, requiresAuth));
				}
			}
			finally
			{
				zip.close();
			}
		}
		catch (Exception e)
		{
			LogFactory.getLogger().exception(CLAS, "publishJarfile", e);
		}
	}

	/**
	 * @return the file published under the name, or under a published directory holding it; null if nothing
	 */
	public PublishInfo getInfo(String name)
	{
		if (name == null) return null;
		name = normalize(name);
		PublishInfo info = published.get(name);
		// a published directory itself is no file to send
		if (info != null && !info.file.isDirectory()) return info;
		// a file below a published directory
		for (PublishInfo dir : published.values())
		{
			if (dir.file.isDirectory() && name.startsWith(dir.name + "/"))
			{
				String rest = name.substring(dir.name.length() + 1);
				if (("/" + rest + "/").contains("/../")) continue;
				File f = new File(dir.file, rest);
				if (!f.isFile()) continue;
				try
				{
					return new PublishInfo(name, f, f.toURI().toURL(), false, dir.ttl, dir.requiresAuth);
				}
				catch (Exception e)
				{
					LogFactory.getLogger().exception(CLAS, "getInfo", e);
				}
			}
		}
		return null;
	}

	/**
	 * Unpublishes the name.
	 */
	public void removeFile(String name)
	{
		if (name != null) published.remove(normalize(name));
	}

	/**
	 * Unpublishes every name whose file no longer exists.
	 */
	public void cleanStaleLinks()
	{
		published.values().removeIf(info -> !info.file.exists());
	}

	/**
	 * @return {name:{url, requiresAuth, deleteOnDownload, ttl}} of every published name
	 */
	public JSONObject snapshot() throws Exception
	{
		JSONObject jData = new JSONObject();
		for (Map.Entry<String, PublishInfo> e : published.entrySet())
		{
			PublishInfo info = e.getValue();
			JSONObject jInfo = new JSONObject();
			jInfo.put("url", info.url.toExternalForm());
			jInfo.put("requiresAuth", info.requiresAuth);
			jInfo.put("deleteOnDownload", info.deleteOnDownload);
			jInfo.put("ttl", info.ttl);
			jData.put(e.getKey(), jInfo);
		}
		return jData;
	}
}
