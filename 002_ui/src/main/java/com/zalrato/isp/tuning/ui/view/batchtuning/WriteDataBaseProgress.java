package com.zalrato.isp.tuning.ui.view.batchtuning;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.dao.bean.BatchJob;
import com.zalrato.isp.tuning.core.dao.bean.BatchTask;
import com.zalrato.isp.tuning.core.dao.bean.constant.BatchJobState;
import com.zalrato.isp.tuning.core.dao.bean.constant.BatchTaskStateConstant;
import com.zalrato.isp.tuning.core.model.BatchDataCenter;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs inside a progress dialog: stores a batch job and one task per index row, then works through
 * the tasks until none are returned.
 */
public class WriteDataBaseProgress implements IRunnableWithProgress {

	private BatchJob batchJob;
	/**
	 * Holds -1 until writeJob assigns the job id.
	 */
	private int currentJobId = -1;
	private String type;
	private String jobPath;
	private String num;
	private String comment;
	private String jpgImagePath;
	private BatchDataCenter batchDataCenter = BatchDataCenter.getInstance();
	private DialogSettingManager dialogSettingManager = DialogSettingManager.getInstance() ;
	private List<BatchParamBean> paramBeanList;
	private List<List<Integer>> indexMatrix;
	private boolean isMultiple = false;

	public void setIndexMatrix(List<List<Integer>> indexMatrix) {
		this.indexMatrix = indexMatrix;
	}

	public void setParamBeanList(List<BatchParamBean> paramBeanList) {
		this.paramBeanList = paramBeanList;
	}

	public String getJpgImagePath() {
		return jpgImagePath;
	}

	// 弹出警告窗口
	protected void warningWindow(String text) {
		Shell shell = new Shell();
		MessageBox mb = new MessageBox(shell, SWT.NONE);
		mb.setText("Warning");
		mb.setMessage(text);
		mb.open();
	}

	public WriteDataBaseProgress(Map<String, String> configJson, List<BatchParamBean> paramBeanList) {
		//get parametric
		this.paramBeanList = paramBeanList;
		this.type = configJson.get("type");
		this.jobPath = configJson.get("path");
		this.num = configJson.get("num");
		this.comment = configJson.get("comment");

		//count of batch values for each parameter
		List<Integer> paramCountArray = new ArrayList<>();
		paramBeanList.stream().forEach(e -> paramCountArray.add(e.getBatchValues().size()));

		//indexMatrix based on all paramter
		indexMatrix = batchDataCenter.generateIndexMatrix(paramCountArray);

		// get batchJob to save in database
		batchJob = new BatchJob();
		batchJob.setComment(comment);
		batchJob.setConfigJson(configJson);
		batchJob.setBaseJson(ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans());
		batchJob.setVarJson(paramBeanList);
		batchJob.setTaskNum(indexMatrix.size());

	}

	public WriteDataBaseProgress(Map<String, String> configJson) {
		//get parametric
		this.type = configJson.get("type");
		this.jobPath = configJson.get("path");
		this.num = configJson.get("num");
		this.comment = configJson.get("comment");

		isMultiple = true;

		/***************** init batch job to save in database *****************/
		this.batchJob = new BatchJob();
		this.batchJob.setComment(configJson.get("comment"));
		this.batchJob.setConfigJson(configJson);

		this.batchJob.setBaseJson(ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans());

		/*************** get raw path ******************************/
		File srcFile = new File(configJson.get("rawPath"));
		ArrayList<String> rawFilePathList= new ArrayList<>();
		if (srcFile.exists()){
			for (File f : srcFile.listFiles()) {
				// Only names ending exactly in ".pgm" count, and their number sets the task count.
				if (f.getName().endsWith(".pgm")){
					rawFilePathList.add(f.getAbsolutePath());
				}
			}
		}
		batchJob.setTaskNum(rawFilePathList.size());
		batchJob.setVarJson(rawFilePathList);

		indexMatrix = batchDataCenter.generateIndexMatrix(batchJob.getTaskNum());

	}

