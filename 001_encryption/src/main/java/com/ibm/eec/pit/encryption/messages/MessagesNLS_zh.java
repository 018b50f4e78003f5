/*
 * Supplies Simplified Chinese text for the encryption messages through
 * java.util.ListResourceBundle, so ResourceBundle.getBundle can select it by its _zh suffix for a
 * Chinese locale. The bundle calls getContents on first lookup and builds its key table from the
 * rows of entries. getString then returns the text for a key taken from NLSKeys. Placeholders such
 * as {0} follow java.text.MessageFormat syntax and stay literal unless the text is formatted with
 * arguments.
 */
package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * Simplified Chinese message strings, keyed by the values in NLSKeys.
 */
public class MessagesNLS_zh extends ListResourceBundle {
	
	/**
	 * Kept outside entries, so no bundle lookup ever returns it.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Software 5724-Q63 (C) Copyright Acme Software 2006, 2007  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software."; 
	
	
	 /**
	  * Each row pairs one NLSKeys value with text whose AZY code repeats that key, so key "103"
	  * yields "AZY103: ..." in both Chinese bundles. A null key or value makes loading fail with
	  * NullPointerException.
	  */
	 static final Object[][] entries = {
         
		 { NLSKeys.MISSING_REQ_PARAMETER, "AZY100: 为必需的参数 {0} 传递了空值。" },
		 { NLSKeys.WRONG_PASSWORD,"AZY101: 由于提供了错误的密码或数据毁坏，因此无法解密数据。" },
		 { NLSKeys.ENCRYPTION_DATA_NOT_CACHED,"AZY102: 加密数据未被高速缓存。在调用该函数之前，请调用需要密码的一个加密或解密函数。" },
		 { NLSKeys.KEYSTORE_MISSING,"AZY103: 密钥库 {0} 不存在。" },
		 { NLSKeys.UNSUPPORTED_FUNCTION, "AZY104: 该函数不再受支持。请参阅有关要使用的适当函数的文档。" },
		 { NLSKeys.MISSING_FILE_LOCATION, "AZY105: 必须指定密钥库文件或密码文件的位置。" },
		 { NLSKeys.PASSWORD_FILE_MISSING, "AZY106: 在 {0} 处无法找到密码文件。" },
		 { NLSKeys.PROPERTY_KEY_MISSING, "AZY107: 密码文件 {0} 缺少密钥 {1}。" },
		 { NLSKeys.PASSWORD_FILE_NOT_PROVIDED, "AZY108: 未指定密码文件位置。" },
		 { NLSKeys.NOT_IN_SESSION, "AZY109: 会话中不存在“简单加密”对象。" },
		 { NLSKeys.MISSING_ALIAS, "AZY110: 密码文件 {0} 缺少别名 {1}。请使用 addPassword 函数将别名添加到密码文件中。" },
		 { NLSKeys.KEYSTORE_NOT_SPECIFIED, "AZY111: 还未设置密钥库文件位置。当调用该函数时，请传递或设置该密钥库文件的位置。" },
		 { NLSKeys.KEYSTORE_FILE_IN_SESSION, "AZY112: 在会话期间无法更改密钥库文件的位置。" },
		 { NLSKeys.PASSWORD_FILE_IN_SESSION, "AZY113: 在会话期间无法更改密码文件的位置。" },
		 { NLSKeys.KEYSTORE_PASSWORD_IN_SESSION, "AZY114: 在会话期间无法更改密钥库密码。请使用 changeKeyStorePassword 来更改密钥库的密码。" },
		 { NLSKeys.PASSWORD_FILE_LOCKED, "AZY115: 密码文件已锁定。请在调用该函数之前对密码文件进行解锁。" },
		 { NLSKeys.UNSUPPORTED_DATA_VERSION, "AZY116: 无法解密该数据，因为它由较新版本的“简单加密”加密。" },
		 { NLSKeys.FILE_MISSING_PERMISSIONS_NOT_SET, "AZY117: 文件 {0} 不存在。未对该文件进行许可权更改。" },
		 { NLSKeys.UNRECOGNIZED_OS, "AZY118: 操作系统未知或不受支持。未对文件 {0} 进行任何许可权更改。" },
		 { NLSKeys.UNKNOWN_PERMISSION, "AZY119: 设置文件许可权时发生内部错误。未知的许可权级别指示符：{0}。" },
		 { NLSKeys.COMMAND_ERROR, "AZY120: 运行命令“{1}”失败，返回错误代码 {0}。" },
		 { NLSKeys.MISSING_LOG_PROPERTIES_FILE, "AZY121: 日志属性文件 {0} 不存在。将使用缺省位置的日志属性文件（如果存在的话）。" }
		 
		 };
	
	 
	public Object[][] getContents() {  
        return entries;  
   }  
	
}
