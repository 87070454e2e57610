/*
 * Holds one console and three output streams for a plug-in. A subclass finds or makes the console
 * by name with findConsole and passes it to setConsole. It then prints through printNone,
 * printWarning and printError, which need setConsole to have run first. showConsoleView brings
 * that console into view on the UI thread.
 */
package com.zalrato.tuning.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Base of a plug-in's console: one message console found by name, written from any thread in
 * plain, warning and error colours.
 */
public class CommonConsoleManager {
    private MessageConsole console;

    private MessageConsoleStream noneStream;

    private MessageConsoleStream warningStream;

    private MessageConsoleStream errorStream;

    /**
     * Returns the console of that name, adding one to the console manager when there is none.
     */
    protected MessageConsole findConsole(String name) {
        // Reuses a message console of that name, so repeated calls do not add duplicates. A
        // console of another type with the same name is passed over, and a new one is added.
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        for (IConsole existing : manager.getConsoles()) {
            if (name.equals(existing.getName()) && existing instanceof MessageConsole) {
                return (MessageConsole) existing;
            }
        }
        MessageConsole created = new MessageConsole(name, null);
        manager.addConsoles(new IConsole[] { created });
        return created;
    }

    protected void setConsole(MessageConsole console) {
        this.console = console;
        // All three streams write to the same console and differ only in colour.
        noneStream = console.newMessageStream();
        warningStream = console.newMessageStream();
        errorStream = console.newMessageStream();
        Display display = Display.getDefault();
        // Colours are set later on the UI thread, where system colours are read; lines printed
        // before that runnable runs come out in the default colour.
        display.asyncExec(() -> {
            warningStream.setColor(display.getSystemColor(SWT.COLOR_DARK_YELLOW));
            errorStream.setColor(display.getSystemColor(SWT.COLOR_RED));
        });
    }

    /**
     * Shows the console view with this console, on the UI thread.
     */
    protected void showConsoleView() {
        Display.getDefault().asyncExec(() -> {
            // Does nothing when the workbench is not running or there is no active window or page.
            if (!PlatformUI.isWorkbenchRunning()) {
                return;
            }
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            IWorkbenchPage page = window == null ? null : window.getActivePage();
            if (page == null) {
                return;
            }
            try {
                IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW, null,
                        IWorkbenchPage.VIEW_VISIBLE);
                view.display(console);
            } catch (PartInitException e) {
                e.printStackTrace();
            }
        });
    }

    public void printNone(String msg) {
        noneStream.println(msg);
    }

    public void printWarning(String msg) {
        warningStream.println(msg);
    }

    public void printError(String msg) {
        errorStream.println(msg);
    }
}
