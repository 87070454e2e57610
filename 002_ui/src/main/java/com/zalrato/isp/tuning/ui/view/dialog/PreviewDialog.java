/*
 * Configures and starts the device's live preview in a JFace dialog built from SWT widgets. It
 * shows the parameters of the Sensor, Input, Tile and Output modules held by ModuleDataCenter.
 * When the connection flag is set, createDialogArea reads those parameters from the device and
 * updateUI copies them into the widgets, replacing the defaults. On OK, okPressed writes the
 * values back in the order output, tile, sensor, input. Static fields keep the last accepted
 * output settings and sensor mode after the dialog closes, and static getters return them.
 * createDialogArea must run before updateUI or okPressed, because it assigns the module beans and
 * every widget.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.SensorBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.view.VideoView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The combo index chosen by the user is the value written to each option-type parameter, and
 * updateUI selects combos by the stored value, so combo order must match each parameter's option
 * order.
 */
public class PreviewDialog extends TitleAreaDialog {
    /**
     * These four beans are looked up by name in createDialogArea and stay null if that method
     * returns before reaching them; every other method dereferences them directly.
     */
    private ModuleBean sensorModuleBean;
    private ModuleBean inputModuleBean;
    private ModuleBean outputModuleBean;
    private ModuleBean tileModuleBean;
    /**
     * Shared singleton whose connected flag decides whether createDialogArea reads from the
     * device; okPressed sets it true before writing and false when an unexpected exception occurs.
     */
    private DialogSettingManager dialogSettingManager;
    private Button streamCheckBox;
    private Scale frameRateScale;
    private Scale outputBitsScale;
    private Combo inputTypeCombo;
    private Combo sensorNameCombo;
    private Combo sensorModeCombo;
    private Combo tileModeCombo;
    private Combo tileOperationCombo;
    private Combo outputPathCombo;
    private Combo outputFormatCombo;
    private Combo outputBayerPatternCombo;
    private Text framerateInput;
    private Text outputBitsInput;
    private Text outputWidthInput;
    private Text outputHeightInput;
    /**
     * The sensor whose name is shown in sensorNameCombo, set by updateSensorModeCombo; it is null
     * when no sensor of that name is found, and the mode listener indexes into its mode list.
     */
    private SensorBean sensorBean;
    /**
     * Names of sensors that have at least one mode, in the same order as the sensorNameCombo
     * items, so an index into this list is also a combo index (updateUI relies on this).
     */
    private List<String> sensorNames;
    /**
     * These statics outlive the dialog and are shared by all instances; width and height change in
     * updateUI and okPressed, while format, path and bayer pattern change only in okPressed.
     */
    private static int outputWidth = 0;
    private static int outputHeight = 0;
    private static String outputFormat = null;
    private static String outputPath = null;
    private static String outputBayerPattern = null;
    /**
     * Set by updateSensorModeCombo and by the sensor mode selection listener, and read by other
     * code through getSensorMode.
     */
    private static SensorBean.Mode sensorMode = null;
    /**
     * Holds the hdr value of the selected sensor mode, despite the name, and is updated together
     * with sensorMode.
     */
    private static String formatMode = null;
    /**
     * Starts at 8 and is updated by the bits scale listener, by updateUI from the device value and
     * by okPressed.
     */
    private static int outputBits = 8;
    /**
     * Last text accepted by the bits Deactivate handler; restored into the field when new text
     * fails the numeric check; null until the handler has accepted a value once.
     */
    private String lastBitsInput;
    /**
     * Size of the selected sensor mode; both are upper bounds and fallback values for the output
     * size handlers, and stay 0 if no mode has been selected.
     */
    private Integer sensorWidth = 0;
    private Integer sensorHeight = 0;

    /**
     * Accepts an optional minus sign, digits and an optional fractional part: "12", "-3" and
     * "10.5" match, while "", "1e3", " 12" and "12." do not.
     */
    private boolean inputCheck(String num) {
        // matches() requires the whole string to fit the pattern, not just a prefix; the pattern
        // is compiled again on each call.
        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        return pattern.matcher(num).matches();
    }

    /**
     * Only sets the shell style and fetches the settings singleton; no widgets or module beans
     * exist until createDialogArea runs.
     */
    public PreviewDialog(Shell parentShell) {
        super(parentShell);
        this.setShellStyle(SWT.CLOSE | SWT.MIN | SWT.RESIZE);
        this.dialogSettingManager = DialogSettingManager.getInstance();
    }

    /**
     * Like the other static getters below, this returns the value stored by the last okPressed or
     * updateUI, or the initial value if neither has run.
     */
    public static int getWidth() {
        return outputWidth;
    }

    public static int getHeight() {
        return outputHeight;
    }

    public static String getFormat() {
        return outputFormat;
    }

    public static String getOutputPath() {
        return outputPath;
    }

    public static String getOutputBayerPattern() {
        return outputBayerPattern;
    }

