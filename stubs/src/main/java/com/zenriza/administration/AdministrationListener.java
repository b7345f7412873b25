/*
 * Stand-in for the administration bundle's listener (not served by any registry).
 */
package com.zenriza.administration;

public interface AdministrationListener {

	void handleRoleChanged();
}
