/*
 * Implements the ISP project nature. addNature appends NATURE_ID to a project's description, and
 * under the IProjectNature contract the platform creates this class and passes it its project
 * through setProject.
 */
package com.zalrato.isp.tuning.ui.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The ISP project nature: UIPlugin treats projects that have it as ISP projects.
 */
public class ProjectNature implements IProjectNature {
    public static final String NATURE_ID = "com.zalrato.isp.tuning.ui.nature";

    private IProject project;

    /**
     * Returns early when the id is already there, so a second call adds no duplicate. Otherwise it
     * copies the ids into an array one longer, so [a, b] becomes [a, b, NATURE_ID], and writes the
     * description back.
     */
    public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
        if (project.hasNature(NATURE_ID)) {
            return;
        }
        IProjectDescription description = project.getDescription();
        String[] natures = description.getNatureIds();
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = NATURE_ID;
        description.setNatureIds(newNatures);
        project.setDescription(description, monitor);
    }

    @Override
    public void configure() throws CoreException {
    }

    @Override
    public void deconfigure() throws CoreException {
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }
}
