package com.zenriza.environment;

import com.zenriza.environment.navigator.resources.PreferenceHelper;
import com.zenriza.ui.custom.out.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

/**
 * 
 * Main Plugin Class
 * 
 */
@SuppressWarnings("restriction")
public class EnvironmentPlugin extends AbstractUIPlugin implements
		BundleActivator {

	private final Logger logger = Logger.getLogger(this.getClass().getName());

	public final static String PLUGIN_ID = "com.zenriza.environment";
	private static EnvironmentPlugin plugin;

	private static HashMap<String, Bundle> initProjectRegistry;	

	public static HashMap<String, Bundle> getInitProjectRegistry() {
		return initProjectRegistry;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		logger.info("Starting Bundle " + PLUGIN_ID);

		super.start(context);
		// Assigned after super.start, so getDefault returns null until the bundle has started and
		// again after stop.
		plugin = this;

		logger.info("Started Bundle " + PLUGIN_ID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		logger.info("Stopping Bundle " + PLUGIN_ID);

		plugin = null;
		super.stop(context);

		logger.info("Stopped Bundle " + PLUGIN_ID);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static EnvironmentPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}

	/**
	 * Initializes the workspace environment: global project, '.tech'
	 * handling and auto build
	 */
	public void initEnv() {

		final UIJob uiJob = new UIJob(Messages.EnvironmentPlugin_5) {

			/**
			 * Conditional handling of Project
			 * 
			 * 
			 */
			public IStatus runInUIThread(IProgressMonitor monitor) {

				// The '.tech' project is handled before the clean build, so a closed or deleted
				// '.tech' is not in the list of projects to build.
				handleWorkspaceS17(monitor);

				// check AutoBuild parameter
				if (!ResourcesPlugin.getWorkspace().isAutoBuilding()) {
					IWorkspaceDescription description = ResourcesPlugin
							.getWorkspace().getDescription();
					// Auto build is switched on only when it is off. The info log and the dialog
					// appear only in that case.
					description.setAutoBuilding(true);
					try {
						ResourcesPlugin.getWorkspace().setDescription(
								description);
					} catch (CoreException e) {
						logger.log(Level.WARNING, "unexpected", e);
					}
					EnvironmentPlugin
							.getDefault()
							.getLog()
							.log(
									new Status(IStatus.INFO, EnvironmentPlugin.PLUGIN_ID, Messages.EnvironmentPlugin_6));
					Shell shell = new Shell(getDisplay());
					MessageDialog
							.openInformation(
									shell,
									Messages.EnvironmentPlugin_7,
									Messages.EnvironmentPlugin_8);
					shell.dispose();
				}
				
				// get all open projects in workspace
				final List<IProject> projects = new ArrayList<IProject>();
				
				// Closed projects are skipped because they cannot be built.
				for (IProject project : ResourcesPlugin.getWorkspace().getRoot()
						.getProjects()) {
					if (project.isOpen()) {
						projects.add(project);
					}
				}

				Job cleanJob = new Job(Messages.EnvironmentPlugin_9) {

					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// Two units per project are reserved, one for each build.
						SubMonitor sub = SubMonitor.convert(monitor,
								Messages.EnvironmentPlugin_10, projects.size()*2);
						// Clean on all Projects
						for (IProject project : projects) {
							logger.fine("Clean build on Project " + project.getName());
							try {
								// Build kinds are not flags: the project is cleaned, then built in full.
								project.build(IncrementalProjectBuilder.CLEAN_BUILD, sub.newChild(1));
								project.build(IncrementalProjectBuilder.FULL_BUILD, sub.newChild(1));
							} catch (CoreException e) {
								logger.log(Level.WARNING, "unexpected", e);
							}
						}
						return Status.OK_STATUS;
					}
				};

				// The workspace root rule keeps the builds from running alongside other
				// workspace-modifying jobs.
				cleanJob.setRule(ResourcesPlugin.getWorkspace().getRoot());
				cleanJob.setUser(true);
				cleanJob.schedule();

				return Status.OK_STATUS;
			}

		};

		// Read before the workspace job is scheduled so prepareToSave can put back the value seen
		// at this point, whatever changes the property in between.
		String baseProp = System
				.getProperty("javax.xml.transform.TransformerFactory");
		WorkspaceJob job = new WorkspaceJob(Messages.EnvironmentPlugin_13) {

			/**
			 * Registers a save participant, initializes the global project and
			 * schedules the UI job for a workspace without clean mode, or when the
			 * '.tech' popup is forced
			 */
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {

				try {
					// restores property "javax.xml.transform.TransformerFactory"
					// before saving
					ISaveParticipant saveParticipant = new ISaveParticipant() {

						public void doneSaving(ISaveContext context) {
						}

						public void prepareToSave(ISaveContext context)
								throws CoreException {
							// set back the property
							
							if (baseProp != null) {
								System
										.setProperty(
												"javax.xml.transform.TransformerFactory",
												baseProp);
							} else {
								System
										.getProperties()
										.remove(
												"javax.xml.transform.TransformerFactory");
							}
						}

						public void rollback(ISaveContext context) {
						}

						public void saving(ISaveContext context)
								throws CoreException {
						}

					};

					// be notified on save for this bundle
					ResourcesPlugin.getWorkspace().addSaveParticipant(
							PLUGIN_ID, saveParticipant);
				} catch (Exception ex) {
					// A failure here is only logged, and the global project is still initialised.
					logger.log(Level.WARNING, "unexpected", ex);
				}

				// Init Global Project
				initGlobal(monitor);

				// Check this is a Workspace for S17FT, or that the user asked to be asked again
				if (isWorkspaceS17() || getPreferenceStore().getBoolean("com.zenriza.environment.preferences.showCleanTechPopup")) {
					uiJob.schedule();
				}

				return Status.OK_STATUS;
			}
		};

		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
		try {
			// Blocks the caller until the workspace job has finished, so the global project and
			// the save participant exist once initEnv returns. The UI job it may schedule runs
			// later on the UI thread.
			job.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared, so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			logger.log(Level.FINE, "interrupted", e);
		}
	}

	/**
	 * Condition for '.tech' to be handled
	 * 
	 * @return true if no clean mode is stored in the preferences
	 */
	private boolean isWorkspaceS17() {
		boolean isWorkspaceS17 = false;

		PreferenceHelper.CleanMode cleanMode = null;
		Preferences prefs = InstanceScope.INSTANCE
				.getNode("com.zenriza.environment.navigator.resources");
		int modeVal = prefs.getInt("cleanMode", -1);
		if (modeVal >= 0) {
			try {
				// The stored int is an ordinal of CleanMode. Reordering the enum constants changes
				// what existing stored preferences mean.
				cleanMode = PreferenceHelper.CleanMode.values()[modeVal];
			} catch (Exception e) {
				logger.log(Level.WARNING, "unexpected", e);
			}
		}

		// True only when no clean mode was ever stored (the default -1 came back). A stored index
		// outside the enum range leaves cleanMode null with modeVal >= 0, which gives false.
		isWorkspaceS17 = cleanMode == null && modeVal == -1;

		return isWorkspaceS17;
	}

	/**
	 * * Handling of .tech Project |-> Is Closed anyway |-> Delete from FS |->
	 * Delete from WS |-> Do Nothing
	 * 
	 * @param monitor
	 *            progress monitor
	 */
	private void handleWorkspaceS17(IProgressMonitor monitor) {
		PreferenceHelper.CleanMode clean = PreferenceHelper.INSTANCE
				.handleClean();
		IProject techProject = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(".tech"); //$NON-NLS-1$
		try {
			if (clean == PreferenceHelper.CleanMode.Close) {
				// Each mode acts only when '.tech' exists. Any other mode, including null, changes
				// nothing.
				if (techProject.exists()) {
					techProject.close(monitor);
				}
			} else if (clean == PreferenceHelper.CleanMode.DeleteFromFileSystem) {
				if (techProject.exists()) {
					// The first argument true also deletes the contents on disk. False in the next
					// branch removes the project from the workspace only.
					techProject.delete(true, true, monitor);
				}
			} else if (clean == PreferenceHelper.CleanMode.DeleteFromWorkspace) {
				if (techProject.exists()) {
					techProject.delete(false, true, monitor);
				}
			}
		} catch (Exception ex) {
			// Any failure is only logged and the UI job carries on to the auto build check.
			logger.log(Level.WARNING, "unexpected", ex);
		}
	}

	/**
	 * Handling of Project Global
	 * 
	 * |-> Initializes the project if it does NOT exist
	 * 
	 * @param monitor
	 *            progress monitor
	 */
	private static void initGlobal(IProgressMonitor monitor) {
		// A new registry is created on every call, replacing any earlier map. It stays null until
		// initEnv has run.
		initProjectRegistry = new HashMap<String, Bundle>();
		// plugin must already be set by start; otherwise this throws a NullPointerException.
		initProjectRegistry.put(".tech", plugin.getBundle());

		IProject globalProj = ResourcesPlugin.getWorkspace().getRoot()
				.getProject("global"); //$NON-NLS-1$
		// Only creates 'global' when it is absent, so repeated calls leave an existing project
		// untouched.
		if (!globalProj.exists()) {
			Util.initEnv(plugin.getBundle(), "global", "*", true, true, true, //$NON-NLS-1$
					monitor);
		}
	}

}