    public static SensorBean.Mode getSensorMode() {
        return sensorMode;
    }

    /**
     * Returns the hdr value of the selected sensor mode, not the output format, which getFormat
     * returns.
     */
    public static String getformatMode() {
        return formatMode;
    }

    public static int getOutputBits() {
        return outputBits;
    }

    /**
     * Builds a read request either for the listed keys or, when queryKeys is null, for the whole
     * module, sends it synchronously and loads the JSON response into ModuleDataCenter, which
     * updates the beans that updateUI reads next.
     */
    private void readAndUpdateModule(ModuleBean moduleBean, String[] queryKeys) {
        List<ParamBean> queryParams = new ArrayList<>();
        String requestString = null;
        if (queryKeys != null) {
            for (String key : queryKeys) {
                ParamBean paramBean = moduleBean.findParamBeanByKey(key);
                // The assert runs only when assertions are enabled; otherwise a key missing from
                // the module adds null to the query list.
                assert paramBean != null;
                queryParams.add(paramBean);
            }
            requestString = ModuleDataCenter.getInstance().generateModuleRequestJsonString(queryParams, false);
        } else {
            requestString = ModuleDataCenter.getInstance().generateModuleRequestJsonString(moduleBean, false);
        }

        String responseString = ClientHolder.getInstance().sendSyncRequest(requestString);
        // A null response returns without touching the beans, so updateUI later shows whatever
        // values they already held.
        if (responseString == null) {
            return;
        }

        // The response is a JSON array of objects with a key and an optional message; a non-empty
        // message marks that key as failed and is only logged, so the loop and the update below
        // still run.
        JSONArray jsonAr = JSONUtil.parseArray(responseString);
        for (int i = 0; i < jsonAr.size(); i++) {
            JSONObject paramObj = jsonAr.getJSONObject(i);
            String key = paramObj.getStr("key");
            String message = paramObj.getStr("message");
            if (!StrUtil.isEmpty(message)) {
                ConsoleLogger.printErrorMsg("Read" + moduleBean.getModuleName() + "ModuleData Failed: {" + key + " : " + message +"}");
            }
        }
        // Catching here turns a response the data center cannot apply into a warning, so the
        // remaining module reads in readAndUpdateModuleBean still run.
        try {
            ModuleDataCenter.getInstance().updateModuleDataWithJsonString(responseString);
        } catch (Exception e) {
            ConsoleLogger.printWarningMsg(e.getMessage());
        }
    }

    /**
     * Reads the four modules one after another and then refreshes the widgets; updateUI must come
     * last because it reads the beans these calls have just updated.
     */
    private void readAndUpdateModuleBean() {
        // These key strings, with or without the leading colon, must match the ones used by
        // updateUI and okPressed, since all of them look parameters up by exact key.
        String[] outputModuleQueryKeys = {"type", ":bayerPattern", ":bits", ":format", ":height", ":width"};
        readAndUpdateModule(outputModuleBean, outputModuleQueryKeys);
        String[] inputModuleQueryKeys = {"type", "framerate", "isStream"};
        readAndUpdateModule(inputModuleBean, inputModuleQueryKeys);
        String[] tileModuleQueryKeys = {"joint", "operation"};
        readAndUpdateModule(tileModuleBean, tileModuleQueryKeys);
        // The sensor module is read whole because updateUI needs both its name and mode
        // parameters.
        readAndUpdateModule(sensorModuleBean, null);
        this.updateUI();
    }

