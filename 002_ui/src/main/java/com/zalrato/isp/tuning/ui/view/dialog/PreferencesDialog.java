/*
 * Builds a resizable preferences dialog with two check boxes, one for auto-read and one for
 * auto-write, backed by the shared DialogSettingManager instance. Each box starts from the stored
 * setting. Each click saves the new value straight away, so the OK and Cancel buttons do not
 * change what has already been written.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PreferencesDialog extends TitleAreaDialog {
	private DialogSettingManager dialogSettingManager;

	public PreferencesDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// Only the singleton is used here, so every dialog reads and writes the same settings.
		dialogSettingManager = DialogSettingManager.getInstance();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Preferences");
	}

	@Override
	protected Control createContents(Composite parent) {
		// Adds nothing to the parent's behaviour. Contents are still built through
		// createDialogArea below.
		return super.createContents(parent);
	}

	@Override
	public Control createDialogArea(Composite parent) {
		setTitle("Preferences");

		Composite composite = new Composite(parent, SWT.RESIZE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite autoReadComposite = new Composite(composite, SWT.NONE);
		// There are two columns, so each check box sits to the left of its own label row, and the
		// two pairs stack.
		autoReadComposite.setLayout(new GridLayout(2, false));
		autoReadComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Button checkAutoReadBox = new Button(autoReadComposite, SWT.CHECK);
		// The box's state mirrors the stored setting when the dialog opens.
		checkAutoReadBox.setSelection(dialogSettingManager.getIsAutoRead());
		checkAutoReadBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button btn = (Button) event.getSource();
				if (btn.getSelection()) {
					// The setting is saved on each toggle, not on OK, so closing with Cancel keeps
					// the change.
					dialogSettingManager.saveIsAutoRead(true);
				} else {
					dialogSettingManager.saveIsAutoRead(false);
				}
			}
		});
		Label autoReadLabel = new Label(autoReadComposite, SWT.NONE);
		autoReadLabel.setText("Automatically read data when switching pages(Effect when connected to server)");

		// The auto-write box reuses the same two-column composite and follows the same
		// save-on-toggle pattern as auto-read.
		Button checkAutoWriteBox = new Button(autoReadComposite, SWT.CHECK);
		checkAutoWriteBox.setSelection(dialogSettingManager.getIsAutoWrite());
		checkAutoWriteBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button btn = (Button) event.getSource();
				if (btn.getSelection()) {
					dialogSettingManager.saveIsAutoWrite(true);
				} else {
					dialogSettingManager.saveIsAutoWrite(false);
				}
			}
		});
		Label autoWriteLabel = new Label(autoReadComposite, SWT.NONE);
		autoWriteLabel.setText("Automatically write data when modify parameter(Effect when connected to server)");

		return composite;
	}

}
