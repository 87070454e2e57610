/*
 * Holds the server, capture and preference values used by the tool's dialogs as one shared
 * instance, and persists them in a JFace IDialogSettings section obtained through UIPlugin.
 * Building the instance sets defaults, lets stored settings override them, then pushes a
 * ServerConfigBean to ClientHolder. Setters change only memory; the save methods write the current
 * fields to the section, and saveServerConfig also pushes a fresh client config. The connection
 * flag is kept in memory only and is never stored. equals, hashCode and toString cover every
 * field, with arrays compared and printed by content.
 */
package com.zalrato.isp.tuning.ui.core;

import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogSettings;

public class DialogSettingManager {
	// Setting section name
	private static final String DIALOG_SETTINGS_SECTION = "com.zalrato.isp.tuning.ui";
	// ServerConfigDialog setting id
	private static final String DIALOG_SETTING_ID_SERVER_TYPE = "ServerConfigDialog.SERVER.TYPE";
	private static final String DIALOG_SETTING_ID_SERVER_HTTP_INDEX = "ServerConfigDialog.HTTP.INDEX";
	private static final String DIALOG_SETTING_ID_SERVER_HTTP_LIST = "ServerConfigDialog.HTTP.LIST";
	private static final String DIALOG_SETTING_ID_SERVER_CONNECTION_TYPE = "ServerConfigDialog.CONNECTION.TYPE.LIST";
	private static final String DIALOG_SETTING_ID_SERVER_UART_NAME = "ServerConfigDialog.UART.NAME";
	/**
	 * Stored through the int overload of put and read back as a string, so restore parses it with
	 * Integer.parseInt.
	 */
	private static final String DIALOG_SETTING_ID_SERVER_UART_BAUDRATE = "ServerConfigDialog.UART.BAUDRATE";
	// CaptureDialog setting id
	private static final String DIALOG_SETTING_ID_CAPTURE_SAVE_PATH = "CaptureDialog.SAVE.PATH";
	// PreferencesDialog setting id
	private static final String DIALOG_SETTING_ID_PREFERENCES_DB_PATH = "PreferencesDialog.DB.PATH";
	private static final String DIALOG_SETTING_ID_PREFERENCES_IS_AUTO_READ = "PreferencesDialog.IS.AUTOREAD";
	private static final String DIALOG_SETTING_ID_PREFERENCES_IS_AUTO_WRITE = "PreferencesDialog.IS.AUTOWRITE";
	//// Server config filed data ////
	// Server type
	private String serverType = "HTTP";
	// Server http list
	private String[] httpList;
	// Connection type list
	private String[] connectionTypeList;
	// Http selected index
	private int httpIndex = 0;
	// Uart name
	private String uartName;
	////// Capture filed data ////
	// File save address
	private String captureSavePath;
	////// Preferences filed data ////
	// DB file path
	private String dbPath;
	// Whether auto read data
	private Boolean isAutoRead;
	// Whether auto write data
	private Boolean isAutoWrite;
	/**
	 * Server connection status
	 */
	private Boolean isConnected;
	//// UART
	private int baudRate;
	// Singleton
	private static DialogSettingManager dialogSettingManager;

	/**
	 * The first call builds the instance, which reads stored settings and updates ClientHolder, so
	 * UIPlugin must already be available by then; later calls return that same object.
	 */
	public static DialogSettingManager getInstance() {
		if (dialogSettingManager == null) {
			dialogSettingManager = new DialogSettingManager();
		}

		return dialogSettingManager;
	}

	/**
	 * Default constructor
	 */
	private DialogSettingManager() {
		// Defaults are set before restoring so that each stored key replaces a value only when
		// present.
		httpList = new String[] { "192.168.0.1:8080" };
		connectionTypeList = new String[] { "HTTP" };
		uartName = "COM1";
		baudRate = 115200;
		isAutoRead = true;
		isAutoWrite = false;
		// Restore must run before setClientHolder so the config pushed to ClientHolder reflects
		// stored values rather than the defaults.
		this.restoreDialogSettings();
		this.setClientHolder();
		// Connection state is not persisted and starts false on every run.
		isConnected = false;
	}

