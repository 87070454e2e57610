/*
 * Exercises batch tuning from start to finish. It builds BatchParamBean lists from the current
 * template's parameters and runs them through wizard pages or WriteDataBaseProgress. It then
 * checks the jobs and tasks BatchDataCenter stores, the image files written under temporary
 * folders, and the result, compare, JSON and history windows. PreviewSetup prepares the device
 * once for the class; all tests share BatchDataCenter's store and take the job with the highest id
 * as the one they just ran. Screen checks compare pixels copied from the display with what a
 * control prints. Static fields such as BatchWizardPage.jpgImagePath carry state between pages and
 * between tests.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.dao.bean.BatchJob;
import com.zalrato.isp.tuning.core.dao.bean.BatchTask;
import com.zalrato.isp.tuning.core.dao.bean.constant.BatchJobState;
import com.zalrato.isp.tuning.core.model.BatchDataCenter;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;
import com.zalrato.isp.tuning.ui.view.dialog.BatchWizardDialog;
import com.zalrato.isp.tuning.ui.view.dialog.MultiOptionDialog;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewSetup;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch tuning through the wizard pages, the progress runnable and the history window, against the
 * device stand-in and the workspace's SQLite file.
 */
public class BatchTuningTest {
    /**
     * Singleton shared by all tests; jobs stored by earlier tests remain in it.
     */
    private static final BatchDataCenter DATA = BatchDataCenter.getInstance();

    /** A device just switched on, the template applied, and its Output set in Preview to the batch frame. */
    @BeforeAll
    static void template() throws Exception {
        PreviewSetup.freshDeviceWithFullHdOutput();
    }

    /**
     * Returns the first parameter of the given type that has a category, searching modules, groups
     * and params in order; parameters without a category are skipped, and the method fails if none
     * matches.
     */
    private static ParamBean param(String type) {
        for (ModuleBean module : ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans())
            for (ParamGroupBean group : module.getParamGroups())
                for (ParamBean p : group.getParams())
                    if (type.equals(p.getType()) && p.getCategory() != null)
                        return p;
        throw new AssertionError("no " + type + " param");
    }

    /**
     * Wraps p for batching under the name "[T]" plus its key; given values become its batch
     * values, and without them the values are left for a job view to compute.
     */
    private static BatchParamBean batch(ParamBean p, Object... values) {
        BatchParamBean b = new BatchParamBean();
        b.setOrigParamBean(p);
        b.setProcessedName("[T]" + p.getKey());
        if (values.length > 0)
            b.setBatchValues(new ArrayList<>(Arrays.asList(values)));
        return b;
    }

