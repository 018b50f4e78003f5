// Example of the 006_plugin component providers: it does the part of the adapter configuration editor that hosts
// them, creating each component and printing it as the adapter-file fragment it stands for. From the repository
// root, after `mvn -B install`:
// java -cp "003_saf/target/docroot/lib/*" 006_plugin/example/Example.java
import com.ibm.saf.ipd.monitor.plugin.SafOutputterAdapterContext;
import com.ibm.saf.ipd.monitor.plugin.SafOutputterAdapterContextInstance;
import com.ibm.saf.ipd.monitor.plugin.SafSensorAdapterContext;
import com.ibm.saf.ipd.monitor.plugin.SafSensorAdapterContextInstance;

import org.eclipse.hyades.logging.adapter.ui.extension.IComponentProvider;

public class Example {
	public static void main(String[] args) {
		IComponentProvider[] providers = { new SafSensorAdapterContext(), new SafSensorAdapterContextInstance(),
				new SafOutputterAdapterContext(), new SafOutputterAdapterContextInstance() };
		for (IComponentProvider provider : providers) {
			System.out.println(provider.getClass().getSimpleName() + ":");
			System.out.println(provider.createComponent());
			System.out.println();
		}
	}
}
