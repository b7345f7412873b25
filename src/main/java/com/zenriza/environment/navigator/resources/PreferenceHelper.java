/*
 * Decides what a clean should do with an open .tech workspace project, either from a stored choice
 * or by asking through a modal dialog. handleClean reads the stored mode index from the
 * instance-scope node. The showCleanTechPopup flag in the plugin preference store can force the
 * question. handleClean returns the chosen CleanMode, or null when no dialog is shown. The dialog
 * writes showCleanTechPopup itself as its radio and check buttons change, and handleClean then
 * stores the picked mode's ordinal.
 */
package com.zenriza.environment.navigator.resources;

import com.zenriza.environment.EnvironmentPlugin;
import com.zenriza.environment.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PreferenceHelper {
	public static PreferenceHelper INSTANCE = new PreferenceHelper();
	public static final String PREF_NODE = "com.zenriza.environment.navigator.resources";
	public static final String PREF_INTERNAL_RESOURCE_CLEAN_MODE = "cleanMode";

	/**
	 * Modes are saved by ordinal, so the order of these constants gives the saved values their
	 * meaning: 0 Close, 1 DeleteFromWorkspace, 2 DeleteFromFileSystem, 3 Keep. Reordering or
	 * inserting constants changes what existing saved values select.
	 */
	public static enum CleanMode {
		Close(Messages.PreferenceHelper_2),
		DeleteFromWorkspace(Messages.PreferenceHelper_3),
		DeleteFromFileSystem(Messages.PreferenceHelper_4),
		Keep(Messages.PreferenceHelper_5);
		
		private String label;
		private CleanMode(String label){
			this.label = label;
		}
		
		public String getLabel() {
			return label;
		}
	}

	private PreferenceHelper(){
	}
	
	public CleanMode handleClean(){
		IScopeContext context = InstanceScope.INSTANCE;
		Preferences pref = context.getNode(PREF_NODE);
		// -1 means nothing stored; -2 is written below when the .tech project is missing or closed
		// while modeVal is -1.
		int modeVal = pref.getInt(PREF_INTERNAL_RESOURCE_CLEAN_MODE, -1);
		
		//When the popup is forced, always ask the user
		boolean alwaysShow = EnvironmentPlugin.getDefault().getPreferenceStore().getBoolean("com.zenriza.environment.preferences.showCleanTechPopup");
		if(alwaysShow){
			modeVal = -1;
		}
		
		IProject techProject = ResourcesPlugin.getWorkspace().getRoot().getProject(".tech");
		CleanMode cm = null;
		// An index outside 0..3 throws ArrayIndexOutOfBoundsException, which is printed and leaves
		// cm null, so it counts as no choice.
		if(modeVal>=0){
			try{
				cm = CleanMode.values()[modeVal];
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// For an open .tech project the dialog appears unless the stored mode is Keep and the
		// popup is not forced: stored 3 with the flag off returns null silently, while stored 0,
		// -2 or an invalid index asks again.
		if(techProject.exists() && techProject.isOpen() && (modeVal==-1 || cm==null || cm!=CleanMode.Keep)){
			Shell shell = new Shell(SWT.TITLE | SWT.RESIZE);
			CleanModeDialog dialog = new CleanModeDialog(shell);
			// Blocking open means dialog.mode holds the final choice once open returns; mode only
			// ever holds Close or a picked constant, so the ordinal below never sees null.
			dialog.setBlockOnOpen(true);
			dialog.open();
			shell.dispose();
			try {
				pref.putInt(PREF_INTERNAL_RESOURCE_CLEAN_MODE, dialog.mode.ordinal());
				pref.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			return dialog.mode;
		}else{
			try{
				// Replacing -1 by -2 records that a check has run; -2 reads back as cm null, so a
				// later call with the project open still asks.
				if((!techProject.exists() || !techProject.isOpen()) && modeVal==-1){
					pref.putInt(PREF_INTERNAL_RESOURCE_CLEAN_MODE, -2);
				}
				pref.flush();
			}catch(BackingStoreException bs){
				bs.printStackTrace();
			}
			return null;
		}
	}
	
	private class CleanModeDialog extends Dialog{
		/**
		 * Starts as Close, so OK without any radio picked returns Close, unless createDialogArea
		 * preselects Keep.
		 */
		protected CleanMode mode = CleanMode.Close;

		
		protected CleanModeDialog(Shell parentShell) {
			super(parentShell);
			setShellStyle(getShellStyle() & ~SWT.CLOSE);
		}
        @Override
        protected Control createDialogArea(Composite parent) {
    		getShell().setText(Messages.PreferenceHelper_7);
            Composite composite = new Composite(parent, SWT.NONE);
    		composite.setLayout(new GridLayout());
    		Label label = new Label(composite, SWT.WRAP);
    		label.setLayoutData(new GridData());
    		label.setText(Messages.PreferenceHelper_8 + Messages.PreferenceHelper_9);
    		
    		List<Button> buttons = new ArrayList<Button>();
    		for (int i = 0; i < CleanMode.values().length; i++) {
    			Button b = new Button(composite, SWT.RADIO);
    			b.setLayoutData(new GridData());
    			b.setText(CleanMode.values()[i].getLabel());
    			buttons.add(b);
			}
    		Label separator1 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL) ;
    		separator1.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
    		// Created before the radio listeners so they can enable and tick it; its grid position
    		// follows creation order, below the separator, even though its text and layout are set
    		// after the loop.
    		final Button button = new Button(composite, SWT.CHECK);
    		for (int i = 0; i < CleanMode.values().length; i++) {
    			final Button b1 = buttons.get(i);
    			final int j = i;
    			if(CleanMode.values()[i] == CleanMode.Keep){
    				boolean showPopup = EnvironmentPlugin.getDefault().getPreferenceStore().getBoolean("com.zenriza.environment.preferences.showCleanTechPopup");
    	    		// With the popup flag on, Keep is preselected and mode set to Keep, so
    	    		// pressing OK returns Keep with the flag still on and the next clean asks
    	    		// again.
    	    		if(showPopup){
    	    			b1.setSelection(true);
    	    			button.setEnabled(true);
    	    			mode = CleanMode.Keep;
    	    		}
    			}
    			b1.addSelectionListener(new SelectionAdapter() {

    				@Override
    				public void widgetSelected(SelectionEvent e) {
    					// Radio buttons also fire on deselection, so only the newly selected one
    					// updates mode; Keep turns the flag on and ticks the box, any other mode
    					// turns it off and disables the box.
    					if(((Button)e.widget).getSelection()){
    						mode = CleanMode.values()[j];
    						if(mode == CleanMode.Keep){
    							button.setEnabled(true);
    							button.setSelection(true);
    							EnvironmentPlugin.getDefault().getPreferenceStore().setValue("com.zenriza.environment.preferences.showCleanTechPopup", true);
    						}
    						else{
    							EnvironmentPlugin.getDefault().getPreferenceStore().setValue("com.zenriza.environment.preferences.showCleanTechPopup", false);
    	    					button.setEnabled(false);
    	    					button.setSelection(false);
    	    				}
    					}
    				}
    			});
			}
    		button.setLayoutData(new GridData());
    		button.setText(Messages.PreferenceHelper_10);
    		button.setSelection(EnvironmentPlugin.getDefault().getPreferenceStore().getBoolean("com.zenriza.environment.preferences.showCleanTechPopup"));
    		// Each toggle writes the flag straight to the plugin preference store, before OK is
    		// pressed.
    		button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean state = ((Button)e.widget).getSelection();
					EnvironmentPlugin.getDefault().getPreferenceStore().setValue("com.zenriza.environment.preferences.showCleanTechPopup", state);
				}
			});

    		return composite;
         }
		

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
         createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
	}

}
