/*
 * Resolves the path variable GIT_DESIGNER_LOCATION for resources in projects named global or
 * technology, returning the file URI of a folder stored in the plug-in's preference store.
 * checkLocation accepts the folder only if it holds addons and templates subfolders. When the
 * stored folder fails that test, getValue opens LinkedPopup on the UI thread. The popup edits the
 * same preference key and saves it on OK, after which getValue reads and checks the key again.
 * Other projects fall back to the base resolver.
 */
package com.zenriza.environment.internal;

import com.zenriza.environment.EnvironmentPlugin;
import com.zenriza.environment.Messages;

import java.io.File;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.variableresolvers.PathVariableResolver;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class DevModeVariableResolver extends PathVariableResolver
{

	/**
	 * Name of the only variable this resolver supplies; getVariableNames and getValue both compare
	 * against it.
	 */
	private static final String VARIABLE_GIT_DESIGNER_LOCATION = "GIT_DESIGNER_LOCATION";

	@Override
	public String[] getVariableNames(String variable, IResource resource)
	{
		// Only the global and technology projects list the variable, and getValue applies the same
		// project check.
		if ( resource.getProject().getName().equals("global") || resource.getProject().getName().equals("technology"))
		{
			return new String[]{
				VARIABLE_GIT_DESIGNER_LOCATION
			};
		}
		else
		{
			return super.getVariableNames(variable, resource);
		}
	}

	/**
	 * Dialog that asks for the root folder. Its location field mirrors the text field and is the
	 * value okPressed stores.
	 */
	private class LinkedPopup extends Dialog
	{

		private String location;

		private Label message;
		
		private Text tlocation;

		protected LinkedPopup(IShellProvider parentShell)
		{
			super(parentShell);
			// Modeless, with a title bar, and resizable.
			setShellStyle(SWT.MODELESS | SWT.TITLE | SWT.RESIZE);
		}

		@Override
		public void create()
		{
			// The shell exists only after super.create(), so the listener can be added only from
			// here on.
			super.create();
			// Prevent closing the dialog with the Escape key
			this.getShell().addListener(SWT.Traverse, new Listener()
			{
				
				@Override
				public void handleEvent(Event e)
				{
					// Setting doit to false cancels only the Escape traversal; other traversals go
					// through.
					if (e.detail == SWT.TRAVERSE_ESCAPE)
					{
						e.doit = false;
					}
					
				}
			});
		}

		@Override
		protected void configureShell(Shell newShell)
		{
			super.configureShell(newShell);
			newShell.setText(Messages.DevModeVariableResolver_0);
			newShell.setMinimumSize(300, 200);
			// JFace calls configureShell before createDialogArea, so the folder loaded here is
			// what the text field shows at first.
			String rootFolder =
				EnvironmentPlugin.getDefault().getPreferenceStore()
					.getString("com.zenriza.environment.preferences.importInternalResources.linkedRootFolder");
			if (rootFolder != null)
			{
				location = rootFolder;
			}
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			// No Cancel button is created. The shown folder is validated at once, so OK is
			// enabled only while it is valid.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			// The dialog area is built before the button bar, so the message label already exists.
			// This call checks the preloaded folder, because the field's initial text was set
			// before its modify listener was added.
			updateButtons();
		}

		/**
		 * Enables OK and clears the message when checkLocation accepts location; otherwise shows
		 * the exception's message and disables OK.
		 */
		private void updateButtons()
		{
			Button b = getButton(IDialogConstants.OK_ID);
			try
			{
				checkLocation(location);
				b.setEnabled(true);
				setErrorMessage(null);
			}
			catch (Exception ex)
			{
				setErrorMessage(ex.getMessage());
				b.setEnabled(false);
			}
		}
		
		private void setErrorMessage(String message)
		{
			if (message == null)
			{
				this.message.setText("");
			}
			else
			{
				this.message.setText(message);
			}
		}

		@Override
		protected void okPressed()
		{
			// OK is enabled only while checkLocation accepts the folder, so the stored value has
			// passed that check. getValue reads this key after the popup returns.
			EnvironmentPlugin.getDefault().getPreferenceStore()
				.setValue("com.zenriza.environment.preferences.importInternalResources.linkedRootFolder", location);			
			super.okPressed();
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
			Composite main = new Composite(parent, SWT.NONE);
			// Three columns hold the label, the text field and the browse button; the message
			// label below spans all three.
			main.setLayout(new GridLayout(3, false));
			main.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			Label l = new Label(main, SWT.NONE);
			l.setText(Messages.DevModeVariableResolver_2);
			l.setToolTipText(Messages.DevModeVariableResolver_3);
			l.setLayoutData(new GridData());
			
			this.tlocation = new Text(main, SWT.BORDER);
			if (this.location != null)
			{
				this.tlocation.setText(this.location);
			}
			tlocation.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			tlocation.addModifyListener(new ModifyListener()
			{
				
				@Override
				public void modifyText(ModifyEvent e)
				{
					// Every change to the field, whether typed or set by the browse button,
					// updates location and validates it again.
					LinkedPopup.this.location = ((Text)e.widget).getText();
					updateButtons();
				}
			});
			
			Button browse = new Button(main, SWT.PUSH);
			browse.setText("..."); //$NON-NLS-1$
			browse.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					DirectoryDialog d = new DirectoryDialog(getShell(), SWT.OPEN);
					// open() returns null when the user cancels, which leaves the field as it is.
					// Otherwise the field shows the folder, and its modify listener validates it.
					String folder = d.open();
					if (folder != null)
					{
						tlocation.setText(folder);
					}
				}
				
			});
			
			// Red wrapping label that fills the remaining space; setErrorMessage writes
			// checkLocation's message here.
			this.message = new Label(main, SWT.BORDER | SWT.WRAP);
			message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			message.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
			
			return main;
		}

	}

	/**
	 * Accepts a path only if it is non-empty and names an existing directory that contains addons
	 * and templates directories. For example, /repo passes only when /repo/addons and
	 * /repo/templates are both directories. A null, empty or failing path throws an exception
	 * whose message includes the path.
	 */
	private void checkLocation(String location) throws Exception
	{
		boolean folderIsValid = true;
		if (location != null && !location.isEmpty())
		{
			File f = new File(location);
			if (f.exists() && f.isDirectory())
			{
				File addons = new File(f,
					"addons"); //$NON-NLS-1$
				if (addons.exists() && addons.isDirectory())
				{
					File templates = new File(f,
						"templates"); //$NON-NLS-1$
					if(!templates.exists() || !templates.isDirectory()){
						folderIsValid = false;						
					}
				}
				else
				{
					folderIsValid = false;
				}
			}
			else
			{
				folderIsValid = false;
			}
		}
		else
		{
			folderIsValid = false;
		}
		if (!folderIsValid)
		{
			throw new Exception(Messages.bind(Messages.DevModeVariableResolver_10, location));
		}
	}

	@Override
	public String getValue(String variable, IResource resource)
	{
		// Both the variable name and the project must match; anything else resolves to null.
		if (variable.equals(VARIABLE_GIT_DESIGNER_LOCATION) && (resource.getProject().getName().equals("global") || resource.getProject().getName().equals("technology"))) //$NON-NLS-1$
		{
			// An unset or invalid value fails checkLocation below, which opens the popup.
			String folder = EnvironmentPlugin.getDefault().getPreferenceStore().getString("com.zenriza.environment.preferences.importInternalResources.linkedRootFolder");
			try
			{
				checkLocation(folder);
			}
			catch (Exception ex)
			{
				// syncExec runs the runnable on the display thread and returns only once it has
				// finished.
				Display.getDefault().syncExec(new Runnable()
				{
					
					@Override
					public void run()
					{
						LinkedPopup popup = new LinkedPopup(PlatformUI.getWorkbench().getModalDialogShellProvider());
						popup.open();
					}
				});
				// Re-read and checked again. If the user closed the popup without confirming, the
				// variable has no value.
				folder =
					EnvironmentPlugin.getDefault().getPreferenceStore()
						.getString("com.zenriza.environment.preferences.importInternalResources.linkedRootFolder");
				try
				{
					checkLocation(folder);
				}
				catch (Exception e)
				{
					return null;
				}
			}
			// Builds an encoded file URI. For example, C:\dev\repo becomes "file:/C:/dev/repo",
			// /dev/repo becomes "file:/dev/repo" and /my repo becomes "file:/my%20repo".
			return URIUtil.toURI(folder.replace("\\", "/"), true).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			return null;
		}
	}
}
