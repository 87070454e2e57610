/*
 * Builds a file-management dialog with a local section and a remote section. Browsing for a local
 * JSON file reads the whole file and hands its text to the ModuleDataCenter singleton for import.
 * The remote section lists three fixed names; picking one stores it in remoteFileName, which the
 * Download, Delete and Active buttons then read and print to the console. createButton suppresses
 * the default OK and Cancel buttons, and initializeBounds replaces them with a single Close
 * button. paramBean must be set before open(), because configureShell builds the window title from
 * it.
 */
package com.zalrato.isp.tuning.ui.view.group;

import cn.hutool.core.io.file.FileReader;

import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Data;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

@Data
public class FileManageDialog extends Dialog {

  /**
   * Read only by configureShell for the window title; it is set through the Lombok setter.
   */
  private ParamBean paramBean;

  /**
   * The constructor is protected, so only code in this package or a subclass can create the
   * dialog.
   */
  protected FileManageDialog(Shell parentShell) {
    super(parentShell);
  }

  /**
   * Holds the save directory. It starts from the stored capture save path and is replaced by
   * whatever the directory Browse button returns.
   */
  private Text pathInput;

  /**
   * Holds the name last picked in the remote list. It stays null until the user selects an entry.
   */
  private String remoteFileName;

  public Control createDialogArea(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new RowLayout(SWT.VERTICAL));

    Composite localFileComposite = new Composite(composite, SWT.NONE);
    localFileComposite.setLayout(new RowLayout());

    Label label = new Label(localFileComposite, SWT.NONE);
    label.setText("Upload Local File ");

    Button browseLocalFileBtn = new Button(localFileComposite, SWT.NONE);
    browseLocalFileBtn.setText("Browse");
    browseLocalFileBtn.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent evt) {
            // 创建并设置一个文件打开的窗体
            FileDialog fileDialog =
                new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
            // The first filter shows only .json files and the second shows every file. The dialog
            // opens in the JVM working directory taken from user.dir.
            String[] filterNames = new String[] {"TuningTool Sava data(*.json)", "All Files(*.*)"};
            String[] filterExtensions = new String[] {"*.json", "*.*"};
            fileDialog.setFilterNames(filterNames);
            fileDialog.setFilterExtensions(filterExtensions);
            String path = System.getProperty("user.dir");
            fileDialog.setFilterPath(path);
            fileDialog.setText("Open");
            String fileName = fileDialog.open();
            // open() returns null when the user cancels, and then nothing is read or imported. The
            // success message is printed only after the import call returns.
            if (fileName != null) {
              Path filePath = Paths.get(fileName);
              FileReader fileReader = new FileReader(filePath.toString());
              String fileContent = fileReader.readString();
              ModuleDataCenter.getInstance().importFromExportedSetting(fileContent);
              ConsoleLogger.print("Load data from " + fileName + " success.");
            }
          }
        });


    Label remoteLabel = new Label(composite, SWT.NONE);
    remoteLabel.setText("Remote File ");

    Composite remoteFileComposite = new Composite(composite, SWT.NONE);
    remoteFileComposite.setLayout(new RowLayout());
    // SWT.SINGLE allows one selected row at a time, so the first element of getSelection() is the
    // chosen name.
    final List list = new List(remoteFileComposite, SWT.SINGLE | SWT.V_SCROLL);

    // These three fixed names are the whole content of the remote list.
    list.add("1.drv");
    list.add("2.raw");
    list.add("3.xml");

    list.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            String[] arr = list.getSelection();
            remoteFileName = arr[0];
            ConsoleLogger.print("select remote file:" + remoteFileName);
          }
        });

    Composite remoteFileRightComposite = new Composite(remoteFileComposite, SWT.NONE);
    remoteFileRightComposite.setLayout(new RowLayout(SWT.VERTICAL));

    Composite remoteFileSavePathComposite = new Composite(remoteFileRightComposite, SWT.NONE);
    remoteFileSavePathComposite.setLayout(new RowLayout());

    Label pathLabel = new Label(remoteFileSavePathComposite, SWT.NONE);
    pathLabel.setText("Save Path ");

    pathInput = new Text(remoteFileSavePathComposite, SWT.NONE);
    // The field is prefilled only when a capture save path is stored; otherwise it starts empty.
    if (DialogSettingManager.getInstance().getCaptureSavePath() != null) {
      pathInput.setText(DialogSettingManager.getInstance().getCaptureSavePath());
    }

    Button browseSavePathBtn = new Button(remoteFileSavePathComposite, SWT.NONE);
    browseSavePathBtn.setText("Browse");
    browseSavePathBtn.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
            dialog.setText("Browse Save Path");
            String path = dialog.open();
            // A cancelled directory dialog returns null, and the current text is kept.
            if (path != null) {
              pathInput.setText(path);
            }
          }
        });

    // Download, Delete and Active each print a message that includes remoteFileName, so they act
    // on whatever the list last stored.
    Button downloadBtn = new Button(remoteFileRightComposite, SWT.NONE);
    downloadBtn.setText("Download");
    downloadBtn.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            ConsoleLogger.print("will download remote file:" + remoteFileName);
          }
        });

    Button deleteBtn = new Button(remoteFileRightComposite, SWT.NONE);
    deleteBtn.setText("Delete");
    deleteBtn.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            ConsoleLogger.print("will delete remote file:" + remoteFileName);
          }
        });

    Button activeBtn = new Button(remoteFileRightComposite, SWT.NONE);
    activeBtn.setText("Active");
    activeBtn.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            ConsoleLogger.print("will active remote file:" + remoteFileName);
          }
        });


    return composite;
  }

  

  @Override
  protected void okPressed() {
    super.okPressed();
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    // configureShell runs while open() creates the shell, so paramBean must already be set when
    // the dialog opens.
    shell.setText("Select " + paramBean.getShowName());
  }

  /**
   * Dialog.createButtonsForButtonBar calls this method for OK and Cancel, so returning null here
   * keeps either button from being built.
   */
  @Override
  protected Button createButton(
      Composite parent, int id, String label, boolean defaultButton) {
    return null;
  }

  @Override
  protected void initializeBounds() {
    // By this point the contents and button bar exist. Calling super.createButton bypasses the
    // override above, and CANCEL_ID makes the Close button dismiss the dialog through
    // cancelPressed.
    Composite comp = (Composite) getButtonBar();
    super.createButton(comp, IDialogConstants.CANCEL_ID, "Close", false);
    super.initializeBounds();
  }

  @Override
  protected Point getInitialSize() {
    // Uses a fixed 800 × 500 window instead of a size computed from the contents.
    return new Point(800, 500);
  }
}
