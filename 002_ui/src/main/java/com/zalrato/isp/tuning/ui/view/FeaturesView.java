package com.zalrato.isp.tuning.ui.view;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.ui.core.UIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;

/**
 * The modules of the current template and their groups. Selecting a module opens the detail editor
 * on it; selecting a group scrolls the editor to that group.
 */
public class FeaturesView extends ViewPart implements IPropertyChangeListener {

	public static final String ID = "com.zalrato.isp.tuning.ui.view.featuresview";

	private TreeViewer treeViewer;

	@Override
	public void createPartControl(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				return ((List<?>) inputElement).toArray();
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return parentElement instanceof ModuleBean ? ((ModuleBean) parentElement).getParamGroups().toArray() : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return element instanceof ModuleBean && ((ModuleBean) element).getParamGroups() != null;
			}
		});
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof ModuleBean ? ((ModuleBean) element).getShowName() : ((ParamGroupBean) element).getGroupName();
			}
		});
		// The widget's own selection event comes from the user only, not from setSelection below.
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object data = e.item.getData();
				if (data instanceof ModuleBean) {
					selectModule((ModuleBean) data);
				} else if (data instanceof ParamGroupBean) {
					ModuleBean module = (ModuleBean) ((TreeItem) e.item).getParentItem().getData();
					selectGroup(module, (ParamGroupBean) data);
				}
			}
		});
		EventManager.getInstance().addPropertyChangeListener(this);
		// The template may have been applied before this view was created (ProjectWizard).
		refresh();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals("EVENT_TEMPLATE_CHANGED")) {
			refresh();
		}
	}

	private void refresh() {
		treeViewer.setInput(visibleModules());
		ModuleBean current = ModuleDataCenter.getInstance().getCurrentModuleBean();
		if (current != null) {
			treeViewer.setSelection(new StructuredSelection(current), true);
		}
	}

	/**
	 * Hidden modules are left out; of an Auto/Manual pair only the one its modeSwitch selects is
	 * listed (0 = Auto Mode, 1 = Manual Mode).
	 */
	private List<ModuleBean> visibleModules() {
		List<ModuleBean> modules = new ArrayList<ModuleBean>();
		ModuleDataCenter moduleDataCenter = ModuleDataCenter.getInstance();
		if (moduleDataCenter.getCurrentTemplate() == null || moduleDataCenter.getCurrentTemplateModuleBeans() == null) {
			return modules;
		}
		Map<String, String> autoManualMap = moduleDataCenter.getAutoManualMap();
		for (ModuleBean module : moduleDataCenter.getCurrentTemplateModuleBeans()) {
			if (module.isHide()) {
				continue;
			}
			String name = module.getShowName();
			if (autoManualMap.get(name) != null && modeSwitch(module) != 0) {
				continue;
			}
			if (autoManualMap.containsValue(name) && modeSwitch(module) == 0) {
				continue;
			}
			modules.add(module);
		}
		return modules;
	}

	private int modeSwitch(ModuleBean module) {
		ParamBean param = module.getParamGroups().get(0).getParams().get(0);
		return "modeSwitch".equals(param.getKey()) ? ((Number) param.getValue().getValue()).intValue() : 1;
	}

	/**
	 * As RowComboView does: the editor must exist before the event, since it subscribes when made.
	 */
	private void selectModule(ModuleBean module) {
		UIPlugin.getInstance().showDetailEditor();
		ModuleDataCenter.getInstance().changeCurrentModule(module);
		EventManager.getInstance().notifyEvent("EVENT_MODULE_CHANGED", module);
	}

	/**
	 * DetailView rebuilds after an asyncExec and names itself after the module it shows, so the
	 * group event waits until the editor shows the group's module.
	 */
	private void selectGroup(ModuleBean module, ParamGroupBean group) {
		if (module != ModuleDataCenter.getInstance().getCurrentModuleBean() || !editorShows(module)) {
			selectModule(module);
		}
		Display display = Display.getCurrent();
		Runnable notify = new Runnable() {
			int tries = 0;

			@Override
			public void run() {
				if (editorShows(module) || tries++ > 100) {
					EventManager.getInstance().notifyEvent("EVENT_GROUP_CHANGED", group);
				} else {
					display.timerExec(20, this);
				}
			}
		};
		notify.run();
	}

	private boolean editorShows(ModuleBean module) {
		IWorkbenchPage page = getSite().getPage();
		for (IEditorReference ref : page.getEditorReferences()) {
			if (UIPlugin.ID_DETAIL_EDITOR.equals(ref.getId())) {
				return module.getModuleName().equals(ref.getPartName());
			}
		}
		return false;
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		EventManager.getInstance().removePropertyChangeListener(this);
		super.dispose();
	}
}
