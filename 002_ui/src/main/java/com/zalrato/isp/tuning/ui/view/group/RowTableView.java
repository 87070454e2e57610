/*
 * Renders a table-valued parameter as a labelled row whose button opens a PopupTable for it.
 * Before any widgets are built, a non-matrix parameter takes its enabled flag and min/max bounds
 * from the sensor mode selected in PreviewDialog. This has to come first because the label and the
 * button read that flag when they are created. On each click, the column titles may be rebuilt
 * from a related parameter in the same group. The popup then opens as editable or read-only
 * according to the savable flag.
 */
package com.zalrato.isp.tuning.ui.view.group;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.bean.SensorBean;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewDialog;

import java.math.BigDecimal;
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
import org.eclipse.swt.widgets.Label;

public class RowTableView {
    /**
     * The click handler reads this field, so calling setSavable after show still decides whether
     * the next popup is editable. By default the popup is read-only.
     */
    private boolean savable = false;
    
    public void setSavable(boolean savable) {
        this.savable = savable;
    }
    
    public void show(Composite parent, ParamBean paramBean, ParamGroupBean currentGroupBean,ModuleBean currentModuleBean) {
        
        // With no sensor mode selected, or when the mode has no float range for this parameter
        // type, the parameter is disabled. A 'matrix' parameter keeps its flag unchanged.
        if (!"matrix".equals(paramBean.getType())) {
            SensorBean.Mode mode = PreviewDialog.getSensorMode();
            if (mode == null) {
                paramBean.setIsEnabled(false);
                ConsoleLogger.print("No sensor mode selected.");
            } else {
    			SensorBean.Mode.FloatValue floatValue = mode.getFloatValueByParamBeanType(paramBean.getType());
    			if (floatValue == null) {
    				paramBean.setIsEnabled(false);
    			} else {
    				paramBean.setIsEnabled(true);
    				// Bounds are truncated toward zero to three decimals from the exact binary
    				// float. For example, 0.1f becomes 0.100000001490116... and then 0.100, while
    				// -1.23456f becomes -1.234.
    				paramBean.getValue().setMin(new BigDecimal(floatValue.getMin().floatValue()).setScale(3, BigDecimal.ROUND_DOWN));
    				paramBean.getValue().setMax(new BigDecimal(floatValue.getMax().floatValue()).setScale(3, BigDecimal.ROUND_DOWN));
    			}
            }
        } 
        
        
        Composite composite = new Composite(parent, SWT.NONE); 
        GridLayout layout = new GridLayout(3, true);
        layout.marginHeight = 0;
        composite.setLayout(layout);
        
        Label label = new Label(composite, SWT.NONE);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        label.setLayoutData(gd);
        label.setText(paramBean.getShowName());
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        
        Button showTableBtn = new Button(composite, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        showTableBtn.setLayoutData(gd);
        showTableBtn.setText("View");
        showTableBtn.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        showTableBtn.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        showTableBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // update column titles from the related table's values
                if (paramBean.getValue().getRelateTable() != null) {
                    // The related-table entry names another parameter of the same group by its
                    // show name. That parameter's list value becomes titles of the form 'index:
                    // value', so [10, 20] gives '0: 10' and '1: 20'. Each match overwrites the
                    // titles, so the last match wins, and they are rebuilt from current values on
                    // every click.
                    String title = paramBean.getValue().getRelateTable();
                    assert (title != null);
                    for (ParamBean bean : currentGroupBean.getParams()) {
                        if (bean.getShowName().equals(title)) {
                            if (bean.getValue().getValue()!= null) {
                                List<Object> list = (List<Object>)bean.getValue().getValue();
                                List<String> newTitles = new ArrayList<>();
                                for (int k = 0; k < list.size(); k++) {
                                    newTitles.add(k + ": "+String.valueOf(list.get(k)));
                                }
                                paramBean.getValue().setColTitles(newTitles);
                            }
                        }
                    }

                }

                // A new popup is created on each click, with editability taken from savable at
                // that moment.
                PopupTable popupTable = new PopupTable();
                popupTable.setEditable(savable);
                popupTable.show(paramBean, currentModuleBean);
            }
        });

    }
}
