/*
 * A wizard dialog that hands the Next button to the current page's own handler instead of the
 * default page advance. All other buttons keep WizardDialog's behaviour.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.ui.view.batchtuning.BatchWizardPage;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class BatchWizardDialog extends WizardDialog {


    public BatchWizardDialog(Shell parentShell, IWizard newWizard) {
        super(parentShell, newWizard);
        // Replaces the shell style instead of adding to it, leaving only the maximize and minimize
        // flags.
        setShellStyle(SWT.MAX | SWT.MIN);
        
    }


    @Override
    protected void buttonPressed(int buttonId) {
        // Requires the current page to be a BatchWizardPage; any other page type fails the cast
        // when Next is pressed.
        if (buttonId == IDialogConstants.NEXT_ID) {
            ((BatchWizardPage) getWizard().getContainer().getCurrentPage()).nextButtonClick();
        } else {
            super.buttonPressed(buttonId);       
        }
    }
}
