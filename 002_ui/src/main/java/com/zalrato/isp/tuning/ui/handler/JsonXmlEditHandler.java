/*
 * Opens the JSON/XML edit dialog in a new application-modal shell parented on the active window;
 * the same dialog is also opened from the Json/Xml Edit item of the extra tools menu.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.ui.view.dialog.JsonXmlEditDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class JsonXmlEditHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		JsonXmlEditDialog jsonEditDialog = new JsonXmlEditDialog(shell);
		jsonEditDialog.open();
        return null;
	}
}
