/*
 * Drives the Internal Resources view through its widgets to check what it lists, its two layouts,
 * its search filter, its reloads on a role change and the overlay on imported copies. The helpers
 * work on the UI thread through UI.sync and UI.async. labels() expands the whole tree and flattens
 * it into indented strings, item() finds an item by its label, and select(), search() and menu()
 * act on the view's controls. The view is opened once and kept in a static field shared by every
 * test, so tests that change the layout, the search text or the role set them back or wait for
 * LIST_LAYOUT again. Tests that hide the view reopen it before they end.
 */
package com.zenriza.environment.navigator.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.zenriza.administration.AdministrationService;
import com.zenriza.environment.Messages;
import com.zenriza.environment.UI;

class ResourcesViewTest {

	static final String LIST = "com.zenriza.environment.command.internalResourceLayoutList"; //$NON-NLS-1$
	static final String TREE = "com.zenriza.environment.command.internalResourceLayoutTree"; //$NON-NLS-1$
	/**
	 * Expected labels in list layout for the default role: each root, then its files as paths
	 * below it, indented by two spaces.
	 */
	static final List<String> LIST_LAYOUT = List.of("Global", "  models/Sales.md", "  processes/Load.proc", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"  templates/Daily Report.tpc", "Tech", "  Files.tech_ext", "  Oracle.tech"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	static ResourcesView view;

	@BeforeAll
	static void openView() {
		// showView must run on the UI thread; the content then fills in later, so the method waits
		// until a known resource shows.
		view = UI.sync(() -> (ResourcesView) UI.page().showView(ResourcesView.VIEW_ID));
		UI.waitFor(() -> labels().contains("  Oracle.tech"), "the internal resources"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static CommonViewer viewer() {
		return view.getCommonViewer();
	}

	/** The labels of the fully expanded tree, two spaces a level. */
	static List<String> labels() {
		return UI.sync(() -> {
			// Expands first because collect reads only created TreeItems, and the children of a
			// collapsed node may not exist yet.
			viewer().expandAll();
			List<String> labels = new ArrayList<>();
			collect(viewer().getTree().getItems(), "", labels); //$NON-NLS-1$
			return labels;
		});
	}

	/**
	 * Walks depth first, parent before children, adding two spaces a level, so Global's child
	 * comes out as "  models/Sales.md".
	 */
	private static void collect(TreeItem[] items, String indent, List<String> labels) {
		for (TreeItem i : items) {
			labels.add(indent + i.getText());
			collect(i.getItems(), indent + "  ", labels); //$NON-NLS-1$
		}
	}

	static TreeItem item(String label) {
		// Expands the whole tree first so that find can reach nested items.
		labels();
		return UI.sync(() -> find(viewer().getTree().getItems(), label));
	}

	private static TreeItem find(TreeItem[] items, String label) {
		for (TreeItem i : items) {
			// Depth first; the first match in that order wins, and the result is null when no item
			// has the label.
			TreeItem found = label.equals(i.getText()) ? i : find(i.getItems(), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void select(String... labels) {
		UI.sync(() -> {
			// Selects the items' data elements, because the viewer's selection holds model
			// elements, not TreeItems.
			viewer().setSelection(new StructuredSelection(Arrays.stream(labels).map(l -> item(l).getData()).toArray()));
			return null;
		});
	}

	/** Clicks the context menu item of the viewer's selection, without waiting for it to end. */
	static CompletableFuture<Object> menu(CommonViewer viewer, String text) {
		return UI.async(() -> {
			Menu menu = viewer.getTree().getMenu();
			// Sends Show before reading the items, so that listeners filling the menu on show have
			// added them.
			UI.notify(menu, SWT.Show);
			for (MenuItem i : menu.getItems()) {
				// Strips "&" because mnemonic marks are part of the item text.
				if (text.equals(i.getText().replace("&", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
					// Hides the menu before selecting the item, as a real click would.
					UI.notify(menu, SWT.Hide);
					UI.notify(i, SWT.Selection);
					return null;
				}
			}
			// Thrown inside the async call, so it completes the returned future exceptionally
			// instead of failing on the test thread.
			throw new AssertionError("no menu item " + text); //$NON-NLS-1$
		});
	}

	static boolean checked(String command) {
		State s = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(command)
				.getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
		return (Boolean) s.getValue();
	}

	@Test
	void showsTheRootsWithTheirAuthorizedResourcesFlattened() {
		assertEquals(LIST_LAYOUT, labels());
	}

	@Test
	void layoutCommandsSwitchBetweenListAndTreeExclusively() {
		UI.execute(TREE);
		assertTrue(checked(TREE));
		assertFalse(checked(LIST));
		// In tree layout, each path segment becomes a folder node.
		assertEquals(List.of("Global", "  models", "    Sales.md", "  processes", "    Load.proc", "  templates", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"    Daily Report.tpc", "Tech", "  Files.tech_ext", "  Oracle.tech"), labels()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		UI.execute(LIST);
		assertTrue(checked(LIST));
		assertFalse(checked(TREE));
		// Polls until the list labels come back, which also leaves the list layout in place for
		// later tests.
		UI.waitFor(() -> labels().equals(LIST_LAYOUT), "the list labels"); //$NON-NLS-1$
	}

	/** Types the text into the view's search box. */
	static void search(String text) {
		UI.sync(() -> {
			// Finds the search box by position: the first child of the first child of the viewer
			// control's parent.
			Text search = (Text) ((Composite) viewer().getControl().getParent().getChildren()[0]).getChildren()[0];
			// Sends FocusIn first, as a user's click in the box would, before the text changes.
			UI.notify(search, SWT.FocusIn);
			search.setText(text);
			return null;
		});
	}

	static void reopen() {
		UI.sync(() -> {
			// Hiding disposes the view; openView then replaces the static field and waits for the
			// content.
			UI.page().hideView(view);
			return null;
		});
		openView();
	}

	@Test
	void searchBoxKeepsTheRootsAndTheMatchingResources() {
		// Matches ignore case, "load" need not start the path, and the star spans ".", as in
		// "Load.proc"; the roots stay even with no match, as "Tech" does.
		search("load*PROC"); //$NON-NLS-1$
		assertEquals(List.of("Global", "  processes/Load.proc", "Tech"), labels()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		search(""); //$NON-NLS-1$
		assertEquals(LIST_LAYOUT, labels());
	}

	@Test
	void searchMatchesTheShownPathAndOnlyStarIsAWildcard() {
		try {
			search("daily r"); //$NON-NLS-1$
			assertEquals(List.of("Global", "  templates/Daily Report.tpc", "Tech"), labels()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// "(" is a plain character, so nothing matches and only the roots remain.
			search("report ("); //$NON-NLS-1$
			assertEquals(List.of("Global", "Tech"), labels()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			search(""); //$NON-NLS-1$
		}
	}

	@Test
	void filteringOrSwitchingLayoutWithASelectionLogsNoError() {
		// Selects an element, filters it out and back, and changes layout with a selection,
		// requiring that nothing is logged meanwhile.
		assertEquals(List.of(), errorsDuring(() -> {
			select("processes/Load.proc"); //$NON-NLS-1$
			search("ora"); //$NON-NLS-1$
			search(""); //$NON-NLS-1$
			UI.execute(TREE);
			select("models"); //$NON-NLS-1$
			UI.execute(LIST);
		}));
	}

	static List<IStatus> errorsDuring(Runnable action) {
		List<IStatus> errors = new ArrayList<>();
		// Collects every logged status, whatever its severity, not only errors.
		ILogListener listener = (status, plugin) -> errors.add(status);
		Platform.addLogListener(listener);
		try {
			action.run();
		} finally {
			// Removed in finally, so a failing action does not leave the listener collecting
			// during later tests.
			Platform.removeLogListener(listener);
		}
		return errors;
	}

	@Test
	void layoutsSwitchOnAReopenedView() {
		reopen();
		// Runs the layout checks on the new view instance to show the commands still reach it.
		layoutCommandsSwitchBetweenListAndTreeExclusively();
	}

	@Test
	void roleChangeReloadsAReopenedView() {
		reopen();
		roleChangeReloadsTheProviders();
	}

	@Test
	void roleChangeReloadsTheProviders() {
		AdministrationService administration = E4InjectorHelper.getService(AdministrationService.class);
		administration.setRole("administrator"); //$NON-NLS-1$
		try {
			// "Audit.tpc" is listed only for the administrator role.
			UI.waitFor(() -> labels().contains("  Audit.tpc"), "the provider of the administrator"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Resets the role even when the wait fails, then waits for the default list so later
			// tests see it.
			administration.setRole(AdministrationService.DEFAULT_ROLE);
		}
		UI.waitFor(() -> labels().equals(LIST_LAYOUT), "the default providers"); //$NON-NLS-1$
	}

	static Stream<Job> loads() {
		// find(null) returns all jobs; keeps those named as the content provider's load.
		return Arrays.stream(Job.getJobManager().find(null)).filter(j -> j.getName().equals(Messages.InternalResourceContentProvider_0));
	}

	/** Changes the role back while the UI thread is held, so the load of the first change waits in its refresh. */
	static void duringALoad(Runnable action) {
		AdministrationService administration = E4InjectorHelper.getService(AdministrationService.class);
		// Lets earlier jobs end first, so the load found below is the one started by this role
		// change.
		UI.waitForJobs();
		UI.sync(() -> {
			administration.setRole("administrator"); //$NON-NLS-1$
			// A running load whose thread is not RUNNABLE is blocked or waiting, that is, stuck at
			// its refresh on the UI thread held here.
			UI.waitFor(() -> loads().anyMatch(j -> {
				Thread t = j.getThread();
				return j.getState() == Job.RUNNING && t != null && t.getState() != Thread.State.RUNNABLE;
			}), "the load"); //$NON-NLS-1$
			// This second change arrives while the first load is still in progress.
			administration.setRole(AdministrationService.DEFAULT_ROLE);
			// Runs while the UI thread is still held, before the first load can go on.
			action.run();
			return null;
		});
	}

	@Test
	void roleChangeDuringALoadReloadsAgain() {
		duringALoad(() -> {});
		UI.waitFor(() -> labels().equals(LIST_LAYOUT), "the default providers"); //$NON-NLS-1$
	}

	@Test
	void closingTheViewDuringALoadEndsItWithNoError() {
		try {
			assertEquals(List.of(), errorsDuring(() -> {
				// Hides the view while its load is blocked; the load must then end with nothing
				// logged.
				duringALoad(() -> UI.page().hideView(view));
				UI.waitFor(() -> loads().count() == 0, "the end of the load"); //$NON-NLS-1$
			}));
		} finally {
			// Reopens the view so that later tests still have one.
			openView();
		}
	}

	@Test
	void aUriSortsTheSameWayAgainstALongerOneBothWays() {
		TreeNode shorter = new TreeNode(URI.createURI("platform:/plugin/b/global/x")); //$NON-NLS-1$
		TreeNode longer = new TreeNode(URI.createURI("platform:/plugin/b/global/x/y")); //$NON-NLS-1$
		ViewerSorter sorter = new ViewerSorter();
		// The comparison must be antisymmetric: if shorter before longer gives -1, the reverse
		// must give 1; a null viewer is passed.
		assertEquals(-Integer.signum(sorter.compare(null, shorter, longer)), Integer.signum(sorter.compare(null, longer, shorter)));
	}

	@Test
	void importedCopyGetsTheOverlay() throws Exception {
		// Image of the internal resource before any copy exists.
		Image plain = UI.sync(() -> item("Oracle.tech").getImage()); //$NON-NLS-1$
		IProject technology = ResourcesPlugin.getWorkspace().getRoot().getProject("technology"); //$NON-NLS-1$
		technology.create(null);
		technology.open(null);
		try {
			technology.getFile("Oracle.tech").create(new ByteArrayInputStream(new byte[0]), true, null); //$NON-NLS-1$
			// Compares by identity: a different Image object means the icon is now decorated.
			UI.waitFor(() -> UI.sync(() -> item("Oracle.tech").getImage()) != plain, "the overlay"); //$NON-NLS-1$ //$NON-NLS-2$
			// A copy of a type with no icon keeps no icon
			technology.getFile("Notes.txt").create(new ByteArrayInputStream(new byte[0]), true, null); //$NON-NLS-1$
			// Asks a new label provider directly, with a platform:/plugin URI under the Tech
			// folder, instead of going through the view.
			assertNull(UI.sync(() -> new InternalResourceLabelProvider()
					.getImage(new TreeNode(URI.createPlatformPluginURI("designer.host.stub/.tech/Notes.txt", true))))); //$NON-NLS-1$
		} finally {
			// Forced delete removes the project and its files so later tests see no copies.
			technology.delete(true, null);
		}
	}
}
