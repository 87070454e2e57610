/*
 * Declares image keys for this plugin's icons and loads the images into the inherited registry
 * when the class is set up. Each public constant comes from add, which records an entry in a
 * static list and returns its key. INSTANCE is declared after every constant, and its constructor
 * walks that list through initialize, registering each entry. Static getters then look up images
 * and descriptors by those keys.
 */
package com.zalrato.isp.tuning.ui.core;

import com.zalrato.tuning.ui.util.AbstractImageRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageRegistry extends AbstractImageRegistry {
    /**
     * An entry has two forms. A 2-element entry is {dir, name}; a 4-element entry is {key, plugin,
     * dirs, name}. add only makes the 4-element form.
     */
    static private List<Object[]> store = new ArrayList<Object[]>();


    static private String add(String plugin, String[] dirs, String name) {
        // Only the first directory goes into the key. For example, plugin "p", dirs {"icons", "x"}
        // and name "a.png" give the key "p/icons/a.png".
        String key = plugin + '/' + dirs[0] + '/' + name;
        store.add(new Object[]{key, plugin, dirs, name});
        return key;
    }

    private static final String COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID = "com.zalrato.isp.tuning.ui";

    public static final String TABLE_ITEM_SELECT = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "icon_select.png");
    
    public static final String CHECK_STATUS_PASS = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "icon_pass.png");
    
    public static final String CHECK_STATUS_FAIL = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "icon_fail.png");
    
    public static final String SERVER_STATUS_FAIL = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "icon_red.png");
    
    public static final String SERVER_STATUS_PASS = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "icon_green.png");
    
    public static final String BATCH_TASK_ADD = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "add_24.png");
    
    public static final String BATCH_TASK_DELETE = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "delete_16.png");
    
    
    public static final String BATCH_JOB_CREATE = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] {  "" }, "play_24.png");
    
    public static final String PAGE_UP = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "prev_24.png");
    public static final String PAGE_DOWN = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] { "" }, "next_24.png");
    
    
    public static final String UNDO = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] {""}, "undo_24.png");
    public static final String REDO = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] {""}, "redo_24.png");
    public static final String RESET = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] {""}, "reset_20.png");
    
    
    public static final String ZOOM_IN = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] {""}, "zoomin_20.png");
    public static final String ZOOM_OUT = add(COM_ZALRATO_ISP_TUNING_UI_PLUGIN_ID, new String[] {""}, "zoomout_20.png");

    
    
    
    /**
     * Static fields are set up in textual order, so this line must stay below every add call; if
     * it moved above them, the list would be empty when initialize runs. It also calls
     * UIPlugin.getInstance(), so the class must first be touched after the activator's start has
     * stored that instance.
     */
    static private ImageRegistry INSTANCE = new ImageRegistry(UIPlugin.getInstance());

    protected ImageRegistry(Plugin plugin) {
        super(plugin);
        initialize();
    }

    /**
     * Called from the constructor and run once per instance. Entries are registered in the order
     * they were added.
     */
    void initialize() {
        for (Iterator<Object[]> iter = store.iterator(); iter.hasNext(); ) {
            Object[] element = iter.next();
            if (element.length == 2) {
                String dir = (String) element[0];
                String name = (String) element[1];
                // The file name is used both as the key and as the image name.
                localImage(name, dir, name);
            } else {
                String key = (String) element[0];
                String plugin = (String) element[1];
                String[] dirs = (String[]) element[2];
                String name = (String) element[3];
                // Registers the image under the key that add returned, so lookups with the public
                // constants find it.
                externalImage(key, plugin, dirs, name);
            }
        }
    }

    public static ImageDescriptor getImageDescriptor(String key) {
        // key should be one of the constants above, since only those are registered.
        return INSTANCE.getDescriptor(key);
    }

    public static Image getImage(String key) {
        return INSTANCE.get(key);
    }
}
