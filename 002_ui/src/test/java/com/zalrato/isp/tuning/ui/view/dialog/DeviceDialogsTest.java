/*
 * Checks the device dialogs (preview, capture, image input, registers, import and export,
 * preferences, ROI drawing, image viewers and the Json/Xml editor) in a running workbench. Each
 * dialog is opened without blocking, driven through synthesized SWT events and private fields read
 * by reflection, and then the device is queried through ClientHolder to see what was written.
 * DeviceStandIn is restarted over HTTP once for the class. Each test gets a workspace project, a
 * fresh temporary directory for files, and a repeating timer that records and closes message boxes
 * into messages, which tests consume with remove. File choosers are answered by a background
 * thread that posts real key events, and tearDown stops the timer and closes editors and any
 * dialog windows left open.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.handler.TcpPreviewHandler;
import com.zalrato.isp.tuning.ui.view.DetailView;
import com.zalrato.isp.tuning.ui.view.FeaturesView;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.core.UIPlugin;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;
import com.zalrato.isp.tuning.ui.handler.ExportHandler;
import com.zalrato.isp.tuning.ui.handler.ImportHandler;
import com.zalrato.isp.tuning.ui.view.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The device dialogs against the stand-in: preview, capture, image input, registers, import and
 * export, preferences. Message boxes the dialogs open are recorded and closed.
 */
public class DeviceDialogsTest {
    /**
     * Texts of closed message boxes, oldest first; tests take off the ones they expect with
     * remove(0) or remove(text).
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * While true, closeMessageBoxes keeps rescheduling itself; tearDown clears it.
     */
    private boolean watching;
    /**
     * Per-test temporary directory: capture() points the save path here, test inputs are written
     * here, and frames() lists it.
     */
    private File dir;

    @BeforeAll
    public static void freshDevice() throws Exception {
        // One restart for the class; setUp and the TCP test then only pick the transport with use.
        DeviceStandIn.restart("HTTP");
    }

    @BeforeEach
    public void setUp() throws Exception {
        // The project is created only on the first test and reused after that, but it is opened
        // every time.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("dialogsTest");
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        UIPlugin.getInstance().changeCurrentProject(project, "ISP8000_V2201");
        DeviceStandIn.use("HTTP");
        dir = Files.createTempDirectory("isp5").toFile();
        watching = true;
        closeMessageBoxes();
    }

