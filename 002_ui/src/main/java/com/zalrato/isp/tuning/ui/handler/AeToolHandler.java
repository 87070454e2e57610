/*
 * Opens the AE statistics window only when the OpenCV Java native library loads and a server
 * connection exists; if either fails, a dialog is shown and nothing opens.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.view.chart.AeStatistic;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * the AE tool.
 *
 */
public class AeToolHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            // The library is loaded before the connection check, so a missing native library is
            // reported even when no server is connected.
            System.loadLibrary("opencv_java460");
        } catch (UnsatisfiedLinkError e) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Load Library Failed! " + e.getMessage());
            return null;
        }

        boolean isConnected = DialogSettingManager.getInstance().getIsConnected();

        if (!isConnected) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warrning", "Please Connect With Server!");
            return null;
        } else {
            // The window object is not kept, and execute returns null on every path.
            new AeStatistic();
            return null;
        }
    }
}
