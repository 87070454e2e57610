/*
 * Supplies the indexed callback with a fixed 65-entry x axis for the inherited generateCurve; the
 * unindexed process always returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

public class AutoEeDciCurve extends TableCurveBase implements IParamCallback {
    private static final int[] CURVE_X = new int[65];

    static {
        for (int i = 1; i <= 64; i++) {
            // Entry 0 keeps Java's default 0, so x runs 0, 16, 32 and so on up to 1024.
            CURVE_X[i] = i * 16;
        }
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName) {
        return null;
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName, int index) {
        return generateCurve(moduleBean, curveName, CURVE_X, index);
    }
}
