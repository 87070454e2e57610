/*
 * Keeps one shared instance that opens a single MyBatis session from the bundle's config and
 * reaches batch job and task rows through the two mappers taken from it. The update, write and
 * delete methods commit at once, while createTask only inserts, so its rows wait in the session's
 * transaction for the next commit(). generateIndexMatrix builds index rows, getVarParamBeans maps
 * one row onto the stored batchParamBeans, and getBatchModuleBean expands every value combination
 * into groups merged with the current template's parameters.
 */
package com.zalrato.isp.tuning.core.model;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.dao.BatchJobMapper;
import com.zalrato.isp.tuning.core.dao.BatchTaskMapper;
import com.zalrato.isp.tuning.core.dao.bean.BatchJob;
import com.zalrato.isp.tuning.core.dao.bean.BatchTask;
import com.zalrato.isp.tuning.core.dao.bean.constant.BatchTaskStateConstant;
import com.zalrato.isp.tuning.core.dao.bean.criteria.BatchTaskCriteria;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class BatchDataCenter {
	private final Integer MAX_VAR_PARAM_COUNT = 5;
	private static BatchDataCenter batchDataCenter;
	/**
	 * Varied parameters in index order: getVarParamBeans reads entry i for position i of an index
	 * row, so rows must have one position per entry, in this order.
	 */
	private List<BatchParamBean> batchParamBeans;
	private BatchJobMapper batchJobMapper;
	public BatchTaskMapper batchTaskMapper;
	public SqlSession sqlSession;
	public static int currentJobId;

	public List<BatchJob> getAllRecords() {
		return this.batchJobMapper.selectAllJobs();
	}
	
	public void deleteJobByPrimaryKey(int id) {
		this.batchJobMapper.deleteByPrimaryKey(id);
		commit();
	}

	public int getMaxJobId() {
		return this.batchJobMapper.qMaxJobId();
	}

	
	public void setBatchParamBeans(List<BatchParamBean> batchParamBeans) {
		this.batchParamBeans = batchParamBeans;
	}

	public List<BatchParamBean> getBatchParamBeans() {
		return this.batchParamBeans;
	}

	/**
	 * The first call builds the session. If init fails, it throws and no instance is kept, so the
	 * next call builds the session again.
	 */
	public static BatchDataCenter getInstance() {
		if (batchDataCenter == null) {
			BatchDataCenter center = new BatchDataCenter();
			center.init();
			batchDataCenter = center;
		}

		return batchDataCenter;
	}

	/**
	 * Resolves the bundle's mybatis-config.xml to a file URL, builds a factory and opens one
	 * session; openSession() without arguments does not auto-commit, hence the commit() calls
	 * elsewhere. Both mappers come from that session and share its transaction.
	 */
	private void init() {
		batchParamBeans = new ArrayList<BatchParamBean>();
		
		String path = "/src/resource/mybatis-config.xml";
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		URL url = bundle.getResource(path);
		InputStream inputStream;
		try {
			inputStream = FileLocator.toFileURL(url).openStream();
			SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
			SqlSessionFactory factory = builder.build(inputStream);
			builder = null;
			this.sqlSession = factory.openSession();
			this.batchJobMapper = this.sqlSession.getMapper(BatchJobMapper.class);
			this.batchTaskMapper = this.sqlSession.getMapper(BatchTaskMapper.class);
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public void closeDB() {
		if(this.sqlSession != null) {
			this.sqlSession.close();
		}
	}
	

	/**
	 * No commit here: the row stays in the session's open transaction until commit() or a
	 * committing method runs.
	 */
	public void createTask(Integer jobId, List<Integer> indexArray) {
		BatchTask batchTask = new BatchTask();
		batchTask.setJobId(jobId);
		batchTask.setVarIndexJson(indexArray);
		this.batchTaskMapper.insertSelective(batchTask);
	}

	public void writeJob(BatchJob batchJob) {
		this.batchJobMapper.insertSelective(batchJob);
		commit();
	}
	
	public int getTaskNum(int currentJobId) {
		return this.batchTaskMapper.countAllTask(currentJobId);
	}
	
	public void updateBatchJob(BatchJob batchJob) {
		this.batchJobMapper.updateByPrimaryKeySelective(batchJob);
		commit();		
	}
	
	public void updateBatchTask(BatchTask batchTask) {
		this.batchTaskMapper.updateByPrimaryKeySelective(batchTask);
		commit();
	}
	
	public void commit() {
		assert this.sqlSession != null;
		this.sqlSession.commit();
	}
	
	/**
	 * Dispatches on the file name ending: ppm is re-encoded at its own size, yuv is read whole and
	 * decoded as a fixed 1920 by 1080 frame, and anything else is skipped. Output lands in
	 * jpgImagePath with the extension swapped; an IOException stops the loop, leaving the earlier
	 * files written.
	 */
	public void createJpg(List<String> images, String jpgImagePath) throws IOException {
		// Get all raw images.
		File[] files = new File[images.size()];
		for (int i = 0; i < images.size(); i++) {
			files[i] = new File(images.get(i));
		}
		for (File file : files) {
			if (file.getName().endsWith("ppm")) {
				if (file.isFile()) {
					BufferedImage ppmFile = ImageIO.read(file);
					String name = file.getName();
					name = name.replaceFirst(".ppm", ".jpg");
					Thumbnails.of(new File[] { file }).size(ppmFile.getWidth(), ppmFile.getHeight()).outputFormat("jpg")
							.toFile(new File(jpgImagePath, name));
				}
			} else if (file.getName().endsWith("yuv")) {
				ByteArrayOutputStream os = new ByteArrayOutputStream((int) file.length());
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					os.write(buffer, 0, n);
				}
				in.close();
				byte[] yuvByte = os.toByteArray();
				// 1920 x 1080 RGB24 frame
				byte[] rgbByte = new byte[6220800];
				ImageFormatConverter.NV162RGB(yuvByte, 1920, 1080, rgbByte);
				BufferedImage bi = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
				bi.setRGB(0, 0, 1920, 1080, ImageFormatConverter.rgb24ToPixel(rgbByte, 1920, 1080), 0, 1920);
				String name = file.getName();
				name = name.replaceFirst(".yuv", ".jpg");
				File outfile = new File(jpgImagePath, name);
				ImageIO.write(bi, "jpg", outfile);
			}
		}
	}

	/**
	 * Takes the first task of the job still in state CREATED; when none matches, MyBatis returns
	 * null for this single-result method.
	 */
	public BatchTask getOneTask(Integer jobId) {
		BatchTaskCriteria criteria = new BatchTaskCriteria();
		criteria.setJobId(jobId);
		criteria.setState(BatchTaskStateConstant.CREATED);
		return this.batchTaskMapper.selectFirstTaskByCriteria(criteria);
	}
	
	public List<BatchTask> getTaskList(Integer jobId, Integer pageNum, Integer pageSize) {
		return this.batchTaskMapper.selectDoneTasksByJobId(jobId, pageNum, pageSize);
	}

	public int getFinished(Integer jobId) {
		return this.batchTaskMapper.countFinishedTask(jobId);
	}

	public int getAll(Integer jobId) {
		return this.batchTaskMapper.countAllTask(jobId);
	}
	
	public BatchJob getJobById(Integer Id) {
		return this.batchJobMapper.selectByPrimaryKey(Id);
	}
	
	/**
	 * Expects the config JSON to come back as a Map holding a String under "path", or the casts
	 * throw ClassCastException; for an unknown id getJobById returns null and the next line throws
	 * NullPointerException.
	 */
	public String getPathById(Integer Id) {
		BatchJob batchJob = this.getJobById(Id);
		String path = (String) ((Map) batchJob.getConfigJson()).get("path");
		return path;
	}
	// compose batch parameters
	public List<ParamBean> getVarParamBeans(List<Integer> indexes) {
		// Position i of indexes selects a value of batchParamBeans.get(i): with stored A = [1,2]
		// and B = [x,y,z], indexes [1,2] yields A=2 and B=z. The new beans carry key, type and
		// value but no category, and an indexes list longer than the stored list throws
		// IndexOutOfBoundsException.
		List<ParamBean> paramBeans = new ArrayList<ParamBean>();
		for (int i = 0; i < indexes.size(); i++) {
			BatchParamBean batchParamBean = batchParamBeans.get(i);
			ParamBean paramBean = new ParamBean(batchParamBean.getOrigParamBean().getKey(),
					batchParamBean.getOrigParamBean().getType());
			paramBean.getValue().setCurrentValue(batchParamBean.getBatchValues().get(indexes.get(i)));
			paramBeans.add(paramBean);
		}
		return paramBeans;
	}

	/**
	 * Cartesian product of index ranges, with the last index varying fastest, the order in which
	 * getBatchModuleBean builds the combinations. For counts [2,3] the rows are
	 * [0,0],[0,1],[0,2],[1,0],[1,1],[1,2].
	 */
	public List<List<Integer>> generateIndexMatrix(List<Integer> paramCountArray) {
		assert paramCountArray.size() > 0 && paramCountArray.size() <= MAX_VAR_PARAM_COUNT;
		List<List<Integer>> matrix = new ArrayList<List<Integer>>();

		for (int i = 0; i < paramCountArray.get(0); i++) {
			matrix.add(new ArrayList<Integer>(Arrays.asList(i)));
		}
		for (int i = 1; i < paramCountArray.size(); i++) {
			// Each pass multiplies the row count by the next count, so counts [2,3,2] give 12
			// rows, and a zero count anywhere gives none.
			matrix = compose(matrix, paramCountArray.get(i));
		}
		return matrix;
	}

	public List<List<Integer>> generateIndexMatrix(int rawImageNum) {
		assert rawImageNum > 0;
		List<List<Integer>> matrix = new ArrayList<List<Integer>>();
		for (int i = 0; i < rawImageNum; i++) {
			matrix.add(new ArrayList<Integer>(Arrays.asList(i)));
		}
		return matrix;
	}

	/**
	 * Appends each new index to every existing row. The inner loop runs over the new index, so
	 * later positions vary fastest.
	 */
	private List<List<Integer>> compose(List<List<Integer>> indexMatrix, Integer newIndexCount) {
		List<List<Integer>> matrix = new ArrayList<List<Integer>>();
		for (int j = 0; j < indexMatrix.size(); j++) {
			for (int i = 0; i < newIndexCount; i++) {
				List<Integer> tempList = new ArrayList<Integer>();
				tempList.addAll(indexMatrix.get(j));
				tempList.add(i);

				matrix.add(tempList);
			}
		}
		return matrix;
	}

	// Generate all batch param groups for BatchTask
	public ModuleBean getBatchModuleBean(List<BatchParamBean> batchParamBeans) {
		// Step one: for each batch parameter, a fresh ParamBean per batch value, carrying the
		// original key, type and category that the later steps match on.
		List<List<ParamBean>> batchParamList = new ArrayList<List<ParamBean>>();
		for (int i = 0; i < batchParamBeans.size(); i++) {
			List<ParamBean> paramBeans = new ArrayList<ParamBean>();
			List<Object> batchValues = batchParamBeans.get(i).getBatchValues();
			for (int j = 0; j < batchValues.size(); j++) {
				String key = batchParamBeans.get(i).getOrigParamBean().getKey();
				String type = batchParamBeans.get(i).getOrigParamBean().getType();
				ParamBean paramBean = new ParamBean(key, type);
				paramBean.setCategory(batchParamBeans.get(i).getOrigParamBean().getCategory());
				paramBean.getValue().setCurrentValue(batchValues.get(j));
				paramBeans.add(paramBean);
			}
			batchParamList.add(paramBeans);
		}

		// Receives one list per combination, so its size is the product of the value counts; a
		// parameter with no values yields no combinations and a module with no groups.
		List<List<ParamBean>> resultList = new ArrayList<List<ParamBean>>();
		// Here the last parameter varies fastest, as in generateIndexMatrix. An empty
		// batchParamBeans list throws at get(0).
		listRecursive(batchParamList, 0, resultList, new ArrayList<ParamBean>());

		// get default values and save to allModuleMap
		HashMap<String, List<ParamBean>> allModuleMap = new HashMap<String, List<ParamBean>>();
		for (ModuleBean modBean : ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans()) {
			for (ParamGroupBean groupBean : modBean.getParamGroups()) {
				// A group whose first param has no category is keyed by its second param, so such
				// a group needs at least two params. The groups of one category are joined into a
				// new list, so the combinations set below leave the template's own lists alone.
				if (groupBean.getParams().get(0).getCategory() == null) {
					allModuleMap.computeIfAbsent(groupBean.getParams().get(1).getCategory(), c -> new ArrayList<ParamBean>()).addAll(groupBean.getParams());
				} else {
					allModuleMap.computeIfAbsent(groupBean.getParams().get(0).getCategory(), c -> new ArrayList<ParamBean>()).addAll(groupBean.getParams());
				}
			}
		}

		// generate needed structure for batch ModuleBean by filtering allModuleMap
		HashMap<String, List<ParamBean>> batchMap = new HashMap<String, List<ParamBean>>();
		// Only categories that some combination touches are kept, and each entry is the same list
		// object as in allModuleMap, so all combinations share one list per category.
		for (int i = 0; i < resultList.size(); i++) {
			for (int j = 0; j < resultList.get(i).size(); j++) {
				String cate = resultList.get(i).get(j).getCategory();
				if (allModuleMap.containsKey(resultList.get(i).get(j).getCategory())) {
					batchMap.put(cate, allModuleMap.get(cate));
				}
			}
		}

		// set values to batchMap by comparing param key
		for (int i = 0; i < resultList.size(); i++) {
			for (int j = 0; j < resultList.get(i).size(); j++) {
				String cate = resultList.get(i).get(j).getCategory();
				// Every batch param's category must be a key of allModuleMap, because only those
				// reach batchMap; otherwise beans is null and beans.size() throws
				// NullPointerException.
				List<ParamBean> beans = batchMap.get(cate);
				for (int k = 0; k < beans.size(); k++) {
					if (beans.get(k).getKey().equals(resultList.get(i).get(j).getKey())) {
						// batchMap holds copies of the template's param lists, so the template
						// itself keeps its beans.
						beans.set(k, resultList.get(i).get(j));
					}
				}
			}

			// set batchmap to resultlist
			resultList.get(i).clear();
			for (List<ParamBean> batchBeans : batchMap.values()) {
				for (ParamBean bean : batchBeans) {
					resultList.get(i).add(bean);
				}
			}
		}

		// generate an batchModuleBean for return
		ModuleBean batchModuleBean = new ModuleBean("Batch Module");
		List<ParamGroupBean> paramGroupBeans = new ArrayList<ParamGroupBean>();
		for (int i = 0; i < resultList.size(); i++) {
			// One group per combination, named group0, group1 and so on in resultList order.
			ParamGroupBean paramGroupBean = new ParamGroupBean("group" + i);
			paramGroupBean.setParams(resultList.get(i));
			paramGroupBeans.add(paramGroupBean);
		}
		batchModuleBean.setParamGroups(paramGroupBeans);
		return batchModuleBean;
	}

	// Used to acquire all param-combination of input param-list
	private static void listRecursive(List<List<ParamBean>> batchParamList, int pos, List<List<ParamBean>> resultList,
			List<ParamBean> cacheList) {
		// Depth-first over parameters: pos picks the parameter, cacheList holds the values chosen
		// for earlier ones, and at the last parameter each finished list goes to resultList. Lists
		// [a0,a1] and [b0,b1] give [a0,b0], [a0,b1], [a1,b0], [a1,b1].
		List<ParamBean> list = batchParamList.get(pos);
		for (int i = 0; i < list.size(); i++) {
			// The last child reuses cacheList instead of copying it, since this call never touches
			// cacheList afterwards and earlier children already took their copies; every list in
			// resultList is still a distinct object.
			List<ParamBean> childCacheList = i == list.size() - 1 ? cacheList : new ArrayList<ParamBean>(cacheList);
			childCacheList.add(list.get(i));
			if (pos == batchParamList.size() - 1) {
				resultList.add(childCacheList);
			} else {
				listRecursive(batchParamList, pos + 1, resultList, childCacheList);
			}
		}
	}
	
    /**
     * Deletes a directory's contents depth first, then the directory itself; for a plain file
     * listFiles returns null, so only the final delete runs. Each delete's boolean result is
     * ignored, so a failed delete is not reported.
     */
    public void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
            File[] list = file.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.isDirectory()) {
                        deleteFile(f);
                    } else {
                        f.delete();
                    }
                }
            }
            file.delete();
            return;
    }
}
