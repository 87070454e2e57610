/*
 * Creates a workspace project from the name and location page. performFinish builds the project
 * description, then creates and opens the project and calls continueCreation, all inside one
 * WorkspaceModifyOperation that the wizard container runs. newProject is set only when that run
 * succeeds, so subclasses can read it after a finish.
 */
package com.zalrato.tuning.ui.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Base of a new-project wizard: a name and location page; Finish creates and opens the project,
 * then gives subclasses continueCreation in the same workspace operation.
 */
public class CommonProjectWizard extends Wizard implements INewWizard {
    private final String description;

    protected WizardNewProjectCreationPage mainPage;

    protected IProject newProject;

    public CommonProjectWizard(String title, String description) {
        this.description = description;
        setWindowTitle(title);
        setNeedsProgressMonitor(true);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

    @Override
    public void addPages() {
        mainPage = new WizardNewProjectCreationPage("mainPage");
        mainPage.setTitle(getWindowTitle());
        mainPage.setDescription(description);
        addPage(mainPage);
    }

    /**
     * Called after the project is created and opened, inside the workspace operation.
     */
    protected void continueCreation(IProject project, IProgressMonitor monitor) throws InvocationTargetException {
    }

    @Override
    public boolean performFinish() {
        IProject project = mainPage.getProjectHandle();
        IProjectDescription projectDescription = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
        // A location is set only when the user changed the default, so otherwise the project goes
        // in the workspace's own folder.
        if (!mainPage.useDefaults()) {
            projectDescription.setLocationURI(mainPage.getLocationURI());
        }
        WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException {
                project.create(projectDescription, monitor);
                project.open(monitor);
                // An InvocationTargetException that a subclass throws here reaches the error
                // dialog below.
                continueCreation(project, monitor);
            }
        };
        try {
            // Forked and cancellable; a CoreException from create or open comes back wrapped in an
            // InvocationTargetException.
            getContainer().run(true, true, operation);
        } catch (InterruptedException e) {
            // A cancel returns false, which keeps the wizard open.
            return false;
        } catch (InvocationTargetException e) {
            // Shows the wrapped exception's message, not the wrapper's.
            MessageDialog.openError(getShell(), getWindowTitle(), e.getTargetException().getMessage());
            return false;
        }
        newProject = project;
        return true;
    }
}
