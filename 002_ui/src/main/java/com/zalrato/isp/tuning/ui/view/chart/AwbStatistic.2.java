package com.zalrato.isp.tuning.ui.view.chart;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewDialog;

import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.Legend;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.Trace.PointStyle;
import org.eclipse.nebula.visualization.xygraph.figures.Trace.TraceType;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.util.XYGraphMediaFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class AwbStatistic {
    /**
     * Range and step for sampling the fitted curves, 0.8 to 2.4 by 0.01. These hold exact binary
     * values and are rounded to two decimals where used.
     */
    private BigDecimal x0 = new BigDecimal(0.8), xn = new BigDecimal(2.4), step = new BigDecimal(0.01);
    /**
     * Curve trace buffers hold size * 2 = 320 points, room for the 161 curve samples.
     */
    private int size = 160;
    private Table table;
    private IXYGraph xyGraph;
    private double[] R;
    private double[] G;
    private double[] B;
    private double[] RG;
    private double[] BG;
    private double[] luma_data;
    private double[][] wp;
    private int[] gridWidth;
    private int[] gridHeight;
    private List<Integer> oldIndex = new ArrayList<>();
    /**
     * scalar1 draws the grid and the text; scalar2, red in OpenCV's BGR order, marks the selected
     * block.
     */
    private Scalar scalar1 = new Scalar(0,0,0,0),scalar2 = new Scalar(0,0,255,200);
    private double[] x;
    private double[] y;
    private String[] xNames;
    private JSONArray globals;
    private JSONArray illumination;
    private int[] selectZone;
    private String[] rowNames = new String[] {"R","G","B"};
    private List<Double> outWpX,outWpY,innWpX,innWpY;
    private double validRSum =0.0,validGSum=0.0,validBSum=0.0,validWpNum=0.0;
    private String filePath, fileName;
    /**
     * Blocks per side: the statistics cover a 32 × 32 grid of 1024 blocks in row-major order.
     */
    private int blockSize = 32;
    private Combo selectCombo;
    private Shell showImageShell;
    private Shell chartShell;
    /**
     * sort the color points by x
     */
    public void sort(double[] x,double[] y,String[] name) {
		// Exchange sort, ascending by x. y and name are swapped along with x so the three arrays
		// stay aligned. Sorts the passed arrays in place and keeps them as the fields.
		double temp1,temp2;
		String temp3;
		for(int i=0; i<x.length-1; i++) {
			for(int j=i+1; j<x.length; j++) {
				if(x[i]>x[j]) {
					temp1 = x[i];
					temp2 = y[i];
					temp3 = name[i];
					x[i] = x[j];
					x[j] = temp1;
					y[i] = y[j];
					y[j] = temp2;
					name[i] = name[j];
					name[j] = temp3;
				}
			}
		}
		this.x=x;
		this.y=y;
		this.xNames=name;
	}

	/**
	 * Reads each illuminant's name and manualWB entries 0 and 3 as the x and y of its profile
	 * point, sorts the points by x, then captures the frame on a background thread. fileName,
	 * filePath, luma_data and the grid arrays are set only when that thread finishes. A capture
	 * error is printed and leaves them null.
	 */
	public AwbStatistic(JSONArray globals, JSONArray illumination){
		this.globals=globals;
		this.illumination = illumination;
		int illuNum = illumination.size();
		this.xNames= new String[illuNum];
		this.x= new double[illuNum];
		this.y= new double[illuNum];
		for (int i = 0; i < illuNum; i++) {		
			this.xNames[i]=illumination.getJSONObject(i).getStr("name");
			// manualWB is a string holding a JSON array, and it needs at least four entries.
			JSONArray t = JSONUtil.parseArray(illumination.getJSONObject(i).getStr("manualWB"));
			this.x[i]=t.getBigDecimal(0).doubleValue();
			this.y[i]=t.getBigDecimal(3).doubleValue();
		}
		sort(x,y,xNames);
		// Capture runs off the UI thread, and its failure is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//Load image
		        try {
					loadImg();	
				} catch (Exception e1) {					
					e1.printStackTrace();
				}         				
			}
		}).start();
	}
	
	/**
	 * Fills shell with the table, the channel selector and the chart. createXYGraph runs
	 * calculate, which fills the block arrays and the white point lists and needs luma_data, so
	 * plotWhitePoints has to come after it.
	 */
	public void show(Shell shell) {
		/**
		 * create the sub-window
		 */
		Composite tableComposite = new Composite(shell,SWT.NONE);
		tableComposite.setLayout(new GridLayout(1,true));
		tableComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		//create the table
		table = new Table(tableComposite,SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// create the column to table
		TableColumn itemGlobalColumn = new TableColumn(table,SWT.CENTER);
		itemGlobalColumn.setText("Item");
		TableColumn valueColumn = new TableColumn(table,SWT.CENTER);
		valueColumn.setText("Value");
		createTable("Global",rowNames); 
		createTable("SelectZone",rowNames);
		
		table.addListener(SWT.Resize, new Listener() {            
            @Override
            public void handleEvent(Event event) {
                // split the table width between the columns
                int width = table.getClientArea().width / 2;
                // The two columns share the width equally.
                for (TableColumn column : table.getColumns()) {
                    column.setWidth(width);
                }
            }
        });

		Composite selectItemComposite = new Composite(tableComposite,SWT.NONE);
		selectItemComposite.setLayout(new GridLayout(2,true));
		selectItemComposite.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
		Label selectLable = new Label(selectItemComposite,SWT.NONE);
		selectLable.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,true,1,1));
		selectLable.setText("Select Item");
		selectCombo = new Combo(selectItemComposite,SWT.NONE);
		selectCombo.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		for (int i = 0; i < rowNames.length; i++) {
			selectCombo.add(rowNames[i]);
		}
		selectCombo.select(0);
		// Each change re-reads the saved frame, writes the chosen channel's block values on it and
		// shows it in a new image window.
		selectCombo.addListener(SWT.Modify, new Listener() {			
			@Override
			public void handleEvent(Event event) {
				// redraw the block values of the selected channel
				Mat showImg = updateImg();
				imageShow(showImg);
			}
		});

		// On first show the Global sums are still zero and the rows stay blank; calculate
		// refreshes them once the sums exist.
		updateTable("Global");
		updateTable("SelectZone");
		Canvas canvas = new Canvas(shell,SWT.BORDER);
		canvas.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,1));
		shell.open();
	    xyGraph = createXYGraph();
	    plotWhitePoints();
        LightweightSystem lws = new LightweightSystem(canvas);
        lws.setContents(xyGraph);
        shell.setText("AWB Tool");
	}
	/**
	 * update the table, only while the chart shell is open
	 * @param part select the changed table
	 */
	private void updateTable(String part) {
	    // The table is written only while the chart window is open. The image click sets
	    // chartShell before it calls show, so show's own updates get through.
	    if(chartShell==null || chartShell.isDisposed()) {
	    	return;
	    }  	
		// createTable adds a header row and then the R, G and B rows, so index points at the R row
		// under the header named part.
		int index = -1;
		for (int i=0;i<table.getItemCount();i++) {
			if (table.getItem(i).getText(0).equals(part)) {
				index = i+1;
				break;
			}
		}
		if(index <0) {
			return;
		}
		if(part.equals("SelectZone")) {
			if(selectZone==null) {
				table.getItem(index).setText(1, "");
				table.getItem(index+1).setText(1, "");
			    table.getItem(index+2).setText(1, "");
			    return;
			}
			// selectZone is the {row, column} of a block. The flat arrays are row-major with 32
			// blocks per row.
			table.getItem(index).setText(1, String.valueOf(R[selectZone[0]*this.blockSize+selectZone[1]]));
			table.getItem(index+1).setText(1, String.valueOf(G[selectZone[0]*this.blockSize+selectZone[1]]));
			table.getItem(index+2).setText(1, String.valueOf(B[selectZone[0]*this.blockSize+selectZone[1]]));
			
        }
		if(part.equals("Global")) {
			// With no accepted white point the rows stay blank instead of showing NaN from 0/0.
			if(validWpNum==0) {
				table.getItem(index).setText(1, "");
				table.getItem(index+1).setText(1, "");
				table.getItem(index+2).setText(1, "");
				return;
			}
			// Mean R, G and B over the blocks calculate accepted as white points.
			table.getItem(index).setText(1, String.valueOf(validRSum/validWpNum));
			table.getItem(index+1).setText(1, String.valueOf(validGSum/validWpNum));
			table.getItem(index+2).setText(1, String.valueOf(validBSum/validWpNum));			
		}
	}
	/**
	 * create the table item
	 */
	private void createTable(String name, String[] rows){
      	TableItem  nameItem = new TableItem(table,SWT.NONE);
        nameItem.setText(0,name); 
        for (int i = 0; i < rows.length; i++) {
            TableItem item = new TableItem(table,SWT.NONE);
            item.setText(0,rows[i]);
            item.setText(1,"");
		}
	}
	/**
	 * 	create the xyGraph, plot the illuminant profiles, fitting curves and region polygons
	 */
    private IXYGraph createXYGraph(){
    		/**
    		 * create XYGraph canvas, set primary x and y axis range
    		 */
            xyGraph = new XYGraph();
            xyGraph.setTitle("AWB Statistic");
            xyGraph.getPrimaryXAxis().setRange(0, 5);
            xyGraph.getPrimaryYAxis().setRange(0, 5);   
           
            
            /**
             * add points for the fitting lines
             */
            ArrayRealVector Xpoints = new ArrayRealVector(x);
            ArrayRealVector Ypoints = new ArrayRealVector(y);
            // Linear (pGain1) and quadratic (pGain2) fits through the sorted illuminant points.
            PolynomialCurveFitter fitter1 = PolynomialCurveFitter.create(1);	
            PolynomialCurveFitter fitter2 = PolynomialCurveFitter.create(2);
            WeightedObservedPoints points = new WeightedObservedPoints();          
            for (int i = 0; i < Xpoints.getDimension(); i++) {
                points.add(Xpoints.getEntry(i), Ypoints.getEntry(i));	
            } 
            ArrayRealVector coef1 = new ArrayRealVector(fitter1.fit(points.toList()));
            ArrayRealVector coef2 = new ArrayRealVector(fitter2.fit(points.toList()));
            // Sample count for the fitted curves: (2.4 - 0.8) / 0.01 = 160 steps, plus one for the
            // end point, gives 161. step is rounded to two decimals first because new
            // BigDecimal(0.01) holds the exact binary value, not 0.01.
            ArrayRealVector X = new ArrayRealVector(xn.subtract(x0).divide(step.setScale(2, BigDecimal.ROUND_HALF_UP))
            								.setScale(0, BigDecimal.ROUND_HALF_UP).intValue()+1);
            BigDecimal begin = x0.setScale(2, BigDecimal.ROUND_HALF_UP);
            int index = 0;
            // begin is rounded to two decimals after each add so the binary tail of step never
            // builds up. The loop writes 0.80 to 2.39 (160 entries) and stops because the rounded
            // 2.40 is not below xn's exact value. xn then fills entry 161. A range or step that
            // made this loop write 161 entries would run past the vector's end.
            while(begin.compareTo(xn) < 0){
                X.setEntry(index++ , begin.doubleValue());
                begin = begin.add(step).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            X.setEntry(index++ , xn.doubleValue());
            ArrayRealVector Y1 = new ArrayRealVector(X.getDimension());
            for (int i = 0; i < Y1.getDimension(); i++) {
                Y1.setEntry(i, calcPoly(X.getEntry(i),coef1));
            }

            ArrayRealVector Y = new ArrayRealVector(2);
            Y.setEntry(0, calcPoly(X.getMinValue(),coef1));
            Y.setEntry(1, calcPoly(X.getMaxValue(),coef1));
            // n is perpendicular to the linear fit between its end samples. The direction (xn -
            // x0, Y1 - Y0) is turned a quarter turn to (Y1 - Y0, x0 - xn). Example with ends (0.8,
            // 1.0) and (2.4, 1.8): n = (0.8, -1.6).
            ArrayRealVector n = new ArrayRealVector(2);
            n.setEntry(0, scaleDouble(-(Y.getEntry(0)-Y.getEntry(1)),4));
            n.setEntry(1, scaleDouble(x0.subtract(xn).doubleValue(),4));  
            // mapDivideToSelf and scaleVector both work in place, so n0 and n are one object. From
            // here on n is the unit normal, and d0 below is taken with it. A point p lies on the
            // fitted line exactly when n0·p equals d0, and n0·p - d0 is its signed distance from
            // that line.
            ArrayRealVector n0 = scaleVector((ArrayRealVector)n.mapDivideToSelf(n.getNorm()),4);
            double d0 = scaleDouble(n.dotProduct(new ArrayRealVector(
                    new double[] {x0.doubleValue(),Y.getEntry(0)})),4);
            
            double rg0indoor = Double.valueOf(globals.getJSONObject(0).getStr("fRgProjIndoorMin"));
            double rg1 = Double.valueOf(globals.getJSONObject(0).getStr("fRgProjMax"));
            double rg1_sky = Double.valueOf(globals.getJSONObject(0).getStr("fRgProjMaxSky"));
            JSONArray rgArray1JSON = globals.getJSONObject(0).getJSONArray("afRg1"); 
            double[] rgArray1 = new double[rgArray1JSON.size()];
            for(int i=0; i<rgArray1JSON.size(); i++){
            	rgArray1[i]=rgArray1JSON.getDouble(i);
            }
            
            JSONArray maxDisArray1JSON =globals.getJSONObject(0).getJSONArray("afMaxDist1");
            double[] maxDisArray1 = new double[maxDisArray1JSON.size()];
            for(int i=0; i<maxDisArray1JSON.size(); i++){
            	maxDisArray1[i]=maxDisArray1JSON.getDouble(i);
            }
            
              JSONArray rgArray2JSON =globals.getJSONObject(0).getJSONArray("afRg2"); 
              double[] rgArray2 = new double[rgArray2JSON.size()];
              for(int i=0; i<rgArray2JSON.size(); i++){
              	rgArray2[i]=rgArray2JSON.getDouble(i);
              }
              
              JSONArray maxDisArray2JSON =globals.getJSONObject(0).getJSONArray("afMaxDist2");
              double[] maxDisArray2 = new double[maxDisArray2JSON.size()];
              for(int i=0; i<maxDisArray2JSON.size(); i++){
              	maxDisArray2[i]=maxDisArray2JSON.getDouble(i);
              }            
        
            rgArray1 = scaleDoubleArray(rgArray1,4);
            maxDisArray1 = scaleDoubleArray(maxDisArray1,4);
            rgArray2 = scaleDoubleArray(rgArray2,4);
            maxDisArray2 = scaleDoubleArray(maxDisArray2,4);
            // Inner region: afMaxDist1 on the + side and afMaxDist2 on the - side, over rg from
            // fRgProjIndoorMin to fRgProjMax.
            plotRegionPolygon(rgArray1,maxDisArray1,rgArray2,maxDisArray2,rg0indoor,rg1,coef1,n0,2,"innerBounds"); 

            JSONArray fadeArray21JSON =globals.getJSONObject(0).getJSONArray("afGlobalFade1");
            double[] fadeArray21 = new double[fadeArray21JSON.size()];
            for(int i=0; i<fadeArray21JSON.size(); i++){
            	fadeArray21[i]=fadeArray21JSON.getDouble(i);
            } 
    
            JSONArray globalGainDistanceArray1JSON = globals.getJSONObject(0).getJSONArray("afGlobalGainDistance1");
            double[] globalGainDistanceArray1 = new double[globalGainDistanceArray1JSON.size()];
            for(int i=0; i<globalGainDistanceArray1JSON.size(); i++){
            	globalGainDistanceArray1[i]=globalGainDistanceArray1JSON.getDouble(i);
            }

            JSONArray fadeArray22JSON =globals.getJSONObject(0).getJSONArray("afGlobalFade2");
            double[] fadeArray22 = new double[fadeArray22JSON.size()];
            for(int i=0; i<fadeArray22JSON.size(); i++){
            	fadeArray22[i]=fadeArray22JSON.getDouble(i);
            } 
    
            JSONArray globalGainDistanceArray2JSON = globals.getJSONObject(0).getJSONArray("afGlobalGainDistance2");
            double[] globalGainDistanceArray2 = new double[globalGainDistanceArray2JSON.size()];
            for(int i=0; i<globalGainDistanceArray2JSON.size(); i++){
            	globalGainDistanceArray2[i]=globalGainDistanceArray2JSON.getDouble(i);
            }            

            // Outer region from the fade tables, over rg from the first fade entry to
            // fRgProjMaxSky. The same tables bound the white point test in calculate.
            plotRegionPolygon(fadeArray21, globalGainDistanceArray1, fadeArray22, globalGainDistanceArray2, fadeArray21[0], rg1_sky, coef1,n0,1,"outterBounds");         

            for (int i = 0; i < x.length; i++) {
      			Annotation lAnnotation = new Annotation(xNames[i], xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis());
      			lAnnotation.setValues(x[i], y[i]);
      			lAnnotation.setEnabled(false);
      			lAnnotation.setShowPosition(false);
      			lAnnotation.setShowName(true);
      			lAnnotation.setShowSampleInfo(false);
      			lAnnotation.setAnnotationColor(ColorConstants.lightBlue);
      			xyGraph.addAnnotation(lAnnotation);
      		}
	    	CircularBufferDataProvider traceDataProvider = new CircularBufferDataProvider(false);
	    	Trace trace = new Trace("illuProfiles",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),traceDataProvider);
	    	trace.setTraceType(TraceType.POINT);
	    	traceDataProvider.setBufferSize(size*2);
			traceDataProvider.setCurrentXDataArray(x);
			traceDataProvider.setCurrentYDataArray(y);
			trace.setDataProvider(traceDataProvider);
			trace.setPointStyle(PointStyle.POINT);
			trace.setPointSize(10);
	    	xyGraph.addTrace(trace);
	    	
	    	CircularBufferDataProvider tp1=new CircularBufferDataProvider(false);
	    	Trace trace1 = new Trace("pGain1",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tp1);
	    	tp1.setBufferSize(size*2);
			tp1.setCurrentXDataArray(X.toArray());
			tp1.setCurrentYDataArray(Y1.toArray());
			xyGraph.addTrace(trace1);
			
			CircularBufferDataProvider tp2=new CircularBufferDataProvider(false);
			Trace trace2 = new Trace("pGain2",xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tp2);
			tp2.setBufferSize(size*2);
			tp2.setCurrentXDataArray(X.toArray());
			tp2.setCurrentYDataArray(calcPoly(X,coef2).toArray());
			xyGraph.addTrace(trace2);	
	        final Font LEGEND_FONT = XYGraphMediaFactory.getInstance().getFont(
	                new FontData("Lucida Sans", 11, SWT.BOLD));
	        Legend legend = xyGraph.getLegend(trace1);
	        legend.setDrawBorder(true);
	        legend.setPreferredHeight(100); 
	        legend.setTextFont(LEGEND_FONT);
		    // calculate uses the same n0 and d0 as the plotted regions, the fade tables, and the
		    // inner rg range.
		    calculate(x, y,n0,d0,fadeArray21,globalGainDistanceArray1,fadeArray22,globalGainDistanceArray2,rg0indoor,rg1);
            return xyGraph;     
        }

    /**
     * Return the share of each entry in the sum, rounded to two decimals; the last share fills up to 1
     */
    private double[] getDoubleRatio(int[] arr) {
        // Example {1, 1, 1}: 0.33, 0.33, then 1 - 0.66 = 0.34, so the shares add to 1 at two
        // decimals. A single entry gets arr[0] / sum, and an empty array gives an empty result.
        List<Double> ratioList = new ArrayList<>();
        NumberFormat instance = NumberFormat.getInstance();
        instance.setMaximumFractionDigits(2);
        double sum = 0.0;
        for (int i = 0; i < arr.length; i++) {
            sum += arr[i];
        }
        double ratioSum = 0.0;
        for (int i = 0; i < arr.length; i++) {
            if (arr.length > 1 && i == arr.length - 1) {
                String ratioStr = instance.format(1.0 - ratioSum);
                double ratio = Double.parseDouble(ratioStr);
                ratioList.add(ratio);
            } else {
                String ratioStr = instance.format(arr[i] / sum);
                double ratio = Double.parseDouble(ratioStr);
                ratioSum += ratio;
                ratioList.add(ratio);
            }
        }
        return ratioList.stream().mapToDouble(Double::doubleValue).toArray();
    }
    
    /**
     * Return evenly spaced values from min to max
     * @param min The first value
     * @param max The last value
     * @param points The required number of values
     * @return the values
     */
    private double[] linspace(double min, double max, int points) {
    	// Needs at least 2 points, and both min and max are included. Example: (0, 100, 33) steps
    	// by 3.125, giving 0, 3.125, 6.25, ..., 100.
    	double[] d = new double[points];
    	for (int i = 0; i < points; i++){
    		d[i] = min + i*(max - min)/(points - 1);
    	}
    	return d;
    }
    /**
     * Return the value at x of the polynomial with the given coefficients, rounded to 4 decimals
     */
   
    private double calcPoly(double x, ArrayRealVector factor){
        // Coefficients run lowest degree first, so {a0, a1, a2} gives a0 + a1 x + a2 x², the order
        // PolynomialCurveFitter returns. The result is rounded half up to four decimals.
        double y = 0;
        for (int deg = 0; deg < factor.getDimension(); deg++) {
            y += Math.pow(x,deg)*factor.getEntry(deg);        
        }
        return new BigDecimal(y).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    /** 
     * return an array of fitting points
     */
    private ArrayRealVector calcPoly(ArrayRealVector x, ArrayRealVector factor){
        ArrayRealVector result = new ArrayRealVector( x.getDimension());
        for (int i = 0; i < result.getDimension(); i++) {
            result.setEntry(i, calcPoly(x.getEntry(i),factor));        
        }
        return result;
    }
    
    //Reserve decimal places
    private double scaleDouble(double x, int scale){
        // Half-up rounding to scale decimals, e.g. 1.23457 to 4 gives 1.2346.
        return new BigDecimal(x).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    /**
     * Truncate long tail data
     */
    private double[] scaleDoubleArray(double[] x, int scale){
        // Rounds in place and returns the same array.
        for (int i = 0; i < x.length; i++) {
            x[i] = scaleDouble(x[i],scale);
        }
        return x;
    }

    /**
     * Rounds in place and returns v itself, so a caller holding the argument sees the rounded
     * values.
     */
    private ArrayRealVector scaleVector(ArrayRealVector v, int scale){
        for (int i = 0; i < v.getDimension(); i++) {
            v.setEntry(i, scaleDouble(v.getEntry(i), scale));        
        }
        return v;
    }

    /**
     * Works in place and returns v.
     */
    private ArrayRealVector vectorSqrt(ArrayRealVector v){
        for (int i = 0; i < v.getDimension(); i++) {
            v.setEntry(i, Math.sqrt(v.getEntry(i)));        
        }
        return v;
    }
    
    /**
     * For 1000 rg samples over X, measures the distance from each linear-fit point to the nearest
     * quadratic-fit sample. The sign depends on which side of the line n0·p = d0 that sample lies.
     * interpLength of these deltas become band widths lucusWidth + delta and lucusWidth - delta.
     * Result order: rg, + side distances, rg again, - side distances.
     */
    private double[][] calcGainClippingAlongLocus(ArrayRealVector X, ArrayRealVector pGain, 
    		ArrayRealVector n0, double d0, ArrayRealVector pGain2, double lucusWidth, int interpLength){
        ArrayRealVector Xfine = scaleVector(new ArrayRealVector(linspace(X.getMinValue(), X.getMaxValue(), 1000)),4);
        ArrayRealVector Y1fine = scaleVector(calcPoly(Xfine, pGain),4);
        ArrayRealVector Y2fine = scaleVector(calcPoly(Xfine, pGain2),4);
        ArrayRealVector deltaFine = new ArrayRealVector(1000);
        for (int i = 0; i < 1000; i++) {
            ArrayRealVector item1 = new ArrayRealVector(Y2fine.getDimension(),Y1fine.getEntry(i)).subtract(Y2fine);
            item1 = item1.ebeMultiply(item1);
            ArrayRealVector item2 = new ArrayRealVector(Xfine.getDimension(), Xfine.getEntry(i)).subtract(Xfine);
            item2 = item2.ebeMultiply(item2);
            ArrayRealVector d = scaleVector(vectorSqrt(item1.add(item2)),4);
            double z = d.getMinValue();
            int ind = d.getMinIndex();
            double item3 = new ArrayRealVector(new double[]{Xfine.getEntry(ind), Y2fine.getEntry(ind)}).dotProduct(n0) - d0;
            int sgn = (item3 > 0) ? 1 : ((item3 == 0) ? 0 : -1);
            deltaFine.setEntry(i, sgn*z);
        }
        
        // interpLength indices spread over 0..999 and rounded to whole numbers; e.g. 16 gives 0,
        // 67, 133, ..., 999. interpLength must be at least 2.
        ArrayRealVector coarse = scaleVector(new ArrayRealVector(linspace(0, 999, interpLength)), 0);
        ArrayRealVector deltaCoarse = new ArrayRealVector(interpLength);
        for (int i = 0; i < deltaCoarse.getDimension(); i++) {
            deltaCoarse.setEntry(i, deltaFine.getEntry((int)coarse.getEntry(i)));
        }
        
        ArrayRealVector rgArray1 = scaleVector( new ArrayRealVector(linspace(X.getEntry(0),X.getEntry(1),interpLength)),4);
        ArrayRealVector rgArray2 = rgArray1.copy();
        ArrayRealVector maxDisArray2 = (ArrayRealVector) deltaCoarse.copy().mapMultiplyToSelf(-1).mapAddToSelf(lucusWidth);
        ArrayRealVector maxDisArray1 = (ArrayRealVector) deltaCoarse.copy().mapAddToSelf(lucusWidth);
        double[][] result = new double[][]{rgArray1.toArray(),maxDisArray1.toArray(),rgArray2.toArray(),maxDisArray2.toArray()};
        return result;
    }
   
    /**
     * Gives a 1×n row matrix; transpose it for a column.
     */
    private Array2DRowRealMatrix vecToMat(ArrayRealVector v){
        return new Array2DRowRealMatrix(new double[][]{v.toArray()});
    }
    /**
     * plot the region polygon around the fitted locus and return its path
     */
    private Path2D plotRegionPolygon(double[] fadeArray1, double[] distanceArray1, 
                                    double[] fadeArray2, double[] distanceArray2,
                                    double rg0, double rg1, ArrayRealVector pGain, ArrayRealVector n0,
                                    int flag,String name ){
        ArrayRealVector pStart = new ArrayRealVector(new double[]{rg0,scaleDouble(calcPoly(rg0, pGain),4)});
        ArrayRealVector pEnd = new ArrayRealVector(new double[]{rg1,scaleDouble(calcPoly(rg1,pGain),4)});
        // Sample count at 0.001 spacing, e.g. rg0 = 1.0 and rg1 = 2.0 give 1000 steps + 1 = 1001.
        // The quotient is rounded to four decimals before truncation, so a result like
        // 999.99999999 still counts as 1000. The loop below rounds i on every step so drift
        // neither drops nor adds the end point.
        ArrayRealVector rgRange = new ArrayRealVector((int)scaleDouble((rg1-rg0)/0.001,4)+1);
        int index = 0;
        for (double i = rg0; i <= rg1; i=scaleDouble(i+0.001, 4)) {
            rgRange.setEntry(index++, i);
        }
        
        LinearInterpolator li = new LinearInterpolator();
        // LinearInterpolator needs at least two points with strictly increasing x. The resulting
        // function throws outside its first and last knot, so [rg0, rg1] must lie inside the x
        // range of both tables.
        PolynomialSplineFunction psf1 = li.interpolate(fadeArray1,distanceArray1);
        PolynomialSplineFunction psf2 = li.interpolate(fadeArray2,distanceArray2);
        ArrayRealVector maxDist1 = new ArrayRealVector(new double[rgRange.getDimension()]);
        ArrayRealVector maxDist2 = new ArrayRealVector(new double[rgRange.getDimension()]);
        for (int i = 0; i < rgRange.getDimension(); i++) {
            maxDist1.setEntry(i, scaleDouble(psf1.value(scaleDouble(rgRange.getEntry(i),4)),4));
            maxDist2.setEntry(i, scaleDouble(psf2.value(scaleDouble(rgRange.getEntry(i),4)),4));
        } 
        
        ArrayRealVector pStart1 = scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(0)).
                add(pStart),4);
        ArrayRealVector pStart2 = scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(0)*-1).
                add(pStart),4);
        ArrayRealVector pEnd1 = scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(maxDist1.getMaxIndex()))
                .add(pEnd),4);
        ArrayRealVector pEnd2 = scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(maxDist1.getMaxIndex())*-1).
                add(pEnd),4);
        // Locus points (rg, linear fit at rg), one row per sample.
        Array2DRowRealMatrix pStart0 = new Array2DRowRealMatrix(rgRange.getDimension(),2);
        pStart0.setColumnMatrix(0, vecToMat(rgRange).transpose());
        pStart0.setColumnMatrix(1, vecToMat(calcPoly(rgRange,pGain)).transpose());
        // A column of N distances times the 1×2 row n0 gives N×2 offsets along the normal. Adding
        // the locus points moves each sample by +maxDist1 (x1) or -maxDist2 (x2) across the fitted
        // line.
        Array2DRowRealMatrix x1 = (Array2DRowRealMatrix) vecToMat(maxDist1).transpose().multiply(vecToMat(n0)).add(pStart0);
        Array2DRowRealMatrix x2 = (Array2DRowRealMatrix) vecToMat((ArrayRealVector) maxDist2.copy().mapMultiplyToSelf(-1))
                .transpose().multiply(vecToMat(n0)).add(pStart0);
        // Polygon points: the N points of the + side edge in rg order, then the N points of the -
        // side edge in reverse, then the first point again so the plotted trace closes. That makes
        // 2N+1 in total.
        double[] xData = new double[x1.getRowDimension()+x2.getRowDimension()+1];
        double[] yData = new double[xData.length];
        assert(x1.getRowDimension() == x2.getRowDimension());
        for (int i = 0; i < x1.getRowDimension(); i++) {
            xData[i] = x1.getColumn(0)[i];
            yData[i] = x1.getColumn(1)[i];
            xData[i+x1.getRowDimension()] = x2.getColumn(0)[x2.getRowDimension()-1-i];
            yData[i+x1.getRowDimension()] = x2.getColumn(1)[x2.getRowDimension()-1-i];
        }
        xData[x1.getRowDimension()+x2.getRowDimension()] = xData[0];
        yData[x1.getRowDimension()+x2.getRowDimension()] = yData[0];
        Path2D path = new Path2D.Double();
        // The repeated last point is skipped here; closePath joins the end to the start instead.
        for (int i = 0; i < xData.length - 1; i++) {
        	if(i==0) {
        		path.moveTo(xData[0], yData[0]);
        	}else {
        		path.lineTo(xData[i], yData[i]);
        	}        	 
        }
        path.closePath();
        CircularBufferDataProvider tp=new CircularBufferDataProvider(false);
        Trace trace = new Trace(name,xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tp);
        tp.setBufferSize(xData.length);
        tp.setCurrentXDataArray(xData);
        tp.setCurrentYDataArray(yData);
        trace.setPointStyle(PointStyle.POINT);
        xyGraph.addTrace(trace);
        return path;
    }
    
    /**
     * Math.round sends halves up, so 12.5 gives 13.
     */
    private int[] round(double[] array){
        int[] result = new int[array.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) Math.round(array[i]);
        }
        return result;
    }
    
    /**
     * A preview stream must be running, i.e. its format must be set. Clears temppics, reads the
     * block statistics, requests one snapshot and converts it from its YUV layout to RGB. The
     * result is saved as temp0.jpg; fileName names the last saved image. The grid percentages are
     * set only after a successful capture.
     */
    private void loadImg() throws Exception {
    	if(StrUtil.isEmpty(PreviewDialog.getFormat())) {
			throw new Exception("Stream not Started yet");
		}
		String format = PreviewDialog.getFormat();
		String pathType = PreviewDialog.getOutputPath();
		String bayerPattern = PreviewDialog.getOutputBayerPattern();
		int width = PreviewDialog.getWidth();
		int height = PreviewDialog.getHeight();
		String formatMode = PreviewDialog.getformatMode();
		int outputBits = PreviewDialog.getOutputBits();
		int snapNum = 1;
		String tempPath =  ResourcesPlugin.getWorkspace().getRoot().getLocation() 
				+ System.getProperty("file.separator") + "temppics"; 
		File picsDir = new File(tempPath);
		// Only files directly inside temppics are removed before the folder itself.
		if (picsDir.exists()) {
			for (File f : picsDir.listFiles()) { // delete old existing files
				f.delete();
			}
			picsDir.delete();
		}
		picsDir.mkdir();
		List<String> images;
		try {
			this.loadMeanBlock();
			List<ParamBean> numParams = new ArrayList<>();
			ModuleBean outputModuleBean =  ModuleDataCenter.getInstance().getModuleBeanByName("Output");// get output param from Output module
			assert(outputModuleBean != null);
			ParamBean snapNumParamBean = outputModuleBean.findParamBeanByKey("snapshotNumber");
			assert(snapNumParamBean != null);
			snapNumParamBean.getValue().setCurrentValue(snapNum);
			numParams.add(snapNumParamBean);

			List<ParamBean> fileParams = new ArrayList<>();
			ParamBean imageParamBean = new ParamBean("images", "file");
			imageParamBean.setCategory("OPT");
			fileParams.add(imageParamBean);
            
		images = ModuleDataCenter.getInstance().captureRequest(false,tempPath,format,
        		pathType,bayerPattern,width,height,
        		formatMode,outputBits,snapNum,numParams,fileParams);

        if (images == null) {
            throw new Exception("Fail to Capture an Image");
		}
		}catch (Exception e2){
			e2.printStackTrace();
			throw new Exception("Fail to Capture an Image");
		}

		assert(images.size() == 1);
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i) == null) {
				throw new Exception("Fail to Capture an Image");
			}
			
			assert(images.get(i).endsWith(".yuv"));

         File temp = new File(images.get(i));
         ByteArrayOutputStream os = new ByteArrayOutputStream((int) temp.length());
         BufferedInputStream in = null;
         try {
             in = new BufferedInputStream(new FileInputStream(temp));
         } catch (FileNotFoundException e) {
             e.printStackTrace();
         }
        byte[] buffer = new byte[1024];
        try {
             int len;
             while ((len = in.read(buffer)) > 0) {
                 os.write(buffer, 0, len);
             }
         } catch (IOException e) {
             e.printStackTrace();
         }
        byte[] yuvByte = os.toByteArray();
			// Three bytes per pixel for the RGB result.
			byte[] rgbByte = new byte[width * height * 3];
			switch (format) {
			case "YUV444 Planer":
				ImageFormatConverter.YUV444P2RGB(yuvByte, width, height, rgbByte);
				break;
			case "YUV444 Interleaved":
				ImageFormatConverter.YUV444I2RGB(yuvByte, width, height, rgbByte);
				break;
			case "YUV422 Interleaved":
				ImageFormatConverter.YUV422I2RGB(yuvByte, width, height, rgbByte);
				break;
			case "YUV422 Semi-Planar":
				ImageFormatConverter.NV162RGB(yuvByte, width, height, rgbByte);
				break;
			case "YUV420 Semi-Planar":
				ImageFormatConverter.YUV420SP2RGB(yuvByte, width, height, rgbByte);
				break;
			default:
				throw new Exception("Unsupported Image Format: " + format);
			}
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			bi.setRGB(0, 0, width, height, ImageFormatConverter.rgb24ToPixel(rgbByte, width, height), 0, width);
			fileName =tempPath + System.getProperty("file.separator")  + "temp" + i +".jpg";
				
			File outfile = new File(fileName);
			try {
				ImageIO.write(bi, "jpg", outfile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			filePath = tempPath;
		}
		
		// Block boundaries as whole percentages of height and width: linspace(0, 100, 33) rounded
		// gives 0, 3, 6, 9, 13, ..., 100. updateImg and updateColor scale these by the image size,
		// so blocks can differ by a pixel or so.
		this.gridHeight=round(linspace(0, 100, this.blockSize+1));
		this.gridWidth=round(linspace(0, 100, this.blockSize+1));
		
	}

    private double[][] whitePointsEvalueate(){
		return null;	    
    }
    /**
     * Requests the "statistics" value through the first parameter of the Exposure Statistics
     * module and keeps its data array as luma_data. Without that module, luma_data keeps its
     * earlier value.
     */
    private void loadMeanBlock() {
		JSONObject paramObject= new JSONObject();
		List<ModuleBean> moduleBeans = ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans();
		for (ModuleBean moduleBean : moduleBeans) {
			if (moduleBean.getShowName().equals("Exposure Statistics")) {
				ParamBean paramBean = moduleBean.getParamGroups().get(0).getParams().get(0);
				paramObject.set("category", moduleBean.getParamGroups().get(0).getParams().get(0).getCategory());
				paramObject.set("key", "statistics");
				String result = ClientHolder.getInstance().sendSyncRequest(paramObject.toString());
				paramBean = JSONUtil.toBean(result, paramBean.getClass()); // get the statistic information in each block.
				JSONObject obj = (JSONObject)paramBean.getValue().getCurrentValue();
			    JSONArray arr = obj.getJSONArray("data");
		    	
			    List<Double> list =  arr.toList(Double.class);
			    luma_data = list.stream().mapToDouble(Double::doubleValue).toArray();
			}
		} 
	}
   
    /**
     * Reads the saved frame twice: unchanged for its size, and as colour for drawing. Draws every
     * block's outline with that block's value of the chosen channel, truncated to an integer.
     */
    private Mat updateImg() {
        Mat IWPE = Imgcodecs.imread(fileName,Imgcodecs.IMREAD_UNCHANGED);
        Mat showImg = Imgcodecs.imread(fileName,Imgcodecs.IMREAD_COLOR);
		int height = IWPE.rows();
		int width = IWPE.cols();
		int targetChanel = 0;
		
		// Channel numbers follow OpenCV's BGR order, so R is 2 and B is 0. Before the selector
		// exists, R is used.
		if((selectCombo == null)||rowNames[selectCombo.getSelectionIndex()].equals("R")) {
			targetChanel = 2;
		}else if(rowNames[selectCombo.getSelectionIndex()].equals("G")) {
			targetChanel = 1;
		}else if(rowNames[selectCombo.getSelectionIndex()].equals("B")) {
			targetChanel=0;
		}

		for(int i = 0; i < this.blockSize; i++) {
			for(int j  = 0; j < this.blockSize; j++) {
		        int heightStartIndex = (int) Math.round((double)height*this.gridHeight[i]/100);
		        int  heightEndIndex =(int) Math.round((double)height*this.gridHeight[i+1]/100);
				
		        int widthStartIndex  = (int) Math.round((double)width*this.gridWidth[j]/100);
		        int widthEndIndex = (int) Math.round((double)width*this.gridWidth[j+1]/100);
		        // The start is clamped to 1 and the rectangle begins at start - 1, so the first
		        // row and column begin at pixel 0. Example: height 1080 with gridHeight 3 to 6
		        // gives rows 31 to 65 (32 - 1, and 64.8 rounds to 65).
		        if (heightStartIndex-1 < 0){heightStartIndex=1;}		        
		        if (widthStartIndex-1 <0){widthStartIndex=1;}
		        Rect rect1 = new Rect(new Point(widthStartIndex-1, heightStartIndex-1), new Point(widthEndIndex,heightEndIndex));
		        // The text sits at the block's left edge, half way down.
		        Point textPoint = new Point(widthStartIndex-1, heightStartIndex-1+rect1.height/2);
		        if(targetChanel ==0) {
		        	Imgproc.putText(showImg, String.valueOf((int) B[i*this.blockSize+j]), textPoint, 0, 0.5, scalar1, 1, 16,false);  //16:LINE_AA
		        }else if(targetChanel==1) {
		        	Imgproc.putText(showImg, String.valueOf((int) G[i*this.blockSize+j]), textPoint, 0, 0.5, scalar1, 1,16,false);
		        }else if(targetChanel==2) {
		        	Imgproc.putText(showImg, String.valueOf((int) R[i*this.blockSize+j]), textPoint, 0, 0.5, scalar1, 1,16,false);
		        }
        		    			
        		Imgproc.rectangle(showImg, rect1, scalar1); 	    
			}

        }//draw lines
		return showImg;    	
    }
    /**
     * The main statistic calculation
     */
    private int calculate(double[] illuX, double[] illuY,ArrayRealVector n0, double d0, double[] fade1Fade, 
    		double[] fade1GainDist, double[] fade2Fade, double[] fade2GainDist, double rgProjIndoorMin, double rgProjMax) {
    	
        outWpX = new ArrayList<>();
    	outWpY = new ArrayList<>();
    	innWpX = new ArrayList<>();
    	innWpY = new ArrayList<>();
		int[] whitePixels = new int[illuX.length];
		for (int i = 0; i < illuX.length; i++) {whitePixels[i] = 0;}
		// Must equal blockSize, since the index below is built from both.
		int grid = 32;

    	double rgSum = 0.0, bgSum = 0.0, weightSum = 0.0, rSum=0.0,gSum=0.0,bSum=0.0;
    	validRSum =0.0;
    	validGSum =0.0;
    	validBSum =0.0;
    	validWpNum =0.0;
		List<BigDecimal> wb_gain = new ArrayList<>();
		ParamBean gainParam = null;
		for (ModuleBean moduleBean : ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans()) {
			if (moduleBean.getShowName().equals("White Balance")) {
				for (ParamGroupBean paramGroupBean : moduleBean.getParamGroups()) {
					for (ParamBean paramBean : paramGroupBean.getParams()) {
						if (paramBean.getShowName().equals("gain")) {
							gainParam = (ParamBean) paramBean.clone();
						}
					}
				}
			}
		}
		if (gainParam != null) {
			String response = ModuleDataCenter.getInstance().readParamBean(gainParam);
			JSONArray jsonArray = JSONUtil.parseArray(response);
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			gainParam = (ParamBean) jsonObj.toBean(gainParam.getClass()); // get the white balance result
			wb_gain = (List<BigDecimal>) gainParam.getValue().getCurrentValue();
		}
		// Needs at least four gain values. With no "gain" parameter in the White Balance module,
		// wb_gain stays empty and get(0) throws.
		double awb_r = wb_gain.get(0).doubleValue();
		double awb_gr = wb_gain.get(1).doubleValue();
    	double awb_gb = wb_gain.get(2).doubleValue();
    	double awb_b = wb_gain.get(3).doubleValue();
        
      	float divMin = (float) 0.00001;//avoid divisor is zero
	 
		R= new double[ this.blockSize* this.blockSize];
		G= new double[ this.blockSize* this.blockSize];                 
		B= new double[ this.blockSize* this.blockSize];
		RG= new double[ this.blockSize* this.blockSize];
        BG= new double[ this.blockSize* this.blockSize];
        
        for(int i = 0; i < grid; i++) {        
			for(int j  = 0; j < grid; j++) {
				int index = i*this.blockSize+j;
	            // luma_data holds four values per block, each divided by its white balance gain.
	            // Entry 0 goes with the R gain, entries 1 and 2 with the two green gains (then
	            // averaged), and entry 3 with the B gain. Block (i, j) is at i*32 + j, so
	            // luma_data needs 32*32*4 = 4096 entries.
	            R[index] =   luma_data[index*4+0]/awb_r;
	            G[index] =   (luma_data[index*4+1]/awb_gr+luma_data[index*4+2]/awb_gb)/2;
	            B[index] =   luma_data[index*4+3]/awb_b;
	            RG[index] = R[index]>divMin ? G[index]/R[index] : 0; 
	            BG[index] = B[index]>divMin ? G[index]/B[index] : 0;
	            rSum += R[index];
	            gSum += G[index];
	            bSum += B[index];
	            
                // Blocks with a ratio outside [1, 4) go into neither white point list. A ratio set
                // to 0 by the divMin guard always ends here, so a near-black channel never reaches
                // the projection.
                if(RG[index]<1||RG[index]>=4||BG[index]<1||BG[index]>=4) {
                    continue;
                }
                double distance1= 0, distance2 =0,rgProj,substraction;
                double calibRg = n0.getEntry(0);
                double calibBg = n0.getEntry(1);
                // Signed distance of the block's (RG, BG) from the fitted line along n0. rgProj is
                // the rg coordinate of its foot point on that line (point minus distance times
                // normal). Both pass through float, so they carry only float precision.
                substraction = (float) (calibRg*RG[index]+calibBg*BG[index]-d0);
                rgProj = (float) (RG[index]-substraction*calibRg);
                // Each fade table needs at least 16 entries; only the first 16 are read. distance1
                // is the limit on the + side of the line, and distance2, once negated, the limit
                // on the - side.
                distance1 = interpolate(fade1Fade, fade1GainDist, 16, rgProj, distance1);
                distance2 = interpolate(fade2Fade, fade2GainDist, 16, rgProj, distance2);
                distance2 = -distance2;
                double w =1;
            // A block counts as a white point only if it lies within [distance2, distance1] across
            // the line and its projection lies within [rgProjIndoorMin, rgProjMax]. Only those
            // blocks feed the Global averages.
            if((substraction>distance1)||(substraction<distance2)||(rgProj < rgProjIndoorMin) || (rgProj > rgProjMax)) {

				w=0;
		    	outWpX.add(RG[index]);
		    	outWpY.add(BG[index]);
            }else {
                validRSum +=R[index];
                validGSum +=G[index];
                validBSum +=B[index];
                validWpNum+=1;
                innWpX.add(RG[index]);
                innWpY.add(BG[index]);
            }
            // Nearest illuminant by squared distance in (RG, BG); ties keep the lower index. Every
            // block that passed the ratio check is counted, whether accepted or rejected.
            double min_dist = -1;
            int min_index = -1;
            for (int k = 0; k < illuX.length; k++) {
                 double current_dist = (illuX[k] - RG[index])*(illuX[k] - RG[index]) + (illuY[k] - BG[index])*(illuY[k] - BG[index]);
                 if (min_dist < 0) {
                     min_dist = current_dist;
                     min_index = k;
                 }
                 else if (current_dist < min_dist) {
                    	 min_dist = current_dist;
                    	 min_index = k;
                    }	
                }
                
            if (min_index != -1) {
                    whitePixels[min_index] += 1;	
                }	
                rgSum += RG[index]*w;
                bgSum += BG[index]*w;
                weightSum+=w;
            }}
        updateTable("Global");
        return 0;
    }
    
    /**
     * Plots the lists filled by calculate, rejected points as "outer" and accepted ones as
     * "inner". An empty list gets no trace.
     */
    private void  plotWhitePoints() {
    		if(this.outWpX==null&&this.innWpX==null) {
    			return;
        	}
    		if(this.outWpX!=null&&this.outWpX.size()>0) {
            	CircularBufferDataProvider tpo=new CircularBufferDataProvider(false);
            	Trace traceo = new Trace("outer",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tpo);
            	tpo.setBufferSize(this.outWpX.size());
            	tpo.setCurrentXDataArray(this.outWpX.stream().mapToDouble(Double::doubleValue).toArray());
            	tpo.setCurrentYDataArray(this.outWpY.stream().mapToDouble(Double::doubleValue).toArray());
    			traceo.setPointStyle(PointStyle.POINT);
    			traceo.setTraceType(TraceType.POINT);
            	xyGraph.addTrace(traceo);
            }
            if(this.innWpX!=null&&this.innWpX.size()>0) {
            	CircularBufferDataProvider tpi=new CircularBufferDataProvider(false);
            	Trace tracei = new Trace("inner",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tpi);
            	tpi.setBufferSize(this.innWpX.size());
            	tpi.setCurrentXDataArray(this.innWpX.stream().mapToDouble(Double::doubleValue).toArray());
            	tpi.setCurrentYDataArray(this.innWpY.stream().mapToDouble(Double::doubleValue).toArray());
            	tracei.setPointStyle(PointStyle.POINT);
            	tracei.setTraceType(TraceType.POINT);
            	xyGraph.addTrace(tracei);
            }
    }
    
    /**
     * Piecewise linear lookup over the first num entries of vx, which must be ascending, clamped
     * to the end values outside them. Example: vx {1, 2}, vy {0.1, 0.3}, x = 1.5 gives 0.2. y
     * comes back unchanged when either table is null or no interval matches, as with a NaN x.
     */
    private double interpolate(double[] vx, double[] vy, int num, double x, double y){
        if (vx==null||vy==null) {
        	return y;
        }
        if (x<=vx[0]) {
            y=vy[0];
            return y;
        }
        else if (x>=vx[num-1]) {
            y=vy[num-1];
            return y;
        }        
        for(int i=0;i<num-1;i++){
            if (x>=vx[i]&&x<vx[i+1]) {
                y=(x-vx[i])*(vy[i+1]-vy[i])/(vx[i+1]-vx[i])+vy[i];
                break;
            }
        }
        return y;
    }

    /**
     * Sorts points into three sets by the two region paths: inside the inner path, between inner
     * and outer, and outside the outer. The inner path is tested first. Outer points are only
     * plotted; the others are counted against their nearest illuminant. Returns the count per
     * illuminant, in illuX order.
     */
    private int[] wpStatisticCalculation(double[] illuX, double[] illuY,
									double[] wpX, double[] wpY, 
									Path2D pathInner,Path2D pathOuter) {
		int[] whitePixels = new int[illuX.length];
    	List<Double> outWpX = new ArrayList<>();
    	List<Double> outWpY = new ArrayList<>();
    	List<Double> midWpX = new ArrayList<>();
    	List<Double> midWpY = new ArrayList<>();
    	List<Double> innWpX = new ArrayList<>();
    	List<Double> innWpY = new ArrayList<>();

        for (int i = 0; i < wpX.length; i++) {
            float w = 0;
            if (pathInner.contains(wpX[i], wpY[i]))                 {
            	w = 1;
            	innWpX.add(wpX[i]);
            	innWpY.add(wpY[i]);
            }
            else if (!pathOuter.contains(wpX[i], wpY[i]))           {
            	outWpX.add(wpX[i]);
            	outWpY.add(wpY[i]);
            	continue;
            }
            else {
            	w = (float) 0.01;
            	midWpX.add(wpX[i]);
            	midWpY.add(wpY[i]);
            }
            double distance = -1;
            int minIndex = -1;
            for (int j = 0; j < illuX.length; j++) {
                double currentDistance = (illuX[j] - wpX[i])*(illuX[j] - wpX[i]) + (illuY[j] - wpY[i])*(illuY[j] - wpY[i]);
                if (distance < 0) {
                    distance = currentDistance;
                    minIndex = j;
                }
                else if (currentDistance < distance) {
                   	 distance = currentDistance;
                   	 minIndex = j;
                   }	
                }
                
            if (minIndex >= 0) {
                    whitePixels[minIndex] += 1;	
                }	

        }
        
        	CircularBufferDataProvider tpo=new CircularBufferDataProvider(false);
        	Trace traceo = new Trace("outer",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tpo);
        	tpo.setBufferSize(outWpX.size());
        	tpo.setCurrentXDataArray(outWpX.stream().mapToDouble(Double::doubleValue).toArray());
        	tpo.setCurrentYDataArray(outWpY.stream().mapToDouble(Double::doubleValue).toArray());
			traceo.setPointStyle(PointStyle.POINT);
			traceo.setTraceType(TraceType.POINT);
        	xyGraph.addTrace(traceo);
        	
        	CircularBufferDataProvider tpm=new CircularBufferDataProvider(false);
        	Trace tracem = new Trace("mid",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tpm);
        	tpm.setBufferSize(midWpX.size());
        	tpm.setCurrentXDataArray(midWpX.stream().mapToDouble(Double::doubleValue).toArray());
        	tpm.setCurrentYDataArray(midWpY.stream().mapToDouble(Double::doubleValue).toArray());
			tracem.setPointStyle(PointStyle.POINT);
			tracem.setTraceType(TraceType.POINT);
			xyGraph.addTrace(tracem);
			
        	CircularBufferDataProvider tpi=new CircularBufferDataProvider(false);
        	Trace tracei = new Trace("inner",xyGraph.getPrimaryXAxis(),xyGraph.getPrimaryYAxis(),tpi);
        	tpi.setBufferSize(innWpX.size());
        	tpi.setCurrentXDataArray(innWpX.stream().mapToDouble(Double::doubleValue).toArray());
        	tpi.setCurrentYDataArray(innWpY.stream().mapToDouble(Double::doubleValue).toArray());
        	tracei.setPointStyle(PointStyle.POINT);
        	tracei.setTraceType(TraceType.POINT);
        	xyGraph.addTrace(tracei);
        	
        return whitePixels;    	
    }

    /**
     * Writes img to newImg.png beside the capture and shows it in a new window sized to the image.
     * Any earlier image window is disposed, so only one is open at a time.
     */
    private void imageShow(Mat img) {

		String newFileName =  filePath + System.getProperty("file.separator") + "newImg.png";
		Imgcodecs.imwrite(newFileName, img);
		if(showImageShell!=null) {
			showImageShell.dispose();	
		}
		Display display =Display.getDefault();
		showImageShell = new Shell(SWT.SHELL_TRIM|SWT.TOP);
		Image data =new Image(display, newFileName);
		showImageShell.setText(newFileName);
		showImageShell.setSize(img.cols(), img.rows());
		showImageShell.setLayout(new FillLayout());
	    Canvas cvs = new Canvas(showImageShell, SWT.DOUBLE_BUFFERED);
	    cvs.setData(data);
	    /**
	     * Use the default panel drawing
	     */
		cvs.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				Image img = (Image) cvs.getData();
				e.gc.drawImage(img, 0,0);
			}
		});
		
	    cvs.addMouseListener(new MouseListener() {	
			// Maps the click to a block with integer division: row = y * 32 / rows, e.g. y = 540
			// on 1080 rows gives 16. The first click opens the chart window and later clicks
			// refresh the SelectZone rows. The highlight is drawn onto this same img, so earlier
			// drawing stays on it.
			@Override
			public void mouseUp(MouseEvent e) {
				// select the block under the mouse position
				selectZone = new int[] {e.y * blockSize / img.rows(), e.x * blockSize / img.cols()};
				if (chartShell == null || chartShell.isDisposed()) {
					chartShell = new Shell(display);
					chartShell.setLayout(new GridLayout(5, false));
					show(chartShell);
				} else {
					updateTable("SelectZone");
				}
				imageShow(updateColor(img));
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}			
		});
		showImageShell.open();
	    showImageShell.layout();
    }
    /**
     * oldIndex holds the last highlighted block {row, column}. That block is redrawn in scalar1
     * before the new one is outlined in scalar2 and recorded. Drawing changes img in place.
     */
    private Mat updateColor(Mat img) {
    	if(!this.oldIndex.isEmpty()) {
    		int oldi = oldIndex.get(0);
    		int oldj = oldIndex.get(1);
    		int height = img.rows();
    		int width = img.cols();
	        int heightStartIndex = (int) Math.round((double)height*this.gridHeight[oldi]/100);
	        int  heightEndIndex =(int) Math.round((double)height*this.gridHeight[oldi+1]/100);
			
	        int widthStartIndex  = (int) Math.round((double)width*this.gridWidth[oldj]/100);
	        int widthEndIndex = (int) Math.round((double)width*this.gridWidth[oldj+1]/100);
	        if (heightStartIndex-1 < 0){heightStartIndex=1;}		        
	        if (widthStartIndex-1 <0){widthStartIndex=1;}
	        Rect rect1 = new Rect(new Point(widthStartIndex-1, heightStartIndex-1), new Point(widthEndIndex,heightEndIndex));
    		Imgproc.rectangle(img, rect1, scalar1); 	    
    		this.oldIndex.clear();
    	}
    	if(selectZone==null) {
    		return img;
    	}
    	
		int height = img.rows();
		int width = img.cols();
        int heightStartIndex = (int) Math.round((double)height*this.gridHeight[selectZone[0]]/100);
        int  heightEndIndex =(int) Math.round((double)height*this.gridHeight[selectZone[0]+1]/100);
		
        int widthStartIndex  = (int) Math.round((double)width*this.gridWidth[selectZone[1]]/100);
        int widthEndIndex = (int) Math.round((double)width*this.gridWidth[selectZone[1]+1]/100);
        if (heightStartIndex-1 < 0){heightStartIndex=1;}		        
        if (widthStartIndex-1 <0){widthStartIndex=1;}
        Rect rect1 = new Rect(new Point(widthStartIndex-1, heightStartIndex-1), new Point(widthEndIndex,heightEndIndex));
		Imgproc.rectangle(img, rect1, scalar2); 	    
		this.oldIndex.add(selectZone[0]);
		this.oldIndex.add(selectZone[1]);
		
    	return img;
    }

}
