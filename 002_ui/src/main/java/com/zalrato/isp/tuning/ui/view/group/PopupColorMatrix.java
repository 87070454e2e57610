/*
 * Opens a modal grey-scale view of a parameter's "data" array on top of the active shell. show
 * builds the inner ColorMatrixDialog, passes it the parameter and blocks in open(). The dialog
 * parses the parameter's current value as JSON and adds one label for each entry to a grid of 25
 * or 32 columns.
 */
package com.zalrato.isp.tuning.ui.view.group;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.zalrato.isp.tuning.core.bean.ParamBean;

import lombok.Data;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PopupColorMatrix {
  /**
   * This class is not static, so each instance belongs to an enclosing PopupColorMatrix; show
   * supplies that instance implicitly.
   */
  @Data
  public class ColorMatrixDialog extends Dialog {
    private ParamBean paramBean;

    public ColorMatrixDialog(Shell parentShell) {
      super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Color Matrix");
      shell.setSize(700, 700);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      // The assert only runs when assertions are enabled, so setParamBean must be called before
      // open().
      assert paramBean != null;
      Composite gridComposite = new Composite(parent, SWT.NONE);
      ParamBean.ValueBean valueBean = paramBean.getValue();

      JSONObject dataObject = new JSONObject(valueBean.getCurrentValue());
      JSONArray dataArray = dataObject.getJSONArray("data");
      // Up to 625 entries fill a 25 × 25 grid. From 626 entries on, the grid uses 32 columns, so
      // 1024 entries make 32 rows of 32.
      int colNumber = dataArray.size() > 625 ? 32 : 25;
      GridLayout gridLayout = new GridLayout(colNumber, true);
      GridData gridData = new GridData(680, 680);
      gridComposite.setLayoutData(gridData);
      gridLayout.horizontalSpacing = 1;
      gridLayout.verticalSpacing = 1;
      gridComposite.setLayout(gridLayout);

      for (Integer i = 0; i < dataArray.size(); i++) {
        Integer s = Math.min(255, dataArray.getInt(i));
        Label label = new Label(gridComposite, SWT.NONE);
        GridData labelGridData = new GridData();
        labelGridData.widthHint = 20;
        labelGridData.heightHint = 18;
        label.setLayoutData(labelGridData);
        label.setAlignment(SWT.CENTER);
        label.setText(s.toString());
        // The cell value, capped at 255, becomes an equal red, green and blue, and the label shows
        // the same number.
        label.setBackground(new Color(null, s, s, s));
      }
      return null;
    }
  }

  /**
   * The parent comes from Display.getCurrent(), so this method must run on the SWT UI thread.
   */
  void show(ParamBean paramBean) {
    Shell shell = Display.getCurrent().getActiveShell();
    ColorMatrixDialog dialog = new ColorMatrixDialog(shell);
    dialog.setParamBean(paramBean);
    dialog.open();
  }
}
