/*
 * Checks the points CallbackManager.processCallback builds for each shipped curve module, and then
 * the two fitters the curve charts draw with. Each curve case takes a module fresh from the first
 * template, asks for its points as a JSON array of [x, y] pairs, and passes them through check,
 * which tests count, strictly rising x, the end x values and, when given, y against the
 * parameter's own array. Table curves need a fourth argument, the gain row, and return null
 * without it. The fitter test feeds LinearFitter and CubicSplineFitter small hand-made samples
 * with known answers.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.hutool.json.JSONArray;
import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.util.CubicSplineFitter;
import com.zalrato.isp.tuning.core.util.LinearFitter;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;

/**
 * Each curve class of CallbackManager builds its points from the module's parameters (the shipped
 * modules), and the fitters the curve charts draw with.
 */
public class CurveRulesTest {

    /** No device connected: the editors work on the project's own values. */
    @BeforeAll
    public static void offline() {
        DeviceStandIn.disconnect();
    }

    /**
     * Switches to the first template on every call before looking up the module.
     */
    private static ModuleBean module(String name) {
        ModuleDataCenter center = ModuleDataCenter.getInstance();
        center.changeToTemplate(center.getTemplateBeans().get(0));
        return center.getModuleBeanByName(name);
    }

    private static JSONArray values(ModuleBean m, String key) {
        return new JSONArray(m.findParamBeanByKey(key).getValue().getValue());
    }

