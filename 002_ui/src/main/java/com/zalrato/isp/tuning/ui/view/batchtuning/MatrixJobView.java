/*
 * Builds one row in a BatchJobView for a parameter whose batch values are edited as a matrix: an
 * edit button, a count of values and a delete button inside a titled group. The edit handler hands
 * jobList to MatrixDialog, then stores the list back into the bean and refreshes the count. The
 * delete handler takes the bean out of the view's lists and has the view redraw. jobList and
 * labelCount are set in show and read by setCount and the handlers, so show must run first.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;
import com.zalrato.isp.tuning.ui.view.dialog.MatrixDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MatrixJobView {

    private Label labelCount;
    /**
     * Same list object as the bean's batch values when the bean already had some, so edits made
     * through it reach the bean directly.
     */
    private List<Object> jobList;

    private void setCount() {
        labelCount.setText("Count    "+jobList.size());
    }

    public void show(final  BatchJobView view,final Composite parent,final BatchParamBean bean) {

        // A bean with no values starts with an empty list, and the count reads 0.
        if(bean.getBatchValues()==null) {
            jobList = new ArrayList<Object>();
        }
        else {
            jobList = bean.getBatchValues();
        }


        Group group = new Group(parent, SWT.COLOR_BLACK);
        GridLayout gridLayout = new GridLayout(10, true);
        group.setLayout(gridLayout);
        group.setText(bean.getProcessedName());
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));

        Button editBtn = new Button(group, SWT.NONE);
        // 4 columns here, 5 for the count and 1 for delete fill the group's 10-column row.
        GridData editGd = new GridData(SWT.FILL, SWT.CENTER, true, true, 4, 1);
        editBtn.setLayoutData(editGd);
        editBtn.setText("Edit Matrix");

        labelCount = new Label(group,SWT.NONE);
        GridData countGd = new GridData(SWT.RIGHT,SWT.CENTER, true, true,5,  1);
        labelCount.setLayoutData(countGd);
        setCount();

        editBtn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                Shell shell = new Shell();
                shell.setLayout(new GridLayout(5,true));
                MatrixDialog matrixDialog = new MatrixDialog(shell);
                matrixDialog.setJobList(jobList);
                matrixDialog.setBatchParamBean(bean);
                matrixDialog.open();

                // Needed when the list was created above, since the bean does not hold it until
                // this line; the count then shows the list's size after the dialog.
                bean.setBatchValues(jobList);
                setCount();
            }
        });
        Button delButton = new Button(group, SWT.NONE);
        GridData delGd = new GridData(SWT.RIGHT, SWT.TOP, true, true, 1, 1);
        delButton.setLayoutData(delGd);
        delButton.setImage(ImageRegistry.getImage(ImageRegistry.BATCH_TASK_DELETE));
        delButton.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {

                // Removal uses equals: the bean leaves paramBeanList and its processed name leaves
                // paramNameList.
                view.paramBeanList.remove(bean);
                view.paramNameList.remove(bean.getProcessedName());
                final Display display = Display.getCurrent();

                // Rebuild the job list once the current event has been handled
                new Thread() {
                    @Override
                    public void run() {
                        // The thread only posts this runnable; asyncExec runs it later on the
                        // display's UI thread.
                        display.asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                view.rightGroupShow();
                            }
                        });
                    }
                }.start();
            }
        });
    }

}
