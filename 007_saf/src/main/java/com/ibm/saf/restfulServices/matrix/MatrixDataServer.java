/*
 * Serves stored conversation JSON files as one paged JSON result for a REST request. execute()
 * builds a Query from the request and decides whether to check the caller's credentials. It then
 * picks a root directory: a named local directory, an expanded zip archive, or the server's own
 * logs conversations directory. getConversations() lists the .json files there newest first. On a
 * first request it adds page info whose start times let later requests ask for each page, then
 * loads the selected files into the result.
 */
package com.ibm.saf.restfulServices.matrix;

import com.ibm.saf.json.JsonUtils;
import com.ibm.saf.restfulCore.BaseRestfulTask;
import com.ibm.saf.server.AgentCredential;
import com.ibm.saf.server.ServerResources;
import com.ibm.saf.server.external.ZipUtility;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixDataServer extends BaseRestfulTask {
	private static final boolean debug = false;
	private static final String CLAS = MatrixDataServer.class.getCanonicalName();
	private static final String copyright0 = "Licensed Materials - Property of IBM";
	private static final String copyright1 = "5724-S81 ";
	private static final String copyright2 = "(C) Copyright IBM Corporation 2006  All Rights Reserved.";
	private static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	static String MATRIX_QUERY = "comIbmSafMatrixQuey";
	
	public MatrixDataServer()
	{
	}

	@Override
	public boolean login(AgentCredential cred)
	{
		// Always succeeds; execute() performs its own credential check through super.login().

		return true;
	}

	@Override
	public String execute(String LUID, String action, Hashtable hashKeys)
	{
		String jsonResults = null;

		JSONObject jRequest;

		try {
			// Determine the return mime-type.
			this.setResponseMimeType("application/json");

			jRequest = this.getJsonFromHash(hashKeys);
			Query query = null;
			// Without a nested query object, a default Query is used.
			if (jRequest != null && jRequest.optJSONObject(Query.OBJ_QUERY) != null)
				query = new Query(jRequest);
			else
				query = new Query();
			
			// Local data requested from the local machine needs no login; everything else is checked.
			boolean bCheckUser = (query.getLocalDirectory() != null) || (query.getLocalArchive() != null);
			// Hostnames are compared case-insensitively; bCheckUser ends true in every case except
			// local data asked for from the client's own host.
			if (bCheckUser && (getTaskContext().getClientHostname().equalsIgnoreCase("localhost") || getTaskContext().getClientHostname().equalsIgnoreCase(getTaskContext().getServerHostname())))
				bCheckUser = false;
			else
				bCheckUser = true;
			// On failed credentials the status is marked unauthenticated with a localized message
			// and no body is returned.
			if (bCheckUser && !super.login(this.getTaskContext().getAgentCredential())) {
				this.getResponseStatus().setAuthenticated(false);
				String sAuthenticatedText = ServerResources.get().getString("commonInvalidUserPassword", this.getTaskContext().getClientLocale());
		        this.getResponseStatus().setAuthenticatedText(sAuthenticatedText);
				return null;
			}

			// Determine the source of the query: a local directory, a zip archive, or the default conversations directory.
			File root = determineConversationSource(query);
			// A null root only comes from a requested directory or archive, since the default
			// branch always yields a File.
			if (root == null) {
				this.getResponseStatus().setExecuted(false);
				if (query.getLocalDirectory() != null)
					this.getResponseStatus().setExecutedText("Could not find any conversations in directory: " + query.getLocalDirectory());
				else
					this.getResponseStatus().setExecutedText("Could not find any conversations in archive: " + query.getLocalArchive());
				return null;
			}
			try
			{
				JSONObject jStatus = new JSONObject();
				jStatus.put("dataFormat", 1);
		
				// jStatus is filled in place and returned, so pageInfo and conversations sit
				// beside dataFormat in the wrapped result.
				jStatus = getConversations(query, jStatus, root);
				
				JSONObject jResponse = new JSONObject();
				jResponse.put("comIbmSafMatrixResult", jStatus);
				jsonResults = jResponse.toString(2);
			}
			catch (Exception e)
			{
				// Only failures while reading conversations set this message; exceptions earlier
				// in execute() fall to the outer catch and leave the status untouched.
				jsonResults = null;
				this.getResponseStatus().setExecuted(false);
				this.getResponseStatus().setExecutedText("Could not read conversations: " + e.getMessage());
			}

		}
		catch (Exception e){
			// Any failure yields a null response.
		}
		
		return jsonResults;
	}
	
	/**
	 * Returns the conversations directory to read, or null if a requested directory or archive
	 * holds no folder named conversations at any depth.
	 */
	private File determineConversationSource(Query query) throws Exception {
		File conversationDirFile = null;
		
		// Only support local data at the moment.
		if(query.getLocalDirectory() != null) {
			File temp = new File(query.getLocalDirectory()); 
			if(temp. exists()) {
				temp = findConversations(temp);
				if(temp != null) {
					conversationDirFile = temp;
				}
			}
		}
		else if(query.getLocalArchive() != null) {
			File temp = new File(query.getLocalArchive()); 
			temp = explodeArchive(temp);
			if(temp != null && temp.exists()) {
				temp = findConversations(temp);
				if(temp != null) {
					conversationDirFile = temp;
				}
			}
		}
		else { // Default to the local conversations directory
			// Not checked for existence here; getConversations returns the status without
			// conversations if it is missing.
			conversationDirFile = new File(ServerUtils.getInstallPath() + "logs" + File.separator + "conversations");
		}
		
		return conversationDirFile;
	}
	
	/**
	 * Expands the zip into a sibling folder named after the archive plus .expanded and returns
	 * that folder. Returns null if the archive is missing or not a file, or if expansion reports
	 * failure.
	 */
	private File explodeArchive(File archive) {
		File conversationDirFile = null;
		
		try { 
			if(archive.exists() && archive.isFile()) {
	
				File archiveWorkingDir = archive.getParentFile();
				if(archiveWorkingDir.exists()) {
	
					try {
						// Reuse a previously expanded copy if there is one.
						File tempExpandedDirectory = new File(archiveWorkingDir, archive.getName() +".expanded");
						// An existing expanded folder is returned as is, without comparing it to
						// the archive, so a changed archive is not expanded again.
						if(tempExpandedDirectory.exists()) {
							return tempExpandedDirectory;
						}
						if(ZipUtility.deflateZip(archive, tempExpandedDirectory.getCanonicalPath(), true)) {
							conversationDirFile = tempExpandedDirectory;
						}
	
					} catch (Exception e) {
						// Expansion failed; return null.
					}
	
				}
			}
		}
		catch(Exception e) { 
			// Nothing. Just don't error out if we can't find the archive or if it's not a file.
		}
		
		return conversationDirFile;
	}
	
	/**
	 * Depth-first search returning the first directory named conversations in any case, starting
	 * with root itself; among siblings, the match found depends on listFiles order.
	 */
	private File findConversations(File root) {
		File conversationDirFile = null;
		
		if(!root.isDirectory()) {
			return null;
		}
		if(root.getName().equalsIgnoreCase("conversations")) {
			return root;
		}
		
		for (File kid : root.listFiles()) {
		    if (kid.isDirectory()) {
		    	conversationDirFile = findConversations(kid);
				if(conversationDirFile != null) {
					break;
				}
		    }
		}
		
		return conversationDirFile;
	}

	private JSONObject getConversations(final Query query, final JSONObject jStatus, final File root) throws Exception
	{
		if(!root.exists()) {
			return jStatus;
		}
		// The .json suffix test ignores case, but the matrix-file suffix test does not.
		File[] files = root.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name)
		    {
			    if (!name.toLowerCase().endsWith(".json"))
			    	return false;
			    // Skip the matrix data files.
			    else if (name.endsWith("__ibm_saf_matrix.json"))
			    	return false;
			    return true;
		    }
	    });
		
		List<File> theFiles = new ArrayList<File>();
		for(File file: files) {
			theFiles.add(file);
		}
		
        // Sorts newest first: a file with a later lastModified compares as smaller.
        Collections.sort(theFiles,
                         new Comparator<File>() {
					        public int compare(File m1, File m2) {
					            long v1 = m1.lastModified();
					            long v2 = m2.lastModified();
					            return (v1 < v2 ? 1 : (v1 > v2 ? -1 : 0));
					        }
                         }
        );
		
		// Both times zero marks a first request: the start time becomes now, so every listed file
		// qualifies, and the page table is built only here.
		if(query.getEndTime() == 0 && query.getStartTime() == 0) {
			query.setStartTime(System.currentTimeMillis());
			// Pagination: if this is the first page, figure out the total and paginate properly.
			int total = files.length;
			JSONObject pageInfo = new JSONObject();
			pageInfo.put("total", total);
			pageInfo.put("perPage", query.getSize());
			buildPageStartTimes(theFiles, query.getSize(), pageInfo);
			jStatus.put("pageInfo", pageInfo);
		}
		
		// Find the files.
		List<File> theResults = new ArrayList<File>();
		long start = query.getStartTime();

		for(File file: theFiles) {// Sorted from newest file to oldest.
			// Files modified after the start time belong to earlier pages and are skipped.
			if(file.lastModified() <= start) {
				theResults.add(file);
			}
			// Stop once a full page has been collected.
			if(theResults.size()> query.getSize()-1) {
				break;
			}
		}
	
		JSONArray ary = new JSONArray();

		// Load each selected conversation.
		for(File file : theResults) {

			// Any exception from loading a file propagates to the inner catch in execute().
			JSONObject con = JsonUtils.loadCommentedJson(file);
			ary.put(con);

		}
		
		// Build the status.
		if (ary.length() > 0)
			jStatus.put("conversations", ary);
		
		return jStatus;
	}
	
	/**
	 * Records the lastModified of each page's first file, with files already sorted newest first.
	 * For 5 files and size 2, pages start at indexes 0, 2 and 4, giving three startTime values and
	 * numPages 3. With distinct times, a later request using the second value returns files 2 and
	 * 3. accumulate stores a single page's time as a plain number and several as an array.
	 */
	private void buildPageStartTimes(List<File> theFiles, int size, JSONObject pageInfo) throws Exception {
		int numPages = 0;
		for(int currentPage = 0; currentPage < theFiles.size(); currentPage += size) {
			// the time the page's newest file was written: pages are picked by lastModified <= startTime
			long startTime = theFiles.get(currentPage).lastModified();
			pageInfo.accumulate("startTime", Long.valueOf(startTime));
			numPages++;
		}
		pageInfo.put("numPages", numPages);
	}
     
	/**
	 * Accepts any configuration.
	 */
	public boolean configurationValid(Hashtable hashKeys)
	{
		return true;
	}
	
}
