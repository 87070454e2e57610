/*
 * Shows a Swing window with a scrolling line chart. A worker thread appends a new sine sample
 * every 100 ms and asks for a repaint. paintComponent draws the newest samples with the latest one
 * at the right edge. The two threads share only the synchronized values list.
 */
package com.zalrato.isp.tuning.core.test;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;

class GraphicTest extends JPanel {
	/**
	 * Chart samples in arrival order, oldest first; written by the worker thread and read by the
	 * paint code.
	 */
	private List<Integer> values;
	private static final int MAX_VALUE = 100;
	private static final int MIN_VALUE = -100;
	private static final int MAX_COUNT_OF_VALUES = 40;

	public GraphicTest() {
		values = Collections.synchronizedList(new ArrayList<Integer>());
		new Thread(new Runnable() {
			public void run() {
				Random r = new Random();
				int i = 5;
				try {
					do {
						// sin(i) * 100 always lies in [-100, 100], which matches the
						// MIN_VALUE..MAX_VALUE range the chart maps to its height.
						int newValue = (int) (Math.sin(i++)*100);
						addValue(newValue);
						repaint();
						Thread.sleep(100);
					} while (true);
				} catch (InterruptedException ex) {
					// An interrupt ends the loop, so the chart stops updating.
					ex.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int width = getWidth();
		int height = getHeight();
		// Integer division: an 800 pixel wide panel gives 800 / 40 = 20 pixels between samples.
		double xScale = width / MAX_COUNT_OF_VALUES;

		// A copy, so the worker thread's removals cannot shrink the list under the loop.
		List<Integer> values = new ArrayList<Integer>(this.values);
		int length = values.size();
		for (int i = 0; i < length - 1; i++) {
			// y = height / 200 * (100 - v), so 100 maps to the top and -100 to the bottom; with
			// height 500, a value of 0 lands at y = 250.
			g2d.drawLine(
					(int) (xScale * (MAX_COUNT_OF_VALUES - length + i)),
					(int) (((double) height) / (MAX_VALUE - MIN_VALUE) *
					-(values.get(i) - MAX_VALUE)),
					(int) (xScale * (MAX_COUNT_OF_VALUES - length + i + 1)),
					(int) (((double) height) / (MAX_VALUE - MIN_VALUE) *
					-(values.get(i + 1) - MAX_VALUE)));
		}
	}

	private void addValue(int value) {
		// Once the list holds more than 40 entries, each new value drops the oldest, so the list
		// grows to at most 41.
		if (values.size() > MAX_COUNT_OF_VALUES) {
			values.remove(0);
		}
		values.add(value);
	}

	private static void createGuiAndShow() {
		JFrame frame = new JFrame("HAHAHA");
		frame.getContentPane().add(new GraphicTest());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 500);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		createGuiAndShow();
	}
}
