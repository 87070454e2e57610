/*
 * Builds the batch-tuning wizard page, which has three parts: a module, group and parameter tree
 * with an add button on the left, a configuration form on the top right and a "Selected
 * Parameters" panel below it. Clicking a leaf of the tree turns it into a pending `lastSelected`
 * bean. The add button checks that bean and appends it to `paramBeanList` and `paramNameList`,
 * which always grow together, and then rebuilds the right panel. The Next handler requires every
 * selected parameter to have batch values. It then runs `WriteDataBaseProgress` with the
 * configuration values and moves on only if an image path comes back.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;
import com.zalrato.isp.tuning.ui.view.group.GroupTitleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * batch job page of the batch tuning wizard
 */
public class BatchJobView extends BatchWizardPage{
    private TreeViewer treeViewer;
    /**
     * Pending parameter from the last leaf click. The add button clears it after a successful add,
     * when the list is full, or on a duplicate, but keeps it after an unsupported-type warning.
     */
    private BatchParamBean lastSelected;
    private Composite currentComposite;
    private Group rightGroup;
    private Group leftTree;
    /**
     * Only parameters whose `getType()` is one of these strings can be added.
     */
    private List<String> supportedType = Arrays.asList("range","toggle","option","matrix","curve");
    public BatchJobConfigView batchJobConfigView = new BatchJobConfigView();
    private ProgressMonitorDialog progressDialog;
    private Button addBtn;
    /**
     * specify max param number the user can select to do multiple param batching
     */
    public int maxItem = 5;
    /**
     * Processed names in the same order as `paramBeanList`. They are used to reject a parameter
     * that has already been added.
     */
    public List<String> paramNameList = new ArrayList<String>();
    public List<BatchParamBean> paramBeanList = new ArrayList<BatchParamBean>();

    public BatchJobView(String pageName) {
        super(pageName);
        setTitle(pageName);

    }
    /**
     * add button in left panel of the batch task view, update enable status
     */
    public void addBtnUpdate() {
        // Disables the button once the list reaches `maxItem`. With the default of 5, the button
        // is enabled for sizes 0 to 4 only.
        addBtn.setEnabled(paramBeanList.size()<maxItem);
    }
    /**
     * collect the names of selected parameters that have no batch values
     */
    private List<String> checkComplete() {
        // A bean counts as incomplete when its batch values are null or empty. Incomplete beans
        // are reported by processed name.
        List<String> emptyParam = new ArrayList<String>();
        for (BatchParamBean batchParamBean : paramBeanList) {
            if(batchParamBean.getBatchValues()==null||batchParamBean.getBatchValues().isEmpty())
                emptyParam.add(batchParamBean.getProcessedName());
        }
        return emptyParam;
    }
    @Override
    public void createControl(Composite parent) {
        this.show(parent);
    }

    @Override
    public void nextButtonClick() {

        // Blocks navigation while any selected parameter has no batch values. For example, two
        // empty beans produce the warning "Count Cannot be 0 : [NR2]a [G]b ".
        if(checkComplete().size()!=0){
            String s = "Count Cannot be 0 : ";
            for (String name : checkComplete()){
                s+=name;
                s+=" ";
            }
            warningWindow(s);
        } else {
            // These four keys carry the configuration form's values into `WriteDataBaseProgress`
            // together with the selected beans.
            map = new HashMap<String, String>();
            map.put("type", batchJobConfigView.getOption());
            map.put("path", batchJobConfigView.getPath());
            map.put("num", batchJobConfigView.getNum().toString());
            map.put("comment", batchJobConfigView.getComment());
            WriteDataBaseProgress writeDataBaseProgress = new WriteDataBaseProgress(map, paramBeanList);
            progressDialog = new ProgressMonitorDialog(this.getContainer().getShell());
            try {
                // Runs forked and cancelable. An exception is only printed and logged, and the
                // method then goes on to the cancel and image-path checks.
                progressDialog.run(true, true, writeDataBaseProgress);
            }catch (Exception e){
                e.printStackTrace();
                ConsoleLogger.print(e.getMessage());
            }
            // A cancelled run leaves the wizard on this page.
            if (progressDialog.getProgressMonitor().isCanceled())
                return;
            jpgImagePath = writeDataBaseProgress.getJpgImagePath();
            // Without an image path the page does not advance, and only a console message is
            // shown.
            if(jpgImagePath==null||jpgImagePath.isEmpty()){
                ConsoleLogger.print("jpg Images not Found.");
                return;
            }
            IWizardPage page = getContainer().getCurrentPage().getNextPage();
            if(page==null)
                return;
            getContainer().showPage(page);
        }

    }

