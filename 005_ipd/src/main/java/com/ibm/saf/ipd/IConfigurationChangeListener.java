package com.ibm.saf.ipd;

/**
 * Notified of changes to the respective configuration aspects
 * 
 *
 */
public interface IConfigurationChangeListener {

	 /**
	  * States passed to stateChanged.
	  */
	 public static final int START = 0;
	 public static final int STOP = 1;

	 
	public void patternChanged(String tableURI);
	/**
	 * newState takes the START or STOP value defined above.
	 */
	public void stateChanged(String tableURI, int newState);
	public void intervalChanged(String tableURI, int newInterval);

}
