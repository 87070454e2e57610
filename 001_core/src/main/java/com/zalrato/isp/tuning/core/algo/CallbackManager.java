/*
 * Routes curve requests to a handler chosen by the key "group.curve". A single lazily created
 * instance fills the static map when it is constructed. The static processCallback methods only
 * read that map, so getInstance must have run once before either is called. Unknown keys yield
 * null, and each overload calls the matching process form.
 */
package com.zalrato.isp.tuning.core.algo;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private static CallbackManager callbackManagerInstance = null;
    private static Map<String, IParamCallback> callbackMap;

    public static CallbackManager getInstance() {
        if(callbackManagerInstance == null) {
            callbackManagerInstance = new CallbackManager();
        }
        return callbackManagerInstance;
    }

    private CallbackManager() {
        init();
    }

    private void init() {
        callbackMap = new HashMap<>();

        callbackMap.put("GC_2.curve", new GammaCurve());
        callbackMap.put("DPF.noiseCurve", new DpfNoiseCurve());
        callbackMap.put("EE_2.caCurve", new EeCaCurve());
        callbackMap.put("EE_2.dciCurve", new EeDciCurve());
        callbackMap.put("GTM.userCurve", new GtmUserCurve());
        callbackMap.put("2DNR_5_2.lumaCurveY", new TwoDnrLumaCurve());
        callbackMap.put("CPD_1_1.expandCurveY", new CpdExpandCurve());

        // These keys put a ':' before the curve name, so callers must pass curveName with that
        // colon to reach these handlers.
        callbackMap.put("A2DNR_5_2.:lumaCurveY", new AutoTwoDnrLumaCurve());
        callbackMap.put("AEE_2.:caCurve", new AutoEeCaCurve());
        callbackMap.put("AEE_2.:dciCurve", new AutoEeDciCurve());
        callbackMap.put("AGTM.:userCurve", new AutoGtmUserCurve());
        callbackMap.put("AGC_2.:curve", new AutoGammaCurve());

    }

    public static Object processCallback(ModuleBean moduleBean, String paramGroupName, String curveName) {
        // Example: group "EE_2" and curve "caCurve" form "EE_2.caCurve", which reaches EeCaCurve.
        // The indexed overload on that same key returns null, because EeCaCurve only implements
        // the unindexed form.
        IParamCallback callback = callbackMap.get(paramGroupName + '.' + curveName);
        if (callback == null)
            return null;
        return  callback.process(moduleBean, curveName);
    }

    public static Object processCallback(ModuleBean moduleBean, String paramGroupName, String curveName, int index) {
        IParamCallback callback = callbackMap.get(paramGroupName + '.' + curveName);
        if (callback == null)
            return null;
        return  callback.process(moduleBean, curveName, index);
    }
}
