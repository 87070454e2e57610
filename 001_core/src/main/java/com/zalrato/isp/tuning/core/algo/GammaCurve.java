/*
 * Builds a 64-point gamma curve from a module: the exponent comes from standardVal and segment
 * widths from curvePx, each cumulative x is normalised and mapped to y = 1024·c^(1/gamma) capped
 * at 1023, the y values are written into the curve parameter, and the [x, y] pairs are returned.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class GammaCurve implements IParamCallback {

    @Override
    public Object process(final ModuleBean moduleBean, final String callbackValue) {
        return generateCurve(moduleBean, callbackValue);
    }

    public Object generateCurve(final ModuleBean moduleBean, final String curveName) {
        JSONArray points = new JSONArray();

        // standValue获取gamma的系数
        ParamBean gammaParamBean = moduleBean.findParamBeanByKey("standardVal");
        // Returns before any curve is built, leaving the curve parameter untouched.
        if (gammaParamBean.getValue().getValue() == null) {
            return null;
        }
        // Truncates toward zero to the parameter's decimals, e.g. 2.27 with 1 decimal becomes 2.2.
        BigDecimal gamma = new BigDecimal(gammaParamBean.getValue().getValue().toString())
                .setScale(gammaParamBean.getValue().getDecimals().intValue(), RoundingMode.DOWN);

        // 获取gamma曲线的x轴数据（以2为底的指数）
        ParamBean curvePxParamBean = moduleBean.findParamBeanByKey("curvePx");
        JSONArray curvePx = new JSONArray(curvePxParamBean.getValue().getValue());

        double xRange = 0;
        // Each entry is an exponent giving a segment 2^entry wide, so [2, 3] gives xRange 12;
        // other types add nothing.
        for (int i = 0; i < curvePx.size(); i++) {
            if (curvePx.get(i) instanceof BigDecimal) {
                xRange = xRange + Math.pow(2, ((BigDecimal) curvePx.get(i)).doubleValue());
            } else if (curvePx.get(i) instanceof Integer) {
                xRange = xRange + Math.pow(2, ((Integer) curvePx.get(i)).doubleValue());
            }
        }

        double c;
        int x = 0;
        c = 0;
        double y;
        int numPoints = 64;
        // Needs at least 64 curvePx entries.
        for (int i = 0; i < numPoints; ++i) {
            JSONArray point = new JSONArray();
            if (curvePx.get(i) instanceof BigDecimal) {
                // x accumulates int-cut widths: exponent 2.5 adds 5 here, though xRange counted
                // 5.66.
                x = x + (int) Math.pow(2, ((BigDecimal) curvePx.get(i)).doubleValue());
            } else if (curvePx.get(i) instanceof Integer) {
                x = x + (int) Math.pow(2, ((Integer) curvePx.get(i)).doubleValue());
            }
            // 归一化，取值范围：0 - 1
            c = Math.min(xRange, x) / xRange;

            // y = min(1023, 1024 * c^(1/gamma))
            if (gamma.compareTo(BigDecimal.ZERO) == 0) {
                c = 0;
            } else {
                c = Math.pow(c, 1 / gamma.doubleValue());
            }
            // Example: gamma 2 and c 0.25 give 0.25^0.5 = 0.5, so y = 512; c = 1 gives 1024,
            // capped to 1023.
            y = Math.min(1024 - 1, c * 1024);

            point.add(new BigDecimal(x).setScale(0, RoundingMode.DOWN));
            point.add(new BigDecimal(y).setScale(0, RoundingMode.HALF_DOWN));

            points.add(point);
        }

        ParamBean curveYParamBean = moduleBean.findParamBeanByKey("curve");
        List<BigDecimal> curveY = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            curveY.add((BigDecimal) points.getJSONArray(i).get(1));
        }
        curveYParamBean.getValue().setCurrentValue(curveY);

        return points;
    }

    @Override
    public Object process(final ModuleBean moduleBean, final String callbackValue, final int matrixParamIndex) {
        return null;
    }

}
