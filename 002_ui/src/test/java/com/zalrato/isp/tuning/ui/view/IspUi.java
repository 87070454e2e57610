/*
 * Static helpers that act as a user would in the workbench: creating a project through
 * ProjectWizard, selecting in Project Explorer, clicking and expanding Features tree items, and
 * pressing buttons found by their text. Private widgets, namely the Features tree viewer and the
 * Detail editor's content composite, are reached through reflection. Timing relies on spinning the
 * display's event loop, either for fixed pauses or in waitFor until a condition holds or 10
 * seconds pass. whenDialog schedules work that runs inside a modal dialog's loop. Tests call
 * newProject first and cleanUp last; cleanUp closes the editors and clears the current project
 * before deleting.
 */
package com.zalrato.isp.tuning.ui.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrato.isp.tuning.ui.core.UIPlugin;
import com.zalrato.isp.tuning.ui.core.UiTestUtil;
import com.zalrato.isp.tuning.ui.view.dialog.ProjectWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * What a user does in the workbench, for the tests of ISP projects, the Features view and the
 * Detail editor.
 */
final class IspUi {
    /**
     * View id used to show and activate Project Explorer.
     */
    static final String EXPLORER = "org.eclipse.ui.navigator.ProjectExplorer";

    private IspUi() {
    }

