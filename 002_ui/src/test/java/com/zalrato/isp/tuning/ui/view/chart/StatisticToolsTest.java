/*
 * Checks what the Extra Tools popup and the AE and AWB tool commands show in a running workbench,
 * against values the test computes itself by querying the device through ClientHolder for AE
 * statistics, AWB gains and the exported settings. Each test starts from the device state
 * PreviewSetup prepares. A self-rescheduling UI timer records and closes any MessageDialog, and
 * the after-each check fails the test if anything was recorded. Tool windows are found by title
 * among shells that were not open when the test began, and every such new shell is disposed at the
 * end.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;
import com.zalrato.isp.tuning.ui.handler.ExtraComponentHandler;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewSetup;

/**
 * The Extra Tools popup (JSON/XML editor, calibration program, AWB and AE tools) and the AE/AWB
 * commands against the device stand-in: the tools read its statistics and settings and draw them.
 */
public class StatisticToolsTest {

    /** A device just switched on, template applied, and its Output set in Preview as before a capture. */
    @BeforeEach
    public void prepare() throws Exception {
        PreviewSetup.freshDeviceWithFullHdOutput();
        warnings.clear();
        // watching must be set before closeWarnings starts, because the timer only reschedules
        // itself while it is true; noWarnings clears it to end the chain.
        watching = true;
        closeWarnings();
    }

    /**
     * Texts of every message box closed during the current test, in the order they appeared.
     */
    private final List<String> warnings = new ArrayList<>();
    private boolean watching;

    /** A tool's warning box is modal and would hold the UI thread: it is recorded, closed, and fails the test. */
    private void closeWarnings() {
        // The timer runs on the UI thread even while a modal dialog spins its own nested event
        // loop, which is how a box that blocks the test code is still reached.
        Display.getCurrent().timerExec(200, () -> {
            for (Shell s : Display.getCurrent().getShells()) {
                if (s.getData() instanceof MessageDialog && !s.isDisposed()) {
                    try {
                        // The text is read from a protected field of IconAndMessageDialog by
                        // reflection; if reflection fails, the exception text is recorded instead,
                        // so the test still fails.
                        Field message = IconAndMessageDialog.class.getDeclaredField("message");
                        message.setAccessible(true);
                        warnings.add(String.valueOf(message.get(s.getData())));
                    } catch (ReflectiveOperationException e) {
                        warnings.add(e.toString());
                    }
                    s.close();
                }
            }
            // Each timerExec fires once, so the check is rescheduled every 200 ms until noWarnings
            // clears watching.
            if (watching) {
                closeWarnings();
            }
        });
    }

    @AfterEach
    public void noWarnings() {
        watching = false;
        // Comparing against an empty list puts the recorded texts in the failure message.
        assertEquals(new ArrayList<String>(), warnings);
    }

