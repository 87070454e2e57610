/*
 * Builds one parameter row of three equal-width columns: the parameter's display name, then a
 * button spanning the other two columns that opens a PopupColorMatrix for the same ParamBean. Both
 * widgets are enabled only when the module and the parameter are both enabled.
 */
package com.zalrato.isp.tuning.ui.view.group;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class RowColorView {
    public void show(Composite parent, ParamBean paramBean, ModuleBean currentModuleBean) {
        Composite composite;
        Label label;
        GridData labelLayout;
        GridData btnLayout;
        Button btn;

        composite = new Composite(parent, SWT.NONE);
        // Three equal columns, with the button spanning two, give the button two thirds of the row
        // width; zero vertical margin keeps stacked rows tight.
        GridLayout rowLayout = new GridLayout(3, true);
        rowLayout.marginHeight = 0;
        composite.setLayout(rowLayout);

        label = new Label(composite, SWT.NONE);
        labelLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1,
                1);
        label.setLayoutData(labelLayout);
        label.setText(paramBean.getShowName());
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());

        btn = new Button(composite, SWT.NONE);
        btnLayout = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
        btn.setLayoutData(btnLayout);
        btn.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        btn.setText("View Color Matrix");
        btn.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A fresh popup is built on each click and is handed the row's ParamBean itself.
                PopupColorMatrix popupColorMatrix = new PopupColorMatrix();
                popupColorMatrix.show(paramBean);
            }
        });

    }


}
