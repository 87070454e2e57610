/*
 * Shows two image files side by side at the same zoom and pan so they can be compared. Both
 * canvases paint from shared state: dx and dy give the top-left corner where each image is drawn,
 * and rate scales the canvas size used as the drawing target. Dragging on the first canvas shifts
 * dx and dy, and the Zoom In, Zoom Out and Restore buttons change rate through zoomImageOperation.
 * Each change redraws both canvases, so the two views stay aligned. show must run before any zoom,
 * since zoomImageOperation uses the buttons and canvases it creates.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * view to display 2 images for image compare
 */
public class BatchDualImageView {
    public Canvas         canvas1;
    /**
     * Last image loaded from the first file; it is replaced on every paint and disposed before the
     * next load.
     */
    private Image         image1;
    public Canvas         canvas2;
    private Image         image2;

    // the start point clicked
    private int           startX       = 0;
    private int           startY       = 0;
    // the end point clicked
    private int           endX         = 0;
    private int           endY         = 0;
    // store offset between start and end
    private int           offsetX      = 0;
    private int           offsetY      = 0;

    // the x, y offset in canvas
    private int           dx           = 0;
    private int           dy           = 0;
    /**
     * Scale applied to the canvas size when drawing both images; zoomImageOperation keeps it
     * between 0.1 and 2, and 1 is the unzoomed view.
     */
    private double        rate         = 1.0;

    /**
     * Kept as fields so zoomImageOperation can disable Zoom In at the upper limit and Zoom Out at
     * the lower limit, and enable them again.
     */
    private Button        zoomInBtn;
    private Button        zoomOutBtn;

