/*
 * Wizard page that lists the .jpg files in jpgImagePath and shows them sixteen at a time in a 4x4
 * grid of canvases, each with a checkbox and a View Json button. list holds the file names and
 * isButtonCheck one flag per name; page picks which sixteen entries the canvases paint. Every
 * paint listener reads these fields afresh, so paging, clearing and resizing only change state and
 * call redraw. Checkbox handlers write back into isButtonCheck, and Compare gathers every flagged
 * entry across all pages, opening a dual view when exactly two are flagged, while a double click
 * opens one entry in a single-image view.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import com.zalrato.isp.tuning.ui.core.ImageRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BatchResultView extends BatchWizardPage {
	
	public BatchResultView(String pageName) {
		super(pageName);
		this.setTitle(pageName);
	}
	/**
	 * One canvas and one checkbox per slot; the same slots are reused for every page rather than
	 * rebuilt.
	 */
	private Canvas[] canvas = new Canvas[16];
	private Button[] checkBoxes = new Button[16];
	private Image image;
    private int page = 1;
    /**
     * Counts paint calls, wrapping to 0 at 16; the redraw loops reset it before each batch of
     * repaints.
     */
    private int k = 0;
    /**
     * Number of entries currently flagged, on any page; the checkbox handler keeps it at 2 or
     * below.
     */
    private int checkedCount = 0;
    ArrayList<String> list = new ArrayList<String>();
    /**
     * One flag per entry of list, at the same index; the checkboxes only mirror the flags of the
     * page shown.
     */
    ArrayList<Boolean> isButtonCheck = new ArrayList<Boolean>();
    LinkedList<String> selectImagePath = new LinkedList<String>();

	public void show(Composite parent) {
		Composite resultComposite = new Composite(parent, SWT.NONE);
		resultComposite.setLayout(new GridLayout(2,false));
		
		Composite canvasLabelComposite = new Composite(resultComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		canvasLabelComposite.setLayout(new GridLayout(4, true));
		canvasLabelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		 // jpgImagePath must name an existing directory, since listFiles returns null for anything
		 // else.
		 File folder = new File(jpgImagePath); 
		  int i = 0;
		  // Entries keep the order listFiles returns, which java.io.File does not define; a name
		  // must end in lower-case .jpg exactly to count.
		  for (File file : folder.listFiles()) {
		            if (file.getName().endsWith(".jpg")) {
		            list.add(file.getName());
		            isButtonCheck.add(false);
		            }
		        }		  
		// All 16 slots are built even when fewer files exist; the spare slots get empty, disabled
		// checkboxes.
		for(i=0;i<16;i++){
			String text = "";
			if(i<list.size()){
				text = list.get(i);
			}
			Composite composite = new Composite(canvasLabelComposite, SWT.BORDER);
			composite.setLayout(new GridLayout(2,true));
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			canvas[i] = new Canvas(composite, SWT.DOUBLE_BUFFERED | SWT.BORDER | SWT.READ_ONLY);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			gridData.widthHint = 210;
			gridData.heightHint = 138;
			canvas[i].setLayoutData(gridData);
			checkBoxes[i] = new Button(composite,SWT.CHECK );
			checkBoxes[i].setText(text);
			checkBoxes[i].setEnabled(i < list.size());
			checkBoxes[i].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true,1, 1));
			Button viewJsonButton = new Button(composite, SWT.NONE);
			viewJsonButton.setText("View Json");
			viewJsonButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true,1, 1));
			viewJsonButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The JSON view is given nothing from this slot, so every slot's button opens
					// it the same way.
					Shell shell = new Shell(Display.getCurrent().getActiveShell());
					shell.setText("Json View");
					shell.setLayout(new GridLayout());
					shell.setSize(1090, 960);
					BatchTaskJsonView batchTaskJsonView = new BatchTaskJsonView();
					batchTaskJsonView.show(shell);
					shell.open();
				}
			});
			// A final copy of the loop index, since the anonymous listener cannot capture i
			// itself.
			final int slot = i;
			// This handler opens the entry the slot shows on the current page; a slot with no entry
			// there opens nothing.
			canvas[i].addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseDoubleClick(MouseEvent e) {
					int m = slot + 16 * (page - 1);
					if (m >= list.size()) {
						return;
					}
					String filename = jpgImagePath + "/" + list.get(m);
					Shell shell = new Shell(Display.getCurrent().getActiveShell());
					shell.setText(filename);
					shell.setLayout(new GridLayout());
					shell.setSize(1250, 950);
					BatchSingleImageView batchSingleImageView = new BatchSingleImageView();
					batchSingleImageView.show(shell,filename);
					shell.open();
					// The single view's canvas is repainted whenever its shell moves or resizes,
					// so the image follows the new size.
					shell.addControlListener(new ControlListener() {
						@Override
						public void controlMoved(ControlEvent e) {
							batchSingleImageView.canvas.redraw();
						}
						@Override
						public void controlResized(ControlEvent e) {
							batchSingleImageView.canvas.redraw();
						}
					});

	            }
	        });
		}
		// Paint listeners are added only after all 16 canvases and checkboxes exist, as each
		// listener updates its slot's checkbox.
		drawCanvasImage(canvas);
        
		// A third check is undone at once and the counter restored, so checkedCount never goes above 2.
		for(final Button checkBox: checkBoxes) {
        	checkBox.addSelectionListener(new SelectionAdapter() {
        		public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
        			// Each change is counted before the limit check; only user clicks reach this
        			// handler, because SWT's setSelection, which the paint listener uses, sends no
        			// selection event.
        			if (checkBox.getSelection()) {
        				checkedCount++;
        				if(checkedCount>2) {
        					checkBox.setSelection(false);
        					checkedCount--;
        					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "You have selected two pics!");
        					return;
        				}
        			}else {
        				checkedCount--;
        			}
        			// Copies the visible checkbox states back into isButtonCheck; e.g. slot 3 on
        			// page 2 writes flag 19. Disabled slots have no entry and are skipped.
        			for(int i=0;i<16;i++) {
    					if(checkBoxes[i].isEnabled()) {
    						isButtonCheck.set(i+16*(page-1), checkBoxes[i].getSelection());
    					}
    				}
					
        		}
        	});
		}
		
		Composite imageRightComposite = new Composite(resultComposite, SWT.NONE);
		imageRightComposite.setLayout(new GridLayout(2, true));
		imageRightComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		
		Button compareButton = new Button(imageRightComposite, SWT.NONE);
        compareButton.setText("Compare");
        compareButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e){
            	// Rebuilt from the flags on each click, so entries checked on different pages can
            	// be compared together.
            	selectImagePath.clear();
            	for(int n=0;n<isButtonCheck.size();n++) {
            		if(isButtonCheck.get(n)) {
            			selectImagePath.add(jpgImagePath+"/"+list.get(n));
            		}
            	}
            	// Zero, one or more than two flags all stop here with a warning.
            	if(selectImagePath.size() != 2) {
            		MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Please Select Two Pictures To Compare");
            		return;
            	}
				Shell shell = new Shell(Display.getCurrent().getActiveShell());
				shell.setText("Dual Image View");
				shell.setLayout(new GridLayout());
				shell.setSize(1555, 550);
				BatchDualImageView batchDualImageView = new BatchDualImageView();
				batchDualImageView.show(shell, selectImagePath.get(0), selectImagePath.get(1));
				shell.open();
				shell.addControlListener(new ControlListener() {

					@Override
					public void controlMoved(ControlEvent e) {
						batchDualImageView.canvas1.redraw();
						batchDualImageView.canvas2.redraw();
					}

					@Override
					public void controlResized(ControlEvent e) {
						batchDualImageView.canvas1.redraw();
						batchDualImageView.canvas2.redraw();
					}
				});
				System.out.println("You have choosed:" + selectImagePath.get(0) + " and " + selectImagePath.get(1));
			}
        	});
        
        
        Button clearButton = new Button(imageRightComposite, SWT.NONE);
        clearButton.setText("Clear");
        clearButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	selectImagePath.clear();
            	// Resets every flag on every page, not just the shown one; the redraw below lets
            	// the paint listeners untick the boxes.
            	isButtonCheck.replaceAll(e -> false);
            	checkedCount=0;
            	for(int i=0;i<16;i++) {
            		k=0;
                	canvas[i].redraw();
            	}
            }
        });
        
		Composite imgPageComposite = new Composite(resultComposite, SWT.NO_SCROLL);
		imgPageComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		imgPageComposite.setLayout(new GridLayout(3, true));
		
		Text pageText = new Text(imgPageComposite, SWT.READ_ONLY);
		// 16 images a page, e.g. 16 images show "1/1", 20 show "1/2" and no images "1/1".
		pageText.setText(page+"/"+pageCount());
		
		Button pageUpBtn = new Button(imgPageComposite, SWT.NONE);
		pageUpBtn.setImage(ImageRegistry.getImage(ImageRegistry.PAGE_UP));
		Button pageDownBtn = new Button(imgPageComposite, SWT.NONE);
		pageDownBtn.setImage(ImageRegistry.getImage(ImageRegistry.PAGE_DOWN));
		// The view opens on page 1, so Up starts disabled and Down is disabled only when
		// everything fits on one page.
		pageUpBtn.setEnabled(false);
		if(list.size()<=16) {
			pageDownBtn.setEnabled(false);
		}
		pageUpBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e){
            	// Up is disabled once page reaches 1, so page stays at 1 or more; Down is enabled
            	// again because a later page now exists.
            	page--;
    			pageDownBtn.setEnabled(true);
    			if(page<=1) {
    				pageUpBtn.setEnabled(false);
    			}
            	pageText.setText(page+"/"+pageCount());
            	for(int i=0;i<16;i++) {
            		k = 0;
            		canvas[i].redraw();
            	}		
            }
        });
        
        pageDownBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e){
            	// Down is disabled on reaching pageCount, so page never passes the last page.
            	page++;
        		pageUpBtn.setEnabled(true);
        		if(page>=pageCount()) {
        			pageDownBtn.setEnabled(false);
        		}
            	pageText.setText(page+"/"+pageCount());
            	for(int i=0;i<16;i++) {
            		k=0;
                	canvas[i].redraw();
            	}		
            }
        });
		this.setControl(resultComposite);
    	}    
    
    private int pageCount() {
    	// Ceiling of size / 16, at least 1; e.g. 33 entries give (33 + 15) / 16 = 3 pages.
    	return Math.max(1, (list.size() + 15) / 16);
    }

    // Each canvas paints its own slot, whatever order the canvases are painted in.
    private void drawCanvasImage(Canvas[] canvas){
    	for(int j=0;j<16;j++) {
    		k=0;
    		final int slot = j;
        canvas[j].addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {  
                	// e.g. slot 0 on page 2 paints entry 16.
                	int m=slot+16*(page-1);
                	k++;
                	if(m<list.size()) {
                		String file = jpgImagePath+"/"+list.get(m);
                    	// The file is read from disk on every paint and disposed right after
                    	// drawing, so no Image outlives one paint.
                    	image = new Image(Display.getDefault(), file);
                    	int height = canvas[slot].getClientArea().height;
                		int width = canvas[slot].getClientArea().width;
                		// The whole image is stretched to the canvas's client area, whatever its
                		// aspect ratio.
                		event.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height); 	
                		// The slot's checkbox takes its label and state from the list-wide data.
                		checkBoxes[slot].setText(list.get(m));
                		checkBoxes[slot].setEnabled(true);
                		checkBoxes[slot].setSelection(isButtonCheck.get(m));
                		if(image!=null) {
                			image.dispose();
                		}    		
                	}else {
                		 // Slots past the end of list, e.g. slots 4 to 15 on page 2 of 20 entries,
                		 // are blanked and disabled.
                		 image = null;
                		 checkBoxes[slot].setText("");
                		 checkBoxes[slot].setEnabled(false);
                		 checkBoxes[slot].setSelection(false);
                	}
                	if(k>=16) {
                		k=0;
                	}
            }
        });
    }
    	
    }
	@Override
	public void createControl(Composite parent) {
		// These listeners repaint all 16 canvases when the wizard shell moves or resizes; canvas[]
		// is read only when an event arrives, not when the listener is added before show.
		Shell sh = this.getShell();
		sh.addControlListener(new ControlListener() {
			@Override
			public void controlMoved(ControlEvent e) {
				for(int i=0;i<16;i++) {
					canvas[i].redraw();
				}
			}

			@Override
			public void controlResized(ControlEvent e) {
				for(int i=0;i<16;i++) {
					canvas[i].redraw();
				}
			}
		});
		show(parent);
	}

	@Override
	public void nextButtonClick() {
		// Moves on only when the wizard has a page after the current one.
		IWizardPage nextPage =  getContainer().getCurrentPage().getNextPage();
		if(nextPage == null){
			return;
		}
		getContainer().showPage(nextPage);
	}
}
