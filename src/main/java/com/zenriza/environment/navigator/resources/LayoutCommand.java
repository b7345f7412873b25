package com.zenriza.environment.navigator.resources;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class LayoutCommand extends AbstractHandler implements IElementUpdater {
	/**
	 * Holds the last toggle value applied, so that updateElement can keep menu and toolbar check
	 * marks in sync.
	 */
	private Boolean toggled = null;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();
		Boolean curVal = (Boolean) command.getState("org.eclipse.ui.commands.toggleState").getValue(); //$NON-NLS-1$
		// When the command is triggered by a UI event and its toggle is already on, the state is
		// not toggled and stays true. Any other call flips the state.
		if (event.getTrigger() != null && curVal) {
			this.toggled = Boolean.TRUE;
		} else {
			boolean oldValue = HandlerUtil.toggleCommandState(command);
			this.toggled = !oldValue;
		}

		ICommandService service = HandlerUtil.getActiveWorkbenchWindowChecked(event)
				.getService(ICommandService.class);
		service.refreshElements(event.getCommand()
				.getId(), null);

		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		if (toggled != null) {
			element.setChecked(this.toggled);
		}
	}

}
