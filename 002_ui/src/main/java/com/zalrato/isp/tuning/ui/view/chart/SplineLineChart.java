/*
 * Shows a parameter curve as a cubic spline in a Nebula XY graph, next to a table of its control
 * points, and writes edits back into the ParamBean. show calls updateAxis to parse the incoming
 * [x, y] pairs into splineXData/splineYData and the axis ranges, then builds a DragableCurve whose
 * SplineTrace draws the fitted spline, and finally builds the table. Edits arrive by dragging a
 * point, typing a Y cell, changing the control-point count or picking a table index; each path
 * updates the shared arrays, refits the CubicSplineFitter and refreshes the trace or table.
 * Painting the trace writes sampled Y values back into yArray and the bean's current value, while
 * mouse release and table edits also send EVENT_PARAM_VALUE_CHANGED with before and after clones.
 * show must run first, because it sets xyGraph, the axes and the table that the other methods use.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.util.CubicSplineFitter;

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
 * Spline curve view with draggable control points and an editable point table.
 */
public class SplineLineChart  {
	
	/**
	 * Snapshot of paramBean taken before an edit, at mouse press or in setTableUpdate, and sent as
	 * the old value of the change event.
	 */
	private ParamBean oldParamBean ;
	private ParamBean paramBean;
	private ModuleBean currentModuleBean;
	
	/**
	 * Placeholder ranges; updateAxis replaces all four, and the Y pair also clamps spline values
	 * while the trace paints.
	 */
	private double xRangeMin=0.5;
	private double xRangeMax=5.5;
	private double yRangeMin = 100000.0;
	private double yRangeMax = -100000.0;
	private TableEditor fTableEditor;
	
    protected Axis xAxis;
    protected Axis yAxis;
    IXYGraph xyGraph;

	private Table table;
	
	/**
	 * Point values as BigDecimal: xArray comes from the input pairs, yArray is also rewritten by
	 * SplineTrace painting, and getCurveJsonArray reads yArray to build the stored value.
	 */
	private List<BigDecimal> xArray = new ArrayList<BigDecimal>();
	private List<BigDecimal> yArray = new ArrayList<BigDecimal>();
	private Combo tableIndexcombo;
	/**
	 * Number of points used by the table, the trace buffer and the resampling; 64 matches the
	 * spinner maximum, and show sets it to 0 when no points are given, so the table stays empty.
	 */
	private int controlPoints=64;
	private Spinner ctrlPointsSpinner;
	private ControlPointDragger controlPointDragger;
	
	private DragableCurve dragableCurve1;
	private boolean editable=true;
	private boolean isAutoModule =true;
	
	/**
	 * Double copies of the current samples, fed to both the fitter and the data provider;
	 * updateCurve replaces them with new arrays of length controlPoints.
	 */
	private double[] splineXData;
	private double[] splineYData;
	
    
    /**
     * Accepts an optional minus sign, digits and an optional fraction, so "-3" and "2.5" pass
     * while "+1", ".5", "1." and "1e3" are rejected.
     */
    private boolean inputCheck(String input) {
        return input.matches("-?\\d+(\\.\\d+)?");
    }
    
    /**
     * Clamps the parsed value into the bean's [min, max] and truncates toward zero to its
     * decimals, or to a whole number when decimals is null; e.g. "12.789" with max 10 and 1
     * decimal gives "10.0", and "-1.27" with 1 decimal gives "-1.2". Callers run inputCheck first
     * so the BigDecimal parse gets numeric text.
     */
    private String standardString(String s,ParamBean paramBean) {
    	
    	
    	BigDecimal value= new BigDecimal(s);
    	
    	
    	if(value.compareTo(paramBean.getValue().getMin())<0) {
    		value= paramBean.getValue().getMin();
    	}
    	if(value.compareTo(paramBean.getValue().getMax())>0) {
    		value=paramBean.getValue().getMax();
    	}
    	return paramBean.getValue().getDecimals()==null?value.setScale(0, BigDecimal.ROUND_DOWN).toString():
    		value.setScale(paramBean.getValue().getDecimals(), BigDecimal.ROUND_DOWN).toString();
    	
    	
    }
    
