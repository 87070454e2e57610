/*
 * MyBatis mapper for batch job rows: insert, select, update and delete by primary key, the highest
 * job id, and a list of every job.
 */
package com.zalrato.isp.tuning.core.dao;

import com.zalrato.isp.tuning.core.dao.bean.BatchJob;

import java.util.List;

public interface BatchJobMapper {
	int deleteByPrimaryKey(Integer id);

	int insert(BatchJob record);

	int insertSelective(BatchJob record);

	BatchJob selectByPrimaryKey(Integer id);

	int updateByPrimaryKeySelective(BatchJob record);

	int updateByPrimaryKey(BatchJob record);

	int qMaxJobId();

	public List<BatchJob> selectAllJobs();
}
