package com.zalrato.isp.tuning.core.bean;

import cn.hutool.core.annotation.Alias;
import cn.hutool.json.JSONObject;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 参数的javaBean封装类
 *
 * @see ParamGroupBean
 */
@Data
public class ParamBean {
    private String key;

    private String label;

    private String type;

    private String category;

    private Boolean isEnabled = true;

    private Boolean isHide = false;

    private Boolean needRefreshUI;

    private ValueBean value = new ValueBean();

    public ParamBean() {
    }

    public ParamBean(String key, String type) {
        this.key = key;
        this.type = type;
    }

    /**
     * The label when one is set, else the key.
     */
    public String getShowName() {
        return label == null || label.isEmpty() ? key : label;
    }

    /**
     * The current value as text, or null when there is none.
     */
    public String getText() {
        Object current = value.getCurrentValue();
        if (current == null) {
            return null;
        }
        return current instanceof BigDecimal ? ((BigDecimal) current).toPlainString() : current.toString();
    }

    @Override
    public ParamBean clone() {
        // A JSON round trip, as ParamGroupBean.clone does, so nested values become new instances.
        return new JSONObject(new JSONObject(this).toJSONString(0)).toBean(ParamBean.class);
    }

    /**
     * The value of a parameter, as the server sends it under "value".
     */
    @Data
    public static class ValueBean {
        @Alias("current")
        private Object currentValue;

        private BigDecimal min;

        private BigDecimal max;

        private Integer decimals;

        private List<String> options;

        private List<String> colTitles;

        private Map<String, Object> relateParam;

        private String relateCurve;

        private String relateTable;

        private String relateLabel;

        private Object relateRange;

        /**
         * Another name of the current value.
         */
        public Object getValue() {
            return currentValue;
        }
    }
}
