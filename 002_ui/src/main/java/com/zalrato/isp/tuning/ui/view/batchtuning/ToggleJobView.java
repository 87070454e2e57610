/*
 * Builds the batch-job item for a toggle parameter: an SWT group headed by the bean's processed
 * name, with a caption, a fixed count label and a delete button. Showing it assigns the values
 * true and false to the bean as its batch values. Pressing delete drops the bean and its name from
 * the view's lists, then has the view redraw its right group on the display thread.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;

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

/**
 * Batch job item layout for toggle parameter.
 *
 */
public class ToggleJobView {
    /**
     * Created on the first show call and kept afterwards; each call appends two more entries to
     * this same list.
     */
    private List<Object> jobList;

    /**
     * The count is fixed at 2, one for each toggle value.
     */
    private void setCount(final Label label) {
        label.setText("Count    2");
    }

    public void show(final BatchJobView view, final Composite parent,
            final BatchParamBean bean) {
        Group group = new Group(parent, SWT.MULTI);
        // Ten equal columns: the caption spans 4, the count 5 and the button 1, filling one row.
        GridLayout gridLayout = new GridLayout(10, true);
        group.setLayout(gridLayout);
        group.setText(bean.getProcessedName());
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1);
        group.setLayoutData(gridData);

        Label toggleLabel = new Label(group, SWT.NORMAL);
        GridData toggleLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
                true, 4, 1);
        toggleLabel.setLayoutData(toggleLayoutData);
        toggleLabel.setText("Enable  /  Disable");

        Label countLabel = new Label(group, SWT.NORMAL);
        GridData countLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, true,
                true, 5, 1);
        countLabel.setLayoutData(countLayoutData);
        setCount(countLabel);

        Button delButton = new Button(group, SWT.NONE);
        delButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, true, 1,
                1));
        delButton.setImage(ImageRegistry
                .getImage(ImageRegistry.BATCH_TASK_DELETE));

        if (jobList == null) {
            jobList = new ArrayList<Object>();
        }
        jobList.add(true);
        jobList.add(false);
        // The bean receives the list object itself.
        bean.setBatchValues(jobList);
        delButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                view.paramBeanList.remove(bean);
                view.paramNameList.remove(bean.getProcessedName());
                // Captured here on the UI thread, because the new thread has no current display.
                final Display dsp = Display.getCurrent();
                new Thread() {
                    public void run() {
                        // Queues the redraw on the UI thread, so it runs after this listener
                        // returns.
                        dsp.asyncExec(new Runnable() {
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
