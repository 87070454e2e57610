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
import org.eclipse.nebula.visualization.xygraph.util.XYGraphMediaFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * An XY chart: the title on top, the legend at the bottom, the Y axis on the left and the X axis
 * below the plot area, which holds the traces and annotations. Both axes start at 0..10.
 * A disabled graph draws its title and axes grey and gets no mouse events (Draw2d skips disabled
 * figures when it looks for a target).
 */
public class XYGraph extends Figure implements IXYGraph {

	private static final int MARGIN = 6;

	/** Colours handed to traces in the order they are added. */
	private static final Color[] PALETTE = { new Color(21, 101, 192), new Color(211, 47, 47), new Color(46, 125, 50),
			new Color(239, 108, 0), new Color(123, 31, 162), new Color(0, 131, 143), new Color(121, 85, 72),
			new Color(194, 24, 91), new Color(97, 97, 97), new Color(130, 119, 23) };

	private final Axis primaryXAxis = new Axis(true);
	private final Axis primaryYAxis = new Axis(false);
	private final PlotArea plotArea = new PlotArea(primaryXAxis, primaryYAxis);
	private final Legend legend = new Legend();
	private final List<Trace> traces = new ArrayList<>();
	private String title = "";
	private boolean showLegend = true;
	private Rectangle titleBounds = new Rectangle();

	public XYGraph() {
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
		add(plotArea);
		add(primaryXAxis);
		add(primaryYAxis);
		add(legend);
	}

	@Override
	public void setTitle(String title) {
		this.title = title == null ? "" : title;
		revalidate();
		repaint();
	}

	@Override
	public void setShowLegend(boolean show) {
		showLegend = show;
		revalidate();
		repaint();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		repaint(); // Draw2d only flips the flag; the title and axes change colour
	}

	@Override
	public PlotArea getPlotArea() {
		return plotArea;
	}

	@Override
	public Axis getPrimaryXAxis() {
		return primaryXAxis;
	}

	@Override
	public Axis getPrimaryYAxis() {
		return primaryYAxis;
	}

	@Override
	public void addTrace(Trace trace) {
		if (!trace.hasTraceColor()) {
			trace.setTraceColor(PALETTE[traces.size() % PALETTE.length]);
		}
		traces.add(trace);
		trace.setXYGraph(this);
		plotArea.add(trace);
		legend.addTrace(trace);
		revalidate();
	}

	@Override
	public void addAnnotation(Annotation annotation) {
		plotArea.add(annotation);
	}

	@Override
	public Legend getLegend(Trace trace) {
		return legend.contains(trace) ? legend : null;
	}

	private Font titleFont() {
		Font base = getFont();
		if (base == null) {
			return null;
		}
		FontData data = base.getFontData()[0];
		return XYGraphMediaFactory.getInstance()
				.getFont(new FontData(data.getName(), data.getHeight() + 2, data.getStyle() | SWT.BOLD));
	}

	@Override
	protected void layout() {
		Rectangle area = getClientArea().getCopy().shrink(MARGIN, MARGIN);
		Font font = getFont();
		int textHeight = font == null ? 14 : FigureUtilities.getFontMetrics(font).getHeight();

		titleBounds = new Rectangle(area.x, area.y, area.width, 0);
		Font tf = titleFont();
		if (!title.isEmpty() && tf != null) {
			int h = FigureUtilities.getTextExtents(title, tf).height;
			titleBounds.height = h;
			area.y += h + MARGIN;
			area.height -= h + MARGIN;
		}

		boolean legendShown = showLegend && !legend.isEmpty();
		legend.setVisible(legendShown);
		if (legendShown) {
			int h = Math.min(legend.getHeightFor(area.width), Math.max(0, area.height / 2));
			legend.setBounds(new Rectangle(area.x, area.bottom() - h, area.width, h));
			area.height -= h + MARGIN;
		}

		// half a label above the plot for the top Y label, some room right for the last X label
		int top = textHeight / 2;
		int right = 3 * textHeight / 2;
		int xAxisHeight = primaryXAxis.getPreferredThickness();
		int plotHeight = Math.max(1, area.height - top - xAxisHeight);
		int plotTop = area.y + top;
		// the Y labels depend on the plot height, which is known now
		primaryYAxis.setScale(plotTop + plotHeight - 1, plotHeight - 1);
		int yAxisWidth = primaryYAxis.getPreferredThickness();
		Rectangle plot = new Rectangle(area.x + yAxisWidth, plotTop, Math.max(1, area.width - yAxisWidth - right),
				plotHeight);

		plotArea.setBounds(plot);
		primaryXAxis.setScale(plot.x, plot.width - 1);
		primaryYAxis.setScale(plot.bottom() - 1, plot.height - 1);
		primaryYAxis.setBounds(new Rectangle(area.x, plot.y - top, yAxisWidth, plot.height + 2 * top));
		primaryXAxis.setBounds(new Rectangle(area.x, plot.bottom(), area.width, xAxisHeight));
		// the plot keeps its bounds when only a range changes: its grid and traces still move
		plotArea.repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g); // background
		Font tf = titleFont();
		if (title.isEmpty() || tf == null) {
			return;
		}
		g.setFont(tf);
		g.setForegroundColor(isEnabled() ? ColorConstants.black : ColorConstants.gray);
		Dimension d = FigureUtilities.getTextExtents(title, tf);
		g.drawText(title, titleBounds.x + (titleBounds.width - d.width) / 2, titleBounds.y);
	}
}
