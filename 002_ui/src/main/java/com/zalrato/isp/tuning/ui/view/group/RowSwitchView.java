/*
 * Renders a boolean parameter as a labelled checkbox row in a three-column grid and keeps
 * dependent parameters of the same module in step with it. The initial checkbox state comes from
 * the parameter's stored value. That state sets the enabled flag of every parameter listed in the
 * parameter's related-parameter map. Each click records the new value and publishes old and new
 * snapshots through the shared EventManager. It then re-applies the related-parameter enabling and
 * requests a UI refresh when the parameter affects other rows.
 */
package com.zalrato.isp.tuning.ui.view.group;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RowSwitchView implements IRowView {

	@Override
	public void show(Composite composite, ParamBean paramBean) {

	}
	
	/**
	 * The label and the checkbox start enabled only when both the module and the parameter are
	 * enabled; the 'enable' check further down overrides this.
	 */
	public void show(Composite parent, ParamBean paramBean, ModuleBean currentModuleBean) {
        Composite composite = new Composite(parent, SWT.NONE); 
        GridLayout layout = new GridLayout(3, true); 
        composite.setLayout(layout);
        
        Label label = new Label(composite, SWT.NONE);
        GridData gdLabel = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        gdLabel.widthHint = 120;
        label.setLayoutData(gdLabel);
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        label.setText(paramBean.getShowName());
        
        ParamBean.ValueBean valueBean = paramBean.getValue();
        // A missing value shows as checked, and integer 0 and 1 map to unchecked and checked. Any
        // other value must be a Boolean, or the cast throws ClassCastException.
        Boolean state = false;
        Object value = valueBean.getValue();
        if (value == null) {
            state = true;
        } else {
            if (value == Integer.valueOf(0)) {
                state = false;
            } else if (value == Integer.valueOf(1)) {
                state = true;
            } else {
				assert (!(value instanceof BigDecimal));
                state = (Boolean) value;
            }
        }
        Button button = new Button(composite, SWT.CHECK);
        GridData gdButton = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        gdButton.widthHint = 100;
        button.setLayoutData(gdButton);
        button.setEnabled(paramBean.getIsEnabled() && currentModuleBean.getModuleEnable());
        button.setSelection(state);
        // A parameter keyed or labelled 'enable' is always left operable, even when the module or
        // the parameter itself is disabled.
        if (paramBean.getKey().equals("enable") || paramBean.getLabel() != null && paramBean.getLabel().equals("enable")) {
            label.setEnabled(true);
            button.setEnabled(true);
        }
        
        // The related-parameter map lists parameter keys under 'true' and 'false'. With the switch
        // on, 'true' keys are enabled and 'false' keys disabled; with it off, the reverse. Keys
        // not found in the module are skipped. This runs at render time, before any click.
        if (paramBean.getValue().getRelateParam() != null) {
            if(paramBean.getValue().getRelateParam().get("true") != null) {
                for (String key : (List<String>) (List) paramBean.getValue().getRelateParam().get("true")) {
                    if (currentModuleBean.findParamBeanByKey(key) != null) {
                        currentModuleBean.findParamBeanByKey(key).setIsEnabled(state);
                    }
                }
            }
            
            if (paramBean.getValue().getRelateParam().get("false") != null) {
                for (String key : (List<String>) (List) paramBean.getValue().getRelateParam().get("false")) {
                    if (currentModuleBean.findParamBeanByKey(key) != null) {
                        currentModuleBean.findParamBeanByKey(key).setIsEnabled(!state);
                    }
                }
            }
        }
        
        button.addListener(SWT.Selection, e -> {
            // The old snapshot must be cloned before setCurrentValue, so that
            // EVENT_PARAM_VALUE_CHANGED carries the parameter as it was before and after the
            // click.
            ParamBean oldParamBean = paramBean.clone();
            valueBean.setCurrentValue(button.getSelection());
            ParamBean newParamBean = paramBean.clone();
            EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);
            if (paramBean.getNeedRefreshUI() != null && paramBean.getNeedRefreshUI()) {
                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
            }

            // A single click may post EVENT_REFRESH_UI several times, once for each condition
            // below that matches.
            if (paramBean.getValue().getRelateRange() != null) {
                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
            }
            
            // Applies the same enabling as at render time, but driven by the new selection, then
            // requests a refresh.
            if (paramBean.getValue().getRelateParam() != null) {
                if (paramBean.getValue().getRelateParam().get("true") != null) {
                    for (String key : (List<String>) (List) paramBean.getValue().getRelateParam().get("true")) {
                        if (currentModuleBean.findParamBeanByKey(key) != null) {
                            currentModuleBean.findParamBeanByKey(key).setIsEnabled(button.getSelection());
                        }
                    }
                }
                
                if (paramBean.getValue().getRelateParam().get("false") != null) {
                    for (String key : (List<String>) (List) paramBean.getValue().getRelateParam().get("false")) {
                        if (currentModuleBean.findParamBeanByKey(key) != null) {
                            currentModuleBean.findParamBeanByKey(key).setIsEnabled(!button.getSelection());
                        }
                    }
                }
                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
            }
            // A parameter keyed or labelled 'enable' requests a refresh after every click, whether
            // or not it has related parameters.
            if (paramBean.getKey().equals("enable") || paramBean.getLabel() != null && paramBean.getLabel().equals("enable")) {
                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
            }
        });
	}
}
