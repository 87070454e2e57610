/*
 * Builds a 64-point gamma curve for one entry of the module's ":standardVal" table. It picks the
 * gamma at index and walks x through cumulative logarithmic steps. Each x, normalised by 1024, is
 * mapped through c^(1/gamma), and y is scaled back by 1024 and capped at 1023. It returns null
 * when the table has no value, and the unindexed process always returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import java.math.BigDecimal;

public class AutoGammaCurve extends TableCurveBase implements IParamCallback {

    /**
     * The 64 steps add up to exactly 1024 (12×2, 12×4, 13×8, 11×16, 11×32, 5×64), so x ends at
     * 1024 and c ends at 1.0.
     */
    private static final int[] LOG_CURVE_X = {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 64, 64, 64, 64, 64};

    @Override
    public Object process(ModuleBean moduleBean, String curveName) {
        return null;
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName, int index) {
        JSONArray pointsArray = new JSONArray();

        ParamBean gammaParamBean = moduleBean.findParamBeanByKey(":standardVal");
        JSONArray gammaTable = (JSONArray) gammaParamBean.getValue().getValue();
        if(gammaTable == null) {
            return null;
        }

        // The gamma is truncated toward zero to the parameter's decimal places before any math, so
        // 2.29 with 1 decimal becomes 2.2.
        BigDecimal gamma = new BigDecimal(gammaTable.get(index).toString()).setScale(gammaParamBean.getValue().getDecimals(), BigDecimal.ROUND_DOWN);

        // x positions always follow the logarithmic step table
        String xScale = "Logarithmic";
        double c = 0;
        int x = 0;
        for (int i = 1; i <= 64; i++) {
            JSONArray point = new JSONArray();
            if (xScale.equals("Equidistant")) {
                point.add(new BigDecimal(i * 16).setScale(0, BigDecimal.ROUND_DOWN));
                c = Math.min(1024, i * 16) / 1024.0;
            } else if (xScale.equals("Logarithmic")) {
                // x accumulates the steps: 2, 4, … 24 after 12 steps, then 28, 32, and so on.
                x = x + LOG_CURVE_X[i - 1];
                point.add(new BigDecimal(x));
                c = Math.min(1024, x) / 1024.0;
            }

            // A zero gamma forces c to 0 rather than taking an infinite power.
            if (gamma.compareTo(BigDecimal.ZERO) == 0) {
                c = 0;
            } else {
                c = Math.pow(c, 1 / gamma.doubleValue());
            }

            // Example with gamma 2.2 at x = 256: c = 0.25^(1/2.2) ≈ 0.533, so y ≈ 545.3, which is
            // stored as 545. At c = 1.0, y is capped at 1023.
            double y = Math.min(1023, c * 1024);
            point.add(new BigDecimal(y).setScale(0, BigDecimal.ROUND_DOWN));
            pointsArray.add(point);
        }
        return pointsArray;
    }
}
