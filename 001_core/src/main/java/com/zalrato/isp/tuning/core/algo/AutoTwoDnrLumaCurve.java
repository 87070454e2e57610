/*
 * An indexed callback that reads its x axis from the module's ":lumaCurveX" parameter instead of a
 * fixed table and hands it to the inherited generateCurve; the unindexed form returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

public class AutoTwoDnrLumaCurve extends TableCurveBase implements IParamCallback {
    @Override
    public Object process(ModuleBean moduleBean, String curveName) {
        return null;
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName, int index) {
        ParamBean xParam = moduleBean.findParamBeanByKey(":lumaCurveX");
        // With no x values there is no curve, so return null before the cast.
        if (xParam.getValue().getValue() == null) {
            return null;
        }
        return generateCurve(moduleBean, curveName, (JSONArray) xParam.getValue().getValue(), index);
    }
}
