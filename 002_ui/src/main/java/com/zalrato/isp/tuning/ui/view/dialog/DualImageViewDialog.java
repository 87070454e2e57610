/*
 * Shows two images side by side in a JFace dialog so they can be compared under one shared zoom
 * and pan. Each side has a canvas and a Select File button that loads an image from disk, and the
 * middle column holds Zoom In, Zoom Out and Restore buttons that all call zoomImageOperation. Both
 * paint listeners read the fields rate, dx and dy, so changing them and then redrawing both
 * canvases keeps the two views aligned. Dragging on the left canvas changes dx and dy for both
 * images.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class DualImageViewDialog extends Dialog
{

	public DualImageViewDialog(Shell parentShell){
		super(parentShell);
		
	}
	
	/**
	 * Left canvas and the image it paints; image1 stays null until a file is chosen, and while it
	 * is null the paint listener draws nothing.
	 */
	private Canvas canvas1;
	private Image image1;
	private Canvas canvas2;
	private Image image2;
	/**
	 * Press and release points of a drag on canvas1, in canvas pixels; only mouseUp reads them.
	 */
	private  int startX = 0;
	private  int startY = 0;
	private  int endX = 0;
	private  int endY = 0;
	/**
	 * Drag distance of the latest gesture, set back to zero after mouseUp has applied it.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Accumulated pan used as the drawing origin by both paint listeners; Restore sets it back to
	 * zero.
	 */
	private int dx = 0;
	private int dy = 0;
	/**
	 * Shared zoom factor, kept between 0.1 and 2.0 by zoomImageOperation; at 1.0 an image is
	 * stretched to exactly fill its canvas.
	 */
	private double rate = 1.0;
	/**
	 * Kept as fields so zoomImageOperation can disable each button at its limit and enable it
	 * again.
	 */
	private Button zoomInBtn;
	private Button zoomOutBtn;

	@Override
	public Control createDialogArea(Composite parent)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		//设置布局为三列
		comp.setLayout(new GridLayout(3,false));
		
		//image1显示部分
		Composite image1Comp_up = new Composite(comp,SWT.NONE);
		// Vertical so each canvas sits above its own row of control buttons.
		RowLayout compRowLayout = new RowLayout(SWT.VERTICAL);
		
		image1Comp_up.setLayout(compRowLayout);
		
		Composite canvas1Compsite = new Composite(image1Comp_up, SWT.NONE);
		RowLayout canvas1CompsiteRowLayout = new RowLayout(SWT.HORIZONTAL);
		canvas1Compsite.setLayout(canvas1CompsiteRowLayout);
		
		canvas1 = new Canvas(canvas1Compsite,SWT.BORDER);
		// Fixed 400x300 size; the paint listener scales from the client area, so this size is the
		// unzoomed drawing size.
		RowData rowData = new RowData(400, 300);
		canvas1.setLayoutData(rowData);
		canvas1.addPaintListener(new PaintListener() {
			// Stretches the whole image into the canvas area scaled by rate and shifted by dx/dy.
			// For example, a 400x300 canvas at rate 1.5 draws into 600x450. Both canvases use the
			// same rate, dx and dy, so the two images stay aligned.
			@Override
			public void paintControl(PaintEvent event) {
				if(image1 != null)
				{
					int height = (int) (canvas1.getClientArea().height * rate);
					int width = (int) (canvas1.getClientArea().width * rate);
					event.gc.drawImage(image1,0,0,image1.getBounds().width,image1.getBounds().height,dx,dy,width,height);
					
				}
				
		}});
		canvas1.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				endX = e.x;
				endY = e.y;
				// The drag distance is scaled by rate before it is added to the pan, so dragging
				// 20 pixels right at rate 1.5 moves both images 30 pixels.
				offsetX = endX - startX;
				offsetY = endY - startY;
				
				dx = dx + (int) (offsetX * rate);
				dy = dy + (int) (offsetY * rate);
				
				// Both canvases repaint because canvas2 draws with the same dx and dy.
				canvas1.redraw();
				canvas2.redraw();
				
				offsetX = 0;
				offsetY = 0;
				
			}
			
			@Override
			public void mouseDown(MouseEvent e) 
			{
				startX = e.x;
				startY = e.y;
			}
		});
		
		
		Composite image1CtlComp = new Composite(image1Comp_up, SWT.NONE);
		RowLayout compRowLayout1 = new RowLayout(SWT.HORIZONTAL);
		
		image1CtlComp.setLayout(compRowLayout1);
		
		Button image1SelectBtn = new Button(image1CtlComp,SWT.NONE);
		image1SelectBtn.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e) 
				{
			        FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				    String[] images={".jpg",".bmp", ".*"};  
				    fileDialog.setFilterNames(images);
				    fileDialog.open();    
				    // Whether a file was picked is judged from the filter path, not from the value
				    // open() returns; a null or empty path leaves image1 as it was.
				    if(fileDialog.getFilterPath() == null || fileDialog.getFilterPath().equals(""))
				    {
				    	return;
				    }
				   
		            // Rebuilds the full path from the chosen directory, the platform separator and
		            // the bare file name.
		            String path = fileDialog.getFilterPath()+java.io.File.separator+fileDialog.getFileName();
		            image1 = new Image(Display.getDefault(),path);
		            if(image1 != null)
		            {
		            	canvas1.redraw();
		            }
				}
			});
		image1SelectBtn.setText("Select File");
		
		Button image1ParamViewBtn = new Button(image1CtlComp,SWT.NONE);
		image1ParamViewBtn.setText("View Param");
		
		Button image1SaveBtn = new Button(image1CtlComp,SWT.NONE);
		image1SaveBtn.setText("Save");
		
		Button image1ApplyBtn = new Button(image1CtlComp,SWT.NONE);
		image1ApplyBtn.setText("Apply");
		
		//中间Zoom区域
		Composite zoomComposite = new Composite(comp, SWT.NONE);
		RowLayout zoomCompLayout = new RowLayout(SWT.VERTICAL);
		zoomComposite.setLayout(zoomCompLayout);
		
		// Positive marker steps the zoom up by 0.1; Zoom Out passes a negative one and Restore
		// passes zero.
		zoomInBtn = new Button(zoomComposite,SWT.NONE);
		zoomInBtn.setText("Zoom In");
		zoomInBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				zoomImageOperation(1);
			}
		});
		
		zoomOutBtn = new Button(zoomComposite,SWT.NONE);
		zoomOutBtn.setText("Zoom Out");
		zoomOutBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				zoomImageOperation(-1);
			}
		});
		
		Button restoreZoomBtn = new Button(zoomComposite,SWT.NONE);
		restoreZoomBtn.setText("Restore");
		restoreZoomBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				zoomImageOperation(0);
			}
		});
		
		
		//image2显示部分
		Composite image2Comp = new Composite(comp, SWT.NONE);
		image2Comp.setLayout(new RowLayout(SWT.VERTICAL));
		
		Composite canvas2Compsite = new Composite(image2Comp, SWT.NONE);
		RowLayout canvas2CompsiteRowLayout = new RowLayout(SWT.HORIZONTAL);
		canvas2Compsite.setLayout(canvas2CompsiteRowLayout);
		// Mirrors canvas1 but gets no mouse listener, so panning happens only by dragging on the
		// left canvas, and the result is shared.
		canvas2 = new Canvas(canvas2Compsite,SWT.BORDER);
		RowData rowData1 = new RowData(400, 300);
		canvas2.setLayoutData(rowData1);
		canvas2.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent event) {
				if(image2 != null)
				{
					int height = (int) (canvas2.getClientArea().height * rate);
					int width = (int) (canvas2.getClientArea().width * rate);
					event.gc.drawImage(image2,0,0,image2.getBounds().width,image2.getBounds().height,dx,dy,width,height);
				}
				
		}});
		
		Composite image2CtlComp = new Composite(image2Comp, SWT.NONE);
		RowLayout compRowLayout2 = new RowLayout(SWT.HORIZONTAL);
		
		image2CtlComp.setLayout(compRowLayout2);
		
		Button image2SelectBtn = new Button(image2CtlComp,SWT.NONE);
		image2SelectBtn.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
		        FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
			    String[] images={".jpg",".bmp", ".*"};  
			    fileDialog.setFilterNames(images);
			    fileDialog.open();    
			    // Same no-selection rule as the left side: a null or empty filter path keeps
			    // image2 unchanged.
			    if(fileDialog.getFilterPath() == null || fileDialog.getFilterPath().equals(""))
			    {
			    	return;
			    }
			   
	            String path = fileDialog.getFilterPath()+java.io.File.separator+fileDialog.getFileName();
	            image2 = new Image(Display.getDefault(),path);
	            if(image2 != null)
	            {
	            	canvas2.redraw();
	            }
			}
		});
		image2SelectBtn.setText("Select File");
		
		Button image2ParamViewBtn = new Button(image2CtlComp,SWT.NONE);
		image2ParamViewBtn.setText("View Param");

		Button image2SaveBtn = new Button(image2CtlComp,SWT.NONE);
		image2SaveBtn.setText("Save");
		
		Button image2ApplyBtn = new Button(image2CtlComp,SWT.NONE);
		image2ApplyBtn.setText("Apply");
		
		return comp;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Dual Image View");
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// GridData(0, 0) gives the button bar zero width and height hints, set before super adds
		// the default buttons, so the bar takes up no visible space.
		GridData gd=new GridData(0,0);    
		parent.setLayoutData(gd);  
		super.createButtonsForButtonBar(parent);
	}
	  /** 
     * 设置窗体初始大小
     */
	@Override
	protected Point getInitialSize()
	{
		// 950 pixels wide leaves room for the two 400-pixel canvases plus the zoom button column
		// between them.
		return new Point(950, 400);
	}
	
  private void zoomImageOperation(int marker)
  {
	  // The sign of marker picks the action: zero restores scale 1, clears the pan and enables
	  // both buttons; positive adds 0.1; negative subtracts 0.1.
	  if(marker == 0)
	  {
		  rate = 1;
		  zoomOutBtn.setEnabled(true);
		  zoomInBtn.setEnabled(true);
		  dx = 0;
		  dy = 0;
	  }
	  else if(marker > 0)
	  {
		  rate += 0.1;
		  // A click that pushes rate above 2.0 clamps it to 2.0 and disables Zoom In; every zoom
		  // in enables Zoom Out again, since there is room to shrink.
		  if(rate > 2.0)
		  {
			  rate = 2.0;
			  zoomInBtn.setEnabled(false);
		  }
		  zoomOutBtn.setEnabled(true);
	  }
	  else if(marker < 0)
	  {
		  rate -= 0.1;
		  // Lower bound mirrors the upper one: rate below 0.1 is clamped to 0.1 and Zoom Out is
		  // disabled, while each zoom out enables Zoom In again.
		  if(rate < 0.1)
		  {
			  rate = 0.1;
			  zoomOutBtn.setEnabled(false);
		  }
		  zoomInBtn.setEnabled(true);
	  }
	  // Both canvases repaint because each one scales by the shared rate.
	  canvas1.redraw();
	  canvas2.redraw();
  }
}
