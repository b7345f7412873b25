package com.zenriza.environment;

import org.eclipse.ui.IStartup;

/**
 * Sets up the workspace once the workbench has started.
 */
public class EnvironmentStartup implements IStartup {

	/**
	 * The workbench calls this once, off the UI thread, after it has started.
	 */
	public void earlyStartup() {
		EnvironmentPlugin.getDefault().initEnv();
	}
}