	private void restoreDialogSettings() {
		IDialogSettings setting = this.getDialogSettings();

		if (setting != null) {
			String value = setting.get(DIALOG_SETTING_ID_SERVER_TYPE);

			if (value != null) {
				this.serverType = value;
			}

			value = setting.get(DIALOG_SETTING_ID_SERVER_HTTP_INDEX);

			// A missing key gives null, and parseUnsignedInt throws NumberFormatException for null
			// as well as for values such as "-1", so the index stays 0 and is never negative after
			// restore.
			try {
				this.httpIndex = Integer.parseUnsignedInt(value);
			} catch (NumberFormatException e) {
				// Keep the default index
			}

			value = setting.get(DIALOG_SETTING_ID_SERVER_UART_NAME);

			if (value != null) {
				this.uartName = value;
			}

			String[] values = setting.getArray(DIALOG_SETTING_ID_SERVER_HTTP_LIST);

			// A missing or empty stored array keeps the one-entry default, so restore never leaves
			// the list empty.
			if (values != null && values.length > 0) {
				this.setHttpList(values);
			}

			values = setting.getArray(DIALOG_SETTING_ID_SERVER_CONNECTION_TYPE);

			if (values != null && values.length > 0) {
				this.setConnectionTypeList(values);
			}

			value = setting.get(DIALOG_SETTING_ID_CAPTURE_SAVE_PATH);

			if (value != null) {
				this.captureSavePath = value;
			}

			value = setting.get(DIALOG_SETTING_ID_PREFERENCES_DB_PATH);

			if (value != null) {
				this.dbPath = value;
			}

			value = setting.get(DIALOG_SETTING_ID_PREFERENCES_IS_AUTO_READ);

			if (value != null) {
				// parseBoolean yields true only for "true" in any letter case; any other stored
				// text gives false.
				this.isAutoRead = Boolean.parseBoolean(value);
			}

			value = setting.get(DIALOG_SETTING_ID_PREFERENCES_IS_AUTO_WRITE);

			if (value != null) {
				this.isAutoWrite = Boolean.parseBoolean(value);
			}

			value = setting.get(DIALOG_SETTING_ID_SERVER_UART_BAUDRATE);

			if (value != null) {
				// This parse is not caught, so a non-numeric stored baud rate throws
				// NumberFormatException out of the constructor and out of getInstance.
				this.baudRate = Integer.parseInt(value);
			}
		}
	}

	/**
	 * Save server configuration
	 */
	public void saveServerConfig() {
		// Writes whatever the setters last placed in the fields; call setServerType, setHttpList,
		// setHttpIndex and the others first.
		IDialogSettings setting = this.getDialogSettings();

		if (setting != null) {
			setting.put(DIALOG_SETTING_ID_SERVER_TYPE, this.serverType);
			setting.put(DIALOG_SETTING_ID_SERVER_HTTP_INDEX, this.httpIndex);
			setting.put(DIALOG_SETTING_ID_SERVER_HTTP_LIST, this.httpList);
			setting.put(DIALOG_SETTING_ID_SERVER_CONNECTION_TYPE, this.connectionTypeList);
			setting.put(DIALOG_SETTING_ID_SERVER_UART_NAME, this.uartName);
			setting.put(DIALOG_SETTING_ID_SERVER_UART_BAUDRATE, this.baudRate);
		}

		// Runs even when no section is available, so ClientHolder always receives the in-memory
		// values.
		this.setClientHolder();
	}

	/**
	 * Save capture configuration
	 */
	public void saveCaptureConfig() {
		IDialogSettings setting = this.getDialogSettings();

		if (setting != null) {
			// Persists the field as it stands, so setCaptureSavePath must be called first.
			setting.put(DIALOG_SETTING_ID_CAPTURE_SAVE_PATH, this.captureSavePath);
		}
	}

	/**
	 * Save preferences configuration - db path
	 */
	public void saveDdPath(String dbPath) {
		// Unlike setDbPath, this updates the field and the stored setting in one call.
		this.dbPath = dbPath;
		IDialogSettings setting = this.getDialogSettings();

		if (setting != null) {
			setting.put(DIALOG_SETTING_ID_PREFERENCES_DB_PATH, dbPath);
		}
	}

	/**
	 * Save preferences configuration - auto read
	 */
	public void saveIsAutoRead(Boolean isAutoRead) {
		this.isAutoRead = isAutoRead;
		IDialogSettings setting = this.getDialogSettings();

		if (setting != null) {
			// The field is assigned before unboxing, so a null argument is kept in memory and then
			// throws NullPointerException here.
			setting.put(DIALOG_SETTING_ID_PREFERENCES_IS_AUTO_READ, isAutoRead.booleanValue());
		}
	}

