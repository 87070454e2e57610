package com.zalrato.tuning.ui.util;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Base of a plug-in's image registry: images are looked up by key and loaded from the icons folder
 * of a bundle. They are disposed with the display.
 */
public abstract class AbstractImageRegistry {
    private static final String ICONS = "icons";

    private final Plugin plugin;

    private final org.eclipse.jface.resource.ImageRegistry registry;

    protected AbstractImageRegistry(Plugin plugin) {
        this.plugin = plugin;
        this.registry = new org.eclipse.jface.resource.ImageRegistry(Display.getDefault());
    }

    /**
     * Loads name from the folder dir of this plug-in's icons under key.
     */
    protected void localImage(String key, String dir, String name) {
        externalImage(key, plugin.getBundle().getSymbolicName(), new String[] { dir }, name);
    }

    /**
     * Loads name from the folders dirs of the icons of the bundle pluginId under key.
     */
    protected void externalImage(String key, String pluginId, String[] dirs, String name) {
        StringBuilder path = new StringBuilder(ICONS);
        for (String dir : dirs) {
            if (!dir.isEmpty()) {
                path.append('/').append(dir);
            }
        }
        path.append('/').append(name);
        ResourceLocator.imageDescriptorFromBundle(pluginId, path.toString())
                .ifPresent(descriptor -> registry.put(key, descriptor));
    }

    public ImageDescriptor getDescriptor(String key) {
        return registry.getDescriptor(key);
    }

    public Image get(String key) {
        return registry.get(key);
    }
}
