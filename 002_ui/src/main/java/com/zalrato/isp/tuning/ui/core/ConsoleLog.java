/*
 * Sends plain, warning and error messages to a console found by name, using the inherited console
 * manager. The constructor binds to that console, shows the console view, and queues a step on the
 * UI thread that turns on word wrap in the view's text widget. Each print method creates one
 * shared static instance the first time it runs and forwards to it, so output always passes
 * through that instance and not through the object being called.
 */
package com.zalrato.isp.tuning.ui.core;

import com.zalrato.isp.tuning.core.util.AbsConsoleLog;
import com.zalrato.tuning.ui.util.CommonConsoleManager;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

public class ConsoleLog extends CommonConsoleManager implements AbsConsoleLog {
    /**
     * Shared target of every print call. It stays null until the first print, which builds it by
     * running the full constructor.
     */
    private static ConsoleLog consoleLogger;
    private static String VISP_CONSOLE_NAME = "ISP Tuning trace";
    private static String CONSOLE_VIEW_ID = "org.eclipse.ui.console.ConsoleView";

    public ConsoleLog() {
        setConsole(findConsole(VISP_CONSOLE_NAME));

        showConsoleView();
        
        // The wrap step touches SWT widgets, so it is queued with asyncExec to run later on the
        // display's thread instead of running inside the constructor.
        Display.getDefault().asyncExec(new Runnable() {

            @SuppressWarnings("restriction")
            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow();
                if (window != null) {
                    IWorkbenchPage page = window.getActivePage();
                    IViewReference viewRef = page == null ? null : page.findViewReference(CONSOLE_VIEW_ID);
                    // If there is no active page or no console view on it, wrap is simply not set.
                    if (viewRef == null) {
                        return;
                    }
                    // With false the part is not restored if it has not been created, and the
                    // instanceof test below then skips it.
                    IWorkbenchPart viewPart = viewRef.getPart(false);
                    
                    if (viewPart instanceof PageBookView) {
                        IPage viewPage= ((PageBookView)viewPart).getCurrentPage();
                        Control control = viewPage.getControl();
                        // Word wrap is set only when the current page's control is a StyledText.
                        // Other control types are left as they are.
                        if (control instanceof StyledText) {
                            ((StyledText)control).setWordWrap(true);
                        }
                    }
                }
            }});
    }
    
    @Override
    public void print(String msg) {
        // Created here rather than at class load, so building the console and showing the view
        // wait for the first message.
        if (consoleLogger == null) {
            consoleLogger = new ConsoleLog();
        }

        consoleLogger.printNone(msg);
    }

    @Override
    public void printWarningMsg(String msg) {
        if (consoleLogger == null) {
            consoleLogger = new ConsoleLog();
        }
        consoleLogger.printWarning(msg);
    }

    @Override
    public void printErrorMsg(String msg) {
        if (consoleLogger == null) {
            consoleLogger = new ConsoleLog();
        }
        consoleLogger.printError(msg);
    }

}
