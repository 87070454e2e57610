/*
 * Supplies a fixed table of x coordinates to the generateCurve inherited from CurveYBase, so
 * unlike TwoDnrLumaCurve the x axis is not read from any module parameter. Only the two-argument
 * process does work; the matrix-index overload returns null. No per-instance state is kept, since
 * the table is a static constant shared by every call.
 */
package com.zalrato.isp.tuning.core.algo;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

public class GtmUserCurve extends CurveYBase implements IParamCallback {

    /**
     * 129 strictly increasing values from 0 to 16777215. Steps start at 1 and 2 and double in runs
     * up to 1048576 near the top, so the points are dense at the low end and sparse at the high
     * end.
     */
    private static final int CURVE_X[] = {
            0,
            1,
            2,
            4,
            6,
            8,
            10,
            12,
            14,
            16,
            20,
            24,
            28,
            32,
            36,
            40,
            48,
            56,
            64,
            72,
            80,
            88,
            96,
            112,
            128,
            144,
            160,
            176,
            192,
            224,
            256,
            288,
            320,
            352,
            384,
            448,
            512,
            576,
            640,
            704,
            768,
            896,
            1024,
            1152,
            1280,
            1408,
            1536,
            1792,
            2048,
            2304,
            2560,
            2816,
            3072,
            3584,
            4096,
            4608,
            5120,
            5632,
            6144,
            7168,
            8192,
            9216,
            10240,
            11264,
            12288,
            14336,
            16384,
            18432,
            20480,
            22528,
            24576,
            28672,
            32768,
            36864,
            40960,
            45056,
            49152,
            57344,
            65536,
            73728,
            81920,
            90112,
            98304,
            114688,
            131072,
            147456,
            163840,
            180224,
            196608,
            229376,
            262144,
            294912,
            327680,
            360448,
            393216,
            458752,
            524288,
            589824,
            655360,
            720896,
            786432,
            917504,
            1048576,
            1179648,
            1310720,
            1441792,
            1572864,
            1835008,
            2097152,
            2359296,
            2621440,
            2883584,
            3145728,
            3670016,
            4194304,
            4718592,
            5242880,
            5767168,
            6291456,
            7340032,
            8388608,
            9437184,
            10485760,
            11534336,
            12582912,
            13631488,
            14680064,
            15728640,
            16777215
    };


    @Override
    public Object process(final ModuleBean moduleBean, final String callbackValue) {
        // Passes callbackValue through unchanged as the curve name and returns whatever the
        // inherited method returns; the same array instance is handed over on every call.
        return generateCurve(moduleBean, callbackValue, CURVE_X);
    }

    @Override
    public Object process(final ModuleBean moduleBean, final String callbackValue, final int matrixParamIndex) {
        // Matrix-indexed curves are not produced by this class.
        return null;
    }

}
