package com.zalrato.isp.tuning.ui.view.chart;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The Class LineChart.
 */
public class LineChart {
	
	/** The old param bean. */
	private ParamBean oldParamBean;
	
	/** The param bean. */
	private ParamBean paramBean;
	
	/** The current module bean. */
	private ModuleBean currentModuleBean;
	
	/** The x range min. */
	private double xRangeMin = 0.5;
	
	/** The x range max. */
	private double xRangeMax = 5.5;
	
	/** The y range min. */
	private double yRangeMin = 100000;
	
	/** The y range max. */
	private double yRangeMax = -100000;
	
	/** The f table editor. */
	private TableEditor fTableEditor;
	
	/** The x axis. */
	protected Axis xAxis;
	
	/** The y axis. */
	protected Axis yAxis;

	/** The xy graph. */
	IXYGraph xyGraph;
	
	/** The table. */
	private Table table;
	
	/** The x array. */
	private List<BigDecimal> xArray = new ArrayList<>();
	
	/** The y array. */
	private List<BigDecimal> yArray = new ArrayList<>();
	
	/** The combo. */
	private Combo combo;
	
	/** The control point dragger. */
	private ControlPointDragger controlPointDragger;
	
	/** The editable. */
	private boolean editable = true;
	
	/** The is auto. */
	private boolean isAuto = true;
	
	/**
	 * Input check.
	 *
	 * @param input the input
	 * @return true, if successful
	 */
	private boolean inputCheck(String input) {
		// Accepts an optional minus sign, digits and an optional fraction, such as "-12.5"; "1.",
		// ".5", "+1", "1e3" and the empty string are rejected.
		return input.matches("-?\\d+(\\.\\d+)?");
	}
	
	/**
	 * Standard string.
	 *
	 * @param s the s
	 * @param paramBean the param bean
	 * @return the string
	 */
	private String standardString(String s, ParamBean paramBean) {
		BigDecimal value = new BigDecimal(s);
		if (value.compareTo(paramBean.getValue().getMin()) < 0) {
			value = paramBean.getValue().getMin();
		}
		if (value.compareTo(paramBean.getValue().getMax()) > 0) {
			value = paramBean.getValue().getMax();
		}
		// Clamps to the parameter's min and max, then truncates toward zero: with 2 decimals
		// "3.789" gives "3.78" and "-3.789" gives "-3.78"; without decimals the result is an
		// integer. Min and max must be non-null here.
		return paramBean.getValue().getDecimals() == null ? value.setScale(0, BigDecimal.ROUND_DOWN).toString() : value.setScale(paramBean.getValue().getDecimals(), BigDecimal.ROUND_DOWN).toString();
	}

