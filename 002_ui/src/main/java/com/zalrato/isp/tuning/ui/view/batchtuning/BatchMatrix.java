/*
 * Shows a ParamBean's JSON array value in an editable table dialog and writes the edits back into
 * that same array. show opens TableViewerDialog, whose createDialogArea turns the array into rows
 * of strings: a nested array gives one table row per inner array, and a flat array gives a single
 * row. Cell edits pass through a verify listener and TableCellModifier, which change only the row
 * string lists held by the viewer. The JSON is untouched until OK, when saveTableData parses each
 * string back into the cell's original number type. In add mode, OK first asks for a name and
 * appends it to the names list.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.BatchParamBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class BatchMatrix {

	/**
	 * When true, OK asks for a name before saving; when false, OK saves directly. Defaults to
	 * true.
	 */
	private boolean isAddPattern = true;
	/**
	 * Caller-supplied list that okPressed appends each saved name to; it must be set before OK is
	 * pressed in add mode.
	 */
	private List<String> names;

	public void setAddPattern(boolean pattern) {
		this.isAddPattern = pattern;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}

	public List<String> getNames() {
		return this.names;
	}

	protected class ContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {

			// The viewer input is the List of rows built in createDialogArea; any other input
			// shows an empty table.
			if (inputElement instanceof List) {
				return ((List<?>) inputElement).toArray();
			} else {
				return new Object[0];
			}
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	protected class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {

			if (element instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> strArray = (List<String>) element;
				// Each element is one row of cell strings; a column past the row's end, such as
				// column 3 of a two-value row when titles give three columns, shows empty.
				if (columnIndex >= strArray.size())
					return "";

				return strArray.get(columnIndex);
			}

			assert false;
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Ignores a null value, so a null from TableCellModifier.getValue never reaches
	 * TextCellEditor, which expects a String; the editor then keeps its previous text.
	 */
	protected class MyTextCellEditor extends TextCellEditor {

		public MyTextCellEditor(Composite parent) {
			super(parent);
		}

		@Override
		public void doSetValue(Object value) {
			if (value == null) {
				return;
			}
			super.doSetValue(value);
		}

	}

	/**
	 * Links the cell editors to the row lists: getValue feeds the editor the cell's current
	 * string, and modify stores the edited string back into the same row list.
	 */
	protected class TableCellModifier implements ICellModifier {
		private TableViewer tableViewer;
		private ParamBean paramBean;
		/**
		 * Column property names in column order; indexOf turns the property JFace passes into a
		 * column index.
		 */
		private List<String> columnProperties;

		public TableCellModifier(TableViewer tableViewer, List<String> columnProperties, ParamBean paramBean) {
			this.tableViewer = tableViewer;
			this.columnProperties = columnProperties;
			this.paramBean = paramBean;
		}

		private void updateParamBean(int row, int col, Object value) {
			assert value instanceof String;
			if (StrUtil.isBlank((String) value)) {
				return;
			}

			final ParamBean.ValueBean valueBean = paramBean.getValue();
			JSONArray jsonArray = (JSONArray) valueBean.getValue();
			assert jsonArray != null;

			Object rowObject = jsonArray.get(row);
			Object colObject = null;
			if (rowObject instanceof JSONArray) {
				JSONArray rowJsonArray = (JSONArray) rowObject;
				colObject = rowJsonArray.get(col);
				if (colObject instanceof BigDecimal) {
					rowJsonArray.set(col, new BigDecimal((String) value));
				} else if (colObject instanceof Integer) {
					rowJsonArray.set(col, Integer.valueOf((String) value));
				} else {
					assert false;
				}
			} else {
				assert row == 0;

				colObject = jsonArray.get(col);
				if (colObject instanceof BigDecimal) {
					jsonArray.set(col, new BigDecimal((String) value));
				} else if (colObject instanceof Integer) {
					jsonArray.set(col, Integer.valueOf((String) value));
				} else {
					assert false;
				}
			}
		}

		@Override
		public boolean canModify(Object element, String property) {
			// Every cell of every row is editable.
			return true;
		}

		@Override
		public Object getValue(Object element, String property) {

			final int index = columnProperties.indexOf(property);
			// Here the element is the row list itself, so the cell string is read at the
			// property's column index.
			if (element instanceof ArrayList) {
				return ((ArrayList) element).get(index);
			} else {
				return null;
			}
		}

		@Override
		public void modify(Object element, String property, Object value) {
			// Blank input or text that is no number, such as "-" or ".", is ignored, so the cell
			// keeps its previous value.
			if (StrUtil.isBlank((String) value) || !((String) value).matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
				return;
			}

			// The regex admits strings such as "12", "-3", "2." and ".5", all of which BigDecimal
			// parses later in saveTableData. Here the element is the TableItem, so the row list
			// comes from its data, the same list object held in the viewer input.
			final int col = columnProperties.indexOf(property);
			Object rowValues = ((TableItem) element).getData();
			if (rowValues instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				final List<Object> rowValueArray = (ArrayList) rowValues;

				final Object oldValue = rowValueArray.get(col);
				// Only a changed string is written and the row relabelled; update redraws just
				// that element's labels.
				if (!oldValue.equals(value)) {
					rowValueArray.set(col, value);
					tableViewer.update(rowValues, null);
				}

			}
		}

	}

	@Data
	public class TableViewerDialog extends Dialog {
		private ParamBean paramBean;
		private Table table;
		private TableViewer tableViewer;
		private BatchParamBean batchParamBean;

		public TableViewerDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// show sets paramBean before open, which calls this method.
			assert paramBean != null;

			Composite composite = new Composite(parent, SWT.NONE);
			tableViewer = new TableViewer(composite,
					SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			tableViewer.setContentProvider(new ContentProvider());
			tableViewer.setLabelProvider(new TableLabelProvider());
			table = tableViewer.getTable();

			table.setLinesVisible(true);
			table.setHeaderVisible(true);

			// The composite has no layout, so the table is placed at fixed bounds.
			table.setBounds(10, 10, 300, 300);

			// add column
			final ParamBean.ValueBean valueBean = paramBean.getValue();
			int colCount = 0;
			List<String> columnProperties = new ArrayList<>();
			// Column titles, when given, name the columns and serve as the cell properties;
			// otherwise columns are numbered from 1, using the first inner array's length or the
			// flat array's length.
			if (valueBean.getColTitles() != null) {
				for (final Object title : valueBean.getColTitles()) {
					TableColumn col = new TableColumn(table, SWT.NONE);
					col.setWidth(100);
					col.setText((String) title);
					columnProperties.add((String) title);
				}
				colCount = valueBean.getColTitles().size();
			}

			List<List<String>> rows = new ArrayList<>();
			List<String> singleRow = new ArrayList<>();
			final JSONArray jsonArray = (JSONArray) valueBean.getValue();
			assert jsonArray != null;
			// Example: [[1,2],[3,4]] gives rows ["1","2"] and ["3","4"] under columns "1","2";
			// [0.5,2] gives the single row ["0.5","2"].
			for (final Object object : jsonArray) {
				if (object instanceof JSONArray) {
					JSONArray rowJsonArray = (JSONArray) object;
					if (colCount == 0) {
						for (int i = 0; i < rowJsonArray.size(); i++) {
							TableColumn col = new TableColumn(table, SWT.NONE);
							col.setWidth(100);
							col.setText(String.valueOf(i + 1));
							columnProperties.add(String.valueOf(i + 1));
						}
						colCount = rowJsonArray.size();
					}
					List<String> row = new ArrayList<>();
					// Row order matches jsonArray, which saveTableData relies on when mapping
					// table rows back to array elements.
					for (final Object rowObject : rowJsonArray) {
						if (rowObject instanceof BigDecimal) {
							row.add(((BigDecimal) rowObject).toString());
						} else if (rowObject instanceof Integer) {
							row.add(((Integer) rowObject).toString());
						} else {
							assert false;
						}
					}
					rows.add(row);
				} else {
					// in case vector data
					if (colCount == 0) {
						for (int i = 0; i < jsonArray.size(); i++) {
							TableColumn col = new TableColumn(table, SWT.NONE);
							col.setWidth(100);
							col.setText(String.valueOf(i + 1));
							columnProperties.add(String.valueOf(i + 1));
						}
						colCount = jsonArray.size();
					}

					if (object instanceof BigDecimal) {
						singleRow.add(((BigDecimal) object).toString());
					} else if (object instanceof Integer) {
						singleRow.add(((Integer) object).toString());
					} else {
						assert false;
					}
				}

			}
			// A flat array's values were gathered into singleRow and are added once, as row 0.
			if (singleRow.size() > 0)
				rows.add(singleRow);

			CellEditor[] editors = new CellEditor[colCount];
			// Each column gets its own editor with its own character filter.
			for (int i = 0; i < colCount; i++) {
				MyTextCellEditor textEditor = new MyTextCellEditor(table);
				((Text) textEditor.getControl()).addVerifyListener(new VerifyListener() {

					// An empty text, as on deletion, matches and is allowed; characters are
					// checked one by one, not the whole number, so modify still rejects strings
					// such as "1-2".
					@Override
					public void verifyText(VerifyEvent e) {
						// accept only numeric input characters, each of a typed, pasted or set text
						e.doit = e.text.matches("[-.0-9]*");
					}

				});
				editors[i] = textEditor;
			}
			// Property order matches column order, so the modifier's indexOf yields the column
			// index.
			tableViewer.setColumnProperties(columnProperties.toArray(new String[colCount]));
			tableViewer.setCellModifier(new TableCellModifier(tableViewer, columnProperties, paramBean));
			tableViewer.setCellEditors(editors);

			// Each TableItem's data becomes one of these row lists, which modify and saveTableData
			// read.
			tableViewer.setInput(rows);
			return null;
		}

		@Override
		protected void okPressed() {
			// In add mode, cancelling the name prompt leaves the dialog open and saves nothing; a
			// name is recorded only when the prompt returns OK.
			if (isAddPattern) {
				Shell shell = new Shell();
				InputDialog inputDialog = new InputDialog(shell, "Save as", "Save as ", "Unnamed Matrix", null);
				inputDialog.open();
				if (inputDialog.getReturnCode() == Window.OK) {
					// A null value falls back to the default name.
					names.add(inputDialog.getValue() == null ? "Unnamed Matrix" : inputDialog.getValue());
					saveTableData();
					super.okPressed();
				}
			} else {
				// Edits go into the shared JSON array before the dialog closes with OK.
				saveTableData();
				super.okPressed();
			}
		}

		/**
		 * Writes the edited strings back into the JSON value, keeping each cell's original type. An
		 * Integer cell holding "1.5" gets 1, truncated toward zero.
		 */
		void saveTableData() {
			final ParamBean.ValueBean valueBean = paramBean.getValue();
			JSONArray jsonArray = (JSONArray) valueBean.getValue();
			assert jsonArray != null;
			// Table row r maps to jsonArray element r; a flat array has only row 0, whose columns
			// are the array's own elements.
			int rowCount = table.getItemCount();
			int colCount = table.getColumnCount();

			for (int row = 0; row < rowCount; row++) {
				TableItem item = table.getItem(row);
				List<String> rowValues = (ArrayList<String>) item.getData();
				Object rowObject = jsonArray.get(row);
				for (int col = 0; col < colCount; col++) {
					// Each string is either an original value from BigDecimal or Integer toString
					// or one accepted by modify's regex, so BigDecimal can parse it.
					String value = rowValues.get(col);
					Object colObject = null;
					if (rowObject instanceof JSONArray) {
						JSONArray rowJsonArray = (JSONArray) rowObject;
						colObject = rowJsonArray.get(col);
						if (colObject instanceof BigDecimal) {
							rowJsonArray.set(col, new BigDecimal(value));
						} else if (colObject instanceof Integer) {
							rowJsonArray.set(col, new BigDecimal(value).intValue());
						} else {
							assert false;
						}
					} else {
						assert row == 0;
						colObject = jsonArray.get(col);
						if (colObject instanceof BigDecimal) {
							jsonArray.set(col, new BigDecimal(value));
						} else if (colObject instanceof Integer) {
							jsonArray.set(col, new BigDecimal(value).intValue());
						} else {
							assert false;
						}
					}
				}
			}
		}

	}

	/**
	 * Must run on the UI thread, since Display.getCurrent() is null elsewhere; returns the
	 * dialog's return code, Window.OK after a save and Window.CANCEL otherwise.
	 */
	public int show(ParamBean paramBean) {
		Shell shell = Display.getCurrent().getActiveShell();
		TableViewerDialog tableViewerDialog = new TableViewerDialog(shell);
		tableViewerDialog.setParamBean(paramBean);
		return tableViewerDialog.open();
	}
}
