/*
 * Lifecycle states of a batch job, each with a fixed integer code; getNameByCode scans the values
 * for a matching code and returns null when none matches.
 */
package com.zalrato.isp.tuning.core.dao.bean.constant;

public enum BatchJobState {
	CREATED(0),
	RUNNING(1),
	FINISHED(2),
	FAILED(3);
	
	private final int code;
	
	private BatchJobState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	public static String getNameByCode(int code) {
		for(BatchJobState status : BatchJobState.values()) {
			if(status.getCode() == code) {
				return status.name();
			}
		}
		return null;
	}
}
