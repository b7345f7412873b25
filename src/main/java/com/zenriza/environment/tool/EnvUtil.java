/*
 * Reads one boolean preference, the advanced developer mode flag, from the environment plugin's
 * preference store.
 */
package com.zenriza.environment.tool;

import com.zenriza.environment.EnvironmentPlugin;

public class EnvUtil {

	public static boolean isAdvancedDeveloperMode() {
		return EnvironmentPlugin.getDefault().getPreferenceStore().getBoolean("com.zenriza.environment.preferences.advancedDeveloperMode");
	}
}
