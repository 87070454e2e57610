/*
 * Shows one parameter's point curve as an editable XY chart beside a table of its points, and
 * writes every edit back into the parameter. show parses the JSON [x, y] pairs through updateAxis
 * into BigDecimal lists and double sample arrays. It then builds a DragableCurve, whose
 * SplineTrace draws a LinearFitter polyline, hooks a ControlPointDragger to the plot area, and
 * calls createTable for the spinner, the optional gain combo and the point table. Dragging a
 * point, editing a Y cell, changing the control point count or picking another gain rewrites
 * splineXData/splineYData, refits, repaints and refreshes the table. Each paint refreshes yArray
 * from the fitted curve and stores it in the ParamBean. Mouse release and table edits also fire
 * EVENT_PARAM_VALUE_CHANGED with clones taken before and after the change.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.util.LinearFitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.NoRepeatsPointsList;
import org.eclipse.nebula.visualization.xygraph.figures.ToolbarArmedXYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * One instance drives one chart; the inner dragger, curve and trace classes read and write its
 * fields directly, so they share the axes, point lists and sample arrays.
 */
public class LinearLineChart {

    /**
     * Clone taken before a change, either on mouse press in the dragger or in setTableUpdate, and
     * sent as the old value with the change event.
     */
    private ParamBean oldParamBean;
    private ParamBean paramBean;
    private ModuleBean currentModuleBean;

    /**
     * Defaults only; updateAxis sets the X range to the first and last point X and the Y range
     * from the parameter's min and max. The Y range also clamps fitted values while painting.
     */
    private double xRangeMin = 0.5;
    private double xRangeMax = 5.5;
    private double yRangeMin = 100000;
    private double yRangeMax = -100000;
    private TableEditor fTableEditor;
    protected Axis xAxis;
    protected Axis yAxis;
    IXYGraph xyGraph;
    private Table table;
    /**
     * Source points as loaded by updateAxis, one entry per point. yArray is rewritten from the
     * fitted curve on every paint and is what getCurveJsonArray reports, so the stored value
     * always has the source length even when fewer control points are shown.
     */
    private List<BigDecimal> xArray = new ArrayList<>();
    private List<BigDecimal> yArray = new ArrayList<>();
    private Combo tableIndexcombo;

    /**
     * Number of points currently shown in the trace and table; it stays 0 when show gets no
     * points, which leaves the table empty.
     */
    private int controlPoints = 0;
    private int ctrlSpinnerPoints = 0;
    private ControlPointDragger controlPointDragger;

    /**
     * String.matches needs the whole text to match: an optional minus, digits, then an optional
     * dot followed by at least one digit. "-12.5" passes; "", ".5", "+3" and "1e3" fail.
     */
    private boolean inputCheck(String input) {
        return input.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Clamps the parsed value to the parameter's min and max, then truncates it to the parameter's
     * decimals. Example with min 0, max 255 and no decimals: "300.7" becomes 255, giving "255".
     * With one decimal, "12.37" gives "12.3". Callers run inputCheck first, so the BigDecimal
     * parse gets a plain number.
     */
    private String standardString(String s, ParamBean paramBean) {
        BigDecimal value = new BigDecimal(s);
        String newValue;
        if (value.compareTo(paramBean.getValue().getMin()) < 0) {
            value = paramBean.getValue().getMin();
        }
        if (value.compareTo(paramBean.getValue().getMax()) > 0) {
            value = paramBean.getValue().getMax();
        }
        // A null decimals count means whole numbers; ROUND_DOWN truncates toward zero, so "-3.9"
        // becomes "-3".
        newValue = paramBean.getValue().getDecimals() == null ?
                value.setScale(0, BigDecimal.ROUND_DOWN).toString() :
                value.setScale(paramBean.getValue().getDecimals(), BigDecimal.ROUND_DOWN).toString();
        return newValue;
    }

    /**
     * Builds the chart inside parent and the control table inside right. It appends the chart's
     * packed bounds to bounds, and isAutoModule decides whether the gain combo is added.
     */
    public void show(Composite parent, ParamBean paramBean,
                     JSONArray pointsPosArray, Composite right, List<Rectangle> bounds, ModuleBean currentModuleBean, boolean isAutoModule) {
        this.paramBean = paramBean;
        this.currentModuleBean = currentModuleBean;
        this.isAutoModule = isAutoModule;
        // A 100-column equal grid with the canvas spanning 100 by 100 cells makes the canvas fill
        // the composite.
        Composite composite = new Composite(parent, SWT.BORDER);
        composite.setLayout(new GridLayout(100, true));
        Canvas cvs = new Canvas(composite, SWT.NONE);
        cvs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 100, 100));
        cvs.setEnabled(parent.getEnabled());
        // The LightweightSystem hosts the draw2d graph on the SWT canvas; the ToolbarArmedXYGraph
        // wrapper adds the graph's toolbar above it.
        LightweightSystem lws = new LightweightSystem(cvs);
        xyGraph = new XYGraph();
        ToolbarArmedXYGraph toolbarArmedXYGraph = new ToolbarArmedXYGraph(xyGraph);
        xyGraph.setTitle(paramBean.getShowName());
        xyGraph.setShowLegend(false);
        xyGraph.setEnabled(paramBean.getIsEnabled());
        lws.setContents(toolbarArmedXYGraph);

