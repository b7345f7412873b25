/*
 * Part of the designer host stand-in: a provider of internal resources, a folder of this bundle.
 */
package designer.host.stub;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.osgi.framework.Bundle;

import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry.InternalResourceProvider;
import com.zenriza.administration.AdministrationService;

class Provider implements InternalResourceProvider {

	private final Bundle bundle;
	private final AdministrationService administration;
	private final String internalResourcePath;
	private final String folder;
	private final String resourceFolderPath;
	private final String role;

	/**
	 * @param role the role that the user needs to see the provider, null for every role
	 */
	Provider(Bundle bundle, AdministrationService administration, String internalResourcePath,
			String folder, String resourceFolderPath, String role) {
		this.bundle = bundle;
		this.administration = administration;
		this.internalResourcePath = internalResourcePath;
		this.folder = folder;
		this.resourceFolderPath = resourceFolderPath;
		this.role = role;
	}

	@Override
	public String getInternalResourcePath() {
		return internalResourcePath;
	}

	@Override
	public String getResourceFolderPath() {
		return resourceFolderPath;
	}

	@Override
	public String getBundleName() {
		return bundle.getSymbolicName();
	}

	@Override
	public boolean isAuthorized() {
		return role == null || role.equals(administration.getRole());
	}

	@Override
	public List<URI> getProvidedResourceURI() {
		List<URI> uris = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries(folder, "*", true); //$NON-NLS-1$
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			if (!path.endsWith("/")) { //$NON-NLS-1$
				uris.add(URI.createPlatformPluginURI(getBundleName() + path, true));
			}
		}
		return uris;
	}

	@Override
	public URI getPathRelativeToBundle(URI uri) {
		return URI.createHierarchicalURI(Arrays.copyOfRange(uri.segments(), 2, uri.segmentCount()), null, null);
	}

	/** True when the URI names a file under this provider's folder. */
	boolean holds(URI uri) {
		return uri.isPlatformPlugin() && uri.segmentCount() > 3 && getBundleName().equals(uri.segment(1))
				&& folder.equals(URI.decode(uri.segment(2)));
	}
}
