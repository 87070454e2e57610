/*
 * Opens the register editing dialog in a new application-modal child shell of the active shell;
 * the handler returns null.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.ui.view.dialog.EditRegisterDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Edit Register operations
 */
public class EditRegisterHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // DIALOG_TRIM gives the shell a title bar and border, and APPLICATION_MODAL keeps input
        // away from the application's other windows.
        Shell shell = new Shell(Display.getCurrent().getActiveShell(),
                SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        EditRegisterDialog dialog = new EditRegisterDialog(shell);
        dialog.open();
        return null;
    }

}
