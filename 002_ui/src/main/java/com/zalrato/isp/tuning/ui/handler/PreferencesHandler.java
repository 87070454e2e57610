/*
 * Opens the preferences dialog whenever the command runs, in a new shell that is application-modal
 * with dialog trim and whose parent is the active window, then returns null as the handler result.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.ui.view.dialog.PreferencesDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class PreferencesHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		PreferencesDialog preferencesDialog = new PreferencesDialog(shell);
		preferencesDialog.open();
		return null;
	}

}
