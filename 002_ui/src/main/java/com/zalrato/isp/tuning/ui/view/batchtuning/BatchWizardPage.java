/*
 * Abstract base for batch wizard pages: subclasses supply nextButtonClick, and every page shares
 * the two static fields and the warning helper.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public abstract class BatchWizardPage extends WizardPage{

    /**
     * Static, so one map and one path are seen by every page instance.
     */
    public static Map<String, String> map;
    public static String jpgImagePath;

    protected BatchWizardPage(String pageName) {
        super(pageName);
    }


    public abstract void nextButtonClick();


    protected void warningWindow(String message) {
        // A new top-level shell is made for each warning, so the message box has no owner window.
        final Shell shell = new Shell();
        MessageBox mb = new MessageBox(shell, SWT.NONE);
        mb.setText("Warning");
        mb.setMessage(message);
        mb.open();
    }

}
