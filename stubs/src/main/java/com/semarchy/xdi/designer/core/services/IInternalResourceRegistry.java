/*
 * Stand-in for the designer host's internal resource registry (not served by any registry):
 * the members the plug-in calls. Implemented by designer.host.stub.InternalResourceRegistry.
 */
package com.semarchy.xdi.designer.core.services;

import java.util.List;

import org.eclipse.emf.common.util.URI;

public interface IInternalResourceRegistry {

	List<InternalResourceProvider> getProviders();

	/** The provider whose folder holds the given platform:/plugin URI, or null. */
	InternalResourceProvider getProvider(URI uri);

	/** A folder of a bundle whose files are offered as internal resources. */
	interface InternalResourceProvider {

		/** Slash-separated path of the provider in the Internal Resources view, e.g. "Tech". */
		String getInternalResourcePath();

		/** Workspace path prepended to an imported resource's location; may be empty. */
		String getResourceFolderPath();

		String getBundleName();

		boolean isAuthorized();

		/** platform:/plugin URIs of the files under the provider's folder. */
		List<URI> getProvidedResourceURI();

		/** The path of the URI after its bundle name, as a relative URI. */
		URI getPathRelativeToBundle(URI uri);
	}
}
