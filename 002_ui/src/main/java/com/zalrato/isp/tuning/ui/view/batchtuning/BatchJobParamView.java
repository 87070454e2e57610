/*
 * Fills the parent with one row per parameter in batchJobView.paramBeanList, picking the row view
 * from the type string of each parameter's original bean, then pads the rest with placeholder
 * buttons up to batchJobView.maxItem slots.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BatchJobParamView {
    public BatchJobParamView() {
    }

    public void show(BatchJobView batchJobView, Composite parent) {

        for(BatchParamBean batchParamBean : batchJobView.paramBeanList) {
            switch (batchParamBean.getOrigParamBean().getType()) {
            case "option":
                OptionJobView optionJobView = new OptionJobView();
                optionJobView.show(batchJobView,parent,batchParamBean);
                break;
            // Matrix and curve parameters share the same row view.
            case "matrix":
            case"curve":
                MatrixJobView matrixJobView = new MatrixJobView();
                matrixJobView.show(batchJobView,parent,batchParamBean);
                break;
            case "range":
                RangeJobView rangeJobView = new RangeJobView();
                rangeJobView.show(batchJobView,parent,batchParamBean);
                break;
            case "toggle":
                ToggleJobView toggleJobView = new ToggleJobView();
                toggleJobView.show(batchJobView,parent,batchParamBean);
                break;
            // Unknown types add no row but still count in paramBeanList.size(), so the padding
            // below leaves that slot empty.
            default:
                break;
            }
        }
        // placeholder buttons for the remaining free slots
        for(int i = 0; i < batchJobView.maxItem - batchJobView.paramBeanList.size(); i++) {
            Button btn = new Button(parent, SWT.PUSH);
            btn.setText("Please Select a Parameter");
            // With maxItem 5 and three parameters, two buttons are added, and a list at or above
            // maxItem adds none; each button spans ten columns of the parent's grid and grows in
            // both directions.
            btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));
        }

    }

    public void dispose() {
    }
}
