/*
 * Tests the Detail editor with no device link, against a project "detA" that each test creates and
 * removes. The UI tests open a module editor and find its widgets by type or text. They fire SWT
 * events on those widgets and check the results through ModuleDataCenter, the editor's dirty flag
 * and the saved .dproject JSON. DetailView's private undo, redo and set buttons are reached by
 * reflection. The last tests drive PopupTable dialogs, RowInputView and UndoBean directly, without
 * an editor.
 */
package com.zalrato.isp.tuning.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.UndoBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewDialog;
import com.zalrato.isp.tuning.ui.view.group.PopupTable;
import com.zalrato.isp.tuning.ui.view.group.RowInputView;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Detail editor's rows, dirty state and save, Undo/Redo, the two sets, read-only
 * groups and the matrix popup.
 */
public class DetailViewTest {

    /** No device connected: the editors work on the project's own values. */
    @BeforeAll
    public static void offline() {
        // This runs once before every test in the class and only clears the connected flag, so the
        // editors use the project's values.
        DeviceStandIn.disconnect();
    }

    /**
     * Each test gets a fresh project that cleanUp removes, so edits and saved sets do not carry
     * over from one test to the next.
     */
    @BeforeEach
    public void project() {
        IspUi.newProject("detA");
    }

    @AfterEach
    public void cleanUp() throws Exception {
        IspUi.cleanUp("detA");
    }

    /**
     * The value is read from the model, not from a widget, so the asserts see what the editor
     * wrote into the ParamBean.
     */
    private static Object value(String module, String key) {
        return ModuleDataCenter.getInstance().getModuleBeanByName(module).findParamBeanByKey(key).getValue().getValue();
    }

