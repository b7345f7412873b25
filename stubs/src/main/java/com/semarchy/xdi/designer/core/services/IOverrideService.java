/*
 * Stand-in for the designer host's override service (not served by any registry): the members the
 * plug-in calls. Implemented by designer.host.stub.OverrideService.
 */
package com.semarchy.xdi.designer.core.services;

import org.eclipse.emf.common.util.URI;

public interface IOverrideService {

	/** True when the workspace holds the imported copy of this internal resource URI. */
	boolean isOverriden(URI internalResource);

	/** True when this platform:/resource URI is the imported copy of an internal resource. */
	boolean isOverrider(URI workspaceResource);
}
