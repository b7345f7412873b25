/*
 * Stand-in for the designer host's E4InjectorHelper (not served by any registry): the member the
 * plug-in calls.
 */
package com.semarchy.xdi.designer.core.utils;

import org.eclipse.ui.PlatformUI;

public class E4InjectorHelper {

	/** The workbench's service of that class. */
	public static <T> T getService(Class<T> api) {
		return PlatformUI.getWorkbench().getService(api);
	}
}