        List<double[]> pointsList = new ArrayList<>();
        if (pointsPosArray != null) {
            // updateAxis must come before the curve is built, because it sets the xAxis and yAxis
            // fields that the SplineTrace constructor takes. The arrays it returns are splineXData
            // and splineYData themselves.
            pointsList = updateAxis(pointsPosArray);
            // ctrlSpinnerPoints keeps the source point count and bounds the spinner; controlPoints
            // is the count currently shown. Both are set before the curve reads them.
            ctrlSpinnerPoints = pointsPosArray.size();
            controlPoints = pointsPosArray.size();
            // The curve constructor reads controlPoints, which is set just above, to fill its
            // control point lists.
            dragableCurve1 = new DragableCurve(xyGraph, pointsList.get(0), pointsList.get(1));
            controlPointDragger = new ControlPointDragger();
            controlPointDragger.getDragableCurves().add(dragableCurve1);
            // The dragger listens on the plot area, so its press, drag and release handlers see
            // the mouse coordinates that the axes convert.
            xyGraph.getPlotArea().addMouseListener(controlPointDragger);
            xyGraph.getPlotArea().addMouseMotionListener(controlPointDragger);
        } else {
            // Without points no curve or dragger exists, so createTable leaves the spinner
            // disabled.
            controlPoints = 0;
        }

        // Packing comes before reading the bounds, so curveBounds holds the laid-out size that
        // createTable splits into column widths.
        composite.pack();
        parent.pack();

