// Stand-in for org.eclipse.hyades.logging.adapter.model.internal.context.RoleNames (Eclipse Hyades/TPTP generic log
// adapter model), which no registry serves. The roles a context component can have (the adapter file's role attribute).
package org.eclipse.hyades.logging.adapter.model.internal.context;

public final class RoleNames {

	private static final RoleNames[] VALUES = { new RoleNames("sensor"), new RoleNames("extractor"),
			new RoleNames("parser"), new RoleNames("outputter") };

	private final String name;

	private RoleNames(String name) {
		this.name = name;
	}

	/** The role of that name, or null when there is none. */
	public static RoleNames get(String name) {
		for (RoleNames role : VALUES) {
			if (role.name.equals(name)) {
				return role;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
