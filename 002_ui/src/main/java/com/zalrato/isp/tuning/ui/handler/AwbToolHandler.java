/*
 * Fetches the current settings file from the connected server and opens the AWB statistics window
 * with the AWB globals and illumination arrays found in it. Once the OpenCV library loads and the
 * connection check passes, execute sends an asynchronous request and returns at once. The listener
 * later decodes the reply, stores both arrays in the fields and builds the window. The request
 * timeout depends on the server type.
 */
package com.zalrato.isp.tuning.ui.handler;

import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.view.chart.AwbStatistic;

import java.util.Base64;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * the AWB tool.
 *
 */
public class AwbToolHandler extends AbstractHandler {
    private static final String BASE64_PREFIX = "data:text/json;base64,";
    /**
     * Request timeout in milliseconds, rewritten by each execute before the request is sent.
     */
    private int timeout = 0;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            System.loadLibrary("opencv_java460");
        } catch (UnsatisfiedLinkError e) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Load Library Failed! " + e.getMessage());
            return null;
        }
        boolean isConnected = DialogSettingManager.getInstance().getIsConnected();
        if (!isConnected) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warrning", "Please Connect With Server!");
            return null;
        } else {
            cn.hutool.json.JSONObject param = new cn.hutool.json.JSONObject();
            param.set("category", "ST");
            param.set("key", "Setting");
            param.set("type", "file");
            ClientHolder cl = ClientHolder.getInstance();
            if ("UART".equals(DialogSettingManager.getInstance().getServerType())) {
                // UART gets 120 * 1000 = 120000 ms; any other server type gets 10 * 1000 = 10000
                // ms.
                timeout = 120 * 1000;
            } else {
                timeout = 10 * 1000;
            }
            cl.sendAsyncRequest(param.toString(), new ClientHolder.ResponseListener() {

                @Override
                public void success(String json) {
                    cn.hutool.json.JSONObject jsobj = new cn.hutool.json.JSONObject(json);
                    cn.hutool.json.JSONObject value = jsobj.getJSONObject("value");
                    cn.hutool.json.JSONArray cur = value.getJSONArray("current");
                    // Only the first element of value.current is read; it holds a base64 data URI
                    // of the settings JSON.
                    String calibDatas = cur.getStr(0);
                    // remove the json base64 name.
                    calibDatas = calibDatas.replaceFirst(BASE64_PREFIX, "");
                    // need operate the data. call the new windows.
                    byte[] decodeBase64 = Base64.getDecoder().decode(calibDatas);
                    // use the inner json util.hutool
                    cn.hutool.json.JSONObject settings = (cn.hutool.json.JSONObject) JSONUtil.parse(new String(decodeBase64));
                    // now we translate the tuning to UI
                    cn.hutool.json.JSONObject sensorObj = (cn.hutool.json.JSONObject) JSONUtil.parse(settings.getStr("sensor"));
                    // The decoded settings nest JSON as strings: sensor holds an object whose AWB
                    // entry holds globals and illumination, and each is parsed again from its
                    // string form.
                    cn.hutool.json.JSONObject awbDataObj = new cn.hutool.json.JSONObject(sensorObj.getStr("AWB"));
                    // The arrays are stored in fields rather than locals, so a later execute
                    // overwrites them.
                    globals = JSONUtil.parseArray(awbDataObj.getStr("globals"));
                    illumination = JSONUtil.parseArray(awbDataObj.getStr("illumination"));
                    // This check runs only when assertions are enabled in the JVM.
                    assert (globals != null && illumination != null);
                    new AwbStatistic(globals, illumination);
                }

                @Override
                public void failed(String data) {
                    // Shows the failure text passed by the client, and no window is opened.
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Failed to Export: " + data);
                }
            }, timeout);
            return null;
        }
    }
    private cn.hutool.json.JSONArray globals;
    private cn.hutool.json.JSONArray illumination;
}
