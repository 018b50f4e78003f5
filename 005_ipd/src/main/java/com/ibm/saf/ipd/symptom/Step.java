package com.ibm.saf.ipd.symptom;

import com.ibm.saf.ipd.BaseAlert;
import com.ibm.saf.server.external.LogFactory;

import java.text.MessageFormat;
import java.util.Locale;

/*
 * Internal representation of the a step, in the troubleshooting guide, shown to a customer.
 * This may run some newScript(as one or more) or ask the user to perform some task manually.
 */

public class Step {
    
	public static final String copyright0 = "Licensed Materials - Property of Example Corp"; //$NON-NLS-1$
	public static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	public static final String copyright2 = "(C) Copyright Example Corp 2007 All Rights Reserved."; //$NON-NLS-1$
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by " + //$NON-NLS-1$
	                                        "GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

private static final String CLAS = Step.class.getCanonicalName();

	public static final int MANUAL_STEP = 0;
	public static final int SCRIPT_STEP = 1;
	
	public static final int APPSERVER = 0;
	public static final int DATABASE = 2;
	public static final int WEBSERVER = 1;
	public static final int CONSOLEAGENT = 3;
	public static final int SYSTEM = 4;
	
    private int iType = -1;
    private String urlHelp = null;
    private int iResource = -1;
    private String resourceText = null;
    private String taskPageID = null;
    private String msgID = null;
    private String sDefaultMsg = null;
    private ScriptMetaData parentMetaData = null;
    private String template = null;
    
	@SuppressWarnings("nls")
	@Override
	public boolean equals(Object arg0) {
		// Identical instances match here; otherwise two steps are equal only when their types
		// match and their unresolved XML is the same.
		boolean fRet = super.equals( arg0 );
		if ( ! fRet && arg0 instanceof Step ) {
			Step step = (Step) arg0;
			try {
				// This calls toXML, which may replace a null default message with "" as a side
				// effect.
				fRet = (this.iType == step.getType()) && 
					toXML( null, false, null ).toString().equals( step.toXML( null, false, null ).toString() );
			} catch (Exception e) {
				// A failure while building the XML is logged, and the steps are then treated as
				// not equal.
				LogFactory.getLogger().exception( CLAS, "equals", e );
			} 
		}
		return fRet;
	}

	/**
	 * Constructor.
	 * @param iType
	 * @param meta
	 */
	public Step(int iType, ScriptMetaData meta) {
		this.iType = iType;
		this.parentMetaData = meta;
	}
	
	public int getType() {
		return iType;
	}

	public void setType(int type) {
		iType = type;
	}

	public String getTaskPageID() {
		return taskPageID;
	}

	public void setTaskPageID(String taskPageID) {
		this.taskPageID = taskPageID;
	}

	public int getResource() {
		return iResource;
	}

	public void setResource(int resource) {
		iResource = resource;
	}

	public String getResourceText() {
		return resourceText;
	}

	public void setResourceText(String resourceText) {
		this.resourceText = resourceText;
	}
	
	public String getHelpURI() {
		return urlHelp;
	}

	public void setHelpURI(String urlHelp) {
		this.urlHelp = urlHelp;
	}

	/**
	 * Get the variable substituted msg for this step
	 * 
	 * @param l The locale the message is to be expressed in
	 * @param alert The alert supplying token values, may be null
	 * @return The identified message 
	 */
	public String getLocalizedMessage( Locale l, BaseAlert alert ) {
		// Without parent metadata there is no message lookup, so only the default text is
		// returned, which may be null.
		if ( parentMetaData == null )
			return sDefaultMsg;
		return parentMetaData.getLocalizedMessageText( this.msgID, this.sDefaultMsg, l, alert );
	}
	
	/**
	 * Set the key msg
	 * 
	 * @param msgID
	 */
	public void setMsgID(String msgID){
		this.msgID = msgID;
	}
	
	/**
	 * Retrieve the msg key. If null, then sDefaultMsg as the message
	 * @return the message key
	 */
	public String getMsgID(){
		return msgID;
	}
	
	/**
	 * Set the default Msg in case msgID can not be found
	 * @param defaultMsg
	 */
	public void setDefaultMsg(String defaultMsg){
		this.sDefaultMsg = defaultMsg;
	}
	
