/*
 * Collects capture options (whether the output is one file, a snapshot count of 1 to 10, and a
 * save directory). On Capture, it sends a capture request through ModuleDataCenter on a background
 * thread, then decodes each returned .yuv file to RGB and shows it in its own window. The count
 * text and the scale stay in sync through the text's Deactivate listener, which Enter and scale
 * moves also fire. okPressed saves the path and runs its checks, then opens a modal waiting shell.
 * It reads the stream settings from PreviewDialog on the UI thread, starts the worker and closes
 * this dialog at once. The worker hands every later UI change back to the display with asyncExec.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import cn.hutool.core.util.StrUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CaptureDialog extends TitleAreaDialog {
    private Text pathInput;
    private Scale snapNumScale;
    /**
     * Last accepted snapshot-count text; the field is reset to it when new input fails the numeric
     * pattern.
     */
    private String lastSnapNumInput = "1";
    /**
     * Mirrors the check box; the worker reads it to decide whether returned files are decoded and
     * shown, or only end the wait.
     */
    private boolean isOutputAsOneFile;
    private DialogSettingManager dialogSettingManager = DialogSettingManager.getInstance();
    /**
     * Pattern.matches needs the whole string to match: "-3" and "2.5" pass, while "", "+2", ".5"
     * and "1e3" fail.
     */
    private boolean inputCheck(String input) {
        String str = "-?\\d+(\\.\\d+)?";
        return Pattern.matches(str, input);
    }
    public CaptureDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.MIN | SWT.CLOSE | SWT.RESIZE);
    }
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Capture");
    }

    @Override
    protected Control createContents(Composite parent) {
        return super.createContents(parent);
    }

    public Control createDialogArea(Composite parent) {
        setTitle("Capture");
        Composite composite = new Composite(parent, SWT.RESIZE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite captureComposite = new Composite(composite, SWT.NONE);
        // Six equal columns: each label spans 2, and the rest is split as 4 for the check box, 1
        // text plus 3 scale, or 3 path plus 1 button.
        captureComposite.setLayout(new GridLayout(6, true));
        captureComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label outputLabel = new Label(captureComposite,SWT.NONE);
        outputLabel.setText("Output as One File");
        outputLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,2,1));
        Button outputButton = new Button(captureComposite,SWT.CHECK);
        outputButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true,4,1));
        // Seeds the flag from the new check box, which starts unselected, so the flag starts
        // false.
        isOutputAsOneFile = outputButton.getSelection();
        Label snapNumLabel = new Label(captureComposite,SWT.NONE);
        snapNumLabel.setText("Snapshot Num");
        snapNumLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,2,1));
        Text snapNumInput = new Text(captureComposite,SWT.NONE);
        snapNumInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        snapNumInput.setText("1");
        snapNumInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,1,1));
        snapNumScale = new Scale(captureComposite, SWT.NONE);
        snapNumScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,3,1));
        snapNumScale.setMaximum(10);
        snapNumScale.setMinimum(1);
        snapNumScale.setSelection(1);
        Label pathLabel = new Label(captureComposite,SWT.NONE);
        pathLabel.setText("Save Path");
        pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,2,1));
        pathInput = new Text(captureComposite,SWT.NONE);
        pathInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,3,1));
        // Restores the path saved by an earlier Capture press, if one exists.
        String path = DialogSettingManager.getInstance().getCaptureSavePath();
        if(path != null){
            pathInput.setText(path);
        }
        // Read-only, so the path changes only through Browse.
        pathInput.setEditable(false);
        pathInput.setBackground(new Color(null,255,255,255));
        Button browsePathBtn = new Button(captureComposite,SWT.NONE);
        browsePathBtn.setText("Browse");
        browsePathBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,1,1));
        browsePathBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog=new DirectoryDialog(Display.getCurrent().getActiveShell());
                dialog.setText("Browse Save Path");
                // open returns null when the user cancels, which keeps the previous path.
                String path = dialog.open();
                if(path!=null){
                    pathInput.setText(path);
                }
            }
        });
        ModuleBean outputModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Output");
        // Returning here leaves the widgets already built but skips attaching the check box, count
        // and scale listeners below.
        if(outputModuleBean == null) {
            ConsoleLogger.printWarningMsg("Please select a project");
            return null;
        }
        outputButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                if(outputButton.getSelection()) {
                    isOutputAsOneFile = true;
                }
                else {
                    isOutputAsOneFile = false;
                }
            }
        });
        // Validates the typed snapshot count, clamps it to 1..10 and syncs the scale
        snapNumInput.addListener(SWT.Deactivate,new Listener(){
            @Override
            public void handleEvent(Event event) {
                String valueStr = snapNumInput.getText();
                if(!inputCheck(valueStr)){
                    snapNumInput.setText(lastSnapNumInput);
                    return;
                }
                // Parsed as a double so a fraction or a number past the int range is clamped too.
                int num = (int) Double.parseDouble(valueStr);
                // Traces: "12.7" becomes 12 and clamps to 10; "-4" clamps to 1; "0.9" truncates to
                // 0 and clamps to 1.
                if(num<=1){
                    num = 1;
                }else if(num>=10){
                    num = 10;
                }
                snapNumInput.setText(String.valueOf(num));
                // Stores the normalized text, so a later invalid entry reverts to this in-range
                // value.
                lastSnapNumInput = snapNumInput.getText();
                snapNumScale.setSelection(num);
            }
        });
        snapNumInput.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                // Enter applies the typed count the same way as leaving the field does.
                if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) {
                    snapNumInput.notifyListeners(SWT.Deactivate,new Event());
                }
            }
        });
        snapNumScale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The scale's range is already 1 to 10, so the validation it fires only rewrites
                // the same value and re-syncs.
                String str =  String.valueOf(snapNumScale.getSelection());
                snapNumInput.setText(str);
                snapNumInput.notifyListeners(SWT.Deactivate,new Event());
            }
        });
        return composite;
    }

    @Override
    protected void okPressed() {
        // The path is stored and the config saved before any check, so an empty path is also
        // persisted.
        DialogSettingManager.getInstance().setCaptureSavePath(pathInput.getText());
        DialogSettingManager.getInstance().saveCaptureConfig();
        if(pathInput.getText().isEmpty()) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Please select save path.");
            return;
        }
        // StrUtil.isEmpty treats null and "" alike; no format from PreviewDialog is reported as no
        // running stream.
        if(StrUtil.isEmpty(PreviewDialog.getFormat())){
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Please start stream first.");
            return;
        }
        // When auto-read is off, the capture stops at a warning.
        if(!dialogSettingManager.getIsAutoRead()) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "todo");
            return;
        }
        Display display = Display.getCurrent();
        // Modal progress shell; the worker thread has the UI thread close it once the capture
        // finishes or fails.
        Shell shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE);
        shell.setText("Capture");
        shell.setSize(400, 200);
        shell.setLayout(new GridLayout(3,true));
        Label label = new Label(shell, SWT.NULL);
        label.setText("Waiting for capture image......");
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,true, true,3,1));
        shell.open();
        // All widget and PreviewDialog values are read here on the UI thread, because SWT widgets
        // may not be touched from the worker thread below.
        String path = pathInput.getText();
        String format = PreviewDialog.getFormat();
        String pathType = PreviewDialog.getOutputPath();
        String bayerPattern = PreviewDialog.getOutputBayerPattern();
        int width = PreviewDialog.getWidth();
        int height = PreviewDialog.getHeight();
        String formatMode = PreviewDialog.getformatMode();
        int outputBits = PreviewDialog.getOutputBits();
        int snapNum = snapNumScale.getSelection();
        new Thread(() -> {
            List<String> images;
            try {
                // Both parameter builders run on the worker thread; setRequestParams writes the
                // count into the Output module's shared snapshotNumber bean before the request is
                // sent.
                images = ModuleDataCenter.getInstance().captureRequest(isOutputAsOneFile,path,format,pathType,bayerPattern,width,height,formatMode,outputBits,snapNum,setRequestParams(snapNum),queryRequestParams());
                // A null result means there is nothing to show, so only the waiting shell is
                // closed.
                if(images == null){
                    Display.getDefault().asyncExec(shell::close);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Display.getDefault().asyncExec(shell::close);
                return;
            }
            // Index i is 0-based, so the warning for the first snapshot reads "SnapShot 0".
            for(int i=0;i<images.size();i++){
                if (images.get(i) == null) {
                    ConsoleLogger.printWarningMsg("SnapShot "+String.valueOf(i)+": No Image Data");
                    continue;
                }
                else if (!images.get(i).endsWith(".yuv") || isOutputAsOneFile) {
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (!shell.isDisposed()) shell.close();
                        }
                    });
                    continue;
                }
                File imageFile = new File(images.get(i));
                // Preallocates the buffer to the file's length so the copy does not have to grow
                // it.
                ByteArrayOutputStream os = new ByteArrayOutputStream((int) imageFile.length());
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(imageFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Copies the file in 1024-byte chunks until read returns -1 at end of stream.
                byte [] buffer = new byte[1024];
                try {
                    int len;
                    while((len = in.read(buffer)) > 0){
                        os.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] yuvByte = os.toByteArray();
                // Three bytes per pixel, so a 1920x1080 stream needs 6,220,800 bytes.
                byte[] rgbByte = new byte[width * height * 3];
                // The converter fills rgbByte in place; false stops the whole loop, so later
                // snapshots are not shown.
                if (!ImageFormatConverter.YUV2RGB(format, yuvByte, width, height, rgbByte)) {
                    ConsoleLogger.printWarningMsg(format+"is not support format");
                    Display.getDefault().asyncExec(shell::close);
                    return;
                }
                // 24-bit direct colour with red, green and blue masks high to low, so each pixel's
                // three bytes are read in R, G, B order.
                ImageData imageData = new ImageData(width, height, 24, new PaletteData(0xFF0000,0x00FF00,0x0000FF));
                imageData.data = rgbByte;
                // An effectively final copy of i, so the anonymous Runnable can capture it.
                int imageIndex = i;
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageShow(imageData,images.get(imageIndex));
                        // The first snapshot shown has already closed the waiting shell.
                        if (!shell.isDisposed()) shell.close();
                    }
                });
            }

        }).start();
        // Closes the capture dialog right away; the worker keeps running with the values copied
        // above.
        cancelPressed();
    }
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is relabelled Capture, so pressing it runs okPressed.
        createButton(parent, IDialogConstants.OK_ID, "Capture", false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        parent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    }

    /**
     * Finds the Output module's snapshotNumber parameter, sets its current value in place and
     * returns it as a one-element list; the asserts run only when assertions are enabled.
     */
    public List<ParamBean> setRequestParams(int snapNum) {
        List<ParamBean> params=new ArrayList<>();
        ModuleBean outputModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Output");
        assert outputModuleBean != null;
        ParamBean snapNumParamBean = outputModuleBean.findParamBeanByKey("snapshotNumber");
        assert snapNumParamBean != null;
        snapNumParamBean.getValue().setCurrentValue(snapNum);
        params.add(snapNumParamBean);
        return params;
    }

    /**
     * Builds a new "images" parameter with value "file" and category OPT on each call, and returns
     * it as a one-element list.
     */
    public List<ParamBean> queryRequestParams() {
        List<ParamBean> params=new ArrayList<>();
        ParamBean imageParamBean = new ParamBean("images","file");
        imageParamBean.setCategory("OPT");
        params.add(imageParamBean);
        return params;
    }

    /**
     * Opens a separate always-on-top window titled with the file path, in which the decoded image
     * is drawn stretched over the canvas.
     */
    private void imageShow(ImageData imageData,String fileName){
        Display display = Display.getDefault();
        Shell shell = new Shell(SWT.ON_TOP | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        Image image = new Image(display, imageData);
        shell.setText(fileName);
        shell.setSize(640, 360);
        shell.setLayout(new FillLayout());
        Canvas cvs = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        cvs.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // Maps the whole source image onto a rectangle the size of the shell, so the image
                // stretches with the window rather than keeping its aspect ratio.
                e.gc.drawImage(image,0,0,image.getBounds().width,image.getBounds().height,0,0,shell.getBounds().width,shell.getBounds().height);
            }
        });
        // Redraws on move and resize so the stretched image follows the new shell size.
        shell.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
                cvs.redraw();
            }

            @Override
            public void controlResized(ControlEvent e) {
                cvs.redraw();
            }

        });
        shell.open();
        // Lays out the canvas after opening so the FillLayout gives it the full client area.
        shell.layout();
    }
}
