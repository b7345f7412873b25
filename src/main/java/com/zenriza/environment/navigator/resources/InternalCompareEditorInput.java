package com.zenriza.environment.navigator.resources;

import com.zenriza.environment.tool.URINode;
import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.SharedDocumentAdapter;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Compares a workspace file, on the left, with the internal resource that it overrides, on the
 * right.
 */
public class InternalCompareEditorInput extends CompareEditorInput {

	/**
	 * Both fields are set only by a setSelection that returned true.
	 */
	private IFile file;
	private URI internalURI;

	public InternalCompareEditorInput(CompareConfiguration configuration) {
		super(configuration);
	}

	/**
	 * Accepts a selection of one workspace file that stands where Import writes an authorized
	 * provider's resource, and keeps that resource. Any other selection gives false.
	 */
	public boolean setSelection(ISelection selection, Shell shell) {
		// An empty selection, a multiple selection or a non-structured one is refused.
		if (!(selection instanceof IStructuredSelection s) || s.size() != 1) {
			return false;
		}
		// Null when the element cannot be adapted to a workspace file.
		IFile f = Adapters.adapt(s.getFirstElement(), IFile.class);
		if (f == null) {
			return false;
		}
		// Only authorized providers count, and the first URI whose import path equals the file's
		// full path wins.
		IInternalResourceRegistry reg = PlatformUI.getWorkbench().getService(IInternalResourceRegistry.class);
		for (IInternalResourceRegistry.InternalResourceProvider p : reg.getProviders()) {
			if (p.isAuthorized()) {
				for (URI uri : p.getProvidedResourceURI()) {
					if (f.getFullPath().toString().equals(ResourceActionProvider.getImportPath(p, uri))) {
						file = f;
						internalURI = uri;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Needs a successful setSelection first, since file and internalURI are still null before it.
	 */
	public void initializeCompareConfiguration() {
		CompareConfiguration cc = getCompareConfiguration();
		cc.setLeftLabel(file.getFullPath().toString());
		cc.setLeftEditable(true);
		// The label decodes escapes, so "%20" in the URI shows as a space.
		cc.setRightLabel(URI.decode(internalURI.toString()));
		cc.setRightEditable(false);
		setTitle(file.getName());
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// A two-way compare with no ancestor. It gives null when both sides are equal, and then no
		// compare editor opens.
		return new Differencer().findDifferences(false, monitor, null, null, new FileNode(file), new URINode(internalURI));
	}

	/**
	 * The workspace side. The text compare edits it through the file's shared document, which Save
	 * writes to the file, whichever side the file is shown on.
	 */
	private static class FileNode extends ResourceNode implements IAdaptable {

		FileNode(IFile file) {
			super(file);
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			// Only the shared document adapter is offered; every other type gives null.
			return adapter != ISharedDocumentAdapter.class ? null : adapter.cast(new SharedDocumentAdapter() {

				@Override
				public void flushDocument(IDocumentProvider provider, IEditorInput documentKey, IDocument document,
						boolean overwrite) throws CoreException {
					// The edited document is written back to the file through its document
					// provider.
					provider.saveDocument(null, documentKey, document, overwrite);
				}
			});
		}
	}
}