    public void show(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Two equal columns. The left group spans two rows, and the configuration group and the
        // right panel stack in the second column.
        composite.setLayout(new GridLayout(2, true));
        currentComposite = composite;
        leftTree = new Group(composite,SWT.NONE);
        leftTree.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,2));
        leftTree.setLayout(new GridLayout(4, true));
        GroupTitleView titleView = new GroupTitleView();
        titleView.setGridData(new GridData(SWT.FILL,SWT.FILL,false,false,3,1));
        titleView.show(leftTree,"Parameters List");

        // Must follow the creation of `leftTree`, because the tree viewer and the add button are
        // placed inside it.
        leftGroupShow();

        Group configGroup = new Group(composite,SWT.NONE);
        configGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        configGroup.setLayout(new GridLayout(1, true));
        GroupTitleView configPageTitle = new GroupTitleView();
        configPageTitle.setGridData(new GridData(SWT.FILL,SWT.FILL,true,false,1,1));
        configPageTitle.show(configGroup,"Configuration");
        batchJobConfigView.setParentPage(this);
        batchJobConfigView.show(configGroup);



        // `currentComposite` must already be set here, because `rightGroupShow` adds its group to
        // it and lays it out.
        rightGroupShow();
        this.setControl(composite);
    }

    /**
     * build the module / group / param tree from the current template module beans
     */
    private TreeNode[] getData() {
        // Gives a three-level tree: module nodes at the roots, group nodes under them and param
        // nodes as leaves.
        List<TreeNode> moduleTreeNode = new ArrayList<>();
        List<ModuleBean> moduleBeans = ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans();
        for (ModuleBean bean : moduleBeans ) {
            TreeNode moduleNode = new TreeNode(bean);
            moduleTreeNode.add(moduleNode);
            List<TreeNode> groupNodes = new ArrayList<>();
            for (ParamGroupBean groupBean : bean.getParamGroups()){
                TreeNode groupNode = new TreeNode(groupBean);
                groupNodes.add(groupNode);
                List<TreeNode> paramNodes = new ArrayList<>();
                for (ParamBean paramBean : groupBean.getParams()) {
                    TreeNode treeNode = new TreeNode(paramBean);
                    // Parent links are set so that `addParameter` can walk from a param leaf up to
                    // its module root. Module nodes have no parent, which ends that walk.
                    treeNode.setParent(groupNode);
                    paramNodes.add(treeNode);
                }
                groupNode.setChildren(paramNodes.toArray(new TreeNode[paramNodes.size()]));
                groupNode.setParent(moduleNode);
            }
            moduleNode.setChildren(groupNodes.toArray(new TreeNode[groupNodes.size()]));
        }

        return moduleTreeNode.toArray(new TreeNode[moduleTreeNode.size()]);
    }

    /**
     * tree content label provider
     */
    private class TreeNodeLabelProvider implements ILabelProvider {

        @Override
        public Image getImage(Object element) {
            return null;
        }

        @Override
        public String getText(Object element) {
            // Picks the label by the bean type held in the node: module name, group name or param
            // key.
            if (element instanceof TreeNode) {
                TreeNode treeNode = (TreeNode) element;
                if (treeNode.getValue() instanceof ModuleBean) {
                    ModuleBean module = (ModuleBean) treeNode.getValue();
                    return module.getModuleName();
                }

                if (treeNode.getValue() instanceof ParamGroupBean) {
                    ParamGroupBean group = (ParamGroupBean) treeNode.getValue();
                    return group.getGroupName();
                }

                if(treeNode.getValue() instanceof ParamBean){
                    ParamBean paramBean = (ParamBean) treeNode.getValue();
                    return paramBean.getKey();
                }
            }
            // Used for any element that is not one of the three bean kinds.
            return "_";
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
        }

    }

    /**
     * make the given param tree node the last selected parameter
     * @param treeNode
     */
    private void addParameter(TreeNode treeNode){
        String processedName = "";
        ParamBean paramBean = (ParamBean) treeNode.getValue();
        //add a new bean to the lastSelected value
        lastSelected = new BatchParamBean();
        lastSelected.setOrigParamBean(paramBean);
        //dig to the top parent to get the module name
        while(treeNode.getParent()!=null){
            treeNode = treeNode.getParent();
        }
        ModuleBean moduleBean = (ModuleBean) treeNode.getValue();
        String moduleName = moduleBean.getModuleName();//standardize the Module Name

        // Example: "Noise Reduction 2" splits into ["Noise","Reduction","2"]. The numeric last
        // word is joined to the one before it, giving ["Noise","Reduction2"].
        ArrayList<String> stringList = new ArrayList<String>(Arrays.asList(moduleName.split(" ")));
        int listLen = stringList.size();
        if(listLen>1&&isNumeric(stringList.get(listLen-1))){
            if(listLen>1){//the moduleName is in the format of "xx 12"
                stringList.set(listLen-2,stringList.get(listLen-2)+stringList.get(listLen-1));
                stringList.remove(listLen-1);
            }
        }
        listLen = stringList.size();
        // With several words, each word gives its capitals up to its first lowercase letter, plus
        // all its digits. "Noise" gives "N" and "Reduction2" gives "R2", so the result is
        // "[NR2]key".
        if(listLen>1){
            for (String str : stringList) {
                boolean pass = false;
                // `pass` is reset for each word, so a capital letter is taken only before the
                // word's first lowercase letter, while digits are taken anywhere.
                for (int i = 0; i < str.length(); ++i) {
                    char tmp = str.charAt(i);
                    if (!pass && Character.isUpperCase(tmp)) {
                        processedName += tmp;
                    }
                    if (Character.isDigit(tmp)) {
                        processedName += tmp;
                    }
                    if(Character.isLowerCase(str.charAt(i))){
                        pass=true;
                    }
                }
            }
        }
        else {
            // A single remaining word keeps the unsplit name. "Gamma" gives "[Gamma]key", and
            // "Gamma 3", which was merged to one word, gives "[Gamma 3]key".
            processedName+=moduleName;
        }
        //concatenate moduleName and paramName as the ProcessedName
        lastSelected.setProcessedName("["+processedName+"]"+paramBean.getKey().toString());
    }

    /**
     * check if the string is numeric
     * @param str
     */
    private boolean isNumeric(String str) {
        // Returns true for an empty string because the loop never runs.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * initialize the left panel of the batch task view
     */
    public void leftGroupShow(){
        treeViewer = new TreeViewer(leftTree);
        treeViewer.setContentProvider(new TreeNodeContentProvider());
        treeViewer.setLabelProvider(new TreeNodeLabelProvider());
        treeViewer.setInput(getData());
        GridData treeGridLayout = new GridData(SWT.FILL,SWT.FILL,false,false,3,1);
        // Fixed height hint for the tree. The tree takes three of the four columns, and the add
        // button takes the fourth.
        treeGridLayout.heightHint = 800;
        treeViewer.getTree().setLayoutData(treeGridLayout);//set Tree layout data

        addBtn = new Button(leftTree,SWT.NONE);
        addBtn.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,1,1));
        addBtn.setImage(ImageRegistry.getImage(ImageRegistry.BATCH_TASK_ADD));
        addBtnUpdate();
        addBtn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The checks run in order: a pending selection, room below `maxItem`, a new
                // processed name, and a supported type. Each check warns and stops the add.
                if(lastSelected==null){
                    warningWindow("Please Select a Valid Parameter");
                    return;
                }
                if(paramBeanList.size()>=maxItem) {
                    warningWindow("The Number of Parameters Exceeds");
                    lastSelected =null;
                    return;
                }
                if(paramNameList.contains(lastSelected.getProcessedName())) {
                    warningWindow("Selected an Existed Parameter");
                    lastSelected =null;
                    return;
                }
                // The bean is kept after this warning, so another press repeats the same warning
                // until a new leaf is clicked.
                if(!supportedType.contains(lastSelected.getOrigParamBean().getType())) {
                    warningWindow("Unsupported type: "+lastSelected.getOrigParamBean().getType()+" for param "+lastSelected.getOrigParamBean().getKey());
                    return;
                }
                paramBeanList.add(lastSelected);
                paramNameList.add(lastSelected.getProcessedName());
                addBtnUpdate();
                lastSelected = null;
                // Captured on the UI thread. The rebuild is posted back to that display from a
                // separate thread.
                Display display = Display.getCurrent();
                //refresh the right panel asynchronously on the UI thread
                new Thread(){
                    public void run() {
                        display.asyncExec(new Runnable() {
                            public void run() {
                                rightGroupShow();
                            }
                        });
                    }
                }.start();
            }
        });

        treeViewer.getTree().addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Looks up the item under the click position. A click on empty tree space finds no
                // item and is ignored.
                TreeItem treeItem = treeViewer.getTree().getItem(new Point(event.x, event.y));
                if (treeItem != null) {
                    TreeNode treeNode = (TreeNode) treeItem.getData();
                    // Any node without children is taken as a parameter leaf and becomes
                    // `lastSelected`.
                    if(!treeNode.hasChildren()){
                        addParameter(treeNode);
                    }
                }
            }
        });

        treeViewer.getTree().addListener(SWT.MouseDoubleClick, new Listener() {
            @Override
            public void handleEvent(Event event) {
                TreeItem treeItem = treeViewer.getTree().getItem(new Point(event.x, event.y));
                if (treeItem != null) {
                    TreeNode treeNode = (TreeNode) treeItem.getData();
                    if(!treeNode.hasChildren()){
                        addParameter(treeNode);
                        // A double-click selects the leaf and adds it at once by firing the add
                        // button's handler.
                        addBtn.notifyListeners(SWT.Selection,new Event());
                    }
                }
            }
        });

    }

    /**
     * right panel rendered after new param is added to the paramBeanList
     */
    public void rightGroupShow(){
        // The panel is rebuilt from scratch on each call, so the old group is disposed first to
        // keep only one in the column.
        if(rightGroup!=null){
            rightGroup.dispose();
        }
        rightGroup = new Group(currentComposite, SWT.NONE);
        rightGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        rightGroup.setLayout(new GridLayout(2, true));
        GroupTitleView groupTitleView = new GroupTitleView();
        groupTitleView.setGridData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
        groupTitleView.show(rightGroup, "Selected Parameters");

        BatchJobParamView batchJobParamView = new BatchJobParamView();
        batchJobParamView.show(this,rightGroup);

        // The page counts as complete once at least one parameter has been added.
        this.setPageComplete(!paramBeanList.isEmpty());
        currentComposite.layout();
        addBtnUpdate();
    }
}
