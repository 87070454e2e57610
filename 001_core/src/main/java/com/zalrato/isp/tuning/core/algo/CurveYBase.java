/*
 * Pairs a list of x positions with the y values stored in the named module parameter, producing
 * [x, y] pairs as BigDecimals. The JSONArray overload converts its entries to ints and delegates
 * to the int[] overload. That overload returns null when the parameter has no value.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import java.math.BigDecimal;

public class CurveYBase {
    public JSONArray generateCurve(ModuleBean moduleBean, String curveName, JSONArray xArray) {
        int[] x = new int[xArray.size()];
        for (int i = 0; i < xArray.size(); i++) {
            if (xArray.get(i) instanceof BigDecimal) {
                String str = xArray.get(i).toString();
                // Integer.parseInt rejects any fraction or trailing zeros in the string, so "4.0"
                // throws NumberFormatException.
                x[i] = Integer.parseInt(str);
            } else {
                Integer temp = (Integer)xArray.get(i);
                x[i] = temp.intValue();
            }
        }
        return generateCurve(moduleBean, curveName, x);
    }

    public JSONArray generateCurve(ModuleBean moduleBean, String curveName, int[] x) {
        JSONArray pointsArray = new JSONArray();

        ParamBean curveParamBean = moduleBean.findParamBeanByKey(curveName);
        JSONArray pointYArray = (JSONArray)curveParamBean.getValue().getValue();
        if(pointYArray == null) {
            return null;
        }

        // The loop follows x, so the y array must hold at least as many entries as x; any extra y
        // values are ignored.
        for(int i = 0; i < x.length; i++) {
            JSONArray point = new JSONArray();
            point.add(new BigDecimal(x[i]).setScale(0, BigDecimal.ROUND_DOWN));

            Object yObject = pointYArray.get(i);
            if(yObject instanceof Integer) {
                Integer y = (Integer)yObject;
                point.add(new BigDecimal(y));
            } else if (yObject instanceof BigDecimal) {
                BigDecimal y = (BigDecimal)yObject;
                point.add(y);
            } else if (yObject instanceof Double) {
                String str = yObject.toString();
                // A Double is converted through its string form and truncated to the parameter's
                // decimals, so 1.2399 with 2 decimals becomes 1.23. Integer and BigDecimal values
                // pass through without rounding.
                BigDecimal y = new BigDecimal(str).setScale(curveParamBean.getValue().getDecimals(), BigDecimal.ROUND_DOWN);
                point.add(y);
            } else {
                // Any other y type leaves the point holding only x, and with assertions enabled it
                // stops with an AssertionError.
                assert(false);
            }

            pointsArray.add(point);
        }

        return pointsArray;
    }



}