    // draw image on canvas
    public void show(Composite parent, String fileName1, String fileName2) {
        // Three columns side by side: the first image with its buttons, the zoom buttons, then the
        // second image with its buttons.
        // Not SWT.EMBEDDED: GTK never draws the children of an embedded composite.
        Composite parentComposite = new Composite(parent, SWT.NONE);
        parentComposite.setLayout(new GridLayout(3, false));

        Composite images1Composite = new Composite(parentComposite, SWT.NONE);
        images1Composite.setLayout(new RowLayout(SWT.VERTICAL));

        // First Image
        Composite canvas1Compsite = new Composite(images1Composite, SWT.NONE);
        canvas1Compsite.setLayout(new RowLayout());

        // Canvas for image 1
        canvas1 = new Canvas(canvas1Compsite, SWT.DOUBLE_BUFFERED | SWT.BORDER);
        // Fixed 700x450 preferred size; the paint code stretches the whole image to the client
        // area, so the image is drawn at the canvas proportions, not its own.
        canvas1.setLayoutData(new RowData(700, 450));
        canvas1.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                // The file is read again on every paint; disposing the previous Image first
                // releases its native resources, so only one stays alive per canvas between
                // paints.
                if (image1 != null) {
                    image1.dispose();
                }
                // Loading throws an SWT exception if the file cannot be read or decoded, so a bad
                // path fails inside the paint callback.
                image1 = new Image(Display.getDefault(), fileName1);
                if (image1 != null) {
                    // The whole source image is stretched into the canvas area scaled by rate. For
                    // example, a 700x450 canvas at rate 1.2 gives an 840x540 destination drawn at
                    // (dx, dy).
                    final int rateHeight = (int) (((canvas1.getClientArea().height) * rate));
                    final int rateWidth  = (int) (((canvas1.getClientArea().width) * rate));
                    e.gc.drawImage(image1, 0, 0, image1.getBounds().width, image1.getBounds().height, dx, dy, rateWidth, rateHeight);
                }
            }
        });

        // Panning is only handled on the first canvas; the second follows because it draws at the
        // same dx and dy.
        canvas1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                endX = e.x;
                endY = e.y;

                // Drag distance from press to release, in canvas pixels.
                offsetX = endX - startX;
                offsetY = endY - startY;

                // The drag is multiplied by rate before it moves the shared origin. For example, a
                // 50 pixel drag to the right at rate 1.5 adds 75 to dx.
                dx += (int)(offsetX * rate);
                dy += (int)(offsetY * rate);
                canvas1.redraw();
                canvas2.redraw();

                // The offsets only matter within one release, so they are cleared after use.
                offsetX = 0;
                offsetY = 0;
            }


            @Override
            public void mouseDown(MouseEvent e) {
                // The press position is kept until release; nothing moves while dragging, and the
                // image jumps only on mouseUp.
                startX = e.x;
                startY = e.y;
            }
        });
        Composite button1Compsite = new Composite(images1Composite, SWT.NONE);
        button1Compsite.setLayout(new RowLayout(SWT.HORIZONTAL));
        Button viewParam1 = new Button(button1Compsite, SWT.NONE);
        viewParam1.setText("View Param");
        Button save1 = new Button(button1Compsite, SWT.NONE);
        save1.setText("Save");
        Button apply1 = new Button(button1Compsite, SWT.NONE);
        apply1.setText("Apply");

        Composite zoominComplisite = new Composite(parentComposite, SWT.NONE);
        zoominComplisite.setLayout(new RowLayout(SWT.VERTICAL));
        zoomInBtn = new Button(zoominComplisite, SWT.NONE);
        zoomInBtn.setText("Zoom In");
        zoomInBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // A positive mark is one zoom-in step of 0.1.
                zoomImageOperation(1);
            }
        });
        zoomOutBtn = new Button(zoominComplisite, SWT.NONE);
        zoomOutBtn.setText("Zoom Out");
        zoomOutBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                zoomImageOperation(-1);
            }

        });

        Button restoreBtn = new Button(zoominComplisite, SWT.NONE);
        restoreBtn.setText("Restore");
        restoreBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // A zero mark restores rate 1 and moves the image back to the top-left corner.
                zoomImageOperation(0);

            }
        });

        Composite images2Composite = new Composite(parentComposite, SWT.NONE);
        images2Composite.setLayout(new RowLayout(SWT.VERTICAL));

        // Second Image
        Composite canvas2Composite = new Composite(images2Composite, SWT.NONE);
        canvas2Composite.setLayout(new RowLayout());

        // Canvas for image 2
        canvas2 = new Canvas(canvas2Composite, SWT.DOUBLE_BUFFERED | SWT.BORDER);
        canvas2.setLayoutData(new RowData(700, 450));
        canvas2.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                if (image2 != null) {
                    image2.dispose();
                }
                image2 = new Image(Display.getDefault(), fileName2);
                if (image2 != null) {
                    final int rateHeight = (int)(((canvas2.getClientArea().height) * rate));
                    final int rateWidth  = (int)(((canvas2.getClientArea().width) * rate));
                    // Same scaling and origin as the first canvas, so both images keep a matching
                    // size and position.
                    e.gc.drawImage(image2, 0, 0, image2.getBounds().width, image2.getBounds().height, dx, dy, rateWidth, rateHeight);
                }
            };
        });

        Composite button2Compsite = new Composite(images2Composite, SWT.NONE);
        button2Compsite.setLayout(new RowLayout(SWT.HORIZONTAL));
        Button viewParam2 = new Button(button2Compsite, SWT.NONE);
        viewParam2.setText("View Param");
        Button save2 = new Button(button2Compsite, SWT.NONE);
        save2.setText("Save");
        Button apply2 = new Button(button2Compsite, SWT.NONE);
        apply2.setText("Apply");
    }

    /**
     * Only the sign of mark is checked: 0 resets zoom and pan, positive adds 0.1 to rate, negative
     * subtracts 0.1. Each step re-enables the opposite button, so a button disabled at a limit
     * turns back on after one step the other way.
     */
    private void zoomImageOperation(int mark) {
        if (mark == 0) {
            rate = 1;
            zoomOutBtn.setEnabled(true);
            zoomInBtn.setEnabled(true);
            dx = 0;
            dy = 0;
        } else if (mark > 0) {
            rate += 0.1;
            // Once a step passes 2, the rate is pinned to 2 and Zoom In is disabled.
            if (rate > 2) {
                rate = 2;
                zoomInBtn.setEnabled(false);
            }
            zoomOutBtn.setEnabled(true);
        } else if (mark < 0) {
            rate -= 0.1;
            // Below 0.1, the rate is pinned at 0.1 and Zoom Out is disabled, so the drawn image
            // never shrinks to zero or negative size.
            if (rate < 0.1) {
                rate = 0.1;
                zoomOutBtn.setEnabled(false);
            }
            zoomInBtn.setEnabled(true);
        }
        // Redrawing triggers both paint listeners, which read the new rate and origin.
        canvas1.redraw();
        canvas2.redraw();
    }
}
