/*
 * Registers defaults in the environment plugin's preference store: the clean-tech popup and
 * advanced developer mode both start false. EnvironmentPreferencePage reads the same key
 * constants.
 */
package com.zenriza.environment.preferences;

import com.zenriza.environment.EnvironmentPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */

public class EnvironmentPreferenceInitializer extends AbstractPreferenceInitializer
{

	/**
	 * Keys in the plugin's preference store; the preference page binds checkboxes to the first and
	 * third.
	 */
	public static final String P_TECH_CLEAN_SHOW_POPUP = "com.zenriza.environment.preferences.showCleanTechPopup";
	public static final String P_IMPORT_RESOURCE_LINKED_ROOT_FOLDER = "com.zenriza.environment.preferences.importInternalResources.linkedRootFolder";
	public static final String P_ADVANCED_DEVELOPER_MODE = "com.zenriza.environment.preferences.advancedDeveloperMode";

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences()
	{
		// setDefault fills only the default layer, so values the user has saved stay. Restore
		// Defaults on the page returns to these values.
		IPreferenceStore store = EnvironmentPlugin.getDefault().getPreferenceStore();
		store.setDefault(P_TECH_CLEAN_SHOW_POPUP, false);
		store.setDefault(P_ADVANCED_DEVELOPER_MODE, false);
	}

}
