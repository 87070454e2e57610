/*
 * Captures a frame from the running preview stream every 20 seconds, fetches per-block colour
 * statistics from the device, and shows white-balance analysis in two SWT windows. The constructor
 * reads the illuminant calibration points and starts a worker loop: loadImg saves the frame as
 * JPEG and loads the block data, then the UI thread rebuilds the chart window through show. show
 * builds the value table, and createXYGraph fits lines through the illuminant points, draws the
 * inner and outer region outlines, and runs calculate to classify each of the 32 × 32 blocks.
 * updateImg then overlays the block grid and values on the frame, and imageShow opens it, where
 * clicking a block fills the SelectZone rows. The steps share state through fields (R, G, B,
 * luma_data, the grid percentages, fileName and the white-point lists), so calculate must run
 * before updateImg, the table or any block click reads R, G and B.
 */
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.IXYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.Legend;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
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
	 * Start of the ratio range over which the fitted curves are sampled. Together with xn and step
	 * it gives (2.4 − 0.8) / 0.01 = 160 intervals, so createXYGraph builds 161 sample points.
	 */
	private BigDecimal x0 = new BigDecimal(0.8);

	/**
	 * End of the sampled range. new BigDecimal(2.4) holds the double's exact value, which lies
	 * just under 2.4. The stepping loop in createXYGraph therefore stops after 2.39, and the last
	 * slot is filled with this value separately.
	 */
	private BigDecimal xn = new BigDecimal(2.4);

	/**
	 * Spacing between curve samples. It is rounded to two places before the division so the sample
	 * count comes out whole.
	 */
	private BigDecimal step = new BigDecimal(0.01);

	/**
	 * Base for trace buffer capacity: buffers get size * 2 = 320 slots, more than the 161 curve
	 * samples they hold.
	 */
	private int size = 160;

	/**
	 * Holds eight rows: a "Global" header with its R, G and B rows, then a "SelectZone" header
	 * with its R, G and B rows. updateTable finds each header by its first-column text.
	 */
	private Table table;

	/**
	 * Replaced by every createXYGraph call, and every trace and outline is added to whichever
	 * graph is current.
	 */
	private IXYGraph xyGraph;

	/**
	 * Per-block red means after dividing out the white-balance gain, 1024 entries indexed row *
	 * blockSize + column. Filled by calculate and read by the table, the grid overlay and block
	 * clicks.
	 */
	private double[] R;

	/**
	 * Average of the two green means, each divided by its own gain, in the same block order as R.
	 */
	private double[] G;

	/**
	 * Blue means divided by the blue gain, in the same block order as R.
	 */
	private double[] B;

	/**
	 * G / R per block, or 0 when R is at most 1e-5. It is the horizontal coordinate of a block on
	 * the chart.
	 */
	private double[] RG;

	/**
	 * G / B per block, or 0 when B is at most 1e-5. It is the vertical coordinate of a block on
	 * the chart.
	 */
	private double[] BG;

	/**
	 * Raw block statistics from the device, four values per block, divided in calculate by the R,
	 * Gr, Gb and B gains in that order. 32 × 32 blocks need 4096 values.
	 */
	private double[] luma_data;
	
	private double[][] wp;
	
	/**
	 * Block boundaries as whole percentages of the image width, blockSize + 1 entries from 0 to
	 * 100, set at the end of loadImg.
	 */
	private int[] gridWidth;
	
	/**
	 * Block boundaries as whole percentages of the image height, built the same way as gridWidth.
	 */
	private int[] gridHeight;

	/**
	 * Row and column of the block last outlined by updateColor, or empty when no block is
	 * outlined.
	 */
	private List<Integer> oldIndex = new ArrayList<Integer>();

	/**
	 * Colour for grid lines and block numbers. OpenCV orders a Scalar as blue, green, red, so all
	 * zeros draws black.
	 */
	private Scalar gridColor = new Scalar(0, 0, 0, 0);

	/**
	 * Blue 0, green 0, red 255, so the selected block is outlined in red.
	 */
	private Scalar highlightColor = new Scalar(0, 0, 255, 200);

	/**
	 * Illuminant calibration points sorted by x; y and xNames are kept in the same order.
	 */
	private double[] x;

	private double[] y;

	private String[] xNames;

	/**
	 * Region parameters. Only the object at index 0 is read; its scalar bounds are stored as
	 * strings and its knot tables as arrays.
	 */
	private JSONArray globals;

	/**
	 * One object per illuminant, with a "name" and a "manualWB" string that holds a JSON array.
	 */
	private JSONArray illumination;
	
	/**
	 * Clicked block as {row, column}, or null. It is cleared on every rebuild and on every channel
	 * change.
	 */
	private int[] selectZone;

	private String[] rowNames = { "R", "G", "B" };
	
	/**
	 * White-point coordinates from calculate. Blocks inside the region go to the inn lists and the
	 * rest to the out lists; each X list and its Y list grow together.
	 */
	private List<Double> outWpX;
	private List<Double> outWpY;
	private List<Double> innWpX;
	private List<Double> innWpY;
	/**
	 * Sums of R, G and B over the blocks counted as white points, plus their count. The Global
	 * rows show each sum divided by the count.
	 */
	private double validRSum = 0;
	private double validGSum = 0;
	private double validBSum = 0;
	private double validWpNum = 0;
	
	/**
	 * Exchange sort in place by ascending X. It swaps the Y and Name entries together so the three
	 * arrays stay aligned; for example, X {1.5, 0.9} with names {A, B} becomes {0.9, 1.5} with {B,
	 * A}. The arrays are then stored as the x, y and xNames fields.
	 */
	public void sort(double X[], double Y[], String Name[]) {
		double temp1, temp2;
		String temp3;
		for (int ii = 0; ii < X.length - 1; ii++) {
			for (int jj = ii + 1; jj < X.length; jj++) {
				if (X[ii] > X[jj]) {
					temp1 = X[ii];
					temp2 = Y[ii];
					temp3 = Name[ii];
					X[ii] = X[jj];
					X[jj] = temp1;
					Y[ii] = Y[jj];
					Y[jj] = temp2;
					Name[ii] = Name[jj];
					Name[jj] = temp3;
				}
			}
		}
		x = X;
		y = Y;
		xNames = Name;
	}

	public AwbStatistic(JSONArray globals, JSONArray illumination) {
		this.globals = globals;
		this.illumination = illumination;

		// The arrays are sized to the illuminant count; sort later reorders them by x.
		int illuNum = illumination.size();
		xNames = new String[illuNum];
		x = new double[illuNum];
		y = new double[illuNum];

		for (int i = 0; i < illuNum; i++) {
			xNames[i] = illumination.getJSONObject(i).getStr("name");
			// manualWB is a string that parses to an array; its entry 0 gives the point's x and
			// its entry 3 its y.
			JSONArray manualWB = JSONUtil.parseArray(illumination.getJSONObject(i).getStr("manualWB"));
			x[i] = manualWB.getBigDecimal(0).doubleValue();
			y[i] = manualWB.getBigDecimal(3).doubleValue();
		}
		sort(x, y, xNames);

		// The worker loop captures a frame, posts a rebuild to the UI thread, waits 20 seconds,
		// and stops once the chart window has been closed. All widget work goes through asyncExec
		// because SWT widgets may only be touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						loadImg();
					} catch (Exception e) {
						// Failures are handed to the UI thread and end the loop: the rebuild below
						// would read an image that was never saved.
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
										e.getMessage());
								if (showImageShell != null && !showImageShell.isDisposed()) {
									showImageShell.dispose();
								}
								if (chartShell != null && !chartShell.isDisposed()) {
									chartShell.dispose();
								}
							}
						});
						break;
					}

					// The rebuild is posted after every successful capture.
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							if (showImageShell != null && !showImageShell.isDisposed()) {
								showImageShell.dispose();
							}
							if (chartShell != null && !chartShell.isDisposed()) {
								chartShell.dispose();
							}
							// A rebuild replaces R, G and B, so a block picked on the old frame no
							// longer applies.
							selectZone = null;
							chartShell = new Shell();
							chartShell.setSize(1000, 550);
							chartShell.setLayout(new GridLayout(5, true));
							chartShell.setLayoutData(new GridData(GridData.FILL_BOTH));
							// show must come first: it runs calculate through createXYGraph, and
							// calculate fills the R, G and B values that updateImg prints on the
							// image.
							show(chartShell);
							imageShow(updateImg());
						}
					});
					// An interrupt is only logged; the loop carries on to the window check.
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// This check runs on the worker thread after the wait. If the user closed the
					// chart window, the loop ends and no further frames are captured.
					if (chartShell == null || chartShell.isDisposed()) {
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * Lays out a five-column shell: the table composite takes one column and the chart canvas
	 * takes the other four.
	 */
	public void show(Shell shell) {
		Composite tableComposite = new Composite(shell, SWT.NONE);
		tableComposite.setLayout(new GridLayout(1, true));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		table = new Table(tableComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		final TableColumn itemGlobalColumn = new TableColumn(table, SWT.CENTER);
		itemGlobalColumn.setText("Item");

		final TableColumn valueColumn = new TableColumn(table, SWT.CENTER);
		valueColumn.setText("Value");

		// Both row groups must exist before any updateTable call, because rows are looked up by
		// header text.
		createTable("Global", rowNames);
		createTable("SelectZone", rowNames);

		// On each resize, splits the table's client width evenly between its two columns.
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				int width = table.getClientArea().width;
				for (TableColumn tableColumn : table.getColumns()) {
					tableColumn.setWidth(width / table.getColumnCount());
				}
			}
		});

		Composite selectItemComposite = new Composite(tableComposite, SWT.NONE);
		selectItemComposite.setLayout(new GridLayout(2, true));
		selectItemComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label selectLable = new Label(selectItemComposite, SWT.NONE);
		selectLable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		selectLable.setText("Select Item");
		
		selectCombo = new Combo(selectItemComposite, SWT.READ_ONLY);
		selectCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		for (int ii = 0; ii < rowNames.length; ii++) {
			selectCombo.add(rowNames[ii]);
		}
		selectCombo.select(0);

		// Changing the channel redraws the numbers from the saved JPEG, which carries no
		// highlight, in a new image window. The selection and its rows are cleared to match.
		selectCombo.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				imageShow(updateImg());
				selectZone = null;
				updateTable("SelectZone");
			}
		});
		
		// Shows the totals left from the previous frame, or blanks on the first run. calculate
		// refreshes the Global rows again once the graph is built.
		updateTable("Global");
		updateTable("SelectZone");

		Canvas canvas = new Canvas(shell, SWT.BORDER);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		shell.open();
		// createXYGraph both draws the regions and runs calculate, so plotWhitePoints must follow
		// it to find the white-point lists filled.
		xyGraph = createXYGraph();
		plotWhitePoints();
		// LightweightSystem hosts the Draw2D graph figure on the SWT canvas.
		LightweightSystem lws = new LightweightSystem(canvas);
		lws.setContents(xyGraph);
		shell.setText("AWB Tool");
	}

	private Shell showImageShell;
	private Shell chartShell;

	/**
	 * Writes the three value rows under the named header: the header's row index plus one is the R
	 * row, and the G and B rows follow. With the layout from show, "Global" finds index 1 and
	 * "SelectZone" finds index 5.
	 */
	private void updateTable(String part) {
		// Returns early when no chart window is live, such as before the first rebuild or after
		// the window is closed.
		if (chartShell == null || (chartShell != null && chartShell.isDisposed())) {
			return;
		}
		int index = -1;
		for (int ii = 0; ii < table.getItemCount(); ii++) {
			if (table.getItem(ii).getText(0).equals(part)) {
				index = ii + 1;
				break;
			}
		}
		// An unknown header leaves the table unchanged.
		if (index < 0) {
			return;
		}
		if (part.equals("SelectZone")) {
			if (selectZone == null) {
				table.getItem(index).setText(1, "");
				table.getItem(index + 1).setText(1, "");
				table.getItem(index + 2).setText(1, "");
				return;
			}
			// The clicked row and column give the entry in the flat per-block arrays; for example,
			// row 2, column 5 gives 2 * 32 + 5 = 69.
			table.getItem(index).setText(1, String.valueOf(R[selectZone[0] * blockSize + selectZone[1]]));
			table.getItem(index + 1).setText(1, String.valueOf(G[selectZone[0] * blockSize + selectZone[1]]));
			table.getItem(index + 2).setText(1, String.valueOf(B[selectZone[0] * blockSize + selectZone[1]]));
		}
		
		if (part.equals("Global")) {
			// With no white points, the Global rows are blanked instead of dividing by zero.
			if (validWpNum == 0) {
				table.getItem(index).setText(1, "");
				table.getItem(index + 1).setText(1, "");
				table.getItem(index + 2).setText(1, "");
				return;
			}
			// Averages are taken only over the blocks that calculate counted as white points.
			table.getItem(index).setText(1, String.valueOf(validRSum / validWpNum));
			table.getItem(index + 1).setText(1, String.valueOf(validGSum / validWpNum));
			table.getItem(index + 2).setText(1, String.valueOf(validBSum / validWpNum));
		}
	}

	/**
	 * Appends a header row holding only its name, then one row per entry in rows with an empty
	 * value, so each group takes rows.length + 1 rows.
	 */
	private void createTable(String name, String[] rows) {
		TableItem nameItem = new TableItem(table, SWT.NONE);
		nameItem.setText(0, name);

		for (int ii = 0; ii < rows.length; ii++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, rows[ii]);
			item.setText(1, "");
		}
	}

	/**
	 * Builds a new graph with the fitted curves, both region outlines and the illuminant points,
	 * and finishes by classifying every block through calculate. The graph is also stored in
	 * xyGraph, which plotRegionPolygon reads while this method runs.
	 */
	private IXYGraph createXYGraph() {
		xyGraph = new XYGraph();
		xyGraph.setTitle("AWB Statistic");

		xyGraph.getPrimaryXAxis().setRange(0.0, 5.0);
		xyGraph.getPrimaryYAxis().setRange(0.0, 5.0);

		ArrayRealVector Xpoints = new ArrayRealVector(x);
		ArrayRealVector Ypoints = new ArrayRealVector(y);
		// Least-squares fits of degree 1 and 2 through the illuminant points. The coefficient
		// arrays come lowest degree first, which is the order calcPoly expects.
		PolynomialCurveFitter fitter1 = PolynomialCurveFitter.create(1);
		PolynomialCurveFitter fitter2 = PolynomialCurveFitter.create(2);
		WeightedObservedPoints points = new WeightedObservedPoints();

		for (int ii = 0; ii < Xpoints.getDimension(); ii++) {
			points.add(Xpoints.getEntry(ii), Ypoints.getEntry(ii));
		}
		ArrayRealVector coef1 = new ArrayRealVector(fitter1.fit(points.toList()));
		ArrayRealVector coef2 = new ArrayRealVector(fitter2.fit(points.toList()));

		// Sample count: (2.4 − 0.8) / 0.01 rounds to 160, and one more for the endpoint gives 161.
		// Dividing by 0.01 always terminates, which BigDecimal.divide without a MathContext
		// requires.
		ArrayRealVector X = new ArrayRealVector(xn.subtract(x0).divide(step.setScale(2, BigDecimal.ROUND_HALF_UP))
				.setScale(0, BigDecimal.ROUND_HALF_UP).intValue() + 1);
		BigDecimal begin = x0.setScale(2, BigDecimal.ROUND_HALF_UP);
		int index = 0;

		// Fills 0.80 up to 2.39. Rounding each sum to two places drops the long binary tail that
		// new BigDecimal(0.01) carries, and the final slot takes xn.
		while (begin.compareTo(xn) < 0) {
			X.setEntry(index++, begin.doubleValue());
			begin = begin.add(step).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		X.setEntry(index++, xn.doubleValue());

		ArrayRealVector Y1 = new ArrayRealVector(X.getDimension());
		for (int i = 0; i < Y1.getDimension(); i++) {
			Y1.setEntry(i, calcPoly(X.getEntry(i), coef1));
		}

		// Evaluates the linear fit at both ends of the range to get the two ends of the reference
		// line.
		ArrayRealVector Y = new ArrayRealVector(2);
		Y.setEntry(0, calcPoly(X.getMinValue(), coef1));
		Y.setEntry(1, calcPoly(X.getMaxValue(), coef1));

		// n = (Y(xn) − Y(x0), x0 − xn) is perpendicular to the line's direction (xn − x0, Y(xn) −
		// Y(x0)), since their dot product is zero.
		ArrayRealVector n = new ArrayRealVector(2);
		n.setEntry(0, scaleDouble(-(Y.getEntry(0) - Y.getEntry(1)), 4));
		n.setEntry(1, scaleDouble(x0.subtract(xn).doubleValue(), 4));

		// mapDivideToSelf scales n itself to unit length and scaleVector rounds it in place, so n
		// and n0 are the same object. The d0 computed below therefore uses the unit normal.
		ArrayRealVector n0 = scaleVector((ArrayRealVector) n.mapDivideToSelf(n.getNorm()), 4);

		// d0 = n0 · (x0, Y(x0)) places the line as n0 · p = d0. calculate takes n0 · p − d0 as a
		// block's signed offset from the line.
		double d0 = scaleDouble(
				n.dotProduct(new ArrayRealVector(new double[] { x0.doubleValue(), Y.getEntry(0) })), 4);

		// Region bounds are stored as strings in the first globals object. The inner region runs
		// from fRgProjIndoorMin to fRgProjMax, and the outer region ends at fRgProjMaxSky.
		double rg0indoor = Double.valueOf(globals.getJSONObject(0).getStr("fRgProjIndoorMin"));
		double rg1 = Double.valueOf(globals.getJSONObject(0).getStr("fRgProjMax"));
		double rg1_sky = Double.valueOf(globals.getJSONObject(0).getStr("fRgProjMaxSky"));
		
		// Knot positions and widths for the two sides of the inner region. Each knot array is
		// paired with its width array for LinearInterpolator and rounded to four places below.
		JSONArray rgArray1JSON = globals.getJSONObject(0).getJSONArray("afRg1");
		double[] rgArray1 = new double[rgArray1JSON.size()];
		for (int ii = 0; ii < rgArray1JSON.size(); ii++) {
			rgArray1[ii] = rgArray1JSON.getDouble(ii);
		}

		JSONArray maxDisArray1JSON = globals.getJSONObject(0).getJSONArray("afMaxDist1");
		double[] maxDisArray1 = new double[maxDisArray1JSON.size()];
		for (int ii = 0; ii < maxDisArray1JSON.size(); ii++) {
			maxDisArray1[ii] = maxDisArray1JSON.getDouble(ii);
		}

		JSONArray rgArray2JSON = globals.getJSONObject(0).getJSONArray("afRg2");
		double[] rgArray2 = new double[rgArray2JSON.size()];
		for (int ii = 0; ii < rgArray2JSON.size(); ii++) {
			rgArray2[ii] = rgArray2JSON.getDouble(ii);
		}

		JSONArray maxDisArray2JSON = globals.getJSONObject(0).getJSONArray("afMaxDist2");
		double[] maxDisArray2 = new double[maxDisArray2JSON.size()];
		for (int ii = 0; ii < maxDisArray2JSON.size(); ii++) {
			maxDisArray2[ii] = maxDisArray2JSON.getDouble(ii);
		}

		rgArray1 = scaleDoubleArray(rgArray1, 4);
		maxDisArray1 = scaleDoubleArray(maxDisArray1, 4);

		rgArray2 = scaleDoubleArray(rgArray2, 4);
		maxDisArray2 = scaleDoubleArray(maxDisArray2, 4);

		// Inner region: widths from afMaxDist1 on the +n0 side and from afMaxDist2 on the −n0
		// side, sampled from fRgProjIndoorMin to fRgProjMax.
		plotRegionPolygon(rgArray1, maxDisArray1, rgArray2, maxDisArray2, rg0indoor, rg1, coef1, n0, 2,
				"innerBounds");

		// The same knot and width tables for the outer region, used without rounding.
		JSONArray fadeArray21JSON = globals.getJSONObject(0).getJSONArray("afGlobalFade1");
		double[] fadeArray21 = new double[fadeArray21JSON.size()];
		for (int ii = 0; ii < fadeArray21JSON.size(); ii++) {
			fadeArray21[ii] = fadeArray21JSON.getDouble(ii);
		}

		JSONArray globalGainDistanceArray1JSON = globals.getJSONObject(0).getJSONArray("afGlobalGainDistance1");
		double[] globalGainDistanceArray1 = new double[globalGainDistanceArray1JSON.size()];
		for (int ii = 0; ii < globalGainDistanceArray1JSON.size(); ii++) {
			globalGainDistanceArray1[ii] = globalGainDistanceArray1JSON.getDouble(ii);
		}

		JSONArray fadeArray22JSON = globals.getJSONObject(0).getJSONArray("afGlobalFade2");
		double[] fadeArray22 = new double[fadeArray22JSON.size()];
		for (int ii = 0; ii < fadeArray22JSON.size(); ii++) {
			fadeArray22[ii] = fadeArray22JSON.getDouble(ii);
		}

		JSONArray globalGainDistanceArray2JSON = globals.getJSONObject(0).getJSONArray("afGlobalGainDistance2");
		double[] globalGainDistanceArray2 = new double[globalGainDistanceArray2JSON.size()];
		for (int ii = 0; ii < globalGainDistanceArray2JSON.size(); ii++) {
			globalGainDistanceArray2[ii] = globalGainDistanceArray2JSON.getDouble(ii);
		}
		
		// The outer region starts at the first afGlobalFade1 knot and ends at fRgProjMaxSky.
		plotRegionPolygon(fadeArray21, globalGainDistanceArray1, fadeArray22, globalGainDistanceArray2, fadeArray21[0],
				rg1_sky, coef1, n0, 1, "outterBounds");

		// Adds one name label per illuminant point, drawn without position text or sample info.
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
		// Draws the illuminant points as unconnected dots of size 10.
		CircularBufferDataProvider traceDataProvider = new CircularBufferDataProvider(false);
		Trace trace = new Trace("illuProfiles", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), traceDataProvider);
		trace.setTraceType(Trace.TraceType.POINT);
		traceDataProvider.setBufferSize(size * 2);
		traceDataProvider.setCurrentXDataArray(x);
		traceDataProvider.setCurrentYDataArray(y);
		trace.setDataProvider(traceDataProvider);
		trace.setPointStyle(Trace.PointStyle.POINT);
		trace.setPointSize(10);
		xyGraph.addTrace(trace);

		// The linear fit, sampled at the 161 X values.
		CircularBufferDataProvider tp1 = new CircularBufferDataProvider(false);
		Trace trace1 = new Trace("pGain1", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tp1);
		tp1.setBufferSize(size * 2);
		tp1.setCurrentXDataArray(X.toArray());
		tp1.setCurrentYDataArray(Y1.toArray());
		xyGraph.addTrace(trace1);

		// The quadratic fit, sampled at the same X values.
		CircularBufferDataProvider tp2 = new CircularBufferDataProvider(false);
		Trace trace2 = new Trace("pGain2", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tp2);
		tp2.setBufferSize(size * 2);
		tp2.setCurrentXDataArray(X.toArray());
		tp2.setCurrentYDataArray(calcPoly(X, coef2).toArray());
		xyGraph.addTrace(trace2);

		Font LEGEND_FONT = XYGraphMediaFactory.getInstance().getFont(new FontData("Lucida Sans", 11, SWT.BOLD));
		Legend legend = xyGraph.getLegend(trace1);
		legend.setDrawBorder(true);
		legend.setPreferredHeight(100);
		legend.setTextFont(LEGEND_FONT);

		// Blocks are tested against the outer region's widths but against the inner region's
		// limits, fRgProjIndoorMin and fRgProjMax.
		calculate(x, y, n0, d0, fadeArray21, globalGainDistanceArray1, fadeArray22, globalGainDistanceArray2, rg0indoor, rg1);

		return xyGraph;
	}

	private Combo selectCombo;

	/**
	 * Splits arr into fractions of its sum, each rounded to at most two decimals. With two or more
	 * entries, the last one takes 1 minus the others so the list adds up to 1; for example, {1, 1,
	 * 1} gives 0.33, 0.33 and then 1 − 0.66 = 0.34.
	 */
	private double[] getDoubleRatio(int[] arr) {
		List<Double> ratioList = new ArrayList<>();
		NumberFormat instance = NumberFormat.getInstance();
		instance.setMaximumFractionDigits(2);
		double sum = 0.0;
		for (int i = 0; i < arr.length; i++) {
			sum += (double) arr[i];
		}
		double ratioSum = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr.length > 1 && i == arr.length - 1) { // 最后一位控制总数为100%
				String ratioStr = instance.format((1 - ratioSum));
				double ratio = Double.parseDouble(ratioStr);
				ratioList.add(ratio);
			} else {
				String ratioStr = instance.format((double) arr[i] / sum);
				double ratio = Double.parseDouble(ratioStr);
				ratioSum += ratio;
				ratioList.add(ratio);
			}
		}

		return ratioList.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray();
	}

	/**
	 * Returns points values from min to max inclusive, evenly spaced; for example, linspace(0,
	 * 100, 33) steps by 3.125. points must be at least 2, because with 1 the single value is 0/0,
	 * which is NaN.
	 */
	private double[] linspace(double min, double max, int points) {
		double d[] = new double[points];
		for (int i = 0; i < points; i++) {
			d[i] = min + i * (max - min) / (points - 1);
		}
		return d;
	}

	/**
	 * Evaluates factor[0] + factor[1]·x + factor[2]·x² and so on, then rounds half up to four
	 * places. For example, coefficients (0.5, 1.2) at x = 1 give 1.7.
	 */
	private double calcPoly(double x, ArrayRealVector factor) {
		double y = 0;
		for (int deg = 0; deg < factor.getDimension(); deg++) {
			y += Math.pow(x, deg) * factor.getEntry(deg);
		}
		return new BigDecimal(y).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Applies the scalar form to each entry of x and writes the results into a new vector, leaving
	 * x unchanged.
	 */
	private ArrayRealVector calcPoly(ArrayRealVector x, ArrayRealVector factor) {
		ArrayRealVector result = new ArrayRealVector(x.getDimension());

		for (int i = 0; i < result.getDimension(); i++) {
			result.setEntry(i, calcPoly(x.getEntry(i), factor));
		}
		return result;
	}

	/**
	 * Rounds half up to scale places, starting from the double's exact binary value; for example,
	 * 1.23456 at four places gives 1.2346.
	 */
	private double scaleDouble(double x, int scale) {
		return new BigDecimal(x).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Rounds every entry in place and returns the same array.
	 */
	private double[] scaleDoubleArray(double[] x, int scale) {
		for (int i = 0; i < x.length; i++) {
			x[i] = scaleDouble(x[i], scale);
		}
		return x;
	}

	/**
	 * Rounds every entry in place and returns the same vector.
	 */
	private ArrayRealVector scaleVector(ArrayRealVector v, int scale) {
		for (int i = 0; i < v.getDimension(); i++) {
			v.setEntry(i, scaleDouble(v.getEntry(i), scale));
		}
		return v;
	}

	/**
	 * Takes square roots in place; negative entries become NaN.
	 */
	private ArrayRealVector vectorSqrt(ArrayRealVector v) {
		for (int i = 0; i < v.getDimension(); i++) {
			v.setEntry(i, Math.sqrt(v.getEntry(i)));
		}
		return v;
	}

	/**
	 * For 1000 evenly spaced ratios across X's range, measures how far each point of curve pGain
	 * lies from the nearest of 1000 points on curve pGain2. That distance is signed by the side of
	 * the line n0 · p = d0 on which the nearest point falls. It then keeps interpLength of these
	 * distances, widens each by lucusWidth, and returns {rg, +side widths, rg, −side widths} in
	 * the argument order plotRegionPolygon takes.
	 */
	private double[][] calcGainClippingAlongLocus(ArrayRealVector X, ArrayRealVector pGain, ArrayRealVector n0,
			double d0, ArrayRealVector pGain2, double lucusWidth, int interpLength) {
		ArrayRealVector Xfine = scaleVector(new ArrayRealVector(linspace(X.getMinValue(), X.getMaxValue(), 1000)), 4);
		ArrayRealVector Y1fine = scaleVector(calcPoly(Xfine, pGain), 4);
		ArrayRealVector Y2fine = scaleVector(calcPoly(Xfine, pGain2), 4);

		ArrayRealVector deltaFine = new ArrayRealVector(1000);
		for (int i = 0; i < 1000; i++) {
			// Squared vertical gaps from this fine point of curve 1 to every point of curve 2;
			// item2 holds the squared horizontal gaps.
			ArrayRealVector item1 = new ArrayRealVector(Y2fine.getDimension(), Y1fine.getEntry(i)).subtract(Y2fine);
			item1 = item1.ebeMultiply(item1);
			ArrayRealVector item2 = new ArrayRealVector(Xfine.getDimension(), Xfine.getEntry(i)).subtract(Xfine);
			item2 = item2.ebeMultiply(item2);

			ArrayRealVector d = scaleVector(vectorSqrt(item1.add(item2)), 4);
			double z = d.getMinValue();
			int ind = d.getMinIndex();
			double item3 = new ArrayRealVector(new double[] { Xfine.getEntry(ind), Y2fine.getEntry(ind) }).dotProduct(n0)
					- d0;
			// The sign is 0 when the nearest point lies exactly on the line.
			int sgn = item3 > 0 ? 1 : (item3 == 0 ? 0 : -1);
			deltaFine.setEntry(i, sgn * z);
		}

		// Indices are picked by rounding half up; for interpLength 5 they are 0, 250, 500, 749 and
		// 999.
		ArrayRealVector coarse = scaleVector(new ArrayRealVector(linspace(0, 999, interpLength)), 0);

		ArrayRealVector deltaCoarse = new ArrayRealVector(interpLength);
		for (int i = 0; i < deltaCoarse.getDimension(); i++) {
			deltaCoarse.setEntry(i, deltaFine.getEntry((int) coarse.getEntry(i)));
		}
		// The rg values are spaced between X's entries 0 and 1.
		ArrayRealVector rgArray1 = scaleVector(new ArrayRealVector(linspace(X.getEntry(0), X.getEntry(1), interpLength)),
				4);
		ArrayRealVector rgArray2 = rgArray1.copy();

		// The width on the −n0 side is lucusWidth − delta and on the +n0 side lucusWidth + delta.
		// For example, delta 0.02 with width 0.1 gives 0.08 and 0.12.
		ArrayRealVector maxDisArray2 = (ArrayRealVector) deltaCoarse.copy().mapMultiplyToSelf(-1).mapAddToSelf(lucusWidth);
		ArrayRealVector maxDisArray1 = (ArrayRealVector) deltaCoarse.copy().mapAddToSelf(lucusWidth);

		double[][] result = { rgArray1.toArray(), maxDisArray1.toArray(), rgArray2.toArray(), maxDisArray2.toArray() };
		return result;
	}

	/**
	 * Builds a one-row matrix of v's entries; its transpose is a column, which makes outer
	 * products possible.
	 */
	private Array2DRowRealMatrix vecToMat(ArrayRealVector v) {
		return new Array2DRowRealMatrix(new double[][] { v.toArray() });
	}

	/**
	 * Builds the band around the fitted line between rg0 and rg1. At each 0.001 step it offsets
	 * the line point by distanceArray1 along +n0 and by distanceArray2 along −n0, both read by
	 * linear interpolation over the fade knots. The outline is added to the graph as a trace named
	 * name and returned as a closed Path2D.
	 */
	private Path2D plotRegionPolygon(double[] fadeArray1, double[] distanceArray1, double[] fadeArray2, double[] distanceArray2, double rg0,
			double rg1, ArrayRealVector pGain, ArrayRealVector n0, int flag, String name) {
		ArrayRealVector pStart = new ArrayRealVector(new double[] { rg0, scaleDouble(calcPoly(rg0, pGain), 4) });
		ArrayRealVector pEnd = new ArrayRealVector(new double[] { rg1, scaleDouble(calcPoly(rg1, pGain), 4) });
					
		// Sample count is (rg1 − rg0) / 0.001 + 1; for example, rg0 1.0 and rg1 1.5 give 501.
		ArrayRealVector rgRange = new ArrayRealVector((int) scaleDouble((rg1 - rg0) / 0.001, 4) + 1);
		LinearInterpolator li;        
		PolynomialSplineFunction psf1; 
		PolynomialSplineFunction psf2;
		int index = 0;
		// Each step is rounded to four places, which keeps the values on the 0.001 grid as they
		// are added up.
		for (double i = rg0; i <= rg1; i = scaleDouble(i + 0.001, 4)) {
			rgRange.setEntry(index++,i);
		}
		
		// LinearInterpolator needs at least two strictly increasing knots, and the spline throws
		// for inputs outside its knots. So rg0 to rg1 must lie within the range of both fade
		// arrays.
		li = new LinearInterpolator();
		psf1 = li.interpolate(fadeArray1, distanceArray1);
		psf2 = li.interpolate(fadeArray2, distanceArray2);
		
		ArrayRealVector maxDist1 = new ArrayRealVector(new double[rgRange.getDimension()]);
		ArrayRealVector maxDist2 = new ArrayRealVector(new double[rgRange.getDimension()]);
		for (int i = 0; i < rgRange.getDimension(); i++) {
			maxDist1.setEntry(i, scaleDouble(psf1.value(scaleDouble(rgRange.getEntry(i), 4)), 4));
			maxDist2.setEntry(i, scaleDouble(psf2.value(scaleDouble(rgRange.getEntry(i), 4)), 4));
		}
		
		scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(0)).add(pStart), 4);
		scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(0) * -1).add(pStart), 4);
		
		scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(maxDist1.getMaxIndex()))
				.add(pEnd), 4);
		scaleVector((ArrayRealVector) n0.copy().mapMultiplyToSelf(maxDist1.getEntry(maxDist1.getMaxIndex()) * -1)
				.add(pEnd), 4);

		// Row i holds the fitted line's point (rg, y) at sample i.
		Array2DRowRealMatrix pStart0 = new Array2DRowRealMatrix(rgRange.getDimension(), 2);
		pStart0.setColumnMatrix(0, vecToMat(rgRange).transpose());
		pStart0.setColumnMatrix(1, vecToMat(calcPoly(rgRange, pGain)).transpose());

		// maxDist1 as a column times n0 as a row gives each sample's offset along n0, and adding
		// the line points moves them to the +n0 side. x2 does the same with −maxDist2.
		Array2DRowRealMatrix x1 = (Array2DRowRealMatrix) vecToMat(maxDist1).transpose().multiply(vecToMat(n0)).add(pStart0);
		Array2DRowRealMatrix x2 = (Array2DRowRealMatrix) vecToMat(
				(ArrayRealVector) maxDist2.copy().mapMultiplyToSelf(-1)).transpose().multiply(vecToMat(n0)).add(pStart0);

		// The outline runs along the +n0 side forward, then the −n0 side backward, then repeats
		// the first point. With three samples the order is x1[0], x1[1], x1[2], x2[2], x2[1],
		// x2[0], x1[0].
		double[] xData = new double[x1.getRowDimension() + x2.getRowDimension() + 1];
		double[] yData = new double[xData.length];
		assert x1.getRowDimension() == x2.getRowDimension();
		for (int ii = 0; ii < x1.getRowDimension(); ii++) {
			xData[ii] = x1.getColumn(0)[ii];
			yData[ii] = x1.getColumn(1)[ii];
			xData[ii + x1.getRowDimension()] = x2.getColumn(0)[x2.getRowDimension() - 1 - ii];
			yData[ii + x1.getRowDimension()] = x2.getColumn(1)[x2.getRowDimension() - 1 - ii];
		}
		xData[x1.getRowDimension() + x2.getRowDimension()] = xData[0];
		yData[x1.getRowDimension() + x2.getRowDimension()] = yData[0];

		// The Path2D skips the repeated last point and lets closePath join the ends.
		Path2D path = new Path2D.Double();

		for (int ii = 0; ii < xData.length - 1; ii++) {
			if (ii == 0) {
				path.moveTo(xData[0], yData[0]);
			} else {
				path.lineTo(xData[ii], yData[ii]);
			}
		}
		path.closePath();

		// The trace is given the explicit closing point, so its line returns to the start.
		CircularBufferDataProvider tp = new CircularBufferDataProvider(false);
		Trace trace = new Trace(name, xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tp);
		tp.setBufferSize(xData.length);
		tp.setCurrentXDataArray(xData);
		tp.setCurrentYDataArray(yData);
		trace.setPointStyle(Trace.PointStyle.POINT);
		xyGraph.addTrace(trace);

		return path;
	}

	/**
	 * Rounds each value to the nearest integer, with halves rounded up. For linspace(0, 100, 33),
	 * the start gives 0, 3, 6, 9, 13, since 12.5 rounds up.
	 */
	private int[] round(double[] array) {
		int[] result = new int[array.length];
		for (int ii = 0; ii < result.length; ii++) {
			result[ii] = (int) Math.round(array[ii]);
		}
		return result;
	}

	/**
	 * Full path of the last saved JPEG and its folder. loadImg sets them; updateImg and imageShow
	 * read them.
	 */
	private String fileName;
	private String filePath;
	/**
	 * Blocks per side of the statistics grid; 32 gives 1024 blocks.
	 */
	private int blockSize = 32;
	
	/**
	 * Requires a started preview stream, whose format settings are read through PreviewDialog;
	 * otherwise it throws an exception with a message that the worker loop shows in a warning
	 * dialog.
	 */
	private void loadImg() throws Exception {
		if (StrUtil.isEmpty(PreviewDialog.getFormat())) {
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
		// The temppics folder under the workspace root is wiped and recreated on each call, so
		// only the latest capture is kept.
		String tempPath = ResourcesPlugin.getWorkspace().getRoot().getLocation()
				+ System.getProperty("file.separator") + "temppics";
		File picsDir = new File(tempPath);
		if (picsDir.exists()) {
			for (File f : picsDir.listFiles()) {
				f.delete();
			}
			picsDir.delete();
		}
		picsDir.mkdir();

		// capture by the parameter
		List<String> images;
		try {
			// Block statistics are fetched before the capture request. A failure in either step
			// surfaces as the same capture failure message.
			loadMeanBlock();
			List<ParamBean> numParams = new ArrayList<>();
			ModuleBean outputModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Output");
			assert outputModuleBean != null;
			// The Output module's snapshot count is set to one frame and sent with the request.
			ParamBean snapNumParamBean = outputModuleBean.findParamBeanByKey("snapshotNumber");
			assert snapNumParamBean != null;
			snapNumParamBean.getValue().setCurrentValue(snapNum);
			numParams.add(snapNumParamBean);

			List<ParamBean> fileParams = new ArrayList<>();
			// Asks for the captured file back under the key "images" in category "OPT".
			ParamBean imageParamBean = new ParamBean("images", "file");
			imageParamBean.setCategory("OPT");
			fileParams.add(imageParamBean);

			images = ModuleDataCenter.getInstance().captureRequest(false, tempPath, format, pathType, bayerPattern,
					width, height, formatMode, outputBits, snapNum, numParams, fileParams);
			if (images == null)
				throw new Exception("Fail to Capture an Image");
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new Exception("Fail to Capture an Image");
		}

		// for each snapshot image, convert it and save it as jpg
		assert images.size() == 1;
		// Each returned path is a raw YUV file, which is read fully into memory in 1 KB chunks.
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i) == null) {
				throw new Exception("Fail to Capture an Image");
			}
			assert images.get(i).endsWith(".yuv");

			// read image from output file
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
				int readLength;
				while ((readLength = in.read(buffer)) > 0) {
					os.write(buffer, 0, readLength);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			byte[] yuvByte = os.toByteArray();
			// The RGB buffer uses three bytes per pixel. YUV2RGB returns false for formats it
			// cannot convert.
			byte[] rgbByte = new byte[width * height * 3];

			if (!ImageFormatConverter.YUV2RGB(format, yuvByte, width, height, rgbByte)) {
				throw new Exception("Unsupported Image Format: " + format);
			}

			// Packs the RGB bytes into int pixels of a BufferedImage so it can be encoded as JPEG.
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			bi.setRGB(0, 0, width, height, ImageFormatConverter.rgb24ToPixel(rgbByte, width, height), 0, width);

			// Files are named temp<i>.jpg; with one snapshot, fileName ends up as temp0.jpg.
			fileName = tempPath + System.getProperty("file.separator") + "temp" + i + ".jpg";

			File outfile = new File(fileName);
			try {
				ImageIO.write(bi, "jpg", outfile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			filePath = tempPath;
		}
		// Grid boundaries as rounded percentages of linspace(0, 100, 33). updateImg and
		// updateColor scale them to pixel positions.
		gridHeight = round(linspace(0,100,blockSize+1));
		gridWidth = round(linspace(0,100,blockSize+1));
	}

	private double[][] whitePointsEvalueate() {
		
		return null;
	}
	
	/**
	 * Asks the device for the block statistics of the module shown as "Exposure Statistics", using
	 * its first parameter's category with key "statistics", and stores the reply's "data" array in
	 * luma_data. If no module matches, luma_data keeps its earlier content; if several match, the
	 * last one wins.
	 */
	private void loadMeanBlock() {
		JSONObject paramObject = new JSONObject();
		JSONObject obj;
		JSONArray arr;
		String result;
		ParamBean paramBean;
		for (ModuleBean moduleBean : ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans()) {
			if (moduleBean.getShowName().equals("Exposure Statistics")) {
				paramBean = moduleBean.getParamGroups().get(0).getParams().get(0);
				paramObject.set("category",
						moduleBean.getParamGroups().get(0).getParams().get(0).getCategory());
				paramObject.set("key", "statistics");
				result = ClientHolder.getInstance().sendSyncRequest(paramObject.toString());
				// The reply is parsed into the template parameter's bean class. Its current value
				// must be a JSON object with a "data" array.
				paramBean = JSONUtil.toBean(result, paramBean.getClass());
				obj = (JSONObject) paramBean.getValue().getCurrentValue();
				arr = obj.getJSONArray("data");
				List<Double> list = arr.toList(Double.class);
				luma_data = list.stream().mapToDouble(f1 -> {
					return f1.doubleValue();
				}).toArray();
			}
		}

	}

	/**
	 * Reloads the saved JPEG and draws the block grid, putting each block's value of the chosen
	 * channel, truncated to an integer, at its left edge half way down. sourceImg supplies only the
	 * dimensions.
	 */
	private Mat updateImg() {
		// The unchanged read supplies only the rows and columns; numbers and lines are drawn on
		// the colour copy.
		Mat sourceImg = Imgcodecs.imread(fileName, Imgcodecs.IMREAD_UNCHANGED);
		Mat showImg = Imgcodecs.imread(fileName, Imgcodecs.IMREAD_COLOR);
		int height = sourceImg.rows();
		int width = sourceImg.cols();		
		int targetChanel = 0;
		
		// OpenCV stores colour images as blue, green, red, so channel index 2 means red and 0
		// means blue. Before the combo exists, red is used.
		if (selectCombo != null && !rowNames[selectCombo.getSelectionIndex()].equals("R")) {
			if (rowNames[selectCombo.getSelectionIndex()].equals("G")) {
				targetChanel = 1;
			} else if (rowNames[selectCombo.getSelectionIndex()].equals("B")) {
				targetChanel = 0;
			} 
		} else {
			targetChanel = 2;
		}
		
		for (int i = 0; i < blockSize; i++) {
			for (int j = 0; j < blockSize; j++) {
				// Pixel bounds come from the percentage grid; for example, height 1080 with
				// gridHeight 3 gives 1080 * 3 / 100.0 = 32.4, so 32. Because the percentages are
				// whole numbers, each block spans 3% or 4% of the image rather than exactly 1/32.
				int heightStartIndex = (int) Math.round(height * gridHeight[i] / 100.0);
				int heightEndIndex = (int) Math.round(height * gridHeight[i + 1] / 100.0);
				int widthStartIndex = (int) Math.round(width * gridWidth[j] / 100.0);
				int widthEndIndex = (int) Math.round(width * gridWidth[j + 1] / 100.0);
				
				// The start is clamped to 1 so the rectangle's top-left corner, start − 1, stays
				// at 0 or more.
				if (heightStartIndex - 1 < 0) {
					heightStartIndex = 1;
				}
				if (widthStartIndex - 1 < 0) {
					widthStartIndex = 1;
				}

				Rect rect1 = new Rect(new Point(widthStartIndex - 1, heightStartIndex - 1),
						new Point(widthEndIndex, heightEndIndex));

				// The number sits at the block's left edge, half the block's height down.
				Point textPoint = new Point(widthStartIndex - 1,
						heightStartIndex - 1 + (rect1.height / 2));

				if (targetChanel == 0) {
					Imgproc.putText(showImg, String.valueOf((int) B[i * blockSize + j]), textPoint,
							Imgproc.FONT_HERSHEY_SIMPLEX, .5, gridColor, 1, Imgproc.LINE_AA, false);
				} else if (targetChanel == 1) {
					Imgproc.putText(showImg, String.valueOf((int) G[i * blockSize + j]), textPoint,
							Imgproc.FONT_HERSHEY_SIMPLEX, .5, gridColor, 1, Imgproc.LINE_AA, false);
				} else if (targetChanel == 2) {
					Imgproc.putText(showImg, String.valueOf((int) R[i * blockSize + j]), textPoint,
							Imgproc.FONT_HERSHEY_SIMPLEX, .5, gridColor, 1, Imgproc.LINE_AA, false);
				}
				
				// The outline is drawn after the number.
				Imgproc.rectangle(showImg, rect1, gridColor);
			}
		}
		return showImg;
	}

	/**
	 * Recomputes R, G, B, RG and BG for every block, sorts the in-range blocks into inner and
	 * outer white points, and totals the inner ones for the Global rows. It also tallies, per
	 * illuminant, how many in-range blocks lie nearest to it. Returns 0.
	 */
	private int calculate(double[] illuX, double[] illuY, ArrayRealVector n0, double d0, double[] fade1Fade,
			double[] fade1GainDist, double[] fade2Fade, double[] fade2GainDist, double rgProjIndoorMin,
			double rgProjMax) {
		// reset the white point lists
		outWpX = new ArrayList<>();
		outWpY = new ArrayList<>();
		innWpX = new ArrayList<>();
		innWpY = new ArrayList<>();
		
		// Holds one tally per illuminant of the blocks nearest to it.
		int[] whitePixels = new int[illuX.length];

		for (int i = 0; i < illuX.length; i++) {
			whitePixels[i] = 0;
		}
		int grid = 32;
		validRSum = 0;
		validGSum = 0;
		validBSum = 0;
		validWpNum = 0;
		List<BigDecimal> wb_gain = new ArrayList<>();
		ParamBean gainParam = null;
		// Takes the "gain" parameter of the "White Balance" module (the last match if there are
		// several), then reads its current value from the device.
		for (ModuleBean moduleBean : ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans()) {
			if (moduleBean.getShowName().equals("White Balance")) {
				for (ParamGroupBean paramGroupBean : moduleBean.getParamGroups()) {
					for (ParamBean paramBean : paramGroupBean.getParams()) {
						if (paramBean.getShowName().equals("gain")) {
							gainParam = paramBean.clone();
						}
					}
				}
			}
		}

		if (gainParam != null) {
			String response = ModuleDataCenter.getInstance().readParamBean(gainParam);
			JSONArray jsonArray = JSONUtil.parseArray(response);
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			gainParam = jsonObj.toBean(gainParam.getClass());
			wb_gain = (List<BigDecimal>) gainParam.getValue().getCurrentValue();
		}

		// white balance gains
		double awb_r = wb_gain.get(0).doubleValue();
		double awb_gr = wb_gain.get(1).doubleValue();
		double awb_gb = wb_gain.get(2).doubleValue();
		double awb_b = wb_gain.get(3).doubleValue();

		// The arrays are replaced on each run, so the table and the overlay always read this
		// frame's values.
		R = new double[blockSize * blockSize];
		G = new double[blockSize * blockSize];
		B = new double[blockSize * blockSize];
		RG = new double[blockSize * blockSize];
		BG = new double[blockSize * blockSize];

		// grid equals blockSize here, so luma_data must hold 4 * 32 * 32 = 4096 values.
		for (int i = 0; i < grid; i++) {
			for (int j = 0; j < grid; j++) {
				// get block statistics
				int index = i * blockSize + j;
				// Example: raw values 200, 150, 150 and 100 with gains 2, 1, 1 and 1 give R 100, G
				// 150 and B 100, so RG and BG are both 1.5.
				R[index] = luma_data[index * 4 + 0] / awb_r;
				G[index] = 0.5 * (luma_data[index * 4 + 1] / awb_gr + luma_data[index * 4 + 2] / awb_gb);
				B[index] = luma_data[index * 4 + 3] / awb_b;
				RG[index] = R[index] > 1e-5f ? G[index] / R[index] : 0.0;
				BG[index] = B[index] > 1e-5f ? G[index] / B[index] : 0.0;

				// A block with either ratio outside [1, 4) is neither a white point nor tallied,
				// though its R, G and B stay for display.
				if (RG[index] < 1.0 || RG[index] >= 4.0 || BG[index] < 1.0 || BG[index] >= 4.0) {
					continue;
				}

				double distance1 = 0;
				double distance2 = 0;

				double calibRg = n0.getEntry(0);
				double calibBg = n0.getEntry(1);

				// substraction is the signed offset of (RG, BG) from the line n0 · p = d0. rgProj
				// is the x of the block's foot point on the line, since moving back by that offset
				// along n0 lands on the line. Both values are narrowed to float.
				double substraction = (float) (calibRg * RG[index] + calibBg * BG[index] - d0);
				double rgProj =  (float) (RG[index] - substraction * calibRg);

				// Allowed offsets on each side at this rgProj, interpolated over the first 16
				// knots, so each table needs at least 16 entries.
				distance1 = interpolate(fade1Fade, fade1GainDist, 16, rgProj,
						distance1);

				distance2 = interpolate(fade2Fade, fade2GainDist, 16, rgProj,
						distance2);
				
				// Negated so the −n0 side bound becomes a negative offset, matching the window
				// tested below.
				distance2 = -distance2;
				// White point statistic process
				// A block counts as a white point only when its offset lies in [-distance2,
				// distance1] and rgProj lies in [rgProjIndoorMin, rgProjMax], all bounds
				// inclusive. Only these blocks feed the Global averages.
				if (!(substraction > distance1) && !(substraction < distance2) && !(rgProj < rgProjIndoorMin)
						&& !(rgProj > rgProjMax)) {
					validRSum += R[index];
					validGSum += G[index];
					validBSum += B[index];
					validWpNum += 1;
					innWpX.add(RG[index]);
					innWpY.add(BG[index]);
				} else {
					outWpX.add(RG[index]);
					outWpY.add(BG[index]);
				}

				// Finds the nearest illuminant by squared distance. On a tie the earlier
				// illuminant keeps the block, because only a strictly smaller distance replaces
				// it.
				double min_dist = -1.0, current_dist = 0.0;
				int min_index = -1;
				for (int k = 0; k < illuX.length; k++) {
					current_dist = (illuX[k] - RG[index]) * (illuX[k] - RG[index])
							+ (illuY[k] - BG[index]) * (illuY[k] - BG[index]);
					if (min_dist < 0.0) {
						min_dist = current_dist;
						min_index = k;
					} else {
						if (current_dist < min_dist) {
							min_dist = current_dist;
							min_index = k;
						}
					}
				}

				if (min_index != -1)
					whitePixels[min_index]++;
			}
		}
		// Refreshes the Global rows with this frame's averages.
		updateTable("Global");
		return 0;
	}

	/**
	 * Adds "outer" and "inner" point traces from calculate's lists and skips any list that is
	 * empty. Each buffer is sized to its list, so no point is dropped.
	 */
	private void plotWhitePoints() {
		if (outWpX == null && innWpX == null) {
			return;
		}
		if (outWpX != null && outWpX.size() > 0) {
			CircularBufferDataProvider tpo = new CircularBufferDataProvider(false);
			Trace traceo = new Trace("outer", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tpo);
			tpo.setBufferSize(outWpX.size());
			tpo.setCurrentXDataArray(outWpX.stream().mapToDouble(f -> {
				return f.doubleValue();
			}).toArray());
			tpo.setCurrentYDataArray(outWpY.stream().mapToDouble(f -> {
				return f.doubleValue();
			}).toArray());
			traceo.setPointStyle(Trace.PointStyle.POINT);
			traceo.setTraceType(Trace.TraceType.POINT);
			xyGraph.addTrace(traceo);
		}
		if (innWpX != null && innWpX.size() > 0) {
			CircularBufferDataProvider tpi = new CircularBufferDataProvider(false);
			Trace tracei = new Trace("inner", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tpi);
			tpi.setBufferSize(innWpX.size());
			tpi.setCurrentXDataArray(innWpX.stream().mapToDouble(f -> {
				return f.doubleValue();
			}).toArray());
			tpi.setCurrentYDataArray(innWpY.stream().mapToDouble(f -> {
				return f.doubleValue();
			}).toArray());
			tracei.setPointStyle(Trace.PointStyle.POINT);
			tracei.setTraceType(Trace.TraceType.POINT);
			xyGraph.addTrace(tracei);
		}
	}
	
	/**
	 * Piecewise-linear lookup over the first num knots of vx, which must be ascending. Below the
	 * first knot it returns vy[0], and at or above knot num − 1 it returns vy[num − 1]. The passed
	 * y comes back unchanged when either array is null or no segment matches. Example: vx {1, 2},
	 * vy {0.1, 0.3}, num 2, x 1.5 gives 0.5 * 0.2 / 1 + 0.1 = 0.2.
	 */
	private double interpolate(double vx[], double vy[], int num, double x, double y) 
	{
		if (vx == null || vy == null) {
			return y;
		}
		if (x <= vx[0]) {
			y = vy[0];
			return y;
		}
		if (x >= vx[num - 1]) {
			y = vy[num - 1];
			return y;
		}
		for (int i = 0; i < num - 1; i++) {
			if (x >= vx[i] && x < vx[i + 1]) {
				y = (x - vx[i]) * (vy[i + 1] - vy[i]) / (vx[i + 1] - vx[i]) + vy[i];
				break;
			}
		}
		return y;
	}

	/**
	 * Sorts points by containment: a point inside pathInner is inner, else inside pathOuter is
	 * mid, else outer. Only inner and mid points count toward their nearest illuminant. Each group
	 * is drawn as its own trace, and the per-illuminant counts are returned. The lists here are
	 * locals that hide the fields of the same names, so calculate's results are untouched.
	 */
	private int[] wpStatisticCalculation(double illuX[], double illuY[], double wpX[], double wpY[], Path2D pathInner,
			Path2D pathOuter) {
		int[] whitePixels = new int[illuX.length];

		List<Double> outWpX = new ArrayList<>();
		List<Double> outWpY = new ArrayList<>();
		List<Double> midWpX = new ArrayList<>();
		List<Double> midWpY = new ArrayList<>();
		List<Double> innWpX = new ArrayList<>();
		List<Double> innWpY = new ArrayList<>();

		for (int ii = 0; ii < wpX.length; ii++) {
			if (pathInner.contains(wpX[ii], wpY[ii])) {
				innWpX.add(wpX[ii]);
				innWpY.add(wpY[ii]);
			} else if (pathOuter.contains(wpX[ii], wpY[ii])) {
				midWpX.add(wpX[ii]);
				midWpY.add(wpY[ii]);
			} else {
				outWpX.add(wpX[ii]);
				outWpY.add(wpY[ii]);
				continue;
			}
			// Nearest illuminant by squared distance; as in calculate, the earlier illuminant
			// keeps a tie.
			double distance = -1.0, currentDistance = 0.0;
			int minIndex = -1;

			for (int jj = 0; jj < illuX.length; jj++) {
				currentDistance = (illuX[jj] - wpX[ii]) * (illuX[jj] - wpX[ii])
						+ (illuY[jj] - wpY[ii]) * (illuY[jj] - wpY[ii]);
				if (distance < 0.0) {
					distance = currentDistance;
					minIndex = jj;
				} else {
					if (currentDistance < distance) {
						distance = currentDistance;
						minIndex = jj;
					}
				}
			}

			if (minIndex >= 0)
				whitePixels[minIndex]++;
		}
		// draw the outer white points
		CircularBufferDataProvider tpo = new CircularBufferDataProvider(false);
		Trace traceo = new Trace("outer", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tpo);
		tpo.setBufferSize(outWpX.size());
		tpo.setCurrentXDataArray(outWpX.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray());
		tpo.setCurrentYDataArray(outWpY.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray());
		traceo.setPointStyle(Trace.PointStyle.POINT);
		traceo.setTraceType(Trace.TraceType.POINT);
		xyGraph.addTrace(traceo);

		// draw the middle white points
		CircularBufferDataProvider tpm = new CircularBufferDataProvider(false);
		Trace tracem = new Trace("mid", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tpm);
		tpm.setBufferSize(midWpX.size());
		tpm.setCurrentXDataArray(midWpX.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray());
		tpm.setCurrentYDataArray(midWpY.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray());
		tracem.setPointStyle(Trace.PointStyle.POINT);
		tracem.setTraceType(Trace.TraceType.POINT);
		xyGraph.addTrace(tracem);

		// draw the inner white points
		CircularBufferDataProvider tpi = new CircularBufferDataProvider(false);
		Trace tracei = new Trace("inner", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), tpi);
		tpi.setBufferSize(innWpX.size());
		tpi.setCurrentXDataArray(innWpX.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray());
		tpi.setCurrentYDataArray(innWpY.stream().mapToDouble(f -> {
			return f.doubleValue();
		}).toArray());
		tracei.setPointStyle(Trace.PointStyle.POINT);
		tracei.setTraceType(Trace.TraceType.POINT);
		xyGraph.addTrace(tracei);

		return whitePixels;

	}

	/**
	 * Saves img as newImg.png in the capture folder and opens it in a new window sized to the
	 * image, disposing any earlier image window. Clicks on the canvas select blocks and redraw
	 * outlines on this same Mat.
	 */
	private void imageShow(Mat img) {
		String newFileName = filePath + System.getProperty("file.separator") + "newImg.png";
		Imgcodecs.imwrite(newFileName, img);
		if (showImageShell != null) {
			showImageShell.dispose();
		}
		Display display = Display.getDefault();
		showImageShell = new Shell(SWT.SHELL_TRIM);
		Image data = new Image(display, newFileName);
		showImageShell.setText(newFileName);
		showImageShell.setSize(img.cols(), img.rows());
		showImageShell.setLayout(new FillLayout());
		Canvas cvs = new Canvas(showImageShell, SWT.DOUBLE_BUFFERED);
		// The Image is kept as the canvas data, so the click handler can swap it and the paint and
		// dispose listeners always use the current one.
		cvs.setData(data);
		// The image shown goes with its window.
		cvs.addDisposeListener(e -> ((Image) cvs.getData()).dispose());
		cvs.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Image image = (Image) cvs.getData();
				// The image is stretched to the shell's bounds, the same scale the click handler
				// divides by.
				e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0,
						showImageShell.getBounds().width, showImageShell.getBounds().height);
			}
		});
		cvs.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {
				// The block comes from the click position on the 32-block grid; the image is
				// stretched to the shell size, so each block is 1/32 of it. Clicking the selected
				// block again clears the selection.
				double blockWidth = showImageShell.getBounds().width / 32.0;
				double blockHeight = showImageShell.getBounds().height / 32.0;
				int i = (int) (e.y / blockHeight);
				int j = (int) (e.x / blockWidth);
				if (selectZone != null && i == selectZone[0] && j == selectZone[1]) {
					selectZone = null;
				} else {
					selectZone = new int[] { i, j };
				}
				updateTable("SelectZone");
				// updateColor draws on img itself, so each click builds on the previous state. The
				// file is rewritten and reloaded, and the old Image is disposed before it is
				// replaced.
				Imgcodecs.imwrite(newFileName, updateColor(img));
				((Image) cvs.getData()).dispose();
				cvs.setData(new Image(display, newFileName));
				cvs.redraw();
				// update forces the pending repaint to happen now.
				showImageShell.update();
			}

			@Override
			public void mouseUp(MouseEvent e) {

			}
		});
		showImageShell.open();
		showImageShell.layout();

	}

	/**
	 * Redraws the previous selection's outline in the grid colour, then outlines the current
	 * selection with highlightColor and remembers it in oldIndex. Works on the passed Mat in place.
	 */
	private Mat updateColor(Mat img) {
		// oldIndex holds the row, then the column, of the last outline. Redrawing that block in
		// gridColor turns it back into a plain grid cell.
		if (!oldIndex.isEmpty()) {
			int oldi = oldIndex.get(0);
			int oldj = oldIndex.get(1);
			int height = img.rows();
			int width = img.cols();
			int heightStartIndex = (int) Math.round(height * gridHeight[oldi] / 100.0);
			int heightEndIndex = (int) Math.round(height * gridHeight[oldi + 1] / 100.0);
			int widthStartIndex = (int) Math.round(width * gridWidth[oldj] / 100.0);
			int widthEndIndex = (int) Math.round(width * gridWidth[oldj + 1] / 100.0);

			if (heightStartIndex - 1 < 0) {
				heightStartIndex = 1;
			}
			if (widthStartIndex - 1 < 0) {
				widthStartIndex = 1;
			}

			// Uses the same rectangle geometry as updateImg, so the outline lies exactly on the
			// grid line.
			Rect rect1 = new Rect(new Point(widthStartIndex - 1, heightStartIndex - 1),
					new Point(widthEndIndex, heightEndIndex));

			Imgproc.rectangle(img, rect1, gridColor);

			oldIndex.clear();
		}
		if (selectZone != null) {
			int height = img.rows();
			int width = img.cols();
			int heightStartIndex = (int) Math.round(height * gridHeight[selectZone[0]] / 100.0);
			int heightEndIndex = (int) Math.round(height * gridHeight[selectZone[0] + 1] / 100.0);
			int widthStartIndex = (int) Math.round(width * gridWidth[selectZone[1]] / 100.0);
			int widthEndIndex = (int) Math.round(width * gridWidth[selectZone[1] + 1] / 100.0);

			if (heightStartIndex - 1 < 0) {
				heightStartIndex = 1;
			}
			if (widthStartIndex - 1 < 0) {
				widthStartIndex = 1;
			}
			Rect rect1 = new Rect(new Point(widthStartIndex - 1, heightStartIndex - 1),
					new Point(widthEndIndex, heightEndIndex));

			Imgproc.rectangle(img, rect1, highlightColor);
			// The new selection becomes the outline to erase on the next call.
			oldIndex.add(selectZone[0]);
			oldIndex.add(selectZone[1]);

		}
		return img;
	}
}
