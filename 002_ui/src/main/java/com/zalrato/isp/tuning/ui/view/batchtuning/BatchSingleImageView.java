/*
 * Builds a view of one image file on a 1200 by 800 canvas that the user can pan by dragging and
 * zoom in steps of 0.1 between 0.1 and 2.0. The zoom buttons and mouse handlers only change rate
 * and the dx, dy offset and then call redraw; the paint listener reloads the file and draws it
 * from those values. canvas is public so the shell hosting the view can repaint it.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class BatchSingleImageView {
	public Canvas canvas;
	private Image image;
	 /**
	  * Press point of the current drag, set on mouse down and read on mouse up.
	  */
	 private int startX = 0;
	 private int startY = 0;
	 private int endX = 0;
	 private int endY = 0;
	 private int offsetX = 0;
	 private int offsetY = 0;
	 /**
	  * Accumulated pan offset in canvas pixels; Restore sets it back to 0.
	  */
	 private int dx = 0;
	 private int dy = 0;
	 /**
	  * Zoom factor applied to the canvas size when drawing, kept between 0.1 and 2.0 by
	  * zoomImageOperation.
	  */
	 private double rate = 1.0;
	 private Button zoomInBtn;
	 private Button zoomOutBtn;
	public void show(Composite parent, String filename) {
		// Not SWT.CENTER (the SWT.EMBEDDED bit on a Composite, whose children GTK never draws).
		Composite singleImageContainer = new Composite(parent, SWT.NONE);
		singleImageContainer.setLayout(new GridLayout(1,false));
		Composite parameterImageComposite = new Composite(singleImageContainer, SWT.NONE);
		parameterImageComposite.setLayout(new RowLayout(SWT.VERTICAL));
		Composite imageComposite = new Composite(parameterImageComposite, SWT.NONE);
		imageComposite.setLayout(new RowLayout());
		canvas = new Canvas(imageComposite, SWT.DOUBLE_BUFFERED | SWT.BORDER);
		// RowData fixes the canvas at 1200 by 800, the size that rate scales.
		canvas.setLayoutData(new RowData( 1200, 800));
		canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {  
            	// The file is loaded on every paint and disposed after drawing, so no Image is
            	// held between paints.
            	image = new Image(Display.getDefault(), filename);  
            	if(image != null) {
            		int height = canvas.getClientArea().height;
            		int width = canvas.getClientArea().width;
            		// Drawn size is the canvas area times rate, e.g. 1200x800 at 1.5 gives
            		// 1800x1200, placed at the pan offset dx, dy.
            		height=(int)(height*rate);
            		width=(int)(width*rate);
            		event.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, dx, dy, width, height);         		
            		image.dispose();
            	}
            }
        });
        
        canvas.addMouseListener(new MouseAdapter() {  
            @Override  
            public void mouseUp(MouseEvent e) {       
                endX = e.x;  
                endY = e.y;  
                // The drag distance is scaled by rate before it is added, e.g. a 100-pixel drag to
                // the right at rate 1.5 moves the image 150 pixels.
                offsetX = endX-startX;
                offsetY = endY-startY;
                offsetX = (int) (offsetX*rate);
                offsetY = (int) (offsetY*rate);
                dx +=offsetX;
                dy +=offsetY;
                canvas.redraw();
                offsetX=0;
                offsetY=0;
                
            }  

            @Override  
            public void mouseDown(MouseEvent e) {          
                startX = e.x;  
                startY = e.y;  
            }  
        });  
        
		Composite buttonComposite = new Composite(parameterImageComposite, SWT.NONE);
		buttonComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Button viewParaButton = new Button(buttonComposite, SWT.NONE);
		viewParaButton.setText("View Param");
		
		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText("Save");
		
		Button applyButton = new Button(buttonComposite, SWT.NONE);
		applyButton.setText("Apply");
		// Zoom controls sit in their own right-aligned row below the image and its buttons.
		Composite zoomComposite = new Composite(singleImageContainer, SWT.NONE);
		zoomComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		zoomComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		zoomInBtn = new Button(zoomComposite, SWT.NONE);
		zoomInBtn.setText("Zoom In");
		zoomInBtn.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				zoomImageOperation(1);
	        }
	    });
		zoomOutBtn = new Button(zoomComposite, SWT.NONE);
		zoomOutBtn.setText("Zoom Out");
		zoomOutBtn.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				zoomImageOperation(-1);
	        }
	    });
		Button restoreButton = new Button(zoomComposite, SWT.NONE);
		restoreButton.setText("Restore");
		restoreButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				zoomImageOperation(0);
	        }
	    });

	}
	
	// 0 restores, positive zooms in, negative zooms out.
	private void zoomImageOperation(int direction){
		if(direction == 0) {
			rate = 1.0;
			// Both buttons are enabled again, since 1.0 lies inside both limits.
			zoomOutBtn.setEnabled(true);
        	zoomInBtn.setEnabled(true);
			dx=0;
			dy=0;
		} else if(direction>0) {
			rate += 0.1;
			// Zoom In is disabled only on the step that passes 2.0, where rate is clamped back to
			// 2.0.
			if(rate>2) {
				rate=2.0;
				zoomInBtn.setEnabled(false);
			}
			zoomOutBtn.setEnabled(true);
		} else if(direction<0) {
			rate -= 0.1;
			// Likewise Zoom Out is disabled only when a step falls below 0.1 and rate is clamped
			// to 0.1.
			if(rate< 0.1) {
				rate= 0.1;
				zoomOutBtn.setEnabled(false);
			}
			zoomInBtn.setEnabled(true);
		}
    	
    	// Every branch ends in a repaint at the new rate and offset.
    	canvas.redraw();
	}

}