	/**
	 * Builds the graph inside parent and the point table inside right, and appends the laid-out
	 * graph bounds to bounds. Without pointsPosArray no curve or dragger is made and the count
	 * becomes 0, which leaves the table empty and the spinner disabled.
	 */
	public void show(Composite parent, ParamBean paramBean,JSONArray pointsPosArray,
			Composite right,List<Rectangle> bounds,ModuleBean currentModuleBean,boolean isAutoModule) {
		this.paramBean=paramBean;
		this.currentModuleBean=currentModuleBean;
		this.isAutoModule=isAutoModule;
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new GridLayout(100, true));
		Canvas cvs = new Canvas(composite, SWT.NONE);
		cvs.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true, 100, 100));
		cvs.setEnabled(parent.getEnabled());
		
		LightweightSystem lws = new LightweightSystem(cvs);
		xyGraph = new XYGraph();		
		
		ToolbarArmedXYGraph toolbarArmedXYGraph = new ToolbarArmedXYGraph(xyGraph);
		xyGraph.setTitle(paramBean.getShowName());
		xyGraph.setShowLegend(false);
		// The graph accepts input only when both the parameter and its module are enabled.
		xyGraph.setEnabled(paramBean.getIsEnabled()&&currentModuleBean.getModuleEnable());
		lws.setContents(toolbarArmedXYGraph);	
		
		List<double[]> pointsList = new ArrayList<double[]>();
		if(pointsPosArray!=null) {
			// updateAxis must come before the DragableCurve constructor, which hands the xAxis and
			// yAxis fields set here to its SplineTrace.
			pointsList =updateAxis(pointsPosArray);
			dragableCurve1 = new DragableCurve(xyGraph, pointsList.get(0), pointsList.get(1));
			controlPointDragger = new ControlPointDragger();
			// Other methods reach the curve through get(0) of this list.
			controlPointDragger.dragableCurves.add(dragableCurve1);  
			xyGraph.getPlotArea().addMouseListener(controlPointDragger);
			xyGraph.getPlotArea().addMouseMotionListener(controlPointDragger);
		}else {
			this.controlPoints=0;
		}
		
		// Packing first makes composite.getBounds return the laid-out size, which createTable uses
		// to size the table columns.
		composite.pack();
		parent.pack();
		Rectangle curveBounds=composite.getBounds();
			bounds.add(curveBounds);
			right.setVisible(true);
			
			Composite tableComp = new Composite(right, SWT.BORDER);
			createTable(tableComp,curveBounds);
		
		
		// For the parameter keyed "curve", the module's "isStandard" value decides locking: null
		// returns with the controls left as built, true disables the canvas, graph, table and
		// spinner.
		if (paramBean.getKey().equals("curve")) {
			Boolean state=(Boolean)currentModuleBean.findParamBeanByKey("isStandard").getValue().getCurrentValue();
			if(state==null) {
				return;
			}
			if (state) {
				cvs.setEnabled(false);
				xyGraph.setEnabled(false);
				table.setEnabled(false);
				ctrlPointsSpinner.setEnabled(false);
			}
		}
	}
	/**
	 * Lays out a control-point spinner, an optional "Table Control" combo and a three-column table
	 * (Point, X, Y) whose Y cells can be edited in place.
	 */
	private void createTable(Composite parent,Rectangle bounds) {
		parent.setLayout(new GridLayout(2 , false));
        parent.setBackground(Display.getCurrent().getSystemColor(
                SWT.COLOR_WHITE));
        
        Composite controlPointComp = new Composite(parent, SWT.BORDER);
        controlPointComp.setLayout(new GridLayout(3, false));
        controlPointComp.setLayoutData(new GridData(GridData.FILL,
        		SWT.TOP, true, false));
		Label controlPointlabel = new Label(controlPointComp, SWT.NONE);
        controlPointlabel.setLayoutData(new GridData(GridData.FILL,
                GridData.FILL, true, true, 1, 1));
        controlPointlabel.setText("Control Points");
        ctrlPointsSpinner = new Spinner(controlPointComp,SWT.NONE);
        ctrlPointsSpinner.setLayoutData(new GridData(GridData.FILL,
                GridData.FILL, true, true, 2, 1));
        // The selection is set while the spinner still has SWT's default maximum of 100, so 64 is
        // kept; the limits then become [3, 64].
        ctrlPointsSpinner.setSelection(64);
        ctrlPointsSpinner.setMaximum(64);
        ctrlPointsSpinner.setMinimum(3);
        // With zero digits the selection is the plain point count, so the division in
        // widgetSelected leaves it unchanged.
        ctrlPointsSpinner.setDigits(0);
        // Without points there is no curve for the count to change.
        ctrlPointsSpinner.setEnabled(controlPointDragger!=null&&paramBean.getIsEnabled()&&currentModuleBean.getModuleEnable());
        
        // clamp typed value into range once the spinner loses activation
        ctrlPointsSpinner.addListener(SWT.Deactivate, e->{
			// cleared text shows the current count again
			if(ctrlPointsSpinner.getText().isEmpty()) {
				ctrlPointsSpinner.setSelection(ctrlPointsSpinner.getSelection());
			}
			// Typed text outside [3, 64] is pulled back to the nearest limit, e.g. 80 becomes 64
			// and 1 becomes 3.
			int val=Integer.parseInt(ctrlPointsSpinner.getText());
			if(val<ctrlPointsSpinner.getMinimum()) {
				ctrlPointsSpinner.setSelection(ctrlPointsSpinner.getMinimum());
			}else if(val>ctrlPointsSpinner.getMaximum()) {
				ctrlPointsSpinner.setSelection(ctrlPointsSpinner.getMaximum());
			}
			// Firing Selection by hand runs widgetSelected even when the value did not change, so
			// the curve is resampled and the table rebuilt.
			ctrlPointsSpinner.notifyListeners(SWT.Selection, new Event());
        });
        ctrlPointsSpinner.addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent event) {
        		// Enter goes through the Deactivate handler, so a typed count takes effect without
        		// the spinner losing activation.
        		if(event.keyCode ==SWT.CR || event.keyCode  == SWT.KEYPAD_CR) {
        			ctrlPointsSpinner.notifyListeners(SWT.Deactivate, new Event());
        		}
        	}
        });
        ctrlPointsSpinner.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				
				// The new count drives updateCurve, which resamples the current spline at that
				// many points, and setPointsToTable then rebuilds the rows from the new arrays.
				controlPoints = (int)(ctrlPointsSpinner.getSelection()/Math.pow(10.0,ctrlPointsSpinner.getDigits()));
				DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
				curve.updateCurve();;
				setPointsToTable();
			}
        	
        });
        // The combo lists one entry per element of the module's ":gains" value; a null value gives
        // an empty list.
        if(isAutoModule) {
            Composite tableIndexComp = new Composite(parent, SWT.BORDER);
            tableIndexComp.setLayout(new GridLayout(3, false));
            tableIndexComp.setLayoutData(new GridData(GridData.FILL,
                    SWT.TOP, true, false));
            Label tableIndexlabel = new Label(tableIndexComp, SWT.NONE);
            tableIndexlabel.setLayoutData(new GridData(GridData.FILL,
                    GridData.FILL, true, true, 1, 1));
            tableIndexlabel.setText("Table Control");
            tableIndexcombo = new Combo(tableIndexComp, SWT.READ_ONLY);
            tableIndexcombo.setLayoutData(new GridData(GridData.FILL,
                    GridData.FILL, true, true, 2, 1));
            ParamBean gainsBean = currentModuleBean.findParamBeanByKey(":gains");
            JSONArray gainsArray = (JSONArray)gainsBean.getValue().getValue();
            if(gainsArray==null) {
            	gainsArray = new JSONArray();
            }
            for (Object obj : gainsArray) {
            	tableIndexcombo.add(obj.toString());
            }
            tableIndexcombo.select(0);
            tableIndexcombo.select(0);
            tableIndexcombo.addSelectionListener(new SelectionAdapter() { 
            	
				// On a new index the count is reset to 64 and the curve resampled, the points of
				// that index are fetched through CallbackManager and parsed by updateAxis, which
				// replaces splineXData/splineYData. The fitter is then seeded with those samples
				// before resampling again and refilling the table.
				public void widgetSelected(SelectionEvent e) {
					ctrlPointsSpinner.setSelection(64);
					ctrlPointsSpinner.notifyListeners(SWT.Selection, new Event());
					CallbackManager callbackManager = CallbackManager.getInstance();
					JSONArray pointsPosArray = (JSONArray)callbackManager.processCallback(currentModuleBean, 
							paramBean.getCategory(), paramBean.getKey(), tableIndexcombo.getSelectionIndex());
					updateAxis(pointsPosArray);
					dragableCurve1.splineTrace.fitter.setSamples(splineXData, splineYData);
					DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
					curve.updateCurve();
					setPointsToTable();
				}
            	
            });
        }
		table = new Table(parent,
                SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Same enable rule as the graph.
		table.setEnabled(paramBean.getIsEnabled()&&currentModuleBean.getModuleEnable());
       
		GridData tableGridData = new GridData(GridData.FILL,
				GridData.FILL, true, true, 2, 1);
		table.setLayoutData(tableGridData);
		fTableEditor = new TableEditor(table);
		fTableEditor.horizontalAlignment = SWT.LEFT;
		fTableEditor.grabHorizontal = true;
		
	    int indexWidth = 70;
	    // The two data columns split the width left after the index column and twice the vertical
	    // scrollbar width; with a 400 px wide graph and a 17 px bar, (400-70-34)>>1 gives 148 px
	    // each.
	    int itemWidth=(bounds.width-indexWidth-(table.getVerticalBar().getSize().x<<1))>>1;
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
				if(!editable) {
					return;
				}
				int selectRow = table.getSelectionIndex();
				if (selectRow < 0) {
					return;
				}
				
				TableItem item = table.getItem(selectRow);
				Point point = new Point(e.x, e.y);
				// If no cell contains the click, clickedCell stays 0 and the next check ignores
				// it.
				int clickedCell = 0;
				for (int i = 0; i < table.getColumnCount(); i++) {
					if (item.getBounds(i).contains(point)) {
						clickedCell = i;
						break;
					}
				}
				
				// only the Y column is editable
				if(clickedCell<2) {
					return;
				}
				final int selectCol = clickedCell;
				String itemString = item.getText(selectCol);
				// One editor at a time: any earlier Text editor is disposed before a new one is
				// made.
				Control oldEditor = fTableEditor.getEditor();
				if (oldEditor != null)
					oldEditor.dispose();

				final Text text = new Text(table, SWT.NONE);
				text.setText(itemString);
				fTableEditor.grabHorizontal = true;
				fTableEditor.minimumHeight = text.getSize().y;
				fTableEditor.minimumWidth = text.getSize().x;
				
				text.selectAll();
				text.setFocus();
				text.addFocusListener(new FocusAdapter() {

					// Invalid text disposes the editor and leaves the cell as it was; valid text
					// is clamped and truncated, written into the cell, and passed on only if it
					// differs from the old cell text.
					public void focusLost(FocusEvent e) {
						String newValue = text.getText();
						if(!inputCheck(newValue)) {
							text.setText(itemString);
							text.dispose();
							return;
						}
						newValue = standardString(newValue,paramBean);
						item.setText(selectCol,newValue);
						int selectRow = table.getSelectionIndex();
						text.dispose();
						// The strings are compared after formatting, so typing "5.0" into a cell
						// showing "5" with null decimals gives "5" again and changes nothing.
						if (selectCol == 2&&itemString.compareTo(newValue) != 0) {
							handleTableYItemChanged(selectRow, selectCol, newValue);
						}
					}
				});
				text.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						// Enter and Tab commit exactly like losing focus does.
						if (e.character == SWT.CR ||e.character == SWT.TAB) {
							String newValue = text.getText();
							if(!inputCheck(newValue)) {
								text.setText(itemString);
								text.dispose();
								return;
							}
							newValue = standardString(newValue,paramBean);
							item.setText(selectCol,newValue);
							int selectRow = table.getSelectionIndex();
							text.dispose();
							if (selectCol == 2&&itemString.compareTo(newValue) != 0) {
								handleTableYItemChanged(selectRow, selectCol, newValue);
							}
						}
						// Escape drops the editor without writing anything.
						if (e.character ==SWT.ESC) {
							text.dispose();
						}
					}
				});
				fTableEditor.setEditor(text, item, selectCol);
			}
		});

	}
	/**
	 * Each element must be an [x, y] JSONArray; values of type BigDecimal or Integer are taken and
	 * any other type is skipped. The parsed points also set the axis ranges and are returned as
	 * {xs, ys}.
	 */
	private List<double[]> updateAxis(JSONArray pointsPosArray){
		xArray=new ArrayList<BigDecimal>();
		yArray=new ArrayList<BigDecimal>();
		pointsPosArray.stream().forEach(pointPos->{
			assert(pointPos instanceof JSONArray);
			JSONArray posArray = (JSONArray)pointPos;
			Object x=posArray.get(0);
			Object y=posArray.get(1);
			if(x instanceof BigDecimal) {
				xArray.add((BigDecimal)x);
			}else if(x instanceof Integer) {
				xArray.add(new BigDecimal((Integer)x));
			}
			
			if(y instanceof BigDecimal) {
				yArray.add((BigDecimal)y);
			}else if(y instanceof Integer) {
				yArray.add(new BigDecimal((Integer)y));
			}
		});
		// Each BigDecimal goes through its string form and Double.parseDouble to get a double.
		splineXData = xArray.stream().mapToDouble(xValue->Double.parseDouble(String.valueOf(xValue))).toArray();
		// The X axis spans the first to the last x as given in the input.
		xRangeMin = splineXData[0];
		xRangeMax = splineXData[splineXData.length-1];
		
		
		splineYData = yArray.stream().mapToDouble(yValue->Double.parseDouble(String.valueOf(yValue))).toArray();
		yRangeMax = paramBean.getValue().getMax().doubleValue();
		yRangeMin = paramBean.getValue().getMin().doubleValue();
		// widen narrow Y ranges to at least 20 units
		Double rangeDiff=yRangeMax-yRangeMin;
		if(rangeDiff<20) {
			yRangeMax = Math.round(yRangeMax+(20.0-rangeDiff)/2);
			yRangeMin = Math.round(yRangeMin-(20.0-rangeDiff)/2);
		}
		xAxis=xyGraph.getPrimaryXAxis();
		yAxis=xyGraph.getPrimaryYAxis();
		xAxis.setRange(xRangeMin,xRangeMax);
		yAxis.setRange(yRangeMin,yRangeMax);
		
		List<double[]> pointsList = new ArrayList<double[]>();
		pointsList.add(splineXData);
		pointsList.add(splineYData);
		return pointsList;
	}
	/**
	 * The edited row becomes the current control point, so updateY changes splineYData at that row
	 * and refits, and setTableUpdate then stores the curve and sends the change event.
	 */
	public void handleTableYItemChanged(int row,int col,String newValue) {
		DragableCurve curve = controlPointDragger.getDragableCurves().get(0);
		curve.currentControlPointIndex = row;
		curve.updateY(Double.parseDouble(newValue));
		setTableUpdate();
	}
	
	/**
	 * table数据变化 更新设置
	 */
	public void setTableUpdate() {
		
		// Cloning before and after the update lets listeners compare old and new values.
		oldParamBean = paramBean.clone();
			// The stored value is rebuilt from yArray through getCurveJsonArray.
			paramBean.getValue().setCurrentValue(
					getCurveJsonArray(paramBean.getType()));

		ParamBean newParamBean = paramBean.clone();
		EventManager.getInstance().notifyEvent(
				"EVENT_PARAM_VALUE_CHANGED", oldParamBean,
				newParamBean);
	}
	/**
	 * Linear search by equals; -1 when the column does not belong to the table.
	 */
	public  int getColumnIndex(Table table, TableColumn column) {
	    TableColumn[] columns = table.getColumns();
	     for (int i=0; i<columns.length; i++)
	          if (columns[i].equals(column)) { return i;  }
	     return -1;
	}
	
	/**
	 * Returns one string per table column, in column order.
	 */
	public  String[] getTableItemText(Table table,TableItem item) {
	    int count = table.getColumnCount();
	     String[] strs = new String[count];
	     for (int i=0; i<count; i++) {
	    	 strs[i] = item.getText(i);
	     }
	    return strs;
	}
	
	/**
	 * Does nothing before createTable has built the table. Rows are rebuilt from the first
	 * controlPoints samples, and X and Y are shown rounded to whole numbers, e.g. 12.6 appears as
	 * "13".
	 */
	public void setPointsToTable() {
		if(table==null) {
			return;
		}
		table.removeAll();
		for (int i = 0; i < controlPoints; i++) {
			TableItem item = new TableItem(table, SWT.CENTER);
			item.setText(0, String.valueOf(i));
			item.setBackground(0, new Color(item.getDisplay(),200,200,200));
			item.setText(1, String.valueOf(Math.round(splineXData[i])));
			item.setText(2, String.valueOf(Math.round(splineYData[i])));
		}
	}
	// "tableSplineCurve" replaces the selected table row with the Y values; "splineCurve" returns the Y values
	private JSONArray getCurveJsonArray(String type) {
		// Types other than the two named below give an empty array.
		JSONArray curveJsonArray = new JSONArray();
		
		if (type.equals("tableSplineCurve")) {
			int selectedIndex = tableIndexcombo.getSelectionIndex();
			curveJsonArray=(JSONArray)paramBean.getValue().getValue();
			JSONArray dArray = new JSONArray();
			// Only the first xArray.size() Y values are copied, so the row holds one value per
			// input point.
			for (int i = 0; i < xArray.size(); i++) {
				dArray.add(yArray.get(i));
			}
			// Replaces the selected row inside the array held by paramBean, so the stored value changes
			// before setCurrentValue is called.
			curveJsonArray.put(selectedIndex, dArray);
			return curveJsonArray;
		}else if (type.equals("splineCurve")){
		
			for (int i = 0; i < xArray.size(); i++) {
				curveJsonArray.add(yArray.get(i));
			}
		}
		return curveJsonArray;
	}
	
    

    // A curve with draggable control points.
    private class DragableCurve {
        /**
         * Holds the samples drawn as point markers; Y update mode with a buffer as long as the
         * input points.
         */
        protected CircularBufferDataProvider traceDataProvider;

        /**
         * Rebuilt from splineXData/splineYData by setTraceData; mousePressed hit-tests against the
         * X list.
         */
        public List<Double> controlPointXs;
        public List<Double> controlPointYs;

        /**
         * -1 means no point is selected; set by mousePressed or handleTableYItemChanged and read
         * by updateY and mouseDragged.
         */
        private Integer currentControlPointIndex = -1;
        private SplineTrace splineTrace;
        
        /**
         * Wires the provider and trace into the graph and copies the first controlPoints entries
         * of xs and ys, so both arrays need at least that many values.
         */
        public DragableCurve(IXYGraph xyGraph, double[] xs, double[] ys) {
        	
        	traceDataProvider = new CircularBufferDataProvider(false);
            traceDataProvider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
            traceDataProvider.setBufferSize(xs.length);
            traceDataProvider.setCurrentXDataArray(xs);
            traceDataProvider.setCurrentYDataArray(ys);
            splineTrace = new SplineTrace("Trace1-XY Plot", xAxis, yAxis, traceDataProvider);

           
            CubicSplineFitter curveFitter = splineTrace.getCurveFitter();
            // seed the fitter with the initial samples
            if (curveFitter!=null) {
            	curveFitter.setSamples(xs,ys);
            }
            // As a provider listener the trace redraws when triggerUpdate runs.
            traceDataProvider.addDataProviderListener(splineTrace);
            xyGraph.addTrace(splineTrace);
            controlPointXs = new ArrayList<Double>();
            controlPointYs = new ArrayList<Double>();
            
            for (int i = 0; i < controlPoints; i++) {
            	controlPointXs.add(xs[i]);
            	controlPointYs.add(ys[i]);
            }

        }

        /**
         * Writes the value into splineYData at the current index, refits the whole spline on the
         * shared arrays, then pushes the arrays to the provider and repaints.
         */
        public void updateY(double value) {
        	int index = this.currentControlPointIndex;
        	CubicSplineFitter curveFitter = splineTrace.getCurveFitter();
        	
            if (curveFitter!=null) {
            	splineYData[index] =value;
            	curveFitter.setSamples(splineXData,splineYData);
            }
            setTraceData();
        	splineTrace.getXYGraph().repaint();
		}
        
        public void updateCurve() {
        	ParamBean curvePxParamBean = currentModuleBean.findParamBeanByKey("curvePx");
        	// The "curvePx" value is copied into a JSONArray; each BigDecimal or Integer element
        	// adds 2 to that power to the X extent.
        	JSONArray pxArray = new JSONArray(curvePxParamBean.getValue().getValue());
        	// X extent is the sum of 2^px over all segments
        	double xRange=0;
    		for (int i = 0; i < pxArray.size(); i++) {
    			if(pxArray.get(i) instanceof BigDecimal) {
    				xRange+=Math.pow(2,((BigDecimal)pxArray.get(i)).doubleValue());
    			}else if(pxArray.get(i) instanceof Integer){
    				xRange+=Math.pow(2,((Integer)pxArray.get(i)).doubleValue());
    			}
        	}
        	CubicSplineFitter curveFitter = splineTrace.getCurveFitter();
        	
            if (curveFitter!=null) {
            	// Resampling starts at the first current x, truncated to an int, and ends at
            	// xRange.
            	int start =(int)splineXData[0];
            	splineXData = new double[controlPoints];
            	splineYData = new double[controlPoints];
            	for (int i = 0; i < controlPoints; i++) {
            		// E.g. curvePx [4, 4, 5] gives xRange 16+16+32 = 64; with start 0 and 5 points
            		// the samples fall at x = 0, 16, 32, 48, 64, and each Y is read from the
            		// spline fitted before the arrays were replaced.
            		int pointX = Math.round((float)(xRange - start) / (controlPoints-1) * i)+start;
                
					splineXData[i]=pointX;
    				splineYData[i] = curveFitter.spline(pointX);
            	}
            	// The fitter is reseeded with the resampled points, so later drags edit this new
            	// set.
            	curveFitter.setSamples(splineXData,splineYData);
            }
        	setTraceData();
        	splineTrace.getXYGraph().repaint();
		}
        
        /**
         * Sizes the provider buffer to controlPoints, loads the arrays, triggers a redraw and
         * rebuilds the hit-test lists from the same data.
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
     * Spline trace.
     *
     */
    private class SplineTrace extends Trace {

        /**
         * Fitter evaluated between samples while painting; it is reseeded whenever the samples
         * change.
         */
        private CubicSplineFitter fitter;
        /**
         * X spacing, in axis units, between interpolated points along the drawn line.
         */
        private double step =0.1;

        public SplineTrace(String name) {
            super(name);
            setInitSettings();
        }

        public SplineTrace(String name, Axis xAxis, Axis yAxis, IDataProvider dataProvider) {
            super(name, xAxis, yAxis, dataProvider);

            setInitSettings();
        }

        /**
         * The trace itself draws only point markers at the samples; the spline line comes from
         * paintInternalFigure.
         */
        private void setInitSettings() {
            setPointStyle(PointStyle.POINT);
            setTraceType(TraceType.POINT);
            setCurveFitter(new CubicSplineFitter());
            setLineWidth(2);
            setPointSize(6);
            setAntiAliasing(true);
        }

        public void setCurveFitter(CubicSplineFitter _fitter) {
            fitter = _fitter;
        }

        public CubicSplineFitter getCurveFitter() {
            return fitter;
        }

        /**
         * Walks each pair of neighbouring sample x values in 0.1 steps, evaluates the spline,
         * clamps it to the Y axis range and converts it to pixels for one polyline. Along the way
         * it also stores spline Y values into yArray and then the bean's current value, so each
         * repaint refreshes the stored curve without sending an event.
         */
        private void paintInternalFigure(Graphics graphics) {
            graphics.setAntialias(SWT.ON);

            graphics.setForegroundColor(getTraceColor());
            graphics.setLineWidth(getLineWidth());

            // Fetch underlying data
            IDataProvider traceDataProvider = getDataProvider();

            if (traceDataProvider==null) {
                // A trace built without a provider cannot be painted, so this fails loudly
                // instead.
                throw new RuntimeException("No DataProvider defined for splineTrace: " + getName());
            }

            // Holding the provider's lock keeps sample count and values consistent while they are
            // read.
            synchronized(traceDataProvider) {

                final int sampleSize = traceDataProvider.getSize();
                double[] xSample = new double[sampleSize];
                for (int i=0; i<sampleSize; i++) {
                    xSample[i] = traceDataProvider.getSample(i).getXValue();
                }
                
                NoRepeatsPointsList list = new NoRepeatsPointsList();
                // Null decimals is treated as 0, so stored values are truncated to whole numbers.
                int decimals=paramBean.getValue().getDecimals()==null?0:paramBean.getValue().getDecimals();
                int k=0;
                for (int i=0; i<sampleSize-1; i++) {
                    // Iterate through the given samples and for each pair, interpolate the
                    // intermediate points using the spline function.
                    for (double xVal=xSample[i]; xVal<xSample[i+1]; xVal+=step) {
                        double yVal = fitter.spline(xVal);
                        //compress in range
                        yVal = yVal<yRangeMin?yRangeMin:yVal;
                        yVal = yVal>yRangeMax?yRangeMax:yVal;
                        org.eclipse.draw2d.geometry.Point dpPos = new org.eclipse.draw2d.geometry.Point(getXAxis().getValuePosition(xVal, false), getYAxis().getValuePosition(yVal, false));

                        list.addPoint(dpPos);
                        // (int)xVal truncates, so a point at x = 16 is matched by the first step
                        // whose value truncates to 16, and k then moves on to the next input x.
                        if((int)xVal== xArray.get(k).intValue()) {
                        	
                        	yArray.set(k,new BigDecimal(yVal).setScale(decimals, BigDecimal.ROUND_DOWN));
                        	k++;
                        }
                    }
                }
                // The stepping range excludes each right end, so the final x is never reached; its
                // Y is taken from the provider's last sample.
                yArray.set(k,new BigDecimal(traceDataProvider.getSample(sampleSize-1).getYValue()).setScale(decimals, BigDecimal.ROUND_DOWN));
                graphics.drawPolyline(list);
                paramBean.getValue().setCurrentValue(getCurveJsonArray(paramBean.getType()));
            }
        }

        /**
         * The superclass draws the markers first; pushState and popState in finally keep the
         * colour and line-width changes from reaching later figures, even when painting throws.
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
     * A MouseListener and MouseMotionListener that will drag the control point around
     * when they are pressed and dragged.
     */
    private class ControlPointDragger extends MouseMotionListener.Stub implements MouseListener {

        // We support drag multiple curves which their control points too near.
        private List<DragableCurve> dragableCurves;
        /**
         * Curve armed by the last press; released and dragged events act on it.
         */
        private DragableCurve currentDragingCurve;

        // whether the dragger is armed.
        private Boolean armed = false;
        /**
         * Vertical pixel limits of the plot area taken at press time; drags outside them are
         * ignored.
         */
        private int plotTopY;
        private int plotBottomY;

        public ControlPointDragger() {
            dragableCurves = new ArrayList<DragableCurve>();
        }

        public List<DragableCurve> getDragableCurves() {
            return dragableCurves;
        }

        public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent me) {
        };

        /**
         * Finds the control point nearest the click by squared horizontal pixel distance and arms
         * only when that is under 10, about 3 px: a marker at 100 px armed by a click at 103 (9)
         * but not at 104 (16). The index is stored even when not armed; on arming, the plot bounds
         * and a bean snapshot are kept.
         */
        public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
        	if(!editable) {
				return;
			}
            // Pick the control point nearest to the mouse in x (squared pixel distance).
            for(DragableCurve dragableCurve : dragableCurves) {

            	int validDistance=10;
                double minDistance = -1;
                int nn_index = -1;
                for(int i=0;i<dragableCurve.controlPointXs.size();i++){
                    double distance = Math.pow(Math.abs(xAxis.getValuePosition(dragableCurve.controlPointXs.get(i), false) - me.x), 2);
                    if (minDistance<0) {
                        nn_index = i;
                        minDistance=distance;
                    } else {
                        nn_index = distance<minDistance?i:nn_index;
                        minDistance = distance<minDistance?distance:minDistance;
                    }
                }

                dragableCurve.currentControlPointIndex = nn_index;
                
                // Only the curve count and the distance limit decide arming; the click's Y
                // position is not checked.
                armed = minDistance<validDistance;
                
                if (!armed) {
                    continue;
                }
                
                
                // vertical bounds of the plot area
                plotTopY = xyGraph.getPlotArea().getBounds().y;
                plotBottomY = plotTopY + xyGraph.getPlotArea().getBounds().height;

                currentDragingCurve = dragableCurve;
                oldParamBean = paramBean.clone();
                break;

            }
            me.consume();
        }

        /**
         * Only a left-button release ends an armed drag; it stores the curve built from yArray,
         * sends the change event against the snapshot from the press, and clears the selection.
         */
        public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
            if (me.button != 1) {
                return;
            }

            if (!armed) {
                return;
            }
            
            paramBean.getValue().setCurrentValue(getCurveJsonArray(paramBean.getType()));
            ParamBean newParamBean = paramBean.clone();
            EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean,
                    newParamBean);

            armed = false;
            
            currentDragingCurve.currentControlPointIndex = -1;

            me.consume();
        }

        /**
         * Ignores drags while not armed, with no point selected, or outside the plot's vertical
         * bounds captured at press.
         */
        public void mouseDragged(org.eclipse.draw2d.MouseEvent me) {
        	if(!editable) {
				return;
			}
            if (!armed) {
                return;
            }
            if (currentDragingCurve.currentControlPointIndex<0) {
                return;
            }

            if (me.y<plotTopY||me.y>plotBottomY) {
                return;
            }

            // Converts the pixel row to a value and clamps it to the bean's min and max when they
            // are set.
            double y = yAxis.getPositionValue(me.y, false);
            
            if(paramBean.getValue().getMax()!=null&&y>paramBean.getValue().getMax().doubleValue()) {
            	y = paramBean.getValue().getMax().doubleValue();
            }
            
            if(paramBean.getValue().getMin()!=null&&y<paramBean.getValue().getMin().doubleValue()) {
            	y = paramBean.getValue().getMin().doubleValue();
            }

            currentDragingCurve.updateY(y);
            int decimal=paramBean.getValue().getDecimals()==null?0:paramBean.getValue().getDecimals();
            BigDecimal	newValue = new BigDecimal(y).setScale(decimal, BigDecimal.ROUND_DOWN);
            
			// The cell shows the value truncated to the bean's decimals, e.g. 12.37 with 1 decimal
			// shows "12.3", and its row is selected to follow the dragged point.
			table.getItem(currentDragingCurve.currentControlPointIndex).setText(2,String.valueOf(newValue));
			table.setSelection(currentDragingCurve.currentControlPointIndex);
			me.consume();
        }

    }




}
