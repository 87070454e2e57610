/*
 * Shows one check box per option string and keeps the caller's job list in step with the boxes.
 * Callers must call setOptions and setJobList before the dialog area is built, because
 * createDialogArea reads both. The job list is edited in place, so the caller sees each change at
 * once, even if the dialog is then cancelled.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MultiOptionDialog extends Dialog {
	private List<String> options;
	private List<Object> jobList;

	public MultiOptionDialog(Shell parentShell) {
		super(parentShell);
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	public List<Object> getJobList() {
		return jobList;
	}

	public void setJobList(List<Object> jobList) {
		this.jobList = jobList;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		for (String option : options) {
			Button button = new Button(composite, SWT.CHECK);
			button.setText(option);
			// A box starts checked only when the job list already holds its exact option text.
			button.setSelection(jobList.contains(option));
			button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			button.addListener(SWT.Selection, e -> {
				if (button.getSelection()) {
					// Checking a box appends its text. Unchecking removes the first matching
					// entry.
					jobList.add(button.getText());
				} else {
					jobList.remove(button.getText());
				}
			});
		}
		return composite;
	}

}
