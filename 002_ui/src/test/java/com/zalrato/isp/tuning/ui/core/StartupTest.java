/*
 * Checks what start-up leaves behind in one test: four seed files in the workspace root, the ISP
 * perspective showing Project Explorer and the Console view once it is set on the active page, and
 * a console named "ISP Tuning trace" in the console manager.
 */
package com.zalrato.isp.tuning.ui.core;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.jupiter.api.Test;

/**
 * Start-up: the activator seeds the workspace root, the console exists and the ISP perspective
 * shows Project Explorer and the Console.
 */
public class StartupTest {

    @Test
    public void startUpSeedsWorkspaceAndOpensPerspective() {
        assertNotNull(UIPlugin.getInstance());
        File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // The file name is also the assertion message, so a failure names the seed file that is
        // absent.
        for (String name : new String[] { "isp_tuningtool.db", "isp_config.ini", "isp_modules.json", "isp_sensor.json" }) {
            assertTrue(new File(root, name).isFile(), name);
        }

        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
                .findPerspectiveWithId(UIPlugin.ISPTUNER_PERSPECTIVE));
        // The event loop runs for 500 ms so that work the perspective switch queued on it is done
        // before the views are looked up.
        UiTestUtil.spin(500);
        assertNotNull(page.findView("org.eclipse.ui.navigator.ProjectExplorer"));
        assertNotNull(page.findView("org.eclipse.ui.console.ConsoleView"));
        assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
                .anyMatch(c -> "ISP Tuning trace".equals(c.getName())));
    }
}
