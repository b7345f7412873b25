/*
 * Holds the plugin's localized strings as public static fields, which NLS fills from the messages
 * resource bundle when the class is first loaded. Callers such as EnvironmentPlugin read the
 * fields directly, for example as job names, dialog titles and dialog text.
 */
package com.zenriza.environment;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("all")
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle that NLS looks up for this package and its locale
	 * variants.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.environment.messages"; //$NON-NLS-1$
	/**
	 * Each field name must equal a key in the bundle, so renaming a field also means renaming its
	 * key in the properties file.
	 */
	public static String DevModeVariableResolver_0;
	public static String DevModeVariableResolver_10;
	public static String DevModeVariableResolver_2;
	public static String DevModeVariableResolver_3;
	public static String EnvironmentPlugin_10;
	public static String EnvironmentPlugin_13;
	public static String EnvironmentPlugin_5;
	public static String EnvironmentPlugin_6;
	public static String EnvironmentPlugin_7;
	public static String EnvironmentPlugin_8;
	public static String EnvironmentPlugin_9;
	public static String EnvironmentPreferencePage_0;
	public static String EnvironmentPreferencePage_1;
	public static String EnvironmentPreferencePage_2;
	public static String EnvironmentPreferencePage_3;
	public static String PreferenceHelper_10;
	public static String PreferenceHelper_2;
	public static String PreferenceHelper_3;
	public static String PreferenceHelper_4;
	public static String PreferenceHelper_5;
	public static String PreferenceHelper_7;
	public static String PreferenceHelper_8;
	public static String PreferenceHelper_9;
	public static String ResourceActionProvider_0;
	public static String ResourceActionProvider_1;
	public static String ResourceActionProvider_12;
	public static String ResourceActionProvider_13;
	public static String ResourceActionProvider_15;
	public static String ResourceActionProvider_16;
	public static String ResourceActionProvider_23;
	public static String ResourceActionProvider_24;
	public static String ShowInternalResourcesViewHandler_0;
	public static String InternalResourceContentProvider_0;
	public static String InternalResourceLabelProvider_9;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class is only read through its static fields.
	 */
	private Messages() {
	}
}
