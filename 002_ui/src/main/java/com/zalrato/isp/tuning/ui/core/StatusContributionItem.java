/*
 * A status line item that shows text with an image label after it. fill creates the label next to
 * the inherited text control. setImage stores the image so a label built later picks it up, and it
 * also updates a label that is already live and asks the manager to redraw.
 */
package com.zalrato.isp.tuning.ui.core;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class StatusContributionItem extends StatusLineContributionItem {
    private Composite topComposite;
    private Label statusImageLabel;
    private Image statusImage;
    
    /**
     * CALC_TRUE_WIDTH asks for the width to be computed from the text.
     */
    public StatusContributionItem(String id) {
        super(id, CALC_TRUE_WIDTH);
        setVisible(true);
    }
    
    @Override
    public void fill(Composite parent) {
        // The parent is kept so the image label is created in the same composite as the text.
        topComposite = parent;
        super.fill(parent);
        
        // Created after super.fill, so the image sits after the text in the status line.
        statusImageLabel = new Label(topComposite, SWT.NONE);
        statusImageLabel.setImage(statusImage);
        statusImageLabel.setLayoutData(new StatusLineLayoutData());
    }
    
    
    public void setImage(Image image) {
        statusImage = image;
        // Before fill, or after the label is disposed, the image is only stored and is applied by
        // the next fill.
        if (statusImageLabel != null && !statusImageLabel.isDisposed()) {
            statusImageLabel.setImage(image);
            IContributionManager contributionManager = getParent();
            if (contributionManager != null) {
                // update(true) forces the manager to lay out again, so an image of a different
                // size gets room.
                contributionManager.update(true);
            }
        }
    }


}