        Rectangle curveBounds = composite.getBounds();
        bounds.add(curveBounds);
        right.setVisible(true);
        Composite tableComp = new Composite(right, SWT.BORDER);
        createTable(tableComp, curveBounds);
    }

    /**
     * Lays out a two-column grid: a spinner row, an optional gain combo row, and a table spanning
     * both columns. bounds is the chart's size and is used only to size the X and Y columns.
     */
    private void createTable(Composite parent, Rectangle bounds) {
        parent.setLayout(new GridLayout(2, false));
        parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        Composite controlPointComp = new Composite(parent, SWT.BORDER);
        controlPointComp.setLayout(new GridLayout(3, false));
        controlPointComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label controlPointlabel = new Label(controlPointComp, SWT.NONE);
        controlPointlabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        controlPointlabel.setText("Control Points");
        Spinner ctrlPointsSpinner = new Spinner(controlPointComp, SWT.NONE);
        ctrlPointsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // The spinner runs from 3 up to the source point count, so control points can only be
        // thinned, never added. setDigits(0) keeps the selection a whole count.
        ctrlPointsSpinner.setMaximum((ctrlSpinnerPoints));
        ctrlPointsSpinner.setMinimum(3);
        ctrlPointsSpinner.setDigits(0);
        ctrlPointsSpinner.setSelection(ctrlSpinnerPoints);
        // The spinner is enabled only when a curve exists and both the parameter and the module
        // are enabled.
        ctrlPointsSpinner.setEnabled(controlPointDragger != null && paramBean.getIsEnabled() && currentModuleBean.getModuleEnable());

        // On leaving the spinner, the typed text is clamped to the spinner's range and a Selection
        // is always fired, so the curve is rebuilt even when the count is unchanged. Example: with
        // a maximum of 9, typing 15 sets 9.
        ctrlPointsSpinner.addListener(SWT.Deactivate, e -> {
            // Cleared text shows the current count again.
            if (ctrlPointsSpinner.getText().isEmpty())
                ctrlPointsSpinner.setSelection(ctrlPointsSpinner.getSelection());
            int val = Integer.parseInt(ctrlPointsSpinner.getText());
            if (val < ctrlPointsSpinner.getMinimum())
                ctrlPointsSpinner.setSelection(ctrlPointsSpinner.getMinimum());
            else if (val > ctrlPointsSpinner.getMaximum())
                ctrlPointsSpinner.setSelection(ctrlPointsSpinner.getMaximum());
            ctrlPointsSpinner.notifyListeners(SWT.Selection, new Event());
        });

        // Enter on the main or keypad key takes the same clamp-and-apply path as leaving the
        // field.
        ctrlPointsSpinner.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) {
                    ctrlPointsSpinner.notifyListeners(SWT.Deactivate, new Event());
                }
            }
        });

        ctrlPointsSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Dividing by 10 to the power of 0 leaves the selection as is. updateCurve then
                // resamples the curve at the new count from the current fitter, and the table is
                // rebuilt to match.
                controlPoints = (int) (ctrlPointsSpinner.getSelection() / Math.pow(10, ctrlPointsSpinner.getDigits()));
                DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
                curve.updateCurve();
                setPointsToTable();
            }
        });

        // The combo lists each entry of the module's ":gains" parameter. Choosing index i asks
        // CallbackManager for that gain's point array and loads it into the chart; a null gains
        // value gives an empty combo.
        if (isAutoModule) {
            Composite tableIndexComp = new Composite(parent, SWT.BORDER);
            tableIndexComp.setLayout(new GridLayout(3, false));
            tableIndexComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            Label tableIndexlabel = new Label(tableIndexComp, SWT.NONE);
            tableIndexlabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            tableIndexlabel.setText("Table Control");
            tableIndexcombo = new Combo(tableIndexComp, SWT.READ_ONLY);
            tableIndexcombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
            ParamBean gainsBean = currentModuleBean.findParamBeanByKey(":gains");
            JSONArray gainsArray = (JSONArray) gainsBean.getValue().getValue();
            if (gainsArray == null) {
                gainsArray = new JSONArray();
            }
            for (Object obj : gainsArray) {
                tableIndexcombo.add(obj.toString());
            }
            tableIndexcombo.select(0);
            tableIndexcombo.select(0);

            tableIndexcombo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // First the spinner is reset to the full source count, so controlPoints equals
                    // ctrlSpinnerPoints when the new points are loaded.
                    ctrlPointsSpinner.setSelection(ctrlSpinnerPoints);
                    ctrlPointsSpinner.notifyListeners(SWT.Selection, new Event());
                    // The callback receives the module, the parameter's category and key, and the
                    // selected gain index, and its result is read as a JSONArray of [x, y] pairs.
                    JSONArray pointsPosArray = (JSONArray) CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(), paramBean.getKey(), tableIndexcombo.getSelectionIndex());
                    updateAxis(pointsPosArray);
                    // The fitter must hold the new samples before updateCurve, since updateCurve
                    // reads interior Y values back from fitter.spline. updateCurve indexes xArray
                    // up to ctrlSpinnerPoints - 1, which stays at the first load's count, so the
                    // returned array is expected to hold at least that many points.
                    dragableCurve1.splineTrace.getCurveFitter().setSamples(splineXData, splineYData);
                    DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
                    curve.updateCurve();
                    setPointsToTable();
                }
            });
        }

        // Single selection matters because the cell editor and handleTableYItemChanged use the
        // selected row as the point index. Editing follows the parameter and module enabled flags.
        table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        table.setEnabled(paramBean.getIsEnabled() && currentModuleBean.getModuleEnable());
        GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        table.setLayoutData(tableGridData);

        // The TableEditor overlays a Text widget on the cell being edited and stretches it to the
        // cell width.
        fTableEditor = new TableEditor(table);
        fTableEditor.horizontalAlignment = SWT.LEFT;
        fTableEditor.grabHorizontal = true;

        int indexWidth = 70;
        // Each of the X and Y columns gets half of what remains after the 70-pixel index column
        // and two scrollbar widths. Example: width 600 and a 17-pixel bar give (600 - 70 - 34) >>
        // 1 = 248.
        int itemWidth = (bounds.width - indexWidth - table.getVerticalBar().getSize().x * 2) >> 1;
        TableColumn indexColumn = new TableColumn(table, SWT.CENTER);
        indexColumn.setText("Point");
        indexColumn.setWidth(indexWidth);

        TableColumn xColumn = new TableColumn(table, SWT.CENTER);
        xColumn.setText("X");
        xColumn.setWidth(itemWidth);

        TableColumn yColumn = new TableColumn(table, SWT.CENTER);
        yColumn.setText("Y");
        yColumn.setWidth(itemWidth);

        setPointsToTable();

        // Double-click opens an editor only on the Y column: the index and X columns, and clicks
        // outside every cell, which leave clickedCell at 0, return early.
        table.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                if (!editable) {
                    return;
                }
                final int selectIndex = table.getSelectionIndex();
                if (selectIndex < 0) {
                    return;
                }
                final TableItem item = table.getItem(selectIndex);
                Point point = new Point(e.x, e.y);
                int clickedCell = 0;
                // Finds the column whose cell bounds contain the click within the selected row.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    if (item.getBounds(i).contains(point)) {
                        clickedCell = i;
                        break;
                    }
                }
                if (clickedCell < 2) {
                    return;
                } else {
                    final int selectCol = clickedCell;
                    final String itemString = item.getText(selectCol);
                    //on a second click, if the current cell is already being edited, destroy current control and create a new one
                    final Control oldEditor = fTableEditor.getEditor();
                    if (oldEditor != null) oldEditor.dispose();
                    final Text text = new Text(table, SWT.NONE);
                    text.setText(itemString);
                    fTableEditor.grabHorizontal = true;
                    fTableEditor.minimumHeight = text.getSize().y;
                    fTableEditor.minimumWidth = text.getSize().x;
                    text.selectAll();
                    text.setFocus();
                    // Losing focus commits the edit. Invalid text restores the old text and drops
                    // the editor. Valid text is clamped and truncated, written to the cell, and,
                    // only if it differs from the old text, pushed to the curve and the parameter.
                    text.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                            String newValue = text.getText();
                            if (!inputCheck(newValue)) {
                                text.setText(itemString);
                                text.dispose();
                                return;
                            }
                            newValue = standardString(newValue, paramBean);
                            item.setText(selectCol, newValue);
                            // The row is read before the editor is disposed; it is the point index
                            // handed to the curve.
                            int selectRow = table.getSelectionIndex();

                            text.dispose();
                            if (selectCol == 2) {
                                if (itemString.compareTo(newValue) != 0) {
                                    handleTableYItemChanged(selectRow, selectCol, newValue);
                                }
                            }
                        }
                    });
                    // Enter or Tab commits exactly as losing focus does. Esc drops the editor and
                    // leaves the cell unchanged.
                    text.addKeyListener(new KeyAdapter() {
                        public void keyPressed(KeyEvent e) {
                            if (e.character == '\r' || e.character == '\t') {
                                String newValue = text.getText();
                                if (!inputCheck(newValue)) {
                                    text.setText(itemString);
                                    text.dispose();
                                    return;
                                }
                                newValue = standardString(newValue, paramBean);
                                item.setText(selectCol, newValue);
                                int selectRow = table.getSelectionIndex();

                                text.dispose();
                                if (selectCol == 2) {
                                    if (itemString.compareTo(newValue) != 0) {
                                        handleTableYItemChanged(selectRow, selectCol, newValue);
                                    }
                                }
                            }
                            if (e.character == SWT.ESC) {
                                text.dispose();
                            }
                        }
                    });
                    // Attaches the Text to the chosen row and column so it tracks that cell.
                    fTableEditor.setEditor(text, item, selectCol);
                }
            }
        });
    }

    /**
     * Current control point samples used by the fitter, the trace and the table. updateAxis and
     * updateCurve replace them, updateY edits them in place, and after updateCurve their length is
     * controlPoints.
     */
    private double[] splineXData;
    private double[] splineYData;

    /**
     * Each element is expected to be an [x, y] array, and only BigDecimal or Integer values are
     * kept. The doubles come from the values' string forms. The X axis spans from the first to the
     * last point's X.
     */
    private List<double[]> updateAxis(JSONArray pointsPosArray) {
        xArray = new ArrayList<>();
        yArray = new ArrayList<>();
        pointsPosArray.stream().forEach(pointPos -> {
            assert pointPos instanceof JSONArray;
            JSONArray posArray = (JSONArray) pointPos;
            Object x = posArray.get(0);
            Object y = posArray.get(1);

            if (x instanceof BigDecimal) {
                xArray.add((BigDecimal) x);
            } else if (x instanceof Integer) {
                xArray.add((new BigDecimal((Integer) x)));
            }

            if (y instanceof BigDecimal) {
                yArray.add((BigDecimal) y);
            } else if (y instanceof Integer) {
                yArray.add((new BigDecimal((Integer) y)));
            }
        });
        splineXData = xArray.stream().mapToDouble(xValue -> Double.parseDouble(String.valueOf(xValue))).toArray();
        xRangeMin = splineXData[0];
        xRangeMax = splineXData[splineXData.length - 1];
        splineYData = yArray.stream().mapToDouble(yValue -> Double.parseDouble(String.valueOf(yValue))).toArray();
        // The Y range follows the parameter's limits, widened to at least 20 around its middle.
        // Example: min 0 and max 10 give a difference of 10, so max becomes round(15) = 15 and min
        // becomes round(-5) = -5; a range of 0 to 255 is left as is.
        yRangeMax = paramBean.getValue().getMax().doubleValue();
        yRangeMin = paramBean.getValue().getMin().doubleValue();
        Double rangeDiff = yRangeMax - yRangeMin;
        if (rangeDiff < 20) {
            yRangeMax = Math.round(yRangeMax + (20 - rangeDiff) / 2);
            yRangeMin = Math.round(yRangeMin - (20 - rangeDiff) / 2);
        }
        // Stores the primary axes in the fields that the trace and the dragger use for pixel and
        // value conversion.
        xAxis = xyGraph.getPrimaryXAxis();
        yAxis = xyGraph.getPrimaryYAxis();
        xAxis.setRange(xRangeMin, xRangeMax);
        yAxis.setRange(yRangeMin, yRangeMax);

        List<double[]> pointsList = new ArrayList<>();
        pointsList.add(splineXData);
        pointsList.add(splineYData);
        return pointsList;
    }

    /**
     * Points the curve at the edited row, writes the new Y into the samples and refits, then
     * stores the curve in the parameter and fires the change event.
     */
    public void handleTableYItemChanged(int row, int col, String newValue) {
        DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
        curve.currentControlPointIndex = row;
        curve.updateY(Double.parseDouble(newValue));
        setTableUpdate();
    }

    /**
     * Clones before and after setting the current value, so listeners get distinct old and new
     * beans.
     */
    public void setTableUpdate()
    {
        oldParamBean = paramBean.clone();
        paramBean.getValue().setCurrentValue(getCurveJsonArray(paramBean.getType()));
        ParamBean newParamBean = paramBean.clone();
        EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);
    }

    /**
     * Returns the column's position in the table's column order, or -1 when the table does not
     * hold it.
     */
    public int getColumnIndex(Table table, TableColumn column) {
        TableColumn[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns one string per column, in column order.
     */
    public String[] getTableItemText(Table table, TableItem item) {
        final int count = table.getColumnCount();
        final String[] strs = new String[count];
        for (int i = 0; i < count; i++) {
            strs[i] = item.getText(i);
        }
        return strs;
    }

    /**
     * Rebuilds every row from the current samples; it does nothing until createTable has built the
     * table. Column 0 holds the index on a grey background.
     */
    public void setPointsToTable() {

        if (table == null) {
            return;
        }

        table.removeAll();
        for (int i = 0; i < controlPoints; i++) {
            TableItem item = new TableItem(table, SWT.CENTER);
            item.setText(0, String.valueOf(i));
            item.setBackground(0,new Color(item.getDisplay(),200,200,200));
            // The table shows whole numbers through Math.round, so 12.5 shows as 13, while drags
            // and edits write values truncated to the parameter's decimals.
            item.setText(1, String.valueOf(Math.round(splineXData[i])));
            item.setText(2, String.valueOf(Math.round(splineYData[i])));
        }
    }

    /**
     * Handles mouse input on the plot area. A press arms the nearest control point, a drag moves
     * its Y, and a release commits the curve to the parameter and fires the change event.
     */
    private class ControlPointDragger extends MouseMotionListener.Stub implements MouseListener {

        private List<DragableCurve> dragableCurves;
        private DragableCurve currentDragingCurve;
        private Boolean armed = false;   //to check if point is near the dragable area of control point
        /**
         * Pixel top and bottom of the plot area, cached on press, so drags outside that vertical
         * span are ignored.
         */
        private int plotTopY;
        private int plotBottomY;

        public ControlPointDragger() {
            dragableCurves = new ArrayList<DragableCurve>();
        }

        public List<DragableCurve> getDragableCurves() {
            return dragableCurves;
        }

        @Override
        public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent me) {
        }

        @Override
        public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
            if (!editable) {
                return;
            }
            // Only horizontal distance counts. The squared pixel gap must be below 10, so a press
            // at most 3 pixels left or right of a point arms it: at pixel 200, a press at 203
            // gives 9 and arms, while 204 gives 16 and does not. The first curve that arms wins.
            for (DragableCurve dragableCurve : dragableCurves) {
                int validDistance = 10;
                double minDistance = -1;
                int nn_index = -1;

                for (int i = 0; i < dragableCurve.controlPointXs.size(); i++) {
                    double distance = Math.pow((Math.abs(xAxis.getValuePosition(dragableCurve.controlPointXs.get(i), false) - me.x)), 2);
                    // The first point seeds the minimum; because the comparison is strict, a tie
                    // keeps the earlier index.
                    if (minDistance < 0) {
                        nn_index = i;
                        minDistance = distance;
                    } else {
                        nn_index = distance < minDistance ? i : nn_index;
                        minDistance = (distance < minDistance) ? distance : minDistance;
                    }
                }

                // The nearest index is stored even when nothing is armed, but drag and release act
                // only when armed.
                dragableCurve.currentControlPointIndex = nn_index;
                armed = minDistance < validDistance;
                if (armed) {
                    plotTopY = xyGraph.getPlotArea().getBounds().y;
                    plotBottomY = plotTopY + xyGraph.getPlotArea().getBounds().height;
                    currentDragingCurve = dragableCurve;
                    // Snapshot taken before any drag changes, so release can report the old value.
                    oldParamBean = paramBean.clone(); //reserve the old Param Bean
                    break;
                }
            }
            me.consume();
        }

        @Override
        public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
            // Only the left button commits; a release of any other button leaves the point armed.
            if (me.button != 1) { // if The mouse buttons other than the left key,do nothing;
                return;
            }
            if (!armed) {
                return;
            }
            // Stores the dragged curve and fires the change event against the snapshot from the
            // press, then disarms and clears the point index.
            paramBean.getValue().setCurrentValue(getCurveJsonArray(paramBean.getType()));
            ParamBean newParamBean = paramBean.clone();
            EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);
            armed = false;
            currentDragingCurve.currentControlPointIndex = -1;
            me.consume();
        }

        @Override
        public void mouseDragged(org.eclipse.draw2d.MouseEvent me) {
            if (!editable) {
                return;
            }
            if (!armed) {
                return;
            }
            if (currentDragingCurve.currentControlPointIndex < 0) {
                return;
            }
            // A drag above or below the plot area is dropped rather than clamped, so the point
            // keeps its last in-range value.
            if (me.y < plotTopY) {
                return;
            } else if (me.y > plotBottomY) {
                return;
            }
            // Converts the pixel to a data value and clamps it to the parameter's min and max,
            // skipping any bound that is null.
            double y = yAxis.getPositionValue(me.y, false);
            if (paramBean.getValue().getMax() != null && y > paramBean.getValue().getMax().doubleValue()) {
                y = paramBean.getValue().getMax().doubleValue();
            }
            if (paramBean.getValue().getMin() != null && y < paramBean.getValue().getMin().doubleValue()) {
                y = paramBean.getValue().getMin().doubleValue();
            }
            currentDragingCurve.updateY(y);

            // The row text is truncated to the parameter's decimals: with one decimal, a dragged
            // 12.378 shows as 12.3. The dragged row is also selected.
            int decimal = paramBean.getValue().getDecimals() == null ? 0 : paramBean.getValue().getDecimals();
            BigDecimal newValue = (new BigDecimal(y)).setScale(decimal, BigDecimal.ROUND_DOWN);
            table.getItem(currentDragingCurve.currentControlPointIndex).setText(2, String.valueOf(newValue));
            table.setSelection(currentDragingCurve.currentControlPointIndex);
            me.consume();
        }
    }

    /**
     * The single curve built by show; the gain combo reaches its trace through this field.
     */
    private DragableCurve dragableCurve1;

    /**
     * Holds the data provider and trace for one curve. controlPointXs and controlPointYs mirror
     * the sample arrays and are the positions the dragger hit-tests.
     */
    private class DragableCurve {
        protected CircularBufferDataProvider traceDataProvider;
        public List<Double> controlPointXs;
        public List<Double> controlPointYs;
        private Integer currentControlPointIndex = -1;
        private SplineTrace splineTrace;

        public DragableCurve(IXYGraph xyGraph, double[] xs, double[] ys) {
            traceDataProvider = new CircularBufferDataProvider(false);
            traceDataProvider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
            // The buffer is sized to the point count before the arrays are set, so all points fit.
            traceDataProvider.setBufferSize(xs.length);
            traceDataProvider.setCurrentXDataArray(xs);
            traceDataProvider.setCurrentYDataArray(ys);
            splineTrace = new SplineTrace("Trace1-XY Plot", xAxis, yAxis, traceDataProvider);
            LinearFitter curveFitter = splineTrace.getCurveFitter();
            if (curveFitter != null) {
                curveFitter.setSamples(xs, ys);
            }
            // Registering the trace as a provider listener lets it react to data updates such as
            // triggerUpdate in setTraceData.
            traceDataProvider.addDataProviderListener(splineTrace);
            xyGraph.addTrace(splineTrace);
            controlPointXs = new ArrayList<Double>();
            controlPointYs = new ArrayList<Double>();
            // Uses controlPoints as show set it: one control point per source point.
            for (int i = 0; i < controlPoints; i++) {
                controlPointXs.add(xs[i]);
                controlPointYs.add(ys[i]);
            }
        }

        /**
         * Writes the value into splineYData at currentControlPointIndex, refits and refreshes the
         * trace. The index must be set first by mousePressed or handleTableYItemChanged. Without a
         * fitter the sample is not changed, but the trace is still refreshed.
         */
        public void updateY(double value) {
            int index = currentControlPointIndex;
            LinearFitter curveFitter = splineTrace.getCurveFitter();
            if (curveFitter != null) {
                splineYData[index] = value;
                curveFitter.setSamples(splineXData, splineYData);
            }
            setTraceData();
            splineTrace.getXYGraph().repaint();
        }

        /**
         * Resamples the curve at controlPoints points. The ends are the first and last source
         * points. Interior point i takes source X at index round(ctrlSpinnerPoints / controlPoints
         * * i) and its Y from the current fitter, so the shape is kept. Example: 9 source points
         * and 5 control points give a ratio of 1.8 and indices 0, 2, 4, 5 and 8.
         */
        public void updateCurve() {
            LinearFitter curveFitter = splineTrace.getCurveFitter();
            int sourceIndex;
            if (curveFitter != null) {
                splineXData = new double[controlPoints];
                splineYData = new double[controlPoints];
                splineXData[0] = xArray.get(0).doubleValue();
                splineYData[0] = yArray.get(0).doubleValue();
                for (int i = 1; i < controlPoints - 1; i++) {
                    sourceIndex = Math.round(((float) ctrlSpinnerPoints / controlPoints) * i);
                    splineXData[i] = xArray.get(sourceIndex).doubleValue();
                    splineYData[i] = curveFitter.spline(splineXData[i]);
                }
                splineXData[controlPoints - 1] = xArray.get(ctrlSpinnerPoints - 1).doubleValue();
                splineYData[controlPoints - 1] = yArray.get(ctrlSpinnerPoints - 1).doubleValue();

                curveFitter.setSamples(splineXData, splineYData);
            }
            setTraceData();
            splineTrace.getXYGraph().repaint();
        }

        /**
         * Resizes the buffer to controlPoints before loading the arrays, triggers the provider
         * update, then rebuilds the control point lists the dragger hit-tests.
         */
        private void setTraceData() {
            traceDataProvider.setBufferSize(controlPoints);
            traceDataProvider.setCurrentXDataArray(splineXData);
            traceDataProvider.setCurrentYDataArray(splineYData);
            traceDataProvider.triggerUpdate();

            controlPointXs = new ArrayList<Double>();
            controlPointYs = new ArrayList<Double>();
            for (int i = 0; i < controlPoints; i++) {
                controlPointXs.add(splineXData[i]);
                controlPointYs.add(splineYData[i]);
            }
        }
    }

    /**
     * Draws the samples as 6-pixel points through the base Trace and adds the fitted polyline on
     * top in paintFigure.
     */
    private class SplineTrace extends Trace {

        private LinearFitter fitter;
        /**
         * X increment used when sampling the fitter; each paint recomputes it.
         */
        private double step = 1;

        public SplineTrace(String name, Axis xAxis, Axis yAxis, IDataProvider traceDataProvider) {
            super(name, xAxis, yAxis, traceDataProvider);
            setInitSettings();
        }

        public SplineTrace(String name) {
            super(name);
            setInitSettings();
        }

        private void setInitSettings() {
            setPointStyle(Trace.PointStyle.POINT);
            setTraceType(Trace.TraceType.POINT);
            setCurveFitter(new LinearFitter());
            setLineWidth(2);
            setPointSize(6);
            setAntiAliasing(true);
        }

        public void setCurveFitter(LinearFitter _fitter) {
            fitter = _fitter;
        }

        public LinearFitter getCurveFitter() {
            return fitter;
        }

        /**
         * Walks each gap between consecutive sample X values in steps of step. At each X it
         * evaluates the fitter, clamps to the Y range and adds the pixel point. The first X whose
         * integer part equals xArray[k]'s integer part fills yArray[k] with that value truncated
         * to the decimals, which spreads a thinned curve back over all source points.
         */
        private void paintInternalFigure(Graphics graphics) {
            graphics.setAntialias(SWT.ON);
            graphics.setForegroundColor(getTraceColor());
            graphics.setLineWidth(getLineWidth());
            IDataProvider traceDataProvider = getDataProvider();
            if (traceDataProvider == null) {
                throw new RuntimeException("No DataProvider defined for splineTrace: "
                        + getName());
            }
            // Locks the provider so the sample count and values stay consistent while they are
            // read.
            synchronized (traceDataProvider) {
                int sampleSize = traceDataProvider.getSize();
                int k = 0;
                double xVal, yVal;
                double xSample[] = new double[sampleSize];
                for (int i = 0; i < sampleSize; i++) {
                    xSample[i] = traceDataProvider.getSample(i).getXValue();
                }
                NoRepeatsPointsList list = new NoRepeatsPointsList();
                int decimals = paramBean.getValue().getDecimals() == null ? 0 : paramBean.getValue().getDecimals();
                double maxBoundary = xSample[sampleSize - 1];
                double minBoundary = xSample[0];
                // A span over 1500 uses step 1.0, otherwise 0.1. Once a gap starts beyond X 1500
                // the step becomes 8.0 and stays there for the rest of the paint; for X from 0 to
                // 4095 that means 1.0 up to 1500 and 8.0 after.
                if ((maxBoundary - minBoundary) > 1500) {
                    step = 1.0;
                } else {
                    step = 0.1;
                }
                for (int i = 0; i < sampleSize - 1; i++) {
                    org.eclipse.draw2d.geometry.Point dpPos = null;
                    xVal = xSample[i];
                    if (xVal > 1500){
                        step = 8.0;
                    }
                    while (xVal < xSample[i + 1]) {
                        yVal = fitter.spline(xVal);
                        yVal = (yVal < yRangeMin) ? yRangeMin : yVal;
                        yVal = (yVal > yRangeMax) ? yRangeMax : yVal;
                        dpPos = new org.eclipse.draw2d.geometry.Point(getXAxis().getValuePosition(xVal, false),
                                getYAxis().getValuePosition(yVal, false));
                        list.addPoint(dpPos);
                        if ((int) xVal == xArray.get(k).intValue()) {
                            yArray.set(k, (new BigDecimal(yVal)).setScale(decimals, BigDecimal.ROUND_DOWN));
                            k = k + 1;
                        }
                        xVal = xVal + step;
                    }
                }
                // The walk stops before the last X, so the last source Y is taken from the last
                // provider sample.
                yArray.set(k, (new BigDecimal(traceDataProvider.getSample(sampleSize - 1).getYValue())).setScale(decimals, BigDecimal.ROUND_DOWN));
                graphics.drawPolyline(list);
                // Every paint stores the curve in the parameter's current value without firing an
                // event.
                paramBean.getValue().setCurrentValue(getCurveJsonArray(paramBean.getType()));
            }
        }

        /**
         * The base class draws the points first. The polyline is drawn between pushState and
         * popState, so its color, width and antialias settings do not leak to later painting.
         */
        @Override
        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            graphics.pushState();
            try {
                paintInternalFigure(graphics);
            } finally {
                graphics.popState();
            }
        }
    }

    /**
     * Checked by the table's double-click and by the dragger's press and drag before any change.
     */
    private boolean editable = true;
    private boolean isAutoModule = true;

    private JSONArray getCurveJsonArray(String type) {
        JSONArray curveJsonArray = new JSONArray();
        // "tableLineCurve" replaces the selected gain's row of the array from getValue with the
        // current Y list. "lineCurve" builds a flat list of Y values. Any other type yields an
        // empty array. The list length follows xArray.size().
        if (type.equals("tableLineCurve")) {
            // The combo exists only when show ran with isAutoModule, and its selection is the row
            // replaced here. The row is written into the array returned by getValue, which is then
            // returned.
            int selectedIndex = tableIndexcombo.getSelectionIndex();
            curveJsonArray = (JSONArray) paramBean.getValue().getValue();
            JSONArray dArray = new JSONArray();
            for (int i = 0; i < xArray.size(); i++) {
                dArray.add(yArray.get(i));
            }
            curveJsonArray.put(selectedIndex, dArray);
            return curveJsonArray;
        } else if (type.equals("lineCurve")) {
            for (int i = 0; i < xArray.size(); i++) {
                curveJsonArray.add((yArray.get(i)));
            }
            return curveJsonArray;
        }
        return curveJsonArray;
    }

}
