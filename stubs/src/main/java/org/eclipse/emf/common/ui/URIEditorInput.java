/*
 * Stand-in for EMF's URIEditorInput (the bundle org.eclipse.emf.common.ui is not served by any
 * registry): an editor input whose content is read from the URI's URL, so that the workbench's
 * text editor can show it.
 */
package org.eclipse.emf.common.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class URIEditorInput implements IStorageEditorInput {

	private final URI uri;

	public URIEditorInput(URI uri) {
		this.uri = uri;
	}

	@Override
	public IStorage getStorage() {
		return new IStorage() {

			@Override
			public InputStream getContents() throws CoreException {
				try {
					return new URL(uri.toString()).openStream();
				} catch (IOException e) {
					throw new CoreException(Status.error(uri.toString(), e));
				}
			}

			@Override
			public IPath getFullPath() {
				return null;
			}

			@Override
			public String getName() {
				return URIEditorInput.this.getName();
			}

			@Override
			public boolean isReadOnly() {
				return true;
			}

			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return URI.decode(uri.lastSegment());
	}

	@Override
	public IPersistableElement getPersistable() {
		// Null here, so the workbench keeps nothing to restore this input; EMF's own
		// URIEditorInput returns itself as its persistable element.
		return null;
	}

	@Override
	public String getToolTipText() {
		return uri.toString();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