	/**
	 * The job's folder. A path already holding "_BatchJob_" is reused as is. Otherwise type must
	 * contain a space, and the text before the first space becomes the prefix: "/out", "ABC xyz"
	 * and id 7 give "/out/ABC_BatchJob_7".
	 */
	static String jobFolder(String path, String type, int id) {
		if (path.contains("_BatchJob_")) {
			return path;
		}
		return path + "/" + type.substring(0, type.indexOf(" ")) + "_" + "BatchJob_" + String.valueOf(id);
	}

	/**
	 * Captures one frame into the jpg folder and turns it into a jpg; returns the jpg names.
	 */
	private List<String> capture() {
		List<ParamBean> setParams = new ArrayList<>();
		ParamBean snapshotNumberBean = new ParamBean("snapshotNumber", "range");
		snapshotNumberBean.getValue().setCurrentValue(1);
		snapshotNumberBean.setCategory("OPT");
		setParams.add(snapshotNumberBean);

		List<ParamBean> queryParams = new ArrayList<>();
		ParamBean bmpImageBean = new ParamBean("images", "file");
		bmpImageBean.setCategory("OPT");
		queryParams.add(bmpImageBean);

		 List<String> jpgCapturePath = new ArrayList<>();
		//get jpg
		if(dialogSettingManager.getIsConnected() ){
			try {
				// If capture throws, jpgCapturePath stays empty; a null from a failed capture
				// makes createJpg throw, which is logged.
				jpgCapturePath = ModuleDataCenter.getInstance().captureRequest(false, jpgImagePath, this.type, "", "BGGR", 1920, 1080, "linear", 8, 1, setParams, queryParams);
			} catch (Exception e) {
				dialogSettingManager.setIsConnected(false);
			}
			try {
				batchDataCenter.createJpg(jpgCapturePath, jpgImagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		List<String> imageNames = new ArrayList<>();
		if (jpgCapturePath != null) {
			jpgCapturePath.forEach(e -> imageNames.add(new File(e).getName().replaceFirst("\\.(ppm|yuv)$", ".jpg")));
		}
		return imageNames;
	}

	/**
	 * @Description Save parameter and insert into a certain table
	 * @param monitor
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 **/
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// 设置仅有的一个堵塞任务，包含10个子任务
		monitor.beginTask("Process", batchJob.getTaskNum() * 10);

		//2个monitor挂载到1个monitor,a part of 10 tasks
		IProgressMonitor createTaskMonitor = new SubProgressMonitor(monitor, batchJob.getTaskNum());//1
		// Total work is taskNum * 10: creation gets taskNum ticks and processing gets taskNum * 9.
		// With 5 tasks that is 50 in all, split 5 and 45.
		IProgressMonitor processTaskMonitor = new SubProgressMonitor(monitor, batchJob.getTaskNum() * 9);//9

		/*********** create task ***********/
		createTaskMonitor.beginTask("Write Database", batchJob.getTaskNum());//耗费一个子步骤总时间的1/10
		createTaskMonitor.subTask("Write Database");

		batchDataCenter.writeJob(batchJob);
		// The job id exists only after writeJob, and the folder name below depends on it.
		currentJobId = batchJob.getId();

		//doc path
		jobPath = jobFolder(jobPath, type, currentJobId);

		File file = new File(jobPath);
		jpgImagePath = jobPath + "/jpg";
		// mkdir creates only the last level. On failure the job row is already written but has no
		// tasks.
		if (!file.exists() && !file.mkdir()) {
			this.warningWindow("Fail to Create Directory: " + jobPath);
			return;
		}

		//create one task per row of the index matrix
		indexMatrix.stream().forEachOrdered(indexRow -> {
			//monitor cancel monitor progress
			if (monitor.isCanceled()) {
				monitor.setTaskName("Cancled");
				// This return only skips the current row. Later rows still run the check, so after
				// a cancel no further tasks are created.
				return;
			}
			int totalNum = batchDataCenter.getTaskNum(currentJobId);
			// totalNum is read before this row's task is created.
			createTaskMonitor.subTask("Create Tasks for JobID = " + currentJobId + " \n " + totalNum + " / " + indexMatrix.size());
			batchDataCenter.createTask(currentJobId, indexRow);
			createTaskMonitor.worked(1);//10%
		});

		createTaskMonitor.done();
		// Tasks are committed before getOneTask reads them back.
		batchDataCenter.commit();

		ConsoleLogger.print("createJob done");

		//mark batchJob as running
		batchJob.setState(BatchJobState.RUNNING.getCode());
		batchDataCenter.updateBatchJob(batchJob);

		processTaskMonitor.beginTask("Process Tasks", batchDataCenter.getAll(currentJobId));//耗费一个子步骤总时间的9/10
		processTaskMonitor.subTask("Process Tasks");

		// The jpg folder is emptied and recreated on every run. Only files directly inside it are
		// deleted.
		File jpgFile = new File(jpgImagePath);
		if (jpgFile.exists()) {
			for (File f : jpgFile.listFiles()) {
				f.delete();
			}
			jpgFile.delete();
		}
		jpgFile.mkdir();

		BatchTask task = null;

		/******************** process tasks for each *****************/
		if (!isMultiple) {
			List<ParamGroupBean> batchModuleBeans = batchDataCenter.getBatchModuleBean(paramBeanList).getParamGroups();

			//getOneProcessTask
			while ((task = batchDataCenter.getOneTask(currentJobId)) != null) {
				if (processTaskMonitor.isCanceled()) {
					// 设置为取消状态
					processTaskMonitor.setTaskName("Cancled");
					break;
				}
				int finishCount = batchDataCenter.getFinished(currentJobId);
				processTaskMonitor.subTask(
						"Process task " + (finishCount + 1) + " / " + batchDataCenter.getAll(currentJobId));

				// Parameter groups are consumed head first, one per task, and removed after use.
				// There must be at least as many groups as tasks, or get(0) fails.
				List<ParamGroupBean> paramGroupBean = batchModuleBeans.subList(0, 1);
				JSONArray param_list = new JSONArray();

				paramGroupBean.get(0).getParams().forEach(e -> {
					JSONObject param = new JSONObject();
					param.set("category", e.getCategory());
					param.set("key", e.getKey());
					JSONObject value = new JSONObject();
					value.set("current", e.getValue().getValue());
					param.set("value", value);
					param_list.add(param);
				});

				//send parameter to Sensor
				if(dialogSettingManager.getIsConnected() ){
					try {
						ClientHolder.getInstance().sendSyncRequest(param_list.toString());
					} catch (Exception e) {
						dialogSettingManager.setIsConnected(false);
						// A failed send marks the link down and the job failed, and ends run with
						// the exception. The current task is not marked finished.
						batchJob.setState(BatchJobState.FAILED.getCode());
						batchDataCenter.updateBatchJob(batchJob);
						processTaskMonitor.done();
						throw new InvocationTargetException(e);
					}
				}

				List<String> imageNames = capture();

				param_list.clear();
				batchModuleBeans.remove(0);

				task.setState(BatchTaskStateConstant.FINISHED);
				task.setImageNamesJson(imageNames);
				batchDataCenter.updateBatchTask(task);
				processTaskMonitor.worked(1);

			}
			// A job whose loop ended through a cancel is marked failed.
			batchJob.setState((monitor.isCanceled() ? BatchJobState.FAILED : BatchJobState.FINISHED).getCode());
			batchDataCenter.updateBatchJob(batchJob);
			processTaskMonitor.done();

		}
		else {
			while ((task = batchDataCenter.getOneTask(currentJobId)) != null) {

				if (monitor.isCanceled()) {
					// 设置为取消状态
					monitor.setTaskName("Cancled");
					break;
				}
				int finishCount = batchDataCenter.getFinished(currentJobId);
				monitor.subTask("Process task " + (finishCount + 1) + " / " + batchDataCenter.getAll(currentJobId));
				// This branch reports to the outer monitor directly, one tick per task. The task's
				// raw image goes to the device as Image Input sends it, then one frame is captured.
				List<String> imageNames = new ArrayList<>();
				if (dialogSettingManager.getIsConnected()) {
					try {
						String rawFile = (String) batchJob.getVarJson().get(task.getVarIndexJson().get(0));
						String response = ClientHolder.getInstance().sendSyncRequest(imageInputRequest(rawFile), 150000);
						if (response != null && !response.contains("\"message\"")) {
							imageNames = capture();
						} else {
							ConsoleLogger.printErrorMsg("Image input failed for " + rawFile + ": " + response);
						}
					} catch (Exception e) {
						ConsoleLogger.printErrorMsg("Image input failed: " + e.getMessage());
					}
				}
				task.setState(BatchTaskStateConstant.FINISHED);
				task.setImageNamesJson(imageNames);

				batchDataCenter.updateBatchTask(task);
				monitor.worked(1);

			}
			batchJob.setState((monitor.isCanceled() ? BatchJobState.FAILED : BatchJobState.FINISHED).getCode());
			batchDataCenter.updateBatchJob(batchJob);
			processTaskMonitor.done();
		}
	}

	/**
	 * The Image Input request for one binary PGM (P5) file: its pixels as one raw image, with the
	 * width, height and RAW format of its header.
	 */
	private String imageInputRequest(String rawFile) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(rawFile).toPath());
		// header: "P5", width, height, maxval, separated by whitespace, then one whitespace byte
		int[] header = new int[4];
		int pos = 0;
		for (int i = 0; i < 4; i++) {
			while (Character.isWhitespace(bytes[pos]) || bytes[pos] == '#') {
				if (bytes[pos] == '#') {
					while (bytes[pos] != '\n') pos++;
				}
				pos++;
			}
			int start = pos;
			while (!Character.isWhitespace(bytes[pos])) pos++;
			String token = new String(bytes, start, pos - start, StandardCharsets.US_ASCII);
			header[i] = i == 0 ? (token.equals("P5") ? 0 : -1) : Integer.parseInt(token);
		}
		if (header[0] != 0) {
			throw new IOException("not a binary PGM file: " + rawFile);
		}
		int bits = 32 - Integer.numberOfLeadingZeros(header[3]);
		byte[] pixels = Arrays.copyOfRange(bytes, pos + 1, bytes.length);
		if (bits > 8) {
			// PGM samples are big-endian; the device takes little-endian 16-bit samples
			for (int i = 0; i + 1 < pixels.length; i += 2) {
				byte b = pixels[i];
				pixels[i] = pixels[i + 1];
				pixels[i + 1] = b;
			}
		}
		JSONArray images = new JSONArray();
		images.add("data:image/raw;base64," + Base64.getEncoder().encodeToString(pixels));
		// the Input keys Image Input sends; :format indexes RAW8, RAW10, ... RAW16
		Object[][] input = { { "type", "option", 0 }, { "images", "file", images },
				{ ":format", "option", (Math.max(8, bits) - 8) / 2 }, { ":width", "range", header[1] },
				{ ":height", "range", header[2] } };
		List<ParamBean> params = new ArrayList<ParamBean>();
		for (Object[] e : input) {
			ParamBean paramBean = new ParamBean((String) e[0], (String) e[1]);
			paramBean.setCategory("IPT");
			paramBean.getValue().setCurrentValue(e[2]);
			params.add(paramBean);
		}
		return ModuleDataCenter.getInstance().generateModuleRequestJsonString(params, true);
	}

}
