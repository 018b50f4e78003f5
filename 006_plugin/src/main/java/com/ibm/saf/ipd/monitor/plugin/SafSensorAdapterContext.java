/*
 * Builds the context-level description of the log file sensor component: a Component with a
 * localized name and description, the sensor class to run, the VersionManager version for
 * implementation and role, and a creation stamp. A new object is made on each createComponent()
 * call, with strings looked up through IpdPluginResources in the default locale.
 */
package com.ibm.saf.ipd.monitor.plugin;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.saf.server.external.VersionManager;

import java.util.Date;
import java.util.Locale;

import org.eclipse.hyades.logging.adapter.model.internal.context.Component;
import org.eclipse.hyades.logging.adapter.model.internal.context.ContextFactory;
import org.eclipse.hyades.logging.adapter.model.internal.context.RoleNames;
import org.eclipse.hyades.logging.adapter.ui.extension.IComponentProvider;

public class SafSensorAdapterContext implements IComponentProvider {
    public SafSensorAdapterContext() {
        // do nothing
    }

    public Object createComponent()  {
        DateFormat sdf = new
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date now = new Date();

        // The formatted time is taken once and used for both creation dates below, so they cannot
        // differ.
        String creationDate = sdf.format(now);
        Locale locale = Locale.getDefault();
        
		Component safSensorAdapterContext = ContextFactory.eINSTANCE.createComponent();
		
		//Setting name
		String name = IpdPluginResources.get().getString("ipdSafSensorName", locale);
		safSensorAdapterContext.setName(name);
		
		//Setting description
		
		String description = IpdPluginResources.get().getString("ipdSafSensorDescription", locale);
		safSensorAdapterContext.setDescription(description);
		
		// Given as a fully qualified name string, so the class is not referenced at compile time
		// here.
		safSensorAdapterContext.setExecutableClass("com.ibm.saf.ipd.monitor.SafLogFileSensor");
		
		safSensorAdapterContext.setImplementationVersion(VersionManager.getVersion());
		
		safSensorAdapterContext.setLoggingLevel("30");
		
		// The role is looked up by its name text, sensor here and outputter in the outputter
		// context.
		safSensorAdapterContext.setRole(RoleNames.get("sensor"));
		
		safSensorAdapterContext.setRoleVersion(VersionManager.getVersion());
		
		safSensorAdapterContext.setImplementationCreationDate(creationDate);
		
		safSensorAdapterContext.setRoleCreationDate(creationDate);

		return safSensorAdapterContext;
    }
}
