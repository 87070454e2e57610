/*
 * Builds one editable parameter row (a name label, a text field and a slider) and keeps the field,
 * the slider and the parameter's current value in step. Typed text is checked, clamped to the
 * parameter's range and cut to its decimal count, then committed when the field deactivates or
 * Enter is pressed. A commit stores the value, moves the slider and sends
 * EVENT_PARAM_VALUE_CHANGED with before and after clones. The slider works in scaled integers, and
 * its moves write back into the field, committing only once the mouse is released.
 */
package com.zalrato.isp.tuning.ui.view.group;

import cn.hutool.core.util.StrUtil;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

public class RowInputView implements IRowView {
    private Text input;
    /**
     * True between mouse-down and mouse-up on the slider; both the slider and text handlers skip
     * committing while it is set, so a drag yields one change event.
     */
    private boolean isDragging = false;
    private ParamBean.ValueBean valueBean;
    /**
     * Last committed text in standardised form, or null when the parameter had no text; restored
     * when entered text fails inputCheck and compared against to detect a real change.
     */
    private String lastInput;
    /**
     * Snapshot taken just before a commit and sent as the old value of the change event.
     */
    private ParamBean oldParamBean;
    /**
     * Upper bound on the slider's span in steps; wider scaled ranges are divided down by
     * scaleCoef.
     */
    private final int maxScaleValue = 1000000;
    /**
     * Power of ten dividing scaled values onto the slider; a scaled range of 50,000,000 raises it
     * to 100, giving a 500,000-step slider.
     */
    private int scaleCoef = 1;

