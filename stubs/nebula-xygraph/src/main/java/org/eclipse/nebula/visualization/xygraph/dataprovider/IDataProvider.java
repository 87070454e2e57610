/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/** The samples a Trace draws, oldest first. */
public interface IDataProvider {

	int getSize();

	ISample getSample(int index);

	void addDataProviderListener(IDataProviderListener listener);

	void removeDataProviderListener(IDataProviderListener listener);
}
