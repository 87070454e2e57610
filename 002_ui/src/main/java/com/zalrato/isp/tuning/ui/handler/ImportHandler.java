/*
 * Imports a saved JSON or XML settings file into the connected server. execute picks the request
 * timeout and lets the user choose a file. It then schedules work on the UI thread that shows a
 * modal waiting shell, base64-encodes the whole file into a data URL and sends it through
 * ClientHolder. The reply listener reloads the current module from ModuleDataCenter, refreshes an
 * open DetailView and closes the waiting shell, or reports the failure.
 */
package com.zalrato.isp.tuning.ui.handler;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.view.DetailView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ImportHandler extends AbstractHandler {
	
	/**
	 * These prefixes turn the base64 payload into a data URL; which one is used depends only on
	 * the chosen file name.
	 */
	private static final String BASE64_PREFIX_XML = "data:text/xml;base64,";
	private static final String BASE64_PREFIX_JSON = "data:text/json;base64,";
	
	/**
	 * Set at the start of every execute, so it matches the server type read for the current
	 * import.
	 */
	private int timeout = 0;
	
	/**
	 * Shows a plain message box on a new top-level shell; open blocks until the user dismisses it.
	 */
	protected void warningWindow(String message) {
		Shell shell = new Shell();
		MessageBox mb = new MessageBox(shell, SWT.NONE)
		;
		mb.setText("Warning");
		mb.setMessage(message);
		mb.open();
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// UART gets 120000 and any other server type gets 10000; the value is passed to
		// sendAsyncRequest below.
		if ("UART".equals(DialogSettingManager.getInstance().getServerType())) {
			timeout = 2 * 60 * 1000;
		} else {
			timeout = 10 * 1000;
		}
		
		FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		fileDialog.setFilterNames(new String[] { "TuningTool Sava data(*.json *.xml)", "All Files(*.*)" });
		fileDialog.setFilterExtensions(new String[] { "*.json;*.xml", "*.*" });
		fileDialog.setFilterPath(System.getProperty("user.dir"));
		fileDialog.setText("Open");
		final String fileName = fileDialog.open();
		// A null name means the dialog was cancelled, and nothing else happens.
		if (fileName != null) {
			if (!DialogSettingManager.getInstance().getIsConnected()) {
				warningWindow("Connection Failed. Must Establish Connection Firstly");
			} else {
				// The test looks for .xml anywhere in the path, so report.xml.bak is sent with the
				// XML prefix and data.json with the JSON one.
				boolean isXml = fileName.contains(".xml");
				Path filePath = Paths.get(fileName);
				final File file = new File(filePath.toString());
				ClientHolder cl = ClientHolder.getInstance();
				
				Display display = Display.getCurrent();
				final Shell shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
				// The Thread object is never started; asyncExec runs its body later on the UI
				// thread, which is why the body may build and open SWT widgets.
				Thread thread = new Thread(() -> {
					try {
						shell.setText("Import");
						shell.setSize(400, 200);
						shell.setLayout(new GridLayout(3, true));
						Label label = new Label(shell, SWT.NONE);
						label.setText("Waiting for Importing......");
						label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 3, 1));
						shell.open();

						// The whole file is held in memory, in an array sized from its length cast
						// to int, before it is base64 encoded.
						byte bytes[] = new byte[(int) file.length()];
						try (FileInputStream in = new FileInputStream(file)) {
							in.read(bytes);
						}
						StringBuffer encode = new StringBuffer();
						encode.append(Base64.getEncoder().encodeToString(bytes));
						
						final ArrayList<ParamBean> params = new ArrayList<>();
						ParamBean fileParamBean = new ParamBean("setting", "file");
						if (isXml) {
							fileParamBean.getValue().setCurrentValue(BASE64_PREFIX_XML + encode.toString());
						} else {
							fileParamBean.getValue().setCurrentValue(BASE64_PREFIX_JSON + encode.toString());
						}
						params.add(fileParamBean);
						
						JSONArray array = new JSONArray();
						// Only the value of the single bean built above goes into value.current,
						// giving {category: ST, key: setting, type: file, value: {current: [data
						// URL]}}.
						array.add(params.get(0).getValue().getValue());
						JSONObject paramObject = new JSONObject();
						paramObject.set("category", "ST");
						paramObject.set("key", "setting");
						paramObject.set("type", "file");
						JSONObject valueObject = new JSONObject();
						valueObject.set("current", array);
						paramObject.set("value", valueObject);
						
						cl.sendAsyncRequest(paramObject.toString(), new ClientHolder.ResponseListener() {
							@Override
							public void success(String response) {
								JSONObject responseJson = new JSONObject(response);
								// A non-empty message counts as a server-side failure. It is
								// logged and reported as a failed import, which closes the
								// waiting shell.
								String message = responseJson.getStr("message");
								if(!StrUtil.isEmpty(message)) {
									ConsoleLogger.printErrorMsg("Import Failed: " + message);
									failed(message);
									return;
								}
								
								// With no module selected there is nothing to reload, but the
								// success message still appears.
								ModuleBean currentModuleBean = ModuleDataCenter.getInstance().getCurrentModuleBean();
								if (currentModuleBean != null) {
									try {
										// A reload failure is only printed, and the import is
										// still reported as a success.
										ModuleDataCenter.getInstance().readModuleData(currentModuleBean);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The editor refresh is posted to the UI thread because
									// workbench and editor calls must run there.
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
											if (window != null) {
												IWorkbenchPage page = window.getActivePage();
												// The groups are shown again only when the active
												// editor is a DetailView.
												if (page.getActiveEditor() instanceof DetailView) {
													((DetailView) page.getActiveEditor()).showGroups(currentModuleBean);
												}
											}
										}
									});
								}
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Import data from " + fileName + " success!");
								// Closing the waiting shell disposes it, so a failure reported
								// after this point shows nothing.
								shell.close();
							}
							
							@Override
							public void failed(String response) {
								// A disposed waiting shell means the outcome was already shown, so
								// a late failure is dropped.
								if(!shell.isDisposed()) {
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Import data from " + fileName + " failed: " + response);
									shell.close();
								}
							}
						}, timeout);
					} catch (Exception e) {
						// Errors while reading the file or building the request are only printed,
						// and the waiting shell stays open.
						e.printStackTrace();
					}
				});
				Display.getCurrent().asyncExec(thread);
			}
		}

		return null;
	}

}
