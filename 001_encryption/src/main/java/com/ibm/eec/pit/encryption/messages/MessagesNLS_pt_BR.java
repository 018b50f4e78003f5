package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * MessagesNLS_pt_BR extends the ListResourceBundle abstract class to provide
 * locale-sensitive messages through the Java resource bundles
 * (i.e. for National Language Support (NLS)).
 * <p>
 * This is the <u>Brazilian Portuguese</u> (i.e. pt_BR) version of this class.
 * This class follows a naming scheme of MessagesNLS_xx (xx = locale that is supported).
 * <p>
 * Each entry maps a message number key to its translated message text.
 * For instance, 100 is the key for problems relating to null parameters.
 */
public class MessagesNLS_pt_BR extends ListResourceBundle {

	/**
     * COPYRIGHT contains a formal description of the copyright
     * for this class.
     */
    public static final String	COPYRIGHT = "Materiais Licenciados - Propriedade da Northwind Software 5724-Q63 (C) Copyright Northwind Software 2006, 2007  Todos os Direitos Reservados. Direitos Restritos para Usu\u00e1rios do Governo dos Estados Unidos - Uso, duplica\u00e7\u00e3o e divulga\u00e7\u00e3o restritos pelo documento GSA ADP Schedule Contract com a Northwind Software."; 
    
	/**
	 * All of the messages for this bundle, keyed by message number.
	 */
	static final Object[][] messages = {
		{"100" , "AZY100: Foi passado Null para o par\u00e2metro necess\u00e1rio {0}."},
		
		{"101" , "AZY101: Imposs\u00edvel decriptografar os dados porque foi fornecida uma senha incorreta ou porque os dados est\u00e3o corrompidos."},
		
		{"102" , "AZY102: Os dados de criptografia n\u00e3o est\u00e3o armazenados em cache. Chame uma das fun\u00e7\u00f5es de criptografia ou de decriptografia que exigem uma senha antes de chamar essa fun\u00e7\u00e3o."},
		
		{"103" , "AZY103: O armazenamento de chaves {0} n\u00e3o existe."}, 

		{"104" , "AZY104: Esta fun\u00e7\u00e3o n\u00e3o \u00e9 mais suportada. Consulte a documenta\u00e7\u00e3o na fun\u00e7\u00e3o adequada a ser utilizada."},

		{"105" , "AZY105: O local do arquivo de armazenamento de chaves ou o local do arquivo de senha deve ser especificado."},

		{"106" , "AZY106: N\u00e3o \u00e9 poss\u00edvel localizar um arquivo de senha em {0}."},

		{"107" , "AZY107: Est\u00e1 faltando a chave {1} no arquivo de senha {0}."},

		{"108" , "AZY108: O local do arquivo de senha n\u00e3o foi especificado."},

		{"109" , "AZY109: O objeto Criptografia Simples n\u00e3o est\u00e1 em uma sess\u00e3o."},
		
		{"110", "AZY110: Est\u00e1 faltando o alias {1} no arquivo de senha {0}. Utilize a fun\u00e7\u00e3o addPassword para incluir o alias no arquivo de senha."},
		
		{"111", "AZY111: O local do arquivo de armazenamento de chaves n\u00e3o foi configurado. Transmita ou configure o local do arquivo de armazenamento de chaves ao chamar essa fun\u00e7\u00e3o."},
		
		{"112", "AZY112: O local do arquivo de armazenamento de chaves n\u00e3o pode ser alterado durante uma sess\u00e3o."},
		
		{"113", "AZY113: O local do arquivo de senha n\u00e3o pode ser alterado durante uma sess\u00e3o."},
		
		{"114", "AZY114: A senha do armazenamento de chaves n\u00e3o pode ser alterada durante uma sess\u00e3o. Utilize changeKeyStorePassword para alterar a senha do armazenamento de chaves."},
		
		{"115", "AZY115: O arquivo de senha est\u00e1 bloqueado. Desbloqueie o arquivo de senha antes de chamar essa fun\u00e7\u00e3o."},
		
		{"116", "AZY116: Os dados n\u00e3o podem ser decriptografados, pois eles foram criptografados por uma vers\u00e3o mais recente de Criptografia Simples."},
		
		{"117", "AZY117: O arquivo {0} n\u00e3o existe. Nenhuma altera\u00e7\u00e3o de permiss\u00e3o foi feita no arquivo."},
		
		{"118", "AZY118: Sistema operacional desconhecido ou n\u00e3o suportado. Nenhuma altera\u00e7\u00e3o de permiss\u00e3o foi feita no arquivo {0}."},
		
		{"119", "AZY119: Erro interno ao configurar permiss\u00f5es de arquivo. Indicador de n\u00edvel de permiss\u00e3o desconhecido: {0}."},
		
		{"120", "AZY120: O comando falhou com o c\u00f3digo de erro {0} que executa o comando \"{1}\"."},
		
		{"121", "AZY121: O arquivo de propriedades do log {0} n\u00e3o existe. O arquivo de propriedades do log ser\u00e1 utilizado no local padr\u00e3o, se ele existir."}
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
