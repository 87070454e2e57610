/*
 * MyBatis mapper for the tasks of a batch job: writes and reads by primary key, deletion by job,
 * the first task matching a BatchTaskCriteria, counts of finished and of all tasks per job, and a
 * page of done tasks. That last method names its arguments with @Param because it takes several of
 * them.
 */
package com.zalrato.isp.tuning.core.dao;

import com.zalrato.isp.tuning.core.dao.bean.BatchTask;
import com.zalrato.isp.tuning.core.dao.bean.criteria.BatchTaskCriteria;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BatchTaskMapper {

	int deleteByPrimaryKey(Integer Id);

	int insert(BatchTask record);

	int insertSelective(BatchTask record);

	int deleteByJobId(Integer jobId);

	BatchTask selectByPrimaryKey(Integer id);

	int updateByPrimaryKeySelective(BatchTask record);

	int updateByPrimaryKey(BatchTask record);

	BatchTask selectFirstTaskByCriteria(BatchTaskCriteria criteria);
	
	public int countFinishedTask(Integer jobId);

	public int countAllTask(Integer jobId);
	
	public List<BatchTask> selectDoneTasksByJobId(@Param("jobId")Integer jobId,@Param("pageNum")int index, @Param("pageSize")int pageSize);
}
