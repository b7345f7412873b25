package com.zenriza.environment;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Drives the workbench from a test thread: runs code on the UI thread, waits for dialogs and
 * presses their buttons as a user would.
 */
public class UI {

	/**
	 * The active page of the first workbench window.
	 */
	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Runs the command as the workbench's handler service does, on the UI thread. */
	public static void execute(String commandId) {
		sync(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null));
	}

	public static Display display() {
		return Display.getDefault();
	}

	/**
	 * Runs c on the UI thread and waits. Any Exception it throws is rethrown on the caller,
	 * wrapped in a RuntimeException.
	 */
	public static <T> T sync(Callable<T> c) {
		Object[] r = new Object[1];
		Exception[] e = new Exception[1];
		display().syncExec(() -> {
			try {
				r[0] = c.call();
			} catch (Exception ex) {
				e[0] = ex;
			}
		});
		if (e[0] != null) {
			throw new RuntimeException(e[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Runs c on the UI thread without waiting, for code that opens a modal dialog. */
	public static <T> CompletableFuture<T> async(Callable<T> c) {
		CompletableFuture<T> f = new CompletableFuture<>();
		display().asyncExec(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f;
	}

	public static void waitFor(BooleanSupplier condition, String what) {
		// Polls every 100 ms and fails the test after 60 seconds. An interrupt also fails it.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what); //$NON-NLS-1$
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/**
	 * The job manager is idle first; then the loop runs queued UI work, such as asyncExec calls
	 * posted by those jobs, until none is left.
	 */
	public static void waitForJobs() {
		waitFor(() -> Job.getJobManager().isIdle(), "jobs"); //$NON-NLS-1$
		sync(() -> {
			while (display().readAndDispatch()) {
				// flush pending UI work
			}
			return null;
		});
	}

	/** The open shell whose title starts with the given text. */
	public static Shell shell(String title) {
		Shell[] found = new Shell[1];
		// Each poll reads the shells on the UI thread. Only visible shells count, and a prefix
		// match allows titles with a suffix.
		waitFor(() -> (found[0] = sync(() -> {
			for (Shell s : display().getShells()) {
				if (s.isVisible() && s.getText().startsWith(title)) {
					return s;
				}
			}
			return null;
		})) != null, "shell " + title); //$NON-NLS-1$
		return found[0];
	}

	/** The button of the shell whose text (without mnemonics) or dialog button id is key. */
	public static Button button(Composite parent, Object key) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button b && (key.equals(b.getData())
					|| key instanceof String s && s.replace("&", "").equals(b.getText().replace("&", "")))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return b;
			}
			if (c instanceof Composite comp && button(comp, key) != null) {
				return button(comp, key);
			}
		}
		return null;
	}

	/** The first widget of that type under the parent. */
	public static <T extends Control> T find(Composite parent, Class<T> type) {
		return find(parent, type, t -> true);
	}

	/** The first widget of that type under the parent that passes the test. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (Control c : parent.getChildren()) {
			// Depth first: the first match in child order wins.
			T t = type.isInstance(c) && test.test(type.cast(c)) ? type.cast(c) : c instanceof Composite comp ? find(comp, type, test) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Clicks the button: a radio gets selected, a check box toggled. */
	public static void press(Shell shell, Object key) {
		sync(() -> {
			Button b = button(shell, key);
			if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
				// A radio is always set on and a check box is flipped. setSelection fires no
				// listeners, so a Selection event is sent by hand.
				b.setSelection((b.getStyle() & SWT.RADIO) != 0 || !b.getSelection());
			}
			notify(b, SWT.Selection);
			return null;
		});
	}

	public static void notify(Widget w, int type) {
		Event e = new Event();
		e.widget = w;
		w.notifyListeners(type, e);
	}
}
