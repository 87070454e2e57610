/*
 * Stand-in for Nebula Visualization XYGraph, written for the ISP tuning tool; this is not Nebula
 * code. It offers only what the tool's charts call.
 */
package org.eclipse.nebula.visualization.xygraph.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shares fonts between charts: one Font per FontData, created on the UI display and disposed with
 * it. Call from the UI thread.
 */
public final class XYGraphMediaFactory {

	private static XYGraphMediaFactory instance;

	private final Map<FontData, Font> fonts = new HashMap<>();
	private Display display;

	private XYGraphMediaFactory() {
	}

	public static synchronized XYGraphMediaFactory getInstance() {
		if (instance == null) {
			instance = new XYGraphMediaFactory();
		}
		return instance;
	}

	public synchronized Font getFont(FontData fontData) {
		Display current = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		if (display != current) {
			// first use, or the previous display is gone: its fonts went with it
			fonts.clear();
			display = current;
			current.disposeExec(this::disposeAll);
		}
		Font font = fonts.get(fontData);
		if (font == null || font.isDisposed()) {
			font = new Font(current, fontData);
			fonts.put(fontData, font);
		}
		return font;
	}

	private synchronized void disposeAll() {
		for (Font font : fonts.values()) {
			font.dispose();
		}
		fonts.clear();
		display = null;
	}
}
