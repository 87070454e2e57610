/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;

/**
 * A linear axis: a range of values mapped onto a pixel span of the plot area, drawn as a line with
 * ticks and labels. The X axis sits below the plot area (values grow to the right), the Y axis to
 * its left (values grow upwards). Pixel positions are in the same absolute coordinates as the
 * figures and Draw2d mouse events. The span is set by {@link XYGraph} when it lays out.
 */
public class Axis extends Figure {

	static final int TICK_LENGTH = 5;
	static final int GAP = 3;
	/** Smallest distance between two Y ticks, in pixels. */
	private static final int MIN_Y_TICK_SPACING = 30;
	/** Room left between two X labels, in pixels. */
	private static final int MIN_X_LABEL_GAP = 12;
	private static final int MAX_POSITION = 1_000_000;

	private final boolean horizontal;
	private double lower = 0;
	private double upper = 10;
	/** Pixel of {@link #lower}: the left end of an X axis, the bottom end of a Y axis. */
	private int scaleStart;
	/** Pixels from the lower to the upper end (0 before the first layout). */
	private int scaleLength;

	Axis(boolean horizontal) {
		this.horizontal = horizontal;
	}

	/** Shows {@code lower} at the left/bottom end and {@code upper} at the right/top end. */
	public void setRange(double lower, double upper) {
		if (Double.isNaN(lower) || Double.isNaN(upper) || Double.isInfinite(lower) || Double.isInfinite(upper)) {
			throw new IllegalArgumentException("axis range must be finite: " + lower + ", " + upper);
		}
		this.lower = lower;
		this.upper = upper;
		// label widths may change, and everything drawn against this axis moves
		revalidate();
		if (getParent() != null) {
			getParent().repaint();
		} else {
			repaint();
		}
	}

	/**
	 * The pixel at which {@code value} lies: absolute when {@code relative} is false, else measured
	 * from this figure's top-left corner.
	 */
	public int getValuePosition(double value, boolean relative) {
		double fraction = (value - lower) / span();
		double pos = horizontal ? scaleStart + fraction * scaleLength : scaleStart - fraction * scaleLength;
		if (relative) {
			pos -= horizontal ? getBounds().x : getBounds().y;
		}
		if (Double.isNaN(pos)) {
			return 0;
		}
		return (int) Math.round(Math.max(-MAX_POSITION, Math.min(MAX_POSITION, pos)));
	}

	/** The value at pixel {@code position}, the inverse of {@link #getValuePosition}. */
	public double getPositionValue(int position, boolean relative) {
		double pos = position;
		if (relative) {
			pos += horizontal ? getBounds().x : getBounds().y;
		}
		if (scaleLength <= 0) {
			return lower;
		}
		double fraction = horizontal ? (pos - scaleStart) / scaleLength : (scaleStart - pos) / scaleLength;
		return lower + fraction * span();
	}

	private double span() {
		double span = upper - lower;
		return span == 0 ? 1 : span;
	}

	boolean isHorizontal() {
		return horizontal;
	}

	/** Called by the layout: the pixel of the lower end and the length up to the upper end. */
	void setScale(int start, int length) {
		scaleStart = start;
		scaleLength = Math.max(0, length);
	}

	// ---------------------------------------------------------------- ticks

	/** Tick values inside the range, evenly spaced by a step of 1, 2 or 5 times a power of ten. */
	double[] getTickValues() {
		double step = tickStep();
		double lo = Math.min(lower, upper);
		double hi = Math.max(lower, upper);
		if (step <= 0) {
			return new double[] { lo };
		}
		long first = (long) Math.ceil(lo / step - 1e-9);
		long last = (long) Math.floor(hi / step + 1e-9);
		if (last - first > 1000) { // cannot happen with a positive scale length; a guard only
			last = first + 1000;
		}
		double[] ticks = new double[(int) Math.max(0, last - first + 1)];
		for (int i = 0; i < ticks.length; i++) {
			ticks[i] = (first + i) * step;
		}
		return ticks;
	}

