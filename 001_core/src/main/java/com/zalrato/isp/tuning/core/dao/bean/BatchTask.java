package com.zalrato.isp.tuning.core.dao.bean;

import java.util.List;

import lombok.Data;

/**
 * One row of table batch_task: one combination of batch values (or one raw image) of a job.
 */
@Data
public class BatchTask {
    private Integer id;

    private Integer jobId;

    /**
     * For each varied parameter, the index of the batch value this task uses.
     */
    private List<Integer> varIndexJson;

    /**
     * A BatchTaskStateConstant code; the table default is CREATED (0).
     */
    private Integer state;

    private List<String> imageNamesJson;
}
