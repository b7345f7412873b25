/*
 * Wraps an EMF URI as a compare-framework element whose content is read from a file inside an OSGi
 * bundle. getUnderlyingURL asks the workbench's internal resource registry for the provider of the
 * URI, turns the URI into a path relative to that provider's bundle, and locates it with
 * FileLocator. createStream opens that URL, and BufferedContent caches the bytes it returns. The
 * node reports itself as a UTF-8 text leaf with no children and refuses edits through
 * validateEdit. Equality and hashing go by the URI string.
 */
package com.zenriza.environment.tool;

import com.semarchy.xdi.designer.core.services.IInternalResourceRegistry;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.compare.BufferedContent;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IEditableContentExtension;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class URINode extends BufferedContent implements IEncodedStreamContentAccessor, IStructureComparator, ITypedElement, IEditableContent
                          , IEditableContentExtension{

	private URI uri;

	public URINode(URI uri) {
		this.uri = uri;
	}

	public URI getURI(){
		return uri;
	}

	public String getName(){
		if(uri != null){

			return uri.toString();
		}
		return null;
	}

	public String getType() { return "txt"; }

	public Image getImage() {
		return null;
	}

	/**
	 * Any ITypedElement with the same name counts as equal, so this node can match other element
	 * types that show the same URI string; hashCode uses the same name to stay consistent with
	 * this.
	 */
	public boolean equals(Object other) {
		if (other instanceof ITypedElement)
			return getName().equals(((ITypedElement) other).getName());
		return super.equals(other);
	}

	public int hashCode() {
		return getName().hashCode();
	}

	public Object[] getChildren() {
		return new Object[0];
	}

	protected IStructureComparator createChild(IResource child) {
		return new ResourceNode(child);
	}

	protected InputStream createStream() throws CoreException {

		InputStream is = null;
		try {
			//get InputStream
			is = this.getUnderlyingURL().openStream();
		} catch (Exception e) {
			// Any failure to open the URL is reported as an error status that carries the original
			// exception. This includes a null URL, which FileLocator returns when the bundle lacks
			// the file.
			throw new CoreException(new Status(IStatus.ERROR, "com.zenriza.environment", e.getMessage(),e));
		}

		if (is != null)
			return new BufferedInputStream(is);
		else
			return null;
	}


	public boolean isEditable() {
		return true;
	}

	public ITypedElement replace(ITypedElement child, ITypedElement other) {
		return child;
	}


	public String getCharset() {
		return "UTF-8";//$NON-NLS-1$
	}


	public boolean isReadOnly() {
		return true;
	}


	/**
	 * Always cancels, so the compare editor never writes changes back here.
	 */
	public IStatus validateEdit(Shell shell) {
		return Status.CANCEL_STATUS;
	}

	public URL getUnderlyingURL(){
		IInternalResourceRegistry reg = PlatformUI.getWorkbench().getService(IInternalResourceRegistry.class);
		IInternalResourceRegistry.InternalResourceProvider provider = reg.getProvider(uri);
		URI relativeUri = provider.getPathRelativeToBundle(uri);
		StringBuilder s = new StringBuilder();
		// Each segment is decoded and given a leading slash, so the segments a and b%20c become
		// /a/b c.
		for (int i = 0; i < relativeUri.segmentCount(); i++) {
			s.append("/");
			s.append(URI.decode(relativeUri.segment(i)));
		}
		Path relativePathToBundle =new Path(s.toString());
		return FileLocator.find(Platform.getBundle(provider.getBundleName()), relativePathToBundle);
	}
}
