/*
 * Lets the user pick the active template from a read-only combo filled from ModuleDataCenter's
 * template beans, with the current template preselected. When OK is pressed and the choice differs
 * from the starting one, it posts a template-changed event with the chosen bean, then stores the
 * template name as the capture save path and saves the capture config. The dialog has only an OK
 * button, a centred layout and a fixed initial size.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.core.bean.TemplateBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectTemplateDialog extends Dialog {
	private Combo combo;
	private List<TemplateBean> templateBeans;
	/**
	 * Index preselected when the dialog opened. okPressed compares the final choice against it.
	 */
	private int currentSelectIndex;

	public SelectTemplateDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(2, true);
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		label.setText("Select Template ");

		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		// Defaults to the first entry when no template name matches the current one.
		currentSelectIndex = 0;
		templateBeans = ModuleDataCenter.getInstance().getTemplateBeans();
		for (int i = 0; i < templateBeans.size(); i++) {
			TemplateBean template = templateBeans.get(i);
			// If several templates have the current name, the last match wins, because the loop
			// keeps going.
			if (template.getTemplateName().equals(ModuleDataCenter.getInstance().getCurrentTemplateName())) {
				currentSelectIndex = i;
			}
			combo.add(template.getTemplateName());
		}
		// With an empty template list this has no effect. The selection index then stays -1, and
		// okPressed does nothing beyond closing.
		combo.select(currentSelectIndex);

		return composite;
	}

	@Override
	protected void okPressed() {
		int selectionIndex = combo.getSelectionIndex();
		// Fires only on a real change. For example, opening at index 2 and choosing 1 notifies
		// with templateBeans.get(1), while leaving it at 2 sends nothing.
		if (selectionIndex >= 0 && currentSelectIndex != selectionIndex) {
			EventManager.getInstance().notifyEvent("EVENT_TEMPLATE_CHANGED", templateBeans.get(selectionIndex));
			// The template name becomes the capture save path before the capture config is saved.
			DialogSettingManager.getInstance().setCaptureSavePath(templateBeans.get(selectionIndex).getTemplateName());
			DialogSettingManager.getInstance().saveCaptureConfig();
		}
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select Template");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, and it is not the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		parent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
	}

	@Override
	protected Point getInitialSize() {
		// The initial size is fixed at 400 by 200 pixels, whatever the content asks for.
		return new Point(400, 200);
	}
}
