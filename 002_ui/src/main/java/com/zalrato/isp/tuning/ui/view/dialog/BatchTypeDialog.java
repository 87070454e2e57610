/*
 * Asks the user to choose between single-image and multiple-image batch modes with two radio
 * buttons, or to open the batch history instead. okPressed turns the radio state into a
 * BatchJobTypeConstant value that getType returns; until then type stays 0. The History button is
 * added alongside the standard OK and Cancel buttons, and after showing the history view it closes
 * the active shell.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.core.dao.bean.constant.BatchJobTypeConstant;
import com.zalrato.isp.tuning.ui.view.batchtuning.BatchHistory;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BatchTypeDialog extends TitleAreaDialog {
    /**
     * Stays 0 unless OK is pressed, so a cancelled dialog reports 0.
     */
    private int type = 0;
    private Button singleBtn;
    private Button multiBtn;
    private Button hisBtn;
    
    public BatchTypeDialog(Shell parentShell) {
        super(parentShell);
        
    }
    
    public int getType() {
        return type;
    }
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Batch Job");
    }
    

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The id -1 matches neither OK nor Cancel, so pressing this button runs only the listener
        // below.
        hisBtn = createButton(parent, -1, JFaceResources.getString("History"), true);
        hisBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                BatchHistory batchHistory = new BatchHistory();
                batchHistory.show();
                // Closes whichever shell is active once the history view has been shown, rather
                // than calling close on this dialog.
                Display.getCurrent().getActiveShell().close();     
            }
        });
        // Adding History before calling super places it ahead of OK and Cancel in the button bar.
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Select a Type");

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, true);
        gridLayout.marginWidth = 100;
        gridLayout.marginHeight = 50;
       
        composite.setLayout(gridLayout);
        
        // Neither radio starts selected, and okPressed maps anything other than a single selection
        // to MULTI. Pressing OK without a choice therefore yields MULTI.
        singleBtn = new Button(composite, SWT.RADIO);
        GridData gridData = new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1);
        gridData.heightHint = 50;
        gridData.widthHint = 250;
        singleBtn.setLayoutData(gridData);
        singleBtn.setText("Single Image Mode");
       
        multiBtn = new Button(composite, SWT.RADIO);
        // Reuses the same GridData, so both radios get the same 250 by 50 size hints.
        multiBtn.setLayoutData(gridData);
        multiBtn.setText("Multiple Image Mode");
        
        return composite;
    }
    
    @Override
    protected void okPressed() {
        type = singleBtn.getSelection() ? BatchJobTypeConstant.SINGLE : BatchJobTypeConstant.MULTI;
        super.okPressed();
    }

}
