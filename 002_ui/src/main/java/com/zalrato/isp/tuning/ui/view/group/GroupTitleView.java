/*
 * Draws a section title bar: a blue composite holding a white, bold, 12-point label with the given
 * text. An optional GridData set beforehand becomes the bar's layout data. Without it, the parent
 * layout's defaults apply.
 */
package com.zalrato.isp.tuning.ui.view.group;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class GroupTitleView {
	/**
	 * When left null, show leaves the layout data unset.
	 */
	private GridData gridData;

	public void setGridData(GridData gridData) {
		this.gridData = gridData;
	}

	public void show(Composite parent, String title) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);

		// The same RGB colour is applied to the composite and the label, so the label blends into
		// the bar.
		Color bgColor = new Color(null, 18, 150, 219);
		// Adds 4 pixels of space above and below the label inside the bar.
		gridLayout.marginHeight = 4;
		composite.setBackground(bgColor);
		composite.setLayout(gridLayout);

		if (gridData != null) {
			composite.setLayoutData(gridData);
		}

		Label label = new Label(composite, SWT.NONE);
		label.setBackground(bgColor);
		label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// Starts from the first FontData of the label's current font, so the face is kept and only
		// the style and height change.
		FontData fontData = label.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		fontData.setHeight(12);
		label.setFont(new Font(Display.getCurrent(), fontData));
		GridData labelGridData = new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1);
		label.setLayoutData(labelGridData);

		label.setText(title);
	}
}
