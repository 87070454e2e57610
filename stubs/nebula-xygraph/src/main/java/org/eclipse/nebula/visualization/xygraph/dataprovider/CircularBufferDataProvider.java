/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.dataprovider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the last {@code bufferSize} samples. Callers hand over whole x and y arrays; each update
 * appends the pairs (x[i], y[i]) for i below the shorter length, so with the buffer as large as the
 * arrays the provider holds exactly zip(x, y).
 * <ul>
 * <li>{@link UpdateMode#X_AND_Y} (default): pairs are appended once both arrays have been set
 * since the last update.</li>
 * <li>{@link UpdateMode#Y}: pairs are appended each time the y array is set, using the last x
 * array.</li>
 * </ul>
 * {@link #triggerUpdate()} appends the current arrays again. A chronological provider ignores x
 * arrays and numbers its samples 0, 1, 2, ... instead.
 */
public class CircularBufferDataProvider implements IDataProvider {

	public enum UpdateMode {
		X_AND_Y, Y
	}

	private static final class Sample implements ISample {
		private final double x;
		private final double y;

		Sample(double x, double y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public double getXValue() {
			return x;
		}

		@Override
		public double getYValue() {
			return y;
		}

		@Override
		public String toString() {
			return "(" + x + ", " + y + ")";
		}
	}

	private final boolean chronological;
	private long nextIndex;
	private ISample[] ring = new ISample[100];
	private int head; // index of the oldest sample
	private int count;
	private double[] currentX;
	private double[] currentY;
	private boolean xSet;
	private boolean ySet;
	private UpdateMode updateMode = UpdateMode.X_AND_Y;
	private final List<IDataProviderListener> listeners = new CopyOnWriteArrayList<>();

	public CircularBufferDataProvider(boolean chronological) {
		this.chronological = chronological;
	}

	public synchronized void setUpdateMode(UpdateMode mode) {
		updateMode = mode == null ? UpdateMode.X_AND_Y : mode;
	}

	/** Sets the capacity; the newest samples that still fit are kept. */
	public void setBufferSize(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("buffer size must be at least 1: " + size);
		}
		synchronized (this) {
			int keep = Math.min(count, size);
			ISample[] next = new ISample[size];
			for (int i = 0; i < keep; i++) {
				next[i] = ring[(head + count - keep + i) % ring.length];
			}
			ring = next;
			head = 0;
			count = keep;
		}
		fireChanged();
	}

	public void setCurrentXDataArray(double[] xs) {
		boolean changed;
		synchronized (this) {
			currentX = xs;
			xSet = true;
			changed = updateMode == UpdateMode.X_AND_Y && ySet && appendCurrent();
		}
		if (changed) {
			fireChanged();
		}
	}

	public void setCurrentYDataArray(double[] ys) {
		boolean changed;
		synchronized (this) {
			currentY = ys;
			ySet = true;
			changed = (updateMode == UpdateMode.Y || xSet || chronological) && appendCurrent();
		}
		if (changed) {
			fireChanged();
		}
	}

	/** Appends the current arrays again and notifies the listeners. */
	public void triggerUpdate() {
		synchronized (this) {
			appendCurrent();
		}
		fireChanged();
	}

	/** Appends the current pairs; false if there was nothing to append. */
	private boolean appendCurrent() {
		if (currentY == null || (!chronological && currentX == null)) {
			return false;
		}
		int n = chronological ? currentY.length : Math.min(currentX.length, currentY.length);
		for (int i = 0; i < n; i++) {
			double x = chronological ? nextIndex++ : currentX[i];
			append(new Sample(x, currentY[i]));
		}
		xSet = false;
		ySet = false;
		return true;
	}

	private void append(ISample sample) {
		if (count < ring.length) {
			ring[(head + count) % ring.length] = sample;
			count++;
		} else {
			ring[head] = sample;
			head = (head + 1) % ring.length;
		}
	}

	@Override
	public synchronized int getSize() {
		return count;
	}

	@Override
	public synchronized ISample getSample(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("sample " + index + " of " + count);
		}
		return ring[(head + index) % ring.length];
	}

	@Override
	public void addDataProviderListener(IDataProviderListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeDataProviderListener(IDataProviderListener listener) {
		listeners.remove(listener);
	}

	private void fireChanged() {
		for (IDataProviderListener l : listeners) {
			l.dataChanged(this);
		}
	}
}
