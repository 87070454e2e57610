package com.zalrato.isp.tuning.core.dao.bean;

import com.zalrato.isp.tuning.core.bean.ModuleBean;

import java.util.List;

import lombok.Data;

/**
 * One row of table batch_job. The *Json fields are stored as JSON text (see BatchJobMapper.xml).
 */
@Data
public class BatchJob {
    /**
     * Filled in by insertSelective (generated key), so it is null until the job is stored.
     */
    private Integer id;

    private String comment;

    /**
     * The wizard settings: written as a Map (type, path, num, comment[, rawPath]) and read back as
     * a hutool JSONObject, which is a Map too.
     */
    private Object configJson;

    /**
     * The template's modules at the time the job was created.
     */
    private List<ModuleBean> baseJson;

    /**
     * The varied parameters (BatchParamBean, single image mode) or the raw file paths (String,
     * multiple image mode). Read back as JSONObject or String elements.
     */
    private List<?> varJson;

    private Integer taskNum;

    /**
     * A BatchJobState code.
     */
    private Integer state;
}
