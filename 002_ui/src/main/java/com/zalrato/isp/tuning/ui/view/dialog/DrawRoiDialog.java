/*
 * Lets the user drag rectangular regions over a preview image, list them in a table, edit each
 * region's weight and save the regions back into a parameter. The constructor loads the
 * parameter's JSON rows into an in-memory list, which the paint code, the mouse listeners, the
 * table and the OK handler all read and change. Region coordinates are kept in the image's own
 * pixel space, whose size comes from PreviewDialog, and are scaled to the canvas only when mouse
 * positions are converted or regions are painted. Adding or deleting a region rebuilds the table
 * through updateTable, and okPressed writes the list back only if the weights sum to no more than
 * 1.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import cn.hutool.json.JSONArray;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.manager.EventManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DrawRoiDialog extends TitleAreaDialog {

    private ModuleBean currentModuleBean;
    private ParamBean paramBean;
    private Table table;
    private List<Composite> buttonPanes = new ArrayList<>();
    private Canvas canvas;
    private Image image;

    /**
     * Created on the default display and set on the canvas only when an image is present.
     */
    private Cursor crosshairCursor = new Cursor(null, SWT.CURSOR_CROSS);
    /**
     * Origin of the drag in image pixels, set when the mouse is pressed on the canvas.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Extent of the drag in image pixels, measured from the origin; negative when the pointer
     * moves left of or above the origin.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Shared by the mouse, move and paint listeners: true from press to release, and only then
     * does a move update the extent and a paint draw the rectangle in progress.
     */
    boolean mouseDown = false;
    /**
     * Upper limit on the number of regions; once the list holds this many, a press on the canvas
     * warns instead of starting a drag.
     */
    int roiNums = 25;


    /**
     * Accepts an optional minus sign, digits and an optional fraction, so "0.5" and "-2" pass
     * while ".5", "1e3" and "" fail; the input must not be null.
     */
    private boolean inputCheck(String input) {
        return input.matches("-?\\d+(\\.\\d+)?");
    }

    private String standardString(String str) {
        // Rounding mode 1 truncates toward zero at three decimals, so "0.12345" becomes "0.123"
        // and "1" becomes "1.000"; callers validate with inputCheck first because BigDecimal
        // throws NumberFormatException on text it cannot parse.
        BigDecimal value = new BigDecimal(str).setScale(3, 1);
        return value.toString();
    }

    /**
     * One region: top-left corner and size in image pixels plus its weight, matching one
     * five-element JSON row.
     */
    private class RoiInfo {
        int x;
        int y;
        int w;
        int h;
        float weight;

        public RoiInfo(int x, int y, int w, int h, float weight) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.weight = weight;
        }
    }

    /**
     * Order matters: entry i is table row i and is labelled i + 1 on the canvas, and the table's
     * row index is used directly to edit or delete the entry.
     */
    LinkedList<RoiInfo> roiInfos = new LinkedList<>();

    public DrawRoiDialog(Shell parentShell, ModuleBean currentModuleBean, ParamBean paramBean, Image image) {
        super(parentShell);
        this.currentModuleBean = currentModuleBean;
        this.paramBean = paramBean;
        this.image =  image;
        // Expects the parameter's value to be a JSONArray of rows ordered x, y, width, height,
        // weight; a value of any other type fails the cast with ClassCastException.
        JSONArray roiInfosArray = (JSONArray) paramBean.getValue().getValue();
        for (int row = 0; row < roiInfosArray.size(); row++) {
            JSONArray rowObject = (JSONArray) roiInfosArray.get(row);
            RoiInfo roiInfo = new RoiInfo(rowObject.getInt(0), rowObject.getInt(1),
                    rowObject.getInt(2), rowObject.getInt(3), rowObject.getFloat(4));
            roiInfos.add(roiInfo);
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select Rois");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Select Rois");

        Composite container = new Composite(parent, 16);
        // Four equal columns: the canvas spans three of them and the table takes the fourth.
        GridLayout layout = new GridLayout(4, true);
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        canvas = new Canvas(container, SWT.DOUBLE_BUFFERED | SWT.BORDER);
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true, 3, 1));
        // All stored coordinates refer to this image size; painting multiplies by client size over
        // it and mouse handling does the reverse.
        int imageWidth = PreviewDialog.getWidth();
        int imageHeight = PreviewDialog.getHeight();

        table = new Table(container, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true, 1, 1));

        TableColumn columnNumber = new TableColumn(table, SWT.CENTER);
        columnNumber.setText("Num");

        TableColumn columnXPos = new TableColumn(table, SWT.CENTER);
        columnXPos.setText("X");

        TableColumn columnYPos = new TableColumn(table, SWT.CENTER);
        columnYPos.setText("Y");

        TableColumn columnWidth = new TableColumn(table, SWT.CENTER);
        columnWidth.setText("Width");

        TableColumn columnHeight = new TableColumn(table, SWT.CENTER);
        columnHeight.setText("Height");

        TableColumn columnWeight = new TableColumn(table, SWT.CENTER);
        columnWeight.setText("Weight");

        TableColumn columnOperation = new TableColumn(table, SWT.CENTER);
        columnOperation.setText("Operation");

        // Splits the table's client width equally among the seven columns on every resize, e.g.
        // 700 pixels gives 100 each; integer division drops any remainder.
        table.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                int tableWidth = table.getClientArea().width;
                for (TableColumn tableColumn : table.getColumns()) {
                    tableColumn.setWidth(tableWidth / table.getColumnCount());
                }
            }
        });

        final TableEditor editEditor = new TableEditor(table);
        // edit on double click
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // get the table item that is selected
                int selectIndex = table.getSelectionIndex();
                if (selectIndex < 0) return;
                final TableItem item = table.getItem(selectIndex);

                // get the column that is selected
                final Point point = new Point(e.x, e.y);
                // Stays 0 when the click falls outside every cell, so such a click is rejected by
                // the column check below.
                int clickedCell = 0;
                for (int i = 0; i < table.getColumnCount(); i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(point)) {
                        clickedCell = i;
                        break;
                    }
                }
                // only the weight column is editable
                if (clickedCell != 5) {
                    return;
                }
                final int selectCol = clickedCell;

                // Kept so that invalid input can be restored before the editor is thrown away.
                final String weightString = item.getText(selectCol);
                {
                    // Only one editor exists at a time; a Text left from an earlier double-click
                    // is disposed before a new one is made.
                    Control oldEditor = editEditor.getEditor();
                    if (oldEditor != null) oldEditor.dispose();
                }

                final Text text = new Text(table, SWT.NONE);
                text.setText(weightString);
                editEditor.grabHorizontal = true;
                editEditor.minimumHeight = text.getSize().y;
                editEditor.minimumWidth = text.getSize().x;
                text.selectAll();
                text.setFocus();
                // Return reaches the key listener below instead of pressing the dialog's OK button
                text.addTraverseListener(t -> t.doit &= t.detail != SWT.TRAVERSE_RETURN);
                text.addFocusListener(new FocusAdapter() {

                    @Override
                    public void focusLost(FocusEvent e) {
                        // Losing focus commits the edit: invalid text discards the editor with the
                        // weight unchanged, while valid text is truncated to three decimals and
                        // written both to the region at the row index captured on double-click and
                        // to the cell.
                        String newValue = text.getText();
                        if (!inputCheck(newValue)) {
                            text.setText(weightString);
                            text.dispose();
                            return;
                        }
                        newValue = standardString(newValue);
                        roiInfos.get(selectIndex).weight = Float.parseFloat(newValue);
                        item.setText(selectCol, newValue);
                        text.dispose();
                    }
                });

                text.addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Enter or Tab commits the same way as losing focus, and Escape discards
                        // the editor without touching the weight.
                        if (e.character == SWT.CR || e.character == SWT.TAB) {
                            String newValue = text.getText();
                            if (!inputCheck(newValue)) {
                                text.setText(weightString);
                                text.dispose();
                                return;
                            }
                            newValue = standardString(newValue);
                            item.setText(selectCol, newValue);
                            roiInfos.get(selectIndex).weight = Float.parseFloat(newValue);
                            text.dispose();
                        }
                        if (e.character == SWT.ESC) {
                            text.dispose();
                        }
                    }
                });

                // Places the Text over the weight cell of the clicked row.
                editEditor.setEditor(text, item, selectCol);
            }

        });


        // Without an image the canvas keeps its default cursor, and the paint and mouse handlers
        // below do nothing.
        if (image != null) {
            canvas.setCursor(crosshairCursor);
            canvas.redraw();
        }

        // Fills the table with the regions loaded in the constructor.
        updateTable();

        this.canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                 if (image != null) {
                     // A new font is made on each paint and disposed at its end.
                     Font font = new Font(Display.getCurrent(), "Courier New", 15, SWT.BOLD);
                    event.gc.setFont(font);
                    event.gc.setLineWidth(3);
                    event.gc.fillRectangle(0, 0, canvas.getClientArea().width,
                             canvas.getClientArea().height);
                    event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    // Stretches the whole image over the client area, so the horizontal and
                    // vertical scale factors can differ.
                    event.gc.drawImage(image, 0, 0, image.getBounds().width,
                            image.getBounds().height, 0, 0, canvas.getClientArea().width,
                           canvas.getClientArea().height);

                    // The rectangle being dragged is labelled with the number it will get once
                    // added, e.g. "4" when three regions exist.
                    if (mouseDown) {
                        event.gc.drawString(String.valueOf(roiInfos.size() + 1), startX * canvas.getClientArea().width / imageWidth,
                                startY * canvas.getClientArea().height / imageHeight);
                        event.gc.drawRectangle(startX * canvas.getClientArea().width / imageWidth,
                                startY * canvas.getClientArea().height / imageHeight,
                                offsetX * canvas.getClientArea().width / imageWidth,
                                offsetY * canvas.getClientArea().height / imageHeight);
                    }

                    int num = 0;
                    for (RoiInfo roiInfo : roiInfos) {
                        // Image to canvas conversion: with an image width of 1920 and a canvas
                        // width of 960, x = 400 is drawn at 200.
                        event.gc.drawRectangle(roiInfo.x * canvas.getClientArea().width / imageWidth,
                                roiInfo.y * canvas.getClientArea().height / imageHeight,
                                roiInfo.w * canvas.getClientArea().width / imageWidth,
                                roiInfo.h * canvas.getClientArea().height / imageHeight);
                        event.gc.drawString(String.valueOf(++num), roiInfo.x * canvas.getClientArea().width / imageWidth,
                                roiInfo.y * canvas.getClientArea().height / imageHeight);
                    }
                    font.dispose();
                }
            }
        });

        canvas.addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }

            @Override
            public void mouseUp(MouseEvent e) {
                if (image != null) {
                    mouseDown = false;
                    // Drags of 20 image pixels or less on either axis, which includes every drag
                    // left or up because the extent is then negative, are dropped; the flag is
                    // cleared first so the preview rectangle disappears on the next paint.
                    if(offsetX <= 20 || offsetY <= 20) {
                        return;
                    }
                    // A newly drawn region gets weight 1.
                    roiInfos.add(new RoiInfo(startX, startY,
                            offsetX, offsetY, (float) 1));
                    updateTable();
                }
            }

            @Override
            public void mouseDown(MouseEvent e) {
                if (image != null) {
                    // At the limit a warning is shown and no drag starts, so the flag stays false.
                    if (roiInfos.size() >= roiNums) {
                        MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "warning", "You have added " + roiNums + " regions of image");
                        return;
                    }
                    mouseDown = true;
                    // Canvas to image conversion: with a canvas width of 960 and an image width of
                    // 1920, e.x = 100 gives startX = 200.
                    startX = e.x  * imageWidth / canvas.getClientArea().width;
                    startY = e.y * imageHeight / canvas.getClientArea().height;
                    offsetX = 0;
                    offsetY = 0;
                }
            }
        });


        canvas.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                if (mouseDown) {
                    // Clamps the pointer to the client area so a region cannot reach past the edge
                    // of the image.
                    if (e.x >= (canvas.getClientArea().x + canvas.getClientArea().width)) {
                        e.x = canvas.getClientArea().x + canvas.getClientArea().width;
                    } else if (e.x <= canvas.getClientArea().x) {
                        e.x = canvas.getClientArea().x;
                    }
                    if (e.y >= (canvas.getClientArea().y + canvas.getClientArea().height)) {
                        e.y = canvas.getClientArea().y + canvas.getClientArea().height;
                    } else  if (e.y <= canvas.getClientArea().y) {
                        e.y = canvas.getClientArea().y;
                    }

                    // Extent is the converted pointer minus the origin, e.g. origin 200 and
                    // pointer 150 on a half-size canvas give 300 - 200 = 100.
                    offsetX = e.x * imageWidth / canvas.getClientArea().width - startX;
                    offsetY = e.y * imageHeight / canvas.getClientArea().height - startY;
                    canvas.redraw();
                }

            }
        });

        return container;
    }

    /**
     * Nothing to rebuild when called before createDialogArea has made the table.
     */
    private void updateTable() {
        if (table == null) {
            return;
        }
        // Rebuilds every row from the list, so numbers are recomputed and rows renumber after a
        // delete.
        table.removeAll();
        //删除所有按钮
        for (Composite buttonpane : buttonPanes) {
            buttonpane.dispose();
        }

        // Emptied after disposal so the list holds only the panes of the rows built below.
        buttonPanes.clear();

        for (int i = 0; i < roiInfos.size(); i++) {
            TableItem item = new TableItem(table, SWT.CENTER);
            item.setText(0, String.valueOf(i + 1));
            // Grey background marks the number column.
            item.setBackground(0, new Color(item.getDisplay(), 200, 200, 200));
            item.setText(1, String.valueOf(roiInfos.get(i).x));
            item.setText(2, String.valueOf(roiInfos.get(i).y));
            item.setText(3, String.valueOf(roiInfos.get(i).w));
            item.setText(4, String.valueOf(roiInfos.get(i).h));
            item.setText(5, String.valueOf(roiInfos.get(i).weight));

            // Each row gets its own TableEditor hosting a pane with a Del button in column 6.
            final TableEditor editor = new TableEditor(table);
            editor.grabHorizontal = true;
            editor.grabVertical = true;

            //新建按钮布局
            Composite buttonPane = new Composite(table, SWT.NONE);
            buttonPane.setLayout(new FillLayout());
            //删除按钮
            Button deleteBtn = new Button(buttonPane, SWT.NONE);
            deleteBtn.setText("Del");
            deleteBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Selecting this row first makes the selection index equal to the row's
                    // current position, which is also its index in the region list.
                    table.setSelection(item);
                    roiInfos.remove(table.getSelectionIndex());
                    updateTable();
                    // 通知画布重画
                    canvas.redraw();
                }
            });
            // Tracked so the next rebuild can dispose this pane.
            buttonPanes.add(buttonPane);

            editor.setEditor(buttonPane, item, 6);
            editor.layout();
        }
    }

    @Override
    protected void okPressed() {
        // Running total of the weights, each truncated to three decimals before it is added.
        BigDecimal allWeight = new BigDecimal(0).setScale(3, 1);
        JSONArray roiInfosArray = new JSONArray();
        for (int i = 0; i < roiInfos.size(); i++) {
            RoiInfo roiInfo = roiInfos.get(i);
            JSONArray rowArray = new JSONArray();
            rowArray.add(roiInfo.x);
            rowArray.add(roiInfo.y);
            rowArray.add(roiInfo.w);
            rowArray.add(roiInfo.h);
            rowArray.add(roiInfo.weight);
            allWeight = allWeight.add(new BigDecimal(roiInfo.weight).setScale(3, 1));
            roiInfosArray.add(rowArray);
        }
        // compareTo returns 1 only when the total is strictly above 1.000, so any sum of 1 or less
        // passes; two new regions at weight 1 give 2.000, and the return keeps the dialog open
        // with the parameter unchanged.
        if (allWeight.compareTo(new BigDecimal(1).setScale(3, 1)) == 1) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "warning", "The sum of all ROIs Weight must be equal to 1 !");
            return;
        } else {
            //TODO  关联参数处理，目前只处理了关联一个参数
            paramBean.getValue().setCurrentValue(roiInfosArray);
            // When the parameter names a related one, that parameter receives the region count,
            // e.g. 3, and a UI refresh event is broadcast.
            if(paramBean.getValue().getRelateLabel() != null) {
                ParamBean numBean = this.currentModuleBean.findParamBeanByKey(paramBean.getValue().getRelateLabel());
                assert (numBean != null);
                numBean.getValue().setCurrentValue(roiInfos.size());
                EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
            }
            // Closes the dialog only after the parameter values have been stored.
            super.okPressed();
        }
    }

    @Override
    protected Point getInitialSize() {
        // Fixed initial size of 1500 by 800 pixels.
        return new Point(1500, 800);
    }
}
