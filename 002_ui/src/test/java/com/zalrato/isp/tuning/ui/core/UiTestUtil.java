package com.zalrato.isp.tuning.ui.core;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * Helpers for tests that run on the UI thread.
 */
public final class UiTestUtil {
    private UiTestUtil() {
    }

    /**
     * Runs the event loop for the given time, so queued asyncExec work gets done.
     */
    public static void spin(long millis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * Runs the event loop until the condition holds or millis have passed; the caller then asserts
     * what it waited for.
     */
    public static void spinUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            spin(50);
        }
    }
}
