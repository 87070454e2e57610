/*
 * Groups a ParamBean with batch values, a min/max/step range and matrix names; Lombok @Data
 * generates the accessors.
 */
package com.zalrato.isp.tuning.core.bean;

import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class BatchParamBean {

    private ParamBean origParamBean;

    private List<Object> batchValues;

    private BigDecimal rangeMax;

    private BigDecimal rangeMin;

    private BigDecimal rangeStep;

    private String processedName = null;

    private List<String> matrixNames;

    public ParamBean getCopyParamBean() {
        return getOrigParamBean().clone();
    }
}
