/*
 * Shows a resizable dialog where the user picks raw image files, enters width, height, format and
 * Bayer pattern, and can treat the first file as a video to cut frames from. createDialogArea must
 * run first: it builds the widgets, loads the shared "Input" module bean and picks the request
 * timeout from the server type. On OK, okPressed validates the inputs, opens a waiting shell and
 * calls makeQueryString. That method Base64-encodes each whole file or a run of fixed-size frames,
 * writes the payload and settings into the module bean's parameters, and serializes them through
 * ModuleDataCenter. The request goes out asynchronously through ClientHolder, and the response
 * listener closes the waiting shell and, on success, the dialog.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImageInputDialog extends TitleAreaDialog {

    /**
     * Absolute paths of the picked files, in the order the file dialog returns them. A new pick
     * replaces the whole list, and in video mode only the first entry is read.
     */
    private List<String> imagePath = new ArrayList<String>();

    /**
     * Prepended to every encoded payload when the images JSON array is built.
     */
    private static final String BASE64_PREFIX = "data:image/raw;base64,";
    /**
     * Base64 text of each file or frame. It is cleared at the start of every makeQueryString call,
     * so pressing OK again does not resend earlier payloads.
     */
    private List<StringBuffer> encodes = new ArrayList<StringBuffer>();
    private Text frameBInput;
    private Text frameNumInput;
    /**
     * Frames advanced per extracted frame. With 1, the skip after each frame is (1 - 1) * size = 0
     * bytes, so frames are taken back to back.
     */
    private final int frameStep = 1;
    /**
     * Largest frame count that valueCheck accepts.
     */
    private final int maxFrameNum = 10;
    private Text widthInput;
    private Text heightInput;
    private Combo formatCombo;
    private Combo bayerPatternCombo;

    private Button videoBtn;
    /**
     * Milliseconds passed to sendAsyncRequest. It is set only in createDialogArea, so it stays 0
     * until the dialog area is built.
     */
    private int timeout = 0;

    private ModuleBean inputModuleBean;
    private ParamBean formatBean;
    private ParamBean bayerPatternBean;

    public ImageInputDialog(Shell parentShell) {
        super(parentShell);
        // make the dialog resizable
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    // set the shell name
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        shell.setText("Image Input");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Must be set before super.createContents builds the button bar, or the help button would
        // still be created.
        setHelpAvailable(false);
        return super.createContents(parent);
    }

    @Override
    protected void okPressed() {
        // Checks run in order and return at the first failure, leaving the dialog open for
        // correction.
        if (imagePath.size() == 0) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Plaese select input image");
            return;
        }

        if (!StrUtil.isNumeric(widthInput.getText())) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Plaese input width");
            return;
        }

        if (!StrUtil.isNumeric(heightInput.getText())) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Plaese input height");
            return;
        }

        // Separate application-modal shell showing a waiting message while the request runs. Every
        // exit path below closes it.
        final Shell shell = new Shell(Display.getCurrent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("Image Input");
        shell.setSize(400, 200);
        shell.setLayout(new GridLayout(3, true));

        Label label = new Label(shell, SWT.NONE);
        label.setText("Waiting for Processing......");
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 3, 1));

        shell.open();

        String queryString = null;

        // makeQueryString returns null when video values fail valueCheck or a file read throws
        // IOException. Other exceptions, such as an unparsable frame field, land in the catch;
        // both paths log and keep the dialog open.
        try {
            queryString = makeQueryString();
        } catch (Exception e) {
            shell.close();
            ConsoleLogger.printErrorMsg("Failed: " + e.getMessage());
            return;
        }
        if (queryString == null) {
            shell.close();
            ConsoleLogger.printErrorMsg("Failed: Null Request");
            return;
        }

        // Send Query
        ClientHolder.getInstance().sendAsyncRequest(queryString, new ClientHolder.ResponseListener() {

            @Override
            public void success(String response) {
                // Closes the waiting shell, then cancelPressed closes this dialog, so a successful
                // upload ends with the cancel return code.
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Image upload success!");
                shell.close();
                cancelPressed();
            }

            @Override
            public void failed(String response) {
                // Only the waiting shell is closed, so the user can change values and press OK
                // again.
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
                        "Fail to upload image: " + response);
                shell.close();
            }

        }, timeout);
    }

    /**
     * Builds a two-column grid of labels and controls and fills the format and Bayer pattern
     * combos from the Input module's stored values. Returns null after a warning when no Input
     * module is loaded, so no form is shown.
     */
    public Control createDialogArea(Composite parent) {
        // get server type
        if ("UART".equals(DialogSettingManager.getInstance().getServerType())) {
            timeout = 300000; // 5min
        }
        else {
            timeout = 150000;  // 2.5min
        }
        setTitle("Image Input");

        Composite composite = new Composite(parent, SWT.RESIZE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite paramCompsite = new Composite(composite, SWT.NONE);
        paramCompsite.setLayout(new GridLayout(2, false));
        paramCompsite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Video Button
        Label videoLabel = new Label(paramCompsite, SWT.NONE);
        videoLabel.setText("Video Input");
        videoLabel.setLayoutData(new GridData(200, 20));
        // Its state decides in makeQueryString whether the first file is split into frames or
        // every file is sent whole.
        videoBtn = new Button(paramCompsite, SWT.CHECK);
        videoBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Select Image
        Label imageLabel = new Label(paramCompsite, SWT.NONE);
        imageLabel.setText("Image File ");
        imageLabel.setLayoutData(new GridData(100, 20));
        Button selectImageBtn = new Button(paramCompsite, SWT.PUSH);
        selectImageBtn.setText("Select Image(*.bin, *.raw)");
        selectImageBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        selectImageBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // With SWT.MULTI, getFileNames returns bare names that are relative to
                // getFilterPath.
                FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN | SWT.MULTI);
                String[] extensions = new String[1];
                extensions[0] = "*.bin; *.raw";
                fileDialog.setFilterExtensions(extensions);
                fileDialog.open();

                // The selection is replaced only when the file dialog reports a filter path. The
                // button label lists the chosen names, each
                // followed by a comma.
                if (!(fileDialog.getFilterPath() == null || fileDialog.getFilterPath().equals(""))) {
                    imagePath.clear();
                    String[] files = fileDialog.getFileNames();
                    String text = "";
                    for (String str : files) {
                        // Full path is the filter path plus the name, e.g. "/data" and "a.raw"
                        // give "/data/a.raw" on a slash-separated system.
                        imagePath.add(fileDialog.getFilterPath() + File.separator + str);
                        text += str + ",";
                    }
                    selectImageBtn.setText(text);
                }
            }
        });
        // FrameBegin
        Label frameBeginLabel = new Label(paramCompsite, SWT.NONE);
        frameBeginLabel.setText("Frame Begin");
        frameBeginLabel.setLayoutData(new GridData(200, 20));
        frameBInput = new Text(paramCompsite, SWT.NONE);
        frameBInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Frame Number
        Label frameNumLabel = new Label(paramCompsite, SWT.NONE);
        frameNumLabel.setText("Frame Num");
        frameNumLabel.setLayoutData(new GridData(200, 20));
        frameNumInput = new Text(paramCompsite, SWT.NONE);
        frameNumInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // frame inputs are only enabled for video input
        frameBeginLabel.setEnabled(videoBtn.getSelection());
        frameBInput.setEnabled(videoBtn.getSelection());
        frameNumLabel.setEnabled(videoBtn.getSelection());
        frameNumInput.setEnabled(videoBtn.getSelection());
        // add listener
        videoBtn.addListener(SWT.Selection, e -> {
            // Keeps the frame fields in step with the checkbox each time it is toggled.
            frameBeginLabel.setEnabled(videoBtn.getSelection());
            frameBInput.setEnabled(videoBtn.getSelection());
            frameNumLabel.setEnabled(videoBtn.getSelection());
            frameNumInput.setEnabled(videoBtn.getSelection());
        });

        // width
        Label widthLabel = new Label(paramCompsite, SWT.NONE);
        widthLabel.setText("Width");
        widthLabel.setLayoutData(new GridData(200, 20));
        widthInput = new Text(paramCompsite, SWT.NONE);
        widthInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // height
        Label heightLabel = new Label(paramCompsite, SWT.NONE);
        heightLabel.setText("Height");
        heightLabel.setLayoutData(new GridData(200, 20));
        heightInput = new Text(paramCompsite, SWT.NONE);
        heightInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // format
        Label formatLabel = new Label(paramCompsite, SWT.NONE);
        formatLabel.setText("Format");
        formatLabel.setLayoutData(new GridData(200, 20));
        formatCombo = new Combo(paramCompsite, SWT.READ_ONLY);
        formatCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // format
        inputModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Input");
        // The combos below read the module's option lists, so the form stops here without one.
        if (inputModuleBean == null) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Please select a project.");
            return null;
        }
        formatBean = inputModuleBean.findParamBeanByKey(":format");
        assert (formatBean != null);
        // The stored current value is used as an option index; null falls back to 0, selecting the
        // first option.
        Integer formatIndex = (Integer) formatBean.getValue().getCurrentValue();
        formatIndex = formatIndex == null ? 0 : formatIndex;
        for (String format: formatBean.getValue().getOptions()) {
            formatCombo.add(format);
        }
        formatCombo.select(formatIndex);

        // bayerpattern
        Label bayerpatternLabel = new Label(paramCompsite, SWT.NONE);
        bayerpatternLabel.setText("Bayer Pattern");
        bayerpatternLabel.setLayoutData(new GridData(200, 20));
        bayerPatternCombo = new Combo(paramCompsite, SWT.READ_ONLY);
        bayerPatternCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        bayerPatternBean = inputModuleBean.findParamBeanByKey(":bayerPattern");
        assert (bayerPatternBean != null);
        // Same index handling as format: a null stored pattern selects the first option.
        Integer bayerPatternIndex = (Integer) bayerPatternBean.getValue().getCurrentValue();
        bayerPatternIndex = bayerPatternIndex == null ? 0 : bayerPatternIndex;
        assert (bayerPatternBean != null);
        for (String pattern: bayerPatternBean.getValue().getOptions()) {
            bayerPatternCombo.add(pattern);
        }
        bayerPatternCombo.select(bayerPatternIndex);

        return composite;
    }

    /**
     * Collects the payloads, then overwrites six Input parameters in the shared module bean: type
     * set to 0, images, pattern, format, width and height. It serializes just those six. The bean
     * keeps these values even if the later send fails.
     */
    private String makeQueryString() {
        FileInputStream in = null;
        encodes.clear();

        // Video mode: frames are cut from the first selected file using width, height and format.
        if (videoBtn.getSelection()) {
            // check value first
            if (!valueCheck()) {
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Input Error: Please Check the Inputted Value!");
                return null;
            }

            int width = Integer.valueOf(widthInput.getText());
            int height = Integer.valueOf(heightInput.getText());

            // Only the first selected file is read as the video source.
            File file = new File(imagePath.get(0));

            // To record input frame, make the rawPics folder
            // If the folder exists, delete all the files
            String rawPicPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString() + "/rawPics/";
            File rawPicDir = new File(rawPicPath);
            if (rawPicDir.exists()) {
                for (File f: rawPicDir.listFiles())
                    f.delete();
            }
            rawPicDir.delete();
            rawPicDir.mkdir();

            int size = 0;
            // Frame size in bytes is one byte per pixel for format index 0 and two for any other
            // index. For example, 1920x1080 gives 2,073,600 bytes at index 0, otherwise 4,147,200.
            if (formatCombo.getSelectionIndex() == 0) {
                size = width * height;
            }
            else {
                size = width * height * 2;
            }

            try {
                int beginFrame = Integer.valueOf(frameBInput.getText());
                int numFrame = Integer.valueOf(frameNumInput.getText());

                in = new FileInputStream(file);
                // The cast to long keeps the offset from overflowing int, e.g. begin 5 with
                // 4,147,200-byte frames starts at byte 20,736,000.
                long t = (long) beginFrame * size;
                in.skip(t);

                int index = beginFrame;
                byte[] bytes = new byte[size];
                // Reading stops when fewer than size bytes remain, so a trailing partial frame is
                // dropped and fewer than numFrame frames may be sent.
                while (in.readNBytes(bytes, 0, size) == size) {
                    FileOutputStream fout = new FileOutputStream(rawPicDir + File.separator + String.valueOf(index++) + ".raw");
                    fout.write(bytes);
                    fout.close();
                    StringBuffer encode = new StringBuffer();
                    encode.append(Base64.getEncoder().encodeToString(bytes));
                    encodes.add(encode);

                    // index was already incremented, so index - beginFrame counts frames written.
                    // For example, begin 2 with num 3 stops after frames 2, 3 and 4.
                    if ((index - beginFrame) >= numFrame) {
                        break;
                    }
                    long skipSize = (frameStep - 1) * size;
                    in.skip(skipSize);
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        else {
            // image input
            for (int i = 0; i < imagePath.size(); ++i) {
                File file = new File(imagePath.get(i));

                try {
                    StringBuffer encode = new StringBuffer();
                    in = new FileInputStream(file);

                    // Buffer sized from the file length, so the whole file is read into memory at
                    // once.
                    byte[] bytes = new byte[(int) file.length()];
                    in.read(bytes);
                    in.close();
                    encode.append(Base64.getEncoder().encodeToString(bytes));
                    encodes.add(encode);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // make json array
        JSONArray imagesArray = new JSONArray();
        for (int i = 0; i < encodes.size(); ++i) {
            imagesArray.add(BASE64_PREFIX + encodes.get(i).toString());
        }

        // make input query
        List<ParamBean> params = new ArrayList<ParamBean>();
        // Type is forced to 0 in both modes; video frames and still images go out under the same
        // type.
        inputModuleBean.findParamBeanByKey("type").getValue().setCurrentValue(new Integer(0));
        inputModuleBean.findParamBeanByKey("images").getValue().setCurrentValue(imagesArray);
        inputModuleBean.findParamBeanByKey(":bayerPattern").getValue().setCurrentValue(bayerPatternCombo.getSelectionIndex());
        inputModuleBean.findParamBeanByKey(":format").getValue().setCurrentValue(formatCombo.getSelectionIndex());
        inputModuleBean.findParamBeanByKey(":width").getValue().setCurrentValue(new Integer(widthInput.getText()));
        inputModuleBean.findParamBeanByKey(":height").getValue().setCurrentValue(new Integer(heightInput.getText()));

        // Request carries these six parameters in this order, each taken from the bean just
        // updated.
        params.add(inputModuleBean.findParamBeanByKey("type"));
        params.add(inputModuleBean.findParamBeanByKey("images"));
        params.add(inputModuleBean.findParamBeanByKey(":bayerPattern"));
        params.add(inputModuleBean.findParamBeanByKey(":format"));
        params.add(inputModuleBean.findParamBeanByKey(":width"));
        params.add(inputModuleBean.findParamBeanByKey(":height"));

        return ModuleDataCenter.getInstance().generateModuleRequestJsonString(params, true);
    }

    /**
     * Parses both frame fields as integers. Rejects text that does not parse, more than
     * maxFrameNum frames, a negative begin, or a count of zero or less; e.g. begin 0 with num 10
     * passes, and num 11 fails.
     */
    private boolean valueCheck() {
        try {
            int beginFrame = Integer.parseInt(frameBInput.getText());
            int frameNum = Integer.parseInt(frameNumInput.getText());

            // Only this case logs a warning; the others return false silently and the caller shows
            // a generic message.
            if (frameNum > maxFrameNum) {
                ConsoleLogger.printWarningMsg("Frame Number Should Not Exceed " + maxFrameNum);
                return false;
            }

            if (beginFrame < 0 || frameNum <= 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
