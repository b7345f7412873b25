/*
 * Supplies a JFace tree viewer with a node model that a background job builds from the authorized
 * providers of the internal resource registry. The job starts once the cache service is
 * initialized. It is scheduled at once, or through a listener, or through an OSGi service tracker
 * when no cache service is registered yet, and it runs again when roles change. Each provider's
 * slash-separated path becomes a chain of folder nodes, and each of its URIs becomes a leaf placed
 * below further folders built from the URI's segments. The finished roots replace the children of
 * a hidden root node in one step, and the viewer is then refreshed on the UI thread. A command
 * toggle state chooses list layout, in which folders show their leaves flattened and nested leaves
 * report their root-level folder as parent.
 */
package com.zenriza.environment.navigator.resources;

import com.zenriza.administration.AdministrationListener;
import com.zenriza.administration.AdministrationService;
import com.zenriza.environment.EnvironmentPlugin;
import com.zenriza.environment.Messages;
import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class InternalResourceContentProvider implements ITreeContentProvider, IStateListener {

	/**
	 * Folder node, identified by its slash-separated hierarchical label.
	 */
	public static class CTreeNode extends TreeNode {

		/**
		 * Cached on first use, so it keeps the parent chain of that moment; equals and hashCode
		 * both rest on it, so a node should be attached before either is called.
		 */
		private String hierarchicalLabel = null;

		public CTreeNode(Object value) {
			super(value);
		}

		public int hashCode() {
			return getHierarchicalLabel().hashCode();
		}

		/**
		 * Builds the label from the root-level folder down, e.g. folder c under b under a gives
		 * "a/b/c"; a parent that is not a folder node adds nothing.
		 */
		private String getHierarchicalLabel() {
			if (hierarchicalLabel == null) {
				String label = (String) getValue();
				if (getParent() instanceof CTreeNode) {
					label = ((CTreeNode) getParent()).getHierarchicalLabel() + "/" + label;
				}
				hierarchicalLabel = label;
			}
			return hierarchicalLabel;
		}

		public boolean equals(Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof CTreeNode) {
				return this.getHierarchicalLabel().equals(((CTreeNode) object).getHierarchicalLabel());
			} else {
				return false;
			}
		}

		/**
		 * Return the non-folder descendants, flattening nested folder nodes.
		 */
		public Object[] getFlatChildren() {
			// Recurses in child order, so a nested folder's leaves take that folder's place, e.g.
			// children [x, folder{y}, z] give [x, y, z]; folder nodes themselves never appear.
			List<Object> flat = new ArrayList<Object>();
			for (TreeNode n : getChildren()) {
				if (n instanceof CTreeNode) {
					flat.addAll(Arrays.asList(((CTreeNode) n).getFlatChildren()));
				} else {
					flat.add(n);
				}
			}
			return flat.toArray(new Object[flat.size()]);
		}

		public Object getFlatParent() {
			TreeNode p = getParent();
			// Climbs to the topmost ancestor that still has a parent, which is the root-level
			// folder. A root-level folder has no parent and gives null.
			while (p != null && p.getParent() != null && p instanceof CTreeNode) {
				p = p.getParent();
			}
			return p;
		}

		public void addChild(CTreeNode child) {
			TreeNode[] children = null;
			if (hasChildren()) {
				// Grows the array by one and appends, so insertion order is kept.
				children = Arrays.copyOf(getChildren(), getChildren().length + 1);
			} else {
				children = new TreeNode[1];
			}
			children[children.length - 1] = child;
			child.setParent(this);
			setChildren(children);
		}

	}

	/**
	 * Looked up from the workbench on first use, which happens on the job's thread; the field is
	 * volatile so the stored reference is visible to other threads.
	 */
	private IInternalResourceRegistry getInternalResourceRegistry() {
		if (internalResourceRegistry == null) {
			internalResourceRegistry = PlatformUI.getWorkbench().getService(IInternalResourceRegistry.class);
		}
		return internalResourceRegistry;
	}

	private class LoadJob extends Job {

		/**
		 * Root folder nodes of the build in progress, cleared at the start of each run and copied
		 * into the model only when a run completes.
		 */
		List<TreeNode> children = new ArrayList<TreeNode>();

		/**
		 * Created once by setWaitForCacheService and closed by the provider's dispose.
		 */
		ServiceTracker<ICacheService, ICacheService> tracker;

		public LoadJob() {
			super(Messages.InternalResourceContentProvider_0);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Read once, so that a dispose during the build cannot null it before its use.
			TreeNode model = InternalResourceContentProvider.this.model;
			// When the model is null, after dispose, the job ends. When only the monitor is canceled,
			// the job reschedules itself and returns CANCEL_STATUS instead of building the tree.
			if (model != null && !monitor.isCanceled()) {

				children.clear();

				for (IInternalResourceRegistry.InternalResourceProvider p : getInternalResourceRegistry().getProviders()) {

					if (!p.isAuthorized()) {
						continue;
					}

					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					CTreeNode folderNode = null;
					// Each segment is one folder level and existing folders are reused, so paths
					// a/b and a/c give one root a with children b and c.
					String[] pathSegments = p.getInternalResourcePath().split("/"); //$NON-NLS-1$
					CTreeNode current = null;
					for (String s : pathSegments) {
						CTreeNode n = findChildrenNode(current, s);
						if (n == null) {
							folderNode = new CTreeNode(s);
							if (current == null) {
								children.add(folderNode);
								current = folderNode;
							} else {
								current.addChild(folderNode);
								current = folderNode;
							}
						} else {
							current = n;
						}
					}
					// After the loop current is the node of the last path segment, which receives
					// this provider's resources.
					folderNode = current;

					for (URI uri : p.getProvidedResourceURI()) {
						if ("proc_diagram".equals(uri.fileExtension()) || "properties".equals(uri.fileExtension())) //$NON-NLS-1$ //$NON-NLS-2$
						{
							continue;
						}

						// Segments before index 3 are not shown, and segment 3 is skipped too when
						// it repeats the provider's last folder name. Under folder b, [p, q, r, b,
						// c, x.md] and [p, q, r, c, x.md] both give c/x.md. Any exception from the
						// comparison is ignored and index 3 is kept.
						int segmentIndex = 3;

						// Trying to determine segment start.
						try {
							if (folderNode.getValue().equals(uri.segment(3))) {
								segmentIndex++;
							}
						} catch (Exception ex) {

						}

						createNode(folderNode,
								Arrays.copyOfRange(uri.segments(), segmentIndex, uri.segmentCount()), uri, monitor);
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
					}
				}

				// The roots are swapped in with one call, so the viewer never sees a half-built
				// tree; a canceled run returns earlier and leaves the previous tree in place.
				model.setChildren(children.toArray(new TreeNode[children.size()]));

				// syncExec runs the refresh on the UI thread and blocks the job until it is done. A
				// viewer disposed in the meantime is not refreshed.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if (viewer != null && !viewer.getControl().isDisposed()) {
							viewer.refresh();
						}
					}
				});
				return Status.OK_STATUS;
			} else if (model != null) {
				this.schedule();
			}
			return Status.CANCEL_STATUS;
		}

		/**
		 * Return the child folder node with the given name, looking at the roots
		 * when current is null.
		 */
		private CTreeNode findChildrenNode(CTreeNode current, String nodeName) {
			if (current == null) {
				for (TreeNode n : children) {
					// Leaves hold URI values, which never equal a string name, so only folder
					// nodes match here.
					if (n.getValue().equals(nodeName)) {
						return (CTreeNode) n;
					}
				}
				return null;
			} else if (current.hasChildren()) {
				for (TreeNode n : current.getChildren()) {
					if (n.getValue().equals(nodeName)) {
						return (CTreeNode) n;
					}
				}
				return null;
			}
			return null;
		}

		/**
		 * Schedule the job once an ICacheService is registered and initialized.
		 */
		public void setWaitForCacheService() {
			// The tracker is created and opened only once, so repeated calls add no further
			// trackers.
			if (tracker == null) {
				tracker = new ServiceTracker<>(
						EnvironmentPlugin.getDefault().getBundle().getBundleContext(),
						ICacheService.class,
						new ServiceTrackerCustomizer<ICacheService, ICacheService>() {

							@Override
							public ICacheService addingService(ServiceReference<ICacheService> reference) {
								// The service is fetched through the context of the bundle that
								// registered it and released through the same context in
								// removedService.
								final ICacheService s = reference.getBundle()
										.getBundleContext()
										.getService(reference);
								if (s.isInit()) {
									schedule();
								} else {
									s.addCacheServiceListener(new ICacheService.ICacheServiceListener() {

										@Override
										public void handleCacheInitializing() {
											// nothing to do
										}

										@Override
										public void handleCacheInitialized() {
											schedule();
											s.removeCacheServiceListener(this);
										}
									});
								}
								return s;
							}

							@Override
							public void modifiedService(
									ServiceReference<ICacheService> reference,
									ICacheService service) {
								// nothing
							}

							@Override
							public void removedService(
									ServiceReference<ICacheService> reference,
									ICacheService service) {
								reference.getBundle().getBundleContext().ungetService(reference);
							}
						});
				tracker.open();
			}
		}
	}

	/**
	 * Updated only in getElements; getChildren, getParent and hasChildren use the last value read
	 * there.
	 */
	private boolean listLayout = true;

	private volatile IInternalResourceRegistry internalResourceRegistry = null;

	/**
	 * Hidden root whose children are the root-level folders; null after dispose, so a job run that
	 * starts then ends at once.
	 */
	private TreeNode model;

	private TreeNode techNode;

	private LoadJob loadJob = new LoadJob();

	/**
	 * Set by inputChanged and used for refreshes by the job and the state listener.
	 */
	private Viewer viewer;

	/**
	 * Kept so dispose can unregister the same listener instance.
	 */
	private AdministrationListener roleListener;

	public InternalResourceContentProvider() {

		// If the command or its state cannot be reached, the error is logged and loading still
		// starts, but layout changes are then not followed.
		try {
			ICommandService commandService = PlatformUI.getWorkbench()
					.getService(ICommandService.class);
			Command cmd = commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutList"); //$NON-NLS-1$
			if (cmd != null) {
				State s = cmd.getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
				s.addListener(this);
			}
		} catch (Exception ex) {
			EnvironmentPlugin.getDefault()
					.getLog()
					.log(new Status(IStatus.ERROR, "com.zenriza.environment", Messages.InternalResourceLabelProvider_9, //$NON-NLS-1$
							ex));
		}

		initModel();
	}

	/**
	 * Init the model
	 */
	protected void initModel() {

		if (model != null) {
			return;
		}

		// A plain TreeNode rather than a folder node, so getChildren returns its direct children
		// even in list layout and the root folders always show.
		model = new TreeNode("root");//$NON-NLS-1$

		final ICacheService s = EnvironmentPlugin.getDefault()
				.getWorkbench()
				.getService(ICacheService.class);

		if (s != null) {
			if (!s.isInit()) {
				s.addCacheServiceListener(new ICacheService.ICacheServiceListener() {

					@Override
					public void handleCacheInitializing() {
					}

					@Override
					public void handleCacheInitialized() {
						loadJob.schedule();
						s.removeCacheServiceListener(this);

					}
				});
			} else {
				// Job.cancel returns true when the job is not running, so a fresh run is
				// scheduled; a run in progress is only asked to cancel and nothing new is
				// scheduled here.
				if (loadJob.cancel()) {
					loadJob.schedule();
				}
			}
		} else {
			loadJob.setWaitForCacheService();
		}

		AdministrationService adminService = E4InjectorHelper.getService(AdministrationService.class);
		adminService.addListener(roleListener = new AdministrationListener() {

			@Override
			public void handleRoleChanged() {
				// Relaunch the loading, unless this provider has been disposed since. A running
				// load is canceled and runs again once it has ended.
				LoadJob job = loadJob;
				if (job != null) {
					job.cancel();
					job.schedule();
				}
			}
		});

	}

	private void createNode(TreeNode node, String[] segments, URI uri, IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return;
		}
		createNodeHiera(node, segments, uri);
	}

	/**
	 * Adds the URI as a leaf at the end of a folder chain built from the segments, one recursion
	 * per segment: under b, [c, x.md] finds or adds folder c, then adds the URI leaf under it. The
	 * array is grown by one up front; its extra slot is null during the search and is kept only
	 * when a node is added, otherwise the grown copy is dropped.
	 */
	private void createNodeHiera(TreeNode node, String[] segments, URI uri) {
		TreeNode[] children = node.getChildren();
		if (children == null) {
			children = new TreeNode[1];
		} else {
			children = Arrays.copyOf(node.getChildren(), children.length + 1);
		}
		if (segments.length != 1) {
			// Check if there is a node with the same name for the same parent
			TreeNode child = null;
			for (TreeNode n : children) {
				if (n == null) {
					continue;
				} else if (n.getValue().equals(segments[0])) {
					child = n;
					break;
				}
			}
			if (child == null) {
				child = new CTreeNode(segments[0]);
				children[children.length - 1] = child;
				children[children.length - 1].setParent(node);
				node.setChildren(children);
			}
			createNodeHiera(child, Arrays.copyOfRange(segments, 1, segments.length), uri);
		} else {
			children[children.length - 1] = new TreeNode(uri);
			children[children.length - 1].setParent(node);
			node.setChildren(children);
		}
	}

	@Override
	public void dispose() {
		PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("com.zenriza.environment.command.internalResourceLayoutList") //$NON-NLS-1$
				.getState("org.eclipse.ui.commands.toggleState").removeListener(this); //$NON-NLS-1$
		E4InjectorHelper.getService(AdministrationService.class).removeListener(roleListener);
		if (loadJob != null) {
			// With loadJob and model nulled, later runs and role changes do nothing.
			loadJob.cancel();
			if (loadJob.tracker != null) {
				loadJob.tracker.close();
			}
			loadJob = null;
		}
		this.techNode = null;
		this.model = null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Only the viewer is kept; getElements always answers from the hidden root, whatever the
		// input.
		this.viewer = viewer;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		// Re-read on every request, so each refresh picks up the current layout.
		listLayout = (Boolean) commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutList") //$NON-NLS-1$
				.getState("org.eclipse.ui.commands.toggleState") //$NON-NLS-1$
				.getValue();

		if (model == null) {
			initModel();
		} else {
			try
			{
				if (model.getChildren() == null || model.getChildren().length == 0) {

				} else if (!model.getChildren()[0].hasChildren()) {
					initModel();
				}
			}catch(Exception ex)
			{
				
			}
		}
		return getChildren(model);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof TreeNode) {

			// A folder in list layout lists every leaf below it and no subfolders, e.g. a with
			// subfolder b holding x shows x directly under a.
			if (listLayout && parentElement instanceof CTreeNode) {
				return ((CTreeNode) parentElement).getFlatChildren();
			}
			return ((TreeNode) parentElement).getChildren();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof TreeNode) {
			if (listLayout && element instanceof CTreeNode) {
				return ((CTreeNode) element).getFlatParent();
			}
			TreeNode parent = ((TreeNode) element).getParent();
			// In list layout, a leaf in a nested folder shows under its root-level folder.
			if (listLayout && parent instanceof CTreeNode && parent.getParent() != null) {
				return ((CTreeNode) parent).getFlatParent();
			}
			return parent;
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof TreeNode) {
			if (listLayout && element instanceof CTreeNode) {
				// Folders in list layout always report children, even when empty, so they stay
				// expandable.
				return true;
			}
			return ((TreeNode) element).hasChildren();
		}
		return false;
	}

	@Override
	public void handleStateChange(State state, Object oldValue) {
		// The viewer is refreshed when list layout is switched on or off, once it has been set.
		if ((state.getValue() instanceof Boolean) && viewer != null) {
			viewer.refresh();
		}
	}
}
