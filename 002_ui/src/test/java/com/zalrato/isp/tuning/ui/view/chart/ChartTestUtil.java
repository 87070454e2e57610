/*
 * Finds the Nebula XY graphs drawn on SWT canvases and drives them with synthetic mouse events, so
 * tests can edit chart points as a user would. openModule applies the first template, makes the
 * named module current, maximizes the Detail editor and spins the event loop until that editor
 * shows the module and at least one graph exists. graphs walks the widget tree and returns
 * [canvas, graph] pairs; callers read points from traces and hand the pair to drag. drag turns
 * data values into pixels through the graph's primary axes, so the graph must already be laid out.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.ui.core.UIPlugin;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;

/**
 * Test helpers: open a module in the Detail editor, find the charts drawn on canvases, drag with
 * the mouse as a user does.
 */
final class ChartTestUtil {
    private ChartTestUtil() {
    }

    /** Applies the shipped template, makes the module current and shows it in the Detail editor. */
    static ModuleBean openModule(String name) {
        ModuleDataCenter center = ModuleDataCenter.getInstance();
        // The template switch comes before the lookup, so the bean returned is the one the data
        // center holds after the switch.
        center.changeToTemplate(center.getTemplateBeans().get(0));
        ModuleBean module = center.getModuleBeanByName(name);
        center.changeCurrentModule(module);
        UIPlugin.getInstance().showDetailEditor();
        EventManager.getInstance().notifyEvent("EVENT_MODULE_CHANGED", null, module);
        org.eclipse.ui.IWorkbenchPage page = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Maximizing gives the editor the whole window, so the charts have room to lay out before
        // pixel positions are read from their axes.
        page.setPartState(page.getReference(page.getActiveEditor()), org.eclipse.ui.IWorkbenchPage.STATE_MAXIMIZED);
        // A fixed wait comes first, then the poll waits up to 10 seconds for both the editor title
        // to equal the module name and a graph to appear anywhere in the workbench shell.
        UiTestUtil.spin(1500);
        UiTestUtil.spinUntil(() -> module.getModuleName().equals(page.getActiveEditor().getTitle())
                && !graphs(page.getWorkbenchWindow().getShell()).isEmpty(), 10000);
        return module;
    }

    /** The graphs drawn on the canvases under the control, in widget order. */
    static List<Object[]> graphs(Control control) {
        // Depth-first: a canvas's own graphs are listed before those of its children, and a canvas
        // adds one entry for each MouseDown TypedListener that leads to a graph.
        List<Object[]> found = new ArrayList<>();
        if (control instanceof Canvas && !control.isDisposed()) {
            for (org.eclipse.swt.widgets.Listener l : control.getListeners(SWT.MouseDown)) {
                if (l instanceof TypedListener) {
                    // A TypedListener wraps the real handler; only a handler that is an inner
                    // object of a LightweightSystem leads to a root figure here.
                    IXYGraph graph = findGraph(lws(((TypedListener) l).getEventListener()));
                    if (graph != null) {
                        found.add(new Object[] { control, graph });
                    }
                }
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(graphs(child));
            }
        }
        return found;
    }

    /**
     * Reads the enclosing instance of the handler through its field this$0 and returns that
     * LightweightSystem's root figure. A handler class that lacks the field, or whose outer object
     * is not a LightweightSystem, gives null, which findGraph treats as no graph.
     */
    private static IFigure lws(Object handler) {
        try {
            java.lang.reflect.Field outer = handler.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return ((LightweightSystem) outer.get(handler)).getRootFigure();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Depth-first search in child order that returns the first IXYGraph found; a null figure falls
     * through the first test and is returned as a null cast.
     */
    private static IXYGraph findGraph(IFigure figure) {
        if (figure == null || figure instanceof IXYGraph) {
            return (IXYGraph) figure;
        }
        for (Object child : figure.getChildren()) {
            IXYGraph graph = findGraph((IFigure) child);
            if (graph != null) {
                return graph;
            }
        }
        return null;
    }

    static List<Trace> traces(IXYGraph graph) {
        List<Trace> traces = new ArrayList<>();
        // Only direct children of the plot area are taken, in child order, so index 0 is the first
        // trace added there.
        for (Object child : graph.getPlotArea().getChildren()) {
            if (child instanceof Trace) {
                traces.add((Trace) child);
            }
        }
        return traces;
    }

    /** Presses on the point at (x, y) of the graph, drags it to newY and releases. */
    static void drag(Canvas canvas, IXYGraph graph, double x, double y, double newY) {
        // The x pixel is computed once and kept for all three events, so the drag is purely
        // vertical.
        int px = graph.getPrimaryXAxis().getValuePosition(x, false);
        mouse(canvas, SWT.MouseDown, px, graph.getPrimaryYAxis().getValuePosition(y, false), 0);
        UiTestUtil.spin(100);
        // BUTTON1 in the state mask makes the move look like one made with the left button held,
        // as after the preceding press.
        mouse(canvas, SWT.MouseMove, px, graph.getPrimaryYAxis().getValuePosition(newY, false), SWT.BUTTON1);
        UiTestUtil.spin(300);
        mouse(canvas, SWT.MouseUp, px, graph.getPrimaryYAxis().getValuePosition(newY, false), SWT.BUTTON1);
        UiTestUtil.spin(200);
    }

    /**
     * Calls the canvas listeners directly through notifyListeners, so no real pointer is moved.
     * Moves get button 0; presses and releases get button 1.
     */
    static void mouse(Canvas canvas, int type, int x, int y, int stateMask) {
        Event e = new Event();
        e.x = x;
        e.y = y;
        e.button = type == SWT.MouseMove ? 0 : 1;
        e.stateMask = stateMask;
        canvas.notifyListeners(type, e);
    }
}
