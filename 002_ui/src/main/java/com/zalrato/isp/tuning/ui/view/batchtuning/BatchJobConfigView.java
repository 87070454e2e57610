/*
 * Builds the settings form of a batch job wizard page and keeps each choice in a public field that
 * the getters read: image type, save path, snapshot count, comment, and either an input image path
 * or a raw image path. setType must be called before show, because wizardType decides which of the
 * two path rows is built. setParentPage must also come first, since the input and raw Browse
 * handlers call parentPage.setPageComplete. Widget listeners write straight into the fields, so
 * the getters return the latest values without any explicit save step.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

public class BatchJobConfigView {
    /**
     * Labels for the image-type combo; the first one is the default imageType, and getOption
     * returns the chosen label text itself.
     */
    String[] options =  {"RGB (*.ppm)", "YUV (*.yuv)"};
    private int wizardType = 0; // 0 shows the input image path; 1 shows the raw image path

    /**
     * Defaults to the workspace root location; the string concatenation turns the location into
     * text.
     */
    public String inputImagePath = ResourcesPlugin.getWorkspace().getRoot().getLocation() + "";
    /**
     * The default raw path is the capture save path kept by DialogSettingManager.
     */
    public String rawPath = DialogSettingManager.getInstance().getCaptureSavePath();
    /**
     * The save path also starts at the workspace root location.
     */
    public String path = String.valueOf(ResourcesPlugin.getWorkspace().getRoot().getLocation());

    /**
     * The default comment is the word BatchJob, a space and a fourteen-digit timestamp taken when
     * this view is created.
     */
    public String comment = "BatchJob " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    /**
     * Matches the scale's starting selection and the text field's initial value of 1.
     */
    public int snapNum = 1;
    public String imageType = options[0];

    private BatchWizardPage parentPage;

    public String getPath() {
        return path;
    }

    public String getRawPath() {
        return rawPath;
    }

    public String getOption() {
        return imageType;
    }

    /**
     * Boxes the int so callers get an Integer.
     */
    public Integer getNum() {
        return snapNum;
    }

    public String getComment() {
        return comment;
    }

    public void setParentPage(BatchWizardPage parentPage) {
        this.parentPage = parentPage;
    }

    /**
     * set wizard type, 0 shows the input image path, 1 shows the raw image path
     * @param mode 0 for input image path, 1 for raw image path
     */
    public void setType(int mode) {
        wizardType = mode;
    }

    /**
     * composite for select and set input image path , output path , and snapshot number
     * @param parent parent composite
     */
    public void show(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.SHADOW_ETCHED_IN);
        mainComposite.setLayout(new GridLayout(1, false));
        mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The input image row is only built for type 0.
        if(wizardType == 0) {
            Composite checkboxComposite = new Composite(mainComposite, SWT.NONE);
            GridLayout gridLayout = new GridLayout(3, false);
            checkboxComposite.setLayout(gridLayout);
            checkboxComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
            final Button isImageInput = new Button(checkboxComposite, SWT.CHECK);
            isImageInput.setText("Input Image");
            isImageInput.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 3, 1));

            Composite configOfflineComposite = new Composite(mainComposite, SWT.NONE);
            GridLayout configOfflineLayout = new GridLayout(3, false);
            configOfflineComposite.setLayout(configOfflineLayout);
            configOfflineComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

            final Label inputPathLabel = new Label(configOfflineComposite, SWT.NONE);
            inputPathLabel.setText("Input Image Path");
            // The enabled state follows the checkbox, which is unchecked when created, so the
            // label, field and Browse button start disabled until it is ticked.
            inputPathLabel.setEnabled(isImageInput.getSelection());
            final Text inputPath = new Text(configOfflineComposite, SWT.NONE);
            inputPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if(inputImagePath != null) {
                inputPath.setText(inputImagePath);
            }
            // The field is read-only and changes only through Browse; the white background keeps
            // it from looking disabled.
            inputPath.setEditable(false);
            inputPath.setBackground(new Color(null, 255, 255, 255));
            inputPath.setEnabled(isImageInput.getSelection());
            final Button browseInputPathBtn = new Button(configOfflineComposite, SWT.NONE);
            browseInputPathBtn.setText("Browse");
            browseInputPathBtn.setEnabled(isImageInput.getSelection());

            browseInputPathBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    DirectoryDialog inputDialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
                    inputDialog.setText("Browse Input Image Path");
                    String inputImagePathString = inputDialog.open();
                    // open returns null on cancel, leaving the path unchanged. After a choice, the
                    // page is marked complete only when both the save path and the raw path are
                    // non-empty.
                    if(inputImagePathString != null) {
                        inputPath.setText(inputImagePathString);
                        inputImagePath = inputImagePathString;
                        parentPage.setPageComplete(!path.isEmpty() && !rawPath.isEmpty() ? true : false);
                    }

                }
            });

            // Unticking only disables the widgets; inputImagePath keeps whatever was chosen.
            isImageInput.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    inputPathLabel.setEnabled(isImageInput.getSelection());
                    inputPath.setEnabled(isImageInput.getSelection());
                    browseInputPathBtn.setEnabled(isImageInput.getSelection());
                }
            });

        }

        //image type choose
        Composite configOptionComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout optionLayout = new GridLayout(2, false);
        configOptionComposite.setLayout(optionLayout);
        configOptionComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label formatLabel = new Label(configOptionComposite, SWT.NONE);
        formatLabel.setText("Image Type     ");
        final Combo combo = new Combo(configOptionComposite, SWT.READ_ONLY);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        combo.add(options[0]);
        combo.add(options[1]);
        // Preselects the stored type. Because the combo is read-only, the Modify listener only
        // ever copies one of the two option labels into imageType.
        combo.setText(imageType);
        combo.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event event) {
                imageType = combo.getText();
            }
        });

        // raw path input
        if(wizardType == 1) {
            Composite configRawComposite = new Composite(mainComposite, SWT.NONE);
            configRawComposite.setLayout(new GridLayout(3, false));
            configRawComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
            Label pathLabel = new Label(configRawComposite, SWT.NONE);
            pathLabel.setText("Raw Image Path     ");
            final Text rawpathInput = new Text(configRawComposite, SWT.NONE);
            rawpathInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if (rawPath != null) {
                rawpathInput.setText(rawPath);
            }
            rawpathInput.setEditable(false);
            rawpathInput.setBackground(new Color(null, 255, 255, 255));
            Button browseRawPathBtn = new Button(configRawComposite, SWT.NONE);
            browseRawPathBtn.setText("Browse");
            browseRawPathBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    DirectoryDialog rawDialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
                    rawDialog.setText("Browse Raw Image Path");
                    String rawPathString = rawDialog.open();
                    if(rawPathString!=null) {
                        rawpathInput.setText(rawPathString);
                        rawPath = rawPathString;
                        // Here completeness depends only on the save path being non-empty.
                        parentPage.setPageComplete(!path.isEmpty() ? true : false);
                    }
                }
            });
        }

        Composite configPathComposite = new Composite(mainComposite, SWT.NONE);
        configPathComposite.setLayout(new GridLayout(3, false));
        configPathComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label pathLabel = new Label(configPathComposite, SWT.NONE);
        pathLabel.setText("Save Path         ");
        final Text pathInput = new Text(configPathComposite, SWT.NONE);
        pathInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (path != null) {
            pathInput.setText(path);
        }
        pathInput.setEditable(false);
        pathInput.setBackground(new Color(null, 255, 255, 255));
        Button browsePathBtn = new Button(configPathComposite, SWT.NONE);
        browsePathBtn.setText("Browse");

        browsePathBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dialog.setText("Browse Save Path");
                // Starts the dialog at the current save path. Choosing a new save path does not
                // update page completeness.
                dialog.setFilterPath(path);
                String selectedPath = dialog.open();
                // null when the dialog is cancelled
                if (selectedPath != null) {
                    path = selectedPath;
                    pathInput.setText(path);
                }
            }
        });


        Composite snapNumComposite = new Composite(mainComposite, SWT.NONE);
        snapNumComposite.setLayout(new GridLayout(3, false));
        snapNumComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label snapLabel = new Label(snapNumComposite, SWT.NONE);
        snapLabel.setText("Snapshot Num");
        final Text input = new Text(snapNumComposite, SWT.NONE);
        input.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        input.setText("1");

        input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final Scale scale = new Scale(snapNumComposite, SWT.NONE);
        scale.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // A range of 1 to 100 bounds the snapshot count chosen with the slider.
        scale.setMaximum(100);
        scale.setMinimum(1);
        scale.setSelection(1);

        // Typed text is pushed into the scale, and snapNum is read back from the scale rather than
        // taken from the text.
        input.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                String valueStr = input.getText();
                try {
                    // Integer.valueOf throws NumberFormatException on empty or non-numeric text,
                    // for example while the field is cleared to type a new number; the scale and
                    // snapNum then keep their last values.
                    scale.setSelection(Integer.valueOf(valueStr));
                    snapNum = scale.getSelection();
                } catch (NumberFormatException e) {
                    // ignore incomplete or non-numeric input while typing
                }
            }
        });

        // Moving the slider rewrites the text, which fires the text's Modify listener and sets the
        // scale to the same value again, so the two widgets stay in step.
        scale.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                String str = String.valueOf(scale.getSelection());
                input.setText(str);
                snapNum = scale.getSelection();
            }
        });

        Composite commentComposite = new Composite(mainComposite, SWT.NONE);
        // Four equal columns: the label takes one and the comment text spans the other three.
        commentComposite.setLayout(new GridLayout(4, true));
        commentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label commentLabel = new Label(commentComposite, SWT.NONE);
        commentLabel.setText("Comment  ");
        GridData commentLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        commentLabel.setLayoutData(commentLabelData);

        final Text commentInput = new Text(commentComposite, SWT.NONE);
        GridData commentInputData = new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1);
        commentInput.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        commentInput.setLayoutData(commentInputData);
        commentInput.setText(comment);
        commentInput.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event event) {
                // An emptied field is refilled with a fresh timestamp comment, without the space
                // used in the field default. setText fires Modify again; that nested pass finds
                // non-empty text and stores it, so comment is never left empty.
                if(commentInput.getText().isEmpty()) {
                    commentInput.setText("BatchJob" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                }
                comment = commentInput.getText();
            }
        });
    }
}