	private double tickStep() {
		double range = Math.abs(upper - lower);
		if (range == 0 || scaleLength <= 0) {
			return 0;
		}
		double step;
		if (horizontal) {
			// start from ~55 px per tick, then widen until the labels do not touch
			step = niceStep(range * 55 / scaleLength);
			for (int i = 0; i < 10; i++) {
				double px = step / range * scaleLength;
				if (px >= widestLabel(step) + MIN_X_LABEL_GAP) {
					break;
				}
				step = niceStep(step * 1.5);
			}
		} else {
			int wanted = Math.max(1, scaleLength / MIN_Y_TICK_SPACING);
			step = niceStep(range / wanted);
			while (step / range * scaleLength < MIN_Y_TICK_SPACING && step < range) {
				step = niceStep(step * 1.5);
			}
		}
		return step;
	}

	/** The smallest of 1, 2, 5 times a power of ten that is not below {@code raw}. */
	static double niceStep(double raw) {
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / magnitude;
		double nice = f <= 1 + 1e-9 ? 1 : f <= 2 + 1e-9 ? 2 : f <= 5 + 1e-9 ? 5 : 10;
		return nice * magnitude;
	}

	private int widestLabel(double step) {
		Font font = getFont();
		if (font == null) {
			return 40;
		}
		int decimals = decimals(step);
		return Math.max(FigureUtilities.getTextExtents(format(lower, decimals), font).width,
				FigureUtilities.getTextExtents(format(upper, decimals), font).width);
	}

	private static int decimals(double step) {
		if (step <= 0 || step >= 1) {
			return 0;
		}
		return (int) Math.max(0, -Math.floor(Math.log10(step) + 1e-9));
	}

	private static String format(double value, int decimals) {
		BigDecimal d = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
		if (d.signum() == 0) {
			d = d.abs();
		}
		return d.toPlainString();
	}

	String[] getTickLabels(double[] ticks) {
		int decimals = decimals(tickStep());
		String[] labels = new String[ticks.length];
		for (int i = 0; i < ticks.length; i++) {
			labels[i] = format(ticks[i], decimals);
		}
		return labels;
	}

	// ---------------------------------------------------------------- size and painting

	/** Width a Y axis needs for its labels, or height an X axis needs. */
	int getPreferredThickness() {
		Font font = getFont();
		int textHeight = font == null ? 14 : FigureUtilities.getFontMetrics(font).getHeight();
		if (horizontal) {
			return TICK_LENGTH + GAP + textHeight + GAP;
		}
		int widest = 0;
		if (font != null) {
			for (String label : getTickLabels(getTickValues())) {
				widest = Math.max(widest, FigureUtilities.getTextExtents(label, font).width);
			}
		}
		return GAP + widest + GAP + TICK_LENGTH;
	}

	@Override
	protected void paintFigure(Graphics g) {
		Rectangle b = getBounds();
		boolean enabled = getParent() == null || getParent().isEnabled();
		g.setForegroundColor(enabled ? ColorConstants.black : ColorConstants.gray);
		double[] ticks = getTickValues();
		String[] labels = getTickLabels(ticks);
		if (horizontal) {
			int y = b.y; // the plot area's frame is the axis line
			for (int i = 0; i < ticks.length; i++) {
				int x = getValuePosition(ticks[i], false);
				g.drawLine(x, y, x, y + TICK_LENGTH);
				Dimension d = FigureUtilities.getTextExtents(labels[i], getFont());
				g.drawText(labels[i], x - d.width / 2, y + TICK_LENGTH + GAP);
			}
		} else {
			int x = b.right() - 1; // the plot area's frame is the axis line
			for (int i = 0; i < ticks.length; i++) {
				int y = getValuePosition(ticks[i], false);
				g.drawLine(x - TICK_LENGTH, y, x, y);
				Dimension d = FigureUtilities.getTextExtents(labels[i], getFont());
				g.drawText(labels[i], x - TICK_LENGTH - GAP - d.width, y - d.height / 2);
			}
		}
	}
}