	/**
	 * Save preferences configuration - auto write
	 */
	public void saveIsAutoWrite(Boolean isAutoWrite) {
		this.isAutoWrite = isAutoWrite;
		IDialogSettings setting = this.getDialogSettings();

		if (setting != null) {
			setting.put(DIALOG_SETTING_ID_PREFERENCES_IS_AUTO_WRITE, isAutoWrite.booleanValue());
		}
	}

	/**
	 * Looks up the named section in the plugin's dialog settings and adds it when absent, so the
	 * first run gets an empty section whose keys all read as null.
	 */
	private IDialogSettings getDialogSettings() {
		// Get ui plugin
		UIPlugin plugin = UIPlugin.getInstance();
		// Get dialog setting
		IDialogSettings workbenchSettings = plugin.getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection(DIALOG_SETTINGS_SECTION);

		if (section == null) {
			section = workbenchSettings.addNewSection(DIALOG_SETTINGS_SECTION);
		}

		return section;
	}

	/**
	 * Update client config
	 */
	public void setClientHolder() {
		// Server config bean
		ServerConfigBean configBean = new ServerConfigBean();

		// The type is matched as an exact string; any value other than "UART", "HTTP" or "TCP"
		// sends a bean with no type or address set.
		if (this.serverType.equals("UART")) {
			configBean.setServerType(ServerConfigBean.ServerType.UART);
			configBean.setUartName(this.uartName);
			configBean.setBaudRate(this.baudRate);
		} else if (this.serverType.equals("HTTP")) {
			configBean.setServerType(ServerConfigBean.ServerType.HTTP);

			if (this.httpList.length > this.httpIndex) {
				String httpAddr = this.httpList[this.httpIndex];
				String[] subStrs = httpAddr.split(":");

				if (subStrs.length == 2) {
					configBean.setHttpHost(subStrs[0]);
					configBean.setHttpPort(subStrs[1]);
				}
			}
		} else if (this.serverType.equals("TCP")) {
			configBean.setServerType(ServerConfigBean.ServerType.TCP);

			// TCP uses the same address list, index and host and port setters as HTTP.
			if (this.httpList.length > this.httpIndex) {
				String httpAddr = this.httpList[this.httpIndex];
				String[] subStrs = httpAddr.split(":");

				if (subStrs.length == 2) {
					configBean.setHttpHost(subStrs[0]);
					configBean.setHttpPort(subStrs[1]);
				}
			}
		}

		// Update client holder
		ClientHolder.getInstance().updateServerConfig(configBean);
	}

	public String getServerType() {
		return serverType;
	}

	/**
	 * Returns the held array itself, so changing its elements changes the manager's list without a
	 * save.
	 */
	public String[] getHttpList() {
		return httpList;
	}

	public String[] getConnectionTypeList() {
		return connectionTypeList;
	}

	public int getHttpIndex() {
		return httpIndex;
	}

	public String getUartName() {
		return uartName;
	}

	public String getCaptureSavePath() {
		return captureSavePath;
	}

	public String getDbPath() {
		return dbPath;
	}

	public Boolean getIsAutoRead() {
		return isAutoRead;
	}

	public Boolean getIsAutoWrite() {
		return isAutoWrite;
	}

