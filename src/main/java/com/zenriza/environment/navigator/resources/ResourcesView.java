/*
 * Shows the workspace's resources in a common navigator viewer, with a text box above it that
 * filters the tree as the user types. The typed text is kept in filterText, and nameFilter reads
 * it on each refresh; a grey foreground marks the placeholder, and while it shows no filtering
 * applies. Workspace POST_CHANGE events schedule one reused UI job that refreshes the viewer on
 * the UI thread after 200 ms. Two command toggle states, tree layout and list layout, are watched;
 * when one turns on, its listener runs the other command under a shared semaphore and refreshes.
 * The constructor registers these listeners and dispose removes them.
 */
package com.zenriza.environment.navigator.resources;

import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ResourcesView extends CommonNavigator implements IResourceChangeListener {
	
	/**
	 * Shared by every instance. frColor both paints the placeholder and, by equality with the
	 * Text's foreground, signals that the placeholder is showing.
	 */
	private static final Color bgColor = new Color(null, 255, 255, 255);
	private static final Color frColor = new Color(null, 128, 128, 128);

	private static final String SEARCH_TEXT = "type filter text";	
	/**
	 * Static widget factory; createPartControl sets its background to bgColor before building the
	 * composites and the text box.
	 */
	private static final TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();

	/**
	 * Null while the placeholder shows, otherwise the box's current text, which may be empty. The
	 * modify listener writes it and nameFilter reads it.
	 */
	private String filterText;
	
	private ViewerFilter nameFilter = new ViewerFilter() {
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// A null or empty filter means the placeholder is showing or the box is blank, so no
			// filtering applies.
			if (ResourcesView.this.filterText !=null && !ResourcesView.this.filterText.isEmpty()) {
				// While a filter is active, only TreeNode elements can pass; any other element is
				// hidden.
				if (element instanceof TreeNode) {
					// Root nodes are always kept. A deeper node shows only if its own text
					// matches, and a hidden node hides its children with it.
					if (((TreeNode) element).getParent() == null) return true;
					Object val = ((TreeNode)element).getValue();
					String s = "";
					if (val instanceof URI) {
						// The first two URI segments are skipped, so only the decoded path below
						// them is matched; for a/b/c/d the text is "/c/d".
						for (int i=2; i<((URI)val).segmentCount(); i++) {
							s += "/" + URI.decode(((URI)val).segment(i));
						}
					} else {
						s=val.toString();
					}
					// The filter is quoted as a regex, '*' becoming ".*", and the whole is wrapped
					// in ".*", so "ab*x" matches "/xabyxz". Any other character matches itself.
					if (s.toLowerCase().matches(".*" + Pattern.quote(ResourcesView.this.filterText.toLowerCase()).replace("*", "\\E.*\\Q") + ".*")) return true;
				}
				return false;
			}
			return true;
		}
		
	};
	
	/**
	 * Single permit shared by both layout listeners. tryAcquire makes a listener do nothing while
	 * the other one holds the permit.
	 */
	private Semaphore lock = new Semaphore(1);	
	private IStateListener treeLayoutListener = new IStateListener() {
		
		@Override
		public void handleStateChange(State state, Object oldValue) {
			// Acts only on a change away from false.
			if (Boolean.FALSE.equals(oldValue)) {
				if (lock.tryAcquire()) {
					try {
						IHandlerService s = PlatformUI.getWorkbench().getService(IHandlerService.class);
						// If running this command fires listLayoutListener on this thread, its
						// tryAcquire fails because the permit is still held here, so the two
						// listeners do not bounce back and forth.
						s.executeCommand("com.zenriza.environment.command.internalResourceLayoutList", null);
						
						// Refreshes only if this toggle is still on after the other command has
						// run.
						if (Boolean.TRUE.equals(state.getValue())) {
							getCommonViewer().getExpandedTreePaths();
							getCommonViewer().refresh();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						lock.release();
					}
				}
			}
		}
	};
	
	private IStateListener listLayoutListener = new IStateListener() {
		
		@Override
		public void handleStateChange(State state, Object oldValue) {
			if (Boolean.FALSE.equals(oldValue)) {
				if (lock.tryAcquire()) {
					try {
						IHandlerService s = PlatformUI.getWorkbench().getService(IHandlerService.class);
						// Mirrors treeLayoutListener, running the tree-layout command instead.
						s.executeCommand("com.zenriza.environment.command.internalResourceLayoutTree", null);
						
						if (Boolean.TRUE.equals(state.getValue())) {
							getCommonViewer().refresh();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						lock.release();
					}
				}
			}
		}
	};
	
	private UIJob refreshViewerJob;
	
	/**
	 * Registers for workspace changes and for both toggle states; dispose undoes each
	 * registration.
	 */
	public ResourcesView() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);

		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutTree").getState("org.eclipse.ui.commands.toggleState").addListener(treeLayoutListener);
		commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutList").getState("org.eclipse.ui.commands.toggleState").addListener(listLayoutListener);

	}
	
	@Override
	public void dispose() {
		// Cancels any pending refresh before the listeners go, so a queued job does not outlive
		// the part.
		if(refreshViewerJob!=null){
			refreshViewerJob.cancel();
			refreshViewerJob = null;
		}

		if(ResourcesPlugin.getWorkspace()!=null){
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		if (commandService!=null) {
			commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutTree").getState("org.eclipse.ui.commands.toggleState").removeListener(treeLayoutListener);
			commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutList").getState("org.eclipse.ui.commands.toggleState").removeListener(listLayoutListener);
		}
		// super.dispose runs last, after this class's own listeners are removed.
		super.dispose();
	}
	
    public static final String VIEW_ID = "com.zenriza.environment.navigator.view";
	@Override
	public void createPartControl(Composite aParent)
	{
		setTitleToolTip(getTitle());
		
		toolkit.setBackground(bgColor);
		
		// One-column grid with no spacing: the search row sits on top and the viewer that
		// super.createPartControl adds goes below it.
		Composite main = toolkit.createComposite(aParent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.horizontalSpacing=0;
		l.verticalSpacing=0;
		main.setLayout(l);
		
		// Create search box
		Composite c = toolkit.createComposite(main, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		c.setLayoutData(gd);
		// Starts with the placeholder text, and the grey foreground set next marks it as such. The
		// modify listener is added later, so this initial text never reaches filterText.
		final Text search = toolkit.createText(c, SEARCH_TEXT, SWT.BORDER);
		search.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		search.setForeground(frColor);
		search.addFocusListener(new FocusListener() {
					
			public void focusLost(FocusEvent e) {
				Text l = (Text) e.widget;
				if (l.getText().trim().isEmpty()) {
					// The foreground turns grey before the text is set, so the modify event fired
					// by setText sees grey and sets filterText to null instead of filtering on the
					// placeholder words.
					l.setForeground(frColor);
					l.setText(SEARCH_TEXT);
				}
			}
			
			public void focusGained(FocusEvent e) {
				Text l = (Text) e.widget;
				// Clears only the placeholder, which is detected by colour, so typed text stays
				// when focus returns. The foreground is reset first, so the resulting modify event
				// sets filterText to an empty string, which filters nothing.
				if (frColor.equals(l.getForeground())) {
					l.setForeground(null);
					l.setText("");
				}
			}
		});
		search.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				Text l = (Text) e.widget;
				
				// Selecting everything on click lets new typing replace the old filter.
				l.selectAll();
			}
		});
		search.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if (ResourcesView.frColor.equals(((Text)e.widget).getForeground()))
					ResourcesView.this.filterText = null;
				else
					ResourcesView.this.filterText = ((Text)e.widget).getText();
				// Each edit refreshes the whole viewer and so reruns nameFilter.
				getCommonViewer().refresh();
			}
		});
		
		// The viewer is built inside main, below the search row, and FILL_BOTH lets it take the
		// remaining space.
		super.createPartControl(main);
		getCommonViewer().getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		getCommonViewer().addFilter(nameFilter);
		getCommonViewer().setAutoExpandLevel(1);
		
		contributeActionsToolbar();
	}

	private void contributeActionsToolbar() {
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Other event types are ignored, so refreshes happen only after a change has been applied.
		if(event.getType() == IResourceChangeEvent.POST_CHANGE )
			refreshNavigator();
	}

	/**
	 * The job is created once and reused; each call schedules it again. When it runs, it fetches
	 * the viewer at that moment and skips the refresh if the control is gone.
	 */
	private void refreshNavigator() {
		if(refreshViewerJob==null){
			// If no display is found, the job stays null and a later event tries again.
			Display display = getSite().getShell().getDisplay();
			if(display!=null){
				refreshViewerJob = new UIJob(display, "Refesh Internal Resources") {
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					final CommonViewer v = getCommonViewer();
					if(v==null || v.getControl()==null || v.getControl().isDisposed()){
						// the viewer is no longer valid a new one should be set
					}else{

						getCommonViewer().refresh();
					}
					return Status.OK_STATUS;
					}
				};
			}
			// if we were unable to create a UI job - we have no display to use
		}

		// schedule the job if we have one
		if(refreshViewerJob!=null){
			refreshViewerJob.schedule(200);
		}
	}

}