	/**
	 * Show.
	 *
	 * @param parent the parent
	 * @param paramBean the param bean
	 * @param pointsPosArray the points pos array
	 * @param right the right
	 * @param bounds the bounds
	 * @param currentModuleBean the current module bean
	 * @param isAuto the is auto
	 */
	public void show(Composite parent, ParamBean paramBean, JSONArray pointsPosArray, Composite right,
			List<Rectangle> bounds, ModuleBean currentModuleBean, boolean isAuto) {

		this.paramBean = paramBean;
		this.currentModuleBean = currentModuleBean;
		this.isAuto = isAuto;

		
		Composite composite = new Composite(parent, SWT.BORDER);

		composite.setLayout(new GridLayout(100, true));

		Canvas cvs = new Canvas(composite, SWT.NONE);
		cvs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 100, 100)); // 100, 100

		cvs.setEnabled(parent.getEnabled());

		LightweightSystem lws = new LightweightSystem(cvs);

		xyGraph = new XYGraph();
		ToolbarArmedXYGraph toolbarArmedXYGraph = new ToolbarArmedXYGraph(xyGraph);

		xyGraph.setTitle(paramBean.getShowName());
		

		xyGraph.setShowLegend(false);

		lws.setContents(toolbarArmedXYGraph);
		
		// The graph is enabled only when both the parameter and the module are enabled.
		xyGraph.setEnabled(paramBean.getIsEnabled() && currentModuleBean.getModuleEnable());
        
		List<double[]> pointsList = new ArrayList<double[]>();
		// Without points, neither a curve nor a dragger is created.
		if (pointsPosArray != null) {

			// Also fills xArray and yArray, which createTable later puts into the table.
			pointsList = updateAxis(pointsPosArray);	

			//create and add all the curves
			DragableCurve dragableCurve1 = new DragableCurve(xyGraph, pointsList.get(0), pointsList.get(1));
			controlPointDragger = new ControlPointDragger();
			controlPointDragger.dragableCurves.add(dragableCurve1);
			xyGraph.getPlotArea().addMouseListener(controlPointDragger);//register mouse listener
			xyGraph.getPlotArea().addMouseMotionListener(controlPointDragger);//register mouse motion listener
		}

		// Packing first gives the composite its size, which the table then uses to size its
		// columns.
		composite.pack();
		parent.pack();
		
		Rectangle curveBounds = composite.getBounds();
		bounds.add(curveBounds);

		right.setVisible(true);
		
		Composite tableComp = new Composite(right, SWT.BORDER);
		tableComp.setEnabled(paramBean.getIsEnabled());
		createTable(tableComp, curveBounds);
		
	}
	
	/**
	 * Creates the table.
	 *
	 * @param parent the parent
	 * @param bounds the bounds
	 */
	private void createTable(Composite parent, Rectangle bounds) {
		
		GridLayout layout = new GridLayout(2, false);
		parent.setLayout(layout);
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		if(isAuto) {
			Composite tableIndexComp = new Composite(parent, SWT.BORDER);
			tableIndexComp.setLayout(new GridLayout(3, false));
			tableIndexComp.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
			Label label = new Label(tableIndexComp, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			label.setText("Table Control");
			combo = new Combo(tableIndexComp, SWT.READ_ONLY);
			combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			
			// Auto mode requires the module to hold a ":gains" parameter.
			ParamBean gainsBean = currentModuleBean.findParamBeanByKey(":gains");
			JSONArray gainsArray = (JSONArray)gainsBean.getValue().getValue();
			if(gainsArray == null) {
				gainsArray = new JSONArray();
			}
			for(Object obj:gainsArray) {
				combo.add(obj.toString());
			}
			// With an empty gains list nothing is selected and getSelectionIndex returns -1.
			combo.select(0);
			combo.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					CallbackManager callbackManager = CallbackManager.getInstance();
					// Fetches the points that belong to the gain at the selected index.
					JSONArray pointsPosArray = (JSONArray) callbackManager.processCallback(currentModuleBean, 
							paramBean.getCategory(), paramBean.getKey(), combo.getSelectionIndex());
					
					// updateAxis replaces xArray and yArray, so it must run before the table and
					// curve are refreshed from them.
					List<double[]> pointsList = updateAxis(pointsPosArray);
					//table
					setPointsToTable();
					//curve
					DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
		
					curve.updateCurve(pointsList.get(0), pointsList.get(1));
					
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
		

		table = new Table(parent, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
	
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setEnabled(paramBean.getIsEnabled() && currentModuleBean.getModuleEnable());
		
		
		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		
		table.setLayoutData(tableGridData);

		fTableEditor = new TableEditor(table);
		fTableEditor.horizontalAlignment = SWT.LEFT;
		fTableEditor.grabHorizontal = true;
		
		int indexWidth = 70;
		// Example: bounds 500 wide and a 17 pixel scroll bar give (500 - 70 - 34) / 2 = 198 pixels
		// each for X and Y.
		int itemWidth = (bounds.width - indexWidth - (table.getVerticalBar().getSize().x << 1)) >> 1;
		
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
		
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (!editable) {
					return;
				}
				Text text;
				TableItem item;
				Control oldEditor;
				final int selectIndex = table.getSelectionIndex();
				if (selectIndex < 0) {
					return;
				}
				item = table.getItem(selectIndex);
				Point point = new Point(e.x, e.y);

				int clickedCell = 0;
				for (int i = 0; i < table.getColumnCount(); i++) {
					if (item.getBounds(i).contains(point)) {
						clickedCell = i;
						break;
					}
				}
				// Only the Y column (index 2) can be edited; a click outside every cell leaves
				// clickedCell at 0 and is ignored as well.
				if(clickedCell < 2) {
					return;
				}
				final int selectCol = clickedCell;
				final String itemString = item.getText(selectCol);
				// Only one editor exists at a time, so any previous one is disposed first.
				oldEditor = fTableEditor.getEditor();
				if(oldEditor != null) {
					oldEditor.dispose();
				}
				text = new Text(table, SWT.NONE);
				text.setText(itemString);
				
				fTableEditor.grabHorizontal = true;
				fTableEditor.minimumHeight = text.getSize().y;
				fTableEditor.minimumWidth = text.getSize().x;

				text.selectAll();
				text.setFocus();
				text.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						String newValue = text.getText();
						// Invalid input restores the original text and closes the editor, leaving
						// the cell unchanged.
						if(!inputCheck(newValue)) {
							text.setText(itemString);
							text.dispose();
							return;
						}
						newValue = standardString(newValue, paramBean);
						item.setText(selectCol, newValue);
						int selectRow = table.getSelectionIndex();
						text.dispose();
						// The change is only propagated when the normalized text differs from what
						// the cell held before.
						if(selectCol == 2 && itemString.compareTo(newValue) != 0) {
							handleTableYItemChanged(selectRow, selectCol, newValue);
						}
					}
				});
				
				text.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						
						// Enter and Tab commit the same way losing focus does; Escape closes the
						// editor without writing.
						if (e.character == SWT.CR || e.character == SWT.TAB) {
							String newValue = text.getText();
							if(!inputCheck(newValue)) {
								text.setText(itemString);
								text.dispose();
								return;
							}
							newValue = standardString(newValue, paramBean);
							item.setText(selectCol, newValue);
							int selectRow = table.getSelectionIndex();
							text.dispose();
							if(selectCol == 2 && itemString.compareTo(newValue) != 0) {
								handleTableYItemChanged(selectRow, selectCol, newValue);
							}
						}
						if (e.character == SWT.ESC) {
							text.dispose();
						}
					}
				});
				fTableEditor.setEditor(text, item, selectCol);
			}
		});
	
	}
	
	/**
	 * Update axis.
	 *
	 * @param pointsPosArray the points pos array
	 * @return the list
	 */
	private List<double[]> updateAxis(JSONArray pointsPosArray) {
		this.xArray = new ArrayList<>();
		this.yArray = new ArrayList<>();
		
		pointsPosArray.stream().forEach(point -> {
			// Only checked when assertions are enabled; otherwise a non-array entry fails on the
			// cast below.
			assert point instanceof JSONArray;
			JSONArray posArray = (JSONArray) point;
			Object x = posArray.get(0);
			Object y = posArray.get(1);
		
			// Entries that are neither BigDecimal nor Integer are skipped.
			if (x instanceof BigDecimal) {
				xArray.add((BigDecimal) x);
			} else if (x instanceof Integer) {
				xArray.add(new BigDecimal((Integer) x));
			}
			if (y instanceof BigDecimal) {
				yArray.add((BigDecimal) y);
			} else if (y instanceof Integer) {
				yArray.add(new BigDecimal((Integer) y));
			}
		});

		double[] xs = this.xArray.stream().mapToDouble(xValue -> Double.parseDouble(String.valueOf(xValue))).toArray();
		// The x range comes from the first and last entries, so the points are expected in
		// ascending x order; an empty array fails here.
		xRangeMin = xs[0];
		xRangeMax = xs[xs.length - 1];

		double[] ys = this.yArray.stream().mapToDouble(yValue -> Double.parseDouble(String.valueOf(yValue))).toArray();

		// The y axis spans the parameter's allowed range, not the range of the data.
		yRangeMax = paramBean.getValue().getMax().doubleValue();
		yRangeMin = paramBean.getValue().getMin().doubleValue();

		// widen narrow value ranges to at least 20 units
		Double rangeDiff = yRangeMax - yRangeMin;
		// Example: min 0 and max 10 give a difference of 10, so 5 is added on each side and the
		// axis runs from -5 to 15.
		if (rangeDiff < 20) {
			yRangeMax = Math.round(yRangeMax + (20 - rangeDiff) / 2);
			yRangeMin = Math.round(yRangeMin - (20 - rangeDiff) / 2);
		}
		
		
		xAxis = xyGraph.getPrimaryXAxis();
		yAxis = xyGraph.getPrimaryYAxis();
		xAxis.setRange(xRangeMin, xRangeMax);
		yAxis.setRange(yRangeMin, yRangeMax);

		List<double[]> pointsList = new ArrayList<double[]>();
		pointsList.add(xs);
		pointsList.add(ys);

		return pointsList;
	}
	
	/**
	 * Handle table x item changed.
	 *
	 * @param items the items
	 */
	public void handleTableXItemChanged(TableItem[] items) {
		
		// Reads X from column 1 and Y from column 2; items must hold at least as many rows as
		// xArray.
		for (int i = 0; i < xArray.size(); i++) {
			xArray.set(i, new BigDecimal(items[i].getText(1)));
			yArray.set(i, new BigDecimal(items[i].getText(2)));
		}

		setTableUpdate();
	}
	
	/**
	 * Handle table y item changed.
	 *
	 * @param row the row
	 * @param col the col
	 * @param newValue the new value
	 */
	public void handleTableYItemChanged(int row, int col, String newValue) {
		
		// yArray must be updated before setTableUpdate, which serializes it into the parameter.
		yArray.set(row, new BigDecimal(newValue));
		setTableUpdate();
		
		DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
		// Points updateY at the edited row; updateY maps it through controlPointOrigIndexes to the
		// data index.
		curve.currentControlPointIndex = row;
		curve.updateY(Double.parseDouble(newValue));
	}
	
	/**
	 * Sets the table update.
	 */
	public void setTableUpdate() {

		// Snapshots are taken before and after the write so listeners receive both the old and the
		// new value.
		oldParamBean = paramBean.clone();

		// write the table values back to the parameter
		paramBean.getValue().setCurrentValue(getJsonArrayWithList(xArray, yArray, paramBean.getType()));

		ParamBean newParamBean = paramBean.clone();

		EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);

	}
	
	/**
	 * Gets the column index.
	 *
	 * @param table the table
	 * @param column the column
	 * @return the column index
	 */
	public int getColumnIndex(Table table, TableColumn column) {
		TableColumn[] columns = table.getColumns();
	    for(int i = 0; i < columns.length; i++) {
	        if(columns[i].equals(column)) {
	            return i;
	        }
	    }
	    // Returned when the column does not belong to the table.
	    return -1;
	}
	
	/**
	 * Gets the table item text.
	 *
	 * @param table the table
	 * @param item the item
	 * @return the table item text
	 */
	public String[] getTableItemText(Table table, TableItem item) {
	    int count = table.getColumnCount();
	    String[] strs = new String[count];
	    for(int i = 0; i < count; i++) {
	        strs[i] = item.getText(i);
	    }
	    return strs;
	}

	/**
	 * Sort.
	 *
	 * @param table the table
	 * @param column the column
	 * @param isAscend the is ascend
	 */
	public void sort(Table table, TableColumn column, boolean isAscend) {
		int colIndex = getColumnIndex(table, column);
		TableItem[] items = table.getItems();
		String strVal1 = "";
		String strVal2 = "";
		int numVal1 = 0, numVal2 = 0;
		
		// Insertion sort over cell values parsed as integers, so a decimal or non-numeric cell
		// throws NumberFormatException; scanning stops at the first empty cell.
		for (int i = 1; i < items.length; i++) {
			strVal2 = items[i].getText(colIndex);
	
	        if (strVal2.equals("")){
	            break;
	        }
			
			for (int j = 0; j < i; j++) {
				strVal1 = items[j].getText(colIndex);
				numVal1 = Integer.valueOf(strVal1).intValue();
				numVal2 = Integer.valueOf(strVal2).intValue();
				
				boolean isLessThan = false;

				if (numVal2 < numVal1) {
					isLessThan = true;
				}
				
				if (!((isAscend && isLessThan) || (!isAscend && !isLessThan)))
					continue;
				
				String[] values = getTableItemText(table, items[i]);
				Object obj = items[i].getData();
				// SWT table items cannot be moved, so the item is recreated at position j with its
				// texts and data, and the items array is read again.
				items[i].dispose();
				TableItem item = new TableItem(table, SWT.NONE, j);
				item.setText(values);
				item.setData(obj);
				items = table.getItems();
				break;
			}
		}
	}
	
	/**
	 * Sets the points to table.
	 */
	public void setPointsToTable() {

		// show calls updateAxis before the table is created, so this can run while the table does
		// not yet exist.
		if(table == null) {
			return;
		}
		
		table.removeAll();
		for (int i = 0; i < xArray.size(); i++) {
			TableItem item = new TableItem(table, SWT.CENTER);
			BigDecimal xVal = xArray.get(i);
			BigDecimal yVal =  yArray.get(i);
			item.setText(0, String.valueOf(i));
			item.setBackground(0, new Color(item.getDisplay(), 200, 200, 200));
			item.setText(1, String.valueOf(xVal));
			item.setText(2, String.valueOf(yVal));
		}
	
	}
	
	/**
	 * Gets the json array with points.
	 *
	 * @param xs the xs
	 * @param ys the ys
	 * @param type the type
	 * @return the json array with points
	 */
	private JSONArray getJsonArrayWithPoints(double[] xs, double[] ys, String type) {
		JSONArray valueJsonArray = new JSONArray();
		// Unset decimals count as 0, as in standardString.
		int decimals = paramBean.getValue().getDecimals() == null ? 0 : paramBean.getValue().getDecimals();
		
		// For tableCurve the stored value holds one y list per gain entry; only the list at the
		// combo's selected index is replaced, inside the existing array, and x values are not
		// written.
		if (type.equals("tableCurve")) {
			int selectedIndex = combo.getSelectionIndex();
			valueJsonArray = (JSONArray)paramBean.getValue().getValue();
			JSONArray dArray = new JSONArray();
			
			for(int i = 0; i < xs.length; i++) {
				Double y = ys[i];
				// Going through the Double's string form turns 0.1 into 0.1 rather than the long
				// binary expansion of the double, before truncating to the decimals.
				BigDecimal curvey  =  new BigDecimal(y.toString()).setScale(decimals, BigDecimal.ROUND_DOWN);
				dArray.add(curvey);
			}
			valueJsonArray.put(selectedIndex, dArray);
	
			return valueJsonArray;
		}
	
		
		for (int i = 0; i < xs.length; i++) {
			Double x = xs[i];
			Double y = ys[i];
			BigDecimal curvex =  new BigDecimal(x.toString()).setScale(decimals, BigDecimal.ROUND_DOWN);
			BigDecimal curvey  =  new BigDecimal(y.toString()).setScale(decimals, BigDecimal.ROUND_DOWN);
			
			if(type.equals("curveY"))
			{
				valueJsonArray.add(curvey);
			}
			else if(type.equals("curve")) {
				JSONArray pointArray = new JSONArray();
				pointArray.add(curvex);
				pointArray.add(curvey);
				valueJsonArray.add(pointArray);
			}
			
		}
		return valueJsonArray;
	}
	
	/**
	 * Gets the json array with list.
	 *
	 * @param xArray the x array
	 * @param yArray the y array
	 * @param type the type
	 * @return the json array with list
	 */
	private JSONArray getJsonArrayWithList(List<BigDecimal> xArray, List<BigDecimal> yArray, String type) {
		JSONArray valueJsonArray = new JSONArray();
	
		// For tableCurve only the list at the combo's selected index is replaced, inside the
		// existing value array, and it holds y values only; any other type besides curveY and
		// curve yields an empty array.
		if (type.equals("tableCurve")) {
			int selectedIndex = combo.getSelectionIndex();
			valueJsonArray = (JSONArray)paramBean.getValue().getValue();
			JSONArray dArray = new JSONArray();
	
			for(int i = 0; i < xArray.size(); i++) {
	
				dArray.add(yArray.get(i));
			}
			valueJsonArray.put(selectedIndex, dArray);
	
	
			return valueJsonArray;
		}
		
		for (int i = 0; i < xArray.size(); i++) {
	
			if(type.equals("curveY"))
			{
				valueJsonArray.add(yArray.get(i));
			}
			else if(type.equals("curve")) {
				JSONArray pointArray = new JSONArray();
				pointArray.add(xArray.get(i));
				pointArray.add(yArray.get(i));
				valueJsonArray.add(pointArray);
			}
			
		}
		return valueJsonArray;
	}

	
	/**
	 * The Class DragableCurve.
	 */
	private class DragableCurve {
		
		/** The trace data provider. */
		protected CircularBufferDataProvider traceDataProvider;
		
		/** The control point xs and ys. */
		//list of dragable points
		public List<Double> controlPointXs, controlPointYs;
		
		/** The control point orig indexes. */
		public List<Integer> controlPointOrigIndexes;
		
		/** The current control point index. */
		private Integer currentControlPointIndex = -1;
		
		/** The data set. */
		//dataset
		protected double[] xs, ys;

		/**
		 * Instantiates a new dragable curve.
		 *
		 * @param xyGraph the xy graph
		 * @param xs the xs
		 * @param ys the ys
		 */
		public DragableCurve(IXYGraph xyGraph, double[] xs, double[] ys) {
			this.xs = xs;
			this.ys = ys;

			// Non-chronological buffer sized to the point count and updated by whole y arrays;
			// setCurrentYDataArray is called again after each edit so the trace redraws.
			traceDataProvider = new CircularBufferDataProvider(false);
			traceDataProvider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
			
			traceDataProvider.setBufferSize(xs.length);
			traceDataProvider.setCurrentXDataArray(xs);
			traceDataProvider.setCurrentYDataArray(ys);

			Trace trace = new Trace("Trace1-XY Plot", xAxis, yAxis, traceDataProvider);
			traceDataProvider.addDataProviderListener(trace);
			trace.setPointStyle(Trace.PointStyle.POINT);
			trace.setTraceType(Trace.TraceType.SOLID_LINE);
			trace.setLineWidth(2);
			trace.setPointSize(6);
			trace.setAntiAliasing(true);
			xyGraph.addTrace(trace);

			int xsNum = xs.length;

			controlPointOrigIndexes = new ArrayList<>();
			controlPointXs = new ArrayList<>();
			controlPointYs = new ArrayList<>();
			// Every data point becomes a control point, and its original index equals its
			// position.
			for (int i = 0; i < xsNum; i++) {
				controlPointXs.add(xs[i]);
				controlPointYs.add(ys[i]);
				controlPointOrigIndexes.add(i);

			}
		}

		/**
		 * Update Y.
		 *
		 * @param value the value
		 */
		public void updateY(double value) {
			
			int index = controlPointOrigIndexes.get(currentControlPointIndex);
			// Writes into the array last handed to the constructor or updateCurve, which
			// mouseReleased later serializes.
			ys[index] = value;
			traceDataProvider.setCurrentYDataArray(ys);
			controlPointYs.set(currentControlPointIndex, value);
						
		}
		
		/**
		 * Update curve.
		 *
		 * @param xs the xs
		 * @param ys the ys
		 */
		public void updateCurve(double[] xs, double[] ys) {
			this.xs = xs;
			this.ys = ys;
			traceDataProvider.setCurrentXDataArray(xs);
			traceDataProvider.setCurrentYDataArray(ys);
			
			controlPointOrigIndexes = new ArrayList<>();
			controlPointXs = new ArrayList<>();
			controlPointYs = new ArrayList<>();
			for (int i = 0; i < xs.length; i++) {
				controlPointXs.add(xs[i]);
				controlPointYs.add(ys[i]);
				controlPointOrigIndexes.add(i);
			}
					
		}



	}

	/**
	 * Mouse handler that lets the user drag the control points of the curves vertically.
	 */
	private class ControlPointDragger extends MouseMotionListener.Stub implements MouseListener {

		/** The dragable curves. */
		private List<DragableCurve> dragableCurves;

		/** The current draging curve. */
		private DragableCurve currentDragingCurve;

		/** The armed. */
		private Boolean armed = false;

		/** The plot top and bottom Y. */
		private int plotTopY, plotBottomY;

		/**
		 * Instantiates a new control point dragger.
		 */
		public ControlPointDragger() {
			super();
			dragableCurves = new ArrayList<>();
		}

		/**
		 * Gets the dragable curves.
		 *
		 * @return the dragable curves
		 */
		public List<DragableCurve> getDragableCurves() {
			return dragableCurves;
		}
		

		/* (non-Javadoc)
		 * @see org.eclipse.draw2d.MouseListener#mouseDoubleClicked(org.eclipse.draw2d.MouseEvent)
		 */
		@Override
		public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent me) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.draw2d.MouseListener#mousePressed(org.eclipse.draw2d.MouseEvent)
		 */
		@Override
		public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
			if (!editable) {
				return;
			}
			for (DragableCurve dragableCurve : dragableCurves) {
				int validDistance = 10;
				double minDistance = -1;
				int nn_index = -1;
				// Picks the control point whose x position is nearest the press; when two are
				// equally near, the earlier point is kept.
				for (int i = 0; i < dragableCurve.controlPointOrigIndexes.size(); i++) {
					double distance = Math.pow(Math
							.abs(xAxis.getValuePosition(dragableCurve.controlPointXs.get(i), false) - me.x), 2);

					if (minDistance < 0) {
						nn_index = i;
						minDistance = distance;
					} else {
						nn_index = (distance < minDistance ? i : nn_index);
						minDistance = (distance < minDistance ? distance : minDistance);
					}
				}
				dragableCurve.currentControlPointIndex = nn_index;
				// The distance is the squared horizontal pixel offset, so a value under 10 means
				// within 3 pixels of a point's x position (3² = 9); where the press falls
				// vertically does not matter.
				armed = (minDistance < validDistance);
				if (armed) {
					plotTopY = xyGraph.getPlotArea().getBounds().y;
					plotBottomY = plotTopY + xyGraph.getPlotArea().getBounds().height;
					currentDragingCurve = dragableCurve;
					// backup a copy of the data to oldParamBean;
					oldParamBean = paramBean.clone();
					break;
				}
			}

			me.consume();

		}

		/* (non-Javadoc)
		 * @see org.eclipse.draw2d.MouseListener#mouseReleased(org.eclipse.draw2d.MouseEvent)
		 */
		@Override
		public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
			if (me.button != 1) {
				return;
			}
			if (!armed) {
				return;
			}

			// write the dragged curve back to the parameter
			paramBean.getValue().setCurrentValue(getJsonArrayWithPoints(currentDragingCurve.xs, currentDragingCurve.ys, paramBean.getType()));

			// get newParamBean;
			ParamBean newParamBean = paramBean.clone();

			EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);

			armed = false;
			currentDragingCurve.currentControlPointIndex = -1;
			me.consume();
		}

		/* (non-Javadoc)
		 * @see org.eclipse.draw2d.MouseMotionListener.Stub#mouseDragged(org.eclipse.draw2d.MouseEvent)
		 */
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
			// Drags outside the plot area's vertical span are ignored rather than clamped, so the
			// point stays where it last was.
			if (me.y < plotTopY || me.y > plotBottomY) {
				return;
			}

			double y = yAxis.getPositionValue(me.y, false);
			if (paramBean.getValue().getMax() != null && y > paramBean.getValue().getMax().doubleValue()) {
				y = paramBean.getValue().getMax().doubleValue();
			}

			if (paramBean.getValue().getMin() != null && y < paramBean.getValue().getMin().doubleValue()) {
				y = paramBean.getValue().getMin().doubleValue();
			}
			currentDragingCurve.updateY(y);

			// Without configured decimals the value is truncated to an integer.
			int decimal = paramBean.getValue().getDecimals() == null ? 0 : paramBean.getValue().getDecimals();
			BigDecimal newValue = new BigDecimal(y).setScale(decimal, BigDecimal.ROUND_DOWN);
			// The table row and yArray follow the drag live; the parameter itself and the change
			// event are only written on release.
			table.getItem(currentDragingCurve.currentControlPointIndex).setText(2, String.valueOf(newValue));
			table.setSelection(currentDragingCurve.currentControlPointIndex);
			yArray.set(currentDragingCurve.currentControlPointIndex, newValue);

			me.consume();
		}

	}
}
