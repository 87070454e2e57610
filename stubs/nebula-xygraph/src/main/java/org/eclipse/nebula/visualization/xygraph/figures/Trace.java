/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProviderListener;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The samples of a data provider drawn against an X and a Y axis. A trace lives in the plot area
 * and repaints whenever its provider reports a change. Samples with a NaN coordinate are skipped
 * and break the line.
 */
public class Trace extends Figure implements IDataProviderListener {

	/** How the samples are joined. */
	public enum TraceType {
		/** A solid line through the samples in provider order. */
		SOLID_LINE,
		/** Each sample as a dot of the point size, not joined. */
		POINT
	}

	/** The marker drawn on each sample, in addition to the trace type. */
	public enum PointStyle {
		NONE,
		/** A filled dot of the point size. */
		POINT
	}

	private final String name;
	private Axis xAxis;
	private Axis yAxis;
	private IDataProvider dataProvider;
	private IXYGraph xyGraph;
	private Color traceColor;
	private TraceType traceType = TraceType.SOLID_LINE;
	private PointStyle pointStyle = PointStyle.NONE;
	private int lineWidth = 1;
	private int pointSize = 4;
	private boolean antiAliasing = true;

	public Trace(String name) {
		this.name = name;
	}

	public Trace(String name, Axis xAxis, Axis yAxis, IDataProvider dataProvider) {
		this(name);
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		setDataProvider(dataProvider);
	}

	public String getName() {
		return name;
	}

	public Axis getXAxis() {
		return xAxis;
	}

	public Axis getYAxis() {
		return yAxis;
	}

	public IDataProvider getDataProvider() {
		return dataProvider;
	}

	/** Draws this provider's samples from now on, and listens to it. */
	public void setDataProvider(IDataProvider provider) {
		if (dataProvider == provider) {
			return;
		}
		if (dataProvider != null) {
			dataProvider.removeDataProviderListener(this);
		}
		dataProvider = provider;
		if (provider != null) {
			provider.addDataProviderListener(this);
		}
		repaint();
	}

	public IXYGraph getXYGraph() {
		return xyGraph;
	}

	void setXYGraph(IXYGraph graph) {
		xyGraph = graph;
	}

	/** The colour the graph gave this trace when it was added (black before that). */
	public Color getTraceColor() {
		return traceColor == null ? ColorConstants.black : traceColor;
	}

	void setTraceColor(Color color) {
		traceColor = color;
		repaint();
	}

	boolean hasTraceColor() {
		return traceColor != null;
	}

	TraceType getTraceType() {
		return traceType;
	}

	public void setTraceType(TraceType type) {
		traceType = type == null ? TraceType.SOLID_LINE : type;
		repaint();
	}

	PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style == null ? PointStyle.NONE : style;
		repaint();
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int width) {
		lineWidth = Math.max(1, width);
		repaint();
	}

	int getPointSize() {
		return pointSize;
	}

	public void setPointSize(int size) {
		pointSize = Math.max(1, size);
		repaint();
	}

	public void setAntiAliasing(boolean on) {
		antiAliasing = on;
		repaint();
	}

	@Override
	public void dataChanged(IDataProvider provider) {
		if (Display.getCurrent() != null) {
			repaint();
		} else {
			Display.getDefault().asyncExec(this::repaint);
		}
	}

	@Override
	protected void paintFigure(Graphics g) {
		if (dataProvider == null || xAxis == null || yAxis == null) {
			return;
		}
		int[] xs;
		int[] ys;
		boolean[] valid;
		synchronized (dataProvider) {
			int n = dataProvider.getSize();
			xs = new int[n];
			ys = new int[n];
			valid = new boolean[n];
			for (int i = 0; i < n; i++) {
				ISample s = dataProvider.getSample(i);
				valid[i] = !Double.isNaN(s.getXValue()) && !Double.isNaN(s.getYValue());
				if (valid[i]) {
					xs[i] = xAxis.getValuePosition(s.getXValue(), false);
					ys[i] = yAxis.getValuePosition(s.getYValue(), false);
				}
			}
		}
		g.pushState();
		try {
			if (antiAliasing) {
				g.setAntialias(SWT.ON);
			}
			Color color = getTraceColor();
			g.setForegroundColor(color);
			g.setBackgroundColor(color);
			g.setLineWidth(lineWidth);
			g.setLineStyle(SWT.LINE_SOLID);
			if (traceType == TraceType.SOLID_LINE) {
				PointList line = new PointList();
				for (int i = 0; i <= xs.length; i++) {
					if (i < xs.length && valid[i]) {
						line.addPoint(xs[i], ys[i]);
					} else {
						if (line.size() > 1) {
							g.drawPolyline(line);
						}
						line = new PointList();
					}
				}
			}
			if (traceType == TraceType.POINT || pointStyle == PointStyle.POINT) {
				int d = pointSize;
				for (int i = 0; i < xs.length; i++) {
					if (valid[i]) {
						g.fillOval(xs[i] - d / 2, ys[i] - d / 2, d, d);
					}
				}
			}
		} finally {
			g.popState();
		}
	}

	@Override
	public String toString() {
		return "Trace[" + name + "]";
	}
}