    @AfterEach
    public void tearDown() {
        watching = false;
        // setUp's project change opens the Detail editor, which rebuilds on each module change or
        // refresh through an asyncExec posted from a helper thread; pending rebuilds run here,
        // before the editor is closed, not in the next test.
        UiTestUtil.spin(300);
        // Passing false closes the editors without asking to save.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        for (Shell shell : Display.getCurrent().getShells()) {
            String text = shell.getText();
            // Matches JFace dialogs by their shell data, the Video window, frame windows ending in
            // .yuv, and fixed tool titles; close lets each window run its own close handling.
            if (shell.getData() instanceof org.eclipse.jface.dialogs.Dialog || text.equals("Video") || text.endsWith(".yuv")
                    || Arrays.asList("Capture", "Import", "Export", "Image Input", "ImageReader").contains(text)) {
                shell.close();
            }
        }
    }

    /** Preview writes output, tile, sensor and input; capture then saves N frames of that size. */
    @Test
    public void previewThenCaptureSavesFramesOfTheOutputFormat() throws Exception {
        preview("YUV444 Planer", 640, 480, true);
        assertEquals(640, (int) read("OPT", ":width"));
        // The device stores YUV444 Planer as format code 3, and the stream flag as true.
        assertEquals(3, (int) read("OPT", ":format"));
        assertEquals(Boolean.TRUE, read("IPT", "isStream"));

        DialogSettingManager.getInstance().setIsAutoRead(true);
        // Runtime exceptions from UI listeners are collected instead of thrown, so an error such
        // as closing the waiting window twice shows up in thrown; the old handler is put back
        // before the check.
        List<RuntimeException> thrown = new ArrayList<>();
        Consumer<RuntimeException> handler = Display.getCurrent().getRuntimeExceptionHandler();
        Display.getCurrent().setRuntimeExceptionHandler(thrown::add);
        CaptureDialog capture = capture(3, false);
        // The capture dialog closes itself on Capture, leaving its shell either null or disposed.
        assertTrue(capture.getShell() == null || capture.getShell().isDisposed());
        // Three separate files, each 640 * 480 * 3 = 921600 bytes, three full planes of 8 bits
        // each.
        waitFor(() -> frames().size() == 3 && frames().stream().allMatch(f -> f.length() == 640 * 480 * 3), 20000);
        assertTrue(frames().get(0).getName().startsWith("YUV_640x480_8bits_444p"), frames().get(0).getName());
        // each YUV frame is shown in its own window, named after the saved file
        waitFor(() -> Arrays.stream(Display.getCurrent().getShells()).filter(s -> s.getText().endsWith(".yuv")).count() == 3, 5000);

        // The files are removed so that frames() sees only the next capture's output.
        for (File f : frames()) {
            f.delete();
        }
        // With the check boxes set, both frames go into one file of 2 * 921600 = 1843200 bytes
        // whose name contains _video_2.
        capture(2, true);
        waitFor(() -> frames().size() == 1 && frames().get(0).length() == 2 * 640 * 480 * 3, 20000);
        assertTrue(frames().get(0).getName().contains("_video_2"));
        // Lets late window closes reach the collecting handler before it is replaced.
        UiTestUtil.spin(500);
        Display.getCurrent().setRuntimeExceptionHandler(handler);
        assertTrue(thrown.isEmpty(), "each capture closes its waiting window once: " + thrown);
        assertEquals(dir.getPath(), DialogSettingManager.getInstance().getCaptureSavePath());

        // empty save path, then no auto read: warnings, nothing captured
        DialogSettingManager.getInstance().setCaptureSavePath("");
        CaptureDialog empty = open(new CaptureDialog(shell()));
        // The frame-count box is the Text showing 1. After 2.5 is typed and focus leaves, the
        // scale reads 2, so the fraction is dropped.
        Text count = all(empty.getShell(), Text.class).stream().filter(t -> "1".equals(t.getText())).findFirst().get();
        count.setText("2.5");
        count.notifyListeners(SWT.Deactivate, new Event());
        assertEquals(2, all(empty.getShell(), Scale.class).get(0).getSelection());
        click(button(empty.getShell(), "Capture"));
        // With an empty save path, Capture is refused with this message.
        assertEquals("Please select save path.", messages.remove(0));
        empty.close();
    }

    /** Preview OK applies and reports typed bits; a frame rate that is no number writes nothing and says so. */
    @Test
    public void previewOkTakesTypedBitsAndRefusesABadFrameRate() throws Exception {
        preview("YUV444 Planer", 640, 480, false);
        PreviewDialog dialog = open(new PreviewDialog(shell()));
        // Controls are reached through the dialog's private fields by name.
        Text bits = (Text) field(dialog, "outputBitsInput");
        bits.setText("10");
        bits.notifyListeners(SWT.Deactivate, new Event());
        ((Text) field(dialog, "outputWidthInput")).setText("320");
        Text rate = (Text) field(dialog, "framerateInput");
        String fps = rate.getText();
        // With an empty frame rate, OK is refused; the device stays connected and its width stays
        // 640, so the typed 320 was not written.
        rate.setText("");
        click(button(dialog.getShell(), "OK"));
        assertEquals("Please input numbers for the frame rate and the output size.", messages.remove(0));
        assertTrue(DialogSettingManager.getInstance().getIsConnected());
        assertEquals(640, (int) read("OPT", ":width"));
        rate.setText(fps);
        click(button(dialog.getShell(), "OK"));
        // Window.close sets the shell to null, which marks that the second OK was accepted.
        waitFor(() -> dialog.getShell() == null, 10000);
        // The applied value is read before the device is set back to 8 bits for later tests, and
        // checked only after that.
        Object applied = read("OPT", ":bits");
        ClientHolder.getInstance().sendSyncRequest("[{\"category\":\"OPT\",\"key\":\":bits\",\"value\":{\"current\":8}}]");
        assertEquals(10, (int) applied);
        assertEquals(10, PreviewDialog.getOutputBits());
    }

    /** Over TCP the stream goes through VideoView; a later preview with the stream off ends it. */
    @Test
    public void tcpPreviewShowsFramesAndStopEndsThem() throws Exception {
        // Switches the device to TCP; the finally block puts HTTP back even if an assertion fails.
        DeviceStandIn.use("TCP");
        try {
            preview("YUV420 Semi-Planar", 320, 240, true);
            // This static field holds the live VideoView, or null when no stream is showing.
            Field running = VideoView.class.getDeclaredField("running");
            running.setAccessible(true);
            Object view = running.get(null);
            assertNotNull(view);
            // Waits for the first frame's image; its width of 320 matches the chosen output.
            waitFor(() -> field(view, "image") != null, 10000);
            Shell video = (Shell) field(view, "shell");
            assertEquals("Video", video.getText());
            assertEquals(320, ((org.eclipse.swt.graphics.Image) field(view, "image")).getBounds().width);

            // A preview with the stream off disposes the Video window, clears running and sets the
            // device's isStream to false.
            preview("YUV420 Semi-Planar", 320, 240, false);
            waitFor(video::isDisposed, 5000);
            assertNull(running.get(null));
            waitFor(() -> Boolean.FALSE.equals(read("IPT", "isStream")), 5000);
        } finally {
            DeviceStandIn.use("HTTP");
        }
    }

    /** Raw files sent as the input are what later captures show; bad sizes are refused. */
    @Test
    public void imageInputIsWhatLaterCapturesShow() throws Exception {
        preview("YUV444 Planer", 64, 48, false);
        File raw = new File(dir, "in.raw");
        // One byte per pixel, 64 * 48 = 3072 bytes, all set to 200.
        byte[] grey = new byte[64 * 48];
        Arrays.fill(grey, (byte) 200);
        Files.write(raw.toPath(), grey);

        ImageInputDialog input = open(new ImageInputDialog(shell()));
        Text width = (Text) field(input, "widthInput");
        // With no image chosen, the first refusal names the image; once a path is added, the
        // non-numeric width 6x is refused next.
        width.setText("6x");
        click(button(input.getShell(), "OK"));
        // remove(text) returns true only once the message has arrived, and it also removes it.
        waitFor(() -> messages.remove("Plaese select input image"), 3000);
        @SuppressWarnings("unchecked")
        List<String> paths = (List<String>) field(input, "imagePath");
        paths.add(raw.getPath());
        click(button(input.getShell(), "OK"));
        waitFor(() -> messages.remove("Plaese input width"), 3000);
        width.setText("64");
        ((Text) field(input, "heightInput")).setText("48");
        click(button(input.getShell(), "OK"));
        waitFor(() -> messages.contains("Image upload success!"), 10000);
        // After the upload, the device reports input type 0.
        assertEquals(0, (int) read("IPT", "type"));

        DialogSettingManager.getInstance().setIsAutoRead(true);
        capture(1, true);
        // One frame of 64 * 48 * 3 = 9216 bytes; its first 3072 bytes, the luma plane, are checked
        // below.
        waitFor(() -> frames().size() == 1 && frames().get(0).length() == 64 * 48 * 3, 20000);
        byte[] frame = Files.readAllBytes(frames().get(0).toPath());
        int y = frame[0] & 0xFF;
        for (int i = 0; i < 64 * 48; i++) {
            assertEquals(y, frame[i] & 0xFF, "a flat raw input gives a flat luma plane");
        }
        assertTrue(y > 100, "luma " + y);
    }

    /** Registers written and read back in hex, the bit boxes follow the value, bad hex is cleared. */
    @Test
    public void editRegisterWritesReadsAndShowsBits() throws Exception {
        EditRegisterDialog dialog = open(new EditRegisterDialog(shell()));
        Text address = (Text) field(dialog, "addressText");
        Text value = (Text) field(dialog, "valueText");
        Table table = (Table) field(dialog, "registerTable");
        // On Deactivate the hex text 1a0 is reformatted as 0x followed by eight upper-case hex
        // digits.
        address.setText("1a0");
        address.notifyListeners(SWT.Deactivate, new Event());
        assertEquals("0x000001A0", address.getText());
        value.setText("zz");
        value.notifyListeners(SWT.Deactivate, new Event());
        // Text that is not hex is cleared.
        assertEquals("", value.getText());
        value.setText("abcd");
        value.notifyListeners(SWT.Deactivate, new Event());
        assertEquals("0x0000ABCD", value.getText());
        @SuppressWarnings("unchecked")
        List<Button> bits = (List<Button>) field(dialog, "checkBoxes");
        // Box i stands for bit 31 - i. For 0xABCD, bit 0 is 1 (box 31), bit 1 is 0 (box 30) and
        // bit 15 is 1 (box 16); unchecking box 31 clears bit 0 and gives 0xABCC.
        assertTrue(bits.get(31).getSelection() && !bits.get(30).getSelection() && bits.get(16).getSelection());
        click(bits.get(31));
        assertEquals("0x0000ABCC", value.getText());
        click(button(dialog.getShell(), "Add"));
        List<RuntimeException> thrown = new ArrayList<>();
        Consumer<RuntimeException> handler = Display.getCurrent().getRuntimeExceptionHandler();
        // Typing into the type combo must not throw in any listener and must leave row 0's type at
        // ISP.
        Display.getCurrent().setRuntimeExceptionHandler(thrown::add);
        ((Combo) field(dialog, "typeCombo")).setText("Sens");
        Display.getCurrent().setRuntimeExceptionHandler(handler);
        assertTrue(thrown.isEmpty() && "ISP".equals(table.getItem(0).getText(2)), "the type is chosen from the list, not typed: " + thrown);

        address.setText("0x10");
        address.notifyListeners(SWT.Deactivate, new Event());
        ((Combo) field(dialog, "typeCombo")).select(1);
        value.setText("0x12345678");
        value.notifyListeners(SWT.Deactivate, new Event());
        click(button(dialog.getShell(), "Add"));
        assertEquals(2, table.getItemCount());

        // Write sends both rows, and register() reads each back from the device with its own type
        // (0 and 1).
        click(button(dialog.getShell(), "Write"));
        assertEquals("0x0000ABCC", table.getItem(0).getText(1));
        assertEquals("0x12345678", table.getItem(1).getText(1));
        assertEquals("0x0000ABCC", register("000001A0", 0));
        assertEquals("0x12345678", register("00000010", 1));

        // Row 0 is overwritten only in the table, so Read must bring the device value back.
        table.getItem(0).setText(1, "0x00000000");
        click(button(dialog.getShell(), "Read"));
        assertEquals("0x0000ABCC", table.getItem(0).getText(1));
        assertEquals("0x12345678", table.getItem(1).getText(1));
        dialog.close();
    }

    /** Export writes the device's settings to a file; importing a file changes the device store. */
    @Test
    public void exportThenImportSettingsFiles() throws Exception {
        File exported = new File(dir, "exported.json");
        // The typing thread starts before the handler opens the chooser; save mode makes it press
        // Ctrl+A instead of Ctrl+L.
        typeIntoFileDialog(exported.getPath(), true);
        new ExportHandler().execute(new ExecutionEvent());
        waitFor(exported::isFile, 15000);
        // Export also reports through a message box, which is cleared once the file has been
        // checked.
        waitFor(() -> !messages.isEmpty(), 5000);
        JSONObject doc = JSONUtil.parseObj(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        assertNotNull(doc.getJSONObject("sensor").getJSONObject("AWB").getJSONArray("illumination"));
        messages.clear();

        // Picks a joint value that differs from the current one (1 becomes 2, anything else
        // becomes 1), so a successful import shows as a change.
        int joint = (Integer) read("TILE", "joint") == 1 ? 2 : 1;
        File good = new File(dir, "settings.json");
        Files.write(good.toPath(), ("{\"params\":{\"TILE\":{\"joint\":" + joint + "}}}").getBytes(StandardCharsets.UTF_8));
        typeIntoFileDialog(good.getPath(), false);
        new ImportHandler().execute(new ExecutionEvent());
        waitFor(() -> !messages.isEmpty(), 15000);
        assertTrue(messages.get(0).endsWith("success!"), messages.get(0));
        assertEquals(joint, (int) read("TILE", "joint"));

        // a file that does not parse: the device answers a message, shown as a failure, and the
        // waiting window closes
        File bad = new File(dir, "bad.json");
        Files.write(bad.toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
        typeIntoFileDialog(bad.getPath(), false);
        boolean[] waitingClosed = new boolean[1];
        // A display Close filter sees every shell's Close event; the flag is set once the Import
        // waiting window closes and stays set because of the |=.
        org.eclipse.swt.widgets.Listener closed = e -> waitingClosed[0] |= "Import".equals(((Shell) e.widget).getText());
        Display.getCurrent().addFilter(SWT.Close, closed);
        new ImportHandler().execute(new ExecutionEvent());
        waitFor(() -> waitingClosed[0], 15000);
        Display.getCurrent().removeFilter(SWT.Close, closed);
        // The success message from the good import is still at index 0, so the failure is expected
        // at index 1, and joint must be unchanged.
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(1).startsWith("Import data from " + bad.getPath() + " failed: "), messages.get(1));
        assertEquals(joint, (int) read("TILE", "joint"));
    }

    /** The preferences write through to the setting store and act on the capture check. */
    @Test
    public void preferencesAreKeptAndAct() throws Exception {
        DialogSettingManager settings = DialogSettingManager.getInstance();
        settings.setIsAutoRead(true);
        PreferencesDialog dialog = open(new PreferencesDialog(shell()));
        List<Button> boxes = all(dialog.getShell(), Button.class);
        // Only check buttons are kept; the first one turns auto read from true to false.
        boxes.removeIf(b -> (b.getStyle() & SWT.CHECK) == 0);
        click(boxes.get(0));
        assertFalse(settings.getIsAutoRead());
        // The value is found by scanning the plugin's dialog setting sections for the key.
        assertEquals("false", findSetting("PreferencesDialog.IS.AUTOREAD"));
        dialog.close();

        preview("YUV444 Planer", 64, 48, false);
        settings.setCaptureSavePath(dir.getPath());
        CaptureDialog capture = open(new CaptureDialog(shell()));
        click(button(capture.getShell(), "Capture"));
        // With auto read off, Capture shows this message and no frame is written.
        assertEquals("todo", messages.remove(0));
        capture.close();
        assertTrue(frames().isEmpty());
        // Turns auto read back on for the tests that follow.
        settings.saveIsAutoRead(true);
    }

    /** The drawMatrix row: View takes a snapshot, the regions drawn go back into roi and roiCount. */
    @Test
    public void roiRowDrawsRegionsIntoTheParameter() throws Exception {
        // A 1920x1080 output is what the ROI dialog's snapshot must measure, as checked in
        // drawRegions.
        preview("YUV422 Semi-Planar", 1920, 1080, false);
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Selecting the module item and sending Selection to the tree opens the Detail editor for
        // that module.
        Tree tree = ((TreeViewer) field(page.showView(FeaturesView.ID), "treeViewer")).getTree();
        TreeItem module = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals("Exposure Statistics")).findFirst().get();
        tree.setSelection(module);
        Event select = new Event();
        select.item = module;
        tree.notifyListeners(SWT.Selection, select);
        waitFor(() -> page.getActiveEditor() instanceof DetailView && "Exposure Statistics".equals(((DetailView) page.getActiveEditor()).getPartName()), 10000);
        UiTestUtil.spin(300);
        Composite rows = (Composite) field(page.getActiveEditor(), "contentComposite");
        Label roi = all(rows, Label.class).stream().filter(l -> "roi".equals(l.getText())).findFirst().get();
        Object[] result = new Object[1];
        // View opens the modal ROI dialog and blocks in its loop. This timer runs inside that
        // loop, drives the dialog, and stores the expected roi text or the Throwable; on a
        // Throwable it closes the dialog so the click can return.
        Display.getCurrent().timerExec(500, () -> {
            DrawRoiDialog dialog = (DrawRoiDialog) Arrays.stream(Display.getCurrent().getShells())
                    .filter(sh -> sh.getData() instanceof DrawRoiDialog).findFirst().get().getData();
            try {
                result[0] = drawRegions(dialog);
            } catch (Throwable t) {
                result[0] = t;
                dialog.close();
            }
        });
        click(button(roi.getParent(), "View"));
        // A Throwable here fails the test with its own text.
        assertTrue(result[0] instanceof String, String.valueOf(result[0]));
        ModuleBean bean = ModuleDataCenter.getInstance().getModuleBeanByName("Exposure Statistics");
        assertEquals(result[0], bean.findParamBeanByKey("roi").getValue().getValue().toString());
        assertEquals(2, bean.findParamBeanByKey("roiCount").getValue().getValue());
        // Waits for the editor's rebuilt rows, where the label roiCount is followed by a sibling
        // showing 2.
        waitFor(() -> all((Composite) field(page.getActiveEditor(), "contentComposite"), Label.class).stream()
                .anyMatch(l -> "roiCount".equals(l.getText()) && "2".equals(((Label) l.getParent().getChildren()[1]).getText())), 5000);
    }

    /**
     * Inside the open ROI dialog: clear, draw up to the limit, delete back to two, weigh them, OK.
     * Returns the rows expected in the parameter.
     */
    private String drawRegions(DrawRoiDialog dialog) throws Exception {
        org.eclipse.swt.graphics.Rectangle size = ((org.eclipse.swt.graphics.Image) field(dialog, "image")).getBounds();
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        Table table = (Table) field(dialog, "table");
        List<?> regions = (List<?>) field(dialog, "roiInfos");
        // Del is looked up again each time, because each delete changes the table's buttons.
        while (!regions.isEmpty()) {
            click(button(table, "Del"));
        }
        Canvas canvas = (Canvas) field(dialog, "canvas");
        org.eclipse.swt.graphics.Rectangle area = canvas.getClientArea();
        // canvas points to image pixels as the dialog maps them
        int[] a = { area.width / 10, area.height / 10, area.width / 2, area.height / 3 };
        int[] b = { area.width / 2, area.height / 2, area.width * 3 / 4, area.height * 3 / 4 };
        String expected = "";
        for (int[] r : new int[][] { a, b }) {
            drag(canvas, r[0], r[1], r[2], r[3]);
            int x = r[0] * 1920 / area.width;
            int y = r[1] * 1080 / area.height;
            expected += ",[" + x + "," + y + "," + (r[2] * 1920 / area.width - x) + "," + (r[3] * 1080 / area.height - y) + ",0.5]";
        }
        drag(canvas, 10, 10, 12, 12);
        assertEquals(2, table.getItemCount(), "a drag of 20 pixels or less adds nothing");
        // Row 0 shows x in column 1 and width in column 3, both in image pixels.
        assertEquals(a[0] * 1920 / area.width + " " + (a[2] * 1920 / area.width - a[0] * 1920 / area.width),
                table.getItem(0).getText(1) + " " + table.getItem(0).getText(3));
        while (regions.size() < 25) {
            drag(canvas, 0, 0, area.width / 2, area.height / 2);
        }
        // Any press at the 25-region limit gives the limit message instead of starting a region.
        canvas.notifyListeners(SWT.MouseDown, new Event());
        assertEquals("You have added 25 regions of image", messages.remove(0));
        assertEquals(25, table.getItemCount());
        // The last row's button is clicked each time, so the first two regions, a and b, remain.
        while (regions.size() > 2) {
            List<Button> del = all(table, Button.class);
            click(del.get(del.size() - 1));
        }
        click(button(dialog.getShell(), "OK"));
        // Row 0 still reads 1.0 after the revert below, so the sum of the weights is not 1 yet and
        // OK is refused.
        assertEquals("The sum of all ROIs Weight must be equal to 1 !", messages.remove(0));
        // the weight cells: a bad number reverts, Return commits a good one (truncated to 3 decimals)
        weight(table, 0, "1.5x");
        assertEquals("1.0", table.getItem(0).getText(5));
        weight(table, 0, "0.5009");
        assertEquals("0.500", table.getItem(0).getText(5));
        weight(table, 1, "0.5");
        // With rows at 0.500 and 0.5 the sum is 1, so this OK closes the dialog.
        assertFalse(dialog.getShell() == null, "Return in the weight cell leaves the dialog open");
        click(button(dialog.getShell(), "OK"));
        // Drops the comma before the first row.
        return "[" + expected.substring(1) + "]";
    }

    private static void weight(Table table, int row, String text) throws Exception {
        table.setSelection(row);
        // A double click two pixels inside column 5 opens the cell editor, the only Text in the
        // table.
        org.eclipse.swt.graphics.Rectangle cell = table.getItem(row).getBounds(5);
        Event e = new Event();
        e.x = cell.x + 2;
        e.y = cell.y + 2;
        e.button = 1;
        table.notifyListeners(SWT.MouseDoubleClick, e);
        Text editor = all(table, Text.class).get(0);
        editor.setText(text);
        Display display = table.getDisplay();
        // The shell is activated and the pointer moved over the cell, so the posted Return reaches
        // the editor once it has focus; the editor is disposed when the value is committed.
        editor.getShell().forceActive();
        display.setCursorLocation(table.toDisplay(e.x, e.y));
        waitFor(editor::isFocusControl, 3000);
        post(display, SWT.KeyDown, SWT.CR, '\r', 0, 0);
        post(display, SWT.KeyUp, SWT.CR, '\r', 0, 0);
        waitFor(editor::isDisposed, 3000);
    }

    private static void drag(Canvas canvas, int x0, int y0, int x1, int y1) {
        // MouseDown at the start, then MouseMove and MouseUp at the end, all with button 1.
        for (int[] step : new int[][] { { SWT.MouseDown, x0, y0 }, { SWT.MouseMove, x1, y1 }, { SWT.MouseUp, x1, y1 } }) {
            Event e = new Event();
            e.x = step[1];
            e.y = step[2];
            e.button = 1;
            canvas.notifyListeners(step[0], e);
        }
    }

    /** The image reader shows a 1920x1080 planar YUV444 file; zoom in/out stop at their limits, drags pan. */
    @Test
    public void imageReaderShowsZoomsAndPans() throws Exception {
        // Planes Y, U and V, each 1920 * 1080 bytes, all set to 128. Then U is set to 255 where x
        // < 960 and V to 255 where x >= 960; for x = 100, y = 0 the byte changed is 2073600 + 100.
        byte[] yuv = new byte[1920 * 1080 * 3];
        Arrays.fill(yuv, (byte) 128);
        for (int y = 0; y < 1080; y++) {
            for (int x = 0; x < 1920; x++) {
                yuv[1920 * 1080 * (x < 960 ? 1 : 2) + y * 1920 + x] = (byte) 255;
            }
        }
        File frame = new File(dir, "frame444.yuv");
        Files.write(frame.toPath(), yuv);
        typeIntoFileDialog(frame.getPath(), false);
        TcpPreviewHandler handler = new TcpPreviewHandler();
        // The handler opens a file chooser answered with the frame path, then shows the
        // ImageReader window.
        handler.execute(new ExecutionEvent());
        Shell reader = Arrays.stream(Display.getCurrent().getShells()).filter(s -> "ImageReader".equals(s.getText())).findFirst().get();
        try {
            Canvas canvas = all(reader, Canvas.class).get(0);
            ToolItem[] tools = all(reader, ToolBar.class).get(0).getItems();
            int w = reader.getBounds().width;
            // left half of the frame blue (U high), right half red (V high)
            waitFor(() -> pixel(canvas, 10, 10).blue > 200 && pixel(canvas, w * 3 / 4, 10).red > 200, 10000);

            // Twelve zoom-ins stop at rate 2.0 with the zoom-in button disabled, and 25 zoom-outs
            // stop at 0.1; reset (tool 0) returns to 1.0 and enables both buttons.
            for (int i = 0; i < 12; i++) {
                tools[1].notifyListeners(SWT.Selection, new Event());
            }
            assertEquals(2.0, (double) field(handler, "rate"), 1e-9);
            assertFalse(tools[1].getEnabled());
            for (int i = 0; i < 25; i++) {
                tools[2].notifyListeners(SWT.Selection, new Event());
            }
            assertEquals(0.1, (double) field(handler, "rate"), 1e-9);
            assertFalse(tools[2].getEnabled());
            assertTrue(tools[1].getEnabled());
            tools[0].notifyListeners(SWT.Selection, new Event());
            assertEquals(1.0, (double) field(handler, "rate"), 1e-9);
            assertTrue(tools[1].getEnabled() && tools[2].getEnabled(), "both zoom buttons work again after reset");

            // drag half the window to the left: the red half now starts at the left edge
            Event down = new Event();
            down.x = w * 3 / 4;
            down.y = 50;
            canvas.notifyListeners(SWT.MouseDown, down);
            Event up = new Event();
            up.x = w / 4;
            up.y = 50;
            canvas.notifyListeners(SWT.MouseUp, up);
            // dx is the drag distance, w/4 - 3w/4 = -w/2; for w = 1000 that is 250 - 750 = -500.
            assertEquals(up.x - down.x, (int) field(handler, "dx"));
            waitFor(() -> pixel(canvas, 10, 10).red > 200, 5000);
            // Reset also sets dx back to 0, so the blue half returns to the left edge.
            tools[0].notifyListeners(SWT.Selection, new Event());
            assertEquals(0, (int) field(handler, "dx"));
            waitFor(() -> pixel(canvas, 10, 10).blue > 200, 5000);
        } finally {
            reader.close();
        }
    }

    /** A partial repaint of a Dual Image View canvas still draws the image at the canvas size. */
    @Test
    public void dualImageViewPartialRepaintKeepsTheScale() throws Exception {
        // 400x300 direct 24-bit image, red for x < 200 and blue for the rest.
        org.eclipse.swt.graphics.ImageData data = new org.eclipse.swt.graphics.ImageData(400, 300, 24, new org.eclipse.swt.graphics.PaletteData(0xFF0000, 0xFF00, 0xFF));
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                data.setPixel(x, y, x < 200 ? 0xFF0000 : 0xFF);
            }
        }
        DualImageViewDialog dialog = open(new DualImageViewDialog(shell()));
        for (String n : new String[] { "1", "2" }) {
            // The private image1 and image2 fields are set directly, and each canvas is painted
            // into an offscreen 400x300 image through the event's GC.
            Field image = DualImageViewDialog.class.getDeclaredField("image" + n);
            image.setAccessible(true);
            image.set(dialog, new org.eclipse.swt.graphics.Image(Display.getCurrent(), data));
            org.eclipse.swt.graphics.Image shot = new org.eclipse.swt.graphics.Image(Display.getCurrent(), 400, 300);
            Event paint = new Event();
            paint.gc = new GC(shot);
            // only the top left quarter of the canvas is damaged
            paint.width = 200;
            paint.height = 150;
            ((Canvas) field(dialog, "canvas" + n)).notifyListeners(SWT.Paint, paint);
            paint.gc.dispose();
            org.eclipse.swt.graphics.ImageData drawn = shot.getImageData();
            shot.dispose();
            // The red half covers x < drawn width / 2, so x = 150 is red only if the image is
            // drawn wider than 300 pixels; scaled to the 200-pixel damaged width, it would be
            // blue.
            assertTrue(drawn.palette.getRGB(drawn.getPixel(150, 10)).red > 200, "the left half of image " + n + " stays left");
        }
        dialog.close();
    }

    private static org.eclipse.swt.graphics.RGB pixel(Canvas canvas, int x, int y) {
        // Copies the 1x1 on-screen area at (x, y) from the canvas and converts the pixel through
        // the image's palette.
        org.eclipse.swt.graphics.Image shot = new org.eclipse.swt.graphics.Image(canvas.getDisplay(), 1, 1);
        GC gc = new GC(canvas);
        gc.copyArea(shot, x, y);
        gc.dispose();
        org.eclipse.swt.graphics.ImageData data = shot.getImageData();
        shot.dispose();
        return data.palette.getRGB(data.getPixel(0, 0));
    }

    /** The Json/Xml editor opens, edits and saves a .json and an .xml file; text that does not parse is not saved. */
    @Test
    public void jsonXmlEditorEditsAndSavesFiles() throws Exception {
        File json = new File(dir, "cfg.json");
        Files.write(json.toPath(), " {\n  \"count\": 1\n}\n".getBytes(StandardCharsets.UTF_8));
        JsonXmlEditDialog dialog = open(new JsonXmlEditDialog(shell()));
        StyledText text = all(dialog.getShell(), StyledText.class).get(0);
        typeIntoFileDialog(json.getPath(), false);
        click(button(dialog.getShell(), "Open"));
        assertEquals(" {\n  \"count\": 1\n}\n", text.getText());
        // None of these keys may be blocked by the VerifyKey listeners, including DEL (0x7F) and
        // Ctrl+V (0x16 with CTRL).
        for (char c : "=_?+\u007F\u0016".toCharArray()) {
            Event key = new Event();
            key.character = c;
            key.stateMask = c == '\u0016' ? SWT.CTRL : 0;
            text.notifyListeners(ST.VerifyKey, key);
            assertTrue(key.doit, "key " + (int) c);
        }
        text.replaceTextRange(text.getText().indexOf('1'), 1, "12");
        click(button(dialog.getShell(), "Save"));
        assertEquals("Save Success!", messages.remove(0));
        assertEquals(" {\n  \"count\": 12\n}\n", new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));

        int brace = text.getText().lastIndexOf('}');
        text.replaceTextRange(brace, 1, "");
        assertEquals(255, text.getLineBackground(2).getRed());
        assertEquals(0, text.getLineBackground(2).getGreen(), "the line of a bad edit is red");
        // Save of text that does not parse is refused, and the file keeps count 12.
        click(button(dialog.getShell(), "Save"));
        assertEquals("Syntax error in the file, Please check.", messages.remove(0));
        assertEquals(" {\n  \"count\": 12\n}\n", new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        text.replaceTextRange(brace, 0, "}");
        assertTrue(text.getLineBackground(2).getGreen() > 200, "the red mark goes once the text parses");

        File xml = new File(dir, "set.xml");
        Files.write(xml.toPath(), "<settings>\n  <roi>center</roi>\n</settings>\n".getBytes(StandardCharsets.UTF_8));
        typeIntoFileDialog(xml.getPath(), false);
        click(button(dialog.getShell(), "Open"));
        // After Save as writes the edit to out.xml, a broken closing tag is refused on Save, and
        // set.xml still holds its original text.
        text.replaceTextRange(text.getText().indexOf("center"), 6, "left");
        File copy = new File(dir, "out.xml");
        typeIntoFileDialog(copy.getPath(), true);
        click(button(dialog.getShell(), "Save as"));
        assertEquals("<settings>\n  <roi>left</roi>\n</settings>\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        text.replaceTextRange(text.getText().indexOf("</roi>"), 6, "</ro>");
        click(button(dialog.getShell(), "Save"));
        assertEquals("Syntax error in the file, Please check.", messages.remove(0));
        assertEquals("<settings>\n  <roi>center</roi>\n</settings>\n", new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
        dialog.close();
    }

    // ---- helpers

    private Object findSetting(String key) {
        // Returns the key's value from the first dialog settings section that has it, or null.
        for (org.eclipse.jface.dialogs.IDialogSettings section : UIPlugin.getInstance().getDialogSettings().getSections()) {
            if (section.get(key) != null) {
                return section.get(key);
            }
        }
        return null;
    }

    private static void preview(String format, int width, int height, boolean stream) {
        PreviewSetup.output(format, width, height, stream);
    }

    private CaptureDialog capture(int n, boolean oneFile) {
        // Points the save path at dir, sets the frame count, and toggles each check box whose
        // state differs from oneFile, so every check box ends up equal to oneFile.
        DialogSettingManager.getInstance().setCaptureSavePath(dir.getPath());
        CaptureDialog dialog = open(new CaptureDialog(shell()));
        Scale scale = all(dialog.getShell(), Scale.class).get(0);
        scale.setSelection(n);
        for (Button b : all(dialog.getShell(), Button.class)) {
            if ((b.getStyle() & SWT.CHECK) != 0 && b.getSelection() != oneFile) {
                click(b);
            }
        }
        click(button(dialog.getShell(), "Capture"));
        return dialog;
    }

    private List<File> frames() {
        // Lists .yuv files and .raw files other than the test input in.raw, sorted by name.
        List<File> files = new ArrayList<>(Arrays.asList(dir.listFiles((d, n) -> n.endsWith(".yuv") || n.endsWith(".raw") && !n.equals("in.raw"))));
        files.sort(null);
        return files;
    }

    private Object read(String category, String key) {
        // Sends a one-element request and returns value.current of the first reply entry, typed as
        // the JSON gave it (Integer, Boolean or String).
        String response = ClientHolder.getInstance().sendSyncRequest("[{\"category\":\"" + category + "\",\"key\":\"" + key + "\"}]");
        return JSONUtil.parseArray(response).getJSONObject(0).getJSONObject("value").get("current");
    }

    private String register(String address, int type) {
        // Address and type are set in one request, then the value of that register is read.
        ClientHolder.getInstance().sendSyncRequest("[{\"category\":\"RGT\",\"key\":\"address\",\"value\":{\"current\":\"" + address
                + "\"}},{\"category\":\"RGT\",\"key\":\"type\",\"value\":{\"current\":" + type + "}}]");
        return (String) read("RGT", "value");
    }

    private static Shell shell() {
        // Uses the active shell, or the workbench window's shell when no shell is active.
        return Display.getCurrent().getActiveShell() != null ? Display.getCurrent().getActiveShell()
                : org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    private static <T extends Window> T open(T dialog) {
        // Not blocking lets the test go on driving the dialog on the same thread; the test or
        // tearDown must close it.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Records and closes each JFace message box the code under test opens, also inside nested loops. */
    private void closeMessageBoxes() {
        Display display = Display.getCurrent();
        // Runs every 100 ms on the UI thread, also inside nested loops, until watching is cleared;
        // the message is read by field() from the dialog's superclass.
        display.timerExec(100, () -> {
            for (Shell shell : display.getShells()) {
                if (shell.getData() instanceof MessageDialog && !shell.isDisposed()) {
                    messages.add(String.valueOf(field(shell.getData(), "message")));
                    ((MessageDialog) shell.getData()).close();
                }
            }
            if (watching) {
                closeMessageBoxes();
            }
        });
    }

    /**
     * Answers the next GTK file chooser: types the full path into its location field (XTest
     * events through Display.post, the pointer over the chooser so it has the keyboard).
     */
    public static void typeIntoFileDialog(String path, boolean save) {
        // Must be called before the code opens the chooser, because the typing starts 2 s later on
        // another thread and relies on the chooser's event loop being up by then.
        Display display = Display.getCurrent();
        // the handlers parent their file dialog to the active shell
        org.eclipse.ui.PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
        waitFor(() -> display.getActiveShell() != null, 3000);
        display.setCursorLocation(300, 300);
        // Presses Ctrl+A in a save chooser or Ctrl+L in an open one, types each character of the
        // path as a key down and up, then presses Return, with 300 ms pauses in between.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                post(display, SWT.KeyDown, SWT.CTRL, (char) 0, 0, 0);
                post(display, SWT.KeyDown, 0, save ? 'a' : 'l', 0, 0);
                post(display, SWT.KeyUp, 0, save ? 'a' : 'l', 0, 0);
                post(display, SWT.KeyUp, SWT.CTRL, (char) 0, 0, 0);
                Thread.sleep(300);
                for (char c : path.toCharArray()) {
                    post(display, SWT.KeyDown, 0, c, 0, 0);
                    post(display, SWT.KeyUp, 0, c, 0, 0);
                }
                Thread.sleep(300);
                post(display, SWT.KeyDown, SWT.CR, (char) 0, 0, 0);
                post(display, SWT.KeyUp, SWT.CR, (char) 0, 0, 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "file-dialog-typist").start();
    }

    /**
     * Posts one native event, then waits 15 ms before the next; callable from both the UI thread
     * and the typing thread.
     */
    private static void post(Display display, int type, int keyCode, char character, int x, int y) throws InterruptedException {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = character;
        e.x = x;
        e.y = y;
        display.post(e);
        Thread.sleep(15);
    }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns at
     * once; otherwise the UI is spun 50 ms at a time until the assertion fails with timed out.
     */
    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            UiTestUtil.spin(50);
        }
    }

    private static void click(Button button) {
        // Check, radio and toggle buttons are flipped first, because notifyListeners alone leaves
        // their selection unchanged.
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static Button button(Composite root, String text) {
        // First button under root whose text matches exactly; throws an AssertionError if none
        // does.
        return all(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    private static <T extends Control> List<T> all(Composite root, Class<T> type) {
        return UiTestUtil.all(root, type);
    }

    private static Object field(Object target, String name) {
        // Walks up the class chain, so a private field declared in a superclass is found too;
        // throws an AssertionError if no class declares it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
