/*
 * Shows the stored batch jobs in a modal window that runs its own event loop, so show returns only
 * once the window is closed. Selecting a row in the job table lists that job's tasks in the second
 * table. View Results opens the job's jpg folder in a one-page wizard, and Delete removes the
 * job's rows and folder after a confirmation. The listing, the results and the delete all take the
 * job's folder path from jobFolder.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.dao.bean.BatchJob;
import com.zalrato.isp.tuning.core.dao.bean.BatchTask;
import com.zalrato.isp.tuning.core.dao.bean.constant.BatchJobState;
import com.zalrato.isp.tuning.core.model.BatchDataCenter;
import com.zalrato.isp.tuning.ui.view.dialog.BatchWizardDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Window listing the stored batch jobs with their state. The selected job's tasks are listed with
 * their values; its result images can be shown and the job deleted (rows and folder). show() blocks
 * until the window is closed.
 */
public class BatchHistory {
    /**
     * Singleton store that the job and task rows are read from and deleted in.
     */
    private BatchDataCenter batchDataCenter = BatchDataCenter.getInstance();
    Shell shell;
    Table jobTable;
    Table taskTable;

    public void show() {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        shell.setText("Batch History");
        // Three columns: the tables span all three and the three buttons take one each, so the
        // buttons sit in one row.
        shell.setLayout(new GridLayout(3, false));

        jobTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        taskTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        for (Table table : new Table[] { jobTable, taskTable }) {
            table.setHeaderVisible(true);
            table.setLinesVisible(true);
            GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
            // Both tables start 180 pixels high and grow with the window.
            gridData.heightHint = 180;
            table.setLayoutData(gridData);
        }
        for (String title : new String[] { "ID", "Comment", "Type", "Tasks", "State", "Folder" }) {
            new TableColumn(jobTable, SWT.NONE).setText(title);
        }
        for (String title : new String[] { "Task", "Values", "Images" }) {
            new TableColumn(taskTable, SWT.NONE).setText(title);
        }
        // A selection refreshes the task list; with no selection, showTasks just clears it.
        jobTable.addListener(SWT.Selection, e -> showTasks(selectedJob()));

        Button resultBtn = new Button(shell, SWT.PUSH);
        resultBtn.setText("View Results");
        resultBtn.addListener(SWT.Selection, e -> {
            if (selectedJob() != null) {
                showResults(selectedJob());
            }
        });
        Button deleteBtn = new Button(shell, SWT.PUSH);
        deleteBtn.setText("Delete");
        deleteBtn.addListener(SWT.Selection, e -> {
            BatchJob job = selectedJob();
            if (job != null && MessageDialog.openConfirm(shell, "Delete",
                    "Delete job " + job.getId() + " and its folder " + jobFolder(job) + "?")) {
                deleteJob(job);
            }
        });
        Button closeBtn = new Button(shell, SWT.PUSH);
        closeBtn.setText("Close");
        closeBtn.addListener(SWT.Selection, e -> shell.close());

        listJobs();
        shell.setSize(1000, 560);
        shell.open();
        // Runs the event loop here, which is why show blocks until the shell is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * The folder WriteDataBaseProgress made for the job.
     */
    String jobFolder(BatchJob job) {
        // Built from the stored path for the job's id, the type entry of its config and the id
        // itself.
        return WriteDataBaseProgress.jobFolder(batchDataCenter.getPathById(job.getId()),
                (String) ((Map<?, ?>) job.getConfigJson()).get("type"), job.getId());
    }

    private BatchJob selectedJob() {
        TableItem[] items = jobTable.getSelection();
        // Null when no row is selected; each row keeps its job object as its data.
        return items.length == 0 ? null : (BatchJob) items[0].getData();
    }

    void listJobs() {
        // Both tables are cleared, since the listed tasks may belong to a job that is gone.
        jobTable.removeAll();
        taskTable.removeAll();
        for (BatchJob job : batchDataCenter.getAllRecords()) {
            Map<?, ?> config = (Map<?, ?>) job.getConfigJson();
            TableItem item = new TableItem(jobTable, SWT.NONE);
            item.setData(job);
            // A job whose config has no rawPath is shown as Single, any other job as Multiple.
            item.setText(new String[] { String.valueOf(job.getId()), job.getComment(),
                    config.get("rawPath") == null ? "Single" : "Multiple", String.valueOf(job.getTaskNum()),
                    BatchJobState.getNameByCode(job.getState()), jobFolder(job) });
        }
        for (TableColumn column : jobTable.getColumns()) {
            column.pack();
        }
    }

    /**
     * Lists the job's finished tasks: the value of each batch parameter (single image mode) or the
     * raw image (multiple image mode), and the images the task produced.
     */
    void showTasks(BatchJob job) {
        taskTable.removeAll();
        if (job == null) {
            return;
        }
        // Sets the shared current job id before the task and value lookups below.
        BatchDataCenter.currentJobId = job.getId();
        boolean single = ((Map<?, ?>) job.getConfigJson()).get("rawPath") == null;
        if (single) {
            // The job's var JSON is converted through a JSON string into BatchParamBean objects
            // and stored in the data center before the values are looked up.
            batchDataCenter.setBatchParamBeans(JSONUtil.toList(JSONUtil.toJsonStr(job.getVarJson()), BatchParamBean.class));
        }
        // Asks for tasks from offset 0, with a count of at least one, so a job whose task count is
        // 0 still asks for one.
        List<BatchTask> tasks = batchDataCenter.getTaskList(job.getId(), 0, Math.max(1, job.getTaskNum()));
        for (BatchTask task : tasks) {
            String values = "";
            if (single) {
                for (ParamBean paramBean : batchDataCenter.getVarParamBeans(task.getVarIndexJson())) {
                    // Each pair is followed by three spaces, for example "gain = 4   offset = 2
                    // ".
                    values += paramBean.getKey() + " = " + paramBean.getValue().getValue() + "   ";
                }
            } else {
                // In multiple image mode, the task's first index picks an entry of the var JSON,
                // and only the file name of that path is shown.
                values = new File(String.valueOf(job.getVarJson().get(task.getVarIndexJson().get(0)))).getName();
            }
            TableItem item = new TableItem(taskTable, SWT.NONE);
            item.setText(new String[] { String.valueOf(task.getVarIndexJson()), values,
                    String.valueOf(task.getImageNamesJson()) });
        }
        for (TableColumn column : taskTable.getColumns()) {
            column.pack();
        }
    }

    /**
     * Shows the job's jpg folder on the batch result page, in a wizard of that one page.
     */
    void showResults(BatchJob job) {
        // Results are looked for in the jpg folder inside the job folder.
        File jpgFolder = new File(jobFolder(job), "jpg");
        if (!jpgFolder.isDirectory()) {
            MessageDialog.openWarning(shell, "Warning", "No results found in " + jpgFolder);
            return;
        }
        // The result page's image path is a static field, set before the wizard is built.
        BatchWizardPage.jpgImagePath = jpgFolder.getPath();
        // addPages is overridden so the wizard holds only the result page.
        BatchJobWizard wizard = new BatchJobWizard() {
            @Override
            public void addPages() {
                BatchResultView resultView = new BatchResultView("batch result view");
                resultView.setTitle("RESULT of job " + job.getId() + ": " + job.getComment());
                addPage(resultView);
            }
        };
        new BatchWizardDialog(shell, wizard).open();
    }

    /**
     * Deletes the job row, its task rows and its folder.
     */
    void deleteJob(BatchJob job) {
        // The folder path is taken before the rows are deleted, since jobFolder looks the path up
        // by the job's id.
        String folder = jobFolder(job);
        batchDataCenter.deleteJobByPrimaryKey(job.getId());
        batchDataCenter.batchTaskMapper.deleteByJobId(job.getId());
        // Both deletes are committed together before the folder is removed.
        batchDataCenter.commit();
        batchDataCenter.deleteFile(new File(folder));
        // Relisting also clears the task table.
        listJobs();
    }
}
