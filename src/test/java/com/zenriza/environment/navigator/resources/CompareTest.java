/*
 * Checks the Compare With Internal Resource command from the Project Explorer. It covers which
 * files the command accepts, the editor it opens for an edited import, a save that writes the
 * editable left side back to the file, and an unedited import that opens no editor. Each test
 * creates the technology project and afterwards closes all editors and deletes it. The internal
 * copy comes from the designer.host.stub bundle.
 */
package com.zenriza.environment.navigator.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.resources.ProjectExplorer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zenriza.environment.UI;

class CompareTest {

	/**
	 * Context menu label of the command, matched as the user sees it.
	 */
	private static final String COMPARE = "Compare With Internal Resource"; //$NON-NLS-1$

	private final IProject technology = ResourcesPlugin.getWorkspace().getRoot().getProject("technology"); //$NON-NLS-1$
	/**
	 * Import writes the internal Oracle.tech to this path, which is what isOverride and
	 * InternalCompareEditorInput.setSelection look for.
	 */
	private final IFile imported = technology.getFile("Oracle.tech"); //$NON-NLS-1$

	@BeforeEach
	void createTechnology() throws Exception {
		technology.create(null);
		technology.open(null);
	}

	@AfterEach
	void deleteTechnology() throws Exception {
		// Editors are closed without saving before the project is deleted, so no compare editor
		// still holds its file.
		UI.sync(() -> UI.page().closeAllEditors(false));
		technology.delete(true, null);
	}

	/** Opens the Project Explorer's context menu on the file and clicks the compare. */
	private void compareFromProjectExplorer(IFile file) {
		CommonNavigator explorer = UI.sync(() -> {
			// The view is shown, activated and given the file as its selection so the context menu
			// acts on that file.
			CommonNavigator v = (CommonNavigator) UI.page().showView(ProjectExplorer.VIEW_ID);
			UI.page().activate(v);
			v.selectReveal(new StructuredSelection(file));
			return v;
		});
		ResourcesViewTest.menu(explorer.getCommonViewer(), COMPARE);
	}

	@Test
	void isOverrideAndTheSelectionAcceptOnlyTheImportedCopy() throws Exception {
		IFile other = technology.getFile("Other.tech"); //$NON-NLS-1$
		// Other.tech sits in the same project but matches no import path, so isOverride and
		// setSelection both refuse it. A null shell is enough because setSelection does not use
		// it.
		other.create(new ByteArrayInputStream(new byte[0]), true, null);
		imported.create(new ByteArrayInputStream(new byte[0]), true, null);
		EnvironmentPropertyTester tester = new EnvironmentPropertyTester();
		assertFalse(tester.test(List.of(other), "isOverride", null, null)); //$NON-NLS-1$
		assertTrue(tester.test(List.of(imported), "isOverride", null, null)); //$NON-NLS-1$
		assertFalse(new InternalCompareEditorInput(new CompareConfiguration()).setSelection(new StructuredSelection(other), null));
	}

	/** Compares the edited import from the Project Explorer and gives the compare editor's input. */
	private InternalCompareEditorInput compareEditedImport() throws Exception {
		// The contents differ from the internal copy, so the compare finds a difference and opens
		// an editor.
		imported.create(new ByteArrayInputStream("edited".getBytes()), true, null); //$NON-NLS-1$
		compareFromProjectExplorer(imported);
		// The editor appears only after the compare has run, so the test polls for it.
		UI.waitFor(() -> UI.sync(() -> UI.page().getActiveEditor()) != null, "the compare editor"); //$NON-NLS-1$
		IEditorPart editor = UI.sync(() -> UI.page().getActiveEditor());
		return (InternalCompareEditorInput) editor.getEditorInput();
	}

	@Test
	void compareOfAnEditedImportShowsTheDifference() throws Exception {
		InternalCompareEditorInput input = compareEditedImport();
		assertNotNull(input.getCompareResult());
		// The left side is the workspace file, labelled by its full path and editable; the
		// internal right side is read-only.
		assertEquals("/technology/Oracle.tech", input.getCompareConfiguration().getLeftLabel(null)); //$NON-NLS-1$
		assertTrue(input.getCompareConfiguration().isLeftEditable());
		assertFalse(input.getCompareConfiguration().isRightEditable());
	}

	@Test
	void saveWritesTheEditedWorkspaceSide() throws Exception {
		InternalCompareEditorInput input = compareEditedImport();
		UI.sync(() -> {
			// The only editable StyledText is the left pane. saveChanges then writes its text
			// through the file's shared document into the file.
			UI.find(UI.page().getWorkbenchWindow().getShell(), StyledText.class, StyledText::getEditable).setText("saved"); //$NON-NLS-1$
			input.saveChanges(null);
			return null;
		});
		assertEquals("saved", new String(imported.getContents().readAllBytes())); //$NON-NLS-1$
		// Saving also clears the dirty state.
		assertFalse(input.isDirty());
	}

	@Test
	void compareOfAnUneditedImportFindsNoDifference() throws Exception {
		// A byte-for-byte copy of the internal file, so the two sides match.
		imported.create(new java.net.URL("platform:/plugin/designer.host.stub/.tech/Oracle.tech").openStream(), true, null); //$NON-NLS-1$
		compareFromProjectExplorer(imported);
		// With no difference, a dialog titled Compare opens instead of an editor. After its OK is
		// pressed and jobs settle, no editor is active.
		UI.press(UI.shell("Compare"), IDialogConstants.OK_ID); //$NON-NLS-1$
		UI.waitForJobs();
		assertEquals(null, UI.sync(() -> UI.page().getActiveEditor()));
	}
}
