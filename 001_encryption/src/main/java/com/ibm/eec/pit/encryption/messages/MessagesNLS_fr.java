/*
 * Supplies French texts for the keys "100" to "121" defined by the base MessagesNLS bundle.
 * ResourceBundle.getBundle chooses this class for a French locale and consults the base class for
 * any key not found here. Each value is a MessageFormat pattern that callers fill with the same
 * positional arguments used for the base texts.
 */
package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * The _fr suffix is what binds this bundle to French locales during resource bundle lookup.
 */
public class MessagesNLS_fr extends ListResourceBundle
{
  /**
   * French elision needs many apostrophes, and each is written as a doubled single quote because
   * MessageFormat reads a lone quote as an escape. A lone quote would turn the rest of the pattern
   * into literal text and hide placeholders such as {0}. For example, entry 103 with "ks.jks"
   * formats to "AZY103 : le fichier de clés ks.jks n'existe pas." A space comes before each colon
   * after the code, so these texts differ in layout from the other languages right after the
   * number.
   */
  static final Object[][] messageTable = new Object[][]
                                               	{
													{"100", "AZY100 : valeur null envoyée au paramètre requis {0}."},
													{"101", "AZY101 : impossible de déchiffrer les données, car le mot de passe est erroné ou les données sont endommagées."},
													{"102", "AZY102 : les données de chiffrement ne se trouvent pas dans la mémoire cache.  Appelez l''une des fonctions de chiffrement ou de déchiffrement qui nécessitent un mot de passe avant d''appeler cette fonction."},
													{"103", "AZY103 : le fichier de clés {0} n''existe pas."},
													{"104", "AZY104 : cette fonction n''est plus prise en charge. Reportez-vous à la documentation de la fonction à utiliser."},
													{"105", "AZY105 : l''emplacement du fichier des clés ou celui du fichier des mots de passe doit être défini."},
													{"106", "AZY106 : aucun fichier de mots de passe ne se trouve dans l''emplacement {0}."},
													{"107", "AZY107 : le fichier des mots de passe {0} ne contient pas la clé {1}."},
													{"108", "AZY108 : le fichier des mots de passe n''a pas été défini."},
													{"109", "AZY109 : l''objet Simple Encryption ne se trouve pas dans une session."},
													{"110", "AZY110 : le fichier des mots de passe {0} ne contient pas l''alias {1}.  Utilisez la fonction addPassword pour ajouter l''alias au fichier des mots de passe."},
													{"111", "AZY111 : l''emplacement du fichier des clés n''a pas été défini.  Envoyez ou définissez l''emplacement du fichier des clés lors de l''appel de cette fonction."},
													{"112", "AZY112 : l''emplacement du fichier des clés ne peut pas être supprimé au cours d''une session."},
													{"113", "AZY113 : le fichier des mots de passe ne peut pas être modifié au cours d''une session."},
													{"114", "AZY114 : le mot de passe du fichier des clés ne peut pas être modifié au cours d''une session.  Utilisez changeKeyStorePassword pour changer le mot de passe du fichier des clés."},
													{"115", "AZY115 : le fichier des mots de passe est verrouillé.  Déverrouillez le fichier des mots de passe avant d''appeler cette fonction."},
													{"116", "AZY116 : les données ne peuvent pas être déchiffrées, car elles ont été chiffrées par une nouvelle version de Simple Encryption."},
													{"117", "AZY117 : le fichier {0} n''existe pas.  Aucune modification d''autorisation n''a été effectuée sur ce fichier."},
													{"118", "AZY118 : système d''exploitation inconnu ou non pris en charge.  Aucune modification d''autorisation n''a été effectuée sur le fichier  {0}."},
													{"119", "AZY119 : erreur interne lors de la définition des autorisations de fichier.  Indicateur de niveau d''autorisation inconnu : {0}."},
													{"120", "AZY120 : échec de la commande avec le code d''erreur {0} : commande \"{1}\" exécutée."},
													{"121", "AZY121 : le fichier des propriétés de journal {0} n''existe pas.  Le fichier des propriétés de journal dans l''emplacement par défaut sera utilisé s''il existe."}
                                               	};
	
    /**
     * Returns the shared static table itself. ListResourceBundle reads it once, when the bundle is
     * first queried, to build its key map.
     */
    public Object[][] getContents() { return messageTable; }
    /**
     * This constant sits outside the table, so the bundle does not hand it out. Its single
     * apostrophe is harmless because the bundle never passes this string through MessageFormat.
     */
    public static final String COPYRIGHT = 
    	"Eléments sous licence - Propriété d'Example Vendor 5724-Q63 " +
    	"(C) Copyright Example Vendor 2006, 2007  All Rights Reserved. " +
    	"US Government Users Restricted Rights - Use, duplication or disclosure " +
    	"restricted by GSA ADP Schedule Contract with Example Vendor.";
}
