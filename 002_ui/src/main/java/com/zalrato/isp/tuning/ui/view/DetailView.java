/*
 * An Eclipse editor part that shows one module's parameter groups in a vertically scrolled grid,
 * topped by a toolbar for undo/redo, two save/load value slots, and reading or writing the whole
 * module through ModuleDataCenter. It listens to EventManager events: a module change or a refresh
 * request rebuilds the grid through showGroups, queued onto the UI thread. A group change scrolls
 * to that group's recorded location. A parameter value change marks the editor dirty, records an
 * undo entry and can auto-write. currentModuleBean is the shared state every toolbar handler
 * reads, so a module must have been set before the buttons are used. The constructor registers
 * this view as a listener and dispose removes it.
 */
package com.zalrato.isp.tuning.ui.view;

import cn.hutool.core.util.StrUtil;

import com.zalrato.isp.tuning.core.algo.CallbackManager;
import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;
import com.zalrato.isp.tuning.ui.core.UIPlugin;
import com.zalrato.isp.tuning.ui.view.group.ParamGroupView;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The DetailView class extends EditorPart and shows the parameter groups of the current module.
 */
public class DetailView extends EditorPart implements IPropertyChangeListener {

	/**
	 * Constant representing the ID of the view.
	 */
	public static final String ID = "com.zalrato.isp.tuning.ui.view.detailview";
    
    /**
     * Grid of group views built by showGroups; each rebuild disposes the previous grid before
     * creating a new one inside contentComposite.
     */
    private Composite groupComposite;
    
    /**
     * Content of the scroller; scrolling to a group moves this composite directly, and it is
     * packed after each rebuild so its size follows the grid.
     */
    private Composite contentComposite;
    
    private ScrolledComposite scrolledComposite;
    
    /**
     * Module being shown; set by showGroups or EVENT_MODULE_CHANGED and read by every toolbar
     * handler without a null check.
     */
    private ModuleBean currentModuleBean;
    
    /**
     * Reported by isDirty; set by parameter value changes and cleared by doSave or
     * EVENT_PROJECT_SAVED, each change followed by a PROP_DIRTY notification.
     */
    private boolean isDirty;
    
    private DialogSettingManager dialogSettingManager = DialogSettingManager.getInstance();
    
    private Button undoBtn;
    
    private Button redoBtn;
    
    private Button loadSet1Btn;
    
    private Button loadSet2Btn;
    
    /**
     * Group name to the location of that group's view, captured while showGroups builds the grid;
     * a repeated group name keeps the last location put.
     */
    private Map<String, Point> groupViewLocationMap = new HashMap<String, Point>();

    /**
     * Constructor for the DetailView class.
     * Initializes the DetailView and registers it as a listener for PropertyChangeEvents from the EventManager.
     */
    public DetailView() {
		super();
		
		// Registration happens at construction, before any controls exist; it is paired with the
		// removal in dispose.
		EventManager.getInstance().addPropertyChangeListener(this);
		isDirty = false;
	}

