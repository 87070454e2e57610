/*
 * Creates a new ISP project through a wizard page that adds a read-only "Target names" combo under
 * the standard project-name controls. The combo is filled from the template beans held by
 * ModuleDataCenter. Finish stays disabled until a target is selected. On a successful finish, the
 * new project and the chosen template name go to UIPlugin, the settings are saved, and the
 * workbench switches to the ISP perspective. While the project is being created, continueCreation
 * adds the project nature.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.core.bean.TemplateBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.ProjectNature;
import com.zalrato.isp.tuning.ui.core.UIPlugin;
import com.zalrato.tuning.ui.util.CommonProjectWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class ProjectWizard extends CommonProjectWizard {
	/**
	 * This is the page name given to the WizardNewProjectCreationPage.
	 */
	private static final String ISP_PROJECT_WIZARD_MAIN_PAGE_NAME = "ISPProjectWizardMainPage";
	/**
	 * This is the perspective id that switchPerspective looks up and activates.
	 */
	private static final String ISP_PERSPECTIVE = "com.zalrato.isp.tuning.ui.perspective";
	/**
	 * Stays null until createTargetGroup runs, which is why validatePage checks it for null.
	 */
	private Combo targetNameCombo;

	public ProjectWizard() {
		super("ISP Project", "Create a ISP project");
	}

	@Override
	public void addPages() {
		// mainPage is inherited from CommonProjectWizard. It is assigned here, before the page's
		// controls exist, so updateTargetList can use it later.
		mainPage = new WizardNewProjectCreationPage(ISP_PROJECT_WIZARD_MAIN_PAGE_NAME) {

			public void createControl(Composite parent) {
				super.createControl(parent);

				// The target group is added after the standard controls, so it appears below them
				// in the page's own composite.
				createTargetGroup((Composite) getControl());

				Dialog.applyDialogFont(getControl());
			}

			// A typed name does not enable Finish while no target is selected (no templates).
			protected boolean validatePage() {
				return super.validatePage() && targetNameCombo != null && targetNameCombo.getSelectionIndex() >= 0;
			}
		};
		mainPage.setTitle("ISP Project");
		mainPage.setDescription("Create a ISP project");
		addPage(mainPage);
	}

	/**
	 * Builds a two-column row with a label and a read-only combo, so the user can only pick from
	 * the listed templates. The combo is filled as soon as it is created.
	 */
	public void createTargetGroup(Composite composite) {
		Composite targetGroup = new Composite(composite, SWT.NONE);
		targetGroup.setFont(composite.getFont());
		targetGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(2, false);
		targetGroup.setLayout(layout);
		Label targetLabel = new Label(targetGroup, SWT.NONE);
		targetLabel.setText("Target names");
		targetLabel.setFont(targetGroup.getFont());
		this.targetNameCombo = new Combo(targetGroup, SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		this.targetNameCombo.setLayoutData(data);
		this.targetNameCombo.setFont(targetGroup.getFont());
		updateTargetList();
	}

	/**
	 * With no templates the page is marked incomplete, and validatePage keeps Finish disabled. If
	 * the list is empty but not null, select(0) has no effect and the combo stays blank.
	 */
	public void updateTargetList() {
		List<TemplateBean> targets = ModuleDataCenter.getInstance().getTemplateBeans();
		if (targets != null) {
			// Names are appended without clearing the combo, so calling this a second time repeats
			// every name.
			targets.stream().forEach(e -> targetNameCombo.add(e.getTemplateName()));
			targetNameCombo.select(0);
		} else {
			mainPage.setPageComplete(false);
		}
	}

	@Override
	public boolean performFinish() {
		// Project creation happens in the superclass. The follow-up steps run only when it reports
		// success.
		boolean ret = super.performFinish();
		if (ret) {
			// The combo text is the selected template name, and it is passed with the newly
			// created project.
			UIPlugin.getInstance().changeCurrentProject(newProject, targetNameCombo.getText());
			UIPlugin.getInstance().saveProjectSettings();
			switchPerspective();
		}
		return ret;
	}

	@Override
	protected void continueCreation(IProject project, IProgressMonitor monitor) throws InvocationTargetException {
		try {
			ProjectNature.addNature(project, monitor);
		} catch (CoreException e) {
			// The CoreException is wrapped so it fits the method's declared checked exception,
			// with the cause kept.
			throw new InvocationTargetException(e, "Create project failed!");
		}
	}

	private void switchPerspective() {
		IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Nothing changes when there is no active page or when the ISP perspective is already
		// showing.
		if (activePage != null && !ISP_PERSPECTIVE.equals(activePage.getPerspective().getId())) {
			IPerspectiveDescriptor persDesc = reg.findPerspectiveWithId(ISP_PERSPECTIVE);
			activePage.setPerspective(persDesc);
		}
	}
}