    private static BatchWizardDialog wizard(BatchWizardPage first, List<BatchResultView> result) {
        // Anonymous wizard that adds the page under test first and a new BatchResultView second;
        // the result view is handed back through the result list because it only exists once the
        // dialog asks for pages.
        BatchJobWizard wizard = new BatchJobWizard() {
            @Override
            public void addPages() {
                addPage(first);
                BatchResultView view = new BatchResultView("batch result view");
                result.add(view);
                addPage(view);
            }
        };
        // The dialog then provides a progress monitor for runs started from its pages.
        wizard.setNeedsProgressMonitor(true);
        BatchWizardDialog dialog = new BatchWizardDialog(new Shell(Display.getCurrent()), wizard);
        // Returns right after opening so the test drives the pages itself; callers close the
        // dialog in finally.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** The shell opened since before was taken. */
    private static Shell newShell(Shell[] before) {
        List<Shell> old = Arrays.asList(before);
        // The first shell not in before; get throws if no new shell has opened.
        return Arrays.stream(Display.getCurrent().getShells()).filter(s -> !old.contains(s)).findFirst().get();
    }

    /**
     * Each control of the type in the window shows on the screen what it paints: a window that
     * receives paint events but is never drawn shows what lay beneath it there. A repaint of the
     * middle alone draws that part of the same picture there. Closes the window.
     */
    private static void assertDrawn(Shell shell, Class<? extends Control> type) {
        Display display = shell.getDisplay();
        for (Control control : UiTestUtil.all(shell, type)) {
            // A one-element array lets the lambda store the last measured share for the failure
            // message.
            double[] same = { 0 };
            // The whole control in its own coordinates; a 200x100 canvas gives (0, 0, 200, 100).
            Rectangle all = new Rectangle(0, 0, control.getSize().x, control.getSize().y);
            // More than 90% of the pixels must match; the check is retried, with 3000 as the
            // limit, while the window finishes painting.
            UiTestUtil.spinUntil(() -> (same[0] = sameOnScreen(control, all)) > 0.9, 3000);
            assertTrue(same[0] > 0.9, shell.getText() + ": " + control + " drawn on " + same[0] + " of its area");
            // The centre half: for 200x100 it starts at x 50, y 25 and is 100 wide and 50 high.
            Rectangle middle = new Rectangle(all.width / 4, all.height / 4, all.width / 2, all.height / 2);
            // false leaves children out of the redraw, and update makes the paint happen now
            // rather than at a later turn of the event loop.
            control.redraw(middle.x, middle.y, middle.width, middle.height, false);
            control.update();
            UiTestUtil.spin(300);
            same[0] = sameOnScreen(control, middle);
            // The partial repaint has a lower bar of 50%.
            assertTrue(same[0] > 0.5, shell.getText() + ": " + control + " repainted on " + same[0] + " of its middle");
        }
        // Closing and dispatching once lets the window go before the next shell search.
        shell.close();
        display.readAndDispatch();
    }

    /** The share of the area of the control (its own coordinates) that shows on screen what it prints. */
    private static double sameOnScreen(Control control, Rectangle r) {
        Display display = control.getDisplay();
        // Display position of the rectangle's corner, where the screen copy is taken from.
        Point p = control.toDisplay(r.x, r.y);
        Image screen = new Image(display, r.width, r.height);
        GC gc = new GC(display);
        // Copies the screen area starting at p into screen, r.width by r.height in size.
        gc.copyArea(screen, p.x, p.y);
        gc.dispose();
        Image own = new Image(display, control.getSize().x, control.getSize().y);
        gc = new GC(own);
        // The control's own rendering at full size, to compare against the screen copy.
        control.print(gc);
        gc.dispose();
        ImageData a = screen.getImageData(), b = own.getImageData();
        int same = 0;
        // Counts the points where the screen pixel equals the printed pixel at the same spot,
        // offset by r's corner.
        for (int x = 0; x < r.width; x++)
            for (int y = 0; y < r.height; y++)
                if (a.getPixel(x, y) == b.getPixel(r.x + x, r.y + y))
                    same++;
        screen.dispose();
        own.dispose();
        // A share from 0 to 1; 4500 equal pixels in a 100x50 middle give 0.9. An empty rectangle
        // gives 0/0, which is NaN and fails both threshold checks.
        return same / (double) (r.width * r.height);
    }

    private static BatchJob lastJob() {
        // The job with the highest id, which the tests take as the one they just ran.
        return DATA.getJobById(DATA.getMaxJobId());
    }

    /** Two parameters, four tasks, each written to the device and captured as a jpg. */
    @Test
    public void singleImageModeStoresRunsAndShowsResults(@TempDir File save) throws Exception {
        // BatchJobView is the first page, and wizard adds the result view after it.
        BatchJobView page = new BatchJobView("batch job view");
        List<BatchResultView> result = new ArrayList<>();
        BatchWizardDialog dialog = wizard(page, result);
        try {
            ParamBean toggle = param("toggle");
            ParamBean range = param("range");
            BatchParamBean r = batch(range);
            r.setRangeMin(range.getValue().getMin());
            r.setRangeMax(range.getValue().getMax());
            // A step equal to max minus min gives two values, min and max, which matches the size
            // check below.
            r.setRangeStep(range.getValue().getMax().subtract(range.getValue().getMin()));
            page.paramBeanList.add(batch(toggle));
            page.paramBeanList.add(r);
            // rightGroupShow computes the beans' batch values; the toggle yields true and then
            // false.
            page.rightGroupShow();
            assertEquals(Arrays.asList(true, false), page.paramBeanList.get(0).getBatchValues());
            // 2 toggle values times 2 range values make the four tasks checked below.
            assertEquals(2, r.getBatchValues().size());
            // The config fields are set directly rather than through widgets; with the YUV type
            // the output folder is named YUV_BatchJob_ plus the job id.
            page.batchJobConfigView.imageType = "YUV (*.yuv)";
            page.batchJobConfigView.path = save.getPath();
            Composite control = (Composite) page.getControl();
            List<Text> texts = UiTestUtil.all(control, Text.class);
            // The Text that shares a parent with a Scale is taken as the count field and set to 3;
            // the job's config stores it as num.
            texts.stream().filter(t -> Arrays.stream(t.getParent().getChildren()).anyMatch(x -> x instanceof Scale))
                    .findFirst().get().setText("3");
            // The comment field is recognized by its default text, which starts with "BatchJob ".
            texts.stream().filter(t -> t.getText().startsWith("BatchJob ")).findFirst().get().setText("two params");

            // Runs the whole job; when it returns, the job is stored and finished and the dialog
            // has moved on to the result page.
            page.nextButtonClick();
            BatchJob job = lastJob();
            assertEquals("two params", job.getComment());
            assertEquals("3", ((Map<?, ?>) job.getConfigJson()).get("num"));
            assertEquals(BatchJobState.FINISHED.getCode(), job.getState());
            // getFinished counts the finished tasks: 2 x 2 = 4.
            assertEquals(4, DATA.getFinished(job.getId()));
            File jpg = new File(save, "YUV_BatchJob_" + job.getId() + "/jpg");
            // The page publishes the jpg folder in a static field, which the result view reads.
            assertEquals(BatchWizardPage.jpgImagePath, jpg.getPath());
            List<BatchTask> tasks = DATA.getTaskList(job.getId(), 0, 10);
            for (BatchTask task : tasks) {
                // Each task names one jpg, and that file must exist in the folder.
                assertEquals(1, task.getImageNamesJson().size());
                assertTrue(new File(jpg, task.getImageNamesJson().get(0)).isFile(), task.toString());
            }
            assertSame(result.get(0), dialog.getCurrentPage());
            // The result view lists one entry per task image.
            assertEquals(4, result.get(0).list.size());
            // the template itself keeps its parameter beans
            assertSame(range, ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans().stream()
                    .flatMap(m -> m.getParamGroups().stream()).flatMap(g -> g.getParams().stream())
                    .filter(p -> p == range).findFirst().orElse(null));

            // compare two results
            List<Button> boxes = UiTestUtil.all((Composite) result.get(0).getControl(), Button.class).stream()
                    .filter(b -> (b.getStyle() & SWT.CHECK) != 0 && b.getText().endsWith(".jpg")).collect(Collectors.toList());
            // Ticks the first two jpg check boxes and sends Selection for each, as clicks would.
            for (int i = 0; i < 2; i++) {
                boxes.get(i).setSelection(true);
                boxes.get(i).notifyListeners(SWT.Selection, null);
            }
            // Counted so that exactly one new shell must appear after Compare.
            int shells = Display.getCurrent().getShells().length;
            UiTestUtil.all((Composite) result.get(0).getControl(), Button.class).stream().filter(b -> "Compare".equals(b.getText()))
                    .findFirst().get().notifyListeners(SWT.Selection, null);
            Shell[] now = Display.getCurrent().getShells();
            assertEquals(shells + 1, now.length);
            Shell dual = Arrays.stream(now).filter(s -> "Dual Image View".equals(s.getText())).findFirst().get();
            // assertDrawn also closes the compare window.
            assertDrawn(dual, Canvas.class);

            // View Json and a double click on the first image open windows that show their content
            Composite resultPage = (Composite) result.get(0).getControl();
            UiTestUtil.all(resultPage, Button.class).stream().filter(b -> "View Json".equals(b.getText())).findFirst().get()
                    .notifyListeners(SWT.Selection, null);
            // View Json opens one more shell showing the JSON in a StyledText; newShell finds it
            // as the shell not in now.
            assertDrawn(newShell(now), StyledText.class);
            Shell[] before = Display.getCurrent().getShells();
            // A double click on the first image canvas opens that image alone, in a window titled
            // with its file path.
            UiTestUtil.all(resultPage, Canvas.class).get(0).notifyListeners(SWT.MouseDoubleClick, new Event());
            Shell single = newShell(before);
            assertEquals(new File(jpg, boxes.get(0).getText()).getPath(), single.getText());
            assertDrawn(single, Canvas.class);
        } finally {
            dialog.close();
        }
    }

    /**
     * One task per PGM in the folder, sent as the device's input and captured with the
     * default image type, RGB (*.ppm), from an RGB888 Raster Scan Output.
     */
    @Test
    public void multipleImageModeRunsEachRawImage(@TempDir File raw, @TempDir File save) throws Exception {
        for (int n = 0; n < 2; n++) {
            // A binary PGM header for 64 by 48 pixels with a maximum value of 255.
            byte[] header = ("P5\n# test\n64 48\n255\n").getBytes();
            // copyOf pads the array with zeros to the header plus 64 x 48 = 3072 pixel bytes.
            byte[] data = Arrays.copyOf(header, header.length + 64 * 48);
            // Fills the pixels with grey 60 for img0 and 180 for img1, so the two inputs differ.
            Arrays.fill(data, header.length, data.length, (byte) (60 + 120 * n));
            Files.write(new File(raw, "img" + n + ".pgm").toPath(), data);
        }
        // Switches the device output to RGB888 Raster Scan at 1920x1080 for this test; finally
        // restores YUV422 Semi-Planar.
        PreviewSetup.output("RGB888 Raster Scan", 1920, 1080, false);
        BatchMultiInputView page = new BatchMultiInputView("Multiple Images");
        List<BatchResultView> result = new ArrayList<>();
        BatchWizardDialog dialog = wizard(page, result);
        try {
            // The config view is a private field of BatchMultiInputView, so its paths are set
            // through reflection.
            java.lang.reflect.Field f = BatchMultiInputView.class.getDeclaredField("batchJobConfigView");
            f.setAccessible(true);
            BatchJobConfigView config = (BatchJobConfigView) f.get(page);
            config.rawPath = raw.getPath();
            config.path = save.getPath();
            // With RGB output the default image type is RGB (*.ppm).
            assertEquals("RGB (*.ppm)", config.imageType);
            page.nextButtonClick();
            BatchJob job = lastJob();
            assertEquals(BatchJobState.FINISHED.getCode(), job.getState());
            // One finished task per PGM file, so 2.
            assertEquals(2, DATA.getFinished(job.getId()));
            assertSame(result.get(0), dialog.getCurrentPage());
            assertEquals(2, result.get(0).list.size());
            // the device's input is the last image sent
            String reply = com.zalrato.isp.tuning.core.transfer.ClientHolder.getInstance()
                    .sendSyncRequest("[{\"category\":\"IPT\",\"key\":\":width\"}]");
            // The input width of 64 matches the PGMs, not the 1920-wide output.
            assertTrue(reply.contains("\"current\":64"), reply);
        } finally {
            dialog.close();
            // Restores the output that the other tests expect.
            PreviewSetup.output("YUV422 Semi-Planar", 1920, 1080, false);
        }
    }

    /** The history lists the job with its state and tasks, and deletes rows and folder. */
    @Test
    public void historyListsAndDeletesAJob(@TempDir File save) throws Exception {
        // Reset so that a value left by an earlier test plays no part.
        BatchWizardPage.jpgImagePath = null;
        // Runs without the wizard, using a config map of type, path, num and comment and one
        // toggle bean with the values true and false, which makes two tasks.
        WriteDataBaseProgress progress = new WriteDataBaseProgress(
                new java.util.HashMap<>(Map.of("type", "YUV (*.yuv)", "path", save.getPath(), "num", "1", "comment", "history")),
                new ArrayList<>(List.of(batch(param("toggle"), true, false))));
        // fork and cancelable are both true; run returns once the job has finished.
        new org.eclipse.jface.dialogs.ProgressMonitorDialog(null).run(true, true, progress);
        BatchJob job = lastJob();
        File folder = new File(save, "YUV_BatchJob_" + job.getId());
        assertTrue(new File(folder, "jpg").isDirectory());

        BatchHistory history = new BatchHistory();
        List<String> seen = new ArrayList<>();
        // show runs until its shell closes, so the checks are queued with timerExec to run while
        // it is open, and they close the shell at the end so that show returns.
        Display.getCurrent().timerExec(300, () -> {
            assertEquals(job.getId().toString(), history.jobTable.getItem(0).getText(0));
            // Column 4 holds the job's state text.
            seen.add(history.jobTable.getItem(0).getText(4));
            history.jobTable.select(0);
            history.showTasks((BatchJob) history.jobTable.getItem(0).getData());
            // The second task row's column 1 lists its parameter values, such as the toggle's key
            // = false.
            seen.add(history.taskTable.getItem(1).getText(1));
            // Deleting the job removes its rows and its output folder.
            history.deleteJob((BatchJob) history.jobTable.getItem(0).getData());
            history.shell.close();
        });
        history.show();
        assertEquals("FINISHED", seen.get(0));
        assertTrue(seen.get(1).contains(param("toggle").getKey() + " = false"), seen.get(1));
        assertFalse(folder.exists());
        // The rollback discards anything uncommitted, so the checks below show that the deletion
        // was committed.
        DATA.sqlSession.rollback();
        assertEquals(null, DATA.getJobById(job.getId()));
        // getAll counts the job's tasks, and none remain.
        assertEquals(0, DATA.getAll(job.getId()));

        // a run cancelled during its first of two tasks is stored as failed
        new WriteDataBaseProgress(new java.util.HashMap<>(Map.of("type", "YUV (*.yuv)", "path", save.getPath(), "num", "1", "comment", "cancel")),
                new ArrayList<>(List.of(batch(param("toggle"), true, false)))).run(new org.eclipse.core.runtime.NullProgressMonitor() {
                    @Override
                    public void subTask(String name) {
                        // The monitor becomes cancelled once a subtask named "Process task"
                        // starts, so the run stops during the first of its two tasks.
                        setCanceled(name.startsWith("Process task"));
                    }
                });
        // A cancelled job is stored as FAILED, while the task that was running still counts as
        // finished, so 1.
        assertEquals(BatchJobState.FAILED.getCode(), lastJob().getState());
        assertEquals(1, DATA.getFinished(lastJob().getId()));
    }

    /** Task index rows follow the order of the combinations sent; range/toggle/option value lists. */
    @Test
    public void combinationOrderAndValueLists() {
        ParamBean range = param("range");
        BatchParamBean a = batch(range, range.getValue().getMin(), range.getValue().getMax());
        BatchParamBean b = batch(param("toggle"), true, false);
        List<BatchParamBean> beans = Arrays.asList(b, a);
        // Rows count like an odometer, with the last index changing fastest: in the mixed radix 2,
        // 2, 3, row 1 is [0,0,1] and row 3 is 3 = 1×3 + 0, which gives [0,1,0].
        List<List<Integer>> rows = DATA.generateIndexMatrix(Arrays.asList(2, 2, 3));
        assertEquals(Arrays.asList(0, 0, 1), rows.get(1));
        assertEquals(Arrays.asList(0, 1, 0), rows.get(3));
        // By the same rule two beans of two values give the rows [0,0], [0,1], [1,0] and [1,1].
        rows = DATA.generateIndexMatrix(Arrays.asList(2, 2));
        // The batch module holds one param group per combination, in row order, so group k is what
        // task k sends.
        List<ParamGroupBean> groups = DATA.getBatchModuleBean(beans).getParamGroups();
        // getVarParamBeans turns a row into parameter values using the beans set here.
        DATA.setBatchParamBeans(beans);
        for (int k = 0; k < rows.size(); k++) {
            for (ParamBean expected : DATA.getVarParamBeans(rows.get(k))) {
                Object sent = groups.get(k).getParams().stream().filter(p -> p.getKey().equals(expected.getKey()))
                        .findFirst().get().getValue().getValue();
                // Values are compared as text, so a BigDecimal and the form it was sent in match
                // on their digits.
                assertEquals(String.valueOf(expected.getValue().getValue()), String.valueOf(sent), "task " + k);
            }
        }

        // range: min 0, max 10, step 3 gives 0, 3, 6, 9, 10; toggle gives true, false
        Shell shell = new Shell(Display.getCurrent());
        BatchJobView view = new BatchJobView("v");
        BatchParamBean r = batch(range);
        r.setRangeMin(BigDecimal.ZERO);
        r.setRangeMax(BigDecimal.TEN);
        r.setRangeStep(new BigDecimal(3));
        // RangeJobView steps up from min by step and adds max when the last step falls short of
        // it, so 9 is followed by 10.
        new RangeJobView().show(view, shell, r);
        // stripTrailingZeros with toPlainString prints 10 instead of 1E+1 or 10.0.
        assertEquals("0 3 6 9 10", r.getBatchValues().stream().map(v -> ((BigDecimal) v).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(" ")));
        BatchParamBean t = batch(param("toggle"));
        new ToggleJobView().show(view, shell, t);
        assertEquals(Arrays.asList(true, false), t.getBatchValues());

        // option: ticking adds the option text, unticking removes it
        List<Object> jobList = new ArrayList<>();
        // The dialog writes the ticked options into the list it is given.
        MultiOptionDialog options = new MultiOptionDialog(shell);
        options.setJobList(jobList);
        options.setOptions(Arrays.asList("A", "B", "C"));
        options.setBlockOnOpen(false);
        options.open();
        List<Button> boxes = UiTestUtil.all(options.getShell(), Button.class).stream()
                .filter(x -> (x.getStyle() & SWT.CHECK) != 0).collect(Collectors.toList());
        // Ticks C, then A, then B, then unticks B, so B is added and removed again, leaving C and
        // A in the order they were ticked.
        for (int i : new int[] { 2, 0, 1, 1 }) {
            boxes.get(i).setSelection(!boxes.get(i).getSelection());
            boxes.get(i).notifyListeners(SWT.Selection, null);
        }
        options.close();
        assertEquals(Arrays.asList("C", "A"), jobList);
        shell.dispose();
    }

    /**
     * The result view shows 16 images a page: 16 give one page, 17 give two, none give one. On page
     * two a double click on the first slot opens the 17th image.
     */
    @Test
    public void resultViewPageCount(@TempDir File dir) throws Exception {
        ImageLoader loader = new ImageLoader();
        // One 8x8 24-bit image with RGB masks, saved once per file as a jpg.
        loader.data = new ImageData[] { new ImageData(8, 8, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
        // Each pair is an image count and its expected page total: 16 gives 1, 17 gives 2 and 0
        // gives 1.
        for (int[] c : new int[][] { { 16, 1 }, { 17, 2 }, { 0, 1 } }) {
            File jpg = new File(dir, "n" + c[0]);
            jpg.mkdir();
            for (int i = 0; i < c[0]; i++)
                loader.save(new File(jpg, i + ".jpg").getPath(), SWT.IMAGE_JPEG);
            // The result view reads its image folder from this static field.
            BatchWizardPage.jpgImagePath = jpg.getPath();
            Shell shell = new Shell(Display.getCurrent());
            BatchResultView view = new BatchResultView("r");
            view.show(shell);
            // The page label reads current/total, for example 1/2 for 17 images.
            assertTrue(UiTestUtil.all(shell, Text.class).stream().anyMatch(t -> t.getText().equals("1/" + c[1])), "" + c[0]);
            if (c[1] == 2) {
                // The page-down button has no text, so it is found by its registry image.
                UiTestUtil.all(shell, Button.class).stream().filter(b -> b.getImage() == ImageRegistry.getImage(ImageRegistry.PAGE_DOWN))
                        .findFirst().get().notifyListeners(SWT.Selection, new Event());
                Shell[] before = Display.getCurrent().getShells();
                UiTestUtil.all(shell, Canvas.class).get(0).notifyListeners(SWT.MouseDoubleClick, new Event());
                Shell single = newShell(before);
                // list.get(16) is the 17th name, the first one on page two.
                assertEquals(new File(jpg, view.list.get(16)).getPath(), single.getText());
                single.close();
            }
            shell.dispose();
        }
    }

    /** The matrix editor shows a cell's whole value, and a decimal typed into an integer cell saves truncated. */
    @Test
    public void matrixCellsEditAndSave() {
        // A bare matrix parameter holding 0, 16 and 32.
        ParamBean matrix = new ParamBean("m", "matrix");
        matrix.getValue().setCurrentValue(new cn.hutool.json.JSONArray(Arrays.asList(0, 16, 32)));
        BatchMatrix batchMatrix = new BatchMatrix();
        batchMatrix.setAddPattern(false);
        // TableViewerDialog is an inner class, so it is created on a BatchMatrix instance.
        BatchMatrix.TableViewerDialog dialog = batchMatrix.new TableViewerDialog(new Shell(Display.getCurrent()));
        dialog.setParamBean(matrix);
        dialog.setBlockOnOpen(false);
        dialog.open();
        org.eclipse.jface.viewers.TableViewer viewer = dialog.getTableViewer();
        // Starts editing column 1 of the first row, which shows 16.
        viewer.editElement(viewer.getElementAt(0), 1);
        Text text = (Text) viewer.getCellEditors()[1].getControl();
        assertEquals("16", text.getText());
        text.setText("2.5");
        // DefaultSelection applies the typed 2.5 to the cell.
        text.notifyListeners(SWT.DefaultSelection, new Event());
        UiTestUtil.all(dialog.getShell(), Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get()
                .notifyListeners(SWT.Selection, new Event());
        // The 2.5 is saved as 2 in the integer cell, and the other cells keep their values.
        assertEquals(Arrays.asList(0, 2, 32), matrix.getValue().getValue());
    }
}
