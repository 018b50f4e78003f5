/*
 * Builds the instance-level configuration for the log file sensor: a SensorConfigType of
 * single-file type. It holds four named properties, a maximum blocking value and the same
 * localized description as SafSensorAdapterContext. Every call creates new config and property
 * objects, so a change to one returned configuration does not affect another.
 */
package com.ibm.saf.ipd.monitor.plugin;

import java.util.Locale;

import org.eclipse.hyades.logging.adapter.model.internal.sensor.SensorConfigType;
import org.eclipse.hyades.logging.adapter.model.internal.sensor.SensorFactory;
import org.eclipse.hyades.logging.adapter.model.internal.sensor.SensorType;
import org.eclipse.hyades.logging.adapter.model.internal.unit.PropertyType;
import org.eclipse.hyades.logging.adapter.model.internal.unit.UnitFactory;
import org.eclipse.hyades.logging.adapter.ui.extension.IComponentProvider;

public class SafSensorAdapterContextInstance implements IComponentProvider {
    public SafSensorAdapterContextInstance() {
        // do nothing
    }

	public Object createComponent() {
		SensorConfigType safSensorAdapterContextInstance = SensorFactory.eINSTANCE.createSensorConfigType();
		PropertyType propertyType = UnitFactory.eINSTANCE.createPropertyType();
		 
		propertyType = UnitFactory.eINSTANCE.createPropertyType();
		propertyType.setPropertyName("directory");
		propertyType.setPropertyValue("IRU_DIRECTORY");
		// Each property is appended to the config's live list, so the order is directory,
		// fileName, patternType, then IRUMiddlewareIdentifier.
		safSensorAdapterContextInstance.getProperty().add(propertyType);
		
		propertyType = UnitFactory.eINSTANCE.createPropertyType();
		propertyType.setPropertyName("fileName");
		propertyType.setPropertyValue("IRU_FILENAME");
		safSensorAdapterContextInstance.getProperty().add(propertyType);
		
		propertyType = UnitFactory.eINSTANCE.createPropertyType();
		propertyType.setPropertyName("patternType");
		propertyType.setPropertyValue("IRU_PATTERNKEY");
		safSensorAdapterContextInstance.getProperty().add(propertyType);
		
		propertyType = UnitFactory.eINSTANCE.createPropertyType();
		propertyType.setPropertyName("IRUMiddlewareIdentifier");
		propertyType.setPropertyValue("IRU_MIDDLEWARE");
		safSensorAdapterContextInstance.getProperty().add(propertyType);
		
		// Set as text through the model setter rather than as a number.
		safSensorAdapterContextInstance.setMaximumBlocking("20");
		//Setting description
		safSensorAdapterContextInstance.setDescription(IpdPluginResources.get().getString("ipdSafSensorDescription", Locale.getDefault()));
	 	
		//Setting type
		safSensorAdapterContextInstance.setType(SensorType.SINGLE_FILE_SENSOR_LITERAL);
		
        return safSensorAdapterContextInstance;
	}
}