	/**
	 * Print the guidance information as nested XML, suitable for later processing.
	 * @param locale 
	 * @param resolvePII 
	 * @param alert 
	 * @return the XML for this step
	 */
	@SuppressWarnings("nls")
	public StringBuilder toXML(Locale locale, boolean resolvePII, BaseAlert alert) throws Exception {
		// PII resolution needs a locale for the message lookup and token substitution, so the JVM
		// default locale is used when none is given.
		if ( resolvePII && null == locale )
			locale = Locale.getDefault();
		
		StringBuilder sb = new StringBuilder();
				
		String sTag = "manualStep";
		// Any type other than SCRIPT_STEP, including -1, is written as a manual step.
		if ( this.getType() == SCRIPT_STEP )
			sTag = "scriptStep";
		sb.append("\t\t<" + sTag + " ");
		
		writeAttribs(sb, alert, locale);
		sb.append(" >\n");
		
		// This change is permanent: later calls see "" instead of null, including
		// getLocalizedMessage when there is no parent metadata.
		if ( this.sDefaultMsg == null )
			this.sDefaultMsg = "";
		
		sb.append("\t\t\t<localizedMessage");
		
		if ( resolvePII ) {
			String localizedMsgText = getLocalizedMessage( locale, alert );
			sb.append( ">" + localizedMsgText + "</" + "localizedMessage" + ">\n");
		} else if ( this.msgID != null ) {
			sb.append( " key=\"" + this.msgID + "\">" + this.sDefaultMsg + "</" + "localizedMessage" + ">\n");
		} else {
			if ( this.sDefaultMsg.length() > 0 ) {
				sb.append( ">" + this.sDefaultMsg + "</" + "localizedMessage" + ">\n");
			} else {
				sb.append( "/>\n" );
			}
		}
		
		writeAdditionalElements(sb, alert, locale);	//allows subclass to write additional elements 
		
		sb.append("\t\t</" + sTag + ">\n");
		
		return sb;	
	}
	
	/**
	 * Allows subclass to write additional elements.
	 * @param sb 
	 * @param alert 
	 * @param locale 
	 */
	protected void writeAdditionalElements(StringBuilder sb, BaseAlert alert, Locale locale) {
		//nothing to do - other subclasses may have to override this
	}
	
	@SuppressWarnings("nls")
	protected void writeAttribs(StringBuilder sb, BaseAlert alert, Locale locale) {
		
		String text = this.getResourceText();
		if ( alert != null ) {
			text = alert.applyTokensToString(text, locale);
		}
		
		sb.append("resource=\"" + text + "\" ");
		
		if (this.getHelpURI() != null ) {
			String helpURI = this.getHelpURI();
			if ( alert != null ) {
				helpURI = alert.applyTokensToString( helpURI, locale );
			}
			
			sb.append( "helpURI=\"" + helpURI + "\" " );
		}
		
		if ( this.getTaskPageID() != null ) {
			String pageID = this.getTaskPageID();
			if ( alert != null ) {
				pageID = alert.applyTokensToString(pageID, locale);
			}
				
			sb.append( "taskPageID=\"" + pageID + "\" " );
		}
		
		// Unlike the other attributes, the template is written without token substitution.
		if ( this.getTemplate() != null ) {
			sb.append( "template=\"" + this.getTemplate() + "\" " );
		}
		
	}
	
	public void resolvePIIUsingTokens( Locale locale, Object[] tokens ) {

		// The message must be read before msgID is cleared below, because the lookup depends on
		// the key.
		String localizedMessage = getLocalizedMessage( locale, null );
		if ( localizedMessage != null ) {
			localizedMessage = applyTokens( localizedMessage, tokens );
			
			//now set the defaultMsg
			this.setMsgID(null);
			this.setDefaultMsg(localizedMessage);
		}
		
		String helpURI = this.getHelpURI();
		
		if ( helpURI != null ) {
			helpURI = applyTokens( helpURI, tokens );
			this.setHelpURI( helpURI );
		}

		String taskPageID = this.getTaskPageID();
		
		if ( taskPageID != null ) {
			taskPageID = applyTokens( taskPageID, tokens );
			this.setTaskPageID( taskPageID );
		}

	}

	protected String applyTokens( String msg, Object[] tokens ) {
		// With null or empty tokens the text is returned unchanged, so MessageFormat quoting is
		// left untouched.
		if ( tokens != null && tokens.length != 0) {
			if ( msg == null )
				return null;
			try {
				// For example, "Restart {0}" with tokens {"db1"} gives "Restart db1". Single
				// quotes are treated as escapes, so "it's {0}" becomes "its db1".
				msg = MessageFormat.format( msg, tokens );
			} catch ( IllegalArgumentException e ) {
				//leave the text unformatted
			}
		}
		return msg;
	}

	public String getTemplate() {
		return this.template;
	}
	
	public void setTemplate(String template){
		this.template = template;
	}
}
