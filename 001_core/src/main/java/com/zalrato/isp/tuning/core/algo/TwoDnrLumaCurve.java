/*
 * Reads the x axis from the module's lumaCurveX parameter and hands it, with callbackValue, to the
 * generateCurve inherited from CurveYBase; the matrix-index overload returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

public class TwoDnrLumaCurve extends CurveYBase implements IParamCallback {

    @Override
    public Object process(final ModuleBean moduleBean, final String callbackValue) {
        JSONArray curveX;
        ParamBean curveXParamBean = moduleBean.findParamBeanByKey("lumaCurveX");
        // Unset x data returns null without calling the generator.
        if (curveXParamBean.getValue().getValue() == null) {
            return null;
        }
        curveX = (JSONArray) curveXParamBean.getValue().getValue();

        return generateCurve(moduleBean, callbackValue, curveX);
    }

    @Override
    public Object process(final ModuleBean moduleBean, final String callbackValue, final int matrixParamIndex) {
        return null;
    }

}
