/*
 * Builds a parameter row whose View button captures one frame from the connected device and opens
 * it in a DrawRoiDialog for the current module and parameter. A click sends two synchronous
 * requests through ClientHolder: the first sets the snapshot count to 1, and the second asks for
 * the images. It then decodes the returned base64 frame and converts it with ImageFormatConverter,
 * using the width, height and format PreviewDialog reports. The result is wrapped as a 24-bit SWT
 * image.
 */
package com.zalrato.isp.tuning.ui.view.group;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;
import com.zalrato.isp.tuning.ui.view.dialog.DrawRoiDialog;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewDialog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RowImageTableView implements IRowView {
    /**
     * Prefix stripped from the first returned image string before base64 decoding.
     */
    private static final String BASE64_PREFIX = "data:image/yuv;base64,";
    public void show(Composite parent, ParamBean paramBean, ModuleBean currentModuleBean) {
        Composite composite;
        Label label;
        GridData labelLayout;
        Button viewBtn;
        GridData viewBtnLayout;

        composite = new Composite(parent, SWT.NONE);
        // Unlike the other row types, this layout keeps the default margins.
        composite.setLayout(new GridLayout(3, true));

        label = new Label(composite, SWT.NONE);
        labelLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1);
        label.setLayoutData(labelLayout);
        label.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        label.setText(paramBean.getShowName());

        viewBtn = new Button(composite, SWT.NONE);
        viewBtnLayout = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        viewBtn.setLayoutData(viewBtnLayout);
        viewBtn.setEnabled(currentModuleBean.getModuleEnable() && paramBean.getIsEnabled());
        viewBtn.setText("View");
        viewBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // show image from camera
                try {
                    List<ParamBean> requestParams = new ArrayList<ParamBean>();
                    ParamBean snapNumParamBean = new ParamBean("snapshotNumber", "range");
                    snapNumParamBean.getValue().setCurrentValue(1);
                    snapNumParamBean.setCategory("OPT");
                    requestParams.add(snapNumParamBean);
                    // Each request object carries category, key, type and a value object holding
                    // the current value. A send failure is only printed, so the loop and the
                    // method keep going.
                    for (int i = 0; i < requestParams.size(); i++) {
                        JSONObject paramObject = new JSONObject();
                        paramObject.set("category", requestParams.get(i).getCategory());
                        paramObject.set("key", requestParams.get(i).getKey());
                        paramObject.set("type", requestParams.get(i).getType());
                        JSONObject value = new JSONObject();
                        value.set("current", requestParams.get(i).getValue().getValue());
                        paramObject.set("value", value);
                        try {
                            ClientHolder.getInstance().sendSyncRequest(paramObject.toString());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    List<ParamBean> responseParams = new ArrayList<ParamBean>();
                    ParamBean imagesParamBean = new ParamBean("images", "file");
                    imagesParamBean.setCategory("OPT");
                    responseParams.add(imagesParamBean);
                    String responseStr = null;
                    // The images request omits the value object. With one entry the loop sends a
                    // single request, and responseStr keeps its reply. If the send throws,
                    // responseStr stays null and the parsing below throws into the outer catch.
                    for (int i = 0; i < responseParams.size(); i++) {
                        JSONObject paramObject = new JSONObject();
                        paramObject.set("category", responseParams.get(i).getCategory());
                        paramObject.set("key", responseParams.get(i).getKey());
                        paramObject.set("type", responseParams.get(i).getType());
                        try {
                            responseStr = ClientHolder.getInstance().sendSyncRequest(paramObject.toString());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The frame is the first string of the current array inside the reply's value
                    // object.
                    JSONObject responseJson = new JSONObject(responseStr).getJSONObject("value");
                    JSONArray value = responseJson.getJSONArray("current");
                    String strImage = value.getStr(0).toString();
                    strImage = strImage.replaceFirst(BASE64_PREFIX, "");
                    Base64.Decoder decoder = Base64.getDecoder();
                    byte[] currentData = decoder.decode(strImage);
                    int w = PreviewDialog.getWidth();
                    int h = PreviewDialog.getHeight();
                    String format = PreviewDialog.getFormat();
                    // Three bytes per pixel: a 640 by 480 frame needs 921,600 bytes.
                    byte[] bgr = new byte[w * h * 3];
                    // When the converter rejects the format, a console warning is logged and no
                    // dialog opens.
                    if (!ImageFormatConverter.YUV2RGB(format, currentData, w, h, bgr)) {
                        ConsoleLogger.printWarningMsg(format + "is not support format");
                        return;
                    }
                    // A direct palette with these masks interprets each three-byte pixel of bgr,
                    // so the converter's byte order must match them.
                    ImageData imageData = new ImageData(w, h, 24, new PaletteData(0xff0000, 0x00ff00, 0x0000ff));
                    imageData.data = bgr;
                    Image image = new Image(Display.getDefault(), imageData);

                    // The dialog gets its own application-modal shell parented to the active
                    // shell, blocking the application's other windows until it closes.
                    Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
                    DrawRoiDialog drawRoi = new DrawRoiDialog(shell, currentModuleBean, paramBean, image);
                    drawRoi.open();

                }catch (Exception ex){
                    // Any exception from parsing, decoding, conversion or the dialog ends here
                    // with a warning to check that preview is running.
                    MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "warning", "Please confirm that preview is lanched");
                }


            }
        });

    }

    /**
     * Only the three-argument show builds a row; this form leaves the parent unchanged.
     */
    @Override
    public void show(Composite parent, ParamBean paramBean) {}
}
