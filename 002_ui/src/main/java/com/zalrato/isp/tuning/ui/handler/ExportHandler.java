/*
 * Saves the server's current settings as a JSON file that the user picks. execute picks a timeout
 * from the server type and asks for a save path. When connected, it queues UI work that shows a
 * waiting shell and sends an asynchronous settings request. The listener decodes the base64 reply
 * and writes it to the file, or reports the failure. Both callbacks share the waiting shell and
 * close it when they finish.
 */
package com.zalrato.isp.tuning.ui.handler;

import cn.hutool.core.io.file.FileWriter;
import cn.hutool.core.util.StrUtil;

import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.nio.file.Path;
import java.nio.file.Paths;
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

/**
 * Exports the current settings to a JSON file.
 */
public class ExportHandler extends AbstractHandler {
    /**
     * This data URI header is removed from the reply before base64 decoding.
     */
    private static final String BASE64_PREFIX = "data:text/json;base64,";
    /**
     * Timeout in milliseconds, set at the start of each execute.
     */
    private int timeout = 0;

    /**
     * Shows a plain message box titled Warning in a new top-level shell.
     */
    protected void warningWindow(String innerContent) {
        Shell shell = new Shell();
        MessageBox mb = new MessageBox(shell, SWT.NONE);
        mb.setText("Warning");
        mb.setMessage(innerContent);
        mb.open();
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        if ("UART".equals(DialogSettingManager.getInstance().getServerType())) {
            // UART gets 120 * 1000 = 120000 ms; other server types get 10000 ms.
            timeout = 120 * 1000;
        } else {
            timeout = 10 * 1000;
        }
        FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
        fileDialog.setFilterNames(new String [] {"TuningTool Sava data(*.json)", "All Files(*.*)"});
        fileDialog.setFilterExtensions(new String [] {"*.json", "*.*", });
        fileDialog.setFilterPath(System.getProperty("user.dir"));
        // The suggested name joins the current template name, an underscore, the current epoch
        // milliseconds and .json, so a template named base gives base_<millis>.json.
        fileDialog.setFileName(ModuleDataCenter.getInstance().getCurrentTemplateName() + "_" + System.currentTimeMillis() + ".json");
        fileDialog.setText("Save");
        // Null when the user cancels, in which case nothing else happens.
        String fileName = fileDialog.open();
        Display display=Display.getCurrent();
        // Created before the path check so the lambda and both callbacks can refer to it; it is
        // opened only inside the queued work.
        Shell shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        if (fileName != null) {
            boolean isConnected = DialogSettingManager.getInstance().getIsConnected();
            if (!isConnected) {
                warningWindow("Connection Failed. Must Establish Connection Firstly");
            } else {
                Path filePath = Paths.get(fileName);
                ClientHolder cl = ClientHolder.getInstance();
                // The Thread is used only as a Runnable and is never started: asyncExec runs its
                // body later on the UI thread, where SWT widgets may be touched.
                Thread thread = new Thread(() -> {
                    shell.setText("Export");
                    shell.setSize(400, 200);
                    shell.setLayout(new GridLayout(3, true));

                    Label content = new Label(shell, SWT.NONE);
                    content.setText("Waiting for Exporting......");
                    content.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 3, 1));

                    // The waiting shell is shown before the request goes out.
                    shell.open();

                    // This is the same request body the AWB tool uses to read the settings file.
                    cn.hutool.json.JSONObject param = new cn.hutool.json.JSONObject();
                    param.set("category", "ST");
                    param.set("key", "Setting");
                    param.set("type", "file");
                    cl.sendAsyncRequest(param.toString(), new ClientHolder.ResponseListener() {

                            @Override
                            public void success(String json) {
                                // A non-empty message marks a server-side failure; it is
                                // logged and reported as a failed export, which closes the
                                // waiting shell, and the file is not written.
                                String msg = new cn.hutool.json.JSONObject(json).getStr("message");
                                if (!StrUtil.isEmpty(msg)) {
                                    ConsoleLogger.printErrorMsg("Export Failed: " + msg);
                                    failed(msg);
                                    return;
                                } else {
                                    cn.hutool.json.JSONObject jsobj = new cn.hutool.json.JSONObject(json);
                                    cn.hutool.json.JSONObject value = jsobj.getJSONObject("value");
                                    cn.hutool.json.JSONArray cur = value.getJSONArray("current");
                                    // Only the first element of value.current is used.
                                    String calibDatas = cur.getStr(0);
                                    // remove the json base64 name.
                                    calibDatas = calibDatas.replaceFirst(BASE64_PREFIX, "");
                                    byte[] decodeBase64 = Base64.getDecoder().decode(calibDatas);
                                    // FileWriter here is hutool's; it is built from the path
                                    // string and writes the decoded text to the chosen file.
                                    FileWriter fileWriter = new FileWriter(filePath.toString());
                                    fileWriter.write(new String(decodeBase64));
                                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Export data to " + fileName + " success!");
                                    // Closing the shell disposes it, so a later failed call finds
                                    // it disposed and shows nothing.
                                    shell.close();
                                    return;
                                }
                            }

                            @Override
                            public void failed(String json) {
                                // Skipped once the shell is disposed, for example after a success
                                // has already closed it.
                                if (!shell.isDisposed()) {
                                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Export data to " + fileName + " failed: " + json);
                                    shell.close();
                                }
                            }
                        }, timeout
                    );
                });
                Display.getCurrent().asyncExec(thread);
            }
        }
        return null;
    }
}