    /**
     * Accepts only plain decimal text: optional leading minus, digits, optional fraction with at
     * least one digit, so "+5", ".5", "5." and "1E3" are rejected.
     */
    private boolean inputCheck(String input) {
        return input.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Returns null for empty input; otherwise clamps to [min, max] and truncates toward zero to
     * the parameter's decimals, 0 when unset. With min -1.5, max 3 and 2 decimals, "3.14159" gives
     * "3.14" and "-2" gives "-1.50".
     */
    private String standardString(String input, ParamBean paramBean) {
        if (StrUtil.isEmpty(input))
            return null;
        try {
            BigDecimal bigDecimal = new BigDecimal(input);
            if (bigDecimal.compareTo(paramBean.getValue().getMin()) < 0)
                bigDecimal = paramBean.getValue().getMin();
            if (bigDecimal.compareTo(paramBean.getValue().getMax()) > 0)
                bigDecimal = paramBean.getValue().getMax();
            return paramBean.getValue().getDecimals() == null
                    ? bigDecimal.setScale(0, RoundingMode.DOWN).toString()           // 小数为空的参数 保留0位小数，多余部分截断
                    : bigDecimal.setScale(paramBean.getValue().getDecimals(), RoundingMode.DOWN).toString(); // 限制并设置小数位数
        } catch (Exception e) {
            System.out.println("!Error! " + paramBean.getShowName() + ":" + e.getMessage());
            assert false;
            return null;
        }
    }

    /**
     * Does nothing; rows are drawn by the overload that also takes the module, whose enable flag
     * greys out every control.
     */
    @Override
    public void show(Composite parent, ParamBean paramBean) {
    }

    public void show(Composite parent, ParamBean paramBean, ModuleBean currentModuleBean) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout(3, true);
        layout.marginHeight = 0;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.NONE);
        GridData data_label = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        label.setLayoutData(data_label);
        label.setText(paramBean.getShowName());
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());

        input = new Text(composite, SWT.NONE);
        GridData data_input = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
        input.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        input.setLayoutData(data_input);
        // Stored text is standardised before display, so an out-of-range value or one with extra
        // decimals shows clamped and cut.
        lastInput = standardString(paramBean.getText(), paramBean);
        input.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        input.setToolTipText(
                "Value Range: [" + standardString(paramBean.getValue().getMin().toString(), paramBean) +
                        ", " + standardString(paramBean.getValue().getMax().toString(), paramBean) + "]");
        input.setText(lastInput == null ? "" : lastInput);


        Scale scale = new Scale(composite, SWT.HORIZONTAL);
        GridData data_scale = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        scale.setLayoutData(data_scale);
        scale.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        scale.setToolTipText(
                "Value Range: [" + standardString(paramBean.getValue().getMin().toString(), paramBean) +
                        ", " + standardString(paramBean.getValue().getMax().toString(), paramBean) + "]");

        valueBean = paramBean.getValue();
        // Unset decimals count as 0, as in standardString.
        int decimals = valueBean.getDecimals() == null ? 0 : valueBean.getDecimals();
        Integer factor = 1;
        for (int i = 0; i < decimals; i++) factor *= 10;

        BigDecimal bigFactor = new BigDecimal(factor.toString());
        // the minimun value < zero-value, offset is its negated multiple by factor
        BigDecimal offset = valueBean.getMin().compareTo(BigDecimal.ZERO) < 0
                ? valueBean.getMin().negate().multiply(bigFactor) : BigDecimal.ZERO;

        // this precondition discrip a fact that valueMax * factor + offset must be less than Integer.MAX_value,
        //then this algorithm works.
        if (valueBean.getMax() != null && valueBean.getMin() != null) {
            assert valueBean.getMax().multiply(bigFactor).add(offset).compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) <= 0;
            //set the range of the scale
            int maxValue = valueBean.getMax().multiply(bigFactor).add(offset).intValue();
            int minValue = valueBean.getMin().multiply(bigFactor).add(offset).intValue();
            int diff = maxValue - minValue;
            while (diff / scaleCoef > maxScaleValue) scaleCoef *= 10;
            scale.setMaximum(maxValue / scaleCoef);
            scale.setMinimum(minValue / scaleCoef);
        }
        // set Select
        String currentValue = paramBean.getText();
        BigDecimal currentValueBigDecimal;
        try {
            // Empty text places the slider at the minimum; non-numeric text logs a warning and
            // returns before any listener is attached, leaving the field and slider without
            // handlers.
            currentValueBigDecimal = (StrUtil.isEmpty(currentValue)) ? valueBean.getMin() : new BigDecimal(currentValue);
            scale.setSelection(currentValueBigDecimal.multiply(bigFactor).add(offset).intValue() / scaleCoef);
        } catch (Exception e) {
            assert false;
            ConsoleLogger.printWarningMsg(" Wrong format! expect a number value: " + currentValue);
            return;
        }

        // Commit path, also reached from Enter and from the slider. Text failing inputCheck
        // reverts to lastInput; valid text is shown standardised, and only if it differs from
        // lastInput and no drag is in progress is the value stored, the slider moved and the event
        // sent.
        input.addListener(SWT.Deactivate, event -> {
            String input_str = input.getText();
            if (!inputCheck(input_str)) {
                input.setText(lastInput == null ? "" : lastInput);
                return;
            }
            input_str = standardString(input_str, paramBean);
            input.setText(input_str);

            if ((lastInput == null || input_str.compareTo(lastInput) != 0) && !isDragging) {
                // put params into event and send notify
                oldParamBean = paramBean.clone();
                if (decimals == 0) {  // 如果是整型数字，用Integer类型赋值
                    valueBean.setCurrentValue(Integer.valueOf(input_str));
                } else {
                    valueBean.setCurrentValue(new BigDecimal(input_str));
                }
                int value = bigFactor.multiply(new BigDecimal(input_str)).add(offset).intValue() / scaleCoef;
                scale.setSelection(value);
                ParamBean newParamBean = paramBean.clone();
                EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);
                lastInput = input_str;
            }
            // The linked-curve callback and UI refresh run on every deactivation with valid text,
            // whether or not the value changed.
            if (paramBean.getValue().getRelateCurve() != null) {
                CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(),
                        paramBean.getValue().getRelateCurve());  // implement call backFun
                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);  // send a notify event to refresh view.
            }
        });
        input.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                if ((event.keyCode == SWT.CR) || (event.keyCode == SWT.KEYPAD_CR)) {
                    // Enter reuses the deactivate handler, so it commits exactly as leaving the
                    // field does.
                    input.notifyListeners(SWT.Deactivate, new Event());
                }
            }
        });

        scale.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                isDragging = true;
            }

            public void mouseUp(MouseEvent e) {
                isDragging = false;
                // Re-fires Selection now that isDragging is false, so the released position is
                // committed once.
                scale.notifyListeners(SWT.Selection, new Event());
            }
        });

        scale.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                String temp;
                if (scaleCoef > 1) {
                    // With scaleCoef above 1, the ends map back to the exact scaled max and min,
                    // because selection times scaleCoef would lose the digits dropped by the
                    // division; between them values snap to scaleCoef multiples.
                    if (scale.getSelection() == scale.getMaximum())
                        temp = String.valueOf(paramBean.getValue().getMax().multiply(bigFactor).add(offset).intValue());
                    else if (scale.getSelection() == scale.getMinimum())
                        temp = String.valueOf(paramBean.getValue().getMin().multiply(bigFactor).add(offset).intValue());
                    else
                        temp = String.valueOf(scale.getSelection() * scaleCoef);
                } else {
                    assert scaleCoef == 1;
                    temp = String.valueOf(scale.getSelection());
                }
                // Undoes the offset and factor; dividing by a power of ten is always exact, e.g.
                // selection 175 with offset 150 and factor 100 gives 0.25.
                temp = new BigDecimal(temp).subtract(offset).divide(bigFactor).toString();
                if (inputCheck(temp)) {
                    temp = standardString(temp, paramBean);
                    input.setText(temp);
                    // During a drag only the text follows the slider; the commit is left to
                    // mouse-up.
                    if (!isDragging) {
                        input.notifyListeners(SWT.Deactivate, new Event());
                    }
                }
            }
        });
        scale.addListener(SWT.MouseVerticalWheel, event -> event.doit = false);   // forbidden the Wheel event.
        scale.addListener(SWT.KeyDown, event -> event.doit = false);    //forbidden the keyDown Event

        // For the standardVal row, the field and slider are disabled when the module's isStandard
        // parameter is false; a null value leaves them as they are.
        if (paramBean.getKey().equals("standardVal")) {
            ParamBean isStandardParamBean = currentModuleBean.findParamBeanByKey("isStandard");
            Boolean isStandard = (Boolean) isStandardParamBean.getValue().getCurrentValue();
            if (isStandard == null) return;
            if (!isStandard) {
                input.setEnabled(false);
                scale.setEnabled(false);
            }

        }
    }
}
