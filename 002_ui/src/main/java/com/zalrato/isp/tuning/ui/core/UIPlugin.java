/*
 * Bundle activator and startup hook that seeds workspace data files, tracks the current tuning
 * project and shows server status in the status line. start stores the shared instance and runs
 * init. init copies or writes the database, module, sensor and ini files into the workspace root
 * if they are missing, then, once a workbench window exists, listens to Project Explorer
 * selections and perspective activations. Selecting a project with the tuning nature saves the
 * previous project's settings, loads the new one into the module data center, and fires a
 * template-changed event. Status events from the event manager are moved onto the UI thread to
 * update the status item.
 */
package com.zalrato.isp.tuning.ui.core;

import cn.hutool.core.io.FileUtil;

import com.zalrato.isp.tuning.core.bean.TemplateBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.manager.StorageManager;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;
import org.eclipse.ui.internal.part.NullEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@SuppressWarnings("restriction")
public class UIPlugin extends AbstractUIPlugin implements IStartup, IPropertyChangeListener {

    /**
     * Null while no tuning project is selected. It is compared by reference when the project
     * changes.
     */
    private IProject   currentProject;

    private static UIPlugin projectController;
    /**
     * Set only after a workbench window was found and the listeners were attached, so init does
     * its full work again on a later call until then.
     */
    private boolean initialized = false;
    private StatusContributionItem statusItem;
    private StorageManager storageManager;

    public static final String ISPTUNER_PERSPECTIVE = "com.zalrato.isp.tuning.ui.perspective";
    public static final String PLUGIN_ID = "com.zalrato.isp.tuning.ui";
    public static final String ID_FEATURES_VIEW = "com.zalrato.isp.tuning.ui.view.featuresview";
    public static final String ID_DETAIL_EDITOR = "com.zalrato.isp.tuning.ui.view.detailview";
    private String ISP_TOOLBAR_ID = "com.zalrato.isp.tuning.ui.toolbar";