    /**
     * Copies current parameter values from the beans into the widgets; input and tile values are
     * used directly, while output values are applied only when non-null, leaving the defaults set
     * in createDialogArea in place otherwise.
     */
    public void updateUI() {
        // stream enable
        Boolean streamState = (Boolean) inputModuleBean.findParamBeanByKey("isStream").getValue().getCurrentValue();
        streamCheckBox.setSelection(streamState);

        // input type
        Integer inputType = (Integer) inputModuleBean.findParamBeanByKey("type").getValue().getCurrentValue();
        // SWT ignores an out-of-range index in Combo.select, so a stored type with no matching
        // item leaves the previous selection.
        inputTypeCombo.select(inputType);

        // input framerate
        BigDecimal frameRate = (BigDecimal) inputModuleBean.findParamBeanByKey("framerate").getValue().getCurrentValue();
        // intValue truncates the BigDecimal, so 2.9 is shown as "2"; the setText call fires the
        // field's Modify listener, which moves frameRateScale to match.
        framerateInput.setText(String.valueOf(frameRate.intValue()));

        // tile mode
        Integer tileMode = (Integer) tileModuleBean.findParamBeanByKey("joint").getValue().getCurrentValue();
        tileModeCombo.select(tileMode);

        // tile operation
        Integer operation = (Integer) tileModuleBean.findParamBeanByKey("operation").getValue().getCurrentValue();
        tileOperationCombo.select(operation);
        // Index 0 of the tile operation disables tile mode. The selection listener in createDialogArea
        // tests for the text "General" instead, so that option must stay first for both checks to
        // agree.
        if (tileOperationCombo.getSelectionIndex() == 0) {
            tileModeCombo.setEnabled(false);
        } else {
            tileModeCombo.setEnabled(true);
        }
        // sensor name
        ParamBean sensorParamBean = sensorModuleBean.findParamBeanByKey("name");
        String currentSensorName = (String) sensorParamBean.getValue().getCurrentValue();
        // A blank name clears both sensor combos, but sensorMode, formatMode and the sensor size
        // keep their earlier values.
        if (StrUtil.isBlank(currentSensorName)) {
            sensorNameCombo.deselectAll();
            sensorModeCombo.removeAll();
            sensorModeCombo.deselectAll();
        } else {
            // indexOf gives -1 for a name not in sensorNames, and select ignores -1, so the combo
            // keeps its prior item and the mode list is rebuilt for that item instead.
            sensorNameCombo.select(sensorNames.indexOf(currentSensorName));
            updateSensorModeCombo(sensorNameCombo.getText());
        }

        // output path
        Integer outputPathType = (Integer) outputModuleBean.findParamBeanByKey("type").getValue().getCurrentValue();
        // Like the output blocks below, a null value keeps the option selected in createDialogArea
        // (index 0).
        if (outputPathType != null) {
            outputPathCombo.select(outputPathType);
        }

        // output format
        Integer outputFormat = (Integer) outputModuleBean.findParamBeanByKey(":format").getValue().getCurrentValue();
        // The outputFormat tested here is the local declared just above, which shadows the static
        // field, so this block leaves the static unchanged.
        if (outputFormat != null) {
            outputFormatCombo.select(outputFormat);
        }

        // output bayer pattern
        Integer bayerPattern = (Integer) outputModuleBean.findParamBeanByKey(":bayerPattern").getValue().getCurrentValue();
        if (bayerPattern != null) {
            outputBayerPatternCombo.select(bayerPattern);
        }

        // output bits
        Integer bits = (Integer) outputModuleBean.findParamBeanByKey(":bits").getValue().getCurrentValue();
        if (bits != null) {
            outputBitsScale.setSelection(bits);
            outputBitsInput.setText(String.valueOf(bits));
            // Keeps the static in step with the device value, so getOutputBits reports it even if
            // the dialog is closed without OK.
            outputBits = bits;
        }

        // output width
        Integer width = (Integer) outputModuleBean.findParamBeanByKey(":width").getValue().getCurrentValue();
        if (width != null) {
            outputWidthInput.setText(String.valueOf(width));
            // Only the text and the static are updated here; the sensor-size bound is not applied
            // until the field's Deactivate handler runs.
            outputWidth = width;
        }

        // output height
        Integer height = (Integer) outputModuleBean.findParamBeanByKey(":height").getValue().getCurrentValue();
        if (height != null) {
            outputHeightInput.setText(String.valueOf(height));
            outputHeight = height;
        }
    }