    /**
     * The name must match a declared field of DetailView, or getDeclaredField throws
     * NoSuchFieldException; the cast fails if the field is not a Button.
     */
    private static Button field(DetailView view, String name) throws Exception {
        java.lang.reflect.Field field = DetailView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Button) field.get(view);
    }

    /**
     * This takes the first Label whose text is the group title and returns the enabled state of
     * that label's parent's parent.
     */
    private static boolean groupEnabled(Composite root, String group) {
        return IspUi.find(root, Label.class, l -> group.equals(l.getText())).get(0).getParent().getParent().isEnabled();
    }

    @Test
    public void oneRowPerParameterByType() throws Exception {
        // A session in which Preview has not yet chosen a sensor mode.
        java.lang.reflect.Field mode = PreviewDialog.class.getDeclaredField("sensorMode");
        // The field is static, so set takes a null target; setting it to null clears any mode left
        // by an earlier test in the same JVM.
        mode.setAccessible(true);
        mode.set(null, null);
        Composite rows = IspUi.editorControl(IspUi.openModule("Exposure Statistics"));
        assertEquals(Arrays.asList("Average", "Center Weighted", "Spot"),
                Arrays.asList(IspUi.find(rows, Combo.class, c -> true).get(0).getItems()));
        assertEquals(128, IspUi.find(rows, Scale.class, s -> true).get(0).getSelection());
        assertTrue(IspUi.find(rows, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).get(0).getSelection());
        assertEquals(1, IspUi.find(rows, Button.class, b -> "View Color Matrix".equals(b.getText())).size());
        assertEquals(1, IspUi.find(rows, Label.class, l -> "1".equals(l.getText())).size());
        // Three sensor-mode matrices and the ROI: without a sensor mode chosen in Preview, the
        // sensor-mode rows are off.
        List<Button> views = IspUi.find(rows, Button.class, b -> "View".equals(b.getText()));
        assertEquals(4, views.size());
        assertEquals(1, views.stream().filter(Button::isEnabled).count());

        rows = IspUi.editorControl(IspUi.openModule("White Balance"));
        assertEquals(2, IspUi.find(rows, Button.class, b -> "View".equals(b.getText()) && b.isEnabled()).size());

        // Preview shows the project's sensor mode when it opens; the rows then take its limits.
        PreviewDialog preview = new PreviewDialog(IspUi.page().getWorkbenchWindow().getShell());
        // With blocking off, open returns at once instead of running a modal loop, so the test can
        // close the dialog itself on the UI thread.
        preview.setBlockOnOpen(false);
        preview.open();
        preview.close();
        // Opening the dialog has set the static sensor mode, so the Exposure Statistics rows taken
        // after this enable all four View buttons.
        assertNotNull(PreviewDialog.getSensorMode());
        rows = IspUi.editorControl(IspUi.openModule("Exposure Statistics"));
        assertEquals(4, IspUi.find(rows, Button.class, b -> "View".equals(b.getText()) && b.isEnabled()).size());
    }

    @Test
    public void comboEditMarksDirtyUndoesRedoesAndSaves() throws Exception {
        DetailView view = IspUi.openModule("Exposure Statistics");
        Combo combo = IspUi.find(IspUi.editorControl(view), Combo.class, c -> true).get(0);
        // On GTK, select sends SWT.Modify as a user's choice does.
        combo.select(2);
        // Index 2 is "Spot". The model keeps the index, so meteringMode reads 2, and undo brings
        // it back to 0 ("Average").
        assertTrue(view.isDirty());
        assertEquals(2, value("Exposure Statistics", "meteringMode"));

        // Undo is fired as a Selection event on the private button. With the single step undone,
        // undoBtn is disabled, and redo restores 2.
        field(view, "undoBtn").notifyListeners(SWT.Selection, new Event());
        assertEquals(0, value("Exposure Statistics", "meteringMode"));
        assertFalse(field(view, "undoBtn").isEnabled());
        field(view, "redoBtn").notifyListeners(SWT.Selection, new Event());
        assertEquals(2, value("Exposure Statistics", "meteringMode"));

        // Ctrl+S runs the workbench save command on the active editor.
        IspUi.page().activate(view);
        IspUi.page().getWorkbenchWindow().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
        // The loop runs briefly so that work queued by the save is done before the dirty flag and
        // the file are read.
        UiTestUtil.spin(200);
        assertFalse(view.isDirty());
        String saved = new String(Files.readAllBytes(org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot()
                .getProject("detA").getFile(".dproject").getLocation().toFile().toPath()), StandardCharsets.UTF_8);
        // meteringMode is the second param of the first group of the first template module;
        // reading 2 shows the redone value was written, not the starting 0.
        assertEquals(2, JSONUtil.parseObj(saved).getByPath("templateModules[0].paramGroups[0].params[1].value.current"));
    }

    @Test
    public void setsKeepTheirOwnCopies() throws Exception {
        DetailView view = IspUi.openModule("Exposure Statistics");
        ModuleBean module = ModuleDataCenter.getInstance().getModuleBeanByName("Exposure Statistics");
        Composite root = field(view, "loadSet1Btn").getParent();
        // Load Set1 starts disabled while nothing has been saved into set 1.
        assertFalse(field(view, "loadSet1Btn").isEnabled());
        // Trace: Set1 is saved with setPoint 128, setPoint becomes 200, Set2 is saved with 200,
        // and setPoint becomes 50. Loading Set1 gives 128 and Set2 gives 200, so each set keeps
        // its own copy, not the live value.
        IspUi.press(root, "Save Set1");
        module.findParamBeanByKey("setPoint").getValue().setCurrentValue(200);
        IspUi.press(root, "Save Set2");
        module.findParamBeanByKey("setPoint").getValue().setCurrentValue(50);

        IspUi.press(root, "Load Set1");
        assertEquals(128, value("Exposure Statistics", "setPoint"));
        // An edit after loading leaves the set as saved.
        module.findParamBeanByKey("setPoint").getValue().setCurrentValue(10);
        IspUi.press(root, "Load Set2");
        assertEquals(200, value("Exposure Statistics", "setPoint"));
        IspUi.press(root, "Load Set1");
        assertEquals(128, value("Exposure Statistics", "setPoint"));
        // The model value is checked at once, but the rows are rebuilt later, so the first Scale
        // is fetched again through safe on each poll until it shows 128.
        IspUi.waitFor("rows rebuilt from the set",
                () -> IspUi.find(safe(view), Scale.class, s -> true).get(0).getSelection() == 128);
    }

    /**
     * editorControl's checked exception is wrapped in an AssertionError so the call can sit in
     * lambdas whose type allows no checked exception.
     */
    private static Composite safe(DetailView view) {
        try {
            return IspUi.editorControl(view);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void groupsFollowTheirToggleAndTheMatrixPopupPagesAndSaves() throws Exception {
        DetailView view = IspUi.openModule("Gamma");
        assertTrue(groupEnabled(safe(view), "Standard Gamma"));
        assertFalse(groupEnabled(safe(view), "Gamma Curve"));

        // The second check box is the isStandard toggle. setSelection sends no event in SWT, so
        // Selection is fired by hand to run the listener.
        Button isStandard = IspUi.find(safe(view), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).get(1);
        isStandard.setSelection(false);
        isStandard.notifyListeners(SWT.Selection, new Event());
        IspUi.waitFor("groups swapped", () -> !groupEnabled(safe(view), "Standard Gamma") && groupEnabled(safe(view), "Gamma Curve"));

        // Saving first clears the dirty flag, so the later isDirty checks show only what the popup
        // did.
        IspUi.page().saveEditor(view, false);
        assertFalse(view.isDirty());
        // curvePx: 64 columns, 20 a page; edit the first cell of page two and press OK.
        Button viewBtn = IspUi.find(safe(view), Button.class, b -> "View".equals(b.getText())).get(0);
        // This is a one-element array because the dialog lambda can only write into an effectively
        // final holder.
        boolean[] dirtyWhileEditing = new boolean[1];
        // The callback is set up before the View button is pressed; the returned array must stay
        // null, or an assert or error inside the callback is reported with its text.
        Throwable[] failure = IspUi.whenDialog(PopupTable.TableViewerDialog.class, (Window w) -> {
            PopupTable.TableViewerDialog dialog = (PopupTable.TableViewerDialog) w;
            // With 64 columns at 20 a page, page one is 1-20 and page down shows 21-40, so the
            // first row edited is element 20 of curvePx.
            assertEquals("1- 20/ 64", dialog.getPageText().getText());
            dialog.getPageDownBtn().notifyListeners(SWT.Selection, new Event());
            assertEquals("21- 40/ 64", dialog.getPageText().getText());
            TableViewer viewer = dialog.getTableViewer();
            viewer.getTable().setSelection(0);
            viewer.editElement(viewer.getElementAt(0), 0);
            // The flag is read after the cell editor opens but before the text changes, so opening
            // an editor alone must not mark the editor dirty.
            dirtyWhileEditing[0] = view.isDirty();
            Text text = (Text) viewer.getCellEditors()[0].getControl();
            text.setText("5");
            // DefaultSelection on the Text commits the typed value the way Enter does.
            text.notifyListeners(SWT.DefaultSelection, new Event());
            IspUi.press((Composite) w.getShell(), "OK");
        });
        viewBtn.notifyListeners(SWT.Selection, new Event());
        assertNull(failure[0], () -> String.valueOf(failure[0]));
        assertFalse(dirtyWhileEditing[0], "starting to edit a cell is no change");
        JSONArray curvePx = (JSONArray) value("Gamma", "curvePx");
        // Element 20 is now 5, and element 21 keeps its 2, so only the edited cell changed; undo
        // later returns element 20 to 2.
        assertEquals(5, curvePx.getInt(20));
        assertEquals(2, curvePx.getInt(21));
        assertTrue(view.isDirty());

        field(view, "undoBtn").notifyListeners(SWT.Selection, new Event());
        assertEquals(2, ((JSONArray) value("Gamma", "curvePx")).getInt(20));
    }

    private static PopupTable.TableViewerDialog popup(ParamBean bean) {
        // TableViewerDialog is an inner class, so a PopupTable instance is needed to create it.
        PopupTable.TableViewerDialog dialog = new PopupTable().new TableViewerDialog(IspUi.page().getWorkbenchWindow().getShell());
        dialog.setParamBean(bean);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** 3 rows of 10 tied to another table show as 10 rows of 3; a CSV of booleans imports. */
    @Test
    public void matrixPopupTransposesAndImportsBooleans() throws Exception {
        ParamBean table = new ParamBean("t", "matrix");
        JSONArray rows = new JSONArray();
        for (int r = 0; r < 3; r++) {
            // Row r is ten copies of r, giving 3 rows of 10.
            rows.add(new JSONArray(java.util.Collections.nCopies(10, r)));
        }
        table.getValue().setCurrentValue(rows);
        table.getValue().setRelateTable("other");
        PopupTable.TableViewerDialog dialog = popup(table);
        // Tied to another table, the dialog shows the matrix transposed: 10 table rows, with the
        // page text counting the 3 columns.
        assertEquals("1- 3/ 3", dialog.getPageText().getText());
        assertEquals(10, dialog.getTable().getItemCount());
        dialog.close();

        ParamBean flags = new ParamBean("f", "matrix");
        flags.getValue().setCurrentValue(new JSONArray(Arrays.asList(true, false, true)));
        java.io.File csv = java.io.File.createTempFile("flags", ".csv");
        // This is one CSV line with a CRLF ending. Importing it must replace [true, false, true]
        // with [false, true, false] as booleans.
        Files.write(csv.toPath(), "false,true,false\r\n".getBytes(StandardCharsets.UTF_8));
        dialog = popup(flags);
        com.zalrato.isp.tuning.ui.view.dialog.DeviceDialogsTest.typeIntoFileDialog(csv.getPath(), false);
        IspUi.press((Composite) dialog.getShell(), "Import");
        assertEquals(Arrays.asList(false, true, false), flags.getValue().getValue());
        dialog.close();
        // The temp file is removed only when every assert above has passed.
        csv.delete();
    }

    /** A range whose decimals are unset is a row of whole numbers. */
    @Test
    public void rangeWithoutDecimals() {
        ParamBean plain = new ParamBean("plain", "range");
        plain.getValue().setMin(java.math.BigDecimal.ZERO);
        plain.getValue().setMax(java.math.BigDecimal.TEN);
        // The decimals are never set, so the row treats the range 0 to 10 as whole numbers.
        plain.getValue().setCurrentValue(3);
        org.eclipse.swt.widgets.Shell shell = new org.eclipse.swt.widgets.Shell(IspUi.page().getWorkbenchWindow().getShell());
        new RowInputView().show(shell, plain, ModuleDataCenter.getInstance().getModuleBeanByName("Gamma"));
        Text text = IspUi.find(shell, Text.class, t -> true).get(0);
        assertEquals("3", text.getText());
        text.setText("7.9");
        // Deactivate commits the text. "7.9" is stored as 7, with the fraction dropped and not
        // rounded to 8.
        text.notifyListeners(SWT.Deactivate, new Event());
        assertEquals(7, plain.getValue().getValue());
        shell.dispose();
    }

    private static ParamBean param(int v) {
        ParamBean bean = new ParamBean("k", "range");
        bean.getValue().setCurrentValue(v);
        return bean;
    }

    /**
     * The values are popped until the stack returns null and are listed in pop order.
     */
    private static List<Object> drain(UndoBean undo, boolean undoSide) {
        List<Object> values = new java.util.ArrayList<>();
        for (ParamBean p = undoSide ? undo.popUndoValue() : undo.popRedoValue(); p != null; p = undoSide ? undo.popUndoValue() : undo.popRedoValue()) {
            values.add(p.getValue().getValue());
        }
        return values;
    }

    @Test
    public void undoRedoOrderAndLimits() {
        UndoBean undo = new UndoBean();
        undo.pushUndoValue(param(1), param(2));
        undo.pushUndoValue(param(2), param(3));
        // Trace: undo pops give the old values of the steps, newest first: 2 then 1. Those undos
        // fill the redo side, whose drain gives the new values, oldest step first: 2 then 3.
        assertEquals(Arrays.asList(2, 1), drain(undo, true));
        assertEquals(Arrays.asList(2, 3), drain(undo, false));

        // A change after an undo keeps the undone step: undoing walks back through it.
        undo.popUndoValue();
        undo.pushUndoValue(param(2), param(4));
        assertEquals(Arrays.asList(2, 3, 2, 1), drain(undo, true));

        UndoBean full = new UndoBean();
        // There are twelve steps with old values 0 to 11, but only ten are kept. Undoing yields 11
        // down to 2, so the two oldest steps are dropped, and every undone step lands on the redo
        // side, giving a length of 10.
        for (int i = 0; i < 12; i++) {
            full.pushUndoValue(param(i), param(i + 1));
        }
        assertEquals(10, full.getUndoLength());
        List<Object> undone = drain(full, true);
        assertEquals(Arrays.asList(11, 10, 9, 8, 7, 6, 5, 4, 3, 2), undone.stream().collect(Collectors.toList()));
        assertEquals(10, full.getRedoLength());
    }
}
