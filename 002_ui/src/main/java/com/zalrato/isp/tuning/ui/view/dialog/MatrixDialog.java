/*
 * Shows the matrix jobs for one batch parameter as rows of buttons, and lets the user add entries
 * up to a limit, view one, or remove one. jobList holds the values, and batchParamBean's matrix
 * names hold a label for each at the same index. Both must be set before the dialog is created,
 * because createDialogArea builds the rows from them at once. Each add or remove changes both
 * lists, then rebuilds the whole group and repacks the shell.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;
import com.zalrato.isp.tuning.ui.view.batchtuning.BatchMatrix;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MatrixDialog extends Dialog {

	private List<Object> jobList;
	private BatchParamBean batchParamBean;
	/**
	 * Upper bound on entries; the add button is disabled once jobList holds this many.
	 */
	private final int maxMatrixNum = 5;

	public MatrixDialog(Shell parentShell) {
		super(parentShell);
	}

	public List<Object> getJobList() {
		return jobList;
	}

	public void setJobList(List<Object> jobList) {
		this.jobList = jobList;
	}

	public void setBatchParamBean(BatchParamBean bean) {
		batchParamBean = bean;
	}

	/**
	 * Builds a group of five equal columns. The add button sits on its own row, then each entry
	 * gets a 4-column view button and a 1-column remove button; an empty list shows a prompt
	 * instead.
	 */
	private void groupShow(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(5, true));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// add button
		Button addBtn = new Button(group, SWT.PUSH);
		addBtn.setImage(ImageRegistry.getImage(ImageRegistry.SERVER_STATUS_PASS));
		addBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 5, 1));
		addBtn.setEnabled(jobList.size() < maxMatrixNum);
		addBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new matrix is edited on a copy; a nonzero result from show discards it and
				// leaves both lists untouched.
				ParamBean newParamBean = batchParamBean.getCopyParamBean();
				BatchMatrix batchMatrix = new BatchMatrix();
				batchMatrix.setNames(
						batchParamBean.getMatrixNames() == null ? new ArrayList<>() : batchParamBean.getMatrixNames());
				if (batchMatrix.show(newParamBean) != 0)
					return;
				jobList.add(newParamBean.getValue().getValue());
				batchParamBean.setMatrixNames(batchMatrix.getNames());
				// Disposing and rebuilding renumbers the rows, so the indexes captured by the
				// remove listeners match the lists again.
				group.dispose();
				groupShow(parent);
				parent.pack();
				parent.getShell().pack();
			}
		});

		// show matrix line
		if (jobList.size() != 0) {
			for (int i = 0; i < jobList.size(); i++) {
				Button button = new Button(group, SWT.NONE);
				// Relies on matrixNames holding at least as many entries as jobList.
				button.setText(batchParamBean.getMatrixNames().get(i));
				button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

				// click to show
				ParamBean tempParamBean = batchParamBean.getCopyParamBean();
				// Each row's copy holds its own entry, so its button shows that matrix; the result
				// of show is ignored here.
				tempParamBean.getValue().setCurrentValue(jobList.get(i));
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						BatchMatrix batchMatrix = new BatchMatrix();
						batchMatrix.setAddPattern(false);
						batchMatrix.show(tempParamBean);
					}
				});

				// delete button
				Button rmvBtn = new Button(group, SWT.NONE);
				rmvBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				rmvBtn.setImage(ImageRegistry.getImage(ImageRegistry.BATCH_TASK_DELETE));
				rmvBtn.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				// Copied to a final local for the listener. Because it is an int, remove(int)
				// deletes by position: with three entries, removing index 1 leaves two, rebuilt as
				// rows 0 and 1.
				int currentIndex = i;
				rmvBtn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						jobList.remove(currentIndex);
						batchParamBean.getMatrixNames().remove(currentIndex);
						group.dispose();
						groupShow(parent);
						parent.pack();
						parent.getShell().pack();
					}
				});
			}
		} else {
			Label label = new Label(group, SWT.NONE);
			label.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 5, 1));
			label.setText("Please Select a Matrix");
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(5, true));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		groupShow(composite);
		return composite;
	}
}
