/*
 * Checks what EnvironmentPlugin.initEnv does in the running workspace. It expects the global
 * project to exist and be open, a .tech project to leave the workspace while its files stay on
 * disk, a forced popup to preselect the stored clean choice, and a workspace save to restore the
 * TransformerFactory property seen before initEnv. The tests change shared workspace and
 * preference state, and they answer dialogs from the test thread through UI, finding each by
 * title.
 */
package com.zenriza.environment;

import static com.zenriza.environment.preferences.EnvironmentPreferenceInitializer.P_TECH_CLEAN_SHOW_POPUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.zenriza.environment.navigator.resources.PreferenceHelper;

class EnvironmentPluginTest {

	/**
	 * System property key that the last test clears or sets around initEnv and a workspace save.
	 */
	private static final String TRANSFORMER_FACTORY = "javax.xml.transform.TransformerFactory"; //$NON-NLS-1$

	private final IWorkspace workspace = ResourcesPlugin.getWorkspace();

	@Test
	void startCreatesTheGlobalProjectOpen() {
		// No setup is needed here because TestRunner starts tests only after the plug-in's init
		// has run at start.
		IProject global = workspace.getRoot().getProject("global"); //$NON-NLS-1$
		assertTrue(global.exists());
		assertTrue(global.isOpen());
	}

	@Test
	void techProjectDeletedFromWorkspaceOnlyAndAutoBuildSwitchedOn() throws Exception {
		IProject tech = workspace.getRoot().getProject(".tech"); //$NON-NLS-1$
		tech.create(null);
		tech.open(null);
		tech.getFile("Old.tech").create(new ByteArrayInputStream("old".getBytes()), true, null); //$NON-NLS-1$ //$NON-NLS-2$
		File onDisk = tech.getLocation().append("Old.tech").toFile(); //$NON-NLS-1$
		// With no clean mode stored, initEnv is expected to open the clean dialog answered below.
		InstanceScope.INSTANCE.getNode(PreferenceHelper.PREF_NODE).remove(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE);
		IWorkspaceDescription description = workspace.getDescription();
		// Auto-build is switched off first so the last assertions show initEnv switching it back
		// on.
		description.setAutoBuilding(false);
		workspace.setDescription(description);

		EnvironmentPlugin.getDefault().initEnv();
		// Three presses in order: the PreferenceHelper_3 choice in the clean dialog, that dialog's
		// OK, then OK in the EnvironmentPlugin_7 dialog that follows. Each UI.shell call waits up
		// to 60 seconds for its shell.
		UI.press(UI.shell(Messages.PreferenceHelper_7), Messages.PreferenceHelper_3);
		UI.press(UI.shell(Messages.PreferenceHelper_7), IDialogConstants.OK_ID);
		UI.press(UI.shell(Messages.EnvironmentPlugin_7), IDialogConstants.OK_ID);

		// The removal is polled because it finishes later. The file must still be on disk, so
		// .tech left only the workspace.
		UI.waitFor(() -> !tech.exists(), ".tech removed"); //$NON-NLS-1$
		assertTrue(onDisk.exists());
		assertTrue(workspace.isAutoBuilding());
		// The choice is stored as the enum ordinal. Reading with a default of -1 makes a missing
		// key fail the check.
		assertEquals(PreferenceHelper.CleanMode.DeleteFromWorkspace.ordinal(), InstanceScope.INSTANCE
				.getNode(PreferenceHelper.PREF_NODE).getInt(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE, -1));
	}

	@Test
	void forcedPopupAsksAgainAtStartWithKeepStored() throws Exception {
		IProject tech = workspace.getRoot().getProject(".tech"); //$NON-NLS-1$
		tech.create(null);
		tech.open(null);
		// Keep is stored, which on its own asks nothing (see PreferencesTest); forcing the popup
		// must still open the dialog.
		InstanceScope.INSTANCE.getNode(PreferenceHelper.PREF_NODE).putInt(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE, PreferenceHelper.CleanMode.Keep.ordinal());
		EnvironmentPlugin.getDefault().getPreferenceStore().setValue(P_TECH_CLEAN_SHOW_POPUP, true);
		try {
			EnvironmentPlugin.getDefault().initEnv();
			Shell dialog = UI.shell(Messages.PreferenceHelper_7);
			// The stored Keep is expected to be preselected as the PreferenceHelper_5 button. The
			// button is read inside UI.sync because SWT widgets may only be touched on the UI
			// thread.
			assertTrue(UI.sync(() -> UI.button(dialog, Messages.PreferenceHelper_5).getSelection()));
			UI.press(dialog, IDialogConstants.OK_ID);
		} finally {
			EnvironmentPlugin.getDefault().getPreferenceStore().setValue(P_TECH_CLEAN_SHOW_POPUP, false);
			tech.delete(true, null);
		}
	}

	@Test
	void workspaceSavePutsBackTheTransformerFactorySeenBeforeInitEnv() throws Exception {
		// First round: there is no property before initEnv, so after the save it must be absent
		// again.
		System.getProperties().remove(TRANSFORMER_FACTORY);
		EnvironmentPlugin.getDefault().initEnv();
		// Setting the property after initEnv stands for other code changing it, which the save
		// must undo.
		System.setProperty(TRANSFORMER_FACTORY, "changed.Factory"); //$NON-NLS-1$
		workspace.save(true, null);
		assertFalse(System.getProperties().containsKey(TRANSFORMER_FACTORY));

		// Second round: a value that exists before initEnv is the one the save puts back.
		System.setProperty(TRANSFORMER_FACTORY, "before.Factory"); //$NON-NLS-1$
		EnvironmentPlugin.getDefault().initEnv();
		System.setProperty(TRANSFORMER_FACTORY, "changed.Factory"); //$NON-NLS-1$
		workspace.save(true, null);
		assertEquals("before.Factory", System.getProperty(TRANSFORMER_FACTORY)); //$NON-NLS-1$
	}
}
