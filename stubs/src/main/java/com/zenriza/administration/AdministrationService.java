/*
 * Stand-in for the administration bundle's service (not served by any registry): keeps the current
 * role of the user and tells its listeners when it changes.
 */
package com.zenriza.administration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdministrationService {

	/** The role of the user when the workbench starts. */
	public static final String DEFAULT_ROLE = "designer"; //$NON-NLS-1$

	private final List<AdministrationListener> listeners = new CopyOnWriteArrayList<>();

	private volatile String role = DEFAULT_ROLE;

	public void addListener(AdministrationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AdministrationListener listener) {
		listeners.remove(listener);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
		for (AdministrationListener l : listeners) {
			l.handleRoleChanged();
		}
	}
}
