/*
 * Part of the designer host stand-in: the override service. A workspace file overrides an
 * internal resource when it stands where Import writes that resource: the provider's resource
 * folder path, then the URI's path after the bundle name, a leading ".tech" becoming "technology"
 * and another leading dot dropped.
 */
package designer.host.stub;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;

import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;
import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry.InternalResourceProvider;
import com.semarchy.xdi.designer.core.services.IOverrideService;

class OverrideService implements IOverrideService {

	private final IInternalResourceRegistry registry;

	OverrideService(IInternalResourceRegistry registry) {
		this.registry = registry;
	}

	@Override
	public boolean isOverriden(URI internalResource) {
		InternalResourceProvider p = registry.getProvider(internalResource);
		return p != null && ResourcesPlugin.getWorkspace().getRoot().getFile(location(p, internalResource)).exists();
	}

	@Override
	public boolean isOverrider(URI workspaceResource) {
		IPath path = IPath.fromOSString(workspaceResource.toPlatformString(true));
		for (InternalResourceProvider p : registry.getProviders()) {
			if (p.isAuthorized()) {
				for (URI uri : p.getProvidedResourceURI()) {
					if (location(p, uri).equals(path)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static IPath location(InternalResourceProvider p, URI uri) {
		IPath path = IPath.fromOSString(p.getResourceFolderPath() == null ? "" : p.getResourceFolderPath()).makeAbsolute(); //$NON-NLS-1$
		for (int i = 2; i < uri.segmentCount(); i++) {
			String segment = URI.decode(uri.segment(i));
			if (i == 2 && segment.equals(".tech")) { //$NON-NLS-1$
				segment = "technology"; //$NON-NLS-1$
			} else if (i == 2 && segment.startsWith(".")) { //$NON-NLS-1$
				segment = segment.substring(1);
			}
			path = path.append(segment);
		}
		return path;
	}
}
