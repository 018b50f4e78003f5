package com.ibm.saf.coreTasks;

import com.ibm.saf.server.external.VersionManager;

import java.util.Hashtable;

abstract public class BaseRuntimeAgent extends CommonRuntimeAgent implements IRuntimeTask
{
  private static final String className = BaseRuntimeAgent.class.getCanonicalName();
    private final static String  copyright0 = "Licensed Materials - Property of Sample Vendor";
	private final static String  copyright1 = "5724-S81 ";
	private final static String  copyright2 = "(C) Copyright Sample Vendor 2006  All Rights Reserved.";
	private final static String  copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    public BaseRuntimeAgent()
    {
        super();
    }

    /*
    * Builds the XML page reporting a failure, with the reason wrapped in CDATA
    */
    static public String createFailedMessage(String sReason, String sClass)
    {
        // Static, unlike the success builders, so it can be called without an agent instance; the
        // header and PAGE wrapper match createSuccessMessageXML.
        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<PAGE NAME=\"" + sClass + "\"  VERSION=\"" + VersionManager.getVersion() + "\">");

        // CDATA keeps characters such as < and & in the reason as literal text.
        sb.append("<FAILED><![CDATA[");
        sb.append(sReason);
        sb.append("]]></FAILED>");

        sb.append("</PAGE>");

        return sb.toString();
    }

    /*
    * Builds the XML page reporting success, with the reason wrapped in CDATA
    */
    public String createSuccessMessage(String sReason, String sClass)
    {
        // Reuses the XML builder, so both success forms share one PAGE layout.
        return createSuccessMessageXML("<![CDATA[" + sReason + "]]>", sClass);
    }

    /*
    * Builds the XML page reporting success, with the reason inserted as XML
    */
    public String createSuccessMessageXML(String sReason, String sClass)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<PAGE NAME=\"" + sClass + "\"  VERSION=\"" + VersionManager.getVersion() + "\">");

        sb.append("<SUCCESS>");
        // Inserted unchanged, so sReason must already be plain text or a well-formed XML fragment.
        sb.append(sReason);
        sb.append("</SUCCESS>");

        sb.append("</PAGE>");

        return sb.toString();
    }

    /**
    * @return
    *      response message string in XML
    * @param      parms
    *      parameters of the task
    */
    abstract public String execute(Hashtable parms);
}