    /**
     * Creates and sets up the UI components of the DetailView.
     *
     * @param parent The parent Composite for the DetailView.
     */
	@Override
	public void createPartControl(Composite parent) {
		// Root column: the toolbar row sits above the main area, which grabs all remaining space.
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		comp.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		//toolbar 
		Composite btnComp = new Composite(comp, SWT.NONE);
		// Eight equal-width columns, one per toolbar button: undo, redo, two saves, two loads,
		// read and write.
		btnComp.setLayout(new GridLayout(8, true));
		GridData btnData = new GridData();
		btnData.grabExcessHorizontalSpace = true;
		btnData.horizontalAlignment = GridData.BEGINNING;
		btnComp.setLayoutData(btnData);
		//undo
		undoBtn = new Button(btnComp, SWT.NONE);
		undoBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		undoBtn.setImage(ImageRegistry.getImage(ImageRegistry.UNDO));
		// Stays disabled until updateUndoButtonState finds undo entries for the current module.
		undoBtn.setEnabled(false);
		undoBtn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// The button states are refreshed right after the pop, so they follow the new
				// stack lengths even when nothing was popped. A popped entry is applied to the
				// module's matching parameter and, with auto-write on and a connection, the whole
				// module is written; a write failure is only logged.
				ParamBean undoParam = currentModuleBean.getUndoBean().popUndoValue();
				updateUndoButtonState();
				if (undoParam != null) {
					updateParamValue(undoParam);
					if (dialogSettingManager.getIsAutoWrite() && dialogSettingManager.getIsConnected()) {
						try {
							ModuleDataCenter.getInstance().writeModuleData(currentModuleBean, null, null);
						} catch (Exception ex) {
							ConsoleLogger.print("Write data failed: " + ex.getMessage());
						}						
					}
				}
			}
		});
		//redo
		redoBtn = new Button(btnComp, SWT.NONE);
		redoBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		redoBtn.setImage(ImageRegistry.getImage(ImageRegistry.REDO));
		redoBtn.setEnabled(false);
		redoBtn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Mirror of undo: a popped redo entry is applied the same way and auto-written
				// under the same two conditions.
				ParamBean redoParam = currentModuleBean.getUndoBean().popRedoValue();
				updateUndoButtonState();
				if (redoParam != null) {
					updateParamValue(redoParam);
					if (dialogSettingManager.getIsAutoWrite() && dialogSettingManager.getIsConnected()) {
						try {
							ModuleDataCenter.getInstance().writeModuleData(currentModuleBean, null, null);
						} catch (Exception ex) {
							ConsoleLogger.print("Write data failed: " + ex.getMessage());
						}
					}
				}
			}
		});
		//save set1
		Button saveSet1Btn = new Button(btnComp, SWT.NONE);
		saveSet1Btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		saveSet1Btn.setText("Save Set1");
		saveSet1Btn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Stores the current values in slot 1; the matching load button is enabled at once
				// because the slot now holds data.
				currentModuleBean.saveToSet(1);
				loadSet1Btn.setEnabled(true);
			}
		});
		//save set2
		Button saveSet2Btn = new Button(btnComp, SWT.NONE);
		saveSet2Btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		saveSet2Btn.setText("Save Set2");
		saveSet2Btn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				currentModuleBean.saveToSet(2);
				loadSet2Btn.setEnabled(true);
			}
		});
		//load set1
		loadSet1Btn = new Button(btnComp, SWT.NONE);
		loadSet1Btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		loadSet1Btn.setText("Load Set1");
		// Disabled until slot 1 holds data; showGroups re-checks this with hasSetData for each
		// module shown.
		loadSet1Btn.setEnabled(false);
		loadSet1Btn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// After loading, an optional auto-write runs, then EVENT_REFRESH_UI is broadcast.
				// This view receives that event too and rebuilds its grid asynchronously.
				currentModuleBean.loadFromSet(1);
				if (dialogSettingManager.getIsAutoWrite() && dialogSettingManager.getIsConnected()) {
					try {
						ModuleDataCenter.getInstance().writeModuleData(currentModuleBean, null, null);
					} catch (Exception ex) {
						ConsoleLogger.print("Load Set1 failed: " + ex.getMessage());
					}
				}
				EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
			}
		});
		//load set2
		loadSet2Btn = new Button(btnComp, SWT.NONE);
		loadSet2Btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		loadSet2Btn.setText("Load Set2");
		loadSet2Btn.setEnabled(false);
		loadSet2Btn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				currentModuleBean.loadFromSet(2);
				if (dialogSettingManager.getIsAutoWrite() && dialogSettingManager.getIsConnected()) {
					try {
						ModuleDataCenter.getInstance().writeModuleData(currentModuleBean, null, null);
					} catch (Exception ex) {
						ConsoleLogger.print("Load Set2 failed: " + ex.getMessage());
					}
				}
				EventManager.getInstance().notifyEvent("EVENT_REFRESH_UI", null);
				
			}
		});
		//read
		Button readBtn = new Button(btnComp, SWT.NONE);
		readBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		readBtn.setText("Read Page");
		readBtn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				try {
					// Without a connection nothing is read and the view is left as it is.
					if (!dialogSettingManager.getIsConnected()) {
						return;
					}
					ModuleDataCenter.getInstance().readModuleData(currentModuleBean);
				} catch (Exception ex) {
					ConsoleLogger.print("Read data failed: " + ex.getMessage());
					// Only an exception whose message is exactly "Connection failed" clears the
					// connected flag. The return also skips the rebuild, so the grid keeps showing
					// the values it had before the failed read.
					if ("Connection failed".equals(ex.getMessage())) {
						dialogSettingManager.setIsConnected(false);
					}
					return;
				}
				// Rebuilds the grid so it shows the values just read.
				showGroups(currentModuleBean);
			}
		});
		//write
		Button writeBtn = new Button(btnComp, SWT.NONE);
		writeBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		writeBtn.setText("Write Page");
		writeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				try {
					// Unlike the auto-write paths, this manual write ignores the auto-write
					// setting and only needs a connection.
					if (!dialogSettingManager.getIsConnected()) {
						return;
					}
					ModuleDataCenter.getInstance().writeModuleData(currentModuleBean, null, null);
				} catch (Exception ex) {
					ConsoleLogger.print("Write data failed: " + ex.getMessage());
				}
			}
		});		
		//main		
		Composite mainComp = new Composite(comp, SWT.NONE);	
		GridData mainData = new GridData();
		mainData.grabExcessHorizontalSpace = true;
		mainData.grabExcessVerticalSpace = true;
		mainData.horizontalAlignment = GridData.FILL;
		mainData.verticalAlignment = GridData.FILL;
		mainComp.setLayoutData(mainData);
		mainComp.setLayout(new FillLayout());		
		// Vertical scrolling only; the content's width comes from packing it.
		scrolledComposite = new ScrolledComposite(mainComp, SWT.V_SCROLL);
		contentComposite = new Composite(scrolledComposite, SWT.NONE);		
		scrolledComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		scrolledComposite.setContent(contentComposite);
		scrolledComposite.addListener(SWT.Activate, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Activating the scroller hands it focus, which it needs to receive mouse-wheel
				// events.
				scrolledComposite.setFocus();
			}
	    });
		
		//scrollbar by wheel
	    scrolledComposite.addListener(SWT.MouseWheel, new Listener() {
	        public void handleEvent(Event event) {
	        	// The wheel count is divided by 3 and rounded up, and its sign chooses the
	        	// scrollbar increment. Count 4 gives ceil(1.33) = 2, so the increment becomes -4.
	        	// Count -4 gives ceil(-1.33) = -1, so it becomes 4. Count -1 or -2 rounds up to 0,
	        	// so the increment is left unchanged. Only the increment is set here; the scroll
	        	// position itself is not moved by this handler.
	        	int count = event.count;
				count = (int) Math.ceil(count / 3f);
	            if(count < 0) {
	            	scrolledComposite.getVerticalBar().setIncrement(4);
	            }
	            else if(count > 0) {
		        	scrolledComposite.getVerticalBar().setIncrement(-4);	            	
	            }
	        }
	    });
		
	    //selecting on the scrollbar moves the focus to scrolledComposite
		scrolledComposite.getVerticalBar().addListener(SWT.Selection, new Listener() {
	        public void handleEvent(Event event) {
	        	// Dragging or clicking the scrollbar also moves focus to the scroller, so later
	        	// wheel events reach it.
	        	scrolledComposite.setFocus();
	        }
	    });

	}
	
    /**
     * Displays the groups of the specified ModuleBean.
     *
     * @param moduleBean The ModuleBean to display.
     */
	public void showGroups(ModuleBean moduleBean) {
		// Cleared first so a group scroll cannot use locations recorded for a previously shown
		// module.
		groupViewLocationMap.clear();
		
		currentModuleBean = moduleBean;
		// Button states are refreshed for the new module before its grid is built.
		updateUndoButtonState();
		updateLoadSetButtonState();
		setPartName(moduleBean.getModuleName());

		// Null only before the first call; the old grid is disposed so the group views do not pile
		// up.
		if (groupComposite != null) {
			groupComposite.dispose();
		}
		
		groupComposite = new Composite(contentComposite, SWT.NONE);
		// Two columns, so groups are laid out in pairs from left to right.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		layout.verticalSpacing = 10;
		groupComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		groupComposite.setLayout(layout);
		
		for (ParamGroupBean group : moduleBean.getParamGroups()) {
			// EditableWhenFalse takes precedence: if it names a control, the group is editable
			// while that control's value is false. Otherwise, if EditableWhenTrue names a control,
			// the group is editable while that value is true. With neither set, the group is
			// editable.
			Boolean isEditable = true;
			if (!StrUtil.isBlankIfStr(group.getEditableWhenFalse())) {
				isEditable = !(ModuleDataCenter.getInstance().getControlValue(group.getEditableWhenFalse()));
			}
			else if (!StrUtil.isBlankIfStr(group.getEditableWhenTrue())) {
				isEditable = (ModuleDataCenter.getInstance().getControlValue(group.getEditableWhenTrue()));
			}
			ParamGroupView paramGroupView = new ParamGroupView();
			paramGroupView.show(groupComposite, group, currentModuleBean, isEditable);
			
			// Location of the group's composite as read right after it is shown;
			// EVENT_GROUP_CHANGED scrolls to these recorded points.
			groupViewLocationMap.put(group.getGroupName(), paramGroupView.composite.getLocation());
		}
		// The grid is packed first and its parent second, so the scroller's content takes the
		// grid's preferred size.
		groupComposite.pack();
		contentComposite.pack();
	}
    
    /**
     * Does nothing.
     */
    @Override
	public void setFocus() {
	}
	
	/**
	* Handles project saved, module changed, group changed, refresh UI and parameter value changed events.
	*/
	public void propertyChange(PropertyChangeEvent event) {
		// Each event property is tested separately; since the names differ, one event runs at most
		// one branch.
		if (event.getProperty().equals("EVENT_PROJECT_SAVED")) {
			isDirty = false;
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
		if (event.getProperty().equals("EVENT_MODULE_CHANGED")) {
			currentModuleBean = (ModuleBean) event.getNewValue();
			// Auto-read runs only when enabled and connected; a failed read is logged as a warning
			// and the groups are still shown with the values already held.
			if (dialogSettingManager.getIsAutoRead() && dialogSettingManager.getIsConnected())
			{
				try {
					ModuleDataCenter.getInstance().readModuleData(currentModuleBean);
				} catch (Exception e) {
					ConsoleLogger.printWarningMsg(e.getMessage());
				}
			}
	    	// The rebuild is queued rather than run inline within the event dispatch.
	    	showGroupsAsync(currentModuleBean);
		}
        if (event.getProperty().equals("EVENT_GROUP_CHANGED")) {
        	// A null group means scroll to the top: the content goes back to the origin and the
        	// scrollbar is reset.
        	if (event.getNewValue() == null) {
				contentComposite.setLocation(0, 0);
				if (scrolledComposite.getVerticalBar() != null)	{
					scrolledComposite.getVerticalBar().setSelection(0);
				}
        	}
        	else {
	        	ParamGroupBean group = (ParamGroupBean) event.getNewValue();
				// The content is moved up by the group's recorded y and the scrollbar is set to
				// match. For example, y = 240 puts the content at (0, -240) with selection 240. An
				// unknown group name leaves the view where it is.
				Point point = groupViewLocationMap.get(group.getGroupName());
				if (point != null) {
					contentComposite.setLocation(0, -point.y);
					if (scrolledComposite.getVerticalBar() != null) {
						scrolledComposite.getVerticalBar().setSelection(point.y);
					}
				}
        	}
		}
        if (event.getProperty().equals("EVENT_REFRESH_UI")) {
	    	showGroupsAsync(currentModuleBean);
	    }
		if (event.getProperty().equals("EVENT_PARAM_VALUE_CHANGED")) {
			isDirty = true;
			firePropertyChange(IEditorPart.PROP_DIRTY);
			
			ParamBean oldParam = (ParamBean)event.getOldValue();
			ParamBean newParam = (ParamBean)event.getNewValue();
			// The editor is marked dirty for every value change, but an undo entry is pushed only
			// when both the old and the new parameter are present.
			if (oldParam != null && newParam != null) {
				currentModuleBean.getUndoBean().pushUndoValue(oldParam, newParam);
				updateUndoButtonState();
			}
			
			// Each value change writes the whole module when auto-write is on and connected; a
			// failure is only logged.
			if (dialogSettingManager.getIsAutoWrite() && dialogSettingManager.getIsConnected()) {
				try {
					ModuleDataCenter.getInstance().writeModuleData(currentModuleBean, null, null);
				} catch (Exception ex) {
					ConsoleLogger.print("Write data failed: " + ex.getMessage());
				}
			}
		}
    }
    
    private void showGroupsAsync(ModuleBean moduleBean) {
    	// Must be called on the UI thread, because Display.getCurrent returns null on other
    	// threads. The new thread only posts showGroups back to that display, so the rebuild runs
    	// later on the UI thread, after the current handler returns.
    	Display display = Display.getCurrent();
		new Thread() {
			@Override
			public void run() {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						showGroups(moduleBean);
					}
				});
			}
		}.start();
    }
    
    private void updateUndoButtonState() {
    	// No module shown yet: the buttons are left untouched.
    	if (currentModuleBean == null) {
    		return;
    	}
    	int undoSize = currentModuleBean.getUndoBean().getUndoLength();
    	undoBtn.setEnabled(undoSize > 0);
    	
    	int redoSize = currentModuleBean.getUndoBean().getRedoLength();
    	redoBtn.setEnabled(redoSize > 0);
    }
    
    private void updateLoadSetButtonState() {
    	if (currentModuleBean == null) {
    		return;
    	}
    	loadSet1Btn.setEnabled(currentModuleBean.hasSetData(1));
    	loadSet2Btn.setEnabled(currentModuleBean.hasSetData(2));
    }
    
    private void updateParamValue(ParamBean param) {
    	// Searches every group for the first parameter whose key equals the given one and copies
    	// the given value into its current value. If that parameter has a related curve, its
    	// callback is run. The grid is then rebuilt asynchronously and the search stops; with no
    	// matching key, nothing changes.
    	for (ParamGroupBean paramGroupBean:currentModuleBean.getParamGroups()) {
    		for (ParamBean orgParam:paramGroupBean.getParams()) {
    			if (param.getKey().equals(orgParam.getKey())) {
    				orgParam.getValue().setCurrentValue(param.getValue().getValue());
    				if (orgParam.getValue().getRelateCurve() != null) {
    					CallbackManager.getInstance().processCallback(currentModuleBean, orgParam.getCategory(), orgParam.getValue().getRelateCurve());
					}
    				Display display = Display.getCurrent();
    				new Thread() {
						@Override
						public void run() {
							display.asyncExec(new Runnable() {
								@Override
								public void run() {
									showGroups(currentModuleBean);
								}
							});
						}
					}.start();
					return;
    			}
    		}
    	}
    }

    /**
     * Saves the project settings and clears the dirty state.
     *
     * @param monitor The progress monitor for tracking the saving progress.
     */
	@Override
	public void doSave(IProgressMonitor monitor) {
    	// The project is saved before the dirty flag is cleared and listeners are told.
    	UIPlugin.getInstance().saveProjectSettings();
    	isDirty = false;
    	firePropertyChange(IEditorPart.PROP_DIRTY);
	}

    /**
     * Performs the save-as operation for the DetailView. Currently not implemented.
     */
	@Override
	public void doSaveAs() {

	}
    
    /**
     * Initializes the DetailView with the given IEditorSite and IEditorInput.
     *
     * @param site  The editor site associated with the DetailView.
     * @param input The editor input associated with the DetailView.
     * @throws PartInitException If the initialization of the EditorPart fails.
     */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Only stores the site and input; the input's type is not checked.
		setSite(site);
		setInput(input);
	}

    /**
     * Checks if there are unsaved changes in the DetailView.
     *
     * @return True if there are unsaved changes, false otherwise.
     */
	@Override
	public boolean isDirty() {
		return isDirty;
	}
    
    /*
     * Checks if the "save as" operation is allowed for the DetailView.
     *
     * @return False, as the "save as" operation is not implemented.
     */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

    /**
     * Overrides the dispose method to perform cleanup tasks.
     * Removes the DetailView as a listener for PropertyChangeEvents from the EventManager.
     */
	@Override
	public void dispose() {
		// Stops EventManager from calling this view after it is disposed; the listener is removed
		// before the superclass disposal runs.
		EventManager.getInstance().removePropertyChangeListener(this);
		super.dispose();
	}


}
