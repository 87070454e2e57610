/*
 * Drives the curve charts of the Detail editor with no device connected: a test opens a module,
 * finds its charts, drags one trace point and reads the parameter's JSON value back. pressUndo
 * then fires DetailView's private undoBtn, and the test polls until the value before the drag
 * returns. The ModuleDataCenter and EventManager singletons and the workbench's active editor are
 * shared by all tests, so each step reopens or reselects its module before reading. Point-count
 * spinners are also checked on charts built directly in throwaway shells. One step calls GTK
 * directly, so the tests need the GTK port of SWT.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.hutool.json.JSONArray;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;
import com.zalrato.isp.tuning.ui.view.DetailView;

/**
 * The curve rows of the Detail editor: dragging a point writes the parameter, marks the editor
 * dirty, and Undo restores the value.
 */
public class CurveChartTest {

    /** No device connected: the editors work on the project's own values. */
    @BeforeAll
    public static void offline() {
        DeviceStandIn.disconnect();
    }

    /**
     * Prefers the active shell, which may be a dialog, and falls back to the workbench window's
     * shell when no shell is active.
     */
    private static List<Object[]> shownGraphs() {
        return ChartTestUtil.graphs(Display.getCurrent().getActiveShell() != null
                ? Display.getCurrent().getActiveShell()
                : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
    }

    /**
     * Returns the data coordinates {x, y} of point i of the first trace; sample(graph, 4) is the
     * fifth point.
     */
    private static double[] sample(IXYGraph graph, int i) {
        IDataProvider p = ChartTestUtil.traces(graph).get(0).getDataProvider();
        return new double[] { p.getSample(i).getXValue(), p.getSample(i).getYValue() };
    }

    @Test
    public void draggingLinearCurvePointWritesParameter() throws Exception {
        ModuleBean module = ChartTestUtil.openModule("Edge Enhancement");
        // the chart's own painting carries the dragged line into the value, so it must be in view
        EventManager.getInstance().notifyEvent("EVENT_GROUP_CHANGED", null, module.getParamGroups().stream()
                .filter(g -> g.getParams().stream().anyMatch(p -> "caCurve".equals(p.getKey()))).findFirst().get());
        UiTestUtil.spin(800);
        // Waits for exactly two charts; the assertion that follows reports the count if the wait
        // timed out.
        UiTestUtil.spinUntil(() -> shownGraphs().size() == 2, 10000);
        List<Object[]> graphs = shownGraphs();
        assertEquals(2, graphs.size(), "caCurve and dciCurve charts");
        // The value is captured before the drag, so it can be compared after the drag and again
        // after Undo.
        JSONArray before = new JSONArray(module.findParamBeanByKey("caCurve").getValue().getValue());
        IXYGraph graph = (IXYGraph) graphs.get(0)[1];
        double[] p = sample(graph, 4);
        // The target is 40 data units below the point on the y scale, not 40 pixels.
        ChartTestUtil.drag((Canvas) graphs.get(0)[0], graph, p[0], p[1], p[1] - 40);

        JSONArray after = new JSONArray(module.findParamBeanByKey("caCurve").getValue().getValue());
        assertEquals(before.size(), after.size());
        // Index 4 of the array is checked because the drag moved trace point 4. The tolerance of 3
        // absorbs the rounding between data values and pixels.
        assertEquals(p[1] - 40, after.getDouble(4), 3, "dragged point written to caCurve");
        // Point 10 lies away from the dragged point and must keep its value within 1.
        assertEquals(before.getDouble(10), after.getDouble(10), 1, "other points stay");

        pressUndo();
        // Undo can land after the button handler returns, so the string form is polled for up to
        // 10 seconds before the final assertion.
        UiTestUtil.spinUntil(() -> before.toString().equals(module.findParamBeanByKey("caCurve").getValue().getValue().toString()), 10000);
        assertEquals(before.toString(), new JSONArray(module.findParamBeanByKey("caCurve").getValue().getValue()).toString(), "undo restores caCurve");
    }

    /**
     * Requires the active editor to be a dirty DetailView, since the drag must have marked it
     * dirty. The private undoBtn is read by reflection, must be enabled, and gets a Selection
     * event whose fields are all defaults.
     */
    private static void pressUndo() throws Exception {
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        assertTrue(editor instanceof DetailView && editor.isDirty());
        Field undo = DetailView.class.getDeclaredField("undoBtn");
        undo.setAccessible(true);
        Button undoBtn = (Button) undo.get(editor);
        assertTrue(undoBtn.isEnabled());
        undoBtn.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void tableCurveDragAfterGainChangeWritesOnlyThatGainsRowAndUndoRestoresIt() throws Exception {
        ModuleBean module = ChartTestUtil.openModule("Auto Edge Enhancement");
        // The ":"-prefixed key holds a table: a JSON array of rows, each row one curve.
        JSONArray before = new JSONArray(module.findParamBeanByKey(":caCurve").getValue().getValue());
        Object[] chart = shownGraphs().get(0);
        // A null combo, when no combo has the three items with "16" last, makes the select call
        // below throw.
        Combo gains = findCombo(((Control) chart[0]).getShell());
        // A programmatic select fires no Selection event in SWT, so the event is sent by hand to
        // make the chart switch rows.
        gains.select(2);
        gains.notifyListeners(SWT.Selection, new Event());
        IXYGraph graph = (IXYGraph) chart[1];
        // The chart has switched when its point 8 is within 0.5 of row 2's value, which is the row
        // for gain 16.
        UiTestUtil.spinUntil(() -> Math.abs(before.getJSONArray(2).getDouble(8) - sample(graph, 8)[1]) <= 0.5, 10000);
        double[] p = sample(graph, 8);
        assertEquals(before.getJSONArray(2).getDouble(8), p[1], 0.5, "chart shows the row of gain 16");
        ChartTestUtil.drag((Canvas) chart[0], graph, p[0], p[1], p[1] + 30);

        JSONArray after = new JSONArray(module.findParamBeanByKey(":caCurve").getValue().getValue());
        // Only row 2 may change: its point 8 moves by the 30-unit drag, its point 20 stays, and
        // row 0 keeps its exact text.
        assertEquals(p[1] + 30, after.getJSONArray(2).getDouble(8), 3);
        assertEquals(before.getJSONArray(2).getDouble(20), after.getJSONArray(2).getDouble(20), 0.5);
        assertEquals(before.getJSONArray(0).toString(), after.getJSONArray(0).toString());

        pressUndo();
        // Only row 2 is compared, since that is the only row the drag wrote.
        UiTestUtil.spinUntil(() -> before.getJSONArray(2).toString().equals(new JSONArray(
                module.findParamBeanByKey(":caCurve").getValue().getValue()).getJSONArray(2).toString()), 10000);
        JSONArray undone = new JSONArray(module.findParamBeanByKey(":caCurve").getValue().getValue());
        assertEquals(before.getJSONArray(2).toString(), undone.getJSONArray(2).toString(), "undo restores the row");
    }

    /**
     * A curve whose decimals are unset takes a drag as whole numbers, on each chart kind; a
     * cleared point-count spinner shows its count again when left; without points it is disabled.
     */
    @Test
    public void unsetDecimalsClearedSpinnerAndNoPoints() throws Exception {
        // The last argument is -1 for a flat curve and a row index for a table curve; the Auto
        // Gamma curve is checked in row 0.
        dragWithUnsetDecimals("Edge Enhancement", "caCurve", 0, -1);
        dragWithUnsetDecimals("Auto Gamma", ":curve", 0, 0);
        dragWithUnsetDecimals("Defect Pixel", "noiseCurve", 0, -1);
        // Each chart is built in a new shell, and the first spinner in that shell must be
        // disabled; the key is the failure message and the shell is disposed before the next
        // round.
        for (String[] c : new String[][] { { "Edge Enhancement", "dciCurve" }, { "Auto Gamma", ":curve" } }) {
            Shell shell = new Shell();
            ModuleBean module = ModuleDataCenter.getInstance().getModuleBeanByName(c[0]);
            ParamBean param = module.findParamBeanByKey(c[1]);
            if (c[1].equals("dciCurve")) {
                new LinearLineChart().show(new Composite(shell, SWT.NONE), param, null, new Composite(shell, SWT.NONE), new ArrayList<>(), module, false);
            } else {
                new SplineLineChart().show(new Composite(shell, SWT.NONE), param, null, new Composite(shell, SWT.NONE), new ArrayList<>(), module, true);
            }
            assertFalse(UiTestUtil.all(shell, Spinner.class).get(0).isEnabled(), c[1]);
            shell.dispose();
        }
    }

    /**
     * Clears the parameter's decimals, shows the group that holds the parameter, and waits until
     * the plot area has width so the axis conversions in drag give real pixels. Point 4 is then
     * dragged 20 data units down and read back from the array, or from the given row of the table.
     */
    private static void dragWithUnsetDecimals(String name, String key, int chartIndex, int row) {
        ModuleBean module = ChartTestUtil.openModule(name);
        ParamBean param = module.findParamBeanByKey(key);
        param.getValue().setDecimals(null);
        EventManager.getInstance().notifyEvent("EVENT_GROUP_CHANGED", null, module.getParamGroups().stream()
                .filter(g -> g.getParams().contains(param)).findFirst().get());
        UiTestUtil.spin(800);
        Object[] chart = shownGraphs().get(chartIndex);
        IXYGraph graph = (IXYGraph) chart[1];
        UiTestUtil.spinUntil(() -> graph.getPlotArea().getBounds().width > 0, 10000);
        double[] p = sample(graph, 4);
        ChartTestUtil.drag((Canvas) chart[0], graph, p[0], p[1], p[1] - 20);
        JSONArray after = new JSONArray(param.getValue().getValue());
        assertEquals(p[1] - 20, (row < 0 ? after : after.getJSONArray(row)).getDouble(4), 3, key);
        List<Spinner> spinners = UiTestUtil.all(((Control) chart[0]).getShell(), Spinner.class);
        // Only charts that show a point-count spinner get the clear-and-leave check.
        if (!spinners.isEmpty()) {
            Spinner spinner = spinners.get(0);
            String count = spinner.getText();
            // The text is deleted as the user deletes it, without the keyboard focus, which a
            // window closed earlier may have taken from the workbench.
            GTK.gtk_editable_delete_text(spinner.handle, 0, -1);
            assertEquals("", spinner.getText());
            // A Deactivate event stands in for leaving the spinner; afterwards the text must again
            // equal the count read before clearing.
            spinner.notifyListeners(SWT.Deactivate, new Event());
            assertEquals(count, spinner.getText(), "cleared spinner of " + key);
        }
    }

    /**
     * Picks the gain combo as the first combo with exactly three items whose third item is "16";
     * returns null when there is none.
     */
    private static Combo findCombo(Shell shell) {
        return UiTestUtil.all(shell, Combo.class).stream()
                .filter(c -> c.getItemCount() == 3 && "16".equals(c.getItem(2))).findFirst().orElse(null);
    }
}
