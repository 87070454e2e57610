/*
 * Lets the user load an image and draw up to roiNums rectangular regions on it, with undo, redo
 * and a way to change the limit. A press records the start point, each drag step updates the size
 * of the region in progress and redraws, and the release stores the region in roiInfos. The paint
 * listener stretches the image over the canvas and scales every stored region back to canvas
 * pixels. Undo and redo move regions between roiInfos and undoList. Modify resets all regions, so
 * the static fields act as one shared drawing state for every listener.
 */
package com.zalrato.isp.tuning.core.test;

import java.io.File;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RoiTest {
    /**
     * Regions are stored in a fixed spaceWidth x spaceHeight (1920 x 1080) space, whatever the image size. They are
     * scaled to canvas pixels only when painting.
     */
    static Image image;
    static Cursor crosshairCursor = new Cursor(null, SWT.CURSOR_CROSS); // 鼠标样式为十字型
    static Cursor handCursor = new Cursor(null, SWT.CURSOR_HAND);  // 鼠标样式为手型
    /**
     * Start corner of the region in progress, in space coordinates.
     */
    private static int startX = 0;
    private static int startY = 0;
    private static int endX = 0;
    private static int endY = 0;
    /**
     * Signed size of the region in progress, in space coordinates; it is negative when the drag
     * goes left or up.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * True only between a press that started a region and its release.
     */
    static boolean mouseDown = false;
    static int spaceWidth = 1920;
    static int spaceHeight = 1080;
    /**
     * Maximum number of stored regions; Modify changes it within 5 to 15.
     */
    static int roiNums = 10;
    /**
     * One stored region: start corner and signed size, all in space coordinates.
     */
    static class RoiInfo {
        int x;
        int y;
        int w;
        int h;
        public RoiInfo(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
        
    }
    /**
     * Drawn regions in the order they were made; undo takes from the end.
     */
    static LinkedList<RoiInfo> roiInfos = new LinkedList<>();
    /**
     * Regions removed by undo, most recent last, so redo restores them in reverse order of undo.
     */
    static LinkedList<RoiInfo> undoList = new LinkedList<>();
    static LinkedList<RoiInfo> redoList = new LinkedList<>();

    public static void main(String[] args) {
        Display display = Display.getDefault();
        Shell shell = new Shell(display, SWT.CLOSE|SWT.MIN|SWT.MAX|SWT.RESIZE);
        shell.setSize(500, 400);
        shell.setLayout(new GridLayout());

        ToolBar toolBar = new ToolBar(shell, SWT.NONE);
        ToolItem selectBtn = new ToolItem(toolBar, SWT.PUSH);
        ToolItem undoBtn = new ToolItem(toolBar, SWT.PUSH);
        ToolItem redoBtn = new ToolItem(toolBar, SWT.PUSH);
        ToolItem modifyBtn = new ToolItem(toolBar, SWT.PUSH);
        
        undoBtn.setText("Undo");
        undoBtn.setEnabled(false);
        redoBtn.setText("Redo");
        redoBtn.setEnabled(false);
        modifyBtn.setText("Modify");
        modifyBtn.setEnabled(true);
        
        Canvas cvs = new Canvas(shell, SWT.DOUBLE_BUFFERED | SWT.BORDER);
        cvs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        cvs.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                // Nothing is drawn until an image is loaded.
                if(image!=null) {
                    event.gc.fillRectangle(0,0,cvs.getClientArea().width,cvs.getClientArea().height);
                    event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    // The image is stretched to fill the client area, so its aspect ratio follows
                    // the window.
                    event.gc.drawImage(image, 0, 0, image.getBounds().width,image.getBounds().height, 0, 0,
                            cvs.getClientArea().width,cvs.getClientArea().height);
                    // Multiplies before dividing so integer division keeps precision: on a 960
                    // pixel wide canvas, startX 960 becomes 960 * 960 / 1920 = 480.
                    event.gc.drawRectangle(startX*cvs.getClientArea().width / spaceWidth, startY*cvs.getClientArea().height / spaceHeight, offsetX*cvs.getClientArea().width / spaceWidth, offsetY*cvs.getClientArea().height / spaceHeight);
                    for(RoiInfo roiInfo:roiInfos) {
                        event.gc.drawRectangle(roiInfo.x*cvs.getClientArea().width / spaceWidth, roiInfo.y*cvs.getClientArea().height / spaceHeight, roiInfo.w*cvs.getClientArea().width / spaceWidth, roiInfo.h*cvs.getClientArea().height / spaceHeight);
                    }
                }
            }
        });
        
        
        selectBtn.setText("File");
        selectBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                String [] extensions={".jpg",".bmp",".*"};
                fileDialog.setFilterNames(extensions);
                fileDialog.open();
                // A cancelled dialog gives no file name, and the current image stays.
                if (fileDialog.getFileName() == null || fileDialog.getFileName().equals("")) {
                    return;
                }
                String imagePath = new File(fileDialog.getFilterPath(), fileDialog.getFileName()).getPath();
                try {
                    image = new Image(Display.getDefault(), imagePath);
                } catch (SWTException ex) {
                    // Not a readable image: say so and keep the one shown.
                    MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "warning", imagePath + ": " + ex.getMessage());
                    return;
                }
                if(image != null) {
                    // The crosshair cursor signals that drawing is now possible.
                    cvs.setCursor(crosshairCursor);
                    cvs.redraw();
                }
            }
        });
        
        undoBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // After mouseUp, the in-progress fields still describe the last stored region, so
                // they are cleared here or the undone region would still be painted.
                startX = 0;
                startY = 0;
                offsetX = 0;
                offsetY = 0;
                redoBtn.setEnabled(true);
                if(roiInfos.size() > 0) {
                    // Example: with regions A, B and C, two undos leave roiInfos [A] and undoList
                    // [C, B]; the next redo brings back B first.
                    undoList.add(roiInfos.removeLast());
                    if(roiInfos.size() <=0 ) {
                        undoBtn.setEnabled(false);
                    }
                }
                cvs.redraw();
            }
        });
        redoBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Clears the in-progress rectangle for the same reason as undo, so only stored
                // regions are painted.
                startX = 0;
                startY = 0;
                offsetX = 0;
                offsetY = 0;
                undoBtn.setEnabled(true);
                if(undoList.size() > 0) {
                    roiInfos.add(undoList.removeLast());
                    if(undoList.size() <= 0) {
                        redoBtn.setEnabled(false);
                    }
                }
                cvs.redraw();
            }
        });
        
        
        cvs.addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }
            @Override
            public void mouseUp(MouseEvent e) {
                // Only a press that started a region stores one.
                if(!mouseDown) {
                    return;
                }
                mouseDown=false;
                // A click without a drag stores a region of zero size.
                roiInfos.add(new RoiInfo(startX, startY, offsetX, offsetY));
                undoBtn.setEnabled(true);
            }
            @Override
            public void mouseDown(MouseEvent e) {
                // No region before an image is loaded. Refuses to start a new region once roiNums
                // regions exist.
                if(image == null) {
                    return;
                }
                if(roiInfos.size() >= roiNums) {
                    MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "warning", "You have added "+roiNums + " regions of image");
                    return;
                }
                mouseDown=true;
                // Converts canvas pixels to the fixed space: on a 480 pixel wide canvas, a click
                // at x = 240 gives 240 * 1920 / 480 = 960.
                startX = e.x*spaceWidth / cvs.getClientArea().width ;
                startY = e.y*spaceHeight / cvs.getClientArea().height;
                // A new region starts with no size, so a click without a drag keeps none of the last one.
                offsetX = 0;
                offsetY = 0;
            }
        });
        
        cvs.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                if(mouseDown) {
                    // Pointer positions outside the client area are clamped to its edge, so a
                    // region never reaches past the image.
                    if(e.x >= cvs.getClientArea().x + cvs.getClientArea().width)
                        e.x  = cvs.getClientArea().x + cvs.getClientArea().width;
                    else if(e.x <= cvs.getClientArea().x)
                        e.x = cvs.getClientArea().x;
                    if(e.y >= cvs.getClientArea().y + cvs.getClientArea().height)
                            e.y  = cvs.getClientArea().y + cvs.getClientArea().height;
                    else if(e.y <= cvs.getClientArea().y)
                            e.y = cvs.getClientArea().y;
                    // Example: start 960, pointer at x = 120 on a 480 pixel canvas gives 480 - 960
                    // = -480, a region running left of the start.
                    offsetX=e.x*spaceWidth / cvs.getClientArea().width - startX;
                    offsetY=e.y*spaceHeight / cvs.getClientArea().height - startY;
                    cvs.redraw();
               }
            }
        });
        
        modifyBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               // The dialog starts with the current limit, and MyValidator rejects text that is
               // not an integer from 5 to 15.
               InputDialog inputDialog= new InputDialog(Display.getCurrent().getActiveShell(), "Modify Roi Nums", "Please input new Rois nums", String.valueOf(roiNums),new MyValidator());
               inputDialog.open();
               // A null value means the dialog was cancelled, and nothing changes.
               if(inputDialog.getValue()!=null) {
                   // parseInt cannot fail here, because the validator accepted the text.
                   roiNums =  Integer.parseInt(inputDialog.getValue());
                   undoBtn.setEnabled(false);
                   redoBtn.setEnabled(false);
                   // Changing the limit discards all regions and the undo history, even when the
                   // limit grows.
                   roiInfos.clear();
                   redoList.clear();
                   undoList.clear();
                   startX = 0;
                   startY = 0;
                   offsetX = 0;
                   offsetY = 0;
                   cvs.redraw();
               }
            }
        });
        // Frees the crosshair cursor when the window closes.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if(!crosshairCursor.isDisposed()) {
                    crosshairCursor.dispose();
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
