/*
 * Drives the Features view through IspUi and checks the single Detail editor it controls. Clicking
 * a module or a group changes the editor's part name, and clicking a group also changes the
 * vertical offset of the editor's content composite. The Auto Mode combo inside the editor swaps
 * the listed module between its Auto and manual forms, and both the tree and ModuleDataCenter's
 * current module must reflect that swap. Each test runs on a new project featA that is created
 * before it and removed after it, and the device is disconnected once for the whole class.
 */
package com.zalrato.isp.tuning.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Features view opens modules in the Detail editor and scrolls it to groups; the
 * Auto/Manual pairs follow the modeSwitch.
 */
public class FeaturesViewTest {

    /** No device connected: the editors work on the project's own values. */
    @BeforeAll
    public static void offline() {
        DeviceStandIn.disconnect();
    }

    @BeforeEach
    public void project() {
        // Each test gets a new project, which also becomes the current one, so the tree and
        // ModuleDataCenter start from the template's own modules.
        IspUi.newProject("featA");
    }

    @AfterEach
    public void cleanUp() throws Exception {
        // cleanUp closes the editors, clears the current project and deletes featA, so no test
        // begins with an editor left open.
        IspUi.cleanUp("featA");
    }

    @Test
    public void moduleOpensTheEditorAndGroupScrollsIt() throws Exception {
        DetailView view = IspUi.openModule("Gamma");
        // Opening a module makes its bean the current one; assertSame checks that they are the
        // same object, not merely equal.
        assertSame(ModuleDataCenter.getInstance().getModuleBeanByName("Gamma"), ModuleDataCenter.getInstance().getCurrentModuleBean());

        // A group of another module: the editor first shows that module, then scrolls to the group.
        Tree tree = IspUi.featuresTree();
        IspUi.click(tree, IspUi.item(tree, "Edge Enhancement", "Curves"));
        IspUi.waitFor("editor shows Edge Enhancement", () -> "Edge Enhancement".equals(view.getPartName()));
        // The content composite moves up as the editor scrolls, so its y turns negative; the -20
        // threshold asks for more than a few pixels of movement.
        IspUi.waitFor("scrolled to Curves", () -> editorY(view) < -20);
        // Kept so the position after the second click can be compared with it.
        int curvesY = editorY(view);

        IspUi.click(tree, IspUi.item(tree, "Edge Enhancement", "Edge"));
        // Edge lies above Curves, so scrolling to it raises y above curvesY; the assert below
        // repeats the condition once the wait ends.
        UiTestUtil.spinUntil(() -> editorY(view) > curvesY, 10000);
        assertTrue(editorY(view) > curvesY, "scrolled back up to Edge");
        // Both group clicks reused the editor opened at the start instead of opening another one.
        assertSame(view, IspUi.detailView(), "the one editor is reused");
    }

    /**
     * Reads the current y of the editor's content composite; checked reflection errors become
     * AssertionError so the method can be used inside BooleanSupplier lambdas.
     */
    private static int editorY(DetailView view) {
        try {
            return IspUi.editorControl(view).getLocation().y;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void autoManualSwitchReplacesThePairedModule() throws Exception {
        DetailView view = IspUi.openModule("Gamma");
        // Index 0 of the combo is Auto Mode (switchMode finds the combo by that first item), and
        // index 1 is the manual mode.
        switchMode(view, 0);
        IspUi.waitFor("editor shows Auto Gamma", () -> "Auto Gamma".equals(view.getPartName()));
        Tree tree = IspUi.featuresTree();
        assertTrue(IspUi.topItems(tree).contains("Auto Gamma"));
        assertFalse(IspUi.topItems(tree).contains("Gamma"));
        // The tree keeps the swapped module selected under its new name.
        assertEquals("Auto Gamma", tree.getSelection()[0].getText());
        assertEquals("Auto Gamma", ModuleDataCenter.getInstance().getCurrentModuleBean().getShowName());
        // The other pairs keep their manual module.
        assertTrue(IspUi.topItems(tree).contains("GTM"));

        switchMode(view, 1);
        IspUi.waitFor("editor shows Gamma", () -> "Gamma".equals(view.getPartName()));
        assertTrue(IspUi.topItems(IspUi.featuresTree()).contains("Gamma"));
        assertFalse(IspUi.topItems(IspUi.featuresTree()).contains("Auto Gamma"));
    }

    private static void switchMode(DetailView view, int index) throws Exception {
        // The Auto Mode combo is recognized by its first item; get(0) throws if the editor has no
        // such combo.
        Combo combo = IspUi.find(IspUi.editorControl(view), Combo.class, c -> "Auto Mode".equals(c.getItem(0))).get(0);
        // On GTK, select sends SWT.Modify as a user's choice does.
        combo.select(index);
        // Gives the Modify handling time to run before the caller starts its waitFor checks.
        UiTestUtil.spin(200);
    }
}
