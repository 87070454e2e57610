/*
 * Abstract base for the batch-tuning wizards: subclasses supply the pages, and finishing is
 * allowed only on a page with no next page.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * base wizard for batch tuning
 */
public abstract class BatchJobWizard extends Wizard{

    public BatchJobWizard() {
        super();
    }

    @Override
    public abstract void addPages();

    @Override
    public boolean canFinish() {
        // On a middle page this returns false, so Finish stays disabled.
        if(getContainer().getCurrentPage().getNextPage()!=null)
            return false;
        return true;
    }

    @Override
    public boolean performFinish() {
        return true;
    }

    @Override
    public void createPageControls(final Composite pageContainer) {
    }

}
