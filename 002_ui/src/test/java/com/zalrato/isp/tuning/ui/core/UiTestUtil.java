package com.zalrato.isp.tuning.ui.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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

    /**
     * The controls of the type below root, depth first in child order.
     */
    public static <T extends Control> List<T> all(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(all((Composite) child, type));
            }
        }
        return found;
    }
}
