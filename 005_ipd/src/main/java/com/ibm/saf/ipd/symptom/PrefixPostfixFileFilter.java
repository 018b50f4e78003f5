/*
 * Decides whether a file is accepted by checking that its simple name starts with a stored prefix
 * and ends with a stored postfix. The constructor sets both strings, and each call to accept tests
 * one file against them. The constructor and accept both report to the CommonLogging aspect, so
 * each filter built and each decision made is passed to its logging advice.
 */
package com.ibm.saf.ipd.symptom;

import com.ibm.saf.server.external.CommonLogging;

import java.io.File;
import java.io.FileFilter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class PrefixPostfixFileFilter implements FileFilter {
	
	/**
	 * The constructor always overwrites both defaults. A null argument is stored as given, and
	 * accept would then throw a NullPointerException from startsWith or endsWith.
	 */
	private String prefix = ""; //$NON-NLS-1$
	private String postfix = ""; //$NON-NLS-1$

	@SuppressWarnings("all")
	public PrefixPostfixFileFilter(String prefix, String postfix) {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, prefix, postfix);
		// Before-advice runs first, so logging sees the constructor arguments before the fields
		// change.
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$3$91bcac49(ajc$tjp_0, point);
		this.prefix = prefix;
		this.postfix = postfix;
	}

	@SuppressWarnings("all")
	public boolean accept(File testFile) {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, testFile);
		CommonLogging.aspectOf().ajc$before$com_ibm_saf_server_external_CommonLogging$5$77133012(ajc$tjp_1, point);
		// getName gives only the last path component, so directory names never affect the match.
		String filename = testFile.getName();
		// Both tests must pass. With prefix "sym" and postfix ".xml", "sym_a.xml" is accepted,
		// while "a_sym.xml" (wrong start) and "sym_a.txt" (wrong end) are rejected.
		boolean ajc$ret = filename.startsWith(prefix) && filename.endsWith(postfix);
		// The result is boxed for the after-returning advice, so logging records each decision
		// before it is returned.
		CommonLogging.aspectOf().ajc$afterReturning$com_ibm_saf_server_external_CommonLogging$7$77133012(
				Conversions.booleanObject(ajc$ret),
				ajc$tjp_1,
				point);
		return ajc$ret;
	}
	
	public static final String copyright0 = "Licensed Materials - Property of IBM"; //$NON-NLS-1$
	public static final String copyright1 = "5724-S81 "; //$NON-NLS-1$
	public static final String copyright2 = "(C) Copyright IBM Corporation 2008 All Rights Reserved."; //$NON-NLS-1$
	public static final String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	private static final String CLAS = PrefixPostfixFileFilter.class
	.getCanonicalName();
	
	private static final JoinPoint.StaticPart ajc$tjp_0;
	private static final JoinPoint.StaticPart ajc$tjp_1;

	// Join point descriptors passed to the logging aspect
	static {
		Factory factory = new Factory("PrefixPostfixFileFilter.java", PrefixPostfixFileFilter.class);
		// Describes the public two-String constructor and its parameter names for the logging
		// advice.
		ajc$tjp_0 = factory.makeSJP("constructor-execution", (factory.makeConstructorSig("1", "com.ibm.saf.ipd.symptom.PrefixPostfixFileFilter", "java.lang.String:java.lang.String:", "prefix:postfix:", "")), 49);
		// Describes accept, with its File parameter and boolean result, for the logging advice.
		ajc$tjp_1 = factory.makeSJP("method-execution", (factory.makeMethodSig("1", "accept", "com.ibm.saf.ipd.symptom.PrefixPostfixFileFilter", "java.io.File:", "testFile:", "", "boolean")), 58);
	}
		
}
/* This class provides file filtering based on prefix and postfix patterns.
 */
