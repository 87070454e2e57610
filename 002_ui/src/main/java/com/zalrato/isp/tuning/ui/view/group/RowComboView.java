/*
 * Builds one parameter row with a name label and a read-only drop-down filled from the parameter's
 * options and preselected from its stored value. A selection change stores the new index in the
 * ValueBean, then takes one of two paths. For the "modeSwitch" key it may swap the current module
 * for its "Auto"-prefixed or unprefixed counterpart through ModuleDataCenter and announce template
 * and module changes. For any other key it posts a value-changed event with before and after
 * copies and, when a related curve is set, runs the category callback and asks for a UI refresh.
 */
package com.zalrato.isp.tuning.ui.view.group;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.UIPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class RowComboView implements IRowView {

    public void show(Composite parent, ParamBean paramBean, ModuleBean currentModuleBean) {
        Composite composite;
        Label label;
        Combo combo;
        GridData labelLayout;
        GridData comboLayout;

        composite = new Composite(parent, SWT.NONE);
        GridLayout rowLayout = new GridLayout(3, true);
        rowLayout.marginHeight = 0;
        composite.setLayout(rowLayout);

        label = new Label(composite, SWT.NONE);
        labelLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1,
                1);
        label.setLayoutData(labelLayout);
        label.setText(paramBean.getShowName());
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());

        combo = new Combo(composite, SWT.READ_ONLY);
        comboLayout = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
        combo.setLayoutData(comboLayout);
        combo.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        combo.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        // The mode switch stays usable even when the module or parameter is disabled, since it is
        // the control that moves between modules.
        if (paramBean.getKey().equals("modeSwitch")) {
            label.setEnabled(true);
            combo.setEnabled(true);
        }
        // Fill the options and select the current value
        ParamBean.ValueBean valueBean = paramBean.getValue();
        // With no option list the combo stays empty and nothing is selected. A String value is
        // matched against the options by position, e.g. "Off" in [On, Off] selects index 1. An
        // Integer is used as the index directly, and a null value falls back to the first option.
        if (valueBean.getOptions() != null) {
            for (String str : valueBean.getOptions()) {
                combo.add(str);
            }
            Object obj = valueBean.getValue();
            if (obj != null) {
                if (obj instanceof String) {
                    combo.select(valueBean.getOptions().indexOf(obj));
                } else if (obj instanceof Integer) {
                    combo.select((int) obj);
                } else {
                    assert false;
                }
            } else {
                combo.select(0);
            }
        }
        // Apply the selection when it changes
        combo.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                Integer index = combo.getSelectionIndex();
                // The undo snapshot is taken before the new index is stored.
                ParamBean oldParamBean = paramBean.clone();
                valueBean.setCurrentValue(index);
                if (paramBean.getKey().equals("modeSwitch")) {
                    ModuleDataCenter moduleDataCenter = ModuleDataCenter.getInstance();
                    ModuleBean newModuleBean = null;
                    // Index 0 maps to the Auto module, so "X" looks up "Auto X". Any other index
                    // drops everything up to the first space, so "Auto X" looks up "X". When the
                    // current name already matches the chosen mode, or the lookup yields null, no
                    // switch happens.
                    if ((int) valueBean.getCurrentValue() == 0) {
                        if (!currentModuleBean.getShowName().startsWith("Auto")) {
                            newModuleBean = moduleDataCenter
                                    .getModuleBeanByShowName("Auto " + currentModuleBean.getShowName());
                        }
                    } else {
                        if (currentModuleBean.getShowName().startsWith("Auto")) {
                            newModuleBean = moduleDataCenter.getModuleBeanByShowName(currentModuleBean.getShowName()
                                    .substring(currentModuleBean.getShowName().indexOf(" ") + 1,
                                            currentModuleBean.getShowName().length()));
                        }
                    }
                    // The detail editor is shown whether or not a module switch follows.
                    UIPlugin.getInstance().showDetailEditor();
                    if (newModuleBean != null) {
                        // The selected index is copied into the first parameter of the target
                        // module's first group, so the target starts in the same mode. The
                        // template change is announced before the module change.
                        newModuleBean.getParamGroups().get(0).getParams().get(0).getValue()
                                .setCurrentValue(valueBean.getCurrentValue());
                        moduleDataCenter.changeCurrentModule(newModuleBean);
                        EventManager.getInstance().notifyEvent("EVENT_TEMPLATE_CHANGED",
                                ModuleDataCenter.getInstance().getCurrentTemplate());
                        EventManager.getInstance().notifyEvent("EVENT_MODULE_CHANGED", newModuleBean);
                    }
                } else {
                    // Cloning after the store gives listeners a separate after-copy next to the
                    // before-copy taken above.
                    ParamBean newParamBean = paramBean.clone();
                    EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean,
                            newParamBean);
                    if (paramBean.getValue().getRelateCurve() != null) {
                        CallbackManager.getInstance();
                        CallbackManager.processCallback(currentModuleBean, paramBean.getCategory(),
                                paramBean.getValue().getRelateCurve());
                        EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
                    }
                }
            }
        });

    }

    /**
     * Only the three-argument show builds a row; this form leaves the parent unchanged.
     */
    @Override
    public void show(Composite parent, ParamBean paramBean) {}

}
