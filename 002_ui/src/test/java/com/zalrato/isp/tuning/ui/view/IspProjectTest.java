/*
 * Tests the ISP project wizard and project switching in a live workbench. The checks cover what is
 * written to disk in the .dproject JSON and what ModuleDataCenter and the Features tree hold
 * afterwards. The helpers read the Gamma module's standardVal both from the live bean and from the
 * saved file, so a test can tell a saved value from one held only in memory. After each test,
 * IspUi.cleanUp removes every project name the tests may create.
 */
package com.zalrato.isp.tuning.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.DeviceStandIn;
import com.zalrato.isp.tuning.ui.core.UIPlugin;
import com.zalrato.isp.tuning.ui.view.dialog.ProjectWizard;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File > New > ISP Project, and switching projects in Project Explorer.
 */
public class IspProjectTest {

    /** No device connected: the editors work on the project's own values. */
    @BeforeAll
    public static void offline() {
        DeviceStandIn.disconnect();
    }

    private static Object standardVal() {
        // Reads the in-memory value of Gamma's standardVal from the current template in
        // ModuleDataCenter, not from disk.
        return ModuleDataCenter.getInstance().getModuleBeanByName("Gamma").findParamBeanByKey("standardVal").getValue().getValue();
    }

    private static JSONObject dproject(IProject project) throws Exception {
        File file = project.getFile(".dproject").getLocation().toFile();
        // Reads the whole .dproject file as UTF-8 and parses it into a JSON object; a missing file
        // makes this throw.
        return JSONUtil.parseObj(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String savedStandardVal(IProject project) throws Exception {
        // Scans templateModules for the entry whose moduleName is Gamma, and returns null if there
        // is none.
        for (Object module : dproject(project).getJSONArray("templateModules")) {
            if ("Gamma".equals(((JSONObject) module).getStr("moduleName"))) {
                // The path expects standardVal to be the first param of Gamma's second group, with
                // the saved value under value.current; after setCurrentValue(3.1) and a save it
                // yields "3.1".
                return ((JSONObject) module).getByPath("paramGroups[1].params[0].value.current").toString();
            }
        }
        return null;
    }

    @AfterEach
    public void cleanUp() throws Exception {
        // Lists every project name any test here creates; not every test makes all three.
        IspUi.cleanUp("wizA", "wizB", "plainC");
    }

    @Test
    public void newProjectGetsNatureDprojectPerspectiveAndFeatures() throws Exception {
        // Starting from the Resource perspective lets the assert below see newProject switch the
        // page to the ISP tuner perspective.
        IspUi.page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
        IProject project = IspUi.newProject("wizA");

        assertTrue(project.isOpen() && project.hasNature("com.zalrato.isp.tuning.ui.nature"));
        JSONObject saved = dproject(project);
        assertEquals("ISP8000_V2201", saved.getStr("templateName"));
        // 18 modules are saved, yet only 8 appear as top items below, because hidden modules and
        // the Auto halves of the pairs are left out.
        assertEquals(18, saved.getJSONArray("templateModules").size());
        assertEquals(UIPlugin.ISPTUNER_PERSPECTIVE, IspUi.page().getPerspective().getId());
        // Hidden modules are left out, and of each Auto/Manual pair the manual one is listed.
        assertEquals(Arrays.asList("Exposure Statistics", "White Balance", "Defect Pixel", "2DNR", "Edge Enhancement",
                "Gamma", "GTM", "Companding"), IspUi.topItems(IspUi.featuresTree()));
        // Gamma's children in the tree are its groups, in order; item expands Gamma so that these
        // children exist.
        assertEquals(Arrays.asList("Gamma Mode", "Standard Gamma", "Gamma Curve"),
                Arrays.asList(IspUi.item(IspUi.featuresTree(), "Gamma", "Gamma Curve").getParentItem().getItems()).stream().map(i -> i.getText()).toList());
    }

    @Test
    public void withoutTemplatesANameDoesNotEnableFinish() throws Exception {
        // Swaps the singleton's private template list for an empty one through reflection, so the
        // wizard opens with no target to choose.
        Field field = ModuleDataCenter.class.getDeclaredField("templateBeans");
        field.setAccessible(true);
        Object templates = field.get(ModuleDataCenter.getInstance());
        field.set(ModuleDataCenter.getInstance(), new ArrayList<>());
        WizardDialog dialog = new WizardDialog(IspUi.page().getWorkbenchWindow().getShell(), new ProjectWizard());
        // A non-blocking open returns at once, so the test can drive the dialog's controls itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            // The first Text in the wizard is taken to be the project name field.
            IspUi.find(dialog.getShell(), Text.class, t -> true).get(0).setText("wizA");
            assertFalse(IspUi.find(dialog.getShell(), Button.class, b -> b.getText().contains("Finish")).get(0).isEnabled());
        } finally {
            dialog.close();
            // Restores the original list even when the assert fails, because every later test
            // shares the ModuleDataCenter singleton.
            field.set(ModuleDataCenter.getInstance(), templates);
        }
    }

    @Test
    public void selectingProjectsSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        IProject a = IspUi.newProject("wizA");
        // B is created last, so it is the current project when the change below is made.
        IProject b = IspUi.newProject("wizB");
        // An unsaved change in B, the current project.
        ModuleDataCenter.getInstance().getModuleBeanByName("Gamma").findParamBeanByKey("standardVal").getValue()
                .setCurrentValue(new BigDecimal("3.1"));

        // Selecting A must first save B, which puts 3.1 into B's .dproject, and then load A, whose
        // value is still the 2.2 it was created with.
        IspUi.selectInExplorer(a);
        assertEquals("3.1", savedStandardVal(b));
        // compareTo ignores scale, so 2.2 and 2.20 count as equal here, which equals would not
        // allow.
        assertEquals(0, new BigDecimal("2.2").compareTo(new BigDecimal(standardVal().toString())));
        // A's Features tree lists the same eight top modules as a new project.
        assertEquals(8, IspUi.topItems(IspUi.featuresTree()).size());

        IspUi.selectInExplorer(b);
        // Returning to B loads the 3.1 that was saved when B was left.
        assertEquals(0, new BigDecimal("3.1").compareTo(new BigDecimal(standardVal().toString())));

        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plainC");
        // plainC is created without the ISP nature and without a .dproject.
        plain.create(null);
        plain.open(null);
        IspUi.selectInExplorer(plain);
        // Selecting a project without the nature clears the current template, its modules and the
        // Features tree instead of keeping B's.
        assertNull(ModuleDataCenter.getInstance().getCurrentTemplate());
        assertTrue(ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans().isEmpty());
        assertEquals(0, IspUi.featuresTree().getItemCount());
        // Leaving B for a plain project saved B again; its data come back with it.
        IspUi.selectInExplorer(b);
        assertEquals(8, IspUi.topItems(IspUi.featuresTree()).size());
        assertEquals(0, new BigDecimal("3.1").compareTo(new BigDecimal(standardVal().toString())));
    }
}
