/*
 * Shows a chosen file as a 1920x1080 picture in a pop-up window whose view can be dragged and
 * zoomed. execute builds a shell with a toolbar and canvas, registers the mouse and toolbar
 * listeners, asks for a file and reads all of its bytes. A background thread then repeatedly
 * converts those bytes to RGB and posts each frame to the UI thread, which draws it scaled and
 * shifted. The fields rate, dx and dy are shared: listeners change them on the UI thread and each
 * posted draw reads them.
 */
package com.zalrato.isp.tuning.ui.handler;

import com.zalrato.isp.tuning.core.util.ImageFormatConverter;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TcpPreviewHandler extends AbstractHandler {

    /**
     * Kept between 0.1 and 2.0 by the zoom buttons; it scales both the drawn size and how far a
     * drag moves the picture.
     */
    private double rate = 1.0;  //zoom rate

    /**
     * Recorded on mouse down and read on the matching mouse up to measure the drag.
     */
    private int startX = 0;    //mouse down window X position
    private int startY = 0;    //mouse down window Y position

    private int endX = 0;      //mouse up window X position
    private int endY = 0;      //mouse up window Y position

    /**
     * Only meaningful inside mouseUp; reset to zero once it has been added to the pan.
     */
    private int offsetX = 0;   //horizontal move offset
    private int offsetY = 0;   //vertical move offset

    /**
     * Accumulated pan, used as the top-left corner where the picture is drawn; restore sets it
     * back to 0.
     */
    private int dx = 0;        //real horizontal move offset
    private int dy = 0;        //real vertical move offset

    public Object execute(ExecutionEvent event) throws ExecutionException {

        Display display = Display.getDefault();

        Shell shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        shell.setText("ImageReader");
        shell.setSize(640, 400);
        GridLayout layout = new GridLayout(1, false);
        shell.setLayout(layout);

        ToolBar toolBar = new ToolBar(shell, SWT.NONE);
        toolBar.setBounds(0, 0, 640, 40);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        ToolItem restoreBtn = new ToolItem(toolBar, SWT.PUSH);
        restoreBtn.setImage(ImageRegistry.getImage(ImageRegistry.RESET));

        ToolItem zoomInBtn = new ToolItem(toolBar, SWT.PUSH);
        zoomInBtn.setImage(ImageRegistry.getImage(ImageRegistry.ZOOM_IN));

        ToolItem zoomOutBtn = new ToolItem(toolBar, SWT.PUSH);
        zoomOutBtn.setImage(ImageRegistry.getImage(ImageRegistry.ZOOM_OUT));

        Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        canvas.setBounds(0, 40, 640, 360);
        GridData canvasData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        canvasData.grabExcessVerticalSpace = true;
        canvas.setLayoutData(canvasData);

        shell.open();

        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                endX = e.x;
                endY = e.y;
                offsetX = endX - startX;
                offsetY = endY - startY;

                // The drag distance is scaled by the zoom and truncated, e.g. a 50 px drag at rate
                // 1.5 adds 75, and a 5 px drag at rate 0.3 adds only 1.
                dx = dx + (int) (offsetX * rate);
                dy = dy + (int) (offsetY * rate);

                // The picture itself is drawn by the update loop below, so the new pan shows on
                // its next pass.
                canvas.redraw();

                offsetX = 0;
                offsetY = 0;
            }

            @Override
            public void mouseDown(MouseEvent e) {
                startX = e.x;
                startY = e.y;
            }
        });

        shell.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {

            }

            @Override
            public void controlResized(ControlEvent e) {
                canvas.redraw();
            }
        });

        restoreBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Resets pan and zoom and re-enables both zoom buttons, which the limits below may
                // have disabled.
                dx = 0;
                dy = 0;
                rate = 1.0;
                zoomInBtn.setEnabled(true);
                zoomOutBtn.setEnabled(true);
                canvas.redraw();
            }
        });

        zoomInBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                zoomOutBtn.setEnabled(true);
                // Steps by 0.1; a step past 2 is clamped to 2.0 and disables zoom in until zoom
                // out or restore enables it again.
                rate = rate + 0.1;
                if (rate > 2) {
                    rate = 2.0;
                    zoomInBtn.setEnabled(false);
                }
                canvas.redraw();
            }
        });

        zoomOutBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                zoomInBtn.setEnabled(true);
                // Same stepping downward, with a floor of 0.1 that disables zoom out.
                rate = rate - 0.1;
                if (rate < 0.1) {
                    rate = 0.1;
                    zoomOutBtn.setEnabled(false);
                }
                canvas.redraw();
            }
        });

        // Listeners are already in place, so the window is live while this dialog is open; "*.*"
        // lists every file, starting in the working directory.
        FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
        fileDialog.setFilterNames(new String[] { "image" });
        fileDialog.setFilterExtensions(new String[] { "*.*" });
        fileDialog.setFilterPath(System.getProperty("user.dir"));
        fileDialog.setText("Open");
        String fileName = fileDialog.open();
        // dialog was cancelled
        if (fileName == null) {
            // On cancel the opened window stays up with nothing drawn.
            return null;
        }

        Path filePath = Paths.get(fileName);
        File file = new File(filePath.toString());

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // The whole file is read with one read call into a buffer sized from the file length.
        final byte[] bytes = new byte[(int) file.length()];
        try {
            in.read(bytes);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // the file is treated as a fixed-size planar YUV444 frame
        final int width = 1920;
        final int height = 1080;

        // redraw the frame about every 30 ms until the shell is closed
        new Thread(() -> {
            while (!shell.isDisposed()) {

                // Three bytes per pixel, 1920 * 1080 * 3 = 6,220,800 bytes; each pass reconverts
                // the same input bytes into a fresh buffer.
                byte[] dst = new byte[width * height * 3];
                ImageFormatConverter.YUV444P2RGB(bytes, width, height, dst);
                // The masks read each pixel's three bytes as red, green and blue in that order;
                // assigning data swaps in the converted buffer.
                final ImageData imageData = new ImageData(width, height, 24,
                        new PaletteData(0xFF0000, 0xFF00, 0xFF));
                imageData.data = dst;
                
                // Created on the worker thread and disposed by the UI runnable right after it is
                // drawn.
                Image image = new Image(canvas.getDisplay(), imageData);
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (!canvas.isDisposed()) {
                            System.out.printf("update image \n");
                            GC gc = new GC(canvas);

                            // The target size comes from the shell, not the canvas, so a 640x400
                            // window at rate 1.5 stretches the frame to 960x600 regardless of its
                            // 16:9 shape.
                            int ww = (int) (canvas.getShell().getBounds().width * rate);
                            int hh = (int) (canvas.getShell().getBounds().height * rate);

                            gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, dx, dy, ww,
                                    hh);

                            gc.dispose();
                            image.dispose();
                        }
                    }
                });

                try {
                    // Sets the roughly 30 ms pace; an interrupt is only printed and the loop keeps
                    // running.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // Returns at once; the window and the update thread go on after the command finishes.
        return null;
    }
}
