/*
 * Part of the designer host stand-in: the cache service. Not initialized at start; a job indexes
 * the providers' resources, then tells the listeners that the cache is initialized.
 */
package designer.host.stub;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;

class CacheService implements ICacheService {

	private final List<ICacheServiceListener> listeners = new CopyOnWriteArrayList<>();

	private final Set<URI> index = new HashSet<>();

	private volatile boolean init;

	/** Schedules the indexing of every provider's resources. */
	void initialize(IInternalResourceRegistry registry) {
		new Job("Indexing internal resources") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				listeners.forEach(ICacheServiceListener::handleCacheInitializing);
				for (IInternalResourceRegistry.InternalResourceProvider p : registry.getProviders()) {
					index.addAll(p.getProvidedResourceURI());
				}
				init = true;
				listeners.forEach(ICacheServiceListener::handleCacheInitialized);
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	@Override
	public boolean isInit() {
		return init;
	}

	@Override
	public void addCacheServiceListener(ICacheServiceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeCacheServiceListener(ICacheServiceListener listener) {
		listeners.remove(listener);
	}
}