    /** Checks count, ascending x, the first/last x and that y is the given parameter row. */
    private static JSONArray check(Object result, int count, double firstX, double lastX, JSONArray ys) {
        JSONArray pts = (JSONArray) result;
        assertEquals(count, pts.size());
        assertEquals(firstX, pts.getJSONArray(0).getDouble(0));
        assertEquals(lastX, pts.getJSONArray(count - 1).getDouble(0));
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                assertTrue(pts.getJSONArray(i).getDouble(0) > pts.getJSONArray(i - 1).getDouble(0));
            }
            if (ys != null) {
                assertEquals(ys.getDouble(i), pts.getJSONArray(i).getDouble(1), 1e-9, "y " + i);
            }
        }
        return pts;
    }

    @Test
    public void curveYClassesTakeYFromTheirParameterAndXFromTheirTable() {
        // The instance is fetched before the static processCallback calls, and its return value is
        // not kept.
        CallbackManager.getInstance();
        ModuleBean dpf = module("Defect Pixel");
        check(CallbackManager.processCallback(dpf, "DPF", "noiseCurve"), 17, 0, 255, values(dpf, "noiseCurve"));
        ModuleBean ee = module("Edge Enhancement");
        check(CallbackManager.processCallback(ee, "EE_2", "caCurve"), 65, 0, 1024, values(ee, "caCurve"));
        check(CallbackManager.processCallback(ee, "EE_2", "dciCurve"), 65, 0, 1024, values(ee, "dciCurve"));
        ModuleBean gtm = module("GTM");
        // The last x, 16777215, is 2^24 - 1.
        check(CallbackManager.processCallback(gtm, "GTM", "userCurve"), 129, 0, 16777215, values(gtm, "userCurve"));
        ModuleBean nr = module("2DNR");
        JSONArray lumaX = values(nr, "lumaCurveX");
        // For 2DNR the x values come from the lumaCurveX parameter itself; point 5 is also checked
        // directly.
        JSONArray pts = check(CallbackManager.processCallback(nr, "2DNR_5_2", "lumaCurveY"), lumaX.size(),
                lumaX.getDouble(0), lumaX.getDouble(lumaX.size() - 1), values(nr, "lumaCurveY"));
        assertEquals(lumaX.getDouble(5), pts.getJSONArray(5).getDouble(0));
        // Companding: x is the running sum of 2^expandCurveX (6,6,6,6,7...: 64, 128, 192, 256, 384...)
        ModuleBean cpd = module("Companding");
        // Exponents 6, 7, 8 and 9 each appear four times, so the 16 steps are 64, 128, 256 and
        // 512, and the last x is 256 + 512 + 1024 + 2048 = 3840.
        pts = check(CallbackManager.processCallback(cpd, "CPD_1_1", "expandCurveY"), 16, 64, 64 * 4 + 128 * 4 + 256 * 4 + 512 * 4,
                values(cpd, "expandCurveY"));
        assertEquals(384, pts.getJSONArray(4).getDouble(0));
        // A key that is not a callback curve gives null rather than an empty array.
        assertNull(CallbackManager.processCallback(cpd, "CPD_1_1", "compressCurve"), "not a callback curve");
    }

    @Test
    public void tableCurvesTakeTheRowOfTheChosenGain() {
        CallbackManager.getInstance();
        ModuleBean a2dnr = module("Auto 2DNR");
        JSONArray x2 = values(a2dnr, ":lumaCurveX").getJSONArray(2);
        // The fourth argument picks the gain row; the end x values come from row 2 of the x table,
        // 17 points.
        check(CallbackManager.processCallback(a2dnr, "A2DNR_5_2", ":lumaCurveY", 2), 17, x2.getDouble(0), x2.getDouble(16),
                values(a2dnr, ":lumaCurveY").getJSONArray(2));
        ModuleBean aee = module("Auto Edge Enhancement");
        check(CallbackManager.processCallback(aee, "AEE_2", ":caCurve", 1), 65, 0, 1024, values(aee, ":caCurve").getJSONArray(1));
        check(CallbackManager.processCallback(aee, "AEE_2", ":dciCurve", 2), 65, 0, 1024, values(aee, ":dciCurve").getJSONArray(2));
        ModuleBean agtm = module("Auto GTM");
        // The Auto GTM row has 120 points, and its last x equals point 119 of the 129-point GTM
        // curve, so it ends before the GTM curve does.
        JSONArray pts = check(CallbackManager.processCallback(agtm, "AGTM", ":userCurve", 1), 120, 0,
                ((JSONArray) CallbackManager.processCallback(module("GTM"), "GTM", "userCurve")).getJSONArray(119).getDouble(0),
                values(agtm, ":userCurve").getJSONArray(1));
        assertEquals(120, pts.size());
        // Auto gamma: row 2 has gamma 1.8; 64 points up to 1024, y = min(1023, 1024 (x/1024)^(1/1.8))
        ModuleBean agc = module("Auto Gamma");
        pts = check(CallbackManager.processCallback(agc, "AGC_2", ":curve", 2), 64, 2, 1024, null);
        for (int i : new int[] { 3, 30, 63 }) {
            double x = pts.getJSONArray(i).getDouble(0);
            // Tolerance 1 allows for rounding. At point 63, x = 1024 gives 1024, which is clipped
            // to 1023.
            assertEquals(Math.min(1023, 1024 * Math.pow(x / 1024, 1 / 1.8)), pts.getJSONArray(i).getDouble(1), 1);
        }
        assertNull(CallbackManager.processCallback(agc, "AGC_2", ":curve"), "table curves need an index");
    }

    @Test
    public void gammaCurveFollowsStandardValAndWritesCurve() {
        CallbackManager.getInstance();
        ModuleBean gc = module("Gamma");
        gc.findParamBeanByKey("standardVal").getValue().setCurrentValue(new BigDecimal("2.09"));
        // Besides returning points, the call writes their y values into the curve parameter,
        // checked point by point below.
        JSONArray pts = check(CallbackManager.processCallback(gc, "GC_2", "curve"), 64, 2, 1024, null);
        JSONArray curve = values(gc, "curve");
        for (int i = 0; i < 64; i++) {
            double x = pts.getJSONArray(i).getDouble(0);
            // gamma truncated to one decimal: 2.0, so y = sqrt(x / 1024) * 1024
            assertEquals(Math.min(1023, Math.sqrt(x / 1024) * 1024), pts.getJSONArray(i).getDouble(1), 0.5);
            assertEquals(pts.getJSONArray(i).getDouble(1), curve.getDouble(i), "curve param follows");
        }
        // The last point, x = 1024, gives sqrt(1) × 1024 = 1024, which is clipped to 1023.
        assertEquals(1023, curve.getDouble(63));
        gc.findParamBeanByKey("standardVal").getValue().setCurrentValue(BigDecimal.ZERO);
        CallbackManager.processCallback(gc, "GC_2", "curve");
        assertEquals(0, values(gc, "curve").getDouble(40), "gamma 0 maps every point to 0");
    }

    @Test
    public void fittersInterpolateThroughTheirSamples() {
        LinearFitter linear = new LinearFitter();
        assertEquals(0, linear.spline(3), "no samples");
        // With samples (0,0), (2,4) and (6,0): x = 1 gives 2 on slope 2; x = 4 gives 4 - 2 = 2 on
        // slope -1; x = 8 extends slope -1 to 4 - 6 = -2; x = -1 extends slope 2 to -2.
        linear.setSamples(new double[] { 0, 2, 6 }, new double[] { 0, 4, 0 });
        assertEquals(2, linear.spline(1), 1e-12);
        assertEquals(4, linear.spline(2), 1e-12);
        assertEquals(2, linear.spline(4), 1e-12);
        assertEquals(-2, linear.spline(8), 1e-12, "extends the last segment");
        assertEquals(-2, linear.spline(-1), 1e-12, "extends the first segment");
        // The repeated x of 1 makes a segment of zero width, and asking for 1.5 past it must raise
        // ArithmeticException.
        linear.setSamples(new double[] { 0, 1, 1 }, new double[] { 0, 1, 2 });
        assertThrows(ArithmeticException.class, () -> linear.spline(1.5));
        linear.setSamples(new double[] { 2 }, new double[] { 5 });
        assertEquals(5, linear.spline(7), "a single sample holds for every x");

        CubicSplineFitter spline = new CubicSplineFitter();
        double[] xs = { 0, 1, 3, 4, 7 };
        // The samples lie on y = 2x + 1, so the spline must give 5 at x = 2.
        spline.setSamples(xs, new double[] { 1, 3, 7, 9, 15 });
        assertEquals(5, spline.spline(2), 1e-9, "a line stays a line");
        // The samples lie on y = x²; between the samples at 1 and 3 only the bounds 1 and 9 are
        // checked, not the exact value 4.
        spline.setSamples(xs, new double[] { 0, 1, 9, 16, 49 });
        for (int i = 0; i < xs.length; i++) {
            assertEquals(xs[i] * xs[i], spline.spline(xs[i]), 1e-9, "passes through sample " + i);
        }
        double mid = spline.spline(2);
        assertTrue(mid > 1 && mid < 9, "between its neighbours: " + mid);
        spline.setSamples(new double[] { 2 }, new double[] { 5 });
        assertEquals(5, spline.spline(7), "a single sample holds for every x");
    }
}
