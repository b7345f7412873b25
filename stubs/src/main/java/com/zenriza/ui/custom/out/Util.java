/*
 * Stand-in for the maker's UI helper bundle (not served by any registry): the members the plug-in
 * calls, working on the real workspace.
 */
package com.zenriza.ui.custom.out;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ILog;
import org.eclipse.emf.common.util.URI;
import org.osgi.framework.Bundle;

public class Util {

	/**
	 * Creates and opens the named project when it is absent. The stand-in ignores the bundle, the
	 * file pattern and the flags.
	 */
	public static void initEnv(Bundle bundle, String projectName, String pattern, boolean flag1,
			boolean flag2, boolean flag3, IProgressMonitor monitor) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		try {
			if (!project.exists()) {
				project.create(monitor);
			}
			project.open(monitor);
		} catch (CoreException e) {
			ILog.of(Util.class).log(e.getStatus());
		}
	}

	/** The platform:/resource URI of the file. */
	public static URI convertIFileToEMFURI(IFile file) {
		return URI.createPlatformResourceURI(file.getFullPath().toString(), true);
	}

	/**
	 * Makes the file's container ready: creates the project when missing, opens it when closed,
	 * and creates the missing parent folders.
	 */
	public static void mkdirs(IFile file, IProgressMonitor monitor) {
		IProject project = file.getProject();
		try {
			if (!project.exists()) {
				project.create(monitor);
			}
			if (!project.isOpen()) {
				project.open(monitor);
			}
			create(file.getParent(), monitor);
		} catch (CoreException e) {
			ILog.of(Util.class).log(e.getStatus());
		}
	}

	private static void create(IContainer container, IProgressMonitor monitor) throws CoreException {
		if (container instanceof IFolder folder && !folder.exists()) {
			create(folder.getParent(), monitor);
			folder.create(true, true, monitor);
		}
	}
}
