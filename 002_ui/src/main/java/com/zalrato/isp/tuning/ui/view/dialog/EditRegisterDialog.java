/*
 * Provides a resizable dialog for building a list of register entries (address, 32-bit hex value,
 * ISP or Sensor type) and reading or writing them over the client connection. The address field,
 * value field, 32 bit check boxes and table stay in sync through listeners. Leaving a field, or
 * pressing Enter in it, normalizes it to 0x plus 8 uppercase hex digits. The value field's Modify
 * listener redraws the bits and copies the value into the table row whose address matches, and
 * selecting a row loads it back into the fields. Add, Delete, Import and Export edit the table,
 * while Read and Write walk every row, send two synchronous requests per row, and put the
 * read-back value or "Failed" into the VALUE column.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.core.util.StrBinaryConverter;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Extends TitleAreaDialog, whose contents are built with the dialog area first and the button bar
 * second; createButtonsForButtonBar relies on that order because updateButtonStatus touches the
 * table and the Delete button.
 */
public class EditRegisterDialog extends TitleAreaDialog {
	/**
	 * One check box per register bit, in display order: index 0 sits under the label 31 and index
	 * 31 under the label 0, matching the order of digits in the binary strings converted to and
	 * from the value field.
	 */
	private List<Button> checkBoxes = new ArrayList<>();
	/**
	 * Bit-number captions, kept so updateEnableState can grey them out together with the check
	 * boxes.
	 */
	private List<Label> bitLabels = new ArrayList<>();


	
	/**
	 * Custom ids passed to createButton and matched in buttonPressed; they must stay distinct from
	 * IDialogConstants.CANCEL_ID, which is dispatched in the same method.
	 */
	private final int ReadButtonID = 24;
	private final int WriteButtonID = 25;

	private Table registerTable;
	private Button addButton;
	private Button deleteButton;
	private Text addressText;
	private Text valueText;
	private Label countLabel;
	private Label valueLabel;
	private Text countText;
	private Button sequenceBtn;
	private Combo typeCombo;
	
	/**
	 * Combo entries in this order, so a combo index indexes this array directly; table cells are
	 * compared against "ISP" and any other type text maps to index 1.
	 */
	private final String[] regType = { "ISP", "Sensor" };

	public EditRegisterDialog(Shell parentShell) {
		super(parentShell);
		// Adds SWT.RESIZE so the table area, laid out with FILL_BOTH, grows with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Edit Register");
	}
	
