/*
 * Opens an SWT text editor for a JSON or XML file and tracks which lines differ from the file as
 * loaded. Loading a file stores its text and its lines as a baseline and shows the text in the
 * editor. After that, each edit recolours the line where it starts, and Save reports how many
 * baseline lines differ. All listeners share the static fields, so File must be used before the
 * editor accepts keys or Save has anything to compare.
 */
package com.zalrato.isp.tuning.core.test;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class JsonEditTest {
    /**
     * Stays empty until a file is loaded; Save uses that to tell whether a baseline exists.
     */
    static String fileText = "";
    /**
     * Set just before the editor text is replaced, so the modify listener ignores that one event
     * instead of colouring the first line.
     */
    static boolean isFirstLoad;
    /**
     * Baseline lines of the loaded file, split on "\n"; both the modify listener and Save compare
     * line by line against this array.
     */
    static String strSplit[];
    /**
     * Character class of allowed typed characters: letters, digits, whitespace and JSON
     * punctuation such as quotes, braces, brackets, colon and comma; each key's character is
     * tested alone with find().
     */
    final static String strRegex = "[[A-Za-z0-9-/./,/;\"\b\\{\\}\\[\\]\\:\\s]]";
    
    public static void main(String[] args) {
        Display display = Display.getDefault();
        Shell shell = new Shell(display, SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        shell.setSize(548, 950);
        shell.setLayout(new GridLayout(1, true));
        ToolBar toolBar = new ToolBar(shell, SWT.NONE);
        ToolItem selectBtn = new ToolItem(toolBar, SWT.PUSH);
        ToolItem saveBtn = new ToolItem(toolBar, SWT.PUSH);

        final StyledText styledText = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP);
        styledText.setLayoutData(new GridData(500, 850));

        Composite btnComposite = new Composite(shell, SWT.BORDER | SWT.FILL);
        btnComposite.setLayout(new GridLayout(2, true));
        btnComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        Button okBtn = new Button(btnComposite, SWT.NONE);
        okBtn.setText("OK");
        okBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        Button cancelBtn = new Button(btnComposite, SWT.NONE);
        cancelBtn.setText("CANCEL");
        cancelBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        selectBtn.setText("File");
        saveBtn.setText("Save");

        selectBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                fileDialog.setFilterNames(new String[] { "TuningTool Sava data(*.json *.xml)", "All Files(*.*)" });
                fileDialog.setFilterExtensions(new String[] { "*.json;*.xml", "*.*" });
                fileDialog.setFilterPath(System.getProperty("user.dir"));
                fileDialog.open();
                // A cancelled dialog leaves the file name null or empty, and the current baseline
                // is kept.
                if (fileDialog.getFileName() == null || fileDialog.getFileName().equals("")) {
                    return;
                }
                String jsonPath = new File(fileDialog.getFilterPath(), fileDialog.getFileName()).getPath();

                File file = new File(jsonPath);
                // The buffer is sized from the file length, so the whole file is expected to
                // arrive in the single read below.
                byte[] bytes = new byte[(int)file.length()];
                try {
                    FileInputStream in = new FileInputStream(file);
                    in.read(bytes);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Decoded with the platform default charset.
                fileText = new String(bytes);
                strSplit=fileText.split("\n");
                // Must come before setText, because setText fires the extended modify event at
                // once.
                isFirstLoad = true;
                styledText.setText(fileText);
            }
        });

        saveBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if(!fileText.isEmpty()) {
                    int changedLines = 0;
                    String[] newStrSplit=styledText.getText().split("\n");
                    for(int i=0;i< strSplit.length;i++) {
                        // lines removed from the end count as modified
                        if (i >= newStrSplit.length || !strSplit[i].equals(newStrSplit[i])) {
                            changedLines++;
                        }
                    }
                    if(changedLines>0) {
                        MessageDialog.openInformation(shell, "Info", "You have modify " + changedLines +" parameters");
                    }else {
                        MessageDialog.openInformation(shell, "Info", "No changes have been edited");
                    }
                    
                }else {
                    MessageDialog.openInformation(shell, "Info", "Plaese select file first");
                }
               
            }
        });

        // Monospaced font, so columns in the file stay aligned.
        Font font = new Font(Display.getDefault(), "Courier New", 10, SWT.NORMAL);
        styledText.setFont(font);
        // Used to turn the character offset of an edit into its line number.
        final StyledTextContent content = styledText.getContent();
       
        styledText.addVerifyKeyListener(new VerifyKeyListener() {
            
            public void verifyKey(VerifyEvent event) {
               Pattern pattern=Pattern.compile(strRegex);
               Matcher matcher=pattern.matcher(Character.toString(event.character));
               // Every key is rejected while the editor is empty, so editing is possible only
               // after a file is loaded. Keys without a character (arrows, Home, End) and Delete
               // pass too.
               if(!styledText.getText().isEmpty()) {
                   if(event.character == 0 || event.character == SWT.DEL || matcher.find()) {
                       event.doit=true;
                   }else {
                       event.doit=false;
                   }
               }else {
                   event.doit=false;
               }
            }
        });
        
        styledText.addExtendedModifyListener(new ExtendedModifyListener() {
            
            public void modifyText(ExtendedModifyEvent event) {
               // Consumes the event caused by loading a file; later edits are coloured.
               if(isFirstLoad) {
                   isFirstLoad=false;
                   return;
               }
               // Only the line where the change starts is recoloured, so a multi-line paste
               // colours just its first line.
               int startLine = content.getLineAtOffset(event.start);
               String[] newStrSplit=styledText.getText().split("\n");
               // Compares the edited line with the same line index in the baseline. Equal lines
               // get a near-white background and changed lines get cyan; a line past the end of
               // either counts as changed.
               if (startLine < strSplit.length && startLine < newStrSplit.length
                       && strSplit[startLine].equals(newStrSplit[startLine])) {
                   styledText.setLineBackground(startLine, 1, new Color(null, 255, 252, 255));
               }else {
                   styledText.setLineBackground(startLine, 1, new Color(null, 20, 252, 252));
               }
            }
        });

        // Standard SWT event loop; returns once the shell is closed.
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }
}
