/*
 * Adds an Open action and two import actions to a Common Navigator view whose tree nodes carry EMF
 * URIs of files inside plug-in bundles. init creates the actions only for a workbench view site,
 * and the fill methods pass each action the current selection before deciding whether to
 * contribute it. Open shows the URI in the editor registered for its file name. Import copies each
 * selected bundle file, plus its process diagram when there is one, to the workspace path from
 * getImportPath. Import Into copies them into a folder the user picks; bundle files are found
 * through IInternalResourceRegistry providers and read with FileLocator.
 */
package com.zenriza.environment.navigator.resources;

import com.zenriza.environment.Messages;
import com.zenriza.ui.custom.out.Util;
import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionValidator;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

public class ResourceActionProvider extends CommonActionProvider {

	private OpenAction openAction;
	private ImportAction importAction;
	private ImportAction importIntoAction;

	private class OpenAction extends Action{
		protected ICommonViewerWorkbenchSite myViewerSite;
		protected URI selectedURI;
		
		public OpenAction(ICommonViewerWorkbenchSite viewerSite) {
			super(Messages.ResourceActionProvider_0);
			myViewerSite = viewerSite;
		}

		
		/**
		 * Only the first selected element counts, and only if it is a TreeNode wrapping a URI;
		 * anything else leaves selectedURI null and the action disabled.
		 */
		public void selectionChanged(final IStructuredSelection selection) {
			selectedURI = null;
			
			if (selection.isEmpty())
				return;
			
			Object obj = selection.getFirstElement();
			
			if(obj instanceof TreeNode){
				Object val = ((TreeNode)obj).getValue();
				if(val instanceof URI){
					selectedURI = (URI) val;
				}
			}
		}

		@Override
		public boolean isEnabled() {
			if (selectedURI != null)
				return true;
			return false;
		}

