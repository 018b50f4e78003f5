package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * MessagesNLS_ko extends the ListResourceBundle abstract class to provide
 * locale-sensitive messages through the Java resource bundles
 * (i.e. for National Language Support (NLS)).
 * <p>
 * This is the <u>Korean</u> (i.e. ko) version of this class.
 * This class follows a naming scheme of MessagesNLS_xx (xx = locale that is supported).
 * <p>
 * Each entry maps a message number key to its translated message text.
 * For instance, 100 is the key for problems relating to null parameters.
 */
public class MessagesNLS_ko extends ListResourceBundle {	 
	
	/**
     * COPYRIGHT contains a formal description of the copyright
     * for this class.
     */
    public static final String	COPYRIGHT = "Licensed Materials - Property of Northwind Software 5724-Q63 (C) Copyright Northwind Software 2006, 2007  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Software."; 
    
	/**
	 * All of the messages for this bundle, keyed by message number.
	 */
	static final Object[][] messages = {
		{"100",  "AZY100: \ud544\uc218 \ub9e4\uac1c\ubcc0\uc218 {0}\uc5d0 \ub300\ud574 \ub110(null)\uc774 \uc804\ub2ec\ub418\uc5c8\uc2b5\ub2c8\ub2e4."},
		{"101",  "AZY101: \uc798\ubabb\ub41c \uc554\ud638\uac00 \uc81c\uacf5\ub418\uc5c8\uac70\ub098 \ub370\uc774\ud130\uac00 \uc190\uc0c1\ub418\uc5b4 \ub370\uc774\ud130\ub97c \ud574\ub3c5\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."},
		{"102",  "AZY102: \uc554\ud638\ud654 \ub370\uc774\ud130\uac00 \uce90\uc2dc\ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc774 \ud568\uc218\ub97c \ud638\ucd9c\ud558\uae30 \uc804\uc5d0 \uc554\ud638\ub97c \ud544\uc694\ub85c \ud558\ub294 \uc554\ud638\ud654 \ub610\ub294 \uc554\ud638 \ud574\ub3c5 \ud568\uc218\ub97c \ud638\ucd9c\ud558\uc2ed\uc2dc\uc624."},
		{"103",  "AZY103: Keystore {0}\uc774(\uac00) \uc5c6\uc2b5\ub2c8\ub2e4. "},
		{"104",  "AZY104: \uc774 \ud568\uc218\ub294 \ub354 \uc774\uc0c1 \uc9c0\uc6d0\ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ubb38\uc11c\uc5d0\uc11c \uc0ac\uc6a9 \uac00\ub2a5\ud55c \uc801\uc808\ud55c \ud568\uc218\ub97c \ud655\uc778\ud558\uc2ed\uc2dc\uc624. "},
		{"105",  "AZY105: keystore \ud30c\uc77c \uc704\uce58 \ub610\ub294 \uc554\ud638 \ud30c\uc77c \uc704\uce58\ub97c \uc9c0\uc815\ud574\uc57c \ud569\ub2c8\ub2e4."},
		{"106",  "AZY106: {0}\uc5d0\uc11c \uc554\ud638 \ud30c\uc77c\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."},
		{"107",  "AZY107: {0} \uc554\ud638 \ud30c\uc77c\uc5d0 {1} \ud0a4\uac00 \ub204\ub77d\ub418\uc5c8\uc2b5\ub2c8\ub2e4."},
		{"108",  "AZY108: \uc554\ud638 \ud30c\uc77c \uc704\uce58\ub97c \uc9c0\uc815\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4."},
		{"109",  "AZY109: Simple Encryption \uc624\ube0c\uc81d\ud2b8\uac00 \uc138\uc158\uc5d0 \uc5c6\uc2b5\ub2c8\ub2e4. "},
		{"110", "AZY110: {0} \uc554\ud638 \ud30c\uc77c\uc5d0 {1} \ubcc4\uba85\uc774 \ub204\ub77d\ub418\uc5c8\uc2b5\ub2c8\ub2e4. addPassword \ud568\uc218\ub97c \uc0ac\uc6a9\ud558\uc5ec \uc554\ud638 \ud30c\uc77c\uc5d0 \ubcc4\uba85\uc744 \ucd94\uac00\ud558\uc2ed\uc2dc\uc624."},
		{"111", "AZY111: keystore \ud30c\uc77c \uc704\uce58\uac00 \uc124\uc815\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc774 \ud568\uc218\ub97c \ud638\ucd9c\ud560 \ub54c keystore \ud30c\uc77c \uc704\uce58\ub97c \uc804\ub2ec\ud558\uac70\ub098 \uc124\uc815\ud558\uc2ed\uc2dc\uc624."},
		{"112", "AZY112: \uc138\uc158 \uc911\uc5d0\ub294 keystore \ud30c\uc77c \uc704\uce58\ub97c \ubcc0\uacbd\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."},
		{"113", "AZY113 \uc138\uc158 \uc911\uc5d0\ub294 \uc554\ud638 \ud30c\uc77c \uc704\uce58\ub97c \ubcc0\uacbd\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."},
		{"114", "AZY114 \uc138\uc158 \uc911\uc5d0\ub294 keystore \uc554\ud638\ub97c \ubcc0\uacbd\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. keystore\uc758 \uc554\ud638\ub97c \ubcc0\uacbd\ud558\ub824\uba74 changeKeyStorePassword \ud568\uc218\ub97c \uc0ac\uc6a9\ud558\uc2ed\uc2dc\uc624."},
		{"115", "AZY115: \uc554\ud638 \ud30c\uc77c\uc774 \uc7a0\uaca8 \uc788\uc2b5\ub2c8\ub2e4. \uc774 \ud568\uc218\ub97c \ud638\ucd9c\ud558\uae30 \uc804\uc5d0 \uc554\ud638 \ud30c\uc77c\uc758 \uc7a0\uae08\uc744 \ud574\uc81c\ud558\uc2ed\uc2dc\uc624."},
		{"116", "AZY116: \ub370\uc774\ud130\uac00 Simple Encryption\uc758 \uc0c8 \ubc84\uc804\uc744 \uc0ac\uc6a9\ud558\uc5ec \uc554\ud638\ud654\ub418\uc5c8\uae30 \ub54c\ubb38\uc5d0 \uc554\ud638\ub97c \ud574\ub3c5\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."},
		{"117", "AZY117: {0} \ud30c\uc77c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4. \ud30c\uc77c\uc5d0 \ub300\ud55c \uad8c\ud55c\uc774 \ubcc0\uacbd\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. "},
		{"118", "AZY118: \uc54c \uc218 \uc5c6\uac70\ub098 \uc9c0\uc6d0\ub418\uc9c0 \uc54a\ub294 \uc6b4\uc601 \uccb4\uc81c\uc785\ub2c8\ub2e4. {0} \ud30c\uc77c\uc5d0 \ub300\ud55c \uad8c\ud55c\uc774 \ubcc0\uacbd\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4."},
		{"119", "AZY119: \ud30c\uc77c \uad8c\ud55c \uc124\uc815 \uc911 \ub0b4\ubd80 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc54c \uc218 \uc5c6\ub294 \uad8c\ud55c \ub808\ubca8 \ud45c\uc2dc\uae30: {0}"},
		{"120", "AZY120: \"{1}\" \uba85\ub839 \uc2e4\ud589 \uc911 {0} \uc624\ub958 \ucf54\ub4dc\uc640 \ud568\uaed8 \uba85\ub839\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. "},
		{"121", "AZY121: {0} \ub85c\uadf8 \ub4f1\ub85d \uc815\ubcf4 \ud30c\uc77c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4. \uc774 \ud30c\uc77c\uc774 \uc788\ub294 \uacbd\uc6b0 \uae30\ubcf8 \uc704\uce58\uc758 \ub85c\uadf8 \ub4f1\ub85d \uc815\ubcf4 \ud30c\uc77c\uc774 \uc0ac\uc6a9\ub429\ub2c8\ub2e4. "}
	 };

	/**
	 * Returns the across the board messages and NLS text or labels
	 * for this bundle.
	 * @return java.lang.Object[][] - the translatable content that 
	 * is associate with this bundle.
	 */
	public Object[][] getContents() {
		return messages;
	}
}
