/*
 * Feeds a fixed 120-entry x axis into the inherited indexed generateCurve. Its spacing is fine
 * near zero and grows geometrically, so small inputs get far more points than large ones. The
 * unindexed process always returns null.
 */
package com.zalrato.isp.tuning.core.algo;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

public class AutoGtmUserCurve extends TableCurveBase implements IParamCallback {

    /**
     * Index 0 is never assigned and stays 0, so the axis starts at the origin and rises to 7340032
     * at index 119.
     */
    private static final int[] CURVE_X = new int[120];

    static {
        // Spacing starts with 1 and 2, then uses steps of 2 up to 16, steps of 4 up to 40 and
        // steps of 8 up to 96.
        CURVE_X[1] = 1;
        CURVE_X[2] = 2;
        CURVE_X[3] = 4;
        CURVE_X[4] = 6;
        CURVE_X[5] = 8;
        CURVE_X[6] = 10;
        CURVE_X[7] = 12;
        CURVE_X[8] = 14;
        CURVE_X[9] = 16;
        CURVE_X[10] = 20;
        CURVE_X[11] = 24;
        CURVE_X[12] = 28;
        CURVE_X[13] = 32;
        CURVE_X[14] = 36;
        CURVE_X[15] = 40;
        CURVE_X[16] = 48;
        CURVE_X[17] = 56;
        CURVE_X[18] = 64;
        CURVE_X[19] = 72;
        CURVE_X[20] = 80;
        CURVE_X[21] = 88;
        CURVE_X[22] = 96;
        // From here the step doubles every six entries, and each six-entry band ends at three
        // times a power of two: 192, 384, 768 and so on.
        CURVE_X[23] = 112;
        CURVE_X[24] = 128;
        CURVE_X[25] = 144;
        CURVE_X[26] = 160;
        CURVE_X[27] = 176;
        CURVE_X[28] = 192;
        CURVE_X[29] = 224;
        CURVE_X[30] = 256;
        CURVE_X[31] = 288;
        CURVE_X[32] = 320;
        CURVE_X[33] = 352;
        CURVE_X[34] = 384;
        CURVE_X[35] = 448;
        CURVE_X[36] = 512;
        CURVE_X[37] = 576;
        CURVE_X[38] = 640;
        CURVE_X[39] = 704;
        CURVE_X[40] = 768;
        // Example band: step 128 runs over indices 41 to 46, giving 896, 1024, 1152, 1280, 1408
        // and 1536.
        CURVE_X[41] = 896;
        CURVE_X[42] = 1024;
        CURVE_X[43] = 1152;
        CURVE_X[44] = 1280;
        CURVE_X[45] = 1408;
        CURVE_X[46] = 1536;
        CURVE_X[47] = 1792;
        CURVE_X[48] = 2048;
        CURVE_X[49] = 2304;
        CURVE_X[50] = 2560;
        CURVE_X[51] = 2816;
        CURVE_X[52] = 3072;
        CURVE_X[53] = 3584;
        CURVE_X[54] = 4096;
        CURVE_X[55] = 4608;
        CURVE_X[56] = 5120;
        CURVE_X[57] = 5632;
        CURVE_X[58] = 6144;
        CURVE_X[59] = 7168;
        CURVE_X[60] = 8192;
        CURVE_X[61] = 9216;
        CURVE_X[62] = 10240;
        CURVE_X[63] = 11264;
        CURVE_X[64] = 12288;
        CURVE_X[65] = 14336;
        CURVE_X[66] = 16384;
        CURVE_X[67] = 18432;
        CURVE_X[68] = 20480;
        CURVE_X[69] = 22528;
        CURVE_X[70] = 24576;
        CURVE_X[71] = 28672;
        // At index 72 the step is 4096, and 32768 sits inside the band that ends at 49152.
        CURVE_X[72] = 32768;
        CURVE_X[73] = 36864;
        CURVE_X[74] = 40960;
        CURVE_X[75] = 45056;
        CURVE_X[76] = 49152;
        CURVE_X[77] = 57344;
        CURVE_X[78] = 65536;
        CURVE_X[79] = 73728;
        CURVE_X[80] = 81920;
        CURVE_X[81] = 90112;
        CURVE_X[82] = 98304;
        CURVE_X[83] = 114688;
        CURVE_X[84] = 131072;
        CURVE_X[85] = 147456;
        CURVE_X[86] = 163840;
        CURVE_X[87] = 180224;
        CURVE_X[88] = 196608;
        CURVE_X[89] = 229376;
        // In the step-32768 band, 262144 is the second of six points, and the band ends at 393216.
        CURVE_X[90] = 262144;
        CURVE_X[91] = 294912;
        CURVE_X[92] = 327680;
        CURVE_X[93] = 360448;
        CURVE_X[94] = 393216;
        CURVE_X[95] = 458752;
        CURVE_X[96] = 524288;
        CURVE_X[97] = 589824;
        CURVE_X[98] = 655360;
        CURVE_X[99] = 720896;
        CURVE_X[100] = 786432;
        CURVE_X[101] = 917504;
        CURVE_X[102] = 1048576;
        CURVE_X[103] = 1179648;
        CURVE_X[104] = 1310720;
        CURVE_X[105] = 1441792;
        CURVE_X[106] = 1572864;
        CURVE_X[107] = 1835008;
        CURVE_X[108] = 2097152;
        CURVE_X[109] = 2359296;
        CURVE_X[110] = 2621440;
        CURVE_X[111] = 2883584;
        CURVE_X[112] = 3145728;
        CURVE_X[113] = 3670016;
        CURVE_X[114] = 4194304;
        CURVE_X[115] = 4718592;
        CURVE_X[116] = 5242880;
        CURVE_X[117] = 5767168;
        CURVE_X[118] = 6291456;
        // The last entry is 1048576 past 6291456 and opens a band that has only this one point.
        CURVE_X[119] = 7340032;
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName) {
        return null;
    }

    @Override
    public Object process(ModuleBean moduleBean, String curveName, int index) {
        // The same static table goes to every call, and index is passed on unchanged.
        return generateCurve(moduleBean, curveName, CURVE_X, index);
    }
}
