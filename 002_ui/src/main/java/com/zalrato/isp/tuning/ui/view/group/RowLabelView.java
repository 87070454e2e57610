/*
 * Builds a read-only parameter row: the parameter's name beside a second label showing its value,
 * both greyed out when the module or the parameter is disabled.
 */
package com.zalrato.isp.tuning.ui.view.group;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RowLabelView implements IRowView {

    /**
     * Does nothing; the row is built only by the overload that also receives the module.
     */
    @Override
    public void show(Composite parent, ParamBean paramBean) {
    }

    public void show(Composite parent, ParamBean paramBean, ModuleBean currentModuleBean) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Three equal columns like the input rows, with the third left empty.
        GridLayout layout = new GridLayout(3, true);
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.NONE);
        GridData data_label = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        label.setLayoutData(data_label);
        label.setText(paramBean.getShowName());
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());

        Label valueLabel = new Label(composite, SWT.NONE);
        GridData data_value = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        valueLabel.setLayoutData(data_value);
        valueLabel.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        // A null value leaves the label blank rather than showing "null".
        if (paramBean.getValue().getValue() != null)
            valueLabel.setText(paramBean.getValue().getValue().toString());
    }


}
