/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/** A point list that drops a point equal to the one added just before it. */
public class NoRepeatsPointsList extends PointList {

	private static final long serialVersionUID = 1L;

	@Override
	public void addPoint(Point p) {
		addPoint(p.x, p.y);
	}

	@Override
	public void addPoint(int x, int y) {
		if (size() > 0) {
			Point last = getLastPoint();
			if (last.x == x && last.y == y) {
				return;
			}
		}
		super.addPoint(x, y);
	}
}
