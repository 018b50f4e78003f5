/*
 * Builds the instance-level configuration for the outputter: an OutputterConfigType of
 * notification type. It holds two named properties and the same localized description that
 * SafOutputterAdapterContext uses. Each call returns a new object.
 */
package com.ibm.saf.ipd.monitor.plugin;

import java.util.Locale;

import org.eclipse.hyades.logging.adapter.model.internal.outputter.OutputterConfigType;
import org.eclipse.hyades.logging.adapter.model.internal.outputter.OutputterFactory;
import org.eclipse.hyades.logging.adapter.model.internal.outputter.OutputterType;
import org.eclipse.hyades.logging.adapter.model.internal.unit.PropertyType;
import org.eclipse.hyades.logging.adapter.model.internal.unit.UnitFactory;
import org.eclipse.hyades.logging.adapter.ui.extension.IComponentProvider;

public class SafOutputterAdapterContextInstance implements IComponentProvider {
    public SafOutputterAdapterContextInstance() {
        // do nothing
    }

	public Object createComponent() {
		OutputterConfigType safOutputterAdapterContextInstance = OutputterFactory.eINSTANCE.createOutputterConfigType();
		PropertyType propertyType = UnitFactory.eINSTANCE.createPropertyType();
		 
		
		propertyType = UnitFactory.eINSTANCE.createPropertyType();
		// The value is the upper-case token written here, not one resolved from the resource
		// bundle.
		propertyType.setPropertyName("IRUMiddlewareIdentifier");
		propertyType.setPropertyValue("IRU_MIDDLEWARE");
		// Properties are appended to the config's live list, so they keep this order: middleware
		// identifier, then monitor key.
		safOutputterAdapterContextInstance.getProperty().add(propertyType);
		
		propertyType = UnitFactory.eINSTANCE.createPropertyType();
		propertyType.setPropertyName("IRUMonitorKey");
		propertyType.setPropertyValue("IRU_MONITORKEY");
		safOutputterAdapterContextInstance.getProperty().add(propertyType);
		
		
		//Setting description
		safOutputterAdapterContextInstance.setDescription(IpdPluginResources.get().getString("ipdSafOutputterDescription", Locale.getDefault()));
	 	
		//Setting type
		safOutputterAdapterContextInstance.setType(OutputterType.NOTIFICATION_OUTPUTTER_LITERAL);
		
        return safOutputterAdapterContextInstance;
	}
}
