/*
 * Integer task state codes, equal to the codes BatchJobState gives its four states.
 */
package com.zalrato.isp.tuning.core.dao.bean.constant;

public class BatchTaskStateConstant {
	public static final Integer CREATED = 0;
	public static final Integer RUNING = 1;
	public static final Integer FINISHED = 2;
	public static final Integer FAILED = 3;
}
