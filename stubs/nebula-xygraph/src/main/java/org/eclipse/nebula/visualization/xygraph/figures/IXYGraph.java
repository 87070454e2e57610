/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.IFigure;

/** An XY chart figure: a title, a plot area with primary X and Y axes, traces, a legend. */
public interface IXYGraph extends IFigure {

	void setTitle(String title);

	void setShowLegend(boolean show);

	PlotArea getPlotArea();

	Axis getPrimaryXAxis();

	Axis getPrimaryYAxis();

	/** Adds the trace to the plot area and the legend and gives it the next colour. */
	void addTrace(Trace trace);

	void addAnnotation(Annotation annotation);

	/** The legend showing {@code trace}, or null if the trace is not in this graph. */
	Legend getLegend(Trace trace);
}
