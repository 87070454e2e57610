package com.zalrato.isp.tuning.core.test;

import com.zalrato.isp.tuning.core.algo.GammaCurve;

import java.io.IOException;

/**
 * Class to do unit test for {@link com.zalrato.isp.tuning.core.algo.GammaCurve}
 * 
 *
 */
public class GammaCurveTest {

    /**
     * main entry
     * 
     * @param args
     * 
     * @throws Exception
     *             general exception from method tested
     */
    public static void main(String[] args) throws Exception {
        GammaCurveTest obj = new GammaCurveTest();
        obj.testGammaCurve();
    }

    /**
     * The test passes if constructing a GammaCurve does not throw. The local is never read, which
     * the annotation keeps quiet.
     */
    @SuppressWarnings("unused")
    public void testGammaCurve() throws IOException {
        GammaCurve curve = new GammaCurve();
    }
}