	@Override
	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}
	
	/**
	 * Unchecks every bit box without touching the value field; used when the value text is empty
	 * or not hex.
	 */
	private void clearBitCheckBox()
	{
		if(checkBoxes!=null)
		{
			for(Iterator<Button> iter = checkBoxes.iterator();iter.hasNext();)
			{
				 Button checkBox = iter.next();
				 checkBox.setSelection(false);
			}
		}
	}
	
	/**
	 * Clearing the text also fires the value Modify listener, which returns early on empty text,
	 * so the table row is left unchanged.
	 */
	private void clearValue()
	{
		valueText.setText("");
		clearBitCheckBox();
	}

	/**
	 * Builds the editor rows (address, type, sequence and count, value, bit boxes) above the
	 * register table and its button column, and wires every listener. Several listeners refer to
	 * fields such as registerTable and typeCombo that are assigned further down this method; they
	 * only read them when an event fires.
	 */
	@Override
	public Control createDialogArea(Composite parent) {
		this.setTitle("Edit Register");
		Composite workArea = new Composite(parent, SWT.RESIZE);
		{
			workArea.setLayout(new GridLayout(1, false));
			workArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		}

		Composite registerComposite = new Composite(workArea, SWT.NONE);
		registerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Eight equal columns: the address and value groups span 2 each and the sequence and bit
		// groups span 6, so they wrap into two rows of 2 + 6.
		final GridLayout registerLayout = new GridLayout(8, true);
		registerLayout.marginWidth = 0;
		registerComposite.setLayout(registerLayout);

		Group addressGroup = new Group(registerComposite, SWT.NONE);
		addressGroup.setLayout(new GridLayout(1, true));
		addressGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

		Composite addressComposite = new Composite(addressGroup, SWT.NONE);
		addressComposite.setLayout(new GridLayout(5, true));
		
		Label addressLabel = new Label(addressComposite, SWT.NONE);
		addressLabel.setText("Address ");
		addressLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		addressText = new Text(addressComposite, SWT.BORDER);
		addressText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		addressText.setText("0x00000000");
		
		// On focus loss the address is normalized; empty or non-hex input resets it to 0x00000000.
		// If a table row has the normalized address, its value and type are loaded into the
		// editor.
		addressText.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				String valueStr = addressText.getText();
				if(valueStr==null||valueStr.length()==0)
				{
					addressText.setText("0x00000000");
					return;
				}
				// Input without the prefix gets one, so "1f" and "0x1f" are handled alike.
				if (!valueStr.startsWith("0x")) {
					valueStr = "0x" + valueStr;
				}
				if (!HexUtil.isHexNumber(valueStr)) {
					ConsoleLogger.print("input error");
					addressText.setText("0x00000000");
					return;
				}
				// Short input is left-padded: "0x1f" has length 4, so 6 zeros go before "1f",
				// giving "0000001f", uppercased below. Longer input keeps only its last 8 digits,
				// so "0x123456789" becomes "23456789".
				if(valueStr.length()<10)
				{
					String temp="";
					for(int i=0;i<10-valueStr.length();i++)
					{
						temp = temp + "0";
					}
					valueStr = temp + valueStr.substring(2);
				}
				else
				{
					valueStr=valueStr.substring(valueStr.length()-8, valueStr.length());
				}
				addressText.setText("0x"+valueStr.toUpperCase());
				addressText.selectAll();
				// Rows are compared by exact text, so an imported address in another form, such as
				// lowercase, never matches.
				for(TableItem item :registerTable.getItems())
				{
					if(item.getText(0).equals(addressText.getText()))
					{
						valueText.setText(item.getText(1));
						// Any type text other than "ISP" selects Sensor.
						typeCombo.select(item.getText(2).equals(regType[0])?0:1);
						break;
					}
				}
			}
		});

		// Enter runs the same normalization as leaving the field.
		addressText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					addressText.notifyListeners(SWT.Deactivate, new Event());
				}
			}
			public void keyReleased(KeyEvent e) {}
		});

		// Activating the address field selects its text for overwriting and clears the value and
		// bits, so a previous register's value is not carried into a new entry. The null check
		// covers activation before the value field exists.
		addressText.addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event event) {
				if(addressText.getText().length()>0)
				{
					addressText.selectAll();
				}
				if(valueText!=null)
					clearValue();
			}
		});

		Group sequenceGroup = new Group(registerComposite, SWT.NONE);
		sequenceGroup.setLayout(new GridLayout(1, true));
		sequenceGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 6, 1));

		Composite sequenceComposite = new Composite(sequenceGroup, SWT.NONE);
		sequenceComposite.setLayout(new GridLayout(8, true));
		
		Label typeLabel = new Label(sequenceComposite, SWT.NONE);
		typeLabel.setText("Type ");
		typeLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Read-only, so the selection index always falls inside regType.
		typeCombo = new Combo(sequenceComposite, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		for (int i = 0; i < regType.length; i++) {
			typeCombo.add(regType[i]);
		}
		typeCombo.select(0);

		// When the type changes, the row whose address equals the address field takes the new
		// type; with no matching row nothing changes.
		typeCombo.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				for(TableItem item :registerTable.getItems())
				{
					if(item.getText(0).equals(addressText.getText()))
					{
						item.setText(2, typeCombo.getItem(typeCombo.getSelectionIndex()));
						break;
					}
				}
			}
		});

		Label sequenceLabel = new Label(sequenceComposite, SWT.NONE);
		sequenceLabel.setText("  Sequence ");
		sequenceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		sequenceBtn = new Button(sequenceComposite, SWT.CHECK);
		sequenceBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Toggling sequence mode swaps which inputs are enabled.
		sequenceBtn.addListener(SWT.Selection, i ->  {
				updateEnableState();
		});
		
		countLabel = new Label(sequenceComposite, SWT.NONE);
		countLabel.setText("Count ");
		countLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		countText = new Text(sequenceComposite, SWT.BORDER);
		countText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Group valueGroup = new Group(registerComposite, SWT.NONE);
		valueGroup.setLayout(new GridLayout(1, true));
		valueGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

		Composite valueComposite = new Composite(valueGroup, SWT.NONE);
		valueComposite.setLayout(new GridLayout(5, true));

		valueLabel = new Label(valueComposite, SWT.NONE);
		valueLabel.setText("    Value ");
		valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		valueText = new Text(valueComposite, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		valueText.setText("");
		
		// Same normalization as the address field, but empty or non-hex input clears the value and
		// bits instead of writing a default.
		valueText.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				String valueStr = valueText.getText();
				if(valueStr==null||valueStr.length()==0)
				{
					clearValue();
					return;
				}
				if (!valueStr.startsWith("0x")) {
					valueStr = "0x" + valueStr;
				}
				if (!HexUtil.isHexNumber(valueStr)) {
					ConsoleLogger.print("input error");
					clearValue();
					return;
				}
				if(valueStr.length()<10)
				{
					String temp="";
					for(int i=0;i<10-valueStr.length();i++)
					{
						temp = temp + "0";
					}
					valueStr = temp + valueStr.substring(2);
				}
				else
				{
					valueStr=valueStr.substring(valueStr.length()-8, valueStr.length());
				}
				valueText.setText("0x"+valueStr.toUpperCase());
				valueText.selectAll();
			}
		});

		valueText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					valueText.notifyListeners(SWT.Deactivate, new Event());
				}
			}
			public void keyReleased(KeyEvent e) {						
			}
		});
		
		// Runs on every text change, including changes made by code. Valid hex is normalized to 8
		// digits, spread over the 32 bit boxes and written into the row with the current address,
		// so typing here edits that row live. Empty or invalid text only clears the boxes.
		valueText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				String valueStr = valueText.getText();
				if(valueStr==null||valueStr.length()==0)
				{
					clearBitCheckBox();
					return;
				}
				if (!valueStr.startsWith("0x")) {
					valueStr = "0x" + valueStr;
				}
				if (!HexUtil.isHexNumber(valueStr)) {
					clearBitCheckBox();
					return;
				}
				if(valueStr.length()<10)
				{
					String temp="";
					for(int i=0;i<10-valueStr.length();i++)
					{
						temp = temp + "0";
					}
					valueStr = temp + valueStr.substring(2);
				}
				else
				{
					valueStr=valueStr.substring(valueStr.length()-8, valueStr.length());
				}
				// Character i of the converter's result sets outPut[i], which goes to check box i,
				// the box labelled 31 - i.
				String result= StrBinaryConverter.HexToBin(valueStr);
				boolean[] outPut = new boolean[32];
				for (int i = 0; i < result.length(); i++) {
					if (result.charAt(i) == '1') {
						outPut[i] = true;
					}
				}
				Integer bitIndex = 0;
				for(Iterator<Button> iter = checkBoxes.iterator();iter.hasNext();)
				{
					 Button checkBox = iter.next();
					 checkBox.setSelection(outPut[bitIndex++]);
				}	
				
				// Copies the normalized value into the row whose address matches; without a match
				// the table is left as is.
				if(addressText.getText()!=null)
				{
					for(TableItem item :registerTable.getItems())
					{
						if(item.getText(0).equals(addressText.getText()))
						{
							item.setText(1, "0x"+valueStr.toUpperCase());
							break;
						}
					}
				}						
			}
		});
		Group bitGroup = new Group(registerComposite, SWT.NONE);
		bitGroup.setLayout(new GridLayout(1, false));
		bitGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));

		Composite bitlabelComposite = new Composite(bitGroup, SWT.NONE);
		bitlabelComposite.setLayout(new RowLayout());

		Composite bitComposite = new Composite(bitGroup, SWT.NONE);
		bitComposite.setLayout(new RowLayout());
			
		// Labels count down from 31 while boxes are appended in order, so box i sits under label
		// 31 - i. Every eighth cell is 25 pixels wide instead of 15, leaving a gap between bytes.
		Integer bitNumber = 31;
		for(int i = 0;i<32 ;i++)
		{
			Label bitlabel = new Label(bitlabelComposite, SWT.NONE);
			bitlabel.setText((bitNumber--).toString());
			if(i%8==7)
				bitlabel.setLayoutData(new RowData(25, 15));
			else
				bitlabel.setLayoutData(new RowData(15, 15));
			bitLabels .add(bitlabel);
			Button checkBox = new Button(bitComposite, SWT.CHECK);
			checkBoxes.add(checkBox);
			if(i%8==7)
				checkBox.setLayoutData(new RowData(25, 15));
			else
				checkBox.setLayoutData(new RowData(15, 15));
		}		
		
		// Clicking any box rebuilds the value from all 32 boxes, first box first, converts it to
		// hex and sets the value field, whose Modify listener then updates the row with the
		// matching address.
		for(Iterator<Button> iter = checkBoxes.iterator();iter.hasNext();)
		{
			 Button checkBox = iter.next();
			 checkBox.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e) 
					{
						StringBuilder registerValuesb = new StringBuilder();
						for(int i =0;i< checkBoxes.size();i++)
						{
							registerValuesb.append(checkBoxes.get(i).getSelection()?"1":"0");
						}
						String result=StrBinaryConverter.BinToHex(registerValuesb.toString());
						valueText.setText("0x"+ result.toUpperCase());
					}
				});
		}

		// 表格区域
		Composite tableArea = new Composite(workArea, SWT.NONE);
		final GridData gridData_1 = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData_1.horizontalSpan = 3;
		tableArea.setLayoutData(gridData_1);
		tableArea.setLayout(new StackLayout());

		Composite regList = new Composite(tableArea, SWT.NONE);
		{
			final GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginWidth = 0;
			regList.setLayout(gridLayout);

			((StackLayout) tableArea.getLayout()).topControl = regList;

			Composite listComposite = new Composite(regList, SWT.NONE);
			listComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			final GridLayout listlayout = new GridLayout(2, false);
			listlayout.marginWidth = 0;
			listComposite.setLayout(listlayout);
			{
				// MULTI lets Delete remove several selected rows at once.
				registerTable = new Table(listComposite, SWT.MULTI | SWT.H_SCROLL | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
				registerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				registerTable.setHeaderVisible(true);
				registerTable.setLinesVisible(false);

				TableColumn addressColumn = new TableColumn(registerTable, SWT.NONE);
				addressColumn.setText("ADDRESS");
				TableColumn valueColumn = new TableColumn(registerTable, SWT.NONE);
				valueColumn.setText("VALUE");
				TableColumn typeColumn = new TableColumn(registerTable, SWT.NONE);
				typeColumn.setText("TYPE");
				// Splits the usable width into three columns, after subtracting the trim and, when
				// rows overflow the visible height, the vertical scroll bar. ADDRESS takes the
				// remainder: a width of 301 gives 100 each to VALUE and TYPE and 101 to ADDRESS.
				registerTable.addControlListener(new ControlAdapter() {
					public void controlResized(ControlEvent e) {
						Rectangle area = registerTable.getClientArea();
						int widgetHeight = registerTable.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
						ScrollBar vbar = registerTable.getVerticalBar();
						int width = area.width - registerTable.computeTrim(0, 0, 0, 0).width;

						if (widgetHeight > area.height) {
							int vbarWidth = vbar.getSize().x;
							width -= vbarWidth;
						}
						int avgWidth = width / 3;
						registerTable.getColumn(2).setWidth(avgWidth);
						registerTable.getColumn(1).setWidth(avgWidth);
						registerTable.getColumn(0).setWidth(width - 2 * avgWidth);
					}

				});
				// The address is set before the value so that the value field's Modify listener
				// rewrites this same row, with the value in normalized form when it is hex.
				registerTable.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (registerTable.getSelectionIndex() >= 0) {
							TableItem item = registerTable.getItem(registerTable.getSelectionIndex());
							addressText.setText(item.getText(0));
							valueText.setText(item.getText(1));
							typeCombo.select(item.getText(2).equals(regType[0])?0:1);
						}
					}
				});
				
				// 右侧的Composite用于放置Button
				Composite buttonComposite = new Composite(listComposite, SWT.NONE);
				buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
				buttonComposite.setLayout(new GridLayout(1, false));

				addButton = new Button(buttonComposite, SWT.PUSH);
				addButton.setText("Add");
				addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				addButton.setEnabled(true);

				deleteButton = new Button(buttonComposite, SWT.PUSH);
				deleteButton.setText("Delete");
				deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Starts disabled because the table is empty when built; updateButtonStatus keeps
				// it in step with the row count afterwards.
				deleteButton.setEnabled(registerTable.getItemCount() > 0);

				Button importBtn = new Button(buttonComposite, SWT.PUSH);
				importBtn.setText("Import");
				importBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				importBtn.setEnabled(true);

				Button exportBtn = new Button(buttonComposite, SWT.PUSH);
				exportBtn.setText("Export");
				exportBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				exportBtn.setEnabled(true);

				// In sequence mode, adds count rows with consecutive addresses, empty values and
				// the chosen type, overwriting existing rows without asking: address 0x000000FE
				// with count 3 gives 0x000000FE, 0x000000FF and 0x00000100. Otherwise adds the
				// single entry from the fields, asking before replacing a duplicate. A count that
				// is not an integer is logged and nothing is added.
				addButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							if(sequenceBtn.getSelection())
							{
								// substring(2) drops the 0x of the normalized address before
								// parsing.
								Long addressNum  = HexUtil.hexToLong(addressText.getText().substring(2));
								int count = Integer.valueOf(countText.getText());
								for(int i = 0;i < count ; i++)
								{
									addItem(standard(addressNum), "", regType[typeCombo.getSelectionIndex()],false);
									addressNum++;
								}
							}
							else
							{
								String addressVal = addressText.getText();
								String valueVal = valueText.getText();
								String typeStr = regType[typeCombo.getSelectionIndex()];
								addItem(addressVal, valueVal, typeStr,true);
							}
						}
						catch(NumberFormatException ex)
						{
							ConsoleLogger.print(ex.getMessage());
						}
					}
				});
				// Removes all selected rows, then reselects the last row and reloads the editor
				// from it, or clears the editor when the table is now empty.
				deleteButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						registerTable.remove(registerTable.getSelectionIndices());
						registerTable.setSelection(registerTable.getItemCount() - 1);
						updateButtonStatus();
						updateTableSelection();
					}
				});
				importBtn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						importRegister();
					}
				});
				exportBtn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						exportRegister();
					}
				});
			}
		}
		updateEnableState();
		return workArea;
	}

	
	/**
	 * Read and Write leave the dialog open; only Cancel closes it. No OK button is created in the
	 * button bar.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (ReadButtonID == buttonId) {
			readRegister();
		} else if(WriteButtonID == buttonId) {
			writeRegister();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			super.cancelPressed();
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// The buttons are created before updateButtonStatus so getButton finds them.
		createButton(parent, ReadButtonID, "Read", false);
		createButton(parent, WriteButtonID, "Write", false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		parent.setLayoutData(gridData);
		
		updateButtonStatus();
	}
	
	/**
	 * Read, Write and Delete are enabled only while the table has rows. Needs the button bar to
	 * exist, since it looks the Read and Write buttons up by id.
	 */
	private void updateButtonStatus() {
		this.getButton(ReadButtonID).setEnabled(registerTable.getItemCount() > 0);
		this.getButton(WriteButtonID).setEnabled(registerTable.getItemCount() > 0);		
		deleteButton.setEnabled(registerTable.getItemCount() > 0);
	}
	
	/**
	 * Selects the last row and copies its address, value and type into the editor, or clears the
	 * editor and focuses the address field when the table is empty. Setting the value fires its
	 * Modify listener, which may rewrite that row's value in normalized form. A type cell reading
	 * "Failed" leaves the combo as it was.
	 */
	private void updateTableSelection() {
		if(registerTable.getItemCount()<1)
		{
			addressText.setText("");
			valueText.setText("");
			typeCombo.select(0);
			addressText.setFocus();
			return;
		}
		else
		{
			registerTable.setSelection(registerTable.getItemCount() - 1);
			addressText.setText(registerTable.getItem(registerTable.getItemCount() - 1).getText(0));
			valueText.setText(registerTable.getItem(registerTable.getItemCount() - 1).getText(1));
			if(!registerTable.getItem(registerTable.getItemCount() - 1).getText(2).equals("Failed"))
			{
				typeCombo.select(registerTable.getItem(registerTable.getItemCount() - 1).getText(2).equals(regType[0])?0:1);
			}
			registerTable.setFocus();
		}
	}

	/**
	 * Reads a file in the format exportRegister writes: a JSON array of [address, value, type]
	 * string arrays. With rows already present, Yes replaces them, No merges the file into the
	 * table (duplicate addresses are overwritten without asking), and Cancel abandons the import.
	 */
	private void importRegister() {
		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		fd.setFilterNames(new String[] { "TuningTool Register data(*.txt)", "All Files(*.*)" });
        fd.setFilterExtensions(new String[] { "*.txt", "*.*" });
		fd.setFilterPath(System.getProperty("user.dir"));
		fd.setText("Open");

		String fileName = fd.open();

		if (fileName != null) {
			if (registerTable.getItemCount() > 0) {
				String message = "Do You Want to Replace Existing Items in the Table ?";
				int option = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_CANCEL_OPTION);
				if (option == JOptionPane.YES_OPTION) {
					registerTable.removeAll();
				} else if (option == JOptionPane.CANCEL_OPTION) {
					return;
				}
			}
			
			Path filePath = Paths.get(fileName);

			FileReader rfile = new FileReader(filePath.toString());
			String rContent = rfile.readString();

			JSONArray jsonArrArray = new JSONArray(rContent);

			for (Iterator<Object> iter = jsonArrArray.iterator(); iter.hasNext();) {
				JSONArray rowArray = (JSONArray) iter.next();
				List<String> strs = JSONUtil.toList(rowArray, String.class);
				// Uses the first three strings of each inner array as address, value and type, in
				// that order.
				addItem(strs.get(0), strs.get(1), strs.get(2), false);
			}
		}
		// Runs even when the file dialog was closed without a choice, re-syncing the editor and
		// buttons with the table.
		updateTableSelection();
		updateButtonStatus();
	}

	/**
	 * Writes every row in table order as [address, value, type] strings, for example
	 * [["0x00000010","0x0000ABCD","ISP"]], so importRegister can load the file back. The suggested
	 * file name carries the current time in milliseconds.
	 */
	private void exportRegister() {
		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		fd.setFilterNames(new String[] { "TuningTool Register Data(*.txt)", "All Files(*.*)" });
		fd.setFilterExtensions(new String[] { "*.txt", "*.*" });
		fd.setFilterPath(System.getProperty("user.dir"));
		fd.setFileName("Register_" + System.currentTimeMillis() + ".txt");
		fd.setText("Save");

		String fileName = fd.open();

		if (fileName != null) {
			List<List<String>> addressList = new ArrayList<>();
			for (int i = 0; i < registerTable.getItemCount(); i++) {
				TableItem item = registerTable.getItem(i);
				List<String> singleAddress = new ArrayList<>();
				singleAddress.add(item.getText(0));
				singleAddress.add(item.getText(1));
				singleAddress.add(item.getText(2));
				addressList.add(singleAddress);
			}
			String str = JSONUtil.toJsonStr(addressList);
			Path filePath = Paths.get(fileName);
			FileWriter wfile = new FileWriter(filePath.toString());
			wfile.write(str);
			ConsoleLogger.print("Save data to " + fileName + " success.");
		}
	}
	
	/**
	 * Looks for a row with exactly the same address text. If one exists and isReplaceNotification
	 * is true, the user chooses whether to overwrite its value and type; if false the row is
	 * overwritten silently. Either way no row is added and button state is not refreshed, since
	 * the row count is unchanged. Otherwise a new row is appended, which updateTableSelection then
	 * selects.
	 */
	private void addItem(String addressVal, String valueVal, String typeStr, boolean isReplaceNotification) {
			for (TableItem tempItem: registerTable.getItems()) {
				if (tempItem.getText(0).equals(addressVal)) {
					if (isReplaceNotification) {
						String message = "Try to Add an Existed Register. Do You Want to Replace it?";				
						int option = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_OPTION);
						if (option == JOptionPane.YES_OPTION) {
							tempItem.setText(1, valueVal);
							tempItem.setText(2, typeStr);
							updateTableSelection();
							return;
						} else {
							updateTableSelection();
							return;
						}
					} else {
						tempItem.setText(1, valueVal);
						tempItem.setText(2, typeStr);
						updateTableSelection();
						return;
					}
				}
			}
		
		TableItem item = new TableItem(registerTable, SWT.NONE);
		item.setText(0, addressVal);
		item.setText(1, valueVal);
		item.setText(2, typeStr);
		updateTableSelection();
		updateButtonStatus();
	}
	
	/**
	 * For each row, sends address, type and value, then, if that gets a non-empty response, a
	 * second request with only the value parameter, and stores the value reported back. Rows
	 * already marked "Failed" are skipped, and a value shorter than 2 characters or not hex
	 * becomes "Failed" without any request. Nothing is sent while disconnected. Addresses whose
	 * read-back differs from the cell are collected and shown together after the loop.
	 */
	private void writeRegister() {
		final List<String> diffValues = new ArrayList<>();
		// The first request of each pair passes true to generateModuleRequestJsonString and the
		// read-back passes false.
		final boolean disableMessageCheck = true;
		for(TableItem item :registerTable.getItems())
		{
			if(item.getText(1).equals("Failed"))
				continue;
			if(item.getText(1).length() < 2 ||  !HexUtil.isHexNumber(item.getText(1)))
			{
				item.setText(1, "Failed");
				continue;
			}
			// Drops the first two characters, the 0x of the normalized form, so only hex digits
			// are sent.
			String addressVal = item.getText(0).substring(2);
			String valueVal = item.getText(1).substring(2);
			
			ParamBean addressParamBean = new ParamBean("address", "text");
			addressParamBean.setCategory("RGT");
			addressParamBean.getValue().setCurrentValue(addressVal);
			
			ParamBean valueParamBean = new ParamBean("value", "text");
			valueParamBean.setCategory("RGT");
			valueParamBean.getValue().setCurrentValue(valueVal);

			ParamBean typeParamBean = new ParamBean("type", "option");
			typeParamBean.setCategory("RGT");
			// Type is sent as an option index: 0 for "ISP" and 1 for any other text.
			int type = item.getText(2).equals("ISP")?0:1;
			typeParamBean.getValue().setCurrentValue(type);

			List<ParamBean> params = Arrays.asList(addressParamBean, typeParamBean, valueParamBean);

			ParamGroupBean registerGroupBean = new ParamGroupBean("Register");
			registerGroupBean.setParams(params);

			List<ParamGroupBean> paramGroups = new ArrayList<>();
			paramGroups.add(registerGroupBean);

			ModuleBean registerModuleBean = new ModuleBean("Register");
			registerModuleBean.setParamGroups(paramGroups);
			if (DialogSettingManager.getInstance().getIsConnected()) {
				String requestString = ModuleDataCenter.getInstance()
						.generateModuleRequestJsonString(registerModuleBean, disableMessageCheck);
				String response = ClientHolder.getInstance().sendSyncRequest(requestString);
				if (response != null && response.length() > 0) {
					//read value 
					paramGroups.clear();
					// The read-back reuses the same group and value bean, so this request carries
					// only the value parameter, still holding the written value.
					params = Arrays.asList( valueParamBean);
					registerGroupBean.setParams(params);
					paramGroups.add(registerGroupBean);
					registerModuleBean.setParamGroups(paramGroups);

					requestString = ModuleDataCenter.getInstance()
							.generateModuleRequestJsonString(registerModuleBean, !disableMessageCheck);
					response = ClientHolder.getInstance().sendSyncRequest(requestString);					
					
					if(response != null && response.length()>0)
					{					
						JSONArray responseArray = JSONUtil.parseArray(response);
						if (responseArray.size() >= 1) {
							for (int index = 0 ; index < responseArray.size();index++) {
								JSONObject responseJson = (JSONObject) responseArray.get(index);
								
								String key = responseJson.getStr("key");

								assert (key.equals("value"));
								JSONObject valueObject = (JSONObject) JSONUtil.parse(responseJson.getStr("value"));

								String currentValStr = valueObject.getStr("current");
								if (currentValStr != null) {
									// The reported value is normalized with standard before it is
									// compared with the cell: a reported "0xabcd" becomes
									// 0x0000ABCD. On a mismatch the cell takes the reported value
									// and the address is recorded for the warning.
									if(!standard(HexUtil.hexToLong(valueObject.getStr("current").substring(2))).equals(item.getText(1)))
									{
										item.setText(1, standard(HexUtil.hexToLong(valueObject.getStr("current").substring(2))));
										diffValues.add(item.getText(0));
									}
								} else {
									item.setText(1, "Failed");
								}

								// A non-empty message marks the row "Failed" even when a value was
								// read back.
								String message = responseJson.getStr("message");
								if (!StrUtil.isEmpty(message)) {
									ConsoleLogger.printErrorMsg("WriteRegister Failed: {" + key + " : " + message + "}");
									item.setText(1, "Failed");
								}							
							}
						}
						else
						{
							item.setText(1, "Failed");
						}
					}
					else
					{
						item.setText(1, "Failed");
					}
				}
				// Runs once per row while connected, so the editor ends up showing the last row.
				updateTableSelection();
			}
		}
		if(diffValues.size() >0)
		{
			JOptionPane.showMessageDialog(null, "Warning: The actual values are different from values expected to be written for: " + diffValues);
		}
	}

	/**
	 * For each row, sends address and type, then a request carrying a value parameter with no
	 * current value set, and puts the reported value, normalized, into the VALUE column. Unlike
	 * writeRegister it neither skips nor validates rows. An empty first or second response, an
	 * empty response array, a missing or empty current value, or a non-empty message gives
	 * "Failed". Nothing is sent while disconnected.
	 */
	private void readRegister() {
		final boolean disableMessageCheck =true;
		for(TableItem item :registerTable.getItems())
		{
			// Takes the address cell to begin with a two-character prefix such as 0x.
			String addressVal = item.getText(0).substring(2);
			
			ParamBean addressParamBean = new ParamBean("address", "text");
			addressParamBean.setCategory("RGT");
			addressParamBean.getValue().setCurrentValue(addressVal);

			ParamBean typeParamBean = new ParamBean("type", "option");
			typeParamBean.setCategory("RGT");
			int type = item.getText(2).equals("ISP")?0:1;
			typeParamBean.getValue().setCurrentValue(type);
			
			ParamBean valueParamBean = new ParamBean("value", "text");
			valueParamBean.setCategory("RGT");
			
			List<ParamBean> params = Arrays.asList(addressParamBean, typeParamBean);

			ParamGroupBean registerGroupBean = new ParamGroupBean("Register");
			registerGroupBean.setParams(params);

			List<ParamGroupBean> paramGroups = new ArrayList<>();
			paramGroups.add(registerGroupBean);

			ModuleBean registerModuleBean = new ModuleBean("Register");
			registerModuleBean.setParamGroups(paramGroups);

			if (DialogSettingManager.getInstance().getIsConnected()) {
				String requestString = ModuleDataCenter.getInstance()
						.generateModuleRequestJsonString(registerModuleBean, disableMessageCheck);
				String response = ClientHolder.getInstance().sendSyncRequest(requestString);
				if (response == null || response.length() <= 0) {
					item.setText(1, "Failed");
				}
				else
				{
					// read
					params = Arrays.asList( valueParamBean);
					// Fresh group and module beans are built for the read request, so it carries
					// only the value parameter.
					registerGroupBean = new ParamGroupBean("Register");
					registerGroupBean.setParams(params);
					paramGroups.clear();
					paramGroups.add(registerGroupBean);

					registerModuleBean = new ModuleBean("Register");
					registerModuleBean.setParamGroups(paramGroups);

					requestString = ModuleDataCenter.getInstance()
							.generateModuleRequestJsonString(registerModuleBean, !disableMessageCheck);
					response = ClientHolder.getInstance().sendSyncRequest(requestString);					
					
					if(response != null && response.length()>0)
					{
						JSONArray responseArray = JSONUtil.parseArray(response);
						if (responseArray.size() >= 1) {
							for (int index = 0 ; index < responseArray.size();index++) {
								JSONObject responseJson = (JSONObject) responseArray.get(index);
								
								String key = responseJson.getStr("key");

								assert (key.equals("value"));
								JSONObject valueObject = (JSONObject) JSONUtil.parse(responseJson.getStr("value"));
								
								// A reported "0xff" is stored as 0x000000FF; substring(2) drops
								// the reported text's two-character prefix before parsing.
								item.setText(1, 
										(valueObject.getStr("current")!=null && !valueObject.getStr("current").isEmpty())?
												standard(HexUtil.hexToLong(valueObject.getStr("current").substring(2)))
												: "Failed"
								);
								String message = responseJson.getStr("message");
								if (!StrUtil.isEmpty(message)) {
									ConsoleLogger.printErrorMsg("ReadRegister Failed: {" + key + " : " + message + "}");
									item.setText(1, "Failed");
								}
							}
						}
						else
						{
							item.setText(1, "Failed");
						}
					}
					else
					{
						item.setText(1, "Failed");
					}						
				}
				updateTableSelection();
			}
		}
	}
	
	/**
	 * Formats a number as 0x plus 8 uppercase hex digits, the same form the input fields produce:
	 * 255 becomes 0x000000FF. Values wider than 32 bits keep only the low 8 digits, so 0x100000001
	 * becomes 0x00000001.
	 */
	private String standard(long value) {
		String result = HexUtil.toHex(value);
		result = "0x"+result;
		assert (HexUtil.isHexNumber(result));

		if (result.length() < 10) {
			String temp = "";
			for (int i = 0; i < 10 - result.length(); i++) {
				temp = temp + "0";
			}
			result = temp + result.substring(2);
		} else {
			result = result.substring(result.length() - 8, result.length());
		}
		return "0x" + result.toUpperCase();
	}

	/**
	 * Sequence mode enables Count and disables the value field, its label and all bit captions and
	 * boxes, since sequence rows are added with empty values; unchecking reverses this.
	 */
	private void updateEnableState() {
		countLabel.setEnabled(sequenceBtn.getSelection());
		countText.setEnabled(sequenceBtn.getSelection());
		valueLabel.setEnabled(!sequenceBtn.getSelection());
		valueText.setEnabled(!sequenceBtn.getSelection());
		
		for(Label label : bitLabels)
		{
			label.setEnabled(!sequenceBtn.getSelection());
		}

		for(Button button : checkBoxes)
		{
			button.setEnabled(!sequenceBtn.getSelection());
		}
	}
}