    static IWorkbenchPage page() {
        // Every helper acts on the active page of the active workbench window.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is fixed at 10000 ms after the call; the condition is checked again after
        // each UiTestUtil.spin(50).
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            UiTestUtil.spin(50);
        }
        // The condition is evaluated once more, so one that became true right at the deadline
        // still passes, and a false one fails with the given message.
        assertTrue(condition.getAsBoolean(), what);
    }

    /** File > New > ISP Project: types the name, keeps the first target and presses Finish. */
    static IProject newProject(String name) {
        ProjectWizard wizard = new ProjectWizard();
        // init is called here, as the workbench does before it opens a New wizard, with an empty
        // selection.
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            // The first Text found is taken to be the name field.
            find(dialog.getShell(), Text.class, t -> true).get(0).setText(name);
            Button finish = find(dialog.getShell(), Button.class, b -> b.getText().contains("Finish")).get(0);
            // Fails when the typed name did not enable Finish, for example when no template is
            // loaded.
            assertTrue(finish.isEnabled(), "Finish enabled");
            // Sending Selection to the button runs the wizard's finish just as a click would.
            finish.notifyListeners(SWT.Selection, new Event());
        } finally {
            // A finish that succeeds closes the dialog, and getShell then returns null, so close
            // is called only when the dialog is still open, for example after a failed assert.
            if (dialog.getShell() != null) {
                dialog.close();
            }
        }
        // Lets the events queued by project creation run before the handle is returned.
        UiTestUtil.spin(300);
        // getProject returns a handle by name, so one is returned even if the wizard created
        // nothing.
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /** Selects the projects in Project Explorer, as a click on them does. */
    static void selectInExplorer(Object... elements) throws Exception {
        org.eclipse.ui.IViewPart explorer = page().showView(EXPLORER);
        // The explorer is made the active part so that its selection change reaches the other
        // parts as a user's click would.
        page().activate(explorer);
        ((org.eclipse.ui.part.ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(elements));
        UiTestUtil.spin(300);
    }

    static Tree featuresTree() throws Exception {
        FeaturesView view = (FeaturesView) page().showView(FeaturesView.ID);
        // The viewer is a private field of FeaturesView, read by its name.
        java.lang.reflect.Field field = FeaturesView.class.getDeclaredField("treeViewer");
        field.setAccessible(true);
        return ((org.eclipse.jface.viewers.TreeViewer) field.get(view)).getTree();
    }

    /**
     * Collects only the texts of top-level items, in tree order; children are not visited.
     */
    static List<String> topItems(Tree tree) {
        List<String> names = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            names.add(item.getText());
        }
        return names;
    }

    /** A click on a tree item. */
    static void click(Tree tree, TreeItem item) {
        // setSelection sends no event, so Selection is sent by hand, carrying the item in
        // event.item where the listeners read it.
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    /**
     * With a null group the module item itself is returned; otherwise the module is expanded and
     * its child whose text matches the group is returned.
     */
    static TreeItem item(Tree tree, String module, String group) {
        for (TreeItem item : tree.getItems()) {
            if (item.getText().equals(module)) {
                if (group == null) {
                    return item;
                }
                // A click on the expand arrow: the viewer makes the children then.
                Event expand = new Event();
                expand.item = item;
                // Expand is sent before setExpanded because setExpanded sends no event of its own,
                // and the viewer creates the children in response to that event.
                tree.notifyListeners(SWT.Expand, expand);
                item.setExpanded(true);
                for (TreeItem child : item.getItems()) {
                    if (child.getText().equals(group)) {
                        return child;
                    }
                }
            }
        }
        // Reached when the module or the group is missing; the message lists the top items so the
        // failure shows what the tree held.
        throw new AssertionError("no item " + module + "/" + group + " in " + topItems(tree));
    }

    /** Opens the Detail editor on a module through the Features view and waits for its rows. */
    static DetailView openModule(String module) throws Exception {
        Tree tree = featuresTree();
        click(tree, item(tree, module, null));
        // Waits until the active editor is a DetailView titled with the module's name.
        waitFor("editor shows " + module, () -> detailView() != null && module.equals(detailView().getPartName()));
        // The title can change before the rows are built, so this extra spin gives them time.
        UiTestUtil.spin(100);
        return detailView();
    }

    static DetailView detailView() {
        IEditorPart editor = page().getActiveEditor();
        // null when no editor is active or when the active editor is of another kind.
        return editor instanceof DetailView ? (DetailView) editor : null;
    }

    static Composite editorControl(DetailView view) throws Exception {
        // Private field of DetailView whose location moves as the editor scrolls; the Features
        // tests read that location.
        java.lang.reflect.Field field = DetailView.class.getDeclaredField("contentComposite");
        field.setAccessible(true);
        return (Composite) field.get(view);
    }

    static <T extends Control> List<T> find(Composite root, Class<T> type, Predicate<T> test) {
        // UiTestUtil.all gathers the controls of the type under root, and the predicate keeps the
        // wanted ones in the order all returns them.
        return UiTestUtil.all(root, type).stream().filter(test).collect(Collectors.toList());
    }

    static void press(Composite root, String text) {
        // Matches the whole button text, unlike newProject's contains check; get(0) throws if
        // there is no such button.
        Button button = find(root, Button.class, b -> text.equals(b.getText())).get(0);
        assertTrue(button.isEnabled(), text + " enabled");
        button.notifyListeners(SWT.Selection, new Event());
        UiTestUtil.spin(200);
    }

    /**
     * Runs action on the next dialog of the type once it is open (inside its modal loop), then
     * closes it if the action left it open. Returns what the action threw, checked by the caller.
     */
    static Throwable[] whenDialog(Class<?> type, java.util.function.Consumer<org.eclipse.jface.window.Window> action) {
        // An array, so the timer runnable can store a result after whenDialog has returned; the
        // caller reads failure[0] once the dialog's loop has ended.
        Throwable[] failure = new Throwable[1];
        org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms through timerExec, whose runnables also run inside a modal dialog's
        // event loop, so the action can act while open() still blocks the caller.
        Runnable driver = new Runnable() {
            @Override
            public void run() {
                for (org.eclipse.swt.widgets.Shell shell : display.getShells()) {
                    // A JFace Window stores itself as its shell's data, which is how a dialog of
                    // the given type is recognized.
                    if (type.isInstance(shell.getData())) {
                        org.eclipse.jface.window.Window window = (org.eclipse.jface.window.Window) shell.getData();
                        try {
                            action.accept(window);
                        } catch (Throwable t) {
                            // Every failure, assertion errors included, is stored instead of
                            // thrown, because a throw here would escape into the dialog's event
                            // loop rather than reach the test.
                            failure[0] = t;
                        }
                        // Closes the dialog only when the action has not already done so.
                        if (window.getShell() != null) {
                            window.close();
                        }
                        // Returns without rescheduling, so only the first matching dialog is
                        // handled.
                        return;
                    }
                }
                if (System.currentTimeMillis() < end) {
                    display.timerExec(50, this);
                } else {
                    // After 10000 ms with no matching dialog, the result records that none opened.
                    failure[0] = new AssertionError("no " + type.getSimpleName() + " opened");
                }
            }
        };
        display.timerExec(50, driver);
        // Returned at once, before any dialog exists; the slot is filled in later.
        return failure;
    }

    /** Closes the editors and leaves no current project, then deletes the projects. */
    static void cleanUp(String... names) throws Exception {
        // DetailView rebuilds from a helper thread through asyncExec; let those land first.
        UiTestUtil.spin(1000);
        // false closes the editors without asking to save.
        page().closeAllEditors(false);
        // Clears the current project before the projects' folders are deleted.
        UIPlugin.getInstance().changeCurrentProject(null, null);
        for (String name : names) {
            // delete(true, true, null) removes the content on disk too and forces past resources
            // that are out of sync.
            ResourcesPlugin.getWorkspace().getRoot().getProject(name).delete(true, true, null);
        }
        // Lets the resource events from the deletions run.
        UiTestUtil.spin(200);
    }
}
