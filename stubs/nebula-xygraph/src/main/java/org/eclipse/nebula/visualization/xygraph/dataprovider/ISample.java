/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/** One x/y pair held by a data provider. */
public interface ISample {

	double getXValue();

	double getYValue();
}
