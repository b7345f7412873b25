/*
 * Preference page with two checkboxes bound to the plugin's preference store: the clean-tech popup
 * setting first, then advanced developer mode under a separator and a label.
 * FieldEditorPreferencePage loads each added field editor from the store, writes it back on OK and
 * resets it to EnvironmentPreferenceInitializer's defaults on Restore Defaults.
 */
package com.zenriza.environment.preferences;

import com.zenriza.environment.EnvironmentPlugin;
import com.zenriza.environment.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EnvironmentPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public EnvironmentPreferencePage() {
		// GRID style lays the field editors out in a grid, and the separator and label below span
		// its columns.
		super(GRID);
		// Set the preference store for the preference page.
		setPreferenceStore(EnvironmentPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.EnvironmentPreferencePage_0);
	}

	/**
	 * Nothing is needed from the workbench, because the constructor already sets the store.
	 */
	public void init(IWorkbench workbench) {}

	@Override
	protected void createFieldEditors() {
			addField(new BooleanFieldEditor(
					EnvironmentPreferenceInitializer.P_TECH_CLEAN_SHOW_POPUP,
					Messages.EnvironmentPreferencePage_1,
					getFieldEditorParent()));

			// The separator and label are plain widgets, not field editors, so nothing is stored
			// for them. They span two columns so that they stretch across the grid.
			Label separator = new Label(getFieldEditorParent(), SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			
			Label label = new Label(getFieldEditorParent(), SWT.NONE);
			label.setText(Messages.EnvironmentPreferencePage_2);
			label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			
			BooleanFieldEditor advancedDevModeBoolFieldEditor = new BooleanFieldEditor(
					EnvironmentPreferenceInitializer.P_ADVANCED_DEVELOPER_MODE,
					Messages.EnvironmentPreferencePage_3,
					getFieldEditorParent());
			
			addField(advancedDevModeBoolFieldEditor);
	}

}
