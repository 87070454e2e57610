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
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * The graph's legend, below the plot area: one entry per trace (a sample of its line and marker,
 * then its name), entries flowing left to right and wrapping into rows.
 */
public class Legend extends Figure {

	private static final int PAD = 4;
	private static final int SWATCH = 24;
	private static final int ENTRY_GAP = 16;

	private final List<Trace> traces = new ArrayList<>();
	private boolean drawBorder;
	private int preferredHeight = -1;
	private Font textFont;

	Legend() {
	}

	void addTrace(Trace trace) {
		traces.add(trace);
		revalidate();
		repaint();
	}

	boolean contains(Trace trace) {
		return traces.contains(trace);
	}

	boolean isEmpty() {
		return traces.isEmpty();
	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
		repaint();
	}

	/** Fixes the legend's height in pixels; below 0 it fits its entries. */
	public void setPreferredHeight(int height) {
		preferredHeight = height;
		revalidate();
	}

	public void setTextFont(Font font) {
		textFont = font;
		revalidate();
		repaint();
	}

	private Font font() {
		return textFont != null ? textFont : getFont();
	}

	private int entryWidth(Trace trace, Font font) {
		return SWATCH + PAD + FigureUtilities.getTextExtents(String.valueOf(trace.getName()), font).width;
	}

	private int rowHeight(Font font) {
		return Math.max(FigureUtilities.getFontMetrics(font).getHeight(), 8) + PAD;
	}

	/** Height this legend takes when it is {@code width} pixels wide. */
	int getHeightFor(int width) {
		if (preferredHeight >= 0) {
			return preferredHeight;
		}
		Font font = font();
		return font == null || traces.isEmpty() ? 0 : fittedHeight(width, font);
	}

	/** Height of the wrapped entries plus the padding around them. */
	private int fittedHeight(int width, Font font) {
		int rows = 1;
		int x = PAD;
		for (Trace t : traces) {
			int w = entryWidth(t, font);
			if (x > PAD && x + w > width - PAD) {
				rows++;
				x = PAD;
			}
			x += w + ENTRY_GAP;
		}
		return rows * rowHeight(font) + PAD;
	}

	@Override
	protected void paintFigure(Graphics g) {
		Rectangle b = getBounds();
		Font font = font();
		if (font == null) {
			return;
		}
		g.pushState();
		try {
			g.setFont(font);
			int rowHeight = rowHeight(font);
			int textHeight = FigureUtilities.getFontMetrics(font).getHeight();
			// with a fixed height the rows are centred vertically
			int used = fittedHeight(b.width, font);
			int x = b.x + PAD;
			int y = b.y + Math.max(PAD, (b.height - used) / 2 + PAD);
			for (Trace t : traces) {
				int w = entryWidth(t, font);
				if (x > b.x + PAD && x + w > b.right() - PAD) {
					x = b.x + PAD;
					y += rowHeight;
				}
				int mid = y + textHeight / 2;
				g.setAntialias(SWT.ON);
				g.setForegroundColor(t.getTraceColor());
				g.setBackgroundColor(t.getTraceColor());
				if (t.getTraceType() == Trace.TraceType.SOLID_LINE) {
					g.setLineWidth(Math.min(t.getLineWidth(), 3));
					g.drawLine(x, mid, x + SWATCH, mid);
				}
				if (t.getTraceType() == Trace.TraceType.POINT || t.getPointStyle() == Trace.PointStyle.POINT) {
					int d = Math.min(Math.max(t.getPointSize(), 4), 10);
					g.fillOval(x + SWATCH / 2 - d / 2, mid - d / 2, d, d);
				}
				g.setForegroundColor(ColorConstants.black);
				g.drawText(String.valueOf(t.getName()), x + SWATCH + PAD, y);
				x += w + ENTRY_GAP;
			}
			if (drawBorder) {
				g.setLineWidth(1);
				g.setForegroundColor(ColorConstants.gray);
				g.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
			}
		} finally {
			g.popState();
		}
	}
}
