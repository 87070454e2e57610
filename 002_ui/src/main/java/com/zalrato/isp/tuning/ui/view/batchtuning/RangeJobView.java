/*
 * Lets the user give a min, max and step for a numeric batch parameter and expands them into the
 * list of values stored as the bean's batch values. show seeds missing range parts from the
 * original parameter's bounds, fills the three fields and builds the row. Each field's Deactivate
 * listener validates the text with inputCheck, truncates it to the parameter's precision, saves it
 * to the bean, then calls updateCount and updateJobList in that order, because updateJobList loops
 * count times. A rejected entry restores the field's last accepted value.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RangeJobView {

    /**
     * Current range as accepted from the fields, each cut to the parameter's precision; it starts
     * from the bean and is written back on each accepted edit.
     */
    private BigDecimal step;
    private BigDecimal max;
    private BigDecimal min;
    /**
     * Allowed bounds of the original parameter and a default step of 1, at the same precision; min
     * and max inputs must stay inside defaultMin..defaultMax.
     */
    private BigDecimal defaultMin;
    private BigDecimal defaultMax;
    private BigDecimal defaultStep;
    /**
     * Number of values the range yields, set by updateCount and read by updateJobList.
     */
    private int count;

    private Label labelCount;

    private List<Object> jobList;

    /**
     * Accepts an optional minus, digits and an optional fraction, such as -12.5; rejects "+1",
     * ".5", "1.", "1e3" and empty text.
     */
    private boolean formatCheck(String string) {
        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");

        return pattern.matcher(string).matches();
    }

    /**
     * Truncates toward zero to the precision before comparing, so with precision 1 an input of
     * 2.39 is checked as 2.3 and -1.57 as -1.5. Min must lie in the default bounds and not above
     * max; max must lie in the bounds and not below min; step must be above zero. Any other type
     * string is checked for format only, and each failure shows one warning and returns false.
     */
    private boolean inputCheck(String input,String type,int precision) {
        if(!formatCheck(input)) {
            warningWindow("Invalid Input : "+input);
            return false;
        }

        if(type.compareTo("min")==0) {
            BigDecimal temp = new BigDecimal(input).setScale(precision, BigDecimal.ROUND_DOWN);
            if((temp.compareTo(defaultMin)<0) ||(temp.compareTo(defaultMax)>0)){
                warningWindow("The value of min should between "+defaultMin+" and "+defaultMax);
                return false;
            }
            else if(temp.compareTo(max)>0) {
                warningWindow("The value of min should be no bigger than that of max");
                return false;
            }
        }
        if(type.compareTo("max")==0) {
            BigDecimal temp = new BigDecimal(input).setScale(precision, BigDecimal.ROUND_DOWN);
            if((temp.compareTo(defaultMin)<0) ||(temp.compareTo(defaultMax)>0)){
                warningWindow("The value of max should between "+defaultMin+" and "+defaultMax);
                return false;
            }
            else if(temp.compareTo(min)<0) {
                warningWindow("The value of max should be no smaller than that of min");
                return false;
            }
        }
        if(type.compareTo("step")==0) {
            BigDecimal temp = new BigDecimal(input).setScale(precision, BigDecimal.ROUND_DOWN);
            // Truncation can turn a step into zero: with precision 0 an input of 0.5 becomes 0 and
            // is rejected.
            if(temp.compareTo(BigDecimal.ZERO)<=0){
                warningWindow("Invalid Step: "+input);
                return false;
            }
        }
        return true;

    }

    private void warningWindow(String message) {
        final Shell shell = new Shell();
        MessageBox mb = new MessageBox(shell, SWT.NONE);
        mb.setText("Warning");
        mb.setMessage(message);
        mb.open();
    }

    private void updateCount() {


        // A zero step yields a single value.
        if(step.compareTo(BigDecimal.ZERO)==0) {
            count=1;
        }
        else {
            // count = ceil((max-min)/step)+1, with the quotient kept at the scale of max-min: with
            // precision 1, min 0.0, max 1.0 and step 0.3, 1.0/0.3 rounds up to 3.4, then to 4,
            // giving 5.
            count = max.subtract(min).divide(step,BigDecimal.ROUND_CEILING).setScale(0,BigDecimal.ROUND_UP).intValue()+1;
        }
        labelCount.setText("Count    "+String.valueOf(count));
    }

    /**
     * Refills jobList in place, so a list shared with the bean changes too. Values are min+i*step;
     * the first one that reaches max is replaced by max and ends the loop, so the example above
     * gives 0.0, 0.3, 0.6, 0.9, 1.0.
     */
    private void updateJobList() {
        jobList.clear();
        for(int i=0;i<count;i++) {
            if(min.add(step.multiply(BigDecimal.valueOf(i))).compareTo(max)>=0) {
                jobList.add(max);
                break;
            }
            jobList.add(min.add(step.multiply(BigDecimal.valueOf(i))));
        }

    }

    public void show(BatchJobView jobsView,Composite parent,final BatchParamBean paramBean) {

        // Number of decimals the parameter allows; bounds, step and every input are cut to this
        // scale with ROUND_DOWN.
        int precision = paramBean.getOrigParamBean().getValue().getDecimals();

        defaultMin = paramBean.getOrigParamBean().getValue().getMin().setScale(precision,BigDecimal.ROUND_DOWN);
        defaultMax = paramBean.getOrigParamBean().getValue().getMax().setScale(precision,BigDecimal.ROUND_DOWN);
        // A step of 1 at that scale, for example 1.00 at precision 2.
        defaultStep = BigDecimal.ONE.setScale(precision,BigDecimal.ROUND_DOWN);

        // Missing range parts are filled from the defaults, so the fields below always get
        // non-null values to show.
        if(paramBean.getRangeMax()==null) {
            paramBean.setRangeMax(defaultMax);
        }
        if(paramBean.getRangeMin()==null) {
            paramBean.setRangeMin(defaultMin);
        }
        if(paramBean.getRangeStep()==null) {
            paramBean.setRangeStep(defaultStep);
        }

        min = paramBean.getRangeMin();
        max = paramBean.getRangeMax();
        step = paramBean.getRangeStep();

        // The list is built only when the bean has none; otherwise the bean's own list is reused.
        if(paramBean.getBatchValues()==null) {
            jobList = new ArrayList<Object>();
            updateJobList();
            paramBean.setBatchValues(jobList);
        }
        else {
            jobList = paramBean.getBatchValues();
        }


        Group group = new Group(parent, SWT.COLOR_BLACK);
        GridLayout gridLayout = new GridLayout(10, true);
        group.setLayout(gridLayout);
        group.setText(paramBean.getProcessedName());
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));

        Label label = new Label(group, SWT.NONE);
        GridData centralGd = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
        label.setLayoutData(centralGd);
        label.setText("Min  ");

        Text minValue = new Text(group, SWT.NONE);
        minValue.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        GridData textGd = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
        minValue.setLayoutData(textGd);
        minValue.setText(String.valueOf(paramBean.getRangeMin()));
        // defaultMin and defaultMax already have this scale, so ROUND_UNNECESSARY does not throw
        // here.
        minValue.setToolTipText("Value Range: ["+defaultMin.setScale(precision,BigDecimal.ROUND_UNNECESSARY)+", "+
                defaultMax.setScale(precision,BigDecimal.ROUND_UNNECESSARY)+"]");


        label = new Label(group, SWT.NONE);
        GridData centralGd2= new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
        label.setLayoutData(centralGd2);
        label.setText("Max  ");

        Text maxValue = new Text(group, SWT.NONE);
        maxValue.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        GridData textGd2 = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
        maxValue.setLayoutData(textGd2);
        maxValue.setText(String.valueOf(paramBean.getRangeMax()));
        maxValue.setToolTipText("Value Range: ["+defaultMin.setScale(precision,BigDecimal.ROUND_UNNECESSARY)+", "+
                defaultMax.setScale(precision,BigDecimal.ROUND_UNNECESSARY)+"]");

        Button delButton = new Button(group, SWT.NONE);
        // Row one: label, min, label, max and delete take 2 columns each, 10 in all.
        GridData delGd = new GridData(SWT.RIGHT, SWT.TOP, true, true, 2, 1);
        delButton.setLayoutData(delGd);
        delButton.setImage(ImageRegistry.getImage(ImageRegistry.BATCH_TASK_DELETE));

        label = new Label(group, SWT.NONE);
        GridData stepGd = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
        label.setLayoutData(stepGd);
        label.setText("Step  ");

        Text stepValue = new Text(group, SWT.NONE);
        stepValue.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        GridData stepGd2 = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
        stepValue.setLayoutData(stepGd2);
        stepValue.setText(String.valueOf(paramBean.getRangeStep()));

        labelCount = new Label(group,SWT.NONE);
        GridData countGd = new GridData(SWT.RIGHT,SWT.CENTER, true, true,5,  1);
        labelCount.setLayoutData(countGd);
        // Must run before updateJobList so that the loop uses the current count.
        updateCount();

        // Rebuilds the list from the range on screen, replacing any values the bean held. On a
        // first show, the call made while setting up the bean saw count still at its default 0 and
        // left the list empty; this call fills it.
        updateJobList();
        minValue.addListener(SWT.Deactivate, e->{

            // A rejected entry is replaced by the last accepted min, and the range and list stay
            // as they were.
            if(!inputCheck(minValue.getText(),"min",precision)){
                minValue.setText(min.toString());
                return;
            }
            min = new BigDecimal(minValue.getText()).setScale(precision, BigDecimal.ROUND_DOWN);

            // Shows the truncated value, so 2.39 becomes 2.3 at precision 1.
            minValue.setText(min.toString());

            paramBean.setRangeMin(min);

            // Count first, then the list, since updateJobList loops count times.
            updateCount();

            updateJobList();

            paramBean.setBatchValues(jobList);

        });
        maxValue.addListener(SWT.Deactivate, e->{

            if(!inputCheck(maxValue.getText(),"max",precision)){
                maxValue.setText(max.toString());
                return;
            }
            // Truncated the same way as min before it is stored and shown.
            max = new BigDecimal(maxValue.getText()).setScale(precision, BigDecimal.ROUND_DOWN);

            maxValue.setText(max.toString());

            paramBean.setRangeMax(max);

            updateCount();

            updateJobList();

            paramBean.setBatchValues(jobList);

        });
        stepValue.addListener(SWT.Deactivate, e->{

            if(!inputCheck(stepValue.getText(),"step",precision)){
                stepValue.setText(String.valueOf(step));
                return;
            }
            // Step only has to be positive, not smaller than the range: min 0, max 1 and step 5 at
            // precision 0 give count 2 and the values 0, 1.
            step = new BigDecimal(stepValue.getText()).setScale(precision, BigDecimal.ROUND_DOWN);

            stepValue.setText(step.toString());

            paramBean.setRangeStep(step);

            updateCount();

            updateJobList();

            paramBean.setBatchValues(jobList);

        });
        delButton.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {

                // Removal uses equals on both lists, and the view's rebuild is posted to the UI
                // thread to run after this handler.
                jobsView.paramBeanList.remove(paramBean);
                jobsView.paramNameList.remove(paramBean.getProcessedName());
                final Display display = Display.getCurrent();

                // Rebuild the job list once the current event has been handled
                new Thread() {
                    @Override
                    public void run() {
                        display.asyncExec(new Runnable() {
                            @Override
                            public void run() {

                                jobsView.rightGroupShow();
                            }
                        });
                    }
                }.start();
            }
        });

    }
}
