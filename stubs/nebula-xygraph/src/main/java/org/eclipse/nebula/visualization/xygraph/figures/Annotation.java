/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * A marked point of the plot with a label: a small cross at (x, y) and, up and to the right of it
 * (left of it near the right edge), the name and/or the position. It cannot be dragged; an
 * annotation bound to a trace's samples is not offered, so "sample info" has nothing to show.
 */
public class Annotation extends Figure {

	private static final int CROSS = 4;
	private static final int OFFSET = 8;

	private final String name;
	private final Axis xAxis;
	private final Axis yAxis;
	private double xValue;
	private double yValue;
	private boolean showName = true;
	private boolean showPosition = true;
	private Color annotationColor;

	public Annotation(String name, Axis xAxis, Axis yAxis) {
		this.name = name;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
	}

	public void setValues(double xValue, double yValue) {
		this.xValue = xValue;
		this.yValue = yValue;
		repaint();
	}

	public void setShowName(boolean show) {
		showName = show;
		repaint();
	}

	public void setShowPosition(boolean show) {
		showPosition = show;
		repaint();
	}

	/** Accepted for callers; a free annotation has no trace sample to describe. */
	public void setShowSampleInfo(boolean show) {
		// nothing to show
	}

	public void setAnnotationColor(Color color) {
		annotationColor = color;
		repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		if (xAxis == null || yAxis == null || Double.isNaN(xValue) || Double.isNaN(yValue)) {
			return;
		}
		int px = xAxis.getValuePosition(xValue, false);
		int py = yAxis.getValuePosition(yValue, false);
		g.pushState();
		try {
			g.setAntialias(SWT.ON);
			g.setForegroundColor(annotationColor == null ? ColorConstants.black : annotationColor);
			g.setLineWidth(1);
			g.drawLine(px - CROSS, py, px + CROSS, py);
			g.drawLine(px, py - CROSS, px, py + CROSS);

			List<String> lines = new ArrayList<>();
			if (showName && name != null && !name.isEmpty()) {
				lines.add(name);
			}
			if (showPosition) {
				lines.add("(" + shortNumber(xValue) + ", " + shortNumber(yValue) + ")");
			}
			if (lines.isEmpty() || getFont() == null) {
				return;
			}
			int width = 0;
			int lineHeight = 0;
			for (String line : lines) {
				Dimension d = FigureUtilities.getTextExtents(line, getFont());
				width = Math.max(width, d.width);
				lineHeight = Math.max(lineHeight, d.height);
			}
			int height = lineHeight * lines.size();
			Rectangle area = getBounds();
			int left = px + OFFSET;
			if (left + width > area.right() && px - OFFSET - width >= area.x) {
				left = px - OFFSET - width;
			}
			int top = py - OFFSET - height;
			if (top < area.y) {
				top = py + OFFSET;
			}
			// a short leader from the point to the label's nearest corner
			int cornerX = left > px ? left : left + width;
			int cornerY = top < py ? top + height : top;
			g.drawLine(px, py, cornerX, cornerY);
			for (int i = 0; i < lines.size(); i++) {
				g.drawText(lines.get(i), left, top + i * lineHeight);
			}
		} finally {
			g.popState();
		}
	}

	private static String shortNumber(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e9) {
			return Long.toString((long) v);
		}
		return String.format("%.3g", v);
	}

	@Override
	public String toString() {
		return "Annotation[" + name + "]";
	}
}
