/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * The framed area the axes span: a white background with grid lines at the ticks, and the traces
 * and annotations as children, each covering the whole area. The children register no mouse
 * listeners, so Draw2d delivers mouse events over the area to the listeners callers add here.
 */
public class PlotArea extends Figure {

	private static final Color GRID = new Color(225, 225, 225);
	private static final Color FRAME = new Color(120, 120, 120);

	private final Axis xAxis;
	private final Axis yAxis;

	PlotArea(Axis xAxis, Axis yAxis) {
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
	}

	@Override
	protected void layout() {
		Rectangle area = getClientArea();
		for (Object child : (List<?>) getChildren()) {
			((IFigure) child).setBounds(area);
		}
	}

	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g); // background
		Rectangle b = getBounds();
		g.pushState();
		g.setForegroundColor(GRID);
		g.setLineStyle(SWT.LINE_DOT);
		for (double v : xAxis.getTickValues()) {
			int x = xAxis.getValuePosition(v, false);
			g.drawLine(x, b.y, x, b.bottom() - 1);
		}
		for (double v : yAxis.getTickValues()) {
			int y = yAxis.getValuePosition(v, false);
			g.drawLine(b.x, y, b.right() - 1, y);
		}
		g.popState();
	}

	@Override
	protected void paintBorder(Graphics g) {
		// after the children, so traces along the edges do not hide the frame
		Rectangle b = getBounds();
		g.setForegroundColor(FRAME);
		g.setLineStyle(SWT.LINE_SOLID);
		g.setLineWidth(1);
		g.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
	}
}
