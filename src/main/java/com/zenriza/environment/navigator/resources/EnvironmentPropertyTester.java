/*
 * Answers the 'isOverride' property for expression-based enablement. It takes the first element of
 * the receiver list as a file, converts it to an EMF URI and asks the workbench's IOverrideService
 * whether that URI is an overrider. Any other property yields false.
 */
package com.zenriza.environment.navigator.resources;

import com.zenriza.ui.custom.out.Util;
import com.semarchy.xdi.designer.core.services.IOverrideService;

import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.PlatformUI;

public class EnvironmentPropertyTester extends PropertyTester {

	private static final String PROP_IS_OVERRIDE = "isOverride"; //$NON-NLS-1$

	public EnvironmentPropertyTester() {
		super();
	}

	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (PROP_IS_OVERRIDE.equals(property)) {
			IOverrideService service = PlatformUI.getWorkbench().getService(IOverrideService.class);
			// Expects the receiver to be a List whose first element is an IFile; later elements
			// are not checked.
			IFile file = (IFile) ((List)receiver).get(0);
			URI uri = Util.convertIFileToEMFURI(file);
			if (service.isOverrider(uri)) {
				return true;
			}
		}
		return false;
	}

}