    /**
     * Polls every 200 ms for up to 60 s for an undisposed shell with exactly this title that is
     * not in known, and returns null on timeout so that callers can assert on the result.
     */
    private static Shell waitShell(String title, List<Shell> known) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (Shell s : Display.getCurrent().getShells()) {
                if (!s.isDisposed() && title.equals(s.getText()) && !known.contains(s)) {
                    return s;
                }
            }
            UiTestUtil.spin(200);
        }
        return null;
    }

    /**
     * Disposes rather than closes, so no Close listener on a tool window can keep it open.
     */
    private static void closeNewShells(List<Shell> before) {
        for (Shell s : Display.getCurrent().getShells()) {
            if (!before.contains(s) && !s.isDisposed()) {
                s.dispose();
            }
        }
    }

    /**
     * Asks the device for AE statistics; value.current.data must hold 32 x 32 blocks of 4 values
     * each, 4096 in all, which the tests read per block k at 4k, 4k+1, 4k+2 and 4k+3.
     */
    private static double[] statistics() {
        String reply = ClientHolder.getInstance().sendSyncRequest("{\"category\":\"AE\",\"key\":\"statistics\"}");
        JSONArray data = JSONUtil.parseObj(reply).getJSONObject("value").getJSONObject("current").getJSONArray("data");
        assertEquals(32 * 32 * 4, data.size());
        return data.toList(Double.class).stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * The channel combo takes no typed text. A click on the tool's image picks the block under the
     * pointer: the bottom right corner is block (31, 31); in the window resized to half, the
     * middle picks the block the middle picked before, and a second click there clears it.
     */
    private static void typeAndClick(Shell tool, List<Shell> before) {
        // The first combo keeps showing R after X is set, so text that is not one of its entries
        // is not taken.
        Combo channel = UiTestUtil.all(tool, Combo.class).get(0);
        channel.setText("X");
        assertEquals("R", channel.getText());
        // The image window is the new shell whose title ends in newImg.png; get() throws if the
        // tool opened none.
        Shell image = Arrays.stream(Display.getCurrent().getShells())
                .filter(s -> !before.contains(s) && !s.isDisposed() && s.getText().endsWith("newImg.png")).findFirst().get();
        Table table = UiTestUtil.all(tool, Table.class).get(0);
        Rectangle size = image.getBounds();
        click(image, size.width - 1, size.height - 1);
        // Column 1 of row 5 is filled while a block is picked and empty when none is.
        assertNotEquals("", table.getItem(5).getText(1), "bottom right block selected");
        // 33/64 of the side is 16.5 of 32 blocks, the middle of block 16 rather than the edge
        // between blocks 15 and 16. For a 640-pixel side that is 330, and after halving it is 165,
        // still the same block.
        click(image, size.width * 33 / 64, size.height * 33 / 64);
        image.setSize(size.width / 2, size.height / 2);
        // Lets the resize and relayout run before the new bounds are read.
        UiTestUtil.spin(300);
        size = image.getBounds();
        click(image, size.width * 33 / 64, size.height * 33 / 64);
        assertEquals("", table.getItem(5).getText(1), "the middle block again, so unselected");
    }

    private static void click(Shell image, int x, int y) {
        // Sends a MouseDown with button 0 to the image shell's first child, which must be a
        // Canvas.
        ChartTestUtil.mouse((Canvas) image.getChildren()[0], SWT.MouseDown, x, y, 0);
    }

    @Test
    public void extraToolsMenuRunsEachOfItsFourItems() throws Exception {
        Display display = Display.getCurrent();
        // Snapshot of the open shells, so that windows opened by the tools can be told apart from
        // existing ones.
        List<Shell> before = new ArrayList<>(Arrays.asList(display.getShells()));
        Menu[] shown = new Menu[1];
        // A display filter sees the Show event of every widget; the lambda keeps the last Menu
        // shown and leaves the slot unchanged for anything else. An array is used so that the
        // lambda can write to it.
        Listener grab = e -> shown[0] = e.widget instanceof Menu ? (Menu) e.widget : shown[0];
        display.addFilter(SWT.Show, grab);
        new ExtraComponentHandler().execute(null);
        UiTestUtil.spin(500);
        // The filter is removed once the popup is up, so later menus cannot replace the one
        // captured.
        display.removeFilter(SWT.Show, grab);
        assertNotNull(shown[0], "the popup menu was shown");
        MenuItem[] items = shown[0].getItems();
        assertArrayEquals(new String[] { "Json/Xml Edit", "Calibration Tool", "AWB Tool", "AE Tool" },
                Arrays.stream(items).map(MenuItem::getText).toArray());
        shown[0].setVisible(false);

        // The editor dialog is modal: it is closed from inside its own event loop.
        boolean[] editorSeen = new boolean[1];
        // The timer is scheduled before the selection because notifying item 0 blocks inside the
        // modal editor's event loop. The timer closes the editor from within that loop after 1.5
        // s, so the assertion runs only after it has closed. The dialog title is Json/XML Edit,
        // not the menu text Json/Xml Edit.
        display.timerExec(1500, () -> {
            for (Shell s : display.getShells()) {
                if ("Json/XML Edit".equals(s.getText())) {
                    editorSeen[0] = true;
                    s.close();
                }
            }
        });
        items[0].notifyListeners(SWT.Selection, new Event());
        assertTrue(editorSeen[0], "JSON/XML editor opened");

        // started from the working directory target/eclipse as ../cmdtools/extra/calibration/...
        File log = new File("../cmdtools/extra/calibration/calibration-started.log");
        // The log's length is taken before the start, and it is then polled up to 50 times 100 ms,
        // 5 s in all, until it grows.
        long logged = log.length();
        items[1].notifyListeners(SWT.Selection, new Event());
        for (int i = 0; i < 50 && log.length() == logged; i++) {
            UiTestUtil.spin(100);
        }
        assertTrue(log.length() > logged, "the calibration program was started");

        items[2].notifyListeners(SWT.Selection, new Event());
        Shell awb = waitShell("AWB Tool", before);
        assertNotNull(awb, "AWB tool shown");
        items[3].notifyListeners(SWT.Selection, new Event());
        Shell ae = waitShell("AE Tool", before);
        assertNotNull(ae, "AE tool shown");
        // Gives both tools time to draw, then hides every new window except the AWB tool before
        // its graphs are counted.
        UiTestUtil.spin(1000);
        for (Shell s : display.getShells()) {
            if (!before.contains(s) && !s.isDisposed() && s != awb) {
                s.setVisible(false);
            }
        }
        assertEquals(1, ChartTestUtil.graphs(awb).size());
        closeNewShells(before);
    }

    @Test
    public void aeAndAwbCommandsComputeFromTheStandInStatistics() throws Exception {
        List<Shell> before = new ArrayList<>(Arrays.asList(Display.getCurrent().getShells()));
        // The AE and AWB tools are opened here by command id through the handler service rather
        // than from the popup.
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        handlers.executeCommand("com.zalrato.isp.tuning.ui.command.aeTool", null);
        Shell ae = waitShell("AE Tool", before);
        assertNotNull(ae, "AE tool shown");
        UiTestUtil.spin(1000);
        // Statistics are read after the tool opened, for the same 1024 blocks it shows.
        double[] data = statistics();
        double[] sum = new double[3];
        // Per block, channel 0 is summed, then the mean of channels 1 and 2, then channel 3.
        for (int k = 0; k < 1024; k++) {
            sum[0] += data[4 * k];
            sum[1] += (data[4 * k + 1] + data[4 * k + 2]) / 2.0;
            sum[2] += data[4 * k + 3];
        }
        // The table is the first child of the shell's first composite. Row 0 is Global and rows 1
        // to 3 show each global mean cut to an int, for example a sum of 103116.8 gives 100.7 and
        // so the text 100.
        Table table = (Table) ((org.eclipse.swt.widgets.Composite) ae.getChildren()[0]).getChildren()[0];
        assertEquals("Global", table.getItem(0).getText(0));
        for (int c = 0; c < 3; c++) {
            assertEquals(String.valueOf((int) (sum[c] / 1024)), table.getItem(1 + c).getText(1), "global mean " + c);
        }
        typeAndClick(ae, before);
        closeNewShells(before);

        handlers.executeCommand("com.zalrato.isp.tuning.ui.command.awbTool", null);
        Shell awb = waitShell("AWB Tool", before);
        assertNotNull(awb, "AWB tool shown");
        UiTestUtil.spin(1000);
        IXYGraph graph = (IXYGraph) ChartTestUtil.graphs(awb).get(0)[1];
        // white points: blocks whose gain-corrected G/R and G/B both lie in [1, 4)
        String gainReply = ClientHolder.getInstance().sendSyncRequest("[{\"category\":\"AWB\",\"key\":\"gain\"}]");
        JSONArray gain = JSONUtil.parseArray(gainReply).getJSONObject(0).getJSONObject("value").getJSONArray("current");
        int candidates = 0;
        for (int k = 0; k < 1024; k++) {
            double r = data[4 * k] / gain.getDouble(0), b = data[4 * k + 3] / gain.getDouble(3);
            double g = 0.5 * (data[4 * k + 1] / gain.getDouble(1) + data[4 * k + 2] / gain.getDouble(2));
            // A channel at or below 1e-5 gives a ratio of 0 and so never counts. For r = 50 and g
            // = 100, rg = 2 is inside [1, 4); g = r gives 1, which counts, and rg = 4 does not.
            double rg = r > 1e-5f ? g / r : 0, bg = b > 1e-5f ? g / b : 0;
            candidates += rg >= 1 && rg < 4 && bg >= 1 && bg < 4 ? 1 : 0;
        }
        // illuminants from the exported settings, and the straight-line fit through them
        String settings = ClientHolder.getInstance().sendSyncRequest("{\"category\":\"ST\",\"key\":\"Setting\",\"type\":\"file\"}");
        String b64 = JSONUtil.parseObj(settings).getJSONObject("value").getJSONArray("current").getStr(0);
        JSONObject doc = JSONUtil.parseObj(new String(Base64.getDecoder().decode(b64.replaceFirst("data:text/json;base64,", ""))));
        JSONArray illum = JSONUtil.parseArray(JSONUtil.parseObj(JSONUtil.parseObj(doc.getStr("sensor")).getStr("AWB")).getStr("illumination"));
        // Least-squares line through the points (manualWB[0], manualWB[3]) of each illuminant. For
        // (1, 2) and (2, 3): n = 2, sx = 3, sy = 5, sxx = 5, sxy = 8, so slope = (16 - 15) / (10 -
        // 9) = 1 and icpt = (5 - 3) / 2 = 1.
        double n = illum.size(), sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            JSONArray wb = JSONUtil.parseArray(illum.getJSONObject(i).getStr("manualWB"));
            double x = wb.getDouble(0), y = wb.getDouble(3);
            sx += x; sy += y; sxx += x * x; sxy += x * y;
        }
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx), icpt = (sy - slope * sx) / n;
        int whitePoints = 0;
        // Traces are told apart by name: illuProfiles has one point per illuminant, inner and
        // outer together hold the plotted white points, and pGain1 has 161 samples whose sample 50
        // is at x = 1.30 on the fitted line, within 1e-3.
        for (Trace t : ChartTestUtil.traces(graph)) {
            int size = t.getDataProvider().getSize();
            if (t.getName().equals("illuProfiles")) {
                assertEquals((int) n, size);
            } else if (t.getName().equals("inner") || t.getName().equals("outer")) {
                whitePoints += size;
            } else if (t.getName().equals("pGain1")) {
                assertEquals(161, size);
                double x = t.getDataProvider().getSample(50).getXValue();
                assertEquals(1.30, x, 1e-9);
                assertEquals(slope * x + icpt, t.getDataProvider().getSample(50).getYValue(), 1e-3);
            }
        }
        // Without at least one candidate, the count comparison below would pass with nothing
        // plotted.
        assertTrue(candidates > 0);
        assertEquals(candidates, whitePoints, "every candidate block plotted as inner or outer");
        // The same combo and block-click checks are run on the AWB tool.
        typeAndClick(awb, before);
        closeNewShells(before);
    }
}
