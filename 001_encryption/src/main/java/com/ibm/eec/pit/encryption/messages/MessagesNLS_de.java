/*
 * Supplies German texts for the same keys "100" to "121" as the base MessagesNLS bundle.
 * ResourceBundle.getBundle returns this class for a German locale and uses the base class as its
 * parent for any key missing here. Callers format each returned pattern with MessageFormat,
 * passing the same positional arguments they would pass for the base text.
 */
package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * The _de suffix in the class name is what links this bundle to the German locale. If the name
 * changes, lookups for German fall back to the base texts without any error.
 */
public class MessagesNLS_de extends ListResourceBundle
{
  /**
   * An apostrophe is written as two single quotes, because MessageFormat treats a lone quote as
   * the start of literal text, which would hide any placeholders after it; ''addPassword''
   * therefore prints as 'addPassword'. Entry 120 puts {1} before {0}, but arguments are matched by
   * index, so callers still pass the error code first. For example, (2, "ls") gives "Befehl "ls"
   * ist mit Fehlercode 2 fehlgeschlagen."
   */
  static final Object[][] messageTable = new Object[][]
                                 		{
    										{"100", "AZY100: Für den erforderlichen Parameter {0} wurde NULL übergeben. "},
    										{"101", "AZY101: Daten konnten nicht entschlüsselt werden, da entweder das falsche Kennwort angegeben wurde oder die Daten beschädigt sind. "},
    										{"102", "AZY102: Die Verschlüsselungsdaten wurden nicht zwischengespeichert. Wählen Sie eine der Verschlüsselungs- oder Entschlüsselungsfunktionen aus, die ein Kennwort erfordern, bevor Sie diese Funktion aufrufen. "},
    										{"103", "AZY103: Schlüsselspeicher {0} ist nicht vorhanden. "},
    									    {"104", "AZY104: Diese Funktion wird nicht mehr unterstützt. Suchen Sie in der Dokumentation danach, welche Funktion verwendet werden soll. "},
    									    {"105", "AZY105: Es muss entweder die Position der Schlüsselspeicherdatei oder der Kennwortdatei angegeben werden. "},
    									    {"106", "AZY106: Unter {0} kann keine Kennwortdatei gefunden werden. "},
    									    {"107", "AZY107: In der Kennwortdatei {0} fehlt der Schlüssel {1}. "},
    									    {"108", "AZY108: Die Kennwortdatei wurde nicht angegeben. "},
    									    {"109", "AZY109: Das Objekt zur einfachen Verschlüsselung befindet sich nicht in einer Sitzung. "},
    									    {"110", "AZY110: Der Kennwortdatei {0} fehlt der Aliasname {1}. Verwenden Sie die Funktion ''addPassword'', um den Aliasnamen zur Kennwortdatei hinzuzufügen. "},
    									    {"111", "AZY111: Die Position der Schlüsselspeicherdatei wurde nicht festgelegt. Übergeben Sie die Position der Schlüsselspeicherdatei oder legen Sie sie fest, wenn Sie diese Funktion aufrufen. "},
    									    {"112", "AZY112: Die Position der Schlüsselspeicherdatei kann während einer Sitzung nicht geändert werden. "},
    									    {"113", "AZY113: Die Position der Kennwortdatei kann während einer Sitzung nicht geändert werden. "},
    									    {"114", "AZY114: Das Schlüsselspeicherkennwort kann während einer Sitzung nicht geändert werden. Verwenden Sie ''changeKeyStorePassword'', um das Kennwort des Schlüsselspeichers zu ändern. "},
    									    {"115", "AZY115: Die Kennwortdatei ist gesperrt. Geben Sie die Kennwortdatei frei, bevor Sie diese Funktion aufrufen. "},
    									    {"116", "AZY116: Die Daten können nicht entschlüsselt werden, da Sie von einer neueren Version der einfachen Verschlüsselung verschlüsselt wurden. "},
    									    {"117", "AZY117: Die Datei {0} ist nicht vorhanden. An der Datei wurden keine Änderungen vorgenommen. "},
    									    {"118", "AZY118: Unbekanntes oder nicht unterstütztes Betriebssystem. An der Datei {0} wurden keine Berechtigungsänderungen vorgenommen. "},
    									    {"119", "AZY119: Interner Fehler bei der Festlegung von Dateiberechtigungen. Unbekannter Berechtigungsstufenindikator: {0}."},
    									    {"120", "AZY120: Befehl \"{1}\" ist mit Fehlercode {0} fehlgeschlagen. "},
    									    {"121", "AZY121: Protokoll-Eigenschaftendatei {0} ist nicht vorhanden. Stattdessen wird die Protokoll-Eigenschaftendatei in der Standardposition verwendet, falls vorhanden. "}
                                 		};
 	
 	//END OF MATERIAL TO BE NLSETIZED
	
    public Object[][] getContents() { return messageTable; }
    /**
     * This constant is kept outside the table, so getContents does not return it and a lookup
     * never yields it as a message.
     */
    public static final String COPYRIGHT = 
    	"Lizenziertes Material - Eigentum von Example Vendor 5724-Q63 " +
    	"(C) Copyright Example Vendor 2006, 2007. Alle Rechte vorbehalten. ";
}
