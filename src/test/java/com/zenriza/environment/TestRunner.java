/*
 * Startup hook that turns the started workbench into a test process. A background thread waits for
 * the plug-in's init and for idle jobs, then loads the test classes through this bundle. It runs
 * them with the Jupiter engine alone and reports through two listeners: one prints a line per
 * test, the other builds the summary.
 */
package com.zenriza.environment;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this fragment with JUnit 5 once the workbench has started and the
 * plug-in has set up the workspace, prints "N passed, N failed" and ends the workbench's process.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		// A separate thread keeps the waits and UI.sync calls off the UI thread, which has to stay
		// free to run them.
		new Thread(this::run, "tests").start(); //$NON-NLS-1$
	}

	private void run() {
		// Starts at 1 so that a throwable before the summary ends the process with exit code 1.
		long failed = 1;
		try {
			UI.waitFor(() -> EnvironmentPlugin.getInitProjectRegistry() != null, "initEnv at start"); //$NON-NLS-1$
			UI.waitForJobs();
			// The bundle's class loader becomes the context loader so JUnit's reflective lookups
			// see this fragment's classes.
			Thread.currentThread().setContextClassLoader(TestRunner.class.getClassLoader());
			Bundle host = FrameworkUtil.getBundle(TestRunner.class);
			List<DiscoverySelector> selectors = new ArrayList<>();
			for (URL u : Collections.list(host.findEntries("/", "*Test.class", true))) { //$NON-NLS-1$ //$NON-NLS-2$
				// For example, /com/zenriza/environment/ParseGenTagTest.class becomes
				// com.zenriza.environment.ParseGenTagTest.
				String name = u.getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
				selectors.add(DiscoverySelectors.selectClass(host.loadClass(name)));
			}
			SummaryGeneratingListener summary = new SummaryGeneratingListener();
			TestExecutionListener progress = new TestExecutionListener() {
				@Override
				public void executionFinished(TestIdentifier id, TestExecutionResult result) {
					if (id.isTest()) {
						System.out.println(result.getStatus() + " " + id.getLegacyReportingName()); //$NON-NLS-1$
					}
				}
			};
			// Engine auto-registration is off, so only the Jupiter engine given here runs the
			// selected classes.
			LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
					.addTestEngines(new JupiterTestEngine()).build())
					.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), summary, progress);
			TestExecutionSummary s = summary.getSummary();
			// Each failure is printed with at most 30 stack trace lines.
			s.printFailuresTo(new PrintWriter(System.out), 30);
			failed = s.getTotalFailureCount();
			System.out.println(s.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.flush();
		// The exit status is 0 only when the summary counted no failures.
		System.exit(failed == 0 ? 0 : 1);
	}
}
