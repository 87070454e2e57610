package com.zalrato.isp.tuning.core.dao.bean.criteria;

import lombok.Data;

/**
 * Filter of BatchTaskMapper.selectFirstTaskByCriteria; a null field is not filtered on.
 */
@Data
public class BatchTaskCriteria {
    private Integer jobId;

    private Integer state;
}
