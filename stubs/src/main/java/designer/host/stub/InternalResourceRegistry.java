/*
 * Part of the designer host stand-in: the internal resource registry. Its providers are the plain
 * list below, folders of this bundle that ship sample resources.
 */
package designer.host.stub;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.osgi.framework.Bundle;

import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;
import com.zenriza.administration.AdministrationService;

class InternalResourceRegistry implements IInternalResourceRegistry {

	/** The role that the provider "Global/Admin" needs; the default user lacks it. */
	static final String ADMIN_ROLE = "administrator"; //$NON-NLS-1$

	private final List<InternalResourceProvider> providers;

	InternalResourceRegistry(Bundle bundle, AdministrationService administration) {
		providers = List.of(
				new Provider(bundle, administration, "Tech", ".tech", "", null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new Provider(bundle, administration, "Global", "global", "", null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new Provider(bundle, administration, "Global/Admin", "admin", "/global", ADMIN_ROLE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public List<InternalResourceProvider> getProviders() {
		return providers;
	}

	@Override
	public InternalResourceProvider getProvider(URI uri) {
		for (InternalResourceProvider p : providers) {
			if (((Provider) p).holds(uri)) {
				return p;
			}
		}
		return null;
	}
}
