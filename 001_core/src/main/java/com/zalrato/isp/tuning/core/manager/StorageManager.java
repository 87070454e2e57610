package com.zalrato.isp.tuning.core.manager;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;
import cn.hutool.setting.Setting;

import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class StorageManager {

	/**
	 * File name, relative to the project root, used by both the read and the write path.
	 */
	private static final String PROJECT_STORAGE_FILE = ".dproject";

	//
	// Read project information from project file.
	//
	// param project : the project
	//
	// return : the configuration read from project file, or null if the file
	// doesn't exist.
	//
	public String readProjectFile(IProject project) {

		assert project != null;

		String filePath = project.getFile(new Path(PROJECT_STORAGE_FILE)).getLocation().toOSString();
		// A missing file gives null, not an empty string.
		if (FileUtil.exist(filePath)) {
			FileReader fileReader = new FileReader(filePath);
			return fileReader.readString();
		}

		return null;
	}

	//
	// write project information to project file.
	//
	// param project : the project
	//
	// param content : the configuration to write to project file.
	//
	public void writeProjectFile(IProject project, String content) {

		assert project != null;

		IFile file = project.getFile(new Path(PROJECT_STORAGE_FILE));
		// A project with no local file system location is reported, and nothing is written.
		if (file == null || file.getLocation() == null) {
			ConsoleLogger.printErrorMsg("Project file doesn't exist!");
			return;
		}

		String filePath = file.getLocation().toOSString();
		FileWriter fileWriter = new FileWriter(filePath);
		fileWriter.write(content);
	}

	//
	// Read a file from this plugin's bundle.
	//
	// param path : the path of the file inside the bundle
	//
	// return the file content.
	//
	public String readBundleFile(String path) {
		// Resource paths are resolved against the bundle that holds this class.
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		URL url = bundle.getResource(path);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// toFileURL turns the bundle entry into a file URL, so the entry can be opened as an
		// ordinary file.
		try (InputStream input = FileLocator.toFileURL(url).openStream()) {
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				outputStream.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Bytes are decoded with the platform default charset.
		return outputStream.toString();
	}

	public static Setting getSettingFromConfigIniFile() {
		// Outside the workbench (no platform running) the bundle's own data/isp_config.ini is read
		// from the working directory.
		IPath iniPath = Platform.isRunning() ? ResourcesPlugin.getWorkspace().getRoot().getLocation()
				: new Path(new File("data").getAbsolutePath());
		// The ini file sits directly in the workspace root folder.
		String iniFilePath = iniPath.toString() + "/isp_config.ini";

		return new Setting(iniFilePath);
	}
}
