/*
 * Shows a parameter's value as a grid of grey cells in a modal JFace dialog. The caller sets
 * paramBean through the Lombok setter before open(), because createDialogArea reads the
 * parameter's current value, parses it as a JSON object and adds one centred label for each entry
 * of its "data" array.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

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
    assert paramBean != null;
    Composite gridComposite = new Composite(parent, SWT.NONE);
    ParamBean.ValueBean valueBean = paramBean.getValue();

    JSONObject dataObject = new JSONObject(valueBean.getCurrentValue());
    JSONArray dataArray = dataObject.getJSONArray("data");
    // More than 625 entries (25 × 25) switches the grid to 32 columns, so 1024 values fill a 32 ×
    // 32 grid. With 20-pixel cells and 1-pixel spacing, 32 columns take 672 pixels, which fits
    // inside the 680-pixel hint.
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
      // The value, capped at 255, is used for red, green and blue alike, so 0 shows black and 255
      // shows white.
      label.setBackground(new Color(null, s, s, s));
    }
    return null;
  }
}
