/*
 * Supplies Spanish texts for the keys "100" to "121" that the base MessagesNLS bundle defines.
 * ResourceBundle.getBundle selects this class for a Spanish locale and falls back to the base
 * class for any key missing here. Callers format each pattern with MessageFormat, using the same
 * argument positions as the base texts, so one call site serves every language.
 */
package com.ibm.eec.pit.encryption.messages;

import java.util.ListResourceBundle;

/**
 * The _es suffix is how the resource bundle lookup matches this class to Spanish locales. Without
 * it, Spanish requests would get the base texts.
 */
public class MessagesNLS_es extends ListResourceBundle
{
  /**
   * No pattern here contains a single quote, so MessageFormat changes nothing but the
   * placeholders. Entries 107 and 110 name {1} before {0}, so the second argument appears first in
   * the sentence while callers keep the base argument order. For example, ("pw.properties",
   * "alias") for 107 gives "Falta la clave alias en el archivo de contraseña pw.properties."
   */
  static final Object[][] messageTable = new Object[][]
                                               	{
													{"100", "AZY100: No se ha pasado nada para el parámetro requerido {0}."},
													{"101", "AZY101: No se han podido descifrar los datos debido al suministro de una contraseña no válida o por estar dañados."},
													{"102", "AZY102: Los datos de cifrado no se han guardado en antememoria. Ejecute una de las funciones de cifrado o descifrado que requieran una contraseña antes de llamar a esta misma función. "},
													{"103", "AZY103: El almacén de claves {0} no existe."},
													{"104", "AZY104: Esta función ya no está soportada. Consulte la documentación para saber cuál es la función pertinente que de be utilizar."},
													{"105", "AZY105: Debe especificarse la ubicación del archivo de almacén de claves o del archivo de contraseña."},
													{"106", "AZY106: No se puede encontrar un archivo de contraseña en {0}."},
													{"107", "AZY107: Falta la clave {1} en el archivo de contraseña {0}."},
													{"108", "AZY108: No se ha especificado la ubicación del archivo de contraseña."},
													{"109", "AZY109: El objeto de Simple Encryption no se encuentra en una sesión."},
													{"110", "AZY110: Falta el alias {1} en el archivo de contraseña {0}. Utilice la función addPassword para añadir el alias al archivo de contraseña."},
													{"111", "AZY111: No se ha establecido la ubicación del archivo de almacén de claves. Pase o establezca la ubicación del archivo de almacén de claves al llamar a esta función."},
													{"112", "AZY112: La ubicación del archivo de almacén de claves no puede cambiarse durante una sesión."},
													{"113", "AZY113: La ubicación del archivo de contraseña no puede cambiarse durante una sesión."},
													{"114", "AZY114: La contraseña del almacén de claves no puede cambiarse durante una sesión. Utilice changeKeyStorePassword para cambiar la contraseña del almacén de claves."},
													{"115", "AZY115: El archivo de contraseña está bloqueado. Desbloquee el archivo de contraseña antes de llamar a esta función."},
													{"116", "AZY116: Los datos no pueden descifrarse porque se han cifrado con una versión más reciente de Simple Encryption."},
													{"117", "AZY117: El archivo {0} no existe. No se han efectuado cambios de permisos en el archivo."},
													{"118", "AZY118: Sistema operativo desconocido o no soportado. No se han efectuado cambios de permisos en el archivo {0}."},
													{"119", "AZY119: Error interno al establecer permisos en el archivo. Indicador de nivel de permiso desconocido: {0}."},
													{"120", "AZY120: El mandato ha fallado con el código de error {0} al ejecutar el mandato \"{1}\"."},
													{"121", "AZY121: El archivo de propiedades de anotaciones {0} no existe. Se utilizará el archivo de propiedades de anotaciones en la ubicación predeterminada, si existe."}
                                               	};
 	
 	//END OF MATERIAL TO BE NLSETIZED
	
    public Object[][] getContents() { return messageTable; }
    /**
     * This constant is not part of what getContents returns, so no bundle lookup yields it.
     */
    public static final String COPYRIGHT = 
    	"Materiales bajo licencia - Propiedad de Example Vendor 5724-Q63 " +
    	"(C) Copyright Example Vendor 2006, 2007  " +
    	"Reservados todos los derechos. " +
    	"US Government Users Restricted Rights - Use, duplication or disclosure " +
    	"restricted by GSA ADP Schedule Contract with Example Vendor.";
}