    /**
     * Rebuilds the mode list for the sensor named in sensorNameCombo and selects the index stored
     * in the sensor module's mode parameter, falling back to 0 when that is null or out of range.
     * The selected mode sets sensorMode, sensorWidth, sensorHeight and formatMode.
     */
    private void updateSensorModeCombo(String sensorName) {
        sensorModeCombo.removeAll();
        sensorModeCombo.deselectAll();
        ParamBean modeParamBean = sensorModuleBean.findParamBeanByKey("mode");
        Integer currentMode = (Integer) modeParamBean.getValue().getCurrentValue();
        // A mode parameter with no value is treated as mode 0.
        if (currentMode == null) {
            currentMode = 0;
        }

        // The filter compares each sensor name with the combo's current text and takes the first
        // match in data-center order.
        Optional<SensorBean> result = ModuleDataCenter.getInstance().getAllSensorBeans().stream()
                .filter(e -> e.getSensorName().equals(sensorNameCombo.getText())).findFirst();
        if (result.isPresent()) {
            sensorBean = result.get();
            // i is a boxed Integer, so equals is used below to compare it with currentMode by
            // value.
            Integer i = 0;
            // Example: a stored mode of 3 for a sensor with two modes falls back to 0. Sensors in
            // the name combo always have at least one mode, so get(0) has an element for them.
            if (currentMode >= sensorBean.getModes().size()) {
                currentMode = 0;
                sensorMode = sensorBean.getModes().get(0);
            }
            for (SensorBean.Mode mode : sensorBean.getModes()) {
                // Each item is the index, the size and the hdr value, separated by spaces; for
                // example, mode 0 sized 1920x1080 gives "0 1920x1080 " followed by its hdr value.
                String item = i.toString() + " " +
                        mode.getSize().getWidth().toString() + "x" + mode.getSize().getHeight().toString() + " " + mode.getHdr();
                sensorModeCombo.add(item);
                if (i.equals(currentMode)) {
                    sensorModeCombo.select(i);
                    sensorMode = mode;
                    sensorWidth = mode.getSize().getWidth();
                    sensorHeight = mode.getSize().getHeight();
                    formatMode = mode.getHdr();
                }
                i++;
            }
        } else {
            // With no matching sensor the mode combo stays empty and the static mode and sensor
            // size keep their earlier values.
            sensorBean = null;
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Live Preview");
        shell.setSize(600, 600);
    }

    /**
     * Creates all widgets, then looks up the four modules and returns null if any of them or the
     * isStream parameter is missing. It then fills combos from parameter options, wires the
     * listeners and sets defaults, and reads the device last, so device values replace the
     * defaults when connected.
     */
    public Control createDialogArea(Composite parent) {
        this.setTitle("Live Preview");
        Composite composite = new Composite(parent, SWT.RESIZE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite streamComposite = new Composite(composite, SWT.NONE);
        // Six equal columns: each label spans two and its input spans the remaining four, or one
        // plus three for the text-and-scale rows.
        streamComposite.setLayout(new GridLayout(6, true));
        streamComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label streamTitleLabel = new Label(streamComposite, SWT.NONE);
        streamTitleLabel.setText("Stream Enable");
        streamTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        streamCheckBox = new Button(streamComposite, SWT.CHECK);
        streamCheckBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 4, 1));

        Label urlTitleLabel = new Label(streamComposite, SWT.NONE);
        urlTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        urlTitleLabel.setText("Stream RTMP URL");
        Text urlInput = new Text(streamComposite, SWT.NONE);
        urlInput.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 4, 1));
        urlInput.setText("rtmp://ServerIPAddress:1935/tuning/preview");
        // The URL is display-only and is not read anywhere in this class.
        urlInput.setEditable(false);

        Label typeLabel = new Label(streamComposite, SWT.NONE);
        typeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        typeLabel.setText("Input Type");
        inputTypeCombo = new Combo(streamComposite, SWT.READ_ONLY);
        inputTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        inputTypeCombo.add("Image");
        inputTypeCombo.add("Sensor");
        // Index 1 is the default; okPressed writes the selected index as the input type value.
        inputTypeCombo.select(1);

        Label sensorLabel = new Label(streamComposite, SWT.NONE);
        sensorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        sensorLabel.setText("Sensor Name");
        sensorNameCombo = new Combo(streamComposite, SWT.READ_ONLY);
        sensorNameCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label sensorModeLabel = new Label(streamComposite, SWT.NONE);
        sensorModeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        sensorModeLabel.setText("Sensor Mode");
        sensorModeCombo = new Combo(streamComposite, SWT.READ_ONLY);
        sensorModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label tileOperationLabel = new Label(streamComposite, SWT.NONE);
        tileOperationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        tileOperationLabel.setText("Tile Operation");
        tileOperationCombo = new Combo(streamComposite, SWT.READ_ONLY);
        tileOperationCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label tileModeLabel = new Label(streamComposite, SWT.NONE);
        tileModeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        tileModeLabel.setText("Tile Mode");
        tileModeCombo = new Combo(streamComposite, SWT.READ_ONLY);
        tileModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label pathLabel = new Label(streamComposite, SWT.NONE);
        pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        pathLabel.setText("Output Path");
        outputPathCombo = new Combo(streamComposite, SWT.READ_ONLY);
        outputPathCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label formatLabel = new Label(streamComposite, SWT.NONE);
        formatLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        formatLabel.setText("Output Format");
        outputFormatCombo = new Combo(streamComposite, SWT.READ_ONLY);
        outputFormatCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label bayerPatternLabel = new Label(streamComposite, SWT.NONE);
        bayerPatternLabel.setText("Output Bayer Pattern");
        bayerPatternLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        outputBayerPatternCombo = new Combo(streamComposite, SWT.READ_ONLY);
        outputBayerPatternCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        Label bitsLabel = new Label(streamComposite, SWT.NONE);
        bitsLabel.setText("Output YUV Bits");
        bitsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        outputBitsInput = new Text(streamComposite, SWT.NONE);
        outputBitsInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        outputBitsInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        outputBitsScale = new Scale(streamComposite, SWT.NONE);
        outputBitsScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));

        Label frameRateLabel = new Label(streamComposite, SWT.NONE);
        frameRateLabel.setText("Output Frame Rate");
        frameRateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        framerateInput = new Text(streamComposite, SWT.NONE);
        framerateInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        framerateInput.setText("2");
        framerateInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        frameRateScale = new Scale(streamComposite, SWT.NONE);
        // The frame rate scale runs from 1 to 24 and starts at 2, matching the "2" already in the
        // text field.
        frameRateScale.setMaximum(24);
        frameRateScale.setMinimum(1);
        frameRateScale.setSelection(2);
        frameRateScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));

        Label previewsizeLabel = new Label(streamComposite, SWT.NONE);
        previewsizeLabel.setText("Output Size");
        previewsizeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        outputWidthInput = new Text(streamComposite, SWT.NONE);
        outputWidthInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        outputWidthInput.setText("");
        outputWidthInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        Label xLabel = new Label(streamComposite, SWT.NONE);
        xLabel.setText("x");
        xLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
        outputHeightInput = new Text(streamComposite, SWT.NONE);
        outputHeightInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        outputHeightInput.setText("");
        outputHeightInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

        // These lookups come after widget creation, so an early null return leaves the widgets on
        // screen with no listeners and no module data.
        sensorModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Sensor");
        if (sensorModuleBean == null) {
            ConsoleLogger.print("Sensor module not found.");
            return null;
        }
        inputModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Input");
        if (inputModuleBean == null) {
            ConsoleLogger.print("Input module not found.");
            return null;
        }
        outputModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Output");
        if (outputModuleBean == null) {
            ConsoleLogger.print("Output module not found.");
            return null;
        }
        tileModuleBean = ModuleDataCenter.getInstance().getModuleBeanByName("Tile");
        if (tileModuleBean == null) {
            ConsoleLogger.print("Tile module not found.");
            return null;
        }
        ParamBean streamBean = inputModuleBean.findParamBeanByKey("isStream");
        // A missing isStream parameter is taken to mean no product is loaded yet.
        if (streamBean == null) {
            ConsoleLogger.print("Please select product first.");
            return null;
        }

        Boolean state = (Boolean) streamBean.getValue().getValue();
        // A null value leaves the box unchecked, since setSelection needs a primitive boolean.
        streamCheckBox.setSelection(state == null ? false : state);

        // Sensors without modes are left out, so every name in the combo has at least one mode to
        // select.
        this.sensorNames = ModuleDataCenter.getInstance().getAllSensorBeans()
                .stream().filter(e -> e.getModes().size() > 0)
                .map(SensorBean::getSensorName).collect(Collectors.toList());
        for (int i = 0; i < sensorNames.size(); i++) {
            sensorNameCombo.add(sensorNames.get(i));
        }
        // Selecting the first sensor and building its modes here sets sensorWidth and sensorHeight
        // before the output size defaults are filled in below.
        sensorNameCombo.select(0);
        updateSensorModeCombo(sensorNameCombo.getText());
        // Choosing another sensor rebuilds its modes and selects the index stored in the sensor
        // module's mode parameter, not the index previously chosen in the combo.
        sensorNameCombo.addListener(SWT.Selection, e -> {
            updateSensorModeCombo(sensorNameCombo.getText());
        });
        sensorModeCombo.addListener(SWT.Selection, e -> {
            // The combo items were added in getModes order, so the combo index maps directly to
            // the mode list index.
            sensorMode = sensorBean.getModes().get(sensorModeCombo.getSelectionIndex());
            sensorWidth = sensorMode.getSize().getWidth();
            sensorHeight = sensorMode.getSize().getHeight();
            formatMode = sensorMode.getHdr();
        });

        ParamBean tileJointParamBean = tileModuleBean.findParamBeanByKey("joint");
        assert tileJointParamBean != null;
        // Items come from the parameter's option list, so combo index, option index and stored
        // value are the same number.
        for (String option : tileJointParamBean.getValue().getOptions()) {
            tileModeCombo.add(option);
        }
        tileModeCombo.select(0);

        ParamBean tileOperationParamBean = tileModuleBean.findParamBeanByKey("operation");
        assert tileOperationParamBean != null;
        for (String operation : tileOperationParamBean.getValue().getOptions()) {
            tileOperationCombo.add(operation);
        }
        tileOperationCombo.select(0);
        // Right after select(0) the index is 0, so the tile mode combo always starts disabled
        // until a tile operation is selected here or by updateUI.
        if (tileOperationCombo.getSelectionIndex() == 0) {
            tileModeCombo.setEnabled(false);
        } else {
            tileModeCombo.setEnabled(true);
        }
        tileOperationCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String tileOperation = tileOperationCombo.getText();
                // okPressed still writes the tile mode combo's index even while the combo is
                // disabled.
                if (tileOperation.equals("General")) {
                    tileModeCombo.setEnabled(false);
                } else {
                    tileModeCombo.setEnabled(true);
                }
            }
        });
        ParamBean outputPathParamBean = outputModuleBean.findParamBeanByKey("type");
        assert outputPathParamBean != null;
        // The loop variable outputPath shadows the static field of the same name; the static is
        // not changed here.
        for (String outputPath : outputPathParamBean.getValue().getOptions()) {
            outputPathCombo.add(outputPath);
        }
        outputPathCombo.select(0);

        ParamBean formatParamBean = outputModuleBean.findParamBeanByKey(":format");
        assert formatParamBean != null;
        for (String format : formatParamBean.getValue().getOptions()) {
            outputFormatCombo.add(format);
        }
        outputFormatCombo.select(0);

        ParamBean bayerPatternParamBean = outputModuleBean.findParamBeanByKey(":bayerPattern");
        assert bayerPatternParamBean != null;
        for (String bayerPattern : bayerPatternParamBean.getValue().getOptions()) {
            outputBayerPatternCombo.add(bayerPattern);
        }
        outputBayerPatternCombo.select(0);

        ParamBean bitsParamBean = outputModuleBean.findParamBeanByKey(":bits");
        assert bitsParamBean != null;
        // The bits bounds come from the parameter's max and min, truncated to int, and the field
        // and scale start at the minimum.
        final int maxBits = bitsParamBean.getValue().getMax().intValue();
        final int minBits = bitsParamBean.getValue().getMin().intValue();
        outputBitsScale.setMaximum(maxBits);
        outputBitsScale.setMinimum(minBits);
        outputBitsScale.setSelection(minBits);
        outputBitsInput.setText(String.valueOf(minBits));
        // Validates, truncates and clamps the typed value, then moves the scale to it. Example
        // with bounds 8 and 12: "10.7" becomes 10, "20" becomes 12, and "abc" brings back the last
        // accepted text.
        outputBitsInput.addListener(SWT.Deactivate, new Listener() {
            @Override
            public void handleEvent(Event e) {
                String valueStr = outputBitsInput.getText();
                if (!inputCheck(valueStr)) {
                    outputBitsInput.setText(lastBitsInput);
                    return;
                }
                // The regex check makes parseDouble succeed; the int cast truncates toward zero,
                // and a number too large for int saturates to Integer.MAX_VALUE and is then
                // clamped to maxBits.
                int num = (int) Double.parseDouble(valueStr);
                if (num <= minBits) {
                    num = minBits;
                } else if (num >= maxBits) {
                    num = maxBits;
                }
                outputBitsInput.setText(String.valueOf(num));
                lastBitsInput = outputBitsInput.getText();
                outputBitsScale.setSelection(num);
            }
        });

        // Enter sends the Deactivate event so the same validation runs without leaving the field.
        outputBitsInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    outputBitsInput.notifyListeners(SWT.Deactivate, new Event());
                }
            }
        });
        // Writes the scale value to the field and sends Deactivate so the text handler records it
        // as lastBitsInput.
        outputBitsScale.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String str = String.valueOf(outputBitsScale.getSelection());
                outputBitsInput.setText(str);
                outputBitsInput.notifyListeners(SWT.Deactivate, new Event());
                // The static outputBits is changed here, in updateUI and on OK, not by the text
                // handler above.
                outputBits = outputBitsScale.getSelection();
            }
        });

        // Modify fires on every edit, including the setText done by the scale listener; text that
        // Integer.valueOf rejects, such as "", "2.5" or "abc", leaves the scale as it is.
        framerateInput.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                String valueStr = framerateInput.getText();
                try {
                    frameRateScale.setSelection(Integer.valueOf(valueStr));
                } catch (NumberFormatException e1) {
                    // The scale keeps its value while the text is not a number.
                }
            }
        });
        // Setting the text fires the Modify listener above, which sets the scale to the same value
        // again.
        frameRateScale.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String str = String.valueOf(frameRateScale.getSelection());
                framerateInput.setText(str);
            }
        });

        // The default output size is the sensor mode size captured by the updateSensorModeCombo call
        // above. That call must therefore run before this point, or both fields show 0.
        outputWidthInput.setText(String.valueOf(sensorWidth));
        // The height field is filled the same way, from the sensorHeight captured by the same
        // call.
        outputHeightInput.setText(String.valueOf(sensorHeight));
        // Unparsable text, including empty or negative input, falls back to sensorWidth; values at
        // or above sensorWidth become sensorWidth; smaller values are rounded down to a multiple
        // of 16, because val / 16 is integer division before Math.round.
        outputWidthInput.addListener(SWT.Deactivate, e -> {
            int val = 0;
            try {
                val = Integer.parseUnsignedInt(outputWidthInput.getText());
            } catch (NumberFormatException e1) {
                val = sensorWidth;
            }
            int width = 0;
            if (val >= sensorWidth) {
                width = sensorWidth;
            } else {
                // Worked example: 1000 / 16 is 62 in integer division, so the width becomes 992;
                // any value below 16 becomes 0.
                int multiple = Math.round(val / 16);
                width = 16 * multiple;
            }
            outputWidthInput.setText(String.valueOf(width));
            outputWidthInput.notifyListeners(SWT.Selection, new Event());
        });

        outputWidthInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Text that fails the numeric check makes Enter do nothing, though deactivating
                // the field still runs the Deactivate handler.
                if (!inputCheck(outputWidthInput.getText())) {
                    return;
                }
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    outputWidthInput.notifyListeners(SWT.Deactivate, new Event());
                }
            }
        });
        // Height is only capped at sensorHeight, with no rounding: with sensorHeight 1080, "2000"
        // becomes 1080, "500" stays 500 and "x" becomes 1080.
        outputHeightInput.addListener(SWT.Deactivate, e -> {
            int val = 0;
            try {
                val = Integer.parseUnsignedInt(outputHeightInput.getText());
            } catch (NumberFormatException e1) {
                val = sensorHeight;
            }
            int height = Math.min(sensorHeight, val);
            outputHeightInput.setText(String.valueOf(height));
            outputHeightInput.notifyListeners(SWT.Selection, new Event());
        });

        outputHeightInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (!inputCheck(outputHeightInput.getText())) {
                    return;
                }
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    outputHeightInput.notifyListeners(SWT.Deactivate, new Event());
                }
            }
        });
        // Reading from the device comes last so its values replace the defaults set above; when
        // not connected the defaults stay.
        if (dialogSettingManager.getIsConnected()) {
            this.readAndUpdateModuleBean();
        }

        return composite;
    }

    @Override
    protected void okPressed() {
        try {
            dialogSettingManager.setIsConnected(true);
            try {
                // The frame rate is parsed before any module is written, so bad text writes none.
                int framerate = Integer.parseInt(framerateInput.getText());
                // write output module
                outputPath = outputPathCombo.getText();
                outputFormat = outputFormatCombo.getText();
                // Non-numeric width or height text throws NumberFormatException here and shows the
                // warning; outputPath and outputFormat have already been assigned by then.
                outputWidth = Integer.valueOf(outputWidthInput.getText());
                outputHeight = Integer.valueOf(outputHeightInput.getText());
                outputBayerPattern = outputBayerPatternCombo.getText();
                outputBits = outputBitsScale.getSelection();
                // Option-type parameters receive the combo index, which matches the option order
                // used to fill each combo.
                outputModuleBean.findParamBeanByKey("type").getValue().setCurrentValue(outputPathCombo.getSelectionIndex());
                outputModuleBean.findParamBeanByKey(":width").getValue().setCurrentValue(outputWidth);
                outputModuleBean.findParamBeanByKey(":height").getValue().setCurrentValue(outputHeight);
                outputModuleBean.findParamBeanByKey(":bayerPattern").getValue().setCurrentValue(outputBayerPatternCombo.getSelectionIndex());
                outputModuleBean.findParamBeanByKey(":bits").getValue().setCurrentValue(outputBitsScale.getSelection());
                outputModuleBean.findParamBeanByKey(":format").getValue().setCurrentValue(outputFormatCombo.getSelectionIndex());
                List<ParamBean> outputModuleParams = new ArrayList<>();
                outputModuleParams.add(outputModuleBean.findParamBeanByKey("type"));
                outputModuleParams.add(outputModuleBean.findParamBeanByKey(":width"));
                outputModuleParams.add(outputModuleBean.findParamBeanByKey(":height"));
                outputModuleParams.add(outputModuleBean.findParamBeanByKey(":format"));
                outputModuleParams.add(outputModuleBean.findParamBeanByKey(":bayerPattern"));
                outputModuleParams.add(outputModuleBean.findParamBeanByKey(":bits"));
                String outputModuleRequestString = ModuleDataCenter.getInstance().generateModuleRequestJsonString(outputModuleParams, true);
                String response = ClientHolder.getInstance().sendSyncRequest(outputModuleRequestString);
                // An empty or null response stops the whole write sequence here and leaves the
                // dialog open.
                if (StrUtil.isEmpty(response)) {
                    return;
                }
                // Per-key failures are only logged; the tile, sensor and input writes still
                // proceed.
                JSONArray jsonAr = JSONUtil.parseArray(response);
                for (int i = 0; i < jsonAr.size(); i++) {
                    JSONObject paramObj = jsonAr.getJSONObject(i);
                    String key = paramObj.getStr("key");
                    String message = paramObj.getStr("message");
                    if (!StrUtil.isEmpty(message)) {
                        ConsoleLogger.printErrorMsg("WriteOuputModuleData Failed: {" + key + " : " + message + "}");
                    }
                }

                // write tile module
                tileModuleBean.findParamBeanByKey("operation").getValue().setCurrentValue(tileOperationCombo.getSelectionIndex());
                tileModuleBean.findParamBeanByKey("joint").getValue().setCurrentValue(tileModeCombo.getSelectionIndex());
                List<ParamBean> tileModuleParams = new ArrayList<>();
                tileModuleParams.add(tileModuleBean.findParamBeanByKey("operation"));
                tileModuleParams.add(tileModuleBean.findParamBeanByKey("joint"));
                String tileString = ModuleDataCenter.getInstance().generateModuleRequestJsonString(tileModuleParams, true);
                response = ClientHolder.getInstance().sendSyncRequest(tileString);
                if (StrUtil.isEmpty(response)) {
                    return;
                }
                jsonAr = JSONUtil.parseArray(response);
                for (int i = 0; i < jsonAr.size(); i++) {
                    JSONObject paramObj = jsonAr.getJSONObject(i);
                    String key = paramObj.getStr("key");
                    String message = paramObj.getStr("message");
                    if (!StrUtil.isEmpty(message)) {
                        ConsoleLogger.printErrorMsg("WriteTileModuleData Failed: {" + key + " : " + message + "}");
                    }
                }
                // write sensor module
                sensorModuleBean.findParamBeanByKey("name").getValue().setCurrentValue(sensorNameCombo.getText());
                // Math.max turns an index of -1, meaning no mode is selected, into mode 0.
                sensorModuleBean.findParamBeanByKey("mode").getValue().setCurrentValue(Math.max(sensorModeCombo.getSelectionIndex(), 0));
                // The sensor module is sent whole, as it was read whole in
                // readAndUpdateModuleBean.
                String sensorString = ModuleDataCenter.getInstance().generateModuleRequestJsonString(sensorModuleBean, true);
                response = ClientHolder.getInstance().sendSyncRequest(sensorString);
                if (StrUtil.isEmpty(response)) {
                    return;
                }
                jsonAr = JSONUtil.parseArray(response);
                for (int i = 0; i < jsonAr.size(); i++) {
                    JSONObject paramObj = jsonAr.getJSONObject(i);
                    String key = paramObj.getStr("key");
                    String message = paramObj.getStr("message");
                    if (!StrUtil.isEmpty(message)) {
                        ConsoleLogger.printErrorMsg("WriteSensorModuleData Failed: {" + key + " : " + message + "}");
                    }
                }

                // write input module
                inputModuleBean.findParamBeanByKey("isStream").getValue().setCurrentValue(streamCheckBox.getSelection());
                // The frame rate written here is the value parsed at the top of the method, not
                // the scale position.
                inputModuleBean.findParamBeanByKey("type").getValue().setCurrentValue(inputTypeCombo.getSelectionIndex());
                inputModuleBean.findParamBeanByKey("framerate").getValue().setCurrentValue(framerate);
                List<ParamBean> inputModuleParams = new ArrayList<>();
                inputModuleParams.add(inputModuleBean.findParamBeanByKey("type"));
                inputModuleParams.add(inputModuleBean.findParamBeanByKey("framerate"));
                inputModuleParams.add(inputModuleBean.findParamBeanByKey("isStream"));
                String inputModuleRequestString = ModuleDataCenter.getInstance().generateModuleRequestJsonString(inputModuleParams, true);

                // With a TCP server the input request goes to VideoView, and the dialog closes
                // without waiting for a response; otherwise it is sent asynchronously and the
                // dialog closes only on success.
                if (dialogSettingManager.getServerType().equals("TCP")) {
                    VideoView videoView = new VideoView();
                    // The start or stop choice follows the isStream parameter's value, so the same
                    // request either starts or stops the preview stream.
                    if ((Boolean) inputModuleBean.findParamBeanByKey("isStream").getValue().getValue()) {
                        videoView.start(inputModuleRequestString);
                    } else {
                        videoView.stop(inputModuleRequestString);
                    }
                    ConsoleLogger.print(" >> " + inputModuleRequestString);
                    // cancelPressed closes the dialog with the cancel return code, even though the
                    // settings were written.
                    cancelPressed();
                } else {
                    ClientHolder.getInstance().sendAsyncRequest(inputModuleRequestString, new ClientHolder.ResponseListener() {
                        @Override
                        public void success(String response) {
                            // Runs when the asynchronous response arrives; per-key failures are
                            // logged and the dialog is still closed afterwards.
                            JSONArray jsonAr = JSONUtil.parseArray(response);
                            for (int i = 0; i < jsonAr.size(); i++) {
                                JSONObject paramObj = jsonAr.getJSONObject(i);
                                String key = paramObj.getStr("key");
                                String message = paramObj.getStr("message");
                                if (!StrUtil.isEmpty(message)) {
                                    ConsoleLogger.printErrorMsg("WriteInputModuleData Failed: {"+ key + " : " + message + "}");
                                }
                            }
                            // close preview dialog when response is received.
                            cancelPressed();
                        }
                        @Override
                        public void failed(String response) {
                            // On failure only an error is logged and the dialog stays open, so the
                            // user can press OK again.
                            ConsoleLogger.printErrorMsg("ReadSensorData Failed");
                        }
                    });
                }
            } catch (NumberFormatException e) {
                // Covers bad frame rate, width or height text; the dialog stays open and the
                // connection flag remains true.
                MessageDialog.openWarning(getShell(), "Warning", "Please input numbers for the frame rate and the output size.");
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure during the writes clears the connection flag, so the next
                // dialog skips reading from the device.
                dialogSettingManager.setIsConnected(false);
            }
        } catch (Exception e) {
            // Catches anything thrown outside the inner block, such as by the connection-flag
            // update, and only prints it.
            e.printStackTrace();
        }
    }
}
