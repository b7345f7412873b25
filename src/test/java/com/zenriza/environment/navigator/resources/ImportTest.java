/*
 * Checks the resources view's actions against the internal resources of the designer.host.stub
 * bundle. Open shows an internal file in a text editor. Import writes a process with its diagram
 * and changes the item's image. A technology import asks before creating the technology project
 * and writes UTF-8, and declining an overwrite keeps the workspace copy. Import Into writes each
 * selected resource directly in the chosen folder. Items are selected and menus clicked through
 * ResourcesViewTest, and dialogs are answered by title. After each test the technology project and
 * the imports into global are removed, since global itself stays.
 */
package com.zenriza.environment.navigator.resources;

import static com.zenriza.environment.navigator.resources.ResourcesViewTest.item;
import static com.zenriza.environment.navigator.resources.ResourcesViewTest.menu;
import static com.zenriza.environment.navigator.resources.ResourcesViewTest.select;
import static com.zenriza.environment.navigator.resources.ResourcesViewTest.viewer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zenriza.environment.Messages;
import com.zenriza.environment.UI;

class ImportTest {

	private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	private final IProject technology = root.getProject("technology"); //$NON-NLS-1$

	@BeforeAll
	static void openView() {
		ResourcesViewTest.openView();
	}

	@AfterEach
	void deleteImports() throws Exception {
		technology.delete(true, null);
		// Only these top-level members of global are removed; findMember gives null for any that a
		// test never created, and those are skipped.
		for (String path : new String[] { "processes", "Sales.md", "Daily Report.tpc" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IResource imported = root.getProject("global").findMember(path); //$NON-NLS-1$
			if (imported != null) {
				imported.delete(true, null);
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it, even on failure.
	 */
	static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the internal copy straight from the stub bundle; each imported file is compared with
	 * it.
	 */
	static String internal(String path) throws Exception {
		return read(new URL("platform:/plugin/designer.host.stub/" + path).openStream()); //$NON-NLS-1$
	}

	@Test
	void openShowsTheResourceInAnEditor() throws Exception {
		select("Oracle.tech"); //$NON-NLS-1$
		// The Open handler exists only once the selection has reached the view, so the test waits
		// for it.
		UI.waitFor(() -> UI.sync(() -> view().getActionBars().getGlobalActionHandler(ICommonActionConstants.OPEN)) != null, "Open"); //$NON-NLS-1$
		IEditorPart editor = UI.sync(() -> {
			((IAction) view().getActionBars().getGlobalActionHandler(ICommonActionConstants.OPEN)).run();
			return UI.page().getActiveEditor();
		});
		assertEquals("Oracle.tech", editor.getTitle()); //$NON-NLS-1$
		ITextEditor text = (ITextEditor) editor;
		// The editor's document must hold the internal file's text.
		assertEquals(internal(".tech/Oracle.tech"), text.getDocumentProvider().getDocument(editor.getEditorInput()).get()); //$NON-NLS-1$
		UI.sync(() -> UI.page().closeAllEditors(false));
	}

	private static IViewSite view() {
		return ResourcesViewTest.view.getViewSite();
	}

	@Test
	void importWritesTheProcessAndItsDiagramThenShowsTheOverlay() throws Exception {
		// The image before the import, kept to detect the overlay later.
		Image plain = UI.sync(() -> item("processes/Load.proc").getImage()); //$NON-NLS-1$
		select("processes/Load.proc"); //$NON-NLS-1$
		// Only here is the menu result awaited: this import opens no dialog, while the other menu
		// clicks wait on a dialog that is answered afterwards.
		menu(viewer(), Messages.ResourceActionProvider_1).get(30, TimeUnit.SECONDS);
		IFile proc = root.getFile(IPath.fromOSString("/global/processes/Load.proc")); //$NON-NLS-1$
		assertEquals(internal("global/processes/Load.proc"), read(proc.getContents())); //$NON-NLS-1$
		// The diagram is written beside the process, under indy.diagram/proc:
		// /global/processes/indy.diagram/proc/Load.proc_diagram.
		assertTrue(root.getFile(proc.getFullPath().removeLastSegments(1).append("indy.diagram/proc/Load.proc_diagram")).exists()); //$NON-NLS-1$
		// Compares Image identity: the overlay gives the item a different Image object.
		UI.waitFor(() -> UI.sync(() -> item("processes/Load.proc").getImage()) != plain, "the overlay"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void importOfATechnologyCreatesTheProjectOnlyWhenTheUserAgrees() throws Exception {
		select("Oracle.tech"); //$NON-NLS-1$
		menu(viewer(), Messages.ResourceActionProvider_1);
		// Answering No leaves the technology project absent. waitForJobs lets pending work finish
		// before that is checked.
		UI.press(UI.shell(Messages.ResourceActionProvider_12), IDialogConstants.NO_LABEL);
		UI.waitForJobs();
		assertFalse(technology.exists());

		menu(viewer(), Messages.ResourceActionProvider_1);
		// Answering Yes creates the project and the file, both with UTF-8 as their charset.
		UI.press(UI.shell(Messages.ResourceActionProvider_12), IDialogConstants.YES_LABEL);
		IFile file = technology.getFile("Oracle.tech"); //$NON-NLS-1$
		UI.waitFor(file::exists, "the imported file"); //$NON-NLS-1$
		assertEquals(internal(".tech/Oracle.tech"), read(file.getContents())); //$NON-NLS-1$
		assertEquals("UTF-8", file.getCharset()); //$NON-NLS-1$
		assertEquals("UTF-8", technology.getDefaultCharset()); //$NON-NLS-1$
	}

	@Test
	void decliningTheOverwriteKeepsTheFile() throws Exception {
		technology.create(null);
		technology.open(null);
		IFile file = technology.getFile("Oracle.tech"); //$NON-NLS-1$
		// An existing copy with other contents makes the import ask whether to overwrite, in the
		// ResourceActionProvider_15 dialog.
		file.create(new ByteArrayInputStream("edited".getBytes()), true, null); //$NON-NLS-1$
		select("Oracle.tech"); //$NON-NLS-1$
		menu(viewer(), Messages.ResourceActionProvider_1);
		UI.press(UI.shell(Messages.ResourceActionProvider_15), IDialogConstants.NO_LABEL);
		UI.waitForJobs();
		assertEquals("edited", read(file.getContents())); //$NON-NLS-1$
	}

	@Test
	void importIntoWritesEachResourceFlatInTheChosenFolder() throws Exception {
		// Two resources from different folders; Import Into drops their folders and writes both
		// straight into global.
		select("models/Sales.md", "templates/Daily Report.tpc"); //$NON-NLS-1$ //$NON-NLS-2$
		menu(viewer(), Messages.ResourceActionProvider_23);
		Shell dialog = UI.shell("Folder Selection"); //$NON-NLS-1$
		UI.sync(() -> {
			Tree tree = UI.find(dialog, Tree.class);
			for (TreeItem i : tree.getItems()) {
				if ("global".equals(i.getText())) { //$NON-NLS-1$
					tree.setSelection(i);
					// The Selection event is sent by hand because Tree.setSelection does not
					// notify listeners, and the dialog has to see the choice.
					Event e = new Event();
					e.item = i;
					tree.notifyListeners(SWT.Selection, e);
				}
			}
			return null;
		});
		UI.press(dialog, IDialogConstants.OK_ID);
		IProject global = root.getProject("global"); //$NON-NLS-1$
		// The test waits on the second file, then checks both files against their internal copies.
		UI.waitFor(() -> global.getFile("Daily Report.tpc").exists(), "the imported files"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(internal("global/models/Sales.md"), read(global.getFile("Sales.md").getContents())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(internal("global/templates/Daily Report.tpc"), read(global.getFile("Daily Report.tpc").getContents())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
