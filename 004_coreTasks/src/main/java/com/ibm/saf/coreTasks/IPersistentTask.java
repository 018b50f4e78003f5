package com.ibm.saf.coreTasks;

/**
 * Defines an interface used by any task that 
 * is to be persistent. The tasks in this type of 
 * assets will execute on the "always-on" event for this 
 * type...
 */
public interface IPersistentTask extends IDaemonTask
{
}
