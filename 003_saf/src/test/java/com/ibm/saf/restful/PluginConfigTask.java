package com.ibm.saf.restful;

import com.ibm.saf.coreTasks.ConfigBaseAgent;
import com.ibm.saf.server.util.DataStore;
import com.ibm.saf.server.util.FileService;
import com.ibm.saf.server.util.ServerUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * Test plugin's config task: publishes plugin/once.txt of the doc root as a delete-on-download file
 * and registers plugin/out.zip under the key "reg1" for FileTransferAgent's fileDownload.
 */
public class PluginConfigTask extends ConfigBaseAgent
{
	@SuppressWarnings("unchecked")
	public String execute(Hashtable hash)
	{
		File dir = new File(ServerUtils.getDocRoot(), "plugin");
		FileService.getInstance().publishFile("/once.txt", new File(dir, "once.txt"), true);
		DataStore.getInstance().getData("FileTransferAgent.ListOfFiles").put("reg1", new File(dir, "out.zip"));
		return SUCCESS;
	}
}
