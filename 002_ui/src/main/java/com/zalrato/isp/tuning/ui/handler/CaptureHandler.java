/*
 * Opens the capture dialog in a new application-modal child shell of the active shell.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.ui.view.dialog.CaptureDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the capture dialog.
 */
public class CaptureHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open.
        Shell shell = new Shell(Display.getCurrent().getActiveShell(),
                SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        CaptureDialog dialog = new CaptureDialog(shell);
        dialog.open();
        return null;
    }

}
