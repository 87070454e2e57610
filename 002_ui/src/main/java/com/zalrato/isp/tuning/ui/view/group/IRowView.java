/*
 * Contract for a row widget that builds its controls for one parameter under a given parent.
 */
package com.zalrato.isp.tuning.ui.view.group;

import com.zalrato.isp.tuning.core.bean.ParamBean;

import org.eclipse.swt.widgets.Composite;

public interface IRowView {
	void show(Composite parent, ParamBean paramBean);
}
