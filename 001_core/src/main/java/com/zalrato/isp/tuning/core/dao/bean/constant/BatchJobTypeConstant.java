/*
 * Integer codes for the single, multi and copy batch job kinds.
 */
package com.zalrato.isp.tuning.core.dao.bean.constant;

public class BatchJobTypeConstant {
	public static final Integer SINGLE = 0;
	public static final Integer MULTI = 2;
	public static final Integer COPY = 3;	
}
