/*
 * Gives labels and icons to the nodes of the internal resource tree and follows the layout toggle
 * that the content provider also reads. Folder nodes hold strings and get a project icon at root
 * level and a folder icon below it. Leaves hold URIs and get an icon by file extension, with an
 * overlay when the override service reports the URI as overridden. In list layout a leaf's text is
 * its path from URI segment 3 on, in tree layout only its last segment. The icons are created once
 * per class and shared by all instances, and decorated images are cached per base icon in one
 * shared descriptor.
 */
package com.zenriza.environment.navigator.resources;

import com.zenriza.environment.EnvironmentPlugin;
import com.zenriza.environment.Messages;
import com.semarchy.xdi.designer.core.services.IOverrideService;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Provides label and icon for a TreeNode
 */
public class InternalResourceLabelProvider extends LabelProvider implements ILabelProvider, IStateListener {

	private static Image folderImage;
	private static Image projectImage;
	private static Image mdImage;
	private static Image techImage;
	private static Image importedImage;
	private static Image procImage;
	private static Image tpcImage;
	private static Image techExtImage;
	private static CustomCompositeImageDescriptor decoratorDescriptor;

	private static class CustomCompositeImageDescriptor extends CompositeImageDescriptor {

		private Image baseImage;
		private Point size;
		/**
		 * Maps each base icon to its decorated image, so each is composed at most once and the
		 * same Image is returned afterwards.
		 */
		private HashMap<Image, Image> createdImages = new HashMap<Image, Image>();

		public CustomCompositeImageDescriptor() {}

		/**
		 * A null base image throws here, so getImage decorates only the file extensions it
		 * recognizes.
		 */
		public void setBaseImage(Image baseImage) {
			this.baseImage = baseImage;
			this.size = new Point(baseImage.getBounds().width, baseImage.getBounds().height);
		}

		@Override
		protected void drawCompositeImage(int width, int height) {
			// The overlay is drawn at the origin over the base, on a canvas sized to the base
			// icon.
			this.drawImage(baseImage.getImageData(), 0, 0);
			this.drawImage(importedImage.getImageData(), 0, 0);
		}

		@Override
		protected Point getSize() {
			return size;
		}

		@Override
		public Image createImage() {
			if (createdImages.get(baseImage) != null) {
				return createdImages.get(baseImage);
			}
			Image i = super.createImage();
			createdImages.put(baseImage, i);
			return i;
		}

	}

	public InternalResourceLabelProvider() {
		super();

		try {
			ICommandService commandService = PlatformUI.getWorkbench()
					.getService(ICommandService.class);
			Command cmd = commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutList"); //$NON-NLS-1$
			if (cmd != null) {
				State s = cmd.getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
				// treeMode is the opposite of the list layout toggle; a value that is not a
				// Boolean gives list mode.
				treeMode = (s.getValue() instanceof Boolean) ? !((Boolean) s.getValue()).booleanValue() : false;
				s.addListener(this);

			}
		} catch (Exception ex) {
			EnvironmentPlugin.getDefault()
					.getLog()
					.log(new Status(IStatus.ERROR, "com.zenriza.environment", Messages.InternalResourceLabelProvider_9, //$NON-NLS-1$
							ex));
		}
	}

