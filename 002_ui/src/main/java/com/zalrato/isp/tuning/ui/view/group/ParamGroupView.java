/*
 * Builds the widgets for one parameter group. A two-column composite holds a grey column of rows
 * on the left and a hidden table area on the right. A title bar comes first, then one widget per
 * visible parameter, chosen by the parameter's type string. Chart types pass the table area and a
 * shared list of rectangles to the chart classes. Once the parent has been packed, the rectangles
 * are applied in order to the table area's children.
 */
package com.zalrato.isp.tuning.ui.view.group;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.ui.view.chart.LineChart;
import com.zalrato.isp.tuning.ui.view.chart.LinearLineChart;
import com.zalrato.isp.tuning.ui.view.chart.SplineLineChart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ParamGroupView {
	/**
	 * Shared by every chart built in one show call. After layout, entry i becomes the bounds of
	 * tableComposite's i-th child, so it must hold at least one rectangle per child.
	 */
	private List<Rectangle> boundsList = new ArrayList<>();

	/**
	 * Null until show runs. After that it holds the outermost composite built for this group.
	 */
	public Composite composite;

	public void show(Composite parent, ParamGroupBean paramGroupBean, ModuleBean currentModuleBean, Boolean editable) {
		this.composite = new Composite(parent, SWT.NONE);
		this.composite.setLayout(new GridLayout(2, false));
		// Spans two columns of the parent's grid and grows in both directions.
		this.composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		this.composite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		Composite group = new Composite(this.composite, SWT.NONE);
		group.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.fill = true;
		rowLayout.wrap = false;
		group.setLayout(rowLayout);
		// Disabling the group also blocks input to every row and chart placed in it when editable
		// is false.
		group.setEnabled(editable);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		Composite tableComposite = new Composite(this.composite, SWT.NONE);
		tableComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// The table area starts hidden and is handed to each chart. This class never makes it
		// visible.
		tableComposite.setVisible(false);

		GroupTitleView titleView = new GroupTitleView();
		titleView.show(group, paramGroupBean.getGroupName());

		// Parameters are handled in list order, and hidden ones get no widget at all.
		for (ParamBean paramBean : paramGroupBean.getParams()) {
			if (paramBean.getIsHide()) {
				continue;
			}
			switch (paramBean.getType()) {
			case "curve": {
				LineChart lineChart = new LineChart();
				// "curve" takes its points from the parameter's stored value, cast to JSONArray.
				// The other curve types get points from CallbackManager, keyed by module, category
				// and key.
				lineChart.show(group, paramBean, (JSONArray) paramBean.getValue().getValue(), tableComposite, boundsList, currentModuleBean, false);
				break;
			}
			case "curveY": {
                JSONArray pointsPosArray = (JSONArray)CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(),paramBean.getKey());
				LineChart lineChart = new LineChart();
				lineChart.show(group, paramBean, pointsPosArray, tableComposite, boundsList, currentModuleBean, false);
				break;
			}
			case "lineCurve": {
                JSONArray pointsPosArray = (JSONArray)CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(),paramBean.getKey());
				LinearLineChart linearLineChart = new LinearLineChart();
				linearLineChart.show(group, paramBean, pointsPosArray, tableComposite, boundsList, currentModuleBean, false);
				break;
			}
			case "splineCurve": {
                JSONArray pointsPosArray = (JSONArray)CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(),paramBean.getKey());
				SplineLineChart splineLineChart = new SplineLineChart();
				splineLineChart.show(group, paramBean, pointsPosArray, tableComposite, boundsList, currentModuleBean, false);
				break;
			}
			case "tableCurve": {
                // Table variants pass an extra 0 to the callback and true as the chart's last
                // argument. The plain curve types pass false.
                JSONArray pointsPosArray = (JSONArray)CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(),paramBean.getKey(),0);
				LineChart lineChart = new LineChart();
				lineChart.show(group, paramBean, pointsPosArray, tableComposite, boundsList, currentModuleBean, true);
				break;
			}
			case "tableSplineCurve": {
                JSONArray pointsPosArray = (JSONArray)CallbackManager.getInstance().processCallback(currentModuleBean, paramBean.getCategory(),paramBean.getKey(),0);
				SplineLineChart splineLineChart = new SplineLineChart();
				splineLineChart.show(group, paramBean, pointsPosArray, tableComposite, boundsList, currentModuleBean, true);
				break;
			}
			// The three sensor-mode matrix types and "matrix" all render as savable row tables,
			// which also receive the group bean.
			case "matrix.sensorMode.integrationTime":
			case "matrix.sensorMode.aGain":
			case "matrix.sensorMode.dGain":
			case "matrix": {
				RowTableView rowTable = new RowTableView();
				rowTable.setSavable(true);
				rowTable.show(group, paramBean, paramGroupBean, currentModuleBean);
				break;
			}
			case "drawMatrix": {
				RowImageTableView rowImageTable = new RowImageTableView();
				rowImageTable.show(group, paramBean, currentModuleBean);
				break;
			}
			case "option": {
				RowComboView rowCombo = new RowComboView();
				rowCombo.show(group, paramBean, currentModuleBean);
				break;
			}
			case "toggle": {
				RowSwitchView switchView = new RowSwitchView();
				switchView.show(group, paramBean, currentModuleBean);
				break;
			}
			case "color": {
				RowColorView rowColorView = new RowColorView();
				rowColorView.show(group, paramBean, currentModuleBean);
				break;
			}
			case "label": {
				RowLabelView rowLabel = new RowLabelView();
				rowLabel.show(group, paramBean, currentModuleBean);
				break;
			}
			case "range": {
				RowInputView rowInput = new RowInputView();
				rowInput.show(group, paramBean, currentModuleBean);
				break;
			}
			default:
				// An unknown type is only printed to standard output. It adds no control, and the
				// loop moves on to the next parameter.
				System.out.println("unsupported type: " + paramBean.getType() + " for param " + paramBean.getShowName());
				break;

			}
		}
		// Packing first lets the layouts size and place every widget. The bounds set below come
		// afterwards, so this pack does not overwrite them.
		parent.pack();
		int index = 0;
		for (Control c : tableComposite.getChildren()) {
			// For example, with two table children, child 0 gets boundsList.get(0) and child 1
			// gets get(1). Fewer rectangles than children throws IndexOutOfBoundsException.
			c.setBounds(boundsList.get(index++));
		}
	}

	/**
	 * Frees nothing itself. The widgets built by show belong to the parent and are disposed with
	 * it.
	 */
	public void dispose() {

	}
}
