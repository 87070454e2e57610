/*
 * Builds the starting layout of a workbench perspective. The Project Explorer sits in a left
 * folder, the features view is stacked under it, the console sits under the editor area, and the
 * editor area is hidden. When the layout is the internal modeled implementation, it also adds a
 * project wizard shortcut and hides chosen search, navigate and run menu and toolbar entries.
 */
package com.zalrato.isp.tuning.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

public class Perspective implements IPerspectiveFactory {
	private static final String ID_ISP_PROJECT_WIZARD = "com.zalrato.isp.tuning.ui.view.dialog.projectWizard";
	private static final String ID_FEATURES_VIEW = "com.zalrato.isp.tuning.ui.view.featuresview";

	@Override
	public void createInitialLayout(IPageLayout layout) {
	    String editorArea = layout.getEditorArea();
	    // The ratio 0.22f sets how the space beside the editor area is split when the left folder
	    // is placed.
	    IFolderLayout  topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, 0.22f, editorArea);
	    topLeft.addView("org.eclipse.ui.navigator.ProjectExplorer");

	    // The reference is the Project Explorer view id, not the editor area, so this folder
	    // splits the explorer's space and the features view ends up under the explorer.
	    IFolderLayout bottomLeft =  layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.4f, "org.eclipse.ui.navigator.ProjectExplorer");
	    bottomLeft.addView(ID_FEATURES_VIEW);
	    
	    IFolderLayout bottom =  layout.createFolder("bottom", IPageLayout.BOTTOM, 0.3f, editorArea);
	    bottom.addView("org.eclipse.ui.console.ConsoleView");

	    // Views placed relative to the editor area keep their positions, but the area itself is
	    // not shown.
	    layout.setEditorAreaVisible(false);
	    // Wizard shortcuts and hidden menu and toolbar ids exist only on the internal ModeledPageLayout
	    // class. On any other IPageLayout they are not applied.
	    if(layout instanceof ModeledPageLayout) {
	    	((ModeledPageLayout)layout).addNewWizardShortcut(ID_ISP_PROJECT_WIZARD);
	    	
	    	((ModeledPageLayout)layout).addHiddenMenuItemId( "org.eclipse.search.menu");
	    	((ModeledPageLayout)layout).addHiddenMenuItemId( "navigate");
	    	((ModeledPageLayout)layout).addHiddenMenuItemId( "org.eclipse.ui.run");
	    	
	    	((ModeledPageLayout)layout).addHiddenToolBarItemId( "org.eclipse.search.searchActionSet");
	    	((ModeledPageLayout)layout).addHiddenToolBarItemId( "org.eclipse.debug.ui.launchActionSet");
	        ((ModeledPageLayout)layout).addHiddenToolBarItemId("org.eclipse.ui.workbench.navigate");
	    }
	}

}
