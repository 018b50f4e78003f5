package com.ibm.saf.coreTasks;

/**
 * Base of the task key interfaces of the plugins (IPDTaskKeys). The core tasks' keys are set in
 * the server jar's plugin descriptor (safAlive, fileTransfer); no constant of this interface is read.
 */
public interface ICoreTasksKeys
{
}
