/*
 * Opens a compare editor on the active workbench page, built from that page's current selection
 * through an InternalCompareEditorInput.
 */
package com.zenriza.environment.navigator.resources;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class InternalCompareHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// Create Input for Compare Editor		
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(); 
		ISelection selection = page.getSelection();
		InternalCompareEditorInput input = new InternalCompareEditorInput(new CompareConfiguration());
		// The window shell is passed along with the selection; a false result stops the handler
		// before any editor opens.
		boolean ok = input.setSelection(selection, page.getWorkbenchWindow().getShell());
		if (!ok) return null;
		// Called only after setSelection has returned true, and before the input is handed to the
		// compare editor.
		input.initializeCompareConfiguration();
		CompareUI.openCompareEditorOnPage(input,page);
		
		return null;
	}		

	
}
