/*
 * Turns one row of table-shaped parameters into [x, y] pairs. The JSONArray overload takes row
 * index from a nested x array, converts it to ints and calls the int[] overload, which pairs each
 * x with the y at the same position in the same row of the named curve parameter. Nothing is
 * stored back.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TableCurveBase {

    public JSONArray generateCurve(final ModuleBean moduleBean, final String curveName, final JSONArray xArray, final int index) {
        // 获取curve的x数据
        JSONArray item = (JSONArray) xArray.get(index);
        int x[] = new int[item.size()];
        for (int i = 0; i < item.size(); i++) {
            // BigDecimal x values go through Integer.parseInt on their text, so they must be whole
            // numbers; 3.0 or 2.5 throws NumberFormatException.
            if (item.get(i) instanceof BigDecimal) {
                String text = item.get(i).toString();
                x[i] = Integer.parseInt(text);
            } else {
                Integer temp = (Integer) item.get(i);
                x[i] = temp;
            }
        }

        return generateCurve(moduleBean, curveName, x, index);
    }

    public JSONArray generateCurve(final ModuleBean moduleBean, final String curveName, final int[] x, final int index) {
        JSONArray points = new JSONArray();

        ParamBean curveParamBean = moduleBean.findParamBeanByKey(curveName);
        // An unset curve yields null before any point is built.
        if (curveParamBean.getValue().getValue() == null) {
            return null;
        }

        // 获取curve的y数据
        JSONArray pointArray = (JSONArray) ((JSONArray) curveParamBean.getValue().getValue()).get(index);
        for (int i = 0; i < x.length; i++) {
            JSONArray point = new JSONArray();
            point.add(new BigDecimal(x[i]).setScale(0, RoundingMode.DOWN));

            // 写入y数据
            Object yObject = pointArray.get(i);
            if (yObject instanceof Integer) {
                Integer y = (Integer) yObject;
                point.add(new BigDecimal(y.intValue()));
            } else if (yObject instanceof BigDecimal) {
                point.add((BigDecimal) yObject);
            } else if (yObject instanceof Double) {
                String text = yObject.toString();
                BigDecimal y = new BigDecimal(text).setScale(curveParamBean.getValue().getDecimals().intValue(),
                        RoundingMode.DOWN);
                point.add(y);
            } else {
                assert (false);
            }

            points.add(point);
        }

        return points;
    }
}