	@Override
	public String getText(Object element) {

		if (element instanceof TreeNode) {
			Object val = ((TreeNode) element).getValue();
			if (val instanceof URI) {
				StringBuilder b = new StringBuilder();
				if (!this.treeMode) {

					// List mode decodes and joins segments from index 3, e.g. [p, q, r, b, c,
					// x.md] gives "b/c/x.md"; a URI with at most three segments gives an empty
					// label.
					for (int i = 3; i < ((URI) val).segmentCount(); i++) {
						if (b.length() > 0)
							b.append("/"); //$NON-NLS-1$
						b.append(URI.decode(((URI) val).segment(i)));
					}

				} else {
					// Tree mode shows only the decoded last segment after removing any fragment,
					// e.g. "x.md".
					b.append(URI.decode(((URI) val).trimFragment().lastSegment()));
				}

				return b.toString();
			} else {
				String decodedStr = "";
				try {
					// URL decoding turns both "%20" and "+" into a space; if it throws, the empty
					// default is returned.
					decodedStr = URLDecoder.decode((String) val, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return decodedStr;
			}
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		Image image = null;
		if (element instanceof TreeNode) {
			Object val = ((TreeNode) element).getValue();
			if (val instanceof String) {
				// Root-level folders have no parent, so they get the project icon.
				if (((TreeNode) element).getParent() == null) {
					image = projectImage;
				} else {
					image = folderImage;
				}
			} else if (val instanceof URI) {
				if ("md".equals(((URI) val).fileExtension())) //$NON-NLS-1$
				{
					image = mdImage;
				} else if ("tech".equals(((URI) val).fileExtension())) //$NON-NLS-1$
				{
					image = techImage;
				} else if ("proc".equals(((URI) val).fileExtension())) //$NON-NLS-1$
				{
					image = procImage;
				} else if ("tpc".equals(((URI) val).fileExtension())) //$NON-NLS-1$
				{
					image = tpcImage;
				} else if ("tech_ext".equals(((URI) val).fileExtension())) //$NON-NLS-1$
				{
					image = techExtImage;
				}

				IOverrideService service = PlatformUI.getWorkbench().getService(IOverrideService.class);
				// Only recognized extensions are decorated; any other extension keeps a null image
				// and falls back to the default.
				if (image != null && service.isOverriden((URI) val)) {
					// The shared descriptor holds the base image between these two calls, so they
					// must stay together.
					decoratorDescriptor.setBaseImage(image);
					image = decoratorDescriptor.createImage();
				}

			}
		}

		if (image != null) {
			return image;
		} else {
			return super.getImage(element);
		}
	}

	static {
		// Each icon loads in its own try, so a failure leaves only that field null; this class
		// never disposes these images.
		try {
			projectImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.ui.ide/icons/full/obj16/prj_obj.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			folderImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.ui.ide/icons/full/obj16/folder.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mdImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/com.zenriza.md.ui.editor/icons/full/obj16/MdModelFile.gif")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			techImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/com.zenriza.tech.editor/icons/full/obj16/Tech16x16.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			procImage = ImageDescriptor.createFromURL(
					new URL(
							"platform:/plugin/com.zenriza.gmf.process.editor/icons/full/obj16/ProcModelFile.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			tpcImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/com.zenriza.ui.conf.editor/icons/full/obj16/TpcModelFile.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			importedImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/com.zenriza.environment/icons/full/19.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			techExtImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/com.zenriza.tech.editor/icons/full/obj16/Tech16x16.png")) //$NON-NLS-1$
					.createImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		decoratorDescriptor = new CustomCompositeImageDescriptor();
	}

	/**
	 * An instance field initializer runs before the constructor body whatever its position, so the
	 * value the constructor sets from the toggle is kept.
	 */
	private boolean treeMode = false;

	@Override
	public void dispose() {
		// Each lookup is null-checked, so listener removal is skipped when the command service or
		// command is unavailable; the shared static images stay alive for other instances.
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		if (commandService != null) {
			Command cmd = commandService.getCommand("com.zenriza.environment.command.internalResourceLayoutList"); //$NON-NLS-1$
			if (cmd != null) {
				State s = cmd.getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
				s.removeListener(this);
			}
		}

		super.dispose();
	}

	@Override
	public void handleStateChange(State state, Object oldValue) {
		if (state.getValue() instanceof Boolean) {
			this.treeMode = !((Boolean) state.getValue()).booleanValue();
		} else if (state.getValue() == null) {
			this.treeMode = false;
		}
	}
}
