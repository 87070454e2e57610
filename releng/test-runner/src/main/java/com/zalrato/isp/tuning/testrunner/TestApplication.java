/*
 * Runs the UI test fragment inside a live IDE workbench and turns the outcome into the process
 * exit code. start builds the real IDE workbench application, registers this object as its test
 * harness and then blocks in workbench.start until the workbench closes. runTests runs JUnit
 * through the testable object, closes all editors and queues a workbench close, which lets start
 * return. The only shared state is failures: runTests writes it and start reads it, and any value
 * but 0 gives exit code 1.
 */
package com.zalrato.isp.tuning.testrunner;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Starts the IDE workbench with this class as its test harness. Once the window is up, the JUnit
 * tests of the fragment com.zalrato.isp.tuning.ui.tests run on the UI thread; then the workbench
 * closes as File > Exit does, and the exit code tells whether a test failed.
 */
public class TestApplication implements IApplication, ITestHarness {
    private static final String HOST = "com.zalrato.isp.tuning.ui";
    private static final String FRAGMENT = "com.zalrato.isp.tuning.ui.tests";

    private TestableObject testable;
    /**
     * Starts at -1, meaning no run has finished, so a crash before runJUnit returns still counts
     * as a failure; it is volatile so that start sees the value written inside runTests.
     */
    private volatile int failures = -1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // The first run child of the IDE workbench application extension names the class that
        // really starts the workbench; it is created here so this class can wrap it.
        IConfigurationElement[] runs = Platform.getExtensionRegistry()
                .getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()[0].getChildren("run");
        IApplication workbench = (IApplication) runs[0].createExecutableExtension("class");
        testable = PlatformUI.getTestableObject();
        // This has to come before workbench.start, because that call does not return until the
        // workbench closes.
        testable.setTestHarness(this);
        workbench.start(context);
        // The result is both stored as a property and returned, so 2 failures and -1 alike become
        // 1, and only 0 gives EXIT_OK.
        System.setProperty("eclipse.exitcode", failures == 0 ? "0" : "1");
        return failures == 0 ? EXIT_OK : Integer.valueOf(1);
    }

    @Override
    public void stop() {
    }

    @Override
    public void runTests() {
        testable.testingStarting();
        testable.runTest(() -> {
            try {
                failures = runJUnit();
            } catch (Throwable e) {
                // An exception here never reaches the caller of runTest.
                e.printStackTrace();
                // Setting it back to -1 makes start report failure even when the run itself
                // crashed.
                failures = -1;
            }
        });
        testable.runTest(() -> {
            for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                // Passing false discards unsaved changes, so no save prompt can hold up the close
                // below.
                window.getActivePage().closeAllEditors(false);
            }
        });
        Display display = PlatformUI.getWorkbench().getDisplay();
        // Queued on the UI thread; closing the workbench makes the blocked workbench.start return
        // into start.
        display.asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    private int runJUnit() throws Exception {
        Bundle host = Platform.getBundle(HOST);
        Bundle fragment = Platform.getBundle(FRAGMENT);
        List<DiscoverySelector> selectors = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Enumeration<URL> entries = fragment.findEntries("/", "*Test.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // A path such as /com/x/FooTest.class becomes com.x.FooTest: the leading slash and
            // ".class" are cut off and the slashes become dots. The class is then loaded through
            // the host, because the host's class loader also serves the fragment's classes.
            names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
        }
        // One order on every machine: by class name.
        names.sort(null);
        for (String name : names) {
            selectors.add(DiscoverySelectors.selectClass(host.loadClass(name)));
        }
        // Code that looks classes up through the context loader then resolves them from the host
        // bundle.
        Thread.currentThread().setContextClassLoader(host.adapt(BundleWiring.class).getClassLoader());

        // All auto-registration is off, so only Jupiter runs and only the three listeners passed
        // below receive events, whatever service files are on the class path.
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false)
                .enableLauncherDiscoveryListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine()).build());
        PrintWriter out = new PrintWriter(System.out, true);
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        TestExecutionListener progress = new TestExecutionListener() {
            @Override
            public void executionFinished(TestIdentifier id, TestExecutionResult result) {
                if (id.isTest()) {
                    out.println("[test] " + result.getStatus() + " " + id.getUniqueId());
                    result.getThrowable().ifPresent(e -> e.printStackTrace(out));
                }
            }
        };
        LegacyXmlReportGeneratingListener xml = new LegacyXmlReportGeneratingListener(
                Paths.get(System.getProperty("isp.test.reports", "test-reports")), out);
        launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), summary, progress, xml);

        TestExecutionSummary result = summary.getSummary();
        result.printTo(out);
        // Each failure's stack trace is printed with at most 20 lines.
        result.printFailuresTo(out, 20);
        long failed = result.getTotalFailureCount();
        out.println(result.getTestsSucceededCount() + " passed, " + failed + " failed");
        // The count includes failed containers as well as tests, so an error in class setup also
        // leads to a nonzero exit code.
        return (int) failed;
    }
}
