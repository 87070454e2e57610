/*
 * Holds a sensor's name and modes, each mode with format fields and min/max ranges for integration
 * time, analog gain and digital gain. The inner classes are not static, so each needs an enclosing
 * instance.
 */
package com.zalrato.isp.tuning.core.bean;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * 传感器数据对象
 */

@Data
public class SensorBean {
    /**
     * These keys are the only values getFloatValueByParamBeanType maps to a range.
     */
    public static final String TYPE_INTEGRATIONTIME = "matrix.sensorMode.integrationTime";
    public static final String TYPE_AGAIN = "matrix.sensorMode.aGain";
    public static final String TYPE_DGAIN = "matrix.sensorMode.dGain";

    private String sensorName;
    private List<Mode> modes;

    @Data
    public class Mode {
        private String af;
        private String bayerPattern;
        private Integer bitWidth;
        private Integer fps;
        private String hdr;
        private Size size;
        private FloatValue integrationTime;
        private FloatValue aGain;
        private FloatValue dGain;


        /**
         * A null type throws NullPointerException at the switch. An unknown key fails the assert
         * only when assertions are enabled, and otherwise returns null.
         */
        public FloatValue getFloatValueByParamBeanType(String type) {
            switch (type) {
                case TYPE_AGAIN:
                    return getAGain();
                case TYPE_DGAIN:
                    return getDGain();
                case TYPE_INTEGRATIONTIME:
                    return getIntegrationTime();
                default:
                    assert (false);
            }
            return  null;
        }

        @ToString
        @Data
        public class Size {
            private Integer height;
            private Integer width;
        }

        @ToString
        @Data
        public class FloatValue{
            /**
             * Boxed, so max and min may be null.
             */
            private Float max;
            private Float min;
        }
    }


}