	public Boolean getIsConnected() {
		return isConnected;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	/**
	 * Stores the given array reference; it is written to settings only by saveServerConfig.
	 */
	public void setHttpList(String[] httpList) {
		this.httpList = httpList;
	}

	public void setConnectionTypeList(String[] connectionTypeList) {
		this.connectionTypeList = connectionTypeList;
	}

	/**
	 * Not range-checked here; setClientHolder and saveServerConfig use the value as given.
	 */
	public void setHttpIndex(int httpIndex) {
		this.httpIndex = httpIndex;
	}

	public void setUartName(String uartName) {
		this.uartName = uartName;
	}

	public void setCaptureSavePath(String captureSavePath) {
		this.captureSavePath = captureSavePath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}

	public void setIsAutoRead(Boolean isAutoRead) {
		this.isAutoRead = isAutoRead;
	}

	public void setIsAutoWrite(Boolean isAutoWrite) {
		this.isAutoWrite = isAutoWrite;
	}

	/**
	 * Affects only memory and the equality and hash results.
	 */
	public void setIsConnected(Boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof DialogSettingManager)) return false;
		final DialogSettingManager other = (DialogSettingManager) o;
		// canEqual lets a subclass refuse equality, so both objects must accept each other for the
		// comparison to hold both ways.
		if (!other.canEqual(this)) return false;
		if (this.getHttpIndex() != other.getHttpIndex()) return false;
		if (this.getBaudRate() != other.getBaudRate()) return false;
		final Object this$isAutoRead = this.getIsAutoRead();
		final Object other$isAutoRead = other.getIsAutoRead();
		if (this$isAutoRead == null ? other$isAutoRead != null : !this$isAutoRead.equals(other$isAutoRead)) return false;
		final Object this$isAutoWrite = this.getIsAutoWrite();
		final Object other$isAutoWrite = other.getIsAutoWrite();
		if (this$isAutoWrite == null ? other$isAutoWrite != null : !this$isAutoWrite.equals(other$isAutoWrite)) return false;
		final Object this$isConnected = this.getIsConnected();
		final Object other$isConnected = other.getIsConnected();
		if (this$isConnected == null ? other$isConnected != null : !this$isConnected.equals(other$isConnected)) return false;
		final Object this$serverType = this.getServerType();
		final Object other$serverType = other.getServerType();
		if (this$serverType == null ? other$serverType != null : !this$serverType.equals(other$serverType)) return false;
		// deepEquals compares the lists element by element, so two managers holding separate
		// arrays with the same addresses count as equal.
		if (!java.util.Arrays.deepEquals(this.getHttpList(), other.getHttpList())) return false;
		if (!java.util.Arrays.deepEquals(this.getConnectionTypeList(), other.getConnectionTypeList())) return false;
		final Object this$uartName = this.getUartName();
		final Object other$uartName = other.getUartName();
		if (this$uartName == null ? other$uartName != null : !this$uartName.equals(other$uartName)) return false;
		final Object this$captureSavePath = this.getCaptureSavePath();
		final Object other$captureSavePath = other.getCaptureSavePath();
		if (this$captureSavePath == null ? other$captureSavePath != null : !this$captureSavePath.equals(other$captureSavePath)) return false;
		final Object this$dbPath = this.getDbPath();
		final Object other$dbPath = other.getDbPath();
		if (this$dbPath == null ? other$dbPath != null : !this$dbPath.equals(other$dbPath)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof DialogSettingManager;
	}

	@Override
	public int hashCode() {
		// Each field folds in as result * 59 + its hash, with 43 standing for null; from 1, index
		// 0 gives 59, then baud rate 115200 gives 59 * 59 + 115200 = 118681.
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getHttpIndex();
		result = result * PRIME + this.getBaudRate();
		final Object $isAutoRead = this.getIsAutoRead();
		result = result * PRIME + ($isAutoRead == null ? 43 : $isAutoRead.hashCode());
		final Object $isAutoWrite = this.getIsAutoWrite();
		result = result * PRIME + ($isAutoWrite == null ? 43 : $isAutoWrite.hashCode());
		final Object $isConnected = this.getIsConnected();
		result = result * PRIME + ($isConnected == null ? 43 : $isConnected.hashCode());
		final Object $serverType = this.getServerType();
		result = result * PRIME + ($serverType == null ? 43 : $serverType.hashCode());
		result = result * PRIME + java.util.Arrays.deepHashCode(this.getHttpList());
		result = result * PRIME + java.util.Arrays.deepHashCode(this.getConnectionTypeList());
		final Object $uartName = this.getUartName();
		result = result * PRIME + ($uartName == null ? 43 : $uartName.hashCode());
		final Object $captureSavePath = this.getCaptureSavePath();
		result = result * PRIME + ($captureSavePath == null ? 43 : $captureSavePath.hashCode());
		final Object $dbPath = this.getDbPath();
		result = result * PRIME + ($dbPath == null ? 43 : $dbPath.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Arrays are rendered through deepToString so their entries appear instead of array
		// identity strings.
		return "DialogSettingManager(serverType=" + this.getServerType() + ", httpList=" + java.util.Arrays.deepToString(this.getHttpList()) + ", connectionTypeList=" + java.util.Arrays.deepToString(this.getConnectionTypeList()) + ", httpIndex=" + this.getHttpIndex() + ", uartName=" + this.getUartName() + ", captureSavePath=" + this.getCaptureSavePath() + ", dbPath=" + this.getDbPath() + ", isAutoRead=" + this.getIsAutoRead() + ", isAutoWrite=" + this.getIsAutoWrite() + ", isConnected=" + this.getIsConnected() + ", baudRate=" + this.getBaudRate() + ")";
	}
}
