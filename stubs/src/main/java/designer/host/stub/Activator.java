/*
 * Part of the designer host stand-in: starts with the workbench and registers the host's services
 * in the OSGi service registry, where the workbench's service look-up finds them.
 */
package designer.host.stub;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;
import com.semarchy.xdi.designer.core.services.IOverrideService;
import com.zenriza.administration.AdministrationService;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		AdministrationService administration = new AdministrationService();
		InternalResourceRegistry registry = new InternalResourceRegistry(context.getBundle(), administration);
		CacheService cache = new CacheService();
		context.registerService(AdministrationService.class, administration, null);
		context.registerService(IInternalResourceRegistry.class, registry, null);
		context.registerService(IOverrideService.class, new OverrideService(registry), null);
		context.registerService(ICacheService.class, cache, null);
		cache.initialize(registry);
	}

	@Override
	public void stop(BundleContext context) {
	}
}
