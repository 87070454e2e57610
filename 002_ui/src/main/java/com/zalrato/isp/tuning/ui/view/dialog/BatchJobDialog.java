/*
 * Collects the settings for a batch capture: an image type from a fixed list, a save directory
 * picked with a directory browser, a snapshot count from 1 to 100, and a comment. createDialogArea
 * builds four stacked rows of widgets and seeds them with defaults: the first type, the stored
 * capture save path, a count of 1, and "BatchJob " plus today's date. The fields behind the
 * getters are written only in okPressed, so they hold results once OK has been pressed; before
 * that they return null or zero. OK is refused with a warning while the path is empty.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BatchJobDialog extends TitleAreaDialog {
    /**
     * The combo is filled in this order, so a selection index maps straight back to the same entry
     * here, and getType returns the label text itself. For example, index 4 gives "RGB (*.ppm)".
     */
    String[] options = {"RAW08 (*.pgm)", "RAW10 (*.pgm)", "RAW12 (*.pgm)", "RAW16 (*.pgm)", "RGB (*.ppm)", "YUV (*.yuv)"};
    private Combo combo;
    private Text pathInput;
    private Text commentInput;
    private Scale scale;

    /**
     * These fields are copied from the widgets in okPressed, so callers should read them only
     * after the dialog has closed with OK.
     */
    private String comment;
    private String path;
    private String type;
    private int num;
    private String title;

    public BatchJobDialog(Shell parentShell, String text) {
        super(parentShell);
        title = text;
        // Adds SWT.RESIZE to the inherited shell style so the user can resize the window.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public String getComment() {
        return comment;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    /**
     * Autoboxed from the int field, so this is 0 rather than null before OK.
     */
    public Integer getNum() {
        return num;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("BatchJob Settings");
    }

    @Override
    protected Control createContents(Composite parent) {
        return super.createContents(parent);
    }

    /**
     * Each row gets its own Composite and GridLayout so the rows can have different column counts:
     * 2 for type, 3 for path and snapshot, and 4 equal columns for the comment.
     */
    public Control createDialogArea(Composite parent) {
        setTitle(title);
      
        Composite composite = new Composite(parent, SWT.RESIZE);
        GridLayout gridLayout = new GridLayout(1, false);
        composite.setLayout(gridLayout);
        GridData gridData1 = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData1);
        
        Composite formatComposite = new Composite(composite, SWT.NONE);
        GridLayout formayLayout = new GridLayout(2, false);
        formatComposite.setLayout(formayLayout);
        GridData gridData2 = new GridData(GridData.FILL_BOTH);
        formatComposite.setLayoutData(gridData2);

        Label formatLabel = new Label(formatComposite, SWT.NONE);
        formatLabel.setText("Image Type     ");

        combo = new Combo(formatComposite, SWT.READ_ONLY);
        GridData gridData4 = new GridData(GridData.FILL_HORIZONTAL);
        combo.setLayoutData(gridData4);
        for (String option : options) {
            combo.add(option);
        }
        // Preselecting index 0 on a read-only combo keeps getSelectionIndex from returning -1 when
        // okPressed indexes options.
        combo.select(0);
 
        
        Composite pathComposite = new Composite(composite, SWT.NONE);
        GridLayout pathLayout = new GridLayout(3, false);
        pathComposite.setLayout(pathLayout);
        GridData gridData5 = new GridData(GridData.FILL_BOTH);
        pathComposite.setLayoutData(gridData5);

        final Label pathLabel = new Label(pathComposite, SWT.NONE);
        pathLabel.setText("Save Path         ");

        pathInput = new Text(pathComposite, SWT.NONE);
        GridData pathGrid = new GridData(GridData.FILL_HORIZONTAL);
        pathInput.setLayoutData(pathGrid);
        // This local shadows the path field; the stored capture path is only the starting text,
        // and the field is filled in okPressed.
        String path = DialogSettingManager.getInstance().getCaptureSavePath();
        if (path != null) {
            pathInput.setText(path);          
        }
        // The path can change only through Browse. The white background keeps the read-only box
        // looking like an input.
        pathInput.setEditable(false);
        pathInput.setBackground(new Color(null, 255, 255, 255));


        Button browsePathBtn = new Button(pathComposite, SWT.NONE);
        browsePathBtn.setText("Browse");
        browsePathBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dialog.setText("Browse Save Path");
                // open returns null when the user cancels, so the previous path is kept.
                String path = dialog.open();
                if (path != null) {
                    pathInput.setText(path);
                }
            }
        });



        Composite snapComposite = new Composite(composite, SWT.NONE);
        GridLayout snapLayout = new GridLayout(3, false);
        snapComposite.setLayout(snapLayout);
        GridData gridData6 = new GridData(GridData.FILL_BOTH);
        snapComposite.setLayoutData(gridData6);

        final Label snapLabel = new Label(snapComposite, SWT.NONE);
        snapLabel.setText("Snapshot Num");

        Text input = new Text(snapComposite, SWT.NONE);
        input.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        input.setText("1");
        input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The scale and the text box mirror each other. The range 1 to 100 starts at 1 to match
        // the initial text "1".
        scale = new Scale(snapComposite, SWT.NONE);
        scale.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        scale.setMaximum(100);
        scale.setMinimum(1);
        scale.setSelection(1);
        // Typing a number moves the scale, so "42" selects 42. Empty or non-numeric text returns
        // early, leaving the scale where it was and sending no event.
        input.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                String valueStr = input.getText();
                // the text may be empty or non-numeric while the user is typing
                try {
                    scale.setSelection(Integer.valueOf(valueStr));
                } catch (NumberFormatException e) {
                    return;
                }
                EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", null);
            }
        });

        // Moving the scale writes its value into the text box. That setText fires the Modify
        // listener above, which parses the value, sets the scale to it again and sends its own
        // notification, so one scale move produces two EVENT_PARAM_VALUE_CHANGED events.
        scale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                String value = String.valueOf(scale.getSelection());
                input.setText(value);
                EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", null);
            }
        });

        // comment
        Composite commentComposite = new Composite(composite, SWT.NONE);
        // Four equal-width columns: the label takes one and the text spans three, giving the text
        // three quarters of the row.
        GridLayout commentLayout = new GridLayout(4, true);
        commentComposite.setLayout(commentLayout);
        GridData gridData7 = new GridData(GridData.FILL_BOTH);
        commentComposite.setLayoutData(gridData7);

        Label commentLable=new Label(commentComposite, SWT.NONE);
	    commentLable.setText("Comment  ");
	    GridData gridData8 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        commentLable.setLayoutData(gridData8);
	    commentInput=new Text(commentComposite,SWT.NONE);
	    GridData gridData9 = new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1);
	    commentInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	    commentInput.setLayoutData(gridData9);
	    // The date is taken once when the area is built, so the default comment keeps that day's
	    // date in yyyy-MM-dd form for as long as the dialog stays open.
	    Date date=new Date(); 
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        commentInput.setText("BatchJob ".concat(dateFormat.format(date)));
	    
	    // Clearing the comment restores the default at once, so okPressed never reads an empty
	    // comment. The nested setText fires Modify again, but the text is then non-empty, so it
	    // stops after one level.
	    commentInput.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (commentInput.getText().isEmpty()) {
                    commentInput.setText("BatchJob ".concat(dateFormat.format(date)));
                }
            }
        });
        
        
        return composite;
    }

    @Override
    protected void okPressed() {
        // All four values are copied before the path check, so a rejected OK still overwrites the
        // fields. The dialog stays open for another try.
        path = this.pathInput.getText();
        num = this.scale.getSelection();
        comment = this.commentInput.getText();
        type = options[combo.getSelectionIndex()];
        // Only emptiness is checked. Returning without calling super.okPressed keeps the dialog
        // open and its return code unset.
        if (path.isEmpty()) {
            Shell shell = new Shell();
            MessageBox mb = new MessageBox(shell, SWT.NONE);
            mb.setText("Warning");
            mb.setMessage("Path cannot be empty");
            mb.open();
            return;
        }
        super.okPressed();
    }

}
