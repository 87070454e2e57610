/*
 * Builds the expand curve's x axis from the module's "expandCurveX" parameter, whose entries are
 * exponents: each point lies 2^dx past the previous one. The running sums go to
 * CurveYBase.generateCurve together with the curve's y values. The indexed form returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import java.math.BigDecimal;

public class CpdExpandCurve extends CurveYBase implements IParamCallback {
    @Override
    public Object process(ModuleBean moduleBean, String curveName) {
        ParamBean xParam = moduleBean.findParamBeanByKey("expandCurveX");
        if (xParam.getValue().getValue() == null) {
            return null;
        }
        JSONArray dxArray = (JSONArray) xParam.getValue().getValue();
        JSONArray xArray = new JSONArray();
        Integer dx = null;
        double x = 0;
        for (Object dxObj : dxArray) {
            if (dxObj instanceof Integer) {
                dx = (Integer) dxObj;
            } else {
                // An entry that is not an Integer is cast to BigDecimal and truncated to an int.
                dx = ((BigDecimal) dxObj).intValue();
            }
            // Example: exponents [2, 3, 3] give x = 4, 12, 20.
            x += Math.pow(2, dx.intValue());
            xArray.add(new Integer((int) x));
        }

        return generateCurve(moduleBean, curveName, xArray);
    }

    @Override
    public Object process(ModuleBean moduleBean, String callbackKey, int index) {
        return null;
    }
}
