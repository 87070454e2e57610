/*
 * Callbacks take a module and the name of the triggering parameter and return an Object result; a
 * second overload also takes a matrix parameter index.
 */
package com.zalrato.isp.tuning.core.algo;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

public interface IParamCallback {
    /**
     * 处理paramBean对应的详细业务（补齐paramBean中未设置的参数信息）
     *
     * @param moduleBean 需要处理的参数所在的模块数据
     * @param callbackValue 触发paramBean进行处理的参数名
     */
    Object process(ModuleBean moduleBean, String callbackValue);

    Object process(ModuleBean moduleBean, String callbackValue, int matrixParamIndex);
}
