/*
 * Checks the GIT_DESIGNER_LOCATION path variable, which is resolved from the linked-root-folder
 * preference. It must resolve in the global and technology projects but not in others. Links
 * through it must reach the folder's files, even when the path contains a space. When the stored
 * folder is not valid, a prompt opens whose OK is enabled only for a valid folder, and the
 * accepted folder is then stored. Reading the variable blocks while the prompt is open, so those
 * tests read it on a pool thread and answer the prompt from the test thread. The tests make a
 * folder invalid by leaving out its templates directory.
 */
package com.zenriza.environment.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zenriza.environment.EnvironmentPlugin;
import com.zenriza.environment.Messages;
import com.zenriza.environment.UI;
import com.zenriza.environment.preferences.EnvironmentPreferenceInitializer;

class DevModeVariableResolverTest {

	/**
	 * The variable under test, also the first segment of the link locations below.
	 */
	private static final String VARIABLE = "GIT_DESIGNER_LOCATION"; //$NON-NLS-1$

	private final IPreferenceStore store = EnvironmentPlugin.getDefault().getPreferenceStore();
	private final IProject technology = ResourcesPlugin.getWorkspace().getRoot().getProject("technology"); //$NON-NLS-1$
	private final IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("other"); //$NON-NLS-1$

	/**
	 * The addons link in global is deleted too, since global itself is never removed.
	 */
	@AfterEach
	void deleteProjects() throws Exception {
		technology.delete(true, null);
		other.delete(true, null);
		IFolder link = ResourcesPlugin.getWorkspace().getRoot().getProject("global").getFolder("addons"); //$NON-NLS-1$ //$NON-NLS-2$
		link.delete(true, null);
	}

	/**
	 * Builds a temporary folder holding addons/addon.txt. The templates directory is optional so a
	 * test can make the folder valid or invalid.
	 */
	private static Path designerFolder(boolean withTemplates) throws Exception {
		Path root = Files.createTempDirectory("designer"); //$NON-NLS-1$
		Files.writeString(Files.createDirectory(root.resolve("addons")).resolve("addon.txt"), "addon"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (withTemplates) {
			Files.createDirectory(root.resolve("templates")); //$NON-NLS-1$
		}
		return root;
	}

	@Test
	void resolvesForGlobalAndTechnologyOnly() throws Exception {
		Path folder = designerFolder(true);
		store.setValue(EnvironmentPreferenceInitializer.P_IMPORT_RESOURCE_LINKED_ROOT_FOLDER, folder.toString());
		technology.create(null);
		technology.open(null);
		other.create(null);
		other.open(null);
		for (String name : new String[] { "global", "technology" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			// URI paths are compared with any trailing slash removed, since the URI of a directory
			// ends with one.
			assertEquals(folder.toUri().normalize().getPath().replaceAll("/$", ""), //$NON-NLS-1$ //$NON-NLS-2$
					project.getPathVariableManager().getURIValue(VARIABLE).getPath());
			IFolder link = project.getFolder("addons"); //$NON-NLS-1$
			// A link relative to the variable resolves through it, so finding addon.txt proves the
			// variable points at the folder.
			link.createLink(IPath.fromOSString(VARIABLE + "/addons"), IResource.NONE, null); //$NON-NLS-1$
			assertTrue(link.getFile("addon.txt").exists(), name); //$NON-NLS-1$
		}
		// A project other than global and technology gets no value.
		assertNull(other.getPathVariableManager().getURIValue(VARIABLE));
	}

	@Test
	void aFolderWithASpaceResolvesAndItsLinkListsItsFiles() throws Exception {
		// The folder is moved under a name with a space, so the variable's URI has to carry that
		// space for the link to resolve.
		Path folder = Files.move(designerFolder(true), Files.createTempDirectory("designer").resolve("my designer")); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue(EnvironmentPreferenceInitializer.P_IMPORT_RESOURCE_LINKED_ROOT_FOLDER, folder.toString());
		IFolder link = ResourcesPlugin.getWorkspace().getRoot().getProject("global").getFolder("addons"); //$NON-NLS-1$ //$NON-NLS-2$
		link.createLink(IPath.fromOSString(VARIABLE + "/addons"), IResource.NONE, null); //$NON-NLS-1$
		assertTrue(link.getFile("addon.txt").exists()); //$NON-NLS-1$
	}

	@Test
	void promptOpensWithOkDisabledWhileTheStoredFolderIsNoLongerValid() throws Exception {
		Path moved = designerFolder(true);
		store.setValue(EnvironmentPreferenceInitializer.P_IMPORT_RESOURCE_LINKED_ROOT_FOLDER, moved.toString());
		// Deleting templates after the folder is stored makes it invalid, so reading the variable
		// opens the prompt.
		Files.delete(moved.resolve("templates")); //$NON-NLS-1$
		IProject global = ResourcesPlugin.getWorkspace().getRoot().getProject("global"); //$NON-NLS-1$
		// Read on a pool thread because the read waits on the prompt, which this thread has to
		// find and close.
		CompletableFuture<java.net.URI> value = CompletableFuture.supplyAsync(() -> global.getPathVariableManager().getURIValue(VARIABLE));
		Shell prompt = UI.shell(Messages.DevModeVariableResolver_0);
		assertFalse(UI.sync(() -> UI.button(prompt, IDialogConstants.OK_ID).isEnabled()));
		// Closing the prompt lets the read finish. Its value is not checked, only that it returns
		// within 30 seconds.
		UI.display().syncExec(prompt::close);
		value.get(30, TimeUnit.SECONDS);
	}

	@Test
	void promptAcceptsOnlyAValidFolderAndStoresIt() throws Exception {
		Path invalid = designerFolder(false);
		Path valid = designerFolder(true);
		store.setValue(EnvironmentPreferenceInitializer.P_IMPORT_RESOURCE_LINKED_ROOT_FOLDER, invalid.toString());
		IProject global = ResourcesPlugin.getWorkspace().getRoot().getProject("global"); //$NON-NLS-1$
		CompletableFuture<java.net.URI> value = CompletableFuture.supplyAsync(() -> global.getPathVariableManager().getURIValue(VARIABLE));
		Shell prompt = UI.shell(Messages.DevModeVariableResolver_0);
		// The prompt's first Text field holds the folder location.
		Text location = UI.sync(() -> UI.find(prompt, Text.class));
		UI.sync(() -> {
			location.setText(invalid.toString());
			return null;
		});
		// With the invalid folder typed in, OK stays disabled; typing the valid one below enables
		// it.
		assertFalse(UI.sync(() -> UI.button(prompt, IDialogConstants.OK_ID).isEnabled()));
		UI.sync(() -> {
			location.setText(valid.toString());
			return null;
		});
		assertTrue(UI.sync(() -> UI.button(prompt, IDialogConstants.OK_ID).isEnabled()));
		UI.press(prompt, IDialogConstants.OK_ID);
		// Once OK is pressed, the chosen folder becomes the variable's value and the stored
		// preference.
		assertEquals(new File(valid.toString()).toURI().getPath().replaceAll("/$", ""), value.get(30, TimeUnit.SECONDS).getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(valid.toString(), store.getString(EnvironmentPreferenceInitializer.P_IMPORT_RESOURCE_LINKED_ROOT_FOLDER));
	}
}
