/*
 * Asks the user for a batch job type, then opens a modal two-page wizard that matches it. The
 * single type pairs a job-creation page with a result page, and any other type pairs a multi-image
 * configuration page with the same result page. Each wizard is a local subclass of BatchJobWizard
 * that only supplies its pages, and both run in a BatchWizardDialog with a progress monitor.
 * Cancelling the type dialog opens nothing.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.core.dao.bean.constant.BatchJobTypeConstant;
import com.zalrato.isp.tuning.ui.view.batchtuning.BatchJobView;
import com.zalrato.isp.tuning.ui.view.batchtuning.BatchJobWizard;
import com.zalrato.isp.tuning.ui.view.batchtuning.BatchMultiInputView;
import com.zalrato.isp.tuning.ui.view.batchtuning.BatchResultView;
import com.zalrato.isp.tuning.ui.view.dialog.BatchTypeDialog;
import com.zalrato.isp.tuning.ui.view.dialog.BatchWizardDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BatchTuningHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // A fresh child shell of the active shell parents only the type dialog.
        Shell shell = new Shell(Display.getCurrent().getActiveShell());
        BatchTypeDialog typeDialog = new BatchTypeDialog(shell);
        if (typeDialog.open() == Window.OK) {
            int type = typeDialog.getType();
            // The wizard gets its own dialog-trimmed, application-modal shell, which blocks input
            // to other windows of the application while it is open.
            shell = new Shell(Display.getCurrent().getActiveShell(),
                    SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            if (type == BatchJobTypeConstant.SINGLE) {
                // The wizard framework calls addPages, and the order of addPage calls is the
                // navigation order, so the result page comes last.
                class SingleBatchJobWizard extends BatchJobWizard {
                    public void addPages() {
                        BatchJobView jobPage = new BatchJobView("batch job view");
                        jobPage.setTitle("Create Batch Jobs");
                        BatchResultView resultPage = new BatchResultView("batch result view");
                        resultPage.setTitle("RESULT");

                        addPage(jobPage);
                        addPage(resultPage);
                    }
                }

                SingleBatchJobWizard wizard = new SingleBatchJobWizard();
                // Makes the wizard dialog reserve a progress monitor area for long-running work.
                wizard.setNeedsProgressMonitor(true);

                BatchWizardDialog dialog = new BatchWizardDialog(shell, wizard);
                dialog.open();
            } else {
                // Any type other than SINGLE takes this branch.
                class MultiBatchJobWizard extends BatchJobWizard {
                    public void addPages() {
                        BatchMultiInputView inputPage = new BatchMultiInputView("Multiple Images");
                        inputPage.setTitle("Configuration");
                        BatchResultView resultPage = new BatchResultView("batch result view");
                        resultPage.setTitle("RESULT");

                        addPage(inputPage);
                        addPage(resultPage);
                    }
                }

                MultiBatchJobWizard wizard = new MultiBatchJobWizard();
                wizard.setNeedsProgressMonitor(true);

                BatchWizardDialog dialog = new BatchWizardDialog(shell, wizard);
                dialog.open();
            }

        }
        return null;
    }

}
