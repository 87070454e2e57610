/*
 * Shows a parameter's array value, a JSONArray of rows or one flat array, as strings in a modal
 * JFace table dialog that pages through 20 columns at a time. show stores the ParamBean in the
 * outer class, for inputCheck and standardString, and in the dialog, which loads the JSON into
 * rows and columnTitles and builds the current page with updateTable. Cell edits go through
 * TableCellModifier, which validates, clamps and sets the shared isDirty flag. Paging and OK copy
 * the visible cells back into rows with updateData. saveTableData writes rows back into the bean's
 * JSONArray and sends EVENT_PARAM_VALUE_CHANGED, and Import and Export move rows through GBK CSV
 * files.
 */
package com.zalrato.isp.tuning.ui.view.group;

import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvReader;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PopupTable {

    /**
     * Shared between the cell modifier and the dialog: modify sets it when a cell really changes,
     * and okPressed reads it, saves and clears it. Import does not set it because it saves at
     * once.
     */
    private Boolean isDirty = false;
    /**
     * Set by show before the dialog opens. inputCheck and standardString read it, so they need
     * show to have run first.
     */
    private ParamBean paramBean;

    /**
     * Read by canModify for every cell. It starts false, so the table stays read-only unless
     * setEditable(true) is called.
     */
    private boolean editable = false;

    public void setEditable(boolean savable) {
        this.editable = savable;
    }

    /**
     * With a min or max set, the result depends on decimals: without decimals only "true" or
     * "false" pass, and with decimals the text must be an optional minus, digits and an optional
     * fraction, so "-1.5" passes while "1." and ".5" fail. With no range only the exact lowercase
     * words "true" and "false" pass.
     */
    private boolean inputCheck(String input) {
        if (paramBean.getValue().getMax() != null || paramBean.getValue().getMin() != null) {
            if (paramBean.getValue().getDecimals() == null) {
                return input.equals("false") || input.equals("true");
            }
            return input.matches("-?\\d+(\\.\\d+)?");
        }

        if (input.equals("false") || input.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Returns s unchanged unless a range and decimals are both set. Then the number is clamped
     * into [min, max] and cut toward zero to decimals places. Example with min 0, max 10 and
     * decimals 1: "12.37" becomes 10, then "10.0"; "3.79" gives "3.7"; "-0.55" is raised to the
     * min and gives "0.0".
     */
    private String standardString(String s, ParamBean paramBean) {
        if (paramBean.getValue().getMax() != null || paramBean.getValue().getMin() != null) {
            if (paramBean.getValue().getDecimals() == null) {
                return s;
            }
            BigDecimal value = new BigDecimal(s);
            if (paramBean.getValue().getMin() != null) {
                if (value.compareTo(paramBean.getValue().getMin()) < 0) {
                    value = paramBean.getValue().getMin();
                }
            }

            if (paramBean.getValue().getMax() != null) {
                if (value.compareTo(paramBean.getValue().getMax()) > 0) {
                    value = paramBean.getValue().getMax();
                }
            }
            return paramBean.getValue().getDecimals() == null ? value.setScale(0, BigDecimal.ROUND_DOWN).toString()
                    : value.setScale(paramBean.getValue().getDecimals().intValue(), BigDecimal.ROUND_DOWN).toString();
        }
        return s;
    }

    /**
     * Expects the input to be a list of row lists and turns each row into one table element. Any
     * other input shows an empty table.
     */
    protected class ContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof List) {
                return ((List<List<String>>) inputElement).toArray();
            }
            return new Object[0];
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        }
    }

    protected class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

        /**
         * Returns the row's cell at columnIndex, or an empty string when the row is shorter than
         * the columns shown. For example, a 3-cell row shown under 5 columns has its last two
         * cells blank.
         */
        public String getColumnText(Object element, int columnIndex)

        {
            if (element instanceof List) {
                List<String> strArray = (List<String>) element;
                if (columnIndex >= strArray.size()) {
                    return "";
                }

                return strArray.get(columnIndex);
            } else {
                assert (false);
                return "";
            }
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
    }

    /**
     * Text editor that skips null values. TableCellModifier.getValue returns null for any element
     * that is not an ArrayList, and such a value is dropped here without reaching the superclass.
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

            // Editing only starts here; saveTableData reports the change once it is committed.
            super.doSetValue(value);
        }
    }

    /**
     * Edit handler for one page only. updateTable makes a new one on each page change, so
     * columnProperties always matches the columns shown.
     */
    protected class TableCellModifier implements ICellModifier {

        private TableViewer tableViewer;
        private ParamBean paramBean;

        /**
         * This page's column titles, in order. The index of a property here is also its position
         * in each page row list.
         */
        private List<String> columnProperties;

        private int page;
        private int count;

        public TableCellModifier(TableViewer tableViewer, List<String> columnProperties, ParamBean paramBean, int page, int count) {

            this.tableViewer = tableViewer;
            this.columnProperties = columnProperties;
            this.paramBean = paramBean;
            this.page = page;
            this.count = count;
        }

        @Override
        public boolean canModify(Object element, String property) {
            // Ignores the element and the property, so either every cell can be edited or none
            // can, depending on the outer editable flag.
            return editable;
        }

        @Override
        public Object getValue(Object element, String property) {
            // If two columns share a title, indexOf finds the first of them for both.
            int index = this.columnProperties.indexOf(property);
            if (element instanceof ArrayList) {
                return ((ArrayList) element).get(index);
            } else {
                return null;
            }
        }

        @Override
        public void modify(Object element, String property, Object value) {
            if (element instanceof Item) {
                element = ((Item) element).getData();
            }

            // Blank input is ignored, so clearing a cell leaves its old value.
            if (StrUtil.isBlank((String) value)) {
                return;
            }

            String valueStr = value.toString();

            int rowIndex = tableViewer.getTable().getSelectionIndex();
            int col = columnProperties.indexOf(property);

            List<Object> rows = (ArrayList<Object>) tableViewer.getInput();

            List<Object> rowValueArray = (ArrayList<Object>) rows.get(rowIndex);
            Object oldValue = rowValueArray.get(col);

            // Input that fails the check is dropped without a message. The cell keeps its old
            // value.
            if (!inputCheck(valueStr)) {
                return;
            }

            // clamp to the allowed range and normalize the scale
            valueStr = standardString(valueStr, paramBean);

            // Strings are compared after normalizing. For example, with decimals 1 an old "3.5"
            // and a typed "3.50" both give "3.5", so nothing is written and the table does not
            // become dirty.
            if (!oldValue.toString().equals(valueStr)) {
                isDirty = true;
                rowValueArray.set(col, valueStr);
                // Refreshes only the labels of the edited row.
                tableViewer.update(rowValueArray, null);
            }
        }
    }

    @Data
    public class TableViewerDialog extends Dialog {

        private ModuleBean currentModuleBean;
        private ParamBean paramBean;

        private Table table;
        private TableViewer tableViewer;

        /**
         * Zero-based page index. Page p shows the columns from p*count up to min(p*count+count,
         * totalColCount)-1.
         */
        private int page = 0;
        private Button pageUpBtn;
        private Button pageDownBtn;
        private Text pageText;

        /**
         * Number of columns in rows. It comes from colTitles, from the width of the first row when
         * there are no titles, or from the row count after a transpose.
         */
        private int totalColCount = 0;

        int count = 20;// 每页20列

        /**
         * The full data as strings, in display orientation, so rows are transposed when isTransed
         * is set. Import replaces it and Export writes it out.
         */
        List<List<String>> rows = new ArrayList<>();

        /**
         * Titles for every column. updateTable cuts the window for the current page from this
         * list.
         */
        List<String> columnTitles = new ArrayList<>();

        boolean isTransed = false;

        public TableViewerDialog(Shell parentShell) {
            super(parentShell);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            String title = paramBean.getShowName();
            if (paramBean.getValue().getMax() != null && paramBean.getValue().getMin() != null) {
                title += " [" + paramBean.getValue().getMin().toString() + " - " + paramBean.getValue().getMax().toString() + "]";
            }
            shell.setText(title);
        }

        @Override
        protected boolean isResizable() {
            return true;
        }

        private void updatePageButton() {
            // With 45 columns and count 20: page 0 shows "1- 20/ 45" with only the next button
            // enabled, and page 2 shows "41- 45/ 45" with only the previous button enabled. It
            // needs the buttons and the text to exist already.
            pageDownBtn.setEnabled((page * count + count) < totalColCount);
            pageUpBtn.setEnabled(page > 0);
            pageText.setText((page * count + 1) + "- " + ((page * count + count) > totalColCount ? totalColCount : (page * count + count)) + "/ " + totalColCount);
        }

        private void updateTable() {
            // Rebuilds the viewer for the current page. Columns are taken from the table's first
            // slot until none are left, because getColumns returns a new array on each call.
            table.removeAll();
            while (table.getColumnCount() > 0) {
                table.getColumns()[0].dispose();
            }

            // The page window is cut from the titles and from every row. Each row must have at
            // least as many cells as the window's end.
            List<String> columnProperties = new ArrayList<>(
                    columnTitles.subList(page * count, (page * count + count) > totalColCount ? totalColCount : (page * count + count)));
            int currentColCount = columnProperties.size();

            List<List<String>> data = new ArrayList<>();

            CellEditor[] editors = new CellEditor[currentColCount];

            for (List<String> singleRow : rows) {
                // Each page row is a new ArrayList copy. Edits change these copies until
                // updateData writes the table text back into rows.
                data.add(new ArrayList(
                        singleRow.subList(page * count, (page * count + count) > totalColCount ? totalColCount : (page * count + count))));
            }

            for (int i = 0; i < currentColCount; i++) {
                TableColumn col = new TableColumn(table, SWT.NONE);
                col.setWidth(100);
                col.setText(columnProperties.get(i));
                col.setResizable(true);

                MyTextCellEditor textEditor = new MyTextCellEditor(table);

                // 限制可输入的字符
                ((Text) textEditor.getControl()).addVerifyListener(new VerifyListener() {

                    @Override
                    public void verifyText(VerifyEvent e) {
                        // Only insertions of one character or less are filtered, which covers
                        // typed keys and deletions; an empty string passes because indexOf("") is
                        // 0. Without a range, or without decimals, the character must appear in
                        // "falsetrue"; otherwise it must be a minus sign, a dot or a digit. Pasted
                        // text longer than one character passes here and is checked later by
                        // inputCheck.
                        if (e.text.length() <= 1) {// 如果新加内容的长度不超过1，即判断新加的内容
                            if (paramBean.getValue().getMax() == null && paramBean.getValue().getMin() == null
                                    || paramBean.getValue().getDecimals() == null) {
                                e.doit = "falsetrue".indexOf(e.text) >= 0;// 只允许输入true false
                            } else {
                                e.doit = "-.0123456789".indexOf(e.text) >= 0;// 只允许输入-号， 小数点，以及数字
                            }
                        } else// 如果新加入的是一段文本,放行
                        {
                            e.doit = true;
                        }

                    }
                });

                editors[i] = textEditor;
            }

            // A new modifier gets this page's column properties, so getValue and modify find the
            // right column positions.
            tableViewer.setCellModifier(new TableCellModifier(tableViewer, columnProperties, paramBean, page, count));
            tableViewer.setCellEditors(editors);

            tableViewer.setInput(data);

            tableViewer.setColumnProperties(columnProperties.toArray(new String[columnProperties.size()]));
        }

        private void loadData() {
            // Titles come from colTitles when they exist. Each nested JSONArray becomes one row,
            // and plain values are gathered into singleRow, one row for a flat array. Without
            // titles, the columns are numbered "1" to n from the width of the first row found. A
            // null value returns early and leaves rows empty.
            totalColCount = 0;
            columnTitles = new ArrayList<>();
            if (paramBean.getValue().getColTitles() != null) {
                for (Object title : paramBean.getValue().getColTitles()) {
                    columnTitles.add(title.toString());
                }
                totalColCount = paramBean.getValue().getColTitles().size();
            }

            List<String> singleRow = new ArrayList<String>();
            JSONArray jsonArray = (JSONArray) paramBean.getValue().getValue();
            if (jsonArray == null) {
                return;
            }

            for (Object object : jsonArray) {
                if (object instanceof JSONArray) {
                    JSONArray rowJsonArray = (JSONArray) object;
                    if (totalColCount == 0) {
                        for (int i = 0; i < rowJsonArray.size(); i++) {
                            columnTitles.add(String.valueOf(i + 1));
                        }
                        totalColCount = rowJsonArray.size();
                    }

                    List<String> row = new ArrayList<String>();
                    for (Object rowObject : rowJsonArray) {
                        // With decimals set, each value is cut toward zero to that scale, so with
                        // decimals 2 the value 1.239 becomes "1.23". Otherwise Integer values are
                        // kept as text, and flat arrays also keep Boolean values.
                        if (paramBean.getValue().getDecimals() != null) {
                            row.add(new BigDecimal(rowObject.toString()).setScale(paramBean.getValue().getDecimals().intValue(), BigDecimal.ROUND_DOWN).toString());
                        } else if (rowObject instanceof Integer) {
                            row.add(((Integer) rowObject).toString());
                        } else {
                            assert (false);
                        }
                    }
                    rows.add(row);
                } else {
                    if (totalColCount == 0) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            columnTitles.add(String.valueOf(i + 1));
                        }
                        totalColCount = jsonArray.size();
                    }

                    if (paramBean.getValue().getDecimals() != null) {
                        singleRow.add(new BigDecimal(object.toString()).setScale(paramBean.getValue().getDecimals().intValue(), BigDecimal.ROUND_DOWN).toString());
                    } else if (object instanceof Integer) {
                        singleRow.add(((Integer) object).toString());
                    } else if (object instanceof Boolean) {
                        singleRow.add(String.valueOf(object));
                    } else {
                        assert (false);
                    }
                }
            }
            // A flat value holds only one row.
            if (singleRow.size() > 0) {
                rows.add(singleRow);
            }

            // Tables tied to another table are shown transposed when there is more than one row.
            // isTransed makes saveTableData transpose back, so the bean keeps its original layout.
            // The transposed columns are numbered from 1, one per original row.
            if (paramBean.getValue().getRelateTable() != null && this.rows.size() > 1) {
                rows = transMatrix(rows);
                isTransed = true;
                totalColCount = rows.get(0).size();
                columnTitles = new ArrayList<>();
                for (int i = 0; i < totalColCount; i++) {
                    columnTitles.add(String.valueOf(i + 1));
                }
            }
        }

        private List<List<String>> transMatrix(List<List<String>> matrix) {
            // Swaps rows and columns: cell (j, i) moves to (i, j), so 2 rows of 3 become 3 rows of
            // 2. The width comes from the first row, so the matrix must be non-empty and no row
            // may be shorter than the first. loadData calls it only with more than one row.
            List<List<String>> newRows = new ArrayList<>();

            for (int i = 0; i < matrix.get(0).size(); i++) {
                List<String> colValues = new ArrayList<>();
                for (int j = 0; j < matrix.size(); j++) {
                    colValues.add(matrix.get(j).get(i));
                }
                newRows.add(colValues);
            }

            return newRows;
        }

        protected Control createDialogArea(Composite parent) {

            // The data is loaded here, before the button bar is made. JFace builds the dialog area
            // first, so totalColCount is set when createButtonsForButtonBar calls
            // updatePageButton.
            assert (this.paramBean != null);

            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout gridlayout = new GridLayout(1, true);
            composite.setLayout(gridlayout);
            GridData comlayoutData = new GridData(GridData.FILL_BOTH);
            composite.setLayoutData(comlayoutData);
            tableViewer = new TableViewer(composite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

            tableViewer.setContentProvider(new ContentProvider());
            tableViewer.setLabelProvider(new TableLabelProvider());
            this.table = tableViewer.getTable();
            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            tableViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            this.loadData();

            this.updateTable();

            return null;
        }

        private void importMatrix() {
            // Reads the chosen CSV as GBK and replaces rows with its rows. Out-of-range cells are
            // clamped and their rows reported, and then the view goes back to page 0 and the
            // result is saved to the bean at once. columnTitles, totalColCount and isTransed stay
            // as they were, so the file must match the layout shown, and a transposed table is
            // transposed back when saved.
            Shell shell = Display.getCurrent().getActiveShell();
            FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
            String[] filterNames = { "TuningTool Matrix data(*.csv)", "All Files(*.*)" };
            String[] filterExtensions = { "*.csv", "*.*" };

            fileDialog.setFilterNames(filterNames);
            fileDialog.setFilterExtensions(filterExtensions);

            fileDialog.setFilterPath(System.getProperty("user.dir"));
            fileDialog.setText("Open");

            String fileName = fileDialog.open();
            if (fileName != null) {

                Path filePath = Paths.get(fileName);

                CsvReader reader = CsvUtil.getReader();

                CsvData data = reader.read(filePath, CharsetUtil.CHARSET_GBK);

                List<CsvRow> csvrows = data.getRows();

                rows = new ArrayList<>();

                List<CsvRow> invalidRows = new ArrayList<>();

                for (CsvRow csvRow : csvrows) {
                    List<String> rowValues = csvRow.getRawList();

                    for (int i = 0; i < rowValues.size(); i++) {
                        // Without a range, as for "true" and "false", cells are kept as typed.
                        // Otherwise every cell must parse as a number. Cells inside the range are
                        // kept as typed. Only out-of-range cells go through standardString, and
                        // their row is reported by its line in the file.
                        if (paramBean.getValue().getMin() == null && paramBean.getValue().getMax() == null) {
                            continue;
                        }
                        BigDecimal v = new BigDecimal(rowValues.get(i));
                        if (paramBean.getValue().getMin() == null || v.compareTo(paramBean.getValue().getMin()) >= 0) {
                            if (paramBean.getValue().getMax() == null || v.compareTo(paramBean.getValue().getMax()) <= 0) {
                                continue;
                            }
                        }

                        // A row with several clamped cells is listed only once in the warning.
                        if (!invalidRows.contains(csvRow)) {
                            invalidRows.add(csvRow);
                        }

                        rowValues.set(i, standardString(rowValues.get(i), paramBean));
                    }

                    rows.add(rowValues);
                }

                if (invalidRows.size() > 0) {
                    List<Long> invalidIndex = new ArrayList<>();
                    for (int i = 0; i < invalidRows.size(); i++) {
                        // Reports the line each row had in the CSV file, not its index in rows.
                        invalidIndex.add(invalidRows.get(i).getOriginalLineNumber());
                    }

                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warning", "Fix Values Out of Range : row " + invalidIndex);
                }

                page = 0;
                updateTable();
                updatePageButton();

                ConsoleLogger.print("Load data from " + fileName + " success.");
                saveTableData();
            }
        }

        private void exportMatrix() {
            // okPressed saves pending edits, runs the curve callback and closes the dialog before
            // the save location is chosen. The file gets rows as displayed, so a transposed table
            // is exported transposed. With this dialog closed no shell is active yet, so the save
            // dialog belongs to the parent.
            this.okPressed();

            Shell shell = getParentShell();
            FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
            String[] filterNames = { "TuningTool Matrix Data(*.csv)", "All Files(*.*)" };
            String[] filterExtensions = { "*.csv", "*.*" };

            fileDialog.setFilterNames(filterNames);
            fileDialog.setFilterExtensions(filterExtensions);

            // 获得程序当前工作路径
            fileDialog.setFilterPath(System.getProperty("user.dir"));
            // The suggested name joins category, key and the current epoch milliseconds, so
            // repeated exports get different names.
            fileDialog.setFileName(paramBean.getCategory() + "_" + paramBean.getKey() + "_" + System.currentTimeMillis() + ".csv");
            fileDialog.setText("Save");

            String fileName = fileDialog.open();
            if (fileName != null) {
                CsvWriter writer = CsvUtil.getWriter(fileName, CharsetUtil.CHARSET_GBK);

                for (int row = 0; row < rows.size(); row++) {
                    List<String> rowValues = rows.get(row);

                    writer.writeLine(rowValues.toArray(new String[rowValues.size()]));
                }

                writer.close();

                ConsoleLogger.print("Save data to " + fileName + " success.");
            }
        }

        protected void createButtonsForButtonBar(Composite parent) {

            ((GridLayout) parent.getLayout()).numColumns++;
            pageUpBtn = new Button(parent, SWT.NONE);
            pageUpBtn.setText("<");
            setButtonLayoutData(pageUpBtn);
            pageUpBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // updateData must run before page changes, because it uses page to place the
                    // visible cells back into rows.
                    updateData();

                    page--;

                    updateTable();
                    updatePageButton();
                }
            });

            ((GridLayout) parent.getLayout()).numColumns++;
            pageText = new Text(parent, SWT.CENTER);
            pageText.setEnabled(false);

            GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
            // The page text is at least 61 dialog units wide, or wider if its own preferred size
            // is larger.
            int widthHint = convertHorizontalDLUsToPixels(61);
            Point minSize = pageText.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            data.widthHint = Math.max(widthHint, minSize.x);
            pageText.setLayoutData(data);

            ((GridLayout) parent.getLayout()).numColumns++;
            pageDownBtn = new Button(parent, SWT.NONE);
            pageDownBtn.setText(">");
            setButtonLayoutData(pageDownBtn);
            pageDownBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {

                    updateData();

                    page++;
                    updateTable();
                    updatePageButton();
                }
            });

            // Runs once "<", ">" and the page text all exist, because updatePageButton uses all
            // three.
            updatePageButton();

            ((GridLayout) parent.getLayout()).numColumns++;
            Button importButton = new Button(parent, SWT.NONE);
            importButton.setText("Import");
            importButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    importMatrix();
                }
            });
            setButtonLayoutData(importButton);

            ((GridLayout) parent.getLayout()).numColumns++;
            Button exportButton = new Button(parent, SWT.NONE);
            exportButton.setText("Export");
            exportButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    exportMatrix();
                }
            });
            setButtonLayoutData(exportButton);

            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
        }

        protected void okPressed() {

            if (isDirty) {
                updateData();
                saveTableData();
                isDirty = false;
            }

            if (paramBean.getValue().getRelateCurve() != null) {
                CallbackManager.getInstance();
                CallbackManager.processCallback(currentModuleBean, paramBean.getCategory(), paramBean.getValue().getRelateCurve());

                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
            }

            super.okPressed();
        }

        void saveTableData() {
            // Writes rows back into the bean's JSONArray in place, by row and column. The type of
            // each value depends on decimals or on the element already stored there. oldParamBean
            // is cloned before the writes and newParamBean after, and both are sent with the
            // event.
            ParamBean.ValueBean valueBean = this.paramBean.getValue();
            ParamBean oldParamBean = this.paramBean.clone();

            JSONArray jsonArray = (JSONArray) valueBean.getValue();

            assert (jsonArray != null);

            // the displayed rows stay as they are; only the saved copy is transposed back
            List<List<String>> saveRows = rows;
            if (isTransed) {
                saveRows = transMatrix(rows);
            }

            // The JSONArray needs a row for each saved row, and each row needs a slot for each
            // column.
            for (int row = 0; row < saveRows.size(); row++) {
                List<String> rowValues = saveRows.get(row);
                Object rowObject = jsonArray.get(row);
                for (int col = 0; col < rowValues.size(); col++) {
                    String value = rowValues.get(col);
                    Object colObject = null;

                    // A nested row is written cell by cell. Otherwise the value is a flat array,
                    // so only row 0 is written and the column indexes the array itself.
                    if (rowObject instanceof JSONArray) {
                        JSONArray rowJsonArray = (JSONArray) rowObject;
                        colObject = rowJsonArray.get(col);
                        if (valueBean.getDecimals() != null) {
                            // With decimals set the string is stored as a BigDecimal, so "3.7" is
                            // stored as 3.7. Otherwise the element keeps the Integer or Boolean
                            // type it already had.
                            rowJsonArray.set(col, new BigDecimal(value));
                        } else if (colObject instanceof Integer) {
                            rowJsonArray.set(col, Integer.valueOf(value));
                        } else {
                            assert (false);
                        }
                    } else {
                        assert (row == 0);
                        colObject = jsonArray.get(col);
                        if (valueBean.getDecimals() != null) {
                            jsonArray.set(col, new BigDecimal(value));
                        } else if (colObject instanceof Integer) {
                            jsonArray.set(col, Integer.valueOf(value));
                        } else if (colObject instanceof Boolean) {
                            jsonArray.set(col, Boolean.valueOf(value));
                        } else {
                            assert (false);
                        }
                    }
                }
            }

            ParamBean newParamBean = this.paramBean.clone();
            EventManager.getInstance().notifyEvent("EVENT_PARAM_VALUE_CHANGED", oldParamBean, newParamBean);
        }

        void updateData() {
            // Copies the text of each visible cell into rows at column page*count+col, so on page
            // 1 the table's column 0 goes to column 20. It must run while the table still shows
            // the page that page points to.
            int rowCount = table.getItemCount();

            int colCount = table.getColumnCount();

            for (int row = 0; row < rowCount; row++) {
                TableItem item = table.getItem(row);

                for (int col = 0; col < colCount; col++) {
                    this.rows.get(row).set(page * count + col, item.getText(col));
                }
            }
        }
    }

    void show(ParamBean paramBean, ModuleBean currentModuleBean) {

        Shell shell = Display.getCurrent().getActiveShell();

        this.paramBean = paramBean;
        TableViewerDialog dialog = new TableViewerDialog(shell);
        dialog.setParamBean(paramBean);
        dialog.setCurrentModuleBean(currentModuleBean);
        dialog.open();
    }

}
