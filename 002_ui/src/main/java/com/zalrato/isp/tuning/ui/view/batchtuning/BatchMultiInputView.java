/*
 * Wizard page that collects a batch job's settings through an embedded BatchJobConfigView and, on
 * Next, hands them to a WriteDataBaseProgress run under a progress dialog. The run's result, a JPG
 * folder path, decides whether the wizard moves on to the following page; a cancelled run or an
 * empty path keeps the user on this page.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.core.model.BatchDataCenter;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.util.HashMap;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class BatchMultiInputView extends BatchWizardPage{
	private BatchJobConfigView batchJobConfigView;
	private ProgressMonitorDialog progressDialog;
	public BatchMultiInputView(String pageName) {
		super(pageName);	
	}
	@Override
	public void createControl(Composite parent) {
		setPageComplete(false);
		Composite batchJobConfigComposite = new Composite(parent, SWT.NONE);
		batchJobConfigComposite.setLayout(new GridLayout());
		batchJobConfigView = new BatchJobConfigView();
		batchJobConfigView.setParentPage(this);
		batchJobConfigView.setType(1);
		batchJobConfigView.show(batchJobConfigComposite);
		this.setControl(batchJobConfigComposite);
	}
	
	@Override
	public void nextButtonClick(){
		BatchDataCenter batchDataCenter = BatchDataCenter.getInstance();
		// Emptied first so beans from an earlier Next click do not remain in the singleton when
		// the run starts.
		batchDataCenter.getBatchParamBeans().clear();
		map = new HashMap<String, String>();
		map.put("type", batchJobConfigView.getOption());
		map.put("path", batchJobConfigView.getPath());
		map.put("num", batchJobConfigView.getNum().toString());
		map.put("comment", batchJobConfigView.getComment());
		map.put("rawPath", batchJobConfigView.getRawPath());
		progressDialog = new ProgressMonitorDialog(this.getContainer().getShell());
		WriteDataBaseProgress writeDataBaseProgress = new WriteDataBaseProgress(map);
		try {
			// Forked and cancellable; run blocks here until the job ends, so the checks below see
			// its final state.
			progressDialog.run(true, true, writeDataBaseProgress);
		} catch (Exception e) {
			// A failed run is only logged; control still reaches the cancel and path checks.
			e.printStackTrace();
			ConsoleLogger.print(e.getMessage());
		}
		if(progressDialog.getProgressMonitor().isCanceled()){
			return;
		}
		
		jpgImagePath = writeDataBaseProgress.getJpgImagePath();
		if (jpgImagePath != null && !jpgImagePath.isEmpty()) {
			IWizardPage nextpage =  getContainer().getCurrentPage().getNextPage();
			if(nextpage == null){
				return;
			}
			getContainer().showPage(nextpage);
		} else {
			ConsoleLogger.print("jpg Images not Found.");
		}
	}

}