    public UIPlugin() {
        super();
        // Built once and reused. Perspective activation adds it to or removes it from the status
        // line.
        statusItem = new StatusContributionItem("ISP status");
        storageManager = new StorageManager();
        // Registration happens in the constructor, so every instance, including the one made for
        // the startup extension, receives events through propertyChange.
        EventManager.getInstance().addPropertyChangeListener(this);
        ClientHolder.getInstance().setPluginId(PLUGIN_ID);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getProperty().equals("EVENT_STATUS_UPDATE")) {
            String serverUri = ClientHolder.getInstance().getURI();
            // The event's new value must be a Boolean, since it is unboxed here. The URI is read
            // now, before the hop to the UI thread.
            boolean alive = (Boolean)event.getNewValue();
        	// The event may come from a request job's thread; the status line is SWT.
        	PlatformUI.getWorkbench().getDisplay().asyncExec(() -> updateServerStatus(serverUri, alive));
        }
    }

    public static UIPlugin getInstance() {
        // The assert only runs when assertions are enabled; otherwise this returns null before
        // start has run.
        assert (projectController != null);
        return projectController;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        projectController = this;
        init();
    }
    
    private void init() {
        // Runs before the guard, so every call installs a new ConsoleLog, even when init returns
        // early.
        ConsoleLogger.initConsoleLogger(new ConsoleLog());

        if (initialized) {
            return;
        }

        // These three run before the window check and so may run again on a later call, but each
        // one only acts when its file is missing.
        initDB();
        initDataJSON();
        initConfigIni();

        // At bundle start there may be no active window yet; the rerun from earlyStartup covers
        // that case.
        IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {

            window.getSelectionService().addSelectionListener(
                    "org.eclipse.ui.navigator.ProjectExplorer", new ISelectionListener() {

                @Override
                        public void selectionChanged(IWorkbenchPart part, ISelection selection) {

                            // Stays null unless a selected path starts at an open project with the
                            // tuning nature. Null makes changeCurrentProject clear the data.
                            IProject selectedProject = null;
                    if (selection instanceof TreeSelection) {
                        TreePath[] paths = ((TreeSelection) selection).getPaths();
                        // With several selected paths, the last one that qualifies wins: selecting
                        // tuning projects A then C picks C, and A with a non-tuning B picks A.
                        for (TreePath path : paths) {
                            if (path.getFirstSegment() instanceof IProject) {
                                IProject project = (IProject) path.getFirstSegment();
                                // Closed projects are skipped because hasNature needs an open
                                // project.
                                if (project.isOpen()) {
                                    try {
                                        if (project.hasNature("com.zalrato.isp.tuning.ui.nature")) {
                                            selectedProject = (IProject) path
                                                    .getFirstSegment();
                                        }
                                    } catch (CoreException e) {
                                        // On failure the project is not chosen and the error is
                                        // only printed.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                            // Runs on every explorer selection change. Reselecting the same
                            // project returns early inside changeCurrentProject.
                            changeCurrentProject(selectedProject, null);

                        }
                    });

            IPerspectiveListener perspectiveListener = new IPerspectiveListener() {

                @Override
                public void perspectiveActivated(IWorkbenchPage page,
                        IPerspectiveDescriptor perspective) {
                    // The cast to the internal window class gives access to its status line and
                    // cool bar managers.
                    WorkbenchWindow workbenchWindow = (WorkbenchWindow) window;
                    StatusLineManager statusLineManager = workbenchWindow
                            .getStatusLineManager();
                    if (page != null) {
                        WorkbenchPage workbenchPage = (WorkbenchPage) page;
                        String perspectiveId = perspective.getId();
                        // The status item shows only in the tuning perspective and is removed in
                        // every other one.
                        if (perspectiveId != null && perspectiveId.equals(ISPTUNER_PERSPECTIVE)) {
                            if (statusLineManager != null) {
                                statusLineManager.add(statusItem);
                            }
                        } else {
                            if (statusLineManager != null) {
                                statusLineManager.remove(statusItem);
                            }

                            // hide the ISP toolbar outside the ISP perspective
                            ICoolBarManager tools = workbenchWindow.getCoolBarManager2();
                            IContributionItem[] toolItems = tools.getItems();
                            // The ISP toolbar is hidden through the perspective's hidden items,
                            // added at most once. updateActionBars below applies the change.
                            for (IContributionItem item : toolItems) {
                                if (ISP_TOOLBAR_ID.equals(item.getId())) {
                                    workbenchPage.addHiddenItems(ModeledPageLayout.HIDDEN_TOOLBAR_PREFIX + ISP_TOOLBAR_ID);
                                    break;
                                }
                            }
                        }

                        // Refreshes the action bars so the status line add or remove also takes
                        // effect, not only the hidden toolbar item.
                        workbenchPage.updateActionBars();

                    }

                }

                @Override
                public void perspectiveChanged(IWorkbenchPage page,
                        IPerspectiveDescriptor perspective, String changeId) {
                }
            };
            window.addPerspectiveListener(perspectiveListener);
            // The perspective already open gets no activation event.
            IWorkbenchPage activePage = window.getActivePage();
            if (activePage != null && activePage.getPerspective() != null) {
                perspectiveListener.perspectiveActivated(activePage, activePage.getPerspective());
            }

            // Reached only inside the window branch, which is what lets a later init call finish
            // the setup.
            initialized = true;
        }

    }

    private void initDB() {
        IPath dbPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        // The database lives directly in the workspace root location, e.g. a root of /ws gives
        // /ws/isp_tuningtool.db.
        String dbFilePath = dbPath.toString() + "/isp_tuningtool.db";
        if (!FileUtil.exist(dbFilePath)) {
            Bundle bundle = FrameworkUtil.getBundle(getClass());

            URL bundleDbUrl = bundle.getResource("/data/isp_tuningtool.db");

            assert (bundleDbUrl != null);
            try {
                // toFileURL gives a file-system URL for the bundle entry, extracting it if needed,
                // so its path can be copied.
                URL sourceDbUrl = FileLocator.toFileURL(bundleDbUrl);

                // Copy without overwrite; the target was found missing just above.
                FileUtil.copy(sourceDbUrl.getPath(), dbFilePath, false);
                File dbFile = new File(dbFilePath);
                // The result of setWritable is not checked.
                dbFile.setWritable(true);
            } catch (IOException e) {
                // On failure nothing is copied, and the next start tries again because the file is
                // still missing.
                e.printStackTrace();
            }

        }

    }

    private void initDataJSON() {
        IPath jsonPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        File file;

        String jsonFilePath = jsonPath.toString() + "/isp_modules.json";
        if (!FileUtil.exist(jsonFilePath)) {
            // The modules file is generated from in-memory template data, not copied from the
            // bundle.
            String jsonString = ModuleDataCenter.getInstance().getAllTemplateModuleBeansString();
            file = FileUtil.writeString(jsonString, jsonFilePath, "UTF-8");
            assert (file != null);
        }

        jsonFilePath = jsonPath.toString() + "/isp_sensor.json";
        if (!FileUtil.exist(jsonFilePath)) {
            String jsonString = ModuleDataCenter.getInstance().getAllSensorBeansString();
            file = FileUtil.writeString(jsonString, jsonFilePath, "UTF-8");
            assert (file != null);
            // Reloads sensor beans from the file just written. This happens only when the file was
            // created here.
            ModuleDataCenter.getInstance().loadAllSensorBeansFromWorkspace();
        }

    }

    private void initConfigIni() {
        IPath iniPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        String iniFilePath = iniPath.toString() + "/isp_config.ini";
        // Same seeding steps as initDB, for the ini file.
        if (!FileUtil.exist(iniFilePath)) {

            Bundle bundle = FrameworkUtil.getBundle(getClass());

            URL bundleIniUrl = bundle.getResource("/data/isp_config.ini");

            assert (bundleIniUrl != null);
            try {
                URL sourceIniUrl = FileLocator.toFileURL(bundleIniUrl);

                FileUtil.copy(sourceIniUrl.getPath(), iniFilePath, false);
                File iniFile = new File(iniFilePath);
                iniFile.setWritable(true);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void loadProjectData(IProject project, String target) {

        if (project == null) {
            // A null project clears the module data center.
            ModuleDataCenter.getInstance().clear();
        } else {
            String projectFileContent = storageManager.readProjectFile(project);

            // Saved project settings take priority over the target template.
            if (projectFileContent != null) {
                ModuleDataCenter.getInstance().importFromExportedSetting(projectFileContent);
            } else {
                // With no saved file and no target, the data center is left as it was. Otherwise
                // the template is switched first, then updateAMMap and addManualAutoMode run in
                // that order.
                if (target != null) {
                    TemplateBean templateBean = ModuleDataCenter.getInstance().getTemplateWithName(
                            target);
                    ModuleDataCenter.getInstance().changeToTemplate(templateBean);
                    ModuleDataCenter.getInstance().updateAMMap();
                    ModuleDataCenter.getInstance().addManualAutoMode();
                }
            }
        }
    }

    public void saveProjectSettings() {
        // Precondition: a current project must be set. If the export string is null, nothing is
        // written and no saved event is fired.
        assert (currentProject != null);
        String jsonString = ModuleDataCenter.getInstance().getExportingSetting(0);
        if (jsonString != null) {
            storageManager.writeProjectFile(currentProject, jsonString);

            String projectName = currentProject.getName();
            String templateName = ModuleDataCenter.getInstance().getCurrentTemplateName();
            ConsoleLogger.print("saveProjectSettings => Project: " + projectName + "   Template:" + templateName);
            // The saved event is sent only after the project file has been written.
            EventManager.getInstance().notifyEvent("EVENT_PROJECT_SAVED", null);
        }
    }

    public void changeCurrentProject(IProject project, String target) {
        // Reselecting the same project does nothing. A null-to-null change is not caught here and
        // clears the data again.
        if(currentProject != null && currentProject == project) return;
        if(currentProject != null && currentProject != project) {
            // The save must come before loadProjectData, which replaces the data center's
            // contents.
            saveProjectSettings();
        }
        
        loadProjectData(project, target);
        updateFeatureView();
        // Assigned after the template-changed event, so listeners of that event still see the
        // previous project here.
        currentProject = project;
        
        String projectName = project == null ? "" : project.getName();
        // With no target, the log shows whatever template is current after loading.
        String templateName = target == null ? ModuleDataCenter.getInstance().getCurrentTemplateName(): target;
        
        ConsoleLogger.print("ChangeCurrentProject =>  Project:" + projectName + "   Template:" + templateName);
    }

    public void showDetailEditor() {
        IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                try {
                    // NullEditorInput with MATCH_ID matches by editor id only. Exactly one match
                    // is brought to front; zero or several open a new editor.
                    IEditorReference[] editorRefs = page.findEditors(new NullEditorInput(), ID_DETAIL_EDITOR, IWorkbenchPage.MATCH_ID);
                    if (editorRefs.length == 1) {
                        page.showEditor(editorRefs[0]);
                    } else {
                        page.openEditor(new NullEditorInput(), ID_DETAIL_EDITOR);
                    }
                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    
    public void updateFeatureView() {
        // The event carries the data center's current template as its value.
        EventManager.getInstance().notifyEvent("EVENT_TEMPLATE_CHANGED", ModuleDataCenter.getInstance().getCurrentTemplate());
    }
    
    public void updateServerStatus(String address, boolean connected) {
        // A green icon is shown when connected and a red one otherwise, followed by the address as
        // text.
        if (connected)
            statusItem.setImage(ImageRegistry.getImage(ImageRegistry.SERVER_STATUS_PASS));
        else
            statusItem.setImage(ImageRegistry.getImage(ImageRegistry.SERVER_STATUS_FAIL));
        
        statusItem.setText(address);
    }
    
    /**
     * Runs off the UI thread on a second instance made for the startup extension; the activator's
     * init() is run again on the UI thread, where the workbench window exists.
     */
    @Override
    public void earlyStartup() {
        // Uses getInstance() rather than this, so the activator instance runs init on the UI
        // thread and can attach the window listeners that bundle start may have missed.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> getInstance().init());
    }

}
