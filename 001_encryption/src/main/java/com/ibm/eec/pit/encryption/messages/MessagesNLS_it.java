/*
 * Supplies Italian texts for the keys "100" to "121" of the base MessagesNLS bundle.
 * ResourceBundle.getBundle picks this class for an Italian locale and falls back to the base class
 * for missing keys. Callers format each pattern with MessageFormat, passing the arguments in the
 * order the base texts expect.
 */
package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * The _it suffix in the class name is what makes Italian locale lookups resolve to this bundle
 * instead of the base texts.
 */
public class MessagesNLS_it extends ListResourceBundle
{
  /**
   * Apostrophes, as in L''oggetto or nell''impostazione, are doubled so that MessageFormat prints
   * one quote and keeps replacing the placeholders that follow. For example, entry 119 with
   * argument 7 ends "...Indicatore del livello di autorizzazione sconosciuto: 7." Entry 120 keeps
   * the base order, with the error code {0} before the command {1}.
   */
  static final Object[][] messageTable = new Object[][]
                                               	{
													{"100", "AZY100: È stato inviato un valore Null per il parametro richiesto {0}."},
													{"101", "AZY101: Impossibile decrittografare i dati in quanto è stata fornita la password non corretta oppure i dati sono danneggiati."},
													{"102", "AZY102: I dati di crittografia non sono memorizzati nella cache.  Richiamare una delle funzioni di crittografia o decrittografia che richiedono una password prima di richiamare questa funzione. "},
													{"103", "AZY103: Il file keystore {0} non esiste. "},
													{"104", "AZY104: Questa funzione non è più supportata. Fare riferimento alla documentazione per informazioni sulla funzione da utilizzare. "},
													{"105", "AZY105: Occorre specificare il percorso del file keystore o del file delle password. "},
													{"106", "AZY106: File delle password non trovato in {0}."},
													{"107", "AZY107: Nel file delle password {0} manca la chiave {1}."},
													{"108", "AZY108: Percorso del file delle password non specificato. "},
													{"109", "AZY109: L''oggetto Simple Encryption non è presente in una sessione. "},
													{"110", "AZY110: Nel file delle password {0} manca l''alias {1}. Utilizzare la funzione addPassword per aggiungere l''alias a tale file. "},
													{"111", "AZY111: Percorso del file keystore non impostato. Passare o impostare il percorso del file keystore durante il richiamo di questa funzione. "},
													{"112", "AZY112: Impossibile modificare il percorso del file keystore durante una sessione. "},
													{"113", "AZY113: Impossibile modificare il percorso del file delle password durante una sessione. "},
													{"114", "AZY114: Impossibile modificare la password del file keystore durante una sessione. Utilizzare changeKeyStorePassword per modificare la password del file keystore."},
													{"115", "AZY115: Il file delle password è bloccato. Sbloccarlo prima di richiamare questa funzione. "},
													{"116", "AZY116: Impossibile decrittografare i dati poiché sono stati crittografati da una versione più recente di Simple Encryption."},
													{"117", "AZY117: Il file {0} non esiste. Non è stata eseguita alcuna modifica di autorizzazione sul file. "},
													{"118", "AZY118: Sistema operativo sconosciuto o non supportato. Non è stata eseguita alcuna modifica di autorizzazione sul file {0}. "},
													{"119", "AZY119: Errore interno nell''impostazione delle autorizzazioni sul file. Indicatore del livello di autorizzazione sconosciuto: {0}."},
													{"120", "AZY120: Comando non riuscito con codice di errore {0} durante l''esecuzione del comando \"{1}\"."},
													{"121", "AZY121: Il file di proprietà del log {0} non esiste. Verrà utilizzato il file di proprietà del log nel percorso predefinito, se presente. "}
                                               	};
 	
 	//END OF MATERIAL TO BE NLSETIZED
	
    public Object[][] getContents() { return messageTable; }
    /**
     * This constant is outside the table, so getContents does not include it and a message lookup
     * cannot return it.
     */
    public static final String COPYRIGHT = 
    	"Materiali su licenza - Proprietà di Example Vendor 5724-Q63 " +
    	"(C) Copyright Example Vendor 2006, 2007  Tutti i diritti riservati. " +
    	"Limitazioni previste per gli utenti del Governo degli Stati Uniti - " +
    	"L'uso, la duplicazione o la divulgazione sono limitati dal  " +
    	"GSA ADP Schedule Contract con la Example Vendor.";
}
