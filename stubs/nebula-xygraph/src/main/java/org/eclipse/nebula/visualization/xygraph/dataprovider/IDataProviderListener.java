/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/** Told when a data provider's samples change (a Trace repaints). */
public interface IDataProviderListener {

	void dataChanged(IDataProvider provider);
}