		public void run() {
			IWorkbenchPage page = myViewerSite.getPage();
			
			try{
				// The editor is picked by the URI's last segment, its file name, and opened on a
				// URIEditorInput, so no workspace file is needed.
				IEditorDescriptor d = IDE.getEditorDescriptor(selectedURI.lastSegment());

				IEditorInput editorInput = new URIEditorInput(selectedURI);

				page.openEditor(editorInput, d.getId());
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private class ImportAction extends Action{
		protected ICommonViewerWorkbenchSite myViewerSite;
		protected List<URI> selectedURIs;
		
		public ImportAction(ICommonViewerWorkbenchSite viewerSite) {
			super(Messages.ResourceActionProvider_1);
			myViewerSite = viewerSite;
			
			setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_ETOOL_IMPORT_WIZ"));
		}

		
		public void selectionChanged(final IStructuredSelection selection) {
			// Reset first so an empty selection disables the action; non-URI elements are skipped,
			// which can leave an empty list, and that is treated as disabled too.
			selectedURIs = null;
			
			if (selection.isEmpty())
				return;
			
			selectedURIs = new ArrayList<URI>();
			
			for(Object obj : selection.toList()){
				if(obj instanceof TreeNode){
					Object val = ((TreeNode)obj).getValue();
					if(val instanceof URI uri){
						selectedURIs.add(uri);
						
						//Add diagram if there is one
						URI diagramURI = getDiagramURI(uri);
						// The diagram URI is added right after its process so both get copied; it
						// is computed, not checked for existence.
						if(diagramURI!=null){
							selectedURIs.add(diagramURI);
						}
					}
				}
			}
		}

		private URI getDiagramURI(URI uri) {
			// For platform:/plugin/b/x/y.proc the segments are plugin, b, x, y.proc: segment 1
			// gives platform:/plugin/b, the loop appends x, and the result is
			// platform:/plugin/b/x/indy.diagram/proc/y.proc_diagram. Other extensions give null.
			if("proc".equals(uri.fileExtension())){
				URI diagramURI = URI.createPlatformPluginURI(uri.segment(1), false);
				for (int i = 2; i < uri.segmentCount()-1; i++) {
					diagramURI = diagramURI.appendSegment(uri.segment(i));
				}
				diagramURI = diagramURI.appendSegment("indy.diagram")//$NON-NLS-1$
						.appendSegment(uri.fileExtension())
						.appendSegment(uri.lastSegment()+"_diagram");//$NON-NLS-1$
				return diagramURI;
			}
			return null;
		}


		@Override
		public boolean isEnabled() {
			if (selectedURIs != null && selectedURIs.size()>0)
				return true;
			return false;
		}

		/**
		 * Each URI is copied to its location given by getImportPath.
		 */
		public void run() {
			// URIs are handled one by one; one without a provider is skipped, while declining a
			// project creation or an overwrite returns and drops every remaining URI too.
			IInternalResourceRegistry reg = PlatformUI.getWorkbench().getService(IInternalResourceRegistry.class);
			
			for(URI selectedURI : selectedURIs){
				IInternalResourceRegistry.InternalResourceProvider p = reg.getProvider(selectedURI);
				if(p==null)
					continue;
				
				String importPath = getImportPath(p, selectedURI);
				// Stays true for a project that did not exist yet; for an existing project it
				// records whether that project was closed, so a declined overwrite can close it
				// again.
				boolean closed = true;
				
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(importPath));
				boolean initProjectCharSet = false;
				if(file.getProject().exists()){
					closed = !file.getProject().isOpen();
				}else{
					if(MessageDialog.openQuestion(myViewerSite.getShell(), Messages.ResourceActionProvider_12, Messages.bind(Messages.ResourceActionProvider_13, file.getProject().getName()))){
						initProjectCharSet = true;
					}else{
						return;
					}
				}
				
				// The default charset is set only after Util.mkdirs, and only for a project the
				// user agreed to create.
				Util.mkdirs(file, new NullProgressMonitor());
				if(initProjectCharSet){
					try {
						file.getProject().setDefaultCharset("UTF-8", new NullProgressMonitor());//$NON-NLS-1$
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
            	
				try{
					
					if(file.exists() && ! MessageDialog.openQuestion(myViewerSite.getShell(), Messages.ResourceActionProvider_15, Messages.bind(Messages.ResourceActionProvider_16, file.getFullPath().toOSString()))){
						// Declining the overwrite closes a project that was not open before,
						// refreshes the viewer and ends the whole import.
						if(closed && file.getProject().exists()){
							file.getProject().close(new NullProgressMonitor());
							((CommonViewer)myViewerSite.getSelectionProvider()).refresh(((IStructuredSelection)myViewerSite.getSelectionProvider().getSelection()).getFirstElement(), true);
						}
						return;
					}
					
					StringBuilder s = new StringBuilder();
					// Rebuilds the provider's bundle-relative path with each segment decoded, so
					// segments a and b%20c give /a/b c for FileLocator.
					URI u = p.getPathRelativeToBundle(selectedURI);
					for (int i = 0; i < u.segmentCount(); i++) {
						s.append("/");//$NON-NLS-1$
						s.append(URI.decode(u.segment(i)));
					}
					Path relativePathToBundle = new Path(s.toString());
		
					// try-with-resources closes the stream; setContents is reached only for a file
					// the user agreed to overwrite.
					try(InputStream is = FileLocator.openStream(Platform.getBundle(p.getBundleName()), relativePathToBundle, false)){
						//Overwrite confirmed by the user
						if(file.exists()){
							file.setContents(is, true, true, new NullProgressMonitor());
						}else{
							file.create(is, true, new NullProgressMonitor());
						}
					}
					// The copied file is forced to UTF-8 when it resolves to any other charset.
					if(!"UTF-8".equalsIgnoreCase(file.getCharset())){//$NON-NLS-1$
						file.setCharset("UTF-8", new NullProgressMonitor());//$NON-NLS-1$
					}
					if(myViewerSite.getSelectionProvider() instanceof CommonViewer){
						((CommonViewer)myViewerSite.getSelectionProvider()).refresh(((IStructuredSelection)myViewerSite.getSelectionProvider().getSelection()).getFirstElement(), true);
					}
				}catch(Exception ex){
					// A failure for one URI is printed and the loop moves on to the next.
					ex.printStackTrace();
				}
			}
		}
		
	}
	
	
private class ImportInto extends ImportAction{
		
		public ImportInto(ICommonViewerWorkbenchSite viewerSite) {
			super(viewerSite);
			setText(Messages.ResourceActionProvider_23);
		}

		public void run() {
			ContainerSelectionDialog dial = new ContainerSelectionDialog(myViewerSite.getShell(),ResourcesPlugin.getWorkspace().getRoot(), false, Messages.ResourceActionProvider_24);
			dial.setHelpAvailable(false);
			dial.create();
			// OK starts disabled; the validator returns an empty message, which counts as an
			// error, for a null selection and accepts anything else.
			dial.getOkButton().setEnabled(false);
			dial.setValidator(new ISelectionValidator() {

				@Override
				public String isValid(Object selection) {
					if (selection == null)
						return "";//$NON-NLS-1$
					else
						return null;
				}
			});
			if(dial.open()==Window.OK){
				if(dial.getResult()!=null && dial.getResult().length>0){
					Object obj = dial.getResult()[0];
					if(obj instanceof IPath){
						HashMap<URI,IFile> targetFile = new HashMap<URI, IFile>();
						HashMap<URI,Path> relativePath = new HashMap<URI, Path>();
						HashMap<URI,IInternalResourceRegistry.InternalResourceProvider> provider = new HashMap<URI, IInternalResourceRegistry.InternalResourceProvider>();
						IInternalResourceRegistry reg = PlatformUI.getWorkbench().getService(IInternalResourceRegistry.class);
						// First pass: every target is resolved and every overwrite question asked
						// before anything is written, so declining one leaves the workspace
						// untouched. Each file goes to the chosen container plus the decoded last
						// segment of its URI.
						for(URI selectedURI : selectedURIs){
							IPath targetPath = ((IPath) obj).append(URI.decode(
									selectedURI.lastSegment()));
							IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(targetPath);
							try{
								IInternalResourceRegistry.InternalResourceProvider p = reg.getProvider(selectedURI);
								if(p==null)
									continue;
								
								provider.put(selectedURI, p);
								
								StringBuilder s = new StringBuilder();
								URI u = p.getPathRelativeToBundle(selectedURI);
								for (int i = 0; i < u.segmentCount(); i++) {
									s.append("/");//$NON-NLS-1$
									s.append(URI.decode(u.segment(i)));
								}
								Path relativePathToBundle = new Path(s.toString());
								relativePath.put(selectedURI, relativePathToBundle);
								
								// A file that an earlier selected resource is about to write is asked about too.
								if((f.exists() || targetFile.containsValue(f)) && ! MessageDialog.openQuestion(myViewerSite.getShell(), Messages.ResourceActionProvider_15, Messages.bind(Messages.ResourceActionProvider_16, f.getFullPath().toOSString()))){
									return;
								}
								
								targetFile.put(selectedURI, f);
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
						// Second pass writes only URIs that got a target, meaning those with a
						// provider and no failure in the first pass; unlike Import, it does not
						// change charsets.
						for(URI selectedURI : selectedURIs){
							try{
								IFile f = targetFile.get(selectedURI);
								if(f!=null){
									Path relativePathToBundle = relativePath.get(selectedURI);
				
									try(InputStream is = FileLocator.openStream(Platform.getBundle(provider.get(selectedURI).getBundleName()), relativePathToBundle, false)){
										//Overwrite confirmed by the user
										if(f.exists()){
											f.setContents(is, true, true, new NullProgressMonitor());
										}else{
											f.create(is, true, new NullProgressMonitor());
										}
									}
									if(myViewerSite.getSelectionProvider() instanceof CommonViewer){
										((CommonViewer)myViewerSite.getSelectionProvider()).refresh(((IStructuredSelection)myViewerSite.getSelectionProvider().getSelection()).getFirstElement(), true);
									}
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * The workspace path where Import writes the URI: the provider's resource folder plus the URI
	 * path after its first two segments, with a leading /.tech renamed to /technology and another
	 * leading dot dropped.
	 */
	static String getImportPath(IInternalResourceRegistry.InternalResourceProvider p, URI selectedURI) {
		String importPath = p.getResourceFolderPath();
		if(importPath == null)
			importPath = "";//$NON-NLS-1$
		
		String resourcePath = "";
		// Segments 0 and 1 are skipped. For folder /P and platform:/plugin/b/.tech/k/f.txt, /.tech
		// becomes /technology, then /technology/k and /technology/k/f.txt, giving
		// /P/technology/k/f.txt.
		for (int i = 2; i < selectedURI.segmentCount(); i++) {
			resourcePath += "/" + URI.decode(selectedURI.segment(i));
			if(resourcePath.equals("/.tech")){
				resourcePath = "/technology";
			}else if(resourcePath.startsWith("/.")){
				resourcePath = "/" + URI.decode(resourcePath.substring(2));
			}
		}
		importPath += resourcePath;
		return importPath;
	}

	/**
	 * Stays false until init sees a workbench view site; while it is false the actions are never
	 * created, so both fill methods check it before using them.
	 */
	private boolean shouldContribute = false;


	@Override
	public void init(final ICommonActionExtensionSite aSite) {
		super.init(aSite);
		final ICommonViewerSite viewSite = aSite.getViewSite();

		if (viewSite instanceof ICommonViewerWorkbenchSite) {
			shouldContribute = true;
			final ICommonViewerWorkbenchSite workbenchSite = (ICommonViewerWorkbenchSite) viewSite;
			createActions(workbenchSite);
		}else{
			shouldContribute = false;
		}
	}


	private void createActions(final ICommonViewerWorkbenchSite workbenchSite) {
		openAction = new OpenAction(workbenchSite);
		importAction = new ImportAction(workbenchSite);
		importIntoAction = new ImportInto(workbenchSite);
	}


	/**
	 * Registers Open as the view's OPEN handler only when the first selected node holds a URI.
	 */
	public void fillActionBars(final IActionBars actionBars){
		if (shouldContribute) {
			final IStructuredSelection selection = (IStructuredSelection) getContext()
			.getSelection();
			openAction.selectionChanged(selection);
			if (openAction.isEnabled())
				actionBars.setGlobalActionHandler(ICommonActionConstants.OPEN, openAction);
		}
	}
	
	
	@Override
	public void fillContextMenu(IMenuManager menu) {
		super.fillContextMenu(menu);
		if (shouldContribute) {
			final IStructuredSelection selection = (IStructuredSelection) getContext()
			.getSelection();
			importAction.selectionChanged(selection);
			importIntoAction.selectionChanged(selection);
			// Both import actions received the same selection, so importAction's state decides
			// whether both are shown.
			if (importAction.isEnabled()){
				
				menu.add(importAction);
				menu.add(importIntoAction);
			}
		}
	}

}
