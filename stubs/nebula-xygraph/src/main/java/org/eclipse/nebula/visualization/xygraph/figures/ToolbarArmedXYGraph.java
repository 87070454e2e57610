/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;

/**
 * Holder for a graph, filling its whole area. This stand-in has no toolbar: the charts set their
 * ranges themselves and offer no zooming.
 */
public class ToolbarArmedXYGraph extends Figure {

	private final IXYGraph xyGraph;

	public ToolbarArmedXYGraph(IXYGraph xyGraph) {
		this.xyGraph = xyGraph;
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
		add(xyGraph);
	}

	@Override
	protected void layout() {
		xyGraph.setBounds(getClientArea());
	}
}
