/*
 * Describes one named group of parameters with its two editability strings, and gives the deep
 * copy that ModuleBean uses for its snapshots.
 */
package com.zalrato.isp.tuning.core.bean;

import cn.hutool.json.JSONObject;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数组的javaBean封装类
 *
 * @see ModuleBean
 * @see ParamBean
 */
@Data
public class ParamGroupBean {
    /**
     * 参数组的名字
     */
    private String groupName;

    private String editableWhenFalse;

    private String editableWhenTrue;

    /**
     * 参数组中的参数集合
     */
    private List<ParamBean> params;

    public ParamGroupBean(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public ParamGroupBean clone() {
        // The strings are shared as they are; only the parameter list gets new objects.
        ParamGroupBean paramGroupBean = new ParamGroupBean(this.groupName);
        paramGroupBean.setEditableWhenFalse(editableWhenFalse);
        paramGroupBean.setEditableWhenTrue(editableWhenTrue);

        List<ParamBean> newParams = new ArrayList<>();
        for (ParamBean paramBean : this.params) {
            // Each parameter goes to JSON from its bean properties, out as compact text and back
            // into a new ParamBean, so the copy shares nothing with the original.
            JSONObject paramBeanObject = new JSONObject(paramBean);
            ParamBean newParamBean = new JSONObject(paramBeanObject.toJSONString(0)).toBean(ParamBean.class);
            newParams.add(newParamBean);
        }

        paramGroupBean.setParams(newParams);
        return paramGroupBean;
    }
}
