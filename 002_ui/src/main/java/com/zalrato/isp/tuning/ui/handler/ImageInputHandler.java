/*
 * Opens the image input dialog on each command run, inside a new application-modal shell with
 * dialog trim that is parented on the active window, and returns null.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.ui.view.dialog.ImageInputDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ImageInputHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		ImageInputDialog imageInputDialog = new ImageInputDialog(shell);
		imageInputDialog.open();
		return null;
	}
	

}
