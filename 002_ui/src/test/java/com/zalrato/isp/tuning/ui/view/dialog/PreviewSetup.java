package com.zalrato.isp.tuning.ui.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * What a user does in Live Preview before a capture, a batch job or the AE/AWB tools: chooses the
 * Output format, types the size, sets the stream box and presses OK, which writes Output, Tile,
 * Sensor (with its mode) and Input to the device.
 */
public final class PreviewSetup {
    private PreviewSetup() {
    }

    /**
     * A device just switched on, the first template applied, and the Output set in Preview to the
     * 1920x1080 YUV422 semi-planar frame that the batch jobs and the AE/AWB tools convert.
     */
    public static void freshDeviceWithFullHdOutput() throws Exception {
        DeviceStandIn.restart("HTTP");
        ModuleDataCenter center = ModuleDataCenter.getInstance();
        center.changeToTemplate(center.getTemplateBeans().get(0));
        output("YUV422 Semi-Planar", 1920, 1080, false);
    }

    public static void output(String format, int width, int height, boolean stream) {
        Display display = Display.getCurrent();
        PreviewDialog dialog = new PreviewDialog(display.getActiveShell() != null ? display.getActiveShell()
                : org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        dialog.setBlockOnOpen(false);
        dialog.open();
        for (Combo combo : UiTestUtil.all(dialog.getShell(), Combo.class)) {
            int i = combo.indexOf(format);
            if (i >= 0) {
                combo.select(i);
                combo.notifyListeners(SWT.Selection, new Event());
            }
        }
        Text w = field(dialog, "outputWidthInput");
        Text h = field(dialog, "outputHeightInput");
        w.setText("" + width);
        w.notifyListeners(SWT.Deactivate, new Event());
        h.setText("" + height);
        h.notifyListeners(SWT.Deactivate, new Event());
        for (Button b : UiTestUtil.all(dialog.getShell(), Button.class)) {
            if ((b.getStyle() & SWT.CHECK) != 0 && b.getSelection() != stream) {
                b.setSelection(stream);
                b.notifyListeners(SWT.Selection, new Event());
            }
        }
        UiTestUtil.all(dialog.getShell(), Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get()
                .notifyListeners(SWT.Selection, new Event());
        long end = System.currentTimeMillis() + 10000;
        while (dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            assertTrue(System.currentTimeMillis() < end, "Preview closed on OK");
            UiTestUtil.spin(50);
        }
        assertEquals(format, PreviewDialog.getFormat());
        assertEquals(width + "x" + height, PreviewDialog.getWidth() + "x" + PreviewDialog.getHeight());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
