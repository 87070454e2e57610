/*
 * Supplies a fixed 17-entry x axis to CurveYBase.generateCurve for the unindexed callback, pairing
 * it with the curve parameter's y values; the indexed form returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

public class DpfNoiseCurve extends CurveYBase implements IParamCallback {

    /**
     * Index 0 stays 0. The rest rise from 4 to 255 with spacing that widens from 4 to 32, so the y
     * parameter needs at least 17 values.
     */
    private static final int[] CURVE_X = new int[17];

    static {
        CURVE_X[1] = 4;
        CURVE_X[2] = 8;
        CURVE_X[3] = 12;
        CURVE_X[4] = 16;
        CURVE_X[5] = 24;
        CURVE_X[6] = 32;
        CURVE_X[7] = 40;
        CURVE_X[8] = 48;
        CURVE_X[9] = 64;
        CURVE_X[10] = 80;
        CURVE_X[11] = 96;
        CURVE_X[12] = 128;
        CURVE_X[13] = 160;
        CURVE_X[14] = 192;
        CURVE_X[15] = 224;
        CURVE_X[16] = 255;
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName) {
        return generateCurve(moduleBean, curveName, CURVE_X);
    }

    @Override
    public Object process(ModuleBean moduleBean, String callbackKey, int index) {
        return null;
    }
}
