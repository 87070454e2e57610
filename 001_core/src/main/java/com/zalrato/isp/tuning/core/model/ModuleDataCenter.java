/*
 * Keeps one process-wide store of ISP tuning data: the template list from the bundle, the module
 * beans of the chosen template and the sensor list from the workspace. It also turns those beans
 * into JSON requests sent to the device through ClientHolder. A template is chosen with
 * changeToTemplate or importFromExportedSetting; both fill templateSupportModuleBeans and the
 * category-keyed templateModuleBeanMap and then run processCloneParam, and reads, writes and
 * response updates depend on those being set first. Read answers are parsed back into the shared
 * ParamBean objects, followed by EVENT_REFRESH_UI, while writes go out asynchronously.
 * captureRequest sets capture params, fetches Base64 frames and writes them to disk under
 * generated names.
 */
package com.zalrato.isp.tuning.core.model;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.bean.SensorBean;
import com.zalrato.isp.tuning.core.bean.TemplateBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.manager.StorageManager;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ModuleDataCenter {

	/**
	 * Selects the ClientHolder call in sendWriteModuleDataRequestString: TUNING goes through the
	 * last-change write call with a per-entry message check, ALL through a plain async request,
	 * and BATCHING matches neither branch, so nothing is sent for it.
	 */
	public enum SendType{
		TUNING,
		BATCHING,
		ALL
	}
	
	private List<TemplateBean> templateBeans;
	private TemplateBean currentTemplate;
	private ModuleBean currentModuleBean;
	/**
	 * Modules of the current template, in the template's module order; null until clear,
	 * changeToTemplate or importFromExportedSetting sets it.
	 */
	private List<ModuleBean> templateSupportModuleBeans;
	private List<SensorBean> allSensorBeans;
	/**
	 * Maps the category of a template module's first param to that module, so response entries,
	 * which each carry a category, can find the bean to update; clear does not reset it.
	 */
	private Map<String, ModuleBean> templateModuleBeanMap; 
	private static ModuleDataCenter moduleDataCenter;
	private StorageManager storageManager;

	/**
	 * Data-URL header stripped from each Base64 frame; captureRequest sets it from pathType on
	 * every call, so its value only matters during a capture.
	 */
	private static String BASE64_PREFIX = "";
	
	//auto manual mode
	private Map<String, String> aMMap;
	
	/**
	 * File names planned by captureRequest for one capture, one per frame, read back by frame
	 * index and emptied before that method returns.
	 */
	private List<String> currentFileNames;

	// internal modules appended to every template
	String[] internalModuleNames = {"Register", "Sensor", "Setting", "Input", "Output", "Tile"};
	
	/**
	 * Creates the singleton with a StorageManager on first use and returns the existing instance
	 * afterwards.
	 */
	public static ModuleDataCenter getInstance(){
		if (moduleDataCenter == null){
			moduleDataCenter = new ModuleDataCenter(true);
		}

		return moduleDataCenter;
	}
	
	/**
	 * Whichever getInstance overload runs first decides whether the singleton has a
	 * StorageManager; the flag passed on later calls is ignored.
	 */
	public static ModuleDataCenter getInstance(boolean needStorageManager){
		if (moduleDataCenter == null){
			moduleDataCenter = new ModuleDataCenter(needStorageManager);
		}		
		
		return moduleDataCenter;
	}
	
	
	/**
	 * Templates are read from the bundle through storageManager, so they and the workspace's
	 * sensors are loaded only with a StorageManager (the command-line demo has neither).
	 */
	public ModuleDataCenter(boolean needStorageManager){
		if (needStorageManager)
			storageManager = new StorageManager();
		else
			storageManager = null;

		if (needStorageManager) {
			initTemplates();
			loadAllSensorBeansFromWorkspace();
		}
	}
	
	private void initTemplates(){
		String templateJsonString = storageManager.readBundleFile("/data/templates_ISP8000_V2201.json");
		assert !StrUtil.isEmpty(templateJsonString);
		templateBeans = JSONUtil.toList(templateJsonString, TemplateBean.class);
		// Every template gets the internal module names appended, so changeToTemplate also looks
		// them up in isp_modules.json and getAllTemplateModuleBeansString includes them.
		templateBeans.forEach(e -> {
			for (int i=0; i< internalModuleNames.length;i++) {
				e.getModules().add(internalModuleNames[i]);
			}
		});
	}
	
	/**
	 * Reads a toggle param by a "module,key" path, e.g. "Awb,show3AControl" gives module Awb and
	 * key show3AControl. The module must be in templateSupportModuleBeans, because Optional.get
	 * throws NoSuchElementException otherwise; groups are searched in order and the first matching
	 * key wins.
	 */
	public Boolean getControlValue(String path) {
		//eg: path == Awb,show3AControl
		String[] pathComponents = path.split(",");
		assert pathComponents.length == 2;
		String moduleName = pathComponents[0];
		String keyName = pathComponents[1];
		
		assert templateSupportModuleBeans != null;
		
		ModuleBean moduleBean = templateSupportModuleBeans.stream()
		   .filter(e -> moduleName.equals(e.getModuleName()))
		   .findFirst().get();
		
		Iterator<ParamGroupBean> intr = moduleBean.getParamGroups().iterator();
		while (intr.hasNext()) {
			ParamGroupBean paramGroupBean = intr.next();
			Optional<ParamBean> result = paramGroupBean.getParams().stream()
					.filter(e -> keyName.equals(e.getKey()))
					.findFirst();
			if (result.isPresent()) {
				ParamBean paramBean = result.get();
				assert "toggle".equals(paramBean.getType());
				assert paramBean.getValue().getValue() instanceof Boolean;
				
				return (Boolean)(paramBean.getValue().getValue());
			}
		}
		// Java asserts run only when enabled, so with them off a key found in no group falls
		// through to false.
		assert false;
		return false;
	}
	
	/**
	 * Drops the chosen template, module and auto/manual map; templateBeans, allSensorBeans and
	 * templateModuleBeanMap keep their values, so response updates still resolve against the
	 * previous template's beans until another template is chosen.
	 */
	public void clear(){
		currentTemplate = null;
		currentModuleBean = null;
		templateSupportModuleBeans = new ArrayList<ModuleBean>();
		aMMap = new HashMap<String, String>();
	}

	public List<TemplateBean> getTemplateBeans() {
		return templateBeans;
	}

	/**
	 * Empty string, not null, when no template is chosen.
	 */
	public String getCurrentTemplateName() {
		return currentTemplate == null ? "" : currentTemplate.getTemplateName();
	}
	
	public TemplateBean getCurrentTemplate(){
		return currentTemplate;
	}

	/**
	 * Names are compared exactly; null when no template has that name.
	 */
	public TemplateBean getTemplateWithName(String templateName){
		assert !StrUtil.isEmpty(templateName);
		
		TemplateBean templateBean = templateBeans.stream()
			.filter(e -> {
					return templateName.equals(e.getTemplateName());
				})
			.findFirst().orElse(null);

		return templateBean;
	}
	
	public void changeCurrentModule(ModuleBean moduleBean){
		currentModuleBean = moduleBean;
	}
	
	public ModuleBean getCurrentModuleBean() {
		return currentModuleBean;
	}
	
	public List<ModuleBean> getCurrentTemplateModuleBeans() {
		return templateSupportModuleBeans;
	}
	
	public List<SensorBean> getAllSensorBeans() {
		return allSensorBeans;
	}
	

	/**
	 * A cloned module's params are shared with other modules (see processCloneParam), so they are
	 * read one by one with blocking requests, each answer applied through the category map and
	 * followed by a UI refresh. Other modules go out as one async request whose answer is applied
	 * in the callback. Exceptions from updateModuleDataWithJsonString propagate on the cloned path
	 * but are only logged on the async one.
	 */
	public void readModuleData(ModuleBean moduleBean) throws Exception {
		if(moduleBean.isParamCloned()) {
			for(ParamGroupBean paramGroupBean:moduleBean.getParamGroups()) {
				for(ParamBean paramBean:paramGroupBean.getParams()) {
					/*modeSwitch list for aemanual*/
					if (paramBean.getKey().equals("modeSwitch")){
						// modeSwitch is created locally by addManualAutoMode, so it is never read
						// from or written to the device.
						continue;
					}					
					
					String response = readParamBean(paramBean);
					if(response!=null) {
						updateModuleDataWithJsonString(response);
						EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
					}else {
						ConsoleLogger.printErrorMsg("ReadModuleData Failed");
					}
				}
			}
			return;
		}else {
			String requestString = generateModuleRequestJsonString(moduleBean, false);
			// A module with no enabled params yields a null request, and nothing is sent.
			if (requestString == null)
				return;
			ClientHolder.getInstance().sendAsyncRequest(requestString, new ClientHolder.ResponseListener() {
				@Override
				public void success(String response) {
					// An empty answer leaves the beans unchanged and skips the refresh event.
					if (response.length() == 0) {
						ConsoleLogger.printWarningMsg("Warning: Empty Response!");
						return;
					}
					try {
						updateModuleDataWithJsonString(response);
					} catch (Exception e) {
						ConsoleLogger.printErrorMsg("ReadModuleData Failed: {" + e.getMessage() + "}");
					}
					// The refresh fires even when applying the answer threw, so entries applied
					// before the failing one still show.
					EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
				}
				
				@Override
				public void failed(String response) {
					ConsoleLogger.printErrorMsg("ReadModuleData Failed: " + response);
				}
			});
		}
	}
	
	/**
	 * Blocking variant that looks response keys up only within the given module rather than
	 * through the category map; it copies value.current only, leaves options as they are and
	 * prints unknown keys instead of throwing.
	 */
	public void readSensorModuleData(ModuleBean moduleBean){
		
		String requestString = this.generateModuleRequestJsonString(moduleBean, false);
		
		String response = ClientHolder.getInstance().sendSyncRequest(requestString);
		JSONArray jsonArray = JSONUtil.parseArray(response);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject paramObj = jsonArray.getJSONObject(i);
			String key = paramObj.getStr("key");
			
			assert moduleBean != null;
			ParamBean paramBean = moduleBean.findParamBeanByKey(key);
			if (paramBean != null){
				JSONObject valueObj = paramObj.getJSONObject("value"); 
				Object curValue = valueObj.get("current");
				paramBean.getValue().setCurrentValue(curValue);
			}else{
				System.out.println("readModuleData unkown key: " + key);
			}
		}
	}
	
	/**
	 * Expects a JSON array of entries shaped like
	 * {"category":c,"key":k,"value":{"current":v,"options":[...]}}; the category selects the
	 * module in templateModuleBeanMap and the key selects its param. Entries are applied in order
	 * and the first bad one throws, leaving earlier params already updated; a missing value or
	 * current throws with the entry's message text, and an unknown key throws as well.
	 */
	public void updateModuleDataWithJsonString(String jsonStr) throws Exception{
		JSONArray jsonAr = JSONUtil.parseArray(jsonStr);

		for (int i = 0; i < jsonAr.size(); i++) {
			JSONObject paramObj = jsonAr.getJSONObject(i);
			String key = paramObj.getStr("key");
			String category = paramObj.getStr("category");
			
			// The map comes from changeToTemplate or importFromExportedSetting; a category not in
			// it gives null here.
			ModuleBean moduleBean = templateModuleBeanMap.get(category);
			assert moduleBean != null;
			
			ParamBean paramBean = moduleBean.findParamBeanByKey(key);
			if (paramBean != null){
				JSONObject valueObj = paramObj.getJSONObject("value");
				if (valueObj == null){
					String message = (String)paramObj.get("message");
					throw new Exception(key + " : " + message);
				}
				Object curValue = valueObj.get("current");
				if (curValue == null){
					String message = (String)paramObj.get("message");
					throw new Exception(key + " : " + message);
				}
				paramBean.getValue().setCurrentValue(curValue);
				
				Object options = valueObj.get("options");
				// Options are replaced only when the entry has them, so an answer without options
				// keeps the earlier list.
				if (options != null){
					JSONArray optionsArray = (JSONArray)options;
					List<String> optionsList = new ArrayList<String>();
					for (int j=0 ;j<optionsArray.size();j++){
						optionsList.add(optionsArray.getStr(j));
					}
					paramBean.getValue().setOptions(optionsList);
				}
			}else{
				throw new Exception("Message: unkown key: " + key);
			}						
		}
	}
	
	//read all module data
	public void readAllModuleData(List<ModuleBean> moduleBeans) throws Exception{
		// Cloned modules block here per param, but other modules return at once and their answers
		// arrive later, so the loop does not wait for all data.
		for (ModuleBean moduleBean : moduleBeans) {
			readModuleData(moduleBean);
		}
	}
	
	//write module data
	public void writeModuleData(ModuleBean moduleBean, List<BatchParamBean> batchParamBeans, Map<String, String> map) throws Exception{
		// With no batch params the module is sent as a TUNING write.
		if (batchParamBeans == null || batchParamBeans.size() == 0){
			try {
				sendWriteModuleDataRequest(moduleBean, SendType.TUNING);
			} catch (Exception e) {
				throw e;
			}
						  
		}   
	}
	
	//write all module data
	public void writeAllModuleData(List<ModuleBean> moduleBeans) throws Exception{
		// Every module is tried even after one fails; failed names are gathered and thrown
		// together, e.g. a message of "[Awb, Gamma]" from List.toString. Only exceptions raised
		// while building or queuing a request are caught here, because the answers arrive
		// asynchronously.
		List<String> errorModuleName = new ArrayList<String>();
		for (ModuleBean moduleBean : moduleBeans) {
			try {
				sendWriteModuleDataRequest(moduleBean, SendType.ALL);
			} catch (Exception e) {
				errorModuleName.add(moduleBean.getModuleName());
			}
		}
		if (errorModuleName.size() > 0 )
			throw new Exception(errorModuleName.toString());
	}

	/**
	 * Builds a capture file name from a format label. For example, "YUV422 Semi-Planar" at
	 * 1920x1080 with 10 output bits and format mode M gives YUV_1920x1080_10bits_422sp_M_ plus a
	 * 17-digit yyyyMMddHHmmssSSS stamp and .yuv. Raw names carry the label's bit depth and the
	 * Bayer pattern, align-mode labels give the same names as the plain ones, and RGB names omit
	 * bits and format mode; an unknown label logs a warning and returns null.
	 */
	private String getFileNameWithType(String type, String bayerPattern, int width, int height, String formatMode, int outputBits, Date date){
		String filename = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
		String resoluation = width + "x" + height;
		switch (type) {
		case "YUV444 Planer":
			filename = "YUV_"+resoluation + "_" + outputBits + "bits_444p_" + formatMode + "_" + dateFormat.format(date) + ".yuv";
			break;
		case "YUV444 Interleaved":
			filename = "YUV_" + resoluation + "_" + outputBits + "bits_444i_" + formatMode + "_" + dateFormat.format(date) + ".yuv";
			break;
		case "YUV420 Semi-Planar":
			filename = "YUV_" + resoluation + "_" + outputBits + "bits_420sp_" + formatMode + "_" + dateFormat.format(date) + ".yuv";
			break;
		case "YUV422 Interleaved":
			filename = "YUV_" + resoluation + "_" + outputBits + "bits_422i_" + formatMode + "_" + dateFormat.format(date) + ".yuv";
			break;	
		case "YUV (*.yuv)": // the batch tuning type; its jpg conversion reads YUV422 Semi-Planar
		case "YUV422 Semi-Planar":
			filename = "YUV_" + resoluation + "_" + outputBits + "bits_422sp_" + formatMode + "_" + dateFormat.format(date) + ".yuv";
			break;
			
		case "Raw 16bit":
			filename = "RAW_" + resoluation + "_16bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 14bit":
			filename = "RAW_" + resoluation + "_14bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 12bit":
			filename = "RAW_" + resoluation + "_12bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 10bit":
			filename = "RAW_" + resoluation + "_10bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 8bit":
			filename = "RAW_" + resoluation + "_8bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 14bit in align mode 0":
			filename = "RAW_" + resoluation + "_14bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 14bit in align mode 1":
			filename = "RAW_" + resoluation + "_14bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 12bit in align mode 0":
			filename = "RAW_" + resoluation + "_12bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 12bit in align mode 1":
			filename = "RAW_" + resoluation + "_12bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;	
		case "Raw 10bit in align mode 0":
			filename = "RAW_" + resoluation + "_10bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "Raw 10bit in align mode 1":
			filename = "RAW_" + resoluation + "_10bits_" + bayerPattern + "_" + formatMode + "_" + dateFormat.format(date) + ".raw";
			break;
		case "RGB888 Planar":
			filename = "RGB888P_" + bayerPattern + "_" + resoluation + "_" + dateFormat.format(date) + ".raw";
			break;
		case "RGB888 Raster Scan":
			filename = "RGB888RS_" + bayerPattern + "_" + resoluation + "_" + dateFormat.format(date) + ".raw";
			break;
		case "RGB (*.ppm)": // the batch tuning type; the device's RGB888 Raster Scan frame as a binary PPM
			filename = "RGB888RS_" + bayerPattern + "_" + resoluation + "_" + dateFormat.format(date) + ".ppm";
			break;
		default:
			ConsoleLogger.printWarningMsg("Not support format: " + type);
			return null;
		}
		return filename;
	}
	
	/**
	 * Captures in three blocking steps: send setParams with their values and stop on any entry
	 * carrying a message, then query queryParams, expecting the first entry to be "images" whose
	 * value.current is an array of Base64 frames. Returns the planned per-frame paths, with null
	 * where a frame was missing, or null when naming, either request or the response check fails.
	 * With isOutputAsOneFile all frames are appended into one file instead.
	 */
	public List<String> captureRequest(boolean isOutputAsOneFile, String path, String type, String pathType, 
			String bayerPattern, int width, int height, String formatMode, int outputBits, 
			int snapNum, List<ParamBean> setParams, List<ParamBean> queryParams) throws Exception{
		
		List<String> imageStr = new ArrayList<String>();
		// A fresh list each call, filled by the naming loop and read by both write loops through
		// the frame index.
		currentFileNames = new ArrayList<String>();
		
		
		Date date = new Date();
			for (int i =0 ;i < snapNum;i++){
			// The offset accumulates on the same Date, so with four snaps the stamps fall 0, 1, 3
			// and 6 seconds after the start, and the names differ.
			date.setTime(date.getTime() + i * 1000);
			String filename = this.getFileNameWithType(type, bayerPattern, width, height, formatMode, outputBits, date);
			// An unsupported type ends the capture before any request reaches the device.
			if (filename == null)
				return null;
			
			currentFileNames.add(filename);
			imageStr.add(path  + File.separator + filename);
		}		
		
		String setRequestString = generateModuleRequestJsonString(setParams, true);
		String responseString = ClientHolder.getInstance().sendSyncRequest(setRequestString);
		if (StrUtil.isEmpty(responseString))
			return null;
		
		// Any entry with a non-empty message aborts the capture before the image query is sent.
		JSONArray jsonAr = JSONUtil.parseArray(responseString);
		for (int i = 0; i < jsonAr.size(); i++) {
			JSONObject paramObj = jsonAr.getJSONObject(i);
			String key = paramObj.getStr("key");
			String message = paramObj.getStr("message");
			if (!StrUtil.isEmpty(message)){
				ConsoleLogger.printErrorMsg("Cpature Failed: {" + key + " : " + message + "}");
				return null;
			}			
		}						
		
		String queryImageRequestString = generateModuleRequestJsonString(queryParams, false);
		// The image query passes 150000 as the timeout argument, unlike the set request above,
		// which uses the one-argument call.
		responseString = ClientHolder.getInstance().sendSyncRequest(queryImageRequestString, 150000);
		if (StrUtil.isEmpty(responseString))
			return null;
		
		JSONArray arrayJson = new JSONArray(responseString);
		assert arrayJson != null;

		JSONObject responseJson = new JSONObject(arrayJson.getStr(0));
		String key = responseJson.getStr("key");
		String message = responseJson.getStr("message");
		if (!StrUtil.isEmpty(message)){
			ConsoleLogger.printErrorMsg("Cpature Failed: {" + key+ " : " + message + "}");
			return null;
		}					
		assert key.equals("images");
		
		responseJson = responseJson.getJSONObject("value");
		assert responseJson != null;
		
		JSONArray imageArrayJson = responseJson.getJSONArray("current");
		if (imageArrayJson == null){
			ConsoleLogger.printErrorMsg("Capture Failed: no images found.");
			return null;
		}
		// Raw captures strip the data:image/raw;base64, header and all other types strip
		// data:image/yuv;base64, before decoding.
		if (pathType.equals("Raw"))
			BASE64_PREFIX = "data:image/raw;base64,";
		else
			BASE64_PREFIX = "data:image/yuv;base64,";
			
		
		//generate video 
		if (isOutputAsOneFile) {
			FileOutputStream out = null;
			IPath localFile = new Path(path);
			// The single file takes the first frame's name with _video_ and the snap count
			// inserted before the first dot, e.g. three snaps turn ..._M_stamp.raw into
			// ..._M_stamp_video_3.raw.
			StringBuffer videoName = new StringBuffer(currentFileNames.get(0));
			int index = videoName.indexOf(".");
			videoName.insert(index, "_video_" + snapNum);
			localFile = localFile.append(videoName.toString());
			out = new FileOutputStream(localFile.toOSString());
			// Frames are appended in order; the returned list still holds the per-frame paths, not
			// this file's path.
			for (int i = 0; i < snapNum; i++) {
				String base64Str = imageArrayJson.getStr(i);
				if (base64Str == null) {
					// A missing frame turns its entry in the returned list to null.
					imageStr.set(i, null);
				} else {
					base64Str = base64Str.replaceFirst(BASE64_PREFIX, "");
					
					Base64.Decoder decoder = Base64.getDecoder();
					byte[] imageData =  decoder.decode(base64Str);
					out.write(imageData);
				}
			}
			out.close();
			ConsoleLogger.print("Video is saving to: " + localFile.toOSString());
		} else {
			// Each frame goes to its own file; an IOException is printed and the loop goes on,
			// leaving that frame's path in the returned list.
			for (int i = 0; i < snapNum; i++) {
				String base64Str = imageArrayJson.getStr(i);
				if (base64Str == null) {
					imageStr.set(i, null);
				} else {
					base64Str = base64Str.replaceFirst(BASE64_PREFIX, "");

					FileOutputStream out = null;
					try {
						IPath localFile = new Path(path);
						localFile = localFile.append(currentFileNames.get(i));
						out = new FileOutputStream(localFile.toOSString());
						Base64.Decoder decoder = Base64.getDecoder();
						byte[] imageData = decoder.decode(base64Str);
						out.write(imageData);
						ConsoleLogger.print("Saving to: " + localFile.toOSString());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							// out stays null when the file could not be opened
							if (out != null)
								out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		}
		
		currentFileNames.clear();
		return imageStr;
	}
	
	/**
	 * Builds the request array for a whole module, skipping modeSwitch and disabled params, with
	 * current values added when isWithValue is set for writes. Returns null rather than "[]" when
	 * nothing is left, and readModuleData checks for that.
	 */
	public String generateModuleRequestJsonString(ModuleBean moduleBean, Boolean isWithValue){
		JSONArray paramObjectArray = new JSONArray();
		for(ParamGroupBean paramGroupBean:moduleBean.getParamGroups()) {
			for(ParamBean paramBean:paramGroupBean.getParams()) {
				/*modeSwitch list for aemanual*/
				if (paramBean.getKey().equals("modeSwitch")){
					continue;
				}			
				
				if (!paramBean.getIsEnabled())
					continue;
				
				paramObjectArray.add(generateSingleParamRequestJsonObject(paramBean, isWithValue));
			}
		}				
		
		if (paramObjectArray.size() == 0)
			return null;
		else
			return paramObjectArray.toString();
	}
	
	/**
	 * List form used by captureRequest: it skips only modeSwitch, ignores the enabled flag and
	 * returns "[]" for an empty list.
	 */
	public String generateModuleRequestJsonString(List<ParamBean> paramBeans, Boolean isWithValue){
		JSONArray paramObjectArray = new JSONArray();
		for(ParamBean paramBean:paramBeans) {
			/*modeSwitch list for aemanual*/
			if (paramBean.getKey().equals("modeSwitch")){
				continue;
			}			
			
			paramObjectArray.add(generateSingleParamRequestJsonObject(paramBean, isWithValue));
		}
				
		return paramObjectArray.toString();
	}
		
	/**
	 * Produces {"category":c,"key":k}, plus "value":{"current":v} when isWithValue is set and the
	 * current value is non-null; reads use the first form and writes the second.
	 */
	public JSONObject generateSingleParamRequestJsonObject(ParamBean paramBean, Boolean isWithValue) {
		JSONObject paramObject = new JSONObject();
		paramObject.set("category", paramBean.getCategory());
		paramObject.set("key", paramBean.getKey());
		if(isWithValue && paramBean.getValue().getCurrentValue() != null) {
			JSONObject valueObject = new JSONObject();
			valueObject.set("current", paramBean.getValue().getCurrentValue());
			paramObject.set("value", valueObject);
		}
		return paramObject;
	}
	
	/**
	 * Cloned modules send each enabled param as its own one-entry array, always as SendType.ALL
	 * whatever sendType says; other modules go out as one array with the given type.
	 */
	public void sendWriteModuleDataRequest(ModuleBean moduleBean, SendType sendType) {
		if(moduleBean.isParamCloned()) {
			for(ParamGroupBean paramGroupBean:moduleBean.getParamGroups()) {
				for(ParamBean paramBean:paramGroupBean.getParams()) {
					/*modeSwitch list for aemanual*/
					if (paramBean.getKey().equals("modeSwitch")){
						continue;
					}					

					if (!paramBean.getIsEnabled())
						continue;					
					
					JSONArray paramObjectArray = new JSONArray();
					paramObjectArray.add(generateSingleParamRequestJsonObject(paramBean,true));
					sendWriteModuleDataRequestString(paramObjectArray.toString(), SendType.ALL);
				}
			}
			return;
		}else {
			String requestString = this.generateModuleRequestJsonString(moduleBean, true);
			sendWriteModuleDataRequestString(requestString,sendType);
		}
	}
	
	/**
	 * Both branches return before any answer arrives, and their failed callbacks do nothing.
	 */
	public void sendWriteModuleDataRequestString(String requestString, SendType sendType){
		
		if (sendType==SendType.TUNING) {
				ClientHolder.getInstance().sendAsyncLastChangeWriteRequest(requestString, ClientHolder.SET_CONFIG_REQUEST_FAMILY, new ClientHolder.ResponseListener() {
		
					@Override
					public void success(String response) {
						System.out.println(response);
						// Each answer entry with a non-empty message is logged; the write answer
						// does not change the beans.
						JSONArray jsonAr = JSONUtil.parseArray(response);
						for (int i = 0; i < jsonAr.size(); i++) {
							JSONObject paramObj = jsonAr.getJSONObject(i);
							String key = paramObj.getStr("key");
							String message = paramObj.getStr("message");
							if (!StrUtil.isEmpty(message)){
								ConsoleLogger.printErrorMsg("WriteModuleData Failed: {" + key+ " : " + message + "}");
							}								
						}						
					}
		
					@Override
					public void failed(String response) {
					}
				});
		}else if (sendType==SendType.ALL) {
				ClientHolder.getInstance().sendAsyncRequest(requestString, new ClientHolder.ResponseListener() {
					@Override
					public void success(String response) {
						System.out.println(response);
					}
		
					@Override
					public void failed(String response) {
					}
				});
		}

	}

	/**
	 * Serialises the current template as
	 * {"version":"1.0.0","templateName":...,"templateModules":[...]}, the layout
	 * importFromExportedSetting reads back, or returns null when no template is chosen. Module
	 * beans are written as they stand, including any modeSwitch params inserted by
	 * addManualAutoMode.
	 */
	public String getExportingSetting(int indent) {
		
		assert indent <= 4;
		
		assert templateSupportModuleBeans != null;
		
		if(currentTemplate == null)
			return null;
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.set("version", "1.0.0");
		jsonObject.set("templateName", currentTemplate.getTemplateName());
		jsonObject.set("templateModules", this.getCurrentTemplateModuleBeans());
		
		return jsonObject.toJSONString(indent);
	}

	/**
	 * Rebuilds the module list from isp_modules.json in the workspace root on every call, so beans
	 * edited under the previous template are replaced by fresh ones, and template module names
	 * absent from that file are skipped. Each module is keyed by its first param's category, so
	 * every listed module needs a first group with at least one param. processCloneParam runs last
	 * because it resolves clones through that map.
	 */
	public void changeToTemplate(TemplateBean templateBean) {
		currentTemplate = templateBean;
		templateSupportModuleBeans = new ArrayList<ModuleBean>();
		templateModuleBeanMap = new HashMap<String, ModuleBean>();
		List<ModuleBean> allModuleBeans = loadAllModuleBeansFromWorkspace();
		for (String moduleName : templateBean.getModules()) {

			Optional<ModuleBean> result = allModuleBeans.stream()
					.filter(e -> e.getModuleName().equals(moduleName))
					.findAny();
			if (result.isPresent()){
				ModuleBean moduleBean = result.get();
				templateSupportModuleBeans.add(moduleBean);
				String category;
				category = moduleBean.getParamGroups().get(0).getParams().get(0).getCategory();
				templateModuleBeanMap.put(category, moduleBean);
			}
		}
	
		processCloneParam();

	}

	/**
	 * The workspace file is read again on each call, so changes to it show up on the next template
	 * change.
	 */
	private List<ModuleBean> loadAllModuleBeansFromWorkspace() {
		IPath jsonPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		String jsonFilePath = jsonPath.toString() + "/isp_modules.json";
		assert FileUtil.exist(jsonFilePath);
		String fileContent = FileUtil.readString(jsonFilePath, Charset.forName("UTF-8"));
		return JSONUtil.toList(fileContent, ModuleBean.class);
	}

	/**
	 * A missing isp_sensor.json leaves allSensorBeans as it was, which is null on a fresh
	 * instance.
	 */
	public void loadAllSensorBeansFromWorkspace() {
		IPath jsonPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		String jsonFilePath = jsonPath.toString() + "/isp_sensor.json";
		if(FileUtil.exist(jsonFilePath)) {
			String fileContent = FileUtil.readString(jsonFilePath, Charset.forName("UTF-8"));
			allSensorBeans = JSONUtil.toList(fileContent, SensorBean.class);
		}
	}
	
	/**
	 * Needs an instance built with a StorageManager; re-serialises the bundled sensor list without
	 * indentation.
	 */
	public String getAllSensorBeansString() {
		String sensorJsonString = storageManager.readBundleFile("/res/sensor.json");
		List<SensorBean> sensorBeans = JSONUtil.toList(sensorJsonString, SensorBean.class);		
		return JSONUtil.parseArray(sensorBeans).toJSONString(0);
	}
	
	
	/**
	 * Collects, across all templates, each module named in them from the bundled modules.json,
	 * every name once in first-seen order; names absent from the file are skipped.
	 */
	public String getAllTemplateModuleBeansString() {
		List<ModuleBean> allTemplateModuleBeans = new ArrayList<ModuleBean>();
		
		String moduleJsonString = storageManager.readBundleFile("/res/modules.json");
		List<ModuleBean> allModuleBeans = JSONUtil.toList(moduleJsonString, ModuleBean.class);
		
		Set<String> addedModuleNames = new HashSet<String>(); 
		
		for (TemplateBean templateBean : templateBeans) {
			for (String templateModuleName: templateBean.getModules()){
				
				if ( addedModuleNames.contains(templateModuleName) )
					continue;
				
				Optional<ModuleBean> result = allModuleBeans.stream()
						.filter(e -> templateModuleName.equals(e.getModuleName()))
						.findAny();
				if (result.isPresent()){
					ModuleBean moduleBean = result.get();
					allTemplateModuleBeans.add(moduleBean);
					addedModuleNames.add(templateModuleName);
				}
			}

		}
		
		return JSONUtil.parseArray(allTemplateModuleBeans).toJSONString(0);
	}
	
	/**
	 * Restores a getExportingSetting string: the template is matched by exact name, the module
	 * beans come from the string rather than the workspace, and the category map and clone links
	 * are rebuilt. If no name matches, the earlier template and modules stay and are mapped again,
	 * and with no earlier template the method returns at the null check.
	 */
	public void importFromExportedSetting(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		
		String templateName = jsonObject.getStr("templateName");
		
		boolean found = false;
		// find correct template
		for (TemplateBean templateBean : templateBeans) {			
			if(templateBean.getTemplateName().equals(templateName)) {
				currentTemplate = templateBean;
				templateSupportModuleBeans = JSONUtil.toList(jsonObject.getJSONArray("templateModules"), ModuleBean.class);
				found = true;
				break;
			}
			
		}
		assert found;
		assert templateSupportModuleBeans != null && templateSupportModuleBeans.size() > 0;
		if(currentTemplate == null)
			return;
		templateModuleBeanMap = new HashMap<String, ModuleBean>();
		for(ModuleBean moduleBean: templateSupportModuleBeans) {
			// Only modules whose first group holds params get a map entry, so answers for other
			// categories cannot be applied.
			if(moduleBean.getParamGroups() != null 
			   && moduleBean.getParamGroups().get(0).getParams() != null
			   &&  moduleBean.getParamGroups().get(0).getParams().size() > 0) {
				
				String category;
				
				// a leading modeSwitch param has no module category, take the next one
				if (moduleBean.getParamGroups().get(0).getParams().get(0).getKey().equals("modeSwitch")){
					category = moduleBean.getParamGroups().get(0).getParams().get(1).getCategory();
				}else
					category = moduleBean.getParamGroups().get(0).getParams().get(0).getCategory();
				
				assert StrUtil.isNotEmpty(category);
				templateModuleBeanMap.put(category, moduleBean);
			}
		}
		
		processCloneParam();
		
		ConsoleLogger.print(templateSupportModuleBeans.size() + " modules restored for [" + currentTemplate.getTemplateName() + "].");
	}

	// initialize params which has clone
	private void processCloneParam() {
		// A cloned module's params act as references: each one's category and key find the real
		// ParamBean in the module mapped for that category, and the group's list is replaced by
		// those originals, so edits through either module change the same object. References that
		// cannot be resolved are dropped, and groups left empty are removed from the module.
		List<ModuleBean> cloneModules = templateSupportModuleBeans.stream()
				.filter(m -> m.isParamCloned())
				.collect(Collectors.toList());
		cloneModules.stream()
				.forEach(m -> {
					m.getParamGroups().stream()
							.forEach(g -> {
								List<ParamBean> paramBeans = new ArrayList<ParamBean>();
								for (ParamBean paramBean : g.getParams()) {
									assert paramBean.getKey() != null;
									String cat = paramBean.getCategory();
									ModuleBean originalModuleBean = templateModuleBeanMap.get(cat);
									if (originalModuleBean == null) {
										continue;
									}
									ParamBean originalParamBean = originalModuleBean.findParamBeanByKey(paramBean.getKey());
									if (originalParamBean == null) {
										System.out.println("WARN: processCloneParam() originalParamBean not found! cat="
												+ paramBean.getCategory() + ", key=" + paramBean.getKey());
										continue;
									}
									paramBeans.add(originalParamBean);
								}
								g.setParams(paramBeans);
							});
					List<ParamGroupBean> paramGroupBeans = m.getParamGroups().stream()
							.filter(g -> g.getParams().size() > 0).collect(Collectors.toList());
					m.setParamGroups(paramGroupBeans);
				});
	}

	/**
	 * Pairs auto and manual modules by show name: "Auto Exposure" maps to "Exposure" when a module
	 * with exactly that show name exists, and to null otherwise.
	 */
	public void updateAMMap(){
		
		aMMap = new HashMap<String, String>();

		for (ModuleBean moduleBean : templateSupportModuleBeans){
			if(moduleBean.getShowName().startsWith("Auto")){
				aMMap.put(moduleBean.getShowName(), null);
			}
		}
		
		// put only replaces values of keys already present, which is not a structural change to
		// the HashMap, so iterating keySet while doing it is allowed.
		for(String autoName:aMMap.keySet()){
			String manualName = autoName.substring(autoName.indexOf(" ") + 1,autoName.length());
			for(ModuleBean moduleBean:templateSupportModuleBeans){
				if(moduleBean.getShowName().equals(manualName)){
					aMMap.put(autoName, manualName);
					break;
				}
			}
			
		}
		
	}
	
	/**
	 * For every pair updateAMMap matched, inserts one modeSwitch option param at the front of the
	 * first group of both modules. It is the same instance in both, so a mode change through one
	 * shows in the other, and running this twice inserts a second param.
	 */
	public void addManualAutoMode(){
		String autoName;
		String manualName;
		assert aMMap!=null;
		for(String mapKey: aMMap.keySet()){
			if(aMMap.get(mapKey) != null){
				autoName = mapKey;
				manualName = mapKey.substring(mapKey.indexOf(" ") + 1,mapKey.length());
				ParamBean autoOptionBean = new ParamBean("modeSwitch","option");
				autoOptionBean.getValue().setOptions(Arrays.asList("Auto Mode", "Manual Mode"));
				autoOptionBean.getValue().setCurrentValue(1);
				getModuleBeanByShowName(autoName).getParamGroups().get(0).getParams().add(0,autoOptionBean);
				getModuleBeanByShowName(manualName).getParamGroups().get(0).getParams().add(0, autoOptionBean);
			}
		}
	}
	
	/**
	 * Matches the internal module name, unlike getModuleBeanByShowName, which matches the display
	 * name; null when no template is chosen or nothing matches.
	 */
	public ModuleBean getModuleBeanByName(String name){
		if (templateSupportModuleBeans == null)
			return null;
		
		return templateSupportModuleBeans.stream()
				.filter(e -> name.equals(e.getModuleName()))
				.findAny()
				.orElse(null);
	}
	
	public ModuleBean getModuleBeanByShowName(String name){
		if (templateSupportModuleBeans == null)
			return null;
		
        for (ModuleBean moduleBean : templateSupportModuleBeans){
 			if(moduleBean.getShowName().equals(name)){
 				return moduleBean;
 			}
 		}
        return null;
	}
		
	/**
	 * Rebuilds the map on every call, so it follows the current template's modules.
	 */
	public Map<String, String> getAutoManualMap() {
		updateAMMap();
		return aMMap;
	}
	
	/**
	 * Sends a single JSON object rather than an array, with the whole value bean under "value"
	 * when a current value exists, and returns the raw blocking answer.
	 */
	public String sendRegisterRequest(ParamBean paramBean){
		JSONObject paramObject = new JSONObject();
		paramObject.set("category", paramBean.getCategory());
		paramObject.set("key", paramBean.getKey());
		if (paramBean.getValue().getCurrentValue() != null) {
			paramObject.set("value", paramBean.getValue());
		} 			
			
		return ClientHolder.getInstance().sendSyncRequest(paramObject.toString());
	}	
	
	/**
	 * Blocking read of one param, sent as a one-entry array without a value; the raw answer is
	 * what readModuleData passes to updateModuleDataWithJsonString.
	 */
	public  String readParamBean(ParamBean paramBean){
		JSONArray paramObjectArray = new JSONArray();
		JSONObject jsonObject = this.generateSingleParamRequestJsonObject(paramBean, false);
		paramObjectArray.add(jsonObject);
		String requestString = paramObjectArray.toString();
		return ClientHolder.getInstance().sendSyncRequest(requestString);
	}
	

}
