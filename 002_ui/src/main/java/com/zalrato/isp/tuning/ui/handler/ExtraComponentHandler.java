/*
 * Builds a pop-up menu of extra tools each time the command runs, and shows it at once; each item
 * does its work only when chosen. The JSON/XML item opens an edit dialog and the calibration item
 * starts an external program. The AWB and AE items first load the native OpenCV library and
 * require a live connection from DialogSettingManager. The AWB item also fetches a settings file
 * through ClientHolder and hands its AWB tables to AwbStatistic.
 */
package com.zalrato.isp.tuning.ui.handler;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.view.chart.AeStatistic;
import com.zalrato.isp.tuning.ui.view.chart.AwbStatistic;
import com.zalrato.isp.tuning.ui.view.dialog.JsonXmlEditDialog;

import java.io.IOException;
import java.util.Base64;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class ExtraComponentHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The pop-up menu needs a parent shell; this one only owns the menu and is never opened.
		Shell shell = new Shell();
        shell.setLayout(new RowLayout());
        Menu menu = new Menu(shell, SWT.POP_UP);

        MenuItem editItem = new MenuItem(menu, SWT.PUSH);
        editItem.setText("Json/Xml Edit");
        editItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
        		// A fresh modal shell parented on the active window hosts the dialog, so other
        		// windows of the application are blocked until it closes.
        		Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        		JsonXmlEditDialog jsonEditDialog = new JsonXmlEditDialog(shell);
        		jsonEditDialog.open();
            }
        });
        
        MenuItem calibrationItem = new MenuItem(menu, SWT.PUSH);
        calibrationItem.setText("Calibration Tool");
        calibrationItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	try {
            		// The path is relative, so it resolves against the process working directory;
            		// if launching fails the IOException is only printed and the user sees
            		// nothing.
            		Runtime.getRuntime().exec("../cmdtools/extra/calibration/CalibrationToolSuite.exe");
            	} catch (IOException e1) {
            		e1.printStackTrace();
            	}
            }
        });
        
        MenuItem awbItem = new MenuItem(menu, SWT.PUSH);
        awbItem.setText("AWB Tool");
        awbItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	try {
            		// Loading fails with UnsatisfiedLinkError when the library is not on
            		// java.library.path; that is caught so the user gets an error dialog and
            		// nothing else runs.
            		System.loadLibrary("opencv_java460");
            	} catch (UnsatisfiedLinkError error) {
            		MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Load Library Failed! " + error.getMessage());
            		return;
            	}
            	// Both chart tools need the server, so without a connection the item stops after a
            	// notice.
            	if (!DialogSettingManager.getInstance().getIsConnected()) {
            		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warrning", "Please Connect With Server!");
    				return;
    			}
            	String BASE64_PREFIX = "data:text/json;base64,";
            	int timeout = 0;
        		// A UART link gets 2 × 60 × 1000 = 120000 as the request timeout, any other server
        		// type gets 10 × 1000 = 10000.
        		if ("UART".equals(DialogSettingManager.getInstance().getServerType())) {
        			timeout = 2 * 60 * 1000;
        		} else {
        			timeout = 10 * 1000;
        		}
            	// Unlike an import, the request carries no value; the reply is expected to hold
            	// the file in value.current.
            	JSONObject paramObject = new JSONObject();
				paramObject.set("category", "ST");
				paramObject.set("key", "Setting");
				paramObject.set("type", "file");
				ClientHolder.getInstance().sendAsyncRequest(paramObject.toString(), new ClientHolder.ResponseListener() {
    				@Override
                    public void success(String response) {
    					JSONObject responseJson = new JSONObject(response);
    					JSONObject valueJson = responseJson.getJSONObject("value");
    					JSONArray arrayJson = valueJson.getJSONArray("current");
    					// Only the first element of value.current is used; it is a data URL, so
    					// "data:text/json;base64,AAAA" leaves "AAAA" once the prefix is removed.
    					String base64Str = arrayJson.getStr(0);
    					base64Str = base64Str.replaceFirst(BASE64_PREFIX, "");
    					byte[] decode = Base64.getDecoder().decode(base64Str);
    					// The decoded bytes use the platform default charset, and sensor and AWB
    					// are each read as text and parsed again, so each level must itself be
    					// valid JSON.
    					JSONObject jsonObj = (JSONObject) JSONUtil.parse(new String(decode));
    					JSONObject sensorObj = (JSONObject) JSONUtil.parse(jsonObj.getStr("sensor"));
    					JSONObject awbObj = new JSONObject(sensorObj.getStr("AWB"));
    					JSONArray globals = JSONUtil.parseArray(awbObj.getStr("globals"));
    					JSONArray illumination = JSONUtil.parseArray(awbObj.getStr("illumination"));
    					// Assertions run only when the JVM is started with -ea.
    					assert (globals != null && illumination != null);
    					new AwbStatistic(globals, illumination);
                    }
                    public void failed(String response) {
                    	// Called by ClientHolder when the request does not succeed; the response
                    	// text is shown to the user as is.
                    	MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Failed to Export: " + response);
                    }
                }, timeout);
            }
        });
        
        MenuItem aeItem = new MenuItem(menu, SWT.PUSH);
        aeItem.setText("AE Tool");
        aeItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	try {
            		System.loadLibrary("opencv_java460");
            	} catch (UnsatisfiedLinkError error) {
            		MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Load Library Failed! " + error.getMessage());
            		return;
            	}
            	if (!DialogSettingManager.getInstance().getIsConnected()) {
            		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warrning", "Please Connect With Server!");
    				return;
    			}
        		// Unlike the AWB tool, no data is fetched here before the AE view is built.
        		new AeStatistic();
            }
        });
        
        // Making the menu visible pops it up, and execute returns null at once without waiting for
        // a choice.
        menu.setVisible(true);
        return null;
	}
}
