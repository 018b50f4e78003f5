/*
 * Builds the context-level description of the outputter component: a Component with a localized
 * name and description, the outputter class to run, the VersionManager version, and a creation
 * stamp. Each createComponent() call makes a new object, and it reads its strings through
 * IpdPluginResources in the default locale.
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

public class SafOutputterAdapterContext implements IComponentProvider {
    public SafOutputterAdapterContext() {
        // do nothing
    }

    public Object createComponent()  {
        // The pattern gives second precision with a literal T between date and time, and no zone
        // or milliseconds. It uses the formatter's default time zone.
        DateFormat sdf = new
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date now = new Date();

        // One stamp is computed and reused for both the implementation and role creation dates, so
        // the two always match.
        String creationDate = sdf.format(now);
        Locale locale = Locale.getDefault();
        
		Component safOutputterAdapterContext = ContextFactory.eINSTANCE.createComponent();
		
		//Setting name
		String name = IpdPluginResources.get().getString("ipdSafOutputterName", locale);
		safOutputterAdapterContext.setName(name);
		
		//Setting description
		
		String description = IpdPluginResources.get().getString("ipdSafOutputterDescription", locale);
		safOutputterAdapterContext.setDescription(description);
		
		// Given as a fully qualified name string, so the class is not referenced at compile time
		// here.
		safOutputterAdapterContext.setExecutableClass("com.ibm.saf.ipd.monitor.SafCBEOutputter");
		
		safOutputterAdapterContext.setImplementationVersion(VersionManager.getVersion());
		
		safOutputterAdapterContext.setLoggingLevel("30");
		
		// The role is looked up by its name text, outputter here and sensor in the sensor context.
		safOutputterAdapterContext.setRole(RoleNames.get("outputter"));
		
		safOutputterAdapterContext.setRoleVersion(VersionManager.getVersion());
		
		safOutputterAdapterContext.setImplementationCreationDate(creationDate);
		
		safOutputterAdapterContext.setRoleCreationDate(creationDate);

		return safOutputterAdapterContext;
    }
}
