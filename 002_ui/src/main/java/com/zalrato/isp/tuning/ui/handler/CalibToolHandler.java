/*
 * Starts the external calibration tool suite as a separate process and returns without waiting for
 * it.
 */
package com.zalrato.isp.tuning.ui.handler;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * the camera calibration tool.
 *
 */
public class CalibToolHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        try {
            // The relative path resolves against the process working directory, and a launch
            // failure is only printed.
            Runtime.getRuntime().exec("../cmdtools/extra/calibration/CalibrationToolSuite.exe");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
