/*
 * Checks the plug-in's preference defaults, the preference page's developer-mode button, and when
 * PreferenceHelper.handleClean asks about a .tech project, given the stored clean mode and the
 * forced-popup flag. A test that expects a dialog starts handleClean with UI.async so the test
 * thread stays free to answer it. A test that expects none waits on the result with a timeout.
 */
package com.zenriza.environment;

import static com.zenriza.environment.preferences.EnvironmentPreferenceInitializer.P_ADVANCED_DEVELOPER_MODE;
import static com.zenriza.environment.preferences.EnvironmentPreferenceInitializer.P_TECH_CLEAN_SHOW_POPUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

import com.zenriza.environment.navigator.resources.PreferenceHelper;
import com.zenriza.environment.navigator.resources.PreferenceHelper.CleanMode;
import com.zenriza.environment.tool.EnvUtil;

class PreferencesTest {

	private final IPreferenceStore store = EnvironmentPlugin.getDefault().getPreferenceStore();
	/**
	 * Instance-scope node holding the clean mode as a CleanMode ordinal.
	 */
	private final Preferences node = InstanceScope.INSTANCE.getNode(PreferenceHelper.PREF_NODE);
	private final IProject tech = ResourcesPlugin.getWorkspace().getRoot().getProject(".tech"); //$NON-NLS-1$

	/**
	 * Both .tech and the popup flag outlive a test in the shared workspace, so they are reset
	 * after each one.
	 */
	@AfterEach
	void deleteTech() throws Exception {
		tech.delete(true, null);
		store.setValue(P_TECH_CLEAN_SHOW_POPUP, false);
	}

	@Test
	void defaultsAreOff() {
		assertFalse(store.getDefaultBoolean(P_TECH_CLEAN_SHOW_POPUP));
		assertFalse(store.getDefaultBoolean(P_ADVANCED_DEVELOPER_MODE));
	}

	@Test
	void pageStoresTheAdvancedDeveloperMode() {
		store.setValue(P_ADVANCED_DEVELOPER_MODE, false);
		// Opened with async because the preference dialog is modal; a sync call would block until
		// it closed.
		UI.async(() -> PreferencesUtil.createPreferenceDialogOn(null, "com.zenriza.environment.preferences.page", null, null).open()); //$NON-NLS-1$
		Shell dialog = UI.shell("Preferences"); //$NON-NLS-1$
		// UI.press toggles the EnvironmentPreferencePage_3 check box, here from the false set
		// above to true, and OK then stores it.
		UI.press(dialog, Messages.EnvironmentPreferencePage_3);
		UI.press(dialog, IDialogConstants.OK_ID);
		assertTrue(EnvUtil.isAdvancedDeveloperMode());
	}

	@Test
	void keepStoredAndPopupNotForcedAsksNothing() throws Exception {
		tech.create(null);
		tech.open(null);
		node.putInt(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE, CleanMode.Keep.ordinal());
		// A null result within 30 seconds shows handleClean returned without a dialog. Had one
		// opened, the future would not complete and get would time out.
		assertNull(UI.async(PreferenceHelper.INSTANCE::handleClean).get(30, TimeUnit.SECONDS));
	}

	@Test
	void forcedPopupAsksEvenWithKeepStoredKeepPreselected() throws Exception {
		tech.create(null);
		tech.open(null);
		node.putInt(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE, CleanMode.Keep.ordinal());
		store.setValue(P_TECH_CLEAN_SHOW_POPUP, true);
		CompletableFuture<CleanMode> mode = UI.async(PreferenceHelper.INSTANCE::handleClean);
		Shell dialog = UI.shell(Messages.PreferenceHelper_7);
		// The stored Keep is preselected, and pressing OK without changing it returns Keep.
		assertTrue(UI.sync(() -> UI.button(dialog, Messages.PreferenceHelper_5).getSelection()));
		UI.press(dialog, IDialogConstants.OK_ID);
		assertEquals(CleanMode.Keep, mode.get(30, TimeUnit.SECONDS));
	}

	@Test
	void noTechProjectAndNothingStoredStoresMinusTwo() {
		// With no .tech project and nothing stored, handleClean returns null and stores -2.
		// UI.sync is enough since no dialog is expected, and the default of -1 tells a stored -2
		// from a missing key.
		node.remove(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE);
		assertNull(UI.sync(PreferenceHelper.INSTANCE::handleClean));
		assertEquals(-2, node.getInt(PreferenceHelper.PREF_INTERNAL_RESOURCE_CLEAN_MODE, -1));
	}
}
